package com.syvoro.DsLibs.examples;

import com.syvoro.DsLibs.DsSipDialog.*;
import com.syvoro.DsLibs.DsSipEvents.*;
import com.syvoro.DsLibs.DsSipLlApi.*;
import com.syvoro.DsLibs.DsSipObject.*;

import java.util.LinkedList;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * A small user agent on this library, on 127.0.0.1 over UDP, printing one line per event.
 * <code>uas &lt;port&gt;</code> answers an INVITE with 180 and 200, a re-INVITE and a BYE with
 * 200, accepts a SUBSCRIBE to <code>presence</code> with 202 and NOTIFYs at once, answers its
 * refresh and sends the final NOTIFY when the subscriber ends it; it runs until stopped.
 * <code>uac &lt;port&gt; &lt;target-port&gt;</code> calls a uas (INVITE, ACK, re-INVITE, ACK,
 * BYE), then subscribes (SUBSCRIBE, NOTIFY, refresh, SUBSCRIBE with Expires 0, final NOTIFY); it
 * exits 0 when all went through, 1 on a failure or when an answer is not there in time.
 */
public class SipExample implements DsSipNewInvitationInterface, DsSipInvitationInterface,
    DsSipInviteDialogInterface, DsSipReinvitationInterface, DsSipNewSubscriptionInterface,
    DsSipNotifierInterfaceFactory, DsSipNotifierInterface, DsSipOutgoingSubscriptionInterface,
    DsSipSubscriberInterface, DsSipClientTransactionInterface {

    /**
     * Serves as both the bind address of the transaction manager and the host of every Contact and
     * target URI, so both agents must run on the same host.
     */
    private static final DsByteString LOCALHOST = new DsByteString("127.0.0.1");
    /** How long the uac waits for all its exchanges, in ms. */
    private static final long MAX_WAIT = 30000;

    /**
     * The same object is registered in main and passed to the outgoing SUBSCRIBE, so both roles
     * agree on the event package.
     */
    private DsSipEventPackage m_package = new DsSipEventPackage(new DsByteString("presence"), 600,
        60, false, new DsByteString("application/pidf+xml"));
    /** The uac's events not waited for yet. */
    private LinkedList m_events = new LinkedList();
    /**
     * Holds only the first failure reason; once it is set, every await throws, and main's exit
     * code is 1.
     */
    private String m_failure;
    /**
     * It is written before accepted calls event, which takes the monitor, so run sees it once
     * await returns.
     */
    private DsSipInviteDialog m_dialog;
    /**
     * Both accepted and notified set it; run calls refresh only after awaiting both events.
     */
    private DsSipSubscriber m_subscriber;

    /**
     * @param args <code>uas &lt;port&gt;</code> or <code>uac &lt;port&gt; &lt;target-port&gt;</code>
     */
    public static void main(String[] args) throws Exception {
        // Any argument count other than 3 for uac or 2 for uas falls through to the usage message
        // and exit code 2.
        boolean uac = args.length == 3 && args[0].equals("uac");
        if (!uac && !(args.length == 2 && args[0].equals("uas"))) {
            System.err.println("usage: SipExample uas <port> | uac <port> <target-port>");
            System.exit(2);
        }
        BasicConfigurator.configure();
        // At ERROR level, the library's logging does not mix with the event lines this class
        // prints.
        Logger.getRootLogger().setLevel(Level.ERROR);
        SipExample ua = new SipExample();
        // A non-numeric port throws NumberFormatException here, and it is not caught, so main ends
        // with it.
        int port = Integer.parseInt(args[1]);
        DsSipTransactionManager tm = new DsSipTransactionManager(LOCALHOST.toString(), port);
        DsSipURL contact = new DsSipURL(LOCALHOST, port);
        contact.setUser(new DsByteString(args[0]));
        // This must be set before any request is built, because newRequest reads it back through
        // getContactHeader.
        DsSipDialogDefaults.setContactHeader(new DsSipContactHeader(contact));
        DsSipEventPackage.register(ua.m_package);
        // The library answers each NOTIFY itself, so notified and terminated only record the
        // event.
        DsSipSubscriber.setDefaultRespondToNotifications(true);
        DsSipInvitationManager.getInstance(tm, ua);
        DsSipSubscriptionManager.getInstance(tm, ua, ua);
        print(args[0] + " on 127.0.0.1:" + port);
        // The uas path ends main here, and after this its callbacks do all the work.
        if (uac) {
            try {
                ua.run(port, Integer.parseInt(args[2]));
            } catch (Exception exc) {
                // An exception after a recorded failure is await rethrowing m_failure; only an
                // exception with nothing recorded becomes the failure, which keeps the first
                // reason.
                if (ua.m_failure == null)
                    ua.fail(exc.toString());
            }
            print(ua.m_failure == null ? "uac: all went through" : "uac failed");
            System.exit(ua.m_failure == null ? 0 : 1);
        }
    }

    /** The uac: each step waits for the answer to the one before. */
    private void run(int port, int targetPort) throws Exception {
        // One deadline covers the whole sequence, not each step: if the INVITE takes 10 s, every
        // later await shares the remaining 20 s.
        long deadline = System.currentTimeMillis() + MAX_WAIT;
        new DsSipInvitation((DsSipInviteMessage) newRequest(DsSipConstants.BS_INVITE, port, targetPort),
            this, this, this).start();
        print("INVITE sent");
        await("INVITE accepted", deadline);
        // The ACK to the 2xx is sent here by the application; without it, the uas gets
        // timeOut(dialog) and reports that no ACK came.
        m_dialog.sendAck(null);
        print("ACK sent");
        DsSipReinvitation reinvitation = m_dialog.reinvite(null);
        reinvitation.start();
        print("re-INVITE sent");
        await("re-INVITE accepted", deadline);
        reinvitation.sendAck(null);
        print("ACK sent");
        // This object is passed as the BYE's client transaction listener, so its answer arrives in
        // provisionalResponse and finalResponse(DsSipClientTransaction).
        m_dialog.terminate(null, this);
        print("BYE sent");
        await("BYE answered", deadline);
        // newRequest gives the SUBSCRIBE a fresh Call-ID and From tag, so it starts a dialog apart
        // from the call.
        DsSipOutgoingSubscriptionRequest.newInstance((DsSipSubscribeMessage)
            newRequest(DsSipConstants.BS_SUBSCRIBE, port, targetPort), this, this, m_package).start();
        print("SUBSCRIBE sent");
        await("SUBSCRIBE accepted", deadline);
        // The NOTIFY may arrive before the 202; event keeps keys in a list, so these two awaits
        // succeed in either order.
        await("NOTIFY received", deadline);
        m_subscriber.refresh();
        print("SUBSCRIBE (refresh) sent");
        // The refresh and the Expires 0 request both post the key "SUBSCRIBE answered"; each await
        // removes one entry, so the two answers are consumed in turn.
        await("SUBSCRIBE answered", deadline);
        m_subscriber.terminate();
        print("SUBSCRIBE (Expires: 0) sent");
        await("SUBSCRIBE answered", deadline);
        // The final NOTIFY may arrive before the 200 to Expires 0, and it stays queued until this
        // await.
        await("final NOTIFY received", deadline);
    }

    /** A request from the uac to the uas outside any dialog. */
    private static DsSipRequest newRequest(DsByteString method, int port, int targetPort) {
        DsSipURL target = new DsSipURL(LOCALHOST, targetPort);
        // The user part uas matches the Contact user the uas sets in main.
        target.setUser(new DsByteString("uas"));
        DsSipRequest request = DsSipRequest.createRequest(method, target);
        DsSipContactHeader contact = DsSipDialogDefaults.getContactHeader();
        // From gets a copy of the default Contact's URI, so the tag set below and the request
        // never touch the process-wide header.
        DsSipFromHeader from = new DsSipFromHeader((DsURI) contact.getURI().clone());
        from.setTag(DsSipTag.generateTag());
        request.addHeader(from);
        request.addHeader(new DsSipToHeader((DsURI) target.clone()));
        request.setCallId(new DsByteString(DsSipCallIdHeader.reGenerate()));
        // CSeq 1 starts the dialog; the library's dialog state numbers later requests from it.
        request.addHeader(new DsSipCSeqHeader(1, method));
        request.addHeader(new DsSipGenericHeader(DsSipConstants.BS_MAX_FORWARDS, new DsByteString("70")));
        // The Contact is cloned for the same reason as the From URI.
        request.addHeader((DsSipHeader) contact.clone());
        return request;
    }

    private static void print(String line) {
        System.out.println(line);
    }

    /** Prints the event and keeps it for await. */
    private synchronized void event(String key, String detail) {
        print(key + detail);
        // Duplicate keys are kept, so two events with the same key need two awaits.
        m_events.add(key);
        // This wakes any await so it can re-check for its key.
        notifyAll();
    }

    /** Prints the failure; the uac stops at the first. */
    private synchronized void fail(String why) {
        print("failure: " + why);
        // Later failures are still printed but do not replace the first reason; on the uas,
        // nothing ever reads it.
        if (m_failure == null)
            m_failure = why;
        notifyAll();
    }

    /** Waits for the event and takes it; throws on a failure or after the deadline. */
    private synchronized void await(String key, long deadline) throws Exception {
        // The loop re-checks after every wakeup, so an event for another key, or a spurious
        // wakeup, just waits again. A key that is already queued returns at once.
        while (m_failure == null && !m_events.remove(key)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0)
                fail("no \"" + key + "\" in time");
            else
                wait(left);
        }
        // A failure recorded by any callback aborts the step, even while run is waiting for a
        // different key.
        if (m_failure != null)
            throw new Exception(m_failure);
    }

    // ---- uas: invitations ----

    /** Answers an INVITE with 180 (without To tag: no early dialog) and 200. */
    public void invitation(DsSipInvitation invitation) {
        print("INVITE received");
        try {
            invitation.setInterfaces(this, this, this);
            invitation.proceed(invitation.createResponse(180, null));
            print("180 sent");
            // A new To tag on the 200 creates the dialog that later re-INVITE, ACK and BYE arrive
            // in.
            invitation.accept(invitation.createResponse(200, DsSipTag.generateTag(), null));
            print("200 sent");
        } catch (Exception exc) {
            // Any exception, including one from createResponse, is only printed on the uas,
            // because nothing awaits there.
            fail("answering the INVITE: " + exc);
        }
    }

    /** Answers a re-INVITE with 200. */
    public void reinvited(DsSipInviteDialog dialog, DsSipReinvitation reinvitation) {
        print("re-INVITE received");
        try {
            reinvitation.start();
            reinvitation.answer(reinvitation.createResponse(200, null, null, null));
            print("200 sent to the re-INVITE");
        } catch (Exception exc) {
            fail("answering the re-INVITE: " + exc);
        }
    }

    public void ack(DsSipInviteDialog dialog, DsSipAckMessage ack) {
        print("ACK received");
    }

    public void ack(DsSipReinvitation reinvitation) {
        print("ACK to the re-INVITE received");
    }

    public void terminated(DsSipInviteDialog dialog, DsSipRequest bye) {
        print("BYE received, 200 sent");
    }

    public void timeOut(DsSipInviteDialog dialog) {
        fail("no ACK to the 200");
    }

    public void cancelled(DsSipInvitation invitation, DsSipCancelMessage cancel) {
        print("INVITE cancelled");
    }

    public void cancelled(DsSipReinvitation reinvitation, DsSipCancelMessage cancel) {
        print("re-INVITE cancelled");
    }

    // ---- uac: invitations ----

    public void proceeding(DsSipInvitation invitation, DsSipResponse response, DsSipInviteDialog dialog) {
        print("INVITE: " + response.getStatusCode() + " received, early dialog");
    }

    public void proceeding(DsSipInvitation invitation, DsSipResponse response) {
        print("INVITE: " + response.getStatusCode() + " received");
    }

    public void proceeding(DsSipInviteDialog dialog, DsSipResponse response) {
        print("INVITE: " + response.getStatusCode() + " received");
    }

    public void accepted(DsSipInvitation invitation, DsSipInviteDialog dialog) {
        // Both accepted paths end in the dialog form, so m_dialog is set and the same event is
        // posted either way.
        accepted(dialog, dialog.getFinalResponse());
    }

    public void accepted(DsSipInviteDialog dialog, DsSipResponse response) {
        m_dialog = dialog;
        event("INVITE accepted", ": " + response.getStatusCode() + " received");
    }

    public void rejected(DsSipInvitation invitation) {
        fail("INVITE answered " + invitation.getFinalResponse().getStatusCode());
    }

    public void timeOut(DsSipInvitation invitation) {
        fail("INVITE timed out");
    }

    public void transportError(DsSipInvitation invitation) {
        fail("INVITE not sent");
    }

    public void proceeding(DsSipReinvitation reinvitation, DsSipResponse response) {
        print("re-INVITE: " + response.getStatusCode() + " received");
    }

    public void accepted(DsSipReinvitation reinvitation) {
        event("re-INVITE accepted", ": " + reinvitation.getFinalResponse().getStatusCode() + " received");
    }

    public void rejected(DsSipReinvitation reinvitation) {
        fail("re-INVITE answered " + reinvitation.getFinalResponse().getStatusCode());
    }

    public void provisionalResponse(DsSipClientTransaction bye, DsSipResponse response) {
        print("BYE: " + response.getStatusCode() + " received");
    }

    public void finalResponse(DsSipClientTransaction bye, DsSipResponse response) {
        // Class 2 means a 2xx. Any other final answer is a failure, which also ends the pending
        // await.
        if (response.getResponseClass() == 2)
            event("BYE answered", ": " + response.getStatusCode() + " received");
        else
            fail("BYE answered " + response.getStatusCode());
    }

    public void timeOut(DsSipClientTransaction bye) {
        fail("BYE timed out");
    }

    public void icmpError(DsSipClientTransaction bye) {
        fail("BYE not sent");
    }

    // ---- uas: subscriptions ----

    public void subscription(DsSipIncomingSubscriptionRequest request) {
        // The three public overloads meet in the private one, with null for what the library did
        // not give.
        subscription(request, null, null);
    }

    public void subscription(DsSipIncomingSubscriptionRequest request, DsSipSubscribeDialog dialog) {
        subscription(request, dialog, null);
    }

    public void subscription(DsSipIncomingSubscriptionRequest request, DsSipDialogState state) {
        subscription(request, null, state);
    }

    /** Accepts a SUBSCRIBE with 202, within the dialog it came in if any, and sends the first NOTIFY. */
    private void subscription(DsSipIncomingSubscriptionRequest request, DsSipSubscribeDialog dialog,
                              DsSipDialogState state) {
        print("SUBSCRIBE received");
        try {
            // An existing To tag is reused, so the 202 matches the dialog the SUBSCRIBE came in;
            // without one, a new tag creates the dialog.
            DsByteString tag = request.getSubscribeMessage().getToTag();
            DsSipResponse response = request.createResponse(202, (tag != null) ? tag : DsSipTag.generateTag());
            // The ternary binds getNotifier only to the state and plain accept forms; accept with
            // a dialog yields the notifier directly.
            DsSipNotifier notifier = (dialog != null) ? request.accept(response, dialog) :
                ((state != null) ? request.accept(response, state) : request.accept(response)).getNotifier();
            print("202 sent");
            notifier.notify(DsSipConstants.BS_ACTIVE, null, null);
            print("NOTIFY sent: active");
        } catch (Exception exc) {
            fail("accepting the SUBSCRIBE: " + exc);
        }
    }

    /** @return this, the notifier interface of every subscription */
    public DsSipNotifierInterface getInstance() {
        // Every subscription gets this same object, so notifier callbacks of all subscriptions
        // share its state.
        return this;
    }

    /** Answers a SUBSCRIBE in the subscription's dialog with 200 (Expires 0 has ended it). */
    public void subscribed(DsSipNotifier notifier, DsSipServerTransaction subscribeTxn, long expires) {
        try {
            // The 200 is built from the in-dialog SUBSCRIBE, and its Expires echoes the granted
            // value; 0 means the subscriber ended it.
            DsSipResponse response = new DsSipResponse(200, subscribeTxn.getRequest(), null, null, true);
            response.addHeader(new DsSipExpiresHeader(expires));
            subscribeTxn.sendResponse(response);
            print(expires > 0 ? "SUBSCRIBE (refresh) received, 200 sent" :
                "SUBSCRIBE (Expires: 0) received, 200 sent, final NOTIFY sent");
        } catch (Exception exc) {
            fail("answering the SUBSCRIBE: " + exc);
        }
    }

    // ---- uac: subscriptions ----

    public void proceeding(DsSipOutgoingSubscriptionRequest osr) {
        print("SUBSCRIBE: " + osr.getProvisionalResponse().getStatusCode() + " received");
    }

    public void accepted(DsSipOutgoingSubscriptionRequest osr, DsSipSubscribeDialog dialog,
                         DsSipSubscriber subscriber) {
        m_subscriber = subscriber;
        event("SUBSCRIBE accepted", ": " + osr.getFinalResponse().getStatusCode() + " received");
    }

    public void rejected(DsSipOutgoingSubscriptionRequest osr) {
        fail("SUBSCRIBE answered " + osr.getFinalResponse().getStatusCode());
    }

    public void timeOut(DsSipOutgoingSubscriptionRequest osr) {
        fail("SUBSCRIBE timed out");
    }

    public void transportError(DsSipOutgoingSubscriptionRequest osr) {
        fail("SUBSCRIBE not sent");
    }

    public void notified(DsSipSubscriber subscriber, DsSipServerTransaction st, DsByteString state,
                         long expires) {
        m_subscriber = subscriber;
        event("NOTIFY received", ": " + state + ", expires " + expires + ", 200 sent");
    }

    public void terminated(DsSipSubscriber subscriber, DsSipServerTransaction st, DsByteString reason,
                           long retry) {
        // The reason and retry values are not used; only the event is posted.
        event("final NOTIFY received", ": terminated, 200 sent");
    }

    public void provisionalResponse(DsSipSubscriber subscriber, DsSipResponse response) {
        print("SUBSCRIBE: " + response.getStatusCode() + " received");
    }

    public void finalResponse(DsSipSubscriber subscriber, DsSipResponse response) {
        // As with the BYE, only a 2xx counts as answered.
        if (response.getResponseClass() == 2)
            event("SUBSCRIBE answered", ": " + response.getStatusCode() + " received");
        else
            fail("SUBSCRIBE answered " + response.getStatusCode());
    }

    public void timeOut(DsSipSubscriber subscriber) {
        fail("SUBSCRIBE timed out");
    }

    public void transportError(DsSipSubscriber subscriber) {
        fail("SUBSCRIBE not sent");
    }
}
