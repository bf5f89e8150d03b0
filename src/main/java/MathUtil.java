import java.util.Random;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public class MathUtil {

	public static final int MAX_ITERATIONS=100;
	public static final double EPSILON=0.000000001;
	public static final float PI = (float) Math.PI;
	public static final float DEG_TO_RAD = 0.017453292F;
	public static final float RAD_TO_DEG = 57.29578F;
	public static final float TWO_PI = PI * 2.0f;
	public static final float HALF_PI = PI / 2.0f;
	public static final float INV_PI = 0.31830987F;
	public static final float INV_TWO_PI = 0.15915494F;

	private static Random random = new Random(System.currentTimeMillis());

	public static final int HALF_RANGE = Integer.MAX_VALUE / 2;

	/**
	 * Returns a random float signed value.
	 */
	public static final float randomSigned() {
		// nextInt yields 0 to MAX_VALUE - 1, so after the shift and divide the result lies in [-1,
		// 1].
		return (float) ((random.nextInt(Integer.MAX_VALUE)) - HALF_RANGE) / (float) HALF_RANGE;
	}

	/**
	 * Returns a random integer number between min and max.
	 */
   public static final int randomInt(int min, int max) {
      // Adding 1 to the span makes max itself reachable.
      return Math.abs(random.nextInt()) % ((max - min) + 1) + min;
   }

   /**
    * Converts the angles theta and phi to the direction [-sin(phi) * cos(theta), sin(theta), cos(theta) * cos(phi)].
    */
   public static final Vector3 sphericalDirection(float theta, float phi) {
      // The result has unit length; theta = 0 and phi = 0 give (0, 0, 1).
      float x = (float) -(Math.sin(phi)*Math.cos(theta));
      float y = (float) Math.sin(theta);
      float z = (float) (Math.cos(theta)*Math.cos(phi));
      return new Vector3(x, y, z);
   }
   
	/**
	 * Multiplies two matrices.
	 * [num1_rows][num1_cols]*[num2_rows][num2_cols]=[num1_rows][num2_cols]
	 */
   public static final float[] multiplyMatrices(float[] mat1, float[] mat2,
		   int rows1, int cols1, int rows2, int cols2) {
	   // Mismatched sizes print a message and return null instead of throwing.
	   if (cols1 != rows2) {
		   System.out.println("We cannot multiply the matrices passed as argument");
		   return null;
	   }       
       int numRow = rows1;
       int numCol = cols2;
       float[] result = new float[(numRow * numCol)];
       for (int i = 0; i < result.length; i++) {
    	   result[i] = 0f;
       }       
       for (int i = 0; i < numRow; i++) {
           for (int j = 0; j < numCol; j++) {
               for (int k = 0; k < cols1; k++) {
                   // Both inputs and the result are flat row-major arrays.
                   result[(i * numCol) + j] += mat1[(i * cols1) + k] * mat2[(k * cols2) + j];
               } 
           }
       }
       return result;
   }
   
   
   /**
    *   Wraps an angle to the range [-PI, PI].
    */
   public static final float wrapAngle(float angle) {
      float shiftedAngle;
      double lapsedRotations;
      shiftedAngle = angle + PI;
      // Example: 4 rad shifts to 7.1416, floor(1.137) = 1 lap, and 7.1416 - 6.2832 - PI = -2.2832.
      // The result lies in [-PI, PI).
      lapsedRotations = Math.floor(shiftedAngle * INV_TWO_PI);
      return ((float) (shiftedAngle - (lapsedRotations * TWO_PI)) - PI);
   }
   
   /**
    * Determines whether a point is inside an ellipse.
    */
   public static boolean isInsideEllipse(int point_x, int point_y, int center_x, int center_y, int rx, int ry) {
	   //We analyze the ecuation for the points inside an ellipse
	   if (((power(point_x-center_x, 2) / (power(rx, 2))) + ((power(point_y-center_y, 2))/power(ry, 2))) <=1) {
	        return true;
	   } else {
	        return false;
	   }
   }
   
   /**
    * Determines whether a point is on the border of an ellipse.
    */
   public static boolean isOnEllipseRim(int point_x, int point_y, int center_x, int center_y, int rx) {
      double percentage=0.09;
      // Both terms divide by rx, so this tests a circle of radius rx. The accepted band is a
      // squared ratio from 0.91 to 1, so rx = 10 accepts distances of about 9.54 to 10.
      double firstTerm=(power((point_x-center_x), 2)/power(rx, 2));
      double secondTerm=(power((point_y-center_y), 2)/power(rx, 2));

       if ( (firstTerm+secondTerm)<=1 && (firstTerm+secondTerm)>=(1.0-percentage)) {
               return true;
       } else {
           return false;
       }
   }

   /**
    * Calculates x^n, n being an integer.
    */
   public static final double power(double a, int n) {
      double result = 1.0;
      double acumulator = a;
      // Square and multiply over the bits of n: a = 3, n = 5 (binary 101) gives 3 * 81 = 243. n =
      // 0 returns 1.
      if (n >= 0) {
         while (true) {
            if ((n & 0x01) != 0) {
               result *= acumulator;
            }
            n >>= 1;
            if (n == 0) {
               break;
            }
            acumulator *= acumulator;
         }
      } else  {
         // Negative exponents divide by the same powers, so a^-n = 1 / a^n.
         int m = -n;
         while (true)  {
            if ((m & 0x01) != 0) {
               result /= acumulator;
            }
            m >>= 1;
            if (m == 0) {
               break;
            }
            acumulator *= acumulator;
         }
      }
      return result;
   }

   /**
    * Calculates the value of e to the power of x (e^x).
    */
   public static final double exp(float x) {
	   double r_e_to_the_x = 0;
	   double thresold=0.000001;
	   double positiveX=Math.abs(x);
	   boolean isNegativeExponent = (x<0) ? true : false; 
	   // x = 0 and x = 1 return fixed values without summing the series.
	   if (x==0)
		   return 1;
	   else if (x==1)
		   return 2.718281828459045;
	   else
	   {
		   //We calculate the taylor series to get the answer
		   // e^x=1+x+x2/2!+x3/3!+...
		   r_e_to_the_x=1;
		   double last_e_to_the_x=r_e_to_the_x;
		   double expo=positiveX;
		   int counter=1;
		   double divisor = 1;
		   r_e_to_the_x+=expo/divisor;
		   // Adds terms until one changes the total by at most 1e-6; x = 2 gives about 7.389.
		   while (Math.abs(r_e_to_the_x -last_e_to_the_x)>thresold){
			   last_e_to_the_x=r_e_to_the_x;
			   //we calculate the next power
			   expo*=positiveX;
			   counter++;
			   divisor*=counter;
			   r_e_to_the_x+=expo/divisor;
		   }
		   // The series runs on |x| and a negative exponent takes the reciprocal, so every term
		   // stays positive.
		   if (isNegativeExponent)
			   return 1/r_e_to_the_x;
	   }
	   return r_e_to_the_x;
   }


   /**
    * Computes the natural log of x based on the series ln(x) = 2*(y + y^3/3 + y^5/5 + ...), y = (x-1)/(x+1).
    */
   public static final double naturalLog(double x) {
	   double threshold=0.000001;
	   double log_of_x = 0;
	  
	   // Non-positive input prints a message and returns x itself, not a logarithm.
	   if (x<=0){
		   System.out.println("Argument incorret");
		   return x;
	   }
	   else if (x==1)
		   return 0;
	   else if (x==2.718281828459045)
		   return 1;
	   else {
		   // For any x > 0, |y| < 1, so the series converges; x = 3 gives y = 0.5 and a result of
		   // about 1.0986.
		   double y=(x-1)/(x+1);
		   //ln = 2*( y +  y3/3 +   y5/5 + ...) 
		   double denominator = 1.0f;
		   log_of_x=y;
		   double previousLog=0;
		   double y_sq=power(y, 2);
		   double tmp=0;
		   double num_y_to_plus_one=y;
		   num_y_to_plus_one*=y_sq;
		   denominator+=2;
		   tmp=num_y_to_plus_one/denominator;
		   previousLog=log_of_x;
		   log_of_x+=tmp;
		   while (Math.abs(log_of_x-previousLog)>threshold){
			  previousLog=log_of_x;
			  num_y_to_plus_one*=y_sq;
			  denominator+=2;
			  tmp=num_y_to_plus_one/denominator;
			  log_of_x+=tmp;
		   }
	   }
	   return 2.0f*log_of_x;
   }

   /**
    * Computes the logarithm of x in the given base.
    */
   public static final double logBase(int base, double x) {
	   double log_of_x=0;
      // Invalid input returns x unchanged, as naturalLog does.
      if ( base <= 0 | x <= 0 ) 		{
         System.out.println("Incorrect parameters");
         return x;
		} else {
		   log_of_x=naturalLog(x)/naturalLog((base*1.0));
		}
		return log_of_x;
   }

   /**
    * Computes x^(1/n) by means of Newton-Raphson iteration.
    */
   public static final double nthRoot(int n, float x) {
	   // Starts at x / 2 and stops when a step is at most EPSILON or after MAX_ITERATIONS; for x =
	   // 9 and n = 2 the guesses run 4.5, 3.25, 3.0096.
	   double approximation=0.5*(x);
	   if (x == 0)
		   return 0;

		for (int i=0; i<MAX_ITERATIONS; i++)
		{
			//Newton-Raphson
			double xk=approximation;
	
			//for x1^n=q --> we can produce zero a function f(x) = x1^n - q.
			double fk=(power(xk,n)-x);
			//the derivative of f(x) is f'(x) = n*x1^n-1.
			double f_primek=(n*power(xk,n-1));
			//calculate x2 using Newton's formula
			approximation=xk-(fk/f_primek);
			if (Math.abs(approximation-xk)<=EPSILON)
				return approximation;
		}
		return approximation;
   }

   /**
    * Computes the square root of x using nth root algorithm with n=2.
    */
   public static final double squareRoot(float x) {
      return nthRoot(2, x);
   }
   
   /**
    * Computes the square root of an integer x using bisection algorithm. 
    */
   public static final int integerSqrt(int x) {
   	
   	int root = 0;
   	// Tries each bit from 128 down to 1, so the result is at most 255 and exact only for 0 <= x <
   	// 65536. For x = 50 the bits 4, 2 and 1 are kept, giving 7.
   	int b = 0x80;
   	
		for (int i=1;i<=8;i++,b>>=1) {
			root+=b;
			if ((root*root)>x){
				root-=b;
			}
		}
		return root;
   }
   
   /**
    * Linear interpolation of integer values.
    */
   public static int lerpInt(int min, int max, float k) {
      // k is clamped to [0, 1], and the cast truncates, so lerpInt(0, 10, 0.25) = 2.
      if (k <= 0) {
         return min;
      } else if (k >= 1) {
         return max;
      } else {
         return  ((int) (min + k * (max - min)));
      }
   }

   /**
    * Linear interpolation of float values.
    */
   public static float lerp(float min, float max, float k) {
      if (k <= 0) {
         return min;
      } else if (k >= 1) {
         return max;
      } else {
         return (min + k * (max - min));
      }
   }
   
   /**
    * Projects a vector to the screen.
    */
   public static int[] projectToScreen(float[] vec, Camera cam, Transform camTransf) {
	  int[] returnedVec = new int[2];
	  
	  //Now we compute the inverse of the camera transform
      Transform cameraInv = new Transform(camTransf);
      // Inverted on a copy, so camTransf keeps its value; the inverse is the view matrix.
      cameraInv.invert();
      
      //We get the transform with the projection matrix
      Transform transform = new Transform();
      cam.getProjection(transform);
      
      //finally, we calculate the view-projection matrix
      transform.postMultiply(cameraInv);
      
      // Overwrites vec in place, so vec must hold four values with w set.
      transform.transform(vec);
      
      //we normalize the vector's values by dividing them by w
      float w = 1.0f/vec[3];      

      //final values
      float pX = vec[0] * w;
      // Normalized x and y in [-1, 1] map to 0..176 across and 152..0 down; y is flipped so that
      // +1 lands on row 0.
      float pY = vec[1] * w;
      
      //Projection in screen coordinated
      returnedVec[0]=(int)((0.5f * pX * 176f)+(176f/2f));
      returnedVec[1]=(int)((-0.5f * pY * 152f)+(152f/2f));
     
      return returnedVec;
   }

	
}
