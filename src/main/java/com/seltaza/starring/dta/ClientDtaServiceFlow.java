/*
 * Runs the destination side of a client transaction against an external node, in call order: init
 * binds the per-call DtaInfo to a temporary pool and instance; recvInnerReq polls the DRQ for a
 * message; handleReq checks the time budget, loads request data into the temporary pool, resolves
 * route, node and address, connects and sends the message and any files; handleRsp receives the
 * reply and its files; sendInnerRsp returns the result through the DRQ; down releases resources.
 * All steps share state through DtaInfo.getInstance() and its DrqMsgInfo. The static maps hold
 * node addresses per DTA name plus instance id. remoteCall runs the same request, response and
 * return steps in serial mode and then restores the DtaInfo fields it changed.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.dta.comm.AdapterShortComm;
import com.seltaza.starring.dta.comm.ConnManager;
import com.seltaza.starring.dta.comm.DataMapImpl;
import com.seltaza.starring.dta.comm.IDataMap;
import com.seltaza.starring.dta.comm.IRespCode;
import com.seltaza.starring.dta.comm.RespCode;
import com.seltaza.starring.dta.format.FormatGroup;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.esb.drq.ParalMsgReg;
import com.seltaza.starring.esb.route.ComputeRouteImp;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.ErrInfo;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.file.client.FileClient;
import com.seltaza.starring.format.support.AbstractFormatRegister;
import com.seltaza.starring.format.support.FormatParam;
import com.seltaza.starring.format.support.StandardFileFormat;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.DtaNode;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.PrioMch;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ErrTab;
import com.seltaza.starring.struct.dta.QueueStateInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.dta.StackInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.TypeConversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 目的应用事务的服务流程 客户端事务
 */
public abstract class ClientDtaServiceFlow implements IDtaAndAlaServiceFlow {

    /**
     * 已建立连接的节点IP和端口 按事务名加实例号分类
     */
    public static Map<String, List<String>> nodeIpList = new ConcurrentHashMap<>();
    /**
     * 连接异常的节点IP和端口 按事务名加实例号分类 命中时拒绝交易
     */
    public static Map<String, List<String>> errorConnNodeIpList = new ConcurrentHashMap<>();
    /**
     * Only read and written through its getter and setter.
     */
    private DtaServiceFlow dtaFlow;
    /**
     * Format register passed to FormatGroup and to StandardFileFormat when building or parsing
     * files; it should be set before handleReq and handleRsp run.
     */
    private AbstractFormatRegister abstractFormatRegister;
    /**
     * Trace file name shared by every TrcLog call in this class, built from the simple class name
     * plus ".log".
     */
    private static String trcLogName = ClientDtaServiceFlow.class.getSimpleName() + ".log";

    /**
     * 目的DTA初始化 实例编号 当前dtaInfo复制 同时初始化通信对象
     * 
     * @param tpId   临时数据池
     * @param instId 事务实例标识
     * @param dta 目的DTA事务
     * @param comm 通信对象
     */
    @Override
    public void init(String tpId, long instId, com.seltaza.starring.struct.dta.DTA dta, IComm comm) {
        // Resets the temporary pool id before any DtaInfo field is set, so the instance starts
        // from a fresh pool state.
        DataPoolManager.resetEpId(tpId);
        DtaInfo dtaInfo = DtaInfo.getInstance();
        dtaInfo.setInstId(instId);
        dtaInfo.setMachineName(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName());
        dtaInfo.setTpId(tpId);
        dtaInfo.setDtaName(dta.getName());
        // Passes true for every connection type other than the short type, so only
        // short-connection DTAs init the communicator with false.
        comm.init(SystemParameter.DTAPARM_CNCTTYPE_SHORT != dta.getDtaParm().getCnctType());//单连接与多连接
    }

    /**
     * 实例从DRQ读取数据进行接收内部请求
     */
    @Override
    public void recvInnerReq(int level, com.seltaza.starring.struct.dta.DTA dta) {
        // DtaInfo is the shared context that handleReq, handleRsp, sendInnerRsp and down later
        // read; every field set here must be in place before handleReq.
        DtaInfo dtaInfo = DtaInfo.getInstance();
        DrqMsgInfo drqInfo = null;
        // The instance record is looked up once; the loop below re-reads its state on each pass so
        // that a STOP set elsewhere ends polling.
        DtaInstInfo dtaInstInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaInfo.getDtaName()).getDtaInstHashMap().get(dtaInfo.getInstId());
        do {
            if (dtaInstInfo.getDtaInstState() == DtaInstInfo.STOP) {
                return;
            }
            // Parameters are fetched again on every pass, so a change to the priority-machine
            // settings takes effect on the next poll.
            ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
            PrioMch prioMch = esAdmin.getDtaParmMap().get(dtaInfo.getDtaName()).getPrioMchMap().get(dtaInfo.getMachineName());
            boolean instBingFlag = false;
            // Maps level 1 to 5 onto the matching bind flag; any other level leaves the flag
            // false, and case 5 falling into the empty default changes nothing.
            if (prioMch != null) {
                switch (level) {
                    case 1:
                        instBingFlag = prioMch.isInstBingFlag1();
                        break;
                    case 2:
                        instBingFlag = prioMch.isInstBingFlag2();
                        break;
                    case 3:
                        instBingFlag = prioMch.isInstBingFlag3();
                        break;
                    case 4:
                        instBingFlag = prioMch.isInstBingFlag4();
                        break;
                    case 5:
                        instBingFlag = prioMch.isInstBingFlag5();
                    default:
                }
            }
            TrcLog.log(trcLogName, "\u5f00\u59cb\u53d6\u961f\u5217\u4fe1\u606f", new Object[0]);
            // A bound instance reads its exact level; otherwise the level is passed negated, e.g.
            // level 3 unbound reads with -3.
            if ((prioMch != null) && instBingFlag) {
                drqInfo = DRQ.getMsg(dtaInfo.getDtaName(), (short) level, 0);
            } else {
                drqInfo = DRQ.getMsg(dtaInfo.getDtaName(), (short) -level, 0);
            }
            TrcLog.log(trcLogName, "\u53d6\u961f\u5217\u4fe1\u606f\u5b8c\u6210", new Object[0]);
        } while ((drqInfo == null) && (dtaInstInfo.getDtaInstState() != DtaInstInfo.STOP));
        // A null message here means the loop ended because the instance was stopped, so nothing is
        // processed.
        if (drqInfo == null) {
            return;
        }
        // Ack flags 1 and 2 mark that no inner response has been sent yet, flag 0 marks it as
        // sent; any other value leaves the previous setting.
        if ((drqInfo.getAckFlag() == 1) || (drqInfo.getAckFlag() == 2)) {
            dtaInfo.setSendInnerRsped(false);
        } else if (drqInfo.getAckFlag() == 0) {
            dtaInfo.setSendInnerRsped(true);
        }
        dtaInfo.setDrqInfo(drqInfo);
        // A request without a log step starts the step numbering at "1.".
        if (StringTool.isNullOrEmpty(drqInfo.getLogStep())) {
            dtaInfo.setParentLogStepNo("1.");
        } else {
            dtaInfo.setParentLogStepNo(drqInfo.getLogStep());
        }
        dtaInfo.setSeqNo(drqInfo.getsDtaSeq());
        // 设置依赖组件模型版本及参数版本
        dtaInfo.setDepVersion(drqInfo.getDepVersion());
        dtaInfo.setParVersion(drqInfo.getParVersion());
        dtaInfo.setDtaType(1);
        dtaInfo.setDrqInfo(drqInfo);
        GVarContainer.setVar("Dta_Run_Info", dtaInfo);
        // 同机器时沿用源请求的数据池
        if (drqInfo.isSameMachineFlag()) {
            dtaInfo.setCpId(drqInfo.getCpId());
        } else {
            dtaInfo.setCpId(DataPoolManager.requestEpId(3, dtaInfo.getDtaName()));// 申请新的数据池
        }
        long currTime = System.currentTimeMillis();
        dtaInfo.setCurrTime(currTime);
        Object obj = DtaManager.dtaAndAlaMap.get(dtaInfo.getDtaName());
        QueueStateInfo reqInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaInfo.getDtaName()).getReqInfo();
        // Assumes the object registered for this DTA is a ClientDTA; its instance count is
        // reported as the thread number.
        reqInfo.setThreadNum(((ClientDTA) obj).getDtaInstMap().size());
        DtaRunInfo info = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaInfo.getDtaName());
        // Level and service priority are converted to zero-based indexes, e.g. level 2 with
        // priority 1 records (1, 0), so the priority must be at least 1.
        info.executeTranLevel(level - 1, drqInfo.getSvcPrio() - 1);
        // Per-instance counter indexed by priority minus one, matching the index used just above.
        info.getDtaInstHashMap().get(dtaInfo.getInstId()).getExecuteNum()[drqInfo.getSvcPrio() - 1]++;
        DtaRunProcess.beginRecStat(dtaInfo.getDtaName(), drqInfo.getDsvcName(), dtaInfo.getInstId(), level, drqInfo.getsDtaSeq(), 1);
        TransLog.getInstance().info("\u76ee\u7684DTA\u63a5\u6536\u5185\u90e8\u8bf7\u6c42", new Object[0]);
    }

    /**
     * 处理交易请求
     * 
     * @param comm 通信对象
     * @param dta 目的DTA事务
     * @throws BaseException
     */
    @Override
    public void handleReq(IComm comm, com.seltaza.starring.struct.dta.DTA dta) throws BaseException {
        TransLog.getInstance().info("\u76ee\u7684DTA\u5904\u7406\u5916\u90e8\u8bf7\u6c42\u5f00\u59cb", new Object[0]);
        DtaInfo dtaInfo = DtaInfo.getInstance();
        // Restarts the clock for this call; the elapsed values below are measured from here and
        // are near zero at the first check.
        dtaInfo.setCurrTime(System.currentTimeMillis());
        DrqMsgInfo drqInfo = DtaInfo.getInstance().getDrqInfo();
        Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getDrqInfo().getDsvcName());
        dtaInfo.setInElemName(service.getiElem());
        dtaInfo.setOutElemName(service.getoElem());
        RuntimePool.getInstance().getDtaInfoHashMap().get(dtaInfo.getDtaName());
        // Service counters for this DTA; a state of 0 means the service is disabled and the
        // request is refused before any time check.
        ServiceCountInfo serviceCountInfo = (RuntimePool.getInstance().getDtaInfoHashMap().get(dtaInfo.getDtaName())).getSrvInfoHashMap().get(service.getName());
        if (serviceCountInfo.getState() == 0) {
            throw new BaseException("11232", new Object[] {dtaInfo.getDtaName(), service.getName()});
        }
        dtaInfo.setSvcName(service.getName());
        dtaInfo.setDtaType(1);
        long availableTime = 0;
        ParmPool parmPool = PoolOperate.getParmPoolByVersion(drqInfo.getParVersion());
        ESAdmin esAdmin = parmPool.getEsadmin();
        // Parallel requests use either the global remaining time or the service or DTA timeout;
        // serial requests take the smaller of their own timeout and what remains of the request's
        // timeout.
        if (!dtaInfo.isSerial()) {// 并行做时间判断
            if (esAdmin.isFullTimeOut()) {// 全局超时
                // Global mode: request timeout minus elapsed, e.g. 30000 ms with 5 ms elapsed
                // leaves 29995.
                availableTime = dtaInfo.getDrqInfo().getTimeOut() - (System.currentTimeMillis() - dtaInfo.getCurrTime());
                TrcLog.log(trcLogName, "\u5168\u5c40\u8d85\u65f6--\u5269\u4f59\u65f6\u95f4---" + availableTime, new Object[0]);
                if (!calculateTimeOut(availableTime)) {
                    throw new BaseException("11233", new Object[] {dtaInfo.getDtaName(), dtaInfo.getInstId() + "", service.getName()});
                }
            } else {
                // With neither timeout configured the request's own timeout is used and no
                // sufficiency check is made.
                if ((service.getTimeOut() == 0L) && (dta.getDtaParm().getTimeOut() == 0)) {// 【两个都没设置超时】交易的剩余时间
                    availableTime = dtaInfo.getDrqInfo().getTimeOut();
                } else {
                    long loseTime = System.currentTimeMillis() - dtaInfo.getCurrTime();
                    // 超时时间(dst) - 当前时刻(现在) - 交易开始时刻 【dst设置了超时时间】
                    availableTime = ((service.getTimeOut() != 0) ? service.getTimeOut() * 1000 : dta.getDtaParm().getTimeOut() * 1000) - loseTime;
                    TrcLog.log(trcLogName, "\u975e\u5168\u5c40\u8d85\u65f6--\u5269\u4f59\u65f6\u95f4---" + availableTime, new Object[0]);
                    // 判断剩余时间是否足以完成本次交易
                    if (((service.getTimeOut() != 0) || (dta.getDtaParm().getTimeOut() != 0)) && !calculateTimeOut(availableTime)) {
                        throw new BaseException("11233", new Object[] {dtaInfo.getDtaName(), dtaInfo.getInstId() + "", service.getName()});
                    }
                }
            }
        } else {
            // Serial budget: own timeout in ms, capped by the request's remainder, e.g. own 10000
            // with 4000 left on the request gives 4000.
            availableTime = (service.getTimeOut() != 0) ? service.getTimeOut() * 1000 : dta.getDtaParm().getTimeOut() * 1000;
            if ((availableTime > 0) && (((dtaInfo.getDrqInfo().getTimeOut() - (System.currentTimeMillis() - dtaInfo.getCurrTime())) < availableTime))) {
                availableTime = dtaInfo.getDrqInfo().getTimeOut() - (System.currentTimeMillis() - dtaInfo.getCurrTime());
            }
            TrcLog.log(trcLogName, "\u4e32\u884c\u8d85\u65f6--\u5269\u4f59\u65f6\u95f4---" + availableTime, new Object[0]);
            // The check only runs when one of the timeouts is configured; calculateTimeOut rejects
            // any budget of zero or less.
            if (((service.getTimeOut() != 0) || (dta.getDtaParm().getTimeOut() != 0)) && !calculateTimeOut(availableTime)) {
                throw new BaseException("11233", new Object[] {dtaInfo.getDtaName(), dtaInfo.getInstId() + "", service.getName()});
            }
        }
        dtaInfo.setCurrTime(System.currentTimeMillis());
        Map<String, ServiceCountInfo> serviceCountInfoMap = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaInfo.getDtaName()).getSrvInfoHashMap();
        // Second disabled-service check, this time keyed by the request's destination service name
        // rather than the resolved service name.
        if (0 == (serviceCountInfoMap.get(DtaInfo.getInstance().getDrqInfo().getDsvcName())).getState()) {
            throw new BaseException("11232", new Object[] {dtaInfo.getDtaName(), service.getName()});
        }
        DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
        byte[] bytes = drqInfo.getSdoBuffer();
        // Source-consumer DTAs in the response role get their data by field mapping from the copy
        // pool into the temporary pool; mapping failure aborts with code 11221.
        if (dta.getDtaParm().getConsType() == SystemParameter.DTAPARM_CONSTYPE_SOUR && dta.getDtaParm().getRoleType() == SystemParameter.DTAPARM_ROLETYPE_RSP) {
            IDataMap dataMap = new DataMapImpl();
            boolean mapFlag = dataMap.processDataMap(dtaInfo.getCpId(), dtaInfo.getTpId(), drqInfo.getDstType(), drqInfo.getSrcType(), drqInfo.getdDtaName(), drqInfo.getSdtaName(),
                    drqInfo.getDsvcName(), drqInfo.getSvcName(), 2, drqInfo.getDepVersion());
            if (!mapFlag) {
                throw new BaseException("11221", new Object[] {drqInfo.getSdtaName(), drqInfo.getSvcName(), drqInfo.getdDtaName(), drqInfo.getDsvcName()});
            }
        } else {
            // A serialized buffer (sent from another machine) is unpacked into the temporary pool
            // and then dropped so it is not unpacked again.
            if (bytes != null) {
                EPOper.bufToEP(dtaInfo.getTpId(), bytes);// 放数据池
                drqInfo.setSdoBuffer(null);// 清空消息缓冲区
            } else {
                // Without a buffer the copy pool's element lists are placed into the temporary
                // pool by reference, so both pools share the same list objects.
                DataPool cpPool = DataPoolManager.getEpById(drqInfo.getCpId());
                DataPool tpPool = DataPoolManager.getEpById(dtaInfo.getTpId());
                ConcurrentHashMap<String, ArrayList<CompSDO>> cpElement = cpPool.getElementTable();
                ConcurrentHashMap<String, ArrayList<CompSDO>> tpElement = tpPool.getElementTable();
                Iterator<String> iterator = cpElement.keySet().iterator();
                String elementName = null;
                while (iterator.hasNext()) {
                    elementName = iterator.next();
                    tpElement.put(elementName, cpElement.get(elementName));
                }
            }
        }
        // Event pattern used throughout: the service-level expression runs if set, otherwise the
        // DTA-level one; never both.
        String evtAcallBegin = service.getEvtAcallBegin();
        if (!StringTool.isNullOrEmpty(evtAcallBegin)) {
            Expr.calc(evtAcallBegin, dtaInfo.getTpId(), 0x0);
            TransLog.getInstance().info("\u76ee\u7684DTA\u5185\u90e8\u8bf7\u6c42\u524d\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + evtAcallBegin + "]", new Object[0]);
        } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtAcallBegin())) {
            evtAcallBegin = dta.getDtaParm().getEvtAcallBegin();
            Expr.calc(evtAcallBegin, dtaInfo.getTpId(), 0x0);
            TransLog.getInstance().info("\u76ee\u7684DTA\u5185\u90e8\u8bf7\u6c42\u524d\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + evtAcallBegin + "]", new Object[0]);
        }
        // The destination service name is in the temporary pool while the route is computed, since
        // the route computation receives that pool.
        EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", drqInfo.getDsvcName());
        try {
            // The request is re-addressed with this DTA as source and no destination, leaving the
            // destination to the route computation.
            drqInfo.setSdtaName(dtaInfo.getDtaName());
            drqInfo.setdDtaName(null);
            drqInfo.setSvcName(service.getName());
            new ComputeRouteImp().computeRouteForDRQ(esAdmin, drqInfo, dtaInfo.getTpId());
            if (drqInfo.getAckFlag() != 1) {
                dtaInfo.setStackInfo(drqInfo.popStack());
            }
        } catch (Exception e) {
            throw new BaseException("11210", e, new Object[] {dtaInfo.getDtaName()});
        }
        // The external node name comes from the routed request; an empty one is refused with code
        // 12115.
        String externalNodeName = drqInfo.getExternalNodeName();
        if (StringTool.isNullOrEmpty(externalNodeName)) {
            // 外部节点名为空
            throw new BaseException("12115");
        }
        String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
        String nodeId = esAdmin.getMachParm(machineName).getNodeId();
        dtaInfo.setNodeName(nodeId);
        // The node must be configured under this DTA's parameters, otherwise code 11239.
        DtaNode dtaNode = dtaParm.getDtaNodeMap().get(externalNodeName);
        if (null == dtaNode) {
            // 节点未配置
            throw new BaseException("11239", new Object[] {dtaParm.getName(), externalNodeName});
        }
        // 确定ip端口
        String ip = dtaNode.getNodeIP();
        // Only the first port of a comma-separated list is used, e.g. "9001,9002" gives 9001.
        int port = TypeConversion.StringToint(dtaNode.getNodePort().split("\\,")[0]);
        String url = dtaNode.getUrl();
        String svcName = null;
        // Outgoing service code: a fixed external code wins, then an external code expression, and
        // the internal service name if neither is set.
        if (StringTool.isNullOrEmpty(service.getExtCode()) && StringTool.isNullOrEmpty(service.getExtCodeExpr())) {
            svcName = service.getName();
        } else if (!StringTool.isNullOrEmpty(service.getExtCode())) {
            svcName = service.getExtCode();
        } else {
            svcName = Expr.calc(service.getExtCodeExpr(), dtaInfo.getTpId(), 0x0).toString();
        }
        EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
        ServiceAddress svcAddress = null;
        // With the microservice frame and server lookup enabled, host, port and URL come from the
        // distribution agent instead of the node settings.
        if (esAdmin.isMicroSvcFrame() && dtaParm.isGetSvrFlag()) {
            IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
            String getSvrExpr = dtaParm.getGetSvrExpr();
            if (!StringTool.isNullOrEmpty(getSvrExpr)) {
                Expr.calc(getSvrExpr, dtaInfo.getTpId(), 0);
            }
            svcAddress = distAgent.getSvrAddr(svcName);
            dtaInfo.setSvcAddr(svcAddress);
            ip = svcAddress.getHostName();
            port = TypeConversion.StringToint(svcAddress.getPort().split("\\,")[0]);
            if ((!StringTool.isNullOrEmpty(svcAddress.getUrl())) && (port > 0)) {
                // "Node" lookup type appends the DTA and node names to the returned URL, separated
                // by the file separator and an underscore.
                if ("Node".equalsIgnoreCase(dtaParm.getFindAddressType())) {
                    url = svcAddress.getUrl() + SysDef.FILE_SP + dtaParm.getDtaName() + "_" + dtaNode.getName();
                } else {
                    url = svcAddress.getUrl();
                }
                if (dtaParm.isAddSvcName()) {
                    url = url + "/" + svcName;
                }
                // When the URL contains the port text, the part after it is kept and a leading
                // slash removed, turning a full address into a path relative to host and port.
                if (url.indexOf(svcAddress.getPort()) > 0) {
                    String[] temp = StringTool.splitStr(url, svcAddress.getPort());
                    if (temp.length > 1) {
                        url = temp[1];
                        if (url.indexOf("/") == 0) {
                            url = url.substring(1);
                        }
                    }
                }
            }
        } else if (!StringTool.isNullOrEmpty(url)) {
            // URL type 2 treats the configured URL as an expression; any other type appends the
            // service code, e.g. "/svc/" and "QRY01" give "/svc/QRY01".
            if (dtaNode.getUrlType() == 2) {
                url = Expr.calc(url, dtaInfo.getTpId(), 0x0).toString();
            } else {
                url = String.format("%s%s", url, svcName);
            }
        }
        TrcLog.log(trcLogName, "url:" + url, new Object[0]);
        EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", service.getName());
        // 该节点已记录为连接异常时拒绝交易
        List<String> list = errorConnNodeIpList.get(dtaInfo.getDtaName() + dtaInfo.getInstId());
        if (list != null && list.contains(ip + "," + port)) {
            drqInfo.setNetErrFlag(true);
            throw new BaseException("11234", new Object[] {dtaInfo.getDtaName(), dtaInfo.getInstId() + "", service.getName(), externalNodeName});
        }
        // Connection is only made when the communicator does not already pass the check for this
        // address.
        if (!comm.check(ip, port)) {
            try {
                // 获取连接
                long timeOut = 0;
                long now = System.currentTimeMillis();
                // Connect timeout mirrors the earlier budget rules but is recomputed from now;
                // only the serial branch refuses a negative result.
                if (!dtaInfo.isSerial()) {
                    if (esAdmin.isFullTimeOut()) {
                        timeOut = drqInfo.getTimeOut() - (now - DtaInfo.getInstance().getCurrTime());
                    } else {
                        if ((service.getTimeOut() == 0) && (dta.getDtaParm().getTimeOut() == 0)) {
                            timeOut = drqInfo.getTimeOut();
                        } else {
                            timeOut = (service.getTimeOut() != 0) ? service.getTimeOut() * 1000 - (now - DtaInfo.getInstance().getCurrTime())
                                    : dta.getDtaParm().getTimeOut() * 1000 - (now - DtaInfo.getInstance().getCurrTime());
                        }
                    }
                } else {
                    long dstTimeOut = (service.getTimeOut() != 0) ? service.getTimeOut() * 1000 : dta.getDtaParm().getTimeOut() * 1000;
                    timeOut = dstTimeOut - (now - DtaInfo.getInstance().getCurrTime());
                    if (drqInfo.getTimeOut() - (now - DtaInfo.getInstance().getCurrTime()) < timeOut) {
                        timeOut = drqInfo.getTimeOut() - (now - DtaInfo.getInstance().getCurrTime());
                    }
                    if (timeOut < 0) throw new BaseException("11233", new Object[] {dtaInfo.getDtaName(), dtaInfo.getInstId() + "", service.getName()});
                }
                // An adapter short-circuit replaces the local communicator, and FormatGroup below
                // uses that replacement; the caller's communicator is not changed.
                if (isAdapterShort(dtaInfo.getTpId())) {
                    comm = new AdapterShortComm();
                    comm.connect(ip, port, url, (int) timeOut);
                } else {
                    comm.connect(ip, port, url, (int) timeOut);
                }
            } catch (Exception e) {
                // Any connect failure becomes code 11114, which remoteCall counts as a network
                // error.
                throw new BaseException("11114", e, new Object[] {ip, port});
            }
            // The list for this DTA and instance is created on its first connection, and each
            // address is added only once.
            List<String> nodeList = nodeIpList.get(dtaInfo.getDtaName() + dtaInfo.getInstId());
            if (nodeList == null) {
                nodeList = new ArrayList<>();
                nodeIpList.put(dtaInfo.getDtaName() + dtaInfo.getInstId(), nodeList);
            }
            if (!nodeList.contains(ip + "," + port)) {
                nodeList.add(ip + "," + port);
            }
        }
        TrcLog.log(trcLogName, "connect end", new Object[0]);
        // 配置了组织文件时组织发送文件
        if (!StringTool.isNullOrEmpty(service.getbFile())) {// 子交易配置了组织文件
            String serviceEvtBfileBegin = service.getEvtBfileBegin();
            if (!StringTool.isNullOrEmpty(serviceEvtBfileBegin)) {
                Expr.calc(serviceEvtBfileBegin, dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u7ec4\u7ec7\u6587\u4ef6\u524d\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + serviceEvtBfileBegin + "]", new Object[0]);
            } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtBfileBegin())) {
                Expr.calc(dta.getDtaParm().getEvtBfileBegin(), dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u7ec4\u7ec7\u6587\u4ef6\u524d\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + dta.getDtaParm().getEvtBfileBegin() + "]", new Object[0]);
            }
            // 子交易可能会设置组织文件的格式类
            FormatParam formatParam = new FormatParam();
            formatParam.setEpId(dtaInfo.getTpId());
            formatParam.setGroupId(0x0);
            formatParam.setFileName(service.getbFile());
            formatParam.setFormatRegister(abstractFormatRegister);
            new StandardFileFormat().buildFile(formatParam);
            String serviceEvtBfileEnd = service.getEvtBfileEnd();
            if (!StringTool.isNullOrEmpty(serviceEvtBfileEnd)) {
                Expr.calc(serviceEvtBfileEnd, dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u7ec4\u7ec7\u6587\u4ef6\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + serviceEvtBfileEnd + "]", new Object[0]);
            } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtBfileEnd())) {
                Expr.calc(dta.getDtaParm().getEvtBfileEnd(), dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u7ec4\u7ec7\u6587\u4ef6\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + dta.getDtaParm().getEvtBfileEnd() + "]", new Object[0]);
            }
        }
        // File sending happens when the request carries files or an output-file setting exists.
        boolean isfile = dtaInfo.getDrqInfo().isFile();// 请求是否携带文件
        if (isfile || !StringTool.isNullOrEmpty(service.getoFile())) {
            // 发送文件前事件
            String serviceEvtSfileBegin = service.getEvtSfileBegin();
            if (!StringTool.isNullOrEmpty(serviceEvtSfileBegin)) {
                Expr.calc(serviceEvtSfileBegin, dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u53d1\u9001\u6587\u4ef6\u524d\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + serviceEvtSfileBegin + "]", new Object[0]);
            } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtSfileBegin())) {
                Expr.calc(dta.getDtaParm().getEvtSfileBegin(), dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u53d1\u9001\u6587\u4ef6\u524d\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + dta.getDtaParm().getEvtSfileBegin() + "]", new Object[0]);
            }
            String fileNameExpr = service.getoFile();
            String[] fileNames = null;
            // For requests carrying files, the output-file expression only runs for its side
            // effects; names are then read from the filename list of the first format record.
            if (isfile) {
                if (!StringTool.isNullOrEmpty(fileNameExpr)) {
                    Expr.calc(fileNameExpr, dtaInfo.getTpId(), 0x0);
                }
                ArrayList<CompSDO> SDO = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
                ArrayList<Object> lists = SDO.get(0).get("__GDTA_FILENAME").get();
                fileNames = new String[lists.size()];
                int i = 0;
                Iterator<Object> it = lists.iterator();
                while (it.hasNext()) {
                    String name = (String) it.next();
                    fileNames[i] = name;
                    i++;
                }
                // Under adapter short-circuit the file names are still gathered but nothing is
                // sent.
                if (!isAdapterShort(dtaInfo.getTpId())) {
                    comm.sendFile(fileNames);
                }
            } else {
                // Otherwise the expression result is split on "+", e.g. "a.txt+b.txt" gives two
                // files sent to the node's file address.
                fileNames = ((String) Expr.calc(fileNameExpr, dtaInfo.getTpId(), 0x0)).split("\\+");
                FileClient fileClient = new FileClient(dtaNode.getNodeFIP(), Integer.parseInt(dtaNode.getNodeFPort()));
                if (!isAdapterShort(dtaInfo.getTpId())) {
                    for (String fileName : fileNames) {
                        fileClient.sendFile(fileName);
                    }
                }
            }
            // 发送文件后事件
            String serviceEvtSfileEnd = service.getEvtSfileEnd();
            if (!StringTool.isNullOrEmpty(serviceEvtSfileEnd)) {
                Expr.calc(serviceEvtSfileEnd, dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u6587\u4ef6\u53d1\u9001\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + serviceEvtSfileEnd + "]", new Object[0]);
            } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtSfileEnd())) {
                Expr.calc(dta.getDtaParm().getEvtSfileEnd(), dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u6587\u4ef6\u53d1\u9001\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + dta.getDtaParm().getEvtSfileEnd() + "]", new Object[0]);
            }
        }
        availableTime -= System.currentTimeMillis() - dtaInfo.getCurrTime();
        // 组织发送数据
        FormatGroup fg = new FormatGroup(dta.getDtaParm(), comm, dtaInfo.getTpId(), (int) availableTime);
        fg.setAbstractFormatRegister(abstractFormatRegister);
        // The group is stored in DtaInfo because handleRsp receives through it and closes its
        // communicator on failure.
        dtaInfo.setFormatGroup(fg);
        fg.setInstId(dtaInfo.getInstId());
        // 更新新节点信息
        DtaRunProcess.beginNodeInfo(dta.getName(), externalNodeName, service.getName());
        fg.setNodeName(externalNodeName);
        BaseException ex = null;
        try {
            boolean bFlag = false;
            // True when an output protocol format is configured; passed to sendFormat.
            if (!StringTool.isNullOrEmpty(dta.getDtaParm().getoPrtcFmt())) {
                // 配置了输出协议格式
                bFlag = true;
            }
            StackInfo stackInfo = DtaInfo.getInstance().getStackInfo();
            // When the response belongs to another DTA, the inner response is forwarded first
            // through the DRQ, and handleRsp then skips receiving here.
            if ((drqInfo.getAckFlag() != 1) && (!stackInfo.getResDta().equals(dtaInfo.getDtaName()))) {
                // 响应方不是本DTA时先转发内部响应
                drqInfo.setDstType(stackInfo.getResType());
                drqInfo.setdDtaName(stackInfo.getResDta());
                drqInfo.setdMachnName(stackInfo.getResMch());
                drqInfo.setSmachnName(dtaInfo.getMachineName());// 静态配置没有值
                drqInfo.setDsvcName(stackInfo.getSvcName());
                long now = System.currentTimeMillis();
                drqInfo.setSvcName(service.getName());
                drqInfo.setSrcType(1);
                // Global mode carries the remaining time on; otherwise the configured timeout
                // minus elapsed replaces it, and with neither configured it is left unchanged.
                if (esAdmin.isFullTimeOut()) {
                    drqInfo.setTimeOut(drqInfo.getTimeOut() - (now - DtaInfo.getInstance().getCurrTime()));
                } else {
                    if (((service.getTimeOut() != 0) || (dta.getDtaParm().getTimeOut() != 0))) {
                        drqInfo.setTimeOut((service.getTimeOut() != 0) ? service.getTimeOut() * 1000 - (now - DtaInfo.getInstance().getCurrTime())
                                : dta.getDtaParm().getTimeOut() * 1000 - (now - DtaInfo.getInstance().getCurrTime()));
                    }
                }
                String sessionNo = "";
                // 获取会话号
                DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
                String sessionEvent = dtaParam.getSession();
                // Forwarding needs a session expression, whose result becomes the request id;
                // without one the call fails with code 11261.
                if (StringTool.isNullOrEmpty(sessionEvent)) {
                    // 会话事件未配置
                    throw new BaseException("11261", new Object[] {dtaInfo.getDtaName()});
                }
                sessionNo = (String) Expr.calc(sessionEvent, dtaInfo.getTpId(), 0x0);
                drqInfo.setReqId(sessionNo);
                // Queue type 2 when the responder is the request's original source DTA, otherwise
                // 3.
                if (stackInfo.getResDta().equals(drqInfo.getSsDtaName())) {
                    drqInfo.setqType((short) 2);
                } else {
                    drqInfo.setqType((short) 3);
                }
                drqInfo.setSdtaName(dtaInfo.getDtaName());
                drqInfo.setCpId(dtaInfo.getCpId());// 具体返回的复制数据池
                TrcLog.log(trcLogName, "\u54cd\u5e94DTAname----" + stackInfo.getResDta(), new Object[0]);
                DRQ.sendData(drqInfo, DRQ.RESPONSE);
                // Marked as not sent, so the later flow sees the response as handed over here.
                dtaInfo.setSendInnerRsped(false);
            }
            try {
                // The formatted message is only sent when the request carried files; on any send
                // error the connection is closed before rethrowing.
                if (!isfile) {
                    // 发送报文
                    fg.sendFormat(bFlag);
                }
            } catch (Exception e) {
                // 若发现异常则关闭连接
                comm.close();
                throw e;
            }
            if (esAdmin.isMicroSvcFrame() && dtaParm.isQualitySvr()) {
                // 微服务相关处理
                IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
                distAgent.requestSvrBegin(svcAddress);
            }
            dtaInfo.setSendEndFlag(true);
            String evtAcallEnd = service.getEvtAcallEnd();
            if (!StringTool.isNullOrEmpty(evtAcallEnd)) {
                Expr.calc(evtAcallEnd, dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u5185\u90e8\u8bf7\u6c42\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + evtAcallEnd + "]", new Object[0]);
            } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtAcallEnd())) {
                Expr.calc(dta.getDtaParm().getEvtAcallEnd(), dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u5185\u90e8\u8bf7\u6c42\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + dta.getDtaParm().getEvtAcallEnd() + "]", new Object[0]);
            }
        } catch (BaseException e) {
            DtaRunProcess.endNodeInfo(dta.getName(), externalNodeName, false);
            ex = e;
            throw e;
        } catch (Exception e) {
            DtaRunProcess.endNodeInfo(dta.getName(), externalNodeName, false);
            // Non-platform exceptions are wrapped as code 11237 with DTA name, instance and
            // service.
            ex = new BaseException("11237", e, new Object[] {dtaInfo.getDtaName(), dtaInfo.getInstId(), dtaInfo.getSvcName()});
            throw ex;
        } finally {
            // Runs on success and failure: clears the file flag, runs the conversation-begin event
            // and empties the filename list for the next call.
            dtaInfo.getDrqInfo().setisFile(false);
            try {
                // 会话服务开始事件，并清空文件名列表
                String evtConvsvcBegin = service.getEvtConvsvcBegin();
                if (!StringTool.isNullOrEmpty(evtConvsvcBegin)) {
                    Expr.calc(evtConvsvcBegin, dtaInfo.getTpId(), 0x0);
                    TransLog.getInstance().info("\u76ee\u7684DTA\u5185\u90e8\u8bf7\u6c42\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + evtConvsvcBegin + "]", new Object[0]);
                } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtConvsvcBegin())) {
                    Expr.calc(dta.getDtaParm().getEvtConvsvcBegin(), dtaInfo.getTpId(), 0x0);
                    TransLog.getInstance().info("\u76ee\u7684DTA\u5185\u90e8\u8bf7\u6c42\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + dta.getDtaParm().getEvtConvsvcBegin() + "]", new Object[0]);
                }
                FieldSDO fieldSDO = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT").get(0).getItemList().get("__GDTA_FILENAME");
                if (fieldSDO != null) {
                    fieldSDO.get().clear();
                }
            } catch (Exception e) {
                e.printStackTrace(BaseLog.getExpOut());
                // A cleanup failure is only thrown when no earlier error is propagating; otherwise
                // it is just printed.
                if (ex == null) {
                    throw new BaseException("11237", e, new Object[] {dtaInfo.getDtaName(), dtaInfo.getInstId(), dtaInfo.getSvcName()});
                }
            }
        }
        TransLog.getInstance().info("\u76ee\u7684DTA\u76ee\u7684Dta\u5904\u7406\u5916\u90e8\u8bf7\u6c42\u7ed3\u675f", new Object[0]);
    }

    /**
     * 处理交易响应
     *
     * @throws BaseException
     */
    public void handleRsp(com.seltaza.starring.struct.dta.DTA dta, IComm comm) throws BaseException {
        TransLog.getInstance().info("\u76ee\u7684DTA\u5904\u7406\u5916\u90e8\u54cd\u5e94\u5f00\u59cb", new Object[0]);
        // Relies on handleReq having run in this call, since it reads the stack entry, the service
        // and the FormatGroup it stored.
        DrqMsgInfo drqInfo = DtaInfo.getInstance().getDrqInfo();
        ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
        DtaInfo dtaInfo = DtaInfo.getInstance();
        Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, drqInfo.getDsvcName());
        StackInfo stackInfo = DtaInfo.getInstance().getStackInfo();
        // 仅在需要本DTA接收响应时处理
        if ((drqInfo.getAckFlag() == 1) || ((stackInfo != null) && !stackInfo.getResDta().equals(dtaInfo.getDtaName()))) {
            return;
        }
        String externalNodeName = drqInfo.getExternalNodeName();
        DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
        DtaNode dtaNode = dtaParm.getDtaNodeMap().get(externalNodeName);
        try {
            // With a receive-file setting, the response message itself is not read; only files are
            // taken below.
            if (StringTool.isNullOrEmpty(service.getiFile())) {
                // 如果子交易未配置接收文件，则接收响应报文
                ((FormatGroup) dtaInfo.getFormatGroup()).recvFormat();
            }
        } catch (BaseException e) {
            ((FormatGroup) dtaInfo.getFormatGroup()).getComm().close();
            // On receive failure the group's connection is closed and the node marked failed;
            // non-platform errors become code 11241.
            DtaRunProcess.endNodeInfo(dta.getName(), externalNodeName, false);
            throw e;
        } catch (Exception e) {
            ((FormatGroup) dtaInfo.getFormatGroup()).getComm().close();
            DtaRunProcess.endNodeInfo(dta.getName(), externalNodeName, false);
            // 交易接收出错
            throw new BaseException("11241", e, new Object[] {dta.getName(), service.getName()});
        } finally {
            // 服务接收后事件
            String evtConvsvcEnd = service.getEvtConvsvcEnd();
            // Conversation-end event runs even when receiving failed.
            if (!StringTool.isNullOrEmpty(evtConvsvcEnd)) {
                Expr.calc(evtConvsvcEnd, dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u4ea4\u6613\u63a5\u6536\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + evtConvsvcEnd + "]", new Object[0]);
            } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtConvsvcEnd())) {
                Expr.calc(dta.getDtaParm().getEvtConvsvcEnd(), dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u4ea4\u6613\u63a5\u6536\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + dta.getDtaParm().getEvtConvsvcEnd() + "]", new Object[0]);
            }
        }
        DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
        String errExpr = dtaParam.getErrOpn();
        if (!StringTool.isNullOrEmpty(errExpr)) {
            TransLog.getInstance().info("\u76ee\u7684DTA\u9519\u8bef\u5224\u65ad\u5904\u7406\uff0c\u8868\u8fbe\u5f0f[" + errExpr + "]", new Object[0]);
            // The error expression must evaluate to a Boolean; true marks an application error
            // (error number 1) and writes code 18000 with its message into the format record.
            if ((Boolean) Expr.calc(errExpr, dtaInfo.getTpId(), 0x0)) {
                drqInfo.setDrqErrNo(1);// 置为true,为应用错误
                TransLog.getInstance().info("\u76ee\u7684DTA\u9519\u8bef\u5224\u65ad\u5904\u7406\uff0c\u8fd4\u56de\u4e3atrue\uff0c\u5e94\u7528\u9519\u8bef", new Object[0]);
                EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", "18000");// 取标准错误码
                EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", "\u5e94\u7528\u9519\u8bef");// 取标准错误码对应的错误描述
            }
        }
        // The node counts as successful only when no error number was set.
        DtaRunProcess.endNodeInfo(dta.getName(), externalNodeName, drqInfo.getDrqErrNo() == 0);
        try {
            boolean isFile = false;
            // Content types are matched case-insensitively, e.g. "Multipart/Form-Data; boundary=x"
            // marks the response as carrying files.
            String conType = comm.getrespHeader("Content-Type");// 只适用于HTTP
            if (!StringTool.isNullOrEmpty(conType)) {
                // 响应包含文件
                if (conType.toUpperCase().contains("multipart/form-data".toUpperCase())) {
                    isFile = true;
                } else if (conType.toUpperCase().contains("application/octet-stream".toUpperCase())) {
                    isFile = true;
                }
            }
            String fileName = service.getiFile();
            if (isFile || !StringTool.isNullOrEmpty(fileName)) {
                String serviceEvtRfileBegin = service.getEvtRfileBegin();
                // 接收文件前事件
                if (!StringTool.isNullOrEmpty(serviceEvtRfileBegin)) {
                    Expr.calc(serviceEvtRfileBegin, dtaInfo.getTpId(), 0x0);
                    TransLog.getInstance().info("\u76ee\u7684DTA\u63a5\u6536\u6587\u4ef6\u524d\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + service.getEvtRfileBegin() + "]", new Object[0]);
                } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtRfileBegin())) {
                    Expr.calc(dta.getDtaParm().getEvtRfileBegin(), dtaInfo.getTpId(), 0x0);
                    TransLog.getInstance().info("\u76ee\u7684DTA\u63a5\u6536\u6587\u4ef6\u524d\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + dta.getDtaParm().getEvtRfileBegin() + "]", new Object[0]);
                }
                // File responses read names from the filename list after the input-file expression
                // runs; otherwise the expression result split on "+" gives the names fetched from
                // the node's file address.
                if (isFile) {
                    if (!StringTool.isNullOrEmpty(fileName)) {
                        Expr.calc(fileName, dtaInfo.getTpId(), 0x0);
                    }
                    ArrayList<CompSDO> SDO = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
                    ArrayList<Object> list = SDO.get(0).get("__GDTA_FILENAME").get();
                    String[] fileNames = new String[list.size()];
                    int i = 0;
                    Iterator<Object> its = list.iterator();
                    while (its.hasNext()) {
                        String name = (String) its.next();
                        fileNames[i] = name;
                        i++;
                    }
                    // Under adapter short-circuit no file is received, matching the send side.
                    if (!isAdapterShort(dtaInfo.getTpId())) {
                        comm.recvFile(fileNames);
                    }
                } else {
                    String[] fileNames = ((String) Expr.calc(service.getiFile(), dtaInfo.getTpId(), 0x0)).split("\\+");
                    FileClient fileClient = new FileClient(dtaNode.getNodeFIP(), Integer.parseInt(dtaNode.getNodeFPort()));
                    if (!isAdapterShort(dtaInfo.getTpId())) {
                        for (String filename : fileNames) {
                            fileClient.recvFile(filename);
                        }
                    }
                }
                // 接收文件后事件
                if (!StringTool.isNullOrEmpty(service.getEvtRfileEnd())) {
                    Expr.calc(service.getEvtRfileEnd(), dtaInfo.getTpId(), 0x0);
                    TransLog.getInstance().info("\u76ee\u7684DTA\u63a5\u6536\u6587\u4ef6\u540e\u4e8b\u4ef6\uff0c\u54cd\u8868\u8fbe\u5f0f[" + service.getEvtRfileEnd() + "]", new Object[0]);
                } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtRfileEnd())) {
                    Expr.calc(dta.getDtaParm().getEvtRfileEnd(), dtaInfo.getTpId(), 0x0);
                    TransLog.getInstance().info("\u76ee\u7684DTA\u63a5\u6536\u6587\u4ef6\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + dta.getDtaParm().getEvtRfileEnd() + "]", new Object[0]);
                }
            }
            // 解析文件
            if (!StringTool.isNullOrEmpty(service.getpFile())) {
                // 解析文件前事件
                if (!StringTool.isNullOrEmpty(service.getEvtPfileBegin())) {
                    Expr.calc(service.getEvtPfileBegin(), dtaInfo.getTpId(), 0x0);
                    TransLog.getInstance().info("\u76ee\u7684DTA\u89e3\u6790\u6587\u4ef6\u524d\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + service.getEvtPfileBegin() + "]", new Object[0]);
                } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtPfileBegin())) {
                    Expr.calc(dta.getDtaParm().getEvtPfileBegin(), dtaInfo.getTpId(), 0x0);
                    TransLog.getInstance().info("\u76ee\u7684DTA\u89e3\u6790\u6587\u4ef6\u524d\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + dta.getDtaParm().getEvtPfileBegin() + "]", new Object[0]);
                }
                // 子交易可能会设置解析报文的格式类
                FormatParam formatParam = new FormatParam();
                formatParam.setEpId(dtaInfo.getTpId());
                formatParam.setGroupId(0x0);
                formatParam.setFileName(service.getpFile());
                formatParam.setFormatRegister(abstractFormatRegister);
                new StandardFileFormat().parseFile(formatParam);
                // 解析文件后事件
                if (!StringTool.isNullOrEmpty(service.getEvtPfileEnd())) {
                    Expr.calc(service.getEvtPfileEnd(), dtaInfo.getTpId(), 0x0);
                    TransLog.getInstance().info("\u76ee\u7684DTA\u89e3\u6790\u6587\u4ef6\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + service.getEvtPfileEnd() + "]", new Object[0]);
                } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtPfileEnd())) {
                    Expr.calc(dta.getDtaParm().getEvtPfileEnd(), dtaInfo.getTpId(), 0x0);
                    TransLog.getInstance().info("\u76ee\u7684DTA\u89e3\u6790\u6587\u4ef6\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + dta.getDtaParm().getEvtPfileEnd() + "]", new Object[0]);
                }
            }
        } catch (BaseException e) {
            throw new BaseException("10321", new Object[] {"FileName", "\u76ee\u7684DTA\u63a5\u6536\u6587\u4ef6\u5931\u8d25"});
        }
        TransLog.getInstance().info("\u76ee\u7684DTA\u5904\u7406\u5916\u90e8\u54cd\u5e94\u7ed3\u675f", new Object[0]);
    }

    /**
     * 发送内部响应
     * 
     * @param dta 目的DTA事务
     */
    @Override
    public void sendInnerRsp(com.seltaza.starring.struct.dta.DTA dta) throws BaseException {
        // Source-consumer DTAs in the response role return nothing here, matching the mapping
        // branch in handleReq.
        if ((SystemParameter.DTAPARM_CONSTYPE_SOUR == dta.getDtaParm().getConsType())
                && (SystemParameter.DTAPARM_ROLETYPE_RSP == dta.getDtaParm().getRoleType())) {
            return;
        }
        TransLog.getInstance().info("\u76ee\u7684DTA\u53d1\u9001\u5185\u90e8\u54cd\u5e94\u5f00\u59cb", new Object[0]);
        DtaInfo dtaInfo = DtaInfo.getInstance();
        DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
        try {
            Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, DtaInfo.getInstance().getDrqInfo().getDsvcName());
            // Marked as not sent before popping; once handleReq has popped the entry, a later pop
            // may find none.
            dtaInfo.setSendInnerRsped(false);
            StackInfo stackInfo = drqInfo.popStack();
            // Returning here still runs the finally block, which decrements the parallel count
            // and, when not serial, sends the request with its current queue type.
            if ((stackInfo == null) || StringTool.isNullOrEmpty(stackInfo.getResMch())) {
                return;
            }
            drqInfo.setDstType(stackInfo.getResType());
            drqInfo.setdDtaName(stackInfo.getResDta());
            drqInfo.setdMachnName(stackInfo.getResMch());
            drqInfo.setSmachnName(dtaInfo.getMachineName());// 静态配置没有值
            drqInfo.setDsvcName(stackInfo.getSvcName());
            long now = System.currentTimeMillis();
            drqInfo.setSvcName(service.getName());
            drqInfo.setSrcType(1);
            // Same timeout carry-over as the forwarding path in handleReq.
            if (PoolOperate.getParmPool().getEsadmin().isFullTimeOut()) {
                drqInfo.setTimeOut(drqInfo.getTimeOut() - (now - DtaInfo.getInstance().getCurrTime()));
            } else {
                if (((service.getTimeOut() != 0) || (dta.getDtaParm().getTimeOut() != 0))) {
                    drqInfo.setTimeOut((service.getTimeOut() != 0) ? service.getTimeOut() * 1000 - (now - DtaInfo.getInstance().getCurrTime())
                            : dta.getDtaParm().getTimeOut() * 1000 - (now - DtaInfo.getInstance().getCurrTime()));
                }
            }
            drqInfo.setReqId(stackInfo.getReqId());
            // Stack response code 200 maps to queue type 1, 100 to 2, anything else to 3.
            drqInfo.setqType(stackInfo.getRsp() == 200 ? (short) 1
                    : (stackInfo.getRsp() == 100 ? (short) 2 : (short) 3));
            drqInfo.setSdtaName(dtaInfo.getDtaName());
            drqInfo.setCpId(dtaInfo.getCpId());// 具体返回的复制数据池
            // 重置当前服务名
            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", service.getName());
            IRespCode code = new RespCode();
            int errCode = drqInfo.getDrqErrNo();
            DtaParam dtaParam = dta.getDtaParm();
            // Success runs the expression of the first error-table row with code 0, if any; a
            // non-zero error number is handed to the error processor.
            if (errCode == 0) {
                ArrayList<ErrTab> list = (ArrayList<ErrTab>) dtaParam.getErrTab();
                String successExpr = "";
                for (Iterator<ErrTab> it = list.iterator(); it.hasNext();) {
                    ErrTab success = it.next();
                    if (success.getErrCode() == 0) {
                        successExpr = success.getErrExpr();
                        break;
                    }
                }
                if (!StringTool.isNullOrEmpty(successExpr)) {
                    code.processSuccess(successExpr, dtaInfo.getTpId());
                }
            } else {
                code.processErr(dtaParam, errCode, dtaInfo.getTpId());
            }
            // 内部响应前事件
            if (!StringTool.isNullOrEmpty(service.getEvtReturnBegin())) {
                Expr.calc(service.getEvtReturnBegin(), dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u5185\u90e8\u54cd\u5e94\u524d\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + service.getEvtReturnBegin() + "]", new Object[0]);
            } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtReturnBegin())) {
                Expr.calc(dta.getDtaParm().getEvtReturnBegin(), dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u5185\u90e8\u54cd\u5e94\u524d\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + dta.getDtaParm().getEvtReturnBegin() + "]", new Object[0]);
            }
            // The temporary pool is copied into the copy pool; for another machine the copy pool
            // is also serialized into the buffer sent with the message.
            DataPool.copyPool(dtaInfo.getTpId(), drqInfo.getCpId());
            if (!drqInfo.isSameMachineFlag()) {
                byte[] buff = EPOper.epToBuf(drqInfo.getCpId());
                drqInfo.setSdoBuffer(buff);
            }
        } catch (BaseException e) {
            throw e;
        } catch (Exception e) {
            throw new BaseException("11251", e, new Object[] {dtaInfo.getDtaName(), dtaInfo.getSvcName()});
        } finally {
            // 减少并发计数、发送内部响应并执行内部响应后事件
            Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
            // Service lookup here uses the resolved service name, not the request's destination
            // service name used in the try block.
            ParalMsgReg.reduceParal(dtaInfo.getDtaName(), dtaInfo.getMachineName(), drqInfo.getParVersion(), drqInfo.getSvcPrio(), drqInfo.getDstType());
            // Serial calls from remoteCall send nothing through the DRQ; only parallel calls send.
            if (!dtaInfo.isSerial()) {
                DRQ.sendData(drqInfo, drqInfo.getqType());
            }
            if (!StringTool.isNullOrEmpty(service.getEvtReturnEnd())) {
                Expr.calc(service.getEvtReturnEnd(), dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u5185\u90e8\u54cd\u5e94\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + service.getEvtReturnEnd() + "]", new Object[0]);
            } else if (!StringTool.isNullOrEmpty(dta.getDtaParm().getEvtReturnEnd())) {
                Expr.calc(dta.getDtaParm().getEvtReturnEnd(), dtaInfo.getTpId(), 0x0);
                TransLog.getInstance().info("\u76ee\u7684DTA\u5185\u90e8\u54cd\u5e94\u540e\u4e8b\u4ef6\uff0c\u8868\u8fbe\u5f0f[" + dta.getDtaParm().getEvtReturnEnd() + "]", new Object[0]);
            }
        }
        TransLog.getInstance().info("\u76ee\u7684DTA\u53d1\u9001\u5185\u90e8\u54cd\u5e94\u7ed3\u675f", new Object[0]);
    }

    /**
     * 事务结束处理
     */
    @Override
    public void down(IComm comm) {
        try {
            DtaInfo dtaInfo = DtaInfo.getInstance();
            com.seltaza.starring.struct.dta.DTA dta = (com.seltaza.starring.struct.dta.DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
            // Only short connections are closed; others stay open for the next request.
            if (SystemParameter.DTAPARM_CNCTTYPE_SHORT == dta.getDtaParm().getCnctType()) {
                comm.close();
            }
            DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
            // Without a request there is nothing to record or release, so the cleanup below is
            // skipped.
            if (drqInfo == null) {
                return;
            }
            String svcName = dtaInfo.getSvcName();
            // Falls back to the request's service name when handleReq never set one.
            if (StringTool.isNullOrEmpty(svcName)) svcName = drqInfo.getDsvcName();
            DtaRunProcess.endRecStat(dtaInfo.getState(), dtaInfo.getDtaName(), dtaInfo.getInstId(), svcName, drqInfo.getsDtaSeq(), 1);
            // The copy pool is returned unless it came from this machine, was sent by this DTA and
            // the DTA is not a source-consumer.
            if ((!drqInfo.isSameMachineFlag())||(!drqInfo.getSdtaName().equals(dtaInfo.getDtaName()))||(SystemParameter.DTAPARM_CONSTYPE_SOUR == dta.getDtaParm().getConsType())) {
                DataPoolManager.restoreEpId(drqInfo.getCpId());
            }
            // Clears global variables and registered errors so the next request starts empty.
            GVarContainer.clearVar();
            BaseException.clearErrRegInfo();
            TransLog.getInstance().info("\u76ee\u7684DTA\u76ee\u7684DTA\u5904\u7406\u7ed3\u675f", new Object[0]);
        } catch (Exception e) {
            // Failures here are printed, never thrown.
            e.printStackTrace(BaseLog.getExpOut());
        }
    }

    /**
     * Decides whether the remaining time, in ms, is worth attempting; zero or less always returns
     * false.
     */
    protected boolean calculateTimeOut(long availableTime) {
        boolean result = false;
        if (availableTime > 0) {
            long tranTime = 0;// 交易需要的时间
            float chkTime = 0.0F;// 余地时间
            float minTime = 0.0F;// 统计时间
            // 得到当前交易的超时时间
            DtaInfo dtaInfo = DtaInfo.getInstance();
            com.seltaza.starring.struct.dta.DTA dta = (com.seltaza.starring.struct.dta.DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
            DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaInfo.getDtaName());
            Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, DtaInfo.getInstance().getDrqInfo().getDsvcName());
            // Configured time in seconds, service first, converted to ms.
            tranTime = service.getTimeOut() != 0 ? service.getTimeOut() : dta.getDtaParm().getTimeOut();
            tranTime *= 1000;
            ServiceCountInfo serviceConuntInfo = dtaRunInfo.getSrvInfoHashMap().get(service.getName());
            // Positive budgets get 1 ms added before comparison.
            chkTime = availableTime;
            if (chkTime > 0) {
                chkTime = chkTime + 1;
            }
            // Estimated minimum from statistics once over 50 calls with some successes, e.g. min
            // 300, total 60000, count 100: (1200 + 1200)/12 = 200; the average term uses integer
            // division.
            if ((serviceConuntInfo.getTranNum() > 50) && (serviceConuntInfo.getSucessdNum() != 0L)) {
                minTime = (4L * serviceConuntInfo.getMinProcessTime() + 2L * serviceConuntInfo.getProcessTime() / serviceConuntInfo.getTranNum()) / 12f;
            } else {
                // Too few statistics gives a slightly negative estimate, so the final test never
                // rejects.
                minTime = -0.00005f;
            }
            // The estimate never exceeds the recorded minimum processing time.
            if (minTime > serviceConuntInfo.getMinProcessTime()) {
                minTime = serviceConuntInfo.getMinProcessTime();
            }
            // Accepts a budget larger than the whole configured time, e.g. 10001 over 10000.
            if ((chkTime == 0) || (chkTime > tranTime) && (tranTime > 0)) {
                result = true;
            } else if ((availableTime > (tranTime * 0.2)) && (minTime > tranTime * 0.5)) {
                result = true;
            } else {
                // Otherwise rejects only when the budget is under half the estimate, e.g. 1001
                // against 8000 fails, 3001 against 200 passes.
                if (chkTime < minTime * 0.5) {
                    result = false;
                } else {
                    result = true;
                }
            }
        }
        TransLog.getInstance().info("\u76ee\u7684DTA\u68c0\u67e5\u662f\u5426\u6709\u5269\u4f59\u65f6\u95f4[" + result + "]", new Object[0]);
        return result;
    }

    /**
     * Reads the short-circuit flag from the first format record each time; only the text "0" means
     * short-circuit, any other value or null does not.
     */
    private boolean isAdapterShort(String tpid) {
        String shortStatus = (String) EPOper.get(tpid, "__GDTA_FORMAT[0].__GDTA_SHORT[0]", 0);
        if ("0".equals(shortStatus)) {
            TransLog.getInstance().info("\u9002\u914d\u5668\u77ed\u8def\u72b6\u6001\u53c2\u6570[\"" + shortStatus + "\"],\u9002\u914d\u5668\u77ed\u8def", new Object[0]);
            return true;
        }
        return false;
    }

    /**
     * Runs one request and response synchronously on the current thread, returning true only when
     * both succeed; saved DtaInfo fields are restored in the finally block.
     */
    @Override
    public boolean remoteCall(String dtaName, String svcName) {
        boolean result = false;
        DtaInfo dtaInfo = DtaInfo.getInstance();
        DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
        // Values saved here are put back in the finally block so the caller's context survives the
        // nested call.
        String dtaNameBak = dtaInfo.getDtaName();
        String svcNameBak = dtaInfo.getSvcName();
        String logPathBak = dtaInfo.getLogpath();
        String inElement = dtaInfo.getInElemName();
        String outElement = dtaInfo.getOutElemName();
        int dtaTypeBak = dtaInfo.getDtaType();
        com.seltaza.starring.struct.dta.DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
        IComm comm = null;
        try {
            // Serial mode makes handleReq use serial timeouts and stops sendInnerRsp from sending
            // through the DRQ.
            dtaInfo.setSerial(true);
            dtaInfo.setDtaType(1);
            dtaInfo.setParentLogStepNo(drqInfo.getLogStep());
            dtaInfo.setLogStepNo(0);
            dtaInfo.setHeadBuffer(null);
            dtaInfo.setAdapterLogParam(null);
            dtaInfo.setLogpath(null);
            dtaInfo.setSysLogParam(null);
            drqInfo.setdDtaName(dtaName);
            drqInfo.setSvcName(svcName);
            String tpID = dtaInfo.getTpId();
            // The copy pool is set to the temporary pool, so the response copy in sendInnerRsp
            // lands in the caller's own pool.
            dtaInfo.setCpId(tpID);// 具体返回的复制数据池
            // Borrows a communicator for the DTA, passing 3000; it is handed back to the manager
            // in the finally block.
            comm = ConnManager.getInstance().getItem(dtaName, 3000);
            dtaInfo.setInstId(dtaInfo.getInstId());
            dtaInfo.setMachineName(RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName());
            dtaInfo.setTpId(tpID);
            dtaInfo.setDtaName(dtaName);
            dtaInfo.setSvcName(svcName);
            DtaRunProcess.beginRecStat(dtaInfo.getDtaName(), drqInfo.getDsvcName(), dtaInfo.getInstId(), 0, drqInfo.getsDtaSeq(), 1);
            // Same connection-type rule as init.
            comm.init(SystemParameter.DTAPARM_CNCTTYPE_SHORT != dta.getDtaParm().getCnctType());
            // 执行请求和响应
            Exception reqErr = null;
            try {
                // A request failure is recorded as errNo 2 and state 2 but does not stop handleRsp
                // from running; it is raised again once handleRsp returns.
                handleReq(comm, dta);
            } catch (Exception e) {
                // A request failure is recorded as error number 2 and state 2.
                drqInfo.setDrqErrNo(2);
                dtaInfo.setState(2);
                reqErr = e;
            }
            // 响应数据
            try {
                handleRsp(dta, comm);
            } catch (Exception e) {
                dtaInfo.setState(3);
                // A response failure sets state 3 and error number 3 only if no earlier error was
                // recorded.
                if (drqInfo.getDrqErrNo() == 0) drqInfo.setDrqErrNo(3);
                throw e;
            }
            if (reqErr != null) {
                throw reqErr;
            }
            // State 0 and true are reached only when both steps succeeded.
            dtaInfo.setState(0);
            result = true;
        } catch (BaseException e) {
            // Records the error code and message in the flow record and format record for the
            // caller to read.
            if (drqInfo.getDrqErrNo() == 0) {
                drqInfo.setDrqErrNo(2);
            }
            e.printStackTrace(BaseLog.getExpOut());
            ErrInfo[] info = BaseException.getErrRegInfo();
            CompSDO flowSDO = (CompSDO) EPOper.get(dtaInfo.getTpId(), "__PLAT_FLOW", 0);
            flowSDO.setValue("__ERR_CODE", e.getErrorCode());
            flowSDO.setValue("__ERR_MSG", e.getErrorDesc());
            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", e.getErrorCode());
            EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", e.getErrorDesc());
            if (dtaInfo.getDrqInfo() != null) {
                String errCode = null;
                boolean commFlag = false;
                // The network flag is set when any registered error is one of the listed codes,
                // among them 11114 (connect failure) and 11234 (node in error list) raised by
                // handleReq.
                if ((info != null) && (info.length > 0)) {
                    for (ErrInfo errInfo : info) {
                        errCode = errInfo.getErrCode();
                        if ("11114".equals(errCode) || "11234".equals(errCode) || "11010".equals(errCode) || "11016".equals(errCode) || "11115".equals(errCode)
                                || "11117".equals(errCode) || "11118".equals(errCode)) {
                            commFlag = true;
                            break;
                        }
                    }
                    drqInfo.setNetErrFlag(commFlag);
                }
            }
            // Returns false; the finally block still runs first.
            return result;
        } catch (Exception e) {
            if (drqInfo.getDrqErrNo() == 0) {
                drqInfo.setDrqErrNo(2);
            }// 用于事务日志登记
            e.printStackTrace(BaseLog.getExpOut());
            return result;
        } finally {
            // 发送内部响应
            try {
                // Always attempts the inner response so the result is copied back and the parallel
                // count decremented; its errors are printed only.
                sendInnerRsp(dta);
            } catch (Exception e) {
                e.printStackTrace(BaseLog.getExpOut());
            }
            // 登记统计
            try {
                // Statistics are closed with the state set above, under the service name passed
                // in.
                DtaRunProcess.endRecStat(dtaInfo.getState(), dtaInfo.getDtaName(), dtaInfo.getInstId(), svcName, drqInfo.getsDtaSeq(), 1);
            } catch (Exception e) {
                e.printStackTrace(BaseLog.getExpOut());
            }
            // Short connections are closed before being returned; the communicator goes back to
            // the manager in both cases.
            if (comm != null) {
                if (SystemParameter.DTAPARM_CNCTTYPE_SHORT == dta.getDtaParm().getCnctType()) {
                    comm.close();
                }
                ConnManager.getInstance().putItem(dtaName, comm);
            }
            new BaseLog().writeLogToFile(); // 写日志文件
            // Restores the caller's names, log path, type and element names.
            dtaInfo.setDtaName(dtaNameBak);
            dtaInfo.setSvcName(svcNameBak);
            dtaInfo.setLogpath(logPathBak);
            dtaInfo.setDtaType(dtaTypeBak);
            dtaInfo.setInElemName(inElement);
            dtaInfo.setOutElemName(outElement);
        }
        return result;
    }

    protected abstract IComm getComm();

    /**
     * Set before handleReq or handleRsp, since both pass this register to file formatting and
     * FormatGroup.
     */
    public void setAbstractFormatRegister(AbstractFormatRegister abstractFormatRegister) {
        this.abstractFormatRegister = abstractFormatRegister;
    }

    public DtaServiceFlow getDtaFlow() {
        return dtaFlow;
    }

    public void setDtaFlow(DtaServiceFlow dtaFlow) {
        this.dtaFlow = dtaFlow;
    }

    public AbstractFormatRegister getAbstractFormatRegister() {
        return abstractFormatRegister;
    }
}
