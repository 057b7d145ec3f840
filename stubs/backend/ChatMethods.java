/* Stand-in back end: one-to-one chat, the message board and geofence/beacon message notices. */
package backend;

import org.json.JSONObject;

import static backend.StandInBackEnd.fail;
import static backend.StandInBackEnd.ok;
import static backend.StandInBackEnd.putRows;
import static backend.StandInBackEnd.since;
import static backend.StandInBackEnd.str;

final class ChatMethods {

    private ChatMethods() {
    }

    static void register(StandInBackEnd b) {
        b.register("sendChat", r -> {
            String from = r.get("from_profile_id").isEmpty() ? r.profileId(b) : r.get("from_profile_id");
            String to = r.get("to_profile_id");
            if (!b.profiles.containsKey(to)) {
                return fail(2052, "No such attendee");
            }
            if (ProfileMethods.blocks(b, to, from, "3")) {
                return fail(2050, "This attendee does not take chat messages");
            }
            JSONObject row = b.insert("chat", new JSONObject().put("pk_chat_id", b.newId()).put("from_profile_id", from)
                    .put("to_profile_id", to).put("msg", r.get("msg")).put("fk_event_id", r.eventId()));
            return ok().put("pk_chat_id", str(row, "pk_chat_id")).put("modified", str(row, "modified"));
        });
        b.register("syncChat", r -> {
            String me = r.profileId(b);
            JSONObject reply = ok();
            putRows(reply, "chat_conversations", b.changed("chat", r.eventId(), since(r, "chat_conversations"),
                    x -> !me.isEmpty() && (str(x, "from_profile_id").equals(me) || str(x, "to_profile_id").equals(me))));
            return reply;
        });
        b.register("postMessage", r -> {
            long id = Long.parseLong(b.newId());
            b.insert("event_chat_messages", new JSONObject().put("message_id", id).put("nick_name", r.get("nname"))
                    .put("post_time", r.get("pst_time")).put("message_text", r.get("msg_txt")).put("source", r.get("source"))
                    .put("status", "A").put("scheduled_on", r.get("pst_time")).put("img", "").put("is_private", "0")
                    .put("fk_event_id", r.eventId()));
            return id;
        });
        b.register("notifyGeofence", r -> {
            b.insert("event_geofencing_users", new JSONObject().put("message_id", r.get("connection_id"))
                    .put("post_time", r.get("post_time")).put("fk_profile_id", r.owner(b)).put("fk_event_id", r.eventId()));
            return ok();
        });
        b.register("messageRead", r -> {
            b.insert("beacon_users", new JSONObject().put("message_id", r.get("connection_id"))
                    .put("post_time", r.get("read_time")).put("fk_profile_id", r.owner(b)).put("fk_event_id", r.eventId()));
            return ok();
        });
    }
}
