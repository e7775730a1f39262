/*
 * Each test opens a real loopback channel pair, has the peer write one byte, and reads it back
 * through SocketClient's input stream, with or without calling available first. 0xFF and 0x80 are
 * bytes whose signed value is negative, so they show that reads widen without sign and that 0xFF
 * is not mistaken for end of stream.
 */
package com.seltaza.starring.dta.protocol.link.comm;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

import org.junit.Test;

/**
 * 链路连接的输入流：逐字节读出的是 0 到 255 的字节值，-1 只表示流结束。
 */
public class SocketClientTest {

	@Test
	public void aByteOfAllOnesIsReadAsDataNotAsTheEndOfTheStream() throws Exception {
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
				SocketChannel channel = SocketChannel.open(server.getLocalAddress());
				SocketChannel peer = server.accept()) {
			peer.write(ByteBuffer.wrap(new byte[] { (byte) 0xFF }));
			// A sign-extended byte would come back as -1 instead of the expected 255.
			assertEquals(0xFF, new SocketClient(channel).getInputStream(5000).read());
		}
	}

	@Test
	public void aByteReadAheadByTheLinkScanIsReadUnsigned() throws Exception {
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
				SocketChannel channel = SocketChannel.open(server.getLocalAddress());
				SocketChannel peer = server.accept()) {
			peer.write(ByteBuffer.wrap(new byte[] { (byte) 0x80 }));
			SocketClient client = new SocketClient(channel);
			// available reads ahead here. The byte it consumed must still be returned by the next
			// read, and as 128 rather than -128.
			client.available();
			assertEquals(0x80, client.getInputStream(5000).read());
		}
	}

	@Test
	public void aByteOfAllOnesReadAheadByTheLinkScanIsKept() throws Exception {
		try (ServerSocketChannel server = ServerSocketChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
				SocketChannel channel = SocketChannel.open(server.getLocalAddress());
				SocketChannel peer = server.accept()) {
			peer.write(ByteBuffer.wrap(new byte[] { (byte) 0xFF }));
			SocketClient client = new SocketClient(channel);
			// Here available returns the read-ahead byte itself, 255, and the following read
			// returns the same byte again.
			assertEquals(0xFF, client.available());
			assertEquals(0xFF, client.getInputStream(5000).read());
		}
	}
}
