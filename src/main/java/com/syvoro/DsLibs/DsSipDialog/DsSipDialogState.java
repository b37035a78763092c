package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipCSeqHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipContactHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipFromHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipGenericHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipNameAddrHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipNotifyMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;
import com.syvoro.DsLibs.DsSipObject.DsSipRouteHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipToHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipURL;
import com.syvoro.DsLibs.DsSipObject.DsURI;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The state of one dialog at this user agent (RFC 3261 12): Call-ID, local and remote tag and
 * URI, local and remote CSeq, remote target, route set and the local Contact. Dialog usages
 * (INVITE and SUBSCRIBE dialogs) hold references on it.
 * <p>
 * init makes the state from the request that starts the dialog (state 1, one reference: the
 * maker's); create completes it from the tagged response (or, for a subscriber, the NOTIFY),
 * which registers it under its key, where get finds it. When the last reference is removed the
 * state is terminated and no longer registered.
 * <p>
 * Keys are those of this user agent's side: createKey(request) of a received request and
 * createKey(response) of a received response equal getKey() of the dialog they belong to.
 */
public class DsSipDialogState
{
    /** Initialised from the request, no dialog created yet. */
    public static final int STATE_INITIAL = 1;
    /** Created from a provisional response. */
    public static final int STATE_EARLY = 2;
    /** Created from a 2xx (or NOTIFY). */
    public static final int STATE_CONFIRMED = 3;
    /** Its last reference is removed. */
    private static final int STATE_TERMINATED = 4;

    /** check(): the CSeq is higher than the last one received (or the first one). */
    private static final int IN_ORDER = 0;
    /** check(): the CSeq equals the last one received. */
    private static final int SAME_CSEQ = 1;
    /** check(): the CSeq is lower than the last one received; answer 500. */
    public static final int OUT_OF_ORDER = 2;

    private static Logger m_cat = DsLog4j.dialogCat;
    /**
     * The created states by key.
     */
    private static HashMap m_states = new HashMap(37);
    private static final DsByteString BS_70 = new DsByteString("70");

    private DsSipRole m_role;
    private int m_state = STATE_INITIAL;
    private int m_references = 1;
    private DsByteString m_callId;
    /**
     * The local and remote name-addr (To or From value without its tag).
     */
    private DsByteString m_localParty;
    private DsByteString m_remoteParty;
    private DsByteString m_localTag;
    private DsByteString m_remoteTag;
    private long m_localCSeq;
    private long m_remoteCSeq = -1;
    private DsURI m_remoteTarget;
    /**
     * Of DsSipRouteHeader, in the order they go into a request.
     */
    private List m_routeSet = new ArrayList();
    private DsSipContactHeader m_localContact;
    private boolean m_secure;
    private DsSipDialogKey m_key;

    private DsSipDialogState()
    {
    }

    /**
     * Makes the state of a dialog from the request that starts it (state 1, one reference).
     *
     * @param role UAC for a request sent, UAS for one received
     * @param request the request
     * @exception DsSipDialogException if it lacks Call-ID, From or To, or a header does not parse
     */
    public static DsSipDialogState init(DsSipRole role, DsSipRequest request) throws DsSipDialogException
    {
        DsSipDialogState state = new DsSipDialogState();
        state.m_role = role;
        state.m_callId = request.getCallId();
        try {
            DsSipNameAddrHeader from = (DsSipNameAddrHeader) request.getHeaderValidate(DsSipConstants.FROM);
            DsSipNameAddrHeader to = (DsSipNameAddrHeader) request.getHeaderValidate(DsSipConstants.TO);
            if (from == null || to == null || state.m_callId == null)
                throw new DsSipDialogException("request lacks Call-ID, From or To");
            DsSipContactHeader contact = request.getContactHeaderValidate();
            DsSipNameAddrHeader local = from, remote = to;
            if (role == DsSipRole.UAC) {
                state.m_localCSeq = request.getCSeqNumber();
                state.m_remoteTarget = request.getURI();
                state.m_localContact = contact;
                state.setRouteSet(request, DsSipConstants.ROUTE, false);
            } else {
                local = to;
                remote = from;
                state.m_remoteCSeq = request.getCSeqNumber();
                state.m_remoteTarget = (contact == null) ? null : contact.getURI();
                state.setRouteSet(request, DsSipConstants.RECORD_ROUTE, false);
            }
            state.m_localTag = local.getTag();
            state.m_remoteTag = remote.getTag();
            state.m_localParty = party(local);
            state.m_remoteParty = party(remote);
        } catch (DsSipDialogException exc) {
            throw exc;
        } catch (DsException exc) {
            throw new DsSipDialogException("error reading the request", exc);
        }
        DsURI uri = request.getURI();
        state.m_secure = (uri instanceof DsSipURL) && ((DsSipURL) uri).isSecure();
        return state;
    }

    /**
     * Creates the dialog from a response to the request it was initialised from (received on the
     * UAC: remote tag, route set, remote target; sent on the UAS: local tag and Contact); a 2xx
     * confirms it, a 1xx makes it early. Again on an early dialog, a 2xx confirms it and
     * recomputes its route set and target. The state is registered under its key.
     *
     * @exception DsSipDialogException if the response has no To tag
     */
    public synchronized void create(DsSipResponse response) throws DsSipDialogException
    {
        DsByteString tag = response.getToTag();
        if (tag == null)
            throw new DsSipDialogException("response has no To tag");
        try {
            DsSipContactHeader contact = response.getContactHeaderValidate();
            if (m_role == DsSipRole.UAC) {
                m_remoteTag = tag;
                setRouteSet(response, DsSipConstants.RECORD_ROUTE, true);
                if (contact != null)
                    m_remoteTarget = contact.getURI();
            } else {
                m_localTag = tag;
                if (contact != null)
                    m_localContact = contact;
            }
        } catch (DsException exc) {
            throw new DsSipDialogException("error reading the response", exc);
        }
        if (response.getResponseClass() == 2)
            m_state = STATE_CONFIRMED;
        else if (m_state < STATE_EARLY)
            m_state = STATE_EARLY;
        register();
    }

    /**
     * Creates a subscriber's (UAC) dialog from a NOTIFY received for its SUBSCRIBE: remote tag
     * from its From, route set from its Record-Route, remote target from its Contact. The state is
     * confirmed and registered under its key.
     *
     * @exception DsSipDialogException if the NOTIFY has no To tag
     */
    public synchronized void create(DsSipNotifyMessage notify) throws DsSipDialogException
    {
        if (notify.getToTag() == null)
            throw new DsSipDialogException("NOTIFY has no To tag");
        try {
            m_remoteTag = notify.getFromTag();
            setRouteSet(notify, DsSipConstants.RECORD_ROUTE, false);
            DsSipContactHeader contact = notify.getContactHeaderValidate();
            if (contact != null)
                m_remoteTarget = contact.getURI();
        } catch (DsException exc) {
            throw new DsSipDialogException("error reading the NOTIFY", exc);
        }
        m_state = STATE_CONFIRMED;
        register();
    }

    /**
     * @return the key of this dialog (Call-ID, local tag, remote tag); null before create
     */
    public synchronized DsSipDialogKey getKey()
    {
        return m_key;
    }

    /**
     * @return the key of the dialog a received request belongs to: Call-ID, To tag (local),
     * From tag (remote)
     * @exception DsSipDialogException if the request has no Call-ID
     */
    public static DsSipDialogKey createKey(DsSipRequest request) throws DsSipDialogException
    {
        return createKey(request, request.getToTag(), request.getFromTag());
    }

    /**
     * @return the key of the dialog a received response belongs to: Call-ID, From tag (local),
     * To tag (remote)
     * @exception DsSipDialogException if the response has no Call-ID
     */
    public static DsSipDialogKey createKey(DsSipResponse response) throws DsSipDialogException
    {
        return createKey(response, response.getFromTag(), response.getToTag());
    }

    private static DsSipDialogKey createKey(DsSipMessage message, DsByteString local, DsByteString remote)
        throws DsSipDialogException
    {
        if (message.getCallId() == null)
            throw new DsSipDialogException("message has no Call-ID");
        return new DsSipDialogKey(message.getCallId(), local, remote);
    }

    /**
     * @return the To tag of the response, which tells the dialogs of a forked INVITE apart
     */
    public static DsByteString getToId(DsSipResponse response)
    {
        return response.getToTag();
    }

    /**
     * @return the created, not terminated state registered under the key, or null
     */
    public static DsSipDialogState get(DsSipDialogKey key)
    {
        if (key == null)
            return null;
        synchronized (m_states) {
            return (DsSipDialogState) m_states.get(key);
        }
    }

    /**
     * Checks the CSeq of a request received in this dialog against the last one received, and
     * records it unless it is out of order.
     *
     * @param request the request received
     * @param targetRefresh true for a target refresh request (re-INVITE): its Contact becomes
     * the remote target
     * @return IN_ORDER (0), SAME_CSEQ (1) or OUT_OF_ORDER (2)
     */
    public synchronized int check(DsSipRequest request, boolean targetRefresh)
    {
        long cseq = request.getCSeqNumber();
        if (m_remoteCSeq >= 0 && cseq < m_remoteCSeq)
            return OUT_OF_ORDER;
        int ret = (cseq == m_remoteCSeq) ? SAME_CSEQ : IN_ORDER;
        m_remoteCSeq = cseq;
        if (targetRefresh)
            refreshTarget(request);
        return ret;
    }

    /**
     * One more usage holds this state.
     */
    public synchronized void addReference()
    {
        m_references++;
    }

    /**
     * A usage lets go of this state; after the last one it is terminated and no longer
     * registered.
     */
    public void removeReference()
    {
        DsSipDialogKey key;
        synchronized (this) {
            if (--m_references > 0)
                return;
            m_state = STATE_TERMINATED;
            key = m_key;
        }
        if (key != null) {
            synchronized (m_states) {
                if (m_states.get(key) == this)
                    m_states.remove(key);
            }
        }
        if (m_cat.isEnabledFor(Level.DEBUG))
            m_cat.debug("dialog state terminated: " + key);
    }

    /**
     * @return STATE_INITIAL (1), STATE_EARLY, STATE_CONFIRMED or STATE_TERMINATED
     */
    public synchronized int getState()
    {
        return m_state;
    }

    /**
     * @return the URI requests in this dialog are sent to
     */
    synchronized DsURI getRemoteTarget()
    {
        return m_remoteTarget;
    }

    /**
     * Creates a request of the method within this dialog (of the message class of the method:
     * an INVITE is a DsSipInviteMessage) with Call-ID, From and To with their tags, the next local
     * CSeq, Max-Forwards, the remote target as Request-URI, the route set and, except on BYE and
     * CANCEL, the local Contact.
     *
     * @param method the method name, e.g. BS_BYE
     */
    public synchronized DsSipRequest createSubsequentRequest(DsByteString method) throws DsSipDialogException
    {
        DsSipRequest request = DsSipRequest.createRequest(method, m_remoteTarget);
        try {
            request.addHeader(new DsSipFromHeader(m_localParty));
            request.addHeader(new DsSipToHeader(m_remoteParty));
        } catch (DsException exc) {
            throw new DsSipDialogException("error creating From or To", exc);
        }
        request.addHeader(new DsSipCSeqHeader(0, method));
        request.addHeader(new DsSipGenericHeader(DsSipConstants.BS_MAX_FORWARDS, BS_70));
        int id = request.getMethodID();
        if (m_localContact != null && id != DsSipConstants.BYE && id != DsSipConstants.CANCEL)
            request.addHeader((DsSipHeader) m_localContact.clone());
        prepareSubsequentRequest(request);
        return request;
    }

    /**
     * Sets this dialog's Call-ID, tags, next local CSeq (not on ACK or CANCEL), Request-URI and
     * route set on a request to send within it.
     *
     * @exception DsSipDialogException if the request lacks From or To
     */
    public synchronized void prepareSubsequentRequest(DsSipRequest request) throws DsSipDialogException
    {
        try {
            DsSipNameAddrHeader from = (DsSipNameAddrHeader) request.getHeaderValidate(DsSipConstants.FROM);
            DsSipNameAddrHeader to = (DsSipNameAddrHeader) request.getHeaderValidate(DsSipConstants.TO);
            if (from == null || to == null)
                throw new DsSipDialogException("request lacks From or To");
            from.setTag(m_localTag);
            to.setTag(m_remoteTag);
        } catch (DsSipDialogException exc) {
            throw exc;
        } catch (DsException exc) {
            throw new DsSipDialogException("error reading From or To", exc);
        }
        request.setCallId(m_callId);
        int id = request.getMethodID();
        if (id != DsSipConstants.ACK && id != DsSipConstants.CANCEL)
            request.addHeader(new DsSipCSeqHeader(++m_localCSeq, request.getMethod()));
        setRoute(request);
    }

    /**
     * Addresses the request by this dialog (loose routing): the remote target as Request-URI
     * (an ACK keeps its own, the Contact of the 2xx it answers) and the route set as its Route
     * headers.
     */
    public synchronized void setRoute(DsSipRequest request) throws DsSipDialogException
    {
        if (m_remoteTarget != null && request.getMethodID() != DsSipConstants.ACK)
            request.setURI((DsURI) m_remoteTarget.clone());
        request.removeHeaders(DsSipConstants.ROUTE);
        for (Iterator it = m_routeSet.iterator(); it.hasNext();)
            request.addHeader((DsSipHeader) ((DsSipHeader) it.next()).clone());
    }

    /**
     * @return true if this dialog is secure (sips) and the URI is not
     */
    public synchronized boolean violatesSecurity(DsURI uri)
    {
        return m_secure && !((uri instanceof DsSipURL) && ((DsSipURL) uri).isSecure());
    }

    public synchronized String toString()
    {
        return "DsSipDialogState[" + m_role + ", state " + m_state + ", " + m_key + "]";
    }

    /**
     * A new state with this one's data and one reference, for another dialog of the same request
     * (a fork).
     */
    synchronized DsSipDialogState copy()
    {
        DsSipDialogState state = new DsSipDialogState();
        state.m_role = m_role;
        state.m_state = m_state;
        state.m_callId = m_callId;
        state.m_localParty = m_localParty;
        state.m_remoteParty = m_remoteParty;
        state.m_localTag = m_localTag;
        state.m_remoteTag = m_remoteTag;
        state.m_localCSeq = m_localCSeq;
        state.m_remoteCSeq = m_remoteCSeq;
        state.m_remoteTarget = m_remoteTarget;
        state.m_routeSet = new ArrayList(m_routeSet);
        state.m_localContact = m_localContact;
        state.m_secure = m_secure;
        return state;
    }

    synchronized DsSipContactHeader getLocalContact()
    {
        return m_localContact;
    }

    synchronized void setLocalContact(DsSipContactHeader contact)
    {
        m_localContact = contact;
    }

    /**
     * The Contact of the message (if any) becomes the remote target.
     */
    synchronized void refreshTarget(DsSipMessage message)
    {
        try {
            DsSipContactHeader contact = message.getContactHeaderValidate();
            if (contact != null)
                m_remoteTarget = contact.getURI();
        } catch (DsException exc) {
            if (m_cat.isEnabledFor(Level.WARN))
                m_cat.warn("bad Contact, remote target kept", exc);
        }
    }

    private void register()
    {
        m_key = new DsSipDialogKey(m_callId, m_localTag, m_remoteTag);
        synchronized (m_states) {
            m_states.put(m_key, this);
        }
        if (m_cat.isEnabledFor(Level.DEBUG))
            m_cat.debug("dialog state created: " + this);
    }

    // the route set from the message's Route or Record-Route headers, reversed if asked
    private void setRouteSet(DsSipMessage message, int headerId, boolean reverse) throws DsException
    {
        List routes = new ArrayList();
        for (Iterator it = message.getHeadersValidate(headerId).iterator(); it.hasNext();) {
            DsSipHeader header = (DsSipHeader) it.next();
            DsSipRouteHeader route = new DsSipRouteHeader(header.getValue());
            if (reverse)
                routes.add(0, route);
            else
                routes.add(route);
        }
        m_routeSet = routes;
    }

    // the name-addr of a To or From without its tag
    private static DsByteString party(DsSipNameAddrHeader header)
    {
        DsSipNameAddrHeader copy = (DsSipNameAddrHeader) header.clone();
        copy.removeTag();
        return copy.getValue();
    }
}
