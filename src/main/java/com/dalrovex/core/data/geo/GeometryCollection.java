/*
 * Groups Geometry objects into one Geometry; the list constructor stores the given list itself, so
 * later changes to that list show here.
 */
package com.dalrovex.core.data.geo;

import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

import java.util.ArrayList;

public class GeometryCollection extends Geometry {

    public ArrayList<Geometry> geometries;

    public GeometryCollection(JSONObject json) throws JSONException {

    }

    public GeometryCollection(ArrayList<Geometry> geometries) {
        this.geometries = geometries;
    }
}
