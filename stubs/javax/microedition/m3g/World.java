// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

/** The root of a scene: a Group that also names the active camera. */
public class World extends Group {
    Camera activeCamera;

    public World() {
    }

    public void setActiveCamera(Camera camera) {
        if (camera == null) {
            throw new NullPointerException();
        }
        activeCamera = camera;
    }

    void references(Vector<Object3D> out) {
        super.references(out);
        addRef(out, activeCamera);
    }
}
