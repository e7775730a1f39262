/*
 * Calls another endpoint's service from inside a flow. The target name, service and type come from
 * the part, or from __PLAT_FLOW when the part holds the two placeholder names, and a call back to
 * the current endpoint and service is refused. Type 4 calls a point bean directly: it maps data
 * from the transaction pool into the communication pool, invokes the bean, maps the results back,
 * and records and updates a correction entry around the call. Every other type builds a request
 * message in a SrcFlowParam and passes it by response type to DtaServiceFlow's request and
 * response handlers. Unless the call is serial, this path gives the call its own request sequence
 * and data pool ID, and restores the caller's pool ID afterwards.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.bpm.IALAFlow;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.DtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.comm.DataMapImpl;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.point.IPickOutPoint;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.flow.ExtCommPart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ExtCommModule implements IModule {
    /**
     * LOG : Dest[%s] Svc[%s] AsynID[%s] Cust[%s]
     */
    public static final String LOG = "Dest[%s] Svc[%s] AsynID[%s] Cust[%s]"
            + SysDef.LINE_SP;

    /**
     * The non-type-4 branch uses this injected flow; the type 4 branch uses a local bean of the
     * same name taken from Spring.
     */
    public DtaServiceFlow dtaFlow;

    public DtaServiceFlow getDtaFlow() {
        return dtaFlow;
    }

    public void setDtaFlow(DtaServiceFlow dtaFlow) {
        this.dtaFlow = dtaFlow;
    }

    private IALAFlow alaFlow;

    public IALAFlow getAlaFlow() {
        return alaFlow;
    }

    public void setAlaFlow(IALAFlow alaFlow) {
        this.alaFlow = alaFlow;
    }

    /**
     * 模块初始化
     */
    @Override
    public void init(String tpid, int idx, Part module) {
    }

    /**
     * 模块停止
     */
    @Override
    public void stop(String tpid, int idx, Part module) {
    }

    /**
     * 处理服务
     */
    @Override
    public void process(
            String tpid,
            int idx,
            Part module,
            FlowLogItem logItem,
            ConcurrentHashMap<String, String> eventMap) {
        // 强制类型转换
        ExtCommPart part = (ExtCommPart) module;
        String commName = part.getCommPartName();
        String svcName = part.getSvcName();
        // The static type stays unchanged unless the dynamic branch replaces it with 1, 2 or 4.
        int commType = part.getCommPartType();

        // It reads "true" only for a dynamic call and appears only in the debug and log lines.
        String cust = "false";

        // 动态调用服务
        if (commName.equals("__PLAT_FLOW.__DDTA_NAME")
                && svcName.equals("__PLAT_FLOW.__DSVC_NAME")) {
            cust = "true";
            CompSDO flowSDO = EPOper.getCompSDO(tpid, "__PLAT_FLOW");

            commName = (String) flowSDO.getValue("__DDTA_NAME");
            svcName = (String) flowSDO.getValue("__DSVC_NAME");
            // An empty endpoint name or an empty service name raises the same error, 15027.
            if (StringTool.isNullOrEmpty(commName)) {
                throw new BaseException("15027", new Object[] {part.getName() });
            }
            if (StringTool.isNullOrEmpty(svcName)) {
                throw new BaseException("15027", new Object[] {part.getName() });
            }

            // 动态调用
            String typeStr = (String) flowSDO
                    .getValue("__DDTA_TYPE");
            // D maps to 1, C to 2 and O to 4, so "C" gives type 2; null or any other letter raises
            // 15029.
            if (typeStr == null) {
                throw new BaseException("15029", new Object[] {part.getName(), typeStr });
            } else if (typeStr.equals("D")) {
                commType = 1;
            } else if (typeStr.equals("C")) {
                commType = 2;
            } else if (typeStr.equals("O")) {
                commType = 4;
            } else {
                throw new BaseException("15029", new Object[] {part.getName(), typeStr });
            }
        }

        // 输出日志
        TransLog.getInstance().debug(
                FlowParam.PART_TYPE_NAME.get(module.getType()) + ":"
                        + module.getName() + " [" + commName + "-" + svcName
                        + "] cust[" + cust + "]");

        String log = String.format(LOG, commName, svcName,
                part.getAsynMatchFlag(), cust);
        // The log line is set before the self-call check and the dispatch, so it is present even
        // when the call fails.
        logItem.setBody(log);
        DtaInfo dtaInfo = DtaInfo.getInstance();

        // 动态链接自己的服务，一律报错
        if (dtaInfo.getDtaName().equals(commName)
                && dtaInfo.getSvcName().equals(svcName)) {
            // A call whose target endpoint and service both equal the current ones always fails
            // with 15016.
            throw new BaseException("15016", new Object[] { part.getName() });
        }

        if (commType == 4) {
            // 调用ALA服务层//

            String name = commName;
            // The bean registered under the target name must implement IPickOutPoint.
            IPickOutPoint outPoint  = (IPickOutPoint)SpringUtil.getBean(name);
            DataMapImpl dataMap = (DataMapImpl) SpringUtil.getBean("dataMap");
            DtaServiceFlow dtaFlow = (DtaServiceFlow) SpringUtil.getBean("dtaFlow");

            // The shared message on DtaInfo is changed in place to name this target and its
            // service.
            dtaInfo.getDrqInfo().setdDtaName(name);
            dtaInfo.getDrqInfo().setDstType(1);
            dtaInfo.getDrqInfo().setDsvcName(svcName);
            dtaInfo.getDrqInfo().setSdtaName(dtaInfo.getDtaName());

            TransLog.getInstance().info("数据映射处理栈开始", new Object[] {});
            String cpID = dtaInfo.getCpId();
            String tpID = dtaInfo.getTpId();
            
            // A dsvcFlag of 1 skips both data mappings, the one before the call and the one after
            // it.
            if (DtaInfo.getInstance().getDrqInfo().getDsvcFlag() != 1) {
                
                DataPool cpPool = DataPoolManager.getEpById(cpID);
                // 非串行化操作时，先清空数据池
                if (!dtaInfo.isSerial()) {
                    // The communication pool is cleared before the inbound mapping unless the call
                    // is serial, so elements left from an earlier call cannot be mixed in.
                    cpPool.getElementTable().clear();
                }

                // Data maps from the transaction pool to the communication pool here, and from the
                // communication pool back to the transaction pool after the call, with the
                // direction argument set to 1 and then 2.
                boolean mapS2D = dataMap.processDataMap(tpID, cpID,
                        2, 1,
                        dtaInfo.getDtaName(), name, dtaInfo.getSvcName(),
                        svcName, 1,dtaInfo.getDepVersion());

                if (mapS2D == false) {
                    new ErrLog().errlog("11221", new Object[] {
                            dtaInfo.getDrqInfo(), dtaInfo.getSvcName(), dtaInfo.getDtaName(),svcName });
                    throw new BaseException("16000", new Object[] {dtaInfo.getDrqInfo().getSvcName(), dtaInfo.getSvcName() });
                }

            }
            //记录修正表
            dtaInfo.getDrqInfo().setLogStep(
                    dtaInfo.getParentLogStepNo() + dtaInfo.getLogStepNo()
                            + ".");

            // The finally block updates the correction entry even when the call or the mapping
            // throws, which pairs it with the recordCorrection call.
            try {
                dtaInfo.getDrqInfo().setSrcType(2);
                dtaFlow.recordCorrection(dtaInfo.getDrqInfo());

                outPoint.process(name, svcName);
                int errNo;
                DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();

                // The error number is read right after the call, but 15013 is raised only after
                // the results have been mapped back.
                errNo = drqInfo.getDrqErrNo();

                if (drqInfo.getDsvcFlag() != 1) {
                    boolean mapD2S = dataMap.processDataMap(cpID,
                            tpID, 2,
                            1,
                            dtaInfo.getDtaName(), name,
                            dtaInfo.getSvcName(), svcName,
                            2, dtaInfo.getDepVersion());

                    if (mapD2S == false) {
                        new ErrLog().errlog("11221",new Object[] {dtaInfo.getDrqInfo(),dtaInfo.getSvcName(),dtaInfo.getDtaName(),dtaInfo.getSvcName() });

                        throw new BaseException("16000", new Object[] {dtaInfo.getDtaName(), dtaInfo.getDrqInfo().getSvcName()});
                    }

                }
                if (errNo != 0) {
                    throw new BaseException("15013", new Object[] {commName,svcName });
                }

            } finally {
                // 记录修正表
                dtaFlow.updateCorrection(dtaInfo.getDrqInfo());
            }

        } else {

            SrcFlowParam param = new SrcFlowParam();
            ESAdmin admin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
            // The clone and the original can differ, so the network error, reversal and
            // error-number flags are copied back to this original message.
            DrqMsgInfo drqInfoBak = dtaInfo.getDrqInfo();
            DrqMsgInfo drqInfo = null;

            if (dtaInfo.isSerial()) {
                // 串行化
                drqInfo = drqInfoBak;

            } else {
                // 非串行化请求,复制一个数据消息
                drqInfo = drqInfoBak.objectClone();
            }

            // These fields are reset or overwritten so the message describes this call: the source
            // endpoint and service, the machine and the session.
            drqInfo.setCustPalIdx(null);
            drqInfo.setSvcId(null);
            param.setDrq(drqInfo);
            drqInfo.setSdtaName(dtaInfo.getDtaName());
            drqInfo.setSrcType(2);
            drqInfo.setCpId(dtaInfo.getCpId());
            drqInfo.setSvcName(dtaInfo.getSvcName());
            drqInfo.setSmachnName(dtaInfo.getMachineName());

            drqInfo.setdMachnName(null);
            drqInfo.setSession(part.getAsynMatchFlag());

            param.setDrq(drqInfo);

            param.setTpId(dtaInfo.getTpId());
            param.setCpId(dtaInfo.getCpId());

            // 动态链接
            drqInfo.setdDtaName(commName);
            drqInfo.setDstType(commType);

            drqInfo.setDsvcName(svcName);

            param.setdDtaName(commName);
            param.setdSvcName(svcName);

            // Response type 1 sends the request and then waits for the response. Type 2 sends the
            // request only, type 3 sends the response only, and type 4 sends the request with an
            // ack flag of 1. Any other value does nothing.
            int type = part.getRspType();
            boolean flag = true;
            
            String fileTransit = part.getFileTransit();
            if(!StringTool.isNullOrEmpty(fileTransit)){
                // A value such as list.field joins that field across the list's records with "+",
                // giving "a+b+c" for three records; the loop stops at the first record whose field
                // is null.
                String[] files = StringTool.splitStr(fileTransit, ".");
                // 如果是集合，files为[集合名,字段名]
                if(files.length > 1){
                    ArrayList<CompSDO> list = (ArrayList<CompSDO>)EPOper.getList(tpid, files[0]);
                    if(list != null){
                        String fileList = "";
                        int size = list.size();
                        int num = 0;
                        Object fileSDO = null;
                        for(CompSDO sdo : list){
                            fileSDO = sdo.getValue(files[1]);
                            if(null == fileSDO)
                                break;
                            fileList += fileSDO;
                            if(++num < size)
                                fileList += "+";
                        }
                        drqInfo.setFileLst(fileList);
                    }
                }
            }
           
            // The start time is set only when it is absent, so an earlier value on the message is
            // kept.
            if(drqInfo.getSsvcBegtime() == null){
                  // 记录起始时间
                  long timeBegin = System.currentTimeMillis();
                  drqInfo.setSsvcBegtime(timeBegin);           
                }
            String cpIdBak = dtaInfo.getCpId();
            String cpId = null;

            // A serial call, or a type 3 response, keeps the existing request ID and data pool.
            if (type != 3 && !dtaInfo.isSerial()) {
                String machineName =RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
                // 产生交易请求流水
                
                String nodeId = admin.getMachParm(machineName).getNodeId();
                
                String seqNo = StarringSeq.getTranSeq(nodeId);
                drqInfo.setReqId(seqNo);
                // Type 2 stores the new sequence in the variable named by the match flag, and a
                // later type 3 part reads that variable back as its request ID.
                if (2 == type) {
                    //获取类似sync.session变量
                    String sdoName = part.getAsynMatchFlag();
                    if(!StringTool.isNullOrEmpty(sdoName)){
                        //设置当前请求流水到指定变量中
                        EPOper.put(tpid, sdoName,seqNo);
                    }
                }
                /* 申请数据池ID */
                cpId = DataPoolManager.requestEpId(3,dtaInfo.getDtaName());
                drqInfo.setCpId(cpId);
                dtaInfo.setCpId(cpId);
            } 

            try {
                switch (type) {
                case 1:

                    drqInfo.setTransportFlag(0);
                    drqInfo.setAckFlag((short) 0);
               
                        flag = dtaFlow.handleSrcDtaReq(param);
                        if (flag) {
                            flag = dtaFlow.handleSrcDtaRsp(param);
                        }
                    
                    drqInfoBak.setNetErrFlag(drqInfo.isNetErrFlag());
                    if(drqInfo.isRevFlag())
                        drqInfoBak.setRevFlag(true);

                    if (!flag) {
                        // The failure code 3 is set on the original message, so it survives even
                        // when a clone was used for the call.
                        drqInfoBak.setDrqErrNo(3);
                        throw new BaseException("15013", new Object[] {commName, svcName });
                    }

                    int errNo = drqInfo.getDrqErrNo();
                    if (errNo != 0) {
                        if (drqInfo.getDrqErrNo() == 1) {
                        }
                        throw new BaseException("15013", new Object[] {commName, svcName });
                    }

                    break;

                case 2:
                    drqInfo.setTransportFlag(1);
                    drqInfo.setAckFlag((short) 0);
                        flag = dtaFlow.handleSrcDtaReq(param);
                    if (!flag) {
                        drqInfoBak.setDrqErrNo(3);
                        throw new BaseException("15013", new Object[] {commName, svcName });
                    }
                    // Clearing cpId stops the finally block from releasing the pool ID allocated
                    // for this request.
                    cpId=null;
                    break;
                    
                case 3:
                    // 应答不发应答报文
                    drqInfo.setAckFlag((short) 2);
                    if(part.getAsynMatch() == 1){
                        String sdoName = part.getAsynMatchFlag();
                        if(!StringTool.isNullOrEmpty(sdoName)){
                           // The request ID saved by an earlier type 2 part is reused, so the
                           // response is matched to that request.
                           String seqNo = (String)EPOper.get(tpid, sdoName);
                           drqInfo.setReqId(seqNo);
                        }
                    }
                    flag = dtaFlow.handleSrcDtaRsp( param);
                    drqInfoBak.setNetErrFlag(drqInfo.isNetErrFlag());

                    if(drqInfo.isRevFlag())
                        drqInfoBak.setRevFlag(true);

                    if (!flag) {
                        drqInfoBak.setDrqErrNo(3);
                        throw new BaseException("15013", new Object[] {commName, svcName });
                    }
                    break;
                    
                case 4:
                    drqInfo.setTransportFlag(1);
                    drqInfo.setAckFlag((short) 1);
                        flag = dtaFlow.handleSrcDtaReq(param);
                    if (!flag) {
                        drqInfoBak.setDrqErrNo(3);
                        throw new BaseException("15013", new Object[] {commName, svcName });
                    }
                    break;
                default:
                    break;
                }

            } catch (Exception e) {
                // Every exception, including the 15013 errors raised above, is printed and
                // rethrown as 10000 with the original attached as its cause.
                e.printStackTrace(BaseLog.getExpOut());
                /**
                 * "通讯部件异常!"
                 **/
                throw new BaseException("10000", e, new Object[] {"通讯部件异常!" });

            } finally {
                // The restore runs on success and on failure, and a non-empty cpId means a pool
                // was allocated above and not kept by type 2.
                dtaInfo.setCpId(cpIdBak);
                // 释放数据池ID
                if (!StringTool.isNullOrEmpty(cpId)) {
                    DataPoolManager.restoreEpId(cpId);
                }
            }

        }

    }

    @Override
    public void handlerException(String tpid, int idx, Part module,Exception e) {
        
    }
    
}
