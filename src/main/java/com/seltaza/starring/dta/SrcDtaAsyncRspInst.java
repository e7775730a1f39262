/*
 * Runs a worker loop that takes asynchronous response messages for one DTA off the DRQ queue and
 * completes the source-side transaction each one belongs to. For each message it looks up the
 * pending entry in the DTA's tranInfoMap by request id. The message is dropped if there is no
 * entry or the entry has timed out; otherwise the response data area is loaded and mapped. The
 * stored SrcFlowParam then goes through the service flow's send, finish and shutdown steps, after
 * which the instance record is handed back and the entry removed. Another thread ends the loop
 * with setFlag(false).
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.comm.DataMapImpl;
import com.seltaza.starring.dta.comm.IDataMap;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.StringTool;

public class SrcDtaAsyncRspInst implements Runnable{
	/**
	 * Loop guard; volatile so a setFlag(false) from another thread is seen at the next loop test.
	 */
	private volatile boolean flag = true;
	private String dtaName;
	/**
	 * True until the first loop pass ends, because the finally of every pass sets it false,
	 * message or not.
	 */
	private volatile boolean state = true;
	private long instId;
	/**
	 * Set by run() to the thread executing this worker; null until run() starts.
	 */
	private Thread thread;
	private ISrcDtaServiceFlow dtaServiceFlow;
	private IDTA dta;
	public SrcDtaAsyncRspInst(String dtaName,long instId,ISrcDtaServiceFlow dtaServiceFlow,IDTA dta){
		this.dtaName=dtaName;
		this.instId=instId;
		this.dtaServiceFlow=dtaServiceFlow;
		this.dta=dta;
	}
	@Override
	public void run() {
		thread=Thread.currentThread();
		thread.setName(this.dtaName+" thread Id is: "+thread.getId());
		ErrLog errLog = new ErrLog();
		DrqMsgInfo drq=null;
		
		// Registers this worker's state and records its thread id in its instance entry of the
		// runtime pool before any message is taken.
		DtaRunProcess.createRecState(dtaName, instId, 1, 3);
		(RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName)).getDtaInstHashMap().get(instId).setThreadId(Thread.currentThread().getId());
				
		while (flag) {
			try{
				// A null result just repeats the loop, which then rechecks flag.
				drq=DRQ.getMsg(dtaName, 2, 0L);
				if (drq==null) {
					continue;
				}
				
				// The instance record is marked busy while this message is handled; the drop paths
				// below hand it back with releaseDtaInstInfo.
				DtaInstInfo instInfo = dta.getDtaInstInfo(3);
				instInfo.setBeginTime(System.currentTimeMillis());
				instInfo.setDtaInstState(DtaInstInfo.BUSY);
				instInfo.setThreadId(Thread.currentThread().getId());
				
				DtaRunInfo dtaRunInfo=RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
				// Entries are keyed by request id: obj[1] holds the SrcFlowParam, obj[2] gets this
				// response and obj[3] the request's begin time. No entry means the response has
				// nothing to complete, so it is dropped.
				Object obj[]=dtaRunInfo.getTranInfoMap().get(drq.getReqId());
				if (obj==null) {
					dta.releaseDtaInstInfo(3,instInfo);
					continue;
				}
				
				String tempEpId=null;
				byte[] bytes=drq.getSdoBuffer();
				// Inline data gets a freshly requested data area and the buffer is cleared from
				// the message; otherwise the message's own cpId is used. Only an area requested
				// here is given back to the pool, so bytes != null is the ownership test.
				if (bytes!=null) {
					tempEpId=DataPoolManager.requestEpId(1, DtaInfo.getInstance().getDtaName());
					EPOper.bufToEP(tempEpId,bytes);
					drq.setSdoBuffer(null);
				}else {
					tempEpId=drq.getCpId();
				}
				SrcFlowParam param=(SrcFlowParam) obj[1];
				long writeTime=param.getDrq().getSsvcBegtime();
				// isTimeOut reads obj[3], so the request's begin time must be stored first.
				obj[3]=writeTime;
				if (dtaRunInfo.isTimeOut(obj)) {
					releaseRsp(instInfo, bytes, tempEpId);
					continue;
				}
				// 报文转换
				IDataMap dataMap = new DataMapImpl();
				boolean mapFlag = dataMap.processDataMap(tempEpId, param.getTpId(), 
						drq.getDstType(), drq.getSrcType(), drq.getdDtaName(), 
						drq.getSdtaName(), drq.getDsvcName(), drq.getSvcName(), 
						2, drq.getDepVersion());
				// Resources are freed before throwing because this exception skips the inner
				// finally and lands in the outer catch, which logs it and lets the loop go on.
				if (!mapFlag) {
					releaseRsp(instInfo, bytes, tempEpId);
					throw new BaseException("11221", new Object[] {
						drq.getSdtaName(), drq.getSvcName(),
						drq.getdDtaName(), drq.getDsvcName() });
				}
				// Makes the transaction's DtaInfo available to the flow under "Dta_Run_Info";
				// clearVar at the end of the pass removes it.
				GVarContainer.setVar("Dta_Run_Info", param.getDtaInfo());
				obj[2]=drq;
				param.setInstId(instId);
				try{
					dtaServiceFlow.dtaSendService(param);
				}catch (Exception e) {
					// Records the send failure in tranState before finallyDone and dtaSvrDown are
					// given the same object.
					param.setTranState(1);
					e.printStackTrace(BaseLog.getExpOut());
				}finally{
					// Each closing step has its own try so one failure does not skip the later
					// ones; when finallyDone fails, the connection is closed here.
					try {
						dtaServiceFlow.finallyDone(param);
					} catch (Exception e) {
						param.getiComm().close();
						e.printStackTrace(BaseLog.getExpOut());
						errLog.errlog("10000", new Object[] {e, e.getMessage() });
					}
					try {
						dtaServiceFlow.dtaSvrDown(param);
					} catch (Exception e) {
						e.printStackTrace(BaseLog.getExpOut());
						errLog.errlog("10000", new Object[] {e, e.getMessage() });
					}
					try {
						dta.releaseDtaInstInfo(3,instInfo);
					} catch (Exception e) {
						e.printStackTrace(BaseLog.getExpOut());
						errLog.errlog("10000", new Object[] {e, e.getMessage() });
					}
					if (bytes!=null&&!StringTool.isNullOrEmpty(tempEpId)) {
						DataPoolManager.restoreEpId(tempEpId);
					}
					// With the entry gone, any later response with the same request id is dropped
					// at the null check above.
					RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName).getTranInfoMap().remove(drq.getReqId());
					GVarContainer.clearVar();
				}
			}catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
				errLog.errlog("10000", new Object[] {e, e.getMessage() });
			}finally{
				state = false;
			}
		}
		// A stop that came before the first pass ends the wait on isState() too.
		state = false;
	}
	
	public void setFlag(boolean flag){
		this.flag=flag;
	}
	public boolean isState() {
		return state;
	}
	public Thread getThread(){
		return thread;
	}
	public long getInstId() {
		return instId;
	}
	private void releaseRsp(DtaInstInfo instInfo, byte[] bytes, String tempEpId) throws Exception {
		if (bytes!=null&&!StringTool.isNullOrEmpty(tempEpId)) {
			DataPoolManager.restoreEpId(tempEpId);
		}
		dta.releaseDtaInstInfo(3,instInfo);
	}
}
