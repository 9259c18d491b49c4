package elnono.wizi.ui.dialog;

/**
 * Callback for item selection
 */
public abstract interface ItemListener
{
	/**
	 * Called with the id of the chosen item.
	 */
	public abstract void onItemSelected(int id);
}
