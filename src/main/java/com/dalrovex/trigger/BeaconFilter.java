/*
 * Narrows a batch of proximity events to the beacons in an identifier set. Depending on the filter
 * type, it either keeps only the listed beacons or drops them.
 */
package com.dalrovex.trigger;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.data.beacon.BeaconIdentifier;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;
import com.dalrovex.proximity.MovinProximityEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BeaconFilter {

    private static final Logger logger = LoggerFactory.getLogger(BeaconFilter.class);

    private Set<BeaconIdentifier> filter;
    private BeaconFilterType filterType;

    public BeaconFilter(BeaconFilterType filterType) {
        this(filterType, new HashSet<BeaconIdentifier>());
    }

    /**
     * Keeps the given set itself, so later changes the caller makes to that set change what is
     * filtered.
     */
    public BeaconFilter(BeaconFilterType filterType, Set<BeaconIdentifier> filter) {
        this.filter = filter;
        this.filterType = filterType;
    }

    public void addBeaconIdentifier(BeaconIdentifier identifier) {
        filter.add(identifier);
    }

    public void removeBeaconIdentifier(BeaconIdentifier identifier) {
        filter.remove(identifier);
    }

    /**
     * Matches by building an identifier from UUID, major and minor and looking it up in the set,
     * while applyFilter matches with BeaconIdentifier.compare instead.
     */
    public boolean contains(Beacon beacon) {
        BeaconIdentifier id = new BeaconIdentifier(beacon.getUUID(), beacon.getMajor(), beacon.getMinor());
        return filter.contains(id);
    }

    /**
     * Returns a new list in input order; with an empty identifier set,
     * ONLY_INCLUDE_FILTERED_BEACONS keeps nothing and EXCLUDE_ALL_FILTERED_BEACONS keeps every
     * event.
     */
    public List<MovinProximityEvent> applyFilter(List<MovinProximityEvent> events) {
        List<MovinProximityEvent> newEvents = new ArrayList<>();
        for (MovinProximityEvent event : events) {
            Beacon senderBeacon = event.beacon;
            boolean filtered = false;
            for (BeaconIdentifier key : filter) {
                if (key.compare(senderBeacon)) {
                    filtered = true;
                    break;
                }
            }

            if (!filtered && filterType == BeaconFilterType.EXCLUDE_ALL_FILTERED_BEACONS) {
                newEvents.add(event);
            }

            if (filtered && filterType == BeaconFilterType.ONLY_INCLUDE_FILTERED_BEACONS) {
                newEvents.add(event);
            }
        }
        return newEvents;
    }

}
