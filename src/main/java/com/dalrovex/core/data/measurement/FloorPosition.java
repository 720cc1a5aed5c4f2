/*
 * Pairs a floor number with a GeoLatLng and serializes them as an object with a position array in
 * longitude-first order and a floor value. The arithmetic helpers change this object's coordinates
 * in place and return it for chaining, leaving floor untouched.
 */
package com.dalrovex.core.data.measurement;

import com.dalrovex.core.data.geo.GeoLatLng;
import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

public class FloorPosition {
    public float floor;
    public GeoLatLng position;

    public FloorPosition(float floor, GeoLatLng position) {
        this.floor = floor;
        this.position = position;
    }

    public FloorPosition(JSONObject json) throws JSONException {
        floor = (float) json.getDouble("floor");
        position = new GeoLatLng(json.getJSONArray("position"));
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("position", position.toJSONArray());
        json.put("floor", floor);
        return json;
    }

    @Override
    public String toString() {
        return "lat: " + position.lat + ", lng: " + position.lng + ", floor: " + floor;
    }

    /**
     * Also creates a new GeoLatLng, so changes to the copy never reach the original position.
     */
    public FloorPosition copy() {
        return new FloorPosition(floor, position.copy());
    }

    /**
     * Mutates the receiver, so copy first to keep it; for example
     * a.copy().subtract(b).multiply(0.5).add(b) gives the midpoint of a and b.
     */
    public FloorPosition subtract(FloorPosition other) {
        position.lat -= other.position.lat;
        position.lng -= other.position.lng;
        return this;
    }

    public FloorPosition add(FloorPosition other) {
        position.lat += other.position.lat;
        position.lng += other.position.lng;
        return this;
    }

    public FloorPosition multiply(double mult) {
        position.lat *= mult;
        position.lng *= mult;
        return this;
    }
}
