/*
 * Describes a Wi-Fi access point seen on a map: its SSID, BSSID, frequency and capabilities
 * string. Instances come either from scan values or from stored JSON, and toJSON writes them back
 * under the same keys. The owning map is held either as a Map object or only as a mapID string,
 * and getMapID chooses between the two. Equality and hashing use the BSSID alone.
 */
package com.dalrovex.core.data.measurement;

import com.dalrovex.core.data.maps.Map;
import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

public class AccessPoint {

    private String id;
    private String mapID;
    private Map map;
    private String ssid;
    private String bssid;
    private int frequency;
    private String capabilities;

    public AccessPoint(String ssid, String bssid, int frequency, String capabilities) {
        this.ssid = ssid;
        this.bssid = bssid;
        this.frequency = frequency;
        this.capabilities = capabilities;
    }

    public AccessPoint(String id, Map map, String ssid, String bssid, int frequency,
                       String capabilities) {
        this.id = id;
        this.map = map;
        this.ssid = ssid;
        this.bssid = bssid;
        this.frequency = frequency;
        this.capabilities = capabilities;
    }

    /**
     * _id and mapID are read with getString and the other fields with opt readers; map stays null,
     * so getMapID falls back to the stored mapID.
     */
    public AccessPoint(JSONObject json) throws JSONException {
        id = json.getString("_id");
        mapID = json.getString("mapID");
        ssid = json.optString("ssid");
        bssid = json.optString("bssid");
        frequency = json.optInt("frequency");
        capabilities = json.optString("capabilities");
    }

    public JSONObject toJSON(boolean ignoreID) throws JSONException {
        JSONObject json = new JSONObject();
        // Passing true leaves _id out of the output; frequency is always written because it is a
        // primitive int.
        if (!ignoreID) {
            json.putOpt("_id", id);
        }
        json.put("mapID", getMapID());
        json.putOpt("ssid", ssid);
        json.putOpt("bssid", bssid);
        json.putOpt("frequency", frequency);
        json.putOpt("capabilities", capabilities);
        return json;
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setMap(Map map) {
        this.map = map;
    }

    public String getMapID() {
        // A set Map wins over the stored mapID, so calling setMap changes what toJSON writes.
        return map != null ? map.getID() : mapID;
    }

    public String getID() {
        return id;
    }

    public String getSSID() {
        return ssid;
    }

    public String getBSSID() {
        return bssid;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getCapabilities() {
        return capabilities;
    }

    /**
     * Only bssid feeds the hash, matching equals; two records with the same BSSID but different
     * SSIDs compare equal, so a HashSet keeps just one of them.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((bssid == null) ? 0 : bssid.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        AccessPoint other = (AccessPoint) obj;
        if (bssid == null) {
            if (other.bssid != null)
                return false;
        } else if (!bssid.equals(other.bssid))
            return false;
        return true;
    }
}
