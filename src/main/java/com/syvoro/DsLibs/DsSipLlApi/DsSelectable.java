/*
 * Contract for an object that supplies a named channel and its interest operations, and handles
 * each ready selection key.
 */
package com.syvoro.DsLibs.DsSipLlApi;

import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

public interface DsSelectable
{
  String           getName();

  SelectableChannel getChannel();

  int               getOperation();

  void              process(SelectionKey sk);

}
