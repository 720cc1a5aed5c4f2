package com.dalrovex.trigger;

import java.util.UUID;

/**
 * Receives beacons chosen by MovinTriggerEngine, one call per trigger for each registered
 * listener.
 */
public interface MovinTriggerListener {
    /**
     * beaconTriggered is called when the trigger algorithm has decided that a certain
     * beacon in range should be triggered.
     *
     * @param uuid      the UUID of the triggered beacon
     * @param major     major number for the triggered beacon
     * @param minor     minor number for the triggered beacon
     */
    public void beaconTriggered(UUID uuid, int major, int minor);
}
