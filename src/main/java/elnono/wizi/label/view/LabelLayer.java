package elnono.wizi.label.view;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import elnono.wizi.controller.AppController;
import elnono.wizi.model.Route;
import elnono.wizi.model.Waypoint;
import elnono.wizi.store.FlagRecord;
import elnono.wizi.ui.MapScreen;

/**
 * Manages marker label display and animation on the map.
 *
 * Maintains three vectors of MapMarkers at different tiers,
 * plus one player marker. Labels are painted only at zoom >= 13,
 * and the tiers painted are chosen by a bitmask.
 *
 * Also handles painting the selected target label on top of
 * all others.
 *
 * @see MapMarker
 * @see MapScreen
 */
public final class LabelLayer {

	/** Reference to the map screen that owns this layer. */
	private static MapScreen host;

	/** Tier 2 labels. */
	public Vector farLabels;
	/** Player's position marker (not part of any tier vector). */
	public MapMarker playerLabel;
	/** Tier 1 labels. */
	public Vector midLabels;
	/** Tier 0 labels. */
	public Vector nearLabels;
	/** Font used for label text. */
	public static Font labelFont;
	/** Height of the label font in pixels. */
	private static int fontHeight;
	/**
	 * Bitmask controlling which tiers are painted.
	 * Bit 0 = near (tier 0), bit 1 = mid (tier 1), bit 2 = far (tier 2).
	 */
	public int labelMask;
	/** Markers that currently have an active animation assigned. */
	private Vector animating;
	/** Constant offset table. */
	public static final int[][] offsetTable = {
			{ 1, 1, 0, -1 }, { 2, 1, 0, -1 }, { 3, 2, 0, -1 },
			{ 4, 3, 0, -1 }, { -1, 3, 0, -1 }, { -1, 4, 0, -1 },
			{ -1, -1, 0, -1 } };
	/** Slot state table, cleared on construction and by {@link #resetFlags()}. */
	public static int[][] slotState;

	/**
	 * Creates the label layer and allocates its data structures.
	 * The player label marker is created later by {@link #updateMarker()}.
	 *
	 * @param v the map screen that owns this layer
	 */
	public LabelLayer(MapScreen v) {
		// host, labelFont and fontHeight are static, so each new layer replaces them for every
		// instance. paintSelected needs labelFont to be set here first.
		host = v;
		labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		fontHeight = labelFont.getHeight();
		farLabels = new Vector();
		midLabels = new Vector();
		nearLabels = new Vector();
		animating = new Vector();
		playerLabel = null;
		slotState = new int[9][4];
		for (int i = 0; i < 9; i++)
			for (int j = 0; j < 4; j++)
				slotState[i][j] = 0;
		// 7 sets all three tier bits, so every tier is painted.
		labelMask = 7;
	}

	/**
	 * Updates the player's marker with the current place info.
	 * Creates the marker on first call; on later calls loads the
	 * new data and starts the return animation if the position changed.
	 */
	public final void updateMarker() {
		boolean moved = false;
		if (playerLabel == null) {
			FlagRecord fm = AppController.instance.getCurrentPlaceInfo();
			if (fm != null)
				addLabel(fm, 3);
		} else {
			FlagRecord data = AppController.instance.getCurrentPlaceInfo();
			if (data == null)
				return;
			// The position is compared before loadFrom, so the test sees the old coordinates.
			if (playerLabel.lat != data.latitude || playerLabel.lon != data.longitude)
				moved = true;
			playerLabel.loadFrom(data);
			if (moved)
				playerLabel.startReturn();
		}
	}

	/**
	 * Synchronizes labels of a given tier with new data.
	 * Matches new data to existing markers by name. Records at
	 * position 0/0 are skipped. Unmatched existing markers are
	 * removed from their sprite layers. New data creates new
	 * markers via addLabel.
	 *
	 * @param data array of records to match against
	 * @param slot tier index (0=near, 1=mid, other=far)
	 */
	public final void syncLabels(FlagRecord[] data, int slot) {
		Vector vtr;
		switch (slot) {
		case 0:
			vtr = nearLabels;
			break;
		case 1:
			vtr = midLabels;
			break;
		default:
			vtr = farLabels;
			break;
		}
		// Mark all as not ready
		int i;
		// Every marker starts unready. Only markers matched by name below are kept.
		for (Enumeration en = vtr.elements(); en.hasMoreElements(); ((MapMarker) en
				.nextElement()).ready = false)
			;
		// Match incoming data to existing markers by name
		outer: for(i = 0; i < data.length; i++) {
			// A record at 0/0 is never marked ready, so any marker already matched to that name is
			// removed below.
			if (data[i].latitude != 0.0D || data[i].longitude != 0.0D) {
				for (Enumeration enum2 = vtr.elements(); enum2
						.hasMoreElements();) {
					MapMarker off = (MapMarker) enum2.nextElement();
					// Only the first marker with this name is matched. Later duplicate markers
					// stay unready and are removed. Duplicate names in the data reload this same
					// marker, so the last record wins.
					if (data[i].name.equals(off.title)) {
						boolean reposition = false;
						// Only the near tier animates to a new position. Other tiers just take the
						// new data.
						if (slot == 0)
							if (off.lat != data[i].latitude
									|| off.lon != data[i].longitude)
								reposition = true;
						off.loadFrom(data[i]);
						if (reposition)
							off.startReturn();
						off.ready = true;
						continue outer;
					}
				}
				addLabel(data[i], slot);
			}
		}
		// Remove markers that weren't matched; walk backwards so removals don't skip entries
		for (int idx = vtr.size() - 1; idx >= 0; idx--) {
			MapMarker mar = (MapMarker) vtr.elementAt(idx);
			if (!mar.ready)
				if (mar != null) {
					removeAnimation(mar);
					// The marker is removed from the vector and layer chosen by its own type, not
					// by the slot being synced.
					switch (mar.type) {
					case 0:
						nearLabels.removeElement(mar);
						MapScreen.routeLayer.remove(mar.sprite);
						break;

					case 1:
						midLabels.removeElement(mar);
						MapScreen.friendLayer.remove(mar.sprite);
						break;

					case 2:
						farLabels.removeElement(mar);
						MapScreen.placeLayer.remove(mar.sprite);
						break;

					case 3:
						MapScreen.baseLayer.remove(playerLabel.sprite);
						break;
					}
					if (TargetCursor.selectedTarget != null
							&& mar.equals(TargetCursor.selectedTarget))
						TargetCursor.selectedTarget = null;
					// The sprite is detached from its layer above before the reference is dropped.
					mar.motion = null;
					mar.sprite = null;
				}
		}

	}

	/**
	 * Creates a new label marker and adds it to the appropriate
	 * tier vector and sprite layer.
	 *
	 * @param data the record for the new label
	 * @param type tier index (0=near, 1=mid, 2=far, 3=player)
	 */
	private void addLabel(FlagRecord data, int type) {
		MapMarker lb = new MapMarker(this, MapScreen.mapModel, data, type);
		switch (type) {
		case 0:
			nearLabels.addElement(lb);
			MapScreen.routeLayer.append(lb.sprite);
			break;

		case 1:
			midLabels.addElement(lb);
			MapScreen.friendLayer.append(lb.sprite);
			break;

		case 2:
			farLabels.addElement(lb);
			MapScreen.placeLayer.append(lb.sprite);
			break;

		case 3:
			MapScreen.baseLayer.append(lb.sprite);
			playerLabel = lb;
			break;
		}
		lb.startMove();
	}

	/**
	 * Applies a positional phase to all markers at once.
	 *
	 * @param phase 0=update position,
	 *              1=start move animation,
	 *              2=start return animation (near tier and player only)
	 */
	public final void applyPhase(int phase) {
		for (Enumeration en = nearLabels.elements(); en
				.hasMoreElements();) {
			MapMarker ref = (MapMarker) en.nextElement();
			switch (phase) {
			case 0:
				ref.updatePosition();
				break;

			case 1:
				ref.startMove();
				break;

			// Mid and far markers ignore phase 2.
			case 2:
				ref.startReturn();
				break;
			}
		}

		for (Enumeration enum0 = midLabels.elements(); enum0
				.hasMoreElements();) {
			MapMarker ref = (MapMarker) enum0.nextElement();
			switch (phase) {
			case 0:
				ref.updatePosition();
				break;

			case 1:
				ref.startMove();
				break;
			}
		}

		for (Enumeration enum1 = farLabels.elements(); enum1
				.hasMoreElements();) {
			MapMarker slot = (MapMarker) enum1.nextElement();
			switch (phase) {
			case 0:
				slot.updatePosition();
				break;

			case 1:
				slot.startMove();
				break;
			}
		}

		if (playerLabel != null)
			switch (phase) {
			case 0:
				playerLabel.updatePosition();
				break;

			case 1:
				playerLabel.startMove();
				break;

			case 2:
				playerLabel.startReturn();
				break;
			}
	}

	/**
	 * Frame-update all animating markers.
	 * Advances their linear or quadratic motion and updates
	 * sprite positions. When a marker's motion completes, sets
	 * it to idle, stops its animation and updates its position.
	 */
	public final void updateAnimations() {
		if (!animating.isEmpty()) {
			// A copy, since a finished marker is removed from animating during the loop.
			MapMarker[] markers = new MapMarker[animating.size()];
			animating.copyInto(markers);
			for (int i = 0; i < markers.length; i++) {
				MapMarker marker = markers[i];

				switch (marker.state) {
				case 1:
					switch (marker.motion.step()) {
					case 0:
						// In state 1 only Y moves, from drawY to screenY. X stays at screenX.
						int dx = marker.screenX;
						int dy = (int) MathUtil.lerp(marker.drawY,
								marker.screenY, AnimationTimer.lastValue);
						// Subtracting the half size centres the sprite on the point.
						marker.sprite.setPosition(dx - marker.halfW, dy - marker.halfH);
						break;

					case 1:
						marker.motion = null;
						marker.state = 0;
						MapMarker.gameData.removeAnimation(marker);
						marker.updatePosition();
						break;
					}
					break;

				case 2:
					switch (marker.motion.step()) {
					case 0:
						float t = AnimationTimer.lastValue;
						// Quadratic ease: a timer value of 0.5 gives t = 0.125, or 0.875 when the
						// speed is not 1, which runs the motion the other way.
						t = (t * t) / 2.0F;
						if (marker.motion.speed != 1.0F)
							t = 1.0F - t;
						marker.savedX = (int) MathUtil.lerp(marker.drawX,
								marker.screenX, t);
						marker.savedY = (int) MathUtil.lerp(marker.drawY,
								marker.screenY, t);
						marker.sprite.setPosition(marker.savedX - marker.halfW,
								marker.savedY - marker.halfH);
						break;

					// State 2 motions finish on step result 2, while state 1 motions finish on 1.
					case 2:
						marker.motion = null;
						marker.state = 0;
						MapMarker.gameData.removeAnimation(marker);
						marker.updatePosition();
						break;
					}
					break;
				}
			}
		}
	}

	/**
	 * Adds a marker to the animating list. No-op if already present.
	 *
	 * @param lb the marker to start animating
	 */
	public final void addAnimation(MapMarker lb) {
		// Keeps each marker in the list only once, so its motion steps once per frame.
		if (!animating.contains(lb))
			animating.addElement(lb);
	}

	/**
	 * Removes a marker from the animating list and notifies
	 * the map screen if no more animations remain.
	 *
	 * @param ref the marker to stop animating
	 */
	public final void removeAnimation(MapMarker ref) {
		// removeElement is a no-op for a marker that is not in the list. If the list is empty
		// afterwards, updateMarkers still runs. syncLabels calls this for every removed marker.
		animating.removeElement(ref);
		if (animating.isEmpty())
			MapScreen.updateMarkers();
	}

	/**
	 * Paints all visible label tiers when the zoom level is at
	 * least 13. The tier order depends on the type of the
	 * selected target.
	 *
	 * @param g the graphics context
	 */
	public final void paint(Graphics g) {
		g.setFont(labelFont);
		if (MapScreen.mapModel.zoom >= 13) {
			int dx = -1;
			int my = -1;
			int lx = -1;
			int mdy = -1;
			// With a target selected, the target's own tier is put in the last slot and the player
			// in the one before, so both are painted even if their mask bits are clear.
			if (TargetCursor.selectedTarget != null)
				switch (TargetCursor.selectedTarget.type) {
				case 1: // '\001'
					mdy = 1;
					lx = 3;
					if ((labelMask & 1) != 0)
						my = 0;
					if ((labelMask & 4) != 0)
						dx = 2;
					break;

				case 2: // '\002'
					mdy = 2;
					lx = 3;
					if ((labelMask & 1) != 0)
						my = 0;
					if ((labelMask & 2) != 0)
						dx = 1;
					break;

				case 3: // '\003'
					mdy = 3;
					if ((labelMask & 1) != 0)
						lx = 0;
					if ((labelMask & 2) != 0)
						my = 1;
					if ((labelMask & 4) != 0)
						dx = 2;
					break;

				case 0: // '\0'
					mdy = 0;
					lx = 3;
					if ((labelMask & 2) != 0)
						my = 1;
					if ((labelMask & 4) != 0)
						dx = 2;
					break;
				}
			else
			// No target selected: paint in order far->mid->near->player
			{
				mdy = 3;
				if ((labelMask & 1) != 0)
					lx = 0;
				if ((labelMask & 2) != 0)
					my = 1;
				if ((labelMask & 4) != 0)
					dx = 2;
			}
			Enumeration ve = null;
			// Each pass takes the value in dx and shifts my, lx and mdy down one place, so the
			// slots paint in the order dx, my, lx, mdy and later tiers draw on top. A slot left at
			// -1 is skipped.
			for (int numLayers = 0; numLayers < 4; numLayers++) {
				int layer = dx;
				dx = my;
				my = lx;
				lx = mdy;
				mdy = -1;
				switch (layer) {
				case -1:
					continue;

				case 0: // '\0'
					ve = nearLabels.elements();
					break;

				case 1: // '\001'
					ve = midLabels.elements();
					break;

				case 2: // '\002'
					ve = farLabels.elements();
					break;

				case 3: // '\003'
					if (playerLabel != null)
						drawLabel(g, playerLabel);
					continue;
				}
				while (ve.hasMoreElements())
					drawLabel(g, (MapMarker) ve.nextElement());
			}

		}
	}

	/**
	 * Paints only the currently selected target label.
	 * Called after {@link #paint(Graphics)} so the selected
	 * label draws on top of all others.
	 *
	 * @param g the graphics context
	 */
	public static void paintSelected(Graphics g) {
		if (TargetCursor.selectedTarget != null) {
			g.setFont(labelFont);
			drawLabel(g, TargetCursor.selectedTarget);
		}
	}

	/**
	 * Draws a single marker's label text over a white background.
	 * Player label is rendered as "Me"; others show their name.
	 *
	 * @param g  the graphics context
	 * @param mm the marker whose label to draw
	 */
	private static void drawLabel(Graphics g, MapMarker mm) {
		int i = 0;
		int j = 0;
		int k = 0;
		g.setColor(255, 255, 255);
		i = mm.screenX;
		// The label box starts 12 px below the marker point. For screenX 100 and labelWidth 40, it
		// spans x 80 to 120 and is one font height tall.
		j = mm.screenY + 12;

		k = mm.labelWidth;
		g.fillRect(i - k / 2, j, k, fontHeight);
		g.setColor(0, 0, 0);
		if (mm.type == 3)
			g.drawString("Me", i, j, Graphics.TOP | Graphics.HCENTER);
		else
			g.drawString(mm.name, i, j, Graphics.TOP | Graphics.HCENTER);
	}

	/**
	 * Clears all active animations immediately, removing every
	 * marker from the animating list.
	 */
	public final void clearAnimations() {
		if (!animating.isEmpty()) {
			// Motions are dropped without calling MapScreen.updateMarkers, unlike removeAnimation.
			for (Enumeration en = animating.elements(); en
					.hasMoreElements(); ((MapMarker) en.nextElement()).motion = null)
				;
			animating.removeAllElements();
		}
	}

	/**
	 * Converts a route into a flag record.
	 *
	 * @param p the route to convert
	 * @return a new record with data from the route
	 */
	public static FlagRecord recordToData(Route p) {
		FlagRecord dta = new FlagRecord();
		dta.name = p.name;
		dta.title = p.name;
		// The route's availability and placeName go to the record's fields of that name. The
		// description is left null.
		dta.availability = p.availability;
		dta.avatar = p.avatar;
		dta.placeName = p.placeName;
		dta.longitude = p.longitude;
		dta.latitude = p.latitude;
		dta.travelTime = null;
		dta.visible = p.locationVisible;
		return dta;
	}

	/**
	 * Converts a waypoint into a flag record.
	 *
	 * @param note the waypoint to convert
	 * @return a new record with data from the waypoint
	 */
	public static FlagRecord entryToData(Waypoint note) {
		FlagRecord dta = new FlagRecord();
		dta.name = note.name;
		dta.title = note.name;
		dta.avatar = note.avatar;
		dta.longitude = note.longitude;
		dta.latitude = note.latitude;
		dta.privacy = note.privacy;
		dta.url = note.namespace;
		return dta;
	}

	/**
	 * Marks all tier markers as hidden and clears all slot state.
	 */
	public final void resetFlags() {
		// Only tier markers are hidden. playerLabel is left as it is.
		for (int k = 0; k < 3; k++) {
			Vector vec;
			switch (k) {
			case 0: // '\0'
				vec = nearLabels;
				break;

			case 1: // '\001'
				vec = midLabels;
				break;

			default:
				vec = farLabels;
				break;
			}
			for (Enumeration en = vec.elements(); en.hasMoreElements(); ((MapMarker) en
					.nextElement()).hidden = true)
				;
		}

		for (int l = 0; l < 9; l++)
			for (int i = 0; i < 4; i++)
				slotState[l][i] = 0;

	}
}
