/*
 * Keeps an axis-aligned box as min and max corners that grow to enclose the points passed to
 * expand, and builds such a box from an M3G mesh by first transforming every vertex position into
 * world space. A box starts inverted, with min above max, so the first point sets both corners.
 * Once the corners settle, updateCenter caches their midpoint, and transformBounds reads that
 * cached center and maps it through a Transform.
 */
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public class Bounds3D {
   /**
    * Start value for the corners; any finite coordinate below it lands inside the box on the first
    * expand call.
    */
   private static final float HUGE = 1.0E37F;

   private Vector3 min;
   private Vector3 max;
   private Vector3 center;

   public Bounds3D() {
      this.min = new Vector3(HUGE, HUGE, HUGE);
      this.max = new Vector3(-HUGE, -HUGE, -HUGE);
   }

   public final Vector3 getMin() {
      return this.min;
   }

   public final Vector3 getMax() {
      return this.max;
   }
   public final void reset() {
      if ((this.min != null) && (this.max != null)) {
         this.min.setX(HUGE);
         this.min.setY(HUGE);
         this.min.setZ(HUGE);
         this.max.setX(-HUGE);
         this.max.setY(-HUGE);
         this.max.setZ(-HUGE);
      }
   }

   public final void updateCenter() {
      this.center = this.computeCenter();
   }

   public final Vector3 transformBounds(Transform transform) {
      float[] resultMatrix = new float[16];
      float[] centerCopy = new float[4];
      centerCopy[0] = this.center.getX();
      centerCopy[1] = this.center.getY();
      centerCopy[2] = this.center.getZ();
      centerCopy[3] = 1.0f;

      transform.get(resultMatrix);
      // Multiplies the row-major 4x4 matrix by the point as a 4x1 column; the w of the result is
      // dropped without dividing by it.
      float[] resultVector = MathUtil.multiplyMatrices(resultMatrix, centerCopy, 4, 4, 4, 1);
       return new Vector3(resultVector[0], resultVector[1], resultVector[2]);
   }

   /**
    * Midpoint of the corners: min (0,0,0) and max (2,4,6) give (1,2,3), and with no points
    * expanded the inverted corners average to (0,0,0).
    */
   public final Vector3 computeCenter() {
      return Vector3.divide(Vector3.sum(this.min,this.max),2.0f);
   }

   public void expand(Vector3 vector) {
      if (vector != null) {
         if (vector.getX() < this.min.getX()) {
            this.min.setX(vector.getX());
         }

         if (vector.getX() > this.max.getX()) {
            this.max.setX(vector.getX());
         }

         if (vector.getY() < this.min.getY()) {
            this.min.setY(vector.getY());
         }

         if (vector.getY() > this.max.getY()) {
            this.max.setY(vector.getY());
         }

         if (vector.getZ() < this.min.getZ()) {
            this.min.setZ(vector.getZ());
         }

         if (vector.getZ() > this.max.getZ()) {
            this.max.setZ(vector.getZ());
         }

      }
   }

   public void expand(float x, float y, float z){
      if(x<this.min.getX())
         this.min.setX(x);

      if(x>this.max.getX())
         this.max.setX(x);

      if(y<this.min.getY())
         this.min.setY(y);

      if(y>this.max.getY())
         this.max.setY(y);

      if(z<this.min.getZ())
         this.min.setZ(z);

      if(z>this.max.getZ())
         this.max.setZ(z);

   }
   
   public static final Bounds3D fromMesh(Mesh mesh, float x, float y, float z, float yaw) {
      float[] scale = new float[3];
      if (mesh != null) {
         mesh.getScale(scale);
         return fromVertexBuffer(mesh.getVertexBuffer(), scale, x, y, z, yaw);
      } else {
         return null;
      }
   }
	
	private static final Bounds3D fromVertexBuffer(VertexBuffer vertexBuffer, float[] scale,
		float x, float y, float z, float yaw) {
	   float[] scaleBias = new float[4];
	   VertexArray vertexArray = null;
	   Transform transform = null;
	   Bounds3D bounds = null;
	   // Fills scaleBias with the positions' scale in slot 0 and the bias x, y, z in slots 1 to 3.
	   vertexArray = vertexBuffer.getPositions(scaleBias);
	   transform = new Transform();
	   transform.setIdentity();
	   // The steps are post-multiplied, so each vertex is scaled first, then offset by the scaled
	   // bias, then turned by yaw degrees about Y, then moved to (x, y, z).
	   transform.postTranslate(x, y, z);
	   transform.postRotate(yaw, 0.0f, 1.0f, 0.0f);
	   transform.postTranslate(
		(scaleBias[1]) * scale[0], 
		(scaleBias[2]) * scale[1], 
		(scaleBias[3]) * scale[2]);
	   transform.postScale(scaleBias[0] * scale[0], scaleBias[0] * scale[1], scaleBias[0] * scale[2]);


	   float[] data = new float[vertexBuffer.getVertexCount() * 4];
	   // true makes the input w count as 1, so the translations apply; the output holds x, y, z, w
	   // for each vertex.
	   transform.transform(vertexArray, data, true);
	   bounds = new Bounds3D();
	   bounds.reset();

	   float vx = 0.0f;
	   float vy = 0.0f;
	   float vz = 0.0f;

	   // Slot 3 of each group of four is w, and at that slot the x, y and z already read are added
	   // to the box.
	   for (int i = 0; i < data.length; i++) {
		  switch (i % 4) {
		  		case 0:
		  			vx = data[i];
		  			break;
		  		case 1:
		  			vy = data[i];
		  			break;
		  		case 2:
		  			vz = data[i];
		  			break;
		  		default:
		  			bounds.expand(vx, vy, vz);
		  }

	   }

	   bounds.updateCenter();
	   return bounds;
	}
}
