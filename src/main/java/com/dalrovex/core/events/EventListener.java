package com.dalrovex.core.events;

import java.util.List;

/**
 * Receives the events of the providers it is started on.
 */
public interface EventListener {
    void onEvent(List<Event> events);
}
