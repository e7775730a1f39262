/*
 * Boots the full platform from a copied sample work directory plus the tcpdta overlay and checks
 * the TCP outbound and inbound DTAs end to end through HTTP. One test posts four requests in a row
 * to TCalc. The other registers a second listener DTA that reuses TcpIn's settings on the port
 * TcpIn already holds, expects it to end up stopped, and then removes that registration.
 */
package com.seltaza.starring.dta.protocol.tcp;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.init.InitServlet;
import com.seltaza.starring.init.SampleWorkDir;
import com.seltaza.starring.init.StarringStartUp;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.res.LocalInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * TCP 外发 DTA TcpOut(TCPClientComm，长连接)，平台以示例工作目录加 tcpdta/work 的副本启动：HttpIn 的服务 TCalc
 * 经 TcpOut 外呼 TCP 接入 DTA TcpIn(SrcSockServer，127.0.0.1:20345)的服务 Quote，协议报文 TcpPrtcFmt 为
 * 2 位长度的服务码加 6 位长度的报文；同一个客户端通讯连续外呼都得到应答。
 */
public class TcpDtaTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// The copy lives in the class rule's temporary folder, so each run starts from the same
		// files.
		Path dst = tmp.newFolder("work").toPath();
		SampleWorkDir.copy(dst, new File(TcpDtaTest.class.getResource("/tcpdta/work").toURI()).toPath());
		// The work directory is set before init, which starts the platform from it.
		System.setProperty("JAVAWORKDIR", dst.toString());
		new InitServlet().init();
	}

	@AfterClass
	public static void stop() {
		StarringStartUp.shutdown();
	}

	private static JSONObject post(String json) throws IOException {
		return SampleWorkDir.post("http://127.0.0.1:20341/HttpServer/HttpIn/TCalc", json);
	}

	@Test
	public void callsInARowThroughTheTcpClientAreAllAnswered() throws IOException {
		// TcpOut 只有一个实例，四次外呼用同一个通讯
		for (int i = 1; i <= 4; i++) {
			// For i = 3 the body carries a 3, b 10 and name t3, and the reply must hold sum 13 and
			// quote-for-t3.
			JSONObject reply = post("{\"a\":" + i + ",\"b\":10,\"name\":\"t" + i + "\"}");
			assertEquals(10 + i, reply.getIntValue("sum"));
			assertEquals("quote-for-t" + i, reply.getString("quote"));
		}
	}

	@Test
	public void aListenerThatCannotBindLeavesItsDtaStopped() throws Exception {
		// TcpBusy 用 TcpIn 的配置，监听 TcpIn 已占用的 127.0.0.1:20345
		String name = "TcpBusy";
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		// Uses the versions the platform currently has loaded, so the added entries are seen by
		// the new server.
		ESAdmin admin = PoolOperate.getParmPoolByVersion(local.getCurParNewVer()).getEsadmin();
		Map<String, DTA> dtas = PoolOperate.getResPoolByVersion(local.getCurResNewVer()).getDtaHashMap();
		// TcpBusy shares TcpIn's parameter and resource objects, including the listen address.
		admin.getDtaParmMap().put(name, admin.getDtaParm("TcpIn"));
		dtas.put(name, dtas.get("TcpIn"));
		DtaRunInfo runInfo = new DtaRunInfo();
		runInfo.setDta_stat(DtaRunInfo.DTA_RUN); // DtaManager 在 start 前置为运行
		RuntimePool.getInstance().getDtaInfoHashMap().put(name, runInfo);
		DRQ.initMsg(name);
		try {
			SrcSockServer busy = new SrcSockServer();
			busy.setDtaOrAlaName(name);
			busy.setParmVersion(local.getCurParNewVer());
			busy.setResVersion(local.getCurResNewVer());
			busy.start();
			// Polls up to 100 times at 50 ms, about five seconds, for the state to leave DTA_RUN.
			for (int i = 0; i < 100 && runInfo.getDta_stat() == DtaRunInfo.DTA_RUN; i++) {
				Thread.sleep(50);
			}
			assertEquals(DtaRunInfo.DTA_STOP, runInfo.getDta_stat());
		} finally {
			DRQ.clearMsg(name);
			RuntimePool.getInstance().getDtaInfoHashMap().remove(name);
			dtas.remove(name);
			admin.getDtaParmMap().remove(name);
		}
	}
}
