/*
 * Ties a recording session to a fingerprint plan, a device and a start time. A new session takes
 * its start time now and has no ID until setID is called. A session read from JSON holds the plan
 * only as an ID string, and getFingerprintPlanID hides this difference by preferring the linked
 * plan when one exists.
 */
package com.dalrovex.core.data.measurement;

import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

public class Session
{

    private String id;

    private String fingerprintPlanID;

    private FingerprintPlan fingerprintPlan;

    private Device device;

    private long startTime;

    public Session(FingerprintPlan fingerprintPlan, Device device){
        this.fingerprintPlan = fingerprintPlan;
        this.device = device;
        startTime = System.currentTimeMillis();
    }

    /**
     * Reads "_id", "fingerprintPlanID", "device" and "startTime"; no plan object is linked, so
     * getFingerprintPlan returns null for such a session.
     */
    public Session(JSONObject json) throws JSONException {
        id = json.getString("_id");
        fingerprintPlanID = json.getString("fingerprintPlanID");
        device = new Device(json.getJSONObject("device"));
        startTime = json.getLong("startTime");
    }

    /**
     * Gives a new session its ID once one is assigned; measurements linked to this session then
     * report it through getSessionID.
     */
    public void setID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public String getFingerprintPlanID(){
        if (fingerprintPlan != null)
            return fingerprintPlan.getID();
        return fingerprintPlanID;
    }

    public FingerprintPlan getFingerprintPlan() {
        return fingerprintPlan;
    }

    public long getStartTime() {
        return startTime;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Writes the plan's ID, or the stored one for a session built from JSON; the id is not
     * written.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("fingerprintPlanID", getFingerprintPlanID());
        json.put("device", device.toJSON());
        json.put("startTime", startTime);
        return json;
    }
}
