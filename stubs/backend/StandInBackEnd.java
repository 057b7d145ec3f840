/*
 * Stand-in for the app's own back end (configuration host, query-log sync, JSON-RPC web services,
 * static files and the analytics server), which can't be had here. Plain Java on the JDK's HTTP
 * server, state in memory, answering on a loopback port. Event content is read from a data folder:
 * events.json (the event_master rows), event_<id>.sql (one SQL statement a line, applied by the
 * app in that order) and event_<id>_server.json (rows the back end keeps for the event outside the
 * query log: profile field settings, admin field options, private records, attendee groups, admin
 * chat groups, app strings by fk_language_id); everything under files/ is served as it is.
 * getEvents answers the app strings of every language it holds; getUpdates those changed since
 * the app's app_strings stamp.
 *
 * Run alone: see README.md. Tests start it in their own JVM with start(0, dataDir).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInBackEnd {

    /** One JSON-RPC method: takes the request's params, answers the result. */
    public interface Method {
        Object call(Request request) throws Exception;
    }

    /** A JSON-RPC request as the handlers see it: its params and the caller it names. */
    public static class Request {
        public final String method;
        public final JSONObject params;
        public final Object rawParams;

        Request(String method, Object rawParams) {
            this.method = method;
            this.rawParams = rawParams;
            this.params = rawParams instanceof JSONObject ? (JSONObject) rawParams : new JSONObject();
        }

        public String eventId() {
            return str(params, "event_id");
        }

        public String profileId(StandInBackEnd b) {
            String id = str(params, "profile_id");
            if (id.isEmpty() || id.equals("null")) {
                Device d = b.devices.get(str(params, "device_key"));
                id = d == null || d.profileId == null ? "" : d.profileId;
            }
            return id;
        }

        /** The profile of the caller, or its device when it has none. */
        public String owner(StandInBackEnd b) {
            String id = profileId(b);
            return id.isEmpty() ? "device:" + str(params, "device_key") : id;
        }

        public String get(String key) {
            return str(params, key);
        }
    }

    static class Account {
        String email;
        String pin;
        String accessToken;
        /** Profile id by event id. */
        final Map<String, String> profileIds = new HashMap<>();
        /** E-mail addresses added with addEmail, by id (the sign-up address is not among them). */
        final Map<String, String> emails = new LinkedHashMap<>();
        /** PINs sent to addresses being added, by address. */
        final Map<String, String> pendingPins = new HashMap<>();
    }

    static class Device {
        String deviceKey;
        String appDeviceId;
        String eventId;
        String profileId;
    }

    private static final String EMPTY_DATE = "0000-00-00 00:00:00";
    /** The profile key of each field_ref_id of the field settings that the profile row holds. */
    private static final Map<String, String> PROFILE_FIELDS = Map.of("1", "salut", "2", "fname", "3", "lname",
            "4", "nname", "5", "company", "6", "title", "16", "pic");
    private static final Pattern INSERT = Pattern.compile(
            "INSERT\\s+(?:OR\\s+REPLACE\\s+)?INTO\\s+(\\w+)\\s*\\(([^)]*)\\)\\s*VALUES\\s*\\((.*)\\)\\s*;?", Pattern.CASE_INSENSITIVE);

    private final HttpServer server;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final File dataDir;
    private final File uploadDir;
    private final long configModified = System.currentTimeMillis() / 1000 * 1000;
    private final Random random = new Random();
    private int nextId = 1000;
    private long lastTick;
    private String requestStamp;

    final List<JSONObject> events = new ArrayList<>();
    /** Per event, its content statements in apply order; the log id is the index + 1. */
    final Map<String, List<String>> queries = new ConcurrentHashMap<>();
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Profiles by id: the acnt_profiles columns the profile sync sends. */
    final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    /** The state the methods keep: rows by table name, each with fk_event_id and modified. */
    final Map<String, List<JSONObject>> tables = new HashMap<>();
    /** Seats left by event and session, for sessions that have a limit. */
    final Map<String, Integer> seats = new HashMap<>();
    final Set<String> liveSessions = new HashSet<>();
    /** The newest check-in stamp each device has had, by device key. */
    final Map<String, String> checkInsSent = new HashMap<>();
    /** Every JSON-RPC request received, in order, for whoever wants to read them back. */
    public final List<Request> received = new CopyOnWriteArrayList<>();
    /** The config's scan_event: "1" shows the event list's QR button. */
    public volatile String scanEvent = "0";
    /** The config's login_type: "Pre" logs in once for the app, before the event list. */
    public volatile String loginType = "Post";
    /** The config's multi_lang: 1 lets the user pick one of the supported languages. */
    public volatile int multiLang = 0;
    /** Analytics server: what each endpoint received. */
    public final List<JSONObject> analyticsReceived = new ArrayList<>();
    private final Map<String, Method> methods = new HashMap<>();

    private StandInBackEnd(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = Files.createTempDirectory("standin-uploads").toFile();
        loadData();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        registerCoreMethods();
        ProfileMethods.register(this);
        ScheduleMethods.register(this);
        GamificationMethods.register(this);
        ChatMethods.register(this);
        SocialMethods.register(this);
        server.start();
    }

    /** Starts a stand-in on the loopback port (0 = any free one) with the content of dataDir. */
    public static StandInBackEnd start(int port, File dataDir) throws IOException {
        return new StandInBackEnd(port, dataDir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The base URL of the web services, ending in /. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String configUrl() {
        return baseUrl() + "config.json";
    }

    /** Adds a content statement to an event's query log; the app gets it at its next sync. */
    public synchronized void addQuery(String eventId, String sql) {
        queries.computeIfAbsent(eventId, k -> new ArrayList<>()).add(sql);
    }

    /** The PIN last sent to this e-mail address (the stand-in logs it, since it sends no mail). */
    public String pinFor(String email) {
        String key = email.trim().toLowerCase(Locale.US);
        Account a = accounts.get(key);
        if (a != null && a.pin != null) {
            return a.pin;
        }
        for (Account other : accounts.values()) {
            if (other.pendingPins.containsKey(key)) {
                return other.pendingPins.get(key);
            }
        }
        return null;
    }

    /** Limits a session's seats: the live addMySchedule then answers the seats left, or 2056 when none is. */
    public synchronized void setSeats(String eventId, String agendaId, int count) {
        seats.put(eventId + "/" + agendaId, count);
    }

    /** Adds another attendee's profile to an event, as a change of its own; answers a copy of it (profile_id, pin, ...). */
    public synchronized JSONObject addProfile(String eventId, String firstName, String lastName) throws JSONException {
        requestStamp = null;
        JSONObject p = newProfile(eventId, firstName).put("lname", lastName).put("nname", "");
        return new JSONObject(p.toString());
    }

    /** Marks a session live (or not) for isSessionLive. */
    public synchronized void setSessionLive(String eventId, String agendaId, boolean live) {
        if (live) {
            liveSessions.add(eventId + "/" + agendaId);
        } else {
            liveSessions.remove(eventId + "/" + agendaId);
        }
    }

    /** Adds a row to the state the methods keep (e.g. travel_aux_fields_data with fk_profile_id), changed now. */
    public synchronized void addRow(String eventId, String table, JSONObject row) throws JSONException {
        requestStamp = null;
        insert(table, row.put("fk_event_id", eventId));
    }

    /** Links the e-mail's profile in the event to a speaker (fk_feature_id 4, row_id = the person id). */
    public synchronized void linkSpeaker(String email, String eventId, String personId) throws JSONException {
        requestStamp = null;
        profileOf(account(email), eventId).put("fk_feature_id", "4").put("row_id", personId);
    }

    /** Adds a language getSupportedLanguages offers and the event supports; its data table is event_language_data_<code>. */
    public synchronized void addLanguage(String eventId, int languageId, String name, String code) throws JSONException {
        requestStamp = null;
        insert("event_language_masters", new JSONObject().put("language_id", String.valueOf(languageId)).put("name", name)
                .put("title", name).put("code", code).put("sort_order", languageId).put("ts", now()).put("status", "A"));
        for (JSONObject e : events) {
            if (e.optString("event_id").equals(eventId)) {
                e.put("supported_langs", new JSONArray(e.optString("supported_langs", "[]")).put(languageId).toString());
            }
        }
    }

    /** Adds a language's value for one column of one row, which getLanguageData sends. */
    public synchronized void addTranslation(String eventId, int languageId, String table, String column, String pkName,
            String pkId, String value) throws JSONException {
        requestStamp = null;
        JSONObject row = insert("language_data", new JSONObject().put("record_id", newId()).put("lang_id", String.valueOf(languageId))
                .put("table_name", table).put("column_name", column).put("pk_name", pkName).put("pk_id", pkId)
                .put("value", value).put("fk_event_id", eventId).put("status", "A"));
        row.put("ts", row.get("modified"));
    }

    public void register(String name, Method method) {
        methods.put(name, method);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/backend/example");
        StandInBackEnd b = start(port, data);
        System.out.println("stand-in back end: " + b.configUrl() + " serving " + data.getAbsolutePath());
    }

    private void loadData() throws IOException {
        File eventsFile = new File(dataDir, "events.json");
        if (!eventsFile.exists()) {
            return;
        }
        try {
            JSONArray arr = new JSONArray(read(eventsFile));
            for (int i = 0; i < arr.length(); i++) {
                JSONObject e = arr.getJSONObject(i);
                String eventId = e.getString("event_id");
                events.add(e);
                File sql = new File(dataDir, "event_" + eventId + ".sql");
                if (sql.exists()) {
                    for (String line : read(sql).split("\n")) {
                        if (!line.trim().isEmpty() && !line.startsWith("#")) {
                            addQuery(eventId, line.trim());
                        }
                    }
                }
                File state = new File(dataDir, "event_" + eventId + "_server.json");
                if (state.exists()) {
                    JSONObject sections = new JSONObject(read(state));
                    requestStamp = null;
                    for (Iterator<String> it = sections.keys(); it.hasNext(); ) {
                        String table = it.next();
                        JSONArray rows = sections.getJSONArray(table);
                        for (int j = 0; j < rows.length(); j++) {
                            insert(table, rows.getJSONObject(j).put("fk_event_id", eventId));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            byte[] body = readAll(ex.getRequestBody());
            if (path.equals("config.json")) {
                ex.getResponseHeaders().add("Last-Modified", httpDate(configModified));
                send(ex, 200, config().toString());
            } else if (path.equals("webservices/sync/")) {
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                send(ex, 200, queryLog(q.get("event_id"), q.get("log_id")).toString());
            } else if (path.equals("webservices/post/index.php")) {
                send(ex, 200, jsonRpc(new String(body, StandardCharsets.UTF_8)));
            } else if (path.startsWith("analytics/")) {
                send(ex, 200, analytics(path, new String(body, StandardCharsets.UTF_8)).toString());
            } else {
                File f = servedFile(path);
                if (f != null) {
                    byte[] bytes = Files.readAllBytes(f.toPath());
                    ex.sendResponseHeaders(200, "HEAD".equals(ex.getRequestMethod()) ? -1 : bytes.length);
                    if (!"HEAD".equals(ex.getRequestMethod())) {
                        ex.getResponseBody().write(bytes);
                    }
                } else {
                    send(ex, 404, "not found");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** An uploaded file, else one of the data folder's files/, when the path stays inside it. */
    private File servedFile(String path) throws IOException {
        for (File root : new File[]{uploadDir, new File(dataDir, "files")}) {
            File f = new File(root, path);
            if (f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                return f;
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                }
            }
        }
        return map;
    }

    private static String httpDate(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    /** Server time as the app's tables keep it. */
    public static String now() {
        return format(System.currentTimeMillis());
    }

    /** Time as the app's tables keep it, in GMT (the example's server_timezone). */
    static String format(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    /** Server time in seconds, one second on at least from the last, so every request's changes have their own stamp. */
    synchronized long tick() {
        lastTick = Math.max(System.currentTimeMillis() / 1000, lastTick + 1);
        return lastTick;
    }

    /** The change stamp of the request being answered: tick() as the app's tables keep time. */
    String stamp() {
        if (requestStamp == null) {
            requestStamp = format(tick() * 1000);
        }
        return requestStamp;
    }

    synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** A parameter as text; "" when it is absent or null. */
    static String str(JSONObject o, String key) {
        Object v = o.opt(key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    /** True when the search text is empty or the text contains it, ignoring case. */
    static boolean matches(String text, String q) {
        return q.isEmpty() || text.toLowerCase(Locale.US).contains(q.toLowerCase(Locale.US));
    }

    // ---- state tables ----

    List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** Adds a row to a table, stamped now. */
    JSONObject insert(String table, JSONObject row) throws JSONException {
        table(table).add(touch(row));
        return row;
    }

    /** Stamps a row as changed now. */
    JSONObject touch(JSONObject row) throws JSONException {
        return row.put("modified", stamp());
    }

    /** The rows of a table that match. */
    List<JSONObject> select(String table, Predicate<JSONObject> where) {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject row : table(table)) {
            if (where.test(row)) {
                rows.add(row);
            }
        }
        return rows;
    }

    JSONObject first(String table, Predicate<JSONObject> where) {
        List<JSONObject> rows = select(table, where);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The rows of an event that match, changed after the stamp, oldest first. */
    List<JSONObject> changed(String table, String eventId, String since, Predicate<JSONObject> where) {
        List<JSONObject> rows = select(table, row -> str(row, "fk_event_id").equals(eventId)
                && str(row, "modified").compareTo(since) > 0 && where.test(row));
        rows.sort((a, b) -> str(a, "modified").compareTo(str(b, "modified")));
        return rows;
    }

    /** Puts the rows under key when there are any: a key present means something changed. */
    static void putRows(JSONObject reply, String key, List<JSONObject> rows) throws JSONException {
        if (!rows.isEmpty()) {
            reply.put(key, new JSONArray(rows));
        }
    }

    /** The stamp the app sent under key; "" (everything) when it sent none. */
    static String since(Request r, String key) {
        String s = r.get(key);
        return s.equals(EMPTY_DATE) ? "" : s;
    }

    /** One page of a list: prf_cnt rows from the offset in next; next always names the following page. */
    static JSONObject page(Request r, String key, List<JSONObject> rows) throws JSONException {
        int from = r.get("next").matches("\\d+") ? Integer.parseInt(r.get("next")) : 0;
        int count = r.get("prf_cnt").matches("\\d+") ? Integer.parseInt(r.get("prf_cnt")) : 20;
        int to = Math.min(rows.size(), from + count);
        List<JSONObject> page = from < to ? rows.subList(from, to) : new ArrayList<>();
        return ok().put(key, new JSONArray(page)).put("next", String.valueOf(Math.max(from, to)));
    }

    /** The values of the event's last query-log INSERT into table whose column has the value, or null. */
    synchronized Map<String, String> findRow(String eventId, String table, String column, String value) {
        Map<String, String> found = null;
        for (String sql : queries.getOrDefault(eventId, new ArrayList<>())) {
            Matcher m = INSERT.matcher(sql.trim());
            if (!m.matches() || !m.group(1).equalsIgnoreCase(table)) {
                continue;
            }
            String[] columns = m.group(2).split(",");
            List<String> values = sqlValues(m.group(3));
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < columns.length && i < values.size(); i++) {
                row.put(columns[i].trim(), values.get(i));
            }
            if (value.equals(row.get(column))) {
                found = row;
            }
        }
        return found;
    }

    private static List<String> sqlValues(String text) {
        List<String> values = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\'') {
                if (quoted && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                    cur.append('\'');
                    i++;
                } else {
                    quoted = !quoted;
                }
            } else if (c == ',' && !quoted) {
                values.add(cur.toString().trim());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        values.add(cur.toString().trim());
        return values;
    }

    /** An event setting from the query log's event_settings rows, or the fallback. */
    String setting(String eventId, String name, String fallback) {
        Map<String, String> row = findRow(eventId, "event_settings", "setting_name", name);
        return row == null || row.get("setting_value") == null ? fallback : row.get("setting_value");
    }

    // ---- configuration and query log ----

    JSONObject config() throws JSONException {
        JSONObject ee = new JSONObject()
                .put("url", baseUrl())
                .put("sync_interval", 15)
                .put("encryption", "0")
                .put("login_type", loginType)
                .put("multi_lang", multiLang)
                .put("scan_event", scanEvent);
        JSONObject analytics = new JSONObject()
                .put("url", baseUrl() + "analytics/")
                .put("app_key", "standin-app-key")
                .put("amplitude_key", "standin-amplitude-key");
        return new JSONObject().put("ee", ee).put("analytics", analytics);
    }

    synchronized JSONArray queryLog(String eventId, String logId) throws JSONException {
        JSONArray out = new JSONArray();
        List<String> list = queries.get(eventId);
        int after = logId == null || logId.isEmpty() ? 0 : Integer.parseInt(logId);
        if (list != null) {
            for (int i = after; i < list.size(); i++) {
                out.put(new JSONObject().put("query", list.get(i)).put("log_id", String.valueOf(i + 1)));
            }
        }
        return out;
    }

    // ---- JSON-RPC ----

    /** Answers a JSON-RPC request as text, written while the state is still locked. */
    String jsonRpc(String text) throws JSONException {
        JSONObject req = new JSONObject(text);
        String name = req.optString("method");
        JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"));
        Method m = methods.get(name);
        if (m == null) {
            return reply.put("error", new JSONObject().put("code", -32601).put("message", "Method not found: " + name)).toString();
        }
        Request r = new Request(name, req.opt("params"));
        synchronized (this) {
            received.add(r);
            requestStamp = null;
            try {
                Object result = m.call(r);
                return reply.put("result", result == null ? JSONObject.NULL : result).toString();
            } catch (Exception e) {
                e.printStackTrace();
                return reply.put("error", new JSONObject().put("code", -32000).put("message", String.valueOf(e.getMessage()))).toString();
            }
        }
    }

    static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 200);
    }

    static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    Account account(String email) {
        return accounts.computeIfAbsent(email.trim().toLowerCase(Locale.US), k -> {
            Account a = new Account();
            a.email = k;
            return a;
        });
    }

    Account accountByToken(String token) {
        for (Account a : accounts.values()) {
            if (a.accessToken != null && a.accessToken.equals(token)) {
                return a;
            }
        }
        return null;
    }

    /** A new profile of an event, with a connect code of its own. */
    JSONObject newProfile(String eventId, String name) throws JSONException {
        String id = newId();
        JSONObject p = new JSONObject().put("profile_id", id).put("salut", "").put("fname", name)
                .put("lname", "").put("nname", name).put("company", "").put("title", "").put("pic", "").put("bd", "")
                .put("search", "Y").put("pin", String.format(Locale.US, "%06d", random.nextInt(1000000)))
                .put("status", "A").put("fk_event_id", eventId).put("lock_status", "0").put("fk_feature_id", "26")
                .put("row_id", id).put("modified", stamp());
        profiles.put(id, p);
        return p;
    }

    /** The account's profile in an event, made from its e-mail the first time. */
    JSONObject profileOf(Account a, String eventId) throws JSONException {
        String id = a.profileIds.get(eventId);
        if (id == null) {
            String name = a.email.substring(0, a.email.indexOf('@') < 0 ? a.email.length() : a.email.indexOf('@'));
            id = newProfile(eventId, name).getString("profile_id");
            a.profileIds.put(eventId, id);
        }
        return profiles.get(id);
    }

    /**
     * The account's profile status in an event, as the app reads it: 0 without a profile, 1 when the
     * profile lacks a required field of the event's field settings, 2 when complete.
     */
    int profileStatus(Account a, String eventId) {
        String id = a.profileIds.get(eventId);
        if (id == null) {
            return 0;
        }
        JSONObject p = profiles.get(id);
        for (JSONObject field : select("acnt_profile_fields_settings", f -> str(f, "fk_event_id").equals(eventId)
                && str(f, "is_req").equals("1") && str(f, "status").equals("A"))) {
            String key = PROFILE_FIELDS.get(str(field, "field_ref_id"));
            if (key != null && str(p, key).isEmpty()) {
                return 1;
            }
        }
        return 2;
    }

    /** A profile's name as lists show it. */
    String name(String profileId) {
        JSONObject p = profiles.get(profileId);
        return p == null ? "" : (str(p, "fname") + " " + str(p, "lname")).trim();
    }

    String pic(String profileId) {
        JSONObject p = profiles.get(profileId);
        return p == null ? "" : str(p, "pic");
    }

    private void registerCoreMethods() {
        register("getSupportedLanguages", r -> {
            JSONArray languages = new JSONArray().put(new JSONObject().put("language_id", "1")
                    .put("name", "English").put("title", "English").put("code", "en").put("sort_order", 1)
                    .put("ts", now()).put("status", "A"));
            JSONArray supported = new JSONArray().put(1);
            for (JSONObject l : table("event_language_masters")) {
                languages.put(l);
                supported.put(l.getInt("language_id"));
            }
            return ok().put("event_language_masters", languages).put("supported_langs", supported);
        });
        register("getEvents", r -> ok().put("event_master", new JSONArray(events))
                .put("eventlist_sort_order", 0)
                .put("app_strings", new JSONArray(table("app_strings")))
                .put("event_error_messages", new JSONArray()));
        register("getLoginSettings", r -> {
            for (JSONObject e : events) {
                if (e.optString("event_id").equals(r.eventId())) {
                    return ok().put("login_text", e.optString("login_text")).put("pin_text", e.optString("pin_text"))
                            .put("event_logo", e.optString("event_logo")).put("event_color", e.optString("event_color", "#1565C0"));
                }
            }
            return fail(2001, "No such event");
        });
        register("signUp", r -> {
            String email = r.get("email").trim();
            if (!email.contains("@")) {
                return fail(2002, "Invalid e-mail address");
            }
            Account a = account(email);
            a.pin = String.format(Locale.US, "%04d", random.nextInt(10000));
            System.out.println("stand-in back end: PIN for " + a.email + " is " + a.pin);
            return ok().put("hide_resend_email_btn", 0);
        });
        register("verifyPin", r -> {
            Account a = accounts.get(r.get("email").trim().toLowerCase(Locale.US));
            if (a == null || a.pin == null || !a.pin.equals(r.get("pin"))) {
                return fail(2003, "The PIN is not correct");
            }
            a.accessToken = Long.toHexString(random.nextLong());
            JSONObject reply = ok().put("access_token", a.accessToken);
            int status = profileStatus(a, r.eventId());
            if (status == 0) {
                return reply;
            }
            JSONObject profile = profiles.get(a.profileIds.get(r.eventId()));
            Device d = devices.get(r.get("device_key"));
            if (d != null) {
                d.profileId = profile.getString("profile_id");
            }
            return reply.put("profile", new JSONObject(profile.toString()).put("profile_status", status));
        });
        register("registerDevice", r -> {
            Device d = new Device();
            d.deviceKey = Long.toHexString(random.nextLong());
            d.appDeviceId = newId();
            d.eventId = r.eventId();
            devices.put(d.deviceKey, d);
            JSONObject reply = ok().put("device_key", d.deviceKey).put("app_device_id", d.appDeviceId);
            String email = r.get("email");
            Account a = email.isEmpty() ? null : accounts.get(email.trim().toLowerCase(Locale.US));
            if (a == null) {
                return reply.put("profile_status", 3);
            }
            int status = profileStatus(a, d.eventId);
            if (status == 0) {
                return reply.put("profile_status", 0);
            }
            d.profileId = a.profileIds.get(d.eventId);
            ProfileMethods.putOwnSections(this, reply, d.eventId, d.profileId);
            return reply.put("profile_status", status).put("profile", profiles.get(d.profileId));
        });
        register("registerApID", r -> ok().put("apid", r.get("apid")));
        register("getEmails", r -> {
            JSONArray list = new JSONArray();
            Account a = accountByToken(r.get("access_token"));
            if (a != null) {
                for (Map.Entry<String, String> e : a.emails.entrySet()) {
                    list.put(new JSONObject().put("id", e.getKey()).put("emails", e.getValue()));
                }
            }
            return ok().put("acnt_emails", list);
        });
        register("postHelp", r -> {
            insert("help", new JSONObject(r.params.toString()).put("fk_event_id", r.eventId()));
            return ok();
        });
        register("getUpdates", this::updates);
        register("getLanguageData", r -> ok().put("has_more_data", 0)
                .put(r.params.optString("table_name", "data"), new JSONArray(changed("language_data", r.eventId(),
                        since(r, "last_sync"), row -> str(row, "lang_id").equals(r.get("lang_id"))))));
    }

    /**
     * What changed for the caller since the stamps the app sends; a section is only answered when
     * its stamp was sent and something changed.
     */
    JSONObject updates(Request r) throws JSONException {
        String eventId = r.eventId();
        String owner = r.owner(this);
        String me = r.profileId(this);
        Predicate<JSONObject> mine = row -> str(row, "fk_profile_id").equals(owner);
        JSONObject reply = ok();
        if (r.params.has("connection_ts") && !me.isEmpty()) {
            putRows(reply, "connection", changed("connections", eventId, since(r, "connection_ts"),
                    row -> str(row, "my_profile_id").equals(me) || str(row, "friend_profile_id").equals(me)));
        }
        if (r.params.has("event_agenda_myschedules")) {
            putRows(reply, "event_agenda_myschedules", changed("t_my_schedule", eventId, since(r, "event_agenda_myschedules"), mine));
        }
        if (r.params.has("event_favorites")) {
            putRows(reply, "event_favorites", changed("event_favorites", eventId, since(r, "event_favorites"), mine));
        }
        if (r.params.has("event_survey_responses")) {
            putRows(reply, "event_survey_responses", changed("event_survey_responses", eventId, since(r, "event_survey_responses"), mine));
        }
        if (r.params.has("app_strings")) {
            // app strings belong to no event, and the app's stamp covers all its languages
            String since = since(r, "app_strings");
            putRows(reply, "app_strings", select("app_strings", row -> str(row, "modified").compareTo(since) > 0));
        }
        Device d = devices.get(r.get("device_key"));
        if (d != null) {
            // The app sends no stamp for check-ins, so each device gets those it has not had yet.
            List<JSONObject> checkIns = changed("event_check_in", eventId, checkInsSent.getOrDefault(d.deviceKey, ""), mine);
            if (!checkIns.isEmpty()) {
                checkInsSent.put(d.deviceKey, str(checkIns.get(checkIns.size() - 1), "modified"));
            }
            putRows(reply, "event_agenda_mycheckin", checkIns);
        }
        if (!me.isEmpty()) {
            if (r.params.has("regular_completed_task")) {
                putRows(reply, "regular_completed_task", changed("completed_tasks", eventId, since(r, "regular_completed_task"), mine));
            }
            if (r.params.has("bonus_completed_task")) {
                putRows(reply, "bonus_completed_task", changed("bonus_completed_task", eventId, since(r, "bonus_completed_task"), mine));
            }
            if (r.params.has("bonus_rule_redeem_log")) {
                putRows(reply, "bonus_rule_redeem_log", changed("bonus_rule_redeem_log", eventId, since(r, "bonus_rule_redeem_log"), mine));
            }
            if (r.params.has("gmfn_bonus_rule_master_count")) {
                putRows(reply, "gmfn_bonus_rule_master_count", changed("gmfn_bonus_rule_master_count", eventId,
                        since(r, "gmfn_bonus_rule_master_count"), mine));
            }
            if (r.params.has("travel_aux_fields_data")) {
                putRows(reply, "travel_aux_fields_data", changed("travel_aux_fields_data", eventId, since(r, "travel_aux_fields_data"), mine));
            }
            if (r.params.has("team_request")) {
                GamificationMethods.putTeamRequests(this, reply, eventId, me, since(r, "team_request"));
            }
        }
        return reply;
    }

    // ---- analytics server ----

    JSONObject analytics(String path, String body) throws JSONException {
        JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
        synchronized (analyticsReceived) {
            analyticsReceived.add(req.put("_path", path));
        }
        if (path.contains("reg")) {
            return ok().put("device_id", newId()).put("events", new JSONArray());
        }
        return ok();
    }

    /**
     * Stores an uploaded file under each of the folders (the app's image path resources, e.g.
     * "uploads/profiles/") and answers its name, which the app appends to that path.
     */
    String storeUpload(String base64, String ext, String... folders) throws IOException {
        String name = newId() + "." + ext;
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        for (String folder : folders) {
            File f = new File(uploadDir, folder + name);
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), bytes);
        }
        return name;
    }

    /** Serves a file under the base URL at the given path, as the data folder's files/ would. */
    public void putFile(String path, byte[] content) throws IOException {
        File f = new File(uploadDir, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content);
    }
}
