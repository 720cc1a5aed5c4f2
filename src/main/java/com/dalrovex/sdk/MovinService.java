/*
 * Names the SDK services and maps the server's service strings onto them. fromString compares
 * case-insensitively against each constant's value and falls back to UNDEFINED.
 */
package com.dalrovex.sdk;

import java.util.Locale;

public enum MovinService {
    PROXIMITY("proximity"),
    TRIGGER("trigger"),
    TURN_BY_TURN("turnbyturn"),
    POSITIONING("positioning"),
    UNDEFINED("undefined");
    
    private final String service;
    
    private MovinService(String value) {
        service = value;
    }
    
    /**
     * Overloads rather than overrides Object.equals; a null value throws NullPointerException, and
     * Locale.ENGLISH keeps the case folding the same on every device locale.
     */
    public boolean equals(String value) {
        if (service.toLowerCase(Locale.ENGLISH).equals(value.toLowerCase(Locale.ENGLISH))) {
            return true;
        }
        
        return false;
    }
    
    public static MovinService fromString(String value) {
        for (MovinService curService : MovinService.values()) {
            if (curService.equals(value)) {
                return curService;
            }
        }
        
        return MovinService.UNDEFINED;
    }
}
