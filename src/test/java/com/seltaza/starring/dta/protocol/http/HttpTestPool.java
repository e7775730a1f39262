/*
 * Sets up, for a single thread, the pools and transaction context that HTTP protocol classes need,
 * with no platform running. begin() loads a ResPool from the test DataDict/DataElement XML,
 * registers an empty DTA and a parameter pool whose ESAdmin has node N1, and puts both into the
 * PoolManager singleton under VERSION. It then points this thread's DtaInfo at that version, the
 * DTA and a new data pool. end() must get the id that begin() returned: it gives the data pool
 * back, removes both pools and clears GVarContainer, so the next test starts from empty shared
 * state.
 */
package com.seltaza.starring.dta.protocol.http;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.admin.DtaNode;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;

import java.io.File;

/**
 * 测试用资源池和参数池(本测试自己的版本)：test resources 的 http/DataDict.xml、http/DataElement.xml
 * 由项目的装载器装入，登记一个 DTA 及其参数(外部节点 N1，不走代理)；本线程的 DtaInfo 使用该版本和一个新的数据池。
 */
public class HttpTestPool {

	/**
	 * The key under which both pools are registered and through which DtaInfo finds them; end()
	 * removes it again.
	 */
	public static final String VERSION = "HTTP_TEST";

	/** 准备池和本线程的交易上下文，返回数据池ID */
	public static String begin(String dtaName) throws Exception {
		ResPool pool = new ResPool();
		// Each loader writes what it parses into this pool through LoadDataToResPool(), after
		// init().
		DataDictXML dict = new DataDictXML(resource("/http/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/http/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		DTA dta = new DTA();
		dta.setDtaParm(new DtaParam());
		// The DTA has only an empty DtaParam, enough for lookups by name to succeed.
		pool.getDtaHashMap().put(dtaName, dta);
		PoolManager.getInstance().getResPoolMap().put(VERSION, pool);

		ESAdmin admin = new ESAdmin();
		admin.setLogParam(new LogParam());
		DtaParm dtaParm = new DtaParm();
		// The node name must match the external node name set on the DrqMsgInfo below.
		dtaParm.getDtaNodeMap().put("N1", new DtaNode());
		admin.getDtaParmMap().put(dtaName, dtaParm);
		ParmPool parmPool = new ParmPool();
		parmPool.setEsadmin(admin);
		PoolManager.getInstance().getParmPoolMap().put(VERSION, parmPool);

		// DtaInfo here is the current thread's context, so the code under test must run on this
		// thread.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setParVersion(VERSION);
		dtaInfo.setDtaName(dtaName);
		DrqMsgInfo drq = new DrqMsgInfo();
		drq.setExternalNodeName("N1");
		dtaInfo.setDrqInfo(drq);
		// A fresh data pool for this DTA; its id is the tpId that callers use with EPOper and
		// later pass to end().
		String epId = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, dtaName);
		dtaInfo.setTpId(epId);
		return epId;
	}

	public static void end(String epId) {
		// Releases the pool before the maps are removed.
		DataPoolManager.restoreEpId(epId);
		PoolManager.getInstance().getResPoolMap().remove(VERSION);
		PoolManager.getInstance().getParmPoolMap().remove(VERSION);
		GVarContainer.clearVar();
	}

	private static String resource(String name) throws Exception {
		// Turns a classpath resource into a file path, which is what the XML loaders take.
		return new File(HttpTestPool.class.getResource(name).toURI()).getPath();
	}
}
