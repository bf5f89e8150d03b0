/*
 * Draws one texture-mapped, alpha-blended quad in an M3G scene and animates it by swapping its
 * texture through an array of frames. The constructor builds the mesh showing the first frame.
 * playSequence chooses a run of frame indices, and update then advances one index per call, but
 * only while setPlaying(true) and setActive(true) are both in effect. Looping runs wrap to the
 * start of the run, and other runs hold on the last frame.
 */
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class AnimatedSprite {
   private Mesh mesh;

   private Appearance appearance;

   private int elapsed;

   private float size;

   private boolean active;

   private Group group;

   private float x, y, z; // posicion del sprite

   /**
    * frame indexes textures directly; a run spans startFrame to startFrame + frameCount - 1.
    */
   private int startFrame, frame, frameCount;

   private Texture2D[] textures;

   /**
    * started is set only by playSequence and cleared by reset; setActive uses it to choose where
    * to rewind.
    */
   private boolean looping, started, playing;

   public AnimatedSprite(final Texture2D[] textures, final Group group,
         final float width, final float aspectRatio, final boolean pickable) {
      this.group = group;
      final VertexBuffer vb = createVertexBuffer();

      final int[] stripLengths = { 3, 3 };
      // Two strips of three indices give the triangles 0-3-2 and 2-1-0, which together cover the
      // quad's four corners.
      final int[] indices = { 0, 3, 2, 2, 1, 0 };
      final TriangleStripArray strip = new TriangleStripArray(indices,
            stripLengths);

      this.textures = textures;

      appearance = createAppearance(this.textures[0]);

      // playing is false after reset, so update does nothing until a run is chosen and playback is
      // switched on.
      reset();

      mesh = new Mesh(vb, strip, appearance);

      // The unit quad spans -1 to 1, so scaling by half the width makes it width tall and width
      // times aspectRatio wide; width 2 with aspectRatio 1.5 gives a 3 by 2 quad.
      size = 0.5f * width;

      mesh.scale(size * aspectRatio, size, size);
      // Lifting by size puts the quad's bottom edge, not its centre, at the parent's origin.
      mesh.setTranslation(0, size, 0);
      // The orientation set here takes effect only when update calls align.
      mesh.setAlignment(this.group, Node.Z_AXIS, this.group, Node.Y_AXIS);
      mesh.setPickingEnable(pickable);

      active = false;

      x = y = z = 0;
   }

   private final VertexBuffer createVertexBuffer() {
      // vertexes para un quad
      final short[] positions = { -1, 1, 0, 1, 1, 0, 1, -1, 0, -1, -1, 0 };

      VertexArray vertexArray = new VertexArray(positions.length / 3, 3, 2);

      vertexArray.set(0, positions.length / 3, positions);

      // coordenadas para un quad
      final short[] texCoords = { 0, 0, 1, 0, 1, 1, 0, 1};

      // Texture corner (0,0) goes to the top-left vertex, so v grows downward across the quad.
      VertexArray coordArray = new VertexArray(texCoords.length / 2, 2, 2);
      coordArray.set(0, texCoords.length / 2, texCoords);

      // set vertex buffer
      VertexBuffer vb = new VertexBuffer();
      vb.setPositions(vertexArray, 1.0f, null);
      vb.setTexCoords(0, coordArray, 1.0f, null);

      return vb;
   }

   private final Appearance createAppearance(final Texture2D image) {
      // create appearance
      appearance = new Appearance();

      // turn on alpha blending
      CompositingMode cm = new CompositingMode();
      cm.setBlending(CompositingMode.ALPHA);
      appearance.setCompositingMode(cm);

      // set texture
      appearance.setTexture(0, image);

      // set polygon mode
      PolygonMode pm = new PolygonMode();

      // enable perspective correction
      pm.setPerspectiveCorrectionEnable(true);

      // draw both sides
      pm.setCulling(PolygonMode.CULL_NONE);

      appearance.setPolygonMode(pm);

      return appearance;
   }

   public final void setPosition(final float x, final float y, final float z) {
      // subtract old position
      mesh.setTranslation(-this.x, -this.y, -this.z);

      // set new position
      this.x = x;
      // The stored y includes the lift by size, so the bottom edge rests at the y passed in.
      this.y = y + size;
      this.z = z;

      mesh.setTranslation(this.x, this.y, this.z);
   }

   public final float getSize() {
      return size;
   }

   public final void setLooping(final boolean loop) {
      looping = loop;
   }

   public final void setActive(final boolean active) {
      this.active = active;
      if (this.active) {
         mesh.setRenderingEnable(true);
         if (started) {
            // Rewinds to the chosen run if playSequence ran since the last reset, otherwise to
            // index 0. The texture on screen stays the same until the next update.
            frame = startFrame;
         } else {
            frame = 0;
         }
      } else {
         mesh.setRenderingEnable(false);
      }
   }

   public final void reset() {
      startFrame = 0;
      frameCount = 0;
      frame = 0;
      started = looping = playing = false;
   }

   public final void setPlaying(final boolean playing) {
      this.playing = playing;
   }

   // **************************************************************************
   // ***** animacion del sprite
   // **************************************************************************
   public final void playSequence(final int start, final int count,
         final boolean doLoop, final int time) {
      // define the animation sequence
      frameCount = count;
      // Shows the first frame at once but does not start playback. start must be a valid index
      // into textures.
      startFrame = start;
      frame = start;
      looping = doLoop;
      // set started flag to true
      started = true;
      // show first frame
      appearance.setTexture(0, textures[start]);
   }

   public final void rewind() {
      frame = startFrame;
   }

   public final void setFrame(final int frameNumber) {
      if ((frameNumber >= 0) && (frameNumber < textures.length)) {
         appearance.setTexture(0, textures[frameNumber]);
         // Clears the run and turns off playing, so update will not replace this texture. After
         // this call getFrame returns 0. Numbers outside the array are ignored.
         reset();
      }
   }

   public final boolean isLastFrame() {
      // With startFrame 2 and frameCount 4, a frame of 5 or more counts as last.
      if (frame >= (startFrame + frameCount - 1)) {
         return true;
      } else {
         return false;
      }
   }

   public final void update(final long updateTime) {
      // Frames advance only when playing and active are both true. align applies the orientation
      // set by setAlignment in the constructor.
      if (this.playing && this.active) {
         mesh.align(this.group);
         this.frame++;
         if (looping) {
            // With startFrame 2 and frameCount 4, frame 5 advances to 6, and (6-2)%4+2 gives 2. A
            // frameCount of 0 makes this modulo throw ArithmeticException.
            frame = ((frame - startFrame) % frameCount) + startFrame;
            appearance.setTexture(0, textures[frame]);
         } else {
            if (isLastFrame()) {
               // Clamps so a finished run keeps its last texture; 6 becomes 5 in the same example.
               // With frameCount 0 this gives index -1, so playSequence must run before update
               // advances.
               frame = startFrame + frameCount - 1;
            }
            appearance.setTexture(0, textures[frame]);
         }
      }
   }

   //*******************************************************************
   // esta activo?
   //******************************************************************
   public final boolean isActive() {
      return active;
   }

   //****************************************************************
   // # de cuadro del sprite
   //****************************************************************
   public final int getFrame() {
      // This is an index into textures, not a position within the run.
      return frame;
   }

   //***************************************************************
   // mesh del obj sprite
   //**************************************************************
   public final Mesh getMesh() {
      return mesh;
   }
}
