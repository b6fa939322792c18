package unnamed;

/**
 * Timings of the start screens.
 */
final class GameConstants {
	/** How long the splash screen shows, in ms. */
	static final int SPLASH_TIME = 2000;
	/** Logo ticks of 50 ms before the main menu (ten more are added on top). */
	static final int LOGO_TICKS = 30;
}
