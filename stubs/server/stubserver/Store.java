package stubserver;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;

/** The state the stub web service keeps (protocol.md §5), loaded from the seed file. Callers lock it. */
final class Store {
    static final String VISIBLE = "ShowTimeAndPosition", HIDDEN = "Invisible";
    static final long MIN = 60_000L, WEEK = 7 * 24 * 60 * MIN;
    static final double NEAR_M = 100; // a move beyond this is a new arrival; a place within it is "PlaceName"
    private static final DateTimeFormatter ISO =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);

    static final class Pos {
        double lat, lon, speed;
        int alt, bearing, operatorId, lac, cellId, signal;
        String time, otherInfo = "";
    }

    static final class User {
        String name, password, friendlyName, avatar, email, namespace, created, placeName;
        String myPrivacy = VISIBLE, description = "";
        long id, usage, lastAccess, lastUsed, lastUpdate;
        int privacy = 1;
        boolean eulaWeb = true, eulaMobile, invisible, keepMeAt;
        Pos pos = new Pos();
        final Map<String, Friend> friends = new TreeMap<>();      // friend tag -> what this user grants it
        final List<Contact> contacts = new ArrayList<>();
        final List<Notification> inbox = new ArrayList<>();       // oldest first
        final List<Invitation> invitations = new ArrayList<>();   // outgoing
        final List<LocationShare> locationShares = new ArrayList<>();
    }

    static final class Friend {
        String visibility = VISIBLE;
        long visUntil = -1, until = -1; // -1 = no expiry (visibility setting / the friendship itself)
    }

    static final class Contact { long id; String friendlyName, myPrivacyStatus = VISIBLE; }

    static final class Place {
        long id, created, modified;
        String name, owner, friendlyName, description = "", avatar = "", myPrivacy = VISIBLE;
        int privacy;
        double lat, lon;
        final Set<String> sharedWith = new TreeSet<>();   // usernames (M9, M7 to a user's e-mail)
        final List<String> emailShares = new ArrayList<>(); // M7
    }

    static final class Notification {
        long id, idOrigin, idDestination, time, expire, invitationId;
        String type, origin, destination, data, message;
        boolean response; // an answer to an earlier notification (answering it queues nothing)
    }

    static final class Invitation { long id, created, notificationId; int duration; String from, toUser, email, label, message; }

    static final class LocationShare { long id, created; int duration; String contact, toUser, friendlyName, message; }

    final Properties settings = new Properties();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Place> places = new LinkedHashMap<>();
    private long nextId = 1000;

    // ---------------------------------------------------------------- seed file

    /** Loads the seed (see seed.properties for the format). */
    Store(String seedFile) throws Exception {
        Properties p = new Properties();
        try (Reader r = new InputStreamReader(new FileInputStream(seedFile), StandardCharsets.UTF_8)) { p.load(r); }
        long now = now();
        List<String> keys = new ArrayList<>(p.stringPropertyNames());
        Collections.sort(keys);
        for (String k : keys) if (!k.contains(".")) settings.setProperty(k, p.getProperty(k).trim());
        for (String k : keys) if (k.startsWith("user.")) {
            Map<String, String> f = fields(p.getProperty(k));
            User u = new User();
            u.name = k.substring(5);
            u.password = f.getOrDefault("password", "");
            u.id = Long.parseLong(f.get("id"));
            u.friendlyName = f.getOrDefault("friendlyName", u.name);
            u.avatar = f.getOrDefault("avatar", "user1");
            u.email = f.getOrDefault("email", u.name + "@mail.example");
            u.namespace = f.getOrDefault("namespace", u.name);
            u.privacy = Integer.parseInt(f.getOrDefault("privacy", "1"));
            u.myPrivacy = f.getOrDefault("myPrivacy", VISIBLE);
            u.description = f.getOrDefault("description", "");
            u.created = f.getOrDefault("created", "2023-01-01T00:00:00");
            u.usage = Long.parseLong(f.getOrDefault("usage", "0"));
            u.eulaMobile = Boolean.parseBoolean(f.get("eulaMobile"));
            u.invisible = Boolean.parseBoolean(f.get("invisible"));
            u.keepMeAt = Boolean.parseBoolean(f.get("keepMeAt"));
            double[] c = coords(f.getOrDefault("position", "0,0,0"));
            u.pos.lat = c[0];
            u.pos.lon = c[1];
            u.pos.alt = c.length > 2 ? (int) c[2] : 0;
            u.lastUsed = now - Long.parseLong(f.getOrDefault("usedMinutesAgo", "0")) * MIN;
            u.lastUpdate = now - Long.parseLong(f.getOrDefault("updateMinutesAgo", "0")) * MIN;
            u.lastAccess = u.lastUsed;
            u.pos.time = iso(u.lastUsed) + "Z";
            users.put(u.name, u);
        }
        for (String k : keys) if (k.startsWith("friends.")) {
            User u = users.get(k.substring(8));
            for (String e : p.getProperty(k).split(",")) {
                String[] fv = e.trim().split(":");
                User o = users.get(fv[0].trim());
                if (u == null || o == null) continue;
                u.friends.computeIfAbsent(o.name, x -> new Friend()).visibility = fv.length > 1 ? fv[1].trim() : VISIBLE;
                o.friends.computeIfAbsent(u.name, x -> new Friend()); // friendships are mutual
            }
        }
        for (String k : keys) if (k.startsWith("place.")) {
            Map<String, String> f = fields(p.getProperty(k));
            Place pl = new Place();
            pl.name = k.substring(6);
            pl.owner = pl.name.substring(0, Math.max(0, pl.name.indexOf('/')));
            pl.id = f.containsKey("id") ? Long.parseLong(f.get("id")) : nextId();
            pl.friendlyName = f.getOrDefault("friendlyName", pl.name.substring(pl.name.indexOf('/') + 1));
            pl.description = f.getOrDefault("description", "");
            pl.avatar = f.getOrDefault("avatar", "");
            pl.privacy = Integer.parseInt(f.getOrDefault("privacy", "0"));
            double[] c = coords(f.getOrDefault("position", "0,0"));
            pl.lat = c[0];
            pl.lon = c[1];
            pl.created = pl.modified = now;
            for (String s : f.getOrDefault("sharedWith", "").split(",")) if (users.containsKey(s.trim())) pl.sharedWith.add(s.trim());
            places.put(pl.name, pl);
        }
        for (String k : keys) if (k.startsWith("contact.")) {
            User u = users.get(k.split("\\.")[1]);
            Map<String, String> f = fields(p.getProperty(k));
            Contact c = new Contact();
            c.id = Long.parseLong(f.get("id"));
            c.friendlyName = f.getOrDefault("friendlyName", "?");
            c.myPrivacyStatus = f.getOrDefault("myPrivacyStatus", VISIBLE);
            if (u != null) u.contacts.add(c);
        }
        for (User u : users.values()) u.placeName = nearestPlace(u);
    }

    /** "a=1; b=two words" -> map. */
    private static Map<String, String> fields(String s) {
        Map<String, String> m = new HashMap<>();
        for (String part : s.split(";")) {
            int i = part.indexOf('=');
            if (i > 0) m.put(part.substring(0, i).trim(), part.substring(i + 1).trim());
        }
        return m;
    }

    private static double[] coords(String s) {
        String[] a = s.split(",");
        double[] d = new double[a.length];
        for (int i = 0; i < a.length; i++) d[i] = Double.parseDouble(a[i].trim());
        return d;
    }

    // ---------------------------------------------------------------- helpers

    static long now() { return System.currentTimeMillis(); }

    static String iso(long ms) { return ISO.format(Instant.ofEpochMilli(ms)); }

    long nextId() { return ++nextId; }

    String setting(String k, String def) { return settings.getProperty(k, def); }

    User user(String name) { return name == null ? null : users.get(name); }

    /** Known user with the matching password, else null. */
    User auth(String name, String password) {
        User u = user(name);
        return u != null && u.password.equals(password) ? u : null;
    }

    User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email == null ? "" : email.trim())) return u;
        return null;
    }

    /** A ShareMyLocation2 contact: e-mail, username or friendly name of a user. */
    User userByContact(String c) {
        User u = userByEmail(c);
        if (u == null && c != null) for (User x : users.values())
            if (x.name.equalsIgnoreCase(c.trim()) || x.friendlyName.equalsIgnoreCase(c.trim())) return x;
        return u;
    }

    /** u's friends with expired friendships dropped. */
    Map<String, Friend> friends(User u) {
        long now = now();
        u.friends.values().removeIf(f -> f.until > 0 && f.until < now);
        return u.friends;
    }

    /** The visibility u grants friend f (an expired setting falls back to visible). */
    static String grant(Friend f) {
        return f.visUntil > 0 && f.visUntil < now() ? VISIBLE : f.visibility;
    }

    /** Whether viewer may see t's position: t not paused, and t grants viewer visibility (friendship or an active M8 share). */
    boolean shows(User t, User viewer) {
        if (t == viewer) return true;
        if (t.invisible) return false;
        Friend f = friends(t).get(viewer.name);
        if (f != null) return !HIDDEN.equals(grant(f));
        for (LocationShare s : t.locationShares)
            if (viewer.name.equals(s.toUser) && s.created + s.duration * MIN > now()) return true;
        return false;
    }

    Place place(String name) { return name == null ? null : places.get(name); }

    boolean canSee(Place p, User u) {
        if (p.owner.equals(u.name) || p.sharedWith.contains(u.name) || p.privacy >= 2) return true;
        return p.privacy == 1 && friends(u).containsKey(p.owner);
    }

    /** Own places first, then those shared with u (M18 Places). */
    List<Place> placesOf(User u) {
        List<Place> l = new ArrayList<>();
        for (Place p : places.values()) if (p.owner.equals(u.name)) l.add(p);
        for (Place p : places.values()) if (!p.owner.equals(u.name) && p.sharedWith.contains(u.name)) l.add(p);
        return l;
    }

    /** Friendly name of the nearest place u can see within NEAR_M of u's position, else null. */
    String nearestPlace(User u) {
        Place best = null;
        double bd = NEAR_M;
        for (Place p : places.values()) {
            double d = distance(u.pos.lat, u.pos.lon, p.lat, p.lon);
            if (d <= bd && canSee(p, u)) { bd = d; best = p; }
        }
        return best == null ? null : best.friendlyName;
    }

    /** Stores a new position: LastUsed = now; a move of more than NEAR_M is an arrival (LastUpdate, PlaceName). */
    void setPosition(User u, Pos p) {
        if (Double.isNaN(p.lat) || Double.isNaN(p.lon)) return;
        boolean moved = distance(u.pos.lat, u.pos.lon, p.lat, p.lon) > NEAR_M;
        if (Double.isNaN(p.speed)) p.speed = 0;
        u.pos = p;
        u.lastUsed = now();
        if (moved) {
            u.lastUpdate = u.lastUsed;
            u.placeName = nearestPlace(u);
        }
    }

    /** Makes a and b friends both ways (visible); duration in minutes, -1 = for ever. */
    void befriend(User a, User b, int duration) {
        long until = duration > 0 ? now() + duration * MIN : -1;
        for (User[] p : new User[][] {{a, b}, {b, a}}) {
            Friend f = p[0].friends.get(p[1].name);
            if (f == null) p[0].friends.put(p[1].name, f = new Friend());
            else if (f.until < 0) continue; // never shorten a lasting friendship
            f.until = until;
        }
    }

    /** Queues a notification from -> to and returns it. */
    Notification notify(User from, User to, String type, String data, String message, long expire) {
        Notification n = new Notification();
        n.id = nextId();
        n.type = type;
        n.origin = from.name;
        n.destination = to.name;
        n.idOrigin = from.id;
        n.idDestination = to.id;
        n.data = data;
        n.message = message;
        n.time = now();
        n.expire = expire;
        to.inbox.add(n);
        return n;
    }

    /** Great-circle distance in metres. */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.PI / 180, dLat = (lat2 - lat1) * r, dLon = (lon2 - lon1) * r;
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1 * r) * Math.cos(lat2 * r) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // ---------------------------------------------------------------- dump (GET http://stub.local/state)

    String dump() {
        StringBuilder b = new StringBuilder();
        for (String k : new TreeSet<>(settings.stringPropertyNames())) line(b, "setting", k, "value", settings.getProperty(k));
        for (User u : users.values()) {
            line(b, "user", u.name, "id", u.id, "friendlyName", u.friendlyName, "avatar", u.avatar, "email", u.email,
                    "namespace", u.namespace, "privacy", u.privacy, "myPrivacy", u.myPrivacy, "usage", u.usage,
                    "readEulaWeb", u.eulaWeb, "readEulaMobile", u.eulaMobile, "invisible", u.invisible,
                    "keepMeAt", u.keepMeAt, "placeName", u.placeName, "lastAccess", iso(u.lastAccess));
            Pos p = u.pos;
            line(b, "position", u.name, "lat", p.lat, "lon", p.lon, "alt", p.alt, "bearing", p.bearing, "speed", p.speed,
                    "time", p.time, "operatorId", p.operatorId, "lac", p.lac, "cellId", p.cellId, "signal", p.signal,
                    "otherInfo", p.otherInfo, "lastUsed", iso(u.lastUsed), "lastUpdate", iso(u.lastUpdate));
        }
        for (User u : users.values()) for (Map.Entry<String, Friend> e : friends(u).entrySet()) {
            Friend f = e.getValue();
            line(b, "friend", u.name + "->" + e.getKey(), "visibility", grant(f),
                    "visibilityUntil", f.visUntil > 0 ? iso(f.visUntil) : "-", "until", f.until > 0 ? iso(f.until) : "-");
        }
        for (User u : users.values()) for (Contact c : u.contacts)
            line(b, "contact", u.name, "id", c.id, "friendlyName", c.friendlyName, "myPrivacyStatus", c.myPrivacyStatus);
        for (Place p : places.values())
            line(b, "place", p.name, "id", p.id, "owner", p.owner, "friendlyName", p.friendlyName, "privacy", p.privacy,
                    "lat", p.lat, "lon", p.lon, "description", p.description, "avatar", p.avatar, "myPrivacy", p.myPrivacy,
                    "sharedWith", String.join(",", p.sharedWith), "emailShares", String.join(",", p.emailShares));
        for (User u : users.values()) for (Invitation i : u.invitations)
            line(b, "invitation", i.id, "from", i.from, "toUser", i.toUser, "email", i.email, "label", i.label,
                    "duration", i.duration, "message", i.message, "created", iso(i.created));
        for (User u : users.values()) for (LocationShare s : u.locationShares)
            line(b, "locationShare", s.id, "from", u.name, "contact", s.contact, "toUser", s.toUser,
                    "friendlyName", s.friendlyName, "duration", s.duration, "message", s.message, "created", iso(s.created));
        for (User u : users.values()) for (Notification n : u.inbox)
            line(b, "notification", n.id, "to", u.name, "type", n.type, "origin", n.origin, "destination", n.destination,
                    "idOrigin", n.idOrigin, "idDestination", n.idDestination, "data", n.data, "message", n.message,
                    "time", iso(n.time), "expire", iso(n.expire), "response", n.response);
        return b.toString();
    }

    /** One dump line: kind key name=value ...; values with spaces, quotes or nothing are quoted; null is "-". */
    private static void line(StringBuilder b, String kind, Object key, Object... kv) {
        b.append(kind).append(' ').append(key);
        for (int i = 0; i < kv.length; i += 2) {
            String v = kv[i + 1] == null ? "-" : String.valueOf(kv[i + 1]);
            if (v.isEmpty() || v.matches(".*[\\s\"].*")) v = '"' + v.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + '"';
            b.append(' ').append(kv[i]).append('=').append(v);
        }
        b.append('\n');
    }
}
