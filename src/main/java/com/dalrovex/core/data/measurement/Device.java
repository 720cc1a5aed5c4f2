/*
 * Carries the operating system, OS version, model, product, user id and device id of a measuring
 * device, and copies these six strings to and from JSON under the same keys.
 */
package com.dalrovex.core.data.measurement;

import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

public class Device {

    private String os;
    private String version;
    private String model;
    private String product;
    private String userID;
    private String deviceID;

    public Device(String os, String version, String model, String product, String userID,
                  String deviceID) {
        this.os = os;
        this.version = version;
        this.model = model;
        this.product = product;
        this.userID = userID;
        this.deviceID = deviceID;
    }

    /**
     * Every field is read with optString, while toJSON writes each one with put.
     */
    public Device(JSONObject json) throws JSONException {
        os = json.optString("os");
        version = json.optString("version");
        model = json.optString("model");
        product = json.optString("product");
        userID = json.optString("userID");
        deviceID = json.optString("deviceID");
    }

    public String getOS() {
        return os;
    }

    public String getVersion() {
        return version;
    }

    public String getModel() {
        return model;
    }

    public String getProduct() {
        return product;
    }

    public String getUserID() {
        return userID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    /**
     * Writes all six fields under the keys the JSON constructor reads, so a Device passes through
     * toJSON and back with the same values.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("os", os);
        json.put("version", version);
        json.put("model", model);
        json.put("product", product);
        json.put("userID", userID);
        json.put("deviceID", deviceID);
        return json;
    }
}
