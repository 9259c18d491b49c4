/*
 * Drives sign-in to the licence screen twice. First it rejects with the second soft key, which
 * must end the app and leave the stored flag false. Then, after a restart, it accepts with the
 * first soft key, which must reach the friends screen and turn the flag true.
 */
package elnono.wizi;

import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

import elnono.wizi.ui.EulaScreen;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.SignInScreen;

public class EulaTest {
    @Test
    public void cancelExitsAndAcceptIsPostedAndLeadsToFriends() throws Exception {
        Emu.start("stubs/server/seed.properties");
        toEula();
        Emu.key(Emu.SOFT2);
        Emu.awaitExit();
        assertTrue(eulaRead("false"));

        Emu.restart();
        toEula();
        Emu.key(Emu.SOFT1);
        Emu.screen(FriendsScreen.class);
        Emu.waitFor(() -> eulaRead("true"), 15000);
    }

    static void toEula() throws Exception {
        Emu.screen(SignInScreen.class);
        Emu.type("dora");
        Emu.key(Emu.DOWN);
        Emu.type("dora1");
        Emu.key(Emu.SOFT1);
        Emu.screen(EulaScreen.class);
    }

    static boolean eulaRead(String value) {
        // (?m) lets ^ match at the start of any line of the state dump. The trailing space stops a
        // longer value from matching, so "true" does not match readEulaMobile=trueX.
        return Pattern.compile("(?m)^user dora .* readEulaMobile=" + value + " ").matcher(Emu.state()).find();
    }
}
