/*
 * Writes one line for each service of every DTA to an nmon file on a fixed schedule. A Timer
 * started by run() calls count() each cycle. count() walks dtaMap and, inside each DtaRunInfo, its
 * service map, copying each ServiceCountInfo into an SvcCountInfo and printing it after a time
 * stamp. stop() clears the open flag and cancels the timer.
 */
package com.seltaza.starring.mons.desc;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.mons.BaseMons;
import com.seltaza.starring.mons.IMonsManager;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.util.DateTool;

import java.io.PrintStream;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * NMON 服务信息统计数据管理者
 *
 */
public class SvcCountManager extends BaseMons implements Runnable,IMonsManager {
	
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
		this.dtaMap = dtaMap;
	}
	/**
	 * 统计所有DTA点下面服务的信息
	 */
	public void count() {
		SvcCountInfo info = null;
		DtaRunInfo runInfo = null;
		String dateStr = DateTool.getCurFormatDateTime();
		String filePath = String.format(FILE_NAME, dateStr);
		// The stream is opened on each tick from FILE_NAME formatted with the current date-time.
		// It is always closed in the finally block, even if a lookup throws.
		PrintStream ps = createPrintStream(filePath);
		Map<String,ServiceCountInfo> svcMap = null;
		ServiceCountInfo scInfo = null;
		// One time stamp is taken per tick, so every line written by this call carries the same
		// time.
		String dateTimeStr = DateTool.getCurDateTime();
		try {
			for (String key : dtaMap.keySet()) {
				runInfo = dtaMap.get(key);
				svcMap = runInfo.getSrvInfoHashMap();
				// A DTA whose service map is empty writes no lines.
				for(String name : svcMap.keySet() ){
					info = new SvcCountInfo();
					info.setDtaName(key);
					info.setSvcName(name);
					scInfo = svcMap.get(name);
					info.setMaxTradeTime(scInfo.getMaxProcessTime());
					info.setMinTradeTime(scInfo.getMinProcessTime());
					info.setTranNum(scInfo.getTranNum());
					info.setTranProcessTime(scInfo.getTranProcessTime());
					info.setSucessdNum(scInfo.getSucessdNum());
					
					// The line holds an empty first field, the time stamp, the DTA name, the
					// service name and then the counters. toString ends the line.
					ps.print(""+separator);
					ps.print(dateTimeStr);
					ps.print(separator);
					ps.print(info.toString(separator));
				}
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
		// count() runs on the Timer thread after 1000 ms and then every cycleTime ms.
		timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
            	count();
            }
        }, 1000, cycleTime);
	}
	
	public void run() {
		FILE_NAME_TEMPLATE =SysDef.WORK_DIR+"mons/NODE-SVC-%s.nmon";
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
		this.notifyAll();
		open = false ;
		if (timer != null) timer.cancel();
	}
}
