/*
 * Turns orientation events into heading events. Starting or stopping this provider subscribes or
 * unsubscribes it on the orientation provider it was built with, which the constructor accepts
 * only if it reports orientation support. Each incoming batch is republished as one-value HEADING
 * events sent by this object. Equality and hash code treat every instance as the same.
 */
package com.dalrovex.core.events.heading;

import com.dalrovex.core.events.Event;
import com.dalrovex.core.events.EventListener;
import com.dalrovex.core.events.EventProvider;
import com.dalrovex.core.events.EventSender;
import com.dalrovex.core.events.EventType;
import com.dalrovex.core.utils.TimingProvider;
import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class HeadingCalculator extends EventProvider implements EventListener, EventSender
{

    private static final Logger logger = LoggerFactory.getLogger(HeadingCalculator.class);

    /**
     * Keeps track of the orientation calculator
     */
    private EventProvider orientationCalculator;

    /**
     * Constructs a calculator for heading events
     * @param orientationCalculator the provider of orientation events
     * @throws Exception if the sensor provided does not support orientation events
     */
    public HeadingCalculator(EventProvider orientationCalculator) throws Exception {
        super();

        if(!orientationCalculator.supportsSensorType(EventType.ORIENTATION))
        {
            logger.error("The given sensor does not support orientation events");
            throw new Exception("Sensor does not support orientation events");
        }

        this.orientationCalculator = orientationCalculator;
    }

    @Override
    protected boolean onStart() {
        return orientationCalculator.start(this);
    }

    @Override
    protected boolean onStop() {
        return orientationCalculator.stop(this);
    }

    @Override
    public boolean supportsSensorType(EventType type)
    {
        if (type == EventType.HEADING)
            return true;

        return false;
    }

    @Override
    public int hashCode() {
        // A fixed value keeps the hash consistent with equals, which holds for any two instances
        // of this class.
        return 99884747;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        return true;
    }

    @Override
    public void onEvent(List<Event> events)
    {
        ArrayList<Event> eventsToCall = new ArrayList<>();
        for (Event event : events) {

            // Events are not checked by type; each becomes a heading of its first value, so an
            // empty values array throws. The timestamp is the current time, not the source
            // event's.
            eventsToCall.add(new Event(EventType.HEADING, new float[]{event.values[0]}, TimingProvider.getInstance().getTime(), this));
        }

        // Listeners are called once per batch, even when the batch is empty.
        callEventListeners(eventsToCall);
    }

    @Override
    public Object getSender()
    {
        return this;
    }
}
