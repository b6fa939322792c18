package unnamed;

/**
 * The water: drops that each step move from (minX, minY), where they were, to (maxX, maxY), where
 * they are now, kept in x order as SweepLine.apply needs. life counts the steps a drop has left;
 * 0 is a dead slot.
 */
final class Sweeper {

   private static final int CAPACITY = 64;

   int size = 0;
   int[] life = new int[CAPACITY];
   int[] minX = new int[CAPACITY];
   int[] minY = new int[CAPACITY];
   int[] maxX = new int[CAPACITY];
   int[] maxY = new int[CAPACITY];
   private int[] speedX = new int[CAPACITY];
   private int[] speedY = new int[CAPACITY];

   /** Adds a drop at (x, y) with the speed, in a dead slot; none when all are live. */
   final void add(int x, int y, int vx, int vy, int life) {
      int k = 0;
      // The first dead slot below size is reused. Only when none is dead does the list grow.
      while (k < this.size && this.life[k] > 0) {
         k++;
      }
      // This is reached only when all 64 slots are live, and the drop is then dropped.
      if (k == CAPACITY) {
         return;
      }
      if (k == this.size) {
         this.size++;
      }
      this.life[k] = life;
      // Start and end are equal, so before its first move a new drop's path is a single point.
      this.minX[k] = this.maxX[k] = x;
      this.minY[k] = this.maxY[k] = y;
      this.speedX[k] = vx;
      this.speedY[k] = vy;
   }

   /** Moves every live drop one step under gravity and puts them back in x order. */
   final void move(int gravity) {
      for (int k = 0; k < this.size; k++) {
         if (this.life[k] > 0) {
            // life drops before the move: a drop with life 1 still moves this step, then is dead.
            this.life[k]--;
            this.minX[k] = this.maxX[k];
            this.minY[k] = this.maxY[k];
            // Speed changes before position, so gravity already acts on the first step.
            this.speedY[k] += gravity;
            this.maxX[k] += this.speedX[k];
            this.maxY[k] += this.speedY[k];
         }
      }
      // An insertion sort on each path's left edge. Drops move little between steps, so the order
      // is nearly kept and the sort stays cheap.
      for (int i = 1; i < this.size; i++) {
         for (int j = i; j > 0 && left(j - 1) > left(j); j--) {
            swap(j - 1, j);
         }
      }
   }

   private int left(int k) {
      return Math.min(this.minX[k], this.maxX[k]);
   }

   private void swap(int a, int b) {
      // Every column is swapped together, so a drop's fields stay in one slot.
      int[][] columns = {this.life, this.minX, this.minY, this.maxX, this.maxY, this.speedX, this.speedY};
      for (int c = 0; c < columns.length; c++) {
         int value = columns[c][a];
         columns[c][a] = columns[c][b];
         columns[c][b] = value;
      }
   }

   /** Drop k met a boundary at hit: it stops there, a pixel back on the side it came from. */
   final void report(Vec2 hit, int k) {
      // back runs from the hit toward where the drop came from. Its unit length puts the drop one
      // pixel back.
      Vec2 back = new Vec2(this.minX[k] - hit.x, this.minY[k] - hit.y);
      back.normalize();
      this.maxX[k] = hit.x + back.x;
      this.maxY[k] = hit.y + back.y;
      // The drop stays live but still from now on, until its life runs out.
      this.speedX[k] = 0;
      this.speedY[k] = 0;
   }

   /** The speed of drop k. */
   final Vec2 speed(int k) {
      return new Vec2(this.speedX[k], this.speedY[k]);
   }
}
