package com.syvoro.DsLibs.DsUtil;

import java.util.HashMap;

/**
 * The stack's settings, read from system properties, and the registry of its work queues.
 */
public final class DsConfigManager {
    /** Whether the DATAI and ST_CALLBACK pools log their queue sizes periodically. */
    public static boolean printDataIQueue =
        Boolean.getBoolean("com.syvoro.DsLibs.DsUtil.printDataIQueue");
    /** The period, in seconds, of the DATAI and ST_CALLBACK queue size reports. */
    public static int printDataIQueueDuration =
        getProperty("com.syvoro.DsLibs.DsUtil.printDataIQueueDuration", 60);
    /** Whether the CT_CALLBACK pool logs its queue sizes periodically. */
    public static boolean printCtCallbackQueue =
        Boolean.getBoolean("com.syvoro.DsLibs.DsUtil.printCtCallbackQueue");
    /** The period, in seconds, of the CT_CALLBACK queue size reports. */
    public static int printCtCallbackQueueDuration =
        getProperty("com.syvoro.DsLibs.DsUtil.printCtCallbackQueueDuration", 60);

    private static volatile boolean m_handleMFR = false;
    private static HashMap<String, DsWorkQueue> m_queues = new HashMap<String, DsWorkQueue>();

    private DsConfigManager() {
    }

    /**
     * @param name the name of a system property
     * @param defaultValue the value when the property is not set or not an integer
     * @return the integer value of the property, or defaultValue
     */
    public static int getProperty(String name, int defaultValue) {
        return Integer.getInteger(name, defaultValue).intValue();
    }

    /**
     * Sets whether client transactions hand on the extra final responses of a forked request
     * (false, the default, drops them).
     */
    public static void handleMultipleFinalResponses(boolean handle) {
        m_handleMFR = handle;
    }

    /**
     * @return true if client transactions hand on extra final responses
     */
    public static boolean getHandleMultipleFinalResponses() {
        return m_handleMFR;
    }

    /**
     * Registers a work queue under its name; a later queue of the same name replaces it.
     */
    public static void registerQueue(DsWorkQueue queue) {
        synchronized (m_queues) {
            m_queues.put(queue.getName(), queue);
        }
    }
}
