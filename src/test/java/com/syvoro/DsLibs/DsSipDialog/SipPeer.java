/*
 * Test support for both dialog test classes. startStack() builds one transaction manager on an
 * ephemeral loopback port. It also registers app as the invitation manager's application and sets
 * the default Contact and From tag, all held in static fields. Each SipPeer owns a loopback UDP
 * socket: tests write raw SIP with request(), respond() and send(), and read the stack's datagrams
 * with expect(), which drops anything that does not match. The same class implements every
 * dialog-layer callback; each one pushes [name, args...] onto events, which next() pops in arrival
 * order. header() and tag() are simple line and string helpers.
 */
package com.syvoro.DsLibs.DsSipDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.syvoro.DsLibs.DsSipLlApi.DsSipClientTransaction;
import com.syvoro.DsLibs.DsSipLlApi.DsSipClientTransactionInterface;
import com.syvoro.DsLibs.DsSipLlApi.DsSipTransactionManager;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipAckMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipCancelMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipContactHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipInviteMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipParser.DsSipMsgParser;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A plain UDP peer on 127.0.0.1 speaking SIP text to the stack, and the application side: one
 * recorder of every dialog-layer callback, as "name" events with their objects.
 */
class SipPeer implements DsSipInvitationInterface, DsSipInviteDialogInterface,
    DsSipReinvitationInterface, DsSipNewInvitationInterface, DsSipClientTransactionInterface
{
    /**
     * Set by startStack() and shared by every test class that calls it.
     */
    static DsSipTransactionManager tm;
    static int stackPort;
    static SipPeer app;

    DatagramSocket socket;
    int port;
    /**
     * A blocking, thread-safe queue: stack threads add callbacks while the test thread polls.
     */
    BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
    /**
     * Numbers the Call-IDs that invite() makes, so that each call from this peer is distinct.
     */
    private int m_calls;

    /** Starts the stack (T1 100 ms), the invitation manager and a peer. */
    static void startStack() throws Exception
    {
        // Set first, before any stack object is made in this method.
        System.setProperty("com.syvoro.DsLibs.DsSipLlApi.T1", "100");
        // Port 0 lets the system choose a free port, which is read back into stackPort.
        tm = new DsSipTransactionManager("127.0.0.1", 0);
        stackPort = tm.getLocalPort();
        app = new SipPeer();
        // app receives new incoming INVITEs through DsSipNewInvitationInterface.
        DsSipInvitationManager.getInstance(tm, app);
        // The tests compare the stack's Contact against this exact text, port included.
        DsSipDialogDefaults.setContactHeader(new DsSipContactHeader(
            new DsByteString("<sip:stack@127.0.0.1:" + stackPort + ">")));
        // This tag goes on outgoing INVITEs whose From has no tag, such as the ones invite()
        // makes.
        DsSipDialogDefaults.setFromTag(new DsByteString("stk"));
    }

    SipPeer() throws Exception
    {
        // Bound to loopback only, on an ephemeral port.
        socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        port = socket.getLocalPort();
    }

    /** Drops what is left of earlier tests. */
    void clear() throws Exception
    {
        events.clear();
        // Reads until the socket has been silent for 50 ms; expect() sets its own timeout
        // afterwards.
        socket.setSoTimeout(50);
        try {
            while (true)
                socket.receive(new DatagramPacket(new byte[65536], 65536));
        } catch (SocketTimeoutException e) {
        }
    }

    /** @return the next datagram starting with start, skipping others (5 s at most) */
    String expect(String start) throws Exception
    {
        // The empty text matches anything, so only the start is checked.
        return expect(start, "");
    }

    /** @return the next datagram starting with start and holding text, skipping others */
    String expect(String start, String text) throws Exception
    {
        // The overall deadline is 5 s. Each receive waits at most 500 ms, so the loop ends within
        // about 5.5 s. Non-matching datagrams, such as retransmissions, 100s or other requests,
        // are dropped.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            socket.setSoTimeout(500);
            DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
            try {
                socket.receive(p);
            } catch (SocketTimeoutException e) {
                continue;
            }
            String s = new String(p.getData(), 0, p.getLength(), "UTF-8");
            if (s.startsWith(start) && s.contains(text))
                return s;
        }
        // fail() throws, so the return that follows is only there for the compiler.
        fail("nothing starting with " + start);
        return null;
    }

    /** An input of the application that must be refused. */
    interface Input
    {
        /**
         * Declared to throw Exception so that lambdas can call methods that throw checked
         * exceptions.
         */
        void run() throws Exception;
    }

    /** Asserts that the input is refused with a DsSipDialogException. */
    static void refused(Input input) throws Exception
    {
        // Only DsSipDialogException counts as refused; any other exception propagates and fails
        // the test, and a normal return fails it too.
        try {
            input.run();
        } catch (DsSipDialogException e) {
            return;
        }
        fail("input not refused");
    }

    void send(String text) throws Exception
    {
        byte[] b = text.getBytes("UTF-8");
        socket.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), stackPort));
    }

    /** @return the value of the first header of the name, or null */
    static String header(String msg, String name)
    {
        // Matches "Name:" at the start of a line, ignoring case; for example "To: <sip:a>;tag=x"
        // with name "To" gives "<sip:a>;tag=x". Full header names only.
        for (String line : msg.split("\r\n"))
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        return null;
    }

    /** @return the tag parameter of a To or From value, or null */
    static String tag(String value)
    {
        int i = value.indexOf(";tag=");
        return (i < 0) ? null : value.substring(i + 5).split("[;>]")[0];
    }

    /** Answers a request the peer received (a To tag is added when given and missing). */
    void respond(String req, String status, String toTag, String extra) throws Exception
    {
        String to = header(req, "To");
        // An existing tag is kept, so a response to an in-dialog request does not get a second
        // tag.
        if (toTag != null && tag(to) == null)
            to += ";tag=" + toTag;
        StringBuilder b = new StringBuilder("SIP/2.0 " + status + "\r\n");
        // Via and Record-Route lines are copied verbatim and in order, which the stack needs in
        // order to match the response to its transaction.
        for (String line : req.split("\r\n"))
            if (line.startsWith("Via:") || line.startsWith("Record-Route:"))
                b.append(line).append("\r\n");
        // extra goes before Content-Length and must end with CRLF, as contact() does.
        b.append("From: ").append(header(req, "From")).append("\r\nTo: ").append(to)
            .append("\r\nCall-ID: ").append(header(req, "Call-ID")).append("\r\nCSeq: ")
            .append(header(req, "CSeq")).append("\r\n").append(extra == null ? "" : extra)
            .append("Content-Length: 0\r\n\r\n");
        send(b.toString());
    }

    /** Sends a request from the peer; from/to are the values with their tags. */
    String request(String method, String callId, String from, String to, int cseq, String extra)
        throws Exception
    {
        // The branch is built from the Call-ID, method and CSeq; for example "uas1@peer", INVITE
        // and 1 give z9hG4bKuas1@peerINVITE1. A CANCEL or ACK made by editing this text therefore
        // keeps the INVITE's branch.
        String req = method + " sip:stack@127.0.0.1:" + stackPort + " SIP/2.0\r\n"
            + "Via: SIP/2.0/UDP 127.0.0.1:" + port + ";branch=z9hG4bK" + callId + method + cseq + "\r\n"
            + "Max-Forwards: 70\r\nFrom: " + from + "\r\nTo: " + to + "\r\nCall-ID: " + callId
            + "\r\nCSeq: " + cseq + " " + method + "\r\n" + (extra == null ? "" : extra)
            + "Content-Length: 0\r\n\r\n";
        send(req);
        return req;
    }

    /** @return "Contact: <sip:peer@127.0.0.1:port>\r\n" */
    String contact()
    {
        return "Contact: <sip:peer@127.0.0.1:" + port + ">\r\n";
    }

    /** An INVITE from the stack to this peer, parsed from text, with no From tag or Contact. */
    DsSipInviteMessage invite() throws Exception
    {
        String text = "INVITE sip:peer@127.0.0.1:" + port + " SIP/2.0\r\n"
            + "Max-Forwards: 70\r\nFrom: <sip:stack@127.0.0.1>\r\nTo: <sip:peer@127.0.0.1>\r\n"
            + "Call-ID: uac" + (++m_calls) + "-" + port + "@127.0.0.1\r\nCSeq: 1 INVITE\r\n"
            + "Content-Length: 0\r\n\r\n";
        byte[] b = text.getBytes("UTF-8");
        return (DsSipInviteMessage) DsSipMsgParser.parse(b, 0, b.length);
    }

    /** @return the next callback event, checked by name */
    Object[] next(String name) throws Exception
    {
        // Waits at most 5 s. A missing event or a different name fails the test, which keeps the
        // expected callback order strict.
        Object[] e = events.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback, expected " + name, e);
        assertEquals(name, e[0]);
        return e;
    }

    private void on(Object... e)
    {
        events.add(e);
    }

    // DsSipNewInvitationInterface
    public void invitation(DsSipInvitation invitation) { on("invitation", invitation); }

    // DsSipInvitationInterface
    public void cancelled(DsSipInvitation inv, DsSipCancelMessage cancel) { on("cancelled", inv, cancel); }
    /**
     * With an early dialog the dialog is at index 3; the variant without a dialog below is
     * recorded as "proceeding1" so that tests can tell the two apart.
     */
    public void proceeding(DsSipInvitation inv, DsSipResponse r, DsSipInviteDialog d) { on("proceeding", inv, r, d); }
    public void proceeding(DsSipInvitation inv, DsSipResponse r) { on("proceeding1", inv, r); }
    public void accepted(DsSipInvitation inv, DsSipInviteDialog d) { on("accepted", inv, d); }
    public void rejected(DsSipInvitation inv) { on("rejected", inv); }
    public void timeOut(DsSipInvitation inv) { on("timeOut", inv); }
    public void transportError(DsSipInvitation inv) { on("transportError", inv); }

    // DsSipInviteDialogInterface
    public void proceeding(DsSipInviteDialog d, DsSipResponse r) { on("dlgProceeding", d, r); }
    public void accepted(DsSipInviteDialog d, DsSipResponse r) { on("dlgAccepted", d, r); }
    public void ack(DsSipInviteDialog d, DsSipAckMessage ack) { on("dlgAck", d, ack); }
    public void reinvited(DsSipInviteDialog d, DsSipReinvitation r) { on("reinvited", d, r); }
    public void terminated(DsSipInviteDialog d, DsSipRequest bye) { on("terminated", d, bye); }
    public void timeOut(DsSipInviteDialog d) { on("dlgTimeOut", d); }

    // DsSipReinvitationInterface
    public void cancelled(DsSipReinvitation r, DsSipCancelMessage cancel) { on("reCancelled", r); }
    public void ack(DsSipReinvitation r) { on("reAck", r); }
    public void proceeding(DsSipReinvitation r, DsSipResponse resp) { on("reProceeding", r, resp); }
    public void accepted(DsSipReinvitation r) { on("reAccepted", r); }
    public void rejected(DsSipReinvitation r) { on("reRejected", r); }

    // DsSipClientTransactionInterface (a BYE's)
    public void provisionalResponse(DsSipClientTransaction ct, DsSipResponse r) { on("byeProvisional", r); }
    /**
     * Used for the BYE that terminate(null, app) sends; the response is at index 1.
     */
    public void finalResponse(DsSipClientTransaction ct, DsSipResponse r) { on("byeFinal", r); }
    public void timeOut(DsSipClientTransaction ct) { on("byeTimeOut"); }
    public void icmpError(DsSipClientTransaction ct) { on("byeIcmpError"); }
}
