/*
 * Moves the map center through a small state machine that update() advances on each call. State 0
 * does nothing, and state 1 pans from a saved start point to a target using panTimer. State 2
 * keeps the center locked onto a MapMarker. panOrTeleport either starts a pan or jumps straight to
 * the point, depending on the distance measured in tile coordinates at the current zoom. init must
 * run before update or panOrTeleport, because both use game and panTimer.
 */
package elnono.wizi.label.view;

import elnono.wizi.core.Log;
import elnono.wizi.ui.MapScreen;

public final class CameraController {
	private static MapScreen game;

	// 0 idle, 1 panning, 2 following the target
	private static int state;

	/**
	 * X holds latitude and Y longitude, matching setMapCenter(lat, lon).
	 */
	private static double startX, startY, targetX, targetY;
	public static MapMarker target;

	
	private static AnimationTimer panTimer;

	public static void init(MapScreen engine) {
		CameraController.game = engine;

		panTimer = new AnimationTimer(1000, 0, 0);
		state = 0;
	}

	/**
	 * Only state 1 and state 2 do any work. A pan ends by returning to state 0, and a follow with
	 * a null target also clears itself back to state 0.
	 */
	public static void update() {
		int stage;
		switch (state) {
		case 0:
			return;
		case 1: {
			// lastValue is a static field set by step(), so it is read right after the call. Step
			// 0 is a middle frame. Step 1 applies the last interpolated center and then falls
			// through to end the pan. Any other step ends the pan without moving the map.
			int step = panTimer.step();
			float value = AnimationTimer.lastValue;
			switch (step) {
			case 0: {
				double u = MathUtil.lerp(startX, targetX, value);
				double v = MathUtil.lerp(startY, targetY, value);
				game.setMapCenter(u, v);
				stage = 0;
				break;
			}
			case 1: {
				double u = MathUtil.lerp(startX, targetX, value);
				double v = MathUtil.lerp(startY, targetY, value);
				game.setMapCenter(u, v);
			}
			// the last step falls through and ends the pan
			default:
				stage = 1;
				break;
			}

			if (stage == 1) {
				state = 0;
				return;
			}
			break;
		}

		case 2:
			if (target != null) {
				// The doubles are compared exactly, so setMapCenter runs only when the target has
				// actually moved away from the current center.
				if ((target.lat != MapScreen.centerLatitude)
						|| (target.lon != MapScreen.centerLongitude)) {
					game.setMapCenter(target.lat, target.lon);
				}
			} else {
				clearTarget();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The current center is saved as the start point first, so a pan always begins where the map
	 * is now. Both points are projected at the same zoom, which makes the 512 threshold a distance
	 * in tile units at that zoom.
	 */
	public static void panOrTeleport(double latitude, double longitude) {
		startX = MapScreen.centerLatitude;
		startY = MapScreen.centerLongitude;
		targetX = latitude;
		targetY = longitude;

		//animation distance measure
		int z = MapScreen.mapModel.zoom;
		double sx = GeoProjection.lonToTileX(startY, z);
		double sy = GeoProjection.latToTileY(startX, z);
		double tx = GeoProjection.lonToTileX(targetY, z);
		double ty = GeoProjection.latToTileY(targetX, z);
		double dist = MathUtil.approxDistance(sx, sy, tx, ty);
		// too far: teleport
		// else: pan
		
		if (dist < 512) {
			 // Restarting the timer makes the lerp begin at 0. Setting state 1 also replaces any
			 // follow mode, though target keeps its value.
			 panTimer.reset();
			 state = 1;
			 Log.debug("====================================***************  PAN");
		} else {
		
			game.setMapCenter(latitude, longitude);
			// After a teleport, the layers are reset to phase 0 and the cursor selection is
			// recomputed, because the center has jumped.
			MapScreen.mapLayers.applyPhase(0);
			MapScreen.targetCursor.updateTarget();
			Log.debug("====================================***************  TELEPORT");
		}
	}

	public static void setTarget(MapMarker target) {
		CameraController.target = target;
		state = 2;
	}

	public static void clearTarget() {
		state = 0;
		target = null;
	}

	/**
	 * "Me" picks the player label; when that label is null, the next update drops back to idle.
	 * Any other name picks the first near label whose title matches exactly, and no match leaves
	 * the state unchanged. A null name throws.
	 */
	public static void focusOn(String target) {
		if (target.equals("Me")) {
			MapMarker t = MapScreen.mapLayers.playerLabel;
			setTarget(t);
		} else {
			int len = MapScreen.mapLayers.nearLabels.size();
			for (int i = 0; i < len; i++) {
				MapMarker test = (MapMarker) MapScreen.mapLayers.nearLabels.elementAt(i);
				if (test.title.equals(target)) {
					MapMarker m = (MapMarker) MapScreen.mapLayers.nearLabels.elementAt(i);
					setTarget(m);
					break;
				}
			}
		}
	}

	/**
	 * Moves to the player once, by panning or teleporting, without entering follow mode. The map
	 * state is requested even when there is no player label.
	 */
	public static void followTarget() {
		if (MapScreen.mapLayers.playerLabel != null) {
			panOrTeleport(MapScreen.mapLayers.playerLabel.lat, MapScreen.mapLayers.playerLabel.lon);
		}
		MapScreen.requestMapState();
	}

	public static void resetFocus() {
		target = null;
		clearTarget();
		MapScreen.requestMapState();

	}
}
