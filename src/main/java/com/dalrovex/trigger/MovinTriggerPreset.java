/*
 * Named settings presets; TURN_BY_TURN is the trigger engine's default.
 */
package com.dalrovex.trigger;

public enum MovinTriggerPreset {
    TURN_BY_TURN,
    IN_RANGE,
    DEMO
}
