/*
 * Shares ann's Office place first with friend bob and then by e-mail with dora. After each share
 * it checks the server's place record and the recipient's notification. The open helper finds the
 * place on the places list and opens its share screen, and it expects exactly three places.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

import elnono.wizi.textui.TextLabel;
import elnono.wizi.ui.PlacesScreen;
import elnono.wizi.ui.SharePlaceScreen;
import elnono.wizi.ui.dialog.PlaceItem;

public class SharePlaceTest {
    /**
     * Waits for the three seeded places, selects the named one and opens its share screen through
     * menu item 36.
     */
    static SharePlaceScreen open(String place) throws Exception {
        Emu.screen(PlacesScreen.class);
        Emu.waitFor(() -> Emu.rows().size() == 3, 10000);
        Emu.selectRow(r -> place.equals(((PlaceItem) r).getName()));
        Emu.key(Emu.FIRE);
        Emu.menu(36);
        return Emu.screen(SharePlaceScreen.class);
    }

    @Test
    public void sharePlaceWithAFriendAndByEmailReachesTheRecipients() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT2);
        SharePlaceScreen s = open("ann/Office");
        // The message label starts as the place's friendly name, and bob's notification carries it
        // as its message.
        assertEquals("Office", Emu.get(Emu.get(s, SharePlaceScreen.class, "messageLabel"), TextLabel.class, "text"));
        Emu.focus("tagField");
        Emu.key(Emu.FIRE); // open the friends list
        Emu.key(Emu.FIRE); // take its first entry, Bob Baker
        Emu.key(Emu.SOFT1);
        // After the first share the record lists bob and holds no e-mail share.
        Emu.waitFor(() -> Emu.state().matches("(?s).*place ann/Office [^\n]* sharedWith=bob emailShares=\"\".*"), 10000);
        String got = Emu.post("GetNotification", "Username=bob&Password=bob1");
        assertTrue(got, got.contains("<Type>Share</Type>") && got.contains("<Message>Office</Message>"));

        s = open("ann/Office");
        Emu.focus("emailField");
        // The '*' key is pressed first because the box starts with "@". The record must then hold
        // exactly the typed address, with dora added after bob in sharedWith.
        Emu.key('*'); // the box starts with "@"
        Emu.type("dora@mail.example");
        Emu.key(Emu.SOFT1);
        Emu.waitFor(() -> Emu.state().matches("(?s).*place ann/Office [^\n]* sharedWith=bob,dora emailShares=dora@mail.example.*"), 10000);
        got = Emu.post("GetNotification", "Username=dora&Password=dora1");
        assertTrue(got, got.contains("<TimeTagOrigin>ann</TimeTagOrigin>") && got.contains("<Type>Share</Type>"));
    }
}
