package com.syvoro.DsLibs.DsSipEvents;

import com.syvoro.DsLibs.DsSipDialog.DsSipDialog;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogException;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogKey;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogState;
import com.syvoro.DsLibs.DsSipDialog.DsSipInvitation;
import com.syvoro.DsLibs.DsSipDialog.DsSipRole;
import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipEventHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipExpiresHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipNotifyMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipObject.DsSipSubscribeMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipSubscriptionStateHeader;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;
import com.syvoro.DsLibs.DsUtil.DsUnitOfWork;
import com.syvoro.DsLibs.DsUtil.DsWorkQueue;

import gnu.trove.list.linked.TLinkedList;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A DsSipSubscribeDialog has a 1:1 relation with a single SIP dialog and managed multiple 
 * subscriptions with that dialog.
 *
 */

public class DsSipSubscribeDialog implements DsSipDialog
{
    /**
     * Log4j logging object. 
     */
    private static Logger m_cat = DsLog4j.eventsCat;

    /**
     * Callback work queue
     */
    private static DsWorkQueue m_callbackQueue = DsSipInvitation.getCallbackQueue();

    /**
     * A list of all the subscriptions within this dialog.  
     * A subscription is either a subscription to the given dialog, or it is
     * a subscription from the remote side towards this dialog.  Only one sub
     * can exist from here to the other dialog for each package.
     */
    private TLinkedList m_subscriptions = new TLinkedList();
    
    /**
     * The SIP dialog storing teh dialog state.
     */
    private DsSipDialogState m_dialogState;
    
    /**
     * The dialog ID.
     */
    private DsSipDialogKey m_key;
    
    /**
     * The DsSipNotifierInterface callback interface 
     */
    private DsSipNotifierInterface m_ni;
    
    /**
     * The DsSipSubscriberInterface callback interface 
     */
    private DsSipSubscriberInterface m_si;

    /**
     * Creates a subscribe dialog on an externally created dialog state with a
     * subscriber subscription, and registers it with the subscription manager.
     *
     * @param dialogState the existing dialog state.
     * @param pkg the event package of the subscription.
     * @param header the Event header of the subscription.
     * @param expires the expiration of the subscription.
     * @param si the subscriber interface callback object.
     * @return the new subscribe dialog.
     */
    public static DsSipSubscribeDialog createSubscribeDialog(DsSipDialogState dialogState, DsSipEventPackage pkg,
                                                             DsSipEventHeader header, long expires,
                                                             DsSipSubscriberInterface si)
    {
        DsSipSubscribeDialog dialog = new DsSipSubscribeDialog(dialogState);
        dialog.m_si = si;
        // The subscription is created before the dialog is registered with the manager, so the
        // manager never holds this dialog without its first subscription.
        DsSipSubscriber.newInstance(dialog, pkg, header, expires);
        DsSipSubscriptionManager.getInstance().addDialog(dialog);
        if (m_cat.isEnabledFor(Level.INFO)) m_cat.info
            ("DsSipSubscribeDialog created externally for a subscriber.");
        return dialog;
    }

    /**
     * Creates a subscribe dialog on an externally created dialog state with a
     * notifier subscription, and registers it with the subscription manager.
     *
     * @param dialogState the existing dialog state.
     * @param pkg the event package of the subscription.
     * @param header the Event header of the subscription.
     * @param expires the expiration of the subscription.
     * @param ni the notifier interface callback object.
     * @return the new subscribe dialog.
     */
    public static DsSipSubscribeDialog createSubscribeDialog(DsSipDialogState dialogState, DsSipEventPackage pkg,
                                                             DsSipEventHeader header, long expires,
                                                             DsSipNotifierInterface ni)
    {
        DsSipSubscribeDialog dialog = new DsSipSubscribeDialog(dialogState);
        dialog.m_ni = ni;
        // Same order as the subscriber variant: the subscription is created first, then the dialog
        // is registered.
        DsSipNotifier.newInstance(dialog, pkg, header, expires);
        DsSipSubscriptionManager.getInstance().addDialog(dialog);
        if (m_cat.isEnabledFor(Level.INFO)) m_cat.info
            ("DsSipSubscribeDialog created externally for a notifier.");
        return dialog;
    }

    /**
     * Creates a subscribe dialog for a notifier from an incoming SUBSCRIBE and the
     * final response sent to it.
     *
     * @param isr the incoming subscription request.
     * @param response the final response sent to the SUBSCRIBE.
     * @param ni the notifier interface callback object.
     * @return the new subscribe dialog.
     */
    public static DsSipSubscribeDialog createSubscribeDialog(DsSipIncomingSubscriptionRequest isr,
                                                             DsSipResponse response, DsSipNotifierInterface ni)
    {
        // An incoming SUBSCRIBE makes this side the UAS, and so the notifier.
        DsSipSubscribeDialog dialog = new DsSipSubscribeDialog(DsSipRole.UAS, isr.getSubscribeMessage(), response, ni);
        DsSipSubscriptionManager.getInstance().addDialog(dialog);
        if (m_cat.isEnabledFor(Level.INFO)) m_cat.info
            ("DsSipSubscribeDialog created for a notifier.");
        return dialog;
    }

    /**
     * Creates a subscribe dialog for a subscriber from an outgoing SUBSCRIBE and a
     * NOTIFY received for it.
     *
     * @param osr the outgoing subscription request.
     * @param notify the NOTIFY creating the dialog.
     * @param si the subscriber interface callback object.
     * @return the new subscribe dialog.
     */
    public static DsSipSubscribeDialog createSubscribeDialog(DsSipOutgoingSubscriptionRequest osr,
                                                             DsSipNotifyMessage notify, DsSipSubscriberInterface si)
    {
        DsSipSubscribeDialog dialog = new DsSipSubscribeDialog(osr.getSubscribeMessage(), notify, si);
        DsSipSubscriptionManager.getInstance().addDialog(dialog);
        // The outgoing request is marked only after the dialog is registered with the manager.
        osr.setDialogCreated();
        if (m_cat.isEnabledFor(Level.INFO)) m_cat.info
            ("DsSipSubscribeDialog created for a subscriber from a NOTIFY.");
        return dialog;
    }

    /**
     * Creates a subscribe dialog for a subscriber from an outgoing SUBSCRIBE and the
     * final response received for it.
     *
     * @param osr the outgoing subscription request.
     * @param si the subscriber interface callback object.
     * @return the new subscribe dialog.
     */
    public static DsSipSubscribeDialog createSubscribeDialog(DsSipOutgoingSubscriptionRequest osr,
                                                             DsSipSubscriberInterface si)
    {
        // The final response to this side's own SUBSCRIBE completes the dialog as UAC.
        DsSipSubscribeDialog dialog = new DsSipSubscribeDialog(DsSipRole.UAC, osr.getSubscribeMessage(),
                                                               osr.getFinalResponse(), si);
        DsSipSubscriptionManager.getInstance().addDialog(dialog);
        osr.setDialogCreated();
        if (m_cat.isEnabledFor(Level.INFO)) m_cat.info
            ("DsSipSubscribeDialog created for a subscriber from a 2xx response to a SUBSCRIBE.");
        return dialog;
    }

    /**
     * Private constructor to which the DsSipDialogState object should still be 
     * attached.
     *
     * @param dialogState the SIP dialog state that exists on this subscription dialog.
     */
    private DsSipSubscribeDialog(DsSipDialogState dialogState)
    {
        // This constructor adds no subscription. The static factories create one right after
        // construction.
        m_dialogState = dialogState;
        m_key = dialogState.getKey();
    }

    /**
     * Private constructor to be called when the caller should be a Subscriber.
     *
     * @param role the role of this UA in the new dialog.
     * @param subscribe the SUBSCRIBE starting this subscription.
     * @param response the final response to the SUBSCRIBE starting this subscription.
     * @param si the subscriber interface callback object.
     */
    private DsSipSubscribeDialog(DsSipRole role, DsSipSubscribeMessage subscribe, DsSipResponse response, 
                                 DsSipSubscriberInterface si)
    {
        // A subscriber dialog has no notifier interface.
        this (role, subscribe, response, si, null);
    }

    /**
     * Private constructor to be called when a DsSipIncomingSubscriptionRequest indicates the caller
     * should be a Notifier.
     *
     * @param role the role of this UA in the new dialog.
     * @param subscribe the SUBSCRIBE starting this subscription.
     * @param response the final response sent to the SUBSCRIBE starting this subscription.
     * @param ni the notifier interface callback object.
     */
    private DsSipSubscribeDialog(DsSipRole role, DsSipSubscribeMessage subscribe, DsSipResponse response, 
                                 DsSipNotifierInterface ni)
    {
        // A notifier dialog has no subscriber interface.
        this (role, subscribe, response, null, ni);
    }

    /**
     * Private constructor to be called when a final response is sent to a SUBSCRIBE or when a
     * final response is received for a SUBSCRIBE.
     *
     * @param role the role of this UA in the new dialog.
     * @param subscribe the SUBSCRIBE starting this subscription.
     * @param response the final response sent to the SUBSCRIBE.
     * @param si the subscriber interface callback object.
     * @param ni the notifier interface callback object.
     */
    private DsSipSubscribeDialog(DsSipRole role, DsSipSubscribeMessage subscribe, DsSipResponse response, 
                                 DsSipSubscriberInterface si, DsSipNotifierInterface ni)
    {
        // Create the internal dialog state object.
        try {
            // The dialog state must be initialised from the SUBSCRIBE before the response can
            // complete it, and the key is only taken after both steps succeed.
            m_dialogState = DsSipDialogState.init(role, subscribe);
            m_dialogState.create(response);
        } catch (DsSipDialogException e) {
            // This should only happen when the response had no to-tag. DsSipSubscriptionManager
            // already checks for this though.
            if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn 
                ("DsSipSubscribeDialog - DsSipDialogException creating dialog state:", e);
            return;
        }

        // Assign the interface callbacks
        m_ni = ni;
        m_si = si;
        
        // Fill in the key information
        m_key = m_dialogState.getKey();

        // Add the actual subscription
        // Add package
        DsSipEventHeader eventHdr = null;
        DsSipEventPackage pkg = null;
        try {
            // If parsing fails, eventHdr stays null and is still passed on to the package lookup
            // and the new subscription.
            eventHdr = (DsSipEventHeader) subscribe.getHeaderValidate(DsSipConstants.EVENT);
        } catch (DsException e) {
            if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn 
                ("DsSipSubscribeDialog - DsException parsing Event header:", e);
        }
        pkg = DsSipEventPackage.get(eventHdr);

        // Add expires
        long expires = findExpires(subscribe, response);
        // The role picks the subscription type. As UAS this side is the notifier, and otherwise it
        // is the subscriber.
        if (role == DsSipRole.UAS) {
            DsSipNotifier.newInstance(this, pkg, eventHdr, expires);
        } else {
            DsSipSubscriber.newInstance(this, pkg, eventHdr, expires);
        }
    }

    /**
     * Private constructor to be called when a NOTIFY is received for a SUBSCRIBE that this
     * endpoint sent. It creates a new subscriber subscription within the new dialog.
     *
     * @param subscribe the SUBSCRIBE starting this subscription.
     * @param notify the NOTIFY received for the SUBSCRIBE.
     * @param si the subscriber interface callback object.
     */
    private DsSipSubscribeDialog(DsSipSubscribeMessage subscribe, DsSipNotifyMessage notify, DsSipSubscriberInterface si)
    {
        // Create the internal dialog state object.
        try {
            m_dialogState = DsSipDialogState.init(DsSipRole.UAC, subscribe);
            // The NOTIFY, not a response, completes the dialog here. This is the case where a
            // NOTIFY arrives before any 2xx to the SUBSCRIBE.
            m_dialogState.create(notify);
        } catch (DsSipDialogException e) {
            // This should only happen when the response had no to-tag. DsSipSubscriptionManager
            // already checks for this though.
            if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn 
                ("DsSipSubscribeDialog - DsSipDialogException creating dialog state:", e);
            return;
        }

        // Assign the interface callbacks
        m_si = si;
        
        // Fill in the key information
        m_key = m_dialogState.getKey();

        // Add the actual subscription
        // Add package
        DsSipEventHeader eventHdr = null;
        DsSipEventPackage pkg = null;
        try {
            eventHdr = (DsSipEventHeader) subscribe.getHeaderValidate(DsSipConstants.EVENT);
        } catch (DsException e) {
            if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn 
                ("DsSipSubscribeDialog - DsException parsing Event header:", e);
        }
        pkg = DsSipEventPackage.get(eventHdr);

        // Add expires
        long expires = findExpires(subscribe, notify);
        DsSipSubscriber.newInstance(this, DsSipEventPackage.get(subscribe), eventHdr, expires);
    }

    /**
     * Called when a closed or subsequent SUBSCRIBE or NOTIFY is received within the
     * dialog. The DsSipSubscribeDialog should determine which subscription the 
     * message is for an parse any headers and act accordingly.
     *
     * @param st within-dialog SUBSCRIBE or NOTIFY.
     */
    @Override
    public void request(DsSipServerTransaction st) throws DsException, IOException
    {
        if (m_cat.isEnabledFor(Level.INFO)) m_cat.info
            ("DsSipSubscribeDialog - request() called.");

        // Determine if this request is allowed to be sent.
        DsSipRequest request = st.getRequest();
        // An out-of-order request gets a 500, and any failure to send it is logged and swallowed.
        // request() then returns normally without looking up a subscription.
        if (m_dialogState.check(request, false) == DsSipDialogState.OUT_OF_ORDER) {
            // Out of order message, sending 500
            try {
                st.sendResponse(500);
            } catch (IOException ioe) {
                if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn 
                    ("error sending 500 to out-of-order request " + ioe, ioe);
            } catch (DsException exc) {
                if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn 
                    ("error sending 500 to out-of-order request " + exc, exc);
            }
            return;
        }

        // Get the subscription
        int method = request.getMethodID();
        DsByteString event = null, id = null;
        DsSipEventHeader eventHdr = null;
        try {
            eventHdr = (DsSipEventHeader) request.getHeaderValidate(DsSipConstants.EVENT);
            event = eventHdr.getFullPackageName();
            id = eventHdr.getID();
        } catch (DsException e) {
            if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn 
                ("DsSipSubscribeDialog - DsException parsing Event header:", e);
            // A malformed Event header is rethrown to the caller, and no response is sent from
            // here.
            throw e;
        }
        // Subscriptions are matched on dialog key, full package name and Event id together. The
        // same package with a different id is a separate subscription.
        DsSipSubscriptionKey subKey = new DsSipSubscriptionKey(m_key, event, id);
        DsSipSubscription subscription = getSubscription(subKey);
        // If there's no subscription, make sure it's only for creation and go ahead and create it.
        if (subscription == null) {

            if (method == DsSipConstants.NOTIFY) {
                // Create a new incoming subscription. Make sure a pending or imminent
                // subscription was created for it and then call the app to accept or
                // reject the subscription.
                if (m_cat.isEnabledFor(Level.INFO)) m_cat.info
                    ("DsSipSubscribeDialog - NOTIFY received within dialog, without subscription, creating subscription.");

                // Create the instance of the subscription request and if accepted, start the
                // subscriber object.
                // Non-200 responses to SUBSCRIBEs always terminate dialogs. A NOTIFY can only be received
                // within a dialog if the SUBSCRIBE was accepted. Check for the pending SUBSCRIBE first.
                DsSipOutgoingSubscriptionRequest osr = DsSipSubscriptionManager.getInstance().getPendingSubscription(request);
                DsSipSubscribeMessage subscribe = osr.getSubscribeMessage();
                long expires = DsSipSubscribeDialog.findExpires(subscribe, (DsSipNotifyMessage)request);
                // After the subscription is created from the pending SUBSCRIBE, execution falls
                // through to the subscriber branch below. The NOTIFY that created it is answered
                // and reported like any later NOTIFY.
                subscription = DsSipSubscriber.newInstance(this, DsSipEventPackage.get(eventHdr), eventHdr, expires);
            
            } else if (method == DsSipConstants.SUBSCRIBE) {

                if (m_cat.isEnabledFor(Level.INFO)) m_cat.info
                    ("DsSipSubscribeDialog - SUBSCRIBE received within dialog, without subscription, creating subscription.");
                DsSipIncomingSubscriptionRequest subscriptionRequest = new DsSipIncomingSubscriptionRequest 
                    (st, DsSipSubscriptionManager.getInstance().getNiFactory().getInstance());
                // Here the application accepts or rejects the subscription through the incoming
                // request object. Nothing further is done in this dialog for this request, so no
                // subscription is added here.
                DsSipSubscriptionManager.getInstance().getNsi().subscription(subscriptionRequest, this);
                return;

            } else {

                // Invalid request type.
                if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn 
                    ("DsSipSubscribeDialog - Invalid request type '" + request.getMethod() + "' passed in.");
                return;
            }
        }

        // Get the role of this node in the given subscription. 
        DsSipEventRole role = subscription.getEventRole();

        // Either this is an incoming NOTIFY for a subscription we are the subscriber for or
        // this the incoming within-dialog SUBSCRIBE for a subscription we the notifier for.
        if (role == DsSipEventRole.SUBSCRIBER && method == DsSipConstants.NOTIFY) {
            
            // Send a response if we are set to from the constructor
            DsSipSubscriber subscriber = (DsSipSubscriber)subscription;
            // If the subscriber is not set to respond to notifications, no 200 is sent here.
            if (subscriber.getRespondToNotifications() != false) {

                // we should respond with a response object. The DsSipSubscriber class creates the
                // response message for us and then returns it to us for sending.
                DsSipResponse response = subscriber.createResponse(200, (DsSipNotifyMessage)request);
                try {
                    st.sendResponse(response);
                } catch (DsException e) {
                    if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn 
                        ("DsSipSubscribeDialog - DsException sending response:", e);
                    throw e;
                } catch (IOException e) {
                    if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn 
                        ("DsSipSubscribeDialog - I/O Exception sending response:", e);
                    throw e;
                }
            }
            
            // Determine subscription's state. If "terminated",
            // then the subscription is over and the event delivery has stopped.
            DsSipSubscriptionStateHeader ssHdr = (DsSipSubscriptionStateHeader)request.getHeaderValidate
                (DsSipConstants.SUBSCRIPTION_STATE);
            DsByteString state = ssHdr.getState();
            if (state.equals(DsSipConstants.BS_TERMINATED)) {
                // The subscription is terminated. Purge it from the list if it exists.
                // Default retry after value to unused value;
                long retryAfter = 0;
                // Determine the reason for the deletion.
                DsByteString reason = ssHdr.getReason();
                // A missing reason becomes the empty string, so the comparisons below cannot
                // throw. The callback receives the empty string rather than null.
                if (reason == null) reason = DsByteString.BS_EMPTY_STRING;
                if (reason.equals(DsSipConstants.BS_PROBATION) ||
                    reason.equals(DsSipConstants.BS_GIVEUP)) {

                    // In probationary states, retry the subscription after a certain time period.
                    // Grab the number of seconds and stick it in the retryAfter parameter.
                    DsByteString raStr = ssHdr.getRetryAfter();
                    // Retry-After is read only for the probation and giveup reasons. Every other
                    // reason keeps 0 unless it is rejected or noresource, which give -1. For
                    // example, "30" gives 30, "-5" is clamped to 0, and "abc" stays 0.
                    if (raStr != null && raStr.length() > 0) {
                        try {
                            retryAfter = raStr.parseLong();
                        } catch (NumberFormatException e) {
                            if (m_cat.isEnabledFor(Level.DEBUG)) m_cat.debug 
                                ("DsSipSubscribeDialog - NumberFormatException in retry-after:", e);
                        }
                        if (retryAfter < 0) retryAfter = 0;
                    }
                    
                } else if (reason.equals(DsSipConstants.BS_REJECTED) ||
                           reason.equals(DsSipConstants.BS_NORESOURCE)) {
                    retryAfter = -1;
                }

                // Make the call back the application if necessary
                // DO NOT! terminate the subscription - it should be terminated on UA-B and
                // should already have already been terminated on this UA
                remove(subscriber);
                subscriber.cancelRefresh();
                // The dialog's monitor is held while the callback is queued, so threads handling
                // requests on this dialog at the same moment queue their callbacks one at a time
                // and in a single order.
                synchronized(this)
                {
                    new Callback(Callback.CB_TERMINATED, subscriber, st, reason, retryAfter).call();
                }
                
            } else {

                // Look for the expires header
                DsByteString expiresStr = ssHdr.getExpires();
                // -1 marks that no usable expires was given. For example, "expires=600" restarts
                // the timer at 600 and reports 600. An absent or unparseable value leaves the
                // timer alone and reports -1. An explicit -1 is treated the same as absent.
                long expires = -1;
                if (expiresStr != null && expiresStr.length() > 0) {
                    try {
                        expires = expiresStr.parseLong();
                    } catch (NumberFormatException e) {
                        if (m_cat.isEnabledFor(Level.DEBUG)) m_cat.debug 
                            ("DsSipSubscribeDialog - NumberFormatException in expires:", e);
                    }
                }
                
                // Update the expires timer for the subscription if necessary.
                if (expires != -1) subscriber.updateExpirationTimer(expires);

                // use the updated value.
                synchronized(this)
                {
                    new Callback(Callback.CB_NOTIFIED, subscriber, st, expires, state).call();
                }
            }
        
        } else if (role == DsSipEventRole.NOTIFIER && method == DsSipConstants.SUBSCRIBE) {

            // The cast holds because the role check above admits only NOTIFIER here.
            DsSipNotifier notifier = (DsSipNotifier)subscription;
            // Get the package that this subscription is for.
            DsSipEventPackage.get(request);
            long expires = findExpires((DsSipSubscribeMessage)request);
            // An expires of 0 or less ends the notifier's subscription. The subscribe callback is
            // still queued, carrying that value.
            if (expires <= 0) {
                // terminate the subscription
                notifier.terminate();
            } else {
                notifier.refreshed(expires, st);
            }
            synchronized(this)
            {
                new Callback(Callback.CB_SUBSCRIBE, notifier, st, expires).call();
            }
        } else {
            // Any other role and method pairing, such as a NOTIFY for a notifier or a SUBSCRIBE
            // for a subscriber, is refused with an exception instead of a response.
            throw new DsSipDialogException("Improper state.");
        }
    }

    /**
     * Get the DsSipNotifierInterface object registered for calls on this dialog.
     *
     * @return the registered notifier interface or null if none is registered.
     */
    public DsSipNotifierInterface getNotifierInterface()
    {
        return m_ni;
    }

    /**
     * Get the DsSipSubscriberInterface object registered for calls on this dialog.
     *
     * @return the registered subscriber interface or null if none is registered.
     */
    public DsSipSubscriberInterface getSubscriberInterface()
    {
        return m_si;
    }

    /**
     * Set the DsSipNotifierInterface object registered for calls on this dialog.
     *
     * @param ni the notifier interface to register.
     */
    public void setNotifierInterface(DsSipNotifierInterface ni)
    {
        m_ni = ni;
    }

    /**
     * Set the DsSipSubscriberInterface object registered for calls on this dialog.
     *
     * @param si the subscriber interface to register.
     */
    public void setSubscriberInterface(DsSipSubscriberInterface si)
    {
        m_si = si;
    }
    
    /**
     * Returns the dialog state object
     *
     * @return DsSipDialogState object handling the dialog
     */
    @Override
    public DsSipDialogState getDialogState()
    {
        return m_dialogState;
    }

    /**
     * Creates a new request with the given method within this dialog, using the
     * dialog state.
     *
     * @param method The method to use when creating the new request object.
     * @return the new request.
     */
    @Override
    public DsSipRequest createSubsequentRequest(DsByteString method)
        throws DsSipDialogException
    {
        return m_dialogState.createSubsequentRequest(method);
    }

    /**
     * prepares the given request for send within this dialog state.
     * That is, it normalizes the uri, to, from, callid, and cseq
     * fields of the the message, and adds the dialogState's route
     * set to the message.
     *
     * @param request to prepare for sending.
     * @exception DsSipDialogException if to, from and callid fields are not set on request.
     */
    @Override
    public void prepareSubsequentRequest(DsSipRequest request)
        throws DsSipDialogException
    {
        m_dialogState.prepareSubsequentRequest(request);
    }

    /**
     * Obtain the key for this dialog.
     *
     * @return a DsSipDialogKey containing the dialog identifiers for this dialog.
     */
    @Override
    public DsSipDialogKey getKey()
    {
        return m_key;
    }

    /**
     * Returns the subscriber that is associated with this dialog.  There should only be
     * one subscriber for a given package for any dialog.
     *
     * @return active subscriber if it exists. null if none exists.
     */
    public DsSipSubscriber getSubscriber()
    {
        synchronized(m_subscriptions)
        {
            // Returns the first subscriber in insertion order. Any others in this dialog are not
            // reached.
            for (DsSipSubscription subscription = (DsSipSubscription)(m_subscriptions.getFirst());
                 subscription != null;
                 subscription = (DsSipSubscription)(subscription.getNext()))
            {
                if (subscription.getEventRole() == DsSipEventRole.SUBSCRIBER) {
                    return (DsSipSubscriber)subscription;
                }
            }
            return null;
        }
    }

    /**
     * Returns the notifier that is associated with this dialog.  There should only be
     * one notifier for a given package for any dialog.
     *
     * @return pending or active notifier if it exists. null if none exists.
     */
    public DsSipNotifier getNotifier()
    {
        synchronized(m_subscriptions)
        {
            for (DsSipSubscription subscription = (DsSipSubscription)(m_subscriptions.getFirst());
                 subscription != null;
                 subscription = (DsSipSubscription)(subscription.getNext()))
            {
                if (subscription.getEventRole() == DsSipEventRole.NOTIFIER) {
                    return (DsSipNotifier)subscription;
                }
            }
            return null;
        }
    }

    /**
     * getSubscription
     * @returns the subscription identified by the key if it exists.
     * 
     * @param key the DsSipSubscriptionKey used to identify the subscription.
     * @return a DsSipSubscription object if one exists and null otherwise.
     */
    public DsSipSubscription getSubscription(DsSipSubscriptionKey key)
    {
        // A null key matches nothing. Otherwise this is a linear scan using the key's equals.
        if (key == null) return null;
        synchronized(m_subscriptions)
        {
            for (DsSipSubscription subscription = (DsSipSubscription)(m_subscriptions.getFirst());
                 subscription != null;
                 subscription = (DsSipSubscription)(subscription.getNext()))
            {
                if (key.equals(subscription.getKey()) == true) {
                    if (m_cat.isEnabledFor(Level.DEBUG)) m_cat.debug
                        ("DsSipSubscribeDialog - Found a matching sub key.");
                    return subscription;
                }
            }
            if (m_cat.isEnabledFor(Level.DEBUG)) m_cat.debug 
                ("DsSipSubscribeDialog - Did not find a matching sub key.");
            return null;
        }
    }

    /**
     * getSubscriptions
     * 
     * @return an array of all of the subscriptions for this dialog.
     */
    public DsSipSubscription[] getSubscriptions()
    {
        synchronized(m_subscriptions)
        {
            // The array is sized and filled under the same lock, so its length always matches the
            // number of entries walked.
            DsSipSubscription[] array = new DsSipSubscription[m_subscriptions.size()];
            int i = 0;
            for (DsSipSubscription subscription = (DsSipSubscription)(m_subscriptions.getFirst());
                 subscription != null;
                 subscription = (DsSipSubscription)(subscription.getNext()))
            {
                array[i++] = subscription;
            }
            return array;
        }
    }
    
    /**
     * remove
     * 
     * Remove the specified subscription from the internal list.
     * 
     * @param subscription the subscription to remove.
     */
    void remove(DsSipSubscription subscription)
    {
        // The manager's removeDialog is called while this list's lock is held. Code that locks the
        // manager and then this list could deadlock against it.
        synchronized(m_subscriptions)
        {
            // If the subscription is not in the list and the list is already empty, the dialog is
            // still deregistered and the dialog state reference is released. A subscription that
            // is not in the list does nothing while others remain.
            if (!m_subscriptions.contains(subscription))
            {
                if (m_subscriptions.size() == 0)
                {
                    // remove subscription from the manager
                    DsSipSubscriptionManager.getInstance().removeDialog(this);
                    m_dialogState.removeReference();
                }
            }
            else if (m_subscriptions.remove(subscription) == true)
            {
                // Only the removal of the last subscription deregisters the dialog and releases
                // its hold on the dialog state.
                if (m_subscriptions.size() == 0)
                {
                    // remove subscription from the manager
                    DsSipSubscriptionManager.getInstance().removeDialog(this);
                    // remove the reference count on the dialog state.
                    m_dialogState.removeReference();
                }
            }
        }
    }
    
    /**
     * add

     * Add the specified subscription to the internal list.
     * 
     * @param subscription the subscription to add.
     */
    void add(DsSipSubscription subscription)
    {
        synchronized(m_subscriptions)
        {
            // Subscriptions are themselves the list's links, as the getNext() walks show. A
            // subscription can be in only one such list at a time, and no duplicate check is made
            // here.
            m_subscriptions.add(subscription);
        }
    }

    /**
     * Looks in the provided SUBSCRIBE and parses the Expires header. Returns expiration
     * value as a long integer value.
     *
     * @param subscribe The SUBSCRIBE from which the expires header will be parsed.
     * @return the expiration in seconds.
     */
    public static long findExpires(DsSipSubscribeMessage subscribe)
    {   
        // The default value is one hour.
        // Search in this order:
        //  - Expires header
        //  - package derfault expiration.
        long expires = 3600;
        DsSipExpiresHeader expiresHdr = null;
        try {
            expiresHdr = (DsSipExpiresHeader)subscribe.getHeaderValidate(DsSipConstants.EXPIRES);
            if (expiresHdr != null) {
                // An Expires header is used as given, even when it is 0. For example, "Expires: 0"
                // returns 0 and is never replaced by the default.
                expires = expiresHdr.getDeltaSeconds();
                return expires;
            }
        } catch (Exception e) {
            if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn
                ("DsSipSubscribeDialog - exception parsing expires, using pacakge default:", e);
        }

        // Using the package default value. Use the one hour default value if any of this
        // fails.
        try {
            // If the package lookup throws, the 3600 set above is kept. For example, with no
            // Expires header and a package default of 600, the result is 600.
            expires = DsSipEventPackage.get(subscribe).getDefaultExpiration();
        } catch (Exception e) {
        }
        return expires;
    }
    
    
    /**
     * Finds the Expires value. This method should be used when evaluating the very first 
     * SUBSCRIBE response.
     * <p>
     * The order of precedence is:
     * <list>
     *     <li>Expires header in the response
     *     <li>Expires header in the subscribe request
     *     <li>Package default
     * </list>
     * @param subscribe The SUBSCRIBE from which the expires header will be parsed.
     * @param response the final response that finished this subscription transaction.
     * @return the expiration in seconds.
     */
    public static long findExpires(DsSipSubscribeMessage subscribe, DsSipResponse response)
    {   
        // The default value is one hour.
        // Look in this order:
        // - Expires: header in the response.
        // - Expires header
        // - Package default
        long expires = 3600;
        DsSipExpiresHeader expiresHdr = null;
        // Any exception in either header lookup ends the search and goes to the package default,
        // so a failing response header also skips the SUBSCRIBE's Expires.
        try {
            expiresHdr = (DsSipExpiresHeader)response.getHeaderValidate(DsSipConstants.EXPIRES);
            if (expiresHdr != null) {
                expires = expiresHdr.getDeltaSeconds();
                return expires;
            }
            expiresHdr = (DsSipExpiresHeader)subscribe.getHeaderValidate(DsSipConstants.EXPIRES);
            if (expiresHdr != null) {
                expires = expiresHdr.getDeltaSeconds();
                return expires;
            }
        } catch (Exception e) {
            if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn
                ("DsSipSubscribeDialog - exception finding expiration, using default:", e);
        }

        // Using the package default value. Use the one hour default value if any of this
        // fails.
        try {
            // 3600 remains only if the package lookup throws.
            expires = DsSipEventPackage.get(subscribe).getDefaultExpiration();
        } catch (Exception e) {
        }
        return expires;
    }


    /**
     * Finds the Expires value. This method should be used when evaluating the first 
     * NOTIFY request received in response to a dialog-creating SUBSCRIBE.
     * <p>
     * The order of precedence is:
     * <list>
     *     <li>Subscription-State header in the NOTIFY
     *     <li>Expires header in the subscribe request
     *     <li>Package default
     * </list>
     * @param subscribe the subscribe request.
     * @param notify the notify request in response to the dialog-creating SUBSCRIBE.
     * @return the expiration in seconds.
     */
    public static long findExpires(DsSipSubscribeMessage subscribe, DsSipNotifyMessage notify)
    {   
        // The default value is one hour.
        // Look in this order:
        // - Subscription-State header
        // - Expires header in the subscribe
        // - Package default
        long expires = 3600;
        DsSipExpiresHeader expiresHdr = null;
        try {
            // Any exception here, whether in the lookup or in parsing the state's expires value,
            // ends the search and goes to the package default.
            DsSipSubscriptionStateHeader ssHdr = (DsSipSubscriptionStateHeader)notify.getHeaderValidate
                (DsSipConstants.SUBSCRIPTION_STATE);
            if (ssHdr != null && ssHdr.getExpires() != null) {
                expires = ssHdr.getExpires().parseLong();
                return expires;
            }
            
            expiresHdr = (DsSipExpiresHeader)subscribe.getHeaderValidate(DsSipConstants.EXPIRES);
            if (expiresHdr != null) {
                expires = expiresHdr.getDeltaSeconds();
                return expires;
            }
        } catch (Exception e) {
            if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn
                ("DsSipSubscribeDialog - exception finding expiration, using default:", e);
        }

        // Using the package default value. Use the one hour default value if any if this fails.
        try {
            // The package is looked up from the SUBSCRIBE first and from the NOTIFY only if that
            // throws. 3600 is kept if both fail.
            expires = DsSipEventPackage.get(subscribe).getDefaultExpiration();
        } catch (Exception e) {
            try {
                expires = DsSipEventPackage.get(notify).getDefaultExpiration();
            } catch (Exception e2) {
            }
        }
        return expires;
    }
    
    /**
     * Dumps the current state of the subscription dialog.
     * 
     * @return string containing the current state of the dialog.
     */
    public String dump()
    {
        // An empty dialog returns the empty string. Otherwise there is one indented key per line,
        // in list order.
        String ret = "";
        synchronized(m_subscriptions)
        {
            for (DsSipSubscription subscription = (DsSipSubscription)(m_subscriptions.getFirst());
                 subscription != null;
                subscription = (DsSipSubscription)(subscription.getNext()))
            {
                ret +=("    " + subscription.getKey() + "\n");
            }
        }
        return ret;
    }

    /**
     * Callback internal class that should be loaded up an queued onto the call back
     * queue for interface calls.  This way all callbacks are done on single message
     * threads and ordering is enforced in those messages.
     */
    private final class Callback implements DsUnitOfWork
    {

        /**
         * Possible processing types passed into the call back.
         */
        static final int CB_SUBSCRIBE = 0;
        static final int CB_TERMINATED = 1;
        static final int CB_NOTIFIED = 2;

        /**
         * Type of work to be done.
         */
        private byte m_type;

        /**
         * The subscribe transaction. This is the common element to all subscriptions.
         */
        private DsSipServerTransaction m_subscribeTxn;

        /**
         * Refresh duration common to all transactions. 
         */
        private long m_expires;

        /**
         * The subscriber for terminated and notified callbacks.
         */
        private DsSipSubscriber m_subscriber;

        /**
         * The notifier for refresh.
         */
        private DsSipNotifier m_notifier;

        /**
         * The retry after information for terminations. 
         */
        private long m_retryAfter;

        /**
         * The reason string given by terminations.
         */
        private DsByteString m_reason;

        /**
         * The subscription state given by notified callbacks.
         */
        private DsByteString m_state;
        
        /**
         * Constructor for refresh callbacks.
         *
         * @param type the type of call back.
         * @param notifier the notifier for the call back.
         * @param subscribeTxn the subscribe transaction for the call back.
         * @param expires the expires value for a refresh call back.
         */
        Callback(int type, DsSipNotifier notifier, DsSipServerTransaction subscribeTxn, long expires)
        {
            // The type is stored as a byte. The three callback codes, 0 to 2, fit in it.
            m_type = (byte)type;
            m_notifier = notifier;
            m_subscribeTxn = subscribeTxn;
            m_expires = expires;
        }

        /**
         * Constructor for terminated callbacks.
         *
         * @param type the type of call back.
         * @param subscriber the subscriber for the call back.
         * @param subscribeTxn the subscribe transaction for the call back.
         * @param reason the reason string for the termination.
         * @param retryAfter the Retry-After information for the termination.
         */
        Callback(int type, DsSipSubscriber subscriber, DsSipServerTransaction subscribeTxn,
                 DsByteString reason, long retryAfter)
        {
            m_type = (byte)type;
            m_subscriber = subscriber;
            m_subscribeTxn = subscribeTxn;
            m_reason = reason;
            m_retryAfter = retryAfter;
        }

        /**
         * Constructor for notified callbacks.
         *
         * @param type the type of call back.
         * @param subscriber the subscriber for the call back.
         * @param subscribeTxn the subscribe transaction for the call back.
         * @param expires the expires value for the call back.
         * @param state the subscription state for the call back.
         */
        Callback(int type, DsSipSubscriber subscriber, DsSipServerTransaction subscribeTxn, long expires, DsByteString state)
        {
            m_type = (byte)type;
            m_subscriber = subscriber;
            m_subscribeTxn = subscribeTxn;
            m_state = state;
            m_expires = expires;
        }

        /**
         * Queue up the call back onto the call back work queue.
         */
        void call()
        {
            // This only queues the work. The interface call happens later on the callback queue's
            // thread, using the values captured in the constructor.
            m_callbackQueue.nqueue(this);
        }

        /**
         * Required by the DsUnitOfWork thread pool mechanism to begin thread
         * processing of the action that was placed on the queue.
         */
        @Override
        public void run()
        {
            process();
        }

        /**
         * Processes the given call back by calling the registered notifier or
         * subscriber interface.
         */
        @Override
        public void process()
        {
            // Handle the work from here;
            switch (m_type) {
            case CB_SUBSCRIBE:
                // m_ni is read when the queued work runs, not when the callback was built. A
                // setNotifierInterface call made after queuing therefore decides who is called. If
                // none is set, the event is logged and dropped.
                if (m_ni == null) {
                    if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn
                        ("DsSipSubscriber.Callback: no registered ni callback interface");
                    return;
                }
                // If there is a requestor, call it back
                m_ni.subscribed(m_notifier, m_subscribeTxn, m_expires);
                break;
            case CB_TERMINATED:
                // m_si is read at run time. A null subscriber interface drops the termination
                // after logging it, and the subscription has already been removed by then.
                if (m_si == null) {
                    if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn
                        ("DsSipSubscriber.Callback: no registered si callback interface");
                    return;
                }
                m_si.terminated(m_subscriber, m_subscribeTxn, m_reason, m_retryAfter);
                break;
            case CB_NOTIFIED:
                if (m_si == null) {
                    if (m_cat.isEnabledFor(Level.WARN)) m_cat.warn
                        ("DsSipSubscriber.Callback: no registered si callback interface");
                    return;
                }
                m_si.notified(m_subscriber, m_subscribeTxn, m_state, m_expires);
                break;
            // An unknown type is ignored without logging.
            default:
                // Not set up to handle this type of callback.
                break;
            }
        }

        /**
         * Does nothing.
         */
        @Override
        public void abort()
        {
        }
    }
}
