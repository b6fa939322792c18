/*
 * Joins two actors at one local anchor each and, when rigid, also holds their relative angle at
 * the value it had when read. prepare must come before applyImpulse: it builds a 2x2
 * effective-mass matrix from inverse masses, inverse inertias and the anchors turned into world
 * orientation, inverts it, and turns the gap between the world anchors into a bias scaled by
 * Physics.stiffness. applyImpulse solves for an impulse from the anchors' relative motion minus
 * that bias, applies it equally and oppositely, and records A's share in lastDelta. The static
 * scratch vectors are shared by all joints.
 */
package unnamed;

import java.util.Vector;

public final class SpringJoint implements Simulated {

   private Actor nodeA;
   private Actor nodeB;
   private Vec2 anchorA;
   private Vec2 anchorB;
   private boolean rigid;
   private int restAngle;
   private Transform matrix;
   private Vec2 worldAnchorA;
   private Vec2 worldAnchorB;
   private Vec2 bias;
   private int twistOffset;
   private long inverseInertiaSum;
   private Vec2 lastDelta;
   private static Vec2 scratchForce = new Vec2();
   private static Vec2 scratchDelta = new Vec2();
   private Modifier modifier;
   
   private SpringJoint(SpringJoint source, Actor[] nodes) {
      this.matrix = new Transform();
      this.worldAnchorA = new Vec2();
      this.worldAnchorB = new Vec2();
      this.bias = new Vec2();
      this.twistOffset = 0;
      this.lastDelta = new Vec2();
      this.modifier = null;
      if(nodes == null) {
         this.nodeA = source.nodeA;
         this.nodeB = source.nodeB;
      } else {
         // Copies take the actors at the same slots in nodes, so the array must be indexed by
         // slot.
         this.nodeA = nodes[source.nodeA.slot];
         this.nodeB = nodes[source.nodeB.slot];
      }

      this.anchorA = new Vec2(source.anchorA);
      this.anchorB = new Vec2(source.anchorB);
      this.rigid = source.rigid;
      this.restAngle = source.restAngle;
      if(source.modifier != null) {
         this.modifier = source.modifier.copy();
      }

   }

   public final Simulated copyWithNodes(Actor[] nodes) {
      return new SpringJoint(this, nodes);
   }

   private SpringJoint() {
      this.matrix = new Transform();
      this.worldAnchorA = new Vec2();
      this.worldAnchorB = new Vec2();
      this.bias = new Vec2();
      this.twistOffset = 0;
      this.lastDelta = new Vec2();
      this.modifier = null;
   }

   public static SpringJoint read(DataReader reader, Vector actors, Modifier template) {
      SpringJoint joint = new SpringJoint();
      joint.nodeA = (Actor)actors.elementAt(reader.readInt());
      joint.anchorA = reader.readVec2();
      joint.nodeB = (Actor)actors.elementAt(reader.readInt());
      joint.anchorB = reader.readVec2();
      // Any positive int means rigid.
      joint.rigid = reader.readInt() > 0;
      // The rest angle is the wrapped angle difference between the actors at load time.
      joint.restAngle = AngleMath.wrapAngle(joint.nodeA.angle - joint.nodeB.angle);
      if(reader.readVersion() > 1792) {
         reader.skipBlock();
         if(template != null) {
            joint.modifier = template.create();
         }
      }

      return joint;
   }

   public final void prepare() {
      int inverseMassA = (int)this.nodeA.getInverseMass();
      int inverseMassB = (int)this.nodeB.getInverseMass();
      long inverseInertiaA = this.nodeA.getInverseInertia();
      long inverseInertiaB = this.nodeB.getInverseInertia();
      // The inverse masses fill the diagonal; the shift by 9 brings them to the same scale as the
      // inverse inertia terms below.
      int diagonal = inverseMassA + inverseMassB >> 9;
      // Passes each anchor's perpendicular to rotateInto, (-y, x) for A and (y, -x) for B, so the
      // two world anchors carry opposite signs.
      this.nodeA.getTransform().rotateInto(-this.anchorA.y, this.anchorA.x, this.worldAnchorA);
      this.nodeB.getTransform().rotateInto(this.anchorB.y, -this.anchorB.x, this.worldAnchorB);
      // Each entry adds diagonal to products of world-anchor components weighted by each body's
      // inverse inertia; the shift by 21 brings them to the scale of diagonal.
      int entry00 = diagonal + (int)(((long)this.worldAnchorA.x * (long)this.worldAnchorA.x >> 12) * inverseInertiaA + ((long)this.worldAnchorB.x * (long)this.worldAnchorB.x >> 12) * inverseInertiaB >> 21);
      int entry01 = (int)(((long)this.worldAnchorA.x * (long)this.worldAnchorA.y >> 12) * inverseInertiaA + ((long)this.worldAnchorB.x * (long)this.worldAnchorB.y >> 12) * inverseInertiaB >> 21);
      int entry11 = diagonal + (int)(((long)this.worldAnchorA.y * (long)this.worldAnchorA.y >> 12) * inverseInertiaA + ((long)this.worldAnchorB.y * (long)this.worldAnchorB.y >> 12) * inverseInertiaB >> 21);
      this.matrix.m00 = entry00;
      this.matrix.m01 = entry01;
      // The matrix is symmetric, so m10 reuses m01.
      this.matrix.m10 = entry01;
      this.matrix.m11 = entry11;
      // Inverted once here, so each applyImpulse gets its impulse from a single multiply.
      this.matrix.invert();
      this.nodeA.transformInto(this.anchorA, scratchForce);
      this.nodeB.transformInto(this.anchorB, scratchDelta);
      // bias is the world gap from A's anchor to B's; after stiffness, scaling by 1024 in 12-bit
      // fixed point keeps a quarter of it.
      this.bias.setDifference(scratchDelta, scratchForce);
      this.bias.scale(Physics.stiffness);
      this.bias.scale(1024L);
      if(this.rigid) {
         this.inverseInertiaSum = inverseInertiaA + inverseInertiaB;
         // Angle error from restAngle, scaled by stiffness and then by 3072 / 4096, which is three
         // quarters.
         this.twistOffset = (int)((long)(AngleMath.angleDifference(this.restAngle, AngleMath.wrapAngle(this.nodeA.angle - this.nodeB.angle)) * Physics.stiffness >> 12) * 3072L >> 12);
      }

   }

   public final void applyImpulse() {
      Vec2 delta;
      // A zero inverseInertiaSum skips the angular step, which avoids dividing by zero.
      if(this.rigid && this.inverseInertiaSum != 0L) {
         // Relative spin minus twistOffset, divided by the summed inverse inertia, gives the
         // angular impulse, which is applied to the two actors with opposite signs.
         int spinImpulse = (int)(((long)(this.nodeA.spin - this.nodeB.spin) - (long)this.twistOffset << 12) / this.inverseInertiaSum);
         this.nodeA.dampSpin(spinImpulse);
         this.nodeB.dampSpin(-spinImpulse);
      }

      (delta = scratchDelta).setComponents((int)((long)this.nodeA.offset.x - ((long)this.worldAnchorA.x * (long)this.nodeA.spin >> 24) - (long)this.nodeB.offset.x - ((long)this.worldAnchorB.x * (long)this.nodeB.spin >> 24)), (int)((long)this.nodeA.offset.y - ((long)this.worldAnchorA.y * (long)this.nodeA.spin >> 24) - (long)this.nodeB.offset.y - ((long)this.worldAnchorB.y * (long)this.nodeB.spin >> 24)));
      // Subtracting bias and negating gives the velocity error to cancel, and the inverted matrix
      // maps that error to an impulse.
      delta.subtract(this.bias);
      delta.negate(-1);
      this.matrix.apply(delta, scratchForce);
      Vec2 impulse = scratchForce;
      this.nodeA.applyOffsetForce(impulse);
      // Each actor's spin change is the impulse dotted with that actor's world anchor.
      this.nodeA.dampSpin((int)(((long)impulse.x * (long)this.worldAnchorA.x >> 12) + ((long)impulse.y * (long)this.worldAnchorA.y >> 12)));
      this.nodeB.dampSpin((int)(((long)impulse.x * (long)this.worldAnchorB.x >> 12) + ((long)impulse.y * (long)this.worldAnchorB.y >> 12)));
      // B receives the negated impulse; negating again restores A's sign before the impulse is
      // stored in lastDelta.
      impulse.negate(-1);
      this.nodeB.applyOffsetForce(impulse);
      impulse.negate(-1);
      this.lastDelta.x = impulse.x;
      this.lastDelta.y = impulse.y;
   }

}
