/*
 * Loads maps, either all of them through a listener or one by id in a blocking call, via
 * DataLoader's success-checked request. The two flags only shape the URL that UrlFactory builds;
 * the reply is then read from the maps array or from the map object.
 */
package com.dalrovex.core.http.loaders;

import com.dalrovex.core.data.maps.Map;
import com.dalrovex.core.http.HTTPRequest;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class MapLoader {
    /**
     * Each entry of the maps array becomes a Map built with no parent object; an empty array is
     * delivered as an empty list.
     */
    public static void loadMaps(boolean includeBuildings, boolean includeEntities, final DataLoadListener<List<Map>> listener) {
        final String url = UrlFactory.getMapsURL(includeBuildings, includeEntities);
        DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET, new DataLoadListener<JSONObject>() {
            @Override
            public void onDataLoaded(JSONObject json) {
                try {
                    ArrayList<Map> maps = new ArrayList<Map>();
                    JSONArray jsonMaps = json.getJSONArray("maps");
                    for (int i = 0; i < jsonMaps.length(); i++) {
                        maps.add(new Map(jsonMaps.getJSONObject(i)));
                    }
                    listener.onDataLoaded(maps);
                } catch (Exception exception) {
                    // The stack trace is printed before the listener hears about it, and the
                    // listener gets only the message, which may be null.
                    exception.printStackTrace();
                    listener.onDataLoadError(exception.getMessage());
                }
            }

            @Override
            public void onDataLoadError(String error) {
                listener.onDataLoadError(error);
            }
        });
    }

    /**
     * The map sits under the map key of the verified reply; every failure, a false success flag
     * included, is thrown to the caller.
     */
    public static Map loadMap(String mapId, boolean includeBuildings, boolean includeEntities) throws Exception {
        String url = UrlFactory.getMapURL(mapId, includeBuildings, includeEntities);
        return new Map(DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET).getJSONObject("map"));
    }
}
