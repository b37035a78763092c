package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipMFRClientTransactionInterface;
import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransactionInterface;
import com.syvoro.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipAckMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipCancelMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipContactHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipFromHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipInviteMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipObject.DsSipToHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipURL;
import com.syvoro.DsLibs.DsSipObject.DsURI;
import com.syvoro.DsLibs.DsSipParser.DsSipParserException;
import com.syvoro.DsLibs.DsSipParser.DsSipParserListenerException;
import com.syvoro.DsLibs.DsUtil.DsConfigManager;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;
import com.syvoro.DsLibs.DsUtil.DsStateMachineException;
import com.syvoro.DsLibs.DsUtil.DsUnitOfWork;
import com.syvoro.DsLibs.DsUtil.DsWorkQueue;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This abstraction is the entry point to the Dialog API.
 * <p>
 * A client application creating an initial INVITE will create a DsSipInvitation
 * directly, providing a DsSipInvitationInterface implementation that listens to 
 * state changes for the client and invite dialog.  A server application receiving 
 * an INVITE works with a DsSipInvitation built on the resultant server transaction.
 * In order to receive the invitation callbacks, the server application sets the 
 * callback interfaces on the invitation via setInterfaces.
 * <p>
 * DsSipInvitation and DsSipInviteDialog represent the highest level of 
 * abstraction in the call state APIs:  this level handles the relationship 
 * between the INVITE transaction(s) and the resultant dialog.  The associated 
 * DsSipInviteDialog handles a single dialog and the associated reINVITEs.  
 * The DsSipInvitation, on the other hand, handles the transactions 
 * associated with obtaining an INVITE dialog; this includes potentially receiving
 * multiple provisional responses and multiple final 2xx responses to the INVITE.
 * In order to use the high level abstractions, an application will use the interfaces
 * on DsSipInvitation (and implement the callback interfaces) to handle early and 
 * multiple dialogs until it chooses one and operates on that dialog.
 * <p>
 * A client application, wishing to create an INVITE will construct and 
 * start a DsSipInvitation as follows:<br><br>
 *
 * <pre>
DsSipInviteMessage inviteMsg;  //e.g. from DsMessageFactory.createInvite
DsSipInvitation invite = new DsSipInvitation(inviteMsg, //INVITE message to send 
    myInvitationI,      //callback interface for DsSipInvitations
    myInviteDialogI,    //callback interface for DsSipInviteDialogs
    myReinvitationI);   //callback interface for DsSipReinvitations
invite.start();//send INVITE
 * </pre>
 * Once the INVITE is sent, the invitation and underlying dialogs are driven by 
 * the provided callbacks.  This implies that the DsSipInvitationInterface instance 
 * provided to the DsSipInvitation will be notified of proceeding and final responses.  
 * The DsSipInviteDialogI is a callback interface for the returned INVITE dialogs.  
 * The final callback interface is the DsSipReinvitationI, 
 * which is given to the dialogs created for this invitation.
 *
 * @see         DsSipInvitationManager
 * @see         DsSipInviteDialog
 * @see         DsSipInvitationInterface
 * @see         DsSipInviteDialogInterface
 * @see         DsSipReinvitationInterface
 */
 
public class DsSipInvitation {
  /*--- static members ---------------------*/
  
  private static DsWorkQueue m_callbackQueue;
  /**
   * Shared by all invitations. Dialogs from both roles are entered here under dialog.getKey().
   */
  private static DsSipDialogTable m_dialogTable = DsSipInvitationManager.getDialogTable();
  private static Logger m_cat = DsLog4j.callStateCat;
  
  private static final int IN_CREATE_RESP = 0;
  private static final int IN_PROCEED = 1;
  private static final int IN_ACCEPT = 2;
  private static final int IN_REJECT = 3;
  private static final int IN_CREATE_CANCEL = 4;
  private static final int IN_CANCEL = 5;
  static final int IN_HANGUP = 6;
  static final int IN_START = 7;
  static final int IN_REINIT = 8;
  private static final int NUM_IN = 9;
  /**
   * Indexed by the IN_ constants to name inputs in exception messages. NUM_IN must stay one above
   * the largest constant, or the static block throws ArrayIndexOutOfBoundsException.
   */
  private static final String[] m_inDescs;
  
  // for the invitation callback work queue
  private static final int MAX_CALLBACK_EVENTS = 400;
  private static final int MAX_CALLBACK_THREADS = 4;
  
  static {
    // One queue serves every invitation in the process, bounded by the two constants above and
    // registered with DsConfigManager.
    m_callbackQueue = new DsWorkQueue("DIALOG_CALLBACK", MAX_CALLBACK_EVENTS, MAX_CALLBACK_THREADS);
    m_callbackQueue.setDiscardPolicy(DsWorkQueue.DISCARD_OLDEST);
    DsConfigManager.registerQueue(m_callbackQueue);
    
    m_inDescs = new String[NUM_IN];
    m_inDescs[IN_CREATE_RESP] = "IN_CREATE_RESP";
    m_inDescs[IN_PROCEED] = "IN_PROCEED";
    m_inDescs[IN_ACCEPT] = "IN_ACCEPT";
    m_inDescs[IN_REJECT]  = "IN_REJECT";
    m_inDescs[IN_CREATE_CANCEL] = "IN_CREATE_CANCEL";
    m_inDescs[IN_CANCEL] = "IN_CANCEL";
    m_inDescs[IN_HANGUP] = "IN_HANGUP";
    m_inDescs[IN_START] = "IN_START";
    m_inDescs[IN_REINIT] = "IN_REINIT";
  }
  
  /*----- member state  -------------------*/
  
  private DsSipDialogState m_dialogState;
  private DsSipInvitationInterface m_inviteI;
  private DsSipInviteDialogInterface m_inviteDialogI;
  private DsSipReinvitationInterface m_reinviteI;
  private DsSipInviteMessage m_invite;
  private List m_provisionalResponses; //of DsSipResponse
  private DsSipResponse m_finalResponse;
  private DsSipServerTransaction m_st;
  private DsSipClientTransaction m_ct;
  private DsSipRole m_role;
  private HashMap m_dialogs = new HashMap(3);//to id->dialog
  /**
   * Set only by proceed and accept, which are UAS inputs. UAC dialogs are kept in m_dialogs.
   */
  private DsSipInviteDialog m_dialog; // the generated dialog
  private boolean m_terminated;
  /**
   * Set only by hangup() on a UAC that has no provisional yet; cleared by the first provisional.
   */
  private boolean m_pendingCancel; // to support hangup() before propisional response
  private boolean m_dialogStarted;
  private TransactionInterfaces m_transactionInterfaces; // cached
  
  /*--- formal member objects ------------------------------*/
  
  /**
   * Used on UAC to construct initial INVITE.
   *
   * @param invite the INVITE message
   * @param inviteI the invitation callback interface
   * @param inviteDialogI the callback interface for the eventual DsSipInviteDialog
   * @param reinviteI the callback interface for reinvitations generated from the resultant dialog 
   */
  public DsSipInvitation(DsSipInviteMessage invite, DsSipInvitationInterface inviteI, DsSipInviteDialogInterface inviteDialogI, DsSipReinvitationInterface reinviteI) 
    throws DsSipDialogException {
  
    init(invite, inviteI, inviteDialogI, reinviteI);
  }
  
  /**
   * Used on UAC to construct reinvite invitation.
   *
   * @param dialogState the state of the dialog to reinvite
   * @param inviteI the invitation callback interface
   * @param inviteDialogI the callback interface for the dialog 
   * @param reinviteI the callback interface for reinvitations generated from the resultant dialog
   */
  DsSipInvitation(DsSipDialogState dialogState, 
    DsSipInvitationInterface inviteI, DsSipInviteDialogInterface inviteDialogI, DsSipReinvitationInterface reinviteI) 
    throws DsSipDialogException {
  
    // Assigned before init, so start() keeps this dialog's state instead of building a new one
    // from the INVITE.
    m_dialogState = dialogState;
    DsSipInviteMessage invite = (DsSipInviteMessage) m_dialogState.
      createSubsequentRequest(DsSipConstants.BS_INVITE);
    init(invite, inviteI, inviteDialogI, reinviteI);
   }
  
  private void init(DsSipInviteMessage invite, 
    DsSipInvitationInterface inviteI, DsSipInviteDialogInterface inviteDialogI, DsSipReinvitationInterface reinviteI) 
    throws DsSipDialogException {
    
    // Callbacks are checked before checkInvite, which edits the message, so a null callback fails
    // before the caller's INVITE is changed.
    if (inviteDialogI == null || inviteI == null || reinviteI == null) {
      throw new IllegalArgumentException("callback interfaces may not be null");
    }
    // checkInvite may add a From tag and a Contact to the caller's message, so it must run before
    // the client transaction is created from that message.
    checkInvite(invite); 
    m_role = DsSipRole.UAC;
    m_invite = invite;
    try {
      m_ct = DsSipTransactionManager.getTransactionManager().
        createClientTransaction(invite, DsSipDialogDefaults.getClientTransportInfo(),
          getTransactionInterfaces());
    }
    catch (DsException exc) {
      throw new DsSipDialogException("error contructing client transaction: ", exc);
    }
    // Callbacks are assigned only after the client transaction exists. If creation fails, the
    // exception propagates and none of them are set.
    m_inviteI = inviteI;
    m_inviteDialogI = inviteDialogI;
    m_reinviteI = reinviteI;
  }
  
  /**
   * Used to reinitialize an existing dialog.
   * <p> 
   *
   * @param cloneInvite if true, a copy of the previous INVITE is obtained; 
   * otherwise the previous INVITE is reused (and must be used, as no other 
   * is provided) to construct the new invitation
   * @param inviteI the invitation callback interface or null to keep the current
   * @param inviteDialogI the callback interface for the eventual DsSipInviteDialog
   * or null to keep the current
   * @param reinviteI the callback interface for reinvitations generated from 
   * the resultant dialog or null to keep the current 
   * @param target a pre-parsed contact to use as the target for the new invite
   * @return the reinitialized invitation 
   */
  public synchronized DsSipInvitation reinitialize(boolean cloneInvite, 
    DsSipInvitationInterface inviteI, DsSipInviteDialogInterface inviteDialogI, DsSipReinvitationInterface reinviteI, 
    DsSipContactHeader target) throws DsSipDialogException {
    
    if (target != null) 
      return reinitialize(cloneInvite, inviteI, inviteDialogI, reinviteI, target.getURI());
    else
      return reinitialize(cloneInvite, inviteI, inviteDialogI, reinviteI);
  }
    
  /**
   * Used to reinitialize an existing dialog.
   * <p>  
   *
   * @param cloneInvite if true, a copy of the previous INVITE is obtained; 
   * otherwise the previous INVITE is reused (and must be used, as no other 
   * is provided) to construct the new invitation
   * @param inviteI the invitation callback interface or null to keep the current
   * @param inviteDialogI the callback interface for the eventual DsSipInviteDialog
   * or null to keep the current
   * @param reinviteI the callback interface for reinvitations generated from the 
   * resultant dialog or null to keep the current
   * @param target a pre-parsed SIP URL to use as the target for the new invite
   * @return the reinitialized invitation 
   */
  public synchronized DsSipInvitation reinitialize(boolean cloneInvite, 
    DsSipInvitationInterface inviteI, DsSipInviteDialogInterface inviteDialogI, DsSipReinvitationInterface reinviteI, 
    DsURI target) throws DsSipDialogException {
    
    if (target == null)
      throw new IllegalArgumentException("target URI cannot be null");
      
    DsSipInviteMessage invite = null;
    if (cloneInvite)
      invite = (DsSipInviteMessage) m_invite.clone();
    else {
      // Without cloning, the old and new invitations share one message object, so the URI and any
      // headers set afterwards change the old invitation's INVITE as well.
      invite = m_invite;
      invite.setFinalised(false);
    }
    //Add any escaped headers from the target URI
    // if its a SipURL, check for escaped headers from the target SipURI 
    target = (DsURI)target.clone();
    if(target.isSipURL()) {
        ((DsSipURL)target).copyHeadersToRequest(invite, true /*copyRoute*/, true /*ignoreReservedHeaders*/);
    }
    //Finally set the new URI
    invite.setURI(target);    
    return reinitialize(invite, inviteI, inviteDialogI, reinviteI);
  }
  
  /**
   * Used to reinitialize an existing dialog.
   * <p>  
   *
   * @param cloneInvite if true, a copy of the previous INVITE is obtained; 
   * otherwise the previous INVITE is reused (and must be used, as no other 
   * is provided) to construct the new invitation
   * @param inviteI the invitation callback interface or null to keep the current
   * @param inviteDialogI the callback interface for the eventual DsSipInviteDialog
   * or null to keep the current
   * @param reinviteI the callback interface for reinvitations generated from the 
   * resultant dialog or null to keep the current
   * @return the reinitialized invitation 
   */
  public synchronized DsSipInvitation reinitialize(boolean cloneInvite, 
    DsSipInvitationInterface inviteI, DsSipInviteDialogInterface inviteDialogI, DsSipReinvitationInterface reinviteI) 
    throws DsSipDialogException {
    
    // IN_REINIT is the only input accepted after termination, and only on a UAC.
    checkInput(IN_REINIT);
    
    DsSipInviteMessage invite = null;
    if (cloneInvite)
      invite = (DsSipInviteMessage) m_invite.clone();
    else {
      invite = m_invite;
      invite.setFinalised(false);
    }
    return reinitialize(invite, inviteI, inviteDialogI, reinviteI);
  }
  /**
   * Used to reinitialize an existing dialog.
   * <p>  
   * WARNING: the new invitation *must* contain matching call id and (non-tag)
   * from and to headers.  No validation of these is done by the dialog API.
   *
   * @param invite the message to send; if null, the previous INVITE will be
   * used to construct the new invitation; note that this is equivalent to
   * using the reinitialize method cloning an invite
   * @param inviteI the invitation callback interface or null to keep the current
   * @param inviteDialogI the callback interface for the eventual DsSipInviteDialog
   * or null to keep the current
   * @param reinviteI the callback interface for reinvitations generated from the 
   * resultant dialog or null to keep the current
   * @return the reinitialized invitation 
   */
  public synchronized DsSipInvitation reinitialize(DsSipInviteMessage invite, 
    DsSipInvitationInterface inviteI, DsSipInviteDialogInterface inviteDialogI, DsSipReinvitationInterface reinviteI) 
    throws DsSipDialogException {
    
    checkInput(IN_REINIT);
    
    // A new instance is returned. This one keeps its transaction, responses and dialogs. The new
    // one gets a fresh client transaction from init, and since m_dialogState is not copied,
    // start() builds its dialog state from the INVITE.
    DsSipInvitation ret = new DsSipInvitation();
    m_dialogStarted = false; 
    
    // A null invite means a copy of the previous INVITE, the same as reinitializing with
    // cloneInvite true.
    if (null == invite)
      invite = (DsSipInviteMessage)m_invite.clone();
    try {
      invite.reinitialize(false);
    } catch(Exception exc) {
      throw new DsSipDialogException("Exception while unescaping the Route information", exc);
    }

    //Get CSeq sequence from the last response received and
    //increment it by 1 for error codes that call for a retried request.
    if (null != m_finalResponse) {
        // Worked example: after a 407 to an INVITE with CSeq 1, the new INVITE goes out with CSeq
        // 2. Any other final status, or none at all, leaves the CSeq unchanged.
        int code = m_finalResponse.getStatusCode();
        if( code == 401 ||
                code == 407 ||
                code == 413 ||
                code == 415 ||
                code == 416 ||
                code == 420) {
            invite.setCSeqNumber(invite.getCSeqNumber() + 1);
        }
    }
    // Each null callback falls back to the one currently set on this invitation. After hangup()
    // those are the Hangup placeholders, so pass real callbacks to receive events on the new
    // invitation.
    ret.init(invite, inviteI==null ? m_inviteI:inviteI, inviteDialogI==null?m_inviteDialogI:inviteDialogI, reinviteI==null?m_reinviteI:reinviteI);
    return ret;
  }
  /**
   * no arg non-public constructor
   */
  private DsSipInvitation() {
  }
      
  /**
   * Used on UAS to construct from received INVITE.
   *
   * The underlying server transaction is started here.
   *
   * @param st the server transaction generated from the received INVITE
   * @param dialogState DsSipDialogState
   */
  DsSipInvitation(DsSipServerTransaction st, DsSipDialogState dialogState) {
    m_st = st;
    // A failure to start the server transaction is only logged; the invitation is still built.
    try { st.start(); } catch (Exception exc) {
      if (m_cat.isEnabledFor(Level.WARN))
        m_cat.warn("IO exception starting server transaction", exc);
    }
    m_role = DsSipRole.UAS;
    m_invite = (DsSipInviteMessage) st.getRequest();
    m_dialogState = dialogState;
  }
  
  /**
   * Used on UAS to construct from received INVITE; the dialog state is
   * created from the INVITE.
   * <br>
   * The underlying server transaction is started here, before the invitation
   * is served to the application.
   * @param st the server transaction generated from the received INVITE
   */
  DsSipInvitation(DsSipServerTransaction st) throws DsSipDialogException {
    m_st = st;
    try { st.start(); } catch (Exception exc) {
      if (m_cat.isEnabledFor(Level.WARN))
        m_cat.warn("IO exception starting server transaction", exc);
    }
    m_role = DsSipRole.UAS;
    m_invite = (DsSipInviteMessage) st.getRequest();
    m_dialogState = DsSipDialogState.init(m_role, m_invite);
  }
  /**
   * Sets the DsSipInvitationI and DsSipInviteDialogI callback interfaces 
   * on this UAS invitation.  The provided DsSipReinvitationInterface
   * applies to all underlying INVITE dialogs.  
   *
   * @param inviteI the invitation callback interface
   * @param inviteDialogI the callback interface for the eventual DsSipInviteDialog
   * @param reinviteI the callback interface for reinvitations generated from the 
   * resultant dialog
   */
  public synchronized void setInterfaces(DsSipInvitationInterface inviteI, DsSipInviteDialogInterface inviteDialogI, DsSipReinvitationInterface reinviteI) 
    throws DsSipDialogException {
  
    // UAC callbacks are fixed at construction. On a UAS, this method is where the server
    // transaction is given this invitation's transaction callbacks.
    if (m_role != DsSipRole.UAS)
      throw new DsSipDialogException("UAC must set interfaces on construction");
    if (inviteDialogI == null || inviteI == null || reinviteI == null) {
      throw new IllegalArgumentException("callback interfaces may not be null");
    }
    m_inviteI = inviteI;
    m_inviteDialogI = inviteDialogI;
    m_reinviteI = reinviteI;
    
    m_st.setInterface(getTransactionInterfaces());
  }

  /**
   * Starts the underlying client transaction associated with the INVITE; this
   * is valid on the UAC only, and only once.
   */
  public synchronized void start() throws IOException, DsSipDialogException {
      
    checkInput(IN_START);
    // An initial UAC invitation has no dialog state until this point. State supplied by the
    // reinvite constructor is kept.
    if (m_dialogState == null)
      m_dialogState = DsSipDialogState.init(m_role, m_invite);
    try {
      // m_dialogStarted is set only after the transaction starts, so a failed start leaves
      // IN_START valid for another attempt.
      m_ct.start();
      m_dialogStarted = true;
    } catch (DsException dse) {
      throw new DsSipDialogException("error starting the underlying client transaction", dse);
    }
  }
  
  /**
   * Accessor for the UAC/UAS role
   */
  public DsSipRole getRole() {
    return m_role;
  }
  
  /**
   * Accessor for the DsSipDialogState.
   *
   * May be null on initial UAC INVITE
   */
  public DsSipDialogState getDialogState() {
    return m_dialogState;
  }
  
  /**
   * Accessor for response creation; this method is only valid on the
   * UAS.
   * <p>
   * This method creates a DsSipResponse with the given response code and the 
   * provided toTag and provided Contact Header.
   * </p><p>
   * If no tag is provided and the code is not 100, the default To tag from
   * DsSipDialogDefaults is used.
   * </p><p>
   * The response is expected to be sent via DsSipInvitation.accept, 
   * DsSipInvitation.proceed or DsSipInvitation.reject.  If the application 
   * sends a final response via the underlying DsSipServerTransaction, 
   * no dialogs will be generated.
   * <p>
   * NOTE: if null is provided as the Contact header, a Contact header must 
   * have been set via the DsSipDialogDefaults registry
   * </p>
   * @param code the response code
   * @param toTag the tag to associate with the response
   * @param contact the contact to associate with the response
   * @return the created response
   */
  public synchronized DsSipResponse createResponse(int code, DsByteString toTag, 
    DsSipContactHeader contact) throws DsSipDialogException {
    
    checkInput(IN_CREATE_RESP);   
     
    if (contact == null) {
        contact = DsSipDialogDefaults.getContactHeader();
        if (contact == null)
          throw new DsSipDialogException("provided Contact is null and no default is set");
    }
    // A 100 stays untagged. If the default tag is null, other codes stay untagged too.
    if (toTag == null && code != 100)
      toTag = DsSipDialogDefaults.getToTag(); 
    
    return createResponse(code, toTag, contact, m_invite);
  }
  /**
   * Non-2xx Response creation method; this is a convenience method which
   * adds no Contact header and uses the DsSipDialogDefaults registry to 
   * create the tag when none is provided (will be null if the default is 
   * not set).  This method disallows 2xx response codes.
   *
   * @param code the response code
   * @param toTag the tag to associate with the response
   * @return the created response
   * @see #createResponse(int, DsByteString, DsSipContactHeader) 
   * @see DsSipDialogDefaults 
   */
  public synchronized DsSipResponse createResponse(int code, DsByteString toTag) 
    throws DsSipDialogException {
  
    checkInput(IN_CREATE_RESP);
      
    // This overload never adds a Contact, so 2xx is refused. For example, 183/100 is 1 and passes,
    // while 200/100 is 2 and throws.
    if (code/100 == 2)
      throw new DsSipDialogException("must provide a contact; use createResponse(int, DsByteString, DsSipContactHeader)");
    
    if (toTag == null && code != 100)
      toTag = DsSipDialogDefaults.getToTag();
    
    return createResponse(code, toTag, null, m_invite);
  }
  /**
   * For UAS use only.  
   *
   * This method sends the provided provisional response.  If the sent
   * response carries a To tag, a DsSipInviteDialog is created for it using
   * the registered DsSipInviteDialogInterface.
   *
   * Calls to proceed with a null DsSipResponse are allowed.  In this case,
   * an untagged 100 is automatically generated and no dialog is generated.
   *
   * @param response the provisional response to send; 1xx numbers only, although
   * providing a null will cause a 100 to be sent from the call to this method
   * @return a created DsSipInviteDialog; null if a 100 or untagged response was
   * provided
   * @exception IllegalArgumentException if an illegal response code is supplied.
   */
  public synchronized DsSipInviteDialog proceed(DsSipResponse response) throws 
    DsSipDialogException, IOException { 
    
    checkInput(IN_PROCEED);
    if (response == null) {
      if (m_cat.isEnabledFor(Level.INFO))
        m_cat.info("DsSipInvitation.proceed generating 100");
      // This path goes through createResponse(int, DsByteString), which never tags a 100, so no
      // dialog follows.
      response = createResponse(100, null);
    }
    // For example, 180 is class 1 and passes; 200 is class 2 and throws.
    if (response.getResponseClass() > 1)
      throw new IllegalArgumentException("non provisional response code: "+
        response.getStatusCode());    
        
    // The tag is fixed on the response before it is sent, and whether it is present decides
    // whether a dialog is created. The dialog is created only after the send succeeds; a failed
    // send terminates the invitation.
    DsByteString toTag = checkToTag(response, DsSipDialogDefaults.getToTag());
    sendResponse(response);
    if (toTag != null) {
        m_dialog = DsSipInviteDialog.createInviteDialog(this, m_st, response, m_inviteDialogI, m_reinviteI);
        // Once m_dialog is set, checkInput refuses any further proceed, accept or reject on this
        // invitation.
        m_dialogTable.put(m_dialog.getKey(), m_dialog);
    } else
        m_dialog = null;
    return m_dialog;
  }
  
  /**
   * UAS Method for use by the callee to send the 2xx final response; the method 
   * returns the generated dialog.
   *
   * @param response the accepting response
   * @return a created INVITE dialog 
   */
  public synchronized DsSipInviteDialog accept(DsSipResponse response) 
    throws DsSipDialogException, IOException { 
    
    checkInput(IN_ACCEPT);
    if (response == null)
      throw new IllegalArgumentException("2xx response cannot be null.");
    if (response.getResponseClass() != 2)
      throw new IllegalArgumentException("non 2xx response code: "+response.getStatusCode());
    
    checkToTag(response, DsSipDialogDefaults.getToTag());
    // Recorded before sending, so a failed send leaves m_finalResponse set on a terminated
    // invitation.
    m_finalResponse = response;
    sendResponse(response);
        
    m_dialog = DsSipInviteDialog.createInviteDialog(this, m_st, response, m_inviteDialogI, m_reinviteI); 
    m_dialogTable.put(m_dialog.getKey(), m_dialog);
    
    return m_dialog;
  }
  
  /**
   * UAS Method for use by the callee to send a 3xx-6xx response
   * created with the given code.
   *
   * @param code the response code, 300 to 699
   * @exception IllegalArgumentException if the code is out of range
   */
  public synchronized void reject(int code) throws DsSipDialogException, IOException { 
    
    checkInput(IN_REJECT);
    // The bounds are inclusive: 300 and 699 are accepted, 299 and 700 throw. checkInput runs again
    // inside reject(DsSipResponse).
    if (code <= 699 && code >= 300) 
      reject(createResponse(code, DsSipDialogDefaults.getToTag()));
    else
      throw new IllegalArgumentException("illegal reject response code: "+code);      
  }
  
  /**
   * UAS Method for use by the callee to send a non 2xx final response.  
   *
   * @param response the response to send; must be a 3xx-6xx response
   */
  public synchronized void reject(DsSipResponse response) throws DsSipDialogException, IOException { 
    
    checkInput(IN_REJECT);
    if (response == null)
      throw new IllegalArgumentException("3xx-6xx response cannot be null.");
    if (response.getResponseClass() < 3)
      throw new IllegalArgumentException("non non-2xx response code: "+response.getStatusCode());
    
    checkToTag(response, DsSipDialogDefaults.getToTag());
    m_finalResponse = response;
    sendResponse(response);
  }
  
  /**
   * UAC Method for use by the caller to create a CANCEL request
   * associated with the invite
   */
  public synchronized DsSipCancelMessage createCancel() throws DsSipDialogException {
    checkInput(IN_CREATE_CANCEL);
    return new DsSipCancelMessage(m_invite);
  }
  
  /**
   * UAC Method for use by the caller after a provisional response and prior 
   * to receipt of any final response to the INVITE.
   * <p>
   * If no CANCEL is provided, one is created.  If sending fails, the
   * invitation is terminated.
   */
  public synchronized void cancel(DsSipCancelMessage cancel) 
    throws DsSipDialogException, IOException { 
    
    checkInput(IN_CANCEL);
    if (cancel == null)
      cancel = createCancel();
    // A DsStateMachineException leaves the invitation usable. Any other DsException, or an
    // IOException, terminates it before the exception is rethrown.
    try {
      m_ct.cancel(cancel);    
    } catch (DsStateMachineException sme) {
      throw new DsSipDialogException("state machine exception sending CANCEL ", sme);
    } catch (DsException dse) {
      terminate();
      throw new DsSipDialogException("error sending CANCEL ", dse);
    } catch (IOException ioe) {
      terminate();
      throw ioe;
    }
  }
  /**
   * Used to send bye for all dialogs associated with this invitation.
   * 
   * @exception DsSipDialogException
   */
  public synchronized void hangup() throws DsSipDialogException {
    checkInput(IN_HANGUP);
    // A UAS can only send BYE through m_dialog. checkInput has already required that a final
    // response was sent.
    if (m_role == DsSipRole.UAS) {
        // if we have a dialog, bye it
        if (m_dialog != null) {
            try {
                m_dialog.terminate(null);
            } catch (IOException exc) {
                if (m_cat.isEnabledFor(Level.WARN))
                  m_cat.warn("IO exception terminating dialog", exc);
            }
        }
    } else { // UAC: if no final response yet, cancel
        if (m_finalResponse == null) {
            // With no provisional yet, CANCEL is not allowed, so it is deferred through
            // m_pendingCancel until the first provisional arrives.
            if (m_provisionalResponses == null || m_provisionalResponses.size() == 0)  {
                m_pendingCancel = true;
            } else {
                try {
                  cancel(null);
                } catch (Exception exc) {
                  if (m_cat.isEnabledFor(Level.WARN))
                    m_cat.warn("error cancelling invitation", exc);
                }
            }
        }
        // terminate all early dialogs 
        for (Iterator it = getDialogs(); it.hasNext();) {
            DsSipInviteDialog dialog = (DsSipInviteDialog) it.next();
            try { dialog.terminate(null); } catch (Exception exc) {
                if (m_cat.isEnabledFor(Level.WARN))
                  m_cat.warn("error terminating dialog", exc);
            }
        }
    }
    // Terminate first, then swap the callbacks. From here on checkInput refuses every input except
    // IN_REINIT. The Hangup objects absorb later events and tear down any dialog that still
    // arrives; the dialog wrapper is given the previous dialog callback.
    terminate();
    m_inviteI = new Hangup();
    m_inviteDialogI = new DsSipInviteDialog.Hangup(m_inviteDialogI);
    m_reinviteI = new DsSipReinvitation.Hangup();
  }
  
  /**
   * Accessor for the underlying invitation.
   */
  public synchronized DsSipInviteMessage getInvite() {
    return m_invite;
  }
  
  /**
   * Accessor for any received final response.
   */
  public DsSipResponse getFinalResponse() {
    return m_finalResponse;
  }
  
  /**
   * Accessor for any received provisional responses
   */
  public synchronized DsSipResponse[] getProvisionalResponses() {
    if (m_provisionalResponses == null)
      return new DsSipResponse[0];
    // Always a new array, and empty rather than null when nothing was received.
    return (DsSipResponse[]) m_provisionalResponses.toArray(new DsSipResponse[0]);  
  }
  
  /**
   * Accessor for the work queue processing callback interface events
   */
  public static DsWorkQueue getCallbackQueue() {
    return m_callbackQueue;
  }

  /**
   * Utility method for response creation
   */
  static synchronized DsSipResponse createResponse(int code, DsByteString toTag, DsSipContactHeader contact, 
    DsSipRequest request) {
    
    // The last flag is true only for codes below 300 that have a tag. For example, 180 with a tag
    // gives true, 180 without a tag gives false, and 486 with a tag gives false. Being static
    // synchronized, this locks the class, not an invitation.
    DsSipResponse response = new DsSipResponse(code, request, null, null, true, 
      (code < 300 && toTag != null)); 
    if (toTag != null) {
      try {
        ((DsSipToHeader) response.getHeaderValidate(DsSipConstants.TO)).setTag(toTag);
      } catch (DsException exc) {
        if (m_cat.isEnabledFor(Level.WARN))
          m_cat.warn("error setting the To tag of the response", exc);
      }
    }
    if (contact != null)
        response.addHeader(contact);
    return response;
  }
  
  // terminates the invitation object, removing the dialog state reference
  private void terminate() {
    // Idempotent. The flag is set before the dialog state reference is dropped, so the reference
    // is removed at most once, however many failure paths call this.
    if  (m_terminated)
      return;
    m_terminated = true;
    if (m_dialogState != null && m_dialogState.getState() == DsSipDialogState.STATE_INITIAL)
      m_dialogState.removeReference();
  }

 /**
  * Validate the INVITE mesage by looking for the From tag and the 
  * Contact header; if missing, take them from the DsSipDialogDefaults and
  * set them directly on the INVITE.
  * Log a warning if the Via is not set, as it will be applied later
  * by the transaction layer is the Via is not present
  */
  private void checkInvite(DsSipInviteMessage invite) throws DsSipDialogException {
    if (null == invite)
      throw new DsSipDialogException("The INVITE message can not be null");
    try {
      DsSipFromHeader from = (DsSipFromHeader) invite.getHeaderValidate(DsSipConstants.FROM);
      if (from.getTag() == null) {
        // The default tag is written into the caller's own message.
        from.setTag(DsSipDialogDefaults.getFromTag());
        if (m_cat.isEnabledFor(Level.INFO))
          m_cat.info("using default From tag: "+DsSipDialogDefaults.getFromTag());
      }
      DsSipContactHeader contact = (DsSipContactHeader)
        invite.getHeaderValidate(DsSipConstants.CONTACT);
      if (contact == null) {
        DsSipContactHeader defContact = DsSipDialogDefaults.getContactHeader();
       if (defContact == null)
          throw new DsSipDialogException("no Contact header in INVITE and no default Contact set");
        // The registry's Contact is cloned, so each INVITE carries its own header object.
        invite.addHeader((DsSipContactHeader)defContact.clone());
      }
      // check the Via
      if( !DsSipDialogUtils.checkVia(invite)) {
        if (m_cat.isEnabledFor(Level.WARN))
          m_cat.warn("INVITE Via header not set, transaction layer will select from listen points or client transport info");
      }
    } catch (DsException exc) {
      throw new DsSipDialogException("error validating INVITE message ", exc);
    }
  }
  
 /**
  * Returns the To tag of the message; if none is present, the default To tag 
  * is set (unless the message is a 100 response) and returned.  The default
  * may be null, in which case no tag is set.
  */
  private DsByteString checkToTag(DsSipMessage message, DsByteString defaultTag) throws DsSipDialogException {
    
    try { 
      DsSipToHeader to = (DsSipToHeader) message.getHeaderValidate(DsSipConstants.TO);
      DsByteString tag = to.getTag();

      // A request always gets the default tag; a response gets it unless it is a 100. A null
      // default leaves the message untagged, and null is returned.
      if (tag == null) {
        if (message.isResponse()) {
          if (((DsSipResponse) message).getStatusCode()
            != 100) {
            to.setTag(defaultTag);
            tag = defaultTag;
          }
        } else {
          to.setTag(defaultTag);
          tag = defaultTag;
        }
      } 
      return tag;
    } catch (DsSipParserException pe) {
      throw new DsSipDialogException("parser error obtaining To tag ", pe);
    } catch (DsSipParserListenerException ple) {
      throw new DsSipDialogException("parser error obtaining To tag ", ple);
    }
  }
  
  /**
   * sends created response; terminates the invitation if sending fails
   */
  private void sendResponse(DsSipResponse response) throws DsSipDialogException, IOException {
    try {
      // Every failure terminates the invitation. An IOException is rethrown as is; anything else
      // is wrapped.
      m_st.sendResponse(response);
    } catch (DsException dse) {
      terminate();
      throw new DsSipDialogException("error sending response ", dse);
    } catch (IOException ioe) {
      terminate();
      throw ioe;
    } catch (Exception exc) {
      terminate();
      throw new DsSipDialogException("error sending response ", exc);
    }
  }

  private void addProvisional(DsSipResponse response) {
    // A null list and an empty list both mean no provisional has arrived; hangup and checkInput
    // test for both.
    if (m_provisionalResponses == null)
      m_provisionalResponses = new LinkedList();
    m_provisionalResponses.add(response);
  }
  
  /**
   * Utility method to check role and resultant state after user events
   * Throws an error if an invalid condition exists for the input:
   * -UAC given UAS events and vice versa
   * - incorrect state
   */
  private void checkInput(int input) throws DsSipDialogException {
    // A terminated invitation accepts only IN_REINIT.
    if (m_terminated && input != IN_REINIT)
      throw new DsSipDialogException("Invalid input: "+m_inDescs[input]+" - invitation terminated");
    switch (input) {
     
      case IN_CREATE_RESP:
        if (m_role != DsSipRole.UAS)
          throw new DsSipDialogException("input: "+m_inDescs[input]+" not valid for "+m_role);  
        break;

      case IN_PROCEED:
        if (m_role != DsSipRole.UAS)
          throw new DsSipDialogException("input: "+m_inDescs[input]+" not valid for "+m_role);  
        if (m_dialog != null)
          throw new DsSipDialogException("Invalid input: "+m_inDescs[input]+" - INIVTE dialog already established");
        break;
  
      case IN_ACCEPT:
        if (m_role != DsSipRole.UAS)
          throw new DsSipDialogException("input: "+m_inDescs[input]+" not valid for "+m_role);
        if (m_dialog != null)
          throw new DsSipDialogException("Invalid input: "+m_inDescs[input]+" - INIVTE dialog already established");
        break;
        
      case IN_REJECT:
        if (m_role != DsSipRole.UAS)
          throw new DsSipDialogException("input: "+m_inDescs[input]+" not valid for "+m_role);
        if (m_dialog != null)
          throw new DsSipDialogException("Invalid input: "+m_inDescs[input]+" - INIVTE dialog already established");
        break;
  
      case IN_HANGUP:
        if (m_role == DsSipRole.UAS && m_finalResponse == null)
          throw new DsSipDialogException("Invalid input: "+m_inDescs[input]+" no final response sent; use reject");
        break;
  
      case IN_CREATE_CANCEL:
      case IN_CANCEL:
        if (m_role != DsSipRole.UAC)
          throw new DsSipDialogException("input: "+m_inDescs[input]+" not valid for "+m_role);
        if (m_finalResponse != null)
          throw new DsSipDialogException("Invalid input: "+m_inDescs[input]+" - final response already received; can't CANCEL.");
        // CANCEL requires at least one provisional and no final response.
        if (m_provisionalResponses == null || m_provisionalResponses.size() == 0)
          throw new DsSipDialogException("Invalid input: "+m_inDescs[input]+" - no provisionals received;  can't CANCEL.");
        break;
        
       case IN_START:
        if (m_role != DsSipRole.UAC)
          throw new DsSipDialogException("input: "+m_inDescs[input]+" not valid for "+m_role);
        // Set only by a successful start(), and cleared by reinitialize.
        if (m_dialogStarted)
          throw new DsSipDialogException("Invalid input: "+m_inDescs[input]+" - dialog already started");
          
        break;
      case IN_REINIT:
        if (m_role != DsSipRole.UAC)
          throw new DsSipDialogException("input: "+m_inDescs[input]+" not valid for "+m_role);
          
        break;
    }
  }
  
  /**
   * Implements the notion of work to be done; the DsSipInvitationInterface methods
   * are provoked in the context of a worker thread from the m_callbackQueue
   */
  private final class Callback implements DsUnitOfWork {
    
    // invitation cb types
    static final int CB_CANCELLED = 0;
    static final int CB_PROCEEDING = 1;
    static final int CB_ACCEPTED = 2;
    static final int CB_REJECTED = 3;
    static final int CB_TIMEOUT = 4;
    static final int CB_TRANSPORT_ERR = 5;

    /**
     * The CB_ values 0 to 5 fit in a byte.
     */
    private byte m_type;
    private DsSipInviteDialog m_dialog; //set on ACCEPTED
    private DsSipMessage m_message;
        
    // typical invitation callback constructor
    Callback(int type, DsSipMessage message) {
      m_type = (byte) type;
      m_message = message;
      m_dialog = null;
    }
    
    // typical proceeding callback constructor
    Callback(int type, DsSipMessage message, DsSipInviteDialog dialog) {
      m_type = (byte) type;
      m_message = message;
      m_dialog = dialog;
    }
    
    // typical accepting dialog callback constructor
    Callback(int type, DsSipInviteDialog dialog) {
      m_type = (byte) type;
      m_message = null;
      m_dialog = dialog;
    }
    
    // typical error callback constructor
    Callback(int type) {
      m_type = (byte) type;
      m_message = null;
      m_dialog = null;
    }
        
    /*
     * tell the dialog queue to call the callback on a thread
     */
    void call() {
      // Callbacks run asynchronously, so the application may see them after the transaction
      // callback that queued them has returned and released the lock.
      m_callbackQueue.nqueue(this);
    }
    
    // Runnable
    public void run() {
      process();
    }
    
    // DsUnitOfWork
    public void process() {
      // m_inviteI is read when the work item runs, not when it was queued, so events queued before
      // hangup() are delivered to the Hangup placeholder. It is null only on a UAS invitation
      // whose setInterfaces has not been called; in that case the event is dropped with a warning.
      // This runs on a queue thread without holding the invitation's lock.
      if (m_inviteI == null) {
        if (m_cat.isEnabledFor(Level.WARN))
          m_cat.warn("DsSipInvitation.Callback: no registered callback interface");
        return;
      }
      
      switch (m_type) {
  
        case CB_CANCELLED:
          m_inviteI.cancelled(DsSipInvitation.this, (DsSipCancelMessage) m_message);
          m_message = null;
          break;
        case CB_PROCEEDING:
          // A null dialog selects the two-argument proceeding callback.
          if (m_dialog == null) {
            m_inviteI.proceeding(DsSipInvitation.this, (DsSipResponse) m_message);
          }
          else {
            m_inviteI.proceeding(DsSipInvitation.this, (DsSipResponse) m_message, m_dialog);
          }  
          break;
        case CB_ACCEPTED:
          m_inviteI.accepted(DsSipInvitation.this, m_dialog);
          break;
        case CB_REJECTED:
          m_inviteI.rejected(DsSipInvitation.this);
          break;
        case CB_TIMEOUT:
          m_inviteI.timeOut(DsSipInvitation.this);
          break;
        case CB_TRANSPORT_ERR:
          m_inviteI.transportError(DsSipInvitation.this);
          break;
       }
     }
     
    // DsUnitOfWork 
    public void abort() {
      // nothing to do
    }
  } // end of Callback nested class

  // lazily created, cached transaction callback object
  private TransactionInterfaces getTransactionInterfaces() {
      // One object per invitation serves as both the client and the server transaction callback,
      // created on first use.
      if (m_transactionInterfaces == null)
        m_transactionInterfaces =  new TransactionInterfaces();
      return m_transactionInterfaces;
  }

  // all dialogs that get created must be entered in m_dialogs and 
  // into the global dialog table
  private void addDialog(DsByteString key, DsSipInviteDialog dialog) {
      // A table collision is only logged. The dialog still enters m_dialogs under the given key,
      // which need not equal getKey().
      try {  // just in case there is a collision
        m_dialogTable.put(dialog.getKey(), dialog);
      } catch (DsSipDialogException e) {
        if (m_cat.isEnabledFor(Level.ERROR))
          m_cat.error("dialog already in table (SHOULD NOT HAPPEN; key collision??): "+dialog.getKey(), e);
      }
      m_dialogs.put(key, dialog);
  }
  private DsSipInviteDialog getDialog(DsByteString key) {
      return (DsSipInviteDialog) m_dialogs.get(key);
  }
  private Iterator getDialogs() {
      return m_dialogs.values().iterator();
  }
  private int getDialogCount() {
      return m_dialogs.size();
  }
  
  // transaction callbacks; synchronizes on the DsSipInvitation instance
  private class TransactionInterfaces implements DsSipMFRClientTransactionInterface, 
      DsSipServerTransactionInterface {    

      /**
       * Callback indicating receipt of a provisional response
       */
      public void provisionalResponse(DsSipClientTransaction clientTransaction, DsSipResponse response) { 
          synchronized (DsSipInvitation.this) {
            // Stored even after hangup(), so getProvisionalResponses reports every provisional
            // received.
            addProvisional(response); // save it even if we've terminated locally
            
            if (!m_pendingCancel) {
                try {
                    DsByteString toTag = response.getToTag();
                    // Each distinct To tag gets one early dialog. Later provisionals with the same
                    // tag go to that dialog's own callbacks, unless it already has a final
                    // response.
                    if (toTag != null) { // we have an early dialog!!
                        DsSipInviteDialog dialog = getDialog(toTag);
                        if (dialog == null) {
                            if (m_cat.isEnabledFor(Level.INFO))
                              m_cat.info("creating early dialog for tag = "+toTag);
                            dialog = DsSipInviteDialog.createInviteDialog(
                              DsSipInvitation.this, clientTransaction, response, 
                              m_inviteDialogI, m_reinviteI);
                            addDialog(toTag, dialog);
                            new Callback(Callback.CB_PROCEEDING, response, dialog).call();
                        } else {
                            if (m_cat.isEnabledFor(Level.INFO))
                              m_cat.info("delivering provisional response to existing dialog tag = "+toTag);
                            if (dialog.getFinalResponse() != null) {
                              if (m_cat.isEnabledFor(Level.INFO))
                                m_cat.info("dialog received a provisional response after a final, NOT fowarding to application code\n"+response);
                            } else {
                              dialog.getTransactionInterfaces().provisionalResponse(clientTransaction, response);
                            }
                        }                  
                    } else if (m_finalResponse == null) { // NO early dialog!!
                        new Callback(Callback.CB_PROCEEDING, response).call();
                    } else {
                      if (m_cat.isEnabledFor(Level.INFO))
                        m_cat.info("DsSipInvitation: received a provisional response after a final, NOT fowarding to application code\n"+response);
                    }

                } catch (Exception exc) {
                    if (m_cat.isEnabledFor(Level.WARN))
                      m_cat.warn("error creating an early dialog for a received provisional response", exc);
		            }
            } else { // cancel the invitation to get a 487
                // If hangup() ran before any provisional arrived, it set m_pendingCancel. The
                // first provisional then sends the deferred CANCEL through the client transaction
                // (cancel() refuses input on the terminated invitation) instead of creating a
                // dialog. Any exception is swallowed and the flag is cleared, so the attempt is
                // made only once.
                try {
                  m_ct.cancel(new DsSipCancelMessage(m_invite));
                } catch (Exception e) {}
                m_pendingCancel = false;
            }
          }  // end synchronized
      }
      
      /**
       * Final response handling: a 2xx creates a dialog (or is delivered to
       * the existing one); any other final response is delivered to all early
       * dialogs, ACKed, and terminates the invitation.
       */
       private void finalResponse_(DsSipClientTransaction clientTransaction, DsSipResponse response) { 
          synchronized (DsSipInvitation.this) {
            try {
                // Recorded first for every final response, including later ones arriving through
                // multipleFinalResponse, so the most recent final always wins. Once it is set,
                // CANCEL is refused and untagged provisionals are no longer reported.
                m_finalResponse = response;
                if (response.getResponseClass() == 2) {
                    DsByteString toId = DsSipDialogState.getToId(response);
                    DsSipInviteDialog dialog = getDialog(toId);
                    if (dialog == null) {
                        dialog = DsSipInviteDialog.createInviteDialog(
                          DsSipInvitation.this, clientTransaction, response, 
                          m_inviteDialogI, m_reinviteI);
                        addDialog(toId, dialog);
                        new Callback(Callback.CB_ACCEPTED, dialog).call();
                    } else {
                        dialog.getTransactionInterfaces().finalResponse(clientTransaction, response);
                    }
                } else { // a failure
                    // fail any early dialogs, call reject on the failure
                    for (Iterator it = getDialogs(); it.hasNext();) {
                        DsSipInviteDialog next = (DsSipInviteDialog) it.next();
                        next.getTransactionInterfaces().finalResponse(clientTransaction, response);
                    }
                    clientTransaction.ack(null);
                    terminate();
                    new Callback(Callback.CB_REJECTED).call();
                }
            } catch (Exception exc) {
                if (m_cat.isEnabledFor(Level.WARN))
                  m_cat.warn("error creating an dialog for a received final response", exc);
		        }
          }  // end synchronized
      }
      
      // methods supporting client transaction

      /**
       * Final response callback
       */
      public void finalResponse(DsSipClientTransaction clientTransaction, DsSipResponse response) {
        // do dialog creation etc
        finalResponse_(clientTransaction, response);
      }
      
      /**
       * Signals a second and subsequent final response for the same client transaction
       * uses finalResponse to handle this case
       */
      public void multipleFinalResponse(
        DsSipClientTransaction originalTransaction, DsSipClientTransaction secondaryTransaction,
        DsSipResponse response) {
  
        // do dialog creation for the secondary client transaction
        finalResponse_(secondaryTransaction, response);
      }  
      
      /**
       * Timeout callback
       */
      public void timeOut(DsSipClientTransaction clientTransaction) {
          synchronized (DsSipInvitation.this) {
            new Callback(Callback.CB_TIMEOUT).call();
          }
      }
      
      /**
       * Transport error callback
       */   
      public void icmpError(DsSipClientTransaction clientTransaction) {
        synchronized (DsSipInvitation.this) {
          new Callback(Callback.CB_TRANSPORT_ERR).call();
        }
      } 
      
      // server transaction methods

      /**
       * ACK Callback
       * if we have a dialog, forward to it, otherwise ignore.
       */
      public void ack(DsSipServerTransaction serverTransaction, DsSipAckMessage ackMessage) {
        synchronized (DsSipInvitation.this) {
          // The ACK is forwarded only when proceed or accept created m_dialog; otherwise it is
          // just logged.
          if (m_dialog != null)
            m_dialog.getTransactionInterfaces().ack(serverTransaction, ackMessage);
          else if (m_cat.isEnabledFor(Level.INFO))
            m_cat.info("Invitation received ACK to non 2xx");
        }
      }
      
      /**
       * cancel from the transaction
       * if we have a dialog, forward to it;
       * either way terminate and callback cancelled
       */
      public void cancel(DsSipServerTransaction serverTransaction, DsSipCancelMessage cancelMessage) {
        synchronized (DsSipInvitation.this) {
          if (m_dialog != null)
            m_dialog.getTransactionInterfaces().cancel(serverTransaction, cancelMessage);
          // A server-side CANCEL terminates the invitation whether or not a dialog exists; the
          // dialog, if any, receives the CANCEL first.
          terminate();
          new Callback(Callback.CB_CANCELLED, cancelMessage).call();
        }
      } 
      
      
      /*
       * timeout
       * if we have a dialog, forward to it
       * if we don't and no final response was sent, callback timeout
       * 
       */
      public void timeOut(DsSipServerTransaction serverTransaction) {
        synchronized (DsSipInvitation.this) {
          // if we have a dialog, timeout it
          if (m_dialog != null)
            m_dialog.getTransactionInterfaces().timeOut(serverTransaction);
          // no dialog => invitation timeout
          else if (m_finalResponse == null) {
            new Callback(Callback.CB_TIMEOUT).call();
          }
        }
      }
      
      /**
       * icmpError
       * if we have a dialog, icmpError it
       */
      public void icmpError(DsSipServerTransaction serverTransaction) {
        synchronized (DsSipInvitation.this) {
          if (m_dialog != null)
            m_dialog.getTransactionInterfaces().icmpError(serverTransaction);
        }
      }
  }
    
  /**
   * DsSipInvitationI instance which hangup() uses to deregister client callback
   */
  private static class Hangup implements DsSipInvitationInterface { 
    private static Logger m_cat = DsLog4j.callStateCat;
    public void cancelled(DsSipInvitation invitation, DsSipCancelMessage cancel) {
      if (m_cat.isEnabledFor(Level.INFO))
        m_cat.info("invitation hangup interface received cancel");
    }
    public void proceeding(DsSipInvitation invitation, DsSipResponse response, DsSipInviteDialog dialog) {
      if (m_cat.isEnabledFor(Level.INFO))
        m_cat.info("invitation hangup interface received proceeding");
      // Terminates an early dialog that arrives after hangup().
      try { dialog.terminate(null); } catch (java.io.IOException ioe) {
        if (m_cat.isEnabledFor(Level.WARN))
          m_cat.warn("exception terminating dialog ", ioe);
      } catch (DsSipDialogException exc) {  
        if (m_cat.isEnabledFor(Level.WARN))
          m_cat.warn("exception terminating dialog ", exc);
      }
    }
    public void proceeding(DsSipInvitation invitation, DsSipResponse response) {
      if (m_cat.isEnabledFor(Level.INFO))
        m_cat.info("invitation hangup interface received proceeding(DsSipInvitation, DsSipResponse)");
    }
    public void accepted(DsSipInvitation invitation, DsSipInviteDialog dialog) {
      if (m_cat.isEnabledFor(Level.INFO))
        m_cat.info("invitation hangup interface received accepted");
      try { dialog.terminate(null); } catch (java.io.IOException ioe) {
        if (m_cat.isEnabledFor(Level.WARN))
          m_cat.warn("exception terminating dialog ", ioe);
      } catch (DsSipDialogException exc) {  
        if (m_cat.isEnabledFor(Level.WARN))
          m_cat.warn("exception terminating dialog ", exc);
      }
    }
    public void rejected(DsSipInvitation invitation) {
      if (m_cat.isEnabledFor(Level.INFO))
        m_cat.info("invitation hangup interface received rejected");
    }
    public void timeOut(DsSipInvitation invitation) {
      if (m_cat.isEnabledFor(Level.INFO))
        m_cat.info("invitation hangup interface received timeOut");
    }
    public void transportError(DsSipInvitation invitation) {
      if (m_cat.isEnabledFor(Level.INFO))
        m_cat.info("invitation hangup interface received transportError");
    }
  }
      
}
