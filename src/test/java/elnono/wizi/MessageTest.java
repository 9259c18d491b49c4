/*
 * Sends a message to friend bob from his row's menu, then checks that the server recorded it and
 * that bob's notification fetch returns it.
 */
package elnono.wizi;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.MessageScreen;
import elnono.wizi.ui.dialog.FriendItem;

public class MessageTest {
    @Test
    public void messageToAFriendReachesHim() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.selectRow(r -> r instanceof FriendItem && "bob".equals(((FriendItem) r).getName()));
        Emu.key(Emu.FIRE);
        Emu.menu(7);
        Emu.screen(MessageScreen.class);
        Emu.type("see you & bye");
        Emu.key(Emu.SOFT1);
        Emu.screen(FriendsScreen.class);
        // The "&" typed in the message must reach the server unchanged and come back XML-escaped
        // as "&amp;" in bob's notification.
        Emu.waitFor(() -> Emu.state().matches("(?s).*notification \\d+ to=bob type=Message origin=ann .*message=\"see you & bye\" .*"), 10000);
        String got = Emu.post("GetNotification", "Username=bob&Password=bob1");
        assertTrue(got, got.contains("<Data>ann</Data>") && got.contains("<Message>see you &amp; bye</Message>"));
    }
}
