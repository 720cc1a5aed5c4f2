/*
 * Represents a fingerprint plan attached to a map, of type FINGERPRINT or VALIDATE, holding the
 * fingerprint paths recorded for it. Parsing from JSON links every nested path back to this plan,
 * and loadFingerprintPaths fetches and caches the paths on demand. toRequestJSON nests each path's
 * own request JSON, and the save and delete URLs address the plan by its id.
 */
package com.dalrovex.core.data.measurement;

import com.dalrovex.core.data.DataObject;
import com.dalrovex.core.data.maps.Map;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.http.loaders.DataLoadListener;
import com.dalrovex.core.http.loaders.MeasurementLoader;
import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class FingerprintPlan extends DataObject {

    public enum FingerprintPlanType {
        FINGERPRINT,
        VALIDATE
    }

    private String id;
    private String mapID;
    private Map map;
    private FingerprintPlanType type;
    private long creationTime;
    /**
     * Null until paths arrive from JSON or from loadFingerprintPaths; while null, toRequestJSON
     * omits the fingerprintPaths key.
     */
    private List<FingerprintPath> fingerprintPaths;

    public FingerprintPlan(JSONObject json) throws JSONException {
        this(null, json);
    }

    public FingerprintPlan(Map map, JSONObject json) throws JSONException {
        id = json.getString("_id");
        this.map = map;
        mapID = this.map != null ? this.map.getID() : json.getString("mapID");
        // Any type other than 0 maps to VALIDATE, and toRequestJSON writes VALIDATE as 1, so a
        // stored 2 is sent back as 1.
        type = json.getInt("type") == 0 ? FingerprintPlanType.FINGERPRINT : FingerprintPlanType.VALIDATE;
        // Unlike FingerprintPath, creationTime is read here with getLong rather than optLong.
        creationTime = json.getLong("creationTime");

        JSONArray jsonFingerprintPaths = json.optJSONArray("fingerprintPaths");
        if (jsonFingerprintPaths != null) {
            fingerprintPaths = new ArrayList<FingerprintPath>();
            for (int i = 0; i < jsonFingerprintPaths.length(); i++) {
                // Passing this lets each path take its plan id from this plan; id is already
                // assigned at this point, which the path constructor's getID call relies on.
                fingerprintPaths.add(new FingerprintPath(this,
                        jsonFingerprintPaths.getJSONObject(i)));
            }
        }
    }

    public List<FingerprintPath> getFingerprintPaths() {
        return fingerprintPaths;
    }

    public void loadFingerprintPaths(final DataLoadListener<List<FingerprintPath>> listener) {
        MeasurementLoader.loadFingerprintPaths(this, false, false,
                new DataLoadListener<List<FingerprintPath>>() {
            @Override
            public void onDataLoaded(List<FingerprintPath> data) {
                // The cache is replaced before the caller's listener runs; an error leaves the
                // previous list in place.
                FingerprintPlan.this.fingerprintPaths = data;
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

    @Override
    public String getID() {
        return id;
    }

    public String getMapID() {
        return map != null ? map.getID() : mapID;
    }

    public FingerprintPlanType getType() {
        return type;
    }

    public long getCreationTime() {
        return creationTime;
    }

    @Override
    public JSONObject toRequestJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", getID());
        json.put("mapID", getMapID());
        json.put("type", type == FingerprintPlanType.FINGERPRINT ? 0 : 1);
        json.put("creationTime", creationTime);
        if (fingerprintPaths != null) {
            JSONArray jsonFingerprintPaths = new JSONArray();
            for (int i = 0; i < fingerprintPaths.size(); i++) {
                // Each path contributes its full request JSON, including its position list.
                jsonFingerprintPaths.put(i, fingerprintPaths.get(i).toRequestJSON());
            }
            json.put("fingerprintPaths", jsonFingerprintPaths);
        }
        return json;
    }

    @Override
    public String getSaveURL() {
        return UrlFactory.saveFingerprintPlanURL();
    }

    @Override
    public String getDeleteURL() {
        // Uses the id field directly; an id of abc gives a URL with FingerprintPlanID=abc.
        return UrlFactory.deleteFingerprintPlanURL(id);
    }
}
