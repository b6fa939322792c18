/*
 * Holds a convex shape of up to 12 vertices in 12-bit fixed point (4096 is one unit) and derives
 * what collision and dynamics need from them: distinct edge axes, a whole-unit bounding radius,
 * the narrowest and widest extents across those axes, area, centroid, inertia, and inverse mass
 * and inertia. computeBounds runs the steps in order: computeAxes, then the radius, then
 * computeMass, which uses boundRadius for a one-vertex disc, then the widths. setMassFixed reuses
 * the area from computeMass, so bounds must be computed before a mass is set. read builds an
 * instance from a stream.
 */
package unnamed;

import java.util.Vector;

public class ConvexPolygon {
   /**
    * Vertices in local coordinates, 12-bit fixed point; left null when the constructor received
    * more than 12 points.
    */
   protected Vec2[] vertices;
   /**
    * Index pairs (current, previous) naming one edge per distinct direction, packed from the start
    * and padded with -1.
    */
   int[] axisPairs;
   /**
    * Number of filled entries in axisPairs, twice the number of axes.
    */
   int axisCount;
   private int radius;
   int boundRadius;
   private int minWidth;
   int maxWidth;
   long area;
   protected int momentum;
   protected int elasticity;
   int mass;
   /**
    * Inverse mass in 24-bit fixed point, 2^36 / mass; the default 16777216 matches mass 4096, and
    * it is set to zero when the area is zero.
    */
   long inverseMass;
   long inertia;
   long inverseInertia;
   int lastIndex;
   protected Vec2 centroid;

   public static ConvexPolygon read(DataReader reader, Modifier template) {
      int version;
      // Streams at version 512 or below hold one extra int ahead of the vertex count, which is
      // read and dropped here.
      if ((version = reader.readVersion()) <= 512) {
         reader.readInt();
      }

      Vec2[] points = new Vec2[reader.readInt()];

      for (int index = 0; index < points.length; ++index) {
         points[index] = reader.readVec2();
      }

      ConvexPolygon polygon = new ConvexPolygon(points);
      polygon.momentum = reader.readShort();
      polygon.elasticity = reader.readShort();
      if (version >= 1280) {
         // Older streams carry no mass and keep the constructor default.
         polygon.setMassFixed(reader.readShort());
      }

      // A second version above 1536 means a trailing block follows, which is skipped without
      // parsing.
      if (reader.readVersion() > 1536) {
         reader.skipBlock();
      }

      return polygon;
   }

   public ConvexPolygon(Vec2[] points) {
      this.axisCount = 0;
      this.radius = 0;
      this.area = 0L;
      this.momentum = 0;
      this.elasticity = 1024;
      this.mass = 4096;
      this.inverseMass = 16777216L;
      this.inertia = 4096L;
      this.inverseInertia = 16777216L;
      this.lastIndex = -1;
      this.centroid = new Vec2();
      // More than 12 points are not stored; the object keeps its defaults, and no bounds or mass
      // are computed.
      if (points.length > 12) {
         return;
      }

      this.vertices = points;
      this.computeBounds();
      // Runs after computeBounds so the area is known; one unit becomes mass 4096.
      this.setMass(1);
   }

   /**
    * Sets the same defaults but no vertices, and computeBounds reads vertices, so they must be
    * assigned first.
    */
   protected ConvexPolygon() {
      this.axisCount = 0;
      this.radius = 0;
      this.area = 0L;
      this.momentum = 0;
      this.elasticity = 1024;
      this.mass = 4096;
      this.inverseMass = 16777216L;
      this.inertia = 4096L;
      this.inverseInertia = 16777216L;
      this.lastIndex = -1;
      this.centroid = new Vec2();
   }

   protected final void computeBounds() {
      this.computeAxes();
      this.radius = 0;

      for (int index = 0; index < this.vertices.length; ++index) {
         Vec2 vertex;
         // Compares in whole units, since squaredLength drops 24 bits and radius holds whole
         // units. A vertex at (3, 4) units gives 25 > 0, so radius becomes 5 and boundRadius
         // 20480.
         if ((vertex = this.vertices[index]).squaredLength() > this.radius * this.radius) {
            this.radius = vertex.approximateLength() >> 12;
         }
      }

      this.boundRadius = this.radius << 12;
      this.computeMass();
      // extent of the polygon across each separating axis
      this.minWidth = this.maxWidth = this.boundRadius << 1;

      // Scans axis pairs up to the first -1. For each axis, every vertex is projected onto the
      // edge's normal through a cross product with the unit edge; max - min is the extent there,
      // and the largest and smallest extents are kept.
      for (int pair = 0; pair < this.axisPairs.length && this.axisPairs[pair] >= 0; pair += 2) {
         Vec2 edge;
         (edge = new Vec2(this.vertices[this.axisPairs[pair]])).subtract(this.vertices[this.axisPairs[pair + 1]]);
         edge.normalize();
         long max;
         long min = max = (long)this.vertices[0].x * (long)edge.y - (long)this.vertices[0].y * (long)edge.x >> 12;

         for (int index = 1; index < this.vertices.length; ++index) {
            long projection;
            if ((projection = (long)this.vertices[index].x * (long)edge.y - (long)this.vertices[index].y * (long)edge.x >> 12) < min) {
               min = projection;
            } else if (projection > max) {
               max = projection;
            }
         }

         if (this.maxWidth < max - min) {
            this.maxWidth = (int)(max - min);
         }

         if (this.minWidth > max - min) {
            this.minWidth = (int)(max - min);
         }
      }
   }

   public final int getBoundRadius() {
      return this.boundRadius;
   }

   /**
    * Keeps one edge per direction. An edge whose unit vector has a dot product above 4088 in
    * magnitude with a kept axis (just under 1.0 at 4096 scale) counts as parallel, and that
    * includes the opposite edge. A square with vertices 0 to 3 keeps edges 3 to 0 and 0 to 1,
    * giving axisPairs [0, 3, 1, 0, -1, -1, -1, -1] and axisCount 4. One vertex yields no axes.
    */
   void computeAxes() {
      if(this.vertices.length == 1) {
         this.axisPairs = new int[0];
         this.axisCount = 0;
      } else {
         this.axisPairs = new int[this.vertices.length << 1];
         Vector axes = new Vector();
         int previous = this.vertices.length - 1;

         for(int current = 0; current < this.vertices.length; previous = current++) {
            Vec2 edge = new Vec2(this.vertices[current]);
            edge.subtract(this.vertices[previous]);
            edge.normalize();
            boolean isNewAxis = true;

            for(int index = 0; index < axes.size(); ++index) {
               Vec2 axis = (Vec2)axes.elementAt(index);
               if (Math.abs((long)edge.x * (long)axis.x + (long)edge.y * (long)axis.y >> 12) > 4088L) {
                  isNewAxis = false;
                  break;
               }
            }

            if(isNewAxis) {
               this.axisPairs[axes.size() << 1] = current;
               this.axisPairs[(axes.size() << 1) + 1] = previous;
               axes.addElement(edge);
            }
         }

         this.axisCount = axes.size() << 1;

         for(int index = axes.size() << 1; index < this.axisPairs.length; ++index) {
            this.axisPairs[index] = -1;
         }
      }

   }

   public final void setElasticity(int value) {
      this.elasticity = 1638;
   }

   public final void setMass(int units) {
      this.setMassFixed(units << 12);
   }

   /**
    * With zero area, the stored mass is left as is and inverse mass and inverse inertia become
    * zero. Otherwise the mass is stored and computeMass reruns, because inertia scales with it.
    */
   public final void setMassFixed(int mass) {
      if (this.area == 0L) {
         this.inertia = 16777217L;
         this.inverseMass = 0L;
         this.inverseInertia = 0L;
      } else {
         this.mass = mass;
         // 2^36 divided by the mass gives the inverse in 24-bit fixed point; with mass
         // 4096 it is 2^24.
         this.inverseMass = 68719476736L / this.mass;
         this.computeMass();
      }
   }

   void computeMass() {
      this.area = 0L;
      this.inertia = 0L;
      if(this.vertices.length == 1) {
         // A single vertex is treated as a disc of radius boundRadius: area is AngleMath.PI times
         // r squared, and inertia is mass / 2 times r squared.
         this.area = (long)AngleMath.PI * (int)((long)this.boundRadius * (long)this.boundRadius >> 24) >> 12;
         this.inertia = (int)((long)(this.mass / 2) * (long)this.boundRadius * (long)this.boundRadius >> 24);
      } else if(this.vertices.length > 2) {
         for(int index = 0; index < this.vertices.length; ++index) {
            Vec2 current = this.vertices[index];
            Vec2 next = this.vertices[index + 1 >= this.vertices.length?0:index + 1];
            // Per-edge cross product with the origin: half of it is the signed triangle area, and
            // times the squared-coordinate sums over 12 it gives that triangle's second moment.
            long cross = (long)next.x * (long)current.y - (long)next.y * (long)current.x >> 12;
            this.area += cross / 2L;
            long currentX = current.x;
            long currentY = current.y;
            long nextX = next.x;
            long nextY = next.y;
            long momentX = (int)((currentX * currentX + nextX * currentX + nextX * nextX) / 12L >> 12);
            long momentY = (int)((currentY * currentY + nextY * currentY + nextY * nextY) / 12L >> 12);
            this.inertia += cross * (momentX + momentY) >> 12;
         }

         // Inertia per unit area times the mass.
         this.inertia = (this.inertia << 12) / this.area * this.mass >> 12;
      }

      if(this.area > 0L) {
         long sumX = 0L;
         long sumY = 0L;
         int previous = this.vertices.length - 1;

         for(int current = 0; current < this.vertices.length; previous = current++) {
            long cross = (long)this.vertices[current].x * (long)this.vertices[previous].y - (long)this.vertices[current].y * (long)this.vertices[previous].x >> 12;
            sumX += cross * (long)(this.vertices[current].x + this.vertices[previous].x) >> 12;
            sumY += cross * (long)(this.vertices[current].y + this.vertices[previous].y) >> 12;
         }

         // Centroid is the sum of edge cross times coordinate sum, divided by 6 times the area;
         // the shift by 12 restores fixed point.
         long centroidX = (sumX << 12) / (this.area * 6L);
         long centroidY = (sumY << 12) / (this.area * 6L);
         this.centroid.setComponents((int)centroidX, (int)centroidY);
      } else {
         this.centroid.setComponents(0, 0);
      }

      // Parallel-axis term that adds mass times the centroid's squared distance from the origin.
      this.inertia += (long)this.mass * (long)this.centroid.squaredLengthFixed() >> 12;
      if(this.inertia == 0L) {
         // Zero inertia gets the largest int instead of a division by zero.
         this.inverseInertia = Integer.MAX_VALUE;
      } else {
         this.inverseInertia = 68719476736L / this.inertia;
      }

   }

   /**
    * Writes each vertex, transformed and shifted by position, into output. Nothing is written if
    * output is shorter than vertices, and output entries must already exist.
    */
   protected final void transformVertices(Vec2 position, Transform transform, Vec2[] output) {
      if(output.length >= this.vertices.length) {
         for(int index = 0; index < this.vertices.length; ++index) {
            transform.apply(this.vertices[index], output[index]);
            output[index].x += position.x;
            output[index].y += position.y;
         }

      }
   }
}
