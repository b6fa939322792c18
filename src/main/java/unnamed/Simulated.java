package unnamed;

/**
 * A constraint stepped by Physics.
 */
public interface Simulated {

   /** A copy bound to the actors in the same slots of nodes, or to the same actors when null. */
   Simulated copyWithNodes(Actor[] nodes);

   /** Called once a step before the impulses. */
   void prepare();

   /** Called several times a step. */
   void applyImpulse();
}
