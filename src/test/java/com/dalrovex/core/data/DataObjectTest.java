/*
 * Saves, loads and deletes measurements, fingerprint paths and plans against a StubCloud that is
 * started before and stopped after each test. setUp initializes the SDK with that cloud and takes
 * the first path of plan-1. The asserted counts require that, at the start of each test, this path
 * holds one measurement, plan-1 holds one path and map-1 holds two plans, and that a saved record
 * loads back last.
 */
package com.dalrovex.core.data;

import static com.dalrovex.SdkTestSupport.initializedWithCloud;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dalrovex.SdkTestSupport.Answer;
import com.dalrovex.core.data.geo.GeoLatLng;
import com.dalrovex.core.data.maps.Map;
import com.dalrovex.core.data.measurement.FingerprintPath;
import com.dalrovex.core.data.measurement.FingerprintPlan;
import com.dalrovex.core.data.measurement.FloorPosition;
import com.dalrovex.core.data.measurement.Measurement;
import com.dalrovex.core.data.measurement.MeasurementEvent;
import com.dalrovex.core.data.measurement.TimePosition;
import com.dalrovex.core.http.loaders.MapLoader;
import com.dalrovex.core.http.loaders.MeasurementLoader;
import com.dalrovex.core.utils.json.JSONObject;
import com.dalrovex.stubs.StubCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DataObjectTest {

    private StubCloud cloud;
    private FingerprintPlan plan;
    private FingerprintPath path;

    @Before
    public void setUp() throws Exception {
        cloud = initializedWithCloud();
        // plan-1 is loaded synchronously, so path is ready before any test runs.
        plan = MeasurementLoader.loadFingerprintPlan("plan-1", true, false, false);
        path = plan.getFingerprintPaths().get(0);
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    private Measurement newMeasurement(FingerprintPath path) throws Exception {
        Measurement measurement = new Measurement(MeasurementLoader.loadSession("session-1"), path,
                FingerprintPlan.FingerprintPlanType.FINGERPRINT);
        // One position and one accelerometer reading of (0, 0.5, 9.8), both at time 1000, give the
        // round trip a value to check.
        measurement.addTimePathEntry(new TimePosition(1000, new FloorPosition(0, new GeoLatLng(51.441, 5.469))));
        measurement.addAccelerometerEvent(new MeasurementEvent(new float[] {0f, 0.5f, 9.8f}, 1000));
        return measurement;
    }

    private List<Measurement> measurementsOf(FingerprintPath path) throws Exception {
        Answer<List<Measurement>> measurements = new Answer<>();
        MeasurementLoader.loadMeasurements(path, true, measurements);
        // Blocks until the list arrives, and fails the test on a load error.
        return measurements.data();
    }

    @Test
    public void measurementIsSavedAndDeleted() throws Exception {
        Answer<JSONObject> saved = new Answer<>();
        newMeasurement(path).save(saved);
        // The id comes from the _id key of the JSON that the save returns, and it is matched
        // against the stored record.
        String id = saved.<JSONObject>data().getString("_id");

        List<Measurement> measurements = measurementsOf(path);
        // One measurement existed before, so the saved one is second, at index 1.
        assertEquals(2, measurements.size());
        Measurement stored = measurements.get(1);
        assertEquals(id, stored.getID());
        assertEquals(0.5f, stored.getAccelerometerEvents().get(0).values[1], 0f);

        Answer<Boolean> deleted = new Answer<>();
        stored.delete(deleted);
        // data() waits for the delete and fails on an error, so the count below is read only after
        // the delete.
        deleted.data();
        assertEquals(1, measurementsOf(path).size());
    }

    @Test
    public void pathIsSavedWithItsMeasurementsAndDeleted() throws Exception {
        FingerprintPath newPath = new FingerprintPath(plan, Arrays.asList(
                new FloorPosition(1, new GeoLatLng(51.443, 5.471)), new FloorPosition(1, new GeoLatLng(51.444, 5.471))));
        newPath.getMeasurements().add(newMeasurement(newPath));
        // saveSync returns null on success, in the same way that deleteSync below returns a
        // message on failure.
        assertNull(newPath.saveSync());

        Answer<List<FingerprintPath>> paths = new Answer<>();
        plan.loadFingerprintPaths(paths);
        FingerprintPath stored = paths.<List<FingerprintPath>>data().get(1);
        assertEquals(1f, stored.getPath().get(1).floor, 0f);
        // The measurement attached before saving is stored with the path.
        assertEquals(1, measurementsOf(stored).size());

        assertNull(stored.deleteSync());
        Answer<List<FingerprintPath>> left = new Answer<>();
        plan.loadFingerprintPaths(left);
        assertEquals(1, left.<List<FingerprintPath>>data().size());
    }

    @Test
    public void planIsSavedAndDeleted() throws Exception {
        Map map = MapLoader.loadMap("map-1", false, false);
        // The new plan takes its map from map-1 and its id, plan-3, from the JSON.
        FingerprintPlan newPlan = new FingerprintPlan(map,
                new JSONObject().put("_id", "plan-3").put("type", 1).put("creationTime", 1700000300000L));
        assertNull(newPlan.saveSync());
        Answer<List<FingerprintPlan>> plans = new Answer<>();
        MeasurementLoader.loadFingerprintPlans(map, false, false, false, plans);
        // Two plans existed before, so plan-3 is third.
        assertEquals("plan-3", plans.<List<FingerprintPlan>>data().get(2).getID());

        Answer<Boolean> deleted = new Answer<>();
        newPlan.delete(deleted);
        deleted.data();
        Answer<List<FingerprintPlan>> left = new Answer<>();
        MeasurementLoader.loadFingerprintPlans(map, false, false, false, left);
        assertEquals(2, left.<List<FingerprintPlan>>data().size());
    }

    @Test
    public void deletingWhatTheCloudDoesNotHoldGivesItsMessage() throws Exception {
        // This plan gets its map only through the mapID key, and the cloud holds no plan-9.
        FingerprintPlan unknown = new FingerprintPlan(new JSONObject().put("_id", "plan-9").put("mapID", "map-1")
                .put("type", 0).put("creationTime", 0));
        Answer<Boolean> deleted = new Answer<>();
        unknown.delete(deleted);
        // The cloud's error message is passed through to error().
        assertEquals("Unknown id plan-9 in fingerprintPlans", deleted.error());

        // Giving the loaded path an id the cloud lacks makes deleteSync return the message instead
        // of null.
        path.setID("path-9");
        assertEquals("Unknown id path-9 in fingerprintPaths", path.deleteSync());
    }
}
