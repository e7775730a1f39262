/*
 * Answers HTTP requests for one named DTA on the JDK built-in HTTP server. The handler checks for
 * an overloaded thread and takes a DTA instance. It then works out the service code and an
 * optional REQ_SEQ from the URI, reads the body by Content-Length or by chunked transfer, and
 * hands it to processTask. processTask copies the body and request facts into the instance's data
 * pool under its tpId and into DtaInfo, then runs the injected ISrcDtaServiceFlow through init,
 * receive, ending and shutdown. Each early exit in handle writes its own plain text reply, and the
 * finally block of handle releases any instance it took.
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
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Per-request data lives in locals and in the instance taken from dtaBean; handle writes none of
 * the fields, which only hold configuration.
 */
public class SrcHttpsHandler implements HttpHandler
{
    /**
     * Runs the transaction; it is set through setSrcDtaServiceFlow, and processTask calls it
     * without a null check.
     */
    private ISrcDtaServiceFlow srcDtaServiceFlow;

    private String dtaName;

    /**
     * When true, the service code is the last URI segment, or the segment before it when the last
     * one contains a dot. When false, the path must start with HttpServer and the code is the
     * third segment after the root.
     */
    private boolean urlFlag = false;
    /**
     * Instance kind passed to both getDtaInstInfo and releaseDtaInstInfo; the local String type in
     * handle hides it only inside the try block, so the finally block still releases with this
     * int.
     */
    private int type = 1;

    private boolean dupFlag = false;

	private IDTA dtaBean;

    public SrcHttpsHandler(String dtaName,IDTA iDta)
    {
        this.dtaName=dtaName;
    	this.dtaBean = iDta;
    }

    @Override
    public void handle(HttpExchange httpExchange) throws IOException
    {
    	// Declared outside the try so the finally block can tell whether an instance was taken.
    	DtaInstInfo instInfo = null;
    	String name = Thread.currentThread().getName();
    	HashMap<String, String> maps = new HashMap<String, String>();
		// A thread whose name contains this marker gets a 500 with a short text; it returns before
		// any instance is taken, after clearing the thread's global variables.
		if(name.indexOf("rejected request -") >= 0){
			new ErrLog().errlog("10000",new Object[] {dtaName + "超并发的线程:" + name});
			OutputStream out = null;
			String str = "超过系统并发控制";
			byte[] bytes = str.getBytes();
			// The status and fixed length are sent before the body is written, as HttpExchange
			// requires.
			httpExchange.sendResponseHeaders(500, bytes.length);
	        out = httpExchange.getResponseBody();
	        out.write(bytes);
	        Headers headers = httpExchange.getResponseHeaders();
            new HttpHeaderOper().httpHeaderToSDO(headers);
	        out.flush();
	        out.close();	
	        GVarContainer.clearVar();
			return;
		}
		try{
			String svcName = null;
	        DTA dta=(DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
	        ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
	        SrcFlowParam flowParam=new SrcFlowParam();
	        flowParam.setdDtaName(dtaName);
	        flowParam.setDta(dta);
	        flowParam.setESAdmin(admin);
	        if(dupFlag){}
	    	// A null instance throws 11240, which the catch below turns into the generic error
	    	// reply.
	    	instInfo = dtaBean.getDtaInstInfo(type);
	    	if (instInfo == null)
	        {
	            throw new BaseException("11240", new Object[] { dtaName});
	        }
	    	// Marks the instance busy with its start time and thread id, then copies its inst, tp
	    	// and cp ids into flowParam for later pool access.
	    	instInfo.setBeginTime(System.currentTimeMillis());
	        instInfo.setDtaInstState(DtaInstInfo.BUSY);
	        instInfo.setThreadId(Thread.currentThread().getId());
	        flowParam.setInstId(instInfo.getInstId());
	        flowParam.setTpId(instInfo.getTpId());
	        flowParam.setCpId(instInfo.getCpId());

	        String method = httpExchange.getRequestMethod();
	        EPOper.put(instInfo.getTpId(), "__GDTA_FORMAT.__HTTP_TYPE", method);
	        //URI
	        String url = httpExchange.getRequestURI().toString();
	        TransLog.getInstance().info("URL:"+url);
	        // Example with urlFlag false: "/HttpServer/x/SVC01?REQ_SEQ=123" splits into "",
	        // "HttpServer", "x" and "SVC01?REQ_SEQ=123". So type is "HttpServer", and svcName
	        // keeps its query until the split below.
	        String[] urlParts = url.split("\\/");
	        String reqSeq = null;
	        String type = null;
	        if (urlFlag) {
				int num = urlParts.length;
				if (num>=1) {
					// Example with urlFlag true: for "/a/SVC03/index.html?x=1" the last segment
					// without its query is "index.html", which has a dot, so svcName is "SVC03".
					// For "/a/b/SVC02?REQ_SEQ=9" svcName is "SVC02?REQ_SEQ=9".
					if (urlParts[num-1].split("[?]")[0].contains(".") && num>1) {
						//最后一段含"."时取前一段作为服务码
						svcName = urlParts[num - 2];
					}else {
						svcName = urlParts[num - 1];
					}
				}
			}else {
				//open或POST直接附在root后，所以request-type为第二项，request-code为第四项
		        type = urlParts[1];
		        if (urlParts.length >= 4) {
					svcName = urlParts[3];
				}
			}
	       
	        //从url获取服务码、请求序列号
	        if(svcName != null && svcName.indexOf('?') != -1)
	        {
	            // The query is only read when it is still attached to the service code; limit 2
	            // keeps any later '?' inside the query.
	            String[] temps = svcName.split("[?]", 2);
	            svcName = temps[0];
	            String query = temps[1];
	            // For "REQ_SEQ=123" the added '&' gives "REQ_SEQ=123&", whose split yields one
	            // pair, so reqSeq becomes "123". The loop stops at the first REQ_SEQ that has a
	            // value; pairs with no value, such as "REQ_SEQ=", are skipped.
	            if (query.indexOf('&') == -1) query = query + '&';
	            temps = query.split("&");
	            for (String key : temps)
	            {
	                String[] kv = key.split("=");
	                if (kv.length > 1)
	                {
	                    if("REQ_SEQ".equals(kv[0]))
	                    {
	                        reqSeq = kv[1];
	                        break;
	                    }
	                }
	            }
	        }
	        // Only path mode requires a service code; in URL mode a null svcName is passed on.
	        if(!urlFlag && StringTool.isNullOrEmpty(svcName)){
	            new ErrLog().errlog("10001",new Object[] {"服务码：svcName"});
	            throw new BaseException("10001", new Object[]{"服务码：svcName"});
	        }
	        //非http协议
	        if (!urlFlag && !"HttpServer".equals(type))
			{
	            // A wrong request type gets this text with status 200. The headers from
	            // addHttpHeader are added first, because response headers cannot change after
	            // sendResponseHeaders.
	            String str = "发送请求的类型不符合http协议!";
	            byte[] bytes = str.getBytes();
	            Map<String, String> httpHeaderMap = new HttpHeaderOper().addHttpHeader(maps);
	            Set<String> keySet = httpHeaderMap.keySet();
	    		for (String key : keySet) {
	    			String value = httpHeaderMap.get(key);
	    			httpExchange.getResponseHeaders().add(key, value);
	    		}
	            httpExchange.sendResponseHeaders(200, bytes.length);
	            OutputStream out = null;
	            out = httpExchange.getResponseBody();
	            out.write(bytes);
	            Headers headers = httpExchange.getResponseHeaders();
	            new HttpHeaderOper().httpHeaderToSDO(headers);
	            out.flush();
	            out.close();	
	            new ErrLog().errlog("10000",new Object[] {str});
				TransLog.getInstance().error(str);
				return;
			}
     	  	byte[] bytes = null;
     	  	boolean isChunked = false;
     	  	String sLen = httpExchange.getRequestHeaders().getFirst("Content-Length");
            InputStream in = httpExchange.getRequestBody();
     		if(StringTool.isNullOrEmpty(sLen)) {
     			sLen = httpExchange.getRequestHeaders().getFirst("Content-length");
     		}
     		// With neither length header set, Transfer-Encoding chunked selects the read-to-end
     		// path; otherwise up to 1000 bytes of the body are logged.
     		if (StringTool.isNullOrEmpty(sLen)) {
     			String isChunk = httpExchange.getRequestHeaders().getFirst("Transfer-Encoding");
     			if (!StringTool.isNullOrEmpty(isChunk) && isChunk.equalsIgnoreCase("chunked")) {
     				isChunked = true;
     				TransLog.getInstance().error("开启Transfer-Encoding=chunked模式,客户端IP["+httpExchange.getRemoteAddress().getHostString()+"],PORT["+httpExchange.getRemoteAddress().getPort()+"]");
     			}else {
     				TransLog.getInstance().error("http协议头content-length为空,客户端IP["+httpExchange.getRemoteAddress().getHostString()+"],PORT["+httpExchange.getRemoteAddress().getPort()+"]");
					new ErrLog().errlog("10000",new Object[] {"http协议头content-length为空,客户端IP["+httpExchange.getRemoteAddress().getHostString()+"],PORT["+httpExchange.getRemoteAddress().getPort()+"]"});
					byte b[] = new byte[1000];
     				in.read(b);
     				TransLog.getInstance().error("http协议头content-length为空,部分报文信息："+new String(b));
					new ErrLog().errlog("10000",new Object[] {"http协议头content-length为空,部分报文信息："+new String(b)});
     			}
     		}
     		
     		// Reads the body to end of stream in 1 KB steps and compares the total with the
     		// header. A missing or non-numeric length makes parseInt throw, which ends in the
     		// generic error reply. Example: Content-Length 10 with 8 bytes received gives the
     		// mismatch reply.
     		if (!isChunked) {
     			int len = Integer.parseInt(sLen);
         		ByteArrayOutputStream os = new ByteArrayOutputStream();
                bytes = new byte[1024];
                int readLen = 0;
                int count = 0;
                while ((count = in.read(bytes)) != -1)
                {
                    os.write(bytes, 0, count);
                    readLen += count;
                }
                if (readLen != len)
                {
                    String str = "接收到的长度和实际长度不符合!";
                    bytes = str.getBytes();
                    Map<String, String> httpHeaderMap = new HttpHeaderOper().addHttpHeader(maps);
                    Set<String> keySet = httpHeaderMap.keySet();
            		for (String key : keySet) {
            			String value = httpHeaderMap.get(key);
            			httpExchange.getResponseHeaders().add(key, value);
            		}
                    httpExchange.sendResponseHeaders(200, bytes.length);
                    OutputStream out = null;
                    out = httpExchange.getResponseBody();
                    out.write(bytes);
                    Headers headers = httpExchange.getResponseHeaders();
                    new HttpHeaderOper().httpHeaderToSDO(headers);
                    out.flush();
                    out.close();	
                    new ErrLog().errlog("10000",new Object[] {str});
    				TransLog.getInstance().error(str);
    			    return;
                }
                // bytes served as the read buffer above and now holds the whole body, kept only
                // when its size matched.
                bytes = os.toByteArray();
			}else {
				// A chunked body has no declared length, so the stream is read until read returns
				// 0 or -1.
				ByteArrayOutputStream swapStream = new ByteArrayOutputStream();  
	            byte[] buff = new byte[1024];   
	            int rc = 0;  
	            while ((rc = in.read(buff, 0, 1024)) > 0) {  
	                swapStream.write(buff, 0, rc);  
	            }
	            bytes = swapStream.toByteArray();
			}
    		processTask(bytes, httpExchange,flowParam,svcName,reqSeq);
		}catch (Exception e) {
			String str = "服务器内部错误!";
            byte[] bytes = str.getBytes();
            Map<String, String> httpHeaderMap = new HttpHeaderOper().addHttpHeader(maps);
            Set<String> keySet = httpHeaderMap.keySet();
            for (String key : keySet) {
                String value = httpHeaderMap.get(key);
                httpExchange.getResponseHeaders().add(key, value);
            }
            httpExchange.sendResponseHeaders(200, bytes.length);
            OutputStream out = null;
            out = httpExchange.getResponseBody();
            out.write(bytes);
			Headers headers = httpExchange.getResponseHeaders();
            new HttpHeaderOper().httpHeaderToSDO(headers);
            out.flush();
            out.close();	
            
            e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000",new Object[] {e,"接收http请求失败!"});
			TransLog.getInstance().error("接收http请求失败!");
			return;
		}finally
	    {
            // Runs after every path inside the try, including the early returns, so a taken
            // instance goes back to dtaBean.
            if (instInfo != null)
            {
                dtaBean.releaseDtaInstInfo(type, instInfo);
            }
	    }
    }
    
    /**
     * 执行http请求的交易
     * @param bytes 请求报文体
     * @param httpExchange 参数
     */
    private void processTask(byte[] bytes,HttpExchange httpExchange,SrcFlowParam flowParam,String svcName,String reqSeq) {
    	
        // Each request gets a new session that wraps the exchange; the flow reads it from
        // flowParam.
        ICommSession iCommSession = new ICommSession();
        iCommSession.setHttpExchange(httpExchange);
        boolean result = false;
        String ConType = null;
        boolean isFile = false;
        try{
        	ConType = httpExchange.getRequestHeaders().getFirst("Content-Type");
     		if(StringTool.isNullOrEmpty(ConType)){
     			ConType = httpExchange.getRequestHeaders().getFirst("Content-type");
     		}
     		if(!StringTool.isNullOrEmpty(ConType)){
     			// Matching ignores case, so "Multipart/Form-Data; boundary=x" also marks the body
     			// as file data.
     			if (ConType.toUpperCase().contains("multipart/form-data".toUpperCase())||ConType.toUpperCase().contains("application/octet-stream".toUpperCase())) {
     				//multipart/form-data或application/octet-stream的情况下设置是文件数据类型
     				isFile = true;
     			}
     		}
     		
            String iPrtcFmt = flowParam.getDta().getDtaParm().getiPrtcFmt();
            // 设置交易报文
            if(!StringTool.isNullOrEmpty(iPrtcFmt)||isFile){
            	iCommSession.setBytes(bytes);
            }
            flowParam.setDtaName(dtaName);
            flowParam.setSession(iCommSession);
            // Removes any Trans_Log left in the thread's globals before dtaSvrInit runs for this
            // request.
            GVarContainer.removeVar("Trans_Log");
            // 接入交易的相应初始化
            srcDtaServiceFlow.dtaSvrInit(flowParam);
            
            // Filled after dtaSvrInit with the caller's address, REQ_SEQ if present, the URI, both
            // header sets and the file flag.
            DtaInfo dtaInfo = DtaInfo.getInstance();
            dtaInfo.setThirdIp(httpExchange.getRemoteAddress().getHostString());
            dtaInfo.setThirdPort(httpExchange.getRemoteAddress().getPort());
            if(!StringTool.isNullOrEmpty(reqSeq)){
            	dtaInfo.setReqSeq(reqSeq);
            }
            Headers headers = httpExchange.getRequestHeaders();
            new HttpHeaderOper().httpHeaderToSDO(headers);
            dtaInfo.setRequestURL(httpExchange.getRequestURI());
            dtaInfo.setReqHeaders(headers);
            dtaInfo.setRspHeaders(httpExchange.getResponseHeaders());
            dtaInfo.setReqIsFile(isFile);
            
            // The service code, body and length go under __GDTA_FORMAT[0] in this instance's pool,
            // then are copied to the __ITEMDATA names, so both names hold the same data.
            EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
            EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", bytes);
            EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH",bytes.length);
            EPOper.copy(flowParam.getTpId(), flowParam.getTpId(),
                    "__GDTA_FORMAT[0].__GDTA_ITEMDATA",
                    "__GDTA_FORMAT[0].__ITEMDATA");
            EPOper.copy(flowParam.getTpId(), flowParam.getTpId(),
                    "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH",
                    "__GDTA_FORMAT[0].__ITEMDATA_LENGTH");
            
            //根据协议格式设置是否需要组包
            DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaName);
            DtaParam dtaParam = dta.getDtaParm();
            String iPrtcFmt1 = dtaParam.getiPrtcFmt();
            // An empty protocol format turns packing off for this flow; a set one leaves the flag
            // as it was.
            if(StringTool.isNullOrEmpty(iPrtcFmt1)){
                flowParam.setFlagPrtcFormat(false);
            }
            //运行交易
            result = srcDtaServiceFlow.dtaRevService(flowParam);
            // A false result, like an exception, sets tranState to 1.
            if(!result){
                flowParam.setTranState(1);
            }
        }catch(Exception e){
        	e.printStackTrace(BaseLog.getExpOut());
            flowParam.setTranState(1);
            new ErrLog().errlog("10000",new Object[] {"http dta service src threadwork exception:"+e.getMessage()});
            TransLog.getInstance().error("http dta service src threadwork exception:"+e.getMessage());
        }finally{
        	ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
            try{
                // The DTA's dupFlag in the admin parameter map, not this class's own field,
                // chooses the ending. A dup DTA closes a run record with 0 on success or 1 on
                // failure, taking names from flowParam or from getFg() and DtaInfo's seqNo; any
                // other DTA runs finallyDone.
                if(admin.getDtaParmMap().get(dtaName).isDupFlag()){
                	if(result){
                		DtaRunProcess.endRecStat(0,dtaName,flowParam.getInstId(),flowParam.getService().getName(),flowParam.getDrq().getsDtaSeq(),2);
                	}else{
                		//接收请求失败
                		DtaRunProcess.endRecStat(1,dtaName,flowParam.getInstId(),flowParam.getFg().getService().getName(),DtaInfo.getInstance().getSeqNo(),2);
                	}
                    
                }else{
                    srcDtaServiceFlow.finallyDone(flowParam);
                }
            }catch(Exception e){
                // If the ending step throws, the transaction is marked failed and the comm link
                // held by flowParam is closed.
                flowParam.setTranState(1);
                flowParam.getiComm().close();
    			e.printStackTrace(BaseLog.getExpOut());
            }finally{
            	try
				{
					// The log is written after the ending step whatever its result, and dtaSvrDown
					// runs last, only for non-dup DTAs. Each step has its own catch, so one
					// failure does not skip the next.
					new BaseLog().writeLogToFile();
				} catch (Exception e)
				{
					e.printStackTrace(BaseLog.getExpOut());
				}
                try{
                    if(admin.getDtaParmMap().get(dtaName).isDupFlag()){
                    	//DupDTA实例不清除
                    }else{
                        //如果不是DupDTA
                        srcDtaServiceFlow.dtaSvrDown(flowParam);
                    }
                }catch(Exception e){
        			e.printStackTrace(BaseLog.getExpOut());
                }
            }
        }
    }

    public ISrcDtaServiceFlow getSrcDtaServiceFlow() {
        return srcDtaServiceFlow;
    }

    /**
     * Must be called before the server dispatches requests to this handler.
     */
    public void setSrcDtaServiceFlow(ISrcDtaServiceFlow srcDtaServiceFlow) {
        this.srcDtaServiceFlow = srcDtaServiceFlow;
    }

	/**
	 * Switches URI parsing between the two modes described at the urlFlag field.
	 */
	public void setUrlFlag(boolean urlFlag) {
		this.urlFlag = urlFlag;
	}

}
