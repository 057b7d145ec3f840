/* Stand-in back end: the social stream, group chat (admin groups, topics, user groups) and the photo stream. */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import static backend.StandInBackEnd.fail;
import static backend.StandInBackEnd.matches;
import static backend.StandInBackEnd.ok;
import static backend.StandInBackEnd.page;
import static backend.StandInBackEnd.str;

final class SocialMethods {

    /** Feeds and photos in one page. */
    private static final int PAGE = 20;

    private SocialMethods() {
    }

    static void register(StandInBackEnd b) {
        registerStream(b);
        registerGroups(b);
        registerPhotos(b);
    }

    private static void registerStream(StandInBackEnd b) {
        b.register("getInitialFeeds", r -> feeds(b, r, 0));
        b.register("getNewFeeds", r -> feeds(b, r, 1));
        b.register("getNextFeeds", r -> feeds(b, r, -1));
        b.register("getFeedDetail", r -> {
            String parentId = r.get("p_id").isEmpty() || r.get("p_id").equals("0") ? r.get("feed_id") : r.get("p_id");
            JSONObject parent = feed(b, parentId);
            if (parent == null || !str(parent, "status").equals("A")) {
                return fail(2060, "This post was deleted");
            }
            List<JSONObject> replies = b.select("feeds", f -> str(f, "p_id").equals(parentId) && str(f, "status").equals("A"));
            replies = window(replies, r.get("top_ts"), r.get("bottom_ts"));
            JSONArray out = new JSONArray().put(feedJson(b, parent, r.profileId(b)));
            for (JSONObject f : replies) {
                out.put(feedJson(b, f, r.profileId(b)));
            }
            return ok().put("feeds", out);
        });
        b.register("deleteFeed", r -> {
            JSONObject f = feed(b, r.get("feed_id"));
            if (f == null || !str(f, "usr_id").equals(r.profileId(b))) {
                return fail(2061, "Only your own posts can be deleted");
            }
            for (JSONObject x : b.select("feeds", x -> str(x, "id").equals(str(f, "id")) || str(x, "p_id").equals(str(f, "id")))) {
                x.put("status", "D");
            }
            return ok();
        });
        b.register("uploadMedia", r -> ok().put("name", b.storeUpload(r.get("image"), "jpg", "uploads/socialstream/")));
        b.register("manageFeed", r -> {
            String me = r.profileId(b);
            if (me.isEmpty()) {
                return fail(2006, "Not logged in");
            }
            if (r.get("action").equals("Edit")) {
                JSONObject f = feed(b, r.get("feed_id"));
                if (f == null || !str(f, "usr_id").equals(me)) {
                    return fail(2061, "Only your own posts can be changed");
                }
                f.put("feed", r.get("feed")).put("media", r.get("media"));
                return ok().put("feed", feedJson(b, f, me));
            }
            JSONObject f = new JSONObject().put("id", Integer.parseInt(b.newId())).put("usr_id", me).put("feed", r.get("feed"))
                    .put("media", r.get("media")).put("ts", b.tick()).put("status", "A").put("fk_event_id", r.eventId())
                    .put("p_id", 0).put("p_profile_id", "").put("group_type", r.get("group_type")).put("row_id", r.get("row_id"));
            JSONObject to = r.get("action").equals("Reply") ? feed(b, r.get("p_id")) : null;
            if (to != null) {
                // A reply to a reply goes under the same parent, naming whom it answers.
                f.put("p_id", to.optInt("p_id") > 0 ? to.optInt("p_id") : to.optInt("id")).put("p_profile_id", str(to, "usr_id"))
                        .put("group_type", str(to, "group_type")).put("row_id", str(to, "row_id"));
            }
            b.table("feeds").add(f);
            return ok().put("feed", feedJson(b, f, me));
        });
        b.register("likeFeed", r -> {
            toggle(b, "feed_likes", "feed_id", r.get("feed_id"), r.profileId(b), r.params.optInt("like") == 1);
            return ok().put("likes", b.select("feed_likes", x -> str(x, "feed_id").equals(r.get("feed_id"))).size());
        });
        b.register("reportFeed", r -> {
            toggle(b, "feed_reports", "feed_id", r.get("feed_id"), r.profileId(b), r.params.optInt("report") == 1);
            return ok();
        });
    }

    private static void registerGroups(StandInBackEnd b) {
        b.register("getGroupList", r -> {
            String me = r.profileId(b);
            boolean admin = r.get("type").equals("A");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject g : b.select("groups", g -> str(g, "fk_event_id").equals(r.eventId()) && matches(str(g, "group_name"), r.get("q")))) {
                if (admin ? str(g, "type").equals("A") : str(g, "type").equals("U") && members(b, str(g, "group_id")).contains(me)) {
                    list.add(new JSONObject().put("group_id", str(g, "group_id")).put("group_name", str(g, "group_name"))
                            .put("visibility", !admin && str(g, "fk_profile_id").equals(me) ? "0" : "1"));
                }
            }
            return page(r, "groups", list);
        });
        b.register("getAdminTopicList", r -> {
            List<JSONObject> list = b.select("topics", t -> str(t, "group_id").equals(r.get("group_id"))
                    && (matches(str(t, "title"), r.get("q")) || matches(str(t, "description"), r.get("q"))));
            list.sort((x, y) -> str(y, "modified").compareTo(str(x, "modified")));
            return page(r, "topics", list);
        });
        b.register("addTopic", r -> {
            if (b.first("groups", g -> str(g, "group_id").equals(r.get("group_id"))) == null) {
                return fail(2062, "No such group");
            }
            b.insert("topics", new JSONObject().put("topic_id", b.newId()).put("group_id", r.get("group_id"))
                    .put("title", r.get("title")).put("description", r.get("description"))
                    .put("profile_name", b.name(r.profileId(b))).put("fk_event_id", r.eventId()));
            return ok();
        });
        b.register("getGroupMembers", r -> {
            JSONArray ids = new JSONArray();
            for (String id : members(b, r.get("group_id"))) {
                ids.put(Integer.parseInt(id));
            }
            return ok().put("members", ids);
        });
        b.register("saveUserGroup", r -> {
            String me = r.profileId(b);
            JSONObject g = r.get("group_id").isEmpty() ? null : b.first("groups", x -> str(x, "group_id").equals(r.get("group_id")));
            if (g == null) {
                if (me.isEmpty()) {
                    return fail(2006, "Not logged in");
                }
                g = b.insert("groups", new JSONObject().put("group_id", b.newId()).put("type", "U").put("fk_profile_id", me)
                        .put("group_name", r.get("group_name")).put("fk_event_id", r.eventId()));
                b.table("group_members").add(new JSONObject().put("group_id", str(g, "group_id")).put("fk_profile_id", me));
            } else if (!members(b, str(g, "group_id")).contains(me)) {
                return fail(2063, "You are not in this group");
            } else if (!r.get("group_name").isEmpty()) {
                b.touch(g.put("group_name", r.get("group_name")));
            }
            JSONArray add = r.params.optJSONArray("members");
            for (int i = 0; add != null && i < add.length(); i++) {
                if (!members(b, str(g, "group_id")).contains(add.getString(i))) {
                    b.table("group_members").add(new JSONObject().put("group_id", str(g, "group_id")).put("fk_profile_id", add.getString(i)));
                }
            }
            return ok().put("group_id", str(g, "group_id"));
        });
    }

    private static void registerPhotos(StandInBackEnd b) {
        b.register("getAllPhotos", r -> {
            String before = r.get("modified").isEmpty() || r.get("modified").startsWith("0000") ? "9999" : r.get("modified");
            String me = r.owner(b);
            List<JSONObject> photos = b.select("photos", p -> str(p, "fk_event_id").equals(r.eventId()) && str(p, "status").equals("A")
                    && str(p, "modified").compareTo(before) < 0 && (r.params.optInt("type") == 0 || str(p, "fk_profile_id").equals(me)));
            photos.sort((x, y) -> str(y, "modified").compareTo(str(x, "modified")));
            JSONArray out = new JSONArray();
            for (JSONObject p : photos.subList(0, Math.min(PAGE, photos.size()))) {
                List<JSONObject> likes = b.select("photo_likes", x -> str(x, "photo_id").equals(str(p, "photo_id")));
                boolean liked = likes.stream().anyMatch(x -> str(x, "fk_profile_id").equals(me));
                out.put(new JSONObject().put("photo_id", str(p, "photo_id")).put("image", str(p, "image"))
                        .put("caption", str(p, "caption")).put("likes", likes.size()).put("is_like", liked ? "1" : "0")
                        .put("modified", str(p, "modified")));
            }
            return ok().put("photos", out);
        });
        b.register("addPhoto", r -> {
            String name = b.storeUpload(r.get("photo_image"), "jpg", "uploads/photostream/", "uploads/photostream/thumbs/");
            b.insert("photos", new JSONObject().put("photo_id", b.newId()).put("image", name).put("caption", r.get("caption"))
                    .put("status", "A").put("fk_profile_id", r.owner(b)).put("fk_event_id", r.eventId()));
            return ok().put("image", name);
        });
        b.register("deleteMyPhoto", r -> {
            JSONObject p = b.first("photos", x -> str(x, "photo_id").equals(r.get("photo_id")));
            if (p == null || !str(p, "fk_profile_id").equals(r.owner(b))) {
                return fail(2061, "Only your own photos can be deleted");
            }
            p.put("status", "D");
            return ok();
        });
        b.register("likePhoto", r -> {
            toggle(b, "photo_likes", "photo_id", r.get("photo_id"), r.owner(b), r.get("like").equals("1"));
            return ok().put("likes", b.select("photo_likes", x -> str(x, "photo_id").equals(r.get("photo_id"))).size());
        });
    }

    /**
     * A page of the stream: top-level feeds of the group or topic asked for (or of none), of the
     * type asked for ("fav" the caller's liked, "anc" announcements, "" all); without a type, the
     * search through every feed. Newest first; way 1 = newer than ts, -1 = older than ts.
     */
    private static JSONObject feeds(StandInBackEnd b, StandInBackEnd.Request r, int way) throws JSONException {
        String me = r.profileId(b);
        String type = r.params.has("type") ? r.get("type") : null;
        List<JSONObject> list = b.select("feeds", f -> {
            if (!str(f, "fk_event_id").equals(r.eventId()) || !str(f, "status").equals("A")
                    || !str(f, "group_type").equals(r.get("group_type")) || !str(f, "row_id").equals(r.get("row_id"))) {
                return false;
            }
            if (type == null) {
                return matches(str(f, "feed"), r.get("q")) || matches(b.name(str(f, "usr_id")), r.get("q"));
            }
            return f.optInt("p_id") == 0 && (type.isEmpty() || type.equals("anc") && str(f, "usr_id").equals("1")
                    || type.equals("fav") && liked(b, str(f, "id"), me));
        });
        list = window(list, way > 0 ? r.get("ts") : "", way < 0 ? r.get("ts") : "");
        JSONArray out = new JSONArray();
        for (JSONObject f : way > 0 ? list : list.subList(0, Math.min(PAGE, list.size()))) {
            out.put(feedJson(b, f, me));
        }
        return ok().put("feeds", out);
    }

    /** Feeds newest first, newer than after and older than before where these are given. */
    private static List<JSONObject> window(List<JSONObject> feeds, String after, String before) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject f : feeds) {
            long ts = f.optLong("ts");
            if ((!after.matches("\\d+") || ts > Long.parseLong(after)) && (!before.matches("\\d+") || ts < Long.parseLong(before))) {
                list.add(f);
            }
        }
        list.sort((x, y) -> Long.compare(y.optLong("ts"), x.optLong("ts")));
        if (before.matches("\\d+") && list.size() > PAGE) {
            return list.subList(0, PAGE);
        }
        return list;
    }

    private static JSONObject feed(StandInBackEnd b, String id) {
        return b.first("feeds", f -> str(f, "id").equals(id));
    }

    private static boolean liked(StandInBackEnd b, String feedId, String me) {
        return b.first("feed_likes", x -> str(x, "feed_id").equals(feedId) && str(x, "fk_profile_id").equals(me)) != null;
    }

    /** A feed as the caller sees it: its poster's name, picture, job and company, counts and the caller's marks. */
    private static JSONObject feedJson(StandInBackEnd b, JSONObject f, String me) throws JSONException {
        String id = str(f, "id");
        JSONObject poster = b.profiles.get(str(f, "usr_id"));
        return new JSONObject().put("id", f.optInt("id")).put("p_id", f.optInt("p_id")).put("p_profile_id", str(f, "p_profile_id"))
                .put("usr_id", str(f, "usr_id")).put("usr_nm", b.name(str(f, "usr_id"))).put("usr_pic", b.pic(str(f, "usr_id")))
                .put("usr_job", poster == null ? "" : str(poster, "title")).put("usr_company", poster == null ? "" : str(poster, "company"))
                .put("ts", f.optLong("ts")).put("feed", str(f, "feed")).put("media", str(f, "media"))
                .put("likes", b.select("feed_likes", x -> str(x, "feed_id").equals(id)).size())
                .put("liked", liked(b, id, me) ? 1 : 0)
                .put("replies", b.select("feeds", x -> str(x, "p_id").equals(id) && str(x, "status").equals("A")).size())
                .put("reported", b.first("feed_reports", x -> str(x, "feed_id").equals(id) && str(x, "fk_profile_id").equals(me)) != null ? 1 : 0)
                .put("group_type", str(f, "group_type")).put("row_id", str(f, "row_id"));
    }

    /** Adds or removes the profile's mark (like, report) on a row. */
    private static void toggle(StandInBackEnd b, String table, String key, String id, String profileId, boolean on) throws JSONException {
        b.table(table).removeIf(x -> str(x, key).equals(id) && str(x, "fk_profile_id").equals(profileId));
        if (on) {
            b.table(table).add(new JSONObject().put(key, id).put("fk_profile_id", profileId));
        }
    }

    private static List<String> members(StandInBackEnd b, String groupId) {
        List<String> ids = new ArrayList<>();
        for (JSONObject m : b.select("group_members", x -> str(x, "group_id").equals(groupId))) {
            ids.add(str(m, "fk_profile_id"));
        }
        return ids;
    }
}
