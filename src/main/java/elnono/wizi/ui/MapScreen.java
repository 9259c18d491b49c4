/*
 * Runs the full-screen map display as a frame loop on its own thread, driven by the static
 * screenState. The constructor starts the thread; state 0 loads icons and builds the tile grid,
 * layers, cursor and radial menus; state 1 then pans with the arrow keys, zooms and paints the map
 * each frame. captureFrame snapshots the tiles into frameImage and moves through loading (6), a
 * 400 ms hold (12) and a fade (4), and stopTransition then sends the loop through cleanup (5) back
 * to 1. A short FIRE press or the left soft key opens a radial menu for the selected target (7,
 * 8), and startMapMode makes state 9 run the chosen action. All screen state is static and shared
 * with other classes, and outside callers mostly set flags or screenState, which the loop reads on
 * its next frame.
 */
package elnono.wizi.ui;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.controller.Agent;
import elnono.wizi.controller.AppController;
import elnono.wizi.controller.TileController;
import elnono.wizi.core.PlatformHelper;
import elnono.wizi.model.GeoPoint;
import elnono.wizi.model.Place;
import elnono.wizi.model.Route;
import elnono.wizi.model.Waypoint;
import elnono.wizi.store.FlagRecord;
import elnono.wizi.label.view.ActionDispatcher;
import elnono.wizi.label.view.AnimationTimer;
import elnono.wizi.label.view.CacheTables;
import elnono.wizi.label.view.CameraController;
import elnono.wizi.label.view.CanvasHolder;
import elnono.wizi.label.view.ImageRequestQueue;
import elnono.wizi.label.view.LabelLayer;
import elnono.wizi.label.view.LoadingScreen;
import elnono.wizi.core.Log;
import elnono.wizi.label.view.MapMarker;
import elnono.wizi.label.view.MapView;
import elnono.wizi.label.view.MapViewport;
import elnono.wizi.label.view.MathUtil;
import elnono.wizi.label.view.NavBar;
import elnono.wizi.label.view.RadialItem;
import elnono.wizi.label.view.RadialMenu;
import elnono.wizi.label.view.RefreshButton;
import elnono.wizi.label.view.RouteRenderer;
import elnono.wizi.label.view.ScreenLayout;
import elnono.wizi.label.view.StatusBar;
import elnono.wizi.label.view.TargetCursor;

/**
 * Input handling and painting run on the single loop thread that the constructor starts.
 * setMapCenter and zoomToLevel do their work on the calling thread; most other public methods only
 * set fields that run() reads.
 */
public final class MapScreen extends ListCanvas implements Runnable {
	
	private PlatformHelper platform = PlatformHelper.instance;
	/**
	 * Loop thread; state -666 sets it to null together with running.
	 */
	private static Thread thread;
	/**
	 * run() repeats while this is true; state -666 clears it, which ends the loop after the
	 * current frame.
	 */
	public static boolean running = true;
	/**
	 * Drawing target for every state; run() assigns it again on the loop thread before the first
	 * frame.
	 */
	private static Graphics screenGraphics;
	/**
	 * Public alias set once in the constructor; run() reassigns screenGraphics without updating
	 * this field.
	 */
	public static Graphics graphics;
	/**
	 * Milliseconds since the previous frame, capped at 120 in run() so that a stall does not make
	 * panning, hold timers or the fade jump; a 300 ms hiccup is counted as 120.
	 */
	public static int frameDelta;
	private static long lastFrameTime;
	/**
	 * Loop state: 0 setup, 1 interactive map, 4 fade transition, 5 end of transition, 6 tile
	 * loading, 7 open radial menu, 8 menu on screen, 9 run the chosen menu item, 10 pending zoom,
	 * 11 wait for the current place, 12 hold the snapshot, -777 paused, -666 stop request, -888
	 * stopped.
	 */
	private static int screenState;
	/**
	 * State that resumeGame restores after pauseGame has stored the running state; starts as 1.
	 */
	private static int savedScreenState;
	/**
	 * Placeholder size; state 0 replaces width and height with the canvas size, and all layout
	 * below uses the replaced values.
	 */
	public static int width = 240;
	public static int height = 320;
	/**
	 * Latitude of the map centre (set from FlagRecord.latitude); panning clamps it to ±85.
	 */
	public static double centerLatitude;
	/**
	 * Longitude of the map centre (set from FlagRecord.longitude); panning clamps it to ±179.
	 */
	public static double centerLongitude;
	/**
	 * Tile model shared with the cursor, the label layer and the route renderer; it supplies
	 * zoomIndex, metersPerPixel, tile offsets and the nine tiles.
	 */
	public static MapView mapModel;
	/**
	 * Full-screen offscreen image created in state 0; captureFrame paints the current tiles into
	 * it, and states 6, 12 and single-tile mode draw it as a frozen frame.
	 */
	private static Image frameImage;
	/**
	 * ARGB copy of frameImage made by captureFrame; fadeFrame rewrites its alpha bytes in place
	 * and state 4 draws it with alpha blending over the tiles.
	 */
	private static int[] frameRgb;
	/**
	 * Timer for the fade; created in captureFrame and set to null in state 5. State 4 dereferences
	 * it, and in this file only captureFrame leads into states 6, 12 and 4, so the fade must start
	 * there.
	 */
	private static MapViewport transition;
	/**
	 * Zoom level value (an entry of zoomLevels, not an index) that state 10 hands to zoomToLevel.
	 */
	private static int targetZoom;
	/**
	 * Holds the nine tile sprites; clearScreen and state 4 paint it at the origin beneath
	 * everything else.
	 */
	private static LayerManager tileLayers;
	/**
	 * Maps nine loading slots to tile indices; -1 marks a slot that state 6 does not wait for. The
	 * default order lists the neighbours before the centre tile 0, and zoomToLevel rebuilds this
	 * order on every zoom.
	 */
	private static int[] tileOrder = {1, 2, 3, 4, 0, 5, 6, 7, 8};
	/**
	 * Seven zoom values indexed by mapModel.zoomIndex, so valid indices are 0 to 6; every zoom
	 * step below checks against those bounds before reading the array.
	 */
	public static int[] zoomLevels = {1, 4, 7, 10, 13, 16, 18};
	/**
	 * Refresh icon shown over the map; state 0 centres it and captureFrame starts it.
	 */
	private static RefreshButton refreshIcon;
	private static boolean ready = false;
	/**
	 * Holds the refresh icon sprite and its background copy, both centred on the screen in state
	 * 0.
	 */
	private static LayerManager refreshLayer;
	/**
	 * Frames that states 9 and 10 wait before acting; startMapMode sets it to 0, so state 9 then
	 * acts on its first frame.
	 */
	private static int waitTicks;
	/**
	 * Label and marker layer; its labelMask bits decide which of the four layer managers
	 * paintLayers draws.
	 */
	public static LabelLayer mapLayers;
	/**
	 * Four marker layers: moveLayerToFront puts marker type 0 in routeLayer, 1 in friendLayer and
	 * 2 in placeLayer; labelMask bits 0x1, 0x2 and 0x4 gate those same three in paintLayers, while
	 * baseLayer is always painted.
	 */
	public static LayerManager routeLayer;
	public static LayerManager friendLayer;
	public static LayerManager placeLayer;
	public static LayerManager baseLayer;
	/**
	 * Collect Place entries between the start, add and end calls of each batch; the end calls
	 * convert them into label data and empty the vectors.
	 */
	private static Vector friendChunks;
	private static Vector groupChunks;
	/**
	 * Holds the cursor sprite; paintMarkers paints it after the marker layers so it stays on top.
	 */
	private static LayerManager overlayLayer;
	public static TargetCursor targetCursor;
	/**
	 * Pan acceleration: while the same keys stay held, every panDelay ms (500) panSpeed grows by
	 * panStep (0.5) times metersPerPixel, up to maxPanSpeed (2.5 times metersPerPixel). With
	 * metersPerPixel m, the per-frame move is m after the first press, 1.5m after 500 ms and 3.5m
	 * from 2000 ms on.
	 */
	private static float panStep;
	private static int panDelay;
	private static int panElapsed;
	private static double panSpeed;
	private static double maxPanSpeed;
	/**
	 * Key bits seen on the previous frame; a change in held keys resets the acceleration.
	 */
	private static int lastKeyStates;
	public static boolean leaving = false;
	private static Font font;
	/**
	 * Milliseconds FIRE has been held in state 1 during a long press; above 2000 it triggers a
	 * zoom in.
	 */
	private static int holdTime = 0;
	/**
	 * In state 6, blocks FIRE from zooming again until the key is released; zoomToLevel sets it so
	 * that the key press that began a zoom does not repeat it at once.
	 */
	private static boolean zoomKeyHeld;
	/**
	 * Set by keyPressed for the left and right soft keys and consumed by states 1 and 6; in state
	 * 8 they stay set until the loop is back in one of those states.
	 */
	public static boolean keyMenuRequested = false;
	public static boolean keyBackRequested = false;
	/**
	 * True while a FIRE press in state 1 is being timed to tell a short press (menu) from a long
	 * one (zoom).
	 */
	private static boolean longPressActive = false;
	/**
	 * Milliseconds spent in state 6 since the last zoom; loading ends only after it reaches 800.
	 */
	private static int loadTimer = 0;
	/**
	 * Milliseconds spent in state 12; after 400 the loop moves to the fade in state 4.
	 */
	private static int fadeTimer;
	/**
	 * Direction of the last zoom, 0 for in and 1 for out; FIRE in state 6 zooms once more the same
	 * way.
	 */
	private static int zoomDirection;
	/**
	 * Set by fastZoom; the next state-1 frame then calls pauseGame and sleeps one second instead
	 * of drawing. State 0 clears it straight after its own fastZoom call.
	 */
	private static boolean fastZoomPending = false;
	public static boolean zoomFast;
	/**
	 * False until fastZoom runs; before that resumeGame only records a request in resumeRequested.
	 */
	private static boolean readyForResume;
	/**
	 * A resume asked for before readyForResume; the next pauseGame call finishes the initial load
	 * and resumes instead of halting.
	 */
	private static boolean resumeRequested;
	private static boolean unusedFlag = false;
	
	/**
	 * Public entry point that asks mapLayers to rebuild its marker once the loop has created it.
	 */
	public final void refreshRoutes() {
		// Before the loop thread has built the layers (state 0), it marks them itself when done.
		if (MapScreen.mapLayers != null) MapScreen.mapLayers.updateMarker();
	}
	
	/**
	 * Starts the loop thread, then sets the timing fields and state 0 so that the first frames run
	 * setup. savedScreenState 1 means a resume that arrives before any pause would restore the
	 * interactive map.
	 */
	public MapScreen() {
		super();
		// Full-screen mode is set first so that getWidth and getHeight in state 0 report the whole
		// display.
		this.setFullScreenMode(true);
		// Registers this canvas with the tile controller as its listener.
		TileController.getInstance().setListener(this);
		MapScreen.running = true;
		// refreshMode belongs to ListCanvas; requestRefresh sets it to 2 and cancelRefresh sets it
		// to 1.
		this.refreshMode = 0;
		MapScreen.graphics = MapScreen.screenGraphics = this.getGraphics();
		(MapScreen.thread = new Thread(this)).start();
		MapScreen.frameDelta = 0;
		MapScreen.lastFrameTime = System.currentTimeMillis();
		MapScreen.screenState = 0;
		MapScreen.savedScreenState = 1;
	}
	
	/**
	 * Clears the camera focus before marking a refresh, so the map is no longer tied to a followed
	 * target.
	 */
	public final void requestRefresh() {
		CameraController.resetFocus();
		this.refreshMode = 2;
	}
	
	public final void cancelRefresh() {
		this.refreshMode = 1;
	}
	
	/**
	 * One iteration per frame: measure the delta, run the case for the current state, flush the
	 * buffer unless paused or stopped, then sleep out the rest of a 16 ms budget, about 60 frames
	 * a second.
	 */
	public final void run() {
		// Fetched again on the loop thread, which does all the drawing.
		MapScreen.screenGraphics = this.getGraphics();
		while (MapScreen.running == true) {
			final long currentTimeMillis = System.currentTimeMillis();
			// The delta uses a fresh clock reading while lastFrameTime takes the value read just
			// above; anything above 120 ms is clipped to 120.
			if ((MapScreen.frameDelta = (int)(System.currentTimeMillis() - MapScreen.lastFrameTime)) > 120) {
				MapScreen.frameDelta = 120;
			}
			MapScreen.lastFrameTime = currentTimeMillis;
			switch (MapScreen.screenState) {
			// One-time setup; it ends in state 1 through fastZoom when the current place is known,
			// otherwise in state 11.
			case 0: {
				// Cleared so that resume calls made during setup are only recorded as requests.
				MapScreen.readyForResume = false;
				MapScreen.resumeRequested = false;
				MapScreen.width = this.getWidth();
				MapScreen.height = this.getHeight();
				MapScreen.frameImage = Image.createImage(MapScreen.width, MapScreen.height);
				MathUtil.initRandom();
				// State 9 reaches this canvas through CanvasHolder.canvas.
				CanvasHolder.canvas=this;
				// Fresh caches; the three icon tables hold the same names at 16, 24 and 32 pixels
				// in mapCache, entityCache and labelCache.
				CacheTables.spriteCache = new Hashtable(2);
				CacheTables.imageCache = new Hashtable(2);
				CacheTables.tileCache = new Hashtable(2);
				CacheTables.mapCache = new Hashtable(10);
				CacheTables.entityCache = new Hashtable(10);
				CacheTables.labelCache = new Hashtable(10);
				boolean loaded=false;
				// Loads the whole icon batch again until every image succeeds; a failure on any
				// file restarts from the first one.
				while (loaded == false) {
					try {
						CacheTables.mapCache.put("about", Image.createImage("/res/mapimg/icon/16x16/about.png"));
						CacheTables.mapCache.put("camera", Image.createImage("/res/mapimg/icon/16x16/camera.png"));
						CacheTables.mapCache.put("compass", Image.createImage("/res/mapimg/icon/16x16/compass.png"));
						CacheTables.mapCache.put("eye", Image.createImage("/res/mapimg/icon/16x16/eye.png"));
						CacheTables.mapCache.put("flag_blue", Image.createImage("/res/mapimg/icon/16x16/flag_blue.png"));
						CacheTables.mapCache.put("flag_checkered", Image.createImage("/res/mapimg/icon/16x16/flag_checkered.png"));
						CacheTables.mapCache.put("flag_green", Image.createImage("/res/mapimg/icon/16x16/flag_green.png"));
						CacheTables.mapCache.put("message", Image.createImage("/res/mapimg/icon/16x16/message.png"));
						CacheTables.mapCache.put("zoom_in", Image.createImage("/res/mapimg/icon/16x16/zoom_in.png"));
						CacheTables.mapCache.put("zoom_out", Image.createImage("/res/mapimg/icon/16x16/zoom_out.png"));
						CacheTables.entityCache.put("about", Image.createImage("/res/mapimg/icon/24x24/about.png"));
						CacheTables.entityCache.put("camera", Image.createImage("/res/mapimg/icon/24x24/camera.png"));
						CacheTables.entityCache.put("compass", Image.createImage("/res/mapimg/icon/24x24/compass.png"));
						CacheTables.entityCache.put("eye", Image.createImage("/res/mapimg/icon/24x24/eye.png"));
						CacheTables.entityCache.put("flag_blue", Image.createImage("/res/mapimg/icon/24x24/flag_blue.png"));
						CacheTables.entityCache.put("flag_checkered", Image.createImage("/res/mapimg/icon/24x24/flag_checkered.png"));
						CacheTables.entityCache.put("flag_green", Image.createImage("/res/mapimg/icon/24x24/flag_green.png"));
						CacheTables.entityCache.put("message", Image.createImage("/res/mapimg/icon/24x24/message.png"));
						CacheTables.entityCache.put("zoom_in", Image.createImage("/res/mapimg/icon/24x24/zoom_in.png"));
						CacheTables.entityCache.put("zoom_out", Image.createImage("/res/mapimg/icon/24x24/zoom_out.png"));
						CacheTables.entityCache.put("cancel", Image.createImage("/res/mapimg/icon/24x24/cancel.png"));
						CacheTables.entityCache.put("compass_cancel", Image.createImage("/res/mapimg/icon/24x24/compass_cancel.png"));
						CacheTables.entityCache.put("find", Image.createImage("/res/mapimg/icon/24x24/find.png"));
						CacheTables.entityCache.put("find_not", Image.createImage("/res/mapimg/icon/24x24/find_not.png"));
						CacheTables.entityCache.put("arrow_up_green", Image.createImage("/res/mapimg/icon/24x24/arrow_up_green.png"));
						CacheTables.entityCache.put("arrow_up_green_not", Image.createImage("/res/mapimg/icon/24x24/arrow_up_green_not.png"));
						CacheTables.entityCache.put("flag_green_add", Image.createImage("/res/mapimg/icon/24x24/flag_green_add.png"));
						CacheTables.entityCache.put("refresh", Image.createImage("/res/mapimg/icon/24x24/refresh.png"));
						CacheTables.entityCache.put("hand_world", Image.createImage("/res/mapimg/icon/24x24/hand_world.png"));
						CacheTables.entityCache.put("ghost", Image.createImage("/res/mapimg/icon/24x24/ghost.png"));
						CacheTables.entityCache.put("ghost_not", Image.createImage("/res/mapimg/icon/24x24/ghost_not.png"));
						CacheTables.entityCache.put("earth_location", Image.createImage("/res/mapimg/icon/24x24/earth_location.png"));
						CacheTables.entityCache.put("share_blue_flag", Image.createImage("/res/mapimg/icon/24x24/share_blue_flag.png"));
						CacheTables.entityCache.put("exit", Image.createImage("/res/mapimg/icon/24x24/exit.png"));
						CacheTables.labelCache.put("about", Image.createImage("/res/mapimg/icon/32x32/about.png"));
						CacheTables.labelCache.put("camera", Image.createImage("/res/mapimg/icon/32x32/camera.png"));
						CacheTables.labelCache.put("compass", Image.createImage("/res/mapimg/icon/32x32/compass.png"));
						CacheTables.labelCache.put("eye", Image.createImage("/res/mapimg/icon/32x32/eye.png"));
						CacheTables.labelCache.put("flag_blue", Image.createImage("/res/mapimg/icon/32x32/flag_blue.png"));
						CacheTables.labelCache.put("flag_checkered", Image.createImage("/res/mapimg/icon/32x32/flag_checkered.png"));
						CacheTables.labelCache.put("flag_green", Image.createImage("/res/mapimg/icon/32x32/flag_green.png"));
						CacheTables.labelCache.put("message", Image.createImage("/res/mapimg/icon/32x32/message.png"));
						CacheTables.labelCache.put("zoom_in", Image.createImage("/res/mapimg/icon/32x32/zoom_in.png"));
						CacheTables.labelCache.put("zoom_out", Image.createImage("/res/mapimg/icon/32x32/zoom_out.png"));
						CacheTables.labelCache.put("cancel", Image.createImage("/res/mapimg/icon/32x32/cancel.png"));
						CacheTables.labelCache.put("compass_cancel", Image.createImage("/res/mapimg/icon/32x32/compass_cancel.png"));
						CacheTables.labelCache.put("find", Image.createImage("/res/mapimg/icon/32x32/find.png"));
						CacheTables.labelCache.put("find_not", Image.createImage("/res/mapimg/icon/32x32/find_not.png"));
						CacheTables.labelCache.put("arrow_up_green", Image.createImage("/res/mapimg/icon/32x32/arrow_up_green.png"));
						CacheTables.labelCache.put("arrow_up_green_not", Image.createImage("/res/mapimg/icon/32x32/arrow_up_green_not.png"));
						CacheTables.labelCache.put("flag_green_add", Image.createImage("/res/mapimg/icon/32x32/flag_green_add.png"));
						CacheTables.labelCache.put("refresh", Image.createImage("/res/mapimg/icon/32x32/refresh.png"));
						CacheTables.labelCache.put("hand_world", Image.createImage("/res/mapimg/icon/32x32/hand_world.png"));
						CacheTables.labelCache.put("ghost", Image.createImage("/res/mapimg/icon/32x32/ghost.png"));
						CacheTables.labelCache.put("ghost_not", Image.createImage("/res/mapimg/icon/32x32/ghost_not.png"));
						CacheTables.labelCache.put("earth_location", Image.createImage("/res/mapimg/icon/32x32/earth_location.png"));
						CacheTables.labelCache.put("share_blue_flag", Image.createImage("/res/mapimg/icon/32x32/share_blue_flag.png"));
						CacheTables.labelCache.put("exit", Image.createImage("/res/mapimg/icon/32x32/exit.png"));
						loaded = true;
					}
					catch (Exception ex) {
						Log.debug("### Exception loading assets");
						loaded = false;
					}
				}
				// Helper images are loaded after the icon tables are filled.
				RefreshButton.loadImage();
				LoadingScreen.preloadImages(this);
				// The centre starts at 0,0 until the current place is known.
				MapScreen.centerLongitude = 0.0;
				MapScreen.centerLatitude = 0.0;
				// The model must exist before buildTileLayers, which appends its tile sprites, and
				// before the cursor and route renderer receive it.
				MapScreen.mapModel = new MapView(this);
				MapScreen.friendChunks = new Vector();
				MapScreen.groupChunks = new Vector();
				MapScreen.mapLayers = new LabelLayer(this);
				this.buildTileLayers();
				MapScreen.routeLayer = new LayerManager();
				MapScreen.friendLayer = new LayerManager();
				MapScreen.placeLayer = new LayerManager();
				MapScreen.baseLayer = new LayerManager();
				// Each layer manager covers the full screen from the origin.
				MapScreen.routeLayer.setViewWindow(0, 0, MapScreen.width, MapScreen.height);
				MapScreen.friendLayer.setViewWindow(0, 0, MapScreen.width, MapScreen.height);
				MapScreen.placeLayer.setViewWindow(0, 0, MapScreen.width, MapScreen.height);
				MapScreen.baseLayer.setViewWindow(0, 0, MapScreen.width, MapScreen.height);
				(MapScreen.overlayLayer = new LayerManager()).setViewWindow(0, 0, MapScreen.width, MapScreen.height);
				MapScreen.targetCursor = new TargetCursor(this, MapScreen.mapModel, 
						MapScreen.mapLayers);
				// The cursor sprite lives in overlayLayer, which paintMarkers draws last.
				MapScreen.overlayLayer.append(TargetCursor.cursorSprite);
				// Centres the cursor sprite on the hud centre plus its offset; with the centre at
				// 120,160, zero offsets and half-sizes of 8, the sprite's top-left corner goes to
				// 112,152.
				final int centerScreenX = TargetCursor.hud.toScreenX(TargetCursor.hud.center.x);
				final int centerScreenY = TargetCursor.hud.toScreenY(TargetCursor.hud.center.y);
				final int cursorX = centerScreenX + TargetCursor.hud.offsetX;
				final int cursorY = centerScreenY + TargetCursor.hud.offsetY;
				TargetCursor.cursorSprite.setPosition(cursorX - TargetCursor.cursorHalfWidth, cursorY - TargetCursor.cursorHalfHeight);
				ScreenLayout.game = this;
				// Builds the five radial menus; each item's last number is an action id, and these
				// ids match the cases state 9 switches on (1 zoom in, 2 zoom out, 13 refresh and
				// so on). This menu is used when nothing is selected or the target has type 2.
				RadialItem[] items = new RadialItem[6];
				items[0] = new RadialItem("Zoom In", 1, "zoom_in", 1);
				items[1] = new RadialItem("Refresh", 1, "refresh", 13);
				items[2] = new RadialItem("Find Me", 1, "find", 11);
				items[3] = new RadialItem("Keep Me Here", 1, "earth_location", 88);
				items[4] = new RadialItem("Add Place", 1, "flag_green_add", 22);
				items[5] = new RadialItem("Zoom Out", 1, "zoom_out", 2);
				ScreenLayout.leftButton = new RadialMenu(ScreenLayout.game, items);
				items = new RadialItem[6];
				// Item positions that state 7 swaps: leftX (2) and rightX (3) are the follow and
				// route items of downButton.
				ScreenLayout.leftX = 2;
				ScreenLayout.rightX = 3;
				items[0] = new RadialItem("Zoom In", 1, "zoom_in", 1);
				items[1] = new RadialItem("Refresh", 1, "refresh", 13);
				items[2] = new RadialItem("Start Following", 1, "find", 12);
				items[3] = new RadialItem("Show Route", 1, "arrow_up_green", 20);
				items[4] = new RadialItem("Message", 1, "message", 3);
				items[5] = new RadialItem("Zoom Out", 1, "zoom_out", 2);
				// Menu for targets of type 0, set up by state 7.
				ScreenLayout.downButton = new RadialMenu(ScreenLayout.game, items);
				items = new RadialItem[6];
				// topY (2) and bottomY (3) are the follow and visibility items of upButton and
				// rightButton.
				ScreenLayout.topY = 2;
				ScreenLayout.bottomY = 3;
				items[0] = new RadialItem("Zoom In", 1, "zoom_in", 1);
				items[1] = new RadialItem("Refresh", 1, "refresh", 13);
				items[2] = new RadialItem("Follow Me", 1, "find", 12);
				items[3] = new RadialItem("Set Invisible", 1, "ghost_not", 17);
				items[4] = new RadialItem("Share My Location", 1, "hand_world", 23);
				items[5] = new RadialItem("Zoom Out", 1, "zoom_out", 2);
				// Menu for targets of type 3 when the location mode is not 3.
				ScreenLayout.upButton = new RadialMenu(ScreenLayout.game, items);
				// Five-item menu for targets of type 3 when the location mode is 3.
				items = new RadialItem[5];
				items[0] = new RadialItem("Zoom In", 1, "zoom_in", 1);
				items[1] = new RadialItem("Refresh", 1, "refresh", 13);
				items[2] = new RadialItem("Follow Me", 1, "find", 12);
				items[3] = new RadialItem("Set Visible", 1, "ghost", 18);
				items[4] = new RadialItem("Zoom Out", 1, "zoom_out", 2);
				ScreenLayout.rightButton = new RadialMenu(ScreenLayout.game, items);
				items = new RadialItem[6];
				// centerY (3) is the route item of centerButton.
				ScreenLayout.centerY = 3;
				items[0] = new RadialItem("Zoom In", 1, "zoom_in", 1);
				items[1] = new RadialItem("Refresh", 1, "refresh", 13);
				items[2] = new RadialItem("Keep Me Here", 1, "earth_location", 16);
				items[3] = new RadialItem("Show Route", 1, "arrow_up_green", 20);
				items[4] = new RadialItem("Share Place", 1, "share_blue_flag", 15);
				items[5] = new RadialItem("Zoom Out", 1, "zoom_out", 2);
				// Menu for targets of type 1.
				ScreenLayout.centerButton = new RadialMenu(ScreenLayout.game, items);
				// No menu is open until state 7 picks one.
				ScreenLayout.focusButton = null;
				MapScreen.refreshLayer = new LayerManager();
				(MapScreen.refreshIcon = new RefreshButton(RefreshButton.defaultSize)).altSprite = new Sprite(RadialMenu.backgroundSprite);
				// LayerManager index 0 is the frontmost layer, so the second insert at 0 puts the
				// icon sprite in front of its background.
				MapScreen.refreshLayer.insert(MapScreen.refreshIcon.altSprite, 0);
				MapScreen.refreshLayer.insert(MapScreen.refreshIcon.sprite, 0);
				final int centerX = MapScreen.width / 2;
				final int centerY = MapScreen.height / 2;
				MapScreen.refreshIcon.setPosition(centerX, centerY);
				// Centres the background on the screen; on 240x320 with a 32-pixel sprite its
				// corner lands at 104,144.
				MapScreen.refreshIcon.altSprite.setPosition(centerX - MapScreen.refreshIcon.altSprite.getWidth() / 2, centerY - MapScreen.refreshIcon.altSprite.getHeight() / 2);
				// Needs mapModel, because the pan limits scale with metersPerPixel.
				this.resetPanSpeed();
				MapScreen.mapLayers.updateMarker();
				NavBar.init(this);
				StatusBar.init();
				MapScreen.font = Fonts.defaultFont;
				CameraController.init(this);
				RouteRenderer.init(this, MapScreen.mapModel);
				// With a known place the map centres on it and fastZoom enters state 1; otherwise
				// state 11 polls for it once a second.
				final FlagRecord currentPlaceInfo = AppController.instance.getCurrentPlaceInfo();
				if(currentPlaceInfo!=null){
					MapScreen.centerLatitude = currentPlaceInfo.latitude;
					MapScreen.centerLongitude = currentPlaceInfo.longitude;
					this.fastZoom(13);
				}
				else MapScreen.screenState = 11;
				// Clears the flag fastZoom has just set, so at startup state 1 draws at once
				// instead of taking the pause path; calls from state 11 keep the flag.
				MapScreen.fastZoomPending = false;
				break;
			}
			case 1: {
				// After a later fastZoom, the first state-1 frame pauses the loop (or, with a
				// pending resume, finishes the initial load and resumes) and sleeps one second
				// without drawing.
				if(MapScreen.fastZoomPending==true){
					MapScreen.fastZoomPending = false;
					this.pauseGame();
					try {
						Thread.sleep(1000L);
					}
					catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					break;
				}
				MapScreen.screenGraphics.setFont(MapScreen.font);
				final int keyStates = this.getKeyStates();
				// The base move per frame is metersPerPixel, added directly to the centre
				// coordinates, so panning slows as the zoom deepens.
				double step = MapScreen.mapModel.metersPerPixel;
				// Acceleration bookkeeping is skipped only when no key is held now and none was
				// held before.
				if (!(keyStates == MapScreen.lastKeyStates && MapScreen.lastKeyStates == 0)) {
					if (keyStates == MapScreen.lastKeyStates) {
						// Same keys as last frame: e.g. at frameDelta 16, about 32 frames pass
						// before panElapsed reaches 500 and panSpeed grows one step.
						MapScreen.panElapsed += MapScreen.frameDelta;
						if (MapScreen.panElapsed >= MapScreen.panDelay) {
							MapScreen.panElapsed = 0;
							MapScreen.panSpeed += MapScreen.panStep * MapScreen.mapModel.metersPerPixel;
							if (MapScreen.panSpeed > MapScreen.maxPanSpeed) {
								MapScreen.panSpeed = MapScreen.maxPanSpeed;
							}
						}
					}
					else {
						// Changed keys restart from zero speed; resetPanSpeed also zeroes
						// lastKeyStates, which the next line overwrites.
						this.resetPanSpeed();
					}
					MapScreen.lastKeyStates = keyStates;
				}
				// Longitude moves by the base step plus the current speed each frame and is held
				// within ±179 before the model is recentred.
				if ((keyStates & LEFT_PRESSED) != 0) {
					MapScreen.centerLongitude -= step + MapScreen.panSpeed;
					if (MapScreen.centerLongitude < -179.0) {
						MapScreen.centerLongitude = -179.0;
					}
					this.setMapCenter(MapScreen.centerLatitude, MapScreen.centerLongitude);
					CameraController.clearTarget();
				}
				if ((keyStates & RIGHT_PRESSED) != 0) {
					MapScreen.centerLongitude += step + MapScreen.panSpeed;
					if (MapScreen.centerLongitude > 179.0) {
						MapScreen.centerLongitude = 179.0;
					}
					this.setMapCenter(MapScreen.centerLatitude, MapScreen.centerLongitude);
					CameraController.clearTarget();
				}
				if ((keyStates & DOWN_PRESSED) != 0) {
					// The vertical step is interpolated from twice the base step to a quarter of
					// it with factor |latitude|/85, which is 0 at the equator and 1 at ±85. This
					// reassigns step, so when UP is held as well, the UP branch starts from the
					// adjusted value.
					step = MathUtil.lerpFloat((float)step * 2.0f, (float)(step / 4.0), (float)(Math.abs(MapScreen.centerLatitude) / 85.0));
					// Latitude adds only half the accumulated speed; reaching the ±85 limit also
					// drops the speed to zero.
					MapScreen.centerLatitude -= step + MapScreen.panSpeed / 2.0;
					if (MapScreen.centerLatitude < -85.0) {
						MapScreen.centerLatitude = -85.0;
						this.resetPanSpeed();
					}
					this.setMapCenter(MapScreen.centerLatitude, MapScreen.centerLongitude);
					CameraController.clearTarget();
				}
				if ((keyStates & UP_PRESSED) != 0) {
					final float adjusted = MathUtil.lerpFloat((float)step * 2.0f, (float)(step / 4.0), (float)(Math.abs(MapScreen.centerLatitude) / 85.0));
					MapScreen.centerLatitude += adjusted + MapScreen.panSpeed / 2.0;
					if (MapScreen.centerLatitude > 85.0) {
						MapScreen.centerLatitude = 85.0;
						this.resetPanSpeed();
					}
					this.setMapCenter(MapScreen.centerLatitude, MapScreen.centerLongitude);
					CameraController.clearTarget();
				}
				// Priority each frame: left soft key, then right soft key, then FIRE and the zoom
				// keys.
				if (MapScreen.keyMenuRequested) {
					// The left soft key opens the radial menu through state 7.
					MapScreen.keyMenuRequested = false;
					MapScreen.screenState = 7;
					MapScreen.leaving = true;
					MapScreen.longPressActive = false;
					MapScreen.holdTime = 0;
				}
				else if (MapScreen.keyBackRequested) {
					MapScreen.keyBackRequested = false;
					// The loop is parked before flowAction(5) hands control elsewhere.
					this.pauseGame();
					AppController.instance.flowAction(5);
				}
				else if (!MapScreen.longPressActive) {
					// A new FIRE press starts timing, and the zoom keys are ignored on that frame.
					if ((keyStates & FIRE_PRESSED) != 0) {
						MapScreen.longPressActive = true;
						MapScreen.holdTime = 0;
					}
					else {
						// GAME_C zooms in one index and GAME_D zooms out one, through state 10; at
						// index 6 or 0 the key does nothing.
						if ((keyStates & GAME_C_PRESSED) != 0) {
							final int zoomIndex;
							if ((zoomIndex = MapScreen.mapModel.zoomIndex + 1) <= 6) {
								MapScreen.targetZoom = MapScreen.zoomLevels[zoomIndex];
								MapScreen.zoomDirection = 0;
								MapScreen.screenState = 10;
							}
						}
						if ((keyStates & GAME_D_PRESSED) != 0) {
							final int zoomIndex;
							if ((zoomIndex = MapScreen.mapModel.zoomIndex - 1) >= 0) {
								MapScreen.targetZoom = MapScreen.zoomLevels[zoomIndex];
								MapScreen.zoomDirection = 1;
								MapScreen.screenState = 10;
							}
						}
					}
				}
				else if ((keyStates & FIRE_PRESSED) != 0) {
					// Holding FIRE for more than 2000 ms (about 126 frames of 16 ms) zooms in one
					// level; at the deepest index 6 it opens the menu instead.
					if ((MapScreen.holdTime += MapScreen.frameDelta) > 2000) {
						MapScreen.longPressActive = false;
						MapScreen.holdTime = 0;
						final int zoomIndex;
						if ((zoomIndex = MapScreen.mapModel.zoomIndex + 1) > 6) {
							MapScreen.screenState = 7;
							MapScreen.leaving = false;
						}
						else {
							MapScreen.targetZoom = MapScreen.zoomLevels[zoomIndex];
							MapScreen.zoomDirection = 0;
							MapScreen.screenState = 10;
						}
					}
				}
				else {
					// FIRE released before 2000 ms counts as a short press and opens the menu.
					MapScreen.screenState = 7;
					MapScreen.leaving = false;
					MapScreen.longPressActive = false;
					MapScreen.holdTime = 0;
				}
				// Paint order, back to front: black fill and tiles, route, labels, the gated
				// marker layers, the selected label, the cursor overlay, nav bar and status bar.
				MapScreen.mapLayers.updateAnimations();
				CameraController.update();
				this.clearScreen();
				RouteRenderer.draw(MapScreen.screenGraphics);
				MapScreen.mapLayers.paint(MapScreen.screenGraphics);
				paintLayers();
				LabelLayer.paintSelected(MapScreen.screenGraphics);
				paintMarkers();
				NavBar.paint(MapScreen.screenGraphics);
				StatusBar.paint(MapScreen.screenGraphics);
				break;
			}
			// Advances the fade timer started by captureFrame and redraws each frame, with the old
			// snapshot on top of the new tiles.
			case 4: {
				final float elapsed = MapScreen.frameDelta;
				// Phases live in transition.phase. Phase 0 waits until transition.elapsed (ms)
				// reaches startDelay. Phase 1 moves progress by elapsed / duration × direction.
				// Phase 2 holds until transition.elapsed reaches endDelay, then flips direction and
				// returns to 1. With duration 500 and a 16 ms frame, progress moves 0.032 per frame,
				// about 32 frames per sweep.
				if (MapScreen.transition.phase == 0) {
					MapViewport.lastValue = 0.0f;
					MapScreen.transition.elapsed = (int)(MapScreen.transition.elapsed + elapsed);
					if (MapScreen.transition.elapsed >= MapScreen.transition.startDelay) {
						MapScreen.transition.elapsed = 0;
						MapScreen.transition.phase = 1;
					}
				}
				if (MapScreen.transition.phase == 1) {
					final float delta = elapsed / MapScreen.transition.duration * MapScreen.transition.direction;
					MapScreen.transition.progress += delta;
					// Only a direction of exactly 1 or -1 ends phase 1. Progress is snapped to 1 or
					// 0, and the matching action id, when not -1, is dispatched with lastValue set
					// to it.
					if (MapScreen.transition.progress >= 1.0f && MapScreen.transition.direction == 1.0f) {
						MapScreen.transition.phase = 2;
						MapScreen.transition.progress = 1.0f;
						if (MapScreen.transition.endAction != -1) {
							MapViewport.lastValue = MapScreen.transition.progress;
							ActionDispatcher.dispatch(MapScreen.transition.endAction);
						}
					}
					else if (MapScreen.transition.progress <= 0.0f && MapScreen.transition.direction == -1.0f) {
						MapScreen.transition.phase = 2;
						MapScreen.transition.progress = 0.0f;
						if (MapScreen.transition.returnAction != -1) {
							MapViewport.lastValue = MapScreen.transition.progress;
							ActionDispatcher.dispatch(MapScreen.transition.returnAction);
						}
					}
					// When frameAction is not -1 it is dispatched on every phase-1 frame, with
					// lastValue following progress.
					if (MapScreen.transition.frameAction != -1) {
						MapViewport.lastValue = MapScreen.transition.progress;
						ActionDispatcher.dispatch(MapScreen.transition.frameAction);
					}
				}
				if (MapScreen.transition.phase == 2) {
					// While holding, lastValue stays pinned at 1 or 0 according to the direction.
					if (MapScreen.transition.direction > 0.0f) {
						MapViewport.lastValue = 1.0f;
					}
					else {
						MapViewport.lastValue = 0.0f;
					}
					MapScreen.transition.elapsed = (int)(MapScreen.transition.elapsed + elapsed);
					if (MapScreen.transition.elapsed >= MapScreen.transition.endDelay) {
						MapScreen.transition.elapsed = 0;
						MapScreen.transition.phase = 1;
						// The sweep then runs back the other way; this repeats until
						// stopTransition moves the loop to state 5.
						MapScreen.transition.direction = -MapScreen.transition.direction;
					}
				}
				MapScreen.screenGraphics.setColor(0, 0, 0);
				// Tiles are drawn first, then the snapshot with alpha processing on, so the faded
				// old frame blends over the fresh tiles.
				MapScreen.tileLayers.paint(MapScreen.screenGraphics, 0, 0);
				MapScreen.screenGraphics.drawRGB(MapScreen.frameRgb, 0, MapScreen.width, 0, 0, MapScreen.width, MapScreen.height, true);
				break;
			}
			case 5: {
				// Cleans up after the fade: drops the timer, refreshes label phase, cursor target,
				// pan limits and route points, then returns to the map.
				MapScreen.transition = null;
				MapScreen.mapLayers.applyPhase(1);
				MapScreen.targetCursor.updateTarget();
				this.resetPanSpeed();
				RouteRenderer.updatePoints();
				MapScreen.screenState = 1;
				break;
			}
			case 6: {
				boolean allLoaded=true;
				int readyCount = 0;
				// Counts listed tiles whose state is 0 or 2 as ready; e.g. with four slots listed
				// and three ready, progress becomes 4 out of zoomToLevel's maxProgress of 5.
				for (int i = 0; i < 9; ++i) {
					if (MapScreen.tileOrder[i] >= 0) {
						final int state = MapScreen.mapModel.tiles[MapScreen.tileOrder[i]].state;
						if (state != 0 && state != 2) {
							allLoaded = false;
						}
						else {
							++readyCount;
						}
					}
				}
				LoadingScreen.setProgress(readyCount + 1);
				// Loading lasts until every listed tile is ready and at least 800 ms have passed
				// since loadTimer was last reset. Single-tile mode skips this wait.
				if ((!allLoaded || MapScreen.loadTimer < 800) && !MapView.singleTileMode) {
					// The timer stops at 800, but the wait goes on while any listed tile is not
					// ready.
					if (MapScreen.loadTimer < 800) {
						MapScreen.loadTimer += MapScreen.frameDelta;
					}
					final int keyStates = this.getKeyStates();
					// During loading the left soft key zooms out one level and the right soft key
					// zooms in one; each restarts the 800 ms wait.
					if (MapScreen.keyMenuRequested) {
						MapScreen.keyMenuRequested = false;
						MapScreen.loadTimer = 0;
						MapScreen.zoomKeyHeld = true;
						final int zoomIndex;
						if ((zoomIndex = MapScreen.mapModel.zoomIndex - 1) >= 0) {
							this.zoomToLevel(MapScreen.zoomLevels[zoomIndex]);
						}
					}
					else if (MapScreen.keyBackRequested) {
						MapScreen.keyBackRequested = false;
						MapScreen.loadTimer = 0;
						MapScreen.zoomKeyHeld = true;
						final int zoomIndex;
						if ((zoomIndex = MapScreen.mapModel.zoomIndex + 1) <= 6) {
							this.zoomToLevel(MapScreen.zoomLevels[zoomIndex]);
						}
					}
					else {
						// Edge detection: releasing FIRE clears zoomKeyHeld, so each new press
						// zooms once in zoomDirection; from index 3 going in, it calls
						// zoomToLevel(13).
						if ((keyStates & FIRE_PRESSED) == 0) {
							MapScreen.zoomKeyHeld = false;
						}
						if ((keyStates & FIRE_PRESSED) != 0 && !MapScreen.zoomKeyHeld) {
							MapScreen.loadTimer = 0;
							MapScreen.zoomKeyHeld = true;
							int zoomIndex;
							if (MapScreen.zoomDirection == 0) {
								zoomIndex = MapScreen.mapModel.zoomIndex + 1;
							}
							else {
								zoomIndex = MapScreen.mapModel.zoomIndex - 1;
							}
							if (zoomIndex <= 6 && zoomIndex >= 0) {
								this.zoomToLevel(MapScreen.zoomLevels[zoomIndex]);
							}
						}
					}
				}
				else if (MapView.singleTileMode) {
					this.clearScreen();
					MapScreen.screenGraphics.drawImage(MapScreen.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					MapScreen.screenState = 4;
					break;
				}
				else {
					// Tiles loaded and the minimum wait over: hold the snapshot in state 12 first.
					MapScreen.screenState = 12;
					MapScreen.fadeTimer = 0;
					break;
				}
				// The frozen snapshot covers the screen while tiles load.
				MapScreen.screenGraphics.drawImage(MapScreen.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				break;
			}
			// Chooses and prepares the radial menu for the selected target, then shows it in state
			// 8.
			case 7: {
				MapScreen.screenState = 8;
				if (MapScreen.leaving) {
					MapScreen.leaving = false;
				}
				if (TargetCursor.selectedTarget != null) {
					switch (TargetCursor.selectedTarget.type) {
					case 0: {
						ScreenLayout.focusButton = ScreenLayout.downButton;
						boolean following = false;
						// The target counts as followed when the camera target equals the
						// selection; the item at leftX then offers to stop following.
						if (CameraController.target != null && CameraController.target.equals(TargetCursor.selectedTarget)) {
							following = true;
						}
						if (!following) {
							final RadialItem item = new RadialItem("Start Following", 1, "find", 12);
							ScreenLayout.focusButton.replaceItem(ScreenLayout.leftX, item);
						}
						else {
							final RadialItem item = new RadialItem("Stop Following", 1, "find_not", 19);
							ScreenLayout.focusButton.replaceItem(ScreenLayout.leftX, item);
						}
						// The route counts as shown when the selection equals
						// RouteRenderer.mapView, so the item at rightX offers to hide it.
						if (TargetCursor.selectedTarget.equals(RouteRenderer.mapView)) {
							final RadialItem item = new RadialItem("Hide Route", 1, "arrow_up_green_not", 21);
							ScreenLayout.focusButton.replaceItem(ScreenLayout.rightX, item);
							break;
						}
						final RadialItem item = new RadialItem("Show Route", 1, "arrow_up_green", 20);
						ScreenLayout.focusButton.replaceItem(ScreenLayout.rightX, item);
						break;
					}
					case 1: {
						// Type 1 uses centerButton with only the route toggle at centerY.
						ScreenLayout.focusButton = ScreenLayout.centerButton;
						if (TargetCursor.selectedTarget.equals(RouteRenderer.mapView)) {
							final RadialItem item = new RadialItem("Hide Route", 1, "arrow_up_green_not", 21);
							ScreenLayout.focusButton.replaceItem(ScreenLayout.centerY, item);
							break;
						}
						final RadialItem item = new RadialItem("Show Route", 1, "arrow_up_green", 20);
						ScreenLayout.focusButton.replaceItem(ScreenLayout.centerY, item);
						break;
					}
					case 2: {
						ScreenLayout.focusButton = ScreenLayout.leftButton;
						break;
					}
					case 3: {
						// Location mode 3 selects rightButton with a visible item; any other mode
						// selects upButton with an invisible item; the follow toggle then goes at
						// topY.
						if (AppController.instance.getLocationMode() == 3) {
							final RadialItem item = new RadialItem("I'm Visible", 1, "ghost", 18);
							ScreenLayout.rightButton.replaceItem(ScreenLayout.bottomY, item);
							ScreenLayout.focusButton = ScreenLayout.rightButton;
						}
						else {
							final RadialItem item = new RadialItem("I'm Invisible", 1, "ghost_not", 17);
							ScreenLayout.upButton.replaceItem(ScreenLayout.bottomY, item);
							ScreenLayout.focusButton = ScreenLayout.upButton;
						}
						boolean following = false;
						if (CameraController.target != null && CameraController.target.equals(TargetCursor.selectedTarget)) {
							following = true;
						}
						if (!following) {
							final RadialItem item = new RadialItem("Follow Me", 1, "find", 12);
							ScreenLayout.focusButton.replaceItem(ScreenLayout.topY, item);
							break;
						}
						final RadialItem item = new RadialItem("Stop Following", 1, "find_not", 19);
						ScreenLayout.focusButton.replaceItem(ScreenLayout.topY, item);
						break;
					}
					}
				}
				else {
					// With nothing selected, the general menu opens.
					ScreenLayout.focusButton = ScreenLayout.leftButton;
				}
				// Restarts the menu: state 1, no exit request, the previously selected item
				// unmarked, a new 150 ms animation and the radius growing from 0.
				ScreenLayout.focusButton.state = 1;
				ScreenLayout.focusButton.exitRequested = false;
				ScreenLayout.focusButton.items[ScreenLayout.focusButton.selected].setSelected(false);
				ScreenLayout.focusButton.animation = new AnimationTimer(150, 0, 0);
				ScreenLayout.focusButton.animateRadius(0.0f, 0);
				if (TargetCursor.selectedTarget != null) {
					// A copy of the target's sprite is centred on the screen at the front of the
					// menu's layers; a 24-pixel sprite on 240x320 sits at 108,148.
					ScreenLayout.focusButton.pointerSprite = new Sprite(TargetCursor.selectedTarget.sprite);
					ScreenLayout.focusButton.layers.insert(ScreenLayout.focusButton.pointerSprite, 0);
					ScreenLayout.focusButton.pointerSprite.setPosition(MapScreen.width / 2 - ScreenLayout.focusButton.pointerSprite.getWidth() / 2, MapScreen.height / 2 - ScreenLayout.focusButton.pointerSprite.getHeight() / 2);
				}
				break;
			}
			case 8: {
				// Menu open: the map keeps animating and painting beneath the menu's own layers.
				MapScreen.mapLayers.updateAnimations();
				this.clearScreen();
				paintLayers();
				ScreenLayout.focusButton.layers.paint(MapScreen.screenGraphics, 0, 0);
				ScreenLayout.focusButton.paint();
				break;
			}
			case 9: {
				// Draws the map without acting until waitTicks reaches 0.
				if (MapScreen.waitTicks > 0) {
					--MapScreen.waitTicks;
					this.clearScreen();
					paintLayers();
					paintMarkers();
					break;
				}
				final int itemId = ScreenLayout.focusButton.items[ScreenLayout.focusButton.selected].itemId;
				final MapScreen canvas = CanvasHolder.canvas;
				// Runs the selected item's action id; cases that do not assign screenState leave
				// it at 9.
				switch (itemId) {
				case 1: {
					int zoomIndex;
					// At the deepest index the level is clamped to 6 and the map returns to state
					// 1, but zoomToLevel is still called with that level.
					if ((zoomIndex = MapScreen.mapModel.zoomIndex + 1) > 6) {
						zoomIndex = 6;
						MapScreen.screenState = 1;
					}
					MapScreen.zoomDirection = 0;
					canvas.zoomToLevel(MapScreen.zoomLevels[zoomIndex]);
					break;
				}
				case 2: {
					int zoomIndex;
					// Zoom out mirrors zoom in: clamped at index 0, which also returns to state 1.
					if ((zoomIndex = MapScreen.mapModel.zoomIndex - 1) < 0) {
						zoomIndex = 0;
						MapScreen.screenState = 1;
					}
					MapScreen.zoomDirection = 1;
					canvas.zoomToLevel(MapScreen.zoomLevels[zoomIndex]);
					break;
				}
				case 3: {
					// Uses the selected target's title and name and pauses the loop while another
					// screen takes over.
					AppController.instance.writeMessage(TargetCursor.selectedTarget.title, TargetCursor.selectedTarget.name);
					MapScreen.screenState = 1;
					canvas.pauseGame();
					break;
				}
				case 13: {
					// Asks for friends and map data again and returns to the map.
					AppController.instance.refreshFriendsAndMap();
					MapScreen.screenState = 1;
					break;
				}
				case 11: {
					CameraController.followTarget();
					break;
				}
				case 12: {
					// Follows the selected target when there is one; with no selection only the
					// state changes.
					if (TargetCursor.selectedTarget != null) {
						CameraController.setTarget(TargetCursor.selectedTarget);
					}
					MapScreen.screenState = 1;
					break;
				}
				case 19: {
					CameraController.resetFocus();
					break;
				}
				case 22: {
					// Adds a place at the current map centre, then pauses the loop.
					AppController.instance.addPlaceAt(MapScreen.centerLatitude, MapScreen.centerLongitude);
					MapScreen.screenState = 1;
					canvas.pauseGame();
					break;
				}
				case 0: {
					MapScreen.screenState = 1;
					break;
				}
				case 23: {
					// Shows the share screen with a null argument and pauses.
					AppController.instance.showShareLocation(null);
					MapScreen.screenState = 1;
					canvas.pauseGame();
					break;
				}
				case 15: {
					AppController.instance.sharePlace(TargetCursor.selectedTarget.title, TargetCursor.selectedTarget.name);
					MapScreen.screenState = 1;
					canvas.pauseGame();
					break;
				}
				case 18: {
					// Resumes or pauses tracking and rebuilds the marker so its look matches the
					// new mode.
					AppController.instance.resumeTracking();
					MapScreen.mapLayers.updateMarker();
					MapScreen.screenState = 1;
					break;
				}
				case 17: {
					AppController.instance.pauseTracking();
					MapScreen.mapLayers.updateMarker();
					MapScreen.screenState = 1;
					break;
				}
				case 16: {
					// Marks the user as at the selected target, keyed by its title.
					Agent.instance.setImAtPlace(TargetCursor.selectedTarget.title);
					MapScreen.screenState = 1;
					break;
				}
				case 88: {
					AppController.instance.sendCheckIn();
					MapScreen.screenState = 1;
					break;
				}
				case 14: {
					AppController.instance.flowAction(7);
					MapScreen.screenState = 1;
					break;
				}
				case 20: {
					// Show or hide the route; the state stays 9 here.
					RouteRenderer.start();
					break;
				}
				case 21: {
					RouteRenderer.stop();
					break;
				}
				}
				break;
			}
			case 10: {
				// Waits waitTicks frames, then calls zoomToLevel with targetZoom; the state stays
				// 10 until another call, such as captureFrame, changes it.
				if (MapScreen.waitTicks > 0) {
					--MapScreen.waitTicks;
					break;
				}
				this.zoomToLevel(MapScreen.targetZoom);
				break;
			}
			case 11: {
				// Polls for the current place once a second; when it arrives the map centres there
				// as at startup and the camera focus is cleared.
				final FlagRecord currentPlaceInfo = AppController.instance.getCurrentPlaceInfo();
				if (currentPlaceInfo != null) {
					MapScreen.centerLatitude = currentPlaceInfo.latitude;
					MapScreen.centerLongitude = currentPlaceInfo.longitude;
					this.fastZoom(13);
					CameraController.resetFocus();
				}
				else {
					try {
						Thread.sleep(1000L);
					}
					catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
				break;
			}
			case 12: {
				// Holds the snapshot for 400 ms, about 25 frames of 16 ms, before the fade starts.
				MapScreen.fadeTimer += MapScreen.frameDelta;
				if (MapScreen.fadeTimer >= 400) {
					this.clearScreen();
					MapScreen.screenGraphics.drawImage(MapScreen.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					MapScreen.screenState = 4;
				}
				else {
					MapScreen.screenGraphics.drawImage(MapScreen.frameImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				break;
			}
			case -666: {
				// Stops the loop: running false ends the while loop, and -888 skips the final
				// flush.
				MapScreen.thread = null;
				MapScreen.running = false;
				MapScreen.screenState = -888;
				break;
			}
			case -555: {
				MapScreen.screenGraphics.setColor(255, 255, 0);
				MapScreen.screenGraphics.drawString(null, 0, 100, Graphics.TOP | Graphics.LEFT);
				break;
			}
			case -123:
			{
				// Idles for 500 ms a frame without drawing.
				try {
					Thread.sleep(500L);
				}
				catch (InterruptedException ex) {
					ex.printStackTrace();
				}
				break;
			}
			default:
				break;
			}
			// Paused (-777) and stopped (-888) frames flush nothing, so the last picture stays on
			// screen.
			if (MapScreen.screenState != -888 && MapScreen.screenState != -777) {
				this.flushGraphics();
			}
			final long elapsed;
			// Sleeps out the rest of the 16 ms budget; a frame that took 5 ms sleeps 11, and one
			// that took 16 ms or more does not sleep.
			if ((elapsed = System.currentTimeMillis() - currentTimeMillis) < 16L) {
				try {
					if (16L - elapsed > 1000L) {
						Thread.sleep(500L);
					}
					else {
						Thread.sleep(16L - elapsed);
					}
				}
				catch (InterruptedException ex) {}
			}
		}
	}
	
	/**
	 * Leaves single-tile mode and forces the model to refresh and request every tile.
	 */
	private static void finishInitialLoad() {
		Log.info("======================================================    GET REMAINING TILES");
		MapView.singleTileMode = false;
		MapScreen.mapModel.refreshPending = true;
		MapView.forceReset = true;
		MapScreen.mapModel.updateTiles();
	}
	
	/**
	 * A resume requested before readiness is honoured here: the initial load finishes and
	 * resumeGame runs instead of halting.
	 */
	private void pauseGame() {
		if (MapScreen.resumeRequested) {
			MapScreen.resumeRequested = false;
			finishInitialLoad();
			Log.info("======================================================    PAUSE - delayed resume");
			this.resumeGame();
		}
		else {
			// Stores the running state and parks the loop in -777, where the switch falls to
			// default, nothing is drawn, no flush happens, and the loop keeps sleeping frame by
			// frame.
			MapScreen.savedScreenState = MapScreen.screenState;
			MapScreen.screenState = -777;
			Log.info("======================================================    PAUSE - halt");
		}
	}
	
	/**
	 * Before the first fastZoom only a request is recorded. After it, a remaining single-tile load
	 * is finished, a pending pause-on-zoom is cancelled, and the saved state is restored only if
	 * the loop is parked in -777.
	 */
	public final void resumeGame() {
		if (!MapScreen.readyForResume) {
			MapScreen.resumeRequested = true;
			Log.info("======================================================   RESUME - request flag set");
		}
		else {
			if (MapView.singleTileMode) {
				Log.info("======================================================   RESUME - initialization done");
				MapView.firstRequest = false;
				finishInitialLoad();
			}
			MapScreen.fastZoomPending = false;
			if (MapScreen.screenState != -777) {
				return;
			}
			MapScreen.screenState = MapScreen.savedScreenState;
		}
	}
	
	/**
	 * Returns to the interactive map unless the loop is still waiting for the current place.
	 */
	public static void requestMapState() {
		if (MapScreen.screenState != 11) MapScreen.screenState = 1;
	}
	
	private static void paintMarkers() {
		MapScreen.overlayLayer.paint(MapScreen.screenGraphics, 0, 0);
	}
	
	/**
	 * Tile sprites are appended in index order, so tile 0, the centre, is frontmost and later
	 * tiles lie beneath it.
	 */
	private void buildTileLayers() {
		(MapScreen.tileLayers = new LayerManager()).setViewWindow(0, 0, MapScreen.width, MapScreen.height);
		for (int i = 0; i < 9; ++i) {
			MapScreen.tileLayers.append(MapScreen.mapModel.tiles[i].sprite);
		}
		positionTiles();
	}
	
	/**
	 * Black background and tiles; every drawing state starts from this.
	 */
	private static void clearScreen() {
		MapScreen.screenGraphics.setColor(0, 0, 0);
		MapScreen.screenGraphics.fillRect(0, 0, MapScreen.width, MapScreen.height);
		MapScreen.tileLayers.paint(MapScreen.screenGraphics, 0, 0);
	}
	
	/**
	 * Index 0 is the centre and 1 to 8 are its 3x3 neighbours row by row; each 256-pixel tile sits
	 * at the model offset plus 256 times its grid step plus 256. With offsetX -100, the centre
	 * lands at x 156 and tile 1 at x -100.
	 */
	private static void positionTiles() {
		final int[][] offsets = { { 0, 0 }, { -1, -1 }, { 0, -1 }, { 1, -1 }, { -1, 0 }, { 1, 0 }, { -1, 1 }, { 0, 1 }, { 1, 1 } };
		for (int i = 0; i < 9; ++i) {
			final int x = MapScreen.mapModel.offsetX + (offsets[i][0] << 8) + 256;
			final int y = MapScreen.mapModel.offsetY + (offsets[i][1] << 8) + 256;
			MapScreen.mapModel.tiles[i].sprite.setPosition(x, y);
		}
	}
	
	/**
	 * Recentres the model, updates its tiles and offset, moves the sprites and route points; label
	 * phase and cursor target are refreshed only in state 1.
	 */
	public final void setMapCenter(final double latitude, final double longitude) {
		MapScreen.centerLatitude = latitude;
		MapScreen.centerLongitude = longitude;
		MapScreen.mapModel.setCenter(latitude, longitude);
		MapScreen.mapModel.updateTiles();
		MapScreen.mapModel.updateOffset();
		positionTiles();
		RouteRenderer.updatePoints();
		if (MapScreen.screenState == 1) {
			MapScreen.mapLayers.applyPhase(0);
			MapScreen.targetCursor.updateTarget();
		}
		if (MapScreen.mapModel.updated) {
			MapScreen.mapModel.updated = false;
		}
	}
	
	/**
	 * level is a value from zoomLevels, such as 13, not an index.
	 */
	public final void zoomToLevel(final int level) {
		MapScreen.loadTimer = 0;
		MapScreen.zoomFast = false;
		MapScreen.mapModel.setZoom(level);
		this.setMapCenter(MapScreen.centerLatitude, MapScreen.centerLongitude);
		CameraController.clearTarget();
		MapScreen.tileOrder[0] = 1;
		MapScreen.tileOrder[1] = 2;
		MapScreen.tileOrder[2] = 3;
		MapScreen.tileOrder[3] = 4;
		MapScreen.tileOrder[4] = 0;
		MapScreen.tileOrder[5] = 5;
		MapScreen.tileOrder[6] = 6;
		MapScreen.tileOrder[7] = 7;
		MapScreen.tileOrder[8] = 8;
		// Margins between the screen and one 256-pixel tile: on 240x320 marginX is 8 and marginY
		// is 32.
		final int marginX = Math.abs(MapScreen.width - 256) / 2;
		final int marginY = Math.abs(MapScreen.height - 256) / 2;
		final int x = MapScreen.mapModel.centerOffset.x;
		final int y = MapScreen.mapModel.centerOffset.y;
		// Skip neighbour tiles that stay outside the visible area
		if (x < 128 + marginX) {
			MapScreen.tileOrder[8] = (MapScreen.tileOrder[5] = (MapScreen.tileOrder[2] = -1));
		}
		if (x > 128 - marginX) {
			MapScreen.tileOrder[6] = (MapScreen.tileOrder[3] = (MapScreen.tileOrder[0] = -1));
		}
		// y above 128+marginY drops the top row (tiles 1, 2, 3), and y below 128-marginY drops the
		// bottom row (6, 7, 8).
		if (y > 128 + marginY) {
			MapScreen.tileOrder[0] = (MapScreen.tileOrder[1] = (MapScreen.tileOrder[2] = -1));
		}
		if (y < 128 - marginY) {
			MapScreen.tileOrder[8] = (MapScreen.tileOrder[7] = (MapScreen.tileOrder[6] = -1));
		}
		// The progress range is the number of listed tiles plus one, starting at 1; three listed
		// tiles give a range of 4, which state 6 reaches when all three are ready.
		LoadingScreen.maxProgress = 0;
		for (int i = 0; i < 9; ++i) {
			if (MapScreen.tileOrder[i] >= 0) {
				++LoadingScreen.maxProgress;
			}
		}
		++LoadingScreen.maxProgress;
		LoadingScreen.setProgress(1);
		// Set so that a FIRE press still held from triggering this zoom does not zoom again in
		// state 6.
		MapScreen.zoomKeyHeld = true;
	}
	
	/**
	 * Sets zoom 13 at the current centre, enters state 1 and sets readyForResume, which resumeGame
	 * waits for.
	 */
	private void fastZoom(final int level) {
		Log.info("======================================================    MapManager.FastZoomOp");
		MapScreen.zoomFast = true;
		MapScreen.mapModel.setZoom(13);
		this.setMapCenter(MapScreen.centerLatitude, MapScreen.centerLongitude);
		CameraController.clearTarget();
		MapScreen.mapLayers.clearAnimations();
		MapScreen.mapLayers.applyPhase(1);
		MapScreen.targetCursor.updateTarget();
		MapScreen.mapModel.updateOffset();
		positionTiles();
		this.resetPanSpeed();
		RouteRenderer.updatePoints();
		// fastZoomPending makes the next state-1 frame pause, and readyForResume lets resumeGame
		// take effect from now on.
		MapScreen.fastZoomPending = true;
		MapScreen.screenState = 1;
		MapScreen.readyForResume = true;
	}
	
	/**
	 * A call while already loading (state 6) is ignored. Otherwise the current tiles are copied
	 * into frameImage and its ARGB pixels for the fade, then the transition and the refresh
	 * icon start.
	 */
	public final void captureFrame() {
		if (MapScreen.screenState == 6) {
			return;
		}
		MapScreen.mapLayers.resetFlags();
		MapScreen.screenState = 6;
		MapScreen.mapLayers.clearAnimations();
		// The tiles are painted into frameImage before its pixels are read, so the snapshot shows
		// the map as it was before the zoom.
		MapScreen.tileLayers.paint(MapScreen.frameImage.getGraphics(), 0, 0);
		final Image frameImage = MapScreen.frameImage;
		// One int per pixel: 76800 for 240x320.
		final int[] rgb = new int[frameImage.getWidth() * frameImage.getHeight()];
		frameImage.getRGB(rgb, 0, frameImage.getWidth(), 0, 0, frameImage.getWidth(), frameImage.getHeight());
		MapScreen.frameRgb = rgb;
		MapScreen.transition = new MapViewport(500, 0, 0, 4, 3, -1);
		MapScreen.refreshIcon.start();
	}
	
	/**
	 * Paints up to three labelMask-gated layers plus baseLayer; the layer drawn last, and so on
	 * top, matches the selected type (0 routeLayer, 1 friendLayer, 2 placeLayer, 3 or none
	 * baseLayer), the same mapping moveLayerToFront uses. Any other type paints none of them.
	 */
	private static void paintLayers() {
		if (TargetCursor.selectedTarget != null) {
			switch (TargetCursor.selectedTarget.type) {
			case 0: {
				if ((MapScreen.mapLayers.labelMask & 0x4) != 0x0) {
					MapScreen.placeLayer.paint(MapScreen.screenGraphics, 0, 0);
				}
				if ((MapScreen.mapLayers.labelMask & 0x2) != 0x0) {
					MapScreen.friendLayer.paint(MapScreen.screenGraphics, 0, 0);
				}
				MapScreen.baseLayer.paint(MapScreen.screenGraphics, 0, 0);
				if ((MapScreen.mapLayers.labelMask & 0x1) != 0x0) {
					MapScreen.routeLayer.paint(MapScreen.screenGraphics, 0, 0);
					return;
				}
				break;
			}
			case 1: {
				if ((MapScreen.mapLayers.labelMask & 0x4) != 0x0) {
					MapScreen.placeLayer.paint(MapScreen.screenGraphics, 0, 0);
				}
				if ((MapScreen.mapLayers.labelMask & 0x1) != 0x0) {
					MapScreen.routeLayer.paint(MapScreen.screenGraphics, 0, 0);
				}
				MapScreen.baseLayer.paint(MapScreen.screenGraphics, 0, 0);
				if ((MapScreen.mapLayers.labelMask & 0x2) != 0x0) {
					MapScreen.friendLayer.paint(MapScreen.screenGraphics, 0, 0);
					return;
				}
				break;
			}
			case 2: {
				if ((MapScreen.mapLayers.labelMask & 0x2) != 0x0) {
					MapScreen.friendLayer.paint(MapScreen.screenGraphics, 0, 0);
				}
				if ((MapScreen.mapLayers.labelMask & 0x1) != 0x0) {
					MapScreen.routeLayer.paint(MapScreen.screenGraphics, 0, 0);
				}
				MapScreen.baseLayer.paint(MapScreen.screenGraphics, 0, 0);
				if ((MapScreen.mapLayers.labelMask & 0x4) != 0x0) {
					MapScreen.placeLayer.paint(MapScreen.screenGraphics, 0, 0);
					return;
				}
				break;
			}
			case 3: {
				if ((MapScreen.mapLayers.labelMask & 0x4) != 0x0) {
					MapScreen.placeLayer.paint(MapScreen.screenGraphics, 0, 0);
				}
				if ((MapScreen.mapLayers.labelMask & 0x2) != 0x0) {
					MapScreen.friendLayer.paint(MapScreen.screenGraphics, 0, 0);
				}
				if ((MapScreen.mapLayers.labelMask & 0x1) != 0x0) {
					MapScreen.routeLayer.paint(MapScreen.screenGraphics, 0, 0);
				}
				MapScreen.baseLayer.paint(MapScreen.screenGraphics, 0, 0);
				return;
			}
			default: {
				return;
			}
			}
		}
		else {
			if ((MapScreen.mapLayers.labelMask & 0x4) != 0x0) {
				MapScreen.placeLayer.paint(MapScreen.screenGraphics, 0, 0);
			}
			if ((MapScreen.mapLayers.labelMask & 0x2) != 0x0) {
				MapScreen.friendLayer.paint(MapScreen.screenGraphics, 0, 0);
			}
			if ((MapScreen.mapLayers.labelMask & 0x1) != 0x0) {
				MapScreen.routeLayer.paint(MapScreen.screenGraphics, 0, 0);
			}
			MapScreen.baseLayer.paint(MapScreen.screenGraphics, 0, 0);
		}
	}
	
	/**
	 * Removing and reinserting at index 0 puts the sprite at the front of its layer; types above 2
	 * are ignored.
	 */
	public static void moveLayerToFront(final MapMarker marker) {
		switch (marker.type) {
		case 0: {
			MapScreen.routeLayer.remove(marker.sprite);
			MapScreen.routeLayer.insert(marker.sprite, 0);
			return;
		}
		case 1: {
			MapScreen.friendLayer.remove(marker.sprite);
			MapScreen.friendLayer.insert(marker.sprite, 0);
			return;
		}
		case 2: {
			MapScreen.placeLayer.remove(marker.sprite);
			MapScreen.placeLayer.insert(marker.sprite, 0);
			return;
		}
		default:
			return;
		}
	}
	
	public static void updateMarkers() {
		MapScreen.targetCursor.updateTarget();
	}
	
	/**
	 * Makes state 9 run the selected menu item on the next frame; the mode argument is not read.
	 */
	public static void startMapMode(final int mode) {
		MapScreen.waitTicks = 0;
		MapScreen.screenState = 9;
	}
	
	public static void fadeFrame() {
		// The snapshot's alpha follows MapViewport.lastValue, which state 4 drives between 0 and 1
		// during the transition.
		final int fadeAlpha = (int)MathUtil.lerpFloat(255.0f, 1.0f, MapViewport.lastValue);
		final int[] frameRgb = MapScreen.frameRgb;
		// Apply the transition alpha to every pixel that is not fully transparent
		for (int length = frameRgb.length, i = 0; i < length; ++i) {
			int alpha;
			int rgb;
			// The shift keeps the sign, so any pixel with a non-zero alpha byte is rewritten and
			// only fully transparent pixels stay as they are. Each call sets the alpha afresh from
			// fadeAlpha instead of scaling the old value, so repeated calls do not compound.
			if ((alpha = (rgb = frameRgb[i]) >> 24) != 0) {
				frameRgb[i] = (rgb & 0xFFFFFF) | fadeAlpha << 24;
			}
		}
	}
	
	/**
	 * Ends the fade; state 5 cleans up and returns to the map.
	 */
	public static void stopTransition() {
		MapScreen.screenState = 5;
	}
	
	public final void resumeMapState() {
		MapScreen.screenState = 1;
	}
	
	public final double[] getMapCenter() {
		return new double[] { MapScreen.centerLatitude, MapScreen.centerLongitude };
	}
	
	public final void keyPressed(final int keyCode) {
		// Soft keys count only in the map, menu and loading states; the loop consumes the flags
		// later.
		if (MapScreen.screenState != 1 && MapScreen.screenState != 8 && MapScreen.screenState != 6) {
			return;
		}
		if (keyCode == PlatformHelper.getSoftKeyLeft()) {
			MapScreen.keyMenuRequested = true;
		}
		if (keyCode == PlatformHelper.getSoftKeyRight()) {
			MapScreen.keyBackRequested = true;
		}
	}
	
	/**
	 * Limits scale with the current zoom: with metersPerPixel 0.01, each step adds 0.005 and the
	 * speed caps at 0.025. It also zeroes lastKeyStates, so the next held key counts as a change.
	 */
	private static void resetPanSpeed() {
		MapScreen.panStep = 0.5f;
		MapScreen.maxPanSpeed = MapScreen.mapModel.metersPerPixel * 2.5;
		MapScreen.panDelay = 500;
		MapScreen.panElapsed = 0;
		MapScreen.panSpeed = 0.0;
		MapScreen.lastKeyStates = 0;
	}
	
	public final void applyLocationMode(final byte locationMode) {
		StatusBar.setLocationMode(locationMode);
	}
	
	/**
	 * Mode 1 sets the bars to 1 through 5; any other value sets all five to 1.
	 */
	public final void applyAvailabilityMode(final byte appMode) {
		final byte[] bars = { 0, 0, 0, 0, 0 };
		if (appMode == 1) {
			bars[0] = 1;
			bars[1] = 2;
			bars[2] = 3;
			bars[3] = 4;
			bars[4] = 5;
		}
		else {
			bars[0] = 1;
			bars[1] = 1;
			bars[2] = 1;
			bars[3] = 1;
			bars[4] = 1;
		}
		// The bar values built above are passed to the status bar.
		StatusBar.setSignalBars(bars);
	}
	
	public final void setStatusText(final String text) {
		StatusBar.setFallbackText(text);
	}
	
	public final void setStatusDetail(final String statusText) {
		StatusBar.setStatusText(statusText);
	}
	
	/**
	 * Starts a friends batch by emptying the collected entries.
	 */
	public final void startFriendsChunks() {
		Log.debug("### Entering MapScreen.getFriendsChunksStart ###");
		MapScreen.friendChunks.removeAllElements();
	}
	
	/**
	 * Appends the non-null entries; the end call casts each one to Route, so other Place types
	 * would fail there.
	 */
	public final void addFriendsChunk(final Place[] array) {
		Log.debug("### Entering MapScreen.getFriendsChunks ###");
		for (int i = 0; i < array.length; ++i) {
			if (array[i] != null) {
				MapScreen.friendChunks.addElement(array[i]);
			}
		}
	}
	
	/**
	 * Converts the batch with recordToData, syncs it as label category 0, rebuilds the marker,
	 * then clears the array and the vector.
	 */
	public final void endFriendsChunks() {
		Log.debug("### Entering MapScreen.getFriendsChunksEnd ###");
		final FlagRecord[] array = new FlagRecord[MapScreen.friendChunks.size()];
		int index = 0;
		final Enumeration elements = MapScreen.friendChunks.elements();
		while (elements.hasMoreElements()) {
			array[index] = LabelLayer.recordToData((Route)elements.nextElement());
			++index;
		}
		MapScreen.mapLayers.syncLabels(array, 0);
		MapScreen.mapLayers.updateMarker();
		for (int i = 0; i < array.length; ++i) {
			array[i] = null;
		}
		MapScreen.friendChunks.removeAllElements();
	}
	
	public final void clearGroupChunks() {
		MapScreen.groupChunks.removeAllElements();
	}
	
	/**
	 * Appends the non-null entries; endGroupChunks casts each one to Waypoint.
	 */
	public final void addGroupChunk(final Place[] array) {
		for (int i = 0; i < array.length; ++i) {
			if (array[i] != null) {
				MapScreen.groupChunks.addElement(array[i]);
			}
		}
	}
	
	/**
	 * Converts the batch with entryToData and syncs it as category 1; unlike the friends batch,
	 * the marker is not rebuilt.
	 */
	public final void endGroupChunks() {
		int index = 0;
		final FlagRecord[] array = new FlagRecord[MapScreen.groupChunks.size()];
		final Enumeration elements = MapScreen.groupChunks.elements();
		while (elements.hasMoreElements()) {
			array[index] = LabelLayer.entryToData((Waypoint)elements.nextElement());
			++index;
		}
		MapScreen.mapLayers.syncLabels(array, 1);
		for (int i = 0; i < array.length; ++i) {
			array[i] = null;
		}
		MapScreen.groupChunks.removeAllElements();
	}
	
	public final void addImage(final String name, final Image image) {
		// Hands a downloaded image to the pending request queue under its name.
		ImageRequestQueue.deliverImage(name, image);
	}
	
	public final void showMeOnMap() {
		// Sets the camera to follow and focuses on the label named Me.
		CameraController.followTarget();
		CameraController.focusOn("Me");
	}
	
	public final void showFriendOnMap(final String name) {
		final Route friend = (Route)Agent.instance.getFriendTagFromName(name);
		// The focus is cleared before the lookup, so an unknown name still drops the old focus
		// without moving the map.
		CameraController.resetFocus();
		if (friend != null) {
			CameraController.panOrTeleport(friend.latitude, friend.longitude);
			CameraController.focusOn(name);
		}
	}
	
	public final void showGroupOnMap(final String name) {
		final Waypoint waypoint;
		// The map moves only when the place is found; the focus is left unchanged.
		if ((waypoint = (Waypoint)Agent.instance.getPlaceTagFromName(name)) != null) {
			CameraController.panOrTeleport(waypoint.latitude, waypoint.longitude);
		}
	}
	
	public final void showRoute(final GeoPoint[] route) {
		// A null route is ignored and the current route stays.
		if (route != null) {
			RouteRenderer.setRoute(route);
		}
	}
}
