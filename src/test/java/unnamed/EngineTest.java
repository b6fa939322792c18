/*
 * Exercises the physics engine directly, with no emulator: level files are loaded into fresh
 * worlds, stones are added and stepped, and the tests check positions, contacts, joints, motors
 * and world copies. Other tests cover the math and input pieces: Transform, angle wrapping,
 * SweepLine's ordering, the water sweep and DataReader's version-dependent skipping. Each test
 * builds its own objects, so the tests share no state and can run in any order.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import org.junit.Test;

/**
 * The physics engine on the game's own level files.
 */
public class EngineTest {
	/**
	 * One pixel in the engine's 12-bit fixed point, the same 4096 that Transform treats as 1.0;
	 * positions are written as pixels times PX.
	 */
	private static final int PX = 4096;

	private static Physics level(int n) {
		// Each call reads the level file anew, so every test gets a world nobody else has stepped.
		return Physics.read(new DataReader("/phy/l" + n + ".phy"));
	}

	/** The stone as LevelScreen makes it: a one-vertex shape, a circle of radius 10. */
	private static Actor stone(Physics world, int x, int y) {
		ConvexPolygon shape = new ConvexPolygon(new Vec2[] {new Vec2(0, 10 * PX)});
		shape.setMass(20);
		Actor stone = new Actor(x, y, shape, true);
		stone.disableRotation(false);
		world.addBody(stone);
		return stone;
	}

	private static void step(Physics world, int steps) {
		for (int i = 0; i < steps; i++) {
			world.step();
		}
	}

	/**
	 * The length is approximate, so the callers check distances against a loose bound such as 2 *
	 * PX rather than exactly.
	 */
	private static int distance(Vec2 a, Vec2 b) {
		Vec2 d = new Vec2();
		d.setDifference(a, b);
		return d.approximateLength();
	}

	@Test
	public void aCircleFallsAndComesToRestOnTheLandscape() {
		Physics world = level(1);
		Actor stone = stone(world, 100, 40);
		step(world, 300);
		// Adding half a pixel before the shift rounds to the nearest pixel, since + binds tighter
		// than >>. For example, 209.6 px is 858522 units; adding 2048 gives 860570, and shifting
		// right by 12 gives 210.
		assertEquals(210, stone.getOrigin().y + PX / 2 >> 12);
		// An exact x shows the stone fell straight down with no sideways drift.
		assertEquals(100 * PX, stone.getOrigin().x);
		// The vertical offset, which Simulation zeroes when it resets the stone, has settled below
		// a tenth of a pixel, so the stone is at rest rather than still bouncing.
		assertTrue(Math.abs(stone.offset.y) < PX / 10);
	}

	@Test
	public void aCircleOfTwelveUnitsOrMoreKeepsAPositiveArea() {
		ConvexPolygon circle = new ConvexPolygon(new Vec2[] {new Vec2(0, 12 * PX)});
		// Pi times 144 is about 452.39, and the shift keeps the whole pixels, giving 452.
		assertEquals("pi times 144", 452, circle.area >> 12);
	}

	@Test
	public void aBodyRestingOnAnotherIsReportedByLocateContact() {
		Physics world = level(1);
		Actor flagBody = world.getActors()[0];
		Actor stone = stone(world, 285, 210);
		Actor far = stone(world, 100, 210);
		step(world, 20);
		// The contact must be found with the arguments in either order. The stone that fell 185 px
		// away from the flag body must give null.
		assertNotNull(PointLocator.locateContact(flagBody, stone));
		assertNotNull(PointLocator.locateContact(stone, flagBody));
		assertNull(PointLocator.locateContact(flagBody, far));
	}

	@Test
	public void aJointHoldsItsTwoBodiesTogether() {
		Physics world = level(4);
		Actor pivot = world.getActors()[1];
		Actor bob = world.getActors()[2];
		// A 3 px sideways offset starts the swing; with no offset the bob would just hang.
		bob.offset.setComponents(3 * PX, 0);
		step(world, 200);
		assertTrue("the bob swung", bob.angle != 0);
		// The point 15 px above the bob's centre, in the bob's own frame, must stay within 2 px of
		// the pivot.
		Vec2 anchor = bob.transformPoint(new Vec2(0, -15 * PX));
		assertTrue("held at the pivot", distance(anchor, pivot.getOrigin()) < 2 * PX);
	}

	@Test
	public void aMotorTurnsOrPushesItsBody() {
		Physics windmill = level(5);
		Actor paddle = windmill.getActors()[2];
		step(windmill, 100);
		// angleDifference(0, a) is a wrapped the short way, so this needs the paddle turned more
		// than PI/20 (nine degrees) in the negative direction.
		assertTrue("turned", AngleMath.angleDifference(0, paddle.angle) < -AngleMath.PI / 20);
		assertTrue("kept on its pivot", distance(paddle.getOrigin(), windmill.getActors()[1].getOrigin()) < 2 * PX);
		Physics pusher = level(6);
		Actor box = pusher.getActors()[1];
		step(pusher, 40);
		assertTrue("pushed left", box.getOrigin().x < 55 * PX);
	}

	@Test
	public void copyFromStepsOnItsOwn() {
		Physics original = level(4);
		Physics copy = new Physics();
		copy.copyFrom(original);
		Actor copyBob = copy.getActors()[2];
		copyBob.offset.setComponents(3 * PX, 0);
		step(copy, 100);
		// The original's bob keeps its x and zero offset while the copy swings, so copyFrom shares
		// no actor state with its source.
		assertEquals(190 * PX, original.getActors()[2].getOrigin().x);
		assertEquals(0, original.getActors()[2].offset.x);
		assertTrue(copyBob.angle != 0);
		Vec2 anchor = copyBob.transformPoint(new Vec2(0, -15 * PX));
		assertTrue(distance(anchor, copy.getActors()[1].getOrigin()) < 2 * PX);
	}

	@Test
	public void contactsOfACompositeNameTheChildTouched() {
		Physics world = level(3);
		Actor plus = world.getActors()[0];
		Actor stone = stone(world, 240, 150);
		step(world, 200);
		// It lands on the top of the upright bar, child 1, and touches the crossbar not at all.
		assertEquals(186, stone.getOrigin().y + PX / 2 >> 12);
		assertNotNull(plus.findContactWith(1, stone, 0));
		assertNull(plus.findContactWith(0, stone, 0));
	}

	@Test
	public void transformInvertsRotationsAndGeneralMatrices() {
		Transform rotation = Transform.create(AngleMath.PI / 3);
		Vec2 turned = rotation.apply(new Vec2(10 * PX, 0));
		// PI/3 turns (10, 0) px to (5, 8.66) px. The tolerance of 8 units is under 1/500 of a
		// pixel.
		assertEquals(5 * PX, turned.x, 8);
		assertEquals(8.66 * PX, turned.y, 8);
		Transform back = new Transform(rotation);
		back.invert();
		Vec2 again = back.apply(turned);
		assertEquals(10 * PX, again.x, 8);
		assertEquals(0, again.y, 8);
		Transform matrix = new Transform();
		// This is the matrix [[2, 1], [1, 3]], whose determinant is 5. invert computes det = 5 *
		// PX, then m00 = (3 * PX << 12) / (5 * PX), which is 2457.6 truncated to 2457, hence the
		// delta of 1.
		matrix.m00 = 2 * PX;
		matrix.m01 = PX;
		matrix.m10 = PX;
		matrix.m11 = 3 * PX;
		matrix.invert();
		assertEquals(3 * PX / 5, matrix.m00, 1);
		assertEquals(-PX / 5, matrix.m01, 1);
		assertEquals(-PX / 5, matrix.m10, 1);
		assertEquals(2 * PX / 5, matrix.m11, 1);
		Transform singular = new Transform();
		// With every entry equal the determinant is 0, and invert returns before changing
		// anything.
		singular.m00 = singular.m01 = singular.m10 = singular.m11 = PX;
		singular.invert();
		assertEquals(PX, singular.m00);
	}

	@Test
	public void anglesWrapIntoOneTurnAndDifferByTheShortestWay() {
		// wrapAngle maps into [0, TWO_PI). angleDifference(a, b) gives b - a the short way, so PI
		// + 1 comes out negative.
		assertEquals(AngleMath.TWO_PI - 1, AngleMath.wrapAngle(-1));
		assertEquals(0, AngleMath.wrapAngle(AngleMath.TWO_PI));
		assertEquals(5, AngleMath.wrapAngle(3 * AngleMath.TWO_PI + 5));
		assertEquals(-2000, AngleMath.angleDifference(1000, AngleMath.TWO_PI - 1000));
		assertEquals(2000, AngleMath.angleDifference(AngleMath.TWO_PI - 1000, 1000));
		assertEquals(AngleMath.PI + 1 - AngleMath.TWO_PI, AngleMath.angleDifference(0, AngleMath.PI + 1));
	}

	@Test
	public void sweepLineKeepsBoundariesInStartOrderAndFlipsTheSide() {
		SweepLine line = new SweepLine();
		// A reversed boundary has its ends swapped and its side flipped 1↔2, while side 0 stays 0.
		// The entries then sit sorted by start x: 5, 10, 20, 50.
		line.add(Vec2.ofUnits(50, 0), Vec2.ofUnits(60, 10), (short) 1);
		line.add(Vec2.ofUnits(30, 5), Vec2.ofUnits(10, 5), (short) 1);
		line.add(Vec2.ofUnits(40, 0), Vec2.ofUnits(20, 9), (short) 2);
		line.add(Vec2.ofUnits(15, 0), Vec2.ofUnits(5, 0), (short) 0);
		int[] starts = {5, 10, 20, 50};
		int[] ends = {15, 30, 40, 60};
		short[] sides = {0, 2, 1, 1};
		for (int i = 0; i < 4; i++) {
			assertEquals(starts[i] * PX, line.starts[i].x);
			assertEquals(ends[i] * PX, line.ends[i].x);
			assertEquals(sides[i], line.sides[i]);
		}
	}

	@Test
	public void sweepReportsWhereLiveDropsCrossABoundary() {
		SweepLine line = new SweepLine();
		// The ground is y = 100 across x 0..200, and the wall is x = 300 across y 0..100.
		line.add(Vec2.ofUnits(0, 100), Vec2.ofUnits(200, 100), (short) 2);
		line.add(Vec2.ofUnits(300, 0), Vec2.ofUnits(300, 100), (short) 1);
		Sweeper water = new Sweeper();
		water.add(50 * PX, 90 * PX, 0, 20 * PX, 10);
		water.add(150 * PX, 50 * PX, 0, 20 * PX, 10);
		water.add(290 * PX, 50 * PX, 20 * PX, 0, 10);
		water.add(100 * PX, 95 * PX, 0, 20 * PX, 10);
		water.life[3] = 0;
		// Rising away from the ground: the lines cross behind the drop, not on its path.
		water.add(120 * PX, 90 * PX, 0, -20 * PX, 10);
		water.move(0);
		line.apply(water);
		int stopped = 0;
		for (int k = 0; k < water.size; k++) {
			if (water.maxX[k] == 50 * PX) {
				// Drop (50, 90) falls to 110, meets the ground at 100, and report sets it one
				// pixel back toward where it came from, at 99.
				assertEquals("stopped a pixel above the ground", 99, water.maxY[k] >> 12);
				stopped++;
			} else if (water.minY[k] == 50 * PX && water.minX[k] == 290 * PX) {
				assertEquals("stopped a pixel before the wall", 299, water.maxX[k] >> 12);
				stopped++;
			} else if (water.minX[k] == 150 * PX || water.minX[k] == 120 * PX) {
				assertEquals("still in the air", 70 * PX, water.maxY[k]);
			} else {
				assertEquals("a dead drop does not move", 95 * PX, water.maxY[k]);
			}
		}
		// Only the drop that fell through the ground and the one that ran into the wall are
		// stopped.
		assertEquals(2, stopped);
	}

	/**
	 * Builds one actor record: a version, an extra int when legacy is set, x = 7 px, y = 9 px,
	 * group 3, and a trailing block when modifier is set. The 0x55 after it lets a test check that
	 * reading stopped exactly at the record's end.
	 */
	private static byte[] bytes(int version, boolean legacy, boolean modifier) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(out);
		data.writeShort(version);
		if (legacy) {
			data.writeInt(-1);
		}
		data.writeInt(7 * PX);
		data.writeInt(9 * PX);
		data.writeInt(0);
		data.writeInt(0);
		data.writeInt(0);
		data.writeInt(0);
		data.writeByte(0);
		data.writeByte(1);
		data.writeShort(3);
		if (modifier) {
			data.writeByte(1);
			data.writeInt(2);
			data.writeShort(-1);
		}
		data.writeInt(0x55);
		return out.toByteArray();
	}

	@Test
	public void dataReaderSkipsWhatTheVersionSays() throws Exception {
		Vector shapes = new Vector();
		shapes.addElement(new ConvexPolygon(new Vec2[] {new Vec2(0, PX)}));
		// Each case is {version, legacy, modifier}. Actor.read must skip the extra int for 1024
		// and the extra block for 1792.
		int[][] cases = {{1024, 1, 0}, {1536, 0, 0}, {1792, 0, 1}};
		for (int i = 0; i < cases.length; i++) {
			DataReader reader = new DataReader(new ByteArrayInputStream(bytes(cases[i][0], cases[i][1] > 0, cases[i][2] > 0)));
			assertEquals(cases[i][0], reader.readVersion());
			assertEquals(cases[i][0], reader.getVersion());
			Actor actor = Actor.read(reader, shapes, null);
			assertEquals(Vec2.ofUnits(7, 9), actor.getOrigin());
			assertEquals(3, actor.group);
			assertEquals("read up to the next record", 0x55, reader.readInt());
		}
		// skipBlock reads the int 2 and skips the two 9s. skipModifierData then consumes only the
		// 0 byte here, leaving 7.
		DataReader reader = new DataReader(new ByteArrayInputStream(new byte[] {0, 0, 0, 2, 9, 9, 5, 0, 7}));
		reader.skipBlock();
		assertEquals(5, reader.readByte());
		reader.skipModifierData();
		assertEquals(7, reader.readByte());
	}
}
