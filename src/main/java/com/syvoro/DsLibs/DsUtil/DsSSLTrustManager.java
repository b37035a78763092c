/*
 * Declares separate yes-or-no trust checks for client and server certificate chains.
 */
package com.syvoro.DsLibs.DsUtil;

import java.security.cert.X509Certificate;

public interface DsSSLTrustManager{
    boolean isClientTrusted(X509Certificate[] chain);
    boolean isServerTrusted(X509Certificate[] chain);
}
