package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsUtil.DsException;

/**
 * Thrown by the dialog layer when an input is not valid in the current role or state, when a
 * message lacks what a dialog needs (a tag, a Contact), or when the layer below fails.
 */
public class DsSipDialogException extends DsException
{
    /**
     * @param message the reason
     */
    public DsSipDialogException(String message)
    {
        super(message);
    }

    /**
     * @param message the reason
     * @param exception the exception that caused this one
     */
    public DsSipDialogException(String message, Exception exception)
    {
        super(message, exception);
    }
}
