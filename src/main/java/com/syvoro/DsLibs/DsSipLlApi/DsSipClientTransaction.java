package com.syvoro.DsLibs.DsSipLlApi;

import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipAckMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipCancelMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipInviteMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsUtil.DsBindingInfo;
import com.syvoro.DsLibs.DsUtil.DsConfigManager;
import com.syvoro.DsLibs.DsUtil.DsEvent;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;
import com.syvoro.DsLibs.DsUtil.DsStateMachineException;
import com.syvoro.DsLibs.DsUtil.DsTimer;
import com.syvoro.DsLibs.DsUtil.DsUnitOfWork;
import com.syvoro.DsLibs.DsUtil.timer.TimerTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The client side of a transaction (RFC 3261 17.1, over UDP). start() puts a Via with a new
 * branch on the request and sends it; it is retransmitted from T1 on (doubling, up to T2 for
 * a non-INVITE) until a response comes, and times out after 64*T1 (timers A/B, E/F). After
 * the final response the transaction lingers 64*T1 (INVITE, timer D) or T4 (K) to absorb
 * retransmitted finals, answering them with the ACK sent for them.
 * <p>
 * Events reach its DsSipClientTransactionInterface in order, on a client callback thread.
 */
public class DsSipClientTransaction
{
  private static final Logger m_cat = DsLog4j.transactionCat;

  private static final int INITIAL = 0, CALLING = 1, PROCEEDING = 2, COMPLETED = 3,
      TERMINATED = 4;
  private static final int TM_RETRANSMIT = 0, TM_TIMEOUT = 1, TM_TERMINATE = 2;
  private static final int CB_PROVISIONAL = 0, CB_FINAL = 1, CB_MULTIPLE = 2, CB_TIMEOUT = 3,
      CB_ICMP = 4;

  private DsSipTransactionManager m_tm;
  private DsSipRequest m_request;
  private DsBindingInfo m_info;
  private DsSipClientTransactionInterface m_interface;
  private boolean m_isInvite;
  /** A CANCEL keeps the Via of its INVITE. */
  private boolean m_keepVia;
  private int m_index;
  private String m_key;
  private InetSocketAddress m_dest;
  private byte[] m_bytes;
  private int m_state = INITIAL;
  private DsSipResponse m_final;
  private byte[] m_ackBytes;
  private InetSocketAddress m_ackDest;
  /** The transactions standing for the forked 2xx responses, by To tag. */
  private HashMap<DsByteString, DsSipClientTransaction> m_forks;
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

  DsSipClientTransaction(DsSipTransactionManager tm, DsSipRequest request, DsBindingInfo info,
      DsSipClientTransactionInterface clientInterface)
  {
    m_tm = tm;
    m_request = request;
    m_info = info;
    m_interface = clientInterface;
    m_isInvite = request.getMethodID() == DsSipConstants.INVITE;
    m_index = DsSipTransactionManager.index(request);
  }

  /** A secondary transaction: one fork's 2xx to the original's request. */
  private DsSipClientTransaction(DsSipClientTransaction original, DsSipResponse response)
  {
    this(original.m_tm, original.m_request, original.m_info, original.m_interface);
    m_dest = original.m_dest;
    m_final = response;
    m_state = COMPLETED;
  }

  /**
   * @return the request sent
   */
  public DsSipRequest getRequest()
  {
    return m_request;
  }

  /**
   * Sends the request: a new top Via with this listen point and a new branch replaces its Vias;
   * it goes to the client transport info given, else its top Route, else its Request-URI. A
   * failure to send is reported by icmpError.
   */
  public synchronized void start() throws DsException, IOException
  {
    if (!m_keepVia)
      {
        m_request.removeHeaders(DsSipConstants.VIA);
        m_request.addHeader(m_tm.newVia(), true, false);
      }
    m_key = DsSipTransactionManager.clientKey(m_request);
    m_bytes = m_request.toByteArray();
    m_request.setFinalised(true);
    m_state = CALLING;
    try
      {
        if (m_dest == null)
          m_dest = m_tm.resolve(m_request, m_info);
        m_tm.addClient(m_key, this);
        m_tm.send(m_bytes, m_dest, false);
      }
    catch (IOException ioe)
      {
        failed(ioe);
        return;
      }
    m_interval = m_tm.T1;
    m_retransmit = DsTimer.scheduleNoQ(m_interval, m_timerEvent, TM_RETRANSMIT);
    m_timeout = DsTimer.scheduleNoQ(64 * m_tm.T1, m_timerEvent, TM_TIMEOUT);
  }

  /**
   * Cancels this INVITE: the CANCEL goes on the INVITE's branch, in its own transaction, to
   * where the INVITE went; the INVITE then gets its final response (487) as usual, else it
   * times out after 64*T1 (RFC 3261 9.1).
   *
   * @param cancel the CANCEL, or null to make one from the INVITE
   * @exception DsStateMachineException if no provisional response came yet or a final one did
   */
  public void cancel(DsSipCancelMessage cancel) throws DsException, IOException
  {
    DsSipClientTransaction ct;
    synchronized (this)
      {
        if (!m_isInvite || m_state != PROCEEDING)
          throw new DsStateMachineException("CANCEL needs an INVITE with a provisional response"
              + " and no final one");
        if (cancel == null && !(m_request instanceof DsSipInviteMessage))
          throw new DsException("no CANCEL given and the request is no DsSipInviteMessage");
        if (cancel == null)
          cancel = new DsSipCancelMessage((DsSipInviteMessage) m_request);
        cancel.removeHeaders(DsSipConstants.VIA);
        cancel.addHeader(m_request.getHeader(DsSipConstants.VIA), true, true);
        ct = new DsSipClientTransaction(m_tm, cancel, m_info, null);
        ct.m_keepVia = true;
        ct.m_dest = m_dest;
        m_timeout = DsTimer.scheduleNoQ(64 * m_tm.T1, m_timerEvent, TM_TIMEOUT);
      }
    ct.start();
  }

  /**
   * ACKs the final response of this INVITE. The ACK to a non-2xx goes on the INVITE's branch
   * to where the INVITE went; the ACK to a 2xx gets a new branch and goes to the client
   * transport info, its top Route or its Request-URI. Retransmissions of the response are
   * answered with this ACK.
   *
   * @param ack the ACK, or null to make it from the INVITE and the response (a 2xx's ACK then
   * goes to its Contact)
   * @exception DsStateMachineException if there is no final response to an INVITE
   */
  public synchronized void ack(DsSipAckMessage ack) throws DsException, IOException
  {
    if (!m_isInvite || m_final == null)
      throw new DsStateMachineException("no final response to an INVITE to ACK");
    boolean is2xx = m_final.getResponseClass() == 2;
    if (ack == null)
      ack = is2xx ? new DsSipAckMessage(m_final, null, null)
          : new DsSipAckMessage(m_request instanceof DsSipInviteMessage
              ? (DsSipInviteMessage) m_request : null, m_final, null, null);
    ack.removeHeaders(DsSipConstants.VIA);
    InetSocketAddress dest;
    if (is2xx)
      {
        ack.addHeader(m_tm.newVia(), true, false);
        dest = m_tm.resolve(ack, m_info);
      }
    else
      {
        ack.addHeader(m_request.getHeader(DsSipConstants.VIA), true, true);
        dest = m_dest;
      }
    m_ackBytes = ack.toByteArray();
    m_ackDest = dest;
    m_tm.send(m_ackBytes, dest, false);
  }

  /** A response to this transaction arrived (DATAI thread). */
  synchronized void onResponse(DsSipResponse response)
  {
    if (response.getResponseClass() == 1)
      {
        if (m_state != CALLING && m_state != PROCEEDING)
          return;
        if (m_state == CALLING)
          {
            m_state = PROCEEDING;
            if (m_isInvite)
              cancelTimers();
            else
              m_interval = m_tm.T2;
          }
        callback(CB_PROVISIONAL, response, null);
        return;
      }
    if (m_state == CALLING || m_state == PROCEEDING)
      {
        m_final = response;
        m_state = COMPLETED;
        cancelTimers();
        m_timeout = DsTimer.scheduleNoQ(m_isInvite ? 64 * m_tm.T1 : DsSipTransactionManager.T4,
            m_timerEvent, TM_TERMINATE);
        callback(CB_FINAL, response, null);
        return;
      }
    if (m_state != COMPLETED)
      return;
    DsByteString tag = response.getToTag();
    if (response.getResponseClass() == 2 && tag != null && !tag.equals(m_final.getToTag()))
      {
        if (!DsConfigManager.getHandleMultipleFinalResponses())
          return;
        if (m_forks == null)
          m_forks = new HashMap<DsByteString, DsSipClientTransaction>();
        DsSipClientTransaction fork = m_forks.get(tag);
        if (fork != null)
          {
            fork.resendAck();
            return;
          }
        fork = new DsSipClientTransaction(this, response);
        m_forks.put(tag, fork);
        callback(CB_MULTIPLE, response, fork);
        return;
      }
    resendAck();
  }

  private synchronized void resendAck()
  {
    if (m_ackBytes == null)
      return;
    try
      {
        m_tm.send(m_ackBytes, m_ackDest, false);
      }
    catch (IOException ioe)
      {
        if (m_cat.isEnabledFor(Level.WARN))
          m_cat.warn("error sending an ACK again", ioe);
      }
  }

  private void failed(IOException ioe)
  {
    if (m_cat.isEnabledFor(Level.WARN))
      m_cat.warn("cannot send " + m_request.getMethod() + " to " + m_dest, ioe);
    terminate();
    callback(CB_ICMP, null, null);
  }

  private synchronized void fire(int type)
  {
    switch (type)
      {
      case TM_RETRANSMIT: // timers A and E
        if (m_state != CALLING && (m_isInvite || m_state != PROCEEDING))
          return;
        try
          {
            m_tm.send(m_bytes, m_dest, false);
          }
        catch (IOException ioe)
          {
            failed(ioe);
            return;
          }
        m_interval = m_isInvite ? 2 * m_interval
            : m_state == PROCEEDING ? m_tm.T2 : Math.min(2 * m_interval, m_tm.T2);
        m_retransmit = DsTimer.scheduleNoQ(m_interval, m_timerEvent, TM_RETRANSMIT);
        break;
      case TM_TIMEOUT: // timers B and F
        if (m_state != CALLING && m_state != PROCEEDING)
          return;
        if (m_cat.isEnabledFor(Level.INFO))
          m_cat.info("no final response to " + m_request.getMethod() + " " + m_key);
        terminate();
        callback(CB_TIMEOUT, null, null);
        break;
      default: // timers D and K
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

  /** Ends the transaction: no more timers, out of the manager's table. */
  synchronized void terminate()
  {
    m_state = TERMINATED;
    cancelTimers();
    m_tm.removeClient(m_key, this);
  }

  private void callback(int type, DsSipResponse response, DsSipClientTransaction secondary)
  {
    if (m_interface != null)
      DsSipTransactionManager.clientCallback(new Callback(type, response, secondary), m_index);
  }

  private class Callback implements DsUnitOfWork
  {
    private int m_type;
    private DsSipResponse m_response;
    private DsSipClientTransaction m_secondary;

    Callback(int type, DsSipResponse response, DsSipClientTransaction secondary)
    {
      m_type = type;
      m_response = response;
      m_secondary = secondary;
    }

    public void process()
    {
      DsSipClientTransaction ct = DsSipClientTransaction.this;
      try
        {
          switch (m_type)
            {
            case CB_PROVISIONAL:
              m_interface.provisionalResponse(ct, m_response);
              break;
            case CB_FINAL:
              m_interface.finalResponse(ct, m_response);
              break;
            case CB_MULTIPLE:
              if (m_interface instanceof DsSipMFRClientTransactionInterface)
                ((DsSipMFRClientTransactionInterface) m_interface)
                    .multipleFinalResponse(ct, m_secondary, m_response);
              else
                m_interface.finalResponse(m_secondary, m_response);
              break;
            case CB_TIMEOUT:
              m_interface.timeOut(ct);
              break;
            default:
              m_interface.icmpError(ct);
            }
        }
      catch (Throwable t)
        {
          if (m_cat.isEnabledFor(Level.WARN))
            m_cat.warn("client transaction callback " + m_type + " failed", t);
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
