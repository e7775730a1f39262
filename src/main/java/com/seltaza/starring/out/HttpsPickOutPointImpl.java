/*
 * Sends one service request from an out point over HTTPS with Apache HttpClient and writes the
 * reply back into the transaction's data pool. process takes an idle instance and a fresh pool id,
 * and builds a new DtaInfo from the caller's. It sets that DtaInfo as "Dta_Run_Info" and runs the
 * handler stack. The stack's target action reads its settings through DtaInfo.getInstance(), then
 * resolves the service code, timeout, TLS context and URL, posts the body and stores the response.
 * With the combined deployment flag set, callInPoint passes the data to an in-point bean instead.
 * Afterwards process copies error and reversal flags back, releases the instance and pool id, and
 * restores the caller's context.
 */
package com.seltaza.starring.out;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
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
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;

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
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Out-point DTA for HTTPS. Its handler stack must be injected through setStack before process
 * runs, because doHandlerStack calls it without a null check.
 */
public class HttpsPickOutPointImpl extends BaseDTA implements IPickOutPoint, IDTA {

    private IHandlerStack stack;
    private int type = 1;


    /**
     * Runs one outbound call for svcName on outPointName. Two failures reach the caller as
     * exceptions: an unknown or stopped point, and no idle instance. Once the new context exists,
     * a BaseException or other Exception is written into the out point's pool and reported through
     * the DRQ error number instead.
     */
    @Override
    public void process(String outPointName, String svcName) {

        Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
        DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(outPointName);
        // This check runs before the try block, so nothing has been borrowed yet and the finally
        // block has nothing to release.
        if (dtaRunInfo == null || dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_STOP) {
            throw new BaseException("16017", new Object[] { outPointName });
        }
        /**
         * 获取空闲接出点实例
         */
        DtaInstInfo instInfo = null;
        DtaInfo dtaInfo = null;
        // dtaInfoBak is the caller's context. Its DTA type is switched to 4 for the duration of
        // the call and restored in the innermost finally on every path.
        DtaInfo dtaInfoBak = DtaInfo.getInstance();
        int dtaTypeBak = dtaInfoBak.getDtaType();
        dtaInfoBak.setDtaType(4);
        DrqMsgInfo drq = null;
        try {
            // The instance taken here goes back through addIdleDtaInst in the finally block, so
            // every path after this point must reach that block.
            instInfo = dtaRunInfo.getIdleDtaInst();
            if (null == instInfo) {
                throw new BaseException("11240", new Object[] { this.dtaName });
            }

            // Marks the instance busy and records the start time and owning thread, for whatever
            // monitors the instance list.
            instInfo.setBeginTime(System.currentTimeMillis());
            instInfo.setDtaInstState(DtaInstInfo.BUSY);

            instInfo.setThreadId(Thread.currentThread().getId());

            dtaInfo = new DtaInfo();
            dtaInfo.setInstId(instInfo.getInstId());
            // A new data pool id is requested for this call and released by restoreEpId in the
            // finally block. Every EPOper access in the action uses this tpId. The caller's cpId
            // is carried over separately below.
            dtaInfo.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, outPointName));
            // The call works on the object returned by objectClone. The finally block copies the
            // error number and the reversal flags from it back into the caller's DRQ info.
            drq = dtaInfoBak.getDrqInfo().objectClone();
            ESAdmin admin = PoolOperate.getParmPoolByVersion(dtaInfoBak.getParVersion()).getEsadmin();
            String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
            // The node id comes from the admin configuration of the caller's parameter version,
            // looked up by this machine's name.
            String nodeId = admin.getMachParm(machineName).getNodeId();
            // 节点名称
            dtaInfo.setNodeName(nodeId);
            dtaInfo.setDrqInfo(drq);

            dtaInfo.setCpId(dtaInfoBak.getCpId());
            dtaInfo.setDtaName(outPointName);
            // 批次流水号
            dtaInfo.setSeqNo(dtaInfoBak.getSeqNo());
            dtaInfo.setParVersion(dtaInfoBak.getParVersion());
            dtaInfo.setDepVersion(dtaInfoBak.getDepVersion());
            dtaInfo.setReqSeq(dtaInfoBak.getReqSeq());
            /**
             * Set to Variable
             */
            GVarContainer.setVar("Dta_Run_Info", dtaInfo);
            dtaInfo.setDtaName(outPointName);
            dtaInfo.setSvcName(svcName);
            // This Message is the object handed through the stack to the target action. The action
            // reads form parameters from it and sets the response body on it.
            Message message = new Message(outPointName, null, null, null, null);

            message.setCharset("utf-8");
            Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, svcName);
            // Records the service's input and output element names, which callInPoint and later
            // processing read from the context.
            dtaInfo.setInElemName(service.getiElem());
            dtaInfo.setOutElemName(service.getoElem());
            doHandlerStack(message);
        } catch (BaseException e) {
            e.printStackTrace(BaseLog.getExpOut());
            // dtaInfo is still null when no idle instance was found (11240). There is no pool
            // to record the error in, so it goes to the caller.
            if (dtaInfo == null) {
                throw e;
            }

            // Writes a generic code and the message into both the flow area and the format area of
            // the out point's pool. The DRQ error number is set to 1 only if the action has not
            // already set a nonzero one, such as 3.
            CompSDO flowSDO = (CompSDO) EPOper.get(dtaInfo.getTpId(), "__PLAT_FLOW", 0);
            flowSDO.setValue("__ERR_CODE", "10000");
            flowSDO.setValue("__ERR_MSG", e.getMessage());
            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", "10000");
            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", e.getMessage());
            if (dtaInfo.getDrqInfo().getDrqErrNo() == 0) {
                dtaInfo.getDrqInfo().setDrqErrNo(1);  
            }
            // 记录异步错误日志
            new ErrLog().errlog("10000", new Object[] { e, e.getMessage() });
            // The error is not rethrown. The caller learns of it through the DRQ error number,
            // which the finally block copies into its own DRQ info.
            return;
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());

            // Same recording as the BaseException branch, for any other exception raised after the
            // context was built.
            CompSDO flowSDO = (CompSDO) EPOper.get(dtaInfo.getTpId(), "__PLAT_FLOW", 0);
            flowSDO.setValue("__ERR_CODE", "10000");
            flowSDO.setValue("__ERR_MSG", e.getMessage());
            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", "10000");
            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", e.getMessage());
            if (dtaInfo.getDrqInfo().getDrqErrNo() == 0) {
                dtaInfo.getDrqInfo().setDrqErrNo(1); 
            }
            // 记录异步错误日志
            new ErrLog().errlog("10000", new Object[] { e, e.getMessage() });
            return;
        } finally {
            // Copies the call's outcome into the caller's DRQ info: error number and reversal
            // flags from the call, source and destination DTA and service names, and fixed source
            // and destination types 1 and 2.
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
                // Returns the instance and the pool id only when an instance was actually taken.
                if (instInfo != null) {
                    dtaRunInfo.addIdleDtaInst(instInfo);
                    DataPoolManager.restoreEpId(dtaInfo.getTpId());
                }

            } finally {
                // This nested finally runs even if releasing the instance throws. The caller's DTA
                // type and "Dta_Run_Info" are always restored, and the log is flushed.
                dtaInfoBak.setDtaType(dtaTypeBak);
                GVarContainer.setVar("Dta_Run_Info", dtaInfoBak);

                new BaseLog().writeLogToFile();
            }
        }
    }

    /**
     * Stores the message on the current context and runs the stack with a target action that
     * performs the HTTPS call. The action always returns null, and its results go to the data
     * pool, the Message body and the context.
     */
    private void doHandlerStack(Object paramObject) {
        DtaInfo.getInstance().setMessage(paramObject);

        stack.doStack(paramObject, new TargetAction() {
            @Override
            public Object execute(Object output) {
                // Declared outside the try block so the outer catch can name the resolved service
                // code in its error. It is still null if the failure comes before the code is
                // resolved.
                String svcName = null;
                try {
                    TransLog.getInstance().info("接出点处理开始");
                    ExtCmLog log = new ExtCmLog();
                    CloseableHttpClient httpClient = null;

                    DtaInfo dtaInfo = DtaInfo.getInstance();
                    // Status values passed to requestSvrEnd in the finally block. Both start as
                    // FAIL. The connection status becomes SUCCESS once a response arrives. The
                    // application status becomes SUCCESS only after an accepted status code and
                    // the after-call event. A socket timeout whose message lacks "Read" sets
                    // TIMEOUT.
                    String retConnCode = "FAIL";
                    String retAPPCode = "FAIL";

                    Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
                    String evtAcallBegin = service.getEvtAcallBegin();
                    // Before-call event of the service, evaluated against the out point's pool.
                    if (!StringTool.isNullOrEmpty(evtAcallBegin)) {
                        Expr.calc(evtAcallBegin, dtaInfo.getTpId(), 0);
                        TransLog.getInstance().info("目的DTA内部请求前事件，表达式[" + evtAcallBegin + "]");
                    }

                    DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());

                    // Picks the external service code. With neither a code nor an expression set,
                    // the service name is used. A fixed external code wins when set. Otherwise the
                    // expression's result is used, so an empty code with a set expression gives
                    // the evaluated value.
                    if (StringTool.isNullOrEmpty(service.getExtCode()) && StringTool.isNullOrEmpty(service.getExtCodeExpr())) {
                        svcName = service.getName();
                    } else if (!StringTool.isNullOrEmpty(service.getExtCode())) {
                        svcName = service.getExtCode();
                    } else {
                        svcName = Expr.calc(service.getExtCodeExpr(), dtaInfo.getTpId(), 0).toString();
                    }
                    TransLog.getInstance().info("取得服务码：" + svcName);

                    // The timeout falls back from the service to the DTA parameter to 60 seconds,
                    // then becomes milliseconds. For example, service 0 and DTA 30 give 30000, and
                    // both 0 give 60000.
                    int timeOut = (int) service.getTimeOut();
                    if (timeOut <= 0) {
                        timeOut = dta.getDtaParm().getTimeOut();
                    }
                    if (timeOut <= 0) {
                        timeOut = 60; // 缺省为60秒
                    }

                    timeOut = timeOut * 1000;
                    TransLog.getInstance().info("取得超时时间：" + timeOut);

                    // 接入点组合部署模式
                    if (dtaInfo.isDeployComb()) {
                        dtaInfo.setTimeOut(timeOut);
                        callInPoint(new ArrayList<CompSDO>());
                        return null;
                    }

                    ESAdmin admin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
                    DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
                    String nodeName = drqInfo.getExternalNodeName();

                    // The key file and password are looked up first by DTA and node name
                    // ("<dta>_<node>_KeyFile" and "_KeyPass"). If the node-specific file entry is
                    // empty, both fall back to the DTA-wide keys. dtaName here is this object's
                    // inherited field, not the context's DTA name.
                    String keyStorePath = SysDef.WORK_DIR + "/"
                            + ResPool.configMap.get(dtaName + "_" + nodeName + "_KeyFile");
                    String password = ResPool.configMap.get(dtaName + "_" + nodeName + "_KeyPass");
                    if (StringTool.isNullOrEmpty(ResPool.configMap.get(dtaName + "_" + nodeName + "_KeyFile"))) {
                        keyStorePath = SysDef.WORK_DIR + "/" + ResPool.configMap.get(dtaName + "_KeyFile");
                        password = ResPool.configMap.get(dtaName + "_KeyPass");

                    }
                    SSLContext sslcontext = null;
                    // With a password, the JKS file at keyStorePath supplies both key and trust
                    // material. Without one, the TLS context has no client key, and null trust
                    // managers make the JVM's default ones apply.
                    if (!StringTool.isNullOrEmpty(password)) {
                        sslcontext = initHttpsURLConnection(password, keyStorePath, keyStorePath);
                    } else {
                        sslcontext = SSLContext.getInstance("TLS");
                        sslcontext.init(new KeyManager[0], null, new SecureRandom());
                    }
                    // The verifier delegates to HttpClient's default hostname check. It is set
                    // both on the socket factory and on the builder.
                    HostnameVerifier hnv = new StarHostnameVerifier();
                    SSLConnectionSocketFactory socketFactory = new SSLConnectionSocketFactory(sslcontext, hnv);
                    RequestConfig config = null;
                    DtaParm dtaParm = admin.getDtaParm(dtaInfo.getDtaName());

                    // The connect timeout is fixed at 5 seconds, and the socket read timeout is
                    // the computed value. A configured proxy is reached over plain http.
                    if (dtaParm.isProxySet()) {
                        HttpHost proxy = new HttpHost(dtaParm.getProxyHost(), dtaParm.getProxyPort(), "http");
                        config = RequestConfig.custom().setProxy(proxy).setConnectTimeout(5 * 1000).setSocketTimeout(timeOut).build();
                    } else {
                        config = RequestConfig.custom().setConnectTimeout(5 * 1000).setSocketTimeout(timeOut).build();
                    }

                    String url = "";
                    // 微服务查
                    ServiceAddress svcAddress = null;
                    // With the microservice frame and the DTA's get-server flag, the address comes
                    // from the distAgent bean, with "/svcName" appended when addSvcName is set.
                    // Otherwise a URL already on the context wins. Next comes the DTA's URL, taken
                    // literally for POINT_URL_C or evaluated for POINT_URL_E. svcAddress stays
                    // null outside the microservice path.
                    if (admin.isMicroSvcFrame() && dtaParm.isGetSvrFlag()) {
                        IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
                        String getSvrExpr = dtaParm.getGetSvrExpr();
                        if (!StringTool.isNullOrEmpty(getSvrExpr)) {
                            // 调用方获取目标服务地址前事件
                            Expr.calc(getSvrExpr, dtaInfo.getTpId(), 0);
                        }
                        svcAddress = distAgent.getSvrAddr(svcName);

                        if (dtaParm.isAddSvcName()) {
                            url = svcAddress.getUrl() + "/" + svcName;
                        } else {
                            url = svcAddress.getUrl();
                        }
                        TransLog.getInstance().info("服务目录返回url-------" + url);
                    } else {
                        // 取得URL
                        url = dtaInfo.getOutReqUrl();
                        if (StringTool.isNullOrEmpty(url)) {
                            if (dtaParm.getUrlType() == SystemParameter.POINT_URL_C) {
                                url = dtaParm.getUrl();
                            } else if (dtaParm.getUrlType() == SystemParameter.POINT_URL_E && !StringTool.isNullOrEmpty(dtaParm.getUrl())) {
                                url = Expr.calc(dtaParm.getUrl(), dtaInfo.getTpId(), 0).toString();
                            }
                        }
                    }

                    // No usable URL from any source ends the call with 16019 before a client is
                    // built.
                    if (url == null || "".equals(url)) {
                        throw new BaseException("16019", new Object[] { dtaInfo.getDtaName() });
                    }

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

                    TransLog.getInstance().info("接出点对外请求的URL[" + url + "]");

                    // dtaParam is the DTA's own parameter from the resource pool and supplies the
                    // encoding, events and protocol type. It is separate from dtaParm, which comes
                    // from the admin configuration.
                    DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
                    CloseableHttpResponse response = null;
                    HttpHeaderOper httpHeaderOper = new HttpHeaderOper();
                    HashMap<String, String> headerMap = new HashMap<String, String>();

                    // The client retries up to 3 times but never resends a request that was
                    // already sent. It is stored on the context so the finally block can close it.
                    httpClient = HttpClientBuilder.create().setSslcontext(sslcontext).setSSLHostnameVerifier(hnv).setDefaultRequestConfig(config)
                            .setSSLSocketFactory(socketFactory).setRetryHandler(new DefaultHttpRequestRetryHandler(3, false)).build();

                    dtaInfo.setHttpClient(httpClient);
                    TransLog.getInstance().info("创建通讯对象");
                    // 组织报文
                    try {
                        // A request is built only when the context has none. A method already set
                        // on the context is sent as it is, without the body, headers or
                        // request-begin report below.
                        if (dtaInfo.getHttpClientMethod() == null) {
                            dtaInfo.setHttpClientMethod(new HttpPost(url));

                            // Conversion-begin event, run before the body is built so it can still
                            // change pooled data.
                            if (!StringTool.isNullOrEmpty(dtaParam.getEvtConvsvcBegin())) {
                                Expr.calc(dtaParam.getEvtConvsvcBegin(), dtaInfo.getTpId(), 0);
                            }

                            // Form parameters on the Message win over the pooled body. They are
                            // URL-encoded in the DTA encoding with a matching Content-Type header.
                            if (((Message) output).getFormparams() != null) {

                                List<NameValuePair> formparams = ((Message) output).getFormparams();
                                UrlEncodedFormEntity uefEntity = new UrlEncodedFormEntity(formparams, dtaParam.getEncoding());

                                ((HttpPost) DtaInfo.getInstance().getHttpClientMethod()).setEntity(uefEntity);

                                headerMap.put("Content-Type", "application/x-www-form-urlencoded; charset=" + dtaParam.getEncoding());

                                // Headers come from the map that addHttpHeader returns for
                                // headerMap. setHeader replaces any header of the same name, so
                                // each name ends up with one value.
                                Map<String, String> map = httpHeaderOper.addHttpHeader(headerMap);
                                Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
                                while (it.hasNext()) {

                                    Map.Entry<String, String> entry = it.next();
                                    String key = entry.getKey();
                                    String value = entry.getValue();
                                    ((HttpPost) DtaInfo.getInstance().getHttpClientMethod()).setHeader(key, value);

                                }

                                // On the form path the request-begin report is made only here,
                                // when both the microservice frame and the quality flag are on.
                                if (admin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
                                    IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
                                    distAgent.requestSvrBegin(svcAddress);
                                }

                            } else {

                                byte[] requestData = null;

                                // 取得请求报文（字节数组）
                                requestData = (byte[]) EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA");
                                String str = new String(requestData);

                                if (str.indexOf("utf-8") != -1) {
                                    str = str.replace("utf-8", dtaParam.getEncoding());
                                } else if (str.indexOf("UTF-8") != -1) {
                                    str = str.replace("UTF-8", dtaParam.getEncoding());
                                }

                                ((HttpPost) DtaInfo.getInstance().getHttpClientMethod()).setEntity(new ByteArrayEntity(str.getBytes(dtaParam.getEncoding())));

                                Map<String, String> map = httpHeaderOper.addHttpHeader(headerMap);
                                Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
                                while (it.hasNext()) {

                                    Map.Entry<String, String> entry = it.next();
                                    String key = entry.getKey();
                                    String value = entry.getValue();
                                    ((HttpPost) DtaInfo.getInstance().getHttpClientMethod()).setHeader(key, value);

                                }

                                // Logs the request in direction 1 with the pooled bytes as they
                                // were before the charset rewrite.
                                log.writeTranLog(1, dtaInfo.getDtaName(), dtaInfo.getSvcName(), svcName, url, 0, requestData,
                                        dtaParam.getProtocolType());

                                TransLog.getInstance().info("调用方请求前处理开始");
                                // The request-begin report is made here and on the form path. The
                                // matching end report in the finally block runs whenever the flags
                                // are on.
                                if (admin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
                                    IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
                                    // 调用当前请求到达时刻信息接口
                                    distAgent.requestSvrBegin(svcAddress);
                                }
                                TransLog.getInstance().info("调用方请求前处理结束");
                            }

                            TrcLog.log("output.log", "url------" + url);

                        }
                        try {

                            /**
                             * 组织报文逻辑结束
                             */

                            /**
                             * HTTP通讯
                             */
                            try {
                                TrcLog.log("HttpsPickOutPointImpl.log", "开始通讯---" + url);
                                TransLog.getInstance().info("发送报文");
                                response = (CloseableHttpResponse) ((HttpClient) dtaInfo.getHttpClient()).execute((HttpRequestBase) dtaInfo.getHttpClientMethod());
                            } catch (SocketTimeoutException e) {
                                // A read timeout sets DRQ error 3 and fails with 11118. Any other
                                // socket timeout reports TIMEOUT and fails with 11114. Every other
                                // send failure reports FAIL with 11117.
                                if (e.getMessage().indexOf("Read") >= 0) {
                                    retConnCode = "FAIL";
                                    DtaInfo.getInstance().getDrqInfo().setDrqErrNo(3);
                                    throw new BaseException("11118", e, new Object[] { url, "SocketTimeout", e.getMessage() });
                                } else {
                                    retConnCode = "TIMEOUT";
                                    throw new BaseException("11114", e, new Object[] { url, 0 });
                                }
                            } catch (Exception e) {
                                retConnCode = "FAIL";
                                throw new BaseException("11117", e, new Object[] { url, "" });
                            }

                            finally {
                                // The after-send event runs whether the send succeeded or failed.
                                if (!StringTool.isNullOrEmpty(dtaParam.getEvtConvsvcEnd())) {
                                    // 对外发送报文后事件
                                    Expr.calc(dtaParam.getEvtConvsvcEnd(), dtaInfo.getTpId(), 0);
                                }
                            }
                            retConnCode = "SUCCESS";
                            // 通讯不成功
                            int statusCode = response.getStatusLine().getStatusCode();
                            // Only statuses 200 to 202 are accepted. For example, 204 or 302 fail
                            // with 16023 even though the connection status is already SUCCESS.
                            if (statusCode < 200 || statusCode > 202) {
                                throw new BaseException("16023", new Object[] { dtaInfo.getDtaName(), url, statusCode });
                            }

                            // 接收报文
                            HttpEntity entity = response.getEntity();
                            byte[] responseData = null;
                            if (entity != null) {
                                responseData = EntityUtils.toByteArray(entity);
                            }

                            // The reply is decoded in the DTA encoding and re-encoded in the
                            // platform default charset. The pool holds platform-charset bytes, and
                            // the stored length counts those bytes.
                            String str = new String(responseData, dtaParam.getEncoding());
                            responseData = str.getBytes();

                            // The reply goes to the pool, its length to both the pool and the
                            // context, and the bytes to the Message body for later handlers.
                            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", responseData);
                            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", Integer.valueOf(responseData.length));
                            dtaInfo.setInPointOrPointFmtLength(responseData.length);
                            Message msg = (Message) output;
                            msg.setBody(responseData);

                            // Response headers are gathered into a map, so a repeated header name
                            // keeps only its last value, before being written to the pool by
                            // setToCompSDO.
                            HashMap<String, String> maps = new HashMap<String, String>();
                            Header[] headers = response.getAllHeaders();
                            for (Header header : headers) {
                                String key = header.getName();
                                String value = header.getValue();
                                maps.put(key, value);
                            }

                            new HttpHeaderOper().setToCompSDO(maps);

                            TrcLog.log("HttpsPickOutPointImpl.log", "通讯完成---" + new String(responseData));
                            TransLog.getInstance().info("接收报文结束");
                            // Logs the reply in direction 2 with the re-encoded bytes.
                            log.writeTranLog(2, dtaInfo.getDtaName(), dtaInfo.getSvcName(), svcName, url, 0, responseData,
                                    dtaParam.getProtocolType());
                        } catch (Exception e) {

                            // Any failure while sending or receiving marks the DRQ error number 3
                            // before it propagates.
                            dtaInfo.getDrqInfo().setDrqErrNo(3);
                            throw e;
                        }

                        // The service's after-call event runs only after a successful reply.
                        String evtAcallEnd = service.getEvtAcallEnd();
                        if (!StringTool.isNullOrEmpty(evtAcallEnd)) {
                            Expr.calc(evtAcallEnd, dtaInfo.getTpId(), 0);
                            TransLog.getInstance().info("目的DTA内部请求后事件，表达式[" + evtAcallEnd + "]");
                        }

                        retConnCode = "SUCCESS";
                        retAPPCode = "SUCCESS";
                    } catch (BaseException e) {
                        // 记录异步错误日志
                        new ErrLog().errlog("10000", new Object[] { e, e.getMessage() });
                        TransLog.getInstance().error(e.getMessage());
                        throw e;

                    } catch (Exception e) {

                        // 记录异步错误日志
                        new ErrLog().errlog("10000", new Object[] { e, e.getMessage() });
                        TransLog.getInstance().error(e.getMessage());
                        throw new BaseException("16018", e, new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
                    } catch (Throwable e) {

                        // 记录异步错误日志
                        new ErrLog().errlog("10000", new Object[] { e, e.getMessage() });
                        TransLog.getInstance().error(e.getMessage());
                        throw new BaseException("16018", e, new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
                    } finally {
                        // Reports the end to distAgent with both status values whenever the flags
                        // are on. It then aborts the request and closes the response and the
                        // client. A close failure is logged and thrown as 16018, and in Java that
                        // replaces any exception already leaving the try block.
                        TransLog.getInstance().info("调用方请求后处理开始");
                        if (admin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
                            IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
                            distAgent.requestSvrEnd(svcAddress, retConnCode, retAPPCode);
                        }
                        TransLog.getInstance().info("调用方请求后处理结束");
                        if (null != dtaInfo.getHttpClientMethod()) {
                            ((HttpRequestBase) dtaInfo.getHttpClientMethod()).abort();
                        }
                        try {
                            if (response != null) {
                                response.close();
                            }
                        } catch (IOException e) {

                            // 记录异步错误日志
                            new ErrLog().errlog("10000", new Object[] { e, e.getMessage() });
                            TransLog.getInstance().error(e.getMessage());
                            throw new BaseException("16018", e, new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
                        }
                        try {
                            ((CloseableHttpClient) dtaInfo.getHttpClient()).close();
                        } catch (IOException e) {

                            // 记录异步错误日志
                            new ErrLog().errlog("10000", new Object[] { e, e.getMessage() });
                            TransLog.getInstance().error(e.getMessage());
                            throw new BaseException("16018", e, new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
                        }
                    }

                } catch (BaseException e) {
                    DtaInfo.getInstance().getDrqInfo().setDrqErrNo(3);
                    throw e;
                } catch (Exception e) {
                    DtaInfo.getInstance().getDrqInfo().setDrqErrNo(3);
                    throw new BaseException("16024", e, new Object[] { HttpsPickOutPointImpl.this.dtaName, svcName });
                } finally {
                    // Clears the per-call URL, in-point name and combined-deployment flag so they
                    // do not carry over to later use of the same context.
                    DtaInfo.getInstance().setOutReqUrl("");
                    DtaInfo.getInstance().setInPointName("");
                    DtaInfo.getInstance().setDeployComb(false);
                }
                return null;
            }
        });
    }

    /**
     * Builds the TLS context from one file used as both keystore and truststore. Any failure is
     * rethrown as 11120 with the path and the cause's message.
     */
    public SSLContext initHttpsURLConnection(String password, String keyStorePath, String trustStorePath) {
        SSLContext sslContext = null;

        try {
            sslContext = getSSLContext(password, keyStorePath, trustStorePath);
        } catch (Exception e) {
            throw new BaseException("11120", e, new Object[] { keyStorePath, e.getMessage() });
        }

        return sslContext;
    }

    /**
     * Delegates to HttpClient's default hostname verifier, which checks the hostname against the
     * server certificate.
     */
    public class StarHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return SSLConnectionSocketFactory.getDefaultHostnameVerifier().verify(hostname, session);
        }

    }

    /**
     * 获取SSLContext
     */
    public static SSLContext getSSLContext(String password, String keyStorePath, String trustStorePath) {
        // One password opens both stores and the key entries. Key and trust managers use the
        // platform default algorithms, and a null SecureRandom lets the context pick its default
        // source.
        SSLContext ctx = null;
        try {
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore keyStore = getKeyStore(password, keyStorePath);
            keyManagerFactory.init(keyStore, password.toCharArray());

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore trustStore = getKeyStore(password, trustStorePath);
            trustManagerFactory.init(trustStore);

            ctx = SSLContext.getInstance("TLS");
            ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

        } catch (Exception e) {
            throw new BaseException("11120", e, new Object[] { keyStorePath, e.getMessage() });
        }
        return ctx;
    }

    /**
     * 获取密钥库
     * 
     * @param password
     *            密钥库密码
     * @return 密钥库
     */
    public static KeyStore getKeyStore(String password, String keyStorePath) {
        // Loads a JKS store from a file path. The stream is closed in finally, and a close failure
        // is only printed, so a store that loaded is still returned.
        FileInputStream is = null;
        KeyStore ks;
        try {
            ks = KeyStore.getInstance("JKS");

            is = new FileInputStream(keyStorePath);
            ks.load(is, password.toCharArray());

        } catch (Exception e) {
            throw new BaseException("11120", e, new Object[] { keyStorePath, e.getMessage() });
        }

        finally {

            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace(BaseLog.getExpOut());
                }
            }
        }

        return ks;
    }

    /**
     * Lifecycle hooks with no work. Among them only start acts, by delegating to BaseDTA.
     */
    public void init() {

    }

    public void down() {

    }

    /**
     * Must be called before process, since doHandlerStack uses the stack directly.
     */
    public void setStack(IHandlerStack stack) {
        this.stack = stack;
    }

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

    /**
     * Combined-deployment path. It runs format and conversion-begin events, then hands cloned
     * in-protocol and input-element data to the in-point bean named on the context. Fields of that
     * bean's reply are copied into the out-protocol and output elements. It always returns null,
     * and the results live in the pool.
     */
    @Override
    public List<CompSDO> callInPoint(List<CompSDO> sdoList) {
        DtaInfo dtaInfo = DtaInfo.getInstance();

        Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
        // Both output-format events run back to back here, with no format step between them.
        if (!StringTool.isNullOrEmpty(service.getEvtOfmtBegin())) {
            Expr.calc(service.getEvtOfmtBegin(), dtaInfo.getTpId(), 0);
        }
        if (!StringTool.isNullOrEmpty(service.getEvtOfmtEnd())) {
            Expr.calc(service.getEvtOfmtEnd(), dtaInfo.getTpId(), 0);
        }
        DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());

        // The conversion-begin event falls back from the service to the DTA parameter.
        String evtConvsvcBegin = service.getEvtConvsvcBegin();
        if (StringTool.isNullOrEmpty(evtConvsvcBegin)) {
            evtConvsvcBegin = dta.getDtaParm().getEvtConvsvcBegin();
        }
        if (!StringTool.isNullOrEmpty(evtConvsvcBegin)) {
            Expr.calc(evtConvsvcBegin, dtaInfo.getTpId(), 0);
        }

        DtaParam outParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();

        CompSDO iPrtcSdo = null;
        // iPrtcSdo stays null when no in-protocol format is set, but it is still added. The input
        // element is therefore always at index 1 of the list the in point receives.
        if (!StringTool.isNullOrEmpty(outParam.getiPrtcFmt())) {
            iPrtcSdo = EPOper.getCompSDO(dtaInfo.getTpId(), outParam.getiPrtcFmt()).objectClone();
            TrcLog.log("deployDataInfo.log", iPrtcSdo.toJSON());
        }
        sdoList.add(iPrtcSdo);

        CompSDO ielemSdo = EPOper.getCompSDO(dtaInfo.getTpId(), service.getiElem()).objectClone();
        TrcLog.log("deployDataInfo.log", ielemSdo.toJSON());
        sdoList.add(ielemSdo);

        // The in point is found as a bean named by the context's in-point name, and its
        // callInPoint does the processing.
        BaseDTA baseDTA = (BaseDTA) SpringUtil.getBean(dtaInfo.getInPointName());

        List<CompSDO> outSdoList = baseDTA.callInPoint(sdoList);
        // A null list or one with fewer than two entries ends here. No data is copied, and the
        // conversion-end event in the finally block below is skipped.
        if (null == outSdoList || outSdoList.size() < 2) {
            return null;
        }

        try {
            TransLog.getInstance().info("合并部署数据复制 Src:" + dtaInfo.getInPointName() + " Dest:" + dtaInfo.getDtaName());
            // Copies only fields that the out-protocol element also defines, cloning each and
            // skipping nulls. Index 0 is skipped when it is null or no out-protocol format is set.
            if (null != outSdoList.get(0) && !StringTool.isNullOrEmpty(outParam.getoPrtcFmt())) {
                Map<String, FieldSDO> rspoPrtcList = outSdoList.get(0).getItemList();
                CompSDO oPrtcSDO = EPOper.getCompSDO(dtaInfo.getTpId(), outParam.getoPrtcFmt());
                Map<String, DataElemItem> oPrtcItemMap = oPrtcSDO.getDataElement().getItemList();
                for (String name : rspoPrtcList.keySet()) {
                    if (oPrtcItemMap.containsKey(name) && null != rspoPrtcList.get(name))
                        oPrtcSDO.set(name, rspoPrtcList.get(name).objectClone());
                }
                TrcLog.log("deployDataInfo.log", oPrtcSDO.toJSON());
            }

            // A missing reply element at index 1 fails with 10000, naming the out point and the in
            // point.
            if (null == outSdoList.get(1)) {
                throw new BaseException("10000", new Object[] { "接出点[" + dtaInfo.getDtaName() + "]未收到接入点[" + dtaInfo.getInPointName() + "]的响应信息！" });
            }
            // 合并接出点出交易数据到部署环境输出数据
            if (StringTool.isNullOrEmpty(service.getoElem())) {
                throw new BaseException("10000", new Object[] { "接出点[" + dtaInfo.getDtaName() + "]未配置输出交易对象！" });
            }
            Map<String, FieldSDO> oElemMap = outSdoList.get(1).getItemList();
            CompSDO oElemSDO = EPOper.getCompSDO(dtaInfo.getTpId(), service.getoElem());
            Map<String, DataElemItem> oElemItemMap = oElemSDO.getDataElement().getItemList();
            // Same name-matching copy into the service's output element.
            for (String name : oElemMap.keySet()) {
                if (oElemItemMap.containsKey(name) && null != oElemMap.get(name))
                    oElemSDO.set(name, oElemMap.get(name).objectClone());
            }
            TrcLog.log("deployDataInfo.log", oElemSDO.toJSON());
        } catch (Exception e) {
            // 记录异步错误日志
            new ErrLog().errlog("10000", new Object[] { e, e.getMessage() });
            TransLog.getInstance().error(e.getMessage());
            throw new BaseException("10000", e, new Object[] { e.getMessage() });
        } finally {
            // The conversion-end event, from the service or else the DTA parameter, runs in
            // finally, so it also runs when copying fails.
            String evtConvsvcEnd = service.getEvtConvsvcEnd();
            if (StringTool.isNullOrEmpty(evtConvsvcEnd)) {
                evtConvsvcEnd = dta.getDtaParm().getEvtConvsvcEnd();
            }
            if (!StringTool.isNullOrEmpty(evtConvsvcEnd)) {
                Expr.calc(evtConvsvcEnd, dtaInfo.getTpId(), 0);
            }
        }

        return null;
    }

}
