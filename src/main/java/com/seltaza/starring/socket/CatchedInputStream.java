package com.seltaza.starring.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.nio.ByteBuffer;

/**
 * 已有缓冲区的输入流 将Channel的具体缓冲区的输入流拓展至Socket中使用
 */
public class CatchedInputStream extends PushbackInputStream {
	/** 缓冲区 */
	public ByteBuffer data = null;

	/**
	 * 构建函数
	 * 
	 * @param buf
	 *            要拓展的缓冲区
	 * @param input
	 *            拓展Socket提供的输入流
	 */
	public CatchedInputStream(ByteBuffer buf, InputStream input) {
		// The 1024-byte pushback capacity is the most that callers can unread onto this stream.
		super(input, 1024);
		data = buf;
	}

	/**
	 * read方法 将数据先从缓冲区 然后从输入流中读取
	 * 
	 */
	public int read() throws IOException {

		// data holds at most one byte, at index 0, while it has a byte remaining; at position 1 it
		// is empty. That byte comes out before anything from the wrapped stream.
		if (data != null && data.hasRemaining()) {
			int ret = data.get(0) & 0xFF;
			// Cleared so the cached byte is delivered only once.
			data.position(1);
			return ret;
		}
		return super.read();
	}

	/**
	 * read方法 将数据先从缓冲区 然后从输入流中读取
	 * 
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		if (data != null && data.hasRemaining()) {
			b[off] = data.get(0);
			data.position(1);
			int n = super.read(b, off + 1, len - 1);
			return n < 0 ? 1 : n + 1;
		} else {
			return super.read(b, off, len);
		}
	}
}
