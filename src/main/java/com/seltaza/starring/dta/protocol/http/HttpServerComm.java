/*
 * Server side of the HTTP transport. An incoming request arrives in an ICommSession, receive hands
 * back its bytes, and send writes the reply through the session's com.sun.net.httpserver
 * HttpExchange with status 200 and the chosen headers. setICommSession must be called first,
 * because it supplies the session and the exchange that send, term and the file methods use. File
 * transfers go to an HttpFileServer, built over the exchange for sending or over the request bytes
 * and Content-Type for receiving. close shuts both the exchange and any such file server, while
 * connect opens nothing and only records the peer address in the shared DtaInfo.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.httpserver.HttpFileServer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpServerComm implements IComm {
    private ICommSession iCommSession = null;
    private OutputStream out = null;
    private HttpExchange httpExchange = null;
    private HttpFileServer httpFileServer = null;
    /**
     * Decides the Connection header that send writes: Keep-Alive when true, close otherwise.
     */
    private boolean isLong ;   //是否长连接
    private int timeout;
    
    @Override
    public void init(boolean isLong) {
        this.isLong = isLong;
    }
    
    @Override
    public void term() {
        httpExchange.close(); 
    }
    
    @Override
    public void connect(String ipAddress, int port, String url, int timeOut) {
            // 如果是服务器，则设为服务器的Ip地址和端口号
        DtaInfo.getInstance().setThirdIp(ipAddress);
        // The peer address goes into the process-wide DtaInfo singleton, not into this object.
        DtaInfo.getInstance().setThirdPort(port);   
        this.timeout = timeOut;
    }
    
    @Override
    public void close() {
        if(null != httpExchange) {  
            httpExchange.close();
        }
        if(null != httpFileServer) {
            httpFileServer.close();
        }
    }

    @Override
    public boolean check(String ipAddress, int port) {
        // The server side does no reachability check, so every address passes.
        return true;
    }

    @Override
    public void send(String svcName, byte[] sendByte, int len) {
        // A zero len, an empty array or an array shorter than len is reported through ErrLog
        // before the send is attempted.
        if (sendByte.length < len || sendByte.length == 0 || len == 0) {
            new ErrLog().errlog("10001", new Object[] { "HttpServerComm\u53d1\u9001\u7684sendByte\u4e3a\u7a7a" });
        }
        // 取得会话
        if (null == iCommSession) {
            new ErrLog().errlog("10001",
                new Object[] { "HttpServerComm\u7684iCommSession\u4e3a\u7a7a" });
        }
        try {
            //获取httpExchange
            httpExchange = iCommSession.getHttpExchange();
            //初始化HTTP协议头
            Map<String, String> headerMap = new HashMap<String, String>();
            if(isLong){
                headerMap.put("Connection", "Keep-Alive");
            } else {
                headerMap.put("Connection", "close");
            }
           DtaInfo dtaInfo = DtaInfo.getInstance();
           // The content type follows the service's output format, looked up by the current DTA
           // and service name. A request whose service code was not recognised has no service;
           // its error reply is built with the DTA's error format (ErrFmt), which then gives the type.
           String fmtName = StringTool.isNullOrEmpty(dtaInfo.getSvcName())
                   ? ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm().getErrFmt()
                   : ((Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName())).getoFmt();
           Format format = (Format)PoolOperate.getResData(PoolOperate.FORMAT, fmtName);
           String contentType = ""; 
            
            // 格式类型 4: JSON, 2: XML
            if(format.getFmtType() == SystemParameter.FORMAT_FMTTYPE_JSON){
                contentType = "application/json";
            } else if ( format.getFmtType() == SystemParameter.FORMAT_FMTTYPE_XML){
                contentType = "application/xml";
            } else {
                // Every format type other than JSON or XML is sent as text/html.
                contentType = "text/html";
            }
            headerMap.put("Content-Type", contentType);
            // 请求带来的标准头(Content-Type/Length、Connection、Transfer-Encoding)不回送，同数据映射后的应答
            HttpHeaderOper.delete();
            //获取Header数据
            HttpHeaderOper httpHeader = new HttpHeaderOper();
            // The headers written are those in the map that HttpHeaderOper returns, which receives
            // the Connection and Content-Type defaults as input.
            Map<String, String> map = httpHeader.addHttpHeader(headerMap);
            Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, String> entry = it.next();
                String key = entry.getKey();
                String value = entry.getValue();
                httpExchange.getResponseHeaders().add(key, value);
            }
            // send response headers to the client
            httpExchange.sendResponseHeaders(200, len);
         
            // sendResponseHeaders fixed the body at len bytes, and the whole sendByte array is
            // written here, so the array must be exactly len long. A len of 0 would instead have
            // selected chunked encoding.
            out = httpExchange.getResponseBody();
            out.write(sendByte);
            
            //将Header数据放入数据池
            Headers header = httpExchange.getResponseHeaders();
            // The response headers actually sent are copied back into the data pool after the body
            // is written.
            httpHeader.httpHeaderToSDO(header);
        } catch (IOException e) {
            try {               
                // Tries to turn the failure into a 500 reply. If the headers already went out, or
                // out is still null, that attempt fails and is only printed, and the original
                // error is rethrown as 10000.
                httpExchange.sendResponseHeaders(500, 0);
                out.write("\u670d\u52a1\u5668\u5185\u90e8\u9519\u8bef!".getBytes());
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            
            throw new BaseException("10000", e, new Object[]{e.getMessage()});
        } finally {
            // The body is fetched again because out may still be null when the failure came early.
            // Closing this stream ends the exchange, so it runs on every path.
            out = httpExchange.getResponseBody();
            try {
                out.flush();
            } catch (IOException e) {
                e.printStackTrace(BaseLog.getExpOut());
            } 
            try {
                out.close();
            } catch (IOException e) {
                e.printStackTrace(BaseLog.getExpOut());
            }
        }
    }

    @Override
    public byte[] receive(String svcName, int timeout) {
        // 调用ICommSession的getBytes()获取报文
        return iCommSession.getBytes();
    }

	@Override
	public void sendFile(String fileName) {
        // Uses the exchange captured by setICommSession or by the last send. A new file server is
        // built on each call and kept so that close can shut it.
        httpFileServer = new HttpFileServer(httpExchange);
        httpFileServer.sendFile(fileName);
	}

	@Override
	public void sendFile(String[] filenames) {
        httpFileServer = new HttpFileServer(httpExchange);
        httpFileServer.sendFile(filenames);
	}

	@Override
	public void recvFile(String fileName) {
        // Stays empty when there is no exchange; getFirst gives null if the request has no
        // Content-Type header.
        String Contype = "";
        if(null != httpExchange) {
            Headers header = httpExchange.getRequestHeaders();
            if(null != header) {
            	Contype = header.getFirst("Content-Type");
            }
        }
        // The file content is the request body held by the session, read according to the
        // request's Content-Type.
        httpFileServer = new HttpFileServer(iCommSession.getBytes(), Contype);
        httpFileServer.recvFile(fileName);
	}

	@Override
	public void recvFile(String[] fileNames) {
        String Contype = "";
        if(null != httpExchange) {
            Headers header = httpExchange.getRequestHeaders();
            if(null != header) {
            	Contype = header.getFirst("Content-Type");
            }
        }
        httpFileServer = new HttpFileServer(iCommSession.getBytes(), Contype);
        httpFileServer.recvFile(fileNames);
		
	}
    /**
     * Takes the exchange from the session right away, so term and the file methods work even
     * before send has run.
     */
    @Override
    public void setICommSession(ICommSession iCommSession) {
        // 设置会话
        this.httpExchange = iCommSession.getHttpExchange();
        this.iCommSession = iCommSession;
    }

    @Override
    public ICommSession getICommSession() {
        // 获取会话
        return this.iCommSession;
    }

    @Override
    public String getrespHeader(String headName) {
        return null;
    }
}
