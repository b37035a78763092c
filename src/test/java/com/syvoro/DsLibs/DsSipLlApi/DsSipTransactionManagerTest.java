package com.syvoro.DsLibs.DsSipLlApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipAckMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipCancelMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipParser.DsSipMsgParser;
import com.syvoro.DsLibs.DsUtil.DsConfigManager;
import com.syvoro.DsLibs.DsUtil.DsUtilTest;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The transaction layer against a plain UDP peer on 127.0.0.1 speaking SIP text, with T1 = 50 ms.
 */
public class DsSipTransactionManagerTest
{
  /**
   * Created once in setUp and closed in tearDown; every test, and the child JVM's main, use this
   * single instance.
   */
  private static DsSipTransactionManager tm;
  /**
   * The remote party; its timeout is 3 s during tests, so a recv() that gets nothing fails the
   * test rather than blocking forever.
   */
  private static DatagramSocket peer;
  /**
   * The port the stack listens on; send() addresses every datagram here, and outgoing() puts it
   * into the stack's Contact.
   */
  private static int port;
  private static int callCount;
  /** Events of the callbacks, as "name code" strings. */
  private static BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

  @BeforeClass
  public static void setUp() throws Exception
  {
    // With T1 = 50 ms the 64*T1 transaction timeout is 3200 ms, short enough for the waits in
    // these tests.
    System.setProperty("com.syvoro.DsLibs.DsSipLlApi.T1", "50");
    System.setProperty("com.syvoro.DsLibs.DsSipLlApi.dataiThreads", "2");
    System.setProperty("com.syvoro.DsLibs.DsSipLlApi.ctCallbackThreads", "2");
    System.setProperty("com.syvoro.DsLibs.DsSipLlApi.stCallbackThreads", "2");
    // Port 0 lets the system choose a free port, which is then held busy for the bind check below.
    peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
    peer.setSoTimeout(3000);
    // on a busy port the constructor throws having started no thread
    try
      {
        // Binding the peer's own port must throw BindException; reaching the next line means the
        // bind succeeded and fails the setup.
        new DsSipTransactionManager("127.0.0.1", peer.getLocalPort());
        throw new AssertionError("bound a busy port");
      }
    catch (BindException e)
      {
      }
    // No thread name may start with "DATAI.", so the failed constructor must have left nothing
    // running.
    for (Thread t : Thread.getAllStackTraces().keySet())
      assertTrue(t.getName(), !t.getName().startsWith("DATAI."));
    // Port 0 again; the port actually bound is read back with getLocalPort.
    tm = new DsSipTransactionManager("127.0.0.1", 0);
    port = tm.getLocalPort();
    tm.setRequestInterface(new Server(), "OPTIONS");
    tm.setRequestInterface(new Server(), "INVITE");
  }

  @AfterClass
  public static void tearDown()
  {
    tm.close();
    peer.close();
  }

  @Before
  public void clear() throws Exception
  {
    events.clear();
    // Receives with a 50 ms timeout until one expires, discarding retransmissions left over from
    // the previous test, then restores the 3 s timeout.
    peer.setSoTimeout(50);
    try
      {
        while (true)
          recv();
      }
    catch (SocketTimeoutException e)
      {
      }
    peer.setSoTimeout(3000);
  }

  // ------------------------------------------------------------ peer helpers

  private static String recv() throws Exception
  {
    // 65536 bytes is more than the largest UDP payload, so no datagram is cut short.
    byte[] buf = new byte[65536];
    DatagramPacket p = new DatagramPacket(buf, buf.length);
    peer.receive(p);
    return new String(buf, 0, p.getLength(), "UTF-8");
  }

  /** @return the next datagram starting with start, skipping others */
  private static String recv(String start) throws Exception
  {
    // Datagrams that do not match, such as retransmitted responses, are dropped; a
    // SocketTimeoutException ends the loop if no match arrives within the socket timeout.
    while (true)
      {
        String s = recv();
        if (s.startsWith(start))
          return s;
      }
  }

  private static void send(String text) throws Exception
  {
    byte[] b = text.getBytes("UTF-8");
    peer.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
  }

  private static String header(String msg, String name)
  {
    // Returns the whole first line whose name matches, including the name, e.g. "Via: SIP/2.0/UDP
    // ...", or null when none does; compact names such as "v:" are not matched.
    for (String line : msg.split("\r\n"))
      if (line.startsWith(name + ":"))
        return line;
    return null;
  }

  /** A response of the peer to a request it received. */
  private static String response(String req, String status, String toTag)
  {
    String to = header(req, "To") + (toTag == null ? "" : ";tag=" + toTag);
    // Via, From, Call-ID and CSeq are copied from the request, so the stack can match the response
    // to the transaction that sent it.
    return "SIP/2.0 " + status + "\r\n" + header(req, "Via") + "\r\n" + header(req, "From")
        + "\r\n" + to + "\r\n" + header(req, "Call-ID") + "\r\n" + header(req, "CSeq")
        + "\r\nContact: <sip:peer@127.0.0.1:" + peer.getLocalPort() + ">\r\nContent-Length: 0\r\n\r\n";
  }

  /** A request of the peer to the stack. */
  private static String request(String method, String branch, String callId, String cseqMethod)
  {
    // Branch, Call-ID and CSeq method are parameters so a test can send a retransmission (same
    // branch), an ACK or CANCEL that matches an earlier INVITE, or an unrelated request.
    return method + " sip:ua@127.0.0.1:" + port + " SIP/2.0\r\n"
        + "Via: SIP/2.0/UDP 127.0.0.1:" + peer.getLocalPort() + ";branch=" + branch + "\r\n"
        + "From: <sip:peer@127.0.0.1>;tag=pt1\r\nTo: <sip:ua@127.0.0.1>\r\n"
        + "Call-ID: " + callId + "\r\nCSeq: 1 " + cseqMethod + "\r\nMax-Forwards: 70\r\n"
        + "Contact: <sip:peer@127.0.0.1:" + peer.getLocalPort() + ">\r\nContent-Length: 0\r\n\r\n";
  }

  /** A request of the stack, parsed from text. */
  private static DsSipRequest outgoing(String method, String target) throws Exception
  {
    // There is no Via line: inviteGets180Then200AndAcksWhereAsked expects the stack to add one
    // with its own port and a z9hG4bK branch.
    String text = method + " " + target + " SIP/2.0\r\n"
        + "From: <sip:ua@127.0.0.1>;tag=ua1\r\nTo: <sip:peer@127.0.0.1>\r\n"
        + "Call-ID: call-" + (++callCount) + "@127.0.0.1\r\nCSeq: 1 " + method + "\r\n"
        + "Max-Forwards: 70\r\nContact: <sip:ua@127.0.0.1:" + port + ">\r\n\r\n";
    byte[] b = text.getBytes("UTF-8");
    return (DsSipRequest) DsSipMsgParser.parse(b, 0, b.length);
  }

  private static String peerUri()
  {
    return "sip:peer@127.0.0.1:" + peer.getLocalPort();
  }

  private static Object next() throws Exception
  {
    // Waits up to 5 s, so a callback that never comes fails with "no callback".
    Object o = events.poll(5, TimeUnit.SECONDS);
    assertNotNull("no callback", o);
    return o;
  }

  // ------------------------------------------------------------ recording interfaces

  private static class Client implements DsSipMFRClientTransactionInterface
  {
    public void provisionalResponse(DsSipClientTransaction ct, DsSipResponse r)
    {
      events.add("provisional " + r.getStatusCode());
    }

    public void finalResponse(DsSipClientTransaction ct, DsSipResponse r)
    {
      // Two entries per final response, the status string and then the transaction, so tests call
      // next() twice.
      events.add("final " + r.getStatusCode());
      events.add(ct);
    }

    public void multipleFinalResponse(DsSipClientTransaction orig, DsSipClientTransaction sec,
        DsSipResponse r)
    {
      // Three entries: the second response's To tag, the original transaction, then the new one.
      events.add("multiple " + r.getToTag());
      events.add(orig);
      events.add(sec);
    }

    public void timeOut(DsSipClientTransaction ct)
    {
      events.add("timeOut");
    }

    public void icmpError(DsSipClientTransaction ct)
    {
      events.add("icmpError");
    }
  }

  /** Answers INVITEs (100, then interface), OPTIONS 200. */
  private static class Server implements DsSipRequestInterface, DsSipServerTransactionInterface
  {
    public void request(DsSipServerTransaction st)
    {
      // Queues "request METHOD" first. OPTIONS is answered with 200 at once. Any other method is
      // started, gets this object as its interface, and is then queued so the test can answer it.
      events.add("request " + st.getRequest().getMethod());
      try
        {
          if (st.getRequest().getMethod().toString().equals("OPTIONS"))
            {
              st.sendResponse(200);
              return;
            }
          st.start();
          st.setInterface(this);
          events.add(st);
        }
      catch (Exception e)
        {
          // Exceptions are queued as strings, so they show up as an unexpected entry at next().
          events.add(e.toString());
        }
    }

    public void ack(DsSipServerTransaction st, DsSipAckMessage ack)
    {
      events.add("ack");
    }

    public void cancel(DsSipServerTransaction st, DsSipCancelMessage cancel)
    {
      events.add("cancel");
    }

    public void timeOut(DsSipServerTransaction st)
    {
      events.add("server timeOut");
    }

    public void icmpError(DsSipServerTransaction st)
    {
      events.add("server icmpError");
    }
  }

  // ------------------------------------------------------------ client transactions

  @Test
  public void inviteGets180Then200AndAcksWhereAsked() throws Exception
  {
    // The peer's URI is the target, so the INVITE reaches the peer socket.
    DsSipClientTransaction ct = tm.startClientTransaction(outgoing("INVITE", peerUri()), null,
        new Client());
    String invite = recv("INVITE ");
    assertTrue(header(invite, "Via"), header(invite, "Via").contains(
        "127.0.0.1:" + port + ";branch=z9hG4bK"));
    // The 180 and 200 are sent back to back; the callbacks must still come in that order.
    send(response(invite, "180 Ringing", "p1"));
    send(response(invite, "200 OK", "p1"));
    assertEquals("provisional 180", next());
    assertEquals("final 200", next());
    assertSame(ct, next());
    // An ACK for a 2xx is a new request: it goes to the peer's URI, has CSeq "1 ACK", and carries
    // a Via that differs from the INVITE's.
    ct.ack(null);
    String ack = recv("ACK ");
    assertTrue(ack, ack.startsWith("ACK " + peerUri() + " SIP/2.0"));
    assertTrue(ack, header(ack, "CSeq").endsWith("1 ACK"));
    assertTrue(!header(ack, "Via").equals(header(invite, "Via")));
    // a retransmitted 200 is answered with the same ACK, not handed up again
    send(response(invite, "200 OK", "p1"));
    // The retransmitted 200 draws an ACK identical byte for byte to the first, and no new callback
    // arrives within 200 ms.
    assertEquals(ack, recv("ACK "));
    assertNull(events.poll(200, TimeUnit.MILLISECONDS));
  }

  @Test
  public void unansweredRequestRetransmitsThenTimesOut() throws Exception
  {
    // Expects the first OPTIONS plus two identical retransmissions, then timeOut no earlier than
    // 64*50 = 3200 ms less 100 ms of slack, and under 8 s.
    long start = System.currentTimeMillis();
    tm.startClientTransaction(outgoing("OPTIONS", peerUri()), null, new Client());
    String first = recv("OPTIONS ");
    assertEquals(first, recv("OPTIONS "));
    assertEquals(first, recv("OPTIONS "));
    assertEquals("timeOut", next());
    long took = System.currentTimeMillis() - start;
    assertTrue("took " + took, took >= 64 * 50 - 100 && took < 8000);
  }

  @Test
  public void unsendableDestinationGivesIcmpError() throws Exception
  {
    // createClientTransaction alone sends nothing, as the empty poll shows; once started, the send
    // to port 0 is reported as icmpError.
    DsSipClientTransaction ct = tm.createClientTransaction(
        outgoing("OPTIONS", "sip:nobody@127.0.0.1:0"), null, new Client());
    assertNull(events.poll(100, TimeUnit.MILLISECONDS)); // nothing before start
    ct.start();
    assertEquals("icmpError", next());
  }

  @Test
  public void forkedSecond2xxReachesMultipleFinalResponse() throws Exception
  {
    // Enabled for this test only and switched off again in finally, so later tests that share the
    // manager run with it off.
    DsConfigManager.handleMultipleFinalResponses(true);
    try
      {
        DsSipClientTransaction ct = tm.startClientTransaction(outgoing("INVITE", peerUri()),
            null, new Client());
        String invite = recv("INVITE ");
        // Two 200s with To tags a and b, as from two forked branches: the first goes to
        // finalResponse, the second to multipleFinalResponse with a new transaction.
        send(response(invite, "200 OK", "a"));
        send(response(invite, "200 OK", "b"));
        assertEquals("final 200", next());
        assertSame(ct, next());
        assertEquals("multiple b", next());
        assertSame(ct, next());
        DsSipClientTransaction sec = (DsSipClientTransaction) next();
        assertNotSame(ct, sec);
        // Acknowledging the second transaction must answer its own dialog, tag b.
        sec.ack(null);
        assertTrue(header(recv("ACK "), "To").endsWith("tag=b"));
      }
    finally
      {
        DsConfigManager.handleMultipleFinalResponses(false);
      }
  }

  @Test
  public void cancelNeedsProvisionalAndGets487() throws Exception
  {
    DsSipClientTransaction ct = tm.startClientTransaction(outgoing("INVITE", peerUri()), null,
        new Client());
    String invite = recv("INVITE ");
    try
      {
        // Without a provisional response yet, cancel must throw DsStateMachineException.
        ct.cancel(null);
        throw new AssertionError("CANCEL before a provisional");
      }
    catch (com.syvoro.DsLibs.DsUtil.DsStateMachineException e)
      {
      }
    send(response(invite, "180 Ringing", "p2"));
    assertEquals("provisional 180", next());
    ct.cancel(null);
    String cancel = recv("CANCEL ");
    // The CANCEL carries the INVITE's Via, and so its branch, unchanged.
    assertEquals(header(invite, "Via"), header(cancel, "Via"));
    send(response(cancel, "200 OK", "p2"));
    send(response(invite, "487 Request Terminated", "p2"));
    assertEquals("final 487", next());
    // Discards the transaction queued after "final 487".
    next();
    ct.ack(null);
    String ack = recv("ACK ");
    // An ACK for a non-2xx final reuses the INVITE's Via, unlike the ACK for a 2xx.
    assertEquals(header(invite, "Via"), header(ack, "Via"));
    assertTrue(ack, ack.startsWith("ACK " + peerUri()));
  }

  @Test
  public void cancelledInviteWithout487TimesOut() throws Exception
  {
    DsSipClientTransaction ct = tm.startClientTransaction(outgoing("INVITE", peerUri()), null,
        new Client());
    send(response(recv("INVITE "), "180 Ringing", "p3"));
    assertEquals("provisional 180", next());
    ct.cancel(null);
    send(response(recv("CANCEL "), "200 OK", "p3")); // but no 487
    // With the CANCEL answered but no 487, the INVITE transaction ends in timeOut.
    assertEquals("timeOut", next());
  }

  // ------------------------------------------------------------ server transactions

  @Test
  public void requestsReachTheirInterfaceOrGet405() throws Exception
  {
    // Branch z9hG4bKo1 is sent again below as a retransmission.
    send(request("OPTIONS", "z9hG4bKo1", "opt-1", "OPTIONS"));
    assertEquals("request OPTIONS", next());
    String ok = recv("SIP/2.0 ");
    assertTrue(ok, ok.startsWith("SIP/2.0 200"));
    // The stack adds its own To tag to the 200.
    assertTrue(header(ok, "To").contains(";tag="));
    // a retransmission gets the same response, without a new request()
    send(request("OPTIONS", "z9hG4bKo1", "opt-1", "OPTIONS"));
    assertEquals(ok, recv("SIP/2.0 "));
    assertNull(events.poll(200, TimeUnit.MILLISECONDS));

    // No interface is registered for MESSAGE, so the stack answers 405 itself; its Allow header
    // must list ACK and CANCEL first and include the registered OPTIONS.
    send(request("MESSAGE", "z9hG4bKm1", "msg-1", "MESSAGE"));
    String notAllowed = recv("SIP/2.0 ");
    assertTrue(notAllowed, notAllowed.startsWith("SIP/2.0 405"));
    String allow = header(notAllowed, "Allow");
    assertTrue(allow, allow.startsWith("Allow: ACK, CANCEL, ") && allow.contains("OPTIONS"));
  }

  @Test
  public void inviteServerCancelAndAck() throws Exception
  {
    // CANCEL of a pending INVITE: 200 to the CANCEL, 487 to the INVITE, cancel callback
    send(request("INVITE", "z9hG4bKi1", "inv-1", "INVITE"));
    assertEquals("request INVITE", next());
    // Discards the queued server transaction; the 100 read next follows its start().
    next();
    assertTrue(recv("SIP/2.0 ").startsWith("SIP/2.0 100"));
    send(request("CANCEL", "z9hG4bKi1", "inv-1", "CANCEL"));
    // The 200 for the CANCEL and the 487 for the INVITE may come in either order; they are told
    // apart by searching for "CANCEL", which the CANCEL's response has in its CSeq.
    String r1 = recv("SIP/2.0 "), r2 = recv("SIP/2.0 ");
    String cancelOk = r1.contains("CANCEL") ? r1 : r2, terminated = r1 == cancelOk ? r2 : r1;
    assertTrue(cancelOk, cancelOk.startsWith("SIP/2.0 200"));
    assertTrue(terminated, terminated.startsWith("SIP/2.0 487"));
    assertEquals("cancel", next());
    // the 487 is retransmitted until its ACK (same branch), which reaches ack()
    assertTrue(recv("SIP/2.0 ").startsWith("SIP/2.0 487"));
    send(request("ACK", "z9hG4bKi1", "inv-1", "ACK"));
    assertEquals("ack", next());
    // a CANCEL matching nothing gets 481
    send(request("CANCEL", "z9hG4bKnone", "inv-x", "CANCEL"));
    assertTrue(recv("SIP/2.0 ").startsWith("SIP/2.0 481"));

    // a 2xx is retransmitted until its ACK, which has a new branch
    send(request("INVITE", "z9hG4bKi2", "inv-2", "INVITE"));
    assertEquals("request INVITE", next());
    DsSipServerTransaction st = (DsSipServerTransaction) next();
    // Two copies of the 200 must be read before the ACK goes out, proving it is retransmitted.
    st.sendResponse(200);
    assertTrue(recv("SIP/2.0 200").contains("CSeq: 1 INVITE"));
    assertTrue(recv("SIP/2.0 200").contains("CSeq: 1 INVITE"));
    // The ACK for a 2xx has a new branch, z9hG4bKa2, yet still reaches ack() of that transaction.
    send(request("ACK", "z9hG4bKa2", "inv-2", "ACK"));
    assertEquals("ack", next());
    try
      {
        // After a final response has been sent, another must throw DsStateMachineException.
        st.sendResponse(486);
        throw new AssertionError("a second final");
      }
    catch (com.syvoro.DsLibs.DsUtil.DsStateMachineException e)
      {
      }

    // without its ACK, the final response times out after 64*T1
    send(request("INVITE", "z9hG4bKi3", "inv-3", "INVITE"));
    assertEquals("request INVITE", next());
    ((DsSipServerTransaction) next()).sendResponse(486);
    // The 486 is never acknowledged, so the server side reports timeOut.
    assertEquals("server timeOut", next());
  }

  // ------------------------------------------------------------ time stamps

  /** A received INVITE fills one round of its Call-ID's time stamps, whatever it sends. */
  @Test
  public void eachInviteReceivedFillsOneRoundOfStamps() throws Exception
  {
    // Runs main in a child JVM with ENABLE_TIME_RECORD and DUMP_AFTER_CALLS=2 in its environment;
    // the dump is read from the child's stdout.
    String out = DsUtilTest.runChild(DsSipTransactionManagerTest.class, "record", null,
        "ENABLE_TIME_RECORD=true", "DUMP_AFTER_CALLS=2").out;
    // Captures the rec-1 entry up to the " -- " separator; rounds are split by " ::: " and values
    // within a round by " : ".
    Matcher m = Pattern.compile("Tmstmp:  rec-1 : (.*) -- ").matcher(out);
    assertTrue(out, m.find());
    String[] rounds = m.group(1).split(" ::: ");
    // The first two rounds, one per INVITE received on rec-1, hold values from 0 up to 5000; the
    // third must stay all zeros.
    for (int i = 0; i < 2; i++)
      for (String d : rounds[i].split(" : "))
        assertTrue(out, Long.parseLong(d) >= 0 && Long.parseLong(d) < 5000);
    assertEquals("0 : 0 : 0 : 0", rounds[2]);
  }

  /**
   * The child JVM's job: an INVITE answered 100, 180 and 200 (retransmitted until its ACK),
   * then a re-INVITE on its Call-ID the same way; the INVITE of another call dumps the stamps.
   */
  public static void main(String[] args) throws Exception
  {
    try
      {
        // Same setup as the JUnit run, so the child gets its own manager and peer.
        setUp();
        // Two INVITEs on Call-ID rec-1, each answered 180 then 200 and acknowledged with a new
        // branch, branch + "a".
        for (String branch : new String[] {"z9hG4bKr1", "z9hG4bKr2"})
          {
            send(request("INVITE", branch, "rec-1", "INVITE"));
            // Discards the "request INVITE" entry; the next entry is the transaction.
            next();
            DsSipServerTransaction st = (DsSipServerTransaction) next();
            st.sendResponse(180);
            st.sendResponse(200);
            // Reads two copies of the 200, so the ACK is sent only after a retransmission.
            recv("SIP/2.0 200");
            recv("SIP/2.0 200");
            send(request("ACK", branch + "a", "rec-1", "ACK"));
            assertEquals("ack", next());
          }
        send(request("INVITE", "z9hG4bKr3", "rec-2", "INVITE"));
        // Waits for the request callback, so this INVITE has been handled before the JVM exits.
        next();
      }
    finally
      {
        // The exit status is 0 even after a failed assertion, so the parent judges the run by the
        // printed output alone.
        System.exit(0);
      }
  }
}
