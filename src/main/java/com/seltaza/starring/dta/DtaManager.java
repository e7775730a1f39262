/*
 * Starts, stops, restarts and reconfigures the adapters (DTAs) assigned to the local machine.
 * Their run state lives in the RuntimePool's DtaRunInfo map and their IDTA beans in dtaAndAlaMap.
 * init() builds tempDtaMap, the adapter names configured for this machine, and start() hands each
 * name to start(name), which fetches the Spring bean and runs startDTA on its own thread. startDTA
 * fills the run record with service and node counters, then initializes and starts the bean;
 * stopDTA runs the termination expression, waits for the message queue to drain and stops the
 * bean. matchAdapter re-reads the configuration and reconciles running adapters and their
 * services, and checkDTAStartStat waits for the asynchronous starts through dtaStartedMap.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.esb.queue.MessageGroup;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.mons.sys.SysInfoManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaNode;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.NodeCountInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.dta.SvcAlias;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.beans.BeansException;

/**
 * 适配器控制者,负责适配器的启动，停止，重启
 * 
 * */
public class DtaManager {
	
	/**
	 * Adapter beans keyed by adapter name. start(name) fills it and startDTA reads the bean from
	 * here, so startDTA needs start(name) to have stored it first; stop(), restart() and
	 * matchAdapter also look adapters up here.
	 */
	public static Map<String,IDTA> dtaAndAlaMap= new HashMap<String,IDTA>();
	/**
	 * Start progress per requested name. start(name) writes an empty string and startDTA's finally
	 * writes the name itself, so an entry whose value equals its key has finished its start
	 * attempt, whether it succeeded or not.
	 */
	public static Map<String,String> dtaStartedMap= new HashMap<String,String>();
	/**
	 * Resource and parameter versions read from LocalInfo by init() and handed to each adapter
	 * bean before it starts.
	 */
	private static String currResVersion = null;
	private static String currParmVersion = null;
	/**
	 * True once init() has run, so start() and startDTA skip re-reading the configuration;
	 * checkDTAStartStat sets it back to false, and matchAdapter calls init() regardless.
	 */
	private static boolean flag;
	private static ESAdmin admin;
	/**
	 * Chooses start()'s policy: while true, only adapters with start type 1 are started and the
	 * rest get a stopped run record; when false, every adapter not already running is started.
	 */
	public static boolean PLATSTART = true;
	/**
	 * Adapter names configured for the local machine, each mapped to the machine name; rebuilt on
	 * every init() call.
	 */
	private static Map<String,Object> tempDtaMap;
	
	/**
	 * 
	 * 初始化本机对应的适配器列表
	 * 
	 */
	private static void init()throws BaseException
	{
		LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		tempDtaMap = new HashMap<String,Object>();
		currResVersion = localInfo.getCurResNewVer();
		currParmVersion = localInfo.getCurParNewVer();
		admin = PoolOperate.getParmPool().getEsadmin();
		String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();

		Map<String, DtaParm> dtaParmMap = admin.getDtaParmMap();
		// An entry is kept only if its key is none of the six reserved task names below, compared
		// ignoring case, and its machine map lists the local machine; for example "battask" is
		// skipped even when it is configured for this machine.
		Iterator<Entry<String, DtaParm>> dtaParmIterator = dtaParmMap.entrySet().iterator();
		while (dtaParmIterator.hasNext()) {
			Entry<String, DtaParm> entry = dtaParmIterator.next();
			//判断是否为DTA
			if(!"AUTOTASK".equalsIgnoreCase(entry.getKey())
    			&& !"AUTOREVS".equalsIgnoreCase(entry.getKey())
    			&& !"BATTASK".equalsIgnoreCase(entry.getKey())
    			&& !"CORETEST".equalsIgnoreCase(entry.getKey())
    			&& !"DBSERV".equalsIgnoreCase(entry.getKey())
    			&& !"DATATASK".equalsIgnoreCase(entry.getKey()))
			{	
				//判断机器名是否匹配
				DtaParm dtaParm = entry.getValue();
				Map<String, DtaMch> dtaMchMap = dtaParm.getDtaMchMap();
				if (dtaMchMap.containsKey(machineName))
				{
					tempDtaMap.put(entry.getKey(), machineName);
				}
			}
			
		}
		// Set last, so if any read above throws, flag stays false and the next start call retries
		// init().
		flag=true;
		
	}
	
	/**
	 * 启动单个DTA方法
	 * */
	public static void start(final String name)
	{
		// The bean is looked up by the adapter name, so each adapter name must also be a Spring
		// bean implementing IDTA. The bean and the "" marker are stored before the thread starts,
		// so startDTA finds the bean and the pending entry is already visible.
		IDTA idta  = (IDTA)SpringUtil.getBean(name);
		dtaAndAlaMap.put(name, idta);
		dtaStartedMap.put(name, "");
		// The start runs on a new thread so the caller returns at once; the finally writes the log
		// buffer to file whether or not startDTA succeeded, and a failure there goes only to the
		// exception stream.
		new Thread(){
			public void run(){
				try{
					startDTA(name);
				}finally{
					try{
						new BaseLog().writeLogToFile();
					}catch(Exception ex){
						ex.printStackTrace(BaseLog.getExpOut());
					}
				}
			}
		}.start();
	}

	
	/**
	 * 启动单个DTA方法
	 * */
	public static void startDTA(String name)
	{
		// Outer try so that every path, including early returns, a failed init() and skipped
		// names, still records completion in dtaStartedMap.
		try{
			
		IDTA idta = null;
		if(!flag)init();
		Map<String,DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
		System.out.println(name);
		// Only names configured for this machine are started, and only when they have no run
		// record or the record is not running, so starting a running adapter again only marks it
		// finished.
		if(tempDtaMap.containsKey(name) && (RuntimePool.getInstance().getDtaInfoHashMap().get(name) == null || RuntimePool.getInstance().getDtaInfoHashMap().get(name).getDta_stat() != DtaRunInfo.DTA_RUN))
		{
			try{
				Map<String, DTA> dtaMap = (Map<String, DTA>)PoolOperate.getResPool(PoolOperate.DTA);
			Map<String, ALA> alaMap  = (Map<String, ALA>)PoolOperate.getResPool(PoolOperate.ALA);
			DtaParm dtaParm=admin.getDtaParmMap().get(name);
			DTA dta = null;
			if ("DTA".equals(dtaParm.getType()))
			{
				// A DTA parameter with no matching DTA resource returns here; the finally still
				// marks the name finished.
				if((dta=dtaMap.get(name))==null)return;
				DtaParam dtaParam = dta.getDtaParm();
				// If startDTA was called without start(name), idta is null and the next line
				// throws into the Throwable handler below.
				idta  = dtaAndAlaMap.get(name);
				idta.setDtaOrAlaName(name);
				idta.setParmVersion(currParmVersion);
				idta.setResVersion(currResVersion);
				// The message queue is set up before the bean starts; the error handler clears it
				// again.
				DRQ.initMsg(name);
				// A fresh run record replaces any earlier one for this name and stays stopped
				// until all counters below are filled.
				DtaRunInfo dtaRunInfo = new DtaRunInfo();
				int type = ((Map<String, DTA>)PoolOperate.getResPool(PoolOperate.DTA)).get(name).getDtaParm().getConsType();
				dtaRunInfo.setDta_type(type);
				dtaRunInfo.setDta_stat(DtaRunInfo.DTA_STOP);
				dtaRunInfoMap.put(name, dtaRunInfo);
				Map<String, ServiceCountInfo> srvInfoHashMap = dtaRunInfo.getSrvInfoHashMap();
				
				// Services in the record that the DTA resource no longer defines are marked state
				// 2; then every service the resource defines gets a new counter with state 1 and
				// type 5, replacing any existing one.
				for(String svcName : srvInfoHashMap.keySet()){
					if(!dta.getSrvHashMap().containsKey(svcName))
						srvInfoHashMap.get(svcName).setState(2);
				}
				for (Iterator<String> it = dta.getSrvHashMap().keySet().iterator(); it.hasNext();) {
					String key = it.next();
					ServiceCountInfo sci = new ServiceCountInfo();
					sci.setState(1);
					sci.setDtaName(name);
    				sci.setServiceName(key);
    				Service service = dta.getSrvHashMap().get(key);
					sci.setSvcDesc(service.getSvcDesc());
					sci.setType(5);
    				srvInfoHashMap.put(key, sci);
				}
				// For consumer type INPOINT, each service alias also gets a counter. An alias with
				// target type 1 points at a service of another DTA and is keyed
				// "dtaName.serviceName", e.g. service Q of DTA B gives "B.Q"; other aliases point
				// at an ALA's service logic and are keyed by the logic's name.
				if(dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT)
				{
					Map<String,SvcAlias> svcAliasMap = dtaParam.getSvcAilasMap();
            		ALA ala = null;
            		for (SvcAlias svcAlias : svcAliasMap.values()) {
            			ServiceCountInfo sci = new ServiceCountInfo();
            			sci.setState(1);
            			sci.setDtaName(name);
            			sci.setType(5);
            			if(svcAlias.getDstType() == 1){
            				DTA cdta = dtaMap.get(svcAlias.getAlaName());
            				Service service=cdta.getSrvHashMap().get(svcAlias.getSvcLogic());
            				String svcName = cdta.getName()+"."+service.getName();
            				sci.setServiceName(svcName);
            				sci.setSvcDesc(service.getSvcDesc());
            				srvInfoHashMap.put(svcName, sci);
            				continue;
            			}
            			else
            				ala = alaMap.get(svcAlias.getAlaName());
            			SvcLogic svcLogic = ala.getSvcLogicHashMap().get(svcAlias.getSvcLogic());
            			if(svcLogic!=null){
            			
            				sci.setServiceName(svcLogic.getName());
            				sci.setSvcDesc(svcLogic.getDesc());
            				srvInfoHashMap.put(svcLogic.getName(), sci);
            			}
            			else{
            				// An alias whose ALA lacks that service logic is logged as error 11273
            				// with the adapter and logic names and gets no counter.
            				new ErrLog().errlog("11273", new Object[] {dtaParam.getName(),svcAlias.getSvcLogic()});
            			}
                    }	
				}
				
				// One node counter per configured DtaNode, keyed by node name.
				Map<String, NodeCountInfo> nodeMap = dtaRunInfo.getNodeHashMap();
				Map<String, DtaNode> map = admin.getDtaParm(name).getDtaNodeMap();
				for (Iterator<Entry<String, DtaNode>> it = map.entrySet().iterator(); it
						.hasNext();) {
					Entry<String, DtaNode> e = it.next();
					DtaNode node = e.getValue();
					NodeCountInfo info = new NodeCountInfo();
					info.setDtaName(name);
					info.setNodeName(node.getName());
					nodeMap.put(node.getName(), info);
				}
				// The state is set to running before init() and start(), so a failure in either is
				// caught below and flips it back to stopped.
				dtaRunInfo.setDta_stat(DtaRunInfo.DTA_RUN);	
				dtaRunInfo.setDta_type(dtaParam.getConsType());
				idta.init();
				
				DtaInfo  dtaInfo=DtaInfo.getInstance();
				// The data pool id goes to the DtaInfo singleton; then start() runs and the
				// init-end expression, if configured, is evaluated against that same data pool.
				dtaInfo.setTpId(idta.getDataPoolId());
				
				System.out.println("DtaManager start by name --- "+name);
				idta.start();
				String evtInitEnd=dtaParam.getEvtInitEnd();
				if(!StringTool.isNullOrEmpty(evtInitEnd)){
					Expr.calc(evtInitEnd,idta.getDataPoolId(),0);
				}
				dtaAndAlaMap.put(name, idta);
				// In the micro-service frame, adapters flagged for registration register their
				// services in one batch after starting.
				if(admin.isMicroSvcFrame()){
					if(dtaParm.isRegSvrFlag()){
						idta.registSvcBat();
					}
				}
			}
			// Reached after a successful DTA start and also for entries of other types, which
			// record a start event without being set up.
			if(admin.isMonsOpen()){
				SysInfoManager.addInfo(name, "启动", "DTA", "Y");
			}
		}catch(Throwable e){
			// Any Throwable, errors included, rolls the start back: error 11200 is logged, the
			// queue is cleared, the run state is set to stopped and the bean is stopped if it was
			// fetched.
			e.printStackTrace();
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("11200", new Object[]{name});
			DRQ.clearMsg(name);
			if (RuntimePool.getInstance().getDtaInfoHashMap().containsKey(name))
				RuntimePool.getInstance().getDtaInfoHashMap().get(name).setDta_stat(DtaRunInfo.DTA_STOP);
			if(idta!=null)
				idta.stop();
			}
		}
		}catch(Exception e){
			e.printStackTrace(BaseLog.getExpOut());
		}
		finally {
			// Written even after failures, so checkDTAStartStat counts this name as finished
			// instead of waiting for its timeout.
			dtaStartedMap.put(name, name);
		}
	}
	
	/**
	 * 启动所有DTA方法
	 * */
	public static void start()throws BaseException
	{
		System.out.println("DtaManager start......");
		// init() runs only on the first call or after checkDTAStartStat has reset the flag.
		if(!flag)init();
		Map<String,DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
		Map<String,DtaParm> dtaMap = (Map<String, DtaParm>) admin.getDtaParmMap();
		Map<String,DTA> mapDta = (Map<String, DTA>)PoolOperate.getResPool(PoolOperate.DTA);
		Iterator<String> iterator = tempDtaMap.keySet().iterator();
		while(iterator.hasNext()){
			String dtaName = iterator.next();
			DtaParm dtaParm=dtaMap.get(dtaName);
			if("DTA".equals(dtaParm.getType())){
				if(PLATSTART){
					if(dtaParm.getStartTyp()==1)
					{
						// Each start(name) returns at once, so adapters start in parallel and this
						// method does not wait for them.
						start(dtaName);
					}else{
						// An adapter not started now gets a stopped run record with its DTA
						// consumer type, but only if none exists, so an earlier record is kept.
						if(!dtaRunInfoMap.containsKey(dtaName)){
							DtaRunInfo dtaRunInfo = new DtaRunInfo();
							int type;
							if ("DTA".equals(dtaMap.get(dtaName).getType()))
								type = mapDta.get(dtaName).getDtaParm().getConsType();
							else
								type = 3;
							dtaRunInfo.setDta_type(type);
			                dtaRunInfo.setDta_stat(DtaRunInfo.DTA_STOP);		
			                dtaRunInfoMap.put(dtaName, dtaRunInfo);
						}
					}
				}else{
					// With PLATSTART false, running adapters are skipped and every other
					// configured one is started regardless of start type.
					if(dtaRunInfoMap.get(dtaName)!=null&&dtaRunInfoMap.get(dtaName).getDta_stat() == DtaRunInfo.DTA_RUN)
							continue;
					else
						start(dtaName);
				}
			}
		}
	}
	public static void restart()throws BaseException
	{
		// Calls restart(name) for each adapter with a bean, one after another on the calling
		// thread.
		Iterator<Map.Entry<String, IDTA>> iterator = dtaAndAlaMap.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String,IDTA> entry = iterator.next();
			restart(entry.getKey());
		}
	}
	
	/**
	 * 重启某一个应用适配器
	 * @param dtaName
	 * @throws BaseException
	 */
	public static void restart(String dtaName)throws BaseException{
		// An unknown name leaves dta null; the resulting exception is caught below and logged as
		// error 11204 like any restart failure.
		IDTA dta = dtaAndAlaMap.get(dtaName);
		
		try{
			dta.restart();
			// The queue is set up again only after the bean's restart returned without an
			// exception.
			DRQ.initMsg(dtaName);
		}catch(BaseException e){
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("11204",new Object[]{dtaName});
		}catch(Exception e){
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("11204",new Object[]{dtaName});
		}
	}
	
	/*根据Dta类型来个关闭Dta 
	 * */
	public static void stopDtaByType(int type)
	{	
		RuntimePool runtimePool = RuntimePool.getInstance();
		Map<String,DtaRunInfo> dtaRunInfoMap = runtimePool.getDtaInfoHashMap();
		
		DtaRunInfo dtaRunInfo = null;
		for(String name : dtaRunInfoMap.keySet()){
			dtaRunInfo = dtaRunInfoMap.get(name);
			// Only running adapters of the given type are stopped. stop(name) works on its own
			// thread, so the loop below polls the run record: up to 10 waits of 100 ms, about one
			// second, after which a still-running adapter only gets a printed warning.
			if ((dtaRunInfo.getDta_type()==type) && (dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_RUN)){
				stop(name);
				// The object is local and never notified, so wait acts as a timed pause; the
				// synchronized block is needed because wait requires holding the monitor.
				Object object = new Object();
				int time = 100;
				
				for(int i = 0;i<10 && (dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_RUN);i++){
					synchronized (object) {
						try {
							object.wait(time);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						continue;
					}
				}
				if(dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_RUN)
					System.out.println("----------请注意，DTA["+name+"]还未停止----------"+type);
			}
		}
	}	
	
	/**
	 * 
	 * 停止所有DTA方法
	 * */
	public static void stop()throws BaseException
	{
		// Each stop(name) runs on its own thread, so all adapters stop in parallel and this
		// returns before any of them has finished.
		Iterator<Map.Entry<String, IDTA>> iterator = dtaAndAlaMap.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String,IDTA> entry = iterator.next();
			stop(entry.getKey());
		}
		
	}
	
	/**
	 * 停止指定DTA方法
	 * @param dtaName 
	 * */
	public static void stop(final String dtaName) throws BaseException
	{
		new Thread() {
			public void run() {
				stopDTA(dtaName);
			}
		}.start();
	}


	
	/**
	 * 停止指定DTA方法
	 * @param dtaName 
	 * */
	public static void stopDTA(String dtaName) 
	{
		// Only adapters with a bean in dtaAndAlaMap can be stopped; any other name prints a
		// message and returns.
		IDTA dta =dtaAndAlaMap.get(dtaName);
		if(dta==null){
			System.err.println("未能停止DTA["+dtaName+"],请确认此DTA是否启动！");
			return ;
		}
		try{
			Map<String,DTA> dtaMap = (Map<String, DTA>)PoolOperate.getResPool(PoolOperate.DTA);
			Object obj = dtaMap.get(dtaName);
			// For a DTA resource, the termination-begin expression, if set, is evaluated against
			// the adapter's data pool before anything is shut down.
			if (obj instanceof DTA)
			{
				DtaParam dtaParam=((DTA)obj).getDtaParm();
				String evtTermBegin=dtaParam.getEvtTermBegin();
				if(!StringTool.isNullOrEmpty(evtTermBegin)){
					Expr.calc(evtTermBegin,dta.getDataPoolId(), 0);
				}
			}else if (obj instanceof ALA)
			{
			}
			// Services are deregistered from the micro-service frame and the queue is drained by
			// isStop before the bean's stop(); the queue is cleared only after that.
			DtaParm dtaParm=admin.getDtaParmMap().get(dtaName);
			if(admin.isMicroSvcFrame()){
				if(dtaParm.isRegSvrFlag()){
					ServiceManage.cancelDta(dtaName);
				}
			}
			isStop(dtaName);
			dta.stop();
			DRQ.clearMsg(dtaName);
			// The run record is set to stopped and every service counter to state 0; if the name
			// has no run record this throws and is logged as error 11204.
			DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
			dtaRunInfo.setDta_stat(DtaRunInfo.DTA_STOP);		
			Iterator<Entry<String,ServiceCountInfo>> iterator=dtaRunInfo.getSrvInfoHashMap().entrySet().iterator();
			while(iterator.hasNext()){
				@SuppressWarnings("rawtypes")
				Map.Entry e=(Map.Entry)iterator.next();
				ServiceCountInfo serviceCountInfo=(ServiceCountInfo) e.getValue();
				serviceCountInfo.setState(0);
			}

			System.out.println("--------------------适配器["+dtaName+"]已停止！--------------------");
			if(admin.isMonsOpen())
			{
				SysInfoManager.addInfo(dtaName, "停止", "DTA", "Y");
			}
		}catch(BaseException e){
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("11204", new Object[]{dtaName});
		}catch(Exception e){
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("11204", new Object[]{dtaName});
		}
	}
	
	/*复寻队列，判断是否可以停止*/
	private static void isStop(String dtaName){
		// A missing queue group means there is nothing to drain, so the method returns at once.
		MessageGroup group = DRQ.getMsgGroup(dtaName);
		if(group ==null){
			System.err.println("不存在的DTA["+dtaName+"]队例，请确认是否此DTA是否已启动");
			return;
		}
		// There is no timeout. This returns only when the group is missing or the request and
		// session counts are zero. It retries every 100 ms.
		while(group.getRequestCount()>0||group.getRequestCount()>0 
				||group.getSessionCount()>0 ){
			System.out.println(dtaName+"---"+group.getRequestCount()+"---"
					+group.getRequestCount()+"---"+group.getSessionCount());
			try{Thread.sleep(100);}catch(Exception e){};
			// The group is read again on each pass, so a group removed elsewhere ends the wait.
			group = DRQ.getMsgGroup(dtaName);
			if(group ==null)
				return;
		}
	}
	
	
	/**
	 * 
	 * 动态DTA匹配
	 * @throws BeansException 
	 * @throws IllegalAccessException 
	 * @throws IllegalArgumentException 
	 * @throws InvocationTargetException 
	 * @throws NoSuchMethodException 
	 * @throws SecurityException 
	 * 
	 */
	public static void matchAdapter() throws BeansException, IllegalAccessException, IllegalArgumentException, InvocationTargetException, NoSuchMethodException, SecurityException
	{
		System.out.println("DTAManager matchAdapter!");
		// init() always runs here, so tempDtaMap, the versions and admin reflect the latest
		// configuration before reconciling.
		init();
		Map<String,DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
		Map<String,DtaParm> dtaMap = (Map<String, DtaParm>) admin.getDtaParmMap();
		// First pass: adapters that have a run record and a bean but are no longer configured for
		// this machine are stopped directly through the bean, without stopDTA's drain wait or
		// deregistration, and dropped from both maps. Records without a bean stay.
		Iterator<String> iterator = dtaRunInfoMap.keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			if(!tempDtaMap.containsKey(key)){
				if (dtaAndAlaMap.containsKey(key)){
					IDTA idta=dtaAndAlaMap.get(key);
					idta.stop();
					dtaAndAlaMap.remove(key);
					dtaRunInfoMap.remove(key);
				}
			} 
		}
		
		
		// Second pass over every configured adapter: new ones are started, and existing ones with
		// a bean get their service registrations reconciled.
		Iterator<String> it = tempDtaMap.keySet().iterator();
		Map<String,DTA> mapDta = (Map<String, DTA>)PoolOperate.getResPool(PoolOperate.DTA);
		// addSvc and delSvc collect, per DES-type DTA, the services added or removed earlier in
		// this pass; a linked INPOINT DTA processed later reuses these lists instead of diffing.
		Map<String,List<String>> addSvc = new HashMap<String,List<String>>();
		Map<String,List<String>> delSvc = new HashMap<String,List<String>>();
		while(it.hasNext()){
    		String key = it.next();
    		// A name with no run record first gets a stopped one; "DTA" entries without a DTA
    		// resource are skipped, and other types take type 3.
    		if(!dtaRunInfoMap.containsKey(key)){
    			DtaRunInfo dtaRunInfo = new DtaRunInfo();
    			int type;
    			if ("DTA".equals(dtaMap.get(key).getType()))
    			{
    				if(mapDta.get(key)==null)
    					continue;
    				type = mapDta.get(key).getDtaParm().getConsType();
    			}
    			else
    				type = 3;
                dtaRunInfo.setDta_type(type);
                dtaRunInfo.setDta_stat(DtaRunInfo.DTA_STOP);		
                dtaRunInfoMap.put(key, dtaRunInfo);
                // Type 3 entries are started by invoking the bean's public no-argument start
                // method through reflection, on this thread; others go through start(key) on a new
                // thread.
                if(type==3)
                {
                	SpringUtil.getBean(key).getClass().getMethod("start").invoke(
                			SpringUtil.getBean(key) );
                }
                else
                	start(key);
    		}
    			else if(dtaAndAlaMap.get(key) != null){
    			// Only names with both a run record and a bean reach here; a name with a record
    			// but no bean, such as the stopped placeholder from start(), is not reconciled.
    			DtaParm dtaParm = admin.getDtaParmMap().get(key);
        		if("DTA".equals(dtaParm.getType())){
            		DtaParam dtaParam = mapDta.get(key).getDtaParm();
            		// INPOINT adapters expose services of linked DTAs and ALAs, possibly under
            		// external codes; the services to cancel and register are collected first and
            		// applied after the loops.
            		if(dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT){
            			List<String> addSvcList = new ArrayList<String>();
            			List<String> delSvcList = new ArrayList<String>();
            			// Maps each alias target to its external code: "alaName.svcLogic" for
            			// type-1 DTA targets, the logic name alone otherwise; e.g. alias "X01" to
            			// service Q of DTA B gives "B.Q" → "X01".
            			Map<String,String> svcCodeMap = new HashMap<String,String>();
            			for(String extCode : dtaParam.getSvcAilasMap().keySet()){
            				SvcAlias svcAlias = dtaParam.getSvcAilasMap().get(extCode);
            				if(svcAlias.getDstType()==1)
            					svcCodeMap.put(svcAlias.getAlaName()+"."+svcAlias.getSvcLogic(), extCode);
            				else
            					svcCodeMap.put(svcAlias.getSvcLogic(), extCode);
            			}
            			// For each linked DTA, additions come from addSvc if that DTA recorded any
            			// in this pass; otherwise they are the services its resource defines but
            			// its run record lacks.
            			for(String dtaName : dtaParam.getDtaNexusList()){
            				DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(dtaName);
    	    				Map<String, ServiceCountInfo> srvInfoHashMap = dtaRunInfo.getSrvInfoHashMap();
    	    				Iterator<String> iteratorRun = srvInfoHashMap.keySet().iterator();
    	    				Map<String, Service> dtaSvcMap =mapDta.get(dtaName).getSrvHashMap(); 
    	    				if (addSvc.containsKey(dtaName))
    	    				{
    	    					for (String keyRun : addSvc.get(dtaName)){
    	    						String acceSvc=null;
    	    						// A service with an external code is registered under that
    	    						// code and gets a counter "dtaName.service", owned by this
    	    						// adapter, in the linked DTA's service table; without a code
    	    						// it is registered as "dtaName.service", e.g. "B.Q".
    	    						String extSvrName=svcCodeMap.get(dtaName+"."+keyRun);
    	    						if(StringTool.isNullOrEmpty(extSvrName))
    	    							acceSvc=dtaName+"."+keyRun;
    	    						else{
    	    							acceSvc=extSvrName;
    	    							ServiceCountInfo sci = new ServiceCountInfo();
    	        						sci.setState(1);
    	        						sci.setDtaName(key);
    	        						sci.setServiceName(dtaName+"."+keyRun);
    	        						sci.setSvcDesc(dtaSvcMap.get(keyRun).getSvcDesc());
    	        						sci.setType(5);
    	        						srvInfoHashMap.put(dtaName+"."+keyRun, sci);
    	    						}
    	    						addSvcList.add(acceSvc);
        						}
        					}
        					else{
        						for (Iterator<String> iteratorSvc = dtaSvcMap.keySet().iterator(); iteratorSvc.hasNext();) {
            						String keyRun = iteratorSvc.next();
            						if(!srvInfoHashMap.containsKey(keyRun)){
            							String acceSvc=null;
    	    							String extSvrName=svcCodeMap.get(dtaName+"."+keyRun);
    	    							if(StringTool.isNullOrEmpty(extSvrName))
    	    								acceSvc=dtaName+"."+keyRun;
    	    							else{
    	    								acceSvc=extSvrName;
    	    								ServiceCountInfo sci = new ServiceCountInfo();
    	            						sci.setState(1);
    	            						sci.setDtaName(key);
    	            						sci.setServiceName(dtaName+"."+keyRun);
    	            						sci.setSvcDesc(dtaSvcMap.get(keyRun).getSvcDesc());
    	            						sci.setType(5);
    	            						srvInfoHashMap.put(dtaName+"."+keyRun, sci);
    	    							}
    	    							addSvcList.add(acceSvc);
            						}
            					}
        					}
        					// Removals mirror additions: from delSvc if recorded, otherwise
        					// counters the linked resource no longer defines. With an external
        					// code, counter "dtaName.service" is marked state 2 and the code is
        					// cancelled; without one, "dtaName.service" is cancelled.
        					if(delSvc.containsKey(dtaName)){
        						for (String keyRun : delSvc.get(dtaName)){
        							String extSvrName=svcCodeMap.get(dtaName+"."+keyRun);
        							if(StringTool.isNullOrEmpty(extSvrName)){
        								keyRun=dtaName+"."+keyRun;
        							}
        							else{
            							srvInfoHashMap.get(dtaName+"."+keyRun).setState(2);
            							keyRun=extSvrName;
        							}
            						delSvcList.add(keyRun);
        						}
        					}
        					else{
        						while(iteratorRun.hasNext()){
        							String keyRun = iteratorRun.next();
        							if(!dtaSvcMap.containsKey(keyRun)){
        								String acceSvc=null;
        								String extSvrName=svcCodeMap.get(dtaName+"."+keyRun);
        								if(StringTool.isNullOrEmpty(extSvrName))
        									acceSvc=dtaName+"."+keyRun;
        								else{
        									acceSvc=extSvrName;
                							srvInfoHashMap.get(dtaName+"."+keyRun).setState(2);
        								}
        								
        								delSvcList.add(acceSvc);
        							}
        						}
        					}
        				}
            			// Linked ALAs without a run record are skipped. A counter with reference
            			// type 2 is reset to 0 and its external code, or else its own key, is
            			// cancelled; type 3 is reset and registered, under its external code with
            			// a new counter copying the description when one exists.
            			for(String alaName : dtaParam.getAlaNexusList()){
            				if(dtaRunInfoMap.get(alaName)==null)
            					continue;
	    				Map<String, ServiceCountInfo> srvInfoHashMap = dtaRunInfoMap.get(alaName).getSrvInfoHashMap();
						for (String keyRun : srvInfoHashMap.keySet()) {
							if(srvInfoHashMap.get(keyRun).getRefType() == 2){
								srvInfoHashMap.get(keyRun).setRefType(0);
								String extSvrName=svcCodeMap.get(keyRun);
								if(!StringTool.isNullOrEmpty(extSvrName))
									delSvcList.add(extSvrName);
								else
									delSvcList.add(keyRun);
							}
							if(srvInfoHashMap.get(keyRun).getRefType() == 3){
								srvInfoHashMap.get(keyRun).setRefType(0);
								String extSvrName=svcCodeMap.get(keyRun);
								if(!StringTool.isNullOrEmpty(extSvrName)){
									String svcDesc=srvInfoHashMap.get(keyRun).getSvcDesc();
									keyRun=extSvrName;
									ServiceCountInfo sci = new ServiceCountInfo();
									sci.setState(1);
									sci.setDtaName(key);
									sci.setServiceName(keyRun);
									sci.setSvcDesc(svcDesc);
									sci.setType(5);
									srvInfoHashMap.put(keyRun, sci);
								}
								addSvcList.add(keyRun);
							}
						}
		    				
        				}
        				
        				// Cancellations are applied before registrations, all under this adapter's
        				// name; the bean is fetched from Spring for each registration and given
        				// its name first.
        				for (String keyRun:delSvcList){
        					ServiceManage.cancelSvr(key, keyRun);
        				}
        				for (String keyRun:addSvcList){
            				IDTA idta =(IDTA)SpringUtil.getBean(key);
            				idta.setDtaOrAlaName(key);
							idta.registSvc(keyRun);
        				}
        			}
            		else{
            			
            			   			
            			// For other consumer types, a ClientDTA's thread pool maximum is raised to
            			// the configured maximum instances for this machine when that is larger,
            			// and never lowered; e.g. running 10 and configured 20 gives 20,
            			// configured 5 keeps 10.
            			if (dtaAndAlaMap.get(key) instanceof ClientDTA)
            			{
            				ClientDTA targetDta = (ClientDTA)dtaAndAlaMap.get(key);
            				int runningMaxNum =targetDta.getThreadPool().getMaximumPoolSize();
            				int configMaxNum = dtaParm.getDtaMchMap().get(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName()).getMaxInst();
            				if (configMaxNum > runningMaxNum)
            				{
            					targetDta.getThreadPool().setMaximumPoolSize(configMaxNum);
            				}	
            			}
            			// Counters whose service the resource dropped are marked state 2 and
            			// cancelled; for DES adapters the name is also recorded in delSvc for
            			// linked INPOINT adapters.
            			DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(key);
        				Map<String, ServiceCountInfo> srvInfoHashMap = dtaRunInfo.getSrvInfoHashMap();
        				Iterator<String> iteratorRun = srvInfoHashMap.keySet().iterator();
        				Map<String, Service> dtaSvcMap =mapDta.get(key).getSrvHashMap(); 
        				while(iteratorRun.hasNext()){
        					String keyRun = iteratorRun.next();
        					if(!dtaSvcMap.containsKey(keyRun)){
        						ServiceCountInfo sci = srvInfoHashMap.get(keyRun);
        						sci.setState(2);
        						srvInfoHashMap.put(keyRun, sci);
        						ServiceManage.cancelSvr(key, keyRun);
        						if(dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_DES){
        							if(delSvc.get(key)!=null)
        								delSvc.get(key).add(keyRun);
        							else{
        								List<String> list = new ArrayList<String>();
        								list.add(keyRun);
        								delSvc.put(key, list);
        							}
        						}
        					}
        				}
        				// Services new in the resource get a counter with state 1 and type 5 and
        				// are registered through the bean; DES adapters also record them in
        				// addSvc.
        				for (Iterator<String> iteratorSvc = dtaSvcMap.keySet().iterator(); iteratorSvc.hasNext();) {
    						String keySvc = iteratorSvc.next();
    						if(!srvInfoHashMap.containsKey(keySvc)){
    							ServiceCountInfo sci = new ServiceCountInfo();
        						sci.setState(1);
        						sci.setDtaName(key);
        						sci.setServiceName(keySvc);
        						Service service = dtaSvcMap.get(keySvc);
        						sci.setSvcDesc(service.getSvcDesc());
        						sci.setType(5);
        						srvInfoHashMap.put(keySvc, sci);
        						
        						IDTA idta =(IDTA)SpringUtil.getBean(key);
        						idta.setDtaOrAlaName(key);
        						idta.registSvc(keySvc);
        						if(dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_DES){
        							if(addSvc.get(key)!=null)
        								addSvc.get(key).add(keySvc);
        							else{
        								List<String> list = new ArrayList<String>();
        								list.add(keySvc);
        								addSvc.put(key, list);
        							}
        						}
    						}
    					}    			
            		}
        			 
        		}
        		
    		}
    	}
    	
    	System.out.println("tempDtaMap num --- "+tempDtaMap.size());
    }
	
	
	/*处理完后将DTA状态设置为不可用(类型3除外)*/
	public static void setDtaState(){
		Map<String,DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
    	for(Iterator<Entry<String,DtaRunInfo>> iterator = map.entrySet().iterator() ; iterator.hasNext();){
    		Entry<String,DtaRunInfo> e = iterator.next();
    		DtaRunInfo dtaRunInfo = e.getValue();
    		if(dtaRunInfo.getDta_type()!=DtaRunInfo.ALA)
    			dtaRunInfo.setDta_stat(DtaRunInfo.DTA_STOP);
    	}
	}

	public static void setPLATSTART(boolean pLATSTART) {
		PLATSTART = pLATSTART;
	}
	
	public static Map<String, String> getDtaStartedMap() {
		return dtaStartedMap;
	}

	public static void setDtaStartedMap(Map<String, String> dtaStartedMap) {
		// Replaces the map that start, startDTA and checkDTAStartStat all reach through this
		// static field.
		DtaManager.dtaStartedMap = dtaStartedMap;
	}

	/*逐个等待DTA启动完成或超时，全部检查完后重置初始化标志*/
	public static boolean checkDTAStartStat(){
		// "DtaChkTime" gives the per-adapter wait in milliseconds, since it is compared with
		// currentTimeMillis; it defaults to 30000 when absent or empty, and a non-numeric value
		// makes Long.parseLong throw.
		String dtaChkTime = ResPool.configMap.get("DtaChkTime");
		Iterator<Entry<String,String>> iterator = dtaStartedMap.entrySet().iterator();
		int recNum = 0;
		long chkTime = 30*1000;
		if(dtaChkTime != null && !dtaChkTime.equals(""))
			chkTime = Long.parseLong(dtaChkTime);
		while(iterator.hasNext()){
			// The local flag shadows the static field; the static one is reset below by its
			// class-qualified name.
			boolean flag=true;
			// The timeout clock restarts for each entry, so the total wait can reach the entry
			// count times chkTime; e.g. 3 pending adapters at the default can take up to 90
			// seconds.
			long time = System.currentTimeMillis();
			Entry<String,String> e = iterator.next();
			while(flag){
				String key = e.getKey();
				String value = e.getValue();
				long dstTime = System.currentTimeMillis();
				if(dstTime>=time+chkTime){
					System.out.println("-------------------- DTA[" + key + "]检查启动状态超时，请确认其状态 --------------------");
					new ErrLog().errlog("10000", new Object[]{"DTA[" + key + "]检查启动状态超时，请确认其状态 "});
					recNum = recNum+ 1;
					flag=false;
					break;
				}
				// The entry's value is read again on each pass and matches the key once startDTA's
				// finally has stored the name, e.g. "" becomes "ABC" for key "ABC".
				if(key.equals(value)){
					recNum = recNum+ 1;
					break;
				}
				StarringSeq.sleep(20);
			}
		}
		// Each entry adds one to recNum whether it finished or timed out; once all are counted the
		// static flag is cleared, so the next start re-reads the configuration through init().
		if(recNum == dtaStartedMap.size()){
			DtaManager.flag=false;
		}
		 
		// The result is true in every case; timeouts are reported only on the console and as error
		// 10000.
		return true;
		
	}
}
