/*
 * Checks that keep-me-here pins ann's position to the map centre and that checking in at a place
 * moves her there. Each step waits for the expected line in the stub server's state dump, and the
 * Friends screen must finally show the place name in the row and the status bar.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.MapScreen;
import elnono.wizi.ui.PlacesScreen;
import elnono.wizi.ui.dialog.MeItem;
import elnono.wizi.ui.dialog.PlaceItem;
import elnono.wizi.ui.dialog.StatusBar;

public class CheckInTest {
    /**
     * Waits up to 10 s for a regex fragment anywhere in the state dump; callers pass regex text,
     * so dots in coordinates match any character.
     */
    static void has(String line) {
        Emu.waitFor(() -> Emu.state().matches("(?s).*" + line + ".*"), 10000);
    }

    @Test
    public void keepMeHereThenCheckInAtAPlace() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        MeItem me = (MeItem) Emu.selectRow(r -> r instanceof MeItem);
        Emu.key(Emu.FIRE);
        Emu.menu(3); // keep me here: at the map centre, which is on me
        has("user ann [^\\n]*keepMeAt=true");
        has("position ann lat=" + MapScreen.centerLatitude + " lon=" + MapScreen.centerLongitude + " ");
        // The test expects location mode 2 after keep-me-here and still 2 after the check-in.
        Emu.waitFor(() -> me.getLocationMode() == 2, 5000);

        Emu.key(Emu.SOFT2);
        Emu.screen(PlacesScreen.class);
        // Waits for three place rows before choosing bob's Gym.
        Emu.waitFor(() -> Emu.rows().size() == 3, 15000);
        Emu.selectRow(r -> ((PlaceItem) r).getName().equals("bob/Gym"));
        Emu.key(Emu.FIRE);
        Emu.menu(41);
        has("user ann [^\\n]*keepMeAt=true placeName=Gym ");
        has("position ann lat=48.865 lon=2.321 ");
        Emu.key(Emu.SOFT1);
        Emu.menu(33);
        FriendsScreen f = Emu.screen(FriendsScreen.class);
        assertEquals("Gym", Emu.get(me, MeItem.class, "location"));
        assertEquals("I'm @ Gym", Emu.get(Emu.get(f, FriendsScreen.class, "statusBar"), StatusBar.class, "secondaryText"));
        assertEquals(2, me.getLocationMode());
    }
}
