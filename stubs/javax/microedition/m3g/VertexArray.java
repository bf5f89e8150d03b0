// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

/** An array of vertices with 2 to 4 components of one (byte) or two (short) bytes each. */
public class VertexArray extends Object3D {
    final int vertexCount;
    final int componentCount;
    final int componentSize;
    byte[] bytes;
    short[] shorts;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException("bad vertex array size");
        }
        this.vertexCount = numVertices;
        this.componentCount = numComponents;
        this.componentSize = componentSize;
        bytes = componentSize == 1 ? new byte[numVertices * numComponents] : null;
        shorts = componentSize == 2 ? new short[numVertices * numComponents] : null;
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        if (shorts == null) {
            throw new IllegalStateException("not a 16-bit array");
        }
        check(firstVertex, numVertices, values.length);
        System.arraycopy(values, 0, shorts, firstVertex * componentCount,
                numVertices * componentCount);
    }

    // ---- package helpers ----

    void set(int firstVertex, int numVertices, byte[] values) {
        if (bytes == null) {
            throw new IllegalStateException("not an 8-bit array");
        }
        check(firstVertex, numVertices, values.length);
        System.arraycopy(values, 0, bytes, firstVertex * componentCount,
                numVertices * componentCount);
    }

    private void check(int firstVertex, int numVertices, int length) {
        if (numVertices < 0 || firstVertex < 0 || firstVertex + numVertices > vertexCount
                || length < numVertices * componentCount) {
            throw new IllegalArgumentException("vertex range out of bounds");
        }
    }

    void afterClone() {
        super.afterClone();
        bytes = bytes == null ? null : bytes.clone();
        shorts = shorts == null ? null : shorts.clone();
    }

    /** Raw value of one component, unscaled and unbiased. */
    float raw(int vertex, int component) {
        int i = vertex * componentCount + component;
        return shorts != null ? shorts[i] : bytes[i];
    }
}
