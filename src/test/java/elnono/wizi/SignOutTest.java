package elnono.wizi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.regex.Pattern;

import org.junit.Test;

import elnono.wizi.core.AppService;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.SignInScreen;
import elnono.wizi.ui.dialog.AlertDialog;

public class SignOutTest {
    @Test
    public void signOutGoesBackToSignInAndTheNextSignInWorks() throws Exception {
        Emu.start("stubs/server/seed.properties");
        // sign-out waits for the pools: a task that ends in an unchecked exception counts as done,
        // and each thread waiting goes on once the running task ends
        Emu.screen(SignInScreen.class);
        AppService.instance.submitMain(() -> { throw new IllegalStateException("task failed"); });
        AppService.instance.submitMain(() -> Emu.sleep(1000));
        Thread[] waiters = {new Thread(AppService.instance::reset), new Thread(AppService.instance::reset)};
        for (Thread w : waiters) w.start();
        for (Thread w : waiters) {
            w.join(10000);
            assertFalse(w.isAlive());
        }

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
