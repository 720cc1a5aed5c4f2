package com.dalrovex.trigger;

import com.dalrovex.core.http.HTTPRequest;
import com.dalrovex.core.http.UrlFactory;
import com.dalrovex.core.utils.json.JSONArray;
import com.dalrovex.core.utils.json.JSONObject;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class TriggerSettings {
	
	private static final Logger logger = LoggerFactory.getLogger(TriggerSettings.class);

	private float triggerDistance;
	private List<DeltaTriggerParameters> triggerParameters;
	private float cooldownDistance;
	private List<DeltaTriggerParameters> cooldownParameters;
	private int cooldownDelay;
	private int subsequentBeaconTriggerTreshold;
	private int maxHotBeaconCount;
	private int lastTriggeredBeaconCountTreshold;
	
	
	/**
	 * Initialize the trigger settings. Trigger and cooldown parameters can be
	 * added using {@link #addTriggerParameters(float, float, int)} and
	 * {@link #addCooldownParameters(float, float, int)}.
	 * @param triggerDistance Trigger distance by default, can be overriden using
	 * {@link #addTriggerParameters(float, float, int)}
	 * @param cooldownDistance Cooldown distance by default, can be overriden using
	 * {@link #addCooldownParameters(float, float, int)}
	 * @param cooldownDelay The time to wait before the next beacon can be
	 * triggered, after a beacon was triggered
	 * @param subsequentBeaconTriggerTreshold After how many scans a subsequent beacon
	 * can be triggered?
	 * @param maxHotBeaconCount Maximum number of hot (triggerable) beacons
	 * @param lastTriggeredBeaconCountTreshold If a beacon's most recent scan history has
	 * a lot of lost values, then the beacon count is not reliable, so a beacon cannot
	 * be triggerable then. But to prevent backlogs, only the {@code lastTriggeredBeaconCountTreshold}
	 * most recently triggered beacons are checked for the "too many outs" issue
	 * instead of the entire list of active beacons.
	 */
	public TriggerSettings(float triggerDistance, float cooldownDistance, int cooldownDelay,
			int subsequentBeaconTriggerTreshold, int maxHotBeaconCount,
			int lastTriggeredBeaconCountTreshold) {
		
		// Initialize trigger parameters
		this.triggerDistance = triggerDistance;
		// The default entry is added before any others, so it is always at index 0 and wins ties
		// on equal distance.
		this.triggerParameters = new ArrayList<DeltaTriggerParameters>();
		this.triggerParameters.add(new DeltaTriggerParameters(
				// Matches every distance
				Float.POSITIVE_INFINITY,
				// Lowest possible delta
				Float.NEGATIVE_INFINITY,
				// At least two measurements, otherwise no delta can be calculated
				2));
		
		// Initialize cooldown parameters
		this.cooldownDistance = cooldownDistance;
		// For the DEMO cooldown list (negative infinity, 3.5), a distance of 5 picks 3.5 (delta 2,
		// history 4). A distance of 2 only matches this default, giving delta positive infinity
		// and history 2.
		this.cooldownParameters = new ArrayList<DeltaTriggerParameters>();
		this.cooldownParameters.add(new DeltaTriggerParameters(
				// Matches every distance for the cooldown parameters
				Float.NEGATIVE_INFINITY,
				// Highest possible delta
				Float.POSITIVE_INFINITY,
				// At least two measurements, otherwise no delta can be calculated
				2));
		
		this.cooldownDelay = cooldownDelay;
		this.subsequentBeaconTriggerTreshold = subsequentBeaconTriggerTreshold;
		this.maxHotBeaconCount = maxHotBeaconCount;
		this.lastTriggeredBeaconCountTreshold = lastTriggeredBeaconCountTreshold;
	}
	
	/**
	 * Add trigger parameters for the given distance.
	 * @param triggerDistance
	 * @param triggerDelta
	 * @param triggerHistoryCount
	 * @return this instance, for chaining
	 */
	public TriggerSettings addTriggerParameters(float triggerDistance, float triggerDelta, int triggerHistoryCount) {
		this.triggerParameters.add(new DeltaTriggerParameters(triggerDistance, triggerDelta, triggerHistoryCount));
		return this;
	}
	
	/**
	 * Add cooldown parameters for the given distance.
	 * @param cooldownDistance
	 * @param cooldownDelta
	 * @param cooldownHistoryCount
	 * @return this instance, for chaining
	 */
	public TriggerSettings addCooldownParameters(float cooldownDistance, float cooldownDelta, int cooldownHistoryCount) {
		this.cooldownParameters.add(new DeltaTriggerParameters(cooldownDistance, cooldownDelta, cooldownHistoryCount));
		return this;
	}
	
	/**
	 * This is the largest history count across both lists and is never below 2, the count used by
	 * the default entries. For DEMO it returns 6, from the 14f trigger entry.
	 */
	public int getMaxHistoryCount() {
		int maxHistoryCount = 2;
		for (DeltaTriggerParameters p : this.triggerParameters) {
			if (p.triggerHistoryCount > maxHistoryCount) {
				maxHistoryCount = p.triggerHistoryCount;
			}
		}
		for (DeltaTriggerParameters p : this.cooldownParameters) {
			if (p.triggerHistoryCount > maxHistoryCount) {
				maxHistoryCount = p.triggerHistoryCount;
			}
		}
		return maxHistoryCount;
	}
	
	public float getTriggerDistance() {
		return this.triggerDistance;
	}
	
	public int getCooldownDelay() {
		return this.cooldownDelay;
	}
	
	public float getCooldownDistance() {
		return this.cooldownDistance;
	}
	
	/**
	 * After how many scans a subsequent beacon
	 * can be triggered?
	 */
	public int getSubsequentBeaconTriggerTreshold() {
		return this.subsequentBeaconTriggerTreshold;
	}
	
	/**
	 * Maximum number of hot (triggerable) beacons
	 */
	public int getMaxHotBeaconCount() {
		return this.maxHotBeaconCount;
	}
	
	/**
	 * If a beacon's most recent scan history has a lot of lost values, then
	 * the beacon count is not reliable, so a beacon cannot be triggerable then.
	 * But to prevent backlogs, only the {@code lastTriggeredBeaconCountTreshold}
	 * most recently triggered beacons are checked for the "too many outs" issue
	 * instead of the entire list of active beacons.
	 */
	public int getLastTriggeredBeaconCountTreshold() {
		return this.lastTriggeredBeaconCountTreshold;
	}
	
	/**
	 * Get the trigger history count for the given distance
	 * @param distance
	 */
	public int getTriggerHistoryForDistance(float distance) {
		DeltaTriggerParameters trigParams = this.triggerParameters.get(
				this.getIndexForDistance(distance, this.triggerParameters, true));
		return trigParams.triggerHistoryCount;
	}
	
	/**
	 * Get the cooldown history count for the given distance;
	 * @param distance
	 */
	public int getCooldownHistoryForDistance(float distance) {
		DeltaTriggerParameters cooldownParams = this.cooldownParameters.get(
				this.getIndexForDistance(distance, this.cooldownParameters, false));
		return cooldownParams.triggerHistoryCount;
	}
	
	/**
	 * Get the trigger delta for the given distance.
	 * @param distance
	 */
	public float getTriggerDeltaForDistance(float distance) {
		DeltaTriggerParameters trigParams = this.triggerParameters.get(
				this.getIndexForDistance(distance, this.triggerParameters, true));
		return trigParams.triggerDelta;
	}
	
	/**
	 * Get the cooldown delta for the given distance.
	 * @param distance
	 */
	public float getCooldownDeltaForDistance(float distance) {
		DeltaTriggerParameters cooldownParams = this.cooldownParameters.get(
				this.getIndexForDistance(distance, this.cooldownParameters, false));
		return cooldownParams.triggerDelta;
	}
	
	/**
	 * Get the index of the delta trigger parameters list matching the given distance.
	 * If {@code lowerThan} is true, the parameters with the lowest triggerDistance that is
	 * not lower than the given distance are picked; otherwise the parameters with the
	 * highest triggerDistance that is not higher than the given distance are picked.
	 * On equal distances the first one in the list wins.
	 * @param distance
	 * @param parameters
	 * @param lowerThan if set to true, the given distance should be lower than the
	 * parameter's distance, if false the given distance should be higher than the
	 * parameter's distance.
	 * @return Index of the mapped parameters for the given distance, -1 if none match
	 */
	private int getIndexForDistance(float distance, List<DeltaTriggerParameters> parameters, boolean lowerThan) {
		// The result is -1 only when nothing matches. That cannot happen for the two lists built
		// by the constructor, because the trigger list always holds an entry at positive infinity
		// and the cooldown list one at negative infinity. The callers index straight into the list
		// with the result, so removing those defaults would make a miss throw.
		int currentIndex = -1;
		// Only read once currentIndex is set, so this starting value never affects the result.
		float currentDistance = 0;
		
		// Keep track of index separately, because we need to know the actual
		// index of the triggerParameter when we have iterated the entire list.
		int i = -1;
		for (DeltaTriggerParameters curParams : parameters) {
			i++;
			// This skips entries on the wrong side of the distance. For the DEMO trigger list
			// (infinity, 6, 8, 14), a distance of 7 skips 6 and keeps 8, infinity and 14 as
			// candidates.
			if ((lowerThan && distance > curParams.triggerDistance) ||
					(!lowerThan && distance < curParams.triggerDistance)) {
				continue;
			}
			if (currentIndex != -1) {
				// Strict comparisons mean a later entry with an equal distance never replaces an
				// earlier one. Because the constructor's default entry comes first, it wins any
				// tie with an added entry at the same infinite distance.
				if (lowerThan && !(curParams.triggerDistance < currentDistance)) {
					continue;
				} else if (!lowerThan && !(curParams.triggerDistance > currentDistance)) {
					continue;
				}
			}
			// Continuing the DEMO example, 8 is the closest candidate at or above 7, so it gives
			// delta -1.0 and history 5. A distance of 20 only matches the infinity default, giving
			// delta negative infinity and history 2.
			currentIndex = i;
			currentDistance = curParams.triggerDistance;
		}
		return currentIndex;
	}
	
	
	public static TriggerSettings fromPreset(MovinTriggerPreset preset, int cooldownDelay) {
		// A null preset makes this switch throw NullPointerException before any case is reached.
		switch (preset) {
		
		case TURN_BY_TURN:
			// The first argument, 7, is an int literal that is widened to float 7.0.
			return (new TriggerSettings(5f, 8f, cooldownDelay, 1, 5, 5)).addTriggerParameters(7, -1f, 4)
					.addTriggerParameters(10f, -1.8f, 5)
					.addCooldownParameters(5f, 2.0f, 5);
		case IN_RANGE:
			return (new TriggerSettings(40f, 50f, cooldownDelay, 1, 10, 3));
		case DEMO:
			return (new TriggerSettings(3.5f, 4.0f, cooldownDelay, 1, 10, 3))
					.addTriggerParameters(6f, -0.625f, 4)
					.addTriggerParameters(8f, -1.000f, 5)
					.addTriggerParameters(14f, -1.5625f, 6)
					.addCooldownParameters(3.5f, 2f, 4);
			
		}
		
		// This is reached for any enum constant that the switch does not handle.
		throw new RuntimeException("Could not create TriggerSettings from preset, preset is not yet defined.");
	}
	
	/**
	 * Any failure falls back to the given preset. That includes a network error, malformed JSON, a
	 * missing required key, or a parameter entry that the code rejects by throwing. Only the
	 * success flag and "data" decide whether server values are used.
	 */
	public static TriggerSettings fromServerWithDefault(MovinTriggerPreset defaultPreset, int defaultCooldownDelay) {
		HTTPRequest request = new HTTPRequest(HTTPRequest.HTTPRequestMethod.GET);
		try {
			String response = request.execute(UrlFactory.getTriggerSettingsURL());
			JSONObject jsonData = new JSONObject(response);
			boolean success = jsonData.getBoolean("success");
			if (success) {
				JSONObject triggerSettingsJSON = jsonData.getJSONObject("data");
				float triggerDistance = (float) triggerSettingsJSON.getDouble("triggerDistance");
				float cooldownDistance = (float) triggerSettingsJSON.getDouble("cooldownDistance");
				int cooldownDelay = triggerSettingsJSON.getInt("cooldownDelay");
				// These three keys are optional. When absent, the defaults are 1, 5 and 5, and
				// those differ from the IN_RANGE and DEMO presets.
				int subsequentBeaconTriggerTreshold = triggerSettingsJSON.optInt("subsequentBeaconTriggerTreshold", 1);
				int maxHotBeaconCount = triggerSettingsJSON.optInt("maxHotBeaconCount", 5);
				int lastTriggeredBeaconCountTreshold = triggerSettingsJSON.optInt("lastTriggeredBeaconCountTreshold", 5);
				
				TriggerSettings triggerSettings = new TriggerSettings(
						triggerDistance, cooldownDistance, cooldownDelay,
						subsequentBeaconTriggerTreshold,
						maxHotBeaconCount,
						lastTriggeredBeaconCountTreshold);		
				
				// Both arrays are required. A missing array throws and causes the preset fallback,
				// even if the scalar values were valid. An empty array leaves only the
				// constructor's default entry.
				JSONArray triggerParameters = triggerSettingsJSON.getJSONArray("triggerParameters");
				for (int i = 0; i < triggerParameters.length(); i++) {
					JSONObject triggerParam = triggerParameters.getJSONObject(i);
					float distance = (float) triggerParam.getDouble("distance");
					float delta = (float) triggerParam.getDouble("delta");
					int history = triggerParam.getInt("history");
					// Server entries are appended after the default entry, so their order in the
					// array decides which one wins ties on equal distance.
					triggerSettings.addTriggerParameters(distance, delta, history);
				}
				
				JSONArray cooldownParameters = triggerSettingsJSON.getJSONArray("cooldownParameters");
				for (int i = 0; i < cooldownParameters.length(); i++) {
					JSONObject cooldownParam = cooldownParameters.getJSONObject(i);
					float distance = (float) cooldownParam.getDouble("distance");
					float delta = (float) cooldownParam.getDouble("delta");
					int history = cooldownParam.getInt("history");
					triggerSettings.addCooldownParameters(distance, delta, history);
				}
				
				logger.info("Succesfully loaded and created trigger settings from server");
				logger.info("Server response: {}", response);
				return triggerSettings;
			} else {
				// If "errorMessage" is missing here, getString may throw. In that case the catch
				// below still returns the preset.
				logger.error("Error retrieving TriggerSettings from server: " + jsonData.getString("errorMessage"));
				return TriggerSettings.fromPreset(defaultPreset, defaultCooldownDelay);
			}
		} catch (Exception ex) {
			// The exception is printed rather than passed to the logger, and the caller cannot
			// tell a fallback from server-loaded settings.
			ex.printStackTrace();
			return TriggerSettings.fromPreset(defaultPreset, defaultCooldownDelay);
		}
	}
	
	
	/**
	 * This is an inner, non-static class, so every instance holds a reference to its
	 * TriggerSettings. Its fields are public and mutable and are read directly by the outer class.
	 */
	private class DeltaTriggerParameters {
		
		public float triggerDistance;
		public float triggerDelta;
		public int triggerHistoryCount;
		
		public DeltaTriggerParameters(float triggerDistance, float triggerDelta, int triggerHistoryCount) {
			// A count below 2 is only logged. The entry is still stored and can be returned by the
			// lookups.
			if (triggerHistoryCount < 2) {
				logger.error("Trigger history count should at least be 2, otherwise no delta can be calculated.");
			}
			this.triggerDistance = triggerDistance;
			this.triggerDelta = triggerDelta;
			this.triggerHistoryCount = triggerHistoryCount;
		}
	}

}
