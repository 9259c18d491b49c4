/*
 * Checks that asking a friend for his location reaches him: ann picks carl, fires row menu entry
 * 50, confirms on AskLocationScreen with the left soft key, and the stub server must then hold an
 * Ask notification from ann to carl that carl can fetch.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import elnono.wizi.ui.AskLocationScreen;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.dialog.FriendItem;

public class AskLocationTest {
    @Test
    public void askAFriendWhoHidesHisLocationReachesHim() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        // carl hides his position from ann, so his menu offers "ask location" (50)
        Emu.selectRow(r -> r instanceof FriendItem && "carl".equals(((FriendItem) r).getName()));
        Emu.key(Emu.FIRE);
        Emu.menu(50);
        AskLocationScreen s = Emu.screen(AskLocationScreen.class);
        assertEquals("Carl Cole", Emu.get(s, AskLocationScreen.class, "subject"));
        Emu.key(Emu.SOFT1);
        Emu.screen(FriendsScreen.class);
        // (?s) lets .* span the lines of the state dump; the space after destination=carl stops a
        // longer name starting with carl from matching.
        Emu.waitFor(() -> Emu.state().matches("(?s).*notification \\d+ to=carl type=Ask origin=ann destination=carl .*"), 10000);
        // Fetches the notifications as carl's own device would, so the record is proven
        // deliverable and not only present in the dump.
        String got = Emu.post("GetNotification", "Username=carl&Password=carl1");
        assertTrue(got, got.contains("<TimeTagOrigin>ann</TimeTagOrigin>") && got.contains("<Type>Ask</Type>"));
    }
}
