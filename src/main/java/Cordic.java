public class Cordic {
   public static final byte CIRCULAR_MODE = 0;

   public static final byte LINEAR_MODE = 1;

   public static final byte HYPERBOLIC_MODE = 2;

   /**
    * Loop count for all three modes; both tables need at least this many entries.
    */
   public static final int ITERATIONS = 21;

   /**
    * Entry i is atan(2^-i) in degrees, so 45.0 is atan(1). The entries sum to about 99.88, which
    * bounds the angle rotation mode can reach: sin, cos, sinCos and tan converge only for |k| up
    * to roughly 99.9 degrees.
    */
   public static final double[] ATAN_TABLE = {45.0,
                                                    26.56505,
                                                    14.03624,
                                                    7.125016,
                                                    3.576334,
                                                    1.789911,
                                                    0.8951737,
                                                    0.4476142,
                                                    0.2238105,
                                                    0.1119057,
                                                    0.05595289,
                                                    0.02797645,
                                                    0.01398823,
                                                    0.006994114,
                                                    0.003497057,
                                                    0.001748528,
                                                    0.0008742642,
                                                    0.0004371321,
                                                    0.0002185661,
                                                    0.0001092830,
                                                    0.00005464151};

    /**
     * Entry i is atanh(2^-(i+1)), since atanh(1) is infinite. The entries plus the repeated ones
     * sum to about 1.13, which bounds |k| for sinhCosh, tanh and exp.
     */
    public static final double[] ATANH_TABLE  = {0.5493061,
                                                  0.2554128,
                                                  0.1256572,
                                                  0.06258157,
                                                  0.03126018,
                                                  0.01562627,
                                                  0.007812659,
                                                  0.00390627,
                                                  0.001953127,
                                                  0.0009765628,
                                                  0.0004882813,
                                                  0.0002441406,
                                                  0.0001220703,
                                                  0.00006103516,
                                                  0.00003051758,
                                                  0.00001525879,
                                                  0.000007629395,
                                                  0.000003814697,
                                                  0.000001907349,
                                                  0.0000009536743,
                                                  0.0000004768372};

   /**
    * Both scales are computed during class initialization by running the CORDIC loops, so these
    * lines must stay below ATAN_TABLE and ATANH_TABLE; above them the tables would still be null
    * and class initialization would fail.
    */
   public static final double HYPERBOLIC_SCALE = 1/hyperbolicGain();

   public static final double CIRCULAR_SCALE   = 1/circularGain();


    /**
     * Circular CORDIC
     * <pre segment=1>
     *    xi+1 = xi - di * (2^-i) * yi
     *    yi+1 = yi + di * (2^-i) * xi
     *    zi+1 = zi - di * atan(2^-i)
     *    di = +1 if (k >= 0 and yi < k) or (k < 0 and zi >= 0), -1 otherwise
     * </pre>
     *
     * With k >= 0 the algorithm works in vectoring mode and drives the y
     * input towards k, which can be employed to find the arc tangent of the
     * input. With k < 0 it works in rotation mode and drives z towards zero.
     * <p>
     * @param v vector to inputs parameters x,y,z
     * @param k mode selector
     *
     */
    private static final void rotateCircular(double[] v, double k)
    {
        int i;
        double x1;
        double factor = 1;
        
        double x = v[0];
        double y = v[1];
        double z = v[2];

        for ( i = 0 ; i < ITERATIONS ; i++ )
        {
            // Each step grows the vector length by sqrt(1 + 2^-2i) whichever way it turns; the
            // product of these growths is the circular gain.
            if ( (k >= 0 && y < k) || (k < 0 && z >= 0) )
            {
                // rotate counter clockwise
                x1 = x - (y*factor);
                y = y + (x*factor);
                z = z - ATAN_TABLE[i];
            }
            else
            {
                // rotate clockwise
                x1 = x + (y*factor);
                y = y - (x*factor);
                z = z + ATAN_TABLE[i];
            }
            x = x1;
            factor /= 2;
        }
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    /**
     * Hyperbolic CORDIC.
     * <pre segment=1>
     *  xi+1 = xi + di * (2^-i) * yi
     *  yi+1 = yi + di * (2^-i) * xi
     *  zi+1 = zi - di * atanh(2^-i)
     *  di = +1 if (k >= 0 and yi < 0) or (k < 0 and zi >= 0), -1 otherwise
     * </pre>
     *
     * How the algorithm works is the same as circular, but the calculation
     * differs. The results are scaled by the Hyperbolic Gain, and i starts
     * at one, but every fourth iteration is repeated.
     *
     * @param v vector to inputs parameters x,y,z
     * @param k mode selector
     *
     */
    private static final void rotateHyperbolic(double[] v, double k)
    {
        int i, untilRepeat = 3, j;
        double x1;
        double factor = 1;
        // Starts at 2^-1 to match ATANH_TABLE[0]; factor stays 2^-(i+1) for index i.
        factor /= 2;

        double x = v[0];
        double y = v[1];
        double z = v[2];

        for ( i = 0 ; i < ITERATIONS ; i++ )
        {
            j = 0;
            // j is never advanced, so the loop ends only through the break. The pass after a reset
            // to 3 always takes it, so an index runs at most twice.
            while (j < 2)
            {
                // Unlike circular mode, vectoring here drives y towards zero, not towards k; k
                // only selects the mode.
                if ( (k >= 0 && y < 0) || (k < 0 && z >= 0) )
                {
                    // rotate counter clockwise
                    x1 = x + (y*factor);
                    y = y + (x*factor);
                    z = z - ATANH_TABLE[i];
                }
                else
                {
                    // rotate clockwise
                    x1 = x - (y*factor);
                    y = y - (x*factor);
                    z = z + ATANH_TABLE[i];
                }
                x = x1;

                if (untilRepeat > 0)
                {
                    untilRepeat--;
                    break;
                }
                else
                {
                    untilRepeat = 3; // counter reached zero: repeat this iteration once
                }
            }
            factor /= 2;
        }
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    /**
     * Linear CORDIC.
     * <pre segment=1>
     *  xi+1 = xi
     *  yi+1 = yi + di * (2^-i) * xi
     *  zi+1 = zi - di * (2^-i)
     *  di = +1 if (k >= 0 and yi < 0) or (k < 0 and zi >= 0), -1 otherwise
     * </pre>
     *
     * @param v vector to inputs parameters x,y,z
     * @param k mode selector
     *
     */
    private static final void rotateLinear(double[] v, double k)
    {
        int i;
        double factor = 1;

        double x = v[0];
        double y = v[1];
        double z = v[2];

        for ( i = 0 ; i < ITERATIONS ; i++ )
        {
            // With x fixed, driving y to zero leaves y0 / x0 in z; y moves towards zero only while
            // x is positive.
            if ( (k >= 0 && y < 0) || (k < 0 && z >= 0) )
            {
                // rotate counter clockwise
                y = y + (x*factor);
                z = z - factor;
            }
            else
            {
                // rotate clockwise
                y = y - (x*factor);
                z = z + factor;
            }
            factor /= 2;
        }
        v[0] = x;
        v[1] = y;
        v[2] = z;
    }

    /**
     * Computes x / y: y is the fixed x input and x is driven to zero. The steps sum to just under
     * 2, so this converges only for y > 0 and |x / y| below 2. For example, divide(1.5, 1) gives
     * about 1.5 but divide(3, 1) stops near 2. Every call prints the quotient to standard output.
     */
    private static final double divide(double x, double y){
        double[] input = new double[3];
        input[0] = y;
        input[1] = x;
        input[2] = 0;

        rotateLinear(input, 0);
        System.out.println("El resultado de dividir "+x+" entre "+y+" es : " + input[2]);

        return input[2];
    }

    private static final double circularGain()
    {
        double[] input = new double[3];
        input[0] = 1;
        input[1] = 0;
        input[2] = 0;
        // Rotating by a zero angle leaves only the length growth in x, about 1.6468 for 21
        // iterations, so CIRCULAR_SCALE is about 0.6073.
        rotateCircular(input,-1);
        return(input[0]);
    }

    /**
     * Arc tangent using CORDIC algorithm.
     * @param k
     * @return The arc tangent of 'k' in degrees.
     */
    public static final double atan(double k)
    {
        double[] input = new double[3];
        // With x = 1, vectoring leaves z = atan(k) in degrees. This works for any finite k, since
        // atan stays under 90 degrees.
        input[0] = 1;
        input[1] = k;
        input[2] = 0;
        rotateCircular(input,0);//0 significa q el CordicMode sera vectoring.
        return input[2];//para vectoring sera en z.
    }

    /**
     * Sin and cosine using Cordic algorithm.
     *
     * @param k angle in degrees
     * @param theta receives the cosine of k in its first element
     * @return sine of k.
     */
    public static final double sinCos(double k, double[] theta)
    {
        // theta needs at least one element. Starting x at CIRCULAR_SCALE cancels the gain, so x
        // and y end as cos k and sin k.
        double[] input = new double[3];
        input[0] = CIRCULAR_SCALE;
        input[1] = 0;
        input[2] = k;

        rotateCircular(input,-1);//-1 para que el modo sea rotation.

        theta[0] = input[0];//cos k
        return input[1];//sin k
    }

    /**
     * Cordic sine.
     *
     * @param k
     * @return double sin of k.
     */
    public static final double sin(double k)
    {
        double[] input = new double[3];

        input[0] = CIRCULAR_SCALE;
        input[1] = 0;
        input[2] = k;

        rotateCircular(input, -1);//se multiplica por el circular gain.
        return input[1];//seno en y para rotacion.
    }

    /**
     * Cordic cosine.
     *
     * @param k
     * @return double cos of k.
     */
    public static final double cos(double k)
    {
        double[] input = new double[3];
        input[0] = CIRCULAR_SCALE;
        input[1] = 0;
        input[2] = k;

        rotateCircular(input,-1);
        return input[0];
    }

    /**
     * Cordic tangent.
     *
     * @param k
     * @return double tan of k.
     */
    public static final double tan(double k)
    {
        double[] input = new double[3];
        input[0] = CIRCULAR_SCALE;
        input[1] = 0;
        input[2] = k;

        rotateCircular(input,-1);
        
        // The sin/cos quotient goes through divide, so the result holds only while |tan k| stays
        // below 2, that is |k| under roughly 63 degrees.
        return divide(input[1], input[0]);
    }

    /**
     * Arc sine using CORDIC algorithm.
     *
     * @param k
     * @return arc sine of k in degrees.
     */
    public static final double asin(double k)
    {

        // Out-of-range input is printed and returned unchanged rather than rejected.
        if (Math.abs(k) > 1)
        {
            System.out.println("Out of range parameter passed to asinCordic");
            return (k);
        }

        //Options are here to provide best speed/accuracy for given quadrant
        if (Math.abs(k) < 0.9)
        {
            return (atan(k/(MathUtil.squareRoot((float) (1-k*k)))));
        }
        else
        {
            // Near ±1, sqrt(1 - k*k) approaches zero, so this branch divides by k instead. k = 1
            // gives 90 - atan(0) = 90.
            if (k > 0)
            {
                return (90 - atan((MathUtil.squareRoot((float)(1-k*k)))/k));
            }
            else
            {
                // Here sqrt(1 - k*k) / k is negative, so the result lies between about -64 and -90
                // degrees; k = -1 gives -90.
                return (-90 - atan((MathUtil.squareRoot((float)(1-k*k)))/k));
            }
        }
    }

    /**
     * Arc cosine using CORDIC algorithm.
     *
     * @param k
     * @return arc cosine of k in degrees.
     */
    public static final double acos(double k)
    {
        if (Math.abs(k) > 1)
        {
             System.out.println("Out of range parameter passed to acosCordic");
             return (k);
        }

         //Options are here to provide best speed/accuracy for given quadrant
         if (Math.abs(k) > 0.9)
         {
             if (k > 0)
             {
                 return (atan((MathUtil.squareRoot((float)(1-k*k)))/k));
             }
             else
             {
                 // The atan term is negative for k below -0.9, so adding 180 puts the result
                 // between about 154 and 180 degrees; k = -1 gives 180.
                 return (180+atan((MathUtil.squareRoot((float)(1-k*k)))/k));
             }
         }
         else
         {
             // Covers |k| <= 0.9, including k = 0, which gives 90 - atan(0) = 90.
             return (90 - atan(k/(MathUtil.squareRoot((float)(1-k*k)))));
         }
    }

    /**
     * Calculates gain of Hyperbolic approximation.
     *
     * @return Hyperbolic Gain.
     */
    private static final double hyperbolicGain()
    {
        double[] input = new double[3];
        input[0] = 1;
        input[1] = 0;
        input[2] = 0;

        // Runs the same loop, repeats included, on (1,0,0) so the gain matches what sinhCosh, tanh
        // and exp see. x ends as the gain times cosh of a near-zero residual angle.
        rotateHyperbolic(input,-1);

        return(input[0]);
    }

    /**
     * Sinh and Cosh using CORDIC algorithm
     *
     * @param k
     * @param theta receives the cosh of k in its first element
     * @return sinh of input k.
     */
    public static final double sinhCosh(double k, double[] theta)
    {
        double[] input = new double[3];
        input[0] = HYPERBOLIC_SCALE;
        input[1] = 0;
        input[2] = k;

        rotateHyperbolic(input,-1);
        theta[0] = input[0];     //cosh k
        return input[1];        // sinh k
    }

    /**
     * Hyperbolic tangent using CORDIC.
     *
     */
    public static final double tanh(double k)
    {
        double[] input = new double[3];
        input[0] = HYPERBOLIC_SCALE;
        input[1] = 0;
        input[2] = k;

        rotateHyperbolic(input,-1);
 
        // cosh is at least 1 and |tanh| is below 1, so this quotient always stays within divide's
        // range.
        return divide(input[1],input[0]);
    }

    /**
     *  Inverse hyperbolic tangent using CORDIC algorithm.
     *
     */
    public static final double atanh(double k)
    {
        double[] input = new double[3];
        // Vectoring with x = 1 leaves z = atanh(k); the 1.13 step total limits |k| to about 0.81.
        input[0] = 1;
        input[1] = k;
        input[2] = 0;
        rotateHyperbolic(input,0);
   
        return input[2];
    }

    /**
     *  Log base e, or natural logarithm, using CORDIC algorithm.
     *
     */
    public static final double ln(double k)
    {
        double[] input = new double[3];
        // The atanh of (k - 1) / (k + 1) equals ln(k) / 2, hence the doubling below. For example,
        // k = 2 gives atanh(1/3) = 0.3466, and 2 * 0.3466 = 0.693. Needs k > 0, and converges only
        // for k between about 0.1 and 9.5.
        input[0] = k+1;
        input[1] = k-1;
        input[2] = 0;
        rotateHyperbolic(input,0);
        return 2*input[2];
    }

    /**
     * Base e exponential using CORDIC algorithm.
     *
     * @param k
     * @return Exponential with base e.
     */
    public static final double exp(double k)
   {
        double[] input = new double[3];
        // Sums cosh and sinh, so the |k| limit of about 1.13 applies: exp(1) is reachable, exp(2)
        // is not.
        input[0] = HYPERBOLIC_SCALE;
        input[1] = 0;
        input[2] = k;

        rotateHyperbolic(input,-1);

        // exp k = sinh k + cosh k
        return (input[0] + input[1]);
    }

}
