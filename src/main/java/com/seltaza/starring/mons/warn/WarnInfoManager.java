/*
 * Drains warning records from a shared queue on its own thread and writes each, stamped with this
 * node's name, as one separated line to a print stream. When FILE_NAME changes, it reopens the
 * stream under the new name, and stop() shares the object lock to halt writing.
 */
package com.seltaza.starring.mons.warn;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.mons.BaseMons;
import com.seltaza.starring.mons.IMonsManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 警戒信息管理
 *
 *
 */
public class WarnInfoManager extends BaseMons implements Runnable,IMonsManager {

	
	/**
	 * Static, so every instance reads one queue; setWarnQueue must run before run().
	 */
	private static LinkedBlockingQueue<WarnInfo> queue=null;
	
	
	public void setWarnQueue( LinkedBlockingQueue<WarnInfo> warnQueue ) {
		queue = warnQueue;
	}
	
	@Override
	public synchronized void stop() {
		notifyAll();
		open = false;
		if (timer != null) timer.cancel();
		System.out.println( "WarnInfoManager stoping..." );
		if( ps != null ) {
			ps.flush();
			ps.close();
		}
	}

	@Override
	public void run() {
		begin();
		FILE_NAME=getFileName();
		String fileName=FILE_NAME;
		if( isOpen() ) {
			timer();
		}
		while( isOpen() ) {
			WarnInfo warnInfo=null;
			try {
				// The three-second timeout lets the loop recheck isOpen even when no warnings
				// arrive.
				warnInfo = queue.poll( 3, TimeUnit.SECONDS );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if( null==warnInfo ) {
				continue;
			}
			
			synchronized( this ) {
			// Rechecked under stop()'s lock, so nothing is printed once stop() has closed ps.
			if( !isOpen() ) {
				break;
			}
			// A changed FILE_NAME closes the current stream before the new file opens.
			if( !FILE_NAME.equals( fileName ) ) {
				fileName=FILE_NAME;
				if( ps!=null) {
					ps.flush();
					ps.close();
				}
				ps=createPrintStream(getFileName());
			}
			
			warnInfo.setNodeID( nodeName );
			ps.print( warnInfo.toString( separator ) );
			ps.print( SysDef.LINE_SP );
			}
		}
	}
}
