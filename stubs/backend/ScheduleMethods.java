/* Stand-in back end: My Schedule, check-ins, seats, live sessions, ratings, favourites, notes and surveys. */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import static backend.StandInBackEnd.fail;
import static backend.StandInBackEnd.ok;
import static backend.StandInBackEnd.str;

final class ScheduleMethods {

    private ScheduleMethods() {
    }

    static void register(StandInBackEnd b) {
        b.register("addMySchedule", r -> mySchedule(b, r, true));
        b.register("removeMySchedule", r -> mySchedule(b, r, false));
        b.register("addCheckIn", r -> {
            JSONArray sessions = r.params.optJSONArray("sessions");
            for (int i = 0; sessions != null && i < sessions.length(); i++) {
                JSONObject row = upsert(b, "event_check_in", r, "fk_agenda_id", sessions.getString(i));
                b.touch(row.put("check_in_type", "D").put("status", "A"));
            }
            return ok();
        });
        b.register("getSeatCount", r -> {
            Integer left = b.seats.get(r.eventId() + "/" + r.get("agenda_id"));
            return ok().put("seat_count", String.valueOf(left == null ? -1 : left));
        });
        b.register("isSessionLive", r -> ok().put("status", b.liveSessions.contains(r.eventId() + "/" + r.get("agenda_id")) ? 1 : 0));
        b.register("getRatingInfo", r -> ratings(b, r));
        b.register("postRatingInfo", r -> {
            JSONObject row = b.first("ratings", x -> str(x, "fk_event_id").equals(r.eventId())
                    && str(x, "fk_profile_id").equals(r.owner(b)) && str(x, "feature_id").equals(r.get("feature_id"))
                    && str(x, "row_id").equals(r.get("row_id")) && str(x, "field_id").equals(r.get("field_id")));
            if (row == null) {
                row = b.insert("ratings", new JSONObject().put("fk_event_id", r.eventId()).put("fk_profile_id", r.owner(b))
                        .put("feature_id", r.get("feature_id")).put("row_id", r.get("row_id")).put("field_id", r.get("field_id")));
            }
            b.touch(row.put("rating", r.get("rating")));
            return ratings(b, r);
        });
        b.register("postFavorite", r -> {
            JSONObject row = upsert(b, "event_favorites", r, "fk_feature_id", r.get("feature_id"), "fk_row_id", r.get("row_id"));
            b.touch(row.put("status", r.params.optInt("value") == 1 ? "A" : "D"));
            return ok();
        });
        b.register("saveNotes", r -> {
            JSONObject row = upsert(b, "event_notes", r, "fk_feature_id", r.get("feature_id"), "fk_row_id", r.get("row_id"));
            b.touch(row.put("notes", r.get("notes")).put("status", "A"));
            return ok();
        });
        b.register("deleteNotes", r -> {
            JSONObject data = r.params.optJSONObject("data");
            for (JSONObject row : b.select("event_notes", x -> str(x, "fk_event_id").equals(r.eventId())
                    && str(x, "fk_profile_id").equals(r.owner(b)) && str(x, "status").equals("A"))) {
                JSONArray rows = data == null ? null : data.optJSONArray(str(row, "fk_feature_id"));
                if (r.get("delete_all").equals("1") || contains(rows, str(row, "fk_row_id"))) {
                    b.touch(row.put("status", "D"));
                }
            }
            return ok();
        });
        b.register("postSurvey", r -> {
            JSONObject row = upsert(b, "event_survey_responses", r, "survey", r.get("survey"), "row", r.get("row"), "feature", r.get("feature"));
            b.touch(row.put("completedOn", r.get("completedOn")).put("details", r.params.optJSONArray("details")));
            return ok();
        });
    }

    static boolean contains(JSONArray values, String value) {
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.optString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** The caller's row of an event's table with these key values, added when there is none. */
    static JSONObject upsert(StandInBackEnd b, String table, StandInBackEnd.Request r, String... keyValues) throws JSONException {
        String owner = r.owner(b);
        JSONObject row = b.first(table, x -> {
            if (!str(x, "fk_event_id").equals(r.eventId()) || !str(x, "fk_profile_id").equals(owner)) {
                return false;
            }
            for (int i = 0; i < keyValues.length; i += 2) {
                if (!str(x, keyValues[i]).equals(keyValues[i + 1])) {
                    return false;
                }
            }
            return true;
        });
        if (row == null) {
            row = new JSONObject().put("fk_event_id", r.eventId()).put("fk_profile_id", owner);
            for (int i = 0; i < keyValues.length; i += 2) {
                row.put(keyValues[i], keyValues[i + 1]);
            }
            b.insert(table, row);
        }
        return row;
    }

    /** Adds or removes sessions; a session with a seat limit answers the seats left, or 2056 when it is full. */
    private static JSONObject mySchedule(StandInBackEnd b, StandInBackEnd.Request r, boolean add) throws JSONException {
        JSONObject reply = ok();
        JSONArray sessions = r.params.optJSONArray("sessions");
        for (int i = 0; sessions != null && i < sessions.length(); i++) {
            String agendaId = sessions.getString(i);
            String key = r.eventId() + "/" + agendaId;
            JSONObject row = upsert(b, "t_my_schedule", r, "fk_agenda_id", agendaId);
            boolean active = str(row, "status").equals("A");
            Integer left = b.seats.get(key);
            if (left != null && add && !active) {
                if (left <= 0) {
                    return fail(2056, "There are no seats left in this session");
                }
                b.seats.put(key, --left);
            } else if (left != null && !add && active) {
                b.seats.put(key, ++left);
            }
            if (left != null) {
                reply.put("seat_count", left);
            }
            b.touch(row.put("status", add ? "A" : "D").put("fk_app_group_id", "-1").put("add_by", "D"));
        }
        return reply;
    }

    /** Every rated field of a row: the caller's rating and the average of all. */
    private static JSONObject ratings(StandInBackEnd b, StandInBackEnd.Request r) throws JSONException {
        List<JSONObject> rows = b.select("ratings", x -> str(x, "fk_event_id").equals(r.eventId())
                && str(x, "feature_id").equals(r.get("feature_id")) && str(x, "row_id").equals(r.get("row_id")));
        JSONObject byField = new JSONObject();
        for (JSONObject row : rows) {
            String field = str(row, "field_id");
            JSONObject out = byField.optJSONObject(field);
            if (out == null) {
                out = new JSONObject().put("row_id", r.get("row_id")).put("field_id", field).put("is_rated", 0)
                        .put("my_rating", "").put("has_avg_rating", 1).put("status", "A").put("_sum", 0.0).put("_count", 0)
                        .put("modified", "");
                byField.put(field, out);
            }
            out.put("_sum", out.getDouble("_sum") + row.optDouble("rating", 0)).put("_count", out.getInt("_count") + 1);
            if (str(row, "modified").compareTo(str(out, "modified")) > 0) {
                out.put("modified", str(row, "modified"));
            }
            if (str(row, "fk_profile_id").equals(r.owner(b))) {
                out.put("is_rated", 1).put("my_rating", str(row, "rating"));
            }
        }
        JSONArray data = new JSONArray();
        for (Iterator<String> it = byField.keys(); it.hasNext(); ) {
            JSONObject out = byField.getJSONObject(it.next());
            out.put("avg_rate", String.format(Locale.US, "%.1f", out.getDouble("_sum") / out.getInt("_count")));
            out.remove("_sum");
            out.remove("_count");
            data.put(out);
        }
        return ok().put("data", data);
    }
}
