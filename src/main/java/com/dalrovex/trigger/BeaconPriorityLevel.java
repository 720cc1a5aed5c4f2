/*
 * Priority factors that divide a beacon's distance before trigger checks, so HIGH beacons count as
 * closer.
 */
package com.dalrovex.trigger;

public enum BeaconPriorityLevel {
    HIGH(1.5f), NORMAL(1.0f);

    private float priority;

    BeaconPriorityLevel(float priority) {
        this.priority = priority;
    }

    public float getValue() {
        return priority;
    }
}
