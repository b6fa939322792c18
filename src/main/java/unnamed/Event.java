package unnamed;

/**
 * A contact between two actors, or between an actor and a landscape's actor: the index on each
 * side (a vertex or a composite's child, a landscape boundary), and what the solver needs.
 */
public final class Event {

   /**
    * actorA is the actor the normal pushes. For a landscape contact actorB is the landscape's
    * actor.
    */
   Actor actorA;
   Actor actorB;
   int indexA;
   /**
    * indexA is 0 for a plain shape and the child for a composite. For a landscape contact indexB
    * is the boundary.
    */
   int indexB;
   /** Set while the event lies in Physics.eventPool. */
   boolean pooled = false;

   /** Unit normal pushing actorA away from actorB. */
   final Vec2 normal = new Vec2();
   /** The contact point. */
   final Vec2 point = new Vec2();
   /** How deep the two overlap. */
   int depth;
   /** Lever arms from each actor's origin to the point. */
   final Vec2 leverA = new Vec2();
   /**
    * leverB is measured from actorB's origin to the point.
    */
   final Vec2 leverB = new Vec2();
   /** Inverse effective mass along the normal, 24-bit fixed point. */
   long inverseMass;
   /** Normal speed to reach, from the elasticity. */
   int targetSpeed;
   /** Normal impulse applied so far this step. */
   int impulse;
}
