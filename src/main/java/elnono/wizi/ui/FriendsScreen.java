/*
 * Shows a full-screen list of the user's own row, friend rows, contact rows and pending invites,
 * plus bars, menus and popups, all driven by a single background loop. The loop thread runs a
 * small state machine on refreshMode: 0 builds the bars and layers once, 1 repaints, 3 polls the
 * keys every 150 ms, and 99 closes the menus. Other threads update rows, the status bar or popups
 * through the public methods, which then ask for a repaint. Friend and contact rows arrive in
 * chunks: reset the index, add chunks in order, then call the matching end method to drop rows
 * left over from the previous round. Menu entries carry numeric ids that onItemSelected turns into
 * controller or agent calls.
 */
package elnono.wizi.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.core.AppService;
import elnono.wizi.core.Log;
import elnono.wizi.core.PlatformHelper;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.controller.Agent;
import elnono.wizi.controller.AppController;
import elnono.wizi.model.Contact;
import elnono.wizi.model.Place;
import elnono.wizi.model.Route;
import elnono.wizi.store.FlagRecord;
import elnono.wizi.ui.dialog.AlertDialog;
import elnono.wizi.ui.dialog.ButtonItem;
import elnono.wizi.ui.dialog.FriendItem;
import elnono.wizi.ui.dialog.ItemListener;
import elnono.wizi.ui.dialog.LabelSprite;
import elnono.wizi.ui.dialog.MeItem;
import elnono.wizi.ui.dialog.Menu;
import elnono.wizi.ui.dialog.MessageBox;
import elnono.wizi.ui.dialog.NamedItem;
import elnono.wizi.ui.dialog.SelectionListener;
import elnono.wizi.ui.dialog.SoftKeyBar;
import elnono.wizi.ui.dialog.SoftKeyListener;
import elnono.wizi.ui.dialog.StatusBar;
import elnono.wizi.ui.dialog.Widget;

/**
 * Rows live in the inherited items vector in this order: self row at index 0, then friends, then
 * contacts, then invites.
 */
public final class FriendsScreen extends ListCanvas implements Runnable, SelectionListener, SoftKeyListener, ItemListener {
	
	/**
	 * Created on the first addSelfItem call; the menu builders and setCellMode dereference it, so
	 * they rely on that call having happened.
	 */
	private MeItem selfItem = null;
	/**
	 * Cleared by closeMenus; run checks it only at the top of each pass, so a pass already under
	 * way still finishes.
	 */
	private boolean running = true;
	/**
	 * Fetched once in the constructor and reused for every frame; drawing shows only after
	 * flushGraphics.
	 */
	private Graphics graphics;
	private Thread loopThread;
	private LabelSprite titleBar;
	private SoftKeyBar softKeyBar;
	private StatusBar statusBar;
	/**
	 * Next slot for a friend row in the current chunk round; 1 because index 0 holds the self row.
	 */
	private int friendsIndex = 1;
	/**
	 * -1 means the contact section has not been located yet in this round; addContactChunk then
	 * finds the first row after the friends.
	 */
	private int contactsIndex = -1;
	/**
	 * Height given to every row this screen creates.
	 */
	private int itemHeight;
	private Menu mainMenu;
	private Menu secondaryMenu;
	/**
	 * While set, key polling goes to this dialog before any menu or the list.
	 */
	private AlertDialog itemMenu = null;
	/**
	 * Takes key priority even over itemMenu.
	 */
	private MessageBox actionMenu = null;
	/**
	 * Covers the whole screen and holds the title, status and soft key sprites.
	 */
	private LayerManager barLayer;
	/**
	 * This and the two managers below are clipped to the area between the title bar and the status
	 * bar and painted at y = titleBar.height.
	 */
	private LayerManager menuLayer;

	private LayerManager popupLayer;
	private LayerManager listLayer;
	/**
	 * Blank sprite covering the part of the list view below the last row.
	 */
	private Sprite listFiller;

	public FriendsScreen() {
		super();

		setFullScreenMode(true);
		refreshMode = 0;
		// Room for two lines of item text plus 2 px above and below; with a 14 px font this is 2 +
		// 28 + 2 = 32, raised to 36 by the check below, while an 18 px font gives 40.
		itemHeight = 2 + (2 * Fonts.itemFont.getHeight()) + 2;

		if (itemHeight < 36)
			itemHeight = 36;
		
		// Taken before the thread starts, so the loop always finds a graphics object to draw into.
		this.graphics = getGraphics();
		
		// Started last; the first pass sees refreshMode 0 and builds the bars before anything is
		// painted.
		loopThread = new Thread(this);
		loopThread.start();
	}
	
	/**
	 * Drops every popup and menu without touching the soft key labels, and ends the loop thread:
	 * it is called only when the screen is left for good (sign out and exit).
	 */
	public final void closeMenus() {
		// No interrupt is sent; the loop ends once the current pass returns to the while test.
		running = false;
		if (itemMenu != null && itemMenu.sprite != null)
			popupLayer.remove(itemMenu.sprite);
		if (itemMenu != null)
			itemMenu.clearListener();
		itemMenu = null;
		
		if (actionMenu != null && actionMenu.sprite != null)
			popupLayer.remove(actionMenu.sprite);
		if (actionMenu != null)
			actionMenu.clearController();
		actionMenu = null;
		
		if (mainMenu != null)
			mainMenu.dispose();
		mainMenu = null;
		
		if (secondaryMenu != null)
			secondaryMenu.dispose();
		secondaryMenu = null;
	}
	
	public final void run() {

		// Each pass runs one mode and loops; modes 1 and 99 set the next mode themselves, while
		// mode 3 moves on only when a key or a public method changes refreshMode.
		while (running) {
			switch (refreshMode) {
				// Each bar is its font's height plus 1 px above and below, e.g. a 16 px title font
				// gives an 18 px title bar.
				case 0: // build the bars and layers
					int paintWidth = getWidth();
					int paintHeight = getHeight();

					titleBar = new LabelSprite(LocaleBundle.instance.getLabel("App.Name"), paintWidth, Fonts.titleFont.getHeight() + (2 * 1));
					titleBar.buildSprite();

					softKeyBar = new SoftKeyBar(paintWidth, Fonts.softKeyFont.getHeight() + (2 * 1));
					softKeyBar.setLeftLabel(LocaleBundle.instance.getLabel("Menu.Global.Label.Main"));
					softKeyBar.setRightLabel(LocaleBundle.instance.getLabel("Menu.Global.Places"));
					softKeyBar.render();
					softKeyBar.listener = this;

					statusBar = new StatusBar(paintWidth, Fonts.statusFont.getHeight() + (2 * 1));
					statusBar.render();

					listLayer = new LayerManager();
					// The list view is the screen minus the three bars, e.g. 320 - 18 - 20 - 16 =
					// 266 px on a 320 px screen.
					listLayer.setViewWindow(0, 0, getWidth(), getHeight() - titleBar.height - softKeyBar.height - statusBar.height);

					barLayer = new LayerManager();
					barLayer.setViewWindow(0, 0, getWidth(), getHeight());

					menuLayer = new LayerManager();
					menuLayer.setViewWindow(0, 0, getWidth(), getHeight() - titleBar.height - softKeyBar.height - statusBar.height);

					popupLayer = new LayerManager();
					popupLayer.setViewWindow(0, 0, getWidth(), getHeight() - titleBar.height - softKeyBar.height - statusBar.height);

					titleBar.sprite.setPosition(0, 0);
					// The soft key bar sits at the bottom edge and the status bar directly above
					// it, leaving the title bar alone at the top.
					softKeyBar.sprite.setPosition(0, paintHeight - softKeyBar.height);
					statusBar.sprite.setPosition(0, paintHeight - softKeyBar.height - statusBar.height);

					barLayer.append(titleBar.sprite);
					barLayer.append(softKeyBar.sprite);
					barLayer.append(statusBar.sprite);

					// viewHeight is the height updateList and the scrolling code use to decide
					// which rows are on screen.
					viewHeight = getHeight() - titleBar.height - softKeyBar.height - statusBar.height;
					// At this point there are no rows, so the filler covers the whole list view.
					listFiller = new Sprite(Image.createImage(getWidth(), viewHeight));
					listLayer.append(listFiller);
					listFiller.setPosition(0, titleBar.height);

					// The next pass paints everything that was just built.
					refreshMode = 1;

					break;

				case 1: // repaint everything

					// Polling follows the repaint. The mode is set before painting, so a request
					// another thread makes meanwhile (such as 99 from Close) is kept and runs next.
					refreshMode = 3;

					// Re-rendered only when dirty; the sprite is taken out before render and
					// appended after, so the layer holds whatever sprite render leaves in
					// statusBar.sprite.
					if (statusBar.dirty) {
						barLayer.remove(statusBar.sprite);
						statusBar.render();
						statusBar.sprite.setPosition(0, getHeight() - softKeyBar.height - statusBar.height);
						barLayer.append(statusBar.sprite);
					}

					// Rows are laid out before painting so this frame shows the current scroll
					// position.
					updateList();

					if (softKeyBar.dirty) {
						barLayer.remove(softKeyBar.sprite);
						softKeyBar.render();
						softKeyBar.sprite.setPosition(0, getHeight() - softKeyBar.height);
						barLayer.append(softKeyBar.sprite);
					}

					// Paint order sets the stacking: bars, then list, then menus, then popups,
					// each drawn over the one before.
					barLayer.paint(graphics, 0, 0);
					listLayer.paint(graphics, 0, titleBar.height);

					// Both menus draw into the shared menuLayer, so layout must run before that
					// layer is painted.
					if (mainMenu != null) {
						mainMenu.layout();
						menuLayer.paint(graphics, 0, titleBar.height);
					}

					if (secondaryMenu != null) {
						secondaryMenu.layout();
						menuLayer.paint(graphics, 0, titleBar.height);
					}

					if (actionMenu != null) {
						actionMenu.render();

						// Re-inserted at index 0, the front of the LayerManager's order, so the
						// dialog draws above everything else in the popup layer.
						if (actionMenu.sprite != null)
							popupLayer.remove(actionMenu.sprite);

						popupLayer.insert(actionMenu.sprite, 0);

						// Centred on the screen, e.g. a 200 px wide dialog on a 240 px screen gets
						// x = 120 - 100 = 20.
						actionMenu.sprite.setPosition((getWidth() / 2) - (actionMenu.width / 2), (getHeight() / 2) - (actionMenu.height / 2));
						popupLayer.paint(graphics, 0, titleBar.height);
					}

					if (itemMenu != null) {
						itemMenu.render();

						if (itemMenu.sprite != null)
							popupLayer.remove(itemMenu.sprite);

						popupLayer.insert(itemMenu.sprite, 0);

						// Unlike the action dialog, this one is pinned 6 px from the left edge and
						// only centred vertically.
						itemMenu.sprite.setPosition(6, (getHeight() / 2) - (itemMenu.height / 2));
						popupLayer.paint(graphics, 0, titleBar.height);
					}
					
					flushGraphics();
					
					// A collection is requested after every frame.
					System.gc();
					break;

				// Sleeps 500 ms and stays in this mode until another thread changes refreshMode.
				case 2: // wait
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					break;

				case 3: // poll the keys
					
					// Keys are sampled every 150 ms, and only while the canvas is on screen.
					try {
						Thread.sleep(150);
						
						if (this.isShown()) {
							int keyState = getKeyStates();
							
							// Input goes to the first open layer: action dialog, item dialog, main
							// menu, context menu, then the list itself.
							if (actionMenu != null) {
								// FIRE notifies the dialog's listener without a repaint here; LEFT
								// moves to the next button and RIGHT to the previous one.
								if ((keyState & FIRE_PRESSED) != 0) {
									actionMenu.notifyListener();						
								} else if ((keyState & LEFT_PRESSED) != 0) {
									actionMenu.moveNext();
									forceRefresh();
								} else if ((keyState & RIGHT_PRESSED) != 0) {
									actionMenu.movePrevious();
									forceRefresh();
								}
							} else if (itemMenu != null) {
								// Any key repaints, not only the three this dialog reacts to.
								if (keyState != 0) {
									if ((keyState & FIRE_PRESSED) != 0) {
										itemMenu.notifyListener();						
									} else if ((keyState & LEFT_PRESSED) != 0) {
										itemMenu.moveNext();
									} else if ((keyState & RIGHT_PRESSED) != 0) {
										itemMenu.movePrevious();
									}
									
									refreshMode = 1;
								}
							} else if (mainMenu != null) {
								if (keyState != 0) {
									mainMenu.handleKey(keyState);
									refreshMode = 1;
								}
							} else if (secondaryMenu != null) {
								if (keyState != 0) {
									secondaryMenu.handleKey(keyState);
									refreshMode = 1;
								}
							} else if ((keyState & FIRE_PRESSED) != 0) { // show the context menu
								// The context menu gets the same size as the list view and uses
								// alignment 2, where the main menu uses 1.
								secondaryMenu = new Menu(getWidth(), 
										getHeight() - titleBar.height - softKeyBar.height - statusBar.height, 
										menuLayer);
								secondaryMenu.setAlignment(2);

								// Index 0 is the self row, so any higher index is a friend,
								// contact or invite row.
								if (selected > 0) {
								
									if(items.elementAt(selected) instanceof FriendItem){
										
										FriendItem friend = (FriendItem)items.elementAt(selected);
										
										if (friend.isStateVisible()) {
											// The last argument of addItem is the id later passed
											// to onItemSelected, e.g. 5 reaches the view-in-map
											// case.
											secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Common.ViewInMap"), 0, false, false, true, 5);
											secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Common.ShowTravelTime"), 0, true, false, true, 6);
										} else {
											secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Common.AskLocation"), 0, false, false, true, 50);
										}

										secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.Message"), 0, false, false, true, 7);
										secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.Delete"), 0, true, false, true, 10);
												
										// Exactly one of the two visibility entries is checked,
										// based on the friend's locationVisible flag.
										boolean checked = !friend.isLocationVisible();
										secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.InvisibleTo"), 0, false, checked, true,
												13);
										
										checked = friend.isLocationVisible();
										secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.VisibleTo"), 0, false, checked, true,
												11);
										
									} else if (items.elementAt(selected) instanceof ButtonItem){
										
										ButtonItem contact = (ButtonItem)items.elementAt(selected);
										
										secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.ShareMyLocation"), 0, false, false, true, 45);
												
										// For contacts the visible/invisible check comes from
										// isAvailable instead.
										boolean checked = !contact.isAvailable();
										secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.InvisibleTo"), 0, false, checked, true,
												13);
										
										checked = contact.isAvailable();
										secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.VisibleTo"), 0, true, checked, true,
												11);
										
										secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.Delete"), 0, false, false, true, 10);
														
									} else if (items.elementAt(selected) instanceof NamedItem){
										
										// Invites offer only deletion; id 10 reaches the NamedItem
										// branch of the delete case.
										secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.Delete.Invite"), 0, false, false, true, 10);											
											
									}
								} else {
									// Self row: location modes 1, 2 and 3 check the share-actual,
									// keep-me-at and invisible entries, and cell modes 2 and 1
									// check auto and economy.
									secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.MyLocation"), 0, false, false, true, 1);
									secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.ShareMyLocation"), 0, true, false, true, 45);
									boolean checked = selfItem.getLocationMode() == 1;
									secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.ShareActualLocation"), 0, false, checked, true, 2);
									checked = selfItem.getLocationMode() == 2;
									secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.KeepMeAt"), 0, false, checked, true, 3);
									checked = selfItem.getLocationMode() == 3;
									secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.Invisible"), 0, true, checked, true, 4);
									
									checked = selfItem.getCellMode() == 2;
									secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.AutoMode"), 0, false, checked, true, 19);
									checked = selfItem.getCellMode() == 1;
									secondaryMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.EconomyMode"), 0, false, checked, true, 20);
								}

								secondaryMenu.setController(this);

								// While a menu is open the soft keys read Choose and Close;
								// resetMenuLabels puts the idle labels back.
								softKeyBar.setLeftLabel(LocaleBundle.instance.getLabel("Menu.Global.Label.Choose"));
								softKeyBar.setRightLabel(LocaleBundle.instance.getLabel("Menu.Global.Label.Close"));
									
								refreshMode = 1;            		
							
							} else { // (not showing a menu)
								// UP and DOWN are tested separately, so holding both applies both
								// moves in the same poll.
								if ((keyState & UP_PRESSED) != 0) {
									
									// -1 means no selectable row above, so the view scrolls by a
									// page instead.
									int selectIndex = findPrevSelectable();
									
									if (selectIndex != -1){
										setSelected(selectIndex);
									} else {
										pageUp();
									}
									
									refreshMode = 1;
								}
	
								if ((keyState & DOWN_PRESSED) != 0) {
									
									int selectIndex = findNextSelectable();
									
									if (selectIndex != -1){
										setSelected(selectIndex);
									} else {
										pageDown();
									}
									
									refreshMode = 1;
								}
							}
							
							// Bit 1 shows the up arrow and bit 2 the down arrow, e.g. 3 shows
							// both; this runs on every poll even while a popup is open.
							int scrollFlags = scrollFlags();
			
							if ((scrollFlags & 1) > 0){
								softKeyBar.setUpArrow(true);
							} else {
								softKeyBar.setUpArrow(false);
							}
				
							if ((scrollFlags & 2) > 0){
								softKeyBar.setDownArrow(true);
							} else {
								softKeyBar.setDownArrow(false);
							}
						}
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					break;
				case 99: // close the menus
					
					// Disposes both menus and restores the idle soft key labels, then repaints.
					resetMenuLabels();
					refreshMode = 1;
					break;
			}
		}
	}

	/**
	 * Only the two soft keys are handled here; all other keys are read by polling in run.
	 */
	public final void keyPressed(int keyCode) {
		// Check for Left and Right Softkey mapping
    	if (keyCode == PlatformHelper.getSoftKeyLeft() || keyCode == PlatformHelper.getSoftKeyRight()) {
    		// The soft key bar forwards the press to onSoftKey, since this screen is set as its
    		// listener when the bars are built.
    		softKeyBar.handleKey(keyCode);
    	}
	}
	
	public final void onSoftKey(int soft) {

		// soft 1 is the key carrying the right label (Places or Close); any other value is the
		// left key (Main or Choose).
		if (secondaryMenu != null || mainMenu != null) {
			if (soft == 1) {
				// Closing is handed to the loop thread as mode 99, so menus are disposed on the
				// thread that paints them.
				refreshMode = 99;
			} else {
				// The left key acts like FIRE on the open menu and picks the highlighted entry.
				if (mainMenu != null)
					mainMenu.handleKey(FIRE_PRESSED);
				else
					secondaryMenu.handleKey(FIRE_PRESSED);
			}
		} else if (soft == 1) {
			// show places screen
			AppController.instance.flowAction(8);
			requestRefresh();
		} else {
			// show the main menu
			mainMenu = new Menu(getWidth(), getHeight() - titleBar.height - softKeyBar.height - statusBar.height, menuLayer);
			mainMenu.setAlignment(1);

			int menu = 0;

			mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.MyLocation"), 0, false, false, true, 1);
			mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.ShareMyLocation"), 0, false, false, true, 45);
			// addItem returns a handle that is passed as the parent of the next entries, nesting
			// them under this one; -1 marks a heading with no action.
			menu = mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.Visibility"), 0, true, false, true, -1);
			mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.ShareActualLocation"), menu, false, selfItem.getLocationMode() == 1, true, 2);
			mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Place.KeepMeHere"), menu, false, selfItem.getLocationMode() == 2, true, 3);
			mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.Invisible"), menu, false, selfItem.getLocationMode() == 3, true, 4);

			// Same choice of entries as the context menu, but nested under a Friend or Me heading.
			if (selected > 0) {
				
				if(items.elementAt(selected) instanceof FriendItem){				
					
					menu = mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.Friend"), 0, false, false, true, -1);

					FriendItem friend = (FriendItem)items.elementAt(selected);
					
					if (friend.isStateVisible()) {
						mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Common.ViewInMap"), menu, false, false, true, 5);
						mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Common.ShowTravelTime"), menu, true, false, true, 6);
					} else {
						mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Common.AskLocation"), menu, false, false, true, 50);
					}

					mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.Message"), menu, false, false, true, 7);
					mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.Delete"), menu, true, false, true, 10);
					
					boolean checked = !friend.isLocationVisible();
					mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.InvisibleTo"), menu, false, checked, true,
							13);
					
					checked = friend.isLocationVisible();
					mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.VisibleTo"), menu, false, checked, true,
							11);					
				
				} else if(items.elementAt(selected) instanceof ButtonItem){
					
					menu = mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.Friend"), 0, false, false, true, -1);
					
					ButtonItem contact = (ButtonItem)items.elementAt(selected);
					
					mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.ShareMyLocation"), menu, false, false, true, 45);
					
					boolean checked = !contact.isAvailable();
					mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.InvisibleTo"), menu, false, checked, true,
							13);
					
					checked = contact.isAvailable();
					mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.VisibleTo"), menu, true, checked, true,
							11);					
					
					mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.Delete"), menu, false, false, true, 10);
									
				} else if (items.elementAt(selected) instanceof NamedItem){
					
					menu = mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.Friend"), 0, false, false, true, -1);
					mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Friend.Delete.Invite"), menu, false, false, true, 10);											
						
				}
			} else {
				menu = mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.Me"), 0, false, false, true, -1);
				mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.MyLocation"), menu, false, false, true, 1);
				mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.ShareMyLocation"), menu, true, false, true, 45);
				mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.ShareActualLocation"), menu, false, selfItem.getLocationMode() == 1, true, 2);
				mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.KeepMeAt"), menu, false, selfItem.getLocationMode() == 2, true, 3);
				mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.Invisible"), menu, true, selfItem.getLocationMode() == 3, true, 4);
				
				mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.AutoMode"), menu, false, selfItem.getCellMode() == 2, true, 19);
				mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.EconomyMode"), menu, false, selfItem.getCellMode() == 1, true, 20);
			}

			// The remaining entries are top level and appear whichever row is selected.
			mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.Places"), 0, false, false, true, 32);
			mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.Map"), 0, true, false, true, 34);
			mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.Invite"), 0, false, false, true, 15);
			mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.Refresh"), 0, true, false, true, 18);
			mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.EconomyMode"), 0, true, selfItem.getCellMode() == 1, true, 20);
			mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.AboutWizi"), 0, true, false, true, 29);
			mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.SignOut"), 0, false, false, true, 30);
			mainMenu.addItem(LocaleBundle.instance.getLabel("Menu.Global.Exit"), 0, false, false, true, 31);
			mainMenu.setController(this);

			softKeyBar.setLeftLabel(LocaleBundle.instance.getLabel("Menu.Global.Label.Choose"));
			softKeyBar.setRightLabel(LocaleBundle.instance.getLabel("Menu.Global.Label.Close"));
			forceRefresh();
		}
	}

	
	/**
	 * Walks all rows, adding up their heights to place each one relative to scrollOffset; only
	 * rows overlapping the view keep sprites in the layer.
	 */
	private void updateList() {
		int listY = 0;
		
		int rowHeight = 0;
		int paintY = 0;
		
		boolean onScreen = false;

		// Adjusts scrollOffset so the selected row is in view before any positions are computed.
		scrollToSelection();

		int itemsSize = items.size();

		for (int i = 0; i < itemsSize; i++) {
			Widget widget = (Widget) items.elementAt(i);
			rowHeight = widget.height;
			paintY = listY - scrollOffset;
			// A row is visible if any part of it lies in the view, e.g. with scrollOffset 40 and
			// 36 px rows, row 0 ends at -4 and is hidden while row 1 starts at -4 and is shown.
			onScreen = ((paintY + rowHeight > 0) && (paintY < viewHeight));

			if (onScreen) {
				// Only dirty rows are re-rendered; the old sprite is removed first so the layer
				// never holds it twice.
				if (widget.dirty) {
					if (widget.sprite != null)
						listLayer.remove(widget.sprite);

					widget.render();
					listLayer.insert(widget.sprite, 0);
				}

				// Positions are set every pass because scrolling moves rows that did not change.
				widget.sprite.setPosition(0, paintY);
			} else if (widget.sprite != null) {
				listLayer.remove(widget.sprite);
				// Invalidated so the row renders again when it scrolls back into view.
				widget.invalidate();
			}

			listY += rowHeight;
		}

		// When the rows do not fill the view, a new blank sprite covers the rest, e.g. viewHeight
		// 266 with three 36 px rows gives a 158 px filler at y 108; otherwise the filler is left
		// as it was.
		if (listY < viewHeight) {
			listLayer.remove(listFiller);
			listFiller = new Sprite(Image.createImage(getWidth(), viewHeight - listY));
			listLayer.insert(listFiller, 0);
			listFiller.setPosition(0, listY);
		}
	}
	
	/**
	 * Key polling sends input to this dialog until onSelect clears it.
	 */
	public final void setItemMenu(AlertDialog dialog){
		itemMenu = dialog;
		forceRefresh();
	}

	/**
	 * Called by the item dialog; the popup is taken down before the controller sees the choice, so
	 * a new dialog set by that call is not cleared.
	 */
	public final void onSelect(int index) {

		popupLayer.remove(itemMenu.sprite);
		itemMenu.clearListener();
		itemMenu = null;
		
		AppController.instance.handleNotificationAction(index);
		
		forceRefresh();
	}

	public final void setActionMenu(MessageBox dialog){
		actionMenu = dialog;
		
		forceRefresh();
	}
	
	/**
	 * Expects an action dialog to be open.
	 */
	public final void closeActionMenu() {
		popupLayer.remove(actionMenu.sprite);
		actionMenu.clearController();
		actionMenu = null;
		
		forceRefresh();
	}

	/**
	 * Creates the self row once and then copies the current place info and the controller's modes
	 * into it on every call.
	 */
	private void addSelfItem(){
		Log.info("### Entering FriendsScreen makeMeItem ###");	
    	
    	FlagRecord placeInfo = AppController.instance.getCurrentPlaceInfo();
    	
    	if (selfItem == null) {
    		selfItem = new MeItem(getWidth(), itemHeight);
    		selfItem.setIconName(placeInfo.avatar);
    		// Appended, so it is row 0 only when the list is still empty; the list methods below
    		// start at index 1 on that basis.
    		items.addElement(selfItem);
    	}
    	
    	System.out.println("ME avatar: " + placeInfo.avatar);
    	selfItem.setIconName(placeInfo.avatar);
    	System.out.println("ME Place Name: " + placeInfo.placeName);
    	selfItem.setLocation(placeInfo.placeName);
    	System.out.println("ME Availability: " + placeInfo.availability);
    	selfItem.setPlayState(placeInfo.availability);    	
    	System.out.println("ME AppMode: " + AppController.instance.getCellMode());
    	selfItem.setCellMode(AppController.instance.getCellMode());
    	System.out.println("ME LocMode: " + AppController.instance.getLocationMode());
    	selfItem.setLocationMode(AppController.instance.getLocationMode());
	}
	
	public final void refreshSelf() {
		
		addSelfItem();
		// Also moves the selection onto the self row.
		selfItem.select();
		forceRefresh();
	}
	
	public final void onMeChanged() {
		addSelfItem();
		forceRefresh();
	}

	public final void resetFriendsIndex() {
		friendsIndex = 1;
	}
	
	/**
	 * Fills friend rows from friendsIndex on, reusing a FriendItem already in that slot or
	 * inserting a new one, which pushes later rows down.
	 */
	public final void addFriendChunk(Place[] places) {
		Log.debug("### Entering FriendsScreen.getFriendsChunks ###");

		FriendItem item;

		boolean newItem;

		if (places != null) {
			for (int i = 0; i < places.length; i++) {
				// Null entries are skipped and do not take a slot.
				if (places[i] != null) {
					newItem = false;

					// E.g. with rows [self, F, F, contact] and a three-place chunk, slots 1 and 2
					// are reused, a new row goes in at 3, the contact moves to 4, and friendsIndex
					// ends at 4.
					if (items.size() > friendsIndex
							&& items.elementAt(friendsIndex) instanceof FriendItem) {
						item = (FriendItem) items.elementAt(friendsIndex);
					} else {
						item = new FriendItem(getWidth(), itemHeight);
						newItem = true;
					}

					item.setIconName(places[i].avatar);
					item.setFriendlyName(places[i].friendlyName);
					// Each place is cast to Route, so every element passed here must be one.
					item.setLocation(((Route) places[i]).placeName);
					item.setName(places[i].name);
					item.setPlayState(((Route) places[i]).availability);
					
					item.setLocationVisible(((Route) places[i]).locationVisible);
					item.setTimedStatus(null);
					item.setStateVisible(((Route) places[i]).hasLocation);
					item.clearStatus();
					
					if (newItem) {
						items.insertElementAt(item, friendsIndex);
					}

					friendsIndex++;
				}
			}
			
			forceRefresh();
		}
	}
	
	/**
	 * Drops friend rows at and after friendsIndex, which the current round did not fill, e.g. 5
	 * friends before and 3 now removes the old rows 4 and 5.
	 */
	public final void endFriendChunks() {
		Log.debug("### Entering FriendsScreen.getFriendsChunksEnd ###");

		FriendItem friend;

		// removing shifts the following items down, so the index stays
		for (int i = friendsIndex; i < items.size()
				&& items.elementAt(i) instanceof FriendItem;) {
			friend = (FriendItem) items.elementAt(i);

			if (friend.sprite != null)
				listLayer.remove(friend.sprite);

			items.removeElementAt(i);
		}

		// A shorter list moves the selection onto its last row.
		if (selected >= items.size() && items.size() > 0)
			setSelected(items.size() - 1);

		// Ready for the next round.
		friendsIndex = 1;

		forceRefresh();
	}
	
	public final void resetContactsIndex() {
		contactsIndex = -1;		
	}
	
	/**
	 * Same reuse-or-insert scheme as addFriendChunk, for contact rows placed after the friends.
	 */
	public final void addContactChunk(Place[] contacts) {
		Log.debug("### Entering FriendsScreen.getContactsChunks ###");

		if (contactsIndex == -1) {
			int i;

			// The empty loop body only advances i past the friend rows, stopping at the first
			// other row or the end.
			for (i = 1; i < items.size()
					&& items.elementAt(i) instanceof FriendItem; i++)
				;

			contactsIndex = i;
		}

		ButtonItem item;

		boolean newItem;

		if (contacts != null) {
			for (int i = 0; i < contacts.length; i++) {
				if (contacts[i] != null) {
					newItem = false;

					if (items.size() > contactsIndex
							&& items.elementAt(contactsIndex) instanceof ButtonItem) {
						item = (ButtonItem) items.elementAt(contactsIndex);
					} else {
						item = new ButtonItem(getWidth(), itemHeight);
						newItem = true;
					}

					item.setIconName("id_card");
					// Each element is cast to Contact, so every place passed here must be one.
					item.setLabel(((Contact) contacts[i]).name);
					item.setAvailable(((Contact) contacts[i]).available);
					// Marked dirty so a reused row re-renders with its new label and availability.
					item.dirty = true;

					if (newItem) {
						items.insertElementAt(item, contactsIndex);
					}

					contactsIndex++;
				}
			}
			
			forceRefresh();
		}
	}
	
	public final void endContactChunks() {

		ButtonItem contact;

		// A round with no contact chunk has not located the section yet, so it is located here.
		if (contactsIndex == -1)
			addContactChunk(null);

		// removing shifts the following items down, so the index stays
		for (int i = contactsIndex; i < items.size()
				&& items.elementAt(i) instanceof ButtonItem;) {
			contact = (ButtonItem) items.elementAt(i);

			if (contact.sprite != null)
				listLayer.remove(contact.sprite);

			items.removeElementAt(i);
		}

		// A shorter list moves the selection onto its last row.
		if (selected >= items.size() && items.size() > 0)
			setSelected(items.size() - 1);

		// The next round locates the contact section again, since the number of friend rows may
		// have changed.
		contactsIndex = -1;

		forceRefresh();
	}
	
	/**
	 * Syncs invite rows with the given array in one call, with no chunk protocol.
	 */
	public final void updateInvites(Place[] invites) {
		int i;

		NamedItem item;

		boolean newItem;

		// Finds the first invite row; if there is none, i ends at items.size() and new invites are
		// appended.
		for (i = 1; i < items.size()
				&& !(items.elementAt(i) instanceof NamedItem); i++)
			;

		int inviteIndex = i;

		if (invites != null) {
			for (i = 0; i < invites.length; i++) {
				if (invites[i] != null) {
					newItem = false;

					if (items.size() > inviteIndex
							&& items.elementAt(inviteIndex) instanceof NamedItem) {
						item = (NamedItem) items.elementAt(inviteIndex);
					} else {
						item = new NamedItem(getWidth(), itemHeight);
						newItem = true;
					}

					item.setItemId(invites[i].id);
					item.setIconName("gray_user");
					item.setName(invites[i].friendlyName);
					item.dirty = true;

					if (newItem) {
						items.insertElementAt(item, inviteIndex);
					}

					inviteIndex++;
				}
			}
		}

		// removing shifts the following items down, so the index stays
		for (i = inviteIndex; i < items.size();) {
			item = (NamedItem) items.elementAt(i);

			if (item.sprite != null)
				listLayer.remove(item.sprite);

			items.removeElementAt(i);
		}

		// A shorter list moves the selection onto its last row.
		if (selected >= items.size() && items.size() > 0)
			setSelected(items.size() - 1);

		forceRefresh();
	}

	public final void setMyPlaceName(final String placeName) {
		// Ignored until the self row exists.
		if (selfItem != null) {
			selfItem.setLocation(placeName);
			forceRefresh();
		}
	}	
	
	/**
	 * Only modes 1 and 2 change the self row; any other value just repaints.
	 */
	public final void setCellMode(int mode) {
		switch (mode) {
			case 1:
				selfItem.setCellMode((byte) 1);
			break;
			
			case 2:
				selfItem.setCellMode((byte) 2);
			break;
		}
		
		forceRefresh();
	}

	public final void applyLocationMode(byte locationMode) {
		Log.debug("### FriendsScreen.SetLocationMode() ###");
		
		Log.debug("LOCATION MODE: " + locationMode);
		
		// A non-empty list is taken as a sign that the self row exists.
		if (items.size() > 0) {
			selfItem.setLocationMode(locationMode);
		}

		// statusBar is null until the loop's first pass has built the bars.
		if (statusBar != null) {
			statusBar.setLocationMode(locationMode);
		}

		forceRefresh();
	}
	
	public final void applyAvailabilityMode(byte appMode) {

		if (statusBar != null) {
			
			byte[] levels = { 0, 0, 0, 0, 0 };
			
			// Mode 1 gives five rising signal levels 1 to 5; any other mode sets all five to 1.
			if(appMode == 1){
				levels[0] = 1;
				levels[1] = 2;
				levels[2] = 3;
				levels[3] = 4;
				levels[4] = 5;
			} else {
				levels[0] = 1;
				levels[1] = 1;
				levels[2] = 1;
				levels[3] = 1;
				levels[4] = 1;				
			}
			
			statusBar.setSignalBars(levels);
			forceRefresh();
		}
	}
	
	/**
	 * Shows a friend's travel time or unknown location, matched by row name against place.title,
	 * or marks all friend rows failed when place is null.
	 */
	public final void updateFriendLocation(FlagRecord place) {
	    
	    if(place != null){
	       
	       // Detached placeholder: if no friend row matches, the updates below change nothing that
	       // is displayed.
	       FriendItem friend = new FriendItem(0,0);
	       
	       // The search starts at 1 because index 0 holds the self row. Contact and invite rows
	       // are passed over.
	       for (int i = 1; i < items.size(); i++) {
	          if (items.elementAt(i) instanceof FriendItem && ((FriendItem)items.elementAt(i)).getName().equals(place.title)) {
	        	  friend = (FriendItem)items.elementAt(i);
	        	  break;
	          }
	       }
	       if(place.locationUnknown) {
	    	   friend.setTimedStatus("");
	    	   friend.setStateVisible(false);
	    	   friend.setLocation(null);
	       } else {
	    	   
		       // travelTime is read as minutes, e.g. 135 gives "2h 15 mins" and 45 gives "45
		       // mins".
		       float value = Float.parseFloat(place.travelTime);
		       StringBuffer duration = new StringBuffer();
		       
		       if(((int)value/60) > 0){
		    	   duration.append((int)value/60).append("h ");
		       }
		       
		       duration.append((int)value%60).append(" mins");
		       
		       // -1 gives 0 hours, so no hour part, and -1 % 60 = -1, making "-1 mins", which is
		       // shown as Not Available; the record's travelTime is overwritten with the shown
		       // text.
		       if(duration.toString().equals("-1 mins")) {
		    	   place.travelTime = "Not Available";
		       } else {
		    	   place.travelTime = duration.toString();
		       }
		       
		       friend.setTimedStatus(place.travelTime);
	       }
	       
	       statusBar.setPrimaryText("");
	    } else {
		    // Clears timed status on the friend rows, stopping at the first non-friend row.
		    for (int i = 1; i < items.size(); i++) {
		    	if(items.elementAt(i) instanceof FriendItem){
				    FriendItem friend = (FriendItem)items.elementAt(i);				    
				    friend.setTimedStatus("");		
		    	} else
		    		break;
		    }
	      statusBar.setPrimaryText(LocaleBundle.instance.getLabel("Common.OperationFail"));
	    }
	    forceRefresh();
	}
	
	/**
	 * Secondary status line; primary text is set by setStatusMessage.
	 */
	public final void setStatusHint(String message) {
		if (statusBar != null) {
			statusBar.setSecondaryText(message);
			forceRefresh();
		}
	}
	
	public final void setStatusMessage(String message) {
		if (statusBar != null) {
			statusBar.setPrimaryText(message);
			forceRefresh();
		}
	}
	
	/**
	 * Used both by loop mode 99 and by onItemSelected, so every way out of a menu restores the
	 * idle labels.
	 */
	private void resetMenuLabels() {
		softKeyBar.setLeftLabel(LocaleBundle.instance.getLabel("Menu.Global.Label.Main"));
		softKeyBar.setRightLabel(LocaleBundle.instance.getLabel("Menu.Global.Places"));

		if (mainMenu != null) {
			mainMenu.dispose();
			mainMenu = null;
		}

		if (secondaryMenu != null) {
			secondaryMenu.dispose();
			secondaryMenu = null;
		}
	}

	/**
	 * Menus are closed first so the chosen action starts with no menu open; several cases cast the
	 * selected row to the type whose menu offers that id.
	 */
	public final void onItemSelected(int id) {
		resetMenuLabels();
		forceRefresh();
		
		switch (id) {
		case 1: // my location
			Agent.instance.pauseGPS();
			AppController.instance.showMap();
			break;
		case 2: // share actual location
			AppController.instance.resumeTracking();
			break;
		case 3: // keep me here
			AppController.instance.sendCheckIn();
			break;
		case 4: // invisible
			AppController.instance.pauseTracking();
			break;
		case 5: // view in map
			
			// Id 5 from the self row, where selected is 0, opens the plain map.
			if(selected > 0){
				
				String mapUserId = ((FriendItem) items.elementAt(selected)).getName();				
				AppController.instance.showFriendOnMap(mapUserId);
				
			} else {
				AppController.instance.showMap();				
			}
			
			break;
		case 6: // travel time

			// The primary status line and the row's status text show progress while the agent
			// fetches the friend's position.
			statusBar.setPrimaryText(LocaleBundle.instance.getLabel("Friends.GetFriendTime"));			
			String friendId = ((FriendItem) items.elementAt(selected)).getName();			
			Agent.instance.getTimeTagPosition(friendId);
			((FriendItem) items.elementAt(selected)).setStatusText(LocaleBundle.instance.getLabel("Common.Loading"));
						
			break;
		case 7: // message
			
			FriendItem recipient = (FriendItem) items.elementAt(selected);
			AppController.instance.writeMessage(recipient.getName(), recipient.getFriendlyName());
			
			break;
		case 10: // delete
			
			// Friends and contacts are deleted by tag (name or label); invites by invitation id.
			if(items.elementAt(selected) instanceof FriendItem){
				String tagId = ((FriendItem) items.elementAt(selected)).getName();
				Agent.instance.deleteTag(tagId);
				((FriendItem) items.elementAt(selected)).setStatusText("Deleting");				
			} else if(items.elementAt(selected) instanceof ButtonItem){
				String tagId = ((ButtonItem) items.elementAt(selected)).getLabel();
				Agent.instance.deleteTag(tagId);				
			} else if(items.elementAt(selected) instanceof NamedItem){
				long invitationId = ((NamedItem) items.elementAt(selected)).getItemId();
				Agent.instance.deletePendingInvitation(invitationId);				
			}
			
			break;
		case 11: // visible to
				
			String idMark = "";
			FriendItem friend;
			ButtonItem contact;
				
			// Only friend and contact rows offer this entry, so any row that is not a friend is
			// treated as a contact.
			if(items.elementAt(selected) instanceof FriendItem){
					
				friend = (FriendItem) items.elementAt(selected);
				idMark = friend.getName();					
				Agent.instance.setVisibleToTag(idMark);
				friend.setLocationVisible(true);					
			} else {
					
	      		contact = (ButtonItem) items.elementAt(selected);	      			
	      		idMark = contact.getLabel();	      			
	      		Agent.instance.setVisibleToTag(idMark);
	      		contact.setAvailable(true);
			}
				
			// The row changes at once without waiting for the server, and a full repaint is
			// requested directly.
			refreshMode = 1;
				
			break;
		case 13: // invisible to
				
			String idMark2 = "";
			FriendItem friend2;
			ButtonItem contact2;
				
			if(items.elementAt(selected) instanceof FriendItem){
					
				friend2 = (FriendItem) items.elementAt(selected);
				idMark2 = friend2.getName();					
				Agent.instance.setInvisibleToTag(idMark2);
				friend2.setLocationVisible(false);
					
			} else {
					
	      		contact2 = (ButtonItem) items.elementAt(selected);	      			
	      		idMark2 = contact2.getLabel();	      			
	      		Agent.instance.setInvisibleToTag(idMark2);
	      		contact2.setAvailable(false);
			}
				
			refreshMode = 1;
				
			break;
		case 15: // invite
			AppController.instance.flowAction(11);
			break;
		case 16: // add a place at the current position
			// Adds a place at the coordinates of the current place info.
			double lat = AppController.instance.getCurrentPlaceInfo().latitude;
			double lon = AppController.instance.getCurrentPlaceInfo().longitude;	
			
			AppController.instance.addPlaceAt(lat, lon);			
			break;
		case 18: // refresh

			setStatusMessage(LocaleBundle.instance.getLabel("Friends.Refresh"));
			AppController.instance.refreshFriendsPanel();
			
			break;
		case 20: // economy mode
			// toggle the cell mode
			if(AppController.instance.getCellMode() == 1){				
				AppController.instance.setCellMode((byte)2);							
			} else {
				AppController.instance.setCellMode((byte)1);				
			}			
			break;
		case 29: // about
			AppController.instance.showInfo(
					LocaleBundle.instance.getLabel("Common.Label.CurrentBuild")
							+ " "
							+ AppService.getVersionInfo());

			break;
		case 30: // sign out

			AppController.instance.reset();

			break;
		case 31: // exit
			AppController.instance.flowAction(7);
			break;
		case 32:
			// show places screen
			AppController.instance.flowAction(8);
			break;
		case 34: // map
			AppController.instance.flowAction(15);
			break;
		case 45: // share my location
						
			ButtonItem contactSel = null;
			
			// A selection that is not a contact row passes null to showShareLocation.
			if(items.elementAt(selected) instanceof ButtonItem){
				contactSel = (ButtonItem) items.elementAt(selected);
			}
			
			if (contactSel == null)
				AppController.instance.showShareLocation(null);
			else
				AppController.instance.showShareLocation(contactSel.getLabel());
			
			break;
		case 50:
			// ask the friend for the location
			FriendItem selectedFriend = (FriendItem) items.elementAt(selected);
			String userId = selectedFriend.getName();
			String displayName = selectedFriend.getFriendlyName();
						
			AppController.instance.askLocation(userId, displayName, selectedFriend.getIconName());
			
			break;
		// Ids with no case end here, including 19, which both menus offer for the auto mode entry.
		default:
			AppController.instance.showInfo(
					LocaleBundle.instance.getLabel("Common.FeatureNotImplemented"));
			break;
		}
	}
}
