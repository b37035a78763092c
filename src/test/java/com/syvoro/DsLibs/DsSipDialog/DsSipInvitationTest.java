/*
 * Drives the invitation layer end to end. Each test writes or reads SIP text through the peer's
 * UDP socket and takes the stack's callbacks from the shared recorder app, in the order they
 * arrive. Event arrays hold the callback name at index 0 and its arguments from index 1. The
 * stack, peer and recorder are built once for the class and shared by every test. Tests check what
 * goes on the wire (tags, CSeq, Request-URI, Contact) and the dialog table, and use refused() for
 * inputs that must fail with DsSipDialogException.
 */
package com.syvoro.DsLibs.DsSipDialog;

import static com.syvoro.DsLibs.DsSipDialog.SipPeer.app;
import static com.syvoro.DsLibs.DsSipDialog.SipPeer.header;
import static com.syvoro.DsLibs.DsSipDialog.SipPeer.refused;
import static com.syvoro.DsLibs.DsSipDialog.SipPeer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Invitations of both roles against a plain UDP peer: calls, rejection, CANCEL, input checks,
 * and 481 for a tagged request matching no dialog.
 */
public class DsSipInvitationTest
{
    private static SipPeer peer;
    /**
     * Fetched while the class initializes, before setUp starts the stack; tests use it to check
     * that a dialog is registered while live and removed once it ends.
     */
    private static DsSipDialogTable table = DsSipInvitationManager.getDialogTable();

    @BeforeClass
    public static void setUp() throws Exception
    {
        SipPeer.startStack();
        peer = new SipPeer();
    }

    @AfterClass
    public static void tearDown()
    {
        // The manager is closed before the peer socket; both are opened once per class.
        SipPeer.tm.close();
        peer.socket.close();
    }

    @Before
    public void clear() throws Exception
    {
        // Drains datagrams and callbacks left by an earlier test so that expect() and next()
        // cannot match them here.
        peer.clear();
        app.clear();
    }

    /** INVITE, 180 with tag, 200, ACK from the dialog, BYE, 200. */
    @Test
    public void uacCall() throws Exception
    {
        DsSipInvitation inv = new DsSipInvitation(peer.invite(), app, app, app);
        inv.start();
        // peer.invite() carries no From tag and no Contact, so "stk" and the Contact come from the
        // defaults that startStack set.
        String invite = peer.expect("INVITE ");
        assertEquals("stk", tag(header(invite, "From")));
        assertNotNull(header(invite, "Contact"));
        // A 180 with To tag p1 and a Contact makes an early dialog; the three-argument proceeding
        // callback carries it at index 3.
        peer.respond(invite, "180 Ringing", "p1", peer.contact());
        DsSipInviteDialog dialog = (DsSipInviteDialog) app.next("proceeding")[3];
        assertSame(dialog, table.get(dialog.getKey()));
        assertEquals(DsSipDialogState.STATE_EARLY, dialog.getDialogState().getState());
        assertNull(dialog.getFinalResponse());

        // The 200 carries the same tag p1, so it confirms the dialog already made rather than a
        // new one.
        peer.respond(invite, "200 OK", "p1", peer.contact());
        assertSame(dialog, app.next("dlgAccepted")[1]);
        assertEquals(DsSipDialogState.STATE_CONFIRMED, dialog.getDialogState().getState());
        // The ACK goes to the Contact from the responses and keeps the INVITE's CSeq number, 1.
        dialog.sendAck(null);
        String ack = peer.expect("ACK sip:peer@127.0.0.1:" + peer.port);
        assertEquals("1 ACK", header(ack, "CSeq"));
        assertEquals("p1", tag(header(ack, "To")));

        // app is also the BYE's client transaction interface, so the 200 to the BYE comes back as
        // "byeFinal"; the BYE takes CSeq 2, one past the INVITE.
        dialog.terminate(null, app);
        String bye = peer.expect("BYE sip:peer@127.0.0.1:" + peer.port);
        assertEquals("2 BYE", header(bye, "CSeq"));
        assertEquals("stk", tag(header(bye, "From")));
        assertEquals("p1", tag(header(bye, "To")));
        assertEquals(header(invite, "Call-ID"), header(bye, "Call-ID"));
        peer.respond(bye, "200 OK", null, null);
        assertEquals(200, ((DsSipResponse) app.next("byeFinal")[1]).getStatusCode());
        // After the BYE's 200 the dialog is gone from both the table and the DsSipDialogState
        // registry.
        assertNull(table.get(dialog.getKey()));
        assertNull(DsSipDialogState.get(dialog.getKey()));
        // Waits briefly so that any late, unexpected callback would show up in events.
        Thread.sleep(200);
        assertTrue(app.events.isEmpty());
    }

    /** A 486 is ACKed by the stack and reported as rejected. */
    @Test
    public void uacRejected() throws Exception
    {
        DsSipInvitation inv = new DsSipInvitation(peer.invite(), app, app, app);
        inv.start();
        String invite = peer.expect("INVITE ");
        // No 2xx, so the stack sends the ACK itself, with the 486's To tag p2 and no call to
        // sendAck().
        peer.respond(invite, "486 Busy Here", "p2", null);
        String ack = peer.expect("ACK ");
        assertEquals("1 ACK", header(ack, "CSeq"));
        assertEquals("p2", tag(header(ack, "To")));
        assertSame(inv, app.next("rejected")[1]);
        assertEquals(486, inv.getFinalResponse().getStatusCode());
        refused(() -> inv.start());
    }

    /**
     * hangup() after a 2xx with no 1xx before: ACK and BYE; before any 1xx: the CANCEL goes with
     * the first 1xx; in an early dialog: CANCEL and BYE, and a 2xx arriving after is ACKed and
     * ended with BYE.
     */
    @Test
    public void uacHangup() throws Exception
    {
        // A 200 with no 1xx before it: the dialog first appears in accepted, at index 2.
        DsSipInvitation inv = new DsSipInvitation(peer.invite(), app, app, app);
        inv.start();
        String invite = peer.expect("INVITE ");
        peer.respond(invite, "200 OK", "p4", peer.contact());
        Object[] e = app.next("accepted");
        DsSipInviteDialog dialog = (DsSipInviteDialog) e[2];
        assertEquals(200, dialog.getFinalResponse().getStatusCode());
        // The application never ACKed, so hangup() sends the ACK before the BYE.
        inv.hangup();
        assertEquals("1 ACK", header(peer.expect("ACK "), "CSeq"));
        // Matching on "2 BYE" skips any retransmitted 200 or ACK.
        peer.respond(peer.expect("BYE ", "2 BYE"), "200 OK", null, null);
        assertNull(table.get(dialog.getKey()));
        refused(() -> inv.hangup());

        // hangup() before any response; the CANCEL does not show until the peer sends a
        // provisional response.
        DsSipInvitation pending = new DsSipInvitation(peer.invite(), app, app, app);
        pending.start();
        invite = peer.expect("INVITE ");
        pending.hangup();
        peer.respond(invite, "180 Ringing", null, null);
        peer.respond(peer.expect("CANCEL "), "200 OK", null, null);
        // The 487 ends the INVITE and is ACKed by the stack.
        peer.respond(invite, "487 Request Terminated", "p6", null);
        peer.expect("ACK ");

        // hangup() before any response, then a 200 that crosses it: the call is ACKed and then
        // ended with a BYE.
        DsSipInvitation crossed = new DsSipInvitation(peer.invite(), app, app, app);
        crossed.start();
        invite = peer.expect("INVITE ");
        crossed.hangup();
        String late = "sip:late@127.0.0.1:" + peer.port;
        // The 200's Contact becomes the remote target, so the ACK and BYE go to sip:late rather
        // than to the INVITE's URI.
        peer.respond(invite, "200 OK", "p8", "Contact: <" + late + ">\r\n");
        assertEquals("1 ACK", header(peer.expect("ACK " + late), "CSeq"));
        String bye = peer.expect("BYE ", "2 BYE");
        // The trailing space checks that the Request-URI is exactly the late target and not just a
        // prefix of it.
        assertTrue(bye.startsWith("BYE " + late + " "));
        assertEquals("p8", tag(header(bye, "To")));
        peer.respond(bye, "200 OK", null, null);

        // An early dialog with tag p7: hangup() sends a CANCEL and an in-dialog BYE (CSeq 2). The
        // 200 that still arrives is ACKed with CSeq 1 and ended by a second BYE with CSeq 3.
        DsSipInvitation ringing = new DsSipInvitation(peer.invite(), app, app, app);
        ringing.start();
        invite = peer.expect("INVITE ");
        peer.respond(invite, "180 Ringing", "p7", peer.contact());
        app.next("proceeding");
        ringing.hangup();
        peer.respond(peer.expect("CANCEL "), "200 OK", null, null);
        peer.respond(peer.expect("BYE ", "2 BYE"), "200 OK", null, null);
        peer.respond(invite, "200 OK", "p7", peer.contact());
        assertEquals("1 ACK", header(peer.expect("ACK sip:peer@127.0.0.1:" + peer.port), "CSeq"));
        peer.respond(peer.expect("BYE ", "3 BYE"), "200 OK", null, null);
    }

    /** After a 407 the reinitialized invitation sends the INVITE again with the next CSeq. */
    @Test
    public void uacReinitialize() throws Exception
    {
        DsSipInvitation inv = new DsSipInvitation(peer.invite(), app, app, app);
        inv.start();
        String invite = peer.expect("INVITE ");
        peer.respond(invite, "407 Proxy Authentication Required", "p5", null);
        peer.expect("ACK ");
        app.next("rejected");
        // The new invitation keeps the Call-ID and moves the CSeq on, to 2.
        DsSipInvitation again = inv.reinitialize(true, null, null, null);
        again.start();
        String invite2 = peer.expect("INVITE ", "2 INVITE");
        assertEquals(header(invite, "Call-ID"), header(invite2, "Call-ID"));
        // end the call
        peer.respond(invite2, "486 Busy Here", "p5", null);
        app.next("rejected");
    }

    /** CANCEL after a tagged 180: the INVITE gets 487, which is ACKed; the early dialog ends. */
    @Test
    public void uacCancel() throws Exception
    {
        DsSipInvitation inv = new DsSipInvitation(peer.invite(), app, app, app);
        // A CANCEL is refused before the INVITE is sent.
        refused(() -> inv.createCancel());
        inv.start();
        String invite = peer.expect("INVITE ");
        peer.respond(invite, "180 Ringing", "p3", peer.contact());
        DsSipInviteDialog dialog = (DsSipInviteDialog) app.next("proceeding")[3];
        // The CANCEL keeps the INVITE's CSeq number, 1.
        inv.cancel(null);
        String cancel = peer.expect("CANCEL ");
        assertEquals("1 CANCEL", header(cancel, "CSeq"));
        peer.respond(cancel, "200 OK", null, null);
        // The stack ACKs the 487, reports rejected and removes the early dialog from the table.
        peer.respond(invite, "487 Request Terminated", "p3", null);
        peer.expect("ACK ");
        app.next("rejected");
        assertNull(table.get(dialog.getKey()));
        // A second cancel() is refused once the INVITE has its final response.
        refused(() -> inv.cancel(null));
    }

    /** INVITE in, proceed 180, accept 200, ACK in, BYE in answered 200. */
    @Test
    public void uasCall() throws Exception
    {
        String from = "<sip:peer@127.0.0.1>;tag=pu1", to = "<sip:stack@127.0.0.1>";
        // The stack answers the new INVITE with 100 on its own, before the application sees it.
        peer.request("INVITE", "uas1@peer", from, to, 1, peer.contact());
        peer.expect("SIP/2.0 100");
        // The new invitation arrives through DsSipNewInvitationInterface; setInterfaces routes its
        // later callbacks to the recorder.
        DsSipInvitation inv = (DsSipInvitation) app.next("invitation")[1];
        inv.setInterfaces(app, app, app);
        // A 180 made with a null tag gives no early dialog, so proceed() returns null and the 180
        // has no To tag.
        assertNull(inv.proceed(inv.createResponse(180, null)));
        assertNull(tag(header(peer.expect("SIP/2.0 180"), "To")));
        // The tag given to createResponse becomes the To tag of the 200 and identifies the dialog.
        DsSipInviteDialog dialog = inv.accept(inv.createResponse(200, new DsByteString("su1"), null));
        String ok = peer.expect("SIP/2.0 200");
        assertEquals("su1", tag(header(ok, "To")));
        assertEquals("<sip:stack@127.0.0.1:" + SipPeer.stackPort + ">", header(ok, "Contact"));
        assertSame(dialog, table.get(dialog.getKey()));

        // The ACK must carry To tag su1 to match the dialog; it is reported as dlgAck.
        peer.request("ACK", "uas1@peer", from, to + ";tag=su1", 1, null);
        assertSame(dialog, app.next("dlgAck")[1]);
        peer.request("BYE", "uas1@peer", from, to + ";tag=su1", 2, null);
        peer.expect("SIP/2.0 200", "2 BYE");
        assertSame(dialog, app.next("terminated")[1]);
        assertNull(table.get(dialog.getKey()));
    }

    /** Inputs refused for the wrong role or state; a CANCEL reaches cancelled. */
    @Test
    public void inputChecks() throws Exception
    {
        // An outgoing invitation that has not been started refuses every UAS input, and also
        // refuses cancel().
        DsSipInvitation uac = new DsSipInvitation(peer.invite(), app, app, app);
        refused(() -> uac.createResponse(180, null));
        refused(() -> uac.proceed(null));
        refused(() -> uac.accept(null));
        refused(() -> uac.reject(486));
        refused(() -> uac.setInterfaces(app, app, app));
        refused(() -> uac.cancel(null));

        String from = "<sip:peer@127.0.0.1>;tag=pu2", to = "<sip:stack@127.0.0.1>";
        // The request text is kept so that the CANCEL and ACK below can be built from it with the
        // same Via branch and headers.
        String req = peer.request("INVITE", "uas2@peer", from, to, 1, peer.contact());
        DsSipInvitation uas = (DsSipInvitation) app.next("invitation")[1];
        uas.setInterfaces(app, app, app);
        // The incoming invitation refuses every UAC input.
        refused(() -> uas.start());
        refused(() -> uas.createCancel());
        refused(() -> uas.reinitialize(true, null, null, null));
        refused(() -> uas.hangup());
        // A 183 with tag su2 makes an early dialog, which is registered in the table.
        DsSipInviteDialog early = uas.proceed(uas.createResponse(183, new DsByteString("su2")));
        assertNotNull(early);
        assertSame(early, table.get(early.getKey()));
        refused(() -> uas.accept(uas.createResponse(200, null, null)));
        refused(() -> uas.reject(486));

        // Only the method and the CSeq method change, so the CANCEL matches the INVITE's
        // transaction. The stack answers it 200 and then answers the INVITE 487 with the early
        // dialog's tag su2.
        peer.send(req.replaceFirst("^INVITE", "CANCEL").replace("1 INVITE", "1 CANCEL"));
        peer.expect("SIP/2.0 200", "CANCEL");
        String busy = peer.expect("SIP/2.0 487");
        assertEquals("su2", tag(header(busy, "To")));
        assertSame(uas, app.next("cancelled")[1]);
        // The ACK to the 487 needs To tag su2, which the original To lacks.
        peer.send(req.replaceFirst("^INVITE", "ACK").replace("1 INVITE", "1 ACK").replace(to, to + ";tag=su2"));
        // Once cancelled and ACKed, the early dialog is gone and further proceed() calls are
        // refused.
        assertNull(table.get(early.getKey()));
        refused(() -> uas.proceed(null));
        Thread.sleep(200);
        assertTrue(app.events.isEmpty());
    }

    /** A BYE with a To tag matching no dialog gets 481. */
    @Test
    public void noDialog481() throws Exception
    {
        // The Call-ID none@peer matches no dialog, and the To tag marks the BYE as in-dialog, so
        // the stack answers 481.
        peer.request("BYE", "none@peer", "<sip:peer@127.0.0.1>;tag=x1", "<sip:stack@127.0.0.1>;tag=y1", 5, null);
        peer.expect("SIP/2.0 481");
    }
}
