/*
 * Builds a parameter pool from a templated ESAdmin.xml whose @PORT@ and @FILEPORT@ markers are
 * replaced by free ports. It makes that pool the current version in every place the platform reads
 * a version, registers two message groups and starts one DRQServer for the class. Each test builds
 * a RESPONSE message with response() and sends it with DRQ.sendData, then reads it back with
 * DRQ.getMsg, either by request id or by level. The sameMachine flag chooses between direct
 * queueing and the trip through the server's socket. Server and pool are shared by all tests, so
 * each test uses its own request id.
 */
package com.seltaza.starring.esb.drq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seltaza.starring.file.server.FSServer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;

/**
 * DRQ：本机消息经队列直达；发往另一台机器的消息经套接字送到对方的DRQServer（此处即本机127.0.0.1上的DRQServer）入队。
 * 参数池由项目装载器从工作目录 etc/ESAdmin.xml 装入，机器127.0.0.1的DRQ端口取一个空闲端口。
 * 消息的文件列表先送到对方的平台文件服务器（机器的文件端口）。
 */
public class DRQTest {

	@ClassRule
	public static TemporaryFolder work = new TemporaryFolder();

	private static DRQServer server;

	private static int filePort;

	/**
	 * Binds to port 0 and closes at once to borrow a port number that was free at that moment.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void startDrqServer() throws Exception {
		String esadmin;
		try (InputStream in = DRQTest.class.getResourceAsStream("/drq/ESAdmin.xml")) {
			esadmin = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		int port = freePort();
		// filePort is assigned inside the expression so the file-transfer test can later start an
		// FSServer on the same port the configuration advertises for the machine.
		esadmin = esadmin.replace("@PORT@", String.valueOf(port)).replace("@FILEPORT@", String.valueOf(filePort = freePort()));
		File etc = work.newFolder("etc");
		Files.write(new File(etc, "ESAdmin.xml").toPath(), esadmin.getBytes(StandardCharsets.UTF_8));
		// 装入后直接设为当前版本（其他测试可能在池中登记了非日期的版本名，不走版本排序）
		PoolManager pm = PoolManager.getInstance();
		pm.preLoadParmPool(work.getRoot().getPath());
		ParmPool parm = pm.getPreParmPool();
		pm.getParmPoolMap().put(parm.getParmVersion(), parm);
		pm.setCurrParmVersion(parm.getParmVersion());
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurParNewVer(parm.getParmVersion());
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchName("127.0.0.1");
		DtaInfo.getInstance().setParVersion(parm.getParmVersion());

		// Both destination groups must exist before any send, and a false return here fails the
		// whole class setup.
		assertTrue(DRQ.initMsg("DTA_LOCAL"));
		assertTrue(DRQ.initMsg("DTA_REMOTE"));
		server = new DRQServer();
		server.startServer();
		// 监听线程绑定端口后才接受连接
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				break;
			} catch (IOException e) {
				// Each failed probe waits 50 ms, so 100 tries allow about 5 s. If the listener
				// never comes up, the loop ends without failing and the remote tests report it
				// instead.
				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopDrqServer() {
		if (server != null) {
			server.stopServer();
		}
	}

	private static DrqMsgInfo response(String dta, String reqId, boolean sameMachine, byte[] body) {
		DrqMsgInfo drq = new DrqMsgInfo();
		drq.setdDtaName(dta);
		drq.setdMachnName("127.0.0.1");
		drq.setSdtaName("DTA_SRC");
		drq.setSmachnName("127.0.0.1");
		drq.setSvcName("SVC01");
		drq.setReqId(reqId);
		// Every message is a RESPONSE with service SVC01 and a 3000 ms timeout. The remote test
		// checks that these fields survive the socket trip.
		drq.setqType(DRQ.RESPONSE);
		drq.setSvcPrio((short) 1);
		drq.setTimeOut(3000L);
		drq.setParVersion(PoolOperate.getUseParmVersion());
		drq.setSameMachineFlag(sameMachine);
		drq.setSdoBuffer(body);
		return drq;
	}

	@Test
	public void responseOnSameMachineGoesThroughQueue() {
		byte[] body = "local".getBytes();
		assertTrue(DRQ.sendData(response("DTA_LOCAL", "L-1", true, body), DRQ.RESPONSE));
		DrqMsgInfo got = DRQ.getMsg("DTA_LOCAL", "L-1", DRQ.RESPONSE, 1000);
		assertNotNull(got);
		assertArrayEquals(body, got.getSdoBuffer());
		// Taking the message by id leaves the group's response count at 0, so nothing stays
		// queued.
		assertEquals(0, DRQ.getMsgGroup("DTA_LOCAL").getResponseCount());
	}

	/** A response taken by level leaves no transfer registration behind. */
	@Test
	public void responseTakenByLevelIsUnregistered() {
		assertTrue(DRQ.sendData(response("DTA_LOCAL", "L-2", true, "level".getBytes()), DRQ.RESPONSE));
		// The four-argument getMsg reads by level 1 instead of by request id.
		assertNotNull(DRQ.getMsg("DTA_LOCAL", DRQ.RESPONSE, 1000, 1));
		// After a take by level, the trade hash map must no longer hold the request id L-2.
		assertFalse(RuntimePool.getInstance().getPlatPubInfo().getTradeHashMap().containsKey("L-2"));
	}

	@Test
	public void responseToOtherMachineArrivesThroughDrqServer() {
		byte[] body = "{\"x\":1}".getBytes();
		assertTrue(DRQ.sendData(response("DTA_REMOTE", "R-1", false, body), DRQ.RESPONSE));
		DrqMsgInfo got = DRQ.getMsg("DTA_REMOTE", "R-1", DRQ.RESPONSE, 3000);
		assertNotNull(got);
		assertEquals("SVC01", got.getSvcName());
		assertEquals("DTA_SRC", got.getSdtaName());
		assertEquals(3000L, got.getTimeOut().longValue());
		assertFalse(got.isSameMachineFlag());
		assertArrayEquals(body, got.getSdoBuffer());
		// A second read by id finds nothing within 10 ms, showing that the first read removed the
		// delivered message.
		assertNull(DRQ.getMsgGroup("DTA_REMOTE").getResponse("R-1", 10));
	}

	/** A field with a percent sign reaches the other machine as it was sent. */
	@Test
	public void percentSignInFieldReachesOtherMachine() {
		DrqMsgInfo drq = response("DTA_REMOTE", "P-1", false, "{}".getBytes());
		// The service name carries a literal %, and the test expects it back unchanged after the
		// socket trip.
		drq.setSvcName("SVC%01");
		assertTrue(DRQ.sendData(drq, DRQ.RESPONSE));
		assertEquals("SVC%01", DRQ.getMsg("DTA_REMOTE", "P-1", DRQ.RESPONSE, 3000).getSvcName());
	}

	/** The files a message lists go first, from this machine's file/ to the same path under the other machine's file server. */
	@Test
	public void listedFilesTravelToOtherMachinesFileServer() throws Exception {
		byte[] data = new byte[5000];
		new Random(5).nextBytes(data);
		// The source file is written under the platform work directory fixed earlier, in file/,
		// and the file list later names it by the path below file/.
		File upload = new File(SysDef.WORK_DIR + "file/transfile/HttpIn/drq-up.bin");
		upload.getParentFile().mkdirs();
		Files.write(upload.toPath(), data);
		// 对方机器的文件服务器：收到的文件存于其工作目录 nodeB/ 下
		String oldWorkDir = System.getProperty("JAVAWORKDIR");
		// JAVAWORKDIR points at the temporary root until the finally block, so the FSServer
		// created here places its nodeB folder there.
		System.setProperty("JAVAWORKDIR", work.getRoot().getPath());
		FSServer fileServer = new FSServer("127.0.0.1", filePort, 2, 1, 10, "nodeB", "nodeB");
		fileServer.startServer();
		try {
			DrqMsgInfo drq = response("DTA_REMOTE", "F-1", false, "{}".getBytes());
			drq.setFileLst("transfile/HttpIn/drq-up.bin");
			assertTrue(DRQ.sendData(drq, DRQ.RESPONSE));
			// Files go before the message, so once the message can be read the file has already
			// been delivered.
			assertNotNull(DRQ.getMsg("DTA_REMOTE", "F-1", DRQ.RESPONSE, 3000));
		} finally {
			fileServer.stopServer();
			if (oldWorkDir == null) {
				System.clearProperty("JAVAWORKDIR");
			} else {
				System.setProperty("JAVAWORKDIR", oldWorkDir);
			}
		}
		// The copy sits under nodeB with the same relative path as in the file list, byte for
		// byte.
		assertArrayEquals(data, Files.readAllBytes(new File(work.getRoot(), "nodeB/transfile/HttpIn/drq-up.bin").toPath()));
	}
}
