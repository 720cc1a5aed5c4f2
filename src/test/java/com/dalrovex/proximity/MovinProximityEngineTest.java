/*
 * Checks how the proximity engine turns beacon distances into IMMEDIATE, NEAR, FAR and UNKNOWN.
 * The first test uses simulated scans through an engine from MovinSDK. The second feeds
 * BEACON_DISTANCE events straight into onEvent on a bare engine. The first test collects every
 * update in a copy-on-write list, while the second stores each listener call as one round, so
 * round() can return what a single batch produced.
 */
package com.dalrovex.proximity;

import static com.dalrovex.SdkTestSupport.freshDevice;
import static com.dalrovex.SdkTestSupport.initializedDevice;
import static com.dalrovex.SdkTestSupport.scanUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovex.SdkTestSupport.Advert;
import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.events.bluetooth.BeaconWrapper;
import com.dalrovex.sdk.MovinSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MovinProximityEngineTest {

    static final UUID UUID_1 = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    private final List<MovinProximityEvent> updates = new CopyOnWriteArrayList<>();
    private final List<List<MovinProximityEvent>> rounds = new ArrayList<>();

    /**
     * True once any update for the beacon with minor 1 carried the given proximity.
     */
    private boolean seen(MovinProximity proximity) {
        for (MovinProximityEvent event : updates) {
            if (event.beacon.getMinor() == 1 && event.proximity == proximity) return true;
        }
        return false;
    }

    @Test
    public void scannedBeaconGetsAProximityAndUnknownOnceSilent() throws Exception {
        initializedDevice();
        MovinProximityEngine engine = MovinSDK.createProximityEngine();
        engine.addProximityListener(updates::addAll);
        engine.start();

        // -59 dBm at a TX power of -59 dBm is about a metre away
        assertTrue(scanUntil(() -> seen(MovinProximity.NEAR), 10000, new Advert("00:00:00:00:00:01", UUID_1, 1, 1, -59)));
        // With no adverts passed the scans find nothing, and the beacon must turn UNKNOWN within
        // ten seconds.
        assertTrue(scanUntil(() -> seen(MovinProximity.UNKNOWN), 10000));
        engine.stop();
    }

    /**
     * Builds one batch with a beacon per distance, minors counting up from 1, and returns the
     * newest round. rounds is read straight after onEvent, so this relies on the listener having
     * run inside that call.
     */
    private List<MovinProximityEvent> round(MovinProximityEngine engine, float... distances) {
        List<Event> events = new ArrayList<>();
        for (int i = 0; i < distances.length; i++) {
            // i + 1 is appended as a single digit, so the address is well formed only for up to
            // nine beacons.
            Beacon beacon = new Beacon(UUID_1, 1, i + 1, "00:00:00:00:00:0" + (i + 1), "beacon", -59);
            events.add(new Event(EventType.BEACON_DISTANCE, new float[] {distances[i]}, 0, new BeaconWrapper(beacon)));
        }
        engine.onEvent(events);
        return rounds.get(rounds.size() - 1);
    }

    private static MovinProximity only(List<MovinProximityEvent> events) {
        assertEquals(1, events.size());
        return events.get(0).proximity;
    }

    @Test
    public void proximityClassesKeepTheirOverlapAndOutOfRangeTurnsUnknown() throws Exception {
        freshDevice();
        // A new engine that is never started; it only sees what onEvent is given.
        MovinProximityEngine engine = new MovinProximityEngine();
        engine.addProximityListener(rounds::add);

        // held back until the third round in a row
        assertEquals(Collections.emptyList(), round(engine, 0.5f));
        assertEquals(Collections.emptyList(), round(engine, 0.5f));
        assertEquals(MovinProximity.IMMEDIATE, only(round(engine, 0.5f)));

        // The classes overlap. 1.4 stays IMMEDIATE, 1.6 turns NEAR, and 5.9 stays NEAR. 6.1 turns
        // FAR, 5.0 stays FAR, 3.0 turns back to NEAR, and 1.2 stays NEAR. A class changes only
        // once the distance passes well into the neighbouring range.
        assertEquals(MovinProximity.IMMEDIATE, only(round(engine, 1.4f)));
        assertEquals(MovinProximity.NEAR, only(round(engine, 1.6f)));
        assertEquals(MovinProximity.NEAR, only(round(engine, 5.9f)));
        assertEquals(MovinProximity.FAR, only(round(engine, 6.1f)));
        assertEquals(MovinProximity.FAR, only(round(engine, 5.0f)));
        assertEquals(MovinProximity.NEAR, only(round(engine, 3.0f)));
        assertEquals(MovinProximity.NEAR, only(round(engine, 1.2f)));

        // the beacon falls silent: one UNKNOWN at -1, then it is forgotten and counted anew
        List<MovinProximityEvent> silent = round(engine);
        assertEquals(MovinProximity.UNKNOWN, only(silent));
        // The UNKNOWN event carries distance -1 instead of a measured value.
        assertEquals(-1f, silent.get(0).distance, 0f);
        assertEquals(Collections.emptyList(), round(engine));
        assertEquals(Collections.emptyList(), round(engine, 0.5f));
    }
}
