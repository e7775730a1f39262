/*
 * Shared setup for the handler tests. The first begin call loads the dictionary, data elements and
 * parameter pool and registers them under VERSION. Every call registers or replaces a DTA with the
 * given cons type and input and output elements, then points the current DtaInfo at it with a new
 * data pool.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;

import java.io.File;

/**
 * 测试用资源池：test resources 的 handler/DataDict.xml、handler/DataElement.xml 由项目的装载器装入，
 * handler/etc/ESAdmin.xml 装入参数池，
 * 并登记一个DTA；本线程的DtaInfo使用该资源版本和一个新的数据池。
 */
public class TestPool {

	/**
	 * Version key under which the pool is registered; TranFormatHandlerTest also uses it to add
	 * ALAs.
	 */
	public static final String VERSION = "HANDLER_TEST";

	/**
	 * Null until the first begin; after that, every test class in the run shares this one pool.
	 */
	private static ResPool pool;

	/** 准备资源池与本线程的交易上下文，返回数据池ID */
	public static synchronized String begin(String dtaName, int consType, String iPrtcFmt, String oPrtcFmt) throws Exception {
		// The synchronized check means the pool is loaded only once even if begin is called from
		// several threads.
		if (pool == null) {
			pool = new ResPool();
			DataDictXML dict = new DataDictXML(resource("/handler/DataDict.xml"), "", pool);
			dict.init();
			dict.LoadDataToResPool();
			DataElementXML elem = new DataElementXML(resource("/handler/DataElement.xml"), "", pool);
			elem.init();
			elem.LoadDataToResPool();
			PoolManager.getInstance().getResPoolMap().put(VERSION, pool);
			// 参数池(日志参数等)由 handler/etc/ESAdmin.xml 装入并启用
			PoolManager.getInstance().preLoadParmPool(new File(resource("/handler/etc/ESAdmin.xml")).getParentFile().getParent());
			PoolManager.getInstance().operParmPool();
		}
		DtaParam param = new DtaParam();
		param.setConsType(consType);
		param.setiPrtcFmt(iPrtcFmt);
		param.setoPrtcFmt(oPrtcFmt);
		DTA dta = new DTA();
		dta.setDtaParm(param);
		// A DTA of the same name from an earlier call is replaced, so each call starts from fresh
		// parameters.
		pool.getDtaHashMap().put(dtaName, dta);

		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(VERSION);
		dtaInfo.setDtaName(dtaName);
		dtaInfo.setDrqInfo(new DrqMsgInfo());
		// Also sets deploy comb off and a new DrqMsgInfo, so flags set by a previous test, such as
		// isFile, are reset.
		dtaInfo.setDeployComb(false);
		// Each call gets a new pool id, so values put earlier are not visible.
		String epId = DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, dtaName);
		dtaInfo.setTpId(epId);
		return epId;
	}

	private static String resource(String name) throws Exception {
		return new File(TestPool.class.getResource(name).toURI()).getPath();
	}
}
