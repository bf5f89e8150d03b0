// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

/** The result of Group.pick: the mesh hit and the distance along the ray. */
public class RayIntersection {
    private Node intersected;
    private float distance;

    public RayIntersection() {
    }

    public Node getIntersected() {
        return intersected;
    }

    /** t of the hit point origin + t * direction, i.e. in units of the direction's length. */
    public float getDistance() {
        return distance;
    }

    void set(Node node, float distance) {
        this.intersected = node;
        this.distance = distance;
    }
}
