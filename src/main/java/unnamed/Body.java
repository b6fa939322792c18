/*
 * A one-actor constraint that works either on spin (drivesSpin) or on offset. read builds it from
 * a stream, and copyWithNodes clones it onto another actor array by slot. prepare must run before
 * applyImpulse, because it derives targetVector and direction and reapplies the output accumulated
 * so far. Each applyImpulse then adds a correction, clamps the running total to plus or minus
 * limit and applies only the change. The static scratch vectors are shared by every Body.
 */
package unnamed;

import java.util.Vector;

/**
 * Per-body constraint that either holds a node's spin toward offsetX (drivesSpin) or pushes its
 * offset toward the vector (offsetX, offsetY), clamping the accumulated output to plus or minus
 * limit.
 */
public final class Body implements Simulated
{
   private Actor node;
   private int offsetX;
   private int offsetY;
   private boolean drivesSpin;
   private boolean inActorFrame;
   private int limit;
   private static Vec2 scratchA = new Vec2();
   private static Vec2 scratchB = new Vec2();
   private static Vec2 scratchC = new Vec2();
   private Vec2 tempOffset = new Vec2();
   private Vec2 targetVector = new Vec2();
   private Vec2 direction = new Vec2();
   /**
    * Running total of output kept across steps; after applyImpulse each component lies within plus
    * or minus limit.
    */
   private Vec2 outputVector = new Vec2();
   private Modifier modifier;
   
   private Body(Body source, Actor[] nodes) {
      this.modifier = null;
      if(nodes != null) {
         // The copy takes the actor at the source actor's slot, so nodes must be indexed by slot.
         this.node = nodes[source.node.slot];
      } else {
         this.node = source.node;
      }

      this.offsetX = source.offsetX;
      this.offsetY = source.offsetY;
      this.drivesSpin = source.drivesSpin;
      this.inActorFrame = source.inActorFrame;
      this.limit = source.limit;
      if(source.modifier != null) {
         // Each copy gets its own modifier from copy() rather than sharing the source's.
         this.modifier = source.modifier.copy();
      }

   }

   public final Simulated copyWithNodes(Actor[] nodes) {
      return new Body(this, nodes);
   }

   private Body() {
      this.modifier = null;
   }

   public static Body read(DataReader reader, Vector actors, Modifier template) {
      Body body = new Body();
      body.node = (Actor)actors.elementAt(reader.readInt());
      body.offsetX = reader.readShort();
      body.offsetY = reader.readShort();
      body.limit = reader.readShort();
      int flags = reader.readInt();
      // Bit 0 of the flags selects spin mode and bit 1 the actor-frame target; other bits are
      // ignored.
      body.drivesSpin = (flags & 1) > 0;
      body.inActorFrame = (flags & 2) > 0;
      // Only streams with a version above 1792 carry the extra block, and a modifier is created
      // from template only in that case.
      if(reader.readVersion() > 1792) {
         reader.skipBlock();
         if(template != null) {
            body.modifier = template.create();
         }
      }

      return body;
   }

   public final void prepare() {
      if(this.drivesSpin) {
         // Reapplies the x output accumulated in earlier steps before any new correction is added.
         this.node.dampSpin(this.outputVector.x);
      } else {
         scratchA.setComponents(this.offsetX, this.offsetY);
         // In the actor frame the offset is mapped through the inverse of the actor's transform;
         // otherwise it is used as given.
         if(this.inActorFrame) {
            Transform inverse = new Transform(this.node.getTransform());
            inverse.invert();
            inverse.apply(scratchA, this.targetVector);
         } else {
            this.targetVector.x = scratchA.x;
            this.targetVector.y = scratchA.y;
         }

         this.direction.x = this.targetVector.x;
         this.direction.y = this.targetVector.y;
         // A zero target stays zero because normalize leaves zero-length vectors unchanged.
         this.direction.normalize();
         this.node.applyOffsetForce(this.outputVector);
      }
   }

   public final void applyImpulse() {
      if(this.drivesSpin) {
         // Spin error times the moment of inertia, shifted by 24 to return to the 12-bit fixed-point scale.
         int spinDelta = (int)((this.node.spin - this.offsetX) * this.node.model.inertia >> 24);
         scratchC.x = this.outputVector.x;
         // Clamps the running total, not the delta. With output 90, limit 100 and spinDelta 30,
         // the total becomes 100 and only 10 is passed to dampSpin below.
         this.outputVector.x = Math.max(Math.min(this.outputVector.x + spinDelta, this.limit), -this.limit);
         this.node.dampSpin(this.outputVector.x - scratchC.x);
      } else {
         this.tempOffset.x = this.targetVector.x;
         this.tempOffset.y = this.targetVector.y;
         long projection = (long)this.direction.x * (long)this.node.offset.x + (long)this.direction.y * (long)this.node.offset.y >> 12;
         // Removes the offset's component along direction from the target, so tempOffset is the
         // target minus the projected current offset; it is then scaled by mass.
         this.tempOffset.addScaled(this.direction, -projection);
         this.tempOffset.scale(this.node.model.mass);
         scratchC.set(this.outputVector);
         this.outputVector.x += this.tempOffset.x;
         this.outputVector.y += this.tempOffset.y;
         // Each component is clamped on its own, so the bound is a square of half-width limit
         // rather than a circle.
         this.outputVector.atMost(this.limit);
         this.outputVector.atLeast(-this.limit);
         // Only the change since scratchC is applied, as in the spin branch.
         scratchB.setDifference(this.outputVector, scratchC);
         this.node.applyOffsetForce(scratchB);
      }
   }
}
