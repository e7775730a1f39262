package com.seltaza.starring.esb.queue.support;

import com.seltaza.starring.esb.queue.ILinkedObject;
import com.seltaza.starring.esb.queue.IMessageQueue;
import com.seltaza.starring.esb.queue.LinkedItem;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 链表消息队列
 * 
 */
public class LinkedMessageQueue<E> implements IMessageQueue<E> {
	
	/**
	 * Timeouts arrive in milliseconds and are converted with this factor, e.g. 250 ms becomes
	 * 250,000,000 ns.
	 */
	public static final long MILLISECOND_IN_NANO = 1000000L;

	/**
	 * 绑定项目
	 *
	 */
	private static class BindItem<E> {
		/**
		 * Holds the node of the message in each level list, or null where it was not pushed, so it
		 * can be unlinked without a search.
		 */
		public MsgItem<E> msgItem = null;

		@SuppressWarnings("unchecked")
		public LinkedItem<MsgItem<E>>[] linkIndex = null;

		public BindItem(MsgItem<E> msgItem, int levels) {
			this.msgItem = msgItem;
			this.linkIndex = new LinkedItem[levels];
		}
	}

	/**
	 * 消息项目
	 *
	 */
	private static class MsgItem<E> {
		/**
		 * Status moves from 0 (placeholder for a reader waiting by id) to 1 (has a value) to 2
		 * (taken), or from 0 straight to 2 when the placeholder is withdrawn. Changes happen under
		 * this item's monitor.
		 */
		public String msgId = null;

		public int level = 0;

		public E obj = null;

		public int status = 0;// 0 = 占位,1 = 提交,2 = 完成

		public MsgItem(String msgId, int level, E obj) {
			this.msgId = msgId;
			this.level = level;
			this.obj = obj;
		}
	}

	// 消息信息
	private ConcurrentHashMap<String, BindItem<E>> msgMap = new ConcurrentHashMap<String, BindItem<E>>();

	// 消息等级
	private int levels = 0;

	// Link链表
	private ILinkedObject<MsgItem<E>>[] levelLinks = null;

	// 等级对象
	private Object[] levelsLock = null;

	// 写锁
	private final Object notFull = new Object();

	// 消息大小限制
	private int max = 0;

	// 状态,0 = 未初始化,1 = 正在初始化,2 = 可用,3 = 正在结束
	private AtomicInteger status = new AtomicInteger(0);

	// 读取线程数
	private AtomicInteger readers = new AtomicInteger(0);

	// 写入线程数
	private AtomicInteger writers = new AtomicInteger(0);

	// 处理状态,用于在处理内部处理是使用
	private int procStatus = 0;

	/**
	 * Threads asked to stop reading. Each entry is cleared by that thread when it wakes in a level
	 * read.
	 */
	private Map<Thread, Thread> popTragets = new ConcurrentHashMap<Thread, Thread>();

	/**
	 * Levels below 1 become 1 and a negative max becomes 0, meaning no limit. The queue is usable
	 * right after construction.
	 */
	public LinkedMessageQueue(int levels, int max) {
		if (levels < 1) {
			levels = 1;
		}

		if (max < 0) {
			max = 0;
		}

		this.levels = levels;
		this.max = max;

		init();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean clear() {
		// 成功初始化的修改可见性
		if (status.compareAndSet(2, 3)) {
			// 清除各级数据
			for (int i = 0; i < levels; i++) {
				// Readers are woken before the lists are emptied. They then see status 3 and
				// return null.
				synchronized (levelsLock[i]) {
					levelsLock[i].notifyAll();

					levelLinks[i].clear();
				}
			}

			// The emptied lists and their locks are kept, so a thread that passed isAvailable just
			// before still finds them.

			// 清除消息绑定信息
			msgMap.clear();

			synchronized (notFull) {
				notFull.notifyAll();
			}

			// 判断资源是否释放完成,释放完成,设置状态为0
			this.tryRelease();

			return true;
		}

		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	public E getItem(String msgId, long timeout) {
		if (msgId == null || msgId.isEmpty()) {
			throw new IllegalArgumentException("putItem msgId is empty");
		}// end if

		this.readers.incrementAndGet();

		MsgItem<E> msgItem = null;
		BindItem<E> bindItem = null;
		try {
			// 判断使用标志
			if (!this.isAvailable()) {
				this.tryRelease();
				return null;
			}// end if

			// 如果是阻塞获取
			if (timeout >= 0) {
				// 尝试占位,提交有值可设置为完成
				msgItem = new MsgItem<E>(msgId, 1, null);
				bindItem = new BindItem<E>(msgItem, this.levels);

				BindItem<E> tmpBindItem;
				// putIfAbsent makes a waiting reader and a later writer share one MsgItem for the
				// id.
				if ((tmpBindItem = msgMap.putIfAbsent(msgId, bindItem)) != null) {
					bindItem = tmpBindItem;
					msgItem = tmpBindItem.msgItem;
				}
			}
			// 如果是非阻塞获取
			else {
				bindItem = msgMap.get(msgId);

				// 如不存在直接退出
				if (bindItem == null) {
					return null;
				}// end if

				msgItem = bindItem.msgItem;
			}// end if

			synchronized (msgItem) {
				// 如果之前获取到已完成值则直接返回空
				if (msgItem.status == 2) {
					// Status 2 means another reader has already taken this message or withdrawn
					// its placeholder.
					return null;
				}// end if

				// 判断是否已有值,阻塞方式等待有值,非阻塞方式直接返回空
				if (msgItem.status == 0) {
					if (timeout >= 0) {
						try {
							// A single wait, so an interrupt or early wake-up with no value
							// returns null.
							msgItem.wait(timeout);
						} catch (InterruptedException ex) {
						}
					} else {
						return null;
					}// end if
				}// end if

				// 如果已有值,则获取项目
				if (msgItem.status == 1) {
					this.procStatus = 1;

					// The message leaves the map and every list before status 2 is set, all under
					// the item's monitor.
					msgMap.remove(msgId);

					for (int i = 0; i < this.levels; i++) {
						if (bindItem.linkIndex[i] != null) {
							this.levelLinks[i].remove(bindItem.linkIndex[i]);
						}
					}

					msgItem.status = 2;

					this.procStatus = 0;

					return msgItem.obj;
				}// end if

				// No value after the wait: the placeholder is withdrawn and other readers of this
				// id are woken.
				if (msgItem.status == 0) {
					msgMap.remove(msgId, bindItem);
					msgItem.status = 2;
					msgItem.notifyAll();
				}// end if
			}// end sync
		} finally {
			this.readers.decrementAndGet();

			this.tryNotifyWriter();
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public E getItem(long timeout) {
		MsgItem<E> msgItem = null;

		long elapsedTime = 0;
		// A timeout of 0 loops without limit. A negative timeout makes a single pass without
		// waiting.
		timeout = timeout * MILLISECOND_IN_NANO;

		this.readers.incrementAndGet();

		try {
			do {
				// 记录开始出队时间
				long startTime = System.nanoTime();

				// 判断使用标志
				if (!this.isAvailable()) {
					this.tryRelease();
					return null;
				}// end if

				// 获取0级标杆项目
				MsgItem<E> tmpMsgItem = this.levelLinks[0].peek();
				// Every message is in the level-1 list, so its head is the oldest message of any
				// level.
				if (tmpMsgItem != null) {
					synchronized (tmpMsgItem) {
						// 如果提交状态则执行出队操作
						if (tmpMsgItem.status == 1) {
							// Setting status 2 under the item's monitor keeps two readers from
							// taking the same head.
							tmpMsgItem.status = 2;

							msgItem = tmpMsgItem;

							// 退出循环
							break;
						}// end if
					}// end sync
				}// end if

				try {
					// 阻塞模式,无线等待
					if (timeout == 0) {
						// 等待队列中有值
						synchronized (this.levelsLock[0]) {
							if (this.isAvailable() && this.levelLinks[0].peek() == null) {
								this.levelsLock[0].wait();
							}
						}
					}
					// 阻塞模式,有限等待
					else if (timeout > 0) {
						// 等待队列中有值
						synchronized (this.levelsLock[0]) {
							// Waits for the remaining time in ms, e.g. a 500 ms timeout with 120
							// ms used waits 380 ms.
							this.levelsLock[0].wait((timeout - elapsedTime) / MILLISECOND_IN_NANO);
						}
					}// end if
				} catch (Exception ex) {
					// 重新进入循环
				}// end try

				// A thread flagged by popReader leaves here with null and clears its flag.
				if (this.popTragets.containsKey(Thread.currentThread())) {
					this.popTragets.remove(Thread.currentThread());
					break;
				}// end if

				// 设置或重置阻塞剩余时间
				long tmpTimeout = System.nanoTime() - startTime;
				if (tmpTimeout < 0) {
					tmpTimeout = 0;
				}// end if
				// The loop goes on only while at least 1 ms remains, so the computed wait is never
				// 0, which would block without limit.
				elapsedTime += tmpTimeout;
			} while (
			// 阻塞模式,无线等待
			timeout == 0 ||
			// 阻塞模式,有限等待
					(timeout > 0 && elapsedTime + (MILLISECOND_IN_NANO - 1) < timeout));

			// 如果没有获取到项目,则退出
			if (msgItem == null) {
				return null;
			}// end if

			// 处理状态为已消费
			this.procStatus = 1;

			// 从消息绑定信息中移除该消息
			BindItem<E> bindItem = msgMap.remove(msgItem.msgId);

			// 从链表中移除所有同Id的项目
			for (int i = 0; bindItem != null && i < this.levels; i++) {
				// Unlinks the node from level 1 and, for higher levels, from its own list too.
				if (bindItem.linkIndex[i] != null) {
					this.levelLinks[i].remove(bindItem.linkIndex[i]);
				}// end if
			}// end for

			// 处理结束
			this.procStatus = 0;

			// 尝试通知一级队列的阅读线程
			this.tryNotifyReader(1);

			// Hands the wake-up on to another level-1 reader, and to a blocked writer now that
			// there is room.
			this.tryNotifyWriter();

			return msgItem.obj;
		} finally {
			this.readers.decrementAndGet();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public E getItem(int level, long timeout) {
		// Level 0 or 1 takes any message. A level n above 1 takes only level n. A level -n takes
		// the highest level from levels down to n, e.g. with 5 levels, -3 scans 5, 4, 3.
		if (level < -this.levels) {
			level = -this.levels;
		} else if (level > this.levels) {
			level = this.levels;
		}

		// Lock index to wait on is |level| - 1, with 0 kept as 0. Puts at that level or above
		// notify it.
		int tmpLevel = level;
		if (tmpLevel < 0) {
			tmpLevel = -tmpLevel;
		}// end if

		if (tmpLevel > 0) {
			tmpLevel -= 1;
		}// end if

		MsgItem<E> msgItem = null;
		MsgItem<E> tmpMsgItem = null;

		long elapsedTime = 0;
		timeout = timeout * MILLISECOND_IN_NANO;

		this.readers.incrementAndGet();

		try {
			do {
				// 记录开始出队时间
				long startTime = System.nanoTime();

				// 判断使用标志
				if (!this.isAvailable()) {
					this.tryRelease();
					return null;
				}// end if

				/**
				 * 出现有值,则跳出循环
				 */
				// 获取指定等级项目
				if (level == 1 || level == 0) {
					// 获取0级标杆项目
					tmpMsgItem = this.levelLinks[0].peek();
					if (tmpMsgItem != null) {
						synchronized (tmpMsgItem) {
							// 如果提交状态则MsgItem为本级项目
							if (tmpMsgItem.status == 1) {
								tmpMsgItem.status = 2;

								msgItem = tmpMsgItem;
								break;
							}// end if
						}// end sync
					}// end if
				} // 获取负数等级
				else if (level <= 1) {
					for (int i = levels - 1; (i + 1) >= -level; i--) {
						// 获取当前等级的标杆项目
						tmpMsgItem = this.levelLinks[i].peek();
						if (tmpMsgItem != null) {
							synchronized (tmpMsgItem) {
								// 如果提交状态则出队成功
								if (tmpMsgItem.status == 1) {
									tmpMsgItem.status = 2;

									msgItem = tmpMsgItem;
									// This leaves only the for loop. The check below then leaves
									// the outer loop.
									break;// 找到合适项目,跳出循环
								}// end if
							}// end sync
						}// end if
					}// end for

					// 找到
					if (msgItem != null) {
						break;
					}// end if
				}// end if
					// 获取正数的非一级项目
				else {
					// 获取当前等级的标杆项目
					tmpMsgItem = this.levelLinks[level - 1].peek();
					if (tmpMsgItem != null) {
						synchronized (tmpMsgItem) {
							// 如果提交状态则出队成功
							if (tmpMsgItem.status == 1) {
								tmpMsgItem.status = 2;

								msgItem = tmpMsgItem;
								break;// 找到合适项目,跳出循环
							}// end if
						}// end sync
					}// end if
				}// end if

				try {
					// 阻塞模式,无线等待
					if (timeout == 0) {
						// 等待队列中有值
						synchronized (this.levelsLock[tmpLevel]) {
							// Waits only while every list this read takes from is still empty.
							boolean empty = this.isAvailable();
							for (int i = (level < 0 ? this.levels - 1 : tmpLevel); empty && i >= tmpLevel; i--) {
								empty = this.levelLinks[i].peek() == null;
							}// end for
							if (empty) {
								this.levelsLock[tmpLevel].wait();
							}// end if
						}// end sync
					}
					// 阻塞模式,有限等待
					else if (timeout > 0) {
						// 等待队列中有值
						synchronized (this.levelsLock[tmpLevel]) {
							this.levelsLock[tmpLevel].wait((timeout - elapsedTime) / MILLISECOND_IN_NANO);
						}// end sync
					}// end if
				} catch (Exception ex) {
					// 重新进入循环
				}// end try

				if (this.popTragets.containsKey(Thread.currentThread())) {
					this.popTragets.remove(Thread.currentThread());
					break;
				}// end if

				// 设置或重置阻塞剩余时间
				long tmpTimeout = System.nanoTime() - startTime;
				if (tmpTimeout < 0) {
					tmpTimeout = 0;
				}// end if
				elapsedTime += tmpTimeout;
			} while (
			// 阻塞模式,无线等待
			timeout == 0 ||
			// 阻塞模式,有限等待
					(timeout > 0 && elapsedTime + (MILLISECOND_IN_NANO - 1) < timeout));

			// 如果没有获取到项目,则退出
			if (msgItem == null) {
				return null;
			}// end if

			// 处理状态为已出队
			this.procStatus = 1;

			// 从消息绑定信息中移除该消息
			BindItem<E> bindItem = msgMap.remove(msgItem.msgId);

			// 从链表中移除所有同Id的项目
			for (int i = 0; bindItem != null && i < this.levels; i++) {
				if (bindItem.linkIndex[i] != null) {
					this.levelLinks[i].remove(bindItem.linkIndex[i]);
				}// end if
			}// end for

			// 处理结束
			this.procStatus = 0;

			// 尝试通知阅读线程
			this.tryNotifyReader(this.levels);

			this.tryNotifyWriter();

			return msgItem.obj;
		} finally {
			this.readers.decrementAndGet();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public int getMax() {
		return max;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getMaxLevel() {
		return levels;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSize() {
		if (!this.isAvailable()) {
			return -1;
		}// end if

		// The level-1 list holds every queued message, so this is the total count. Filled
		// placeholders are not counted.
		return this.levelLinks[0].getSize();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSize(int level) {
		if (!this.isAvailable() ||
		// 等级范围不正确
				level < 1 || level > this.levels) {
			return -1;
		}// end if

		// For level 1 this is the total count. For higher levels it is only messages of that
		// level.
		return this.levelLinks[level - 1].getSize();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean putItem(String msgId, int level, long timeout, E obj) {
		long elapsedTime = 0;
		timeout = timeout * MILLISECOND_IN_NANO;

		this.writers.incrementAndGet();

		try {		
			// With no limit, one attempt is made and timeout is ignored.
			if (this.max == 0) {
				if (isAvailable()) {
					return this.putOne(msgId, level, obj);
				} else {
					return false;
				}// end if
			}// end if

			do {
				// 记录开始进队时间
				long startTime = System.nanoTime();

				// 判断使用标志
				if (!this.isAvailable()) {
					return false;
				}// end if

				// 队列未满则直接写入
				synchronized (this.notFull) {
					if (this.levelLinks[0].getSize() < this.max) {
						// The limit is checked against the level-1 list, which holds every queued
						// message.
						return this.putOne(msgId, level, obj);
					}// end if
				}// end sync

				/**
				 * 进入这里表示消息队列已满,需要等待
				 */
				// 挂起线程,释放CPU资源
				if (timeout == 0) {
					try {
						synchronized (this.notFull) {
							if (this.isAvailable() && this.levelLinks[0].getSize() >= this.max) {
								this.notFull.wait();
							}// end if
						}// end sync
					} catch (Exception ex) {
					}// end try
				}
				// 阻塞模式,有限等待
				else if (timeout > 0) {
					try {
						synchronized (this.notFull) {
							this.notFull.wait((timeout - elapsedTime) / MILLISECOND_IN_NANO);
						}// end sync
					} catch (Exception ex) {
					}// end try
				}// end if

				// 设置或重置阻塞剩余时间
				long tmpTimeout = System.nanoTime() - startTime;
				if (tmpTimeout < 0) {
					tmpTimeout = 0;
				}// end if
				elapsedTime += tmpTimeout;
			} while (
			// 阻塞模式,无线等待
			timeout == 0 ||
			// 阻塞模式,有限等待
					(timeout > 0 && elapsedTime + (MILLISECOND_IN_NANO - 1) < timeout));

			return false;
		} finally {
			this.writers.decrementAndGet();

			// Passes any free room on to another blocked writer.
			this.tryNotifyWriter();
		}
	}

	/**
	 * 写入一个项目
	 * 
	 * @param obj 对象
	 */
	private boolean putOne(String msgId, int level, E obj) {
		if (msgId == null || msgId.isEmpty()) {
			throw new IllegalArgumentException("putItem msgId is empty");
		}// end if

		// 判断对象是否为空
		if (obj == null) {
			throw new IllegalArgumentException("putItem obj is null");
		}//

		// Out-of-range levels are clamped to 1..levels.
		if (level < 1) {
			level = 1;
		} else if (level > this.levels) {
			level = this.levels;
		}

		// 处理状态为进队
		this.procStatus = 2;

		MsgItem<E> msgItem = new MsgItem<E>(msgId, level, obj);
		BindItem<E> bindItem = new BindItem<E>(msgItem, this.levels);
		BindItem<E> tmpBindItem = null;
		try {
			// 检查重复登记,已有值则放弃,仅有占位则使用占位项目
			synchronized (msgItem) {
				// An existing entry with a value makes this put return false. A placeholder from a
				// waiting reader is reused instead.
				if ((tmpBindItem = msgMap.putIfAbsent(msgId, bindItem)) != null) {
					bindItem = tmpBindItem;
					if (bindItem.msgItem.obj != null) {
						return false;
					}// end if
					msgItem = bindItem.msgItem;
				}// end if
			}// end sync

			synchronized (msgItem) {
				// 如为占位项目,填入值并唤醒等待线程
				if (tmpBindItem != null) {
					// Another put has already filled this placeholder.
					if (msgItem.obj != null) {
						return false;
					}// end if
					// The waiting reader withdrew the placeholder, so the put starts again.
					if (msgItem.status == 2) {
						return this.putOne(msgId, level, obj);
					}// end if
					// A filled placeholder is not linked into any list. Only the reader waiting by
					// id can take it, and it does not count toward max.
					msgItem.obj = obj;
					msgItem.level = level;
					msgItem.status = 1;
					msgItem.notifyAll();
				}// end if
					// 新登记项目
				else {
					// 添加到链表中
					bindItem.linkIndex[level - 1] = this.levelLinks[level - 1].push(msgItem);
					// 不为一级项目,添加一级项目
					if (msgItem.level > 1) {
						bindItem.linkIndex[0] = this.levelLinks[0].push(msgItem);
					}// end if

					// Readers lock the same MsgItem before checking status, so they see it
					// committed only after both links exist.
					msgItem.status = 1;

					// 通知读取
					this.tryNotifyReader(level);
				}// end if
			}// end sync

			return true;
		} finally {
			// procStatus is 2 during a put, 1 during a take and 0 otherwise. It is set without
			// locking and only reports state.
			this.procStatus = 0;
		}// end try
	}

	/**
	 * 通知1至level的阅读者,有新消息加入
	 * 
	 * @param level 消息等级
	 */
	public void tryNotifyReader(int level) {
		if (level < 1) {
			level = 1;
		} else if (level > this.levels) {
			level = this.levels;
		}// end if

		// 准备通知各等级的阅读线程有新消息加入
		for (int i = level - 1; i >= 0; i--) {
			synchronized (this.levelsLock[i]) {
				// notifyAll wakes every reader per lock, from this level down to level 1.
				this.levelsLock[i].notifyAll();
			}// end sync
		}// end for
	}

	/**
	 * 尝试通知写入线程，有新消息出队，队列变为非满队列
	 * 
	 */
	public void tryNotifyWriter() {
		// 如标杆级别消息数目小于限制数目,则为非满队列,触发阻塞写入线程往下执行
		if (this.max > 0 && this.levelLinks != null && this.levelLinks[0].getSize() < this.max && this.writers.get() > 0) {
			try {
				synchronized (this.notFull) {
					this.notFull.notifyAll();
				}// end sync
			} catch (Exception ex) {
			}// end sync
		}// end if
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean init() {
		// 成功初始化的初始可见性
		if (status.compareAndSet(0, 1)) {
			this.levelLinks = new LinkedObject[this.levels];

			this.levelsLock = new Object[this.levels];

			for (int i = 0; i < this.levels; i++) {
				levelLinks[i] = new LinkedObject<MsgItem<E>>();

				this.levelsLock[i] = new Object();
			}// end for

			status.set(2);

			return true;
		}

		return false;
	}

	/**
	 * 尝试退出,清空各项资源
	 */
	private void tryRelease() {
		if (this.status.get() != 3) {
			return;
		}// end if

		// 有引用,暂不释放
		if (this.readers.get() > 1 || this.writers.get() > 1) {
			return;
		}// end if

		this.status.compareAndSet(3, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAvailable() {
		return status.get() == 2;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getPorcStatus() {
		return procStatus;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getReaders() {
		return this.readers.get();
	}

	/**
	 * {@inheritDoc}
	 */
	public int getWriters() {
		return this.writers.get();
	}

	/**
	 * {@inheritDoc}
	 */
	public void popReader(Thread target) {
		// Every level lock is woken, because the target may be waiting on any of them. The flag is
		// checked only in the two timed level reads.
		this.popTragets.put(target, target);

		for (int i = 0; i < this.levelsLock.length; i++) {
			synchronized (this.levelsLock[i]) {
				this.levelsLock[i].notifyAll();
			}// end sync
		}// end for
	}
}
