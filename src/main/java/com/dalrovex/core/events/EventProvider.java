/*
 * Shares one underlying source among many listeners. start registers a listener and starts the
 * source on first use, and stop removes it and halts the source when none remain. Subclasses push
 * data out through callEventListeners.
 */
package com.dalrovex.core.events;

import com.dalrovex.core.utils.logger.Logger;
import com.dalrovex.core.utils.logger.LoggerFactory;
import com.dalrovex.sdk.MovinSDK;
import com.dalrovex.sdk.MovinService;

import java.util.ArrayList;
import java.util.List;

public abstract class EventProvider {

    private static final Logger logger = LoggerFactory.getLogger(EventProvider.class);
    private List<EventListener> eventListeners = new ArrayList<>();
    /**
     * Volatile so started() can read it without taking the lock that start and stop hold.
     */
    private volatile boolean started = false;

    public final synchronized boolean start(EventListener eventListener) {
        MovinSDK.performChecks(MovinService.UNDEFINED);
        if (!isAdded(eventListener)) {
            eventListeners.add(eventListener);
        }
        else {
            logger.info("Did not add an listener for it is already added: {}", eventListener.getClass().getSimpleName());
        }
        // The result of onStart becomes the state, so a failed start leaves started false and the
        // next start call tries again.
        if (!started) {
            started = onStart();
        }
        return started;
    }

    public synchronized boolean stop(EventListener eventListener) {
        // Removes only the first identical listener found from the end; an unknown listener
        // changes nothing.
        for (int i = eventListeners.size() - 1; i >= 0; i--) {
            if (eventListeners.get(i) == eventListener) {
                eventListeners.remove(i);
                break;
            }
        }
        if (started && eventListeners.size() == 0) {
            this.onStop();
            started  = false;
        }
        return true;
    }

    public boolean started() {
        return started;
    }

    public synchronized void callEventListeners(List<Event> eventList) {
        for(EventListener eventListener : eventListeners) {
            eventListener.onEvent(eventList);
        }
    }

    public abstract boolean supportsSensorType(EventType eventType);

    protected abstract boolean onStart();
    protected abstract boolean onStop();

    private boolean isAdded(EventListener eventListener) {
        for(EventListener li : eventListeners) {
            if (li == eventListener) return true;
        }
        return false;
    }
}
