/*
 * Writes one line of runtime statistics for each DTA entry to an nmon file on a fixed schedule.
 * run() starts a Timer only when the monitor is open, and each tick calls count(). count() reads
 * every DtaRunInfo in dtaMap, copies its figures into a DtaCountInfo and prints it after a time
 * stamp. stop() clears the open flag and cancels the timer, so no further ticks run.
 */
package com.seltaza.starring.mons.desc;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.mons.BaseMons;
import com.seltaza.starring.mons.IMonsManager;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.DateTool;

import java.io.PrintStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * NMON 应用点性能监控数据管理者
 *
 */
public class DtaCountManager extends BaseMons implements Runnable,IMonsManager{
	/**
	 * DTA 容器
	 */
	private Map<String, DtaRunInfo> dtaMap = new ConcurrentHashMap<String, DtaRunInfo>();

	/**
	 * @return the dtaMap
	 */
	public Map<String, DtaRunInfo> getDtaMap() {
		return dtaMap;
	}
	/**
	 * @param dtaMap the dtaMap to set
	 */
	public void setDtaMap(Map<String, DtaRunInfo> dtaMap) {
		// This replaces the whole map, and each tick of count() reads whichever map is set when it
		// runs.
		this.dtaMap = dtaMap;
	}
	/**
	 * 统计所有DTA点的信息
	 */
	public void count() {
		DtaCountInfo info = null;
		DtaRunInfo runInfo = null;
		String dateStr = DateTool.getCurFormatDateTime();
		String filePath = String.format(FILE_NAME, dateStr);
		// A new stream is opened on every tick and closed in the finally block, even if a lookup
		// throws. Its path is FILE_NAME formatted with the current date-time.
		PrintStream ps = createPrintStream(filePath);
		String dateTimeStr = DateTool.getCurDateTime();
		try {
			for (String key : dtaMap.keySet()) {
				info = new DtaCountInfo();
				info.setName(key);
				runInfo = dtaMap.get(key);
				// The maximum instance count is the number of entries in the DTA's instance map at
				// this moment.
				info.setMaxInstNum(runInfo.getDtaInstHashMap().size());
				info.setMaxTradeTime(runInfo.getMaxTradeTime());
				info.setMinTradeTime(runInfo.getMinTradeTime());
				info.setQueueNum(runInfo.getReqInfo().getMessageNum());
				info.setTranNum(runInfo.getAllTradeNum());
				info.setTranProcessTime(runInfo.getTranProcessTime());
				info.setUnfinishedNum(runInfo.getAllParalNum());
				info.setWorkInstNum(runInfo.getAllParalNum());
				// Each line starts with the separator, so its first field is empty. The time stamp
				// and the DtaCountInfo fields follow, and toString adds the line ending.
				ps.print(""+separator);
				ps.print(dateTimeStr);
				ps.print(separator);
				ps.print(info.toString(separator));
			} 
		} finally {
			if(ps!=null) {
				ps.flush();
				ps.close();
			}
		}
	}

	@Override
	public void timer() {
		timer = new Timer();
		// count() runs on the Timer's own thread, first after 1000 ms and then every cycleTime ms.
		// run() returns as soon as this is scheduled.
		timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
            	count();
            }
        }, 1000, cycleTime);
	}
	
	public void run() {
		FILE_NAME_TEMPLATE =SysDef.WORK_DIR+"mons/NODE-DPT-%s.nmon";
		if (isOpen()) {
			begin();
			try {
				timer();
			}catch(Exception e) {
				e.printStackTrace();
				
			}finally {
				
			}
		}
	}

	@Override
	synchronized public void stop() {
		// notifyAll needs this object's monitor, which the synchronized modifier supplies.
		this.notifyAll();
		open = false ;
		if (timer != null) timer.cancel();
	}
}
