/*
 * Holds one beacon's identifiers, position and maintenance data, and converts it from and to JSON.
 * Instances come from three constructors: a scanned beacon (UUID, major, minor, BSSID, name and TX
 * power), a server JSON record, or explicit database fields. equals and hashCode use only the
 * UUID, major and minor triple, so two records with different database ids but the same triple are
 * equal. When built from a BeaconGroup, the beacon keeps a reference to the group and takes its
 * group id from it.
 */
package com.dalrovex.core.data.beacon;

import com.dalrovex.core.data.geo.GeoLatLng;
import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * <p>
 * A beacon with its identifiers, position and maintenance data
 * </p>
 */
public class Beacon {

  /** Database id */
  private String id;
  private String referenceID;
  private String groupID;
  /** True if the beacon is used for Turn-by-Turn navigation */
  private boolean isTurnByTurn;

  /**
   * Set only by the constructors and may be null. In that case groupID comes from the JSON record,
   * or stays null.
   */
  private BeaconGroup group;
  
  private UUID uuid;
  private int major;
  private int minor;
  private int txPower;
  private int floor;
  private GeoLatLng position;
  private String description;
  private String beaconCode;
  private String manufacturer;
  private int batteryLevel;
  private long lastMeasurementTimestamp;

  /**
   * Not read from or written to JSON; only setHasScanResponse changes it.
   */
  private boolean hasScanResponse = false;

  /**
   * name and bssid are set only by the scan constructor and are not part of the JSON form.
   */
  private String name;
  private String bssid;

  /**
   * These initializers give every constructor non-null lists; the JSON and database constructors
   * then replace them with fresh ones.
   */
  private ArrayList<BeaconBatteryEntry> batteryHistory = new ArrayList<BeaconBatteryEntry>();
  private ArrayList<BeaconLogEntry> log = new ArrayList<BeaconLogEntry>();

  public Beacon(UUID uuid, int major, int minor, String bssid, String name,
      int txPower) {
    // id, referenceID, groupID, position and the maintenance fields keep their defaults of null or
    // 0 on this path.
    this.uuid = uuid;
    this.major = major;
    this.minor = minor;
    this.bssid = bssid;
    this.name = name;
    this.txPower = txPower;
  }

  public Beacon(JSONObject jBeacon) throws JSONException {
    this(null, jBeacon);
  }

  /**
   * Construct a beacon from a provided JSON object
   * 
   * @param group
   *          the group the current beacon belongs to. Can be null if no such
   *          connection is needed
   * @param jBeacon
   *          JSON data used to construct the beacon
   * @throws JSONException
   *           Thrown if the provided JSON object is missing mandatory values or
   *           could not be parsed
   */
  public Beacon(BeaconGroup group, JSONObject jBeacon) throws JSONException {
    // _id, referenceID and isTurnByTurn are read with the throwing getters, so a record missing
    // any of them fails with JSONException. Every other field is optional.
    this.id = jBeacon.getString("_id");
    this.referenceID = jBeacon.getString("referenceID");
    this.group = group;
    // A passed group wins over the record's own groupID. For example, a record with groupID "a"
    // that is loaded through group "b" gets groupID "b".
    this.groupID = group != null ? group.getID() : jBeacon.optString("groupID");
    this.isTurnByTurn = jBeacon.getBoolean("isTurnByTurn");
    // An absent or empty uuid leaves uuid null, which also makes toJSON skip uuid, major and
    // minor.
    String jsonUUID = jBeacon.optString("uuid");
    if (jsonUUID.length() > 0) {
      this.uuid = UUID.fromString(jsonUUID);
    }
    // Missing numeric fields default to 0 through the opt getters.
    this.major = jBeacon.optInt("major");
    this.minor = jBeacon.optInt("minor");
    this.txPower = jBeacon.optInt("txPower");
    
    JSONArray jPosition = jBeacon.optJSONArray("position");
    if (jPosition != null) {
      // Without a position array, position stays null and toJSON leaves out both position and
      // floor.
      this.position = new GeoLatLng(jPosition);
    }
    this.floor = jBeacon.optInt("floor");
    this.description = jBeacon.optString("description");

    this.batteryHistory = new ArrayList<BeaconBatteryEntry>();
    JSONArray jsonBeaconBatteryHistories = jBeacon
        .optJSONArray("batteryHistory");
    if (jsonBeaconBatteryHistories != null) {
      for (int i = 0; i < jsonBeaconBatteryHistories.length(); i++) {
        this.batteryHistory.add(new BeaconBatteryEntry(
            jsonBeaconBatteryHistories.getJSONObject(i)));
      }
    }

    this.log = new ArrayList<BeaconLogEntry>();
    JSONArray jsonLog = jBeacon.optJSONArray("log");
    if (jsonLog != null) {
      for (int i = 0; i < jsonLog.length(); i++) {
        this.log.add(new BeaconLogEntry(jsonLog.getJSONObject(i)));
      }
    }
    this.beaconCode = jBeacon.optString("beaconCode");
    this.manufacturer = jBeacon.optString("manufacturer");
    this.batteryLevel = jBeacon.optInt("batteryLevel");
    this.lastMeasurementTimestamp = jBeacon.optLong("lastMeasurementTimestamp");
  }

  public Beacon(String id, String referenceID, BeaconGroup beaconGroup, boolean isTurnByTurn, UUID uuid, int major,
      int minor, int txPower) {
    this.id = id;
    this.referenceID = referenceID;
    this.group = beaconGroup;
    // Position, description and the maintenance fields stay null or 0 with this constructor.
    this.groupID = beaconGroup != null ? this.group.getID() : null;
    this.isTurnByTurn = isTurnByTurn;
    this.uuid = uuid;
    this.major = major;
    this.minor = minor;
    this.txPower = txPower;

    this.batteryHistory = new ArrayList<BeaconBatteryEntry>();
    this.log = new ArrayList<BeaconLogEntry>();
  }

  public void setID(final String id) {
    this.id = id;
  }

  /**
   * Returns the database id
   * 
   * @return the database id
   */
  public String getID() {
    return this.id;
  }

  /**
   * @param referenceID
   *          the referenceID to set
   */
  public void setReferenceID(String referenceID) {
    this.referenceID = referenceID;
  }

  public String getName() {
    return this.name;
  }

  public String getBssid() {
    return this.bssid;
  }

  /**
   * @return the referenceID of the beacon
   */
  public String getReferenceID() {
    return referenceID;
  }

  /**
   * @return the groupID to which this beacon belongs to
   */
  public String getGroupID() {
    return groupID;
  }
  
  public BeaconGroup getBeaconGroup() {
    return group;
  }

  /**
   * @return true if the beacon's signal is used for Turn-by-Turn navigation
   */
  public boolean isTurnByTurn() {
    return isTurnByTurn;
  }

  public UUID getUUID() {
    return this.uuid;
  }

  public int getMajor() {
    return this.major;
  }

  public int getMinor() {
    return this.minor;
  }

  public int getTxPower() {
    return txPower;
  }

  /**
   * @return the position of the current beacon
   */
  public GeoLatLng getPosition() {
    return position;
  }

  /**
   * @return the floor where current beacon is located on
   */
  public int getFloor() {
    return floor;
  }

  public List<BeaconBatteryEntry> getBatteryHistory() {
    return this.batteryHistory;
  }

  public List<BeaconLogEntry> getLog() {
    return this.log;
  }

  /**
   * @return the description of the current {@link Beacon}
   */
  public String getDescription() {
    return description;
  }

  public String getBeaconCode() {
    return this.beaconCode;
  }

  public String getManufacturer() {
    return this.manufacturer;
  }

  public int getBatteryLevel() {
    return this.batteryLevel;
  }

  public long getLastMeasurementTimestamp() {
    return this.lastMeasurementTimestamp;
  }

  public boolean hasScanResponse() {
    return this.hasScanResponse;
  }

  public void setHasScanResponse(boolean value) {
    this.hasScanResponse = value;
  }

  public void setBatteryLevel(final int batteryLevel) {
    this.batteryLevel = batteryLevel;
  }

  public void setBeaconCode(final String code) {
    this.beaconCode = code;
  }

  public void setManufacturer(final String manufacturer) {
    this.manufacturer = manufacturer;
  }

  public JSONObject toJSON(boolean ignoreID) throws JSONException {
    final JSONObject retVal = new JSONObject();
    // When ignoreID is true the _id key is left out entirely; all other keys are written the same
    // way either way.
    if (!ignoreID) {
      retVal.putOpt("_id", this.id);
    }
    retVal.putOpt("referenceID", this.referenceID);
    retVal.putOpt("groupID", getGroupID());
    retVal.put("isTurnByTurn", this.isTurnByTurn);
    // major and minor are written only together with a UUID.
    if (this.uuid != null) {
      retVal.put("uuid", this.uuid.toString());
      retVal.put("major", major);
      retVal.put("minor", minor);
    }
    retVal.put("txPower", txPower);
    // floor is written only when a position exists, even though the two fields are stored
    // separately.
    if (position != null) {
      retVal.put("position", position.toJSONArray());
      retVal.put("floor", floor);
    }
    retVal.putOpt("description", this.description);
    final JSONArray jsonBatteryHistory = new JSONArray();
    for (int i = 0; i < this.batteryHistory.size(); i++) {
      jsonBatteryHistory.put(i, this.batteryHistory.get(i).toJSON());
    }
    retVal.put("batteryHistory", jsonBatteryHistory);
    final JSONArray jsonLog = new JSONArray();
    for (int i = 0; i < this.log.size(); i++) {
      jsonLog.put(i, this.log.get(i).toJSON());
    }
    retVal.put("log", jsonLog);
    retVal.putOpt("beaconCode", this.beaconCode);
    retVal.putOpt("manufacturer", this.manufacturer);
    retVal.putOpt("batteryLevel", this.batteryLevel);
    retVal.putOpt("lastMeasurementTimestamp", this.lastMeasurementTimestamp);

    return retVal;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Combines the same three fields that equals compares, so equal beacons hash alike; a null
    // UUID counts as 0.
    result = prime * result + major;
    result = prime * result + minor;
    result = prime * result + ((uuid == null) ? 0 : uuid.hashCode());
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    // The database id, group and maintenance data play no part in this comparison.
    Beacon other = (Beacon) obj;
    if (major != other.major) {
      return false;
    }
    if (minor != other.minor) {
      return false;
    }
    if (uuid == null) {
      if (other.uuid != null) {
        return false;
      }
    } else if (!uuid.equals(other.uuid)) {
      return false;
    }
    return true;
  }

  @Override
  public String toString() {
    // Shows only major and minor, for example "12 - 7", so beacons with different UUIDs can print
    // the same text.
    return major + " - " + minor;
  }

}
