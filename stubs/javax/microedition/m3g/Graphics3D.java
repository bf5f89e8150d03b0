// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * The renderer singleton. This stand-in draws no 3D geometry: render(World) only clears the
 * bound target's clip area to black, as a World without a Background is cleared.
 */
public class Graphics3D {
    private static Graphics3D instance;

    private Graphics target;

    private Graphics3D() {
    }

    public static Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /** target must be a javax.microedition.lcdui.Graphics; binding twice throws. */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        if (!(target instanceof Graphics)) {
            throw new IllegalArgumentException("unsupported target");
        }
        this.target = (Graphics) target;
    }

    /** Releases the bound target; without one this does nothing. */
    public void releaseTarget() {
        target = null;
    }

    public void render(World world) {
        if (world == null) {
            throw new NullPointerException();
        }
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
        if (world.activeCamera == null) {
            throw new IllegalStateException("the world has no active camera");
        }
        int color = target.getColor();
        target.setColor(0x000000);
        target.fillRect(target.getClipX(), target.getClipY(), target.getClipWidth(),
                target.getClipHeight());
        target.setColor(color);
    }
}
