package unnamed;

import java.util.Vector;

/**
 * A shape assembled from several convex polygons.
 * <p>
 * The children's vertices are concatenated into one flat array, with
 * {@link #offsets} giving where each child's vertices start, and their
 * axis pairs are concatenated into one list, with {@link #childOffsets}
 * giving where each child's pairs start.
 *
 * @see ConvexPolygon
 */
public final class CompositeIndex extends ConvexPolygon {

  //--------------------------------------------------------------------------
  // Geometry.
  //--------------------------------------------------------------------------

  /**
	 * Convex child shapes making up the composite.
	 */
	protected ConvexPolygon[] children;

  /**
   * Cumulative vertex counts: where each child's vertices start in the
   * flat vertex array. {@code offsets[0]} is always 0.
   * Length is {@code children.length + 1}.
   */
  protected int[] offsets;

  /**
   * Where each child's axis pairs start, counted in pairs.
   * Length is {@code children.length + 1}.
   */
	protected int[] childOffsets;

	/**
	 * Create a composite from multiple children, concatenating
	 * their vertices.
	 *
	 * @param children list of convex children
	 * @see #computeBounds
	 */
	private CompositeIndex(Vector children) {
    this.children = new ConvexPolygon[children.size()];
    this.offsets = new int[children.size() + 1];
    this.childOffsets = new int[children.size() + 1];

		int runningOffset = 0;
		int totalMass = 0;

		//Record vertex offsets and compute total vertex count.
    for (int i = 0; i < children.size(); i++) {
      this.children[i] = (ConvexPolygon)children.elementAt(i);
      this.offsets[i] = runningOffset;
      runningOffset += this.children[i].vertices.length;
      // The children's masses are summed, and setMassFixed is applied only after the
      // bounds are computed from the merged vertices.
      totalMass += this.children[i].mass;
    }

    this.offsets[children.size()] = runningOffset;

		// Vertices are shared with the children, not copied, so changing one changes both.
		this.vertices = new Vec2[runningOffset];
		int vi = 0;

    for (int i = 0; i < children.size(); i++) {
      for (int j = 0; j < this.children[i].vertices.length; j++) {
        this.vertices[vi++] = this.children[i].vertices[j];
      }
    }

    this.computeBounds();

		this.setMassFixed(totalMass);
	}

  public final int childCount() {
    return this.children.length;
  }

  /**
   * Concatenate the children's axis pairs, shifting their vertex
   * indices by each child's vertex offset.
   *
   * @see ConvexPolygon#computeAxes
   */
	final void computeAxes() {
		int total = 0;
    for (int i = 0; i < this.children.length; i++) {
      total += this.children[i].axisCount;
    }

		this.axisCount = total;
		this.axisPairs = new int[total];

		int ai = 0;

    for (int i = 0; i < this.children.length; i++) {
      // Child offsets are counted in pairs, which is why ai is halved. Each child's axisCount is
      // the number of ints it contributes.
      this.childOffsets[i] = ai / 2;
      for (int j = 0; j < this.children[i].axisCount; j++) {
        // Child axis entries are local vertex indices. Adding offsets[i] turns them into indices
        // into the merged vertex array.
        this.axisPairs[ai++] = this.offsets[i] + this.children[i].axisPairs[j];
      }
    }

    this.childOffsets[this.children.length] = ai / 2;
	}

	/**
	 * Sum mass properties across all children.
	 * <p>
	 * Area and moment of inertia are additive for disjoint shapes.
	 */
	final void computeMass() {
		this.area = 0;
		this.inertia = 0;

    for (int i = 0; i < this.children.length; i++) {
      this.area += this.children[i].area;
      this.inertia += this.children[i].inertia;
    }

    // Zero inertia is stored as Integer.MAX_VALUE rather than dividing by zero.
    if (this.inertia == 0) {
      this.inverseInertia = Integer.MAX_VALUE;
      return;
    }

		// The inverse is kept in fixed point with 36 fractional bits. For example, an inertia of
		// 2^20 gives 2^16.
		this.inverseInertia = (1L << 36) / this.inertia;
	}

	public static CompositeIndex load(final DataReader reader, final Modifier modifier, final Vector shapes) {
		final int polyCount = reader.readUnsignedByte();
    final Vector children = new Vector<>();
    for (int i = 0; i < polyCount; i++) {
      // Each byte indexes the shared shape list, so the same shape can appear as a child more than
      // once.
      children.addElement(shapes.elementAt(reader.readUnsignedByte()));
    }

    final CompositeIndex result = new CompositeIndex(children);

    // The rest of the record is skipped without being read.
    reader.skipBlock();
		return result;
	}

}
