// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

/** The rendering attributes of a submesh: compositing mode, polygon mode and textures. */
public class Appearance extends Object3D {
    CompositingMode compositingMode;
    PolygonMode polygonMode;
    Texture2D[] textures = new Texture2D[2];

    public Appearance() {
    }

    public void setCompositingMode(CompositingMode compositingMode) {
        this.compositingMode = compositingMode;
    }

    public void setPolygonMode(PolygonMode polygonMode) {
        this.polygonMode = polygonMode;
    }

    public PolygonMode getPolygonMode() {
        return polygonMode;
    }

    public void setTexture(int index, Texture2D texture) {
        if (index < 0 || index >= textures.length) {
            throw new IndexOutOfBoundsException();
        }
        textures[index] = texture;
    }

    // ---- package helpers ----

    void afterClone() {
        super.afterClone();
        textures = textures.clone();
    }

    void references(Vector<Object3D> out) {
        super.references(out);
        addRef(out, compositingMode);
        addRef(out, polygonMode);
        for (int i = 0; i < textures.length; i++) {
            addRef(out, textures[i]);
        }
    }
}
