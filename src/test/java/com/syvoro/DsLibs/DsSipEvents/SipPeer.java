package com.syvoro.DsLibs.DsSipEvents;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A plain UDP peer on 127.0.0.1 speaking SIP text to the user agent under test. Its requests
 * come from sip:peer@127.0.0.1 and go to sip:ua@127.0.0.1.
 */
class SipPeer
{
    private final DatagramSocket m_socket;
    private final InetAddress m_host;
    private final int m_uaPort;
    /** Messages received and not taken yet. */
    private final List<String> m_pending = new ArrayList<String>();
    /** Start line, Call-ID and CSeq of each message received, to drop retransmissions. */
    private final Set<String> m_seen = new HashSet<String>();
    private int m_branch;

    SipPeer(int uaPort) throws IOException
    {
        m_host = InetAddress.getByName("127.0.0.1");
        m_socket = new DatagramSocket(0, m_host);
        m_uaPort = uaPort;
    }

    int port()
    {
        return m_socket.getLocalPort();
    }

    String contact()
    {
        return "Contact: <sip:peer@127.0.0.1:" + port() + ">";
    }

    void close()
    {
        m_socket.close();
    }

    void send(String text) throws IOException
    {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        m_socket.send(new DatagramPacket(b, b.length, m_host, m_uaPort));
    }

    /**
     * @return the first message received, now or within ms, whose start line begins with prefix
     * (e.g. "NOTIFY " or "SIP/2.0 202"), or null; other messages are kept for later calls
     */
    String next(String prefix, long ms) throws IOException
    {
        long end = System.currentTimeMillis() + ms;
        while (true)
        {
            for (Iterator<String> it = m_pending.iterator(); it.hasNext(); )
            {
                String m = it.next();
                if (m.startsWith(prefix))
                {
                    it.remove();
                    return m;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return null;
            byte[] buf = new byte[8192];
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            m_socket.setSoTimeout((int) left);
            try
            {
                m_socket.receive(p);
            }
            catch (SocketTimeoutException e)
            {
                return null;
            }
            String m = new String(buf, 0, p.getLength(), StandardCharsets.UTF_8);
            String id = m.substring(0, m.indexOf("\r\n")) + header(m, "Call-ID") + header(m, "CSeq");
            if (m_seen.add(id))
                m_pending.add(m);
        }
    }

    /**
     * A request from the peer: From sip:peer@127.0.0.1;tag=fromTag, To sip:ua@127.0.0.1 (with
     * toTag if not null), the extra header lines and no body.
     */
    String request(String method, String uri, String callId, String fromTag, String toTag,
                   int cseq, String... extra)
    {
        StringBuilder sb = new StringBuilder(method + " " + uri + " SIP/2.0\r\n");
        sb.append("Via: SIP/2.0/UDP 127.0.0.1:" + port() + ";branch=z9hG4bKpeer" + (++m_branch)
                  + "\r\n");
        sb.append("Max-Forwards: 70\r\n");
        sb.append("From: <sip:peer@127.0.0.1>;tag=" + fromTag + "\r\n");
        sb.append("To: <sip:ua@127.0.0.1>" + (toTag == null ? "" : ";tag=" + toTag) + "\r\n");
        sb.append("Call-ID: " + callId + "\r\nCSeq: " + cseq + " " + method + "\r\n");
        return finish(sb, extra);
    }

    /**
     * A response to a request received: its Vias, From, To (given toTag if it has none), Call-ID
     * and CSeq, then the extra header lines.
     */
    String respond(String request, int code, String toTag, String... extra)
    {
        StringBuilder sb = new StringBuilder("SIP/2.0 " + code + " Reason\r\n");
        for (String line : request.split("\r\n"))
        {
            if (line.length() == 0)
                break;
            String name = line.substring(0, Math.max(line.indexOf(':'), 0)).trim();
            if (name.equalsIgnoreCase("Via") || name.equalsIgnoreCase("From")
                || name.equalsIgnoreCase("Call-ID") || name.equalsIgnoreCase("CSeq"))
                sb.append(line).append("\r\n");
            else if (name.equalsIgnoreCase("To"))
                sb.append(line).append(line.contains("tag=") || toTag == null ? "" : ";tag=" + toTag)
                    .append("\r\n");
        }
        return finish(sb, extra);
    }

    private static String finish(StringBuilder sb, String... extra)
    {
        for (String h : extra)
            sb.append(h).append("\r\n");
        return sb.append("Content-Length: 0\r\n\r\n").toString();
    }

    /**
     * @return the value of the first header called name in the message, or null
     */
    static String header(String msg, String name)
    {
        for (String line : msg.split("\r\n"))
        {
            if (line.length() == 0)
                return null;
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name))
                return line.substring(colon + 1).trim();
        }
        return null;
    }

    static String body(String msg)
    {
        return msg.substring(msg.indexOf("\r\n\r\n") + 4);
    }

    /**
     * @return the integer value of the parameter called name in a header value, or -1
     */
    static long param(String value, String name)
    {
        for (String p : value.split(";"))
            if (p.trim().startsWith(name + "="))
                return Long.parseLong(p.trim().substring(name.length() + 1));
        return -1;
    }
}
