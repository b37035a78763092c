package com.syvoro.DsLibs.DsSipEvents;

import com.syvoro.DsLibs.DsSipDialog.DsSipDialogDefaults;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogException;
import com.syvoro.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipEventHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipNotifyMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipObject.DsSipSubscriptionStateHeader;
import com.syvoro.DsLibs.DsUtil.DsEvent;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;
import com.syvoro.DsLibs.DsUtil.DsTimer;
import com.syvoro.DsLibs.DsUtil.timer.TimerTask;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Notifier side of a subscription: sends the NOTIFYs of the subscription within its dialog, each
 * with the subscription's Event header and a Subscription-State giving the state and the seconds
 * left. The subscription ends with terminate() (a final NOTIFY with state terminated), when its
 * time runs out (the same, with reason timeout), on a SUBSCRIBE with Expires 0, or when a NOTIFY
 * gets a 481 or no answer; it then leaves its dialog.
 */
public class DsSipNotifier extends DsSipSubscription
{
    private static Logger m_cat = DsLog4j.eventsCat;

    /**
     * Wall-clock time in milliseconds when the subscription lapses.
     */
    private long m_absoluteExpires;

    /**
     * The pending expiry timer, or null.
     */
    private TimerTask m_expiryTask;

    /**
     * Set once the subscription has ended; no NOTIFY goes out after that.
     */
    private boolean m_terminated;

    private TimerHandler m_timerHandler = new TimerHandler();

    private TransactionInterfaces m_transactionInterfaces = new TransactionInterfaces();

    /**
     * Makes a notifier and adds it to its dialog.
     *
     * @param dialog the subscribe dialog
     * @param pkg the event package
     * @param header the Event header of the SUBSCRIBE
     * @param expires the duration of the subscription in seconds; 0 or less runs no clock (a
     * fetch, which the application ends with terminate())
     * @return the notifier
     */
    static DsSipNotifier newInstance(DsSipSubscribeDialog dialog, DsSipEventPackage pkg,
                                     DsSipEventHeader header, long expires)
    {
        DsSipNotifier notifier = new DsSipNotifier(dialog, pkg, header, expires);
        dialog.add(notifier);
        return notifier;
    }

    private DsSipNotifier(DsSipSubscribeDialog dialog, DsSipEventPackage pkg,
                          DsSipEventHeader header, long expires)
    {
        super(dialog, pkg, header);
        updateExpirationTimer(expires);
        if (m_cat.isEnabledFor(Level.INFO))
            m_cat.info("DsSipNotifier created, expires = " + expires + ".");
    }

    /**
     * Restarts the subscription's clock.
     */
    private synchronized void updateExpirationTimer(long expires)
    {
        if (m_expiryTask != null)
            m_expiryTask.cancel();
        m_expiryTask = null;
        m_absoluteExpires = System.currentTimeMillis() + (expires * 1000);
        if (expires > 0)
            m_expiryTask = DsTimer.schedule(expires * 1000, m_timerHandler,
                                            Long.valueOf(m_absoluteExpires));
    }

    /**
     * Restarts the subscription's clock after a refreshing SUBSCRIBE. The application answers the
     * SUBSCRIBE itself (DsSipNotifierInterface.subscribed() gets its transaction).
     *
     * @param expires the new duration of the subscription in seconds
     * @param subscribeTxn the transaction of the refreshing SUBSCRIBE
     */
    public void refreshed(long expires, DsSipServerTransaction subscribeTxn)
    {
        if (m_cat.isEnabledFor(Level.DEBUG))
            m_cat.debug("DsSipNotifier - refreshed, expires = " + expires + ".");
        synchronized (this)
        {
            if (m_terminated)
                return;
            updateExpirationTimer(expires);
        }
    }

    /**
     * @return the whole seconds left until the subscription lapses, 0 once it has
     */
    long getSecondsLeft()
    {
        long left = (m_absoluteExpires - System.currentTimeMillis()) / 1000;
        return left < 0 ? 0 : left;
    }

    /**
     * @return true once the subscription has ended
     */
    public synchronized boolean isTerminated()
    {
        return m_terminated;
    }

    private DsSipNotifyMessage buildNotify(DsByteString state, DsByteString reason, byte[] body,
                                           DsByteString contentType)
        throws DsSipDialogException
    {
        DsSipNotifyMessage notify = (DsSipNotifyMessage)
            getDialog().createSubsequentRequest(DsSipConstants.BS_NOTIFY);
        notify.addHeader((DsSipHeader) getEventHeader().clone());
        DsSipSubscriptionStateHeader ssHdr = new DsSipSubscriptionStateHeader(state);
        if (DsSipConstants.BS_TERMINATED.equals(state))
            ssHdr.setReason(reason);
        else
            ssHdr.setExpires(getSecondsLeft());
        notify.addHeader(ssHdr);
        // RFC 6665 4.1.3 and 4.2.2: a NOTIFY carries a Contact.
        if (notify.getHeader(DsSipConstants.CONTACT) == null)
            notify.addHeader(DsSipDialogDefaults.getContactHeader(), false, true);
        if (body != null)
            notify.setBody(body, contentType);
        return notify;
    }

    /**
     * Sends a NOTIFY of this subscription in a new client transaction; a 481 or no answer to it
     * ends the subscription.
     */
    private DsSipClientTransaction sendNotify(DsSipNotifyMessage notify)
        throws DsSipDialogException
    {
        if (m_cat.isEnabledFor(Level.DEBUG))
            m_cat.debug("DsSipNotifier - sending NOTIFY.");
        try
        {
            return DsSipTransactionManager.getTransactionManager().startClientTransaction(
                notify, DsSipDialogDefaults.getClientTransportInfo(), m_transactionInterfaces);
        }
        catch (DsException e)
        {
            if (m_cat.isEnabledFor(Level.WARN))
                m_cat.warn("DsSipNotifier - DsException sending NOTIFY.", e);
            throw new DsSipDialogException("error contructing client transaction: ", e);
        }
        catch (IOException e)
        {
            if (m_cat.isEnabledFor(Level.WARN))
                m_cat.warn("DsSipNotifier - I/O Exception sending NOTIFY.", e);
            throw new DsSipDialogException("IOError starting client transaction: ", e);
        }
    }

    /**
     * Sends a NOTIFY of this subscription within its dialog: the Event header of the
     * subscription, a Subscription-State with <CODE>state</CODE> and, unless the state is
     * terminated, the seconds left as its expires, a Contact (the default one) and the body. A
     * 481 or no answer to it ends the subscription.
     *
     * @param state the subscription state, such as active or pending
     * @param body the body, or null
     * @param contentType the body's type, or null
     * @return the client transaction of the NOTIFY
     * @throws DsSipDialogException if the subscription has ended or the NOTIFY cannot be made or
     * sent
     */
    public DsSipClientTransaction notify(DsByteString state, byte[] body,
                                         DsByteString contentType)
        throws DsSipDialogException
    {
        if (isTerminated())
            throw new DsSipDialogException("The subscription has terminated.");
        return sendNotify(buildNotify(state, null, body, contentType));
    }

    /**
     * Ends the subscription: sends the final NOTIFY, with state terminated and no reason, and
     * leaves the dialog. Does nothing once the subscription has ended.
     */
    public void terminate() throws DsSipDialogException
    {
        terminate(null);
    }

    /**
     * Ends the subscription as terminate() does, with the reason (such as timeout) in the final
     * NOTIFY.
     */
    private void terminate(DsByteString reason) throws DsSipDialogException
    {
        if (!end())
            return;
        if (m_cat.isEnabledFor(Level.INFO))
            m_cat.info("DsSipNotifier - terminating subscription, reason = " + reason + ".");
        try
        {
            sendNotify(buildNotify(DsSipConstants.BS_TERMINATED, reason, null, null));
        }
        finally
        {
            getDialog().remove(this);
        }
    }

    /**
     * Marks the subscription ended and stops its clock.
     *
     * @return false if it had ended already
     */
    private synchronized boolean end()
    {
        if (m_terminated)
            return false;
        m_terminated = true;
        if (m_expiryTask != null)
            m_expiryTask.cancel();
        m_expiryTask = null;
        return true;
    }

    public DsSipEventRole getEventRole()
    {
        return DsSipEventRole.NOTIFIER;
    }

    /**
     * Ends the subscription without a NOTIFY, when the subscriber cannot be reached or knows it no
     * more.
     */
    private void lapse(String why)
    {
        if (end())
        {
            if (m_cat.isEnabledFor(Level.INFO))
                m_cat.info("DsSipNotifier - " + why + " to a NOTIFY, subscription ended.");
            getDialog().remove(this);
        }
    }

    /**
     * Handles the answers to this notifier's NOTIFYs.
     */
    private class TransactionInterfaces implements DsSipClientTransactionInterface
    {
        public void provisionalResponse(DsSipClientTransaction clientTransaction,
                                        DsSipResponse response)
        {
        }

        public void finalResponse(DsSipClientTransaction clientTransaction,
                                  DsSipResponse response)
        {
            // RFC 6665 4.2.2: a 481 means the subscriber has no such subscription.
            if (response.getStatusCode() == 481)
                lapse("481");
        }

        public void timeOut(DsSipClientTransaction clientTransaction)
        {
            lapse("timeout");
        }

        public void icmpError(DsSipClientTransaction clientTransaction)
        {
            lapse("transport error");
        }
    }

    /**
     * Ends the subscription when its time runs out.
     */
    private class TimerHandler implements DsEvent
    {
        public void run(Object argument)
        {
            // A timer that was already running when a refresh restarted the clock is stale.
            synchronized (DsSipNotifier.this)
            {
                if (((Long) argument).longValue() != m_absoluteExpires)
                    return;
            }
            if (m_cat.isEnabledFor(Level.INFO))
                m_cat.info("DsSipNotifier - subscription expired.");
            try
            {
                terminate(DsSipConstants.BS_TIMEOUT);
            }
            catch (DsSipDialogException e)
            {
                if (m_cat.isEnabledFor(Level.WARN))
                    m_cat.warn("DsSipNotifier - DsSipDialogException sending final NOTIFY.", e);
            }
        }
    }
}
