/*
 * Holds the resource paths of three AMR sound files in one shared array.
 */
package unnamed;

public final class SoundPaths {

   public static final String[] SOUND_PATHS = new String[]{"/media/backgrnd.amr", "/media/lost.amr", "/media/pond2.amr"};
}
