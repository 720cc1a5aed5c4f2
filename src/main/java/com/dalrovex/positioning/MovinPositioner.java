/*
 * Base class for positioning stages. It tracks whether the stage is running and fans out position,
 * unknown-location and lost-connection events to the registered listeners. start and stop are
 * synchronized and repeatable, and they call the subclass hooks onStart and onStop only on a real
 * change of state.
 */
package com.dalrovex.positioning;

import com.dalrovex.core.data.measurement.FloorPosition;

import java.util.ArrayList;
import java.util.List;

public abstract class MovinPositioner
{
	private List<MovinPositioningListener> positioningListeners = new ArrayList<MovinPositioningListener>();
	private volatile boolean started;
	
	
	public abstract void onStart();
	
	public abstract void onStop();
	
	

	public MovinPositioner()
	{
		started = false;
	}
	public synchronized void start()
	{
		if(this.started)
			return;

		this.onStart();
		
		// Set after onStart, so an exception from the hook leaves the stage stopped and a later
		// start runs the hook again.
		this.started = true;
	}
	public synchronized void stop()
	{
		if(!this.started)
			return;

		this.onStop();
		
		this.started = false;
	}
	
	public boolean started()
	{
		return this.started;
	}
	
	/**
	 * Plain list: a listener added twice is called twice, and remove drops one occurrence.
	 * Listeners should not add or remove themselves from inside a callback, because the dispatch
	 * loops iterate this same list.
	 */
	public void addPositioningListener(MovinPositioningListener listener)
	{
		this.positioningListeners.add(listener);
	}
	
	public void removePositioningListener(MovinPositioningListener listener)
	{
		this.positioningListeners.remove(listener);
	}
	
	protected void callUpdatePositionEventListeners(FloorPosition position)
	{
		for(MovinPositioningListener listener : this.positioningListeners)
			listener.updatedPosition(position);
	}
	
	protected List<MovinPositioningListener> getPositioningListeners()
	{
		return positioningListeners;
	}
	
	protected void callUnknownLocationEventListeners()
	{
		for(MovinPositioningListener listener : this.positioningListeners)
		{
			listener.unknownLocation();
		}
	}

	protected void callLostConnectionEventListeners()
	{
		for(MovinPositioningListener listener : this.positioningListeners)
		{
			listener.lostConnection();
		}
	}

}
