/*
 * Switches ann between invisible, keep-me-at and plain visible from her own row's menu. After each
 * step it checks that the server's user record, the row's location mode and the status bar's mode
 * agree.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.dialog.MeItem;
import elnono.wizi.ui.dialog.StatusBar;

public class OwnVisibilityTest {
    /**
     * Reads the friends screen's status bar and its locationMode byte through Emu.
     */
    static byte statusMode() throws Exception {
        Object bar = Emu.get(Emu.current(), FriendsScreen.class, "statusBar");
        return (Byte) Emu.get(bar, StatusBar.class, "locationMode");
    }

    @Test
    public void goInvisibleThenShareMyActualLocation() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        MeItem me = (MeItem) Emu.selectRow(r -> r instanceof MeItem);

        Emu.key(Emu.FIRE);
        Emu.menu(4);
        // Waits for ann's server record (id 42) to show invisible=true. Both the row and the
        // status bar must then report mode 3.
        Emu.waitFor(() -> Emu.state().contains("user ann id=42") && Emu.state().matches("(?s).*user ann [^\\n]*invisible=true.*"), 10000);
        assertEquals(3, me.getLocationMode());
        assertEquals(3, statusMode());

        // keep me here while invisible makes me visible there, and a refresh keeps it so
        Emu.key(Emu.FIRE);
        Emu.menu(3);
        Emu.waitFor(() -> Emu.state().matches("(?s).*user ann [^\\n]*invisible=false keepMeAt=true.*"), 10000);
        // Checking ann in at Home on the server and refreshing must leave her row in mode 2 with
        // Home as its location.
        Emu.post("SetMyLocationAtTimeTag", "Username=ann&Password=ann1&TimeTagName=ann/Home");
        Emu.key(Emu.SOFT1);
        Emu.menu(18);
        Emu.waitFor(() -> "Home".equals(RefreshTest.field(0, MeItem.class, "location")), 10000);
        assertEquals(2, me.getLocationMode());

        // This menu choice clears both invisible and keepMeAt, so the row and the status bar both
        // go back to mode 1.
        Emu.key(Emu.FIRE);
        Emu.menu(2);
        Emu.waitFor(() -> Emu.state().matches("(?s).*user ann [^\\n]*invisible=false keepMeAt=false.*"), 10000);
        assertEquals(1, me.getLocationMode());
        assertEquals(1, statusMode());
    }
}
