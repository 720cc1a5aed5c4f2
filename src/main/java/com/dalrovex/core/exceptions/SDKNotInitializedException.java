/*
 * Unchecked exception with a fixed message for use before initialization has finished.
 */
package com.dalrovex.core.exceptions;

public class SDKNotInitializedException extends RuntimeException {

    private static final long serialVersionUID = 7842917608042684746L;

    /**
     * The message comes only from this override, since no text is passed to the superclass.
     */
    @Override
    public String getMessage() {
	return "SDK is not yet initialized";
    }

}
