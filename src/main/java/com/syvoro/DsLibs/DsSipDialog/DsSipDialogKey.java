package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsSipObject.DsByteString;

/**
 * Identifies a dialog at one user agent: the Call-ID, the local tag and the remote tag
 * (RFC 3261 12). Either tag may be null while the dialog is not yet created.
 */
public class DsSipDialogKey
{
    private DsByteString m_callId;
    private DsByteString m_localTag;
    private DsByteString m_remoteTag;

    /**
     * @param callId the Call-ID of the dialog
     * @param localTag the tag of this user agent
     * @param remoteTag the tag of the peer
     */
    public DsSipDialogKey(DsByteString callId, DsByteString localTag, DsByteString remoteTag)
    {
        m_callId = callId;
        m_localTag = localTag;
        m_remoteTag = remoteTag;
    }

    /**
     * Equal when the Call-ID and both tags are equal (two nulls are equal).
     */
    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (!(other instanceof DsSipDialogKey))
            return false;
        DsSipDialogKey key = (DsSipDialogKey) other;
        return eq(m_callId, key.m_callId) && eq(m_localTag, key.m_localTag)
            && eq(m_remoteTag, key.m_remoteTag);
    }

    public int hashCode()
    {
        return (hash(m_callId) * 31 + hash(m_localTag)) * 31 + hash(m_remoteTag);
    }

    /**
     * Call-ID, local tag and remote tag joined by commas.
     */
    public String toString()
    {
        return m_callId + "," + m_localTag + "," + m_remoteTag;
    }

    private static boolean eq(DsByteString a, DsByteString b)
    {
        return (a == null) ? b == null : a.equals(b);
    }

    private static int hash(DsByteString a)
    {
        return (a == null) ? 0 : a.hashCode();
    }
}
