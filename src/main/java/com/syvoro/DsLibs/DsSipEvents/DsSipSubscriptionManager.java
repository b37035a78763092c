package com.syvoro.DsLibs.DsSipEvents;

import com.syvoro.DsLibs.DsSipDialog.DsSipBasicDialogManager;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialog;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogException;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogKey;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogState;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogTable;
import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.syvoro.DsLibs.DsSipObject.ByteBuffer;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipEventHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipExpiresHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipNotifyMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipObject.DsSipSubscribeMessage;
import com.syvoro.DsLibs.DsUtil.DsConfigManager;
import com.syvoro.DsLibs.DsUtil.DsEvent;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;
import com.syvoro.DsLibs.DsUtil.DsTimer;

import java.io.IOException;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * This class processes incoming SUBSCRIBE requests and incoming NOTIFY
 * requests on the subscriber side.
 * <p>
 * This class is a singleton class.  Call getInstance() to get
 * the singleton instance.
 */

public class DsSipSubscriptionManager extends DsSipBasicDialogManager
{

    private static Logger m_cat = DsLog4j.eventsCat;
    private static DsSipSubscriptionManager m_instance;
    private static Object m_lock = new Object();
    private TimerHandler m_timerHandler = new TimerHandler();
    private DsSipDialogTable m_dialogs = new DsSipDialogTable();
    /**
     * Maps a pending-subscription key to its DsSipOutgoingSubscriptionRequest; it is guarded by
     * its own monitor.
     */
    private HashMap m_pendingSubscribes = new HashMap(11);
    private DsSipNewSubscriptionInterface m_nsi;
    private DsSipNotifierInterfaceFactory m_niFactory;

    static
    {
        // use the old message key policy
        DsSipMessage.setNewKeyPolicy(false);

        // accept multiple final responses, as forked subscriptions produce them
        DsConfigManager.handleMultipleFinalResponses(true);
    }

    /**
     * Gets the Subscription Manager.  Creates it, if does not already exist.
     */
    public static DsSipSubscriptionManager getInstance(DsSipTransactionManager tm,
            DsSipNewSubscriptionInterface nsi, DsSipNotifierInterfaceFactory niFactory)
    {
        // Only the first call creates the instance; arguments passed on later calls are ignored.
        synchronized (m_lock)
        {
            if (m_instance == null)
                m_instance = new DsSipSubscriptionManager(tm, nsi, niFactory);
        }
        return m_instance;
    }

    public static DsSipSubscriptionManager getInstance()
    {
        // Throws until the three-argument getInstance has run once.
        if (m_instance == null)
            throw new IllegalStateException("Subscription Manager not yet " +
                                            "created.");
        return m_instance;
    }

    private DsSipSubscriptionManager(DsSipTransactionManager tm,
                                     DsSipNewSubscriptionInterface nsi,
                                     DsSipNotifierInterfaceFactory niFactory)
    {
        // With a null transaction manager, nothing is registered and requests reach this manager
        // only through direct calls.
        if (tm != null)
        {
            try
            {
                // NOTIFY is registered as well, so NOTIFYs that arrive before any dialog exists
                // reach request(serverTransaction) and can be matched to a pending subscription.
                tm.setRequestInterface(this, DsSipConstants.BS_SUBSCRIBE.toString());
                tm.setRequestInterface(this, DsSipConstants.BS_NOTIFY.toString());
            }
            catch (DsException e)
            {
                if (m_cat.isEnabledFor(Level.WARN))
                    m_cat.warn("DsSipSubscriptionManager - DsException registering " +
                               "the SUBSCRIBE and NOTIFY request interfaces.", e);
            }
        }

        m_nsi = nsi;
        m_niFactory = niFactory;
    }

    /**
     * Gets the method for which this is a request manager.
     *
     * @return DsByteString naming the method.
     */
    @Override
    public DsByteString getMethod()
    {
        // Reports SUBSCRIBE, even though NOTIFY is also routed here.
        return DsSipConstants.BS_SUBSCRIBE;
    }

    /**
     * Gets the table of registered subscribe Dialogs.
     *
     * @return A DsSipDialogTable of subscribe dialogs.
     */
    @Override
    public DsSipDialogTable getDialogs()
    {
        return m_dialogs;
    }

    /**
     * Adds a Subscribe Dialog to the table of Dialogs maintained by
     * this manager.
     *
     * @param dialog - A DsSipSubscribeDialog.
     */
    void addDialog(DsSipSubscribeDialog dialog)
    {
        try
        {
            // The table is also read in request(serverTransaction), so every access is made under
            // its monitor.
            synchronized (m_dialogs)
            {
                // A dialog already stored under the same key is replaced.
                m_dialogs.put(dialog.getKey(), dialog);
            }
            if (m_cat.isEnabledFor(Level.DEBUG))
                m_cat.debug("DsSipSubscriptionManager - Adding dialog with key = [" +
                            dialog.getKey() + "]");
        }
        catch (DsSipDialogException e)
        {
            if (m_cat.isEnabledFor(Level.WARN))
                m_cat.warn("DsSipSubscriptionManager - DsSipDialogException adding dialog.", e);
        }
    }

    /**
     * Removes a Subscribe Dialog from the table of Dialogs maintained by this
     * manager.
     *
     * @param dialog - Subscribe dialog to remove.
     */
    void removeDialog(DsSipSubscribeDialog dialog)
    {
        try
        {
            synchronized (m_dialogs)
            {
                m_dialogs.remove(dialog.getKey());
            }
            if (m_cat.isEnabledFor(Level.DEBUG))
                m_cat.debug("DsSipSubscriptionManager - Removing dialog with key = [" +
                            dialog.getKey() + "]");
        }
        catch (IllegalArgumentException e)
        {
            if (m_cat.isEnabledFor(Level.WARN))
                m_cat.warn("DsSipSubscriptionManager - " +
                           "IllegalArgumentException removing dialog.", e);
        }
    }

    /**
     * Called when there is no subscribe dialog for the request.  AFTER checking
     * for Event Package errors and unsupported Event Packages, the request
     * is passed to the Application as a new subscription.  If the
     * dialog state is not null, it is passed to the application along
     * with the request.
     *
     * @param serverTransaction - DsSipServerTransaction.
     * @param dialogState - DsSipDialogState.
     */
    @Override
    public void request(DsSipServerTransaction serverTransaction, DsSipDialogState dialogState)
    {
        // The application is given the SUBSCRIBE only when no 489 or 423 went out; each request
        // gets its own notifier interface from the factory.
        if (checkSubscribeForErrors(serverTransaction) == false)
        {
            DsSipIncomingSubscriptionRequest subscriptionRequest;
            subscriptionRequest =
                    new DsSipIncomingSubscriptionRequest(serverTransaction,
                                                         m_niFactory.getInstance());

            // if the dialog state is not null, the request arrived within
            // a non-subscribe dialog.
            if (dialogState == null)
            {
                if (m_cat.isEnabledFor(Level.INFO))
                    m_cat.info("DsSipSubscriptionManager - request() with no Dialog State.");
                m_nsi.subscription(subscriptionRequest);
            }
            else
            {
                if (m_cat.isEnabledFor(Level.INFO))
                    m_cat.info("DsSipSubscriptionManager - request() within a non " +
                               "Subscribe Dialog.");
                m_nsi.subscription(subscriptionRequest, dialogState);
            }
        }
    }

    /**
     * Overrides the request() method to handle NOTIFYs for pending
     * subscriptions, including those from forked SUBSCRIBEs.
     * <p>
     * If the event package does not allow forking and a dialog was already
     * created for the pending subscription, the request is handed to the
     * parent class, which sends a 481.
     *
     * @param serverTransaction - DsSipServerTransaction.
     */
    @Override
    public void request(DsSipServerTransaction serverTransaction)
    {
        DsSipRequest request = serverTransaction.getRequest();
        int method = request.getMethodID();

        if (m_cat.isEnabledFor(Level.INFO))
            m_cat.info("DsSipSubscriptionManager - received a " + request.getMethod() + " request.");

        // NOTIFY
        if (method == DsSipConstants.NOTIFY)
        {
            // check to see if there is a pending subscription...
            DsSipOutgoingSubscriptionRequest pendingSub =
                    getPendingSubscription(request);
            if (pendingSub == null)
            {
                if (m_cat.isEnabledFor(Level.DEBUG))
                    m_cat.debug("DsSipSubscriptionManager - there " +
                                "are no pending subscriptions for this NOTIFY.");
                // With no pending subscription, the parent class handles the NOTIFY as an
                // in-dialog or unmatched request.
                super.request(serverTransaction);
                return;
            }

            if (m_cat.isEnabledFor(Level.DEBUG))
                m_cat.debug("DsSipSubscriptionManager - there is " +
                            "a pending subscription for this NOTIFY.");

            // there are pending subscriptions...synch on it to ensure
            // that only one fork is processed at a time
            synchronized (pendingSub)
            {
                // The monitor on pendingSub makes the dialog lookup and the dialog creation below
                // one step per pending subscription, so two NOTIFYs from the same fork cannot both
                // create a dialog. The lock order is pendingSub, then m_dialogs.
                DsSipDialogKey key;
                try
                {
                    key = DsSipDialogState.createKey(request);
                }
                catch (DsException e)
                {
                    if (m_cat.isEnabledFor(Level.WARN))
                        m_cat.warn("DsSipSubscriptionManager - DsException creating key, calling parent class.");
                    // Without a dialog key, neither lookup nor creation is possible, so the parent
                    // class handles the request.
                    super.request(serverTransaction);
                    return;
                }

                DsSipDialog dialog;
                synchronized (m_dialogs)
                {
                    dialog = m_dialogs.get(key);
                }

                if (dialog != null)
                {
                    if (m_cat.isEnabledFor(Level.DEBUG))
                        m_cat.debug("DsSipSubscriptionManager - Found " +
                                    "the dialog for this pending subscription.");

                    // there is a dialog already...let the dialog handle the
                    // request
                    try
                    {
                        // Failures from the dialog are logged and not rethrown, and the NOTIFY is
                        // not passed on to the parent class.
                        dialog.request(serverTransaction);
                    }
                    catch (Throwable exc)
                    {
                        if (m_cat.isEnabledFor(Level.WARN))
                            m_cat.warn("error calling dialog request interface", exc);
                    }
                }
                else
                {
                    if (m_cat.isEnabledFor(Level.DEBUG))
                        m_cat.debug("DsSipSubscriptionManager - Did not find " +
                                    "the dialog for this pending subscription.");

                    // ask the package handler if this event package allows
                    // forking
                    DsSipEventPackage pkg = DsSipEventPackage.get(request);
                    // An unknown event package is treated as not allowing forking.
                    boolean allowFork = true;
                    if (pkg == null ||
                        pkg.getAllowMultipleSubscribesOnForking() == false)
                        allowFork = false;

                    // reject when forking is not allowed and a dialog
                    // was already created
                    if (allowFork == false && pendingSub.dialogCreated() == true)
                    {
                        // The first dialog is always allowed; only a later fork is refused when
                        // the package disallows forking.
                        if (m_cat.isEnabledFor(Level.DEBUG))
                            m_cat.debug("DsSipSubscriptionManager - Forking " +
                                        "is not allowed, parent class will send a 481.");
                        super.request(serverTransaction);
                    }
                    else
                    {
                        if (m_cat.isEnabledFor(Level.DEBUG))
                        {
                            // dialogCreated() is false only until the first dialog for this
                            // pending subscription exists.
                            if (pendingSub.dialogCreated() == false)
                                m_cat.debug("DsSipSubscriptionManager - " +
                                            "This NOTIFY creates the initial dialog.");
                            else
                                m_cat.debug("DsSipSubscriptionManager - " +
                                            "This NOTIFY creates an additional dialog due to forking.");
                        }

                        // The cast holds because only NOTIFY reaches this branch.
                        DsSipSubscribeDialog sDialog =
                                DsSipSubscribeDialog.createSubscribeDialog(pendingSub,
                                                                           (DsSipNotifyMessage)
                                                                           request,
                                                                           pendingSub.
                                                                           getSubscriberInterface());
                        try
                        {
                            sDialog.request(serverTransaction);
                        }
                        catch (DsException e)
                        {
                            if (m_cat.isEnabledFor(Level.WARN))
                                m_cat.warn("DsSipSubscriptionManager - DsException processing request.");
                        }
                        catch (IOException e)
                        {
                            if (m_cat.isEnabledFor(Level.WARN))
                                m_cat.warn("DsSipSubscriptionManager - I/O Exception processing request.");
                        }
                    }
                }
                // Once a pending subscription is found, the NOTIFY never falls through to the
                // parent class except through the two explicit calls above.
                return;
            }
        }
        // SUBSCRIBE and other requests go to the parent class, which calls back
        // request(serverTransaction, dialogState) when no subscribe dialog matches.
        super.request(serverTransaction);
    }

    /**
     * Checks SUBSCRIBEs before they are sent to the notification interfaces
     * in order to determine if they are acceptable.  If not, then a 489 or
     * a 423 is responded to the SUBSCRIBE.
     *
     * @param subscribeTxn - Server transaction containing a SUBSCRIBE.
     * @return true if a response has been sent, false otherwise.
     */
    private boolean checkSubscribeForErrors(DsSipServerTransaction subscribeTxn)
    {
        // The request must be a SUBSCRIBE; any other method fails this cast.
        DsSipSubscribeMessage subscribe =
                (DsSipSubscribeMessage) subscribeTxn.getRequest();
        try
        {
            DsSipEventPackage pkg = DsSipEventPackage.get(subscribe);
            if (pkg == null)
            {
                if (m_cat.isEnabledFor(Level.INFO))
                    m_cat.info("DsSipSubscriptionManager - Event Package not understood.");
                // 489 is returned when the Event package is not registered.
                DsSipResponse response = new DsSipResponse(489,
                                                           subscribe,
                                                           null, // reason
                                                           null,
                                                           false, false);
                subscribeTxn.sendResponse(response);
                return true;
            }

            DsSipExpiresHeader expiresHdr =
                    (DsSipExpiresHeader) subscribe.
                    getHeaderValidate(DsSipConstants.EXPIRES);
            if (expiresHdr == null)
                return false;
            long expires = expiresHdr.getDeltaSeconds();
            // Expires 0 ends a subscription, so it is exempt from the minimum; with a minimum of
            // 60, Expires 30 gets a 423, while 0 and 60 pass. A SUBSCRIBE without Expires is also
            // accepted.
            if (expires >= pkg.getMinExpiration() ||
                expires == 0)
                return false;

            if (m_cat.isEnabledFor(Level.INFO))
                m_cat.info("DsSipSubscriptionManager - Expires value too small.");
            DsSipResponse response = new DsSipResponse(423,
                                                       subscribe,
                                                       null, // reason
                                                       null,
                                                       false, false);
            subscribeTxn.sendResponse(response);
        }
        catch (DsException e)
        {
            if (m_cat.isEnabledFor(Level.WARN))
                m_cat.warn("DsSipSubscriptionManager - " +
                           "DsException sending error response.");
            // When parsing or sending fails, false is returned, so the SUBSCRIBE still goes on to
            // the application.
            return false;
        }
        catch (IOException e)
        {
            if (m_cat.isEnabledFor(Level.WARN))
                m_cat.warn("DsSipSubscriptionManager - " +
                           "I/O Exception sending error response.");
            return false;
        }
        return true;
    }

    /**
     * Creates the key from the Call-ID, the subscriber's tag, and the event
     * package name and ID.  This key is used to find the pending subscription
     * for initial NOTIFYs.
     */
    private DsByteString createPendingSubscriptionKey(DsSipRequest message)
    {
        // build the key from the arguments
        if (m_cat.isEnabledFor(Level.DEBUG))
            m_cat.debug("DsSipSubscriptionManager - " +
                        "Creating a pending subscription key.");

        DsByteString tag;
        // The subscriber's tag is the From tag on its own SUBSCRIBE and the To tag on the NOTIFY
        // it receives, so both methods must yield the same key for one subscription.
        switch (message.getMethodID())
        {
        case DsSipConstants.SUBSCRIBE:
            tag = message.getFromTag();
            break;

        case DsSipConstants.NOTIFY:
            tag = message.getToTag();
            break;

        default:
            // Requests other than SUBSCRIBE and NOTIFY get a null key.
            return null;
        }

        // 128 is only an initial capacity.
        ByteBuffer buffer = ByteBuffer.newInstance(128);

        DsByteString event = null;
        DsByteString id = null;
        try
        {
            DsSipEventHeader hdr =
                    (DsSipEventHeader) message.getHeaderValidate(DsSipConstants.EVENT);
            if (hdr != null)
            {
                event = hdr.getFullPackageName();
                id = hdr.getID();
            }
        }
        catch (DsException e)
        {
            if (m_cat.isEnabledFor(Level.WARN))
                m_cat.warn("DsSipSubscriptionManager - " +
                           "DsException parsing Event header.");
        }

        // The key is Call-ID, tag, event package and event id joined by commas; for Call-ID "a1",
        // tag "t9", package "presence" and id "7" it is "a1,t9,presence,7". SUBSCRIBE and NOTIFY
        // must produce identical bytes here or no match is found.
        buffer.write(message.getCallId());
        buffer.write((int) ',');
        buffer.write(tag);
        buffer.write((int) ',');
        buffer.write(event);
        buffer.write((int) ',');
        buffer.write(id);

        if (m_cat.isEnabledFor(Level.DEBUG))
            m_cat.debug("DsSipSubscriptionManager - " +
                        "Pending subscription key = [" + buffer + "].");
        return buffer.getByteString();
    }

    /**
     * Adds a new pending subscription to the list of pending subscriptions.
     * This only occurs in the Subscriber side when sending out a new SUBSCRIBE.
     *
     * @param pendingSub - An outgoing subscription request.
     */
    void addPendingSubscription(DsSipOutgoingSubscriptionRequest pendingSub)
    {
        DsSipSubscribeMessage subscribe = pendingSub.getSubscribeMessage();

        // build the key from the SUBSCRIBE request
        DsByteString key = createPendingSubscriptionKey(subscribe);

        // add the pending subscription to the list
        synchronized (m_pendingSubscribes)
        {
            // A second SUBSCRIBE with the same key replaces the earlier entry.
            m_pendingSubscribes.put(key, pendingSub);
        }

        // drop the pending subscription after 60 seconds
        DsTimer.scheduleNoQ(60000L, m_timerHandler,
                            subscribe);
    }

    /**
     * Removes a pending subscription from the list of pending subscriptions.
     */
    DsSipOutgoingSubscriptionRequest removePendingSubscription(DsSipRequest request)
    {
        // build the key from the request
        DsByteString key = createPendingSubscriptionKey(request);
        if (m_cat.isEnabledFor(Level.INFO))
            m_cat.info("DsSipSubscriptionManager - Removing pending " +
                       "subscription with key = [" + key + "].");

        // remove the pending subscription from the list
        synchronized (m_pendingSubscribes)
        {
            return (DsSipOutgoingSubscriptionRequest) m_pendingSubscribes.remove(key);
        }
    }

    /**
     * Gets the pending subscription.
     * This only occurs on the Subscriber side when receiving a new NOTIFY.
     */
    DsSipOutgoingSubscriptionRequest getPendingSubscription(DsSipRequest request)
    {
        // build the key from the incoming NOTIFY
        DsByteString key = createPendingSubscriptionKey(request);
        if (m_cat.isEnabledFor(Level.INFO))
            m_cat.info("DsSipSubscriptionManager - Getting pending " +
                       "subscription with key = [" + key + "].");

        // look up the pending subscription in the list
        synchronized (m_pendingSubscribes)
        {
            return (DsSipOutgoingSubscriptionRequest) m_pendingSubscribes.get(key);
        }
    }

    /**
     * Gets the NotifierInterface Factory.
     *
     * @return DsSipNotifierInterfaceFactory
     */
    DsSipNotifierInterfaceFactory getNiFactory()
    {
        return m_niFactory;
    }

    /**
     * Gets the NewSubscriptionInterface.
     *
     * @return DsSipNewSubscriptionInterface
     */
    DsSipNewSubscriptionInterface getNsi()
    {
        return m_nsi;
    }

    //*****************************************************************************************

    // INNER CLASS:  TimerHandler
    //*****************************************************************************************

    /**
     * An inner-class used to handle timer events for pending subscriptions.
     */
    private class TimerHandler implements DsEvent
    {
        /**
         * Times out a pending subscription.  This occurs when the
         * SUBSCRIBE is sent and NOTIFYs do not return in time.
         */
        @Override
        public void run(Object argument)
        {
            // The argument is the SUBSCRIBE given at scheduling, so the key is rebuilt from its
            // From tag. After removal, NOTIFYs carrying new dialog tags no longer find a pending
            // subscription and go to the parent class.
            removePendingSubscription((DsSipRequest) argument);
        }

    }//class TimerHandler
}
