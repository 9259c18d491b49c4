/*
 * Signs in with a wrong password and expects the failure popup on the same screen. It then
 * dismisses the popup, completes the password and expects the EULA screen.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import elnono.wizi.textui.OptionPicker;
import elnono.wizi.ui.EulaScreen;
import elnono.wizi.ui.SignInScreen;

public class SignInTest {
    @Test
    public void wrongPasswordGetsThePopupThenTheRightOneLandsOnTheEula() throws Exception {
        Emu.start("stubs/server/seed.properties");
        SignInScreen s = Emu.screen(SignInScreen.class);
        Emu.type("ann");
        Emu.key(Emu.DOWN);
        // The password "ann" is missing the final "1". After the popup closes, typing "1" appends
        // to the field, so "ann1" is sent.
        Emu.type("ann");
        Emu.key(Emu.SOFT1);
        Emu.waitFor(() -> popup(s) != null, 15000);
        assertEquals("Sign in failed. Check your user name and password.", Emu.get(popup(s), OptionPicker.class, "message"));
        assertSame(s, Emu.current());
        Emu.key(Emu.FIRE);
        assertNull(popup(s));

        Emu.type("1");
        Emu.key(Emu.SOFT1);
        Emu.screen(EulaScreen.class);
    }

    /**
     * Reads the sign-in screen's popup field; null means no popup is showing.
     */
    static Object popup(SignInScreen s) {
        try {
            return Emu.get(s, SignInScreen.class, "popup");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
