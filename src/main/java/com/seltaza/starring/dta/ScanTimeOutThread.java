/*
 * Background sweep of a source DTA's in-flight transaction map for timeouts. After each wait of
 * the configured scan time, every entry gets its request's service start time copied into slot 3
 * and is checked by DtaRunInfo.isTimeOut. A timed-out entry that slot 4 does not exclude is marked
 * as a failed network error, reported to the fault control, removed from the map, and passed to
 * dtaSvrDown. setFlag(false) followed by a notify on getObject() ends the wait early and stops the
 * thread.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.dta.comm.IFaultsConcurrentControl;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.SpringUtil;

import java.util.Iterator;
import java.util.Map;

public class ScanTimeOutThread extends Thread {
	
	Object object = new Object();
	private boolean flag = true;

	private String dtaName;
	public static String scanTimeOutThreadName="ScanTimeOutThread dtaName ---";
	private ISrcDtaServiceFlow dtaServiceFlow;
	public ScanTimeOutThread(String dtaName,ISrcDtaServiceFlow dtaServiceFlow) {
		this.dtaName = dtaName;
		this.dtaServiceFlow=dtaServiceFlow;
	}
	
	public void run(){
		Thread.currentThread().setName(scanTimeOutThreadName+this.dtaName);
		ErrLog errLog = new ErrLog();
		while(flag){
			ESAdmin esadmin = PoolOperate.getParmPool().getEsadmin();
			RuntimePool rtp = RuntimePool.getInstance();
			DtaRunInfo dtaRunInfo = rtp.getDtaInfoHashMap().get(dtaName);
			try{
				
				/** 休息指定的时间才开始动作 */
				try
				{
					synchronized(object)
					{
						// A scan time of 5 gives a 5000 ms wait; flag is checked right after
						// waking, so a stop request ends the thread before another sweep.
						object.wait(esadmin.getScanTime() * 1000);
						if(!flag)
						{
							return;
						}
					}
				}
				catch(InterruptedException e1)
				{
					e1.printStackTrace(BaseLog.getExpOut());
				}
				
				Map<String, Object[]> map = dtaRunInfo.getTranInfoMap();
			
				Iterator<String> it = map.keySet().iterator();
				SrcFlowParam parm = null;
				Object[] obj = null;
				String key = null;
				while(it.hasNext()){
					
					/** 防止遇到 SrcFlowParam 为 null */
					try
					{
						key = it.next();
						obj = map.get(key);
						if(obj == null){
							continue;
						}
						// Slot 1 of each entry holds the SrcFlowParam, slot 3 receives the begin
						// time used by isTimeOut, and a TRUE in slot 4 excludes the entry.
						parm = (SrcFlowParam) obj[1];
						long writeTime = parm.getDrq().getSsvcBegtime();
						obj[3] = writeTime ;
						if(dtaRunInfo.isTimeOut(obj)){
							if(obj[4] == null
								|| !(Boolean)obj[4])
							{
								try
								{
									/**
									 * 由于发生超时，将业务执行结果及错误号拼装到drqinfo
									 * */
									try {

										GVarContainer.setVar("Dta_Run_Info", parm.getDtaInfo());
										parm.getDrq().setNetErrFlag(true);
										parm.getDrq().setDrqErrNo(3);//结束，错误
										parm.setTranState(1);
										// This local flow, fetched from the bean "dtaFlow", is
										// used only for the fault-control update; dtaSvrDown
										// further down uses the flow passed to the constructor.
										DtaServiceFlow dtaServiceFlow = (DtaServiceFlow) SpringUtil.getBean("dtaFlow");
										IFaultsConcurrentControl dtaFaultsConcurrentControl = dtaServiceFlow.getFaultsConcurrentControl();
										dtaFaultsConcurrentControl.update(parm.getDrq());

									} catch (Exception e) {
										e.printStackTrace(BaseLog.getExpOut());
										errLog.errlog("10000", e, e.getMessage());

									}
								}
								finally{
									// Removal and dtaSvrDown sit in finally, so a timed-out entry
									// leaves the map even when the update above fails.
									TrcLog.log("ScanTimeOutThread.log",parm.getDrq().getReqId()+"-----delete by ScanTimeOutThread");
									map.remove(parm.getDrq().getReqId());
									try
									{
										dtaServiceFlow.dtaSvrDown(parm);
									}
									catch(Exception ee)
									{

										ee.printStackTrace(BaseLog.getExpOut());
										errLog.errlog("10000", ee, ee.getMessage());
									}
								}
									
							}
								
							
						}
					}
					catch(Exception ee){
						ee.printStackTrace(BaseLog.getExpOut());
						errLog.errlog("10000", ee, ee.getMessage());						
					}
					
				}			
			
			}catch(Throwable t){
				
				// Any other throwable clears the thread's globals, and the loop goes on to the
				// next interval.
				GVarContainer.clearVar();
				t.printStackTrace(BaseLog.getExpOut());
			}
				
		}
		
		
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public Object getObject() {
		return object;
	}

}
