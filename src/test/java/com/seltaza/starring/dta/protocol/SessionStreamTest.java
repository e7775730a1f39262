/*
 * Tests the MINA session streams: SessionInputStream is fed IoBuffers and read as a blocking
 * InputStream, and SessionOutputStream writes to an IoSession. The first test feeds the input
 * stream from a second thread. The second test stores both streams as connector session attributes
 * under CommKeyWords keys, sends through an echo acceptor on loopback and reads the echo back.
 */
package com.seltaza.starring.dta.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.Test;

/**
 * MINA会话流: 读取阻塞到数据到达，关闭后读完缓冲数据再返回-1；经回环地址的回显服务往返。
 */
public class SessionStreamTest {

	/** 读取方阻塞等待后到的数据，关闭后先读完已缓冲的数据再结束。 */
	@Test(timeout = 5000)
	public void readBlocksUntilDataThenEndsAfterClose() throws Exception {
		final SessionInputStream in = new SessionInputStream();
		// The writer waits 200 ms, so the first read has to block for it.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
				in.write(IoBuffer.wrap("abc".getBytes()));
				in.write(IoBuffer.wrap("de".getBytes()));
				in.close();
			}
		}.start();
		long t0 = System.currentTimeMillis();
		assertEquals('a', in.read());
		// 150 rather than 200 leaves slack for timer granularity.
		assertEquals(true, System.currentTimeMillis() - t0 >= 150);
		// The pause lets the writer finish both writes and the close, so the next read sees all
		// remaining bytes.
		Thread.sleep(100);
		byte[] b = new byte[10];
		// 'a' is already consumed, so b and c from the first buffer and d and e from the second
		// come back as 4 bytes.
		assertEquals(4, in.read(b, 0, 10));
		assertEquals("bcde", new String(b, 0, 4));
		// The stream is closed and drained, so read returns -1.
		assertEquals(-1, in.read(b, 0, 10));
	}

	/** 客户端经SessionOutputStream发送，回显数据经SessionInputStream读回。 */
	@Test(timeout = 10000)
	public void roundTripOverLoopback() throws Exception {
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		acceptor.setHandler(new IoHandlerAdapter() {
			public void messageReceived(IoSession session, Object message) {
				IoBuffer buf = (IoBuffer) message;
				// Copies exactly the remaining bytes into a new buffer and flips it for writing,
				// echoing what arrived.
				IoBuffer copy = IoBuffer.allocate(buf.remaining());
				copy.put(buf);
				copy.flip();
				session.write(copy);
			}
		});
		acceptor.bind(new InetSocketAddress("127.0.0.1", 0));
		int port = acceptor.getLocalAddress().getPort();

		NioSocketConnector connector = new NioSocketConnector();
		connector.setHandler(new IoHandlerAdapter() {
			public void sessionCreated(IoSession session) {
				// Both streams are created as soon as the session is, before any message can
				// arrive.
				session.setAttribute(CommKeyWords.KEY_IN, new SessionInputStream());
				session.setAttribute(CommKeyWords.KEY_OUT, new SessionOutputStream(session));
			}

			// Each received buffer is passed to the session's input stream, waking a blocked
			// reader.
			public void messageReceived(IoSession session, Object message) {
				((SessionInputStream) session.getAttribute(CommKeyWords.KEY_IN)).write((IoBuffer) message);
			}

			// Closing the input stream here is what lets a read return -1 once the session ends.
			public void sessionClosed(IoSession session) throws IOException {
				((InputStream) session.getAttribute(CommKeyWords.KEY_IN)).close();
			}
		});
		try {
			ConnectFuture future = connector.connect(new InetSocketAddress("127.0.0.1", port));
			IoSession session = future.awaitUninterruptibly().getSession();
			OutputStream out = (OutputStream) session.getAttribute(CommKeyWords.KEY_OUT);
			InputStream in = (InputStream) session.getAttribute(CommKeyWords.KEY_IN);

			byte[] sent = "0005HELLO".getBytes();
			out.write(sent, 0, sent.length);
			out.flush();
			byte[] got = new byte[sent.length];
			int n = 0;
			// The echo can arrive in several chunks, so reading continues until all 9 bytes are in
			// or the stream ends.
			while (n < got.length) {
				int r = in.read(got, n, got.length - n);
				if (r < 0) {
					break;
				}
				n += r;
			}
			assertArrayEquals(sent, got);

			// 关闭输出流即关闭会话，输入流随之结束
			out.close();
			assertEquals(-1, in.read());
		} finally {
			// Runs even when an assertion fails, so the loopback port is released.
			connector.dispose();
			acceptor.unbind();
			acceptor.dispose();
		}
	}
}
