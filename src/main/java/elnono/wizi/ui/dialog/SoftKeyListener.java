package elnono.wizi.ui.dialog;

/**
 * Callback for soft key selection
 */
public abstract interface SoftKeyListener
{
	/**
	 * SoftKeyBar.handleKey passes 0 for the left key and 1 for the right key.
	 */
	public abstract void onSoftKey(int key);
}
