package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsSipObject.DsSipCancelMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;

/**
 * Callbacks from a DsSipInvitation to the application; they run on the DIALOG_CALLBACK queue.
 *
 * @see DsSipInvitation
 */
public interface DsSipInvitationInterface
{
    /**
     * UAS: a CANCEL ended the invitation (it was answered 200, the INVITE 487).
     */
    public void cancelled(DsSipInvitation invitation, DsSipCancelMessage cancel);

    /**
     * UAC: a provisional response with a new To tag made an early dialog.
     */
    public void proceeding(DsSipInvitation invitation, DsSipResponse response, DsSipInviteDialog dialog);

    /**
     * UAC: a provisional response without a To tag.
     */
    public void proceeding(DsSipInvitation invitation, DsSipResponse response);

    /**
     * UAC: a 2xx with a new To tag made a dialog; ACK it through the dialog.
     */
    public void accepted(DsSipInvitation invitation, DsSipInviteDialog dialog);

    /**
     * UAC: a 3xx-6xx final response (already ACKed) ended the invitation; see getFinalResponse().
     */
    public void rejected(DsSipInvitation invitation);

    /**
     * No final response came (UAC), or none was sent (UAS), in time.
     */
    public void timeOut(DsSipInvitation invitation);

    /**
     * UAC: the INVITE could not be sent.
     */
    public void transportError(DsSipInvitation invitation);
}
