package com.dalrovex.android.core.events.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;

import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.util.HashSet;
import java.util.Set;

/**
 * Android's Bluetooth stack fails once an LE scan has seen too many distinct device addresses.
 * This counts the distinct addresses seen since start and stops the scan on reaching the limit,
 * so that the scanner starts a fresh one.
 */
public class BluetoothCrashResolver {

	private static final Logger logger = LoggerFactory.getLogger(BluetoothCrashResolver.class);

	public static final int MAX_DISTINCT_ADDRESSES = 1990;

	private final Set<String> addresses = new HashSet<String>();

	public BluetoothCrashResolver(Context context) {
	}

	public synchronized void start() {
		addresses.clear();
	}

	public synchronized void stop() {
		addresses.clear();
	}

	/**
	 * Returns true when it stopped the scan of the given callback.
	 */
	public synchronized boolean notifyScannedDevice(String address, BluetoothAdapter.LeScanCallback callback) {
		addresses.add(address);
		if (addresses.size() < MAX_DISTINCT_ADDRESSES) {
			return false;
		}
		logger.warn("{} distinct devices seen, stopping the scan", addresses.size());
		BluetoothAdapter.getDefaultAdapter().stopLeScan(callback);
		addresses.clear();
		return true;
	}
}
