/*
 * Drives this stack's subscriber side over UDP loopback. The test builds and starts outgoing
 * SUBSCRIBEs, a SipPeer plays the notifier, and the stack's callbacks are logged into one shared
 * list that the test reads back with await. event and await synchronize on that list, so entries
 * pass from stack threads to the waiting test thread in order of arrival. setUp registers
 * presence, the default Contact and automatic NOTIFY answers before the first test, and
 * forgetEvents clears leftover callbacks before each test. Each test uses its own Call-ID (s1, s2
 * or s4), which also serves as the UA's From tag.
 */
package com.syvoro.DsLibs.DsSipEvents;

import static com.syvoro.DsLibs.DsSipEvents.SipPeer.header;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvoro.DsLibs.DsSipDialog.DsSipDialogDefaults;
import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipContactHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipObject.DsSipSubscribeMessage;
import com.syvoro.DsLibs.DsSipParser.DsSipMsgParser;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This stack's user agent as subscriber, against a plain UDP peer as notifier.
 */
public class DsSipSubscriberTest
{
    private static DsSipTransactionManager tm;
    private static DsSipSubscriptionManager manager;
    private static DsSipEventPackage presence;
    private static SipPeer peer;
    private static String ua;
    /**
     * Each entry is the callback name followed by its arguments; guarded by the list's own
     * monitor.
     */
    private static final List<Object[]> events = new ArrayList<Object[]>();

    /**
     * Called from stack threads; notifyAll wakes an await blocked on the list.
     */
    private static void event(Object... e)
    {
        synchronized (events)
        {
            events.add(e);
            events.notifyAll();
        }
    }

    /** @return the first callback of this name, within 5 s */
    private static Object[] await(String name) throws InterruptedException
    {
        // One deadline for the whole wait, so wakeups for unrelated events cannot stretch it past
        // 5 s.
        long end = System.currentTimeMillis() + 5000;
        synchronized (events)
        {
            while (true)
            {
                for (Iterator<Object[]> it = events.iterator(); it.hasNext(); )
                {
                    Object[] e = it.next();
                    // Takes the oldest matching entry and removes it, so two awaits for final
                    // consume two separate callbacks; non-matching entries stay for later awaits.
                    if (e[0].equals(name))
                    {
                        it.remove();
                        return e;
                    }
                }
                long left = end - System.currentTimeMillis();
                // This check must come before the wait: wait(0) would block without limit, so left
                // has to be positive here.
                assertTrue("no " + name + " callback", left > 0);
                // Wakes on any new event or at the deadline; the loop rescans either way.
                events.wait(left);
            }
        }
    }

    /**
     * Records the outcome of each outgoing SUBSCRIBE; accepted carries dialog and subscriber at
     * indexes 2 and 3.
     */
    private static final DsSipOutgoingSubscriptionInterface osi = new DsSipOutgoingSubscriptionInterface()
    {
        public void proceeding(DsSipOutgoingSubscriptionRequest osr)
        {
            event("proceeding", osr);
        }

        public void accepted(DsSipOutgoingSubscriptionRequest osr, DsSipSubscribeDialog dialog,
                             DsSipSubscriber subscriber)
        {
            event("accepted", osr, dialog, subscriber);
        }

        public void rejected(DsSipOutgoingSubscriptionRequest osr)
        {
            event("rejected", osr);
        }

        public void timeOut(DsSipOutgoingSubscriptionRequest osr)
        {
            event("timeOut", osr);
        }

        public void transportError(DsSipOutgoingSubscriptionRequest osr)
        {
            event("transportError", osr);
        }
    };

    private static final DsSipSubscriberInterface si = new DsSipSubscriberInterface()
    {
        // State (e.g. active) and expires sit at indexes 2 and 3; expires is -1 when the
        // Subscription-State has no expires parameter, as the last test shows.
        public void notified(DsSipSubscriber s, DsSipServerTransaction st, DsByteString state,
                             long expires)
        {
            event("notified", s, state, Long.valueOf(expires));
        }

        // Reason and retry sit at indexes 2 and 3; retry is 0 without retry-after and 30 for
        // retry-after=30.
        public void terminated(DsSipSubscriber s, DsSipServerTransaction st, DsByteString reason,
                               long retry)
        {
            event("terminated", s, reason, Long.valueOf(retry));
        }

        public void provisionalResponse(DsSipSubscriber s, DsSipResponse response)
        {
        }

        // Only the status code is kept; it marks the answer to a refresh, poll or ending
        // SUBSCRIBE.
        public void finalResponse(DsSipSubscriber s, DsSipResponse response)
        {
            event("final", s, Integer.valueOf(response.getStatusCode()));
        }

        public void timeOut(DsSipSubscriber s)
        {
        }

        public void transportError(DsSipSubscriber s)
        {
        }
    };

    @BeforeClass
    public static void setUp() throws Exception
    {
        tm = new DsSipTransactionManager("127.0.0.1", 0);
        ua = "sip:ua@127.0.0.1:" + tm.getLocalPort();
        presence = new DsSipEventPackage(new DsByteString("presence"), 3600, 60, false,
                                         new DsByteString("application/pidf+xml"));
        DsSipEventPackage.register(presence);
        DsSipDialogDefaults.setContactHeader(new DsSipContactHeader(new DsByteString("<" + ua + ">")));
        // The stack answers each NOTIFY with 200 on its own; peerNotify waits for that 200, and
        // nothing here sends one.
        DsSipSubscriber.setDefaultRespondToNotifications(true);
        // No new-subscription interface or notifier factory is given, since this UA only
        // subscribes here.
        manager = DsSipSubscriptionManager.getInstance(tm, null, null);
        peer = new SipPeer(tm.getLocalPort());
    }

    @AfterClass
    public static void tearDown()
    {
        peer.close();
        tm.close();
    }

    @Before
    public void forgetEvents()
    {
        synchronized (events)
        {
            events.clear();
        }
    }

    /**
     * Starts a SUBSCRIBE for presence (From tag = callId) asking for expires seconds and returns
     * it as the peer got it.
     */
    private static String subscribe(String callId, int expires) throws Exception
    {
        // No Event, Accept or Allow-Events header is written here: the first test expects the
        // stack to add all three from the presence package. The From tag equals the Call-ID, so
        // the peer's NOTIFYs use callId as their To tag.
        String text = "SUBSCRIBE sip:peer@127.0.0.1:" + peer.port() + " SIP/2.0\r\n"
            + "From: <sip:ua@127.0.0.1>;tag=" + callId + "\r\nTo: <sip:peer@127.0.0.1>\r\n"
            + "Call-ID: " + callId + "\r\nCSeq: 1 SUBSCRIBE\r\nMax-Forwards: 70\r\n"
            + "Contact: <" + ua + ">\r\nExpires: " + expires + "\r\n\r\n";
        byte[] b = text.getBytes("UTF-8");
        DsSipSubscribeMessage sub = (DsSipSubscribeMessage) DsSipMsgParser.parse(b, 0, b.length);
        // start sends the SUBSCRIBE; request outcomes go to osi and the created subscriber's
        // events to si.
        DsSipOutgoingSubscriptionRequest.newInstance(sub, osi, si, presence).start();
        String got = peer.next("SUBSCRIBE ", 5000);
        assertNotNull(got);
        return got;
    }

    /** The peer's NOTIFY in the dialog (peer tag t, UA tag callId) with this Subscription-State. */
    private static void peerNotify(String callId, String t, int cseq, String state) throws Exception
    {
        // From tag t is the peer's dialog tag and To tag callId the UA's, so the NOTIFY matches
        // the pending SUBSCRIBE or its dialog; the 200 is the stack's automatic answer.
        peer.send(peer.request("NOTIFY", ua, callId, t, callId, cseq, peer.contact(),
                               "Event: presence", "Subscription-State: " + state));
        assertNotNull(peer.next("SIP/2.0 200", 5000));
    }

    /** @return the next SUBSCRIBE in the dialog, answered 200 with Expires expires */
    private static String resubscribe(int expires) throws Exception
    {
        String r = peer.next("SUBSCRIBE ", 5000);
        assertNotNull(r);
        // The Expires given here is what the subscriber treats as granted; in the last test 0
        // stops any further refresh.
        peer.send(peer.respond(r, 200, null, peer.contact(), "Expires: " + expires));
        return r;
    }

    @Test(timeout = 30000)
    public void subscribeNotifyRefreshPollTerminate() throws Exception
    {
        String sub = subscribe("s1", 600);
        assertEquals("presence", header(sub, "Event"));
        assertEquals("application/pidf+xml", header(sub, "Accept"));
        assertEquals("presence", header(sub, "Allow-Events"));
        // The 202 adds peer tag t1, which completes the dialog.
        peer.send(peer.respond(sub, 202, "t1", peer.contact(), "Expires: 600"));
        Object[] acc = await("accepted");
        DsSipSubscribeDialog dialog = (DsSipSubscribeDialog) acc[2];
        DsSipSubscriber subscriber = (DsSipSubscriber) acc[3];
        assertSame(subscriber, dialog.getSubscriber());
        assertSame(dialog, manager.getDialogs().get(dialog.getKey()));

        peerNotify("s1", "t1", 1, "active;expires=590");
        Object[] n = await("notified");
        assertSame(subscriber, n[1]);
        // The state comes without parameters; its expires arrives separately as 590.
        assertEquals("active", n[2].toString());
        assertEquals(590L, n[3]);

        // refresh sends an in-dialog SUBSCRIBE to the peer's Contact, CSeq 2, repeating the
        // original Expires 600.
        subscriber.refresh();
        String r = resubscribe(600);
        assertTrue(r.startsWith("SUBSCRIBE sip:peer@127.0.0.1:" + peer.port() + " SIP/2.0"));
        assertTrue(header(r, "To").endsWith(";tag=t1"));
        assertEquals("2 SUBSCRIBE", header(r, "CSeq"));
        assertEquals("600", header(r, "Expires"));
        Object[] f = await("final");
        assertSame(subscriber, f[1]);
        assertEquals(200, f[2]);

        subscriber.poll();
        // poll sends the time still left, within five seconds of the 600 just granted.
        long left = Long.parseLong(header(resubscribe(600), "Expires"));
        assertTrue("poll expires " + left, left >= 595 && left <= 600);

        subscriber.terminate();
        // terminate sends Expires 0; the subscription ends only with the peer's terminated NOTIFY.
        assertEquals("0", header(resubscribe(0), "Expires"));
        peerNotify("s1", "t1", 2, "terminated;reason=timeout");
        Object[] t = await("terminated");
        assertSame(subscriber, t[1]);
        assertEquals("timeout", t[2].toString());
        assertEquals(0L, t[3]);
        // After that NOTIFY the dialog is gone from the manager.
        assertNull(manager.getDialogs().get(dialog.getKey()));
    }

    @Test(timeout = 30000)
    public void notifyBeforeTheTwoHundredThenProbationAndReactivate() throws Exception
    {
        String sub = subscribe("s2", 600);
        // the NOTIFY comes first and makes the dialog
        peerNotify("s2", "t2", 1, "active;expires=2");
        // The NOTIFY arrives before any final response; its To tag s2 matches the pending request,
        // so the stack builds the dialog and subscriber from it.
        Object[] n = await("notified");
        DsSipSubscriber subscriber = (DsSipSubscriber) n[1];
        assertEquals(2L, n[3]);
        // The later 202 is tied to that same subscriber and dialog, not a second one.
        peer.send(peer.respond(sub, 202, "t2", peer.contact(), "Expires: 2"));
        Object[] acc = await("accepted");
        assertSame(subscriber, acc[3]);
        assertSame(subscriber.getDialog(), acc[2]);

        // refreshed automatically before the 2 s run out
        String r = resubscribe(3600);
        assertTrue(header(r, "To").endsWith(";tag=t2"));
        // The automatic refresh asks for 2, the value last granted by the 202, not the 600 first
        // requested.
        assertEquals("2", header(r, "Expires"));
        assertSame(subscriber, await("final")[1]);

        // a 2xx to the ending SUBSCRIBE without Expires starts no refresh
        subscriber.terminate();
        r = peer.next("SUBSCRIBE ", 5000);
        assertEquals("0", header(r, "Expires"));
        peer.send(peer.respond(r, 200, null, peer.contact()));
        await("final");
        // 2.5 s is longer than the earlier 2-second interval, so a refresh timer still running
        // would have shown up here.
        assertNull(peer.next("SUBSCRIBE ", 2500));

        // Probation with retry-after is reported as reason probation and retry 30.
        peerNotify("s2", "t2", 2, "terminated;reason=probation;retry-after=30");
        Object[] t = await("terminated");
        assertSame(subscriber, t[1]);
        assertEquals("probation", t[2].toString());
        assertEquals(30L, t[3]);

        // a new SUBSCRIBE outside the dialog, rejected
        DsSipOutgoingSubscriptionRequest osr = subscriber.reactivate(osi);
        // reactivate only builds the request; start sends it with a new Call-ID and no To tag.
        osr.start();
        r = peer.next("SUBSCRIBE ", 5000);
        assertNotEquals("s2", header(r, "Call-ID"));
        assertFalse(header(r, "To").contains("tag="));
        // A 403 with a tag rejects it, and the rejected callback carries this same request object.
        peer.send(peer.respond(r, 403, "t3"));
        assertSame(osr, await("rejected")[1]);
        assertEquals(403, osr.getFinalResponse().getStatusCode());
        // and a NOTIFY for it finds no pending subscription any more
        String from = header(r, "From");
        // NOTIFY aimed at the rejected request, using its From tag as the To tag; with no pending
        // subscription left the stack answers 481.
        peer.send(peer.request("NOTIFY", ua, header(r, "Call-ID"), "t3",
                               from.substring(from.indexOf("tag=") + 4), 1, peer.contact(),
                               "Event: presence", "Subscription-State: active"));
        assertNotNull(peer.next("SIP/2.0 481", 5000));
    }

    /** A first NOTIFY with no expires: the SUBSCRIBE's Expires holds, not the package's 3600. */
    @Test(timeout = 30000)
    public void firstNotifyWithoutExpiresTakesTheSubscribeExpires() throws Exception
    {
        // Asks for 2 seconds, while presence is registered with 3600.
        String sub = subscribe("s4", 2);
        peerNotify("s4", "t4", 1, "active");
        // -1 marks a Subscription-State without an expires parameter.
        assertEquals(-1L, await("notified")[3]);
        peer.send(peer.respond(sub, 202, "t4", peer.contact(), "Expires: 2"));
        await("accepted");
        // refreshed before the 2 s run out; the Expires 0 of the 200 ends the refreshes
        assertEquals("2", header(resubscribe(0), "Expires"));
        // The 200 to the refresh is reported as a final response.
        await("final");
    }
}
