package com.tt.j2me.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.SprinkleCanvas;

/**
 * The MIDlet the phone starts: it creates the game canvas once, shows it, and quits on exitApp.
 */
public class TTAppMIDlet extends MIDlet {
	private SprinkleCanvas canvas;
	// The options screen's second item switches this; vibration() obeys it.
	private boolean vibrationOn = true;

	protected void startApp() {
		// startApp runs again after a pause. The canvas is made only the first time, so the game's
		// state survives.
		if (canvas == null) {
			canvas = new SprinkleCanvas(this);
		}
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exitApp() {
		// destroyApp is called here because notifyDestroyed does not call it.
		destroyApp(true);
		notifyDestroyed();
	}

	public void changeVibrationStatus() {
		vibrationOn = !vibrationOn;
	}

	public void vibration() {
		if (vibrationOn) {
			// Vibrates for 200 ms.
			Display.getDisplay(this).vibrate(200);
		}
	}
}
