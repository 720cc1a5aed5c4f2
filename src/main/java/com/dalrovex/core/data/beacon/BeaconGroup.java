/*
 * Represents a named group of beacons on one map, built from a JSON record that may embed its
 * beacons. Each embedded beacon is constructed with a reference back to this group, so its group
 * id always equals this group's id. loadBeacons can also fill the beacon list later, replacing it
 * with the loader's result before notifying the caller.
 */
package com.dalrovex.core.data.beacon;

import com.dalrovex.core.data.maps.Map;
import com.dalrovex.core.http.loaders.BeaconLoader;
import com.dalrovex.core.http.loaders.DataLoadListener;
import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A collection of {@link Beacon} objects
 * </p>
 * 
 */
public class BeaconGroup {

  private String                 id;        // database id
  private Map                    map;
  private String                 mapID;
  private String                 name;
  private String                 description;

  /**
   * Null when the JSON had no beacons array and no load has succeeded yet.
   */
  private List<Beacon>           beacons;

  public BeaconGroup(JSONObject data) throws JSONException {
    this(null, data);
  }
  
  public BeaconGroup(Map map, JSONObject data) throws JSONException {
    this.id = data.getString("_id");
    this.map = map;
    // mapID is required in the JSON only when no Map is passed; otherwise the map's id is used.
    this.mapID = map != null ? map.getID() : data.getString("mapID");
    this.name = data.getString("name");
    this.description = data.optString("description");
    
    final JSONArray jsonBeacons = data.optJSONArray("beacons");
    if (jsonBeacons != null) {
      this.beacons = new ArrayList<Beacon>();

      for (int i = 0; i < jsonBeacons.length(); i++) {
        this.beacons.add(new Beacon(this, jsonBeacons.getJSONObject(i)));
      }
    }
  }

  public List<Beacon> getBeacons() {
    return beacons;
  }

  /**
   * Load the beacons belonging to the current group
   * @param listener
   *          receives the loaded beacons or the error; may be null
   */
  public void loadBeacons(final DataLoadListener<List<Beacon>> listener) {
    BeaconLoader.loadBeacons(this, new DataLoadListener<List<Beacon>>() {

      @Override
      public void onDataLoaded(List<Beacon> data) {
        // The list is replaced before the caller is told, so getBeacons already returns the new
        // data inside onDataLoaded. On error the previous list is kept.
        BeaconGroup.this.beacons = data;
        if (listener != null) {
          listener.onDataLoaded(data);
        }
      }

      @Override
      public void onDataLoadError(String error) {
        if (listener != null) {
          listener.onDataLoadError(error);
        }
      }
    });
  }

  public String getID() {
    return this.id;
  }

  public Map getMap() {
    return this.map;
  }

  public String getMapID() {
    return this.mapID;
  }

  public String getName() {
    return this.name;
  }

  public String getDescription() {
    return this.description;
  }

}
