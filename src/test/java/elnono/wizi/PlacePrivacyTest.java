/*
 * Changes the privacy of ann's Home place from its row menu and checks that the server record, the
 * row's flag icon and its lock state follow each change.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import elnono.wizi.ui.PlacesScreen;
import elnono.wizi.ui.dialog.PlaceItem;

public class PlacePrivacyTest {
    @Test
    public void placePrivacyFollowsTheMenu() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT2);
        Emu.screen(PlacesScreen.class);
        Emu.waitFor(() -> Emu.rows().size() == 3, 15000);
        PlaceItem home = (PlaceItem) Emu.selectRow(r -> ((PlaceItem) r).getName().equals("ann/Home"));
        // Home starts with the blue flag. Menu item 44 gives privacy 2 with the green flag, and
        // item 43 gives privacy 1 with the blue flag again.
        assertEquals("flag_blue", Emu.get(home, PlaceItem.class, "iconName"));

        Emu.key(Emu.FIRE);
        Emu.menu(44);
        Emu.waitFor(() -> Emu.state().contains("place ann/Home id=501 owner=ann friendlyName=Home privacy=2"), 10000);
        assertEquals("flag_green", Emu.get(home, PlaceItem.class, "iconName"));
        assertEquals(2, home.getLockState());

        Emu.key(Emu.FIRE);
        Emu.menu(43);
        Emu.waitFor(() -> Emu.state().contains("place ann/Home id=501 owner=ann friendlyName=Home privacy=1"), 10000);
        assertEquals("flag_blue", Emu.get(home, PlaceItem.class, "iconName"));
        assertEquals(1, home.getLockState());
    }
}
