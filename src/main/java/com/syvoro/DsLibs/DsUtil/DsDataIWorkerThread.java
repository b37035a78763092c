/*
 * DataI worker thread that takes units of work from its queue and processes them one at a time.
 * When message timing is enabled, it records the dequeue time of INVITE messages by Call-ID before
 * processing. Any Throwable is logged and the loop continues.
 */
package com.syvoro.DsLibs.DsUtil;

import com.syvoro.DsLibs.DsSipLlApi.DsSipMessageBytes;
import com.syvoro.DsLibs.DsSipObject.DsByteString;

import java.util.concurrent.BlockingQueue;

/**
 * Will be invoked by the DsDataIThreadPool.
 *
 */

public class DsDataIWorkerThread extends Thread {
	private BlockingQueue<DsUnitOfWork> list = null;

	public DsDataIWorkerThread(int sequence) {
		super("DATAI." + sequence);
	}

	public void run() {
		while (true) {
			try {
				DsUnitOfWork m = list.take();
				// The message bytes are decoded to text only when timing is enabled.
				if (DsMessageProcessingTimeRecord.enable()
						&& m instanceof DsSipMessageBytes) {
					byte[] msg = ((DsSipMessageBytes) m).getMessageBytes();
					String msgStr = DsByteString.newString(msg, 0, msg.length);
					if (msgStr.startsWith("INVITE ")) {
						// The Call-ID is the text from just after "Call-ID:" up to the next CRLF,
						// so any space after the colon is kept.
						int index = msgStr.indexOf("Call-ID:");
						String callId = msgStr.substring(index + "Call-ID:".length(), msgStr
								.indexOf("\r\n", index));
						DsMessageProcessingTimeRecord.getInstance()
								.updateMapForDqueue(callId,
										System.currentTimeMillis());
					}
				}
				// Runs whether or not the timing was recorded.
				m.process();
			} catch (Throwable e) {
				DsLog4j.threadCat.log(org.apache.log4j.Level.ERROR,
						"Exception in processing the Unit of Work " + e);
			}
		}
	}

	public BlockingQueue<DsUnitOfWork> getQueue() {
		return list;
	}

	public void setQueue(BlockingQueue<DsUnitOfWork> list) {
		this.list = list;
	}
}
