/*
 * Decides which nearby beacon to trigger from a stream of proximity measurements. Each batch
 * reaching onProximityUpdate is optionally filtered, added to per-beacon distance histories and
 * scored by tryTriggerBeacon. The closest triggering beacon wins and fires only after enough
 * consecutive wins, and only while it has no hot entry. A fired beacon is stored hot with -1 and
 * stays blocked until tryCooldownBeacon sees it leave or move away, then for the cooldown delay
 * after that.
 */
package com.dalrovex.trigger;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.data.beacon.BeaconIdentifier;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.Tuple;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;
import com.dalrovex.proximity.MovinProximityEngine;
import com.dalrovex.proximity.MovinProximityEvent;
import com.dalrovex.proximity.MovinProximityListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MovinTriggerEngine implements MovinProximityListener {

    private static final Logger logger = LoggerFactory.getLogger(MovinTriggerEngine.class);

    private MovinProximityEngine proximityEngine;
    private List<MovinTriggerListener> triggerListeners;
    private boolean started = false;

    private TriggerSettings triggerSettings;

    private BeaconFilter filter;

    /**
     * Appended by setPriorityLevel without a duplicate check; findPriority uses the first match,
     * so an earlier entry for the same beacon shadows later ones.
     */
    private List<BeaconTriggerPriority> prioritizedBeacons = new ArrayList<>();

    /**
     * Optional hook that gets the TriggerReason object as userData on each trigger, after the
     * regular listeners.
     */
    public ActionListener debugTriggerListener;

    /**
     * Recent distances per beacon, newest at index 0, capped at getMaxHistoryCount.
     */
    private Map<Beacon, List<Float>> beaconHistory;
    /**
     * Blocked beacons, newest first; the Long is -1 until cooldown starts, then the start time. A
     * beacon can appear twice, and findHotBeacon sees only the front-most entry.
     */
    private List<Tuple<Beacon, Long>> hotBeacons;

    /**
     * The beacon that won the latest round and its win count since another beacon won; rounds with
     * no winner leave both unchanged.
     */
    private Beacon currentTriggeringBeacon;
    private int currentTriggeringBeaconCounter;

    /**
     * The last fired beacon and the number of updates ended since it fired; cleared when it goes
     * out of range or starts cooling down.
     */
    private Beacon lastTriggeredBeacon;
    private int lastTriggeredBeaconCount;

    public MovinTriggerEngine() throws Exception {
        this(TriggerSettings.fromServerWithDefault(MovinTriggerPreset.TURN_BY_TURN, 0));
    }

    public MovinTriggerEngine(TriggerSettings settings) throws Exception {
        proximityEngine = new MovinProximityEngine();
        proximityEngine.addProximityListener(this);
        triggerSettings = settings;

        beaconHistory = new HashMap<>();
        hotBeacons = new ArrayList<>();

        currentTriggeringBeacon = null;
        currentTriggeringBeaconCounter = 0;

        triggerListeners = new ArrayList<>();
        lastTriggeredBeaconCount = 0;
    }

    public void start() {
        if (started) {
            return;
        }
        proximityEngine.start();
        started = true;
    }

    public void stop() {
        if (!started) {
            return;
        }
        proximityEngine.stop();
        started = false;
    }

    public boolean started() {
        return started;
    }

    public void addTriggerListener(MovinTriggerListener listener) {
        triggerListeners.add(listener);
    }

    public void removeTriggerListener(MovinTriggerListener listener) {
        triggerListeners.remove(listener);
    }

    /**
     * Replacing the filter discards all histories and hot entries, so state gathered under the old
     * filter does not carry over; null lets every event through.
     */
    public void setBeaconFilter(BeaconFilter filter) {
        this.filter = filter;
        beaconHistory = new HashMap<>();
        hotBeacons = new ArrayList<>();
    }

    public void setPriorityLevel(BeaconIdentifier beaconIdentifier, BeaconPriorityLevel level, boolean resetAfterNextBeaconScan) {
        prioritizedBeacons.add(new BeaconTriggerPriority(beaconIdentifier, level, resetAfterNextBeaconScan));
    }

    @Override
    public void onProximityUpdate(List<MovinProximityEvent> events) {
        if (filter != null) {
            List<MovinProximityEvent> filteredEvents = filter.applyFilter(events);
            updateBeacons(filteredEvents);
        } else {
            updateBeacons(events);
        }
    }

    private void callTriggerListeners(Beacon beacon, TriggerReason triggerReason) {
        logger.info("Triggering beacon: {}", beacon.toJSON(true).toString());
        logger.info("Reason: " + triggerReason.reason + ", distance: " + triggerReason.distance + ", delta: " + triggerReason.delta + ", required delta: " + triggerReason.requiredDelta + ", requiredHistory: " +
                        triggerReason.requiredHistory);

        for (MovinTriggerListener listener : triggerListeners) {
            listener.beaconTriggered(beacon.getUUID(), beacon.getMajor(), beacon.getMinor());
        }
        if (debugTriggerListener != null) {
            debugTriggerListener.actionPerformed(triggerReason);
        }
    }

    /**
     * Records every distance first so scoring sees this batch, then picks the closest triggering
     * beacon, fires it if allowed, and finally tests hot beacons for cooldown.
     */
    private void updateBeacons(List<MovinProximityEvent> measurements) {
        long curTime = TimingProvider.getInstance().getTime();

        for (MovinProximityEvent measurement : measurements) {
            updateBeaconHistory(measurement);
        }

        MovinProximityEvent closestBeaconMeasurement = null;
        TriggerReason bestTriggerReason = null;
        for (MovinProximityEvent measurement : measurements) {
            // After getLastTriggeredBeaconCountTreshold updates the last fired beacon leaves the
            // candidates, letting another beacon win; with threshold 3 and firing in update T, it
            // is scored in T+1 and T+2 and skipped from T+3.
            if (lastTriggeredBeacon != null && lastTriggeredBeacon.equals(measurement.beacon)) {
                if (lastTriggeredBeaconCount >= triggerSettings.getLastTriggeredBeaconCountTreshold()) {
                    continue;
                }
            }

            TriggerReason currentReason = tryTriggerBeacon(measurement);
            if (currentReason.triggered) {
                if (closestBeaconMeasurement == null || measurement.distance < closestBeaconMeasurement.distance) {
                    bestTriggerReason = currentReason;
                    closestBeaconMeasurement = measurement;
                }
            }
        }

        boolean triggered = false;

        if (closestBeaconMeasurement != null) {
            Beacon triggerBeacon = closestBeaconMeasurement.beacon;
            // With a threshold of 2, a beacon's first win sets the counter to 1 and it fires on
            // its next win.
            if (triggerBeacon.equals(currentTriggeringBeacon)) {
                currentTriggeringBeaconCounter += 1;
            } else {
                currentTriggeringBeacon = triggerBeacon;
                currentTriggeringBeaconCounter = 1;
            }

            // Time-based expiry happens only in isBeaconHot in the later loop, so an expired entry
            // still blocks firing in this round.
            if (findHotBeacon(triggerBeacon) == null) {
                if (currentTriggeringBeaconCounter >= triggerSettings.getSubsequentBeaconTriggerTreshold()) {
                    resetPriorities();
                    callTriggerListeners(triggerBeacon, bestTriggerReason);
                    // Resetting the counters means the next firing needs a fresh run of wins; the
                    // -1 entry keeps this beacon waiting for cooldown.
                    lastTriggeredBeaconCount = 0;
                    currentTriggeringBeacon = null;
                    lastTriggeredBeacon = triggerBeacon;
                    addHotBeacon(triggerBeacon, -1l);
                    triggered = true;
                }
            }

        }

        // Cooldown success re-adds the beacon with the current time at the front, which shadows
        // its older -1 entry.
        for (MovinProximityEvent measurement : measurements) {
            Beacon beacon = measurement.beacon;

            if (isBeaconHot(beacon) && !hasBeaconStartedCooldownDelay(beacon)) {
                if (triggered && beacon.equals(lastTriggeredBeacon)) {
                    // This beacon just now triggered, do not cooldown immediately.
                    continue;
                }
                if (tryCooldownBeacon(measurement)) {
                    addHotBeacon(beacon, curTime);
                    if (lastTriggeredBeacon != null && lastTriggeredBeacon.equals(beacon)) {
                        lastTriggeredBeacon = null;
                    }
                }
            }
        }

        if (lastTriggeredBeacon != null) {
            lastTriggeredBeaconCount++;
        }
    }

    /**
     * Trims only one entry per call, evicting the oldest at the end of the list.
     */
    private void addHotBeacon(Beacon beacon, Long time) {
        hotBeacons.add(0, new Tuple<>(beacon, time));
        if (hotBeacons.size() > triggerSettings.getMaxHotBeaconCount()) {
            hotBeacons.remove(hotBeacons.size() - 1);
        }
    }

    /**
     * Walks backwards so removals don't shift indexes still to be visited, removing every entry
     * for the beacon.
     */
    private void removeHotBeacon(Beacon beacon) {
        for (int i = hotBeacons.size() - 1; i >= 0; i--) {
            Tuple<Beacon, Long> pair = hotBeacons.get(i);
            if (pair.x.equals(beacon)) {
                hotBeacons.remove(i);
            }
        }
    }

    private Tuple<Beacon, Long> findHotBeacon(Beacon beacon) {
        for (Tuple<Beacon, Long> entry : hotBeacons) {
            if (entry.x.equals(beacon)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * An expired entry is removed here, so the call changes state; e.g. a delay of 10000 with a
     * start time of 5000 expires once the time exceeds 15000.
     */
    private boolean isBeaconHot(Beacon beacon) {
        Tuple<Beacon, Long> currentBeacon = findHotBeacon(beacon);

        if (currentBeacon == null) {
            return false;
        }

        long value = currentBeacon.y;
        if (value != -1) {
            if (TimingProvider.getInstance().getTime() - value > triggerSettings.getCooldownDelay()) {
                removeHotBeacon(beacon);
                return false;
            }
        }

        return true;
    }

    private boolean hasBeaconStartedCooldownDelay(Beacon beacon) {
        Tuple<Beacon, Long> currentBeacon = findHotBeacon(beacon);

        if (currentBeacon == null) {
            return false;
        }

        long value = currentBeacon.y;
        if (value != -1) {
            return true;
        }

        return false;
    }

    /**
     * Returns false when history is missing or too short, or when settings give -1.
     */
    private boolean tryCooldownBeacon(MovinProximityEvent measurement) {
        if (measurement.distance == -1) {
            return true; // Instant cooldown if beacon is out of range, ignore any delay.
        }

        if (measurement.distance > triggerSettings.getCooldownDistance()) {
            return true;
        }

        int requiredHistory = triggerSettings.getCooldownHistoryForDistance(measurement.distance);
        float requiredAverageDelta = triggerSettings.getCooldownDeltaForDistance(measurement.distance);

        List<Float> history = beaconHistory.get(measurement.beacon);

        if (history == null || history.size() < requiredHistory || requiredHistory == -1) {
            return false;
        }

        float totalDelta = 0;

        // The sum telescopes to newest minus oldest, so a positive average means distances grow,
        // e.g. [3.0, 2.5, 2.0] gives (3.0 - 2.0) / 2 = 0.5.
        for (int i = 0; i < requiredHistory - 1; i++) {
            float curDistance = history.get(i);
            float prevDistance = history.get(i + 1);
            totalDelta = totalDelta + (curDistance - prevDistance);
        }

        float averageDelta = totalDelta / (requiredHistory - 1);

        if (averageDelta > requiredAverageDelta) {
            return true;
        }

        return false;
    }

    private void resetPriorities() {
        for (int i = prioritizedBeacons.size() - 1; i >= 0; i--) {
            BeaconTriggerPriority priority = prioritizedBeacons.get(i);
            if (priority.resetAfterTrigger) {
                prioritizedBeacons.remove(i);
            }
        }
    }

    private BeaconPriorityLevel findPriority(Beacon beacon) {
        for (BeaconTriggerPriority priority : prioritizedBeacons) {
            if (priority.identifier.compare(beacon)) {
                return priority.priority;
            }
        }
        return BeaconPriorityLevel.NORMAL;
    }

    /**
     * A HIGH beacon at 6 counts as 4 and triggers when getTriggerDistance is 5, while a NORMAL one
     * at 6 does not.
     */
    private TriggerReason tryTriggerBeacon(MovinProximityEvent measurement) {
        if (measurement.distance == -1) {
            return new TriggerReason(false, TriggerReason.REASON_OUT_OF_RANGE, measurement.distance, 0, 0, 0);
        }
        float priority = findPriority(measurement.beacon).getValue();

        // Check if the distance is inside the trigger distance range.
        if (measurement.distance / priority < triggerSettings.getTriggerDistance()) {
            return new TriggerReason(true, TriggerReason.REASON_IN_RANGE, measurement.distance, 0, 0, 0);
        }

        // Beyond range, a beacon can still trigger by approaching; thresholds use the scaled
        // distance, and the required delta is divided by the priority factor too.
        int requiredHistory = triggerSettings.getTriggerHistoryForDistance(measurement.distance / priority);
        float requiredAverageDelta = triggerSettings.getTriggerDeltaForDistance(measurement.distance / priority) / priority;
        List<Float> history = beaconHistory.get(measurement.beacon);

        if (history == null || history.size() < requiredHistory || requiredHistory == -1) {
            return new TriggerReason(false, TriggerReason.REASON_NOT_ENOUGH_HISTORY, measurement.distance, 0, requiredAverageDelta, requiredHistory);
        }

        float totalDelta = 0;

        // With history [2.0, 2.6, 3.2] and requiredHistory 3, the average is -0.6, which triggers
        // against a required delta of -0.5.
        for (int i = 0; i < requiredHistory - 1; i++) {
            float curDistance = history.get(i);
            float prevDistance = history.get(i + 1);
            totalDelta = totalDelta + (curDistance - prevDistance);
        }

        float averageDelta = totalDelta / (requiredHistory - 1);

        if (averageDelta < requiredAverageDelta) {
            return new TriggerReason(true, TriggerReason.REASON_DELTA_REACHED, measurement.distance, averageDelta, requiredAverageDelta, requiredHistory);
        }

        return new TriggerReason(false, TriggerReason.REASON_OUT_OF_RANGE, measurement.distance, averageDelta, requiredAverageDelta, requiredHistory);
    }

    private void updateBeaconHistory(MovinProximityEvent measurement) {
        Beacon beacon = measurement.beacon;

        // An out-of-range reading wipes the history, so a later approach starts from an empty
        // history.
        if (measurement.distance == -1.0f) {
            beaconHistory.remove(beacon);
            if (lastTriggeredBeacon != null && lastTriggeredBeacon.equals(beacon)) {
                lastTriggeredBeacon = null;
            }
            return;
        }

        if (!beaconHistory.containsKey(beacon)) {
            beaconHistory.put(beacon, new ArrayList<Float>());
        }

        List<Float> history = beaconHistory.get(beacon);

        history.add(0, measurement.distance);

        if (history.size() > triggerSettings.getMaxHistoryCount()) {
            history.remove(history.size() - 1);
        }
    }

}
