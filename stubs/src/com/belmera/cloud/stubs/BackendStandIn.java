// Stands in for the web backend behind every https://*.example URL of the app (amncloud/v1, app/v1, shop/v1) and its SMS gateway.
package com.belmera.cloud.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS server on 127.0.0.1:443 (certificate: ${test.tls.dir}/server.p12). Its state is loaded from
 * stubs/backend-data.json by reset(); every answer is computed from the request and that state.
 * A pool server is taken by a user ("player") through user/status "playing", and freed by
 * user/status "quit".
 */
public final class BackendStandIn {
    private static final String KEY = "belmera.backend.standin";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpServer server;
    private static JSONObject data;
    private static final Map<String, String> outbox = new HashMap<>();
    private static final Map<String, JSONObject> signUps = new HashMap<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static final Set<String> sessionIds = new HashSet<>();
    private static final Map<Integer, JSONObject> offered = new HashMap<>();

    private BackendStandIn() {}

    /** Starts the server once per class loader; a server left by another class loader is replaced. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        Object old = System.getProperties().get(KEY);
        if (old instanceof HttpServer) ((HttpServer) old).stop(0);
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.dir", "target/tls") + "/server.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", BackendStandIn::handle);
        s.start();
        server = s;
        System.getProperties().put(KEY, s);
        if (data == null) reset();
    }

    /** Restores the data file's state and forgets codes, sign-ups, uploads and sessions. */
    public static synchronized void reset() throws Exception {
        String path = System.getProperty("backend.data", "stubs/backend-data.json");
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        String ip = System.getProperty("streamhost.address", "127.0.0.1");
        int port = Integer.getInteger("streamhost.http.port", 47989);
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) servers.getJSONObject(i).put("ip", ip).put("port", port).put("player", 0);
        for (Iterator<String> it = data.optJSONObject("users").keys(); it.hasNext(); ) {
            JSONObject own = user(it.next()).optJSONObject("own_server");
            if (own != null) own.put("ip", ip).put("port", port);
        }
        outbox.clear();
        signUps.clear();
        files.clear();
        sessionIds.clear();
        offered.clear();
    }

    /** The last code "sent by SMS" to the phone, or null. */
    public static synchronized String lastCode(String phone) { return outbox.get(phone); }

    /** Live state: a user by key ("normal", "special", or the phone of a signed-up user). */
    public static synchronized JSONObject user(String key) { return data.optJSONObject("users").optJSONObject(key); }

    /** Live state as a whole (app_info, game_config, servers with their player, games, ui). */
    public static synchronized JSONObject data() { return data; }

    /** Stored upload or download bodies by URL path, e.g. "/uploads/selfie-1.mp4". */
    public static synchronized byte[] file(String path) { return files.get(path); }

    private static void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        byte[] raw = readAll(ex.getRequestBody());
        try {
            synchronized (BackendStandIn.class) {
                body = route(ex, raw);
            }
            if (body instanceof Object[]) {
                status = (Integer) ((Object[]) body)[0];
                body = ((Object[]) body)[1];
            }
        } catch (Exception e) {
            status = 400;
            body = err("bad_request", String.valueOf(e));
        }
        byte[] out = body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath();
        ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png"
                : body instanceof byte[] ? "application/octet-stream" : "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static Object route(HttpExchange ex, byte[] raw) throws Exception {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "https://" + (host == null ? "portal.example" : host.replaceAll(":.*", ""));
        if (path.startsWith("/img/")) return png(path);
        if (files.containsKey(path)) return files.get(path);
        String ep = path.replaceFirst("^/wp-json/[a-z]+/v1/", "");
        JSONObject in = raw.length > 0 && !ep.equals("upload-selfie") ? new JSONObject(new String(raw, StandardCharsets.UTF_8)) : new JSONObject();
        switch (ep) {
            case "app-info": {
                String v = data.getJSONObject("app_info").getString("version");
                String file = "/downloads/bazicloud-" + v + ".apk";
                files.put(file, ("stand-in apk " + v).getBytes(StandardCharsets.UTF_8));
                return ok().put("data", new JSONObject().put("version", v).put("download_link", base + file));
            }
            case "request-login-code": {
                if (byPhone(in.optString("phone")) == null) return new Object[]{404, err("user_not_found", "کاربری با این شماره یافت نشد")};
                sms(in.getString("phone"));
                return ok().put("message", "کد ورود ارسال شد");
            }
            case "verify-code": {
                String phone = in.optString("phone");
                if (!in.optString("code", "-").equals(outbox.get(phone))) return new Object[]{400, err("invalid_code", "کد وارد شده صحیح نیست")};
                outbox.remove(phone);
                JSONObject u = byPhone(phone);
                if (u == null) u = createUser(phone);
                return ok().put("user_id", u.getInt("user_id")).put("auth_token", u.getString("token"));
            }
            case "request-registration-code": {
                String phone = in.optString("phone");
                if (byPhone(phone) != null) return new Object[]{409, err("user_exists", "این شماره قبلا ثبت شده است")};
                for (String f : new String[]{"name", "family", "phone", "national_id", "birth_date", "verification_video_url"})
                    if (in.optString(f).isEmpty()) return new Object[]{400, err("missing_" + f, "اطلاعات ثبت نام ناقص است")};
                signUps.put(phone, in);
                sms(phone);
                return ok().put("message", "کد تایید ارسال شد");
            }
            case "upload-selfie": {
                byte[] video = multipartFile(ex.getRequestHeaders().getFirst("Content-Type"), raw);
                if (video == null || video.length == 0) return new Object[]{400, err("no_file", "فایلی دریافت نشد")};
                String file = "/uploads/selfie-" + (files.keySet().stream().filter(k -> k.startsWith("/uploads/")).count() + 1) + ".mp4";
                files.put(file, video);
                return ok().put("data", new JSONObject().put("url", base + file));
            }
        }
        JSONObject u = auth(ex);
        if (u == null) return new Object[]{401, err("invalid_token", "توکن نامعتبر است")};
        int uid = u.getInt("user_id");
        JSONObject cfg = data.getJSONObject("game_config");
        switch (ep) {
            case "dashboard":
                return ok().put("data", new JSONObject().put("username", u.optString("username")).put("phone", u.getString("phone"))
                        .put("coins", u.getInt("coins")).put("wallet_balance", u.getDouble("wallet_balance"))
                        .put("avatar_urls", images(base, "avatar-" + uid))
                        .put("age_verification_status", u.getString("age_verification_status"))
                        .put("verified_age_rating", u.getString("verified_age_rating"))
                        .put("advanced_settings", new JSONObject().put("advanced_options_enabled", u.getBoolean("advanced_options_enabled"))
                                .put("show_special_games", u.getBoolean("show_special_games"))));
            case "get-game-config":
                return ok().put("data", cfg);
            case "games":
                return games(base, null);
            case "ui-elements":
                return ok().put("data", uiElements(base, u));
            case "get-wallet-balance":
                return ok().put("balance", u.getDouble("wallet_balance")).put("coins", u.getInt("coins"));
            case "generate-autologin-token": {
                String t = token();
                u.put("autologin_token", t);
                return ok().put("token", t);
            }
            case "get-server-info": {
                if (u.has("own_server")) return ok().put("source", "user_meta").put("server", u.getJSONObject("own_server"));
                JSONObject mine = serverOf(uid);
                if (mine != null) return ok().put("source", "user_session").put("server", view(mine));
                JSONArray servers = data.getJSONArray("servers");
                boolean anyActive = false;
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject s = servers.getJSONObject(i);
                    anyActive |= s.optBoolean("active");
                    if (s.optBoolean("active") && s.getInt("player") == 0) {
                        offered.put(uid, s);
                        return ok().put("source", "server_pool").put("server", view(s));
                    }
                }
                return anyActive ? new Object[]{503, err("all_servers_busy", "ظرفیت سرورها تکمیل است")}
                        : new Object[]{503, err("no_active_servers", "سرور فعالی وجود ندارد")};
            }
            case "get-player-on-server": {
                JSONArray servers = data.getJSONArray("servers");
                int player = 0;
                for (int i = 0; i < servers.length(); i++) {
                    JSONObject s = servers.getJSONObject(i);
                    if (s.getString("ip").equals(in.optString("server_ip")) && s.getInt("player") != 0) player = s.getInt("player");
                }
                return ok().put("user_id", player);
            }
            case "user/status": {
                JSONObject mine = serverOf(uid);
                if ("quit".equals(in.optString("status"))) {
                    if (mine != null) mine.put("player", 0);
                } else if ("playing".equals(in.optString("status")) && mine == null) {
                    take(uid, in.optString("server_ip"));
                }
                return ok();
            }
            case "deduct-wallet":
            case "add-coins": {
                String sid = in.getString("session_id");
                if (!sessionIds.add(ep + ":" + sid)) return ok().put("message", "already_processed");
                if (ep.equals("add-coins")) {
                    u.put("coins", u.getInt("coins") + cfg.getInt("coins_per_minute"));
                    return ok().put("coins", u.getInt("coins"));
                }
                double cost = cfg.getInt("cost_per_minute");
                if (u.getDouble("wallet_balance") < cost) {
                    sessionIds.remove(ep + ":" + sid);
                    return new Object[]{402, err("insufficient_balance", "موجودی کافی نیست")};
                }
                u.put("wallet_balance", u.getDouble("wallet_balance") - cost);
                return ok().put("balance", u.getDouble("wallet_balance"));
            }
        }
        return new Object[]{404, err("rest_no_route", "No route: " + path)};
    }

    private static JSONArray games(String base, JSONObject visibleTo) throws JSONException {
        JSONArray src = data.getJSONArray("games"), out = new JSONArray();
        for (int i = 0; i < src.length(); i++) {
            JSONObject g = new JSONObject(src.getJSONObject(i).toString());
            if (visibleTo != null) {
                int max = "verified".equals(visibleTo.getString("age_verification_status"))
                        ? Integer.parseInt(visibleTo.getString("verified_age_rating").replace("+", "")) : 12;
                if (g.getBoolean("is_vip") ? !visibleTo.getBoolean("show_special_games")
                        : Integer.parseInt(g.getString("age_rating").replace("+", "")) > max) continue;
            }
            JSONArray gallery = new JSONArray();
            for (int k = 1; k <= g.optInt("gallery"); k++) gallery.put(images(base, "game-" + g.getInt("id") + "-shot" + k));
            g.remove("gallery");
            out.put(g.put("poster_image_urls", images(base, "game-" + g.getInt("id") + "-poster")).put("gallery_image_urls", gallery));
        }
        return out;
    }

    private static JSONObject uiElements(String base, JSONObject u) throws JSONException {
        JSONObject ui = data.getJSONObject("ui"), banners = new JSONObject(), featured = new JSONObject().put("id", 0);
        JSONArray slider = new JSONArray(), src = ui.getJSONArray("slider"), games = games(base, u);
        for (int i = 0; i < src.length(); i++)
            slider.put(new JSONObject().put("image", images(base, src.getJSONObject(i).getString("image"))).put("link", src.getJSONObject(i).getString("link")));
        for (Iterator<String> it = ui.getJSONObject("banners").keys(); it.hasNext(); ) {
            String k = it.next();
            JSONObject b = ui.getJSONObject("banners").getJSONObject(k);
            banners.put(k, new JSONObject().put("image", images(base, b.getString("image"))).put("link", b.getString("link")));
        }
        for (int i = 0; i < games.length(); i++) {
            JSONObject g = games.getJSONObject(i);
            if (g.getInt("id") == ui.getInt("featured_game_id"))
                featured.put("id", g.getInt("id")).put("title", g.getString("title")).put("icon", images(base, "game-" + g.getInt("id") + "-icon"))
                        .put("categories_formatted", joined(g.getJSONArray("categories")));
        }
        return new JSONObject().put("games", games).put("main_slider", slider).put("ad_banners", banners).put("featured_game", featured);
    }

    private static String joined(JSONArray a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length(); i++) b.append(i > 0 ? "، " : "").append(a.optString(i));
        return b.toString();
    }

    private static JSONObject auth(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("X-User-ID"), token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        for (Iterator<String> it = data.optJSONObject("users").keys(); it.hasNext(); ) {
            JSONObject u = user(it.next());
            if (String.valueOf(u.optInt("user_id")).equals(id) && u.optString("token").equals(token)) return u;
        }
        return null;
    }

    private static JSONObject byPhone(String phone) {
        for (Iterator<String> it = data.optJSONObject("users").keys(); it.hasNext(); ) {
            JSONObject u = user(it.next());
            if (u.optString("phone").equals(phone)) return u;
        }
        return null;
    }

    private static JSONObject createUser(String phone) throws JSONException {
        JSONObject req = signUps.remove(phone);
        if (req == null) throw new JSONException("no sign-up for " + phone);
        int id = 100 + data.getJSONObject("users").length() + 1;
        JSONObject u = new JSONObject().put("user_id", id).put("phone", phone).put("token", token())
                .put("username", req.getString("name") + " " + req.getString("family")).put("wallet_balance", 0).put("coins", 0)
                .put("age_verification_status", "pending").put("verified_age_rating", "+12").put("advanced_options_enabled", false)
                .put("show_special_games", false).put("sign_up", req);
        data.getJSONObject("users").put(phone, u);
        return u;
    }

    private static void sms(String phone) {
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        outbox.put(phone, code);
        System.out.println("SMS to " + phone + ": " + code);
    }

    private static JSONObject serverOf(int uid) throws JSONException {
        JSONArray servers = data.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) if (servers.getJSONObject(i).getInt("player") == uid) return servers.getJSONObject(i);
        return null;
    }

    /** The user takes the server with that ip, else the one last offered to them, else the first free one. */
    private static void take(int uid, String ip) throws JSONException {
        JSONArray servers = data.getJSONArray("servers");
        JSONObject pick = offered.get(uid) != null && offered.get(uid).getInt("player") == 0 ? offered.get(uid) : null;
        for (int i = servers.length() - 1; i >= 0; i--) {
            JSONObject s = servers.getJSONObject(i);
            if (s.getInt("player") == 0 && s.optBoolean("active") && (s.getString("ip").equals(ip) || pick == null)) pick = s;
        }
        if (pick != null) pick.put("player", uid);
    }

    private static JSONObject view(JSONObject s) throws JSONException {
        return new JSONObject().put("ip", s.getString("ip")).put("name", s.getString("name")).put("port", s.getInt("port"));
    }

    private static JSONObject images(String base, String name) throws JSONException {
        JSONObject o = new JSONObject();
        for (String size : new String[]{"full", "large", "medium", "thumbnail"}) o.put(size, base + "/img/" + name + "-" + size + ".png");
        return o;
    }

    private static JSONObject ok() throws JSONException { return new JSONObject().put("success", true); }

    private static JSONObject err(String code, String message) {
        try {
            return new JSONObject().put("success", false).put("code", code).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String token() { return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong()); }

    private static byte[] multipartFile(String contentType, byte[] raw) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String body = new String(raw, StandardCharsets.ISO_8859_1), boundary = "--" + contentType.replaceAll(".*boundary=", "");
        int part = body.indexOf(boundary), start = body.indexOf("\r\n\r\n", part), end = body.indexOf("\r\n" + boundary, start);
        if (part < 0 || start < 0 || end < 0 || !body.substring(part, start).contains("filename=")) return null;
        return body.substring(start + 4, end).getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** A plain one-colour 24x24 PNG whose colour follows the image's name. */
    private static byte[] png(String name) throws IOException {
        int c = name.replaceAll("-(full|large|medium|thumbnail)\\.png$", "").hashCode() | 0x404040;
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(rows)) {
            for (int y = 0; y < 24; y++) {
                z.write(0);
                for (int x = 0; x < 24; x++) z.write(new byte[]{(byte) (c >> 16), (byte) (c >> 8), (byte) c});
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(24).putInt(24).put(new byte[]{8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", rows.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] d) throws IOException {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(d);
        out.write(ByteBuffer.allocate(4).putInt(d.length).array());
        out.write(type.getBytes(StandardCharsets.US_ASCII));
        out.write(d);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
