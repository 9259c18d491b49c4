package elnono.wizi;

import javax.microedition.midlet.MIDlet;

import elnono.wizi.controller.AppController;
import elnono.wizi.controller.Agent;
import elnono.wizi.controller.GuiController;
import elnono.wizi.controller.Screen;
import elnono.wizi.core.AppService;
import elnono.wizi.core.ImageCache;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.core.Log;
import elnono.wizi.core.PlatformHelper;

public class Wizi extends MIDlet {
	private boolean started;

	/**
	 * A resume after pauseApp calls this again and keeps the running session. Order matters here.
	 * AppService.create must precede setController, and detectPlatform must precede any
	 * PlatformHelper value lookup, since those fail while no handler is chosen.
	 */
	public void startApp() {
		if (started) {
			return;
		}
		started = true;
		AppService.create();
		AppService.version = AppService.V1_1;
		GuiController gui = new GuiController(this);
		AppService.instance.setController(gui);
		LocaleBundle.instance = new LocaleBundle();
		LocaleBundle.instance.loadSystemLocale();
		ImageCache.create();
		gui.showSplash();
		PlatformHelper.create();
		PlatformHelper.detectPlatform();
		StringBuffer startMessage = new StringBuffer(200);
		startMessage.append("Starting App\n").append("Platform: ").append(
				System.getProperty("microedition.platform")).append("\n")
				.append("Wizi Version: ").append(AppService.getVersionInfo())
				.append("\n");
		// If the property is absent, StringBuffer appends the text "null".
		startMessage.append(System.getProperty("com.nokia.mid.cellid"))
				.append("\n");
		Log.info(startMessage.toString());
		AppController.createInstance();
		AppController.instance.setListener(new Screen(25));
		Agent.instance = new Agent();
		gui.getSplashScreen();
		AppController.instance.flowAction(1);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		System.gc();
		notifyDestroyed();
	}
}
