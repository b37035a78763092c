package com.syvoro.DsLibs.DsUtil;

/**
 * The base of the exceptions the stack throws.
 */
public class DsException extends Exception {

    /**
     *  @param message the message to be passed to the exception
     */
    public DsException(String message) {
	super(message);
    }
    /**
     *  @param exception the exception that caused this one
     */
    public DsException(Exception exception) {
	super(exception);
    }
    /**
     *  @param message the message to be passed to the exception
     *  @param exception the exception that caused this one
     */
    public DsException(String message, Exception exception) {
	super(message, exception);
    }
}
