/*
 * Checks on an initialized SDK that one simulated Wi-Fi scan reaches the WIFI provider's listener
 * as one list. The list holds one WIFI event per access point in scan order, each with the RSSI as
 * its first value and an AccessPoint sender holding the BSSID.
 */
package com.dalrovex.android.core.events.wifi;

import static com.dalrovex.SdkTestSupport.initializedDevice;
import static org.junit.Assert.assertEquals;

import com.dalrovex.SdkTestSupport;
import com.dalrovex.core.data.measurement.AccessPoint;
import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventProviderFactory;
import com.dalrovex.core.events.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiScannerTest {

    @Test
    public void eachAccessPointOfAScanBecomesAWifiEvent() throws Exception {
        initializedDevice();
        List<List<Event>> scans = new ArrayList<>();
        // scans::add stores each delivered list, so scans.size counts deliveries.
        EventProviderFactory.getEventProvider(EventType.WIFI).start(scans::add);

        SdkTestSupport.wifiScan("00:11:22:33:44:55", -60, "aa:bb:cc:dd:ee:ff", -75);

        assertEquals(1, scans.size());
        List<Event> scan = scans.get(0);
        assertEquals(2, scan.size());
        assertEquals(EventType.WIFI, scan.get(0).type);
        assertEquals(-60f, scan.get(0).values[0], 0f);
        assertEquals("00:11:22:33:44:55", ((AccessPoint) scan.get(0).sender.getSender()).getBSSID());
        assertEquals(-75f, scan.get(1).values[0], 0f);
        assertEquals("aa:bb:cc:dd:ee:ff", ((AccessPoint) scan.get(1).sender.getSender()).getBSSID());

        // the same access point in the next scan is the same sender
        SdkTestSupport.wifiScan("00:11:22:33:44:55", -62);
        // The sender of the BSSID seen again compares equal to the earlier one; assertEquals uses
        // equals, not identity.
        assertEquals(scan.get(0).sender, scans.get(1).get(0).sender);
    }
}
