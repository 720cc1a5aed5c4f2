/*
 * Pairs a timestamp with a floor position and converts it to and from JSON. It also estimates the
 * position at any moment by linear interpolation between neighbouring entries of a time path.
 */
package com.dalrovex.core.data.measurement;

import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

import java.util.List;

public class TimePosition {
    public long timestamp;
    public FloorPosition position;

    public TimePosition(long timestamp, FloorPosition position) {
        this.timestamp = timestamp;
        this.position = position;
    }

    public TimePosition(JSONObject json) throws JSONException {
        timestamp = json.getLong("timestamp");
        position = new FloorPosition(json.getJSONObject("position"));
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("timestamp",timestamp);
        json.put("position",position.toJSONObject());
        return json;
    }

    /**
     * Expects entries in ascending timestamp order and uses the first pair whose later timestamp
     * exceeds the query. For entries at 1000 (A) and 3000 (B) and a query of 1500, progress is 500
     * / 2000 = 0.25, and the result is A plus a quarter of B minus A. A query at or after the last
     * timestamp, or a path with fewer than two entries, returns null.
     */
    public static FloorPosition getPosition(List<TimePosition> timePath, long timestamp) {
        for (int i = 0; i < timePath.size()-1; i++) {
            long curTimestamp = timePath.get(i).timestamp;
            long nextTimestamp = timePath.get(i+1).timestamp;
            if (nextTimestamp > timestamp) {
                long timeSincePrev = timestamp - curTimestamp;
                long timeTillNext = nextTimestamp - curTimestamp;
                double progress = (double) timeSincePrev / (double) timeTillNext;
                FloorPosition prevPosition = timePath.get(i).position;
                FloorPosition nextPosition = timePath.get(i+1).position;
                FloorPosition deltaMovement = nextPosition.copy().subtract(prevPosition);
                FloorPosition actualPosition = prevPosition.copy().add(deltaMovement.multiply(progress));
                return actualPosition;
            }
        }
        return null;
    }
}
