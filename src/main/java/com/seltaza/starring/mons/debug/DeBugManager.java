/*
 * Collects DeBugInfo records from any thread through a static bounded queue and writes them on its
 * own thread into a per-node file, one line per record, with the three byte arrays Base64-encoded.
 */
package com.seltaza.starring.mons.debug;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.mons.BaseMons;
import com.seltaza.starring.mons.IMonsManager;
import com.seltaza.starring.util.encode.Base64Tool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 调试信息管理
 */
public class DeBugManager extends BaseMons implements Runnable,IMonsManager
{
	
	/**
	 * Shared by all instances; add throws IllegalStateException once the queue holds 99999999
	 * entries.
	 */
	private static LinkedBlockingQueue<DeBugInfo> queue = new LinkedBlockingQueue<DeBugInfo>(99999999);

	public void addInfo(DeBugInfo info)
	{
		queue.add(info);
	}

	public void run()
	{
		FILE_NAME_TEMPLATE = SysDef.WORK_DIR+"mons/" + nodeName + "-DEBUG-%s.nmon";
		begin();
		String fileName = FILE_NAME;
		if (isOpen())
		{
			timer();
		}
		// After stop, the loop keeps running until the queued entries are written.
		while (isOpen() || (ps != null && !queue.isEmpty()))
		{
			//如果没有消息 则最多等待3秒
			
			DeBugInfo info=null;
			try
			{
				// The 3-second timeout lets the loop recheck open even when nothing arrives.
				info = queue.poll(3, TimeUnit.SECONDS);
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			if(null==info)
			{
				continue;
			}

			// The timer changed FILE_NAME, so close the current file and continue writing in the
			// new one.
			if (!FILE_NAME.equals(fileName))
			{
				fileName = FILE_NAME;
				if (ps != null)
				{
					ps.flush();
					ps.close();
				}
				ps = createPrintStream(getFileName());
			}
			// Line layout: the toString fields, then the in, out and error bytes in Base64,
			// separated by separator.
			ps.print(info.toString(separator));
			ps.print(new String(Base64Tool.encode(info.getInBytes())));
			ps.print(separator);
			ps.print(new String(Base64Tool.encode(info.getOutBytes())));
			ps.print(separator);
			ps.print(new String(Base64Tool.encode(info.getErrLogBytes())));
			
			
			ps.print(SysDef.LINE_SP);
		}
		if (ps != null)
		{
			ps.flush();
			ps.close();
		}
	}

	public synchronized void stop()
	{
		this.notifyAll();
		// Clearing open ends the run loop once the queue is drained; the run loop closes the stream.
		open = false;
		if (timer != null) timer.cancel();
	}
}
