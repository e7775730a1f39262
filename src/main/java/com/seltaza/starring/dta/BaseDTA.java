/*
 * Sets up and runs one named remote-call adapter on the local node, using the resource and
 * parameter pools chosen by version. The setters for the name and the two versions must run before
 * start(), which reads them. start() then works out instance counts and addresses, fetches the
 * shared DtaRunInfo for this name from RuntimePool, and fills its queue state, instance records,
 * idle queues and service tables. registSvcBat() and registSvc() read that state to register
 * services with the "distAgent" bean. initAccessPointService() and releaseDtaInstInfo() take and
 * return instance records, and startInstMons() blocks the calling thread, stopping worker threads
 * that stay busy too long, until stopInstMons() ends it.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.esb.queue.MessageGroup;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.QueueStateInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 远程调用的BaseDTA基类
 *
 */
public class BaseDTA implements IDTA{
	
	/** 远程调用名称 */
	public String dtaName;
	
	
	/** 资源及参数版本号 */
	public String resVersion,parmVersion;
	
	/** 是否双工 */
	public boolean dupFlag = false;
	
	/** 是否支持长连接 */
	public boolean isLongLink;
	
	/** 连接地址 */
	public List<IPInfo> addressList = new ArrayList<IPInfo>();
	
	/** 数据交换区ID */
	public String dataPoolId = DataPoolManager.requestEpId(2, null);

	/** 流程响应对象 */
	public ISrcDtaServiceFlow dtaServiceFlow;
	
	/**
	 * Instance records keyed by instance id and sorted by type: 2 goes to cacheReqMap, 3 to
	 * cacheRspMap and 1 to cacheReqAndRspMap. initInstInfoMap fills them, and initIdleInstMap
	 * builds the idle queues from them.
	 */
	protected Map<Long,DtaInstInfo> cacheReqMap = new HashMap<Long,DtaInstInfo>(); 
	protected Map<Long,DtaInstInfo> cacheRspMap = new HashMap<Long,DtaInstInfo>();
	protected Map<Long,DtaInstInfo> cacheReqAndRspMap = new HashMap<Long,DtaInstInfo>();
	
	/** 运行实例对象 */
	protected DtaRunInfo dtaRunInfo;
	
	/** 最小实例数 */
	public int minNum = 0;
	
	/** 最大实例数 */
	public int maxNum = 0;
	
	/** 请求实例数 */
	public int sendNum = 0;
	/** 响应实例数 */
	public int rcvNum = 0;
	
	/** 实例数 */
	public int num = 0;
	
	/**管理容器对象 */
	public ESAdmin admin;
	
	/** 启动节点名 */
	public String machineName;
	
	/** 监控标识 */
	private boolean monsFalg;
	
	/**
	 * Guards the monitor's timed wait and the flag change in stopInstMons, so notify() can wake
	 * the sweep loop before its full timeout runs out.
	 */
	private Object monsLock = new Object();
	
	@SuppressWarnings("unchecked")
	@Override
	public void start() {
		// Any connection type other than the short type counts as a long link.
		DTA dta = PoolOperate.getResPoolByVersion(resVersion).getDtaHashMap().get(dtaName);
		isLongLink = (dta.getDtaParm().getCnctType() != SystemParameter.DTAPARM_CNCTTYPE_SHORT);
		ParmPool parmPool = PoolOperate.getParmPoolByVersion(parmVersion);
		admin = parmPool.getEsadmin();
		DtaParm dtaConf = admin.getDtaParmMap().get(dtaName);
		// Config lookups are wrapped so that any failure, such as a node with no DtaMch entry,
		// surfaces as BaseException 11212 naming the DTA.
		try {
			machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
			dupFlag = admin.getDtaParm(dtaName).isDupFlag();
			DtaMch dtaMch = dtaConf.getDtaMchMap().get(machineName);
			// Duplex mode takes the receive count for num and rcvNum and the send count for
			// sendNum. Non-duplex mode uses instNum, then the max parallel number if positive,
			// then 50. For example, instNum 0 with maxPalNum 8 gives num 8, and both 0 give 50.
			if(dupFlag){
				num = dtaMch.getRcvInst();
				rcvNum = dtaMch.getRcvInst();
				sendNum = dtaMch.getSndInst();
			}else{
				num = dtaMch.getInstNum();
				if(0 == num && dtaMch.getMaxPalNum() > 0){
					num = dtaMch.getMaxPalNum();
				} else if(num == 0){
					num = 50;
				}
			}
			// Minimum and maximum are pinned to the same count, and initDRQData later reports
			// minNum as the thread number of each queue.
			minNum = num;
			maxNum = minNum;
			addressList = dtaMch.getIpList();
			
			DTA refDTA = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaName);
			DtaParam dtaParam = refDTA.getDtaParm();
			// On a node named "localhost", every address is rewritten to SysDef.LOCAL_MCHIP unless
			// the protocol is MQ or RabbitMQ.
			if ("localhost".equals(machineName)) {
				if ((dtaParam.getProtocolType() != SystemParameter.DTAPARAM_PROTOCOLTYPE_MQ)
						&& dtaParam.getProtocolType() != SystemParameter.DTAPARAM_PROTOCOLTYPE_RABBITMQ) {
					for (IPInfo info : addressList) {
						info.setIpAddr(SysDef.LOCAL_MCHIP);
					}
				}
			}
		}catch (Exception e) {
			throw new BaseException("11212", e, "读取dta[%s]的参数信息失败",dtaName);
		}
		// The run info must exist for dtaName, because every init step below reads it. initDRQData
		// needs minNum from above, and initInstInfoMap sets cacheNum, which is used at the end.
		Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
		dtaRunInfo = dtaRunInfoMap.get(dtaName);
		initDRQData();
		initInstInfoMap();
		initServiceInfoMap();
		
		
		initSvcHashMap(dtaConf);
		
		// After initInstInfoMap, cacheNum is the count of all instance records, old and newly
		// created, and it sizes the run info's idle instance map.
		if(cacheNum > 0){
			dtaRunInfo.initIdleDtaInstMap(cacheNum);
		}
	}
	
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public void registSvcBat() {
		// Batch registration needs start() to have run first, because it reads admin, dtaRunInfo
		// and machineName. It returns at once when there are no service statistics.
		DtaParm dtaConf = admin.getDtaParmMap().get(dtaName);
		//根据dtaName取出dta配置下的服务列表
		Map<String, ServiceCountInfo> svcInfoMap = dtaRunInfo.getSrvInfoHashMap();
		if(null == svcInfoMap || 0 == svcInfoMap.size()) {
			return;
		}
		
		DTA refDTA = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaName);
		DtaParam dtaParam = refDTA.getDtaParm();
		
		//获取别名配置
		Map<String,String> svcCodeMap = new HashMap<String,String>();
		// Alias config is keyed by external code, so it is inverted to map logical service to
		// external code. For example, alias "EXT01" with logic "svcA" makes svcA register as
		// SvrName "EXT01".
		if(dtaParam.getSvcAilasMap()!=null)
		{
			for (String extCode:dtaParam.getSvcAilasMap().keySet()) {
				String svcCode = dtaParam.getSvcAilasMap().get(extCode).getSvcLogic();
				svcCodeMap.put(svcCode, extCode);
			}
		}
		
		
		HashMap<String,Object> reqMap = new HashMap<String,Object>();
		List<Map> svcList = new ArrayList<Map>();
		boolean flag = false;// 是否存在有效服务标记
		
		//循环组转服务列表
		for (String svcName:svcInfoMap.keySet()) {
			ServiceCountInfo svcInfo = svcInfoMap.get(svcName);
			// Only services in state 1 are listed. initServiceInfoMap sets state 1 for every
			// service of the resource DTA.
			if(svcInfo.getState() == 1){
				Map<String,Object> svcMap = new HashMap<String,Object>();
				String svrName = svcCodeMap.get(svcInfo.getServiceName());
				if (svrName!=null && !svrName.equals("")) {
					svcMap.put("SvrName", svrName);
				}else {
					svcMap.put("SvrName", svcInfo.getServiceName());
				}
				svcMap.put("Name", svcInfo.getSvcDesc());
				svcMap.put("Version", dtaConf.getVersion());
				svcList.add(svcMap);
				flag = true;
			}
		}
		reqMap.put("Services", svcList);
		
		// Nothing is registered unless at least one service is active.
		if(flag){
			reqMap.put("SvrGroup", dtaName);
			reqMap.put("DTA", dtaName);
			
			int protocolType = dtaParam.getProtocolType();
			// The path is "/WebService/<dtaName>" for WebService and "/HttpServer/<dtaName>" for
			// every other protocol, so HTTP with dtaName "D1" gives "/HttpServer/D1".
			String url = "/"+(protocolType == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService?"WebService":"HttpServer")+"/"+dtaName;
			HashMap<String,Object> addr_map = new HashMap<String,Object>();
			// Each protocol stores its address map under the same key as its ProtocolType value.
			// MQ, JMS and RabbitMQ all use COM_MQ but fill the fields from different
			// dtaName-suffixed config entries. Other protocols add neither a ProtocolType nor an
			// address map.
			switch (protocolType) {
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTP://HTTP
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTPS: /*HTTPS*/
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService: /*WS*/
				reqMap.put("ProtocolType", (protocolType == SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTPS)?"COM_HTTPS":"COM_HTTP");
				
				addr_map.put("URL", url);
				addr_map.put("QueryStr", "");
				addr_map.put("IfKeepAlive", dtaParam.getCnctType() == SystemParameter.DTAPARM_CNCTTYPE_SHORT?"N":"Y");
				reqMap.put((protocolType == SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTPS)?"COM_HTTPS":"COM_HTTP", addr_map);
				break;
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_TCP: //TCP
				reqMap.put("ProtocolType", "COM_TCP");
				
				addr_map.put("IfKeepAlive", dtaParam.getCnctType() == SystemParameter.DTAPARM_CNCTTYPE_SHORT?"N":"Y");
				addr_map.put("URL", "");
				reqMap.put("COM_TCP", addr_map);
				break;
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_MQ:
				reqMap.put("ProtocolType", "COM_MQ");
				addr_map.put("Channel", ResPool.configMap.get(dtaName+"_serverchannel").trim());
				addr_map.put("CCSID", 1208);
				addr_map.put("QmName", ResPool.configMap.get(dtaName+"_qmgr").trim());
				addr_map.put("InQueue", ResPool.configMap.get(dtaName+"_req").toString());
				addr_map.put("OutQueue", ResPool.configMap.get(dtaName+"_rsp").toString());
				addr_map.put("UserName", "");
				addr_map.put("Password", "");
				reqMap.put("COM_MQ", addr_map);
				break;
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_JMS:
				// QmName取自配置项 _ConnectionFactory（连接工厂）
				reqMap.put("ProtocolType", "COM_MQ");
				addr_map.put("Channel", "");
				addr_map.put("CCSID", "");
				addr_map.put("QmName", ResPool.configMap.get(dtaName+"_ConnectionFactory"));
				addr_map.put("InQueue", ResPool.configMap.get(dtaName+"_req").toString());
				addr_map.put("OutQueue", ResPool.configMap.get(dtaName+"_rsp").toString());
				addr_map.put("UserName", "");
				addr_map.put("Password", "");
				reqMap.put("COM_MQ", addr_map);
				break;
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_RABBITMQ:
				// QmName为空，用户名和密码取自配置
				reqMap.put("ProtocolType", "COM_MQ");
				addr_map.put("Channel", "");
				addr_map.put("CCSID", "");
				addr_map.put("QmName", "");
				addr_map.put("InQueue", ResPool.configMap.get(dtaName+"_req"));
				addr_map.put("OutQueue", ResPool.configMap.get(dtaName+"_rsp"));
				addr_map.put("UserName", ResPool.configMap.get(dtaName+"_user"));
				addr_map.put("Password", ResPool.configMap.get(dtaName+"_pwd"));
				reqMap.put("COM_MQ", addr_map);
				break;
			default:
				break;
			}
			//是否支持动态注册的方式添加服务名称(url将拼上服务名称)
			if(dtaConf.isRegAddSvcName()){
				reqMap.put("RegAddSvcName", true);
			}
			List<IPInfo> list = dtaConf.getDtaMchMap().get(machineName).getIpList();
			for (IPInfo info:list) {
				addr_map.put("HostName", info.getIpAddr());
				addr_map.put("Port", info.getPort()+"");
				if (protocolType == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService||protocolType == SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTP){
					addr_map.put("URL", "http://"+info.getIpAddr()+":"+info.getPort()+url);
				}else if(protocolType == SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTPS){
					addr_map.put("URL", "https://"+info.getIpAddr()+":"+info.getPort()+url);
				}
				//mq 将 mQSERVER作为ip地址
				if(protocolType == SystemParameter.DTAPARAM_PROTOCOLTYPE_MQ){
					addr_map.put("mQSERVER", info.getIpAddr());
				}
				IDistAgent agent = (IDistAgent)SpringUtil.getBean("distAgent");
				boolean result = agent.regMultiSvrAddr(reqMap,dtaName);
				// A failed registration is logged to both logs, and the loop goes on to the next
				// address.
				if(!result){
					new ErrLog().errlog("10000",new Object[]{"向微服务框架注册DTA["+dtaName+"失败!"});
					TransLog.getInstance().error("向微服务框架注册DTA["+dtaName+"失败!");
				}
			}
		}
	}
	
	/**
	 * 初始化远程调用队列状态信息
	 */
	public void initDRQData(){
		// Fills the request, response and match queue states from the DRQ message group counts.
		// When no group exists for the name, it prints a line and leaves all three untouched.
		QueueStateInfo req = dtaRunInfo.getReqInfo();
		MessageGroup messageGroup = DRQ.getMsgGroup(dtaName);
		if(null == messageGroup) {
			System.out.println(dtaName+",messageGroup==null");
			return;
		}
		// All three queues report the priority-1 request count. The request queue reports the
		// request total and the other two the response total, with types 1, 2 and 3 and names
		// dtaName plus "req", "rsp" or "mch".
		req.setPrio1(DRQ.getMsgGroup(dtaName).getRequestCount((short) 1));
		req.setMessageNum(DRQ.getMsgGroup(dtaName).getRequestCount());
		req.setQueueName(dtaName + "req");
		req.setQueueType(1);
		req.setThreadNum(minNum);
		
		QueueStateInfo resp = dtaRunInfo.getRspInfo();
		resp.setPrio1(DRQ.getMsgGroup(dtaName).getRequestCount((short) 1));
		resp.setMessageNum(DRQ.getMsgGroup(dtaName).getResponseCount());
		resp.setQueueName(dtaName + "rsp");
		resp.setQueueType(2);
		resp.setThreadNum(minNum);
		
		QueueStateInfo mach = dtaRunInfo.getMachInfo();
		mach.setPrio1(DRQ.getMsgGroup(dtaName).getRequestCount((short) 1));
		mach.setMessageNum(DRQ.getMsgGroup(dtaName).getResponseCount());
		mach.setQueueName(dtaName + "mch");
		mach.setQueueType(3);
		mach.setThreadNum(minNum);
	}
	
	/**
	 * Count of instance records, also used as the id counter: new records get ids cacheNum+1,
	 * cacheNum+2 and so on.
	 */
	private int cacheNum;
	
	/**
	 * 设置DTA实例对象
	 */
	public void initInstInfoMap(){
		Map<Long,DtaInstInfo> instInfoMap = this.dtaRunInfo.getDtaInstHashMap();
		
		// Records already held by the shared run info are sorted into the buckets by type, and
		// records of any other type are left out of all buckets.
		for (DtaInstInfo dtaInstInfo : instInfoMap.values()) {
			if(dtaInstInfo.getType() == 2){
				cacheReqMap.put(dtaInstInfo.getInstId(), dtaInstInfo);
			}else if(dtaInstInfo.getType()== 1){
				cacheReqAndRspMap.put(dtaInstInfo.getInstId(), dtaInstInfo);
			}else if(dtaInstInfo.getType()== 3){
				cacheRspMap.put(dtaInstInfo.getInstId(), dtaInstInfo);
			}
		}
		
		cacheNum = instInfoMap.size();
		
		/** 双工实例 */
		initInstInfoMap(2,sendNum,cacheReqMap, instInfoMap);
		initInstInfoMap(3,rcvNum,cacheRspMap, instInfoMap);
		
		/** 非双工实例 */
		initInstInfoMap(1,num,cacheReqAndRspMap, instInfoMap);
		
		// Idle queues are built only after topping up, so each bucket holds at least as many
		// records as its queue capacity. The run info fetched here is the same one start() stored
		// in the field.
		BlockingQueue<DtaInstInfo> idleReqInstMap = initIdleInstMap(sendNum,cacheReqMap);
		
		DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
		dtaRunInfo.setIdleReqInstMap(idleReqInstMap);
		BlockingQueue<DtaInstInfo> idleRspInstMap = initIdleInstMap(rcvNum,cacheRspMap);
		dtaRunInfo.setIdleRspInstMap(idleRspInstMap);
		
		/** 非双工实例 */
		BlockingQueue<DtaInstInfo> idleReqAndRspInstMap = initIdleInstMap(num,cacheReqAndRspMap);
		dtaRunInfo.setIdleReqAndRspInstMap(idleReqAndRspInstMap);
	}
	
	/**
	 * 生成空闲实例池
	 */
	public BlockingQueue<DtaInstInfo> initIdleInstMap(int num,Map<Long, DtaInstInfo> cacheMap){
		// A zero count gives a null queue, so in non-duplex mode the run info holds no
		// request-only or response-only queue.
		if(num == 0)return null;
		
		int i = 0;
		// The queue capacity equals num, and the loop stops after num records, so add() never
		// overflows. For example, num 2 with a bucket of 3 queues the first two in iteration
		// order, each with fresh tp and cp ids, and the third gets no ids.
		BlockingQueue<DtaInstInfo> idleInstMap = new ArrayBlockingQueue<DtaInstInfo>(num);
		for (DtaInstInfo info : cacheMap.values()) {
			String tpId = DataPoolManager.requestEpId(1, dtaName);
			String cpId = DataPoolManager.requestEpId(3, dtaName);
			info.setTpId(tpId); 

			info.setCpId(cpId);
			idleInstMap.add(info);
			i ++;
			if(i >= num){
				break;
			}
		}
		return idleInstMap;
	}
	
	@Override
	public DtaInstInfo getDtaInstInfo(int type){
		// poll() does not block and returns null when every record of that type is taken. Types 1
		// and 2 pick their own queues, and any other value picks the response queue.
		DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
		if(type == 1){
			return dtaRunInfo.getIdleReqAndRspInstMap().poll();
		}else if(type == 2){
			return dtaRunInfo.getIdleReqInstMap().poll();
		}else{
			return dtaRunInfo.getIdleRspInstMap().poll();
		}
	}
	
	/**
	 * 释放实例
	 */
	@Override
	public void releaseDtaInstInfo(int type,DtaInstInfo dtaInfo){
		// For every type except 2, the record's tp and cp ids are reset, and failures are only
		// printed so the release still completes. The record keeps the same ids and gets them back
		// on its next take, because ids are assigned only in initIdleInstMap.
		if(type != 2){
			try {
				DataPoolManager.resetEpId(dtaInfo.getTpId());
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
			try {
				DataPoolManager.resetEpId(dtaInfo.getCpId());
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
		
		dtaInfo.setDtaInstState(DtaInstInfo.FREE);
		DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
		// add() throws IllegalStateException once the queue is full, so each record should come
		// back once per take.
		if(type == 1){
			dtaRunInfo.getIdleReqAndRspInstMap().add(dtaInfo);
		}else if(type == 2){
			dtaRunInfo.getIdleReqInstMap().add(dtaInfo);
		}else{
			dtaRunInfo.getIdleRspInstMap().add(dtaInfo);
		}
	}
	
	/**
	 * The first loop marks up to num existing records FREE while counting them, and the second
	 * creates num minus that count new records. Each new record goes into both the shared run-info
	 * map and the bucket.
	 */
	private void initInstInfoMap(int type,int num,Map<Long,DtaInstInfo> cacheMap,Map<Long,DtaInstInfo> instInfoMap){
		if(num > 0){
			int i = 0;
			for (DtaInstInfo info : cacheMap.values()) {
				info.setDtaInstState(DtaInstInfo.FREE);
				i ++;
				if(i >= num){
					break;
				}
			}
			for(;i < num;i++){
				cacheNum ++;
				DtaInstInfo instInfo = new DtaInstInfo();
				instInfo.setInstId(cacheNum);
				instInfo.setDtaInstState(DtaInstInfo.FREE);
				instInfo.setType(type);
				instInfoMap.put((long)cacheNum,instInfo);
				cacheMap.put((long)cacheNum,instInfo);
			}
		}
	}
	
	/**
	 * 初始化服务运行统计信息
	 */
	@SuppressWarnings("deprecation")
	public void initServiceInfoMap(){
		// Creates a concurrent map when the run info has none. Each service of the resource DTA
		// reuses its existing statistics or gets a new entry of type 5, and all of them end in
		// state 1. Entries for services no longer in the resource keep their old state.
		Map<String, ServiceCountInfo> svcInfoMap = dtaRunInfo.getSrvInfoHashMap();
		
		if(null == svcInfoMap){
			svcInfoMap = new ConcurrentHashMap<String, ServiceCountInfo>();
			dtaRunInfo.setSrvInfoHashMap(svcInfoMap);
		}
		
		DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaName);
		Map<String, Service> srvHashMap = dta.getSrvHashMap();
		ServiceCountInfo svcInfo;
		Object obj;
		Service service;
		for (String svcName : srvHashMap.keySet()) {
			if(svcInfoMap.containsKey(svcName)){
				svcInfo = svcInfoMap.get(svcName);
			}else{
				svcInfo = new ServiceCountInfo();
				obj = srvHashMap.get(svcName);
				service = (Service)obj;
				svcInfo.setDtaName(dtaName);
				svcInfo.setServiceName(svcName);
				svcInfo.setSvcDesc(service.getSvcDesc());
				svcInfo.setType(5);
				svcInfoMap.put(svcName,svcInfo);
			}
			svcInfo.setState(1);
		}
	}
	
	public void initSvcHashMap(DtaParm dtaConf){
		// Adds a zero count for each configured service name not yet present and keeps existing
		// counts. With no svcInstMap, the map is left as it is.
		Map<String, Integer> svcInfoMap = dtaRunInfo.getSvcHashMap();
		
		if(null == svcInfoMap){
			svcInfoMap = new ConcurrentHashMap<String, Integer>();
			dtaRunInfo.setSvcHashMap(svcInfoMap);
		}
		
		Map<String,Integer> svcInstMap = dtaConf.getSvcInstMap();
		if(svcInstMap == null)return;
		for (String svcName : svcInstMap.keySet()) {
			if(svcInfoMap.containsKey(svcName)){
				continue;
			}
			svcInfoMap.put(svcName, 0);
		}
	}
	

	@Override
	public void init() {
	}


	@Override
	public void restart() {
	}


	@Override
	public void stop() {
	}

	@Override
	public void listen() {
	}


	@Override
	public void setDtaOrAlaName(String name) {
		this.dtaName = name;
	}


	@Override
	public void setParmVersion(String parmVersion) {
		this.parmVersion = parmVersion;
	}


	@Override
	public void setResVersion(String resVersion) {
		this.resVersion = resVersion;
	}
	@Override
	public String getDataPoolId() {
		return dataPoolId;
	}
	

	/**
	 * 设置流程对象
	 */
	public void setDtaServiceFlow(ISrcDtaServiceFlow dtaServiceFlow) {
		this.dtaServiceFlow = dtaServiceFlow;
	}
	
	
	@Override
	@SuppressWarnings("unchecked")
	public void registSvc(String svcName) {
		// Empty names are logged to both logs and registration is skipped.
		if(dtaName==null||dtaName.equals("")){
			new ErrLog().errlog("10000",new Object[]{"向微服务框架注册服务时  DtaName 不能为空!"});
			TransLog.getInstance().error("向微服务框架注册服务时  DtaName 不能为空!");
			return;
		}
		if(svcName == null||svcName.equals("")){
			new ErrLog().errlog("10000",new Object[]{"向微服务框架注册服务时  SvrName 不能为空!"});
			TransLog.getInstance().error("向微服务框架注册服务时  SvrName 不能为空!");
			return;
		}
		
		// This reads the current parameter pool through PoolOperate.getParmPool(), not the
		// versioned one start() used, and the local admin hides the field.
		ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
		DtaParm dtaConf = admin.getDtaParmMap().get(dtaName);
		DtaParam dtaParam  = null;
		AlaParam alaParam = null;
		// Registration happens only when the microservice frame is enabled and this DTA has its
		// register flag set. Before registering, the optional expression is evaluated against the
		// tp id held by the DtaInfo instance.
		if(admin.isMicroSvcFrame()&&dtaConf.isRegSvrFlag()){
			String regSvrExpr = dtaConf.getRegSvrExpr();
			if (!StringTool.isNullOrEmpty(regSvrExpr)) {
				DtaInfo dtaInfo = DtaInfo.getInstance();
				Expr.calc(regSvrExpr, dtaInfo.getTpId(), 0);
			}
			DTA refDTA = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaName);
			dtaParam = refDTA.getDtaParm();
			
			//根据dtaName取出dta配置下的服务列表
			Map<String,DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
			DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(dtaName);
			Map<String, ServiceCountInfo> svcInfoMap = dtaRunInfo.getSrvInfoHashMap();
			// The service only needs to be present in the statistics; unlike the batch path, its
			// state is not checked.
			if(null == svcInfoMap || 0 == svcInfoMap.size() || svcInfoMap.get(svcName)==null){
				new ErrLog().errlog("10000",new Object[]{"向微服务框架注册服务时DTA["+dtaName+"]"+"下不存在服务["+svcName+"]!"});
				TransLog.getInstance().error("向微服务框架注册服务时DTA["+dtaName+"]"+"下不存在服务["+svcName+"]!");
				return;
			}
			//获取别名配置
			Map<String,String> svcCodeMap = new HashMap<String,String>();
			if(dtaParam.getSvcAilasMap()!=null)
			{
				for (String extCode:dtaParam.getSvcAilasMap().keySet()) {
					String svcCode = dtaParam.getSvcAilasMap().get(extCode).getSvcLogic();
					svcCodeMap.put(svcCode, extCode);
				}
			}
			
			
			// Builds a single-service request with no "DTA" key and no "Services" list. The name
			// is aliased the same way as in registSvcBat.
			HashMap<String,Object> reqMap = new HashMap<String,Object>();
			String extSvrName = svcCodeMap.get(svcName);
			if (extSvrName!=null && !extSvrName.equals("")) {
				reqMap.put("SvrName",extSvrName);
			}else {
				reqMap.put("SvrName",svcName);
			}
			ServiceCountInfo svcInfo = svcInfoMap.get(svcName);
			reqMap.put("Name",svcInfo.getSvcDesc());
			reqMap.put("Version",dtaConf.getVersion());
			reqMap.put("SvrGroup",dtaName);
			
			int protocolType = dtaParam.getProtocolType();
			String url = "/"+(protocolType == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService?"WebService":"HttpServer")+"/"+dtaName;
			HashMap<String,Object> addr_map = new HashMap<String,Object>();
			switch (protocolType) {
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTP://HTTP
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTPS: /*HTTPS*/
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService: /*WS*/
				reqMap.put("ProtocolType", (protocolType == SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTPS)?"COM_HTTPS":"COM_HTTP");
				addr_map.put("URL", url);
				addr_map.put("QueryStr", "");
				addr_map.put("IfKeepAlive", dtaParam.getCnctType() == SystemParameter.DTAPARM_CNCTTYPE_SHORT?"N":"Y");
				reqMap.put((protocolType == SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTPS)?"COM_HTTPS":"COM_HTTP", addr_map);
				break;
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_TCP: //TCP
				reqMap.put("ProtocolType", "COM_TCP");
				
				addr_map.put("IfKeepAlive", dtaParam.getCnctType() == SystemParameter.DTAPARM_CNCTTYPE_SHORT?"N":"Y");
				addr_map.put("URL", "");
				reqMap.put("COM_TCP", addr_map);
				break;
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_MQ:
				reqMap.put("ProtocolType", "COM_MQ");
				addr_map.put("Channel", ResPool.configMap.get(dtaName+"_serverchannel").trim());
				addr_map.put("CCSID", 1208);
				addr_map.put("QmName", ResPool.configMap.get(dtaName+"_qmgr").trim());
				addr_map.put("InQueue", ResPool.configMap.get(dtaName+"_req").toString());
				addr_map.put("OutQueue", ResPool.configMap.get(dtaName+"_rsp").toString());
				addr_map.put("UserName", "");
				addr_map.put("Password", "");
				reqMap.put("COM_MQ", addr_map);
				break;
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_JMS:
				// QmName取自配置项 _ConnectionFactory（连接工厂）
				reqMap.put("ProtocolType", "COM_MQ");
				addr_map.put("Channel", "");
				addr_map.put("CCSID", "");
				addr_map.put("QmName", ResPool.configMap.get(dtaName+"_ConnectionFactory"));
				addr_map.put("InQueue", ResPool.configMap.get(dtaName+"_req").toString());
				addr_map.put("OutQueue", ResPool.configMap.get(dtaName+"_rsp").toString());
				addr_map.put("UserName", "");
				addr_map.put("Password", "");
				reqMap.put("COM_MQ", addr_map);
				break;
			case SystemParameter.DTAPARAM_PROTOCOLTYPE_RABBITMQ:
				// QmName为空，用户名和密码取自配置
				reqMap.put("ProtocolType", "COM_MQ");
				addr_map.put("Channel", "");
				addr_map.put("CCSID", "");
				addr_map.put("QmName", "");
				addr_map.put("InQueue", ResPool.configMap.get(dtaName+"_req"));
				addr_map.put("OutQueue", ResPool.configMap.get(dtaName+"_rsp"));
				addr_map.put("UserName", ResPool.configMap.get(dtaName+"_user"));
				addr_map.put("Password", ResPool.configMap.get(dtaName+"_pwd"));
				reqMap.put("COM_MQ", addr_map);
				break;
			default:
				break;
			}
			// The node name is read again here rather than taken from the field, so this method
			// does not depend on start() for it.
			String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
			List<IPInfo> list = dtaConf.getDtaMchMap().get(machineName).getIpList();
			for (IPInfo info:list) {
				addr_map.put("HostName", info.getIpAddr());
				addr_map.put("Port", String.valueOf(info.getPort()));
				if (protocolType == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService||protocolType == SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTP){
					if(dtaConf.isRegAddSvcName()){
						addr_map.put("URL", "http://"+info.getIpAddr()+":"+info.getPort()+url+"/"+reqMap.get("SvrName"));
					}else{
						addr_map.put("URL", "http://"+info.getIpAddr()+":"+info.getPort()+url);
					}
				}else if(protocolType == SystemParameter.DTAPARAM_PROTOCOLTYPE_HTTPS){
					if(dtaConf.isRegAddSvcName()){
						addr_map.put("URL", "https://"+info.getIpAddr()+":"+info.getPort()+url+"/"+reqMap.get("SvrName"));
					}else{
						addr_map.put("URL", "https://"+info.getIpAddr()+":"+info.getPort()+url);
					}
				}
				IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
				boolean result = distAgent.regSvrAddr(reqMap,dtaName,svcName);
				if(!result){
					new ErrLog().errlog("10000",new Object[]{"向微服务框架注册服务["+svcName+"]失败!"});
					TransLog.getInstance().error("向微服务框架注册服务["+svcName+"]失败!");
				}
			}
		}
	}
	
	/**
	 * 启动实例，并添加监控属性	
	 */
	public DtaInstInfo initAccessPointService() {
		// Takes a record from the type-1 queue and throws BaseException 11240 when none is idle.
		// It then marks the record BUSY and stamps the start time and current thread id, which
		// startInstMons uses to find and stop the thread on timeout.
		DtaInstInfo dtaInfo = getDtaInstInfo(1);

		if (dtaInfo == null) {
			throw new BaseException("11240", dtaName);
		}
		dtaInfo.setBeginTime(System.currentTimeMillis());
		dtaInfo.setDtaInstState(DtaInstInfo.BUSY);
		dtaInfo.setThreadId(Thread.currentThread().getId());
		// Copies the record's instance id and data pool ids into the DtaInfo returned by
		// DtaInfo.getInstance(), which later calls such as registSvc read.
		DtaInfo dtaAlaInfo = DtaInfo.getInstance();
		dtaAlaInfo.setDtaName(dtaName);
		dtaAlaInfo.setInstId(dtaInfo.getInstId());
		dtaAlaInfo.setTpId(dtaInfo.getTpId());
		dtaAlaInfo.setCpId(dtaInfo.getCpId());
		return dtaInfo;
	}
	
	/**
	 * 获取流程对象
	 */
	public ISrcDtaServiceFlow getDtaServiceFlow() {
		return dtaServiceFlow;
	}

	@Override
	public void startInstMons() {
		// Runs on the calling thread until stopInstMons clears the flag. Because the flag is set
		// true here, calling stopInstMons before this starts has no lasting effect.
		Thread.currentThread().setName(dtaName + " moniter thread id is "+Thread.currentThread().getId());
		monsFalg = true;
		DTA refDTA = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaName);
		DtaParam dtaParam = refDTA.getDtaParm();
		// The configured timeout is in seconds and converted to milliseconds, with zero or below
		// falling back to 35 seconds. For example, 20 gives 20000 ms.
		long timeOut = dtaParam.getTimeOut() * 1000; // 设置超时时间
		if(timeOut <= 0){
			timeOut = 35 * 1000;
		}
		while(monsFalg){
			Iterator<DtaInstInfo> instInfoIter = dtaRunInfo.getDtaInstHashMap().values().iterator();  
			while (instInfoIter.hasNext()) {  
				DtaInstInfo instInfo = instInfoIter.next(); 
				// Only records whose state equals 1 are checked, and a service with a positive
				// timeout of its own overrides the DTA timeout.
				if(1 == instInfo.getDtaInstState()){
					long instTimeOut = timeOut;
					if(!StringTool.isNullOrEmpty(instInfo.getSvcName())){
						Service service = (Service)PoolOperate.getResData(dtaName, PoolOperate.DTA, instInfo.getSvcName());
						instTimeOut = (service == null || service.getTimeOut() <= 0)?timeOut:service.getTimeOut() * 1000L;
					}
					long elapsedTime = System.currentTimeMillis() - instInfo.getBeginTime(); 
			    	// Once elapsed time passes the limit, the owning thread is found by id and
			    	// stopped if alive. The record's state is not changed here.
			    	if(instTimeOut < elapsedTime){
			    		Thread thread = findThread(instInfo.getThreadId());
			    		if(null != thread && thread.isAlive()){
			    			thread.stop();
			    		}
				    }
				}
			}  
			// Between sweeps the loop waits up to one timeout period, and a notify from
			// stopInstMons ends the wait early. An interrupt is printed and the loop continues.
			synchronized (monsLock) {
				try {
					monsLock.wait(timeOut);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void stopInstMons() {
		synchronized (monsLock) {
			monsFalg = false;
			monsLock.notify();
		}
	}
	
	/**
	 * Searches from the current thread's group up to the root, returning the first thread with a
	 * matching id or null. At each level the array is 1.2 times activeCount, since that count is
	 * only an estimate; 10 active threads give room for 12. Only the count returned by enumerate()
	 * is scanned.
	 */
	protected Thread findThread(long threadId){
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		while(group != null){
			Thread[] threads = new Thread[((int)(group.activeCount() * 1.2))];	
			int count = group.enumerate(threads, true);
			for (int i = 0; i < count; i++) {
				if(threadId == threads[i].getId()){
					return threads[i];
				}
			}
			group = group.getParent();
		}
		return null;
	}

	/**
	 * Returns null here.
	 */
	public List<CompSDO> callInPoint(List<CompSDO> sdoList) {
		return null;
	}
}
