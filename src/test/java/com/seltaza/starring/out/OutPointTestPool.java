/*
 * Shared fixture for the out-point tests. load builds a resource pool from the httpout XML files
 * and adds an out-point DTA with service S001. It then loads the parameter pool from httpout/etc
 * and registers the out-point URL. The other helpers supply a one-instance run info, a default
 * handler stack, an echo handler and a caller context. load must run before caller, because caller
 * reads the parameter version from the pool that load fills. All of this lives in global
 * singletons such as PoolManager, PoolOperate and RuntimePool, so entries stay for later test
 * classes in the same JVM unless a test removes them.
 */
package com.seltaza.starring.out;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.handler.AssignHandler;
import com.seltaza.starring.handler.JSONProtocolFormatHandler;
import com.seltaza.starring.handlerstack.OutHandlerStack;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.xml.DataDictXML;
import com.seltaza.starring.respool.xml.DataElementXML;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.service.Service;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * 接出点测试共用的准备：资源池(httpout/ 数据字典、数据元素，接出点的服务 S001)、参数池(httpout/etc/ESAdmin.xml
 * 及接出点URL)、接出处理栈、调用方(ALA)上下文和回显服务。
 */
final class OutPointTestPool {

	/**
	 * Private constructor: only the static helpers are used.
	 */
	private OutPointTestPool() {
	}

	/** 以 version 登记资源池与参数池；返回接出点的 DTA 参数(JSON 应答格式 RSP)，供各测试再设 */
	static DtaParam load(String version, String out, String url) throws Exception {
		ResPool pool = new ResPool();
		// Each XML loader is initialised and then copies its definitions into the new pool,
		// dictionary first, then elements.
		DataDictXML dict = new DataDictXML(resource("/httpout/DataDict.xml"), "", pool);
		dict.init();
		dict.LoadDataToResPool();
		DataElementXML elem = new DataElementXML(resource("/httpout/DataElement.xml"), "", pool);
		elem.init();
		elem.LoadDataToResPool();
		DtaParam param = new DtaParam();
		// Consumer type 5, the same value RpcCallTest gives its RPC out-point.
		param.setConsType(5);
		param.setEncoding("UTF-8");
		// Output protocol format RSP is the default; the parameter object is returned so a test
		// can override it, as the JSONRoot test does by clearing it.
		param.setoPrtcFmt("RSP");
		DTA dta = new DTA();
		dta.setDtaParm(param);
		Service service = new Service();
		service.setName("S001");
		service.setTimeOut(5);
		// S001 is the only service and has a five-unit timeout; its input and output elements are
		// left unset.
		dta.getSrvHashMap().put("S001", service);
		pool.getDtaHashMap().put(out, dta);
		PoolManager.getInstance().getResPoolMap().put(version, pool);
		// preLoadParmPool gets the httpout directory, two levels above ESAdmin.xml, i.e. the
		// folder that contains etc.
		PoolManager.getInstance().preLoadParmPool(new File(resource("/httpout/etc/ESAdmin.xml")).getParentFile().getParent());
		PoolManager.getInstance().operParmPool();
		DtaParm dtaParm = new DtaParm();
		dtaParm.setUrlType(1);
		dtaParm.setUrl(url);
		// The URL is registered under the out-point's name in the DtaParm map of the pool just
		// loaded, with the same URL type 1 that RpcCallTest uses.
		PoolOperate.getParmPool().getEsadmin().getDtaParmMap().put(out, dtaParm);
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchName("127.0.0.1");
		return param;
	}

	/** 一个空闲实例的运行信息，登记在接出点名下 */
	static DtaRunInfo runInfo(String out) {
		DtaRunInfo runInfo = new DtaRunInfo();
		runInfo.setDta_stat(1);
		DtaInstInfo inst = new DtaInstInfo();
		inst.setInstId(1);
		// The instance's data pool is requested under the out-point's name.
		inst.setTpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, out));
		runInfo.getDtaInstHashMap().put(1L, inst);
		// Called after the single instance is stored under key 1, with a size matching that one
		// instance.
		runInfo.initIdleDtaInstMap(1);
		RuntimePool.getInstance().getDtaInfoHashMap().put(out, runInfo);
		return runInfo;
	}

	/** 接出处理栈：计算池拷入、JSON 协议报文组织/解析 */
	static OutHandlerStack stack() {
		OutHandlerStack stack = new OutHandlerStack();
		stack.addHandler(new AssignHandler());
		stack.addHandler(new JSONProtocolFormatHandler());
		return stack;
	}

	/** 回显服务：记下 "URI 报文"；报文含 fail 时应答 500 */
	static HttpHandler echoPost(List<String> received) {
		// Runs on the server's thread: records the exchange, then answers.
		return exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			received.add(exchange.getRequestURI() + " " + body);
			// Any body containing the substring "fail" gets status 500; the reply body is the same
			// either way.
			boolean fail = body.contains("fail");
			byte[] reply = "{\"RESULT\":\"done\"}".getBytes(StandardCharsets.UTF_8);
			// Passing the exact length makes the reply fixed-length rather than chunked.
			exchange.sendResponseHeaders(fail ? 500 : 200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		};
	}

	/** 调用方(ALA)上下文：计算池中有请求项 REQ.NAME */
	static DtaInfo caller(String version, String reqSeq, String name) {
		// Reuses whatever object DtaInfo.getInstance returns and overwrites its fields; the tests
		// later assert process leaves that same object in place.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDepVersion(version);
		dtaInfo.setParVersion(PoolOperate.getParmPool().getParmVersion());
		dtaInfo.setDtaName("ALA1");
		dtaInfo.setSvcName("L001");
		dtaInfo.setReqSeq(reqSeq);
		// A fresh DrqMsgInfo per call, so an error number from an earlier test does not carry
		// over.
		dtaInfo.setDrqInfo(new DrqMsgInfo());
		// The caller's pool is requested under ALA1, and REQ[0].NAME is the input the request
		// message is built from.
		dtaInfo.setCpId(DataPoolManager.requestEpId(DataPoolManager.SEPOOLTYPE, "ALA1"));
		EPOper.put(dtaInfo.getCpId(), "REQ[0].NAME", name);
		return dtaInfo;
	}

	/** 实例已归还到空闲队列 */
	static boolean instanceIsIdle(DtaRunInfo runInfo) {
		// Takes the idle instance and puts it straight back, so the answer is true only if one was
		// idle, and the queue ends as it started.
		DtaInstInfo inst = runInfo.getIdleDtaInst();
		if (inst == null) {
			return false;
		}
		runInfo.addIdleDtaInst(inst);
		return true;
	}

	static String resource(String name) throws Exception {
		// toURI turns URL escapes such as %20 back into characters; this requires the resources to
		// be plain files, not jar entries.
		return new File(OutPointTestPool.class.getResource(name).toURI()).getPath();
	}
}
