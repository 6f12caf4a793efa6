// Stand-in for the app's own backend server (ApiUrls.baseUrl): answers the app's endpoints from stubs/backend/data.json.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInBackend {
    private static final String[] CONFIG_KEYS = {"disableCountries", "deviceWhiteList", "userDailyMaxAdsClickNum",
            "userDailyMaxAdsShowNum", "autoDisconnectMinute", "localProxy", "fbInterButton"};
    private static StandInBackend running;

    private final HttpServer server;
    private final JSONObject settings;
    private final JSONArray nodes;
    private final List<Map<String, String>> statusReports = new CopyOnWriteArrayList<>();
    private final List<JSONObject> feedbacks = new CopyOnWriteArrayList<>();
    private final List<JSONObject> installs = new CopyOnWriteArrayList<>();
    private final AtomicInteger tokenCalls = new AtomicInteger();
    private final AtomicInteger configCalls = new AtomicInteger();

    private StandInBackend() throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data.json")), UTF_8));
        settings = data.getJSONObject("settings");
        nodes = data.getJSONArray("nodes");
        int port = URI.create(baseUrl()).getPort();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static synchronized StandInBackend start() {
        if (running == null) {
            try {
                running = new StandInBackend();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public void stop() {
        synchronized (StandInBackend.class) {
            server.stop(0);
            if (running == this) running = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("stand-in backend listening at " + baseUrl());
        Thread.currentThread().join();
    }

    /** The base_url setting in src/main/assets/settings.properties, shared with the app. */
    public static String baseUrl() {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/settings.properties")) {
            p.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p.getProperty("base_url");
    }

    public List<Map<String, String>> getStatusReports() { return statusReports; }
    public List<JSONObject> getFeedbacks() { return feedbacks; }
    public List<JSONObject> getInstalls() { return installs; }
    public int getTokenCalls() { return tokenCalls.get(); }
    public int getConfigCalls() { return configCalls.get(); }
    public JSONArray getNodes() { return nodes; }
    public void setSetting(String key, Object value) { settings.put(key, value); }

    // The JDK server adds the Date header (RFC 1123) to every reply by itself.
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        Object recorded = null;
        JSONObject reply = new JSONObject();
        int code = 200;
        if (path.equals("app/v3/appProduct/cfg")) {
            configCalls.incrementAndGet();
            JSONObject data = new JSONObject();
            for (String k : CONFIG_KEYS) data.put("meo_" + k, settings.get(k));
            reply.fluentPut("meo_status", 200).put("meo_data", data);
        } else if (path.equals("app/v3/accessToken/get")) {
            tokenCalls.incrementAndGet();
            try {
                recorded = JSON.parseObject(decrypt(body, settings.getString("encryptKey")));
            } catch (Exception e) {
                recorded = null;
            }
            if (recorded == null) {
                reply.put("meo_status", 400);
            } else {
                JSONObject data = new JSONObject().fluentPut("meo_token", UUID.randomUUID().toString().replace("-", ""))
                        .fluentPut("meo_expireTime", System.currentTimeMillis() + 3600_000L);
                reply.fluentPut("meo_status", 200).put("meo_data", data);
            }
        } else if (path.equals("app/v2/user/install")) {
            installs.add((JSONObject) (recorded = JSON.parseObject(body)));
            reply.put("status", 200);
        } else if (path.equals("app/v3/vpn/clientInfo")) {
            JSONObject node = node("id", q.get("nodeId"));
            if (node == null) {
                reply.put("meo_status", 40400);
            } else if (node.getBooleanValue("busy")) {
                reply.put("meo_status", 40017);
            } else {
                String config = "client\ndev tun\nproto udp\nremote " + node.getString("address") + " 1194\nauth-user-pass\n";
                JSONObject data = new JSONObject().fluentPut("meo_protocol", Integer.parseInt(q.get("protocol")))
                        .fluentPut("meo_clientInfo", encrypt(config, settings.getString("secretKey")));
                reply.fluentPut("meo_status", 200).put("meo_data", data);
            }
        } else if (path.equals("app/v3/user/connect")) {
            statusReports.add(q);
            recorded = q;
            reply.put("meo_status", 200);
        } else if (path.equals("app/v2/feedback/add")) {
            feedbacks.add((JSONObject) (recorded = JSON.parseObject(body)));
            reply.put("status", 200);
        } else if (path.startsWith("app/v2/ip/get")) {
            JSONObject node = node("address", path.substring(path.lastIndexOf('/') + 1));
            JSONObject data = new JSONObject();
            if (node != null) {
                data.fluentPut("ip", node.get("address")).fluentPut("city", node.get("city"))
                        .fluentPut("country", node.getString("country").toUpperCase()).fluentPut("region", node.get("region"))
                        .fluentPut("latitude", node.get("latitude")).fluentPut("longitude", node.get("longitude"));
            } else {
                InetAddress own = ex.getRemoteAddress().getAddress();
                String where = own.isLoopbackAddress() ? "Loopback" : own.isSiteLocalAddress() ? "LAN" : "Unknown";
                data.fluentPut("ip", own.getHostAddress()).fluentPut("city", "Local").fluentPut("country", "local")
                        .fluentPut("region", where).fluentPut("latitude", 0).fluentPut("longitude", 0);
            }
            reply.fluentPut("status", 200).put("data", data);
        } else if (path.equals("app/v3/vpn/nodes")) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < nodes.size(); i++) {
                JSONObject n = nodes.getJSONObject(i);
                list.add(new JSONObject().fluentPut("meo_id", n.get("id"))
                        .fluentPut("meo_nodeNames", new JSONObject().fluentPut("en", n.get("enName")))
                        .fluentPut("meo_enNodeName", n.get("enName"))
                        .fluentPut("meo_enSimpleName", n.getString("country").toUpperCase())
                        .fluentPut("meo_nodeIp", n.get("address")).fluentPut("meo_isVip", n.get("isVip")));
            }
            reply.fluentPut("meo_status", 200).put("meo_data", list);
        } else {
            code = 404;
            reply.put("status", 404);
        }
        System.out.println("[backend] " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code
                + (ex.getRequestMethod().equals("POST") ? " recorded " + JSON.toJSONString(recorded) : ""));
        byte[] out = reply.toJSONString().getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private JSONObject node(String field, String value) {
        for (int i = 0; i < nodes.size(); i++) {
            if (nodes.getJSONObject(i).getString(field).equals(value)) return nodes.getJSONObject(i);
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            q.put(URLDecoder.decode(k, UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return q;
    }

    /** AES/ECB/PKCS5Padding with the key's UTF-8 bytes, standard Base64 of the ciphertext: the app's wire encoding. */
    public static String encrypt(String plain, String key) {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String decrypt(String wire, String key) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(UTF_8), "AES"));
        return new String(c.doFinal(Base64.getDecoder().decode(wire.trim())), UTF_8);
    }
}
