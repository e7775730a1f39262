/*
 * Lets code running inside a service call out of it: to another DTA through the DtaServiceFlow, to
 * a logic component's output point bean, or to another logic component service through
 * alaFlowBean. Every method works on the shared DtaInfo from DtaInfo.getInstance and changes its
 * request message, pool ids or log step prefix. Finally blocks put some of the caller's values
 * back. dtaFlow must be set before call or callOutPut is used.
 */
package com.seltaza.starring.tool;

import com.seltaza.starring.bpm.IALAFlow;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.DtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.comm.DataMapImpl;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.point.IPickOutPoint;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.svcdepend.SvcDepend;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.Map;

public class DTATool {
	
	public DtaServiceFlow dtaFlow;
	
	public DtaServiceFlow getDtaFlow() {
		return dtaFlow;
	}

	public void setDtaFlow(DtaServiceFlow dtaFlow) {
		this.dtaFlow = dtaFlow;
	}
	
	/**
	 * Shorthand for a type 1 request that waits for its response (rspType 1), with asynMatch 1 and
	 * no match element.
	 */
	public void call(String dtaName, String svcName) {
		int type = 1;
		int rspType = 1;
		int asynMatch = 1;
		String asynMatchFlag = "";
		call(type, dtaName, svcName, rspType, asynMatch, asynMatchFlag);
	}
	
	/**
	 * rspType picks the exchange. Type 1 sends and handles the response, types 2 and 4 only send
	 * (4 with ack flag 1), and type 3 only sends a response. Any failure ends in BaseException
	 * 15013, which names the target DTA and service.
	 */
	public void call(int type, String dtaName, String svcName,
			int rspType, int asynMatch, String asynMatchFlag) {
		boolean flag = true;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		SrcFlowParam param = new SrcFlowParam();
		//维护SrcFlowParam变量中的dta信息和dta参数
		if (dtaInfo.getDtaType() == 1) {
			// DTA parameters are passed on only when the calling DTA is of type 1.
			DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA,
					dtaInfo.getDtaName());
			param.setDtaParam(dta.getDtaParm());	
		}
		
		//维护请求消息信息
		DrqMsgInfo drqInfoBak = dtaInfo.getDrqInfo();
		DrqMsgInfo drqInfo = null;
		// Serial calls change the caller's message itself. Other calls work on a clone and copy
		// back only the network error, reversal and error number flags.
		if(dtaInfo.isSerial()){
			drqInfo = drqInfoBak;
		}else{
			drqInfo = drqInfoBak.objectClone();
		}		
		param.setDrq(drqInfo);
		drqInfo.setSvcName(dtaInfo.getSvcName());
		drqInfo.setSdtaName(dtaInfo.getDtaName());
		drqInfo.setSrcType(dtaInfo.getDtaType());
		drqInfo.setCpId(dtaInfo.getCpId());
		drqInfo.setSmachnName(dtaInfo.getMachineName());
		drqInfo.setdMachnName(null);
		param.setDrq(drqInfo);
		param.setTpId(dtaInfo.getTpId());
		param.setCpId(dtaInfo.getCpId());
		drqInfo.setdDtaName(dtaName);
		drqInfo.setDstType(type);
		drqInfo.setDsvcName(svcName);
		
		// 维护附件文件列表
		String fileTransit = "";
		String tpid = dtaInfo.getTpId();
		 if (!StringTool.isNullOrEmpty(fileTransit)) {
		 String []files = StringTool.splitStr(fileTransit, ".");
		 if (files.length > 1) {
		 ArrayList<CompSDO> list = (ArrayList<CompSDO>) EPOper.getList(tpid,
		 files[0]);
		 if (list != null) {
		 String fileList = "";
		 int size = list.size();
		 int num = 0;
		 CompSDO fileSDO = null;
		 for (CompSDO sdo : list) {
		 fileSDO = (CompSDO) sdo.getValue(files[1]);
		 if (null == fileSDO)
		 break;
		 fileList += fileSDO.getValue(files[1]);
		 if (++num < size)
		 fileList += "+";
		 }
		 drqInfo.setFileLst(fileList);
		 }
		 }
		 }
		
		//维护服务调用开始时间
		 if(drqInfo.getSsvcBegtime() == null){
			 // Set only when the message has no start time yet, so a message that already carries
			 // one keeps it.
			 long timeBegin = System.currentTimeMillis();
			 drqInfo.setSsvcBegtime(timeBegin); 
		 }
		
		// Kept so the finally block can give DtaInfo back the caller's pool id, whatever id this
		// call assigned.
		String cpIdBak = dtaInfo.getCpId();
		String cpId = null;
		
		// Non-serial calls other than response type 3 get a new request id from the node's
		// sequence and a new data pool id, which the finally block releases unless the call of
		// type 2 or 4 succeeded.
		if(rspType != 3 && !dtaInfo.isSerial()){
			String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
			ESAdmin admin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
			String nodeId = admin.getMachParm(machineName).getNodeId();
			String seqNo = StarringSeq.getTranSeq(nodeId);
			drqInfo.setReqId(seqNo);
			cpId = DataPoolManager.requestEpId(3, dtaInfo.getDtaName());
			drqInfo.setCpId(cpId);
			dtaInfo.setCpId(cpId);
		}
		
		try{
			// An rspType outside 1 to 4 sends nothing and returns normally, apart from releasing
			// any new pool id.
			switch (rspType) {
			case 1:
				drqInfo.setTransportFlag(0);
				drqInfo.setAckFlag((short) 0);
				//执行不同类型的目标DTA的目标类型处理逻辑
				flag = dtaFlow.handleSrcDtaReq(param);
				// The response is handled only after the request succeeded.
				if (flag) {
					flag = dtaFlow.handleSrcDtaRsp(param);
				}
				// Copied back before any throw, so the caller sees network errors and reversals
				// even when the call fails.
				drqInfoBak.setNetErrFlag(drqInfo.isNetErrFlag());
				if(drqInfo.isRevFlag()){
					drqInfoBak.setRevFlag(true);
				}
				
				// A handler returning false sets error number 3 on both messages. A non-zero error
				// number with a true return also throws, but only the message the handlers used
				// carries that number.
				if(flag == false){
					drqInfo.setDrqErrNo(3);
					drqInfoBak.setDrqErrNo(3);
					throw new BaseException("15013", new Object[] {dtaName,svcName});
				}else{
					int errNo = drqInfo.getDrqErrNo();
					if (errNo != 0) {
						if (drqInfo.getDrqErrNo() == 1) {
						}
						// 抛出调用失败异常
						throw new BaseException("15013", new Object[] {dtaName,svcName});
					}
				}
				break;
			case 2:
				drqInfo.setTransportFlag(1);
				drqInfo.setAckFlag((short) 0);
				//执行提交类型的目标类型处理逻辑
				flag = dtaFlow.handleSrcDtaReq(param);
				if(flag == false){
					drqInfo.setDrqErrNo(3);
					drqInfoBak.setDrqErrNo(3);
					throw new BaseException("15013", new Object[] {dtaName,svcName});
				}else{
					// A successful send keeps the new pool id by clearing cpId, so the finally
					// block does not release it.
					cpId = null;
				}
				break;
			case 3:
				drqInfo.setAckFlag( (short) 2);

				String sdoName;
				// 异步回答情况下，根据同步通信反馈的对象组包，将相应字段放入同步应答消息中
				if (asynMatch == 1) {
					// 取得同步等待点的元素名称
					sdoName = asynMatchFlag;
					// With asynMatch 1 and a named element, the request id is replaced by that
					// element's value from the caller's pool, which ties the response to the
					// request it answers.
					if (!StringTool.isNullOrEmpty(sdoName)) {
						// 从同步等待点元素中取值作为请求ID
						String value = (String) EPOper.get(tpid, sdoName, 0);
						drqInfo.setReqId(value);
					}
				}
				flag = dtaFlow.handleSrcDtaRsp(param);
				drqInfoBak.setNetErrFlag(drqInfo.isNetErrFlag());
				if(drqInfo.isRevFlag()){
					drqInfoBak.setRevFlag(true);
				}
				// The pool id carried on the message is released in finally whether or not the
				// response succeeds.
				cpId = drqInfo.getCpId();
				if(flag == false){
					drqInfo.setDrqErrNo(3);
					drqInfoBak.setDrqErrNo(3);
					throw new BaseException("15013", new Object[] {dtaName,svcName});
				}
				break;
			case 4:
				drqInfo.setTransportFlag(1);
				drqInfo.setAckFlag( (short) 1);

				//执行应答类型的目标类型处理逻辑
				flag = dtaFlow.handleSrcDtaReq(param);
				if(flag == false){
					drqInfo.setDrqErrNo(3);
					drqInfoBak.setDrqErrNo(3);
					throw new BaseException("15013", new Object[] {dtaName,svcName});
				}else{
					// The pool id is kept for the later response, which releases it.
					cpId = null;
				}
				break;
			}
		}finally {
			dtaInfo.setCpId(cpIdBak);
			if(!StringTool.isNullOrEmpty(cpId)){
				DataPoolManager.restoreEpId(cpId);
			}
		}
		
	}
	
	/**
	 * Unlike call, this works on the caller's request message itself, and the destination fields
	 * stay set on it after returning.
	 */
	public void callOutPut(String outPutName, String svcName) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String name = outPutName;
		DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
		drqInfo.setdDtaName(outPutName);
		drqInfo.setDstType(1);
		drqInfo.setSrcType(2);
		drqInfo.setSdtaName(dtaInfo.getDtaName());
		drqInfo.setDsvcName(svcName);
		// Description: 完成逻辑组件出口点服务的调用
		IPickOutPoint outPoint = (IPickOutPoint) SpringUtil.getBean(name);
		DataMapImpl dataMap = (DataMapImpl) SpringUtil.getBean("dataMap");
		// 逻辑组件数据映射栈开始处理
		TransLog.getInstance().info("数据映射处理栈开始", new Object[0]);
		// Ids of the target pool and the caller's pool; a message with data service flag 1 skips
		// both mappings between them.
		String cpID = dtaInfo.getCpId();
		String tpID = dtaInfo.getTpId();
		// 判断是否数据服务，是数据服务的话，不需要这个操作
		if (drqInfo.getDsvcFlag() != 1) {
			// 数据映射
			DataPool cpPool = DataPoolManager.getEpById(cpID);
			// Non-serial calls empty the target pool before mapping in, so no values from an
			// earlier call remain.
			if (!dtaInfo.isSerial()) {
				// 清理数据池
				cpPool.getElementTable().clear();
			}
			// Maps from the caller's pool into the target pool. The return trip below swaps the
			// two ids and passes 2 instead of 1 as the last mapping-direction argument.
			boolean mapS2D = dataMap.processDataMap(tpID, cpID,
					2, 1,
					dtaInfo.getDtaName(), name, dtaInfo.getSvcName(), svcName,
					1, dtaInfo.getDepVersion());
			if (!mapS2D) {
				// 平台执行错误
				new ErrLog().errlog("11221", new Object[] {
						dtaInfo.getDrqInfo(), dtaInfo.getSvcName(),
						dtaInfo.getDtaName(), svcName });
				// 抛出调用失败异常
				throw new BaseException("16000", new Object[] {
						dtaInfo.getDrqInfo().getSvcName(), dtaInfo.getSvcName() });
			}
		}
		// 记录DTA域流程栈信息
		dtaFlow.recordCorrection(dtaInfo.getDrqInfo());
		// 记录流程被调用服务的流程步编号
		dtaInfo.getDrqInfo().setLogStep(
				dtaInfo.getParentLogStepNo() + dtaInfo.getLogStepNo() + ".");
		int errNo = 0;
		// updateCorrection in the finally pairs with recordCorrection above, and it runs even when
		// process or the return mapping throws.
		try {
			outPoint.process(name, svcName);
			// The error number is read before mapping back but raised only after the correction
			// record is updated, so results are mapped back even when the output point reports an
			// error.
			errNo = drqInfo.getDrqErrNo();
			if (drqInfo.getDsvcFlag() != 1) {
				boolean mapD2S = dataMap.processDataMap(cpID, tpID,
						2, 1,
						dtaInfo.getDtaName(), name, dtaInfo.getSvcName(),
						svcName, 2, dtaInfo.getDepVersion());
				if (!mapD2S) {
					new ErrLog().errlog("11221", new Object[] {
							dtaInfo.getDrqInfo(), dtaInfo.getSvcName(),
							dtaInfo.getDtaName(), dtaInfo.getSvcName() });
					throw new BaseException("16000",
							new Object[] { dtaInfo.getDtaName(),
									dtaInfo.getDrqInfo().getSvcName() });
				}
			}
		} finally {
			// 删除DTA域流程栈信息
			dtaFlow.updateCorrection(dtaInfo.getDrqInfo());
		}
		if (errNo != 0) {
			// 抛出调用失败异常
			throw new BaseException("15013", new Object[] {outPutName,svcName});
		}
		
	}
	
	/**
	 * Calls another service of the current logic component. The service must be in that
	 * component's dependency map under the four names joined with no separator; for example ALA1,
	 * S1, ALA1 and S2 give the key ALA1S1ALA1S2.
	 */
	public void callSubSvcLogic(String svcName, boolean handlingEvent, boolean extendsTran) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		Map<String, SvcDepend> map = PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion())
				.getAlaHashMap().get(dtaInfo.getDtaName()).getSvcDependMap();
		String srcAlaName = dtaInfo.getDtaName();
		String srcSvcName = dtaInfo.getSvcName();
		if (!map.containsKey(srcAlaName + srcSvcName + dtaInfo.getDtaName() + svcName)) {
			// 无服务定义错误
			throw new BaseException("12114", new Object[] { srcAlaName,
					srcSvcName, dtaInfo.getDtaName(), svcName });
		} // 记录流程调用前的调用层次；比如：1.3.
		String step = dtaInfo.getParentLogStepNo();
		// The callee sees the prefix extended by this step and a dot; for example, parent 1. and
		// step 3 give 1.3. The finally block restores the prefix and the service name even when
		// the call throws.
		dtaInfo.setParentLogStepNo(step + dtaInfo.getLogStepNo() + ".");
		// 获取逻辑组件的事务流程类句柄
		IALAFlow alaFlow = (IALAFlow) SpringUtil.getBean("alaFlowBean");
		try {
			alaFlow.localCall(dtaInfo.getDtaName(), svcName, handlingEvent, extendsTran);
		} finally {
			// 恢复调用前的调用层次
			dtaInfo.setSvcName(srcSvcName);
			dtaInfo.setParentLogStepNo(step);
		}
		
	}
	
	/**
	 * Works like the overload above but targets a named component. Its finally block also puts
	 * back DtaInfo's component name, along with the service name and the step prefix.
	 */
	public void callSubSvcLogic(String alaName, String svcName, boolean handlingEvent, boolean extendsTran) {
		DtaInfo dtaInfo = DtaInfo.getInstance();

		Map<String, SvcDepend> map = PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion())
				.getAlaHashMap().get(dtaInfo.getDtaName()).getSvcDependMap();
		String srcAlaName = dtaInfo.getDtaName();
		String srcSvcName = dtaInfo.getSvcName();
		if (!map.containsKey(srcAlaName + srcSvcName + alaName + svcName)) {
			// 无服务定义错误
			throw new BaseException("12114", new Object[] { srcAlaName,
					srcSvcName, alaName, svcName });
		}

		// 记录流程调用前的调用层次；比如：1.3.
		String step = dtaInfo.getParentLogStepNo();
		dtaInfo.setParentLogStepNo(step + dtaInfo.getLogStepNo() + ".");
		// 获取逻辑组件的事务流程类句柄
		IALAFlow alaFlow = (IALAFlow) SpringUtil.getBean("alaFlowBean");
		try {
			alaFlow.localCall(alaName, svcName, handlingEvent, extendsTran);
		} catch (Exception e) {
			// Rethrown unchanged; the restoring finally block still runs.
			throw e;
		} finally {
			// 将服务调用前的dtaInfo中的数据恢复
			dtaInfo.setDtaName(srcAlaName);
			dtaInfo.setSvcName(srcSvcName);
			dtaInfo.setParentLogStepNo(step);
		}
	}
}
