package com.syvoro.DsLibs.DsSipEvents;

import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipEventHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipGenericHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipMessage;
import com.syvoro.DsLibs.DsUtil.DsException;
import com.syvoro.DsLibs.DsUtil.DsLog4j;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * An event package (RFC 6665 section 7) this user agent knows: its name, the default and minimum
 * duration of its subscriptions, whether a forked SUBSCRIBE may make a dialog per fork, and the
 * Accept header its SUBSCRIBEs carry. The application registers the packages it handles; a
 * SUBSCRIBE, NOTIFY or response finds its package again through its Event header.
 */
public class DsSipEventPackage
{
    private static Logger m_cat = DsLog4j.eventsCat;

    /**
     * The registered packages by full name (package and template, e.g. presence.winfo), in the
     * order of registration, which is also the order of the Allow-Events list.
     */
    private static LinkedHashMap m_packages = new LinkedHashMap();

    private DsByteString m_name;
    private long m_defaultExpiration;
    private long m_minExpiration;
    private boolean m_allowMultipleSubscribesOnForking;
    private DsByteString m_accept;

    /**
     * Makes an event package; register() makes it known.
     *
     * @param name the package name as in the Event header, with any template (e.g. presence)
     * @param defaultExpiration the duration in seconds of a subscription whose SUBSCRIBE has no
     * Expires
     * @param minExpiration the shortest duration in seconds a SUBSCRIBE may ask for (423 below it)
     * @param allowMultipleSubscribesOnForking whether each fork of a SUBSCRIBE may make its own
     * subscription dialog
     * @param accept the value of the Accept header of this package's SUBSCRIBEs (e.g.
     * application/pidf+xml), or null for none
     */
    public DsSipEventPackage(DsByteString name, long defaultExpiration, long minExpiration,
                             boolean allowMultipleSubscribesOnForking, DsByteString accept)
    {
        m_name = name;
        m_defaultExpiration = defaultExpiration;
        m_minExpiration = minExpiration;
        m_allowMultipleSubscribesOnForking = allowMultipleSubscribesOnForking;
        m_accept = accept;
    }

    /**
     * Makes the package known to this user agent, in place of one of the same name.
     *
     * @param pkg the package
     */
    public static void register(DsSipEventPackage pkg)
    {
        synchronized (m_packages)
        {
            m_packages.put(pkg.getName(), pkg);
        }
        if (m_cat.isEnabledFor(Level.INFO))
            m_cat.info("DsSipEventPackage - registered package: " + pkg);
    }

    /**
     * Finds the registered package an Event header names.
     *
     * @param header the Event header, may be null
     * @return the package, or null when the header is null or names a package not registered
     */
    public static DsSipEventPackage get(DsSipEventHeader header)
    {
        if (header == null || header.getFullPackageName() == null)
            return null;
        synchronized (m_packages)
        {
            return (DsSipEventPackage) m_packages.get(header.getFullPackageName());
        }
    }

    /**
     * Finds the registered package named by a message's Event header.
     *
     * @param message a SUBSCRIBE, NOTIFY or a response to one
     * @return the package, or null when the message has no (well-formed) Event header or it names
     * a package not registered
     */
    public static DsSipEventPackage get(DsSipMessage message)
    {
        try
        {
            return get((DsSipEventHeader) message.getHeaderValidate(DsSipConstants.EVENT));
        }
        catch (DsException e)
        {
            if (m_cat.isEnabledFor(Level.WARN))
                m_cat.warn("DsSipEventPackage - DsException parsing Event header.", e);
            return null;
        }
    }

    /**
     * Sets the message's Allow-Events header to name every registered package; a message gets no
     * Allow-Events while none is registered.
     *
     * @param message the message
     */
    public static void addAllowEvents(DsSipMessage message)
    {
        StringBuffer names = new StringBuffer();
        synchronized (m_packages)
        {
            for (Iterator it = m_packages.keySet().iterator(); it.hasNext(); )
            {
                if (names.length() > 0)
                    names.append(", ");
                names.append(it.next());
            }
        }
        message.removeHeaders(DsSipConstants.ALLOW_EVENTS);
        if (names.length() > 0)
            message.addHeader(new DsSipGenericHeader(DsSipConstants.BS_ALLOW_EVENTS,
                                                     new DsByteString(names.toString())));
    }

    /**
     * @return the package name, with any template
     */
    public DsByteString getName()
    {
        return m_name;
    }

    /**
     * @return the duration in seconds of a subscription whose SUBSCRIBE has no Expires
     */
    public long getDefaultExpiration()
    {
        return m_defaultExpiration;
    }

    /**
     * @return the shortest duration in seconds a SUBSCRIBE may ask for
     */
    public long getMinExpiration()
    {
        return m_minExpiration;
    }

    /**
     * @return whether each fork of a SUBSCRIBE may make its own subscription dialog
     */
    public boolean getAllowMultipleSubscribesOnForking()
    {
        return m_allowMultipleSubscribesOnForking;
    }

    /**
     * @return a new Accept header for this package's SUBSCRIBEs, or null when it has none
     */
    public DsSipHeader getAcceptHeaderList()
    {
        if (m_accept == null)
            return null;
        return new DsSipGenericHeader(DsSipConstants.BS_ACCEPT, m_accept);
    }

    public String toString()
    {
        return "Event package " + m_name + ": default expiration " + m_defaultExpiration +
            ", minimum expiration " + m_minExpiration + ", multiple subscribes on forking " +
            m_allowMultipleSubscribesOnForking + ", Accept " + m_accept;
    }
}
