// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

import java.util.Vector;

/** Base of every scene object: user ID, user object, find and duplicate. */
public abstract class Object3D implements Cloneable {
    int userID;
    Object userObject;

    public Object getUserObject() {
        return userObject;
    }

    public void setUserObject(Object userObject) {
        this.userObject = userObject;
    }

    /** Returns this object or one reachable from it through its references that has the ID. */
    public Object3D find(int userID) {
        Vector<Object3D> seen = new Vector<Object3D>();
        Vector<Object3D> todo = new Vector<Object3D>();
        todo.addElement(this);
        while (!todo.isEmpty()) {
            Object3D o = todo.elementAt(todo.size() - 1);
            todo.removeElementAt(todo.size() - 1);
            if (seen.contains(o)) {
                continue;
            }
            seen.addElement(o);
            if (o.userID == userID) {
                return o;
            }
            Vector<Object3D> refs = new Vector<Object3D>();
            o.references(refs);
            for (int i = refs.size() - 1; i >= 0; i--) {
                todo.addElement(refs.elementAt(i));
            }
        }
        return null;
    }

    /**
     * Returns a copy with the same property values. Referenced component objects are shared;
     * a Group's children are duplicated with it; the copy of a node has no parent.
     */
    public Object3D duplicate() {
        Object3D copy;
        try {
            copy = (Object3D) clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException();
        }
        copy.afterClone();
        return copy;
    }

    /** Fixes up a fresh shallow clone; subclasses extend this. */
    void afterClone() {
    }

    /** Adds the non-null objects this object directly references. */
    void references(Vector<Object3D> out) {
    }

    static void addRef(Vector<Object3D> out, Object3D o) {
        if (o != null) {
            out.addElement(o);
        }
    }
}
