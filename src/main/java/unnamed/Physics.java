package unnamed;

import java.util.Vector;

/**
 * A world: shapes, actors, constraints, a landscape and value nodes, read from a .phy stream
 * (DataReader has the format) and stepped by sequential impulses. Speeds are in 12-bit
 * fixed-point pixels a step.
 */
public final class Physics {

   /** Length of a step, 12-bit fixed point. */
   static int timeStep = 4096;
   /** How much of a joint's error is corrected a step, 12-bit fixed point. */
   static int stiffness = 4096;
   /** Events kept for reuse; a fixed-size pool. */
   static Event[] eventPool = new Event[64];
   /**
    * The number of pooled events at the front of eventPool. PointBase.newEvent takes from the top.
    */
   static int eventPoolSize = 0;

   /** Added to each active actor's speed every step: a tenth of a pixel a step. */
   private static final Vec2 GRAVITY = new Vec2(0, 410);
   /**
    * Solver passes a step; each pass takes every contact, then every constraint.
    */
   private static final int ITERATIONS = 8;
   /** Overlap left alone, and the share of the rest corrected a step. */
   private static final int SLOP = 2048;
   /**
    * Both values are half a pixel. For example, a depth of 6144 is corrected by (6144 - 2048) / 2
    * = 2048 in a step.
    */
   private static final int CORRECTION = 2048;
   /** Slower approaches than a pixel a step do not bounce. */
   private static final int BOUNCE_SPEED = 4096;

   private Vector shapes = new Vector();
   private Actor[] actors = new Actor[0];
   private Simulated[] simulations = new Simulated[0];
   private SweepLine landscape = new SweepLine();
   private ObjectList nodes = new ObjectList();
   /**
    * Holds this step's contacts; it is emptied at the start of step and grows as needed.
    */
   Event[] eventBuffer = new Event[32];
   int eventBufferSize = 0;
   /**
    * These scratch vectors are shared by all worlds, so two worlds must not step at the same time.
    */
   private static Vec2 speedA = new Vec2();
   private static Vec2 speedB = new Vec2();
   private static Vec2 impulse = new Vec2();

   public static Physics read(DataReader reader) {
      Physics world = new Physics();
      // The world's version mark. Each polygon then reads its own mark.
      reader.readVersion();
      int count = reader.readInt();
      for (int i = 0; i < count; i++) {
         // Kind 0 is a polygon, any other kind a composite. A composite's indices point at earlier
         // shapes, so shapes are appended in stream order.
         world.shapes.addElement(reader.readUnsignedByte() == 0
            ? ConvexPolygon.read(reader, null) : CompositeIndex.load(reader, null, world.shapes));
      }
      // Actor.read takes this mark from getVersion, so it must be read right before the actors.
      reader.readVersion();
      world.actors = new Actor[reader.readInt()];
      // Constraints name their actors by index into this list.
      Vector actorList = new Vector();
      for (int i = 0; i < world.actors.length; i++) {
         world.actors[i] = Actor.read(reader, world.shapes, null);
         // slot is always the actor's index in actors.
         world.actors[i].slot = i;
         actorList.addElement(world.actors[i]);
      }
      world.simulations = new Simulated[reader.readInt()];
      for (int i = 0; i < world.simulations.length; i++) {
         world.simulations[i] = reader.readUnsignedByte() == 0
            ? (Simulated) Body.read(reader, actorList, null) : SpringJoint.read(reader, actorList, null);
      }
      world.landscape = SweepLine.load(reader);
      count = reader.readInt();
      for (int i = 0; i < count; i++) {
         // Value nodes come last and get the world, whose actors and constraints are read by then.
         world.nodes.register(ValueNode.read(reader, world, null));
      }
      return world;
   }

   /**
    * Makes this world a deep copy of the other, which it then no longer touches; the shapes,
    * never changed once read, are shared.
    */
   public final void copyFrom(Physics other) {
      this.shapes = other.shapes;
      this.actors = new Actor[other.actors.length];
      for (int i = 0; i < this.actors.length; i++) {
         this.actors[i] = other.actors[i].copy();
         this.actors[i].slot = i;
      }
      this.simulations = new Simulated[other.simulations.length];
      for (int i = 0; i < this.simulations.length; i++) {
         // Constraints get the new actors, so the copy's constraints act on the copy's actors.
         this.simulations[i] = other.simulations[i].copyWithNodes(this.actors);
      }
      this.landscape = new SweepLine(other.landscape);
      this.nodes = new ObjectList();
      for (int i = 0; i < other.nodes.getItems().size(); i++) {
         this.nodes.register(((ValueNode) other.nodes.getItems().elementAt(i)).remap(this.actors));
      }
   }

   public final void addBody(Actor actor) {
      // The array is replaced, so an array got earlier from getActors does not hold the added
      // actor.
      Actor[] grown = new Actor[this.actors.length + 1];
      System.arraycopy(this.actors, 0, grown, 0, this.actors.length);
      actor.slot = this.actors.length;
      grown[actor.slot] = actor;
      this.actors = grown;
   }

   public final Actor[] getActors() {
      return this.actors;
   }

   public final Simulated[] getSimulations() {
      return this.simulations;
   }

   public final Vector getShapes() {
      return this.shapes;
   }

   public final SweepLine getLandscape() {
      return this.landscape;
   }

   /**
    * One time step.
    */
   public final void step() {
      // The last step's contacts go back to the pool: the landscape's first, as the actors'
      // recycling passes over events already pooled.
      this.landscape.compact();
      this.landscape.getActor().recycleContacts();
      for (int i = 0; i < this.actors.length; i++) {
         this.actors[i].recycleContacts();
      }
      // Emptied only after recycling, which walks the actors' contacts from the last step.
      this.eventBufferSize = 0;

      for (int i = 0; i < this.actors.length; i++) {
         this.actors[i].applyForce(GRAVITY);
         this.actors[i].reset();
      }

      // The landscape's sweep takes the actors in the order of their left edges.
      Actor[] sorted = new Actor[this.actors.length];
      // Insertion sort on minX. It keeps equal keys in order and costs little when the order
      // barely changes between steps.
      for (int i = 0; i < sorted.length; i++) {
         int j = i;
         for (; j > 0 && sorted[j - 1].minX > this.actors[i].minX; j--) {
            sorted[j] = sorted[j - 1];
         }
         sorted[j] = this.actors[i];
      }
      this.landscape.reset();
      for (int i = 0; i < sorted.length; i++) {
         // Non-collidable actors never touch the landscape.
         if (sorted[i].collidable) {
            this.landscape.collide(this, sorted[i]);
         }
      }
      // Every pair is tried; collideActors drops most pairs on their bounds first.
      for (int i = 0; i < this.actors.length; i++) {
         for (int j = i + 1; j < this.actors.length; j++) {
            this.collideActors(this.actors[i], this.actors[j]);
         }
      }

      for (int k = 0; k < this.eventBufferSize; k++) {
         Event event = this.eventBuffer[k];
         event.actorA.addContact(event);
         event.actorB.addContact(event);
         // Landscape contacts are also kept by the landscape, which compacts them at the start of
         // the next step.
         if (event.actorB == this.landscape.getActor()) {
            this.landscape.addEvent(event);
         }
         // Needs the actors' speeds as they stand after gravity and before any impulse.
         prepare(event);
      }
      for (int i = 0; i < this.simulations.length; i++) {
         this.simulations[i].prepare();
      }
      for (int n = 0; n < ITERATIONS; n++) {
         for (int k = 0; k < this.eventBufferSize; k++) {
            solve(this.eventBuffer[k]);
         }
         for (int i = 0; i < this.simulations.length; i++) {
            this.simulations[i].applyImpulse();
         }
      }
      // Overlap is corrected after the speed passes, through drift, so it adds no bounce.
      for (int k = 0; k < this.eventBufferSize; k++) {
         correct(this.eventBuffer[k]);
      }
      for (int i = 0; i < this.actors.length; i++) {
         this.actors[i].moveByOffset(timeStep);
         this.actors[i].moveByDrift(timeStep);
      }
   }

   private void collideActors(Actor a, Actor b) {
      // Bounds within two pixels still count as close enough to test.
      int touch = 2 * PointBase.PIXEL;
      // Actors whose groups share a bit never collide, and two inactive actors are never tested.
      if (!a.active && !b.active || !a.collidable || !b.collidable || (a.group & b.group) != 0
         || a.maxX + touch < b.minX || b.maxX + touch < a.minX || a.maxY + touch < b.minY || b.maxY + touch < a.minY) {
         return;
      }
      for (int i = 0; i < PointBase.childCount(a); i++) {
         for (int j = 0; j < PointBase.childCount(b); j++) {
            Event event = PointBase.collideParts(a, i, b, j);
            if (event != null) {
               // Grows from 32 to 65, then to 131, and so on.
               this.eventBuffer = grow(this.eventBuffer, this.eventBufferSize);
               this.eventBuffer[this.eventBufferSize++] = event;
            }
         }
      }
   }

   /** The speed at which the event's point on A nears the one on B, along the normal. */
   private static int normalSpeed(Event event) {
      event.actorA.computeOffsetPoint(event.leverA, speedA);
      event.actorB.computeOffsetPoint(event.leverB, speedB);
      speedA.subtract(speedB);
      // Negative while the two approach, as the normal points from B towards A.
      return (int) PointBase.project(speedA, event.normal);
   }

   private static long leverTerm(Vec2 lever, Vec2 normal, long inverseInertia) {
      // arm is the cross product of lever and normal. The term is arm² times the inverse inertia,
      // all in 12-bit fixed point.
      long arm = (long) lever.x * normal.y - (long) lever.y * normal.x >> 12;
      return (arm * arm >> 12) * inverseInertia >> 12;
   }

   private static void prepare(Event event) {
      Actor a = event.actorA;
      Actor b = event.actorB;
      event.leverA.setDifference(event.point, a.origin);
      event.leverB.setDifference(event.point, b.origin);
      // 0 only when neither actor can move; solve and correct then skip the contact.
      event.inverseMass = a.getInverseMass() + b.getInverseMass()
         + leverTerm(event.leverA, event.normal, a.getInverseInertia())
         + leverTerm(event.leverB, event.normal, b.getInverseInertia());
      event.impulse = 0;
      int speed = normalSpeed(event);
      if (event.depth < 0) {
         // Still apart: the parts may close the gap this step, but not pass it.
         event.targetSpeed = event.depth;
      } else if (speed < -BOUNCE_SPEED) {
         // The bounce is the approach speed times both elasticities. For example, -8192 with
         // elasticities of 2048 gives 8192 × 1024 >> 12 = 2048.
         event.targetSpeed = (int) ((long) -speed * ((long) a.model.elasticity * b.model.elasticity >> 12) >> 12);
      } else {
         event.targetSpeed = 0;
      }
   }

   private static void applyImpulse(Event event, int amount, boolean drift) {
      impulse.setScaled(event.normal, amount);
      if (drift) {
         event.actorA.applyDriftTorque(impulse, event.leverA);
         event.actorB.releaseDriftTorque(impulse, event.leverB);
      } else {
         event.actorA.applyTorque(impulse, event.leverA);
         event.actorB.releaseTorque(impulse, event.leverB);
      }
   }

   private static void solve(Event event) {
      if (event.inverseMass == 0L) {
         return;
      }
      // The speed change over the 24-bit inverse mass gives the impulse that reaches the target
      // speed.
      int amount = (int) (((long) (event.targetSpeed - normalSpeed(event)) << 24) / event.inverseMass);
      // The impulse over the step only ever pushes the two apart.
      int total = Math.max(event.impulse + amount, 0);
      // Only the change is applied, so the step's total is what gets clamped.
      applyImpulse(event, total - event.impulse, false);
      event.impulse = total;
   }

   /** Moves overlapping actors apart through their drift, which acts once. */
   private static void correct(Event event) {
      // Overlap up to SLOP is kept, so resting contacts do not jitter.
      if (event.depth > SLOP && event.inverseMass != 0L) {
         long distance = (long) (event.depth - SLOP) * CORRECTION >> 12;
         applyImpulse(event, (int) ((distance << 24) / event.inverseMass), true);
      }
   }

   /** The array, or a copy twice as long when count fills it. */
   static Vec2[] grow(Vec2[] array, int count) {
      if (count < array.length) {
         return array;
      }
      // Doubling plus one lets an empty array grow too: 0 becomes 1, then 3.
      Vec2[] grown = new Vec2[array.length * 2 + 1];
      System.arraycopy(array, 0, grown, 0, count);
      return grown;
   }

   static short[] grow(short[] array, int count) {
      if (count < array.length) {
         return array;
      }
      short[] grown = new short[array.length * 2 + 1];
      System.arraycopy(array, 0, grown, 0, count);
      return grown;
   }

   static int[] grow(int[] array, int count) {
      if (count < array.length) {
         return array;
      }
      int[] grown = new int[array.length * 2 + 1];
      System.arraycopy(array, 0, grown, 0, count);
      return grown;
   }

   static Event[] grow(Event[] array, int count) {
      if (count < array.length) {
         return array;
      }
      Event[] grown = new Event[array.length * 2 + 1];
      System.arraycopy(array, 0, grown, 0, count);
      return grown;
   }

   /**
    * Drops the -1 slots among the first count, keeping the others' order; returns how many stay.
    */
   static int trim(int[] slots, int count) {
      int kept = 0;
      for (int i = 0; i < count; i++) {
         if (slots[i] != -1) {
            slots[kept++] = slots[i];
         }
      }
      return kept;
   }
}
