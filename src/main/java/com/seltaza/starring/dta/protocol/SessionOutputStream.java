/*
 * Turns an IoSession into a blocking OutputStream. Each write wraps the bytes in an IoBuffer,
 * hands it to the session and keeps the returned WriteFuture. flush waits on that latest future,
 * and close flushes and then closes the session. write(IoBuffer) and flush are synchronized on the
 * stream, so lastWriteFuture always belongs to the most recent write.
 */
package com.seltaza.starring.dta.protocol;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

/**
 * MINA会话输出流。
 * 每次写入都复制数据并经IoSession发出；flush等待最后一次写入完成；close先flush再关闭会话。
 */
public class SessionOutputStream extends OutputStream {

	private final IoSession session;

	/**
	 * 最后一次写入的结果
	 */
	private WriteFuture lastWriteFuture;

	public SessionOutputStream(IoSession session) {
		this.session = session;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		// 调用方可能重用数组，这里复制后再交给会话异步发送
		byte[] copy = new byte[len];
		System.arraycopy(b, off, copy, 0, len);
		write(IoBuffer.wrap(copy));
	}

	@Override
	public void write(int b) throws IOException {
		IoBuffer buf = IoBuffer.allocate(1);
		buf.put((byte) b);
		// Flipping switches the one-byte buffer to read mode, so the session sees one remaining
		// byte instead of none.
		buf.flip();
		write(buf);
	}

	private synchronized void write(IoBuffer buf) throws IOException {
		if (!session.isConnected()) {
			throw new IOException("The session has been closed.");
		}
		// Only the newest future is kept, and earlier ones are replaced without being checked.
		lastWriteFuture = session.write(buf);
	}

	@Override
	public synchronized void flush() throws IOException {
		if (lastWriteFuture == null) {
			return;
		}
		lastWriteFuture.awaitUninterruptibly();
		if (!lastWriteFuture.isWritten()) {
			throw new IOException("The bytes could not be written to the session");
		}
	}

	@Override
	public void close() throws IOException {
		try {
			flush();
		} finally {
			// The finally block closes the session even when flush throws, and it waits until the
			// close has completed.
			session.closeNow().awaitUninterruptibly();
		}
	}
}
