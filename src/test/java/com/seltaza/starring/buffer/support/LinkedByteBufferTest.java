/*
 * Checks single-byte reads on LinkedByteBuffer and ReadonlyByteBuffer, that 24 bytes written in 2-
 * and 1-byte pieces into a buffer built with (-1, 3) come back intact from getAllData, and that
 * writing one buffer into another does not link them.
 */
package com.seltaza.starring.buffer.support;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 链表字节缓冲区：逐字节读出的是 0 到 255 的字节值，-1 只表示数据结束；写入另一个缓冲区后两者互不影响。
 */
public class LinkedByteBufferTest {

	@Test
	public void bytesAreReadAsZeroTo255AndOnlyTheEndGivesMinusOne() {
		LinkedByteBuffer linked = new LinkedByteBuffer();
		linked.write(new byte[] { (byte) 0x80, (byte) 0xFF });
		linked.reset();
		// 0x80 comes back as 128, not as the signed byte -128, so a value of -1 only ever means
		// the end of the data.
		assertEquals(0x80, linked.read());
		assertEquals(0xFF, linked.read());
		assertEquals(-1, linked.read());

		ReadonlyByteBuffer readonly = new ReadonlyByteBuffer(new byte[] { (byte) 0x80, (byte) 0xFF });
		assertEquals(0x80, readonly.read());
		assertEquals(0xFF, readonly.read());
		assertEquals(-1, readonly.read());
	}

	@Test
	public void compactingItemsThatAreAllFullKeepsTheLastOne() {
		LinkedByteBuffer linked = new LinkedByteBuffer(-1, 3);
		StringBuilder expected = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			// Eight rounds of "ab" then "c" give 24 bytes in 16 separate writes.
			linked.write("ab".getBytes());
			linked.write("c".getBytes());
			expected.append("abc");
		}
		assertEquals(expected.toString(), new String(linked.getAllData()));
	}

	@Test
	public void aBufferWrittenIntoAnotherStaysApartFromIt() {
		LinkedByteBuffer part = new LinkedByteBuffer();
		part.write("ab".getBytes());
		LinkedByteBuffer whole = new LinkedByteBuffer();
		whole.write("XYZ".getBytes());
		// After reset, the bytes of part land ahead of XYZ, giving abXYZ.
		whole.reset();
		whole.write(part);
		// A later write to part does not show up in whole.
		part.write("d".getBytes());
		assertEquals("abd", new String(part.getAllData()));
		assertEquals("abXYZ", new String(whole.getAllData()));
	}
}
