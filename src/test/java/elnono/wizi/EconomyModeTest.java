/*
 * Fires menu entry 20 twice and checks the first row's cell mode goes from 2 to 1 with
 * AppController's cellTimer cleared, then back to 2 with a timer set again.
 */
package elnono.wizi;

import static org.junit.Assert.*;

import org.junit.Test;

import elnono.wizi.controller.AppController;
import elnono.wizi.ui.dialog.MeItem;

public class EconomyModeTest {
    @Test
    public void economyModeStopsAndRestartsTheRefresh() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        MeItem me = (MeItem) Emu.rows().elementAt(0);
        assertEquals(2, me.getCellMode());
        Emu.key(Emu.SOFT1);
        Emu.menu(20);
        Emu.waitFor(() -> me.getCellMode() == 1, 5000);
        assertNull(Emu.get(AppController.instance, AppController.class, "cellTimer"));
        Emu.key(Emu.SOFT1);
        Emu.menu(20);
        Emu.waitFor(() -> me.getCellMode() == 2, 5000);
        assertNotNull(Emu.get(AppController.instance, AppController.class, "cellTimer"));
    }
}
