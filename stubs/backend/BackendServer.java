/*
 * Stand-in for the app's REST backend, for local runs and tests only. It is not the vendor's
 * server: it serves the made-up data in backend-data.json (beside this file, loaded from the class
 * path) over plain HTTP on 127.0.0.1, in the shapes the app's readers parse.
 *
 * Run:  java -cp <classes + org.json> backend.BackendServer   (port: -Dbackend.port=8080)
 * App:  -Dagex.url_domain=http://127.0.0.1:PORT/index.php/api/rest/
 * Tests: new BackendServer().start(0), then url(), and stop().
 *
 * Requests are dispatched on the last path segment (the controller); the prefix is ignored.
 * Parameters come form-encoded (PeticionPost), as a JSON object (PetitionPut), or as a JSON array
 * of icon names (BitmapWorkerTask2); a query string is read too.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    /** The text GetInfoMobile takes as "no route in that range". */
    public static final String NO_DATA = "Sin dato";

    private final JSONObject data;
    /** session_id -> {user, device_id} */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    /** device_id -> last FCM token stored through update_fcm */
    private final Map<String, String> fcmTokens = new ConcurrentHashMap<>();
    private HttpServer server;

    public BackendServer() {
        this(loadData());
    }

    public BackendServer(JSONObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(System.getProperty("backend.port", "8080"));
        BackendServer backend = new BackendServer();
        backend.start(port);
        System.out.println("Backend stand-in listening. Run the app with -Dagex.url_domain=" + backend.url());
    }

    /** Starts on 127.0.0.1:port (0 picks a free port) and returns the port bound. */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the agex.url_domain property. */
    public String url() {
        return "http://127.0.0.1:" + getPort() + "/index.php/api/rest/";
    }

    /** The FCM token last stored for a device, or null. */
    public String fcmToken(String deviceId) {
        return fcmTokens.get(deviceId);
    }

    /** Whether a session id is open. */
    public boolean hasSession(String sessionId) {
        return sessionId != null && sessions.containsKey(sessionId);
    }

    /**
     * The vendor's payment check for a signed-in user. The stand-in always answers unpaid: status
     * BLOCK with a block_message naming the account. Nothing in the stand-in, the app or a setting
     * changes that; only a test may subclass BackendServer and override this method.
     *
     * Contract of the returned object (sent as is by get_paycheck_status; the readers are
     * GetPlacemarksTask2, ProgressNotification and GetInfoMobile):
     *  - "status": "OK"      -> paid; nothing else is read.
     *  - "status": "ALERT"   -> paid with a notice; needs "alert_message" (shown once, data loads).
     *  - "status": "WARNING" -> app too old; needs "message" (the update prompt; loading stops).
     *  - "status": "BLOCK"   -> unpaid; needs "block_message" (shown, then the app logs out).
     *  - "status": "ERROR"   -> needs "message".
     * user is the account of a valid session (never null); it must not return null.
     */
    protected JSONObject paycheck(String user) throws JSONException {
        return new JSONObject()
                .put("status", "BLOCK")
                .put("block_message", "La cuenta '" + user + "' tiene pagos pendientes. "
                        + "Contacte con su proveedor para reactivar el servicio.");
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String out;
        try {
            String path = ex.getRequestURI().getPath();
            String controller = path.replaceAll("/+$", "");
            controller = controller.substring(controller.lastIndexOf('/') + 1);
            Map<String, String> p = new HashMap<>();
            List<String> names = null;
            String query = ex.getRequestURI().getRawQuery();
            if (query != null) formDecode(query, p);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                JSONObject o = new JSONObject(body);
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    p.put(k, o.isNull(k) ? "" : String.valueOf(o.get(k)));
                }
            } else if (body.startsWith("[")) {
                JSONArray a = new JSONArray(body);
                names = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) names.add(a.getString(i));
            } else if (!body.isEmpty()) {
                formDecode(body, p);
            }
            Object answer = answer(controller, p, names);
            if (answer == null) {
                code = 404;
                answer = error("Controlador desconocido: " + controller);
            }
            out = answer.toString();
        } catch (Exception e) {
            code = 400;
            out = "{\"status\":\"ERROR\",\"message\":\"Petici\\u00f3n no v\\u00e1lida\"}";
        }
        byte[] bytes = ascii(out).getBytes(StandardCharsets.US_ASCII);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private Object answer(String controller, Map<String, String> p, List<String> names) throws JSONException {
        switch (controller) {
            case "login": return login(p);
            case "logout": return logout(p.getOrDefault("device_id", ""));
            case "get_icons": if (names != null) return icons(new HashSet<>(names)); break;
            case "get_mobiles": case "get_placemarks": case "get_station_info_new": case "get_farms":
            case "get_paycheck_status": case "get_mobile_route": case "update_fcm": break;
            default: return null;
        }
        String[] session = sessions.get(p.getOrDefault("session_id", ""));
        if (session == null) return error("Sesi\u00f3n no v\u00e1lida o caducada. Inicie sesi\u00f3n de nuevo.");
        String user = session[0];
        switch (controller) {
            case "get_paycheck_status": return paycheck(user);
            case "get_mobiles": return ok(mobiles(user));
            case "get_placemarks": return ok(placemarks(user));
            case "get_station_info_new": return ok(stations(user));
            case "get_farms": return ok(owned("farms", user, "owner"));
            case "get_icons": return icons(null);
            case "get_mobile_route": return route(user, p);
            default: return updateFcm(session, p);
        }
    }

    // ------------------------------------------------------------------ endpoints

    /** Keys read by LoginTask: status, session_id (OK/ALERT), message (other statuses). */
    private JSONObject login(Map<String, String> p) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("user").equals(p.get("user")) && u.getString("password").equals(p.get("password"))) {
                String id = UUID.randomUUID().toString().replace("-", "");
                sessions.put(id, new String[]{u.getString("user"), p.getOrDefault("device_id", "")});
                return new JSONObject().put("status", "OK").put("session_id", id)
                        .put("user_name", u.optString("name", u.getString("user"))).put("message", "");
            }
        }
        return error("Usuario o contrase\u00f1a incorrectos.");
    }

    /**
     * The app reads this reply with LoginTask too (Main2Activity.LogoutProcess), so it is not
     * "OK": that would make LoginTask look for a session and open the splash screen.
     */
    private JSONObject logout(String device) throws JSONException {
        int closed = 0;
        for (Iterator<String[]> it = sessions.values().iterator(); it.hasNext(); ) {
            if (it.next()[1].equals(device)) { it.remove(); closed++; }
        }
        return new JSONObject().put("status", "LOGOUT").put("message", "Sesi\u00f3n cerrada.").put("closed", closed);
    }

    /** UpdateFCMTokenTask takes any JSON object without "status" as stored. */
    private JSONObject updateFcm(String[] session, Map<String, String> p) throws JSONException {
        String token = p.getOrDefault("fcm_token", "");
        if (token.isEmpty()) return error("Falta fcm_token.");
        fcmTokens.put(session[1], token);
        return new JSONObject().put("result", "stored").put("device_id", session[1]).put("fcm_token", token);
    }

    /** A bare JSON array of {id, name, path, width, height, anchor_type}; names == null: all. */
    private JSONArray icons(Set<String> names) throws JSONException {
        JSONArray all = data.getJSONArray("icons"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (names == null || names.contains(all.getJSONObject(i).getString("name"))) out.put(all.get(i));
        }
        return out;
    }

    /** The user's mobiles; rfid and climate_data travel as JSON text (the app parses them again). */
    private JSONArray mobiles(String user) throws JSONException {
        JSONArray out = owned("mobiles", user, "owner", "track");
        for (int i = 0; i < out.length(); i++) {
            JSONObject m = out.getJSONObject(i);
            for (String k : new String[]{"rfid", "climate_data"}) {
                if (m.has(k) && !(m.get(k) instanceof String)) m.put(k, m.get(k).toString());
            }
        }
        return out;
    }

    private JSONArray placemarks(String user) throws JSONException {
        Set<String> mine = new HashSet<>();
        JSONArray mobiles = owned("mobiles", user);
        for (int i = 0; i < mobiles.length(); i++) mine.add(mobiles.getJSONObject(i).getString("mobile_id"));
        JSONArray all = data.getJSONArray("placemarks"), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (mine.contains(all.getJSONObject(i).getString("mobile_id"))) out.put(all.get(i));
        }
        return out;
    }

    /** The user's stations (mobile_id null), then one row per climate-intelligent mobile. */
    private JSONArray stations(String user) throws JSONException {
        JSONArray out = owned("stations", user, "owner");
        JSONArray mobiles = owned("mobiles", user);
        for (int i = 0; i < mobiles.length(); i++) {
            JSONObject m = mobiles.getJSONObject(i);
            if ("t".equals(m.optString("climate_intelligent")) && !m.isNull("climate_data")) {
                JSONObject row = new JSONObject(m.get("climate_data").toString());
                row.put("mobile_id", m.getString("mobile_id"))
                        .put("weather_station_abbreviation", row.optString("mobile_abbreviation"));
                out.put(row);
            }
        }
        return out;
    }

    /**
     * GetInfoMobile reads status and result: a KML document, or "Sin dato". The KML has the first
     * and last points as Point placemarks in the Document and, from two points on, the track as a
     * LineString placemark inside a Folder (MapFragmentRoute reads points at the top level and
     * coordinate lists one level down). Dates are yyyy-MM-dd, whole days, both ends included; an
     * empty date means the mobile's last working day (Mobile.getLastDate).
     */
    private JSONObject route(String user, Map<String, String> p) throws JSONException {
        JSONObject mobile = null;
        JSONArray mobiles = owned("mobiles", user);
        for (int i = 0; i < mobiles.length(); i++) {
            if (mobiles.getJSONObject(i).getString("mobile_id").equals(p.get("mobile_id"))) mobile = mobiles.getJSONObject(i);
        }
        if (mobile == null) return error("M\u00f3vil desconocido.");
        String last = mobile.getString("last_working_insert").substring(0, 10);
        LocalDate from, to;
        try {
            from = day(p.getOrDefault("date_from", ""), last);
            to = day(p.getOrDefault("date_to", ""), last);
        } catch (RuntimeException e) {
            return error("Fecha no v\u00e1lida (yyyy-MM-dd).");
        }
        List<JSONArray> pts = new ArrayList<>();
        JSONArray track = mobile.getJSONArray("track");
        for (int i = 0; i < track.length(); i++) {
            LocalDate d = LocalDate.parse(track.getJSONArray(i).getString(0).substring(0, 10));
            if (!d.isBefore(from) && !d.isAfter(to)) pts.add(track.getJSONArray(i));
        }
        if (pts.isEmpty()) return ok(NO_DATA);
        String name = xml(mobile.getString("mobile_name").substring(1));
        StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>").append(name)
                .append(' ').append(from).append(" / ").append(to).append("</name>");
        point(kml, "Inicio", pts.get(0));
        if (pts.size() > 1) {
            point(kml, "Fin", pts.get(pts.size() - 1));
            kml.append("<Folder><name>Recorrido</name><Placemark><name>").append(name)
                    .append("</name><LineString><coordinates>");
            for (int i = 0; i < pts.size(); i++) kml.append(i > 0 ? " " : "").append(lonLat(pts.get(i)));
            kml.append("</coordinates></LineString></Placemark></Folder>");
        }
        return ok(kml.append("</Document></kml>").toString());
    }

    // ------------------------------------------------------------------ helpers

    private static LocalDate day(String s, String fallback) {
        s = s.trim();
        if (s.isEmpty()) s = fallback;
        return LocalDate.parse(s.split(" ")[0], DateTimeFormatter.ofPattern("uuuu-M-d"));
    }

    private static void point(StringBuilder kml, String label, JSONArray pt) throws JSONException {
        kml.append("<Placemark><name>").append(label).append(' ').append(xml(pt.getString(0)))
                .append("</name><Point><coordinates>").append(lonLat(pt)).append("</coordinates></Point></Placemark>");
    }

    private static String lonLat(JSONArray pt) throws JSONException {
        return pt.getDouble(1) + "," + pt.getDouble(2);
    }

    /** Items of a data list whose owner is user, copied without the given keys. */
    private JSONArray owned(String list, String user, String... drop) throws JSONException {
        JSONArray all = data.getJSONArray(list), out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.getJSONObject(i);
            if (!user.equals(o.optString("owner"))) continue;
            JSONObject c = new JSONObject(o.toString());
            for (String k : drop) c.remove(k);
            out.put(c);
        }
        return out;
    }

    private static JSONObject ok(Object result) throws JSONException {
        return new JSONObject().put("status", "OK").put("result", result);
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "ERROR").put("message", message);
    }

    private static void formDecode(String s, Map<String, String> p) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** JSON with every non-ASCII char as a \\u escape, so any reader charset decodes it. */
    private static String ascii(String json) {
        StringBuilder b = new StringBuilder(json.length());
        for (char c : json.toCharArray()) {
            if (c < 0x80) b.append(c); else b.append(String.format("\\u%04x", (int) c));
        }
        return b.toString();
    }

    private static JSONObject loadData() {
        try (InputStream in = BackendServer.class.getResourceAsStream("backend-data.json")) {
            if (in == null) throw new IllegalStateException("backend-data.json not on the class path (package backend)");
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("cannot read backend-data.json", e);
        }
    }
}
