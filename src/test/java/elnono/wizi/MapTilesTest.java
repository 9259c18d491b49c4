/*
 * Checks the tile grid the map requests after sign-in: nine tiles at zoom 13, the centre tile
 * first and then its eight neighbours row by row. Each neighbour is loaded and placed 256 pixels
 * from the centre for each step along an axis.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import elnono.wizi.label.view.GeoProjection;
import elnono.wizi.label.view.TileRequest;
import elnono.wizi.ui.MapScreen;

public class MapTilesTest {
    @Test
    public void theMapLoadsTheTilesAroundTheView() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT1);
        Emu.menu(34);
        Emu.screen(MapScreen.class);
        TileRequest[] tiles = MapScreen.mapModel.tiles;
        // Waits up to 15 s until every tile reports state 0 with a visible sprite, so the keys and
        // positions checked below are final.
        Emu.waitFor(() -> java.util.Arrays.stream(tiles).allMatch(t -> t.state == 0 && t.sprite.isVisible()), 15000);
        // centred on ann at zoom 13: the tile with the tower, then its eight neighbours
        assertEquals(13, MapScreen.mapModel.zoom);
        assertEquals("r1202200110120", tiles[0].key);
        // The offsets run centre, then the row above from left to right, then the same row, then
        // the row below. For example, entry 3 {1,-1} expects quadKey(tileX+1, tileY-1, 13) and a
        // sprite 256 right of and 256 above the centre.
        int[][] around = {{0, 0}, {-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1}};
        for (int i = 0; i < 9; i++) {
            assertEquals("r" + GeoProjection.quadKey(tiles[0].tileX + around[i][0], tiles[0].tileY + around[i][1], 13), tiles[i].key);
            assertEquals(tiles[0].sprite.getX() + 256 * around[i][0], tiles[i].sprite.getX());
            assertEquals(tiles[0].sprite.getY() + 256 * around[i][1], tiles[i].sprite.getY());
        }
        // the centre tile covers the middle of the screen
        int x = tiles[0].sprite.getX(), y = tiles[0].sprite.getY();
        assertTrue(x <= MapScreen.width / 2 && MapScreen.width / 2 < x + 256 && y <= MapScreen.height / 2 && MapScreen.height / 2 < y + 256);
    }
}
