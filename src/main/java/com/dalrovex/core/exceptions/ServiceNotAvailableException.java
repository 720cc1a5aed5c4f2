/*
 * Unchecked exception naming a service that is not available, with the name put into its message.
 */
package com.dalrovex.core.exceptions;

public class ServiceNotAvailableException extends RuntimeException {

    private static final long serialVersionUID = 6785177084495297857L;
    private String service;

    public ServiceNotAvailableException(String service) {
	this.service = service;
    }

    /**
     * The text is built on each call; a null service name appears as "null".
     */
    @Override
    public String getMessage() {
	return "Service " + service + " is not available";
    }

}
