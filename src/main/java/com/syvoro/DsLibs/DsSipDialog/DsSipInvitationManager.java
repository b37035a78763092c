package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Receives INVITEs and BYEs. A re-INVITE or BYE goes to its INVITE dialog (a tagged one with no
 * dialog gets 481, a BYE outside a dialog too); any other INVITE becomes a UAS DsSipInvitation
 * handed to the application's DsSipNewInvitationInterface.
 * <p>
 * This class is a singleton; the application makes it with getInstance(tm, nii).
 */
public class DsSipInvitationManager extends DsSipBasicDialogManager
{
    private static Logger m_cat = DsLog4j.callStateCat;
    private static DsSipInvitationManager m_instance;
    private static Object m_lock = new Object();
    /**
     * The INVITE dialogs of both roles; exists before any manager, as DsSipInvitation reads it.
     */
    private static DsSipDialogTable m_dialogTable = new DsSipDialogTable();

    private DsSipNewInvitationInterface m_nii;

    /**
     * Gets the invitation manager, creating it and registering it with the transaction manager
     * for INVITE and BYE on the first call; later calls return it and ignore their arguments.
     *
     * @param tm the transaction manager
     * @param nii receives each new incoming invitation
     */
    public static DsSipInvitationManager getInstance(DsSipTransactionManager tm, DsSipNewInvitationInterface nii)
        throws DsException
    {
        synchronized (m_lock) {
            if (m_instance == null) {
                DsSipInvitationManager manager = new DsSipInvitationManager(nii);
                tm.setRequestInterface(manager, DsSipConstants.BS_INVITE.toString());
                tm.setRequestInterface(manager, DsSipConstants.BS_BYE.toString());
                m_instance = manager;
            }
        }
        return m_instance;
    }

    private DsSipInvitationManager(DsSipNewInvitationInterface nii)
    {
        m_nii = nii;
    }

    /**
     * @return the table of INVITE dialogs of both roles
     */
    public static DsSipDialogTable getDialogTable()
    {
        return m_dialogTable;
    }

    /**
     * @return BS_INVITE
     */
    public DsByteString getMethod()
    {
        return DsSipConstants.BS_INVITE;
    }

    /**
     * @return the table of INVITE dialogs
     */
    public DsSipDialogTable getDialogs()
    {
        return m_dialogTable;
    }

    /**
     * An INVITE outside an INVITE dialog becomes a new invitation for the application (on the
     * given dialog state when it came within another dialog); anything else is answered 481.
     */
    public void request(DsSipServerTransaction serverTransaction, DsSipDialogState dialogState)
    {
        try {
            if (serverTransaction.getRequest().getMethodID() != DsSipConstants.INVITE) {
                serverTransaction.sendResponse(481);
                return;
            }
            DsSipInvitation invitation = (dialogState == null) ?
                new DsSipInvitation(serverTransaction) :
                new DsSipInvitation(serverTransaction, dialogState);
            if (m_cat.isEnabledFor(Level.INFO))
                m_cat.info("new incoming invitation, dialog state: " + dialogState);
            m_nii.invitation(invitation);
        } catch (Exception exc) {
            if (m_cat.isEnabledFor(Level.WARN))
                m_cat.warn("error handling a request outside an INVITE dialog", exc);
        }
    }
}
