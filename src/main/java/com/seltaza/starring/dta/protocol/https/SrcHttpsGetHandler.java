/*
 * Serves HTTP requests for one named DTA component on the JDK's com.sun.net.httpserver. Each
 * request borrows an instance record from the component bean, takes a service code from the URL
 * path, and reads the payload from the body or the query string. handle does this parsing and
 * writes its own replies for rejected threads, wrong request types and failures. processTask wraps
 * the exchange in a session, writes the service code and payload into the data pool under the
 * transaction's tpId, and runs the flow's init, receive, finish and shutdown steps. The flow
 * object must be set through setSrcDtaServiceFlow before requests arrive, and handle's finally
 * block returns the instance record to the bean.
 */
package com.seltaza.starring.dta.protocol.https;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.util.StringTool;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * One handler is bound to one component name; it keeps no per-request state in fields, so all
 * request data travels in locals and in the SrcFlowParam passed to processTask.
 */
public class SrcHttpsGetHandler implements HttpHandler {

	/**
	 * Injected through the setter, not the constructor; processTask calls it on every request, so
	 * it must be set before the server dispatches the first request.
	 */
	private ISrcDtaServiceFlow srcDtaServiceFlow;//源端流程类
	private String dtaName;//组件名称
	/**
	 * urlFlag是否以url作为服务码的判断 urlFlag==false时，以HttpServer作为协议类型
	 * 
	 */
	private boolean urlFlag = false;
	/**
	 * The instance-type key used both to borrow and to release the DtaInstInfo; handle declares a
	 * local String also named type, so the field is reached as this.type there.
	 */
	private int type = 1;
	private boolean dupFlag = false;
    private IDTA dtaBean;
    
	/**
	 * The bean supplies and takes back the per-request instance records; dtaName is also the key
	 * for looking up the DTA and its parameters in the resource pool.
	 */
	public SrcHttpsGetHandler(String dtaName,IDTA dtaBean){
		super();
		this.dtaName = dtaName;
		this.dtaBean = dtaBean;
	}
	
	/**
	 * The reply is sent here only on the rejected, wrong-type and exception paths; otherwise
	 * processTask and the service flow own the response.
	 */
	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
    	DtaInstInfo instInfo = null;
    	String name = Thread.currentThread().getName();
    	String paramValue = null;
    	int Num1 = 0;
    	Map<String,String> map = new HashMap<String,String>();
    	HashMap<String,String> maps = new HashMap<String,String>();
		// A worker whose thread name contains this marker is over the concurrency limit; it
		// answers at once and never borrows an instance record.
		if(name.indexOf("rejected request -")>=0){
			new ErrLog().errlog("10000", new Object[]{dtaName+"超并发的线程:"+name});
			OutputStream out =null;
			String str="超过系统并发控制";
			byte[] bytes = str.getBytes();
			// The length sent is the byte count of the message in the platform default charset,
			// which matches the bytes written next.
			httpExchange.sendResponseHeaders(500, bytes.length);
			out = httpExchange.getResponseBody();
			out.write(bytes);
			Headers headers = httpExchange.getResponseHeaders();
			new HttpHeaderOper().httpHeaderToSDO(headers);
			out.flush();
            out.close();	
            // This path returns before the try block, so the finally that releases resources never
            // runs; only the thread variables need clearing.
            GVarContainer.clearVar();//清除线程变量空间
			return;
		}
		try {
			String svcName = null;
			DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaName);
			ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
			SrcFlowParam flowParam = new SrcFlowParam();
			flowParam.setdDtaName(dtaName);
			flowParam.setDta(dta);

			flowParam.setESAdmin(admin);
			if (dupFlag) {
			}
			// A null record means no free instance; the BaseException jumps to the catch block,
			// which sends the generic error reply.
			instInfo = dtaBean.getDtaInstInfo(this.type);
			if (instInfo == null) {// 如果获取出来是null，需要负责告知上游
				throw new BaseException("11240",new Object[] { dtaName });
			}
			instInfo.setBeginTime(System.currentTimeMillis());
			instInfo.setDtaInstState(DtaInstInfo.BUSY);
			instInfo.setThreadId(Thread.currentThread().getId());
			flowParam.setInstId(instInfo.getInstId());
			flowParam.setTpId(instInfo.getTpId());
			flowParam.setCpId(instInfo.getCpId());
			String url = httpExchange.getRequestURI().toString();
			TransLog.getInstance().info("URL:"+url);
			// For "/HttpServer/x/SVC01?a=1" the parts are "", "HttpServer", "x" and "SVC01?a=1";
			// the query stays attached to the last part until it is split off below.
			String[] urlParts = url.split("\\/");
			String reqSeq = null;//reqSeq在这里没用。
			String type = null;

			if (urlFlag) {
				int num = urlParts.length;
				if (num >= 1) {
					// For "/a/b/page.do?x=1" the last part before "?" is "page.do", which contains
					// a dot, so the service code becomes "b"; for "/a/SVC01?x=1" it is
					// "SVC01?x=1".
					if (urlParts[num - 1].split("\\?", -1)[0].contains(".") && num > 1) {// 包含后缀名
						svcName = urlParts[num - 2];
					} else {
						svcName = urlParts[num - 1];
					}
				}
			} else {
				// The second path segment acts as a protocol-type tag that is checked against
				// "HttpServer" further down; the fourth segment is the service code.
				type = urlParts[1];
				if (urlParts.length >= 4) {
					svcName = urlParts[3];
				}
			}

			// 处理报文的请求内容
			InputStream in = httpExchange.getRequestBody();
			byte[] bytes = null;
			// 按 Content-Type 区分 multipart/form-data、application/octet-stream 和其他请求
			String conType = httpExchange.getRequestHeaders().getFirst(
					"Content-Type");
			// The capitalised lookup is tried first; the lower-case spelling is used only when it
			// returns null or empty.
			if (StringTool.isNullOrEmpty(conType))
				conType = httpExchange.getRequestHeaders()
						.getFirst("Content-type");
			// 用于接受文件的style
			if (!StringTool.isNullOrEmpty(conType)
					&& conType.toUpperCase().contains(
							("multipart/form-data").toUpperCase())) {
				// 以content-length作为接受的判断标准
				int len = 0;
				String sLen = httpExchange.getRequestHeaders().getFirst(
						"Content-Length");
				if (!StringTool.isNullOrEmpty(sLen))
					len = Integer.parseInt(sLen);
				ByteArrayOutputStream recvStream = new ByteArrayOutputStream();
				// With no or zero Content-Length the buffer has size 0 and the loop never runs, so
				// the payload is an empty array.
				byte[] recvBuff = new byte[Math.min(len, 1024)];
				int rlen = 0, recv = 0;
				while (recv < len) {
					rlen = in.read(recvBuff, 0, Math.min(recvBuff.length, len - recv));
					// A stream that ends before Content-Length bytes have arrived aborts the
					// request, with the missing byte count in the error.
					if (rlen < 0)
						throw new BaseException("10410",new Object[] { len - recv });
					recvStream.write(recvBuff, 0, rlen);
					recv += rlen;
				}
				bytes = recvStream.toByteArray();
			} else if (!StringTool.isNullOrEmpty(conType)
					&& conType.toUpperCase().contains(
							("application/octet-stream").toUpperCase())) {
				// 一起接受,不能用Content-Length限制
				ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
				byte[] buff = new byte[1024];
				int rc = 0;
				// Reads until read reports end of stream, ignoring Content-Length, so the whole
				// body is taken however long it is.
				while ((rc = in.read(buff, 0, 1024)) > 0) {
					swapStream.write(buff, 0, rc);
				}
				bytes = swapStream.toByteArray();
			} else {
				/**
				 * get方式：url中 ? 后面的参数作为报文内容
				 * 只有一个参数时取参数值（以 < 开头的值保留其中的 =），多个参数时取整个参数串
				 */
				if (svcName != null && svcName.indexOf("?") != -1) {
					// Splits only at the first "?", so later question marks stay in the query
					// text.
					String[] temps = svcName.split("\\?", 2);
					svcName = temps[0];// 最终存放的结果
					String query = URLDecoder.decode(temps[1], "UTF-8");
					// The pairs are split on the raw query before decoding, so an encoded "&"
					// inside one value does not create an extra pair.
					String[] pairs = temps[1].split("\\&");
					if (pairs.length == 1) {
						String[] kv = URLDecoder.decode(pairs[0], "UTF-8").split("\\=", -1);
						paramValue = kv.length > 1 ? kv[1] : "";
						if (paramValue.startsWith("<")) {
							// For "?xml=<a b=1>" the decoded split gives "xml", "<a b", "1>"; the
							// loop rejoins parts from index 2, giving "<a b=1>". A value not
							// starting with "<" keeps only the text between the first two "=".
							for (int z = 1; z < kv.length; z++) {
								if (z >= 2) {
									paramValue += "=" + kv[z];
								}
							}
						}
					} else {
						   // With two or more pairs, such as "a=1&b=2", the payload is the whole
						   // decoded query text.
						   paramValue = query;
					}
				}

				// The thrown exception is handled by the catch block, so the caller gets the
				// generic error reply and the instance is still released.
				if (urlFlag == false && StringTool.isNullOrEmpty(svcName)) {
					new ErrLog().errlog("10001",new Object[]{"服务码：svcName"});
					throw new BaseException("10001",new Object[]{"服务码：svcName"});
				}

				// A wrong type tag gets status 200 with an explanatory body, not an HTTP error
				// code; the finally block still releases the instance record.
				if (!urlFlag && !"HttpServer".equals(type)) {
					String str = "发送请求的类型不符合http协议!";
					byte[] bytes1 = str.getBytes();
					Map<String, String> httpHeaderMap = new HttpHeaderOper()
							.addHttpHeader(maps);
					Set<String> keySet = httpHeaderMap.keySet();
					for (String key : keySet) {
						String value = httpHeaderMap.get(key);
						httpExchange.getResponseHeaders().add(key, value);
					}
					httpExchange.sendResponseHeaders(200, bytes1.length);

					OutputStream out = null;
					out = httpExchange.getResponseBody();
					out.write(bytes1);
					Headers headers = httpExchange.getResponseHeaders();
					new HttpHeaderOper().httpHeaderToSDO(headers);
					out.flush();
					out.close();// 关闭http请求
					new ErrLog().errlog("10000", new Object[]{str});
					TransLog.getInstance().error(str);
					return;
				}
				/**
				 * get方式路径中包含参数时，没有报文字节流，用参数内容做处理
				 */
				else if (Num1 == 0 && paramValue != null) {
					bytes = paramValue.getBytes();
				} else {
					// Nothing in this method adds entries to map, so this path sends the text "{}"
					// as the payload.
					bytes = map.toString().getBytes();
				}
			}
			// The multipart and octet-stream paths skip the query parsing above, so any query text
			// still on the service code is cut off here.
			if (svcName != null && svcName.indexOf("?") != -1) {
				svcName = svcName.substring(0, svcName.indexOf("?"));
			}
			 processTask(bytes,httpExchange,flowParam,svcName,reqSeq);
		} catch (Exception e) {
			// Any failure after the instance is borrowed ends here with status 200 and a fixed
			// message; the headers come from addHttpHeader applied to the empty maps.
			String str = "服务器内部错误或异常!";
			byte[] bytes = str.getBytes();
			Map<String, String> httpHeaderMap = new HttpHeaderOper().addHttpHeader(maps);
			Set<String> keySet = httpHeaderMap.keySet();
			for (String key : keySet) {
				String value = httpHeaderMap.get(key);
				httpExchange.getResponseHeaders().add(key, value);
			}
			httpExchange.sendResponseHeaders(200, bytes.length);
			// 获取body中的response
			OutputStream out = null;
			out = httpExchange.getResponseBody();// 字节流返回
			out.write(bytes);
			Headers headers = httpExchange.getResponseHeaders();
			new HttpHeaderOper().httpHeaderToSDO(headers);
			out.flush();
			out.close();// 关闭http请求
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[] { e, "接收http请求失败!" });
			TransLog.getInstance().error("接收http请求失败!");
			return;
		}
	 finally{
		 // Runs on success, error and early-return paths alike, so each borrowed record goes back
		 // under the same type key it was taken with.
		 if( instInfo!=null){
			 dtaBean.releaseDtaInstInfo(this.type, instInfo);
		 }
	 } 
	}
	
	/**
     * 使用单个线程处理
     * @param bytes 请求报文内容
     * @param httpExchange 
     * @param flowParam 
     * @param svcName 
     * @param reqSeq
     */
    private void processTask(byte[] bytes, HttpExchange httpExchange,SrcFlowParam flowParam, String svcName, String reqSeq){
    	// Stays false unless dtaRevService returns true; the finally block uses it to choose the
    	// success or failure record in duplicate mode.
    	boolean result =false;
        ICommSession iCommSession = new ICommSession();
        iCommSession.setHttpExchange(httpExchange);
    	//用ISession的目的使用create、close等函数，由于处理的文件case需要外传bytes内容
        /**
         * 定义一个变量判断用户是否上传文件
         */
        String ConType = "";
        boolean isFile = false;
   	try{
   		
   		ConType = httpExchange.getRequestHeaders().getFirst("Content-Type");
	   		if (!StringTool.isNullOrEmpty(ConType)
	               				&& (ConType.toUpperCase().contains(
	            				("multipart/form-data").toUpperCase()) 
	            				|| ConType.toUpperCase().contains(("application/octet-stream").toUpperCase()))){
	   			// File uploads count as ready-to-unpack payloads even when the component has no
	   			// protocol format configured.
	   			isFile = true;
	   		}
   		
   		
   		String iPrtcFmt = flowParam.getDta().getDtaParm().getiPrtcFmt();
   		// Without a protocol format and without a file, the session holds no bytes; the payload
   		// then reaches the flow only through the data pool entries below.
   		if(!StringTool.isNullOrEmpty(iPrtcFmt) || isFile){
   		//已经可以进行拆包处理了
   			iCommSession.setBytes(bytes);
   		}
   		
   		
   		flowParam.setDtaName(dtaName);
   		flowParam.setSession(iCommSession);
   		// Init runs before the DtaInfo and data pool writes, so those values exist when
   		// dtaRevService reads them.
   		srcDtaServiceFlow.dtaSvrInit(flowParam);//初始化
   		
		   		DtaInfo dtaInfo = DtaInfo.getInstance();
		   		// handle always passes null here, so the sequence number already set up during
		   		// init is left unchanged.
		   		if(!StringTool.isNullOrEmpty(reqSeq)){
		   			dtaInfo.setReqSeq(reqSeq);
		   		}
		   		Headers headers = httpExchange.getRequestHeaders();
		   		new HttpHeaderOper().httpHeaderToSDO(headers);
		   		dtaInfo.setRequestURL(httpExchange.getRequestURI());
		   		dtaInfo.setReqHeaders(headers);
		   		dtaInfo.setRspHeaders(httpExchange.getResponseHeaders());
		   		dtaInfo.setReqIsFile(isFile);
		   		// All three entries go under the transaction's tpId; bytes is never null because
		   		// every path in handle assigns an array.
		   		EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);//方便处理
		   		EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", bytes);//放到上下文中.方便处理
		   		EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", bytes.length);//放到上下文中.方便处理
		   		// The same data and length are mirrored under the second name, so readers of
		   		// either key see identical values.
		   		EPOper.copy(flowParam.getTpId(), flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", "__GDTA_FORMAT[0].__ITEMDATA");
		   		EPOper.copy(flowParam.getTpId(), flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", "__GDTA_FORMAT[0].__ITEMDATA_LENGTH");
		   		
		   		DtaParam dtaParam = ((DTA)PoolOperate.getResData(PoolOperate.DTA, dtaName)).getDtaParm();
	   			// An empty protocol format turns off format handling in the receive step.
	   			if(StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())){//为空的情况不应该做接受处理
	   				flowParam.setFlagPrtcFormat(false);
	   			}
		   		result = srcDtaServiceFlow.dtaRevService(flowParam);
		   		if(!result){
		   			flowParam.setTranState(1);
		   		}
		   		
   	}catch(Exception e){
   		e.printStackTrace(BaseLog.getExpOut()); 
		flowParam.setTranState(1);
		new ErrLog().errlog("10000", new Object[] { "http dta service src threadwork exception:"+e.getMessage()});
		TransLog.getInstance().error("http dta service src threadwork exception:"+e.getMessage());
   	}finally{
   		ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
   		try {
			// In duplicate mode the run is closed with a status record (0 on success, 1 on
			// failure) instead of the normal finish and shutdown steps.
			if(admin.getDtaParmMap().get(dtaName).isDupFlag()){
				if(result){//后续流程处理完毕
					DtaRunProcess.endRecStat(0,dtaName, flowParam.getInstId(), flowParam.getService().getName(), flowParam.getDrq().getsDtaSeq(),	2);	
				}else{
					// On failure the service name comes from the Fg object and the sequence from
					// DtaInfo, because the request sequence object may not be filled in.
					DtaRunProcess.endRecStat(1,dtaName, flowParam.getInstId(), flowParam.getFg().getService().getName(), DtaInfo.getInstance().getSeqNo(),2);//直接完毕，不重发记录
				}
			}
			else {
				srcDtaServiceFlow.finallyDone(flowParam);
			}
		} catch (Exception e2) {
			flowParam.setTranState(1);
   			// If the finish step throws, the transaction is marked failed and the communication
   			// channel is closed directly.
   			flowParam.getiComm().close();//还是要关闭
   			e2.printStackTrace(BaseLog.getExpOut()); 
		}finally{
			try {
				// Log writing and shutdown each have their own try block, so a failure in one does
				// not skip the other.
				new BaseLog().writeLogToFile();
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
			try {
				// Shutdown is skipped in duplicate mode, matching the branch above that replaced
				// the finish step there.
				if (!admin.getDtaParmMap().get(dtaName).isDupFlag()) {// 超多并发，不执行平台的下线动作
					srcDtaServiceFlow.dtaSvrDown(flowParam);
				}
			} catch (Exception e2) {
				e2.printStackTrace(BaseLog.getExpOut());
			}
		}
   	}
    }
	public ISrcDtaServiceFlow getSrcDtaServiceFlow() {
		return srcDtaServiceFlow;
	}
	/**
	 * Must be called before the server starts handing requests to this handler.
	 */
	public void setSrcDtaServiceFlow(ISrcDtaServiceFlow srcDtaServiceFlow) {
		this.srcDtaServiceFlow = srcDtaServiceFlow;
	}

	/**
	 * When true, the service code comes from the last URL segments and the HttpServer type-tag
	 * check is skipped.
	 */
	public void setUrlFlag(boolean urlFlag) {
		this.urlFlag = urlFlag;
	}

}
