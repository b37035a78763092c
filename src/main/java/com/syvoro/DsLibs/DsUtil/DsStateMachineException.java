package com.syvoro.DsLibs.DsUtil;

/**
 * The state machine throws this exception for any state machine error.
 */
public class DsStateMachineException extends DsException {

    /**
     *  @param message the message to be passed to the exception
     */
    public DsStateMachineException(String message) {
	super(message);
    }
    /**
     *  @param exception the exception to be passed to the exception
     */
    public DsStateMachineException(Exception exception) {
	super(exception);
    }
    /**
     *  @param message the message to be passed to the exception
     *  @param exception the exception to be passed to the exception
     */
    public DsStateMachineException(String message, Exception exception) {
	super(message, exception);
    }
};
