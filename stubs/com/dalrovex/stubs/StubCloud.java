/*
 * Stand-in for the SDK's cloud, for the tests: an HTTPS server on 127.0.0.1 that answers the
 * requests the SDK makes (see shared/NOTES.md), from the seed data in stubs/cloud-data.json held
 * in memory. customerExists, getServicesForApiKey and getFingerprintApiKey stand in for the
 * cloud's sign-in; getPosition computes an RSSI-weighted centroid of the beacons it knows.
 * The SDK reaches it through UrlFactory.setHostName("localhost:" + port).
 */
package com.dalrovex.stubs;

import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubCloud {

    private final HttpsServer server;
    private final JSONObject data;
    private int nextId = 1;
    private final List<JSONObject> positionRequests = new ArrayList<>();

    private StubCloud(HttpsServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    /** Starts a stand-in with fresh seed data on a free port. */
    public static StubCloud start() throws Exception {
        JSONObject data = new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs", "cloud-data.json")), StandardCharsets.UTF_8));
        char[] password = System.getProperty("stub.storepass").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StubCloud cloud = new StubCloud(server, data);
        server.createContext("/", cloud::handle);
        server.start();
        return cloud;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The bodies of the getPosition requests so far. */
    public synchronized List<JSONObject> getPositionRequests() {
        return new ArrayList<>(positionRequests);
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        int status = 200;
        JSONObject answer;
        try {
            answer = answer(exchange);
        } catch (NotFound ex) {
            status = 404;
            answer = failure("errorMessage", ex.getMessage());
        } catch (Exception ex) {
            answer = failure("errorMessage", String.valueOf(ex.getMessage()));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(HttpExchange exchange) throws Exception {
        String host = exchange.getRequestHeaders().getFirst("Host");
        String customer = host.substring(0, host.indexOf('.'));
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());

        if (customer.equals("box")) {
            if (!path.equals("/customerExists")) throw new NotFound(path);
            return account(query.get("customerName")) != null
                    ? success() : failure("errorMessage", "Unknown customer " + query.get("customerName"));
        }
        JSONObject account = account(customer);
        if (account == null) return failure("errorMessage", "Unknown customer " + customer);
        if (!account.getString("apiKey").equals(query.get("apiKey"))) {
            return failure("errorMessage", "Invalid api key");
        }
        String request = path.equals("/data") ? query.get("Request") : path;
        switch (request) {
            case "/data/system/getServicesForApiKey/":
                return success().put("services", account.getJSONArray("services"));
            case "/data/system/getFingerprintApiKey":
                if (!account.getString("password").equals(query.get("password"))) {
                    return failure("errorMessage", "Wrong password");
                }
                return success().put("apiKey", account.getString("fingerprintApiKey"));
            case "/data/settings/getTriggerSettings":
                return success().put("data", data.getJSONObject("triggerSettings"));
            case "/wps/positioner/getPosition/": {
                JSONObject scans = body(exchange);
                positionRequests.add(scans);
                return position(scans);
            }
            case "/data/maps/getmaps": {
                JSONArray maps = new JSONArray();
                for (Object map : data.getJSONArray("maps")) maps.put(map((JSONObject) map, query));
                return success().put("maps", maps);
            }
            case "/data/maps/getmap":
                return success().put("map", map(find("maps", query.get("mapid")), query));
            case "/data/beacons/getbeacongroups": {
                find("maps", query.get("mapId"));
                JSONArray groups = select("beaconGroups", "mapID", query.get("mapId"));
                for (Object group : groups) {
                    if (flag(query, "includeBeacons")) {
                        ((JSONObject) group).put("beacons", select("beacons", "groupID", ((JSONObject) group).getString("_id")));
                    }
                }
                return success().put("beaconGroups", groups);
            }
            case "/data/beacons/getBeacons":
                find("beaconGroups", query.get("beaconGroupId"));
                return success().put("beacons", select("beacons", "groupID", query.get("beaconGroupId")));
            case "/data/fingerprints/getFingerprintPlans": {
                find("maps", query.get("mapId"));
                JSONArray plans = select("fingerprintPlans", "mapID", query.get("mapId"));
                for (Object plan : plans) withPaths((JSONObject) plan, query);
                return success().put("fingerprintPlans", plans);
            }
            case "/data/fingerprints/getFingerprintPlan":
                return success().put("fingerprintPlan",
                        withPaths(copy(find("fingerprintPlans", query.get("fingerprintPlanId"))), query));
            case "/data/fingerprints/getFingerprintPaths":
                find("fingerprintPlans", query.get("fingerprintPlanId"));
                return success().put("fingerprintPaths", paths(query.get("fingerprintPlanId"), query));
            case "/data/fingerprints/getMeasurements":
                find("fingerprintPaths", query.get("fingerprintPathId"));
                return success().put("measurements", measurements(query.get("fingerprintPathId"), query));
            case "/data/fingerprints/getaccesspoints":
                find("maps", query.get("mapId"));
                return success().put("accessPoints", select("accessPoints", "mapID", query.get("mapId")));
            case "getSession":
                return success().put("session", find("sessions", query.get("sessionId")));
            case "/data/fingerprints/startSession": {
                JSONObject session = body(exchange);
                find("fingerprintPlans", session.getString("fingerprintPlanID"));
                return success().put("sessionID", store("sessions", session));
            }
            case "/data/fingerprints/addMeasurement":
                return success().put("_id", store("measurements", body(exchange)));
            case "/data/fingerprints/addfingerprintpath":
                return success().put("_id", storePath(body(exchange)));
            case "SaveFingerprintPlan": {
                JSONObject plan = body(exchange);
                JSONArray paths = (JSONArray) plan.remove("fingerprintPaths");
                String id = store("fingerprintPlans", plan);
                for (int i = 0; paths != null && i < paths.length(); i++) {
                    storePath(paths.getJSONObject(i).put("fingerprintPlanID", id));
                }
                return success().put("_id", id);
            }
            case "DeleteFingerprintPlan":
                return delete("fingerprintPlans", query.get("FingerprintPlanID"));
            case "DeleteFingerprintPath":
                return delete("fingerprintPaths", query.get("FingerprintPathID"));
            case "DeleteMeasurement":
                return delete("measurements", query.get("MeasurementID"));
            default:
                throw new NotFound(path);
        }
    }

    /**
     * The RSSI-weighted centroid (weights in mW) of the known beacons scanned, on the floor of
     * the strongest of them.
     */
    private JSONObject position(JSONObject request) {
        double weights = 0, lng = 0, lat = 0, strongest = Double.NEGATIVE_INFINITY;
        int floor = 0;
        JSONArray scans = request.getJSONArray("bluetoothScanResults");
        for (int i = 0; i < scans.length(); i++) {
            JSONObject scan = scans.getJSONObject(i);
            JSONObject id = scan.getJSONObject("id");
            for (Object item : data.getJSONArray("beacons")) {
                JSONObject beacon = (JSONObject) item;
                if (!beacon.has("position") || !beacon.getString("uuid").equalsIgnoreCase(id.getString("uuid"))
                        || beacon.getInt("major") != id.getInt("major") || beacon.getInt("minor") != id.getInt("minor")) {
                    continue;
                }
                double rssi = scan.getDouble("rssi");
                double weight = Math.pow(10, rssi / 10);
                weights += weight;
                lng += weight * beacon.getJSONArray("position").getDouble(0);
                lat += weight * beacon.getJSONArray("position").getDouble(1);
                if (rssi > strongest) {
                    strongest = rssi;
                    floor = beacon.getInt("floor");
                }
            }
        }
        if (weights == 0) return failure("message", "No known beacons in the scan");
        JSONObject position = new JSONObject().put("position", new JSONArray().put(lng / weights).put(lat / weights));
        return success().put("position", position.put("floor", floor));
    }

    private JSONObject map(JSONObject map, Map<String, String> query) {
        JSONObject result = copy(map);
        if (!flag(query, "includeBuildings")) result.remove("buildings");
        if (!flag(query, "includeEntities")) result.remove("entities");
        return result;
    }

    private JSONObject withPaths(JSONObject plan, Map<String, String> query) {
        if (flag(query, "includeFingerprintPaths")) plan.put("fingerprintPaths", paths(plan.getString("_id"), query));
        return plan;
    }

    private JSONArray paths(String planId, Map<String, String> query) {
        JSONArray paths = select("fingerprintPaths", "fingerprintPlanID", planId);
        for (Object path : paths) {
            if (flag(query, "includeMeasurements")) {
                ((JSONObject) path).put("measurements", measurements(((JSONObject) path).getString("_id"), query));
            }
        }
        return paths;
    }

    private JSONArray measurements(String pathId, Map<String, String> query) {
        JSONArray measurements = select("measurements", "fingerprintPathID", pathId);
        for (Object measurement : measurements) {
            if (!flag(query, "includeMeasurementEvents")) ((JSONObject) measurement).remove("events");
        }
        return measurements;
    }

    /** Stores a path, and the measurements it carries as records of their own. */
    private String storePath(JSONObject path) {
        JSONArray measurements = (JSONArray) path.remove("measurements");
        String id = store("fingerprintPaths", path);
        for (int i = 0; measurements != null && i < measurements.length(); i++) {
            store("measurements", measurements.getJSONObject(i).put("fingerprintPathID", id));
        }
        return id;
    }

    /** Stores the record under its _id, replacing one with the same id, or under a new id. */
    private String store(String collection, JSONObject record) {
        if (record.optString("_id").isEmpty()) record.put("_id", collection + "-new-" + nextId++);
        String id = record.getString("_id");
        JSONArray records = data.getJSONArray(collection);
        for (int i = 0; i < records.length(); i++) {
            if (records.getJSONObject(i).getString("_id").equals(id)) {
                records.put(i, record);
                return id;
            }
        }
        records.put(record);
        return id;
    }

    private JSONObject delete(String collection, String id) {
        find(collection, id);
        JSONArray records = data.getJSONArray(collection);
        for (int i = records.length() - 1; i >= 0; i--) {
            if (records.getJSONObject(i).getString("_id").equals(id)) records.remove(i);
        }
        return success();
    }

    private JSONObject find(String collection, String id) {
        for (Object record : data.getJSONArray(collection)) {
            if (((JSONObject) record).getString("_id").equals(id)) return (JSONObject) record;
        }
        throw new IllegalArgumentException("Unknown id " + id + " in " + collection);
    }

    private JSONArray select(String collection, String key, String value) {
        JSONArray result = new JSONArray();
        for (Object record : data.getJSONArray(collection)) {
            if (value.equals(((JSONObject) record).optString(key))) result.put(copy((JSONObject) record));
        }
        return result;
    }

    private JSONObject account(String customer) {
        for (Object account : data.getJSONArray("accounts")) {
            if (((JSONObject) account).getString("customer").equals(customer)) return (JSONObject) account;
        }
        return null;
    }

    private static boolean flag(Map<String, String> query, String name) {
        return Boolean.parseBoolean(query.get(name));
    }

    private static JSONObject copy(JSONObject record) {
        return new JSONObject(record.toString());
    }

    private static JSONObject body(HttpExchange exchange) throws java.io.IOException {
        return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static JSONObject success() {
        return new JSONObject().put("success", true);
    }

    private static JSONObject failure(String key, String message) {
        return new JSONObject().put("success", false).put(key, message);
    }

    private static class NotFound extends Exception {
        NotFound(String path) {
            super("No such request: " + path);
        }
    }
}
