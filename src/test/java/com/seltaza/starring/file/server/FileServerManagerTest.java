/*
 * Starts the standalone file server once for the whole class and then checks it from several
 * sides. start writes ESAdmin.xml and a config with two free ports into a temporary work folder
 * and sets JAVAWORKDIR before SysDef is loaded. It then calls FileServerManager.main, and stop
 * shuts the manager down after the last test. The tests send a file through FileClient, read the
 * info server's length-prefixed reply, start a second FileServer on the taken port, and feed an
 * over-2 GB upload straight into ServerThreadWork from a generated stream.
 */
package com.seltaza.starring.file.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import org.apache.mina.core.session.DummySession;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.client.FileClient;
import com.seltaza.starring.file.util.FileKeyWords;
import com.seltaza.starring.file.util.FileUtil;
import com.seltaza.starring.global.SysDef;

/**
 * 独立模式的文件服务器：FileServerManager.main 按工作目录 etc/config.zh_cn.utf8.properties 的 fs.* 配置
 * 启动文件服务器(日志参数取自 etc/ESAdmin.xml)，配置了 fs.info.port 时同时启动文件传输信息服务。
 */
public class FileServerManagerTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static int fsPort;

	private static int infoPort;

	/**
	 * Binds port 0 so the OS picks a free port, closes the socket and returns that port number for
	 * the server to bind.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		// 工作目录在 SysDef 类加载时取定，须在其前设置
		File etc = tmp.newFolder("etc");
		try (InputStream in = FileServerManagerTest.class.getResourceAsStream("/file/ESAdmin.xml")) {
			Files.copy(in, new File(etc, "ESAdmin.xml").toPath());
		}
		// Two separate calls give the file server port and the info server port.
		fsPort = freePort();
		infoPort = freePort();
		String config = "fs.server.name=FS1\nfs.ip=127.0.0.1\nfs.port=" + fsPort + "\nfs.info.port=" + infoPort
				+ "\nfs.rcv.file=fsrecv\nfs.send.file=fssend\n";
		Files.write(new File(etc, "config.zh_cn.utf8.properties").toPath(), config.getBytes(StandardCharsets.UTF_8));
		System.setProperty("JAVAWORKDIR", tmp.getRoot().getPath());
		// WORK_DIR must equal the temporary root with forward slashes and a trailing slash; this
		// fails if SysDef was loaded before the property was set.
		assertEquals(tmp.getRoot().getPath().replace('\\', '/') + "/", SysDef.WORK_DIR);

		FileServerManager.main(new String[0]);
	}

	@AfterClass
	public static void stop() {
		FileServerManager.getInstance().stop();
	}

	/** The standalone server takes a file into its fs.rcv.file folder. */
	@Test
	public void startsFromSettingsAndTakesFile() throws Exception {
		byte[] data = new byte[6000];
		// A fixed seed of 6000 gives the same 6000 random bytes on every run.
		new Random(6000).nextBytes(data);
		File send = new File(tmp.getRoot(), "file_client/send");
		send.mkdirs();
		Files.write(new File(send, "s1.bin").toPath(), data);

		// The client sends s1.bin from file_client/send under the work folder, and the call must
		// return "success".
		assertEquals("success", new FileClient("127.0.0.1", fsPort).sendFile("s1.bin"));
		// The received copy lands in fsrecv, the folder named by fs.rcv.file, and must match byte
		// for byte.
		assertArrayEquals(data, Files.readAllBytes(new File(tmp.getRoot(), "fsrecv/s1.bin").toPath()));
	}

	/** The info server on fs.info.port answers a request with a 10-digit length and the transfer info as JSON. */
	@Test
	public void infoServerAnswers() throws Exception {
		try (Socket s = new Socket("127.0.0.1", infoPort)) {
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			// The request body is the four ASCII bytes "info".
			out.write("info".getBytes());
			out.flush();
			// 按长度读取，应答后服务端关闭连接
			InputStream in = s.getInputStream();
			// The first 10 bytes are an ASCII decimal count of the JSON bytes that follow, for
			// example "0000000123" for 123 bytes.
			int len = Integer.parseInt(new String(in.readNBytes(10), StandardCharsets.US_ASCII));
			String json = new String(in.readNBytes(len), StandardCharsets.UTF_8);
			assertEquals(len, json.getBytes(StandardCharsets.UTF_8).length);
			assertTrue(json, json.startsWith("{") && json.endsWith("}"));
			// A read of -1 after the JSON shows the server closed the connection once it had
			// answered.
			assertEquals(-1, in.read());
		}
	}

	/** A port already in use, here the standalone server's, fails a start with 10316. */
	@Test
	public void startOnBusyPortFails() throws Exception {
		// Uses fsPort, which the standalone server already holds, so binding must fail.
		FileServer server = new FileServer("127.0.0.1", fsPort, 12, 10, "recv/", "send/");
		try {
			server.startServer();
			fail("started on a busy port");
		} catch (BaseException e) {
			assertEquals("10316", e.getErrorCode());
		} finally {
			// stopServer runs in finally, so it runs whether startServer threw or not.
			server.stopServer();
		}
	}

	/** An upload of more than 2 GB ends once all its bytes have arrived. */
	@Test
	public void uploadOver2GBEnds() throws Exception {
		// 32 << 20 is 33,554,432 bytes, 32 MB per block.
		final int block = 32 << 20;
		// 65 × 33,554,432 = 2,181,038,080, above Integer.MAX_VALUE of 2,147,483,647.
		final int blocks = 65; // 65 * 32 MB > Integer.MAX_VALUE
		// The total length is computed as a long, so it does not overflow int; each head announces
		// offset 0 and 32 MB of data.
		final byte[] head = new FileUtil().buildHeadBuf("big.bin", "R", (long) block * blocks, 0, block);
		// Each block is a head and 32 MB of data, all written at offset 0 to keep the file small.
		InputStream in = new InputStream() {
			private long pos = 0;

			public int read() {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) {
				// The stream ends after 65 records of head plus block, counted in long; past that,
				// read returns -1.
				if (pos >= (long) (head.length + block) * blocks) {
					return -1;
				}
				// at is the position inside the current record; with pos = head.length + block +
				// 5, at is 5, inside the second head.
				int at = (int) (pos % (head.length + block));
				// n stops at the end of the head or the end of the data, so one read never spans
				// both parts.
				int n = Math.min(len, (at < head.length ? head.length : head.length + block) - at);
				// Only head bytes are copied; for the data part the caller's buffer is left as it
				// is.
				if (at < head.length) {
					System.arraycopy(head, at, b, off, n);
				}
				pos += n;
				return n;
			}
		};
		DummySession session = new DummySession();
		// The session gets a port attribute of 0 under FileKeyWords.KEY_PORT.
		session.setAttribute(FileKeyWords.KEY_PORT, 0);
		File recv = tmp.newFolder("recv");
		ServerThreadWork work = new ServerThreadWork(new ByteArrayOutputStream(), in, "", recv.getPath() + File.separator,
				session);
		// The first head is read from the stream here, and processRequest reads the data and all
		// later records.
		work.processRequest(new FileUtil().buildRecDataParam(new FileUtil().readHead(in)));
		// A closing session shows the work ended once all announced bytes had come in.
		assertTrue(session.isClosing());
		// Every block is written at offset 0, so the file is one block long: 33,554,432 bytes.
		assertEquals(block, new File(recv, "big.bin").length());
	}
}
