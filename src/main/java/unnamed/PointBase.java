package unnamed;

/**
 * Contact tests between actors, landscape boundaries, points and segments. A one-vertex shape is
 * a circle of boundRadius around the actor's origin; a composite is tested child by child.
 * Contacts are also made for parts still apart by less than the distance they close in a step,
 * with a negative depth, so that fast parts do not pass through each other.
 */
public class PointBase {

   /** Parts this close touch. */
   static final int PIXEL = 4096;
   /**
    * This scratch is shared by every test, so tests must not run at the same time.
    */
   private static Vec2 axis = new Vec2();
   private static Vec2 bestAxis = new Vec2();
   private static Vec2 relative = new Vec2();

   /**
    * The contact between an actor and a landscape boundary, or null.
    */
   public static Event collide(Actor actor, SweepLine line, int boundary) {
      // All of the actor's points.
      return collideRange(actor, 0, actor.getPoints().length, line, boundary);
   }

   /**
    * The contact between a composite's child and a landscape boundary, or null.
    */
   public static Event collideChild(Actor actor, int child, SweepLine line, int boundary) {
      CompositeIndex model = (CompositeIndex) actor.model;
      // A child's points run from offsets[child] up to offsets[child + 1].
      Event event = collideRange(actor, model.offsets[child], model.offsets[child + 1], line, boundary);
      if (event != null) {
         // newEvent set indexA to 0; composites record the child instead.
         event.indexA = child;
      }
      return event;
   }

   /**
    * Where the boundary crosses the segment from (x1, y1) to (x2, y2), or null.
    */
   public static Vec2 collideSweep(SweepLine line, int boundary, int x1, int y1, int x2, int y2) {
      Vec2 hit = new Vec2();
      // intersect writes the crossing into hit.
      if (Vec2.intersect(line.starts[boundary], line.ends[boundary], new Vec2(x1, y1), new Vec2(x2, y2), hit)) {
         return hit;
      }
      return null;
   }

   /**
    * The contact between two actors from the last step, or null.
    */
   public static Event locateContact(Actor a, Actor b) {
      return a.findContact(b);
   }

   /**
    * The vector that pushes the point (x, y) out of the actor, or null when it is outside.
    */
   protected static Vec2 locatePoint(Actor actor, int x, int y) {
      if (isCircle(actor)) {
         relative.setComponents(x - actor.origin.x, y - actor.origin.y);
         int length = relative.approximateLength();
         int radius = actor.model.boundRadius;
         // On the rim or beyond counts as outside.
         if (length >= radius) {
            return null;
         }
         if (length == 0) {
            // A point exactly at the centre has no direction; it is pushed straight up, towards
            // negative y, by the full radius.
            return new Vec2(0, -radius);
         }
         Vec2 push = new Vec2(relative);
         push.normalize();
         // The push reaches the rim: length radius - length along the centre-to-point direction.
         push.scale(radius - length);
         return push;
      }
      Vec2[] points = actor.getPoints();
      Vec2[] normals = actor.getNormals();
      // The first child that holds the point gives the push.
      for (int child = 0; child < childCount(actor); child++) {
         long best = Long.MAX_VALUE;
         for (int i = firstAxis(actor, child); i < endAxis(actor, child); i++) {
            Vec2 n = normals[i];
            long min = Long.MAX_VALUE;
            long max = Long.MIN_VALUE;
            for (int k = firstPoint(actor, child); k < endPoint(actor, child); k++) {
               long p = project(points[k], n);
               min = Math.min(min, p);
               max = Math.max(max, p);
            }
            long p = ((long) x * n.x + (long) y * n.y) >> 12;
            // Outside on any axis means this child does not hold the point; the search goes on
            // with the next child.
            if (p <= min || p >= max) {
               best = Long.MAX_VALUE;
               break;
            }
            // The shortest way out over all axes, through the max side along n or the min side
            // along -n.
            if (max - p < best) {
               best = max - p;
               bestAxis.set(n);
            }
            if (p - min < best) {
               best = p - min;
               bestAxis.setComponents(-n.x, -n.y);
            }
         }
         if (best != Long.MAX_VALUE) {
            Vec2 push = new Vec2(bestAxis);
            push.scale(best);
            return push;
         }
      }
      return null;
   }

   static boolean isCircle(Actor actor) {
      // A shape with one vertex is a circle.
      return actor.model.vertices.length == 1;
   }

   static int childCount(Actor actor) {
      return actor.model instanceof CompositeIndex ? ((CompositeIndex) actor.model).childCount() : 1;
   }

   static int firstPoint(Actor actor, int child) {
      return actor.model instanceof CompositeIndex ? ((CompositeIndex) actor.model).offsets[child] : 0;
   }

   static int endPoint(Actor actor, int child) {
      return actor.model instanceof CompositeIndex ? ((CompositeIndex) actor.model).offsets[child + 1] : actor.model.vertices.length;
   }

   private static int firstAxis(Actor actor, int child) {
      return actor.model instanceof CompositeIndex ? ((CompositeIndex) actor.model).childOffsets[child] : 0;
   }

   private static int endAxis(Actor actor, int child) {
      return actor.model instanceof CompositeIndex ? ((CompositeIndex) actor.model).childOffsets[child + 1] : actor.model.axisCount / 2;
   }

   static long project(Vec2 p, Vec2 n) {
      // Dot product in 12-bit fixed point.
      return ((long) p.x * n.x + (long) p.y * n.y) >> 12;
   }

   /** How far the parts may still be apart for a contact: what the actor moves in a step, and a pixel. */
   private static int margin(Actor a, Actor b) {
      // For example, offsets of (3, 0) and (0, 0) pixels give 12288 + 4096.
      return Math.abs(a.offset.x - b.offset.x) + Math.abs(a.offset.y - b.offset.y) + PIXEL;
   }

   private static Event newEvent(Actor a, int indexA, Actor b, int indexB) {
      Event event;
      if (Physics.eventPoolSize > 0) {
         // Pooled events are reused last in, first out. The pooled flag is cleared as the event
         // leaves the pool.
         event = Physics.eventPool[--Physics.eventPoolSize];
         event.pooled = false;
      } else {
         event = new Event();
      }
      event.actorA = a;
      event.indexA = indexA;
      event.actorB = b;
      event.indexB = indexB;
      return event;
   }

   /**
    * The contact of the actor's points from index first up to end with a boundary, pushing the
    * actor out to the boundary's open side: for side 1 the left of its start-to-end direction,
    * for side 2 the right, for 0 the side the actor's origin is on.
    */
   private static Event collideRange(Actor actor, int first, int end, SweepLine line, int boundary) {
      Vec2 start = line.starts[boundary];
      Vec2 tangent = new Vec2();
      tangent.setDifference(line.ends[boundary], start);
      int length = tangent.approximateLength();
      tangent.normalize();
      Vec2 normal = new Vec2(-tangent.y, tangent.x);
      short side = line.sides[boundary];
      // For side 0, an origin behind the line flips the normal, so the actor is pushed back to its
      // own side.
      if (side == 2 || side == 0 && project(actor.origin, normal) < project(start, normal)) {
         normal.negate(0);
      }
      int margin = margin(actor, line.getActor());
      Vec2 point = new Vec2();
      long depth;
      if (isCircle(actor)) {
         int radius = actor.model.boundRadius;
         relative.setDifference(actor.origin, start);
         // Clamped to the segment. An origin past either end is treated as a point contact with
         // that end.
         long along = Math.max(0, Math.min(length, project(relative, tangent)));
         point.set(start);
         point.addScaled(tangent, along);
         if (along > 0 && along < length) {
            long distance = project(relative, normal);
            // Further behind the line than its radius, the circle has passed it.
            if (distance < -radius) {
               return null;
            }
            depth = radius - distance;
         } else {
            relative.setDifference(actor.origin, point);
            depth = radius - relative.approximateLength();
            relative.normalize();
            // At an end, the push runs from the end point to the centre.
            normal.set(relative);
         }
      } else {
         Vec2[] points = actor.getPoints();
         long deepest = Long.MAX_VALUE;
         for (int k = first; k < end; k++) {
            relative.setDifference(points[k], start);
            long along = project(relative, tangent);
            long distance = project(relative, normal);
            // Only points over the segment and less than 2 * boundRadius behind it count.
            if (along >= 0 && along <= length && distance > -2 * actor.model.boundRadius) {
               deepest = Math.min(deepest, distance);
            }
         }
         if (deepest == Long.MAX_VALUE) {
            return null;
         }
         // The points within a pixel of the deepest share the contact, so a flat side rests level.
         int found = 0;
         for (int k = first; k < end; k++) {
            relative.setDifference(points[k], start);
            long along = project(relative, tangent);
            // The deepest point always passes this test, so found is at least 1 in the division
            // below.
            if (along >= 0 && along <= length && project(relative, normal) <= deepest + PIXEL) {
               point.add(points[k]);
               found++;
            }
         }
         point.setComponents(point.x / found, point.y / found);
         // A positive depth is overlap; a negative one is a gap.
         depth = -deepest;
      }
      // Parts further apart than the margin make no contact.
      if (depth < -margin) {
         return null;
      }
      Event event = newEvent(actor, 0, line.getActor(), boundary);
      event.normal.set(normal);
      event.point.set(point);
      event.depth = (int) depth;
      return event;
   }

   /**
    * The contact between child childA of actor a and child childB of actor b, or null: the axis
    * of least overlap, from the parts' sides and, for a circle, from its centre to the nearest
    * vertex or centre of the other.
    */
   static Event collideParts(Actor a, int childA, Actor b, int childB) {
      int margin = margin(a, b);
      long best = Long.MAX_VALUE;
      boolean fromA = false;
      int axes = endAxis(a, childA) - firstAxis(a, childA) + endAxis(b, childB) - firstAxis(b, childB);
      // i = -1 is the circle's extra axis. The others are a's child's axes, then b's.
      for (int i = -1; i < axes; i++) {
         Actor owner;
         if (i < 0) {
            // The extra axis of a circle: towards the other's nearest vertex or centre.
            Actor circle = isCircle(a) ? a : isCircle(b) ? b : null;
            if (circle == null) {
               continue;
            }
            Actor other = circle == a ? b : a;
            int child = circle == a ? childB : childA;
            long nearest = Long.MAX_VALUE;
            Vec2[] points = other.getPoints();
            // When the other is a circle too, only its origin is used (k = -1), then the loop
            // breaks.
            for (int k = isCircle(other) ? -1 : firstPoint(other, child); k < endPoint(other, child); k++) {
               relative.setDifference(k < 0 ? other.origin : points[k], circle.origin);
               long distance = relative.approximateLength();
               if (distance < nearest) {
                  nearest = distance;
                  axis.set(relative);
               }
               if (k < 0) {
                  break;
               }
            }
            // Coincident centres give no direction, so the axis is skipped.
            if (nearest == 0) {
               continue;
            }
            axis.normalize();
            // Taking the other as owner puts the contact point on the circle.
            owner = other;
         } else {
            int ownAxes = endAxis(a, childA) - firstAxis(a, childA);
            owner = i < ownAxes ? a : b;
            // The first ownAxes indices are a's child's normals; the rest are b's.
            axis.set(owner.getNormals()[i < ownAxes ? firstAxis(a, childA) + i : firstAxis(b, childB) + i - ownAxes]);
         }
         long minA = min(a, childA, axis);
         long maxA = max(a, childA, axis);
         long minB = min(b, childB, axis);
         long maxB = max(b, childB, axis);
         // The smaller of the two overlaps; a negative value is a gap.
         long overlap = Math.min(maxB - minA, maxA - minB);
         if (overlap < -margin) {
            return null;
         }
         if (overlap < best) {
            best = overlap;
            fromA = owner == a;
            bestAxis.set(axis);
            // Flipped so the normal always pushes a away from b.
            if (maxB - minA > maxA - minB) {
               bestAxis.negate(0);
            }
         }
      }
      // Reached only when no axis was tested.
      if (best == Long.MAX_VALUE) {
         return null;
      }
      Event event = newEvent(a, childA, b, childB);
      event.normal.set(bestAxis);
      event.depth = (int) best;
      // The point is on the part the axis does not belong to: its side or corner deepest in the other.
      Actor incident = fromA ? b : a;
      int child = fromA ? childB : childA;
      // +1 when the incident part is b and the point lies on its side along the normal; -1 when it
      // is a.
      int sign = fromA ? 1 : -1;
      Vec2 point = event.point;
      if (isCircle(incident)) {
         point.set(incident.origin);
         // The rim point of the circle that faces the other part.
         point.addScaled(bestAxis, sign * incident.model.boundRadius);
      } else {
         long extreme = sign > 0 ? max(incident, child, bestAxis) : -min(incident, child, bestAxis);
         Vec2[] points = incident.getPoints();
         int found = 0;
         point.setComponents(0, 0);
         for (int k = firstPoint(incident, child); k < endPoint(incident, child); k++) {
            // Points within a pixel of the extreme share the point, and the extreme itself always
            // does, so found is at least 1.
            if (sign * project(points[k], bestAxis) >= extreme - PIXEL) {
               point.add(points[k]);
               found++;
            }
         }
         point.setComponents(point.x / found, point.y / found);
      }
      return event;
   }

   private static long min(Actor actor, int child, Vec2 n) {
      if (isCircle(actor)) {
         return project(actor.origin, n) - actor.model.boundRadius;
      }
      Vec2[] points = actor.getPoints();
      long min = Long.MAX_VALUE;
      for (int k = firstPoint(actor, child); k < endPoint(actor, child); k++) {
         min = Math.min(min, project(points[k], n));
      }
      return min;
   }

   private static long max(Actor actor, int child, Vec2 n) {
      if (isCircle(actor)) {
         return project(actor.origin, n) + actor.model.boundRadius;
      }
      Vec2[] points = actor.getPoints();
      long max = Long.MIN_VALUE;
      for (int k = firstPoint(actor, child); k < endPoint(actor, child); k++) {
         max = Math.max(max, project(points[k], n));
      }
      return max;
   }
}
