/*
 * Runs repeated WiFi scans and turns each batch of scan results into one list of WIFI events for
 * the EventProvider listeners. onStart launches a scan and schedules a TimerTask on the shared
 * TimingProvider. Every RESET_SCANNER_INTERVAL ms, that task tears the scan down and restarts it
 * if the provider is still started. Each scan holds a high-performance WifiLock and registers the
 * broadcast receiver. When the platform reports results, the receiver converts every ScanResult
 * into an event carrying its signal level. onStop cancels the timer task and releases both the
 * lock and the receiver.
 */
package com.dalrovex.android.core.events.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dalrovex.core.data.measurement.AccessPoint;
import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.events.wifi.AccessPointWrapper;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

/**
 * Positioning events generator for 802.11 WiFi.
 *
 */
public class WifiScanner extends EventProvider {

  private static final Logger            logger           = LoggerFactory
      .getLogger(WifiScanner.class);

  private Context                        context;
  private WifiManager.WifiLock           mWifiLock;
  private WifiManager                    mWifiManager;

  // Interval in ms after which the scanner is stopped and restarted
  private static final int               RESET_SCANNER_INTERVAL = 10000;
  /**
   * Created in onStart and handed to TimingProvider; onStop passes the same instance to
   * unsetTimerTask to end the restart cycle.
   */
  private TimerTask                      task;

  public WifiScanner(final Context pContext) {
    context = pContext;

    mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    // The lock is tagged with the class name; startScan acquires it and stopScan releases it.
    mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,
        WifiScanner.class.getSimpleName());
  }

  /* This is where the WiFi events are processed */
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    // Results that arrive after a stop are dropped by the started() check. All results from one
    // broadcast share one timestamp and reach the listeners as a single list, with one event per
    // access point.
    public void onReceive(final Context pContext, final Intent pIntent) {
      if (started()) {
        final long timestamp = TimingProvider.getInstance().getTime();

        final List<ScanResult> results = mWifiManager.getScanResults();

        List<Event> events = new ArrayList<Event>();
        for (ScanResult res : results) {
          AccessPoint accessPoint = new AccessPoint(res.SSID, res.BSSID, res.frequency,
              res.capabilities);
          float rssi = res.level;

          // The RSSI level is the event's only value, and the AccessPointWrapper around this
          // access point serves as the event's sender.
          Event event = new Event(EventType.WIFI, new float[] {rssi},
              timestamp, new AccessPointWrapper(accessPoint));

          events.add(event);
        }
        callEventListeners(events);
      }
    }
  };

  /**
   * Start listening to WiFi events
   */
  @Override
  protected boolean onStart() {
    task = new TimerTask() {

      @Override
      public void run() {
        // Stopping first releases the lock and unregisters the receiver, so startScan can acquire
        // and register again. The restart is skipped if the provider was stopped in the meantime;
        // holding the provider's lock keeps stop from running in between.
        synchronized (WifiScanner.this) {
          stopScan();

          if (started()) {
            startScan();
          }
        }
      }
    };

    // The first run comes after 10000 ms and then repeats every 10000 ms; the first scan starts at
    // once below.
    TimingProvider.getInstance().setInterval(RESET_SCANNER_INTERVAL, RESET_SCANNER_INTERVAL, task);
    startScan();
    return true;
  }

  private void startScan() {
    mWifiLock.acquire();

    context.registerReceiver(receiver, new IntentFilter(
        WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

    // A refused scan only logs a warning. The receiver stays registered and the next timer cycle
    // tries again.
    if (!mWifiManager.startScan()) {
      logger.warn("Could not start Wifi scan");
    }
  }

  /**
   * Stop listening to WiFi events
   */
  @Override
  protected boolean onStop() {
    TimingProvider.getInstance().unsetTimerTask(task);
    stopScan();
    return true;
  }

  private void stopScan() {
    if (mWifiLock != null && mWifiLock.isHeld()) {
      mWifiLock.release();
    }

    // Unregistering a receiver that is not registered throws, for example when onStop follows a
    // timer cycle that skipped startScan. The error is logged here rather than propagated.
    try {
      context.unregisterReceiver(receiver);
    } catch (Throwable t) {
      logger.error("Error (context.unregisterReceiver) in onStop: {}", t);
    }
  }

  /**
   * This method tells if the positioning service supports the desired event
   * type
   *
   * @param pType the desired event type
   * @return true if the event type is supported, false otherwise
   */
  @Override
  public boolean supportsSensorType(final EventType pType) {
    if (pType == EventType.WIFI) {
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // The hash is a fixed constant, which keeps it consistent with equals treating all WifiScanner
    // instances as equal.
    return 112211111;
  }

  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    return true;
  }
}
