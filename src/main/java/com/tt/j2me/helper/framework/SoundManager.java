package com.tt.j2me.helper.framework;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.SoundPaths;

/**
 * Plays the game's tracks (SoundPaths: 0 background music, 1 lost, 2 level). Sound starts on.
 * Where the phone has no player for a track, the game goes on silently.
 */
public final class SoundManager {
	/** Set while a track is playing. */
	public static boolean active = false;
	/**
	 * One manager for the whole game, made on first use.
	 */
	private static SoundManager instance;
	private Canvas canvas;
	private boolean soundOn = true;
	private Player player;

	public static synchronized SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	public void setCanvas(Canvas canvas) {
		this.canvas = canvas;
	}

	public void toggleSound() {
		soundOn = !soundOn;
	}

	public boolean isSoundOn() {
		return soundOn;
	}

	public void playBackgroundMusic() {
		playSound(0);
	}

	public void playSound(int index) {
		// The current track always stops first, so at most one plays at a time, even when sound is
		// off.
		stopSound();
		if (!soundOn) {
			return;
		}
		try {
			InputStream in = getClass().getResourceAsStream(SoundPaths.SOUND_PATHS[index]);
			// If the player cannot be made, the exception is printed and active stays false.
			player = Manager.createPlayer(in, "audio/amr");
			if (player != null) {
				if (index == 0) {
					// A loop count of -1 repeats the background music until stopSound.
					player.setLoopCount(-1);
				}
				player.start();
				active = true;
			}
		} catch (Exception e) {
			System.out.println("Exception in playing sound " + index + ": " + e);
		}
	}

	public void stopSound() {
		if (player != null) {
			try {
				player.stop();
				player.close();
			} catch (Exception e) {
			}
			player = null;
		}
		active = false;
	}
}
