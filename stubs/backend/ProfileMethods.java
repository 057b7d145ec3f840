/* Stand-in back end: profiles, the profile sync sections, permissions, connections and e-mail addresses. */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import static backend.StandInBackEnd.fail;
import static backend.StandInBackEnd.ok;
import static backend.StandInBackEnd.putRows;
import static backend.StandInBackEnd.since;
import static backend.StandInBackEnd.str;

final class ProfileMethods {

    /** Profiles in one page of the profile sync. */
    static final int PAGE = 50;
    private static final String[] PROFILE_KEYS = {"salut", "fname", "lname", "nname", "company", "title", "search", "pic"};

    private ProfileMethods() {
    }

    static void register(StandInBackEnd b) {
        b.register("syncAllProfile", r -> sync(b, r));
        b.register("syncAllProfileInfo", r -> sync(b, r));
        b.register("syncMessages", r -> sync(b, r));
        b.register("syncPrivateRecords", r -> sync(b, r));
        b.register("manageProfile", r -> manageProfile(b, r));
        b.register("imageUpload", r -> {
            String name = b.storeUpload(r.get("image"), "jpg", "uploads/profiles/");
            JSONObject p = b.profiles.get(r.profileId(b));
            if (p != null) {
                b.touch(p.put("pic", name));
            }
            return ok().put("name", name);
        });
        b.register("setPermission", r -> {
            String me = r.profileId(b);
            String target = r.get("for_profile_id");
            String type = r.get("permission_type");
            JSONObject row = b.first("permissions", p -> str(p, "from_profile_id").equals(me)
                    && str(p, "for_profile_id").equals(target) && str(p, "fk_permission_id").equals(type));
            if (row == null) {
                row = b.insert("permissions", new JSONObject().put("acnt_profile_permission_id", b.newId())
                        .put("fk_permission_id", type).put("from_profile_id", me).put("for_profile_id", target)
                        .put("fk_event_id", r.eventId()));
            }
            b.touch(row.put("status", r.params.optInt("block")));
            return ok().put("acnt_profile_permission_id", str(row, "acnt_profile_permission_id"));
        });
        b.register("makeNewConnectionRequest", r -> {
            String me = r.get("from_profile_id").isEmpty() ? r.profileId(b) : r.get("from_profile_id");
            String to = r.get("to_profile_id");
            JSONObject row = connection(b, r.eventId(), me, to);
            if (!blocks(b, to, me, "2") && (row == null || !str(row, "st").equals("C"))) {
                setConnection(b, r.eventId(), row, me, to, "P", "");
            }
            return ok();
        });
        b.register("updateConnectionStatus", r -> {
            String me = r.profileId(b);
            String friend = r.get("friend_profile_id");
            JSONObject row = connection(b, r.eventId(), me, friend);
            if (row != null || r.get("status").equals("C")) {
                setConnection(b, r.eventId(), row, friend, me, r.get("status"), "");
            }
            return ok();
        });
        b.register("connectViaCode", r -> connectViaCode(b, r));
        b.register("connectionRequest", r -> {
            connectViaCode(b, r);
            return ok();
        });
        b.register("addEmail", r -> {
            StandInBackEnd.Account a = b.accountByToken(r.get("access_token"));
            String email = r.get("email").trim().toLowerCase(Locale.US);
            if (a == null) {
                return fail(2006, "Not logged in");
            }
            if (!email.contains("@")) {
                return fail(2002, "Invalid e-mail address");
            }
            if (b.accounts.containsKey(email)) {
                return fail(2004, "This e-mail address is already in use");
            }
            String pin = String.format(Locale.US, "%04d", (int) (Math.random() * 10000));
            a.pendingPins.put(email, pin);
            System.out.println("stand-in back end: PIN for " + email + " is " + pin);
            return ok();
        });
        b.register("verifyNewEmailByPin", r -> {
            StandInBackEnd.Account a = b.accountByToken(r.get("access_token"));
            String email = r.get("email").trim().toLowerCase(Locale.US);
            if (a == null || !r.get("pin").equals(a.pendingPins.get(email))) {
                return fail(2003, "The PIN is not correct");
            }
            a.pendingPins.remove(email);
            a.emails.put(b.newId(), email);
            b.accounts.put(email, a);
            return ok();
        });
        b.register("deleteEmail", r -> {
            StandInBackEnd.Account a = b.accountByToken(r.get("access_token"));
            String email = a == null ? null : a.emails.get(r.get("email_id"));
            if (email == null) {
                return fail(2007, "No such e-mail address");
            }
            a.emails.remove(r.get("email_id"));
            b.accounts.remove(email);
            return ok();
        });
    }

    /**
     * The sections of the profile sync whose stamps the request sends, changed after them; the
     * profiles come PAGE at a time, oldest change first, with has_more_data 1 while more are left.
     */
    static JSONObject sync(StandInBackEnd b, StandInBackEnd.Request r) throws JSONException {
        String eventId = r.eventId();
        String me = r.profileId(b);
        String owner = r.owner(b);
        Predicate<JSONObject> mine = row -> str(row, "fk_profile_id").equals(owner);
        Predicate<JSONObject> forMe = row -> str(row, "fk_profile_id").isEmpty() || str(row, "fk_profile_id").equals(me);
        JSONObject reply = ok().put("has_more_data", 0);
        if (r.params.has("acnt_profiles")) {
            String since = since(r, "acnt_profiles");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject p : b.profiles.values()) {
                if (str(p, "fk_event_id").equals(eventId) && str(p, "modified").compareTo(since) > 0) {
                    list.add(p);
                }
            }
            list.sort((x, y) -> str(x, "modified").compareTo(str(y, "modified")));
            if (list.size() > PAGE) {
                reply.put("has_more_data", 1);
                list = list.subList(0, PAGE);
            }
            putRows(reply, "profile", list);
        }
        if (r.params.has("acnt_profile_contacts")) {
            putVisible(b, reply, "contacts", eventId, since(r, "acnt_profile_contacts"), me);
        }
        if (r.params.has("acnt_profile_admin_fields_data")) {
            putVisible(b, reply, "admin_fields_data", eventId, since(r, "acnt_profile_admin_fields_data"), me);
        }
        if (r.params.has("acnt_profile_permissions")) {
            putRows(reply, "permissions", b.changed("permissions", eventId, since(r, "acnt_profile_permissions"),
                    row -> !me.isEmpty() && (str(row, "from_profile_id").equals(me) || str(row, "for_profile_id").equals(me)
                            || str(row, "for_profile_id").equals("-1"))));
        }
        for (String[] section : new String[][]{{"acnt_profile_fields_settings", "acnt_profile_fields_settings"},
                {"acnt_profile_admin_fields_options", "acnt_profile_admin_fields_options"},
                {"private_records", "app_user"}, {"my_attendee_groups", "my_attendee_groups"},
                {"event_chat_messages", "event_chat_messages"}}) {
            if (r.params.has(section[1])) {
                putRows(reply, section[0], b.changed(section[0], eventId, since(r, section[1]), forMe));
            }
        }
        if (r.params.has("acnt_scanned_users")) {
            putRows(reply, "acnt_scanned_users", b.changed("acnt_scanned_users", eventId, since(r, "acnt_scanned_users"), mine));
        }
        if (r.params.has("event_notes")) {
            putRows(reply, "event_notes", b.changed("event_notes", eventId, since(r, "event_notes"), mine));
        }
        for (String table : new String[]{"event_geofencing_users", "beacon_users"}) {
            if (r.params.has(table)) {
                List<JSONObject> rows = b.changed(table, eventId, since(r, table), mine);
                if (!rows.isEmpty()) {
                    reply.put(table, new JSONObject().put("messages", new JSONArray(rows))
                            .put("modified", str(rows.get(rows.size() - 1), "modified")));
                }
            }
        }
        return reply;
    }

    /** Rows of everyone's contacts (or admin field values): own and public ones, the rest as deleted ids. */
    private static void putVisible(StandInBackEnd b, JSONObject reply, String table, String eventId, String since, String me)
            throws JSONException {
        List<JSONObject> shown = new ArrayList<>();
        JSONArray deleted = new JSONArray();
        for (JSONObject row : b.changed(table, eventId, since, row -> true)) {
            boolean own = str(row, "fk_profile_id").equals(me);
            if (str(row, "status").equals("A") && (own || str(row, "pub").equals("Y"))) {
                shown.add(row);
            } else {
                deleted.put(str(row, "id"));
            }
        }
        putRows(reply, table, shown);
        if (deleted.length() > 0) {
            reply.put(table + "_deleted", deleted);
        }
    }

    /** The profile's own contacts and admin field values, for replies that carry one profile. */
    static void putOwnSections(StandInBackEnd b, JSONObject reply, String eventId, String profileId) throws JSONException {
        for (String table : new String[]{"contacts", "admin_fields_data"}) {
            putRows(reply, table, b.select(table, row -> str(row, "fk_profile_id").equals(profileId)
                    && str(row, "status").equals("A")));
        }
    }

    /** Creates the caller's profile, or updates it, with its contacts and admin field values. */
    private static JSONObject manageProfile(StandInBackEnd b, StandInBackEnd.Request r) throws JSONException {
        String eventId = r.eventId();
        JSONObject p = b.profiles.get(r.profileId(b));
        if (p == null) {
            p = b.newProfile(eventId, "");
            String id = p.getString("profile_id");
            StandInBackEnd.Device d = b.devices.get(r.get("device_key"));
            if (d != null) {
                d.profileId = id;
            }
            StandInBackEnd.Account a = b.accountByToken(r.get("access_token"));
            if (a != null) {
                a.profileIds.put(eventId, id);
            }
        }
        String profileId = p.getString("profile_id");
        JSONObject in = r.params.optJSONObject("profile");
        for (String key : PROFILE_KEYS) {
            if (in != null && in.has(key)) {
                p.put(key, str(in, key));
            }
        }
        b.touch(p);
        JSONObject contacts = r.params.optJSONObject("contacts");
        if (contacts != null) {
            saveRows(b, "contacts", contacts.optJSONArray("data"), eventId, profileId, "ftype", "ctype", "val", "pub", "order");
            JSONArray deleted = contacts.optJSONArray("deleted");
            for (int i = 0; deleted != null && i < deleted.length(); i++) {
                String id = deleted.optString(i);
                for (JSONObject row : b.select("contacts", c -> str(c, "id").equals(id) && str(c, "fk_profile_id").equals(profileId))) {
                    b.touch(row.put("status", "D"));
                }
            }
        }
        JSONObject adminFields = r.params.optJSONObject("admin_fields");
        if (adminFields != null) {
            saveRows(b, "admin_fields_data", adminFields.optJSONArray("data"), eventId, profileId, "ftype", "field_id", "val", "pub", "order");
        }
        JSONObject reply = ok().put("profile", new JSONObject(p.toString()));
        putOwnSections(b, reply, eventId, profileId);
        return reply;
    }

    /** Updates the profile's rows named by id, adds the others. */
    private static void saveRows(StandInBackEnd b, String table, JSONArray data, String eventId, String profileId, String... keys)
            throws JSONException {
        for (int i = 0; data != null && i < data.length(); i++) {
            JSONObject in = data.getJSONObject(i);
            String id = str(in, "id");
            JSONObject row = id.isEmpty() ? null
                    : b.first(table, c -> str(c, "id").equals(id) && str(c, "fk_profile_id").equals(profileId));
            if (row == null) {
                row = b.insert(table, new JSONObject().put("id", b.newId()).put("fk_profile_id", profileId).put("fk_event_id", eventId));
            }
            for (String key : keys) {
                row.put(key, str(in, key));
            }
            b.touch(row.put("status", "A"));
        }
    }

    /** True when who blocks whom (or everyone, or the admin blocks whom) for the permission type. */
    static boolean blocks(StandInBackEnd b, String who, String whom, String type) {
        return b.first("permissions", p -> str(p, "fk_permission_id").equals(type) && str(p, "status").equals("1")
                && ((str(p, "from_profile_id").equals(who) && (str(p, "for_profile_id").equals(whom) || str(p, "for_profile_id").equals("-1")))
                || (str(p, "from_profile_id").equals("-1") && str(p, "for_profile_id").equals(whom)))) != null;
    }

    /** The connection row between two profiles, whoever asked. */
    static JSONObject connection(StandInBackEnd b, String eventId, String one, String other) {
        return b.first("connections", c -> str(c, "fk_event_id").equals(eventId)
                && ((str(c, "my_profile_id").equals(one) && str(c, "friend_profile_id").equals(other))
                || (str(c, "my_profile_id").equals(other) && str(c, "friend_profile_id").equals(one))));
    }

    private static void setConnection(StandInBackEnd b, String eventId, JSONObject row, String from, String to, String status,
                                      String method) throws JSONException {
        if (row == null) {
            row = b.insert("connections", new JSONObject().put("my_profile_id", from).put("friend_profile_id", to)
                    .put("fk_event_id", eventId));
        }
        b.touch(row.put("st", status).put("hide_notification", 0).put("method", method));
        row.put("ts", str(row, "modified"));
    }

    /** Connects the caller with the profile whose code (its pin) was typed or scanned. */
    private static JSONObject connectViaCode(StandInBackEnd b, StandInBackEnd.Request r) throws JSONException {
        String eventId = r.eventId();
        String me = r.profileId(b);
        String code = r.get("code").trim();
        JSONObject friend = null;
        for (JSONObject p : b.profiles.values()) {
            if (str(p, "fk_event_id").equals(eventId) && str(p, "pin").equalsIgnoreCase(code)) {
                friend = p;
            }
        }
        if (friend == null || me.isEmpty() || friend.getString("profile_id").equals(me)) {
            return fail(2052, "No attendee has this code");
        }
        String friendId = friend.getString("profile_id");
        if (blocks(b, friendId, me, "2")) {
            return fail(2049, "This attendee does not take connections");
        }
        if (r.get("method").equals("Q")) {
            b.insert("acnt_scanned_users", new JSONObject().put("id", b.newId()).put("scanned_profile_id", friendId)
                    .put("status", "A").put("fk_profile_id", me).put("fk_event_id", eventId));
        }
        JSONObject row = connection(b, eventId, me, friendId);
        int code2 = row != null && str(row, "st").equals("C") ? 2017 : 2053;
        if (code2 == 2053) {
            setConnection(b, eventId, row, me, friendId, "C", r.get("method"));
        }
        JSONObject reply = new JSONObject().put("code", code2).put("profile", new JSONObject(friend.toString()));
        putRows(reply, "contacts", b.select("contacts", c -> str(c, "fk_profile_id").equals(friendId)
                && str(c, "status").equals("A") && str(c, "pub").equals("Y")));
        return reply;
    }
}
