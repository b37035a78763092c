/*
 * Runs a pool of selector threads that poll registered channels and pass each ready key to the
 * selectable attached to it. register starts the pool when it is not running, picks a slot round
 * robin and registers the channel there. Each thread loops on a timed select until alive goes
 * false or a later startAll bumps generation, then closes its own selector. register and startAll
 * serialize on the class lock, while stopAll only clears the volatile flag.
 */
package com.syvoro.DsLibs.DsSipLlApi;

import com.syvoro.DsLibs.DsUtil.DsConfigManager;
import com.syvoro.DsLibs.DsUtil.DsLog4j;

import java.io.IOException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.IllegalBlockingModeException;
import java.nio.channels.IllegalSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public final class DsSelector
    extends Thread
{
  /**
   * Pool size, read once at class load and 1 when unset; startAll allocates this many slots.
   */
  private static int numSelectors=
      DsConfigManager.getProperty("com.syvoro.DsLibs.DsSipLlApi.selectors.size",
          1);

  /**
   * Milliseconds each select waits, 200 by default; this bounds how long a thread takes to notice
   * stopAll.
   */
  private static long     timeout=
      DsConfigManager.getProperty("com.syvoro.DsLibs.DsSipLlApi.selectors.timeout",
          200);

  /**
   * Numbers the thread names; it is only bumped by the constructor, which runs only inside the
   * synchronized startAll.
   */
  private static int counter  = 0;

  /**
   * Index of the slot handed out last. startAll resets it to 0, so the first register after a
   * start lands on slot 1 modulo the pool size.
   */
  private static int      nextSelector=  0;

  private static DsSelector[] selectors;

  /**
   * Cleared by stopAll without locking; being volatile, running loops see the change at their next
   * check.
   */
  private static volatile boolean  alive=  false;

  /**
   * Counts the startAll calls; a thread started by an earlier one leaves its loop, even when a
   * quick stopAll and startAll left alive true all along.
   */
  private static volatile int generation=  0;

  /**
   * Captured at construction. startAll bumps generation before it builds any thread, so this
   * equals the generation of the start that made this thread.
   */
  private final int       started=  generation;

  private Selector        selector;

  private static Logger cat = DsLog4j.wireCat;

  /**
   * Each instance owns one selector from the default provider; an IOException here leaves its slot
   * null in startAll.
   */
  private DsSelector()
    throws IOException
  {
    super("SELECTOR-"+counter++);

    selector= SelectorProvider.provider().openSelector();
  }

  /**
   * Returns the selector the channel was registered with, or null on failure, starting the pool
   * first if needed.
   */
  public static synchronized DsSelector register(DsSelectable selectable)
  {
    if(! alive)
      {
        startAll();
      }

    DsSelector selector= nextSelector();

    // A slot whose construction failed is null, so the selectable is not registered and the caller
    // gets null; so it does when the channel cannot be registered.
    if(null != selector && !selector.register_(selectable))
      {
        selector= null;
      }

    return selector;
  }

  public void unregister(DsSelectable selectable)
  {

  }

  public static void stopAll()
  {
    alive= false;
  }

  public static synchronized void startAll()
  {
    if(alive)
      {
        return;
      }

    if(DsLog4j.wireCat.isEnabledFor(Level.DEBUG))
      {
        DsLog4j.wireCat.log(Level.DEBUG,
            "Starting all the Selectors");
      }

    nextSelector= 0;

    // Bumped before the threads are built, so new threads record the new value and threads from
    // earlier starts fail their loop check.
    generation++;

    alive= true;

    // A fresh array on each start; threads from a prior start keep their own selector and close it
    // when they leave their loop.
    selectors= new DsSelector[numSelectors];

    for(int i= 0; i<numSelectors; i++ )
      {
        try
          {
            selectors[i]= new DsSelector();
            selectors[i].start();
          }
        catch(Exception exc)
          {
            // The failed slot stays null, and register returns null whenever round robin reaches
            // it.
            if(cat.isEnabledFor(Level.WARN))
              {
                cat.warn("Exception while starting the "+
                    "selector-["+i+"]",
                    exc );
              }
          }
      }
  }

  /**
   * Close all the running selectors.
   */
  private static void closeAll()
  {
    // Closes each non-null slot and nulls it, so round robin yields null for that slot instead of
    // a closed selector.
    for(int i= 0; i<numSelectors; i++ )
      {
        DsSelector selector_= selectors[i];

        if(null != selector_)
          {
            selector_.close();
            selectors[i]= null;
          }
      }
  }

  /**
   * Advances the shared index before reading it: with 3 slots and index 2, (2+1)%3 gives slot 0;
   * callers hold the class lock through register.
   */
  private static DsSelector nextSelector()
  {
    nextSelector=
        ( nextSelector+ 1 )%numSelectors;

    return selectors[nextSelector];
  }

  private void close()
  {
    if(null != selector)
      {
        try
          {
            selector.close();
          }
        catch(Exception exc)
          {
            if(cat.isEnabledFor(Level.INFO))
              {
                cat.info("Exception while closing "+
                    "the selector-["+getName()+"]",
                    exc );
              }
          }
      }
  }

  /**
   * Registers the channel for the selectable's operation with the selectable attached, which run
   * reads back from the key; each listed exception is logged and yields false.
   */
  private boolean register_(DsSelectable selectable)
  {
    try
    {
      selectable.getChannel().register(this.selector,
          selectable.getOperation(), selectable );
      // wake up a pending select so it takes in the registration now, not after its timeout
      this.selector.wakeup();
      return true;
     }
     catch (ClosedChannelException cce)
     {
        if(cat.isEnabledFor(Level.WARN))
        {
           cat.warn("Exception: this channel is closed", cce );
        }
     }
     catch (IllegalBlockingModeException ibme)
     {
        if(cat.isEnabledFor(Level.WARN))
        {
           cat.warn("Exception: this channel is in blocking mode", ibme );
        }
      }
      catch (IllegalSelectorException ise)
      {
          if(cat.isEnabledFor(Level.WARN))
          {
             cat.warn("Exception: this channel was not created by the same provider as the given selector", ise );
          }
      }
      catch (CancelledKeyException cke)
      {
          if(cat.isEnabledFor(Level.WARN))
          {
             cat.warn("Exception: this channel is currently registered with the given selector but the corresponding key has already been cancelled", cke );
          }
      }
      catch (IllegalArgumentException iae)
      {
          if(cat.isEnabledFor(Level.WARN))
          {
             cat.warn("Exception: a bit in the set does not correspond to an operation that is supported by this channel, that is, if set & ~validOps() != 0", iae );
          }
      }
    return false;
  }

  /**
   * Polls until stopped or superseded; exceptions of any kind are logged and the loop goes on.
   */
  public void run()
  {
    DsSelectable selectable= null;

    Set readyKeys= null;

    Iterator iter= null;

    SelectionKey sk= null;

    while(alive && started == generation)
      {
        try
          {
            // select returns 0 on timeout or wakeup, so the loop rechecks alive and generation at
            // least once per timeout.
            if(selector.select(timeout)> 0)
              {
                readyKeys= selector.selectedKeys();

                iter= readyKeys.iterator();

                if(cat.isEnabledFor(Level.DEBUG))
                  {
                    cat.debug("[Selected Keys = "+
                        readyKeys.size()+ ", Total Keys = "
                        +selector.keys().size() +"]");
                  }

                while(iter.hasNext())
                  {
                    sk= (SelectionKey)(iter.next());

                    // The selector never removes keys from the selected set by itself; without
                    // this remove the key would be handed out again on the next select.
                    iter.remove();

                    // The attachment is the selectable given at registration; a null one is
                    // skipped.
                    selectable=
                        (DsSelectable)sk.attachment();

                    if(null != selectable)
                      {
                        selectable.process(sk);
                      }
                  }
              }
          }
        catch(IOException io)
          {
            if(cat.isEnabledFor(Level.WARN))
              {
                cat.warn(
                    "Exception while polling "+
                    "for the network activity",
                    io );
              }
          }
        catch(ClosedSelectorException cs)
          {
            if(cat.isEnabledFor(Level.WARN))
              {
                cat.warn(
                    "Exception while polling "+
                    "for the network activity",
                    cs );
              }
          }
        catch(Throwable t)
          {
            if(cat.isEnabledFor(Level.WARN))
              {
                cat.warn(
                    "Exception while polling "+
                    "for the network activity",
                    t );
              }
          }
      }

    if(cat.isEnabledFor(Level.WARN))
      {
        cat.warn("Closing the Selector ... ["+
            getName()+"]");
      }

    // Closing the selector also deregisters every channel on it, so its selectables get no further
    // keys.
    close();
  }
}
