/*
 * Sends one outgoing HTTP POST for a registered point and service through the injected handler
 * stack, asking the server to close the connection after each exchange. process rejects a point
 * that is missing or stopped, builds a fresh DtaInfo tied to the caller's context, publishes it
 * under Dta_Run_Info and runs the stack with a Message naming the point. The target action works
 * out the external code, timeout and URL, posts form parameters or the raw body through a client
 * from HttpConnectionManager, and stores a 200 response body back in the Message. The finally
 * blocks release the connection, return the pooled id and restore the caller's context and type in
 * every outcome; setStack must be called before process.
 */
package com.seltaza.starring.out;

import com.seltaza.starring.datapool.DataPoolManager;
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
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ESBShortPickOutPointImpl implements IPickOutPoint,IDTA{

	private IHandlerStack stack;

	/**
	 * Requested from DataPoolManager with type 2 at construction and returned as is by
	 * getDataPoolId.
	 */
	private String dataPoolId = DataPoolManager.requestEpId(2, null);
	
	@Override
	public void process(String outPointName, String svcName) {
		//判断是否已注册
		Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
		DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(outPointName);
		// A point missing from the map, or one with a status of 0, is rejected with 16017 before
		// any context is changed.
		if (dtaRunInfo == null || dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_STOP) {
			throw new BaseException("16017", new Object[] { outPointName });
		}

		// Kept null until the new context exists, so finally only returns an id once one could
		// have been taken.
		DtaInfo dtaInfo = null;
		// The caller's context and type are saved here because this call overwrites both and the
		// finally block must put them back.
		DtaInfo dtaInfoBak = DtaInfo.getInstance();
		int dtaTypeBak = dtaInfoBak.getDtaType();
		dtaInfoBak.setDtaType(4);
		try {
			dtaInfo = new DtaInfo();
			// A pooled id keyed by the point name; restoreEpId in finally gives it back.
			dtaInfo.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, outPointName));
			//给DrqMsgInfo赋值
			DrqMsgInfo drq = new DrqMsgInfo();								
			// Source fields carry the caller's point and service, destination fields the target
			// point and service; the target action reads the destination service name from here
			// when it looks up the Service.
			drq.setSdtaName(dtaInfoBak.getDtaName());
			drq.setdDtaName(outPointName);
			drq.setSvcName(dtaInfoBak.getSvcName());
			drq.setDsvcName(svcName);			
			//给dtaInfo赋值
			ESAdmin admin = PoolOperate.getParmPoolByVersion(dtaInfoBak.getParVersion()).getEsadmin();						
			String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
			// The node id belongs to the local machine's parameters in the caller's parameter
			// version.
			String nodeId = admin.getMachParm(machineName).getNodeId();	
			dtaInfo.setNodeName(nodeId);
			dtaInfo.setDrqInfo(drq);
			// The caller's tpId becomes cpId and its sequence and versions are copied, so the
			// outgoing call uses the caller's parameter version.
			dtaInfo.setCpId(dtaInfoBak.getTpId());
			dtaInfo.setSeqNo(dtaInfoBak.getSeqNo());
			dtaInfo.setParVersion(dtaInfoBak.getParVersion());
			dtaInfo.setDepVersion(dtaInfoBak.getDepVersion());
			dtaInfo.setReqSeq(dtaInfoBak.getReqSeq());		
			// Set before the stack runs; the point and service names are filled into the same
			// object right after.
			GVarContainer.setVar("Dta_Run_Info",dtaInfo);
			//给内层赋值
			dtaInfo.setDtaName(outPointName);
			dtaInfo.setSvcName(svcName);
			//调用变换栈执行代理
			doHandlerStack(new Message(outPointName, null, null, null,null));		
		}catch (BaseException e) {
			// Error codes raised inside, such as 16017, 16019, 16023 or 16018, pass through
			// unchanged; other exceptions become 16024 with the point and service names.
			e.printStackTrace(BaseLog.getExpOut());
			throw e;
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			throw new BaseException("16024", e, new Object[] { outPointName,svcName });
		} finally {
			if (dtaInfo!=null) {
				// Runs on every outcome, so an id taken for this call does not stay out of the
				// pool.
				DataPoolManager.restoreEpId(dtaInfo.getTpId());
			}
			// Puts back the caller's type and Dta_Run_Info so later code on this thread sees the
			// caller's context again.
			dtaInfoBak.setDtaType(dtaTypeBak);
			GVarContainer.setVar("Dta_Run_Info",dtaInfoBak);
		}
	}
	
	
	/**
	 * The handlers run around the TargetAction; execute returns null and the reply reaches the
	 * stack only through the Message body it sets.
	 */
	private void doHandlerStack(Object paramObject) {
		stack.doStack(paramObject, new TargetAction() {

			@Override
			public Object execute(Object output) {

				ExtCmLog log = new ExtCmLog();

				HttpPost post = null;
				DtaInfo dtaInfo = DtaInfo.getInstance();
				// 取服务信息
				Service service = ((Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, DtaInfo
						.getInstance().getDrqInfo().getDsvcName()));
				// extCode
				String extCode = null;
				// Example: both extCode and extCodeExpr empty gives the service name; a set
				// extCode is used even if an expression is present; otherwise the expression is
				// evaluated against the point's tpId.
				if (StringTool.isNullOrEmpty(service.getExtCode())
						&& StringTool.isNullOrEmpty(service.getExtCodeExpr())) {
					extCode = service.getName();
				} else if (!StringTool.isNullOrEmpty(service.getExtCode())) {
					extCode = service.getExtCode();
				} else {
					extCode = Expr.calc(service.getExtCodeExpr(), dtaInfo.getTpId(), 0).toString();
				}
				// 超时时间
				int timeOut = (int) (service.getTimeOut() * 1000L);

				ESAdmin admin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
				String url = "";
				// POINT_URL_C takes the stored URL directly, POINT_URL_E with a non-empty URL
				// evaluates it as an expression, and any other type leaves it empty.
				if (admin.getDtaParm(dtaInfo.getDtaName()).getUrlType() == SystemParameter.POINT_URL_C) {
					url = admin.getDtaParm(dtaInfo.getDtaName()).getUrl();
				} else if (admin.getDtaParm(dtaInfo.getDtaName()).getUrlType() == SystemParameter.POINT_URL_E
						&& !StringTool.isNullOrEmpty(admin.getDtaParm(dtaInfo.getDtaName()).getUrl())) {
					url = Expr.calc(admin.getDtaParm(dtaInfo.getDtaName()).getUrl(), dtaInfo.getTpId(), 0).toString();

				}
				// No URL means 16019, raised before a client is taken.
				if (url == null || "".equals(url)) {
					throw new BaseException("16019", new Object[] { dtaInfo.getDtaName() });
				}
				HttpClient httpClient = null;
				// The DTA protocol type is used only as an argument to the transaction log calls.
				DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName()))
						.getDtaParm();
				int commType = 0;
				commType = dtaParam.getProtocolType();
				try {
					httpClient = HttpConnectionManager.getHttpClient();
					// 创建POST请求
					post = new HttpPost(url);
					// Example: a service timeout of 5 sets 5000 ms for connect and read; 0 or less
					// keeps the client-level timeouts.
					if (timeOut > 0) {
						HttpConnectionParams.setConnectionTimeout(post.getParams(), timeOut);
						HttpConnectionParams.setSoTimeout(post.getParams(), timeOut);
					}

					// 连接不复用，请求完成后关闭
					post.setHeader("Connection", "Close");
					// setHeader replaces the earlier value, so a single Connection header is sent
					// and the server closes the connection after replying.
					post.setHeader("Connection", "close");

					// 通过自己写的Handler组装的Message中获取格式化的参数
					if (((Message) output).getFormparams() != null) {
						// Form parameters win over the body and go out URL-encoded in UTF-8,
						// without a request log entry.
						List<NameValuePair> formparams = ((Message) output).getFormparams();
						UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(formparams, "UTF-8");
						post.setEntity(uefEntity);
						String encodeCharset = "utf-8";
						post.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=" + encodeCharset);
					} else {
						// Otherwise the body has to be a byte array; it is sent as is and logged
						// with direction 1.
						byte[] requestData = null;
						requestData = (byte[]) ((Message) output).getBody();
						post.setEntity(new ByteArrayEntity(requestData));
						log.writeTranLog(1, dtaInfo.getDtaName(), dtaInfo.getSvcName(), extCode, url, 0, requestData,
								commType);
					}

					TrcLog.log("output.log", "url------" + url);

					// 发送post请求
					HttpResponse response = httpClient.execute(post);
					// Anything but 200 fails with 16023 carrying the point, URL and status.
					int statusCode = response.getStatusLine().getStatusCode();
					// statusCode是否为200
					if (statusCode == 200) {
						HttpEntity entity = response.getEntity();
						byte[] responseData = null;
						// With no entity the body stays null and the recorded length is not
						// updated.
						if (entity != null) {
							responseData = EntityUtils.toByteArray(entity);
							dtaInfo.setInPointOrPointFmtLength(responseData.length);
						}
						// Logged with direction 2, then written into the Message so the handler
						// stack can work on the reply.
						log.writeTranLog(2, dtaInfo.getDtaName(), dtaInfo.getSvcName(), extCode, url, 0, responseData,
								commType);
						((Message) output).setBody(responseData);
					} else {
						throw new BaseException("16023", new Object[] { dtaInfo.getDtaName(), url,
								Integer.valueOf(statusCode) });
					}

				} catch (BaseException e) {
					// Logged to the exception stream, the error log and the transaction log before
					// being rethrown as is.
					e.printStackTrace(BaseLog.getExpOut());
					new ErrLog().errlog("10000", new Object[] { e, e.getMessage() });
					TransLog.getInstance().error(e.getMessage(), new Object[0]);
					throw e;
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
					new ErrLog().errlog("10000", new Object[] { e, e.getMessage() });
					TransLog.getInstance().error(e.getMessage(), new Object[0]);
					// Other failures, such as I/O errors while sending, are wrapped as 16018 with
					// the point and service names after the same logging.
					throw new BaseException("16018", e, new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
				} finally {
					if (null != post) {
						//请求完成后回收连接
						post.releaseConnection();
					}
				}
				// Callers read the result from the Message body, not from this return value.
				return null;
			}
		});
	}
	
	@Override
	public void init() {
		
	}

	@Override
	public void down() {
		
	}

	/**
	 * Required before process; doHandlerStack uses the stack without a null check.
	 */
	public void setStack(IHandlerStack stack) {
		this.stack = stack;
	}

	@Override
	public void start() {
		
	}

	@Override
	public void stop() {
		
	}

	@Override
	public void restart() {
		
	}

	@Override
	public void listen() {
		
	}

	@Override
	public void setDtaOrAlaName(String name) {
		
	}

	@Override
	public void setParmVersion(String parmVersion) {
		
	}

	@Override
	public void setResVersion(String resVersion) {
		
	}

	@Override
	public String getDataPoolId() {
		return dataPoolId;
	}

	@Override
	public DtaInstInfo getDtaInstInfo(int type) {
		// Always null; this point keeps no instance info.
		return null;
	}

	@Override
	public void releaseDtaInstInfo(int type, DtaInstInfo dtaInfo) {
		
	}

	public static void main(String[] args) {

	}

	@Override
	public void registSvcBat() {
		
	}

	@Override
	public void registSvc(String svcName) {
		
	}

	@Override
	public void startInstMons() {
		
	}

	@Override
	public void stopInstMons() {
		
	}
	
	
	
}
