/*
 * Starts, stops and reconciles the ALA services configured for the local machine, fetching each
 * one by name as an IALA bean through SpringUtil. startAll runs init to read the local machine
 * name, then starts each DtaParm of type ALA that lists that machine. match reuses that name, so
 * it depends on an earlier init. stopAll stops running ALAs on separate threads, then polls their
 * runtime state briefly.
 */
package com.seltaza.starring.bpm;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.util.SpringUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.task.TaskExecutor;

/**
 * 业务监控
 */
public class BPManager {

	private TaskExecutor taskExecutor;
	private ESAdmin admin;
	private LocalInfo localInfo;
	private ConcurrentHashMap<String, DtaParm> alaParmMap;
	private String machineName;
	// 错误日志
	private ErrLog errLog = new ErrLog();
	
	public static Map<String, IALA> alaInstMap = new HashMap<String, IALA>();

	public TaskExecutor getTaskExecutor() {
		return taskExecutor;
	}

	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	/**
	 * match reads machineName but does not call init, so init must run first; startAll calls it
	 * itself.
	 */
	public void init() {
		localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		machineName = localInfo.getLocMchName();
	}

	public void destroy() {

	}

	// ALA启动
	public void startAll() {

		init();
		admin = PoolOperate.getParmPool().getEsadmin();
		Map<String, DtaParm> parmMap = admin.getDtaParmMap();
		for (DtaParm dtaParm : parmMap.values()) {
			if (dtaParm.getType().equals("ALA")) {
				// Only parameters whose machine map has an entry keyed by this machine's name are
				// started.
				DtaMch dtaMch = dtaParm.getDtaMchMap().get(machineName);
				if (null != dtaMch) {
					startLogged(dtaParm.getDtaName());
				}
			}
		}

	}

	// ALA停止全部
	public void stopAll() {
		RuntimePool runtimePool = RuntimePool.getInstance();
		Map<String, DtaRunInfo> dtaRunInfoMap = runtimePool.getDtaInfoHashMap();
		DtaRunInfo dtaRunInfo = null;
		for (final String name : dtaRunInfoMap.keySet()) {
			// EXPR_SERV is skipped here and in isAllStoped, so stopAll never stops it.
			if("EXPR_SERV".equals(name)) {
				continue;
			}
			dtaRunInfo = dtaRunInfoMap.get(name);
			if (dtaRunInfo.getDta_type() == DtaRunInfo.ALA && dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_RUN) {
				// Only a failure while creating or starting the thread reaches this catch, because
				// ala.stop() runs on the new thread.
				try {
					// 异步循环停止ALA
					new Thread() {
						@Override
						public void run() {
							IALA ala = (IALA) SpringUtil.getBean(name);
							ala.stop();
						}
					}.start();
				} catch (BaseException e) {
					e.printStackTrace(BaseLog.getExpOut());
					errLog.errlog("15012", new Object[] { e, name });
				}
			}
		}
		// Delays stopAll while the stop threads proceed, waiting up to about one second for each
		// ALA still running.
		isAllStoped(dtaRunInfoMap);
	}

	// 检查ALA是否已都停止
	private boolean isAllStoped(Map<String, DtaRunInfo> dtaRunInfoMap) {
		System.out.println("检查ALA是否已都停止");
		boolean isAllStoped = true;
		DtaRunInfo dtaRunInfo = null;
		for (final String name : dtaRunInfoMap.keySet()) {
			if("EXPR_SERV".equals(name)) {
				continue;
			}
			dtaRunInfo = dtaRunInfoMap.get(name);
			if (dtaRunInfo.getDta_type() == DtaRunInfo.ALA && dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_RUN) {
				// A fresh local lock is used only so that wait(time) acts as a timed sleep, since
				// nothing notifies it.
				Object object = new Object();
				// Polls dta_stat up to 10 times at 100 ms each, so three stuck ALAs add roughly 3
				// s in total.
				int time = 100;
				int i = 0;
				// 最多等待10次，每次100毫秒
				while (i < 10 && (dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_RUN)){
					synchronized (object) {
						try {
							object.wait(time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						i ++;
					}
				}
				// An ALA still in DTA_RUN after the wait is only reported on standard output and
				// is not retried.
				if (dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_RUN){
					System.out.println("----------请注意，ALA["+name+"]还未停止----------");
				}
			}
		}
		return isAllStoped;
	}
	

	// ALA启动给定的ALA
	public void start(String name) {
		
		// Errors from the lookup or from start propagate to the caller unchanged.
		IALA ala = (IALA) SpringUtil.getBean(name);
		ala.start();
		
	}

	// Used by startAll and match: a start failure is logged as 15011 and not passed on.
	private void startLogged(String name) {
		try {
			start(name);
		} catch (BaseException e) {
			e.printStackTrace(BaseLog.getExpOut());
			errLog.errlog("15011", new Object[] { e, name });
		}
	}

	// ALA停止给定的ALA
	public void stop(String name) {
		// Runs synchronously on the caller's thread without catching errors, so a failure here
		// ends match's stop pass.
		IALA ala = (IALA) SpringUtil.getBean(name);
		ala.stop();
	}

	// ALA批量启停
	public void match() {
		// Reads the current-version pool, unlike startAll; start failures are logged and the
		// remaining starts and the stop pass still run.
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		admin = parmPool.getEsadmin();
		Map<String, DtaParm> dtaMap = admin.getDtaParmMap();
		Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
		DtaParm dtaParm = null;
		// Collects the names configured for this machine, and the second loop stops running ALAs
		// that are missing from it.
		java.util.Map<String, String> tempMap = new HashMap<String, String>();
		DtaRunInfo runInfo = null;
		for (String name : dtaMap.keySet()) {
			dtaParm = dtaMap.get(name);
			if (dtaParm.getType().equals("ALA")) {
				DtaMch dtaMch = dtaParm.getDtaMchMap().get(machineName);
				if (null != dtaMch) {
					tempMap.put(name, name);
					// An ALA with no runtime entry yet, or one recorded as DTA_STOP, is started,
					// while running ones are left alone.
					if (!dtaRunInfoMap.containsKey(name)) {
						startLogged(name);
					} else {
						runInfo = dtaRunInfoMap.get(name);
						if (runInfo.getDta_stat() == DtaRunInfo.DTA_STOP) {
							startLogged(name);
						}
					}
				}
			}
		}
		// 停止本机已不再配置的运行中ALA
		for (String name : dtaRunInfoMap.keySet()) {
			runInfo = dtaRunInfoMap.get(name);
			// Unlike stopAll, this loop does not exclude EXPR_SERV.
			if (!tempMap.containsKey(name) && runInfo.getDta_type() == DtaRunInfo.ALA && runInfo.getDta_stat() == DtaRunInfo.DTA_RUN) {
				stop(name);
			}
		}
	}

}
