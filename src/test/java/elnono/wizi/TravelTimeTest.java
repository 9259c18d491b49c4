/*
 * Asks for the travel time to friend bob and to bob's gym place. For each it checks the row's
 * status text and that asking again stops the earlier timer thread. It also hands the controller a
 * position for a user with no friend row.
 */
package elnono.wizi;

import org.junit.Test;

import elnono.wizi.controller.AppController;
import elnono.wizi.model2.ItemRecord;
import elnono.wizi.ui.PlacesScreen;
import elnono.wizi.ui.dialog.FriendItem;
import elnono.wizi.ui.dialog.PlaceItem;

public class TravelTimeTest {
    @Test
    public void travelTimeToAFriendAndAPlace() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        FriendItem bob = (FriendItem) Emu.selectRow(r -> r instanceof FriendItem && ((FriendItem) r).getName().equals("bob"));
        Emu.key(Emu.FIRE);
        Emu.menu(6);
        // 3.2 km at the server's 30 km/h
        Emu.waitFor(() -> "6 mins".equals(statusOf(bob, FriendItem.class)), 10000);
        // asked again, the new time stops the first one's timer, which would blank it early
        Thread first = (Thread) Emu.get(bob, FriendItem.class, "timer");
        Emu.key(Emu.FIRE);
        Emu.menu(6);
        // The second request must end the first timer thread, so that the earlier timer cannot
        // blank the new text.
        Emu.waitFor(() -> !first.isAlive(), 10000);
        // a reply for someone no longer among the friend rows passes over the contact rows after them
        ItemRecord gone = new ItemRecord();
        gone.name = "zed";
        gone.icon = "Person";
        gone.invisible = true;
        AppController.instance.handleTimeTagPosition(gone);

        Emu.key(Emu.SOFT2);
        Emu.screen(PlacesScreen.class);
        Emu.waitFor(() -> Emu.rows().size() == 3, 15000);
        PlaceItem gym = (PlaceItem) Emu.selectRow(r -> ((PlaceItem) r).getName().equals("bob/Gym"));
        Emu.key(Emu.FIRE);
        Emu.menu(6);
        Emu.waitFor(() -> "4 mins".equals(statusOf(gym, PlaceItem.class)), 10000);
        Thread timer = (Thread) Emu.get(gym, PlaceItem.class, "timer");
        Emu.key(Emu.FIRE);
        Emu.menu(6);
        Emu.waitFor(() -> !timer.isAlive(), 10000);
        // After the second request the gym row must still read "4 mins".
        Emu.waitFor(() -> "4 mins".equals(statusOf(gym, PlaceItem.class)), 10000);
    }

    static String statusOf(Object row, Class<?> c) {
        try {
            return (String) Emu.get(row, c, "statusText");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
