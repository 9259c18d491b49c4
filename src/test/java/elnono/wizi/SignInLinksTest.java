/*
 * Moves down the sign-in screen to each of its three links and presses FIRE on each, checking that
 * the device was asked to open each URL in turn.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import elnono.wizi.ui.SignInScreen;

public class SignInLinksTest {
    @Test
    public void eachLinkAsksTheDeviceToOpenItsUrl() throws Exception {
        Emu.start(null);
        Emu.screen(SignInScreen.class);
        // Three DOWN presses reach the first link, and each later DOWN reaches the next one.
        for (int i = 0; i < 3; i++) Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        String asks = "MIDlet requests that the device handle the following URL: http://ws.example/";
        assertEquals(Arrays.asList(asks + "forgot-password", asks + "join", asks + "permissions"), Emu.messages);
    }
}
