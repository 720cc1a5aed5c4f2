/*
 * Feeds a FilteredEventProvider two hand-made batches of Bluetooth readings from two senders, then
 * starts it and checks the one batch it emits. The provider is built around a raw provider that
 * needs no hardware, and is filled through onEvent before start is called. The check is that a
 * sender whose reading changes from one value to two drops out, while the other sender's readings
 * are still filtered.
 */
package com.dalrovex.core.events.filter;

import static com.dalrovex.SdkTestSupport.initializedDevice;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventSender;
import com.dalrovex.core.events.EventType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class FilteredEventProviderTest {

    /** A raw provider that the test feeds by hand. */
    private static class RawProvider extends EventProvider {
        /**
         * Only BLUETOOTH is reported as supported, and the start and stop hooks just report
         * success, so the filtered provider can run with nothing behind it.
         */
        @Override
        public boolean supportsSensorType(EventType eventType) {
            return eventType == EventType.BLUETOOTH;
        }

        @Override
        protected boolean onStart() {
            return true;
        }

        @Override
        protected boolean onStop() {
            return true;
        }
    }

    /**
     * Returns itself as the sender, so the emitted event's sender can be compared with the object
     * the test passed in.
     */
    private static class Sender implements EventSender {
        @Override
        public Object getSender() {
            return this;
        }
    }

    @Test
    public void senderChangingItsValueCountDoesNotStopTheRestOfTheBatch() throws Exception {
        initializedDevice();
        // filters that predict no change and average the readings
        FilteredEventProvider filtered = new FilteredEventProvider(new RawProvider(), 1, 0, 1, 1, 0, 1, 0,
                -1000, 1000, 60000, 2, 50);
        long now = System.currentTimeMillis();
        Sender a = new Sender();
        Sender b = new Sender();
        // Each sender starts with a single value. In the second batch a sends two values, which
        // changes its value count, while b keeps one value and moves from -70 to -80.
        filtered.onEvent(Arrays.asList(new Event(EventType.BLUETOOTH, new float[] {-60}, now, a),
                new Event(EventType.BLUETOOTH, new float[] {-70}, now, b)));
        filtered.onEvent(Arrays.asList(new Event(EventType.BLUETOOTH, new float[] {-60, 1}, now, a),
                new Event(EventType.BLUETOOTH, new float[] {-80}, now, b)));

        CountDownLatch emitted = new CountDownLatch(1);
        AtomicReference<List<Event>> result = new AtomicReference<>();
        // The listener stores the emitted list and releases the latch, and the await below gives
        // it up to five seconds.
        filtered.start(events -> {
            result.set(events);
            emitted.countDown();
        });
        assertTrue(emitted.await(5, TimeUnit.SECONDS));
        filtered.stop(null);

        // a's filters were dropped; b's second reading was still filtered in
        assertEquals(1, result.get().size());
        assertEquals(b, result.get().get(0).sender.getSender());
        // b's reading moved 10 from -70 to -80, and the expected output lies a third of that step
        // past -70: -70 - 10/3 ≈ -73.333.
        assertEquals(-70 - 10 / 3f, result.get().get(0).values[0], 0.001f);
    }
}
