/*
 * Refreshes one data cache task. doJob runs the cache's SQL and keys each result row by its key
 * item values joined with "|". Without cluster queueing, the rows are placed in DataCacheManager's
 * in-process pool under the task name. With cluster queueing, they are written to a Redis hash
 * whose name alternates between two version suffixes. The TaskRuntime record shared through
 * DataCacheManager holds the running count, the last run date and time, and the finish count. The
 * scheduler reads isPrepared, isRunning, isTimeout and isFinal around doJob, then calls release or
 * queueRelease.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.data.data.DataCacheGetCom;
import com.seltaza.starring.data.data.DataCacheManager;
import com.seltaza.starring.data.data.DataCachePool;
import com.seltaza.starring.data.ibatis.IBaseDos;
import com.seltaza.starring.data.redis.RedisClientTemplate;
import com.seltaza.starring.data.route.IDataSourceRoute;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.DtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.datacache.DataCache;
import com.seltaza.starring.struct.datacache.KeyItem;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.struct.task.AutoTaskInfo;
import com.seltaza.starring.struct.task.TaskRuntime;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据缓存任务执行器类
 */
public class DataCacheJobExecutor implements IJobExecutor{

	/**
	 * Job descriptor; its task info supplies the task name, the data cache key, the cluster flag
	 * and the end date checked by isTimeout.
	 */
	private JobInfo info = null;
	/**
	 * While nonzero, isPrepared holds the job back until nextTime is reached.
	 */
	private int retry = 0;// 重试次数
	private Date nextTime = null;// 下次调度时间
	private boolean isOk = false;// 是否取数据成功
	/**
	 * Once true, isPrepared returns false, so a finished executor is not picked again.
	 */
	private boolean isFinish = false;// 是否执行结束
	private boolean isRunning = false;// 是否运行中
	private DtaServiceFlow flow = null;
	private AutoTaskInfo taskInfo = null;
	/**
	 * Trace log file named after this class, e.g. "DataCacheJobExecutor.log".
	 */
	private static String trcLogName = DataCacheJobExecutor.class.getSimpleName() + ".log";
	/**
	 * @return the taskInfo
	 */
	public AutoTaskInfo getTaskInfo() {
		return taskInfo;
	}

	/**
	 * @param taskInfo
	 *          the taskInfo to set
	 */
	public void setTaskInfo(AutoTaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}

	/**
	 * Counts this executor as running as soon as it is created and stamps the last-run date and
	 * time. release and queueRelease decrement the same counter; doJob counts the finished runs.
	 */
	public DataCacheJobExecutor(JobInfo info) {
		this.info = info;

		flow = (DtaServiceFlow)SpringUtil.getBean("dtaFlow");
		// 正在执行数据任务+1
		TaskRuntime runtime = DataCacheManager.getInstance().getDataTaskRunHashMap().get(info.getTaskInfo().getName());
		if(runtime!=null){
		  //统计任务最后执行时间
		  Date time = new Date();
		  // Date and time come from one Date object, so both strings describe the same instant.
		  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");       
		  String dateY = sdf.format(time);
		  runtime.setLastDate(dateY);
		  SimpleDateFormat sdfm = new SimpleDateFormat("HH:mm:ss");       
		  String dateH = sdfm.format(time);
		  runtime.setLastTime(dateH);
			runtime.getRunningCount().incrementAndGet();
		}
	}

	@Override
	public void doJob() {
		// Sets isRunning before any work starts; if an exception escapes, it stays true and
		// isFinish stays false. Each finished run returns the EP it requested.
		Thread.currentThread().setName("StandardJobExecutor id is : " + Thread.currentThread().getId());
		// Newly created and only read for the trace log text.
		DrqMsgInfo drqInfo = new DrqMsgInfo();
		isOk = false;
		isFinish = false;
		isRunning = true;
		// The route maps the cache's data source alias to the data access object that runs the
		// SQL.
		DataCacheGetCom sqg=(DataCacheGetCom)SpringUtil.getBean("dataCacheGetCom");
		IDataSourceRoute dsRoute=sqg.getDsRoute();
		ResPool resPool = PoolOperate.getCurrVerResPool();
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDtaName("DATATASK");
		// Reserves an EP id for expressions and SDO lookups; each completed path hands it back
		// through restoreEpId.
		String epId = DataPoolManager.requestEpId(2,dtaInfo.getDtaName());
		dtaInfo.setTpId(epId);
		dtaInfo.setParVersion(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurParNewVer());
		dtaInfo.setDepVersion(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurResNewVer());
		// The task logic name must match a DataCache entry in the current resource pool.
		DataCache dc = resPool.getDataCacheHashMap().get(info.getTaskInfo().getTaskLogic());
		IBaseDos baseDos = dsRoute.getBaseDos(dc.getDsAlias());
		//执行初始化表达式
		if(!StringTool.isNullOrEmpty(dc.getInitExpr())){
			Expr.calc(dc.getInitExpr(), epId, 0);
		}
		Sql sql = (Sql)PoolOperate.getResData(PoolOperate.SQL, dc.getSqlName());
		CompSDO inSdo = null;
		// With no input parameter declared, the query runs with a null input SDO.
		if(!StringTool.isNullOrEmpty(sql.getInParm())){
			inSdo = EPOper.getCompSDO(epId,sql.getInParm());
		}
		String outSdo = sql.getOutParm();
		CompSDO[] com1 = baseDos.selectList(dc.getSqlName(), inSdo, outSdo, 1, 1);
		// Local mode builds the cache in this JVM; cluster mode publishes it to Redis.
		if(!info.getTaskInfo().isClusterQueue()){
			DataCachePool dcp = new DataCachePool();
			// Duplicate keys overwrite, so the last row with a given key wins.
			ConcurrentMap<String,CompSDO> map = new ConcurrentHashMap<String,CompSDO>();
			for (int i = 0; i < com1.length; i++) {
				String item = new String();
				for (int j = 0; j < dc.getKeyItemTab().size(); j++) {
					// The separator goes only between items: key items CODE and TYPE with values
					// A01 and 2 give "A01|2".
					if(j<dc.getKeyItemTab().size()-1){
						item+= com1[i].getFieldSDO(dc.getKeyItemTab().get(j).getItemName()).toString()+"|";
					}else{
						item+= com1[i].getFieldSDO(dc.getKeyItemTab().get(j).getItemName()).toString();
					}
				}
				map.put(item, com1[i]);
			}
			Date time = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
			String date = sdf.format(time);
			dcp.setDataCacheHashMap(map);
			dcp.setTime(date);
			// The result is checked only when a check is configured and an error expression is
			// set. A true result marks the pool valid and counts the run; a false result empties
			// the pool and does not count it. With no check or no expression, the run is always
			// valid and counted.
			if(dc.getUpdateTask().isTaskChkRet()){
				if(!StringTool.isNullOrEmpty(dc.getUpdateTask().getTaskErrExpr())){
					if((Boolean)Expr.calc(dc.getUpdateTask().getTaskErrExpr(), epId, 0)){
						dcp.setChk(true);
						//统计任务最后执行时间以及次数
						TaskRuntime tr = DataCacheManager.getInstance().getDataTaskRunHashMap().get(dc.getName());
						Date timeY = new Date();
						SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd");       
						String dateY = sdfc.format(timeY);
						tr.setLastDate(dateY);
						SimpleDateFormat sdfm = new SimpleDateFormat("HH:mm:ss");       
						String dateH = sdfm.format(timeY);
						tr.setLastTime(dateH);
						// The counter is incremented in place; setFinishCount stores the same
						// object back.
						AtomicInteger ac = tr.getFinishCount();
						ac.incrementAndGet();
						tr.setFinishCount(ac);
					}else{
						// The pool is still published below, so a failed check replaces the
						// previous cache with an empty, unchecked one.
						dcp.getDataCacheHashMap().clear();
						dcp.setChk(false);
					}
				}else{
					dcp.setChk(true);
					//统计任务最后执行时间以及次数
					TaskRuntime tr = DataCacheManager.getInstance().getDataTaskRunHashMap().get(dc.getName());
					Date timeY = new Date();
					SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd");       
					String dateY = sdfc.format(timeY);
					tr.setLastDate(dateY);
					SimpleDateFormat sdfm = new SimpleDateFormat("HH:mm:ss");       
					String dateH = sdfm.format(timeY);
					tr.setLastTime(dateH);
					AtomicInteger ac = tr.getFinishCount();
					ac.incrementAndGet();
					tr.setFinishCount(ac);
				}
			}else{
				dcp.setChk(true);
				//统计任务最后执行时间以及次数
				TaskRuntime tr = DataCacheManager.getInstance().getDataTaskRunHashMap().get(dc.getName());
				Date timeY = new Date();
				SimpleDateFormat sdfc = new SimpleDateFormat("yyyy-MM-dd");       
				String dateY = sdfc.format(timeY);
				tr.setLastDate(dateY);
				SimpleDateFormat sdfm = new SimpleDateFormat("HH:mm:ss");       
				String dateH = sdfm.format(timeY);
				tr.setLastTime(dateH);
				AtomicInteger ac = tr.getFinishCount();
				ac.incrementAndGet();
				tr.setFinishCount(ac);
			}
			// Swaps in a whole new pool object for this task name instead of changing the old map.
			DataCacheManager.getInstance().getDataCachePool().put(info.getTaskInfo().getName(),dcp);
			TaskRuntime tr = DataCacheManager.getInstance().getDataTaskRunHashMap().get(dc.getName());
			
			TrcLog.log("DataTimeLog", dcp.getTime());
			TrcLog.log(dc.getName()+".log","最后时间："+tr.getLastTime()+"执行次数:"+tr.getFinishCount());
			TrcLog.log(trcLogName, "begin service code is [" + drqInfo.getDsvcName() + "] ala name ["
					+ drqInfo.getdDtaName() + "]");
			DataPoolManager.restoreEpId(epId);
			isOk = true;
			isFinish = true;
			// Global variables are cleared on this branch only.
			GVarContainer.clearVar();
			isRunning = false;
		}else{
			//获取集群数据库
			DtaParm param = PoolOperate.getParmPool().getEsadmin().getDtaParm("DATATASK");
			String clusterDB = param.getClusterDB();
			//获取任务名称
			String taskName = info.getTaskInfo().getName();
			if(StringTool.isNullOrEmpty(clusterDB)){
				throw new BaseException("14109",taskName);
			}
			RedisClientTemplate redis=(RedisClientTemplate)SpringUtil.getBean(clusterDB);
			// Picks the hash that is not currently published. No stored version or "B" gives "A",
			// and "A" gives "B". For task RATE at version A, the data goes to
			// DATA_CACHE_TASK_DATA-RATE-B.
			String version = redis.hget("DATA_CACHE_TASK_VERSION",taskName);
			if(!StringTool.isNullOrEmpty(version)&& !version.equalsIgnoreCase("B"))
				version = "B";
			else
				version = "A";
			String key = "DATA_CACHE_TASK_DATA"+"-"+taskName+"-"+version;
			Date time = new Date();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
			String date = sdf.format(time);
			
			//判断集群是否需要储存数据
			if(dc.getUpdateTask().isTaskChkRet()&&!StringTool.isNullOrEmpty(dc.getUpdateTask().getTaskErrExpr())){
				if(!(Boolean)Expr.calc(dc.getUpdateTask().getTaskErrExpr(), epId, 0)){
					
					TrcLog.log("DataTimeLog", date);
					TrcLog.log(trcLogName, "begin service code is [" + drqInfo.getDsvcName() + "] ala name ["
							+ drqInfo.getdDtaName()
							+ "],执行失败判断表达式结果[失败]！");
					DataPoolManager.restoreEpId(epId);
					isOk = true;
					isFinish = true;
					isRunning = false;
					return;
				}
			}
			try {
				
				// Fields of the target hash are deleted first, so rows that no longer exist in the
				// source are not carried over.
				Set<String> oldSet = redis.hkeys(key);
				if(null!=oldSet&&oldSet.size()!=0){
					for (String fieldKey : oldSet) {
						redis.hdel(key, fieldKey);
					}
				}
				for (int i = 0; i < com1.length; i++) {
					String fieldKey = new String();
					// Each row is stored as JSON under a field key built the same way as the local
					// map key.
					String jsonValue = com1[i].toJSON();
					for (int j = 0; j < dc.getKeyItemTab().size(); j++) {
						if(j<dc.getKeyItemTab().size()-1){
							fieldKey+= com1[i].getFieldSDO(dc.getKeyItemTab().get(j).getItemName()).toString()+"|";
						}else{
							fieldKey+= com1[i].getFieldSDO(dc.getKeyItemTab().get(j).getItemName()).toString();
						}
					}
					//将数据放入集群redis
					redis.hset(key,fieldKey,jsonValue);
				}
			} catch (Exception e) {
				// Any Redis error becomes 14110, and the version pointer is not switched.
				throw new BaseException("14110",e.getMessage());
			}
			// The pointer moves only after every field is written.
			redis.hset("DATA_CACHE_TASK_VERSION",taskName, version);
			
			TrcLog.log("DataTimeLog", date);
			TrcLog.log(trcLogName, "begin service code is [" + drqInfo.getDsvcName() + "] ala name ["
					+ drqInfo.getdDtaName() + "]");
			DataPoolManager.restoreEpId(epId);
			isOk = true;
			isFinish = true;
			isRunning = false;
		}
	}

	/**
	 * 调用服务流程并检查执行结果
	 */
	protected void callLogic(DtaServiceFlow flow, DrqMsgInfo drqInfo, String tpId) throws Exception {
		// Runs the source request through the flow. With ack flag 0 it also handles the response
		// and, if a result check is configured, evaluates the error expression. Either handler
		// returning false raises 14103; a true expression raises 14104 with the service name.
		SrcFlowParam flowParam = new SrcFlowParam();
		flowParam.setDrq(drqInfo);
		flowParam.setTpId(tpId);
		// 调用处理服务
		if (flow.handleSrcDtaReq(flowParam)) {
			// 如果服务是请求，则等待应答
			if (drqInfo.getAckFlag() == 0) {
				// 处理源服务应答
				if (flow.handleSrcDtaRsp(flowParam)) {
					// 如果需要检查执行结果，并且失败，则抛出异常
					if (info.getTaskInfo().isTaskChkRet() && 
						(Boolean)Expr.calc(info.getTaskInfo().getTaskErrExpr(), tpId, 0)) {
						throw new BaseException("14104", drqInfo.getSvcName());
					}
				} else
					throw new BaseException("14103");
			}
		} else
			throw new BaseException("14103");
	}

	/**
	 * 设置超时间
	 * @param drq
	 */
	private void setTimeout(DrqMsgInfo drq) {
		String dName = drq.getdDtaName();
		String svcName = drq.getDsvcName();
		// The destination service's own timeout is used when it is positive; otherwise the
		// adapter's ALA timeout applies.
		SvcLogic dstService = (SvcLogic) PoolOperate.getResData(dName, PoolOperate.LOGIC, svcName);
		dstService.getTimeOut();
		long timeOut = dstService.getTimeOut();
		if (timeOut <= 0) {
			ALA a = (ALA) PoolOperate.getResData(PoolOperate.ALA, dName);
			AlaParam ala = a.getAlaParam();
			timeOut = ala.getTimeOut();
		}
		// Scaled by 1000, e.g. 30 becomes 30000.
		drq.setTimeOut(timeOut * 1000);
	}

	@Override
	public void release() {
		// Undoes the constructor's increment. release and queueRelease decrement the same counter,
		// so calling both for one executor decrements it twice.
		TaskRuntime runtime = DataCacheManager.getInstance().getDataTaskRunHashMap().get(info.getTaskInfo().getName());
		if(runtime!=null){
			// 正在执行数据任务-1
			runtime.getRunningCount().decrementAndGet();
		}
	}

	@Override
	public void queueRelease() {
		TaskRuntime runtime = DataCacheManager.getInstance().getDataTaskRunHashMap().get(info.getTaskInfo().getName());
		if(runtime!=null)
			runtime.getRunningCount().decrementAndGet();
	}

	@Override
	public boolean isTimeout(Date time){
		// 是否超时
		if (info.getEndD() == null) {
			return false;
		}
		
		if (time.after(info.getEndD())) {
			return true;
		}
		return false;
	}
	
	@Override
	public JobInfo getInfo() {
		return info;
	}

	@Override
	public String getName() {
		return info.getTaskInfo().getName();
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public boolean isPrepared(Date time) {
		// 判断是否准备好执行
		if (isFinish) {
			return false;
		}
		if(retry!=0){
			// A null nextTime keeps the job waiting. Otherwise it is ready at or after nextTime.
			if(nextTime==null||(!time.equals(nextTime)
					&& !time.after(nextTime))){
				return false;
			}
		}
			
		return true;
	}

	@Override
	public boolean isFinal() {
		return isFinish;
	}

	@Override
	public boolean isMastMachine() {
		// Flags are read from the task info on each call; nothing is cached here.
		return info.getTaskInfo().isMastMachine();
	}
	
	@Override
	public boolean isSerial() {
		return info.getTaskInfo().isSerial();
	}

	@Override
	public boolean isClusterQueue() {
		return info.getTaskInfo().isClusterQueue();
	}

}
