// Stand-in for the app's back-end: one in-memory store behind every host name the app calls
// (stubs/server/hosts maps them to 127.0.0.1), on 127.0.0.1:443 (TLS) and 127.0.0.1:80.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    static class User { int id; String email, pass, birthDate, gender; }
    static class App { int id; String uuid, fbId; }
    static class Rec { int id, cwd; Integer userId; String appUuid, cwdNote; long ts; JsonObject json; }
    static class Member { String group, key, username; }

    private static HttpServer http;
    private static HttpsServer https;
    private static ExecutorService pool;

    private static List<User> users;
    private static List<App> apps;
    private static List<Rec> recs;
    private static List<Member> members;
    private static Map<Integer, Map<String, String>> progress;
    private static List<Map<String, String>> preorders;

    /** Starts both listeners with an empty store; does nothing while already running. */
    public static synchronized void start(File keystore, String password) throws Exception {
        if (http != null) {
            return;
        }
        char[] pw = password.toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        users = new ArrayList<>();
        apps = new ArrayList<>();
        recs = new ArrayList<>();
        members = new ArrayList<>();
        progress = new HashMap<>();
        preorders = new ArrayList<>();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        for (HttpServer s : new HttpServer[] {https, http}) {
            s.createContext("/", Backend::handle);
            s.setExecutor(pool);
            s.start();
        }
    }

    /** Stops both listeners and drops the store; does nothing when not running. */
    public static synchronized void stop() {
        if (http == null) {
            return;
        }
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
        http = null;
        https = null;
    }

    /** Arguments: keystore file, its password. */
    public static void main(String[] args) throws Exception {
        start(new File(args[0]), args[1]);
        System.out.println("back-end stand-in listening on 127.0.0.1:443 and :80");
    }

    private static void handle(HttpExchange ex) throws java.io.IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> p = form(query == null ? "" : query);
        p.putAll(form(body));
        String type = "text/plain";
        String out;
        int status = 200;
        try {
            synchronized (Backend.class) {
                switch (ex.getRequestURI().getPath()) {
                    case "/crowdsourcing/user.php": out = user(p) + "\n"; break; // a line, as a script echoes it
                    case "/crowdsourcing/data.php": out = sync(p); type = "application/json"; break;
                    case "/crowdsourcing/e4euser.php":
                        if (ex.getRequestMethod().equals("GET")) {
                            out = profile(p);
                            type = "application/json";
                        } else {
                            out = p.containsKey("app_uuid") ? appId(p) : updateProfile(p);
                        }
                        break;
                    case "/crowdsourcing/e4edata.php": out = data(p); break;
                    case "/service/scoring.php": out = scoring(p); type = "application/json"; break;
                    case "/service/groups.php": out = join(p); type = "application/json"; break;
                    case "/service/userprogress.php": out = progress(p); break;
                    case "/service/preorder.php": out = preorder(p, body); break;
                    case "/crowdsourcing/index.php": out = p.containsKey("id") ? analysisPage(p) : crowdsourcingPage(p); type = "text/html"; break;
                    case "/groups/": out = groupsPage(p); type = "text/html"; break;
                    case "/json/": out = geo(ex.getRemoteAddress().getAddress()); type = "application/json"; break;
                    default: out = "not found"; status = 404;
                }
            }
        } catch (Exception e) {
            out = "Error: " + e;
            status = 500;
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }

    // ---- accounts: reset (2), login (6), register (7) ----
    private static String user(Map<String, String> p) {
        String email = p.getOrDefault("email", "").trim();
        String pass = p.getOrDefault("pass", "");
        User u = userByMail(email);
        switch (p.getOrDefault("action", "")) {
            case "2":
                return u != null ? "codesent" : "mailnotexist";
            case "6":
                if (email.isEmpty() || pass.isEmpty()) return "-2";
                return u != null && u.pass.equals(pass) ? String.valueOf(u.id) : "-1";
            case "7":
                if (email.isEmpty() || pass.isEmpty()) return "-2";
                if (u != null) return "-1";
                u = new User();
                u.id = users.size() + 1;
                u.email = email;
                u.pass = pass;
                setProfile(u, p);
                users.add(u);
                return String.valueOf(u.id);
            default:
                return "0B";
        }
    }

    private static void setProfile(User u, Map<String, String> p) {
        String date = p.getOrDefault("date", "");
        String gender = p.getOrDefault("gender", "");
        u.birthDate = date.matches("\\d{4}-\\d{2}-\\d{2}") ? date : null;
        u.gender = gender.equals("1") || gender.equals("2") ? gender : null;
    }

    private static String profile(Map<String, String> p) {
        JsonArray list = new JsonArray();
        User u = userById(num(p.get("user_id")));
        if (u != null) {
            JsonObject o = new JsonObject();
            o.addProperty("id", u.id);
            o.addProperty("email", u.email);
            o.addProperty("birthDate", u.birthDate);
            o.addProperty("gender", u.gender);
            o.addProperty("age", u.birthDate == null ? null
                    : (Number) Period.between(LocalDate.parse(u.birthDate), LocalDate.now()).getYears());
            JsonObject w = new JsonObject();
            w.add("user", o);
            list.add(w);
        }
        JsonObject res = new JsonObject();
        res.add("users", list);
        return res.toString();
    }

    private static String updateProfile(Map<String, String> p) {
        User u = auth(p);
        if (u == null) return "-1";
        setProfile(u, p);
        return "1";
    }

    /** Installation id for app_uuid (firebaseid kept): the same id for the same uuid. */
    private static String appId(Map<String, String> p) {
        App a = appByUuid(p.get("app_uuid"));
        if (a == null) {
            a = new App();
            a.id = apps.size() + 1;
            a.uuid = p.get("app_uuid");
            apps.add(a);
        }
        a.fbId = p.get("firebaseid");
        return String.valueOf(a.id);
    }

    // ---- records: upload (1), crowdsource (2), is crowdsourced (3), un-crowdsource (4); sync ----
    private static String data(Map<String, String> p) {
        if (p.getOrDefault("action", "").equals("1")) {
            return upload(p.get("data"));
        }
        Rec r = recById(num(p.get("record")));
        switch (p.getOrDefault("action", "")) {
            case "2":
                if (r == null) return "0";
                r.cwd = 1;
                r.cwdNote = p.get("note");
                return "1";
            case "3":
                return r != null && r.cwd == 1 ? "1" : "0";
            case "4":
                if (r == null) return "0";
                r.cwd = 0;
                return "1";
            default:
                return "0B";
        }
    }

    private static String upload(String data) {
        JsonObject j = JsonParser.parseString(data).getAsJsonObject();
        String uuid = str(j, "app_uuid");
        long ts = j.has("ts") ? j.get("ts").getAsLong() : 0;
        Rec r = null;
        for (Rec x : recs) {
            if (x.ts == ts && String.valueOf(x.appUuid).equals(String.valueOf(uuid))) r = x;
        }
        if (r == null) {
            r = new Rec();
            r.id = recs.size() + 1;
            recs.add(r);
        }
        User owner = userById((int) num(j, "user", 0));
        r.userId = owner == null ? null : owner.id;
        r.appUuid = uuid;
        r.ts = ts;
        r.json = j;
        if (num(j, "cwd", 0) == 1) r.cwd = 1;
        return String.valueOf(r.id);
    }

    /** Fields per record: id, ts, hr, rmssd, activity (1..5), note, happiness, heartbeats_timestamps, cwd. */
    private static String sync(Map<String, String> p) {
        JsonArray list = new JsonArray();
        int uid = num(p.get("user_id"));
        recs.stream().filter(r -> r.userId != null && r.userId == uid).sorted((a, b) -> Long.compare(a.ts, b.ts)).forEach(r -> {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            for (String k : new String[] {"ts", "hr", "rmssd", "activity", "note", "happiness", "heartbeats_timestamps"}) {
                if (r.json.has(k)) o.add(k, r.json.get(k));
            }
            o.addProperty("cwd", r.cwd);
            list.add(o);
        });
        JsonObject res = new JsonObject();
        res.add("records", list);
        return res.toString();
    }

    /** Mid-rank percentile of the posted hr (lower is better) and hrv (higher is better) among the
     * stored records of the same activity (all records when there are none), the posted values included. */
    private static String scoring(Map<String, String> p) {
        int act = num(p.get("activity")) + 1;
        double hr = Double.parseDouble(p.get("hr")), hrv = Double.parseDouble(p.get("hrv"));
        List<Rec> cohort = new ArrayList<>();
        for (Rec r : recs) if (num(r.json, "activity", 2) == act) cohort.add(r);
        if (cohort.isEmpty()) cohort = recs;
        double wHr = 0.5, wHrv = 0.5;
        for (Rec r : cohort) {
            double h = num(r.json, "hr", 0), v = num(r.json, "rmssd", 0);
            wHr += h > hr ? 1 : h == hr ? 0.5 : 0;
            wHrv += v < hrv ? 1 : v == hrv ? 0.5 : 0;
        }
        JsonObject res = new JsonObject();
        res.addProperty("score_hr", (float) (100 * wHr / (cohort.size() + 1)));
        res.addProperty("score_hrv", (float) (100 * wHrv / (cohort.size() + 1)));
        res.addProperty("n", cohort.size());
        return res.toString();
    }

    // ---- groups, progress, pre-order ----
    private static String join(Map<String, String> p) {
        String group = p.getOrDefault("join", "").trim(), name = p.getOrDefault("username", "").trim();
        String key = memberKey(p);
        JsonObject res = new JsonObject();
        if (key == null) {
            res.addProperty("error", "Unknown user");
            return res.toString();
        }
        if (group.isEmpty() || name.isEmpty()) {
            res.addProperty("error", "Group and username are required");
            return res.toString();
        }
        Member m = null;
        for (Member x : members) {
            if (!x.group.equals(group)) continue;
            if (x.key.equals(key)) m = x;
            else if (x.username.equalsIgnoreCase(name)) {
                res.addProperty("error", "Username taken");
                return res.toString();
            }
        }
        if (m == null) {
            m = new Member();
            m.group = group;
            m.key = key;
            members.add(m);
        }
        m.username = name;
        res.addProperty("ok", true);
        res.addProperty("group", group);
        res.addProperty("username", name);
        return res.toString();
    }

    private static String progress(Map<String, String> p) {
        App a = appById(num(p.get("id")));
        if (a == null) return "0";
        progress.put(a.id, p);
        return "1";
    }

    private static String preorder(Map<String, String> p, String body) {
        int m = body.indexOf("&message=");
        p.put("message", m < 0 ? "" : body.substring(m + 9));
        if (!p.getOrDefault("email", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "error: invalid email";
        preorders.add(p);
        return "success";
    }

    // ---- pages ----
    private static String analysisPage(Map<String, String> p) {
        Rec r = recById(num(p.get("id")));
        if (r == null) return page("Record not found", "");
        StringBuilder t = new StringBuilder("<table>");
        row(t, "recorded", Instant.ofEpochMilli(r.ts).toString());
        row(t, "crowdsourced", r.cwd == 1 ? "yes" : "no");
        for (Map.Entry<String, JsonElement> e : r.json.entrySet()) {
            if (e.getValue().isJsonPrimitive()) row(t, e.getKey(), e.getValue().getAsString());
        }
        return page("Record " + r.id, t.append("</table>").toString());
    }

    private static String crowdsourcingPage(Map<String, String> p) {
        User u = p.containsKey("email") ? auth(p) : null;
        String uuid = p.get("appuuid");
        StringBuilder t = new StringBuilder("<script>var isHistoryModalOpen = false;</script><p>")
                .append(esc(u != null ? u.email : "Guest")).append("</p><h2>Crowdsourced records</h2><ul>");
        for (int i = recs.size() - 1; i >= 0; i--) {
            if (recs.get(i).cwd == 1) recItem(t, recs.get(i), recs.get(i).cwdNote);
        }
        t.append("</ul><h2>My records</h2><ul>");
        for (Rec r : recs) {
            if (u != null ? r.userId != null && r.userId == u.id : uuid != null && uuid.equals(r.appUuid)) recItem(t, r, str(r.json, "note"));
        }
        return page("Crowdsourcing", t.append("</ul>").toString());
    }

    private static String groupsPage(Map<String, String> p) {
        String key = memberKey(p);
        if (key == null) return page("Groups", "<p>Unknown user</p>");
        StringBuilder t = new StringBuilder();
        for (Member m : members) {
            if (!m.key.equals(key)) continue;
            t.append("<h2>").append(esc(m.group)).append("</h2><p>You: ").append(esc(m.username)).append("</p><ul>");
            for (Member o : members) if (o.group.equals(m.group)) t.append("<li>").append(esc(o.username)).append("</li>");
            t.append("</ul>");
        }
        return page("Groups", t.length() == 0 ? "<p>No groups joined</p>" : t.toString());
    }

    /** ip-api form, computed from the client address (no address database: unknown region "ZZ"). */
    private static String geo(InetAddress a) {
        JsonObject o = new JsonObject();
        o.addProperty("status", "success");
        // The real ip-api service looks the address up and returns its country, country code, city
        // and coordinates. Here the country only separates loopback and site-local addresses from
        // all others, the city field holds the host name from a reverse lookup, and lat and lon
        // are always 0.0.
        o.addProperty("country", a.isLoopbackAddress() || a.isSiteLocalAddress() ? "Local network" : "Unknown");
        o.addProperty("countryCode", "ZZ");
        o.addProperty("city", a.getCanonicalHostName());
        o.addProperty("lat", 0.0);
        o.addProperty("lon", 0.0);
        o.addProperty("query", a.getHostAddress());
        return o.toString();
    }

    private static void recItem(StringBuilder t, Rec r, String note) {
        t.append("<li>#").append(r.id).append(' ').append(Instant.ofEpochMilli(r.ts)).append(" HR ").append((long) num(r.json, "hr", 0))
                .append(" bpm, rMSSD ").append((long) num(r.json, "rmssd", 0)).append(" ms ").append(esc(note == null ? "" : note)).append("</li>");
    }

    private static void row(StringBuilder t, String k, String v) {
        t.append("<tr><td>").append(esc(k)).append("</td><td>").append(esc(v)).append("</td></tr>");
    }

    private static String page(String title, String content) {
        return "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + content + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- lookups and parsing ----
    private static User auth(Map<String, String> p) {
        User u = userByMail(p.getOrDefault("email", "").trim());
        return u != null && u.pass.equals(p.get("pass")) ? u : null;
    }

    /** "u<user id>" by email/pass, else "a<app id>" by appid or appuuid; null when unknown. */
    private static String memberKey(Map<String, String> p) {
        if (p.containsKey("email")) {
            User u = auth(p);
            return u == null ? null : "u" + u.id;
        }
        App a = p.containsKey("appid") ? appById(num(p.get("appid"))) : appByUuid(p.get("appuuid"));
        return a == null ? null : "a" + a.id;
    }

    private static User userByMail(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private static User userById(int id) {
        return id > 0 && id <= users.size() ? users.get(id - 1) : null;
    }

    private static App appById(int id) {
        return id > 0 && id <= apps.size() ? apps.get(id - 1) : null;
    }

    private static App appByUuid(String uuid) {
        for (App a : apps) if (a.uuid.equals(uuid)) return a;
        return null;
    }

    private static Rec recById(int id) {
        return id > 0 && id <= recs.size() ? recs.get(id - 1) : null;
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double num(JsonObject j, String k, double def) {
        return j.has(k) && j.get(k).isJsonPrimitive() ? j.get(k).getAsDouble() : def;
    }

    private static String str(JsonObject j, String k) {
        return j.has(k) && j.get(k).isJsonPrimitive() ? j.get(k).getAsString() : null;
    }

    /** Form or query text; a value that is not valid URL encoding is kept as sent. */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i <= 0) continue;
            String v = kv.substring(i + 1);
            try {
                v = URLDecoder.decode(v, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                // raw text
            }
            m.putIfAbsent(kv.substring(0, i), v);
        }
        return m;
    }
}
