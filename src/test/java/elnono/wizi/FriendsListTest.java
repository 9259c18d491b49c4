/*
 * Prepares server state with two direct posts before ann signs in, then checks the six rows of her
 * friends list in order: her own row, two friends, two contacts shown as buttons, and the pending
 * invitation. Private fields are read reflectively through Emu.get where the row types offer no
 * getter.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import elnono.wizi.ui.dialog.ButtonItem;
import elnono.wizi.ui.dialog.FriendItem;
import elnono.wizi.ui.dialog.MeItem;
import elnono.wizi.ui.dialog.NamedItem;

public class FriendsListTest {
    @Test
    public void friendsListShowsMeFriendsContactsAndPendingInvites() throws Exception {
        Emu.start("stubs/server/seed.properties");
        // elsewhere, before ann starts the app: bob checks in at his gym, ann invites zoe from the web site
        Emu.post("SetMyLocationAtTimeTag", "Username=bob&Password=bob1&TimeTagName=bob/Gym");
        Emu.post("InviteOtherDestination", "Username=ann&Password=ann1&OtherDestination=zoe@mail.example&Message=hi");
        Emu.signIn("ann", "ann1");
        // The invitation row comes last, so a NamedItem at the end means the list is complete
        // before its size is checked.
        Emu.waitFor(() -> Emu.rows().lastElement() instanceof NamedItem, 15000);
        Vector rows = Emu.rows();
        // Six rows: ann, bob, carl, eve, frank and the invite to zoe.
        assertEquals(6, rows.size());

        MeItem me = (MeItem) rows.elementAt(0);
        assertEquals("Home", Emu.get(me, MeItem.class, "location"));
        assertEquals((byte) 1, me.getLocationMode());

        FriendItem bob = (FriendItem) rows.elementAt(1);
        assertEquals("bob", bob.getName());
        assertEquals("Bob Baker", bob.getFriendlyName());
        assertEquals("Gym", Emu.get(bob, FriendItem.class, "location"));
        assertEquals((byte) 1, Emu.get(bob, FriendItem.class, "playState"));
        assertTrue(bob.isStateVisible());

        // carl hides his position from ann and keeps himself at his place
        FriendItem carl = (FriendItem) rows.elementAt(2);
        assertEquals("Carl Cole", carl.getFriendlyName());
        assertFalse(carl.isStateVisible());
        assertEquals((byte) 4, Emu.get(carl, FriendItem.class, "playState"));

        ButtonItem eve = (ButtonItem) rows.elementAt(3), frank = (ButtonItem) rows.elementAt(4);
        assertEquals("Eve Evans", eve.getLabel());
        assertTrue(eve.isAvailable());
        assertEquals("Frank Fox", frank.getLabel());
        assertFalse(frank.isAvailable());

        // The pending invite's row is named by the destination posted at the start.
        assertEquals("zoe@mail.example", Emu.get(rows.elementAt(5), NamedItem.class, "name"));
    }
}
