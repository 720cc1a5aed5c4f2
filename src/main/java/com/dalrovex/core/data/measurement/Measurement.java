/*
 * Holds one recorded walk along a fingerprint path: the start time, optional GPS fixes at start
 * and end, a time path of timestamped floor positions, and eight lists of sensor and radio events.
 * It is filled in one of two ways. The live constructor stamps the start time and callers then
 * append entries through the add methods, or the JSON constructor rebuilds everything from a
 * stored record. toRequestJSON writes the keys the JSON constructor reads. The session and path
 * IDs come from the linked objects when those are present, otherwise from the stored strings.
 */
package com.dalrovex.core.data.measurement;

import com.dalrovex.core.data.DataObject;
import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.data.geo.GeoLatLng;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Measurement extends DataObject
{

	/**
	 * Server-side ID; set only by the JSON constructor when "_id" is present, so a live
	 * measurement has none.
	 */
	private String					id;

	/**
	 * Filled only when the measurement is rebuilt from JSON without a Session; getSessionID
	 * prefers the linked session's ID.
	 */
	private String					sessionID;

	private Session					session;

	/**
	 * Filled only when the measurement is rebuilt from JSON without a FingerprintPath;
	 * getFingerprintPathID prefers the linked path's ID.
	 */
	private String					fingerprintPathID;

	private FingerprintPath			fingerprintPath;

	private FingerprintPlan.FingerprintPlanType		type;

	/**
	 * Milliseconds since the epoch, from System.currentTimeMillis or the stored record.
	 */
	private long					startTime;

	private GeoLatLng				startGPS;

	private GeoLatLng				endGPS;

	/**
	 * Kept free of duplicates by addUnrecognizedBeacon, which compares with equals.
	 */
	private List<Beacon>			unrecognizedBeacons			= new ArrayList<Beacon>();

	private List<AccessPoint>		unrecognizedAccessPoints	= new ArrayList<AccessPoint>();

	/**
	 * Positions in the order they were added; getMeasurementTime treats the first and last entries
	 * as the span of the walk.
	 */
	private ArrayList<TimePosition>	timePath;

	private List<RFMeasurementEvent>		bluetoothEvents				= new ArrayList<RFMeasurementEvent>();

	private List<RFMeasurementEvent>		wifiEvents					= new ArrayList<RFMeasurementEvent>();

	private List<MeasurementEvent>	accelerometerEvents			= new ArrayList<MeasurementEvent>();

	private List<MeasurementEvent>	magneticFieldEvents			= new ArrayList<MeasurementEvent>();

	private List<MeasurementEvent>	rotationVectorEvents		= new ArrayList<MeasurementEvent>();

	private List<MeasurementEvent>	stepEvents					= new ArrayList<MeasurementEvent>();

	private List<MeasurementEvent>	orientationEvents			= new ArrayList<MeasurementEvent>();

	private List<MeasurementEvent>	headingEvents				= new ArrayList<MeasurementEvent>();

	/**
	 * Leaves timePath null, and addTimePathEntry, getMeasurementTime and toRequestJSON all read
	 * it, so those need one of the other constructors.
	 */
	public Measurement()
	{}

	/**
	 * Starts a live recording: the start time is taken now and the time path begins empty, while
	 * the IDs are read later through the linked session and path.
	 */
	public Measurement(Session session, FingerprintPath fingerprintPath,
			FingerprintPlan.FingerprintPlanType type)
	{
		this.session = session;
		this.fingerprintPath = fingerprintPath;
		startTime = System.currentTimeMillis();
		timePath = new ArrayList<TimePosition>();
		this.type = type;
	}

	/**
	 * For a stored record with no linked objects, so both IDs are read from the JSON.
	 */
	public Measurement(JSONObject json) throws JSONException
	{
		this(null, null, json);
	}

	/**
	 * Linked objects, when given, win over the stored IDs, and the JSON is then not asked for
	 * "sessionID" or "fingerprintPathID".
	 */
	public Measurement(Session session, FingerprintPath fingerprintPath, JSONObject json)
			throws JSONException
	{
		if (json.has("_id"))
			id = json.getString("_id");
		this.session = session;
		sessionID = session != null ? session.getID() : json.getString("sessionID");
		this.fingerprintPath = fingerprintPath;
		fingerprintPathID = fingerprintPath != null ? fingerprintPath.getID() : json
				.getString("fingerprintPathID");
		// A missing "type" reads as 0 and gives FINGERPRINT; any other number, not only 1, gives
		// VALIDATE.
		type = json.optInt("type") == 0 ? FingerprintPlan.FingerprintPlanType.FINGERPRINT
				: FingerprintPlan.FingerprintPlanType.VALIDATE;
		startTime = json.getLong("startTime");
		// GPS fixes are optional and stay null when absent.
		JSONArray jsonStartGPS = json.optJSONArray("startGPS");
		if (jsonStartGPS != null)
			startGPS = new GeoLatLng(jsonStartGPS);
		JSONArray jsonEndGPS = json.optJSONArray("endGPS");
		if (jsonEndGPS != null)
			endGPS = new GeoLatLng(jsonEndGPS);
		timePath = new ArrayList<TimePosition>();
		// "timePath" is read unconditionally, unlike the GPS fixes and the event block.
		JSONArray jsonTimePath = json.getJSONArray("timePath");
		for (int i = 0; i < jsonTimePath.length(); i++)
		{
			JSONObject jsonTimePosition = jsonTimePath.getJSONObject(i);
			timePath.add(new TimePosition(jsonTimePosition));
		}
		// Without an "events" object all eight lists stay empty; a single missing key leaves just
		// that list empty.
		JSONObject jsonEvents = json.optJSONObject("events");
		if (jsonEvents != null)
		{
			readRFMeasurementEvents(bluetoothEvents, jsonEvents.optJSONArray("bluetooth"));
			readRFMeasurementEvents(wifiEvents, jsonEvents.optJSONArray("wifi"));
			readMeasurementEvents(accelerometerEvents, jsonEvents.optJSONArray("accelerometer"));
			readMeasurementEvents(magneticFieldEvents, jsonEvents.optJSONArray("magneticField"));
			readMeasurementEvents(rotationVectorEvents, jsonEvents.optJSONArray("rotationVector"));
			readMeasurementEvents(stepEvents, jsonEvents.optJSONArray("step"));
			readMeasurementEvents(orientationEvents, jsonEvents.optJSONArray("orientation"));
			readMeasurementEvents(headingEvents, jsonEvents.optJSONArray("heading"));
		}
	}

	/**
	 * Appends to the given list, so entries already there are kept; a null array adds nothing.
	 */
	private void readRFMeasurementEvents(List<RFMeasurementEvent> list, JSONArray data) throws JSONException
	{
		if (data == null)
			return;
		for (int i = 0; i < data.length(); i++)
			list.add(new RFMeasurementEvent(data.getJSONObject(i)));
	}

	private void readMeasurementEvents(List<MeasurementEvent> list, JSONArray data) throws JSONException
	{
		if (data == null)
			return;
		for (int i = 0; i < data.length(); i++)
			list.add(new MeasurementEvent(data.getJSONObject(i)));
	}

	@Override
	public String getID()
	{
		return id;
	}

	public FingerprintPlan.FingerprintPlanType getType()
	{
		return type;
	}

	/**
	 * The linked session wins, so an ID assigned through Session.setID after this measurement was
	 * created is still reported.
	 */
	public String getSessionID()
	{
		if (session != null)
			return session.getID();
		return sessionID;
	}

	public Session getSession()
	{
		return session;
	}

	public String getFingerprintPathID()
	{
		if (fingerprintPath != null)
			return fingerprintPath.getID();
		return fingerprintPathID;
	}

	public FingerprintPath getFingerprintPath()
	{
		return fingerprintPath;
	}

	public void setStartGPS(GeoLatLng latLng)
	{
		startGPS = latLng;
	}

	public GeoLatLng getStartGPS()
	{
		return startGPS;
	}

	public void setEndGPS(GeoLatLng latLng)
	{
		endGPS = latLng;
	}

	public GeoLatLng getEndGPS()
	{
		return endGPS;
	}

	public List<TimePosition> getTimePath()
	{
		return timePath;
	}

	public void addTimePathEntry(TimePosition timePosition)
	{
		timePath.add(timePosition);
	}

	public long getStartTime()
	{
		return startTime;
	}

	/**
	 * Linear scan with equals: a beacon already held is not added again, and the earlier entry
	 * keeps its place in the list.
	 */
	public void addUnrecognizedBeacon(Beacon beacon)
	{
		for (int i = 0; i < unrecognizedBeacons.size(); i++)
			if (unrecognizedBeacons.get(i).equals(beacon))
				return;
		unrecognizedBeacons.add(beacon);
	}

	public void addUnrecognizedAccessPoint(AccessPoint accessPoint)
	{
		for (int i = 0; i < unrecognizedAccessPoints.size(); i++)
			if (unrecognizedAccessPoints.get(i).equals(accessPoint))
				return;
		unrecognizedAccessPoints.add(accessPoint);
	}

	/**
	 * Returns the list held by this measurement, so anything a caller adds to it is also written
	 * by toRequestJSON.
	 */
	public List<RFMeasurementEvent> getBluetoothEvents()
	{
		return bluetoothEvents;
	}

	public List<RFMeasurementEvent> getWifiEvents()
	{
		return wifiEvents;
	}

	public List<MeasurementEvent> getAccelerometerEvents()
	{
		return accelerometerEvents;
	}

	public List<MeasurementEvent> getMagneticFieldEvents()
	{
		return magneticFieldEvents;
	}

	public List<MeasurementEvent> getRotationVectorEvents()
	{
		return rotationVectorEvents;
	}

	public List<MeasurementEvent> getStepEvents()
	{
		return stepEvents;
	}

	public List<MeasurementEvent> getOrientationEvents()
	{
		return orientationEvents;
	}

	public List<MeasurementEvent> getHeadingEvents()
	{
		return headingEvents;
	}

	public void addBluetoothEvent(RFMeasurementEvent event)
	{
		bluetoothEvents.add(event);
	}

	public void addWifiEvent(RFMeasurementEvent event)
	{
		wifiEvents.add(event);
	}

	public void addAccelerometerEvent(MeasurementEvent event)
	{
		accelerometerEvents.add(event);
	}

	public void addMagneticFieldEvent(MeasurementEvent event)
	{
		magneticFieldEvents.add(event);
	}

	public void addRotationVectorEvent(MeasurementEvent event)
	{
		rotationVectorEvents.add(event);
	}

	public void addStepEvent(MeasurementEvent event)
	{
		stepEvents.add(event);
	}

	public void addOrientationEvent(MeasurementEvent event)
	{
		orientationEvents.add(event);
	}

	public void addHeadingEvent(MeasurementEvent event)
	{
		headingEvents.add(event);
	}

	/**
	 * Span from the first to the last time path entry; for example, entries at 1000, 4000 and 6500
	 * give 5500. Fewer than two entries give 0.
	 */
	public long getMeasurementTime()
	{
		if (timePath.size() >= 2)
			return timePath.get(timePath.size() - 1).timestamp - timePath.get(0).timestamp;
		return 0;
	}

	@Override
	public JSONObject toRequestJSON() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.putOpt("_id", getID());
		json.put("sessionID", getSessionID());
		json.put("fingerprintPathID", getFingerprintPathID());
		// Mirrors the constructor's decoding: FINGERPRINT is written as 0 and anything else,
		// including VALIDATE, as 1.
		json.put("type", type == FingerprintPlan.FingerprintPlanType.FINGERPRINT ? 0 : 1);
		json.put("startTime", startTime);
		// GPS keys are written only when set, matching the optional reads in the JSON constructor.
		if (startGPS != null)
			json.put("startGPS", startGPS.toJSONArray());
		if (endGPS != null)
			json.put("endGPS", endGPS.toJSONArray());
		JSONArray jsonTimePath = new JSONArray();
		for (int i = 0; i < timePath.size(); i++)
			jsonTimePath.put(i, timePath.get(i).toJSONObject());
		json.put("timePath", jsonTimePath);
		// All eight event arrays are written, empty ones included, whereas the reader accepts any
		// of them missing.
		JSONObject jsonEvents = new JSONObject();
		JSONArray jsonBluetooth = new JSONArray();
		for (int i = 0; i < bluetoothEvents.size(); i++)
			jsonBluetooth.put(i, bluetoothEvents.get(i).toJSONObject());
		jsonEvents.put("bluetooth", jsonBluetooth);
		JSONArray jsonWiFi = new JSONArray();
		for (int i = 0; i < wifiEvents.size(); i++)
			jsonWiFi.put(i, wifiEvents.get(i).toJSONObject());
		jsonEvents.put("wifi", jsonWiFi);
		JSONArray jsonAccelerometer = new JSONArray();
		for (int i = 0; i < accelerometerEvents.size(); i++)
			jsonAccelerometer.put(i, accelerometerEvents.get(i).toJSONObject());
		jsonEvents.put("accelerometer", jsonAccelerometer);
		JSONArray jsonMagneticField = new JSONArray();
		for (int i = 0; i < magneticFieldEvents.size(); i++)
			jsonMagneticField.put(i, magneticFieldEvents.get(i).toJSONObject());
		jsonEvents.put("magneticField", jsonMagneticField);
		JSONArray jsonRotationVector = new JSONArray();
		for (int i = 0; i < rotationVectorEvents.size(); i++)
			jsonRotationVector.put(i, rotationVectorEvents.get(i).toJSONObject());
		jsonEvents.put("rotationVector", jsonRotationVector);
		JSONArray jsonStep = new JSONArray();
		for (int i = 0; i < stepEvents.size(); i++)
			jsonStep.put(i, stepEvents.get(i).toJSONObject());
		jsonEvents.put("step", jsonStep);
		JSONArray jsonOrientation = new JSONArray();
		for (int i = 0; i < orientationEvents.size(); i++)
			jsonOrientation.put(i, orientationEvents.get(i).toJSONObject());
		jsonEvents.put("orientation", jsonOrientation);
		JSONArray jsonHeading = new JSONArray();
		for (int i = 0; i < headingEvents.size(); i++)
			jsonHeading.put(i, headingEvents.get(i).toJSONObject());
		jsonEvents.put("heading", jsonHeading);
		json.put("events", jsonEvents);
		return json;
	}

	@Override
	public String getSaveURL()
	{
		// The save URL takes no ID, while the delete URL is built from getID, which is set only
		// for a measurement read with an "_id".
		return UrlFactory.addMeasurementURL();
	}

	@Override
	public String getDeleteURL()
	{
		return UrlFactory.deleteMeasurementURL(getID());
	}

}
