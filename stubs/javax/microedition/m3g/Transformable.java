// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

/**
 * Holds the node transformation as its four components: translation T, orientation R (a unit
 * quaternion), scale S and the general matrix M; the composite is T R S M.
 */
public abstract class Transformable extends Object3D {
    float tx, ty, tz;
    float qx, qy, qz, qw = 1f;
    float sx = 1f, sy = 1f, sz = 1f;
    Transform matrix = new Transform();

    public void setTranslation(float x, float y, float z) {
        tx = x;
        ty = y;
        tz = z;
    }

    /** Sets R to angle degrees about the axis; a zero axis is allowed only with a zero angle. */
    public void setOrientation(float angle, float ax, float ay, float az) {
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0f) {
            qx = qy = qz = 0f;
            qw = 1f;
            return;
        }
        if (len == 0f) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double h = Math.toRadians(angle) / 2.0;
        float s = (float) Math.sin(h) / len;
        qx = ax * s;
        qy = ay * s;
        qz = az * s;
        qw = (float) Math.cos(h);
    }

    /** Multiplies R from the right by a rotation of angle degrees about the axis. */
    public void postRotate(float angle, float ax, float ay, float az) {
        if (angle == 0f) {
            return;
        }
        float len = (float) Math.sqrt(ax * ax + ay * ay + az * az);
        if (len == 0f) {
            throw new IllegalArgumentException("zero rotation axis");
        }
        double h = Math.toRadians(angle) / 2.0;
        float s = (float) Math.sin(h) / len;
        float bx = ax * s, by = ay * s, bz = az * s, bw = (float) Math.cos(h);
        float nx = qw * bx + qx * bw + qy * bz - qz * by;
        float ny = qw * by - qx * bz + qy * bw + qz * bx;
        float nz = qw * bz + qx * by - qy * bx + qz * bw;
        float nw = qw * bw - qx * bx - qy * by - qz * bz;
        setQuat(nx, ny, nz, nw);
    }

    /** Multiplies the current scale component by the given factors. */
    public void scale(float x, float y, float z) {
        sx *= x;
        sy *= y;
        sz *= z;
    }

    public void getScale(float[] xyz) {
        xyz[0] = sx;
        xyz[1] = sy;
        xyz[2] = sz;
    }

    /** Sets the general matrix component M; null means identity. */
    public void setTransform(Transform transform) {
        if (transform == null) {
            matrix.setIdentity();
        } else {
            System.arraycopy(transform.m, 0, matrix.m, 0, 16);
        }
    }

    /** Returns the general matrix component M. */
    public void getTransform(Transform transform) {
        System.arraycopy(matrix.m, 0, transform.m, 0, 16);
    }

    /** Returns the composite T R S M of this object alone. */
    public void getCompositeTransform(Transform transform) {
        System.arraycopy(composite(), 0, transform.m, 0, 16);
    }

    // ---- package helpers ----

    void afterClone() {
        super.afterClone();
        matrix = new Transform(matrix);
    }

    float[] composite() {
        float[] r = rotationMatrix();
        float[] c = new float[16];
        for (int i = 0; i < 3; i++) {
            c[i * 4] = r[i * 3] * sx;
            c[i * 4 + 1] = r[i * 3 + 1] * sy;
            c[i * 4 + 2] = r[i * 3 + 2] * sz;
        }
        c[3] = tx;
        c[7] = ty;
        c[11] = tz;
        c[15] = 1f;
        Transform.mul(c, matrix.m);
        return c;
    }

    /** R as a row-major 3x3 matrix. */
    float[] rotationMatrix() {
        float x = qx, y = qy, z = qz, w = qw;
        return new float[] {
            1 - 2 * (y * y + z * z), 2 * (x * y - z * w), 2 * (x * z + y * w),
            2 * (x * y + z * w), 1 - 2 * (x * x + z * z), 2 * (y * z - x * w),
            2 * (x * z - y * w), 2 * (y * z + x * w), 1 - 2 * (x * x + y * y)
        };
    }

    /** Sets R from the orthonormal columns x, y, z (each a 3-vector). */
    void setRotationColumns(float[] x, float[] y, float[] z) {
        float m00 = x[0], m10 = x[1], m20 = x[2];
        float m01 = y[0], m11 = y[1], m21 = y[2];
        float m02 = z[0], m12 = z[1], m22 = z[2];
        float trace = m00 + m11 + m22;
        float w, a, b, c;
        if (trace > 0f) {
            float s = (float) Math.sqrt(trace + 1f) * 2f;
            w = 0.25f * s;
            a = (m21 - m12) / s;
            b = (m02 - m20) / s;
            c = (m10 - m01) / s;
        } else if (m00 > m11 && m00 > m22) {
            float s = (float) Math.sqrt(1f + m00 - m11 - m22) * 2f;
            w = (m21 - m12) / s;
            a = 0.25f * s;
            b = (m01 + m10) / s;
            c = (m02 + m20) / s;
        } else if (m11 > m22) {
            float s = (float) Math.sqrt(1f + m11 - m00 - m22) * 2f;
            w = (m02 - m20) / s;
            a = (m01 + m10) / s;
            b = 0.25f * s;
            c = (m12 + m21) / s;
        } else {
            float s = (float) Math.sqrt(1f + m22 - m00 - m11) * 2f;
            w = (m10 - m01) / s;
            a = (m02 + m20) / s;
            b = (m12 + m21) / s;
            c = 0.25f * s;
        }
        setQuat(a, b, c, w);
    }

    void setQuat(float x, float y, float z, float w) {
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        if (len == 0f) {
            qx = qy = qz = 0f;
            qw = 1f;
        } else {
            qx = x / len;
            qy = y / len;
            qz = z / len;
            qw = w / len;
        }
    }
}
