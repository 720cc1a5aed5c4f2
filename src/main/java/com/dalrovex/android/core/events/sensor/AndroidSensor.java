/*
 * Turns readings from the device's default accelerometer, magnetic field and rotation vector
 * sensors into Event objects for the EventProvider listeners. onStart registers this object with
 * the SensorManager once per available sensor. The platform then calls onSensorChanged for each
 * reading. That method stamps the reading with the shared TimingProvider clock, wraps it as a
 * one-element event list and passes it to callEventListeners. onStop unregisters this object from
 * every sensor in one call. The object is both the sensor listener and the event sender, and all
 * instances compare equal and share one hash code.
 */
package com.dalrovex.android.core.events.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventSender;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Positioning events generator for accelerometer, magnetic field and rotation
 * vector sensors.
 *
 */
public class AndroidSensor extends EventProvider implements SensorEventListener, EventSender {

  private static final Logger          logger   = LoggerFactory.getLogger(AndroidSensor.class);

  /**
   * Obtained once in the constructor and used by start, stop and the support check; it is the only
   * state this class keeps.
   */
  private SensorManager                mSensorManager;

  public AndroidSensor(final Context pContext) throws Exception {
    mSensorManager = (SensorManager) pContext.getSystemService(Context.SENSOR_SERVICE);
  }

  /**
   * Start listening to sensor events
   */
  @Override
  protected boolean onStart() {
    final Sensor accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    final Sensor magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    final Sensor rotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

    // A missing or unregistrable sensor only logs a warning. The remaining sensors are still
    // registered and onStart still returns true, so a device with none of the three sensors starts
    // normally but produces no events.
    if (accelerometerSensor == null) {
      logger.warn("Accelerometer not supported");
    } else if (!mSensorManager.registerListener(this, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME)) {
      logger.warn("Could not register the listener for sensor accelerometer");
    }

    if (magneticSensor == null) {
      logger.warn("Magnetic field sensor not supported");
    } else if (!mSensorManager.registerListener(this, magneticSensor, SensorManager.SENSOR_DELAY_GAME)) {
      logger.warn("Could not register the listener for sensor magnetic field");
    }

    if (rotationSensor == null) {
      logger.warn("Rotation vector sensor not supported");
    } else if (!mSensorManager.registerListener(this,
        rotationSensor, SensorManager.SENSOR_DELAY_GAME)) {
      logger.warn("Could not register the listener for sensor rotation vector");
    }
    logger.info("Started android sensor");
    return true;
  }

  /**
   * Stop listening to sensor events
   */
  @Override
  protected boolean onStop() {
    // Removes this listener from every sensor it was registered for in one call, so no per-sensor
    // bookkeeping is needed.
    mSensorManager.unregisterListener(this);
    return true;
  }

  @Override
  public boolean supportsSensorType(final EventType pType) {
    // Queries the hardware on every call instead of caching the result. A type is supported only
    // if its default sensor exists; any other EventType returns false.
    final Sensor accelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    final Sensor magneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
    final Sensor rotationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

    if (pType == EventType.ACCELEROMETER && accelerometerSensor != null) {
      return true;
    } else if (pType == EventType.MAGNETIC_FIELD && magneticSensor != null) {
      return true;
    } else if (pType == EventType.ROTATION_VECTOR && rotationSensor != null) {
      return true;
    }
    return false;
  }

  /**
   * Maps the platform sensor constant back to an EventType; any sensor type other than these three
   * yields null.
   */
  private EventType toEventType(final int pType) {
    switch (pType) {
    case Sensor.TYPE_ACCELEROMETER:
      return EventType.ACCELEROMETER;
    case Sensor.TYPE_MAGNETIC_FIELD:
      return EventType.MAGNETIC_FIELD;
    case Sensor.TYPE_ROTATION_VECTOR:
      return EventType.ROTATION_VECTOR;
    default:
      return null;
    }
  }

  /**
   * This function is called when a sensor event is received. An event holding
   * the sensor values is created and sent to the listeners
   */
  public void onSensorChanged(final SensorEvent pEvent) {
    // The time comes from the shared TimingProvider rather than from the SensorEvent, so these
    // readings use the same clock as the WiFi events.
    final long timestamp = TimingProvider.getInstance().getTime();

    // The values are copied into a fresh array because the platform may reuse the SensorEvent and
    // its array for later readings.
    final float[] values = new float[pEvent.values.length];
    for (int i = 0; i < pEvent.values.length; i++) {
      values[i] = pEvent.values[i];
    }
    final Event evt = new Event(toEventType(pEvent.sensor.getType()), values,
        timestamp, this);
    List<Event> events = new ArrayList<Event>();
    events.add(evt);
    callEventListeners(events);
  }

  /**
   * Unused but required method
   */
  public void onAccuracyChanged(final Sensor pSensor, final int pAccuracy) {
    // do nothing
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // The hash is fixed at 31 * 1 + 1234 = 1265, which keeps it consistent with equals, since
    // equals treats any two AndroidSensor instances as equal.
    result = prime * result + 1234;
    return result;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    return true;
  }

  @Override
  public Object getSender() {
    return this;
  }
}
