package com.syvoro.DsLibs.DsUtil;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * DsIcmpDatagramSocketImpl provides an interface for ICMP protocol access.
 *
 */
class DsIcmpDatagramSocketImpl {

  static {
    // Runs the native init once, when the class loads, so it happens before any instance calls
    // create().
    init();
  }

  /**
   * This constructor creates an ICMP Datagram Socket on a system generated port
   * on the local host address.
   *
   * @exception SocketException -- if fail to create a socket.
   */
  public DsIcmpDatagramSocketImpl() throws SocketException {
    this(0, null);
  }

  /**
   * This constructor creates an ICMP Datagram Socket on the user selected port
   * on the local host address.
   *
   * @param port -- local port number
   */
  public DsIcmpDatagramSocketImpl(int port) throws SocketException {
    this(port, null);
  }

  /**
   * This constructor creates an ICMP Datagram Socket on the user selected port
   * and IP address on the local host.
   *
   * @param port -- local port number
   * @param laddr -- local IP address
   */
  public DsIcmpDatagramSocketImpl(int port, InetAddress laddr)
      throws SocketException {
    // The port is checked before create(), so an out-of-range port throws without allocating a
    // native socket.
    if (port < 0 || port > 65535) {
      throw new IllegalArgumentException(
          "Port number is out of range [0 - 0xFFFF]:" + port);
    }
    create();

    // bind is skipped only when both values are defaults. A port of 0 with a given address, or an
    // explicit port with a null address, still goes through bind.
    if (port == 0 && laddr == null) {
      // do nothing and let system determine port number
      // and host address
      return;
    }

    bind(port, laddr);
  }

  /**
   * Return the local ICMP port.
   *
   * @return The local port.
   */
  public int getLocalPort() {
    return localPort;
  }

  /**
   * Return the local IP address.
   *
   * @return The local IP address.
   */
  public InetAddress getLocalAddress() {
    return localAddress;
  }

  private static native void init();

  native void create() throws SocketException;

  native void connect(InetAddress address, int port) throws SocketException;

  native void bind(int lport, InetAddress addr) throws SocketException;

  native void send(DatagramPacket p) throws SocketException;

  native void receive(DatagramPacket p) throws SocketException;

  native int getSendBufferSize() throws SocketException;

  native void setSendBufferSize(int size) throws SocketException;

  native int getReceiveBufferSize() throws SocketException;

  native void setReceiveBufferSize(int size) throws SocketException;

  native void close() throws SocketException;

  private int fd = -1;
  private InetAddress localAddress;
  private int localPort;
}
