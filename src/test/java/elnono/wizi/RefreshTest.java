/*
 * Checks that the friends list, ann's own row and the places list pick up server-side changes,
 * first through the Refresh menu item and then, with no key pressed, through the 30 s timers. Two
 * helpers read list rows and fields through Emu and rethrow checked exceptions so they can run
 * inside waitFor lambdas.
 */
package elnono.wizi;

import java.util.Vector;

import org.junit.Test;

import elnono.wizi.controller.AppController;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.ListCanvas;
import elnono.wizi.ui.PlacesScreen;
import elnono.wizi.ui.dialog.FriendItem;
import elnono.wizi.ui.dialog.MeItem;
import elnono.wizi.ui.dialog.PlaceItem;

public class RefreshTest {
    /**
     * Reads the named field of the row at this index on the current screen's list.
     */
    static Object field(int row, Class<?> c, String name) {
        try {
            return Emu.get(Emu.rows().elementAt(row), c, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the items vector of any list screen, not just the current one.
     */
    static Vector items(Object screen) {
        try {
            return (Vector) Emu.get(screen, ListCanvas.class, "items");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void menuRefreshAndTheTimersRefetchListsAndMe() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        // the first fetch of the places is done before anything changes elsewhere
        Object places = Emu.get(AppController.instance, AppController.class, "placesPanel");
        Emu.waitFor(() -> items(places).size() == 3, 10000);
        // elsewhere: bob checks in at his gym, ann (on the web site) at her office and adds a place
        Emu.post("SetMyLocationAtTimeTag", "Username=bob&Password=bob1&TimeTagName=bob/Gym");
        Emu.post("SetMyLocationAtTimeTag", "Username=ann&Password=ann1&TimeTagName=ann/Office");
        Emu.post("AddTimeTagByProperties", "Username=ann&Password=ann1&TimeTagName=ann/Park&FriendlyName=Park&TagType=0"
                + "&Description=Green&Privacy=Public&Latitude=48.85&Longitude=2.29&Altitude=0");

        Emu.key(Emu.SOFT1);
        Emu.menu(18);
        // Row 0 is ann's own row and row 1 is bob's, so bob's check-in shows on row 1 and ann's
        // office on row 0.
        Emu.waitFor(() -> "Gym".equals(field(1, FriendItem.class, "location")), 10000);
        Emu.waitFor(() -> "Office".equals(field(0, MeItem.class, "location")), 10000);

        Emu.key(Emu.SOFT2);
        Emu.screen(PlacesScreen.class);
        // The places list still shows three until it is refreshed; after the refresh the added
        // Park makes four.
        Emu.waitFor(() -> Emu.rows().size() == 3, 10000);
        Emu.key(Emu.SOFT1);
        Emu.menu(18);
        Emu.waitFor(() -> Emu.rows().size() == 4, 10000);
        Emu.selectRow(r -> "Park".equals(((PlaceItem) r).getFriendlyName()));

        // no key: the 30 s timers refetch the friends list and me
        Emu.key(Emu.SOFT1);
        // Back on the friends screen, bob going invisible and ann checking in at Home must both
        // show within 40 s, which is longer than one 30 s poll.
        Emu.menu(33);
        Emu.screen(FriendsScreen.class);
        Emu.post("SetInvisible", "Username=bob&Password=bob1&Invisible=true");
        Emu.post("SetMyLocationAtTimeTag", "Username=ann&Password=ann1&TimeTagName=ann/Home");
        Emu.waitFor(() -> (Byte) field(1, FriendItem.class, "playState") == 7, 40000);
        Emu.waitFor(() -> "Home".equals(field(0, MeItem.class, "location")), 40000);
    }
}
