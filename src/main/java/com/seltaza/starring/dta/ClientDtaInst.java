/*
 * Runs one worker of a client-side DTA: a thread that keeps taking an inner request through a
 * ClientDtaServiceFlow, sends it out over an IComm, handles the reply when one is expected, and
 * answers the inner caller. run() records the thread id in the RuntimePool entry for this DTA and
 * instance, gets comm from the service flow, and then calls init() once to take a data-pool id
 * (tpID) and open the communication. The loop runs until flag is cleared, and then down() gives
 * the id back. Each pass re-reads the DTA definition and switches to a newer service flow if
 * Spring now holds one. DtaInfo ends a pass with state 0 after success, 2 or 3 after a failure,
 * and 1 after an error answer.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.ErrInfo;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;

public class ClientDtaInst implements Runnable{

	private ClientDtaServiceFlow clientDtaServiceFlow;
	
	private ErrLog error = new ErrLog();
	
	/**
	 * Lock held for the whole handling of each request, from reading the ack flag to the inner
	 * response; getObj/setObj expose it.
	 */
	private Object obj = new Object();
	
	protected String name;
	protected String machName;
	protected Long instId;
	/**
	 * Loop guard for run(); volatile so that setFlag(false) from another thread is seen, and the
	 * loop stops after the pass in progress.
	 */
	protected volatile boolean flag = true;
	/**
	 * True only while a request is being handled; init(), down() and the finally block of each
	 * pass reset it.
	 */
	protected volatile boolean state;
	protected Integer level;
	protected String tpID;
	protected String cpID;
	private Thread thread;
	private IComm comm;
	
	/**
	 * Must run on the worker thread after comm is set, because it names the current thread and
	 * calls comm.init. comm.init gets true unless the DTA's connection type equals the
	 * short-connection constant.
	 */
	public void init() throws BaseException{
		
		this.state = false;
		
		this.tpID = DataPoolManager.requestEpId(1,this.name);
		thread = Thread.currentThread();
		thread.setName(this.name + " thread id is: " + thread.getId());
		comm.init(SystemParameter.DTAPARM_CNCTTYPE_SHORT != ((DTA)PoolOperate.getResData(PoolOperate.DTA, this.name)).getDtaParm().getCnctType());

	}
	
	/**
	 * Undoes init(): the pool id taken there goes back and the thread's global variables are
	 * cleared.
	 */
	public void down() throws BaseException{
		
		this.state = false;
		DataPoolManager.restoreEpId(this.tpID);
		GVarContainer.clearVar();
		
	}
	
	public ClientDtaInst(String dtaName,int level,String machName,int instId,ClientDtaServiceFlow clientDtaServiceFlow){
		
		this.name = dtaName;
		this.level = level;
		this.machName = machName;
		// The int instance number is widened to Long; run() uses it as the key into the DTA's
		// instance map.
		this.instId = instId + 0L;		
		this.clientDtaServiceFlow = clientDtaServiceFlow;
		
	}
	
	public void run(){

		RuntimePool runtimePool = RuntimePool.getInstance();
		DtaRunInfo dtaRunInfo =  runtimePool.getDtaInfoHashMap().get(name);
		DtaInstInfo dtaInstInfo = dtaRunInfo.getDtaInstHashMap().get(instId);
		
		dtaInstInfo.setThreadId(Thread.currentThread().getId());
		
		// Without a comm the thread ends here, before init() and before the loop.
		try {
			comm = clientDtaServiceFlow.getComm();
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			return;
		}
		
		this.init();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, this.name);
		while(flag){
			DtaInfo dtaInfo = DtaInfo.getInstance();
			dtaInfo.setDtaName(this.name);
			try{	
					
				dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, this.name);

				clientDtaServiceFlow.init(this.getTpID(),this.instId,dta,comm);
							
				// The null check on the request record below skips the rest of the pass when
				// nothing was received, but the finally block still runs.
				clientDtaServiceFlow.recvInnerReq(this.level,dta);
				
				/* Spring 中登记的服务流对象已更换时，改用新的服务流对象 */
				ClientDTA clientDTA = (ClientDTA) SpringUtil.getBean(this.name);
				// A reference comparison detects a replaced bean; the new flow is initialised with
				// the same tpID and instId before this pass uses it.
				if(clientDTA.getDtaServiceFlow() != clientDtaServiceFlow){
					clientDtaServiceFlow = clientDTA.getDtaServiceFlow();
					comm = clientDtaServiceFlow.getComm();
					clientDtaServiceFlow.init(this.getTpID(),this.instId,dta,comm);
				}
				
				if(dtaInfo.getDrqInfo() == null){
					continue;
				}
				
				// Clears the previous transaction's log variable and log path so this request logs
				// afresh.
				GVarContainer.removeVar("Trans_Log");
				dtaInfo.setLogpath(null);
				
				this.setState(true);
				synchronized(obj){
					// An ack flag of 0 means a reply is expected; it sets whether the inner caller
					// gets an answer and, read again below, whether handleRsp runs.
					short isRSP = dtaInfo.getDrqInfo().getAckFlag();
					dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, this.name);
					dtaInfo.setSendInnerRsped(isRSP == 0);
					dtaInfo.getDrqInfo().setDrqErrNo(0);
					
					try {
						clientDtaServiceFlow.handleReq(comm,dta);
					} catch (Exception e) {
						// A failure after the send end is recorded as 3 and one before it as 2;
						// rethrowing lets the outer catch log the error and answer the caller.
						if(dtaInfo.isSendEndFlag())
						{
							dtaInfo.getDrqInfo().setDrqErrNo(3);
							DtaInfo.getInstance().setState(3);
						}
						else
						{
							dtaInfo.getDrqInfo().setDrqErrNo(2);
							DtaInfo.getInstance().setState(2);
						}
						
						throw e;
					}

					if(dtaInfo.getDrqInfo().getAckFlag() == 0){
						
						try {
							clientDtaServiceFlow.handleRsp(dta,comm);
						} catch (Exception e) {
							DtaInfo.getInstance().setState(3);
							dtaInfo.getDrqInfo().setDrqErrNo(3);
							throw e;
						}
						
						dtaInfo.setState(0);
					} else {
						dtaInfo.setState(0);
					}
					// A positive error number on the request becomes the final state; otherwise
					// the state is 0.
					if(dtaInfo.isSendInnerRsped()){
						
						clientDtaServiceFlow.sendInnerRsp(dta);
						if(dtaInfo.getDrqInfo().getDrqErrNo() > 0)
						{
							dtaInfo.setState(dtaInfo.getDrqInfo().getDrqErrNo());
						}
						else
						{
							dtaInfo.setState(0);
						}
					}
				}
			
			}catch(BaseException e){			
				try
				{
					// Keeps a 2 or 3 already recorded and turns a clean 0 into 1.
					if((DtaInfo.getInstance().getState()).intValue() == 0)
					{
						 DtaInfo.getInstance().setState(1);
					}
					ErrInfo[] info = BaseException.getErrRegInfo();
					if(dtaInfo.getDrqInfo() != null){
						String errCode = null;
						boolean commFlag =false;
						// If any registered error record carries one of the listed codes, the
						// request's network-error flag is set, otherwise it is cleared; with no
						// records the flag is left as it was.
						if(info != null && info.length > 0){
							for(ErrInfo errInfo : info){
								errCode = errInfo.getErrCode();
								if("11114".equals(errCode) || "11234".equals(errCode) || "11010".equals(errCode) || "11016".equals(errCode) || "11115".equals(errCode) || "11117".equals(errCode) || "11118".equals(errCode)){
									commFlag = true;
									break;
								}
							}
							dtaInfo.getDrqInfo().setNetErrFlag(commFlag);
						}
					}
					
					if(DtaInfo.getInstance().isSendInnerRsped())
					{
						/* 错误信息登记 */
						CompSDO flowSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__PLAT_FLOW", 0);
						flowSDO.setValue("__ERR_CODE", e.getErrorCode());
	
						String errMsg = e.getErrorDesc();
						// Limits the message to 1024 characters: a 1500-character description
						// keeps its first 1024.
						if(errMsg.length() > 1024)
						{
							errMsg = errMsg.substring(0, 1024);
						}
						flowSDO.setValue("__ERR_MSG", errMsg);
						EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", e.getErrorCode());
						EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", errMsg);

						try
						{
							// The request's error number is the current state, so the caller sees
							// 1, 2 or 3.
							dtaInfo.getDrqInfo().setDrqErrNo(dtaInfo.getState());							  

							/** 立即响应客户端 */
							clientDtaServiceFlow.sendInnerRsp(dta);
					
						}
						catch(Exception ex1)
						{
							
							ex1.printStackTrace(BaseLog.getExpOut());
							error.errlog("11235", this.name,this.instId,((Service)PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName())).getName());
						}

						dtaInfo.setState(1);
							
					}
				}
				catch(Exception e1)
				{
					e1.printStackTrace(BaseLog.getExpOut());
					error.errlog("10000", e1, e1.getMessage());
				}
				
				// The BaseException is printed and logged whether or not an answer was sent.
				e.printStackTrace(BaseLog.getExpOut());
				error.errlog("10000", e, e.getMessage());
			}catch(Throwable t){
				
				/* 错误信息登记 */
				CompSDO flowSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__PLAT_FLOW", 0);
				flowSDO.setValue("__ERR_CODE", "10000");

				flowSDO.setValue("__ERR_MSG", t.getMessage());
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", "10000");
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", t.getMessage());
				
				t.printStackTrace(BaseLog.getExpOut());
				this.error.errlog("11205", this.name);
				
				if(dtaInfo.isSendInnerRsped())
				{
					dtaInfo.getDrqInfo().setDrqErrNo(3);
					try
					{
						if((dtaInfo.getState()).intValue() != 0)
						{
							dtaInfo.getDrqInfo().setDrqErrNo(dtaInfo.getState());
						}

						/** 立即响应客户端 */
						clientDtaServiceFlow.sendInnerRsp(dta);
					
					}
					catch(Exception ex1)
					{
						ex1.printStackTrace(BaseLog.getExpOut());
						this.error.errlog("11235", this.name,this.instId,DtaInfo.getInstance().getSvcName());
					}
					dtaInfo.setState(1);
						
				}
			
			}finally{
				
				// Runs after every pass, skipped ones included: the log is flushed, the service
				// flow's down(comm) is called, and the busy state is cleared.
				new BaseLog().writeLogToFile();

				clientDtaServiceFlow.down(comm);
				this.state = false;
			}
			
		}
		this.down();
	}

	public Object getObj() {
		return obj;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMachName() {
		return machName;
	}

	public void setMachName(String machName) {
		this.machName = machName;
	}

	public Long getInstId() {
		return instId;
	}

	public void setInstId(Long instId) {
		this.instId = instId;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public String getTpID() {
		return tpID;
	}

	public void setTpID(String tpID) {
		this.tpID = tpID;
	}

	public String getCpID() {
		return cpID;
	}

	public void setCpID(String cpID) {
		this.cpID = cpID;
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public IComm getComm() {
		return comm;
	}
	
	public ClientDtaServiceFlow getClientDtaServiceFlow() {
		return clientDtaServiceFlow;
	}
	
}
