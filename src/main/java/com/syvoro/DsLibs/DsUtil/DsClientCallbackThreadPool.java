/*
 * Runs units of work on a fixed set of worker threads, each with its own queue, so work submitted
 * under the same index is handled in order by one thread. The constructor creates one
 * LinkedBlockingQueue per worker, gives it to that worker and starts the worker. submit maps an
 * index onto a queue and offers the work. When queue printing is configured, a timer periodically
 * logs every queue's size as a comma-separated list.
 */
package com.syvoro.DsLibs.DsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * To run the CT_CALLBACK threads.
 *
 */
public class DsClientCallbackThreadPool
{
	private List<DsClientCallbackWorkerThread> m_threads;
	/**
	 * Kept parallel to m_threads: queue i belongs to worker i.
	 */
	private List<BlockingQueue<DsUnitOfWork>> m_queues;
	/**
	 * Timer(String) starts a non-daemon thread, so it is created only when queue printing is on.
	 */
	private Timer timer;

	public DsClientCallbackThreadPool()
	{
		this(20);
	}
	/**
	 * Workers start right away; with num of zero no queues exist and the modulo in submit throws
	 * ArithmeticException.
	 */
	public DsClientCallbackThreadPool(int num)
	{
		if (DsConfigManager.printCtCallbackQueue) {
			if (DsLog4j.threadCat.isEnabledFor(org.apache.log4j.Level.ERROR)) {
				DsLog4j.threadCat.log(org.apache.log4j.Level.ERROR, "CT_CALLBACK : DsClientCallbackThreadPool constructor");
			}
			timer = new Timer("CT_CALLBACK.BKGProcessor");
			setTaskAtFixedSchedue();
		}
		m_threads = new ArrayList<>(num);
		m_queues = new ArrayList<>();
		DsClientCallbackWorkerThread thread = null;
		BlockingQueue<DsUnitOfWork> queue = null;
		for(int i=0; i<num; i++)
		{
			thread = new DsClientCallbackWorkerThread(i);
			queue = new LinkedBlockingQueue<>();
			thread.setQueue(queue);
			m_queues.add(queue);
			m_threads.add(thread);
			thread.start();
		}
	}

	public int submit(DsUnitOfWork obj, int index)
	{
		BlockingQueue<DsUnitOfWork> list = null;
		boolean status = false;
		int size = m_queues.size();
		// Out-of-range indexes wrap: with 20 queues, index 45 becomes 5 and index -7 becomes
		// abs(-7 % 20) = 7.
		if ( index < 0 || index >= size )
		{
			index = java.lang.Math.abs(index%size);
		}
		list =  m_queues.get(index);
		// The queues have no capacity limit, so offer returns without waiting; on false the work
		// is only logged, not retried.
		status = list.offer(obj);
		if( status == false )
		{
			DsLog4j.threadCat.log(org.apache.log4j.Level.ERROR,"ClientCallback: Failed to submit new message");
		}
		// Returns the index actually used after wrapping.
		return index;
	}

	private void setTaskAtFixedSchedue() {
		// First run after 5 seconds, then every printCtCallbackQueueDuration seconds, converted to
		// milliseconds.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					StringBuffer buffer=new StringBuffer();
					for (int i=0; i<m_queues.size();i++) {
						BlockingQueue<DsUnitOfWork> dataiList  = m_queues.get(i);
						if(dataiList != null) {
							buffer.append(dataiList.size());
							buffer.append(DsConstantStrings.COMMA);
						}
					}
					// Strips the trailing comma; with no queues lastIndexOf gives -1, substring
					// throws and the catch logs it.
					String val=buffer.substring(0, buffer.lastIndexOf(DsConstantStrings.COMMA));
					if (DsLog4j.threadCat.isEnabledFor(org.apache.log4j.Level.ERROR)) {
						DsLog4j.threadCat.log(org.apache.log4j.Level.ERROR, "CT_CALLBACK : "+val );
					}
				} catch(Exception e) {
					if (DsLog4j.threadCat.isEnabledFor(org.apache.log4j.Level.ERROR)) {
						DsLog4j.threadCat.log(org.apache.log4j.Level.ERROR, "Exception in setTaskAtFixedSchedue at DsClientCallbackThreadPool"+e);
					}
				}
			}
		}, 5000, DsConfigManager.printCtCallbackQueueDuration * 1000);
	}
}
