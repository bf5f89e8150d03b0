// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

/** Positions (with scale and bias) and texture coordinates of a mesh. */
public class VertexBuffer extends Object3D {
    VertexArray positions;
    float positionScale = 1f;
    float[] positionBias = new float[3];
    VertexArray[] texCoords = new VertexArray[2];

    public VertexBuffer() {
    }

    /** Sets 3-component positions; a vertex is scale * value + bias (bias null means 0). */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        if (positions != null) {
            if (positions.componentCount != 3) {
                throw new IllegalArgumentException("positions need 3 components");
            }
            if (bias != null && bias.length < 3) {
                throw new IllegalArgumentException();
            }
            checkCount(positions, this.positions);
        }
        this.positions = positions;
        positionScale = scale;
        positionBias = new float[3];
        if (bias != null) {
            System.arraycopy(bias, 0, positionBias, 0, 3);
        }
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        if (index < 0 || index >= this.texCoords.length) {
            throw new IndexOutOfBoundsException();
        }
        if (texCoords != null) {
            if (texCoords.componentCount == 4) {
                throw new IllegalArgumentException("texture coordinates need 2 or 3 components");
            }
            checkCount(texCoords, this.texCoords[index]);
        }
        this.texCoords[index] = texCoords;
    }

    /** Returns the position array; scaleBias (4 or more floats) receives scale and bias. */
    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null && positions != null) {
            if (scaleBias.length < 4) {
                throw new IllegalArgumentException();
            }
            scaleBias[0] = positionScale;
            scaleBias[1] = positionBias[0];
            scaleBias[2] = positionBias[1];
            scaleBias[3] = positionBias[2];
        }
        return positions;
    }

    public int getVertexCount() {
        if (positions != null) {
            return positions.vertexCount;
        }
        for (int i = 0; i < texCoords.length; i++) {
            if (texCoords[i] != null) {
                return texCoords[i].vertexCount;
            }
        }
        return 0;
    }

    // ---- package helpers ----

    /** Every array of the buffer must hold the same number of vertices. */
    private void checkCount(VertexArray added, VertexArray replaced) {
        VertexArray[] all = {positions, texCoords[0], texCoords[1]};
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null && all[i] != replaced && all[i].vertexCount != added.vertexCount) {
                throw new IllegalArgumentException("vertex count differs from the other arrays");
            }
        }
    }

    void afterClone() {
        super.afterClone();
        positionBias = positionBias.clone();
        texCoords = texCoords.clone();
    }

    void references(Vector<Object3D> out) {
        super.references(out);
        addRef(out, positions);
        for (int i = 0; i < texCoords.length; i++) {
            addRef(out, texCoords[i]);
        }
    }
}
