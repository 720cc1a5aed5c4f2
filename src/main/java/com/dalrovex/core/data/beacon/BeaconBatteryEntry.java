/*
 * Holds one battery reading of a beacon, a timestamp and a level. It is read from and written back
 * to a JSON object with the same two keys, and missing keys read as 0.
 */
package com.dalrovex.core.data.beacon;

import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

public class BeaconBatteryEntry {

  private long timestamp;
  private int  level;

  public BeaconBatteryEntry(final JSONObject entry) throws JSONException {
    this.timestamp = entry.optLong("timestamp");
    this.level = entry.optInt("level");
  }

  public long getTimestamp() {
    return this.timestamp;
  }

  public int getLevel() {
    return this.level;
  }

  public JSONObject toJSON() throws JSONException {
    final JSONObject retVal = new JSONObject();

    retVal.put("timestamp", this.timestamp);
    retVal.put("level", this.level);

    return retVal;
  }

}
