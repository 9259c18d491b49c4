package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import elnono.wizi.ui.PlacesScreen;
import elnono.wizi.ui.dialog.PlaceItem;

public class PlacesListTest {
    @Test
    public void rightSoftKeyShowsOneFlagRowPerPlace() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT2);
        Emu.screen(PlacesScreen.class);
        Emu.waitFor(() -> Emu.rows().size() == 3, 15000);
        Vector rows = Emu.rows();
        String[][] expected = { // tag name, friendly name, privacy, flag
                {"ann/Home", "Home", "0", "flag_blue"}, {"ann/Office", "Office", "1", "flag_blue"}, {"bob/Gym", "Gym", "2", "flag_green"}};
        for (int i = 0; i < 3; i++) {
            PlaceItem p = (PlaceItem) rows.elementAt(i);
            assertEquals(expected[i][0], p.getName());
            assertEquals(expected[i][1], p.getFriendlyName());
            assertEquals(Integer.parseInt(expected[i][2]), p.getLockState());
            assertEquals(expected[i][3], Emu.get(p, PlaceItem.class, "iconName"));
        }
        // ann's own places count as shared (no badge); bob's gym, shared with her, gets the share-in badge
        assertTrue(((PlaceItem) rows.elementAt(0)).isShared());
        assertFalse(((PlaceItem) rows.elementAt(2)).isShared());

        // deleting the last row moves the selection onto the new last row, whose menu FIRE opens
        Emu.selectRow(r -> "bob/Gym".equals(((PlaceItem) r).getName()));
        Emu.key(Emu.FIRE);
        Emu.menu(39);
        Emu.waitFor(() -> Emu.rows().size() == 2, 10000);
        Emu.sleep(300);
        assertEquals(1, Emu.selected());
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.openMenu() != null, 5000);
        Emu.key(Emu.SOFT2);

        // with no places left, keep me at (visibility) changes nothing and the list still runs
        Emu.post("DeleteTimetag", "Username=ann&Password=ann1&TimeTagName=ann/Home");
        Emu.post("DeleteTimetag", "Username=ann&Password=ann1&TimeTagName=ann/Office");
        Emu.key(Emu.SOFT1);
        Emu.menu(18);
        Emu.waitFor(() -> Emu.rows().isEmpty(), 10000);
        Emu.key(Emu.SOFT1);
        Emu.menu(3);
        Emu.sleep(500);
        assertTrue("list thread runs", ((Thread) Emu.get(Emu.current(), PlacesScreen.class, "thread")).isAlive());
    }
}
