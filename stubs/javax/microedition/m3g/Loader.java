// Stand-in for the JSR-184 M3G API in this project: no registry serves JSR-184, so this
// file provides only what the game calls.
package javax.microedition.m3g;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the M3G file format (JSR-184 file format specification): the file identifier, then
 * sections (compression scheme, total length, uncompressed length, objects, Adler32 checksum);
 * section 0 holds only the uncompressed Header object. Objects are numbered from 1 in file
 * order (0 is the null reference) and may refer only to objects before them. Object types
 * read: Header, Appearance, PolygonMode, Group, TriangleStripArray, Mesh, VertexArray,
 * VertexBuffer and World; any other type (or an external reference) is refused.
 */
public class Loader {
    private static final byte[] IDENTIFIER = {
        (byte) 0xAB, 0x4A, 0x53, 0x52, 0x31, 0x38, 0x34, (byte) 0xBB, 0x0D, 0x0A, 0x1A, 0x0A
    };

    private static final int HEADER = 0;
    private static final int APPEARANCE = 3;
    private static final int POLYGON_MODE = 8;
    private static final int GROUP = 9;
    private static final int TRIANGLE_STRIP_ARRAY = 11;
    private static final int MESH = 14;
    private static final int VERTEX_ARRAY = 20;
    private static final int VERTEX_BUFFER = 21;
    private static final int WORLD = 22;

    /** Entry of the object table for the Header object, which nothing may reference. */
    private static final Object HEADER_ENTRY = new Object();

    private final Vector<Object> objects = new Vector<Object>();
    private final Vector<Object> referenced = new Vector<Object>();
    private byte[] buf;
    private int pos;
    private int end;
    private long headerFileSize;

    private Loader() {
    }

    /**
     * Loads a resource (a name starting with "/") and returns its root objects: the objects
     * no other object in the file references, in file order.
     */
    public static Object3D[] load(String name) throws IOException {
        if (name == null) {
            throw new NullPointerException();
        }
        // Every name goes to Class.getResourceAsStream, so a name without a leading slash is
        // looked up relative to this class's package; the JSR-184 Loader instead opens such a name
        // as a URI through the Generic Connection Framework.
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("resource not found: " + name);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                out.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        return new Loader().readFile(out.toByteArray());
    }

    private Object3D[] readFile(byte[] file) throws IOException {
        // Only the M3G identifier is accepted here, whereas the JSR-184 Loader also loads a PNG
        // file and returns it as an Image2D.
        if (file.length < IDENTIFIER.length) {
            throw new IOException("not an M3G file");
        }
        for (int i = 0; i < IDENTIFIER.length; i++) {
            if (file[i] != IDENTIFIER[i]) {
                throw new IOException("not an M3G file");
            }
        }
        objects.addElement(null);
        long totalFileSize = -1;
        int at = IDENTIFIER.length;
        int section = 0;
        while (at < file.length) {
            buf = file;
            pos = at;
            end = file.length;
            int scheme = u8();
            long total = u32();
            long uncompressed = u32();
            if (total < 13 || total > file.length - at) {
                throw new IOException("bad section length");
            }
            int sectionEnd = at + (int) total;
            Adler32 adler = new Adler32();
            adler.update(file, at, (int) total - 4);
            pos = sectionEnd - 4;
            if (u32() != adler.getValue()) {
                throw new IOException("section checksum mismatch");
            }
            int dataStart = at + 9;
            int dataLength = (int) total - 13;
            byte[] data;
            if (scheme == 0) {
                if (uncompressed != dataLength) {
                    throw new IOException("bad uncompressed length");
                }
                data = new byte[dataLength];
                System.arraycopy(file, dataStart, data, 0, dataLength);
            } else if (scheme == 1 && section > 0) {
                data = inflate(file, dataStart, dataLength, uncompressed);
            } else {
                throw new IOException("bad compression scheme");
            }
            readObjects(data, section == 0);
            if (section == 0) {
                if (objects.size() != 2) {
                    throw new IOException("section 0 must hold only the header");
                }
                totalFileSize = headerFileSize;
            }
            at = sectionEnd;
            section++;
        }
        if (section < 2 || totalFileSize != file.length) {
            throw new IOException("file size does not match the header");
        }
        Vector<Object> roots = new Vector<Object>();
        for (int i = 2; i < objects.size(); i++) {
            Object o = objects.elementAt(i);
            if (!referenced.contains(o)) {
                roots.addElement(o);
            }
        }
        Object3D[] result = new Object3D[roots.size()];
        roots.copyInto(result);
        return result;
    }

    private static byte[] inflate(byte[] file, int off, int len, long size) throws IOException {
        if (size > 16 * 1024 * 1024) {
            throw new IOException("section too large");
        }
        Inflater inflater = new Inflater();
        inflater.setInput(file, off, len);
        byte[] out = new byte[(int) size];
        try {
            int n = 0;
            while (n < out.length && !inflater.finished()) {
                int k = inflater.inflate(out, n, out.length - n);
                if (k == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                n += k;
            }
            if (n != out.length || !inflater.finished()) {
                throw new IOException("bad compressed section");
            }
        } catch (DataFormatException e) {
            throw new IOException("bad compressed section");
        } finally {
            inflater.end();
        }
        return out;
    }

    private void readObjects(byte[] data, boolean headerSection) throws IOException {
        int at = 0;
        while (at < data.length) {
            buf = data;
            pos = at;
            end = data.length;
            int type = u8();
            long length = u32();
            if (length > data.length - pos) {
                throw new IOException("object runs past its section");
            }
            end = pos + (int) length;
            if ((type == HEADER) != headerSection) {
                throw new IOException("the header must be alone in section 0");
            }
            Object o;
            try {
                o = readObject(type);
            } catch (IllegalArgumentException e) {
                throw new IOException("invalid object: " + e.getMessage());
            }
            if (pos != end) {
                throw new IOException("object length mismatch (type " + type + ")");
            }
            objects.addElement(o);
            at = end;
        }
    }

    private Object readObject(int type) throws IOException {
        switch (type) {
            case HEADER: {
                if (u8() != 1 || u8() != 0) {
                    throw new IOException("unsupported file version");
                }
                if (bool()) {
                    throw new IOException("external references are not supported");
                }
                headerFileSize = u32();
                u32(); // approximate content size
                string(); // authoring field
                return HEADER_ENTRY;
            }
            case APPEARANCE: {
                Appearance a = new Appearance();
                object3D(a);
                // The layer is read and dropped, and a CompositingMode, Fog, Material or texture
                // reference is refused, where the JSR-184 Loader applies all of them to the
                // Appearance.
                u8(); // layer
                noRef("CompositingMode");
                noRef("Fog");
                a.setPolygonMode((PolygonMode) ref(PolygonMode.class));
                noRef("Material");
                if (u32() != 0) {
                    throw new IOException("textures are not supported");
                }
                return a;
            }
            case POLYGON_MODE: {
                PolygonMode p = new PolygonMode();
                object3D(p);
                p.setCulling(u8());
                // Shading is checked and the two lighting flags are read, but none of them is
                // kept, unlike the JSR-184 Loader, which sets them on the PolygonMode.
                int shading = u8();
                int winding = u8();
                // shading: 164 flat, 165 smooth; winding: 168 counter-clockwise, 169 clockwise
                if ((shading != 164 && shading != 165) || (winding != 168 && winding != 169)) {
                    throw new IOException("bad polygon mode");
                }
                p.winding = winding;
                bool(); // two-sided lighting
                bool(); // local camera lighting
                p.setPerspectiveCorrectionEnable(bool());
                return p;
            }
            case GROUP: {
                Group g = new Group();
                group(g);
                return g;
            }
            case WORLD: {
                World w = new World();
                group(w);
                Camera camera = (Camera) ref(Camera.class);
                if (camera != null) {
                    w.setActiveCamera(camera);
                }
                noRef("Background");
                return w;
            }
            case TRIANGLE_STRIP_ARRAY: {
                int[] userId = {0};
                Hashtable<Integer, byte[]> params = object3DFields(userId);
                int encoding = u8();
                int start = 0;
                int[] indices = null;
                switch (encoding) {
                    case 0: start = (int) u32(); break;
                    case 1: start = u8(); break;
                    case 2: start = u16(); break;
                    case 128: case 129: case 130: {
                        indices = new int[count(encoding == 128 ? 4 : encoding - 128)];
                        for (int i = 0; i < indices.length; i++) {
                            indices[i] = encoding == 128 ? (int) u32() : encoding == 129 ? u8() : u16();
                        }
                        break;
                    }
                    default: throw new IOException("bad index encoding");
                }
                int[] lengths = new int[count(4)];
                for (int i = 0; i < lengths.length; i++) {
                    lengths[i] = (int) u32();
                }
                TriangleStripArray t = indices != null
                        ? new TriangleStripArray(indices, lengths)
                        : new TriangleStripArray(start, lengths);
                t.userID = userId[0];
                t.userObject = params;
                return t;
            }
            case MESH: {
                int[] userId = {0};
                Hashtable<Integer, byte[]> params = object3DFields(userId);
                Mesh shell = new Mesh(null, new IndexBuffer[0], new Appearance[0]);
                transformable(shell);
                node(shell);
                VertexBuffer vb = (VertexBuffer) ref(VertexBuffer.class);
                if (vb == null) {
                    throw new IOException("mesh without vertex buffer");
                }
                int n = count(8);
                if (n < 1) {
                    throw new IOException("mesh without submeshes");
                }
                IndexBuffer[] ib = new IndexBuffer[n];
                Appearance[] ap = new Appearance[n];
                for (int i = 0; i < n; i++) {
                    ib[i] = (IndexBuffer) ref(IndexBuffer.class);
                    if (ib[i] == null) {
                        throw new IOException("submesh without index buffer");
                    }
                    ap[i] = (Appearance) ref(Appearance.class);
                }
                shell.vertices = vb;
                shell.submeshes = ib;
                shell.appearances = ap;
                shell.userID = userId[0];
                shell.userObject = params;
                return shell;
            }
            case VERTEX_ARRAY: {
                int[] userId = {0};
                Hashtable<Integer, byte[]> params = object3DFields(userId);
                int size = u8();
                int components = u8();
                int encoding = u8();
                int vertices = u16();
                if (encoding > 1) {
                    throw new IOException("bad vertex encoding");
                }
                VertexArray va = new VertexArray(vertices, components, size);
                int n = vertices * components;
                int[] prev = new int[components];
                if (size == 1) {
                    byte[] v = new byte[n];
                    for (int i = 0; i < n; i++) {
                        int x = (byte) u8();
                        v[i] = (byte) (encoding == 1 ? prev[i % components] + x : x);
                        prev[i % components] = v[i];
                    }
                    va.set(0, vertices, v);
                } else {
                    short[] v = new short[n];
                    for (int i = 0; i < n; i++) {
                        int x = (short) u16();
                        v[i] = (short) (encoding == 1 ? prev[i % components] + x : x);
                        prev[i % components] = v[i];
                    }
                    va.set(0, vertices, v);
                }
                va.userID = userId[0];
                va.userObject = params;
                return va;
            }
            case VERTEX_BUFFER: {
                VertexBuffer vb = new VertexBuffer();
                object3D(vb);
                // The default color and the normal and color arrays below are read but skipped,
                // while the JSR-184 Loader sets them on the VertexBuffer.
                u32(); // default color, RGBA
                VertexArray positions = (VertexArray) ref(VertexArray.class);
                float[] bias = {f32(), f32(), f32()};
                float scale = f32();
                if (positions != null) {
                    vb.setPositions(positions, scale, bias);
                }
                ref(VertexArray.class); // normals
                ref(VertexArray.class); // colors
                int n = count(20);
                if (n > 2) {
                    throw new IOException("too many texture coordinate arrays");
                }
                for (int i = 0; i < n; i++) {
                    VertexArray tc = (VertexArray) ref(VertexArray.class);
                    float[] tcBias = {f32(), f32(), f32()};
                    float tcScale = f32();
                    if (tc != null) {
                        vb.setTexCoords(i, tc, tcScale, tcBias);
                    }
                }
                return vb;
            }
            default:
                throw new IOException("unsupported object type " + type);
        }
    }

    // ---- inherited field layouts ----

    private void object3D(Object3D o) throws IOException {
        int[] userId = {0};
        o.userObject = object3DFields(userId);
        o.userID = userId[0];
    }

    /** Object3D: userID, animation tracks (none supported), user parameters. */
    private Hashtable<Integer, byte[]> object3DFields(int[] userId) throws IOException {
        userId[0] = (int) u32();
        if (u32() != 0) {
            throw new IOException("animation tracks are not supported");
        }
        long params = u32();
        if (params == 0) {
            return null;
        }
        Hashtable<Integer, byte[]> table = new Hashtable<Integer, byte[]>();
        for (long i = 0; i < params; i++) {
            Integer id = Integer.valueOf((int) u32());
            byte[] value = new byte[count(1)];
            for (int k = 0; k < value.length; k++) {
                value[k] = (byte) u8();
            }
            if (table.put(id, value) != null) {
                throw new IOException("duplicate user parameter");
            }
        }
        return table;
    }

    /** Transformable: optional T, S, R components, optional general matrix M. */
    private void transformable(Transformable t) throws IOException {
        if (bool()) {
            t.setTranslation(f32(), f32(), f32());
            t.sx = f32();
            t.sy = f32();
            t.sz = f32();
            t.setOrientation(f32(), f32(), f32(), f32());
        }
        if (bool()) {
            for (int i = 0; i < 16; i++) {
                t.matrix.m[i] = f32();
            }
        }
    }

    /** Node: enable flags, alpha factor, scope, optional alignment. */
    private void node(Node n) throws IOException {
        n.setRenderingEnable(bool());
        n.setPickingEnable(bool());
        // The alpha factor is discarded here, whereas the JSR-184 Loader sets it on the node.
        u8(); // alpha factor
        n.scope = (int) u32();
        if (bool()) {
            int zTarget = u8();
            int yTarget = u8();
            Node zRef = (Node) ref(Node.class);
            Node yRef = (Node) ref(Node.class);
            n.setAlignment(zRef, zTarget, yRef, yTarget);
        }
    }

    private void group(Group g) throws IOException {
        object3D(g);
        transformable(g);
        node(g);
        int n = count(4);
        for (int i = 0; i < n; i++) {
            Node child = (Node) ref(Node.class);
            if (child == null || child.parent != null || child instanceof World) {
                throw new IOException("bad child reference");
            }
            g.addChild(child);
        }
    }

    // ---- primitive readers (little-endian) ----

    private Object3D ref(Class<?> type) throws IOException {
        long index = u32();
        if (index == 0) {
            return null;
        }
        if (index >= objects.size()) {
            throw new IOException("reference to a later or missing object");
        }
        Object o = objects.elementAt((int) index);
        if (!type.isInstance(o)) {
            throw new IOException("reference to an object of the wrong type");
        }
        if (!referenced.contains(o)) {
            referenced.addElement(o);
        }
        return (Object3D) o;
    }

    private void noRef(String what) throws IOException {
        if (u32() != 0) {
            throw new IOException(what + " is not supported");
        }
    }

    /** Reads an array count and checks that that many items of itemSize bytes remain. */
    private int count(int itemSize) throws IOException {
        long n = u32();
        if (n * itemSize > end - pos) {
            throw new IOException("array runs past its object");
        }
        return (int) n;
    }

    private int u8() throws IOException {
        if (pos >= end) {
            throw new IOException("unexpected end of data");
        }
        return buf[pos++] & 0xFF;
    }

    private int u16() throws IOException {
        return u8() | (u8() << 8);
    }

    private long u32() throws IOException {
        return (u16() | ((long) u16() << 16)) & 0xFFFFFFFFL;
    }

    private float f32() throws IOException {
        return Float.intBitsToFloat((int) u32());
    }

    private boolean bool() throws IOException {
        int b = u8();
        if (b > 1) {
            throw new IOException("bad boolean");
        }
        return b == 1;
    }

    private String string() throws IOException {
        int start = pos;
        while (u8() != 0) {
            // scan to the terminating zero
        }
        return new String(buf, start, pos - 1 - start, "UTF-8");
    }
}
