/*
 * Signs in as ann, opens the menu with the left soft key, fires entry 29 and checks the message
 * box shows the build string.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AboutTest {
    @Test
    public void aboutShowsTheBuild() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT1);
        Emu.menu(29);
        Emu.waitFor(() -> Emu.messageBox() != null, 5000);
        assertEquals("Current build: 0.77 - 09.02.15", Emu.messageBox());
    }
}
