/*
 * Turns step and heading events into a walking velocity and a heading. onEvent keeps up to ten
 * recent steps, newest first, as pairs of time and step value, and records the latest heading.
 * getVelocity sums the step values inside a three-second window and prunes older steps. start and
 * stop pass this calculator to the step provider and, when one was obtained, to the heading
 * provider. If no heading provider can be obtained, the calculator still works on steps alone.
 */
package com.dalrovex.positioning.realtime;

import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventProviderFactory;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.Tuple;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class MovementCalculator implements EventListener
{
	private static final Logger logger = LoggerFactory.getLogger(MovementCalculator.class);
	
	private List<Tuple<Long, Float>> steps;
	private EventProvider stepProvider;
	private EventProvider headingProvider;
	private float currentHeading;
	private boolean supportsHeading;
	
	public MovementCalculator() throws Exception
	{
		this.steps = new ArrayList<Tuple<Long, Float>>(12);
		this.currentHeading = 0.0f;
		this.supportsHeading = true;
		// A failure to obtain the step provider propagates out of the constructor; only a failure
		// of the heading provider is absorbed.
		this.stepProvider = EventProviderFactory.getEventProvider(EventType.STEP);
		try
		{
			this.headingProvider = EventProviderFactory.getEventProvider(EventType.HEADING);
		}
		catch(Exception ex)
		{
			this.supportsHeading = false;
			logger.info("Movement calculator does not support heading");
		}
	}
	
	public void start()
	{
		this.stepProvider.start(this);
		if(this.supportsHeading)
			this.headingProvider.start(this);
	}
	
	public void stop()
	{
		this.stepProvider.stop(this);
		if(this.supportsHeading)
			this.headingProvider.stop(this);		
	}
	
	public boolean supportsHeading()
	{
		return this.supportsHeading;
	}

	/**
	 * Window in milliseconds. Event times must use the same clock as TimingProvider.getTime for
	 * the comparison in getVelocity to hold.
	 */
	private static final int DURATION_TO_CHECK = 3000;
	
	@Override
	public synchronized void onEvent(List<Event> events)
	{
		for(Event event : events)
		{
			if(event.type == EventType.STEP)
			{
				// Inserted at the front so the list runs from newest to oldest; beyond ten entries
				// the oldest is dropped.
				this.steps.add(0, new Tuple<Long, Float>(event.time, event.values[0]));
				if(this.steps.size() > 10)
				{
					this.steps.remove(this.steps.size() - 1);
				}
			}
			else if(event.type == EventType.HEADING)
			{
				this.currentHeading = event.values[0];
			}
		}
	}
	
	public float getHeading()
	{
		return this.currentHeading;
	}
	
	/**
	 * Synchronized with onEvent; the two run on different threads and share the steps list.
	 */
	public synchronized float getVelocity()
	{
		long currentTime = TimingProvider.getInstance().getTime();
		
		if(this.steps.size() == 0)
			return 0.0f;
		
		float distanceMoved = 0.0f;
		int i;
		// The loop stops at the first step older than the window and treats everything after it as
		// older too. For example, three steps of 0.7 within the last 3000 ms sum to 2.1.
		for(i = 0; i < this.steps.size(); i++)
		{
			long stepTime = this.steps.get(i).x;
			if(currentTime - stepTime > DURATION_TO_CHECK)
				break;
			distanceMoved += this.steps.get(i).y;
		}
		// Removes that step and every step after it, so stale entries are pruned on each call.
		for(int j = this.steps.size() - 1; j >= i; j--)
		{
			this.steps.remove(j);
		}
		// 3000 / 1000 is integer division and gives exactly 3, so a sum of 2.1 becomes 0.7 per
		// second.
		return distanceMoved / (DURATION_TO_CHECK / 1000);
	}

}
