package com.seltaza.starring.socket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;

import org.junit.Test;

public class NSockServTest {

	/** Answers each 5-byte request with the bytes reversed. */
	static class ReverseService implements IService {
		public void init(String[] argv) {
		}

		public void done() {
		}

		public void service(NSockClt sock, boolean lflag) {
			try {
				byte[] in = new byte[5];
				sock.read(in, 5, 2000);
				byte[] out = new byte[5];
				for (int i = 0; i < 5; i++) {
					out[i] = in[4 - i];
				}
				sock.send(out, 5, 2000);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** A short-connection server on a loopback address serves a blocking client. */
	@Test
	public void serverAnswersClientOverLoopback() throws Exception {
		int port = freePort();
		SockConf conf = new SockConf(1, 2, false, new int[] { 10 }, new Address[] { new Address("127.0.0.1", port) },
				new ReverseService());
		final NSockServ server = new NSockServ(conf);
		Thread listen = new Thread() {
			public void run() {
				try {
					server.ServListen(new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		listen.start();
		try {
			NSockClt clt = null;
			for (int i = 0; i < 50 && clt == null; i++) {
				try {
					NSockClt c = new NSockClt("127.0.0.1", port);
					c.connect(1000);
					clt = c;
				} catch (Exception e) {
					Thread.sleep(50);
				}
			}
			assertTrue(clt.send("abcde".getBytes(), 5, 2000));
			byte[] rsp = new byte[5];
			assertEquals(5, clt.read(rsp, 5, 2000));
			assertEquals("edcba", new String(rsp));
			clt.close();
		} finally {
			server.down();
			listen.join(5000);
		}
	}

	/** An SSL server with no key password configured starts listening instead of failing. */
	@Test
	public void sslServerWithoutKeyPasswordListens() throws Exception {
		int port = freePort();
		SockConf conf = new SockConf(1, 2, false, new int[] { 10 }, new Address[] { new Address("127.0.0.1", port) },
				new ReverseService());
		final SSLSockServ server = new SSLSockServ(conf, "sslNoKeyPass");
		Thread listen = new Thread() {
			public void run() {
				try {
					server.ServListen(new String[0]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		listen.start();
		boolean listening = false;
		for (int i = 0; i < 50 && !listening; i++) {
			try (Socket s = new Socket()) {
				s.connect(new InetSocketAddress("127.0.0.1", port), 1000);
				listening = true;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		assertTrue(listening);
		server.down();
		listen.join(5000);
	}

	/** A nonblocking send of more than the socket buffers take at once still delivers every byte. */
	@Test
	public void nonblockingSendDeliversWholeBuffer() throws Exception {
		final ServerSocket peer = new ServerSocket(0);
		final int[] got = new int[1];
		Thread reader = new Thread() {
			public void run() {
				try {
					InputStream in = peer.accept().getInputStream();
					for (int n; (n = in.read(new byte[65536])) > 0;) {
						got[0] += n;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		reader.start();
		NSockClt clt = new NSockClt("127.0.0.1", peer.getLocalPort());
		clt.setBlocking(false);
		clt.connect(2000);
		assertTrue(clt.send(new byte[16 << 20], 16 << 20, 5000));
		clt.close();
		reader.join(5000);
		peer.close();
		assertEquals(16 << 20, got[0]);
	}

	/** A nonblocking read after the peer closed reports end of stream as -1. */
	@Test
	public void nonblockingReadReportsEndOfStream() throws Exception {
		try (ServerSocketChannel peer = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0))) {
			NSockClt clt = new NSockClt("127.0.0.1", peer.socket().getLocalPort());
			clt.setBlocking(false);
			clt.connect(2000);
			peer.accept().close();
			assertEquals(-1, clt.read(new byte[10], 2000));
			clt.close();
		}
	}

	/** A nonblocking read of fewer bytes than the array holds fills its start, as a blocking read does. */
	@Test
	public void nonblockingReadIntoLongerArrayFillsItsStart() throws Exception {
		try (ServerSocket peer = new ServerSocket(0)) {
			NSockClt clt = new NSockClt("127.0.0.1", peer.getLocalPort());
			clt.setBlocking(false);
			clt.connect(2000);
			try (Socket s = peer.accept()) {
				s.getOutputStream().write("ab".getBytes());
				byte[] b = new byte[4];
				assertEquals(2, clt.read(b, 2, 2000));
				assertEquals("ab\0\0", new String(b));
			}
			clt.close();
		}
	}

	/** A nonblocking read of the one byte that available() peeked hands that byte over. */
	@Test
	public void nonblockingReadOfThePeekedByteAloneFillsTheArray() throws Exception {
		try (ServerSocket peer = new ServerSocket(0)) {
			NSockClt clt = new NSockClt("127.0.0.1", peer.getLocalPort());
			clt.setBlocking(false);
			clt.connect(2000);
			try (Socket s = peer.accept()) {
				s.getOutputStream().write('c');
				assertEquals('c', clt.available());
				byte[] b = new byte[1];
				assertEquals(1, clt.read(b, 1, 2000));
				assertEquals('c', b[0]);
			}
			clt.close();
		}
	}

	/** The peeked byte goes to the caller's offset and counts even when the stream has ended. */
	@Test
	public void peekedByteIsReadAtOffsetBeforeEndOfStream() throws Exception {
		ByteBuffer peeked = ByteBuffer.allocate(1);
		peeked.put(0, (byte) 'a');
		byte[] b = new byte[4];
		assertEquals(1, new CatchedInputStream(peeked, new ByteArrayInputStream(new byte[0])).read(b, 2, 2));
		assertEquals("\0\0a\0", new String(b));
	}

	/** A peeked byte of all ones is data: available() gives it as 255 and the next read returns it. */
	@Test
	public void peekedByteOfAllOnesIsKept() throws Exception {
		try (ServerSocket peer = new ServerSocket(0)) {
			NSockClt clt = new NSockClt("127.0.0.1", peer.getLocalPort());
			clt.connect(2000);
			try (Socket s = peer.accept()) {
				s.getOutputStream().write(new byte[] { (byte) 0xFF, 'a' });
				assertEquals(0xFF, clt.available());
				byte[] b = new byte[2];
				assertEquals(2, clt.read(b, 2, 2000));
				assertArrayEquals(new byte[] { (byte) 0xFF, 'a' }, b);
			}
			clt.close();
		}
	}
}
