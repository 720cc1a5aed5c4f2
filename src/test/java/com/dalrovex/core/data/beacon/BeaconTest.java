/*
 * Checks that a beacon read from JSON and written with toJSON(false), twice over, keeps its
 * battery history level, log message and floor.
 */
package com.dalrovex.core.data.beacon;

import static org.junit.Assert.assertEquals;

import com.dalrovex.core.utils.json.JSONObject;

import org.junit.Test;

public class BeaconTest {

    @Test
    public void jsonRoundTripKeepsBatteryHistoryAndLog() {
        JSONObject json = new JSONObject("{\"_id\":\"beacon-1\",\"referenceID\":\"B1\",\"isTurnByTurn\":true,"
                + "\"uuid\":\"f7826da6-4fa2-4e98-8024-bc5b71e0893e\",\"major\":1,\"minor\":2,\"position\":[5.4,51.4],\"floor\":1,"
                + "\"batteryHistory\":[{\"timestamp\":1000,\"level\":90}],\"log\":[{\"timestamp\":2000,\"message\":\"Installed\"}]}");

        // The output of the first Beacon feeds a second one, so a field lost in either reading or
        // writing fails an assertion.
        JSONObject again = new Beacon(new Beacon(json).toJSON(false)).toJSON(false);

        assertEquals(90, again.getJSONArray("batteryHistory").getJSONObject(0).getInt("level"));
        assertEquals("Installed", again.getJSONArray("log").getJSONObject(0).getString("message"));
        assertEquals(1, again.getInt("floor"));
    }
}
