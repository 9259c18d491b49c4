/*
 * Draws a route as coloured thick segments that are revealed one at a time. A static state moves
 * from 0 (off) through 1 (route requested from AppController) to 2 (route held), and setRoute is
 * accepted only in state 1. updatePoints projects each GeoPoint to screen coordinates for the
 * current zoom, and requests the route again when the zoom index has changed. draw paints only in
 * state 2.
 */
package elnono.wizi.label.view;

import javax.microedition.lcdui.Graphics;

import elnono.wizi.controller.AppController;
import elnono.wizi.model.GeoPoint;
import elnono.wizi.store.FlagRecord;
import elnono.wizi.ui.MapScreen;

public final class RouteRenderer {
	/**
	 * Indexed by zoomIndex and passed with each route request, so zoomIndex must lie between 0 and
	 * 6.
	 */
	private static int[] zoomDelays = {
		180000,
		50000,
		10000,
		5000,
		200,
		100,
		50
	};
	private static int lastZoom;
	public static MapMarker mapView;
	private static MapScreen screen;
	private static MapView zoomSource;
	private static int state;
	private static int pointIndex;
	private static AnimationTimer animation;
	private static GeoPoint[] tiles;
	private static Point[] points;
	
	/**
	 * Point is an inner class, so this instance is needed to create points from static code.
	 */
	private static RouteRenderer instance = new RouteRenderer();

	public static void init(MapScreen mapScreen, MapView source) {
		RouteRenderer.screen = mapScreen;
		zoomSource = source;
		mapView = null;
		tiles = null;
		points = null;
		lastZoom = -1;
		animation = new AnimationTimer(100, 0, 0);
		state = 0;
	}

	public static void draw(Graphics g) {
		switch (state) {
		case 0:
			return;
		case 1:
			return;
		case 2:
			if ((tiles != null) && (points != null)) {
				int tmp = points.length - 1;
				for (int i = 0; i < tmp; i++) {
					GeoPoint p = tiles[i];
					// Colour bands by p.avg: below 7 green, 7 to 18 yellow, 19 and above
					// red, and -1 blue.
					if (p.avg != -1) {
						if (p.avg < 7)
							g.setColor(0, 255, 0);
						else if (p.avg > 6 && p.avg < 19)
							g.setColor(255, 255, 0);
						else
							g.setColor(255, 0, 0);
					} else
						g.setColor(0, 0, 255);

					// Segments before pointIndex are drawn whole; the first other segment is drawn
					// part way along by the timer, and the loop stops there. pointIndex starts at
					// 1, so segment 0 animates first, and each finished timer adds one segment
					// until all are whole.
					if (i + 1 < pointIndex) {
						drawThickLine(
							points[i].x,
							points[i].y,
							points[i + 1].x,
							points[i + 1].y,
							3, g);
					} else {
						int animTmp = animation.step();
						float rate = animation.lastValue;
						int curX = (int)MathUtil.lerp(points[i].x, points[i + 1].x, rate);
						int curY = (int)MathUtil.lerp(points[i].y, points[i + 1].y, rate);

						drawThickLine(
							points[i].x,
							points[i].y,
							curX,
							curY,
							3, g);

						if (animTmp == 1) {
							pointIndex++;
							animation.reset();
						}
						
						break;
					}
				}
			}
		}
	}

	public static void setRoute(GeoPoint[] route) {
		if (state != 1) {
			return;
		}
		
		tiles = null;
		tiles = route;
		points = null;
		if(points != null) {
			for(int i = 0; i < tiles.length; i++) {
				points[i] = null;
			}
		}
		
		// One point per route entry; an empty or one-entry route yields no segments to draw.
		points = new Point[tiles.length];
		for(int i = 0; i < tiles.length; i++) {
			points[i] = instance.new Point();
		}
		
		// The state is set to 2 before updatePoints, because updatePoints projects points only in
		// state 2.
		state = 2;
		updatePoints();
		pointIndex = 1;
		animation.reset();
	}

	private static void drawThickLine(int x1, int y1, int x2, int y2, int radius, Graphics g) {
		boolean vertical;
		if (Math.abs(x2 - x1) > Math.abs(y2 - y1)) {
			vertical = false;
		} else {
			vertical = true;
		}

		// Mostly horizontal lines are offset in y and the rest in x, from -2 to 2, giving a band
		// five pixels wide.
		for (int bias = 0; bias < 3; bias++) {
			if (vertical == true) {
				g.drawLine(x1 + bias, y1, x2 + bias, y2);
				g.drawLine(x1 - bias, y1, x2 - bias, y2);
			} else {
				g.drawLine(x1, y1 + bias, x2, y2 + bias);
				g.drawLine(x1, y1 - bias, x2, y2 - bias);
			}
		}
	}

	public static void updatePoints() {
		if ((zoomSource.zoomIndex != lastZoom) && (mapView != null) && (state != 0)) {
			tiles = null;
			points = null;
			state = 1;
			AppController.requestRoute(mapView.title, zoomDelays[zoomSource.zoomIndex]);
			lastZoom = zoomSource.zoomIndex;
		}

		if (state != 2) {
			return;
		}
		
		for (int i = 0; i < tiles.length; i++) {
			GeoPoint p = tiles[i];
			double cpx = GeoProjection.lonToTileX(tiles[i].longitude, zoomSource.zoom);
			double cpy = GeoProjection.latToTileY(p.latitude, zoomSource.zoom);

			// Tile coordinates are cut to int before toScreenX and toScreenY, then shifted by the
			// view's offsets.
			cpx = zoomSource.toScreenX((int)cpx);
			cpy = zoomSource.toScreenY((int)cpy);
			points[i].x = (int) cpx + zoomSource.offsetX;
			points[i].y = (int) cpy + zoomSource.offsetY;
		}
	}

	public static void start() {
		tiles = null;
		points = null;
		state = 1;
		AppController.requestRoute(TargetCursor.selectedTarget.title, zoomDelays[zoomSource.zoomIndex]);
		FlagRecord info = AppController.instance.getCurrentPlaceInfo();
		mapView = TargetCursor.selectedTarget;
		// Below zoom 13 the map zooms to 13 around the current place; otherwise the zoom is kept
		// and only the centre moves.
		if (zoomSource.zoom < 13) {
			MapScreen.centerLatitude = info.latitude;
			MapScreen.centerLongitude = info.longitude;
			screen.zoomToLevel(13);
		} else {
			MapScreen.requestMapState();
			screen.setMapCenter(info.latitude, info.longitude);
		}
		lastZoom = zoomSource.zoomIndex;
	}

	public static void stop() {
		mapView = null;
		lastZoom = -1;
		state = 0;
		MapScreen.requestMapState();
	}
	
	public final class Point {
		public int x;
		public int y;
		
		public Point() {
			
		}
	}
}
