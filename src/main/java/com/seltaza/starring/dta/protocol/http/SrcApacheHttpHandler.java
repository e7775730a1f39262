/*
 * Serves HTTP requests for one named channel through the Apache HttpCore request-handler
 * interface. handle claims an instance record from the IDTA bean, checks the method, takes a
 * service code and an optional REQ_SEQ from the URI, reads the body and calls processTask.
 * processTask wraps the Apache objects in an ICommSession, initialises the service flow, writes
 * the headers and body into the data pool under the transaction id, and runs dtaRevService. Its
 * finally block then records run statistics or calls finallyDone and dtaSvrDown, depending on the
 * channel's dupFlag. The service code reaches processTask through a thread-local, and the flow
 * must be set through setSrcDtaServiceFlow before requests are handled.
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
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.util.EntityUtils;

public class SrcApacheHttpHandler implements HttpRequestHandler {

    /**
     * Service flow that processTask drives through init, receive, finish and shutdown; this one
     * object serves every request on this handler.
     */
    private ISrcDtaServiceFlow srcDtaServiceFlow;   
    /**
     * When true the service code comes from the end of the URI; when false it comes from the
     * fourth slash-separated segment, and the second segment must equal HttpServer.
     */
    private boolean urlFlag = false;   
    /**
     * Filled just before processTask runs and cleared after it returns; processTask reads it only
     * when the data pool holds no service name yet.
     */
    private final ThreadLocal<String> reqSvcName = new ThreadLocal<String>();   //当前线程请求的服务码
    private boolean dupFlag = false;   //是否启用流水
    /**
     * The same value goes to both getDtaInstInfo and releaseDtaInstInfo, so an instance is claimed
     * and returned under one type.
     */
    private int type = 1;              //实例类型
    private String dtaName;            //请求渠道
    private IDTA dtaBean ;
    /**
     * 构造方法
     * 
     * @param dtaName
     * @param dtaBean
     */
    public SrcApacheHttpHandler(String dtaName,IDTA dtaBean) {
        this.dtaName=dtaName;
        this.dtaBean = dtaBean ;
    }

    /*
     * 事件处理总方法，各种事件处理都由Handler进行调用入口
     */
    public void handle(HttpRequest request, HttpResponse response, HttpContext context)
            throws HttpException, IOException {
        // Declared outside the try so the finally block can return the instance whenever one was
        // obtained, error replies included.
        DtaInstInfo instInfo = null;
    	try {
    		// Channel configuration is looked up by name on each request, not cached in the
    		// handler.
    		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
    		ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
    		SrcFlowParam flowParam = new SrcFlowParam();
    		flowParam.setdDtaName(dtaName);
    		flowParam.setDta(dta);
    		flowParam.setESAdmin(admin);
            //判断是否需要流水处理
            if(dupFlag){
            }
            // A null result means no instance could be obtained, and the request is answered with
            // status 500 below.
            instInfo = dtaBean.getDtaInstInfo(type);
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            //判断请求方法，支持三种
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                // Thrown inside the try, so the client gets the generic 500 reply from the catch
                // block rather than a 405, and the instance is still released in finally.
                throw new MethodNotSupportedException(method + " method not supported"); 
            }
            if(instInfo == null){
                String str ="系统繁忙";
                byte[] bytes = str.getBytes();
                response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                HttpEntity entity = new ByteArrayEntity(bytes);
                response.setEntity(entity);
                new ErrLog().errlog("10000", new  Object[]{str});
                TransLog.getInstance().error(str, new Object[0]);
                return;
            }
            // Start time, busy state and thread id are set before any URI parsing, so they hold
            // for the whole request, including parse failures.
            instInfo.setBeginTime(System.currentTimeMillis());
            instInfo.setDtaInstState(DtaInstInfo.BUSY);
            instInfo.setThreadId(Thread.currentThread().getId());
            flowParam.setInstId(instInfo.getInstId());
            flowParam.setTpId(instInfo.getTpId());
            flowParam.setCpId(instInfo.getCpId());
            String url = request.getRequestLine().getUri();
            // For "/HttpServer/x/SVC001?REQ_SEQ=7" the split gives ["", "HttpServer", "x",
            // "SVC001?REQ_SEQ=7"]; the leading slash makes index 0 empty, and "/" alone splits to
            // an empty array.
            String[] urlParts =  url.split("\\/");
            String reqSeq = null;
            String svcName = null;
            // This String hides the int field of the same name only inside the try block; the
            // release call in finally still uses the field.
            String type = null;
            if(urlFlag){
                int num = urlParts.length;
                if(num>=1){                  
                    // For "/a/SVC/x.json" the last segment has a dot, so "SVC" is used. A dot in
                    // the query string does not count.
                    if((urlParts[num-1]).split("[?]", 2)[0].contains(".") && num>1){
                        svcName = urlParts[num-2];
                    }else{
                        svcName = urlParts[num-1];                     
                    }
                }              
            }else{
                //请求类型
                type = urlParts[1];
                //服务码位于约定的固定位置
                if(urlParts.length>=4){
                    svcName =  urlParts[3];
                }
            }
            if(svcName != null){
                // Only the part before '?' is kept as the service code. The first REQ_SEQ pair
                // that has a value becomes the request sequence, e.g. "SVC?REQ_SEQ=12" gives "12".
                // A trailing '?' with nothing after it gives an empty query.
                if( svcName.indexOf('?') != -1){
                    // The -1 limit keeps a trailing empty string, so "SVC?" gives ["SVC", ""] and
                    // temps[1] always exists.
                    String[] temps = svcName.split("[?]", -1);
                    svcName = temps[0];
                    String query = temps[1];
                    if( query.indexOf('&') == -1){
                        // split drops the trailing empty string, so "REQ_SEQ=12" becomes
                        // "REQ_SEQ=12&" and still yields exactly one pair.
                        query = query + '&';
                    }
                    temps = query.split("&");
                    for(String key : temps){
                        // With no limit, "REQ_SEQ=" gives one element and is skipped, while
                        // "REQ_SEQ=a=b" yields "a".
                        String[] kv = key.split("=");
                        //临时流水号
                        if((kv.length>1) && ("REQ_SEQ".equals(kv[0]))){
                            reqSeq = kv[1];
                            break;
                        }
                    }   
                }
            }                       
            // In urlFlag mode a missing service code is not rejected here and is passed on as
            // null.
            if(!urlFlag && StringTool.isNullOrEmpty(svcName)){
                new ErrLog().errlog("10001", new Object[]{"服务码：svcName"});
                throw new BaseException("10001",  new Object[]{"服务码：svcName"});
            }
            // Checked only for the fixed-position layout; the comparison is case-sensitive.
            if(!urlFlag && !"HttpServer".equals(type)){
                String str ="发送请求的类型不符合http协议!";
                byte[] bytes = str.getBytes();
                response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                HttpEntity entity = new ByteArrayEntity(bytes);
                response.setEntity(entity);
                new ErrLog().errlog("10000", new  Object[]{str});
                TransLog.getInstance().error(str, new Object[0]);
                return;
            }
            String ConType= "";
            //获得http请求头Content-Type
            Header headerType = request.getFirstHeader("Content-Type");
            if(headerType != null){
                ConType  = headerType.getValue();
            }
            // A missing or empty Content-Type is only logged; processing continues.
            if(StringTool.isNullOrEmpty(ConType)){
                TransLog.getInstance().error("http协议头Content-Type为空", new Object[0]);
                new ErrLog().errlog("10000", new  Object[]{"http协议头Content-Type为空"});
            }
            byte[] entityContent = null;
            //在请求中获得请求体
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                entityContent = EntityUtils.toByteArray(entity);
			}
            //处理业务
            reqSvcName.set(svcName);
            processTask(entityContent ,flowParam, reqSeq,request,response, context);
            reqSvcName.remove();
    	} catch (Exception e) {
    		String str ="接收http请求失败!";
    		byte[] bytes = str.getBytes();
    		response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
    		HttpEntity entity = new ByteArrayEntity(bytes);
    		response.setEntity(entity);
    		e.printStackTrace(BaseLog.getExpOut());
    		new ErrLog().errlog("10000", new  Object[]{e,"接收http请求失败!"});
    		TransLog.getInstance().error("接收http请求失败!", new Object[0]);
    	} finally {
    		if(instInfo != null){
    			//取消实例线程关联
    			dtaBean.releaseDtaInstInfo(type,instInfo);
    		}
    	}
    }

    /**
     * 处理请求体
     *
     * @param request
     * @param response
     * @param context
     */
    private void processTask(byte[] bytes ,SrcFlowParam flowParam, String reqSeq,
            HttpRequest request, HttpResponse response, HttpContext context) {
        ICommSession iCommSession = new ICommSession();
        iCommSession.setApacheContext(context);
        iCommSession.setApacheRequest(request);
        iCommSession.setApacheResponse(response);
        boolean result = false;
        DtaRunInfo dtaRunInfo = null;
        Long dtaInstInfoId = null;
        boolean isFile = false;

        try {
            flowParam.setDtaName(dtaName);
            flowParam.setSession(iCommSession);
            String ConType= "";
            Header headerType = request.getFirstHeader("Content-Type"); 
            if(headerType != null){
                ConType  = headerType.getValue();
            }
            // Matching is a case-insensitive substring test, so "Multipart/Form-Data; boundary=x"
            // counts as a file upload.
            if(!StringTool.isNullOrEmpty(ConType)){
                if(ConType.toUpperCase().contains("multipart/form-data".toUpperCase())||ConType.toUpperCase().contains("application/octet-stream".toUpperCase())){
                    isFile = true;
                }
            }
            String iPrtcFmt = flowParam.getDta().getDtaParm().getiPrtcFmt();
            // Raw bytes go into the session only when a protocol format is configured or the body
            // is a file upload.
            if(!StringTool.isNullOrEmpty(iPrtcFmt) || isFile){
                iCommSession.setBytes(bytes);
            }
            // Initialisation runs before DtaInfo and the data pool are filled, and every outcome
            // afterwards reaches either endRecStat or finallyDone in the finally block.
            srcDtaServiceFlow.dtaSvrInit(flowParam);
            DtaInfo dtaInfo = DtaInfo.getInstance();
            if(!StringTool.isNullOrEmpty(reqSeq)){
                dtaInfo.setReqSeq(reqSeq);           
            }
            dtaInfo.setReqIsFile(isFile);
            dtaInfo.setRequestURL(request.getRequestLine().getUri());
            HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
            // A HashMap keyed by header name keeps only the last value when a header is repeated.
            HashMap<String, String> headerMap = new HashMap<String, String>();
            //获得http请求头
            Header[] headers = request.getAllHeaders();      
            for(Header header : headers){
            	String key = header.getName();
            	String value = header.getValue();
                headerMap.put(key, value);
            }  
            //转换成SDO
            httpHeaderOper.setToCompSDO(headerMap); 
            //获取EP里服务名，存在策略处理过的服务名
            String gdtaSvcName = (String)EPOper.get(flowParam.getTpId(),"__GDTA_FORMAT[0].__GDTA_SVCNAME");
            // The URI service code is only a fallback, used when the pool entry is null or empty.
            if(StringTool.isNullOrEmpty(gdtaSvcName)){
                EPOper.put(flowParam.getTpId(),"__GDTA_FORMAT[0].__GDTA_SVCNAME", reqSvcName.get());
            }
            // The body and its length are stored under the __GDTA_ names and then copied to the
            // __ITEMDATA names, so both pairs hold the same values; a null body gives length 0.
            EPOper.put(flowParam.getTpId(),"__GDTA_FORMAT[0].__GDTA_ITEMDATA", bytes);
            EPOper.put(flowParam.getTpId(),"__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH",bytes == null ? 0 : bytes.length);
            EPOper.copy(flowParam.getTpId(), flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", "__GDTA_FORMAT[0].__ITEMDATA");
            EPOper.copy(flowParam.getTpId(), flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", "__GDTA_FORMAT[0].__ITEMDATA_LENGTH");
            //发送给服务器端之前，检查是否需要协议格式转换
            DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName)).getDtaParm();
            //格式为空则表明不转化
            if(StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())){
                flowParam.setFlagPrtcFormat(false);
            }
            result= srcDtaServiceFlow.dtaRevService(flowParam);
            // A false return and any exception below both set transaction state 1 before the
            // finally block runs.
            if (result == false)
            {
                flowParam.setTranState(1); //发送失败场合
            }
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            flowParam.setTranState(1); //发送失败场合
            new ErrLog().errlog("10000", new  Object[]{"http dta service src threadwork exception:" + e.getMessage()});
            TransLog.getInstance().error("http dta service src threadwork exception:" + e.getMessage(), new Object[0]);
        } finally {
            // dupFlag is read again from the admin parameter map rather than from the field. When
            // set, endRecStat records success as 0 with the request's sequence, or failure as 1
            // with DtaInfo's sequence number. When not set, finallyDone runs here and dtaSvrDown
            // runs further down.
            ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
                    try {
                if (admin.getDtaParmMap().get(dtaName).isDupFlag()){
                    if(result){//成功
                     DtaRunProcess.endRecStat(0, dtaName, flowParam.getInstId(),
                             flowParam.getService().getName(), flowParam.getDrq().getsDtaSeq(), 2);
                    }else{//失败
                     DtaRunProcess.endRecStat(1, dtaName, flowParam.getInstId(),
                             flowParam.getFg().getService().getName(), DtaInfo.getInstance().getSeqNo(), 2);
                    }
                } else {
                    srcDtaServiceFlow.finallyDone(flowParam);
                }
             } catch (Exception e) {
            		// A failure while finishing sets status 500, overriding whatever status the
            		// flow had already set, and marks the transaction failed.
            		response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
            		flowParam.setTranState(1);
            		e.printStackTrace(BaseLog.getExpOut());   
            } finally {
                try {
                    // Log writing and shutdown each sit in their own try, so a failure in one does
                    // not skip the other.
                    new BaseLog().writeLogToFile();
                } catch (Exception e) {
                    e.printStackTrace(BaseLog.getExpOut());
                }
                try {
                    if (!admin.getDtaParmMap().get(dtaName).isDupFlag()) {              
                        srcDtaServiceFlow.dtaSvrDown(flowParam);
                    }
                } catch (Exception e) {
                    e.printStackTrace(BaseLog.getExpOut());
                } finally {                 
                    if(dtaInstInfoId != null){
                        dtaRunInfo.addIdleDtaInstID(dtaInstInfoId);
                    }
                }
            }
        }
    }

    public ISrcDtaServiceFlow getSrcDtaServiceFlow() {
        return srcDtaServiceFlow;
    }

    /**
     * Must be called before the first request is handled, because processTask calls this flow
     * without a null check.
     */
    public void setSrcDtaServiceFlow(ISrcDtaServiceFlow srcDtaServiceFlow) {
        this.srcDtaServiceFlow = srcDtaServiceFlow;
    }

    /**
     * Chooses which of the two URI layouts handle parses.
     */
    public void setUrlFlag(boolean urlFlag) {
        this.urlFlag = urlFlag;
    }

}
