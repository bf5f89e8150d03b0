// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

/** Base of the index buffers: a submesh's triangles as vertex indices. */
public abstract class IndexBuffer extends Object3D {
    /** Index triples of the triangles, each in the winding it is drawn with. */
    abstract int[] triangles();
}
