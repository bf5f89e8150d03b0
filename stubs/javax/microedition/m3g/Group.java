// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

/** A node holding an unordered set of child nodes; picks against its Mesh descendants. */
public class Group extends Node {
    Vector<Node> children = new Vector<Node>();

    public Group() {
    }

    /** Adds a node that has no parent yet; a World or an ancestor of this group is refused. */
    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        if (child.parent == this) {
            return;
        }
        if (child == this || child instanceof World) {
            throw new IllegalArgumentException("child cannot be added to this group");
        }
        if (child.parent != null) {
            throw new IllegalArgumentException("child already has a parent");
        }
        for (Node p = this; p != null; p = p.parent) {
            if (p == child) {
                throw new IllegalArgumentException("child is an ancestor of this group");
            }
        }
        children.addElement(child);
        child.parent = this;
    }

    /** Removes a child; a node that is not a child of this group (or null) is ignored. */
    public void removeChild(Node child) {
        if (child != null && child.parent == this) {
            children.removeElement(child);
            child.parent = null;
        }
    }

    /**
     * Casts the ray (origin o, direction d, in this group's coordinates) against the triangles
     * of every descendant Mesh whose picking is enabled here and on the way down and whose scope
     * shares a bit with the given scope. The nearest hit at or in front of the origin wins; its
     * distance is in units of the direction vector's length. Rendering enable does not matter.
     */
    public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz,
                        RayIntersection ri) {
        if (dx == 0f && dy == 0f && dz == 0f) {
            throw new IllegalArgumentException("zero ray direction");
        }
        float[] best = {Float.MAX_VALUE};
        Object[] hit = new Object[1];
        Transform identity = new Transform();
        pickChildren(scope, new float[] {ox, oy, oz}, new float[] {dx, dy, dz}, identity.m, best, hit);
        if (hit[0] == null) {
            return false;
        }
        if (ri != null) {
            ri.set((Node) hit[0], best[0]);
        }
        return true;
    }

    // ---- package helpers ----

    private void pickChildren(int scope, float[] o, float[] d, float[] toPick, float[] best,
                              Object[] hit) {
        if (!pickingEnabled) {
            return;
        }
        for (int i = 0; i < children.size(); i++) {
            Node n = children.elementAt(i);
            if (!n.pickingEnabled) {
                continue;
            }
            float[] m = new float[16];
            System.arraycopy(toPick, 0, m, 0, 16);
            Transform.mul(m, n.composite());
            if (n instanceof Group) {
                ((Group) n).pickChildren(scope, o, d, m, best, hit);
            } else if (n instanceof Mesh && (n.scope & scope) != 0) {
                ((Mesh) n).pickTriangles(o, d, m, best, hit);
            }
        }
    }

    void afterClone() {
        super.afterClone();
        Vector<Node> old = children;
        children = new Vector<Node>();
        for (int i = 0; i < old.size(); i++) {
            addChild((Node) old.elementAt(i).duplicate());
        }
    }

    void references(Vector<Object3D> out) {
        super.references(out);
        for (int i = 0; i < children.size(); i++) {
            out.addElement(children.elementAt(i));
        }
    }
}
