package com.syvoro.DsLibs.DsSipLlApi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * DsSelector: its threads across a stop and a start.
 */
public class DsSelectorTest
{
  /** stopAll and startAll within one select timeout: the first set of threads still ends. */
  @Test
  public void quickRestartEndsTheOldThreads() throws Exception
  {
    DsSelector.startAll();
    DsSelector.stopAll();
    DsSelector.startAll();
    Thread.sleep(1000);
    int running = 0;
    for (Thread t : Thread.getAllStackTraces().keySet())
      if (t.getName().startsWith("SELECTOR-"))
        running++;
    assertEquals(1, running);
  }
}
