/*
 * Stand-in for the vendor's API server (api.app-vendor.example), which can't be had here.
 * It listens on 127.0.0.1 only and works from its seed data (data.json beside this file: users,
 * the organisation, devices, exits and their services, rules, templates, meshes, orders, traffic
 * samples) and from what the app sends. Routes under /api/ follow the app's callers; outside /api/
 * it serves the legal pages, placeholder images, the real-name link and the diagnostics targets.
 * ApiServer.start(port) (0 = a free port) or standalone: java apiserver.ApiServer [port].
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class ApiServer {
    private record Reply(int code, String type, byte[] body) {}

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "api-stand-in"); t.setDaemon(true); return t; });
    private final JSONObject db;
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> tokens = new HashMap<>();  // access token -> user
    private final Map<String, String> sessions = new HashMap<>();    // "uid/uuid" -> device session issued at login
    private final Map<String, JSONObject> tickets = new HashMap<>(); // real-name ticket -> user
    private final SecureRandom random = new SecureRandom();
    private long seq;                                                // activation order of devices

    private ApiServer(int port) throws IOException {
        db = parse(load());
        for (JSONObject d : list("devices")) if (active(d)) set(d, "seq", ++seq);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static ApiServer start(int port) throws IOException { return new ApiServer(port); }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** "METHOD path" of each request: API paths relative to /api/, other paths with their leading "/"; a query is kept. */
    public List<String> requests() { return new ArrayList<>(log); }

    /** The stand-in's live data, for a test that changes the server's side between requests. */
    public JSONObject data() { return db; }

    public static void main(String[] args) throws IOException {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in at " + s.baseUrl() + "api/ (admin@corp.example, member@corp.example, full@corp.example; password Passw0rd!)");
    }

    private static String load() throws IOException {
        InputStream in = ApiServer.class.getResourceAsStream("data.json");
        if (in == null) in = Files.newInputStream(Path.of(System.getProperty("apiserver.data", "stubs/apiserver/data.json")));
        try (InputStream i = in) { return new String(i.readAllBytes(), UTF_8); }
    }

    // ---- plumbing (Android's JSONException is checked: it is wrapped once here) ----

    private static JSONObject parse(String s) { try { return new JSONObject(s); } catch (Exception e) { throw new IllegalArgumentException(e); } }
    private static JSONObject set(JSONObject o, String k, Object v) { try { return o.put(k, v); } catch (Exception e) { throw new IllegalArgumentException(e); } }
    private static JSONObject obj(Object... kv) { JSONObject o = new JSONObject(); for (int i = 0; i < kv.length; i += 2) set(o, (String) kv[i], kv[i + 1]); return o; }
    private static JSONObject copy(JSONObject o) { return parse(o.toString()); }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String m = ex.getRequestMethod(), raw = ex.getRequestURI().getRawPath(), q = ex.getRequestURI().getRawQuery();
            boolean api = raw.startsWith("/api/");
            String p = api ? raw.substring(5) : raw;
            log.add(m + " " + p + (q == null ? "" : "?" + q));
            Reply r;
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), UTF_8), type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                JSONObject in = type.contains("json") && !body.isBlank() ? parse(body) : form(type.contains("form-urlencoded") ? body : "", new JSONObject());
                form(q == null ? "" : q, in);
                synchronized (this) { r = api ? api(m, p, in, ex) : site(p, in, ex); }
            } catch (Exception e) {
                r = json(500, obj("status", "error", "msg", "服务端异常：" + e));
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            boolean head = m.equals("HEAD");
            ex.sendResponseHeaders(r.code, head ? -1 : r.body.length);
            if (!head) ex.getResponseBody().write(r.body);
        } finally {
            ex.close();
        }
    }

    private static JSONObject form(String s, JSONObject o) {
        for (String kv : s.split("&")) if (!kv.isEmpty()) {
            int i = kv.indexOf('=');
            set(o, URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return o;
    }

    private static Reply json(int code, JSONObject o) { return new Reply(code, "application/json; charset=utf-8", o.toString().getBytes(UTF_8)); }
    private static Reply ok(Object data) { return json(200, obj("status", "success", "data", data)); }
    private static Reply done(String message) { return json(200, obj("status", "success", "message", message)); }
    private static Reply fail(int code, String msg) { return json(code, obj("status", "error", "msg", msg)); }
    private static Reply meshFail(int code, String reason) { return json(code, obj("status", "error", "reason", reason)); }

    private static List<JSONObject> items(JSONArray a) { List<JSONObject> l = new ArrayList<>(); for (int i = 0; i < a.length(); i++) l.add(a.optJSONObject(i)); return l; }
    private static List<String> strings(JSONArray a) { List<String> l = new ArrayList<>(); for (int i = 0; i < a.length(); i++) l.add(a.optString(i)); return l; }
    private List<JSONObject> list(String key) { return items(db.optJSONArray(key)); }
    private JSONObject find(String key, String id) { for (JSONObject o : list(key)) if (o.optString("id").equals(id)) return o; return null; }
    private static boolean active(JSONObject d) { return d.optString("status").equals("active"); }
    private static boolean admin(JSONObject u) { return strings(u.optJSONArray("roles")).contains("admin"); }
    private static boolean member(JSONObject mesh, JSONObject u) { return strings(mesh.optJSONArray("members")).contains(u.optString("id")); }

    private String hex(int bytes) { byte[] b = new byte[bytes]; random.nextBytes(b); return HexFormat.of().formatHex(b); }

    // ---- /api/ ----

    private Reply api(String m, String p, JSONObject in, HttpExchange ex) throws Exception {
        if (m.equals("POST") && p.equals("user/login")) return login(in);
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization")), token = auth.substring(auth.indexOf(' ') + 1).trim();
        JSONObject u = tokens.get(token);
        if (u == null) return json(401, obj("message", "Unauthenticated."));
        String ip = ex.getRemoteAddress().getAddress().getHostAddress(), uid = u.optString("id");
        String[] s = p.split("/");
        switch (m + " " + p) {
            case "GET user/userinfo": {
                JSONObject user = new JSONObject(), sales = copy(db.optJSONObject("sales"));
                for (String k : new String[]{"id", "name", "email", "phone", "app_count", "saas_rule_only", "upload_limit", "download_limit"}) set(user, k, u.opt(k));
                for (String k : new String[]{"qrcode", "avatar"}) set(sales, k, baseUrl() + sales.optString(k));
                return json(200, obj("user", user, "organizations", new JSONArray().put(db.optJSONObject("org")), "roles", u.optJSONArray("roles"),
                        "face_verified", u.optBoolean("face_verified"), "sales", obj("profile", sales)));
            }
            case "POST user/logout": tokens.remove(token); return done("已退出登录");
            case "GET user/face-verify": {
                String t = hex(12);
                tickets.put(t, u);
                return ok(obj("url", baseUrl() + "verify/" + t));
            }
            case "POST app/devices/update": return deviceUpdate(u, in, ip);
            case "POST app/devices/check": {
                JSONObject d = device(u, in.optString("uuid"));
                if (d == null) return json(200, obj("status", "success", "message", "未查询到设备信息", "cur_count", rank(u, null)));
                set(d, "ip", ip);
                return json(200, obj("status", "success", "message", "查询成功", "cur_count", rank(u, d),
                        "data", obj("uuid", d.optString("uuid"), "name", d.optString("name"), "os", d.optString("os"), "status", d.optString("status"))));
            }
            case "GET app/devices": {
                JSONArray a = new JSONArray();
                for (boolean on : new boolean[]{true, false}) for (JSONObject d : devices(u)) if (active(d) == on) {
                    JSONObject v = copy(d);
                    for (String k : new String[]{"user", "seq", "app_version"}) v.remove(k);
                    a.put(v);
                }
                return ok(a);
            }
            case "POST app/devices/logout": {
                JSONObject d = device(u, in.optString("uuid"));
                if (d == null) return fail(404, "设备不存在");
                set(d, "status", "offline").remove("seq");
                sessions.remove(uid + "/" + d.optString("uuid"));
                return done("设备已下线");
            }
            case "GET app/exits": return ok(exits());
            case "POST app/rules/template": case "POST app/rules/template/site": {
                JSONArray a = new JSONArray();
                for (JSONObject t : list("templates")) if (t.optBoolean("site") == p.endsWith("/site"))
                    a.put(obj("id", t.optInt("id"), "name", t.optString("name"), "content_flow", db.optString("flow")
                            .replace("$outbounds", t.optBoolean("site") ? "{main_proxy}," : "{pop_proxy},{main_proxy},").replace("$final", t.optString("final"))));
                return ok(a);
            }
            case "GET app/mesh": return meshes(u, in.optString("device_uuid"));
            case "GET info/dashboard/": case "GET info/dashboard": {
                if (!admin(u)) return fail(403, "当前账号无企业统计权限");
                List<String> cpe = new ArrayList<>();
                for (JSONObject o : list("orders")) for (String sn : strings(o.optJSONArray("cpe"))) if (!cpe.contains(sn)) cpe.add(sn);
                return ok(obj("cpe_count", cpe.size(), "user_count", list("users").size(), "order_count", list("orders").size()));
            }
            case "GET Saas/app-network-stats": return admin(u) ? stats(in.optString("period")) : fail(403, "当前账号无企业统计权限");
            case "GET orders/": case "GET orders": return admin(u) ? orders(in.optInt("page", 1), in.optInt("per_page", 10)) : fail(403, "企业服务仅组织管理员可查看");
        }
        if (m.equals("GET") && p.startsWith("app/node/info/") && s.length == 4) return node(s[3]);
        if (m.equals("GET") && s.length == 3 && s[0].equals("Saas") && s[2].equals("rules")) {
            JSONObject o = usable().get(s[1]);
            return o == null ? fail(404, "服务不存在或不可用") : ok(o.optJSONArray("rules"));
        }
        if (m.equals("GET") && s.length == 2 && s[0].equals("rules")) {
            JSONObject r = find("rules", s[1]);
            if (r == null) return fail(404, "规则不存在");
            JSONObject o = set(copy(r), "status", "success");
            if (!r.optString("image").isEmpty()) set(o, "image", baseUrl() + r.optString("image"));
            return json(200, o);
        }
        if (m.equals("POST") && s.length == 4 && p.startsWith("app/mesh/") && s[3].equals("enroll")) return enroll(u, s[2], in.optString("device_uuid"));
        return fail(404, "接口不存在");
    }

    private Reply login(JSONObject in) throws Exception {
        String email = in.optString("email").trim(), phone = in.optString("phone").trim(), pw = in.optString("password");
        if ((email.isEmpty() && phone.isEmpty()) || pw.isEmpty()) return json(422, obj("error", "请输入账号和密码"));
        JSONObject u = null;
        for (JSONObject x : list("users")) if (email.isEmpty() ? x.optString("phone").equals(phone) : x.optString("email").equalsIgnoreCase(email)) u = x;
        String hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(pw.getBytes(UTF_8)));
        if (u == null || !u.optString("password_sha256").equals(hash)) return json(401, obj("error", "账号或密码错误"));
        String token = hex(20), uuid = in.optString("uuid"), session = hex(16);
        tokens.put(token, u);
        JSONObject r = obj("token_type", "Bearer", "access_token", token, "expires_in", 7200);
        if (!uuid.isEmpty()) {
            sessions.put(u.optString("id") + "/" + uuid, session);
            set(r, "device", obj("uuid", uuid, "token", session));
        }
        return json(200, r);
    }

    // ---- devices ----

    private List<JSONObject> devices(JSONObject u) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject d : list("devices")) if (d.optString("user").equals(u.optString("id"))) l.add(d);
        return l;
    }

    private JSONObject device(JSONObject u, String uuid) {
        for (JSONObject d : devices(u)) if (d.optString("uuid").equals(uuid)) return d;
        return null;
    }

    /** Active devices of the user activated before d (all of them when d is null or offline): the first app_count are within the limit. */
    private int rank(JSONObject u, JSONObject d) {
        int n = 0;
        for (JSONObject x : devices(u)) if (active(x) && x != d && (d == null || !active(d) || x.optLong("seq") < d.optLong("seq"))) n++;
        return n;
    }

    /** Registers the device (kept even over the limit, so it shows in the device list); answers code 0, or an error code and message. */
    private Reply deviceUpdate(JSONObject u, JSONObject in, String ip) {
        String uuid = in.optString("uuid");
        if (uuid.isEmpty()) return json(422, obj("code", 422, "message", "缺少设备标识"));
        if (!in.optString("token").equals(sessions.get(u.optString("id") + "/" + uuid))) return json(200, obj("code", 4010, "message", "设备会话无效，请重新登录"));
        JSONObject d = device(u, uuid);
        if (d == null) db.optJSONArray("devices").put(d = obj("user", u.optInt("id"), "uuid", uuid, "status", "offline"));
        set(set(set(set(d, "os", in.optString("os")), "name", in.optString("name")), "app_version", in.optString("app_version")), "ip", ip);
        if (!active(d)) set(set(d, "status", "active"), "seq", ++seq);
        int rank = rank(u, d), limit = u.optInt("app_count");
        if (limit > 0 && rank >= limit) return json(200, obj("code", 4031, "message", "登录设备已达上限（" + limit + " 台），请在登录设备中下线不用的设备", "cur_count", rank));
        return json(200, obj("code", 0, "message", "设备信息已更新", "cur_count", rank));
    }

    // ---- services (orders), exits ----

    /** Acceleration services that can be used now: active or trial. */
    private Map<String, JSONObject> usable() {
        Map<String, JSONObject> m = new LinkedHashMap<>();
        for (JSONObject o : list("orders")) if (o.optString("kind").equals("edge") && o.optString("status").matches("active|trial")) m.put(o.optString("id"), o);
        return m;
    }

    private List<JSONObject> servicesOf(String exit) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : usable().values()) if (strings(o.optJSONArray("exits")).contains(exit)) l.add(o);
        return l;
    }

    private JSONArray exits() {
        JSONArray a = new JSONArray();
        for (JSONObject e : list("exits")) {
            List<JSONObject> sv = servicesOf(e.optString("id"));
            if (sv.isEmpty()) continue;
            JSONArray ids = new JSONArray(), nicks = new JSONArray(), plans = new JSONArray(), bw = new JSONArray();
            for (JSONObject o : sv) { ids.put(o.optString("id")); nicks.put(o.optString("nickname")); plans.put(o.optString("plan")); bw.put(o.optString("bandwidth")); }
            a.put(obj("id", e.optInt("id"), "type", e.optString("type"), "name", e.optString("name"), "country", e.optString("country"),
                    "saas_id", ids, "saas_nicknames", nicks, "saas_plan_name", plans, "saas_plan_bandwidth", bw));
        }
        return a;
    }

    private Reply node(String id) {
        JSONObject e = find("exits", id);
        List<JSONObject> sv = e == null ? List.of() : servicesOf(id);
        if (sv.isEmpty()) return fail(404, "出口不存在或已不属于可用服务");
        JSONArray saas = new JSONArray();
        for (JSONObject o : sv) saas.put(obj("id", o.optString("id"), "name", o.optString("nickname"), "end_date", o.optString("end_date"), "app_match", o.optInt("app_match"),
                "ifchain", o.optBoolean("ifchain"), "rule_ids", o.optJSONArray("rules"), "proxy_connection", o.optJSONObject("pop")));
        return ok(set(copy(e), "saas", saas));
    }

    // ---- meshes (orders of kind mesh) ----

    private Reply meshes(JSONObject u, String uuid) {
        if (uuid.isEmpty()) return meshFail(422, "device_mismatch");
        JSONArray a = new JSONArray();
        String org = db.optJSONObject("org").optString("name");
        for (JSONObject x : list("meshes")) {
            if (!member(x, u)) continue;
            JSONObject o = find("orders", x.optString("order")), en = x.optJSONObject("enrolled");
            JSONObject v = obj("order_id", o.optInt("id"), "name", org + " · " + o.optString("nickname"), "service_name", o.optString("nickname"), "organization_name", org,
                    "status", o.optString("status"), "enrolled", en.has(uuid), "control_url", baseUrl() + "mesh/", "magic_dns_suffix", x.optString("suffix"),
                    "routes", x.optJSONArray("routes"), "exit_nodes", x.optJSONArray("exit_nodes"), "dns", x.optJSONObject("dns"));
            if (en.has(uuid)) set(v, "mesh_ip", en.optString(uuid));
            a.put(v);
        }
        return json(200, obj("status", "success", "meshes", a));
    }

    private Reply enroll(JSONObject u, String order, String uuid) {
        JSONObject x = null, d = device(u, uuid);
        for (JSONObject m : list("meshes")) if (m.optString("order").equals(order)) x = m;
        if (x == null) return meshFail(404, "mesh_unavailable");
        if (!member(x, u)) return meshFail(403, "not_member");
        if (!find("orders", order).optString("status").matches("active|trial")) return meshFail(409, "order_inactive");
        if (d == null || !active(d)) return meshFail(409, "device_mismatch");
        if (u.optInt("app_count") > 0 && rank(u, d) >= u.optInt("app_count")) return meshFail(409, "device_limit");
        JSONObject en = x.optJSONObject("enrolled");
        if (!en.has(uuid) && en.length() >= x.optInt("terminal_limit")) return meshFail(409, "terminal_limit");
        int n = 10;
        while (!en.has(uuid) && en.toString().contains("\"100.64.0." + n + "\"")) n++;
        if (!en.has(uuid)) set(en, uuid, "100.64.0." + n);
        String slug = d.optString("name").toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        return json(200, obj("status", "success", "auth_key", "wfkey-" + hex(16), "mesh_ip", en.optString(uuid), "control_url", baseUrl() + "mesh/",
                "hostname", "wf-" + (slug.isEmpty() ? "device" : slug) + "-" + uuid.substring(0, Math.min(8, uuid.length())).toLowerCase()));
    }

    // ---- organisation ----

    /** Bandwidth summed over the services' samples (B/s): 1day every sample of the last 24 h, 1week/1month daily averages. */
    private Reply stats(String period) {
        int days = period.equals("1day") ? 1 : period.equals("1week") ? 7 : period.equals("1month") ? 30 : 0;
        if (days == 0) return fail(422, "不支持的统计周期");
        JSONObject t = db.optJSONObject("traffic"), series = t.optJSONObject("series");
        ZonedDateTime now = ZonedDateTime.now(), tomorrow = now.toLocalDate().plusDays(1).atStartOfDay(now.getZone());
        ZonedDateTime from = days == 1 ? now.minusHours(24) : tomorrow.minusDays(days);
        DateTimeFormatter f = DateTimeFormatter.ofPattern(days == 1 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd");
        Map<String, double[]> buckets = new LinkedHashMap<>();
        for (int i = series.optJSONObject(series.keys().next()).optJSONArray("up").length() - 1; i >= 0; i--) {
            // sample i was taken (i + 1) steps before the end of today
            ZonedDateTime at = tomorrow.minusHours((long) t.optInt("step_hours") * (i + 1));
            if (at.isAfter(now) || (days == 1 ? !at.isAfter(from) : at.isBefore(from))) continue;
            double[] b = buckets.computeIfAbsent(at.format(f), k -> new double[3]);
            for (Iterator<String> k = series.keys(); k.hasNext(); ) {
                JSONObject s = series.optJSONObject(k.next());
                b[0] += s.optJSONArray("up").optDouble(i) * 12500;
                b[1] += s.optJSONArray("down").optDouble(i) * 12500;
            }
            b[2]++;
        }
        JSONArray a = new JSONArray();
        for (Map.Entry<String, double[]> b : buckets.entrySet()) {
            double[] v = b.getValue();
            a.put(obj("time_point", b.getKey(), "total_upload_speed", Math.round(v[0] / v[2]), "total_download_speed", Math.round(v[1] / v[2])));
        }
        return ok(a);
    }

    private Reply orders(int page, int per) {
        per = Math.max(1, Math.min(per, 100));
        page = Math.max(page, 1);
        List<JSONObject> all = list("orders");
        JSONArray items = new JSONArray();
        for (JSONObject o : all.subList(Math.min(all.size(), (page - 1) * per), Math.min(all.size(), page * per))) {
            JSONArray proxies = new JSONArray(), cpe = new JSONArray();
            for (String e : strings(o.optJSONArray("exits"))) proxies.put(obj("id", Integer.parseInt(e), "name", find("exits", e).optString("name")));
            for (String sn : strings(o.optJSONArray("cpe"))) cpe.put(obj("sn", sn));
            items.put(obj("id", o.optInt("id"), "nickname", o.optString("nickname"), "plan", obj("name", o.optString("plan")), "type", o.optString("kind"),
                    "status", o.optString("status"), "additional_params", obj("bandwidth", o.optString("bandwidth")), "proxy_info", proxies, "cpe_info", cpe,
                    "start_date", o.optString("start_date"), "end_date", o.optString("end_date")));
        }
        return ok(obj("items", items, "total", all.size(), "per_page", per, "current_page", page, "last_page", Math.max(1, (all.size() + per - 1) / per)));
    }

    // ---- outside /api/ ----

    private Reply site(String p, JSONObject in, HttpExchange ex) {
        String[] s = (p + "/-").split("/");
        String name = s[2].replace(".html", ""), ip = ex.getRemoteAddress().getAddress().getHostAddress();
        JSONObject page = db.optJSONObject("pages").optJSONObject(name), sales = db.optJSONObject("sales");
        if (s[1].equals("legal") && page != null) {
            StringBuilder b = new StringBuilder();
            for (String line : strings(page.optJSONArray("body"))) b.append("<p>").append(esc(line)).append("</p>");
            if (name.equals("support")) b.append("<p>支持人员：").append(esc(sales.optString("nickname") + " " + sales.optString("profile_phone"))).append("</p>");
            return html(200, page.optString("title"), b.toString());
        }
        if (s[1].equals("verify")) {
            JSONObject u = tickets.remove(s[2]);
            if (u == null) return html(404, "实名认证", "<p>认证链接无效或已使用。</p>");
            set(u, "face_verified", true);
            return html(200, "实名认证", "<p>" + esc(u.optString("name")) + "，实名认证已完成，请返回应用。</p>");
        }
        if (s[1].equals("assets") && p.endsWith(".png")) return new Reply(200, "image/png", PNG);
        if (s[1].equals("diag")) {
            if (s[2].contains("ipify")) return in.optString("format").equals("json") ? json(200, obj("ip", ip)) : new Reply(200, "text/plain", ip.getBytes(UTF_8));
            if (s[2].contains("edge")) return html(200, "edge check", "<p>ok</p>");
            if (s[2].contains("github")) return new Reply(200, "image/png", PNG);
        }
        return html(404, "404", "<p>Not found</p>");
    }

    private static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    private static Reply html(int code, String title, String body) {
        return new Reply(code, "text/html; charset=utf-8", ("<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(UTF_8));
    }

    /** The placeholder for every image: a 16x16 PNG of one solid blue. */
    private static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mPI7j9JEmIY1TCqYfhqAABlfsMQ/HwhlQAAAABJRU5ErkJggg==");
}
