package com.syvoro.DsLibs.DsUtil;

import java.util.HashMap;

/**
 * A per-thread value. A DsThread keeps its values in its own map, made on first use; other
 * threads keep them in a java.lang.ThreadLocal.
 */
public class DsThreadLocal {
    private ThreadLocal<Object> m_local = new ThreadLocal<Object>() {
        protected Object initialValue() {
            return DsThreadLocal.this.initialValue();
        }
    };

    /**
     * @return the value a thread starts with; null unless a subclass says otherwise
     */
    protected Object initialValue() {
        return null;
    }

    /**
     * @return this thread's value, made by initialValue() on the thread's first call
     */
    public Object get() {
        Thread t = Thread.currentThread();
        if (t instanceof DsThread) {
            DsThread dt = (DsThread) t;
            if (dt.dsThreadLocalMap == DsThread.NULL_MAP) {
                dt.dsThreadLocalMap = new HashMap(4);
            }
            if (!dt.dsThreadLocalMap.containsKey(this)) {
                dt.dsThreadLocalMap.put(this, initialValue());
            }
            return dt.dsThreadLocalMap.get(this);
        }
        return m_local.get();
    }
}
