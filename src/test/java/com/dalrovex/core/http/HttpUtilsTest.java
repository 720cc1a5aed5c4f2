/*
 * Swaps the active network that Robolectric's shadow ConnectivityManager reports, and checks that
 * HttpUtils follows each change. Wi-Fi and mobile networks must each give the matching connection
 * type. Having no active network at all must give no internet and NONE.
 */
package com.dalrovex.core.http;

import static com.dalrovex.SdkTestSupport.context;
import static com.dalrovex.SdkTestSupport.initializedDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    /**
     * Builds a NetworkInfo in the CONNECTED state, marked available, for the given Android network
     * type. The name passed in is what getConnectionType is expected to map to WIFI or MOBILE.
     */
    private static NetworkInfo connected(int type, String typeName) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // the shadow leaves the type name, which getConnectionType reads, unset
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    @Test
    public void connectionFollowsTheActiveNetwork() throws Exception {
        initializedDevice();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Each shadow call replaces the active network, so the asserts that follow see only the
        // newest one.
        shadowOf(connectivity).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_WIFI, "WIFI"));
        assertTrue(HttpUtils.hasInternet());
        assertEquals(HttpUtils.HttpConnectionType.WIFI, HttpUtils.getConnectionType());

        shadowOf(connectivity).setActiveNetworkInfo(connected(ConnectivityManager.TYPE_MOBILE, "MOBILE"));
        assertEquals(HttpUtils.HttpConnectionType.MOBILE, HttpUtils.getConnectionType());

        // Null stands for no active network, which must read as offline and as connection type
        // NONE.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(HttpUtils.hasInternet());
        assertEquals(HttpUtils.HttpConnectionType.NONE, HttpUtils.getConnectionType());
    }
}
