/*
 * Wraps an input stream so bytes can be looked at with peek and later returned again by read.
 * Peeked bytes are appended to a buffer supplied by the subclass's initializeBuffer. The first
 * read after peeking snapshots that buffer into data, and reads then hand out data in order before
 * going back to the wrapped stream. Each read resets the peek position, so the next peek starts
 * again at the next unread byte.
 */
package com.seltaza.starring.buffer.support;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 支持预览的输入字节流包装类
 * 此类与java.io.BufferedInputStream类不同，可在这个基础上进行自定义扩展以满足长度可变字节读取判断
 * 如判断其前2个字节是奇数还是偶数，决定读取相应长度的几个字节
 */
public abstract class PeekableInputStream extends InputStream {
	/**
	 * 预览方式
	 */
	private static final int MODE_READ = 0;
	private static final int MODE_PEEK = 1;
	/**
	 * 底层数据流
	 */
	private InputStream input = null;
	/**
	 * 预览缓存
	 */
	private ByteArrayOutputStream buffer = null;
	/**
	 * 预览缓存数据
	 */
	private byte[] data = null;
	/**
	 * 预览索引
	 */
	private int peekCursor = 0;
	/**
	 * 读取索引
	 */
	private int readCursor = 0;
	/**
	 * 读取模式
	 */
	private int mode = MODE_READ;

	/**
	 * 构造方法
	 * 
	 * @param in
	 *            底层的输入字节流
	 */
	public PeekableInputStream(InputStream in) {
		this.input = in;
	}

	@Override
	public int read() throws IOException {
		if (mode == MODE_PEEK) {
			if (buffer != null) {
				data = buffer.toByteArray();
			}
			mode = MODE_READ;
		}

		if (data != null) {
			// Once every cached byte has been read, the cache is dropped and reads go straight to
			// the stream.
			if (readCursor == data.length) {
				// 已经读取到缓存的最新数据
				buffer = null;
				data = null;
				peekCursor = readCursor = 0;
				return input.read();
			}

			peekCursor = 0;
			return data[readCursor++] & 0xFF;
		}

		// 没有数据缓存，直接调用底层数据读取接口
		return input.read();
	}

	/**
	 * 预览当前位置的字节数据并存入缓存，下次读取时返回同样的字节
	 * 
	 * @return
	 * @throws IOException
	 */
	public int peek() throws IOException {
		int value = -1;

		mode = MODE_PEEK;

		// Peeking first walks cached bytes not yet read, then reads new bytes from the stream and
		// appends them to buffer; those become readable at the next read.
		if (data != null && readCursor + peekCursor < data.length) {
			// 还有缓存内的预览未读取
			return data[readCursor + peekCursor++] & 0xFF;
		}

		value = input.read();
		if (value != -1) {
			// 实际读取到缓冲区，需要保存起来
			if (buffer == null) {
				buffer = initializeBuffer();
			}
			buffer.write(value);
		}
		return value;
	}

	/**
	 * 预览当前位置的字节数据并存入缓存，下次读取时返回同样的字节
	 * 
	 * @param b
	 * @param off
	 * @param len
	 * @return
	 * @throws IOException
	 */
	public int peek(byte[] b, int off, int len) throws IOException {
		int i = 0;
		// 根据长度覆盖缓冲区每个位置的值
		for (; i < len; ++i) {
			int value = peek();
			if (value == -1) {
				break;
			}
			b[off + i] = (byte) value;
		}
		return i;
	}

	/**
	 * 初始化保存预览数据用的字节流
	 * 
	 * @return
	 */
	protected abstract ByteArrayOutputStream initializeBuffer();
}
