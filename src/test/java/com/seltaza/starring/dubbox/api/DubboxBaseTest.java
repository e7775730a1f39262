/*
 * Opens a DubIn test context through HttpTestPool and sets the thread's DtaInfo to service Old and
 * DTA ALA1. It then replaces the ALA flow bean with a JDK proxy that records each call and returns
 * true, and calls DubboxBase.call("New"). The finally block ends the context even if call throws.
 */
package com.seltaza.starring.dubbox.api;

import static org.junit.Assert.assertEquals;

import com.seltaza.starring.bpm.IALAFlow;
import com.seltaza.starring.dta.protocol.http.HttpTestPool;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * DubboxBase.call(服务名)：交易上下文中原有的服务名不是所调的服务时，ALA 收到的是所调的服务。
 */
public class DubboxBaseTest {

	@Test
	public void callRunsTheNamedServiceNotTheOneInTheContext() throws Exception {
		String tpId = HttpTestPool.begin("DubIn");
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setSvcName("Old");
		dtaInfo.getDrqInfo().setdDtaName("ALA1");
		List<String> calls = new ArrayList<String>();
		DubboxBase base = new DubboxBase();
		base.setAlaFlowBean((IALAFlow) Proxy.newProxyInstance(IALAFlow.class.getClassLoader(),
				new Class<?>[] { IALAFlow.class }, (proxy, method, args) -> {
					// Each entry joins the first two arguments with a dot, so [ALA1.New] means the
					// context's DTA name and the service passed to call.
					calls.add(args[0] + "." + args[1]);
					return true;
				}));
		try {
			base.call("New");
		} finally {
			HttpTestPool.end(tpId);
		}
		assertEquals("[ALA1.New]", calls.toString());
	}
}
