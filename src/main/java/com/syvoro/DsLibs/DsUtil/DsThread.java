/*
 * Thread subclass whose dsThreadLocalMap starts as the shared static NULL_MAP; its constructors
 * only pass through to Thread.
 */
package com.syvoro.DsLibs.DsUtil;

import java.util.HashMap;

public class DsThread extends Thread
{
    static HashMap NULL_MAP = new HashMap(1);
    
	HashMap dsThreadLocalMap = NULL_MAP;
	public DsThread()
	{
		super();
	}
	public DsThread(Runnable r)
	{
		super(r);
	}
	public DsThread(Runnable r, String name)
	{
		super(r, name);
	}
	public DsThread(String name)
	{
		super(name);
	}
}
