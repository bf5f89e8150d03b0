// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

/** An Image2D with blending, wrapping and filtering settings. */
public class Texture2D extends Transformable {
    public static final int FILTER_BASE_LEVEL = 208;
    public static final int FILTER_NEAREST = 210;
    public static final int FUNC_REPLACE = 228;
    public static final int WRAP_CLAMP = 240;

    static final int FILTER_LINEAR = 209;
    static final int FUNC_ADD = 224;
    static final int FUNC_MODULATE = 227;
    static final int WRAP_REPEAT = 241;

    Image2D image;
    int blending = FUNC_MODULATE;
    int wrapS = WRAP_REPEAT, wrapT = WRAP_REPEAT;
    int levelFilter = FILTER_BASE_LEVEL, imageFilter = FILTER_NEAREST;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    /** One of FUNC_ADD (224) to FUNC_REPLACE (228). */
    public void setBlending(int func) {
        if (func < FUNC_ADD || func > FUNC_REPLACE) {
            throw new IllegalArgumentException("bad blending function");
        }
        blending = func;
    }

    /** WRAP_CLAMP (240) or WRAP_REPEAT (241) for each direction. */
    public void setWrapping(int wrapS, int wrapT) {
        if (wrapS < WRAP_CLAMP || wrapS > WRAP_REPEAT || wrapT < WRAP_CLAMP || wrapT > WRAP_REPEAT) {
            throw new IllegalArgumentException("bad wrapping mode");
        }
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    /** levelFilter 208..210, imageFilter FILTER_LINEAR (209) or FILTER_NEAREST (210). */
    public void setFiltering(int levelFilter, int imageFilter) {
        if (levelFilter < FILTER_BASE_LEVEL || levelFilter > FILTER_NEAREST
                || imageFilter < FILTER_LINEAR || imageFilter > FILTER_NEAREST) {
            throw new IllegalArgumentException("bad filter");
        }
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    void references(Vector<Object3D> out) {
        super.references(out);
        addRef(out, image);
    }
}
