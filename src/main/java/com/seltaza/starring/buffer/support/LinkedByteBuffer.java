/*
 * Keeps bytes in a list of fixed-size segments of step bytes each, each partly filled, so
 * inserting or deleting in the middle touches only nearby segments instead of shifting the whole
 * buffer. The inner ByteBuffer owns the segments, turns a byte index into a segment and offset
 * with find, and tracks the stored byte count and the unused segment space; once that space passes
 * five steps it compacts the list. The outer class holds the cursor and end inherited from
 * AbstractBuffer. Writes insert at the cursor and push end forward, deletes remove from the cursor
 * and pull end back, and reads hand out ReadonlyByteBuffer copies.
 */
package com.seltaza.starring.buffer.support;

import com.seltaza.starring.buffer.IBuffer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 使用链表实现的字节缓冲区。数据按步长分段存放在链表项中，插入和删除产生的空余空间过多时，
 * 会自动调用{@link LinkedByteBuffer.ByteBuffer#optimize()}对链表进行压缩。
 */
public class LinkedByteBuffer extends AbstractBuffer {
	
	/**
	 * 链表项的步长
	 */
	private final int step;
	
	/**
	 * Segment list behind the outer buffer. Each insert, delete and read takes the dataList lock
	 * itself, so it runs as one step. length holds the stored byte count that find and read clamp
	 * against, and empty holds the slack counted since the last compaction.
	 */
	private static class ByteBuffer {
		/**
		 * 优化缓冲区大小的系数
		 */
		private static final int OPTIMIZE_TIME = 5;
		
		/**
		 * 链表中的项
		 */
		private static class Item {
			/**
			 * 数据内容
			 */
			public byte[] buffer = null;
			
			/**
			 * 内容长度
			 */
			public int length = 0;
		}
		
		/**
		 * 位置
		 */
		private static class Position {
			/**
			 * 链表项索引
			 */
			public int itemIndex = 0;
			
			/**
			 * 链表项数据的索引
			 */
			public int dataIndex = 0;
		}
		
		/**
		 * 数据链表
		 */
		private List<Item> dataList = null;
		
		/**
		 * 缓冲区数据大小
		 */
		private int length = 0;
		
		/**
		 * 空余的缓冲区大小
		 */
		private int empty = 0;
		
		/**
		 * 步长
		 */
		private int step;
		
		/**
		 * 是否自动优化，自动代表插入和删除操作如果产生大量的内存碎片（优化系数OPTIMIZE_TIME * step）就自动优化
		 */
		private boolean autoOptimize = true;
		
		/**
		 * With autoOptimize false, slack only goes away when optimize is called directly.
		 */
		public ByteBuffer(int step, boolean autoOptimize) {
			this.step = step;
			this.autoOptimize = autoOptimize;
			dataList = new ArrayList<Item>();
		}
		
		/**
		 * 插入数据到缓冲区
		 * @param index 缓冲区的索引
		 * @param data 待插入的数据
		 * @return 负数表示失败，通常是索引非法
		 */
		public int insert(int index, byte[] data) {
			// Inserts the whole array; a null array fails on data.length before any lock is taken.
			return insert(index, data, 0, data.length);
		}
		
		/**
		 * 插入数据到缓冲区
		 * @param index 缓冲区的索引
		 * @param data 待插入的数据
		 * @param offset 数据的偏移量
		 * @param length 待插入数据的长度
		 * @return 负数表示失败，通常是索引非法
		 */
		public int insert(int index, byte[] data, int offset, int length) {
			// A zero-length insert changes nothing and returns 0 before locking, which the outer
			// write0 then reports as -1.
			if (length == 0) return 0;
			
			int len = 0;
			synchronized (dataList) {
				// find returns null for an index below zero or past the stored length, which is
				// the only -1 case in this method.
				Position position = find(index);
				if (position == null) return -1;
				
				// An index that falls exactly at the end of a segment is moved to the start of the
				// next one, so the code below treats it as a boundary and does not split a segment
				// without need.
				if (position.itemIndex < dataList.size() && position.dataIndex == dataList.get(position.itemIndex).length) {
					// 非链表尾并且辅助索引指向链表项的结束，直接调整到下一项的首部
					++position.itemIndex;
					position.dataIndex = 0;
				}
				
				// 实际增加的缓冲区
				int offLength = 0;
				// 空余的缓冲区
				int offEmpty = 0;
				// 批量插入新建的缓冲区数据项
				List<Item> list = new ArrayList<>();
				
				// 中间部分的中断，包含两部分的切割：插入点处的链表切割以及插入结束处的链表切割
				Item old = null;
				// A nonzero offset means the insert lands inside a segment. The bytes before the
				// offset are copied to a new segment temp and topped up with new data, and old is
				// kept so its tail can be put back after the new data.
				if (position.dataIndex != 0) {
					old = dataList.get(position.itemIndex);
					
					// 通过检测辅助索引的根项的范围，判断是否需要单独新建链表项
					if (old.length == position.dataIndex) {
						int l = step - old.length;
						if (l > length) {
							l = length;
						}
						System.arraycopy(data, offset, old.buffer, old.length, l);
						
						old.length += l;
						
						len += l;
						offset += l;
						length -= l;
						
						old = null;
						
						// 增加的缓冲区部分
						offLength += l;
						// 空余的缓冲区部分
						offEmpty += step - l;
					} else {
						// Example with step 4: inserting xy at offset 1 of segment abcd gives temp
						// = axy with length 3 and no further new segments. Below, b from the tail
						// fills temp to axyb and cd becomes a new tail segment.
						Item temp = new Item();
						temp.buffer = new byte[step];
						temp.length = position.dataIndex;
						System.arraycopy(old.buffer, 0, temp.buffer, 0, temp.length);
						
						int l = step - temp.length;
						if (l > length) {
							l = length;
						}
						System.arraycopy(data, offset, temp.buffer, temp.length, l);
						// 调整已加数据的信息和偏移量
						temp.length += l;
						len += l;
						offset += l;
						length -= l;
						
						// 加入到待插入的链表
						list.add(temp);
						
						// 增加的缓冲区为temp.length，而不是l
						offLength += temp.length;
						offEmpty += step - temp.length;
					}
				} else if (position.itemIndex > 0) {
					// 链表项的前一个可能还有空间
					Item temp = dataList.get(position.itemIndex - 1);
					// At a boundary the new bytes first top up the free space of the preceding
					// segment, so repeated appends at the end keep segments full.
					if (temp.length < step) {
						int l = step - temp.length;
						if (l > length) {
							l = length;
						}
						System.arraycopy(data, offset, temp.buffer, temp.length, l);
						// 调整已加数据的信息和偏移量
						temp.length += l;
						len += l;
						offset += l;
						length -= l;
						
						// 增加的缓冲区为l
						offLength += l;
						// 空余的部分为l
						offEmpty += l;
					}
				}
				
				// The remaining bytes are cut into fresh segments of step bytes, the last one
				// possibly shorter; for example 70 bytes with step 32 give segments of 32, 32 and
				// 6.
				for (int i = 0; i < length;) {
					Item temp = new Item();
					temp.buffer = new byte[step];
					
					temp.length = length - i;
					if (temp.length > step) {
						temp.length = step;
					}
					System.arraycopy(data, offset + i, temp.buffer, 0, temp.length);
					
					len += temp.length;
					
					// 加入到待插入的链表
					list.add(temp);
					
					i += step;
					
					// 链表最后一个数据项实际只写入了temp.length
					offLength += temp.length;
					// 空余的部分为step - temp.length
					offEmpty += step - temp.length;
				}
				
				// old is set only when a segment was split. The original segment is removed and
				// its counts are taken back out, since temp already holds its head and its tail is
				// re-added next.
				if (old != null) {
					// 进行了切割，才会进行合并,替换之前，先扣除被替换部分
					dataList.remove(position.itemIndex);
					offLength -= old.length;
					offEmpty -= step - old.length;
					
					if (old.length > position.dataIndex) {
						// 被切割项的剩余内容先尝试合并到待插入链表的最后一项
						Item temp = list.get(list.size() - 1);
						// The tail first goes into the free room of the last new segment, and
						// whatever does not fit becomes its own segment; position.dataIndex is
						// advanced to mark how much of the tail is used.
						if (temp.length < step) {
							int l = step - temp.length;
							if (l > old.length - position.dataIndex) {
								l = old.length - position.dataIndex;
							}
							System.arraycopy(old.buffer, position.dataIndex, temp.buffer, temp.length, l);
							temp.length += l;
							position.dataIndex += l;
							
							// 增加的有效部分为l
							offLength += l;
							// 空余的部分为l
							offEmpty += l;
						}
						
						// 此时如果还有数据，则作为独立的尾块
						if (old.length > position.dataIndex) {
							temp = new Item();
							temp.buffer = new byte[step];
							temp.length = old.length - position.dataIndex;
							System.arraycopy(old.buffer, position.dataIndex, temp.buffer, 0, temp.length);
							list.add(temp);
							
							// 增加的长度为尾块的数据长度
							offLength += temp.length;
							// 空余的长度为尾块空余的长度
							offEmpty += step - temp.length;
						}
					}
				}
				
				// All new segments go in at one index in the order they were built, so the list
				// stays in byte order: head, new data, tail.
				dataList.addAll(position.itemIndex, list);
				
				// 缓冲区数据和空余空间被改变
				this.length += offLength;

				this.empty += offEmpty;
			}

			// Compaction runs after the lock is released; optimize takes the lock again itself.
			autoOptimize();
			
			return len;
		}
		
		/**
		 * 插入数据到缓冲区
		 * @param index 缓冲区的索引
		 * @param data 待插入的数据
		 * @return 负数表示失败，通常是索引非法
		 */
		public int insert(int index, ByteBuffer data) {
			if (data == null) return -1;
			if (data.length == 0) return 0;
			// 步长不同时不能按原样复制链表项，调用字节数据插入接口
			if (data.step != this.step) {
				return insert(index, data.getAll());
			}
			
			synchronized (dataList) {
				Position position = find(index);
				if (position == null) return -1;
				
				// 实际增加的缓冲区
				int offLength = 0;
				// 空余的缓冲区
				int offEmpty = 0;
				
				// 中间部分的中断，包含两部分的切割：插入点处的链表切割以及插入结束处的链表切割
				// 被切割的链表项
				Item old = null;
				// 切割的开始
				Item start = null;
				Item end = null;
				// Here the source segments are kept as they are, so the segment around the insert
				// point is cut into a head copy start and a tail copy end, with no merging.
				if (position.dataIndex != 0) {
					old = dataList.get(position.itemIndex);
					
					start = new Item();
					start.buffer = new byte[step];
					start.length = position.dataIndex;
					System.arraycopy(old.buffer, 0, start.buffer, 0, start.length);
					
					// 增加的缓冲区
					offLength += start.length;
					// 空余的缓冲区
					offEmpty += step - start.length;
				}
				
				if (old != null) {
					// 进行了切割，才会进行合并,替换之前，先扣除被替换部分
					dataList.remove(position.itemIndex);
					offLength -= old.length;
					offEmpty -= step - old.length;
					
					if (old.length > position.dataIndex) {
						end = new Item();
						end.buffer = new byte[step];
						end.length = old.length - position.dataIndex;
						System.arraycopy(old.buffer, position.dataIndex, end.buffer, 0, end.length);
						
						// 增加的长度为尾块的数据长度
						offLength += end.length;
						// 空余的长度为尾块空余的长度
						offEmpty += step - end.length;
					}
				}
				
				// end, then the copied items, then start are each inserted at the same index, and
				// each pushes the earlier ones right, which leaves the final order start, copies,
				// end.
				if (end != null) {
					dataList.add(position.itemIndex, end);
				}
				
				// 数据合并，加上插入数据的所有缓冲区长度
				// Copies of the source items are added, so the two buffers share no item.
				List<Item> items = new ArrayList<>();
				for (Item item : data.dataList) {
					Item temp = new Item();
					temp.buffer = item.buffer.clone();
					temp.length = item.length;
					items.add(temp);
				}
				dataList.addAll(position.itemIndex, items);
				// The copies keep the source items' lengths, so their length and slack are added
				// as they are.
				offLength += data.length;
				offEmpty += data.empty;
				
				if (start != null) {
					dataList.add(position.itemIndex, start);
				}
				
				// 缓冲区数据和空余空间被改变
				this.length += offLength;
				
				this.empty += offEmpty;
			}

			autoOptimize();
			
			// Returns the source length, which the outer write0 adds to end and to the cursor.
			return data.length;
		}

		/**
		 * 删除缓冲区的数据
		 * @param index 缓冲区的索引
		 * @param length 待删除的长度
		 * @return 负数表示失败，通常是索引非法
		 */
		public int delete(int index, int length) {
			// A negative length fails and zero deletes nothing. A length past the stored data is
			// cut short because the walk stops after the last segment.
			if (length < 0) return -1;
			if (length == 0) return 0;
			
			int l = 0;
			synchronized (dataList) {
				Position position = find(index);
				if (position == null) return -1;
				
				// Each pass removes what it can from one segment and moves to the start of the
				// next. Segments emptied this way stay in the list with length 0 until compaction,
				// and every removed byte is counted as slack.
				while (position.itemIndex < dataList.size() && length > 0) {
					int dl = delete(dataList.get(position.itemIndex), position.dataIndex, length);
					
					++position.itemIndex;
					position.dataIndex = 0;
					
					length -= dl;
					
					l += dl;
					
					this.length -= dl;
					
					// 删除的字节数也就是空间变大的数量
					empty += dl;
				}
			}
			
			autoOptimize();
			
			return l;
		}
		
		/**
		 * 删除数据链表的其中一项并返回实际删除的字节
		 * @param item 数据项
		 * @param index 开始索引
		 * @param length 待删除的字节长度
		 * @return 实际删除的字节
		 */
		private int delete(Item item, int index, int length) {
			int l = 0;
			// If the range reaches the segment end the segment is just truncated; otherwise the
			// bytes after the range are shifted left over it. Example: item length 6, index 1,
			// length 2 moves bytes 3 to 5 down to 1 to 3 and leaves length 4.
			if (index + length >= item.length) {
				l = item.length - index;
				item.length = index;
			} else {
				l = length;
				for (; index + length < item.length; ++index) {
					item.buffer[index] = item.buffer[index + length];
				}
				item.length -= length;
			}
			return l;
		}
		
		/**
		 * 从缓冲区某个位置读取一定数量的数据
		 * @param index 缓冲区索引
		 * @param length 读取数据的长度
		 * @return
		 */
		public byte[] read(int index, int length) {
			if (length < 0) return null;
			if (length == 0) return new byte[0];
			
			byte[] data = null;
			synchronized (dataList) {
				Position position = find(index);
				if (position == null) return null;
				
				// A read past the stored data is cut to what remains; for example index 10 and
				// length 8 with 14 bytes stored return 4 bytes.
				if (index + length > this.length) {
					length = this.length - index;
				}
				
				data = new byte[length];
				int size = 0;
				while (position.itemIndex < dataList.size() && length > 0) {
					Item item = dataList.get(position.itemIndex);
					
					// 每次只能读取这一块，根据范围计算应该读取的长度
					int len = length;
					// Zero-length segments left by delete give len 0 and are stepped over.
					if (len > item.length - position.dataIndex) {
						len = item.length - position.dataIndex;
					}
					System.arraycopy(item.buffer, position.dataIndex, data, size, len);
					
					// 已经成功读取的字节
					size += len;
					// 移动到下一块
					++position.itemIndex;
					position.dataIndex = 0;
					
					// 剩余还需要读取的字节
					length -= len;
				}
			}
			
			return data;
		}
		
		/**
		 * 获取全部数据
		 * @return
		 */
		public byte[] getAll() {
			return read(0, length);
		}

		/**
		 * 找到对应缓冲区索引的位置辅助索引
		 * @param index 缓冲区的索引
		 * @return 该索引在链表中的位置辅助索引
		 */
		public Position find(int index) {
			// An index equal to length is allowed so inserts can append. The walk takes the first
			// segment whose running end reaches index, so an index on a boundary lands at the end
			// of the earlier segment, with dataIndex equal to its length; an empty list leaves 0
			// and 0.
			if (index < 0 || index > length) return null;
			
			Position position = new Position();
			
			// 项前端的缓冲区索引
			int len = 0;
			for (int i = 0; i < dataList.size(); ++i) {
				Item item = dataList.get(i);
				// 到达包含索引的链表项
				if (len + item.length >= index) {
					position.itemIndex = i;
					position.dataIndex = index - len;
					break;
				}
				len += item.length;
			}
			
			// A boundary at the end of a full segment points at the next segment's start instead,
			// which is one past the last segment when appending after a full one.
			if (position.dataIndex == step) {
				// 该表项没有剩余空间，指向下一项的首部
				++position.itemIndex;
				position.dataIndex = 0;
			}
			
			return position;
		}
		
		/**
		 * 自动优化，当空余空间大于步长的OPTIMIZE_TIME倍时自动执行优化操作
		 */
		private void autoOptimize() {
			if (!autoOptimize) return;
			// With the default step of 32 this compacts once more than 160 bytes of slack have
			// gathered.
			if (empty > step * OPTIMIZE_TIME) {
				optimize();
			}
		}
		
		/**
		 * 执行优化操作，清理所有链表碎片
		 */
		public void optimize() {
			// Compaction moves every byte forward into the earliest free slot, reusing the
			// existing segments in order as output. The write position never passes the read
			// position, so each byte is read before its slot is overwritten.
			Position write = new Position();
			write.itemIndex = 0;
			write.dataIndex = 0;

			// 选一个作为输出容器
			Item out = dataList.get(0);
			
			synchronized (dataList) {
				for (int i = 0; i < dataList.size(); ++i) {
					Item in = dataList.get(i);
					
					for (int j = 0; j < in.length;) {
						// When source and target are different segments a run is copied with
						// arraycopy; within the same segment bytes move one at a time because
						// source and target overlap.
						if (write.itemIndex != i) {
							// 源与目的不是同一项时按块复制
							int len = step - write.dataIndex;
							if (in.length - j < len) {
								len = in.length - j;
							}

							// 源后面的复制到目的的前面
							System.arraycopy(in.buffer, j, out.buffer, write.dataIndex, len);

							write.dataIndex += len;
							j += len;
						} else {
							// 源后面的复制到目的的前面
							if (write.dataIndex != j) {
								out.buffer[write.dataIndex] = in.buffer[j];
							}
							++write.dataIndex;
							++j;
						}
						
						// A full target segment gets length step, and writing goes on in the next
						// segment of the list.
						if (write.dataIndex == step) {
							// 此时已经写满了
							out.length = step;
							
							++write.itemIndex;
							write.dataIndex = 0;
							
							if (write.itemIndex < dataList.size()) {
								// 链表内的数据项
								out = dataList.get(write.itemIndex);
							}
						}
					}
				}
				
				// 最后写入的数据项可能未写满，需要标记长度
				if (write.itemIndex < dataList.size()) out.length = write.dataIndex;
				
				// 清理多余的表项
				for (int i = dataList.size() - 1; i > write.itemIndex; --i) {
					// Segments past the last one written hold only bytes already moved forward and
					// are dropped.
					dataList.remove(i);
				}
				
				// 已经清理,不存在缓冲区碎片了
				empty = 0;
			}
		}
	}
	
	/**
	 * 实际的缓冲区
	 */
	private ByteBuffer buffer = null;
	
	/**
	 * 默认构造方法
	 */
	public LinkedByteBuffer() {
		// 默认步长为32
		this(-1, 32);
	}
	
	/**
	 * 构造方法
	 */
	public LinkedByteBuffer(int limit, int step) {
		// 没有实际数据
		super(0, 0, limit, true, true);
		
		this.step = step;
		
		// In this class the inner buffer is always built with automatic compaction on.
		buffer = new ByteBuffer(this.step, true);
		
		reset();
	}
	
	@Override
	public byte[] getAll() {
		return getAllData();
	}
	
	/**
	 * 该方法总是很消耗资源，上层应尽量避免使用
	 * @return
	 */
	@Override
	public byte[] getAllData() {
		// read takes a start and a byte count, so end is passed as the count; read cuts it to what
		// is stored.
		return buffer.read(begin, end);
	}
	
	@Override
	public boolean reset() {
		setCursor(begin);
		
		marks = new ConcurrentHashMap<>();
		counters = new ConcurrentHashMap<>();
		
		return true;
	}
	
	@Override
	public IBuffer getBuffer() {
		// Holding the buffer lock keeps writes and deletes through this object from changing the
		// bytes between the cursor check and the copy. The result is a copy, so later changes do
		// not show in it.
		synchronized (buffer) {
			int cursor = getCursor();
			if (!checkCursor(cursor)) return null;
			return new ReadonlyByteBuffer(buffer.read(cursor, end - cursor));
		}
	}

	@Override
	public IBuffer getBuffer(String mark) {
		synchronized (buffer) {
			int cursor = getCursor();
			if (!checkCursor(cursor)) return null;
			Integer m = marks.get(mark);
			if (m == null || !checkCursor(m)) return null;
			
			// The slice runs from the smaller of mark and cursor to the larger, on whichever side
			// the mark lies.
			if (m < cursor) return new ReadonlyByteBuffer(buffer.read(m, cursor - m));
			return new ReadonlyByteBuffer(buffer.read(cursor, m - cursor));
		}
	}
	
	@Override
	public IBuffer getBuffer(int length) {
		synchronized (buffer) {
			int cursor = getCursor();
			if (!checkCursor(cursor)) return null;
			int len = length;
			// A length past end is cut to end - cursor.
			if (cursor + len > end) {
				len = end - cursor;
			}
			return new ReadonlyByteBuffer(buffer.read(cursor, len));
		}
	}
	
	@Override
	public int read0() {
		for (;;) {
			int index = getCursor();
			if (!checkCursor(index + 1)) {
				return -1;
			}
			
			// No lock is held here: if setCursor(index, index + 1) returns false the loop rereads
			// the cursor and tries again, and the byte is read only after the cursor has been
			// advanced.
			if (setCursor(index, index + 1)) {
				byte[] data = buffer.read(index, 1);
				if (data == null || data.length < 1) {
					return -1;
				}
				// Masked to 0..255 so that -1 keeps meaning no byte.
				return data[0] & 0xFF;
			}
		}
	}
	
	@Override
	public byte[] read0(int length) {
		for (;;) {
			int start = getCursor();
			int end = start + length;
			// The read is cut at end, and a cursor already at or past end gives an empty array.
			if (end > this.end) {
				end = this.end;
			}
			if (setCursor(start, end)) {
				length = end - start;
				if (length <= 0) {
					return new byte[0];
				}
				return buffer.read(start, length);
			}
		}
	}
	
	@Override
	public boolean skip(byte[] data) {
		if (data == null || data.length == 0) {
			return false;
		}

		synchronized (buffer) {
			int start = getCursor();
			
			int i = 0;
			// The cursor moves past data only if every byte matches. A mismatch or reaching end
			// returns false with the cursor where it was.
			for (i = 0; i < data.length; ++i) {
				if (start + i >= end) {
					return false;
				}
				
				byte[] d = buffer.read(start + i, 1);
				if (d == null || d.length < 1) {
					return false;
				}
				
				if (d[0] != data[i]) {
					return false;
				}
			}
			
			return setCursor(start, start + i);
		}
	}
	
	@Override
	public boolean skipTo(byte[] data) {
		if (data == null || data.length == 0) {
			return false;
		}
		
		synchronized (buffer) {
			int start = getCursor();
			
			int j = start, i = 0;
			// A plain scan from the cursor: on a full match the cursor is set to the first byte of
			// the match and true is returned. A partial match cut off by end returns false with
			// the cursor unmoved, and a scan that runs out with no match sets the cursor to end
			// and returns false.
			for (j = start; j < end; ++j) {
				for (i = 0; i < data.length; ++i) {
					if (j + i >= end) {
						return false;
					}
					
					byte[] d = buffer.read(j + i, 1);
					if (d == null || d.length < 1) {
						return false;
					}
					
					if (d[0] != data[i]) {
						break;
					}
				}

				if (i == data.length) {
					break;
				}
			}
			
			return setCursor(start, j) && i == data.length;
		}
	}
	
	@Override
	public boolean write0(int value) {
		return write0(new byte[] {(byte)value}, 0, 1) == 1;
	}
	
	@Override
	public int write0(byte[] data, int offset, int length) {
		synchronized (buffer) {
			int len = 0;
			// insert returning 0 for an empty write or -1 for a bad cursor both give -1. On
			// success end grows by the inserted count and the cursor moves past the new bytes, so
			// consecutive writes come out in order.
			if ((len = buffer.insert(getCursor(), data, offset, length)) > 0) {
				end += len;
				setCursor(super.getCursor() + len);
				return len;
			}
			
			return -1;
		}
	}
	
	@Override
	public int write0(IBuffer buffer) {
		if (buffer == null || !buffer.isReadable()) {
			return -1;
		}
		
		// The exact class check sends subclasses to the byte copying path; only LinkedByteBuffer
		// itself has its items copied as they are.
		if (buffer.getClass() == LinkedByteBuffer.class) {
			synchronized (this.buffer) {
				// The source's segments are copied as whole items, and insert turns this back into
				// a byte copy if the steps differ.
				int len = this.buffer.insert(getCursor(), ((LinkedByteBuffer)buffer).buffer);
				end += len;
				setCursor(super.getCursor() + len);
				return len;
			}
		} else {
			synchronized (this.buffer) {
				// Other buffers are copied out through getAllData and inserted as bytes.
				int len = this.buffer.insert(getCursor(), buffer.getAllData());
				end += len;
				setCursor(super.getCursor() + len);
				return len;
			}
		}
	}
	
	@Override
	public int delete0(int length) {
		synchronized (buffer) {
			int index = getCursor();
			// The delete is cut at end, and end drops by the count actually removed; the cursor
			// stays where it is.
			if (index + length > end) {
				length = end - index;
			}
			length = buffer.delete(index, length);
			end -= length;
			return length;
		}
	}
}
