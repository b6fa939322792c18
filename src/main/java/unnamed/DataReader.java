package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's big-endian data, a .phy world (see Physics.read) among them:
 * <pre>
 *   u16  version mark: the world's format version (the game's files use 1792)
 *   int  shape count; each shape: u8 kind (0 polygon, 1 composite), then its record
 *          polygon   (ConvexPolygon.read): u16 version, [int if version &lt;= 512], int n,
 *                    n vec2, short momentum, short elasticity, [short mass if version &gt;= 1280],
 *                    u16 mark, [block if mark &gt; 1536]
 *          composite (CompositeIndex.load): u8 n, n u8 indices of earlier shapes, block
 *   u16  version mark: the actors' format version, which Actor.read takes from getVersion
 *   int  actor count; each (Actor.read): [legacy data if version &lt; 1280], vec2 origin,
 *          vec2 offset, int angle, int spin, byte shape, byte flags, short group,
 *          [modifier data if version &gt; 1536]
 *   int  constraint count; each: u8 kind (0 motor, Body.read; 1 joint, SpringJoint.read):
 *          motor: int actor, short offsetX, short offsetY, short limit, int flags (1 spin,
 *                 2 in the actor's frame), u16 mark, [block if mark &gt; 1792]
 *          joint: int actor, vec2 anchor, int actor, vec2 anchor, int rigid, u16 mark,
 *                 [block if mark &gt; 1792]
 *   landscape (SweepLine.load): int n, n (vec2 from, vec2 to, u8 side), a polygon record
 *   int  value node count; each a ValueNode.read record
 * </pre>
 * A vec2 is two ints in 12-bit fixed point; a block is an int length and that many bytes; legacy
 * data is one int; modifier data is a u8, followed by a block when it is not 0.
 */
public final class DataReader {

   private final DataInputStream in;
   /**
    * 0 until the first version mark is read.
    */
   private int version = 0;

   /** Reads a classpath resource, such as "/phy/l3.phy". */
   public DataReader(String path) {
      this(DataReader.class.getResourceAsStream(path));
   }

   public DataReader(InputStream stream) {
      if (stream == null) {
         // A missing resource fails here, when the reader is made, not at the first read.
         throw new RuntimeException("No such data");
      }
      this.in = new DataInputStream(stream);
   }

   private static RuntimeException failure(IOException e) {
      // Every IOException, an early end of data among them, becomes unchecked. Readers need no
      // throws clause, and a short file stops the load.
      return new RuntimeException("Broken data: " + e);
   }

   public final int readInt() {
      try {
         return this.in.readInt();
      } catch (IOException e) {
         throw failure(e);
      }
   }

   public final short readShort() {
      try {
         return this.in.readShort();
      } catch (IOException e) {
         throw failure(e);
      }
   }

   public final int readUnsignedShort() {
      try {
         return this.in.readUnsignedShort();
      } catch (IOException e) {
         throw failure(e);
      }
   }

   public final byte readByte() {
      try {
         return this.in.readByte();
      } catch (IOException e) {
         throw failure(e);
      }
   }

   public final int readUnsignedByte() {
      try {
         return this.in.readUnsignedByte();
      } catch (IOException e) {
         throw failure(e);
      }
   }

   public final Vec2 readVec2() {
      // x is read into a local first, so the stream's order is fixed by the code and not by the
      // argument list.
      int x = this.readInt();
      return new Vec2(x, this.readInt());
   }

   /** Reads a version mark and remembers it for getVersion. */
   public final int readVersion() {
      // Unsigned, 0 to 65535. Readers compare it against marks such as 1280, 1536 and 1792.
      this.version = this.readUnsignedShort();
      return this.version;
   }

   /** The last version mark read. */
   public final int getVersion() {
      return this.version;
   }

   /** Skips a block: its length, then that many bytes. */
   public final void skipBlock() {
      // The length is read as a signed int.
      int length = this.readInt();
      try {
         // readFully either fills the whole buffer or throws. The bytes are read and then dropped.
         this.in.readFully(new byte[length]);
      } catch (IOException e) {
         throw failure(e);
      }
   }

   /** Skips the one int that streams before 1280 carry ahead of an actor. */
   public final void skipLegacyData() {
      // The value is read and dropped.
      this.readInt();
   }

   /** Skips an actor's modifier data: a flag, then a block when it is set. */
   public final void skipModifierData() {
      // Only a nonzero flag byte is followed by a block.
      if (this.readUnsignedByte() != 0) {
         this.skipBlock();
      }
   }
}
