/*
 * Fetches a map's beacon groups, or one group's beacons, from URLs built by UrlFactory and turns
 * the JSON arrays in the reply into data objects. Requests go through DataLoader, which has
 * already checked the reply's success flag before any parsing here happens. Each parsed object is
 * built with its parent map or group passed in. The asynchronous methods report through a
 * DataLoadListener, while the blocking method throws.
 */
package com.dalrovex.core.http.loaders;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.data.beacon.BeaconGroup;
import com.dalrovex.core.data.maps.Map;
import com.dalrovex.core.http.HTTPRequest;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

public final class BeaconLoader {
    /**
     * Used only by the asynchronous group load, to log the request URL and any error string it
     * forwards.
     */
    private static Logger logger = Logger.getLogger("BeaconLoader");

    /**
     * Returns at once; the list or an error reaches listener later, from DataLoader's callback.
     * The map is captured so every BeaconGroup gets it as its parent.
     */
    public static void loadBeaconGroups(final Map map, final boolean includeBeacons, final DataLoadListener<List<BeaconGroup>> listener) {
        final String url = UrlFactory.getBeaconGroupsURL(map.getID(), includeBeacons);
        logger.info(url);
        DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET, new DataLoadListener<JSONObject>() {
            @Override
            public void onDataLoaded(JSONObject json) {
                // The catch also takes an exception thrown by listener.onDataLoaded itself, so a
                // listener that fails while handling the list is then sent onDataLoadError as
                // well.
                try {
                    ArrayList<BeaconGroup> beaconGroups = new ArrayList<BeaconGroup>();
                    JSONArray jsonBeaconGroups = json.getJSONArray("beaconGroups");
                    // An empty beaconGroups array yields an empty list delivered through
                    // onDataLoaded, not an error.
                    for (int i = 0; i < jsonBeaconGroups.length(); i++) {
                        beaconGroups.add(new BeaconGroup(map, jsonBeaconGroups.getJSONObject(i)));
                    }
                    listener.onDataLoaded(beaconGroups);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    listener.onDataLoadError(exception.getMessage());
                }
            }

            @Override
            public void onDataLoadError(String error) {
                logger.info(error);
                listener.onDataLoadError(error);
            }
        });
    }

    /**
     * Blocking variant: runs the request on the calling thread and lets every failure propagate,
     * including a false success flag, which DataLoader turns into a plain Exception carrying the
     * server's errorMessage.
     */
    public static List<BeaconGroup> loadBeaconGroups(Map map, boolean includeBeacons) throws MalformedInputException, JSONException, IOException, Exception {
        String url = UrlFactory.getBeaconGroupsURL(map.getID(), includeBeacons);
        JSONObject json = DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET);
        ArrayList<BeaconGroup> beaconGroups = new ArrayList<BeaconGroup>();
        JSONArray jsonBeaconGroups = json.getJSONArray("beaconGroups");
        for (int i = 0; i < jsonBeaconGroups.length(); i++) {
            beaconGroups.add(new BeaconGroup(map, jsonBeaconGroups.getJSONObject(i)));
        }
        return beaconGroups;
    }

    /**
     * Each Beacon is built with beaconGroup as its parent; unlike loadBeaconGroups, nothing is
     * logged or printed when a step fails.
     */
    public static void loadBeacons(final BeaconGroup beaconGroup, final DataLoadListener<List<Beacon>> listener) {
        String url = UrlFactory.getBeaconsURL(beaconGroup.getID());
        DataLoader.startLoading(url, HTTPRequest.HTTPRequestMethod.GET, new DataLoadListener<JSONObject>() {
            @Override
            public void onDataLoaded(JSONObject json) {
                try {
                    ArrayList<Beacon> beacons = new ArrayList<Beacon>();
                    JSONArray jsonBeacons = json.getJSONArray("beacons");
                    for (int i = 0; i < jsonBeacons.length(); i++) {
                        beacons.add(new Beacon(beaconGroup, jsonBeacons.getJSONObject(i)));
                    }
                    listener.onDataLoaded(beacons);
                } catch (Exception exception) {
                    listener.onDataLoadError(exception.getMessage());
                }
            }

            @Override
            public void onDataLoadError(String error) {
                listener.onDataLoadError(error);
            }
        });
    }
}
