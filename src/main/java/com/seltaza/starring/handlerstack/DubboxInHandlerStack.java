/*
 * Prepares per-call runtime info for an incoming message before the handler stack runs. It reads
 * the current resource and parameter versions and finds this machine's node id in the admin
 * parameters of that parameter version. It then draws a transaction sequence number for that node
 * and records all of these in DtaInfo, together with the entry point name and DTA type. A
 * DrqMsgInfo carrying the same values, plus the evaluated custom expression and the service id
 * expression, is attached to DtaInfo. The message must be a Message, and the superclass receives
 * its name instead of the message itself.
 */
package com.seltaza.starring.handlerstack;

import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.util.StringTool;

public class DubboxInHandlerStack extends DubboxHandlerStack {

	public DubboxInHandlerStack() {
		super();
	}

	@Override
	protected StackInvocation prepareStackInvocation(Object message, TargetAction action) {
		LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		String currResVersion = localInfo.getCurResNewVer();
		String currParmVersion = localInfo.getCurParNewVer();
		// 获取动态运行内容
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setMessage(message);
		dtaInfo.setDtaBegTime(System.currentTimeMillis());
		dtaInfo.setDepVersion(currResVersion);
		dtaInfo.setParVersion(currParmVersion);
		ESAdmin admin = PoolOperate.getParmPoolByVersion(currParmVersion).getEsadmin();
		String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		// getMachParm must find an entry for this machine or this line throws; the node id also
		// seeds the sequence number drawn next.
		String nodeId = admin.getMachParm(machineName).getNodeId();
		String seqNo = StarringSeq.getTranSeq(nodeId);
		dtaInfo.setNodeName(nodeId);

		String inPointName = ((Message) message).getName();
		String tpId = dtaInfo.getTpId();
		dtaInfo.setInstId(Thread.currentThread().getId());
		dtaInfo.setMachineName(machineName);
		dtaInfo.setDtaName(inPointName);
		dtaInfo.setSeqNo(seqNo);
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, inPointName);

		DtaParam dtaParam = dta.getDtaParm();
		dtaInfo.setDtaType(dtaParam.getConsType());
		String custExpr = dtaParam.getCustExpr();
		// 计算自定义表达式
		if (!StringTool.isNullOrEmpty(custExpr)) {
			// Only a non-empty expression is evaluated, with tpId as context; otherwise the raw
			// value, which may be null or empty, is passed to drq unchanged.
			Object temp=Expr.calc(custExpr, tpId, 0);
			custExpr = temp.toString();
		}
		DrqMsgInfo drq = new DrqMsgInfo();
		dtaInfo.setDrqInfo(drq);
		drq.setSmachnName(machineName);
		drq.setsDtaSeq(seqNo);
		drq.setDepVersion(currResVersion);
		drq.setParVersion(currParmVersion);
		drq.setSdtaName(inPointName);
		drq.setCustPalIdx(custExpr);
		drq.setSvcId(dtaParam.getSvrIdExpr());

		return super.prepareStackInvocation(inPointName, action);
	}

}
