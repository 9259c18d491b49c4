/*
 * Checks that notifications queued on the server for ann arrive by polling as dialogs over the
 * friends or places list, and that the choice made goes back to the sender as a notification. Two
 * helpers read the current screen's fields through Emu and rethrow checked failures as unchecked
 * ones so they can run inside waitFor lambdas. Waits for a dialog last up to 40 s because a dialog
 * only comes with the next 30 s poll.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.MessageScreen;
import elnono.wizi.ui.PlacesScreen;
import elnono.wizi.ui.dialog.AlertDialog;

public class NotificationTest {
    /**
     * Returns the named AlertDialog field of the current screen, read as declared in the given
     * screen class. Null means no dialog is showing.
     */
    static AlertDialog dialog(Class<?> screen, String field) {
        try {
            return (AlertDialog) Emu.get(Emu.current(), screen, field);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Lets Emu.selected be used inside a waitFor condition, which cannot throw checked exceptions.
     */
    static int selectedRow() {
        try {
            return Emu.selected();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void queuedNotificationsShowAsDialogsAndTheChoiceGoesBack() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.post("GenericNotification", "Username=bob&Password=bob1&TimeTagNameDestiny=ann&OtherDestination=&Type=Message"
                + "&Protocol=Online&Data=bob&Message=Lunch at noon?&TTL=1000");
        // the 30 s poll brings it over the friends list: OK / Reply / Snooze
        Emu.waitFor(() -> dialog(FriendsScreen.class, "itemMenu") != null, 40000);
        AlertDialog d = dialog(FriendsScreen.class, "itemMenu");
        // Type 3 is the dialog over the friends list with OK, Reply and Snooze. Its text ends with
        // the sender's full name followed by the message.
        assertEquals(3, Emu.get(d, AlertDialog.class, "type"));
        assertTrue(((String) Emu.get(d, AlertDialog.class, "text")).endsWith("Bob Baker : Lunch at noon?"));
        // RIGHT moves from OK to Reply and FIRE opens a message screen addressed to bob. Bob also
        // gets an Accept notification, and nothing is sent to ann herself.
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        MessageScreen m = Emu.screen(MessageScreen.class);
        assertEquals("bob", Emu.get(m, MessageScreen.class, "recipient"));
        Emu.waitFor(() -> Emu.state().matches("(?s).*notification \\d+ to=bob type=Message .*message=Accept .*"), 5000);
        assertFalse(Emu.state().contains("to=ann"));
        Emu.key(Emu.SOFT2);
        Emu.screen(FriendsScreen.class);

        // over the places list: Accept / Decline / Snooze; RIGHT goes to Decline as on the friends list
        Emu.key(Emu.SOFT2);
        Emu.screen(PlacesScreen.class);
        // Bob's time-tag request shows as a type-2 dialog over the places list. Choosing Decline
        // sends bob an Ask notification carrying No.
        Emu.post("AskTimeTag", "Username=bob&Password=bob1&TimeTagName=ann&MinutesUntilExpiration=1000");
        Emu.waitFor(() -> dialog(PlacesScreen.class, "dialog") != null, 40000);
        assertEquals(2, Emu.get(dialog(PlacesScreen.class, "dialog"), AlertDialog.class, "type"));
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.state().matches("(?s).*notification \\d+ to=bob type=Ask .*message=No .*"), 5000);
        assertFalse(Emu.state().contains("to=ann"));

        // Reply to a message from dora, who is no friend: the answer goes back and the list still takes keys
        Emu.post("GenericNotification", "Username=dora&Password=dora1&TimeTagNameDestiny=ann&OtherDestination=&Type=Message"
                + "&Protocol=Online&Data=dora&Message=Hi&TTL=1000");
        Emu.waitFor(() -> dialog(PlacesScreen.class, "dialog") != null, 40000);
        Emu.key(Emu.RIGHT);
        Emu.key(Emu.FIRE);
        Emu.waitFor(() -> Emu.state().matches("(?s).*notification \\d+ to=dora type=Message .*message=Accept .*"), 5000);
        // After the reply dialog closes the list must still take keys, so one DOWN press has to
        // move the selection exactly one row.
        int row = Emu.selected();
        Emu.key(Emu.DOWN);
        Emu.waitFor(() -> selectedRow() == row + 1, 5000);

        // a message of 130 lines is wrapped and drawn in full
        StringBuilder list = new StringBuilder();
        // Builds 130 lines of "item n". The waits below need the last line to be in the dialog
        // text and the dialog's dirty flag to clear once it has been drawn.
        for (int i = 1; i <= 130; i++) list.append("item ").append(i).append('\n');
        Emu.post("GenericNotification", "Username=bob&Password=bob1&TimeTagNameDestiny=ann&OtherDestination=&Type=Message"
                + "&Protocol=Online&Data=bob&Message=" + list + "&TTL=1000");
        Emu.waitFor(() -> {
            AlertDialog shown = dialog(PlacesScreen.class, "dialog");
            try {
                return shown != null && ((String) Emu.get(shown, AlertDialog.class, "text")).contains("item 130");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 40000);
        AlertDialog d2 = dialog(PlacesScreen.class, "dialog");
        Emu.waitFor(() -> {
            try {
                return !(Boolean) Emu.get(d2, AlertDialog.class, "dirty");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }, 5000);
    }
}
