package elnono.wizi.label.view;

import elnono.wizi.ui.MapScreen;

public final class ActionDispatcher {

	/**
	 * States other than 3 and 4 are ignored.
	 */
	public static void dispatch(int newState) {
		switch (newState) {
		case 3:
			MapScreen.fadeFrame();
			break;
		case 4:
			MapScreen.stopTransition();
			break;
		}
	}
}
