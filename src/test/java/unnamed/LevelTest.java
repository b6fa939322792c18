/*
 * Plays the real MIDlet through Driver's taps, drags and keys, then reads LevelScreen's private
 * fields by reflection. The tests share one running game and the "Sprinkle" progress record, which
 * holds the highest unlocked level as text. Each test leaves the screen where the next one, in a_
 * to i_ name order, starts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.tt.j2me.helper.framework.RecordStoreHelper;

/**
 * The level screens as the canvas joins them, played in the real MIDlet in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
	/**
	 * The key code these tests send to leave a level.
	 */
	private static final int BACK = -7;
	private static LevelScreen game;

	@BeforeClass
	public static void start() throws Exception {
		Driver.start();
		Driver.await(iConstants.LOGO);
		Driver.key(-5);
		Driver.await(iConstants.MAIN_MENU);
	}

	/** Play, from the main menu: the level select. */
	private static void levelSelect() throws Exception {
		// Tapping (80, 40) on the main menu opens the level select, which is LevelScreen state 1.
		Driver.tap(80, 40);
		game = (LevelScreen) Driver.field(Driver.canvas, "game");
		assertEquals(1, game.getState());
	}

	private static int locksDrawn() {
		// Each lock is taken to fill a 24 by 24 square of this colour, so 5184 matching pixels
		// count as 9 locks. Saved progress p leaves 10 - p locks.
		return Driver.pixels(0x5A5A5A) / (24 * 24);
	}

	private static String progress() {
		RecordStoreHelper store = new RecordStoreHelper();
		store.open("Sprinkle");
		String record = store.hasRecords() ? store.getRecord(1) : null;
		store.close();
		return record;
	}

	private static void saveProgress(int level) {
		RecordStoreHelper store = new RecordStoreHelper();
		store.open("Sprinkle");
		// The record is replaced when it exists, so the progress always stays in record 1.
		if (store.hasRecords()) {
			store.setRecord(1, "" + level);
		} else {
			store.addRecord("" + level);
		}
		store.close();
	}

	private static boolean cancelled(Timer timer) {
		try {
			// A cancelled Timer throws IllegalStateException on schedule; a live one just runs the
			// empty task.
			timer.schedule(new TimerTask() {
				public void run() {
				}
			}, 0);
			return false;
		} catch (IllegalStateException e) {
			return true;
		}
	}

	private static Actor stone() throws Exception {
		return (Actor) Driver.field(game, "stoneBody");
	}

	private static void place(Actor actor, int x, int y) {
		actor.setOrigin(Vec2.ofUnits(x, y));
		// Clearing the offset keeps the body from carrying its old motion to the new spot.
		actor.offset.setComponents(0, 0);
	}

	private static void drag(int x, int y) throws Exception {
		Driver.display().pointerDragged(x, y);
		Driver.sync();
	}

	private static void awaitLevelState(int state) throws Exception {
		for (int i = 0; i < 1000 && game.getState() != state; i++) {
			Thread.sleep(10);
		}
		assertEquals(state, game.getState());
	}

	@Test(timeout = 30000)
	public void a_levelSelectLocksAllButTheFirstOnAFirstStart() throws Exception {
		levelSelect();
		assertEquals(9, locksDrawn());
		// Level 2 is locked: nothing starts.
		Driver.tap(100, 60);
		assertEquals(1, game.getState());
		Timer first = (Timer) Driver.field(game, "timer");
		Driver.tap(100, 60);
		assertTrue("a new try cancels the last try's timer", cancelled(first));
		Driver.key(BACK);
		assertTrue("leaving cancels the level's timer", cancelled((Timer) Driver.field(game, "timer")));
		assertEquals(iConstants.MAIN_MENU, Driver.canvas.getState());
		levelSelect();
		Driver.tap(50, 60);
		awaitLevelState(2);
		// Drawing a frame checks that the play screen renders without throwing.
		Driver.frame();
	}

	@Test(timeout = 30000)
	public void b_dragTheMouthAndRopeWithinTheAnchor() throws Exception {
		Actor mouth = (Actor) Driver.field(game, "dragBody");
		Actor ropeD = (Actor) Driver.field(game, "ropeD");
		Actor anchor = (Actor) Driver.field(game, "anchor");
		int ropeY = ropeD.getOrigin().truncatedY();
		Driver.press(30, 120);
		drag(30, 110);
		drag(30, 100);
		// A 20 px drag up moves the mouth by the same 20 px but rope D by only 4.
		assertEquals(100, mouth.getOrigin().truncatedY());
		assertEquals(ropeY - 4, ropeD.getOrigin().truncatedY());
		Driver.frame();
		for (int y = 101; y < 260; y++) {
			// Each drag point is at most 5 px below the mouth, so the pointer stays on it as it is
			// pulled down past the screen.
			drag(30, Math.min(y, mouth.getOrigin().truncatedY() + 5));
		}
		Driver.display().pointerReleased(30, 200);
		Driver.sync();
		assertTrue(mouth.getOrigin().truncatedY() < anchor.getOrigin().truncatedY());
		assertTrue(ropeD.getOrigin().truncatedY() <= anchor.getOrigin().truncatedY());
		// Puts the mouth back where later tests expect it.
		place(mouth, 30, 120);
	}

	@Test(timeout = 30000)
	public void c_aimAndShootWaterMovesTheStone() throws Exception {
		Simulation scene = (Simulation) Driver.field(game, "scene");
		Driver.press(150, 100);
		drag(150, 110);
		Driver.tap(150, 110);
		// The 10 px drag down adds 10 * AIM_STEP in Simulation.drag. The matching drag up then
		// brings the aim back to 0.
		assertEquals(10 * 292818, Driver.field(scene, "aim"));
		Driver.press(150, 100);
		drag(150, 90);
		Driver.tap(150, 90);
		assertEquals(0, Driver.field(scene, "aim"));
		// The stone in the jet's way, just ahead of the mouth.
		place(stone(), 80, 122);
		int water = ((Integer) Driver.field(game, "waterAmount")).intValue();
		Driver.press(300, 20);
		for (int i = 0; i < 500 && stone().getOrigin().truncatedX() <= 85; i++) {
			Thread.sleep(10);
		}
		Driver.frame();
		assertTrue("the water pushed the stone", stone().getOrigin().truncatedX() > 85);
		Driver.display().pointerReleased(300, 20);
		Driver.sync();
		// Holding the shoot press at (300, 20) spends water from the meter.
		assertTrue("the meter drained", ((Integer) Driver.field(game, "waterAmount")).intValue() < water);
	}

	@Test(timeout = 30000)
	public void d_aStoneWashedOffTheScreenComesBack() throws Exception {
		place(stone(), -60, 100);
		for (int i = 0; i < 500 && stone().getOrigin().truncatedX() < 0; i++) {
			Thread.sleep(10);
		}
		// Off screen, updateStoneTimer counts down from 20 and then returns the stone to where it
		// was added.
		assertEquals(270, stone().getOrigin().truncatedX());
	}

	@Test(timeout = 30000)
	public void e_stoneOnTheFlagClearsTheLevelAndUnlocksTheNext() throws Exception {
		// A saved record is raised in place: the store is opened twice before the write.
		saveProgress(1);
		// The stone dropped on the flag clears the level, which is state 3.
		place(stone(), 285, 210);
		awaitLevelState(3);
		assertEquals(Boolean.TRUE, Driver.field(game, "levelCleared"));
		assertEquals("2", progress());
		Driver.frame();
		// Tapping (160, 160) on the cleared screen starts level 2 directly.
		Driver.tap(160, 160);
		assertEquals(2, game.getState());
		assertEquals(Integer.valueOf(2), Driver.field(game, "currentLevel"));
		Driver.frame();
	}

	@Test(timeout = 30000)
	public void f_emptyMeterLosesTheLevel() throws Exception {
		// Two units of water run out almost at once under the shoot press.
		Driver.set(game, "waterAmount", Integer.valueOf(2));
		Driver.press(300, 20);
		awaitLevelState(3);
		assertEquals(Boolean.FALSE, Driver.field(game, "levelCleared"));
		assertEquals(Boolean.TRUE, Driver.field(game, "gameLost"));
		Driver.frame();
		Driver.key(BACK);
		assertEquals(iConstants.MAIN_MENU, Driver.canvas.getState());
	}

	@Test(timeout = 30000)
	public void g_replayingAnEarlierLevelNeverLowersProgress() throws Exception {
		saveProgress(5);
		levelSelect();
		assertEquals(5, locksDrawn());
		Driver.tap(50, 60);
		awaitLevelState(2);
		place(stone(), 285, 210);
		awaitLevelState(3);
		// Clearing level 1 while progress is 5 leaves the record at 5.
		assertEquals("5", progress());
		Driver.key(BACK);
	}

	@Test(timeout = 30000)
	public void h_clearingTheLastLevelWinsTheGame() throws Exception {
		saveProgress(10);
		levelSelect();
		assertEquals(0, locksDrawn());
		// Level 10, the last one, sits at (190, 165), and clearing it sets gameWon instead of
		// levelCleared.
		Driver.tap(190, 165);
		awaitLevelState(2);
		place(stone(), 150, 210);
		awaitLevelState(3);
		assertEquals(Boolean.TRUE, Driver.field(game, "gameWon"));
		assertFalse(((Boolean) Driver.field(game, "levelCleared")).booleanValue());
		Driver.frame();
		Driver.key(BACK);
		assertEquals(iConstants.MAIN_MENU, Driver.canvas.getState());
	}

	@Test(timeout = 30000)
	public void i_anAnimatorAskedToPlayBackwardSteps() throws Exception {
		// The 4 by 1 image is cut into four 1 by 1 frames. One run call with false passed moves
		// frame 0 to 3, wrapping to the last frame.
		Sprite sprite = new Sprite(Image.createImage(4, 1), 1, 1);
		SpriteAnimator backward = new SpriteAnimator(sprite, false);
		backward.setRunning(true);
		backward.run();
		assertEquals(3, sprite.getFrame());
	}
}
