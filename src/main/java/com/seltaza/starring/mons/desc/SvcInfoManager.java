/*
 * Queues service entries and writes them line by line from run() until stop() is called and the
 * queue is drained. Each entry is the service name, description and DTA name joined by the
 * separator. The queue is static, so every instance adds to and drains the same one.
 */
package com.seltaza.starring.mons.desc;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.mons.BaseMons;
import com.seltaza.starring.mons.IMonsManager;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 服务监控信息管理
 *
 */
public class SvcInfoManager extends BaseMons implements Runnable,IMonsManager{
	/**
	 * 队列
	 */
	private static LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<String>(99999999);
	/**
	 * 设置分隔符
	 * @param separator
	 */
	public void setSeparator(String separator) {
		this.separator = separator;
	}
	/**
	 * 向队列中添加数据
	 * @param name
	 * @param desc
	 * @param dtaName
	 */
	public void addInfo(String name, String desc,String dtaName){
		try {
			// When the queue is full, add throws; the exception is printed and the entry is lost.
			queue.add(name+separator+desc+separator+dtaName);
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
				entry = queue.poll(3, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(null == entry) {
				continue;
			}
			// When FILE_NAME differs from the name used last, the old stream is flushed and closed
			// before a new one is opened.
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
		this.notifyAll();
		open = false ;
		if (timer != null) timer.cancel();
	}
}
