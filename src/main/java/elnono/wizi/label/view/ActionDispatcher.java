package elnono.wizi.label.view;

import elnono.wizi.ui.MapScreen;

public final class ActionDispatcher {

	/**
	 * Actions other than 3 and 4 are ignored.
	 */
	public static void dispatch(int action) {
		switch (action) {
		case 3:
			MapScreen.fadeFrame();
			break;
		case 4:
			MapScreen.stopTransition();
			break;
		}
	}
}
