/*
 * Runs one worker thread for an MQ-backed DTA instance. The thread waits until the platform status
 * leaves 0, then loops: it receives a message through the DTA's comm object and hands it to the
 * source service flow. For each message it builds a SrcFlowParam and puts the raw bytes and the MQ
 * message id into the tp data pool. It then calls dtaSvrInit and dtaRevService, then either
 * finallyDone or endRecStat, then dtaSvrDown. The comm object and the admin and DTA records are
 * looked up once and reused, and setFlag from another thread ends the loop.
 */
package com.seltaza.starring.dta.protocol.mq;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.BaseDTA;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

public class MQServerInst implements Runnable {

    private String dtaName;
    private int instId;
    private ICommSession session;
    /**
     * Checked only at the top of each loop, so clearing it lets the current receive wait or
     * message finish before the thread exits.
     */
    private volatile boolean flag = true;
    /**
     * True from the start of each iteration until receive returns null or the message's cleanup
     * ends; a failed receive leaves it true.
     */
    private volatile boolean state;

    private DtaInstInfo instInfo;
    private ISrcDtaServiceFlow srcDtaServiceFlow;
    private IComm comm;
    private static String trcLogName = MQServerInst.class.getSimpleName() + ".log";

    public MQServerInst(int instId, String dtaName, ICommSession session, DtaInstInfo instInfo) {
        super();
        this.instId = instId;
        this.dtaName = dtaName;
        this.session = session;
        this.instInfo = instInfo;
    }

    @Override
    public void run() {

        // Waits in one-second slices while platformStatus is 0; a notify on this instance wakes it
        // early, and an interrupt is printed and the wait goes on.
        while (flag && DtaRunInfo.platformStatus == 0) {
            try {
                synchronized(this) {
                    this.wait(1000);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        Thread shardThread = Thread.currentThread();
        shardThread.setName(dtaName + " thread id is: " + shardThread.getId());
        
        // Records the thread id before any message arrives; it is set again for each message.
        instInfo.setThreadId(Thread.currentThread().getId());

        boolean result = false;
        SrcFlowParam flowParam = null;
        DtaRunProcess.createRecState(dtaName, this.instId, 0, 3);
        DTA dta = null;
        ESAdmin admin = null;

        while (flag){
            state = true;
            result = false;
            byte[] bytes = null;

            // Clears thread-global variables so values from the previous message do not carry
            // over.
            GVarContainer.clearVar();

            try {
                // The comm object comes from the DTA's Spring bean only once, but the session is
                // attached to it again on every iteration.
                if (comm == null) {
                	BaseDTA bdat = (BaseDTA) SpringUtil.getBean(dtaName);
                    srcDtaServiceFlow = bdat.getDtaServiceFlow();
                    comm = ((SrcDtaServiceFlow) srcDtaServiceFlow).getCommInst();
                }
                comm.setICommSession(session);
                

                if (admin == null) {
                    admin = PoolOperate.getParmPool().getEsadmin();
                }
                // Scan time is in seconds and becomes the receive timeout in milliseconds; a scan
                // time of 5 gives 5000.
                int time = admin.getScanTime();
                DtaInfo.getInstance().setDtaName(dtaName);
                try {
                    bytes = comm.receive(null, time * 1000);
                    // A null result means the timeout passed with no message. The loop polls again
                    // without entering the processing try, so neither finally block runs.
                    if (bytes == null) {
                        state = false;
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace(BaseLog.getExpOut());
                    continue;
                }
            } catch (Exception e) {
                e.printStackTrace(BaseLog.getExpOut());
                continue;
            }
            try {
                flowParam = new SrcFlowParam();
                flowParam.setiComm(comm);
                flowParam.setDtaName(dtaName);
                if (dta == null) {
                    dta = (DTA) PoolOperate.getResData(PoolOperate.DTA,dtaName);
                }
                flowParam.setDta(dta);
                flowParam.setESAdmin(admin);
                flowParam.setInstId(instInfo.getInstId());
                flowParam.setTpId(instInfo.getTpId());
                flowParam.setCpId(instInfo.getCpId());
                flowParam.setSession(session);

                this.instInfo.setBeginTime(System.currentTimeMillis());
                this.instInfo.setDtaInstState(DtaInstInfo.BUSY);
                this.instInfo.setThreadId(Thread.currentThread().getId());

                flowParam.setDtaName(dtaName);
                // Resets the data pools of both the tp and cp ids before the service flow is
                // initialised for this message.
                DataPoolManager.resetEpId(this.instInfo.getTpId());
                DataPoolManager.resetEpId(this.instInfo.getCpId());
                // The bean and service flow are fetched fresh for each message, and the cleanup
                // below calls this same flow object.
                BaseDTA bdat = (BaseDTA)SpringUtil.getBean(dtaName);
                srcDtaServiceFlow = bdat.getDtaServiceFlow();
                srcDtaServiceFlow.dtaSvrInit(flowParam);
                // Found by reflection, so the comm class must have a public no-argument
                // getMessageId returning byte[]; otherwise the exception goes to the catch below.
                byte[] msgId=(byte[]) comm.getClass().getMethod("getMessageId").invoke(comm)  ;
                
                EPOper.put(DtaInfo.getInstance().getTpId(),"__GDTA_FORMAT[0].__MQ_MESSAGEID",msgId);
                
                DTA parDta = (DTA) PoolOperate.getResData(PoolOperate.DTA,dtaName);
                DtaParam dtaParam = parDta.getDtaParm();
                
                EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", bytes);
                EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", bytes.length);
                // With no input protocol format configured, the raw bytes and length are copied
                // into the __ITEMDATA fields unchanged.
                if(StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt())){
            		flowParam.setFlagPrtcFormat(false); 
	       			EPOper.copy(flowParam.getTpId(), flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", "__GDTA_FORMAT[0].__ITEMDATA"); 
	       			EPOper.copy(flowParam.getTpId(), flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", "__GDTA_FORMAT[0].__ITEMDATA_LENGTH"); 
             	}
                result = srcDtaServiceFlow.dtaRevService(flowParam);
                // A false result marks the transaction state as 1 before cleanup reads it.
                if (!result) {
                    flowParam.setTranState(1);
                }
            } catch (Exception ex) {
                // Logs the sequence number and the payload, decoded with the platform default
                // charset.
                TrcLog.log(trcLogName, DtaInfo.getInstance().getSeqNo() + "rcv------" + new String(bytes), new Object[]{});
                ex.printStackTrace(BaseLog.getExpOut());
            } finally {
                try {
                    // When the heartbeat-exception flag is set, both finallyDone and the
                    // statistics close are skipped.
                    if (!flowParam.getFg().isHeartExpFlag()) {
                        // finallyDone runs for heartbeats or for DTAs without the duplicate flag.
                        // Otherwise the run statistics are closed here; the response goes out through
                        // the server's SrcDtaAsyncRspInst and the thread takes the next message.
                        if (flowParam.getFg().getHeartbeatFlag() || !admin.getDtaParmMap().get(dtaName).isDupFlag()) {
                            srcDtaServiceFlow.finallyDone(flowParam);
                        } else {
                            if (result) {

                                // Success closes the run statistics with code 0 using the
                                // request's DTA sequence; failure uses code 1 and the current
                                // sequence number, then dumps the tp and cp pools as XML.
                                DtaRunProcess.endRecStat(0, dtaName, flowParam.getInstId(), flowParam.getService().getName(), flowParam.getDrq().getsDtaSeq(), 2);
                            } else {

                                DtaRunProcess.endRecStat(1, dtaName, flowParam.getInstId(), flowParam.getFg().getService().getName(), DtaInfo.getInstance().getSeqNo(), 2);

                                DtaInfo dtaInfo = DtaInfo.getInstance();
                                EPOper.epToXml(dtaInfo.getTpId(), "UTF-8");// xml格式化输入参数
                				EPOper.epToXml(dtaInfo.getCpId(), "UTF-8");// xml格式化输入控制参数
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace(BaseLog.getExpOut());
                    // Any cleanup failure marks the transaction failed and is written to the error
                    // log under code 10000 and to the transaction log.
                    flowParam.setTranState(1);

                    ErrLog errlog = new ErrLog();
                    errlog.errlog("10000", new Object[]{ex, ex.getMessage()});
                    TransLog log = TransLog.getInstance();
                    log.error(ex.getMessage());


                } finally {
                    try {
                        // Flushes this message's log to file whether or not processing succeeded.
                        BaseLog log = new BaseLog();
                        log.writeLogToFile();
                    } catch (Exception ex) {
                        ex.printStackTrace(BaseLog.getExpOut());
                    }
                    try {
                        // Same duplicate-flag test as above without the heartbeat case, so a
                        // heartbeat on a duplicate-flag DTA gets finallyDone but no dtaSvrDown.
                        if (!admin.getDtaParmMap().get(dtaName).isDupFlag()) {
                            srcDtaServiceFlow.dtaSvrDown(flowParam);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace(BaseLog.getExpOut());
                    }
                    // Marks the instance idle only after logging and teardown have finished.
                    state = false;
                }
            }
        }
    }

	public boolean isFlag() {
		return flag;
	}
	
	/**
	 * Pass false to stop the worker; it exits at the next loop check.
	 */
	public void setFlag(boolean flag) {
        this.flag = flag;
    }

	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}

	/**
	 * Returns null until the first iteration has looked up the comm object.
	 */
	public IComm getComm() {
		return comm;
	}
	

}
