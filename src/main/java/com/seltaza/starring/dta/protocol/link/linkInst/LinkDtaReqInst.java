/*
 * Runs one worker thread of a link DTA: it takes internal requests off the DRQ queue and sends
 * each one over a pooled socket link to an external node. run() loops while flag is set, reads one
 * message for this instance's priority level, fills the DtaInfo from DtaInfo.getInstance() with
 * TP/CP ids, versions and a start time, then calls execute(). execute() reads that same DtaInfo.
 * It checks service state and the time left, and copies the request data into the TP pool. It runs
 * the begin events and computes the route, and may answer the caller on the DRQ at once. Then it
 * registers a LinkSession, sends the formatted bytes and runs the end events. Each loop pass ends
 * by flushing logs and clearing the thread's global variables and error info.
 */
package com.seltaza.starring.dta.protocol.link.linkInst;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.DtaManager;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.dta.protocol.link.LinkDta;
import com.seltaza.starring.dta.protocol.link.comm.SocketClient;
import com.seltaza.starring.dta.protocol.link.manager.LinkManager;
import com.seltaza.starring.dta.protocol.link.manager.LinkSession;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.esb.route.ComputeRouteImp;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.PrioMch;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.QueueStateInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.dta.StackInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;


/**
 * One instance serves a single DTA name, priority level and instance id; dtaName, level, instId,
 * flag and dta are inherited fields.
 */
public class LinkDtaReqInst extends AbstractLinkDtaInst {

	/**
	 * Trace output from this class goes to a file named after the class, "LinkDtaReqInst.log".
	 */
	private static String trcLogName = LinkDtaReqInst.class.getSimpleName()+".log";
	/**
	 * level chooses which of the five priority-machine binding flags run() reads, and therefore
	 * which DRQ queue it polls.
	 */
	public LinkDtaReqInst(String dtaName, int level, long instId) {
		this.dtaName = dtaName;
		this.level = level;
		this.instId = instId;
	}

	@Override
	public void run() {
		
		final Thread thread = Thread.currentThread();
		// The thread name carries the DTA name and thread id so trace and exception output can be
		// matched to an instance.
		thread.setName(dtaName + " thread id is: " + thread.getId());
		

		
		
		// Each pass handles at most one message; any exception is printed and the loop goes on, so
		// one bad request does not stop the thread.
		while (flag) {
			try {
				
				dta = (DTA) PoolOperate.getResData(
						PoolOperate.DTA, dtaName);
				Map<Long,DtaInstInfo> dtaInstInfoMap=RuntimePool.getInstance()
						.getDtaInfoHashMap().get(this.dtaName).getDtaInstHashMap();
				DtaInfo dtaInfo = DtaInfo.getInstance();
				dtaInfo.setDtaName(dtaName);
				DtaInstInfo dtaInstInfo=dtaInstInfoMap.get(instId);
				// A stopped instance leaves run() for good. The finally block still flushes logs
				// and clears the thread state before the thread returns.
				if(dtaInstInfo.getDtaInstState()==DtaInstInfo.STOP){
					return;
				}
				ESAdmin parmPool = PoolOperate.getCurrVerParmPool()
						.getEsadmin();
				String localMch = RuntimePool.getInstance().getPlatPubInfo()
						.getLocalInfo().getLocMchName();
				dtaInfo.setMachineName(localMch);
				// If this machine has no priority entry for the DTA, instBingFlag stays false.
				PrioMch prioMch = (parmPool.getDtaParmMap().get(
						dtaInfo.getDtaName())).getPrioMchMap().get(localMch);
				boolean instBingFlag = false;
				if (prioMch != null) {
					// Only levels 1 to 5 map to a flag; any other level leaves instBingFlag false.
					switch (level) {
					case 1:
						instBingFlag = prioMch.isInstBingFlag1();
						break;
					case 2:
						instBingFlag = prioMch.isInstBingFlag2();
						break;
					case 3:
						instBingFlag = prioMch.isInstBingFlag3();
						break;
					case 4:
						instBingFlag = prioMch.isInstBingFlag4();
						break;
					case 5:
						instBingFlag = prioMch.isInstBingFlag5();
						break;
					}
				}
				DrqMsgInfo drqInfo = null;
				// A bound instance polls with the positive level and an unbound one with the
				// negated level; for example, level 3 unbound asks for queue -3.
				if (instBingFlag) {
					drqInfo = DRQ.getMsg(dtaInfo.getDtaName(), (short) level, 0L);
				} else {
					drqInfo = DRQ.getMsg(dtaInfo.getDtaName(), (short) -level, 0L);
				}
				// No message means nothing to process; continue still goes through finally, so the
				// log flush and the variable clearing happen on every poll.
				if (drqInfo == null) {
					continue;
				}
				dtaInfo.setDrqInfo(drqInfo);
				// An empty log step in the message falls back to the parent step "1.".
				if (StringTool.isNullOrEmpty(drqInfo.getLogStep())) {
					dtaInfo.setParentLogStepNo("1.");
				} else {
					dtaInfo.setParentLogStepNo(drqInfo.getLogStep());
				}
				dtaInfo.setSeqNo(drqInfo.getsDtaSeq());
				dtaInfo.setDepVersion(drqInfo.getDepVersion());
				dtaInfo.setParVersion(drqInfo.getParVersion());
				dtaInfo.setDtaType(3);
				dtaInfo.setDrqInfo(drqInfo);
				GVarContainer.setVar("Dta_Run_Info", dtaInfo);

				// A TP pool id is always requested for this request. The caller's CP id is reused
				// only when the message came from the same machine; otherwise a new one is
				// requested.
				dtaInfo.setTpId(DataPoolManager
						.requestEpId(1, dtaName));

				if (drqInfo.isSameMachineFlag()) {
					dtaInfo.setCpId(drqInfo.getCpId());
				} else {
					dtaInfo.setCpId(DataPoolManager.requestEpId(
							3,
							dtaInfo.getDtaName()));
				}


				// This timestamp is the reference point for the timeout arithmetic in execute().
				long currTime = System.currentTimeMillis();
				dtaInfo.setCurrTime(currTime);
				LinkDta test = ((LinkDta)DtaManager.dtaAndAlaMap.get(dtaInfo.getDtaName()));
				
		
				QueueStateInfo reqInfo = RuntimePool.getInstance()
						.getDtaInfoHashMap().get(dtaInfo.getDtaName())
						.getReqInfo();
				// The thread count reported for the request queue is the number of instances in
				// this DTA's instance map.
				reqInfo.setThreadNum(test.getDtaInstMap().size());

				DtaRunInfo tmp =RuntimePool.getInstance()
						.getDtaInfoHashMap().get(dtaInfo.getDtaName());
				
				TransLog.getInstance().info("链路DTA接收内部请求");
				
				execute();
				
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			} finally {
				new BaseLog().writeLogToFile();
				GVarContainer.clearVar();
				BaseException.clearErrRegInfo();
			}
		}
	}
	
	
	@Override
	public void execute() {
		
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA,dtaName);
		TransLog.getInstance().info("链路DTA处理发请求开始");
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setInstId(instId);
		DrqMsgInfo drqInfo = DtaInfo.getInstance().getDrqInfo();
		Service service = (Service) PoolOperate
				.getResData(dtaInfo.getDtaName(),
				PoolOperate.SERVICE, drqInfo.getDsvcName());
		// A service whose count state is 0 is rejected before any work; the TP id is given back
		// first so it does not leak.
		ServiceCountInfo serviceCountInfo=RuntimePool.getInstance().getDtaInfoHashMap().get(dtaInfo.getDtaName()).getSrvInfoHashMap().get(service.getName());
		
		if(serviceCountInfo.getState()==0){
			DataPoolManager.restoreEpId(dtaInfo.getTpId());
			throw new BaseException("11232",dtaInfo.getDtaName(),service.getName());
		}
		dtaInfo.setSvcName(service.getName());
		dtaInfo.setDtaType(3);
		long waitTime = 0;
		
		ParmPool currParm = PoolOperate.getParmPoolByVersion(drqInfo.getParVersion());
		ESAdmin parmPool = currParm.getEsadmin();
		
		// In full-timeout mode the remaining time is the message timeout minus the time since
		// run() stamped currTime. For example, a 5000 ms timeout with 1200 ms elapsed leaves 3800.
		// If calculateTimeOut rejects the value, the TP is released and error 11233 is thrown.
		if (parmPool.isFullTimeOut()) {
			waitTime = dtaInfo.getDrqInfo().getTimeOut()
					- (System.currentTimeMillis() - dtaInfo.getCurrTime());
			TrcLog.log(trcLogName,"全局超时--剩余时间---"+waitTime);
			if (!calculateTimeOut(waitTime)) {
				DataPoolManager.restoreEpId(dtaInfo.getTpId());
				throw new BaseException("11233",dtaInfo.getDtaName(),dtaInfo.getInstId()+"",service.getName());
			}
			dtaInfo.setCurrTime(System.currentTimeMillis());
		} else {
			// Otherwise a non-zero service timeout (in seconds) wins over the DTA timeout. For
			// example, a service value of 0 and a DTA value of 10 give 10000 ms minus the elapsed
			// time. If both are 0, waitTime stays 0 and currTime is not reset.
			if (service.getTimeOut() != 0 || dta.getDtaParm().getTimeOut() != 0) {
				long currentTime = System.currentTimeMillis();
				long timeLost = currentTime - dtaInfo.getCurrTime();
				waitTime = (service.getTimeOut() != 0 ? service
						.getTimeOut() * 1000 : dta.getDtaParm().getTimeOut() * 1000)
						- timeLost;
				TrcLog.log(trcLogName,"非全局超时--剩余时间---"+waitTime);
				if (service.getTimeOut() != 0 || dta.getDtaParm().getTimeOut() != 0) {
					if (!calculateTimeOut(waitTime)) {
						DataPoolManager.restoreEpId(dtaInfo.getTpId());
						throw new BaseException("11233",dtaInfo.getDtaName(),dtaInfo.getInstId()+"",service.getName());
					}
				}
				dtaInfo.setCurrTime(System.currentTimeMillis());
			}
		}
		
		Map<String,ServiceCountInfo> srvInfoHashMap=RuntimePool.getInstance().getDtaInfoHashMap().get(dtaInfo.getDtaName()).getSrvInfoHashMap();
		// The service state is read again after the timeout step, now looked up by the DRQ service
		// name, and a stopped service is rejected the same way.
		if(0==srvInfoHashMap.get(DtaInfo.getInstance().getDrqInfo().getDsvcName()).getState()){
			DataPoolManager.restoreEpId(dtaInfo.getTpId());
			throw new BaseException("11232",dtaInfo.getDtaName(),service.getName());
		}
		
		// A serialized buffer is loaded into the TP and then cleared from the message so it is not
		// applied twice.
		byte[] sdoBuffer=drqInfo.getSdoBuffer();
		if(sdoBuffer!=null){
			EPOper.bufToEP(dtaInfo.getTpId(), sdoBuffer);
			drqInfo.setSdoBuffer(null);
		}else{
			// no serialized buffer: take the caller's CP elements into this TP
			DataPool sourceCp=DataPoolManager.getEpById(drqInfo.getCpId());
			DataPool targetTp=DataPoolManager.getEpById(dtaInfo.getTpId());
			// Each element list is put into the TP as the same ArrayList object, so the TP and the
			// caller's CP share those lists.
			Map<String, ArrayList<CompSDO>>  sCompSDOs = sourceCp.getElementTable();
			Map<String, ArrayList<CompSDO>> tCompSDOs = targetTp.getElementTable();
			Iterator<Map.Entry<String, ArrayList<CompSDO>>> iter = sCompSDOs.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry<String, ArrayList<CompSDO>> entry = iter.next();
				tCompSDOs.put(entry.getKey(), entry.getValue());
			}
		}
		
		// The service-level before-call event takes precedence; the DTA-level one runs only when
		// the service has none.
		String conEvt = service.getEvtAcallBegin();
		if (!StringTool.isNullOrEmpty(conEvt)) {
			Expr.calc(conEvt, dtaInfo.getTpId(), 0);
			TransLog.getInstance().info(
					"目的DTA内部请求前事件，表达式[" + conEvt + "]");
		} else {
			if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtAcallBegin())) {
				conEvt = dta.getDtaParm().getEvtAcallBegin();
				Expr.calc(conEvt, dtaInfo.getTpId(), 0);
				TransLog.getInstance().info(
						"目的DTA内部请求前事件，表达式[" + conEvt + "]");
			}
		}

		EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME",
				drqInfo.getDsvcName());
		String nodeName = null;
		BaseException bExp = null;
		// Routing uses this DTA as the source, with the destination cleared and the link DTA's own
		// service name. When ackFlag is not 1, the top of the stack is popped to find who must get
		// the response. Any failure releases the TP and is wrapped as 11210.
		try {
			drqInfo.setSdtaName(dtaInfo.getDtaName());
			drqInfo.setdDtaName(null);
			// 路由规则按链路DTA自身的服务匹配
			drqInfo.setSvcName(service.getName());
			new ComputeRouteImp().computeRouteForDRQ(parmPool, drqInfo, dtaInfo.getTpId());
			StackInfo stackInfo=null;
			if(drqInfo.getAckFlag()!=1){
				stackInfo=drqInfo.popStack();
				dtaInfo.setStackInfo(stackInfo);
			}
			nodeName=drqInfo.getExternalNodeName();		
		} catch (Exception e) {
			DataPoolManager.restoreEpId(dtaInfo.getTpId());
			throw new BaseException("11210",e,dtaInfo.getDtaName());
		}
		// Without an external node name there is no link to send on, so the TP is released and
		// 12115 is thrown.
		if (StringTool.isNullOrEmpty(nodeName)) {
			DataPoolManager.restoreEpId(dtaInfo.getTpId());
			throw new BaseException("12115");
			} 
		String srcMch = RuntimePool.getInstance().getPlatPubInfo()
				.getLocalInfo().getLocMchName();
		String nodeId = parmPool.getMachParm(srcMch).getNodeId();
		dtaInfo.setNodeName(nodeId);
		String serviceNameTmp = null;
		String extCode = null;
		// The outgoing service name is the service name when no external code is configured, else
		// the fixed external code, else the value of the external-code expression.
		if (StringTool.isNullOrEmpty(service.getExtCode())
				&& StringTool.isNullOrEmpty(service.getExtCodeExpr())) {
			serviceNameTmp = service.getName();
		} else if (!StringTool.isNullOrEmpty(service.getExtCode())) {
			serviceNameTmp = service.getExtCode();
		} else {
			extCode = service.getExtCodeExpr();
			serviceNameTmp = Expr.calc(extCode, dtaInfo.getTpId(), 0)
					.toString();
		}
		EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME",
				serviceNameTmp);
		String sessionName=null;
		LinkSession linkSession=null;
		try{
			StackInfo stackInfo=DtaInfo.getInstance().getStackInfo();
			// When a reply is expected and the stacked responder is a different DTA, a response is
			// sent on the DRQ before the external send, with the remaining timeout. qType is 2 if
			// the responder is the original source DTA and 3 otherwise.
			if(drqInfo.getAckFlag()!=1){
				if (!stackInfo.getResDta().equals(dtaInfo.getDtaName())) {
					drqInfo.setDstType(stackInfo.getResType());
					drqInfo.setdDtaName(stackInfo.getResDta());
					drqInfo.setdMachnName(stackInfo.getResMch());
					drqInfo.setSmachnName(dtaInfo.getMachineName());
					drqInfo.setDsvcName(stackInfo.getSvcName());
					long curtime = System.currentTimeMillis();
					drqInfo.setSvcName(service.getName());
					drqInfo.setSrcType(1);
					if (parmPool.isFullTimeOut()) {
						drqInfo.setTimeOut(drqInfo.getTimeOut()
								- (curtime - DtaInfo.getInstance().getCurrTime()));
					} else {
						if (service.getTimeOut() != 0
								|| dta.getDtaParm().getTimeOut() != 0) {
							drqInfo.setTimeOut(service.getTimeOut() != 0 ? service.getTimeOut() * 1000 - (curtime - DtaInfo.getInstance().getCurrTime())
									: dta.getDtaParm().getTimeOut()* 1000  - (curtime- DtaInfo.getInstance().getCurrTime()));
						}
					}

					String reqId = "";
					DtaParam dtaParam = ((DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
					String sessionEvt = dtaParam.getSession();
					if (StringTool.isNullOrEmpty(sessionEvt)) {
						throw new BaseException("11261", dtaInfo.getDtaName());
					}
					// The session expression is evaluated against the TP to give the request id
					// carried by this early response.
					reqId = (String) Expr.calc(sessionEvt, dtaInfo.getTpId(), 0);
					drqInfo.setReqId(reqId);
					
					if(stackInfo.getResDta().equals(drqInfo.getSsDtaName()))
					{
						drqInfo.setqType((short) 2);
					}else{
						drqInfo.setqType((short) 3);
					}
					drqInfo.setSdtaName(dtaInfo.getDtaName());
					drqInfo.setCpId(dtaInfo.getCpId());
					TrcLog.log(trcLogName,"响应DTAname----"+stackInfo.getResDta());
					DRQ.sendData(drqInfo, DRQ.RESPONSE);
					dtaInfo.setSendInnerRsped(false);
				}
			}
			
			// The session records the message, TP, link name, registration time and waitTime, so a
			// later reply can be matched and timed.
			linkSession = new LinkSession();
			linkSession.setDrq(drqInfo);
			linkSession.setTpId(dtaInfo.getTpId());
			String externalNodeName = drqInfo.getExternalNodeName();
			linkSession.setLinkName(externalNodeName);
			linkSession.setRegTime(System.currentTimeMillis());
			linkSession.setTimeOut(waitTime);
			TrcLog.log(trcLogName, "链路名称为["+externalNodeName+"]"+"timeout["+waitTime+"]");
			// waitTime is cast to int as the wait limit for an idle link on the routed node.
			SocketClient socketClient = LinkManager.getInstance().getIdleLink(dtaName,externalNodeName, (int)waitTime);
			try{
			TrcLog.log(trcLogName, "链路名称为["+externalNodeName+"]");
			try{
				// The peer's host and port are stored in DtaInfo; an IOException while reading the
				// address becomes error 10000.
				InetSocketAddress socketAddress = (InetSocketAddress)socketClient.getChannel().getRemoteAddress();
				dtaInfo.setThirdIp(socketAddress.getHostName());
				dtaInfo.setThirdPort(socketAddress.getPort());
			}catch(IOException e){
				throw new BaseException("10000",e);
			}
			
			// The bytes sent are read from __GDTA_FORMAT[0].__ITEMDATA after buildFmt() runs.
			buildFmt();
			DtaParam dtaParam = ((DTA) PoolOperate.getResData(
					PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
			String sessionEvt = dtaParam.getSession();
			if (StringTool.isNullOrEmpty(sessionEvt)) {
				throw new BaseException("11261", dtaInfo.getDtaName());
			}
			sessionName = (String) Expr.calc(sessionEvt, dtaInfo.getTpId(), 0);
			drqInfo.setReqId(sessionName);
			byte[] data = (byte[])EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA");
			// The session is registered under sessionName before sending, but only when ackFlag is
			// not 1, so a reply that arrives quickly can still find it.
			if (drqInfo.getAckFlag()!=1) {
				LinkManager.getInstance().putSession(sessionName, linkSession);
			}
				socketClient.nioSend(data, data.length, waitTime);
			}finally {
				
				// The link is returned to the pool whether or not the send succeeded.
				LinkManager.getInstance().releaseItem(dtaName, socketClient.getId());
				
			}
			
			dtaInfo.setSendEndFlag(true);
			
			// As with the begin event, a service after-call event overrides the DTA-level one.
			String afterCall = service.getEvtAcallEnd();
			if (!StringTool.isNullOrEmpty(afterCall)) {
				Expr.calc(afterCall, dtaInfo.getTpId(), 0);
				TransLog.getInstance().info(
						"链路DTA内部请求后事件，表达式[" + afterCall + "]");
			} else {
				if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtAcallEnd())) {
					Expr.calc(dta.getDtaParm().getEvtAcallEnd(), dtaInfo
							.getTpId(), 0);
					TransLog.getInstance().info(
							"链路DTA内部请求后事件，表达式["
									+ dta.getDtaParm().getEvtAcallEnd() + "]");
				}
			}
		}catch(BaseException bbExp){
			// The node is marked failed, and the exception is kept in bExp so the finally block
			// does not replace it with its own error.
			DtaRunProcess.endNodeInfo(dta.getName(), nodeName, false);
			bExp=bbExp;
			throw bbExp;
		}catch(Exception e){
			DtaRunProcess.endNodeInfo(dta.getName(), nodeName, false);
			bExp=new BaseException("11237",e,dtaInfo.getDtaName(),dtaInfo.getInstId(),dtaInfo.getSvcName());
			throw	bExp;
		}
		finally {
			// These events run on success and on failure. An error here is raised as 11237 only
			// when no earlier exception is already being thrown.
			try {
				String afterCall = service.getEvtConvsvcBegin();
				if (!StringTool.isNullOrEmpty(afterCall)) {
					Expr.calc(afterCall, dtaInfo.getTpId(), 0);
					TransLog.getInstance().info(
							"目的DTA内部请求后事件，表达式[" + afterCall + "]");
				} else {
					if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtConvsvcBegin())) {
						afterCall = dta.getDtaParm().getEvtConvsvcBegin();
						Expr.calc(afterCall, dtaInfo
								.getTpId(), 0);
						TransLog.getInstance().info(
								"目的DTA内部请求后事件，表达式["
										+ dta.getDtaParm().getEvtConvsvcBegin()
										+ "]");
					}
				}			
				
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
				if (bExp == null) {
					throw new BaseException("11237",e,dtaInfo.getDtaName(),dtaInfo.getInstId(),dtaInfo.getSvcName());
				}
			}
			// When ackFlag is 1, no session was registered to hold the TP, so the TP id is given
			// back here.
			if(drqInfo.getAckFlag()==1){
				DataPoolManager.restoreEpId(dtaInfo.getTpId());
			}
		}
		TransLog.getInstance().info("目的DTA目的Dta处理外部请求结束");
	}
	
	/**
	 * Does nothing; stopping is driven by flag and the instance state checked in run().
	 */
	@Override
	public void 	down() {
		
	}

}
