package com.syvoro.DsLibs.DsSipLlApi;

import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipMessage;
import com.syvoro.DsLibs.DsSipParser.DsSipMsgParser;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsInputStreamClosedEvent;
import com.syvoro.DsLibs.DsUtil.DsInputStreamErrorEvent;
import com.syvoro.DsLibs.DsUtil.DsInputStreamEvent;
import com.syvoro.DsLibs.DsUtil.DsInputStreamEventListener;
import com.syvoro.DsLibs.DsUtil.DsLog4j;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Reads whole SIP messages (the headers up to the blank line, then Content-Length bytes of
 * body) off a stream, on a thread of its own. For each message the listeners get
 * onDsInputStreamEvent, during which getMessage() gives the message; at
 * the end of the stream they get onDsInputStreamClosedEvent, on an I/O error
 * onDsInputStreamErrorEvent, and the reader stops.
 */
public class DsMessageReader implements Runnable
{
  private static final Logger m_cat = DsLog4j.wireCat;
  /** The code of the event of a message read (the closed and error events have 0 and 1). */
  private static final int MESSAGE_EVENT = 2;

  private static int m_counter = 0;

  private InputStream m_in;
  private CopyOnWriteArrayList<DsInputStreamEventListener> m_listeners =
      new CopyOnWriteArrayList<DsInputStreamEventListener>();
  private volatile byte[] m_message;

  /**
   * @param in the stream to read; start() starts reading it
   */
  public DsMessageReader(InputStream in)
  {
    m_in = new BufferedInputStream(in);
  }

  /** Adds a listener to this reader's events. */
  public void addDsInputStreamEventListener(DsInputStreamEventListener listener)
  {
    m_listeners.addIfAbsent(listener);
  }

  /**
   * Starts reading on a new daemon thread.
   */
  public void start()
  {
    Thread t;
    synchronized (DsMessageReader.class)
      {
        t = new Thread(this, "MSG_READER." + m_counter++);
      }
    t.setDaemon(true);
    t.start();
  }

  /**
   * @return the message last read, parsed, or null
   * @exception DsException if it does not parse
   */
  public DsSipMessage getMessage() throws DsException
  {
    byte[] msg = m_message;
    return msg == null ? null : DsSipMsgParser.parse(msg, 0, msg.length);
  }

  /**
   * Reads messages until the end of the stream or an error, firing the events.
   */
  public void run()
  {
    try
      {
        while ((m_message = readMessage()) != null)
          {
            DsInputStreamEvent event = new DsInputStreamEvent(this, MESSAGE_EVENT);
            for (DsInputStreamEventListener l : m_listeners)
              l.onDsInputStreamEvent(event);
          }
        DsInputStreamClosedEvent event = new DsInputStreamClosedEvent(this);
        for (DsInputStreamEventListener l : m_listeners)
          l.onDsInputStreamClosedEvent(event);
      }
    catch (IOException ioe)
      {
        if (m_cat.isEnabledFor(Level.INFO))
          m_cat.info("error reading messages", ioe);
        DsInputStreamErrorEvent event = new DsInputStreamErrorEvent(this, ioe);
        for (DsInputStreamEventListener l : m_listeners)
          l.onDsInputStreamErrorEvent(event);
      }
  }

  /**
   * @return the next message, or null at the end of the stream before one starts
   * @exception EOFException if the stream ends inside a message
   */
  private byte[] readMessage() throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
    int c;
    int lineLength = 0;
    while (true)
      {
        c = m_in.read();
        if (c < 0)
          {
            if (out.size() == 0)
              return null;
            throw new EOFException("the stream ended inside a message");
          }
        if (c == '\r')
          continue;
        if (c == '\n')
          {
            if (lineLength == 0 && out.size() == 0)
              continue; // CRLFs between messages
            out.write('\r');
            out.write('\n');
            if (lineLength == 0)
              break;
            lineLength = 0;
            continue;
          }
        out.write(c);
        lineLength++;
      }
    String head = DsByteString.newString(out.toByteArray(), 0, out.size());
    String length = DsSipTransactionManager.headerValue(head, "Content-Length", "l");
    int count;
    try
      {
        count = length == null ? 0 : Integer.parseInt(length);
      }
    catch (NumberFormatException nfe)
      {
        throw new IOException("bad Content-Length: " + length);
      }
    byte[] body = new byte[count];
    for (int n = 0; n < count; )
      {
        int r = m_in.read(body, n, count - n);
        if (r < 0)
          throw new EOFException("the stream ended inside a message body");
        n += r;
      }
    out.write(body, 0, count);
    return out.toByteArray();
  }
}
