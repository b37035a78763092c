package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsSipLlApi.DsSipRequestInterface;
import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsUtil.DsLog4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Routes received requests of the methods a manager is registered for to the dialogs of its
 * table. A subclass names its table and handles the requests no dialog of it takes.
 */
public abstract class DsSipBasicDialogManager implements DsSipRequestInterface
{
    private static Logger m_cat = DsLog4j.dialogCat;

    /**
     * @return the method this manager handles requests of
     */
    public abstract DsByteString getMethod();

    /**
     * @return the table of this manager's dialogs
     */
    public abstract DsSipDialogTable getDialogs();

    /**
     * Handles a request that no dialog of this manager's table matched.
     *
     * @param serverTransaction the transaction holding the request
     * @param dialogState the state of another usage's dialog the request was received in, or null
     * for a request outside any dialog
     */
    public abstract void request(DsSipServerTransaction serverTransaction, DsSipDialogState dialogState);

    /**
     * Hands the request to the dialog of this manager's table found by its key; else to
     * request(st, state) when a dialog state of another usage has that key; else answers 481 to a
     * request with a To tag and hands one without to request(st, null).
     *
     * @param serverTransaction the transaction holding the request
     */
    public void request(DsSipServerTransaction serverTransaction)
    {
        DsSipRequest request = serverTransaction.getRequest();
        DsSipDialogKey key = null;
        try {
            key = DsSipDialogState.createKey(request);
        } catch (DsSipDialogException exc) {
            if (m_cat.isEnabledFor(Level.WARN))
                m_cat.warn("error creating the dialog key of a request", exc);
        }
        DsSipDialog dialog = getDialogs().get(key);
        try {
            if (dialog != null) {
                dialog.request(serverTransaction);
                return;
            }
            DsSipDialogState state = DsSipDialogState.get(key);
            if (state != null) {
                request(serverTransaction, state);
            } else if (request.getToTag() != null) {
                if (m_cat.isEnabledFor(Level.INFO))
                    m_cat.info("no dialog for " + key + ", answering 481");
                serverTransaction.sendResponse(481);
            } else {
                request(serverTransaction, null);
            }
        } catch (Exception exc) {
            if (m_cat.isEnabledFor(Level.WARN))
                m_cat.warn("error handling a " + request.getMethod() + " request", exc);
        }
    }
}
