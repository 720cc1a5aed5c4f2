/*
 * Drives the positioning engine that MovinSDK creates through simulated BLE and Wi-Fi scans
 * against a StubCloud. It checks the positions, unknown-location and lost-connection calls that
 * the engine makes on one shared listener. The listener writes to a copy-on-write list and atomic
 * counters, which the test reads while scans are still running. setUp starts the cloud. tearDown
 * stops whichever engine a test stored in engine, then the cloud, and clears the static request
 * callback so one test's hook cannot reach the next. The last two tests check the position
 * smoother with hand-fed fixes, and FloorSmoother's floor vote directly.
 */
package com.dalrovex.positioning.realtime;

import static com.dalrovex.SdkTestSupport.addSensor;
import static com.dalrovex.SdkTestSupport.clock;
import static com.dalrovex.SdkTestSupport.initializedWithCloud;
import static com.dalrovex.SdkTestSupport.scanUntil;
import static com.dalrovex.SdkTestSupport.sense;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Sensor;

import com.dalrovex.SdkTestSupport;
import com.dalrovex.SdkTestSupport.Advert;
import com.dalrovex.core.data.geo.GeoLatLng;
import com.dalrovex.core.data.measurement.FloorPosition;
import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONObject;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.stubs.StubCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class MovinPositioningEngineTest {

    static final UUID UUID_1 = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");
    static final Advert ENTRANCE = new Advert("00:00:00:00:00:01", UUID_1, 1, 1, -59);
    static final Advert HALL = new Advert("00:00:00:00:00:02", UUID_1, 1, 2, -65);

    /**
     * Positions in the order the listener received them; the tests read the first or the newest.
     */
    private final List<FloorPosition> positions = new CopyOnWriteArrayList<>();
    private final AtomicInteger unknownLocations = new AtomicInteger();
    private final AtomicInteger lostConnections = new AtomicInteger();
    private final MovinPositioningListener listener = new MovinPositioningListener() {
        @Override
        public void updatedPosition(FloorPosition floorPosition) {
            positions.add(floorPosition);
        }

        @Override
        public void lostConnection() {
            lostConnections.incrementAndGet();
        }

        @Override
        public void unknownLocation() {
            unknownLocations.incrementAndGet();
        }
    };
    private StubCloud cloud;
    private MovinPositioner engine;

    @Before
    public void setUp() throws Exception {
        cloud = initializedWithCloud();
    }

    @After
    public void tearDown() {
        if (engine != null) engine.stop();
        cloud.stop();
        // The callback is a static field, so without this reset it would outlive the test that set
        // it.
        RFPositioner.SERVER_REQUEST_CALLBACK = null;
    }

    /**
     * Registers the listener before start, so the first update cannot be missed. Storing the
     * engine lets tearDown stop it even when an assertion fails.
     */
    private MovinPositioningEngine startEngine() throws Exception {
        MovinPositioningEngine positioning = MovinSDK.createPositioningEngine();
        positioning.addPositioningListener(listener);
        positioning.start();
        engine = positioning;
        return positioning;
    }

    @Test
    public void scannedBeaconsGiveSmoothedPositionsNearTheCloudsFix() throws Exception {
        List<JSONObject> answers = new CopyOnWriteArrayList<>();
        // Every answer from the cloud is collected through the RF positioner's request listener.
        startEngine().getRFPositioner().setRequestListener(answers::add);

        // a Wi-Fi scan each second; its request pauses the BLE scan for a moment
        for (int second = 0; second < 15 && (answers.size() < 2 || positions.isEmpty()); second++) {
            SdkTestSupport.wifiScan("00:11:22:33:44:55", -60);
            scanUntil(() -> false, 1000, ENTRANCE, HALL);
        }
        // The loop runs at most 15 one-second rounds, ending early once two answers and a position
        // are in.
        assertTrue(answers.size() >= 2 && !positions.isEmpty());

        // The first answer's position is the cloud's fix. The engine's first reported position
        // must be on floor 0 and less than 5 away from it.
        FloorPosition fix = new FloorPosition(answers.get(0).getJSONObject("position"));
        // between the two beacons, nearer the stronger one
        assertTrue(fix.position.lat > 51.441 && fix.position.lat < 51.4415);
        assertEquals(0f, positions.get(0).floor, 0f);
        assertTrue(fix.position.distanceBetween(positions.get(0).position) < 5);

        boolean beacons = false, wifi = false, currentPosition = false;
        // Searches every request the stub recorded. Each of the three parts, both beacons with
        // UUID_1 first, the single access point at -60, and a currentPosition field, must appear
        // in at least one request, not necessarily in all.
        for (JSONObject request : cloud.getPositionRequests()) {
            JSONArray ble = request.getJSONArray("bluetoothScanResults");
            beacons |= ble.length() == 2 && ble.getJSONObject(0).getJSONObject("id").getString("uuid").equals(UUID_1.toString());
            JSONArray aps = request.getJSONArray("wifiScanResults");
            wifi |= aps.length() == 1 && aps.getJSONObject(0).getString("bssid").equals("00:11:22:33:44:55")
                    && aps.getJSONObject(0).getDouble("rssi") == -60;
            currentPosition |= request.has("currentPosition");
        }
        assertTrue("beacons in the request", beacons);
        assertTrue("Wi-Fi in the request", wifi);
        assertTrue("last fix in the request", currentPosition);
    }

    @Test
    public void onlyUnknownBeaconsGiveUnknownLocationAfterFiveSeconds() throws Exception {
        long started = System.currentTimeMillis();
        startEngine();

        Advert unknown = new Advert("00:00:00:00:00:09", UUID.fromString("00000000-0000-0000-0000-000000000009"), 9, 9, -59);
        assertTrue(scanUntil(() -> unknownLocations.get() > 0, 10000, unknown));

        // The elapsed time shows the unknown-location call came at least five seconds after start.
        // No position may have been reported for a beacon the cloud does not know.
        assertTrue(System.currentTimeMillis() - started >= 5000);
        assertTrue(positions.isEmpty());
    }

    @Test
    public void lostConnectionOnceTheCloudHasNotAnsweredForOverTenSeconds() throws Exception {
        // The test clock can be moved forward through its offset without waiting.
        SdkTestSupport.Clock clock = clock();
        AtomicInteger requests = new AtomicInteger();
        RFPositioner.SERVER_REQUEST_CALLBACK = requests::incrementAndGet;
        startEngine();
        assertTrue(scanUntil(() -> !positions.isEmpty(), 15000, ENTRANCE));

        cloud.stop();
        // a request can only go out once the one before has failed
        int sent = requests.get();
        // With the cloud stopped, two more failed requests within ten seconds of real time are not
        // yet enough for a lost connection.
        assertTrue(scanUntil(() -> requests.get() >= sent + 2, 10000, ENTRANCE));
        assertEquals(0, lostConnections.get());

        // Moving the clock 10001 ms forward makes the silence longer than ten seconds, so a
        // following failure reports a lost connection. Two further requests after that leave the
        // count at 1, so it is reported only once.
        clock.offset += 10001;
        assertTrue(scanUntil(() -> lostConnections.get() > 0, 10000, ENTRANCE));
        int later = requests.get();
        assertTrue(scanUntil(() -> requests.get() >= later + 2, 10000, ENTRANCE));
        assertEquals(1, lostConnections.get());
    }

    @Test
    public void headingFollowsTheRotationVector() throws Exception {
        // The accelerometer is registered next to the rotation vector, but only the rotation
        // vector is fed.
        addSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        MovinPositioningEngine positioning = startEngine();

        // a quarter turn about the z axis
        sense(rotation, 0f, 0f, (float) Math.sqrt(0.5));

        // (0, 0, sqrt(0.5)) is a rotation of 90° about z, because the z component is sin(90°/2) =
        // sqrt(0.5). The heading must come out as -π/2 radians.
        assertEquals(-Math.PI / 2, positioning.getHeading(), 1e-5);
    }

    /** A positioner that hands on the fixes that the test gives it. */
    private static class Fixes extends MovinPositioner {
        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

        /**
         * Pushes one fix straight to the listeners of this positioner, which here is the smoother
         * wrapped around it.
         */
        void fix(float floor, double lat, double lng) {
            callUpdatePositionEventListeners(new FloorPosition(floor, new GeoLatLng(lat, lng)));
        }
    }

    @Test
    public void smootherMovesTowardsANewFixInsteadOfJumping() throws Exception {
        Fixes fixes = new Fixes();
        // The smoother wraps the hand-fed positioner, and it is stored in engine so tearDown stops
        // it.
        PositionSmoother smoother = new PositionSmoother(fixes, null);
        smoother.addPositioningListener(listener);
        smoother.start();
        engine = smoother;
        GeoLatLng a = new GeoLatLng(51.441, 5.469);
        GeoLatLng b = new GeoLatLng(51.442, 5.469);

        // After 300 ms, the newest smoothed position sits on fix a.
        fixes.fix(0, a.lat, a.lng);
        Thread.sleep(300);
        assertTrue(a.distanceBetween(positions.get(positions.size() - 1).position) < 0.01);

        // After the jump to b on floor 1, the floor has already changed 500 ms later. The
        // position, however, is still more than 1 from a and more than 10 from b. Three seconds
        // later it lies nearer b than a.
        fixes.fix(1, b.lat, b.lng);
        Thread.sleep(500);
        FloorPosition moving = positions.get(positions.size() - 1);
        assertEquals(1f, moving.floor, 0f);
        assertTrue(a.distanceBetween(moving.position) > 1);
        assertTrue(b.distanceBetween(moving.position) > 10);

        Thread.sleep(3000);
        FloorPosition later = positions.get(positions.size() - 1);
        assertTrue(b.distanceBetween(later.position) < a.distanceBetween(later.position));
    }

    @Test
    public void floorIsTheMostFrequentOfTheLastFiveTheNewestWinningATie() {
        // The second argument marks the newest slot of the ring of five, and NaN slots never win,
        // not even the three in the second array. In {0,1,1,0,1} the 1s win three to two. In
        // {1,2,NaN,NaN,NaN} 1 and 2 tie once each and 2 wins. In {1,2,0,0,1} 0 and 1 tie twice
        // each and 0 wins.
        assertEquals(1f, FloorSmoother.findMostFrequentValue(new float[] {0, 1, 1, 0, 1}, 0), 0f);
        assertEquals(2f, FloorSmoother.findMostFrequentValue(new float[] {1, 2, Float.NaN, Float.NaN, Float.NaN}, 2), 0f);
        assertEquals(0f, FloorSmoother.findMostFrequentValue(new float[] {1, 2, 0, 0, 1}, 3), 0f);
    }
}
