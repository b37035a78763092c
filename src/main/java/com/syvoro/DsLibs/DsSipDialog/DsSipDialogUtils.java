package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsSipObject.DsSipAckMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipConstants;
import com.syvoro.DsLibs.DsSipObject.DsSipHeader;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;

/**
 * Checks the dialog layer makes on requests before they go to the transaction layer.
 */
public class DsSipDialogUtils
{
    private DsSipDialogUtils()
    {
    }

    /**
     * @return true if the request has a Via header (otherwise the transaction layer adds one)
     */
    public static boolean checkVia(DsSipRequest request)
    {
        return request.getHeader(DsSipConstants.VIA) != null;
    }

    /**
     * Checks the Via of an ACK. The ACK to a non-2xx belongs to the INVITE's transaction: without
     * a Via it gets a copy of the INVITE's top Via (RFC 3261 17.1.1.3). The ACK to a 2xx is a
     * transaction of its own.
     *
     * @param ack the ACK
     * @param invite the INVITE it acknowledges
     * @param is2xx true if it acknowledges a 2xx
     * @return true if the ACK has a Via header
     */
    public static boolean checkVia(DsSipAckMessage ack, DsSipRequest invite, boolean is2xx)
    {
        if (!is2xx && !checkVia(ack) && checkVia(invite))
            ack.addHeader((DsSipHeader) invite.getHeader(DsSipConstants.VIA).clone());
        return checkVia(ack);
    }
}
