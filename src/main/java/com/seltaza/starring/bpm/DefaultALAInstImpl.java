/*
 * Runs one received service request on a worker thread through an IALAFlow, then returns this
 * instance to its pool. init stores the request, versions and pool handles, and run calls start to
 * fill the DtaInfo. run then resolves the service logic from the resource pool of the given
 * version, takes a data pool id and drives the flow's receive, handle and respond steps. On
 * failure it writes the error into the __GDTA_FORMAT element and answers when the ack flag is 0.
 * Its finally block closes JDBC, calls stop, gives back data pool ids and clears error and global
 * state; setBpmFlow must be called before run.
 */
package com.seltaza.starring.bpm;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.ErrInfo;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.scanner.IScanner;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.StringTool;

import java.util.Date;

/**
 * 默认ALA实例的实现
 */

public class DefaultALAInstImpl extends BaseBean implements IALAInst, Runnable
{
    /**
     * Flow that does the request work; it is set through setBpmFlow and run uses it without a null
     * check.
     */
    private IALAFlow bpmFlow;
    /**
     * Instance number; it is written into the request as its instance id and, together with
     * priority, handed back to DtaRunInfo as an idle id in stop.
     */
    private Long instno;

    private int priority;// 优先级

    private AlaParam alaParam;// ALA参数

    private String depVersion;// 资源池版本号

    private String parVersion;// 参数池版本号

    private String machName;// 机器名

    private DtaInstInfo dtaInstInfo;// dta 实例信息

    /**
     * Data pool id taken in run; it is non-empty only once requestEpId has returned, and the
     * finally block gives it back only in that case.
     */
    private String tpID;// 临时资源

    private DrqMsgInfo drqInfo;// 接收到的消息

    private IScanner scanner;// 扫描器

    private DtaRunInfo dtaRunInfo;

    /**
     * Filled by start from DtaInfo.getInstance and then passed as the context to every flow call.
     */
    private DtaInfo dtaInfo; // 临时资源放在此类中

    /**
     * Stays null until the service is found in the ALA; the error branches check this before
     * sending a response.
     */
    private SvcLogic svcLogic;

    /**
     * Only stores the arguments; nothing is checked or computed until run.
     */
    public void init(String depVersion, String parVersion, int priority,
                     AlaParam alaParam, DrqMsgInfo drqInfo, IScanner scanner, DtaRunInfo dtaRunInfo, Long instno,
                     String machName)
    {
        this.depVersion = depVersion;
        this.parVersion = parVersion;
        this.priority = priority;
        this.alaParam = alaParam;
        this.drqInfo = drqInfo;
        this.scanner = scanner;
        this.instno = instno;
        this.dtaRunInfo = dtaRunInfo;
        this.machName = machName;
    }

    public void run()
    {
        // start must come first because the thread name below reads the DTA name that start puts
        // into dtaInfo.
        start();
        Thread thread = Thread.currentThread();
        // For example, ALA X, service Y and thread id 42 give the name "ALA[X].SVC[Y]: 42".
        thread.setName("ALA[" + dtaInfo.getDtaName() + "].SVC["
                       + drqInfo.getDsvcName() + "]: " + thread.getId());
        drqInfo.setSinstId(instno);
        // A request without a log step starts the numbering at the top level "1."; otherwise this
        // run's steps nest under the caller's step.
        if (StringTool.isNullOrEmpty(drqInfo.getLogStep()))
        {
            dtaInfo.setParentLogStepNo("1."); // 平台定义批处理流水最上层编号为1
        }
        else
        {
            dtaInfo.setParentLogStepNo(drqInfo.getLogStep());
        }
        CompSDO formatSDO = null;
        // Kept in a local so the error branches can set it to 0 after giving back the CpId, which
        // stops the finally block from giving it back a second time.
        short isRsp = drqInfo.getAckFlag();
        try
        {
            ESAdmin admin = PoolOperate.getParmPoolByVersion(parVersion)
                                       .getEsadmin();

            if (!StringTool.isNullOrEmpty(drqInfo.getBusSeqNo()))
            {
                // This local shadows the field, so the sequence number goes to whatever
                // DtaInfo.getInstance returns at this point.
                DtaInfo dtaInfo = DtaInfo.getInstance();
                dtaInfo.setReqSeq(drqInfo.getBusSeqNo());
            }
            dtaInfo.setDrqInfo(drqInfo);
            dtaInfo.setSeqNo(drqInfo.getsDtaSeq());

            TransLog.getInstance().setA(new java.util.Date());

            // From here on tpID is set, so the finally block returns this id even when a later
            // step fails.
            tpID = DataPoolManager.requestEpId(1,
                                               alaParam.getName());
            dtaInfo.setTpId(tpID);

            // Once this is non-null, the error branches write the error code and message into it.
            formatSDO = EPOper.getCompSDO(tpID, "__GDTA_FORMAT");
            String nodeId = admin.getMachParm(machName).getNodeId();
            dtaInfo.setNodeName(nodeId);

            String svcName = drqInfo.getDsvcName();
            dtaInfo.setSvcName(svcName);

            formatSDO.setValue("__GDTA_SVCNAME", svcName);

            ResPool resPool = PoolOperate.getResPoolByVersion(depVersion);

            ALA ala = resPool.getAlaHashMap().get(alaParam.getName());
            svcLogic = ala.getSvcLogicHashMap().get(svcName);
            dtaInfo.setInElemName(svcLogic.getInElemName());
            dtaInfo.setOutElemName(svcLogic.getOutElemName());
            // A service without an output element is rejected with error 15019, which names the
            // service.
            if (StringTool.isNullOrEmpty(svcLogic.getOutElemName()))
            {
                throw new BaseException("15019", new Object[] {svcName});
            }
            EPOper.getCompSDO(dtaInfo.getTpId(),
                              svcLogic.getOutElemName());
            dtaInstInfo = bpmFlow.init(dtaInfo, dtaRunInfo,
                                       1);
            try
            {
                // The four flow steps run in this fixed order, each with the same request and
                // context.
                bpmFlow.recvInnerReq(alaParam, svcLogic, drqInfo, dtaInfo);
                bpmFlow.handleReq(alaParam, svcLogic, drqInfo, dtaInfo);
                bpmFlow.handleRsp(alaParam, svcLogic, drqInfo, dtaInfo);
                bpmFlow.sendInnerRsp(alaParam, svcLogic, drqInfo, dtaInfo);
            }
            catch (ThreadDeath e)
            {
                // Stopped by the time-out monitor, which has put its 10000 error into __PLAT_FLOW:
                // the error branch below replies with it.
                throw new BaseException(e);
            }
        }
        catch (BaseException e)
        {
            try
            {
                // The value is null when the failure came before the __GDTA_FORMAT element was
                // fetched, and then no error is written.
                if (formatSDO != null)
                {
                    CompSDO sdo = EPOper.getCompSDO(tpID,
                                                    "__PLAT_FLOW");
                    // A code already recorded in __PLAT_FLOW wins over the exception, and an empty
                    // value or "0" counts as none. For example, a 10000 put there by the time-out
                    // monitor is returned instead of the wrapping exception's code.
                    String temp = (String)sdo.getValue("__ERR_CODE");
                    if (temp != null && !temp.equals("") && !temp.equals("0"))
                    {
                        formatSDO.setValue("__ERR_RET", temp);
                        formatSDO.setValue("__ERR_MSG",
                                           (String)sdo.getValue("__ERR_MSG"));
                    }
                    else
                    {
                        formatSDO.setValue("__ERR_RET",
                                           e.getErrorCode());
                        formatSDO.setValue("__ERR_MSG",
                                           e.getErrorDesc());
                    }
                }

                // The error number is 3 by default and becomes 4 when a registered error has code
                // 11242 or 11243. The loop stops at the first match and is skipped when no errors
                // are registered.
                drqInfo.setDrqErrNo(3);
                ErrInfo[] err = BaseException.getErrRegInfo();

                for (int i = 0; ((err != null) && (i < err.length)); i++)
                {
                    String code = err[i].getErrCode();
                    if (code.equals("11242") || code.equals("11243"))
                    {
                        drqInfo.setDrqErrNo(4);
                        break;
                    }
                }
                // With ack flag 0 the caller still gets a response carrying the error; svcLogic
                // must have been resolved for sendInnerRsp to have a service.
                if ((this.svcLogic != null) && (this.drqInfo != null) &&
                    (this.drqInfo.getAckFlag() == 0))
                {
                    try
                    {
                        bpmFlow.sendInnerRsp(alaParam, svcLogic, drqInfo,
                                             dtaInfo);
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace(BaseLog.getExpOut());
                        errLog.errlog("11205", new Object[] {alaParam.getName()});
                    }

                }
                else if ((this.drqInfo != null) &&
                    (this.drqInfo.getAckFlag() == 1))
                {
                    // 停止计时
                    DataPoolManager.restoreEpId(this.dtaInfo.getCpId());
                    // After the CpId is given back here, isRsp 0 keeps the finally block from
                    // giving it back again, so ack flag 1 plus a failure means one restore, not
                    // two.
                    isRsp = 0;
                    TransLog.getInstance().info("服务最终用时", new Object[] {});

                }
            }
            catch (Exception ex)
            {
                // Links the original exception as the cause when the handler's own failure has
                // none, so the printed trace shows both.
                if (ex.getCause() == null)
                {
                    ex.initCause(e);
                }
                ex.printStackTrace(BaseLog.getExpOut());
                errLog.errlog("10000", new Object[] {ex, ex.getMessage()});
            }
            e.printStackTrace(BaseLog.getExpOut());
            errLog.errlog("10000", new Object[] {e, e.getMessage()});
        }
        catch (java.lang.Exception e)
        {
            try
            {
                if (formatSDO != null)
                {
                    CompSDO sdo = EPOper.getCompSDO(tpID,
                                                    "__PLAT_FLOW");
                    String temp = (String)sdo.getValue("__ERR_CODE");
                    if (temp != null && !temp.equals("") && !temp.equals("0"))
                    {
                        formatSDO.setValue("__ERR_RET", temp);
                        formatSDO.setValue("__ERR_MSG",
                                           (String)sdo.getValue("__ERR_MSG"));
                    }
                    else
                    {
                        // Other exceptions carry no error code, so 10000 and the exception message
                        // are used. drqErrNo stays 3 because the 11242/11243 check exists only in
                        // the BaseException branch.
                        formatSDO.setValue("__ERR_RET", "10000");
                        formatSDO.setValue("__ERR_MSG",
                                           e.getMessage());
                    }
                }
                drqInfo.setDrqErrNo(3);
                if ((svcLogic != null) && (drqInfo != null) &&
                    (this.drqInfo.getAckFlag() == 0))
                {
                    try
                    {
                        bpmFlow.sendInnerRsp(alaParam, svcLogic, drqInfo,
                                             dtaInfo);
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace(BaseLog.getExpOut());
                        errLog.errlog("11205",
                                      new Object[] {e1, alaParam.getName()});
                    }
                }
                else if ((drqInfo != null) &&
                         (this.drqInfo.getAckFlag() == 1))
                {
                    // 停止计时
                    DataPoolManager.restoreEpId(this.dtaInfo.getCpId());
                    isRsp = 0;
                    TransLog.getInstance().info("服务最终用时", new Object[] {});
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace(BaseLog.getExpOut());
                errLog.errlog("10000", new Object[] {ex, ex.getMessage()});
            }
            e.printStackTrace(BaseLog.getExpOut());
            errLog.errlog("10000", new Object[] {e, e.getMessage()});
        }
        finally
        {
            // Cleanup runs after success and failure alike; each step that can throw has its own
            // catch so the later steps still run.
            DtaRunProcess.closeJDBC();
            try
            {
                new BaseLog().writeLogToFile();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // stop puts this instance back on the idle list and unlocks the scanner.
            stop();
            try
            {
                if (!StringTool.isNullOrEmpty(tpID))
                {
                    DataPoolManager.restoreEpId(tpID);
                    TransLog.getInstance().info("服务最终用时", new Object[] {});
                }
                // isRsp is still 1 only when the ack flag was 1 and no error branch has already
                // given back the CpId.
                if ((isRsp == 1) &&
                    (!StringTool.isNullOrEmpty(this.dtaInfo.getCpId())))
                {
                    // 停止计时
                    DataPoolManager.restoreEpId(this.dtaInfo.getCpId());
                    TransLog.getInstance().info("服务最终用时", new Object[] {});
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            // The error registry and global variables are cleared at the end of every run, whether
            // it succeeded or failed.
            BaseException.clearErrRegInfo();

            try
            {
                GVarContainer.clearVar();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public void start()
    {
        // Copies the values stored by init into the DtaInfo; run relies on this before it touches
        // dtaInfo.
        dtaInfo = DtaInfo.getInstance();
        dtaInfo.setDepVersion(this.depVersion);
        dtaInfo.setParVersion(this.parVersion);
        dtaInfo.setDtaName(alaParam.getName());
        dtaInfo.setInstId(instno);
        dtaInfo.setPriority(priority);
        dtaInfo.setMachineName(machName);
    }

    public void stop()
    {
        // 记录运行态信息
        try
        {
            // State 0 is recorded after success and after failure alike.
            int state = 0;// 服务处理完成
            // A failure here, including a null svcLogic when the service was never resolved, is
            // only logged, so the instance is still returned to the idle list and the scanner is
            // still unlocked.
            DtaRunProcess.endRecStat(state, alaParam.getName(), this.instno,
                                     svcLogic.getName(), dtaInfo.getSeqNo(), 1);
        }
        catch (Exception e)
        {
            errLog.errlog("10000",
                          new Object[] {e,
                          "结束，登记DTA[" + alaParam.getName()
                          + "]插件信息失败:" + e.getMessage()});
        }
        // The instance goes back under its priority, so the priority and instno given to init
        // identify it.
        dtaRunInfo.addIdleDtaInstID(priority, instno);
        scanner.unlock();
    }

    /**
     * @return the bpmFlow
     */
    public IALAFlow getBpmFlow()
    {
        return bpmFlow;
    }

    /**
     * @param bpmFlow the bpmFlow to set
     */
    public void setBpmFlow(IALAFlow bpmFlow)
    {
        this.bpmFlow = bpmFlow;
    }

}
