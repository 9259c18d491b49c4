package elnono.wizi.controller;

/**
 * Listener handle given to AppController.setListener; holds nothing.
 */
public final class Screen {
	public Screen(int id) {
	}
}
