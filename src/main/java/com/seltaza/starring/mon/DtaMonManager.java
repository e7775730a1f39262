/*
 * Scans the runtime DTA table on a fixed interval to find DTAs in which every instance is busy,
 * and reports changes in that set. Each pass rebuilds the shared pending list with one warning
 * record per busy DTA and compares it with oldList, the set kept from the previous pass. Only when
 * the set changed does it add warn-pool entries (if monitoring is open) and post the list as JSON
 * to each console URL. stop() shares the `object` monitor with the wait in run(), so a stop
 * request ends the sleep at once.
 */
package com.seltaza.starring.mon;

import com.seltaza.starring.action.RefreshPoolAction;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.mons.warn.WarnInfoPool;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.bean.PendingInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * 监控dta下所有实例线程 
 */

public class DtaMonManager implements Runnable {
	/**
	 * Loop condition for run(); only stop() sets it to false once the loop is running.
	 */
	private boolean flag = true;
	private static final String CONSOLE_LOG = "CONSOLE_LOG:%s";
	/**
	 * Monitor used both for the timed wait in run() and for notify() in stop().
	 */
	private final Object object = new Object();
	/**
	 * Shared list from PoolManager; it is cleared at the start of each pass, so it only holds the
	 * busy DTAs found in the current pass.
	 */
	private List<PendingInfo> pendingInfoList = PoolManager.getInstance().getPendingInfoList();
	/**
	 * Busy DTAs carried over from earlier passes; membership checks use PendingInfo.equals through
	 * contains().
	 */
	private List<PendingInfo> oldList = new ArrayList<PendingInfo>();
	/**
	 * 1 means the set of busy DTAs changed since the last send; it is reset to 0 in the
	 * send's finally block and at the end of each pass.
	 */
	private int busyChanged = 0;

	/**
	 * 监控Dta实例线程启动
	 */
	@SuppressWarnings("deprecation")
	public void run() {
		flag = true;
		System.out.println(SysDef.LINE_SP + "-------------------- 监听DTA下实例状态线程启动成功 --------------------" + SysDef.LINE_SP);
		// 获取配置参数中的间隔时间
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		ESAdmin esAdmin = parmPool.getEsadmin();
		// The scan time is in seconds and is read once per run(); for example, 10 becomes a 10000
		// ms wait.
		long sleepTime = esAdmin.getScanTime() * 1000;
		while (flag) {	
			synchronized (object) {
				try {
					// The wait returns after sleepTime or on stop()'s notify; a scan time of 0
					// makes wait(0) block until notified.
					object.wait(sleepTime);
					// Re-checking after waking lets stop() end the thread without doing one more
					// scan.
					if (!flag) {
						System.out.println("-------------------- DTA下实例状态监控线程已关闭 --------------------");
						return;
					}
				} catch (InterruptedException e) {
					// An interrupt is only printed, and the pass still runs.
					e.printStackTrace();
				}
			}
			
			pendingInfoList.clear();
			String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
			String msg = "";
			
			Date now = new Date();        
			SimpleDateFormat fmt=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String nowTime = fmt.format(now);  
			
			Map<String, DtaRunInfo> RuntimePoolDta = RuntimePool.getInstance().getDtaInfoHashMap();
			Iterator<Map.Entry<String, DtaRunInfo>> allDta = RuntimePoolDta.entrySet().iterator();
			while(allDta.hasNext()){
				Map.Entry<String, DtaRunInfo> dtaEntry = allDta.next(); 
				// DTAs of type ALA are never checked for busyness.
				if(dtaEntry.getValue().getDta_type() == DtaRunInfo.ALA){
					/* 类型为3的DTA直接跳过 */
					continue;
				} else {
					DtaRunInfo info = dtaEntry.getValue();
					String dtaName = dtaEntry.getKey();
					// A null run info throws BaseException 11250 out of run(), which ends this
					// monitoring thread.
					if(info == null){
						throw new BaseException("11250", new Object[]{dtaName});
					}
					 
					
					Map<Long, DtaInstInfo> instInfoMap = info.getDtaInstHashMap();
					Iterator<Map.Entry<Long, DtaInstInfo>> iterator = instInfoMap.entrySet().iterator();
					// Starts as busy and drops to 0 at the first FREE or STOP instance; for
					// example, states BUSY, BUSY, FREE give 0.
					int isbusy = 1; 
					while(iterator.hasNext()){
						Map.Entry<Long, DtaInstInfo> e = iterator.next(); 
						DtaInstInfo inst = e.getValue();
						if(inst.getDtaInstState() == DtaInstInfo.FREE || inst.getDtaInstState() == DtaInstInfo.STOP){
							isbusy = 0;
							break;
						}
					}
					// Without this, a DTA with no instances would keep isbusy at 1 and be reported
					// as busy.
					if(instInfoMap.isEmpty()){
						isbusy = 0;
					}
					if(isbusy == 1){
						/* 设置“DTA下所有实例正全部繁忙！” */
						msg = "DTA下所有实例正全部繁忙！";
						
						/* 生成预警信息 */
						Project project = PoolOperate.getCurrVerResPool().getProject();						
						String projectName = project.getName();

						PendingInfo pendingInfo = new PendingInfo();
						pendingInfo.setPendingProject(projectName);
						pendingInfo.setPendingName(dtaName);
						pendingInfo.setPendingTime(nowTime);
						pendingInfo.setPendingMch(machineName);
						pendingInfo.setPendingType("DTA级预警");
						pendingInfo.setPendingDesc(msg);
						pendingInfoList.add(pendingInfo);
						// A busy DTA not seen in the previous pass is a change, so it is recorded
						// and flagged.
						if(!oldList.contains(pendingInfo)){
							oldList.add(pendingInfo);
							busyChanged = 1;
						} 
					}	
				}		
			}
			// Drops DTAs that are no longer busy and flags a change; for example, oldList {A,B}
			// with only A busy now leaves {A} and sets busyChanged.
			Iterator<PendingInfo> ol = oldList.iterator();
			while(ol.hasNext()){
				PendingInfo pd = ol.next();
				if(!pendingInfoList.contains(pd)){
					busyChanged = 1;
					ol.remove();
				}
			}
			
			
			// Adds one warn entry (code 11240, level 2) per busy DTA, but only on a change.
			if(esAdmin.isMonsOpen() && busyChanged == 1){
				Iterator<PendingInfo> pit = pendingInfoList.iterator();
				while(pit.hasNext()){
					PendingInfo pend = pit.next();
					String dtaName = pend.getPendingName();
					WarnInfoPool.getInstance().addWarnInfo(nowTime, 0, "11240",2,
							"机器[" + machineName + "]:DTA[" + dtaName + "]下所有实例都繁忙！");
				}
				

			}
			
			/* 发送至监控平台 */
			if(!"".equals(esAdmin.getConsoleIP()) && !"".equals(esAdmin.getConsolePort())){
				// Posts only when the busy set changed since the last pass.
				if(busyChanged == 1){
					// A new client is built for each send.
					HttpClient httpClient = new HttpClient(); 
					// 设置请求内容编码为UTF-8
					httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
					// 以表单的方式提交预警列表
					String jsonStr = JSON.toJSONString(pendingInfoList);
					// The whole list goes as a single form field named "list".
					NameValuePair[] data = { // 提交的数据
							new NameValuePair("list", jsonStr) };
					Project project = PoolOperate.getCurrVerResPool().getProject();
					String projectName = project.getName();
					// When no URL is returned, nothing is posted, and busyChanged is still reset
					// at the end of the pass.
					List<String> list = new RefreshPoolAction().getUrl(project);
					if(list != null && list.size() > 0){
						for(String url : list){								
							PostMethod postMethod = new PostMethod(url); // 实例化PostMethod,需要提交的URL
							// 将表单的值放入postMethod中
							postMethod.setRequestBody(data);
							// A 5000 ms connection timeout is set on the client's connection
							// manager before each post.
							httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
							try {
								// 发送请求
								httpClient.executeMethod(postMethod); 
							} 
	
							catch (HttpException e) {
								e.printStackTrace(BaseLog.getExpOut());
							} 
							catch (IOException e) {
								e.printStackTrace(BaseLog.getExpOut());
							} finally {
								// The list and busyChanged are reset whether or not the post succeeded.
								pendingInfoList.clear();
								busyChanged = 0;
								// 释放连接
								postMethod.releaseConnection();
								// The digits are string-concatenated onto the URL, so each log
								// level writes "1", "2" or "3" followed by the URL.
								TransLog.getInstance().debug(CONSOLE_LOG, new Object[]{1+url});
								TransLog.getInstance().info(CONSOLE_LOG, new Object[]{2+url});
								TransLog.getInstance().error(CONSOLE_LOG, new Object[]{3+url});
							}
						}
					}
				}
			}	
			// Reset so that the next pass reports only changes made after this one.
			busyChanged = 0;
		}
	}

	/**
	 * 停掉Dta监控线程
	 */
	public void stop() {
		// notify() must be called while holding `object`; if run() is mid-scan, it finishes the
		// pass and exits at the loop test.
		synchronized (object) {
			flag = false;
			object.notify();
		}
	}

}
