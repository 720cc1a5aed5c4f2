/*
 * Checks when the trigger engine reports a beacon: first through simulated scans, then by feeding
 * proximity updates straight into onProximityUpdate under a test clock. engine() installs a
 * TimingProvider that returns the field now. update() advances now by 500 ms after each update, so
 * updates are a fixed time apart, and tests can jump ahead by adding to now. Each trigger appends
 * the beacon's minor to triggered. As triggered is never cleared within a test, the expected lists
 * grow across the cases of one test.
 */
package com.dalrovex.trigger;

import static com.dalrovex.SdkTestSupport.freshDevice;
import static com.dalrovex.SdkTestSupport.initializedDevice;
import static com.dalrovex.SdkTestSupport.scanUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovex.SdkTestSupport.Advert;
import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.data.beacon.BeaconIdentifier;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.proximity.MovinProximity;
import com.dalrovex.proximity.MovinProximityEvent;
import com.dalrovex.sdk.MovinSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class MovinTriggerEngineTest {

    static final UUID UUID_1 = UUID.fromString("f7826da6-4fa2-4e98-8024-bc5b71e0893e");

    /** Minors of the triggered beacons, in order. */
    private final List<Integer> triggered = new CopyOnWriteArrayList<>();
    /**
     * Test time in milliseconds, returned by the TimingProvider that engine() installs.
     */
    private long now = 100000;

    @Before
    public void setUp() throws Exception {
        freshDevice();
    }

    @Test
    public void nearestBeaconInsideTheTriggerDistanceTriggersOnce() throws Exception {
        initializedDevice();
        MovinTriggerEngine engine = MovinSDK.createTriggerEngine();
        engine.addTriggerListener((uuid, major, minor) -> {
            assertEquals(UUID_1, uuid);
            triggered.add(minor);
        });
        engine.start();

        Advert near = new Advert("00:00:00:00:00:01", UUID_1, 1, 1, -59);
        Advert far = new Advert("00:00:00:00:00:02", UUID_1, 1, 2, -75);
        // Of the two beacons, near is advertised at -59 and far at -75, and only minor 1 may
        // trigger.
        assertTrue(scanUntil(() -> !triggered.isEmpty(), 10000, near, far));
        // it stays hot while it stays near
        scanUntil(() -> false, 3000, near, far);
        engine.stop();
        assertEquals(Arrays.asList(1), triggered);
    }

    private MovinTriggerEngine engine(TriggerSettings settings) throws Exception {
        // The provider is set before the engine is built, so every time the engine reads comes
        // from now.
        TimingProvider.setTimingProvider(new TimingProvider() {
            @Override
            public long getTime() {
                return now;
            }
        });
        MovinTriggerEngine engine = new MovinTriggerEngine(settings);
        engine.addTriggerListener((uuid, major, minor) -> triggered.add(minor));
        return engine;
    }

    /** One proximity update; distances[i] belongs to the beacon with minor i + 1, -1 is out of range. */
    private void update(MovinTriggerEngine engine, float... distances) {
        List<MovinProximityEvent> events = new ArrayList<>();
        for (int i = 0; i < distances.length; i++) {
            Beacon beacon = new Beacon(UUID_1, 1, i + 1, "00:00:00:00:00:0" + (i + 1), "beacon", -59);
            // Every distance in range is labelled NEAR whatever its value, so the tests steer the
            // engine through the distance alone.
            MovinProximity proximity = distances[i] == -1 ? MovinProximity.UNKNOWN : MovinProximity.NEAR;
            events.add(new MovinProximityEvent(proximity, distances[i], beacon));
        }
        engine.onProximityUpdate(events);
        now += 500;
    }

    @Test
    public void approachingFastEnoughTriggersOutsideTheTriggerDistance() throws Exception {
        MovinTriggerEngine engine = engine(new TriggerSettings(3f, 6f, 1000, 1, 5, 5).addTriggerParameters(7f, -0.5f, 4));

        // Falling by 1 m every 500 ms, 6.5, 5.5 and 4.5 give no trigger. The fourth update, at 3.5
        // m, triggers minor 1 although the test name places it outside the trigger distance.
        update(engine, 6.5f);
        update(engine, 5.5f);
        update(engine, 4.5f);
        assertEquals(new ArrayList<Integer>(), triggered);
        update(engine, 3.5f);
        assertEquals(Arrays.asList(1), triggered);

        // standing still at 4.5 m is not approaching
        update(engine, -1f, 4.5f);
        update(engine, -1f, 4.5f);
        update(engine, -1f, 4.5f);
        update(engine, -1f, 4.5f);
        assertEquals(Arrays.asList(1), triggered);
    }

    @Test
    public void hotBeaconTriggersAgainOnlyAfterItsCooldown() throws Exception {
        MovinTriggerEngine engine = engine(new TriggerSettings(3f, 6f, 2000, 1, 5, 5));

        update(engine, 1f);
        update(engine, 1f);
        // The trigger is checked after the second update at 1 m.
        assertEquals(Arrays.asList(1), triggered);

        // out of range starts the cooldown delay; coming back within it does not trigger
        update(engine, -1f);
        update(engine, 1f);
        update(engine, 1f);
        assertEquals(Arrays.asList(1), triggered);

        // The out-of-range update came at some time t. The two updates at 1 m followed at t+500
        // and t+1000, leaving now at t+1500, and adding 2000 moves it to t+3500. The next two
        // updates at 1 m then fire minor 1 again.
        now += 2000;
        update(engine, 1f);
        update(engine, 1f);
        assertEquals(Arrays.asList(1, 1), triggered);
    }

    @Test
    public void filterDecidesWhichBeaconsMayTrigger() throws Exception {
        MovinTriggerEngine engine = engine(new TriggerSettings(3f, 6f, 1000, 1, 5, 5));
        BeaconFilter include = new BeaconFilter(BeaconFilterType.ONLY_INCLUDE_FILTERED_BEACONS);
        include.addBeaconIdentifier(new BeaconIdentifier(UUID_1, 1, 2));
        engine.setBeaconFilter(include);
        // Only minor 2 is included, so it triggers even though minor 1 is nearer at 1 m.
        update(engine, 1f, 2f);
        assertEquals(Arrays.asList(2), triggered);

        // A new engine for each case, but triggered is shared, so excluding minor 1 adds another 2
        // to the list.
        engine = engine(new TriggerSettings(3f, 6f, 1000, 1, 5, 5));
        BeaconFilter exclude = new BeaconFilter(BeaconFilterType.EXCLUDE_ALL_FILTERED_BEACONS);
        exclude.addBeaconIdentifier(new BeaconIdentifier(UUID_1, 1, 1));
        engine.setBeaconFilter(exclude);
        update(engine, 1f, 2f);
        assertEquals(Arrays.asList(2, 2), triggered);

        // an identifier without a minor takes in every beacon of its major
        engine = engine(new TriggerSettings(3f, 6f, 1000, 1, 5, 5));
        BeaconFilter major = new BeaconFilter(BeaconFilterType.ONLY_INCLUDE_FILTERED_BEACONS);
        major.addBeaconIdentifier(new BeaconIdentifier(UUID_1, 1));
        engine.setBeaconFilter(major);
        // The major-only identifier includes both beacons, so minor 1 at 1 m wins and 1 is added.
        update(engine, 1f, 2f);
        assertEquals(Arrays.asList(2, 2, 1), triggered);
    }

    @Test
    public void highPriorityBringsABeaconInsideTheTriggerDistance() throws Exception {
        MovinTriggerEngine engine = engine(new TriggerSettings(3f, 6f, 1000, 1, 5, 5));
        // Minor 2 at 4 m alone triggers nothing with these settings.
        update(engine, -1f, 4f);
        assertEquals(new ArrayList<Integer>(), triggered);

        // HIGH priority on minor 2 makes the same 4 m reading trigger.
        engine.setPriorityLevel(new BeaconIdentifier(UUID_1, 1, 2), BeaconPriorityLevel.HIGH, true);
        update(engine, -1f, 4f);
        assertEquals(Arrays.asList(2), triggered);

        // the priority was reset by that trigger: once cooled down, 4 m is out of reach again
        update(engine, -1f, -1f);
        now += 2000;
        // The out-of-range update, 2000 ms added, and one more out-of-range update put the 4 m
        // reading 3000 ms after minor 2 went out of range. Even so it does not trigger.
        update(engine, -1f, -1f);
        update(engine, -1f, 4f);
        assertEquals(Arrays.asList(2), triggered);
    }
}
