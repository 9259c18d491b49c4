/*
 * Checks that map tiles fetched at zoom 13 are written under one of the emulator's file-system
 * roots, and that coming back to zoom 13 reads them from there instead of asking the server again.
 * Standard output is copied into an in-memory log so the server's GET lines can be counted. The
 * process's open file descriptors are then checked so that no cached tile file is left open.
 */
package elnono.wizi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import elnono.wizi.ui.MapScreen;

public class MapTileCacheTest {
    @Test
    public void tilesAreStoredUnderAFileRootAndReadBackFromIt() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Each byte goes both to the real console and to the log. The lock on log pairs with the
        // one in tileRequests, so toString never runs during a write.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                synchronized (log) {
                    log.write(b);
                }
            }
        }, true));
        Emu.start("stubs/server/seed.properties", "--impl", "org.microemu.cldc.file.FileSystem");
        Emu.signIn("ann", "ann1");
        Emu.key(Emu.SOFT1);
        Emu.menu(34);
        Emu.screen(MapScreen.class);
        MapPanZoomTest.settledAt(13);
        File[] roots = new File(Emu.home, ".microemulator/filesystem").listFiles();
        File cached = null;
        // The root that holds the centre tile is taken as the cache. Its folder must hold exactly
        // nine files, one for each tile of the 3×3 view.
        for (File root : roots) if (new File(root, "MapTiles/r1202200110120.png").isFile()) cached = new File(root, "MapTiles");
        assertTrue(cached != null && cached.list().length == 9);
        int fetched = tileRequests(log, 13);
        assertEquals(9, fetched);

        // Keys '9' and '7' zoom out to 10 and back to 13. The count of zoom-13 requests must stay
        // at nine, which proves the second view was drawn from the files.
        Emu.key('9');
        MapPanZoomTest.settledAt(10);
        Emu.key('7');
        MapPanZoomTest.settledAt(13);
        assertEquals(fetched, tileRequests(log, 13));
        int open = 0;
        // Counts the descriptors whose link target lies under the cache folder. A descriptor
        // closed between listing and reading throws and is skipped.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            try {
                if (Files.readSymbolicLink(fd.toPath()).startsWith(cached.getCanonicalFile().toPath())) open++;
            } catch (Exception e) {
                // closed meanwhile
            }
        }
        assertEquals(0, open);
    }

    /** The tiles of this zoom level the stub server was asked for. */
    static int tileRequests(ByteArrayOutputStream log, int zoom) {
        Matcher m;
        synchronized (log) {
            // With zoom 13 the key pattern is r followed by exactly 13 digits and then .png, so
            // requests made at zoom 10 are not counted.
            m = Pattern.compile("GET http://r[0-3]\\.ortho\\.tiles\\.virtualearth\\.net/tiles/r\\d{" + zoom + "}\\.png").matcher(log.toString());
        }
        int n = 0;
        while (m.find()) n++;
        return n;
    }
}
