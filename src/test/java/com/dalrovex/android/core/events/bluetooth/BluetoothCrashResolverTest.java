/*
 * Checks that BluetoothCrashResolver counts only distinct addresses, stops the callback's LE scan
 * once the count reaches MAX_DISTINCT_ADDRESSES, and then counts from zero again.
 */
package com.dalrovex.android.core.events.bluetooth;

import static com.dalrovex.SdkTestSupport.context;
import static com.dalrovex.SdkTestSupport.freshDevice;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCrashResolverTest {

    @Test
    public void scanIsStoppedOnceTooManyDistinctDevicesWereSeen() throws Exception {
        freshDevice();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothAdapter.LeScanCallback callback = (device, rssi, record) -> { };
        // Starting the scan registers the callback with the shadow adapter, so its removal by
        // stopLeScan can be seen.
        adapter.startLeScan(callback);
        BluetoothCrashResolver resolver = new BluetoothCrashResolver(context());
        resolver.start();

        // i runs from 1 to 1989, which leaves the count one distinct address short of the limit of
        // 1990.
        for (int i = 1; i < BluetoothCrashResolver.MAX_DISTINCT_ADDRESSES; i++) {
            assertFalse(resolver.notifyScannedDevice("device-" + i, callback));
            // the same device again does not count
            assertFalse(resolver.notifyScannedDevice("device-1", callback));
        }
        assertTrue(shadowOf(adapter).getLeScanCallbacks().contains(callback));

        // The 1990th distinct address makes the size no longer below the limit, so the resolver
        // stops the scan and returns true.
        assertTrue(resolver.notifyScannedDevice("device-last", callback));
        assertFalse(shadowOf(adapter).getLeScanCallbacks().contains(callback));
        // counting starts again
        assertFalse(resolver.notifyScannedDevice("device-1", callback));
    }
}
