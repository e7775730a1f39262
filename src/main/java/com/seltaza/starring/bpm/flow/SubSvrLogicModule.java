/*
 * Calls another local service from a flow step, naming the target by the part's ala name and
 * service name. First it checks the current DTA's service dependency map, fetched from the
 * resource pool for the DTA info's dependency version. The map must hold the key formed by the
 * current DTA name, current service name, target ala name and target service name; if it does not,
 * BaseException 12114 is raised. During the call the parent log step number is extended so the
 * called service's logs nest beneath this step, and it is restored afterwards. The IALAFlow must
 * be set before process runs.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.bpm.IALAFlow;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.struct.flow.SubSvrLogicPart;
import com.seltaza.starring.struct.svcdepend.SvcDepend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SUB_SVR模块
 * 
 */
public class SubSvrLogicModule implements IModule {
   //日志模板
	private static final String LOG = "Logic[%s]"+SysDef.LINE_SP;
	//ALA流程类
	private IALAFlow alaFlow;
	
	public IALAFlow getAlaFlow() {
		return alaFlow;
	}

	public void setAlaFlow(IALAFlow alaFlow) {
		this.alaFlow = alaFlow;
	}

	@Override
	public void init(String tpid, int idx, Part module) {
		//此方法预留,目前未用
	}

	@Override
	public void stop(String tpid, int idx, Part module) {
		//此方法预留,目前未用
	}

	@Override
	public void process(String tpid, int idx, Part module, FlowLogItem LogItem,
			ConcurrentHashMap<String, String> eventParam) {
		SubSvrLogicPart subSvrPart=(SubSvrLogicPart)module;
		TransLog.getInstance().debug(FlowParam.PART_TYPE_NAME.get(module.getType())+":" + 
				module.getName() + " [" + subSvrPart.getAlaName()+"-"+subSvrPart.getSvcName() + "]");
		//设置日志信息
		LogItem.setBody(String.format(LOG, subSvrPart.getSvcName()));
		//获取调用的SVR引擎号alaName
		String alaName=subSvrPart.getAlaName();
		//获取调用的业务流水号serviceName
        String svcName=subSvrPart.getSvcName();
        DtaInfo dtaInfo=DtaInfo.getInstance();
        // The ala map must hold an entry for the current DTA name, since the result of get is
        // dereferenced directly.
        Map<String,SvcDepend> depMap=PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion()).getAlaHashMap()
        		.get(dtaInfo.getDtaName()).getSvcDependMap();
        // The whole dependency map is written to the SvcErrrorLog.log trace on every call, before
        // the check.
        TrcLog.log("SvcErrrorLog.log",depMap.toString());
        //获取服务的依赖svrcode
        String svrCode=dtaInfo.getDtaName();
        String svrSvcName=dtaInfo.getSvcName();
        // The key is a plain concatenation with no separator; for example, DTA1, svcA, ALA2 and
        // svcB give DTA1svcAALA2svcB.
        if(!depMap.containsKey(svrCode+svrSvcName+alaName+svcName)){
        	//依赖定义不存在
        	throw new BaseException("12114", new Object[]{svrCode,svrSvcName,alaName,svcName});
        }
        boolean handingEvent=subSvrPart.isHandlingEvent();
        boolean extendsTran=subSvrPart.isExtendsTran();
        // For example, a parent step number of 1. and a current log step number of 3 give 1.3. as
        // the parent for the called service, and 1. is put back afterwards.
        String parentStepNo=dtaInfo.getParentLogStepNo();
        dtaInfo.setParentLogStepNo(parentStepNo+dtaInfo.getLogStepNo()+".");
        //调用本地SVR
		try {
			// The event-handling and transaction-extension flags are passed through from the part
			// unchanged.
			alaFlow.localCall(alaName,svcName,handingEvent,extendsTran);
		} finally {
			// The parent step number is restored whether or not localCall returns normally.
			dtaInfo.setParentLogStepNo(parentStepNo);
		}
	}

	@Override
	public void handlerException(String tpid, int idx, Part module,
			Exception exception) {
		//此方法预留,目前未用
	}

}
