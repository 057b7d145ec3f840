/*
 * Stand-in for the app's own back end (configuration host, query-log sync, JSON-RPC web services,
 * static files and the analytics server), which can't be had here. Plain Java on the JDK's HTTP
 * server, state in memory, answering on a loopback port. Event content is read from a data folder:
 * events.json (the event_master rows) and event_<id>.sql (one SQL statement a line, applied by the
 * app in that order); everything under files/ is served as it is.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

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
            return params.optString("event_id", params.optString("eventId", ""));
        }

        public String profileId(StandInBackEnd b) {
            String id = params.optString("profile_id", "");
            if (id.isEmpty() || id.equals("null")) {
                Device d = b.devices.get(params.optString("device_key", ""));
                id = d == null || d.profileId == null ? "" : d.profileId;
            }
            return id;
        }
    }

    static class Account {
        String email;
        String pin;
        String profileId;
        String accessToken;
        final List<String> emails = new ArrayList<>();
    }

    static class Device {
        String deviceKey;
        String appDeviceId;
        String eventId;
        String profileId;
    }

    private final HttpServer server;
    private final File dataDir;
    private final File uploadDir;
    private final long configModified = System.currentTimeMillis() / 1000 * 1000;
    private final Random random = new Random();
    private int nextId = 1000;

    final List<JSONObject> events = new ArrayList<>();
    /** Per event, its content statements in apply order; the log id is the index + 1. */
    final Map<String, List<String>> queries = new ConcurrentHashMap<>();
    final Map<String, Account> accounts = new ConcurrentHashMap<>();
    final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Profiles by id: the acnt_profiles columns the profile sync sends. */
    final Map<String, JSONObject> profiles = new ConcurrentHashMap<>();
    /** Every JSON-RPC request received, in order, for whoever wants to read them back. */
    public final List<Request> received = new ArrayList<>();
    /** Analytics server: what each endpoint received. */
    public final List<JSONObject> analyticsReceived = new ArrayList<>();
    private final Map<String, Method> methods = new HashMap<>();

    private StandInBackEnd(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        this.uploadDir = Files.createTempDirectory("standin-uploads").toFile();
        loadData();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        registerCoreMethods();
        server.start();
    }

    /** Starts a stand-in on the loopback port (0 = any free one) with the content of dataDir. */
    public static StandInBackEnd start(int port, File dataDir) throws IOException {
        return new StandInBackEnd(port, dataDir);
    }

    public void stop() {
        server.stop(0);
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
        Account a = accounts.get(email.trim().toLowerCase(Locale.US));
        return a == null ? null : a.pin;
    }

    public void register(String name, Method method) {
        methods.put(name, method);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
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
                events.add(e);
                File sql = new File(dataDir, "event_" + e.getString("event_id") + ".sql");
                if (sql.exists()) {
                    for (String line : read(sql).split("\n")) {
                        if (!line.trim().isEmpty() && !line.startsWith("#")) {
                            addQuery(e.getString("event_id"), line.trim());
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
                send(ex, 200, jsonRpc(new String(body, StandardCharsets.UTF_8)).toString());
            } else if (path.startsWith("analytics/")) {
                send(ex, 200, analytics(path, new String(body, StandardCharsets.UTF_8)).toString());
            } else {
                File f = new File(uploadDir, path);
                if (!f.isFile()) {
                    f = new File(new File(dataDir, "files"), path);
                }
                if (f.isFile() && f.getCanonicalPath().startsWith(f.getParentFile().getCanonicalPath())) {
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
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    synchronized String newId() {
        return String.valueOf(nextId++);
    }

    // ---- configuration and query log ----

    JSONObject config() throws JSONException {
        JSONObject ee = new JSONObject()
                .put("url", baseUrl())
                .put("sync_interval", 15)
                .put("encryption", "0")
                .put("login_type", "Post")
                .put("multi_lang", 0)
                .put("scan_event", "0");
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

    JSONObject jsonRpc(String text) throws JSONException {
        JSONObject req = new JSONObject(text);
        String name = req.optString("method");
        JSONObject reply = new JSONObject().put("jsonrpc", "2.0").put("id", req.opt("id"));
        Method m = methods.get(name);
        if (m == null) {
            return reply.put("error", new JSONObject().put("code", -32601).put("message", "Method not found: " + name));
        }
        Request r = new Request(name, req.opt("params"));
        synchronized (this) {
            received.add(r);
            try {
                Object result = m.call(r);
                return reply.put("result", result == null ? JSONObject.NULL : result);
            } catch (Exception e) {
                return reply.put("error", new JSONObject().put("code", -32000).put("message", String.valueOf(e.getMessage())));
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
            a.emails.add(k);
            return a;
        });
    }

    /** The profile of an account, made from its e-mail the first time. */
    JSONObject profileOf(Account a) throws JSONException {
        if (a.profileId == null) {
            a.profileId = newId();
            String name = a.email.substring(0, a.email.indexOf('@') < 0 ? a.email.length() : a.email.indexOf('@'));
            profiles.put(a.profileId, new JSONObject().put("profile_id", a.profileId).put("fname", name)
                    .put("lname", "").put("nname", name).put("company", "").put("title", "").put("pic", "")
                    .put("search", "Y").put("status", "A").put("modified", now()));
        }
        return profiles.get(a.profileId);
    }

    private void registerCoreMethods() {
        register("getSupportedLanguages", r -> ok()
                .put("event_language_masters", new JSONArray().put(new JSONObject().put("language_id", "1")
                        .put("name", "English").put("title", "English").put("code", "en").put("sort_order", 1)
                        .put("ts", now()).put("status", "A")))
                .put("supported_langs", new JSONArray().put(1)));
        register("getEvents", r -> ok().put("event_master", new JSONArray(events))
                .put("eventlist_sort_order", 0)
                .put("app_strings", new JSONArray()).put("event_error_messages", new JSONArray()));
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
            String email = r.params.optString("email").trim();
            if (!email.contains("@")) {
                return fail(2002, "Invalid e-mail address");
            }
            Account a = account(email);
            a.pin = String.format(Locale.US, "%04d", random.nextInt(10000));
            System.out.println("stand-in back end: PIN for " + a.email + " is " + a.pin);
            return ok().put("hide_resend_email_btn", 0);
        });
        register("verifyPin", r -> {
            Account a = accounts.get(r.params.optString("email").trim().toLowerCase(Locale.US));
            if (a == null || a.pin == null || !a.pin.equals(r.params.optString("pin"))) {
                return fail(2003, "The PIN is not correct");
            }
            a.accessToken = Long.toHexString(random.nextLong());
            JSONObject profile = new JSONObject(profileOf(a).toString()).put("profile_status", 2);
            return ok().put("access_token", a.accessToken).put("profile", profile);
        });
        register("registerDevice", r -> {
            Device d = new Device();
            d.deviceKey = Long.toHexString(random.nextLong());
            d.appDeviceId = newId();
            d.eventId = r.eventId();
            devices.put(d.deviceKey, d);
            JSONObject reply = ok().put("device_key", d.deviceKey).put("app_device_id", d.appDeviceId);
            String email = r.params.optString("email", "");
            Account a = email.isEmpty() || email.equals("null") ? null : accounts.get(email.trim().toLowerCase(Locale.US));
            if (a == null) {
                return reply.put("profile_status", 3);
            }
            d.profileId = profileOf(a).getString("profile_id");
            return reply.put("profile_status", 2).put("profile", profiles.get(d.profileId));
        });
        register("registerApID", r -> ok().put("apid", r.params.optString("apid", r.params.optString("user_id"))));
        register("getEmails", r -> {
            JSONArray list = new JSONArray();
            for (Account a : accounts.values()) {
                if (a.accessToken != null && a.accessToken.equals(r.params.optString("access_token"))) {
                    for (int i = 0; i < a.emails.size(); i++) {
                        list.put(new JSONObject().put("id", String.valueOf(i + 1)).put("emails", a.emails.get(i)));
                    }
                }
            }
            return ok().put("acnt_emails", list);
        });
        register("postHelp", r -> ok());
        register("getUpdates", r -> ok());
        register("syncAllProfile", r -> syncProfiles(r));
        register("syncAllProfileInfo", r -> syncProfiles(r));
        register("getLanguageData", r -> ok().put("has_more_data", 0)
                .put(r.params.optString("table_name", "data"), new JSONArray()));
    }

    /** The profiles of an event changed after the stamp the app sends, all in one page. */
    JSONObject syncProfiles(Request r) throws JSONException {
        String since = r.params.optString("acnt_profiles", "");
        JSONArray list = new JSONArray();
        for (JSONObject p : profiles.values()) {
            if (since.isEmpty() || p.optString("modified").compareTo(since) > 0) {
                list.put(p);
            }
        }
        return ok().put("has_more_data", 0).put("profile", list);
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

    static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** Stores an uploaded file under uploads/ and answers its name. */
    String storeUpload(String base64, String ext) throws IOException {
        String name = "uploads/" + newId() + "." + ext;
        File f = new File(uploadDir, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), Base64.getMimeDecoder().decode(base64));
        return name;
    }
}
