package com.syvoro.DsLibs.DsUtil;

/**
 * An interface that provides some rate statistics 
 * on Sip messages exchanged by the external client
 * with Bcas. Every containing application wishing to
 * receive notifications of changes to the rate statistics
 * should implement this interface.
 * <p>
 *
 */
public interface DsMessageStatsInterface {
  /**
   * This interface is is called by the thread that
   * calculates the rate statistics. <br>
   *
   */
   public void onIntervalRollover();   
}
