package com.syvoro.DsLibs.DsUtil;

import org.apache.log4j.Logger;

/**
 * The log4j loggers of the stack, one per layer.
 */
public final class DsLog4j {
    /** Subscriptions and notifications. */
    public static final Logger eventsCat = Logger.getLogger("com.syvoro.DsLibs.events");
    /** Thread pools and work queues. */
    public static final Logger threadCat = Logger.getLogger("com.syvoro.DsLibs.thread");
    /** Sockets, selectors and the bytes on the wire. */
    public static final Logger wireCat = Logger.getLogger("com.syvoro.DsLibs.wire");
    /** Invitations and INVITE dialogs. */
    public static final Logger callStateCat = Logger.getLogger("com.syvoro.DsLibs.callState");
    /** Transactions and the transaction manager. */
    public static final Logger transactionCat = Logger.getLogger("com.syvoro.DsLibs.transaction");
    /** Dialog states and dialog managers. */
    public static final Logger dialogCat = Logger.getLogger("com.syvoro.DsLibs.dialog");
    /** The message parser. */
    public static final Logger parserCat = Logger.getLogger("com.syvoro.DsLibs.parser");

    private DsLog4j() {
    }
}
