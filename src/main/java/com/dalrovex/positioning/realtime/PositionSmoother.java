/*
 * Smooths positions from an upstream positioner into a steady stream of estimates by running three
 * Kalman filters on a fixed timer. An incoming measurement is only stored. applyFilter runs about
 * 30 times a second on the TimingProvider timer: it predicts movement from the heading and
 * velocity of the MovementCalculator, corrects it toward the last measurement and publishes the
 * new position. Both paths synchronize on this object and share currentPosition and
 * lastMeasurementPosition. Start, lost connection and unknown location clear the filters and
 * positions, and nothing is published until the next measurement arrives.
 */
package com.dalrovex.positioning.realtime;

import com.dalrovex.core.data.geo.GeoLatLng;
import com.dalrovex.core.data.measurement.FloorPosition;
import com.dalrovex.core.utils.KalmanFilter;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;
import com.dalrovex.positioning.MovinPositioner;
import com.dalrovex.positioning.MovinPositioningListener;

import java.util.TimerTask;

public class PositionSmoother extends MovinPositioner implements MovinPositioningListener
{
	private static Logger logger = LoggerFactory.getLogger(PositionSmoother.class);
	private MovinPositioner positioner;
	private MovementCalculator movementCalculator;

	private FloorPosition currentPosition;
	private FloorPosition lastMeasurementPosition;
	private TimerTask filterTask;
	private double updatesPerSecond = 30;
	/**
	 * Truncated to whole milliseconds: 1000 / 30 gives 33 ms, so the filter actually runs about
	 * 30.3 times a second.
	 */
	private int interval = (int) (1000 / updatesPerSecond);

	/**
	 * Two filters track the unit direction of movement, one per lng and lat component, and a third
	 * tracks the per-tick step length in degrees. All three are null until the first tick after a
	 * reset.
	 */
	private KalmanFilter lngMovementFilterHeading;
	private KalmanFilter latMovementFilterHeading;
	private KalmanFilter movementFilterVelocity;
	private double predictNoiseHeading = 0.4;
	private double correctNoiseHeading = 0.1;
	/**
	 * Noise values are in meters per tick, for example 8 / 30 ≈ 0.267 m; the velocity filter
	 * converts them to degrees when it is created.
	 */
	private double predictNoiseVelocity = 2.0 / updatesPerSecond;
	private double correctNoiseVelocity = 8.0 / updatesPerSecond;

	public PositionSmoother(MovinPositioner positioner, MovementCalculator movementCalculator)
	{
		this.positioner = positioner;
		this.movementCalculator = movementCalculator;
		this.positioner.addPositioningListener(this);
	}

	@Override
	public void onStart()
	{
		// Clears state from any earlier run before the upstream positioner can deliver a
		// measurement.
		this.resetValues();

		this.positioner.start(); // RF
		if (this.movementCalculator != null) {
			this.movementCalculator.start(); // Step
		}

		// A new task is made on each start, because a cancelled TimerTask cannot be scheduled
		// again. The task only delegates to applyFilter, so the synchronized method guards the
		// shared state.
		this.filterTask = new TimerTask()
		{
			@Override
			public void run()
			{
				applyFilter(); // The Kalman filter
			}
		};

		// The filter runs on the shared Timer thread, while updatedPosition arrives on another
		// thread; both synchronize on this smoother.
		TimingProvider.getInstance().setInterval(this.interval, this.interval, this.filterTask);
	}

	@Override
	public void onStop() {
		// Cancelling removes only this task; the shared Timer keeps running for other tasks.
		TimingProvider.getInstance().unsetTimerTask(this.filterTask);
		this.filterTask = null;

		this.positioner.stop(); // RF
		if (this.movementCalculator != null) {
			this.movementCalculator.stop(); // Step
		}
	}

	private synchronized void applyFilter()
	{
		// When no measurement has arrived yet, or state was just reset, the filters stay idle
		// until updatedPosition supplies one.
		if(this.lastMeasurementPosition == null) {
			return;
		}

		if(this.lngMovementFilterHeading == null)
		{
			this.lngMovementFilterHeading = new KalmanFilter(this.correctNoiseHeading, this.predictNoiseHeading, 0.0);
		}

		if(this.latMovementFilterHeading == null)
		{
			this.latMovementFilterHeading = new KalmanFilter(this.correctNoiseHeading, this.predictNoiseHeading, 0.0);
		}

		// Created here rather than in onStart because converting the noise from meters to degrees
		// needs currentPosition, which exists once a measurement has arrived. At latitude 0 the
		// 0.267 m measurement noise becomes about 2.40e-6 degrees.
		if(this.movementFilterVelocity == null)
		{
			this.movementFilterVelocity = new KalmanFilter(
					(this.convertMetersToLat(this.correctNoiseVelocity) + this.convertMetersToLng(this.correctNoiseVelocity)) / 2, // Measured estimation
					(this.convertMetersToLat(this.predictNoiseVelocity) + this.convertMetersToLng(this.predictNoiseVelocity)) / 2, // Predicted amnount
					0.0);
		}

		// Without a movement calculator both values are 0, so the prediction contributes no
		// movement.
		double currentHeading = this.movementCalculator == null ? 0.0f : this.movementCalculator.getHeading();
		double currentVelocity = this.movementCalculator == null ? 0.0f : this.movementCalculator.getVelocity();

		//movement
		double[] inertialMovement = this.calculateInertialMovement(currentHeading, currentVelocity);

		//speed/velocity
		double predictVelocity = Math.sqrt(inertialMovement[0] * inertialMovement[0] + inertialMovement[1] * inertialMovement[1]) - this.movementFilterVelocity.getEstimate();
		// With process and control constants of 1, predict sets the estimate to estimate + (speed
		// - estimate), which is exactly the inertial step length. It only grows the error
		// covariance by the process noise.
		this.movementFilterVelocity.predict(predictVelocity);

		//heading
		double[] deltaDeltaMovementHeading = new double[] { 0.0, 0.0 };
		// Without heading support the deltas stay 0 and the direction estimates carry over
		// unchanged. With heading support the same step as for velocity replaces them with the
		// unit inertial direction, which is (0, 0) when the step length is 0.
		if (this.movementCalculator != null && this.movementCalculator.supportsHeading())
		{
			double inertialMovementLength = Math.sqrt(inertialMovement[0] * inertialMovement[0] + inertialMovement[1] * inertialMovement[1]);
			double[] normalizedInertialMovement = new double[] { 0.0, 0.0};

			if(inertialMovementLength > 0.0)
				normalizedInertialMovement = new double[]
				{
					inertialMovement[0] / inertialMovementLength,
					inertialMovement[1] / inertialMovementLength
				};

			deltaDeltaMovementHeading = new double[]
			{
				normalizedInertialMovement[0] - this.lngMovementFilterHeading.getEstimate(),
				normalizedInertialMovement[1] - this.latMovementFilterHeading.getEstimate()
			};
		}
		// After both predictions the position is advanced by direction times step length, in
		// degrees.
		this.lngMovementFilterHeading.predict(deltaDeltaMovementHeading[0]);
		this.latMovementFilterHeading.predict(deltaDeltaMovementHeading[1]);

		//position estimate
		this.currentPosition = new FloorPosition(this.currentPosition.floor, new GeoLatLng(
				this.currentPosition.position.lat + this.latMovementFilterHeading.getEstimate() * this.movementFilterVelocity.getEstimate(),
				this.currentPosition.position.lng + this.lngMovementFilterHeading.getEstimate() * this.movementFilterVelocity.getEstimate()));

		//correcting
		//movement
		double[] deltaMeasurementMovement = new double[]
		{
			this.lastMeasurementPosition.position.lng - this.currentPosition.position.lng,
			this.lastMeasurementPosition.position.lat - this.currentPosition.position.lat
		};
		// The gap between the last measurement and the prediction, in [lng, lat] order, is spread
		// over one second of ticks. For example, a gap of 3e-5 degrees becomes a correction target
		// of 1e-6 per tick.
		deltaMeasurementMovement[0] /= this.updatesPerSecond;
		deltaMeasurementMovement[1] /= this.updatesPerSecond;

		//speed/velocity
		double correctVelocity = Math.sqrt(deltaMeasurementMovement[0] * deltaMeasurementMovement[0] + deltaMeasurementMovement[1] * deltaMeasurementMovement[1]);
		// The speed measurement is the length of that per-tick gap.
		this.movementFilterVelocity.correct(correctVelocity);

		//heading
		double correctHeading[];
		// A zero gap has no direction, and using (0, 0) avoids dividing by zero.
		if(correctVelocity == 0.0)
			correctHeading = new double[] { 0.0, 0.0 };
		else
			correctHeading = new double[]
			{
				deltaMeasurementMovement[0] / correctVelocity,
				deltaMeasurementMovement[1] / correctVelocity
			};

		this.lngMovementFilterHeading.correct(correctHeading[0]);
		this.latMovementFilterHeading.correct(correctHeading[1]);

		//normalization (does the length of the movement vector become larger than 1?)
		double latValue = this.latMovementFilterHeading.getEstimate();
		double lngValue = this.lngMovementFilterHeading.getEstimate();
		double length = Math.sqrt(latValue*latValue + lngValue*lngValue);
		length = length == 0 ? 1.0 : length;

		// The position is advanced a second time with the corrected estimates, so each tick
		// applies both the predicted step and the corrected step.
		FloorPosition newPosition = new FloorPosition(this.currentPosition.floor, new GeoLatLng(
				this.currentPosition.position.lat + (this.latMovementFilterHeading.getEstimate() / 1.0) * this.movementFilterVelocity.getEstimate(),
				this.currentPosition.position.lng + (this.lngMovementFilterHeading.getEstimate() / 1.0) * this.movementFilterVelocity.getEstimate()));
		this.currentPosition = newPosition;

		// Published on every tick, whether or not a new measurement has arrived since the previous
		// one.
		this.callUpdatePositionEventListeners(this.currentPosition);
	}

	/**
	 * Converts step heading and velocity into a per-tick [lng, lat] offset in degrees at the
	 * current position. The heading is used in radians, with sin feeding longitude and cos feeding
	 * latitude. For example, heading 0 and velocity 100 give dy = 1/30 m, about 2.99e-7 degrees of
	 * latitude.
	 */
	private double[] calculateInertialMovement(double currentHeading, double currentVelocity)
	{
		if(currentVelocity == 0.0f)
			return new double[] { 0.0f, 0.0f };

		//current heading
		double dx = Math.sin(currentHeading) * (currentVelocity / 100.0);
		double dy = Math.cos(currentHeading) * (currentVelocity / 100.0);
		dx /= this.updatesPerSecond;
		dy /= this.updatesPerSecond;

		//add the distance to a lat/lng, and then compute the difference between said point to get the meter conversion
		float earthsRadius = 6378137; //WGS 84
		double[] currentPosition = new double[] { this.currentPosition.position.lng, this.currentPosition.position.lat};
		// Dividing by cos(latitude) accounts for degrees of longitude shrinking away from the
		// equator.
		double newLng = currentPosition[0] + (180 / Math.PI) * (dx / earthsRadius) / Math.cos(Math.PI / 180 * currentPosition[1]);
		double newLat = currentPosition[1] + (180 / Math.PI) * (dy / earthsRadius);
		double deltaLng = newLng - currentPosition[0];
		double deltaLat = newLat - currentPosition[1];

		return new double[] { deltaLng, deltaLat };
	}

	/**
	 * Calculates how many degrees of longitude correspond to a given amount of meters.
	 * @param meters The amount of meters
	 * @return The longitude change in degrees for the given amount of meters
	 */
	private double convertMetersToLng(double meters)
	{
		// A null currentPosition falls back to lat 0 and lng 0.
		double[] initialValues = new double[] { this.currentPosition == null ? 0 : this.currentPosition.position.lng, this.currentPosition == null ? 0 : this.currentPosition.position.lat};
		double earthsRadius = 6378137; //WGS 84
		double value = initialValues[0] + (180 / Math.PI) * (meters / earthsRadius) / Math.cos(Math.PI / 180 * initialValues[1]);
		return value - initialValues[0];
	}

	/**
	 * Calculates how many degrees of latitude correspond to a given amount of meters.
	 * @param meters The amount of meters
	 * @return The latitude change in degrees for the given amount of meters
	 */
	private double convertMetersToLat(double meters)
	{
		double[] initialValues = new double[] { this.currentPosition == null ? 0 : this.currentPosition.position.lng, this.currentPosition == null ? 0 : this.currentPosition.position.lat};
		double earthsRadius = 6378137; //WGS 84
		double value = initialValues[1] + (180 / Math.PI) * (meters / earthsRadius);
		return value - initialValues[1];
	}

	@Override
	public synchronized void updatedPosition(FloorPosition floorPosition)
	{
		// The first measurement seeds the estimate. After that only its floor is adopted, while
		// lat and lng come from the filter, which steers toward lastMeasurementPosition.
		if (this.currentPosition == null){
			this.currentPosition = floorPosition;
		}
		else
		{
			this.currentPosition.floor = floorPosition.floor;
		}
		this.lastMeasurementPosition = floorPosition;
	}

	@Override
	public void lostConnection()
	{
		// The reset stops publishing until the next measurement arrives, and the filters are then
		// rebuilt from that measurement.
		this.resetValues();
		this.callLostConnectionEventListeners();
	}

	@Override
	public void unknownLocation()
	{
		this.resetValues();
		this.callUnknownLocationEventListeners();
	}

	/**
	 * Synchronized so that a reset cannot interleave with a running applyFilter.
	 */
	private synchronized void resetValues()
	{
		this.lngMovementFilterHeading = null;
		this.latMovementFilterHeading = null;
		this.movementFilterVelocity = null;
		this.currentPosition = null;
		this.lastMeasurementPosition = null;
	}
}
