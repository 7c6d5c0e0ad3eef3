/*
 * Stand-in for the share/push server (/CameraShare/*.php) that mbccommon/helpers/ShareApi calls, on this
 * machine (JDK com.sun.net.httpserver). Its behaviour, worked out from ShareApi and its callers:
 * - POST register.php (form ostype, uid, tokenid, sharetype M = the owner's phone, S = a guest's phone):
 *   keeps the phone's push token for that camera;
 * - GET deleteData.php?gcm_regid&targetCameraId: forgets it;
 * - POST share.php (form j = {"udid", "uid":[uid], "shareno", "exdate":"yyyyMMddHHmmss"}): keeps the share,
 *   enabled;
 * - GET setenabled.php?udid&shareno&enabled=1|0: switches a share on or off (404 when unknown);
 * - GET authshare.php?cameraID&ShareName&tokenid&ShareNo&ostype: a guest asks to see the camera with a
 *   share: 403 when the share is unknown, off or expired; otherwise the request is kept and the owner's
 *   phones (sharetype M) are sent the push "share_name:<ShareName>:<ShareNo>:<cameraID>";
 * - GET authaccess.php?cameraID&Access=1|0: the owner answers the open requests for the camera; each
 *   guest's phone is sent the push "share_access:<Access>";
 * - GET removenotic.php: accepted.
 * Missing parameters give 400. Pushes are not sent anywhere: they are kept in pushes (token and the
 * payload under the key "price", as GCMService reads it) for the test to deliver to the app's
 * GcmListenerService.
 */
package standin.share;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StandInShareServer implements Closeable {

    public static final class Registration {
        public final String uid;
        public final String token;
        public final String sharetype;

        Registration(String uid, String token, String sharetype) {
            this.uid = uid;
            this.token = token;
            this.sharetype = sharetype;
        }
    }

    public static final class Share {
        public final String udid;
        public final String uid;
        public final String shareno;
        public final String exdate;
        public volatile boolean enabled = true;

        Share(String udid, String uid, String shareno, String exdate) {
            this.udid = udid;
            this.uid = uid;
            this.shareno = shareno;
            this.exdate = exdate;
        }
    }

    public static final class AccessRequest {
        public final String uid;
        public final String shareName;
        public final String token;
        public final String shareno;
        /** null while the owner has not answered. */
        public volatile Boolean granted;

        AccessRequest(String uid, String shareName, String token, String shareno) {
            this.uid = uid;
            this.shareName = shareName;
            this.token = token;
            this.shareno = shareno;
        }
    }

    public static final class Push {
        public final String token;
        /** The payload, under the key "price". */
        public final String message;

        Push(String token, String message) {
            this.token = token;
            this.message = message;
        }
    }

    public final List<Registration> registrations = new CopyOnWriteArrayList<>();
    public final List<Share> shares = new CopyOnWriteArrayList<>();
    public final List<AccessRequest> accessRequests = new CopyOnWriteArrayList<>();
    /** Pushes sent and not yet taken by takePushes(). */
    public final List<Push> pushes = new CopyOnWriteArrayList<>();
    /** Every request, as "METHOD /path?query". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private HttpServer server;
    private ExecutorService executor;

    /** Starts listening on 127.0.0.1 at a free port; returns the port. */
    public synchronized int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/CameraShare/", this::handle);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in share server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL ShareApi takes (share.baseUrl). */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    @Override
    public synchronized void close() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    /** The pushes sent since the last call, oldest first. */
    public synchronized List<Push> takePushes() {
        List<Push> taken = new ArrayList<>(pushes);
        pushes.removeAll(taken);
        return taken;
    }

    public Share share(String uid, String shareno) {
        for (Share s : shares) {
            if (s.uid.equals(uid) && s.shareno.equals(shareno)) return s;
        }
        return null;
    }

    // ---------------------------------------------------------------- requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (rawQuery == null ? "" : "?" + rawQuery));
            Map<String, String> params = form(rawQuery);
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                params.putAll(form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            int code;
            synchronized (this) {
                code = answer(name, params);
            }
            String body = code == 200 ? "{\"result\":\"ok\"}" : "{\"result\":\"error\"}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } finally {
            exchange.close();
        }
    }

    private int answer(String name, Map<String, String> p) {
        switch (name) {
            case "register.php": {
                String uid = p.get("uid"), token = p.get("tokenid");
                if (empty(uid) || empty(token)) return 400;
                removeRegistration(uid, token);
                registrations.add(new Registration(uid, token, p.containsKey("sharetype") ? p.get("sharetype") : "M"));
                return 200;
            }
            case "deleteData.php": {
                String uid = p.get("targetCameraId"), token = p.get("gcm_regid");
                if (empty(uid)) return 400;
                removeRegistration(uid, token);
                return 200;
            }
            case "share.php": {
                String j = p.get("j");
                if (empty(j)) return 400;
                try {
                    JsonObject o = new JsonParser().parse(j).getAsJsonObject();
                    JsonElement uids = o.get("uid");
                    String udid = o.get("udid").getAsString();
                    String shareno = o.get("shareno").getAsString();
                    String exdate = o.get("exdate").getAsString();
                    List<String> cameras = new ArrayList<>();
                    if (uids.isJsonArray()) {
                        for (JsonElement e : uids.getAsJsonArray()) cameras.add(e.getAsString());
                    } else {
                        cameras.add(uids.getAsString());
                    }
                    for (String uid : cameras) shares.add(new Share(udid, uid, shareno, exdate));
                    return cameras.isEmpty() ? 400 : 200;
                } catch (RuntimeException e) {
                    return 400;
                }
            }
            case "setenabled.php": {
                String udid = p.get("udid"), shareno = p.get("shareno"), enabled = p.get("enabled");
                if (empty(udid) || empty(shareno) || empty(enabled)) return 400;
                boolean found = false;
                for (Share s : shares) {
                    if (s.udid.equals(udid) && s.shareno.equals(shareno)) {
                        s.enabled = "1".equals(enabled);
                        found = true;
                    }
                }
                return found ? 200 : 404;
            }
            case "authshare.php": {
                String uid = p.get("cameraID"), shareName = p.get("ShareName"), token = p.get("tokenid"),
                        shareno = p.get("ShareNo");
                if (empty(uid) || empty(token) || empty(shareno)) return 400;
                Share share = share(uid, shareno.trim());
                if (share == null || !share.enabled || expired(share)) return 403;
                accessRequests.add(new AccessRequest(uid, shareName == null ? "" : shareName, token, share.shareno));
                for (Registration r : registrations) {
                    if (r.uid.equals(uid) && "M".equals(r.sharetype)) {
                        pushes.add(new Push(r.token, "share_name:" + shareName + ":" + share.shareno + ":" + uid));
                    }
                }
                return 200;
            }
            case "authaccess.php": {
                String uid = p.get("cameraID"), access = p.get("Access");
                if (empty(uid) || empty(access)) return 400;
                for (AccessRequest r : accessRequests) {
                    if (r.uid.equals(uid) && r.granted == null) {
                        r.granted = "1".equals(access);
                        pushes.add(new Push(r.token, "share_access:" + ("1".equals(access) ? "1" : "0")));
                    }
                }
                return 200;
            }
            case "removenotic.php":
                return 200;
            default:
                return 404;
        }
    }

    private void removeRegistration(String uid, String token) {
        for (Registration r : registrations) {
            if (r.uid.equals(uid) && (token == null || r.token.equals(token))) registrations.remove(r);
        }
    }

    private static boolean expired(Share share) {
        try {
            Date end = new SimpleDateFormat("yyyyMMddHHmmss").parse(share.exdate);
            return end.before(new Date());
        } catch (ParseException e) {
            return true;
        }
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> map = new LinkedHashMap<>();
        if (encoded == null) return map;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            try {
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                map.put(key, value);
            } catch (IOException | IllegalArgumentException e) {
                map.put(pair, "");
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
