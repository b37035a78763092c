package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsUtil.DsException;

import java.io.IOException;

/**
 * A dialog of some usage (INVITE, SUBSCRIBE) built on a DsSipDialogState. The dialog managers
 * keep dialogs in a DsSipDialogTable under getKey() and hand them the requests received in them.
 */
public interface DsSipDialog
{
    /**
     * Handles a request received within this dialog; the dialog answers it.
     *
     * @param transaction the server transaction holding the request
     */
    public void request(DsSipServerTransaction transaction) throws DsException, IOException;

    /**
     * @return the dialog state (tags, route set, CSeqs) this dialog works on
     */
    public DsSipDialogState getDialogState();

    /**
     * Creates a request of the given method to send within this dialog.
     *
     * @param method the method name, e.g. BS_BYE
     * @return the new request, of the message class of its method
     */
    public DsSipRequest createSubsequentRequest(DsByteString method) throws DsSipDialogException;

    /**
     * Sets the Request-URI, Call-ID, tags, next CSeq and route set of this dialog on the request.
     *
     * @param request the request to send within this dialog
     */
    public void prepareSubsequentRequest(DsSipRequest request) throws DsSipDialogException;

    /**
     * @return the key this dialog is registered under
     */
    public DsSipDialogKey getKey();
}
