/*
 * Spreads units of work over a fixed set of DataI worker threads, each owning one queue, so work
 * sent to the same index is processed in order by a single thread. The constructor pairs each new
 * worker with its own LinkedBlockingQueue and starts it. submit wraps the index onto a queue and
 * offers the work. If printDataIQueue is set, a timer logs all queue sizes at a configured
 * interval.
 */
package com.syvoro.DsLibs.DsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * To run the DataI threads.
 * 
 */
public class DsDataIThreadPool {
	private List<DsDataIWorkerThread> m_threads;
	private List<BlockingQueue<DsUnitOfWork>> m_queues;
	/**
	 * Created only when printDataIQueue is set.
	 */
	private Timer timer;

	public DsDataIThreadPool() {
		this(20);
	}

	/**
	 * With num of zero, submit later fails on the modulo by zero.
	 */
	public DsDataIThreadPool(int num) {
		if (DsConfigManager.printDataIQueue) {
			if (DsLog4j.threadCat.isEnabledFor(org.apache.log4j.Level.ERROR)) {
				DsLog4j.threadCat.log(org.apache.log4j.Level.ERROR,
						"DATAI : DsDataIThreadPool cons");
			}
			timer = new Timer("DATAI.BKGProcessor");
			setTaskAtFixedSchedue();
		}
		m_threads = new ArrayList<>(num);
		m_queues = new ArrayList<>();
		DsDataIWorkerThread thread = null;
		BlockingQueue<DsUnitOfWork> queue = null;
		for (int i = 0; i < num; i++) {
			thread = new DsDataIWorkerThread(i);
			queue = new LinkedBlockingQueue<>();
			thread.setQueue(queue);
			m_queues.add(queue);
			m_threads.add(thread);
			thread.start();
		}
	}

	public int submit(DsUnitOfWork obj, int index) {
		BlockingQueue<DsUnitOfWork> list = null;
		boolean status;
		int size = m_queues.size();
		// Wraps bad indexes: with 20 queues, 23 maps to 3 and -21 maps to abs(-21 % 20) = 1.
		if (index < 0 || index >= size) {
			index = java.lang.Math.abs(index % size);
		}
		list = m_queues.get(index);
		// Unbounded queues accept without blocking; a rejected item is logged and lost.
		status = list.offer(obj);
		if (!status) {
			DsLog4j.threadCat.log(org.apache.log4j.Level.ERROR,
					"DATAI: Failed to submit new message");
		}
		return index;
	}

	private void setTaskAtFixedSchedue() {
		// Starts 5 seconds after construction and repeats every printDataIQueueDuration seconds.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					StringBuffer buffer = new StringBuffer();
					for (int i = 0; i < m_queues.size(); i++) {
						BlockingQueue<DsUnitOfWork> dataiList = m_queues.get(i);
						if (dataiList != null) {
							buffer.append(dataiList.size());
							buffer.append(DsConstantStrings.COMMA);
						}
					}
					// Drops the final comma, so three queues of sizes 0, 2, 1 log "0,2,1".
					String val = buffer.substring(0,
							buffer.lastIndexOf(DsConstantStrings.COMMA));
					if (DsLog4j.threadCat
							.isEnabledFor(org.apache.log4j.Level.ERROR)) {
						DsLog4j.threadCat.log(org.apache.log4j.Level.ERROR,
								"DATAI : " + val);
					}
				} catch (Exception e) {
					if (DsLog4j.threadCat
							.isEnabledFor(org.apache.log4j.Level.ERROR)) {
						DsLog4j.threadCat.log(org.apache.log4j.Level.ERROR,
								"Exception in setTaskAtFixedSchedue at DsDataIThreadPool"
										+ e);
					}
				}
			}
		}, 5000, DsConfigManager.printDataIQueueDuration * 1000);
	}
}
