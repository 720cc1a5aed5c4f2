/*
 * Receives each batch of proximity events the engine produces per measurement round.
 */
package com.dalrovex.proximity;

import java.util.List;

public interface MovinProximityListener {
    public void onProximityUpdate(List<MovinProximityEvent> proximityEvents);
}
