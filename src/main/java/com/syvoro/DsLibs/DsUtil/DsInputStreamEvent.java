package com.syvoro.DsLibs.DsUtil;

import com.syvoro.DsLibs.DsSipLlApi.DsMessageReader;

/**
 * An event of a DsMessageReader: the stream closed (code 0), failed (code 1), or another code
 * its reader gives, such as a message read.
 */
public class DsInputStreamEvent {
    private DsMessageReader m_source;
    private int m_code;

    /**
     * @param source the reader the event comes from
     * @param code the event code: 0 closed, 1 error, others as the reader defines
     */
    public DsInputStreamEvent(DsMessageReader source, int code) {
        m_source = source;
        m_code = code;
    }

    /**
     * @return the reader the event comes from
     */
    public DsMessageReader getMessageReader() {
        return m_source;
    }

    /**
     * @return the event code: 0 closed, 1 error, others as the reader defines
     */
    public int getEventCode() {
        return m_code;
    }
}
