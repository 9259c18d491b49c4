/*
 * Keeps track of which screen of the MIDlet is shown and switches between screens on the device
 * Display. Each show method stores the old state in previousState, sets currentState, makes its
 * screen current and then calls releasePreviousScreen. That call frees the screen just left,
 * except the friends, places and map screens, which stay alive and ask one another to refresh.
 * Some screens are built by a create or get method before their show method, which only displays
 * them. Popups are attached to the screen named by currentState or by the Display, and alertMode
 * decides whether a returned choice opens the new-version link.
 */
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

public final class GuiController
{
	/**
	 * Used to look up the Display, to pass URLs to the platform and to shut the application down.
	 */
	private Wizi			midlet;

	private Display				display;

	private SplashScreen		splashScreen = null;

	private SignInScreen	signInScreen = null;

	private FriendsScreen		friendsScreen = null;

	private PlacesScreen		placesScreen = null;

	private MapScreen		mapScreen = null;

	private EulaScreen	eulaScreen = null;

	private MessageScreen		messageScreen = null;

	/**
	 * Only built over the friends or places screen; hasAlertDialog reports whether it is set.
	 */
	private AlertDialog				alertDialog = null;

	private InviteScreen			inviteScreen = null;

	private AskLocationScreen			askLocationScreen = null;

	/**
	 * Popup used in states 4 and 5, sized from the friends screen.
	 */
	private MessageBox				messageBox = null;

	/**
	 * OptionPicker popup for every other state; null while none is shown.
	 */
	private OptionPicker				alertBox = null;

	private LoadingCanvas			loadingScreen = null;

	private SharePlaceScreen				sharePlaceScreen = null;

	private ShareLocationScreen			shareLocationScreen = null;

	private EditPlaceScreen				editPlaceScreen;

	// screen states: 1 splash, 2 EULA, 3 sign-in, 4 friends, 5 places, 6 map, 7 message,
	// 8 invite, 9 ask location, 10 loading, 11 share place, 13 share location, 14 edit place
	private int							currentState;

	/**
	 * Read by releasePreviousScreen to find the screen to free; showSplash sets it to 1 as well.
	 */
	private int							previousState;

	/**
	 * 1 means a returned code only closes the popup; 2 marks the new-version prompt, where code
	 * 100 opens the download link.
	 */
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
		if(this.signInScreen != null)
		{
			this.signInScreen.release();
		}
		this.signInScreen = null;
		// The places and map screens are only dropped, and the friends screen just has its menus
		// closed.
		placesScreen = null;
		if(friendsScreen != null)
		{
			friendsScreen.closeMenus();
		}
		friendsScreen = null;
		mapScreen = null;
		if(messageScreen != null)
		{
			messageScreen.release();
		}
		messageScreen = null;
		if(eulaScreen != null)
		{
			eulaScreen.release();
		}
		eulaScreen = null;
		if(inviteScreen != null)
		{
			inviteScreen.release();
		}
		inviteScreen = null;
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
		if(askLocationScreen != null)
		{
			askLocationScreen.release();
		}
		askLocationScreen = null;
		if(sharePlaceScreen != null)
		{
			sharePlaceScreen.release();
		}
		sharePlaceScreen = null;
		if(shareLocationScreen != null)
		{
			shareLocationScreen.release();
		}
		shareLocationScreen = null;
		if(this.editPlaceScreen != null)
		{
			this.editPlaceScreen.release();
		}
		this.editPlaceScreen = null;
		// The loading canvas is stopped rather than released, as in releasePreviousScreen.
		if(loadingScreen != null)
		{
			loadingScreen.stop();
		}
		loadingScreen = null;
	}

	/**
	 * Closes the MessageBox host used by showAlertBox and showNewVersionAlert in states 4 and 5:
	 * the friends action menu or the places popup. In alertMode 1 the code is ignored. In
	 * alertMode 2 code 100, the Yes option, opens the link labelled Common.NewVersion.Java.Link
	 * and then calls AppController.instance.flowAction(7).
	 */
	public final void onAlertResult(int code)
	{
		if(currentState == 4)
		{
			friendsScreen.closeActionMenu();
		}
		else if(currentState == 5)
		{
			placesScreen.dismissPopup();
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
				try
				{
					// If platformRequest throws, flowAction is skipped and only the exception
					// message is logged.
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
	 * Counterpart for the OptionPicker path. alertBox must be set, since it is detached and
	 * dropped first. Then the popup or overlay of the screen for the current state is closed, and
	 * the code is handled by alertMode as in onAlertResult.
	 */
	public final void onAlertDialogDone(int code)
	{
		this.alertBox.clearListener();
		this.alertBox = null;
		if(currentState == 2)
		{
			eulaScreen.closePopup();
		}
		else if(currentState == 3)
		{
			signInScreen.closePopup();
		}
		else if(currentState == 8)
		{
			inviteScreen.clearOverlay();
		}
		else if(currentState == 11)
		{
			sharePlaceScreen.closePopup();
		}
		else if(this.currentState == 13)
		{
			this.shareLocationScreen.closePopup();
		}
		else if(currentState == 14)
		{
			this.editPlaceScreen.closePopup();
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
	 * A failure to hand the URL to the platform is logged and not passed to the caller.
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

	/**
	 * Only stores the MIDlet and its Display; no screen exists until a show, get or create method
	 * builds one.
	 */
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
		// States 4 and 5 use a MessageBox sized to the friends screen, so friendsScreen must exist even
		// in state 5.
		if(this.currentState == 4 || this.currentState == 5)
		{
			this.messageBox = new MessageBox(this.friendsScreen.getWidth(), this.friendsScreen.getHeight());
			this.messageBox.setText(text);
			this.messageBox.setController(this);
			this.messageBox.addOption("OK", 1, true);
			// Mode 1 makes the result handlers ignore the returned code.
			this.alertMode = 1;
			if(this.currentState == 4)
			{
				this.friendsScreen.setActionMenu(messageBox);
			}
			else if(this.currentState == 5)
			{
				this.placesScreen.showPopup(messageBox);
			}
		}
		else
		{
			// Every other state gets an OptionPicker with this controller as listener, placed as a
			// popup or overlay on the screen that matches currentState.
			this.alertBox = new OptionPicker(text);
			this.alertBox.setListener(this);
			this.alertBox.addOption("OK", 1, true);
			this.alertMode = 1;
			if(this.currentState == 2)
			{
				this.eulaScreen.showPopup(this.alertBox);
			}
			else if(this.currentState == 3)
			{
				this.signInScreen.showPopup(alertBox);
			}
			else if(this.currentState == 8)
			{
				this.inviteScreen.setOverlay(alertBox);
			}
			else if(this.currentState == 11)
			{
				this.sharePlaceScreen.showPopup(alertBox);
			}
			else if(this.currentState == 13)
			{
				this.shareLocationScreen.showPopup(this.alertBox);
			}
			else if(this.currentState == 14)
			{
				this.editPlaceScreen.showPopup(this.alertBox);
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
	 * Frees the screen of previousState through its field and nulls the field. It runs after
	 * display.setCurrent has already switched away, so the freed screen is no longer shown. States
	 * 4, 5 and 6 have no case, so the friends, places and map screens survive screen switches.
	 * Example: going from splash to EULA leaves previousState at 1, so the splash screen is
	 * released once the EULA is current.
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
				this.messageScreen.release();
				this.messageScreen = null;
				break;
			}
			case 9:
			{
				this.askLocationScreen.release();
				this.askLocationScreen = null;
				break;
			}
			case 2:
			{
				this.eulaScreen.release();
				this.eulaScreen = null;
				break;
			}
			case 8:
			{
				this.inviteScreen.release();
				this.inviteScreen = null;
				break;
			}
			case 3:
			{
				this.signInScreen.release();
				this.signInScreen = null;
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
				this.sharePlaceScreen.release();
				this.sharePlaceScreen = null;
				break;
			}
			case 13:
			{
				this.shareLocationScreen.release();
				this.shareLocationScreen = null;
				break;
			}
			case 14:
			{
				this.editPlaceScreen.release();
				this.editPlaceScreen = null;
				break;
			}
		}
	}

	/**
	 * Builds the share-location screen only when none exists; showShareLocation displays this same
	 * instance.
	 */
	public final ShareLocationScreen getShareLocationScreen()
	{
		if(this.shareLocationScreen == null)
		{
			this.shareLocationScreen = new ShareLocationScreen();
		}
		return this.shareLocationScreen;
	}

	public final SignInScreen getSignInScreen()
	{
		if(this.signInScreen == null)
		{
			this.signInScreen = new SignInScreen();
		}
		return this.signInScreen;
	}

	/**
	 * With recreate true a new screen always replaces the stored one; otherwise a screen is built
	 * only when none exists.
	 */
	public final FriendsScreen getFriendsScreen(boolean recreate)
	{
		if(this.friendsScreen == null || recreate)
		{
			this.friendsScreen = new FriendsScreen();
		}
		return this.friendsScreen;
	}

	/**
	 * Same lazy or forced creation as getFriendsScreen.
	 */
	public final PlacesScreen getPlacesScreen(boolean recreate)
	{
		if(this.placesScreen == null || recreate)
		{
			this.placesScreen = new PlacesScreen();
		}
		return this.placesScreen;
	}

	/**
	 * Same lazy or forced creation as getFriendsScreen.
	 */
	public final MapScreen getMapScreen(boolean recreate)
	{
		if(this.mapScreen == null || recreate)
		{
			this.mapScreen = new MapScreen();
		}
		return this.mapScreen;
	}

	/**
	 * Always replaces the stored edit-place screen; showEditPlace later displays this instance.
	 */
	public final EditPlaceScreen createEditPlaceScreen()
	{
		this.editPlaceScreen = new EditPlaceScreen();
		return this.editPlaceScreen;
	}

	/**
	 * Returns null before showSplash and after the splash screen has been released by the next
	 * transition.
	 */
	public final SplashScreen getSplashScreen()
	{
		return this.splashScreen;
	}

	/**
	 * Sets both states to 1 so that the next show method sees previousState 1 and frees the splash
	 * screen; nothing is released here.
	 */
	public final void showSplash()
	{
		Log.info("### Show Splash ###");
		previousState = 1;
		currentState = 1;
		splashScreen = new SplashScreen();
		display.setCurrent(splashScreen);
	}

	public final void showEula()
	{
		previousState = currentState;
		currentState = 2;
		// Built fresh on every call, unlike the friends, places and map screens.
		eulaScreen = new EulaScreen();
		display.setCurrent(eulaScreen);
		releasePreviousScreen();
	}

	public final void showEditPlace()
	{
		previousState = currentState;
		currentState = 14;
		// Shows the instance from createEditPlaceScreen(); nothing is created here.
		display.setCurrent(this.editPlaceScreen);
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

	public final void showSignIn()
	{
		previousState = currentState;
		currentState = 3;
		signInScreen = new SignInScreen();
		display.setCurrent(this.signInScreen);
		releasePreviousScreen();
	}

	/**
	 * Leaves currentState and previousState unchanged, so no screen is released.
	 */
	public final void showShutdown()
	{
		display.setCurrent(new ShutdownScreen(2000));
	}

	/**
	 * Asks the MIDlet to shut down unconditionally.
	 */
	public final void exitApp()
	{
		midlet.destroyApp(true);
	}

	public final void showFriends()
	{
		previousState = currentState;
		currentState = 4;
		// Requires the friends, places and map screens to exist. The shown screen's pending
		// refresh is cancelled and the other two are asked to refresh.
		display.setCurrent(this.friendsScreen);
		placesScreen.requestRefresh();
		friendsScreen.cancelRefresh();
		mapScreen.requestRefresh();
		releasePreviousScreen();
	}

	/**
	 * Same pattern as showFriends with the places screen shown: its own refresh is cancelled and
	 * the friends and map screens get a refresh request.
	 */
	public final void showPlaces()
	{
		previousState = currentState;
		currentState = 5;
		display.setCurrent(this.placesScreen);
		friendsScreen.requestRefresh();
		placesScreen.cancelRefresh();
		mapScreen.requestRefresh();
		releasePreviousScreen();
	}

	/**
	 * The friends and places screens get a refresh request while the map is shown.
	 */
	public final void showMap()
	{
		previousState = currentState;
		currentState = 6;
		display.setCurrent(this.mapScreen);
		friendsScreen.requestRefresh();
		placesScreen.requestRefresh();
		// The map screen is resumed rather than having its refresh cancelled.
		mapScreen.resumeGame();
		releasePreviousScreen();
	}

	/**
	 * True while an AlertDialog built by showAlertDialog has not been cleared or disposed.
	 */
	public final boolean hasAlertDialog()
	{
		if(alertDialog != null)
		{
			return true;
		}
		return false;
	}

	public final void showAlertDialog(String text, int type, String senderId, String senderName)
	{
		// The dialog is shown only over the friends or places screen. Otherwise nothing happens
		// and any earlier alertDialog is kept.
		if(display.getCurrent() == friendsScreen || display.getCurrent() == placesScreen)
		{
			// senderId and senderName are passed as the dialog's two extra arguments.
			alertDialog = new AlertDialog(friendsScreen.getWidth(), friendsScreen.getHeight(), type, text, senderId, senderName);
			// The host screen itself becomes the dialog's listener, so a selection goes to
			// friendsScreen or placesScreen rather than to this controller.
			if(display.getCurrent() == friendsScreen)
			{
				alertDialog.setListener(friendsScreen);
				friendsScreen.setItemMenu(alertDialog);
			}
			else
			{
				alertDialog.setListener(placesScreen);
				placesScreen.showDialog(alertDialog);
			}
		}
	}

	/**
	 * Must be called before showMessage, which only displays this instance.
	 */
	public final MessageScreen createMessageScreen()
	{
		this.messageScreen = new MessageScreen();
		return this.messageScreen;
	}

	/**
	 * Shows the screen built by createMessageScreen; nothing is created here.
	 */
	public final void showMessage()
	{
		previousState = currentState;
		currentState = 7;
		display.setCurrent(messageScreen);
		releasePreviousScreen();
	}

	/**
	 * Only drops the reference; the dialog's listener stays set and its host screen is not told.
	 */
	public final void clearAlertDialog()
	{
		alertDialog = null;
	}

	/**
	 * Shows the instance built by createAskLocationScreen.
	 */
	public final void showAskLocation()
	{
		previousState = currentState;
		currentState = 9;
		display.setCurrent(askLocationScreen);
		releasePreviousScreen();
	}

	/**
	 * Shows the instance built by createSharePlaceScreen.
	 */
	public final void showSharePlace()
	{
		previousState = currentState;
		currentState = 11;
		display.setCurrent(sharePlaceScreen);
		releasePreviousScreen();
	}

	public final void showShareLocation()
	{
		previousState = currentState;
		currentState = 13;
		display.setCurrent(this.shareLocationScreen);
		releasePreviousScreen();
	}

	public final AskLocationScreen createAskLocationScreen()
	{
		this.askLocationScreen = new AskLocationScreen();
		return this.askLocationScreen;
	}

	public final SharePlaceScreen createSharePlaceScreen()
	{
		this.sharePlaceScreen = new SharePlaceScreen();
		return this.sharePlaceScreen;
	}

	/**
	 * On the friends or places screen only a plain OK MessageBox with the new-version text
	 * appears, under alertMode 1, so no link can be opened from there. Elsewhere an OptionPicker
	 * offers Yes (code 100) and No (code 101) under alertMode 2. Its host is found by comparing
	 * the Display's current screen with each field, not by currentState.
	 */
	public final void showNewVersionAlert()
	{
		if(this.currentState == 4 || this.currentState == 5)
		{
			this.messageBox = new MessageBox(this.friendsScreen.getWidth(), this.friendsScreen.getHeight());
			this.messageBox.setText(LocaleBundle.instance.getLabel("Common.NewVersion"));
			this.messageBox.setController(this);
			this.messageBox.addOption("OK", 1, true);
			this.alertMode = 1;
			if(this.currentState == 4)
			{
				this.friendsScreen.setActionMenu(messageBox);
			}
			else if(this.currentState == 5)
			{
				this.placesScreen.showPopup(messageBox);
			}
		}
		else
		{
			this.alertBox = new OptionPicker(LocaleBundle.instance.getLabel("Common.NewVersion"));
			this.alertBox.setListener(this);
			this.alertMode = 2;
			this.alertBox.addOption(LocaleBundle.instance.getLabel("Common.NewVersion.Yes"), 100, true);
			this.alertBox.addOption(LocaleBundle.instance.getLabel("Common.NewVersion.No"), 101, false);
			if(display.getCurrent() == eulaScreen)
			{
				eulaScreen.showPopup(alertBox);
			}
			else if(this.display.getCurrent() == this.signInScreen)
			{
				this.signInScreen.showPopup(alertBox);
			}
			else if(display.getCurrent() == inviteScreen)
			{
				inviteScreen.setOverlay(alertBox);
			}
			else if(display.getCurrent() == sharePlaceScreen)
			{
				sharePlaceScreen.showPopup(alertBox);
			}
			else if(display.getCurrent() == shareLocationScreen)
			{
				shareLocationScreen.showPopup(alertBox);
			}
			else if(display.getCurrent() == editPlaceScreen)
			{
				editPlaceScreen.showPopup(alertBox);
			}
			else
			{
				// no screen to show it on
				alertBox.clearListener();
				alertBox = null;
			}
		}
	}

	public final void showInvite()
	{
		previousState = currentState;
		currentState = 8;
		inviteScreen = new InviteScreen();
		display.setCurrent(inviteScreen);
		releasePreviousScreen();
	}
}
