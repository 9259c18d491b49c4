/*
 * Exercises the map's radial menu in four cases. On ann's marker it makes her invisible and
 * visible again. With nothing selected it pins her position at the map centre, on bob it opens a
 * message to him, and on his place it keeps her there. Each effect on the server is awaited
 * through has.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import elnono.wizi.label.view.TargetCursor;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.MapScreen;
import elnono.wizi.ui.MessageScreen;
import elnono.wizi.ui.PlacesScreen;

public class MapRadialMenuTest {
    /**
     * line is spliced into a regex unescaped, so callers pass pattern text such as [^\n]* to stay
     * within one dump line.
     */
    static void has(String line) {
        Emu.waitFor(() -> Emu.state().matches("(?s).*" + line + ".*"), 10000);
    }

    @Test
    public void radialMenusOnMeNothingAFriendAndAPlace() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT1);
        Emu.menu(34);
        Emu.screen(MapScreen.class);
        Emu.waitFor(() -> TargetCursor.selectedTarget == MapScreen.mapLayers.playerLabel, 10000);
        Emu.radial(17); // I'm Invisible
        has("user ann [^\\n]*invisible=true");
        Emu.radial(18); // I'm Visible
        has("user ann [^\\n]*invisible=false keepMeAt=false");

        while (TargetCursor.selectedTarget != null) Emu.key(Emu.DOWN);
        double lat = MapScreen.centerLatitude;
        Emu.radial(88); // Keep Me Here, at the map centre
        has("user ann [^\\n]*keepMeAt=true");
        // The centre latitude read before the action must appear in the stored position, written
        // in Java's default text form for a double.
        has("position ann lat=" + lat + " ");

        Emu.key(Emu.SOFT2);
        Emu.viewOnMap("bob");
        Emu.selectedOnMap("bob");
        Emu.radial(3); // Message
        MessageScreen m = Emu.screen(MessageScreen.class);
        assertEquals("bob", Emu.get(m, MessageScreen.class, "recipient"));
        Emu.key(Emu.SOFT2); // cancel: back to the map
        Emu.screen(MapScreen.class);

        Emu.key(Emu.SOFT2);
        Emu.screen(FriendsScreen.class);
        Emu.key(Emu.SOFT2);
        Emu.screen(PlacesScreen.class);
        Emu.waitFor(() -> Emu.rows().size() == 3, 15000);
        Emu.viewOnMap("bob/Gym");
        Emu.selectedOnMap("bob/Gym");
        Emu.radial(16); // Keep Me Here, at the place
        has("user ann [^\\n]*placeName=Gym");
    }
}
