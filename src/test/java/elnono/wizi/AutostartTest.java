/*
 * Checks that a stored sign-in lets a later start skip the sign-in screen. The test signs in once
 * and accepts the EULA, then runs this class's main in a second JVM with the same home directory
 * and HTTP proxy. That main exits 0 only if it saw the loading screen, never saw the sign-in
 * screen, and reached a friends list with more than one row.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.Test;
import org.microemu.app.Headless;

import elnono.wizi.ui.EulaScreen;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.LoadingCanvas;
import elnono.wizi.ui.SignInScreen;

public class AutostartTest {
    @Test
    public void theNextStartSignsInBehindTheLoadingScreen() throws Exception {
        // --rms file keeps the record stores on disk, so the second JVM can read what this run
        // saved.
        Emu.start("stubs/server/seed.properties", "--rms", "file");
        Emu.screen(SignInScreen.class);
        Emu.type("ann");
        Emu.key(Emu.DOWN);
        Emu.type("ann1");
        Emu.key(Emu.DOWN);
        Emu.key(Emu.FIRE);
        Emu.key(Emu.SOFT1);
        Emu.screen(EulaScreen.class);
        Emu.key(Emu.SOFT1);
        Emu.screen(FriendsScreen.class);

        // The second start: a new emulator on the same RMS files, in a JVM of its own.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + Emu.home,
                "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + System.getProperty("http.proxyPort"),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                AutostartTest.class.getName()).redirectErrorStream(true).redirectOutput(new File(Emu.home, "second.log")).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // On failure the assertion message is the second JVM's whole log, captured with its error
        // stream merged into it.
        assertEquals(new String(Files.readAllBytes(new File(Emu.home, "second.log").toPath())), 0, p.exitValue());
        assertTrue(Pattern.compile("(?m)^user ann .* usage=14 ").matcher(Emu.state()).find());
    }

    /** The second start: exits 0 once it shows the loading screen, then friends, without a key. */
    public static void main(String[] args) {
        Set<Class<?>> seen = new LinkedHashSet<>();
        int status = 1;
        try {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "file", "elnono.wizi.Wizi"});
            // Polls every 10 ms for at most 3000 rounds, about 30 s, until the friends screen
            // shows more than one row, recording every screen class seen on the way.
            for (int i = 0; i < 3000 && !(Emu.current() instanceof FriendsScreen && Emu.rows().size() > 1); i++) {
                if (Emu.current() != null) seen.add(Emu.current().getClass());
                Emu.sleep(10);
            }
            System.out.println("screens of the second start: " + seen);
            // Exit 2 means the run finished but took the wrong path; the initial 1 remains if
            // Headless.main throws.
            status = seen.contains(LoadingCanvas.class) && !seen.contains(SignInScreen.class) && Emu.rows().size() > 1 ? 0 : 2;
        } finally {
            // Exiting in finally ends the JVM with the chosen status whatever happened, so the
            // parent's waitFor sees an exit code.
            System.exit(status);
        }
    }
}
