/*
 * Holds one sensor reading: its type, a timestamp, the raw float values and the sender that
 * produced it. Events sort by time ascending through compareTo. getValueDescription gives a text
 * label for each index of values, chosen by type.
 */
package com.dalrovex.core.events;

public class Event implements Comparable<Event> {

    public EventType type;
    public EventSender sender;
    public long time;
    /**
     * Readings for this event; how many there are and what they mean depend on type, as
     * getValueDescription lists: one RSSI value for WIFI and BLUETOOTH, and three axes for
     * ACCELEROMETER, ROTATION_VECTOR and MAGNETIC_FIELD.
     */
    public float[] values;

    public Event(EventType type, float[] values, long time, EventSender sender) {
        this.type = type;
        this.values = values;
        this.time = time;
        this.sender = sender;
    }

    /**
     * Returns a label for values[number], not the value itself, and never reads the array. An
     * index outside the valid range for the type returns a message stating the valid count instead
     * of throwing.
     */
    public String getValueDescription(int number) {
        switch (type) {
            case WIFI:
                if (number == 0) {
                    return "RSSI value in dBm";
                } else {
                    return "Only 1 valid value for wifi events";
                }
            case BLUETOOTH:
                if (number == 0) {
                    return "RSSI value in dBm";
                } else {
                    return "Only 1 valid value for bluetooth events";
                }
            case ACCELEROMETER:
                if (number == 0) {
                    return "x force in m/s^2 accelerometer value.";
                } else if (number == 1) {
                    return "y force in m/s^2 accelerometer value.";
                } else if (number == 2) {
                    return "z force in m/s^2 accelerometer value.";
                } else {
                    return "Only 3 values valid for accelerometer events";
                }

            case ROTATION_VECTOR:
                if (number == 0) {
                    return "1st value of rotation vector: TODO more usefull details";
                } else if (number == 1) {
                    return "2nd value of rotation vector: TODO more usefull details";
                } else if (number == 2) {
                    return "3rd value of rotation vector: TODO more usefull details";
                } else {
                    return "Only 3 values valid for rotation vector events";
                }
            case MAGNETIC_FIELD:
                if (number == 0) {
                    return "x force in micro tesla";
                } else if (number == 1) {
                    return "y force in micro tesla";
                } else if (number == 2) {
                    return "z force in micro tesla";
                } else {
                    return "Only 3 values valid for magnetic field events";
                }

            case ORIENTATION:
               if (number == 0) {
                   return "Orientation in radians";
               } else {
                   return "Only 1 value valid for orientation events";
               }

            case STEP:
                if (number == 0) {
                    return "Step size in centimeter";
                } else {
                    return "Only 1 valid value for step events";
                }

            // Types with no case here, such as HEADING or BEACON_DISTANCE, get this text whatever
            // the index.
            default:
                return "Unknown type";
        }
    }

    @Override
    public int compareTo(Event ev) {
        // Orders by time alone, so two events with equal timestamps compare as 0 even if type or
        // values differ; for example, times 5 and 7 give -1.
        return (time < ev.time ? -1 : (time == ev.time ? 0 : 1));
    }
}
