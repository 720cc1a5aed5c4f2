/*
 * Links a beacon identifier to a priority level; when resetAfterTrigger is set, the trigger engine
 * drops the entry as soon as any beacon fires.
 */
package com.dalrovex.trigger;

import com.dalrovex.core.data.beacon.BeaconIdentifier;

public class BeaconTriggerPriority {
    public BeaconIdentifier identifier;
    public BeaconPriorityLevel priority;
    public boolean resetAfterTrigger;

    public BeaconTriggerPriority(BeaconIdentifier identifier, BeaconPriorityLevel priority, boolean resetAfterTrigger) {
        this.identifier = identifier;
        this.priority = priority;
        this.resetAfterTrigger = resetAfterTrigger;
    }
}
