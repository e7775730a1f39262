/*
 * Tests the two TCP client comms against loopback servers. The echo server from setUp serves round
 * trips and reuse checks, while short-lived ServerSockets created inside single tests cover closed
 * peers, address clashes and refused connections. TCPClientComm is driven through its session
 * streams and check, TcpComm through connect, send and term. The accepted counter shows whether a
 * link was reused or reopened.
 */
package com.seltaza.starring.dta.protocol.tcp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seltaza.starring.exception.BaseException;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * TCP 客户端通讯：报文经会话输出流发到回环地址上的回显服务，从会话输入流读回；TCPClientComm 的会话在处理器
 * 标出错误(KEY_ERROR)前 check 为真(复用)，之后或对端关闭(短连接)后为假(重连)；TcpComm 对同一地址+端口复用已打开的连接，连不上报 11114。
 */
public class TcpCommTest {

	/**
	 * Echo server on an ephemeral loopback port, new for each test.
	 */
	private ServerSocket server;
	/**
	 * Number of connections the echo server has accepted; the reuse test expects 1.
	 */
	private final AtomicInteger accepted = new AtomicInteger();
	private Thread acceptor;

	@Before
	public void setUp() throws Exception {
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		acceptor = new Thread(() -> {
			// Loops until tearDown closes the socket, which makes accept throw and ends the
			// thread.
			while (!server.isClosed()) {
				try {
					Socket s = server.accept();
					accepted.incrementAndGet();
					// Each connection gets its own daemon thread, which echoes bytes back until
					// the peer closes.
					Thread echo = new Thread(() -> {
						try (Socket socket = s; InputStream in = socket.getInputStream(); OutputStream out = socket.getOutputStream()) {
							byte[] buf = new byte[256];
							int n;
							// read returns -1 at end of stream, which ends the loop and closes the
							// socket.
							while ((n = in.read(buf)) > 0) {
								out.write(buf, 0, n);
								out.flush();
							}
						} catch (Exception e) {
							// 对端关闭
						}
					});
					echo.setDaemon(true);
					echo.start();
				} catch (Exception e) {
					return;
				}
			}
		});
		acceptor.setDaemon(true);
		acceptor.start();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
		// Waits at most two seconds; the acceptor is a daemon thread, so it cannot hold the JVM
		// open anyway.
		acceptor.join(2000);
	}

	private static String read(InputStream in, int len) throws Exception {
		byte[] buf = new byte[len];
		// readFully blocks until exactly len bytes arrive and throws EOFException if the stream
		// ends first.
		new DataInputStream(in).readFully(buf);
		return new String(buf, StandardCharsets.UTF_8);
	}

	@Test
	public void minaClientSendsAndReadsBackThroughItsSessionStreams() throws Exception {
		TCPClientComm comm = new TCPClientComm();
		comm.init(false);
		comm.connect("127.0.0.1", server.getLocalPort(), "", 3000);
		byte[] msg = "hello-mina".getBytes(StandardCharsets.UTF_8);
		comm.send("SVC", msg, msg.length);
		// Reads the echo straight from the session input stream, using the message length as the
		// byte count.
		assertEquals("hello-mina", read(comm.getICommSession().getInputStream(), msg.length));
		IoSession session = comm.getICommSession().getIoSession();
		session.closeNow();
		comm.close();
	}

	@Test
	public void minaClientKeepsItsSessionUntilTheHandlerFlagsAnError() throws Exception {
		TCPClientComm comm = new TCPClientComm();
		comm.init(true);
		// check is false before any connect.
		assertFalse(comm.check("127.0.0.1", server.getLocalPort()));
		comm.connect("127.0.0.1", server.getLocalPort(), "", 3000);
		assertTrue(comm.check("127.0.0.1", server.getLocalPort()));
		IoSession session = comm.getICommSession().getIoSession();
		// Calling the handler's exceptionCaught directly on the live session flags the error,
		// after which check turns false although the socket is still open.
		new ClientStreamHandler().exceptionCaught(session, new IOException("reset"));
		assertFalse(comm.check("127.0.0.1", server.getLocalPort()));
		comm.close();
	}

	@Test
	public void minaClientChecksFalseOnceTheServerClosedItsShortSession() throws Exception {
		try (ServerSocket shortServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			TCPClientComm comm = new TCPClientComm();
			comm.init(false);
			comm.connect("127.0.0.1", shortServer.getLocalPort(), "", 3000);
			// The server accepts and immediately closes, ending the short session from its side.
			shortServer.accept().close();
			comm.close();
			// check is false for the closed session, which tells a caller to reconnect.
			assertFalse(comm.check("127.0.0.1", shortServer.getLocalPort()));
		}
	}

	@Test
	public void minaClientSendOnASessionTheServerClosedIs11115() throws Exception {
		try (ServerSocket shortServer = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
			TCPClientComm comm = new TCPClientComm();
			comm.init(false);
			comm.connect("127.0.0.1", shortServer.getLocalPort(), "", 3000);
			shortServer.accept().close();
			// Waits up to three seconds for the client side to see the close, so send meets an
			// already closed session.
			comm.getICommSession().getIoSession().getCloseFuture().awaitUninterruptibly(3000);
			byte[] msg = "late".getBytes(StandardCharsets.UTF_8);
			try {
				comm.send("SVC", msg, msg.length);
				fail("sent on a closed session");
			} catch (BaseException e) {
				// 11115 is the code for sending on a closed session.
				assertEquals("11115", e.getErrorCode());
			}
		}
	}

	@Test
	public void socketClientReusesTheOpenLinkToTheSameAddress() throws Exception {
		TcpComm comm = new TcpComm();
		comm.init(true);
		comm.connect("127.0.0.1", server.getLocalPort(), "", 3000);
		byte[] msg = "one".getBytes(StandardCharsets.UTF_8);
		comm.send("SVC", msg, msg.length);
		comm.receive("SVC", 3000);
		assertEquals("one", read(comm.getICommSession().getInputStream(), 3));

		// Second connect to the same address and port; the single accept counted below shows that
		// no new link was opened.
		comm.connect("127.0.0.1", server.getLocalPort(), "", 3000);
		comm.send("SVC", msg, msg.length);
		assertEquals("one", read(comm.getICommSession().getInputStream(), 3));
		assertEquals(1, accepted.get());
		comm.term();
	}

	@Test
	public void socketClientDoesNotReuseTheLinkOfAnAddressWithTheSameDigits() throws Exception {
		// 127.0.0.1:4xxxx 与 127.0.0.14:xxxx 的地址和端口连写相同
		for (int i = 0; i < 20; i++) {
			try (ServerSocket first = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))) {
				String port = String.valueOf(first.getLocalPort());
				// A zero second digit would be lost in parseInt; 40567 would give port 567 and the
				// digits would no longer line up, so that port is skipped.
				if (port.charAt(1) == '0') {
					continue;
				}
				String ip = "127.0.0.1" + port.charAt(0);
				// A BindException here, when the derived port is taken, moves on to the next try.
				try (ServerSocket second = new ServerSocket(Integer.parseInt(port.substring(1)), 10, InetAddress.getByName(ip))) {
					second.setSoTimeout(3000);
					TcpComm comm = new TcpComm();
					comm.init(true);
					comm.connect("127.0.0.1", first.getLocalPort(), "", 3000);
					comm.connect(ip, second.getLocalPort(), "", 3000);
					// accept succeeds within the three-second timeout only if the second connect
					// opened its own link instead of reusing the first one whose digits read the
					// same.
					second.accept().close();
					comm.term();
					return;
				} catch (BindException e) {
					// 端口已占用，换一对
				}
			}
		}
		// After 20 tries without a usable pair, the test is skipped rather than failed.
		Assume.assumeTrue("no free pair of ports", false);
	}

	@Test
	public void refusedConnectionIs11114() throws Exception {
		int port;
		// The port comes from a socket that is closed right away, so nothing listens on it when
		// connect runs.
		try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = closed.getLocalPort();
		}
		TcpComm comm = new TcpComm();
		comm.init(false);
		try {
			comm.connect("127.0.0.1", port, "", 1000);
			fail("connected to a closed port");
		} catch (BaseException e) {
			// 11114 is the code for a connection that cannot be made.
			assertEquals("11114", e.getErrorCode());
		}
	}
}
