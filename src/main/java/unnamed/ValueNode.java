package unnamed;

import java.util.Vector;

/**
 * A node in a live physics simulation, bound to an actor, a shape
 * and a linked simulation, and read from the stream format.
 */
public final class ValueNode {

	/** Node type, read from the stream. */
	private int kind;

	/** Association id. */
	int index = -1;

	/** Shape this node is bound to. */
	private ConvexPolygon shape;

	//--------------------------------------------------------------------------
	// State.
	// Values read from the stream.
	//--------------------------------------------------------------------------

	/** Primary state value. */
	private int startValue;

	/** Secondary state value. */
	private int endValue;

	/** Extra state value. */
	private int extraA;

	/** Extra state value. */
	private int extraB;

	/** Extra payload; an actor read from the stream for nodes of type 5. */
	private Object value;

	//--------------------------------------------------------------------------
	// Components.
	//--------------------------------------------------------------------------

	/** Actor this node belongs to. */
	private Actor owner;

	/** Linked simulation. */
	private Simulated link;

	/** Empty list while the node is flagged, else null. */
	private Vector children = null;

	/** Whether this node is flagged. */
	private boolean flagged = false;

	//---------------------------------------------------------------------------
	// Shared static instances.
	//---------------------------------------------------------------------------

	private static Transform pool = new Transform();

	private static Vec2 emptyPlaceholder = new Vec2();

	private static Vec2 zeroPlaceholder = new Vec2();

	/**
	 * Per-node modifier data, or null if the node does not carry a modifier.
	 */
	private Modifier modifier = null;

	private ValueNode(Actor owner, ConvexPolygon shape, Simulated link, int type, int start, int end, int pValue, int qValue, Object value) {

		this.index = -1;

		this.kind = type;

		this.value = value;

		// Every branch zeroes the start and end values, but only the default branch also zeroes
		// extraA and extraB. The start, end, p and q arguments are never read.
		switch (type) {
			case 1: {
				this.startValue = 0;
				this.endValue = 0;
			}
			break;
			case 2:
			case 3: {
				this.startValue = 0;
				this.endValue = 0;
			}
			break;
			case 6: {
				this.startValue = 0;
				this.endValue = 0;
			}
			break;
			default: {
				this.startValue = 0;
				this.endValue = 0;
				this.extraA = 0;
				this.extraB = 0;

			}
		}

		this.owner = owner;

		this.shape = shape;

		this.link = link;

	}

	/**
	 * Copy constructor used by {@link #remap}.
	 *
	 * @param source node whose fields to copy
	 * @param remap actors to remap actors to, or null for no remapping
	 */
	private ValueNode(ValueNode source, Actor[] remap) {
		// Owners and actor payloads are remapped by slot. Payloads with a negative slot, or that
		// are not actors, are kept as is. The remapped owner, however, is looked up without
		// checking its slot.
		this(
			(remap == null || source.owner == null) ? source.owner : remap[source.owner.slot],
			source.shape,
			source.link,
			source.kind,
			0,
			0,
			0,
			0,
			((source.value == null) ||
			!(source.value instanceof Actor) || remap == null || ((Actor)source.value).slot < 0) ? source.value : remap[((Actor)source.value).slot]
		);

		this.startValue = source.startValue;
		this.endValue = source.endValue;
		this.extraA = source.extraA;
		this.extraB = source.extraB;

		//Clone modifier data if the source carries any.
		if (source.modifier != null) {
			// Modifier data is copied, while the shape and the link are shared with the source.
			this.modifier = source.modifier.copy();
		}

		this.setFlagged(source.flagged);
	}

	private ValueNode(int type) {
		this.kind = type;
	}

	/**
	 * Create a copy of this node, substituting actor references.
	 *
	 * @param map actor redirection table, indexed by slot
	 * @return copy of this node with actor references redirected
	 */
	public final ValueNode remap(Actor[] map) {
		return new ValueNode(this, map);
	}

	public static ValueNode read(DataReader reader, Physics physics, Modifier modifier) {
		int type = reader.readUnsignedByte();
		final int flags;
    // In stream formats below 0x0400, a single unused byte follows the flags.
    if (((flags = reader.readUnsignedShort()) & 0xff00) < 1024) reader.readUnsignedByte();

		final ValueNode node = new ValueNode(type);
		//From format 0x0400 on, a flagged byte and a link index are stored instead of the skipped byte.
    if ((flags & 0xff00) >= 1024) node.setFlagged(reader.readUnsignedByte() > 0);

    final int ownerIndex;
		// An unsigned byte is never negative, so 255 is the only "none" value.
		if (((ownerIndex = reader.readUnsignedByte()) >= 0) && ownerIndex != 255) node.owner = physics.getActors()[ownerIndex];

    final int shapeIndex;
		if (((shapeIndex = reader.readUnsignedByte()) >= 0) && shapeIndex != 255) node.shape = (ConvexPolygon)physics.getShapes().elementAt(shapeIndex);

    final int linkIndex;
		// The link byte is present only in formats 0x0400 and later, and is read only in that
		// case.
		if ((flags & 0xff00) >= 1024 && ((linkIndex = reader.readUnsignedByte()) >= 0) && linkIndex != 255) node.link = physics.getSimulations()[linkIndex];

		node.startValue = reader.readShort();
		node.endValue = reader.readShort();
		node.extraA = reader.readShort();
		node.extraB = reader.readShort();

		// Only nodes of kind 5 carry a nested actor record, and it must be read before the
		// trailing marker.
		if (node.kind == 5) node.value = Actor.read(reader, physics.getShapes(), modifier);

    // When the marker is above 1792, a block follows. It is skipped, and fresh modifier data is
    // created instead of being read.
    if (reader.readUnsignedShort() > 1792) {
      reader.skipBlock();

      if (modifier != null) node.modifier = modifier.create();
    }

		return node;
	}

	//---------------------------------------------------------------------------
	// Helpers.
	//---------------------------------------------------------------------------

	/**
	 * Set the flag; a flagged node gets an empty children list,
	 * an unflagged one none.
	 */
	private void setFlagged(boolean v) {
    this.flagged = v;
    if (v) {
      this.children = new Vector<>();
    } else {
      this.children = null;
    }
	}

}
