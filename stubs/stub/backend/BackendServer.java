/*
 * Answers every request from one HttpServer on the loopback address. handle merges the query
 * parameters, or the encoded "p" parameter, with a JSON or encoded body into one JsonObject. route
 * then picks the reply by path while holding the server's lock, so the account, login, token and
 * code maps need no other locking. Map replies are sent in the code/info/data envelope and encoded
 * with encode, plain strings are sent as they are, and a null reply becomes a 404. A Refuse puts
 * its code into that envelope, and any other exception gives code 1.
 */
package stub.backend;

// Stand-in for the maker's backend API server, plus the WeChat OAuth endpoints and the public-IP
// lookups the app reads (BaseString.useServer points all of them here). State lives in memory;
// SMS/voice codes are printed to the log instead of being sent; nothing is ever paid.

import com.aliyun.aliyunface.api.ZIMResponse;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.module.ModuleDescriptor.Version;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;

public class BackendServer {
    /** The relay stand-in that the rule list points at. */
    public static String relayHost = "127.0.0.1";
    /** The exits the rule list offers, all served by that relay. */
    public static String[] exitIps = {"127.0.0.1", "127.0.0.2"};
    public static int[] relayPorts = {40000};
    public static int relayHttpPort = 40080;
    static final int FREE_ACCELERATIONS = 3, FREE_MINUTES = 30;
    static final String[] SNS = {"phone", "mail", "qq", "wechat", "facebook", "instagram", "google", "twitter", "alipay"};
    static final Gson GSON = new Gson();
    static final SecureRandom RANDOM = new SecureRandom();

    final HttpServer server;
    public final String base;
    public final Map<Integer, Map<String, Object>> users = new HashMap<>();
    final Map<String, Integer> logins = new HashMap<>(); // "device:id", "phone:cc:number", "<provider>:id" -> uid
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Object[]> codes = new HashMap<>(); // "cc:number:scene" -> {code, expiry}
    final Map<String, String[]> wxTokens = new HashMap<>(); // access_token -> {openid, unionid}
    final Map<String, Integer> certifies = new HashMap<>(), feedbacks = new HashMap<>();
    public final List<String> reports = new ArrayList<>(); // events, traffic, feedback, logs, orders
    // set by a run: the latest app version (null: the app's own), the red packet on offer (also
    // shows the activity button), the survey links, the exit nats flagged bad (by a run or by loss),
    // whether the ISP file's download fails (404)
    public String latestVersion;
    public Map<String, Object> redPacket;
    public final Map<String, Object> surveys = map("login", "", "pay", "", "end", "", "logout", "");
    public final Set<String> badExits = new HashSet<>();
    public boolean ispFileFails;
    int nextUid = 10001, serial = 1;

    static class Refuse extends RuntimeException {
        final int code;

        Refuse(int code, String info) {
            super(info);
            this.code = code;
        }
    }

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        log("listening on " + base);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        if (args.length > 1) relayHost = exitIps[0] = args[1];
        if (args.length > 2) relayPorts = new int[]{Integer.parseInt(args[2])};
        if (args.length > 3) relayHttpPort = Integer.parseInt(args[3]);
        new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }

    static void log(String s) {
        System.out.println("[backend] " + s);
    }

    // ---- the app's reply codec (TextCodec): bits inverted, Base64, '=' count and random lead-in as prefixes
    static final String[] PREFIXES = {"MA", "cQ", "cw", "Yw", "Zg", "dA", "aA", "bQ", "aw", "bw", "Ow"};

    public static String encode(String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) b[i] = (byte) ~b[i];
        String s = Base64.getEncoder().encodeToString(b);
        int pad = s.length() - s.replace("=", "").length(), n = 1 + RANDOM.nextInt(10);
        StringBuilder lead = new StringBuilder(PREFIXES[n]);
        for (int i = 0; i < n; i++) lead.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".charAt(RANDOM.nextInt(64)));
        return lead + PREFIXES[pad] + s.replace("=", "");
    }

    public static String decode(String text) {
        int skip = Arrays.asList(PREFIXES).indexOf(text.substring(0, 2));
        text = text.substring(skip + 2);
        String s = text.substring(2) + "==".substring(0, Arrays.asList(PREFIXES).indexOf(text.substring(0, 2)));
        byte[] b = Base64.getDecoder().decode(s);
        for (int i = 0; i < b.length; i++) b[i] = (byte) ~b[i];
        return new String(b, StandardCharsets.UTF_8);
    }

    // ---- HTTP
    void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1), ip = ex.getRemoteAddress().getAddress().getHostAddress();
        byte[] raw = ex.getRequestBody().readAllBytes();
        Object reply;
        int status = 200;
        try {
            JsonObject in = new JsonObject();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                String[] p = kv.split("=", 2);
                in.addProperty(p[0], p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
            }
            if (in.has("p")) in = JsonParser.parseString(decode(in.get("p").getAsString())).getAsJsonObject();
            String body = new String(raw, StandardCharsets.UTF_8).trim();
            if (!body.isEmpty() && !path.startsWith("log/")) try {
                JsonElement e = JsonParser.parseString(body.startsWith("{") ? body : decode(body));
                for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) in.add(en.getKey(), en.getValue());
            } catch (RuntimeException e) {
                log(path + ": unreadable body ignored");
            }
            synchronized (this) {
                reply = route(path, in, ip, raw);
            }
        } catch (Refuse r) {
            reply = env(r.code, r.getMessage(), new HashMap<>());
        } catch (Exception e) {
            log(path + ": " + e);
            reply = env(1, "bad request: " + e.getMessage(), new HashMap<>());
        }
        if (reply == null) {
            status = 404;
            reply = "not found";
        }
        byte[] out = (reply instanceof Map ? encode(GSON.toJson(reply)) : (String) reply).getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    public static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> env(int code, String info, Object data) {
        return map("code", code, "info", info, "data", data);
    }

    static Map<String, Object> ok(Object data) {
        return env(0, "success", data);
    }

    static String s(JsonObject in, String key) {
        return in.has(key) && !in.get(key).isJsonNull() ? in.get(key).getAsString() : "";
    }

    Map<String, Object> user(JsonObject in) {
        Map<String, Object> u = null;
        try {
            u = users.get(Integer.parseInt(s(in, "uid")));
        } catch (NumberFormatException ignored) {
        }
        if (u == null) throw new Refuse(104, "unknown account, please log in again");
        return u;
    }

    static int uid(Map<String, Object> u) {
        return Integer.parseInt((String) u.get("uid"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, String> sns(Map<String, Object> u) {
        return (Map<String, String>) u.get("_sns");
    }

    // ---- accounts
    Map<String, Object> newUser(String loginKey, int isGuest) {
        int uid = nextUid++;
        Map<String, Object> u = map("uid", "" + uid, "username", "user" + uid, "nick_name", "user" + uid, "phone_number", "", "country_code", 86,
                "expire_date", "", "package_name", "Free", "package_id", 0, "product_id", "", "package_level", 0, "package_upgrade", 0,
                "is_guest", isGuest, "is_buy", 0, "region", 0, "need_bind_phone", 0, "real_name_verification", 1, "channel", "user_" + uid,
                "ad_target_user", 0, "rest_traffic", 0, "package_pause", 0, "expired_and_pause_status", 0, "low_speed", 1,
                "registered_at_timestamp", (int) (System.currentTimeMillis() / 1000), "log_switch", 0, "_sns", new HashMap<String, String>(),
                "_day", "", "_used", 0);
        users.put(uid, u);
        logins.put(loginKey, uid);
        log("new account " + uid + " (" + loginKey + ")");
        return u;
    }

    Map<String, Object> view(Map<String, Object> u) {
        Map<String, Object> v = new LinkedHashMap<>();
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        Map<String, Object> linked = new LinkedHashMap<>(), names = new LinkedHashMap<>();
        names.put("country_code", String.valueOf(u.get("country_code")));
        for (String p : SNS) {
            String id = "phone".equals(p) ? (String) u.get("phone_number") : sns(u).getOrDefault(p, "");
            linked.put(p, id.isEmpty() ? 0 : 1);
            names.put(p, "phone".equals(p) ? id : sns(u).getOrDefault("_name_" + p, ""));
        }
        v.putAll(map("expired", 1, "speed_up", today.equals(u.get("_day")) && (Integer) u.get("_used") >= FREE_ACCELERATIONS ? 0 : 1, "is_today_register", today.equals(new SimpleDateFormat("yyyy-MM-dd").format(new Date(1000L * (Integer) u.get("registered_at_timestamp")))) ? 1 : 0,
                "has_bound_phone", linked.get("phone"), "has_bound_wechat", linked.get("wechat"), "bind_wechat_popup_hour", -1,
                "linked_sns", linked, "linked_name", names, "traffic_used_this_month", (Long) u.getOrDefault("_traffic" + today.substring(0, 7), 0L) / 1048576 + " MB", "pop", 0, "act_pop", 0, "act_img", new ArrayList<>(),
                "latest_act_timestamp", 0, "share_open", "0", "pop_score", map("image_url", "", "first_nice", 0, "first_speed", 0, "second_nice", 0, "second_speed", 0)));
        u.forEach((k, val) -> { // the account's own fields (a notice a run has set, say) win
            if (!k.startsWith("_")) v.put(k, val);
        });
        return v;
    }

    Map<String, Object> login(Map<String, Object> u, boolean first) {
        int uid = uid(u);
        tokens.values().removeIf(id -> id == uid);
        String token = Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
        tokens.put(token, uid);
        u.put("_token", token);
        Map<String, Object> v = view(u);
        v.put("login_token", token);
        v.put("first_login", first ? 1 : 0);
        return ok(v);
    }

    String sendCode(JsonObject in) {
        String cc = s(in, "country_code"), phone = s(in, "phone_number"), scene = s(in, "type");
        if (!phone.matches("\\d{7,15}")) throw new Refuse(1, "invalid phone number");
        Integer owner = logins.get("phone:" + cc + ":" + phone);
        if (scene.equals("BIND_NEW_PHONE") && owner != null) throw new Refuse(1, "this phone number is already bound to an account");
        if (!scene.equals("LOGIN") && !scene.equals("BIND_NEW_PHONE") && (owner == null || owner != uid(user(in))))
            throw new Refuse(1, "this phone number is not bound to your account");
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        codes.put(cc + ":" + phone + ":" + scene, new Object[]{code, System.currentTimeMillis() + 300_000});
        log((s(in, "method").equals("VOICE") ? "voice" : "SMS") + " code for +" + cc + " " + phone + " (" + scene + "): " + code);
        return code;
    }

    void checkCode(Object cc, Object phone, String scene, String code) {
        Object[] c = codes.get(cc + ":" + phone + ":" + scene);
        if (c == null || !c[0].equals(code)) throw new Refuse(1, "wrong verification code");
        codes.remove(cc + ":" + phone + ":" + scene);
        if ((Long) c[1] < System.currentTimeMillis()) throw new Refuse(1, "verification code expired, request a new one");
    }

    String snsId(JsonObject in) {
        String provider = s(in, "provider"), id = s(in, "identity").isEmpty() ? s(in, "unionid") : s(in, "identity");
        if (provider.equals("alipay")) id = s(in, "auth_code").isEmpty() ? "" : "2088" + Math.abs(s(in, "auth_code").hashCode());
        if (provider.equals("wechat") && !wxTokens.containsKey(s(in, "access_token"))) throw new Refuse(1, "invalid WeChat access token");
        if (id.isEmpty() || !Arrays.asList("wechat", "qq", "alipay").contains(provider)) throw new Refuse(1, "missing third-party account");
        return provider + ":" + id;
    }

    int loginMethods(Map<String, Object> u) {
        return (((String) u.get("phone_number")).isEmpty() ? 0 : 1) + (int) sns(u).keySet().stream().filter(k -> !k.startsWith("_")).count();
    }

    static String ipOf(String content, int provider) {
        if (provider == 1) return content.substring(6, content.indexOf(' ', 6));
        if (provider == 2) return content.substring(content.indexOf("cip.cc/") + 7).split("\n")[0];
        return content.trim();
    }

    // ---- routes
    Object route(String path, JsonObject in, String ip, byte[] raw) throws Exception {
        Map<String, Object> u;
        switch (path) {
            // public-IP lookups and WeChat OAuth: plain text / plain JSON
            case "ip/ipip": return "当前 IP：" + ip + "  来自于：loopback";
            case "ip/cip": return "IP\t: " + ip + "\nURL\t: http://www.cip.cc/" + ip + "\n";
            case "ip/plain": return ip + "\n";
            case "ip/proto": return GSON.toJson(map("ip", ip, "proto", ip.contains(":") ? "ipv6" : "ipv4"));
            case "sns/oauth2/access_token": {
                if (s(in, "code").isEmpty()) return GSON.toJson(map("errcode", 40029, "errmsg", "invalid code"));
                String token = "wxat" + serial++, h = Integer.toHexString(s(in, "code").hashCode());
                wxTokens.put(token, new String[]{"o" + h, "u" + h});
                return GSON.toJson(map("access_token", token, "expires_in", 7200, "refresh_token", "wxrt" + serial++, "openid", "o" + h, "scope", "snsapi_userinfo", "unionid", "u" + h));
            }
            case "sns/userinfo": {
                String[] t = wxTokens.get(s(in, "access_token"));
                if (t == null || !t[0].equals(s(in, "openid"))) return GSON.toJson(map("errcode", 40001, "errmsg", "invalid access_token"));
                return GSON.toJson(map("openid", t[0], "nickname", "WeChat " + t[0].substring(1, 5), "sex", 0, "province", "", "city", "", "country", "",
                        "headimgurl", base + "fd/head.png", "privilege", new ArrayList<>(), "unionid", t[1]));
            }
            case "fd/isp.txt": return ispFileFails ? null : ispFile();
            case "log/upload":
                reports.add("log upload " + new String(raw, StandardCharsets.UTF_8)); // the multipart body, file content included
                log("log upload: " + raw.length + " bytes");
                return ok(new HashMap<>());

            // start-up
            case "api/app/config":
                return ok(map("act_button_show", redPacket != null ? 1 : 0, "dns_report_switch", 0, "heartbeat_interval", 60, "web_domains", new ArrayList<>(), "country_code", "86",
                        "publish_settings", map("export_switch", 1, "ad_switch", 0, "tv_switch", 1, "publish_key", "pub-c-local", "subscribe_key", "sub-c-local",
                                "secret_key", "", "export_channel_name", "export"),
                        "ad_settings", map("ad_provider", "admob"), "feedback_star_reasons", Arrays.asList(map("id", 1, "reason", "Slow speed"), map("id", 2, "reason", "Disconnects")),
                        "feedback_star_switch", 1));
            case "api/app/start":
                return ok(map("enable_access_log", 0, "article", new ArrayList<>(), "picture_news", new ArrayList<>(), "new_version_download_url", base + "fd/app.apk",
                        "speed_test_range_part1", 0, "speed_test_range_part2", 100, "speed_test_link", base + "fd/speedtest", "startup_image_time", 0,
                        "outdated", latestVersion != null && Version.parse(s(in, "client_version")).compareTo(Version.parse(latestVersion)) < 0 ? 1 : 0,
                        "posts", Collections.singletonList(map("id", "1", "title", "Welcome", "url", base + "h5/help/posts/1"))));
            case "api/app/version": return ok(map("overflow", false));
            case "api/ip/info": {
                String addr = ipOf(s(in, "content"), in.get("provider").getAsInt());
                boolean local = addr.startsWith("127.") || addr.equals("::1");
                return ok(map("user_ip_info_country", local ? "Local network" : "Unknown", "user_ip_info_province", "", "user_ip_info_city", "",
                        "user_ip_info_provider", local ? "loopback" : "", "user_ip_info_line", local ? "local" : "", "user_ip_info_is_china", 0, "user_ip_info_address", addr));
            }
            case "api/ip/ping": {
                // the given address described as api/ip/info does; the app pings the relay it names
                boolean local = s(in, "ip").startsWith("127.") || s(in, "ip").equals("::1");
                return ok(map("country", local ? "Local network" : "Unknown", "isp", local ? "loopback" : "", "ping_ip", relayHost, "ping_delay", 0));
            }
            case "api/isp": return ok(map("file", base + "fd/isp.txt", "sha1", sha1(ispFile())));

            // login
            case "api/login/guest": {
                if (s(in, "device_id").isEmpty()) throw new Refuse(1, "missing device id");
                Integer id = logins.get("device:" + s(in, "device_id"));
                return id != null ? login(users.get(id), false) : login(newUser("device:" + s(in, "device_id"), 1), true);
            }
            case "api/login/token": {
                Integer id = tokens.get(s(in, "login_token"));
                if (id == null || !users.containsKey(id)) throw new Refuse(1, "login expired, please log in again");
                return login(users.get(id), false);
            }
            case "api/login/sms": {
                String key = "phone:" + s(in, "country_code") + ":" + s(in, "phone_number");
                checkCode(s(in, "country_code"), s(in, "phone_number"), "LOGIN", s(in, "code"));
                if (logins.containsKey(key)) return login(users.get(logins.get(key)), false);
                u = newUser(key, 0);
                u.put("phone_number", s(in, "phone_number"));
                u.put("country_code", Integer.parseInt(s(in, "country_code")));
                return login(u, true);
            }
            case "api/login/union": {
                String key = snsId(in);
                if (logins.containsKey(key)) return login(users.get(logins.get(key)), false);
                u = newUser(key, 0);
                sns(u).put(s(in, "provider"), key);
                sns(u).put("_name_" + s(in, "provider"), s(in, "nickname"));
                if (!s(in, "nickname").isEmpty()) u.put("nick_name", s(in, "nickname"));
                return login(u, true);
            }
            case "api/alipay/auth_info": return ok(map("auth_info", "apiname=auth&app_id=local&scope=kuaijie&target_id=" + serial++));

            // codes and phone
            case "api/sms/send": sendCode(in); return ok(new HashMap<>());
            case "api/phone/verify": u = user(in); checkCode(u.get("country_code"), u.get("phone_number"), s(in, "type"), s(in, "code")); return ok(new HashMap<>());
            case "api/phone/unbind":
                u = user(in);
                if (loginMethods(u) < 2) throw new Refuse(1, "bind WeChat, QQ or Alipay before unbinding the phone");
                checkCode(u.get("country_code"), u.get("phone_number"), "UNBIND_PHONE", s(in, "code"));
                logins.remove("phone:" + u.get("country_code") + ":" + u.get("phone_number"));
                u.put("phone_number", "");
                return ok(new HashMap<>());
            case "api/phone/bind":
            case "api/phone/change": {
                u = user(in);
                String key = "phone:" + s(in, "country_code") + ":" + s(in, "phone_number");
                if (logins.containsKey(key)) throw new Refuse(1, "this phone number is already bound to an account");
                if (path.endsWith("change") == ((String) u.get("phone_number")).isEmpty()) throw new Refuse(1, path.endsWith("change") ? "no phone bound yet" : "a phone is already bound");
                checkCode(s(in, "country_code"), s(in, "phone_number"), "BIND_NEW_PHONE", s(in, "code"));
                logins.remove("phone:" + u.get("country_code") + ":" + u.get("phone_number"));
                logins.put(key, uid(u));
                u.putAll(map("phone_number", s(in, "phone_number"), "country_code", Integer.parseInt(s(in, "country_code")), "is_guest", 0, "real_name_verification", 1));
                return ok(map("pop", 0));
            }

            // linked accounts
            case "api/sns/link": {
                u = user(in);
                String key = snsId(in), provider = s(in, "provider");
                if (logins.containsKey(key)) throw new Refuse(1, "this " + provider + " account is already bound to another user");
                if (sns(u).containsKey(provider)) throw new Refuse(1, provider + " is already bound, unbind it first");
                logins.put(key, uid(u));
                sns(u).put(provider, key);
                sns(u).put("_name_" + provider, s(in, "nickname"));
                return ok(new HashMap<>());
            }
            case "api/sns/linked": return ok(view(user(in)));
            case "api/sns/unlink": {
                u = user(in);
                String key = sns(u).get(s(in, "provider"));
                if (key == null) throw new Refuse(1, s(in, "provider") + " is not bound");
                int id = uid(u);
                if (loginMethods(u) < 2 && logins.values().stream().filter(v -> v == id).count() < 2) throw new Refuse(1, "this is your only way to log in");
                logins.remove(key);
                sns(u).remove(s(in, "provider"));
                return ok(new HashMap<>());
            }

            // log out and cancellation
            case "api/logout": user(in); return ok(map("pop", 0));
            case "api/account/cancel/apply": user(in).put("_cancel", "applied"); return env(0, "Verify to confirm the cancellation", new HashMap<>());
            case "api/account/cancel/confirm_phone":
            case "api/account/cancel/confirm_wechat": {
                u = user(in);
                if (!"applied".equals(u.get("_cancel"))) throw new Refuse(1, "apply for cancellation first");
                if (path.endsWith("phone")) checkCode(u.get("country_code"), u.get("phone_number"), "LOGOUT", s(in, "code"));
                else if (!("wechat:" + s(in, "identity")).equals(sns(u).get("wechat"))) throw new Refuse(1, "WeChat account does not match");
                u.put("_cancel", "confirmed");
                return env(0, "Cancellation confirmed", map("logout_datetime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 7 * 86400_000L))));
            }
            case "api/account/cancel/complete": {
                u = user(in);
                if (!"confirmed".equals(u.get("_cancel"))) throw new Refuse(1, "confirm the cancellation first");
                int id = uid(u);
                users.remove(id);
                logins.values().removeIf(v -> v == id);
                tokens.values().removeIf(v -> v == id);
                log("account " + id + " cancelled");
                return env(0, "Account cancelled", new HashMap<>());
            }

            // real-name verification
            case "api/certify/init": {
                u = user(in);
                if (s(in, "real_name").isEmpty() || !s(in, "id_number").matches("\\d{17}[\\dXx]")) throw new Refuse(1, "invalid name or ID number");
                String id = "cert" + serial++;
                certifies.put(id, uid(u));
                return ok(map("certify_id", id));
            }
            case "api/certify/query": {
                u = user(in);
                if (!Objects.equals(certifies.get(s(in, "certify_id")), uid(u))) throw new Refuse(1, "unknown verification");
                if (!Objects.equals(ZIMResponse.outcomes.get(s(in, "certify_id")), 1000)) throw new Refuse(1, "face check not passed");
                u.put("real_name_verification", 1);
                return ok(map("passed", 1));
            }

            // profile, packages, purchases
            case "api/user/profile":
            case "api/user/info":
            case "api/heartbeat": {
                u = user(in);
                if (path.endsWith("heartbeat") && !s(in, "login_token").equals(u.get("_token")))
                    throw new Refuse(101, "your account has logged in on another device");
                return ok(view(u));
            }
            case "api/package/list":
                user(in);
                return ok(map("packages", Arrays.asList(map("package_id", "1", "name", "VIP month", "buy_time", 1, "usd", "4.99", "rmb", "30"),
                        map("package_id", "2", "name", "VIP year", "buy_time", 12, "usd", "39.99", "rmb", "238"))));
            case "api/package/price":
                user(in);
                return ok(map("package", map("package_id", "1", "price", Collections.singletonList(map("buy_time", 1, "usd", "4.99", "rmb", "30")))));
            case "api/package/pause":
                u = user(in);
                if (!u.get("package_pause").equals(1)) throw new Refuse(1, "no package to pause");
                u.putAll(map("package_pause", 0, "expired_and_pause_status", 3)); // 3: expired or paused
                return ok(new HashMap<>());
            case "api/bundle_mode": user(in); return ok(map("bundle_mode", 1));
            case "api/pay/google":
                user(in);
                reports.add("order google uid=" + s(in, "uid") + " unpaid");
                throw new Refuse(1, "purchase could not be verified");
            case "api/alipay/subscription": {
                // a renewal problem that a run has set on the account stays until its ack
                Object problem = user(in).get("alipay_problem");
                return ok(problem != null ? problem : map("show", false, "message", "", "button_type", 1, "agreement_id", 0));
            }
            case "api/alipay/subscription/ack": reports.add(path + " " + in); user(in).remove("alipay_problem"); return ok(new HashMap<>());
            case "api/coffee/download": return ok(map("enable", 0, "normal", "", "huawei", "", "oppo", "", "vivo", "", "yyb", "", "google", "", "xiaomi", ""));

            // acceleration
            case "api/rules": return rules(in);
            case "api/speed/stop": user(in); return ok(map("pop", 0));
            case "api/survey": return map("code", 0, "info", "success", "result", surveys);
            case "api/red_packet": return ok(redPacket != null ? redPacket : map("pop_code", -1, "info", 1, "url", "", "title", "", "desc", "", "image", ""));
            case "api/ad/watched": user(in).put("_ad", 1); reports.add("ad watched " + in); return ok(map("max_speedup_interval", FREE_MINUTES));
            case "api/export/status": return ok(map("eventId", serial++, "data", new ArrayList<>(badExits)));
            case "api/report/paths": // an exit whose reported path lost packets is flagged bad
                for (JsonElement p : in.getAsJsonArray("paths")) if (p.getAsJsonObject().get("bPartLost").getAsInt() > 0) badExits.add(p.getAsJsonObject().get("exitNat").getAsString());
                break;
            case "api/report/traffic":
                u = user(in);
                for (JsonElement t : in.getAsJsonArray("list"))
                    u.merge("_traffic" + new SimpleDateFormat("yyyy-MM").format(new Date()), t.getAsJsonObject().get("uplink_traffic").getAsLong() + t.getAsJsonObject().get("downlink_traffic").getAsLong(), (a, b) -> (Long) a + (Long) b);
                break;

            // feedback
            case "api/feedback/language":
                return map("code", 0, "info", "success", "result", map("pageLang", map("des_obj", map("1", "Very poor", "2", "Poor", "3", "Fair", "4", "Good", "5", "Excellent")),
                        "tagList", Arrays.asList(map("id", "1", "name", "Slow speed"), map("id", "2", "name", "Disconnects"), map("id", "3", "name", "High delay"))));
            case "api/feedback/open": {
                String id = "" + serial++;
                feedbacks.put(id, uid(user(in)));
                return map("code", 0, "info", "success", "result", map("id", id));
            }
            case "api/feedback/report": {
                if (!Objects.equals(feedbacks.get(s(in, "feedback_id")), uid(user(in)))) throw new Refuse(1, "unknown feedback");
                reports.add("feedback " + in);
                log("feedback: " + in);
                return map("code", 0, "info", "success", "result", map("msg", "Thanks, we received your feedback"));
            }
            case "api/log/upload_url": return ok(map("url", base + "log/upload"));
        }
        if (path.startsWith("api/report/") || path.startsWith("api/event/") || path.startsWith("api/export/") || path.startsWith("api/feedback/")
                || path.equals("api/evaluation") || path.equals("api/speed/update")) {
            reports.add(path + " " + in);
            return ok(new HashMap<>());
        }
        return null;
    }

    Map<String, Object> rules(JsonObject in) {
        Map<String, Object> u = user(in);
        if (u.get("real_name_verification").equals(0)) throw new Refuse(105, "real-name verification required");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        if (!today.equals(u.get("_day"))) u.putAll(map("_day", today, "_used", 0));
        int used = (Integer) u.get("_used");
        if (used >= FREE_ACCELERATIONS) throw new Refuse(102, "today's free accelerations are used up, buy VIP to continue");
        u.put("_used", used + 1);
        List<Integer> ports = new ArrayList<>();
        for (int p : relayPorts) ports.add(p);
        List<Object> entrance = Collections.singletonList(map("ip", relayHost, "ports", ports, "delay", 5, "ent_group", "E1"));
        List<Object> exits = new ArrayList<>();
        for (String ip : exitIps) {
            String[] o = ip.split("\\.");
            String nat = Base64.getEncoder().encodeToString(String.format("%03d.%03d.%03d.%03d", Integer.parseInt(o[0]), Integer.parseInt(o[1]), Integer.parseInt(o[2]), Integer.parseInt(o[3])).getBytes());
            exits.add(map("addr", "1-" + (exits.size() + 1), "nat", nat, "exit_group", "X1"));
        }
        Map<String, Object> big = map("isOpen", false, "srcGroupId", 0, "dstGroupId", 0, "portDownTraffic", 0, "checkTime", 0, "portIps", 0);
        return ok(map("flow_id", (long) serial++, "entrance", entrance, "dns_rule_entrance", entrance,
                "rules", Collections.singletonList(map("id", 1, "group_name", "G", "group_id", 1, "group_up_rate", 0, "group_down_rate", 0, "traffic_level", "2",
                        "detect_ip", relayHost, "exits", exits, "protocol", Arrays.asList("udp", "tcp"), "port", Collections.singletonList("*"),
                        "process", Collections.singletonList("*"), "destination_ip_domain", Arrays.asList("127.0.0.0-127.0.0.255", "*.game.test"))),
                "blacklist", new ArrayList<>(), "dns_rule", Collections.singletonList(map("name", "D", "destination_domain", Collections.singletonList("*.game.test"), "dns_server", "127.0.0.53")),
                "dns_rule_exits", exits, "dns_rule_traffic_level", 1, "http_entrance", map("ip", relayHost, "port", relayHttpPort),
                "cache_white_list", new ArrayList<>(), "up_stream_limit", 0, "down_stream_limit", 0,
                "max_acceleration_times", FREE_ACCELERATIONS, "remain_acceleration_times", FREE_ACCELERATIONS - used - 1, "pop", 0,
                "max_speedup_interval", FREE_MINUTES, "speed_up_success", u.remove("_ad") != null ? 1 : 0, "notify_text", "Your " + FREE_MINUTES + "-minute free acceleration has ended",
                "recommend_url", base + "h5/in-app/recommend", "big_traffic_change", big, "big_traffic_change_80443", big,
                "user_ip_info", map("country", "Local network", "province", "", "city", "", "provider", "loopback", "line", "local", "is_china", 0, "address", relayHost)));
    }

    /** The IP area/ISP file: tab-separated numeric records, one per line. */
    static String ispFile() {
        return "2130706432\t2147483647\t0\t1\n3232235520\t3232301055\t0\t1\n";
    }

    static String sha1(String s) throws Exception {
        StringBuilder b = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
        return b.toString();
    }
}
