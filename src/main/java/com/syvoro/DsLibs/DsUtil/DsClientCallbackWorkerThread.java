/*
 * Worker thread that keeps taking units of work from its assigned queue and processing them,
 * logging any Throwable and carrying on.
 */
package com.syvoro.DsLibs.DsUtil;

import java.util.concurrent.BlockingQueue;

/**
 * Will be invoked by the DsClientCallbackThreadPool.
 *
 */

public class DsClientCallbackWorkerThread extends Thread
{
	private BlockingQueue<DsUnitOfWork> list = null;

	public DsClientCallbackWorkerThread(int sequence)
	{
		super("CT_CALLBACK."+sequence);
	}
	public void run()
	{
		while(true)
		{
			try
			{	
				// Blocks until work arrives; setQueue must be called before start.
				DsUnitOfWork m = list.take();
				m.process();
			}
			catch(Throwable e)
			{
				DsLog4j.threadCat.log(org.apache.log4j.Level.ERROR, "Exception in processing the Unit of Work "+e);
			}
		}
	}
	public BlockingQueue<DsUnitOfWork> getQueue()
	{
		return list;
	}
	public void setQueue(BlockingQueue<DsUnitOfWork> list)
	{
		this.list = list;
	}
}
