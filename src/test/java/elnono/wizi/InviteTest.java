/*
 * Walks the two-step invite screen. Sending with the e-mail box untouched must raise a validation
 * overlay and send nothing. Going back and entering a tag name, a message and the preset duration
 * must then create an invitation on the server, give dora an Invite notification and add a pending
 * row with her full name.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.InviteScreen;
import elnono.wizi.ui.dialog.NamedItem;

public class InviteTest {
    @Test
    public void inviteByTagNameReachesTheFriendAndShowsAsPending() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT1);
        Emu.menu(15);
        InviteScreen s = Emu.screen(InviteScreen.class);
        // the e-mail box still holds only "@": Next, Send -> the validation popup, nothing sent
        Emu.key(Emu.SOFT1);
        Emu.key(Emu.SOFT1);
        // overlay is non-null while the validation popup is shown; FIRE must clear it.
        assertNotNull(Emu.get(s, InviteScreen.class, "overlay"));
        Emu.key(Emu.FIRE);
        assertNull(Emu.get(s, InviteScreen.class, "overlay"));
        // No "invitation " text may appear in the state dump, so the rejected send reached
        // nothing.
        assertTrue(!Emu.state().contains("invitation "));

        Emu.key(Emu.SOFT2); // Back to step 1
        Emu.focus("tagNameField");
        Emu.type("dora");
        Emu.key(Emu.SOFT1); // Next
        Emu.focus("messageText");
        Emu.type("hi");
        Emu.focus("durationChoice");
        Emu.key(Emu.FIRE); // opening and closing the list keeps the preselected forever
        Emu.key(Emu.FIRE);
        Emu.key(Emu.SOFT1); // Send, duration forever
        Emu.screen(FriendsScreen.class);
        // duration=-1 is what the server records for the untouched forever choice.
        Emu.waitFor(() -> Emu.state().matches("(?s).*invitation \\d+ from=ann toUser=dora email=- label=\"Dora Diaz\" duration=-1 message=hi .*"), 10000);
        String got = Emu.post("GetNotification", "Username=dora&Password=dora1");
        // got is the assertion message, so a failure shows the whole notification reply.
        assertTrue(got, got.contains("<TimeTagOrigin>ann</TimeTagOrigin>") && got.contains("<Type>Invite</Type>"));

        Emu.key(Emu.SOFT1);
        Emu.menu(18);
        Emu.waitFor(() -> Emu.rows().lastElement() instanceof NamedItem, 10000);
        assertEquals("Dora Diaz", Emu.get(Emu.rows().lastElement(), NamedItem.class, "name"));
    }
}
