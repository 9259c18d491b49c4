package elnono.wizi.controller;

import javax.microedition.lcdui.Display;

import elnono.wizi.Wizi;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.core.Log;
import elnono.wizi.textui.OptionPicker;
import elnono.wizi.ui.AskLocationScreen;
import elnono.wizi.ui.EditPlaceScreen;
import elnono.wizi.ui.EulaScreen;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.LoadingCanvas;
import elnono.wizi.ui.InviteScreen;
import elnono.wizi.ui.MapScreen;
import elnono.wizi.ui.MessageScreen;
import elnono.wizi.ui.PlacesScreen;
import elnono.wizi.ui.SharePlaceScreen;
import elnono.wizi.ui.ShareLocationScreen;
import elnono.wizi.ui.ShutdownScreen;
import elnono.wizi.ui.SignInScreen;
import elnono.wizi.ui.SplashScreen;
import elnono.wizi.ui.dialog.AlertDialog;
import elnono.wizi.ui.dialog.MessageBox;

/**
 * Holds one instance per screen and switches the Display between them. Each show method records
 * the old state, shows the new screen, then releases the old one, using the state codes listed
 * below.
 */
public final class GuiController
{
	private Wizi			midlet;

	private Display				display;

	private SplashScreen		splashScreen = null;

	private SignInScreen	listScreen = null;

	private FriendsScreen		gameScreen = null;

	private PlacesScreen		secondaryScreen = null;

	private MapScreen		formScreen = null;

	private EulaScreen	settingsScreen = null;

	private MessageScreen		eventScreen = null;

	private AlertDialog				alertDialog = null;

	private InviteScreen			menuScreen = null;

	private AskLocationScreen			aboutScreen = null;

	private MessageBox				messageBox = null;

	private OptionPicker				alertBox = null;

	private LoadingCanvas			loadingScreen = null;

	private SharePlaceScreen				pageScreen = null;

	private ShareLocationScreen			optionsScreen = null;

	private EditPlaceScreen				helpScreen;

	// screen states: 1 splash, 2 settings, 3 list, 4 main, 5 secondary, 6 form, 7 event,
	// 8 menu, 9 about, 10 loading, 11 page, 13 options, 14 help
	private int							currentState;

	private int							previousState;

	private int									alertMode = 0;

	public final int getCurrentState()
	{
		return currentState;
	}

	/**
	 * Releases every screen that has a release hook, stops the loading screen and detaches the
	 * dialog listeners so their callbacks stop. It then nulls all references, so the getters and
	 * create methods build fresh instances afterwards.
	 */
	public final void disposeScreens()
	{
		if(splashScreen != null)
		{
			splashScreen.release();
		}
		splashScreen = null;
		if(this.listScreen != null)
		{
			this.listScreen.release();
		}
		this.listScreen = null;
		secondaryScreen = null;
		if(gameScreen != null)
		{
			gameScreen.closeMenus();
		}
		gameScreen = null;
		formScreen = null;
		if(eventScreen != null)
		{
			eventScreen.release();
		}
		eventScreen = null;
		if(settingsScreen != null)
		{
			settingsScreen.release();
		}
		settingsScreen = null;
		if(menuScreen != null)
		{
			menuScreen.release();
		}
		menuScreen = null;
		if(alertBox != null)
		{
			alertBox.clearListener();
		}
		alertBox = null;
		if(messageBox != null)
		{
			messageBox.clearController();
		}
		messageBox = null;
		if(alertDialog != null)
		{
			alertDialog.clearListener();
		}
		alertDialog = null;
		if(aboutScreen != null)
		{
			aboutScreen.release();
		}
		aboutScreen = null;
		if(pageScreen != null)
		{
			pageScreen.release();
		}
		pageScreen = null;
		if(optionsScreen != null)
		{
			optionsScreen.release();
		}
		optionsScreen = null;
		if(this.helpScreen != null)
		{
			this.helpScreen.release();
		}
		this.helpScreen = null;
		if(loadingScreen != null)
		{
			loadingScreen.stop();
		}
		loadingScreen = null;
	}

	/**
	 * MessageBox callback. In states 4 and 5 the host screen's menu or popup is closed first. Code
	 * 100 only has an effect in alertMode 2.
	 */
	public final void onAlertResult(int code)
	{
		if(currentState == 4)
		{
			gameScreen.closeActionMenu();
		}
		else if(currentState == 5)
		{
			secondaryScreen.dismissPopup();
		}
		if(this.alertMode == 1)
		{
			// just closing it..return code always 1
			// do nothing
		}
		else if(this.alertMode == 2)
		{
			// check response
			if(code == 100)
			{
				// flowAction(7) runs only if platformRequest returned. Any exception from either
				// call is logged and swallowed.
				try
				{
					this.midlet.platformRequest(LocaleBundle.instance.getLabel("Common.NewVersion.Java.Link"));
					AppController.instance.flowAction(7);
				}
				catch(Exception e)
				{
					Log.debug("GuiControlerSTD.onAlertBoxSelected() :" + e.getMessage());
				}
			}
			else
			{
				// do nothing
			}
		}
	}

	/**
	 * OptionPicker callback, so alertBox must be set. The picker is detached before its popup is
	 * closed, and the state-to-screen mapping must match showAlertBox.
	 */
	public final void onAlertDialogDone(int code)
	{
		this.alertBox.clearListener();
		this.alertBox = null;
		if(currentState == 2)
		{
			settingsScreen.closePopup();
		}
		else if(currentState == 3)
		{
			listScreen.closePopup();
		}
		else if(currentState == 8)
		{
			menuScreen.clearOverlay();
		}
		else if(currentState == 11)
		{
			pageScreen.closePopup();
		}
		else if(this.currentState == 13)
		{
			this.optionsScreen.closePopup();
		}
		else if(currentState == 14)
		{
			this.helpScreen.closePopup();
		}
		if(this.alertMode == 1)
		{
			// just closing it..return code always 1
			// do nothing
		}
		else if(this.alertMode == 2)
		{
			// check response
			if(code == 100)
			{
				// 100 is the Yes option added in showNewVersionAlert. flowAction(7) runs only if
				// platformRequest returned.
				try
				{
					this.midlet.platformRequest(LocaleBundle.instance.getLabel("Common.NewVersion.Java.Link"));
					AppController.instance.flowAction(7);
				}
				catch(Exception e)
				{
					Log.debug("GuiControlerSTD.onAlertDialogSelected() :" + e.getMessage());
				}
			}
			else
			{
				// do nothing
			}
		}
	}

	/**
	 * Failures are logged and not passed to the caller.
	 */
	public final void openUrl(String url)
	{
		try
		{
			this.midlet.platformRequest(url);
		}
		catch(Exception e)
		{
			Log.debug("WsServiceRest.openUrl() :" + e.getMessage());
		}
	}

	public GuiController(Wizi midlet)
	{
		this.midlet = midlet;
		display = Display.getDisplay(midlet);
	}

	public final void showAlertBox(String text)
	{
		/*
		 * displays the alert box dependant on the state- generally can be one of 2 screens
		 */
		Log.debug("### Entering GuiControlerSTD.showAlertbox ###");
		// States 4 and 5 use a MessageBox sized to the game screen, so gameScreen must exist even
		// in state 5.
		if(this.currentState == 4 || this.currentState == 5)
		{
			this.messageBox = new MessageBox(this.gameScreen.getWidth(), this.gameScreen.getHeight());
			this.messageBox.setText(text);
			this.messageBox.setController(this);
			this.messageBox.addOption("OK", 1, true);
			this.alertMode = 1;
			if(this.currentState == 4)
			{
				this.gameScreen.setActionMenu(messageBox);
			}
			else if(this.currentState == 5)
			{
				this.secondaryScreen.showPopup(messageBox);
			}
		}
		else
		{
			// Other states use an OptionPicker popup. In states with no popup host it is dropped,
			// and the text is never shown.
			this.alertBox = new OptionPicker(text);
			this.alertBox.setListener(this);
			this.alertBox.addOption("OK", 1, true);
			this.alertMode = 1;
			if(this.currentState == 2)
			{
				this.settingsScreen.showPopup(this.alertBox);
			}
			else if(this.currentState == 3)
			{
				this.listScreen.showPopup(alertBox);
			}
			else if(this.currentState == 8)
			{
				this.menuScreen.setOverlay(alertBox);
			}
			else if(this.currentState == 11)
			{
				this.pageScreen.showPopup(alertBox);
			}
			else if(this.currentState == 13)
			{
				this.optionsScreen.showPopup(this.alertBox);
			}
			else if(this.currentState == 14)
			{
				this.helpScreen.showPopup(this.alertBox);
			}
			else
			{
				// no screen to show it on
				this.alertBox.clearListener();
				this.alertBox = null;
			}
		}
	}

	public final int getPreviousState()
	{
		return previousState;
	}

	/**
	 * Called after display.setCurrent, so the outgoing screen is released only once it has been
	 * replaced. States 4, 5 and 6 are not released here; those screens persist and are refreshed
	 * instead. The reference for previousState must be non-null. State 10 is stopped rather than
	 * released.
	 */
	private void releasePreviousScreen()
	{
		switch(previousState)
		{
			case 1:
			{
				this.splashScreen.release();
				this.splashScreen = null;
				break;
			}
			case 7:
			{
				this.eventScreen.release();
				this.eventScreen = null;
				break;
			}
			case 9:
			{
				this.aboutScreen.release();
				this.aboutScreen = null;
				break;
			}
			case 2:
			{
				this.settingsScreen.release();
				this.settingsScreen = null;
				break;
			}
			case 8:
			{
				this.menuScreen.release();
				this.menuScreen = null;
				break;
			}
			case 3:
			{
				this.listScreen.release();
				this.listScreen = null;
				break;
			}
			case 10:
			{
				this.loadingScreen.stop();
				this.loadingScreen = null;
				break;
			}
			case 11:
			{
				this.pageScreen.release();
				this.pageScreen = null;
				break;
			}
			case 13:
			{
				this.optionsScreen.release();
				this.optionsScreen = null;
				break;
			}
			case 14:
			{
				this.helpScreen.release();
				this.helpScreen = null;
				break;
			}
		}
	}

	public final ShareLocationScreen getOptionsScreen()
	{
		if(this.optionsScreen == null)
		{
			this.optionsScreen = new ShareLocationScreen();
		}
		return this.optionsScreen;
	}

	public final SignInScreen getListScreen()
	{
		if(this.listScreen == null)
		{
			this.listScreen = new SignInScreen();
		}
		return this.listScreen;
	}

	/**
	 * When recreate is true, the instance is replaced without releasing the old one.
	 */
	public final FriendsScreen getGameScreen(boolean recreate)
	{
		if(this.gameScreen == null || recreate)
		{
			this.gameScreen = new FriendsScreen();
		}
		return this.gameScreen;
	}

	public final PlacesScreen getSecondaryScreen(boolean recreate)
	{
		if(this.secondaryScreen == null || recreate)
		{
			this.secondaryScreen = new PlacesScreen();
		}
		return this.secondaryScreen;
	}

	public final MapScreen getFormScreen(boolean recreate)
	{
		if(this.formScreen == null || recreate)
		{
			this.formScreen = new MapScreen();
		}
		return this.formScreen;
	}

	/**
	 * The create methods always replace the instance. They must run before the matching show
	 * method, which shows whatever reference is held.
	 */
	public final EditPlaceScreen createHelpScreen()
	{
		this.helpScreen = new EditPlaceScreen();
		return this.helpScreen;
	}

	public final SplashScreen getSplashScreen()
	{
		return this.splashScreen;
	}

	public final void showSplash()
	{
		Log.info("### Show Splash ###");
		// Both states are set to 1, so the next screen switch releases the splash screen.
		previousState = 1;
		currentState = 1;
		splashScreen = new SplashScreen();
		display.setCurrent(splashScreen);
	}

	public final void showSettings()
	{
		previousState = currentState;
		currentState = 2;
		settingsScreen = new EulaScreen();
		display.setCurrent(settingsScreen);
		releasePreviousScreen();
	}

	public final void showHelp()
	{
		previousState = currentState;
		currentState = 14;
		// Shows the instance from createHelpScreen(); nothing is created here.
		display.setCurrent(this.helpScreen);
		releasePreviousScreen();
	}

	public final void showLoading()
	{
		previousState = currentState;
		currentState = 10;
		this.loadingScreen = new LoadingCanvas();
		display.setCurrent(loadingScreen);
		releasePreviousScreen();
	}

	public final void showList()
	{
		previousState = currentState;
		currentState = 3;
		listScreen = new SignInScreen();
		display.setCurrent(this.listScreen);
		releasePreviousScreen();
	}

	/**
	 * Leaves currentState and previousState unchanged.
	 */
	public final void showDelaySplash()
	{
		display.setCurrent(new ShutdownScreen(2000));
	}

	public final void exitApp()
	{
		midlet.destroyApp(true);
	}

	public final void showMain()
	{
		previousState = currentState;
		currentState = 4;
		// Requires the game, secondary and form screens to exist. The shown screen's pending
		// refresh is cancelled and the other two are asked to refresh.
		display.setCurrent(this.gameScreen);
		secondaryScreen.requestRefresh();
		gameScreen.cancelRefresh();
		formScreen.requestRefresh();
		releasePreviousScreen();
	}

	public final void showSecondary()
	{
		previousState = currentState;
		currentState = 5;
		display.setCurrent(this.secondaryScreen);
		gameScreen.requestRefresh();
		secondaryScreen.cancelRefresh();
		formScreen.requestRefresh();
		releasePreviousScreen();
	}

	public final void showForm()
	{
		previousState = currentState;
		currentState = 6;
		display.setCurrent(this.formScreen);
		gameScreen.requestRefresh();
		secondaryScreen.requestRefresh();
		// The form screen is resumed rather than having its refresh cancelled.
		formScreen.resumeGame();
		releasePreviousScreen();
	}

	public final boolean hasAlertDialog()
	{
		if(alertDialog != null)
		{
			return true;
		}
		return false;
	}

	public final void showAlertDialog(String text, int type, String returnId, String icon)
	{
		// The dialog is shown only over the game or secondary screen. Otherwise nothing happens
		// and any earlier alertDialog is kept.
		if(display.getCurrent() == gameScreen || display.getCurrent() == secondaryScreen)
		{
			// returnId and icon are passed as the dialog's two extra arguments.
			alertDialog = new AlertDialog(gameScreen.getWidth(), gameScreen.getHeight(), type, text, returnId, icon);
			if(display.getCurrent() == gameScreen)
			{
				alertDialog.setListener(gameScreen);
				gameScreen.setItemMenu(alertDialog);
			}
			else
			{
				alertDialog.setListener(secondaryScreen);
				secondaryScreen.showDialog(alertDialog);
			}
		}
	}

	public final MessageScreen createEventScreen()
	{
		this.eventScreen = new MessageScreen();
		return this.eventScreen;
	}

	public final void showEvent()
	{
		previousState = currentState;
		currentState = 7;
		display.setCurrent(eventScreen);
		releasePreviousScreen();
	}

	/**
	 * Drops the reference without clearing the dialog's listener.
	 */
	public final void clearAlertDialog()
	{
		alertDialog = null;
	}

	public final void showAbout()
	{
		previousState = currentState;
		currentState = 9;
		display.setCurrent(aboutScreen);
		releasePreviousScreen();
	}

	public final void showPage()
	{
		previousState = currentState;
		currentState = 11;
		display.setCurrent(pageScreen);
		releasePreviousScreen();
	}

	public final void showOptions()
	{
		previousState = currentState;
		currentState = 13;
		display.setCurrent(this.optionsScreen);
		releasePreviousScreen();
	}

	public final AskLocationScreen createAboutScreen()
	{
		this.aboutScreen = new AskLocationScreen();
		return this.aboutScreen;
	}

	public final SharePlaceScreen createPageScreen()
	{
		this.pageScreen = new SharePlaceScreen();
		return this.pageScreen;
	}

	/**
	 * States 4 and 5 get a plain OK box in alertMode 1, so the link is not offered there.
	 * Elsewhere the user gets Yes (100) and No (101) in alertMode 2. The host is chosen by the
	 * displayed screen rather than by currentState.
	 */
	public final void showNewVersionAlert()
	{
		if(this.currentState == 4 || this.currentState == 5)
		{
			this.messageBox = new MessageBox(this.gameScreen.getWidth(), this.gameScreen.getHeight());
			this.messageBox.setText(LocaleBundle.instance.getLabel("Common.NewVersion"));
			this.messageBox.setController(this);
			this.messageBox.addOption("OK", 1, true);
			this.alertMode = 1;
			if(this.currentState == 4)
			{
				this.gameScreen.setActionMenu(messageBox);
			}
			else if(this.currentState == 5)
			{
				this.secondaryScreen.showPopup(messageBox);
			}
		}
		else
		{
			this.alertBox = new OptionPicker(LocaleBundle.instance.getLabel("Common.NewVersion"));
			this.alertBox.setListener(this);
			// alertMode 2 makes onAlertDialogDone act on code 100.
			this.alertMode = 2;
			this.alertBox.addOption(LocaleBundle.instance.getLabel("Common.NewVersion.Yes"), 100, true);
			this.alertBox.addOption(LocaleBundle.instance.getLabel("Common.NewVersion.No"), 101, false);
			if(display.getCurrent() == settingsScreen)
			{
				settingsScreen.showPopup(alertBox);
			}
			else if(this.display.getCurrent() == this.listScreen)
			{
				this.listScreen.showPopup(alertBox);
			}
			else if(display.getCurrent() == menuScreen)
			{
				menuScreen.setOverlay(alertBox);
			}
			else if(display.getCurrent() == pageScreen)
			{
				pageScreen.showPopup(alertBox);
			}
			else if(display.getCurrent() == optionsScreen)
			{
				optionsScreen.showPopup(alertBox);
			}
			else if(display.getCurrent() == helpScreen)
			{
				helpScreen.showPopup(alertBox);
			}
			else
			{
				// no screen to show it on
				alertBox.clearListener();
				alertBox = null;
			}
		}
	}

	public final void showMenu()
	{
		previousState = currentState;
		currentState = 8;
		menuScreen = new InviteScreen();
		display.setCurrent(menuScreen);
		releasePreviousScreen();
	}
}
