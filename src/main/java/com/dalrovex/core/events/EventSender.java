package com.dalrovex.core.events;

/**
 * Events carry a sender that gets used as a key in collections, so implementations must define
 * equality consistently with hashCode.
 */
public interface EventSender {

    Object getSender();

    // Implement to be able to put sender in collections...
    int hashCode();
    boolean equals(Object o);
}
