/*
 * Turns data pushed in by the session into a blocking InputStream. A receiving thread calls write
 * to append each incoming IoBuffer, and reader threads block inside waitForData until there are
 * bytes, the stream is closed or an exception has been recorded. The buffer and the recorded
 * exception are shared between these threads and guarded by mutex. Every producer call (write,
 * throwException, close) ends with notifyAll, so a waiting reader checks its condition again.
 */
package com.seltaza.starring.dta.protocol;

import java.io.IOException;
import java.io.InputStream;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * MINA会话输入流。
 * 会话收到的数据经write(IoBuffer)追加到内部缓冲区，读取方阻塞等待，直到有数据、流被关闭或出现异常。
 * 关闭后仍可读完已缓冲的数据，之后返回-1。
 */
public class SessionInputStream extends InputStream {

	/**
	 * 读写同步锁
	 */
	private final Object mutex = new Object();

	/**
	 * 已接收未读取的数据，处于读模式（position到limit之间为未读数据）
	 */
	private final IoBuffer buf;

	/**
	 * 流是否已关闭
	 */
	private volatile boolean closed;

	/**
	 * 会话异常，读取时抛出
	 */
	private IOException exception;

	public SessionInputStream() {
		// Auto-expand means write never overflows the 16-byte start size, and limit(0) puts the
		// empty buffer in read mode with nothing remaining.
		buf = IoBuffer.allocate(16);
		buf.setAutoExpand(true);
		buf.limit(0);
	}

	@Override
	public int available() {
		synchronized (mutex) {
			return buf.remaining();
		}
	}

	@Override
	public int read() throws IOException {
		synchronized (mutex) {
			if (!waitForData()) {
				return -1;
			}
			// Masking with 0xff turns a byte such as (byte) -1 into 255, so a data byte is never
			// confused with the end-of-stream value -1.
			return buf.get() & 0xff;
		}
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || len > b.length - off) {
			throw new IndexOutOfBoundsException();
		}
		// A zero-length read returns 0 at once without waiting, even on a closed or failed stream.
		if (len == 0) {
			return 0;
		}
		synchronized (mutex) {
			if (!waitForData()) {
				return -1;
			}
			// 返回已到达的数据，最多len个字节
			int readBytes = Math.min(len, buf.remaining());
			buf.get(b, off, readBytes);
			return readBytes;
		}
	}

	/**
	 * 等待数据到达。调用方须持有mutex。
	 * 
	 * @return true有数据可读，false流已结束
	 * @throws IOException 会话出现异常或等待被中断
	 */
	private boolean waitForData() throws IOException {
		// The loop, rather than a single wait, handles spurious wakeups and several readers woken
		// by one notifyAll that then compete for the same bytes.
		while (!closed && buf.remaining() == 0 && exception == null) {
			try {
				mutex.wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("Interrupted while waiting for more data");
			}
		}
		if (exception != null) {
			releaseBuffer();
			// The exception is never cleared, so every later read throws it again.
			throw exception;
		}
		if (closed && buf.remaining() == 0) {
			releaseBuffer();
			return false;
		}
		return true;
	}

	/**
	 * 数据读完后压缩缓冲区，避免其无限增长
	 */
	private void releaseBuffer() {
		if (buf.remaining() == 0) {
			buf.clear();
			buf.limit(0);
		}
	}

	/**
	 * 追加会话收到的数据，并唤醒等待读取的线程
	 * 
	 * @param src 收到的数据
	 */
	public void write(IoBuffer src) {
		synchronized (mutex) {
			if (closed) {
				return;
			}
			// 未读数据移到开头并切换到写模式追加，再恢复读模式
			buf.compact();
			buf.put(src);
			buf.flip();
			// Wakes every blocked reader; a reader that finds the bytes already taken waits again.
			mutex.notifyAll();
		}
	}

	/**
	 * 记录会话异常，读取方在缓冲数据之前收到该异常
	 * 
	 * @param e 异常
	 */
	public void throwException(IOException e) {
		synchronized (mutex) {
			// Only the first exception is kept, and later calls are ignored, so readers see the
			// original cause.
			if (exception == null) {
				exception = e;
				mutex.notifyAll();
			}
		}
	}

	@Override
	public void close() {
		if (closed) {
			return;
		}
		synchronized (mutex) {
			closed = true;
			mutex.notifyAll();
		}
	}
}
