package com.syvoro.DsLibs.DsSipDialog;

/**
 * Receives each new incoming invitation from the DsSipInvitationManager.
 */
public interface DsSipNewInvitationInterface
{
    /**
     * Called for a received INVITE that is not a re-INVITE of a known INVITE dialog; the
     * invitation is built on its server transaction (already started), and on the existing dialog
     * state for an INVITE received within another dialog (getDialogState().getState() is then not
     * 1). The application calls setInterfaces and then answers it.
     */
    public void invitation(DsSipInvitation invitation);
}
