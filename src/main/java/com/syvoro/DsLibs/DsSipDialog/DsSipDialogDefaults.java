package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipContactHeader;
import com.syvoro.DsLibs.DsUtil.DsBindingInfo;

/**
 * Process-wide defaults the application gives the dialog layer: the Contact and tags used when a
 * message lacks them, and where client transactions are sent. Each is null until set.
 */
public class DsSipDialogDefaults
{
    private static DsSipContactHeader m_contact;
    private static DsByteString m_fromTag;
    private static DsByteString m_toTag;
    private static DsBindingInfo m_clientTransportInfo;

    private DsSipDialogDefaults()
    {
    }

    /**
     * @return the Contact added to INVITEs and responses that have none
     */
    public static DsSipContactHeader getContactHeader()
    {
        return m_contact;
    }

    /**
     * @param contact the Contact added to INVITEs and responses that have none
     */
    public static void setContactHeader(DsSipContactHeader contact)
    {
        m_contact = contact;
    }

    /**
     * @return the tag set on the From of an INVITE that has none
     */
    public static DsByteString getFromTag()
    {
        return m_fromTag;
    }

    /**
     * @param tag the tag set on the From of an INVITE that has none
     */
    public static void setFromTag(DsByteString tag)
    {
        m_fromTag = tag;
    }

    /**
     * @return the tag set on the To of a response that has none (not on a 100)
     */
    public static DsByteString getToTag()
    {
        return m_toTag;
    }

    /**
     * @param tag the tag set on the To of a response that has none (not on a 100)
     */
    public static void setToTag(DsByteString tag)
    {
        m_toTag = tag;
    }

    /**
     * @return the binding client transactions are sent to; null sends them where the request's
     * Route or Request-URI points
     */
    public static DsBindingInfo getClientTransportInfo()
    {
        return m_clientTransportInfo;
    }

    /**
     * @param info the binding client transactions are sent to, or null to send them where the
     * request's Route or Request-URI points
     */
    public static void setClientTransportInfo(DsBindingInfo info)
    {
        m_clientTransportInfo = info;
    }
}
