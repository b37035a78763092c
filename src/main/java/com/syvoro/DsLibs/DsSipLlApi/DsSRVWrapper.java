/*
 * Declares abstract accessors for one candidate endpoint: its binding info, port, protocol, weight
 * and level, an IP address whose lookup may fail, and a settable running sum.
 */
package com.syvoro.DsLibs.DsSipLlApi;

import com.syvoro.DsLibs.DsUtil.DsBindingInfo;

import java.net.InetAddress;
import java.net.UnknownHostException;

abstract class DsSRVWrapper
{
  abstract DsBindingInfo  getBindingInfo();

  abstract void           setRunningSum(int sum);

  abstract int            getRunningSum();

  abstract InetAddress    getIPAddress() throws UnknownHostException;

  abstract int            getProtocol();

  abstract int            getWeight();

  abstract int            getLevel();

  abstract int            getPort();
}
