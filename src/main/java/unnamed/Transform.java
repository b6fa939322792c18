package unnamed;

/**
 * 2x2 matrix in 12-bit fixed point (4096 is 1.0): a rotation by an angle in 24-bit fixed-point
 * radians, or any matrix a caller fills in.
 */
public final class Transform {

   int m00 = 4096;
   int m01 = 0;
   int m10 = 0;
   int m11 = 4096;

   /** The identity. */
   public Transform() {
   }

   public Transform(Transform other) {
      this.m00 = other.m00;
      this.m01 = other.m01;
      this.m10 = other.m10;
      this.m11 = other.m11;
   }

   public static Transform create(int angle) {
      Transform transform = new Transform();
      transform.setAngle(angle);
      return transform;
   }

   /**
    * Makes this the rotation by the angle.
    */
   public final void setAngle(int angle) {
      // The cosine is the sine a quarter turn on.
      int cos = AngleMath.sin(angle + AngleMath.HALF_PI);
      int sin = AngleMath.sin(angle);
      this.m00 = cos;
      this.m01 = -sin;
      this.m10 = sin;
      this.m11 = cos;
   }

   public final Vec2 apply(Vec2 input) {
      Vec2 output = new Vec2();
      this.rotateInto(input.x, input.y, output);
      return output;
   }

   public final void apply(Vec2 input, Vec2 output) {
      this.rotateInto(input.x, input.y, output);
   }

   /**
    * Writes this matrix times (x, y) into output, which may be the input vector itself.
    */
   public final void rotateInto(int x, int y, Vec2 output) {
      // The products are taken in long, so 12-bit values can't overflow before the shift.
      output.x = (int)((long)this.m00 * (long)x + (long)this.m01 * (long)y >> 12);
      output.y = (int)((long)this.m10 * (long)x + (long)this.m11 * (long)y >> 12);
   }

   /**
    * Replaces this matrix by its inverse; a singular matrix is left as it is.
    */
   public final void invert() {
      // The determinant is in 12-bit fixed point. For (2 1; 1 3) it is 5 * 4096. A determinant
      // below 1/4096 rounds to 0 and counts as singular.
      long det = (long)this.m00 * (long)this.m11 - (long)this.m01 * (long)this.m10 >> 12;
      if (det == 0L) {
         return;
      }
      // m00 is kept because it is overwritten before m11 needs it.
      int a = this.m00;
      // The inverse is the adjugate over det. The extra shift keeps the result in 12-bit fixed
      // point: 3 * 4096 * 4096 / (5 * 4096) gives 2457, about 0.6.
      this.m00 = (int)(((long)this.m11 << 12) / det);
      this.m01 = (int)((-(long)this.m01 << 12) / det);
      this.m10 = (int)((-(long)this.m10 << 12) / det);
      this.m11 = (int)(((long)a << 12) / det);
   }
}
