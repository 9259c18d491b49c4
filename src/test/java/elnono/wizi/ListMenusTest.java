package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Vector;

import org.junit.Test;

import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.MapScreen;
import elnono.wizi.ui.MessageScreen;
import elnono.wizi.ui.PlacesScreen;
import elnono.wizi.ui.dialog.FriendItem;
import elnono.wizi.ui.dialog.ListRow;
import elnono.wizi.ui.dialog.Menu;
import elnono.wizi.ui.dialog.MessageBox;
import elnono.wizi.ui.dialog.NamedItem;
import elnono.wizi.ui.dialog.PlaceItem;

public class ListMenusTest {
    /**
     * Waits up to 5 s for a menu, then joins the actionId of every item with single spaces, e.g.
     * "5 6 7 10 13 11"; trim drops the trailing space.
     */
    static String ids() throws Exception {
        Emu.waitFor(() -> Emu.openMenu() != null, 5000);
        Vector items = (Vector) Emu.get(Emu.openMenu(), Menu.class, "items");
        StringBuilder b = new StringBuilder();
        for (Object r : items) b.append(((ListRow) r).actionId).append(' ');
        return b.toString().trim();
    }

    /** About in the main menu: the box keeps its width however often LEFT/RIGHT redraw it, and FIRE closes it. */
    static void about(Class<?> screen, String field) throws Exception {
        Emu.key(Emu.SOFT1);
        Emu.menu(29);
        Emu.waitFor(() -> { try { return Emu.get(Emu.current(), screen, field) != null; } catch (Exception e) { throw new RuntimeException(e); } }, 5000);
        MessageBox box = (MessageBox) Emu.get(Emu.current(), screen, field);
        for (int i = 0; i < 8; i++) Emu.key(i % 2 == 0 ? Emu.LEFT : Emu.RIGHT);
        // The width must equal the screen width less 14 after every redraw, e.g. 226 on a
        // 240-pixel screen.
        assertEquals(Emu.current().getWidth() - 14, box.width);
        assertEquals("the last RIGHT is drawn", false, Emu.get(box, MessageBox.class, "dirty"));
        Emu.key(Emu.FIRE);
        // Closing the box clears the screen's field.
        assertNull(Emu.get(Emu.current(), screen, field));
    }

    @Test
    public void contextAndMainMenusOfBothListsRunTheirItems() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.post("InviteOtherDestination", "Username=ann&Password=ann1&OtherDestination=zoe@mail.example&Message=hi");
        Emu.signIn("ann", "ann1");
        // the pending invite's Friend submenu has one entry: RIGHT opens it and LEFT closes it again
        Emu.waitFor(() -> Emu.rows().lastElement() instanceof NamedItem, 15000);
        Emu.selectRow(r -> r instanceof NamedItem);
        Emu.key(Emu.SOFT1);
        Emu.waitFor(() -> Emu.openMenu() != null, 5000);
        Menu menu = Emu.openMenu();
        Vector items = (Vector) Emu.get(menu, Menu.class, "items"), popup = (Vector) Emu.get(menu, Menu.class, "popupItems");
        int friend = 0;
        // Picks the last item with a dropdown; if none has one, index 0 is used.
        for (int i = 0; i < items.size(); i++) if (((ListRow) items.elementAt(i)).hasDropdown) friend = i;
        while ((Integer) Emu.get(menu, Menu.class, "selectedIndex") != friend) Emu.key(Emu.DOWN);
        Emu.key(Emu.RIGHT);
        // popup was fetched once, so both waits rely on the menu filling and emptying that same
        // Vector.
        Emu.waitFor(() -> popup.size() == 1, 5000);
        Emu.key(Emu.LEFT);
        Emu.waitFor(() -> popup.isEmpty(), 5000);
        Emu.key(Emu.SOFT2);
        Emu.waitFor(() -> Emu.openMenu() == null, 5000);

        Emu.selectRow(r -> r instanceof FriendItem && "bob".equals(((FriendItem) r).getName()));
        Emu.key(Emu.FIRE);
        assertEquals("5 6 7 10 13 11", ids());
        Emu.menu(7);
        assertEquals("bob", Emu.get(Emu.screen(MessageScreen.class), MessageScreen.class, "recipient"));
        Emu.key(Emu.SOFT2);
        Emu.screen(FriendsScreen.class);
        about(FriendsScreen.class, "actionMenu");
        Emu.key(Emu.SOFT1);
        Emu.menu(32);
        Emu.screen(PlacesScreen.class);

        // Waits for the places list's three rows before selecting by name.
        Emu.waitFor(() -> Emu.rows().size() == 3, 10000);
        // The predicate casts every row to PlaceItem, so it expects the places list to hold only
        // PlaceItem rows.
        Emu.selectRow(r -> "bob/Gym".equals(((PlaceItem) r).getName()));
        Emu.key(Emu.FIRE);
        assertEquals("5 6 36 37 39 41 42 43 44", ids());
        // Backing out of the map lands on the friends screen, not the places list, so a second
        // SOFT2 is needed to reach places again.
        Emu.menu(5);
        Emu.screen(MapScreen.class);
        Emu.key(Emu.SOFT2);
        Emu.screen(FriendsScreen.class);
        Emu.key(Emu.SOFT2);
        Emu.screen(PlacesScreen.class);
        about(PlacesScreen.class, "popup");
        Emu.key(Emu.SOFT1);
        Emu.menu(33);
        Emu.screen(FriendsScreen.class);
    }
}
