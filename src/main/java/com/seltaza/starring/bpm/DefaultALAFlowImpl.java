/*
 * Runs services of an ALA on this node for three kinds of entry: inner requests that arrive as DRQ
 * messages, in-process local calls, and remote or serial calls made from a running flow. For a DRQ
 * request, recvInnerReq checks the runtime state in RuntimePool and records statistics. handleReq
 * then loads the entry data into the task pool (TP), either from a serialized buffer or by copying
 * the sender's CP table, and runs the service. processService decides whether a Spring transaction
 * wraps the work, and service surrounds the flow engine with pre, success, failure and end
 * expressions. The DtaInfo in use is kept under "Dta_Run_Info" in GVarContainer, and each call
 * path puts the caller's one back in a finally block. sendInnerRsp copies the TP into the CP, pops
 * the call stack to address the reply and sends it. handleRsp and down give pool ids back.
 */
package com.seltaza.starring.bpm;

import com.seltaza.starring.bpm.flow.IFlowEngine;
import com.seltaza.starring.data.route.IDataSourceRoute;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.comm.IDataMap;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.esb.drq.ParalMsgReg;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.ErrInfo;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.app.App;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.QueueStateInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.dta.StackInfo;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * The three collaborators below are injected through setters and must be set before any service
 * runs: flowEngine is used by every execution path, dataMap only by localCall2, and dsRoute only
 * when a transaction is opened.
 */
public class DefaultALAFlowImpl implements IALAFlow{
	/*流程引擎对象*/
	private IFlowEngine flowEngine;
	/**
	 * Moves data between two pools; localCall2 calls it with direction argument 1 before the
	 * called service and 2 after it, and treats a false return as failure 11221.
	 */
	private IDataMap dataMap;
	/**
	 * Gives processService the PlatformTransactionManager for a service's database domain whenever
	 * a new transaction must be started.
	 */
	private IDataSourceRoute dsRoute;
	public IDataSourceRoute getDsRoute() {
		return dsRoute;
	}
	public void setDsRoute(IDataSourceRoute dsRoute) {
		this.dsRoute = dsRoute;
	}
	
	public IFlowEngine getFlowEngine() {
		return flowEngine;
	}
	public void setFlowEngine(IFlowEngine flowEngine) {
		this.flowEngine = flowEngine;
	}
	public IDataMap getDataMap() {
		return dataMap;
	}
	public void setDataMap(IDataMap dataMap) {
		this.dataMap = dataMap;
	}
	/**
	 * 计算交易超时时间，根据交易的最大运行时间、最小运行时间、已经运行时间以及交易剩余时间和对应的阀值来确定是否超时
	 * @param alaParam
	 * @param svcLogic
	 * @param serviceConuntInfo
	 * @param timeout
	 * @return
	 */
	protected boolean calculateTimeOut(AlaParam alaParam,SvcLogic svcLogic,ServiceCountInfo serviceConuntInfo,long timeout){
		/*默认允许继续执行*/
		boolean result=true;
		// Zero or negative remaining time drops to the else-branch and refuses the run; the
		// statistical checks below apply only when some time is left.
		if(timeout>0){
			/*计算交易的超时时间*/
			long tranTime=0;
			// The service-level timeout wins over the ALA-level one when it is non-zero; the raw
			// getTimeOut value is compared with timeout without any scaling.
			if(svcLogic.getTimeOut()!=0){
				tranTime=svcLogic.getTimeOut();
			}else{
				tranTime =alaParam.getTimeOut();
			}
			/*只有交易执行超过50次且有成功记录才进行判断*/
			if(serviceConuntInfo.getTranNum()>50&&serviceConuntInfo.getSucessdNum()!=0){
				/*计算该交易预估出的完成时间*/
				long minTime=serviceConuntInfo.getMaxProcessTime()
						+serviceConuntInfo.getMinProcessTime()
						+(4L*serviceConuntInfo.getProcessTime())/serviceConuntInfo.getTranNum();
				/*预估时间大于最小处理时间时取最小处理时间*/
				if(minTime>serviceConuntInfo.getMinProcessTime()){
					// minTime starts as max + min + 4 × average, which is above the minimum
					// whenever the max or average term is positive, so it is usually clamped to
					// the minimum. Example: max 800, min 100, total 20000 over 100 runs gives 800
					// + 100 + 800 = 1700, clamped to 100.
					minTime=serviceConuntInfo.getMinProcessTime();
				}
					/*如果交易的剩余时间大于交易的超时时间*/
					if(timeout>=tranTime){
						// The time left covers the whole configured timeout, so the run is allowed
						// whatever the statistics say.
						result=true;
					}else{
						/*如果交易的剩余时间大于交易超时时间20%且预估时间大于超时时间50%*/
						if(timeout>(tranTime*20/100)&&minTime>(tranTime*50/100)){
							// Example: tranTime 10000, timeout 3000 (more than 2000) and minTime
							// 6000 (more than 5000) is allowed. With tranTime 10000, timeout 40
							// and minTime 100, the first test fails (40 is not above 2000), and
							// the last test refuses because 40 < 50.
							result=true;
						}else {
							/*如果剩余时间小于预估时间50%*/
							if(timeout<(minTime*50/100)) result=false;
							else result=true;
						}
					}
			}else{
				/*如果样本次数不足或者成功次数为0*/
				result=true;
			}
		}else if(timeout<=0){
			// No time remains, so the run is refused no matter how many samples exist.
			result=false;
		}
		// Returns true to let the service run. handleReq turns false into exception 11233.
		return result;
	}
	/**
	 * 接收DRQ消息，DTA对象初始化
	 * @param alaParam
	 * @param svcLogic
	 * @param drqInfo
	 * @param dtaInfo
	 */
	@Override
	public void recvInnerReq(AlaParam alaParam,SvcLogic svcLogic,DrqMsgInfo drqInfo,
			DtaInfo dtaInfo){
		// Merged services cannot be entered through an inner request. The call fails with 15015
		// before any runtime state or counter is touched.
		if(svcLogic.isMerged()){
      throw new BaseException("15015",new Object[]{svcLogic.getName()});
		}
		/*获取本地运行态信息*/
		DtaRunInfo dtaRunInfo=RuntimePool.getInstance().getDtaInfoHashMap().get(alaParam.getName());
		/*判断ALA状态*/
		if(dtaRunInfo.getDta_stat()==DtaRunInfo.DTA_STOP){
			/*本地ALA不存在*/
			throw new BaseException("15007",new Object[]{alaParam.getName()});
		}
		/*判断服务状态*/
		ServiceCountInfo serviceCountInfo=dtaRunInfo.getSrvInfoHashMap().get(svcLogic.getName());
		// A service count state of 0 marks the service as unavailable on this node, and the call
		// is rejected with 15008.
		if(serviceCountInfo.getState()==0){
			/*本地服务不存在*/
			throw new BaseException("15008",new Object[]{alaParam.getName(),
					svcLogic.getName()});
		}
		/*设置流水号，版本信息*/
		dtaInfo.setSeqNo(drqInfo.getsDtaSeq());
		// The deployment and parameter versions carried in the message replace those on the
		// DtaInfo. The definitions later resolved by version come from these values.
		dtaInfo.setDepVersion(drqInfo.getDepVersion());
		dtaInfo.setParVersion(drqInfo.getParVersion());
		// Type 2 is the same value that localCall2, remoteCall and serialCall set for their inner
		// calls.
		dtaInfo.setDtaType(2);
		/*设置drq对象*/
		dtaInfo.setDrqInfo(drqInfo);
		/*如果是同机交易,使用发送节点的CP,否则使用本地节点的CP*/
		if(drqInfo.isSameMachineFlag())
			dtaInfo.setCpId(drqInfo.getCpId());
		else 
			dtaInfo.setCpId(DataPoolManager.requestEpId(3,
					dtaInfo.getDtaName()));
    // The receive time is stored on the DtaInfo; handleReq takes its own timestamp rather than
    // reading this one.
    Long currTime = System.currentTimeMillis();
		dtaInfo.setCurrTime(currTime);
		/*更新交易消息信息*/
		QueueStateInfo reqInfo = dtaRunInfo.getReqInfo();
		// Refreshes the request queue snapshot: the total pending count, then the counts for
		// priorities 1 to 5, all from this ALA's DRQ message group.
		reqInfo.setMessageNum(DRQ.getMsgGroup(alaParam.getName()).getRequestCount());
		reqInfo.setPrio1(DRQ.getMsgGroup(alaParam.getName()).getRequestCount((short)1));
		reqInfo.setPrio2(DRQ.getMsgGroup(alaParam.getName()).getRequestCount((short)2));
		reqInfo.setPrio3(DRQ.getMsgGroup(alaParam.getName()).getRequestCount((short)3));
		reqInfo.setPrio4(DRQ.getMsgGroup(alaParam.getName()).getRequestCount((short)4));
		reqInfo.setPrio5(DRQ.getMsgGroup(alaParam.getName()).getRequestCount((short)5));
		/*更新当前ALA接收信息，形成轨迹信息*/
		dtaRunInfo.executeTranLevel(dtaInfo.getPriority()-1,drqInfo.getSvcPrio()-1);

		/*更新ALA实例运行信息*/
		DtaInstInfo dtaInstInfo = dtaRunInfo.getDtaInstHashMap().get(dtaInfo.getInstId());
		// The per-instance counter array is indexed by service priority minus one, so priority 1
		// uses slot 0. A priority outside the array's size throws ArrayIndexOutOfBoundsException.
		dtaInstInfo.getExecuteNum()[drqInfo.getSvcPrio()-1]++;
		/*修改轨迹信息*/
		int level = dtaInfo.getPriority();
		// This lookup uses the DtaInfo's own ALA name. When that equals alaParam's name it is the
		// same entry updated just above, so its level and execution counters are raised a second
		// time.
		DtaRunInfo info = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaInfo.getDtaName());
		info.executeTranLevel(level-1,drqInfo.getSvcPrio() - 1);
		info.getDtaInstHashMap().get(dtaInfo.getInstId()).getExecuteNum()[drqInfo.getSvcPrio()-1]++;
		/*开始统计*/
		DtaRunProcess.beginRecStat(alaParam.getName(),drqInfo.getDsvcName(),dtaInfo.getInstId(),
				level,dtaInfo.getSeqNo(),1);
	}
	/**
	 * 接收DRQ消息，DTA对象初始化
	 * @param alaParam
	 * @param svcLogic
	 * @param drqInfo
	 */
	@Override
	public void recvInnerReq(AlaParam alaParam,SvcLogic svcLogic,
			DrqMsgInfo drqInfo) {
    // Convenience overload: every check and update is done by the four-argument form with the
    // current DtaInfo.
    DtaInfo dtaInfo=DtaInfo.getInstance();
		recvInnerReq(alaParam,svcLogic,drqInfo,dtaInfo);
	}

	@Override
	public void recvInnerReq(AlaParam alaParam,
			DrqMsgInfo drqInfo) {
    DtaInfo dtaInfo=DtaInfo.getInstance();
		String svcName=drqInfo.getSvcName();
		// The service is resolved with the DtaInfo's deployment version as it stands before the
		// call. The four-argument method replaces that version with the message's only afterwards.
		ALA ala=PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion()).getAlaHashMap().get(alaParam.getName());
    SvcLogic svcLogic = ala.getSvcLogicHashMap().get(svcName);
		recvInnerReq(alaParam,svcLogic,drqInfo,dtaInfo);
	}
	/**
	 * 导入数据包
	 */
	@Override
	public void handleReq(AlaParam alaParam,SvcLogic svcLogic,
			DrqMsgInfo drqInfo) {
		// Convenience overload: it passes the current DtaInfo to the four-argument form, which
		// does all the work.
		DtaInfo dtaInfo=DtaInfo.getInstance();	
		handleReq(alaParam,svcLogic,drqInfo,dtaInfo);
	}
	/**
	 * Builds a fresh DtaInfo that owns newly requested TP (kind 1) and CP (kind 3) ids, and makes
	 * it current before its fields are filled. The caller must give both ids back through
	 * down(DtaInfo).
	 */
	public DtaInfo init(String alaName,String svcName,String parVersion,String depVersion,String machName){
		/*获取CP和TP*/
  	String tpId=DataPoolManager.requestEpId(1,alaName);
    String cpId=DataPoolManager.requestEpId(3,alaName);
  	/*初始化运行信息,本机GDTA信息*/
  	DtaInfo dtaInfo=new DtaInfo();
  	dtaInfo.setParVersion(parVersion);
    dtaInfo.setDepVersion(depVersion);
    GVarContainer.setVar("Dta_Run_Info", dtaInfo);
    dtaInfo.setMachineName(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName());
    ESAdmin admin=PoolOperate.getParmPoolByVersion(parVersion).getEsadmin();
    // The node id is read from the ESAdmin machine parameters of the given parameter version,
    // keyed by the machine name passed in.
    String nodeId=admin.getMachParm(machName).getNodeId();
    dtaInfo.setNodeName(nodeId);
    // Replaces the local machine name set a few lines above with the name passed in, the same one
    // used to find the node id.
    dtaInfo.setMachineName(machName);
    dtaInfo.setTpId(tpId);
    dtaInfo.setCpId(cpId);
    dtaInfo.setDtaName(alaName);
    dtaInfo.setSvcName(svcName);
    return dtaInfo;
	}
  /**
   * 导入数据包并执行服务
   * @param dtaInfo
   */
  @Override
  public void handleReq(AlaParam alaParam,SvcLogic svcLogic,
			DrqMsgInfo drqInfo,DtaInfo dtaInfo) {
		/*获取本地运行态信息*/
		DtaRunInfo dtaRunInfo=RuntimePool.getInstance().getDtaInfoHashMap().get(alaParam.getName());
		/*判断ALA状态*/
		if(dtaRunInfo.getDta_stat()==DtaRunInfo.DTA_STOP){
			throw new BaseException("15007",new Object[]{alaParam.getName()});
		}
		/*判断服务状态*/
		ServiceCountInfo serviceCountInfo=dtaRunInfo.getSrvInfoHashMap().get(svcLogic.getName());
		if(serviceCountInfo.getState()==0){
			throw new BaseException("15008",new Object[]{alaParam.getName(),
					svcLogic.getName()});
		}
		// Full-timeout mode is read from the current parameter pool, not from the pool of the
		// message's parameter version.
		ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
		dtaInfo.setDrqInfo(drqInfo);
    String tpID = dtaInfo.getTpId();

        // currTime is taken just before the checks, so the elapsed term subtracted below is close
        // to zero and availableTime is in practice the full timeout in milliseconds.
        Long currTime=System.currentTimeMillis();
        long availableTime=0;
        /*检查剩余时间是否足够完成交易*/
        if(esAdmin.isFullTimeOut()){
          // In full-timeout mode the budget is the timeout the message still carries. Example: a
          // message timeout of 5000 gives about 5000 ms, which calculateTimeOut then judges.
          availableTime=drqInfo.getTimeOut()-(System.currentTimeMillis()-currTime);
          if(!calculateTimeOut(alaParam,svcLogic,serviceCountInfo,availableTime)){
            throw new BaseException("11233",
                new Object[]{alaParam.getName(),dtaInfo.getInstId()+"",svcLogic.getName()});
          }
        }else if((svcLogic.getTimeOut()!=0)||(alaParam.getTimeOut()!=0)){
          // Otherwise the configured timeout is used in milliseconds, service level first.
          // Example: a service timeout of 30 gives 30000. When neither level is configured, no
          // time check is made.
          availableTime=(svcLogic.getTimeOut()!=0?svcLogic.getTimeOut()*1000:alaParam.getTimeOut()*1000)
              -(System.currentTimeMillis()-currTime);
          if(((svcLogic.getTimeOut()!=0)||(alaParam.getTimeOut()!=0))
              &&!calculateTimeOut(alaParam,svcLogic,serviceCountInfo,availableTime)){
            throw new BaseException("11233",
                new Object[]{alaParam.getName(),dtaInfo.getInstId()+"",svcLogic.getName()});
          }
        }
        /*按部署版本重新获取服务定义*/
        ResPool resPool=PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion());
        String alaName=alaParam.getName();
        String svcName=svcLogic.getName();
        ALA ala=resPool.getAlaHashMap().get(alaName);
        // The service is looked up again in the resource pool of the DtaInfo's deployment version,
        // so the flow that runs is the one that version defines. alaParam is not looked up again.
        svcLogic=ala.getSvcLogicHashMap().get(svcName);
        String appName=ala.getAppName();
        App app=resPool.getAppHashMap().get(appName);
        resPool.getProject();
        // A message without a CP id takes the DtaInfo's CP, so the same-machine copy below always
        // has a source pool id.
        if(StringTool.isNullOrEmpty(drqInfo.getCpId())){
          drqInfo.setCpId(dtaInfo.getCpId());
        }
        /*本次服务入口数据复制*/
        /*在同机交易时使用CP，跨机交易时使用SDO*/
        byte[] bytes = drqInfo.getSdoBuffer();
        /*如果是跨机交易，装配数据*/
        if (bytes != null) {
          // Cross-machine request: the serialized buffer is unpacked into the TP, then removed
          // from the message so it is not sent on again.
          EPOper.bufToEP(tpID, bytes);
          drqInfo.setSdoBuffer(null);
        }
        else {
          /*同机交易采用复制方式*/
          DataPool cpPool=DataPoolManager.getEpById(drqInfo.getCpId());
          DataPool tpPool=DataPoolManager.getEpById(tpID);
          Map cpElement=cpPool.getElementTable();
          Map tpElement=tpPool.getElementTable();
          Iterator iterator=cpElement.keySet().iterator();
          while(iterator.hasNext()){
            String elementName=(String)iterator.next();
            tpElement.put(elementName,cpElement.get(elementName));
          }
        }
        /*清除目的ALA*/
        drqInfo.setdDtaName(null);
        // The message's destination ALA is cleared and its service name set to the resolved
        // service. Type 0 in the following processService call takes the service() path with its
        // events, not the bare flow call used for type 1.
        drqInfo.setSvcName(svcLogic.getName());
        /*执行交易*/
				processService(dtaInfo,alaParam, svcLogic,0);
    return;
  }
	/*处理应答包,回收CP*/
	@Override
	public void handleRsp(AlaParam alaParam,SvcLogic svcLogic,DrqMsgInfo drqInfo,DtaInfo dtaInfo) {
		// Only acknowledged replies (ack flag 1) release resources. The concurrency count kept for
		// this ALA, machine, version, priority and destination type is reduced first. Then the CP
		// id is returned and set to null, so down(DtaInfo) skips it later.
		if(drqInfo.getAckFlag()==1){
			try{
				ParalMsgReg.reduceParal(alaParam.getName(),dtaInfo.getMachineName(),
						drqInfo.getParVersion(),drqInfo.getSvcPrio(),drqInfo.getDstType());
			}catch (Exception e) {
				// A failure while reducing the concurrency count is only printed, so the CP is
				// still released after it.
				e.printStackTrace(BaseLog.getExpOut());
			}
			/*释放CP*/
			DataPoolManager.restoreEpId(dtaInfo.getCpId());
			dtaInfo.setCpId(null);
		}		
	}
	/**
	 * 发送应答包
	 */
	@Override
	public void sendInnerRsp(AlaParam alaParam,SvcLogic svcLogic,
			DrqMsgInfo drqInfo,DtaInfo dtaInfo) {
		// Only requests with ack flag 0 get a reply. The sent flag set below turns repeat calls
		// for the same DtaInfo into no-ops.
		if(drqInfo.getAckFlag()!=0){
			return;
		}
		/*如果已经发送应答,退出*/
		if(dtaInfo.isSendInnerRsped()){return;}
		ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
		/*复制出口信息*/
		long currTime=System.currentTimeMillis();
		dtaInfo.setSendInnerRsped(true);
		// The top of the message's call stack says where the reply goes: result type, ALA,
		// machine, service name, request id and response code.
		StackInfo stackInfo=drqInfo.popStack();
		/*设置应答消息类型,返回应答消息*/
		drqInfo.setDstType(stackInfo.getResType());
		drqInfo.setdDtaName(stackInfo.getResDta());
		drqInfo.setdMachnName(stackInfo.getResMch());
		drqInfo.setSmachnName(dtaInfo.getMachineName());
		drqInfo.setisFile(dtaInfo.getDrqInfo().isFile());
		drqInfo.setDsvcName(stackInfo.getSvcName());
		// currTime and currentTime are read a few statements apart, so the elapsed time subtracted
		// from the timeout below is close to zero.
		long currentTime=System.currentTimeMillis();
		drqInfo.setSvcName(svcLogic.getName());
		drqInfo.setSdtaName(alaParam.getName());
		drqInfo.setSrcType(2);
		/*设置超时时间*/
		if(esAdmin.isFullTimeOut())
			drqInfo.setTimeOut(drqInfo.getTimeOut()-(currentTime-currTime));
		else	if((svcLogic.getTimeOut()!=0)||(alaParam.getTimeOut()!=0)){
			// Example: outside full-timeout mode, with a service timeout of 10, the reply carries
			// about 10000 ms. In full-timeout mode the message keeps its own remaining timeout.
			drqInfo.setTimeOut(svcLogic.getTimeOut()!=0?(svcLogic.getTimeOut()*1000)-(currentTime-currTime):(alaParam.getTimeOut()*1000)-(currentTime-currTime));
		}
		// The queue type chosen next maps response code 200 to 1, 100 to 2 and any other value to
		// 3.
		drqInfo.setReqId(stackInfo.getReqId());
		/*设置应答类型*/
		drqInfo.setqType(stackInfo.getRsp()==200?(short)1
				:(stackInfo.getRsp()==100
						?(short)2:(short)3));
		// The reply travels through this DtaInfo's CP. On same-machine calls recvInnerReq set that
		// to the sender's CP id.
		drqInfo.setCpId(dtaInfo.getCpId());
		/*设置调用的服务名*/
		EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__GDTA_SVCNAME",drqInfo.getDsvcName());
		/*复制出口信息到CP*/
		if(!dtaInfo.isSerial()){
			// For a non-serial DtaInfo the CP table is emptied before the TP is copied in, so the
			// request-side entries are gone. In serial mode there is no clear.
			DataPool cpPool=DataPoolManager.getEpById(drqInfo.getCpId());
			cpPool.getElementTable().clear();
		}
		DataPool.copyPool(dtaInfo.getTpId(),drqInfo.getCpId());
		// Cross-machine replies carry the CP as a serialized buffer, the same form that handleReq
		// unpacks with bufToEP for requests.
		if(!drqInfo.isSameMachineFlag()){
			/*跨机序列化*/
			byte[] buff=EPOper.epToBuf(drqInfo.getCpId());
			drqInfo.setSdoBuffer(buff);
		}
		/*减少并发数*/
		ParalMsgReg.reduceParal(alaParam.getName(),dtaInfo.getMachineName(),
				drqInfo.getParVersion(),drqInfo.getSvcPrio(),drqInfo.getDstType());
		/*发送应答*/
		DRQ.sendData(drqInfo,(short)2);
	}
	/*释放CP和TP*/
	public void down(DtaInfo dtaInfo) {
		// The CP and the TP are released in separate try blocks, so a failure on the CP still lets
		// the TP be returned. Failures are logged under 15002 and not rethrown, and a null id is
		// skipped.
		try{
			if(null!=dtaInfo.getCpId())DataPoolManager.restoreEpId(dtaInfo.getCpId());
		}catch(Exception e){
	    new ErrLog().errlog("15002",new Object[]{dtaInfo.getCpId()});
		}
		try{
			if(null!=dtaInfo.getTpId())DataPoolManager.restoreEpId(dtaInfo.getTpId());
		}catch(Exception e){
	    new ErrLog().errlog("15002",new Object[]{dtaInfo.getTpId()});
		}

	}

	/**
	 * Empty: this overload releases nothing.
	 */
	@Override
	public void down(String tpId,AlaParam alaParam,
			SvcLogic svcLogic) {
	}

	/**
	 * 本地调用
	 */
	@Override
	public void localCall(String alaName, String svcName,boolean handlingEvent,boolean extendsTran){
		// The service runs on a clone made current for the call. The finally block makes the
		// caller's DtaInfo current again and gives it back only the clone's DrqInfo.
		DtaInfo dtaInfoBak = DtaInfo.getInstance();
		DtaInfo dtaInfo = dtaInfoBak.objectClone();
		try{
		GVarContainer.setVar("Dta_Run_Info", dtaInfo);
		/*查找对应的ALA定义*/
		ResPool resPool = PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion());
		ALA ala = resPool.getAlaHashMap().get(alaName);
		AlaParam alaParam = ala.getAlaParam();
		SvcLogic svcLogic = ala.getSvcLogicHashMap().get(svcName);
		// Merged services fail with 15015, and services not marked for local calls fail with
		// 15004, before any DtaInfo field changes.
		if(svcLogic.isMerged()){
      throw new BaseException("15015",new Object[]{svcName});
		}
		if(!svcLogic.isLocalCall()){
      throw new BaseException("15004",
          new Object[]{alaName,svcName});
		}
		/*设置DTA信息*/
		dtaInfo.setDtaName(alaName);
		dtaInfo.setSvcName(svcName);
		dtaInfo.setMachineName(dtaInfoBak.getMachineName());
		dtaInfo.setInElemName(svcLogic.getInElemName());
		// The getCompSDO call on the exit element name that follows is made only for its effect;
		// its result is not kept. The later processService call passes handlingEvent and
		// extendsTran through unchanged.
		dtaInfo.setOutElemName(svcLogic.getOutElemName());
		/*创建出口对象*/
		EPOper.getCompSDO(dtaInfo.getTpId(), svcLogic.getOutElemName());
		/*执行交易*/
		processService(dtaInfo,alaParam,svcLogic,handlingEvent,extendsTran);
		}finally{
			// Only the DrqInfo returns to the caller. Changes the called service made to the
			// message, such as its error number, stay visible after the call.
			dtaInfoBak.setDrqInfo(dtaInfo.getDrqInfo());
			GVarContainer.setVar("Dta_Run_Info", dtaInfoBak);
		}
	}

	/**
	 * Unlike localCall, runs the service in its own TP and CP created by init. Entry data is
	 * mapped in from the caller's TP through dataMap before the service, and exit data is mapped
	 * back after it. Both pools are released and the caller's DtaInfo is made current again in
	 * finally, even on failure.
	 */
	public void localCall2(String alaName, String svcName,boolean handlingEvent,boolean extendsTran) {
		DtaInfo dtaInfoBak = DtaInfo.getInstance();	
		DtaInfo dtaInfo = null;
		try{
			/*查找对应的ALA定义*/
			ResPool resPool = PoolOperate.getResPoolByVersion(dtaInfoBak.getDepVersion());
			ALA ala = resPool.getAlaHashMap().get(alaName);
			AlaParam alaParam = ala.getAlaParam();
			SvcLogic svcLogic = ala.getSvcLogicHashMap().get(svcName);
			if(svcLogic.isMerged()){
	      throw new BaseException("15015",new Object[]{svcName});
			}
			if(!svcLogic.isLocalCall()){
	      throw new BaseException("15004",
	          new Object[]{alaName,svcName});
			}
			/*初始化DTA信息*/
			dtaInfo = init(alaName,svcName,dtaInfoBak.getParVersion(),
					dtaInfoBak.getDepVersion(),dtaInfoBak.getMachineName());
			/*设置流水号、版本信息*/
			dtaInfo.setSeqNo(dtaInfoBak.getSeqNo());
			dtaInfo.setDepVersion(dtaInfoBak.getDepVersion());
			dtaInfo.setParVersion(dtaInfoBak.getParVersion());
			// The called service runs under the caller's instance id and sequence number instead
			// of taking an idle instance.
			dtaInfo.setInstId(dtaInfoBak.getInstId());
			dtaInfo.setDtaType(2);
			/*设置DRQ对象,获得母包的超时时间*/
			DrqMsgInfo drqInfo = new DrqMsgInfo();
			dtaInfo.setDrqInfo(drqInfo);
			// The new message carries only the caller's remaining timeout; its other fields keep
			// their constructor defaults.
			drqInfo.setTimeOut(dtaInfoBak.getDrqInfo().getTimeOut());
			dtaInfo.setInElemName(svcLogic.getInElemName());
			dtaInfo.setOutElemName(svcLogic.getOutElemName());
			GVarContainer.setVar("Dta_Run_Info", dtaInfo);
			/*导入入口数据*/
			if(!dataMap.processDataMap(dtaInfoBak.getTpId(),dtaInfo.getTpId(),2,2, 
					dtaInfoBak.getDtaName(),dtaInfoBak.getSvcName(),
					alaName,svcName,1,dtaInfo.getDepVersion())){
	      // A failed entry mapping stops the call with 11221 before the service runs; the finally
	      // block still releases the new pools.
	      throw new BaseException("11221",new Object[]{dtaInfoBak.getDtaName(),dtaInfoBak.getSvcName(),
	      		alaName,svcName});
			}
			/*执行交易*/
			processService(dtaInfo,alaParam,svcLogic,handlingEvent,extendsTran);
			/*导出出口数据*/
			if(!dataMap.processDataMap(dtaInfo.getTpId(),dtaInfoBak.getTpId(),2,2, 
					alaName,svcName,
					dtaInfoBak.getDtaName(),dtaInfoBak.getSvcName(),2,dtaInfo.getDepVersion())){
	      // A failed exit mapping also raises 11221 after the service has already run, so its
	      // effects are not undone here.
	      throw new BaseException("11221",new Object[]{alaName,svcName,
	      		dtaInfoBak.getDtaName(),dtaInfoBak.getSvcName()});			}
		}finally{
			// dtaInfo is still null when the lookups or checks fail before init, and then there is
			// nothing to release.
			if(null != dtaInfo) down(dtaInfo);
			GVarContainer.setVar("Dta_Run_Info", dtaInfoBak);
		}
	}

	@Override
	public boolean remoteCall(String alaName, String svcName) {
		// Reuses the current DtaInfo and its DRQ message, pointed at alaName and svcName for the
		// call. Failures are turned into a false return with DRQ error number 3, and the names are
		// restored in finally.
		DtaInfo dtaInfo=DtaInfo.getInstance();
		dtaInfo.setDtaType(2);
		DrqMsgInfo drqInfo=dtaInfo.getDrqInfo();
		String dtaNameBak=dtaInfo.getDtaName();
    String svcNameBak=dtaInfo.getSvcName();
		// Log step numbering restarts for the called service, with the message's current step
		// recorded as the parent step.
		dtaInfo.setParentLogStepNo(drqInfo.getLogStep());
		dtaInfo.setLogStepNo(0);
		// The per-call log context is cleared here and again in the outer finally, so nothing from
		// the caller's context is carried in or out.
		dtaInfo.setHeadBuffer(null);
		dtaInfo.setAdapterLogParam(null);
    dtaInfo.setLogpath(null);
    dtaInfo.setSysLogParam(null);
		drqInfo.setdDtaName(alaName);
		drqInfo.setSvcName(svcName);
		String tpID = dtaInfo.getTpId();
		/*查找GDTA_FORMAT*/
		CompSDO formatSDO = null;
		Long instno = null;
		try{
			ResPool resPool = PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion());
			// formatSDO stays null if this lookup throws. The catch blocks check for that before
			// writing any error fields.
			formatSDO = EPOper.getCompSDO(tpID, "__GDTA_FORMAT");
			/*初始化*/
			dtaInfo.setDtaName(alaName);
			dtaInfo.setSvcName(svcName);
			DtaRunInfo dtaRunInfo = null;
			try{
				ALA ala = resPool.getAlaHashMap().get(alaName);
				AlaParam alaParam = ala.getAlaParam();
				SvcLogic svcLogic = ala.getSvcLogicHashMap().get(svcName);
				/*设置DTA信息*/
				dtaInfo.setPriority(svcLogic.getPrioParm());
				dtaInfo.setInElemName(svcLogic.getInElemName());
				dtaInfo.setOutElemName(svcLogic.getOutElemName());
				/*判断ALA是否在运行,获得机器信息*/
        dtaRunInfo=RuntimePool.getInstance().getDtaInfoHashMap().get(alaName);
				if(dtaRunInfo==null){
	        throw new BaseException("15007",new Object[]{dtaInfo.getDtaName()});
				}
				// A stopped ALA is retried three times, 500 ms apart, reading the runtime state
				// again each time. If it is still stopped on the third read, the call fails with
				// 12199. An interrupt during the sleep reaches the generic catch and returns
				// false.
				if(dtaRunInfo.getDta_stat()==DtaRunInfo.DTA_STOP){
					/*每隔500毫秒尝试计算一次，3次 */
					for(int i=1;i<=3;i++){
						TransLog.getInstance().info("计算路由失败,预期DTA["+dtaInfo.getDtaName()+"]暂时未找到!,等待刷新第"+i+"次!",new Object[0]);
						Thread.sleep(500);
						dtaRunInfo=RuntimePool.getInstance().getDtaInfoHashMap().get(alaName);
						if(dtaRunInfo.getDta_stat()!=DtaRunInfo.DTA_STOP){
							TransLog.getInstance().info("计算路由成功,预期DTA["+dtaInfo.getDtaName()+"]已启动!",new Object[0]);
							break;
						}	
						if(dtaRunInfo.getDta_stat()==DtaRunInfo.DTA_STOP && i==3){
							TransLog.getInstance().error("计算路由失败,预期DTA["+dtaInfo.getDtaName()+"]未找到!,第"+i+"次!",new Object[0]);
							throw new BaseException("12199",new Object[]{dtaInfo.getDtaName()});
						}
					}
				}
				// Takes an idle instance id from the pool selected by argument 1. From this point
				// the inner finally gives it back, whether the call succeeds or fails.
				instno=dtaRunInfo.getIdleDtaInstID(1);
				/*没有空闲ALA,抛出异常*/
				if(null==instno){
		      throw new BaseException("15006",new Object[]{alaName});
				}
				dtaInfo.setInstId(instno);
				// Marks the instance busy and, because type is 2, raises its transaction and
				// unfinished counters.
				init(dtaInfo,dtaRunInfo,2);
				// The merged and remote-call checks run only after an instance is taken; if they
				// fail, the inner finally gives the instance back.
				if(svcLogic.isMerged()){
		      throw new BaseException("15015",new Object[]{svcName});
				}
				if(!svcLogic.isRemoteCall()){
		      throw new BaseException("15003",
		          new Object[]{alaName,svcName});
				}
				/*判断ALA是否存在*/
				if(dtaRunInfo.getDta_stat()==DtaRunInfo.DTA_STOP){
		      throw new BaseException("15007",new Object[]{alaName});
				}
				/*判断服务状态*/
				ServiceCountInfo serviceCountInfo=dtaRunInfo.getSrvInfoHashMap().get(svcName);
				if(serviceCountInfo.getState()==0){
		      throw new BaseException("15008",
		          new Object[]{alaName,svcName});
				}
				/*执行交易*/
				processService(dtaInfo,alaParam,svcLogic,2);
				/*如果是文件交易，复制文件*/
	  		if(drqInfo.isFile()){
	  			// For file calls, the names listed under __GDTA_FORMAT[0].__GDTA_FILENAME are
	  			// copied from WORK_DIR/file/transfile/<this ALA> to the directory named by the
	  			// message's getSsDtaName value.
	  			ArrayList<CompSDO> SDO = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
	  			ArrayList<Object>list=SDO.get(0).get("__GDTA_FILENAME").get();
	  			String[] tempFileName=new String[list.size()];
	  			Iterator<Object> its = list.iterator();
	  			int i=0;
	  			while(its.hasNext()){
	  				String name=(String)its.next();
	  				tempFileName[i]=name;
	  				i++;
	  			}
	  			String srcPath=SysDef.WORK_DIR+SysDef.FILE_SP+"file"+SysDef.FILE_SP+"transfile"
	  			+SysDef.FILE_SP+dtaInfo.getDtaName();
	  			String sdtPath=SysDef.WORK_DIR+SysDef.FILE_SP+"file"+SysDef.FILE_SP+"transfile"
	  			+SysDef.FILE_SP+dtaInfo.getDrqInfo().getSsDtaName();
	  			FileTool.FileCopy(srcPath, sdtPath, tempFileName);
	  		}
				// On success the message's DRQ error number becomes __PLAT_FLOW.__ERR_CODE, and
				// the error message is cleared.
				CompSDO flowSDO = (CompSDO) EPOper.get(dtaInfo.getTpId(),"__PLAT_FLOW",0);
	      flowSDO.setValue("__ERR_CODE",drqInfo.getDrqErrNo()+"");
	      flowSDO.setValue("__ERR_MSG","");				
			}finally{
				/*删除HTTP_HEADER容器*/
				HttpHeaderOper.delete();
				/*释放ALA*/
				if(null != dtaRunInfo && null != instno) dtaRunInfo.addIdleDtaInstID(1,instno);
			}
		}catch(BaseException e){
			// A non-empty, non-zero __ERR_CODE already set by the flow is passed on as __ERR_RET
			// together with its message. Otherwise the generic code 10000 and the exception
			// message are written.
			if(formatSDO != null){
				CompSDO sdo = EPOper.getCompSDO(tpID, "__PLAT_FLOW");
				String temp = (String)sdo.getValue("__ERR_CODE");
				if(temp != null && !temp.equals("") && !temp.equals("0")){
					/*在流程中停机的流程,失败码传递失败码*/
					formatSDO.setValue("__ERR_RET", temp);
					formatSDO.setValue("__ERR_MSG",(String)sdo.getValue("__ERR_MSG") );
				}
				else{
					formatSDO.setValue("__ERR_RET", "10000");
					formatSDO.setValue("__ERR_MSG",e.getMessage());
				}
			}
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000",new Object[]{e,e.getMessage()});
			TransLog.getInstance().error(e.getMessage(),new Object[0]);
			drqInfo.setDrqErrNo(3);
			if (e.getErrorCode() == "15006"){
				drqInfo.setDrqErrNo(4);
			}
			return false;
		}catch(Exception e){
			// Same error propagation as for BaseException. The message error number is set to 3
			// and the method returns false.
			if(formatSDO != null){
				CompSDO sdo = EPOper.getCompSDO(tpID, "__PLAT_FLOW");
				String temp = (String)sdo.getValue("__ERR_CODE");
				if(temp != null && !temp.equals("") && !temp.equals("0")){
					/*在流程中停机的流程,失败码传递失败码*/
					formatSDO.setValue("__ERR_RET", temp);
					formatSDO.setValue("__ERR_MSG",(String)sdo.getValue("__ERR_MSG") );
				}
				else{
					formatSDO.setValue("__ERR_RET", "10000");
					formatSDO.setValue("__ERR_MSG",e.getMessage());
				}
			}
			drqInfo.setDrqErrNo(3);
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000",new Object[]{e,e.getMessage()});
			TransLog.getInstance().error(e.getMessage(),new Object[0]);
			return false;
		}finally{
			/*关闭数据库连接*/
			DtaRunProcess.closeJDBC();
			/*记录统计信息*/
      try{
        // Statistics are closed only if an instance was taken. A failure here is logged and does
        // not change the value returned.
        if(instno!=null) DtaRunProcess.endRecStat(0,alaName,instno,svcName,drqInfo.getsDtaSeq(),1);
      }catch(Exception eFlowStat){
          new ErrLog().errlog("10000",
              new Object[]{"结束，登记ALA[" + alaName + "]插件信息失败:" +
                           eFlowStat.getMessage()});
          TransLog.getInstance().error("结束，登记ALA[" + alaName + "]插件信息失败:" + eFlowStat.getMessage(),new Object[0]);
      }
			// The caller's ALA and service names are put back on the shared DtaInfo, whatever the
			// outcome.
			dtaInfo.setDtaName(dtaNameBak);
			dtaInfo.setSvcName(svcNameBak);
			/*登记日志*/
			new BaseLog().writeLogToFile();
			/*上下文缓存置空*/
			dtaInfo.setHeadBuffer(null);
			dtaInfo.setAdapterLogParam(null);
      dtaInfo.setLogpath(null);
      dtaInfo.setSysLogParam(null);
		}
		return true;
	}

	@Override
	public boolean serialCall(String alaName, String svcName) {
		// Like remoteCall, but it takes no idle instance and fails at once on a stopped ALA. After
		// the service it pops the call stack to address the reply. If the stack is empty, it
		// restores the caller's ALA, service and type on the message.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDtaType(2);
		DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
		String dtaNameBak = dtaInfo.getDtaName();
		String svcNameBak = dtaInfo.getSvcName();
		// The message's source type is saved here. The outer finally later uses it as the
		// DtaInfo's type, and the empty-stack branch uses it as the message's destination type.
		int srcTypeBak = drqInfo.getSrcType();
		dtaInfo.setParentLogStepNo(drqInfo.getLogStep());
		dtaInfo.setLogStepNo(0);
		//		日志上下文缓存置空
		dtaInfo.setHeadBuffer(null);
		dtaInfo.setAdapterLogParam(null);
		dtaInfo.setLogpath(null);
		dtaInfo.setSysLogParam(null);
		/*DRQ中添加服务名和ALA名*/
		dtaInfo.setDtaName(alaName);
		dtaInfo.setSvcName(svcName);
		drqInfo.setdDtaName(alaName);
		drqInfo.setSvcName(svcName);
		drqInfo.setSvcName(svcName);

		CompSDO formatSDO = null;
		String tpID = dtaInfo.getTpId();
		/*查找GDTA_FORMAT*/
		try {
			ResPool resPool = PoolOperate.getResPoolByVersion(dtaInfo.
					getDepVersion());
			formatSDO = EPOper.getCompSDO(tpID, "__GDTA_FORMAT");
			/*初始化*/
			dtaInfo.setDtaName(alaName);
			dtaInfo.setSvcName(svcName);
			DtaRunInfo dtaRunInfo = null;
			ALA ala = resPool.getAlaHashMap().get(alaName);
			AlaParam alaParam = ala.getAlaParam();
			SvcLogic svcLogic = ala.getSvcLogicHashMap().get(svcName);
			/*设置DTA信息*/
			dtaInfo.setPriority(svcLogic.getPrioParm());
			dtaInfo.setInElemName(svcLogic.getInElemName());
			dtaInfo.setOutElemName(svcLogic.getOutElemName());
			/*判断ALA是否在运行,获得机器信息*/
			dtaRunInfo = RuntimePool.getInstance().
			getDtaInfoHashMap().get(alaName);
			if (dtaRunInfo == null) {
				throw new BaseException("15007", new Object[] {
						dtaInfo.getDtaName()
				});
			}
			// A stopped ALA fails at once with 12199; unlike remoteCall there is no retry.
			if (dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_STOP)
				throw new BaseException("12199", new Object[] {
						dtaInfo.getDtaName()
				});
			if (svcLogic.isMerged())
				throw new BaseException("15015", new Object[] {
						svcName
				});
			if (!svcLogic.isRemoteCall())
				throw new BaseException("15003",
						new Object[] {
						alaName, svcName
				});
			/*判断ALA是否存在*/
			if (dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_STOP)
				throw new BaseException("15007", new Object[] {
						alaName
				});
			/*判断服务状态*/
			ServiceCountInfo serviceCountInfo = 
			dtaRunInfo.getSrvInfoHashMap().get(svcName);
			if (serviceCountInfo.getState() == 0) {
				throw new BaseException("15008",
						new Object[] {
						alaName, svcName
				});
			}
			// The inner try rethrows any exception unchanged, and its finally rewrites the message
			// addressing whether or not the service failed.
			try {
				/*执行交易*/
				processService(dtaInfo, alaParam, svcLogic, 2);
				/*如果是文件交易，复制文件*/
				if(drqInfo.isFile()){
		  			ArrayList<CompSDO> SDO = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
		  			ArrayList<Object>list=SDO.get(0).get("__GDTA_FILENAME").get();
		  			String[] tempFileName=new String[list.size()];
		  			Iterator<Object> its = list.iterator();
		  			int i=0;
		  			while(its.hasNext()){
		  				String name=(String)its.next();
		  				tempFileName[i]=name;
		  				i++;
		  			}
		  			String srcPath=SysDef.WORK_DIR+SysDef.FILE_SP+"file"+SysDef.FILE_SP+"transfile"
		  			+SysDef.FILE_SP+dtaInfo.getDtaName();
		  			String sdtPath=SysDef.WORK_DIR+SysDef.FILE_SP+"file"+SysDef.FILE_SP+"transfile"
		  			+SysDef.FILE_SP+dtaInfo.getDrqInfo().getSsDtaName();
		  			FileTool.FileCopy(srcPath, sdtPath, tempFileName);
		  		}

				/*删除HTTP_HEADER容器*/
				HttpHeaderOper.delete();
				CompSDO flowSDO = (CompSDO) EPOper.get(dtaInfo.getTpId(),
						"__PLAT_FLOW", 0);
				flowSDO.setValue("__ERR_CODE", drqInfo.getDrqErrNo() + "");
				flowSDO.setValue("__ERR_MSG", "");
			}
			catch (Exception e){
				throw e;
			}
			finally {
				// The popped entry, if any, decides where the serial result goes next. Without
				// one, the message is pointed back at the caller.
				StackInfo stackInfo = drqInfo.popStack();
				/*序列调用返回*/
				if (null != stackInfo) {
					/*设置应答消息类型,返回应答消息*/
					drqInfo.setDstType(stackInfo.getResType());
					drqInfo.setdDtaName(stackInfo.getResDta());
					drqInfo.setdMachnName(stackInfo.getResMch());
					drqInfo.setSmachnName(dtaInfo.getMachineName());
					drqInfo.setSvcName(svcLogic.getName());
					drqInfo.setDsvcName(stackInfo.getSvcName());
					drqInfo.setSrcType(2);
					// SdtaName takes the DtaInfo's current name, which is still alaName because
					// names are restored only in the outer finally.
					drqInfo.setSdtaName(dtaInfo.getDtaName());
				}
				else {
					/*母包恢复原有设置*/
					drqInfo.setdDtaName(dtaNameBak);
					drqInfo.setDsvcName(svcNameBak);
					drqInfo.setDstType(srcTypeBak);
					drqInfo.setSvcName(svcLogic.getName());
					drqInfo.setSdtaName(alaParam.getName());
					drqInfo.setSrcType(2);
					drqInfo.setSdtaName(dtaInfo.getDtaName());
				}
			}
		}
		catch (BaseException e) {
			if (formatSDO != null) {
				CompSDO sdo = EPOper.getCompSDO(tpID, "__PLAT_FLOW");
				String temp = (String) sdo.getValue("__ERR_CODE");
				if (temp != null && !temp.equals("") && !temp.equals("0")) {
					/*在流程中停机的流程,失败码传递失败码*/
					formatSDO.setValue("__ERR_RET", temp);
					formatSDO.setValue("__ERR_MSG",
							(String) sdo.getValue("__ERR_MSG"));
				}
				else {
					formatSDO.setValue("__ERR_RET",
							"10000");
					formatSDO.setValue("__ERR_MSG", e.getMessage());
				}
			}
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000",
					new Object[] {
					e, e.getMessage()
			});
			TransLog.getInstance().error(e.getMessage(), new Object[0]);
			drqInfo.setDrqErrNo(3);
			if (e.getErrorCode() == "15006") {
				drqInfo.setDrqErrNo(4);
			}
			return false;
		}
		catch (Exception e) {
			if (formatSDO != null) {
				CompSDO sdo = EPOper.getCompSDO(tpID, "__PLAT_FLOW");
				String temp = (String) sdo.getValue("__ERR_CODE");
				if (temp != null && !temp.equals("") && !temp.equals("0")) {
					/*在流程中停机的流程,失败码传递失败码*/
					formatSDO.setValue("__ERR_RET", temp);
					formatSDO.setValue("__ERR_MSG",
							(String) sdo.getValue("__ERR_MSG"));
				}
				else {
					formatSDO.setValue("__ERR_RET",
							"10000");
					formatSDO.setValue("__ERR_MSG", e.getMessage());
				}
			}
			drqInfo.setDrqErrNo(3);
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000",
					new Object[] {
					e, e.getMessage()
			});
			TransLog.getInstance().error(e.getMessage(), new Object[0]);
			return false;
		}
		finally {
			/*关闭数据库连接*/
			DtaRunProcess.closeJDBC();
			/*登记日志*/
			new BaseLog().writeLogToFile();
			/*恢复上下文缓存*/
			dtaInfo.setDtaType(srcTypeBak);
			// The DtaInfo type comes back from the message's saved source type just above, not
			// from the DtaInfo's own earlier type.
			dtaInfo.setDtaName(dtaNameBak);
			dtaInfo.setSvcName(svcNameBak);
			/*上下文缓存置空*/
      dtaInfo.setHeadBuffer(null);
      dtaInfo.setAdapterLogParam(null);
      dtaInfo.setLogpath(null);
      dtaInfo.setSysLogParam(null);
		}
		return true;
	}


	//处理交易
	private void processService(DtaInfo dtaInfo,AlaParam alaParam,SvcLogic svcLogic,int type){
		/*事务模式为本地事务或有事务*/
		if((svcLogic.getTransaction()==SystemParameter.LOCAL)
				||svcLogic.getTransaction()==SystemParameter.YES){
			// LOCAL and YES modes each get a new transaction (REQUIRES_NEW) on the service's
			// database domain. While the body runs, the new status is stored on the DtaInfo. The
			// outer status is put back in the inner finally before commit or rollback.
			PlatformTransactionManager transactionManager = dsRoute.getTransactionManager(svcLogic.getDbDomain());
			DefaultTransactionDefinition def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			TransactionStatus status = transactionManager.getTransaction(def);
			TransactionStatus statusParent = dtaInfo.getSpringStatus();
			try{
				dtaInfo.setSpringStatus(status);
				try{
					// Type 1 runs the flow engine directly with the event map chosen by the route;
					// any other type goes through service(), which adds the configured event
					// expressions.
					if(1 == type){
						ConcurrentHashMap<String,String> eventMap=getEventMap(dtaInfo.getTpId(),svcLogic);
						flowEngine.process(dtaInfo.getTpId(),0,svcLogic.getFlowParam(),eventMap,svcLogic);
					}	else service(alaParam,svcLogic);
				}finally{
					dtaInfo.setSpringStatus(statusParent);
				}
				transactionManager.commit(status);
			}catch(BaseException e){
				/*退出码*/
				if(e.getErrorCode().equals("EXIT_CODE")){
					// EXIT_CODE is a deliberate stop: the work is committed and the exception
					// still reaches the caller.
					transactionManager.commit(status);
					throw e;
				}
				// Other BaseExceptions roll back and keep their code. Any other exception rolls
				// back and is wrapped as 15005 with the ALA and service names.
				transactionManager.rollback(status);
				throw e;
			} catch (Exception e) {
				transactionManager.rollback(status);
        throw new BaseException("15005",e,new Object[]
        {alaParam.getName(), svcLogic.getName()});
			}
		}else{
			/*无事务执行时暂时挂起父事务状态*/
			TransactionStatus statusParent = dtaInfo.getSpringStatus();
			// The outer status is removed from the DtaInfo while the service runs untransacted,
			// and set back once the call returns normally.
			dtaInfo.setSpringStatus(null);
			if(1 == type){
				ConcurrentHashMap<String,String> eventMap=getEventMap(dtaInfo.getTpId(),svcLogic);
				flowEngine.process(dtaInfo.getTpId(),0,svcLogic.getFlowParam(),eventMap,svcLogic);
			}	else service(alaParam,svcLogic);
			dtaInfo.setSpringStatus(statusParent);
		}
	}
	
	//处理交易
	private void processService(DtaInfo dtaInfo,AlaParam alaParam,SvcLogic svcLogic,boolean handlingEvent,boolean extendsTran){
		/*不继承事务且服务配置了事务*/
		if(!extendsTran&&svcLogic.getTransaction()!=SystemParameter.NO){
			// A new transaction is opened only when the caller does not extend its own and the
			// service's mode is not NO. With extendsTran the service runs inside whatever
			// transaction the caller has.
			PlatformTransactionManager transactionManager = dsRoute.getTransactionManager(svcLogic.getDbDomain());
			DefaultTransactionDefinition def = new DefaultTransactionDefinition();
			def.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
			TransactionStatus status = transactionManager.getTransaction(def);
			try{
				TransactionStatus statusParent = dtaInfo.getSpringStatus();
				dtaInfo.setSpringStatus(status);
				// handlingEvent true goes through service() with its event expressions; false runs
				// the flow directly with the routed event map.
				if(handlingEvent) service(alaParam,svcLogic);
				else{
					ConcurrentHashMap<String,String> eventMap=getEventMap(dtaInfo.getTpId(),svcLogic);
					flowEngine.process(dtaInfo.getTpId(),0,svcLogic.getFlowParam(),eventMap,svcLogic);
				}	
				// In this overload the outer status is put back only on the success path, just
				// before commit.
				dtaInfo.setSpringStatus(statusParent);
				transactionManager.commit(status);
			}catch(BaseException e){
				/*退出码*/
				if(e.getErrorCode().equals("EXIT_CODE")){
					transactionManager.commit(status);
					throw e;
				}
				transactionManager.rollback(status);
				throw e;
			} catch (Exception e) {
				transactionManager.rollback(status);
        throw new BaseException("15005",e,new Object[]
        {alaParam.getName(), svcLogic.getName()});
			}
		}else{
			if(handlingEvent) service(alaParam,svcLogic);
			else{
				ConcurrentHashMap<String,String> eventMap=getEventMap(dtaInfo.getTpId(),svcLogic);
				flowEngine.process(dtaInfo.getTpId(),0,svcLogic.getFlowParam(),eventMap,svcLogic);
			}
		}
	}
	
	//服务处理
	private void service(AlaParam alaParam, SvcLogic svcLogic) {
    // Runs the flow between the pre and success events for the current DtaInfo. On failure it
    // records the error, runs the failure event and rethrows. The end event runs in finally either
    // way.
    DtaInfo dtaInfo=DtaInfo.getInstance();
		int transaction = svcLogic.getTransaction();
		String tranName = "";
		// Transaction mode codes 0 to 4 are turned into a label that is used only in the log line
		// below.
		if (transaction == 0) tranName = "无事务";
		else if (transaction == 1) tranName = "本地事务";
		else if (transaction == 2) tranName = "全局事务";
		else if (transaction == 3) tranName = "继承事务";
		else if (transaction == 4) tranName = "有事务";
		TransLog.getInstance().info("当前服务:" + svcLogic.getName()+" 事务类型:"+tranName,new Object[0]);
    App app = null;
    Project project = null;
    DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
		/*查找对应的ALA定义*/
		ResPool resPool = PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion());
		ALA ala = resPool.getAlaHashMap().get(alaParam.getName());
    String appName = ala.getAppName();
    app = resPool.getAppHashMap().get(appName);
    project = resPool.getProject();
		try{
			CompSDO formatSDO=EPOper.getCompSDO(dtaInfo.getTpId(),"__GDTA_FORMAT");
			// The running service's name is written to __GDTA_FORMAT before the pre-event
			// expression is evaluated.
			formatSDO.setValue("__GDTA_SVCNAME",svcLogic.getName());
      beginEvent(dtaInfo.getTpId(), project, app, alaParam, svcLogic);
			/*处理冲正后的服务*/
			if(drqInfo.getDsvcFlag()==1){
				String revsInit ="";
				if(!StringTool.isNullOrEmpty(svcLogic.getRevsInit())){
					revsInit =svcLogic.getRevsInit();
				}else if(!StringTool.isNullOrEmpty(alaParam.getRevsInit())){
					revsInit = alaParam.getRevsInit();
				}
				if(!StringTool.isNullOrEmpty(revsInit)){
					Expr.calc(revsInit, dtaInfo.getTpId(),0);
					TransLog.getInstance().info("冲正前处理["+revsInit+"]",new Object[0]);
				}
			}
			ConcurrentHashMap<String,String> eventMap=getEventMap(dtaInfo.getTpId(),svcLogic);
			/*执行流程*/
			flowEngine.process(dtaInfo.getTpId(),0,svcLogic.getFlowParam(),eventMap,svcLogic);
			// The success event runs only when the flow returned without throwing.
			afterEvent(dtaInfo.getTpId(), project, app, alaParam, svcLogic);
		}catch(BaseException e){
			// Unless the flow already stored a non-zero __ERR_CODE, the code and message come from
			// the first registered ErrInfo if there is one, otherwise from the exception. They are
			// written to both containers along with the ALA name, service name and sequence
			// number.
			ErrInfo[] info = BaseException.getErrRegInfo();
			String errCode = e.getErrorCode();
			String errMsg = e.getErrorDesc();
			CompSDO formatSDO=EPOper.getCompSDO(dtaInfo.getTpId(),"__GDTA_FORMAT");
			if(formatSDO != null){
				CompSDO sdo = EPOper.getCompSDO(dtaInfo.getTpId(), "__PLAT_FLOW");
				String temp = (String)sdo.getValue("__ERR_CODE");
				if(temp != null && !temp.equals("") && !temp.equals("0")){
					/*在流程中停机的流程,失败码传递失败码*/
					formatSDO.setValue("__ERR_RET", temp);
					formatSDO.setValue("__ERR_MSG", (String)sdo.getValue("__ERR_MSG"));
				}else{
					if(info != null && info.length > 0 ){
						errCode = info[0].getErrCode();
						errMsg = info[0].getErrMsg();
					}
					formatSDO.setValue("__ERR_RET", errCode);
					formatSDO.setValue("__ERR_MSG", errMsg);
					sdo.setValue("__ERR_CODE", errCode);
					sdo.setValue("__ERR_MSG", errMsg);
					sdo.setValue("__ALA_NAME", dtaInfo.getDtaName());
					sdo.setValue("__SVC_NAME", dtaInfo.getSvcName());
					sdo.setValue("__FLOW_SEQ", dtaInfo.getSeqNo());
				}
			}

			// If failedEvent itself throws, the error becomes 15005 wrapping the original flow
			// exception, not the event's exception.
			try{
				if(dtaInfo.getTpId()!=null)failedEvent(dtaInfo.getTpId(),project,app,alaParam,svcLogic);
			} catch (Exception e1) {
          throw new BaseException("15005",e,new Object[] {
          		alaParam.getName(), svcLogic.getName()
          });
			}
			throw e;
		}catch(Exception e){
			CompSDO formatSDO=EPOper.getCompSDO(dtaInfo.getTpId(),"__GDTA_FORMAT");
			if(formatSDO != null){
				CompSDO sdo = EPOper.getCompSDO(dtaInfo.getTpId(), "__PLAT_FLOW");
				String temp = (String)sdo.getValue("__ERR_CODE");
				if(temp != null && !temp.equals("") && !temp.equals("0")){
					/*在流程中停机的流程,失败码传递失败码*/
					formatSDO.setValue("__ERR_RET", temp);
					formatSDO.setValue("__ERR_MSG",(String)sdo.getValue("__ERR_MSG") );
				}
				else{
					formatSDO.setValue("__ERR_RET", "10000");
					formatSDO.setValue("__ERR_MSG",e.getMessage());
					sdo.setValue("__ERR_CODE", "10000");
					sdo.setValue("__ERR_MSG",e.getMessage());
					sdo.setValue("__ALA_NAME", dtaInfo.getDtaName());
					sdo.setValue("__SVC_NAME", dtaInfo.getSvcName());
					sdo.setValue("__FLOW_SEQ", dtaInfo.getSeqNo());
				}
			}

			try{
				if(dtaInfo.getTpId()!=null)failedEvent(dtaInfo.getTpId(), project, app, alaParam, svcLogic);
			} catch (Exception e1) {
          throw new BaseException("15005",e,new Object[] {
          		alaParam.getName(), svcLogic.getName()
          });
			}
      // Exceptions that are not BaseException always leave here wrapped as 15005 after the failure
      // event.
      throw new BaseException("15005",e,new Object[] {
      		alaParam.getName(), svcLogic.getName()
      });
		}finally{
			// endEvent runs after success and after failure; if it throws, its exception replaces
			// any exception already pending.
			endEvent(dtaInfo.getTpId(),project,app,alaParam,svcLogic);
		}
	}
	/**
	 * The route expression is evaluated against the TP, and its string form is the key into the
	 * service's route map. Example: an Integer result 2 selects key "2". No expression, or an
	 * unknown key, gives null; a null result throws 15022.
	 */
	private ConcurrentHashMap<String,String> getEventMap(String tpid,SvcLogic svcLogic) {
		if(StringTool.isNullOrEmpty(svcLogic.getRouteExpr())) return null;
		TransLog.getInstance().info("RouteExpr:"+svcLogic.getRouteExpr(),new Object[0]);
		Object value=Expr.calc(svcLogic.getRouteExpr(),tpid,0);
		if(null==value)
      throw new BaseException("15022", new Object[]{svcLogic.getName(),svcLogic.getRouteExpr()});
		String route=null;
		if(value instanceof String){
			route=(String)value;
		}else{
			route=value.toString();
		}
		TransLog.getInstance().info("RouteEntrance:"+route,new Object[0]);
		ConcurrentHashMap<String,String> eventMap=svcLogic.getRouteMap().get(route);
		TransLog.getInstance().info("RouteEventMap==null:"+(eventMap==null),new Object[0]);
		return eventMap;
	}
	/**
	 * 服务开始执行前处理
	 * @param tpid
	 * @param project
	 * @param app
	 * @param alaParam
	 * @param svcLogic
	 */
	private void beginEvent(String tpid, Project project, App app,AlaParam alaParam, SvcLogic svcLogic) {
		// The pre-processing expression is looked up at service, then ALA, then app, then project
		// level. The first non-empty one is evaluated and the rest are ignored; if all are empty,
		// nothing runs.
		String event = svcLogic.getSvcPreProc();
		if(StringTool.isNullOrEmpty(event)){
		event = alaParam.getSvcPreProc();
		if(StringTool.isNullOrEmpty(event)){
		event = app.getSvcPreProc();
		if(StringTool.isNullOrEmpty(event)){
		event = project.getSvcPreProc();
		if(StringTool.isNullOrEmpty(event)) return;
		}
		}
		}
		Expr.calc(event,tpid,0);
	}

	/**
	 * 服务成功执行之后执行的动作
	 * @param tpid
	 * @param project
	 * @param app
	 * @param alaParam
	 * @param svcLogic
	 */
		private void afterEvent(String tpid, Project project, App app,AlaParam alaParam, SvcLogic svcLogic) {
			// Same lookup order for the success expression. Example: empty service and ALA values
			// with an app value set runs the app expression.
			String event = svcLogic.getSvcSuccProc();
			if(StringTool.isNullOrEmpty(event)){
				event = alaParam.getSvcSuccProc();
			if(StringTool.isNullOrEmpty(event)){
				event = app.getSvcSuccProc();
			if(StringTool.isNullOrEmpty(event)){
				event = project.getSvcSuccProc();
			if(StringTool.isNullOrEmpty(event)) return;
			}
			}
			}
			Expr.calc(event,tpid,0);
		}

		/**
		 * 服务失败执行之后执行的动作
		 * @param tpid
		 * @param project
		 * @param app
		 * @param alaParam
		 * @param svcLogic
		 */
			private void failedEvent(String tpid, Project project, App app,AlaParam alaParam, SvcLogic svcLogic) {
				// Same lookup order for the failure expression, but each level is null-checked, so
				// a missing app or project is passed over instead of throwing.
				String event = null;
				if(svcLogic != null){
					event =svcLogic.getSvcLostProc();
				}
				if(StringTool.isNullOrEmpty(event)){
					if(alaParam != null){
						event = alaParam.getSvcLostProc();
					}
					if(StringTool.isNullOrEmpty(event)){
						if(app != null){
							event = app.getSvcLostProc();
						}
						if(StringTool.isNullOrEmpty(event)){
							if(project != null){
								event = project.getSvcLostProc();
							}
							if(StringTool.isNullOrEmpty(event)) return;
						}
					}
				}
				Expr.calc(event,tpid,0);
			}
			
			/**
			 * 服务结束执行之后执行的动作
			 * @param tpid
			 * @param project
			 * @param app
			 * @param alaParam
			 * @param svcLogic
			 */
			private void endEvent(String tpid, Project project, App app,AlaParam alaParam, SvcLogic svcLogic) {
				// Null-checked lookup of the end expression, service level first, then ALA, app
				// and project.
				String event=null;
				if(svcLogic!=null)	event = svcLogic.getSvcTermEnd();
				if(StringTool.isNullOrEmpty(event)){
					if(alaParam!=null)	event = alaParam.getSvcTermEnd();
				if(StringTool.isNullOrEmpty(event)){
					if(app!=null)	event = app.getSvcTermEnd();
				if(StringTool.isNullOrEmpty(event)){
					if(project!=null)	event = project.getSvcTermEnd();
				if(StringTool.isNullOrEmpty(event)) return;
				}
				}
				}
				Expr.calc(event,tpid,0);
			}

			@Override
			public void init0(AlaParam alaParam, SvcLogic svcLogic,DtaRunInfo dtaRunInfo,Long instno,int priority) {
				/*在实例表中获取ALA实例信息*/
				DtaInstInfo dtaInstInfo = dtaRunInfo.getDtaInstHashMap().get(instno);
				// Names, priority, start time and thread id are plain writes. The busy state and
				// both counters change only while this instance's monitor is held, so updates from
				// other code that locks the same instance do not lose increments.
				dtaInstInfo.setDtaName(alaParam.getName());
				if(null!=svcLogic)dtaInstInfo.setSvcName(svcLogic.getName());
				dtaInstInfo.setPrio(priority);
				dtaInstInfo.setBeginTime(System.currentTimeMillis());
				dtaInstInfo.setThreadId(Thread.currentThread().getId());
				synchronized (dtaInstInfo)
				{		
					dtaInstInfo.setDtaInstState(DtaInstInfo.BUSY);
					/*累加交易数和未完成数*/
					dtaInstInfo.setTranNum(dtaInstInfo.getTranNum()+1);
					dtaInstInfo.setUnfinishedNum(dtaInstInfo.getUnfinishedNum()+1);
				}
			}

			@Override
			public DtaInstInfo init(DtaInfo dtaInfo,DtaRunInfo dtaRunInfo,int type) {
				/*在实例表中获取ALA实例信息*/
				Map<Long,DtaInstInfo> instMap = dtaRunInfo.getDtaInstHashMap();
				// The instance id must already be in the map; its entry receives the DtaInfo's
				// names, priority, start time and current thread.
				DtaInstInfo dtaInstInfo = instMap.get(dtaInfo.getInstId());
				dtaInstInfo.setDtaName(dtaInfo.getDtaName());
				dtaInstInfo.setSvcName(dtaInfo.getSvcName());
				dtaInstInfo.setPrio(dtaInfo.getPriority());
				dtaInstInfo.setBeginTime(System.currentTimeMillis());
				dtaInstInfo.setThreadId(Thread.currentThread().getId());
				synchronized (dtaInstInfo)
				{		
					dtaInstInfo.setDtaInstState(DtaInstInfo.BUSY);
					// Only type 2, as passed by remoteCall, raises the transaction and unfinished
					// counters; other types only mark the instance busy.
					if(2 == type){
						/*累加交易数和未完成数*/
						dtaInstInfo.setTranNum(dtaInstInfo.getTranNum()+1);
						dtaInstInfo.setUnfinishedNum(dtaInstInfo.getUnfinishedNum()+1);
					}
				}
				return dtaInstInfo;
			}
	}
