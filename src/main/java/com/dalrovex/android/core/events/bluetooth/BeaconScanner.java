/*
 * Scans for Bluetooth LE advertisements and turns each one into a BLUETOOTH event carrying a
 * Beacon. The platform scan callback copies every record into a bounded queue, and a
 * BeaconConsumer thread started by onStart drains it, parses the bytes into a Beacon and passes a
 * one-event list to the listeners. A periodic task, also started in onStart, restarts the adapter
 * scan when a strong beacon has gone unseen too long or the adapter has been off for over 5000 ms,
 * with a short cooldown between stop and start. onStop cancels that task, stops the adapter and
 * the consumer, and drops the queue.
 */
package com.dalrovex.android.core.events.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.events.bluetooth.BeaconWrapper;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class BeaconScanner extends EventProvider{

	private final static Logger logger = LoggerFactory.getLogger(BeaconScanner.class);
	private BluetoothCrashResolver mBluetoothCrashResolver;

	/**
	 * All three values are in ms: the restart check runs every 1050, a restart for stale beacons
	 * needs more than 10050 since the last start, and restartScan waits 20 between stopping and
	 * starting.
	 */
	public static int checkForRestartInterval = 1050; //ms
	public static int minTimeBetweenRestart = 10050; //ms
	public static int scannerCooldownTime = 20; //ms

	/*
	 * A relevant beacon that has not been seen for longer than
	 * maxAgeOfRelevantBeacon causes a restart of the scanner.
	 */
	public static int relevantBeaconRssiTreshold = -85; // Used for determining whether a beacon is candidate
	/**
	 * A beacon counts as relevant only when its rssi is strictly above -85, so -80 qualifies and
	 * -85 does not; a relevant beacon older than 1500 ms can trigger a restart.
	 */
	public static int maxAgeOfRelevantBeacon = 1500; //in ms

	/**
	 * Relevant beacon to last-seen time; written by the consumer thread and read by the timer
	 * task, hence a concurrent map, and replaced with an empty one on each restart.
	 */
	private ConcurrentHashMap<Beacon, Long> relevantBeacons;
	private long lastStartScan, lastStopScan;
	/**
	 * True only after startLeScan succeeded; cleared by stopAdapter and when the crash resolver
	 * reports a problem.
	 */
	private boolean adapterStarted = false;

	private BeaconConsumer consumer;
	private ArrayBlockingQueue<ScanResult> queue;

	/**
	 * Only checks that an adapter exists and is enabled, throwing otherwise; scanning starts later
	 * in onStart.
	 */
	public BeaconScanner(Context ctx) throws Exception {
		mBluetoothCrashResolver = new BluetoothCrashResolver(ctx);

		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null) {
			logger.warn("Device does not support Bluetooth.");
			throw new Exception("Device does not support bluetooth");
		}else if(!mBluetoothAdapter.isEnabled()){
			logger.warn("Bluetooth not enabled");
			throw new Exception("Please enable bluetooth");
		}
		logger.info("Bluetooth supported");
	}

	/**
	 * Leaves the consumer thread and restart check running, and stopAdapter does not update
	 * lastStopScan, so the check can start scanning again once that time is more than 5000 ms old.
	 */
	public void forcePause() {
		stopAdapter();
	}

	public void tryResume() {
		if (!adapterStarted) startScan();
	}

	private BluetoothAdapter.LeScanCallback onBluetoothLEScan = new BluetoothAdapter.LeScanCallback() {

		public void onLeScan(final BluetoothDevice device, final int rssi,
				final byte[] scanRecord) {

			if (!started())
				return;

			// Read once, since onStop may null the field on another thread.
			final ArrayBlockingQueue<ScanResult> queue = BeaconScanner.this.queue;
			if (queue == null) {
				logger.error("Queue is null, cannot handle LeScan.");
				return;
			}

			final String address = device.getAddress();
			final String name = "...";

			// The consumer reads this copy on another thread, independent of the array passed to
			// the callback.
			final byte[] scanRecordCopy = new byte[scanRecord.length];
			for (int i = 0; i < scanRecord.length; i++)
				scanRecordCopy[i] = scanRecord[i];
			ScanResult result = new ScanResult(name, address, rssi, scanRecordCopy);

			try {
				// Waits at most 100000 ns (0.1 ms) for room in the 300-slot queue; when it is full
				// the result is dropped with a warning instead of blocking the callback.
				boolean offerSuccess = queue.offer(result, 100000, TimeUnit.NANOSECONDS);
				if (!offerSuccess) logger.warn("Unsuccesful offered event! {}", queue.size());
			} catch (InterruptedException ex) {
				logger.error("InterruptedException: {}", ex.getLocalizedMessage());
				ex.printStackTrace();
			}
		}
	};

	@Override
	protected boolean onStart() {

		lastStartScan = TimingProvider.getInstance().getTime();
		mBluetoothCrashResolver.start();

		// The map and queue must exist before startScan, since the callback and the restart task
		// read them as soon as scanning runs.
		relevantBeacons = new ConcurrentHashMap<Beacon, Long>();

		queue = new ArrayBlockingQueue<ScanResult>(300);
		consumer = new BeaconConsumer(queue, this);
		new Thread(consumer).start();

		tryRestartScanTask = getTryRestartScanTask();
		// The first check runs after 1050 ms and then every 1050 ms.
		TimingProvider.getInstance().setInterval(checkForRestartInterval, checkForRestartInterval, tryRestartScanTask);

		startScan();

		return true;
	}

	private void startScan() {
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();

		if (!started())
			return;

		if(mBluetoothAdapter.startLeScan(onBluetoothLEScan)) {
			adapterStarted = true;
		}else {
			adapterStarted = false;
			logger.error("Unable to start Bluetooth scan");
		}
	}

	private TimerTask tryRestartScanTask = null;

	/**
	 * Example: a beacon last seen at 1000 and checked at 2600 is 1600 ms old, above 1500, so a
	 * restart happens if more than 10050 ms have passed since lastStartScan; otherwise the check
	 * falls through to the stopped-adapter test.
	 */
	private TimerTask getTryRestartScanTask() {
		return new TimerTask() {
			@Override
			public void run() {
				
				if (BeaconScanner.this.started() == false)
					return;

				long currentTime = TimingProvider.getInstance().getTime();
				
				/*
				 * Check if any of the relevant beacons has not been seen in maxAgeOfRelevantBeacon ms
				 */
				boolean shouldRestartBecauseOfRelevantBeacons = false;
				// A single stale entry is enough to request a restart.
				for (Map.Entry<Beacon, Long> relevantBeacon : relevantBeacons.entrySet()) {
					if (currentTime - relevantBeacon.getValue() > maxAgeOfRelevantBeacon) {
						shouldRestartBecauseOfRelevantBeacons = true;
					}
				}
				
				if (shouldRestartBecauseOfRelevantBeacons) {
					if (currentTime - lastStartScan > minTimeBetweenRestart) {
						logger.debug("Restarting because there are beacons that should be measured, time since last start: {}", currentTime - lastStartScan);
						restartScan();
						return;
					}
				}

				// Restart a scanner that has been stopped for more than 5 seconds
				if (adapterStarted == false && currentTime - lastStopScan > 5000) {
					restartScan();
					return;
				}

				return;
			}
		};
	}
	
	private void restartScan() {

		if (!started()) return;

		// Clearing the map means beacons must be seen again before they can trigger another
		// restart.
		relevantBeacons = new ConcurrentHashMap<>();

		lastStartScan = TimingProvider.getInstance().getTime();
		// Setting both times to now also pushes back the 10050 ms stale-beacon limit and the 5000
		// ms stopped-adapter limit.
		lastStopScan = TimingProvider.getInstance().getTime();

		stopAdapter();

		TimingProvider.getInstance().setTimeout(scannerCooldownTime, new TimerTask() {
			@Override
			public void run() {
				if (started())
					startScan();
			}

		});

	}

	private void stopAdapter() {
		final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		try{
			// adapterStarted is cleared only when stopLeScan returns without throwing.
			mBluetoothAdapter.stopLeScan(onBluetoothLEScan);
			adapterStarted = false;
		}catch (Exception ex){
			logger.error("Error stopping LeScan: {}", ex.getLocalizedMessage());
			ex.printStackTrace();
		}
	}


	public boolean onStop() {

		// The restart check is cancelled before the adapter is stopped.
		TimingProvider.getInstance().unsetTimerTask(tryRestartScanTask);

		lastStopScan = TimingProvider.getInstance().getTime();

		stopAdapter();

		// Only sets the flag; the consumer thread exits once its current poll returns, which can
		// take up to 30 s.
		consumer.stop();
		consumer = null;
		// With the field null, any late scan callback logs and drops its result.
		queue = null;


		mBluetoothCrashResolver.stop();
		return true;
	}

	@Override
	public boolean supportsSensorType(EventType type) {

		if (type == EventType.BLUETOOTH)
			return true;
		return false;
	}

	@Override
	public int hashCode() {
		// Every instance returns the same hash and equals any other BeaconScanner, so a hash-based
		// collection holds at most one.
		return 89990;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		return true;
	}

	private void updateBeaconScanned(Beacon b, boolean relevant) {
		// A beacon whose rssi falls to the threshold or below is removed, so it no longer triggers
		// restarts.
		if (relevant)
			relevantBeacons.put(b, TimingProvider.getInstance().getTime());
		else
			relevantBeacons.remove(b);
	}

	private class ScanResult {
		public String name;
		public String address;
		public int rssi;
		public byte[] scanResponse;

		public ScanResult(String name, String address, int rssi, byte[] scanResponse) {
			this.name = name;
			this.address = address;
			this.rssi = rssi;
			this.scanResponse = scanResponse;
		}
	}

	private class BeaconConsumer implements Runnable {

		private final BlockingQueue<ScanResult> queue;
		private final BeaconScanner scanner;

		private volatile boolean stop = false;

		public BeaconConsumer(BlockingQueue<ScanResult> queue, BeaconScanner scanner) {
			this.queue = queue;
			this.scanner = scanner;
		}

		public void stop() {
			stop = true;
		}

		@Override
		public void run() {
			try {
				while (!stop) {
					// The 30 s timeout makes the loop recheck the stop flag at least that often;
					// an interrupt ends the thread.
					ScanResult currentResult = queue.poll(30,
							TimeUnit.SECONDS);
					if (currentResult != null)
						consume(currentResult);
				}

			} catch (InterruptedException ex) {
				logger.warn("Interrupted exception in BeaconConsumer: {}", ex.getLocalizedMessage());
				ex.printStackTrace();
			}
		}

		private void consume(ScanResult result) {

			// A true result is treated as the adapter having stopped, so the restart check starts
			// it again once more than 5000 ms have passed.
			if (mBluetoothCrashResolver.notifyScannedDevice(result.address, onBluetoothLEScan)) {
				adapterStarted = false;
				lastStopScan = TimingProvider.getInstance().getTime();
			}

			final byte[] scanRecord = result.scanResponse;
			final int rssi = result.rssi;
			final String address = result.address;
			final String name = result.name;

			// The fixed fields read below reach index 29, so shorter records are skipped.
			if (scanRecord.length < 30) {
				logger.warn("Bad scanRecord size.");
				return;
			}
			// Read as a signed byte; zero or positive values drop the record.
			byte txPower = scanRecord[29];
			if (txPower >= 0) { // Only negative TxPower values are accepted
				return;
			}

			// The UUID is bytes 9 to 24, read as two big-endian longs, with major at 25 to 26 and
			// minor at 27 to 28; masking turns bytes 0xFF 0xFE, read as short -2, into 65534.
			ByteBuffer bb = ByteBuffer.wrap(scanRecord);
			final long uuidLeft = bb.getLong(9);
			final long uuidRight = bb.getLong(17);
			final UUID uuid = new UUID(uuidLeft, uuidRight);
			final int major = bb.getShort(25) & 0xffff; // Signed short
																// to unsigned
																// int
			int minor = bb.getShort(27) & 0xffff; // Signed short to
															// unsigned int

			final Beacon b = new Beacon(uuid, major, minor, address, name, txPower);

			// Bytes from index 30 on are treated as the scan response, which counts as absent when
			// all of them are zero.
			boolean hasScanResponse = false; // Check if scanResponse is non-zeroed
			for (int i = 30; i < scanRecord.length; i++) {
				if (scanRecord[i] != 0) {
					hasScanResponse = true;
					break;
				}
			}

			/*
			 * Special case if the scanResponse part of the packet includes more
			 * information about the beacon. The beacon is then filled in with
			 * that information.
			 */
			if (hasScanResponse) {

				try {
					final byte[] manufacturerData = { scanRecord[5], scanRecord[6], scanRecord[7], scanRecord[8] };
					// Extra fields are parsed only when bytes 5 to 8 match this fixed four-byte
					// prefix.
					if ((manufacturerData[0] == (byte) 0x4c && manufacturerData[1] == (byte) 0x00 && manufacturerData[2] == (byte) 0x02 && manufacturerData[3] == (byte) 0x15)) {
						// Kontakt
						byte deviceNameLength = scanRecord[30];
						String deviceName = "";
						for (int i = 0; i < deviceNameLength; i++) {
							deviceName += (char) scanRecord[31 + i];
						}
						deviceName = deviceName.trim();

						String beaconCode = String.format("%s%s%s%s",
								(char) scanRecord[29 + deviceNameLength + 1 + 8],
								(char) scanRecord[29 + deviceNameLength + 1 + 9],
								(char) scanRecord[29 + deviceNameLength + 1 + 10],
								(char) scanRecord[29 + deviceNameLength + 1 + 11]);
						int batteryLevel = scanRecord[29 + deviceNameLength + 1 + 14];

						b.setBatteryLevel(batteryLevel);
						b.setBeaconCode(beaconCode);
						b.setManufacturer("Kontakt");
						b.setHasScanResponse(true);

					}
				} catch (Exception ex) {
					logger.warn("Error in parsing beacon information: {}", ex);
				}
			}

			if(rssi > relevantBeaconRssiTreshold) {
				updateBeaconScanned(b, true);	
			} else {
				updateBeaconScanned(b, false);
			}
			
			final long time = TimingProvider.getInstance().getTime();
			// The event value is the rssi alone, as a one-element float array.
			final Event e = new Event(EventType.BLUETOOTH, new float[] {rssi}, time, new BeaconWrapper(b));
			ArrayList<Event> eventList = new ArrayList<>();
			eventList.add(e);

			// The scanner may be stopped while this thread is still consuming, so listeners are
			// called only while it is started.
			if (scanner.started())
				scanner.callEventListeners(eventList);

		}
	}

}
