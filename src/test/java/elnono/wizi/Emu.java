package elnono.wizi;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import elnono.wizi.textui.ItemListCanvas;

/**
 * Test harness: the stub server and the real MIDlet in MicroEmulator's headless host, in this JVM
 * (one per test class), driven by key codes as a user would press them.
 */
public final class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    public static File home;

    /** Starts the stub server (when seed is not null) and the MIDlet; extra args go to the emulator. */
    public static void start(String seed, String... emuArgs) throws Exception {
        home = Files.createTempDirectory("wizi").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        if (seed != null) {
            final int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            final String[] args = {String.valueOf(port), seed};
            Thread t = new Thread(() -> {
                try {
                    stubserver.StubServer.main(args);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            t.setDaemon(true);
            t.start();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(port));
            waitFor(() -> state() != null, 10000);
        }
        String[] args = new String[emuArgs.length + 3];
        args[0] = "--appclassloader";
        args[1] = "system";
        System.arraycopy(emuArgs, 0, args, 2, emuArgs.length);
        args[args.length - 1] = "elnono.wizi.Wizi";
        Headless.main(args);
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        DisplayAccess d = display();
        return d == null ? null : d.getCurrent();
    }

    public static void waitFor(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            try {
                if (cond.getAsBoolean()) return;
            } catch (RuntimeException e) {
                // not there yet
            }
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + ms + " ms");
            sleep(100);
        }
    }

    /** Waits until the current screen is of the given class and returns it. */
    public static <T> T screen(Class<T> c) {
        waitFor(() -> c.isInstance(current()), 15000);
        return c.cast(current());
    }

    public static void key(int code) {
        display().keyPressed(code);
        sleep(200);
        display().keyReleased(code);
        sleep(200);
    }

    /** Types text into the focused field by multi-tap, pressing each digit key until its character shows. */
    public static void type(String text) throws Exception {
        String keys = " 1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9";
        String prev = null;
        for (char ch : text.toCharArray()) {
            int k = Character.isDigit(ch) ? ch : ch == ' ' ? '0' : ".@-_".indexOf(ch) >= 0 ? '1' : '2';
            if (Character.isLetter(ch)) {
                int i = keys.indexOf(Character.toLowerCase(ch));
                while (!Character.isDigit(keys.charAt(i))) i++;
                k = keys.charAt(i);
            }
            if (prev != null && prev.equals(String.valueOf((char) k))) sleep(1300);
            String before = focusedText();
            for (int n = 0; n < 40 && !(before + ch).equals(focusedText()); n++) {
                final String seen = focusedText();
                display().keyPressed(k);
                display().keyReleased(k);
                waitFor(() -> !seen.equals(focusedText()), 2000);
            }
            prev = String.valueOf((char) k);
        }
        sleep(1300);
    }

    static String focusedText() throws RuntimeException {
        try {
            ItemListCanvas c = (ItemListCanvas) current();
            Object w = ((Vector) get(c, ItemListCanvas.class, "items")).elementAt((Integer) get(c, ItemListCanvas.class, "selected"));
            return (String) w.getClass().getMethod("getText").invoke(w);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object get(Object o, Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The stub server's plain-text state dump. */
    public static String state() {
        try (InputStream in = new URL("http://stub.local/state").openStream()) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        } catch (Exception e) {
            return null;
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
