package elnono.wizi;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.SignInScreen;
import elnono.wizi.ui.dialog.AlertDialog;

public class SignOutTest {
    @Test
    public void signOutGoesBackToSignInAndTheNextSignInWorks() throws Exception {
        Emu.start("stubs/server/seed.properties");
        FriendsScreen first = Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT1);
        Emu.menu(30);
        Emu.screen(SignInScreen.class);

        assertNotSame(first, Emu.signIn("bob", "bob1"));
        assertTrue(Pattern.compile("(?m)^user bob .* usage=8 ").matcher(Emu.state()).find());

        // the timers poll again after this sign-in: carl's message shows by itself
        Emu.post("GenericNotification", "Username=carl&Password=carl1&TimeTagNameDestiny=bob&OtherDestination=&Type=Message"
                + "&Protocol=Online&Data=carl&Message=Hi&TTL=1000");
        Emu.waitFor(() -> NotificationTest.dialog(FriendsScreen.class, "itemMenu") != null, 40000);
        assertTrue(((String) Emu.get(NotificationTest.dialog(FriendsScreen.class, "itemMenu"), AlertDialog.class, "text")).endsWith(": Hi"));
    }
}
