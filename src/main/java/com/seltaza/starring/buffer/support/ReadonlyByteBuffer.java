/*
 * Reads from a fixed region [begin, end) of a shared byte array through the cursor, marks and
 * counters kept by AbstractBuffer, and rejects every write and delete. Sub-buffers from getBuffer
 * wrap the same array with narrower bounds and copy nothing, so changes to the array show in all
 * of them. Cursor moves go through setCursor with the value just read and are retried in a loop
 * when that call returns false.
 */
package com.seltaza.starring.buffer.support;

import com.seltaza.starring.buffer.IBuffer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 只读字节缓冲区。基于字节数组，通过游标访问数据，不支持写入和删除操作。
 * 可以通过getBuffer获取限定区域的只读子缓冲区。如果有频繁的删除操作和不定向的插入操作，可以使用
 * {@link LinkedByteBuffer}类。
 */
public class ReadonlyByteBuffer extends AbstractBuffer {
	/**
	 * 缓冲数据
	 */
	private byte[] buffer = null;
	
	/**
	 * 使用整个字节数组构造只读缓冲区
	 * 
	 * @param buffer 缓冲区，内部不可变长的缓冲区
	 */
	public ReadonlyByteBuffer(byte[] buffer) {
		this(buffer, 0, buffer.length);
	}
	
	/**
	 * 使用字节数组的指定区域构造只读缓冲区
	 * 
	 * @param buffer 缓冲区，内部不可变长的缓冲区
	 */
	public ReadonlyByteBuffer(byte[] buffer, int offset, int length) {
		// The whole array length is passed up, not the region length.
		super(offset, offset + length, buffer.length, true, false);
		
		this.buffer = buffer;

		reset();
	}
	
	@Override
	public byte[] getAll() {
		// Returns the backing array itself, including bytes outside the region; getAllData copies
		// only [begin, end).
		return buffer;
	}
	
	@Override
	public byte[] getAllData() {
		int length = end - begin;
		byte[] data = new byte[length];
		System.arraycopy(buffer, begin, data, 0, length);
		return data;
	}
	
	@Override
	public boolean reset() {
		// 移动到开始位置
		setCursor(begin);
    	
		// 标记和计数清空
    	marks = new ConcurrentHashMap<>();
    	counters = new ConcurrentHashMap<>();
    	
    	return true;
	}
	
	@Override
	public IBuffer getBuffer() {
		int cursor= getCursor();
		if (!checkCursor(cursor)) return null;
		// The sub-buffer shares this array, spanning from the cursor to end.
		return new ReadonlyByteBuffer(buffer, cursor, end - cursor);
	}

	@Override
	public IBuffer getBuffer(String mark) {
		int cursor = getCursor();
		if (!checkCursor(cursor)) return null;
		Integer m = marks.get(mark);
		if (m == null || !checkCursor(m)) return null;
		
		// 返回标记与当前游标之间的区域
		if (m < cursor) return new ReadonlyByteBuffer(buffer, m, cursor - m);
		return new ReadonlyByteBuffer(buffer, cursor, m - cursor);
	}
	
	@Override
	public IBuffer getBuffer(int length) {
		int cursor = getCursor();
		if (!checkCursor(cursor)) {
			return null;
		}
		int len = length;
		if (cursor + len > end) {
			len = end - cursor;
		}
		return new ReadonlyByteBuffer(buffer, cursor, len);
	}
	
	@Override
	public int read0() {
		for (;;) {
			int index = getCursor();
			if (!checkCursor(index + 1)) {
				return -1;
			}
			
			if (setCursor(index, index + 1)) {
				return buffer[index] & 0xFF;
			}
		}
	}
	
	@Override
	public byte[] read0(int length) {
		for (;;) {
			int start = getCursor();
			int end = start + length;
			if (end > this.end) {
				end = this.end;
			}
			if (setCursor(start, end)) {
				length = end - start;
				if (length <= 0) {
					return new byte[0];
				}
				byte[] data = new byte[length];
				System.arraycopy(buffer, start, data, 0, length);
				return data;
			}
		}
	}
	
	@Override
	public boolean skip(byte[] data) {
		if (data == null || data.length == 0) {
			return false;
		}
		
		for (;;) {
			int start = getCursor();
			
			int i = 0;
			for (i = 0; i < data.length; ++i) {
				if (start + i >= end) {
					return false;
				}
				if (buffer[start + i] != data[i]) {
					return false;
				}
			}
			
			// The comparison is redone from a fresh cursor if setCursor fails.
			if (setCursor(start, start + i)) {
				break;
			}
		}
		
		return true;
	}
	
	@Override
	public boolean skipTo(byte[] data) {
		if (data == null || data.length == 0) {
			return false;
		}
		
		boolean rt = false;
		for (;;) {
			rt = false;
			int start = getCursor();
			
			int j = start, i = 0;
			// Only start positions with the full pattern before end are tried. Without a match the
			// cursor goes to the first untried position; for example start 0, end 10 and a 3-byte
			// pattern leave it at 8. With a match it goes to the match start.
			for (j = start; j + data.length <= end; ++j) {
				for (i = 0; i < data.length && buffer[j + i] == data[i];++i) ;

				if (i == data.length) {
					rt = true;
					break;
				}
			}
			
			if (!rt) {
				setCursor(start, j);
				break;
			}

			if (setCursor(start, !rt ? 0 : j)) {
				break;
			}
		}
		
		return rt;
	}
	
	@Override
	public boolean write0(int value) {
		// Every write and delete reports failure: false here, -1 from the others.
		return false;
	}
	
	@Override
	public int write0(byte[] data, int offset, int length) {
		return -1;
	}
	
	@Override
	public int write0(IBuffer buffer) {
		return -1;
	}
	
	@Override
	public int delete0(int length) {
		return -1;
	}
}
