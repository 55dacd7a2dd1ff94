/*
 * Its ip-api part does no geolocation: it answers from the seed's countryByAddress table, keyed by
 * the caller's address, so a test can give the loopback address a country. The public ip-api
 * service answers such reserved addresses with status fail.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers the app talks to, run in-process by tests and the start command:
 * the school server's driver API (POST .php endpoints under https://bus-tracking.example/apis/...),
 * the schools directory (https://schools.example/apis/getAllSchools), ip-api
 * (http://ip-api.com/json) and the image URLs its data gives (https://bus-tracking.example/img/*.png).
 * stubs/hosts points those names at 127.0.0.1; the data comes from stubs/server/seed.json.
 * Every JSON reply is HTTP 200 with {"statusCode": ..., "data" or "message"} in the body, since
 * the app reads the status from the body and Volley turns any other HTTP status into an error.
 */
public class StubServer {
    static final String SEED = "stubs/server/seed.json";
    static final String API_HOST = "bus-tracking.example";
    static final String DEFAULT_BASE = "/apis/driver";
    static final List<String> DRIVER_CALLS = Arrays.asList("getCountryDefaults.php", "login.php",
            "getDriverTrajectories.php", "getTrajectoryStudents.php", "updateStudentStatus.php",
            "updateTripStatus.php", "finishTrajectory.php", "updateDriverLocation.php", "getPages.php");

    private static boolean started;
    private static JSONObject state;
    private static final Map<String, String> tokens = new HashMap<>();
    private static final Map<String, List<double[]>> locations = new HashMap<>();
    private static final Map<String, JSONObject> replies = new HashMap<>();

    /**
     * Starts both servers once per JVM and loads the seed. The servers are kept in the system
     * properties, so a second Robolectric sandbox (another copy of this class) takes them over
     * instead of binding the ports again.
     */
    public static synchronized void start() {
        if (started) return;
        reset();
        try {
            HttpServer[] servers = (HttpServer[]) System.getProperties().get("stubserver.servers");
            if (servers == null) {
                char[] password = "changeit".toCharArray();
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/stub.p12"))) {
                    keyStore.load(in, password);
                }
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keyStore, password);
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(keyManagers.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                servers = new HttpServer[]{https, http};
                for (HttpServer server : servers) server.createContext("/", StubServer::handle);
                // Started from a daemon thread, whose daemon flag the servers' threads inherit, so
                // they do not keep the JVM alive.
                final HttpServer[] toStart = servers;
                Thread starter = new Thread(() -> { for (HttpServer server : toStart) server.start(); });
                starter.setDaemon(true);
                starter.start();
                starter.join();
                System.getProperties().put("stubserver.servers", servers);
            } else {
                for (HttpServer server : servers) {
                    server.removeContext("/");
                    server.createContext("/", StubServer::handle);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Stub server could not start (ports 80 and 443 on 127.0.0.1, keystore target/stub.p12)", e);
        }
        started = true;
    }

    /** Reloads the seed: fresh data, no tokens, no recorded locations. */
    public static synchronized void reset() {
        try {
            state = new JSONObject(new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + SEED, e);
        }
        tokens.clear();
        locations.clear();
        replies.clear();
    }

    /** The live data (the seed as loaded, with every change since), for tests to alter. */
    public static synchronized JSONObject state() {
        return state;
    }

    /** Answers every later call to a path's last segment (e.g. "getPages.php") with this body, until reset. */
    public static synchronized void reply(String call, JSONObject body) {
        replies.put(call, body);
    }

    /** Sets the country ip-api gives for an address; null makes it answer without a country. */
    public static synchronized void setCountryFor(String address, String country) {
        try {
            state.getJSONObject("countryByAddress").put(address, country);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Logs a driver in as login.php does and returns the new token, or null on wrong credentials. */
    public static synchronized String login(String username, String password) {
        JSONObject driver = find(state.optJSONArray("drivers"), "username", username);
        if (driver == null || !driver.optString("password").equals(password)) return null;
        String token = UUID.randomUUID().toString();
        tokens.put(driver.optString("id"), token);
        return token;
    }

    /** The locations updateDriverLocation.php received for a trajectory, oldest first, as {latitude, longitude}. */
    public static synchronized List<double[]> locations(String trajectoryId) {
        return new ArrayList<>(locations.getOrDefault(trajectoryId, new ArrayList<double[]>()));
    }

    /** A trajectory's current status, or null when no driver has it. */
    public static synchronized String trajectoryStatus(String trajectoryId) {
        JSONObject trajectory = trajectory(trajectoryId);
        return trajectory == null ? null : trajectory.optString("status");
    }

    /** A student's current status on a trajectory, or null when the trajectory does not carry it. */
    public static synchronized String studentStatus(String trajectoryId, String studentId) {
        JSONObject trajectory = trajectory(trajectoryId);
        JSONObject student = trajectory == null ? null : find(trajectory.optJSONArray("students"), "id", studentId);
        return student == null ? null : student.optString("status");
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        byte[] request = exchange.getRequestBody().readAllBytes();
        if (host.equals(API_HOST) && path.startsWith("/img/") && path.endsWith(".png")) {
            send(exchange, "image/png", png(path));
            return;
        }
        JSONObject reply = null;
        try {
            JSONObject body = request.length == 0 ? new JSONObject() : new JSONObject(new String(request, StandardCharsets.UTF_8));
            String name = path.substring(path.lastIndexOf('/') + 1);
            String base = path.substring(0, path.lastIndexOf('/'));
            if (replies.containsKey(name)) {
                reply = replies.get(name);
            } else if (host.equals("schools.example") && path.equals("/apis/getAllSchools")) {
                reply = ok(new JSONObject().put("schools", state.getJSONArray("schools")));
            } else if (host.equals("ip-api.com") && path.equals("/json")) {
                String address = exchange.getRemoteAddress().getAddress().getHostAddress();
                String country = state.getJSONObject("countryByAddress").optString(address, null);
                // Only status, country and query are sent, with message in place of country on
                // failure; the public ip-api success answer also carries fields such as region,
                // city and coordinates.
                reply = country == null
                        ? new JSONObject().put("status", "fail").put("message", "reserved range").put("query", address)
                        : new JSONObject().put("status", "success").put("country", country).put("query", address);
            } else if (host.equals(API_HOST) && DRIVER_CALLS.contains(name) && isApiBase(base)) {
                reply = driverCall(name, body);
            }
        } catch (JSONException e) {
            reply = refuse(400, "Malformed request: " + e.getMessage());
        }
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        send(exchange, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The default base, or one of the schools' endpoints (full URLs on bus-tracking.example). */
    static boolean isApiBase(String base) throws JSONException {
        if (base.equals(DEFAULT_BASE)) return true;
        return find(state.getJSONArray("schools"), "endpoint", "https://" + API_HOST + base) != null;
    }

    static JSONObject driverCall(String name, JSONObject body) throws JSONException {
        if (name.equals("getCountryDefaults.php")) {
            JSONObject country = state.getJSONObject("countries").optJSONObject(body.optString("countryName"));
            return country == null ? refuse(404, "No defaults for country " + body.optString("countryName")) : ok(country);
        }
        if (name.equals("login.php")) {
            String token = login(body.optString("username"), body.optString("password"));
            if (token == null) return refuse(401, "Wrong username or password");
            JSONObject driver = find(state.getJSONArray("drivers"), "username", body.optString("username"));
            return ok(new JSONObject().put("id", driver.getString("id")).put("firstName", driver.getString("firstName"))
                    .put("lastName", driver.getString("lastName")).put("token", token).put("trajectories", trajectoriesOf(driver)));
        }
        JSONObject driver = find(state.getJSONArray("drivers"), "id", body.optString("userID"));
        if (driver == null || !body.optString("token").equals(tokens.get(driver.getString("id")))) {
            return refuse(406, "Your session has expired, please log in again");
        }
        if (name.equals("getDriverTrajectories.php")) return ok(trajectoriesOf(driver));
        if (name.equals("getPages.php")) return ok(state.getJSONArray("pages"));

        JSONObject trajectory = find(driver.getJSONArray("trajectories"), "id", body.optString("trajectoryID"));
        if (trajectory == null) return refuse(403, "This trajectory is not assigned to you");
        JSONArray students = trajectory.getJSONArray("students");
        switch (name) {
            case "getTrajectoryStudents.php":
                return ok(students);
            case "updateStudentStatus.php":
                // nextStudentID is absent (null in the app) or "0" when there is no next student.
                JSONObject student = find(students, "id", body.optString("studentID"));
                String nextId = body.optString("nextStudentID");
                JSONObject next = nextId.isEmpty() || nextId.equals("0") ? null : find(students, "id", nextId);
                if (student == null || (next == null && !nextId.isEmpty() && !nextId.equals("0"))) {
                    return refuse(404, "This student is not on this trajectory");
                }
                setStudentStatus(trajectory, student, body.optString("status"));
                if (next != null) setStudentStatus(trajectory, next, "4");
                return ok(new JSONObject());
            case "updateTripStatus.php":
                // The evening trip has left school: LeavingSchool sets 4 (trip in progress) on a 200.
                trajectory.put("status", "4");
                return ok(new JSONObject());
            case "finishTrajectory.php":
                // GoingToSchool sets 4 (trip ended) when finishing, LeavingSchool 5 (finished).
                trajectory.put("status", trajectory.getString("type").equals("morning") ? "4" : "5");
                return ok(new JSONObject());
            default: // updateDriverLocation.php
                if (!locations.containsKey(trajectory.getString("id"))) locations.put(trajectory.getString("id"), new ArrayList<double[]>());
                locations.get(trajectory.getString("id")).add(new double[]{body.optDouble("latitude"), body.optDouble("longitude")});
                return ok(new JSONObject());
        }
    }

    /**
     * Status 4 marks the one student the driver heads to next; any other student holding it goes
     * back to waiting (0) on a morning trip and to on board (1) on an evening trip, as LeavingSchool
     * does locally.
     */
    static void setStudentStatus(JSONObject trajectory, JSONObject student, String status) throws JSONException {
        if (status.equals("4")) {
            JSONArray students = trajectory.getJSONArray("students");
            for (int i = 0; i < students.length(); i++) {
                if (students.getJSONObject(i).getString("status").equals("4")) {
                    students.getJSONObject(i).put("status", trajectory.getString("type").equals("morning") ? "0" : "1");
                }
            }
        }
        student.put("status", status);
    }

    /** The driver's trajectories as the app reads them: id, name, type, status and bus. */
    static JSONArray trajectoriesOf(JSONObject driver) throws JSONException {
        JSONArray all = driver.getJSONArray("trajectories");
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            result.put(new JSONObject(all.getJSONObject(i), new String[]{"id", "name", "type", "status", "bus"}));
        }
        return result;
    }

    static JSONObject trajectory(String trajectoryId) {
        JSONArray drivers = state.optJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject trajectory = find(drivers.optJSONObject(i).optJSONArray("trajectories"), "id", trajectoryId);
            if (trajectory != null) return trajectory;
        }
        return null;
    }

    static JSONObject find(JSONArray array, String key, String value) {
        for (int i = 0; array != null && i < array.length(); i++) {
            if (array.optJSONObject(i).optString(key).equals(value)) return array.optJSONObject(i);
        }
        return null;
    }

    static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("statusCode", 200).put("data", data);
    }

    static JSONObject refuse(int statusCode, String message) {
        try {
            return new JSONObject().put("statusCode", statusCode).put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An 8x8 PNG of one colour derived from the file name. */
    static byte[] png(String path) throws IOException {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < 64; i++) image.setRGB(i % 8, i / 8, path.hashCode() & 0xFFFFFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
