/*
 * Checks that the second soft key on the sign-in screen, and menu entry 31 after signing in, each
 * end the app; restart gives the second case a fresh run.
 */
package elnono.wizi;

import org.junit.Test;

import elnono.wizi.ui.SignInScreen;

public class ExitTest {
    @Test
    public void signInCancelAndMenuExitLeaveThroughTheThankYouScreen() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.screen(SignInScreen.class);
        Emu.key(Emu.SOFT2);
        Emu.awaitExit();

        Emu.restart();
        Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT1);
        Emu.menu(31);
        Emu.awaitExit();
    }
}
