/*
 * Tests LinkClient against a plain ServerSocket on the port LinkTestPool.begin chose for a type-1
 * link. An acceptor thread queues every accepted socket. client.start runs on its own thread
 * because it keeps running until down is called. Tests compare the sockets taken with nextAccepted
 * against the links registered in LinkManager, waiting for connections before asserting.
 */
package com.seltaza.starring.dta.protocol.link.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.dta.protocol.link.manager.LinkManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 客户端长链路：LinkClient 启动时向对方(回环地址上的测试服务)建立最大连接数条链路并登记到 LinkManager；
 * 对方断开一条时该链路名下的链路全部关闭重连；down() 结束通讯线程并关闭所有链路。
 */
public class LinkClientTest {

	private static final String DTA_NAME = "LINKCLT";
	/**
	 * A static counter, so the DTA names stay distinct across the separate instances JUnit creates
	 * per test method.
	 */
	private static int seq;

	private final LinkClient client = new LinkClient();
	private final BlockingQueue<Socket> accepted = new LinkedBlockingQueue<>();
	/**
	 * A single-thread executor with a one-slot queue is handed to start, and the down test checks
	 * that the client shuts it down.
	 */
	private final ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1));
	private ServerSocket peer;
	private String dtaName;
	private Thread loop;
	private Thread acceptor;

	@Before
	public void setUp() throws Exception {
		dtaName = DTA_NAME + (++seq); // LinkManager 是单例，每个测试用自己的 DTA
		LinkConf conf = LinkTestPool.begin(dtaName, 1);
		// The peer listens before the client thread starts, on the port conf will connect to; the
		// backlog of 10 holds connections until accepted.
		peer = new ServerSocket(conf.getPort(), 10, InetAddress.getByName("127.0.0.1"));
		acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket s = peer.accept();
					// The 5-second read timeout keeps the down test's reads from hanging if a
					// socket is left open.
					s.setSoTimeout(5000);
					accepted.add(s);
				}
			} catch (IOException closed) {
			}
		});
		acceptor.start();
		// begin sets no connection count, so it is set here. Two links let the drop test show that
		// every link of L1 comes back.
		conf.setMaxConnNum(2);
		loop = new Thread(() -> {
			try {
				// start keeps running for the client's whole life, so it runs on loop. An
				// IOException is rethrown unchecked and ends that thread.
				client.start(conf, dtaName, null, pool);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		loop.start();
	}

	@After
	public void tearDown() throws Exception {
		// down and join run only while start is still running, since the down test has already
		// ended it.
		if (loop.isAlive()) {
			client.down();
			loop.join(5000);
		}
		// The order is executor, then the listener, whose close ends the acceptor, then every
		// accepted socket, and last the pools under LinkTestPool.VER.
		pool.shutdownNow();
		peer.close();
		acceptor.join(5000);
		for (Socket s : accepted) {
			s.close();
		}
		LinkTestPool.end();
	}

	private Socket nextAccepted() throws InterruptedException {
		// Waits up to 5 seconds for the client's next connection; a null fails the test with the
		// message.
		Socket s = accepted.poll(5, TimeUnit.SECONDS);
		assertNotNull("no connection from the link", s);
		return s;
	}

	@Test
	public void opensMaxConnNumLinksThatCanBeTakenForATransaction() throws Exception {
		nextAccepted();
		nextAccepted();
		// Two accepted sockets match the maximum of 2, and both are registered for this DTA.
		assertEquals(2, LinkManager.getInstance().getCount(dtaName));
		SocketClient link = LinkManager.getInstance().getIdleLink(dtaName, "L1", 1000);
		assertTrue(link.isOpen());
		// Type 1 is the client link type passed to begin.
		assertEquals(1, link.getType().intValue());
		// The borrowed link is handed back so it is idle again.
		LinkManager.getInstance().releaseItem(dtaName, link.getId());
	}

	@Test
	public void linkDroppedByThePeerIsReconnected() throws Exception {
		Socket first = nextAccepted();
		nextAccepted();
		// Closing one socket from the peer side is the drop the client has to detect.
		first.close();
		nextAccepted(); // 该链路名下的两条都重连
		nextAccepted();
		// 对方接受连接在客户端登记链路之前，稍等登记
		for (int i = 0; i < 50 && LinkManager.getInstance().getCount(dtaName) < 2; i++) {
			Thread.sleep(100);
		}
		assertEquals(2, LinkManager.getInstance().getCount(dtaName));
	}

	@Test
	public void downEndsTheLinkThreadAndClosesItsLinks() throws Exception {
		Socket first = nextAccepted();
		Socket second = nextAccepted();
		client.down();
		loop.join(5000);
		assertFalse(loop.isAlive());
		// read returning -1 on each peer socket shows the client closed its end of both links.
		assertEquals(-1, first.getInputStream().read());
		assertEquals(-1, second.getInputStream().read());
		assertTrue(pool.isShutdown());
	}
}
