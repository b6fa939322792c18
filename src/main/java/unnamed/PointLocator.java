/*
 * Exposes the inherited locatePoint as a public static call for an actor and a point.
 */
package unnamed;

public final class PointLocator extends PointBase {

   public static Vec2 locate(Actor actor, int x, int y) {
      return locatePoint(actor, x, y);
   }
}
