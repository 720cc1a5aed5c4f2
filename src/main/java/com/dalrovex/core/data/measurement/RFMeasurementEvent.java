/*
 * Extends a measurement event with the ID of the radio transmitter it came from, and carries that
 * ID to and from JSON alongside the base fields.
 */
package com.dalrovex.core.data.measurement;

import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

public class RFMeasurementEvent extends MeasurementEvent
{

    private String transmitterID;

    public RFMeasurementEvent(float[] values, long timestamp, String transmitterID) {
        super(values,timestamp);
        this.transmitterID = transmitterID;
    }

    public RFMeasurementEvent(JSONObject json) throws JSONException {
        super(json);
        // Read from the same object the base constructor has just read its own fields from.
        transmitterID = json.getString("transmitterID");
    }

    public void setTransmitterID(String transmitterID) {
        this.transmitterID = transmitterID;
    }

    public String getTransmitterID() {
        return transmitterID;
    }

    @Override
    public JSONObject toJSONObject() throws JSONException
    {
        // Adds the ID to the object built by the base class, so both sets of fields share one JSON
        // object.
        JSONObject json = super.toJSONObject();
        json.put("transmitterID", transmitterID);
        return json;
    }
}
