/*
 * Copies every write and flush to two streams, out1 first and then out2, so both receive identical
 * bytes. If out1 throws, out2 is not written for that call.
 */
package com.seltaza.starring.log;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 同时写两个输出流的输出流(如日志同时写两个文件)
 */
public class MultiStream extends OutputStream {

	private OutputStream out1;
	private OutputStream out2;

	public MultiStream(OutputStream out1, OutputStream out2) {
		this.out1 = out1;
		this.out2 = out2;
	}

	@Override
	public void write(int b) throws IOException {
		out1.write(b);
		out2.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out1.write(b, off, len);
		out2.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out1.flush();
		out2.flush();
	}

	/**
	 * 两个流都关闭;第一个关闭失败时仍关闭第二个,再抛出第一个的异常
	 */
	@Override
	public void close() throws IOException {
		try {
			out1.close();
		} finally {
			out2.close();
		}
	}
}
