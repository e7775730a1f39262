/*
 * Serves adapter administration requests: it reports an adapter's status, timeout and counters,
 * zeroes its statistics, lists and changes instance priority levels, starts, stops or restarts one
 * or all adapters, and sets a timeout. Each action method reads inputs that setters put into
 * fields before the call (dtaName, instId, level, timeout), returns "success" or "error", and
 * reports through result or errResult from BaseAction. Runtime status and counters come from the
 * RuntimePool's DtaRunInfo map, and configuration comes from the ESAdmin parameter pool. Live
 * adapters come from DtaManager's static maps or from Spring beans named after the adapter. Single
 * start and stop judge the outcome by reading the runtime status afterwards, then copy it into the
 * local machine's node sync info.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.bpm.IALA;
import com.seltaza.starring.dta.ClientDTA;
import com.seltaza.starring.dta.ClientDtaInst;
import com.seltaza.starring.dta.DtaManager;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.PrioMch;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.bean.AdapterInfo;
import com.seltaza.starring.struct.bean.Level;
import com.seltaza.starring.struct.comm.DtaSyncInfo;
import com.seltaza.starring.struct.comm.NodeSyncInfo;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.NodeCountInfo;
import com.seltaza.starring.struct.dta.RuntimeCountInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.TypeConversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Inputs and outputs are instance fields, so each action works on the state the setters left. The
 * list and dtaInstInfoList fields are only appended to, so a second call on the same instance also
 * returns the earlier rows.
 */
public class DtaHandleAction extends BaseAction {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Adapter name used as the key in every lookup: the runtime map, the parameter map, both
	 * resource pools and the Spring bean name.
	 */
	private String dtaName;
	
	/**
	 * AdapterInfo rows filled by queryDta, starAllAdapter and stopAllAdapter.
	 */
	protected List<AdapterInfo> list = new ArrayList<AdapterInfo>() ;
	/**
	 * Level rows filled by queryDtaInstLevel.
	 */
	protected List<Level> dtaInstInfoList = new ArrayList<Level>();
	
	/**
	 * Instance id as text: setInstLevel compares it trimmed against the stored level arrays and
	 * parses it as a long for the runtime lookup.
	 */
	private String instId;
	/**
	 * Target priority as text; setInstLevel acts on "1" to "5" after trimming.
	 */
	private String level;
	/**
	 * New timeout as text, converted with TypeConversion.StringToint in setTimeout().
	 */
	private String timeout;
	
	/**
	 * Reply map, replaced by the value of result(...) on each success path and read through
	 * getRetMap.
	 */
	protected Map<String,Object> retMap = new HashMap<String,Object>();

	/**
	 * Builds one AdapterInfo for dtaName. dtaName needs an entry in the runtime map, the DtaParm
	 * map and the pool that matches its type, because none of these lookups is checked for null.
	 */
	public String queryDta(){
		Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
		DtaRunInfo info = map.get(dtaName);
		AdapterInfo adapterInfo = new AdapterInfo();
		adapterInfo.setAdapterName(dtaName);
		adapterInfo.setAdapterType(info.getDta_type());
		adapterInfo.setAdapterStatus(info.getDta_stat());
		ESAdmin admin =PoolOperate.getParmPool().getEsadmin();
		DtaParm dtaParm = admin.getDtaParmMap().get(dtaName);
	 		// The timeout comes from the DTA pool or the ALA pool, chosen by the configured type.
	 		// Any other type leaves the timeout unset on the row.
	 		if("DTA".equals(dtaParm.getType())){
	 			DTA dta = (DTA)((Map)PoolOperate.getResPool(PoolOperate.DTA)).get(dtaName);
	 			adapterInfo.setTimeout(dta.getDtaParm().getTimeOut());
	 		} else if ("ALA".equals(dtaParm.getType())){
	 			ALA ala = (ALA)((Map)PoolOperate.getResPool(PoolOperate.ALA)).get(dtaName);
	 			adapterInfo.setTimeout(ala.getAlaParam().getTimeOut());
	 		}
			RuntimeCountInfo rci = DtaRunProcess.getDtaInfo(dtaName);
			adapterInfo.setAllTime(rci.getProcessTime());
			// The done count is failed plus succeeded, so 3 failed and 7 succeeded give 10.
			// Unfinished calls are not counted.
			adapterInfo.setDoneNum(rci.getFailedNum()+rci.getSucessdNum());
			adapterInfo.setMaxSecond(rci.getMaxProcessTime());
			adapterInfo.setMinSecond(rci.getMinProcessTime());
			adapterInfo.setSuccessNum(rci.getSucessdNum());
			list.add(adapterInfo);
		retMap = result("success","查询机器["+getLocalMachineName()+"]下适配器["+dtaName+"]信息成功",list,retMap);
		return "success";
	}
	
	/**
	 * Zeroes every counter kept for the adapter: per instance, per service, per request id and per
	 * node, then the adapter totals.
	 */
	public String clearDtaCount(){
		Map<String,DtaRunInfo> dtaRunMap = RuntimePool.getInstance().getDtaInfoHashMap();
		DtaRunInfo dtaRunInfo  = dtaRunMap.get(dtaName);
		// Holding the DtaRunInfo monitor keeps the reset of all four maps and the totals from
		// interleaving with other code that synchronizes on the same object.
		synchronized (dtaRunInfo) {
			//dta实例统计信息
			Map<Long,DtaInstInfo> infoMap = dtaRunInfo.getDtaInstHashMap();
			Iterator<Long> dtaIterator = infoMap.keySet().iterator();
			while(dtaIterator.hasNext()){
				Long key = dtaIterator.next();
				DtaInstInfo dii = infoMap.get(key);
				dii.setTranNum(0);
				dii.setSucessdNum(0);
				dii.setFailedNum(0);
				dii.setUnfinishedNum(0);
				dii.setProcessTime(0);
				dii.setMaxProcessTime(0);
				dii.setMinProcessTime(0);
				dii.setTranProcessTime(0);
				// The DtaInstInfo was already changed in place; this put stores the same object
				// again under its existing key.
				infoMap.put(key, dii);
			}
			// 服务内统计信息
			Map<String,ServiceCountInfo> svcMap = dtaRunInfo.getSrvInfoHashMap();
			Iterator<ServiceCountInfo> iter = svcMap.values().iterator();
			while(iter.hasNext()){
				ServiceCountInfo info = iter.next();
				info.setTranNum(0);
				info.setSucessdNum(0);
				info.setFailedNum(0);
				info.setUnfinishedNum(0);
				info.setProcessTime(0);
				info.setMaxProcessTime(0);
				info.setMinProcessTime(0);
				info.setTranProcessTime(0);
			}
			//事务内部统计信息  
			Map<String,ArrayList<DtaInstInfo>> dtaMap = dtaRunInfo.getReqIdMap();
			Iterator<ArrayList<DtaInstInfo>> iterDta = dtaMap.values().iterator();
			while (iterDta.hasNext()) {
				ArrayList<DtaInstInfo> list = iterDta.next();
				for (DtaInstInfo info : list) {
					info.setTranNum(0);
					info.setSucessdNum(0);
					info.setFailedNum(0);
					info.setUnfinishedNum(0);
					info.setProcessTime(0);
					info.setMaxProcessTime(0);
					info.setMinProcessTime(0);
					info.setTranProcessTime(0);
				}
			}
			//平台内统计信息
			Map<String,NodeCountInfo> nodeMap  = dtaRunInfo.getNodeHashMap();
			Iterator<NodeCountInfo> iterNode = nodeMap.values().iterator();
			while(iterNode.hasNext()){
				NodeCountInfo info = iterNode.next();
				info.setTranNum(0);
				info.setSucessdNum(0);
				info.setFailedNum(0);
				info.setUnfinishedNum(0);
				info.setProcessTime(0);
				info.setMaxProcessTime(0);
				info.setMinProcessTime(0);
				info.setTranProcessTime(0);
				// Only the node-level entries also carry network receive and send counters, which
				// are cleared here too.
				info.setNetRecv(0);
				info.setNetSend(0);
			}
			// The adapter-wide totals are reset after the nested maps, while the lock is still
			// held.
			dtaRunInfo.setTranNum(0);
			dtaRunInfo.setSucessdNum(0);
			dtaRunInfo.setFailedNum(0);
			dtaRunInfo.setUnfinishedNum(0);
			dtaRunInfo.setProcessTime(0);
			dtaRunInfo.setMaxProcessTime(0);
			dtaRunInfo.setMinProcessTime(0);
			dtaRunInfo.setTranProcessTime(0);
		}
	     retMap = result("success","清空机器["+getLocalMachineName()+"]下适配器["+dtaName+"]统计信息成功","",retMap);
		return "success";
	}
	
	/**
	 * 查询适配器下Dta实例优先级（该接口名字不太合适）
	 * @return
	 * @throws BaseException
	 */
	public String queryDtaInstLevel() throws BaseException {
		// Only a ClientDTA has instances listed. Any other IDTA, or a name with no entry, gives an
		// empty list that is still reported as success.
		Map<String, IDTA> dtaAndAlaMap = DtaManager.dtaAndAlaMap;
		IDTA idta = dtaAndAlaMap.get(dtaName);
		if (idta instanceof ClientDTA) {
			ClientDTA targetDTA = (ClientDTA) idta;
			Iterator<Entry<String, ClientDtaInst>> iterator = targetDTA.getDtaInstMap().entrySet().iterator();
			while (iterator.hasNext()) {
				// 只实现DTA的实例优先级设置
				Entry<String, ClientDtaInst> e = iterator.next();
				ClientDtaInst inst = e.getValue();
				Level l = new Level();
				// The instance id is a Long here and is narrowed to an int for the Level row.
				l.setExampleNo(inst.getInstId().intValue());
				l.setExamplePriority(inst.getLevel());
				dtaInstInfoList.add(l);
			}
		}
		retMap = result("success","查询机器["+getLocalMachineName()+"]下适配器["+dtaName+"]优先级成功",dtaInstInfoList,retMap);
		return "success";
	}
	
	/**
	 * 单个Dta实例的启动
	 * @return
	 */
	public String startDta() {
		 // Picks the start path. "DBSERV" always goes through its IALA bean. Names present in the
		 // ALA pool also use their IALA bean. Every other name is fetched as an IDTA bean and
		 // started through DtaManager.
		 Map<String, ALA> alaMap = (Map<String, ALA>)PoolOperate.getResPool(PoolOperate.ALA);
		 if ("DBSERV".equals(dtaName)) {
			 IALA ala = (IALA)SpringUtil.getBean(dtaName);
			 ala.start();
		 }else if(alaMap.containsKey(dtaName)){
			 IALA ala = (IALA)SpringUtil.getBean(dtaName);
			 ala.start();
		 }else {
			 IDTA idta = (IDTA)SpringUtil.getBean(dtaName);
			 // The bean is put into dtaAndAlaMap and dtaStartedMap before DtaManager.startDTA is
			 // called for the same name.
			 DtaManager.dtaAndAlaMap.put(dtaName,idta);
			 DtaManager.dtaStartedMap.put(dtaName,"");
			 DtaManager.startDTA(dtaName);
		 }
	     String flag = "";
	     Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
	     DtaRunInfo info = map.get(dtaName);
	     // Success is judged only by the runtime status after start returns: DTA_RUN means
	     // started, and any other value gives "error".
	     if(info.getDta_stat()==DtaRunInfo.DTA_RUN){
	    	 flag = "success";
	     }else{
	    	 flag = "error";
	     }
		 if("success".equals(flag)){
			 Map<String, NodeSyncInfo> machMap = RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap();
			 String machName = getLocalMachineName();
			 NodeSyncInfo nodeSyncInfo = machMap.get(machName);
			 // Without a sync entry for the local machine the reply is "error", although the
			 // adapter already started above.
			 if(null == nodeSyncInfo){
				 errResult("error","根据名字停止机器["+machName+"]下适配器["+dtaName+"]失败,同步信息无此DTA");
				 return "error";
			 }
			 DtaSyncInfo dtaSysInfo = nodeSyncInfo.getDtaInfoMap().get(dtaName);
			 // Sync status 1 goes with a started adapter. If the machine's sync info has no entry
			 // for this adapter, the update is skipped and the reply is still success.
			 if(null != dtaSysInfo)
				 dtaSysInfo.setDtaStat(1);
			 retMap = result("success","根据名字启动机器["+getLocalMachineName()+"]下适配器["+dtaName+"]成功","",retMap);
			return "success";
		 }else{
			 errResult("error","根据名字启动机器["+getLocalMachineName()+"]下适配器["+dtaName+"]失败");
			return "error";
		 } 
	}
	
	/**
	 * 单个Dta实例的停止
	 * @return
	 */
	public String stopDta() {
		// Uses the same three-way routing as startDta. The DtaManager path here needs no bean
		// lookup or map registration.
		Map<String, ALA> alaMap = (Map<String, ALA>)PoolOperate.getResPool(PoolOperate.ALA);
		if ("DBSERV".equals(dtaName)) {
			 IALA ala = (IALA)SpringUtil.getBean(dtaName);
			 ala.stop();
		}else if(alaMap.containsKey(dtaName)){
			 IALA ala = (IALA)SpringUtil.getBean(dtaName);
			 ala.stop();
		}else {
			DtaManager.stopDTA(dtaName);
		}
		String machName = getLocalMachineName();
	    String flag = "";
	    Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
	    DtaRunInfo info = map.get(dtaName);
	    // Success means the runtime status reads DTA_STOP after the stop call.
	    if(info.getDta_stat()==DtaRunInfo.DTA_STOP){
	    	flag = "success";
	    }else{
	    	flag = "error";
	    }
		if("success".equals(flag)){
			 Map<String, NodeSyncInfo> machMap = RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap();
			 NodeSyncInfo nodeSyncInfo = machMap.get(machName);
			 // A missing machine entry yields "error" even though the adapter was stopped.
			 if(null == nodeSyncInfo){
				 errResult("error","根据名字停止机器["+machName+"]下适配器["+dtaName+"]失败,同步信息无此DTA");
				 return "error";
			 }
			 DtaSyncInfo dtaSysInfo = nodeSyncInfo.getDtaInfoMap().get(dtaName);
			 // Sync status 0 goes with a stopped adapter, as 1 goes with a started one in
			 // startDta.
			 if(null != dtaSysInfo)
				 dtaSysInfo.setDtaStat(0);
			 retMap = result("success","根据名字停止机器["+machName+"]下适配器["+dtaName+"]成功","",retMap);
			 return "success";
		 }else{
			 errResult("error","根据名字停止机器["+machName+"]下适配器["+dtaName+"]失败");
             return "error";
		 }
	}

	/**
	 * 单个Dta实例的重启
	 * @return
	 */
	public String restartDta() {
		// Stops the adapter, checks that the status reads DTA_STOP, then starts it again through
		// the same routing as startDta. A failed stop returns before any start is tried.
		Map<String, ALA> alaMap = (Map<String, ALA>)PoolOperate.getResPool(PoolOperate.ALA);
		// As in start and stop, DBSERV takes the ALA path even when pool 7 has no entry for it.
		if("DBSERV".equals(dtaName) || alaMap.containsKey(dtaName)){
			 IALA ala = (IALA)SpringUtil.getBean(dtaName);
			 ala.stop();
		}else {
			DtaManager.stopDTA(dtaName);
		}
		// The machine's sync entry is fetched before the stop is checked and may be null. Unlike
		// startDta and stopDta, restart does not fail on a missing entry.
		String machName = getLocalMachineName();
		Map<String, NodeSyncInfo> machMap = RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap();
		NodeSyncInfo nodeSyncInfo = machMap.get(machName); 
		DtaSyncInfo dtaSysInfo = null;
		String stopflag = "";
	    Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
	    DtaRunInfo info = map.get(dtaName);
	    // The runtime entry is the one read after the stop call.
	    if(info.getDta_stat()==DtaRunInfo.DTA_STOP){
	    	stopflag = "success";
	    }else{
	    	stopflag = "error";
	    }
		if("success".equals(stopflag)){
			// The sync status is set to 0 before the start attempt. If the start fails, it stays
			// at 0. A machine with no sync entry has no status to set and is started all the same.
			if(null != nodeSyncInfo)
				dtaSysInfo = nodeSyncInfo.getDtaInfoMap().get(dtaName);
			if(null != dtaSysInfo)
				 dtaSysInfo.setDtaStat(0);
			// Same routing as the stop branch above, so a name that took the IALA path to stop
			// also takes it to start.
			if("DBSERV".equals(dtaName) || alaMap.containsKey(dtaName)){
				IALA ala = (IALA)SpringUtil.getBean(dtaName);
				 ala.start();
			}else {
				 IDTA idta = (IDTA)SpringUtil.getBean(dtaName);
				 DtaManager.dtaAndAlaMap.put(dtaName,idta);
				 DtaManager.dtaStartedMap.put(dtaName,"");
				 DtaManager.startDTA(dtaName);
			}
			String startflag = "";
		    // The status is read again from the runtime map after the start call.
		    if((RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName)).getDta_stat()==DtaRunInfo.DTA_RUN){
		    	startflag = "success";
		    }else{
		    	startflag = "error";
		    }
			// The sync status goes back to 1 only after a confirmed start.
			if ("success".equals(startflag)) {
				if (null != dtaSysInfo)
					dtaSysInfo.setDtaStat(1);
				retMap = result("success", "根据名字重启机器["+ getLocalMachineName() + "]下适配器[" + dtaName + "]成功", "",retMap);
				return "success";
			} else {
				errResult("error", "根据名字启动机器[" + getLocalMachineName() + "]下适配器[" + dtaName + "]失败");
				return "error";
			}
		}else{
			// The start was never attempted, so the sync status is left as it was.
			errResult("error","根据名字停止机器["+machName+"]下适配器["+dtaName+"]失败");
	        return "error";
		}
     }
	
	/**
	 * 设置Dta实例优先级  
	 */
	public String setInstLevel() {
		// Set when this machine had no PrioMch yet; at the end it triggers a rebuild of all five
		// level arrays from runtime data.
		boolean initPrioMch = false;
		// Reads the current-version parameter pool, while the query and bulk actions read
		// getParmPool.
		ESAdmin esAdmin = PoolOperate.getCurrVerParmPool().getEsadmin();
		String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		DtaParm dtaParm = esAdmin.getDtaParm(dtaName);
		PrioMch prioMch = dtaParm.getPrioMchMap().get(machineName);
		// A new PrioMch is registered in the DtaParm, and the DtaParm is stored again under
		// dtaName so the map holds the changed object.
		if (prioMch == null) {
			initPrioMch = true;//如果对象为空，需要把其他实例提取出来设置优先级
			prioMch = new PrioMch();
			prioMch.setMchName(machineName);
			dtaParm.getPrioMchMap().put(machineName, prioMch);
			esAdmin.getDtaParmMap().put(dtaName, dtaParm);
		}
		// These locals follow the arrays held by prioMch: a removal below sets the shortened array
		// on both, so the level added to afterwards no longer holds the instance.
		String[] instNo1 = prioMch.getInstNo1();
		String[] instNo2 = prioMch.getInstNo2();
		String[] instNo3 = prioMch.getInstNo3();
		String[] instNo4 = prioMch.getInstNo4();
		String[] instNo5 = prioMch.getInstNo5();
		//先获取prioMch中之前配置的优先级，然后删除
		boolean flag = true;
		int j = 0;
		for (int i=0;instNo1!=null && i<instNo1.length && flag;i++) {
			if (instNo1[i].trim().equals(instId.trim())) {
				j = i;
				flag = false;
			}
		}
			if (!flag) {
				// Builds the shortened array: slots before j are copied, and later slots shift
				// left by one. Example: {"3","5","8"} with instId "5" gives j=1 and {"3","8"}.
				String[] str = new String[instNo1.length-1];
				for (int i=0;i<str.length;i++) {
					if (i < j)
						str[i] = instNo1[i];
					else
						str[i] = instNo1[i+1];
				}
				prioMch.setInstNo1(str);
				instNo1 = str;
				flag = true;
			}
		// Level 2 is searched with the same loop as level 1; only the first match in the array is
		// removed.
		for (int i=0;instNo2!=null && i<instNo2.length && flag ;i++) {
			if (instNo2[i].trim().equals(instId.trim())) {
				j = i;
				flag = false;
			}
		}
			if (!flag) {
				String[] str = new String[instNo2.length-1];
				for (int i=0;i<str.length;i++) {
					if (i < j)
						str[i] = instNo2[i];
					else
						str[i] = instNo2[i+1];
				}
				prioMch.setInstNo2(str);
				instNo2 = str;
				flag = true;
			}
		// Level 3: same search and removal as the levels above.
		for (int i=0;instNo3!=null && i<instNo3.length && flag;i++) {
			if (instNo3[i].trim().equals(instId.trim())) {
				j = i;
				flag = false;
			}
		}
			if (!flag) {
				String[] str = new String[instNo3.length-1];
				for (int i=0;i<str.length;i++) {
					if (i < j)
						str[i] = instNo3[i];
					else
						str[i] = instNo3[i+1];
				}
				prioMch.setInstNo3(str);
				instNo3 = str;
				flag = true;
			}
		// Level 4: same search and removal.
		for (int i=0;instNo4!=null && i<instNo4.length && flag;i++) {
			if (instNo4[i].trim().equals(instId.trim())) {
				j = i;
				flag = false;
			}
		}
			if (!flag) {
				String[] str = new String[instNo4.length-1];
				for (int i=0;i<str.length;i++) {
					if (i < j)
						str[i] = instNo4[i];
					else
						str[i] = instNo4[i+1];
				}
				prioMch.setInstNo4(str);
				instNo4 = str;
				flag = true;
			}
		// Level 5: same search and removal. After all five, the id is gone from every level that
		// held it.
		for (int i=0;instNo5!=null && i<instNo5.length && flag;i++) {
			if (instNo5[i].trim().equals(instId.trim())) {
				j = i;
				flag = false;
			}
		}
			if (!flag) {
				String[] str = new String[instNo5.length-1];
				for (int i=0;i<str.length;i++) {
					if (i < j)
						str[i] = instNo5[i];
					else
						str[i] = instNo5[i+1];
				}
				prioMch.setInstNo5(str);
				instNo5 = str;
				flag = true;
			}
		
		//给prioMch中添加相应的值，需要判断要添加的level
		if (this.level.trim().equals("1")) {
			if (instNo1 == null) 
				instNo1 = new String[0];
			// The new array is one slot longer; its last index gets instId and the earlier slots
			// keep their order.
			String[] s = new String[instNo1.length+1];
			for (int i=0;i<instNo1.length+1;i++) {
				if (i == instNo1.length)
					s[i] = instId;
				else
					s[i] = instNo1[i];
			}
			prioMch.setInstNo1(s);
		}
		else if (this.level.trim().equals("2")) {
			if (instNo2 == null)
				instNo2 = new String[0];
			String[] s = new String[instNo2.length+1];
			for (int i=0;i<instNo2.length+1;i++) {
				if (i == instNo2.length)
					s[i] = instId;
				else
					s[i] = instNo2[i];
			}
			prioMch.setInstNo2(s);
		}
		else if (this.level.trim().equals("3")) {
			if (instNo3 == null) 
				instNo3 = new String[0];
			String[] s = new String[instNo3.length+1];
			for (int i=0;i<instNo3.length+1;i++) {
				if (i == instNo3.length)
					s[i] = instId;
				else
					s[i] = instNo3[i];
			}
			prioMch.setInstNo3(s);
		}
		else if (this.level.trim().equals("4")) {
			if (instNo4 == null) 
				instNo4 = new String[0];
			String[] s = new String[instNo4.length+1];
			for (int i=0;i<instNo4.length+1;i++) {
				if (i == instNo4.length)
					s[i] = instId;
				else
					s[i] = instNo4[i];
			}
			prioMch.setInstNo4(s);
		}
		else if (this.level.trim().equals("5")) {
			if (instNo5 == null) 
				instNo5 = new String[0];
			String[] s = new String[instNo5.length+1];
			for (int i=0;i<instNo5.length+1;i++) {
				if (i == instNo5.length)
					s[i] = instId;
				else
					s[i] = instNo5[i];
			}
			prioMch.setInstNo5(s);
		}
		//开始立即生效
		Map<String, IDTA> dtaAndAlaMap = DtaManager.dtaAndAlaMap;
		IDTA idta = dtaAndAlaMap.get(dtaName);
		if (idta instanceof ClientDTA) {
			ClientDTA targetDTA = (ClientDTA)idta;
			ClientDtaInst inst = targetDTA.getDtaInstMap().get(instId);
			inst.setLevel(Integer.parseInt(this.level));
		}
		Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
		DtaRunInfo info = map.get(dtaName);
		Map<Long, DtaInstInfo> instInfoMap = info.getDtaInstHashMap();
		// The runtime instance map is keyed by Long, so instId must parse as a long; the priority
		// is then set on that instance's statistics entry.
		DtaInstInfo dtaInstInfo = instInfoMap.get(Long.parseLong(instId));
		//立即生效
		dtaInstInfo.setPrio(Integer.parseInt(level));
		//设置持久化对象属性：prioMch
		if (initPrioMch) {
			//prioMch为空，所有实例信息都在DTA统计信息里，直接取出来，修改数据
			Iterator<Entry<Long, DtaInstInfo>> iterator = instInfoMap.entrySet().iterator();
			Map<Integer,String> instMap = new HashMap<Integer,String>();
			while (iterator.hasNext()) {
				DtaInstInfo inst = iterator.next().getValue();
				// This local shadows the level field inside the loop.
				int level = inst.getPrio();
				if (instMap.containsKey(level)) {
					String value = instMap.get(level)+","+inst.getInstId();
					instMap.put(level, value);
				}else {
					instMap.put(level, inst.getInstId()+"");
				}
			}
			String instno = instMap.get(1);
			if (instno != null)
				prioMch.setInstNo1(instno.split(","));
			instno = instMap.get(2);
			if (instno != null)
				prioMch.setInstNo2(instno.split(","));
			instno = instMap.get(3);
			if (instno != null)
				prioMch.setInstNo3(instno.split(","));
			instno = instMap.get(4);
			if (instno != null)
				prioMch.setInstNo4(instno.split(","));
			instno = instMap.get(5);
			if (instno != null)
				prioMch.setInstNo5(instno.split(","));
		}
		retMap = result("success","设置机器["+getLocalMachineName()+"]下适配器["+dtaName+"]实例["+instId+"]优先级成功","",retMap);
		return "success";
	}
	

	/**
	 * 启动所有dta实例
	 * @return
	 */
	public String starAllAdapter() {
		// PLATSTART stays false only while DtaManager.start runs. The finally block sets it back
		// to true even if start throws.
		DtaManager.setPLATSTART(false);
		try {
			DtaManager.start();
		}finally{
			DtaManager.setPLATSTART(true);
	    }
		Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
		Iterator<Entry<String, DtaRunInfo>> iterator = map.entrySet().iterator();
		ESAdmin admin =PoolOperate.getParmPool().getEsadmin();
		// Builds the same row as queryDta for every adapter in the runtime map, so each such name
		// needs a DtaParm entry.
		while (iterator.hasNext()) {
			Entry<String, DtaRunInfo> e = iterator.next();
			DtaRunInfo info = e.getValue();
			AdapterInfo adapterInfo = new AdapterInfo();
			adapterInfo.setAdapterName(e.getKey());
			adapterInfo.setAdapterType(info.getDta_type());
			adapterInfo.setAdapterStatus(info.getDta_stat());
			DtaParm dtaParm = admin.getDtaParmMap().get(e.getKey());
				if("DTA".equals(dtaParm.getType())){
					DTA dta = (DTA)((Map)PoolOperate.getResPool(PoolOperate.DTA)).get(e.getKey());
					adapterInfo.setTimeout(dta.getDtaParm().getTimeOut());
				} else if ("ALA".equals(dtaParm.getType())){
					ALA ala = (ALA)((Map)PoolOperate.getResPool(PoolOperate.ALA)).get(e.getKey());
					adapterInfo.setTimeout(ala.getAlaParam().getTimeOut());
				}
			RuntimeCountInfo rci = DtaRunProcess.getDtaInfo(e.getKey());
			adapterInfo.setAllTime(rci.getProcessTime());
			// The done count is failed plus succeeded, as in queryDta.
			adapterInfo.setDoneNum(rci.getFailedNum()+rci.getSucessdNum());
			adapterInfo.setMaxSecond(rci.getMaxProcessTime());
			adapterInfo.setMinSecond(rci.getMinProcessTime());
			adapterInfo.setSuccessNum(rci.getSucessdNum());
			list.add(adapterInfo);
		}
		// The reply is always success. Each row's status shows how that adapter came out of the
		// start.
		retMap = result("success","启动机器["+getLocalMachineName()+"]下所有适配器操作成功",list,retMap);
		return "success";
	}
	
	/**
	 * 停止所有Dta实例
	 * @return
	 */
	public String stopAllAdapter() {
		// Stops everything through DtaManager without changing PLATSTART, then lists every adapter
		// the same way as starAllAdapter.
		DtaManager.stop();
		Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
		Iterator<Entry<String, DtaRunInfo>> iterator = map.entrySet().iterator();
		ESAdmin admin =PoolOperate.getParmPool().getEsadmin();
		while (iterator.hasNext()) {
			Entry<String, DtaRunInfo> e = iterator.next();
			DtaRunInfo info = e.getValue();
			AdapterInfo adapterInfo = new AdapterInfo();
			adapterInfo.setAdapterName(e.getKey());
			adapterInfo.setAdapterType(info.getDta_type());
			adapterInfo.setAdapterStatus(info.getDta_stat());
			DtaParm dtaParm = admin.getDtaParmMap().get(e.getKey());
			if("DTA".equals(dtaParm.getType())){
				DTA dta = (DTA)((Map)PoolOperate.getResPool(PoolOperate.DTA)).get(e.getKey());
				adapterInfo.setTimeout(dta.getDtaParm().getTimeOut());
			} else if ("ALA".equals(dtaParm.getType())){
				ALA ala = (ALA)((Map)PoolOperate.getResPool(PoolOperate.ALA)).get(e.getKey());
				adapterInfo.setTimeout(ala.getAlaParam().getTimeOut());
			}
			RuntimeCountInfo rci = DtaRunProcess.getDtaInfo(e.getKey());
			adapterInfo.setAllTime(rci.getProcessTime());
			adapterInfo.setDoneNum(rci.getFailedNum()+rci.getSucessdNum());
			adapterInfo.setMaxSecond(rci.getMaxProcessTime());
			adapterInfo.setMinSecond(rci.getMinProcessTime());
			adapterInfo.setSuccessNum(rci.getSucessdNum());
			list.add(adapterInfo);
		}
		// The reply is always success; a failed stop shows only in that row's status.
		retMap = result("success","停止机器["+getLocalMachineName()+"]下所有适配器操作成功",list,retMap);
		return "success";
	}
	
	/**
	 * Runtime type 3 selects the ALA pool; any other type selects the DTA pool. Only the in-memory
	 * parameter object is changed. A name missing from the chosen pool changes nothing, and the
	 * reply is still success.
	 */
	public String setTimeout(){
		DtaRunInfo dri = RuntimePool.getInstance()
				.getDtaInfoHashMap().get(dtaName);
		int type = dri.getDta_type();
		//dta存放
		DTA dta = null;
		if (type!=3) {
			dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
			if (dta!=null) {
				dta.getDtaParm().setTimeOut(
						TypeConversion.StringToint(this.timeout));
			}
		}
		//ala存放
		ALA ala = null;
		if (type==3) {
			ala = (ALA) PoolOperate.getResData(PoolOperate.ALA, dtaName);
			if (ala!=null) {
				ala.getAlaParam().setTimeOut(
						TypeConversion.StringToint(this.timeout));			
			}
		}
		retMap = result("success","设置机器["+getLocalMachineName()+"]下适配器["+dtaName+"]超时时间成功","",retMap);
		return "success";
	}
	
	public String getDtaName() {
		return dtaName;
	}

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	public List<Level> getDtaInstInfoList() {
		return dtaInstInfoList;
	}

	public void setDtaInstInfoList(List<Level> dtaInstInfoList) {
		this.dtaInstInfoList = dtaInstInfoList;
	}

	public String getInstId() {
		return instId;
	}

	public void setInstId(String instId) {
		this.instId = instId;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public List<AdapterInfo> getList() {
		return list;
	}

	public void setList(List<AdapterInfo> list) {
		this.list = list;
	}

	public String getTimeout() {
		return timeout;
	}

	/**
	 * Overloads the action setTimeout(); this version only stores the input text.
	 */
	public void setTimeout(String timeout) {
		this.timeout = timeout;
	}

	/**
	 * Reply map holding whatever the last action stored there.
	 */
	public Map<String, Object> getRetMap() {
		return retMap;
	}

}
