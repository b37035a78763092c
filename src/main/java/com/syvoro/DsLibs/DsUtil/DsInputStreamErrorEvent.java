package com.syvoro.DsLibs.DsUtil;

import com.syvoro.DsLibs.DsSipLlApi.DsMessageReader;

/**
 * Event indicating that an exceptional condition occurred while reading
 * from the stream.
 *
 */
public class DsInputStreamErrorEvent extends DsInputStreamEvent {


    private Exception m_Exc;
    
    /** 
     * Constructor.
     *
     * @param reader The DsMessageReader on which the error occurred.
     * @param exc The exception that caused the error.
     */
    public DsInputStreamErrorEvent(DsMessageReader reader, Exception exc) {
        // Passes 1 as the event code where the closed event passes 0. The exception is kept as
        // given, null included.
        super(reader, 1);
        m_Exc = exc;
    }

    /**
     * @return The exception that caused the error event.
     */
    public Exception getException() {
        return m_Exc;
    }
}
