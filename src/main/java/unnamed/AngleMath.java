package unnamed;

/**
 * Angles in 24-bit fixed-point radians (pi is 52707178) and their sines in 12-bit fixed point.
 */
public final class AngleMath {

   public static final int PI = 52707178;
   public static final int HALF_PI = PI / 2;
   /**
    * Each constant is truncated from its real value on its own, so TWO_PI is one more than 2 * PI.
    */
   public static final int TWO_PI = 105414357;

   /**
    * The same angle within one turn, from 0 up to but not including TWO_PI.
    */
   public static int wrapAngle(int angle) {
      // Java's % keeps the dividend's sign: -1 becomes -1 here, and TWO_PI - 1 once wrapped.
      angle %= TWO_PI;
      return angle < 0 ? angle + TWO_PI : angle;
   }

   /**
    * The signed shortest turn from a to b, from -PI up to but not including PI.
    */
   public static int angleDifference(int a, int b) {
      int difference = wrapAngle(b - a);
      return difference >= PI ? difference - TWO_PI : difference;
   }

   /**
    * Sine of the angle in 12-bit fixed point, from a Taylor series to the seventh power.
    */
   static int sin(int angle) {
      // This is long so that x * x cannot overflow: HALF_PI squared is about 7e14.
      long x = angleDifference(0, angle);
      // Folded into [-pi/2, pi/2], where the series is accurate to under one 12-bit unit.
      if (x > HALF_PI) {
         x = PI - x;
      } else if (x < -HALF_PI) {
         x = -PI - x;
      }
      // x squared, back in 24-bit fixed point.
      long x2 = x * x >> 24;
      long term = x;
      long sum = x;
      for (int n = 2; n <= 6; n += 2) {
         // Each term is the last one times -x²/(n(n+1)): the divisors 6, 20 and 42 build 3!, 5!
         // and 7!.
         term = -(term * x2 >> 24) / (n * (n + 1));
         sum += term;
      }
      // 24-bit to 12-bit, so sin(HALF_PI) comes out near 4096.
      return (int)(sum >> 12);
   }
}
