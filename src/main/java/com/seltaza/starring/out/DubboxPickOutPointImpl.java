/*
 * Outbound point that serves a service call through a local Spring bean named after the service.
 * It decodes the request bytes as JSON into the parameter type of the bean's execute method,
 * invokes that method by reflection and writes the JSON-encoded reply back as the message body.
 * process borrows an idle instance of the named point and puts a fresh DtaInfo into the
 * thread-global slot for the call. It runs the handler stack through doHandlerStack, then copies
 * error and reversal state back to the caller's record. Finally it returns the instance and
 * restores the caller's DtaInfo and type. setStack must be called before process.
 */
package com.seltaza.starring.out;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.handlerstack.IHandlerStack;
import com.seltaza.starring.handlerstack.TargetAction;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ExtCmLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.point.IPickOutPoint;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class DubboxPickOutPointImpl extends BaseDTA implements IPickOutPoint, IDTA {

    /**
     * Stack run by doHandlerStack; it is only assigned through setStack, so it must be set before
     * any call to process.
     */
    private IHandlerStack stack;

    private int type = 1;

    /**
     * 请自定义service处理
     *
     * @param svcname 服务名
     * @param srcData 入参-字节数组
     */
    public byte[] service(String svcname, byte[] srcData) {
        //此处实现DUBBO服务实现
        return null;
    }

    /* (non-Javadoc)
     * @see com.seltaza.starring.dta.IDTA#init()
     */

    public void init() {

    }

    public void down() {

    }

    public void setStack(IHandlerStack stack) {
        this.stack = stack;
    }

    /*
     * (non-Javadoc)
     * @see com.seltaza.starring.dta.BaseDTA#start()
     */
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
     * Runs one call of svcName through the point outPointName for the caller whose DtaInfo is
     * current on the thread; a BaseException is rethrown as is, and any other Exception is wrapped
     * under code 16024 with the point and service names.
     */
    @Override
    public void process(String outPointName, String svcName) {
        DtaInfo dtaInfoBak = null;
        DtaInfo dtaInfo = null;
        int lastDtaType;
        Map<String, DtaRunInfo> dtaInfoHashMap = RuntimePool.getInstance()
                .getDtaInfoHashMap();
        DtaRunInfo dtaRunInfo = dtaInfoHashMap.get(outPointName);
        // An unknown out-point name, or a run state of 0, rejects the call before an instance is
        // taken or the caller's DtaInfo is changed.
        if (dtaRunInfo == null || dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_STOP) {
            throw new BaseException("16017", new Object[]{outPointName});
        }

        // The caller's DtaInfo is kept and marked with type 4 while the call runs; its previous
        // type is put back in the innermost finally block.
        dtaInfoBak = DtaInfo.getInstance();
        lastDtaType = dtaInfoBak.getDtaType();
        dtaInfoBak.setDtaType(4);
        DtaInstInfo instInfo = null;

        try {
            // 2.从型态中取出一个空闲的实例
            instInfo = dtaRunInfo.getIdleDtaInst();
            if (null == instInfo) {
                // A null instance ends the call with error 11240; the finally blocks still restore
                // the caller's type and DtaInfo, and no instance is handed back.
                throw new BaseException("11240", new Object[]{dtaName});
            }

            // 3.更新实例状态及记录当前线程ID
            instInfo.setBeginTime(System.currentTimeMillis());
            // The instance stays marked BUSY until addIdleDtaInst in the finally block hands it
            // back to the run state.
            instInfo.setDtaInstState(DtaInstInfo.BUSY);
            instInfo.setThreadId(Thread.currentThread().getId());

            // 4.设置DTA运行环境 dtaName，dtaType，epId，dtaInstId
            dtaInfo = new DtaInfo();
            // Replaces the thread-global DtaInfo slot with the new per-call object; the innermost
            // finally block puts dtaInfoBak back into the same slot.
            GVarContainer.setVar("Dta_Run_Info", dtaInfo);
            dtaInfo.setDtaName(outPointName);
            dtaInfo.setInstId(instInfo.getInstId());

            DrqMsgInfo drqInfo = dtaInfoBak.getDrqInfo();
            // The routing fields below are set on the object returned by objectClone: source is
            // the caller's point and service, destination is this point and svcName.
            drqInfo = drqInfo.objectClone();

            drqInfo.setSdtaName(dtaInfoBak.getDtaName());
            drqInfo.setdDtaName(outPointName);
            drqInfo.setSvcName(dtaInfoBak.getSvcName());
            drqInfo.setDsvcName(svcName);

            // The node id comes from the machine parameters of the caller's parameter version,
            // looked up by the local machine name.
            ESAdmin esadmin = PoolOperate.getParmPoolByVersion(dtaInfoBak.getParVersion())
                    .getEsadmin();
            String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo()
                    .getLocMchName();
            String nodeId = esadmin.getMachParm(machineName).getNodeId();

            dtaInfo.setNodeName(nodeId);
            dtaInfo.setDrqInfo(drqInfo);

            // The borrowed instance's tpId is reset in DataPoolManager and becomes the data-pool
            // id that every later pool read and write of this call uses.
            DataPoolManager.resetEpId(instInfo.getTpId());
            dtaInfo.setTpId(instInfo.getTpId());
            // Call identity (cpId, seqNo, versions, reqSeq) is inherited from the caller, while
            // the service name becomes the target svcName.
            dtaInfo.setCpId(dtaInfoBak.getCpId());
            dtaInfo.setSeqNo(dtaInfoBak.getSeqNo());

            dtaInfo.setParVersion(dtaInfoBak.getParVersion());
            dtaInfo.setDepVersion(dtaInfoBak.getDepVersion());
            dtaInfo.setReqSeq(dtaInfoBak.getReqSeq());
            dtaInfo.setSvcName(svcName);
            dtaInfo.setMessage(dtaInfoBak.getMessage());
            // 设置通道内，点处理，的入参
            Message msg = (Message) dtaInfoBak.getMessage();
            // With no caller message a new Message named after the point is built; otherwise the
            // caller's own Message object is renamed, so the caller sees the new name afterwards.
            if (msg == null) {
                msg = new Message(outPointName, null, null, null, null);
            } else {
                msg.setName(outPointName);
            }
            msg.setCharset("utf-8");
            //保存服务名对应的规则名、点名、报文体名称，需要转码
            Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(),
                    PoolOperate.SERVICE, svcName);
            dtaInfo.setInElemName(service.getiElem());
            dtaInfo.setOutElemName(service.getoElem());

            // 6. doStack
            doHandlerStack(msg);

        } catch (BaseException ex) {
            // Errors that are not Exceptions are not caught here, but they still pass through the
            // finally blocks.
            ex.printStackTrace(BaseLog.getExpOut());
            throw ex;
        } catch (Exception ex) {
            ex.printStackTrace(BaseLog.getExpOut());
            throw new BaseException("16024", ex, new Object[]{outPointName, svcName});
        } finally {

            try {

                // dtaInfo stays null if the call failed before it was created, in which case
                // nothing is copied back to the caller.
                if (dtaInfo != null) {
                    // The error number left on the per-call record, for example 2 or 3 set by
                    // doHandlerStack, is carried over to the caller's record.
                    dtaInfoBak.getDrqInfo().setDrqErrNo(dtaInfo.getDrqInfo().getDrqErrNo());
                    TrcLog.log("correction.log", "dtaInfo.getDrqInfo().getDrqErrNo():"
                            + dtaInfo.getDrqInfo().getDrqErrNo() + "---dtaInfoBak.getDrqInfo()"
                            + ".getDrqErrNo():" + dtaInfoBak.getDrqInfo().getDrqErrNo());
                    TrcLog.log("correction.log",
                            "dtaInfo.getDrqInfo():" + dtaInfo.getDrqInfo());
                    dtaInfoBak.getDrqInfo().setRevsEndFlag(dtaInfo.getDrqInfo().isRevsEndFlag());
                    dtaInfoBak.getDrqInfo().setRevFlag(dtaInfo.getDrqInfo().isRevFlag());

                    // The caller's record is rewritten as a reply: source is this point,
                    // destination is the caller's point, source type 1, destination type 2, with
                    // the two service names placed accordingly.
                    dtaInfoBak.getDrqInfo().setSrcType(1);
                    dtaInfoBak.getDrqInfo().setdDtaName(dtaInfoBak.getDtaName());
                    dtaInfoBak.getDrqInfo().setSdtaName(dtaInfo.getDtaName());
                    dtaInfoBak.getDrqInfo().setDstType(2);
                    dtaInfoBak.getDrqInfo().setSvcName(svcName);
                    dtaInfoBak.getDrqInfo().setDsvcName(dtaInfoBak.getSvcName());
                    dtaInfoBak.getDrqInfo().setCpId(dtaInfo.getCpId());

                }
                // 释放工作实例
                if (instInfo != null)
                    dtaRunInfo.addIdleDtaInst(instInfo);

            } finally {
                // The nested finally blocks make the log write and the restore of the caller's
                // type and DtaInfo happen even when copying back or returning the instance throws.
                try {
                    BaseLog baseLog = new BaseLog();
                    baseLog.writeLogToFile();
                } finally {
                    dtaInfoBak.setDtaType(lastDtaType);
                    GVarContainer.setVar("Dta_Run_Info", dtaInfoBak);
                }
            }
        }
    }

    /**
     * Sets data as the message of the DtaInfo that getInstance returns, then runs the stack with a
     * target that performs the bean call and replaces the message body with the reply.
     */
    public void doHandlerStack(Object data) {

        DtaInfo dtaInfoBak = DtaInfo.getInstance();// 获取内部DTA执行条件
        dtaInfoBak.setMessage(data);

        stack.doStack(data, new TargetAction() {
            public Object execute(Object data) {
                DtaInfo dtaInfo = DtaInfo.getInstance();

                Message msg = (Message) data;
                // 赋予默认报文体，即获取FEP主报文的报文体传入内部DTA
                if (msg.getBody() == null) {
                    msg.setBody(((Message) dtaInfo.getMessage()).getBody());
                }

                // Without form parameters the body is stored in the data pool with its length,
                // which requires a byte array; any other body type fails at the cast, outside the
                // error handling below.
                if (msg.getFormparams() == null) {
                    // 放入epool中
                    EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", msg.getBody());
                    EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH",
                            ((byte[]) msg.getBody()).length);
                }
                Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(),
                        PoolOperate.SERVICE, dtaInfo.getSvcName());
                DTA tmpDta = null;
                DtaParam dtaParm = null;
                String extCode = null;
                // extCode is chosen in order: the service name when both code and expression are
                // empty, else the fixed code, else the expression evaluated against the data pool;
                // for example, an empty code with an expression set gives the expression's result
                // as a string.
                if (StringTool.isNullOrEmpty(service.getExtCode())
                        && StringTool.isNullOrEmpty(service.getExtCodeExpr())) {
                    extCode = service.getName();
                } else if (!StringTool.isNullOrEmpty(service.getExtCode())) {
                    extCode = service.getExtCode();
                } else {
                    extCode = Expr.calc(service.getExtCodeExpr(), dtaInfo.getTpId(), 0).toString();
                }

                // The point's DTA parameters supply the conversion hooks and the protocol type
                // used in the transaction log.
                tmpDta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
                dtaParm = tmpDta.getDtaParm();
                boolean result = false;
                // The begin hook runs inside the try, so its failure counts as a request-side
                // error (number 2) and the end hook still runs.
                try {
                    if (!StringTool.isNullOrEmpty(dtaParm.getEvtConvsvcBegin())) {
                        Expr.calc(dtaParm.getEvtConvsvcBegin(), dtaInfo.getTpId(), 0);
                    }
                    // 系统和异常日志函数
                    ExtCmLog log = new ExtCmLog();
                    // The request bytes are read back from the data pool rather than from msg, so
                    // the pool value, possibly changed by the begin hook, is what gets logged and
                    // parsed.
                    final byte format[] = (byte[]) EPOper.get(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA");
                    // 交易日志：组DUBBO请求
                    int protocolType = 0;
                    protocolType = dtaParm.getProtocolType();
                    log.writeTranLog(1,dtaInfo.getDtaName(),dtaInfo.getSvcName(),extCode,"",0,format,protocolType);

                    // 调用服务名对应的bean
                    Object object = SpringUtil.getBean(dtaInfo.getSvcName());
                    // Only methods declared directly on the bean's class are searched; if several
                    // are named execute, the last one in the array wins, and a zero-argument
                    // execute fails at the parameter index and is reported under 16018.
                    Method[] methods = object.getClass().getDeclaredMethods();
                    Method invokeMethod = null;
                    Class invokeParamType = null;

                    for (Method method : methods) {
                        if (method.getName().equals("execute")) {
                            invokeMethod = method;
                            invokeParamType = method.getParameterTypes()[0];
                        }
                    }

                    if (invokeMethod == null) {
                        throw new BaseException("10000", new Object[]{"invoke method is null"});
                    }
                    if (invokeParamType == null) {
                        throw new BaseException("10000", new Object[]{"invoke method parameter is null"});
                    }
                    // 获取请求参数
                    Object invokeParam = JSONObject.parseObject(new String(format, StandardCharsets.UTF_8), invokeParamType);
                    if (invokeParam == null) {
                        throw new BaseException("10000", new Object[]{"request data is null"});
                    }

                    // From here on a failure counts as response-side: exceptions before this line
                    // set error number 2, exceptions after it set 3.
                    result = true;
                    // 反射方式执行bean
                    Object response = invokeMethod.invoke(object, invokeParam);
                    if (response == null) {
                        throw new BaseException("10000", new Object[]{"response data is null"});
                    }

                    // 返回数据对象转化为json字符串，再转为二进制
                    byte[] out = JSONObject.toJSON(response).toString().getBytes(StandardCharsets.UTF_8);

                    // 交易日志：组DUBBO响应
                    dtaInfo.setInPointOrPointFmtLength(out.length);
                    ((Message) data).setBody(out);

                    // Log type 2 records the reply bytes that were just stored as the format
                    // length and as the new message body.
                    log.writeTranLog(2, dtaInfo.getDtaName(),
                            dtaInfo.getSvcName(), extCode, "",
                            0, out,protocolType);

                } catch (BaseException ex) {
                    // BaseExceptions keep their own code and are rethrown after the error number
                    // is set.
                    if (result) {
                        dtaInfo.getDrqInfo().setDrqErrNo(3);
                    } else {
                        dtaInfo.getDrqInfo().setDrqErrNo(2);
                    }
                    TrcLog.log("correction.log", "dtaInfo.getDrqInfo().getDrqErrNo():"
                            + dtaInfo.getDrqInfo().getDrqErrNo());
                    TrcLog.log("correction.log", "dtaInfo.getDrqInfo():" + dtaInfo.getDrqInfo());
                    throw ex;
                } catch (Exception ex) {
                    if (result) {
                        dtaInfo.getDrqInfo().setDrqErrNo(3);
                    } else {
                        dtaInfo.getDrqInfo().setDrqErrNo(2);
                    }
                    TrcLog.log("correction.log", "dtaInfo.getDrqInfo().getDrqErrNo():"
                            + dtaInfo.getDrqInfo().getDrqErrNo());
                    TrcLog.log("correction.log", "dtaInfo.getDrqInfo():" + dtaInfo.getDrqInfo());
                    // Other exceptions are wrapped under 16018 with the point and service names
                    // after the error number is set.
                    throw new BaseException("16018", ex,
                            new Object[]{dtaInfo.getDtaName(), dtaInfo.getSvcName()});
                } finally {
                    // The end hook runs after success or failure; an exception it throws replaces
                    // the one already in flight.
                    if (!StringTool.isNullOrEmpty(dtaParm.getEvtConvsvcEnd())) {
                        Expr.calc(dtaParm.getEvtConvsvcEnd(), dtaInfo.getTpId(), 0);
                    }
                }

                // The reply travels in the replaced message body, not in this return value.
                return null;
            }
        });
    }

}
