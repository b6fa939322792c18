package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The scene a level is played in: the base world's bodies are the crane (0 rope A, 1 rope C,
 * 2 rope D, 4 the mouth, 5 the anchor), the level's world is the one that steps, and the water
 * leaves the mouth while the button is held.
 */
public final class Simulation {

   /** The mouth sheet's frame drawn in play; the sheet is cut into square frames. */
   public static final int MOUTH_FRAME = 0;

   /** Water: a drop leaves at 6 pixels a step, falls by a tenth of a pixel a step and lives 60 steps. */
   private static final int WATER_SPEED = 6 << 12;
   private static final int WATER_GRAVITY = 410;
   private static final int WATER_LIFE = 60;
   /** Impulse a drop hands on, as a share of its speed (12-bit fixed point). */
   private static final int WATER_PUSH = 1100;
   /** How far ahead of the mouth a drop starts, in pixels. */
   private static final int NOZZLE = 15;
   /** Aim turned a pixel of vertical drag: a degree. */
   private static final int AIM_STEP = 292818;
   /** The stone timer's start. */
   static final int STONE_TICKS = 20;

   private Physics world;
   private Physics levelWorld;
   private Actor[] bodies;
   private final Sweeper water = new Sweeper();
   private boolean shooting = false;
   private int aim = 0;
   private Vec2 stoneStart;

   public Simulation(Physics world) {
      this.world = world;
   }

   public final void start() {
      this.bodies = this.world.getActors();
   }

   public final Actor[] getBodies() {
      return this.bodies;
   }

   public final void setWorld(Physics levelWorld) {
      this.levelWorld = levelWorld;
   }

   private Physics steppingWorld() {
      return this.levelWorld != null ? this.levelWorld : this.world;
   }

   public final void addBody(Actor actor) {
      this.steppingWorld().addBody(actor);
      // stoneStart is taken from whichever body was added last.
      this.stoneStart = new Vec2(actor.getOrigin());
   }

   public final void shoot() {
      this.shooting = true;
   }

   public final void reset() {
      this.shooting = false;
   }

   public final void drag(int fromY, int toY) {
      // A downward drag raises the aim by a degree a pixel, and the aim is held within a quarter
      // turn either way. Ten pixels down give 10 * 292818, as LevelTest expects.
      this.aim = Math.max(-AngleMath.HALF_PI, Math.min(AngleMath.HALF_PI, this.aim + (toY - fromY) * AIM_STEP));
   }

   public final void step() {
      Physics stepping = this.steppingWorld();
      if (this.shooting) {
         // direction has a length of 4096, one unit in 12-bit fixed point, so it works as a cosine
         // and sine pair.
         Vec2 direction = Transform.create(this.aim).apply(Vec2.UNIT_X);
         Vec2 mouth = this.bodies[4].getOrigin();
         // NOZZLE * direction is already in 12-bit fixed point. At aim 0 the drop starts 15 pixels
         // right of the mouth with speed (6 << 12, 0).
         this.water.add(mouth.x + NOZZLE * direction.x, mouth.y + NOZZLE * direction.y,
            (int) ((long) direction.x * WATER_SPEED >> 12), (int) ((long) direction.y * WATER_SPEED >> 12), WATER_LIFE);
      }
      // move must come before apply: it sets each drop's path for this step and the x order the
      // landscape sweep needs.
      this.water.move(WATER_GRAVITY);
      stepping.getLandscape().apply(this.water);
      Actor[] actors = stepping.getActors();
      for (int k = 0; k < this.water.size; k++) {
         // A drop that hits a body is killed, so it pushes at most one body a step, and dead drops
         // are skipped.
         for (int i = 0; i < actors.length && this.water.life[k] > 0; i++) {
            // Only the drop's end point is tested, not its path.
            if (actors[i].collidable && PointLocator.locate(actors[i], this.water.maxX[k], this.water.maxY[k]) != null) {
               Vec2 push = this.water.speed(k);
               push.scale(WATER_PUSH);
               actors[i].applyOffsetForce(push);
               this.water.life[k] = 0;
            }
         }
      }
      // The pushes are applied before the world steps, so they act in this same step.
      stepping.step();
   }

   /**
    * Counts down while the stone is off the screen and at 0 puts it back where it was added.
    */
   public final int updateStoneTimer(Actor stone, int timer) {
      int x = stone.getOrigin().truncatedX();
      int y = stone.getOrigin().truncatedY();
      // While the stone is on screen the timer is kept, not reset. It goes on from there when the
      // stone leaves again.
      if (x >= 0 && x < SprinkleCanvas.screenWidth && y >= 0 && y < SprinkleCanvas.screenHeight) {
         return timer;
      }
      // A timer of 1 or less puts the stone back on this call.
      if (--timer > 0) {
         return timer;
      }
      // A new Vec2, so the stone is never handed stoneStart itself.
      stone.setOrigin(new Vec2(this.stoneStart));
      stone.offset.setComponents(0, 0);
      return STONE_TICKS;
   }

   /** One square frame of a sprite sheet. */
   public static Image frame(Image sheet, int index) {
      // The frame size is the sheet's height: with 24-pixel frames, frame 2 starts at x 48.
      int size = sheet.getHeight();
      return Image.createImage(sheet, index * size, 0, size, size, Sprite.TRANS_NONE);
   }

   public final void paint(Graphics g) {
      Physics stepping = this.steppingWorld();
      SweepLine landscape = stepping.getLandscape();
      g.setColor(0x6B4226);
      for (int j = 0; j < landscape.count; j++) {
         g.drawLine(landscape.starts[j].truncatedX(), landscape.starts[j].truncatedY(),
            landscape.ends[j].truncatedX(), landscape.ends[j].truncatedY());
      }
      Actor[] actors = stepping.getActors();
      for (int i = 0; i < actors.length; i++) {
         Actor actor = actors[i];
         if (!actor.visible) {
            continue;
         }
         if (PointBase.isCircle(actor)) {
            // The bound radius is in 12-bit fixed point. The shift gives whole pixels.
            int radius = actor.model.getBoundRadius() >> 12;
            g.drawArc(actor.getOrigin().truncatedX() - radius, actor.getOrigin().truncatedY() - radius,
               radius * 2, radius * 2, 0, 360);
            continue;
         }
         Vec2[] points = actor.getPoints();
         for (int child = 0; child < PointBase.childCount(actor); child++) {
            int first = PointBase.firstPoint(actor, child);
            int end = PointBase.endPoint(actor, child);
            for (int k = first; k < end; k++) {
               // The last point of each child joins back to its first, which closes the outline.
               Vec2 next = points[k + 1 < end ? k + 1 : first];
               g.drawLine(points[k].truncatedX(), points[k].truncatedY(), next.truncatedX(), next.truncatedY());
            }
         }
      }
      // The rope runs from the anchor through C, A and D to the mouth.
      g.setColor(0x333333);
      int[] rope = {5, 1, 0, 2, 4};
      for (int r = 1; r < rope.length; r++) {
         Vec2 from = this.bodies[rope[r - 1]].getOrigin();
         Vec2 to = this.bodies[rope[r]].getOrigin();
         g.drawLine(from.truncatedX(), from.truncatedY(), to.truncatedX(), to.truncatedY());
      }
      g.setColor(0x2E8BFF);
      for (int k = 0; k < this.water.size; k++) {
         if (this.water.life[k] > 0) {
            // A 3 x 3 square centred on the drop.
            g.fillRect((this.water.maxX[k] >> 12) - 1, (this.water.maxY[k] >> 12) - 1, 3, 3);
         }
      }
   }
}
