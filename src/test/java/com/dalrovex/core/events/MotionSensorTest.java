/*
 * Checks the sensor-driven event providers of an initialized SDK: steps from accelerometer
 * readings, orientation and heading from the rotation vector, raw magnetic field events, refusal
 * on a device lacking the sensor, and OrientationCalculator's maths. Each test adds the sensors it
 * needs through SdkTestSupport, starts providers by type and collects every delivered event in one
 * list.
 */
package com.dalrovex.core.events;

import static com.dalrovex.SdkTestSupport.addSensor;
import static com.dalrovex.SdkTestSupport.clock;
import static com.dalrovex.SdkTestSupport.initializedDevice;
import static com.dalrovex.SdkTestSupport.sense;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.hardware.Sensor;

import com.dalrovex.SdkTestSupport;
import com.dalrovex.core.events.orientation.OrientationCalculator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MotionSensorTest {

    private static final float QUARTER_TURN = (float) (Math.PI / 2);
    private static final float HALF_SQRT_2 = (float) Math.sqrt(0.5);

    private final List<Event> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        initializedDevice();
    }

    @Test
    public void accelerometerPeaksBecomeStepsAtMostOncePerHalfSecond() throws Exception {
        Sensor accelerometer = addSensor(Sensor.TYPE_ACCELEROMETER);
        SdkTestSupport.Clock clock = clock();
        EventProviderFactory.getEventProvider(EventType.STEP).start(events::addAll);

        sense(accelerometer, 0f, 0f, 10.9f);
        assertEquals(0, events.size());
        sense(accelerometer, 0f, 0f, 11.5f);
        // Moving the clock on by 400 ms, without sleeping, separates the two 11.5 readings; by the
        // second of them exactly one step has been reported.
        clock.offset += 400;
        sense(accelerometer, 0f, 0f, 11.5f);
        assertEquals(1, events.size());
        clock.offset += 200;
        // 200 ms later, the reading (0, 8, 8), a vector of length about 11.3, brings the second
        // step.
        sense(accelerometer, 0f, 8f, 8f);

        assertEquals(2, events.size());
        for (Event step : events) {
            assertEquals(EventType.STEP, step.type);
            // Every step carries the single value 80, whatever reading caused it.
            assertArrayEquals(new float[] {80f}, step.values, 0f);
        }
    }

    @Test
    public void rotationVectorGivesOrientationAndHeading() throws Exception {
        Sensor rotation = addSensor(Sensor.TYPE_ROTATION_VECTOR);
        EventProviderFactory.getEventProvider(EventType.ORIENTATION).start(events::addAll);
        EventProviderFactory.getEventProvider(EventType.HEADING).start(events::addAll);

        // a quarter turn about the z axis
        sense(rotation, 0f, 0f, HALF_SQRT_2);

        assertEquals(2, events.size());
        assertEquals(EventType.ORIENTATION, events.get(0).type);
        // The vector part of a unit quaternion is sin(θ/2) times the axis, so √0.5 on z means θ =
        // 90°. That shows as an azimuth of -π/2 with zero pitch and roll, and as a heading of
        // -π/2.
        assertArrayEquals(new float[] {-QUARTER_TURN, 0f, 0f}, events.get(0).values, 1e-5f);
        assertEquals(EventType.HEADING, events.get(1).type);
        assertArrayEquals(new float[] {-QUARTER_TURN}, events.get(1).values, 1e-5f);
    }

    @Test
    public void rawSensorEventsKeepTheirTypeAndValues() throws Exception {
        Sensor magnetic = addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        EventProviderFactory.getEventProvider(EventType.MAGNETIC_FIELD).start(events::addAll);

        sense(magnetic, 20f, -5f, 40f);

        assertEquals(1, events.size());
        assertEquals(EventType.MAGNETIC_FIELD, events.get(0).type);
        assertArrayEquals(new float[] {20f, -5f, 40f}, events.get(0).values, 0f);
    }

    @Test
    public void providersRefuseADeviceWithoutTheirSensor() throws Exception {
        // setUp adds no sensors, so creating either provider must throw with a message starting
        // "Sensor does not support".
        for (EventType type : new EventType[] {EventType.STEP, EventType.ORIENTATION}) {
            try {
                EventProviderFactory.getEventProvider(type);
                fail(type + " provider created without its sensor");
            } catch (Exception expected) {
                assertTrue(expected.getMessage().startsWith("Sensor does not support"));
            }
        }
    }

    @Test
    public void orientationMathsTakesAGivenOrDerivedScalarPart() throws Exception {
        addSensor(Sensor.TYPE_ROTATION_VECTOR);
        // The calculator is built on the ROTATION_VECTOR provider, which needs the sensor added
        // just before.
        OrientationCalculator calculator = new OrientationCalculator(EventProviderFactory.getEventProvider(EventType.ROTATION_VECTOR));
        // turning 60 degrees about the x axis pitches by -60 degrees
        float[] derived = calculator.getOrientation(calculator.getRotationMatrixFromVector(new float[] {0.5f, 0f, 0f}));
        // With three components the scalar part is derived as √(1 − 0.5²) = √0.75; passing it as a
        // fourth component must give the same orientation, a pitch of -π/3.
        float[] given = calculator.getOrientation(calculator.getRotationMatrixFromVector(new float[] {0.5f, 0f, 0f, (float) Math.sqrt(0.75)}));

        assertArrayEquals(new float[] {0f, (float) (-Math.PI / 3), 0f}, derived, 1e-5f);
        assertArrayEquals(derived, given, 1e-5f);
    }
}
