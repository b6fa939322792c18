/*
 * A mutable 2D vector in 12-bit fixed point, where 4096 is one unit. Methods change the vector in
 * place, and products are widened to long and shifted back, so scale factors use the same
 * fixed-point scale. isLeftOf and intersect share the two static scratch vectors.
 */
package unnamed;

public final class Vec2 {

   public int x = 0;
   public int y = 0;
   private static Vec2 scratchA = new Vec2();
   private static Vec2 scratchB = new Vec2();
   public static final Vec2 UNIT_X = new Vec2(4096, 0);

   public Vec2() {
   }

   public Vec2(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public Vec2(Vec2 other) {
      this.x = other.x;
      this.y = other.y;
   }

   /**
    * Converts whole units, so (2, 3) becomes (8192, 12288).
    */
   public static Vec2 ofUnits(int unitsX, int unitsY) {
      return new Vec2(unitsX << 12, unitsY << 12);
   }

   public final void set(Vec2 other) {
      this.x = other.x;
      this.y = other.y;
   }

   public final void setComponents(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void setDifference(Vec2 minuend, Vec2 subtrahend) {
      this.x = minuend.x - subtrahend.x;
      this.y = minuend.y - subtrahend.y;
   }

   /**
    * factor is in 12-bit fixed point: 2048 halves other and 8192 doubles it.
    */
   public final void setScaled(Vec2 other, long factor) {
      this.x = (int)(factor * (long)other.x >> 12);
      this.y = (int)(factor * (long)other.y >> 12);
   }

   public final boolean equals(Object other) {
      if(other instanceof Vec2) {
         if(this.x == ((Vec2)other).x && this.y == ((Vec2)other).y) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   public final void add(Vec2 other) {
      this.x += other.x;
      this.y += other.y;
   }

   public final void addScaled(Vec2 other, long factor) {
      this.x += (int)(factor * (long)other.x >> 12);
      this.y += (int)(factor * (long)other.y >> 12);
   }

   public final void addScaledComponents(int otherX, int otherY, long factor) {
      this.x += (int)(factor * (long)otherX >> 12);
      this.y += (int)(factor * (long)otherY >> 12);
   }

   public final void subtract(Vec2 other) {
      this.x -= other.x;
      this.y -= other.y;
   }

   public final void scale(long factor) {
      this.x = (int)(factor * (long)this.x >> 12);
      this.y = (int)(factor * (long)this.y >> 12);
   }

   public final void negate(int ignored) {
      this.x = -this.x;
      this.y = -this.y;
   }

   /**
    * The divisor is in 12-bit fixed point, so 8192 halves the vector; a zero divisor throws
    * ArithmeticException.
    */
   public final void divideBy(int divisor) {
      this.x = (int)(((long)this.x << 12) / (long)divisor);
      this.y = (int)(((long)this.y << 12) / (long)divisor);
   }

   public final void halve(int ignored) {
      this.x /= 2;
      this.y /= 2;
   }

   /**
    * Turns (x, y) into (y, -x), so UNIT_X becomes (0, -4096).
    */
   public final void rotateQuarter() {
      int oldX = this.x;
      this.x = this.y;
      this.y = -oldX;
   }

   /**
    * Squared length in whole units: (12288, 16384) gives 25.
    */
   public final int squaredLength() {
      return (int)((long)this.x * (long)this.x + (long)this.y * (long)this.y >> 24);
   }

   /**
    * Squared length kept at 12-bit scale: the same vector gives 102400.
    */
   public final int squaredLengthFixed() {
      return (int)((long)this.x * (long)this.x + (long)this.y * (long)this.y >> 12);
   }

   /**
    * Takes the magnitudes, swaps them by XOR so that larger holds the bigger one, forms an
    * octagonal estimate, then averages it with length squared divided by it. For (12288, 16384)
    * the estimate is 16384 - 512 - 128 + 4608 + 288 = 20640; 419430400 / 20640 = 20321, and (20321
    * + 20640) >> 1 = 20480, exactly 5 units. A zero vector returns 0.
    */
   public final int approximateLength() {
      int larger = this.x < 0?-this.x:this.x;
      int smaller = this.y < 0?-this.y:this.y;
      if(larger < smaller) {
         int mixed;
         smaller = (mixed = larger ^ smaller) ^ smaller;
         larger = mixed ^ smaller;
      }

      int weighted = smaller + (smaller >> 1);
      int estimate;
      if((estimate = larger - (larger >> 5) - (larger >> 7) + (weighted >> 2) + (weighted >> 6)) == 0) {
         return 0;
      } else {
         // one Newton step on the octagonal estimate
         return (int)(((long)this.x * (long)this.x + (long)this.y * (long)this.y) / (long)estimate + (long)estimate) >> 1;
      }
   }

   /**
    * The same octagonal estimate without the refining step; it gives 20640 for that vector,
    * slightly high.
    */
   public final int estimateLength() {
      int larger = this.x < 0?-this.x:this.x;
      int smaller = this.y < 0?-this.y:this.y;
      if(larger < smaller) {
         int mixed;
         smaller = (mixed = larger ^ smaller) ^ smaller;
         larger = mixed ^ smaller;
      }

      int weighted = smaller + (smaller >> 1);
      return larger - (larger >> 5) - (larger >> 7) + (weighted >> 2) + (weighted >> 6);
   }

   /**
    * Scales to length 4096 using approximateLength; a zero vector stays unchanged.
    */
   public final void normalize() {
      int length;
      if((length = this.approximateLength()) != 0) {
         this.x = (int)(((long)this.x << 12) / (long)length);
         this.y = (int)(((long)this.y << 12) / (long)length);
      }
   }

   /**
    * Uses estimateLength, which is cheaper but less exact than the length normalize uses.
    */
   public final void normalizeByEstimate() {
      int length;
      if((length = this.estimateLength()) != 0) {
         this.x = (int)(((long)this.x << 12) / (long)length);
         this.y = (int)(((long)this.y << 12) / (long)length);
      }
   }

   private long crossProduct(Vec2 other) {
      return (long)this.x * (long)other.y - (long)this.y * (long)other.x >> 12;
   }

   /**
    * A quarter turn as in rotateQuarter, scaled by factor with a 24-bit shift, so a factor of
    * 16777216 turns the vector without scaling it.
    */
   public final void rotate(long factor) {
      long oldX = this.x;
      this.x = (int)(factor * (long)this.y >> 24);
      this.y = -((int)(factor * oldX >> 24));
   }

   /**
    * True only when the cross product of the line direction with the offset from lineStart is
    * positive; points on the line give false.
    */
   public final boolean isLeftOf(Vec2 lineStart, Vec2 lineEnd) {
      scratchA.setDifference(lineEnd, lineStart);
      scratchB.setDifference(this, lineStart);
      if((long)scratchA.x * (long)scratchB.y - (long)scratchA.y * (long)scratchB.x >> 12 > 0L) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Intersects segment A with segment B. A zero cross of the directions, whether parallel or
    * collinear, returns false. Otherwise paramA / denominator and paramB / denominator are the
    * positions along A and B, and on a hit result gets the average of the two computed points,
    * which differ only by rounding.
    */
   public static boolean intersect(Vec2 startA, Vec2 endA, Vec2 startB, Vec2 endB, Vec2 result) {
      Vec2 directionA = scratchA;
      Vec2 directionB = scratchB;
      directionA.setDifference(endA, startA);
      directionB.setDifference(endB, startB);
      long denominator;
      if((denominator = (long)directionB.x * (long)directionA.y - (long)directionB.y * (long)directionA.x >> 12) == 0L) {
         return false;
      } else {
         long paramB = ((long)startA.x * (long)directionA.y - (long)startA.y * (long)directionA.x >> 12) - startB.crossProduct(directionA);
         long paramA = ((long)startA.x * (long)directionB.y - (long)startA.y * (long)directionB.x >> 12) - startB.crossProduct(directionB);
         // Both parameters must lie between zero and the denominator, on the side matching its
         // sign, meaning the hit lies on both segments.
         if((denominator <= 0L || paramB >= 0L && paramB <= denominator && paramA >= 0L && paramA <= denominator) && (denominator >= 0L || paramB <= 0L && paramB >= denominator && paramA <= 0L && paramA >= denominator)) {
            result.x = (startA.x + (int)(paramA * (long)directionA.x / denominator) + (startB.x + (int)(paramB * (long)directionB.x / denominator))) / 2;
            result.y = (startA.y + (int)(paramA * (long)directionA.y / denominator) + (startB.y + (int)(paramB * (long)directionB.y / denominator))) / 2;
            return true;
         } else {
            return false;
         }
      }
   }

   /**
    * Clamps each component on its own rather than the length; atMost is the upper-bound
    * counterpart.
    */
   public final void atLeast(int bound) {
      this.x = Math.max(this.x, bound);
      this.y = Math.max(this.y, bound);
   }

   public final void atMost(int bound) {
      this.x = Math.min(this.x, bound);
      this.y = Math.min(this.y, bound);
   }

   /**
    * Whole-unit part rounded toward zero: a non-negative x is shifted as is, while a negative one
    * has 4095 added first, so -4097 gives -1 and -4095 gives 0.
    */
   public final int truncatedX() {
      if(this.x >= 0) {
         return this.x >> 12;
      } else {
         return this.x + 4096 - 1 >> 12;
      }
   }

   public final int truncatedY() {
      if(this.y >= 0) {
         return this.y >> 12;
      } else {
         return this.y + 4096 - 1 >> 12;
      }
   }

}
