package com.syvoro.DsLibs.DsSipEvents;

import com.syvoro.DsLibs.DsSipDialog.DsSipDialogKey;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsUtil.DsLog4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 *  DsSipSubscriptionKey uniquely defines an SIP subscription.
 */

public class DsSipSubscriptionKey {
    
    private static Logger m_cat = DsLog4j.eventsCat;

    private DsSipDialogKey m_dialogKey;

    private DsByteString m_eventName;

    private DsByteString m_eventId;


    /**
     *  DsSipSubscriptionKey uniquely defines an SIP subscription.
     *  Subscriptions are uniquely identified by a combination of
     *  a dialog, Call-Id, event name, To-tag and From-tag, and
     *  event ID.  Since the dialog already includes Call-Id, To,
     *  and From, this class allow subscriptions to be uniquely
     *  identified by dialog, event name, and event ID.
     *
     *  @param  dialogKey   uniquely identifies the dialog, must
     *          not be null.
     *  @param  eventName   from the Event header, an RFC3265 event
     *          name.  May end with .<vendor-name>.  For example,
     *          dialog, or dialog.<vendor-name>.  Must not
     *          be null.
     *  @param  eventId     as indicated in the Event header's
     *          id parameter.  May be null.
     */
    public DsSipSubscriptionKey(DsSipDialogKey dialogKey,
                                DsByteString eventName,
                                DsByteString eventId) {
        // A null dialog key or event name is rejected here rather than failing later in hashCode()
        // or equals().
        if (dialogKey == null) {
            throw new IllegalArgumentException("Dialog Key must not be null.");
        }
        if (eventName == null) {
            throw new IllegalArgumentException("Event Name must not be null.");
        }
        m_dialogKey = dialogKey;
        m_eventName = eventName;

        //  ensure the event ID is not null, so we don't have to do null
        //  checks in equals().
        if (eventId == null) {
            // Since null is normalised, a key built without an id equals one built with
            // BS_EMPTY_STRING, and both hash the same.
            m_eventId = DsByteString.BS_EMPTY_STRING;
        } else {
            m_eventId = eventId;
        }
        if (m_cat.isEnabledFor(Level.DEBUG)) {
            // toString() reads all three fields, so this logging must stay after the assignments.
            m_cat.debug("New Subscription Key: [" + this + "]");
        }

    }


    public String toString() {
        return m_dialogKey.toString() + "," + m_eventName.toString()
                + "," + m_eventId.toString();
    }


    /**
     *  Combines the hash codes of the key's components.
     *
     *  @return computed hashcode.
     */
    public int hashCode() {
        // Computes (dialog + name * 31) * 31 + id. For example, hashes 1, 2 and 3 give (1 + 62) *
        // 31 + 3 = 1956. It uses the same three fields as equals(), so equal keys hash alike.
        int code = m_dialogKey.hashCode() + m_eventName.hashCode() * 31;
        code *= 31;
        if (m_eventId != null) {
            code += m_eventId.hashCode();
        }
        return code;
    }


    /**
     *  Compares this with another DsSipSubscriptionKey.
     *
     *  @return true if all of the components of this key are equal
     *          to the equivalent components of other.
     */
    public boolean equals(Object other) {

        if (other == null) {
            return false;
        } else if (this == other) {
            return true;
        }

        if (!(other instanceof DsSipSubscriptionKey)) {
            return false;
        }

        DsSipSubscriptionKey comp = (DsSipSubscriptionKey) other;

        // check dialog and event name
        if (!m_dialogKey.equals(comp.m_dialogKey)
                || !m_eventName.equals(comp.m_eventName)) {
            return false;
        }

        //  handle the case where one (or both) are null
        if ((m_eventId == null) && (comp.m_eventId == null)) {
            return true;
        } else if (((m_eventId == null) && (comp.m_eventId != null))
                || ((m_eventId != null) && (comp.m_eventId == null))) {
            return false;
        }

        //  neither is null, we can safely compare
        if (m_eventId.equals(comp.m_eventId)) {
            return true;
        }

        return false;
    }

    
}
