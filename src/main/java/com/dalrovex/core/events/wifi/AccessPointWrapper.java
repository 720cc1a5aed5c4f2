/*
 * Lets an AccessPoint act as an EventSender. Sender identity, equality and hashing all come from
 * the wrapped access point, so wrappers of equal access points are interchangeable as keys.
 */
package com.dalrovex.core.events.wifi;

import com.dalrovex.core.data.measurement.AccessPoint;
import com.dalrovex.core.events.EventSender;

public class AccessPointWrapper implements EventSender {
    private AccessPoint ap;

    public AccessPointWrapper(AccessPoint ap) {
        this.ap = ap;
    }

    @Override
    public Object getSender() {
        return ap;
    }
    
    /**
     * Dereferences ap, so both this and equals need a non-null access point.
     */
    @Override
    public int hashCode() {
        return ap.hashCode();
    }
    
    @Override
    public boolean equals(Object other) {
        if(!(other instanceof AccessPointWrapper)) return false;
        return ap.equals(((AccessPointWrapper)other).ap);
    }
}
