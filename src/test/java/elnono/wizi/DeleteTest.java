/*
 * Deletes, one after another, an invitation, a friend, two contacts and a place through row menus,
 * each time waiting for the stub server's state to drop the record and for the list to lose its
 * row. Before sign-in it posts an InviteTimeTag form as ann, so the friends list has an invitation
 * row.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import elnono.wizi.ui.PlacesScreen;
import elnono.wizi.ui.dialog.ButtonItem;
import elnono.wizi.ui.dialog.FriendItem;
import elnono.wizi.ui.dialog.NamedItem;
import elnono.wizi.ui.dialog.PlaceItem;

public class DeleteTest {
    /**
     * True when any row of the current list is an instance of c.
     */
    static boolean shown(Class<?> c) {
        return Emu.rows().stream().anyMatch(c::isInstance);
    }

    @Test
    public void deleteAnInviteAFriendAContactAndAPlace() throws Exception {
        Emu.start("stubs/server/seed.properties");
        // an invitation ann sent to dora from another device
        HttpURLConnection c = (HttpURLConnection) new URL("http://ws.example/service/Service.asmx/InviteTimeTag").openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write("Username=ann&Password=ann1&TagName=dora&Message=hi".getBytes()); }
        assertEquals(200, c.getResponseCode());
        Emu.signIn("ann", "ann1");
        Emu.waitFor(() -> shown(NamedItem.class), 10000);

        Emu.selectRow(r -> r instanceof NamedItem);
        Emu.key(Emu.FIRE);
        Emu.menu(10);
        // Entry 10 is used for the invitation, friend and contact rows; the place row uses 39.
        Emu.waitFor(() -> !Emu.state().contains("invitation "), 10000);

        Emu.selectRow(r -> r instanceof FriendItem && ((FriendItem) r).getName().equals("bob"));
        Emu.key(Emu.FIRE);
        Emu.menu(10);
        Emu.waitFor(() -> !Emu.state().contains("friend ann->bob"), 10000);
        // the friends list is fetched again: bob's row and the invite's are gone
        Emu.waitFor(() -> Emu.rows().stream().noneMatch(r -> r instanceof FriendItem && ((FriendItem) r).getName().equals("bob")), 10000);
        Emu.waitFor(() -> !shown(NamedItem.class), 10000);

        Emu.selectRow(r -> r instanceof ButtonItem && ((ButtonItem) r).getLabel().equals("Eve Evans"));
        Emu.key(Emu.FIRE);
        Emu.menu(10);
        Emu.waitFor(() -> !Emu.state().contains("Eve Evans"), 10000);
        Emu.waitFor(() -> Emu.rows().stream().noneMatch(r -> r instanceof ButtonItem && ((ButtonItem) r).getLabel().equals("Eve Evans")), 10000);
        // Frank Fox is the last row: once he is gone the selection is on the new last row, whose menu FIRE opens
        Emu.selectRow(r -> r instanceof ButtonItem && ((ButtonItem) r).getLabel().equals("Frank Fox"));
        Emu.key(Emu.FIRE);
        Emu.menu(10);
        Emu.waitFor(() -> Emu.rows().stream().noneMatch(r -> r instanceof ButtonItem && ((ButtonItem) r).getLabel().equals("Frank Fox")), 10000);
        // The short sleep lets the list settle before checking that the selection moved to the new
        // last row.
        Emu.sleep(300);
        assertEquals(Emu.rows().size() - 1, Emu.selected());
        Emu.key(Emu.FIRE);
        // FIRE on that row must open a menu, proving the selection is on a real row after the
        // removal.
        Emu.waitFor(() -> Emu.openMenu() != null, 5000);
        Emu.key(Emu.SOFT2);

        Emu.key(Emu.SOFT2);
        Emu.screen(PlacesScreen.class);
        // Waits for three place rows before choosing ann's Home.
        Emu.waitFor(() -> Emu.rows().size() == 3, 15000);
        Emu.selectRow(r -> ((PlaceItem) r).getName().equals("ann/Home"));
        Emu.key(Emu.FIRE);
        Emu.menu(39);
        Emu.waitFor(() -> !Emu.state().contains("place ann/Home"), 10000);
        Emu.waitFor(() -> Emu.rows().stream().noneMatch(r -> ((PlaceItem) r).getName().equals("ann/Home")), 10000);
    }
}
