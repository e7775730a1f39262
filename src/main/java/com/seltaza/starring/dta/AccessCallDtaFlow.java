/*
 * Sends a synchronous internal request to a service of another DTA and waits for its reply. call
 * fills the request object held by DtaInfo, checks that the target DTA is registered and not
 * stopped, pushes a return frame, sends the request through DRQ, then blocks on DRQ.getMsg for the
 * reply that matches the source DTA name and request id. A reply flagged as a file also has its
 * named files copied between transfile directories. The finally block swaps the reply's source and
 * destination names and stores it back in DtaInfo for the caller.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.StackInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.FileTool;

import java.util.ArrayList;
import java.util.Iterator;

public class AccessCallDtaFlow {
    private ErrLog error=new ErrLog();

	/**
	 * drqMsg is the object DtaInfo holds, so these setters change it in place, even when the
	 * method returns early below.
	 */
	public void call(String dtaName, String svcname) {
        DtaInfo dtaInfo = DtaInfo.getInstance();
        DrqMsgInfo drqMsg = dtaInfo.getDrqInfo();
        drqMsg.setReqId(dtaInfo.getSeqNo());
        drqMsg.setdMachnName(dtaInfo.getMachineName());
        boolean sameMachineFlag = true;
        drqMsg.setSameMachineFlag(sameMachineFlag);
        drqMsg.setCpId(dtaInfo.getTpId());
        String dsvcname = svcname;
        drqMsg.setSvcName(dsvcname);
        short ackFlag = 0;
        drqMsg.setAckFlag(ackFlag);


        // An unknown or stopped target is logged and the method returns before the try, so nothing
        // is sent, no reply is stored and HttpHeaderOper.delete is not called.
        DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
        if (dtaRunInfo == null) {
            error.errlog("12110", dtaInfo.getMachineName(), dtaName);
            return;
        }
        if (dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_STOP) {
            error.errlog("12111", dtaInfo.getMachineName(), dtaName);
            return;
        }

        // The frame records the request's source DTA name, the caller's service, machine and
        // sequence number, with rsp 100 and resType 1.
        StackInfo st = new StackInfo();
        st.setRsp((short) 100);
        st.setResDta(drqMsg.getSdtaName());
        st.setResType(1);
        st.setSvcName(dtaInfo.getSvcName());
        st.setResMch(dtaInfo.getMachineName());
        st.setReqId(dtaInfo.getSeqNo());

        drqMsg.pushStack(st);

        DrqMsgInfo rspDrq =null;
        try {
            long timeOut = drqMsg.getTimeOut();
            Service dstservice =(Service)PoolOperate.getResData(dtaName, PoolOperate.SERVICE, dsvcname);
        	// The service timeout wins, and only a value of 0 falls back to the DTA timeout. The
        	// result is multiplied by 1000: a service timeout of 0 and a DTA timeout of 30 give
        	// 30000, which is set on the request and passed to DRQ.getMsg.
        	timeOut = dstservice.getTimeOut();
            if (timeOut == 0) {
                DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
                DtaParam dstdta = dta.getDtaParm();
                timeOut = dstdta.getTimeOut();
            }
            timeOut *= 1000;
            
        	TrcLog.log("timeOut.log", "超时时间为---" + timeOut);

        	EPOper.put(dtaInfo.getTpId(), "__PLAT_FLOW[0].__FLOW_SEQ[0]", 0, dtaInfo.getSeqNo());

            dtaInfo.getDrqInfo().setTimeOut(timeOut);
            DRQ.sendData(dtaInfo.getDrqInfo(), DRQ.REQUEST);

            TransLog.getInstance().info("接收内部响应开始");
            // A null result is handled below as a timeout.
            rspDrq = DRQ.getMsg(drqMsg.getSdtaName(), drqMsg.getReqId(), DRQ.RESPONSE, timeOut);

            if (rspDrq != null) {
                if (rspDrq.getDrqErrNo() != 0) {
                    // The catch below takes this exception, so it never leaves call, and rspDrq
                    // keeps the error reply that is then stored in DtaInfo.
                    BaseException be = new BaseException("15013", dtaName, dsvcname);
                    throw be;
                }else{
                    if(rspDrq.isFile()){
                        // Names come from the first __GDTA_FORMAT element; an empty array throws
                        // here and the failure ends in the catch.
                        ArrayList<CompSDO> SDO =EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
                        ArrayList<Object> list=SDO.get(0).get("__GDTA_FILENAME").get();
                        int temp_i=0;
                        String[] tempFileName=new String[list.size()];
                        for (Iterator it = list.iterator(); it.hasNext();) {
                           String fileName = (String)it.next();
                           tempFileName[temp_i]=fileName;
                           temp_i++;
                        }
                        // Files go from transfile/<current DTA name> to transfile/<SsDtaName>,
                        // both under WORK_DIR.
                        String srcPath=SysDef.WORK_DIR + SysDef.FILE_SP + "file" + SysDef.FILE_SP + "transfile" + SysDef.FILE_SP+dtaInfo.getDtaName();
                        String sdtPath=SysDef.WORK_DIR + SysDef.FILE_SP + "file" + SysDef.FILE_SP + "transfile" + SysDef.FILE_SP+dtaInfo.getDrqInfo().getSsDtaName();
                        FileTool.FileCopy(srcPath, sdtPath, tempFileName);
                    }
                }
            } else {
                // On timeout the request itself, marked with error 3, becomes the reply.
                error.errlog("11238", drqMsg.getSdtaName(), dtaName, Short.valueOf("2"), dsvcname);
                drqMsg.setDrqErrNo(3);
                rspDrq = drqMsg;
                }
        } catch (Exception e) {
        	e.printStackTrace(BaseLog.getExpOut());
            error.errlog("10000", "接收内部响应失败:" + e.getMessage());
            TransLog.getInstance().error("接收内部响应失败:" + e.getMessage());
            // An error reply already received is kept; otherwise the request marked with error 3
            // is used.
            if (rspDrq == null) {
                drqMsg.setDrqErrNo(3);
                rspDrq = drqMsg;
            }

        }finally{
            HttpHeaderOper.delete();
            if(rspDrq!=null){
                // The reply's destination service and DTA become its source, and the called
                // service and DTA become its destination.
                rspDrq.setSvcName(rspDrq.getDsvcName());
                rspDrq.setSdtaName(rspDrq.getdDtaName());
                rspDrq.setDsvcName(svcname);
                rspDrq.setdDtaName(dtaName);
                dtaInfo.setDrqInfo(rspDrq);
            }
            TransLog.getInstance().info("接收内部响应结束");
        }
	}
}
