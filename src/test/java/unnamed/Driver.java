package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator with no display and sends it a user's input.
 */
final class Driver {
	/**
	 * One MIDlet is shared by all test classes. start is synchronized and launches it only once.
	 */
	static SprinkleCanvas canvas;

	static synchronized void start() throws InterruptedException {
		if (canvas == null) {
			// The 320 x 240 screen must match the sizes used in frame and pixels.
			Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
					"--resizableDevice", "320", "240", "com.tt.j2me.main.TTAppMIDlet"});
			// Waits up to ten seconds for the MIDlet's first screen.
			for (int i = 0; i < 1000 && display().getCurrent() == null; i++) {
				Thread.sleep(10);
			}
			canvas = (SprinkleCanvas) display().getCurrent();
		}
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Input is queued to the emulator's event thread: waits until the queue has passed it. */
	static void sync() throws InterruptedException {
		final Object done = new Object();
		final boolean[] passed = {false};
		// The lock is taken before queueing, so the runnable's notify can't come before the wait.
		// The flag covers wakeups that come early and each 5-second timeout.
		synchronized (done) {
			display().getDisplay().callSerially(new Runnable() {
				public void run() {
					synchronized (done) {
						passed[0] = true;
						done.notifyAll();
					}
				}
			});
			while (!passed[0]) {
				done.wait(5000);
			}
		}
	}

	static void key(int code) throws InterruptedException {
		display().keyPressed(code);
		sync();
	}

	static void press(int x, int y) throws InterruptedException {
		display().pointerPressed(x, y);
		sync();
	}

	static void tap(int x, int y) throws InterruptedException {
		// Press and release are queued together and then synced once.
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		sync();
	}

	/** Waits up to ten seconds for the canvas to reach the state. */
	static void await(int state) throws InterruptedException {
		for (int i = 0; i < 1000 && canvas.getState() != state; i++) {
			Thread.sleep(10);
		}
		// Checked again after the loop, so a timeout fails with the state seen.
		if (canvas.getState() != state) {
			throw new AssertionError("canvas state " + canvas.getState() + ", not " + state);
		}
	}

	/** Renders a frame; drawing a missing image would throw. */
	static Image frame() {
		Image image = Image.createImage(320, 240);
		canvas.paint(image.getGraphics());
		return image;
	}

	/** How many pixels of a rendered frame have the colour. */
	static int pixels(int rgb) {
		int[] pixels = new int[320 * 240];
		frame().getRGB(pixels, 0, 320, 0, 0, 320, 240);
		int count = 0;
		for (int i = 0; i < pixels.length; i++) {
			// Alpha is masked off, so only the colour counts.
			if ((pixels[i] & 0xFFFFFF) == rgb) {
				count++;
			}
		}
		return count;
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField finds only fields declared in the owner's own class, not inherited
		// ones.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}
}
