/*
 * Writes one summary line of whole-system figures to an nmon file on every cycle. Setters supply
 * the start time, the resource and parameter versions and pool counts, and the DTA map. count()
 * runs on a Timer thread started by run(); it adds up figures across all DTAs and prints them
 * together with those settings. stop() clears the open flag and cancels the timer.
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
 * 系统运行情况监控
 *
 */
public class SystemManager extends BaseMons implements Runnable,IMonsManager{
	/**
	 * DTA 容器
	 */
	private Map<String, DtaRunInfo> dtaMap = new ConcurrentHashMap<String, DtaRunInfo>();
	/**
	 *  资源文件路径（包括资源文件/par文件）
	 */
	private String path;
	/**
	 * 初始化时间
	 */
	private String initTime;
	/**
	 * 资源文件个数
	 */
	private int resPoolNum;
	/**
	 * par文件个数
	 */
	private int pramPoolNum;
	/**
	 * 接收交易数量
	 */
	private Long receiveTranNum;	
	/**
	 * 处理交易数量
	 */
	private Long handleTranNum;	
	/**
	 * 插件数量
	 */
	private int pluginNum;	
	/**
	 * 初始化实例个数
	 */
	private int initNum;	
	/**
	 * 未处理交易数量
	 */
	private Long queueNum;	
	/**
	 * 缓冲实例个数
	 */
	private Long cacheNum;	
	/**
	 * 资源文件版本
	 */
	private String resVersion;	
	/**
	 * Par文件版本
	 */
	private String parmVersion;	
	/**
	 * 主节点
	 */
	private String masterNode;	
	 
	/**
	 * @param time the initTime to set
	 */
	public void setInitTime(String  time) 
	{
		this.initTime = time;
	}
	/**
	 * 设置资源文件个数和版本
	 * @param version
	 * @param poolNum
	 */
	public void setResVersion(String version,int poolNum) {
		this.resVersion = version;
		this.resPoolNum = poolNum ;
	}
	/**
	 * 设置参数文件个数和版本
	 * @param version
	 * @param poolNum
	 */
	public void setParmVersion(String version ,int poolNum) {
		this.parmVersion = version;
		this.pramPoolNum = poolNum;
	}
	/**
	 * @param dtaMap the dtaMap to set
	 */
	public void setDtaMap(Map<String, DtaRunInfo> dtaMap) 
	{
		this.dtaMap = dtaMap;
	}
	/**
	 * 统计系统运行情况点信息
	 */
	public void count() 
	{
		
		String dateStr = DateTool.getCurFormatDateTime();
		String filePath = String.format(FILE_NAME, dateStr);
		PrintStream ps = createPrintStream(filePath);
		String dateTimeStr = DateTool.getCurDateTime();
		
		try
		{
			DtaRunInfo runInfo= null;
			// The totals are fields that are reset on every tick, so each line holds the current
			// sum rather than adding to the previous tick's total.
			initNum = 0;
			receiveTranNum = 0L;
			handleTranNum = 0L;
			queueNum = 0L;
			// The loop never changes cacheNum or masterNode, so they print as 0 and an empty
			// field.
			cacheNum = 0L;
			masterNode = "";
			for(String key:dtaMap.keySet())
			{ 
				runInfo = dtaMap.get(key);
				// Example: two DTAs with 3 and 2 instances and tranNum values of 10 and 5 give
				// initNum 5, receiveTranNum 15 and handleTranNum 15. Both trade totals come from
				// the same getTranNum value.
				initNum += runInfo.getDtaInstHashMap().size(); 
				receiveTranNum += runInfo.getTranNum();
				handleTranNum += runInfo.getTranNum();
				queueNum +=  runInfo.getReqInfo().getMessageNum();
			}
			// pluginNum is the number of DTA entries, which is 2 in the example above.
			pluginNum = dtaMap.size();
			StringBuffer buffer = new StringBuffer();
			buffer.append(""); 
			// The line has thirteen fields joined by the separator, in this order: path, time
			// stamp, initTime, resPoolNum, the two trade totals, pluginNum, initNum, queueNum,
			// cacheNum, the two versions and masterNode. println ends the line.
			buffer.append(path);
			buffer.append(separator);
			buffer.append(dateTimeStr);
			buffer.append(separator);
			buffer.append(initTime);
			buffer.append(separator);
			buffer.append(resPoolNum);
			buffer.append(separator);
			buffer.append(receiveTranNum);
			buffer.append(separator);
			buffer.append(handleTranNum);
			buffer.append(separator);
			buffer.append(pluginNum);
			buffer.append(separator);
			buffer.append(initNum);
			buffer.append(separator);
			buffer.append(queueNum);
			buffer.append(separator);
			buffer.append(cacheNum);
			buffer.append(separator);
			buffer.append(resVersion);
			buffer.append(separator);
			buffer.append(parmVersion);
			buffer.append(separator);
			buffer.append(masterNode);
			ps.println(buffer.toString());
		} finally 
		{			
			if(ps!=null) {
				ps.flush();
				ps.close();
			}
		}
		
	
	}
	
	@Override
	public void timer() 
	{
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
            	count();
            }
        }, 1000, cycleTime);
	}
	
	public void run() 
	{
		// FILE_NAME is set here, and count() fills its %s with the current formatted date-time.
		FILE_NAME =SysDef.WORK_DIR+"mons/NODE-%s.nmon";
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
	public synchronized void stop() 
	{
		// notifyAll needs this object's monitor, which the synchronized modifier provides.
		this.notifyAll();
		open = false ;
		if (timer != null) timer.cancel();
	}
}
