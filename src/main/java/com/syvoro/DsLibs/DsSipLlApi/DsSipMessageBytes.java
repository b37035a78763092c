package com.syvoro.DsLibs.DsSipLlApi;

import com.syvoro.DsLibs.DsUtil.DsLog4j;
import com.syvoro.DsLibs.DsUtil.DsUnitOfWork;

import java.net.InetSocketAddress;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The bytes of one received datagram, queued to a DATAI thread (chosen by the Call-ID), where
 * process() parses them and hands the message to its transaction.
 */
public class DsSipMessageBytes implements DsUnitOfWork
{
  private static final Logger m_cat = DsLog4j.wireCat;

  private byte[] m_bytes;
  private InetSocketAddress m_source;
  private DsSipTransactionManager m_tm;

  DsSipMessageBytes(byte[] bytes, InetSocketAddress source, DsSipTransactionManager tm)
  {
    m_bytes = bytes;
    m_source = source;
    m_tm = tm;
  }

  /**
   * @return the message as received
   */
  public byte[] getMessageBytes()
  {
    return m_bytes;
  }

  /**
   * Parses the message and hands it to the transaction manager.
   */
  public void process()
  {
    m_tm.processMessage(m_bytes, m_source);
  }

  /**
   * The message is dropped.
   */
  public void abort()
  {
    if (m_cat.isEnabledFor(Level.WARN))
      m_cat.warn("dropped a message from " + m_source);
  }

  /**
   * Same as process().
   */
  public void run()
  {
    process();
  }
}
