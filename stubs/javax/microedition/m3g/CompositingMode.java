// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

/** Blending settings of an Appearance. */
public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;

    static final int REPLACE = 68;

    int blending = REPLACE;

    public CompositingMode() {
    }

    /** One of the blending modes 64 (ALPHA) to 68 (REPLACE). */
    public void setBlending(int mode) {
        if (mode < ALPHA || mode > REPLACE) {
            throw new IllegalArgumentException("bad blending mode");
        }
        blending = mode;
    }
}
