// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

/** Triangle strips given by explicit indices or by a run of consecutive indices. */
public class TriangleStripArray extends IndexBuffer {
    private int[] indices;
    private int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        int total = check(stripLengths);
        if (indices.length < total) {
            throw new IllegalArgumentException("fewer indices than the strips need");
        }
        for (int i = 0; i < total; i++) {
            if (indices[i] < 0 || indices[i] > 65535) {
                throw new IllegalArgumentException("index out of range");
            }
        }
        this.indices = new int[total];
        System.arraycopy(indices, 0, this.indices, 0, total);
        this.stripLengths = stripLengths.clone();
    }

    // ---- package helpers ----

    /** Implicit form used by the loader: indices firstIndex, firstIndex + 1, ... */
    TriangleStripArray(int firstIndex, int[] stripLengths) {
        int total = check(stripLengths);
        if (firstIndex < 0 || firstIndex + total > 65536) {
            throw new IllegalArgumentException("index out of range");
        }
        indices = new int[total];
        for (int i = 0; i < total; i++) {
            indices[i] = firstIndex + i;
        }
        this.stripLengths = stripLengths.clone();
    }

    private static int check(int[] stripLengths) {
        if (stripLengths.length == 0) {
            throw new IllegalArgumentException("no strips");
        }
        int total = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException("a strip needs at least 3 indices");
            }
            total += stripLengths[i];
        }
        return total;
    }

    /** Odd triangles of a strip swap their first two indices to keep one winding. */
    int[] triangles() {
        int count = 0;
        for (int s = 0; s < stripLengths.length; s++) {
            count += stripLengths[s] - 2;
        }
        int[] out = new int[count * 3];
        int o = 0;
        int base = 0;
        for (int s = 0; s < stripLengths.length; s++) {
            for (int k = 0; k + 2 < stripLengths[s]; k++) {
                int a = indices[base + k], b = indices[base + k + 1], c = indices[base + k + 2];
                if ((k & 1) == 0) {
                    out[o++] = a;
                    out[o++] = b;
                } else {
                    out[o++] = b;
                    out[o++] = a;
                }
                out[o++] = c;
            }
            base += stripLengths[s];
        }
        return out;
    }
}
