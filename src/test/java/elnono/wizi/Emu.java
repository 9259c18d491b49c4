package elnono.wizi;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

import elnono.wizi.label.view.LabelLayer;
import elnono.wizi.label.view.RadialMenu;
import elnono.wizi.label.view.TargetCursor;
import elnono.wizi.label.view.ScreenLayout;
import elnono.wizi.textui.ItemListCanvas;
import elnono.wizi.ui.EulaScreen;
import elnono.wizi.ui.FriendsScreen;
import elnono.wizi.ui.ListCanvas;
import elnono.wizi.ui.ShutdownScreen;
import elnono.wizi.ui.MapScreen;
import elnono.wizi.ui.SignInScreen;
import elnono.wizi.ui.dialog.FriendItem;
import elnono.wizi.ui.dialog.ListRow;
import elnono.wizi.ui.dialog.Menu;
import elnono.wizi.ui.dialog.MessageBox;
import elnono.wizi.ui.dialog.PlaceItem;

/**
 * Test harness: the stub server and the real MIDlet in MicroEmulator's headless host, in this JVM
 * (one per test class), driven by key codes as a user would press them.
 */
public final class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;
    public static File home;
    /** What the emulator reported to the user, e.g. the URL of a platformRequest. */
    public static final List<String> messages = new CopyOnWriteArrayList<>();
    static String[] startArgs;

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
        Message.addListener((level, title, text, t) -> messages.add(text));
        Headless.main(startArgs = args);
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

    /** One tap: press and release (GameCanvas screens see it through their latched key states). */
    public static void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
        sleep(400);
    }

    /** Signs in from the sign-in screen by keys and, on a first run, accepts the EULA. */
    public static FriendsScreen signIn(String user, String password) throws Exception {
        screen(SignInScreen.class);
        type(user);
        key(DOWN);
        type(password);
        key(SOFT1);
        waitFor(() -> current() instanceof EulaScreen || current() instanceof FriendsScreen, 15000);
        if (current() instanceof EulaScreen) key(SOFT1);
        FriendsScreen f = screen(FriendsScreen.class);
        waitFor(() -> rows().size() > 1, 15000);
        return f;
    }

    /** The rows of the current Friends or Places list. */
    public static Vector rows() {
        try {
            return (Vector) get(current(), ListCanvas.class, "items");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int selected() throws Exception {
        return (Integer) get(current(), ListCanvas.class, "selected");
    }

    /** Moves the list selection with UP/DOWN to the first row the test accepts, and returns it. */
    public static Object selectRow(Predicate<Object> which) throws Exception {
        int target = -1;
        for (int i = 0; i < rows().size() && target < 0; i++) if (which.test(rows().elementAt(i))) target = i;
        if (target < 0) throw new AssertionError("no such row in " + rows());
        while (selected() != target) key(selected() < target ? DOWN : UP);
        return rows().elementAt(target);
    }

    /** On the Friends or Places list, opens the friend or place with this tag name on the map (row menu 5, view in map). */
    public static void viewOnMap(String name) throws Exception {
        selectRow(r -> name.equals(r instanceof FriendItem ? ((FriendItem) r).getName() : r instanceof PlaceItem ? ((PlaceItem) r).getName() : null));
        key(FIRE);
        menu(5);
        screen(MapScreen.class);
    }

    /** Waits until the map's centre cursor selects the marker with this title. */
    public static void selectedOnMap(String title) {
        waitFor(() -> TargetCursor.selectedTarget != null && title.equals(TargetCursor.selectedTarget.title), 10000);
    }

    /** In the open menu of a Friends or Places screen, moves to the entry with this id (through its submenu) and fires it. */
    public static void menu(int id) throws Exception {
        waitFor(() -> openMenu() != null, 5000);
        Menu m = openMenu();
        Vector items = (Vector) get(m, Menu.class, "items"), subs = (Vector) get(m, Menu.class, "subItems");
        int top = index(items, id), parent = -1;
        ListRow sub = null;
        for (int i = 0; top < 0 && i < subs.size(); i++) if (((ListRow) subs.elementAt(i)).actionId == id) sub = (ListRow) subs.elementAt(i);
        for (int i = 0; sub != null && i < items.size(); i++) if (((ListRow) items.elementAt(i)).id == sub.parentId) parent = i;
        if (top < 0 && parent < 0) throw new AssertionError("no menu entry " + id);
        int row = top >= 0 ? top : parent;
        while ((Integer) get(m, Menu.class, "selectedIndex") != row) key((Integer) get(m, Menu.class, "selectedIndex") < row ? DOWN : UP);
        if (sub != null) {
            key(FIRE);
            Vector popup = (Vector) get(m, Menu.class, "popupItems");
            waitFor(() -> popup.size() > 0, 5000);
            int p = index(popup, id);
            while ((Integer) get(m, Menu.class, "popupSelectedIndex") != p) key((Integer) get(m, Menu.class, "popupSelectedIndex") < p ? DOWN : UP);
        }
        key(FIRE);
    }

    static int index(Vector rows, int id) {
        for (int i = 0; i < rows.size(); i++) if (((ListRow) rows.elementAt(i)).actionId == id) return i;
        return -1;
    }

    static Menu openMenu() {
        try {
            for (Field f : current().getClass().getDeclaredFields()) {
                if (f.getType() == Menu.class) {
                    f.setAccessible(true);
                    if (f.get(current()) != null) return (Menu) f.get(current());
                }
            }
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Types text into the focused field by multi-tap, pressing each digit key until its character shows. */
    public static void type(String text) throws Exception {
        String keys = " 1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9";
        String prev = null;
        for (char ch : text.toCharArray()) {
            int k = Character.isDigit(ch) ? ch : ch == ' ' ? '0' : '1';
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
            if (w instanceof elnono.wizi.textui.TextEditor) w = ((elnono.wizi.textui.TextEditor) w).buffer;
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

    /** Waits for the thank-you screen, then for the MIDlet's notifyDestroyed (the emulator's launcher takes over). */
    public static void awaitExit() {
        screen(ShutdownScreen.class);
        waitFor(() -> MIDletBridge.getMIDletContext().isLauncher(), 10000);
    }

    /** Starts the MIDlet again in this JVM with the same emulator arguments. */
    public static void restart() throws Exception {
        Headless.main(startArgs);
    }

    /** The text of the message box open on the Friends screen, or null. */
    public static String messageBox() {
        try {
            Object box = get(current(), FriendsScreen.class, "actionMenu");
            return box == null ? null : (String) get(box, MessageBox.class, "text");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The map screen's state (1 map, 8 radial menu shown; MapScreen's own numbering). */
    public static int mapState() {
        try {
            return (Integer) get(null, MapScreen.class, "screenState");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static boolean markersStill() {
        try {
            return ((Vector) get(MapScreen.mapLayers, LabelLayer.class, "animating")).isEmpty();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The server side acting (another user's device or the web site): posts a form to the stub web service. */
    public static String post(String method, String form) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new URL("http://ws.example/service/Service.asmx/" + method).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
    }

    /** On a form, moves the focus with DOWN/UP to the item held in the screen's field of this name. */
    public static void focus(String field) throws Exception {
        focus(((Vector) get(current(), ItemListCanvas.class, "items")).indexOf(get(current(), current().getClass(), field)));
    }

    /** On a form, moves the focus with DOWN/UP to the item at this index of its items. */
    public static void focus(int target) throws Exception {
        for (int n = 0; n < 30 && (Integer) get(current(), ItemListCanvas.class, "selected") != target; n++)
            key((Integer) get(current(), ItemListCanvas.class, "selected") < target ? DOWN : UP);
        if ((Integer) get(current(), ItemListCanvas.class, "selected") != target) throw new AssertionError("cannot focus item " + target);
    }

    /**
     * On the map, opens the radial menu with FIRE, turns it with LEFT to the item with this id and runs it.
     * FIRE waits until no marker is dropping in, since markers in motion cannot be selected.
     */
    public static void radial(int itemId) {
        for (int i = 0; i < 2; i++) {
            sleep(300);
            waitFor(() -> mapState() == 1 && markersStill(), 10000);
        }
        key(FIRE);
        waitFor(() -> mapState() == 8 && ScreenLayout.focusButton.state == 0, 5000);
        RadialMenu m = ScreenLayout.focusButton;
        for (int n = 0; m.items[m.selected].itemId != itemId; n++) {
            if (n > m.items.length) throw new AssertionError("no radial item " + itemId + " (selected " + (TargetCursor.selectedTarget == null ? null : TargetCursor.selectedTarget.title) + ", item " + m.items[m.selected].itemId + ", state " + m.state + ")");
            int before = m.selected;
            key(LEFT);
            waitFor(() -> m.state == 0 && m.selected != before, 5000);
        }
        key(FIRE);
    }
}
