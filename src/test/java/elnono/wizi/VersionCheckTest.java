/*
 * Copies the seed into a temp file with the server version raised from 0.77 to 0.78, starts the
 * emulator on it and expects the new-version box after sign-in.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class VersionCheckTest {
    @Test
    public void aNewerServerVersionShowsTheNewVersionBox() throws Exception {
        File seed = File.createTempFile("seed", ".properties");
        String text = new String(Files.readAllBytes(new File("stubs/server/seed.properties").toPath()), "UTF-8");
        Files.write(seed.toPath(), text.replace("version=0.77", "version=0.78").getBytes("UTF-8"));
        Emu.start(seed.getPath());
        Emu.signIn("ann", "ann1");
        Emu.waitFor(() -> Emu.messageBox() != null, 15000);
        assertEquals("A new version of Wizi is available. Download it now?", Emu.messageBox());
    }
}
