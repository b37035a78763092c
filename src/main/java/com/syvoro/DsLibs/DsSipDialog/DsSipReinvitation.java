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
import com.syvoro.DsLibs.DsSipObject.DsSipMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipParser.DsSipParserException;
import com.syvoro.DsLibs.DsSipParser.DsSipParserListenerException;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;
import com.syvoro.DsLibs.DsUtil.DsUnitOfWork;
import com.syvoro.DsLibs.DsUtil.DsWorkQueue;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Represents a re-invitation within an INVITE dialog.  A re-invitation is similar
 * to an invitation, but does not constitute a valid dialog & so DsSipReinvitation
 * doesn't extend DsSipInvitation or implement DsSipInvitationInterface.<P>
 *
 * Re-invitations are created by a call to {@link DsSipInviteDialog#reinvite
 * DsSipInviteDialog.reinvite()}.<BR><BR>
 *
 * The application registers a DsSipReinvitationInterface to receive callbacks.
 * When the application registers a callback interface DsSipReinvitation sends
 * the following:
 * <UL>
 * <LI>The re-INVITE response (provisional or final)</LI>
 * <LI>The re-INVITE ACK.</LI>
 * </UL>
 * Callbacks are performed that reflect the state of the re-INVITE.
 *
 * @see DsSipReinvitationInterface
 * @see DsSipInviteDialog
 */

public class DsSipReinvitation
{
    /**
     * Callbacks run on the queue shared with DsSipInvitation, not on the transaction layer's
     * thread, so an application callback cannot stall the lower level.
     */
    private static DsWorkQueue m_callbackQueue = DsSipInvitation.getCallbackQueue();

    private static Logger m_cat = DsLog4j.callStateCat;

    private DsSipInviteMessage m_invite;
    private DsSipResponse m_finalResponse;
    private DsSipAckMessage m_ack;
    private DsSipClientTransaction m_ct;
    private DsSipServerTransaction m_st;
    private DsSipInviteDialog m_dialog;
    private DsSipRole m_role;
    /**
     * Set once the re-invitation can make no more progress: after completion, CANCEL, timeout,
     * ICMP error or a failed send. Most inputs are refused after it is set.
     */
    private boolean m_terminated;
    /**
     * Set only by a provisional response that comes before any final one. CANCEL is refused until
     * it is true.
     */
    private boolean m_provisional;
    private boolean m_started;

    // input identifiers
    private static final int IN_START = 0;
    private static final int IN_CREATE_CANCEL = 1;
    private static final int IN_CANCEL = 2;
    private static final int IN_CREATE_RESPONSE = 3;
    private static final int IN_ANSWER = 4;
    private static final int IN_CREATE_ACK = 5;
    private static final int IN_SEND_ACK = 6;
    /**
     * Sizes m_inDescs, so it must stay one more than the highest input id.
     */
    private static final int NUM_IN = 7;

    private TransactionInterfaces m_transactionInterfaces;

    // input descriptions
    private static final String m_inDescs[] = new String[NUM_IN];
    static {
	m_inDescs[IN_START] = "IN_START";
	m_inDescs[IN_CREATE_CANCEL] = "IN_CREATE_CANCEL";
	m_inDescs[IN_CANCEL] = "IN_CANCEL";
	m_inDescs[IN_CREATE_RESPONSE] = "IN_CREATE_RESPONSE";
	m_inDescs[IN_ANSWER] = "IN_ANSWER";
	m_inDescs[IN_CREATE_ACK] = "IN_CREATE_ACK";
	m_inDescs[IN_SEND_ACK] = "IN_SEND_ACK";
    }

    private DsSipReinvitationInterface m_reinviteI;

    private DsSipContactHeader m_contact;

    /**
     * Creates a re-invitation object for an incoming re-INVITE message.
     * A Contact will be added to 1xx & 2xx responses created by
     * {@link #createResponse}.
     *
     * @param st  server transaction containing an incoming re-INVITE
     * @param dialog  the dialog within which this re-invitation occurs
     * @param reinviteI the interface to receive callbacks
     */
    static DsSipReinvitation createReinvitation(DsSipServerTransaction st,
						DsSipInviteDialog dialog,
						DsSipReinvitationInterface reinviteI)
    {
	return new DsSipReinvitation(st, dialog, reinviteI);
    }

    /**
     * Creates a re-invitation object for an outgoing re-INVITE message.
     * The state of this re-invitation can only be changed by calling
     * {@link #start} and {@link #reinitialize}.  Update the route information
     * in the Invite Message manually to have the new Route slotted in.
     * @param invite a preset Invitation with the new route information
     * @param dialog the dialog within which this re-invitation occurs
     * @param reinviteI the interface to receive callbacks
     * @exception DsSipDialogException if the INVITE is null, the client
     *            transaction can't be constructed or the Contact can't be parsed
     * @see #reinitialize
     */
    static DsSipReinvitation createReinvitation(DsSipInviteMessage invite,
						DsSipInviteDialog dialog,
						DsSipReinvitationInterface reinviteI)
	throws DsSipDialogException
    {
	return new DsSipReinvitation(invite, dialog, reinviteI);
    }

    /**
     * Construct a reinvitation for an outgoing re-INVITE message.
     */
    private DsSipReinvitation(DsSipInviteMessage invite,
			      DsSipInviteDialog dialog,
			      DsSipReinvitationInterface reinviteI)
	throws DsSipDialogException
    {
	m_role = DsSipRole.UAC;

	m_invite = invite;
	// The null check runs before the client transaction is built, so a null INVITE gives a
	// DsSipDialogException.
	checkInvite(m_invite);

	try {
	    // The transaction is only created here; nothing is sent until start() calls m_ct.start().
	    m_ct = DsSipTransactionManager.getTransactionManager().
		createClientTransaction(invite,
					DsSipDialogDefaults.getClientTransportInfo(),
					getTransactionInterfaces());
	} catch (DsException exc) {
	    throw new DsSipDialogException("error contructing client transaction: ",
					   exc);
	}

	// get the contact
	try {
	    // This Contact is cloned into every ACK that createAck builds.
	    m_contact = m_invite.getContactHeaderValidate();
	} catch (DsSipParserException pe) {
	    throw new DsSipDialogException("error obtaining contact from initial INVITE ",
					   pe);
	} catch (DsSipParserListenerException ple) {
	    throw new DsSipDialogException("error obtaining contact from initial INVITE ",
					   ple);	    
	}

	m_reinviteI = reinviteI;
	m_dialog = dialog;
    }

    /**
     * Construct a reinvitation for an incoming re-INVITE message.
     */
    private DsSipReinvitation(DsSipServerTransaction st,
			      DsSipInviteDialog dialog,
			      DsSipReinvitationInterface reinviteI)
    {
	m_role = DsSipRole.UAS;

	m_st = st;
	// The cast requires the server transaction's request to be an INVITE.
	m_invite = (DsSipInviteMessage)st.getRequest();
	
	// set the application callback interface
	m_reinviteI = reinviteI;

	m_dialog = dialog;
    }


    /**
     * Prepare the reinvitation to be re-sent with the modified INVITE,
     * that has been changed with the new routing information.
     *
     * @return the re-invitation created by the dialog for the reinitialized INVITE
     */
    public synchronized DsSipReinvitation reinitialize() throws DsSipDialogException, IOException {
        try {
            // The INVITE is reset in place and handed to the dialog. The dialog returns a new
            // re-invitation, and this object is left unchanged.
            m_invite.reinitialize(false);
        } catch (Exception exc) {
            throw new DsSipDialogException("Exception while unescaping the Route information", exc);
        }
 	return m_dialog.reinvite(m_invite);
    }


    /**
     * Start the re-invitation.  This sends an outgoing re-INVITE message if
     * the re-invitation object was created by {@link DsSipInviteDialog#reinvite
     * DsSipInviteDialog.reinvite()} or associates this object with the server
     * transaction if it was created for an incoming re-INVITE.
     *
     * @exception DsSipDialogException if there's a problem starting the
     *            re-invitation, such as an invalid state (already started)
     */
    public synchronized void start() throws IOException, DsSipDialogException {
	// m_started is set only after the transaction starts or the interface is attached. If start()
	// throws, a later call to start() is allowed again.
	checkInput(IN_START);

	if (m_role == DsSipRole.UAC) {
	    try {
		m_ct.start();
	    } catch (DsException dse) {
		throw new DsSipDialogException("error starting the underlying client transaction: ",
					       dse);
	    } catch (IOException ioe) {
		throw ioe;
	    }		
	} else {
	    // For UAS nothing is sent here. ACK, CANCEL and timeout events only reach this object once
	    // its interfaces are attached.
	    m_st.setInterface(getTransactionInterfaces());
	}
	
	m_started = true;
    }


    /**
     * Get the role of this re-invitation: UAC for re-invitations created by
     * calling {@link DsSipInviteDialog#reinvite DsSipInviteDialog.reinvite()},
     * UAS for re-invitations created in response to receiving an
     * incoming re-INVITE message.
     *
     * @return the role of this re-invitation
     */
    public DsSipRole getRole() {
	return m_role;
    }


    public DsSipInviteDialog getDialog() {
	return m_dialog;
    }
    
    /**
     * Create a CANCEL for this re-invitation.  This method is only valid
     * for an unacked (in {@link #getRole role} UAC only) and
     *  unanswered re-invitation.
     *
     * @return a subsequent CANCEL message.
     * @exception DsSipDialogException if no provisional response has been
     *            received, a final response has been received, the
     *            re-invitation is complete or it is not in the UAC role
     */
    public synchronized DsSipCancelMessage createCancel() throws DsSipDialogException {
	checkInput(IN_CREATE_CANCEL);
	
	return new DsSipCancelMessage(m_invite);
    }


    /**
     * Send a CANCEL for this re-invitation.  This method is only valid for an unacked
     * (in {@link #getRole role} UAC only) and
     * unanswered re-invitation.  A CANCEL is only sent for a re-invitation
     * after a provisional response from the called party is received.
     *
     * @param cancel the CANCEL message to send
     * @exception DsSipDialogException if there is a problem canceling the
     *            re-invitation, or the re-invitation is not in the UAC role
     */
    public synchronized void cancel(DsSipCancelMessage cancel)
	throws DsSipDialogException, IOException
    {
	checkInput(IN_CANCEL);
	
	try {
	    // Any failure to send ends the re-invitation, and the dialog is told with
	    // reinviteCompleted(true) before the exception propagates.
	    m_ct.cancel(cancel);
	} catch (DsException dse) {
	    m_terminated = true;
	    m_dialog.reinviteCompleted(true);
	    throw new DsSipDialogException("exception sending the CANCEL message ", dse);
	} catch (IOException ioe) {
	    m_terminated = true;
	    m_dialog.reinviteCompleted(true);
	    throw ioe;
	}
    }

    /**
     * Create a response for this re-invitation.  The returned response
     * is NOT SENT. This method is only valid for an incoming re-INVITE
     * in ({@link #getRole role} UAS only).  1xx & 2xx responses get a
     * Contact header; the dialog's Contact is used if none is given.
     *
     * @param code the response code, e.g., 200
     * @param contact the Contact for 1xx & 2xx responses, or null
     * @param body the body of the response
     * @param contentType the Content-Type of the body
     * @return a response to the re-invitation
     */
    public synchronized DsSipResponse createResponse(int code,
						     DsSipContactHeader contact,
						     byte[] body,
						     DsByteString contentType)
	throws DsSipDialogException
    {
	checkInput(IN_CREATE_RESPONSE);
	
	DsSipResponse response = new DsSipResponse(code, m_invite, body, contentType,
						   true);
	// With no Contact given, the dialog's Contact is used. It is cloned below, so the response
	// never holds the dialog's own header object.
	if (contact == null)
	    contact = m_dialog.getContactHeader();
	
	// Integer division gives the class, for example 180 -> 1, 200 -> 2, 486 -> 4. Any code below
	// 300 gets a Contact, including 100.
	if ((code / 100) <= 2) {
	    response.addHeader((DsSipContactHeader)contact.clone());
	}

	return response;
    }

    /**
     * Answer the re-invitation with a response, which can be a provisional
     * response or a final response. This method is only valid for an incoming
     * re-INVITE (in
     * {@link #getRole role} UAS only).
     *
     * @param response the response
     */
    public synchronized void answer(DsSipResponse response) throws DsSipDialogException, IOException {
	// An answer is refused once a final response is stored. Provisional answers can repeat.
	checkInput(IN_ANSWER);

	// act like a 100 response was created if response is null.
	// this way we construct the response and use the same code path
	// for validation.
	if (response == null) {
	    // A null response becomes a 100, built through the same checks as any other response.
	    response = createResponse(100, null, null, null);
	}
	
	int responseCode = response.getStatusCode();
	
	// Only 101 to 299 must carry a Contact; 100 is left as built.
	if ( (responseCode > 100) && (responseCode < 300))
	{

	    // Make sure 1xx (other than 100) and 2xx responses carry a
	    // Contact that doesn't break the dialog's security
	    //
	    DsSipContactHeader contact = null;
	    try {
		contact = (DsSipContactHeader)response.getHeaderValidate(DsSipConstants.CONTACT);
	    } catch (Exception e) {}
	    
	    if (contact == null) {
		response.addHeader(m_dialog.getContactHeader());
	    } else {
		// Here the response is rejected before it is stored or sent, so the state is unchanged.
		if (m_dialog.getDialogState().violatesSecurity(contact.getURI()))
		    throw new DsSipDialogException("dialog is secure and contact URI is not");
	    }
	}

	// if the response is a final response, save it
	if (responseCode >= 200)
	    m_finalResponse = response;
	
	try {
	    m_st.sendResponse(response);
	} catch (DsException dse) {
	    m_terminated = true;
	    m_dialog.reinviteCompleted(true);
	    throw new DsSipDialogException("error sending response ", dse);
	} catch (IOException ioe) {
	    m_terminated = true;
	    m_dialog.reinviteCompleted(true);
	    throw ioe;
	} catch (Exception exc) {
	    m_terminated = true;
	    m_dialog.reinviteCompleted(true);
	    throw new DsSipDialogException("error sending response ", exc);
	}
    }


    /**
     * Create an ACK for this re-invitation.  The returned ACK
     * is NOT SENT. This method is only valid for an outgoing re-INVITE
     * (in {@link #getRole role} UAC only).  The ACK is built from the
     * final response this re-invitation has received.
     *
     * @param content contents of the ACK
     * @param type Content-Type of the ACK
     * @return an ACK to the re-invitation
     */
    public synchronized DsSipAckMessage createAck(byte[] content,
						  DsByteString type)
	throws DsSipDialogException
    {   
	checkInput(IN_CREATE_ACK);
	
	// The ACK is built from the stored final response.
	DsSipAckMessage ack =
	    new DsSipAckMessage(m_finalResponse, content, type);
	// Uses a clone of the re-INVITE's Contact, so each ACK has its own copy.
	ack.addHeader((DsSipContactHeader)m_contact.clone());

	// get the route information from the dialog to send the ACK and set
	// it in the message
	m_dialog.getDialogState().setRoute(ack);
      
	return ack;
    }
    
    
    /**
     * Send an ACK for this re-invitation.  This method is only valid for an 
     * outgoing re-INVITE (in {@link #getRole role} UAC only).
     *
     * @param ack the ACK, or null to create a default one
     * @exception DsSipDialogException if there is a problem ACKing the
     *            re-invitation, such as an invalid state
     */
    public synchronized void sendAck(DsSipAckMessage ack) throws DsSipDialogException, IOException
    {
	checkInput(IN_SEND_ACK);

	// createAck runs checkInput again. It passes, because m_ack is still null at this point.
	if (ack == null)
	    ack = createAck(null, null);
	
	// do a sanity check on the ACK
	if (!DsSipDialogUtils.checkVia(ack, m_invite, (m_finalResponse.getResponseClass() == 2))) {
	    if (m_cat.isEnabledFor(Level.WARN))
		m_cat.warn("ACK Via header not set, transaction layer will select from listen points or client transport info");
	}
	
	// m_ack is set before sending, so even a failed send blocks another createAck or sendAck.
	m_ack = ack;
	try {
	    m_ct.ack(ack);
	} catch (DsException dse) {
	    m_terminated = true;
	    m_dialog.reinviteCompleted(true);
	    throw new DsSipDialogException("exception sending the CANCEL message ", dse);
	} catch (IOException ioe) {
	    m_terminated = true;
	    m_dialog.reinviteCompleted(true);
	    throw ioe;
	}

	// A non-2xx completes the dialog's re-INVITE with no changes. For a 2xx, the dialog receives
	// the re-INVITE's Contact and the final response.
	if (m_finalResponse.getResponseClass() != 2) {
	    m_dialog.reinviteCompleted(false);
	} else {
	    // get the contact
	    DsSipContactHeader contact = null;
	    try {
		contact =  (DsSipContactHeader)m_invite.getHeaderValidate(DsSipConstants.CONTACT);
	    } catch (Exception e) {}
	    m_dialog.reinviteCompleted(contact, m_finalResponse);
	}
    }


    /**
     * Get the ACK for this re-invitation.  If the ACK has not yet been
     * received or sent, this method returns null.
     *
     * @return The ACK or null if not yet received or sent
     */
    public DsSipAckMessage getAck() {
	return m_ack;
    }


    /**
     * Get the re-INVITE message
     *
     * @return The re-INVITE message
     */
    public DsSipInviteMessage getInvite() {
	return m_invite;
    }


    /**
     * Get the final response to this re-invitation.  If a final response
     * has not been received yet, this method returns null.
     *
     * @return The final response or null if it wasn't received yet
     */
    public synchronized DsSipResponse getFinalResponse() {
	return m_finalResponse;
    }


    /**
     * Checks the re-INVITE message set by the application to make sure
     * it is present, and warns if its Via header is not set.
     * @param invite the re-INVITE to check
     * @throws DsSipDialogException if the INVITE is null
     */
    private void checkInvite(DsSipInviteMessage invite)
	throws DsSipDialogException
    {
	// we assume that the invite message has a cseq, callid, to, and from
	
	// we only check that the message exists and the via header
	if (null == invite)
	    throw new DsSipDialogException("The INVITE message cannot be null");
	
	// check for the Via header
	if (!DsSipDialogUtils.checkVia(invite)) {
	    if (m_cat.isEnabledFor(Level.WARN))
		m_cat.warn("INVITE Via header not set, transaction layer will select from listen points or client transport info");
	}	
    }


    /**
     * Check whether an input is valid given the current state of the
     * reinvitation.  The state of the reinvitation is not changed here.
     *
     * @param input the input to check
     * @exception DsSipDialogException if the input is invalid
     */
    private void checkInput(int input) throws DsSipDialogException {
	// This only validates the input; callers change the state themselves. The order of the checks
	// decides which error message is reported.
	switch (input) {
	case IN_START:
	    if (m_started)
		throw new DsSipDialogException("Invalid input: " +
					       m_inDescs[input] +
					       " - already started");
	    break;
	    
	case IN_CREATE_CANCEL:
	case IN_CANCEL:
	    // cancel can only be set for an outgoing re-invitation
	    if (m_role != DsSipRole.UAC)
		throw new DsSipDialogException("input: " + m_inDescs[input] +
					       " not valid for " +
					       m_role);
	    else if (m_terminated)
		throw new DsSipDialogException("Invalid input: " +
					       m_inDescs[input] +
					       " - re-invitation complete");
	    else if (m_finalResponse != null)
		throw new DsSipDialogException("Invalid input: " +
					       m_inDescs[input] +
					       " - can't cancel; final response already received");		
	    else if (!m_provisional)
		throw new DsSipDialogException("Invalid input: " +
					       m_inDescs[input] +
					       " - can't cancel; no provisional received");		
	    break;
	case IN_CREATE_RESPONSE:
	    if (m_role != DsSipRole.UAS)
		throw new DsSipDialogException("input: " + m_inDescs[input] +
					       " not valid for " +
					       m_role);
	    else if (m_terminated)
		throw new DsSipDialogException("Invalid input: " +
					       m_inDescs[input] +
					       " - re-invitation complete");
	    break;

	case IN_ANSWER:
	    // mustn't already have sent a final response
	    if (m_role != DsSipRole.UAS)
		throw new DsSipDialogException("input: " + m_inDescs[input] +
					       " not valid for " +
					       m_role);
	    else if (m_finalResponse != null)
		throw new DsSipDialogException("Invalid input: " +
					       m_inDescs[input] +
					       " - final response sent");
	    else if (m_terminated)
		throw new DsSipDialogException("Invalid input: " +
					       m_inDescs[input] +
					       " - re-invitation complete");
	    break;
	    
	case IN_CREATE_ACK:
	case IN_SEND_ACK:
	    // mustn't already have sent an ACK
	    if (m_role != DsSipRole.UAC)
		throw new DsSipDialogException("input: " + m_inDescs[input] +
					       " not valid for " +
					       m_role);
	    else if  (m_ack != null)
		throw new DsSipDialogException("Invalid input: " +
					       m_inDescs[input] +
					       " - re-invitation complete");
	    else if (m_terminated)
		throw new DsSipDialogException("Invalid input: " +
					       m_inDescs[input] +
					       " - re-invitation complete");
	    break;
	    
	}
    }

    /**
     * The actual callbacks from the lower level.  These are queued on the
     * callback work queue to not hang up the lower level.
     */
    private final class Callback implements DsUnitOfWork {
	// callback types
	static final int CB_CANCELLED = 0;
	static final int CB_ACK = 1;
	static final int CB_PROCEEDING = 2;
	static final int CB_ACCEPTED = 3;
	static final int CB_REJECTED = 4;

	/**
	 * Stored as a byte; the callback types 0 to 4 fit.
	 */
	private byte m_type;
	private DsSipMessage m_message;

	Callback(int type, DsSipMessage message) {
	    m_type = (byte)type;
	    m_message = message;
	}
	
	Callback(int type) {
	    m_type = (byte)type;
	    m_message = null;
	}

	void call() {
	    // Only queues the callback. process() runs later on the queue's thread, by which time the
	    // re-invitation's state may have moved on.
	    m_callbackQueue.nqueue(this);
	}
	
	/**
	 * Make the callbacks.  Note that this is public (because it is
	 * part of the DsUnitOfWork interface), it shouldn't be called
	 * directly by the application.
	 */
	public void run() {
	    process();
	}

	public void process() {
	    // the application could've chosen to not implement an interface
	    if (m_reinviteI == null) {
		if (m_cat.isEnabledFor(Level.WARN))
		    m_cat.warn("DsSipReinvitation.Callback: no registered callback interface");
		return;
	    }
	    
	    switch (m_type) {
	    case CB_CANCELLED:
		m_reinviteI.cancelled(DsSipReinvitation.this, (DsSipCancelMessage)m_message);
		break;
	    case CB_ACK:
		m_reinviteI.ack(DsSipReinvitation.this);
		break;
	    case CB_PROCEEDING:
		m_reinviteI.proceeding(DsSipReinvitation.this, (DsSipResponse)m_message);
		break;
	    case CB_ACCEPTED:
		m_reinviteI.accepted(DsSipReinvitation.this);
		break;
	    case CB_REJECTED:
		m_reinviteI.rejected(DsSipReinvitation.this);
		break;
	    }
	}

	/**
	 * A callback that is aborted is simply not delivered.
	 */
	public void abort() { };

    }

    /**
     * Hangup ACK behavior.  If an application registers this as its
     * callback interface then it will ACK all good reinvites (rejected
     * are automatically ACKed).
     */
    static class Hangup implements DsSipReinvitationInterface {
	public void cancelled(DsSipReinvitation reinvite, DsSipCancelMessage cancel) {
	}

	public void ack(DsSipReinvitation reinvite) {
	}

	public void proceeding(DsSipReinvitation reinvite, DsSipResponse response) {
	}

	public void accepted(DsSipReinvitation reinvite) {
	    try {
		// A 2xx is ACKed automatically here. Non-2xx responses are already ACKed in finalResponse
		// before REJECTED is queued. Errors are only logged, because this runs on the callback
		// queue with no caller to throw to.
		reinvite.sendAck(null);
	    } catch (Exception exc) {
		if (m_cat.isEnabledFor(Level.WARN)) {
		    m_cat.warn("error sending ACK to 2xx to re-invitation " + exc, exc);
		}
	    }
	}

	public void rejected(DsSipReinvitation reinvite) { }
    }

    /**
     * One instance serves as both the client and the server transaction interface for this
     * re-invitation.
     */
    private TransactionInterfaces getTransactionInterfaces() {
	if (m_transactionInterfaces == null)
	    m_transactionInterfaces = new TransactionInterfaces();

	return m_transactionInterfaces;
    }

    private class TransactionInterfaces implements DsSipClientTransactionInterface,
	DsSipServerTransactionInterface {
	public void provisionalResponse(DsSipClientTransaction clientTransaction,
					DsSipResponse response) 
	{
	    // Locks the outer object so transaction events serialize with the synchronized public
	    // methods.
	    synchronized (DsSipReinvitation.this) {
		// A provisional response that arrives after the final one is dropped and not passed to the
		// application.
		if (m_finalResponse != null) {
		    if (m_cat.isEnabledFor(Level.INFO))
			m_cat.info("DsSipReinvitation: received a provisional response after a final, NOT fowarding to application code\n" +
				   response);
		    return;
		}
		
		// a provisional response allows the re-invitation to be cancelled
		m_provisional = true;
		
		new Callback(Callback.CB_PROCEEDING, response).call();
	    }
	}
	
	public void finalResponse(DsSipClientTransaction clientTransaction,
				  DsSipResponse response) 
	{
	    synchronized (DsSipReinvitation.this) {
		// Must be stored before sendAck, because createAck builds the ACK from m_finalResponse.
		m_finalResponse = response;
		
		// notify the application of the event, ACKing non 2xx
		// responses first
		
		if (response.getResponseClass() != 2) {
		    try {
			// A non-2xx is ACKed here, before the application hears of it. A failed ACK is logged
			// and REJECTED is still queued.
			sendAck(null);
		    } catch (Exception exc) {
			if (m_cat.isEnabledFor(Level.WARN)) {
			    m_cat.warn("error sending ACK to non 2xx to re-invitation " + exc, exc);
			}
		    }
		    new Callback(Callback.CB_REJECTED).call();
		} else {
		    // notify the application we got a 2xx response to a re-invite
		    new Callback(Callback.CB_ACCEPTED).call();
		}
	    }
	}

	/**
	 * No callback is queued; the application only sees that the re-invitation is terminated.
	 */
	public void timeOut(DsSipClientTransaction clientTransaction)
	{
	    synchronized (DsSipReinvitation.this) {
		m_dialog.reinviteCompleted(true);
		m_terminated = true;
	    }
	}

	public void icmpError(DsSipClientTransaction clientTransaction) {
	    synchronized (DsSipReinvitation.this) {
		m_dialog.reinviteCompleted(true);
		m_terminated = true;
	    }
	}

	// ***********
	// Server transaction interface callbacks
	public void ack(DsSipServerTransaction serverTransaction,
		     DsSipAckMessage ackMessage) {
	    synchronized (DsSipReinvitation.this) {
		// With no final stored through answer(), the ACK is for the transaction's own 487.
		m_ack = ackMessage;
		
		if (m_finalResponse == null || m_finalResponse.getResponseClass() != 2) {
		    m_dialog.reinviteCompleted(false);

		    // failed re-invitation is terminated, other guy ACKs
		    m_terminated = true;
		} else {
		    // get the Contact from the final response
		    DsSipContactHeader contact = null;
		    // The Contact comes from the 2xx sent by this side; a parse error passes null to the
		    // dialog.
		    try {
			contact =  (DsSipContactHeader)m_finalResponse.
			    getHeaderValidate(DsSipConstants.CONTACT);
		    } catch (Exception e) {}

		    m_dialog.reinviteCompleted(contact);
		    
		    m_terminated = true;
		    
		    // notify the application we got a ACK to a 2xx response
		    // to a re-invite
		    
		    new Callback(Callback.CB_ACK).call();
		}
	    }
	}

	public void cancel(DsSipServerTransaction serverTransaction,
			   DsSipCancelMessage cancelMessage)
	{
	    synchronized (DsSipReinvitation.this) {
		// No response is sent here; the application learns of the CANCEL through the queued
		// callback.
		m_terminated = true;

		// notify the application of the CANCEL
		new Callback(Callback.CB_CANCELLED, cancelMessage).call();
	    }
	}
	

	/**
	 * Called by the transaction if the ACK is not received.
	 * @param serverTransaction the server transaction that timed out
	 */ 
	public void timeOut(DsSipServerTransaction serverTransaction)
	{
	    synchronized (DsSipReinvitation.this) {
		// the transaction is dead now
		m_dialog.reinviteCompleted(true);
		
		// re-invitation completes, no way to cancel a re-INVITE
		m_terminated = true;
	    }
	}
	
	/**
	 * This method should be received when an ICMP error occurs
	 * on the server transaction.  It is treated like a
	 * timeout.
	 * @param serverTransaction the server transaction with the error
	 */ 
	public void icmpError(DsSipServerTransaction serverTransaction)
	{
	    synchronized (DsSipReinvitation.this) {
		// the transaction is dead now
		m_dialog.reinviteCompleted(true);
		
		// re-invitation completes, no way to cancel a re-INVITE
		m_terminated = true;
	    }
	}

    }

}
