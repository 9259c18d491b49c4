/*
 * Signs in as ann, selects bob's row and turns her location to bob off and back on through two
 * context-menu entries. After each change it checks both the friend record in the state dump and
 * the row's own visibility flag.
 */
package elnono.wizi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import elnono.wizi.ui.dialog.FriendItem;

public class FriendVisibilityTest {
    @Test
    public void hideAndShowMyLocationToAFriend() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        FriendItem bob = (FriendItem) Emu.selectRow(r -> r instanceof FriendItem && ((FriendItem) r).getName().equals("bob"));
        assertTrue(bob.isLocationVisible());

        Emu.key(Emu.FIRE);
        Emu.menu(13);
        Emu.waitFor(() -> Emu.state().contains("friend ann->bob visibility=Invisible visibilityUntil=- "), 10000);
        assertFalse(bob.isLocationVisible());

        Emu.key(Emu.FIRE);
        Emu.menu(11);
        // Showing again stores an expiry, so the pattern only asks that visibilityUntil start with
        // a digit, where hiding left it as "-".
        Emu.waitFor(() -> Emu.state().matches("(?s).*friend ann->bob visibility=ShowTimeAndPosition visibilityUntil=\\d.*"), 10000);
        assertTrue(bob.isLocationVisible());
    }
}
