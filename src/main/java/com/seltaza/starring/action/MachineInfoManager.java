/*
 * Serves adapter monitoring and control requests for the local machine; each method returns
 * "success" or "error" and leaves its payload in retMap through result or errResult. The query
 * methods read each adapter's state from the RuntimePool DTA map and its counters from
 * DtaRunProcess.getDtaInfo, and pack both into AdapterInfo entries. The start and stop methods
 * choose the IALA path or the DtaManager path, then check the resulting state in the same runtime
 * map. On success they copy that state into the local node's sync record. dtaName and machName
 * must be set before a call.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.bpm.IALA;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.DtaManager;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.bean.AdapterInfo;
import com.seltaza.starring.struct.comm.DtaSyncInfo;
import com.seltaza.starring.struct.comm.NodeSyncInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.RuntimeCountInfo;
import com.seltaza.starring.util.SpringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 机器信息信息管理
 */
public class MachineInfoManager extends BaseAction{
	
	private static final long serialVersionUID = 1L;
	private String machName; // 机器名称
	private String dtaName;// dta名称
	/**
	 * Never cleared, so each query appends to whatever entries this instance already holds.
	 */
	private List<AdapterInfo> adapterList = new ArrayList<AdapterInfo>();
	protected Map<String, Object> retMap = new HashMap<String, Object>();

	/**
	 * 查询机器下所有的适配信息
	 */
	public String queryMachineStatus() throws BaseException {
		Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
		Iterator<Map.Entry<String, DtaRunInfo>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, DtaRunInfo> e = iterator.next();
			// Assigned to the field on purpose: after the loop dtaName keeps the last key visited.
			dtaName = e.getKey();
			// The EXPR_SERV entry is left out of the machine-wide listing.
			if ("EXPR_SERV".equals(dtaName)) {
				continue;
			}
			DtaRunInfo dtaRunInfo = e.getValue();
			AdapterInfo ai = new AdapterInfo();
			ai.setMachineName(machName);
			ai.setAdapterName(dtaName);
			ai.setAdapterStatus(dtaRunInfo.getDta_stat());
			ai.setAdapterType(dtaRunInfo.getDta_type());
			
			RuntimeCountInfo rci = DtaRunProcess.getDtaInfo(dtaName);
			ai.setAllTime(rci.getProcessTime());
			// Done count is failures plus successes, e.g. 3 failed and 7 succeeded give 10.
			ai.setDoneNum(rci.getFailedNum()+rci.getSucessdNum());
			ai.setMaxSecond(rci.getMaxProcessTime());
			ai.setMinSecond(rci.getMinProcessTime());
			ai.setSuccessNum(rci.getSucessdNum());
			adapterList.add(ai);
		}
		retMap = result("success", "查询机器[" + getLocalMachineName() + "]下所有的适配器信息成功", adapterList, retMap);
		return "success";
	}

	/**
	 * 查询各个dta状态
	 */
	public String queryDtaStatus() throws BaseException {
		try {
			String IPStr = "";
			AdapterInfo ai;
			Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
			DtaRunInfo dtaRunInfo = map.get(dtaName);
			if (dtaRunInfo == null) {
				// Code 11250 carries the unknown name; the catch below turns it into an "error"
				// result rather than letting it escape.
				throw new BaseException("11250", new Object[] { dtaName });
			}

			// Only source-type DTAs whose bean is a BaseDTA report addresses; every other adapter
			// gets an empty ipInfo.
			if (dtaRunInfo.getDta_type() == DtaRunInfo.SRC_DTA) {
				Object obj = SpringUtil.getBean(dtaName);
				if (obj instanceof BaseDTA) {
					BaseDTA dta = (BaseDTA) SpringUtil.getBean(dtaName);
					List<IPInfo> ipList = dta.addressList;
					for (IPInfo iPInfo : ipList) {
						IPStr += iPInfo.getIpAddr() + ":" + iPInfo.getPort() + ";";
					}
					// Drops the trailing separator, so "a:1;b:2;" becomes "a:1;b:2"; the check
					// skips an empty list.
					if (!IPStr.equals("")) {
						IPStr = IPStr.substring(0, IPStr.length() - 1);
					}
				}
			}
			ai = new AdapterInfo();
			ai.setIpInfo(IPStr);
			ai.setMachineName(machName);
			ai.setAdapterName(dtaName);
			ai.setAdapterStatus(dtaRunInfo.getDta_stat());
			ai.setAdapterType(dtaRunInfo.getDta_type());
			
			RuntimeCountInfo rci = DtaRunProcess.getDtaInfo(dtaName);
			ai.setAllTime(rci.getProcessTime());
			ai.setDoneNum(rci.getFailedNum()+rci.getSucessdNum());
			ai.setMaxSecond(rci.getMaxProcessTime());
			ai.setMinSecond(rci.getMinProcessTime());
			ai.setSuccessNum(rci.getSucessdNum());
			adapterList.add(ai);
			retMap = result("success", "查询机器[" + getLocalMachineName() + "]下适配器[" + dtaName + "]状态成功！", adapterList, retMap);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			errResult("error", "查询机器[" + getLocalMachineName() + "]下适配器[" + dtaName + "]状态失败！,错误信息:" + e.getMessage());
			return "error";
		}
		return "success";
	}

	/**
	 * 根据名字启动适配器
	 */
	@SuppressWarnings("unchecked")
	public String adapterStartByName() throws BaseException {
		// 资源池类型 7: ALA 对象
		Map<String, ALA> alaMap = (Map<String, ALA>) PoolOperate.getResPool(PoolOperate.ALA);
		// Names registered in the ALA pool are started through their IALA bean. Any other name is
		// treated as a DTA and put in both DtaManager maps before DtaManager.startDTA runs.
		if (alaMap.containsKey(dtaName)) {
			IALA ala = (IALA) SpringUtil.getBean(dtaName);
			ala.start();
		} else {
			IDTA idta = (IDTA) SpringUtil.getBean(dtaName);
			DtaManager.dtaAndAlaMap.put(dtaName, idta);
			DtaManager.dtaStartedMap.put(dtaName, "");
			DtaManager.startDTA(dtaName);
		}
		// Success is decided by the state in the runtime map after the start call, not by the call
		// itself, so the name must have an entry in that map.
		String flag = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName).getDta_stat() == DtaRunInfo.DTA_RUN ? "success" : "error";
		if ("success".equals(flag)) {
			retMap = result("success", "根据名字启动机器[" + getLocalMachineName() + "]下适配器[" + dtaName + "]成功!", "", retMap);
			// 同步信息
			String machName = getLocalMachineName();
			Map<String, NodeSyncInfo> machMap = RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap();// 机器信息
			NodeSyncInfo nodeSyncInfo = machMap.get(machName);
			if (null == nodeSyncInfo) {
				errResult("error", "根据名字停止机器[" + machName + "]下适配器[" + dtaName + "]失败,同步信息无此DTA");
				return "error";
			}
			DtaSyncInfo dtaSysInfo = nodeSyncInfo.getDtaInfoMap().get(dtaName);
			// An adapter with no sync record still counts as started; only the record's flag is
			// skipped.
			if (null != dtaSysInfo) {
				dtaSysInfo.setDtaStat(1);// 启动标示
			}

			return "success";
		} else {
			errResult("error", "根据名字启动机器[" + getLocalMachineName() + "]下适配器[" + dtaName + "]失败!");
			return "error";
		}
	}

	/**
	 * 根据名字停止适配器
	 */
	@SuppressWarnings("unchecked")
	public String adapterStopByName() throws BaseException {
		// 资源池类型 7: ALA 对象
		Map<String, ALA> alaMap = (Map<String, ALA>) PoolOperate.getResPool(PoolOperate.ALA);
		if (alaMap.containsKey(dtaName)) {
			IALA ala = (IALA) SpringUtil.getBean(dtaName);
			ala.stop();
		} else {
			DtaManager.stopDTA(dtaName);
		}
		// As with start, the outcome is read back from the runtime map, and the name must have an
		// entry there.
		String flag = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName).getDta_stat() == DtaRunInfo.DTA_STOP ? "success" : "error";
		if ("success".equals(flag)) {
			retMap = result("success", "根据名字停止机器[" + getLocalMachineName() + "]下适配器[" + dtaName + "]成功!", "", retMap);
			// 同步信息(同启动，取本机)
			String machName = getLocalMachineName();
			Map<String, NodeSyncInfo> machMap = RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap();// 机器信息
			NodeSyncInfo nodeSyncInfo = machMap.get(machName);
			if (null == nodeSyncInfo) {
				errResult("error", "根据名字停止机器[" + machName + "]下适配器[" + dtaName + "]失败,同步信息无此DTA");
				return "error";
			}
			DtaSyncInfo dtaSysInfo = nodeSyncInfo.getDtaInfoMap().get(dtaName);
			// An absent sync record leaves the stop reported as a success.
			if (null != dtaSysInfo) {
				dtaSysInfo.setDtaStat(0);// 停止标示
			}

			return "success";
		} else {
			errResult("error", "根据名字停止机器[" + getLocalMachineName() + "]下适配器[" + dtaName + "]失败!");
			return "error";
		}
	}

	public String getMachName() {
		return machName;
	}

	public void setMachName(String machName) {
		this.machName = machName;
	}

	public String getDtaName() {
		return dtaName;
	}

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	public List<AdapterInfo> getAdapterList() {
		return adapterList;
	}

	public Map<String, Object> getRetMap() {
		return retMap;
	}

	/**
	 * 启动平台
	 */
	public String setSystemRun() throws BaseException {
		// The flag is static, so the change reaches every DtaRunInfo user in the process; 1 marks
		// the platform as running.
		DtaRunInfo.platformStatus = 1;
		retMap = result("success", "启动机器成功!", "", retMap);
		return "success";
	}

	/**
	 * 停止平台
	 */
	public String setSystemStop() throws BaseException {
		// 0 marks the platform as stopped, again for the whole process.
		DtaRunInfo.platformStatus = 0;
		retMap = result("success", "启停机器成功!", "", retMap);
		return "success";
	}
}
