/*
 * Serves HTTP requests for one named DTA: each call borrows a ready instance from the DTA bean,
 * marks it busy and derives the service code (and an optional REQ_SEQ query value) from the URL
 * path. The request body is read either by Content-Length or, for chunked requests, until the
 * stream ends. processTask then stores the service code and body in the data pool under the
 * instance's tpId and drives the service flow through init, receive, finish and shutdown. The
 * borrowed instance is handed back in handle's finally block. The early-exit and error paths reply
 * with status 200 and a short text message.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.BaseDTA;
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
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * http协议的监听接收器
 * 处理监听接收到的请求
 */
public class SrcHttpHandler implements HttpHandler {
	
	/**
	 * DTA业务处理流程
	 */
	private ISrcDtaServiceFlow srcDtaServiceFlow;
	/**
	 * DTA名称
	 */
	private String dtaName ;
	
	/**
	 * 获取URL路径  标准模式
	 * false
	 * true 非标准模式，省略目标地址
	 */
	private boolean urlFlag = false ;
	/**
	 * 重复前置标记
	 */
	private boolean dupFlag = false ;
	/**
	 * 就绪类型 监听--1,也是就绪类型--1
	 */
	private int type = 1 ;
	
	/**
	 * Supplies ready instances through getDtaInstInfo and takes them back through
	 * releaseDtaInstInfo, both called with the same type value.
	 */
	private IDTA dtaBean ;
	
	public SrcHttpHandler(String dtaName ,IDTA dtaBean){
		this.dtaName = dtaName ;
		this.dtaBean = dtaBean ;
	}

    /**
     * Runs once per request. The order is fixed: borrow an instance, parse the URL, validate it,
     * read the body, then call processTask.
     */
    @Override
    public void handle(HttpExchange exchange) throws IOException {
    	DtaInstInfo instInfo = null ;
    	String svcName=null;
    	HttpHeaderOper httpHeaderOper = new HttpHeaderOper() ;
        try{     
	        DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
	        ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
	        SrcFlowParam flowParam = new SrcFlowParam();
	        flowParam.setdDtaName(dtaName);
	        DtaInfo dtaInfo = DtaInfo.getInstance();
	        dtaInfo.setDtaName(dtaName);
	        flowParam.setDta(dta);
	        flowParam.setESAdmin(admin);
	        // Any connection type other than the short one is treated as a long link.
	        flowParam.setLongLink(dta.getDtaParm().getCnctType() != SystemParameter.DTAPARM_CNCTTYPE_SHORT);//长连接
	        /*接收线程控制*/
	        if(dupFlag){
	        }
	        /*1.获取就绪实例*/
	        instInfo = dtaBean.getDtaInstInfo(this.type);
	        // With no free instance the client gets a text reply and the method returns; instInfo
	        // is null, so the finally block releases nothing.
	        if(instInfo==null){
	        	String str = "无可用实例!";
				byte[] bytes = str.getBytes();
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream  out = null;
				out = exchange.getResponseBody();
				out.write(bytes);
				Headers header = exchange.getResponseHeaders();
				httpHeaderOper.httpHeaderToSDO(header);
				out.flush();
				out.close();
	        	new ErrLog().errlog("10000", new Object[]{str});
	        	TransLog.getInstance().error(str);		
	        	return ;
	        }
	        /*实例启用参数*/
	        instInfo.setBeginTime(System.currentTimeMillis());
	        // The begin time, busy state and handling thread are recorded on the instance before
	        // any pool data is written under its tpId.
	        instInfo.setDtaInstState(DtaInstInfo.BUSY);//激活状态1
	        instInfo.setThreadId(Thread.currentThread().getId()) ;
	        flowParam.setInstId(instInfo.getInstId());
	        flowParam.setTpId(instInfo.getTpId());
	        flowParam.setCpId(instInfo.getCpId());
	        //获取客户端上送的方法
	        String method = exchange.getRequestMethod();
	        // The HTTP method is stored under the instance's tpId so later flow steps can read it.
	        EPOper.put(instInfo.getTpId(),"__GDTA_FORMAT.__HTTP_TYPE",method);	        
	        //2.从URL获取serviceName
	        String url = exchange.getRequestURI().toString() ;
	        // Example: "/HttpServer/x/SVC01?REQ_SEQ=9" splits into "", "HttpServer", "x" and
	        // "SVC01?REQ_SEQ=9". A leading slash therefore always yields an empty first element.
	        String[] urlParts = url.split("\\/");//正则表达式添加转义字符
	        String reqSeq=null;
	        String type = null;
	        if(urlFlag){//url路径中不包含目标地址
	        	// In the mode without a target segment, a path of only "/" splits to an empty
	        	// array, so svcName stays null and no error is raised later.
	        	if(urlParts.length>=1){
        			// Example: "/a/SVC01/index.html" has a dot in its last segment (ignoring any
        			// query), so "SVC01" is used. "/SVC01?REQ_SEQ=9" uses the last segment, and
        			// its query is stripped below.
        			if(urlParts[urlParts.length - 1].split("[?]", 2)[0].contains(".")&&urlParts.length>1)//最后一段含"."时取前一段作为服务码
	        			svcName = urlParts[urlParts.length - 2];
	        		else
	        			svcName = urlParts[urlParts.length - 1];
	        	}
	        }else{//url路径中包含目标地址
	        	// In standard mode the first path segment is the request type. The service code is
	        	// the fourth element and is left null when the path is shorter.
	        	type = urlParts[1] ;
	        	if(urlParts.length>=4){
	        		svcName = urlParts[3];
	        	}
	        }
	        // Only the text after the first "?" is treated as the query. svcName keeps the part
	        // before it.
	        if(svcName!=null && svcName.indexOf('?')!=-1){//获取请求查询参数
	        	String spe[] = svcName.split("[?]", 2);
	        	svcName = spe[0];
	        	String query = spe[1];
	        	// Example: "REQ_SEQ=9" becomes "REQ_SEQ=9&", which still splits into the single
	        	// pair "REQ_SEQ=9".
	        	if(query.indexOf('&')==-1){//无&符号发送端可能只发送了这一个查询参数
	        		query = query+"&";
	        	}
	        	String kv[]=null;
	        	spe = query.split("&");
	        	for(String spes :spe){
	        		// Pairs without a value are skipped. Only the first REQ_SEQ is taken, and
	        		// "REQ_SEQ=a=b" yields "a".
	        		kv = spes.split("=");
	        		if(kv.length>1){
	        			if("REQ_SEQ".equals(kv[0])){
	        				reqSeq = kv[1];
	        				break;
	        			}
	        		}
	        	}
	        }
	        // A missing service code is an error only in standard mode. The thrown BaseException
	        // is answered by the generic failure reply in the catch block.
	        if(!urlFlag && StringTool.isNullOrEmpty(svcName)){
				new ErrLog().errlog("10001", new Object[]{"服务码：svcName"});
				throw  new BaseException("10001",new Object[]{"服务码：svcName"});
	        }
	        // The first path segment must equal "HttpServer" exactly, including case.
	        if(!urlFlag && !"HttpServer".equals(type)){
	        	String str = "发送请求的类型不符合http协议!";
				byte[] bytes = str.getBytes();
				exchange.sendResponseHeaders(200, bytes.length);
				OutputStream  out = null;
				out = exchange.getResponseBody();
				out.write(bytes);
				Headers header = exchange.getResponseHeaders();
				httpHeaderOper.httpHeaderToSDO(header);
				out.flush();
				out.close();
	        	new ErrLog().errlog("10000", new Object[]{str});
	        	TransLog.getInstance().error(str);		
	        	return ;
	        }
	        /*读取请求报文内容*/
	        byte[] bytes ;
	        boolean isChunked = false ;
			String sLen = exchange.getRequestHeaders().getFirst("Content-Length");  
			InputStream in = exchange.getRequestBody();  
			// A second lookup is made with the alternate header spelling before the request is
			// treated as having no length.
			if(StringTool.isNullOrEmpty(sLen))  sLen = exchange.getRequestHeaders().getFirst("Content-length");
			if(StringTool.isNullOrEmpty(sLen)){//chunked
				//支持chunked模式
				String isChunk = exchange.getRequestHeaders().getFirst("Transfer-Encoding") ;
				// With neither a length nor chunked encoding, up to 1000 body bytes are logged for
				// diagnosis and the request fails.
				if(StringTool.isNullOrEmpty(isChunk)||!isChunk.equalsIgnoreCase("chunked")){
					TransLog.getInstance().error("http协议头content-length为空,客户端IP["+exchange.getRemoteAddress().getHostString()+"],PORT["+exchange.getRemoteAddress().getPort()+"]");
					new ErrLog().errlog("10000", new Object[]{"http协议头content-length为空,客户端IP["+exchange.getRemoteAddress().getHostString()+"],PORT["+exchange.getRemoteAddress().getPort()+"]"});
					byte[] bytes1000=new byte[1000];
					in.read(bytes1000);
					TransLog.getInstance().error("http协议头content-length为空,部分报文信息："+new String(bytes1000));
					new ErrLog().errlog("10000", new Object[]{"http协议头content-length为空,部分报文信息："+new String(bytes1000)});
					throw new BaseException("10000",new Object[]{"http协议头content-length为空且为非chunked模式"});
				}else 
					isChunked = true ;
				TransLog.getInstance().info("开启Transfer-Encoding=chunked模式,客户端IP["+exchange.getRemoteAddress().getHostString()+"],PORT["+exchange.getRemoteAddress().getPort()+"]");
			}
			if(!isChunked){
				// A non-numeric or negative length raises NumberFormatException, which ends in the
				// generic failure reply.
				int len = Integer.parseInt(sLen); 
				if (len < 0) {
					throw new NumberFormatException("Content-Length: " + sLen);
				}
				// The initial capacity is capped at 1024 bytes; the buffer grows as data arrives.
				ByteArrayOutputStream bodyStream = new ByteArrayOutputStream(Math.min(len, 1024));
				byte[] buff = new byte[1024];
				int k = 0;  
				int j = 0;  
				// Reads exactly len bytes across short reads. Example: len=2500 reads 1024, 1024
				// and then 452. If the stream ends early, error 10410 is raised with the number of
				// bytes still missing.
				while (k < len) {  
					j = in.read(buff, 0, Math.min(buff.length, len - k));  
					if (j < 0) {   
						throw new BaseException("10410",new Object[]{len - k});
					}   
					bodyStream.write(buff, 0, j);
					k += j;  
				}  
				bytes = bodyStream.toByteArray();
			}else{
				ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
				int readCount=0;
				byte[] buff = new byte[1024];
				// In chunked mode the body is read until read returns 0 or -1.
				while ((readCount = in.read(buff, 0, 1024)) > 0) {
		             swapStream.write(buff, 0, readCount);
		        }
				bytes = swapStream.toByteArray();
			}
			//处理请求
            processTask(bytes, exchange, flowParam,svcName,reqSeq) ;
        }catch(Exception e){
        	// Any exception raised in handle, including a BaseException from parsing or reading,
        	// ends here with a text reply.
        	String str = "接收http请求失败!";
			byte[] bytes = str.getBytes();
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseHeaders().set("Content-Length", Long.toString(bytes.length));
			OutputStream  out = null;
			out = exchange.getResponseBody();
			out.write(bytes);
			Headers header = exchange.getResponseHeaders();
			httpHeaderOper.httpHeaderToSDO(header);
			out.flush();
			out.close();
        	e.printStackTrace(BaseLog.getExpOut());
        	new ErrLog().errlog("10000", new Object[]{e,"接收http请求失败!"});
			TransLog.getInstance().error("接收http请求失败!");	
        	return ;
        } finally{
        	// Runs on every exit path, including the early returns, so an instance that was
        	// obtained goes back to the pool.
        	if(instInfo!=null)
        		dtaBean.releaseDtaInstInfo(this.type, instInfo);  
        }
    }
    /**
     * http报文交易处理
     * @param bytes 请求报文内容
     * @param exchange http请求交换对象
     * @param flowParam 
     */
    private void processTask(final byte[] bytes, final HttpExchange exchange, final SrcFlowParam flowParam,final String svcName,final String reqSeq) {
		/*2.将请求报文内容取到flowParam(SrcFlowParam)中*/
		final ICommSession iCommSession = new ICommSession() ;
		// The session carries the exchange so the flow can write the response itself.
		iCommSession.setHttpExchange(exchange);
        boolean result = false ;
        DtaRunInfo dtaRunInfo = null ;
        Long dtaInstInfoId = null ;
        String ConType = null ;
        boolean isFile = false ;
        try{
    		ConType = exchange.getRequestHeaders().getFirst("Content-Type");
    		// Both sides are upper-cased, so the multipart and octet-stream checks ignore case.
    		if(!StringTool.isNullOrEmpty(ConType)&&(ConType.toUpperCase().contains("multipart/form-data".toUpperCase()) || ConType.toUpperCase().contains("application/octet-stream".toUpperCase())))
    			isFile = true ;
        	flowParam.setDtaName(dtaName);
        	flowParam.setSession(iCommSession);
        	String iPrtcFmt = flowParam.getDta().getDtaParm().getiPrtcFmt();
        	// The raw body is kept on the session only when a protocol format is configured or the
        	// request is a file upload.
        	if(!StringTool.isNullOrEmpty(iPrtcFmt)||isFile){
        		iCommSession.setBytes(bytes);
        	}
	    	/*3.接收报文处理,获取业务处理流程*/
	    	
			/*1>参数加载*/
	    	BaseDTA baseDTA =(BaseDTA) SpringUtil.getBean(dtaName);
	    	// The flow comes from the Spring bean registered under dtaName for each request; the
	    	// srcDtaServiceFlow field is not consulted here.
	    	ISrcDtaServiceFlow srcDtaServiceFlow = baseDTA.getDtaServiceFlow() ;     
			/*2>DTA业务处理初始化*/
	    	srcDtaServiceFlow.dtaSvrInit(flowParam);
			
			DtaInfo dtaInfo = DtaInfo.getInstance();
			// The client address, REQ_SEQ (when present), URI, file flag and both header sets are
			// recorded for later flow steps.
			dtaInfo.setThirdIp(exchange.getRemoteAddress().getHostString());
			dtaInfo.setThirdPort(exchange.getRemoteAddress().getPort());
			if(!StringTool.isNullOrEmpty(reqSeq))
				dtaInfo.setReqSeq(reqSeq);
			dtaInfo.setRequestURL(exchange.getRequestURI());
			dtaInfo.setReqIsFile(isFile);
			dtaInfo.getDrqInfo().setisFile(isFile);
			/*3>数据填充*/
			//http请求公共参数填充
			HttpHeaderOper httpHeaderOper = new HttpHeaderOper() ;
			Headers headers = exchange.getRequestHeaders() ;
			httpHeaderOper.httpHeaderToSDO(headers);
			dtaInfo.setReqHeaders(headers);
			dtaInfo.setRspHeaders(exchange.getResponseHeaders());
	        /*获取请求报文服务码*/
	        EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
	        /*获取请求报文基本内容*/
	        EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", bytes);
	        EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", bytes.length);
	        EPOper.copy(flowParam.getTpId(),flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA",
	                "__GDTA_FORMAT[0].__ITEMDATA");
            EPOper.copy(flowParam.getTpId(),flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH",
                    "__GDTA_FORMAT[0].__ITEMDATA_LENGTH");

			//非协议格式处理
			DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA,dtaName);
			DtaParam dtaParam = dta.getDtaParm();

			// With no protocol format configured, the flow is told to skip protocol-format
			// handling.
			if(StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())){
					flowParam.setFlagPrtcFormat(false);
			} 
	        
			/*4>调用处理服务*/
            result = srcDtaServiceFlow.dtaRevService(flowParam);
            // A false result from dtaRevService marks the transaction as failed (state 1), just as
            // an exception does.
            if(!result)
            	flowParam.setTranState(1);
		}catch(Exception e){
			e.printStackTrace(BaseLog.getExpOut());
			flowParam.setTranState(1);
    		new ErrLog().errlog("10000",new Object[]{"http dta service src threadwork exception:"+e.getMessage()});	        		
    		TransLog.getInstance().error("http dta service src threadwork exception:"+e.getMessage());					
		}finally{
			// With dupFlag set, the outcome is recorded as a duplicate-receive status (0 on
			// success, 1 on failure) instead of running finallyDone.
			ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
			try{
		        if(admin.getDtaParmMap().get(dtaName).isDupFlag()){
			        /* 接收重复前置记录交易过程信息*/
		        	if (result) {
			            /* 4.1>流程环节事务处理结果为成功记录接收重复记录流水(成功)并提交事务 */       
			            DtaRunProcess.endRecStat(0,  dtaName,flowParam.getInstId(), flowParam
			                .getService().getName(), flowParam.getDrq().getsDtaSeq(),
			                    2);                
			        }else {
			            /* 4.2>流程环节事务处理结果为失败记录接收重复记录流水(失败)并提交事务 */    
			            DtaRunProcess.endRecStat(1,  dtaName,flowParam.getInstId(), flowParam
			                .getFg().getService().getName(),DtaInfo.getInstance().getSeqNo(),
			                    2);
			        } 
			        
		        }else{
		        	srcDtaServiceFlow.finallyDone(flowParam);
		        }
			   }catch (Exception e) {
		        	try {
						// If completion handling fails, the client is sent status 500. A
						// long-connection link is closed and the transaction is marked failed.
						exchange.sendResponseHeaders(500, 0);
					} catch (IOException e1) {
						e1.printStackTrace(BaseLog.getExpOut());
					}
		        	/* 4.3>finallyDone处理异常 */
		        	if(flowParam.getDtaParam().getCnctType()==SystemParameter.DTAPARM_CNCTTYPE_LONG){
						flowParam.getiComm().close();
					}
		        	flowParam.setTranState(1);
		        	e.printStackTrace(BaseLog.getExpOut());
				}finally {
				    try {
						// Pending log output is written whether or not the earlier steps
						// succeeded.
						new BaseLog().writeLogToFile();
				    } catch (Exception e) {
			            e.printStackTrace(BaseLog.getExpOut());
				    }
				    try {
						// dtaSvrDown runs only when dupFlag is off, matching the branch that
						// called finallyDone.
						if(!admin.getDtaParmMap().get(dtaName).isDupFlag()){
				    		srcDtaServiceFlow.dtaSvrDown(flowParam);
						}
					} catch (Exception e2) {
						e2.printStackTrace(BaseLog.getExpOut());
					} finally {
						if(dtaRunInfo != null && dtaInstInfoId != null)
							dtaRunInfo.addIdleDtaInstID(dtaInstInfoId);
					}
			}
	    }
	}
    /**
     * Returns the flow set through the setter; request handling fetches its own flow from the
     * Spring bean.
     */
    public ISrcDtaServiceFlow getSrcDtaServiceFlow() {
		return srcDtaServiceFlow;
	}
	public void setSrcDtaServiceFlow(ISrcDtaServiceFlow srcDtaServiceFlow) {
		this.srcDtaServiceFlow = srcDtaServiceFlow;
	}

	/**
	 * true switches URL parsing to the form without a target segment and skips the service-code
	 * and "HttpServer" checks.
	 */
	public void setUrlFlag(boolean urlFlag) {
		this.urlFlag = urlFlag;
	}
	
    
}
