/*
 * Tests re-INVITEs inside a dialog that the peer opened to the stack, set up by call(). A
 * re-INVITE goes each way, and the role and state checks of DsSipReinvitation are tested. The
 * dialog's remote target is checked to follow the Contact of each accepted re-INVITE. Another
 * check is that a re-INVITE arriving while one is pending gets 491, but not after a re-INVITE that
 * was cancelled. Per-class setup and per-test clearing work as in the invitation test.
 */
package com.syvoro.DsLibs.DsSipDialog;

import static com.syvoro.DsLibs.DsSipDialog.SipPeer.app;
import static com.syvoro.DsLibs.DsSipDialog.SipPeer.header;
import static com.syvoro.DsLibs.DsSipDialog.SipPeer.refused;
import static com.syvoro.DsLibs.DsSipDialog.SipPeer.tag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.syvoro.DsLibs.DsSipObject.DsByteString;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Re-INVITEs each way in a call the peer made to the stack, with the re-invitation input checks,
 * 491 for a re-INVITE while another is pending, and none after a cancelled one.
 */
public class DsSipReinvitationTest
{
    private static SipPeer peer;

    @BeforeClass
    public static void setUp() throws Exception
    {
        SipPeer.startStack();
        peer = new SipPeer();
    }

    @AfterClass
    public static void tearDown()
    {
        SipPeer.tm.close();
        peer.socket.close();
    }

    @Before
    public void clear() throws Exception
    {
        peer.clear();
        app.clear();
    }

    /** The peer calls the stack, which accepts with To tag toTag; the ACK completes the call. */
    private static DsSipInviteDialog call(String callId, String from, String toTag) throws Exception
    {
        // The INVITE uses CSeq 1 and the peer's Contact; the stack accepts it directly, with no
        // provisional response.
        peer.request("INVITE", callId, from, "<sip:stack@127.0.0.1>", 1, peer.contact());
        DsSipInvitation inv = (DsSipInvitation) app.next("invitation")[1];
        inv.setInterfaces(app, app, app);
        DsSipInviteDialog dialog = inv.accept(inv.createResponse(200, new DsByteString(toTag), null));
        peer.expect("SIP/2.0 200");
        peer.request("ACK", callId, from, "<sip:stack@127.0.0.1>;tag=" + toTag, 1, null);
        // Waits for dlgAck so that the dialog is confirmed before the caller sends re-INVITEs.
        app.next("dlgAck");
        return dialog;
    }

    @Test
    public void reinviteEachWay() throws Exception
    {
        // to already holds the stack's tag sr1, which every in-dialog request from the peer needs.
        String callId = "re1@peer", from = "<sip:peer@127.0.0.1>;tag=pr1", to = "<sip:stack@127.0.0.1>;tag=sr1";
        DsSipInviteDialog dialog = call(callId, from, "sr1");

        // incoming re-INVITE with a new Contact
        String port = ":" + peer.port;
        // CSeq 2 is one past the peer's INVITE. The new Contact peer2 should become the remote
        // target once the re-INVITE completes.
        peer.request("INVITE", callId, from, to, 2, "Contact: <sip:peer2@127.0.0.1" + port + ">\r\n");
        Object[] e = app.next("reinvited");
        assertSame(dialog, e[1]);
        DsSipReinvitation uas = (DsSipReinvitation) e[2];
        // Cancelling and ACKing belong to the sending side, so both are refused on an incoming
        // re-INVITE.
        refused(() -> uas.createCancel());
        refused(() -> uas.sendAck(null));
        uas.start();
        refused(() -> uas.start());
        // The 200's Contact comes from the defaults that startStack set.
        uas.answer(uas.createResponse(200, null, null, null));
        String ok = peer.expect("SIP/2.0 200", "2 INVITE");
        assertEquals("<sip:stack@127.0.0.1:" + SipPeer.stackPort + ">", header(ok, "Contact"));
        refused(() -> uas.answer(null));
        peer.request("ACK", callId, from, to, 2, null);
        assertSame(uas, app.next("reAck")[1]);
        // After the ACK the remote target is the Contact of the re-INVITE.
        assertEquals("sip:peer2@127.0.0.1" + port, dialog.getDialogState().getRemoteTarget().toString());

        // outgoing re-INVITE; a re-INVITE from the peer meanwhile gets 491
        DsSipReinvitation uac = dialog.reinvite(null);
        refused(() -> uac.createResponse(200, null, null, null));
        refused(() -> uac.answer(null));
        refused(() -> uac.createCancel());
        // A second outgoing re-INVITE is refused while this one is pending.
        refused(() -> dialog.reinvite(null));
        uac.start();
        String reinvite = peer.expect("INVITE sip:peer2@127.0.0.1" + port);
        // The stack's own CSeq count in this dialog starts at 1, apart from the peer's 1 to 3.
        // From carries the stack's tag sr1 and To carries the peer's tag pr1.
        assertEquals("1 INVITE", header(reinvite, "CSeq"));
        assertEquals("sr1", tag(header(reinvite, "From")));
        assertEquals("pr1", tag(header(reinvite, "To")));
        assertNotNull(header(reinvite, "Contact"));
        // The peer's re-INVITE crosses the stack's pending one, so it is answered 491.
        peer.request("INVITE", callId, from, to, 3, peer.contact());
        peer.expect("SIP/2.0 491", "3 INVITE");
        // The 200's Contact peer3 becomes the new remote target, used by the ACK and the later
        // BYE.
        peer.respond(reinvite, "200 OK", null, "Contact: <sip:peer3@127.0.0.1" + port + ">\r\n");
        assertSame(uac, app.next("reAccepted")[1]);
        uac.sendAck(null);
        assertEquals("1 ACK", header(peer.expect("ACK sip:peer3@127.0.0.1" + port), "CSeq"));
        refused(() -> uac.sendAck(null));
        assertEquals("sip:peer3@127.0.0.1" + port, dialog.getDialogState().getRemoteTarget().toString());

        // the dialog goes on: BYE to the new target
        dialog.terminate(null);
        String bye = peer.expect("BYE sip:peer3@127.0.0.1" + port);
        // CSeq 2 follows the stack's re-INVITE, which used 1.
        assertEquals("2 BYE", header(bye, "CSeq"));
        peer.respond(bye, "200 OK", null, null);
    }

    /** The peer cancels its re-INVITE and ACKs the 487; its next re-INVITE is not answered 491. */
    @Test
    public void reinviteAfterCancel() throws Exception
    {
        String callId = "re2@peer", from = "<sip:peer@127.0.0.1>;tag=pr2", to = "<sip:stack@127.0.0.1>;tag=sr2";
        call(callId, from, "sr2");
        // The text is kept so that the CANCEL and ACK can be built from it with the same branch.
        String reinvite = peer.request("INVITE", callId, from, to, 2, peer.contact());
        DsSipReinvitation cancelled = (DsSipReinvitation) app.next("reinvited")[2];
        // The re-INVITE is started before the CANCEL arrives.
        cancelled.start();
        peer.send(reinvite.replaceFirst("^INVITE", "CANCEL").replace("2 INVITE", "2 CANCEL"));
        peer.expect("SIP/2.0 200", "2 CANCEL");
        peer.expect("SIP/2.0 487", "2 INVITE");
        assertSame(cancelled, app.next("reCancelled")[1]);
        // to already carries sr2, so only the method and the CSeq change.
        peer.send(reinvite.replaceFirst("^INVITE", "ACK").replace("2 INVITE", "2 ACK"));
        // Gives the stack time to take the ACK before the next re-INVITE.
        Thread.sleep(200);

        // It is reported as reinvited rather than answered 491, so the cancelled re-INVITE no
        // longer counts as pending.
        peer.request("INVITE", callId, from, to, 3, peer.contact());
        DsSipReinvitation uas = (DsSipReinvitation) app.next("reinvited")[2];
        uas.start();
        uas.answer(uas.createResponse(200, null, null, null));
        peer.expect("SIP/2.0 200", "3 INVITE");
        peer.request("ACK", callId, from, to, 3, null);
        assertSame(uas, app.next("reAck")[1]);
    }
}
