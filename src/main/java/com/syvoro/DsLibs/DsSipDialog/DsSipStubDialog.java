package com.syvoro.DsLibs.DsSipDialog;

import com.syvoro.DsLibs.DsSipLlApi.DsSipServerTransaction;
import com.syvoro.DsLibs.DsSipObject.DsByteString;
import com.syvoro.DsLibs.DsSipObject.DsSipRequest;
import com.syvoro.DsLibs.DsUtil.DsException;

import java.io.IOException;

/**
 * StubDialog - a dialog that does nothing, for use where a
 * DsSipDialog is needed without a real dialog.
 */
class DsSipStubDialog implements DsSipDialog 
{

    /**
     * The request is ignored and no response is sent.
     */
    public void request(DsSipServerTransaction transaction) throws DsException, IOException {
    }
    
    /**
     * Always returns null, so callers must not dereference the state.
     */
    public DsSipDialogState getDialogState()
    {
        return null;
    }

    /**
     * Returns null instead of throwing, so no request is created.
     */
    public DsSipRequest createSubsequentRequest(DsByteString method) throws DsSipDialogException {
        return null;
    }

    public void prepareSubsequentRequest(DsSipRequest request) throws DsSipDialogException {
    }

    /**
     * No key, so this dialog cannot be looked up by key.
     */
    public DsSipDialogKey getKey() {
        return null;
    }

    
}
