/*
 * Pans the map with the arrow keys and zooms with 7 and 9. It checks that opposite pans cancel and
 * that each zoom key settles at the expected level, from 13 up to the top level 18 and back down
 * to 1.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import elnono.wizi.ui.MapScreen;

public class MapPanZoomTest {
    /** At this zoom with every tile loaded (state 0) or, outside the world, left empty (state 2). */
    static void settledAt(int zoom) {
        // A tile counts as settled when its state is 2, or its state is 0 and its key has one
        // character more than the zoom, e.g. 14 characters at zoom 13.
        Emu.waitFor(() -> MapScreen.mapModel.zoom == zoom && Emu.mapState() == 1
                && Arrays.stream(MapScreen.mapModel.tiles).allMatch(t -> t.state == 2 || t.state == 0 && t.key.length() == zoom + 1), 15000);
    }

    @Test
    public void arrowsPanAndSevenAndNineZoom() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT1);
        Emu.menu(34);
        Emu.screen(MapScreen.class);
        settledAt(13);
        double lat = MapScreen.centerLatitude, lon = MapScreen.centerLongitude;
        Emu.key(Emu.RIGHT);
        assertTrue(MapScreen.centerLongitude > lon);
        // RIGHT must leave the latitude exactly unchanged, hence a delta of 0.
        assertEquals(lat, MapScreen.centerLatitude, 0);
        Emu.key(Emu.UP);
        assertTrue(MapScreen.centerLatitude > lat);
        Emu.key(Emu.LEFT);
        Emu.key(Emu.DOWN);
        assertEquals(lon, MapScreen.centerLongitude, 1e-9);

        // Zooming in is not uniform: 13 to 16, then 16 to 18, where a third press must change
        // nothing after a second's wait.
        Emu.key('7');
        settledAt(16);
        Emu.key('7');
        settledAt(18);
        Emu.key('7'); // the last level
        Emu.sleep(1000);
        assertEquals(18, MapScreen.mapModel.zoom);
        // Each 9 zooms out three levels, ending at 1.
        for (int zoom : new int[] {16, 13, 10, 7, 4, 1}) {
            Emu.key('9');
            settledAt(zoom);
        }
    }
}
