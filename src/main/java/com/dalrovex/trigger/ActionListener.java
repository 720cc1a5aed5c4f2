/*
 * Callback that receives one untyped payload when an action fires.
 */
package com.dalrovex.trigger;

public interface ActionListener {
    void actionPerformed(Object userData);
}
