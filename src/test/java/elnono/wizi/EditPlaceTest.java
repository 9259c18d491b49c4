/*
 * Adds a place named park at the map centre through radial item 22, checking first that an empty
 * name is refused, then renames it park2 from the places list. Each save is confirmed in the stub
 * server's state dump.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import elnono.wizi.label.view.TargetCursor;
import elnono.wizi.textui.OptionPicker;
import elnono.wizi.ui.EditPlaceScreen;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.MapScreen;
import elnono.wizi.ui.PlacesScreen;
import elnono.wizi.ui.dialog.PlaceItem;

public class EditPlaceTest {
    @Test
    public void addAPlaceOnTheMapThenEditIt() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT1);
        Emu.menu(34);
        Emu.screen(MapScreen.class);
        Emu.waitFor(() -> Emu.mapState() == 1, 10000);
        Emu.waitFor(() -> TargetCursor.selectedTarget != null, 5000); // my marker under the cursor
        while (TargetCursor.selectedTarget != null) Emu.key(Emu.UP);
        // Captures the centre after the moves, since the new place must be saved at exactly these
        // coordinates.
        double lat = MapScreen.centerLatitude, lon = MapScreen.centerLongitude;
        Emu.radial(22);

        EditPlaceScreen edit = Emu.screen(EditPlaceScreen.class);
        Emu.key(Emu.SOFT1); // an empty name is refused
        OptionPicker popup = (OptionPicker) Emu.get(edit, EditPlaceScreen.class, "popup");
        assertEquals("Please enter a name for the place.", Emu.get(popup, OptionPicker.class, "message"));
        Emu.key(Emu.FIRE);
        assertNull(Emu.get(edit, EditPlaceScreen.class, "popup"));
        Emu.type("park");
        Emu.key(Emu.SOFT1);
        Emu.waitFor(() -> Emu.state().contains("place ann/park id="), 10000);
        // The doubles are concatenated in Java's string form, which must equal the stub's dump
        // text.
        assertEquals(true, Emu.state().contains("friendlyName=park privacy=0 lat=" + lat + " lon=" + lon));
        Emu.screen(MapScreen.class);

        Emu.key(Emu.SOFT2);
        Emu.screen(FriendsScreen.class);
        Emu.key(Emu.SOFT2);
        Emu.screen(PlacesScreen.class);
        // Four rows now: the three earlier places plus park.
        Emu.waitFor(() -> Emu.rows().size() == 4, 15000);
        Emu.selectRow(r -> ((PlaceItem) r).getName().equals("ann/park"));
        Emu.key(Emu.FIRE);
        Emu.menu(37);
        Emu.screen(EditPlaceScreen.class);
        // Typing appends to the existing name, giving park2.
        Emu.type("2");
        Emu.key(Emu.SOFT1);
        // id=1001 is the id the state dump gave this place after the first save.
        Emu.waitFor(() -> Emu.state().contains("place ann/park id=1001 owner=ann friendlyName=park2 privacy=0"), 10000);
        Emu.screen(PlacesScreen.class);
    }
}
