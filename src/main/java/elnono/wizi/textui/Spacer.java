package elnono.wizi.textui;

/**
 * A {@link Widget} that shows up as empty space. It's main purpose is positioning of other
 * Widgets by specifying empty white space around them.
 */
public final class Spacer extends Widget {
    /** Creates and initializes a spacer of the specified height. */
    public Spacer(int height) {
        // Only the height matters: the list advances by it when laying out items.
        this.height = height;
    }

}
