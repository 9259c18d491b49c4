/*
 * Picks which map marker the centered cursor selects. The constructor loads the cursor image into
 * a sprite and stores the shared map, HUD and label layer. updateTarget checks the near, mid and
 * far labels and then the player label. It keeps markers whose state is 0 and whose sprite
 * overlaps the cursor's bounding box, and takes the one closest to the map center in latitude and
 * longitude. The chosen marker is enlarged to size 32 and moved to the front, and a marker that
 * was selected before goes back to size 24.
 */
package elnono.wizi.label.view;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import elnono.wizi.ui.MapScreen;

public final class TargetCursor {

	private static MapScreen game;

	private static LabelLayer world ;

	private static Image cursorImage;
	public static MapView hud;
	public static Sprite cursorSprite;
	public static int cursorHalfWidth;
	public static int cursorHalfHeight;
	public static MapMarker selectedTarget;

	public TargetCursor(MapScreen game, MapView hudCtrl, LabelLayer world) {
		TargetCursor.game = game;
		TargetCursor.hud = hudCtrl;
		TargetCursor.world = world;
		try {
			cursorImage = Image.createImage("/res/mapimg/cursorImage2.png");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If loading fails, cursorImage keeps its earlier value, which is null the first time, and
		// new Sprite then throws.
		cursorSprite = new Sprite(cursorImage);
		cursorHalfWidth = cursorImage.getWidth() / 2;
		cursorHalfHeight = cursorImage.getHeight() / 2;
		selectedTarget = null;
	}

	/**
	 * Size 32 marks the selection, while 24 is the size used when a marker is deselected.
	 */
	private static void applySelection() {
		if (selectedTarget != null) {
			selectedTarget.setSize(32);
			MapScreen.moveLayerToFront(selectedTarget);
		}
	}

	// selects the visible marker under the cursor that lies closest to the map center
	public final void updateTarget() {
		// This starting value is far larger than any latitude and longitude gap, so the first
		// overlapping marker always becomes the closest.
		double minDist = 99999999999.0d;
		double delX;
		double delY;
		double dist;
		MapMarker closest = null;

		Enumeration items = world.nearLabels.elements();
		MapMarker place = null;
		while (items.hasMoreElements()) {
			place = (MapMarker) items.nextElement();
			// With false, collidesWith compares bounding rectangles rather than pixels.
			if (place.state == 0
					&& cursorSprite.collidesWith(place.sprite, false)) {
				// Latitude is compared with centerLatitude and longitude with centerLongitude;
				// center (10,20) to marker (13,24) gives 5.
				delX = MapScreen.centerLatitude - place.lat;
				delY = MapScreen.centerLongitude - place.lon;
				dist = Math.sqrt(delX * delX + delY * delY);
				// Because the test is <=, a tie goes to the marker checked later. Far labels beat
				// mid and near ones, and the player label beats them all.
				if (dist <= minDist) {
					minDist = dist;
					closest = place;
				}
			}
		}
		items = world.midLabels.elements();
		while (items.hasMoreElements()) {
			place = (MapMarker) items.nextElement();
			if (place.state == 0
					&& cursorSprite.collidesWith(place.sprite, false)) {
				delX = MapScreen.centerLatitude - place.lat;
				delY = MapScreen.centerLongitude - place.lon;
				dist = Math.sqrt(delX * delX + delY * delY);
				if (dist <= minDist) {
					minDist = dist;
					closest = place;
				}
			}
		}
		items = world.farLabels.elements();
		while (items.hasMoreElements()) {
			place = (MapMarker) items.nextElement();
			if (place.state == 0
					&& cursorSprite.collidesWith(place.sprite, false)) {
				delX = MapScreen.centerLatitude - place.lat;
				delY = MapScreen.centerLongitude - place.lon;
				dist = Math.sqrt(delX * delX + delY * delY);
				if (dist <= minDist) {
					minDist = dist;
					closest = place;
				}
			}
		}

		if (world.playerLabel != null) {
			place = world.playerLabel;
			if (place.state == 0
					&& cursorSprite.collidesWith(place.sprite, false)) {
				delX = MapScreen.centerLatitude - place.lat;
				delY = MapScreen.centerLongitude - place.lon;
				dist = Math.sqrt(delX * delX + delY * delY);
				if (dist <= minDist) {
					minDist = dist;
					closest = place;
				}
			}
		}

		if (closest != null) {
			if (selectedTarget != null) {
				// If the same marker is still the closest, it is left as it is and is not enlarged
				// or moved to the front again.
				if (selectedTarget.equals(closest)) {
					return;
				} else {
					selectedTarget.setSize(24);
				}
			}
			selectedTarget = closest;
			applySelection();
		} else {
			// When nothing overlaps the cursor, the old selection is shrunk and cleared.
			if (selectedTarget != null) {
				selectedTarget.setSize(24);
			}
			selectedTarget = null;
		}
	}
}
