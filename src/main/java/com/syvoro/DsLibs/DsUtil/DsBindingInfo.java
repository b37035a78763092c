package com.syvoro.DsLibs.DsUtil;

import java.net.InetAddress;

/**
 * A network binding: the local and remote address and port and the transport between them.
 * An unset address is null, an unset port 0.
 */
public class DsBindingInfo {
    /** The UDP transport, the default. */
    public static final int UDP = 1;

    private InetAddress m_localAddress;
    private int m_localPort;
    private InetAddress m_remoteAddress;
    private int m_remotePort;
    private int m_transport = UDP;

    /**
     * A binding with nothing set yet.
     */
    public DsBindingInfo() {
    }

    /**
     * A UDP binding to a remote address and port.
     */
    public DsBindingInfo(InetAddress remoteAddress, int remotePort) {
        this(null, 0, remoteAddress, remotePort, UDP);
    }

    /**
     * A binding to a remote address and port over the given transport.
     */
    public DsBindingInfo(InetAddress remoteAddress, int remotePort, int transport) {
        this(null, 0, remoteAddress, remotePort, transport);
    }

    /**
     * A binding with every part given.
     */
    public DsBindingInfo(InetAddress localAddress, int localPort, InetAddress remoteAddress,
                         int remotePort, int transport) {
        m_localAddress = localAddress;
        m_localPort = localPort;
        m_remoteAddress = remoteAddress;
        m_remotePort = remotePort;
        m_transport = transport;
    }

    /** @return the local address, or null */
    public InetAddress getLocalAddress() { return m_localAddress; }
    /** @param addr the local address */
    public void setLocalAddress(InetAddress addr) { m_localAddress = addr; }
    /** @return the local port, or 0 */
    public int getLocalPort() { return m_localPort; }
    /** @param port the local port */
    public void setLocalPort(int port) { m_localPort = port; }
    /** @return the remote address, or null */
    public InetAddress getRemoteAddress() { return m_remoteAddress; }
    /** @param addr the remote address */
    public void setRemoteAddress(InetAddress addr) { m_remoteAddress = addr; }
    /** @return the remote port, or 0 */
    public int getRemotePort() { return m_remotePort; }
    /** @param port the remote port */
    public void setRemotePort(int port) { m_remotePort = port; }
    /** @return the transport, such as UDP */
    public int getTransport() { return m_transport; }
    /** @param transport the transport, such as UDP */
    public void setTransport(int transport) { m_transport = transport; }

    public String toString() {
        return "local " + m_localAddress + ":" + m_localPort + " remote " + m_remoteAddress
            + ":" + m_remotePort + " transport " + m_transport;
    }
}
