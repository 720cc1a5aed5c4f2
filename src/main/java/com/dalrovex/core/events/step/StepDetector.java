/*
 * Turns accelerometer samples into step events. While running, it is subscribed to the given
 * accelerometer provider. It emits one STEP event to its own listeners when a sample's
 * acceleration magnitude exceeds a threshold and enough time has passed since the last step.
 * Starting and stopping the detector starts and stops that subscription.
 */
package com.dalrovex.core.events.step;

import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventSender;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class StepDetector extends EventProvider implements EventListener, EventSender {

	private static final Logger logger = LoggerFactory.getLogger(StepDetector.class);
	/**
	 * mTreshold is compared with the acceleration magnitude. mWaitTime is the minimum gap between
	 * reported steps, in the units of event.time. mStepSize is the single value each STEP event
	 * carries.
	 */
	private float mTreshold = 11.0f;
	private long mWaitTime = 500L;
	private float mStepSize = 80.0f;
	/**
	 * Starts at 0, so the first sample that can count as a step needs a time above 500.
	 */
	private long mLastStepTime = 0;
	private EventProvider accelerometer;

	/**
	 * Throws before storing the provider if it does not report ACCELEROMETER support, so a
	 * constructed detector always has an accelerometer source.
	 */
	public StepDetector(EventProvider accelerometer) throws Exception {
		if (accelerometer.supportsSensorType(EventType.ACCELEROMETER) == false) {
			logger.error("The given sensor does not support accelerometer events");
			throw new Exception("Sensor does not support accelerometer events");
		}
		logger.info("created step detector");
		this.accelerometer = accelerometer;
	}

	@Override
	public void onEvent(List<Event> events) {
		for (Event event : events) {
			if (event.type == EventType.ACCELEROMETER) {
				// at most one step per wait time
				if (event.time > mLastStepTime + mWaitTime) {
					// The Euclidean length of the three axis values: for (3, 4, 10) it is
					// sqrt(125), about 11.18, which beats the 11.0 threshold.
					float magnitude = (float) Math.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
					if (magnitude > mTreshold) {
						// Recording the time before notifying drops samples in the next wait
						// window, even ones later in the same batch.
						mLastStepTime = event.time;
						List<Event> eventsToCall = new ArrayList<Event>();
						eventsToCall.add(new Event(EventType.STEP, new float[] { mStepSize }, event.time, this));
						callEventListeners(eventsToCall);
					}
				}
			}
		}
	}

	@Override
	protected boolean onStart() {
		logger.info("started step detector");
		return accelerometer.start(this);
	}

	@Override
	protected boolean onStop() {
		logger.info("stopped step detector");
		return accelerometer.stop(this);	
	}

	@Override
	public boolean supportsSensorType(EventType type) {
		if (type == EventType.STEP) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Every StepDetector returns this hash code and equals any other StepDetector, so a hash set
	 * or map keyed by them holds at most one.
	 */
	@Override
	public int hashCode() {
		return 3629;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		return true;
	}

	@Override
	public Object getSender() {
		return this;
	}
}
