package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import elnono.wizi.core.AppService;
import elnono.wizi.label.view.GeoProjection;
import elnono.wizi.label.view.RouteRenderer;
import elnono.wizi.model.GeoPoint;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.MapScreen;
import elnono.wizi.ui.PlacesScreen;

public class MapRouteTest {
    static Object renderer(String field) {
        try {
            return Emu.get(null, RouteRenderer.class, field);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void routeToAFriendIsFetchedAndDrawn() throws Exception {
        Emu.start("stubs/server/seed.properties");
        Emu.signIn("ann", "ann1");
        Emu.viewOnMap("bob");
        Emu.selectedOnMap("bob");
        Emu.radial(20); // Show Route

        Emu.waitFor(() -> (Integer) renderer("state") == 2, 10000);
        GeoPoint[] route = (GeoPoint[]) Emu.get(null, RouteRenderer.class, "tiles");
        Object[] points = (Object[]) Emu.get(null, RouteRenderer.class, "points");
        // from me to bob, 200 m apart at zoom 13 (16 segments over 3.2 km)
        assertEquals(17, route.length);
        assertEquals(48.8606, route[16].latitude, 1e-9);
        assertEquals(2.3376, route[16].longitude, 1e-9);
        // each point drawn where its position is on the screen, relative to the map centre
        for (int i : new int[] {0, 16}) {
            Object p = points[i];
            int dx = GeoProjection.lonToTileX(route[i].longitude, 13) - GeoProjection.lonToTileX(MapScreen.centerLongitude, 13);
            int dy = GeoProjection.latToTileY(route[i].latitude, 13) - GeoProjection.latToTileY(MapScreen.centerLatitude, 13);
            assertEquals(MapScreen.width / 2 + dx, (double) (Integer) Emu.get(p, p.getClass(), "x"), 1);
            assertEquals(MapScreen.height / 2 + dy, (double) (Integer) Emu.get(p, p.getClass(), "y"), 1);
        }
        Emu.waitFor(() -> (Integer) renderer("pointIndex") > 2, 5000); // segments grow

        // a route to a place deleted meanwhile gets an error page with no route: the request still
        // ends, so a sign-out, which waits for all requests, goes through
        Emu.key(Emu.SOFT2);
        Emu.screen(FriendsScreen.class);
        Emu.key(Emu.SOFT2);
        Emu.screen(PlacesScreen.class);
        Emu.waitFor(() -> Emu.rows().size() == 3, 15000);
        Emu.viewOnMap("ann/Office");
        Emu.selectedOnMap("ann/Office");
        Emu.post("DeleteTimetag", "Username=ann&Password=ann1&TimeTagName=ann/Office");
        Emu.radial(20); // Show Route
        Thread signOut = new Thread(AppService.instance::reset);
        signOut.start();
        signOut.join(10000);
        assertFalse(signOut.isAlive());
    }
}
