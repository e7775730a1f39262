package com.seltaza.starring.buffer.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 链表字节缓冲区：逐字节读出的是 0 到 255 的字节值，-1 只表示数据结束。
 */
public class LinkedByteBufferTest {

	@Test
	public void bytesAreReadAsZeroTo255AndOnlyTheEndGivesMinusOne() {
		LinkedByteBuffer linked = new LinkedByteBuffer();
		linked.write(new byte[] { (byte) 0x80, (byte) 0xFF });
		linked.reset();
		assertEquals(0x80, linked.read());
		assertEquals(0xFF, linked.read());
		assertEquals(-1, linked.read());

		ReadonlyByteBuffer readonly = new ReadonlyByteBuffer(new byte[] { (byte) 0x80, (byte) 0xFF });
		assertEquals(0x80, readonly.read());
		assertEquals(0xFF, readonly.read());
		assertEquals(-1, readonly.read());
	}

}
