package unnamed;

/**
 * The per-object behaviour hook that the readers take. The game hands none in, so every object's
 * modifier stays null.
 */
public interface Modifier {

   Modifier copy();

   Modifier create();
}
