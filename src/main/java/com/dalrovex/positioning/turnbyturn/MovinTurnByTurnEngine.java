/*
 * Turns beacon triggers from a MovinTriggerEngine into position updates using beacon positions
 * loaded for one map. The constructor loads the map's beacon groups, keeps each turn-by-turn
 * beacon that has a position, limits the trigger engine to exactly those beacons and only then
 * registers for triggers. onStart and onStop start and stop the trigger engine, and
 * beaconTriggered looks up the triggered beacon and reports its stored floor position.
 */
package com.dalrovex.positioning.turnbyturn;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.data.beacon.BeaconGroup;
import com.dalrovex.core.data.beacon.BeaconIdentifier;
import com.dalrovex.core.data.maps.Map;
import com.dalrovex.core.data.measurement.FloorPosition;
import com.dalrovex.core.http.loaders.BeaconLoader;
import com.dalrovex.core.utils.json.JSONException;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.trigger.BeaconFilter;
import com.dalrovex.trigger.BeaconFilterType;
import com.dalrovex.trigger.MovinTriggerEngine;
import com.dalrovex.trigger.MovinTriggerListener;

import java.io.IOException;
import java.nio.charset.MalformedInputException;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MovinTurnByTurnEngine extends MovinPositioner implements MovinTriggerListener {

	private static Logger logger = LoggerFactory.getLogger(MovinTurnByTurnEngine.class);
	private MovinTriggerEngine triggerEngine;
	private BeaconFilter filter;
	private HashMap<BeaconIdentifier, FloorPosition> beaconLocations;
	private Map map;
	
	public MovinTurnByTurnEngine(MovinTriggerEngine triggerEngine, Map map) throws Exception {
		this.map = map;
		this.triggerEngine = triggerEngine;
		this.beaconLocations = new HashMap<BeaconIdentifier, FloorPosition>();
		
		loadTriggerLocations();
		createBeaconFilter();
		// The listener is registered after the beacons load, so a loading failure leaves the
		// trigger engine untouched.
		this.triggerEngine.addTriggerListener(this);
	}
	
	private void loadTriggerLocations() throws MalformedInputException,
			JSONException, IOException, Exception {
		// Beacons without a position or not marked turn-by-turn are skipped; if two beacons share
		// an identifier, the one read later replaces the earlier entry.
		List<BeaconGroup> beaconGroups = BeaconLoader.loadBeaconGroups(map, true);
		
		for (BeaconGroup beaconGroup : beaconGroups) {
			for (Beacon beacon : beaconGroup.getBeacons()) {
				if (beacon.getPosition() != null && beacon.isTurnByTurn()) {
					BeaconIdentifier currentIdentifier = 
							new BeaconIdentifier(beacon.getUUID(), beacon.getMajor(), beacon.getMinor());
					FloorPosition beaconLocation = new FloorPosition(beacon.getFloor(), beacon.getPosition());
					beaconLocations.put(currentIdentifier, beaconLocation);
				}
			}
		}
	}

	private void createBeaconFilter() {
		// The filter lets through only the identifiers added below, which are the keys of
		// beaconLocations, so triggers should only come from beacons that have a stored position.
		this.filter = new BeaconFilter(BeaconFilterType.ONLY_INCLUDE_FILTERED_BEACONS);
		
		for (java.util.Map.Entry<BeaconIdentifier, FloorPosition> entry : this.beaconLocations.entrySet()) {
			this.filter.addBeaconIdentifier(entry.getKey());
		}
		
		this.triggerEngine.setBeaconFilter(this.filter);
	}

	@Override
	public void onStart() {
		this.triggerEngine.start();
	}

	@Override
	public void onStop() {
		this.triggerEngine.stop();
	}

	@Override
	public void beaconTriggered(UUID uuid, int major, int minor) {
		BeaconIdentifier identifier = new BeaconIdentifier(uuid, major, minor);
		// The lookup relies on BeaconIdentifier equality over UUID, major and minor; an unknown
		// beacon is logged and produces no update.
		FloorPosition position = this.beaconLocations.get(identifier);
		
		if (position != null) {
			callUpdatePositionEventListeners(position);
		} else {
			logger.info("Position was null");
		}
	}

}
