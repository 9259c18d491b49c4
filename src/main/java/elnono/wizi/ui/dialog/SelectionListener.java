package elnono.wizi.ui.dialog;

/**
 * Callback invoked with the index of the chosen entry.
 */
public interface SelectionListener {
    /**
     * Called on a selection
     */
    public void onSelect(int index);
}
