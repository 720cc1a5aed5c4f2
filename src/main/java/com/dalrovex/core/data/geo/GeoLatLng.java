/*
 * Holds a latitude/longitude pair, converts it to and from a two-element JSON array in
 * longitude-first order, and computes great-circle distance with the haversine formula.
 */
package com.dalrovex.core.data.geo;

import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONException;

public class GeoLatLng {

    private static double AVERAGE_RADIUS_EARTH = 6371.16;

    public double lat;
    public double lng;

    /**
     * Index 0 of the array is longitude and index 1 is latitude.
     */
    public GeoLatLng(JSONArray json) throws JSONException {
        this(json.optDouble(1), json.optDouble(0));
    }

    public GeoLatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double distanceBetween(GeoLatLng latLng) {
        double latDistance = Math.toRadians(latLng.lat - lat);
        double lngDistance = Math.toRadians(latLng.lng - lng);
        double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                + Math.cos(Math.toRadians(latLng.lat)) * Math.cos(Math.toRadians(lat))
                * Math.sin(lngDistance / 2) * Math.sin(lngDistance / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        // The radius is in kilometres, so multiplying by 1E3 returns metres; two points one degree
        // of latitude apart give about 0.017453 × 6371.16 × 1000 ≈ 111,198 m.
        return AVERAGE_RADIUS_EARTH * c * 1E3;
    }

    public JSONArray toJSONArray() throws JSONException {
        JSONArray json = new JSONArray();
        json.put(0, lng);
        json.put(1, lat);
        return json;
    }

    public GeoLatLng copy() {
        return new GeoLatLng(lat, lng);
    }
}
