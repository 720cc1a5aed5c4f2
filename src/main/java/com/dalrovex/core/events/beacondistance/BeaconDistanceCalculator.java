/*
 * Turns Bluetooth RSSI events into beacon distance events. It listens on a Bluetooth provider only
 * while it has listeners of its own. For each reading from a Beacon, it emits one event with the
 * distance computed from the beacon's tx power and the RSSI.
 */
package com.dalrovex.core.events.beacondistance;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.events.bluetooth.BeaconWrapper;
import com.dalrovex.core.utils.Utils;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class BeaconDistanceCalculator extends EventProvider implements EventListener {

    private static final Logger logger = LoggerFactory.getLogger(BeaconDistanceCalculator.class);

    private EventProvider beaconScanner;

    /**
     * Rejects any source that does not report Bluetooth support, logging the error before
     * throwing.
     */
    public BeaconDistanceCalculator(EventProvider beaconScanner) throws Exception {
        if (!beaconScanner.supportsSensorType(EventType.BLUETOOTH)) {
            logger.error("The given sensor does not support bluetooth events");
            throw new Exception("Sensor does not support bluetooth events");
        }
        this.beaconScanner = beaconScanner;
    }

    @Override
    protected boolean onStart() {
        return beaconScanner.start(this);
    }

    @Override
    protected boolean onStop() {
        return beaconScanner.stop(this);
    }

    @Override
    public boolean supportsSensorType(EventType eventType) {
        if (eventType == EventType.BEACON_DISTANCE) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onEvent(List<Event> eventList) {
        List<Event> eventsToCall = new ArrayList<>();
        for(Event ev : eventList) {
            // Skips with a warning any reading whose sender is not a Beacon, since the distance
            // needs the beacon's tx power.
            if (!(ev.sender.getSender() instanceof Beacon)) {
                logger.warn("Event received where the sender is not of type Beacon");
                continue;
            }
            Beacon senderBeacon = (Beacon)ev.sender.getSender();
            // Keeps the source time and uses values[0] as the RSSI; the new sender is a
            // BeaconWrapper around the same beacon.
            Event distanceEvent = new Event(EventType.BEACON_DISTANCE,
                    new float[] {Utils.calculateDistance(senderBeacon.getTxPower(), ev.values[0])},
                    ev.time,
                    new BeaconWrapper(senderBeacon));

            eventsToCall.add(distanceEvent);
        }
        // A batch with no Beacon readings produces no call to listeners.
        if(eventsToCall.size() > 0) {
            callEventListeners(eventsToCall);
        }
    }

    public EventProvider getBeaconScanner() {
        return beaconScanner;
    }
}
