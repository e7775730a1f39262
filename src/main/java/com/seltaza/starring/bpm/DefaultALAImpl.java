/*
 * Runs one named asynchronous processing unit: it loads its configuration from the parameter and
 * resource pools, keeps per-instance and per-service runtime records in the shared runtime pool,
 * and drives message scanner threads. The no-argument init() fills the fields that start() depends
 * on. start() then builds idle instance lists per priority, reconciles service counters against
 * the configured service logic, initialises the message group and its queue snapshot, and launches
 * scanners. stop() waits for queued work to drain, marks instances stopped, releases the scanner
 * threads from the message group and clears it. The shared state across these calls is dtaRunInfo,
 * which is also stored in the runtime pool under the name; the registration methods publish
 * running services through the "distAgent" bean, and a monitor loop stops instance threads that
 * overrun a timeout.
 */
package com.seltaza.starring.bpm;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.esb.queue.MessageGroup;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.mons.sys.SysInfoManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.scanner.IScanner;
import com.seltaza.starring.struct.admin.AlaParm;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.admin.PrioMch;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.comm.DtaSyncInfo;
import com.seltaza.starring.struct.comm.NodeSyncInfo;
import com.seltaza.starring.struct.comm.SvcSyncInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.QueueStateInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.task.TaskExecutor;

/**
 * 默认处理类。 异步处理上送的请求数据
 */
public class DefaultALAImpl extends BaseBean implements Runnable, IALA {
	
	/**
	 * Key used by init() to look up the executor config, the resource entry and the runtime
	 * record, and by the message group calls, so it must be set before start().
	 */
	private String alaName;
	
	/**
	 * 消息扫描器列表
	 */
	private ArrayList<IScanner> msgScannerList;
	
	/**
	 * 存放异步处理实例对象 key实例ID
	 */
    private Map<String, IALAInst> instMap = new ConcurrentHashMap<String, IALAInst>();
    
    /**
     * 线程池
     */
    private TaskExecutor taskExecutor;
    
    /**
     * 平台/业务资源版本号
     */
    private String resVersion;
    
    /**
     * 参数版本号
     */
    private String parVersion;
    
    /**
     * tpid
     */
	private String tpid;
	
	/**
	 * ALA业务参数
	 */
    private AlaParam alaParam;
    
    /**
     * ALA配置参数
     */
    private AlaParm alaParm;
    
    /**
     * 本机名称
     */
    private String machName;
    
    /**
     * 执行器资源
     */
    private DtaParm dtaParm;
    
    /**
     * 执行器本机配置
     */
    private DtaMch dtaMch;
    
    /**
     * 管理配置参数
     */
    private ESAdmin  admin;
    
    /**
     * 运行态
     */
	DtaRunInfo dtaRunInfo;
	
	/**
	 * Per-machine priority layout; when present, start() spreads instances over five priority
	 * levels instead of putting them all at level 1.
	 */
	private PrioMch prioMch;
	
	public String getAlaName() {
		return alaName;
	}

	public void setAlaName(String alaName) {
		this.alaName = alaName;
	}
	
	public String getMachName() {
		return machName;
	}

	public void setMachName(String machName) {
		this.machName = machName;
	}

	public ArrayList getMsgScannerList() {
		return msgScannerList;
	}

	public void setMsgScannerList(ArrayList msgScannerList) {
		this.msgScannerList = msgScannerList;
	}

	public DefaultALAImpl() {

	}
	
	/**
	 * 初始化ALA信息参数
     * @param resVersion 资源版本号
	 * @param parVersion 参数版本号
     * @param machName 本机名称
     * @param alaParam ALA业务参数
     * @param alaParm ALA配置参数
	 */
    public DefaultALAImpl(String resVersion, String parVersion, String machName, AlaParam alaParam,
			AlaParm alaParm) {
		this.resVersion = resVersion;
		this.parVersion = parVersion;
		this.machName = machName;
		this.alaParam = alaParam;
		this.alaParm = alaParm;
	}

	/**
	 * Sets the same five fields as the five-argument constructor and leaves dtaParm and dtaMch as
	 * they were.
	 */
	public void init(String resVersion, String parVersion, String machName, AlaParam alaParam,AlaParm alaParm) {
		this.resVersion = resVersion;
		this.parVersion = parVersion;
		this.machName = machName;
		this.alaParam = alaParam;
		this.alaParm = alaParm;
	}

	/**
	 * Sets the executor resource and machine config instead of the machine name and config
	 * parameters; start(String) reads dtaMch and passes dtaParm to initSvcHashMap.
	 */
	public void init(String resVersion, String parVersion, AlaParam alaParam, DtaParm dtaParm, DtaMch dtaMch) {
		this.resVersion = resVersion;
		this.parVersion = parVersion;
		this.alaParam = alaParam;
		this.dtaParm = dtaParm;
		this.dtaMch = dtaMch;
	}
    
	/**
	 * 初始化执行逻辑
	 * @param epid 
	 */
	public void init(String epid) {
		// The init expression is evaluated against the caller's epid with index 0; a null or empty
		// expression is skipped.
		String alaInit=alaParam.getAlaInit();
		if (!StringTool.isNullOrEmpty(alaInit)) {
			Expr.calc(alaInit,epid,0);	
		}	
	}
	
	/**
	 * 启动ALA
	 */
	public void start(String epid) {
		// Reuses the existing runtime record for the name if one exists, so a restart keeps the
		// same instance and service maps; otherwise a new record of type ALA is created and
		// registered.
		Map<String, DtaRunInfo> dtaRunInfoMap = runtimePool
				.getDtaInfoHashMap();
		String alaName = alaParam.getName();
		dtaRunInfo = dtaRunInfoMap.get(alaName);
		if (null == dtaRunInfo) {
			dtaRunInfo = new DtaRunInfo();
			dtaRunInfo.setDta_type(DtaRunInfo.ALA);
			dtaRunInfoMap.put(alaName, dtaRunInfo);
		}
		Map map = dtaRunInfo.getDtaInstHashMap();
		DtaInstInfo instInfo = null;
		int instNum = dtaMch.getInstNum();
		// Instance ids run from 1 to instNum as Long keys; with instNum 3, keys 1, 2 and 3 are
		// created or reset to FREE, and any higher keys left from an earlier run are not touched.
		for (Long i = 1L; i <= instNum; i++) {
			instInfo = (DtaInstInfo) map.get(i);
			if (null == instInfo) {
				instInfo = new DtaInstInfo();
				map.put(i, instInfo);
			}
			instInfo.setInstId(i);
			instInfo.setDtaName(alaName);
			instInfo.setDtaInstState(DtaInstInfo.FREE);
			instInfo.setType(1);
		}

		// The message group is initialised before initDRQData(), which reads its counts.
		DRQ.initMsg(alaName);
		 // 初始化消息缓冲池状态
        initDRQData();
       // 初始化服务批量登记
        initSvcHashMap(dtaParm);
		 // 修改ALA运行状态
		dtaRunInfo.setDta_stat(DtaRunInfo.DTA_RUN);
	
		// Evaluated after the state is set to DTA_RUN, so the expression runs against a unit
		// already marked as running.
		String alaInit=alaParam.getAlaInit();
		if (!StringTool.isNullOrEmpty(alaInit)) {
			Expr.calc(alaInit,epid,0);	
		}	
		
		System.out.println("ALA["+alaParam.getName()+"|"+alaParam.getAlaDesc()+"]启动成功！");
		
		// The start event is recorded for monitoring only when the admin config has monitoring
		// switched on.
		ESAdmin esadmin=PoolOperate.getParmPool().getEsadmin();
		if(esadmin.isMonsOpen()){
			  // 添加运行时信息到监控缓冲池
			SysInfoManager.addInfo(alaName, "启动", "ALA", "Y");
		}
	
	}
	
	/**
	 * Creates the service state map if absent, then adds each configured service with a count of
	 * 0; names already present keep their current value, and nothing is added when the config has
	 * no service map.
	 */
	public void initSvcHashMap(DtaParm dtaConf){
		 System.out.println("initSvcHashMap....");
		 
		// 初始化服务状态
		Map<String, Integer> svcInfoMap = dtaRunInfo.getSvcHashMap();
		if (null == svcInfoMap) {
			svcInfoMap = new ConcurrentHashMap<String, Integer>();
			dtaRunInfo.setSvcHashMap(svcInfoMap);
		}
	
		Map<String,Integer> svcInstMap=dtaConf.getSvcInstMap();
		if(svcInstMap==null){
			return;
		}
		for (String svcName : svcInstMap.keySet()) {
			System.out.println(alaParam.getName()+"svcName:"+svcName);
			if (svcInfoMap.containsKey(svcName)) {
				continue;
			}
			svcInfoMap.put(svcName, 0);
		}
	}
	
	
	/**
	 * 判断停止的ALA所有实例是否都已经停止
	 */
	public void isStop() {
		// Nothing notifies this local object, so wait(100) acts as a 100 ms sleep. The method
		// loops until the group's request and session counts reach zero.
		Object object = new Object();
		int time = 100;
		MessageGroup group =DRQ.getMsgGroup(alaParam.getName());
		while (group.getRequestCount() > 0 || group.getRequestCount() > 0||group.getSessionCount()>0) {
			synchronized (object) {
				try {
					object.wait(time);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		// After the queues drain, each BUSY instance gets up to ten more 100 ms waits; one that is
		// still BUSY after that is only reported, not interrupted.
		Map<Long, DtaInstInfo> map = dtaRunInfo.getDtaInstHashMap();
		for (DtaInstInfo instInfo : map.values()) {
			if (instInfo.getDtaInstState() != DtaInstInfo.BUSY) {
				continue;
			}
			// The counter rises once per wait while the instance stays BUSY and the loop breaks as
			// soon as the state changes, so ten waits give the roughly 1000 ms named in the
			// warning.
			int i = 0;
			while (i < 10) {
				synchronized (object) {
					try {
						object.wait(time);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (instInfo.getDtaInstState() == DtaInstInfo.BUSY) {
						i++;
						continue;
					}
				}
				break;
			}
			if (instInfo.getDtaInstState() == DtaInstInfo.BUSY) {
				System.out.println("* * * 请注意，ALA["
						+ alaName + "].INST[" + instInfo.getInstId()+"]"+"SVC["+instInfo.getSvcName()+"]"
						+ "执行了至少1000ms还未停止！* * * "
						);
			}
		}
	}

	/**
	 * Order matters: term-begin expression, drain wait, instances set to STOP, unit set to
	 * DTA_STOP, message group cleared, term-end expression, then the monitoring record.
	 */
	public void stop(String epid) {
		String alaName = alaParam.getName();
		String alaTermBegin=alaParam.getAlaTermBegin();
		if (!StringTool.isNullOrEmpty(alaTermBegin)) {
			Expr.calc(alaTermBegin,epid,0);
		}
		isStop();
		Map<Long, DtaInstInfo> map = dtaRunInfo.getDtaInstHashMap();
		for (DtaInstInfo instInfo : map.values()) {
			instInfo.setDtaInstState(DtaInstInfo.STOP);
		}
		dtaRunInfo.setDta_stat(DtaRunInfo.DTA_STOP);
		// 清理消息队列中该ALA的数据
		DRQ.clearMsg(alaName);
		// The same variable is reused to hold the term-end expression.
		alaTermBegin=alaParam.getAlaTermEnd();
		if (!StringTool.isNullOrEmpty(alaTermBegin)) {
			Expr.calc(alaTermBegin,epid,0);
		}
		ESAdmin esadmin=PoolOperate.getParmPool().getEsadmin();
		if(esadmin.isMonsOpen()){
			  // 添加运行时信息到监控缓冲池
			SysInfoManager.addInfo(alaName, "停止", "ALA", "N");
		}
		
	}

	/**
	 * start(epid) finds the runtime record that stop left in the pool and resets its instances to
	 * FREE.
	 */
	public void restart(String epid) {
		this.stop(epid);
		this.start(epid);
	}

	public void listen(String epid) {
		while (isStart(epid, this.alaParam)) {

		}
	
	}

	public void extendPoolSize(AlaParm alaParam) {
		
	}

	public int createInst(int instLabel) {
		return 0;
	}

	public void delInst(int instLabel) {
		
	}

	
	public IALAInst getInst() {
		return null;
	}

	public boolean isStart(String epid, AlaParam alaparam) {
	
		return true;
	}

	public void run() {

	}
	

	//----------------------------------------------------------
	
	/**
	 * 初始化平台数据
	 */
	public void init() {
		// Machine name and current resource and parameter versions come from the platform's local
		// info and are copied into the DtaInfo singleton, with type 2.
		LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		 machName = localInfo.getLocMchName();
		 resVersion = localInfo.getCurResNewVer();
		 parVersion = localInfo.getCurParNewVer();
         DtaInfo dtaInfo = DtaInfo.getInstance();
         dtaInfo.setParVersion(parVersion);
         dtaInfo.setDepVersion(resVersion);
         dtaInfo.setDtaName(alaName);
         dtaInfo.setDtaType(2);
		 admin = PoolOperate.getParmPool()
			.getEsadmin();//管理
		 
		// 取执行器资源
		dtaParm = admin.getDtaParmMap().get(
				alaName);
		// Returns early when there is no executor config for the name, or none for this machine;
		// start() then stops at its dtaRunInfo or dtaMch check.
		if(dtaParm==null){
			return;
		}
		// 取执行器本机配置
		dtaMch = dtaParm.getDtaMchMap().get(
				machName);
		
		if(dtaMch==null){
			return;
		}
		
		// Null when this machine has no priority layout, which selects the single-priority path in
		// start().
		prioMch=dtaParm.getPrioMch(machName);
		
		// 取ALA资源
		Map<String, ALA> alaParamMap = (Map<String, ALA>) PoolOperate
		.getResPool(PoolOperate.ALA);
	    // Assumes the resource pool has an entry for alaName.
	    alaParam = alaParamMap.get(alaName).getAlaParam();
	   
	    //初始化Runtime缓冲池信息
		Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance()
				.getDtaInfoHashMap();
		dtaRunInfo = dtaRunInfoMap.get(alaName);
		if (null == dtaRunInfo) {
			dtaRunInfo = new DtaRunInfo();
			dtaRunInfo.setDta_type(DtaRunInfo.ALA);
			dtaRunInfoMap.put(alaName, dtaRunInfo);
		  }
		

		 // The id requested here is kept in tpid and DtaInfo and is the context in which start()
		 // and stop() evaluate the init and term expressions.
		 tpid = DataPoolManager.requestEpId(2, alaParam.getName());
		 dtaInfo.setTpId(tpid);
	}
	
	/**
	 * 启动ALA
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void start() {
        System.out.println("...."+alaName+"start");
        init();
        // Nothing is started if init() left no runtime record or no machine config.
        if(dtaRunInfo==null){
        	return;
        }
        //开始设置实例数据
        Map map = dtaRunInfo.getDtaInstHashMap();
		DtaInstInfo instInfo = null;
		if(null == dtaMch){
			return;
		}
		int instNum = dtaMch.getInstNum();
		// Idle lists are prepared for instNum instances before any instance id is added to them.
		dtaRunInfo.initIdleDtaInstList(instNum);
		
		boolean prioInsts[]=null;
		
		// Without a priority layout every instance gets priority 1 and joins the priority-1 idle
		// list.
		if(prioMch==null){
			for (Long i = 1L; i <= instNum; i++) {
				instInfo = (DtaInstInfo) map.get(i);
				if (null == instInfo) {
					instInfo = new DtaInstInfo();
					map.put(i, instInfo);
				}
				instInfo.setInstId(i);
				instInfo.setDtaName(alaName);
				instInfo.setDtaInstState(DtaInstInfo.FREE);
				instInfo.setType(1);
				instInfo.setPrio(1);
				//将实例的空闲状态放入空闲实例队列中
				dtaRunInfo.addIdleDtaInstID(1, i);
			}
		}else{
			// Entry k records whether priority k+1 received at least one instance; for example,
			// numbers {"1","2"} for level 1 and none for level 3 give true at index 0 and false at
			// index 2.
			prioInsts=new boolean[5];
			prioInsts[0]=addIdleDtaInst(prioMch.getInstNo1(), map, 1);
			prioInsts[1]=addIdleDtaInst(prioMch.getInstNo2(), map, 2);
			prioInsts[2]=addIdleDtaInst(prioMch.getInstNo3(), map, 3);
			prioInsts[3]=addIdleDtaInst(prioMch.getInstNo4(), map, 4);
			prioInsts[4]=addIdleDtaInst(prioMch.getInstNo5(), map, 5);
		}
		
		//设置服务数据
		map =  dtaRunInfo.getSrvInfoHashMap();
		if (null == map) {
			map = new ConcurrentHashMap<String, ServiceCountInfo>();
			dtaRunInfo.setSrvInfoHashMap(map);
		}
		
		Map<String, ALA> alaParamMap = (Map<String, ALA>) PoolOperate
		.getResPool(PoolOperate.ALA);
		ALA ala = alaParamMap.get(alaName);
		ConcurrentHashMap<String, SvcLogic> svcLogicMap = ala
				.getSvcLogicHashMap();
		ServiceCountInfo svcInfo = null;
		String svcName = null;
		boolean refresh = false;
		// On such a refresh, services that are new since the last start get refType 3.
		if(map.size() > 0){
			refresh = true;
		}
		for (SvcLogic svcLogic : svcLogicMap.values()) {
			svcName = svcLogic.getName();
			svcInfo = (ServiceCountInfo) map.get(svcName);
			if (null == svcInfo) {
				svcInfo = new ServiceCountInfo();
				svcInfo.setDtaName(alaName);
				svcInfo.setServiceName(svcName);
				svcInfo.setSvcDesc(svcLogic.getDesc());
				svcInfo.setType(7);
				if (refresh) {
					svcInfo.setRefType(3);
				}
				map.put(svcName, svcInfo);
			}
			// State 1 marks a configured service as running; registSvcBat and registSvc register
			// only services in this state.
			svcInfo.setState(1);
		}
		//预防已被删除的服务，仍然还保存在监控中
		if(refresh){
			Iterator<String> iteratorSvc = map.keySet().iterator();
			while(iteratorSvc.hasNext()){
				String keyRun = iteratorSvc.next();
				if(!svcLogicMap.containsKey(keyRun)){
					((ServiceCountInfo)map.get(keyRun)).setRefType(2);
					((ServiceCountInfo)map.get(keyRun)).setState(2);
				}
			}
		}
		
		// 初始化消息缓冲池状态
		DRQ.initMsg(alaName);
		// Must follow DRQ.initMsg so that the message group exists when the counts are read.
		initDRQData();
		
		dtaRunInfo.setDta_stat(DtaRunInfo.DTA_RUN);
		
		//启动消息扫描
		
		if(null != prioInsts){
			// Scanners are paired with priority levels by list order; a scanner starts only if its
			// level received instances, and scanners past the fifth are ignored. With flags
			// {true,false,true,false,false}, the first and third scanners start.
			boolean instBingFlag[]={prioMch.isInstBingFlag1(),
					prioMch.isInstBingFlag2(),
					prioMch.isInstBingFlag3(),
					prioMch.isInstBingFlag4(),
					prioMch.isInstBingFlag5()};
			int i=0;
			for(IScanner scanner : msgScannerList) {
				if(i>=prioInsts.length){
					break;
				}
				if(prioInsts[i]){
					scanner.init(taskExecutor, alaParam, resVersion, parVersion, dtaRunInfo,machName,instBingFlag[i]);
					new Thread((Runnable) scanner).start();
				}
				i++;
			}
		}else{
			// Without a priority layout only the first scanner is started, with its bind flag
			// false.
			IScanner scanner=msgScannerList.get(0);
		    scanner.init(taskExecutor, alaParam, resVersion, parVersion, dtaRunInfo,machName,false);
			new Thread((Runnable) scanner).start();
		}
			String alaInit=alaParam.getAlaInit();
			if (!StringTool.isNullOrEmpty(alaInit)) {
				// The init expression runs after the scanners are started, using the id requested
				// in init().
				Expr.calc(alaInit,tpid,0);	
			}	
			//同步运行态信息
			init(dtaRunInfo,alaName);
			System.out.println("ALA["+alaParam.getName()+"|"+alaParam.getAlaDesc()+"]启动成功！");
			System.out.println("----------ALA["+alaName+"]已启动----------");
		
	}

    /**
     * Parses each entry as a Long instance id, so a non-numeric entry throws
     * NumberFormatException; for {"3","4"} at priority 2, instances 3 and 4 become FREE with
     * priority 2 in the priority-2 idle list and true is returned, while an empty array returns
     * false.
     */
    private boolean addIdleDtaInst(String instNo[], Map map, int prio){
       
    	 DtaInstInfo instInfo = null;
    	 boolean flag=false;
         Long no=1L;
         for(String intstNo:instNo){
        	no=Long.parseLong(intstNo);
     		instInfo = (DtaInstInfo) map.get(no);
     		if (null == instInfo) {
     			instInfo = new DtaInstInfo();
     			map.put(no, instInfo);
     		}
     		instInfo.setInstId(no);
    		instInfo.setDtaName(alaName);
    		instInfo.setDtaInstState(DtaInstInfo.FREE);
    		instInfo.setType(1);
    		instInfo.setPrio(prio);
    		//将实例的空闲状态放入空闲实例队列中
    		dtaRunInfo.addIdleDtaInstID(prio, no);
    		flag=true;
         }
         return flag;
	}

    
	/**
     * 停止ALA
     */
    public void stop() {
		// alaParam is null when init() returned before loading the resource, so there is nothing
		// to stop.
		if(alaParam==null){
			System.out.println("~~~~~~~~~~~~~~~~~~~~~~~~~~~~~未启动:"+alaName);
			return;
		}
		String alaTermBegin=alaParam.getAlaTermBegin();
		if (!StringTool.isNullOrEmpty(alaTermBegin)) {
			Expr.calc(alaTermBegin,tpid,0);
		}
		isStop();
		Map<Long, DtaInstInfo> map = dtaRunInfo.getDtaInstHashMap();
		for (DtaInstInfo instInfo : map.values()) {
			instInfo.setDtaInstState(DtaInstInfo.STOP);
		}
		dtaRunInfo.setDta_stat(DtaRunInfo.DTA_STOP);
		
		// Each scanner that has a thread hands that thread to the message group's popRequest
		// before the group is cleared.
		for(IScanner scanner : msgScannerList) {
		   
			if(null != scanner.getThread()){
				 //获得顺序队列句柄
		         DRQ.getMsgGroup(alaParam.getName()).popRequest(scanner.getThread());
			}
		}
		
		
		// The idle lists are emptied so the next start() rebuilds them through
		// initIdleDtaInstList.
		dtaRunInfo.clearIdleDtaInstID();
		//清理消息队列中该ALA的数据
		DRQ.clearMsg(alaName);
		
		// Every service counter is set to state 0 on stop, apart from 1 for running and 2 for
		// removed as set in start().
		Iterator<Map.Entry<String, ServiceCountInfo>> iterator = dtaRunInfo
				.getSrvInfoHashMap().entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, ServiceCountInfo> e = iterator
					.next();
			ServiceCountInfo serviceCountInfo = e.getValue();
			serviceCountInfo.setState(0);
		}
		
		// The same variable is reused for the term-end expression, evaluated after the message
		// group is cleared.
		alaTermBegin=alaParam.getAlaTermEnd();
		if (!StringTool.isNullOrEmpty(alaTermBegin)) {
			Expr.calc(alaTermBegin,tpid,0);
		}
		ESAdmin admin=PoolOperate.getParmPool().getEsadmin();
		if(admin.isMonsOpen()){
			  // 添加运行时信息到监控缓冲池
			SysInfoManager.addInfo(alaName, "停止", "ALA", "N");
		}
		System.out.println("==========ALA[" + alaName + "]已停止==========");
    }

  
    /**
     * 重新启动ALA
     */
    public void restart() {
        // start() calls init() again, so configuration changes in the pools are picked up on
        // restart.
        this.stop();
        this.start();
    }

    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public void setTaskExecutor(TaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }
	
    
    /**
     * Writes a fresh snapshot of the unit state and its service states into the local machine's
     * node entry, creating that entry from local info if it is missing; each call replaces the
     * previous snapshot for the name.
     */
    private void init(DtaRunInfo dtaRunInfo,String ALAName){
		String localName=null;
		try {
			LocalInfo localInfo= RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
			 localName=localInfo.getLocMchName();
			NodeSyncInfo nodeSyncInfo = RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap().get(localName) ;
			if(null==nodeSyncInfo){
				nodeSyncInfo=new NodeSyncInfo();
				nodeSyncInfo.setMchName(localName);
				nodeSyncInfo.setMchStat(localInfo.getLocMchStat());
				RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap().put(localName, nodeSyncInfo);
			}
			DtaSyncInfo dtaSyncInfo = new DtaSyncInfo();
			dtaSyncInfo.setDtaName(ALAName) ;
			dtaSyncInfo.setDtaStat(dtaRunInfo.getDta_stat()) ;
			ConcurrentHashMap<String,SvcSyncInfo>  serviceStatMap=new ConcurrentHashMap<String,SvcSyncInfo>();
			for(String svckey:dtaRunInfo.getSrvInfoHashMap().keySet()){
			    SvcSyncInfo svcSyncInfo=new SvcSyncInfo();
			    svcSyncInfo.setServiceName(dtaRunInfo.getSrvInfoHashMap().get(svckey).getServiceName());
			    svcSyncInfo.setServiceStat(dtaRunInfo.getSrvInfoHashMap().get(svckey).getState());
			    serviceStatMap.put(svckey, svcSyncInfo);
			}
			dtaSyncInfo.setServiceStatMap(serviceStatMap);
			nodeSyncInfo.getDtaInfoMap().put(ALAName, dtaSyncInfo) ;
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("同步机器名为："+ALAName+" 的本机运行信息失败！");
		}
		System.out.println("同步机器名为："+ALAName+" 的本机运行信息成功！");
	}

	/* （非 Javadoc）
	 * @see com.seltaza.starring.bpm.IALA#registSvcBat()
	 */
	public void registSvcBat() {
		// Returns without registering when there are no services, when the micro-service framework
		// is off, or when the executor's registration flag is false.
		Map<String, ServiceCountInfo> svcInfoMap =  dtaRunInfo.getSrvInfoHashMap();
		if(null == svcInfoMap || svcInfoMap.size() == 0){
			return ;
		}
		
		if (!admin.isMicroSvcFrame() || !dtaParm.isRegSvrFlag()) {
			return ;
		}
		
		// The registration expression runs in the DtaInfo id context before the request is built.
		String regSvrExpr = dtaParm.getRegSvrExpr();
		if(!StringTool.isNullOrEmpty(regSvrExpr)){
			 DtaInfo dtaInfo = DtaInfo.getInstance() ;
		     Expr.calc(regSvrExpr, dtaInfo.getTpId(), 0) ;
		}
		
		HashMap<String, Object> reqMap = new HashMap<String, Object>() ;
		List<Map> svcList = new ArrayList<Map>();
		Map<String, Object> svcMap = null;
		boolean flag = false;
		String svrName = null;
		IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");		
		// Only services in state 1 are listed, each named "<unit>|<service>", for example "A|s1"
		// for unit A and service s1.
		for(String svcName : svcInfoMap.keySet()){
			ServiceCountInfo svcInfo = svcInfoMap.get(svcName);
			if(svcInfo.getState() == 1){
				svcMap = new HashMap<String, Object>();
				svrName = String.format("%s|%s", alaParam.getName(), svcName);
				svcMap.put("SvrName", svrName);
				svcMap.put("Name", svcInfo.getSvcDesc());
				svcMap.put("Version", dtaParm.getVersion());
				svcList.add(svcMap);
				flag = true;
			}
		}
		reqMap.put("Services", svcList);
		MchParm mchParm = RuntimePool.getInstance().getMchParm();

		// The TCP address of this machine is added only when at least one service qualified;
		// otherwise the request carries an empty service list and no protocol fields.
		if(flag){
			HashMap<String, Object> com_tcp = new HashMap<String, Object>();
			reqMap.put("ProtocolType", "COM_TCP");
			reqMap.put("IfKeepAlive", "N");
			reqMap.put("URL", "");
			com_tcp.put("HostName", mchParm.getMchIP());
			com_tcp.put("Port", mchParm.getMchSvrPort());
			reqMap.put("COM_TCP", com_tcp);
		}
		
		distAgent.regMultiSvrAddr(reqMap, alaParam.getName());
	}

	/* （非 Javadoc）
	 * @see com.seltaza.starring.bpm.IALA#cancelSvcBat()
	 */
	public void cancelSvcBat() {
		IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");	
		distAgent.cancelDta(alaParam.getName());
	}

	/* （非 Javadoc）
	 * @see com.seltaza.starring.bpm.IALA#registSvc(java.lang.String)
	 */
	public void registSvc(String svcName) {
		// Reads the runtime record from the pool instead of the field, so it works even if this
		// object's field is stale.
		Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap() ;

		if (!admin.isMicroSvcFrame() || !dtaParm.isRegSvrFlag()) {
			return ;
		}
		String regSvrExpr = dtaParm.getRegSvrExpr();
		if(!StringTool.isNullOrEmpty(regSvrExpr)){
			 DtaInfo dtaInfo = DtaInfo.getInstance() ;
		     Expr.calc(regSvrExpr, dtaInfo.getTpId(), 0) ;
		}
		 
		 DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(alaParam.getName());
		 
		 Map<String,ServiceCountInfo> svcInfoMap = dtaRunInfo.getSrvInfoHashMap();
		 // Fails with code 17005 when the unit has no service map, and with 17004 below when the
		 // service is unknown or not in state 1.
		 if(svcInfoMap == null){
			throw new BaseException("17005", new Object[] { alaParam.getName()});
		 }
		 
		IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");	
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		String svrName = null;
		
		ServiceCountInfo svcInfo = svcInfoMap.get(svcName);
		if(svcInfo != null && svcInfo.getState() == 1){
			svrName = String.format("%s|%s", alaParam.getName(), svcName);
			reqMap.put("SvrName", svrName);
			reqMap.put("Version", dtaParm.getVersion());
			reqMap.put("Name", svcInfo.getSvcDesc());
		} else {
			throw new BaseException("17004", new Object[] { svcName});
		}

		// The address block matches the one built in registSvcBat, but here it is always added
		// because the single service has already been checked.
		MchParm mchParm = RuntimePool.getInstance().getMchParm();
		HashMap<String, Object> com_tcp = new HashMap<String, Object>();
		reqMap.put("ProtocolType", "COM_TCP");
		reqMap.put("IfKeepAlive", "N");
		reqMap.put("URL", "");
		com_tcp.put("HostName", mchParm.getMchIP());
		com_tcp.put("Port", mchParm.getMchSvrPort());
		
		reqMap.put("COM_TCP", com_tcp);
		
		distAgent.regSvrAddr(reqMap, alaParam.getName(), svcName);
	}

	/* （非 Javadoc）
	 * @see com.seltaza.starring.bpm.IALA#cancelSvc(java.lang.String)
	 */
	public void cancelSvc(String svcName) {
		// Cancels one service by unit name and service name through the same agent bean as
		// registration.
		IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");	
		distAgent.cancelService(alaParam.getName(), svcName);
	}

	//--------------------------监控--------------------------------
	/**
	 * 初始化消息缓冲池状态
	 */
	public void initDRQData() {
		// 初始化消息缓冲池状态
		QueueStateInfo req = dtaRunInfo.getReqInfo();
		//获得消息组
		MessageGroup messageGroup=DRQ.getMsgGroup(alaName);
		
		// Without a message group the queue snapshots keep their earlier values.
		if(null==messageGroup){
			System.out.println(alaName+",messageGroup==null");
			return;
		}
		
		// The counts are read at call time, so these snapshots are not updated live; queue types
		// 1, 2 and 3 with suffixes req, rsp and mch tell the request, response and machine
		// snapshots apart.
		req.setPrio1(DRQ.getMsgGroup(
				alaName).getRequestCount((short) 1));
		req.setMessageNum(DRQ.getMsgGroup(
				alaName).getRequestCount());
		req.setQueueName(alaName + "req");
		req.setQueueType(1);

		QueueStateInfo resp = dtaRunInfo.getRspInfo();
		resp.setPrio1(DRQ.getMsgGroup(
				alaName).getRequestCount((short) 1));
		resp.setMessageNum(DRQ.getMsgGroup(
				alaName).getResponseCount());
		resp.setQueueName(alaName + "rsp");
		resp.setQueueType(2);

		QueueStateInfo mach = dtaRunInfo.getMachInfo();
		mach.setPrio1(DRQ.getMsgGroup(
				alaName).getRequestCount((short) 1));
		mach.setMessageNum(DRQ.getMsgGroup(
				alaName).getResponseCount());
		mach.setQueueName(alaName + "mch");
		mach.setQueueType(3);

		
	}

	/*
	*实例监控线程主体
	*/
	private boolean monsFalg;
	/**
	 * Guards the monitor flag and lets stopInstMons wake the sleeping monitor loop before its
	 * timeout ends.
	 */
	private Object monsLock = new Object();
	/**
	 * Runs in the calling thread, which it renames, and loops until stopInstMons clears the flag.
	 */
	public void startInstMons() {
		Thread.currentThread().setName(alaName + " moniter thread id is "
				+ Thread.currentThread().getId());
		monsFalg = true;
		// 获得超时时间
		long timeOut = alaParam.getTimeOut() * 1000;
		if (timeOut <= 0) {
			timeOut = 35000L;
		}

		while (monsFalg) {
			// 第一步：获取该执行器下所有实例
			Iterator<DtaInstInfo> instInfoIter = this.dtaRunInfo.getDtaInstHashMap().values()
					.iterator();
			// 第二步：循环所有实例处理监控过程
			while (instInfoIter.hasNext()) {
				DtaInstInfo instInfo = instInfoIter.next();
				// Only instances whose state equals 1 are checked for overrun.
				if (1 == instInfo.getDtaInstState()) {
					SvcLogic svcLogic = null;
					long instTimeOut = timeOut;
					// A positive service-level timeout overrides the unit timeout; for example, a
					// service timeout of 5 gives 5000 ms, so an instance that started 6000 ms ago
					// is stopped.
					if (!StringTool.isNullOrEmpty(instInfo.getSvcName())) {
						svcLogic = (SvcLogic) PoolOperate.getResData(this.alaName,
								PoolOperate.LOGIC, instInfo.getSvcName());
						instTimeOut = (svcLogic != null && svcLogic.getTimeOut() > 0) ? svcLogic
								.getTimeOut() * 1000 : timeOut;
					}
					long elapsedTime = System.currentTimeMillis()
							- instInfo.getBeginTime();
					// 执行时间超长，需要关闭该实例
					if (instTimeOut < elapsedTime) {
						// 第一步：获取tpId
						DtaInfo dtaInfo = (DtaInfo) GVarContainer.getVar(
								"Dta_Run_Info", instInfo
										.getThreadId());
						CompSDO flowSDO = EPOper.getCompSDO(dtaInfo.getTpId(),
								"__PLAT_FLOW", 0);
						flowSDO.setValue("__ERR_CODE", "10000");
						flowSDO
								.setValue("__ERR_MSG",
										"ALA[" + this.alaName + "]实例[" + instInfo.getInstId()
												+ "]运行超时，强制停止!");
						EPOper.put(dtaInfo.getTpId(),
								"__GDTA_FORMAT[0].__ERR_RET",
								"10000");
						EPOper.put(dtaInfo.getTpId(),
								"__GDTA_FORMAT[0].__ERR_MSG",
										"ALA[" + this.alaName + "]实例[" + instInfo.getInstId()
												+ "]运行超时，强制停止!");
						// The thread is stopped only if it is found and still alive.
						Thread thread = findThread(instInfo.getThreadId());
						if (null != thread && thread.isAlive()) {
							thread.stop();
						}
					}
				}
			}
			// Sleeps for the timeout, or until stopInstMons notifies, and then rechecks the flag.
			synchronized (monsLock) {
				try {
					monsLock.wait(timeOut);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 停止监控线程
	 */
	public void stopInstMons() {
		// Setting the flag and notifying under the same lock wakes a waiting monitor, which then
		// sees the flag cleared and exits.
		synchronized (monsLock) {
			this.monsFalg = false;
			monsLock.notify();
		}
	}
	/**
	 * Searches from the current thread group up through its parents and returns null if no thread
	 * matches the id.
	 */
	private Thread findThread(long threadId) {
		ThreadGroup group = Thread.currentThread().getThreadGroup();
		while (group != null) {
			// activeCount is only an estimate, so the array is sized at 1.2 times that count;
			// enumerate with true also walks subgroups.
			Thread[] threads = new Thread[(int) (group.activeCount() * 1.2)];
			int count = group.enumerate(threads, true);
			for (int i = 0; i < count; i++) {
				if (threadId == threads[i].getId()) {
					return threads[i];
				}
			}
			group = group.getParent();
		}
		return null;
	}
	
	
}
