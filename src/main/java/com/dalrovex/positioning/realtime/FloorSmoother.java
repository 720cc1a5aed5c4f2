/*
 * Steadies the floor of incoming positions by replacing it with the most common floor among the
 * last five reported. It wraps another positioner. It registers itself as that positioner's
 * listener, starts and stops the positioner along with itself, and relays lost-connection and
 * unknown-location events unchanged.
 */
package com.dalrovex.positioning.realtime;

import com.dalrovex.core.data.measurement.FloorPosition;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;

public class FloorSmoother extends MovinPositioner implements MovinPositioningListener
{
	private static final int HISTORY_SIZE = 5;
	private float[] floorHistory;
	private MovinPositioner positioner;
	private int index;
	
	public FloorSmoother(MovinPositioner positioner)
	{
		this.index = 0;
		this.positioner = positioner;
		// Empty slots hold NaN, so they never count toward a floor until five readings have
		// arrived.
		this.floorHistory = new float[HISTORY_SIZE];
		for(int i = 0; i < this.floorHistory.length; i++)
			this.floorHistory[i] = Float.NaN;
		this.positioner.addPositioningListener(this);
	}

	@Override
	public void onStart()
	{
		this.positioner.start();
	}

	@Override
	public void onStop()
	{
		this.positioner.stop();
	}

	@Override
	public void updatedPosition(FloorPosition floorPosition)
	{
		this.floorHistory[this.index] = floorPosition.floor;
		// index now points at the oldest slot, which is where the scan in findMostFrequentValue
		// begins.
		this.index = (this.index + 1) % this.floorHistory.length;
		// The incoming object is changed in place and then passed on to the listeners.
		floorPosition.floor = findMostFrequentValue(this.floorHistory, this.index);
		this.callUpdatePositionEventListeners(floorPosition);
	}
	
	public static float findMostFrequentValue(float[] array, int index)
	{
		int[] count = new int[array.length];
		for(int i = 0; i < array.length; i++)
		{
			count[i] = 0;
			for(int j = 0; j < array.length; j++)
			{
				// A NaN slot matches nothing, so its count stays 0.
				if(Float.isNaN(array[i]) || Float.isNaN(array[j]))
					continue;
				if(Math.abs(array[i] - array[j]) < 0.0001)
					count[i]++;
			}
		}
		int maxIndex = 0;
		int maxValue = 0;
		// Scanning from oldest to newest with >= makes ties go to the most recent value. For
		// example, history [1, 2, 2, 1, NaN] with index 4 gives counts 2, 2, 2, 2, 0 and returns
		// slot 3, the value 1; if every slot is NaN, NaN is returned.
		for(int i = 0; i < array.length; i++)
		{
			int ind = (index + i) % array.length;
			if(count[ind] >= maxValue)
			{
				maxValue = count[ind];
				maxIndex = ind;
			}
		}
		return array[maxIndex];
	}

	@Override
	public void lostConnection()
	{
		this.callLostConnectionEventListeners();
	}

	@Override
	public void unknownLocation()
	{
		this.callUnknownLocationEventListeners();
	}

}
