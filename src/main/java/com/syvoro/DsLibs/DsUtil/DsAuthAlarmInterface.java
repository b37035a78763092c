/*
 * Callback for reporting that authentication retries for a domain were exhausted.
 */
package com.syvoro.DsLibs.DsUtil;

public interface DsAuthAlarmInterface
{
	void raiseAuthRetryExceeded(String domain);
}
