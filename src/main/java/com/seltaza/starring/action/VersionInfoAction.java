/*
 * Answers admin queries about the version state of this machine's business (RES) and parameter
 * (PARM) shared-memory pools, and about the runtime build text. Each pool query reads the local
 * machine name from RuntimePool and maps it to a node id through the current parameter pool's
 * ESAdmin. It then turns ShmStatInfo entries into ResPoolInfo rows and stores the rows in retMap
 * through the inherited result helper; getRetMap exposes that map. Every method returns "success",
 * and failures reach the caller only as exceptions.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.admin.VersionInfo;
import com.seltaza.starring.struct.bean.ResPoolInfo;
import com.seltaza.starring.struct.comm.ShmStatInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.verinfo.Ver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VersionInfoAction extends BaseAction {

	private static final long serialVersionUID = 3326059091785138903L;

	/**
	 * Holds the last query's response; each query reassigns it with the return of result, which is
	 * handed the current map as its last argument.
	 */
	protected Map<String, Object> retMap = new HashMap<String, Object>();

	/**
	 * Keys of the map built by queryCurrPoolVersion; a key is absent when no pool entry matched
	 * the current version.
	 */
	public static final String RES="RES"; //业务池版本
	public static final String PARM="PARM"; //参数池版本

	public Map<String, Object> getRetMap() {
		return retMap;
	}

	@SuppressWarnings("unchecked")
	public String queryCurrPoolVersion() throws Exception {
		// Holds at most two entries, one under RES and one under PARM, each added only when a
		// matching pool version is found.
		Map<String, ResPoolInfo> poolMap = new HashMap();
		LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		ParmPool parmPool=PoolOperate.getCurrVerParmPool();
		//查询本机名称
		String machineName = localInfo.getLocMchName();

		ESAdmin admin=parmPool.getEsadmin();
		// The node id comes from the machine parameters configured for this machine name in the
		// current parameter pool.
		MchParm mchParm=admin.getMachParm(machineName);
		String machineId = mchParm.getNodeId();
		//业务池版本信息
		Map<String, ShmStatInfo> resMap = localInfo.getResPStatHashMap();
		Iterator<ShmStatInfo> resit =resMap.values().iterator();
		while (resit.hasNext()) {
			ShmStatInfo ssi=resit.next();
			// Stops at the first stat entry whose shared-memory version equals the current
			// business version, so with duplicates the map's iteration order decides whose
			// last-transaction time is reported.
			if (ssi.getShareMemVer().equals(localInfo.getCurResNewVer())) {
				ResPoolInfo rpi=new ResPoolInfo();
				rpi.setLastVisitTime(ssi.getLastTranTime());
				rpi.setMachineId(machineId);
				rpi.setMachineName(machineName);
				rpi.setVersionNo(ssi.getShareMemVer());
				// Always true here, since only the matching entry reaches this point.
				rpi.setCurrentVersion(ssi.getShareMemVer().equals(localInfo.getCurResNewVer()));
				rpi.setPoolFlag(ssi.getIsAttachment());
				poolMap.put(RES, rpi);
				break;
			}
		}

		//获取内存中最新参数池的版本信息
		Map<String, ShmStatInfo> parMap = localInfo.getParmPStatHashMap();
		Iterator<ShmStatInfo> parit =parMap.values().iterator();
		while (parit.hasNext()) {
			ShmStatInfo ssi=parit.next();
			// Same selection as the business pool, checked against the current parameter version
			// instead.
			if (ssi.getShareMemVer().equals(localInfo.getCurParNewVer())) {
				ResPoolInfo rpi=new ResPoolInfo();
				rpi.setLastVisitTime(ssi.getLastTranTime());
				rpi.setMachineId(machineId);
				rpi.setMachineName(machineName);
				rpi.setVersionNo(ssi.getShareMemVer());
				rpi.setCurrentVersion(ssi.getShareMemVer().equals(localInfo.getCurParNewVer()));
				rpi.setPoolFlag(ssi.getIsAttachment());
				poolMap.put(PARM, rpi);
				break;
			}
		}

		retMap = result("success",
				"查询机器[" + getLocalMachineName() + "]版本信息成功", poolMap, retMap);

		return "success";
	}

	@SuppressWarnings({ "unchecked" })
	public String queryResVersionList() throws Exception {
		List<ResPoolInfo> list = new ArrayList();
		LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		ParmPool parmPool=PoolOperate.getCurrVerParmPool();
		//查询本机名称
		String machineName = localInfo.getLocMchName();

		ESAdmin admin=parmPool.getEsadmin();
		MchParm mchParm=admin.getMachParm(machineName);
		String machineId = mchParm.getNodeId();
		//业务池版本信息
		Map<String, ShmStatInfo> map = localInfo.getResPStatHashMap();
		// Unlike queryCurrPoolVersion, every business pool entry becomes a row, with
		// currentVersion marking the one equal to the current business version; an empty stat map
		// yields an empty list.
		Iterator<ShmStatInfo> it =map.values().iterator();
		while (it.hasNext()) {
			ShmStatInfo ssi=it.next();
			ResPoolInfo rpi=new ResPoolInfo();
			rpi.setLastVisitTime(ssi.getLastTranTime());
			rpi.setMachineId(machineId);
			rpi.setMachineName(machineName);
			rpi.setVersionNo(ssi.getShareMemVer());
			rpi.setCurrentVersion(ssi.getShareMemVer().equals(localInfo.getCurResNewVer()));
			rpi.setPoolFlag(ssi.getIsAttachment());
			list.add(rpi);
		}
		retMap = result("success",
				"查询机器[" + getLocalMachineName() + "]业务版本信息成功", list, retMap);

		return "success";
	}

	@SuppressWarnings({ "unchecked" })
	public String queryParmVersionList() throws Exception {
		List<ResPoolInfo> list = new ArrayList();
		LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		ParmPool parmPool=PoolOperate.getCurrVerParmPool();
		//查询本机名称
		String machineName = localInfo.getLocMchName();

		ESAdmin admin=parmPool.getEsadmin();
		MchParm mchParm=admin.getMachParm(machineName);
		String machineId = mchParm.getNodeId();
		//参数池版本信息
		Map<String, ShmStatInfo> map = localInfo.getParmPStatHashMap();
		// Lists every parameter pool entry and flags the one equal to the current parameter
		// version.
		Iterator<ShmStatInfo> it =map.values().iterator();
		while (it.hasNext()) {
			ShmStatInfo ssi=it.next();
			ResPoolInfo rpi=new ResPoolInfo();
			rpi.setLastVisitTime(ssi.getLastTranTime());
			rpi.setMachineId(machineId);
			rpi.setMachineName(machineName);
			rpi.setVersionNo(ssi.getShareMemVer());
			rpi.setCurrentVersion(ssi.getShareMemVer().equals(localInfo.getCurParNewVer()));
			rpi.setPoolFlag(ssi.getIsAttachment());
			list.add(rpi);
		}
		retMap = result("success",
				"查询机器[" + getLocalMachineName() + "]参数版本信息成功", list, retMap);

		return "success";
	}

	public String queryRunTimeVersion() throws Exception {
		String version = Ver.getVersion();
		StringBuffer strbuf = new StringBuffer();

		strbuf.append("<br/>----------------------------------------------------------<br/>");

		// Newlines become HTML breaks and tabs are dropped so the build text renders between the
		// dashed rules, e.g. "A\n\tB" becomes "A<br/>B".
		strbuf.append(version.replace("\n","<br/>").replaceAll("\t", "")).append("<br/>");
		strbuf.append("----------------------------------------------------------");
		String verMsg = strbuf.toString();
		String mchName = getLocalMachineName();

		List<VersionInfo> dbList = new ArrayList();
		// The whole formatted text goes into a single VersionInfo, so the result list always has
		// exactly one element.
		VersionInfo dtaMch = new VersionInfo();
		dtaMch.setVersionInfo(verMsg);
		dbList.add(dtaMch);
		retMap = result("success", "查询机器[" + mchName + "]运行版本信息成功", dbList, retMap);

		return "success";
	}
	

}
