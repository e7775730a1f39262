/*
 * Sends one request from a platform outpoint to a service found through Spring Cloud load
 * balancing, as an HTTP POST, and stores the reply in the transaction's data pool. process first
 * checks the outpoint's run state. In the non-serial case it builds a fresh DtaInfo on an idle
 * instance with its own data-pool id; in the serial case it reuses the caller's DtaInfo. Both
 * cases then call doHandlerStack, which runs the injected handler stack around a target action
 * that resolves the service code, timeout and URL, sends the request and stores the response.
 * Afterwards process writes the outcome into the caller's request info and restores the caller's
 * DTA type, and setStack must have run before any of this.
 */
package com.seltaza.starring.out;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.handlerstack.IHandlerStack;
import com.seltaza.starring.handlerstack.TargetAction;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.ExtCmLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.point.IPickOutPoint;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;

/**
 * Outpoint DTA whose working entry is process; start defers to the base class and the other
 * lifecycle methods do nothing.
 */
public class SpringBootPickOutPointImpl  extends BaseDTA implements IPickOutPoint,IDTA{
	/**
	 * Handler stack wrapped around the HTTP call in doHandlerStack; it stays null until setStack
	 * is called, and process then fails on its first use.
	 */
	private IHandlerStack stack;

	/**
	 * Runs one call to service svcName through outpoint outPointName, and throws 16017 when the
	 * outpoint has no run info or is stopped. Once the call context exists, errors are not thrown
	 * back: they are written to __PLAT_FLOW and __GDTA_FORMAT[0] in the data pool and shown by a
	 * non-zero request error number. Nested finally blocks then run the reversal expressions, copy
	 * the result to the caller and restore its state.
	 */
	@Override
	public void process(String outPointName,String svcName) {
		Map<String,DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
		// A null result means the outpoint is unknown, and the call falls through to the 16017
		// branch at the end.
		DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(outPointName);
		//检查DTA是否已停止，若已停止，不进行交易处理
		if( dtaRunInfo!=null && dtaRunInfo.getDta_stat()!=DtaRunInfo.DTA_STOP ){
			DtaInstInfo instInfo = null;
			DtaInfo dtaInfoBak = null;
			DtaInfo dtaInfo = null;
			// The caller's DtaInfo is kept as dtaInfoBak, and its type is switched to 4 for the
			// call; the last finally of either branch puts dtaTypeBak back.
			dtaInfoBak = DtaInfo.getInstance();
			int dtaTypeBak = dtaInfoBak.getDtaType();
			dtaInfoBak.setDtaType(4);
			DrqMsgInfo drq = null;
			// The non-serial branch works on a separate instance with its own DtaInfo and
			// data-pool id. The serial branch below works directly on the caller's DtaInfo with
			// instance id 0.
			if( !dtaInfoBak.isSerial() ){//非串行
				try{
					//从IDLE池中获取
					instInfo = dtaRunInfo.getIdleDtaInst();
					if(null == instInfo){
						// dtaInfo is still null at this point, so the BaseException catch rethrows
						// this to the caller instead of recording it; the finally blocks still
						// run, but with instInfo null nothing goes back to the idle pool.
						throw new BaseException("11240",new Object[]{dtaName});
					}
					//状态为1 置线程ID
					instInfo.setBeginTime(System.currentTimeMillis());
					instInfo.setDtaInstState(DtaInstInfo.BUSY);
					instInfo.setThreadId(Thread.currentThread().getId());
					dtaInfo = new DtaInfo();
					dtaInfo.setInstId(instInfo.getInstId());
					// drq is the request info for this call; its error number decides which
					// reversal expression the finally block runs.
					drq  = dtaInfoBak.getDrqInfo().objectClone();
					// The node id is that of the local machine, read from the admin parameters of
					// the caller's parameter version.
					ESAdmin admin = PoolOperate.getParmPoolByVersion(dtaInfoBak.getParVersion()).getEsadmin();
					String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
					String nodeId = admin.getMachParm(machineName).getNodeId();
					dtaInfo.setNodeName(nodeId);
					dtaInfo.setDrqInfo(drq);
					dtaInfo.setCpId(dtaInfoBak.getCpId());
					// 本次调用的数据池，finally中回收(restoreEpId)
					dtaInfo.setTpId(DataPoolManager.requestEpId(DataPoolManager.THPOOLTYPE, outPointName));
					dtaInfo.setDtaName(outPointName);
					dtaInfo.setSeqNo(dtaInfoBak.getSeqNo());

					//DtaInfo中保存参数版本
					dtaInfo.setParVersion(dtaInfoBak.getParVersion());
					dtaInfo.setDepVersion(dtaInfoBak.getDepVersion());

					// Stores the new DtaInfo under "Dta_Run_Info" for the duration of the call.
					// The innermost finally puts the caller's object back under the same key.
					GVarContainer.setVar("Dta_Run_Info", dtaInfo);

					dtaInfo.setDtaName(outPointName);
					dtaInfo.setSvcName(svcName);
					// The Message carries form parameters into the target action in doHandlerStack
					// and brings the response body back out.
					Message msgCon = new Message(outPointName,null, null, null, null);
					msgCon.setCharset(SysDef.FILE_ENCODING);
					// The outpoint's configuration for svcName supplies the input and output
					// element names for this call.
					Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, svcName);
					dtaInfo.setInElemName(service.getiElem());
					dtaInfo.setOutElemName(service.getoElem());
					doHandlerStack(msgCon);
				}catch (BaseException be) {
					be.printStackTrace(BaseLog.getExpOut());
					// A failure before dtaInfo exists has no data pool to record into, so it goes
					// to the caller.
					if(dtaInfo == null)
						throw be;
					// Records the error code and message twice: in the __PLAT_FLOW structure and
					// in the generic format fields.
					CompSDO flowSDO = EPOper.getCompSDO(dtaInfo.getTpId(),
							"__PLAT_FLOW", 0);
					flowSDO.setValue("__ERR_CODE", be.getErrorCode());
					flowSDO.setValue("__ERR_MSG", be.getMessage());
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", be.getErrorCode());
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", be.getMessage());
					// A non-zero number already set, such as the 3 the target action sets on
					// failure, is kept; only an unflagged failure becomes 1.
					if(dtaInfo.getDrqInfo().getDrqErrNo()==0){
						dtaInfo.getDrqInfo().setDrqErrNo(1);
					}

					new ErrLog().errlog("10000", new Object[] { be , be.getMessage()});
				}catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
					// Same recording as above, but with the fixed code 10000 for errors that are
					// not BaseException.
					CompSDO flowSDO = EPOper.getCompSDO(dtaInfo.getTpId(),
							"__PLAT_FLOW", 0);
					flowSDO.setValue("__ERR_CODE", "10000");
					flowSDO.setValue("__ERR_MSG", e.getMessage());
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", "10000");
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", e.getMessage());
					if(dtaInfo.getDrqInfo().getDrqErrNo()==0){
						dtaInfo.getDrqInfo().setDrqErrNo(1);
					}

					new ErrLog().errlog("10000", new Object[] { e , e.getMessage()});
				}finally{
					try {
						// Reversal processing runs only when the request info has dsvcFlag 1, and
						// it picks the success or failure expression from drq's error number.
						DTA dta =  (DTA)PoolOperate.getResData(PoolOperate.DTA, outPointName);
						Service service = (Service) PoolOperate.getResData(outPointName, PoolOperate.SERVICE, svcName);
						if(drq != null && drq.getDsvcFlag()==1){
							//目标服务请求成功
							if( drq.getDrqErrNo()==0 ){
								String revsSucc = "";
								// A service-level expression takes precedence over the DTA
								// parameter; when both are empty, no expression runs.
								if( !StringTool.isNullOrEmpty(service.getRevsSucc()) ){
									revsSucc = service.getRevsSucc();
								}else if( !StringTool.isNullOrEmpty(dta.getDtaParm().getRevsSucc()) ){
									revsSucc = dta.getDtaParm().getRevsSucc();
								}
								if( !StringTool.isNullOrEmpty(revsSucc) ){
									Expr.calc(revsSucc,dtaInfo.getTpId(),0);
									TransLog.getInstance().info("目的DTA冲正成功处理，表达式["+revsSucc+"]");
								}
							}
							//目标服务请求失败
							if( drq.getDrqErrNo()!=0 ){
								// Failure expression, chosen with the same precedence as the
								// success one: service first, then DTA parameter.
								String revsFail = "";
								if( !StringTool.isNullOrEmpty(service.getRevsFail()) ){
									revsFail = service.getRevsFail();
								}else if( !StringTool.isNullOrEmpty(dta.getDtaParm().getRevsFail()) ){
									revsFail = dta.getDtaParm().getRevsFail();
								}
								if( !StringTool.isNullOrEmpty(revsFail) ){
									Expr.calc(revsFail,dtaInfo.getTpId(),0);
									TransLog.getInstance().info("目的DTA冲正失败处理，表达式["+revsFail+"]");
								}
							}
						}
					}finally{
						try{
							//处理完后要把瞬时数据恢复为原来的值
							if(dtaInfo != null){
								// Copies the call's error number and reversal flags into the
								// caller's request info and rewrites it as a reply: source type 1
								// from this outpoint, destination type 2 back to the caller's DTA
								// and service.
								dtaInfoBak.getDrqInfo().setDrqErrNo(dtaInfo.getDrqInfo().getDrqErrNo());
								dtaInfoBak.getDrqInfo().setRevsEndFlag(dtaInfo.getDrqInfo().isRevsEndFlag());
								dtaInfoBak.getDrqInfo().setRevFlag(dtaInfo.getDrqInfo().isRevFlag());
								dtaInfoBak.getDrqInfo().setSrcType(1);
								dtaInfoBak.getDrqInfo().setdDtaName(dtaInfoBak.getDtaName());
								dtaInfoBak.getDrqInfo().setSdtaName(dtaInfo.getDtaName());
								dtaInfoBak.getDrqInfo().setDstType(2);
								dtaInfoBak.getDrqInfo().setSvcName(svcName);
								dtaInfoBak.getDrqInfo().setDsvcName(dtaInfoBak.getSvcName());
								dtaInfoBak.getDrqInfo().setCpId(dtaInfo.getCpId());
							}
							// instInfo is set only after a successful idle fetch, so the instance
							// and its data-pool id are given back exactly when they were taken.
							if( instInfo!=null ){
								//归还到Idle池
								dtaRunInfo.addIdleDtaInst(instInfo);
								//回收epId
								if( !StringTool.isNullOrEmpty(dtaInfo.getTpId()) ){
									DataPoolManager.restoreEpId(dtaInfo.getTpId());
								}
							}
						}finally{
							try{
								// Nested in its own finally, so the DTA type and the global
								// Dta_Run_Info are restored even if writing the log fails.
								new BaseLog().writeLogToFile();
							}finally{
								//恢复原dta类型
								dtaInfoBak.setDtaType(dtaTypeBak);
								GVarContainer.setVar("Dta_Run_Info", dtaInfoBak);
							}
						}
					}
				}
			}else{//串行
				// Saves the caller's names and log step values, because the serial call overwrites
				// them on the shared DtaInfo and the finally block puts them back.
				String srcDtaName = dtaInfoBak.getDtaName();
				String srcSvcName = dtaInfoBak.getSvcName();
				String logStep = dtaInfoBak.getDrqInfo().getLogStep();
				int logStepNo = dtaInfoBak.getLogStepNo();
				String parentLogStepNo = dtaInfoBak.getParentLogStepNo();
				try{
					dtaInfo = dtaInfoBak;
					//设置实例ID
					dtaInfo.setInstId(0);
					ESAdmin admin = PoolOperate.getParmPoolByVersion(dtaInfoBak.getParVersion()).getEsadmin();
					String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
					String nodeId = admin.getMachParm(machineName).getNodeId();
					dtaInfo.setNodeName(nodeId);
					dtaInfo.setDtaName(outPointName);
					dtaInfo.setSeqNo(dtaInfoBak.getSeqNo());
					dtaInfo.setDtaName(outPointName);
					dtaInfo.setSvcName(svcName);
					//当作为客户端需清空logpath
					dtaInfo.setLogpath(null);

					// The Message carries form parameters in and the response body out, as in the
					// non-serial branch.
					Message msgCon = new Message(outPointName,null, null, null, null);
					msgCon.setCharset(SysDef.FILE_ENCODING);

					Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, svcName);
					dtaInfo.setInElemName(service.getiElem());
					dtaInfo.setOutElemName(service.getoElem());

					doHandlerStack(msgCon);
				}catch (BaseException be) {
					be.printStackTrace(BaseLog.getExpOut());
					// Reads __PLAT_FLOW with EPOper.get and a cast, where the non-serial branch
					// uses getCompSDO.
					CompSDO flowSDO = (CompSDO) EPOper.get(dtaInfo.getTpId(), "__PLAT_FLOW", 0);
					flowSDO.setValue("__ERR_CODE", be.getErrorCode());
					flowSDO.setValue("__ERR_MSG", be.getMessage());
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", be.getErrorCode());
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", be.getMessage());
					// Sets 2 unconditionally, replacing the 3 the target action sets, while the
					// generic catch below sets 2 only when no number was set.
					dtaInfo.getDrqInfo().setDrqErrNo(2);
					new ErrLog().errlog("10000", new Object[] { be , be.getMessage()});
				}catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
					CompSDO flowSDO = (CompSDO) EPOper.get(dtaInfo.getTpId(), "__PLAT_FLOW", 0);
					flowSDO.setValue("__ERR_CODE", "10000");
					flowSDO.setValue("__ERR_MSG", e.getMessage());
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", "10000");
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", e.getMessage());
					if(dtaInfo.getDrqInfo().getDrqErrNo()==0){
						dtaInfo.getDrqInfo().setDrqErrNo(2);
					}
					new ErrLog().errlog("10000", new Object[] { e , e.getMessage()});
				}finally{
					// Rewrites the request info as a reply from the outpoint to the original DTA
					// and service, then clears the per-call buffers. The HTTP method is cleared
					// because the `getHttpClientMethod() == null` check in doHandlerStack builds a
					// new POST only when none is present.
					drq = dtaInfo.getDrqInfo();
					// Source type 1 and destination type 2 mark the info as a reply from this
					// outpoint to the saved caller DTA and service.
					drq.setSrcType(1);
					drq.setdDtaName(srcDtaName);
					drq.setSdtaName(outPointName);
					drq.setDstType(2);
					drq.setSvcName(svcName);
					drq.setDsvcName(srcSvcName);
					// Puts back the log step captured before the call.
					drq.setLogStep(logStep);
					//清空logpath
					dtaInfo.setHeadBuffer(null);
					dtaInfo.setAdapterLogParam(null);
					dtaInfo.setLogpath(null);
					dtaInfo.setSysLogParam(null);
					//恢复logstepno和parentlogstepno
					dtaInfo.setLogStepNo(logStepNo);
					dtaInfo.setParentLogStepNo(parentLogStepNo);
					//恢复DTA名和服务名
					dtaInfo.setDtaName(srcDtaName);
					dtaInfo.setSvcName(srcSvcName);
					dtaInfo.setHttpClientMethod(null);
					//处理完后要把瞬时数据恢复为原来的值
					dtaInfo.setDtaType(dtaTypeBak);
				}
			}
		}else{
			// Reached for an unknown outpoint or one whose state is DTA_STOP.
			throw new BaseException("16017", new Object[] {outPointName});
		}
	}

	/**
	 * Sets paramObject as the current message and runs the handler stack with a target action that
	 * does the HTTP exchange. The action reads its state through DtaInfo.getInstance() and returns
	 * null on success. On any failure it sets the request error number to 3 and throws a
	 * BaseException: its own codes pass through, and anything else becomes 16024.
	 */
	private void doHandlerStack(Object paramObject){
		DtaInfo.getInstance().setMessage(paramObject);
		stack.doStack(paramObject, new TargetAction() {
			public Object execute(Object output) {
				String svcName = null;
				try {
					TransLog.getInstance().info("接出点处理开始");
					ExtCmLog log = new ExtCmLog();
					CloseableHttpClient httpClient = null;
					DtaInfo dtaInfo = DtaInfo.getInstance();
					Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
					// The service's before-call event expression runs first, before the service
					// code is resolved.
					String evtAcallBegin = service.getEvtAcallBegin();
					if( !StringTool.isNullOrEmpty(evtAcallBegin) ){
						Expr.calc(evtAcallBegin,dtaInfo.getTpId(),0);
						TransLog.getInstance().info("目的DTA内部请求前事件，表达式["+evtAcallBegin+"]");
					}
					DTA dta =  (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
					String cloudSvcName = null;
					//若配置了服务码则直接使用，否则从报文中取服务码
					if(StringTool.isNullOrEmpty(service.getExtCode()) && StringTool.isNullOrEmpty(service.getExtCodeExpr())){
						svcName = (String) EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME");
						cloudSvcName = dtaInfo.getDtaName();
					}else{
						if( !StringTool.isNullOrEmpty(service.getExtCode()) ){
							svcName = service.getExtCode();
						}else{
							svcName = Expr.calc(service.getExtCodeExpr(),dtaInfo.getTpId(),0).toString();
						}
						cloudSvcName = svcName;
					}
					TransLog.getInstance().info("取得服务码："+svcName);
					//超时时间优先取服务配置，其次取DTA参数，默认60秒
					int timeOut = (int) service.getTimeOut();
					if( timeOut <= 0 ){
						timeOut = dta.getDtaParm().getTimeOut();
					}
					if( timeOut <= 0 ){
						timeOut = 60;
					}
					timeOut = timeOut * 1000 ;
					TransLog.getInstance().info("取得超时时间："+timeOut);
					//每次都创建HttpClient,使用版本库持久化的参数
					ESAdmin admin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
					DtaParm dtaParm = admin.getDtaParm(dtaInfo.getDtaName());
					// The connect timeout is fixed at 5000 ms, and only the socket timeout follows
					// the value computed above; the proxy is used only when the DTA parameter
					// enables it.
					RequestConfig.Builder builder = RequestConfig.custom();

					//设置代理
					RequestConfig reqConfig = null;
					if(dtaParm.isProxySet()){
						HttpHost proxy = new HttpHost(dtaParm.getProxyHost(), dtaParm.getProxyPort(), "http");
						reqConfig = builder.setProxy(proxy).setConnectTimeout(5000).setSocketTimeout(timeOut).build();
					}else{
						reqConfig = builder.setConnectTimeout(5000).setSocketTimeout(timeOut).build();
					}
					String url = "";
					//通过SpringCloud负载均衡选取服务提供方
					try{
						IDistAgent diatagent = (IDistAgent)SpringUtil.getBean("springCloudConsumer");
						LoadBalancerClient loadBalancerClient = (LoadBalancerClient)diatagent.getSpringCloudBean("loadBalancerClient");
						// Picks one provider instance of cloudSvcName; if there is none, this
						// fails with 17001.
						ServiceInstance instance = loadBalancerClient.choose(cloudSvcName);

						if( null == instance ){
							throw new BaseException("17001",new Object[]{"寻址","","SpringCloud未找到["+cloudSvcName+"]服务的提供方"});
						}
						String methodName = null;
						// Type C uses the configured URL as a literal path, and type E evaluates
						// it as an expression. Any other type leaves methodName null, which gives
						// 16019.
						if(dtaParm.getUrlType()==SystemParameter.POINT_URL_C){
							methodName = dtaParm.getUrl();
						}else if(dtaParm.getUrlType()==SystemParameter.POINT_URL_E){
							if( !StringTool.isNullOrEmpty(dtaParm.getUrl()) ){
								methodName = Expr.calc(dtaParm.getUrl(),dtaInfo.getTpId(),0).toString();
							}
						}
						if (StringTool.isNullOrEmpty(methodName)) {
							throw new BaseException("16019", new Object[] { dtaInfo.getDtaName() });
						}
						if(methodName.startsWith("/")){
							url = String.format("http://%s:%s%s", instance.getHost(),instance.getPort(),methodName);
						}else{
							url = String.format("http://%s:%s/%s", instance.getHost(),instance.getPort(), methodName);
						}
					}catch(Exception e){
						// Printed here and rethrown unchanged, so the outer catches still see the
						// original exception.
						e.printStackTrace(BaseLog.getExpOut());
						throw e;
					}
					if (url == null || "".equals(url)) {
						throw new BaseException("16019", new Object[] { dtaInfo.getDtaName() });
					}

					//获取业务流水
					String req_seq = dtaInfo.getReqSeq() ;
					//如果为空获取交易流水码
					if(StringTool.isNullOrEmpty(req_seq)){
						req_seq = dtaInfo.getDrqInfo().getBusSeqNo() ;
					}

					if(!StringTool.isNullOrEmpty(req_seq)){
						if(url.indexOf("?")>0){
							url = url+"&REQ_SEQ="+req_seq ;
						}else{
							url = url+"?REQ_SEQ="+req_seq ;
						}
					}

					TransLog.getInstance().info("接出点对外请求的URL["+url+"]");
					//组包
					DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
					CloseableHttpResponse resp = null;
					// Builds a new client for every call, right before the try whose finally block
					// closes it. It retries up to 3 times but never a request that was already sent.
					httpClient = HttpClientBuilder.create().setDefaultRequestConfig(reqConfig)
							.setRetryHandler(new DefaultHttpRequestRetryHandler(3, false)).build();
					dtaInfo.setHttpClient(httpClient);
					TransLog.getInstance().info("创建通讯对象");
					try{
						// A method already on the DtaInfo is sent as it is, with no body building
						// and no outbound log; the serial finally in process clears it for the
						// next call.
						if(dtaInfo.getHttpClientMethod() == null){
							//构造请求
							HttpPost httppost = new HttpPost(url);
							dtaInfo.setHttpClientMethod(httppost);
							// The conversion-begin event runs only when a new POST is built.
							if(!StringTool.isNullOrEmpty(dtaParam.getEvtConvsvcBegin())){
								Expr.calc(dtaParam.getEvtConvsvcBegin(),dtaInfo.getTpId(),0);
							}

							// Form parameters in the Message take precedence over the raw body in
							// the data pool; this branch writes no outbound transaction log.
							if( (((Message)output).getFormparams())!=null){
								List<NameValuePair> formparams = ((Message)output).getFormparams();
								UrlEncodedFormEntity uefEntity = null;
								uefEntity = new UrlEncodedFormEntity(formparams, dtaParam.getEncoding());

								((HttpPost)DtaInfo.getInstance().getHttpClientMethod()).setEntity(uefEntity);

								HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
								//批量加入请求头
								HashMap<String,String> headvalue = new HashMap<>();
								headvalue.put("Content-Type", "application/x-www-form-urlencoded;charset="+dtaParam.getEncoding());
								// The headers applied are the entries of the map that
								// addHttpHeader returns, not the map passed in.
								Map<String, String> cookieForm = httpHeaderOper.addHttpHeader(headvalue);
								//设置请求头
								Iterator<Map.Entry<String, String>> it = cookieForm.entrySet().iterator();
								while (it.hasNext()) {
									Map.Entry<String, String> entry = it.next();
									String key = entry.getKey();
									String value = entry.getValue();
									((HttpPost)DtaInfo.getInstance().getHttpClientMethod()).setHeader(key, value);
								}
							}else{
								byte[] requestData = null;
								//DTA拼好的报文已写入此EP下，此处直接从EP中获取
								requestData = (byte[]) EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA");
								//替换编码
								String str = new String(requestData);
								if(	str.indexOf("utf-8") != -1 ){
									str = str.replace("utf-8", dtaParam.getEncoding());
								}else if( str.indexOf("UTF-8") != -1 ){
									str = str.replace("UTF-8", dtaParam.getEncoding());
								}
								((HttpPost)DtaInfo.getInstance().getHttpClientMethod()).setEntity(new ByteArrayEntity(str.getBytes(dtaParam.getEncoding())));

								HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
								//批量加入请求头
								HashMap<String,String> headvalue = new HashMap<>();
								headvalue.put("Content-Type", "application/json;charset="+dtaParam.getEncoding());
								Map<String, String> cookieForm = httpHeaderOper.addHttpHeader(headvalue);
								//设置请求头
								Iterator<Map.Entry<String, String>> it = cookieForm.entrySet().iterator();
								while (it.hasNext()) {
									Map.Entry<String, String> entry = it.next();
									String key = entry.getKey();
									String value = entry.getValue();
									((HttpPost)DtaInfo.getInstance().getHttpClientMethod()).setHeader(key, value);
								}

								//记录外发日志
								log.writeTranLog(1, dtaInfo.getDtaName(), dtaInfo.getSvcName(), svcName, url, 0, requestData, dtaParam.getProtocolType());
							}
							TrcLog.log("output.log", "url------"+url);
						}
						try{
							TrcLog.log("SpringBootPickOutPointImpl.log","开始通讯---"+url);
							TransLog.getInstance().info("发送报文");
							// The retry handler may resend only when the request was not fully
							// sent.
							resp = (CloseableHttpResponse) ((HttpClient)dtaInfo.getHttpClient()).execute((HttpRequestBase)dtaInfo.getHttpClientMethod());
						}catch(SocketTimeoutException se){
							// A socket timeout maps to 11114, and every other send failure to
							// 11117.
							throw new BaseException("11114", se, new Object[] {url,0});
						}catch(Exception e){
							throw new BaseException("11117", e, new Object[] { url, ""});
						}finally{
							// The conversion-end event runs whether or not the send succeeded.
							if( !StringTool.isNullOrEmpty(dtaParam.getEvtConvsvcEnd()) ){
								Expr.calc(dtaParam.getEvtConvsvcEnd(),dtaInfo.getTpId(),0);
							}
						}
						//获取返回码
						int statusCode =resp.getStatusLine().getStatusCode();
						// Only 200, 201 and 202 are accepted; for example, 204 or 500 gives 16023
						// with the DTA name, URL and status.
						if (statusCode<200 || statusCode>202) {
							throw new BaseException("16023", new Object[] { dtaInfo.getDtaName(),url,statusCode});
						}

						HttpEntity entity = resp.getEntity();
						byte[] responseData = null;
						if(entity!=null){
							//从响应实体获取字节流
							responseData = EntityUtils.toByteArray(entity);
						}
						// Decodes with the DTA encoding and re-encodes with the platform default,
						// so the data pool holds platform-charset bytes and the length stored
						// below is their count.
						String str = new String(responseData ,dtaParam.getEncoding());
						responseData = str.getBytes();
						//保存响应报文及其长度
						EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", responseData);
						EPOper.put(dtaInfo.getTpId(),  "__GDTA_FORMAT[0].__ITEMDATA_LENGTH",responseData.length);
						dtaInfo.setInPointOrPointFmtLength(responseData.length);
						//报文整体放到消息体
						((Message)output).setBody(responseData);
						//接收回包的响应头保存到httpHeader
						HashMap<String,String> maps = new HashMap<>();
						Header[] headers = resp.getAllHeaders();
						for(Header header:headers){
							String key = header.getName();
							String value = header.getValue();
							maps.put(key, value);
						}
						HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
						httpHeaderOper.setToCompSDO(maps);

						TrcLog.log("SpringBootPickOutPointImpl.log","通讯完成---"+new String(responseData));
						TransLog.getInstance().info("接收报文结束");

						//记录报文到记账表
						log.writeTranLog(2, dtaInfo.getDtaName(), dtaInfo.getSvcName(), svcName, url, 0,  responseData, dtaParam.getProtocolType());
						// The after-call event runs only on a successful exchange, since any
						// earlier failure skips it.
						String evtAcallEnd = service.getEvtAcallEnd();
						if( !StringTool.isNullOrEmpty(evtAcallEnd) ){
							Expr.calc(evtAcallEnd,dtaInfo.getTpId(),0);
							TransLog.getInstance().info("目的DTA内部请求后事件，表达式["+evtAcallEnd+"]");
						}
					}catch (BaseException be){
						new ErrLog().errlog("10000", new Object[] { be , be.getMessage()});
						TransLog.getInstance().error(be.getMessage());
						throw be;
					} catch (Exception e) {
						new ErrLog().errlog("10000", new Object[] { e , e.getMessage()});
						TransLog.getInstance().error(e.getMessage());
						throw new BaseException("16018", e, new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
					} catch (Throwable e) {
						new ErrLog().errlog("10000", new Object[] { e , e.getMessage()});
						TransLog.getInstance().error(e.getMessage());
						throw new BaseException("16018", e, new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
					}finally{
						//释放连接
						if(null!=dtaInfo.getHttpClientMethod()){
							((HttpRequestBase)dtaInfo.getHttpClientMethod()).abort();
						}
						// A failure to close the response or the client is thrown as 16018,
						// replacing whatever exception the try block was raising.
						try {
							if (resp!=null) {
								resp.close();
							}
						} catch (IOException e) {
							new ErrLog().errlog("10000", new Object[] { e , e.getMessage()});
							TransLog.getInstance().error(e.getMessage());
							throw new BaseException("16018", e, new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
						}
						try{
							((CloseableHttpClient)dtaInfo.getHttpClient()).close();
						} catch (IOException e) {
							new ErrLog().errlog("10000", new Object[] { e , e.getMessage()});
							TransLog.getInstance().error(e.getMessage());
							throw new BaseException("16018", e, new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
						}
						//处理目的DTA冲正结束逻辑
						if(dtaInfo.getDrqInfo().getDsvcFlag()==1){
							String revsEnd = "";
							if( !StringTool.isNullOrEmpty(dta.getDtaParm().getRevsCond()) ){
								revsEnd = dta.getDtaParm().getRevsCond();
							}
							if( !StringTool.isNullOrEmpty(revsEnd) ){
								Boolean revsEndFlag = (Boolean) Expr.calc(revsEnd,dtaInfo.getTpId(),0);
								TransLog.getInstance().info("接出点冲正结束条件，表达式["+revsEnd+"] 结果:"+revsEndFlag);
								dtaInfo.getDrqInfo().setRevsEndFlag(revsEndFlag);
							}
						}
					}
					return null;
				} catch (BaseException be) {
					// Error number 3 marks a failure inside the target action; process keeps it in
					// the non-serial branch because it only sets 1 when the number is 0.
					DtaInfo.getInstance().getDrqInfo().setDrqErrNo(3);
					throw be;
				} catch (Exception e) {
					DtaInfo.getInstance().getDrqInfo().setDrqErrNo(3);
					throw new BaseException("16024", e, new Object[] { SpringBootPickOutPointImpl.this.dtaName, svcName });
				}
			}
		});
	}

	public void init() {
	}
	
	public void down() {
	}
	/**
	 * Must be called before process, since doHandlerStack uses the stack without a null check.
	 */
	public void setStack(IHandlerStack stack) {
		this.stack = stack;
		
	}

	/**
	 * Only this lifecycle method does anything, and it defers entirely to BaseDTA.
	 */
	@Override
	public void start() {
		super.start();
	}

	public void stop() {

	}

	public void restart() {

	}

	public void listen() {

	}
}
