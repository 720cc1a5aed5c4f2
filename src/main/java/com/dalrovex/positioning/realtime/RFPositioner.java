/*
 * Sends the latest Bluetooth and Wi-Fi scan results to a positioning server and turns its replies
 * into position updates. Scanner events reach onEvent, which keeps the newest list of each kind,
 * builds a JSON POST body that includes the last server position, pauses beacon scanning and sends
 * one request at a time. The onRequest listener resumes scanning, clears the busy flag and, on
 * success, stores the position and notifies listeners. A timer started in onStart raises an
 * unknown-location event once no successful reply has come for TIME_FOR_UNKNOWN_LOCATION, and HTTP
 * errors raise a lost-connection event once no reply of any kind has come for
 * TIME_FOR_LOST_CONNECTION; onStart sets the timestamps both checks measure from.
 */
package com.dalrovex.positioning.realtime;

import com.dalrovex.android.core.events.bluetooth.BeaconScanner;
import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.data.measurement.AccessPoint;
import com.dalrovex.core.data.measurement.FloorPosition;
import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventProviderFactory;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.http.AsyncHTTPRequest;
import com.dalrovex.core.http.AsyncHTTPRequestListener;
import com.dalrovex.core.http.HTTPRequest;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONObject;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;

import java.util.List;
import java.util.Locale;
import java.util.TimerTask;

public class RFPositioner extends MovinPositioner implements EventListener, MovinPositioningListener {

	private static final Logger logger = LoggerFactory.getLogger(RFPositioner.class);

	/**
	 * Started and stopped together with this positioner; the Bluetooth one comes from the filtered
	 * factory method, while the pause and resume steps below look up the provider through
	 * getEventProvider.
	 */
	protected EventProvider bluetoothScanner;
	protected EventProvider wifiScanner;
	
	/**
	 * Newest non-empty list of each kind, held until a request is built; onEvent nulls both after
	 * copying them into the body, so each request carries only scans gathered since the previous
	 * one.
	 */
	private List<Event> mostRecentBluetoothEvents;
	private List<Event> mostRecentWifiEvents;
	/**
	 * True while a request is in flight; onEvent's catch and both listener callbacks reset it, so
	 * a new request starts only after the previous one has finished or failed.
	 */
	private boolean isServerCommunicating = false;

	private boolean lostConnection = false;
	private long lastConnectionTimestamp;

	private static final int TIME_FOR_LOST_CONNECTION = 10000;
	
	private boolean unknownLocation = false;
	private TimerTask unknownLocationTask;

	private static final int TIME_FOR_UNKNOWN_LOCATION = 5000;

	private long lastLocationTimestamp;
	
	private FloorPosition lastUpdatedPosition;
	private FloorPosition lastRFPosition;
	
	/**
	 * Static hook shared by every instance, run just before each request is sent.
	 */
	public static Runnable SERVER_REQUEST_CALLBACK;
	
	public RFPositioner() throws Exception {
		this.bluetoothScanner = EventProviderFactory.getFilteredEventProvider(EventType.BLUETOOTH);
		this.wifiScanner = EventProviderFactory.getEventProvider(EventType.WIFI);
	}
	
	/**
	 * Subscribes this object to another positioner, so updatedPosition keeps that positioner's
	 * latest position in lastUpdatedPosition.
	 */
	public void setMovinPositioner(MovinPositioner positioner) {
		positioner.addPositioningListener(this);
	}

	@Override
	public void onStart() {
		// Initialize lost connection timer
		this.lostConnection = false;
		this.lastConnectionTimestamp = TimingProvider.getInstance().getTime();

		// Initialize the unknown location timer
		this.unknownLocation = false;
		this.lastLocationTimestamp = TimingProvider.getInstance().getTime();
		// The first check runs TIME_FOR_UNKNOWN_LOCATION after start; unknownLocationTimerFinished
		// then keeps rescheduling itself until onStop cancels the current task.
		createUnknownLocationTask();
		TimingProvider.getInstance().setTimeout(TIME_FOR_UNKNOWN_LOCATION, unknownLocationTask);
		
		this.bluetoothScanner.start(this);
		this.wifiScanner.start(this);
	}

	@Override
	public void onStop() {
		if (this.unknownLocationTask != null) {
			TimingProvider.getInstance().unsetTimerTask(unknownLocationTask);
			unknownLocationTask = null;
		}
		
		this.bluetoothScanner.stop(this);
		this.wifiScanner.stop(this);
	}

	private void createUnknownLocationTask() {
		this.unknownLocationTask = new TimerTask() {
			@Override
			public void run() {
				RFPositioner.this.unknownLocationTimerFinished();
			}
		};
	}
	
	/**
	 * Example with the limit of 5000: last success at 1000 and the check at 4000 gives diff 3000,
	 * so it waits again for 2000; at 6000 diff is 5000, so the flag is set, listeners are called
	 * once and checks repeat every 5000. While either flag is set it only reschedules; only a
	 * successful reply clears unknownLocation.
	 */
	private void unknownLocationTimerFinished() {
		if (!started()) return;
		
		// Each timeout gets a new TimerTask object, and the field always holds the pending one so
		// onStop can cancel it.
		createUnknownLocationTask();
		if (unknownLocation||lostConnection) {
			TimingProvider.getInstance().setTimeout(TIME_FOR_UNKNOWN_LOCATION, unknownLocationTask);
			return;
		}

		long currentTime = TimingProvider.getInstance().getTime();
		int diff = (int) (currentTime - this.lastLocationTimestamp);
		
		if (diff >= TIME_FOR_UNKNOWN_LOCATION) {
			this.unknownLocation = true;
			callUnknownLocationEventListeners();
			TimingProvider.getInstance().setTimeout(TIME_FOR_UNKNOWN_LOCATION, unknownLocationTask);
		} else {
			int timeToWait = TIME_FOR_UNKNOWN_LOCATION - diff;
			TimingProvider.getInstance().setTimeout(timeToWait, unknownLocationTask);
		}
	}
	
	@Override
	public void onEvent(List<Event> events) {
		// The kind of a list is judged by its first element only; an empty list replaces nothing
		// but can still trigger a request from lists stored earlier.
		if (events.size() > 0 && events.get(0).type == EventType.BLUETOOTH) {
			this.mostRecentBluetoothEvents = events;
		} else if (events.size() > 0 && events.get(0).type == EventType.WIFI) {
			this.mostRecentWifiEvents = events;
		}
		
		if (
			(this.mostRecentWifiEvents == null || this.mostRecentWifiEvents.size() == 0)
			&&
			(this.mostRecentBluetoothEvents == null || this.mostRecentBluetoothEvents.size() == 0)
		) return;

		
		// Don't send multiple requests to the server at the same time.
		if (this.isServerCommunicating) return;
		this.isServerCommunicating = true;
		
		// Send position request with most recently captured events.
		try {
			// onRequest receives both the reply and any HTTP error for this request.
			AsyncHTTPRequest request = new AsyncHTTPRequest(onRequest, HTTPRequest.HTTPRequestMethod.POST);
			
			JSONObject requestData = createRequestData(
				this.mostRecentBluetoothEvents,
				this.mostRecentWifiEvents,
				this.lastRFPosition
			);
			
			// Cleared before sending, so scans arriving during the request are collected for the
			// next one.
			this.mostRecentBluetoothEvents = null;
			this.mostRecentWifiEvents = null;
			
			String postData = requestData.toString();
			request.setPostData(postData);
			
			if (RFPositioner.SERVER_REQUEST_CALLBACK != null) {
				RFPositioner.SERVER_REQUEST_CALLBACK.run();
			}
			
			// Beacon scanning is paused while the request is pending; both onRequest callbacks
			// resume it.
			EventProvider bluetoothScanner = EventProviderFactory.getEventProvider(EventType.BLUETOOTH);
			if (bluetoothScanner instanceof BeaconScanner) {
				BeaconScanner bleScanner = (BeaconScanner) bluetoothScanner;
				bleScanner.forcePause();
			}
			
			String url = UrlFactory.getPositionURL();
			request.execute(url);
			
		} catch (Exception ex) {
			logger.debug("Exception creating positioning request: {}", ex.getLocalizedMessage());
			// Any failure before execute resets the flag so later events can retry; if it happens
			// after the lists were cleared, those scans are lost.
			isServerCommunicating = false;
		}
	}
	
	private AsyncHTTPRequestListener onRequest = new AsyncHTTPRequestListener() {
		@Override
		public void onHTTPResult(String tag, String result) {
			// Any reply, successful or not, counts as contact with the server and clears the
			// lost-connection state.
			resumeBeaconScanning();
			lostConnection = false;
			lastConnectionTimestamp = TimingProvider.getInstance().getTime();
			
			try {
				JSONObject responseData = new JSONObject(result);

				// Only a successful reply resets lastLocationTimestamp, which the unknown-location
				// timer measures from.
				if (responseData.getBoolean("success")) {
					unknownLocation = false;
					lastLocationTimestamp = TimingProvider.getInstance().getTime();

					JSONObject jsonObject = responseData.getJSONObject("position");
					
					lastRFPosition = new FloorPosition(jsonObject);
					
					// The request listener receives the full response before position listeners
					// receive the parsed position.
					if (listener != null) listener.onRequest(responseData);
					callUpdatePositionEventListeners(lastRFPosition);
				} else {
					logger.warn("Unsuccessful position request: {}", responseData.getString("message"));
				}
				
			} catch (Exception ex) {
				logger.error("Unhandled exception in response data", ex);
				// Logs at most the first 400 characters of the body that failed to parse.
				logger.error(result.substring(0, Math.min(result.length(), 400)) + "...");
			}
			
			isServerCommunicating = false;
		}

		@Override
		public void onHTTPError(String tag, Exception exception) {
			resumeBeaconScanning();
			// Update lost connection status
			if (!lostConnection) {
				int timeSinceLastConnection = (int) (TimingProvider.getInstance().getTime() - lastConnectionTimestamp);
				if (timeSinceLastConnection > TIME_FOR_LOST_CONNECTION) {
					lostConnection = true;
					callLostConnectionEventListeners();
				}
			}
			
			logger.debug("HTTP error: {}", exception.getLocalizedMessage());
			exception.printStackTrace();
			isServerCommunicating = false;
		}
		
		private void resumeBeaconScanning() {
			try {
				EventProvider bluetoothScanner = EventProviderFactory.getEventProvider(EventType.BLUETOOTH);
				if (bluetoothScanner instanceof BeaconScanner) {
					BeaconScanner bleScanner = (BeaconScanner) bluetoothScanner;
					bleScanner.tryResume();
				}
			} catch (Exception ex) {
				logger.warn("Exception while resume scanning: {}", ex.getLocalizedMessage());
			}
		}
	};
	
	/**
	 * Body shape: "bluetoothScanResults" and "wifiScanResults" arrays, always present even when
	 * empty, plus "currentPosition" only after a successful reply. Events whose type does not
	 * match their list are skipped.
	 */
	private static JSONObject createRequestData(List<Event> mostRecentBluetoothEvents, List<Event> mostRecentWifiEvents, FloorPosition currentPosition) throws Exception {
		JSONObject requestData = new JSONObject();
		
		JSONArray bleScanResults = new JSONArray();
		if (mostRecentBluetoothEvents != null) {
			for (Event event : mostRecentBluetoothEvents) {
				if (event.type != EventType.BLUETOOTH) continue;
				bleScanResults.put(createBluetoothScanRecord(event));
			}
		}
		requestData.put("bluetoothScanResults", bleScanResults);
		
		JSONArray wifiScanResults = new JSONArray();
		if (mostRecentWifiEvents != null) {
			for (Event event : mostRecentWifiEvents) {
				if (event.type != EventType.WIFI) continue;
				wifiScanResults.put(createWifiScanRecord(event));
			}
		}
		requestData.put("wifiScanResults", wifiScanResults);
		
		if (currentPosition != null) {
			requestData.put("currentPosition", currentPosition.toJSONObject());
		}
		
		return requestData;
	}
	
	/**
	 * The sender must be an AccessPoint; the signal strength is taken from values[0].
	 */
	private static JSONObject createWifiScanRecord(Event event) throws Exception {
		AccessPoint ap = (AccessPoint) event.sender.getSender();
		JSONObject scanRecord = new JSONObject();
		
		scanRecord.put("bssid", ap.getBSSID());
		scanRecord.put("rssi", event.values[0]);
		
		return scanRecord;
	}
	
	private static JSONObject createBluetoothScanRecord(Event event) throws Exception {
		Beacon beacon = (Beacon) event.sender.getSender();
		
		JSONObject id = new JSONObject();
		// English locale keeps the lowercase UUID text the same whatever the device language.
		id.put("uuid", beacon.getUUID().toString().toLowerCase(Locale.ENGLISH));
		id.put("major", beacon.getMajor());
		id.put("minor", beacon.getMinor());

		JSONObject scanRecord = new JSONObject();
		scanRecord.put("id", id);
		scanRecord.put("rssi", event.values[0]);
		
		// Battery level is sent only for beacons that have a scan response.
		if (beacon.hasScanResponse()) {
			scanRecord.put("battery", beacon.getBatteryLevel());
		}
		
		return scanRecord;
	}

	@Override
	public void updatedPosition(FloorPosition position) {
		this.lastUpdatedPosition = position;
	}

	@Override
	public void lostConnection() {
		
	}

	@Override
	public void unknownLocation() {
		
	}
	
	/**
	 * Interface to be implemented by the user to get updates of position requests 
	 */
	public static interface RequestListener {
		
		/**
		 * Called when there is a update of data obtained by the service
		 * 
		 * @param responseData
		 */
		public void onRequest(JSONObject responseData);
	}

	/** Listener to be called upon when updates occur */
	private RequestListener listener;
	
	/**
	 * Assign the listener implementing events interface that will receive the
	 * events
	 * 
	 * @param requestListener
	 *            Listener that will receive the successful position responses
	 */
	public void setRequestListener(RequestListener requestListener) {
		// Holds one listener; each call replaces the previous one, and null stops the callbacks
		// because onHTTPResult checks for it.
		this.listener = requestListener;
	}
	
}
