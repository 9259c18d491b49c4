package elnono.wizi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.dialog.MessageBox;

public class AboutTest {
    @Test
    public void aboutShowsTheBuild() throws Exception {
        Emu.start("stubs/server/seed.properties");
        FriendsScreen f = Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT1);
        Emu.menu(29);
        Emu.waitFor(() -> VersionCheckTest.box(f) != null, 5000);
        assertEquals("Current build: 0.77 - 09.02.15", Emu.get(VersionCheckTest.box(f), MessageBox.class, "text"));
    }
}
