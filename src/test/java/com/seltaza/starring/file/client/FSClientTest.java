/*
 * Before each test, loads ESAdmin.xml from a fresh temporary work directory into a parameter pool
 * made current, and points JAVAWORKDIR at that directory. It then starts an FSServer on a free
 * loopback port with folders recv and send under it. After each test it stops the server and
 * restores the previous property. Tests create data with write() and drive either the lower-level
 * FSClient, with explicit send and receive paths, or FileClient, which uses the work directory's
 * file_client folders. They then compare bytes with read(). Because TemporaryFolder is a @Rule,
 * every test gets its own directory and server.
 */
package com.seltaza.starring.file.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.server.FSServer;
import com.seltaza.starring.file.util.ISignImpl;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DtaInfo;

/**
 * 文件传输：客户端把发送目录下的文件分块送到127.0.0.1上的文件服务器，服务器按签名校验后存入接收目录。
 * 服务器的收发目录在工作目录（-DJAVAWORKDIR）之下。服务的 OFile/IFile 经 FileClient 从工作目录的 file_client/send/
 * 发出、取回到 file_client/receive/；工作目录按用户的写法不以"/"结尾。
 */
public class FSClientTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private FSServer server;

	private int port;

	private String oldWorkDir;

	@Before
	public void startServer() throws Exception {
		// Port 0 then close borrows a port number for the server.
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
		// The old value is saved so stopServer can put it back, or clear the property when there
		// was none.
		oldWorkDir = System.getProperty("JAVAWORKDIR");
		System.setProperty("JAVAWORKDIR", tmp.getRoot().getPath());
		// Receive folder recv and send folder send lie under JAVAWORKDIR, which is why the
		// property is set just before.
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
		// Cycles a to z, so byte i is 'a' + i%26. 20000 bytes is meant to span more than one
		// block.
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ('a' + i % 26);
		}
		Files.write(new File(out, "data.txt").toPath(), data);

		FSClient client = new FSClient("127.0.0.1", port);
		client.setSendPath(out.getPath() + File.separator);
		client.setRecvPath(tmp.newFolder("in").getPath() + File.separator);
		client.setIssign(true);
		assertTrue(client.sendFile("data.txt"));

		// The file lands under recv in the temporary work directory, the receive folder given to
		// FSServer.
		File received = new File(tmp.getRoot(), "recv" + File.separator + "data.txt");
		assertTrue(received.exists());
		assertArrayEquals(data, Files.readAllBytes(received.toPath()));
	}

	/** One client sends two files in turn, each over a new connection. */
	@Test
	public void clientSendsTwoFilesInTurn() throws Exception {
		write("out2", "a.bin", 3000);
		byte[] b = write("out2", "b.bin", 12000);
		FSClient client = new FSClient("127.0.0.1", port);
		client.setSendPath(new File(tmp.getRoot(), "out2").getPath() + File.separator);
		// Both sends run one after the other on the same client. Only the later file is compared,
		// which shows the second connection works after the first.
		assertTrue(client.sendFile("a.bin"));
		assertTrue(client.sendFile("b.bin"));
		assertArrayEquals(b, read("recv", "b.bin"));
	}

	private byte[] write(String dir, String name, int len) throws Exception {
		byte[] data = new byte[len];
		// Seeding Random with the length makes the content repeatable for a given size.
		new Random(len).nextBytes(data);
		File d = new File(tmp.getRoot(), dir);
		d.mkdirs();
		Files.write(new File(d, name).toPath(), data);
		return data;
	}

	private byte[] read(String dir, String name) throws Exception {
		return Files.readAllBytes(new File(new File(tmp.getRoot(), dir), name).toPath());
	}

	/** A resumed fetch goes on from the offset saved in the .seltaza.recv.last file. */
	@Test
	public void resumedFetchGoesOnFromSavedOffset() throws Exception {
		// The server's send folder holds the full 50000 bytes.
		byte[] data = write("send", "r.bin", 50000);
		File in = tmp.newFolder("rin");
		// The local copy holds only the first 10000 bytes, as if an earlier fetch had stopped
		// there.
		Files.write(new File(in, "r.bin").toPath(), Arrays.copyOf(data, 10000));
		String sign = new ISignImpl().sign(new File(tmp.getRoot(), "send/r.bin"));
		// The resume record is offset|T1|signature, with the signature taken from the full source
		// file, so the fetch must continue at byte 10000 of that same file.
		Files.write(new File(in, "r.bin.seltaza.recv.last").toPath(), ("10000|T1|" + sign).getBytes());

		FSClient client = new FSClient("127.0.0.1", port);
		client.setRecvPath(in.getPath() + File.separator);
		client.setIscontinue(true);
		assertTrue(client.recvFile("r.bin"));
		assertArrayEquals(data, read("rin", "r.bin"));
	}

	/** OFile: files from file_client/send/, one of several blocks, arrive whole on the server. */
	@Test
	public void fileClientSendsFromClientSendFolder() throws Exception {
		byte[] f1 = write("file_client/send", "f1.bin", 5000);
		// f2 is the multi-block case and f1 the short one. Both must match byte for byte.
		byte[] f2 = write("file_client/send", "f2.bin", 70000);
		FileClient client = new FileClient("127.0.0.1", port);
		assertEquals("success", client.sendFile("f1.bin"));
		assertEquals("success", client.sendFile("f2.bin"));
		assertArrayEquals(f1, read("recv", "f1.bin"));
		assertArrayEquals(f2, read("recv", "f2.bin"));
	}

	/** IFile: fetched files, short and of several blocks, arrive whole in file_client/receive/. */
	@Test
	public void fileClientFetchesIntoClientReceiveFolder() throws Exception {
		// g1 is only 18 bytes and g2 spans several blocks, so both a short fetch and a long fetch
		// are covered.
		byte[] g1 = write("send", "g1.bin", 18);
		byte[] g2 = write("send", "g2.bin", 50000);
		FileClient client = new FileClient("127.0.0.1", port);
		assertEquals("success", client.recvFile("g1.bin"));
		assertEquals("success", client.recvFile("g2.bin"));
		assertArrayEquals(g1, read("file_client/receive", "g1.bin"));
		assertArrayEquals(g2, read("file_client/receive", "g2.bin"));
	}

	/** An asynchronous send and fetch go on to their end after the calls return. */
	@Test
	public void fileClientAsyncTransfersRunToTheirEnd() throws Exception {
		// One million bytes keeps the send running after sendFile has returned.
		byte[] a = write("file_client/send", "a1.bin", 1000000);
		byte[] b = write("send", "b1.bin", 40000);
		FileClient client = new FileClient("127.0.0.1", port);
		// With the flag false, both calls return success before the transfer ends, so the test has
		// to wait for the files.
		client.setSynFlag(false);
		assertEquals("success", client.sendFile("a1.bin"));
		assertEquals("success", client.recvFile("b1.bin"));
		File sent = new File(tmp.getRoot(), "recv/a1.bin");
		File got = new File(tmp.getRoot(), "file_client/receive/b1.bin");
		// Waits up to 200 × 50 ms = 10 s for both files to reach full length. The byte comparisons
		// below fail if they never do.
		for (int i = 0; i < 200 && (sent.length() < a.length || got.length() < b.length); i++) {
			Thread.sleep(50);
		}
		assertArrayEquals(a, read("recv", "a1.bin"));
		assertArrayEquals(b, read("file_client/receive", "b1.bin"));
	}

	/** A file missing on either side fails with 10311. */
	@Test
	public void fileClientFailsOnMissingFile() throws Exception {
		FileClient client = new FileClient("127.0.0.1", port);
		try {
			// The server's send folder has no such file.
			client.recvFile("nofile.bin");
			fail("fetched a missing file");
		} catch (BaseException e) {
			assertEquals("10311", e.getErrorCode());
		}
		try {
			// file_client/send has no such file either, and both directions must fail with 10311.
			client.sendFile("nofile.bin");
			fail("sent a missing file");
		} catch (BaseException e) {
			assertEquals("10311", e.getErrorCode());
		}
	}
}
