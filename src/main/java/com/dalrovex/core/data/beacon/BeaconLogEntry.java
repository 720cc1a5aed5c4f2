/*
 * Holds one entry of a beacon's log, a timestamp and a message. It is read from and written back
 * to a JSON object with the same two keys.
 */
package com.dalrovex.core.data.beacon;

import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

public class BeaconLogEntry {

  private long   timestamp;
  private String message;

  public BeaconLogEntry(final JSONObject entry) throws JSONException {
    this.timestamp = entry.optLong("timestamp");
    this.message = entry.optString("message");
  }

  public JSONObject toJSON() throws JSONException {
    final JSONObject retVal = new JSONObject();

    retVal.put("timestamp", this.timestamp);
    retVal.put("message", this.message);

    return retVal;
  }

}
