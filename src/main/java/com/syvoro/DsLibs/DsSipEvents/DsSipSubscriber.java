/*
 * Keeps the subscriber end of one event subscription alive. It records the requested expiration,
 * arms a timer that re-sends SUBSCRIBE after a set fraction of each granted interval, and builds
 * refresh, terminating and reactivating SUBSCRIBE requests on its dialog. Every SUBSCRIBE it sends
 * reports to one shared client-transaction listener. That listener re-arms the timer on a 2xx,
 * drops the subscription from its dialog on 481, timeout or transport error, and queues a
 * Callback. Callbacks run from the invitation callback queue and look up the dialog's subscriber
 * interface only then, so user code is called from the queue rather than from the transaction
 * callback itself.
 */
package com.syvoro.DsLibs.DsSipEvents;

import com.syvoro.DsLibs.DsSipDialog.DsSipDialogDefaults;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogException;
import com.syvoro.DsLibs.DsSipDialog.DsSipInvitation;
import com.syvoro.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.syvoro.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipCallIdHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipEventHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipExpiresHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipFromHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipNotifyMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipObject.DsSipSubscribeMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipTag;
import com.syvoro.DsLibs.DsSipObject.DsSipToHeader;
import com.syvoro.DsLibs.DsUtil.DsEvent;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;
import com.syvoro.DsLibs.DsUtil.DsTimer;
import com.syvoro.DsLibs.DsUtil.DsUnitOfWork;
import com.syvoro.DsLibs.DsUtil.DsWorkQueue;
import com.syvoro.DsLibs.DsUtil.timer.TimerTask;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *  Subscriber side of a subscription.
 */

public class DsSipSubscriber extends DsSipSubscription {

    private static Logger m_cat = DsLog4j.eventsCat;

    /**
     * The queue is shared with invitation callbacks, so subscriber callbacks are queued with those
     * of INVITE handling.
     */
    private static DsWorkQueue m_callbackQueue =
            DsSipInvitation.getCallbackQueue();


    /**
     * The three global defaults are read only when a subscriber's instance fields are initialized,
     * so changing them later leaves existing subscribers as they are.
     */
    private static boolean m_defaultRespondToNotifications = false;

    private static boolean m_defaultAutoRefresh = true;

    /**
     * This is the fraction of each granted interval after which the refresh fires; the setters
     * keep it within 0.01 to 0.99.
     */
    private static float m_defaultRefreshPercent = .95f;

    /**
     * This is the pending refresh timer. It stays null until a schedule happens with auto-refresh
     * on and a positive expiration, and it is cancelled but never set back to null.
     */
    private TimerTask m_refreshTask;

    /**
     * This is the expiration in seconds requested at creation. refresh(), reactivate() and the
     * timer all send it, and responses never change it, so each timer refresh asks for the
     * original value again.
     */
    private long m_expires;

    /**
     * This is the wall-clock expiry in milliseconds set by the last updateExpirationTimer call;
     * poll() derives the remaining seconds from it.
     */
    private long m_absoluteExpires;

    /**
     * One handler is reused for every scheduled refresh.
     */
    private TimerHandler m_timerHandler = new TimerHandler();

    /**
     * Field initializers run after super() and before the constructor body, so the
     * updateExpirationTimer call in the constructor already sees these per-subscriber values.
     */
    private boolean m_respondToNotifications =
            m_defaultRespondToNotifications;

    private boolean m_autoRefresh = m_defaultAutoRefresh;

    private float m_refreshPercent = m_defaultRefreshPercent;

    /**
     * This is created on first use by getTransactionInterfaces().
     */
    private TransactionInterfaces m_transactionInterfaces;
    

    /**
     * This is the only way to create a subscriber, since the constructor is private. Construction
     * already arms the refresh timer, and only then is the subscriber added to the dialog.
     */
    static DsSipSubscriber newInstance(DsSipSubscribeDialog dialog,
            DsSipEventPackage pkg,
            DsSipEventHeader header,
            long expires) {
        DsSipSubscriber subscriber = new DsSipSubscriber(dialog, pkg,
                header, expires);
        dialog.add(subscriber);
        return subscriber;
    }


    private DsSipSubscriber(DsSipSubscribeDialog dialog, DsSipEventPackage pkg,
            DsSipEventHeader header, long expires) {
        super(dialog, pkg, header);
        m_expires = expires;
        // The first timer is armed from the requested value before any response arrives; a later
        // 2xx replaces it with the granted value.
        updateExpirationTimer(expires);
        if (m_cat.isEnabledFor(Level.INFO)) {
            m_cat.info("DsSipSubscriber created.");
        }
    }

    /**
     *  Start or update the expiration timer, to keep track of when
     *  the subscription expires, and to send refreshing
     *  subscribes, if auto-refresh is active.
     */
    void updateExpirationTimer(long expires) {
        // Cancelling first makes a new schedule replace the previous one instead of adding a
        // second pending refresh.
        if (m_refreshTask != null) {
            m_refreshTask.cancel();
        }
        // For example, expires 3600 gives now plus 3,600,000 ms, and expires 0 gives now.
        m_absoluteExpires = System.currentTimeMillis() + (expires * 1000);
        // With expires 0 or auto-refresh off, the old task stays cancelled and nothing is
        // scheduled. The factor 1000 times percent is truncated to a whole long before
        // multiplying. With percent 0.5 and expires 3600, the delay is 500 × 3600 = 1,800,000 ms.
        if (m_autoRefresh && (expires > 0)) {
            m_refreshTask = DsTimer.schedule(expires * (long) (1000f
                    * m_refreshPercent), m_timerHandler, null);
        }
    }

    /**
     *  Cancel automatic refresh after a subscription expires.
     */
    public void cancelRefresh() {
        if (m_cat.isEnabledFor(Level.DEBUG)) {
            m_cat.debug("DsSipSubscriber - canceling refresh timer.");
        }
        // Clearing the per-subscriber flag stops later 2xx responses from re-arming the timer,
        // until setAutoRefresh(true) is called.
        m_autoRefresh = false;
        if (m_refreshTask != null) {
            m_refreshTask.cancel();
        }
    }

    /**
     *  Refresh the subscription using the time-remaining value for
     *  the Expires header.
     */
    public void poll() throws DsSipDialogException {
        if (m_cat.isEnabledFor(Level.DEBUG)) {
            m_cat.debug("DsSipSubscriber - polling.");
        }
        // Integer division truncates: 90,500 ms left gives 90. This keeps the current absolute
        // expiry instead of extending it to m_expires.
        long expires = (m_absoluteExpires - System.currentTimeMillis())
                / 1000;
        refresh(expires);
    }

    /**
     *  Set the default auto-refresh setting for new
     *  subscriptions.
     */
    public static void setDefaultAutoRefresh(boolean refresh) {
        m_defaultAutoRefresh = refresh;
    }

    /**
     *  Get the default auto-refresh setting for new subscriptions.
     */
    public static boolean getDefaultAutoRefresh() {
        return m_defaultAutoRefresh;
    }

    /**
     *  Set the auto-refresh setting for this subscription.
     */
    public void setAutoRefresh(boolean refresh) {
        // The flag is read only when updateExpirationTimer runs. Setting it false does not cancel
        // a refresh task that is already scheduled.
        m_autoRefresh = refresh;
    }

    /**
     *  Get the auto-refresh setting for this subscription.
     */
    public boolean getAutoRefresh() {
        return m_autoRefresh;
    }

    /**
     *  Set the default refresh-percent for all new subscriptions.
     */
    public static void setDefaultRefreshPercent(float percent) {
        // Both bounds are inclusive. For example, 1.0 or 0 throws and leaves the current default
        // unchanged, while 0.5 is stored.
        if ((percent > .99f) || (percent < .01f)) {
            throw new IllegalArgumentException("percent = " + percent
                    + ": must be 0.01 - 0.99");
        }
        m_defaultRefreshPercent = percent;
    }

    /**
     *  Get the default refresh-percent for all new subscriptions.
     */
    public static float getDefaultRefreshPercent() {
        return m_defaultRefreshPercent;
    }

    public void setRefreshPercent(float percent) {
        // The same range applies here, for this subscriber only; the new value is used from the
        // next timer scheduling on.
        if ((percent > .99f) || (percent < .01f)) {
            throw new IllegalArgumentException("percent = " + percent
                    + ": must be 0.01 - 0.99");
        }
        m_refreshPercent = percent;
    }

    public float getRefreshPercent() {
        return m_refreshPercent;
    }


    /**
     *  Terminate a subscription by sending a SUBSCRIBE with an
     *  Expires: 0 header.
     */
    public void terminate() throws DsSipDialogException {
        if (m_cat.isEnabledFor(Level.INFO)) {
            m_cat.info("DsSipSubscriber - terminating subscription.");
        }
        
        //  refresh subscription with expiration = 0
        DsSipSubscribeMessage subscribe = createSubscribe(0);        
        // The refresh timer is not cancelled here. A 2xx carrying no Expires header takes the 0 of
        // this SUBSCRIBE; it, or Expires 0, runs updateExpirationTimer(0), which cancels the timer
        // and schedules nothing.
        try {
            DsSipTransactionManager.getTransactionManager()
                    .startClientTransaction(subscribe,
                    DsSipDialogDefaults.getClientTransportInfo(),
                    getTransactionInterfaces());
        } catch (DsException e) {
            if (m_cat.isEnabledFor(Level.WARN)) {
                m_cat.warn("DsSipSubscriber - DsException sending terminating SUBSCRIBE.",
                        e);
            }
            // Both failure types are logged and rethrown as DsSipDialogException, so callers
            // handle one exception type; the refresh timer is left as it was.
            throw new DsSipDialogException("error contructing client transaction: ", e);
        } catch (IOException e) {
            if (m_cat.isEnabledFor(Level.WARN)) {
                m_cat.warn("DsSipSubscriber - I/O Exception sending terminating SUBSCRIBE.",
                        e);
            }
            throw new DsSipDialogException("IOError starting client transaction: ", e);
        }
    }

    
    /**
     *  Create a subscribe message with a given expiration and
     *  and this subscription's Event: header.
     */
    private DsSipSubscribeMessage createSubscribe(long expires)
    throws DsSipDialogException  {
        // The cast depends on the dialog returning a SUBSCRIBE message when asked for
        // BS_SUBSCRIBE.
        DsSipSubscribeMessage subscribe = (DsSipSubscribeMessage) getDialog()
                .createSubsequentRequest(DsSipConstants.BS_SUBSCRIBE);
        // An expiration of 0 is what marks the request as terminating, as terminate() uses it.
        DsSipExpiresHeader expiresHdr = new DsSipExpiresHeader(expires);
        subscribe.addHeader(expiresHdr, false, false);
        // The subscription's own Event header is added, so the request carries this subscription's
        // package and id.
        subscribe.addHeader(getEventHeader(), false, false);
        return subscribe;        
    }


    /**
     *  Refresh the subscription using the original requested
     *  expiration value.
     */
    public void refresh() throws DsSipDialogException {
        // This sends the originally requested value, not the time remaining; poll() sends the
        // remaining time instead.
        refresh(m_expires);
    }


    /**
     *  Refresh the subscriptions using the given expiration.
     */
    public void refresh(long expires) throws DsSipDialogException {
        if (m_cat.isEnabledFor(Level.INFO)) {
            m_cat.info("DsSipSubscriber - refreshing subscription.");
        }

        //  refresh subscription
        DsSipSubscribeMessage subscribe = createSubscribe(expires);        
        try {
            // The old timer keeps running until a 2xx to this request reaches finalResponse, which
            // re-arms it.
            DsSipTransactionManager.getTransactionManager()
                    .startClientTransaction(subscribe,
                    DsSipDialogDefaults.getClientTransportInfo(),
                    getTransactionInterfaces());
        } catch (DsException e) {
            if (m_cat.isEnabledFor(Level.WARN)) {
                m_cat.warn("DsSipSubscriber - DsException sending refresh SUBSCRIBE.",
                        e);
            }
            throw new DsSipDialogException("error contructing client transaction: ", e);
        } catch (IOException e) {
            if (m_cat.isEnabledFor(Level.WARN)) {
                m_cat.warn("DsSipSubscriber - I/O Exception sending refresh SUBSCRIBE.",
                        e);
            }
            throw new DsSipDialogException("IOError starting client transaction: ", e);
        }
    }


    /**
     *  Re-activate a terminated subscription, sending a
     *  re-SUBSCRIBE.
     */
    public DsSipOutgoingSubscriptionRequest reactivate(DsSipOutgoingSubscriptionInterface osi)
            throws DsSipDialogException {
        //  re-activate subscription
        DsSipSubscribeMessage subscribe = createSubscribe(m_expires);

        //  make sure this gets a new Call-Id and From tag and no To tag,
        //  these don't happen by default on re-subscribes.
        subscribe.setCallId(new DsByteString(DsSipCallIdHeader.reGenerate()));
        // Route headers taken from the old dialog are dropped before the identifiers are reset.
        subscribe.removeHeaders(DsSipConstants.ROUTE);
        try {
            DsSipToHeader toHdr = (DsSipToHeader)
                    subscribe.getHeaderValidate(DsSipConstants.TO);
            DsSipFromHeader fromHdr = (DsSipFromHeader)
                    subscribe.getHeaderValidate(DsSipConstants.FROM);
            toHdr.removeTag();
            // A fresh From tag and no To tag, together with the new Call-Id, give the request
            // identifiers different from those of the old subscription.
            fromHdr.setTag(DsSipTag.generateTag());
        } catch (DsException e) {
            if (m_cat.isEnabledFor(Level.WARN)) {
                m_cat.warn("DsSipSubscriber - DsException parsing To/From header.",
                        e);
            }
            throw new DsSipDialogException("error construction re-SUBSCRIBE: ", e);
        }

        //  use the subscriber interface currently registered with the dialog
        return DsSipOutgoingSubscriptionRequest.newInstance(
                subscribe, osi, getDialog().getSubscriberInterface(),
                getPackage());
    }


    /**
     *  For active subscriptions, this method provides an
     *  overriding value for whether or not the user will respond
     *  to incoming NOTIFYs.
     */
    public void setRespondToNotifications(boolean respondToNotifications) {
        // This overrides the default that was copied in when the subscriber was created.
        m_respondToNotifications = respondToNotifications;
    }

    /**
     *  For active subscriptions, this method fetches the
     *  NOTIFY-response value for this subscription.  It may be
     *  a value that was specific to this subscription, or one
     *  inherited from a global default.
     */
    public boolean getRespondToNotifications() {
        return m_respondToNotifications;
    }

    /**
     *  Get the global default for respond-to-notifications for
     *  all subscriptions.
     */
    public static boolean getDefaultRespondToNotifications() {
        return m_defaultRespondToNotifications;
    }

    /**
     *  Set the global default for respond-to-notifications.
     */
    public static void setDefaultRespondToNotifications(
            boolean respondToNotifications) {
        // The new value affects only subscribers created afterwards.
        m_defaultRespondToNotifications = respondToNotifications;
    }


    /**
     * The subscriber always reports the SUBSCRIBER role.
     */
    public DsSipEventRole getEventRole() {
        return DsSipEventRole.SUBSCRIBER;
    }


    private TransactionInterfaces getTransactionInterfaces() {
        // The listener is created once and reused for every SUBSCRIBE this subscriber sends, so
        // all their outcomes reach the same handler.
        if (m_transactionInterfaces == null) {
            m_transactionInterfaces = new TransactionInterfaces();
        }
        return m_transactionInterfaces;
    }


    /**
     *  See DsSipMessage.createResponse().
     */
    public DsSipResponse createResponse(int code, DsSipNotifyMessage notify)
    throws DsSipDialogException {
        return createResponse(code, notify, null, null);
    }
 
    /**
     *  See DsSipMessage.createResponse().  Adds the list of
     *  supported events to the response.
     */
    public DsSipResponse createResponse(int code, DsSipNotifyMessage notify,
    byte[] body, DsByteString contentType) throws DsSipDialogException {
        // The response is built against the incoming NOTIFY, and the package then adds the
        // Allow-Events list to it.
        DsSipResponse response = new DsSipResponse(code, notify, body,
                contentType, true, false);
        DsSipEventPackage.addAllowEvents(response);
        return response;
    }
 


//-------------------------------------------------------------------//
//  TRANSACTION INTEFACES
//
    private class TransactionInterfaces
            implements DsSipClientTransactionInterface {
        
        
        public void provisionalResponse(DsSipClientTransaction clientTransaction,
        DsSipResponse response) {
            // The lock covers only the enqueue; the user callback runs later from the queue, and
            // process() takes no lock.
            synchronized(DsSipSubscriber.this) {
                new Callback(Callback.CB_PROVISIONAL, response).call();
            }
        }
        
        public void finalResponse(DsSipClientTransaction clientTransaction,
        DsSipResponse response) {                    
            int code = response.getStatusCode();
            // Class 2 covers 200 to 299.
            int respClass = response.getResponseClass();
            
            //
            //  success - update timer
            //
            if (respClass == 2) {
                // A missing Expires header falls back to the one of the SUBSCRIBE answered, an
                // unparsable one to the originally requested value.
                long expires = m_expires;
                // For example, a 200 carrying Expires 1800 re-arms for 1800 s. A 200 with no
                // Expires, answering terminate's Expires 0, uses 0, so no timer is scheduled.
                try {
                    DsSipExpiresHeader expiresHdr = (DsSipExpiresHeader)
                            response.getHeaderValidate(DsSipConstants.EXPIRES);
                    if (expiresHdr == null) {
                        expiresHdr = (DsSipExpiresHeader)
                                clientTransaction.getRequest().getHeaderValidate(DsSipConstants.EXPIRES);
                    }
                    if (expiresHdr != null) {
                        expires = expiresHdr.getDeltaSeconds();
                    }
                } catch (DsException e) {
                    if (m_cat.isEnabledFor(Level.WARN)) {
                        m_cat.warn("DsSipSubscriber - DsException parsing Expires header.",
                                e);
                    }
                }
                // m_expires is left unchanged here, so the next timer refresh again requests the
                // original value.
                updateExpirationTimer(expires);
            }
            
            //
            //  no subscription remaining - clean up
            //
            else if (code == 481) {
                // Only 481 removes the subscription. Other final codes leave the timer and the
                // dialog untouched and just queue the callback.
                if (m_cat.isEnabledFor(Level.DEBUG)) {
                    m_cat.debug("DsSipSubscriber - received a 481, removing subscription.");
                }
                cancelRefresh();
                getDialog().remove(DsSipSubscriber.this);
            }
            
            // The callback is queued for every final response, after the timer or dialog update
            // above.
            synchronized(DsSipSubscriber.this) {
                new Callback(Callback.CB_FINAL, response).call();
            }
        }
        
        
        public void timeOut(DsSipClientTransaction clientTransaction) {
            //  timed out, remove this subscription
            if (m_cat.isEnabledFor(Level.DEBUG)) {
                m_cat.debug("DsSipSubscriber - Timeout, removing subscription.");
            }
            // Turning auto-refresh off and cancelling the task stops further refreshes for a
            // subscription that is then removed from its dialog.
            cancelRefresh();
            getDialog().remove(DsSipSubscriber.this);
            synchronized(DsSipSubscriber.this) {
                (new Callback(Callback.CB_TIMEOUT)).call();
            }
        }
        
        
        public void icmpError(DsSipClientTransaction clientTransaction) {
            //  remove this subscription
            if (m_cat.isEnabledFor(Level.DEBUG)) {
                m_cat.debug("DsSipSubscriber - Transport Error, removing subscription.");
            }
            // This is handled the same way as a timeout, but it queues CB_TRANSPORT_ERR.
            cancelRefresh();
            getDialog().remove(DsSipSubscriber.this);            
            synchronized(DsSipSubscriber.this) {
                (new Callback(Callback.CB_TRANSPORT_ERR)).call();
            }
        }
    }
    
    
//-------------------------------------------------------------------//
//  CALLBACK
//  Callback to user for provisional, final, timeout and transport
//  error notifications.
//
    private final class Callback implements DsUnitOfWork {
        
        /**
         * process() maps these codes to the subscriber interface methods; each code is stored as a
         * byte in m_type.
         */
        static final int CB_PROVISIONAL = 0;
        static final int CB_FINAL = 1;
        static final int CB_TIMEOUT = 2;
        static final int CB_TRANSPORT_ERR = 3;
        
        
        private byte m_type;

        private DsSipResponse m_response;
        
        
        /**
         * Timeout and transport-error callbacks carry no response.
         */
        Callback(int type) {
            this(type, null);
        }
        

        Callback(int type, DsSipResponse response) {
            m_type = (byte) type;
            m_response = response;
        }


        void call() {
            // This only enqueues the callback; run() and process() happen when the queue executes
            // this unit.
            m_callbackQueue.nqueue(this);
        }

        public void run() {
            process();
        }

        public void process() {
            // The interface is looked up at run time, so one registered after the enqueue still
            // receives the callback. If none is registered, the callback is dropped with a
            // warning.
            DsSipSubscriberInterface si = 
                    getDialog().getSubscriberInterface();
            if (si == null) {
                if (m_cat.isEnabledFor(Level.WARN)) {
                    m_cat.warn("DsSipSubscriber.Callback: no registered callback interface");
                }
                return;
            }
            switch(m_type) {
                case CB_PROVISIONAL:
                    if (m_cat.isEnabledFor(Level.DEBUG)) {
                        m_cat.debug("DsSipSubscriber - user callback: provisionalResponse().");
                    }
                    si.provisionalResponse(DsSipSubscriber.this, m_response);
                    break;
                case CB_FINAL:
                    if (m_cat.isEnabledFor(Level.DEBUG)) {
                        m_cat.debug("DsSipSubscriber - user callback: finalResponse().");
                    }
                    si.finalResponse(DsSipSubscriber.this, m_response);
                    break;
                case CB_TIMEOUT:
                    if (m_cat.isEnabledFor(Level.DEBUG)) {
                        m_cat.debug("DsSipSubscriber - user callback: timeOut().");
                    }
                    si.timeOut(DsSipSubscriber.this);
                    break;
                case CB_TRANSPORT_ERR:
                    if (m_cat.isEnabledFor(Level.DEBUG)) {
                        m_cat.debug("DsSipSubscriber - user callback: transportError().");
                    }
                    si.transportError(DsSipSubscriber.this);
                    break;
            }
        }

        /**
         * abort does nothing, so a unit the queue aborts is dropped without notice.
         */
        public void abort() { }
    }
    
    
    private class TimerHandler implements DsEvent {
        
        /**
         * The argument is null, as passed at scheduling, and is ignored; the refresh always
         * requests m_expires.
         */
        public void run(Object argument) {
            if (m_cat.isEnabledFor(Level.INFO)) {
                m_cat.info("DsSipSubscriber - timer fired, refresh subscription.");
            }

            try {
                refresh(m_expires);
            } catch (DsSipDialogException e) {
                //  log an error, not much else to do, the timer has already
                //  fired.
                if (m_cat.isEnabledFor(Level.WARN)) {
                    // No new timer is armed after a failure, because only construction and a 2xx
                    // arm one. The subscription is not refreshed again unless refresh() or poll()
                    // is called.
                    m_cat.warn("DsSipSubscriber - DsSipDialogException while  refreshing subscription.",
                               e);
                }
            }
        }
    }

}
