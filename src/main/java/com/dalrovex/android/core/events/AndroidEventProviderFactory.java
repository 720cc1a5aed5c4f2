/*
 * Supplies Android-backed event providers for Wi-Fi, Bluetooth and three motion or magnetic sensor
 * types, and hands every other type to the base factory. A Context must be stored through
 * setContext first, because the Wi-Fi and sensor getters throw without it. The Bluetooth scanner
 * and the sensor provider are cached in static fields, so each is built on its first request and
 * then reused by every factory instance, while each Wi-Fi request builds a new scanner.
 */
package com.dalrovex.android.core.events;

import android.content.Context;

import com.dalrovex.android.core.events.bluetooth.BeaconScanner;
import com.dalrovex.android.core.events.sensor.AndroidSensor;
import com.dalrovex.android.core.events.wifi.WifiScanner;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventProviderFactory;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

public class AndroidEventProviderFactory extends EventProviderFactory {

    private final static Logger logger = LoggerFactory.getLogger(AndroidEventProviderFactory.class);

    private static BeaconScanner beaconScanner = null;
    private static AndroidSensor androidSensor = null;

    /**
     * Writes into the static field inherited from EventProviderFactory, so the context is shared
     * by all factory instances and must be set before any Android provider is requested.
     */
    public static void setContext(Context context ) {
        EventProviderFactory.context = context;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Creates EventProviders. Will return Wifi, Bluetooth and Android-specific sensors.
     * For other event providers, see {@link EventProviderFactory}
     */
    protected EventProvider createEventProvider(EventType type) throws Exception {
        // Accelerometer, rotation vector and magnetic field all resolve to the one cached
        // AndroidSensor; unmatched types break out of the switch and reach the superclass.
        switch (type) {

            case WIFI:
                return getWifiScanner();
            case BLUETOOTH:
                return getBeaconScanner();
            case ACCELEROMETER:
            case ROTATION_VECTOR:
            case MAGNETIC_FIELD:
                return getAndroidSensor();
            default: break;
        }
        return super.createEventProvider(type);
    }

    protected EventProvider getWifiScanner() throws Exception {
        if(context == null) {
            logger.error("Context is null, context needs to be set before the EventProviderFactory can return android specific event providers");
            throw new Exception("Context is null, context needs to be set before the EventProviderFactory can return android specific event providers");
        }
        return new WifiScanner(context);
    }

    protected EventProvider getBeaconScanner() throws Exception {
        // If the BeaconScanner constructor throws, for example with Bluetooth switched off, the
        // field stays null and the next call tries to build it again.
        if (beaconScanner == null) {
            beaconScanner = new BeaconScanner(getContext());
        }
        return beaconScanner;
    }

    protected EventProvider getAndroidSensor() throws Exception {
        if(context == null) {
            logger.error("Context is null, context needs to be set before the EventProviderFactory can return android specific event providers");
            throw new Exception("Context is null, context needs to be set before the EventProviderFactory can return android specific event providers");
        }
        // Same lazy pattern as the beacon scanner: a failed construction leaves the field null, so
        // a later request retries.
        if (androidSensor == null) {
            androidSensor = new AndroidSensor(context);
        }
        return androidSensor;
    }

}
