/*
 * Decides whether an RPC request must be communicated and, when it need not be, runs it in-process
 * through one of two injected RpcServiceHandler instances. call swaps the shared GVarContainer
 * entries for a fresh log queue and DtaInfo, and removes icomm and Trans_Log. It then picks the
 * handler from the DTA parameter's cons type, calls init then handle, and restores the saved
 * entries in a finally block. The static printExpr writes the expression and run logs.
 */
package com.seltaza.starring.rpc;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ExprLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.datapool.DEOper;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;

import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class RpcTool {

	/**
	 * call uses this when the DTA parameter's cons type equals
	 * SystemParameter.DTAPARM_CONSTYPE_INPOINT, and srcRpcService for any other type. The chosen
	 * handler must be set before call runs.
	 */
	private RpcServiceHandler inRpcService;
	private RpcServiceHandler srcRpcService;
	
	public RpcTool() {}
	
	/**
	 * Returns true when the DTA is unknown, is stopped, or does not list the service. It returns
	 * false, after logging, for an in-point DTA or a service whose state is 1. For example, a
	 * running non-in-point DTA whose service is in state 0 returns true.
	 */
	public boolean isComm(RpcRequest req) {
		String dtaName = req.getDtaName();
    	String svcName = req.getSvcName();
    	Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
        DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(dtaName);
        if(dtaRunInfo == null) {
        	return true;
        } else {
        	if(dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_STOP) {//判断DTA是否停止或者挂起
    			return true;
    		}
        	if(dtaRunInfo.getDta_type() == DtaRunInfo.IN_POINT) {
        		TransLog.getInstance().info("Rpc内部通讯",new Object[0]);
        		return false;
        	}
        	Map<String, ServiceCountInfo> svcInfoMap = dtaRunInfo.getSrvInfoHashMap();
        	ServiceCountInfo svcInfo = svcInfoMap.get(svcName);
        	if(svcInfo == null) {
        		return true;
        	}
        	if(svcInfo.getState() == 1) {//判断服务是否是终结服务
        		TransLog.getInstance().info("Rpc内部通讯",new Object[0]);
        	  	return false;
        	}
        }
        return true;
	};
	
	public RpcResponse call(RpcRequest req) {
    	// Saved here and restored as Dta_Run_Info in the finally block, after the handler ran with
    	// a new DtaInfo.
    	DtaInfo dtaInfoBak = DtaInfo.getInstance();
    	DtaInfo dtaInfo = new DtaInfo();
    	String dtaName = req.getDtaName();

		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
		DtaParam dtaParam = dta.getDtaParm();
        LinkedBlockingQueue<String[]> logListBak = (LinkedBlockingQueue<String[]>) GVarContainer.getVar("LOG_LIST");
	    IComm icommbak = (IComm)GVarContainer.getVar("icomm");
	    TransLog transLog = (TransLog) GVarContainer.getVar("Trans_Log");
	    RpcResponse rpcRsp = new RpcResponse();
        try {
        	GVarContainer.setVar("LOG_LIST",new LinkedBlockingQueue<String[]>());
            GVarContainer.setVar("Dta_Run_Info", dtaInfo);
            // Removed so the handler does not see the caller's entries; each is put back afterward
            // only if it existed.
            GVarContainer.removeVar("icomm");
            GVarContainer.removeVar("Trans_Log");
            RpcServiceHandler rpcService = null;
            if(dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
            	rpcService = this.inRpcService;
            } else {
            	rpcService = this.srcRpcService;
            }
    	    rpcService.init(dtaName);
    	    rpcService.handle(req, rpcRsp);
		} finally {
	    	GVarContainer.setVar("Dta_Run_Info",dtaInfoBak);
		    if(null != logListBak) {
		        GVarContainer.setVar("LOG_LIST",logListBak);
		    } else {
		        GVarContainer.removeVar("LOG_LIST");
		    }
		    if(null != icommbak) {
		        GVarContainer.setVar("icomm", icommbak);
		    }
		    if(null != transLog) {
		        GVarContainer.setVar("Trans_Log", transLog);
		    }
		}
        return rpcRsp;
	}

	public RpcServiceHandler getInRpcService() {
		return inRpcService;
	}
	public void setInRpcService(RpcServiceHandler inRpcService) {
		this.inRpcService = inRpcService;
	}

	public RpcServiceHandler getSrcRpcService() {
		return srcRpcService;
	}

	public void setSrcRpcService(RpcServiceHandler srcRpcService) {
		this.srcRpcService = srcRpcService;
	}
	
	/**
	 * Writes a fixed float into the data pool of the current DtaInfo's tpId and prints that pool
	 * as UTF-8 JSON to standard output.
	 */
	public void test() {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		float f = 143.53f;
		EPOper.put(dtaInfo.getTpId(),"user[0].num[0]",Float.valueOf(f));

		String str = EPOper.epToJSON(dtaInfo.getTpId(), "UTF-8");
		System.out.println("TPID["+dtaInfo.getTpId()+"]:\r\n"+str);
	}
	
	public static void printExpr(String expr) {
		try {
			ExprLog elRun = new ExprLog(expr);
			elRun.writeExprLog(null);
            // Frees and then reallocates the operation record between writing the expression log
            // and the run log.
            DEOper.freeOperRec();
            DEOper.allocOperRec();
            BaseLog logRun = new BaseLog();
            logRun.writeLogToFile();
		} catch(Exception expRun) {
			expRun.printStackTrace(BaseLog.getExpOut());
		}
	}
}
