// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

/** Culling, winding and perspective-correction settings of an Appearance. */
public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;

    static final int CULL_FRONT = 161;
    static final int WINDING_CCW = 168;

    int culling = CULL_BACK;
    int winding = WINDING_CCW;
    boolean perspectiveCorrection;

    public PolygonMode() {
    }

    /** CULL_BACK (160), CULL_FRONT (161) or CULL_NONE (162). */
    public void setCulling(int mode) {
        if (mode < CULL_BACK || mode > CULL_NONE) {
            throw new IllegalArgumentException("bad culling mode");
        }
        culling = mode;
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
