package com.dalrovex.core.events.filter;

import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventSender;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.utils.KalmanFilter;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is an EventProvider acting on filtered events from a raw EventProvider. It uses KalmanFilters
 * to smoothen the input and provide a more consistent flow of events.<br>
 * <br>
 * The FilteredEventProvider works by subscribing to events from another EventProvider.
 * It then applies a KalmanFilter for every value array element and keeps track of the target EventSenderPairs.
 * It then sends out events with identical structure as the ones it's subscribing to.
 *
 */
public class FilteredEventProvider extends EventProvider implements EventListener {
	
	private static final Logger logger = LoggerFactory.getLogger(FilteredEventProvider.class);
	
	/**
	 * Saves raw event provider.
	 */
	private EventProvider rawEventProvider;
	
	/**
	 * Saves filter information.
	 */
	private double correctNoise;
	private double processNoise;
	private double correctConstant;
	private double processConstant;
	private double controlSign;
	private double initialErrorCovariance;
	private double filterEstimate;
	
	/**
	 * Minimum and maximum values that the event manager allows
	 */
	private double minimumValue;
	private double maximumValue;
	
	/**
	 * The biggest allowed age of an event in milliseconds.
	 */
	private int maximumAge;
	
	/**
	 * The number of needed correct notifications to activate.
	 */
	private int minimumCorrectUpdates;
	
	/**
	 * The interval for which to pass events
	 */
	private int callbackInterval;
	
	private TimerTask timerTask;
	
	/**
	 * A class to keep track of correct updates and time stamp per provider and sender object.
	 *
	 */
	private class FilterInfo {
		private long time;
		private int measurementCounter=0;
		private KalmanFilter[] filters;
		
		public FilterInfo(long time, KalmanFilter[] filters) {
			this.time = time;
			this.filters = filters;
		}
	}
	
	/**
	 * Map to keep track of all the kalman filters for all EventSenders
	 */
	private ConcurrentHashMap<EventType, ConcurrentHashMap<EventSender, FilterInfo>> filterMap;
	
	/**
	 * Constructor to create an EventProvider for filtered sensor events.
	 * Filtered events use identical value arrays as the original EventProvider.
	 * @param rawEventProvider the EventProvider to apply filter on
	 * @param correctNoise the correction noise for measurements
	 * @param processNoise the correction noise for process
	 * @param correctConstant the gain constant for the measurement update
	 * @param processConstant the gain constant for the process update
	 * @param controlSign the sign of the constant control
	 * @param initialErrorCovariance the initial error covariance. High values -> fast convergence, low values -> slow convergence.
	 * @param filterEstimate the value for the filter estimate
	 * @param minimumValue minimum value allowed by the event manager
	 * @param maximumValue maximum value allowed by the event manager
	 * @param maximumAge the maximum age of an event
	 * @param minimumCorrectUpdates minimum number of correct updates before letting through events
	 * @param callbackInterval the interval for sending events based on filtered data
	 */
	public FilteredEventProvider(
			EventProvider rawEventProvider,
			double correctNoise,
			double processNoise,
			double correctConstant,
			double processConstant,
			double controlSign,
			double initialErrorCovariance,
			double filterEstimate,
			double minimumValue,
			double maximumValue,
			int maximumAge,
			int minimumCorrectUpdates,
			int callbackInterval
			) {
		super();
		this.rawEventProvider = rawEventProvider;
		this.correctNoise = correctNoise;
		this.processNoise = processNoise;
		this.correctConstant = correctConstant;
		this.processConstant = processConstant;
		this.controlSign = controlSign;
		this.initialErrorCovariance = initialErrorCovariance;
		this.filterEstimate = filterEstimate;
		this.minimumValue = minimumValue;
		this.maximumValue = maximumValue;
		this.maximumAge = maximumAge;
		this.minimumCorrectUpdates = minimumCorrectUpdates;
		this.callbackInterval = callbackInterval;
		this.filterMap = new ConcurrentHashMap<>();
	}
	
	/**
	 * Set the timer interval for this filter.
	 * The interval is the interval in milliseconds for sending out events with filtered data.
	 * @param interval the interval in milliseconds
	 */
	public void setCallbackInterval(int interval) {
		callbackInterval = interval;
	}
	
	@Override
	public void onEvent(List<Event> events) {
		for (Event event : events) {
			// The check and put are two separate map calls.
			if (!filterMap.containsKey(event.type))
				filterMap.put(event.type, new ConcurrentHashMap<EventSender, FilteredEventProvider.FilterInfo>());
			
			ConcurrentHashMap<EventSender, FilterInfo> eventTypeBasedMap = filterMap.get(event.type);
			
			// Every key in this provider's map carries this provider, so keys differ only by the
			// raw sender.
			FilterIdentifier curObject = new FilterIdentifier(this, event.sender);
			
			// On a sender's first event, one filter is made per value and seeded with that value.
			// The same value is then applied again as a correction below.
			if (!eventTypeBasedMap.containsKey(curObject)) {
				KalmanFilter[] kalmanFilters = new KalmanFilter[event.values.length];
				for (int i=0; i<event.values.length; ++i) {
					kalmanFilters[i] = createKalmanFilter(event.values[i]);
				}
				eventTypeBasedMap.put(curObject, new FilterInfo(event.time, kalmanFilters));
			}
			
			FilterInfo objectBasedFilters = eventTypeBasedMap.get(curObject);
			// Removes and re-inserts the filters of this sender.
			eventTypeBasedMap.remove(curObject); 
			eventTypeBasedMap.put(curObject, objectBasedFilters);
			
			
			// If a sender changes its value count, its filters are dropped and this event is
			// skipped; the rest of the batch is still filtered. That sender's next event builds
			// new filters of the new length.
			if (objectBasedFilters.filters.length != event.values.length) {
				eventTypeBasedMap.remove(curObject);
				continue;
			}

			for (int i=0; i<event.values.length; ++i) {
				KalmanFilter curFilter = objectBasedFilters.filters[i];
				curFilter.correct(event.values[i]);
			}
			// The time is read by the age check in getCurrentResults, and the counter by the
			// minimum-update check there.
			objectBasedFilters.time = event.time;
			objectBasedFilters.measurementCounter++;
		}
	}
	
	/**
	 * Runs on each timer tick. It builds one event per live sender, and drops stale or
	 * out-of-range senders from the map.
	 */
	private List<Event> getCurrentResults() {
		List<Event> events = new ArrayList<>();
		long currentTime = TimingProvider.getInstance().getTime();
		
		for (Map.Entry<EventType, ConcurrentHashMap<EventSender, FilterInfo>> eventBasedMap : filterMap.entrySet()) {
			List<EventSender> filtersToRemove = new ArrayList<>();
			for (Map.Entry<EventSender, FilterInfo> objectBasedFilters : eventBasedMap.getValue().entrySet()) {
				FilterInfo filters = objectBasedFilters.getValue();
				
				/**
				 * Removes the sender from the map if the time from the previous update exceeds the maximum age
				 */
				if (currentTime-filters.time > maximumAge) {
					filtersToRemove.add(objectBasedFilters.getKey());
					continue;
				}
				
				float values[] = new float[filters.filters.length];
				boolean outOfBounds = false;
				for (int i=0; i<filters.filters.length; ++i) {
					KalmanFilter curFilter = filters.filters[i];
					// Prediction runs on every tick whether or not a new measurement arrived, so
					// estimates keep moving between events.
					curFilter.predict(filterEstimate);
					final float estimate = (float)curFilter.getEstimate();
	
					// One value outside the range drops the whole sender. Filters before this
					// index have already been predicted on this tick.
					if (estimate<minimumValue || estimate>maximumValue) {
						outOfBounds = true;
						filtersToRemove.add(objectBasedFilters.getKey());
						break;
					}
					
					values[i] = estimate;
				}
				
				boolean minimumCorrectUpdatesTresholdMet = false;
				// With minimumCorrectUpdates 3, a sender's first filtered event goes out only
				// after its third raw event.
				if (filters.measurementCounter>=minimumCorrectUpdates) minimumCorrectUpdatesTresholdMet = true;
				
				if (!outOfBounds && minimumCorrectUpdatesTresholdMet) {
					// The sender is wrapped again so that output from different filtered providers
					// over the same raw sender stays distinct.
					Event curEvent = new Event(eventBasedMap.getKey(), values, currentTime, new FilterIdentifier(this, objectBasedFilters.getKey()));
					events.add(curEvent);
				}
			}
			
			// Removal waits until iteration over this type's map has finished.
			for (EventSender toRemove : filtersToRemove) {
				eventBasedMap.getValue().remove(toRemove);
			}
		}
		return events;
	}
	
	
	@Override
	protected boolean onStart() {
		// The timer is scheduled even when the raw provider fails to start, and that failure is
		// what gets returned.
		boolean result = rawEventProvider.start(this);
		
		timerTask = new TimerTask() {
			@Override
			public void run() {
				List<Event> events = getCurrentResults();
				callEventListeners(events);
			}
		};
		// The interval serves as both the first delay and the period. It is read only here, so
		// setCallbackInterval takes effect on the next start.
		TimingProvider.getInstance().setInterval(callbackInterval, callbackInterval, timerTask);
		
		return result;
	}

	@Override
	protected boolean onStop() {
		// The null check allows stop before any start.
		if (timerTask!=null) TimingProvider.getInstance().unsetTimerTask(timerTask);
		timerTask = null;
		return rawEventProvider.stop(this);
	}

	@Override
	public boolean supportsSensorType(EventType type) {
		return rawEventProvider.supportsSensorType(type);
	}

	@Override
	public int hashCode() {
		// Identity rests only on the raw provider, so two filtered providers over the same raw
		// provider are equal whatever their filter settings.
		return rawEventProvider.hashCode()+10;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		if (!rawEventProvider.equals(((FilteredEventProvider) obj).rawEventProvider)) return false;
		return true;
	}

	public EventProvider getRawEventProvider() {
		return rawEventProvider;
	}
	
	private KalmanFilter createKalmanFilter(double initialValue) {
		return new KalmanFilter(
				correctNoise,
				processNoise,
				initialValue,
				correctConstant,
				processConstant,
				controlSign,
				initialErrorCovariance);
	}
	
}
