/*
 * Builds an outgoing SUBSCRIBE, sends it in a client transaction and turns what happens to that
 * transaction into user callbacks. A factory checks the To tag against the dialog context, and the
 * constructor fills in any missing headers. The new request is then registered as pending with the
 * subscription manager, before start() launches the transaction with the inner listener attached.
 * Under the instance lock, the listener records responses and sorts each 2xx into an existing
 * subscribe dialog, a new dialog or a fork. Each outcome becomes a Callback placed on a shared
 * work queue, which later calls the subscription or subscriber interface.
 */
package com.syvoro.DsLibs.DsSipEvents;

import com.syvoro.DsLibs.DsSipDialog.DsSipDialogDefaults;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogException;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogKey;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogState;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogTable;
import com.syvoro.DsLibs.DsSipDialog.DsSipInvitation;
import com.syvoro.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipEventHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipExpiresHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipObject.DsSipSubscribeMessage;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;
import com.syvoro.DsLibs.DsUtil.DsUnitOfWork;
import com.syvoro.DsLibs.DsUtil.DsWorkQueue;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 ** A class representing an outgoing subscription request.  
 **/

public class DsSipOutgoingSubscriptionRequest
{
////////////////////////////////////////////////////////////////////////
	// Static Variables
////////////////////////////////////////////////////////////////////////
    private static DsWorkQueue m_callbackQueue=DsSipInvitation.getCallbackQueue();
    private static Logger m_cat = DsLog4j.eventsCat;

////////////////////////////////////////////////////////////////////////
	// Private Instance Variables
////////////////////////////////////////////////////////////////////////
    private DsSipSubscribeMessage m_subscribe;
    /**
     * Assigned by start() only when the transaction starts without an exception; null before that.
     */
    private DsSipClientTransaction m_ct;
    /**
     * Created lazily by getTransactionInterfaces(), so one listener serves the whole life of this
     * request.
     */
    private TransactionInterfaces m_transactionInterfaces;
    /**
     * Target of the proceeding, accepted, rejected, timeout and transport-error callbacks; when
     * null, process() drops those callbacks with a warning.
     */
    private DsSipOutgoingSubscriptionInterface m_osi;
    /**
     * Target of the notified callback; it is also handed to every subscribe dialog created from a
     * 2xx.
     */
    private DsSipSubscriberInterface m_si;
    /**
     * Overwritten by each provisional response and null until the first one arrives.
     */
    private DsSipResponse m_provisionalResponse;
    /**
     * Holds the last final response; while it is null, provisional responses still raise
     * proceeding callbacks.
     */
    private DsSipResponse m_finalResponse;
    private DsSipEventPackage m_eventPackage;
    /**
     * Once true, a later 2xx whose dialog key matches no table entry is handled as a forked
     * response instead of the first acceptance.
     */
    private boolean m_dialogCreated;
    /**
     * Non-null only when the in-dialog factory built this request; finalResponse uses it to attach
     * the subscription to that dialog.
     */
    private DsSipDialogState m_dialogState;
////////////////////////////////////////////////////////////////////////
	// Factory methods
////////////////////////////////////////////////////////////////////////
    public static DsSipOutgoingSubscriptionRequest newInstance(
	DsSipSubscribeMessage subscribe,
	DsSipOutgoingSubscriptionInterface osi,
	DsSipSubscriberInterface si,
	DsSipEventPackage pkg)
	throws DsSipDialogException
    {
	// A To tag means the request belongs to an existing dialog, so such requests must go through
	// the overload that takes the dialog state.
	if (subscribe.getToTag()!=null) {
	    throw new DsSipDialogException(
		"Cannot use this vesion of newInstance() for"+
		" requests withing an existing dialog.");
	}
	DsSipOutgoingSubscriptionRequest pendingSub =
	    new DsSipOutgoingSubscriptionRequest(
		null,
		subscribe,
		osi,
		si,
		pkg);
	// Registration happens before start(), so the manager knows about the request before any
	// response can arrive.
	DsSipSubscriptionManager.getInstance().addPendingSubscription(
	    pendingSub);
	return(pendingSub);
    }

    public static DsSipOutgoingSubscriptionRequest newInstance(
	DsSipDialogState dialogState,
	DsSipSubscribeMessage subscribe,
	DsSipOutgoingSubscriptionInterface osi,
	DsSipSubscriberInterface si,
	DsSipEventPackage pkg)
	throws DsSipDialogException
    {
	// The reverse of the other factory: without a To tag, there is no dialog to attach the new
	// subscription to.
	if (subscribe.getToTag()==null) {
	    throw new DsSipDialogException(
		"Cannot use this vesion of newInstance() for"+
		" requests outside of a dialog.");
	}
	DsSipOutgoingSubscriptionRequest pendingSub =
	    new DsSipOutgoingSubscriptionRequest(
		dialogState,
		subscribe,
		osi,
		si,
		pkg);
	DsSipSubscriptionManager.getInstance().addPendingSubscription(
	    pendingSub);
	return(pendingSub);
    }

////////////////////////////////////////////////////////////////////////
	// Constructors
////////////////////////////////////////////////////////////////////////
    private DsSipOutgoingSubscriptionRequest(
	DsSipDialogState dialogState,
	DsSipSubscribeMessage subscribe,
	DsSipOutgoingSubscriptionInterface osi,
	DsSipSubscriberInterface si,
	DsSipEventPackage pkg)
    {
	m_dialogState=dialogState;
	m_subscribe=subscribe;
	m_osi=osi;
	m_si=si;
	m_eventPackage=pkg;
	// The caller's message object is completed in place, because m_subscribe refers to that same
	// object, which start() later sends.
	completeSubscribe(subscribe,pkg);
	if (m_cat.isEnabledFor(Level.INFO)) {
	    m_cat.info(
		"DsSipOutgoingSubscriptionRequest created.  Package:\n"+
		m_eventPackage);
	}
    }
////////////////////////////////////////////////////////////////////////
	// Private Methods
////////////////////////////////////////////////////////////////////////
    /**
     ** Make sure SUBSCRIBE is properly constructed 
     **/
    private void completeSubscribe(DsSipSubscribeMessage subscribe,
				   DsSipEventPackage pkg)
    {
	// Each header is added only when absent, so values the caller set are kept; Expires defaults
	// to the package's default expiration.
	try {
	    DsSipExpiresHeader expiresHdr = (DsSipExpiresHeader)
		subscribe.getHeaderValidate(DsSipConstants.EXPIRES);
	    if (expiresHdr==null) {
		expiresHdr = new DsSipExpiresHeader(
		    pkg.getDefaultExpiration());
		subscribe.addHeader(expiresHdr,false,false);
	    }
			
	    DsSipEventHeader eventHdr = (DsSipEventHeader)
		subscribe.getHeaderValidate(DsSipConstants.EVENT);
	    if (eventHdr==null) {
		eventHdr = new DsSipEventHeader();
		eventHdr.setPackage(pkg.getName());
		subscribe.addHeader(eventHdr,false,false);
	    }
	    if (subscribe.getHeader(DsSipConstants.ACCEPT)==null) {
		subscribe.addHeader(pkg.getAcceptHeaderList(),false,false);
	    }
	    // Allow-Events handling is left to the package class, with no presence check here.
	    DsSipEventPackage.addAllowEvents(subscribe);
	}
	catch (DsException e) {
	    // The exception is only logged, so construction still succeeds; any header steps after the
	    // one that failed are skipped, leaving the message partly completed.
	    if (m_cat.isEnabledFor(Level.WARN)) {
		m_cat.warn("DsSipOutgoingSubscriptionRequest - " +
			   "DsException completing a SUBSCRIBE:",
			   e);
	    }
	}
    }
////////////////////////////////////////////////////////////////////////
	// Public Methods
////////////////////////////////////////////////////////////////////////
    /**
     ** Send the SUBSCRIBE to the server.
     */
    public void start()
	throws DsSipDialogException
    {
	if (m_cat.isEnabledFor(Level.DEBUG)) {
	    m_cat.debug("DsSipOutgoingSubscriptionRequest started.  "+
			"Package:\n"+m_eventPackage);
	}
	try {
	    // The listener returned by getTransactionInterfaces() receives every provisional, final,
	    // timeout and ICMP event for this SUBSCRIBE.
	    m_ct = DsSipTransactionManager.getTransactionManager()
		.startClientTransaction(
		    m_subscribe,
		    DsSipDialogDefaults.getClientTransportInfo(),
		    getTransactionInterfaces());
	}
	catch (DsException e) {
	    if (m_cat.isEnabledFor(Level.WARN)) {
		m_cat.warn("DsSipOutgoingSubscriptionRequest - " +
			   "DsException completing a SUBSCRIBE:",
			   e);
	    }
	    // Both failure kinds are rewrapped as DsSipDialogException so callers handle a single
	    // type; the pending registration made by the factory is not removed here.
	    throw new DsSipDialogException(
		"error contructing client transaction: ",e);
	}
	catch (IOException e) {
	    if (m_cat.isEnabledFor(Level.WARN)) {
		m_cat.warn("DsSipOutgoingSubscriptionRequest - " +
			   "I/O Exception completing a SUBSCRIBE:",
			   e);
	    }
	    throw new DsSipDialogException(
		"IOError starting client transaction: ",e);
	}
    }


    /**
     * Package-private, so only classes in this package can flip the flag that separates a first
     * 2xx from a forked one.
     */
    void setDialogCreated() {
	m_dialogCreated=true;
    }

    public boolean dialogCreated() {
	return m_dialogCreated;
    }
////////////////////////////////////////////////////////////////////////
	// Public Accessors
////////////////////////////////////////////////////////////////////////
    public DsSipSubscriberInterface getSubscriberInterface() {
	return m_si;
    }
    public DsSipSubscribeMessage getSubscribeMessage() {
	return m_subscribe;
    }

    public DsSipResponse getFinalResponse() {
	return m_finalResponse;
    }
    public DsSipResponse getProvisionalResponse() {
	return m_provisionalResponse;
    }


////////////////////////////////////////////////////////////////////////
	// Protected and Private Accessors
////////////////////////////////////////////////////////////////////////
    private TransactionInterfaces getTransactionInterfaces() {
	// Lazy creation with no synchronization; later calls return the same listener.
	if (m_transactionInterfaces==null) {
	    m_transactionInterfaces = new TransactionInterfaces();
	}
	return m_transactionInterfaces;
    }
    /**
     * Gives package classes the same queue that this class's callbacks use.
     */
    static DsWorkQueue getCallbackQueue() {
	return(m_callbackQueue);
    }
////////////////////////////////////////////////////////////////////////
	// Inner Classes.
////////////////////////////////////////////////////////////////////////
    private class TransactionInterfaces 
	implements DsSipClientTransactionInterface
    {
	/**
	 ** Call back when a provisional response returns.  
	 **/
	public void provisionalResponse(
	    DsSipClientTransaction clientTransaction,
	    DsSipResponse response)
	{
	    // Locks the outer request so this update cannot interleave with finalResponse. A
	    // provisional arriving after a final is still stored but raises no callback.
	    synchronized(DsSipOutgoingSubscriptionRequest.this) {
		m_provisionalResponse = response;
		// finalResponses may come out of order, ignore.
		if( m_finalResponse == null)
		    (new Callback(Callback.CB_PROCEEDING)).call();
	    }
	}

	/**
	 ** Call back when a final response returns.  
	 **/
	public void finalResponse(DsSipClientTransaction clientTransaction,
					 DsSipResponse response)
	{
	    // Runs under the same lock as provisionalResponse; m_finalResponse is set first, which
	    // suppresses later proceeding callbacks.
	    synchronized(DsSipOutgoingSubscriptionRequest.this) {
		m_finalResponse = response;
		int code = response.getStatusCode();
		int respClass = response.getResponseClass();
		// response class 2: success
		if (respClass == 2) {
		    DsSipDialogKey key=null;
		    try {
			// If no key can be built, the method returns with only a log entry: the user gets no
			// callback, and the request stays pending.
			key=DsSipDialogState.createKey(response);
		    }
		    catch (DsException e1) {
			if (m_cat.isEnabledFor(Level.WARN)) {
			    m_cat.warn(
				"DsSipOutgoingSubscriptionRequest - " +
				"DsException creating the dialog key:",
				e1);
			}
			return;
		    }
		    DsSipEventHeader eventHdr=null;
		    try {
			// The Event header is read back from the sent SUBSCRIBE because the new subscriber or
			// dialog needs it; a parse failure also ends without a callback.
			eventHdr = (DsSipEventHeader)
			    m_subscribe
			    .getHeaderValidate(DsSipConstants.EVENT);
		    }
		    catch (DsException e) {
			if (m_cat.isEnabledFor(Level.WARN)) {
			    m_cat.warn(
				"DsSipOutgoingSubscriptionRequest - " +
				"DsException parsing Event header of "+
				"original SUBSCRIBE:",
				e);
			}
			return;
		    }
		    // The expiry is derived from both the request and the 2xx.
		    long expires=DsSipSubscribeDialog.findExpires(
			m_subscribe,
			response);
		    DsSipDialogTable dialogs=DsSipSubscriptionManager
			.getInstance().getDialogs();
		    DsSipSubscribeDialog dialog=null;
		    // The dialog table is locked only for the lookup; the found dialog is used afterwards
		    // outside that lock.
		    synchronized(dialogs) {
			dialog = (DsSipSubscribeDialog)
			    dialogs.get(key);
		    }
		    if (dialog!=null) {
			// This response is to a refresh request within
			// an existing SUBSCRIBE dialog.
			if (m_cat.isEnabledFor(Level.DEBUG)) {
			    m_cat.debug(
				"DsSipOutgoingSubscriptionRequest - " +
				"2xx reponse to an existing dialog.");
			}
			// A request built with dialog state that matches an existing subscribe dialog adds a
			// subscriber to that dialog before the accepted callback fires.
			if (m_dialogState!=null) {
			    // This subscription is originating within this
			    // existing dialog.  
			    if (m_cat.isEnabledFor(Level.DEBUG)) {
				m_cat.debug(
				    "DsSipOutgoingSubscriptionRequest - " +
				    "2xx response, new subscription within "+
				    "an existing Susbcribe dialog.");
			    }

			    DsSipSubscriber.newInstance(
				dialog,m_eventPackage,eventHdr,expires);
			}
		    
			(new Callback(
			    Callback.CB_ACCEPTED,
			    dialog,
			    dialog.getSubscriber())).call();
			return;
		    }
		    // This branch handles the first 2xx with no matching dialog; a later 2xx reaches it
		    // again only while m_dialogCreated is still false.
		    if( !m_dialogCreated)
		    {
			if (m_dialogState!=null) {
			    // This subscription is originating within this
			    // existing dialog.
			    if (m_cat.isEnabledFor(Level.DEBUG)) {
				m_cat.debug(
				    "DsSipOutgoingSubscriptionRequest - "+
				    "2xx response, new subscription within "+
				    "an existing non-Subscribe dialog.");
			    }
			    // The reference is taken because the existing dialog state is now shared with the
			    // subscribe dialog created next.
			    m_dialogState.addReference();
			    DsSipSubscribeDialog sDialog = DsSipSubscribeDialog.
				createSubscribeDialog(
				    m_dialogState,
				    m_eventPackage,
				    eventHdr,
				    expires,
				    m_si);
			    (new Callback(
				Callback.CB_ACCEPTED,
				sDialog,
				sDialog.getSubscriber())).call();
			}
			else {
			if (m_cat.isEnabledFor(Level.DEBUG)) {
				    m_cat.debug(
					"DsSipOutgoingSubscriptionRequest - "+
					"2xx response creating a new dialog.");
			}

			// Without dialog state, the new subscribe dialog is built from this request and its
			// 2xx.
			DsSipSubscribeDialog sDialog = DsSipSubscribeDialog.
				createSubscribeDialog(
				    DsSipOutgoingSubscriptionRequest.this,
				    m_si);
			    (new Callback(
				Callback.CB_ACCEPTED,
				sDialog,
				sDialog.getSubscriber())).call();
			}
			return;
		    }
		    // For a forked 2xx the package named in the response decides (the SUBSCRIBE's package
		    // when the response names none); if it disallows multiple subscribes, the fork is only
		    // logged and the user gets no callback.
		    DsSipEventPackage pkg=DsSipEventPackage.get(response);
		    if (pkg==null) {
			pkg=m_eventPackage;
		    }
		    // Example: the first 2xx creates a dialog and sets the flag. A second 2xx with another
		    // To tag gives a different key, misses the table and arrives here. It then gets its
		    // own dialog only when the package allows multiple subscribes.
		    if (pkg.getAllowMultipleSubscribesOnForking()) {
			if (m_cat.isEnabledFor(Level.DEBUG)) {
			    m_cat.debug(
				"DsSipOutgoingSubscriptionRequest - "+
				"forked 2xx reponse creating another "+
				"dialog.");
			}
			DsSipSubscribeDialog sDialog =
			    DsSipSubscribeDialog.
			    createSubscribeDialog(
				DsSipOutgoingSubscriptionRequest.this,
				m_si);
			(new Callback(
			    Callback.CB_ACCEPTED,
			    sDialog,sDialog.getSubscriber())).call();
			return;
		    }
		    if (m_cat.isEnabledFor(Level.INFO)) {
			m_cat.info(
			    "DsSipOutgoingSubscriptionRequest - "+
			    "forked 2xx reponse NOT creating another "+
			    "dialog, ignored.");
		    }
		}
		else {
		    // failure
		    if (m_cat.isEnabledFor(Level.INFO)) {
			m_cat.info(
			    "DsSipOutgoingSubscriptionRequest - "+
			    "Subscription failed with code: "+code);
		    }
		    // Any non-2xx final, such as 481, removes the pending entry before the rejected
		    // callback is queued.
		    DsSipSubscriptionManager.getInstance().removePendingSubscription(
			m_subscribe);
		    (new Callback(
			Callback.CB_REJECTED)).call();
		}
	    }
	}

	/**
	 ** Call back when the client transaction times out.
	 **/
	public void timeOut(DsSipClientTransaction clientTransaction)
	{
	    if (m_cat.isEnabledFor(Level.DEBUG)) {
		m_cat.debug(
		    "DsSipOutgoingSubscriptionRequest - "+
		    "Timeout, removing pending subscription.");
	    }
	    // The pending entry is removed before the lock is taken; only the enqueue of the timeout
	    // callback happens under the instance lock.
	    DsSipSubscriptionManager.getInstance().removePendingSubscription(
		m_subscribe);
	    synchronized(DsSipOutgoingSubscriptionRequest.this) {
		(new Callback(
		    Callback.CB_TIMEOUT)).call();
	    }
	}

	/**
	 ** ICMP Error via UDP.
	 **/
	public void icmpError(DsSipClientTransaction clientTransaction)
	{
	    if (m_cat.isEnabledFor(Level.DEBUG)) {
		m_cat.debug(
		    "DsSipOutgoingSubscriptionRequest - "+
		    "Transport Error, removing pending subscription.");
	    }
	    // Same order as timeOut: the pending entry is removed first, then the transport-error
	    // callback is enqueued under the lock.
	    DsSipSubscriptionManager.getInstance().removePendingSubscription(
		m_subscribe);
	    synchronized(DsSipOutgoingSubscriptionRequest.this) {
		(new Callback(
		    Callback.CB_TRANSPORT_ERR)).call();
	    }
	}
    }

    /**
     * Carries one user notification as a unit of work for the callback queue; the constants decide
     * which interface method process() calls.
     */
    private final class Callback implements DsUnitOfWork
    {
	static final int CB_PROCEEDING = 0;
	static final int CB_ACCEPTED = 1;
	static final int CB_REJECTED = 2;
	static final int CB_TIMEOUT = 3;
	static final int CB_TRANSPORT_ERR = 4;
	static final int CB_NOTIFIED = 5;
	
	/**
	 * Stored as a byte; all six type constants, 0 to 5, fit.
	 */
	private byte m_type;
	private DsSipSubscribeDialog m_dialog;
	private DsSipSubscriber m_subscription;
	private DsSipServerTransaction m_notifyTxn;
	private DsByteString m_state;
	private long m_expires;

	Callback(int type, DsSipSubscribeDialog dialog,
		 DsSipSubscriber subscription)
	{
	    m_type=(byte)type;
	    m_subscription=subscription;
	    m_dialog=dialog;
	}
	
	Callback(int type)
	{
	    this(type,null,null);
	}

	/**
	 * Form for notifications: it carries the NOTIFY server transaction, the state value and the
	 * expiry passed to the subscriber interface.
	 */
	Callback(int type, DsSipSubscriber subscription,
		 DsSipServerTransaction notifyTxn, DsByteString state,
		 long expires)
	{
	    m_type=(byte)type;
	    m_notifyTxn=notifyTxn;
	    m_subscription=subscription;
	    m_state=state;
	    m_expires=expires;
	}
	/**
	 * Only enqueues; process() runs when the queue handles this unit, through run().
	 */
	void call() {
	    m_callbackQueue.nqueue(this);
	}

	public void run(){process();}
	public void process()
	{
	    // With no subscription interface, every type except CB_NOTIFIED is dropped; notifications
	    // go to the subscriber interface instead, checked below.
	    if( m_osi == null && m_type != Callback.CB_NOTIFIED)
	    {
		if (m_cat.isEnabledFor(Level.WARN)) {
		    m_cat.warn(
			"DsSipOutgoingSubscriptionRequest.Callback: "+
			"no registered osi callback interface");
		}
		return;
	    }
	    switch( m_type)
	    {
	    case CB_PROCEEDING:
		if (m_cat.isEnabledFor(Level.DEBUG)) {
		    m_cat.debug(
			"DsSipOutgoingSubscriptionRequest - "+
			"user callback: proceeding().");
		}
		m_osi.proceeding( DsSipOutgoingSubscriptionRequest.this);
		break;
	    case CB_ACCEPTED:
		if (m_cat.isEnabledFor(Level.DEBUG)) {
		    m_cat.debug(
			"DsSipOutgoingSubscriptionRequest - "+
			"user callback: accepted().");
		}
		m_osi.accepted( 
		    DsSipOutgoingSubscriptionRequest.this,
		    m_dialog,
		    m_subscription);
		break;
	    case CB_REJECTED:
		if (m_cat.isEnabledFor(Level.DEBUG)) {
		    m_cat.debug(
			"DsSipOutgoingSubscriptionRequest - "+
			"user callback: rejected().");
		}
		m_osi.rejected(
		    DsSipOutgoingSubscriptionRequest.this);
		break;
	    case CB_TIMEOUT:
		if (m_cat.isEnabledFor(Level.DEBUG)) {
		    m_cat.debug(
			"DsSipOutgoingSubscriptionRequest - "+
			"user callback: timeOut().");
		}
		m_osi.timeOut(
		    DsSipOutgoingSubscriptionRequest.this);
		break;
	    case CB_TRANSPORT_ERR:
		if (m_cat.isEnabledFor(Level.DEBUG)) {
		    m_cat.debug(
			"DsSipOutgoingSubscriptionRequest - "+
			"user callback: transportError().");
		}
		m_osi.transportError(
		    DsSipOutgoingSubscriptionRequest.this);
		break;
	    case CB_NOTIFIED:
		if (m_si == null) {
		    if (m_cat.isEnabledFor(Level.WARN)) {
			m_cat.warn(
			    "DsSipOutgoingSubscriptionRequest.Callback: "+
			    "no registered si callback interface");
		    }
		    return;
		}
		if (m_cat.isEnabledFor(Level.DEBUG)) {
		    m_cat.debug(
			"DsSipOutgoingSubscriptionRequest - "+
			"user callback: notified().");
		}

		m_si.notified(
		    m_subscription,
		    m_notifyTxn,
		    m_state,
		    m_expires);
		break;
	    }
	}
	/**
	 * Aborting a queued callback does nothing, so the user is simply not called.
	 */
	public void abort(){}
    }

}
