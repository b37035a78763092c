/*
 * Consumes one queue forever, running each unit of work in turn; setQueue must be called before
 * start.
 */
package com.syvoro.DsLibs.DsUtil;

import java.util.concurrent.BlockingQueue;

import org.apache.log4j.Level;

public class DsServerCallbackWorkerThread extends Thread {
    private BlockingQueue<DsUnitOfWork> list= null;
    public DsServerCallbackWorkerThread( int sequence)
    {
	super( "ST_CALLBACK."+sequence);
    }
    public void run( )
    {
        DsUnitOfWork m = null;
        for( ; ; ) {
            try {
                m = list.take();
                m.process();
            } catch( Throwable e ) {
                DsLog4j.threadCat.log(Level.ERROR,"Exception in processing the Unit of Work " + e); 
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
