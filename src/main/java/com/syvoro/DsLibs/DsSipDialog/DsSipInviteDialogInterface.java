package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsSipObject.DsSipAckMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;

/**
 * Callbacks from a DsSipInviteDialog to the application; they run on the DIALOG_CALLBACK queue.
 *
 * @see DsSipInviteDialog
 */
public interface DsSipInviteDialogInterface
{
    /**
     * UAC: a further provisional response to the INVITE reached this early dialog.
     */
    public void proceeding(DsSipInviteDialog dialog, DsSipResponse response);

    /**
     * UAC: a 2xx to the INVITE confirmed this early dialog; ACK it with sendAck.
     */
    public void accepted(DsSipInviteDialog dialog, DsSipResponse response);

    /**
     * UAS: the ACK to the 2xx that made this dialog arrived.
     */
    public void ack(DsSipInviteDialog dialog, DsSipAckMessage ack);

    /**
     * A re-INVITE arrived in this dialog; start() the re-invitation, then answer it.
     */
    public void reinvited(DsSipInviteDialog dialog, DsSipReinvitation reinvitation);

    /**
     * The peer ended the dialog with this BYE, which was answered 200.
     */
    public void terminated(DsSipInviteDialog dialog, DsSipRequest bye);

    /**
     * UAS: the 2xx that made this dialog was never ACKed (or could not be sent); the session
     * should be ended.
     */
    public void timeOut(DsSipInviteDialog dialog);
}
