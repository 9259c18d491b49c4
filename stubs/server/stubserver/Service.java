package stubserver;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import stubserver.Store.*;

/** The 28 web-service methods of protocol.md §3, doing their work on a Store. */
final class Service {
    static final String NS = "http://ns.example";
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n";
    final Store st;

    Service(Store st) { this.st = st; }

    // ---------------------------------------------------------------- the TimeTag block (protocol.md §2)

    /** Values of one TimeTag block; pos null = no Position, minutes null = no Vias. */
    static final class TT {
        boolean eulaWeb = true, eulaMobile = true, invisible, keepMeAt, gps = true;
        long usage, id, lastAccess, lastUsed, lastUpdate;
        int privacy;
        String created, placeName, namespace, name, friendlyName, description = "", avatar = "", myPrivacy = Store.VISIBLE, icon = "Person";
        Pos pos;
        Double minutes;
    }

    /** u's own TimeTag (always with Position). */
    TT own(User u) {
        TT t = user(u);
        t.eulaWeb = u.eulaWeb;
        t.eulaMobile = u.eulaMobile;
        t.invisible = u.invisible;
        t.myPrivacy = u.myPrivacy;
        return t;
    }

    /** Friend/user t as the viewer sees it: hidden (Invisible=true, no Position) unless t shows itself to the viewer. */
    TT seenBy(User t, User viewer) {
        if (t == viewer) return own(t);
        TT r = user(t);
        Friend f = st.friends(viewer).get(t.name);
        r.myPrivacy = f != null ? Store.grant(f) : t.myPrivacy; // what the viewer grants t, as in M18 Friends
        if (!st.shows(t, viewer)) { r.invisible = true; r.pos = null; r.placeName = null; }
        return r;
    }

    private TT user(User u) {
        TT t = new TT();
        t.usage = u.usage; t.lastAccess = u.lastAccess; t.lastUsed = u.lastUsed; t.lastUpdate = u.lastUpdate;
        t.keepMeAt = u.keepMeAt; t.privacy = u.privacy; t.created = u.created; t.id = u.id; t.placeName = u.placeName;
        t.namespace = u.namespace; t.name = u.name; t.friendlyName = u.friendlyName; t.description = u.description;
        t.avatar = u.avatar; t.pos = u.pos;
        return t;
    }

    TT place(Place p, User viewer) {
        TT t = new TT();
        t.invisible = !st.canSee(p, viewer);
        t.keepMeAt = false; t.gps = false; t.privacy = p.privacy; t.lastAccess = t.lastUsed = t.lastUpdate = p.modified;
        t.created = Store.iso(p.created); t.id = p.id; t.placeName = p.friendlyName; t.namespace = p.owner; t.name = p.name;
        t.friendlyName = p.friendlyName; t.description = p.description; t.avatar = p.avatar; t.myPrivacy = p.myPrivacy;
        t.icon = "Place";
        if (!t.invisible) {
            t.pos = new Pos();
            t.pos.lat = p.lat; t.pos.lon = p.lon; t.pos.time = Store.iso(p.modified) + "Z";
        }
        return t;
    }

    /** A full TimeTag for a tag nobody knows: location unknown. */
    static TT unknown(String name) {
        TT t = new TT();
        long now = Store.now();
        t.invisible = true; t.lastAccess = t.lastUsed = t.lastUpdate = now; t.created = Store.iso(now);
        t.name = t.namespace = t.friendlyName = name == null ? "" : name;
        if (t.name.contains("/")) t.icon = "Place";
        return t;
    }

    /** TT of a user or place tag by name, as the viewer sees it. */
    TT tagSeenBy(String name, User viewer) {
        User t = st.user(name);
        if (t != null) return seenBy(t, viewer);
        Place p = st.place(name);
        return p != null ? place(p, viewer) : unknown(name);
    }

    static String tt(TT t) {
        StringBuilder b = new StringBuilder();
        el(b, "ReadEulaWeb", t.eulaWeb); el(b, "ReadEulaMobile", t.eulaMobile); el(b, "Usage", t.usage);
        el(b, "MyLastAccess", Store.iso(t.lastAccess)); el(b, "Invisible", t.invisible); el(b, "KeepMeAt", t.keepMeAt);
        el(b, "Privacy", t.privacy); el(b, "LastUsed", Store.iso(t.lastUsed)); el(b, "CreationDate", t.created);
        el(b, "GPSLocation", t.gps); el(b, "ID", t.id);
        if (t.placeName == null) b.append("<PlaceName/>"); else el(b, "PlaceName", t.placeName);
        el(b, "Namespace", t.namespace); el(b, "Name", t.name); el(b, "FriendlyName", t.friendlyName);
        el(b, "Description", t.description); el(b, "Avatar", t.avatar); el(b, "MyPrivacy", t.myPrivacy);
        el(b, "Icon", t.icon); el(b, "LastUpdate", Store.iso(t.lastUpdate));
        if (t.pos != null) {
            Pos p = t.pos;
            b.append("<Position>");
            el(b, "Latitude", p.lat); el(b, "Longitude", p.lon); el(b, "Altitude", p.alt); el(b, "Bearing", p.bearing);
            el(b, "Speed", p.speed); el(b, "Time", p.time == null ? Store.iso(t.lastUsed) + "Z" : p.time);
            el(b, "OperatorID", p.operatorId); el(b, "LAC", p.lac); el(b, "CELLID", p.cellId); el(b, "SignalStrength", p.signal);
            b.append("</Position>");
        }
        if (t.minutes != null)
            b.append("<Vias><Via><Times><Time><Minutes>").append(t.minutes)
             .append("</Minutes><Precision>1</Precision></Time></Times></Via></Vias>");
        return b.toString();
    }

    // ---------------------------------------------------------------- XML helpers

    static String esc(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                default: if (c >= 0x20 || c == '\t' || c == '\n' || c == '\r') b.append(c);
            }
        return b.toString();
    }

    /** {@code <n>v</n>}, never {@code <n/>}; null is written as empty text. */
    static void el(StringBuilder b, String n, Object v) {
        b.append('<').append(n).append('>').append(v == null ? "" : esc(String.valueOf(v))).append("</").append(n).append('>');
    }

    static String doc(String root, String inner) {
        return HEAD + "<" + root + " xmlns=\"" + NS + "\">" + inner + "</" + root + ">";
    }

    static String attrs(Object... kv) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            b.append(' ').append(kv[i]).append("=\"").append(esc(kv[i + 1] == null ? "" : String.valueOf(kv[i + 1]))).append('"');
        return b.toString();
    }

    static String ok(boolean v) { return doc("boolean", String.valueOf(v)); }

    static double dbl(String s) {
        try { return Double.parseDouble(s.trim()); } catch (RuntimeException e) { return Double.NaN; }
    }

    static long lng(String s, long def) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) {
            double d = dbl(s);
            return Double.isNaN(d) ? def : Math.round(d);
        }
    }

    static int num(String s, int def) { return (int) lng(s, def); }

    /** A form value the app sent as a Java null ("null") or left out counts as absent. */
    static boolean given(String s) { return s != null && !s.equals("null"); }

    // ---------------------------------------------------------------- REST dispatch

    /** Runs REST method m on the form fields; returns the XML answer, or null for an unknown method. */
    String call(String m, Map<String, String> f) {
        synchronized (st) {
            if (m.equals("CheckVersion")) return doc("string", esc(st.setting("version", "0.77")));
            User u = st.auth(f.get("Username"), f.get("Password"));
            if (m.equals("SignIn")) {
                if (u == null) return doc("TimeTagStatus", "<code></code>");
                u.usage++;
            }
            if (u == null) return denied(m, f);
            u.lastAccess = Store.now();
            switch (m) {
                case "SignIn": return doc("TimeTagStatus", "<code>OK</code><tag>" + tt(own(u)) + "</tag>");
                case "AcceptEula": return acceptEula(u, f);
                case "InviteTimeTagDuration": return invite(u, f.get("TagName"), null, f.get("Message"), num(f.get("duration"), -1));
                case "InviteTimeTag": return invite(u, f.get("TagName"), null, f.get("Message"), -1);
                case "InviteOtherDestination": return invite(u, null, f.get("OtherDestination"), f.get("Message"), -1);
                case "ShareTimetagByOtherDestination": return shareByEmail(u, f);
                case "ShareMyLocation2": return shareMyLocation(u, f);
                case "ShareTimetag": return sharePlace(u, st.place(f.get("TimeTagName")), st.user(f.get("OtherUsername")));
                case "DeletePendingInvitation": return deleteInvitation(u, lng(f.get("InvitationID"), 0));
                case "SetMyLocationAtTimeTag": return setLocationAt(u, f);
                case "SetInvisible": u.invisible = "true".equals(f.get("Invisible")); return doc("TimeTag", tt(own(u)));
                case "SetKeepMeAt": u.keepMeAt = "true".equals(f.get("KeepMeAt")); if (u.keepMeAt) u.invisible = false; return doc("TimeTag", tt(own(u)));
                case "UpdateTagRest": return updateTag(u, f);
                case "GetNotificationsByType": return notificationsByType(u, f);
                case "GetNotification": return nextNotification(u);
                case "GetRouteRest": return route(u, f);
                case "GetTagsRest": return tags(u, f.get("queryTagType"));
                case "NotificationReply": return reply(u, lng(f.get("NotificationID"), 0), f.get("Response"));
                case "GenericNotification": return message(u, f);
                case "AskTimeTag": return ask(u, f);
                case "GetTimeTagPosition": return travelTime(u, f.get("TimeTagName"));
                case "DeleteTimetag": return deleteTag(u, f.get("TimeTagName"));
                case "SetPrivacy": return setPrivacy(u, f);
                case "AddTimeTagByProperties": return addPlace(u, f);
                case "GetTag": return doc("TimeTag", tt(given(f.get("TagName")) ? tagSeenBy(f.get("TagName"), u) : own(u)));
                case "UpdatePosition": return updatePosition(u, f);
                default: return null;
            }
        }
    }

    /** Answer to a caller with unknown credentials: the method's shape, no state change, still 200. */
    private String denied(String m, Map<String, String> f) {
        switch (m) {
            case "SetInvisible": case "SetKeepMeAt": case "GetTag": case "UpdatePosition": return doc("TimeTag", "");
            case "GetTimeTagPosition": return doc("TimeTag", tt(unknown(f.get("TimeTagName"))));
            case "GetNotificationsByType": return doc("ArrayOfNotification", "");
            case "GetNotification": return HEAD + "<Notification xmlns=\"" + NS + "\"/>";
            case "GetRouteRest": return doc("RouteRest", "");
            case "GetTagsRest": return doc("ArrayOfArrayOfTagRest", "<ArrayOfTagRest></ArrayOfTagRest>");
            default: return ok(false);
        }
    }

    // ---------------------------------------------------------------- methods

    private String acceptEula(User u, Map<String, String> f) {
        if ("Web".equalsIgnoreCase(f.get("Eula"))) u.eulaWeb = true; else u.eulaMobile = true;
        return ok(true);
    }

    /** M4/M5 (to a tag) and M6 (to an e-mail): an outgoing invitation, plus an Invite notification when it reaches a user. */
    private String invite(User u, String tag, String email, String message, int duration) {
        User t = tag != null ? st.user(tag) : st.userByEmail(email);
        Invitation i = new Invitation();
        i.id = st.nextId(); i.created = Store.now(); i.from = u.name; i.email = email; i.message = message;
        i.duration = duration; i.toUser = t == null ? null : t.name;
        i.label = email != null ? email : t != null ? t.friendlyName : String.valueOf(tag);
        if (t != null && t != u) {
            long expire = Store.now() + (duration > 0 ? duration * Store.MIN : Store.WEEK);
            Notification n = st.notify(u, t, "Invite", u.name, message, expire);
            n.invitationId = i.id;
            i.notificationId = n.id;
        }
        u.invitations.add(i);
        return ok(true);
    }

    private String shareByEmail(User u, Map<String, String> f) {
        Place p = st.place(f.get("TimeTagName"));
        String email = f.get("OtherDestination");
        if (p == null || !st.canSee(p, u) || !given(email)) return ok(false);
        p.emailShares.add(email);
        User t = st.userByEmail(email);
        if (t != null) sharePlace(u, p, t);
        return ok(true);
    }

    /** M9: the place shows in t's Places, plus a Share notification. */
    private String sharePlace(User u, Place p, User t) {
        if (p == null || t == null || t == u || !st.canSee(p, u)) return ok(false);
        p.sharedWith.add(t.name);
        st.notify(u, t, "Share", u.name, p.friendlyName, Store.now() + Store.WEEK);
        return ok(true);
    }

    /** M8: recorded; a contact that is a user gets a Share notification and may see u for Duration minutes. */
    private String shareMyLocation(User u, Map<String, String> f) {
        LocationShare s = new LocationShare();
        s.id = st.nextId(); s.created = Store.now(); s.contact = f.get("Contact"); s.friendlyName = f.get("FriendlyName");
        s.message = f.get("Message"); s.duration = num(f.get("Duration"), 60);
        User t = st.userByContact(s.contact);
        if (t != null && t != u) {
            s.toUser = t.name;
            st.notify(u, t, "Share", u.name, s.message, s.created + s.duration * Store.MIN);
        }
        u.locationShares.add(s);
        return ok(true);
    }

    private String deleteInvitation(User u, long id) {
        for (Iterator<Invitation> it = u.invitations.iterator(); it.hasNext(); ) {
            Invitation i = it.next();
            if (i.id != id) continue;
            it.remove();
            User t = st.user(i.toUser);
            if (t != null) t.inbox.removeIf(n -> n.id == i.notificationId);
            return ok(true);
        }
        return ok(false);
    }

    /** M11: u's position becomes the place's; PlaceName = the place (KeepMeAt comes with the client's M13). */
    private String setLocationAt(User u, Map<String, String> f) {
        Place p = st.place(f.get("TimeTagName"));
        if (p == null || !st.canSee(p, u)) return ok(false);
        Pos n = new Pos();
        n.lat = p.lat; n.lon = p.lon; n.alt = u.pos.alt; n.time = Store.iso(Store.now()) + "Z";
        st.setPosition(u, n);
        u.placeName = p.friendlyName;
        return ok(true);
    }

    /** M14: the owner edits a place; latitude/longitude arrive un-swapped (real values). "null" keeps a field. */
    private String updateTag(User u, Map<String, String> f) {
        Place p = st.place(f.get("tag"));
        if (p == null || !p.owner.equals(u.name)) return ok(false);
        if (given(f.get("friendlyName"))) p.friendlyName = f.get("friendlyName");
        if (given(f.get("description"))) p.description = f.get("description");
        if (given(f.get("avatar"))) p.avatar = f.get("avatar");
        if (given(f.get("myPrivacyStatus"))) p.myPrivacy = f.get("myPrivacyStatus");
        p.privacy = num(f.get("privacy"), p.privacy);
        double lat = dbl(String.valueOf(f.get("latitude"))), lon = dbl(String.valueOf(f.get("longitude")));
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) { p.lat = lat; p.lon = lon; }
        p.modified = Store.now();
        return ok(true);
    }

    /** M15: Invite/Out = u's outgoing invitations; Direction=In = unanswered notifications of that Type. */
    private String notificationsByType(User u, Map<String, String> f) {
        StringBuilder b = new StringBuilder();
        String type = f.get("Type");
        if ("In".equals(f.get("Direction"))) {
            for (Notification n : u.inbox) if (n.type.equals(type)) {
                User o = st.user(n.origin);
                b.append("<Notification>"); el(b, "ID", n.id); el(b, "FriendlyName", o == null ? n.origin : o.friendlyName); b.append("</Notification>");
            }
        } else if ("Invite".equals(type)) {
            for (Invitation i : u.invitations) {
                b.append("<Notification>"); el(b, "ID", i.id); el(b, "FriendlyName", i.label); b.append("</Notification>");
            }
        }
        return doc("ArrayOfNotification", b.toString());
    }

    /** M16: the oldest unanswered, unexpired notification, else {@code <Notification/>}. */
    private String nextNotification(User u) {
        long now = Store.now();
        u.inbox.removeIf(n -> n.expire < now);
        if (u.inbox.isEmpty()) return HEAD + "<Notification xmlns=\"" + NS + "\"/>";
        Notification n = u.inbox.get(0);
        StringBuilder b = new StringBuilder();
        el(b, "TimeTagOrigin", n.origin); el(b, "TimeTagDestination", n.destination); el(b, "ID", n.id);
        el(b, "TimeTagIDOrigin", n.idOrigin); el(b, "TimeTagIDDestination", n.idDestination); el(b, "Type", n.type);
        el(b, "Data", n.data); el(b, "Message", n.message); el(b, "NotificationTime", Store.iso(n.time));
        el(b, "ExpireTime", Store.iso(n.expire));
        return doc("Notification", b.toString());
    }

    /** M19: answers and removes a notification; an accepted Invite makes friends; the sender gets a response. */
    private String reply(User u, long id, String response) {
        Notification n = null;
        for (Notification x : u.inbox) if (x.id == id) n = x;
        if (n == null) return ok(false);
        u.inbox.remove(n);
        boolean yes = "Yes".equalsIgnoreCase(response) || "Accept".equalsIgnoreCase(response);
        User from = st.user(n.origin);
        if (from == null || n.response) return ok(true);
        if ("Invite".equals(n.type)) {
            Invitation inv = null;
            for (Invitation i : from.invitations) if (i.id == n.invitationId) inv = i;
            from.invitations.remove(inv);
            if (yes) st.befriend(from, u, inv == null ? -1 : inv.duration);
        }
        Notification back = st.notify(u, from, n.type, u.name, String.valueOf(response), Store.now() + Store.WEEK);
        back.origin = from.name;      // "TimeTagOrigin = own Name" is how the client spots a response
        back.destination = u.name;    // ... naming the answering user
        back.response = true;
        return ok(true);
    }

    /** M20: a Message notification (Type/Data as sent) for the destination tag or e-mail. */
    private String message(User u, Map<String, String> f) {
        User t = st.user(f.get("TimeTagNameDestiny"));
        if (t == null) t = st.userByEmail(f.get("OtherDestination"));
        if (t == null) return ok(false);
        int ttl = num(f.get("TTL"), 1000);
        String type = given(f.get("Type")) ? f.get("Type") : "Message";
        st.notify(u, t, type, given(f.get("Data")) ? f.get("Data") : u.name, f.get("Message"),
                Store.now() + (ttl > 0 ? ttl * Store.MIN : Store.WEEK));
        return ok(true);
    }

    private String ask(User u, Map<String, String> f) {
        User t = st.user(f.get("TimeTagName"));
        if (t == null) return ok(false);
        int min = num(f.get("MinutesUntilExpiration"), 1000);
        st.notify(u, t, "Ask", u.name, "", Store.now() + (min > 0 ? min * Store.MIN : Store.WEEK));
        return ok(true);
    }

    /** M17: waypoints on the straight line from u to the target, spaced minDistance metres (1..64 segments), avg = minutes to reach each. */
    private String route(User u, Map<String, String> f) {
        String name = f.get("TimeTagName");
        if (st.user(name) == null && st.place(name) == null) return "<html><body>No such tag</body></html>"; // an error page
        TT t = tagSeenBy(name, u);
        if (t.invisible || t.pos == null) return doc("RouteRest", "");
        double lat0 = u.pos.lat, lon0 = u.pos.lon, lat1 = t.pos.lat, lon1 = t.pos.lon;
        double d = Store.distance(lat0, lon0, lat1, lon1);
        int n = (int) Math.max(1, Math.min(64, Math.ceil(d / Math.max(1, num(f.get("minDistance"), 100)))));
        StringBuilder b = new StringBuilder();
        double kmh = dbl(st.setting("travelSpeedKmh", "30"));
        for (int i = 0; i <= n; i++) {
            double lat = lat0 + (lat1 - lat0) * i / n, lon = lon0 + (lon1 - lon0) * i / n;
            int avg = (int) (d * i / n / 1000 / kmh * 60); // minutes from the start at travelSpeedKmh
            b.append("<WaypointRest").append(attrs("latitude", lat, "longitude", lon, "avg", avg)).append("/>");
        }
        return doc("RouteRest", b.toString());
    }

    /** M22: the target's TimeTag with Vias minutes = straight-line distance at travelSpeedKmh (-1 when unknown). */
    private String travelTime(User u, String name) {
        TT t = tagSeenBy(name, u);
        t.minutes = -1.0;
        if (!t.invisible && t.pos != null) {
            double kmh = dbl(st.setting("travelSpeedKmh", "30"));
            double min = Store.distance(u.pos.lat, u.pos.lon, t.pos.lat, t.pos.lon) / 1000 / kmh * 60;
            t.minutes = Math.round(min * 10) / 10.0;
        }
        return doc("TimeTag", tt(t));
    }

    /** M18: one ArrayOfTagRest of Friends, Places or Contacts; coordinates swapped as the client expects. */
    private String tags(User u, String type) {
        StringBuilder b = new StringBuilder("<ArrayOfTagRest>");
        if ("Friends".equals(type)) {
            for (Map.Entry<String, Friend> e : st.friends(u).entrySet()) {
                User f = st.user(e.getKey());
                if (f == null) continue;
                boolean shown = st.shows(f, u);
                b.append("<TagRest").append(attrs("id", f.id, "isInvisible", !shown, "isKeepMeAt", f.keepMeAt,
                        "avatar", f.avatar, "name", f.name, "friendlyName", f.friendlyName,
                        "latitude", shown ? f.pos.lon : 0.0, "longitude", shown ? f.pos.lat : 0.0,
                        "nameSpace", f.namespace, "myPrivacyStatus", Store.grant(e.getValue()),
                        "lastUpdateDate", f.lastUpdate / 1000, "lastUsedDate", f.lastUsed / 1000,
                        "placeName", shown && f.placeName != null ? f.placeName : "", "description", f.description,
                        "privacy", f.privacy)).append("/>");
            }
        } else if ("Places".equals(type)) {
            for (Place p : st.placesOf(u))
                b.append("<TagRest").append(attrs("id", p.id, "avatar", p.avatar, "name", p.name,
                        "friendlyName", p.friendlyName, "latitude", p.lon, "longitude", p.lat, "nameSpace", p.owner,
                        "myPrivacyStatus", p.myPrivacy, "description", p.description, "privacy", p.privacy)).append("/>");
        } else if ("Contacts".equals(type)) {
            for (Contact c : u.contacts)
                b.append("<TagRest").append(attrs("id", c.id, "friendlyName", c.friendlyName,
                        "myPrivacyStatus", c.myPrivacyStatus)).append("/>");
        }
        return doc("ArrayOfArrayOfTagRest", b.append("</ArrayOfTagRest>").toString());
    }

    /** M23: own place deleted; a place shared with u unshared; a friend unfriended (both ways); a contact (named by its friendly name, as the app sends it) dropped. */
    private String deleteTag(User u, String name) {
        Place p = st.place(name);
        if (p != null && p.owner.equals(u.name)) st.places.remove(name);
        else if (p != null && p.sharedWith.remove(u.name)) { /* unshared */ }
        else if (st.friends(u).remove(name) != null) {
            User o = st.user(name);
            if (o != null) o.friends.remove(u.name);
        } else if (!u.contacts.removeIf(c -> c.friendlyName.equals(name))) return ok(false);
        return ok(true);
    }

    /** M24: the visibility u grants a friend, for MinutesUntilExpiration minutes (-1 = for ever). */
    private String setPrivacy(User u, Map<String, String> f) {
        Friend fr = st.friends(u).get(f.get("TimeTagName"));
        if (fr == null || !given(f.get("Privacy"))) return ok(false);
        int min = num(f.get("MinutesUntilExpiration"), -1);
        fr.visibility = f.get("Privacy");
        fr.visUntil = min > 0 ? Store.now() + min * Store.MIN : -1;
        return ok(true);
    }

    /** M25: a new place owner/title (or the owner's existing one updated). */
    private String addPlace(User u, Map<String, String> f) {
        String name = f.get("TimeTagName");
        if (!given(name) || name.isEmpty()) return ok(false);
        if (!name.contains("/")) name = u.name + "/" + name;
        Place p = st.place(name);
        if (p != null && !p.owner.equals(u.name)) return ok(false);
        if (p == null) {
            p = new Place();
            p.id = st.nextId(); p.name = name; p.owner = u.name; p.created = Store.now();
            st.places.put(name, p);
        }
        p.friendlyName = given(f.get("FriendlyName")) ? f.get("FriendlyName") : name.substring(name.indexOf('/') + 1);
        p.description = given(f.get("Description")) ? f.get("Description") : "";
        String pr = String.valueOf(f.get("Privacy"));
        p.privacy = pr.equalsIgnoreCase("Public") ? 2 : pr.equalsIgnoreCase("Friends") ? 1 : pr.equalsIgnoreCase("Private") ? 0 : num(pr, 0);
        double lat = dbl(String.valueOf(f.get("Latitude"))), lon = dbl(String.valueOf(f.get("Longitude")));
        p.lat = Double.isNaN(lat) ? u.pos.lat : lat;
        p.lon = Double.isNaN(lon) ? u.pos.lon : lon;
        p.modified = Store.now();
        return ok(true);
    }

    /** M27: one GPS fix. */
    private String updatePosition(User u, Map<String, String> f) {
        Pos p = new Pos();
        p.lat = dbl(String.valueOf(f.get("Latitude"))); p.lon = dbl(String.valueOf(f.get("Longitude")));
        p.alt = num(f.get("Altitude"), 0); p.speed = dbl(String.valueOf(f.get("Speed"))); p.bearing = num(f.get("Bearing"), 0);
        p.time = given(f.get("GPSTime")) ? f.get("GPSTime") : Store.iso(Store.now()) + "Z";
        p.operatorId = num(f.get("OperatorID"), 0); p.lac = num(f.get("LAC"), 0); p.cellId = num(f.get("CELLID"), 0);
        p.signal = num(f.get("SignalStrength"), 0); p.otherInfo = given(f.get("OtherInfo")) ? f.get("OtherInfo") : "";
        st.setPosition(u, p);
        return doc("TimeTag", tt(own(u)));
    }

    // ---------------------------------------------------------------- M28 SOAP UpdatePositions

    /** The SOAP call: the last Position of the pool becomes the user's position; answers the own TimeTag. */
    String soap(byte[] body) {
        String result = "";
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document d = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            synchronized (st) {
                User u = st.auth(text(d.getDocumentElement(), "Username"), text(d.getDocumentElement(), "Password"));
                if (u != null) {
                    u.lastAccess = Store.now();
                    NodeList ps = d.getElementsByTagName("Position");
                    if (ps.getLength() > 0) {
                        Element e = (Element) ps.item(ps.getLength() - 1);
                        Pos p = new Pos();
                        p.lat = dbl(text(e, "Latitude")); p.lon = dbl(text(e, "Longitude")); p.alt = num(text(e, "Altitude"), 0);
                        p.bearing = num(text(e, "Bearing"), 0); p.speed = dbl(text(e, "Speed"));
                        p.time = text(e, "Time").isEmpty() ? Store.iso(Store.now()) + "Z" : text(e, "Time");
                        p.operatorId = num(text(e, "OperatorID"), 0); p.lac = num(text(e, "LAC"), 0);
                        p.cellId = num(text(e, "CELLID"), 0); p.signal = num(text(e, "SignalStrength"), 0);
                        p.otherInfo = text(e, "OtherInfo");
                        st.setPosition(u, p);
                    }
                    result = tt(own(u));
                }
            }
        } catch (Exception e) {
            System.out.println("  SOAP body not understood: " + e);
        }
        return HEAD + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body><UpdatePositionsResponse xmlns=\"" + NS + "\"><UpdatePositionsResult>" + result
                + "</UpdatePositionsResult></UpdatePositionsResponse></soap:Body></soap:Envelope>";
    }

    private static String text(Element parent, String name) {
        NodeList l = parent.getElementsByTagName(name);
        return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
    }

    static String utf8(byte[] b) { return new String(b, StandardCharsets.UTF_8); }
}
