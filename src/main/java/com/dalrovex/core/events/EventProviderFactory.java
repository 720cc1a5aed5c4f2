/*
 * Builds and caches one EventProvider per EventType, so every caller of getEventProvider shares
 * the same instance and its listener-based start and stop. Native sensor types must come from a
 * platform subclass. Derived types wrap the cached provider they depend on, for example STEP over
 * ACCELEROMETER, so asking for one provider can recursively create its sources. A second cache
 * holds filtered providers, where a filtered beacon distance is chained over the filtered
 * Bluetooth provider. The subclass in use comes from setInstance, or defaults to the Android one
 * on the first getInstance.
 */
package com.dalrovex.core.events;

import android.content.Context;

import com.dalrovex.android.core.events.AndroidEventProviderFactory;
import com.dalrovex.core.events.beacondistance.BeaconDistanceCalculator;
import com.dalrovex.core.events.filter.FilteredEventProvider;
import com.dalrovex.core.events.heading.HeadingCalculator;
import com.dalrovex.core.events.orientation.OrientationCalculator;
import com.dalrovex.core.events.step.StepDetector;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public abstract class EventProviderFactory {

    private static EventProviderFactory instance;

    private static final Logger logger = LoggerFactory.getLogger(EventProviderFactory.class);

    protected static Context context = null;

    private static ConcurrentMap<EventType, EventProvider> eventProviders =
            new ConcurrentHashMap<EventType, EventProvider>();

    private static ConcurrentMap<EventType, EventProvider> filteredEventProviders =
            new ConcurrentHashMap<EventType, EventProvider>();

    /**
     * Replaces both caches with empty maps, so later lookups create new providers; providers
     * already handed out are not stopped here.
     */
    public static void clear() {
        EventProviderFactory.eventProviders = new ConcurrentHashMap<EventType, EventProvider>();
        EventProviderFactory.filteredEventProviders = new ConcurrentHashMap<EventType, EventProvider>();
    }

    public static void setInstance(EventProviderFactory newInstance) {
        instance = newInstance;
    }


    /**
     * Creates the default lazily, so setInstance must be called before the first lookup for a
     * different factory to be used.
     */
    public static EventProviderFactory getInstance() {
        if (instance == null) {
            instance = new AndroidEventProviderFactory();
        }
        return instance;
    }

    public final static EventProvider getEventProvider(EventType eventType) throws Exception {
        // A cache hit returns the shared provider. On a miss the provider is created through the
        // current instance, so subclass overrides apply, and then it is stored.
        if (eventProviders.containsKey(eventType)) {
            return eventProviders.get(eventType);
        }
        EventProvider eventProvider = EventProviderFactory.getInstance().createEventProvider(eventType);
        eventProviders.put(eventType, eventProvider);
        return eventProvider;
    }

    /**
     * Subclasses override this for the native types and defer to it for the derived ones. The
     * derived getters call back into getEventProvider, so their sources are cached too.
     */
    protected EventProvider createEventProvider(EventType eventType) throws Exception {
        switch (eventType) {
            case WIFI:
            case BLUETOOTH:
            case ACCELEROMETER:
            case ROTATION_VECTOR:
            case MAGNETIC_FIELD: {
                throw new RuntimeException("Native events should be implemented platform dependent (accel, magnetic, rotation vector, bluetooth, wifi)");
            }
            case ORIENTATION: {
                return getOrientationCalculator();
            }
            case STEP: {
                return getStepDetector();
            }
            case HEADING: {
                return getHeadingCalculator();
            }
            case BEACON_DISTANCE: {
                return getBeaconDistanceCalculator();
            }

            default: {
                throw new Exception("Event type " + eventType.toString() + " not supported in getEventProvider");
            }
        }
    }

    public final static EventProvider getFilteredEventProvider(EventType eventType) throws Exception {
        if (filteredEventProviders.containsKey(eventType)) {
            return filteredEventProviders.get(eventType);
        }
        // Goes through the current instance like getEventProvider, so a subclass can replace which
        // filtered providers exist; the result is cached per type in the separate filtered map.
        EventProvider filteredEventProvider = EventProviderFactory.getInstance().createFilteredEventProvider(eventType);
        filteredEventProviders.put(eventType, filteredEventProvider);
        return filteredEventProvider;
    }

    protected EventProvider createFilteredEventProvider(EventType eventType) throws Exception {
        switch (eventType) {
            case BLUETOOTH: {
                return getInstance().getFilteredBluetoothScanner();
            }
            case BEACON_DISTANCE: {
                return getInstance().getFilteredDistanceCalculator();
            }
        }
        throw new Exception("Filtered event provider not defined for type " + eventType.toString());
    }

    /**
     * Feeds the distance calculator from the filtered Bluetooth provider rather than the raw one,
     * so distances come from already filtered RSSI; the numeric arguments go unchanged to
     * FilteredEventProvider.
     */
    private EventProvider getFilteredDistanceCalculator() throws Exception {
        EventProvider rawDistanceCalculator =
                new BeaconDistanceCalculator(getFilteredEventProvider(EventType.BLUETOOTH));

        return new FilteredEventProvider(rawDistanceCalculator, 10.0, 1, 1, 1, -1, 1, 0,
                Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY,
                1000, 1, 500);
    }

    /**
     * Filters the cached raw Bluetooth provider, so filtered and unfiltered consumers share one
     * scanner.
     */
    private EventProvider getFilteredBluetoothScanner() throws Exception {
        return new FilteredEventProvider(getEventProvider(EventType.BLUETOOTH),
                16.98789917480825, 1.7804483620495266, 0.9985794394892107, 0.9161332786486803,
                -1.0, 1.0, 7.115384504193173,
                -110, -30,
                1816, 1, 1000);
    }

    private BeaconDistanceCalculator getBeaconDistanceCalculator() throws Exception {
        return new BeaconDistanceCalculator(getEventProvider(EventType.BLUETOOTH));
    }

    private HeadingCalculator getHeadingCalculator() throws Exception {
        return new HeadingCalculator(getEventProvider(EventType.ORIENTATION));
    }

    private OrientationCalculator getOrientationCalculator() throws Exception {
        return new OrientationCalculator(getEventProvider(EventType.ROTATION_VECTOR));
    }

    private EventProvider getStepDetector() throws Exception {
        return new StepDetector(getEventProvider(EventType.ACCELEROMETER));
    }
}
