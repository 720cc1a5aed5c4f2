/*
 * Holds one sensor reading, a float array and a timestamp, and converts it to and from a JSON
 * object with the keys values and timestamp. Both directions use the same keys, so the output of
 * toJSONObject can be read back by the JSON constructor.
 */
package com.dalrovex.core.data.measurement;

import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

/**
 * One sensor reading of a measurement: its values and when it was taken.
 */
public class MeasurementEvent
{
    public float[] values;
    public long timestamp;

    public MeasurementEvent(float[] values, long timestamp) {
        // The array is kept as passed, not copied, so later changes by the caller show here.
        this.values = values;
        this.timestamp = timestamp;
    }

    public MeasurementEvent(JSONObject json) throws JSONException {
        JSONArray jsonValues = json.getJSONArray("values");
        values = new float[jsonValues.length()];
        for (int i = 0; i < values.length; i++)
            values[i] = (float) jsonValues.getDouble(i);
        timestamp = json.getLong("timestamp");
    }

    public JSONObject toJSONObject() throws JSONException
    {
        JSONObject json = new JSONObject();
        JSONArray jsonValues = new JSONArray();
        for (int i = 0; i < values.length; i++)
            jsonValues.put(i, values[i]);
        json.put("values", jsonValues);
        json.put("timestamp", timestamp);
        return json;
    }
}
