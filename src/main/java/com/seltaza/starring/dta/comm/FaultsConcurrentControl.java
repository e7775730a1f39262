/*
 * Guards internal calls with a blacklist per service identity and with per-customer concurrency
 * limits. check runs before a call: it first counts the call as in flight for the service id, then
 * reserves a customer slot. update runs after the call: it releases the in-flight count, records
 * whether the network-error flag was set, and gives back the customer slot. Each check that passes
 * needs a matching update, or the counters stay raised. Blacklist entries sit in a map shared
 * through the runtime pool and are locked one entry at a time, while the concurrency counters sit
 * in per-DTA maps that are locked as a whole.
 */
package com.seltaza.starring.dta.comm;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.FaultsBlackListInfo;
import com.seltaza.starring.util.StringTool;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class FaultsConcurrentControl implements IFaultsConcurrentControl {

	/**
	 * Shared blacklist entries keyed by service id, taken from the runtime pool when the class
	 * loads. The cast requires that map to be a ConcurrentHashMap, so that putIfAbsent can settle
	 * races between threads.
	 */
	private static ConcurrentHashMap<String, FaultsBlackListInfo> faultMap = (ConcurrentHashMap<String, FaultsBlackListInfo>) RuntimePool.getInstance().getPlatPubInfo().getBlackHashMap();
	
	private static String trcLogName = FaultsConcurrentControl.class.getSimpleName() + ".log";

	public FaultsConcurrentControl() {
	}

	public void init() {
		// Re-reads the map from the runtime pool. The field is static, so this affects every
		// instance.
		faultMap = (ConcurrentHashMap<String, FaultsBlackListInfo>) RuntimePool.getInstance().getPlatPubInfo().getBlackHashMap();
	}

	/**
	 * Any exception from either step sets error number 4 on the request and is passed on to the
	 * caller.
	 */
	public void check(ESAdmin esAdmin, DrqMsgInfo drqInfo) {
		int setp = 0;
		try {
			checkBlackList(drqInfo.getSvcId(), drqInfo.getSdtaName());
			setp = 1;
			countProcessing(esAdmin, drqInfo.getSdtaName(), drqInfo.getCustPalIdx());
			setp = 2;
			setp = 3;
		} catch (Exception e) {
			// Blanking the service id makes a later update skip this id's blacklist entry, because
			// updateBlackList returns at once on an empty id.
			if (setp == 2) {
				updateBlackList(drqInfo.getSvcId());
				drqInfo.setSvcId("");
			}

			drqInfo.setDrqErrNo(4);
			throw e;
		}

	}

	/**
	 * Each helper catches and logs its own failures, so a failed blacklist update does not stop
	 * the customer slot from being released.
	 */
	public void update(DrqMsgInfo drqInfo) {
		TrcLog.log(trcLogName, "update.begin", new Object[0]);
		updateBlackList(drqInfo.getSvcId(), drqInfo.isNetErrFlag());
		DtaInfo dtaInfo = DtaInfo.getInstance();
		afterProcessing(dtaInfo.getDtaName(), drqInfo.getCustPalIdx());
		TrcLog.log(trcLogName, "update.end", new Object[0]);
	}

	/**
	 * count is the number of calls now in flight for the id, and num is the run of consecutive
	 * calls that ended with the network-error flag set.
	 */
	private void checkBlackList(String id, String srcDtaName) {
		TrcLog.log(trcLogName,"checkBlackList.id:" + id+"*********"+Thread.currentThread().getId(), new Object[0]);
		if (StringTool.isNullOrEmpty(id)) {
			return ;
		}

		// Uses get and then putIfAbsent. If another thread inserted first, its entry is adopted,
		// so all threads lock and count the same object.
		FaultsBlackListInfo info =faultMap.get(id);
		if (info == null) {
			info = new FaultsBlackListInfo();
			info.setId(id);
			info.setSrcDtaName(srcDtaName);
			FaultsBlackListInfo r = faultMap.putIfAbsent(id,info);
			if (r != null) {
				info = r;
			}
		}

		// Locking the entry makes the read, test and write of count one step per id. Once num
		// reaches 3, only one call at a time gets through: with num 3 and count 0 the call passes
		// and count becomes 1, and a second call made while the first is still in flight sees
		// count 1 and gets error 11260.
		synchronized (info) {
			int count = info.getCount();
			int num = info.getNum();
			TrcLog.log(trcLogName,"checkBlackList.id:" + id + ",count:" + count + ",num:" + num, new Object[0]);
			if (num >= 3) { // 连续3次内部调用超时，才启动黑名单
				TransLog.getInstance().info("黑名单检查，源DTA在发送请求之前检测该服务身份id是否在黑名单列表里", new Object[0]);
				if (count > 0) { // 在黑名单队列里
					TransLog.getInstance().info("黑名单检查，该服务身份id已在黑名单列表里", new Object[0]);
					throw new BaseException("11260", new Object[] { id });
				} else { // 不在黑名单队列里
					count++;
					info.setCount(count);
				}
			} else {
				count++;
				info.setCount(count);
			}
		}
	}

	/**
	 * Releases one in-flight slot and leaves num unchanged. Errors are logged as 11246 and are not
	 * rethrown.
	 */
	private void updateBlackList(String id) {
		TrcLog.log(trcLogName,"updateBlackList0.id:" + id+"*********"+Thread.currentThread().getId(), new Object[0]);
		try {
			if (StringTool.isNullOrEmpty(id)) {
				return;
			}

			TransLog.getInstance().info("更新黑名单列表", new Object[0]);

			FaultsBlackListInfo info =faultMap.get(id);
			if (null==info) {
				return ;
			} 

			synchronized (info) {
				int count = info.getCount();
				int num = info.getNum();
				TrcLog.log(trcLogName,"updateBlackList.id:" + id + ",count:" + count + ",num:" + num, new Object[0]);
				count--;
				// Clamped at zero so that an extra release cannot make the count negative.
				if (count < 0) {
					count = 0;
				}
				info.setCount(count);
			}
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("11246", new Object[] { id });
		}
	}

	/**
	 * Releases one in-flight slot and updates the failure run. A true flag adds one to num and a
	 * false flag resets it to 0, so three flagged responses in a row give num 3 and switch
	 * checkBlackList to letting one call through at a time.
	 */
	private void updateBlackList(String id, boolean stateFlag) {

		TrcLog.log(trcLogName,"updateBlackList.id:" + id + ",stateFlag:" + stateFlag+"*********"+Thread.currentThread().getId(), new Object[0]);
		try {
			if (StringTool.isNullOrEmpty(id)) {
				return;
			}

			TransLog.getInstance().info("黑名单管理，返回内部调用响应（或超时）后调用", new Object[0]);

			FaultsBlackListInfo info =faultMap.get(id);
			if (null == info) {
				return;
			}

			synchronized (info) {
				int count = info.getCount();
				int num = info.getNum();
				TrcLog.log(trcLogName,"updateBlackList.id:" + id + ",count:" + count + ",num:" + num, new Object[0]);
				count--;
				if (count < 0) {
					count = 0;
				}
				info.setCount(count);

				int state = 1;
				if (stateFlag == false) {
					num = 0;
					state = 0;
				} else {
					state = 1;
					num++;
				}
				info.setNum(num);

				// Keeps only the last three states, 1 for a flagged call and 0 otherwise. Once
				// three are held, the oldest is dropped before the new one is added.
				Queue<Integer> queue = info.getLastThreeTranState();
				if (queue.size() >= 3) {
					queue.poll();
				}
				queue.add(state);
			}
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			// 记录错误日志
			if (stateFlag) {
				new ErrLog().errlog("11247", new Object[] { id });
			} else {
				new ErrLog().errlog("11246", new Object[] { id });
			}
		}
	}

	// 客户化并发数控制检测
	private void countProcessing(ESAdmin esAdmin, String dtaName, String id) {
		// Skips the check when the id, the DTA parameters, the configured limit or the run info is
		// missing. For a limit of 2: counts 0 and 1 pass and become 1 and 2, and the third call
		// sees 2 and gets error 11242 with the count left unchanged.
		TrcLog.log(trcLogName,"countProcessing.id:" + id + ",dtaName:" + dtaName+"*********"+Thread.currentThread().getId(), new Object[0]);
		if (StringTool.isNullOrEmpty(id)) {
			return;
		}

		DtaParm dtaParm = esAdmin.getDtaParm(dtaName);
		if (null == dtaParm) {
			return;
		}

		Integer maxNum = dtaParm.getCustInstMap().get(id);
		if (null == maxNum) {
			return;
		}

		DtaRunInfo info = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
		if (null == info) {
			return;
		}

		TransLog.getInstance().info("客户化并发数控制", new Object[0]);
		Map<String, Integer> map = info.getCustHashMap();

		// The whole map is locked so that the read, the limit test and the write happen as one
		// step across all customers of this DTA.
		synchronized (map) {
			Integer num = map.get(id);
			if (num == null) {
				num = 0;
			}
			if (num >= maxNum) {
				throw new BaseException("11242", new Object[] { dtaName,id, maxNum });
			}
			num++;
			TransLog.getInstance().info("客户化并发数控制add.key:" + id + ",num:" + num, new Object[0]);
			map.put(id, num);
		}

	}

	// 服务并发数控制检测
	private void countSvcProcessing(ESAdmin esAdmin, String dtaName, String svcName) {

		// Applies the same scheme per service name to the run info of the DTA named by the
		// parameters. A missing or non-positive limit means no limit.
		TrcLog.log(trcLogName,"countProcessing.svcName:" + svcName + ",dtaName:" + dtaName+"*********"+Thread.currentThread().getId(), new Object[0]);
		DtaParm dtaParm = esAdmin.getDtaParm(dtaName);
		if (null == dtaParm || dtaParm.getSvcInstMap() == null) {
			return;
		}

		if (null == svcName) {
			return;
		}

		DtaRunInfo info = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaParm.getName());
		if (null == info) {
			return;
		}
		Integer maxNum = dtaParm.getSvcInstMap().get(svcName);

		if (null == maxNum || maxNum <= 0) {
			return;
		} else {

			TransLog.getInstance().info("服务并发控制", new Object[0]);
			TrcLog.log(trcLogName,"countProcessing.svcName:" + svcName + ",dtaName:" + dtaName+",maxNum:"+maxNum+"*********"+Thread.currentThread().getId(), new Object[0]);
			Map<String, Integer> map = info.getSvcHashMap();
			synchronized (map) {
				Integer num = map.get(svcName);
				if (num == null) {
					num = 0;
				}
				if (num >= maxNum) {
					throw new BaseException("11242", new Object[] { dtaName, svcName, maxNum });
				}

				num++;
				map.put(svcName, num);
				TransLog.getInstance().info("服务并发数控制add.key:" + svcName + ",num:" + num, new Object[0]);
				TrcLog.log(trcLogName,"map.size:"+map.size(), new Object[0]);
			}
		}
	}

	/**
	 * A missing or zero count is left as it is, so a release with no matching reservation does
	 * nothing. Errors are logged as 11248 and not rethrown.
	 */
	private void afterProcessing(String dtaName, String id) {
		TrcLog.log(trcLogName,"afterProcessing:" + dtaName + "," + id, new Object[0]);
		try {
			if (StringTool.isNullOrEmpty(id) || StringTool.isNullOrEmpty(dtaName)) {
				return;
			}
			DtaRunInfo info = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
			if (null == info) {
				return;
			}
			Map<String, Integer> map = info.getCustHashMap();
			TransLog.getInstance().info("客户化并发数控制", new Object[0]);

			synchronized (map) {
				Integer num = map.get(id);
				if (num == null || num == 0) {
					return;
				}
				num--;
				if (num < 0) {
					num = 0;
				}

				map.put(id, num);
				TransLog.getInstance().info("客户化并发数控制sub.key:" + id + ",num:" + num, new Object[0]);
			}
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("11248", new Object[] { dtaName, id });
		}
	}

	private void afterSvcProcessing(String dtaName, String svcName) {
		try {
			TrcLog.log(trcLogName,"afterProcessing:" + dtaName + "," + svcName, new Object[0]);
			if (null == dtaName || null == svcName) {
				return;
			}
			DtaRunInfo info = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
			if (null == info) {

				return;
			}
			Map<String, Integer> map = info.getSvcHashMap();
			// paralNum is the expected new count, worked out outside the lock for the log line
			// only. The real decrement happens inside the lock.
			int paralNum = 0;
			if (map == null || map.size() == 0 || map.get(svcName) == null || map.get(svcName) == 0) {
			} else {
				paralNum = map.get(svcName) - 1;
			}
			TransLog.getInstance().info("更新服务并发数:" + dtaName + "," + svcName + " num=" + paralNum, new Object[0]);

			synchronized (map) {
				Integer num = map.get(svcName);
				if (num == null || num == 0) {
					return;
				}
				TrcLog.log(trcLogName,"afterProcessing:" + dtaName + "," + svcName+ ",num=" + num, new Object[0]);
				num--;
				if (num < 0) {
					num = 0;
				}

				map.put(svcName, num);
				TransLog.getInstance().info("服务并发数控制sub.key:" + svcName + ",num:" + num, new Object[0]);
			}
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("11248", new Object[] { dtaName, svcName });
		}
	}
}
