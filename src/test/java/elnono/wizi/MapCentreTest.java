/*
 * Opens the map on bob, on one of his places and on ann herself. Each time it waits until the map
 * centre matches the expected coordinates, then goes back to the friends screen.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import elnono.wizi.label.view.CameraController;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.MapScreen;
import elnono.wizi.ui.PlacesScreen;
import elnono.wizi.ui.dialog.MeItem;

public class MapCentreTest {
    /**
     * Polls for up to 10 s until the centre lies within 1e-6 degrees of the target on both axes.
     */
    static void centredOn(double lat, double lon) {
        Emu.screen(MapScreen.class);
        Emu.waitFor(() -> Math.abs(MapScreen.centerLatitude - lat) < 1e-6 && Math.abs(MapScreen.centerLongitude - lon) < 1e-6, 10000);
    }

    @Test
    public void viewAFriendAPlaceAndMeOnTheMapThenGoBack() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.viewOnMap("bob");
        centredOn(48.8606, 2.3376);
        assertEquals("bob", CameraController.target.title);
        Emu.key(Emu.SOFT2); // back
        Emu.screen(FriendsScreen.class);

        Emu.key(Emu.SOFT2);
        Emu.screen(PlacesScreen.class);
        Emu.waitFor(() -> Emu.rows().size() == 3, 15000);
        Emu.viewOnMap("bob/Gym");
        centredOn(48.865, 2.321);
        Emu.key(Emu.SOFT2);
        Emu.screen(FriendsScreen.class);

        Emu.selectRow(r -> r instanceof MeItem);
        Emu.key(Emu.FIRE);
        Emu.menu(1);
        // For ann's own row the expected centre is read from the player marker, and the camera
        // target must be that same object.
        centredOn(MapScreen.mapLayers.playerLabel.lat, MapScreen.mapLayers.playerLabel.lon);
        assertSame(MapScreen.mapLayers.playerLabel, CameraController.target);
        Emu.key(Emu.SOFT2);
        Emu.screen(FriendsScreen.class);
    }
}
