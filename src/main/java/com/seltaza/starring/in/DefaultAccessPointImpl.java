/*
 * Implements an access point that accepts HTTP requests on its configured addresses and forwards
 * each one through a handler stack to a destination DTA or ALA flow. start seeds the idle instance
 * ids and calls listen, which builds one shared thread pool and one HttpServer per usable address;
 * stop tears both down. process checks the runtime state and runs the handler stack, whose target
 * action switches the DtaInfo and log context to the destination, makes the call, restores the
 * context and settles correction records. registSvcBat and registSvc publish this point's services
 * to the microservice registry through the distAgent bean. callInPoint runs the same processing
 * in-process for combined deployment, swapping the global DtaInfo and LOG_LIST while it runs.
 */
package com.seltaza.starring.in;

import com.seltaza.starring.bpm.IALAFlow;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.dta.AccessCallDtaFlow;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.filter.HttpFilter;
import com.seltaza.starring.dta.protocol.StarringHttpRejectedExecutionHandler;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.handlerstack.IHandlerStack;
import com.seltaza.starring.handlerstack.TargetAction;
import com.seltaza.starring.jdbc.DBExecuter;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.EpxLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.IPInfo;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.SvcAlias;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.spi.HttpServerProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 接入子系统实现类 
 */
@SuppressWarnings("unchecked")
public class DefaultAccessPointImpl extends BaseDTA implements IAccessPoint,IDTA {
    //ADTA流程处理桩类
    private IALAFlow alaFlowBean;

    /**
     * Handler stack that wraps every downstream call made by doHandlerStack; it must be set
     * through setStack before process runs.
     */
    private IHandlerStack stack;

    /**
     * One HttpServer per address that listen opened; it stays null before listen runs and is set
     * back to null when listen fails, which makes stop do nothing.
     */
    private HttpServer[] server;
    /**
     * Single executor shared by every HttpServer in the server array, so all addresses compete for
     * the same worker threads and queue.
     */
    private ThreadPoolExecutor threadPool;

    public IHandlerStack getStack() {
        return stack;
    }

    public void setStack(IHandlerStack stack) {
        this.stack = stack;
    }
    
    /**
     * 微服务框架URL拼接格式
     * "http://%s:%s/%s/%s/%s"
     */
    private static final String URL = "http://%s:%s/%s/%s/%s";

    /**
     * 接入子系统实现的对外接口
     */
    public byte[] process(Message message) {
        byte[] resultData = null;

        // The message name is the access point name and is used as the key into the runtime DTA
        // table.
        String inPointName = message.getName();
        Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
        DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(inPointName);
        // A point that is not registered in the runtime pool, or is marked stopped, rejects the
        // message with error 16017 before any handler or data pool work is done.
        if (dtaRunInfo == null || dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_STOP) {
            throw new BaseException("16017", new Object[] {inPointName});
        }
        
        init();
        // The value returned by the handler stack is ignored; the call's results reach the caller
        // through the data pool.
        doHandlerStack(message);

        // Combined deployment (set by callInPoint) skips this step, so in-process calls never copy
        // the message body into the format area.
        if ((message.getBody() != null)
            && !DtaInfo.getInstance().isDeployComb()) {
            // 将返回报文放入数据池
            EPOper.put(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", message.getBody());
            // The body must be a byte array here; any other non-null body type fails this cast
            // with a ClassCastException after the downstream call has already run.
            EPOper.put(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH",
                ((byte[]) message.getBody()).length);
        }

        return resultData;
    }
    
    /**
     * The caller's log context is saved, the downstream call runs with a fresh one, and then the
     * saved context is put back. The LOG_LIST, log buffer and DTA name are put back even if it
     * throws; the rest of that restore only happens when the call returns normally.
     */
    private Object doHandlerStack(Message message){
        // The anonymous TargetAction is the innermost step of the handler stack; its execute
        // always returns null, and its outer finally makes sure correction handling runs even when
        // the call throws.
        return this.stack.doStack(message, new TargetAction(){
            public Object execute(Object current){
                try {
                    DtaInfo dtaInfo = DtaInfo.getInstance();
                    String dtaName  = dtaInfo.getDtaName();
                    // Parameters come from the configuration of the current (source) DTA, read
                    // before the DtaInfo name is switched to the destination below.
                    DtaParam dtaParam = ((DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
                    
                    // 执行DTA调用开始事件
                    String evtAcallBegin = dtaParam.getEvtAcallBegin();
                    if (!StringTool.isNullOrEmpty(evtAcallBegin)) {
                        // The call-begin event expression is evaluated against the current
                        // transaction's data pool only when one is configured.
                        Expr.calc(evtAcallBegin, dtaInfo.getTpId(), 0);
                    }
                    
                    // Logs the exchange before the call, with the source as this DTA and the
                    // destination as the request's target DTA; the pool size and JSON are passed
                    // twice because the same pool serves both sides.
                    EpxLog epxLog = new EpxLog();
                    epxLog.writeEpxLog(dtaInfo.getTpId(), dtaInfo.getTpId(), dtaInfo.getSvcName(), dtaInfo.getSvcName(),
                        DataPoolManager.getEpById(dtaInfo.getTpId()).size(), DataPoolManager.getEpById(dtaInfo.getTpId()).size(),
                        EPOper.epToJSON(dtaInfo.getTpId(), "UTF-8"), EPOper.epToJSON(dtaInfo.getTpId(), "UTF-8"), 
                        dtaName, dtaInfo.getDrqInfo().getdDtaName());
                    
                    LogParam inLogParam = dtaInfo.getAdapterLogParam();
                    // From here until the inner finally, DtaInfo reports the destination DTA's
                    // name, so everything logged during the call is attributed to the destination.
                    dtaInfo.setDtaName(dtaInfo.getDrqInfo().getdDtaName());
                    String svcName = dtaInfo.getSvcName();
                    String logstpno = dtaInfo.getParentLogStepNo();
                    int stepNo =  dtaInfo.getLogStepNo();
                    // The destination's log step is the parent prefix followed by the current step
                    // and a dot, for example parent "1.2." with step 3 gives "1.2.3.".
                    dtaInfo.getDrqInfo().setLogStep(logstpno + stepNo + ".");
                    // The caller's LOG_LIST queue and log buffer are kept in locals and replaced
                    // with empty ones so the downstream call writes into its own log context.
                    LinkedBlockingQueue<String[]> logList = (LinkedBlockingQueue<String[]>)GVarContainer.getVar("LOG_LIST");
                    StringBuffer sbuf = dtaInfo.getLogBuffer();
                    dtaInfo.setLogBuffer(new StringBuffer());
                    GVarContainer.setVar("LOG_LIST", new LinkedBlockingQueue<String[]>());
                    try {
                    //此处是为了接入当请求的附件复制到响应的
                    boolean reqIsFile = dtaInfo.reqIsFile();
                    // When the request carried files, their names are read from the first
                    // __GDTA_FORMAT entry and copied from this DTA's transfile directory to the
                    // destination DTA's transfile directory.
                    if(reqIsFile){
                        ArrayList<Object> list = new ArrayList<Object>();  
                        // This assumes __GDTA_FORMAT has at least one entry; if the file-name
                        // field is absent the list stays empty and FileCopy receives a zero-length
                        // name array.
                        ArrayList<CompSDO> sdo = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
                        FieldSDO fieldSDO = sdo.get(0).get("__GDTA_FILENAME");
                        if(fieldSDO != null){
                            list = fieldSDO.get();
                        }
                        String[]  tempFileName =new String[list.size()];
                        int i=0;
                        Iterator<Object> its = list.iterator();
                        while(its.hasNext()){
                            // Each file name entry must be a String; any other element type fails
                            // this cast.
                            String name =  (String) its.next();
                            tempFileName[i]=name;
                            i++;
                        }
                        String srcPath = SysDef.WORK_DIR + SysDef.FILE_SP +"file" + SysDef.FILE_SP +"transfile" + SysDef.FILE_SP  + dtaName;
                        String sdtPath = SysDef.WORK_DIR + SysDef.FILE_SP +"file" + SysDef.FILE_SP +"transfile" + SysDef.FILE_SP  + dtaInfo.getDrqInfo().getdDtaName();
                        FileTool.FileCopy(srcPath, sdtPath, tempFileName);
                    }
                    // Destination type 1 means a DTA and goes through AccessCallDtaFlow with the
                    // destination service name; any other type goes to the ALA flow bean, which
                    // receives the current service name instead.
                    if (dtaInfo.getDrqInfo().getDstType() == 1) {
                        AccessCallDtaFlow dtaflow = new AccessCallDtaFlow();
                        dtaflow.call(dtaInfo.getDrqInfo().getdDtaName(), dtaInfo.getDrqInfo().getDsvcName());
                    }else{
                        // Non-serial requests use remoteCall and serial ones use serialCall; the
                        // choice comes only from DtaInfo.isSerial.
                        if (!dtaInfo.isSerial()) {
                            // 内部DTA隐藏入口--》ADTA(异步调用)
                            alaFlowBean.remoteCall(dtaInfo.getDrqInfo().getdDtaName(), dtaInfo.getSvcName());
                        }else{
                            alaFlowBean.serialCall(dtaInfo.getDrqInfo().getdDtaName(), dtaInfo.getSvcName());
                        }
                    }
                    } finally {
                    // Put back even when the call throws, so the caller's log queue, buffer and
                    // DTA name are never left pointing at the destination's.
                    GVarContainer.setVar("LOG_LIST",logList);
                    dtaInfo.setLogBuffer(sbuf);
                    dtaInfo.setDtaName(dtaName);
                    }
                    // These restores run only after a normal return; the saved step numbers undo
                    // any change the downstream call made to the counters.
                    dtaInfo.setParentLogStepNo(logstpno);
                    dtaInfo.setLogStepNo(stepNo);
                    dtaInfo.setDtaType(3);
                    dtaInfo.setLogpath(null);
                    // The original service name is written back into the format area because the
                    // downstream call may have overwritten __GDTA_SVCNAME.
                    EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
                    dtaInfo.setAdapterLogParam(inLogParam);
                    // Second exchange log for the return leg, with source and destination swapped
                    // compared with the first one.
                    EpxLog epxLog2 = new EpxLog();
                    epxLog2.writeEpxLog(dtaInfo.getTpId(), dtaInfo.getTpId(), dtaInfo.getSvcName(), dtaInfo.getSvcName(),
                        DataPoolManager.getEpById(dtaInfo.getTpId()).size(), DataPoolManager.getEpById(dtaInfo.getTpId()).size(),
                        EPOper.epToJSON(dtaInfo.getTpId(), "UTF-8"), EPOper.epToJSON(dtaInfo.getTpId(), "UTF-8"), 
                        dtaInfo.getDrqInfo().getdDtaName(), dtaName);
                    dtaInfo.getDrqInfo();
                    // 执行DTA返回结束事件
                    String evtReturnEnd = dtaParam.getEvtReturnEnd();
                    // The return-end event runs last, after the context has been restored, so it
                    // evaluates against the caller's view of the data pool.
                    if (!StringTool.isNullOrEmpty(evtReturnEnd)) {
                        Expr.calc(evtReturnEnd, dtaInfo.getTpId(), 0);
                    }
                } finally {
                    //判断是冲正标志进行冲正
                    updateCorrection(DtaInfo.getInstance().getDrqInfo());
                }
                return null;
            }
                // Settles the automatic correction rows for this transaction's sequence number;
                // the RevFlag on DtaInfo is true only while this method runs, and the finally
                // clears it even on the null early return.
                private void updateCorrection(DrqMsgInfo rspDrq){
                    DtaInfo.getInstance().setRevFlag(true);
                    try {
                        if(rspDrq == null){
                            return;
                        }
                        // Writes the request's correction flag and error number to correction.log
                        // before deciding what to do.
                        TrcLog.log("correction.log", "rspDrq.isRevFlag()--"+ rspDrq.isRevFlag()+ "rspDrq.getDrqErrNo()----" +  rspDrq.getDrqErrNo());
                        if(rspDrq.isRevFlag()){
                            DBExecuter executer = DBExecuter.getInstance();
                            // Error number 0 means the call succeeded, so the pending correction
                            // is no longer needed and its rows are removed.
                            if(rspDrq.getDrqErrNo()==0){
                                // t_auto_data is deleted first because its subquery finds the rows
                                // through t_auto_rev; deleting t_auto_rev first would leave that
                                // subquery matching nothing.
                                String deleteData = "delete from t_auto_data where thd_seq_no in (select thd_seq_no from t_auto_rev where seq_no = ?)";
                                executer.execute(deleteData, new String[]{DtaInfo.getInstance().getSeqNo()});
                                String deleteRev = "delete from t_auto_rev where seq_no = ?";
                                executer.execute(deleteRev, new String[]{DtaInfo.getInstance().getSeqNo()});
                                TrcLog.log("rev.log", "删除冲正流水");
                            }else{
                                // On any non-zero error the correction row is kept and its status
                                // set to "0", logged as waiting for correction.
                                String updateAR_WAIT =   "UPDATE t_auto_rev SET rev_stat = ? WHERE seq_no = ?";
                                executer.execute(updateAR_WAIT, new String[]{"0",DtaInfo.getInstance().getSeqNo()});
                                TrcLog.log("rev.log", "更新为待冲正");
                            }
                        }
                    } catch (Exception e) {
                        // Database failures are printed to the exception log and swallowed, so
                        // correction problems never replace the outcome of the call itself.
                        e.printStackTrace(BaseLog.getExpOut());
                    }finally{
                        DtaInfo.getInstance().setRevFlag(false);
                    }
                }
        }); 
    }

    public String getServiceCode(Message message) {
        return null;
    }

    /**
     * No per-message setup is needed; process still calls this before running the handler stack.
     */
    public void init() {
    	
    }

    /**
     * Releases the per-transaction resources after a message: the data pool id goes back to the
     * pool, then error registrations and global variables are cleared.
     */
    public void down() {
        // 数据池还池
        DataPoolManager.restoreEpId(DtaInfo.getInstance().getTpId());
        // 清除错误注册信息
        BaseException.clearErrRegInfo();
        // 释放全局变量
        GVarContainer.clearVar();
    }

    public void setAlaFlowBean(IALAFlow alaFlowBean) {
        this.alaFlowBean = alaFlowBean;
    }

    public void start() {
        // The base start runs first; the runtime entry for this name must already exist, otherwise
        // the next lookup leaves dtaRunInfo null.
        super.start();
        Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
        DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(this.dtaName);
        dtaRunInfo.clearIdleDtaInstID();

        // Idle instance ids are numbered from 1 to num inclusive, so with num 3 the idle set
        // becomes 1, 2 and 3; earlier ids are cleared first so a restart does not duplicate them.
        for (int i = 1; i <= this.num; i++) {
            dtaRunInfo.addIdleDtaInstID((long) i);
        }
        // Listening starts only after the idle ids are in place.
        listen();
    }

    public void stop() {
        if (this.server != null) {
            // Each server is stopped with no delay before the shared pool is shut down, so no
            // server keeps handing work to a pool that is closing.
            for (HttpServer ser : this.server)
                ser.stop(0);
            threadPool.shutdown();
        }
    }

    public void restart() {
    }

    /**
     * 在接入点参数的每个监听地址(端口不为-1)上开启HTTP服务，URL /HttpServer/接入点名/服务码 的请求交给ServiceHttpHandler
     */
    public void listen() {
        String ip = null;
        int port = 0;
        int workQueueSize = 0;
        List<IPInfo> al = new ArrayList<IPInfo>();
        // Addresses whose port is -1 are skipped, and the queue capacity is the sum of maxConn
        // over the remaining ones, for example 50 and 30 give 80.
        for (IPInfo info : this.addressList) {
            if (info.getPort() != -1) {
                al.add(info);
                workQueueSize += info.getMaxConn();
            }
        }
        // With no usable capacity the queue falls back to (minNum + maxNum) / 2, for example 10
        // and 50 give 30; ArrayBlockingQueue needs a positive capacity, so this result must be at
        // least 1. Idle threads above minNum end after 100 seconds, and overflow goes to
        // StarringHttpRejectedExecutionHandler.
        threadPool = new ThreadPoolExecutor(minNum, maxNum, 100, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(workQueueSize != 0 ? workQueueSize : (minNum + maxNum) / 2),
                Executors.defaultThreadFactory(), new StarringHttpRejectedExecutionHandler());
        // The array is sized before any server starts, so slots for addresses not yet reached stay
        // null if a later bind fails.
        this.server = new HttpServer[al.size()];
        try {
            int i = 0;
            for (IPInfo info : al) {
                ip = info.getIpAddr();
                port = info.getPort();
                // The address's maxConn is passed as the socket backlog of that server.
                HttpServer serverTemp = HttpServerProvider.provider().createHttpServer(new InetSocketAddress(ip, port), info.getMaxConn());
                // Only paths under /HttpServer/ followed by this point's name reach the handler;
                // HttpFilter is attached to that context so it sees each of its requests.
                HttpContext context = serverTemp.createContext("/HttpServer/" + dtaName, new ServiceHttpHandler());
                context.getFilters().add(new HttpFilter(this.dtaName));
                serverTemp.setExecutor(threadPool);
                // 启动监听服务
                serverTemp.start();
                this.server[i++] = serverTemp;
                System.out.println("接入点-----" + dtaName + "----启动成功!监听地址为--" + ip + ":" + port);
            }
        } catch (IOException e) {
            // On a bind or start failure, ip and port still hold the address that failed and are
            // reported with error 11229.
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("11229", new Object[] {this.dtaName, ip, port});
            // Servers that already started are stopped and null slots are skipped, then the pool
            // is shut down and the server array cleared before the error is rethrown.
            for (HttpServer ser : this.server)
                if (ser != null)
                    ser.stop(0);
            threadPool.shutdown();
            this.server = null;
            throw new BaseException("11229", e, new Object[] {this.dtaName, ip, port});
        }
    }
    
    // 批量注册服务
    public void registSvcBat(){
    	DtaParam dtaParam = ((DTA)PoolOperate.getResData(PoolOperate.DTA, this.dtaName)).getDtaParm();
        // Runs only when the microservice framework is on and this point's parameters ask for
        // registration; the registration expression is evaluated first against the current data
        // pool.
        DtaParm dtaConf = admin.getDtaParmMap().get(this.dtaName);
        // 启用“微服务框架”
        if (admin.isMicroSvcFrame() && dtaConf.isRegSvrFlag()) {
            // 只有微服务框架启用时服务才进行注册
            String regSvrExpr = dtaConf.getRegSvrExpr();
            if (!StringTool.isNullOrEmpty(regSvrExpr)) {
                DtaInfo dtaInfo = DtaInfo.getInstance();
                Expr.calc(regSvrExpr, dtaInfo.getTpId(), 0);
            }

            HashMap<String, Object> reqMap = new HashMap<String, Object>();
            List<Map> svcList = new ArrayList<Map>();
            boolean flag = false;

            // 查找该dta入口挂载那些dta,dta里面存在对应的服务,ala存在对应的业务逻辑，注册到微服务框架
			Map<String, String> extCodeBySvcCode = new HashMap<String, String>();
			// Reverse map from service logic code to alias key, so a service can be published
			// under its alias; if two aliases point at the same logic, the last one iterated wins.
			for (String extCode : dtaParam.getSvcAilasMap().keySet()) {
				String svcCode = dtaParam.getSvcAilasMap().get(extCode).getSvcLogic();
				extCodeBySvcCode.put(svcCode, extCode);
			}
            
            // Services of each linked DTA are published under their alias when one exists,
            // otherwise as DTA name dot service name, for example "D1.query".
            for (String dtaName : dtaParam.getDtaNexusList()) {
                Map<String, Service> svcInfoMap = ((DTA)PoolOperate.getResData(PoolOperate.DTA, dtaName)).getSrvHashMap();
                for (String svcName : svcInfoMap.keySet()) {  
                	Map<String, Object> svcMap = new HashMap<String, Object>();
                    Service service = svcInfoMap.get(svcName);
                    String extSvrName  = extCodeBySvcCode.get(service.getName());
                    if (extSvrName != null && !extSvrName.equals("")) {
                    	svcMap.put("SvrName", extSvrName);
                    }else{
                    	svcMap.put("SvrName", dtaName + "." + service.getName());
                    }
                    svcMap.put("Name", service.getSvcDesc());
                    svcMap.put("Version", dtaConf.getVersion());
                    svcList.add(svcMap);
                    flag = true;
                }
            }

            // Services of each linked ALA are published under their alias when one exists,
            // otherwise under the bare logic name without an ALA prefix.
            for (String alaName : dtaParam.getAlaNexusList()) {
                ConcurrentHashMap<String, SvcLogic> svcInfoMap = ((ALA)PoolOperate.getResData(PoolOperate.ALA, alaName)).getSvcLogicHashMap();
                for (String svcName : svcInfoMap.keySet()) {
                	Map<String, Object> svcMap = new HashMap<String, Object>();
                    SvcLogic svcInfo = svcInfoMap.get(svcName);
                    String extSvrName  = extCodeBySvcCode.get(svcInfo.getName());
                    if (extSvrName != null && !extSvrName.equals("")) {
                    	svcMap.put("SvrName", extSvrName);
                    }else{
                    	svcMap.put("SvrName", svcInfo.getName());
                    }
                    svcMap.put("Name", svcInfo.getDesc());
                    svcMap.put("Version", dtaConf.getVersion());
                    svcList.add(svcMap);
                    flag = true;
                }
            }
            reqMap.put("Services", svcList);
         
            RuntimePool runPool = RuntimePool.getInstance();
            // Nothing is sent to the registry when no linked DTA or ALA contributed a service.
            if (flag) {
            	reqMap.put("SvrGroup",this.dtaName);
            	reqMap.put("ProtocolType",  "COM_HTTP");
            	HashMap<String, Object> com_http = new HashMap<String, Object>();
				com_http.put("QueryStr", "");
				// Short-connection points advertise IfKeepAlive N and every other connection type
				// advertises Y.
				com_http.put("IfKeepAlive", dtaParam.getCnctType() == SystemParameter.DTAPARM_CNCTTYPE_SHORT ? "N" : "Y");
                String mchIP = runPool.getMchParm().getMchIP();
                String mchPort = runPool.getMchParm().getMchPort();
				com_http.put("HostName", mchIP);
				com_http.put("Port", mchPort);
				String url = String.format(URL, mchIP, mchPort, runPool.getMchParm().getWebProName(),
						"HttpServer", this.dtaName);
				// In batch mode RegAddSvcName is only passed to the registry as a flag, while
				// registSvc appends the service name to the URL itself.
				if(dtaConf.isRegAddSvcName()){
					reqMap.put("RegAddSvcName", true);
				}
				com_http.put("URL", url);
				reqMap.put("COM_HTTP", com_http);
                IDistAgent distAgent =  (IDistAgent)SpringUtil.getBean("distAgent");
                boolean result = distAgent.regMultiSvrAddr(reqMap, this.dtaName);
                // A failed batch registration is logged to the error and transaction logs and does
                // not stop the caller.
                if(!result){
                	new ErrLog().errlog("10000", new Object[]{"向微服务框架注册DTA[" + this.dtaName  +  "失败!"});
                    TransLog.getInstance().error("向微服务框架注册DTA[" + this.dtaName  +  "失败!");
                }
            }
        }
    }
    
    
    //注册自己的服务,每个DTA入口需要注册绑定的DTA或ALA服务
    public void registSvc(String svcName) {
    	// Missing point or service names are logged and the method returns without registering
    	// anything.
    	if (this.dtaName == null || this.dtaName.equals("")) {
    		new ErrLog().errlog("10000", new Object[]{"向微服务框架注册服务时  DtaName 不能为空!"});
    		TransLog.getInstance().error("向微服务框架注册服务时  DtaName 不能为空!");
    		return;
    	}
    	if (svcName == null || svcName.equals("")) {
    		new ErrLog().errlog("10000", new Object[]{"向微服务框架注册服务时  SvrName 不能为空!"});
    		TransLog.getInstance().error("向微服务框架注册服务时  SvrName 不能为空!");
    		return;
    	}
    	// The admin parameters are loaded from the parameter pool when they have not been set yet.
    	if(admin == null){
    		admin = PoolOperate.getParmPool().getEsadmin();
    	}
        DtaParm dtaConf = admin.getDtaParmMap().get(this.dtaName);
        DtaParam dtaParam = ((DTA)PoolOperate.getResData(PoolOperate.DTA, this.dtaName)).getDtaParm();
        if (admin.isMicroSvcFrame() && dtaConf.isRegSvrFlag()) {
            // 只有微服务框架启用时服务才进行注册
            String regSvrExpr = dtaConf.getRegSvrExpr();
            if (!StringTool.isNullOrEmpty(regSvrExpr)) {
                DtaInfo dtaInfo = DtaInfo.getInstance();
                Expr.calc(regSvrExpr, dtaInfo.getTpId(), 0);
            }
            // 获取服务的名字
            boolean include = false;
            String svcDesc = null;
            // A name found in the alias table resolves through the alias: type 1 looks up a DTA
            // and type 2 an ALA, both by the alias's getAlaName, and the description comes from
            // the aliased service logic.
            if (dtaParam.getSvcAilasMap() != null && dtaParam.getSvcAilasMap().containsKey(svcName)) {
            	SvcAlias svcAli = dtaParam.getSvcAilasMap().get(svcName);
            	// 服务别名配置 目的方为dta
	            if(svcAli.getDstType() == 1){
	            	Map<String,DTA> mapDta = (Map<String,DTA>) PoolOperate.getResPool(PoolOperate.DTA);
	            	Map<String,Service> dtaSvcMap =  mapDta.get(svcAli.getAlaName()).getSrvHashMap();
	            	// An alias pointing at a service its target does not contain is logged and
	            	// registration stops; an alias of any other type leaves the description null.
	            	if (!dtaSvcMap.containsKey(svcAli.getSvcLogic())) {
		        		new ErrLog().errlog("10000", new Object[]{"向微服务框架注册服务时DTA[" + this.dtaName + "]下不存在服务[" + svcName +"]!"});
		        		TransLog.getInstance().error("向微服务框架注册服务时DTA[" + this.dtaName + "]下不存在服务[" + svcName +"]!");
			    		return;
		        	}
	            	svcDesc = dtaSvcMap.get(svcAli.getSvcLogic()).getSvcDesc();
	            }
	            // 服务别名配置 目的方为ala
	            if(svcAli.getDstType() == 2){
	           		Map<String,ALA> alaMap= (Map<String,ALA>) PoolOperate.getResPool(PoolOperate.ALA);
	            	Map<String,SvcLogic> dtaSvcMap = alaMap.get(svcAli.getAlaName()).getSvcLogicHashMap();
	            	if (!dtaSvcMap.containsKey(svcAli.getSvcLogic())) {
			        	new ErrLog().errlog("10000", new Object[]{"向微服务框架注册服务时DTA[" + this.dtaName + "]下不存在服务[" + svcName +"]!"});
			        	TransLog.getInstance().error("向微服务框架注册服务时DTA[" + this.dtaName + "]下不存在服务[" + svcName +"]!");
			    		return;
	            	}
	            	svcDesc = dtaSvcMap.get(svcAli.getSvcLogic()).getDesc();
	            }
	        // 配置中服务别名中找不到该服务,表明注册的服务为dta或ala下的服务    
            } else {
            	// 服务名没有自带ala或者dta id
            	if (svcName.indexOf(".") == -1) {
            		// A plain name is searched in the linked ALAs in list order, and the first ALA
            		// containing it supplies the description.
            		for (String alaName : dtaParam.getAlaNexusList()) {
            			ConcurrentHashMap<String, SvcLogic> svcInfoMap = ((ALA)PoolOperate.getResData(PoolOperate.ALA, alaName)).getSvcLogicHashMap();
            			// 服务在某个ala中存在
            			if (svcInfoMap.containsKey(svcName)) {
            				svcDesc = svcInfoMap.get(svcName).getDesc();
            				include = true;
            				break;
            			}
            		}
            		// 该服务再所有的ala中不存在
            		if (!include) {
		            	new ErrLog().errlog("10000", new Object[]{"向微服务框架注册服务时DTA[" + this.dtaName + "]下不存在服务[" + svcName +"]!"});
		            	TransLog.getInstance().error("向微服务框架注册服务时DTA[" + this.dtaName + "]下不存在服务[" + svcName +"]!");
			    		return;
            		}
            	// 服务名字自己带ala或者dta id
            	} else {
            		// A dotted name is split at the first dot into DTA and service, so "D1.query"
            		// gives DTA D1 and service query, and "D1.a.b" gives D1 and "a.b".
            		String dtaName = svcName.substring(0, svcName.indexOf("."));
            		String dtaSvcName =  svcName.substring(svcName.indexOf(".") + 1);
            		Map<String,DTA> mapDta = (Map<String,DTA>) PoolOperate.getResPool(PoolOperate.DTA);
	            	DTA svcDta = mapDta.get(dtaName);
	            	// An unknown DTA and an unknown service are both reported as a missing
	            	// service.
	            	Map<String,Service> dtaSvcMap = svcDta == null ? null : svcDta.getSrvHashMap();
	            	// dta或者ala下不存在该服务
	            	if (dtaSvcMap == null || !dtaSvcMap.containsKey(dtaSvcName)) {
	            		new ErrLog().errlog("10000", new Object[]{"向微服务框架注册服务时DTA[" + this.dtaName + "]下不存在服务[" + svcName +"]!"});
	            		TransLog.getInstance().error("向微服务框架注册服务时DTA[" + this.dtaName + "]下不存在服务[" + svcName +"]!");
	            		return;
	            	}
            		svcDesc = dtaSvcMap.get(dtaSvcName).getSvcDesc();
            	}
            }
            
            // 需要返回前端调用方使用的服务名称
            // 如果在别名表中找到服务将返回别名表中的服务
            // 如果在别名中找不到，任务其实名字！
			Map<String, String> extCodeBySvcCode = new HashMap<String, String>();
			// Same reverse map as in registSvcBat, but guarded against a missing alias table.
			if (dtaParam.getSvcAilasMap() != null) {
				for (String extCode : dtaParam.getSvcAilasMap().keySet()) {
					String svcCode = dtaParam.getSvcAilasMap().get(extCode).getSvcLogic();
					extCodeBySvcCode.put(svcCode, extCode);
				}
	        }
			
            HashMap<String, Object> reqMap = new HashMap<String, Object>();
            HashMap<String, Object> com_http = new HashMap<String, Object>();
            // The published name is the alias whose logic code equals the given name, and
            // otherwise the name as given.
            String extSvrName  = extCodeBySvcCode.get(svcName);
            if(extSvrName != null && !extSvrName.equals("")){
            	reqMap.put("SvrName", extSvrName);
            }else{
            	 reqMap.put("SvrName", svcName);
            }
           
            reqMap.put("Name", svcDesc);
            reqMap.put("Version", dtaConf.getVersion());
            reqMap.put("SvrGroup",this.dtaName);
            reqMap.put("ProtocolType",  "COM_HTTP");
			com_http.put("QueryStr", "");
			com_http.put("IfKeepAlive", dtaParam.getCnctType() == SystemParameter.DTAPARM_CNCTTYPE_SHORT ? "N" : "Y");
			RuntimePool runPool = RuntimePool.getInstance();
            String mchIP = runPool.getMchParm().getMchIP();
            String mchPort = runPool.getMchParm().getMchPort();
			com_http.put("HostName", mchIP);
			com_http.put("Port", mchPort);
            
            String url = String.format(URL,mchIP,mchPort,
                                       runPool.getMchParm().getWebProName(),
                                       "HttpServer",
                                       this.dtaName);
            // With RegAddSvcName set, the published name is appended to the URL, for example
            // .../HttpServer/IN1/QRY.
            if(dtaConf.isRegAddSvcName()){
	            url = url + "/" + reqMap.get("SvrName");
	        }
			com_http.put("URL", url);
			 reqMap.put("COM_HTTP", com_http);
            IDistAgent distAgent =  (IDistAgent)SpringUtil.getBean("distAgent");
            boolean result = distAgent.regSvrAddr(reqMap, this.dtaName, svcName);
            // A failed registration is logged to the error and transaction logs and is not
            // rethrown.
            if (!result) {
            	new ErrLog().errlog("10000", new Object[]{"向微服务框架注册服务[" + svcName +  "]失败!"});
            	TransLog.getInstance().error("向微服务框架注册服务[" + svcName +  "]失败!");
            }
        }
    }
    
    public List<CompSDO> callInPoint(List<CompSDO> sdoList) {
        // The caller's DtaInfo and LOG_LIST are saved here and put back in the finally, so the
        // in-process call runs with its own DtaInfo and log queue.
        DtaInfo dtaInfobak = DtaInfo.getInstance();
        LinkedBlockingQueue<String[]> logList = (LinkedBlockingQueue<String[]>)GVarContainer.getVar("LOG_LIST");
        GVarContainer.setVar("LOG_LIST", new LinkedBlockingQueue<String[]>());
        DtaInfo dtaInfo = new DtaInfo();
        GVarContainer.setVar("Dta_Run_Info", dtaInfo);
        // 设置目的简称
        dtaInfo.setDtaName(dtaName);
        // The new DtaInfo inherits the caller's sequence number and log step counters; deployComb
        // true stops process from copying a response body into the data pool.
        dtaInfo.setSeqNo(dtaInfobak.getSeqNo());
        dtaInfo.setDeployComb(true);
        dtaInfo.setParentLogStepNo(dtaInfobak.getParentLogStepNo());
        dtaInfo.setLogStepNo(dtaInfobak.getLogStepNo());
        DtaInstInfo dtaInstInfo = null;
        List<CompSDO> rspList = new ArrayList<CompSDO>();
        try {
            // Acquires an instance of this point; it is released in the finally only when
            // acquisition returned one.
            dtaInstInfo = this.initAccessPointService();
            TransLog.getInstance().info("合并部署请求方[" + dtaInfobak.getDtaName() + "]，目的方[" + dtaName + "]");
            // The request SDO list travels in the message, and the name is this point's, so
            // process applies the same stopped-point check as for HTTP requests.
            process(new Message(this.dtaName, null, sdoList, null));
            DtaParam inParam = ((DTA)PoolOperate.getResData(PoolOperate.DTA,
            		dtaName)).getDtaParm();
            // 执行服务别名转换开始事件
            if (!StringTool.isNullOrEmpty(inParam.getEvtConvsvcBegin())) {
                Expr.calc(inParam.getEvtConvsvcBegin(), dtaInfo.getTpId(), 0);
            }
            CompSDO rspoPrtc=null;
            // Slot 0 of the response is an objectClone of the output protocol format, or null when
            // none is configured; the null is still added so the output element always sits in
            // slot 1.
            if(!StringTool.isNullOrEmpty(inParam.getoPrtcFmt())){
               rspoPrtc = EPOper.getCompSDO(dtaInfo.getTpId(), inParam.getoPrtcFmt()).objectClone();
               TrcLog.log("deployDataInfo.log", null==rspoPrtc?"":rspoPrtc.toJSON());
            }
            rspList.add(rspoPrtc);
            // Slot 1 is an objectClone of the output element named in the new DtaInfo.
            CompSDO rspoElem = EPOper.getCompSDO(dtaInfo.getTpId(), dtaInfo.getOutElemName()).objectClone();
            rspList.add(rspoElem);
            TrcLog.log("deployDataInfo.log", rspoElem.toJSON());
            // 执行服务别名转换结束事件
            if (!StringTool.isNullOrEmpty(inParam.getEvtConvsvcEnd())) {
                Expr.calc(inParam.getEvtConvsvcEnd(), dtaInfo.getTpId(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
        } finally {
            try {
                // Logs gathered by the in-process call are written to file before the caller's
                // LOG_LIST is restored.
                new BaseLog().writeLogToFile();
            } catch (Exception e) {
                e.printStackTrace(BaseLog.getExpOut());
            }
            try {
                if (dtaInstInfo != null) {
                    this.releaseDtaInstInfo(1, dtaInstInfo);
                }
            } catch (Exception e) {
                e.printStackTrace(BaseLog.getExpOut());
            }
            // The step counters advanced by the in-process call are copied back into the caller's
            // DtaInfo before it is reinstalled.
            dtaInfobak.setParentLogStepNo(dtaInfo.getParentLogStepNo());
            dtaInfobak.setLogStepNo(dtaInfo.getLogStepNo());
            GVarContainer.setVar("LOG_LIST",logList);
            GVarContainer.setVar("Dta_Run_Info", dtaInfobak);
        }
        return rspList;
    }
}
