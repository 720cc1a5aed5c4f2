/*
 * Receives a positioner's events: a new floor position, a lost connection, or an unknown location.
 */
package com.dalrovex.positioning;

import com.dalrovex.core.data.measurement.FloorPosition;

public interface MovinPositioningListener
{
	public void updatedPosition(FloorPosition floorPosition);
	
	public void lostConnection();
	
	public void unknownLocation();
}
