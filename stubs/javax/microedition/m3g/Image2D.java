// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** A 2D image for textures; only its format and size are kept. */
public class Image2D extends Object3D {
    public static final int RGBA = 100;

    static final int ALPHA = 96;

    final int format;
    final int width;
    final int height;

    /** format is one of ALPHA (96) to RGBA (100); image must be a javax.microedition.lcdui.Image. */
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (format < ALPHA || format > RGBA || !(image instanceof Image)) {
            throw new IllegalArgumentException("bad format or image");
        }
        this.format = format;
        this.width = ((Image) image).getWidth();
        this.height = ((Image) image).getHeight();
    }
}
