/*
 * Tests LinkServer with a server link L1 from LinkTestPool.begin with type 0. Each test starts the
 * server on its own thread with a chosen maximum connection count and control mode. startServer
 * waits until isListen is true, so tests can connect right away. Links are registered and removed
 * on the server's threads, so counts are checked through LinkManager.getCount inside await.
 */
package com.seltaza.starring.dta.protocol.link.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.starring.dta.protocol.link.manager.LinkManager;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 服务端长链路：LinkServer 在回环地址上监听，每个接入的连接作为一条长链路(keepalive)登记到 LinkManager，
 * 对方关闭的链路被摘除；到最大连接数时，管控模式 0 关掉一条旧链路收下新的，管控模式 1 收下新的后关闭监听。
 */
public class LinkServerTest {

	private static final String DTA_NAME = "LINKDTA";
	private static int seq;

	private final LinkServer server = new LinkServer();
	private LinkConf conf;
	private String dtaName;
	private Thread loop;

	@Before
	public void setUp() throws Exception {
		dtaName = DTA_NAME + (++seq); // LinkManager 是单例，每个测试用自己的 DTA
		conf = LinkTestPool.begin(dtaName, 0);
	}

	private void startServer(int maxConn, int controlMode) throws Exception {
		conf.setMaxConnNum(maxConn);
		conf.setControlMode(controlMode);
		// A single-thread executor with a one-slot queue is handed to start.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1));
		loop = new Thread(() -> {
			try {
				server.start(conf, dtaName, null, pool);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		loop.start();
		// Connecting before the listener is up would be refused, so this waits up to about 5
		// seconds.
		LinkTestPool.await(() -> server.isListen());
	}

	@After
	public void tearDown() throws Exception {
		// loop is null when a test never started a server.
		if (loop != null) {
			server.down();
			loop.join(5000);
		}
		LinkTestPool.end();
	}

	private int links() {
		return LinkManager.getInstance().getCount(dtaName);
	}

	private Socket connect() throws IOException {
		// Connects to the loopback port begin chose, with a 5-second read timeout so reads cannot
		// hang.
		Socket s = new Socket("127.0.0.1", conf.getPort());
		s.setSoTimeout(5000);
		return s;
	}

	@Test
	public void acceptedConnectionIsALongLinkUntilThePeerClosesIt() throws Exception {
		startServer(2, 0);
		try (Socket s = connect()) {
			LinkTestPool.await(() -> links() == 1);
			// getConnCount gives the connections of link L1; the only one is the socket just
			// accepted.
			SocketClient link = LinkManager.getInstance().getConnCount(dtaName, "L1").get(0);
			assertTrue(link.getSocket().getKeepAlive());
			// Type 0 is the server link type passed to begin.
			assertEquals(0, link.getType().intValue());
		}
		// Once the peer closes, the server has to remove the link, bringing the count back to 0.
		LinkTestPool.await(() -> links() == 0);
	}

	@Test
	public void aReplyWhoseWriteOutlastsAMillisecondIsSentWhole() throws Exception {
		startServer(2, 0);
		try (Socket s = connect()) {
			LinkTestPool.await(() -> links() == 1);
			SocketClient link = LinkManager.getInstance().getConnCount(dtaName, "L1").get(0);
			// 8 << 20 is 8388608 zero bytes. The reader must get exactly that many, and the link
			// must still be open afterwards.
			byte[] reply = new byte[8 << 20];
			// The send runs on its own thread so this thread can read while the bytes are written.
			Thread send = new Thread(() -> link.nioSend(reply, reply.length, 0L)); // 0L: 与 LinkDtaRspInst 发应答时相同
			send.start();
			assertEquals(reply.length, s.getInputStream().readNBytes(reply.length).length);
			send.join(5000);
			assertTrue(link.isOpen());
		}
	}

	@Test
	public void controlModeZeroAtTheLimitClosesAnOldLinkForTheNewOne() throws Exception {
		startServer(1, 0);
		// With a limit of 1, the second connection makes the server close an old one. The first
		// socket then reads end of stream, and the count settles at 1.
		try (Socket first = connect(); Socket second = connect()) {
			assertEquals(-1, first.getInputStream().read());
			LinkTestPool.await(() -> links() == 1);
		}
	}

	@Test
	public void controlModeOneStopsListeningAtTheLimit() throws Exception {
		startServer(1, 1);
		try (Socket first = connect()) {
			// In mode 1 the listener closes once the limit is reached, so isListen turns false
			// after the first link is in.
			LinkTestPool.await(() -> !server.isListen());
			assertEquals(1, links());
			// With no listener, a new connection must fail with an IOException, for example a
			// refused connect.
			try (Socket second = connect()) {
				fail("accepted beyond the limit");
			} catch (IOException expected) {
			}
		}
	}
}
