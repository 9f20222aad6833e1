// Stand-in for the app's backend server: one small HTTP server on loopback with in-memory state,
// seeded from backend.json. Tests and the start (host/) run it in-process.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class Backend {

    static final String[] FIELDS = {"uid", "nickname", "sex", "vip_type", "phone", "head_image", "head_image_status"};
    static final int FARE_POOL = 20;
    static final int FARE_PAUSE_SECONDS = 600;

    private static HttpServer server;
    private static String baseUrl;
    private static final Random random = new Random();

    static JSONObject infoConfig;
    static final Map<Integer, JSONObject> users = new TreeMap<>();
    static final Map<String, Integer> sessions = new HashMap<>();
    static final Map<String, String> smsCodes = new HashMap<>();
    static final Map<Integer, Set<Integer>> greetings = new HashMap<>();
    static final Map<String, byte[]> uploads = new HashMap<>();
    static final List<Map<String, Object>> certifications = new ArrayList<>();
    static final Map<Integer, Set<String>> signIns = new HashMap<>();
    static final Set<String> fareClaims = new HashSet<>();
    static int phase;
    static int farePool;
    static long nextRoundAt;
    static final Set<Integer> grabbed = new HashSet<>();

    /** Starts the server on the port of baseUrl (the app's backend setting), with fresh state. */
    public static synchronized void start(String url) throws Exception {
        stop();
        baseUrl = url;
        JSONObject seed = new JSONObject(new String(Backend.class.getResourceAsStream("backend.json").readAllBytes(), StandardCharsets.UTF_8));
        infoConfig = seed.getJSONObject("info_config");
        users.clear();
        JSONArray list = seed.getJSONArray("users");
        for (int i = 0; i < list.length(); i++) {
            users.put(list.getJSONObject(i).getInt("uid"), list.getJSONObject(i));
        }
        sessions.clear();
        smsCodes.clear();
        greetings.clear();
        uploads.clear();
        certifications.clear();
        signIns.clear();
        fareClaims.clear();
        phase = 1;
        farePool = FARE_POOL;
        nextRoundAt = 0;
        grabbed.clear();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(url).getPort()), 0);
        server.createContext("/", Backend::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The SMS gateway is a device: the code that it would send, as logged. */
    public static synchronized String smsCode(String phone, int type) {
        return smsCodes.get(phone + ":" + type);
    }

    public static synchronized JSONObject user(int uid) {
        return users.get(uid);
    }

    public static synchronized Set<Integer> greeted(int uid) {
        return greetings.containsKey(uid) ? new HashSet<>(greetings.get(uid)) : new HashSet<Integer>();
    }

    public static synchronized List<Map<String, Object>> certifications() {
        return new ArrayList<>(certifications);
    }

    /** Empties the open flash-sale round, as other users' grabs would. */
    public static synchronized void emptyFarePool() {
        currentRound();
        takeFromPool(farePool);
    }

    private static synchronized void handle(HttpExchange ex) {
        try {
            Map<String, Object> params = params(ex);
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            Integer uid = null;
            if (params.get("uid") != null) {
                uid = Integer.valueOf((String) params.get("uid"));
            } else if (cookie != null && cookie.startsWith("sid=")) {
                uid = sessions.get(cookie.substring(4));
            }
            JSONObject user = uid == null ? null : users.get(uid);
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/") && uploads.containsKey(path.substring(9))) {
                reply(ex, uploads.get(path.substring(9)));
                return;
            }
            JSONObject answer;
            if (path.equals("/app/user/session.php")) {
                answer = session(ex, user);
            } else if (user == null) {
                answer = fail(401, "请先登录");
            } else {
                answer = route(path, user, params);
            }
            reply(ex, answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                ex.sendResponseHeaders(500, -1);
            } catch (java.io.IOException ignored) {
            }
        } finally {
            ex.close();
        }
    }

    private static JSONObject route(String path, JSONObject user, Map<String, Object> p) throws JSONException {
        int uid = user.getInt("uid");
        switch (path) {
            case "/app/user/send_sms.php": {
                String phone = text(p, "phone");
                if (!phone.matches("\\d{11}")) {
                    return ok(result(0)).put("desc", "手机号码格式不正确");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(phone + ":" + text(p, "type"), code);
                System.out.println("Backend: SMS code " + code + " to " + phone);
                return ok(result(1));
            }
            case "/app/user/phone_verify.php": {
                String phone = text(p, "phone");
                if (!text(p, "authcode").equals(smsCodes.get(phone + ":1"))) {
                    return ok(result(0)).put("desc", "验证码错误");
                }
                smsCodes.remove(phone + ":1");
                user.put("phone", phone);
                if (user.getInt("sex") == 2) {
                    user.put("vip_type", 1);
                }
                return ok(fields(user, result(1)));
            }
            case "/app/index/nearby.php": {
                List<JSONObject> others = new ArrayList<>();
                for (JSONObject u : users.values()) {
                    if (u.getInt("uid") != uid && u.optInt("state") == 1) others.add(u);
                }
                Set<Integer> greeted = greeted(uid);
                JSONArray msg = new JSONArray();
                int start = others.isEmpty() ? 0 : Integer.parseInt(text(p, "page")) % others.size();
                for (int i = 0; i < Math.min(10, others.size()); i++) {
                    JSONObject u = others.get((start + i) % others.size());
                    msg.put(new JSONObject().put("id", String.valueOf(u.getInt("uid")))
                            .put("nickname", u.getString("nickname"))
                            .put("can_say_hi", greeted.contains(u.getInt("uid")) ? 0 : 1));
                }
                return ok(new JSONObject().put("msg", msg));
            }
            case "/app/user/say_hello.php": {
                Set<Integer> to = greetings.get(uid);
                if (to == null) greetings.put(uid, to = new HashSet<>());
                for (String id : text(p, "ids").split(",")) {
                    if (!id.isEmpty() && users.containsKey(Integer.valueOf(id))) to.add(Integer.valueOf(id));
                }
                return ok(result(1));
            }
            case "/app/user/upload.php": {
                if (!(p.get("image") instanceof byte[])) return fail(400, "没有收到图片");
                String name = UUID.randomUUID() + ".jpg";
                uploads.put(name, (byte[]) p.get("image"));
                user.put("head_image", baseUrl + "/uploads/" + name).put("head_image_status", "1");
                return ok(result(1).put("msg", new JSONObject().put("head_image", user.get("head_image"))
                        .put("head_image_status", "1")));
            }
            case "/app/user/user_cert.php": {
                String phone = text(p, "real_phone");
                if (!text(p, "code").equals(smsCodes.get(phone + ":4"))) return fail(402, "验证码错误");
                if (!(p.get("bank_st_img") instanceof byte[])) return fail(403, "缺少银行流水截图");
                if (!(p.get("house_cert_img") instanceof byte[])) return fail(404, "缺少房产证照片");
                smsCodes.remove(phone + ":4");
                p.put("uid", uid);
                certifications.add(p);
                return fail(200, "资料已提交，请等待审核");
            }
            case "/app/user/female_sign_in_list.php":
                return ok(new JSONObject().put("msg", calendar(uid)));
            case "/app/user/female_sign_in.php":
                signedDays(uid).add(day(0));
                return ok(result(1).put("msg", calendar(uid)));
            case "/app/user/female_fare_receive.php": {
                String phone = text(p, "phone");
                if (phone.isEmpty() || !phone.equals(user.optString("phone"))) return fail(410, "请先绑定手机号码");
                if (!signedDays(uid).contains(day(0))) return fail(411, "今天还没有签到");
                if (!fareClaims.add(uid + ":" + day(0))) return fail(412, "今天的话费已经领取过了");
                return ok(result(1));
            }
            case "/app/user/female_fare.php":
                return ok(result(1).put("msg", fareState()));
            case "/app/user/female_fare_rob.php": {
                JSONObject state = fareState();
                if (state.getInt("status") == 1 || !text(p, "phase_id").equals(String.valueOf(phase))) {
                    return ok(result(0).put("msg", state.put("status", 1)));
                }
                if (!grabbed.add(uid)) {
                    return ok(result(0).put("msg", state.put("desc", "本轮您已经抢过了")));
                }
                int amount = Math.min(farePool, 1 + random.nextInt(5));
                takeFromPool(amount);
                return ok(result(1).put("msg", new JSONObject().put("status", 0).put("value", farePool)
                        .put("desc", "恭喜您抢到" + amount + "元话费")));
            }
            default:
                return fail(404, "接口不存在");
        }
    }

    private static JSONObject session(HttpExchange ex, JSONObject user) throws JSONException {
        JSONObject login = result(0);
        if (user != null) {
            String sid = UUID.randomUUID().toString();
            sessions.put(sid, user.getInt("uid"));
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
            fields(user, login).put("result", user.getInt("state"));
        }
        return ok(new JSONObject().put("login", login).put("info_config", infoConfig));
    }

    /** Opens the next round once the pause after an emptied pool is over. */
    private static void currentRound() {
        if (farePool == 0 && System.currentTimeMillis() >= nextRoundAt) {
            phase++;
            farePool = FARE_POOL;
            grabbed.clear();
        }
    }

    /** Takes amount from the open round's pool; once it is empty, the next round waits out the pause. */
    private static void takeFromPool(int amount) {
        farePool -= amount;
        if (farePool == 0) nextRoundAt = System.currentTimeMillis() + FARE_PAUSE_SECONDS * 1000L;
    }

    private static JSONObject fareState() throws JSONException {
        currentRound();
        boolean open = farePool > 0;
        return new JSONObject().put("status", open ? 0 : 1)
                .put("value", open ? farePool : Math.max(1, (nextRoundAt - System.currentTimeMillis()) / 1000))
                .put("phase_id", String.valueOf(phase))
                .put("content", "每轮共" + FARE_POOL + "元话费，每人每轮可抢一次，抢完后" + FARE_PAUSE_SECONDS / 60 + "分钟开始下一轮");
    }

    /** This week's days, Monday first, with which are signed, and whether today is. */
    private static JSONObject calendar(int uid) throws JSONException {
        Calendar c = Calendar.getInstance();
        int fromMonday = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) {
            String d = day(i - fromMonday);
            days.put(new JSONObject().put("date", d).put("signed", signedDays(uid).contains(d) ? 1 : 0));
        }
        return new JSONObject().put("today", day(0)).put("today_signed", signedDays(uid).contains(day(0)) ? 1 : 0)
                .put("list", days);
    }

    private static Set<String> signedDays(int uid) {
        Set<String> days = signIns.get(uid);
        if (days == null) signIns.put(uid, days = new HashSet<>());
        return days;
    }

    private static String day(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    private static JSONObject fields(JSONObject user, JSONObject into) throws JSONException {
        for (String f : FIELDS) into.put(f, user.get(f));
        return into;
    }

    private static JSONObject result(int result) throws JSONException {
        return new JSONObject().put("result", result);
    }

    private static JSONObject ok(JSONObject data) throws JSONException {
        return new JSONObject().put("code", 200).put("data", data);
    }

    private static JSONObject fail(int code, String desc) throws JSONException {
        return new JSONObject().put("code", code).put("desc", desc);
    }

    private static String text(Map<String, Object> p, String key) {
        Object v = p.get(key);
        return v instanceof String ? (String) v : "";
    }

    /** The query's and the body's fields: form fields as Strings, multipart files as byte[]. */
    private static Map<String, Object> params(HttpExchange ex) throws Exception {
        Map<String, Object> p = new HashMap<>();
        decodeForm(ex.getRequestURI().getRawQuery(), p);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            String raw = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (head < 0 || name < 0) continue;
                String key = part.substring(name + 6, part.indexOf('"', name + 6));
                byte[] value = part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                p.put(key, part.substring(0, head).contains("filename=") ? value : new String(value, StandardCharsets.UTF_8));
            }
        } else {
            decodeForm(new String(body, StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decodeForm(String form, Map<String, Object> p) throws Exception {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static void reply(HttpExchange ex, byte[] data) throws java.io.IOException {
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }
}
