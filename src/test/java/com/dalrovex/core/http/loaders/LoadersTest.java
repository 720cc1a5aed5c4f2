/*
 * Runs the map, beacon, fingerprint, session and system loaders against a StubCloud and checks
 * what each builds from the cloud's answers. Before each test, setUp starts a stub cloud and loads
 * map-1 from it, and after each test tearDown stops it. Asynchronous loads hand their outcome to
 * an Answer: data() gives the loaded value and error() the failure message. Several loaders also
 * have a synchronous form that returns the value or throws. Boolean flags choose which nested
 * children come along with a parent, and the tests check which child lists stay null when a flag
 * is false.
 */
package com.dalrovex.core.http.loaders;

import static com.dalrovex.SdkTestSupport.initializedWithCloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrovex.SdkTestSupport.Answer;
import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.data.beacon.BeaconGroup;
import com.dalrovex.core.data.maps.Map;
import com.dalrovex.core.data.measurement.AccessPoint;
import com.dalrovex.core.data.measurement.Device;
import com.dalrovex.core.data.measurement.FingerprintPath;
import com.dalrovex.core.data.measurement.FingerprintPlan;
import com.dalrovex.core.data.measurement.Measurement;
import com.dalrovex.core.data.measurement.Session;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.utils.json.JSONObject;
import com.dalrovex.stubs.StubCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoadersTest {

    /**
     * Stub cloud for the current test; it is stopped in tearDown.
     */
    private StubCloud cloud;
    /**
     * map-1, loaded synchronously with both flags false; the beacon and fingerprint tests load
     * their children for it.
     */
    private Map map;

    @Before
    public void setUp() throws Exception {
        cloud = initializedWithCloud();
        map = MapLoader.loadMap("map-1", false, false);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void mapsLoad() throws Exception {
        Answer<List<Map>> maps = new Answer<>();
        // The test checks only that two maps arrive and that map-1 is first.
        MapLoader.loadMaps(true, true, maps);

        List<Map> loaded = maps.data();
        assertEquals(2, loaded.size());
        assertEquals("map-1", loaded.get(0).getID());
        assertEquals("map-1", map.getID());
    }

    @Test
    public void beaconGroupsLoadWithOrWithoutTheirBeacons() throws Exception {
        Answer<List<BeaconGroup>> withBeacons = new Answer<>();
        // With the flag true, each group arrives with its beacons filled in. The first group holds
        // two, and its first beacon carries group-1, latitude 51.441 and the turn-by-turn mark.
        BeaconLoader.loadBeaconGroups(map, true, withBeacons);
        List<BeaconGroup> groups = withBeacons.<List<BeaconGroup>>data();
        assertEquals(2, groups.size());
        assertEquals(2, groups.get(0).getBeacons().size());
        Beacon entrance = groups.get(0).getBeacons().get(0);
        assertEquals("group-1", entrance.getGroupID());
        assertEquals(51.441, entrance.getPosition().lat, 1e-9);
        assertTrue(entrance.isTurnByTurn());

        // With the flag false, the groups come back without beacons, so getBeacons() stays null
        // until they are loaded separately.
        BeaconGroup firstFloor = BeaconLoader.loadBeaconGroups(map, false).get(1);
        assertNull(firstFloor.getBeacons());

        Answer<List<Beacon>> beacons = new Answer<>();
        // Beacons can be loaded through BeaconLoader, which only hands the list to the Answer, or
        // through the group itself. After the group's own load, the group's list is filled in, and
        // the test reads it once data() has returned.
        BeaconLoader.loadBeacons(firstFloor, beacons);
        assertEquals(1, beacons.<List<Beacon>>data().get(0).getFloor());

        Answer<List<Beacon>> groupBeacons = new Answer<>();
        firstFloor.loadBeacons(groupBeacons);
        groupBeacons.data();
        assertEquals(2, firstFloor.getBeacons().get(0).getMajor());
    }

    @Test
    public void fingerprintPlansLoadWithPathsMeasurementsAndEvents() throws Exception {
        Answer<List<FingerprintPlan>> plans = new Answer<>();
        // The three flags ask for paths, measurements and events. The first plan's first path's
        // first measurement then carries its Bluetooth events, the first from beacon-1.
        MeasurementLoader.loadFingerprintPlans(map, true, true, true, plans);
        List<FingerprintPlan> loaded = plans.data();
        assertEquals(2, loaded.size());
        assertEquals(FingerprintPlan.FingerprintPlanType.VALIDATE, loaded.get(1).getType());
        Measurement measurement = loaded.get(0).getFingerprintPaths().get(0).getMeasurements().get(0);
        assertEquals("measurement-1", measurement.getID());
        assertEquals("beacon-1", measurement.getBluetoothEvents().get(0).getTransmitterID());

        Answer<FingerprintPlan> plan = new Answer<>();
        // With paths only, the path list is filled but its measurements stay null. With every flag
        // false, the synchronous call below leaves even the paths null.
        MeasurementLoader.loadFingerprintPlan("plan-1", true, false, false, plan);
        assertNull(plan.<FingerprintPlan>data().getFingerprintPaths().get(0).getMeasurements());
        FingerprintPlan bare = MeasurementLoader.loadFingerprintPlan("plan-1", false, false, false);
        assertNull(bare.getFingerprintPaths());

        Answer<List<FingerprintPath>> paths = new Answer<>();
        // Measurements without events give an empty Bluetooth event list rather than null.
        MeasurementLoader.loadFingerprintPaths(bare, true, false, paths);
        assertTrue(paths.<List<FingerprintPath>>data().get(0).getMeasurements().get(0).getBluetoothEvents().isEmpty());
        Answer<List<FingerprintPath>> planPaths = new Answer<>();
        // The plan's own loadFingerprintPaths fills bare's path list. The first path, with two
        // points, is taken from there and used for the measurement loads below.
        bare.loadFingerprintPaths(planPaths);
        planPaths.data();
        FingerprintPath path = bare.getFingerprintPaths().get(0);
        assertEquals(2, path.getPath().size());

        Answer<List<Measurement>> measurements = new Answer<>();
        MeasurementLoader.loadMeasurements(path, true, measurements);
        assertEquals(10000, measurements.<List<Measurement>>data().get(0).getMeasurementTime());
        Answer<List<Measurement>> pathMeasurements = new Answer<>();
        // As with the group's beacons, the path's own load fills its measurement list, and each
        // measurement carries the id of the path it belongs to.
        path.loadMeasurements(pathMeasurements);
        pathMeasurements.data();
        assertEquals("path-1", path.getMeasurements().get(0).getFingerprintPathID());

        Answer<List<AccessPoint>> accessPoints = new Answer<>();
        MeasurementLoader.loadAccessPoints(map, accessPoints);
        assertEquals("00:11:22:33:44:55", accessPoints.<List<AccessPoint>>data().get(0).getBSSID());
    }

    @Test
    public void sessionsStartAndLoad() throws Exception {
        FingerprintPlan plan = MeasurementLoader.loadFingerprintPlan("plan-1", false, false, false);
        Answer<Session> started = new Answer<>();
        // The session is started for plan-1 with a device whose last argument is device-2. The id
        // comes back from the cloud, and loadSession then finds the same plan and device by that
        // id, both asynchronously and synchronously.
        MeasurementLoader.startSession(plan, new Device("android", "15", "Pixel", "pixel", "user-2", "device-2"), started);
        String id = started.<Session>data().getID();
        assertNotNull(id);

        Answer<Session> loaded = new Answer<>();
        MeasurementLoader.loadSession(id, loaded);
        assertEquals("plan-1", loaded.<Session>data().getFingerprintPlanID());
        // The plan id must also survive toJSON under the key fingerprintPlanID.
        assertEquals("plan-1", loaded.<Session>data().toJSON().getString("fingerprintPlanID"));
        assertEquals("device-2", MeasurementLoader.loadSession(id).getDevice().getDeviceID());
    }

    @Test
    public void fingerprintApiKeyNeedsThePassword() throws Exception {
        // The password contains a space, & and #, and the key comes back only if it reaches the
        // cloud intact. A wrong password ends in the cloud's message Wrong password instead of a
        // key.
        UrlFactory.setPassword("demo pass&word#1");
        Answer<String> key = new Answer<>();
        SystemLoader.loadFingerprintApiKey(key);
        assertEquals("demo-fingerprint-key", key.data());

        UrlFactory.setPassword("wrong");
        Answer<String> refused = new Answer<>();
        SystemLoader.loadFingerprintApiKey(refused);
        assertEquals("Wrong password", refused.error());
    }

    @Test
    public void unknownIdsEndInTheCloudsMessage() throws Exception {
        // An unknown id makes the synchronous load throw, and makes the asynchronous loads report
        // an error. In every case the message is the text the cloud sends for that collection.
        try {
            MapLoader.loadMap("map-9", false, false);
            fail("loaded an unknown map");
        } catch (Exception expected) {
            assertEquals("Unknown id map-9 in maps", expected.getMessage());
        }
        // A Map built from JSON with only an _id lets the beacon loader ask about map-9 without
        // loading the map first.
        Map unknownMap = new Map(new JSONObject().put("_id", "map-9"));
        Answer<List<BeaconGroup>> groups = new Answer<>();
        BeaconLoader.loadBeaconGroups(unknownMap, true, groups);
        assertEquals("Unknown id map-9 in maps", groups.error());

        Answer<FingerprintPlan> plan = new Answer<>();
        MeasurementLoader.loadFingerprintPlan("plan-9", false, false, false, plan);
        assertEquals("Unknown id plan-9 in fingerprintPlans", plan.error());

        Answer<Session> session = new Answer<>();
        MeasurementLoader.loadSession("session-9", session);
        assertEquals("Unknown id session-9 in sessions", session.error());
    }
}
