/*
 * Acts as an outbound HTTP GET point: process builds a per-call DtaInfo from the thread's current
 * one, then doHandlerStack runs the handler stack around a TargetAction. That action resolves the
 * service code, timeout, proxy and target URL, sends the GET request, and stores the response body
 * and headers in the data pool. The caller's DtaInfo is saved before the call and restored in
 * finally, with the call's error number and reversal flags copied back into its DrqMsgInfo.
 * setStack must be called before process, because doHandlerStack uses the stack field. Exceptions
 * are logged and recorded as error code 10000 in the data pool, and process does not rethrow them.
 */
package com.seltaza.starring.out;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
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
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class HttpPinkOutPointGetComm extends BaseDTA implements IPickOutPoint, IDTA {

	/**
	 * Handler stack that wraps the outbound call; it is assigned through setStack and used by
	 * doHandlerStack, so it must be set before process runs.
	 */
	private IHandlerStack stack;

	/**
	 * Instance kind passed to both getDtaInstInfo and releaseDtaInstInfo, so an instance is
	 * released with the same kind it was acquired with; it is distinct from the protocol type
	 * local in the outbound action.
	 */
	private int type = 1;

	public HttpPinkOutPointGetComm() {
	}

	/**
	 * init and down, like listen, stop and restart, have empty bodies; only start does anything,
	 * by delegating to BaseDTA.
	 */
	public void init() {

	}

	public void down() {

	}

	public void setStack(IHandlerStack stack) {
		this.stack = stack;
	}

	/**
	 * Runs one outbound call for dtaName and svcName on the current thread; exceptions are
	 * recorded rather than rethrown, so callers read the outcome from the restored DtaInfo's
	 * DrqMsgInfo error number.
	 */
	@Override
	public void process(String dtaName, String svcName) {

		DtaRunInfo dtaRunInfo = null;
		Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();

		dtaRunInfo = dtaRunInfoMap.get(dtaName);
		// A DTA that is missing from the runtime pool or stopped is rejected with 16017 before any
		// state is touched.
		if (dtaRunInfo == null || dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_STOP) {
			throw new BaseException("16017", dtaName);
		}

		DtaInfo dtaInfo = null;
		// The thread's current DtaInfo is kept as dtaInfoBak and its type is set to 4 for the
		// call; the inner finally restores the saved type and republishes dtaInfoBak even if
		// releasing resources fails.
		DtaInfo dtaInfoBak = DtaInfo.getInstance();
		int dtaTypeBak = dtaInfoBak.getDtaType();
		dtaInfoBak.setDtaType(4);

		DtaInstInfo instInfo = null;
		DrqMsgInfo drq = null;

		try {
			// An instance is acquired and marked busy with its start time and thread id; a null
			// result means none is available and yields 11240.
			instInfo = this.getDtaInstInfo(this.type);
			if (null == instInfo) {
				throw new BaseException("11240", this.dtaName);
			}
			instInfo.setBeginTime(System.currentTimeMillis());
			instInfo.setDtaInstState(DtaInstInfo.BUSY);
			instInfo.setThreadId(Thread.currentThread().getId());

			// The fresh DtaInfo gets a newly requested data pool id (tpId), the caller's cpId,
			// sequence numbers and versions, and a clone of the caller's DrqMsgInfo, so flags set
			// during the call reach the caller only when finally copies them.
			dtaInfo = new DtaInfo();
			dtaInfo.setInstId(instInfo.getInstId());
			dtaInfo.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, dtaName));
			drq = dtaInfoBak.getDrqInfo().objectClone();
			ESAdmin admin = PoolOperate.getParmPoolByVersion(dtaInfoBak.getParVersion()).getEsadmin();
			String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
			// The node id is looked up for the local machine name in the admin parameters of the
			// caller's parameter version.
			String nodeId = admin.getMachParm(machineName).getNodeId();
			dtaInfo.setNodeName(nodeId);
			dtaInfo.setDrqInfo(drq);
			dtaInfo.setCpId(dtaInfoBak.getCpId());
			dtaInfo.setDtaName(dtaName);
			dtaInfo.setSeqNo(dtaInfoBak.getSeqNo());
			dtaInfo.setParVersion(dtaInfoBak.getParVersion());
			dtaInfo.setDepVersion(dtaInfoBak.getDepVersion());
			dtaInfo.setReqSeq(dtaInfoBak.getReqSeq());
			// Published as the Dta_Run_Info global before the handler stack runs; finally puts
			// dtaInfoBak back.
			GVarContainer.setVar("Dta_Run_Info", dtaInfo);

			dtaInfo.setDtaName(dtaName);
			dtaInfo.setSvcName(svcName);

			// This Message is the stack input; the outbound action casts its output argument to
			// Message and stores the response body in it.
			Message message = new Message(dtaName, null, null, null, null);
			message.setCharset("utf-8");

			// The service's input and output element names are copied onto the DtaInfo for use by
			// the handler stack.
			Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, svcName);
			dtaInfo.setInElemName(service.getiElem());
			dtaInfo.setOutElemName(service.getoElem());

			doHandlerStack(message);
		} catch (BaseException e) {
			e.printStackTrace(BaseLog.getExpOut());
			if (dtaInfo != null) {
				CompSDO compSdo = (CompSDO) EPOper.get(dtaInfo.getTpId(), "__PLAT_FLOW", 0);
				compSdo.setValue("__ERR_CODE", "10000");
				compSdo.setValue("__ERR_MSG", e.getMessage());
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", "10000");
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", e.getMessage());

				if (0 == dtaInfo.getDrqInfo().getDrqErrNo()) {
					dtaInfo.getDrqInfo().setDrqErrNo(1);
				}
			}
			new ErrLog().errlog("10000", e, e.getMessage());
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			if (dtaInfo != null) {
				CompSDO compSdo = (CompSDO) EPOper.get(dtaInfo.getTpId(), "__PLAT_FLOW", 0);
				compSdo.setValue("__ERR_CODE", "10000");
				compSdo.setValue("__ERR_MSG", e.getMessage());
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", "10000");
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", e.getMessage());
				if (0 == dtaInfo.getDrqInfo().getDrqErrNo()) {
					dtaInfo.getDrqInfo().setDrqErrNo(1);
				}
			}
			new ErrLog().errlog("10000", e, e.getMessage());
		} finally {
			// Result flags are copied back into the caller's DrqMsgInfo with source type 1 and
			// destination type 2, the called DTA name in SdtaName and the caller's in dDtaName,
			// before the instance and the data pool id are released.
			try {
				if (dtaInfo != null) {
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
				// The data pool id requested at the start is returned together with the instance
				// release.
				if (instInfo != null) {
					this.releaseDtaInstInfo(this.type, instInfo);
					DataPoolManager.restoreEpId(dtaInfo.getTpId());
				}
			} finally {
				// Runs even if the release throws, so the thread gets back its original type and
				// DtaInfo; buffered log output is then written to file after every call.
				dtaInfoBak.setDtaType(dtaTypeBak);
				GVarContainer.setVar("Dta_Run_Info", dtaInfoBak);
				BaseLog baseLog = new BaseLog();
				baseLog.writeLogToFile();
			}
		}
	}

	/**
	 * Stores the Message on the current DtaInfo and lets the stack run its handlers around the
	 * anonymous TargetAction, which performs the HTTP exchange and returns null.
	 */
	private void doHandlerStack(Object input) {
		DtaInfo.getInstance().setMessage(input);
		stack.doStack(input, new TargetAction() {
			public Object execute(Object output) {

				TransLog.getInstance().info("接出点处理开始", new Object[0]);

				ExtCmLog extCmLog = new ExtCmLog();

				CloseableHttpClient httpClient = null;
				DtaInfo dtaInfo = DtaInfo.getInstance();
				// Connection and application results are reported to the service agent at the end;
				// they stay FAIL unless the step that sets them is reached, and a connect timeout
				// turns the connection result into TIMEOUT.
				String retConnCode = "FAIL";
				String retAPPCode = "FAIL";

				Service svr = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());

				DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());

				// Service code priority: the fixed external code, else the evaluated external code
				// expression, else the service name.
				String svcCode = null;
				if (!StringTool.isNullOrEmpty(svr.getExtCode()) || !StringTool.isNullOrEmpty(svr.getExtCodeExpr())) {
					if (!StringTool.isNullOrEmpty(svr.getExtCode())) {
						svcCode = svr.getExtCode();
					} else {
						svcCode = Expr.calc(svr.getExtCodeExpr(), dtaInfo.getTpId(), 0).toString();
					}
				} else {
					svcCode = svr.getName();
				}

				TransLog.getInstance().info("取得服务码：" + svcCode, new Object[0]);

				// Timeout is resolved in seconds from the service, then the DTA parameter, then
				// 60, and converted to milliseconds; for example, service 0 and DTA 30 gives
				// 30000.
				int timeOut = (int) svr.getTimeOut();
				if (timeOut <= 0) {
					timeOut = dta.getDtaParm().getTimeOut();
				}
				if (timeOut <= 0) {
					timeOut = 60;
				}
				timeOut *= 1000;

				TransLog.getInstance().info("取得超时时间：" + timeOut, new Object[0]);

				ESAdmin admin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
				RequestConfig globalRequestConfig = null;
				DtaParm dtaParm = admin.getDtaParm(dtaInfo.getDtaName());
				// Connect timeout is fixed at 5000 ms while the socket timeout uses the resolved
				// value; a configured proxy is reached with the http scheme.
				if (dtaParm.isProxySet()) {
					HttpHost proxy = new HttpHost(dtaParm.getProxyHost(), dtaParm.getProxyPort(), "http");
					globalRequestConfig = RequestConfig.custom().setProxy(proxy).setConnectTimeout(5000).setSocketTimeout(timeOut).build();
				} else {
					globalRequestConfig = RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(timeOut).build();
				}

				String url = "";
				ServiceAddress serviceAddress = null;

				// In the microservice frame the address comes from the distAgent bean by service
				// code; the optional GetSvrExpr is evaluated first with its result unused, and the
				// service code may be appended as a path segment.
				if (admin.isMicroSvcFrame() && dtaParm.isGetSvrFlag() == true) {
					IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
					String getSvrExpr = dtaParm.getGetSvrExpr();
					if (!StringTool.isNullOrEmpty(getSvrExpr)) {
						Expr.calc(getSvrExpr, dtaInfo.getTpId(), 0);
					}
					serviceAddress = distAgent.getSvrAddr(svcCode);
					if (dtaParm.isAddSvcName()) {
						url = serviceAddress.getUrl() + "/" + svcCode;
					} else {
						url = serviceAddress.getUrl();
					}

					TransLog.getInstance().info("服务目录返回url-------" + url, new Object[0]);
				} else {
					// Otherwise the URL is the configured constant or, for the expression type,
					// the expression's result; any other type leaves it empty, which fails with
					// 16019 below.
					if (dtaParm.getUrlType() == SystemParameter.POINT_URL_C) {
						url = dtaParm.getUrl();
					} else if (dtaParm.getUrlType() == SystemParameter.POINT_URL_E && !StringTool.isNullOrEmpty(dtaParm.getUrl())) {
						url = Expr.calc(dtaParm.getUrl(), dtaInfo.getTpId(), 0).toString();
					}

				}

				if (url == null || "".equals(url)) { //地址无效
					throw new BaseException("16019", dtaInfo.getDtaName());
				}

				// The request sequence, or the bus sequence number when it is empty, is appended
				// as REQ_SEQ; a '?' at position 0 is not counted, so "a?x=1" with S1 becomes
				// "a?x=1&REQ_SEQ=S1" while "a" becomes "a?REQ_SEQ=S1".
				String req_seq = dtaInfo.getReqSeq();

				if (StringTool.isNullOrEmpty(req_seq)) {
					req_seq = dtaInfo.getDrqInfo().getBusSeqNo();
				}

				if (!StringTool.isNullOrEmpty(req_seq)) {
					if (url.indexOf("?") > 0) {
						url += "&REQ_SEQ=" + req_seq;
					} else {
						url += "?REQ_SEQ=" + req_seq;

					}
				}

				TransLog.getInstance().info("接出点对外请求的URL[" + url + "]", new Object[0]);

				DTA dtaObj = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
				DtaParam param = dtaObj.getDtaParm();

				CloseableHttpResponse closeableHttpResponse = null;

				// Protocol type from the DTA parameters; only the GET value builds a request
				// below, and this local shadows the type field.
				int type = param.getProtocolType();

				HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
				HashMap<String, String> httpHeaderMap = new HashMap<String, String>();

				// A new client is built for each call, retrying up to three times but not requests
				// already sent, and is kept on DtaInfo so both cleanup paths can close it.
				httpClient = HttpClientBuilder.create().setDefaultRequestConfig(globalRequestConfig).setRetryHandler(new DefaultHttpRequestRetryHandler(3, false))
						.build();

				dtaInfo.setHttpClient(httpClient);

				TransLog.getInstance().info("创建通讯对象", new Object[0]);

				try {
					try {

						// A request is built only when DtaInfo does not already hold one; the
						// begin event expression runs first, before the URL and parameters are
						// read.
						if (dtaInfo.getHttpClientMethod() == null) {
							if (!StringTool.isNullOrEmpty(param.getEvtConvsvcBegin())) {
								Expr.calc(param.getEvtConvsvcBegin(), dtaInfo.getTpId(), 0);
							}

							if (type == SystemParameter.DTAPARAM_PROTCOLTYPE_GET) {
								// When form parameters exist, the URL is sent unchanged with a
								// form content type in the DTA encoding plus the headers returned
								// by HttpHeaderOper.
								if (((Message) output).getFormparams() != null) {
									URI uri = new URI(url);

									dtaInfo.setHttpClientMethod(new HttpGet(url));

									((HttpGet) DtaInfo.getInstance().getHttpClientMethod()).setURI(uri);

									httpHeaderMap.put("Content-Type", "application/x-www-form-urlencoded; charset=" + param.getEncoding());
									Map<String, String> httpMap2 = httpHeaderOper.addHttpHeader(httpHeaderMap);

									Iterator<Map.Entry<String, String>> iterator2 = httpMap2.entrySet().iterator();
									while (iterator2.hasNext()) {
										Map.Entry<String, String> entry2 = iterator2.next();
										String key2 = entry2.getKey();
										String value2 = entry2.getValue();

										((HttpGet) DtaInfo.getInstance().getHttpClientMethod()).setHeader(key2, value2);
									}

									// Starts quality tracking for the resolved service address;
									// requestSvrEnd follows on both success and failure.
									if (admin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
										IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
										distAgent.requestSvrBegin(serviceAddress);
									}

								} else {
									// flatten the JSON data pool into a query string
									String epTojSON = EPOper.epToJSON(dtaInfo.getCpId(), "utf-8");
									// The JSON text is cut after the first ']', '[' and '{' and
									// ends one character before the next '}'; then quotes and
									// spaces are removed and ':' and ',' become '=' and '&', so
									// "a": "1", "b": "2" followed by one trailing character gives
									// a=1&b=2.
									int index = epTojSON.indexOf("]");
									epTojSON = epTojSON.substring(index + 1);
									index = epTojSON.indexOf("[");
									epTojSON = epTojSON.substring(index + 1);
									index = epTojSON.indexOf("{");
									epTojSON = epTojSON.substring(index + 1);
									index = epTojSON.indexOf("}");
									epTojSON = epTojSON.substring(0, index - 1);

									String lineSeparator = "\"";
									epTojSON = epTojSON.replaceAll(lineSeparator, "");
									epTojSON = epTojSON.replace(':', '=');
									epTojSON = epTojSON.replace(',', '&');
									epTojSON = epTojSON.replace(" ", "");

									// The text is encoded and decoded back, literal CR LF pairs
									// are removed by the regex, and it is encoded again with '='
									// and '&' restored, so keys and values are percent-encoded
									// while separators stay; the result is joined to the URL with
									// '&' or '?'.
									lineSeparator = "\\r\\n";
									epTojSON = URLEncoder.encode(epTojSON, "UTF-8");
									epTojSON = URLDecoder.decode(epTojSON, "UTF-8");
									epTojSON = epTojSON.replaceAll(lineSeparator, "");
									epTojSON = URLEncoder.encode(epTojSON, "UTF-8").replace("%3D", "=").replace("%26", "&");
									url = url + (url.indexOf("?") >= 0 ? "&" : "?") + epTojSON;

									dtaInfo.setHttpClientMethod(new HttpGet(url));

									Map<String, String> httpMap2 = httpHeaderOper.addHttpHeader(httpHeaderMap);

									Iterator<Map.Entry<String, String>> iterator2 = httpMap2.entrySet().iterator();
									while (iterator2.hasNext()) {
										Map.Entry<String, String> entry2 = iterator2.next();
										String key2 = entry2.getKey();
										String value2 = entry2.getValue();

										((HttpGet) DtaInfo.getInstance().getHttpClientMethod()).setHeader(key2, value2);
									}

									// The outgoing request is logged as step 1 with an empty body;
									// the response is logged as step 2 once it has been read.
									extCmLog.writeTranLog(1, dtaInfo.getDtaName(), dtaInfo.getSvcName(), svcCode, url, 0, "".getBytes(),
											param.getProtocolType());

									TransLog.getInstance().info("调用方请求前处理开始", new Object[0]);

									if (admin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
										IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
										distAgent.requestSvrBegin(serviceAddress);
									}

									TransLog.getInstance().info("调用方请求前处理结束", new Object[0]);
								}

								TrcLog.log("output.log", "url------" + url, new Object[0]);
							}

						}

						// A SocketTimeoutException whose message contains Read counts as a read
						// timeout (error number 3, code 11118) and any other as a connect timeout
						// (TIMEOUT, 11114); other failures give 11117, and the end event
						// expression runs whether or not the send succeeded.
						try {
							try {
								TrcLog.log("DefaultPickOutPointImpl.log", "开始通讯---" + url, new Object[0]);

								TransLog.getInstance().info("发送报文", new Object[0]);

								closeableHttpResponse = (CloseableHttpResponse) ((HttpClient) dtaInfo.getHttpClient())
										.execute((HttpRequestBase) dtaInfo.getHttpClientMethod());

							} catch (SocketTimeoutException e) {
								if (e.getMessage().indexOf("Read") >= 0) {
									retConnCode = "FAIL";
									dtaInfo.getDrqInfo().setDrqErrNo(3);
									throw new BaseException("11118", e, url,"SocketTimeout",e.getMessage());
								} else {
									retConnCode = "TIMEOUT";
									throw new BaseException("11114", e, url, 0);
								}
							} catch (Exception e) {
								retConnCode = "FAIL";
								throw new BaseException("11117", e, url,"");
							} finally {
								if (!StringTool.isNullOrEmpty(param.getEvtConvsvcEnd())) {
									Expr.calc(param.getEvtConvsvcEnd(), dtaInfo.getTpId(), 0);
								}
							}

							retConnCode = "SUCCESS";

							// Only status 200 to 202 is accepted, so 204 or 404 raises 16023; any
							// failure in this block sets the error number to 3.
							int statuscode = closeableHttpResponse.getStatusLine().getStatusCode();
							if (statuscode < 200 || statuscode > 202) {
								throw new BaseException("16023", dtaInfo.getDtaName(), url, statuscode);
							}
						} catch (Exception e) {
							dtaInfo.getDrqInfo().setDrqErrNo(3);
							throw e;
						}

						// The body is decoded with the DTA encoding and re-encoded with the
						// platform default charset, then stored with its length in
						// __GDTA_FORMAT[0] and set as the Message body.
						HttpEntity httpEntity = closeableHttpResponse.getEntity();
						byte[] fileBy = null;
						if (httpEntity != null) {
							fileBy = EntityUtils.toByteArray(httpEntity);
						}
						TrcLog.log("DefaultPickOutPointImpl.log", "通讯完成---" + new String(fileBy), new Object[0]);

						TransLog.getInstance().info("接收报文结束", new Object[0]);

						fileBy = new String(fileBy, param.getEncoding()).getBytes();
						EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", fileBy);
						EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", fileBy.length);
						dtaInfo.setInPointOrPointFmtLength(fileBy.length);
						extCmLog.writeTranLog(2, dtaInfo.getDtaName(), dtaInfo.getSvcName(), svcCode, url, 0, fileBy, param.getProtocolType());

						((Message) output).setBody(fileBy);
						// Response headers are passed to HttpHeaderOper.setToCompSDO; when a
						// header name repeats, the last value wins in the map.
						HashMap<String, String> map = new HashMap<String, String>();
						Header[] header = closeableHttpResponse.getAllHeaders();

						for (Header h : header) {
							String key = h.getName();
							String value = h.getValue();
							map.put(key, value);
						}

						httpHeaderOper.setToCompSDO(map);

						// Both results become SUCCESS only after the body and headers are stored.
						retConnCode = "SUCCESS";
						retAPPCode = "SUCCESS";

					} catch (BaseException e) {
						new ErrLog().errlog("10000", e, e.getMessage());
						TransLog.getInstance().error(e.getMessage(), new Object[0]);
						throw e;
					} catch (Exception e) {
						new ErrLog().errlog("10000", e, e.getMessage());
						TransLog.getInstance().error(e.getMessage(), new Object[0]);
						throw new BaseException("16018", e, dtaInfo.getDtaName(), dtaInfo.getSvcName());
					} catch (Throwable e) {
						new ErrLog().errlog("10000", e, e.getMessage());
						TransLog.getInstance().error(e.getMessage(), new Object[0]);
						throw new BaseException("16018", e, dtaInfo.getDtaName(), dtaInfo.getSvcName());
					}
				} catch (Throwable e) {
					TransLog.getInstance().info("调用方请求后处理开始", new Object[0]);

					if (admin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
						IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
						distAgent.requestSvrEnd(serviceAddress, retConnCode, retAPPCode);
					}

					TransLog.getInstance().info("调用方请求后处理结束", new Object[0]);

					if (null != dtaInfo.getHttpClientMethod())
						((HttpRequestBase) dtaInfo.getHttpClientMethod()).abort();

					try {
						if (closeableHttpResponse != null) {
							closeableHttpResponse.close();
						}
					} catch (IOException e1) {
						new ErrLog().errlog("10000", e1, e1.getMessage());
						TransLog.getInstance().error(e1.getMessage(), new Object[0]);
						throw new BaseException("16018", e1, dtaInfo.getDtaName(), dtaInfo.getSvcName());
					}

					try {
						((CloseableHttpClient) dtaInfo.getHttpClient()).close();
					} catch (IOException e1) {
						new ErrLog().errlog("10000", e1, e1.getMessage());
						TransLog.getInstance().error(e1.getMessage(), new Object[0]);
						throw new BaseException("16018", e1, dtaInfo.getDtaName(), dtaInfo.getSvcName());
					}
					throw e;
				}

				// Success cleanup: the agent receives the end report with both results, the
				// finished request is aborted, and the response and the per-call client are
				// closed.
				TransLog.getInstance().info("调用方请求后处理开始", new Object[0]);

				if (admin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
					IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
					distAgent.requestSvrEnd(serviceAddress, retConnCode, retAPPCode);
				}

				TransLog.getInstance().info("调用方请求后处理结束", new Object[0]);

				if (null != dtaInfo.getHttpClientMethod())
					((HttpRequestBase) dtaInfo.getHttpClientMethod()).abort();

				try {
					if (closeableHttpResponse != null) {
						closeableHttpResponse.close();
					}
				} catch (IOException e) {
					new ErrLog().errlog("10000", e, e.getMessage());
					TransLog.getInstance().error(e.getMessage(), new Object[0]);
					throw new BaseException("16018", e, dtaInfo.getDtaName(), dtaInfo.getSvcName());
				}

				try {
					((CloseableHttpClient) dtaInfo.getHttpClient()).close();
				} catch (IOException e) {
					new ErrLog().errlog("10000", e, e.getMessage());
					TransLog.getInstance().error(e.getMessage(), new Object[0]);
					throw new BaseException("16018", e, dtaInfo.getDtaName(), dtaInfo.getSvcName());
				}

				return null;
			}

		});
	}

	public void listen() {
	}

	@Override
	public void start() {

		super.start();
	}

	public void stop() {
	}

	public void restart() {
	}

}
