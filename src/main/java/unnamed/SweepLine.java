package unnamed;

/**
 * A sweep-and-prune collision index over a set of boundary segments.
 * <p>
 * Boundaries are kept sorted by the x coordinate of their start point.
 * A query sweeps from left to right, keeping an active list of boundaries
 * whose x range the query has reached and not yet passed, and then tests
 * only those active boundaries whose y range overlaps the query.
 * <p>
 * The index also keeps the collision events that involve it.
 *
 * @see Sweeper
 */
public final class SweepLine {

  //--------------------------------------------------------------------------
  // Identity.
  //--------------------------------------------------------------------------

  /** Actor standing for this index in collision events. */
	private Actor actor;

	//--------------------------------------------------------------------------
	// Geometry.
	//--------------------------------------------------------------------------

  /**
   * Shape backing {@link #actor}.
   *
   * @see ConvexPolygon
   */
  private ConvexPolygon shape;

  /** Number of valid entries. */
	protected int count = 0;

	/** Start point of each boundary. */
	protected Vec2[] starts = new Vec2[128];

	/** End point of each boundary. */
	protected Vec2[] ends = new Vec2[128];

	/**
	 * Side value of each boundary. Non-zero values 1 and 2 are swapped
	 * when the endpoints are reordered at add time.
	 *
	 * @see #add
	 */
	protected short[] sides = new short[128];

	//---------------------------------------------------------------------------
	// Sweep state. Reset and advanced during collide().
	//---------------------------------------------------------------------------

	/**
	 * Index into the sorted boundary arrays tracking how far the sweep
	 * line has advanced from left to right.
	 */
	private int scanPos = 0;

	/**
	 * Active list. Each entry is an index into the starts/ends arrays,
	 * or -1 for an empty slot waiting to be reused.
	 */
	private int[] activeSlots = new int[32];

	/**
	 * High-water mark - how many entries in activeSlots are currently
	 * in use. Trimmed down when too many slots go empty.
	 */
	private int activeCount = 0;

	/** Number of active (non-empty) slots, used to detect when trimming is needed. */
	private int activeSize = 0;

	//--------------------------------------------------------------------------
	// Active collision events.
	//--------------------------------------------------------------------------

	/** Number of valid collision events currently in the list. */
	private int eventCount = 0;

	/**
	 * Collision events involving this shape.
	 *
	 * @see Event
	 */
	private Event[] events = new Event[32];

	/**
	 * Create an empty collision index with no geometry.
	 */
	public SweepLine() {
		this.shape = new ConvexPolygon(new Vec2[0]);
		this.actor = new Actor(0, 0, this.shape, false);
	}

	/**
	 * Create a deep copy of another collision index.
	 * <p>
	 * The new index starts with no active events, no sweep progress,
	 * and no active list.
	 *
	 * @param input the index to copy, or null for an empty index
	 */
	public SweepLine(SweepLine input) {
		this.shape = new ConvexPolygon(new Vec2[0]);
		this.actor = new Actor(0, 0, this.shape, false);

		if (input == null) return;

		this.shape.elasticity = input.shape.elasticity;

		this.shape.momentum = input.shape.momentum;

		this.count = input.count;

    this.starts = new Vec2[Math.max(128, this.count)];
    this.ends = new Vec2[Math.max(128, this.count)];
    this.sides = new short[Math.max(128, this.count)];

    for (int i = 0; i < this.count; i++) {
      this.starts[i] = new Vec2(input.starts[i]);
      this.ends[i] = new Vec2(input.ends[i]);
      this.sides[i] = input.sides[i];
    }
	}

	/**
	 * Load a collision index from binary data: the boundaries first,
	 * then the shape.
	 *
	 * @param reader deserialization stream
	 * @return new collision index loaded from data stream
	 * @see ConvexPolygon
	 */
	public static SweepLine load(final DataReader reader) {
		final SweepLine result = new SweepLine();

		final int boundaryCount = reader.readInt();
    for (int i = 0; i < boundaryCount; i++) {
      final Vec2 start = reader.readVec2();
      final Vec2 end = reader.readVec2();
      final short side = (short)reader.readUnsignedByte();
      result.add(start, end, side);
    }

		result.shape = ConvexPolygon.read(reader, null);
    result.actor = new Actor(0, 0, result.shape, false);

		return result;
	}

	/**
	 * Add a boundary segment.
	 * <p>
	 * The endpoints are stored so that the start has the smaller x.
	 * When they had to be swapped, a side value of 1 or 2 is
	 * swapped as well.
	 *
	 * @param from start point of segment
	 * @param to end point of segment
	 * @param side side value of the segment
	 */
	public final void add(final Vec2 from, final Vec2 to, short side) {

    // Ties in x keep the given order, so the start is the second argument and the side flip
    // below applies. For from (3,0) and to (3,5), the start is (3,5).
    final Vec2 start = (from.x < to.x) ? from : to;
    final Vec2 end = (from.x < to.x) ? to : from;

		//Flip the side when the endpoints were swapped.
		side = (short)(((to.x <= from.x) & (side != 0)) ? (side == 2 ? 1 : 2) : side);

    // The three arrays grow as a set because they are parallel and indexed together by position.
    this.starts = Physics.grow(this.starts, this.count);
    this.ends = Physics.grow(this.ends, this.count);
    this.sides = Physics.grow(this.sides, this.count);

    this.starts[this.count] = start;
    this.ends[this.count] = end;
    this.sides[this.count] = side;
    this.count++;

		//Sort boundary parallel arrays by start X in ascending order.
		final int entryCount = this.count;
    // This is an insertion sort over the whole array. Only the new last entry can be out of place,
    // so each add costs at most one pass of shifts, O(count). Existing indices past the insertion
    // point move up by one.
    for (int i = 1; i < entryCount; i++) {
      final Vec2 currentStart = this.starts[i];
      final Vec2 currentEnd = this.ends[i];

			final short currentSide = this.sides[i];

      int j = i - 1;
      // The comparison is strict, so an entry with an equal start x stays after the older ones.
      while (j >= 0 && (this.starts[j].x > currentStart.x)) {
        this.starts[j + 1] = this.starts[j];
        this.ends[j + 1] = this.ends[j];
        this.sides[j + 1] = this.sides[j];
        j--;
      }
      this.starts[j + 1] = currentStart;
      this.ends[j + 1] = currentEnd;
      this.sides[j + 1] = currentSide;
    }
	}

	/**
	 * Reset sweep progress and clear the active list.
	 * <p>
	 * Called at the start of each sweep pass.
	 */
	protected final void reset() {
    this.scanPos = 0;

    // A fresh array is made here instead of clearing the old one. The eviction and reuse loops in
    // collide() treat any slot below activeCount as live or -1, so activeCount must be zeroed
    // together with it.
    this.activeSlots = new int[32];
    this.activeCount = 0;
    this.activeSize = 0;
	}

	/**
	 * Advance the sweep to find boundaries overlapping the query
	 * and create collision events for each.
	 * <p>
	 * New hits are appended to the physics collision list rather than
	 * returned.
	 * <p>
	 * The active list is trimmed if the number of active slots
	 * has dropped too far below activeCount.
	 *
	 * @param physics physics world providing the collision list
	 * @param query the moving shape to test against
	 * @see Event
	 */
	protected final void collide(final Physics physics, final Actor query) {
		// Inactive queries leave the sweep state untouched, so scanPos and the active list do not
		// move.
		if (!query.active) return;

		//Skip queries that share a flag with this index.
		if ((query.group & this.actor.group) != 0) return;

		//Evict boundaries the sweep line has already passed from active.
    for (int i = 0; i < this.activeCount; i++) {
      // A slot is evicted only when the whole boundary ends left of the query box. A boundary that
      // merely touches minX stays active.
      if (
        this.activeSlots[i] != -1 &&
        this.ends[this.activeSlots[i]].x < query.minX
      ) {
        this.activeSize--;
        this.activeSlots[i] = -1;
      }
    }

		// i is kept across the loop so the search for empty slots resumes where the last reuse
		// stopped. Slots before i are already known to be full.
		int i = 0;
		boolean isNew = true;

		//Add boundaries whose left edge the query's box reaches into active.
    while (
      this.scanPos < this.count &&
      this.starts[this.scanPos].x < query.maxX
    ) {
			// These boundaries are skipped for good without entering the active list. For the same
			// reason as above, they never return before the next reset().
			if (this.ends[this.scanPos].x < query.minX) {
				this.scanPos++;
				continue;
			}

			isNew = true;

			//Reuse an empty slot if there is one, else append.
      while (i < this.activeCount) {
        if (this.activeSlots[i] == -1) {
          this.activeSlots[i] = this.scanPos;
          this.activeSize++;
          isNew = false;
          break;
        }

        i++;
      }

      if (isNew) {
        this.activeSlots = Physics.grow(this.activeSlots, this.activeCount);
        this.activeSlots[this.activeCount++] = this.scanPos;
        this.activeSize++;
      }

			//When the array grows too large, the empty space left by removed
			//entries needs to be reclaimed so the next query doesn't have to
			//skip it.
      if (this.activeCount > (this.activeSize << 1)) {
        this.activeCount = Physics.trim(this.activeSlots, this.activeCount);
      }

			this.scanPos++;
		}

		//Test the query against active boundaries overlapping it in y.
    for (int i0 = 0; i0 < this.activeCount; i0++) {
      // The y test treats a segment as its bounding box, so diagonal segments can pass here and
      // still return no event.
      if (
        this.activeSlots[i0] < 0 ||
        query.minY > Math.max(this.ends[this.activeSlots[i0]].y, this.starts[this.activeSlots[i0]].y) ||
        Math.min(this.starts[this.activeSlots[i0]].y, this.ends[this.activeSlots[i0]].y) > query.maxY
      ) continue;

      final int index = this.activeSlots[i0];

			//Composites are tested child by child.
      if (query.model instanceof CompositeIndex) {
        final int childSize = ((CompositeIndex)query.model).childCount();
        for (int j = 0; j < childSize; j++) {
					final Event event = PointBase.collideChild(query, j, this, index);
					if (event != null) {
						// Every hit is appended to the physics world's shared buffer. Nothing here
						// removes duplicates when the same boundary and query are swept again.
						physics.eventBuffer = Physics.grow(physics.eventBuffer, physics.eventBufferSize);
						physics.eventBuffer[physics.eventBufferSize] = event;
						physics.eventBufferSize++;
					}
        }
      } else {
        final Event event = PointBase.collide(query, this, index);
        if (event != null) {
          physics.eventBuffer = Physics.grow(physics.eventBuffer, physics.eventBufferSize);
          physics.eventBuffer[physics.eventBufferSize] = event;
          physics.eventBufferSize++;
        }
      }
    }
	}

	/**
	 * Release events that are no longer marked pooled and compact
	 * the event list.
	 */
	protected final void compact() {
		//Return events not marked pooled to the shared pool while it has
		//room, and clear their slots either way.
    for (int k = 0; k < this.eventCount; k++) {
      if (this.events[k] != null && !this.events[k].pooled) {
        // Once the pool is full, the event is simply dropped from this list and is not pooled.
        if (Physics.eventPoolSize < Physics.eventPool.length) {
          Physics.eventPool[Physics.eventPoolSize++] = this.events[k];
          this.events[k].pooled = true;
        }

        this.events[k] = null;
      }
    }

		int n = this.eventCount;
		int i = 0;
		int j = this.eventCount - 1;

    // Live events from the tail are swapped into null gaps near the front, so the order of events
    // is not kept.
    while (i < j) {
			//Find the next null slot and the next live descriptor.
      while (this.events[i] != null && i < j) i++;
      while (this.events[j] == null && i < j) j--;

			//Move the live one down into the gap and remember its old slot.
      if (i < j) {
        this.events[i] = this.events[j];
        this.events[j] = null;
        // n records the highest slot that was emptied. The trim loop below then walks back past
        // the trailing nulls.
        n = j;
      }

      j--;
    }

		//Drop trailing null slots.
    while (n > 0 && this.events[n - 1] == null) n--;

    this.eventCount = n;
	}

	/**
	 * Register a collision event involving this shape.
	 * <p>
	 * Adds to the end of the array.
	 *
	 * @param event collision descriptor to register
	 * @see Event
	 */
	protected final void addEvent(final Event event) {
    this.events = Physics.grow(this.events, this.eventCount);
    this.events[this.eventCount] = event;
    this.eventCount++;
	}

	/**
	 * Get the endpoints of a collision boundary.
	 *
	 * @param out 2-element array where the result is written
	 * @param event collision involving this boundary
	 * @see Event
	 */
	public final void getEndpoints(final Vec2[] out, final Event event) {
    // If this index's actor is neither side of the event, the second index is used.
    final int index = event.actorA == this.actor ? event.indexA : event.indexB;

    out[0] = this.starts[index];
    out[1] = this.ends[index];
	}

	/**
	 * Look for an event between two boundaries.
	 *
	 * @param query one actor involved in the collision
	 * @param firstIndex index of the first boundary in the pair
	 * @param secondIndex index of the second boundary in the pair
	 * @return the matching event, or null if there is none
	 * @see Event
	 */
	protected final Event findEvent(final Actor query, final int firstIndex, final int secondIndex) {
    for (int i = 0; i < this.eventCount; i++) {
      final Event event;
      // This matches the pair in either role order, swapping the boundary indices when the query
      // is the second actor.
      if (
        (event = this.events[i]) != null &&
        ((event.actorA == query &&
        firstIndex == event.indexA &&
        secondIndex == event.indexB) ||
        (event.actorB == query &&
        firstIndex == event.indexB &&
        secondIndex == event.indexA))
      ) return this.events[i];
    }

    return null;
	}

	/**
	 * Sweep all boundaries against an x-sorted external box set,
	 * reporting the intersection point found for each box.
	 * <p>
	 * Both sets are sorted by x so the lower bound into the external
	 * set only moves forward as the sweep moves right.
	 *
	 * @param sweeper external box set to test against, sorted by x
	 * @see Sweeper
	 */
	public final void apply(final Sweeper sweeper) {

		int i = 0;

    // i is carried across boundaries and only moves forward. This relies on both the boundaries
    // and the sweeper boxes being sorted by x.
    for (int j = 0; j < this.count; j++) {

			//Skip inactive boxes and boxes lying entirely before this boundary starts.
      while (i < sweeper.size) {
        // The break needs an active box whose min or max x is at or past the boundary start.
        // Inactive boxes (life <= 0) are always skipped.
        if (
          sweeper.life[i] > 0 &&
          (this.starts[j].x <= sweeper.minX[i] || this.starts[j].x <= sweeper.maxX[i])
        ) break;

        i++;
      }

			//Test boxes until an active one lies entirely beyond this boundary's end.
      for (
        int k = i;
        k < sweeper.size &&
        (sweeper.life[k] <= 0 || this.ends[j].x > sweeper.minX[k] || this.ends[j].x > sweeper.maxX[k]);
        k++
      ) {
        final Vec2 hit;
				//Report the intersection point, if any.
        if (sweeper.life[k] > 0 && (hit = PointBase.collideSweep(this, j, sweeper.minX[k], sweeper.minY[k], sweeper.maxX[k], sweeper.maxY[k])) != null) sweeper.report(hit, k);
      }
    }
	}

	public final Actor getActor() {
		return this.actor;
	}

}
