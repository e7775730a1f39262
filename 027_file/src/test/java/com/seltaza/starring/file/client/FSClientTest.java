package com.seltaza.starring.file.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seltaza.starring.file.server.FSServer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DtaInfo;

/**
 * 文件传输：客户端把发送目录下的文件分块送到127.0.0.1上的文件服务器，服务器按签名校验后存入接收目录。
 * 服务器的收发目录在工作目录（-DJAVAWORKDIR）之下。
 */
public class FSClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FSServer server;

	private int port;

	private String oldWorkDir;

	@Before
	public void startServer() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// 参数池：工作目录 etc/ESAdmin.xml
		File etc = tmp.newFolder("etc");
		try (InputStream in = FSClientTest.class.getResourceAsStream("/file/ESAdmin.xml")) {
			Files.copy(in, new File(etc, "ESAdmin.xml").toPath());
		}
		// 装入后直接设为当前版本（其他测试可能在池中登记了非日期的版本名，不走版本排序）
		PoolManager pm = PoolManager.getInstance();
		pm.preLoadParmPool(tmp.getRoot().getPath());
		ParmPool parm = pm.getPreParmPool();
		pm.getParmPoolMap().put(parm.getParmVersion(), parm);
		pm.setCurrParmVersion(parm.getParmVersion());
		RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setCurParNewVer(parm.getParmVersion());
		DtaInfo.getInstance().setParVersion(parm.getParmVersion());

		// 平台工作目录（SysDef.WORK_DIR）此前已定；只有文件服务器的收发目录取临时工作目录
		assertTrue(SysDef.WORK_DIR.length() > 0);
		oldWorkDir = System.getProperty("JAVAWORKDIR");
		System.setProperty("JAVAWORKDIR", tmp.getRoot().getPath());
		server = new FSServer("127.0.0.1", port, 2, 1, 10, "recv", "send");
		server.startServer();
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stopServer();
		}
		if (oldWorkDir == null) {
			System.clearProperty("JAVAWORKDIR");
		} else {
			System.setProperty("JAVAWORKDIR", oldWorkDir);
		}
	}

	/** A signed file larger than one block arrives whole in the server's receive folder. */
	@Test
	public void signedFileIsSentInBlocksAndStored() throws Exception {
		File out = tmp.newFolder("out");
		byte[] data = new byte[20000];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ('a' + i % 26);
		}
		Files.write(new File(out, "data.txt").toPath(), data);

		FSClient client = new FSClient("127.0.0.1", port);
		client.setSendPath(out.getPath() + File.separator);
		client.setRecvPath(tmp.newFolder("in").getPath() + File.separator);
		client.setIssign(true);
		assertTrue(client.sendFile("data.txt"));

		File received = new File(tmp.getRoot(), "recv" + File.separator + "data.txt");
		assertTrue(received.exists());
		assertArrayEquals(data, Files.readAllBytes(received.toPath()));
	}
}
