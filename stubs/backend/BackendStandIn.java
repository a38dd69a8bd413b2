package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SDK vendor's backend and its web pages, which can't be had here. It serves, on
 * a loopback port, the settings, device login, token refresh, ping (containers), time sending,
 * adverts and the login, account and voucher shop pages that the SDK calls. Used by the tests and
 * the example only.
 *
 * A container is the text "user_id,start_time,timestamp,earn_time" (milliseconds); a ping adds
 * the time since its timestamp to earn_time. User data is
 * "user_id,start_time,timestamp,earn_time,vp_total,pm_mul,pm_exp", where vp_total is the earned
 * time credited so far times pm_mul / 10^pm_exp.
 */
public class BackendStandIn {

    public static final String CLOSE_URL = "https://closewebview.sdk-vendor.example";
    public static final String POST_TOKEN_URL = "https://posttoken.sdk-vendor.example";
    static final int PM_MUL = 1;
    static final int PM_EXP = 1;

    private final HttpServer server;
    private final String apiKey;
    private final String base;
    private final Map<String, Integer> deviceUsers = new HashMap<>();
    private final Map<String, Integer> tokenUsers = new HashMap<>();
    private final Map<Integer, long[]> users = new HashMap<>(); // {start_time, credited earn_time}
    public final List<Map<String, String>> adverts = new ArrayList<>();
    /** Each request's path, with " with body" when it had one, in the order they came. */
    public final List<String> requests = new ArrayList<>();

    /** Serves on 127.0.0.1 at the given port, or a free one for 0. Only apiKey is accepted. */
    public BackendStandIn(String apiKey, int port) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    /** The value for the SDK's appSettingsUrl setting; the API key is appended to it. */
    public String settingsUrl() {
        return base + "/settings?token=";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                requests.add(path + (body.length > 0 ? " with body" : ""));
            }
            Integer bearerUser = null;
            if (auth != null && auth.startsWith("Bearer ")) {
                bearerUser = tokenUser(auth.substring(7));
            }
            if (path.equals("/settings")) {
                String key = query(ex).get("token");
                if (!apiKey.equals(key)) {
                    send(ex, 403, "unknown api key");
                } else {
                    send(ex, 200, settings());
                }
            } else if (path.equals("/login_device_sdk")) {
                String json = new String(body, StandardCharsets.UTF_8);
                String deviceId = jsonField(json, "device_id");
                if (!apiKey.equals(jsonField(json, "api_key")) || deviceId == null || deviceId.isEmpty()) {
                    send(ex, 403, "refused");
                } else {
                    send(ex, 200, "{\"JWT\":\"" + issueToken(deviceUser(deviceId)) + "\"}");
                }
            } else if (path.equals("/refresh_token")) {
                if (bearerUser == null) {
                    send(ex, 401, "unknown token");
                } else {
                    send(ex, 200, "{\"JWT\":\"" + issueToken(bearerUser) + "\"}");
                }
            } else if (path.equals("/ping")) {
                if (body.length == 0) {
                    if (bearerUser == null) {
                        send(ex, 401, "unknown token");
                    } else {
                        long now = System.currentTimeMillis();
                        send(ex, 200, bearerUser + "," + now + "," + now + ",0");
                    }
                } else {
                    long[] c = container(body);
                    if (c == null) {
                        send(ex, 400, "bad container");
                    } else {
                        long now = System.currentTimeMillis();
                        send(ex, 200, c[0] + "," + c[1] + "," + now + "," + (c[3] + now - c[2]));
                    }
                }
            } else if (path.equals("/sdk_send_time")) {
                long[] c = container(body);
                if (bearerUser == null || c == null || c[0] != bearerUser) {
                    send(ex, 403, "refused");
                } else {
                    send(ex, 200, credit(bearerUser, c[3]));
                }
            } else if (path.equals("/save_adverts")) {
                String json = new String(body, StandardCharsets.UTF_8);
                if (!apiKey.equals(jsonField(json, "api_key"))) {
                    send(ex, 403, "unknown api key");
                } else {
                    Map<String, String> advert = new HashMap<>();
                    for (String field : new String[]{"advert_id", "os_type", "os_version"}) {
                        advert.put(field, jsonField(json, field));
                    }
                    synchronized (this) {
                        adverts.add(advert);
                    }
                    send(ex, 200, "{}");
                }
            } else if (path.startsWith("/login/")) {
                // /login/<plugin>/<api key>/<app name>/<vp>/<device token>
                String[] parts = path.split("/", -1);
                Integer user = parts.length > 6 ? tokenUser(parts[6]) : null;
                if (parts.length < 6 || !apiKey.equals(parts[3])) {
                    send(ex, 403, "unknown api key");
                } else {
                    if (user == null) {
                        user = deviceUser(UUID.randomUUID().toString());
                    }
                    ex.getResponseHeaders().add("Location", POST_TOKEN_URL + "/?token=" + issueToken(user));
                    send(ex, 302, "");
                }
            } else if (path.equals("/account") || path.equals("/vouchershop")) {
                Map<String, String> q = query(ex);
                Integer user = tokenUser(q.get("token"));
                if (!apiKey.equals(q.get("api_key")) || user == null) {
                    send(ex, 401, "refused");
                } else {
                    send(ex, 200, "<html><body><p>" + path.substring(1) + " of user " + user + ": "
                            + credit(user, 0).split(",")[4] + " pts</p><a href=\"" + CLOSE_URL + "\">Close</a></body></html>");
                }
            } else {
                send(ex, 404, "not found");
            }
        } catch (RuntimeException e) {
            send(ex, 500, e.toString());
        }
    }

    private String settings() {
        return "{\"sdk\":{\"ping_interval_seconds\":30,\"send_time_frq\":3,\"fake_pv_host\":\"127.0.0.1\","
                + "\"stop_after_idle_min\":10,"
                + "\"login_page_url\":\"" + base + "/login/%PLUGIN_ID%/%API_KEY%/%APP_NAME%/%VP%/%DEVICE_TOKEN%"
                + "#f1=" + CLOSE_URL + "&f3=" + POST_TOKEN_URL
                + "&f6=https://finishsignup.sdk-vendor.example&f7=https://finishlogin.sdk-vendor.example\","
                + "\"vouchershop_page_url\":\"" + base + "/vouchershop?plugin=%PLUGIN_ID%&api_key=%API_KEY%&token=%USER_TOKEN%\","
                + "\"myaccount_page_url\":\"" + base + "/account?plugin=%PLUGIN_ID%&api_key=%API_KEY%&token=%USER_TOKEN%\","
                + "\"container_format\":{\"user_id\":0,\"start_time\":1,\"timestamp\":2,\"earn_time\":3,"
                + "\"vp_total\":4,\"pm_mul\":5,\"pm_exp\":6}},"
                + "\"services\":{\"refresh_token\":\"" + base + "/refresh_token\",\"login_device_sdk\":\"" + base
                + "/login_device_sdk\",\"ping\":\"" + base + "/ping\",\"sdk_send_time\":\"" + base
                + "/sdk_send_time\",\"save_adverts\":\"" + base + "/save_adverts\"}}";
    }

    private synchronized int deviceUser(String deviceId) {
        Integer user = deviceUsers.get(deviceId);
        if (user == null) {
            user = users.size() + 1;
            deviceUsers.put(deviceId, user);
            users.put(user, new long[]{System.currentTimeMillis(), 0});
        }
        return user;
    }

    private synchronized String issueToken(int user) {
        String token = "jwt-" + user + "-" + UUID.randomUUID();
        tokenUsers.put(token, user);
        return token;
    }

    private synchronized Integer tokenUser(String token) {
        return token == null ? null : tokenUsers.get(token);
    }

    /** Adds earned milliseconds to the user and answers the user's data. */
    private synchronized String credit(int user, long earned) {
        long[] u = users.get(user);
        u[1] += earned;
        long vp = u[1] * PM_MUL / (long) Math.pow(10, PM_EXP);
        return user + "," + u[0] + "," + System.currentTimeMillis() + "," + u[1] + "," + vp + "," + PM_MUL + "," + PM_EXP;
    }

    private synchronized long[] container(byte[] body) {
        String[] f = new String(body, StandardCharsets.UTF_8).split(",");
        try {
            long[] c = {Long.parseLong(f[0]), Long.parseLong(f[1]), Long.parseLong(f[2]), Long.parseLong(f[3])};
            return f.length == 4 && users.containsKey((int) c[0]) ? c : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String jsonField(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
