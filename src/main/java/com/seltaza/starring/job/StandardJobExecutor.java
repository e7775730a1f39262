/*
 * Runs one scheduled task by sending a request through the service flow. doJob takes two pool ids
 * and fills a DtaInfo and a DrqMsgInfo aimed at the task's ALA and service. It sends the request
 * and, when a reply is expected, reads it and can check it with an expression. Then it returns the
 * ids and clears the thread variables. The retry, nextTime and isFinish fields carry the outcome
 * across calls, read through isPrepared and isFinal. The constructor increments the task's shared
 * running count in TaskRuntime, and release or queueRelease decrements it.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.dta.DtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.struct.task.AutoTaskInfo;
import com.seltaza.starring.struct.task.TaskRuntime;
import com.seltaza.starring.util.SpringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 定时任务执行线程
 */
public class StandardJobExecutor implements IJobExecutor {
	/**
	 * Used as the owner name when requesting pool ids, and as the source and DTA name of every
	 * request.
	 */
	private static final String AUTO_NAME = "AUTOTASK";
	//自动任务信息
	private JobInfo info = null;
	//重试次数
	private int retry = 0;
	//下次执行时间
	private Date nextTime = null;
	//是否执行成功
	private boolean isOk = false;
	//是否执行结束
	private boolean isFinish = false;
	//是否执行中
	private boolean isRunning = false;
	
	/**
	 * Looked up from the Spring bean "dtaFlow" once per executor and used for both the request and
	 * response steps.
	 */
	private DtaServiceFlow flow = null;
	
	private AutoTaskInfo taskInfo = null;
	
	//日志
	private static String trcLogName = "StandardJobExecutor.log";
	
	@Override
	public AutoTaskInfo getTaskInfo() {
		return taskInfo;
	}
	@Override
	public void setTaskInfo(AutoTaskInfo taskInfo) {
		this.taskInfo = taskInfo;
	}

	public StandardJobExecutor(JobInfo info) {
		this.info = info;
		flow = (DtaServiceFlow) SpringUtil.getBean("dtaFlow");
		
		// The running count goes up as soon as the executor is built, so each instance must later
		// get exactly one release or queueRelease call to bring it back down.
		TaskRuntime runtime = RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap().get(info.getTaskInfo().getName());
		if(runtime != null){
			// 正在执行线程加一
			runtime.getRunningCount().incrementAndGet();
		}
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
	public void doJob() {		
		// Each run renames its worker thread with the thread id, so log lines from concurrent jobs
		// can be told apart.
		Thread.currentThread().setName("StandardJobExecutor id is : " + Thread.currentThread().getId());
		isRunning = true;
		DrqMsgInfo drqInfo = new DrqMsgInfo();
		TaskRuntime runtime = RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap().get(info.getTaskInfo().getName());
		String tpId = null;
		String cpId = null;
		try {
			
			//执行业务流程
			tpId = DataPoolManager.requestEpId(1, AUTO_NAME);					
			cpId = DataPoolManager.requestEpId(3, AUTO_NAME);
			//设置DtaInfo对象
			DtaInfo dtaInfo = DtaInfo.getInstance();
			dtaInfo.setLogpath(null);
			String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
			dtaInfo.setMachineName(machineName);
			dtaInfo.setCpId(cpId);
			ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();					
			String nodeName = admin.getMachParm(machineName).getNodeId();
			// One sequence number, taken for this machine's node, serves as the DTA sequence, the
			// request sequence and the business sequence.
			String seqNo = StarringSeq.getTranSeq(nodeName);
			dtaInfo.setSeqNo(seqNo);
			dtaInfo.setReqSeq(seqNo);
			dtaInfo.setTpId(tpId);
			dtaInfo.setDtaName(AUTO_NAME);
			dtaInfo.setDtaType(3);
			dtaInfo.setDepVersion(info.getDepVersion());
			dtaInfo.setParVersion(info.getParVersion());
			
			drqInfo.setDepVersion(info.getDepVersion());
			drqInfo.setParVersion(info.getParVersion());
			drqInfo.setsDtaSeq(seqNo);
			drqInfo.setBusSeqNo(seqNo);
			drqInfo.setSsvcBegtime(System.currentTimeMillis());
			drqInfo.setSvcPrio((short) 1);
			drqInfo.setCpId(cpId);
			drqInfo.setqType((short) 1);
			drqInfo.setSameMachineFlag(true);
							
			ALA ala = (ALA) PoolOperate.getResData(PoolOperate.ALA, info.getTaskInfo().getAlaName());
			// If the ALA expects a response, the ack flag is 0: the job waits for the reply and
			// cpId is returned in finally. Otherwise it is 1 and this method returns cpId only on
			// its error paths.
			if (ala.getAlaParam().isRespFlag()) {									
				drqInfo.setAckFlag((short) 0);
			} else {
				drqInfo.setAckFlag((short) 1);
			}
			
			drqInfo.setTransportFlag(0);
			//源域信息
			String localMachn = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();

			drqInfo.setSsMachnName(localMachn);
			drqInfo.setSsDtaName(AUTO_NAME);
			drqInfo.setSmachnName(localMachn);//源起始机器名称
			drqInfo.setSdtaName(AUTO_NAME);//源起始数据域名称
			drqInfo.setSvcName("");
			drqInfo.setSrcType(3);
			drqInfo.setsDtaDate((new SimpleDateFormat("yyyyMMdd")).format(new Date()));
			//目的域信息
			drqInfo.setdMachnName(localMachn);
			drqInfo.setDstType(2);
			drqInfo.setDsvcFlag((short) 0);
			drqInfo.setdDtaName(info.getTaskInfo().getAlaName());
			drqInfo.setDsvcName(info.getTaskInfo().getName());
			drqInfo.setsDtaSeq(dtaInfo.getSeqNo());
			
			//设置超时时长
			setTimeout(drqInfo);
			// A timeout of zero or less stops the job before the flow starts, so cpId is handed
			// back here first unless finally returns it.
			try {
				//超时时长无效则报错
				if(drqInfo.getTimeOut()<=0){
					throw new BaseException("14105",new Object[]{"TimeOut",String.valueOf(drqInfo.getTimeOut())});
				}
			} catch (BaseException e) {
				if (drqInfo.getAckFlag() != 0) {
					DataPoolManager.restoreEpId(cpId);
				}
				throw new BaseException("14105",new Object[]{"TimeOut",String.valueOf(drqInfo.getTimeOut())});
			}

			// The flow parameter carries the request, the tpId holding the job's data and the
			// fixed DTA name.
			SrcFlowParam flowParam = new SrcFlowParam();
			flowParam.setDrq(drqInfo);
			flowParam.setTpId(tpId);
			flowParam.setDtaName("AUTOTASK");
			
			TrcLog.log(trcLogName, "begin service code is [" + drqInfo.getDsvcName() + "] ala name [" + drqInfo.getdDtaName() + "]");
			// A failed request means no response will follow, so cpId is returned before the
			// error unless finally returns it.
			if (!flow.handleSrcDtaReq(flowParam)) {			
				if (drqInfo.getAckFlag() != 0) {
					DataPoolManager.restoreEpId(cpId);
				}
				throw new BaseException("14103");
			}
			// Only when a reply is awaited is the response handled and, if configured, checked.
			// With ack flag 1, a successful send alone counts as success.
			if (drqInfo.getAckFlag() == 0) {
				if (!flow.handleSrcDtaRsp(flowParam)) {
					throw new BaseException("14103");
				}
				if (info.getTaskInfo().isTaskChkRet()) {
					//检查异常条件
					if (!(Boolean) Expr.calc(info.getTaskInfo().getTaskErrExpr(), tpId, 0)) {
						throw new BaseException("14104", new Object[]{drqInfo.getSvcName()});
					}
				}
			}
			
			// isOk and the success counter change only when every step above passed.
			isOk = true;
			if (runtime != null) {
				runtime.getSuccCount().incrementAndGet();
			}
			
			isFinish = true;
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			// 写系统错误日志
			new ErrLog().errlog("10000", new Object[] { e, e.getMessage() });
			TransLog.getInstance().error(e.getMessage());
			/**
			 * 根据任务要求进行操作，选择是重试还是确定结束
			 */
			
			if(info.getTaskInfo().isTaskChkRet()){
				// Example: with a retry interval of 30 and 3 retry times, each failure moves
				// nextTime to now plus 30000 ms, and the third failure sets isFinish. A
				// retry-times value of 0 or 1 finishes after the first failure.
				retry++;
				nextTime = new Date(new Date().getTime() + info.getTaskInfo().getRetryInterval() * 1000);
				if(retry >= info.getTaskInfo().getRetryTimes()){
					isFinish = true;
				}
			}else{
				//不重试，直接结束
				isFinish = true;
			}

		} finally {			
			try {
				// Each cleanup step catches and logs its own exception, so a failure here still
				// lets the later steps and the thread-variable clear run.
				DataPoolManager.restoreEpId(tpId);
			} catch (Exception e) {				
				e.printStackTrace(BaseLog.getExpOut());
			}	
			
			try {
				if (drqInfo != null) {
					if (drqInfo.getAckFlag() == 0) {
						DataPoolManager.restoreEpId(drqInfo.getCpId());
					}
				}	
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
			
			try {
				new BaseLog().writeLogToFile();
			} catch (Exception e3) {
				e3.printStackTrace(BaseLog.getExpOut());
			}
			
			// 清空线程变量区
			GVarContainer.clearVar();
			isRunning = false;
		}
	}
	
	/**
	 * Sends the request and, when the ack flag is 0, reads the response. It throws 14103 if either
	 * step fails, and 14104 if the task checks results and the error expression evaluates to true.
	 */
	protected void callLogic(DtaServiceFlow flow, DrqMsgInfo drqInfo, String tpId) throws Exception {		
		SrcFlowParam flowParam = new SrcFlowParam();
		flowParam.setDrq(drqInfo);
		flowParam.setTpId(tpId);
		
		if (flow.handleSrcDtaReq(flowParam)) {
			if (drqInfo.getAckFlag() == 0) {
				if (!flow.handleSrcDtaRsp(flowParam)) {
					throw new BaseException("14103");
				}		
				if (info.getTaskInfo().isTaskChkRet()) {
					//检查异常条件
					if ((Boolean) Expr.calc(info.getTaskInfo().getTaskErrExpr(), tpId, 0)) {
						throw new BaseException("14104", new Object[]{drqInfo.getSvcName()});
					}					
				}
			}
		} else {
			throw new BaseException("14103");
		}
	}
	
	
	/**
	 * 根据业务获取域执行时间值
	 * @param drq
	 */
	private void setTimeout(DrqMsgInfo drq){
		// The destination service is looked up by ALA name and service name. Its timeout, counted
		// in seconds, is used when positive.
		String dName = drq.getdDtaName();
		String svcName = drq.getDsvcName();
		SvcLogic dstService = (SvcLogic) PoolOperate.getResData(dName, PoolOperate.LOGIC, svcName);
		long dstTimeOut = dstService.getTimeOut();
		long timeOut1 = dstTimeOut;
		// Example: a service timeout of 0 with an ALA timeout of 30 gives 30 × 1000 = 30000 ms on
		// the request.
		if (timeOut1 <= 0) {
			AlaParam ala = ((ALA) PoolOperate.getResData(PoolOperate.ALA, dName)).getAlaParam();
			timeOut1 = ala.getTimeOut();
		}
		drq.setTimeOut(timeOut1*1000);
	}
	
	/**
	 * 任务执行结束后需要调用，更新统计数据
	 */
	@Override
	public void release() {
		
		// Pairs with the constructor for a run that actually executed: it records when the run
		// ended, moves the task from running to finished and leaves the success count alone.
		TaskRuntime runtime = RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap().get(info.getTaskInfo().getName());
		if (runtime != null) {
			Date time = new Date();
			// 设置上次执行日期和时间
			runtime.setLastDate(new SimpleDateFormat("yyyyMMdd").format(time));
			runtime.setLastTime(new SimpleDateFormat("HHmmss").format(time));
			// 正在执行线程减一
			runtime.getRunningCount().decrementAndGet();
			// 执行完成线程加一
			runtime.getFinishCount().incrementAndGet();
		}
	}

	/**
	 * 入队异常处理
	 */
	@Override
	public void queueRelease() {
		// Used when the executor never ran. It only undoes the constructor's running-count
		// increment and does not count a finish.
		TaskRuntime runtime = RuntimePool.getInstance().getPlatPubInfo().getTaskHashMap().get(info.getTaskInfo().getName());
		if (runtime != null) {
			// 正在执行线程减一
			runtime.getRunningCount().decrementAndGet();
		}
	}

	@Override
	public boolean isTimeout(Date time) {
		// A job with no end date never expires.
		if(info.getEndD() == null){
			return false;
		}
		// 当前时间在截至时间之后，则返回true，代表已超时
		if(time.after(info.getEndD())){
			return true;
		}
		return false;
	}

	@Override
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public boolean isPrepared(Date time) {
		if (isFinish) {
			return false;
		}
		// 未重试过，或已到下次重试时间，则可执行
		if (retry == 0 || nextTime != null && (time.equals(nextTime) || time.after(nextTime))) {
			return true;
		}
		return false;
	}

	@Override
	public boolean isFinal() {
		return isFinish;
	}

	@Override
	public boolean isSerial() {
		return info.getTaskInfo().isSerial();
	}

	@Override
	public boolean isMastMachine() {
		return info.getTaskInfo().isMastMachine();
	}

	@Override
	public boolean isClusterQueue() {
		return info.getTaskInfo().isClusterQueue();
	}

	public int getRetry() {
		return retry;
	}
	
	public Date getNextTime() {
		return nextTime;
	}
	
	public boolean isOk() {
		return isOk;
	}
	
	public boolean isFinish() {
		return isFinish;
	}
}
