/*
 * Fills per-call runtime info for an incoming message, then continues with the default handler
 * stack under the message's name. Besides the versions, start time, node id and a freshly drawn
 * sequence number, it applies the serial flag from the admin parameters. It keeps an existing
 * sequence number in combined deployment. It builds a DrqMsgInfo with the instance id, cpId,
 * service start time and the custom and service id expressions. The log head is written only after
 * DtaInfo and its request info are complete.
 */
package com.seltaza.starring.handlerstack;

import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.log.TransLog;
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

public class InHandlerStack extends DefaultHandlerStack {

	public InHandlerStack() {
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
		// 记录流水
		ESAdmin admin = PoolOperate.getParmPoolByVersion(currParmVersion).getEsadmin();
		// In serial mode cpId takes the tpId value. This must happen before cpId is copied below
		// into the request info.
		if (admin.isSerial()) {
			dtaInfo.setCpId(dtaInfo.getTpId());
		}
		dtaInfo.setSerial(admin.isSerial());
		String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		String nodeId = admin.getMachParm(machineName).getNodeId();
		// A sequence number is drawn on every call, even when the check below keeps an earlier
		// one.
		String seqNo = StarringSeq.getTranSeq(nodeId);
		dtaInfo.setNodeName(nodeId);

		String inPointName = ((Message) message).getName();
		String tpId = dtaInfo.getTpId();
		dtaInfo.setMachineName(machineName);
		dtaInfo.setDtaName(inPointName);
		// 组合部署且已有报文序列号时不覆盖
		if (!dtaInfo.isDeployComb() || StringTool.isNullOrEmpty(dtaInfo.getSeqNo())) {
			dtaInfo.setSeqNo(seqNo);
		}
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, inPointName);
		DtaParam dtaParam = dta.getDtaParm();
		dtaInfo.setDtaType(dtaParam.getConsType());
		String custExpr = dtaParam.getCustExpr();
		// 计算自定义表达式
		if (!StringTool.isNullOrEmpty(custExpr)) {
			// The expression result replaces the raw text through toString, so a null result would
			// throw here.
			Object temp=Expr.calc(custExpr, tpId, 0);
			custExpr = temp.toString();
		}
		DrqMsgInfo drq = new DrqMsgInfo();
		// instId is read from DtaInfo and is not assigned anywhere in this method.
		drq.setSinstId(dtaInfo.getInstId());
		drq.setSsDtaName(inPointName);
		drq.setSsvcBegtime(System.currentTimeMillis());
		dtaInfo.setDrqInfo(drq);
		drq.setCpId(dtaInfo.getCpId());
		drq.setSmachnName(machineName);
		// The freshly drawn seqNo goes here even when DtaInfo kept an earlier one at the check
		// above.
		drq.setsDtaSeq(seqNo);
		drq.setDepVersion(currResVersion);
		drq.setParVersion(currParmVersion);
		drq.setSdtaName(inPointName);
		drq.setCustPalIdx(custExpr);
		drq.setSvcId(dtaParam.getSvrIdExpr());

		TransLog.getInstance().writeLogHead(); // 初始化日志

		TransLog.getInstance().info("服务前数据初始化", new Object[0]);

		return super.prepareStackInvocation(inPointName, action);
	}
}
