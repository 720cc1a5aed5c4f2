package com.dalrovex.core.events.bluetooth;

import com.dalrovex.core.data.beacon.Beacon;
import com.dalrovex.core.events.EventSender;

/**
 * A wrapper for {@link Beacon} that implements the EventSender interface.<br>
 * The wrapped Beacon is returned as the sender, and hashCode and equality are based on it.
 *
 */
public class BeaconWrapper implements EventSender {
	
	private Beacon beacon; //the delegate object
	
	/**
	 * Creates a new BeaconWrapper with specified Beacon
	 * @param beacon the Beacon to use
	 */
	public BeaconWrapper(Beacon beacon) {
		this.beacon = beacon;
	}
	
	public Object getSender() {
		return beacon;
	}
	
	@Override
	public int hashCode() {
		// Hashes the Beacon itself so that equal wrappers hash alike, in line with equals.
		return beacon.hashCode();
	}

	@Override
	public boolean equals(Object other) {
		// Equality is against another BeaconWrapper around an equal Beacon, in line with hashCode.
		if(!(other instanceof BeaconWrapper)) return false;
		return getSender().equals(((EventSender)other).getSender()); 
	}
	
}
