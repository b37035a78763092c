/*
 * Holds what notifier and subscriber share: the owning dialog, the event package, a copy of the
 * Event header, and a key built from the dialog key plus the header's package name and id. It
 * implements Trove's TLinkable through its own next and previous links, so subscriptions can be
 * chained in an intrusive list. With one pair of links, an instance can be in only one such list
 * at a time.
 */
package com.syvoro.DsLibs.DsSipEvents;

import com.syvoro.DsLibs.DsSipDialog.DsSipDialogState;
import com.syvoro.DsLibs.DsSipObject.DsSipEventHeader;
import com.syvoro.DsLibs.DsUtil.DsLog4j;

import gnu.trove.list.TLinkable;

import org.apache.log4j.Logger;

/**
 *  Abstract superclass for notifiers and subscribers.
 */

public abstract class DsSipSubscription implements TLinkable {


    private static Logger m_cat = DsLog4j.eventsCat;

    private TLinkable _next;
    private TLinkable _prev;

    private DsSipSubscribeDialog m_dialog;

    private DsSipEventPackage m_pkg;

    private DsSipEventHeader m_eventHeader;

    DsSipSubscriptionKey m_key;
    
    
    protected DsSipSubscription(DsSipSubscribeDialog dialog,
                                DsSipEventPackage pkg,
                                DsSipEventHeader header) {
        m_dialog = dialog;
        m_pkg = pkg;
        // The header is cloned so the stored header is a separate object from the caller's, while
        // the key is built from the caller's header at construction.
        m_eventHeader = (DsSipEventHeader) header.clone();
        m_key = new DsSipSubscriptionKey(dialog.getKey(),
                                         header.getFullPackageName(),
                                         header.getID());
    }


    public DsSipSubscriptionKey getKey() {
        return m_key;
    }

    
    public DsSipSubscribeDialog getDialog() {
        return m_dialog;
    }

    public DsSipDialogState getDialogState() {
        return m_dialog.getDialogState();
    }

    public DsSipEventHeader getEventHeader() {
        return m_eventHeader;
    }

    public DsSipEventPackage getPackage() {
        return m_pkg;
    }
    
    abstract public DsSipEventRole getEventRole();


    public String toString() {
        return m_key.toString();
    }


    public final TLinkable getNext() {
        return _next;
    }


    public final TLinkable getPrevious() {
        return _prev;
    }


    public final void setNext(TLinkable next) {
        _next = next;
    }


    public final void setPrevious(TLinkable prev) {
        _prev = prev;
    }

}
