/*
 * Runs a fixed set of worker threads, each draining its own unbounded queue, and routes each
 * submitted unit of work to one queue chosen by the caller's index. Because each queue has exactly
 * one worker, units submitted with the same index run one at a time in submission order. When
 * DsConfigManager.printDataIQueue is set, a timer also logs the current size of every queue at a
 * fixed rate.
 */
package com.syvoro.DsLibs.DsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Level;

public class DsServerCallbackThreadPool {
	private List<DsServerCallbackWorkerThread> m_threads = null;
    private List<BlockingQueue<DsUnitOfWork>> m_queues = null;
    private Timer timer = null;
    
    public DsServerCallbackThreadPool(){
    	this(20);    
    }
    public DsServerCallbackThreadPool(int num){
    	if(DsConfigManager.printDataIQueue){
    		timer = new Timer();
    	
    		if (DsLog4j.threadCat.isEnabledFor(Level.ERROR))
                DsLog4j.threadCat.log(Level.ERROR, "ST_CALLBACK : DsDataIThreadPool cons");
    		
    		setTaskAtFixedSchedue();
    	}
        m_threads = new ArrayList<DsServerCallbackWorkerThread>( num );
        m_queues = new ArrayList<BlockingQueue<DsUnitOfWork>>( );
        DsServerCallbackWorkerThread thread = null;
        BlockingQueue<DsUnitOfWork> queue = null;
        for( int i = 0; i < num; i++ ) {
            thread = new DsServerCallbackWorkerThread( i );
            queue = new LinkedBlockingQueue<DsUnitOfWork>( );
            // Each worker gets its queue before start, so its run loop never takes from a null
            // queue.
            thread.setQueue( queue );
            m_queues.add( queue );
            m_threads.add( thread );
            thread.start( );
        }
    }
    /**
     * submits a new unit of work
     *
     * @param obj DsUnitOfWork
     * @param index the queue index; out-of-range values are wrapped
     * @return the queue index actually used
     */
    public int submit (DsUnitOfWork obj,int index)
    {
	BlockingQueue<DsUnitOfWork> list = null;
	int size = m_queues.size();
	// Out-of-range indexes wrap by remainder: with 20 queues, 45 maps to 5 and -3 maps to abs(-3 %
	// 20) = 3.
	if( index < 0 || index >= size )
	    index = Math.abs(index % size ); 
	list = m_queues.get( index );
	boolean status = list.offer(obj);
	if(!status)
	{
	    DsLog4j.threadCat.log(Level.ERROR,"ServerCallback: Failed to submit new message"); 	
	}
	
	// Callers can keep the returned index to send later work to the same worker.
	return index;
}
    
    
    private void setTaskAtFixedSchedue(){
    		// The first report comes after 5000 ms, then every printDataIQueueDuration seconds.
    		timer.scheduleAtFixedRate(new TimerTask() {
	    		@Override
	    		public void run() {
	    			
	    			try{
	    			StringBuffer buffer = new StringBuffer();    			
	    			for( int i = 0; i < m_queues.size( ); i++ ) {
	    				BlockingQueue<DsUnitOfWork> dataiList = m_queues.get(i);
	    				if (dataiList != null){
	    					buffer.append(dataiList.size());
	    					buffer.append(",");
	    				}
	    			}
	    			
	
	    			// Drops the trailing comma, so queue sizes 3 and 0 log as "3,0".
	    			String val =  buffer.substring(0,buffer.lastIndexOf(","));
	    			
	    			if(DsLog4j.threadCat.isEnabledFor(Level.ERROR))
	    		        DsLog4j.threadCat.log(Level.ERROR,"ST_CALLBACK  : "+val);
	    			}catch (Exception e) {
					if(DsLog4j.threadCat.isEnabledFor(Level.ERROR))
				        DsLog4j.threadCat.log(Level.ERROR,"Exception in setTaskAtFixedSchedue at DsServerCallbackThreadPool"+e);
					}
	    		}         
	    		},5000,DsConfigManager.printDataIQueueDuration*1000);   
    }

}
