package com.syvoro.DsLibs.DsSipLlApi;

import com.syvoro.DsLibs.DsUtil.DsLog4j;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The UDP listen point: a non-blocking DatagramChannel polled by a DsSelector. Each datagram
 * read is handed to the transaction manager, which queues it for parsing.
 */
class DsUdpListenPoint implements DsSelectable
{
  private static final Logger m_cat = DsLog4j.wireCat;

  private DatagramChannel m_channel;
  private InetSocketAddress m_local;
  private DsSipTransactionManager m_tm;
  /** Only the selector thread reads, so one buffer does. */
  private ByteBuffer m_buffer = ByteBuffer.allocate(65536);

  /**
   * Binds the channel and registers it with a selector.
   */
  DsUdpListenPoint(DsSipTransactionManager tm, InetSocketAddress local) throws IOException
  {
    m_tm = tm;
    m_channel = DatagramChannel.open();
    try
      {
        m_channel.bind(local);
        m_channel.configureBlocking(false);
      }
    catch (IOException ioe)
      {
        m_channel.close();
        throw ioe;
      }
    m_local = (InetSocketAddress) m_channel.getLocalAddress();
    if (DsSelector.register(this) == null)
      {
        m_channel.close();
        throw new IOException("no selector for " + getName());
      }
  }

  public String getName()
  {
    return "UDP:" + m_local;
  }

  public SelectableChannel getChannel()
  {
    return m_channel;
  }

  public int getOperation()
  {
    return SelectionKey.OP_READ;
  }

  /**
   * Reads every datagram waiting and hands each to the transaction manager.
   */
  public void process(SelectionKey sk)
  {
    try
      {
        SocketAddress from;
        while ((from = m_channel.receive(m_buffer)) != null)
          {
            m_buffer.flip();
            byte[] bytes = new byte[m_buffer.remaining()];
            m_buffer.get(bytes);
            m_buffer.clear();
            if (m_cat.isEnabledFor(Level.DEBUG))
              m_cat.debug("received from " + from + ":\n"
                  + new String(bytes, 0, bytes.length, "UTF-8"));
            m_tm.received(bytes, (InetSocketAddress) from);
          }
      }
    catch (IOException ioe)
      {
        m_buffer.clear();
        if (m_cat.isEnabledFor(Level.WARN))
          m_cat.warn("error reading " + getName(), ioe);
      }
  }

  /**
   * Sends one datagram.
   */
  void send(byte[] bytes, InetSocketAddress to) throws IOException
  {
    if (m_cat.isEnabledFor(Level.DEBUG))
      m_cat.debug("sending to " + to + ":\n" + new String(bytes, 0, bytes.length, "UTF-8"));
    m_channel.send(ByteBuffer.wrap(bytes), to);
  }

  /** @return the bound address and port */
  InetSocketAddress getLocal()
  {
    return m_local;
  }

  void close()
  {
    try
      {
        m_channel.close();
      }
    catch (IOException ioe)
      {
        if (m_cat.isEnabledFor(Level.INFO))
          m_cat.info("error closing " + getName(), ioe);
      }
  }
}
