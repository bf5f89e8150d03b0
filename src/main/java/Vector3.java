/**
 * Holds a mutable three-component float vector with basic arithmetic. add and scale change the
 * vector in place, while the static sum and divide return a new vector and leave their inputs
 * unchanged. length and distance give Euclidean magnitudes.
 */
public class Vector3 {
    public static final byte DIMENSIONS = 3;
    public static final byte AXIS_X = 0;
    public static final byte AXIS_Y = 1;
    public static final byte AXIS_Z = 2;
    private float x;
    private float y;
    private float z;

    public Vector3() {
        x = 0.0F;
        y = 0.0F;
        z = 0.0F;
    }

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(float[] values) {
        // With any length other than 3, only a message is printed and all components stay at zero.
        if (values.length != 3) {
            System.out
                    .println("Invavid arguments - tupla3D has an invalid length");
        } else {
            x = values[0];
            y = values[1];
            z = values[2];
        }
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZ(float z) {
        this.z = z;
    }

    public final void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Returns a new array, so changing it does not alter the vector.
     */
    public float[] toArray() {
        float[] values = new float[3];
        values[0] = x;
        values[1] = y;
        values[2] = z;
        return values;
    }

    public void add(Vector3 v) {
        // A null argument leaves the vector unchanged.
        if (v != null) {
            x += v.x;
            y += v.y;
            z += v.z;
        }
    }

    public void scale(float factor) {
        x *= factor;
        y *= factor;
        z *= factor;
    }

    public static Vector3 sum(Vector3 v, Vector3 v1) {
        return new Vector3(v.x + v1.x, v.y + v1.y, v.z + v1.z);
    }

    public static final Vector3 divide(Vector3 v, float divisor) {
        // A zero divisor only prints a message; the division still happens and gives infinite or
        // NaN components under float rules.
        if (divisor == 0.0F) {
            System.out.println("ERROR - Division by ZERO");
        }
        return new Vector3(v.x / divisor, v.y / divisor, v.z / divisor);
    }

    public static final float length(Vector3 v) {
        return (float) Math.sqrt(v.x * v.x + v.y * v.y + v.z * v.z);
    }

    /**
     * Example: (3, 4, 0) and (0, 0, 0) are 5 apart.
     */
    public static final float distance(Vector3 v, Vector3 v1) {
        float dx = v.x - v1.x;
        float dy = v.y - v1.y;
        float dz = v.z - v1.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}
