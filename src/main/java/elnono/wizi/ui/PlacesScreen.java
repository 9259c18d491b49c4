/*
 * Shows the user's places as a full-screen scrolling list, with title, status and soft-key bars, a
 * main menu, a per-place menu, popup message boxes and alert dialogs. One background thread
 * started by the constructor loops on refreshMode: mode 0 builds the layout once, 1 repaints and
 * then switches to 3, 2 sleeps, 3 polls keys every 150 ms, and 99 closes menus and then repaints.
 * Key presses go to the popup first, then the dialog, the main menu, the place menu, and last the
 * list. Menu, soft-key and dialog callbacks turn choices into calls on AppController and Agent.
 * Rows are refilled by addPlaces in place using placeCount, and trimPlaces then drops the rows
 * left over and resets the count.
 */
package elnono.wizi.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.controller.Agent;
import elnono.wizi.controller.AppController;
import elnono.wizi.core.AppService;
import elnono.wizi.core.Log;
import elnono.wizi.core.PlatformHelper;
import elnono.wizi.core.LocaleBundle;
import elnono.wizi.model.Place;
import elnono.wizi.store.FlagRecord;
import elnono.wizi.ui.dialog.AlertDialog;
import elnono.wizi.ui.dialog.ItemListener;
import elnono.wizi.ui.dialog.LabelSprite;
import elnono.wizi.ui.dialog.Menu;
import elnono.wizi.ui.dialog.MessageBox;
import elnono.wizi.ui.dialog.PlaceItem;
import elnono.wizi.ui.dialog.SelectionListener;
import elnono.wizi.ui.dialog.SoftKeyBar;
import elnono.wizi.ui.dialog.SoftKeyListener;
import elnono.wizi.ui.dialog.StatusBar;
import elnono.wizi.ui.dialog.Widget;

public final class PlacesScreen extends ListCanvas
		implements Runnable, SelectionListener, SoftKeyListener, ItemListener
{
	/**
	 * Loop flag for the background thread. It is set before the thread starts and cleared only by
	 * stop().
	 */
	private boolean running;
	/**
	 * Holds the row sprites plus a blank filler sprite. It is painted below the title bar and
	 * clipped to the list height.
	 */
	private LayerManager listLayers;
	/**
	 * Holds the title, status and soft-key bar sprites. Its view window covers the whole screen.
	 */
	private LayerManager chromeLayers;
	/**
	 * Shared by the main menu and the place menu, which are passed this manager when they are
	 * built.
	 */
	private LayerManager menuLayers;
	private LayerManager popupLayers;
	/**
	 * Runs the refresh loop in run(). It is started from the constructor.
	 */
	private Thread thread;
	private Graphics graphics;
	private LabelSprite titleBar;
	private StatusBar statusBar;
	private SoftKeyBar softKeyBar;
	private Menu mainMenu;
	private Menu placeMenu;
	private Sprite blankSprite;
	private AlertDialog dialog = null;
	private MessageBox popup = null;
	/**
	 * Height of each place row, fixed once in the constructor and passed to every new PlaceItem.
	 */
	private int rowHeight;
	/**
	 * Number of rows filled by addPlaces since the last reset or trim. It is also the index of the
	 * next row to reuse, so a new PlaceItem is created only past the end of items.
	 */
	private int placeCount;

	public PlacesScreen()
	{
		this.running = true;
		this.setFullScreenMode(true);
		// Mode 0 makes the thread's first pass build the layout before anything is painted.
		this.refreshMode = 0;
		// Two lines of item text plus 2 pixels above and below, with a floor of 36. A 14 px font
		// gives 2 + 28 + 2 = 32, which is raised to 36. An 18 px font gives 40.
		this.rowHeight = 2 + (Fonts.itemFont.getHeight() << 1) + 2;
		if (this.rowHeight < 36)
			this.rowHeight = 36;

		// A GameCanvas gives an off-screen buffer here. Nothing drawn into it appears until
		// flushGraphics() is called in mode 1.
		this.graphics = this.getGraphics();

		// The thread starts as soon as the object is constructed and reads fields such as
		// refreshMode right away, so the fields set above must be ready first.
		this.thread = new Thread(this);
		this.thread.start();
	}

	public void run()
	{
		while (this.running)
		{
			switch (this.refreshMode)
			{
				case 0:
					{
						// set up the screen layout
						int width = this.getWidth();
						// Each bar is its font height plus 2 pixels. The list area is whatever
						// height is left after the three bars. A 320 px screen with bars of 18, 18
						// and 16 leaves 268.
						int height = this.getHeight();

						// build title bar
						this.titleBar = new LabelSprite(LocaleBundle
								.instance.getLabel("App.Name"), width, Fonts.titleFont
								.getHeight()
								+ 1 + 1);
						this.titleBar.buildSprite();

						// build softkey menu
						this.softKeyBar = new SoftKeyBar(width, Fonts.softKeyFont
								.getHeight()
								+ 1 + 1);
						this.softKeyBar.setLeftLabel(LocaleBundle
								.instance.getLabel("Menu.Global.Label.Main"));
						this.softKeyBar.setRightLabel(LocaleBundle
								.instance.getLabel("Menu.Global.Map"));
						this.softKeyBar.render();
						this.softKeyBar.listener = this;

						// build status text
						this.statusBar = new StatusBar(width, Fonts.statusFont
								.getHeight()
								+ 1 + 1);
						this.statusBar.render();

						// layout screen
						this.listLayers = new LayerManager();
						// The list, menu and popup managers clip to the list area. Each is painted
						// at y = titleBar.height, so their own y = 0 is the top row under the
						// title.
						this.listLayers.setViewWindow(0, 0, this.getWidth(),
								this.getHeight() - this.titleBar.height
										- this.softKeyBar.height 
										- this.statusBar.height);
						this.chromeLayers = new LayerManager();
						this.chromeLayers.setViewWindow(0, 0, this.getWidth(),
								this.getHeight());
						this.menuLayers = new LayerManager();
						this.menuLayers.setViewWindow(0, 0, this.getWidth(),
								this.getHeight() - this.titleBar.height
										- this.softKeyBar.height 
									 - this.statusBar.height);
						this.popupLayers = new LayerManager();
						this.popupLayers.setViewWindow(0, 0, this.getWidth(),
								this.getHeight() - this.titleBar.height
										- this.softKeyBar.height
										- this.statusBar.height);

						// Stacks the bars from the bottom up: the soft-key bar at the very bottom,
						// and the status bar directly above it.
						this.titleBar.sprite.setPosition(0, 0);
						this.softKeyBar.sprite.setPosition(0, height
								- this.softKeyBar.height);
						this.statusBar.sprite.setPosition(0, height
								- this.softKeyBar.height
								- this.statusBar.height);
						this.chromeLayers.append(this.titleBar.sprite);
						this.chromeLayers.append(this.softKeyBar.sprite);
						this.chromeLayers.append(this.statusBar.sprite);

						this.viewHeight = this.getHeight()
								- this.titleBar.height
								- this.softKeyBar.height 
							   - this.statusBar.height;
						// The initial filler covering the whole list area. layoutItems replaces it
						// with one sized to the gap under the last row.
						this.blankSprite = new Sprite(Image.createImage(this
								.getWidth(), this.viewHeight));
						this.listLayers.append(blankSprite);
						this.blankSprite.setPosition(0,
								this.titleBar.height);

						// After layout the loop only sleeps in mode 2, until another call changes
						// refreshMode.
						this.refreshMode = 2; // delay
					}
					break;
				case 1:
					{
						// After a repaint the loop goes back to polling. The mode is set before
						// painting, so a request another thread makes meanwhile is kept and runs
						// next.
						this.refreshMode = 3; // user interaction
						// Check if the statusBar needs to be rendered.
						if (this.statusBar.dirty == true)
						{
							// The sprite is removed before render() and appended again afterwards.
							// This keeps the manager holding the sprite that render() left, and
							// only one copy of it.
							this.chromeLayers.remove(this.statusBar.sprite);
							this.statusBar.render();
							this.statusBar.sprite.setPosition(0, this
									.getHeight()
									- this.softKeyBar.height
									- this.statusBar.height);
							this.chromeLayers.append(this.statusBar.sprite);
						}
						// update the list of items for display on the graphics buffer
						this.layoutItems();

						// Check if the softkey menu needs to be rendered.
						if (this.softKeyBar.dirty == true)
						{
							// Uses the same remove, render and append sequence as the status bar,
							// placed at the very bottom of the screen.
							this.chromeLayers.remove(this.softKeyBar.sprite);
							this.softKeyBar.render();
							this.softKeyBar.sprite.setPosition(0, this
									.getHeight()
									- this.softKeyBar.height);
							this.chromeLayers.append(this.softKeyBar.sprite);
						}
						// paint the title, status and softkey bars on the screen
						this.chromeLayers.paint(this.graphics, 0, 0);
						// paint the list content on the screen
						this.listLayers.paint(this.graphics, 0,
								this.titleBar.height);
						// paint the main menu on the screen
						if (this.mainMenu != null)
						{
							// Both menus draw through the one menuLayers. layout() updates the
							// menu's layers before they are painted.
							this.mainMenu.layout();
							this.menuLayers.paint(this.graphics, 0,
									this.titleBar.height);
						}
						// paint the place menu on the screen
						if (this.placeMenu != null)
						{
							this.placeMenu.layout();
							this.menuLayers.paint(this.graphics, 0,
									this.titleBar.height);
						}
						// paint popup message box on the screen
						if (this.popup != null)
						{
							// Inserting at index 0 puts the sprite at the top of the manager's
							// paint order. Removing it first keeps a re-rendered popup from being
							// held twice.
							this.popup.render();
							if (this.popup.sprite != null)
								this.popupLayers.remove(this.popup.sprite);
							this.popupLayers.insert(this.popup.sprite, 0);

							// Centred on the screen. For a 240 px wide screen and a 200 px wide
							// popup, x = 120 - 100 = 20.
							this.popup.sprite
									.setPosition(this.getWidth() / 2
											- this.popup.width / 2, this
											.getHeight()
											/ 2 - this.popup.height / 2);

							this.popupLayers.paint(this.graphics, 0,
									this.titleBar.height);
						}
						// paint dialog on the screen
						if (this.dialog != null)
						{
							this.dialog.render();
							if (this.dialog.sprite != null)
								this.popupLayers.remove(this.dialog.sprite);
							this.popupLayers.insert(this.dialog.sprite, 0);
							// The dialog gets a fixed 6 px left margin and is centred vertically.
							this.dialog.sprite.setPosition(6, this.getHeight()
									/ 2 - this.dialog.height / 2);

							this.popupLayers.paint(this.graphics, 0,
									this.titleBar.height);
						}

						this.flushGraphics();
						// Runs after every repaint.
						System.gc();
					}
					break;
				case 2:
					{
						try
						{
							// Idle wait of half a second per pass while in the delay mode.
							Thread.sleep(500);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					break;
				case 3:
					{
						// user can only interact with the application
						// if the screen is in the foreground.
						try
						{
							// getKeyStates latches presses between calls, so a press shorter than
							// this interval is still seen. Keys are read only while the canvas is
							// on screen.
							Thread.sleep(150); // key polling interval
							if (this.isShown())
							{
								final int keyState = this.getKeyStates(); // get user key state

								// handle the key event
								// to determine the selected menu item and propagate
								// that event to the menu for processing.

								if (this.popup != null)
								{
									// A popup captures every key. Left moves to the next choice
									// and right to the previous one. FIRE hands the current choice
									// to the popup's listener.
									if ((keyState & GameCanvas.FIRE_PRESSED) != 0)
										this.popup.notifyListener();
									else if ((keyState & GameCanvas.LEFT_PRESSED) != 0)
									{
										this.popup.moveNext();
										this.forceRefresh();
									}
									else if ((keyState & GameCanvas.RIGHT_PRESSED) != 0)
									{
										this.popup.movePrevious();
										this.forceRefresh();
									}
								}
								else if (this.dialog != null)
								{
									// A dialog also captures keys, and any non-zero state triggers
									// a repaint even when it is not FIRE, left or right.
									if (keyState != 0)
									{
										if ((keyState & GameCanvas.FIRE_PRESSED) != 0)
											this.dialog.notifyListener();
										else if ((keyState & GameCanvas.LEFT_PRESSED) != 0)
											this.dialog.moveNext();
										else if ((keyState & GameCanvas.RIGHT_PRESSED) != 0)
											this.dialog.movePrevious();
										this.forceRefresh();
									}
								}
								else if (this.mainMenu != null)
								{
									if (keyState != 0)
									{
										// The menu interprets the raw key bits itself. Only one
										// menu is open at a time, and the main menu is checked
										// first.
										this.mainMenu.handleKey(keyState);
										this.forceRefresh();
									}
								}
								else if (this.placeMenu != null)
								{
									if (keyState != 0)
									{
										this.placeMenu.handleKey(keyState);
										this.forceRefresh();
									}
								}
								else
								{
									// With nothing overlaid, FIRE opens the place menu for the
									// selected row. If no row is selected, it only repaints.
									if ((keyState & GameCanvas.FIRE_PRESSED) != 0)
									{
										// only show the menu when at least one
										// item has been selected
										if (this.selected != -1)
										{
											PlaceItem place = (PlaceItem) this.items
													.elementAt(this.selected);
											// The menu fills the list area. The last argument of
											// each addItem is the number onItemSelected switches
											// on, so the two must stay in step.
											this.placeMenu = new Menu(
													this.getWidth(), this
															.getHeight()
															- this.titleBar.height
															- this.softKeyBar.height 
															 - this.statusBar.height,
													this.menuLayers);
											this.placeMenu.setAlignment(2);

											// PLACE MENU ITEMS
											this.placeMenu.addItem(
													LocaleBundle
															.instance.getLabel("Menu.Common.ViewInMap"),
													0, false, false, true,
													5);
											this.placeMenu
													.addItem(LocaleBundle
															.instance.getLabel("Menu.Common.ShowTravelTime"),
														0, true, false, true,
														6);
											// A place is shareable when it is shared and not
											// private, or not shared but public. For example,
											// shared with lockState 1 is shareable, while unshared
											// with lockState 1 is not.
											boolean shareable = false;
											if ((place.isShared() == true && place
													.getLockState() > 0)
													|| (place.isShared() == false && place
															.getLockState() == 2))
												shareable = true;
											this.placeMenu
													.addItem(
															LocaleBundle
																	.instance.getLabel("Menu.Place.Share"),
															0, false, false,
															shareable,
															36);
											// Edit passes place.isShared() in the fifth argument,
											// the same slot that takes shareable above and true
											// for the always-available entries.
											this.placeMenu
													.addItem(
															LocaleBundle
																	.instance.getLabel("Menu.Place.Edit"),
															0, false, false,
															place.isShared(),
															37);

											this.placeMenu
													.addItem(
															LocaleBundle
																	.instance.getLabel("Menu.Place.Delete"),
															0, true, false,
															true,
															39);
											this.placeMenu.addItem(
													LocaleBundle
															.instance.getLabel("Menu.Place.KeepMeHere"),
													0, true, false, true,
													41);
											// Exactly one of the three privacy entries is checked,
											// matching lockState 0, 1 or 2. All three use
											// isShared() in the same slot as Edit.
											boolean checked = false;

											checked = place.getLockState() == 0;
											boolean shared = place.isShared();
											this.placeMenu
													.addItem(
															LocaleBundle
																	.instance.getLabel("Menu.Place.Private"),
															0, false, checked,
															shared,
															42);
											checked = place.getLockState() == 1;
											this.placeMenu
													.addItem(
															LocaleBundle
																	.instance.getLabel("Menu.Place.VisibleToFriends"),
															0, false, checked,
															shared,
															43);
											checked = place.getLockState() == 2;
											this.placeMenu
													.addItem(
															LocaleBundle
																	.instance.getLabel("Menu.Place.Public"),
															0, false, checked,
															shared,
															44);

											this.placeMenu
													.setController(this);
											// While a menu is open, the soft keys read Choose and
											// Close. closeMenus restores Main and Map.
											this.softKeyBar.setLeftLabel(LocaleBundle.instance.getLabel("Menu.Global.Label.Choose"));
											this.softKeyBar.setRightLabel(LocaleBundle.instance.getLabel("Menu.Global.Label.Close"));
										}
										this.forceRefresh();
									}
									else
									{
										// Determine if navigation is still possible on the list.
										if ((keyState & GameCanvas.UP_PRESSED) != 0)
										{
											// Moves to the previous selectable row. When there is
											// none, it scrolls a page instead.
											int index = this
													.findPrevSelectable();
											if (index != -1)
												this.setSelected(index);
											else
												this.pageUp();

											this.forceRefresh();
										}
										if ((keyState & GameCanvas.DOWN_PRESSED) != 0)
										{
											int index = this
													.findNextSelectable();
											if (index != -1)
												this.setSelected(index);
											else
												this.pageDown();

											this.forceRefresh();
										}
									}
								}
								// show arrows on the softkey menu bar, as scrolling feedback.
								int scrollFlags = this.scrollFlags();
								if ((scrollFlags & 1) > 0) // top
									this.softKeyBar.setUpArrow(true);
								else
									this.softKeyBar.setUpArrow(false);

								if ((scrollFlags & 2) > 0) // bottom
									this.softKeyBar.setDownArrow(true);
								else
									this.softKeyBar.setDownArrow(false);
							}
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
					}
					break;
				case 99:
					{
						System.out.println("$$$$$$$$$$$$$$$$$$$$$$");
						this.closeMenus();
						// Menus are closed on the loop thread, then a repaint is requested.
						this.refreshMode = 1; // update
					}
					break;
				default :
			}
		}
	}

	public void keyPressed (int keyCode)
	{
		// Only the two soft keys are handled as events here. All other keys are read by polling in
		// mode 3.
		if (keyCode == PlatformHelper.getSoftKeyLeft() || 
				keyCode == PlatformHelper.getSoftKeyRight())
			this.softKeyBar.handleKey(keyCode);
	}

	public void onSoftKey(int key)
	{
		// With no menu open, key 1 goes to the map flow, the same action as the main menu's Map
		// entry (34), and any other key builds the main menu.
		if (this.placeMenu == null && this.mainMenu == null)
		{
			switch (key)
			{
				case 1:
					AppController.instance
							.flowAction(15);
					this.requestRefresh();
					break;
				default:
					// Create the main menu.
					this.mainMenu = new Menu(this.getWidth(), this.getHeight()
							- this.titleBar.height - this.softKeyBar.height 
							 - this.statusBar.height, this.menuLayers);
					this.mainMenu.setAlignment(1);

					// addItem returns the new entry's index. It is passed as the second argument
					// to hang child entries under it, while 0 puts an entry at the top level.
					int itemIndex = 0;
					// MAIN MENU ITEMS
					this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.MyLocation"), 0, false, false,
							true, 1);
					this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.ShareMyLocation"), 0, false,
							false, true, 45);
					// A parent entry with number -1. It groups the three visibility choices below
					// it.
					itemIndex = this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.Visibility"), 0, true, false, true, -1);
					boolean checked = false;
					// The three visibility entries are checked for location modes 1, 2 and 3 in
					// that order.
					if (AppController.instance.getLocationMode() == 1)
						checked = true;
					else
						checked = false;
					this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.ShareActualLocation"), itemIndex,
							false, checked, true, 2);
					if (AppController.instance.getLocationMode() == 2)
						checked = true;
					else
						checked = false;
					this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.KeepMeAt"), itemIndex, false,
							checked, true, 3);
					if (AppController.instance.getLocationMode() == 3)
						checked = true;
					else
						checked = false;
					this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.Invisible"), itemIndex, false,
							checked, true, 4);

					this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.Friends"), 0, false, false, true,
							33);

					// The Place submenu is built from the selected row only when the list has
					// items and one is selected. Otherwise a disabled Place entry is shown.
					if (this.items.size() > 0 && this.selected >= 0)
					{
						PlaceItem place = (PlaceItem) this.items
								.elementAt(this.selected);

						// Uses the same entries and numbers as the place menu built from a FIRE on
						// the list, but nested under this Place parent.
						itemIndex = this.mainMenu.addItem(LocaleBundle
								.instance.getLabel("Menu.Global.Place"), 0, false, false,
							true, -1);

						this.mainMenu.addItem(LocaleBundle
								.instance.getLabel("Menu.Common.ViewInMap"), itemIndex, false,
								false, true, 5);
						this.mainMenu.addItem(LocaleBundle
								.instance.getLabel("Menu.Common.ShowTravelTime"), itemIndex, true,
								false, true, 6);

						boolean shareable = false;
						if ((place.isShared() == true && place.getLockState() > 0)
								|| (place.isShared() == false && place
										.getLockState() == 2))
							shareable = true;
						this.mainMenu.addItem(LocaleBundle
								.instance.getLabel("Menu.Place.Share"), itemIndex, false,
								false, shareable, 36);
						this.mainMenu.addItem(LocaleBundle
								.instance.getLabel("Menu.Place.Edit"), itemIndex, false, false,
								place.isShared(), 37);

						this.mainMenu.addItem(LocaleBundle
								.instance.getLabel("Menu.Place.Delete"), itemIndex, true, false,
								true, 39);
						this.mainMenu.addItem(LocaleBundle
								.instance.getLabel("Menu.Place.KeepMeHere"), itemIndex, true,
								false, true, 41);

						checked = place.isShared();
						this.mainMenu.addItem(LocaleBundle
								.instance.getLabel("Menu.Place.Private"), itemIndex, false,
								place.getLockState() == 0, checked,
								42);
						this.mainMenu
								.addItem(LocaleBundle
										.instance.getLabel("Menu.Place.VisibleToFriends"),
										itemIndex, false,
										place.getLockState() == 1, checked,
										43);
						this.mainMenu.addItem(LocaleBundle
								.instance.getLabel("Menu.Place.Public"), itemIndex, false, place
								.getLockState() == 2, checked,
								44);
					}
					else
					{
						// Shows the Place heading with false in the enabled slot and no children.
						this.mainMenu.addItem(LocaleBundle
								.instance.getLabel("Menu.Global.Place"), 0, false, false,
							false, -1);
					}

					this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.Map"), 0, true, false, true,
							34);

					this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.Invite"), 0, false, false, true,
							15);
					this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.Refresh"), 0, true, false, true,
							18);
					// Economy mode is checked when the cell mode is 1. Choosing it (20) toggles
					// between 1 and 2.
					if (AppController.instance.getCellMode() == 1)
						checked = true;
					else
						checked = false;
					this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.EconomyMode"), 0, true, checked,
							true, 20);

					this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.AboutWizi"), 0, true, false, true,
							29);
					this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.SignOut"), 0, false, false, true,
							30);
					this.mainMenu.addItem(LocaleBundle
							.instance.getLabel("Menu.Global.Exit"), 0, false, false, true,
							31);
					this.mainMenu.setController(this);

					this.softKeyBar.setLeftLabel(LocaleBundle.instance.getLabel("Menu.Global.Label.Choose"));
					this.softKeyBar.setRightLabel(LocaleBundle.instance.getLabel("Menu.Global.Label.Close"));

					this.forceRefresh();
			}
		}
		else
		{
			// With a menu open, key 1 closes it through mode 99 on the loop thread. Any other key
			// acts as FIRE on the open menu, the main menu first.
			if (key == 1)
				this.refreshMode = 99;
			else
			{
				if (this.mainMenu != null)
					this.mainMenu.handleKey(GameCanvas.FIRE_PRESSED);
				else
					this.placeMenu.handleKey(GameCanvas.FIRE_PRESSED);
			}
		}
	}

	/**
	 * Places row sprites for the current scroll position. Rows are stacked by accumulating
	 * heights, and each row's on-screen y is its stacked y minus scrollOffset.
	 */
	private void layoutItems()
	{
		int yPosition = 0;

		// adjust current scroll position to show selected item
		this.scrollToSelection();

		boolean cullSetVisible = false;
		for (int i = 0; i < this.items.size(); i++)
		{
			Widget item = (Widget) this.items.elementAt(i);
			// With scrollOffset 72 and 36 px rows, row 0 sits at -72 and row 2 at 0.
			int adjustedY = yPosition - this.scrollOffset;

			// check whether the item lies inside the view
			boolean isElementVisible = (adjustedY + item.height) > 0
					&& (adjustedY < this.viewHeight);

			if (isElementVisible)
			{
				// Only rows marked dirty are re-rendered. The old sprite is removed first so
				// listLayers never holds two sprites for one row.
				if (item.dirty)
				{
					if (item.sprite != null)
						this.listLayers.remove(item.sprite);

					item.render();
					this.listLayers.insert(item.sprite, 0);
				}

				item.sprite.setPosition(0, adjustedY);
				cullSetVisible = true;
			}
			else
			{
				// hide item if it's out of view
				if (item.sprite != null)
				{
					// Offscreen rows give up their sprite and are invalidated, so that they render
					// again when scrolled back into view.
					this.listLayers.remove(item.sprite);
					item.invalidate();
				}

				// Once a visible row has been seen, the first hidden row after it ends the walk.
				// Rows further down are not touched.
				if (cullSetVisible == true)
					break;
			}
			yPosition += item.height;
		}

		// The strict less-than keeps the new image height above zero, which Image.createImage
		// requires. Five 36 px rows give 180, so with viewHeight 268 an 88 px blank sprite is
		// placed at y 180. An empty list gets a blank sprite the full height of the list area.
		if (yPosition < this.viewHeight)
		{
			this.listLayers.remove(this.blankSprite);
			this.blankSprite = new Sprite(Image.createImage(this.getWidth(),
					this.viewHeight - yPosition));
			this.listLayers.insert(this.blankSprite, 0);
			this.blankSprite.setPosition(0, yPosition);
		}
	}

	public void showDialog(AlertDialog newdialog)
	{
		// Once set, the dialog captures keys in the loop until onSelect clears it.
		this.dialog = newdialog;
		this.forceRefresh();
	}

	/**
	 * Dialog callback. It expects a dialog to be showing, and passes the chosen result to
	 * AppController after taking the dialog off the screen.
	 */
	public void onSelect(int result)
	{
		this.popupLayers.remove(this.dialog.sprite);
		this.dialog.clearListener();
		this.dialog = null;
		AppController.instance.handleNotificationAction(result);
		this.forceRefresh();
	}

	public void showPopup(MessageBox message)
	{
		// Once set, the popup takes keys ahead of the dialog and the menus.
		this.popup = message;
		this.forceRefresh();
	}

	/**
	 * Expects a popup to be showing, because its sprite is read without a null check.
	 */
	public void dismissPopup()
	{
		this.popupLayers.remove(this.popup.sprite);
		this.popup.clearController();
		this.popup = null;
		this.forceRefresh();
	}

	public void applyLocationMode(byte locationMode)
	{
		// statusBar is null until the loop's first pass has built the layout, so calls made
		// earlier only request a repaint.
		if (this.statusBar != null)
		{
			this.statusBar.setLocationMode(locationMode);
		}
		this.forceRefresh();
	}

	public void applyAvailabilityMode(byte appMode)
	{
		if (this.statusBar != null)
		{
			byte[] bars = {0, 0, 0, 0, 0};
			// Mode 1 gives rising bar values 1 to 5. Any other mode gives all 1s.
			if (appMode == 1)
			{
				bars[0] = 1;
				bars[1] = 2;
				bars[2] = 3;
				bars[3] = 4;
				bars[4] = 5;
			}
			else
			{
				bars[0] = 1;
				bars[1] = 1;
				bars[2] = 1;
				bars[3] = 1;
				bars[4] = 1;
			}

			this.statusBar.setSignalBars(bars);
			this.forceRefresh();
		}
	}

	/**
	 * A null record, or one with no travelTime, is treated as a failed lookup. All row timers are
	 * then cleared and the failure label is shown.
	 */
	public void updateTravelTime(FlagRecord record)
	{
		if (record != null && record.travelTime != null)
		{
			// format the minutes as hours and minutes
			float time = Float.parseFloat(record.travelTime);
			StringBuffer buffer = new StringBuffer();
			if ((int) time / 60 > 0)
				buffer.append((int) time / 60).append("h ");
			buffer.append((int) time % 60).append(" mins");

			// -1 gives 0 hours, so no hour part, and -1 % 60 = -1, which produces "-1 mins". That
			// text is replaced with Not Available. The record's travelTime is overwritten with the
			// formatted text either way.
			if (buffer.toString().equals("-1 mins"))
				record.travelTime = "Not Available";
			else
				record.travelTime = buffer.toString();

			for (int i = 0; i < this.items.size(); i++)
			{
				// Rows are matched on the item name, which addPlaces fills with the place name.
				// Only the first match is updated.
				if (((PlaceItem) this.items.elementAt(i)).getName().equals(
					record.title))
				{
					((PlaceItem) this.items.elementAt(i))
							.setTimedStatus(record.travelTime);
					break;
				}
			}
			// Clears the Loading text that the travel-time action put in the status bar.
			this.statusBar.setPrimaryText("");
		}
		else
		{
			for (int i = 0; i < this.items.size(); i++)
			{
				((PlaceItem) this.items.elementAt(i)).setTimedStatus("");
			}
			this.statusBar.setPrimaryText(LocaleBundle
					.instance.getLabel("Common.OperationFail"));
		}
		this.forceRefresh();
	}

	public void resetPlaceCount()
	{
		// Makes the next addPlaces call start overwriting from the first row.
		this.placeCount = 0;
	}

	/**
	 * Can be called once per chunk. Each non-null place fills the row at placeCount, reusing an
	 * existing PlaceItem when there is one. Null entries are skipped without using up a row.
	 */
	public void addPlaces(Place[] places)
	{
		Log.debug("### Entering PlacesScreen.getPlacesChunks ###");

		if (places != null)
		{
			for (int i = 0; i < places.length; i++)
			{
				// add places to list
				if (places[i] != null)
				{
					// debug
					StringBuffer buffer = new StringBuffer(10);
					buffer.append("Nem Place From Chunk").append("\n").append(
							"Name: ").append(places[i].name).append("\n")
							.append("Friendly Name: ")
							.append(places[i].friendlyName).append("\n")
							.append("Privacy: ").append(places[i].privacy)
							.append("\n").append("NameSpace: ")
							.append(places[i].namespace).append("\n");
					Log.debug(buffer.toString());

					// Determine if the place widget object needs to be created.
					boolean createNew = false;
					PlaceItem item;
					if (this.items.size() > this.placeCount)
						item = (PlaceItem) this.items.elementAt(this.placeCount);
					else
					{
						item = new PlaceItem(this.getWidth(), this.rowHeight);
						createNew = true;
					}

					item.setName(places[i].name);
					item.setFriendlyName(places[i].friendlyName);
					item.setLockState(places[i].privacy);
					item.clearStatus();

					FlagRecord current = AppController.instance.getCurrentPlaceInfo();
					// A place counts as shared when its namespace equals the current place info's
					// url, compared case-insensitively.
					if (places[i].namespace.toUpperCase().equals(current.url.toUpperCase()))
					{
						item.setShared(true);
						// For privacy 0 and 1 the icon is blue and for 2 it is green, whether
						// shared or not. Other values give green when shared and blue when not.
						if (places[i].privacy == 0 || places[i].privacy == 1)
							item.setIconName("flag_blue");
						else
							item.setIconName("flag_green");
					}
					else
					{
						item.setShared(false);
						if (places[i].privacy == 2)
							item.setIconName("flag_green");
						else
							item.setIconName("flag_blue");
					}

					// Reused rows are already in items, so only new ones are appended.
					if (createNew)
						this.items.addElement(item);
					
					this.placeCount++;
				}
			}
			this.forceRefresh();
		}
	}

	/**
	 * Ends a refill. Rows past placeCount are dropped from the end backwards, so the indexes still
	 * to visit do not shift, and each sprite is taken out of listLayers. With 10 rows and
	 * placeCount 6, rows 9 to 6 go and a selection of 8 becomes 5.
	 */
	public void trimPlaces()
	{
		// remove excess places from list
		for (int i = this.items.size() - 1; i >= this.placeCount; i--)
		{
			PlaceItem place = (PlaceItem) this.items.elementAt(i);
			if (place.sprite != null)
				this.listLayers.remove(place.sprite);
			this.items.removeElementAt(i);
		}
		this.placeCount = 0;

		// A shorter list moves the selection to its last row, and an empty one leaves none (-1)
		// until rows come back.
		if (this.selected >= this.items.size())
			this.selected = this.items.size() - 1;
		else if (this.selected < 0 && this.items.size() > 0)
			this.selected = 0;
		// Marks the clamped selection on its row again.
		if (this.selected >= 0)
			((Widget) this.items.elementAt(this.selected)).select();

		this.forceRefresh();
	}

	public void setStatusText(String text)
	{
		if (this.statusBar != null)
		{
			// Sets the status bar's secondary text. showStatusText sets the primary text.
			this.statusBar.setSecondaryText(text);
			this.forceRefresh();
		}
	}

	public void showStatusText(String text)
	{
		if (this.statusBar != null)
		{
			this.statusBar.setPrimaryText(text);
			this.forceRefresh();
		}
	}
	
	/**
	 * Puts back the Main and Map soft-key labels and disposes whichever menu is open. Called from
	 * the loop's mode 99 and before any menu action runs.
	 */
	private void closeMenus()
	{
		this.softKeyBar.setLeftLabel(LocaleBundle.instance.getLabel("Menu.Global.Label.Main"));
		this.softKeyBar.setRightLabel(LocaleBundle.instance.getLabel("Menu.Global.Map"));

		if (this.mainMenu != null)
		{
			this.mainMenu.dispose();
			this.mainMenu = null;
		}
		if (this.placeMenu != null)
		{
			this.placeMenu.dispose();
			this.placeMenu = null;
		}
		
		this.forceRefresh();
	}

	/**
	 * Ends the loop thread: called only when the screen is left for good (sign out).
	 */
	public final void stop()
	{
		// The loop tests this only between passes, so the thread ends after its current sleep or
		// repaint.
		this.running = false;
	}

	public void onItemSelected(int index)
	{
		// Menus are closed before the action, so the soft keys and layers are back to the list
		// state when the action opens another screen.
		this.closeMenus();
		this.forceRefresh();

		switch (index)
		{
			case 29: // about
				AppController.instance
						.showInfo(LocaleBundle
										.instance.getLabel("Common.Label.CurrentBuild")
								+ " "
								+ AppService.getVersionInfo());
				break;
			case 4: // invisible
				AppController.instance.pauseTracking();
				break;
			// Keep me at: reports the selected place's name to the agent when a row is selected.
			// Otherwise it does nothing.
			case 3:
				// Update tag information to the agent, when a place is selected.
				if (this.items.size() > 0 && this.selected >= 0)
				{
					String tagId = ((PlaceItem) this.items
							.elementAt(this.selected)).getName();
					Agent.instance.setImAtPlace(tagId);
				}
				break;
			// Keep me here comes from a place menu, which is built only with a selection, so the
			// selected row is read without a check.
			case 41:
				{
					// Update tag information to the agent.
					String tagId = ((PlaceItem) this.items
							.elementAt(this.selected)).getName();
					Agent.instance.setImAtPlace(tagId);
				}
				break;
			case 15: // invite
				AppController.instance.flowAction(11);
				break;
			case 2: // share actual location
				AppController.instance.resumeTracking();
				break;
			case 33: // friends
				AppController.instance.flowAction(5);
				break;
			case 18: // refresh
				this.showStatusText(LocaleBundle.instance.getLabel("Places.Refresh"));
				AppController.instance.refreshPlacesPanel();
				break;
			case 39: // delete place
				{
					String tagId = ((PlaceItem) this.items
							.elementAt(this.selected)).getName();
					Agent.instance.deleteTag(tagId);
					((PlaceItem) this.items.elementAt(this.selected)).setStatusText("Deleting");
				}
				break;
			case 31: // exit
				AppController.instance.flowAction(7);
				break;
			case 37: // edit place
				{
					String tagId = ((PlaceItem) this.items
							.elementAt(this.selected)).getName();
					AppController.instance.showEditPlace(tagId);
				}
				break;
			case 36: // share place
				{
					String tagId = ((PlaceItem) this.items
							.elementAt(this.selected)).getName();
					String displayName = ((PlaceItem) this.items
							.elementAt(this.selected)).getFriendlyName();
					AppController.instance.sharePlace(tagId, displayName);
				}
				break;
			case 42: // private
				{
					// Each privacy choice sends the new level for the selected place's name, then
					// updates the row's lock state and icon by the same colour rule as addPlaces.
					// Setting mode 1 asks the loop to repaint.
					AppController.setPlacePrivacy(((PlaceItem) this.items
							.elementAt(this.selected)).getName(), 0);
					((PlaceItem) this.items.elementAt(this.selected))
							.setLockState(0);
					((PlaceItem) this.items.elementAt(this.selected))
							.setIconName("flag_blue");
					this.refreshMode = 1;
				}
				break;

			case 43: // visible to friends
				{
					AppController.setPlacePrivacy(((PlaceItem) this.items
							.elementAt(this.selected)).getName(), 1);
					((PlaceItem) this.items.elementAt(this.selected))
							.setLockState(1);
					((PlaceItem) this.items.elementAt(this.selected))
							.setIconName("flag_blue");
					this.refreshMode = 1;
				}
				break;
			case 44: // public
				{
					AppController.setPlacePrivacy(((PlaceItem) this.items
							.elementAt(this.selected)).getName(), 2);
					((PlaceItem) this.items.elementAt(this.selected))
							.setLockState(2);
					((PlaceItem) this.items.elementAt(this.selected))
							.setIconName("flag_green");
					this.refreshMode = 1;
				}
				break;
			case 20: // economy mode
				{
					// Any cell mode other than 1 switches to 1, and 1 switches to 2.
					if (AppController.instance.getCellMode() == 1)
						AppController.instance.setCellMode((byte) 2);
					else
						AppController.instance.setCellMode((byte) 1);
				}
				break;
			case 30: // sign out
				AppController.instance.reset();
				break;
			case 45: // share my location
				AppController.instance.showShareLocation(null);
				break;
			case 1: // my location
				{
					// GPS updates are paused before the map screen is shown.
					Agent.instance.pauseGPS();
					AppController.instance.showMap();
				}
				break;
			case 6: // travel time
				// Shows loading text in the status bar and on the row. updateTravelTime later
				// matches rows on getName(), the same value sent here as tagId.
				this.statusBar.setPrimaryText(LocaleBundle.instance.getLabel("Places.GetPlaceTime"));
				String tagId = ((PlaceItem) this.items.elementAt(this.selected)).getName();
					Agent.instance.getTimeTagPosition(tagId);
					((PlaceItem) this.items.elementAt(this.selected)).setStatusText(LocaleBundle.instance.getLabel("Common.Loading"));
				break;
			case 5: // view in map
				AppController.instance.showPlaceOnMap(((PlaceItem) this.items
								.elementAt(this.selected)).getName());
				break;
			case 16: // add place at the current position
				// Reads the current place info twice, once for each coordinate, and passes
				// longitude before latitude.
				double lon = AppController.instance.getCurrentPlaceInfo().longitude;
				double lat = AppController.instance.getCurrentPlaceInfo().latitude;
				AppController.instance.addPlaceAt(lon, lat);
				break;
			case 34: // map
				AppController.instance.flowAction(15);
				break;
			default :
				// Any number without a case here only shows a not-implemented message.
				AppController.instance
						.showInfo(LocaleBundle
								.instance.getLabel("Common.FeatureNotImplemented"));
				break;
		}
	}
}
