package com.dalrovex.core.events;

/**
 * Kinds of events that the event providers send.
 */
public enum EventType {
    WIFI,
    BLUETOOTH,
    ACCELEROMETER,
    ROTATION_VECTOR,
    MAGNETIC_FIELD,
    ORIENTATION,
    STEP,
    HEADING,
    BEACON_DISTANCE
}
