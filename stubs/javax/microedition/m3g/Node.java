// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

/** A scene graph node: parent link, enable flags, scope and alignment. */
public abstract class Node extends Transformable {
    public static final int NONE = 144;
    public static final int Y_AXIS = 147;
    public static final int Z_AXIS = 148;

    static final int ORIGIN = 145;
    static final int X_AXIS = 146;

    Node parent;
    boolean renderingEnabled = true;
    boolean pickingEnabled = true;
    int scope = -1;
    Node zRef, yRef;
    int zTarget = NONE, yTarget = NONE;

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    public void setPickingEnable(boolean enable) {
        pickingEnabled = enable;
    }

    /**
     * Sets the references and targets that align() uses to replace this node's orientation;
     * a null reference means the node passed to align().
     */
    public void setAlignment(Node zRef, int zTarget, Node yRef, int yTarget) {
        if (zTarget < NONE || zTarget > Z_AXIS || yTarget < NONE || yTarget > Z_AXIS) {
            throw new IllegalArgumentException("bad alignment target");
        }
        if (zRef == this || yRef == this) {
            throw new IllegalArgumentException("a node cannot align to itself");
        }
        if (zRef == yRef && zTarget == yTarget && zTarget != NONE) {
            throw new IllegalArgumentException("Y and Z cannot align to the same target");
        }
        this.zRef = zRef;
        this.zTarget = zTarget;
        this.yRef = yRef;
        this.yTarget = yTarget;
    }

    /**
     * Applies the alignments of this node and its descendants, in that order. The Z axis is
     * aimed first, the Y axis is then made perpendicular to it; only R changes.
     */
    public void align(Node reference) {
        if (zTarget != NONE || yTarget != NONE) {
            alignSelf(reference);
        }
        if (this instanceof Group) {
            Vector<Node> kids = ((Group) this).children;
            for (int i = 0; i < kids.size(); i++) {
                kids.elementAt(i).align(reference);
            }
        }
    }

    // ---- package helpers ----

    void afterClone() {
        super.afterClone();
        parent = null;
    }

    private void alignSelf(Node reference) {
        float[] z = null, y = null;
        if (zTarget != NONE) {
            z = targetVector(zRef != null ? zRef : reference, zTarget);
        }
        if (yTarget != NONE) {
            y = targetVector(yRef != null ? yRef : reference, yTarget);
        }
        if (z != null && !normalize(z)) {
            z = null;
        }
        if (y != null && z != null) {
            float d = y[0] * z[0] + y[1] * z[1] + y[2] * z[2];
            y[0] -= d * z[0];
            y[1] -= d * z[1];
            y[2] -= d * z[2];
        }
        if (y != null && !normalize(y)) {
            y = null;
        }
        if (z != null && y != null) {
            setRotationColumns(cross(y, z), y, z);
        } else if (z != null) {
            setShortestArc(new float[] {0f, 0f, 1f}, z);
        } else if (y != null) {
            setShortestArc(new float[] {0f, 1f, 0f}, y);
        }
    }

    /** The reference's target axis, or the direction to its origin, in this node's parent space. */
    private float[] targetVector(Node ref, int target) {
        if (ref == null) {
            throw new IllegalStateException("no alignment reference");
        }
        float[] toParent = ref.transformToSpaceOf(parent, this);
        float[] v = new float[4];
        switch (target) {
            case ORIGIN:
                Transform.apply(toParent, v, 0, 0f, 0f, 0f, 1f);
                return new float[] {v[0] - tx, v[1] - ty, v[2] - tz};
            case X_AXIS:
                Transform.apply(toParent, v, 0, 1f, 0f, 0f, 0f);
                break;
            case Y_AXIS:
                Transform.apply(toParent, v, 0, 0f, 1f, 0f, 0f);
                break;
            default:
                Transform.apply(toParent, v, 0, 0f, 0f, 1f, 0f);
                break;
        }
        return new float[] {v[0], v[1], v[2]};
    }

    private void setShortestArc(float[] from, float[] to) {
        float[] axis = cross(from, to);
        float d = from[0] * to[0] + from[1] * to[1] + from[2] * to[2];
        if (d < -0.99999f) {
            setQuat(from[1] != 0f ? 1f : 0f, from[1] != 0f ? 0f : 1f, 0f, 0f);
        } else {
            setQuat(axis[0], axis[1], axis[2], 1f + d);
        }
    }

    private static float[] cross(float[] a, float[] b) {
        return new float[] {
            a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]
        };
    }

    private static boolean normalize(float[] v) {
        float len = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (len < 1e-12f) {
            return false;
        }
        v[0] /= len;
        v[1] /= len;
        v[2] /= len;
        return true;
    }

    /** Matrix from this node's space to the root's space. */
    float[] toRoot() {
        float[] r = composite();
        for (Node p = parent; p != null; p = p.parent) {
            float[] c = p.composite();
            Transform.mul(c, r);
            r = c;
        }
        return r;
    }

    Node root() {
        Node n = this;
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    /**
     * Matrix from this node's space to the space of target (root space when target is null);
     * inGraphOf names a node that must share this node's scene graph.
     */
    float[] transformToSpaceOf(Node target, Node inGraphOf) {
        if (root() != inGraphOf.root()) {
            throw new IllegalStateException("alignment reference is not in the same scene graph");
        }
        float[] m = toRoot();
        if (target == null) {
            return m;
        }
        Transform inv = new Transform();
        System.arraycopy(target.toRoot(), 0, inv.m, 0, 16);
        inv.invert();
        Transform.mul(inv.m, m);
        return inv.m;
    }
}
