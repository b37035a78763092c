package com.syvoro.DsLibs.license;

/**
 * STAND-IN for the licence-server client, which is not part of this source tree. It keeps
 * DsLicenseJavaUA compiling and refuses every licence: checkout() always throws.
 */
public class FlexlmLicense {

    /**
     * Makes the stand-in client.
     */
    public FlexlmLicense() {
    }

    /**
     * Always refuses the licence.
     *
     * @throws Exception always: no licence server is available here
     */
    public void checkout(String feature, String version, String location) throws Exception {
        throw new Exception("licence refused: " + feature + " " + version + " (" + location + ")");
    }

    /**
     * Does nothing.
     */
    public void checkin() {
    }
}
