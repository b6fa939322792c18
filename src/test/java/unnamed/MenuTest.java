/*
 * Drives the real MIDlet through the screens outside a level with simulated keys, taps and
 * presses, checking the canvas state, private fields read through Driver, and the stored sound
 * record. One MIDlet started once serves every test, and name order fixes the sequence, so each
 * test begins where the previous one stopped: most on the main menu, g on the pause menu, h on
 * pause with options just closed. The sound setting is checked both in the SoundManager singleton
 * and in record 1 of the SprinkleSound store. The last test quits the MIDlet, so it has to stay
 * last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.tt.j2me.helper.framework.RecordStoreHelper;
import com.tt.j2me.helper.framework.SoundManager;
import com.tt.j2me.main.TTAppMIDlet;

/**
 * The screens outside a level, played in the real MIDlet; one MIDlet runs the whole class, in
 * name order, ending with the quit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	/**
	 * Key codes passed to Driver.key; here RIGHT_SOFT backs out of a screen, while LEFT_SOFT
	 * pauses play or confirms the exit screen.
	 */
	private static final int FIRE = -5, UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	@BeforeClass
	public static void start() throws Exception {
		Driver.start();
	}

	private static SprinkleCanvas canvas() {
		return Driver.canvas;
	}

	/**
	 * Opens the store, reads and closes it on each call; the tests expect "1" when sound is on and
	 * "0" when it is off.
	 */
	private static String soundRecord() {
		RecordStoreHelper store = new RecordStoreHelper();
		store.open("SprinkleSound");
		String record = store.getRecord(1);
		store.close();
		return record;
	}

	@Test(timeout = 20000)
	public void a_startShowsSplashThenLogoThenMenu() throws Exception {
		// Runs before any frame is driven, so the canvas is still on the splash.
		assertEquals(iConstants.SPLASH, canvas().getState());
		Driver.frame();
		Driver.await(iConstants.LOGO);
		Driver.frame();
		// A key cuts the logo short: the menu follows within a tick.
		Driver.key(FIRE);
		// Without the key the logo shows two seconds.
		Thread.sleep(1000);
		assertEquals(iConstants.MAIN_MENU, canvas().getState());
		Driver.frame();
		// By the time the menu shows, sound is on and already stored as "1".
		assertTrue(SoundManager.getInstance().isSoundOn());
		assertEquals("1", soundRecord());
	}

	@Test(timeout = 20000)
	public void b_mainMenuKeysWrapAndSelect() throws Exception {
		Driver.key(UP);
		// UP from the first item wraps to index 4, so the main menu has five items; DOWN wraps
		// from there back to 0.
		assertEquals(4, Driver.field(canvas(), "selectedIndex"));
		Driver.key(DOWN);
		assertEquals(0, Driver.field(canvas(), "selectedIndex"));
		Driver.key(DOWN);
		Driver.key(DOWN);
		// 53 is the character code of '5', which selects the highlighted item, index 2 after two
		// DOWNs, the scoreboard.
		Driver.key(53);
		assertEquals(iConstants.SCOREBOARD, canvas().getState());
		Driver.frame();
		Driver.key(RIGHT_SOFT);
		assertEquals(iConstants.MAIN_MENU, canvas().getState());
		// Back on the menu the selection is at 0 again, so UP wraps to the last item, exit.
		Driver.key(UP);
		Driver.key(FIRE);
		assertEquals(iConstants.EXIT_SCREEN, canvas().getState());
		Driver.frame();
		Driver.key(RIGHT_SOFT);
		assertEquals(iConstants.MAIN_MENU, canvas().getState());
	}

	@Test(timeout = 20000)
	public void c_mainMenuTouchOpensEachItem() throws Exception {
		// Y positions of items 1 to 4 at x 80; item 0, play, sits at y 40 and is tapped after the
		// loop.
		int[] rows = {75, 115, 155, 195};
		byte[] screens = {iConstants.OPTION, iConstants.SCOREBOARD, iConstants.ABOUT, iConstants.EXIT_SCREEN};
		for (int i = 0; i < rows.length; i++) {
			Driver.tap(80, rows[i]);
			Driver.await(screens[i]);
			Driver.frame();
			// The right soft key's corner goes back; on the exit screen, its No in the box.
			Driver.press(i < 3 ? 310 : 250, i < 3 ? 230 : 175);
			Driver.await(iConstants.MAIN_MENU);
		}
		Driver.tap(80, 40);
		Driver.await(iConstants.SPRINKLE_SCREEN);
		// A freshly entered level reports state 1; f waits for state 2 after a tap.
		assertEquals(1, ((LevelScreen) Driver.field(canvas(), "game")).getState());
		Driver.key(RIGHT_SOFT);
		Driver.await(iConstants.MAIN_MENU);
	}

	@Test(timeout = 20000)
	public void d_optionsToggleSoundAndVibration() throws Exception {
		Driver.key(DOWN);
		Driver.key(FIRE);
		assertEquals(iConstants.OPTION, canvas().getState());
		// FIRE on the first option item flips sound and rewrites the record at once.
		Driver.key(FIRE);
		assertFalse(SoundManager.getInstance().isSoundOn());
		assertEquals("0", soundRecord());
		Driver.frame();
		Driver.key(FIRE);
		assertTrue(SoundManager.getInstance().isSoundOn());
		assertEquals("1", soundRecord());
		// vibrationOn lives on the MIDlet, so the MIDlet is fetched from the canvas first.
		TTAppMIDlet midlet = (TTAppMIDlet) Driver.field(canvas(), "midlet");
		Driver.key(DOWN);
		Driver.key(FIRE);
		assertEquals(Boolean.FALSE, Driver.field(midlet, "vibrationOn"));
		Driver.key(FIRE);
		assertEquals(Boolean.TRUE, Driver.field(midlet, "vibrationOn"));
		Driver.key(RIGHT_SOFT);
		assertEquals(iConstants.MAIN_MENU, canvas().getState());
	}

	@Test(timeout = 20000)
	public void e_aboutDrawsItsLines() throws Exception {
		Driver.tap(80, 155);
		Driver.await(iConstants.ABOUT);
		// Counts pixels of the text colour; more than 100 shows the lines were drawn.
		assertTrue("about text drawn", Driver.pixels(0xD58057) > 100);
		Driver.key(RIGHT_SOFT);
		assertEquals(iConstants.MAIN_MENU, canvas().getState());
	}

	@Test(timeout = 20000)
	public void f_pauseInPlayAndResume() throws Exception {
		Driver.tap(80, 40);
		Driver.await(iConstants.SPRINKLE_SCREEN);
		LevelScreen game = (LevelScreen) Driver.field(canvas(), "game");
		Driver.tap(50, 60);
		// Polls up to 100 times 10 ms, one second, for the level to reach state 2.
		for (int i = 0; i < 100 && game.getState() != 2; i++) {
			Thread.sleep(10);
		}
		assertEquals(2, game.getState());
		Driver.frame();
		Driver.key(LEFT_SOFT);
		assertEquals(iConstants.PAUSE, canvas().getState());
		Driver.frame();
		Driver.key(FIRE);
		assertEquals(iConstants.SPRINKLE_SCREEN, canvas().getState());
		// Hiding the canvas in play pauses it; a tap on the first item resumes.
		canvas().hideNotify();
		assertEquals(iConstants.PAUSE, canvas().getState());
		// Showing the canvas again leaves it paused until the tap below.
		canvas().showNotify();
		Driver.tap(100, 40);
		assertEquals(iConstants.SPRINKLE_SCREEN, canvas().getState());
	}

	@Test(timeout = 20000)
	public void g_optionsFromPauseReturnToPause() throws Exception {
		// Starts in play from f: LEFT_SOFT pauses, then the second pause item opens options.
		Driver.key(LEFT_SOFT);
		Driver.key(DOWN);
		Driver.key(FIRE);
		assertEquals(iConstants.OPTION, canvas().getState());
		Driver.key(RIGHT_SOFT);
		assertEquals(iConstants.PAUSE, canvas().getState());
		// A tap on a pause item reaches the menu alone, not the suspended level.
		LevelScreen game = (LevelScreen) Driver.field(canvas(), "game");
		// A marker value: if the tap reached the level, it could change.
		Driver.set(game, "stoneTimer", Integer.valueOf(7));
		Driver.tap(100, 80);
		assertEquals(iConstants.OPTION, canvas().getState());
		assertEquals(7, Driver.field(game, "stoneTimer"));
		Driver.key(RIGHT_SOFT);
		assertEquals(iConstants.PAUSE, canvas().getState());
	}

	@Test(timeout = 20000)
	public void h_exitFromPauseReturnsToMainMenu() throws Exception {
		// The pause menu's last item, main menu, asks before leaving the level.
		Driver.key(UP);
		// The exit screen comes up instead of leaving at once.
		Driver.key(FIRE);
		assertEquals(iConstants.EXIT_SCREEN, canvas().getState());
		Driver.frame();
		// The exit screen's own Yes corner confirms.
		Driver.press(30, 170);
		assertEquals(iConstants.MAIN_MENU, canvas().getState());
		// Confirming drops the level and clears the pause flag, so the next play starts fresh.
		assertEquals(null, Driver.field(canvas(), "game"));
		assertEquals(Boolean.FALSE, Driver.field(canvas(), "gamePaused"));
	}

	@Test(timeout = 20000)
	public void i_soundSettingSurvivesARestart() throws Exception {
		// Opens options, turns sound off and backs out, leaving "0" stored for the restart.
		Driver.key(DOWN);
		Driver.key(FIRE);
		Driver.key(FIRE);
		Driver.key(RIGHT_SOFT);
		assertEquals("0", soundRecord());
		// A new run: a fresh SoundManager and a new canvas reading the same store.
		java.lang.reflect.Field instance = SoundManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Clearing the singleton forces getInstance to build a new one, so the off state below
		// must come from the store, not the old instance.
		instance.set(null, null);
		TTAppMIDlet midlet = (TTAppMIDlet) Driver.field(canvas(), "midlet");
		SprinkleCanvas restarted = new SprinkleCanvas(midlet);
		assertFalse(SoundManager.getInstance().isSoundOn());
		java.lang.reflect.Field running = SprinkleCanvas.class.getDeclaredField("running");
		running.setAccessible(true);
		// The extra canvas is wanted only for its constructor; its running flag is cleared.
		running.set(restarted, Boolean.FALSE);
	}

	@Test(timeout = 20000)
	public void j_exitConfirmQuits() throws Exception {
		// Kept to detect when the emulator moves off this MIDlet.
		Object midlet = MIDletBridge.getCurrentMIDlet();
		Driver.key(UP);
		Driver.key(FIRE);
		assertEquals(iConstants.EXIT_SCREEN, canvas().getState());
		// Once the MIDlet quits, its display takes no more input to wait for.
		Driver.display().keyPressed(LEFT_SOFT);
		// Polls up to 500 times 10 ms, five seconds, for the MIDlet to be replaced.
		for (int i = 0; i < 500 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(10);
		}
		assertEquals(Boolean.FALSE, Driver.field(canvas(), "running"));
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
