package elnono.wizi;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.dialog.MessageBox;

public class VersionCheckTest {
    @Test
    public void aNewerServerVersionShowsTheNewVersionBox() throws Exception {
        File seed = File.createTempFile("seed", ".properties");
        String text = new String(Files.readAllBytes(new File("stubs/server/seed.properties").toPath()), "UTF-8");
        Files.write(seed.toPath(), text.replace("version=0.77", "version=0.78").getBytes("UTF-8"));
        Emu.start(seed.getPath());
        FriendsScreen f = Emu.signIn("ann", "ann1");
        Emu.waitFor(() -> box(f) != null, 15000);
        assertEquals("A new version of Wizi is available. Download it now?", Emu.get(box(f), MessageBox.class, "text"));
    }

    static Object box(FriendsScreen f) {
        try {
            return Emu.get(f, FriendsScreen.class, "actionMenu");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
