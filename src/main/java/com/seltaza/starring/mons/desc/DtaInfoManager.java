/*
 * Collects DTA description entries from any caller into a bounded queue and writes them one per
 * line on the thread running run(). It opens a new stream when FILE_NAME changes and, after
 * stop(), drains the queue before exiting.
 */
package com.seltaza.starring.mons.desc;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.mons.BaseMons;
import com.seltaza.starring.mons.IMonsManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 
 * DTA 信息管理
 *
 */
public class DtaInfoManager extends BaseMons implements Runnable,IMonsManager{
	
	private LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>(99999999);
	/**
	 * DTA信息添加
	 * @param name
	 * @param desc
	 */
	public void addInfo(String name,String desc){
		try {
			// add throws when the queue is full; the exception is printed and that entry is lost.
			queue.add(name+separator+desc);
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	public void run() {
		begin();
		FILE_NAME =getFileName();
		String fileName = FILE_NAME;
		if(isOpen()) {
			timer();
		}
		// After stop, the loop keeps running until the queued entries are written.
		while(isOpen() || (ps!=null && !queue.isEmpty())) {
			String entry = null;
			try {
				// The 3-second wait lets the loop recheck isOpen() when no entries arrive. An
				// interrupt leaves entry null, so the loop just continues.
				entry = queue.poll(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(null == entry) {
				continue;
			}
			if(!FILE_NAME.equals(fileName)) {
				fileName = FILE_NAME;
				if(ps!=null) {
					ps.flush();
					ps.close();
				}
				ps = createPrintStream(getFileName());
			}
			ps.print(entry);
			ps.print(SysDef.LINE_SP);
		}
		if(ps!=null) {
			ps.flush();
			ps.close();
		}
	}
	
	synchronized public void stop() { 
		try {
			open = false ;
			if (timer != null) timer.cancel();
			this.notifyAll();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
