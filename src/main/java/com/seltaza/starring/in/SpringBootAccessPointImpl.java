/*
 * Serves as an inbound access point that passes a request through a handler stack into a call on
 * another DTA or ALA flow, and also registers its DTA with an HTTP service registry and with a
 * microservice agent. process checks that the DTA is running, then doHandlerStack swaps per-call
 * state on the shared DtaInfo, makes the downstream call, puts the caller's state back and settles
 * the t_auto_rev rows. start must run before stop: it fills the idle instance IDs, POSTs an XML
 * instance record and then launches a heartbeat thread that sends a PUT every renewalInterval
 * seconds. stop ends that thread through cloudHeartLock and sends a DELETE for the record.
 * registSvcBat and registSvc build request maps for the distAgent bean, either for all services at
 * once or for one service.
 */
package com.seltaza.starring.in;

import com.seltaza.starring.bpm.IALAFlow;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.dta.AccessCallDtaFlow;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.handlerstack.IHandlerStack;
import com.seltaza.starring.handlerstack.TargetAction;
import com.seltaza.starring.jdbc.DBExecuter;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.EpxLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.SvcAlias;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.codec.binary.Base64;

/**
 * Holds per-instance registry state (address, credentials, instance ID, heartbeat flag and lock),
 * while per-request state is reached statically through DtaInfo, EPOper and GVarContainer.
 */
public class SpringBootAccessPointImpl extends BaseDTA implements IAccessPoint, IDTA {

	/**
	 * Runs the downstream call whenever the DRQ destination type is anything other than 1, so it
	 * must be set through setAlaFlowBean before such requests arrive.
	 */
	private IALAFlow alaFlowBean;
	/**
	 * Its doStack receives each message together with the TargetAction that makes the downstream
	 * call.
	 */
	private IHandlerStack stack;
	private static final String URL = "http://%s:%s/%s/%s/%s" ;
	/**
	 * Registry base address from the eurekaRegistryAddress setting; after start it always ends in
	 * a slash, so paths such as apps/NAME can be appended directly.
	 */
	private String urlDefaultZone;
	/**
	 * Base64 form of the springSecurityUser setting, sent as an HTTP Basic Authorization header,
	 * so the setting should hold the user:password form that Basic authentication expects; null or
	 * empty means no header.
	 */
	private String security = null ;
	/**
	 * Built as IP:DTANAME:port with the DTA name upper-cased, e.g. a:PAY:8080, and used in the
	 * heartbeat PUT and DELETE paths.
	 */
	private String eurekaInstanceId ;
	/**
	 * Keeps the heartbeat thread looping; start sets it true just before the thread starts, and
	 * stop sets it false under cloudHeartLock.
	 */
	private boolean cloudHeartFalg = false;
	/**
	 * Monitor the heartbeat thread waits on between renewals; stop notifies it so the thread wakes
	 * at once instead of after the full interval.
	 */
	private Object cloudHeartLock = new Object();
	/**
	 * Seconds between heartbeat PUTs, also sent as renewalIntervalInSecs; it stays 30 unless the
	 * renewalInterval setting gives a positive number.
	 */
	private int renewalInterval = 30 ;
	
 	public IHandlerStack getStack() {
		return stack;
	}

	public void setStack(IHandlerStack stack) {
		this.stack = stack;
	}

	/**
	 * Rejects the request with error 16017, carrying the access point name, when that name has no
	 * runtime entry or its DTA is stopped. The returned array is always null, because resultData
	 * is never assigned.
	 */
	public byte[] process(Message message) {
		byte[] resultData = null;
		String inPointName = message.getName();
		Map<String,DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
		DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(inPointName);
		if(dtaRunInfo == null || dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_STOP){
			throw new BaseException("16017", new Object[]{inPointName});
		}
		init();
		doHandlerStack(message);
		// Runs only after the stack returns and stores the body and its byte length under
		// __GDTA_FORMAT[0] for the current tpId; the body must be a byte array because of the
		// cast, and a null body leaves both entries untouched.
		if(message.getBody() != null){
			EPOper.put(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", message.getBody());
			EPOper.put(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", ((byte[]) message.getBody()).length);
		}
		return resultData;
	}
	/**
	 * Returns whatever doStack returns; the action itself always returns null.
	 */
	private Object doHandlerStack(final Message message) {
		Object result = this.stack.doStack(message, new TargetAction() {
			// tx keeps the caller's DTA name for the whole call so it can be restored, and so the
			// two EPX entries can name caller and callee in opposite orders: tx then the
			// destination before the call, the destination then tx after it.
			public Object execute(Object message) {
				String tx = null;
				try {
					DtaInfo dtaInfo = DtaInfo.getInstance();
					tx = dtaInfo.getDtaName();
					// The caller's DtaParam is read before dtaName is switched, so both the begin
					// event and the return event come from the caller's configuration.
					DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA,dtaInfo.getDtaName())).getDtaParm();
					String evtAcallBegin = dtaParam.getEvtAcallBegin();
					if (!StringTool.isNullOrEmpty(evtAcallBegin))
						Expr.calc(evtAcallBegin, dtaInfo.getTpId(), 0);
					// Logs the EP before the call; the pool size and JSON are passed for both
					// sides because both sides share one tpId.
					EpxLog epxLog = new EpxLog();
					epxLog.writeEpxLog(dtaInfo.getTpId(), dtaInfo.getTpId(), dtaInfo.getSvcName(), dtaInfo.getSvcName(),
							DataPoolManager.getEpById(dtaInfo.getTpId()).size(),
							DataPoolManager.getEpById(dtaInfo.getTpId()).size(),
							EPOper.epToJSON(dtaInfo.getTpId(), "UTF-8"), EPOper.epToJSON(dtaInfo.getTpId(), "UTF-8"),
							tx, dtaInfo.getDrqInfo().getdDtaName());
					
					// Saves the adapter log parameter, service name and step numbers before the
					// call, because the downstream flow may overwrite them on the shared DtaInfo.
					LogParam inLogParam = dtaInfo.getAdapterLogParam();
					// Switches to the destination DTA name for the call; the finally below
					// restores tx.
					dtaInfo.setDtaName(dtaInfo.getDrqInfo().getdDtaName());
					String svcName = dtaInfo.getSvcName();
					String logstpno = dtaInfo.getParentLogStepNo();
					int stepNo = dtaInfo.getLogStepNo();
					// Builds the callee's log step from the caller's: parent step 1.2. and step 3
					// give 1.2.3.
					dtaInfo.getDrqInfo().setLogStep(logstpno + stepNo +".");
					// Parks the caller's log queue and buffer and gives the call fresh ones, so
					// the callee's log lines stay apart from the caller's.
					LinkedBlockingQueue<String []> logList = (LinkedBlockingQueue <String []>)GVarContainer.getVar("LOG_LIST");
					StringBuffer sbuf = dtaInfo.getLogBuffer();
					dtaInfo.setLogBuffer(new StringBuffer());
					GVarContainer.setVar("LOG_LIST" , new LinkedBlockingQueue <String []>());
					try{
					// Destination type 1 calls a DTA service through AccessCallDtaFlow with the
					// DRQ's destination service name; any other type goes to alaFlowBean with the
					// caller's current service name.
					if(dtaInfo.getDrqInfo().getDstType() == 1){
						AccessCallDtaFlow dtaflow = new AccessCallDtaFlow();
						dtaflow.call(dtaInfo.getDrqInfo().getdDtaName(), dtaInfo.getDrqInfo().getDsvcName());
					}else{
						alaFlowBean.remoteCall(dtaInfo.getDrqInfo().getdDtaName(), dtaInfo.getSvcName());
					}
					}finally{
						// Restored even when the call throws, so a failed call does not leave the
						// caller writing into the callee's log sinks or running under the callee's
						// name.
						GVarContainer.setVar("LOG_LIST", logList);
						dtaInfo.setLogBuffer(sbuf);
						dtaInfo.setDtaName(tx);
					}
					// With the finally block above, puts back every piece of caller state that the
					// call may have replaced, so the later EPX log and the return event run under the
					// caller's DTA name, step numbers and log sinks.
					dtaInfo.setParentLogStepNo(logstpno);
					dtaInfo.setLogStepNo(stepNo);
					dtaInfo.setDtaType(3);
					dtaInfo.setLogpath(null);
					// Writes the saved service name back under __GDTA_SVCNAME, replacing any value
					// the call put there.
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
					dtaInfo.setAdapterLogParam(inLogParam);
					EpxLog epxLog1 = new EpxLog();
					// Second EPX entry for the return leg, with the destination DTA as source and
					// tx as target.
					epxLog1.writeEpxLog(dtaInfo.getTpId(), dtaInfo.getTpId(),dtaInfo.getSvcName(),dtaInfo.getSvcName(),
							DataPoolManager.getEpById(dtaInfo.getTpId()).size(),
							DataPoolManager.getEpById(dtaInfo.getTpId()).size(),
							EPOper.epToJSON(dtaInfo.getTpId(), "UTF-8"), 
							EPOper.epToJSON(dtaInfo.getTpId(), "UTF-8"),
							dtaInfo.getDrqInfo().getdDtaName(), tx);
					// Optional expression run on the return after logging; an empty setting runs
					// nothing.
					String evtReturnEnd = dtaParam.getEvtReturnEnd(); 
					if(!StringTool.isNullOrEmpty(evtReturnEnd))
						Expr.calc(evtReturnEnd, dtaInfo.getTpId(), 0);					
				}finally{
					// Sits in the outer finally, so the t_auto_rev handling and the DB close run
					// whether or not the call or either event expression threw.
					updateCorrection(DtaInfo.getInstance().getDrqInfo());
				}
				return null;
			}
			// Settles the t_auto_rev records for this request's seqNo from the response DRQ:
			// nothing changes unless its revFlag is set; error number 3 sets rev_stat to 0, error
			// number 0 deletes the records, and any other number leaves them as they are.
			// DtaInfo's revFlag is true only while this runs, and DB errors are printed to the
			// exception log instead of being thrown.
			private void updateCorrection(DrqMsgInfo rspDrq) {
				DtaInfo.getInstance().setRevFlag(true);
				try {
					// A null DRQ returns early, but the finally below still clears the flag and
					// closes the executer.
					if(rspDrq == null){
						return ;
					}
					TrcLog.log("correction.log", "rspDrq.isRevFlag()--" + rspDrq.isRevFlag() + "rspDrq.getDrqErrNo()----" + rspDrq.getDrqErrNo());
					if(rspDrq.isRevFlag()){
						DBExecuter executer = DBExecuter.getInstance();
						if(rspDrq.getDrqErrNo() == 3){	
							String updateAR_WAIT = "UPDATE t_auto_rev SET rev_stat = ? WHERE seq_no = ?";
							executer.execute(updateAR_WAIT, new String[]{0 + "", DtaInfo.getInstance().getSeqNo()});
							TrcLog.log("rev.log", "更新为待冲正");
						}
						else if(rspDrq.getDrqErrNo() == 0){	
							// The t_auto_data rows go first because they are found through the
							// t_auto_rev row with this seq_no; deleting that row first would leave
							// them unmatched.
							String deleteData = "delete from t_auto_data where thd_seq_no in (select thd_seq_no from t_auto_rev where seq_no = ?)";
							executer.execute(deleteData, new String[]{DtaInfo.getInstance().getSeqNo()});
							String deleteRev = "delete from t_auto_rev where seq_no = ?";
							executer.execute(deleteRev, new String[]{DtaInfo.getInstance().getSeqNo()});
							TrcLog.log("rev.log", "删除冲正流水");							
						}		
					}
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}finally{
					// Runs on every exit, including the early null return, so revFlag does not
					// stay true and the executer is closed after each call.
					DtaInfo.getInstance().setRevFlag(false);
					DBExecuter.getInstance().close();
				}
			}

		});
		return result;
	}	

	@Override
	public String getServiceCode(Message message) {
		// No service code is read from the message here.
		return null;
	}

	/**
	 * Called by process before the stack runs; it does nothing here.
	 */
	public void init() {

	}

	/**
	 * Cleans up after a request by returning the EP id for the current tpId, clearing the
	 * registered error info and clearing the GVarContainer variables.
	 */
	public void down() {
		DataPoolManager.restoreEpId(DtaInfo.getInstance().getTpId());
		BaseException.clearErrRegInfo();
		GVarContainer.clearVar();
	}

	public void setAlaFlowBean(IALAFlow alaFlowBean) {
		this.alaFlowBean = alaFlowBean;
	}
	
	/**
	 * The order matters: idle instance IDs and settings are prepared first, then the registration
	 * POST must succeed, and only then does the heartbeat thread start, so a failed registration
	 * starts no heartbeat.
	 */
	public void start() {
		super.start();
		Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance()
				.getDtaInfoHashMap();
		DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(dtaName);
		// Resets the idle instance pool to the IDs 1 to num; num 3 gives 1, 2 and 3.
		dtaRunInfo.clearIdleDtaInstID();
		for (int i = 1; i <= num; i++) {
			dtaRunInfo.addIdleDtaInstID((long) i);
		}
		this.urlDefaultZone = (String) ((java.util.Map) ResPool.configMap).get("eurekaRegistryAddress") ;
		if(StringTool.isNullOrEmpty(this.urlDefaultZone)){
			throw new BaseException("10000", new Object[]{"请在[config.zh_cn.utf8.properties]文件中配置注册中心地址[eurekaRegistryAddress]!"});
		}
		if (!urlDefaultZone.endsWith("/")) {
			urlDefaultZone += "/";
		}
		this.security = (String) ((java.util.Map) ResPool.configMap).get("springSecurityUser") ;
		if(!StringTool.isNullOrEmpty(this.security)){
			// Encoded with the platform default charset, since getBytes() is called without one.
			this.security = Base64.encodeBase64String(this.security.getBytes());
		}
		MchParm mchParm = admin.getMachParm(machineName);
		eurekaInstanceId = mchParm.getMchIP() + ":" + this.dtaName.toUpperCase() + ":" + mchParm.getMchPort();
		// Default lease duration in seconds, sent as durationInSecs unless the expirationDuration
		// setting overrides it.
		int expirationDuration = 90 ;
		try {
			String renewalIntervalStr = (String) ((java.util.Map) ResPool.configMap).get("renewalInterval") ;
			if(!StringTool.isNullOrEmpty(renewalIntervalStr)){
				this.renewalInterval = Integer.parseInt(renewalIntervalStr)	;
			}
			// Zero and negative values both fail with 10000.
			if(this.renewalInterval <= 0){
				throw new BaseException("10000", new Object[]{"renewalInterval=" + this.renewalInterval + "需不小于零，配置错误"});
			}
			String expirationDurationStr = (String) ((java.util.Map) ResPool.configMap).get("expirationDuration") ;
			if(!StringTool.isNullOrEmpty(expirationDurationStr)){
				expirationDuration = Integer.parseInt(expirationDurationStr);
			}
			if(expirationDuration <= 0){
				throw new BaseException("10000", new Object[]{"expirationDuration=" + expirationDuration + "需不小于零，配置错误"});
			}
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException("10000", new Object[]{"请在[config.zh_cn.utf8.properties]文件中配置注册中心地址[eurekaRegistryAddress]!"});
		}
		// Instance record for the registry: app is the upper-cased DTA name, vipAddress keeps the
		// original case, status starts as UP, and the lease carries the interval and duration read
		// above.
		String cloudInstanceMsg = 
			"<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
			"<instance>" +
			"    <instanceId>" + this.eurekaInstanceId + "</instanceId>" + 
			"    <hostName>" + mchParm.getMchIP() + "</hostName>" +
			"    <app>" + this.dtaName.toUpperCase() + "</app>" + 
			"    <ipAddr>" + mchParm.getMchIP() + "</ipAddr>" +
		    "    <vipAddress>" + this.dtaName + "</vipAddress>" + 
		    "    <secureVipAddress>" + this.dtaName + "</secureVipAddress>" +
			"    <status>UP</status>" + 
			"    <port>" + mchParm.getMchPort() + "</port>" + 
			"    <securePort>" + mchParm.getMchPort() + "</securePort>" + 
			"    <homePageUrl>http://" + mchParm.getMchIP() + ":" + mchParm.getMchPort() + "</homePageUrl>" +
			"    <statusPageUrl>http://" + mchParm.getMchIP() + ":" + mchParm.getMchPort() + "/info</statusPageUrl>" + 
			"    <healthCheckUrl>http://" + mchParm.getMchIP() + ":" + mchParm.getMchPort() + "/health</healthCheckUrl>" + 
			"    <dataCenterInfo>" + 
			"        <name>MyOwn</name>" + 
			"    </dataCenterInfo>" + 
			"    <leaseInfo>" + 
			"        <evictionDurationInSecs>100000</evictionDurationInSecs>" + 
			"        <renewalIntervalInSecs>" + this.renewalInterval + "</renewalIntervalInSecs>" + 
			"        <durationInSecs>" + expirationDuration + "</durationInSecs>" + 
			"    </leaseInfo>" + 
			"    <metadata></metadata>" + 
			"</instance>";
		// Registers at {zone}apps/{DTANAME}; restEurekaServer returns the success text for a POST
		// only on status 204 or 200, and any other reply comes back as failure text, which is
		// thrown here as 10000.
		String regResult = new String(restEurekaServer(String.format("%sapps/%s", this.urlDefaultZone, this.dtaName.toUpperCase()), "POST", cloudInstanceMsg.getBytes()));
		if(!regResult.equals(eurekaSuccessText("POST"))){
			throw new BaseException("10000", new Object[]{regResult});
		}
		// Set before the thread starts so its first loop test sees true.
		cloudHeartFalg = true;
		new Thread(new Runnable(){
			@Override
			public void run() {
				Thread.currentThread().setName(dtaName + " spring cloud server heart id is " + Thread.currentThread().getId());
				// Waits renewalInterval seconds on the lock (30 gives 30000 ms), then renews with
				// an empty PUT to {zone}apps/{DTANAME}/{instanceId}; a failed renewal is printed
				// and the loop goes on to the next interval.
				while(cloudHeartFalg){
					synchronized(cloudHeartLock){
						try {
							cloudHeartLock.wait(renewalInterval * 1000);
						} catch (InterruptedException e) {
							// An interrupt only prints the trace; the loop then renews early if
							// the flag is still set.
							e.printStackTrace();
						} 
					}
					// Checked again after waking, so a notify from stop ends the loop without one
					// more renewal.
					if(cloudHeartFalg){
						try {
							restEurekaServer(String.format("%sapps/%s/%s", urlDefaultZone, dtaName.toUpperCase(), eurekaInstanceId), "PUT", "".getBytes());
						} catch (BaseException e) {
							e.printStackTrace();
						}
					}
					
				}
			}
		}).start();
	}
	
	/**
	 * Ends the heartbeat before removing the registration: clearing the flag and notifying under
	 * the lock wakes a waiting thread, which then skips its PUT and exits. The DELETE reply text
	 * is not checked, but a timeout or refused connection still throws.
	 */
	public void stop() {
		super.stop();
		synchronized(cloudHeartLock){
			cloudHeartFalg = false;
			cloudHeartLock.notify();
		}
		restEurekaServer(String.format("%sapps/%s/%s", this.urlDefaultZone, this.dtaName.toUpperCase(), this.eurekaInstanceId), "DELETE", "".getBytes());
	}
	
	/**
	 * Does nothing here.
	 */
	public void restart() {

	}

	/**
	 * Does nothing here.
	 */
	public void listen() {

	}
	/**
	 * Registers every service reachable from this DTA with the microservice agent in one request,
	 * and only when the admin enables the microservice framework and this DTA's registration flag
	 * is set. Each service in the nexus DTAs and nexus ALAs becomes one entry with SvrName, Name
	 * and Version.
	 */
	public void registSvcBat() {

		DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA,this.dtaName)).getDtaParm();
		DtaParm dtaConf = admin.getDtaParmMap().get(this.dtaName);
		if(!admin.isMicroSvcFrame() || !dtaConf.isRegSvrFlag())
			return;
		String regSvrExpr = dtaConf.getRegSvrExpr();
		if(!StringTool.isNullOrEmpty(regSvrExpr)){
			DtaInfo dtaInfo = DtaInfo.getInstance();
			Expr.calc(regSvrExpr, dtaInfo.getTpId(), 0);
		}
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		List<Map> svcList = new ArrayList<Map>();
		boolean flag = false;
		// Reverse of the alias map, from service logic name to alias code; when two aliases share
		// a logic name, the one iterated last wins.
		Map<String,String> extCodeBySvcCode = new HashMap<String,String>();
		// 通过平台别名，获取需要转换code成真实名称的特殊服务
		for (String extCode : dtaParam.getSvcAilasMap()
				.keySet()) {
			String svcCode = dtaParam.getSvcAilasMap()
					.get(extCode).getSvcLogic();
			extCodeBySvcCode.put(svcCode,extCode);
		}
		// Here dtaName is the nexus DTA's name and shadows the field; the group set below uses
		// this.dtaName.
		for (String dtaName : dtaParam.getDtaNexusList()) {
			Map<String,Service> svcInfoMap = ((DTA) PoolOperate.getResData(PoolOperate.DTA,dtaName)).getSrvHashMap();
			for(String svcName : svcInfoMap.keySet()){
				Service service = svcInfoMap.get(svcName);
				Map<String,Object> svcMap = new HashMap<String,Object>();
				//先取特殊服务，没有获取默认的
				String extSvrName = extCodeBySvcCode.get(service.getName());
				// Without an alias, a DTA service is named DTA.service, e.g. PAY.query, the same
				// dotted form that registSvc splits at its first dot.
				if(extSvrName==null || extSvrName.equals("")){
					svcMap.put("SvrName", dtaName+"."+service.getName());
				}else{
					svcMap.put("SvrName", extSvrName);
				}
				svcMap.put("Name", service.getSvcDesc());
				svcMap.put("Version", dtaConf.getVersion());
				svcList.add(svcMap);
				flag = true;
			}
		}
		for(String alaName:dtaParam.getAlaNexusList()){
			ConcurrentHashMap<String,SvcLogic> svcInfoMap = ((ALA) PoolOperate.getResData(PoolOperate.ALA,alaName)).getSvcLogicHashMap();
			for(String svcName : svcInfoMap.keySet()){
				SvcLogic svcInfo = svcInfoMap.get(svcName);
				Map<String,Object> svcMap = new HashMap<String,Object>();
				//先取特殊服务，没有取默认的
				String extSvrName = extCodeBySvcCode.get(svcInfo.getName());
				// ALA services without an alias register under their bare logic name, which
				// registSvc looks up across the nexus ALAs.
				if(extSvrName==null || extSvrName.equals("")){
				   svcMap.put("SvrName", svcInfo.getName());
				}else{
				   svcMap.put("SvrName", extSvrName);
				} 
				svcMap.put("Name", svcInfo.getDesc());
				svcMap.put("Version", dtaConf.getVersion());
				svcList.add(svcMap);
				flag = true;
			}
		}
		reqMap.put("Services", svcList);
		RuntimePool runPool = RuntimePool.getInstance();
		// No request is sent when neither list yields a service.
		if(flag){
			reqMap.put("SvrGroup", this.dtaName);
			reqMap.put("ProtocolType", "COM_HTTP");
			HashMap<String, Object> com_http = new HashMap<String, Object>();
			com_http.put("QueryStr", "");
			// Short-connection DTAs report N for keep-alive, and all others report Y.
			com_http.put("IfKeepAlive", dtaParam.getCnctType() == SystemParameter.DTAPARM_CNCTTYPE_SHORT ? "N"
					: "Y");
			String mchIP = runPool.getMchParm().getMchIP();
			String mchPort = runPool.getMchParm().getMchPort();
			com_http.put("HostName", mchIP);
			com_http.put("Port", mchPort);
			String url = String.format(URL, mchIP,mchPort,runPool.getMchParm().getWebProName(),"HttpServer",this.dtaName);
			// In the batch request RegAddSvcName is passed as a flag, while registSvc appends the
			// service name to the URL instead.
			if( dtaConf.isRegAddSvcName() ){
				reqMap.put("RegAddSvcName", true);
			}
			com_http.put("URL", url);
			reqMap.put("COM_HTTP", com_http);
			// The agent is looked up from the Spring context by the bean name distAgent on every
			// call.
			IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
			boolean result = distAgent.regMultiSvrAddr(reqMap, this.dtaName);
			// A false result is written to both the error log and the transaction log; the method
			// does not throw.
			if (!result) {
				new ErrLog().errlog("10000", new Object[] { "向微服务框架注册DTA["
						+ this.dtaName + "失败!" });
				TransLog.getInstance().error("向微服务框架注册DTA["
						+ this.dtaName + "失败!");
			}
		}
	}

	/**
	 * Registers one service with the agent after confirming that it exists: an alias key is
	 * resolved through its SvcAlias, a bare name is searched in the nexus ALAs, and a dotted name
	 * is split into DTA and service. Empty names and a missing service are logged, and together
	 * with a disabled framework or registration flag they end the method without sending anything.
	 */
	public void registSvc(String svcName) {
		if(this.dtaName == null || this.dtaName.equals("")){
			new ErrLog().errlog("10000", new Object[] { "向微服务框架注册服务时  DtaName 不能为空!"});
			TransLog.getInstance().error("向微服务框架注册服务时  DtaName 不能为空!");
			return;
		}
		if(svcName == null || svcName.equals("")){
			new ErrLog().errlog("10000", new Object[] { "向微服务框架注册服务时  SvrName 不能为空!"});
			TransLog.getInstance().error("向微服务框架注册服务时  SvrName 不能为空!");
			return;
		}
		// Falls back to the parameter pool's admin when the field is still null.
		if (admin == null) {
			admin = PoolOperate.getParmPool().getEsadmin();
		}
		DtaParm dtaConf = admin.getDtaParmMap().get(
				this.dtaName);
		DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA,this.dtaName)).getDtaParm();
		if(!admin.isMicroSvcFrame() || !dtaConf.isRegSvrFlag()){
			return;
		}
		String regSvrExpr = dtaConf.getRegSvrExpr();
		if(!StringTool.isNullOrEmpty(regSvrExpr)){
			DtaInfo dtaInfo = DtaInfo.getInstance();
			Expr.calc(regSvrExpr, dtaInfo.getTpId(), 0);
		}
		//判断服务是否存在
		String svcDesc = null;
		// An alias key is checked against the target its SvcAlias names, not against svcName
		// itself.
		if(dtaParam.getSvcAilasMap()!=null && dtaParam.getSvcAilasMap().containsKey(svcName)){
			//当服务信息存在在svcAilasMap表当中，根据服务逻辑查找真实的服务名称
			SvcAlias svcAli = dtaParam.getSvcAilasMap().get(svcName);
			// Type 1 looks up the alias's getAlaName() as a DTA name and checks that DTA's
			// services, and type 2 checks the ALA of that name; any other type leaves svcDesc
			// null, and registration goes on without a Name.
			if(svcAli.getDstType()==1){
				//当服务逻辑是DTA时，判断对应的DTA当中是否存在该服务
				Map<String,DTA> mapDta = (Map <String,DTA>)PoolOperate.getResPool(PoolOperate.DTA);
				Map<String,Service> dtaSvcMap = mapDta.get(svcAli.getAlaName()).getSrvHashMap();
				if(!dtaSvcMap.containsKey(svcAli.getSvcLogic())){
					new ErrLog().errlog("10000", new Object[] { "向微服务框架注册服务时DTA["+this.dtaName+"]下不存在服务["+svcName+"]!" });
					TransLog.getInstance().error("向微服务框架注册服务时DTA["+this.dtaName+"]下不存在服务["+svcName+"]!");
					return;
				}
				svcDesc = dtaSvcMap.get(svcAli.getSvcLogic()).getSvcDesc();
			}
			if(svcAli.getDstType()==2){
				//当服务逻辑是ALA时，判断对应的ALA当中是否存在该服务
				Map<String,ALA> alaMap = (Map <String,ALA>)PoolOperate.getResPool(PoolOperate.ALA);
				Map<String,SvcLogic> dtaSvcMap = alaMap.get(svcAli.getAlaName()).getSvcLogicHashMap();
				if(!dtaSvcMap.containsKey(svcAli.getSvcLogic())){
					new ErrLog().errlog("10000", new Object[] { "向微服务框架注册服务时DTA["+this.dtaName+"]下不存在服务["+svcName+"]!" });
					TransLog.getInstance().error("向微服务框架注册服务时DTA["+this.dtaName+"]下不存在服务["+svcName+"]!");
					return;
				}
				svcDesc = dtaSvcMap.get(svcAli.getSvcLogic()).getDesc();
			}
		}else{
			//当服务名称中间没有"."时，遍历ALA当中是否存在该服务
			if(svcName.indexOf(".")==-1){
				// The first nexus ALA that holds the name supplies the description.
				boolean include = false;
				for(String alaName:dtaParam.getAlaNexusList()){
					ConcurrentHashMap<String,SvcLogic> svcInfoMap = ((ALA) PoolOperate.getResData(PoolOperate.ALA,alaName)).getSvcLogicHashMap();
					if(svcInfoMap.containsKey(svcName)){
						svcDesc = svcInfoMap.get(svcName).getDesc();
						include = true;
						break;
					}
				}
				if(!include){
					new ErrLog().errlog("10000", new Object[] { "向微服务框架注册服务时DTA["+this.dtaName+"]下不存在服务["+svcName+"]!" });
					TransLog.getInstance().error("向微服务框架注册服务时DTA["+this.dtaName+"]下不存在服务["+svcName+"]!");
					return;
				}
			}else{
			    //当服务名称中间有"."时，取"."之前的字符串作为DTA名称然后判断DTA当中是否存在对应的服务
				String dtaName = svcName.substring(0,svcName.indexOf("."));
				String dtaSvcName = svcName.substring(svcName.indexOf(".")+1);
				Map<String,DTA> mapDta = (Map <String,DTA>)PoolOperate.getResPool(PoolOperate.DTA);
				// An unknown DTA name yields a null map and takes the not-found path rather than a
				// NullPointerException.
				Map<String,Service> dtaSvcMap = mapDta.get(dtaName) == null ? null : mapDta.get(dtaName).getSrvHashMap();
				if(dtaSvcMap == null || !dtaSvcMap.containsKey(dtaSvcName)){
					new ErrLog().errlog("10000", new Object[] { "向微服务框架注册服务时DTA["+this.dtaName+"]下不存在服务["+svcName+"]!" });
					TransLog.getInstance().error("向微服务框架注册服务时DTA["+this.dtaName+"]下不存在服务["+svcName+"]!");
					return;
				}
				svcDesc = dtaSvcMap.get(dtaSvcName).getSvcDesc();
			}
		}
		// Built only after the service is confirmed to exist; a null alias map leaves it empty, so
		// svcName is used as it stands.
		Map<String,String> extCodeBySvcCode = new HashMap<String,String>();
		//取物理名称和逻辑名称的对应关系
		if(dtaParam.getSvcAilasMap()!=null){
			for (String extCode : dtaParam.getSvcAilasMap().keySet()) {
				String svcCode = dtaParam.getSvcAilasMap().get(extCode).getSvcLogic();
				extCodeBySvcCode.put(svcCode, extCode);
			}
		}
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		HashMap<String, Object> com_http = new HashMap<String, Object>();
		// svcName is looked up as a logic name: if an alias points at it, the alias becomes
		// SvrName, otherwise svcName itself does.
		String extSvrName = extCodeBySvcCode.get(svcName);
		if(extSvrName==null || extSvrName.equals("")){
			reqMap.put("SvrName", svcName);
		}else{
			reqMap.put("SvrName", extSvrName);
		}
		reqMap.put("Name", svcDesc);
		reqMap.put("Version", dtaConf.getVersion());
		reqMap.put("SvrGroup", this.dtaName);
		reqMap.put("ProtocolType", "COM_HTTP");
		com_http.put("QueryStr", "");
		com_http.put("IfKeepAlive", dtaParam.getCnctType() == SystemParameter.DTAPARM_CNCTTYPE_SHORT ? "N"
					: "Y");
		RuntimePool runPool = RuntimePool.getInstance();
		String mchIP = runPool.getMchParm().getMchIP();
		String mchPort = runPool.getMchParm().getMchPort();
		com_http.put("HostName", mchIP);
		com_http.put("Port", mchPort);
		String url = String.format(URL, mchIP,mchPort,runPool.getMchParm().getWebProName(),"HttpServer",this.dtaName);
		// With RegAddSvcName the URL gains the chosen SvrName, e.g. .../HttpServer/PAY/PAY.query.
		if( dtaConf.isRegAddSvcName() ){
			url += "/" + reqMap.get("SvrName");
		}
		com_http.put("URL", url);
		reqMap.put("COM_HTTP", com_http);
		IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
		// Unlike the batch call, the agent also receives the requested service name.
		boolean result = distAgent.regSvrAddr(reqMap, this.dtaName,svcName);
		if (!result) {
			new ErrLog().errlog("10000", new Object[] { "向微服务框架注册服务[" + svcName + "]失败!" });
			TransLog.getInstance().error("向微服务框架注册服务[" + svcName + "]失败!");
		}
	}

	
	/**
	 * Sends one request to the registry and turns the outcome into bytes: the success text for a
	 * POST on 204, or for any non-GET method on 200; the body for a GET on 200; and a failure text
	 * with the status otherwise. Transport errors become BaseException codes instead of return
	 * values, and the finally always disconnects and closes any input stream.
	 */
	private byte[] restEurekaServer(String address, String type, byte[] sendByte){
		byte[] rbuf = new byte[0] ;
		int status = 0 ;
		int readLen = 0 ;
		HttpURLConnection conn = null;
		InputStream in = null ;
		try {
			URL url = new URL(address);
			conn = (HttpURLConnection) url.openConnection();
			// Connect and read timeouts of 50 seconds; either one expiring surfaces as error
			// 11114.
			conn.setConnectTimeout(50000);
			conn.setReadTimeout(50000);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			// 此语句的执行应该放在配置设置之后，连接之前
			conn.setRequestMethod(type);
			conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 6.0; Windows XP)");
			// Asks the server to close the connection after each request.
			conn.setRequestProperty("Connection", "Close");
			conn.setRequestProperty("Content-Type", "application/xml;charset=utf-8");
			if(!StringTool.isNullOrEmpty(this.security)){
				conn.setRequestProperty("Authorization", "Basic " + this.security);
			}
			// Only POST carries a body; PUT and DELETE are sent without one, so their empty
			// sendByte is never written.
			if ("POST".equals(type)) {
				conn.setDoOutput(true);
				conn.setDoInput(true);
				conn.setRequestProperty("Content-Length", sendByte.length + "");
			}
			conn.connect();
			if ("POST".equals(type)) {
				OutputStream out = conn.getOutputStream();
				out.write(sendByte, 0, sendByte.length);
				out.flush();
				out.close();
			}
			status = conn.getResponseCode();
			// status为200,说明请求成功
			if ("POST".equals(type) && 204 == status) {
				rbuf = eurekaSuccessText(type).getBytes();
			}	else if ("GET".equals(type) && 200 == status) {
				in = conn.getInputStream();
				// 本次请求URLConencion,希望读出的数据长度
				int contentLen = conn.getContentLength();
				rbuf = new byte[1024];
				// Reads until contentLen bytes arrive, each read starting at offset recv for the
				// remaining contentLen - recv bytes; a premature end of stream throws 10410, and a
				// length of -1 skips the loop. The returned array is the whole 1024-byte buffer,
				// not cut to contentLen.
				for (int recv = 0; recv < contentLen; recv += readLen) {
					readLen = recv;
					readLen = in.read(rbuf, readLen, contentLen - readLen);
					if (readLen < 0) {
						throw new BaseException("10410", new Object[] { contentLen - readLen });
					}
				}
			}	
			else if (200 == status) {
				rbuf = eurekaSuccessText(type).getBytes();
			} else {
				// The failure text shares its prefix with the success text, so callers tell them
				// apart only by exact comparison with eurekaSuccessText.
				rbuf = ("对注册中心[" + urlDefaultZone + "]进行的["+ type + "]操作失败，错误码为[" + status).getBytes();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception and its suppressed exceptions are checked for a timeout or refused connection.
			// Everything else ends as 11118 with the address, the status and the current reply
			// text.
			List<Throwable> thrList = new ArrayList<Throwable>(Arrays.asList(e.getSuppressed()));
			thrList.add(0, e);
			// A BaseException such as 10410 from the read loop is rethrown unchanged, and 11117
			// carries the request body as text, which is empty for PUT and DELETE.
			for(Throwable thr : thrList){
				if(thr instanceof SocketTimeoutException){
					throw new BaseException("11114", e, new Object[] { address, 0});
				}else if(thr instanceof ConnectException){
					throw new BaseException("11117", e, new Object[] { address, new String(sendByte) });
				}else if(thr instanceof BaseException){
					throw (BaseException)thr;
				}
			}
			// rbuf still holds its initial empty array unless the exception came after one of the
			// branches above had set it.
			throw new BaseException("11118", e, new Object[] { address, status, new String(rbuf) });
		} finally {
			// Close errors are only printed, so they cannot hide the returned result or the
			// exception thrown above.
			if(in != null)try{in.close();}catch(IOException e1){e1.printStackTrace();}
			if(conn != null)conn.disconnect();
		}
		return rbuf;
	}

	/**
	 * The reply text of a successful registry request; start() compares the POST reply with it.
	 */
	private String eurekaSuccessText(String type) {
		// Built from urlDefaultZone at call time, so start's comparison matches only because both
		// texts are made after the trailing slash was added.
		return "对注册中心[" + urlDefaultZone + "]进行的[" + type + "]操作成功！";
	}

}
