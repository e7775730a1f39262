/*
 * Builds a minimal parameter pool under version LOG_TEST that holds system and per-DTA log
 * parameters, and makes it the current version. It also points this thread's DtaInfo at instance 1
 * of the DTA. Tests call begin before the code under test and end in teardown, which removes the
 * pool and clears the global variables.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.res.LocalInfo;

/**
 * 日志测试用参数池：系统日志参数和一个 DTA 的日志参数；本线程的 DtaInfo 指向该 DTA 的实例 1。
 */
public class LogTestEnv {

	public static final String VER = "LOG_TEST";

	public static void begin(String dtaName, LogParam sysLog, LogParam dtaLog) {
		ESAdmin admin = new ESAdmin();
		admin.setLogParam(sysLog);
		DtaParm dtaParm = new DtaParm();
		dtaParm.setDtaLog(dtaLog);
		admin.getDtaParmMap().put(dtaName, dtaParm);
		ParmPool parmPool = new ParmPool();
		parmPool.setEsadmin(admin);
		PoolManager.getInstance().getParmPoolMap().put(VER, parmPool);
		// The same version is set in PoolManager, in the local runtime info and in DtaInfo, so all
		// three name the pool built above.
		PoolManager.getInstance().setCurrParmVersion(VER);
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		local.setCurParNewVer(VER);
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setParVersion(VER);
		dtaInfo.setDtaName(dtaName);
		dtaInfo.setInstId(1);
	}

	public static void end() {
		PoolManager.getInstance().getParmPoolMap().remove(VER);
		// Clears the variables held in GVarContainer so that state set during one test does not
		// carry into the next.
		GVarContainer.clearVar();
	}
}
