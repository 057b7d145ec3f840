/* Stand-in back end: completed tasks, bonus rules, points, the leaderboard and teams. */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static backend.StandInBackEnd.fail;
import static backend.StandInBackEnd.matches;
import static backend.StandInBackEnd.ok;
import static backend.StandInBackEnd.str;

final class GamificationMethods {

    private GamificationMethods() {
    }

    static void register(StandInBackEnd b) {
        b.register("completeTask", r -> {
            JSONObject row = ScheduleMethods.upsert(b, "completed_tasks", r, "task", r.get("task"), "code", r.get("code"),
                    "question_id", r.get("question_id").isEmpty() ? "0" : r.get("question_id"));
            if (!row.has("id")) {
                row.put("id", b.newId()).put("completedOn", r.get("completedOn")).put("pnts", r.params.optInt("pnts"))
                        .put("answer_value", r.get("answer_value")).put("answer_id", r.get("answer_id")).put("status", "A");
            }
            return ok();
        });
        b.register("postBonusActivity", r -> {
            // The device's _uid keeps a request sent twice to one row; the row's id is the server's own.
            JSONObject row = ScheduleMethods.upsert(b, "bonus_rule_redeem_log", r, "_uid", r.get("_uid"));
            String id = row.has("bonus_rule_redeem_log_id") ? str(row, "bonus_rule_redeem_log_id") : b.newId();
            b.touch(row.put("bonus_rule_redeem_log_id", id).put("fk_bonus_rule_id", r.get("bonus_rule_id"))
                    .put("completedOn", r.get("completedOn")).put("status", "A"));
            return ok().put("bonus_rule_redeem_log_id", id);
        });
        b.register("getLeaderboard", r -> {
            String me = r.profileId(b);
            List<JSONObject> lead = new ArrayList<>();
            for (Map.Entry<String, Integer> e : ranks(b, r.eventId()).entrySet()) {
                String id = e.getKey();
                if (matches(b.name(id), r.get("q"))) {
                    lead.add(new JSONObject().put("rank", e.getValue()).put("prf_id", id.equals(me) ? "me" : id)
                            .put("name", b.name(id)).put("img", b.pic(id)).put("pnts", points(b, r.eventId(), id)));
                }
            }
            return StandInBackEnd.page(r, "lead", lead);
        });
        b.register("getProfileAttributes", r -> {
            String me = r.profileId(b);
            Integer rank = ranks(b, r.eventId()).get(me);
            return ok().put("rank", rank == null ? -1 : rank).put("pnts_earned", points(b, r.eventId(), me))
                    .put("task_completed", tasks(b, r.eventId(), me).size());
        });
        b.register("getPopularTasks", r -> {
            Map<String, Integer> counts = new HashMap<>();
            for (JSONObject row : b.select("completed_tasks", x -> str(x, "fk_event_id").equals(r.eventId()) && str(x, "status").equals("A"))) {
                counts.merge(str(row, "task"), 1, Integer::sum);
            }
            List<String> tasks = new ArrayList<>(counts.keySet());
            tasks.sort((x, y) -> counts.get(y) - counts.get(x));
            return ok().put("popular_tasks", new JSONArray(tasks.subList(0, Math.min(10, tasks.size()))));
        });
        registerTeams(b);
    }

    private static void registerTeams(StandInBackEnd b) {
        b.register("getTeamList", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject t : teams(b, r.eventId())) {
                if (matches(str(t, "nm"), r.get("q"))) {
                    list.add(team(b, t, r.profileId(b)));
                }
            }
            list.sort((x, y) -> str(x, "nm").compareToIgnoreCase(str(y, "nm")));
            return StandInBackEnd.page(r, "team", list);
        });
        b.register("getLeadersList", r -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject t : teams(b, r.eventId())) {
                if (matches(str(t, "nm"), r.get("q"))) {
                    JSONObject out = team(b, t, r.profileId(b));
                    JSONArray pics = new JSONArray();
                    for (JSONObject m : members(b, str(t, "id"))) {
                        pics.put(b.pic(str(m, "fk_profile_id")));
                    }
                    list.add(new JSONObject().put("id", str(out, "id")).put("nm", str(out, "nm")).put("rank", out.getInt("rank"))
                            .put("points", out.getInt("points")).put("pics", pics).put("my_team", str(out, "my_team")));
                }
            }
            list.sort((x, y) -> x.optInt("rank") - y.optInt("rank"));
            return StandInBackEnd.page(r, "team", list);
        });
        b.register("getTeamActivityList", r -> {
            String before = r.get("ts").isEmpty() || r.get("ts").startsWith("0000") ? "9999" : r.get("ts");
            List<JSONObject> activity = new ArrayList<>();
            for (JSONObject m : members(b, r.get("team_id"))) {
                String id = str(m, "fk_profile_id");
                for (JSONObject task : tasks(b, r.eventId(), id)) {
                    Map<String, String> master = b.findRow(r.eventId(), "gmfn_task_master", "gmfn_task_id", str(task, "task"));
                    String name = master == null || master.get("task_name") == null ? "" : master.get("task_name");
                    if (str(task, "modified").compareTo(before) < 0 && matches(name, r.get("q"))) {
                        activity.add(new JSONObject().put("id", str(task, "id")).put("task_name", name)
                                .put("ts", str(task, "modified")).put("points", task.optInt("pnts")).put("pic", b.pic(id)));
                    }
                }
            }
            activity.sort((x, y) -> str(y, "ts").compareTo(str(x, "ts")));
            return ok().put("activity", new JSONArray(activity.subList(0, Math.min(20, activity.size()))));
        });
        b.register("getMembersList", r -> {
            JSONArray list = new JSONArray();
            for (JSONObject m : members(b, r.get("team_id"))) {
                String id = str(m, "fk_profile_id");
                list.put(new JSONObject().put("id", id).put("nm", b.name(id)).put("pic", b.pic(id))
                        .put("points", points(b, r.eventId(), id)).put("is_admin", str(m, "is_admin")));
            }
            return ok().put("members", list);
        });
        b.register("addEditTeam", r -> {
            String me = r.profileId(b);
            JSONObject t;
            if (r.get("team_id").isEmpty()) {
                if (me.isEmpty() || myMembership(b, r.eventId(), me) != null) {
                    return fail(2050, "You are already in a team");
                }
                t = b.insert("teams", new JSONObject().put("id", b.newId()).put("fk_event_id", r.eventId()).put("status", "A"));
                b.insert("team_members", new JSONObject().put("team_id", str(t, "id")).put("fk_profile_id", me)
                        .put("is_admin", "1").put("fk_event_id", r.eventId()));
            } else {
                t = b.first("teams", x -> str(x, "id").equals(r.get("team_id")));
                if (t == null || !isAdmin(b, str(t, "id"), me)) {
                    return fail(2057, "Only the team's admin can change it");
                }
            }
            b.touch(t.put("nm", r.get("nm")).put("desc", r.get("desc")).put("color", r.get("color")));
            return ok().put("team", team(b, t, me));
        });
        b.register("requestJoinTeam", r -> {
            String me = r.profileId(b);
            String teamId = r.get("team_id");
            if (me.isEmpty() || myMembership(b, r.eventId(), me) != null) {
                return fail(2050, "You are already in a team");
            }
            if (spotsLeft(b, r.eventId(), teamId) <= 0) {
                return fail(2055, "This team is full");
            }
            if (b.first("team_requests", x -> str(x, "team_id").equals(teamId) && str(x, "fk_profile_id").equals(me)
                    && str(x, "accepted").equals("0")) == null) {
                b.insert("team_requests", new JSONObject().put("team_request_id", b.newId()).put("team_id", teamId)
                        .put("fk_profile_id", me).put("accepted", 0).put("fk_event_id", r.eventId()));
            }
            return fail(2054, "Your request to join was sent to the team's admin");
        });
        b.register("leaveTeam", r -> {
            String me = r.profileId(b);
            String teamId = r.get("team_id");
            JSONObject m = b.first("team_members", x -> str(x, "team_id").equals(teamId) && str(x, "fk_profile_id").equals(me));
            if (m == null) {
                return fail(2059, "You are not in this team");
            }
            b.table("team_members").remove(m);
            List<JSONObject> left = members(b, teamId);
            if (left.isEmpty()) {
                deleteTeam(b, teamId);
            } else if (str(m, "is_admin").equals("1")) {
                left.get(0).put("is_admin", "1");
            }
            return ok();
        });
        b.register("deleteTeam", r -> {
            if (!isAdmin(b, r.get("team_id"), r.profileId(b))) {
                return fail(2057, "Only the team's admin can delete it");
            }
            deleteTeam(b, r.get("team_id"));
            return ok();
        });
        b.register("updateRequestStatus", r -> {
            JSONObject req = b.first("team_requests", x -> str(x, "team_request_id").equals(r.get("team_request_id")));
            if (req == null || !str(req, "accepted").equals("0") || !isAdmin(b, str(req, "team_id"), r.profileId(b))) {
                return r.get("status").equals("1") ? fail(2052, "This request is no longer open") : ok();
            }
            if (!r.get("status").equals("1")) {
                b.touch(req.put("accepted", 2));
                return ok();
            }
            if (myMembership(b, r.eventId(), str(req, "fk_profile_id")) != null) {
                return fail(2050, "This attendee is already in a team");
            }
            if (spotsLeft(b, r.eventId(), str(req, "team_id")) <= 0) {
                return fail(2055, "This team is full");
            }
            b.insert("team_members", new JSONObject().put("team_id", str(req, "team_id")).put("fk_profile_id", str(req, "fk_profile_id"))
                    .put("is_admin", "0").put("fk_event_id", r.eventId()));
            b.touch(req.put("accepted", 1));
            return fail(2051, "##attendee_name## joined your team");
        });
    }

    /** getUpdates' team_request: the requests to the caller's team changed after the stamp, oldest first. */
    static void putTeamRequests(StandInBackEnd b, JSONObject reply, String eventId, String me, String since) throws JSONException {
        JSONObject m = myMembership(b, eventId, me);
        if (m == null || !str(m, "is_admin").equals("1")) {
            return;
        }
        List<JSONObject> rows = b.changed("team_requests", eventId, since, x -> str(x, "team_id").equals(str(m, "team_id")));
        if (!rows.isEmpty()) {
            JSONObject t = b.first("teams", x -> str(x, "id").equals(str(m, "team_id")));
            reply.put("team_request", new JSONObject().put("nm", str(t, "nm")).put("data", new JSONArray(rows)));
        }
    }

    /** A profile's completed tasks in the event. */
    private static List<JSONObject> tasks(StandInBackEnd b, String eventId, String profileId) {
        return b.select("completed_tasks", x -> str(x, "fk_event_id").equals(eventId)
                && str(x, "fk_profile_id").equals(profileId) && str(x, "status").equals("A"));
    }

    /** Points of a profile: its tasks' points plus the points of the bonus rules it redeemed. */
    static int points(StandInBackEnd b, String eventId, String profileId) {
        int sum = 0;
        for (JSONObject task : tasks(b, eventId, profileId)) {
            sum += task.optInt("pnts");
        }
        for (JSONObject log : b.select("bonus_rule_redeem_log", x -> str(x, "fk_event_id").equals(eventId)
                && str(x, "fk_profile_id").equals(profileId))) {
            Map<String, String> rule = b.findRow(eventId, "gmfn_event_bonus_rules", "bonus_rule_id", str(log, "fk_bonus_rule_id"));
            if (rule != null && rule.get("point_value") != null && rule.get("point_value").matches("-?\\d+")) {
                sum += Integer.parseInt(rule.get("point_value"));
            }
        }
        return sum;
    }

    /** Ranks of the profiles that completed something, most points first; equal points share a rank. */
    private static Map<String, Integer> ranks(StandInBackEnd b, String eventId) {
        Map<String, Integer> points = new HashMap<>();
        for (String table : new String[]{"completed_tasks", "bonus_rule_redeem_log"}) {
            for (JSONObject row : b.select(table, x -> str(x, "fk_event_id").equals(eventId) && b.profiles.containsKey(str(x, "fk_profile_id")))) {
                points.put(str(row, "fk_profile_id"), points(b, eventId, str(row, "fk_profile_id")));
            }
        }
        return rank(points);
    }

    private static Map<String, Integer> rank(Map<String, Integer> points) {
        List<String> ids = new ArrayList<>(points.keySet());
        ids.sort((x, y) -> points.get(y) - points.get(x));
        Map<String, Integer> ranks = new LinkedHashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            boolean tie = i > 0 && points.get(ids.get(i)).equals(points.get(ids.get(i - 1)));
            ranks.put(ids.get(i), tie ? ranks.get(ids.get(i - 1)) : i + 1);
        }
        return ranks;
    }


    private static List<JSONObject> teams(StandInBackEnd b, String eventId) {
        return b.select("teams", x -> str(x, "fk_event_id").equals(eventId) && str(x, "status").equals("A"));
    }

    private static List<JSONObject> members(StandInBackEnd b, String teamId) {
        return b.select("team_members", x -> str(x, "team_id").equals(teamId));
    }

    private static JSONObject myMembership(StandInBackEnd b, String eventId, String profileId) {
        return b.first("team_members", x -> str(x, "fk_event_id").equals(eventId) && str(x, "fk_profile_id").equals(profileId));
    }

    private static boolean isAdmin(StandInBackEnd b, String teamId, String profileId) {
        return b.first("team_members", x -> str(x, "team_id").equals(teamId) && str(x, "fk_profile_id").equals(profileId)
                && str(x, "is_admin").equals("1")) != null;
    }

    /** Places left in a team of the event setting team_size (5 without it). */
    private static int spotsLeft(StandInBackEnd b, String eventId, String teamId) {
        String size = b.setting(eventId, "team_size", "5");
        return (size.matches("\\d+") ? Integer.parseInt(size) : 5) - members(b, teamId).size();
    }

    private static int teamPoints(StandInBackEnd b, String eventId, String teamId) {
        int sum = 0;
        for (JSONObject m : members(b, teamId)) {
            sum += points(b, eventId, str(m, "fk_profile_id"));
        }
        return sum;
    }

    /** A team as the lists show it to the caller; members is the number of places left. */
    private static JSONObject team(StandInBackEnd b, JSONObject t, String me) throws JSONException {
        String eventId = str(t, "fk_event_id");
        String id = str(t, "id");
        Map<String, Integer> points = new HashMap<>();
        for (JSONObject other : teams(b, eventId)) {
            points.put(str(other, "id"), teamPoints(b, eventId, str(other, "id")));
        }
        JSONObject m = myMembership(b, eventId, me);
        boolean requested = b.first("team_requests", x -> str(x, "team_id").equals(id) && str(x, "fk_profile_id").equals(me)
                && str(x, "accepted").equals("0")) != null;
        return new JSONObject().put("id", id).put("nm", str(t, "nm")).put("desc", str(t, "desc")).put("color", str(t, "color"))
                .put("points", points.getOrDefault(id, 0)).put("rank", rank(points).getOrDefault(id, 0))
                .put("my_team", m != null && str(m, "team_id").equals(id) ? "1" : "0")
                .put("is_admin", isAdmin(b, id, me) ? "1" : "0").put("is_req", requested ? "1" : "0")
                .put("members", Math.max(0, spotsLeft(b, eventId, id)));
    }

    private static void deleteTeam(StandInBackEnd b, String teamId) throws JSONException {
        JSONObject t = b.first("teams", x -> str(x, "id").equals(teamId));
        if (t != null) {
            b.touch(t.put("status", "D"));
        }
        b.table("team_members").removeIf(x -> str(x, "team_id").equals(teamId));
        for (JSONObject req : b.select("team_requests", x -> str(x, "team_id").equals(teamId) && str(x, "accepted").equals("0"))) {
            b.touch(req.put("accepted", 2));
        }
    }
}
