/*
 * Unchecked exception naming a customer that was rejected, with the name put into its message.
 */
package com.dalrovex.core.exceptions;

public class InvalidCustomerException extends RuntimeException {
	
    private static final long serialVersionUID = -1225319271316240079L;    
    private String customer;
    
    public InvalidCustomerException(String customer) {        
        this.customer = customer;
    }

    /**
     * The text is built on each call; a null customer appears as "null", for example "Customer
     * null is invalid.".
     */
    @Override
    public String getMessage() {
        return "Customer " + customer + " is invalid.";
    }

}
