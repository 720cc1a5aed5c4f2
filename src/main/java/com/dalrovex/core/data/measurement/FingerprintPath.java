/*
 * Models one walked route inside a fingerprint plan: an ordered list of floor positions plus the
 * measurements recorded along it. It is built either from server JSON, where nested measurements
 * receive this path as their parent, or from a plan and a fresh position list. Measurements can be
 * absent after parsing and are fetched through loadMeasurements, which caches the result on the
 * instance. As a DataObject it supplies its request JSON and its save and delete URLs.
 */
package com.dalrovex.core.data.measurement;

import com.dalrovex.core.data.DataObject;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.http.loaders.DataLoadListener;
import com.dalrovex.core.http.loaders.MeasurementLoader;
import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FingerprintPath extends DataObject {

    private String id;
    private String fingerprintPlanID;
    private FingerprintPlan fingerprintPlan;
    private long creationTime;
    /**
     * Kept in walking order; toRequestJSON writes each entry back at the same index.
     */
    private List<FloorPosition> path;
    /**
     * Null when the JSON had no measurements array and nothing has been loaded yet; the list
     * constructor starts it empty instead.
     */
    private List<Measurement> measurements;

    public FingerprintPath(JSONObject json) throws JSONException {
        this(null, json);
    }

    public FingerprintPath(FingerprintPlan fingerprintPlan, JSONObject json) throws JSONException {
        id = json.getString("_id");
        this.fingerprintPlan = fingerprintPlan;
        // A supplied plan takes precedence, so fingerprintPlanID is read from JSON only when the
        // path is parsed on its own.
        fingerprintPlanID = this.fingerprintPlan != null ?
                this.fingerprintPlan.getID() : json.getString("fingerprintPlanID");
        creationTime = json.optLong("creationTime");

        path = new ArrayList<FloorPosition>();
        JSONArray jsonPath = json.getJSONArray("path");
        for (int i = 0; i < jsonPath.length(); i++) {
            path.add(new FloorPosition(jsonPath.getJSONObject(i)));
        }

        JSONArray jsonMeasurements = json.optJSONArray("measurements");
        if (jsonMeasurements != null) {
            measurements = new ArrayList<Measurement>();
            for (int i = 0; i < jsonMeasurements.length(); i++) {
                measurements.add(new Measurement(null, this, jsonMeasurements.getJSONObject(i)));
            }
        }
    }

    /**
     * Leaves id null and creationTime 0; fingerprintPlanID also stays null, so
     * getFingerprintPlanID relies on the given plan.
     */
    public FingerprintPath(FingerprintPlan fingerprintPlan, List<FloorPosition> path) {
        this.fingerprintPlan = fingerprintPlan;
        this.path = path;
        measurements = new ArrayList<Measurement>();
    }

    public List<Measurement> getMeasurements() {
        return measurements;
    }

    public void loadMeasurements(final DataLoadListener<List<Measurement>> listener) {
        MeasurementLoader.loadMeasurements(this, false, new DataLoadListener<List<Measurement>>() {
            @Override
            public void onDataLoaded(List<Measurement> data) {
                // The loaded list replaces the cached one before the listener runs, so
                // getMeasurements already returns it inside onDataLoaded; on error the cache is
                // left unchanged.
                FingerprintPath.this.measurements = data;
                if (listener != null) {
                    listener.onDataLoaded(data);
                }
            }

            @Override
            public void onDataLoadError(String error) {
                if (listener != null) {
                    listener.onDataLoadError(error);
                }
            }
        });
    }

    public void setID(String id) {
        this.id = id;
    }

    @Override
    public String getID() {
        return id;
    }

    public String getFingerprintPlanID() {
        return fingerprintPlan != null ? fingerprintPlan.getID() : fingerprintPlanID;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public List<FloorPosition> getPath() {
        return path;
    }

    @Override
    public JSONObject toRequestJSON() throws JSONException {
        JSONObject json = new JSONObject();
        // Goes through the getters, so a linked plan's id wins over the stored fingerprintPlanID.
        json.put("_id", getID());
        json.put("fingerprintPlanID", getFingerprintPlanID());
        json.put("creationTime", creationTime);

        JSONArray jsonPath = new JSONArray();
        for (int i = 0; i < path.size(); i++) {
            jsonPath.put(i, path.get(i).toJSONObject());
        }
        json.put("path", jsonPath);

        if (measurements != null) {
            JSONArray jsonMeasurements = new JSONArray();
            for (int i = 0; i < measurements.size(); i++) {
                jsonMeasurements.put(i, measurements.get(i).toRequestJSON());
            }
            json.put("measurements", jsonMeasurements);
        }
        return json;
    }

    @Override
    public String getSaveURL() {
        return UrlFactory.addFingerprintPathURL();
    }

    @Override
    public String getDeleteURL() {
        // The id is inserted as is; an id of abc gives a URL with FingerprintPathID=abc.
        return UrlFactory.deleteFingerprintPathURL(getID());
    }
}
