package com.dalrovex.proximity;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventProviderFactory;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.events.bluetooth.BeaconWrapper;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MovinProximityEngine implements EventListener {
    
    // Constants
    private static final Logger logger = LoggerFactory.getLogger(MovinProximityEngine.class);
    
    // Members
    private List<MovinProximityListener> eventListeners;
    private EventProvider filteredDistanceProvider;
    private Map<MovinProximityEvent,MovinProximityEvent> previousEvents = new HashMap<MovinProximityEvent,MovinProximityEvent>();
    
    /**
     * Number of consecutive onEvent calls in which each beacon was measured; removed when the
     * beacon goes missing.
     */
    private Map<Beacon,Integer> subsequentBeaconMeasures;
    
    /**
     * Distance class bounds and the hysteresis margins applied when moving outward from a class.
     */
    private static float IMMEDIATE = 1f;
    private static float IMMEDIATE_OVERLAP = 0.5f;
    private static float NEAR = 4f;
    private static float NEAR_OVERLAP = 2f;
    private static int SUBSEQUENT_BEACON_COUNT_THRESHOLD = 3;
    
    public MovinProximityEngine() throws Exception {
        eventListeners = new ArrayList<MovinProximityListener>();
        subsequentBeaconMeasures = new HashMap<Beacon,Integer>();
        filteredDistanceProvider = EventProviderFactory.getFilteredEventProvider(EventType.BEACON_DISTANCE);
    }

    public void addProximityListener(MovinProximityListener listener) {
        eventListeners.add(listener);
    }
    
    public void removeProximityListener(MovinProximityListener listener) {
        eventListeners.remove(listener);
    }
    
    public void start() {
        filteredDistanceProvider.start(this);
    }
    
    public void stop() {
        // Clearing history means no out-of-range events are produced for beacons seen before a
        // restart, and a returning beacon must again be seen 3 times in a row.
        previousEvents = new HashMap<MovinProximityEvent,MovinProximityEvent>();
        subsequentBeaconMeasures = new HashMap<Beacon,Integer>();
        filteredDistanceProvider.stop(this);
    }
    
    @Override
    public void onEvent(List<Event> measurements) {
        long curTime = TimingProvider.getInstance().getTime();
        
        // First check which events are missing and check if they require to send out a measured distance
        // of -1
        Set<Beacon> measuredBeacons = new HashSet<Beacon>();
        for (Event measurement : measurements) {
            // Casts without the instanceof check done in the next loop, so a non-beacon sender
            // fails here before that check is reached.
            Beacon b = (Beacon)measurement.sender.getSender();
            measuredBeacons.add(b);
            if (!subsequentBeaconMeasures.containsKey(b)) {
                subsequentBeaconMeasures.put(b,0);
            }
            subsequentBeaconMeasures.put(b,subsequentBeaconMeasures.get(b) + 1);
        }
        // Beacons that had a known proximity last round but are absent now get a synthetic -1
        // distance event, which turns into UNKNOWN below.
        for (Map.Entry<MovinProximityEvent,MovinProximityEvent> previousEventPair : previousEvents.entrySet()) {
            MovinProximityEvent previousEvent = previousEventPair.getKey();
            if (previousEvent.proximity == MovinProximity.UNKNOWN) {
                // We do not do a measurement of -1 if we don't know if the beacon was inside range
                continue;
            }
            if (!measuredBeacons.contains(previousEvent.beacon)) {
                Event outOfRangeEvent = new Event(
                        EventType.BEACON_DISTANCE, 
                        new float[] { -1 },
                        curTime, 
                        new BeaconWrapper(previousEvent.beacon));
                // This appends to the caller's list, so the listeners and the second loop see the
                // synthetic events too.
                measurements.add(outOfRangeEvent);
                // Resetting the count means a returning beacon must again be seen 3 times before
                // its proximity is sent.
                subsequentBeaconMeasures.remove(previousEvent.beacon);
            }
        }
        
        // Next loop through all events to determine proximity
        List<MovinProximityEvent> events = new ArrayList<MovinProximityEvent>();
        Map<MovinProximityEvent,MovinProximityEvent> curEvents = new HashMap<MovinProximityEvent,MovinProximityEvent>();
        for (Event measurement : measurements) {
            // ProximityEngine only works with beacon events
            if (!(measurement.sender.getSender() instanceof Beacon)) {
                logger.warn("ProximityEngine does not work with anything other than beacon events, event will be ignored");
                continue;
            }
            // First create new Proximity event object that will be dispatched to all consumers of this event
            MovinProximityEvent curEvent = new MovinProximityEvent(MovinProximity.UNKNOWN, measurement.values[0], (Beacon)measurement.sender.getSender());
            // Get the previous proximity value
            MovinProximity previousProximity = MovinProximity.UNKNOWN;
            // Lookup relies on MovinProximityEvent equality matching events of the same beacon
            // regardless of distance.
            if (previousEvents.containsKey(curEvent)) {
                previousProximity = previousEvents.get(curEvent).proximity;
            }
            // Determine what the current proximity value (possibly based on the previous state due to the overlap between classes)
            curEvent.proximity = getProximity(previousProximity, measurement.values[0]);
            // Add to current events (for next iteration) and possibly to event list (to send out to consumers)
            curEvents.put(curEvent,curEvent);
            // Known proximities are held back until the beacon has been counted in at least
            // SUBSEQUENT_BEACON_COUNT_THRESHOLD (3) calls in a row; UNKNOWN always passes, so
            // out-of-range updates are never held back.
            if (curEvent.proximity != MovinProximity.UNKNOWN && (!subsequentBeaconMeasures.containsKey(curEvent.beacon) || subsequentBeaconMeasures.get(curEvent.beacon) < SUBSEQUENT_BEACON_COUNT_THRESHOLD)) {
                // The first two events of a beacon will not be sent out; unknown proximity events always are
                continue;
            }
            events.add(curEvent);
        }
        // Replacing the map drops beacons not present this round, so their previous proximity is
        // forgotten after one UNKNOWN event.
        previousEvents = curEvents;
        
        // Listeners are called on every update, even when the event list is empty.
        for (MovinProximityListener listener : eventListeners) {
            listener.onProximityUpdate(events);
        }
    }
    
    /**
     * Maps a distance to a proximity class with hysteresis: leaving IMMEDIATE needs 1.5 or more,
     * leaving NEAR needs 6 or more; e.g. previous IMMEDIATE at 1.2 stays IMMEDIATE, previous NEAR
     * at 5 stays NEAR.
     */
    private MovinProximity getProximity(MovinProximity previousProximity, float currentDistance) {
        // A distance of -1 marks a beacon that dropped out of the measurements, so it always
        // yields UNKNOWN.
        if (currentDistance == -1) {
            return MovinProximity.UNKNOWN;
        }
        if (currentDistance < IMMEDIATE) {
            return MovinProximity.IMMEDIATE;
        }
        if (currentDistance < NEAR) {
            if (previousProximity == MovinProximity.IMMEDIATE && currentDistance < (IMMEDIATE + IMMEDIATE_OVERLAP)) {
                return MovinProximity.IMMEDIATE;
            }
            return MovinProximity.NEAR;
        }
        if (previousProximity == MovinProximity.NEAR && currentDistance < (NEAR + NEAR_OVERLAP)) {
            return MovinProximity.NEAR;
        }
        return MovinProximity.FAR;
    }

}
