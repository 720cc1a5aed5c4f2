package com.dalrovex.core.events.orientation;

import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventSender;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * This class calculates the orientation from the rotation vector of the Android SDK
 *
 */
public class OrientationCalculator extends EventProvider implements EventListener, EventSender {

    private static final Logger logger = LoggerFactory.getLogger(OrientationCalculator.class);

    /**
     * To get data from a rotation vector
     */
    private EventProvider sensor;

    /**
     * Constructs a calculator for orientation events
     * @param rotationVectorProvider the provider of rotation vector events
     * @throws Exception if the sensor provided does not support rotation vector events
     */
    public OrientationCalculator(EventProvider rotationVectorProvider) throws Exception {
        super();

        if(!rotationVectorProvider.supportsSensorType(EventType.ROTATION_VECTOR))
        {
            logger.error("The given sensor does not support Rotation Vector events");
            throw new Exception("Sensor does not support Rotation Vector events");
        }

        this.sensor = rotationVectorProvider;
    }

    @Override
    protected boolean onStart() {
        return sensor.start(this);
    }

    @Override
    protected boolean onStop() {
        return sensor.stop(this);
    }

    @Override
    public boolean supportsSensorType(EventType type)
    {
        if (type == EventType.ORIENTATION)
            return true;

        return false;
    }

    @Override
    public void onEvent(List<Event> events)
    {
        ArrayList<Event> eventsToCall = new ArrayList<>();
        for (Event event : events) {
            // Events of any other type are skipped without output.
            if(event.type != EventType.ROTATION_VECTOR) continue;

            float[] rotation = getRotationMatrixFromVector(event.values); // rotation matrix from rotation vector
            float[] orientation = getOrientation(rotation); // orientation angles from rotation matrix

            // The timestamp is the current time, not the source event's time.
            eventsToCall.add(new Event(EventType.ORIENTATION, orientation, TimingProvider.getInstance().getTime(), this));
        }
        callEventListeners(eventsToCall);
    }

    /**
     * Retrieve the 4x4 rotation matrix based on a rotation vector
     * @param rotationVector the rotation vector
     * @return the rotation matrix as an array of 16 elements
     */
    public float[] getRotationMatrixFromVector(float[] rotationVector)
    {
        float q1 = rotationVector[0];
        float q2 = rotationVector[1];
        float q3 = rotationVector[2];

        float q0;

        // A fourth element is taken as the scalar part. Otherwise it is derived from the
        // unit-length condition, e.g. (0, 0, 0.6) gives q0 = sqrt(1 - 0.36) = 0.8.
        if (rotationVector.length == 4) {
            q0 = rotationVector[3];
        } else {
            q0 = 1 - q1 * q1 - q2 * q2 - q3 * q3;
            // Clamping to zero keeps rounding on a slightly over-long vector from producing a
            // square root of a negative number (NaN).
            q0 = (q0 > 0) ? (float) Math.sqrt(q0) : 0;
        }

        float sq_q1 = 2 * q1 * q1;
        float sq_q2 = 2 * q2 * q2;
        float sq_q3 = 2 * q3 * q3;
        float q1_q2 = 2 * q1 * q2;
        float q3_q0 = 2 * q3 * q0;
        float q1_q3 = 2 * q1 * q3;
        float q2_q0 = 2 * q2 * q0;
        float q2_q3 = 2 * q2 * q3;
        float q1_q0 = 2 * q1 * q0;

        // This is a row-major 4x4 matrix. The upper-left 3x3 is the rotation, the last row and
        // column are zero, and R[15] is 1.
        float[] R = new float[16];
        R[0] = 1 - sq_q2 - sq_q3;
        R[1] = q1_q2 - q3_q0;
        R[2] = q1_q3 + q2_q0;
        R[3] = 0.0f;

        R[4] = q1_q2 + q3_q0;
        R[5] = 1 - sq_q1 - sq_q3;
        R[6] = q2_q3 - q1_q0;
        R[7] = 0.0f;

        R[8] = q1_q3 - q2_q0;
        R[9] = q2_q3 + q1_q0;
        R[10] = 1 - sq_q1 - sq_q2;
        R[11] = 0.0f;

        R[14] = R[13] = R[12] = 0.0f;
        R[15] = 1.0f;

        return R;
    }

    /**
     * Retrieve the orientation angles based on a rotation matrix
     * @param R - rotation matrix
     * @return orientation angles in radians
     */
    public float[] getOrientation(float[] R)
    {
        // getOrientation reads indexes 1, 5, 8, 9 and 10, which are positions in the 4x4 layout
        // returned above.
        float[] values = new float[3];
        // azimuth
        values[0] = (float) Math.atan2(R[1], R[5]);

        // pitch
        values[1] =  (float) Math.asin(-R[9]);

        // roll
        values[2] =  (float) Math.atan2(-R[8], R[10]);

        return values;
    }

    @Override
    public int hashCode() {
        // Every instance hashes alike and equals every other instance of this class.
        return 8477;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        return true;
    }

    @Override
    public Object getSender() {
        return this;
    }

}
