package com.syvoro.DsLibs.DsSipLlApi;

import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipAckMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipCancelMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipObject.DsSipTag;
import com.syvoro.DsLibs.DsSipObject.DsSipToHeader;
import com.syvoro.DsLibs.DsUtil.DsEvent;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;
import com.syvoro.DsLibs.DsUtil.DsStateMachineException;
import com.syvoro.DsLibs.DsUtil.DsTimer;
import com.syvoro.DsLibs.DsUtil.DsUnitOfWork;
import com.syvoro.DsLibs.DsUtil.timer.TimerTask;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The server side of a transaction (RFC 3261 17.2, over UDP): it holds the request received,
 * sends the responses back to where the request came from, absorbs retransmitted requests by
 * sending its last response again, and, for an INVITE, retransmits the final response until
 * its ACK comes (timers G, H, I). A non-INVITE lingers 64*T1 after its final response (J).
 * <p>
 * Events reach its DsSipServerTransactionInterface on a server callback thread; an ACK or a
 * CANCEL that comes before the interface is set is handed on by setInterface.
 */
public class DsSipServerTransaction
{
  private static final Logger m_cat = DsLog4j.transactionCat;

  private static final int TRYING = 0, PROCEEDING = 1, COMPLETED = 2, CONFIRMED = 3,
      TERMINATED = 4;
  private static final int TM_RETRANSMIT = 0, TM_TIMEOUT = 1, TM_TERMINATE = 2;
  static final int CB_REQUEST = 0, CB_ACK = 1, CB_CANCEL = 2, CB_TIMEOUT = 3, CB_ICMP = 4;

  private DsSipTransactionManager m_tm;
  private DsSipRequest m_request;
  private String m_key;
  private String m_ackKey;
  private InetSocketAddress m_source;
  private boolean m_isInvite;
  private int m_index;
  private int m_state = TRYING;
  private DsSipResponse m_response;
  private byte[] m_responseBytes;
  private DsSipServerTransactionInterface m_interface;
  private DsSipAckMessage m_pendingAck;
  private DsSipCancelMessage m_pendingCancel;
  private TimerTask m_retransmit;
  private TimerTask m_timeout;
  /** Fires this transaction's timers on the DsTimer thread; the argument is the timer type. */
  private DsEvent m_timerEvent = new DsEvent()
    {
      public void run(Object type)
      {
        fire(((Integer) type).intValue());
      }
    };
  private long m_interval;

  DsSipServerTransaction(DsSipTransactionManager tm, DsSipRequest request, String key,
      InetSocketAddress source)
  {
    m_tm = tm;
    m_request = request;
    m_key = key;
    m_source = source;
    m_isInvite = request.getMethodID() == DsSipConstants.INVITE;
    m_index = DsSipTransactionManager.index(request);
  }

  /**
   * @return the request received
   */
  public DsSipRequest getRequest()
  {
    return m_request;
  }

  /**
   * Sets the interface that hears of this transaction's ACK, CANCEL, time-out and transport
   * error; an ACK or CANCEL that came before goes to it now.
   */
  public synchronized void setInterface(DsSipServerTransactionInterface serverInterface)
  {
    m_interface = serverInterface;
    if (serverInterface == null)
      return;
    if (m_pendingCancel != null)
      callback(CB_CANCEL, m_pendingCancel);
    if (m_pendingAck != null)
      callback(CB_ACK, m_pendingAck);
    m_pendingCancel = null;
    m_pendingAck = null;
  }

  /**
   * Starts the transaction: an INVITE is answered 100 Trying, unless a response was sent
   * already.
   */
  public synchronized void start() throws DsException, IOException
  {
    if (m_isInvite && m_response == null)
      sendResponse(100);
  }

  /**
   * Sends a response of this code, made from the request; the To header gets a tag (the one
   * of an earlier response, else a new one) if the request had none and code is over 100.
   */
  public synchronized void sendResponse(int code) throws DsException, IOException
  {
    sendResponse(createResponse(code));
  }

  /**
   * @return a response of this code to the request, its To tagged as sendResponse(int) says
   */
  synchronized DsSipResponse createResponse(int code) throws DsException
  {
    DsSipResponse response = new DsSipResponse(code, m_request, null, null, true, false);
    DsSipToHeader to = (DsSipToHeader) response.getHeaderValidate(DsSipConstants.TO);
    if (code > 100 && to != null && to.getTag() == null)
      {
        DsByteString tag = m_response == null ? null : m_response.getToTag();
        to.setTag(tag != null ? tag : DsSipTag.generateTag());
      }
    return response;
  }

  /**
   * Sends a response back to where the request came from.
   *
   * @exception DsStateMachineException if a final response was sent already
   * @exception IOException if it cannot be sent; the transaction then ends
   */
  public synchronized void sendResponse(DsSipResponse response) throws DsException, IOException
  {
    if (m_state >= COMPLETED)
      throw new DsStateMachineException("a final response was sent already, not sending "
          + response.getStatusCode());
    byte[] bytes = response.toByteArray();
    boolean stamp = m_isInvite && m_response == null; // only the first response to an INVITE
    m_response = response;
    m_responseBytes = bytes;
    if (response.getStatusCode() < 200)
      {
        m_state = PROCEEDING;
      }
    else
      {
        m_state = COMPLETED;
        if (m_isInvite)
          {
            if (response.getResponseClass() == 2)
              {
                m_ackKey = DsSipTransactionManager.ackKey(m_request);
                m_tm.addAck(m_ackKey, this);
              }
            m_interval = m_tm.T1;
            m_retransmit = DsTimer.scheduleNoQ(m_interval, m_timerEvent, TM_RETRANSMIT);
            m_timeout = DsTimer.scheduleNoQ(64 * m_tm.T1, m_timerEvent, TM_TIMEOUT);
          }
        else
          {
            m_timeout = DsTimer.scheduleNoQ(64 * m_tm.T1, m_timerEvent, TM_TERMINATE);
          }
      }
    try
      {
        m_tm.send(bytes, m_source, stamp);
      }
    catch (IOException ioe)
      {
        terminate();
        throw ioe;
      }
  }

  /** A retransmitted request: the last response goes again. */
  synchronized void onRetransmission()
  {
    if (m_responseBytes != null && m_state != TERMINATED)
      resend();
  }

  /** The ACK of this INVITE's final response. */
  synchronized void onAck(DsSipAckMessage ack)
  {
    if (!m_isInvite || m_state != COMPLETED)
      return; // a retransmitted ACK, or one before any final
    m_state = CONFIRMED;
    cancelTimers();
    m_timeout = DsTimer.scheduleNoQ(DsSipTransactionManager.T4, m_timerEvent, TM_TERMINATE);
    if (m_interface != null)
      callback(CB_ACK, ack);
    else
      m_pendingAck = ack;
  }

  /** A CANCEL of this INVITE, answered 200 already: the INVITE gets 487 if still pending. */
  synchronized void onCancel(DsSipCancelMessage cancel)
  {
    if (!m_isInvite || m_state >= COMPLETED)
      return;
    try
      {
        sendResponse(487);
      }
    catch (Exception exc)
      {
        if (m_cat.isEnabledFor(Level.WARN))
          m_cat.warn("error sending 487 to a cancelled INVITE", exc);
      }
    if (m_interface != null)
      callback(CB_CANCEL, cancel);
    else
      m_pendingCancel = cancel;
  }

  private void resend()
  {
    try
      {
        m_tm.send(m_responseBytes, m_source, false);
      }
    catch (IOException ioe)
      {
        if (m_cat.isEnabledFor(Level.WARN))
          m_cat.warn("error sending a response again", ioe);
        terminate();
        callback(CB_ICMP, null);
      }
  }

  private synchronized void fire(int type)
  {
    if (m_state != COMPLETED && type != TM_TERMINATE)
      return;
    switch (type)
      {
      case TM_RETRANSMIT: // timer G
        resend();
        m_interval = Math.min(2 * m_interval, m_tm.T2);
        if (m_state == COMPLETED)
          m_retransmit = DsTimer.scheduleNoQ(m_interval, m_timerEvent, TM_RETRANSMIT);
        break;
      case TM_TIMEOUT: // timer H
        if (m_cat.isEnabledFor(Level.INFO))
          m_cat.info("no ACK for the final response to " + m_key);
        terminate();
        callback(CB_TIMEOUT, null);
        break;
      default: // timers I and J
        terminate();
      }
  }

  private void cancelTimers()
  {
    if (m_retransmit != null)
      m_retransmit.cancel();
    if (m_timeout != null)
      m_timeout.cancel();
    m_retransmit = null;
    m_timeout = null;
  }

  /** Ends the transaction: no more timers, out of the manager's tables. */
  synchronized void terminate()
  {
    m_state = TERMINATED;
    cancelTimers();
    m_tm.removeServer(m_key, m_ackKey, this);
  }

  /**
   * Hands an event to the server callback thread of this call.
   */
  void callback(int type, Object arg)
  {
    DsSipTransactionManager.serverCallback(new Callback(type, arg, m_interface), m_index);
  }

  private class Callback implements DsUnitOfWork
  {
    private int m_type;
    private Object m_arg;
    private DsSipServerTransactionInterface m_si;

    Callback(int type, Object arg, DsSipServerTransactionInterface si)
    {
      m_type = type;
      m_arg = arg;
      m_si = si;
    }

    public void process()
    {
      DsSipServerTransaction st = DsSipServerTransaction.this;
      try
        {
          if (m_type == CB_REQUEST)
            ((DsSipRequestInterface) m_arg).request(st);
          else if (m_si == null)
            return;
          else if (m_type == CB_ACK)
            m_si.ack(st, (DsSipAckMessage) m_arg);
          else if (m_type == CB_CANCEL)
            m_si.cancel(st, (DsSipCancelMessage) m_arg);
          else if (m_type == CB_TIMEOUT)
            m_si.timeOut(st);
          else
            m_si.icmpError(st);
        }
      catch (Throwable t)
        {
          if (m_cat.isEnabledFor(Level.WARN))
            m_cat.warn("server transaction callback " + m_type + " failed", t);
        }
    }

    public void abort()
    {
    }

    public void run()
    {
      process();
    }
  }
}
