/*
 * Keeps a 3x3 window of TileRequest objects around the tile holding the map centre, with tiles[0]
 * as the centre tile. It converts global pixels to a screen frame anchored at the window's
 * top-left tile. setZoom updates scale data and forces a full refresh, and setCenter stores the
 * centre pixel. updateTiles reuses, resets or requests tiles in a direction-dependent order, and
 * updateOffset puts the centre mid-screen. MapMarker reads zoom, tiles and the offsets to place
 * markers.
 */
package elnono.wizi.label.view;

import java.io.IOException;

import javax.microedition.lcdui.Image;

import elnono.wizi.core.Log;
import elnono.wizi.ui.MapScreen;

// Clase para la > Vista de Mapa <
public final class MapView {
    MapScreen canvas;                   // Pantalla General de La Aplicacion
    public TileRequest[] tiles;         // Mosaico de Mapas
    /**
     * Grid slots as (dx, dy) tile steps: 0 is the centre, 1-3 the row above, 4 and 5 left and
     * right, and 6-8 the row below.
     */
    private int[][] neighborOffsets = {{0, 0}, {-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {+1, 0}, {-1, +1}, {0, +1}, {+1, +1}};
    /**
     * Row 0 serves zoom changes and first loads. Rows 1-4 follow a move left, right, up or down,
     * and first fill the side that takes over the old centre column or row. For example, after
     * moving left, slots 3, 5 and 8 copy old slots 2, 0 and 7 before those are overwritten.
     */
    private int[][] loadOrders = {{0, 1, 2, 3, 4, 5, 6, 7, 8}, {3, 5, 8, 2, 0, 7, 1, 4, 6}, {1, 4, 6, 2, 0, 7, 3, 5, 8}, {6, 7, 8, 4, 0, 5, 1, 2, 3}, {1, 2, 3, 4, 0, 5, 6, 7, 8}};
    public int zoom;
    public int zoomIndex;
    public boolean refreshPending;
    private int tileCount;
    public int offsetY;
    public int offsetX;
    public double metersPerPixel;
    public Point center;
    public Point centerOffset;
    public boolean updated;
    public static Image phantomImage;
    public static Image worldImage;
    public static boolean forceReset = false;
    private static boolean loading;
    public static boolean singleTileMode;

    public static boolean firstRequest;
    private static boolean firstRun;

    public MapView(MapScreen canvasRef) {
        canvas = canvasRef;

        try {

            phantomImage = Image.createImage("/res/mapimg/phantom.png");

            worldImage = Image.createImage("/res/mapimg/spaceWizi.png");
            
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }

        tiles = new TileRequest[9];
        for (int i = 0; i < 9; ++i) {
            tiles[i] = new TileRequest();
        }
        center = new Point();
        centerOffset = new Point();

        new ImageRequestQueue(this);

        // zoom is set first so that setZoom(1) sees no change and skips captureFrame while
        // firstRun is still false.
        zoom = 1;
        zoomIndex = 1;
        setZoom(1);
        setCenter(0, 0);

        // With firstRun set, updateTiles only marks all nine slots state 1 with -99 coordinates
        // and requests nothing.
        firstRun = true;
        loading = false;
        updateTiles();
        loading = false;
        updateOffset();
        refreshPending = false;


        singleTileMode = true;
        
        firstRequest = true;
    }

    public final void setZoom(int newZoom) {

        if ((zoom != newZoom) && (firstRun == false) && (MapScreen.zoomFast == false)) {
            canvas.captureFrame();
        }

        refreshPending = true;
        forceReset = true;
        zoom = newZoom;
        // Looks up zoom in MapScreen.zoomLevels; if nothing matches, zoomIndex stays 6.
        for (int i = 0; i <= 6; ++i) {
            zoomIndex = i;
            if (MapScreen.zoomLevels[i] == zoom) {
                break;
            }
        }
        tileCount = GeoProjection.tilesPerAxis(zoom);
        metersPerPixel = GeoProjection.metersPerPixelAt(zoom);
    }

    public final void setCenter(double lat, double lon) {
        center.x = GeoProjection.lonToTileX(lon, zoom);
        center.y = GeoProjection.latToTileY(lat, zoom);

        // The centre's offset inside tiles[0]; updateTiles recomputes it after tiles[0] may have
        // moved.
        centerOffset.x = GeoProjection.toLocalX(center.x, tiles[0].tileX);
        centerOffset.y = GeoProjection.toLocalY(center.y, tiles[0].tileY);
    }

    public final synchronized void updateTiles() {

        int cx = GeoProjection.tileFromPixelX(center.x);
        int cy = GeoProjection.tileFromPixelY(center.y);

        if ((tiles[0].tileX != cx)
                || (tiles[0].tileY != cy)
                || (refreshPending == true)) {

            refreshPending = false;

            int orderNum = 0;

            if ((tiles[0].tileX != cx)
                    || (tiles[0].tileY != cy)) {
                // A horizontal move decides the order even when the move is also vertical.
                if (tiles[0].tileX != cx) {
                    if (cx < tiles[0].tileX) {
                        orderNum = 1;
                    } else {
                        orderNum = 2;
                    }
                } else {
                    if (cy < tiles[0].tileY) {
                        orderNum = 3;
                    } else {
                        orderNum = 4;
                    }
                }
            }

            // After a zoom change, old tiles match no new coordinates, so the plain order is used.
            if (true == forceReset) {
                forceReset = false;
                orderNum = 0;
            }

            for (int i = 0; i < 9; ++i) {
                if (firstRun == true) {
                    tiles[i].state = 1;
                    tiles[i].tileX = -99;
                    tiles[i].tileY = -99;
                    tiles[i].zoomLevel = -99;
                    if (i == 8) {
                        firstRun = false;

                        Log.debug("======================================================   Object Initialization - tileset bypass");
                    }

                    continue;
                }

                int checkNum = loadOrders[orderNum][i];
                int tx = cx + neighborOffsets[checkNum][0];
                int ty = cy + neighborOffsets[checkNum][1];
                {
                    // Tiles outside 0..2^zoom-1 on either axis are reset instead of requested.
                    if ((tx < 0) || (tx >= tileCount) || (ty < 0) || (ty >= tileCount)) {
                        tiles[checkNum].reset();
                        continue;
                    } else {
                        boolean found = false;
                        // Reuses another slot holding the same coordinates and zoom in state 0.
                        for (int j = 0; j < 9; ++j) {
                            if ((j != checkNum)
                                    && (tiles[j].tileX == tx)
                                    && (tiles[j].tileY == ty)
                                    && (tiles[j].zoomLevel == zoom)
                                    && (tiles[j].state == 0)) {
                                tiles[checkNum].takeOver(tiles[j], tx, ty, zoom);
                                found = true;
                                break;
                            }
                        }
                        // Only once, a slot whose key already names this tile is kept rather than
                        // requested again.
                        if ((found == false)
                                && (firstRequest)
                                && (tiles[checkNum].key.equals("r" + GeoProjection.quadKey(tx, ty, zoom)))) {
                            firstRequest = false;
                            found = true;

                            Log.debug("======================================================   tile request bypassed - Key Is Same");
                        }

                        if (found == false) {
                            // i is the position in the order, so single-tile mode requests only
                            // the first slot of that order. Order 0 requests the centre, while
                            // order 1 requests slot 3.
                            if ((singleTileMode == true) && (i != 0)) {
                                tiles[checkNum].state = 1;

                                Log.debug("======================================================   tile request bypassed - updateOnlyOneTile");

                                continue;
                            }

                            tiles[checkNum].request(tx, ty, zoom);
                        }
                    }
                }
            }

            centerOffset.x = GeoProjection.toLocalX(center.x, tiles[0].tileX);
            centerOffset.y = GeoProjection.toLocalY(center.y, tiles[0].tileY);

            updated = true;
        }
    }

    public final void updateOffset() {
        // Yields offsetX = W/2 - centerOffset.x - 256, so the centre pixel, whose toScreenX is
        // centerOffset.x + 256, lands on W/2. For example, W 240 and offset 100 give -236 + 356 =
        // 120.
        int screenSpaceX = MapScreen.width - 256;
        int screenSpaceY = MapScreen.height - 256;
        offsetX = -(MapScreen.width / 2 + centerOffset.x) + screenSpaceX;
        offsetY = -(MapScreen.height / 2 + centerOffset.y) + screenSpaceY;
    }

    public final int toScreenX(int x) {
        // The frame origin is the left edge of the tile left of tiles[0], which is the window's
        // left column.
        return x - 256 * (tiles[0].tileX - 1);
    }

    public final int toScreenY(int y) {
        return y - 256 * (tiles[0].tileY - 1);
    }
}
