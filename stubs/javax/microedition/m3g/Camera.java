// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

/** A camera node; keeps the perspective projection set on it. */
public class Camera extends Node {
    static final int PERSPECTIVE = 50;

    private float[] projection = new float[16];

    public Camera() {
        projection[0] = projection[5] = projection[10] = projection[15] = 1f;
    }

    /** fovy in degrees (0..180 exclusive), aspect ratio width/height, near and far distances. */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        if (!(fovy > 0f && fovy < 180f) || !(aspectRatio > 0f) || !(near > 0f) || !(far > 0f)
                || near == far) {
            throw new IllegalArgumentException("bad perspective parameters");
        }
        float h = (float) Math.tan(Math.toRadians(fovy) / 2.0);
        float w = aspectRatio * h;
        for (int i = 0; i < 16; i++) {
            projection[i] = 0f;
        }
        projection[0] = 1f / w;
        projection[5] = 1f / h;
        projection[10] = -(near + far) / (far - near);
        projection[11] = -2f * near * far / (far - near);
        projection[14] = -1f;
    }

    /** Copies the projection matrix into transform and returns the projection type. */
    public int getProjection(Transform transform) {
        if (transform != null) {
            System.arraycopy(projection, 0, transform.m, 0, 16);
        }
        return PERSPECTIVE;
    }

    void afterClone() {
        super.afterClone();
        projection = projection.clone();
    }
}
