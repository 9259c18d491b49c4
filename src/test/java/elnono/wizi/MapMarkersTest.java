/*
 * Opens the map from the main menu and checks where markers stand. Ann's marker is centred and
 * selected, bob is among the near labels, and both places sit in the mid tier at their seeded
 * positions. After zooming out, bob becomes visible at a screen offset from ann equal to their
 * tile-space difference at zoom 10.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import elnono.wizi.label.view.GeoProjection;
import elnono.wizi.label.view.LabelLayer;
import elnono.wizi.label.view.MapMarker;
import elnono.wizi.label.view.TargetCursor;
import elnono.wizi.ui.MapScreen;

public class MapMarkersTest {
    /**
     * Returns the first marker in v with the given title, failing the test if none matches.
     */
    static MapMarker marker(java.util.Vector v, String title) {
        for (Object o : v) if (((MapMarker) o).title.equals(title)) return (MapMarker) o;
        throw new AssertionError("no marker " + title);
    }

    @Test
    public void markersStandAtTheirPositions() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT1);
        Emu.menu(34);
        Emu.screen(MapScreen.class);
        Emu.waitFor(() -> Emu.mapState() == 1 && TargetCursor.selectedTarget != null, 10000);
        LabelLayer l = MapScreen.mapLayers;
        // me in the middle, selected by the cursor; friends near, places mid tier, at the seeded positions
        assertSame(l.playerLabel, TargetCursor.selectedTarget);
        assertEquals(MapScreen.width / 2, l.playerLabel.screenX);
        assertEquals(MapScreen.height / 2, l.playerLabel.screenY);
        MapMarker bob = marker(l.nearLabels, "bob"), home = marker(l.midLabels, "ann/Home"), gym = marker(l.midLabels, "bob/Gym");
        assertEquals(48.8606, bob.lat, 1e-9);
        assertEquals(2.3376, bob.lon, 1e-9);
        assertEquals(48.865, gym.lat, 1e-9);
        assertEquals(2.321, gym.lon, 1e-9);
        // Home shares ann's screen x, so both stand on the same longitude at this zoom.
        assertEquals(l.playerLabel.screenX, home.screenX);
        assertEquals(1, home.type);

        Emu.key('9'); // zoom out to 10: bob comes into view, east of me
        Emu.waitFor(() -> MapScreen.mapModel.zoom == 10 && Emu.mapState() == 1, 10000);
        Emu.waitFor(() -> !bob.hidden, 5000);
        // dx and dy are tile-space differences at zoom 10; bob's offset from ann must match each
        // within one pixel, e.g. a dx of 7 puts him about 7 pixels right of her.
        int dx = GeoProjection.lonToTileX(bob.lon, 10) - GeoProjection.lonToTileX(l.playerLabel.lon, 10);
        int dy = GeoProjection.latToTileY(bob.lat, 10) - GeoProjection.latToTileY(l.playerLabel.lat, 10);
        assertEquals(l.playerLabel.screenX + dx, bob.screenX, 1);
        assertEquals(l.playerLabel.screenY + dy, bob.screenY, 1);
        assertFalse(gym.hidden);
    }
}
