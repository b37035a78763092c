/*
 * Feeds a DsMessageReader byte streams and checks what it reports, in order: parsed messages, then
 * a closed event at end of stream, or an error event when the stream throws or ends inside a body.
 * A listener turns each callback into an entry of a shared blocking queue. Each test builds its
 * input, starts a reader with start(), and reads entries with next(). next() waits at most five
 * seconds, so a missing callback fails the test instead of hanging it.
 */
package com.syvoro.DsLibs.DsSipLlApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syvoro.DsLibs.DsSipObject.DsSipMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsUtil.DsInputStreamClosedEvent;
import com.syvoro.DsLibs.DsUtil.DsInputStreamErrorEvent;
import com.syvoro.DsLibs.DsUtil.DsInputStreamEvent;
import com.syvoro.DsLibs.DsUtil.DsInputStreamEventListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * DsMessageReader: messages, end of stream and errors reach the listeners.
 */
public class DsMessageReaderTest
{
  /**
   * Written by the listener on the reader's thread and read by next() on the test thread; the
   * blocking queue keeps arrival order and lets the test wait.
   */
  private BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

  private DsInputStreamEventListener listener = new DsInputStreamEventListener() {
      public void onDsInputStreamEvent(DsInputStreamEvent e)
      {
        try
          {
            // A message event is queued as the parsed message itself, so tests can cast and
            // inspect it directly.
            events.add(e.getMessageReader().getMessage());
          }
        catch (Exception exc)
          {
            // If getMessage throws, the exception is queued instead, so the failure appears at
            // next() as an entry of the wrong type rather than being lost on the reader's thread.
            events.add(exc);
          }
      }

      public void onDsInputStreamClosedEvent(DsInputStreamClosedEvent e)
      {
        events.add(e);
      }

      public void onDsInputStreamErrorEvent(DsInputStreamErrorEvent e)
      {
        events.add(e);
      }
    };

  /**
   * The compact header l gives a Content-Length of 5, exactly the length of "hello"; cutting the
   * last two characters therefore leaves the body three bytes long, short of what was declared.
   */
  private static final String OPTIONS = "OPTIONS sip:a@127.0.0.1 SIP/2.0\r\n"
      + "Via: SIP/2.0/UDP 127.0.0.1:5070;branch=z9hG4bK1\r\nCall-ID: r1\r\nCSeq: 1 OPTIONS\r\n"
      + "From: <sip:b@127.0.0.1>;tag=1\r\nTo: <sip:a@127.0.0.1>\r\nl: 5\r\n\r\nhello";
  private static final String OK = "SIP/2.0 200 OK\r\nCall-ID: r1\r\nCSeq: 1 OPTIONS\r\n"
      + "From: <sip:b@127.0.0.1>;tag=1\r\nTo: <sip:a@127.0.0.1>;tag=2\r\n\r\n";

  private Object next() throws Exception
  {
    Object o = events.poll(5, TimeUnit.SECONDS);
    assertNotNull("no event", o);
    return o;
  }

  private DsMessageReader start(InputStream in)
  {
    DsMessageReader reader = new DsMessageReader(in);
    // The listener is attached before start(), so no event can be reported before it is in place.
    reader.addDsInputStreamEventListener(listener);
    reader.start();
    return reader;
  }

  @Test
  public void messagesThenClosed() throws Exception
  {
    // Blank CRLF lines before and between the two messages must be passed over, since the expected
    // sequence is exactly OPTIONS, 200, then closed.
    DsMessageReader reader = start(new ByteArrayInputStream(
        ("\r\n" + OPTIONS + "\r\n" + OK).getBytes("UTF-8")));
    DsSipMessage m = (DsSipMessage) next();
    assertEquals("OPTIONS", ((com.syvoro.DsLibs.DsSipObject.DsSipRequest) m).getMethod().toString());
    assertEquals("hello", new String(m.getBody(), "UTF-8"));
    assertEquals(200, ((DsSipResponse) next()).getStatusCode());
    // Once the ByteArrayInputStream is exhausted, a closed event must follow the last message, and
    // it must name the same reader.
    DsInputStreamClosedEvent closed = (DsInputStreamClosedEvent) next();
    assertSame(reader, closed.getMessageReader());
  }

  @Test
  public void errorsAndTruncatedMessages() throws Exception
  {
    InputStream failing = new InputStream() {
        public int read() throws IOException
        {
          throw new IOException("broken");
        }
      };
    // SequenceInputStream hands out all the OK bytes before it calls the failing stream, so a
    // complete response must arrive before the error event that carries the IOException.
    start(new SequenceInputStream(new ByteArrayInputStream(OK.getBytes("UTF-8")), failing));
    assertTrue(next() instanceof DsSipResponse);
    DsInputStreamErrorEvent error = (DsInputStreamErrorEvent) next();
    assertEquals("broken", error.getException().getMessage());

    // the stream ends inside a body: an error, not a message
    start(new ByteArrayInputStream(OPTIONS.substring(0, OPTIONS.length() - 2).getBytes("UTF-8")));
    assertTrue(next() instanceof DsInputStreamErrorEvent);
  }
}
