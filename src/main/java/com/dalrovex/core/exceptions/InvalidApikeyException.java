/*
 * Unchecked exception naming an API key that was rejected, with the key put into its message.
 */
package com.dalrovex.core.exceptions;

public class InvalidApikeyException extends RuntimeException {
	
    private static final long serialVersionUID = -3336212495743101180L;    
    private String apikey;
    
    public InvalidApikeyException(String apikey) {        
        this.apikey = apikey;
    }

    /**
     * The text is built on each call; a null key appears as "null", for example "Apikey null is
     * invalid.".
     */
    @Override
    public String getMessage() {
        return "Apikey " + apikey + " is invalid.";
    }

}
