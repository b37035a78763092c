package com.syvoro.DsLibs.DsUtil;

import java.net.InetAddress;

/**
 * A network binding: the remote address and port a request is sent to.
 */
public class DsBindingInfo {
    private InetAddress m_remoteAddress;
    private int m_remotePort;

    /**
     * A binding to a remote address and port.
     */
    public DsBindingInfo(InetAddress remoteAddress, int remotePort) {
        m_remoteAddress = remoteAddress;
        m_remotePort = remotePort;
    }

    /** @return the remote address, or null */
    public InetAddress getRemoteAddress() { return m_remoteAddress; }
    /** @return the remote port, or 0 */
    public int getRemotePort() { return m_remotePort; }
}
