/*
 * Runs a J2ME game's screen flow: one full-screen canvas keeps a byte `state` that chooses what
 * `paint` draws and how key and pointer events are handled. The constructor reads the saved sound
 * setting, loads images and starts a thread on `run`. That thread moves from SPLASH to LOGO to
 * MAIN_MENU on timers and calls the level's update during play. Key presses move a wrapping
 * `selectedIndex` through the current menu and switch states on FIRE or key 5. `previousState`
 * records where key code -7 goes back to. Pointer handlers turn touch rectangles into a
 * `selectedIndex` and replay them as key presses, so both kinds of input share one path.
 */
package unnamed;

import com.tt.j2me.helper.framework.BaseCanvas;
import com.tt.j2me.helper.framework.RecordStoreHelper;
import com.tt.j2me.helper.framework.ResourceLoader;
import com.tt.j2me.helper.framework.SoundManager;
import com.tt.j2me.main.TTAppMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SprinkleCanvas extends BaseCanvas implements Runnable {
	private TTAppMIDlet midlet;
	private ResourceLoader resourceLoader;
	private LevelScreen game;
	private Image menuBackground;
	private Image splashImage;
	private Image logoImage;
	/**
	 * Set once in `initialize` from the canvas size; `paint`, `drawMenu`, `drawSoftKeys` and the
	 * pointer hit tests all lay out from these two values.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * One index shared by every menu, so most state changes reset it to 0; where it is left
	 * unchanged, its value carries meaning on the exit screen.
	 */
	private int selectedIndex = 0;
	private boolean running = true;
	private boolean ready = false;
	/**
	 * Volatile because the `run` thread and the event handlers both read and write it.
	 */
	private volatile byte state = iConstants.NULL;
	/**
	 * Target for key code -7 on the option, scoreboard, about and exit screens; it also picks
	 * which exit panel is drawn.
	 */
	private byte previousState = iConstants.NULL;
	/**
	 * Counts passes of `run` while in LOGO; the main menu opens once it reaches LOGO_TICKS + 10.
	 */
	private int loadTicks = 0;
	private RecordStoreHelper soundStore;
	public boolean gamePaused = false;
	private static int[] flags;
	private String[] aboutLines;
	private String[] mainMenuItems;
	private String[] optionItems;
	private String[] pauseItems;
	/**
	 * Loaded once in LOGO and kept static; `paint` reads entries 1 to 4 as soft key labels.
	 */
	public static String[] softKeyLabels;
	private Image[] menuImages;
	private Image leftSoftKeyImage;
	private Image rightSoftKeyImage;
	private Image currentMenuImage;
	private Image firstMenuImage;
	private Image[] titleImages;
	private Image exitScreenImage;
	private Image main1Image;
	private Image mainExitImage;
	private Image splooshImage;
	private Image[] softKeyImages;
	private Image soundImage;
	private Image onImage;
	private Image offImage;
	private int rect[];
	private int sX[];
	/**
	 * Guards `showNotify` and `hideNotify` so each acts only once per visibility change.
	 */
	public boolean hidden = false;

	public SprinkleCanvas(TTAppMIDlet midlet) {
		setFullScreenMode(true);
		flags = new int[6];
		flags[0] = 0;
		// The splash state is set only if initialization succeeded; otherwise state stays NULL and
		// paint draws nothing.
		ready = initialize(midlet);
		if (ready) {
			setState(iConstants.SPLASH);
		}

		rect = new int[7];
		sX = new int[4];
		// Each entry is 43 above the previous one, giving 65, 108, 151, 194, 237, 280, 323.
		rect[0] = 65;
		for (int i = 1; i < rect.length; i++) {
			rect[i] = rect[i - 1] + 43;
		}
		// `sX` ends up as 50, 105, 125, 180.
		sX[0] = 50;
		sX[1] = sX[0] + 55;
		sX[2] = 125;
		sX[3] = sX[2] + 55;
		softKeyImages = new Image[5];
		// Six slots, but the loop below loads only indices 0 to 4, so slot 5 stays null.
		menuImages = new Image[6];
		splooshImage = loadImage("sploosh");
		exitScreenImage = loadImage("exitscreen");
		mainExitImage = loadImage("mainExit");
		firstMenuImage = loadImage("menu111");
		soundImage = loadImage("sound");
		onImage = loadImage("on");
		offImage = loadImage("off");
		main1Image = loadImage("main1");

		titleImages = new Image[4];
		for (int i = 0; i < titleImages.length; i++) {
			// creating the array of title image
			titleImages[i] = loadImage("title" + (i + 1));

		}

		for (int i = 0; i < 5; i++) {
			System.out.println("menu" + (i + 1));
			menuImages[i] = loadImage("menu" + (i + 1));
		}
		for (int i = 0; i < softKeyImages.length; i++) {
			softKeyImages[i] = loadImage("soft" + (i + 1));
		}
		// The thread starts after every image is loaded. If `initialize` failed, `state` stays
		// NULL and `run` matches no case on any pass.
		new Thread(this).start();
	}

	// Loads /image/<name>.png, returns null if it cannot be created
	static Image loadImage(String name) {
		Image image = null;
		try {
			// `name` is reassigned to the full path so the failure message prints the path that
			// was tried.
			image = Image.createImage(name = "/image/" + name + ".png");
		} catch (Exception e) {
			System.out.println("Exception in creating Image " + name);
			System.out.println("Exception is " + e.toString());
		}
		return image;
	}

	/**
	 * Returns false if any step throws; `ready` then stays false and every input handler returns
	 * at once.
	 */
	private boolean initialize(TTAppMIDlet midlet) {
		try {
			this.midlet = midlet;
			resourceLoader = new ResourceLoader();
			soundStore = new RecordStoreHelper();
			screenWidth = getWidth();
			screenHeight = getHeight();
			splashImage = loadImage("splash");
			logoImage = loadImage("logo");
			SoundManager.getInstance().setCanvas(this);
			// The store holds a single record: "1" for sound on and "0" for off. The option screen
			// rewrites it.
			soundStore.open("SprinkleSound");
			// checking sound
			String soundFlag[] = soundStore.getRecords();
			if (soundFlag.length > 0) {
				// A stored "0" flips the sound manager's setting once; any other value leaves the
				// setting as it is.
				if (soundStore.getRecord(1) != null
						&& soundStore.getRecord(1).trim().equals("0")) {
					SoundManager.getInstance().toggleSound();
				}
			} else {
				// Setting sound as a default ON.
				soundStore.addRecord("1");
			}
			// Closed straight after reading; each later write in the option handler opens and
			// closes the store again.
			soundStore.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Called from both the `run` thread and the event handlers. The repaint makes the new screen
	 * appear without a separate call.
	 */
	public final void setState(byte state) {
		this.state = state;
		repaint();
	}

	public final byte getState() {
		return state;
	}

	private void setPreviousState(byte state) {
		previousState = state;
		repaint();
	}

	/**
	 * States with no case here, such as NULL, draw nothing.
	 */
	public final void paint(Graphics g) {
		switch (state) {
		case iConstants.SPLASH:
			g.setColor(0xffffff);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
					Font.SIZE_SMALL));
			g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
			break;
		case iConstants.LOGO:
			if (logoImage != null) {
				g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1,
						Graphics.HCENTER | Graphics.VCENTER);
			}
			break;
		case iConstants.MAIN_MENU:
			drawMenu(g, null, null, mainMenuItems);
			// Both labels are null, so no soft key images are drawn on the main menu.
			drawSoftKeys(g, null, null);
			break;
		case iConstants.SPRINKLE_SCREEN:
			game.paint(g);
			break;
		case iConstants.OPTION:
			drawMenu(g, null, null, optionItems);
			drawSoftKeys(g, null, softKeyLabels[4]);
			break;
		case iConstants.SCOREBOARD:
			g.setColor(0xFFFF00);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.drawImage(splooshImage, screenWidth >> 1, screenHeight >> 1,
					Graphics.HCENTER | Graphics.VCENTER);
			g.drawImage(titleImages[1], screenWidth / 3, 5, Graphics.TOP
					| Graphics.HCENTER);
			drawSoftKeys(g, null, softKeyLabels[4]);
			break;

		case iConstants.ABOUT:
			drawBackground(g);
			int noOfLines = aboutLines.length;
			g.drawImage(titleImages[2], screenWidth / 3, 5, Graphics.TOP
					| Graphics.HCENTER);
			// Starts at 1, so `aboutLines[0]` is never drawn. Each line is drawn twice, first in
			// black one pixel up and left, then in colour on top, which gives a shadow; for i = 1
			// the shadow is at y 42 and the text at y 43.
			for (int i = 1; i < noOfLines; i++) {
				g.setColor(0x000000);
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
						Font.SIZE_MEDIUM));
				g.drawString(aboutLines[i], screenWidth / 3 - 1,
						25 + (18 * i) - 1, Graphics.TOP | Graphics.HCENTER);
				g.setColor(0xD58057);
				g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
						Font.SIZE_MEDIUM));
				g.drawString(aboutLines[i], screenWidth / 3, 25 + (18 * i),
						Graphics.TOP | Graphics.HCENTER);

			}
			drawSoftKeys(g, null, softKeyLabels[4]);
			break;

		case iConstants.EXIT_SCREEN:
			drawBackground(g);
			g.drawImage(titleImages[3], screenWidth / 3, 5, Graphics.TOP
					| Graphics.HCENTER);
			// Choosing the fourth pause item leaves `selectedIndex` at 3, which selects this
			// taller panel. The same non-zero index makes confirming return to the main menu
			// instead of quitting.
			if (previousState == iConstants.PAUSE && selectedIndex != 0) {

				g.setColor(0x4097C7);
				g.fillRect(5, (screenHeight / 3) - 20, 270, 140);
				g.drawImage(mainExitImage, screenWidth / 3, screenHeight / 2
						- 10, Graphics.VCENTER | Graphics.HCENTER);
			}
			else {
				g.setColor(0x4097C7);
				g.fillRect(5, (screenHeight / 3), 270, 120);
				g.drawImage(exitScreenImage, screenWidth / 3, screenHeight / 2,
						Graphics.VCENTER | Graphics.HCENTER);
			}
			drawSoftKeys(g, softKeyLabels[2], softKeyLabels[3]);
			break;

		case iConstants.PAUSE:
			drawMenu(g, null, null, pauseItems);
			drawSoftKeys(g, null, softKeyLabels[1]);
			break;
		}

	}

	public final void drawBackground(Graphics g) {
		// The fill uses whatever colour was last set on `g`, before the centred background image
		// is drawn over it.
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.drawImage(menuBackground, screenWidth / 2, screenHeight / 2,
				Graphics.VCENTER | Graphics.HCENTER);
	}

	private void drawMenu(Graphics g, Image background, String title,
			String[] items) {
		drawBackground(g);
		int len = items.length;
		int pos = 0;
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM));
		// Rows are 33 apart, plus an offset `pos` that grows by 10 per row in PAUSE and by 5
		// otherwise. Main menu rows start at y 23, 61, 99, 137, 175, 213. Pause rows start at 23,
		// 66, 109, 152. `pointerPressed` tests these same bands.
		for (int i = 0; i < len; i++) {
			// In PAUSE, rows 0 and 3 use their own images; every other row uses `menuImages` at
			// the same index.
			if (state == iConstants.PAUSE && i == 0) {
				currentMenuImage = firstMenuImage;
			} else if (state == iConstants.PAUSE && i == 3) {
				currentMenuImage = main1Image;
			} else {
				currentMenuImage = menuImages[i];
			}
			if (state == iConstants.OPTION) {
				g.drawImage(titleImages[0], screenWidth / 3, 10, Graphics.TOP
						| Graphics.HCENTER);
				// Only the row whose text matches the first option item draws anything. For i = 0
				// the sound label sits at y 63 and the on/off image one row lower, at y 96.
				if (items[i].equals(optionItems[0])) {
					if (SoundManager.getInstance().isSoundOn()) {
						g.drawImage(onImage, screenWidth / 3, 33 * (i + 2) + 30,
								Graphics.TOP | Graphics.HCENTER);
					} else {
						g.drawImage(offImage, screenWidth / 3, 33 * (i + 2) + 30,
								Graphics.TOP | Graphics.HCENTER);
					}
					g.drawImage(soundImage, screenWidth / 3, 33 * (i + 1) + 30,
							Graphics.TOP | Graphics.HCENTER);
				}
			} else
				g.drawImage(currentMenuImage, screenWidth / 2 - screenWidth / 4,
						33 * (i + 1) - 10 + pos, Graphics.TOP
								| Graphics.HCENTER);
			if (state == iConstants.PAUSE) {
				pos += 10;
			} else {
				pos += 5;
			}

		}
	}

	/**
	 * Public entry point for callers outside this class to ask for a repaint.
	 */
	public final void requestRepaint() {
		repaint();
	}

	public final void run() {
		// The loop exits only when `running` is cleared on the exit path. States without a case,
		// such as MAIN_MENU, pass straight through with no sleep.
		while (running) {
			switch (state) {
			case iConstants.SPLASH:
				try {
					Thread.sleep(GameConstants.SPLASH_TIME);
					setState(iConstants.LOGO);
				} catch (Exception e) {
				}
				break;
			case iConstants.LOGO:
				try {
					// Reloaded on every LOGO pass, unlike the strings below, which the null checks
					// load only once.
					menuBackground = loadImage("menuBg");
					// Loading soft key labels and menu texts

					if (softKeyLabels == null) {
						softKeyLabels = resourceLoader
								.loadStrings("softkey");
					}
					if (pauseItems == null) {
						pauseItems = resourceLoader.loadStrings("pause");
					}
					if (mainMenuItems == null) {
						mainMenuItems = resourceLoader
								.loadStrings("mainmenu");
					}
					// Each loop pass in LOGO sleeps 50 ms and adds one tick; at LOGO_TICKS +
					// 10 ticks music starts and the main menu opens. The null checks keep strings
					// from reloading on every pass.
					if (loadTicks >= GameConstants.LOGO_TICKS + 10) {
						Thread.sleep(50);
						Thread.yield();
						SoundManager.getInstance().playBackgroundMusic(); // Play Background music
						setState(iConstants.MAIN_MENU);
					} else {
						loadTicks++;
						repaint();
						Thread.sleep(50);
						Thread.yield();
					}
				} catch (Exception e) {
				}
				break;
			case iConstants.SPRINKLE_SCREEN:
				// The level is updated only while its own state is 2. This loop adds no delay, so
				// the pace of updates is set by `update` itself.
				if (game != null && game.getState() == 2) {
					game.update();
				}
				break;
			}
		}
	}

	/**
	 * Wraps at both ends. With maxSize 5, UP from 0 gives 4 and DOWN from 4 gives 0. Callers pass
	 * a game action, which is compared with the inherited UP and DOWN constants.
	 */
	private void moveSelection(int direction, int maxSize) {
		switch (direction) {
		case UP:
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = maxSize - 1;
			}
			break;
		case DOWN:
			selectedIndex++;
			if (selectedIndex == maxSize) {
				selectedIndex = 0;
			}
			break;
		}
		repaint();
	}

	public final void keyPressed(int keyCode) {
		if (!ready) {
			return;
		}
		int gameAction = getGameAction(keyCode);
		switch (state) {
		case iConstants.LOGO:
			// Jumps the counter to its limit, so the next LOGO pass starts the music and opens the
			// main menu.
			loadTicks = GameConstants.LOGO_TICKS + 10;
			break;
		case iConstants.MAIN_MENU:
			setPreviousState(state);
			// Key 5 is tested by key code as well, so the KEY_NUM5 replays from `pointerPressed`
			// select here whatever `getGameAction` returns for it.
			if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				switch (selectedIndex) {
				case 0:
					System.gc(); // Calling Garbage Collector
					game = null;
					// A new level is made on every start. The canvas state changes first, then the
					// level is put into its state 1.
					game = new LevelScreen(this);
					selectedIndex = 0;
					setState(iConstants.SPRINKLE_SCREEN);
					game.setState((byte) 1);
					break;
				case 1:
					selectedIndex = 0;
					// Option strings are loaded on each entry and set to null when leaving the
					// option screen.
					optionItems = resourceLoader.loadStrings("option");
					setState(iConstants.OPTION);
					break;
				case 2:
					selectedIndex = 0;
					setState(iConstants.SCOREBOARD);
					break;
				case 3:
					selectedIndex = 0;
					aboutLines = resourceLoader.loadStrings("about");
					setState(iConstants.ABOUT);
					break;
				case 4:
				// Items 4 and 5 both open the exit screen with index 0, so confirming there quits
				// the application.
				case 5:
					selectedIndex = 0;
					setState(iConstants.EXIT_SCREEN);
					break;
				}
				// Overrides the `setPreviousState` call at the top of this case, so any screen
				// opened from here returns to MAIN_MENU.
				setPreviousState(iConstants.MAIN_MENU);
			} else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
				moveSelection(gameAction, mainMenuItems.length);
			}
			break;
		case iConstants.OPTION:
			if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				switch (selectedIndex) {
				case 0:
					// The new setting is written straight to record 1, so it survives a restart.
					// "1" also starts the music; "0" stops it.
					SoundManager.getInstance().toggleSound();
					if (SoundManager.getInstance().isSoundOn()) {
						SoundManager.getInstance().playBackgroundMusic();
						soundStore.open("SprinkleSound");
						soundStore.setRecord(1, "1");
						soundStore.close();
					} else {
						SoundManager.getInstance().stopSound();
						soundStore.open("SprinkleSound");
						soundStore.setRecord(1, "0");
						soundStore.close();
					}
					break;
				case 1:
					midlet.changeVibrationStatus();
					midlet.vibration();
					break;
				}
				repaint();
			} else if (keyCode == -7) {
				selectedIndex = 0;
				// `previousState` is read before it is cleared, so these two calls must stay in
				// this order. The target is MAIN_MENU or PAUSE, depending on where the option
				// screen was opened.
				setState(previousState);
				setPreviousState(iConstants.NULL);
				optionItems = null;
			} else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
				moveSelection(gameAction, optionItems.length);
			}
			break;
		case iConstants.SCOREBOARD:
		case iConstants.ABOUT:
			if (keyCode == -7) {
				if (aboutLines != null) {
					aboutLines = null;
				}
				setState(previousState);
				setPreviousState(iConstants.NULL);
			}
			break;
		case iConstants.EXIT_SCREEN: {
			// Confirmation comes from key code -6, or from FIRE when the key is not 5.
			if (keyCode == -6
					|| (gameAction == Canvas.FIRE && keyCode != Canvas.KEY_NUM5)) {
				// Index 0 quits: the level is unloaded, the `run` loop is stopped and the MIDlet
				// exits. The return skips the repaint below.
				if (selectedIndex == 0) {
					if (game != null) {
						game.unloadLevel();
					}
					running = false;
					midlet.exitApp();
					return;
				} else {
					// A non-zero index coming from play or pause drops the level and goes back to
					// the main menu. From other screens nothing changes here.
					if (previousState == iConstants.PAUSE
							|| previousState == iConstants.SPRINKLE_SCREEN) {
						gamePaused = false;
						game.unloadLevel();
						game = null;
						selectedIndex = 0;
						setState(iConstants.MAIN_MENU);
						setPreviousState(iConstants.NULL);
					}
				}
			} else if (keyCode == -7) {
				selectedIndex = 0;
				setState(previousState);
				setPreviousState(iConstants.NULL);
			}
			repaint();
		}
			break;
		case iConstants.SPRINKLE_SCREEN:
			// During play, raw key codes go to the level and this class does not interpret them.
			game.onKeyPressed(keyCode);
			repaint();
			break;
		case iConstants.PAUSE: {
			if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				switch (selectedIndex) {
				case 0:
					selectedIndex = 0;
					// Resuming sets MAIN_MENU as the previous state, stops the current sound and
					// plays sound 2.
					gamePaused = false;
					setState(iConstants.SPRINKLE_SCREEN);
					setPreviousState(iConstants.MAIN_MENU);
					SoundManager.getInstance().stopSound();
					SoundManager.getInstance().playSound(2);
					break;
				case 1:
					selectedIndex = 0;
					optionItems = resourceLoader.loadStrings("option");
					setState(iConstants.OPTION);
					setPreviousState(iConstants.PAUSE);
					break;
				case 2:
					selectedIndex = 0;
					setState(iConstants.SCOREBOARD);
					setPreviousState(iConstants.PAUSE);
					break;
				case 3:
					// `selectedIndex` is left at 3, so the exit screen draws the taller panel and
					// confirming returns to the main menu.
					System.gc(); // GC
					setState(iConstants.EXIT_SCREEN);
					setPreviousState(iConstants.PAUSE);
					break;
				}
			} else if (keyCode == -7) {
				// `selectedIndex` keeps the current pause selection. If it is 0, confirming on the
				// exit screen quits the application; otherwise confirming returns to the main
				// menu.
				setPreviousState(iConstants.PAUSE);
				setState(iConstants.EXIT_SCREEN);
			} else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
				moveSelection(gameAction, pauseItems.length);
			}
		}
			break;
		}
	}

	public final void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
		g.setColor(0xffffff);
		// Labels are matched case-insensitively: Select or Yes gives image 1, Exit or No image 0,
		// Pause image 2, Back image 3, Clear image 4. A label with no match, or whose image is
		// null, leaves the image field as the last call set it.
		if (leftLabel != null) {
			if (softKeyImages[1] != null
					&& (leftLabel.equalsIgnoreCase("Select") || leftLabel
							.equalsIgnoreCase("Yes"))) { // for Select
				leftSoftKeyImage = softKeyImages[1];
			} else if (softKeyImages[0] != null
					&& (leftLabel.equalsIgnoreCase("Exit") || leftLabel
							.equalsIgnoreCase("No"))) { // for exit
				leftSoftKeyImage = softKeyImages[0];
			} else if (softKeyImages[2] != null
					&& leftLabel.equalsIgnoreCase("Pause")) { // for Pause
				leftSoftKeyImage = softKeyImages[2];
			} else if (softKeyImages[3] != null
					&& leftLabel.equalsIgnoreCase("Back")) { // for Back
				leftSoftKeyImage = softKeyImages[3];
			} else if (softKeyImages[4] != null
					&& leftLabel.equalsIgnoreCase("Clear")) {
				leftSoftKeyImage = softKeyImages[4];
			}
		} else {
			leftSoftKeyImage = null;
		}
		if (rightLabel != null) {
			if (softKeyImages[1] != null
					&& (rightLabel.equalsIgnoreCase("Select") || rightLabel
							.equalsIgnoreCase("Yes"))) { // for Select
				rightSoftKeyImage = softKeyImages[1];
			} else if (softKeyImages[0] != null
					&& (rightLabel.equalsIgnoreCase("Exit") || rightLabel
							.equalsIgnoreCase("No"))) { // for exit
				rightSoftKeyImage = softKeyImages[0];
			} else if (softKeyImages[2] != null
					&& rightLabel.equalsIgnoreCase("Pause")) { // for Pause
				rightSoftKeyImage = softKeyImages[2];
			} else if (softKeyImages[3] != null
					&& rightLabel.equalsIgnoreCase("Back")) { // for Back
				rightSoftKeyImage = softKeyImages[3];
			} else if (softKeyImages[4] != null
					&& rightLabel.equalsIgnoreCase("Clear")) {
				rightSoftKeyImage = softKeyImages[4];
			}
		} else {
			rightSoftKeyImage = null;
		}
		g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
				Font.SIZE_MEDIUM));
		if (leftSoftKeyImage != null) {
			// On the exit screen the keys sit at x 15 and 265, with their bottom edge at
			// screenHeight / 3 + 110, matching the touch areas tested in `pointerPressed`.
			if (state == iConstants.EXIT_SCREEN) {
				g.drawImage(leftSoftKeyImage, 15, screenHeight / 3 + 110,
						Graphics.BOTTOM | Graphics.LEFT);

			} else {
				g.drawImage(leftSoftKeyImage, 5, screenHeight - 5,
						Graphics.BOTTOM | Graphics.LEFT);
			}

		}
		if (rightSoftKeyImage != null) {

			if (state == iConstants.EXIT_SCREEN) {
				g.drawImage(rightSoftKeyImage, 265, screenHeight / 3 + 110,
						Graphics.BOTTOM | Graphics.RIGHT);

			} else {
				g.drawImage(rightSoftKeyImage, screenWidth - 5, screenHeight - 5,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/**
	 * This method is called every time the user touches the display with a clear
	 * stylus.
	 * 
	 */
	protected final void pointerPressed(int x, int y) {
		// Coordinates are made non-negative before any hit test.
		x = Math.abs(x);
		y = Math.abs(y);
		if (!ready) {
			return;
		}
		if (state == iConstants.MAIN_MENU) {
			// Row 0 uses a fixed x range of 10 to 190. The other rows are centred on screenWidth /
			// 4 plus or minus 60; for a width of 240 that is x between 0 and 120, exclusive.
			if (x < 190 && x > 10 && y < 60 && y > 25) {
				selectedIndex = 0;
				keyPressed(Canvas.KEY_NUM5);

			} else if (x < (screenWidth / 2 - screenWidth / 4) + 60
					&& x > (screenWidth / 2 - screenWidth / 4) - 60 && y < 95
					&& y > 60) {
				selectedIndex = 1;
				keyPressed(Canvas.KEY_NUM5);
			} else if (x < (screenWidth / 2 - screenWidth / 4) + 60
					&& x > (screenWidth / 2 - screenWidth / 4) - 60 && y < 135
					&& y > 95) {
				selectedIndex = 2;
				keyPressed(Canvas.KEY_NUM5);
			} else if (x < (screenWidth / 2 - screenWidth / 4) + 60
					&& x > (screenWidth / 2 - screenWidth / 4) - 60 && y < 175
					&& y > 135) {
				selectedIndex = 3;
				keyPressed(Canvas.KEY_NUM5);
			} else if (x < (screenWidth / 2 - screenWidth / 4) + 60
					&& x > (screenWidth / 2 - screenWidth / 4) - 60 && y < 215
					&& y > 175) {
				selectedIndex = 4;
				keyPressed(Canvas.KEY_NUM5);
			} else if (x < (screenWidth / 2 - screenWidth / 4) + 60
					&& x > (screenWidth / 2 - screenWidth / 4) - 60 && y < 255
					&& y > 215) {
				selectedIndex = 5;
				keyPressed(Canvas.KEY_NUM5);
			}
		} else if (state == iConstants.PAUSE) {
			if (x < 190 && x > 10 && y < 60 && y > 25) {
				selectedIndex = 0;
				keyPressed(Canvas.KEY_NUM5);
			} else if (x < 190 && x > 10 && y < 100 && y > 65) {
				selectedIndex = 1;
				keyPressed(Canvas.KEY_NUM5);
			} else if (x < 190 && x > 10 && y < 145 && y > 105) {
				selectedIndex = 2;
				keyPressed(Canvas.KEY_NUM5);
			} else if (x < 190 && x > 10 && y < 185 && y > 150) {
				selectedIndex = 3;
				keyPressed(Canvas.KEY_NUM5);
			}
		} else if (state == iConstants.OPTION) {
			// Only the sound row is hit-tested on the option screen; other option items are
			// reachable by key only.
			if ((x < (screenWidth / 8 + screenWidth / 2) - 20 && x > (screenWidth / 8)
					&& y < (screenHeight / 2) + 20 && y > (screenHeight / 2) - 45)) {
				selectedIndex = 0;
				keyPressed(Canvas.KEY_NUM5);
			}
		}

		else if (state == iConstants.SPRINKLE_SCREEN) {
			if (game != null) {
				game.onPointerPressed(x, y);
			}
		}
		// This reads `state` after any change made above, so a tap that has just opened the exit
		// screen is tested again against that screen's soft key areas.
		if (state == iConstants.EXIT_SCREEN) {
			if (y > (screenHeight / 3) + 110 - 30
					&& y < (screenHeight / 3) + 110) {
				if (x < 45 && x > 15) {
					keyPressed(-6);
				} else if (x > 235 && x < 265) {
					keyPressed(-7);
				}
			}
		}

		else {
			// The soft key strip is the bottom 25 pixels. For a width of 240, x below 30 sends -6
			// and x above 210 sends -7.
			if (y > screenHeight - 25) {
				if (x < screenWidth / 8) {
					keyPressed(-6);
				} else if (x > (screenWidth - screenWidth / 8)) {
					keyPressed(-7);
				}
			}
		}
	}

	/**
	 * This method is called every time the user stops touching the display
	 * after having clearly hit it.
	 * 
	 */
	protected final void pointerReleased(int x, int y) {
		x = Math.abs(x);
		y = Math.abs(y);
		if (!ready) {
			return;
		}
		// Releases in the soft key strip are ignored, because `pointerPressed` already handled
		// them.
		if (y > screenHeight - 25) {
			return;
		}
		if (state == iConstants.LOGO) {
			if (x < 240 && x > 0 && y < 320 && y > 0) {
				// Sets the counter to LOGO_TICKS rather than the limit, so 10 more passes of about
				// 50 ms each run before the menu opens.
				loadTicks = GameConstants.LOGO_TICKS;
			}
		} else {
			if (state == iConstants.SPLASH) {
				try {
					// Releasing on the splash screen blocks the event thread for SPLASH_TIME
					// before showing the logo.
					Thread.sleep(GameConstants.SPLASH_TIME);
					setState(iConstants.LOGO);

				} catch (Exception e) {
				}
			} else if (state == iConstants.SPRINKLE_SCREEN && game != null && game.getState() == 2) {
				// function for pointerReleased
				game.releaseInput();
			}
		}

	}

	/**
	 * This method is called every time the user slides the pointer across the
	 * touch-enabled display maintaining contact with it and with no time limits
	 * between each movement.
	 * 
	 */
	protected final void pointerDragged(int x, int y) {
		// Unlike press and release, drag coordinates are passed on without taking absolute values.
		if (!ready) {
			return;
		}
		if (state == iConstants.SPRINKLE_SCREEN && game != null && game.getState() == 2) {
			// function for pointerDragged
			game.onPointerDragged(x, y);
		}

	}

	/**
	 * Music restarts only if the canvas was hidden and is past the splash and logo screens.
	 */
	public final void showNotify() {
		if (hidden) {
			if (state != iConstants.SPLASH && state != iConstants.LOGO) {
				SoundManager.getInstance().playBackgroundMusic();
			}
			hidden = false;
			repaint();
		}
	}

	public final void hideNotify() {
		if (!hidden) {
			hidden = true;
			// Hiding during active play switches to PAUSE. `previousState` is not changed here.
			if (state == iConstants.SPRINKLE_SCREEN && game.getState() == 2) {
				setState(iConstants.PAUSE);
			}
			if (state != iConstants.SPLASH && state != iConstants.LOGO) {
				SoundManager.getInstance().stopSound();
			}
			repaint();
		}
	}

	/**
	 * Replays a code through `keyPressed` only during active play, where it reaches `onKeyPressed`
	 * as a key code.
	 */
	public final void forwardKey(int gameAction) {
		if (state == iConstants.SPRINKLE_SCREEN && game.getState() == 2) {
			keyPressed(gameAction);
		}
	}
}

/**
 * Byte codes for the canvas states; the values of `state` and `previousState` come from here.
 */
class iConstants {
	// Game state constants
	public static final byte SPLASH = 0;
	public static final byte LOGO = 1;
	public static final byte MAIN_MENU = 2;
	public static final byte SPRINKLE_SCREEN = 3;
	public static final byte OPTION = 4;
	public static final byte SCOREBOARD = 5;
	public static final byte ABOUT = 6;
	public static final byte EXIT_SCREEN = 7;
	public static final byte PAUSE = 8;
	/**
	 * Marks no state: it is the initial value of both state fields, and the value `previousState`
	 * is reset to after going back. Neither `paint` nor `run` has a case for it.
	 */
	public static final byte NULL = -1;

}
