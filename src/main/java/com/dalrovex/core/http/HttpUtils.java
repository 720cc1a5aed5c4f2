/*
 * Static helpers that answer whether the device has a network connection and what kind it is,
 * using Android's ConnectivityManager. setContext must run first; every query throws a
 * RuntimeException until it has.
 */
package com.dalrovex.core.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class HttpUtils {

	public static enum HttpConnectionType {
		WIFI, MOBILE, NONE
	}

	private static ConnectivityManager connectivity;
	private static boolean contextIsSet = false;
	/**
	 * The flag is set even if getSystemService returns null; in that case later queries report no
	 * internet and NONE instead of throwing.
	 */
	public static void setContext(Context context) {
		contextIsSet = true;
		HttpUtils.connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static boolean hasInternet() {
		HttpUtils.checkForInitialization();
		if (connectivity == null) {
			return false;
		} else {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			// An active network that exists but is not yet connected still counts as no internet.
			if ((info != null) && (info.isConnected())) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Only the type name is checked, not whether the network is connected. A name other than WIFI
	 * or MOBILE, such as ETHERNET, gives NONE, so NONE does not imply that hasInternet is false.
	 */
	public static HttpConnectionType getConnectionType() {
		HttpUtils.checkForInitialization();
		if (connectivity == null) {
			return HttpConnectionType.NONE;
		} else {
			NetworkInfo info = connectivity.getActiveNetworkInfo();
			if (info == null) {
				return HttpConnectionType.NONE;
			} else if (info.getTypeName().equalsIgnoreCase("WIFI")) {
				return HttpConnectionType.WIFI;
			} else if (info.getTypeName().equalsIgnoreCase("MOBILE")) {
				return HttpConnectionType.MOBILE;
			} else {
				return HttpConnectionType.NONE;
			}
		}

	}
	
	private static void checkForInitialization(){
		if (!contextIsSet){
			throw new RuntimeException("HttpUtils context is not yet set, please execute HttpUtils.setContext");			
		}
	}

}
