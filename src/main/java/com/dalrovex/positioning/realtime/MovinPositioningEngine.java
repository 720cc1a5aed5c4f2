/*
 * Assembles the real-time positioning pipeline and relays its output. Positions flow from
 * RFPositioner into FloorSmoother, which steadies the floor. They then pass to PositionSmoother,
 * which also uses the optional MovementCalculator, and finally to this engine, which forwards each
 * event to its own listeners. Starting or stopping the engine starts or stops the smoother, and
 * the smoother in turn starts or stops the floor smoother and the RF positioner below it.
 */
package com.dalrovex.positioning.realtime;

import com.dalrovex.core.data.measurement.FloorPosition;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;

public class MovinPositioningEngine extends MovinPositioner implements MovinPositioningListener
{
	private static final Logger logger = LoggerFactory.getLogger(MovinPositioningEngine.class);
	
	private RFPositioner rfPositioner;
	private MovementCalculator movementCalculator;
	private FloorSmoother floorSmoother;
	private PositionSmoother smoother;
	
	public MovinPositioningEngine() throws Exception
	{
		this.movementCalculator = null;
		
		this.rfPositioner = new RFPositioner();
		this.floorSmoother = new FloorSmoother(this.rfPositioner);
		// Devices without step events still get RF-only positioning, because PositionSmoother
		// accepts a null calculator.
		try
		{
			this.movementCalculator = new MovementCalculator();
		}
		catch(Exception ex)
		{
			logger.info("Could not create movement calculator, probably because the device does not support it.");
		}
		this.smoother = new PositionSmoother(this.floorSmoother, this.movementCalculator);
		this.smoother.addPositioningListener(this);
		this.rfPositioner.setMovinPositioner(this.smoother);
	}
	
	@Override
	public void onStart()
	{
		this.smoother.start();
	}
	
	@Override
	public void onStop()
	{
		this.smoother.stop();
	}

	public float getHeading()
	{
		// no movement calculator on devices without step support
		if(this.movementCalculator == null)
			return 0.0f;
		return this.movementCalculator.getHeading();
	}
	
	@Override
	public void updatedPosition(FloorPosition floorPosition)
	{
		this.callUpdatePositionEventListeners(floorPosition);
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

	public RFPositioner getRFPositioner()
	{
		return this.rfPositioner;
	}
	
}
