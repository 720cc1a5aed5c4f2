/*
 * Loads the fingerprinting data tree from the server (fingerprint plans for a map, the paths of a
 * plan, the measurements of a path), along with sessions and a map's access points, and starts new
 * sessions. Reads go through DataLoader, and each result is built from one named key of the
 * verified reply, with the parent object passed in where the code has one. The include flags only
 * shape the URLs that UrlFactory builds. Starting a session is different: it posts a locally built
 * Session and writes the returned id back into that same object.
 */
package com.dalrovex.core.http.loaders;

import com.dalrovex.core.data.maps.Map;
import com.dalrovex.core.data.measurement.AccessPoint;
import com.dalrovex.core.data.measurement.Device;
import com.dalrovex.core.data.measurement.FingerprintPath;
import com.dalrovex.core.data.measurement.FingerprintPlan;
import com.dalrovex.core.data.measurement.Measurement;
import com.dalrovex.core.data.measurement.Session;
import com.dalrovex.core.http.AsyncHTTPRequest;
import com.dalrovex.core.http.AsyncHTTPRequestListener;
import com.dalrovex.core.http.HTTPRequest;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public final class MeasurementLoader {
    private static Logger logger = Logger.getLogger("MeasurementLoader");

    /**
     * Each FingerprintPlan is built with map as its parent; the three flags decide in UrlFactory
     * how deep the server's reply nests.
     */
    public static void loadFingerprintPlans(final Map map, boolean includeFingerprintPaths, boolean includeMeasurements, boolean includeMeasurementEvents, final DataLoadListener<List<FingerprintPlan>> listener) {
        String url = UrlFactory.getFingerprintPlansURL(map.getID(), includeFingerprintPaths, includeMeasurements, includeMeasurementEvents);
        DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET, new DataLoadListener<JSONObject>() {
            @Override
            public void onDataLoaded(JSONObject json) {
                try {
                    ArrayList<FingerprintPlan> fingerprintPlans = new ArrayList<FingerprintPlan>();
                    JSONArray jsonFingerprintPlans = json.getJSONArray("fingerprintPlans");
                    for (int i = 0; i < jsonFingerprintPlans.length(); i++) {
                        // An exception from any entry aborts the whole list, and the listener gets
                        // only that message, with no partial result.
                        fingerprintPlans.add(new FingerprintPlan(map, jsonFingerprintPlans.getJSONObject(i)));
                    }
                    listener.onDataLoaded(fingerprintPlans);
                } catch (Exception ex) {
                    listener.onDataLoadError(ex.getMessage());
                }
            }

            @Override
            public void onDataLoadError(String error) {
                listener.onDataLoadError(error);
            }
        });
    }

    /**
     * Unlike loadFingerprintPlans, the plan here is built from the fingerprintPlan object alone,
     * with no map attached.
     */
    public static void loadFingerprintPlan(String fingerprintPlanId, boolean includeFingerprintPaths, boolean includeMeasurements, boolean includeMeasurementEvents, final DataLoadListener<FingerprintPlan> listener) {
        String url = UrlFactory.getFingerprintPlanURL(fingerprintPlanId, includeFingerprintPaths, includeMeasurements, includeMeasurementEvents);
        DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET, new DataLoadListener<JSONObject>() {
            @Override
            public void onDataLoaded(JSONObject json) {
                try {
                    listener.onDataLoaded(new FingerprintPlan(json.getJSONObject("fingerprintPlan")));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    listener.onDataLoadError(ex.getMessage());
                }
            }

            @Override
            public void onDataLoadError(String error) {
                listener.onDataLoadError(error);
            }
        });
    }

    /**
     * Blocking form of the call above: the same URL and the same parsing, but failures are thrown
     * instead of reported.
     */
    public static FingerprintPlan loadFingerprintPlan(String fingerprintPlanId, boolean includeFingerprintPaths, boolean includeMeasurements, boolean includeMeasurementEvents) throws Exception {
        String url = UrlFactory.getFingerprintPlanURL(fingerprintPlanId, includeFingerprintPaths, includeMeasurements, includeMeasurementEvents);
        return new FingerprintPlan(DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET).getJSONObject("fingerprintPlan"));
    }

    /**
     * Each FingerprintPath is built with fingerprintPlan as its parent, so the plan passed in must
     * already carry the id used in the URL.
     */
    public static void loadFingerprintPaths(final FingerprintPlan fingerprintPlan, boolean includeMeasurements, boolean includeMeasurementEvents, final DataLoadListener<List<FingerprintPath>> listener) {
        String url = UrlFactory.getFingerprintPathsURL(fingerprintPlan.getID(), includeMeasurements, includeMeasurementEvents);
        DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET, new DataLoadListener<JSONObject>() {
            @Override
            public void onDataLoaded(JSONObject json) {
                try {
                    ArrayList<FingerprintPath> fingerprintPaths = new ArrayList<FingerprintPath>();
                    JSONArray jsonFingerprintPaths = json.getJSONArray("fingerprintPaths");
                    for (int i = 0; i < jsonFingerprintPaths.length(); i++) {
                        fingerprintPaths.add(new FingerprintPath(fingerprintPlan, jsonFingerprintPaths.getJSONObject(i)));
                    }
                    listener.onDataLoaded(fingerprintPaths);
                } catch (Exception ex) {
                    listener.onDataLoadError(ex.getMessage());
                }
            }

            @Override
            public void onDataLoadError(String error) {
                listener.onDataLoadError(error);
            }
        });
    }

    /**
     * Only includeMeasurementEvents reaches the URL; each Measurement gets fingerprintPath as its
     * path and null as its first constructor argument.
     */
    public static void loadMeasurements(final FingerprintPath fingerprintPath, boolean includeMeasurementEvents, final DataLoadListener<List<Measurement>> listener) {
        String url = UrlFactory.getMeasurementsURL(fingerprintPath.getID(), includeMeasurementEvents);
        DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET, new DataLoadListener<JSONObject>() {
            @Override
            public void onDataLoaded(JSONObject json) {
                try {
                    ArrayList<Measurement> measurements = new ArrayList<Measurement>();
                    JSONArray jsonMeasurements = json.getJSONArray("measurements");
                    for (int i = 0; i < jsonMeasurements.length(); i++) {
                        measurements.add(new Measurement(null, fingerprintPath, jsonMeasurements.getJSONObject(i)));
                    }
                    listener.onDataLoaded(measurements);
                } catch (Exception ex) {
                    listener.onDataLoadError(ex.getMessage());
                }
            }

            @Override
            public void onDataLoadError(String error) {
                listener.onDataLoadError(error);
            }
        });
    }

    /**
     * The session is read from the session key of the verified reply; a false success flag arrives
     * as the server's errorMessage.
     */
    public static void loadSession(String sessionId, final DataLoadListener<Session> listener) {
        String url = UrlFactory.getSessionURL(sessionId);
        DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET, new DataLoadListener<JSONObject>() {
            @Override
            public void onDataLoaded(JSONObject json) {
                try {
                    listener.onDataLoaded(new Session(json.getJSONObject("session")));
                } catch (Exception ex) {
                    listener.onDataLoadError(ex.getMessage());
                }
            }

            @Override
            public void onDataLoadError(String error) {
                listener.onDataLoadError(error);
            }
        });
    }

    /**
     * Blocking counterpart of the method above; a false success flag surfaces as a plain Exception
     * holding errorMessage.
     */
    public static Session loadSession(String sessionId) throws Exception {
        String url = UrlFactory.getSessionURL(sessionId);
        JSONObject json = DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET);
        return new Session(json.getJSONObject("session"));
    }

    /**
     * Access points are built from their JSON alone, with no map attached, although the map's id
     * chooses the URL.
     */
    public static void loadAccessPoints(Map map, final DataLoadListener<List<AccessPoint>> listener) {
        String url = UrlFactory.getAccessPointURL(map.getID());
        DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET, new DataLoadListener<JSONObject>() {
            @Override
            public void onDataLoaded(JSONObject json) {
                try {
                    ArrayList<AccessPoint> accessPoints = new ArrayList<AccessPoint>();
                    JSONArray jsonAccessPoints = json.getJSONArray("accessPoints");
                    for (int i = 0; i < jsonAccessPoints.length(); i++) {
                        accessPoints.add(new AccessPoint(jsonAccessPoints.getJSONObject(i)));
                    }
                    listener.onDataLoaded(accessPoints);
                } catch (Exception ex) {
                    listener.onDataLoadError(ex.getMessage());
                }
            }

            @Override
            public void onDataLoadError(String error) {
                listener.onDataLoadError(error);
            }
        });
    }

    /**
     * Unlike the other methods here, this posts data and calls AsyncHTTPRequest directly instead
     * of going through DataLoader, so the reply check is written out below.
     */
    public static void startSession(FingerprintPlan fingerprintPlan, Device device, final DataLoadListener<Session> listener) {
        final String url = UrlFactory.startSessionURL();
        // This object is serialised as the request body and is the same instance later passed to
        // onDataLoaded, with only its id filled in from the reply.
        final Session session = new Session(fingerprintPlan, device);
        try {
            AsyncHTTPRequest httpRequest = new AsyncHTTPRequest(new AsyncHTTPRequestListener() {
                @Override
                public void onHTTPResult(String tag, String result) {
                    // Unlike DataLoader, this handler has no try/catch: a malformed body or
                    // missing key throws into AsyncHTTPRequest, which hands it to onHTTPError.
                    JSONObject json = new JSONObject(result);
                    if (json.getBoolean("success")) {
                        // The session carries no id until this line; the listener never receives
                        // it without one on the success path.
                        session.setID(json.getString("sessionID"));
                        listener.onDataLoaded(session);
                    } else {
                        listener.onDataLoadError(json.getString("errorMessage"));
                    }
                }

                @Override
                public void onHTTPError(String tag, Exception exception) {
                    listener.onDataLoadError(exception.getMessage());
                }
            }, HTTPRequest.HTTPRequestMethod.POST);
            // The body must be set before execute, since execute starts the request with whatever
            // post data is present at that point.
            httpRequest.setPostData(session.toJSON().toString());
            httpRequest.execute(url);
        } catch (Exception exception) {
            // Only failures while building or starting the request land here, and they are
            // reported with toString, which includes the exception class name, unlike the
            // getMessage strings used elsewhere.
            listener.onDataLoadError(exception.toString());
        }
    }
}
