package com.syvoro.DsLibs.DsSipDialog;

import java.util.HashMap;

/**
 * Dialogs by DsSipDialogKey. The methods lock the table itself, so callers may also hold its
 * monitor around a look-up and what they do with the result.
 */
public class DsSipDialogTable
{
    private HashMap m_table = new HashMap(37);

    /**
     * @param key the dialog key
     * @return the dialog stored under the key, or null
     */
    public synchronized DsSipDialog get(DsSipDialogKey key)
    {
        return (key == null) ? null : (DsSipDialog) m_table.get(key);
    }

    /**
     * Stores the dialog under the key, replacing any dialog stored under it.
     *
     * @exception DsSipDialogException if the key is null
     */
    public synchronized void put(DsSipDialogKey key, DsSipDialog dialog) throws DsSipDialogException
    {
        if (key == null)
            throw new DsSipDialogException("null dialog key");
        m_table.put(key, dialog);
    }

    /**
     * Removes the dialog stored under the key.
     *
     * @return the dialog removed, or null
     * @exception IllegalArgumentException if the key is null
     */
    public synchronized DsSipDialog remove(DsSipDialogKey key)
    {
        if (key == null)
            throw new IllegalArgumentException("null dialog key");
        return (DsSipDialog) m_table.remove(key);
    }
}
