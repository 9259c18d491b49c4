/*
 * Starts with no seed and checks that the sign-in screen comes up with an InputField at item 1 and
 * a TextField at item 3. Pausing and then resuming must leave that same screen showing.
 */
package elnono.wizi;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;

import elnono.wizi.textui.InputField;
import elnono.wizi.textui.ItemListCanvas;
import elnono.wizi.textui.TextField;
import elnono.wizi.ui.SignInScreen;

public class StartTest {
    @Test
    public void midletStartsToTheSignInScreen() throws Exception {
        Emu.start(null);
        SignInScreen s = Emu.screen(SignInScreen.class);
        Vector items = (Vector) Emu.get(s, ItemListCanvas.class, "items");
        assertTrue(items.elementAt(1) instanceof InputField);
        assertTrue(items.elementAt(3) instanceof TextField);

        // an incoming call pauses the app; on resume the same screen is still up
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // Waits 2 s so that any screen change started by the resume would have shown before the
        // identity check.
        Emu.sleep(2000);
        assertSame(s, Emu.current());
    }
}
