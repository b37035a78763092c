package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransactionInterface;
import com.syvoro.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipAckMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipCancelMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipContactHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipInviteMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;
import com.syvoro.DsLibs.DsUtil.DsUnitOfWork;
import com.syvoro.DsLibs.DsUtil.DsWorkQueue;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * One dialog made by an INVITE (RFC 3261 12, 13), early or confirmed, of either role.
 * <p>
 * DsSipInvitation makes it from a tagged response (received on the UAC, sent on the UAS) and
 * enters it in DsSipInvitationManager.getDialogTable(). The UAC ACKs the 2xx with sendAck;
 * either side ends the call with terminate (BYE). Requests received in the dialog come through
 * the invitation manager to request(st): a BYE is answered 200 and reported, a re-INVITE becomes
 * a UAS DsSipReinvitation handed to the application (491 while another re-INVITE is pending).
 * reinvite starts a UAC DsSipReinvitation. Events reach the DsSipInviteDialogInterface on the
 * DIALOG_CALLBACK queue.
 */
public class DsSipInviteDialog implements DsSipDialog
{
    private static Logger m_cat = DsLog4j.callStateCat;
    private static DsWorkQueue m_callbackQueue = DsSipInvitation.getCallbackQueue();
    private static DsSipDialogTable m_dialogTable = DsSipInvitationManager.getDialogTable();

    private DsSipRole m_role;
    private DsSipDialogState m_state;
    private DsSipInviteDialogInterface m_dialogI;
    private DsSipReinvitationInterface m_reinviteI;
    /**
     * The 2xx that confirmed this dialog; null while it is early.
     */
    private DsSipResponse m_finalResponse;
    /**
     * UAC: the INVITE transaction whose 2xx is ACKed.
     */
    private DsSipClientTransaction m_ct;
    private DsSipAckMessage m_ack;
    /**
     * Set while a re-INVITE of either role is not completed.
     */
    private boolean m_reinvitePending;
    private boolean m_terminated;
    private TransactionInterfaces m_transactionInterfaces;

    /**
     * Makes the UAC dialog of a tagged response received to the invitation's INVITE.
     */
    static DsSipInviteDialog createInviteDialog(DsSipInvitation invitation, DsSipClientTransaction ct,
        DsSipResponse response, DsSipInviteDialogInterface dialogI, DsSipReinvitationInterface reinviteI)
        throws DsSipDialogException
    {
        DsSipInviteDialog dialog = new DsSipInviteDialog(invitation, response, dialogI, reinviteI);
        dialog.m_ct = ct;
        return dialog;
    }

    /**
     * Makes the UAS dialog of a tagged response sent to the invitation's INVITE.
     */
    static DsSipInviteDialog createInviteDialog(DsSipInvitation invitation, DsSipServerTransaction st,
        DsSipResponse response, DsSipInviteDialogInterface dialogI, DsSipReinvitationInterface reinviteI)
        throws DsSipDialogException
    {
        return new DsSipInviteDialog(invitation, response, dialogI, reinviteI);
    }

    /**
     * A dialog state not created yet (in its initial state 1, or let go by a hangup() before any
     * dialog) is copied and created from the response, so each To tag gets a state of its own;
     * an existing dialog's state is shared.
     */
    private DsSipInviteDialog(DsSipInvitation invitation, DsSipResponse response,
        DsSipInviteDialogInterface dialogI, DsSipReinvitationInterface reinviteI) throws DsSipDialogException
    {
        m_role = invitation.getRole();
        DsSipDialogState state = invitation.getDialogState();
        if (state.getKey() == null) {
            m_state = state.copy();
            m_state.create(response);
        } else {
            m_state = state;
            m_state.addReference();
        }
        if (response.getResponseClass() == 2)
            m_finalResponse = response;
        m_dialogI = dialogI;
        m_reinviteI = reinviteI;
        if (m_cat.isEnabledFor(Level.INFO))
            m_cat.info(m_role + " INVITE dialog created: " + getKey());
    }

    /**
     * Handles a BYE (answered 200; the dialog ends and terminated is called back) or a re-INVITE
     * (handed to the application as a UAS DsSipReinvitation, or answered 491 while another
     * re-INVITE is pending) received in this dialog. An out-of-order request gets 500.
     */
    public void request(DsSipServerTransaction st) throws DsException, IOException
    {
        DsSipRequest request = st.getRequest();
        int method = request.getMethodID();
        synchronized (this) {
            if (method == DsSipConstants.INVITE && m_reinvitePending) {
                st.sendResponse(491);
                return;
            }
            if (m_state.check(request, method == DsSipConstants.INVITE) == DsSipDialogState.OUT_OF_ORDER) {
                st.sendResponse(500);
                return;
            }
            if (method == DsSipConstants.BYE) {
                st.sendResponse(200);
                end();
                new Callback(Callback.CB_TERMINATED, request).call();
            } else if (method == DsSipConstants.INVITE) {
                DsSipReinvitation reinvitation = DsSipReinvitation.createReinvitation(st, this, m_reinviteI);
                m_reinvitePending = true;
                new Callback(Callback.CB_REINVITED, reinvitation).call();
            }
        }
    }

    /**
     * UAC: creates the ACK to the 2xx that confirmed this dialog, addressed by the route set.
     *
     * @param body the body of the ACK, or null
     * @param type the Content-Type of the body, or null
     */
    public synchronized DsSipAckMessage createAck(byte[] body, DsByteString type) throws DsSipDialogException
    {
        if (m_role != DsSipRole.UAC || m_finalResponse == null)
            throw new DsSipDialogException("ACK only for a UAC dialog confirmed by a 2xx");
        DsSipAckMessage ack = new DsSipAckMessage(m_finalResponse, body, type);
        m_state.setRoute(ack);
        return ack;
    }

    /**
     * UAC: sends the ACK to the 2xx that confirmed this dialog (once; a retransmitted 2xx is
     * ACKed again with it).
     *
     * @param ack the ACK, or null to create one
     */
    public synchronized void sendAck(DsSipAckMessage ack) throws DsSipDialogException, IOException
    {
        if (m_ack != null)
            throw new DsSipDialogException("2xx already ACKed");
        if (ack == null)
            ack = createAck(null, null);
        m_ack = ack;
        try {
            m_ct.ack(ack);
        } catch (DsException exc) {
            throw new DsSipDialogException("error sending the ACK", exc);
        }
    }

    /**
     * Ends the dialog with a BYE (on a UAC dialog whose 2xx is not ACKed yet, the ACK is sent
     * first); the dialog leaves the dialog table at once.
     *
     * @param bye the BYE, made with createSubsequentRequest, or null to create one
     */
    public void terminate(DsSipRequest bye) throws DsSipDialogException, IOException
    {
        terminate(bye, null);
    }

    /**
     * As terminate(bye), the BYE's transaction events going to the given interface.
     *
     * @param bye the BYE, made with createSubsequentRequest, or null to create one
     * @param byeI receives the BYE's responses, timeout or transport error; null: only logged
     */
    public synchronized void terminate(DsSipRequest bye, DsSipClientTransactionInterface byeI)
        throws DsSipDialogException, IOException
    {
        if (m_terminated)
            throw new DsSipDialogException("dialog already terminated");
        if (m_role == DsSipRole.UAC && m_finalResponse != null && m_ack == null)
            sendAck(null);
        if (bye == null)
            bye = createSubsequentRequest(DsSipConstants.BS_BYE);
        end();
        sendBye(bye, byeI);
    }

    // starts the BYE's client transaction
    private void sendBye(DsSipRequest bye, DsSipClientTransactionInterface byeI)
        throws DsSipDialogException, IOException
    {
        try {
            DsSipTransactionManager.getTransactionManager().startClientTransaction(bye,
                DsSipDialogDefaults.getClientTransportInfo(), (byeI != null) ? byeI : new ByeInterface());
        } catch (DsException exc) {
            throw new DsSipDialogException("error sending BYE", exc);
        }
    }

    /**
     * Creates an outgoing re-invitation; the application starts it. One re-INVITE at a time.
     *
     * @param invite the re-INVITE (prepared here with this dialog's fields), or null to create one
     * @return the UAC re-invitation
     */
    public synchronized DsSipReinvitation reinvite(DsSipInviteMessage invite) throws DsSipDialogException, IOException
    {
        if (m_terminated)
            throw new DsSipDialogException("dialog terminated");
        if (m_reinvitePending)
            throw new DsSipDialogException("a re-INVITE is pending");
        if (invite == null) {
            invite = (DsSipInviteMessage) createSubsequentRequest(DsSipConstants.BS_INVITE);
        } else {
            m_state.prepareSubsequentRequest(invite);
            if (invite.getHeader(DsSipConstants.CONTACT) == null && getContactHeader() != null)
                invite.addHeader((DsSipContactHeader) getContactHeader().clone());
        }
        DsSipReinvitation reinvitation = DsSipReinvitation.createReinvitation(invite, this, m_reinviteI);
        m_reinvitePending = true;
        return reinvitation;
    }

    /**
     * The pending re-INVITE ended without changing the dialog.
     *
     * @param failed true when it failed (timeout, transport error, send error)
     */
    public synchronized void reinviteCompleted(boolean failed)
    {
        m_reinvitePending = false;
        if (m_cat.isEnabledFor(Level.INFO))
            m_cat.info("re-INVITE completed, failed = " + failed + ": " + getKey());
    }

    /**
     * UAS: the 2xx to the re-INVITE was ACKed; its Contact becomes the local contact.
     */
    public synchronized void reinviteCompleted(DsSipContactHeader contact)
    {
        m_reinvitePending = false;
        if (contact != null)
            m_state.setLocalContact(contact);
    }

    /**
     * UAC: the 2xx to the re-INVITE was ACKed; the re-INVITE's Contact becomes the local contact,
     * the Contact of the 2xx the remote target.
     */
    public synchronized void reinviteCompleted(DsSipContactHeader contact, DsSipResponse response)
    {
        reinviteCompleted(contact);
        m_state.refreshTarget(response);
    }

    /**
     * @return the local Contact of this dialog, else the default Contact
     */
    public DsSipContactHeader getContactHeader()
    {
        DsSipContactHeader contact = m_state.getLocalContact();
        return (contact != null) ? contact : DsSipDialogDefaults.getContactHeader();
    }

    /**
     * @return the dialog state this dialog works on, shared with its re-invitations
     */
    public DsSipDialogState getDialogState()
    {
        return m_state;
    }

    /**
     * @return the key of this dialog (Call-ID, local tag, remote tag), under which it is in the
     * dialog table
     */
    public DsSipDialogKey getKey()
    {
        return m_state.getKey();
    }

    /**
     * @return the 2xx that confirmed this dialog, or null while it is early
     */
    public synchronized DsSipResponse getFinalResponse()
    {
        return m_finalResponse;
    }

    synchronized boolean isTerminated()
    {
        return m_terminated;
    }

    /**
     * Creates a request of the method within this dialog, with its next CSeq.
     *
     * @param method the method name, e.g. BS_BYE
     */
    public DsSipRequest createSubsequentRequest(DsByteString method) throws DsSipDialogException
    {
        return m_state.createSubsequentRequest(method);
    }

    /**
     * Sets this dialog's Call-ID, tags, next CSeq, Request-URI and route set on the request.
     *
     * @param request the request to send within this dialog
     */
    public void prepareSubsequentRequest(DsSipRequest request) throws DsSipDialogException
    {
        m_state.prepareSubsequentRequest(request);
    }

    TransactionInterfaces getTransactionInterfaces()
    {
        synchronized (this) {
            if (m_transactionInterfaces == null)
                m_transactionInterfaces = new TransactionInterfaces();
            return m_transactionInterfaces;
        }
    }

    // leaves the dialog table and drops this dialog's reference on the state
    private void end()
    {
        if (m_terminated)
            return;
        m_terminated = true;
        synchronized (m_dialogTable) {
            if (m_dialogTable.get(getKey()) == this)
                m_dialogTable.remove(getKey());
        }
        m_state.removeReference();
    }

    /**
     * The INVITE transaction events the invitation passes on to this dialog.
     */
    class TransactionInterfaces implements DsSipClientTransactionInterface, DsSipServerTransactionInterface
    {
        public void provisionalResponse(DsSipClientTransaction ct, DsSipResponse response)
        {
            synchronized (DsSipInviteDialog.this) {
                if (!m_terminated && m_finalResponse == null)
                    new Callback(Callback.CB_PROCEEDING, response).call();
            }
        }

        /**
         * A 2xx confirms the early dialog (a repeated one is ACKed again); any other final
         * response ends it. A 2xx to a dialog already ended is ACKed (RFC 3261 13.2.2.4) and
         * the dialog ended again with a BYE.
         */
        public void finalResponse(DsSipClientTransaction ct, DsSipResponse response)
        {
            synchronized (DsSipInviteDialog.this) {
                try {
                    if (m_terminated) {
                        if (response.getResponseClass() == 2 && m_ack == null) {
                            m_finalResponse = response;
                            m_ct = ct;
                            m_state.refreshTarget(response);
                            sendAck(null);
                            sendBye(createSubsequentRequest(DsSipConstants.BS_BYE), null);
                        }
                        return;
                    }
                    if (response.getResponseClass() != 2) {
                        end();
                    } else if (m_finalResponse == null) {
                        m_finalResponse = response;
                        m_ct = ct;
                        m_state.create(response);
                        new Callback(Callback.CB_ACCEPTED, response).call();
                    } else if (m_ack != null) {
                        ct.ack(m_ack);
                    }
                } catch (Exception exc) {
                    if (m_cat.isEnabledFor(Level.WARN))
                        m_cat.warn("error handling a final response in dialog " + getKey(), exc);
                }
            }
        }

        public void timeOut(DsSipClientTransaction ct)
        {
        }

        public void icmpError(DsSipClientTransaction ct)
        {
        }

        /**
         * Reported only for a dialog made by a 2xx, not for the ACK to a 487 after a CANCEL.
         */
        public void ack(DsSipServerTransaction st, DsSipAckMessage ack)
        {
            if (m_finalResponse != null)
                new Callback(Callback.CB_ACK, ack).call();
        }

        public void cancel(DsSipServerTransaction st, DsSipCancelMessage cancel)
        {
            synchronized (DsSipInviteDialog.this) {
                end();
            }
        }

        public void timeOut(DsSipServerTransaction st)
        {
            new Callback(Callback.CB_TIMEOUT, null).call();
        }

        public void icmpError(DsSipServerTransaction st)
        {
            new Callback(Callback.CB_TIMEOUT, null).call();
        }
    }

    /**
     * The responses to a BYE need no action.
     */
    private static class ByeInterface implements DsSipClientTransactionInterface
    {
        public void provisionalResponse(DsSipClientTransaction ct, DsSipResponse response)
        {
        }

        public void finalResponse(DsSipClientTransaction ct, DsSipResponse response)
        {
            if (m_cat.isEnabledFor(Level.INFO))
                m_cat.info("BYE answered " + response.getStatusCode());
        }

        public void timeOut(DsSipClientTransaction ct)
        {
            if (m_cat.isEnabledFor(Level.INFO))
                m_cat.info("BYE timed out");
        }

        public void icmpError(DsSipClientTransaction ct)
        {
            if (m_cat.isEnabledFor(Level.INFO))
                m_cat.info("BYE could not be sent");
        }
    }

    /**
     * A dialog callback, run on the DIALOG_CALLBACK queue; the interface is read when it runs.
     */
    private final class Callback implements DsUnitOfWork
    {
        static final int CB_PROCEEDING = 0;
        static final int CB_ACCEPTED = 1;
        static final int CB_ACK = 2;
        static final int CB_REINVITED = 3;
        static final int CB_TERMINATED = 4;
        static final int CB_TIMEOUT = 5;

        private int m_type;
        private Object m_arg;

        Callback(int type, Object arg)
        {
            m_type = type;
            m_arg = arg;
        }

        void call()
        {
            m_callbackQueue.nqueue(this);
        }

        public void run()
        {
            process();
        }

        public void process()
        {
            DsSipInviteDialogInterface dialogI = m_dialogI;
            if (dialogI == null)
                return;
            switch (m_type) {
                case CB_PROCEEDING:
                    dialogI.proceeding(DsSipInviteDialog.this, (DsSipResponse) m_arg);
                    break;
                case CB_ACCEPTED:
                    dialogI.accepted(DsSipInviteDialog.this, (DsSipResponse) m_arg);
                    break;
                case CB_ACK:
                    dialogI.ack(DsSipInviteDialog.this, (DsSipAckMessage) m_arg);
                    break;
                case CB_REINVITED:
                    dialogI.reinvited(DsSipInviteDialog.this, (DsSipReinvitation) m_arg);
                    break;
                case CB_TERMINATED:
                    dialogI.terminated(DsSipInviteDialog.this, (DsSipRequest) m_arg);
                    break;
                case CB_TIMEOUT:
                    dialogI.timeOut(DsSipInviteDialog.this);
                    break;
            }
        }

        public void abort()
        {
        }
    }

    /**
     * The dialog interface DsSipInvitation.hangup() puts in place: it absorbs the callbacks and
     * ends a dialog that is still confirmed or times out; the replaced interface still hears of
     * a BYE received.
     */
    static class Hangup implements DsSipInviteDialogInterface
    {
        private DsSipInviteDialogInterface m_replaced;

        Hangup(DsSipInviteDialogInterface replaced)
        {
            m_replaced = replaced;
        }

        public void proceeding(DsSipInviteDialog dialog, DsSipResponse response)
        {
        }

        public void accepted(DsSipInviteDialog dialog, DsSipResponse response)
        {
            end(dialog);
        }

        public void ack(DsSipInviteDialog dialog, DsSipAckMessage ack)
        {
        }

        public void reinvited(DsSipInviteDialog dialog, DsSipReinvitation reinvitation)
        {
        }

        public void terminated(DsSipInviteDialog dialog, DsSipRequest bye)
        {
            if (m_replaced != null)
                m_replaced.terminated(dialog, bye);
        }

        public void timeOut(DsSipInviteDialog dialog)
        {
            end(dialog);
        }

        private void end(DsSipInviteDialog dialog)
        {
            try {
                if (!dialog.isTerminated())
                    dialog.terminate(null);
            } catch (Exception exc) {
                if (m_cat.isEnabledFor(Level.WARN))
                    m_cat.warn("error terminating dialog after hangup", exc);
            }
        }
    }
}
