package elnono.wizi.ui.dialog;

/**
 * Callback invoked with the result of a dialog, the button chosen.
 */
public interface SelectionListener {
    /**
     * Called on a selection
     */
    public void onSelect(int result);
}
