package com.dalrovex.core.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

public final class UrlFactory {

	/**
	 * Shared by all callers and read at build time, so changing a setter affects every URL built
	 * afterwards. Only hostName starts with a value.
	 */
	private static String customer;
	private static String hostName = "positioning-cloud.example";
	private static String apikey;
	private static String password;

	public static void setCustomer(String customer) {
		UrlFactory.customer = customer;
	}

	public static void setHostName(String hostName) {
		UrlFactory.hostName = hostName;
	}

	public static void setApikey(String apikey) {
		UrlFactory.apikey = apikey;
	}

	public static void setPassword(String password) {
		UrlFactory.password = password;
	}

	private static String getBaseSystemUrl() {
		if (hostName == null) {
			throw new RuntimeException(
					"HostName is not set, cannot connect to the cloud");
		}
		return "https://box." + hostName;
	}

	private static String getBaseUrl() {
		if (customer == null) {
			throw new RuntimeException(
					"Customer is not set, cannot connect to the cloud");
		}
		if (hostName == null) {
			throw new RuntimeException(
					"HostName is not set, cannot connect to the cloud");
		}
		return "https://" + customer + "." + hostName;
	}

	/**
	 * Uses the same '?' or '&' rule as appendApikey; unlike the key, the password is URL-encoded.
	 */
	private static String appendPassword(String url) {
		String[] itemsByQuestionmark = url.split("\\?");
		if (itemsByQuestionmark.length == 1) {
			url += "?password=" + encodedPassword();
		} else {
			url += "&password=" + encodedPassword();
		}
		return url;
	}

	/**
	 * String.valueOf turns a null password into the text "null" before encoding. UTF-8 is a
	 * charset every Java platform must support, so the catch only wraps a checked exception.
	 */
	private static String encodedPassword() {
		try {
			return URLEncoder.encode(String.valueOf(password), "UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Splitting on '?' yields one piece when the URL has no query, so ".../getPosition/" becomes
	 * ".../getPosition/?apiKey=K", while a URL with a query gets "&apiKey=K". The key is appended
	 * as given, not encoded, and a null key appears as "null".
	 */
	private static String appendApikey(String url) {
		String[] itemsByQuestionmark = url.split("\\?");
		if (itemsByQuestionmark.length == 1) {
			url += "?apiKey=" + apikey;
		} else {
			url += "&apiKey=" + apikey;
		}
		return url;
	}

	public static String getTriggerSettingsURL() {
		String url = getBaseUrl()
				+ "/data/settings/getTriggerSettings?platform=android";
		url = appendApikey(url);
		return url;
	}

	public static String getPositionURL() {
		String url = getBaseUrl() + "/wps/positioner/getPosition/";
		url = appendApikey(url);
		return url;
	}

	public static String getAvailableServicesURL() {
		String url = getBaseUrl() + "/data/system/getServicesForApiKey/";
		url = appendApikey(url);
		return url;
	}

	public static String getEstimatedRssiValuesForValidationPathURL(
			String measurementId) {
		String url = getBaseUrl()
				+ "/wps/portal/getEstimatedRssiValuesForValidationPath/?measurementId="
				+ measurementId;
		url = appendApikey(url);
		return url;
	}

	/**
	 * Locale.US keeps the integers in ASCII digits. The floor goes through Float.toString, so x=3,
	 * y=5, zoom=18, floor=1 gives "TileCol=3&TileRow=5&TileZoom=18&TileFloor=1.0". Layer and style
	 * are inserted as given.
	 */
	public static String getTileURL(String layer, String style, int x, int y,
			int zoom, float floor) {
		String stringFormat = "/wmts?request=GetTile&Layer=%s&Style=%s&TileCol=%d&TileRow=%d&TileZoom=%d&TileFloor=%s";
		String url = getBaseUrl()
				+ String.format(Locale.US, stringFormat, layer, style, x, y,
						zoom, Float.valueOf(floor).toString());
		url = appendApikey(url);
		return url;
	}

	/**
	 * The password is already in the query, so the API key follows with '&':
	 * "?password=P&apiKey=K".
	 */
	public static String validateLoginURL() {
		String url = getBaseUrl()
				+ String.format("/data/system/validatelogin?password=%s",
						encodedPassword());
		url = appendApikey(url);
		return url;
	}

	/**
	 * %b renders the flags as "true" or "false".
	 */
	public static String getMapsURL(boolean includeBuildings,
			boolean includeEntities) {
		String url = getBaseUrl()
				+ String.format(
						"/data/maps/getmaps?includeBuildings=%b&includeEntities=%b",
						includeBuildings, includeEntities);
		url = appendApikey(url);
		return url;
	}

	public static String getMapURL(String mapId, boolean includeBuildings,
			boolean includeEntities) {
		String url = getBaseUrl()
				+ String.format(
						"/data/maps/getmap?mapid=%s&includeBuildings=%b&includeEntities=%b",
						mapId, includeBuildings, includeEntities);
		url = appendApikey(url);
		return url;
	}

	public static String getFingerprintPlansURL(String mapId,
			boolean includeFingerprintPaths, boolean includeMeasurements,
			boolean includeMeasurementEvents) {
		String url = getBaseUrl()
				+ String
						.format("/data/fingerprints/getFingerprintPlans?&mapId=%s&includeFingerprintPaths=%b&includeMeasurements=%b&includeMeasurementEvents=%b",
								mapId, includeFingerprintPaths,
								includeMeasurements, includeMeasurementEvents);
		url = appendApikey(url);
		return url;
	}

	public static String getFingerprintPlanURL(String fingerprintPlanId,
			boolean includeFingerprintPaths, boolean includeMeasurements,
			boolean includeMeasurementEvents) {
		String url = getBaseUrl()
				+ String
						.format("/data/fingerprints/getFingerprintPlan?&fingerprintPlanId=%s&includeFingerprintPaths=%b&includeMeasurements=%b&includeMeasurementEvents=%b",
								fingerprintPlanId, includeFingerprintPaths,
								includeMeasurements, includeMeasurementEvents);
		url = appendApikey(url);
		return url;
	}

	public static String getFingerprintPathsURL(String fingerprintPlanId,
			boolean includeMeasurements, boolean includeMeasurementEvents) {
		String url = getBaseUrl()
				+ String
						.format("/data/fingerprints/getFingerprintPaths?&fingerprintPlanId=%s&includeMeasurements=%b&includeMeasurementEvents=%b",
								fingerprintPlanId, includeMeasurements,
								includeMeasurementEvents);
		url = appendApikey(url);
		return url;
	}

	public static String getMeasurementsURL(String fingerprintPathId,
			boolean includeMeasurementEvents) {

		String url = getBaseUrl()
				+ String
						.format("/data/fingerprints/getMeasurements?&fingerprintPathId=%s&includeMeasurementEvents=%b",
								fingerprintPathId, includeMeasurementEvents);
		url = appendApikey(url);
		return url;
	}

	public static String addMeasurementURL() {
		String url = getBaseUrl() + "/data/fingerprints/addMeasurement";
		url = appendApikey(url);
		return url;
	}
	
	/**
	 * Ids in these query-style endpoints are inserted as given, not URL-encoded.
	 */
	public static String deleteMeasurementURL(String measurementId) {
		String url = getBaseUrl()
				+ String.format("/data?Type=Fingerprints&Request=DeleteMeasurement&MeasurementID=%s",
						measurementId);
		url = appendApikey(url);
		return url;
	}

	public static String saveFingerprintPlanURL() {
		String url = getBaseUrl() + "/data?Type=Fingerprints&Request=SaveFingerprintPlan";
		url = appendApikey(url);
		return url;
	}

	public static String deleteFingerprintPlanURL(String fingerprintPlanId) {
		String url = getBaseUrl()
				+ String.format("/data?Type=Fingerprints&Request=DeleteFingerprintPlan&FingerprintPlanID=%s",
						fingerprintPlanId);
		url = appendApikey(url);
		return url;
	}

	public static String deleteFingerprintPathURL(String fingerprintPathId) {
		String url = getBaseUrl()
				+ String.format("/data?Type=Fingerprints&Request=DeleteFingerprintPath&FingerprintPathID=%s",
						fingerprintPathId);
		url = appendApikey(url);
		return url;
	}

	public static String findOrCreateTransmittersURL() {
		String url = getBaseUrl()
				+ "/data/fingerprints/findorcreatetransmitters";
		url = appendApikey(url);
		return url;
	}

	public static String findOrCreateAccessPoint() {
		String url = getBaseUrl()
				+ String.format("/data/fingerprints/findOrCreateAccessPoint");
		url = appendApikey(url);
		return url;
	}

	public static String getSessionURL(String sessionId) {
		String url = getBaseUrl()
				+ String
						.format("/data?Type=Fingerprints&Request=getSession&sessionId=%s",
								sessionId);
		url = appendApikey(url);
		return url;
	}

	public static String startSessionURL() {
		String url = getBaseUrl() + "/data/fingerprints/startSession";
		url = appendApikey(url);
		return url;
	}

	public static String getBeaconGroupsURL(String mapId,
			boolean includeBeacons) {
		String url = getBaseUrl()
				+ String.format(
						"/data/beacons/getbeacongroups?&mapId=%s&includeBeacons=%b",
						mapId, includeBeacons);
		url = appendApikey(url);
		return url;
	}

	public static String getBeaconsURL(String beaconGroupId) {
		String url = getBaseUrl()
				+ String.format("/data/beacons/getBeacons?&beaconGroupId=%s",
						beaconGroupId);
		url = appendApikey(url);
		return url;
	}

	public static String findOrCreateBeacon(String mapId,
			boolean addToUnrecognizedGroup) {
		String url = getBaseUrl()
				+ String.format(
						"/data/beacons/findOrCreateBeacon?mapId=%s&addToUnrecognizedGroup=%b",
						mapId, addToUnrecognizedGroup);
		url = appendApikey(url);
		return url;
	}

	public static String setBeaconBatteryLevelsURL() {
		String url = getBaseUrl()
				+ String.format("/data/beacons/setbeaconbatterylevels");
		url = appendApikey(url);
		return url;
	}

	public static String beaconsScannedURL() {
		String url = getBaseUrl()
				+ String.format("/data/beacons/beaconsscanned");
		url = appendApikey(url);
		return url;
	}

	public static String getAccessPointURL(String mapId) {
		String url = getBaseUrl()
				+ String.format(
						"/data/fingerprints/getaccesspoints?mapId=%s&", mapId);
		url = appendApikey(url);
		return url;
	}

	public static String addFingerprintPathURL() {
		String url = getBaseUrl()
				+ String.format("/data/fingerprints/addfingerprintpath");
		url = appendApikey(url);
		return url;
	}

	public static String customerExistsURL() {

		if (customer == null) {
			throw new RuntimeException(
					"Customer is not set, cannot connect to the cloud");
		}

		String url = getBaseSystemUrl();
		url = url + "/customerExists?customerName=" + customer;
		return url;
	}

	/**
	 * The API key is added first, so the password follows with '&':
	 * "...getFingerprintApiKey?apiKey=K&password=P".
	 */
	public static String getFingerprintApiKeyURL() {
		String url = getBaseUrl()
				+ String.format("/data/system/getFingerprintApiKey");
		url = appendApikey(url);
		url = appendPassword(url);
		return url;

	}

}
