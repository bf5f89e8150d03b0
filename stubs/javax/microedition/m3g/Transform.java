// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

/**
 * A 4x4 float matrix, kept row-major as Transform.get returns it. Every post* method
 * multiplies from the right: this = this * other.
 */
public class Transform {
    final float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public Transform(Transform transform) {
        System.arraycopy(transform.m, 0, m, 0, 16);
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1f : 0f;
        }
    }

    public void get(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    /** Inverts this matrix in place; a singular matrix throws ArithmeticException. */
    public void invert() {
        double[][] a = new double[4][8];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                a[r][c] = m[r * 4 + c];
            }
            a[r][4 + r] = 1.0;
        }
        for (int col = 0; col < 4; col++) {
            int pivot = col;
            for (int r = col + 1; r < 4; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
                    pivot = r;
                }
            }
            if (Math.abs(a[pivot][col]) < 1e-30) {
                throw new ArithmeticException("singular matrix");
            }
            double[] tmp = a[col];
            a[col] = a[pivot];
            a[pivot] = tmp;
            double p = a[col][col];
            for (int c = 0; c < 8; c++) {
                a[col][c] /= p;
            }
            for (int r = 0; r < 4; r++) {
                if (r != col && a[r][col] != 0.0) {
                    double f = a[r][col];
                    for (int c = 0; c < 8; c++) {
                        a[r][c] -= f * a[col][c];
                    }
                }
            }
        }
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                m[r * 4 + c] = (float) a[r][4 + c];
            }
        }
    }

    public void postMultiply(Transform transform) {
        mul(m, transform.m);
    }

    public void postScale(float sx, float sy, float sz) {
        for (int r = 0; r < 4; r++) {
            m[r * 4] *= sx;
            m[r * 4 + 1] *= sy;
            m[r * 4 + 2] *= sz;
        }
    }

    /** Right-multiplies by a rotation of angle degrees about the axis (ax, ay, az). */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0f) {
            return;
        }
        float[] r = rotation(angle, ax, ay, az);
        mul(m, r);
    }

    public void postTranslate(float tx, float ty, float tz) {
        for (int r = 0; r < 4; r++) {
            m[r * 4 + 3] += m[r * 4] * tx + m[r * 4 + 1] * ty + m[r * 4 + 2] * tz;
        }
    }

    /** Multiplies each 4-vector (x, y, z, w) held in the array by this matrix, in place. */
    public void transform(float[] vectors) {
        if (vectors.length % 4 != 0) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < vectors.length; i += 4) {
            apply(m, vectors, i, vectors[i], vectors[i + 1], vectors[i + 2], vectors[i + 3]);
        }
    }

    /**
     * Transforms the raw (unscaled, unbiased) elements of a 2-, 3- or 4-component array into
     * 4-vectors; a missing z is 0, a missing w is 1 when W is true and 0 otherwise.
     */
    public void transform(VertexArray in, float[] out, boolean w) {
        if (in == null || out == null) {
            throw new NullPointerException();
        }
        int n = in.vertexCount;
        if (out.length < 4 * n) {
            throw new IllegalArgumentException();
        }
        int cc = in.componentCount;
        for (int v = 0; v < n; v++) {
            float x = in.raw(v, 0);
            float y = in.raw(v, 1);
            float z = cc > 2 ? in.raw(v, 2) : 0f;
            float ww = cc > 3 ? in.raw(v, 3) : (w ? 1f : 0f);
            apply(m, out, v * 4, x, y, z, ww);
        }
    }

    // ---- helpers shared by the package ----

    static void apply(float[] a, float[] out, int o, float x, float y, float z, float w) {
        out[o] = a[0] * x + a[1] * y + a[2] * z + a[3] * w;
        out[o + 1] = a[4] * x + a[5] * y + a[6] * z + a[7] * w;
        out[o + 2] = a[8] * x + a[9] * y + a[10] * z + a[11] * w;
        out[o + 3] = a[12] * x + a[13] * y + a[14] * z + a[15] * w;
    }

    /** a = a * b */
    static void mul(float[] a, float[] b) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                float s = 0f;
                for (int k = 0; k < 4; k++) {
                    s += a[i * 4 + k] * b[k * 4 + j];
                }
                r[i * 4 + j] = s;
            }
        }
        System.arraycopy(r, 0, a, 0, 16);
    }

    /** Rotation of angle degrees about a (normalised here) axis, counter-clockwise about it. */
    static float[] rotation(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0f) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double a = Math.toRadians(angle);
        float c = (float) Math.cos(a);
        float s = (float) Math.sin(a);
        float x = ax / len, y = ay / len, z = az / len;
        float t = 1f - c;
        return new float[] {
            t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0f,
            t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0f,
            t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0f,
            0f, 0f, 0f, 1f
        };
    }
}
