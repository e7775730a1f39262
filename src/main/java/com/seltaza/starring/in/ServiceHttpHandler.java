/*
 * Routes HTTP requests from two server APIs, the JDK HttpExchange handler and the Apache HttpCore
 * request handler, to configured access points. Both handle methods take the URL text after the
 * last "HttpServer" marker. Its first path segment names the access point (a DTA bean) and its
 * second names the transaction code. Each request then takes one of three branches: a simulator
 * branch when the isSimulateTest setting is "yes" and the access point is ALASimulatorTest; a WSDL
 * branch when the query contains "wsdl"; or the normal branch. The normal branch reads the body,
 * builds a Message, calls the IAccessPoint bean, runs the begin and end expressions and returns
 * either files or formatted data. Per-request state lives in DtaInfo.getInstance(), the
 * BaseException error register and GVarContainer, which the finally blocks clear after releasing
 * the DTA instance.
 */
package com.seltaza.starring.in;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.ErrInfo;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.file.httpserver.HttpFileServer;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.handler.BaseFormatHandler;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.pubmethod.Head;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.SvcAlias;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

/**
 * http服务请求处理器
 * 
 */
public class ServiceHttpHandler extends BaseFormatHandler implements HttpHandler,HttpRequestHandler {
	private static final long serialVersionUID = 1L;
	/**
	 * ServiceHttpHandler 缓冲区大小，默认大小1024字节(1KB)
	 */
	private static  int bufferSize = 1024;
    
	/**
	 * ServiceHttpHandler 最大报文长度 用以验证是否超过最大允许的长度，默认8589934592(8GB)
	 */
	private static long maxMessageLength = 8589934592l;

	/**
	 * 分割
	 */
	private static String splitStr="HttpServer";
	
	/**
	 * 接入点BeanId
	 */
	 private static String accessPointBeanId = "accessPoint";

    /**
     * Serves a JDK HttpServer exchange. Every path writes its own response, returns status 200
     * except for a failed WSDL lookup, and throws BaseException 16012 when the URL has no access
     * point segment.
     */
    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
    	//获取请求URL
    	String host = httpExchange.getRequestHeaders().getFirst("Host");
    	String uri = httpExchange.getRequestURI().toString();
    	// Built from the Host header plus the request URI, including its query. The REQ_SEQ lookup
    	// and the "?wsdl" check below both use this string.
    	String url = "http://"+host+uri;
		
    	String svcName="";
    	String inServerName=null;
    	
    	// The raw query keeps its percent-encoding; parseQuery decodes keys and values later.
    	String query = httpExchange.getRequestURI().getRawQuery();
    	
    	String[] tmp1 = url.split(splitStr);
        String[] tmp;
    	// Both branches use the last piece after the marker. When the marker is absent, or the URL
    	// ends with it, split returns one element and tmp1[1] throws
    	// ArrayIndexOutOfBoundsException.
    	if(tmp1.length>2){
    		tmp = tmp1[tmp1.length-1].split("\\/");
    	}else{
    		tmp = tmp1[1].split("\\/");//分割
    	}
    	HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
		HashMap<String, String> httpHeaderMap = new HashMap<String, String>();
		boolean isfile = false;
		boolean mt = false;
        // Index 1 is the access point name because the piece starts with "/", which leaves an
        // empty first element.
        if(tmp.length>1){
        	inServerName = tmp[1];//获取服务名
        	if(tmp.length>2){
        		// The transaction code can still carry the query, as in "TX01?wsdl". The WSDL
        		// branch and setSvcName each strip it in their own way.
        		svcName=tmp[2]; //获取交易码
        	}
        	// Simulator branch: the body goes to ALASimulatorTest and its bytes are returned
        	// directly. It bypasses the DTA pool, the access point bean and the cleanup in the
        	// normal branch's finally.
        	if("yes".equals(ResPool.configMap.get("isSimulateTest"))
        			&& "ALASimulatorTest".equals(inServerName)){
	    		String enCoding = "";
	    		byte[] bytesResponse = new byte[0];
	    		ByteArrayOutputStream os = new ByteArrayOutputStream();
	    		try {
	    			String content_Type = httpExchange.getRequestHeaders().getFirst("Content-Type");
	    			// The encoding is the text after "charset" and "=" in Content-Type, trimmed
	    			// and upper-cased. If it is absent, it defaults to UTF-8 below.
	    			if (!StringTool.isNullOrEmpty(content_Type)&&content_Type.indexOf("charset")!=-1){
	    				String charset = StringTool.substr(content_Type, content_Type.indexOf("charset"));  
	    				if (charset.indexOf("=")!=-1){
	    					enCoding = StringTool.trim(StringTool.substr(charset, charset.indexOf("=")+1)).toUpperCase();
	    				}
	    			}
	    			
	    			if (StringTool.isNullOrEmpty(enCoding)){
	    				enCoding = "UTF-8";
	    			}
	    			
	    			InputStream is = httpExchange.getRequestBody();
    				byte[] bytes = new byte[bufferSize];
    				long messageLength = 0;//接收的字节数
    				int len = 0;
    				
    				// The loop reads until read returns 0 or -1, so the whole body is held in
    				// memory before processing.
    				while ((len = is.read(bytes)) > 0) {
    					os.write(bytes, 0, len);
    					messageLength += len;
						if (!isfile) {
							if (messageLength > maxMessageLength) {
								throw new Exception("报文长度[" + messageLength + "]大于最大长度[" + maxMessageLength + "]");
							}
						}
    				}					
	    			ALASimulatorTest alaTest = new ALASimulatorTest();
			    	bytesResponse = alaTest.process(os.toByteArray(), enCoding, svcName);
				} catch (Throwable t) {
					t.printStackTrace(BaseLog.getExpOut());
					if(t instanceof BaseException){
						ErrInfo errInfo = BaseException.getErrRegInfo()[0];
						if(errInfo.getErrCode().equals("10008")){
							bytesResponse = errInfo.getErrMsg().getBytes(enCoding);//echo msg to consumer.
						}
					}
					
					bytesResponse = "error desc".getBytes(enCoding);;//echo msg to consumer.
				} finally {
					try {
						// Runs in finally, so the client always gets status 200 with whatever
						// bytes were produced. Each write and the close are guarded separately, so
						// one failure does not block the other.
						httpExchange.sendResponseHeaders(200, bytesResponse.length);
						httpExchange.getResponseBody().write(bytesResponse);
					} catch (IOException e) {
						e.printStackTrace();
					}
					try {
						httpExchange.getResponseBody().close();
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					if(os!=null){
        				os.close();
					}
				}
				return;
    		}
        	
        	/* 判断url中带有?wsdl字符串，则输出对应交易接口 */
    		if (query!=null && query.indexOf("wsdl")!=-1) {
    			try {
    				//去除且后面的wsdl字符
    				if (url.indexOf("?wsdl")!=-1){
    					// Turns a path segment such as "TX01?wsdl" into "TX01" so it can serve as
    					// the alias key and file-name part.
    					svcName=svcName.replace("?wsdl","");
    				}
    				DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, inServerName);
    				DtaParam dtaParam = dta.getDtaParm() ;
    				String alaName ="";
    				//从map中取出对应服务名的配置信息
    				SvcAlias svcAlias = dtaParam.getSvcAilasMap().get(svcName);
    				if (svcAlias != null){
    					alaName = svcAlias.getAlaName();
    				}else{
    					Map<String,String> map = PoolOperate.getCurrVerResPool().getSvcLogic2Ala();
    					alaName = map.get(svcName);
    				}
    				
					// For example WORK_DIR/etc/<wsdlPath>/dtaA/WSDL; loadWsdl then looks there for
					// dtaA_<alaName>_TX01.wsdl.
					String path = SysDef.WORK_DIR + "/etc/" + dta.getWsdlPath() + "/" + inServerName +"/WSDL";
					//读取wsdl文件
    				byte[] bytes = loadWsdl(path, inServerName, alaName,svcName);
    				httpExchange.sendResponseHeaders(200, bytes.length);
	    			httpExchange.getResponseBody().write(bytes);
	    			httpExchange.close();
	    			return;	
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
					//出错时返回404及提示信息
					String str="未找到wsdl文件";
					// Encoded with the platform default charset, unlike the service responses.
					byte[] bytes = str.getBytes();
					httpExchange.sendResponseHeaders(404, bytes.length);
					OutputStream out = null;
					out = httpExchange.getResponseBody();
					out.write(bytes);
					out.flush();
					out.close();
					
					new ErrLog().errlog("10000", new Object[]{str});
					TransLog.getInstance().error(str);
					return;
				}
    		}
                
            // DtaInfo.getInstance() is the shared per-request context. Its tpId later keys every
            // EPOper data-pool read, so the name and service code must be set before the access
            // point runs.
            DtaInfo dtaInfo = DtaInfo.getInstance();
            dtaInfo.setDtaName(inServerName);
            //URL中的交易码交给服务码处理栈
            if (!StringTool.isNullOrEmpty(svcName)) {
                // Keeps only the text before the first "?", e.g. "TX01?a=1" becomes "TX01".
                dtaInfo.setSvcName(svcName.split("\\?")[0]);
            }
            
            //从公共池中获取dta内容
            DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, inServerName);
			//获取相应的dta
			DtaParam dtaParam = dta.getDtaParm();
			// The initial charset for error bodies. It is replaced below by the charset resolved
			// from the request head.
			Charset serviceCharset = Charset.forName(dtaParam.getEncoding());
            byte[] bytesResponse = new byte[0];
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            //获取DTA对象
            BaseDTA iDta = (BaseDTA) SpringUtil.getBean(inServerName);
            DtaInstInfo dtaInstInfo = null;
            
            
            try {
            	//校验dip是否停止

				if (DtaRunInfo.platformStatus == 0) {
					throw new BaseException("10008");
				}
            	
            	//设置服务名称
				iDta.setDtaOrAlaName(inServerName);
				//初始化实例
				dtaInstInfo = iDta.initAccessPointService();
				//把http头中关键信息存到公共头
				Head requestHead = new Head();
				//设置Content-Type
				requestHead.setContentType(httpExchange.getRequestHeaders().getFirst("Content-Type"));
				//设置URL
				requestHead.setUrl(url);
				//Http头入SDO
				Headers reqHeader = httpExchange.getRequestHeaders();
				httpHeaderOper.httpHeaderToSDO(reqHeader);
                
                
                // Multipart and octet-stream bodies are treated as files. They are kept as raw
                // bytes with no length check and are not decoded into a string.
                String ConType = reqHeader.getFirst("Content-Type");
				if (!StringTool.isNullOrEmpty(ConType)) {
					if (ConType.toUpperCase().contains("multipart/form-data".toUpperCase()) || ConType.toUpperCase().contains("application/octet-stream".toUpperCase())) {
						isfile = true;
					}
				}
				InputStream is = httpExchange.getRequestBody();
				byte[] bytes = new byte[bufferSize];
				Map<String, Object> parameters = new HashMap<String, Object>();
				
				long messageLength = 0;//接收的字节数
				int len = 0;
				String str = null;
				byte[] reqBytes = new byte[0];
				// Body handling by case: a file keeps raw bytes; GET uses the query string as the
				// message; form POST uses the first body line; any other protocol reads the full
				// body under the length limit.
				if (isfile) {
					ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
					byte[] buff = new byte[1024]; //buff用于存放循环读取的临时数据
					int rc = 0;
					while ((rc = is.read(buff, 0, 1024)) > 0) {
						swapStream.write(buff, 0, rc);
					}
					
					reqBytes  = swapStream.toByteArray();
				} else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTCOLTYPE_GET){
					TrcLog.log("Url.log","接入点为HttpGet", new Object[0]);
					str = query == null ? "" : query;
					
					new Message(inServerName,requestHead, str.getBytes(), httpExchange);
					parseQuery(query, parameters);
				}else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST){
					
					//设置FORM表单参数
					InputStreamReader isr =new InputStreamReader(httpExchange.getRequestBody(), SysDef.FILE_ENCODING);
					BufferedReader br = new BufferedReader(isr);
					// Only the first line is read, so a form body split over several lines loses
					// everything after the first line break.
					String postquery = br.readLine();			
					if (postquery == null) {
						postquery = "";
					}
					byte[] buf = postquery.getBytes(SysDef.FILE_ENCODING);
					// The form text is encoded with FILE_ENCODING and then decoded with the DTA
					// encoding. Parameters are parsed from the original text.
					str = new String(buf, dtaParam.getEncoding());
					parseQuery(postquery, parameters);
				} else {
					while ((len = is.read(bytes)) > 0) {
						os.write(bytes, 0, len);
						messageLength += len;
						if (!isfile) {
							if (messageLength > maxMessageLength) {
								throw new BaseException("16013", new Object[]{"报文长度大于最大长度", messageLength, maxMessageLength});
							}
						}
					}
					// For non-file, non-form bodies, the bytes are decoded with the DTA's
					// configured encoding.
					str = new String(os.toByteArray(), dtaParam.getEncoding());
				}
                
                //获取编码
				IAccessPoint accesPoint = (IAccessPoint) SpringUtil.getBean(inServerName);
				dtaParam.getEncoding();
				if (isfile){
					// The format data holds raw bytes for files, or the string encoded with the
					// platform default charset otherwise.
					dtaInfo.setFormatData(reqBytes);
				}else{
					dtaInfo.setFormatData(str.getBytes());
				}
				
				// Picks REQ_SEQ from the query. For "...?a=1&REQ_SEQ=77", it splits to ["a=1",
				// "REQ_SEQ=77"] and stores "77". The "&" appended to a single pair lets split
				// return it as the only element.
				String [] temps = url.split("[?]");
				if (temps.length>1){
					String reqSeq = temps[1];  
					if (reqSeq.indexOf('&') == -1){
						reqSeq += "&";
					}
					
					temps = reqSeq.split("&");
					reqSeq = null;
					for (String key : temps){
						String[] tt = key.split("=");
						if (tt.length > 1 && "REQ_SEQ".equals(tt[0])){
							reqSeq = tt[1];
							break;
						}
					}
					
					if (reqSeq != null){
						dtaInfo.setReqSeq(reqSeq);
					}
				}
				
				if (!isfile){
					// The message sent to the access point is re-encoded in the DTA encoding.
					reqBytes = str.getBytes(dtaParam.getEncoding());
				}
				
				Message message = new Message(inServerName, requestHead, reqBytes, httpExchange);
				message.setParam(parameters);
				// A charset resolved by the head overrides the DTA one. Otherwise the DTA encoding
				// is used for both error bodies and the message.
				serviceCharset = requestHead.getServiceCharset();
				
				if(serviceCharset == null){
					serviceCharset = Charset.forName(dtaParam.getEncoding());
					message.setCharset(dtaParam.getEncoding());
				}
				//调用接入点服务
				accesPoint.process(message);
				
				String evtConvsvcBegin = dtaParam.getEvtConvsvcBegin();
				if (!StringTool.isNullOrEmpty(evtConvsvcBegin)){
					Expr.calc(evtConvsvcBegin, dtaInfo.getTpId(), 0);
				}
				
				// 如果接收文件/接收报文
				DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
				boolean isFile = drqInfo.isFile();
				
				if (isFile) {
					// Empty names are skipped without shrinking the array. For example, ["a.txt",
					// "", "b.txt"] yields ["a.txt", "b.txt", null].
					ArrayList<CompSDO> SDO = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
					ArrayList<Object> list = SDO.get(0).get("__GDTA_FILENAME").get();
					String[] tempFileName = new String[list.size()];
					int i = 0;
					for (Iterator<Object> its = list.iterator(); its.hasNext();) {
						String name = (String) its.next();
						if (!StringTool.isNullOrEmpty(name)) {
							tempFileName[i] = name;
							i++;
						}
					}

					HttpFileServer httpFileServer = new HttpFileServer(httpExchange);
					httpFileServer.sendFile(tempFileName);
				} else {
				
					// The reply comes from __GDTA_FORMAT[0].__ITEMDATA in the data pool, decoded
					// with the platform default charset.
					byte[] resbytes = (byte[]) EPOper.get(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT[0].__ITEMDATA");
					str = new String(resbytes);
					// For XML, every occurrence of the first spelling found ("utf-8" before
					// "UTF-8") is replaced by the DTA encoding name, so the declaration matches
					// the bytes sent.
					if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
						if (str.indexOf("utf-8") != -1) {
							str = str.replace("utf-8", dtaParam.getEncoding());
						} else if (str.indexOf("UTF-8") != -1) {
							str = str.replace("UTF-8", dtaParam.getEncoding());
						}
					}
					byte[] rspBytes = str.getBytes(dtaParam.getEncoding());
					
					// 根据公共头添加到http的响应头中
					Map<String, String> maps = httpHeaderOper.addHttpHeader(httpHeaderMap);
					// 响应头
					Iterator<Map.Entry<String, String>> it = maps.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> entry = it.next();
						String key = entry.getKey();
						String value = entry.getValue();
						httpExchange.getResponseHeaders().add(key, value);
					}
	            	httpExchange.sendResponseHeaders(200, rspBytes.length);
	            	httpExchange.getResponseBody().write(rspBytes);
				}			
				
				String evtConvsvcEnd = dtaParam.getEvtConvsvcEnd();
				if (!StringTool.isNullOrEmpty(evtConvsvcEnd)){
					Expr.calc(evtConvsvcEnd, dtaInfo.getTpId(), 0);
				}
			} catch (Throwable t) {
				t.printStackTrace(BaseLog.getExpOut());
				if(t instanceof BaseException){
					ErrInfo errInfo = BaseException.getErrRegInfo()[0];
					if(errInfo.getErrCode().equals("10008")){
						bytesResponse = errInfo.getErrMsg().getBytes(serviceCharset);//echo msg to consumer.
					}
				}
				
				if (bytesResponse.length == 0) {
					bytesResponse = "error desc".getBytes(serviceCharset);//echo msg to consumer.
				}
            	httpExchange.sendResponseHeaders(200, bytesResponse.length);
            	httpExchange.getResponseBody().write(bytesResponse);
			} finally{
				try {
					// The exchange is closed first, then logs are flushed, the instance is
					// released and the error register and global variables are reset. Each step is
					// guarded so the next one still runs.
					httpExchange.close();
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
				try{
					(new BaseLog()).writeLogToFile();
				}catch(Exception e){
					e.printStackTrace(BaseLog.getExpOut());
				}
				try {
					if (dtaInstInfo != null) {
						iDta.releaseDtaInstInfo(1, dtaInstInfo);
					}
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
				BaseException.clearErrRegInfo();
				GVarContainer.clearVar();
			}
			return;
        } else {
        	// Reached when the URL piece after the marker has no access point segment.
        	throw new BaseException("16012", new Object[]{"URL中未带接入点名称"});
        }
    }
    /**
	 * 获取客户端IP地址
	 * @param httpExchange
	 * @return
	 */
    public String getClientIpAddr(HttpExchange httpExchange) {
		
		// Header precedence: X-Forwarded-For, Proxy-Client-IP, WL-Proxy-Client-IP, HTTP_CLIENT_IP,
		// then HTTP_X_FORWARDED_FOR. A null, empty or case-insensitive "unknown" value moves on to
		// the next header. The chosen value is returned whole, including any comma-separated list.
		String ip = httpExchange.getRequestHeaders().getFirst("X-Forwarded-For");
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip) ){
			ip = httpExchange.getRequestHeaders().getFirst("Proxy-Client-IP");
		}
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = httpExchange.getRequestHeaders().getFirst("WL-Proxy-Client-IP");
		}
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = httpExchange.getRequestHeaders().getFirst("HTTP_CLIENT_IP");
		}
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = httpExchange.getRequestHeaders().getFirst("HTTP_X_FORWARDED_FOR");
		}
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			// The socket address text includes the port, so it is formatted differently from the
			// header values.
			ip = httpExchange.getRemoteAddress().toString();
		}
		return ip;
	}
	/**
	 * 获取客户端IP地址
	 * @param request
	 * @return
	 */
	public String getClientIpAddr(HttpRequest request) {
		
		// Same precedence as the HttpExchange overload, read through headerValue so a missing
		// header yields null.
		String ip = headerValue(request, "X-Forwarded-For");
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip) ){
			ip = headerValue(request, "Proxy-Client-IP");
		}
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = headerValue(request, "WL-Proxy-Client-IP");
		}
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = headerValue(request, "HTTP_CLIENT_IP");
		}
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			ip = headerValue(request, "HTTP_X_FORWARDED_FOR");
		}
		if (ip == null || ip.length() == 0 || "unknown".equalsIgnoreCase(ip)) {
			// The last fallback is the request's Host header value, not a socket address.
			ip = request.getFirstHeader("Host").getValue();
		}
		return ip;
	}
	private String headerValue(HttpRequest request, String name) {
		Header header = request.getFirstHeader(name);
		// Returns null for a missing header so the callers' null checks move on.
		return header == null ? null : header.getValue();
	}
	/**
	 * 解析器
	 * @param query
	 * @param parameters
	 * @throws UnsupportedEncodingException
	 */
	private void parseQuery(String query, Map<String, Object> parameters) throws UnsupportedEncodingException {
		// For "a=1&b=2&a=3", this stores {a=[1, 3], b=2}. "flag" alone stores key "flag" with a
		// null value. "k=x=y" keeps only "x". If the first stored value of a repeated key is null,
		// later values are not added, since it is neither a List nor a String.
		if (query != null) {
			String pairs[] = query.split("[&]");
			for (String pair : pairs){
				String param[] = pair.split("[=]");
				String key = null;
				String value = null;
				if (param.length > 0) {
					// URLDecoder uses FILE_ENCODING and turns "+" into a space.
					key = URLDecoder.decode(param[0],SysDef.FILE_ENCODING);
				}
				if (param.length > 1) {
					value = URLDecoder.decode(param[1],SysDef.FILE_ENCODING);
				}
				if (parameters.containsKey(key)) {
					Object obj = parameters.get(key);
					if (obj instanceof List<?>) {
						@SuppressWarnings("unchecked")
						List<String> values = (List<String>) obj;
						values.add(value);
					} else if (obj instanceof String) {
						List<String> values = new ArrayList<String>();
						values.add((String) obj);
						values.add(value);
						parameters.put(key, values);
					}
				} else {
					parameters.put(key, value);
				}
			}
		}
	}
	/**
	 * 加载wsdl文件方法
	 * @param path
	 * @param dtaName
	 * @param alaName
	 * @param txCode
	 * @return
	 * @throws Exception
	 */
	private byte[] loadWsdl(String path, String dtaName, String alaName,String txCode) throws Exception {
		// The file name is built as dtaName_alaName_txCode, for example "dtaA_ala1_TX01". A null
		// alaName becomes the text "null".
		String txCodeFile = dtaName + "_" + alaName + "_" + txCode;
		File wsdlPath = new File(path);
		// A missing directory raises error 10000; the WSDL branch turns that into a 404.
		if (!wsdlPath.isDirectory()) {
			throw new BaseException("10000", new Object[]{"[" + path + "]目录不存在"});
		}

		File[] wsdls = wsdlPath.listFiles();
		for (File wsdl : wsdls) {
			// Only an exact, case-sensitive name match on a regular file is read, one byte at a
			// time.
			if (wsdl.getName().equals(txCodeFile + ".wsdl") && wsdl.isFile()) {
				InputStream in = null;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					int b = 0;
					in = new FileInputStream(wsdl);
					while ((b = in.read()) != -1) {
						out.write(b);
					}
					return out.toByteArray();
				} catch (Exception e) {
					// A read failure raises 10315 with the file name. Failing to close the stream
					// raises 10000 from finally.
					throw new BaseException("10315", e, new Object[]{txCodeFile + ".wsdl"});
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							throw new BaseException("10000", e, new Object[]{"关闭输入流出错！"});
						}
					}
				}
			}
		}
		// No matching file in the directory raises 10301.
		throw new BaseException("10301", new Object[]{path + "目录下" + txCodeFile + ".wsdl"});
	}
	/**
	 * HttpCore variant of the exchange handler, with the same URL parsing and branches. It fills
	 * the response object instead of writing a stream, records the remote address on the head and
	 * copies response headers back into the data pool.
	 */
	@Override
	public void handle(HttpRequest request, HttpResponse response,
			HttpContext context) throws HttpException, IOException {
		HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
		
		String host = request.getFirstHeader("Host").getValue();
		String conn = context.getAttribute("http.connection").toString();
		String[] mapper = conn.split("<->");
		// Takes the part after "<->" in the connection's text form and prefixes it with "/".
		String remoteip = "/"+mapper[1];
		
		String uri = request.getRequestLine().getUri();
		String url = "http://"+host+uri;
		String svcName="";
		// The query is the text after the first "?" and before any second one.
		String[] temp= uri.split("\\?");
		String query =null;
	    if(temp.length>1){
	    	query = temp[1];
	    }
    	String inServerName=null;
    	
    	String[] tmp1 = url.split(splitStr);
        String[] tmp;
    	if(tmp1.length>2){
    		tmp = tmp1[tmp1.length-1].split("\\/");
    	}else{
    		tmp = tmp1[1].split("\\/");//分割
    	}
    	
		if (tmp.length > 1) {
			inServerName = tmp[1];// 获取服务名
			if (tmp.length > 2) {
				svcName = tmp[2]; // 获取交易码
			}
			if ("yes".equals(ResPool.configMap.get("isSimulateTest"))
					&& "ALASimulatorTest".equals(inServerName)) {
				String enCoding = "";
				byte[] bytesResponse = new byte[0];
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				try {
					//获取Http Headers的Content-Type值，获取其具体的编码格式charset
					String content_Type = request.getFirstHeader("Content-Type").getValue();
					
					if (!StringTool.isNullOrEmpty(content_Type)&&content_Type.indexOf("charset")!=-1){
						String charset = StringTool.substr(content_Type, content_Type.indexOf("charset"));  
						if (charset.indexOf("=")!=-1){
							enCoding = StringTool.trim(StringTool.substr(charset, charset.indexOf("=")+1)).toUpperCase();
						}
					}
					if (StringTool.isNullOrEmpty(enCoding)){
						enCoding = "UTF-8";
					}
					// The body is read through the request's entity, which requires an
					// entity-enclosing request; the cast fails for a request without one.
					InputStream is = ((HttpEntityEnclosingRequest) request).getEntity().getContent();
					byte[] bytes = new byte[bufferSize];
					long messageLength = 0;// 接收的字节数
					int len = 0;

					while ((len = is.read(bytes)) > 0) {
						os.write(bytes, 0, len);
						messageLength += len;
						if (messageLength > maxMessageLength) {
							throw new Exception("报文长度[" + messageLength + "]大于最大长度["
									+ maxMessageLength + "]");
						}
					}
					ALASimulatorTest alaTest = new ALASimulatorTest();
					bytesResponse = alaTest.process(os.toByteArray(),
							enCoding, svcName);
				} catch (Throwable t) {
					t.printStackTrace(BaseLog.getExpOut());
					if (t instanceof BaseException) {
						ErrInfo errInfo = BaseException.getErrRegInfo()[0];
						if (errInfo.getErrCode().equals(
								"10008")) {
							bytesResponse = errInfo.getErrMsg().getBytes(
									enCoding);// echo msg to consumer.
						}
					}
					bytesResponse = "error desc".getBytes(enCoding);;
				} finally {
					// Runs in finally, so the simulator always answers with status 200 and the
					// bytes produced.
					response.setStatusCode(200);
					response.setEntity(new ByteArrayEntity(bytesResponse));
					if(os!=null){
	    				os.close();
					}
				}
				return;
			}
			/* 判断url中带有?wsdl字符串，则输出对应交易接口 */
			if (query!=null&&query.indexOf("wsdl") != -1) {
				
				try {
					// 去除且后面的wsdl字符
					if (url.indexOf("?wsdl") != -1) {
						svcName = svcName.replace("?wsdl", "");
					}
					DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, inServerName);
					DtaParam dtaParam = dta.getDtaParm();
					String alaName = "";
					// 从map中取出对应服务名的配置信息
					SvcAlias svcAlias = dtaParam.getSvcAilasMap().get(svcName);
					if (svcAlias != null) {
						alaName = svcAlias.getAlaName();
					} else {
						Map<String, String> map = PoolOperate.getCurrVerResPool()
								.getSvcLogic2Ala();
						alaName = map.get(svcName);
					}
					String path = SysDef.WORK_DIR + "/etc/" + dta.getWsdlPath()
							+ "/" + inServerName + "/WSDL";
					// 读取wsdl文件
					byte[] bytes = loadWsdl(path, inServerName, alaName,svcName);
					response.setStatusCode(200);
					ByteArrayEntity entity = new ByteArrayEntity(bytes);
					response.setEntity(entity);
					return;
				} catch (Exception e) {
					// 出错时返回404及提示信息
					String str = "未找到wsdl文件";
					byte[] bytes = str.getBytes();
					// Any WSDL lookup failure answers 404 with a fixed message in the default
					// charset and logs it under code 10000.
					response.setStatusCode(404);
					ByteArrayEntity entity = new ByteArrayEntity(bytes);
					response.setEntity(entity);
					
					new ErrLog().errlog("10000", new Object[]{str});
					TransLog.getInstance().error(str);
					return;
				}
			}

			DtaInfo dtaInfo = DtaInfo.getInstance();
			dtaInfo.setDtaName(inServerName);
			// URL中的交易码交给服务码处理栈
			if (!StringTool.isNullOrEmpty(svcName)) {
				dtaInfo.setSvcName(svcName.split("\\?")[0]);
			}
			// 从公共池中获取dta内容
			DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, inServerName);
			// 获取相应的dta
			DtaParam dtaParam = dta.getDtaParm();
			Charset serviceCharset = Charset.forName(dtaParam.getEncoding());
			byte[] bytesResponse = new byte[0];
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// 获取DTA对象
			BaseDTA iDta = (BaseDTA) SpringUtil.getBean(inServerName);
			DtaInstInfo dtaInstInfo = null;

			
			try {
				//校验dip是否停止
				if (DtaRunInfo.platformStatus == 0) {
					throw new BaseException("10008");
				}
				
				dtaInstInfo = iDta.initAccessPointService();
				//把http头中关键信息存到公共头
				Head requestHead = new Head();
				
				//设置Content-Type
				Header conType = request.getFirstHeader("Content-Type");
				String contentType = "";
				if(conType!=null){
					contentType = conType.getValue();
				}
				// An empty string replaces a missing Content-Type so the head always holds a
				// value.
				requestHead.setContentType(contentType);
				//设置URL
				requestHead.setUrl(url);
				//设置远程IP地址
				requestHead.setRemoteIp(remoteip);
				
				//http头信息存入公共区
				HashMap<String, String> headerMap = new HashMap<String, String>();
				// Headers are collected into a map, so a repeated header name keeps only its last
				// value.
				Header[] httpHeaders = request.getAllHeaders();
				for (Header header : httpHeaders) {
					String key = header.getName();
					String value = header.getValue();
					headerMap.put(key, value);
				}
				httpHeaderOper.setToCompSDO(headerMap);
				
				String ConType = "";
				Header type = request.getFirstHeader("Content-Type");
				if(type!=null){
					ConType=type.getValue();
				}
				
				boolean isfile = false;
				if (!StringTool.isNullOrEmpty(ConType)) {
					if (ConType.toUpperCase().contains("multipart/form-data".toUpperCase()) || ConType.toUpperCase().contains("application/octet-stream".toUpperCase())) {
						isfile = true;
					}
				}
				InputStream is = ((HttpEntityEnclosingRequest) request).getEntity().getContent();
				byte[] bytes = new byte[bufferSize];
				Map<String, Object> parameters = new HashMap<String, Object>();

				long messageLength = 0;// 接收的字节数
				int len = 0;
				String str = null;
				byte[] reqBytes = new byte[0];
				if (isfile) {
					ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
					byte[] buff = new byte[1024]; //buff用于存放循环读取的临时数据
					int rc = 0;
					while ((rc = is.read(buff, 0, 1024)) > 0) {
						swapStream.write(buff, 0, rc);
					}
					
					reqBytes  = swapStream.toByteArray();
				} else {
				// Non-POST bodies are read under the length limit and decoded with the DTA
				// encoding. POST bodies are read whole through EntityUtils and also parsed as form
				// parameters.
				if(dtaParam.getProtocolType() != SystemParameter.DTAPARAM_PROTOCOLTYPE_POST){
					while ((len = is.read(bytes)) > 0) {
						os.write(bytes, 0, len);
						messageLength += len;
						if (!isfile) {
							if (messageLength > maxMessageLength) {
								throw new BaseException("16013", new Object[]{"报文长度大于最大长度", messageLength, maxMessageLength});
							}
						}
					}
					str = new String(os.toByteArray(), dtaParam.getEncoding());
				}else{
					HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
					byte[] entitycontents = EntityUtils.toByteArray(entity);
					// The form text for parseQuery uses the platform default charset, while str
					// uses the DTA encoding.
					String postquery = new String(entitycontents);
					str = new String(entitycontents, dtaParam.getEncoding());
					parseQuery(postquery, parameters);
				}
				}
				// 获取编码
				IAccessPoint accesPoint = (IAccessPoint) SpringUtil.getBean(inServerName);
				dtaParam.getEncoding();
				
				
				
				if (isfile) {
					dtaInfo.setFormatData(reqBytes);
				} else {
					dtaInfo.setFormatData(str.getBytes());
					reqBytes = str.getBytes(dtaParam.getEncoding());
				}
				
				// This Message also carries the request, response and context, so the access point
				// can work with them directly.
				Message message = new Message(inServerName, requestHead, reqBytes, request,response,context);
				message.setParam(parameters);
				serviceCharset = requestHead.getServiceCharset();
				
				if(serviceCharset == null){
					serviceCharset = Charset.forName(dtaParam.getEncoding());
					message.setCharset(dtaParam.getEncoding());
				}
				
				//调用接入点服务
				accesPoint.process(message);
				//执行开始表达式
				String evtConvsvcBegin = dtaParam.getEvtConvsvcBegin();
				if (!StringTool.isNullOrEmpty(evtConvsvcBegin)){
					Expr.calc(evtConvsvcBegin, dtaInfo.getTpId(), 0);
				}
				
				//发送文件/返回报文
				ArrayList<CompSDO> SDO = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
				ArrayList<Object> list = SDO.get(0).get("__GDTA_FILENAME").get();
				String[] tempFileName = new String[list.size()];
				int i = 0;
				for (Iterator<Object> its = list.iterator(); its.hasNext();){
					String name = (String) its.next();
					if (!StringTool.isNullOrEmpty(name)) {
						tempFileName[i] = name;
						i++;
					}
				}
				
				if (list.size() > 0) {
					HttpFileServer httpFileServer = new HttpFileServer(response,null);
					httpFileServer.sendFile(tempFileName);
				} else {
					byte[] resbytes = (byte[]) EPOper.get(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT[0].__ITEMDATA");
					// The reply is decoded and re-encoded only when the DTA encoding differs from
					// FILE_ENCODING (case-insensitive); otherwise the pool bytes are sent
					// unchanged.
					if (!dtaParam.getEncoding().equalsIgnoreCase(SysDef.FILE_ENCODING)){
						str = new String(resbytes);
						if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
							if (str.indexOf("utf-8") != -1) {
								str = str.replace("utf-8", dtaParam.getEncoding());
							} else if (str.indexOf("UTF-8") != -1) {
								str = str.replace("UTF-8", dtaParam.getEncoding());
							}
						}
						resbytes =  str.getBytes(dtaParam.getEncoding());
					}
					
					// 根据公共头添加到http的响应头中
					HashMap<String, String> httpHeaderMap = new HashMap<String, String>();
					Map<String, String> maps = httpHeaderOper.addHttpHeader(httpHeaderMap);
					// 响应头
					Iterator<Map.Entry<String, String>> it = maps.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, String> entry = it.next();
						String key = entry.getKey();
						String value = entry.getValue();
						response.setHeader(key, value);
					}
					response.setStatusCode(200);
					ByteArrayEntity entity = new ByteArrayEntity(resbytes);
					response.setEntity(entity);

					// After the entity is set, every response header is copied back into the data
					// pool so later steps can read what was sent.
					HashMap<String, String> toSdoMap = new HashMap<String, String>();
					Header[] headers = response.getAllHeaders();
					for(Header header : headers){
						String key = header.getName();
						String value = header.getValue();
						toSdoMap.put(key, value);
					}
					
					httpHeaderOper.setToCompSDO(toSdoMap);
					
				}

				// 执行结束表达式
				String evtConvsvcEnd = dtaParam.getEvtConvsvcEnd();
				if (!StringTool.isNullOrEmpty(evtConvsvcEnd)){
					Expr.calc(evtConvsvcEnd, dtaInfo.getTpId(), 0);
				}
			} catch (Throwable t) {
				t.printStackTrace(BaseLog.getExpOut());
				if (t instanceof BaseException) {
					ErrInfo errInfo = BaseException.getErrRegInfo()[0];
					if (errInfo.getErrCode().equals("10008")) {
						bytesResponse = errInfo.getErrMsg().getBytes(serviceCharset);// echo msg to consumer.
					}
				}
				if (bytesResponse.length == 0) {
					bytesResponse = "error desc".getBytes(serviceCharset);
				}
				// Error replies also get status 200, and their headers are copied to the data pool
				// as in the success path.
				response.setStatusCode(200);
				ByteArrayEntity entity = new ByteArrayEntity(bytesResponse);
				response.setEntity(entity);
				
				HashMap<String, String> toSdoMap = new HashMap<String, String>();
				Header[] headers = response.getAllHeaders();
				for(Header header : headers){
					String key = header.getName();
					String value = header.getValue();
					toSdoMap.put(key, value);
				}
				
				httpHeaderOper.setToCompSDO(toSdoMap);
				
			} finally {
				// Cleanup: flush logs, release the instance, reset the error register and global
				// variables. Unlike the exchange handler, nothing is closed here except the buffer
				// below.
				try {
					(new BaseLog()).writeLogToFile();
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
				try {
					if (dtaInstInfo != null) {
						iDta.releaseDtaInstInfo(1, dtaInstInfo);
					}
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
				BaseException.clearErrRegInfo();
				GVarContainer.clearVar();
				// The body buffer is closed only when the DTA uses short connections.
				if(dtaParam.getCnctType() == SystemParameter.DTAPARM_CNCTTYPE_SHORT){
					if(os!=null){
	    				os.close();
					}
				}
			}
			return;
		} else {
			// Thrown when the URL piece after the marker lacks an access point segment.
			throw new BaseException("16012", new Object[]{"URL中未带接入点名称"});
		}
	
	}
}
