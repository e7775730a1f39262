/*
 * Handles HTTP requests from an Apache HttpCore server for one named DTA node. handle borrows an
 * instance slot from the IDTA bean and takes the service name from the URI. It takes the payload
 * from the query string, or from the body for multipart and octet-stream requests, then passes
 * both to processTask. processTask puts headers, service name and payload into the data pool keyed
 * by the flow's tpId, and drives the ISrcDtaServiceFlow init, receive, finish and shutdown calls.
 * The service name crosses between the two methods through a per-thread slot that is cleared after
 * each request.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.StringTool;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

public class SrcApacheHttpGetHandler implements HttpRequestHandler {
	// 接收到请求后的系列任务处理类，该类是一次请求处理的过程。
	private ISrcDtaServiceFlow srcDtaServiceFlow;
	/** DTA节点名与所属的DTA的Bean */

	private String dtaName;
	/**
	 * When true, the service name is the last path part, or the part before it if the last part
	 * (query removed) has a dot. When false, the URI must look like /HttpServer/x/svc.
	 */
	private boolean urlFlag = false;
	/**
	 * Per-thread so concurrent requests on the same handler instance keep their own service name;
	 * handle sets it and removes it, processTask reads it.
	 */
	private final ThreadLocal<String> reqSvcName = new ThreadLocal<String>();
	/** 双机模式标志,默认为单机模式 */
	private boolean dupFlag = false;
	/** 实例类型 */
	private int type = 1;
	/**
	 * Hands out and takes back instance slots by the int instance type.
	 */
	private IDTA dtaBean;

	public SrcApacheHttpGetHandler(String dtaName, IDTA dtaBean) {
		this.dtaName = dtaName;
		this.dtaBean = dtaBean;
	}

	// 接收到http请求数据后的数据处理逻辑
	public void handle(HttpRequest request, HttpResponse response, HttpContext context) throws HttpException, IOException {

		DtaInstInfo instInfo = null;
		String paramValue=null;
		int index=0;
		String svcName = null;
		Map<String, String> map = new HashMap<String, String>();
		try {

			 // Node configuration and admin settings come from the resource pool by node name on
			 // every request.
			 DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaName);
			 ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
			SrcFlowParam flowParam = new SrcFlowParam();
			flowParam.setdDtaName(dtaName);
			flowParam.setDta(dta);
			flowParam.setESAdmin(admin);
			if (dupFlag) {
			}
			byte[] bytes = null;
			// A null slot means none is free and is answered with a 500 below. A slot taken here
			// is returned in the finally block on every path, including the method check that
			// throws right after.
			instInfo = dtaBean.getDtaInstInfo(type);
			String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
			// Any other method throws; the catch block turns that into a 500 reply.
			if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
				throw new MethodNotSupportedException(method + " method not supported");
			}
			if (instInfo == null) {
				String str = "系统繁忙";
				bytes = str.getBytes();
				response.setStatusCode(500);
				response.setHeader("Content-Length", Long.toString(bytes.length));
				response.setEntity(new ByteArrayEntity(bytes));

				new ErrLog().errlog("10000", new Object[] { str });
				TransLog.getInstance().error(str, new Object[0]);
				return;

			}
			// Marks the slot busy with start time and thread id, and copies its ids into the flow
			// parameters; processTask keys all data-pool access on the tp id.
			instInfo.setBeginTime(System.currentTimeMillis());
			instInfo.setDtaInstState(DtaInstInfo.BUSY);
			instInfo.setThreadId(Thread.currentThread().getId());
			flowParam.setInstId(instInfo.getInstId());
			flowParam.setTpId(instInfo.getTpId());
			flowParam.setCpId(instInfo.getCpId());

			String url = request.getRequestLine().getUri();
			// For example "/HttpServer/x/svc" splits into "", "HttpServer", "x", "svc", so urlParts[1]
			// is the type and urlParts[3] is the service name. The query string stays attached to the
			// last part.
			String[] urlParts = url.split("\\/");
			String reqSeq = null;
			String type =null;
			if (urlFlag) {
				int num = urlParts.length;
				if (num >= 1) {
					// Example: "/a/b/page.do?x=1" splits into four parts, "page.do" has a dot, so
					// svcName is "b". For "/a/svc?x=1" svcName is "svc?x=1" and the query is split
					// off below. num >= 1 guards a URI such as "/", whose split is empty.
					if (urlParts[num - 1].split("\\?", 2)[0].contains(".") && num > 1) {
						svcName = urlParts[num - 2];
					} else {
						svcName = urlParts[num - 1];
					}
				}
			} else {
				// A URI with fewer than two parts throws here and ends in the generic 500 reply.
				// With fewer than four parts svcName stays null and is rejected further down.
				type = urlParts[1];
				if (urlParts.length >= 4)
					svcName = urlParts[3];
			}
			String conType = "";
			Header headerType = request.getFirstHeader("Content-Type");
			if (headerType != null)
				conType = headerType.getValue();
			// Both sides are upper-cased, so the content-type match ignores case. Non-file
			// requests take their payload from the query string; the else branch reads the body.
			if (StringTool.isNullOrEmpty(conType) || (!conType.toUpperCase().contains("multipart/form-data".toUpperCase()) && !conType.toUpperCase().contains("application/octet-stream".toUpperCase()))) {

				// Only a single pair is unpacked. For "svc?data=<a=b>" the value is "<a" plus
				// "=b>", which gives "<a=b>". With several pairs the whole decoded query is passed
				// on. A pair without '=' gives an empty value.
				if (svcName != null && svcName.indexOf("?") != -1) {
					String[] temps = svcName.split("\\?", 2);
					svcName = temps[0];
					String query = URLDecoder.decode(temps[1], "UTF-8");
					// Pairs are split on the still-encoded text, so an encoded '&' inside a value
					// does not start a new pair.
					String[] pairs = temps[1].split("\\&");
					if(pairs.length==1){
					// Limit -1 keeps trailing empty strings, so "data=" gives a value of "".
					// Values not starting with '<' are not rejoined: "a=b=c" gives "b".
					String[] kv = URLDecoder.decode(pairs[0], "UTF-8").split("\\=", -1);
					paramValue=kv.length > 1 ? kv[1] : "";//上传的文件中可能含有'='号，所以需要把其他'='后的内容全部拼接给value
					if(paramValue.startsWith("<")){
						for(int z=1;z<kv.length;z++){
							if(z>=2){
								paramValue+="="+kv[z];
							}
						}	
					}
					}else {
						paramValue=query;
					}
				}
				// Only the fixed-layout mode requires a service name; in urlFlag mode a missing
				// name is passed on.
				if (!urlFlag && StringTool.isNullOrEmpty(svcName)) {
					new ErrLog().errlog("10001", new Object[] { "服务码：svcName" });
					throw new BaseException("10001", new Object[] { "服务码：svcName" });
				}
				// The first path part must equal "HttpServer" exactly, case included.
				if (!urlFlag && !"HttpServer".equals(type)) {
					String str = "发送请求的类型不符合http协议!";
					bytes = str.getBytes();
					response.setStatusCode(500);
					response.setHeader("Content-Length", Long.toString(bytes.length));
					response.setEntity(new ByteArrayEntity(bytes));

					new ErrLog().errlog("10000", new Object[] { str });
					TransLog.getInstance().error(str, new Object[0]);
					return;
				}
				// Without a query string paramValue stays null, and the payload becomes the text
				// of the empty map, "{}".
				if (index == 0&&paramValue!=null){
				bytes = paramValue.getBytes();
				} else {
					bytes = map.toString().getBytes();
				}
			} else {
					// For file uploads the query is only cut off the service name; the body is
					// read fully into memory as the payload.
					if (svcName != null && svcName.indexOf("?") != -1) {
						svcName = svcName.substring(0, svcName.indexOf("?"));
					}
					if(request instanceof HttpEntityEnclosingRequest){
						HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
					bytes = EntityUtils.toByteArray(entity);	
					}else if(request instanceof BasicHttpRequest){
					BasicHttpRequest req=(BasicHttpRequest) request;
					req.getProtocolVersion().getProtocol();

					System.out.println();
					
					
					}
				}
			
			// Set just before processTask, which reads it when the pool has no service name yet.
			reqSvcName.set(svcName);
			processTask(bytes, flowParam, reqSeq, request, response, context);

		} catch (Exception e) {
			// Any failure while parsing or processing ends here with a 500 and a fixed message.
			String str = "接收http请求失败!";
			byte[] bytes = str.getBytes();
			response.setStatusCode(500);
			response.setEntity(new ByteArrayEntity(bytes));

			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[] { e, "接收http请求失败!" });
			TransLog.getInstance().error("接收http请求失败!", new Object[0]);
			return;
		} finally {
			// Cleared so a pooled server thread does not carry the name into its next request.
			reqSvcName.remove();
			if (instInfo != null) {
				// Here type is the int field, since the String type declared inside the try block
				// is out of scope.
				dtaBean.releaseDtaInstInfo(type, instInfo);
			}
		}
	}

	/**
	 * Runs one transaction. Init, request-data loading and dtaRevService run first; a false result
	 * or an exception sets tranState to 1. Cleanup then either records run statistics (dual mode)
	 * or calls finallyDone, writes the log, and in single mode calls dtaSvrDown. Each cleanup step
	 * has its own try, so one failure does not skip the next.
	 */
	private void processTask(byte[] bytes, SrcFlowParam flowParam, String reqSeq, HttpRequest request, HttpResponse response, HttpContext context) {// 处理逻辑
		ICommSession iCommSession = new ICommSession();
		iCommSession.setApacheContext(context);
		iCommSession.setApacheRequest(request);
		iCommSession.setApacheResponse(response);

		boolean result = false;
		DtaRunInfo dtaRunInfo = null;
		Long dtaInstInfoId = null;
		String ConType = "";
		boolean isFile = false;

		try {
			flowParam.setDtaName(dtaName);
			flowParam.setSession(iCommSession);

			Header headerType = request.getFirstHeader("Content-Type");
			if (headerType != null)
				ConType = headerType.getValue();
			if (!StringTool.isNullOrEmpty(ConType) && (ConType.toUpperCase().contains("multipart/form-data".toUpperCase()) || ConType.toUpperCase().contains("application/octet-stream".toUpperCase()))) {
				isFile = true;
			}
			String iPrtcFmt = flowParam.getDta().getDtaParm().getiPrtcFmt();
			// Raw bytes go onto the session only when a protocol format is configured or the body
			// is a file.
			if (!StringTool.isNullOrEmpty(iPrtcFmt) || isFile)
				iCommSession.setBytes(bytes);
			srcDtaServiceFlow.dtaSvrInit(flowParam);

			DtaInfo dtaInfo = DtaInfo.getInstance();
			if (!StringTool.isNullOrEmpty(reqSeq)) {
				dtaInfo.setReqSeq(reqSeq);
			}
			dtaInfo.setRequestURL(request.getRequestLine().getUri());
			dtaInfo.setReqIsFile(isFile);

			HashMap<String, String> headerMap = new HashMap<String, String>();
			Header[] headers = request.getAllHeaders();
			// Duplicate header names keep only the last value, because put overwrites.
			for (Header header : headers) {
				String key = header.getName();
				String value = header.getValue();
				headerMap.put(key, value);
			}
			new HttpHeaderOper().setToCompSDO(headerMap);
			String gdtaSvcName = (String) EPOper.get(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME");

			// A service name already in the pool takes precedence over the one parsed from the
			// URI.
			if (StringTool.isNullOrEmpty(gdtaSvcName))
				EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", reqSvcName.get());
			//这里将请求数据放到SDO中
			EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", bytes);
			EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", bytes.length);
			// The payload and its length are copied to the __ITEMDATA fields too, so both field
			// names hold the same data.
			EPOper.copy(flowParam.getTpId(), flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", "__GDTA_FORMAT[0].__ITEMDATA");
			EPOper.copy(flowParam.getTpId(), flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", "__GDTA_FORMAT[0].__ITEMDATA_LENGTH");

			DtaParam dtaParam = ((DTA)PoolOperate.getResData(PoolOperate.DTA, dtaName)).getDtaParm();
			// An empty protocol format turns off protocol formatting for the receive step.
			if (StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())) {
				flowParam.setFlagPrtcFormat(false);
			}

			result = srcDtaServiceFlow.dtaRevService(flowParam);
			if (!result) {
				flowParam.setTranState(1);
			}
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			flowParam.setTranState(1);
			new ErrLog().errlog("10000", new Object[] { "http dta service src threadwork exception:" + e.getMessage() });
			TransLog.getInstance().error("http dta service src threadwork exception:" + e.getMessage(), new Object[0]);
		} finally {
				ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
				try {
					// Dual mode records end statistics with status 0 on success and 1 on failure.
					// Each branch reads the service name and sequence number from a different
					// source.
					if (admin.getDtaParmMap().get(dtaName).isDupFlag()) {
						if (result) {
							DtaRunProcess.endRecStat(0, dtaName, flowParam.getInstId(), flowParam.getService().getName(), flowParam.getDrq().getsDtaSeq(), 2);
						} else {
							DtaRunProcess.endRecStat(1, dtaName, flowParam.getInstId(), flowParam.getFg().getService().getName(), DtaInfo.getInstance().getSeqNo(), 2);
						}
					} else {
						srcDtaServiceFlow.finallyDone(flowParam);
					}
				} catch (Exception e2) {
					// A cleanup failure overrides the reply status with 500 and marks the
					// transaction failed.
					response.setStatusCode(500);
					flowParam.setTranState(1);
					e2.printStackTrace(BaseLog.getExpOut());
				} finally {
					try {
						new BaseLog().writeLogToFile();
					} catch (Exception e) {
						e.printStackTrace(BaseLog.getExpOut());
					}
					try {
						// Shutdown runs only in single mode, matching the finallyDone branch
						// above.
						if (!admin.getDtaParmMap().get(dtaName).isDupFlag()) {
							srcDtaServiceFlow.dtaSvrDown(flowParam);
						}
					} catch (Exception e) {
						e.printStackTrace(BaseLog.getExpOut());
					} finally {
						if (dtaRunInfo != null && dtaInstInfoId != null) {
							dtaRunInfo.addIdleDtaInstID(dtaInstInfoId);
						}
					}
				}

		}
	}

	public ISrcDtaServiceFlow getSrcDtaServiceFlow() {
		return srcDtaServiceFlow;
	}

	public void setSrcDtaServiceFlow(ISrcDtaServiceFlow srcDtaServiceFlow) {
		this.srcDtaServiceFlow = srcDtaServiceFlow;
	}

	public void setUrlFlag(boolean urlFlag) {
		this.urlFlag = urlFlag;
	}

}
