/*
 * Handles each client socket that NSockServ accepts. For every call, service fetches the BaseDTA
 * bean by name and uses its current service flow. It borrows an instance of type 1, marks it busy
 * with a start time and thread id, and fills a SrcFlowParam with ids, config and the client. It
 * then runs the flow's init and receive steps, and sets transaction state 1 on failure. The nested
 * finally blocks finish the transaction, write the log and shut the flow down. In duplex mode it
 * returns early for a non-heartbeat transaction, leaving the instance to other code; otherwise the
 * instance is released.
 */
package com.seltaza.starring.dta.protocol.tcp;

import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.socket.IService;
import com.seltaza.starring.socket.NSockClt;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.SpringUtil;

/**
 * NIO版本的Socket服务监听类。
  */
public class SrcSockHandler implements IService {

    private String dtaName;
    
    private IDTA dtaBean;
    
    private boolean isLongLink;
    
    /**
     * The flow passed to the constructor is replaced at the start of each service call by the
     * bean's current flow.
     */
    private ISrcDtaServiceFlow dtaServiceFlow;
    
    /**
     * The same value is used to borrow and to release, so an instance goes back to the pool it
     * came from.
     */
    private int type = 1;
    /**
     * 构造方法。
     * 
     * @param dtaName String
     * @param dta com.seltaza.starring.dta.IDTA
     * @param isLongLink boolean
     * @param dtaServiceFlow ISrcDtaServiceFlow
     */
    public SrcSockHandler(String dtaName, IDTA dta, boolean isLongLink, ISrcDtaServiceFlow dtaServiceFlow) {
        this.dtaName = dtaName;
        this.dtaBean = dta;
        this.isLongLink = isLongLink;
        this.dtaServiceFlow = dtaServiceFlow;
    }

    public void init(String[] argv) {
        // 可处理PSN初始化
    }

    public void done() {
        // 可处理PSN结束
        
    }

    /**
     * NIO版本的Socket服务监听的处理方法。
     * 
     * @param clt NSockClt
     */
    public void service(NSockClt clt,boolean lflag) {
        // The bean and the DTA config are looked up again on each call, so config changes apply to
        // the next connection.
        BaseDTA baseDta = (BaseDTA)SpringUtil.getBean(dtaName);
        dtaServiceFlow = baseDta.getDtaServiceFlow();
        DtaInstInfo inst = null;
        DTA dtaInfo = (DTA) PoolOperate.getResData(PoolOperate.DTA,dtaName);
        ESAdmin esAdmin = PoolOperate.getParmPool().getEsadmin();
        SrcFlowParam flowParam = new SrcFlowParam();
        flowParam.setdDtaName(dtaName);
        flowParam.setDta(dtaInfo);
        flowParam.setESAdmin(esAdmin);
        boolean flag = false;
        Long instId = null;
        DtaRunInfo  dtaInfoRun = null;
        try {

            inst = dtaBean.getDtaInstInfo(type);
            if (null == inst)
                throw new BaseException("11240", new Object[] { dtaName });
            // The start time, BUSY state and thread id are set on the instance before any work on
            // the connection begins.
            inst.setBeginTime(System.currentTimeMillis());
            inst.setDtaInstState(DtaInstInfo.BUSY);

            inst.setThreadId(Thread.currentThread().getId());
            flowParam.setInstId(inst.getInstId());
            flowParam.setTpId(inst.getTpId());
            flowParam.setCpId(inst.getCpId());
            clt.setBlocking(true);
            flowParam.setClt(clt);
            flowParam.setLongLink(isLongLink);
            flowParam.setDtaName(dtaName);
            dtaServiceFlow.dtaSvrInit(flowParam);
            // A false result is treated like an exception: transaction state 1.
            flag = dtaServiceFlow.dtaRevService(flowParam);
            if (!flag) {
                flowParam.setTranState(1);
            }
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            flowParam.setTranState(1);
            new ErrLog().errlog("10000", new Object[] { "tcp dta service src threadwork exception:" + e.getMessage() });
            TransLog.getInstance().error("tcp dta service src threadwork exception:" + e.getMessage());
        } catch (Throwable e) {
            e.printStackTrace(BaseLog.getExpOut());
        } finally {
            try {
                // 只要心跳的请求，不是心跳报文，只处理真实交易。
                if (null != flowParam.getFg() && !flowParam.getFg().isHeartExpFlag()) {
                    // A heartbeat request, or any request when the DTA is not duplex, finishes
                    // through finallyDone. A non-heartbeat request in duplex mode records end
                    // statistics instead.
                    if (flowParam.getFg().getHeartbeatFlag()
                            || !esAdmin.getDtaParmMap().get(dtaName).isDupFlag())
                        this.dtaServiceFlow.finallyDone(flowParam);
                    else {
                        if (flag) {
                            // Success records code 0 with the service name and DRQ sequence.
                            // Failure records code 1 with the name from the flag object and a
                            // fresh sequence number.
                            DtaRunProcess.endRecStat(0, dtaName, flowParam.getInstId(),
                                    flowParam.getService().getName(), flowParam.getDrq().getsDtaSeq(), 2);
                        } else {
                            DtaRunProcess.endRecStat(1, dtaName, flowParam.getInstId(), flowParam.getFg().getService()
                                    .getName(), DtaInfo.getInstance().getSeqNo(), 2);
                        }
                        // 双工模式下实例不在此释放
                        return;
                    }
                }
            } catch (Exception e) {
                // A failure while finishing closes the connection and marks the transaction
                // failed.
                flowParam.getiComm().close();
                flowParam.setTranState(1);
                new ErrLog().errlog("10000", new Object[] { e, e.getMessage() });
                TransLog.getInstance().error(e.getMessage());
                e.printStackTrace(BaseLog.getExpOut());
            } finally {
                try {
                    new BaseLog().writeLogToFile();
                } catch (Exception e) {
                    e.printStackTrace(BaseLog.getExpOut());
                }
                try {
                    // In duplex mode dtaSvrDown is not called here; only non-duplex runs shut the
                    // flow down per connection.
                    if (!esAdmin.getDtaParmMap().get(dtaName).isDupFlag())
                        dtaServiceFlow.dtaSvrDown(flowParam);
                } catch (Exception e) {
                    e.printStackTrace(BaseLog.getExpOut());
                }

            }
        }
        // Reached only when the duplex early return did not happen, and only if an instance was
        // borrowed.
        if (null != inst)
            dtaBean.releaseDtaInstInfo(type, inst);
    }

}
