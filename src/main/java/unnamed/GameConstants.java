package unnamed;

/**
 * Timings of the start screens.
 */
final class GameConstants {
	/** How long the splash screen shows, in ms. */
	static final int TIME_INTERVAL_A = 2000;
	/** Logo ticks of 50 ms before the main menu (ten more are added on top). */
	static final int TIME_INTERVAL_B = 30;
}
