/*
 * Sends database work to the DBSERV destination as asynchronous DRQ messages. Each process
 * overload first calls drqBuild, which allocates a fresh pool id (cpid), fills a DrqMsgInfo and
 * runs route computation that sets status. It then writes a __PLAT_SQL descriptor and copies any
 * named SDOs from the caller's pool tpid into cpid, and drqSend dispatches the message. The fields
 * drqMsg, cpid, esadmin and status are rewritten by every request, so drqBuild must run before
 * drqSend and each instance holds the state of one request at a time.
 */
package com.seltaza.starring.bpm.dbserv;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.esb.route.ComputeRoute;
import com.seltaza.starring.esb.route.ComputeRouteImp;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.util.StringTool;

public class AsyDBServImpl implements IAsyDBServ {

	/**
	 * Message under construction; replaced by every drqBuild and read by drqSend.
	 */
	private DrqMsgInfo drqMsg;

	/**
	 * Pool id requested for DBSERV; every copied SDO is put here, and drqSend serializes this pool
	 * when the destination machine differs.
	 */
	private String cpid;

	private ESAdmin esadmin;
	
	/** 路由计算规则是否成功  */
	private boolean status = false;

	/**
	 * Resolves sqlId to a Sql resource and records its id, input and output parameter names and
	 * dbDomain under the __PLAT_SQL keys that DBServExecutor reads; a failed route throws before
	 * anything is copied.
	 */
	@Override
	public void process(String tpid, String sqlId, String dbDomain) {
		drqBuild(tpid);
		
		if (!this.status)
			throw new BaseException("10000", new Object[] { "路由计算失败，无法请求异步数据库服务" });
		
		Sql sql = (Sql) PoolOperate.getResData(PoolOperate.SQL, sqlId);

		CompSDO sqlSdo = EPOper.getCompSDO(tpid, "__PLAT_SQL", 0);
		sqlSdo.setValue("__SQL_ID", sql.getId());
		sqlSdo.setValue("__ELEM_FIR", sql.getInParm());
		sqlSdo.setValue("__ELEM_SEC", sql.getOutParm());
		sqlSdo.setValue("__DBDOMAIN", dbDomain);
		EPOper.put(cpid, "__PLAT_SQL", sqlSdo.objectClone());

		// A parameter SDO is copied only when the Sql names it; with an empty name nothing is put
		// under cpid.
		if (!StringTool.isNullOrEmpty(sql.getInParm())) {
			CompSDO inSdo = EPOper.getCompSDO(tpid, sql.getInParm());
			EPOper.put(cpid, sql.getInParm(), inSdo.objectClone());
		}

		if (!StringTool.isNullOrEmpty(sql.getOutParm())) {
			CompSDO outSdo = EPOper.getCompSDO(tpid, sql.getOutParm());
			EPOper.put(cpid, sql.getOutParm(), outSdo.objectClone());
		}

		drqSend();
	}

	/**
	 * Same keys as the first overload, but the caller passes the SQL id and SDO names directly, so
	 * no Sql resource is looked up here.
	 */
	@Override
	public void process(String tpid, String sqlId, String inSdoName, String outSdoName, String dbDomain) {
		drqBuild(tpid);
		
		if (!this.status)
			throw new BaseException("10000", new Object[] { "路由计算失败，无法请求异步数据库服务" });

		CompSDO sqlSdo = EPOper.getCompSDO(tpid, "__PLAT_SQL", 0);
		sqlSdo.setValue("__SQL_ID", sqlId);
		sqlSdo.setValue("__ELEM_FIR", inSdoName);
		sqlSdo.setValue("__ELEM_SEC", outSdoName);
		sqlSdo.setValue("__DBDOMAIN", dbDomain);
		EPOper.put(cpid, "__PLAT_SQL", sqlSdo.objectClone());

		if (!StringTool.isNullOrEmpty(inSdoName)) {
			CompSDO inSdo = EPOper.getCompSDO(tpid, inSdoName);
			EPOper.put(cpid, inSdoName, inSdo.objectClone());
		}

		if (!StringTool.isNullOrEmpty(outSdoName)) {
			CompSDO outSdo = EPOper.getCompSDO(tpid, outSdoName);
			EPOper.put(cpid, outSdoName, outSdo.objectClone());
		}

		drqSend();
	}

	/**
	 * Only __CUSTOM_SQL and __CSQL_VALUE are written here; the executor takes the non-empty
	 * __CUSTOM_SQL as its signal to run the text through DBExecuter with these bind values.
	 */
	@Override
	public void process(String tpid, String sqlStr, Object[] value) {
		drqBuild(tpid);
		
		if (!this.status)
			throw new BaseException("10000", new Object[] { "路由计算失败，无法请求异步数据库服务" });
		
		CompSDO sqlSdo = EPOper.getCompSDO(tpid, "__PLAT_SQL", 0);
		sqlSdo.setValue("__CUSTOM_SQL", sqlStr);
		sqlSdo.setValue("__CSQL_VALUE", value);
		
		EPOper.put(cpid, "__PLAT_SQL", sqlSdo.objectClone());
		drqSend();
	}

	/**
	 * A non-empty __TABLE_NAME sends the executor to its table branch, where __SQL_TYPE selects
	 * the call: 1 selectOne, 2 update, 3 insert, 4 delete, 5 selectList, 7 selectSize.
	 */
	@Override
	public void process(int type, String tpid, String tableName, String sdoName, String whereSdoName, String whereStr,String dbDomain) {
		drqBuild(tpid);

		if (!this.status)
			throw new BaseException("10000", new Object[] { "路由计算失败，无法请求异步数据库服务" });
		
		CompSDO sqlSdo = EPOper.getCompSDO(tpid, "__PLAT_SQL", 0);
		sqlSdo.setValue("__TABLE_NAME", tableName);
		sqlSdo.setValue("__SQL_TYPE", type);
		sqlSdo.setValue("__ELEM_FIR" , sdoName);
		sqlSdo.setValue("__ELEM_SEC" , whereSdoName);
		sqlSdo.setValue("__DBDOMAIN", dbDomain);
		sqlSdo.setValue("__WHERE_STR", whereStr);
		EPOper.put(cpid, "__PLAT_SQL", sqlSdo.objectClone());

		if (!StringTool.isNullOrEmpty(sdoName)) {
			CompSDO sdo = EPOper.getCompSDO(tpid, sdoName);
			EPOper.put(cpid, sdoName, sdo.objectClone());
		}

		if (!StringTool.isNullOrEmpty(whereSdoName)) {
			CompSDO whereSdo = EPOper.getCompSDO(tpid, whereSdoName);
			EPOper.put(cpid, whereSdoName,
					whereSdo.objectClone());
		}

		drqSend();
	}

	/**
	 * Versions come from the local runtime info, and reqId is a transaction sequence built from
	 * the local machine's node id. Source names come from DtaInfo, and the destination is fixed to
	 * DBSERV/DBSERV_NAME, the name DBServExecutor accepts.
	 */
	private void drqBuild(String tpid) {
		drqMsg = new DrqMsgInfo();

		cpid = DataPoolManager.requestEpId(1,
				"DBSERV");

		LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo()
				.getLocalInfo();
		esadmin = PoolOperate.getCurrVerParmPool().getEsadmin();

		// 获取当前组件版本号
		String currResVersion = localInfo.getCurResNewVer();
		// 获取当前参数版本号
		String currParmVersion = localInfo.getCurParNewVer();

		drqMsg.setDepVersion(currResVersion);
		drqMsg.setParVersion(currParmVersion);

		drqMsg.setSvcPrio((short) 1);
		// 获得本地机器名
		// 获得本节点名
		String nodeId = esadmin.getMachParm(localInfo.getLocMchName())
				.getNodeId();
		// 生成seqNo
		String seqNo = StarringSeq.getTranSeq(nodeId);
		drqMsg.setReqId(seqNo);
		drqMsg.setqType((short) 1);
		drqMsg.setAckFlag((short) 1);

		drqMsg.setCpId(cpid);

		DtaInfo dtaInfo = DtaInfo.getInstance();

		drqMsg.setSdtaName(dtaInfo.getDtaName());
		drqMsg.setSvcName(dtaInfo.getSvcName());
		drqMsg.setSmachnName(dtaInfo.getMachineName());

		drqMsg.setSsDtaName(dtaInfo.getDtaName());
		drqMsg.setdDtaName("DBSERV");
		drqMsg.setDsvcName("DBSERV_NAME");
		
		// 通过路由算法，决定请求发送给哪个dta machine
		ComputeRoute computeRoute = new ComputeRouteImp();
		// Route errors are logged and stored as status false instead of thrown; the process
		// methods check status and raise BaseException themselves.
		try {
			computeRoute.computeRouteForDRQ(esadmin, drqMsg, tpid);
			status = true;
		}catch(Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			status = false;
		}
	}
	
	/**
	 * Machine names are compared after trimming, so "m1 " and "m1" count as the same machine. On
	 * the same machine only the flag is set and the executor reads cpid directly; otherwise the
	 * pool is serialized into sdoBuffer, which the executor restores into a new pool id.
	 */
	private void drqSend(){
		String dMachine = drqMsg.getdMachnName();
		String sMachine = drqMsg.getSmachnName();
		if (dMachine.trim().equals(sMachine.trim())) {
			drqMsg.setSameMachineFlag(true);
		} else {
			drqMsg.setSameMachineFlag(false);
			byte[] buff = EPOper.epToBuf(drqMsg.getCpId());
			drqMsg.setSdoBuffer(buff);
		}

		DRQ.sendData(drqMsg, (short) 1);
	}

}
