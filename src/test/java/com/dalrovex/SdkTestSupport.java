/*
 * Sets up each Robolectric test the same way and turns the SDK's asynchronous answers into
 * blocking calls. freshDevice resets MovinSDK and AndroidEventProviderFactory statics by
 * reflection and enables Bluetooth LE. initialize then points UrlFactory at the StubCloud's port
 * and waits on a latch for the SDK callback. Result and Answer each hold a CountDownLatch of one
 * that their callbacks release and their readers await with a timeout. Clock, sense, wifiScan and
 * scanUntil drive time, sensors, Wi-Fi scans and LE advertisements through Robolectric shadows.
 */
package com.dalrovex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dalrovex.android.core.events.AndroidEventProviderFactory;
import com.dalrovex.core.data.DeleteListener;
import com.dalrovex.core.data.SaveListener;
import com.dalrovex.core.events.EventProviderFactory;
import com.dalrovex.core.http.loaders.DataLoadListener;
import com.dalrovex.core.utils.json.JSONObject;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.sdk.MovinSDKCallback;
import com.dalrovex.stubs.StubCloud;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the tests share: a fresh SDK as a new app process has it (Robolectric keeps static state
 * from test to test), a device with Bluetooth LE switched on, and initialize against the stand-in
 * cloud.
 */
public final class SdkTestSupport {

    public static final String CUSTOMER = "demo";
    public static final String API_KEY = "demo-key";

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clears the SDK's static state and gives the device Bluetooth LE, switched on. */
    public static void freshDevice() throws Exception {
        // Fields are found by name, so renaming one of them in MovinSDK makes getDeclaredField
        // throw, and every test that starts here fails.
        setStatic(MovinSDK.class, "initialized", false);
        setStatic(MovinSDK.class, "validCustomer", false);
        setStatic(MovinSDK.class, "validApikey", false);
        setStatic(MovinSDK.class, "triggerEngineInstance", null);
        ((List<?>) getStatic(MovinSDK.class, "availableServices")).clear();
        setStatic(AndroidEventProviderFactory.class, "beaconScanner", null);
        setStatic(AndroidEventProviderFactory.class, "androidSensor", null);
        EventProviderFactory.clear();
        TimingProvider.setTimingProvider(null);
        // With the feature reported and the adapter enabled, code that checks either finds
        // Bluetooth LE present and switched on.
        shadowOf(context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A fresh device with the SDK initialized against a running stand-in, which the caller stops. */
    public static StubCloud initializedWithCloud() throws Exception {
        freshDevice();
        StubCloud cloud = StubCloud.start();
        // Asserting success here makes a failed initialize fail the test at once rather than at
        // some later step.
        assertTrue(initialize(cloud, CUSTOMER, API_KEY).success);
        return cloud;
    }

    /** A fresh device with the SDK initialized, for jobs that need the cloud no more. */
    public static void initializedDevice() throws Exception {
        // The cloud is stopped straight after initialize, so callers must make no further cloud
        // requests.
        initializedWithCloud().stop();
    }

    /** Outcome of MovinSDK.initialize. */
    public static class Result implements MovinSDKCallback {
        /**
         * With a count of one, the first callback releases the wait, and a later call only
         * overwrites the fields.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        public boolean success;
        public Exception exception;

        @Override
        public void initialized(boolean success, Exception exception) {
            this.success = success;
            this.exception = exception;
            done.countDown();
        }
    }

    public static Result initialize(StubCloud cloud, String customer, String apiKey) throws Exception {
        // The host becomes localhost plus the cloud's port, for example "localhost:8080" for port
        // 8080, and it is set before initialize runs.
        UrlFactory.setHostName("localhost:" + cloud.getPort());
        return initialize(customer, apiKey);
    }

    public static Result initialize(String customer, String apiKey) throws Exception {
        Result result = new Result();
        MovinSDK.initialize(customer, apiKey, context(), result);
        // await returns false after 20 seconds without an answer, and the assertion reports that
        // with its message.
        assertTrue("initialize did not answer", result.done.await(20, TimeUnit.SECONDS));
        return result;
    }

    /** Waits for the one answer of a load, save or delete: the data (or true), or the error. */
    public static class Answer<T> implements DataLoadListener<T>, SaveListener, DeleteListener {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * These are written by the callback thread and read by the test thread after the latch
         * opens.
         */
        private volatile Object data;
        private volatile String error;

        @Override
        public void onDataLoaded(T data) {
            this.data = data;
            done.countDown();
        }

        @Override
        public void onSaveSuccess(JSONObject result) {
            this.data = result;
            done.countDown();
        }

        @Override
        public void onDeleteSuccess() {
            // A delete carries no data, so Boolean true marks success and is what data() returns.
            this.data = true;
            done.countDown();
        }

        @Override
        public void onDataLoadError(String error) {
            this.error = error;
            done.countDown();
        }

        @Override
        public void onSaveError(String errorMessage) {
            // Save and delete errors take the load-error path, so error() reports all three kinds.
            onDataLoadError(errorMessage);
        }

        @Override
        public void onDeleteError(String errorMessage) {
            onDataLoadError(errorMessage);
        }

        /** The data; fails on an error. */
        @SuppressWarnings("unchecked")
        public <D> D data() throws InterruptedException {
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            if (error != null) throw new AssertionError(error);
            // D is chosen by the caller and the cast is unchecked, so a wrong type fails with
            // ClassCastException where the caller uses the value.
            return (D) data;
        }

        /** The error; fails on data. */
        public String error() throws InterruptedException {
            assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
            // Asking for the error when data arrived fails, and the message includes that data.
            if (error == null) throw new AssertionError("no error but " + data);
            return error;
        }
    }

    /** The SDK's clock, which a test can move on. */
    public static class Clock extends TimingProvider {
        /**
         * Milliseconds added to the base time; the field is volatile so that a change made by the
         * test is seen by any thread calling getTime.
         */
        public volatile long offset;

        @Override
        public long getTime() {
            return super.getTime() + offset;
        }
    }

    public static Clock clock() {
        Clock clock = new Clock();
        TimingProvider.setTimingProvider(clock);
        return clock;
    }

    /** Gives the device a sensor of that type. */
    public static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // Registering the sensor with the shadow SensorManager lets providers that look up that
        // type find it.
        shadowOf((SensorManager) context().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    public static void sense(Sensor sensor, float... values) {
        shadowOf((SensorManager) context().getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
    }

    /** Reports a Wi-Fi scan of the given BSSID and RSSI pairs, as the platform does. */
    public static void wifiScan(Object... bssidsAndLevels) {
        List<ScanResult> results = new ArrayList<>();
        // Arguments alternate a String BSSID and an Integer level, so ("a", -60, "b", -75) yields
        // two results; an odd count throws ArrayIndexOutOfBoundsException, and other types throw
        // ClassCastException.
        for (int i = 0; i < bssidsAndLevels.length; i += 2) {
            ScanResult result = new ScanResult();
            result.SSID = "office";
            result.BSSID = (String) bssidsAndLevels[i];
            result.level = (Integer) bssidsAndLevels[i + 1];
            result.frequency = 2412;
            result.capabilities = "[WPA2-PSK-CCMP]";
            results.add(result);
        }
        shadowOf((WifiManager) context().getSystemService(Context.WIFI_SERVICE)).setScanResults(results);
        context().sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Idling the main looper runs the broadcast receivers before this returns, so callers can
        // assert on the events at once.
        ShadowLooper.idleMainLooper();
    }

    /** An advertisement of an iBeacon-style beacon, as BeaconScanner reads it. */
    public static class Advert {
        final String mac;
        final int rssi;
        /**
         * Bytes 0 to 4 stay zero, 5 to 8 hold a fixed prefix, 9 to 24 the UUID, 25 to 28 major
         * then minor, and byte 29 holds -59; multi-byte values are written big-endian, the
         * ByteBuffer default.
         */
        final byte[] record = new byte[30];

        public Advert(String mac, UUID uuid, int major, int minor, int rssi) {
            this.mac = mac;
            this.rssi = rssi;
            ByteBuffer buffer = ByteBuffer.wrap(record);
            buffer.put(5, (byte) 0x4C).put(6, (byte) 0x00).put(7, (byte) 0x02).put(8, (byte) 0x15);
            buffer.putLong(9, uuid.getMostSignificantBits()).putLong(17, uuid.getLeastSignificantBits());
            buffer.putShort(25, (short) major).putShort(27, (short) minor);
            record[29] = (byte) -59;
        }
    }

    /**
     * Sends the advertisements to every LE scan running, every 150 ms, until done holds (true)
     * or the time runs out (false).
     */
    public static boolean scanUntil(BooleanSupplier done, int millis, Advert... adverts) throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The deadline is wall-clock time, and done is checked before each round and once more
        // after the loop.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (done.getAsBoolean()) return true;
            // The callbacks are copied first because a callback may stop its scan while it is
            // being called, which would change the shadow's collection in mid-loop.
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                for (Advert advert : adverts) {
                    callback.onLeScan(adapter.getRemoteDevice(advert.mac), advert.rssi, advert.record);
                }
            }
            // Rounds are 150 ms apart, so millis of 1000 gives about seven rounds.
            Thread.sleep(150);
        }
        return done.getAsBoolean();
    }

    private static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
