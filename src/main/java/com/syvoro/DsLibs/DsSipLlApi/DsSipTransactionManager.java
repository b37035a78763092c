package com.syvoro.DsLibs.DsSipLlApi;

import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipAckMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipCancelMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipGenericHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipObject.DsSipRouteHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipURL;
import com.syvoro.DsLibs.DsSipObject.DsSipViaHeader;
import com.syvoro.DsLibs.DsSipObject.DsURI;
import com.syvoro.DsLibs.DsSipParser.DsSipMsgParser;
import com.syvoro.DsLibs.DsUtil.DsBindingInfo;
import com.syvoro.DsLibs.DsUtil.DsClientCallbackThreadPool;
import com.syvoro.DsLibs.DsUtil.DsConfigManager;
import com.syvoro.DsLibs.DsUtil.DsDataIThreadPool;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;
import com.syvoro.DsLibs.DsUtil.DsMessageProcessingTimeRecord;
import com.syvoro.DsLibs.DsUtil.DsServerCallbackThreadPool;
import com.syvoro.DsLibs.DsUtil.DsUnitOfWork;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The transaction manager: one per process, made by the application with the address and port
 * to listen on (UDP). It reads requests and responses off its listen point, matches them to
 * their transactions, hands new requests to the DsSipRequestInterface registered for their
 * method, and makes the client transactions of the requests the application sends.
 * <p>
 * T1, T2 (ms) and the pools' thread counts are the system properties
 * com.syvoro.DsLibs.DsSipLlApi.T1, .T2, .dataiThreads, .ctCallbackThreads and
 * .stCallbackThreads, read when the manager is made.
 */
public class DsSipTransactionManager
{
  private static final Logger m_cat = DsLog4j.transactionCat;
  private static final String PREFIX = "com.syvoro.DsLibs.DsSipLlApi.";

  private static volatile DsSipTransactionManager m_instance;

  /** The pools outlive a closed manager: their threads never end. */
  private static DsDataIThreadPool m_dataiPool;
  private static DsClientCallbackThreadPool m_ctPool;
  private static DsServerCallbackThreadPool m_stPool;

  /** RFC 3261 timer values, in ms. */
  final long T1, T2;
  /** RFC 3261 T4, in ms. */
  static final long T4 = 5000;

  private DsUdpListenPoint m_listenPoint;
  private HashMap<String, DsSipRequestInterface> m_interfaces =
      new HashMap<String, DsSipRequestInterface>();
  private ConcurrentHashMap<String, DsSipClientTransaction> m_clients =
      new ConcurrentHashMap<String, DsSipClientTransaction>();
  private ConcurrentHashMap<String, DsSipServerTransaction> m_servers =
      new ConcurrentHashMap<String, DsSipServerTransaction>();
  /** INVITE server transactions that sent a 2xx, by Call-ID and CSeq number, for their ACK. */
  private ConcurrentHashMap<String, DsSipServerTransaction> m_acks =
      new ConcurrentHashMap<String, DsSipServerTransaction>();

  /**
   * Makes the transaction manager of this process, listening on UDP.
   *
   * @param localAddress the address (or host name) to listen on
   * @param localPort the port to listen on; 0 takes a free one (see getLocalPort)
   * @exception IOException if the listen point cannot be opened
   */
  public DsSipTransactionManager(String localAddress, int localPort) throws IOException
  {
    T1 = DsConfigManager.getProperty(PREFIX + "T1", 500);
    T2 = DsConfigManager.getProperty(PREFIX + "T2", 4000);
    m_listenPoint = new DsUdpListenPoint(this,
        new InetSocketAddress(InetAddress.getByName(localAddress), localPort));
    startThreads();
    m_instance = this;
    if (m_cat.isEnabledFor(Level.INFO))
      m_cat.info("transaction manager listening on " + m_listenPoint.getName()
          + " T1=" + T1 + " T2=" + T2 + " T4=" + T4);
  }

  /**
   * @return the transaction manager of this process, or null when none is open
   */
  public static DsSipTransactionManager getTransactionManager()
  {
    return m_instance;
  }

  private static synchronized void startThreads()
  {
    if (m_dataiPool != null)
      return;
    m_dataiPool = new DsDataIThreadPool(DsConfigManager.getProperty(PREFIX + "dataiThreads", 20));
    m_ctPool = new DsClientCallbackThreadPool(
        DsConfigManager.getProperty(PREFIX + "ctCallbackThreads", 20));
    m_stPool = new DsServerCallbackThreadPool(
        DsConfigManager.getProperty(PREFIX + "stCallbackThreads", 20));
  }

  /** @return the address listened on */
  private InetAddress getLocalAddress()
  {
    return m_listenPoint.getLocal().getAddress();
  }

  /** @return the port listened on */
  public int getLocalPort()
  {
    return m_listenPoint.getLocal().getPort();
  }

  /**
   * Registers the interface that receives the new requests of a method.
   *
   * @param requestInterface the interface
   * @param method the method name, as on the wire (INVITE, SUBSCRIBE...)
   * @exception DsException if no method is given
   */
  public void setRequestInterface(DsSipRequestInterface requestInterface, String method)
    throws DsException
  {
    if (method == null)
      throw new DsException("no method given for the request interface");
    synchronized (m_interfaces)
      {
        m_interfaces.put(method, requestInterface);
      }
  }

  /**
   * Makes a client transaction for the request; nothing is sent before its start().
   *
   * @param request the request
   * @param clientTransportInfo where to send it, or null for its Route or Request-URI
   * @param clientInterface the callbacks, or null
   */
  public DsSipClientTransaction createClientTransaction(DsSipRequest request,
      DsBindingInfo clientTransportInfo, DsSipClientTransactionInterface clientInterface)
    throws DsException
  {
    return new DsSipClientTransaction(this, request, clientTransportInfo, clientInterface);
  }

  /**
   * Makes a client transaction for the request and starts it.
   *
   * @see #createClientTransaction
   */
  public DsSipClientTransaction startClientTransaction(DsSipRequest request,
      DsBindingInfo clientTransportInfo, DsSipClientTransactionInterface clientInterface)
    throws DsException, IOException
  {
    DsSipClientTransaction ct =
        createClientTransaction(request, clientTransportInfo, clientInterface);
    ct.start();
    return ct;
  }

  /**
   * Closes the listen point and drops every transaction with its timers; afterwards
   * getTransactionManager() returns null.
   */
  public void close()
  {
    m_listenPoint.close();
    for (DsSipClientTransaction ct : m_clients.values())
      ct.terminate();
    for (DsSipServerTransaction st : m_servers.values())
      st.terminate();
    m_clients.clear();
    m_servers.clear();
    m_acks.clear();
    synchronized (DsSipTransactionManager.class)
      {
        if (m_instance == this)
          m_instance = null;
      }
  }

  // ---------------------------------------------------------------- receiving

  /**
   * A datagram arrived (selector thread): it is queued, by its Call-ID, for parsing.
   */
  void received(byte[] bytes, InetSocketAddress from)
  {
    String head = DsByteString.newString(bytes, 0, bytes.length);
    String callId = headerValue(head, "Call-ID", "i");
    String key = null;
    if (DsMessageProcessingTimeRecord.enable() && head.startsWith("INVITE "))
      {
        key = recordKey(head);
        if (key != null)
          DsMessageProcessingTimeRecord.getInstance()
              .addToMapForPacketReceive(key, System.currentTimeMillis());
      }
    // stamped before the submit, so the DATAI thread's dequeue stamp cannot come first
    if (key != null)
      DsMessageProcessingTimeRecord.getInstance()
          .updateMapForEnqueue(key, System.currentTimeMillis());
    m_dataiPool.submit(new DsSipMessageBytes(bytes, from, this),
        callId == null ? 0 : callId.hashCode());
  }

  /**
   * @return the key DsDataIWorkerThread records INVITE stamps under: what follows "Call-ID:"
   * up to the end of its line, or null
   */
  static String recordKey(String msg)
  {
    int index = msg.indexOf("Call-ID:");
    int end = index < 0 ? -1 : msg.indexOf("\r\n", index);
    return end < 0 ? null : msg.substring(index + 8, end);
  }

  /**
   * @return the trimmed value of the first header called name or compact (any case) in the
   * head of a message, or null
   */
  static String headerValue(String head, String name, String compact)
  {
    int i = head.indexOf('\n') + 1;
    while (i > 0 && i < head.length())
      {
        int eol = head.indexOf('\n', i);
        String line = head.substring(i, eol < 0 ? head.length() : eol).trim();
        if (line.length() == 0)
          return null;
        int colon = line.indexOf(':');
        if (colon > 0)
          {
            String n = line.substring(0, colon).trim();
            if (n.equalsIgnoreCase(name) || n.equalsIgnoreCase(compact))
              return line.substring(colon + 1).trim();
          }
        i = eol + 1;
      }
    return null;
  }

  /**
   * Parses a received message and hands it to its transaction (a DATAI thread).
   */
  void processMessage(byte[] bytes, InetSocketAddress from)
  {
    DsSipMessage msg;
    try
      {
        msg = DsSipMsgParser.parse(bytes, 0, bytes.length);
      }
    catch (Exception exc)
      {
        if (m_cat.isEnabledFor(Level.WARN))
          m_cat.warn("dropping a message that does not parse, from " + from, exc);
        return;
      }
    if (msg.isResponse())
      {
        DsSipClientTransaction ct = m_clients.get(clientKey(msg));
        if (ct != null)
          ct.onResponse((DsSipResponse) msg);
        else if (m_cat.isEnabledFor(Level.DEBUG))
          m_cat.debug("no client transaction for the response from " + from);
        return;
      }
    DsSipRequest request = (DsSipRequest) msg;
    int method = request.getMethodID();
    if (method == DsSipConstants.ACK)
      {
        DsSipServerTransaction st = m_servers.get(serverKey(request, DsSipConstants.BS_INVITE));
        if (st == null)
          st = m_acks.get(ackKey(request));
        if (st != null && request instanceof DsSipAckMessage)
          st.onAck((DsSipAckMessage) request);
        else if (m_cat.isEnabledFor(Level.DEBUG))
          m_cat.debug("no server transaction for the ACK from " + from);
        return;
      }
    DsByteString name = method == DsSipConstants.CANCEL ? DsSipConstants.BS_CANCEL
        : request.getMethod();
    String key = serverKey(request, name);
    DsSipServerTransaction st = m_servers.get(key);
    if (st != null)
      {
        st.onRetransmission();
        return;
      }
    st = new DsSipServerTransaction(this, request, key, from);
    m_servers.put(key, st);
    if (method == DsSipConstants.CANCEL)
      {
        DsSipServerTransaction invite =
            m_servers.get(serverKey(request, DsSipConstants.BS_INVITE));
        respond(st, invite == null ? 481 : 200);
        if (invite != null && request instanceof DsSipCancelMessage)
          invite.onCancel((DsSipCancelMessage) request);
        return;
      }
    DsSipRequestInterface ri;
    String allow;
    synchronized (m_interfaces)
      {
        ri = m_interfaces.get(name.toString());
        allow = "ACK, CANCEL";
        for (String m : m_interfaces.keySet())
          allow += ", " + m;
      }
    if (ri == null)
      respond(st, method == DsSipConstants.UNKNOWN ? 501 : 405, allow);
    else
      st.callback(DsSipServerTransaction.CB_REQUEST, ri);
  }

  private void respond(DsSipServerTransaction st, int code)
  {
    respond(st, code, null);
  }

  /**
   * Answers a request; a 405 lists the methods allowed.
   */
  private void respond(DsSipServerTransaction st, int code, String allow)
  {
    try
      {
        DsSipResponse response = st.createResponse(code);
        if (code == 405)
          response.addHeader(new DsSipGenericHeader(DsSipConstants.BS_ALLOW,
              new DsByteString(allow)));
        st.sendResponse(response);
      }
    catch (Exception exc)
      {
        if (m_cat.isEnabledFor(Level.WARN))
          m_cat.warn("error sending " + code, exc);
      }
  }

  // ---------------------------------------------------------------- keys

  /**
   * @return the key of the client transaction of a request sent or a response received
   */
  static String clientKey(DsSipMessage msg)
  {
    DsByteString method = msg.getCSeqMethod();
    if (DsSipMessage.getNewKeyPolicy())
      {
        DsSipViaHeader via = topVia(msg);
        if (via != null && via.getBranch() != null)
          return via.getBranch() + "|" + method;
      }
    return oldKey(msg, method);
  }

  /**
   * @return the key of the server transaction of a request, as if its method were method (an
   * ACK or a CANCEL looks for its INVITE)
   */
  static String serverKey(DsSipRequest request, DsByteString method)
  {
    if (DsSipMessage.getNewKeyPolicy())
      {
        DsSipViaHeader via = topVia(request);
        DsByteString branch = via == null ? null : via.getBranch();
        if (branch != null && branch.toString().startsWith("z9hG4bK"))
          return branch + "|" + via.getHost() + ":" + via.getPort() + "|" + method;
      }
    return oldKey(request, method);
  }

  private static String oldKey(DsSipMessage msg, DsByteString method)
  {
    return msg.getCallId() + "|" + msg.getCSeqNumber() + "|" + method + "|" + msg.getFromTag();
  }

  /** @return the key an ACK to a 2xx is matched by: Call-ID and CSeq number */
  static String ackKey(DsSipMessage msg)
  {
    return msg.getCallId() + "|" + msg.getCSeqNumber();
  }

  /** @return the top Via, or null when there is none or it is malformed */
  static DsSipViaHeader topVia(DsSipMessage msg)
  {
    try
      {
        return msg.getViaHeaderValidate();
      }
    catch (Exception exc)
      {
        return null;
      }
  }

  /** @return the callback pool index of a message: the hash of its Call-ID */
  static int index(DsSipMessage msg)
  {
    DsByteString callId = msg.getCallId();
    return callId == null ? 0 : callId.toString().trim().hashCode();
  }

  void addClient(String key, DsSipClientTransaction ct)
  {
    m_clients.put(key, ct);
  }

  void removeClient(String key, DsSipClientTransaction ct)
  {
    if (key != null)
      m_clients.remove(key, ct);
  }

  void addAck(String key, DsSipServerTransaction st)
  {
    m_acks.put(key, st);
  }

  void removeServer(String key, String ackKey, DsSipServerTransaction st)
  {
    m_servers.remove(key, st);
    if (ackKey != null)
      m_acks.remove(ackKey, st);
  }

  // ---------------------------------------------------------------- sending

  /**
   * @return a new Via for this listen point with a new RFC 3261 branch
   */
  DsSipViaHeader newVia()
  {
    String host = getLocalAddress().getHostAddress();
    if (host.indexOf(':') >= 0)
      host = "[" + host + "]";
    DsSipViaHeader via = new DsSipViaHeader(new DsByteString(host), getLocalPort(),
        DsSipConstants.BS_UDP);
    via.setBranch(DsSipViaHeader.generateBranch());
    return via;
  }

  /**
   * @return where a request goes: the binding's remote address, else the top Route (loose
   * routing), else its Request-URI's host and port (5060 when none)
   * @exception IOException (UnknownHostException) when there is no address to send to
   */
  InetSocketAddress resolve(DsSipRequest request, DsBindingInfo info) throws IOException
  {
    if (info != null && info.getRemoteAddress() != null)
      return new InetSocketAddress(info.getRemoteAddress(),
          info.getRemotePort() > 0 ? info.getRemotePort() : 5060);
    DsURI uri = null;
    try
      {
        DsSipRouteHeader route = (DsSipRouteHeader) request.getHeaderValidate(DsSipConstants.ROUTE);
        if (route != null)
          uri = route.getURI();
      }
    catch (Exception exc)
      {
        throw new UnknownHostException("malformed Route: " + exc.getMessage());
      }
    if (uri == null)
      uri = request.getURI();
    if (uri == null || !uri.isSipURL())
      throw new UnknownHostException("no SIP URI to send to: " + uri);
    DsSipURL url = (DsSipURL) uri;
    return new InetSocketAddress(InetAddress.getByName(url.getHost().toString()),
        url.getPort() < 0 ? 5060 : url.getPort());
  }

  /**
   * Sends a message; its before-send and after-send stamps are recorded when asked and
   * DsMessageProcessingTimeRecord is enabled.
   *
   * @param stamp true only for the first response to a received INVITE, so each INVITE
   * received fills one round of stamps
   */
  void send(byte[] bytes, InetSocketAddress to, boolean stamp) throws IOException
  {
    String key = null;
    if (stamp && DsMessageProcessingTimeRecord.enable())
      {
        key = recordKey(DsByteString.newString(bytes, 0, bytes.length));
        if (key != null)
          DsMessageProcessingTimeRecord.getInstance()
              .updateMapForBeforeSend(key, System.currentTimeMillis());
      }
    m_listenPoint.send(bytes, to);
    if (key != null)
      DsMessageProcessingTimeRecord.getInstance()
          .updateMapForAfterSend(key, System.currentTimeMillis());
  }

  // ---------------------------------------------------------------- threads

  static void clientCallback(DsUnitOfWork cb, int index)
  {
    m_ctPool.submit(cb, index);
  }

  static void serverCallback(DsUnitOfWork cb, int index)
  {
    m_stPool.submit(cb, index);
  }
}
