/*
 * Checks MovinSDK initialization against a StubCloud. Success hands out the engines and takes the
 * trigger settings from the cloud, while each cause of failure comes back as its own exception in
 * the result. setUp resets the device and starts the cloud before each test, and tearDown stops it
 * afterwards. The last test checks that engines are refused before initialization and for a key
 * that lacks a service.
 */
package com.dalrovex.sdk;

import static com.dalrovex.SdkTestSupport.API_KEY;
import static com.dalrovex.SdkTestSupport.CUSTOMER;
import static com.dalrovex.SdkTestSupport.freshDevice;
import static com.dalrovex.SdkTestSupport.initialize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.dalrovex.SdkTestSupport;
import com.dalrovex.core.exceptions.BluetoothLowEnergyNotSupportedException;
import com.dalrovex.core.exceptions.InvalidApikeyException;
import com.dalrovex.core.exceptions.InvalidCustomerException;
import com.dalrovex.core.exceptions.SDKNotInitializedException;
import com.dalrovex.core.exceptions.ServiceNotAvailableException;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.stubs.StubCloud;
import com.dalrovex.trigger.MovinTriggerPreset;
import com.dalrovex.trigger.TriggerSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MovinSDKTest {

    private StubCloud cloud;

    @Before
    public void setUp() throws Exception {
        freshDevice();
        cloud = StubCloud.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
    }

    @Test
    public void initializeAgainstTheCloudHandsOutTheEngines() throws Exception {
        // The Result holds the success flag and, after a failure, the exception.
        SdkTestSupport.Result result = initialize(cloud, CUSTOMER, API_KEY);

        assertTrue(result.success);
        assertNull(result.exception);
        assertNotNull(MovinSDK.createProximityEngine());
        assertNotNull(MovinSDK.createTriggerEngine());
        assertNotNull(MovinSDK.createPositioningEngine());
        // the cloud's settings, not the TURN_BY_TURN preset's 5 m
        assertEquals(3.0f, TriggerSettings.fromServerWithDefault(MovinTriggerPreset.TURN_BY_TURN, 0).getTriggerDistance(), 0f);
    }

    @Test
    public void initializeReportsWhyItFailed() throws Exception {
        shadowOf(SdkTestSupport.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        SdkTestSupport.Result noBle = initialize(cloud, CUSTOMER, API_KEY);
        assertFalse(noBle.success);
        assertTrue(noBle.exception instanceof BluetoothLowEnergyNotSupportedException);

        // Reset between cases so that the next initialize does not fail on the missing BLE feature
        // again.
        freshDevice();
        SdkTestSupport.Result unknownCustomer = initialize(cloud, "nobody", API_KEY);
        assertFalse(unknownCustomer.success);
        assertTrue(unknownCustomer.exception instanceof InvalidCustomerException);

        // A known customer with a wrong key fails differently from an unknown customer:
        // InvalidApikeyException instead of InvalidCustomerException.
        SdkTestSupport.Result wrongKey = initialize(cloud, CUSTOMER, "wrong-key");
        assertFalse(wrongKey.success);
        assertTrue(wrongKey.exception instanceof InvalidApikeyException);

        // Port 0 makes the system pick a free port. Closing the socket at the end of the try
        // leaves a port nothing listens on, so the initialize below, which gets no stub cloud,
        // fails with an IOException.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        UrlFactory.setHostName("localhost:" + closedPort);
        SdkTestSupport.Result noCloud = initialize(CUSTOMER, API_KEY);
        assertFalse(noCloud.success);
        assertTrue(noCloud.exception instanceof IOException);
        // without the cloud, trigger settings fall back to the preset
        assertEquals(5.0f, TriggerSettings.fromServerWithDefault(MovinTriggerPreset.TURN_BY_TURN, 0).getTriggerDistance(), 0f);
    }

    @Test
    public void enginesAreRefusedWithoutInitializeOrService() throws Exception {
        // No initialize has run in this test yet, because setUp only resets the device.
        try {
            MovinSDK.createProximityEngine();
            fail("created an engine before initialize");
        } catch (SDKNotInitializedException expected) {
        }

        // The other customer's key gets a proximity engine but not a trigger engine, which is
        // refused with ServiceNotAvailableException.
        assertTrue(initialize(cloud, "other", "other-key").success);
        assertNotNull(MovinSDK.createProximityEngine());
        try {
            MovinSDK.createTriggerEngine();
            fail("created a trigger engine for a key without that service");
        } catch (ServiceNotAvailableException expected) {
        }
    }
}
