// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

/** A node drawing one VertexBuffer as one or more submeshes (IndexBuffer + Appearance). */
public class Mesh extends Node {
    VertexBuffer vertices;
    IndexBuffer[] submeshes;
    Appearance[] appearances;

    public Mesh(VertexBuffer vertices, IndexBuffer submesh, Appearance appearance) {
        if (vertices == null || submesh == null) {
            throw new NullPointerException();
        }
        this.vertices = vertices;
        this.submeshes = new IndexBuffer[] {submesh};
        this.appearances = new Appearance[] {appearance};
    }

    /**
     * Unlike the public JSR-184 constructor taking arrays, this one is package-private and checks
     * nothing: null or empty arrays, null elements and an appearances array shorter than submeshes
     * are all accepted, and they surface only later as exceptions in references(), afterClone() or
     * pickTriangles().
     */
    Mesh(VertexBuffer vertices, IndexBuffer[] submeshes, Appearance[] appearances) {
        this.vertices = vertices;
        this.submeshes = submeshes;
        this.appearances = appearances;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    // ---- package helpers ----

    void afterClone() {
        super.afterClone();
        submeshes = submeshes.clone();
        appearances = appearances.clone();
    }

    void references(Vector<Object3D> out) {
        super.references(out);
        addRef(out, vertices);
        for (int i = 0; i < submeshes.length; i++) {
            addRef(out, submeshes[i]);
            addRef(out, appearances[i]);
        }
    }

    /**
     * Intersects the ray with every triangle not culled by its PolygonMode, in the space that
     * toPick maps this mesh into; keeps the nearest t (hit = origin + t * direction) in
     * best[0] and the mesh in hit[0].
     */
    void pickTriangles(float[] o, float[] d, float[] toPick, float[] best, Object[] hit) {
        float[] scaleBias = new float[4];
        VertexArray pos = vertices.getPositions(scaleBias);
        if (pos == null) {
            return;
        }
        int n = pos.vertexCount;
        float[] p = new float[4 * n];
        for (int v = 0; v < n; v++) {
            Transform.apply(toPick, p, 4 * v,
                    pos.raw(v, 0) * scaleBias[0] + scaleBias[1],
                    pos.raw(v, 1) * scaleBias[0] + scaleBias[2],
                    pos.raw(v, 2) * scaleBias[0] + scaleBias[3], 1f);
        }
        for (int s = 0; s < submeshes.length; s++) {
            Appearance app = appearances[s];
            if (app == null) {
                continue;
            }
            int culling = PolygonMode.CULL_BACK;
            boolean ccw = true;
            if (app.polygonMode != null) {
                culling = app.polygonMode.culling;
                ccw = app.polygonMode.winding == PolygonMode.WINDING_CCW;
            }
            int[] tri = submeshes[s].triangles();
            for (int t = 0; t + 2 < tri.length; t += 3) {
                if (tri[t] >= n || tri[t + 1] >= n || tri[t + 2] >= n) {
                    throw new IllegalStateException("index out of the vertex range");
                }
                float dist = intersect(o, d, p, 4 * tri[t], 4 * tri[t + 1], 4 * tri[t + 2],
                        culling, ccw);
                if (dist >= 0f && dist < best[0]) {
                    best[0] = dist;
                    hit[0] = this;
                }
            }
        }
    }

    /** Ray/triangle distance, or -1 for a miss, a hit behind the origin or a culled face. */
    private static float intersect(float[] o, float[] d, float[] p, int a, int b, int c,
                                   int culling, boolean ccw) {
        float e1x = p[b] - p[a], e1y = p[b + 1] - p[a + 1], e1z = p[b + 2] - p[a + 2];
        float e2x = p[c] - p[a], e2y = p[c + 1] - p[a + 1], e2z = p[c + 2] - p[a + 2];
        if (culling != PolygonMode.CULL_NONE) {
            float nx = e1y * e2z - e1z * e2y;
            float ny = e1z * e2x - e1x * e2z;
            float nz = e1x * e2y - e1y * e2x;
            boolean front = (nx * d[0] + ny * d[1] + nz * d[2] < 0f) == ccw;
            if (front == (culling == PolygonMode.CULL_FRONT)) {
                return -1f;
            }
        }
        float px = d[1] * e2z - d[2] * e2y;
        float py = d[2] * e2x - d[0] * e2z;
        float pz = d[0] * e2y - d[1] * e2x;
        float det = e1x * px + e1y * py + e1z * pz;
        if (det == 0f) {
            return -1f;
        }
        float inv = 1f / det;
        float sx = o[0] - p[a], sy = o[1] - p[a + 1], sz = o[2] - p[a + 2];
        float u = (sx * px + sy * py + sz * pz) * inv;
        if (u < 0f || u > 1f) {
            return -1f;
        }
        float qx = sy * e1z - sz * e1y;
        float qy = sz * e1x - sx * e1z;
        float qz = sx * e1y - sy * e1x;
        float v = (d[0] * qx + d[1] * qy + d[2] * qz) * inv;
        if (v < 0f || u + v > 1f) {
            return -1f;
        }
        float t = (e2x * qx + e2y * qy + e2z * qz) * inv;
        return t >= 0f ? t : -1f;
    }
}
