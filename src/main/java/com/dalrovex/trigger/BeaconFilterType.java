/*
 * Chooses whether a BeaconFilter keeps or drops the listed beacons.
 */
package com.dalrovex.trigger;

public enum BeaconFilterType {
    ONLY_INCLUDE_FILTERED_BEACONS,
    EXCLUDE_ALL_FILTERED_BEACONS,
}
