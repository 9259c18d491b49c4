/*
 * Feeds one simulated GPS fix through system properties, then waits until that fix reaches the
 * server and until ann's own row names the place for it. It then checks that the map's player
 * marker stands at the fix and reads the status bar's signal bars.
 */
package elnono.wizi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.regex.Pattern;

import org.junit.Test;

import elnono.wizi.label.view.MapMarker;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.MapScreen;
import elnono.wizi.ui.dialog.MeItem;
import elnono.wizi.ui.dialog.StatusBar;

public class GpsTest {
    @Test
    public void theFixIsSentAndTheSelfRowMapAndSignalBarsFollow() throws Exception {
        // Set before Emu.start so they are in place when the app starts; the fix is given as
        // latitude,longitude.
        System.setProperty("microedition.location.version", "1.0");
        System.setProperty("wizi.gps.fixes", "48.8738,2.295");
        Emu.start("stubs/server/seed.properties");
        FriendsScreen f = Emu.signIn("ann", "ann1");
        Emu.waitFor(() -> Pattern.compile("(?m)^position ann lat=48.8738 lon=2.295 ").matcher(Emu.state()).find(), 15000);
        Emu.waitFor(() -> "Office".equals(meLocation()), 15000);
        MapMarker me = MapScreen.mapLayers.playerLabel;
        assertEquals(48.8738, me.lat, 1e-5);
        assertEquals(2.295, me.lon, 1e-5);
        Object bar = Emu.get(f, FriendsScreen.class, "statusBar");
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, (byte[]) Emu.get(bar, StatusBar.class, "signalBars"));
    }

    /**
     * Wraps the reflective read in an unchecked exception so it can be used as a waitFor
     * condition.
     */
    static String meLocation() {
        try {
            return (String) Emu.get(Emu.rows().elementAt(0), MeItem.class, "location");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
