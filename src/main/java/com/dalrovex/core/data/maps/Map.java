package com.dalrovex.core.data.maps;

import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

/**
 * A map of the cloud; the other records refer to it by its id.
 */
public class Map {

    private String id;

    public Map(JSONObject json) throws JSONException {
        id = json.getString("_id");
    }

    public String getID() {
        return id;
    }
}
