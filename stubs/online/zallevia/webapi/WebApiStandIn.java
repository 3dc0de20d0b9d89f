// Stand-in for the HPBX web API (stubs/): the real server cannot be had here. A small working replacement on the JDK's own
// HTTP server, on loopback: it holds the extensions and their call records of a data file (webapi-data.json beside it),
// checks sign-ins and issues bearer tokens, keeps the devices that register for push, and answers the call history.
// Run: mvn -B -q compile exec:java -Dexec.classpathScope=compile -Dexec.mainClass=online.zallevia.webapi.WebApiStandIn -Dexec.args=8080
package online.zallevia.webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebApiStandIn {
    public static final String DATA = "stubs/online/zallevia/webapi/webapi-data.json";
    private final Map<String, JSONObject> extensions = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, Map<String, JSONObject>> devices = new ConcurrentHashMap<>();
    private final HttpServer server;

    public WebApiStandIn(Path data, int port) throws IOException, JSONException {
        JSONArray all = new JSONObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getJSONArray("extensions");
        for (int i = 0; i < all.length(); i++) extensions.put(all.getJSONObject(i).getString("number"), all.getJSONObject(i));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        WebApiStandIn api = new WebApiStandIn(Paths.get(args.length > 1 ? args[1] : DATA), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("HPBX web API stand-in on http://127.0.0.1:" + api.port() + " (run the app with -Dhpbx.api=http://127.0.0.1:" + api.port() + ")");
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The devices registered for push under an extension. */
    public Collection<JSONObject> devices(String extension) { return devices.getOrDefault(extension, Map.of()).values(); }

    private void handle(HttpExchange x) throws IOException {
        int code = 200;
        String out, path = x.getRequestURI().getPath(), method = x.getRequestMethod();
        try {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String ext = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
            if (path.equals("/api/webphone/login") && method.equals("POST")) {
                JSONObject b = body(x), e = extensions.get(b.optString("username"));
                if (e == null || !e.getString("password").equals(b.optString("password"))) { code = 401; out = error("Invalid extension or password"); }
                else {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, e.getString("number"));
                    out = new JSONObject().put("token", token).put("extension", e.getString("number")).put("display_name", e.getString("display_name")).toString();
                }
            } else if (!path.equals("/api/mobile/devices/register") && !path.equals("/api/webphone/cdr")) { code = 404; out = error("Not found"); }
            else if (ext == null) { code = 401; out = error("Unauthorized"); }
            else if (path.endsWith("/register") && method.equals("POST")) {
                JSONObject b = body(x), device = new JSONObject();
                for (String k : new String[]{"push_token", "platform", "device_name", "app_version"}) device.put(k, b.optString(k));
                devices.computeIfAbsent(ext, k -> new ConcurrentHashMap<>()).put(b.optString("push_token"), device);
                out = new JSONObject().put("ok", true).toString();
            } else if (path.endsWith("/cdr") && method.equals("GET")) {
                int limit = 50;
                for (String p : String.valueOf(x.getRequestURI().getQuery()).split("&")) if (p.startsWith("limit=")) limit = Integer.parseInt(p.substring(6));
                JSONArray calls = extensions.get(ext).optJSONArray("calls");
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; calls != null && i < calls.length(); i++) list.add(calls.getJSONObject(i));
                list.sort((a, b) -> b.optString("timestamp").compareTo(a.optString("timestamp")));
                out = new JSONArray(list.subList(0, Math.min(limit, list.size()))).toString();
            } else { code = 405; out = error("Method not allowed"); }
        } catch (JSONException | NumberFormatException e) { code = 400; out = error("Bad request: " + e.getMessage()); }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = x.getResponseBody()) { os.write(bytes); }
    }

    private static JSONObject body(HttpExchange x) throws IOException, JSONException { return new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)); }

    private static String error(String message) { return "{\"error\":" + JSONObject.quote(message) + "}"; }
}
