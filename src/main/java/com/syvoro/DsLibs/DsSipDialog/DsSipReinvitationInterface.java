package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsSipObject.DsSipCancelMessage;
import com.syvoro.DsLibs.DsSipObject.DsSipResponse;

/**
 * API through which DsSipReinvitation makes callbacks to the application.
 *
 * @see DsSipReinvitation
 */
public interface DsSipReinvitationInterface
{

    /**
     * Notification that a re-invitation has been cancelled.
     * <BR><BR>
     *
     * Called when a CANCEL is received for an incoming re-INVITE.
     *
     * @param reinvite the re-invitation
     * @param cancel the CANCEL that cancelled this re-invitation
     */
    public void cancelled(DsSipReinvitation reinvite, DsSipCancelMessage cancel);

    /**
     * Notification that a 2xx response to a re-INVITE has been acknowledged.
     * <BR><BR>
     *
     * Called when a re-INVITE that we accepted and sent a 2xx response
     * to was ACKed. This is the ACK to our 2xx response.
     *
     * @param reinvite the re-invitation
     */
    public void ack(DsSipReinvitation reinvite);

    /**
     * Notification that a re-invitation has proceeded.
     * <BR><BR>
     *
     * Called when a provisional response to an outgoing re-INVITE
     * is received before any final response.
     *
     * @param reinvite the re-invitation
     * @param response the provisional response to the re-invitation
     */
    public void proceeding(DsSipReinvitation reinvite, DsSipResponse response);


    /**
     * Notification that a re-invitation has been accepted.
     * <BR><BR>
     *
     * As the UAC, you are expected to send an ACK based
     * upon the information returned in the 2xx final response and
     * the descriptor you included in the re-INVITE.
     *
     * @param reinvite the re-invitation
     */
    public void accepted(DsSipReinvitation reinvite);


    /**
     * Notification that a re-invitation has been rejected.
     * <BR><BR>
     *
     * As the UAC, you don't need to ACK errors to
     * re-INVITEs, we do it for you.
     *
     * @param reinvite the re-invitation
     */
    public void rejected(DsSipReinvitation reinvite);

}
