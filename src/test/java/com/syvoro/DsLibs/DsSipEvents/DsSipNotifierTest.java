/*
 * Drives this stack's notifier side over UDP loopback. A SipPeer sends SUBSCRIBEs, and the
 * subscription manager hands each new request to the queue fed by the new-subscription callbacks.
 * The test then accepts it, sends NOTIFYs and checks what the peer receives. The transaction
 * manager, subscription manager, peer and both queues are shared by every test, so each test uses
 * its own Call-ID (n1 to n5) to keep dialogs apart. setUp must run first, because the event
 * packages, default Contact and callbacks have to be in place before any SUBSCRIBE arrives.
 * Callbacks run on stack threads and reach the test thread only through the blocking queues.
 */
package com.syvoro.DsLibs.DsSipEvents;

import static com.syvoro.DsLibs.DsSipEvents.SipPeer.header;
import static com.syvoro.DsLibs.DsSipEvents.SipPeer.param;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syvoro.DsLibs.DsSipDialog.DsSipDialogDefaults;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogKey;
import com.syvoro.DsLibs.DsSipDialog.DsSipDialogState;
import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipContactHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipExpiresHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This stack's user agent as notifier, against a plain UDP peer as subscriber.
 */
public class DsSipNotifierTest
{
    /**
     * Content type registered for presence and used as the NOTIFY body type; the first test
     * expects it back in Content-Type.
     */
    private static final DsByteString PIDF = new DsByteString("application/pidf+xml");
    private static DsSipTransactionManager tm;
    private static DsSipSubscriptionManager manager;
    private static SipPeer peer;
    private static String ua;
    /**
     * Fed by every overload of the new-subscription callback; accept polls it, and
     * badEventAndIntervalTooBrief expects it to stay empty after both rejected SUBSCRIBEs.
     */
    private static BlockingQueue<DsSipIncomingSubscriptionRequest> requests =
        new LinkedBlockingQueue<DsSipIncomingSubscriptionRequest>();
    /** notifier and expires of each subscribed() callback. */
    private static BlockingQueue<Object[]> subscribed = new LinkedBlockingQueue<Object[]>();

    @BeforeClass
    public static void setUp() throws Exception
    {
        // Port 0 lets the system pick a free port; ua is then built from the port actually bound,
        // and the peer is pointed at that same port.
        tm = new DsSipTransactionManager("127.0.0.1", 0);
        ua = "sip:ua@127.0.0.1:" + tm.getLocalPort();
        // Both packages must be registered before SUBSCRIBEs arrive: an Event the stack does not
        // know draws 489, and the tests rely on presence refusing Expires 30 with 423 while dialog
        // accepts a 2-second subscription.
        DsSipEventPackage.register(new DsSipEventPackage(new DsByteString("presence"), 3600, 60,
                                                         false, PIDF));
        DsSipEventPackage.register(new DsSipEventPackage(new DsByteString("dialog"), 3600, 1,
                                                         false, null));
        // Default Contact for dialogs the stack builds, naming the bound port rather than a fixed
        // one.
        DsSipDialogDefaults.setContactHeader(new DsSipContactHeader(new DsByteString("<" + ua + ">")));
        final DsSipNotifierInterface ni = new DsSipNotifierInterface()
        {
            // Runs for a refresh or unsubscribe of an existing subscription; it must answer the
            // SUBSCRIBE itself, echoing the granted expires, or the peer never gets its 200.
            public void subscribed(DsSipNotifier notifier, DsSipServerTransaction st, long expires)
            {
                try
                {
                    DsSipResponse ok = new DsSipResponse(200, st.getRequest(), null, null, true, false);
                    ok.addHeader(new DsSipExpiresHeader(expires));
                    st.sendResponse(ok);
                }
                catch (Exception e)
                {
                    // A failed send is only printed, so the callback is still recorded and the
                    // missing 200 shows up in the test's own wait on the peer.
                    e.printStackTrace();
                }
                // Queued after the response as notifier then expires, so once a test takes this
                // entry the 200 has already been sent.
                subscribed.add(new Object[] {notifier, Long.valueOf(expires)});
            }
        };
        // All three overloads queue the request the same way, so accept works whichever one the
        // manager calls for a new SUBSCRIBE.
        DsSipNewSubscriptionInterface nsi = new DsSipNewSubscriptionInterface()
        {
            public void subscription(DsSipIncomingSubscriptionRequest request)
            {
                requests.add(request);
            }

            public void subscription(DsSipIncomingSubscriptionRequest r, DsSipSubscribeDialog d)
            {
                requests.add(r);
            }

            public void subscription(DsSipIncomingSubscriptionRequest r, DsSipDialogState s)
            {
                requests.add(r);
            }
        };
        // The factory returns the one shared ni for every notifier, so all subscribed callbacks
        // land in the same queue.
        manager = DsSipSubscriptionManager.getInstance(tm, nsi, new DsSipNotifierInterfaceFactory()
        {
            public DsSipNotifierInterface getInstance()
            {
                return ni;
            }
        });
        peer = new SipPeer(tm.getLocalPort());
    }

    @AfterClass
    public static void tearDown()
    {
        peer.close();
        tm.close();
    }

    /** The peer subscribes (Call-ID callId, From tag callId); the application accepts with 202. */
    private static DsSipSubscribeDialog accept(String callId, String event, int expires)
        throws Exception
    {
        // Out-of-dialog SUBSCRIBE with no To tag and CSeq 1; the peer's Contact given here becomes
        // the target of later NOTIFYs, as the first test checks on the request line.
        peer.send(peer.request("SUBSCRIBE", ua, callId, callId, null, 1, peer.contact(),
                               "Event: " + event, "Expires: " + expires));
        DsSipIncomingSubscriptionRequest isr = requests.poll(5, TimeUnit.SECONDS);
        assertNotNull(isr);
        // The 202's To tag is u plus the Call-ID, e.g. un1 for n1; the peer's in-dialog requests
        // and the NOTIFY From tag must use it.
        DsSipSubscribeDialog dialog = isr.accept(isr.createResponse(202, new DsByteString("u" + callId)));
        String ok = peer.next("SIP/2.0 202", 5000);
        assertNotNull(ok);
        // The 202 must echo the requested Expires unchanged, e.g. 600 or 2.
        assertEquals(String.valueOf(expires), header(ok, "Expires"));
        assertTrue(header(ok, "To").endsWith(";tag=u" + callId));
        return dialog;
    }

    /** @return the next NOTIFY, answered with code */
    private static String notifyAnswered(int code) throws Exception
    {
        String n = peer.next("NOTIFY ", 5000);
        assertNotNull(n);
        // The response copies the NOTIFY's tags, so no To tag is passed; answering 481 here is how
        // the third test ends a subscription.
        peer.send(peer.respond(n, code, null));
        return n;
    }

    @Test(timeout = 30000)
    public void subscribeNotifyRefreshTerminate() throws Exception
    {
        DsSipSubscribeDialog dialog = accept("n1", "presence", 600);
        // The accepted dialog is held by the manager under its key until the subscription ends.
        assertSame(dialog, manager.getDialogs().get(dialog.getKey()));
        DsSipNotifier notifier = dialog.getNotifier();

        notifier.notify(DsSipConstants.BS_ACTIVE, "<p/>".getBytes(), PIDF);
        String n = notifyAnswered(200);
        // The NOTIFY goes to the peer's Contact URI with tags swapped relative to the SUBSCRIBE:
        // From carries the UA tag un1, To the peer tag n1.
        assertTrue(n.startsWith("NOTIFY sip:peer@127.0.0.1:" + peer.port() + " SIP/2.0"));
        assertEquals("n1", header(n, "Call-ID"));
        assertTrue(header(n, "From").endsWith(";tag=un1"));
        assertTrue(header(n, "To").endsWith(";tag=n1"));
        assertEquals("presence", header(n, "Event"));
        assertTrue(header(n, "Subscription-State").startsWith("active;"));
        // Remaining seconds, not the granted 600: the 595 to 600 range allows up to five seconds
        // between the 202 and this NOTIFY.
        long left = param(header(n, "Subscription-State"), "expires");
        assertTrue("expires " + left, left >= 595 && left <= 600);
        assertEquals("application/pidf+xml", header(n, "Content-Type"));
        assertEquals("<p/>", SipPeer.body(n));

        // refresh: the clock restarts and the application hears of it
        peer.send(peer.request("SUBSCRIBE", ua, "n1", "n1", "un1", 2, "Event: presence",
                               "Expires: 1200"));
        // The refresh reaches the subscribed callback with the new value 1200, and that callback
        // has already sent the 200 that peer.next picks up.
        Object[] s = subscribed.poll(5, TimeUnit.SECONDS);
        assertSame(notifier, s[0]);
        assertEquals(1200L, s[1]);
        assertEquals("1200", header(peer.next("SIP/2.0 200", 5000), "Expires"));
        // The clock restarted at 1200, so at least 1195 seconds must remain even after a
        // five-second delay.
        assertTrue(notifier.getSecondsLeft() >= 1195);

        // terminate sends a final NOTIFY with a bare terminated state, ends the notifier and
        // removes the dialog from the manager.
        notifier.terminate();
        n = notifyAnswered(200);
        assertEquals("terminated", header(n, "Subscription-State"));
        assertTrue(notifier.isTerminated());
        assertNull(manager.getDialogs().get(dialog.getKey()));
        // Any notify on a terminated notifier must throw.
        try
        {
            notifier.notify(DsSipConstants.BS_ACTIVE, null, null);
            fail("NOTIFY after terminate");
        }
        catch (Exception expected)
        {
        }
    }

    @Test(timeout = 30000)
    public void badEventAndIntervalTooBrief() throws Exception
    {
        // Unknown Event package: the stack answers 489 without calling the application.
        peer.send(peer.request("SUBSCRIBE", ua, "n2", "n2", null, 1, peer.contact(),
                               "Event: nosuch", "Expires: 600"));
        assertNotNull(peer.next("SIP/2.0 489", 5000));
        // Same Call-ID with CSeq 2; Expires 30 is too short for presence, so the stack answers
        // 423.
        peer.send(peer.request("SUBSCRIBE", ua, "n2", "n2", null, 2, peer.contact(),
                               "Event: presence", "Expires: 30"));
        assertNotNull(peer.next("SIP/2.0 423", 5000));
        assertTrue(requests.isEmpty());
    }

    @Test(timeout = 30000)
    public void expiryUnsubscribeAnd481EndTheSubscription() throws Exception
    {
        // time runs out: final NOTIFY with reason timeout
        DsSipNotifier expiring = accept("n3", "dialog", 2).getNotifier();
        // No notify call is made here: when the 2 seconds run out the stack itself sends the final
        // NOTIFY, well within the 5-second wait.
        String n = notifyAnswered(200);
        assertEquals("terminated;reason=timeout", header(n, "Subscription-State"));
        assertEquals("dialog", header(n, "Event"));
        assertTrue(expiring.isTerminated());

        // a SUBSCRIBE with Expires 0
        DsSipSubscribeDialog dialog = accept("n4", "presence", 600);
        DsSipNotifier unsubscribed = dialog.getNotifier();
        // In-dialog Expires 0 (To tag un4) ends the subscription: the stack sends a terminated
        // NOTIFY, and the callback still sees expires 0 and sends the 200.
        peer.send(peer.request("SUBSCRIBE", ua, "n4", "n4", "un4", 2, "Event: presence",
                               "Expires: 0"));
        assertEquals("terminated", header(notifyAnswered(200), "Subscription-State"));
        Object[] s = subscribed.poll(5, TimeUnit.SECONDS);
        assertSame(unsubscribed, s[0]);
        assertEquals(0L, s[1]);
        assertTrue(unsubscribed.isTerminated());
        assertNotNull(peer.next("SIP/2.0 200", 5000));
        assertNull(manager.getDialogs().get(dialog.getKey()));

        // a 481 to a NOTIFY
        dialog = accept("n5", "presence", 600);
        DsSipNotifier notifier = dialog.getNotifier();
        // A pending NOTIFY still carries an expires parameter, as the check on the answered
        // message shows.
        notifier.notify(DsSipConstants.BS_PENDING, null, null);
        assertTrue(header(notifyAnswered(481), "Subscription-State").startsWith("pending;expires="));
        // The 481 is handled on a stack thread, so termination is polled up to 50 times at 100 ms,
        // five seconds in all.
        for (int i = 0; i < 50 && !notifier.isTerminated(); i++)
            Thread.sleep(100);
        assertTrue(notifier.isTerminated());
        assertNull(manager.getDialogs().get(dialog.getKey()));
    }

    @Test
    public void subscriptionKeyEqualityAndHash()
    {
        DsByteString presence = new DsByteString("presence");
        // k and same have equal parts; other differs only in the third.
        DsSipDialogKey k = new DsSipDialogKey(new DsByteString("c"), new DsByteString("a"),
                                              new DsByteString("b"));
        DsSipDialogKey same = new DsSipDialogKey(new DsByteString("c"), new DsByteString("a"),
                                                 new DsByteString("b"));
        DsSipDialogKey other = new DsSipDialogKey(new DsByteString("c"), new DsByteString("a"),
                                                  new DsByteString("x"));
        DsSipSubscriptionKey key = new DsSipSubscriptionKey(k, presence, null);
        DsSipSubscriptionKey equal = new DsSipSubscriptionKey(same, new DsByteString("presence"),
                                                              DsByteString.BS_EMPTY_STRING);
        // A null id and BS_EMPTY_STRING give equal keys with equal hashes, and the event name is
        // compared by value, not by reference.
        assertEquals(key, equal);
        assertEquals(key.hashCode(), equal.hashCode());
        // A change in any single part, whether the id, the dialog key or the event package, makes
        // the keys unequal.
        assertNotEquals(key, new DsSipSubscriptionKey(k, presence, new DsByteString("7")));
        assertNotEquals(key, new DsSipSubscriptionKey(other, presence, null));
        assertNotEquals(key, new DsSipSubscriptionKey(k, new DsByteString("dialog"), null));
        assertFalse(key.equals(null));
    }
}
