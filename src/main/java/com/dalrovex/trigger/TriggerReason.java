/*
 * Outcome of scoring one measurement: whether it triggers, a readable reason, and the measured
 * distance and delta beside the required delta and history.
 */
package com.dalrovex.trigger;

public class TriggerReason {

    public static final String REASON_OUT_OF_RANGE = "Out of range";
    public static final String REASON_DELTA_REACHED = "Delta reached";
    public static final String REASON_IN_RANGE = "Inside range";
    public static final String REASON_NOT_ENOUGH_HISTORY = "Not enough history";

    public boolean triggered;
    public String reason;
    public float distance;
    public float delta;
    public float requiredDelta;
    /**
     * Zero for out-of-range readings at -1 and for in-range hits, where no history check ran.
     */
    public int requiredHistory;

    public TriggerReason(boolean triggered, String reason, float distance, float delta, float requiredDelta, int requiredHistory) {
        this.triggered = triggered;
        this.reason = reason;
        this.distance = distance;
        this.delta = delta;
        this.requiredDelta = requiredDelta;
        this.requiredHistory = requiredHistory;
    }
}
