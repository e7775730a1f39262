/*
 * Keeps, per DTA name, a FIFO queue of idle IComm connections that callers return with putItem and
 * borrow with getItem, waiting up to a timeout. One lazily created singleton holds a concurrent
 * map of queues. Each queue guards its linked nodes with its own lock object, and putItem wakes
 * waiting takers with notifyAll.
 */
package com.seltaza.starring.dta.comm;

import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.log.BaseLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnManager {

	/**
	 * computeIfAbsent creates a queue on the first put, so threads putting for the same new name
	 * share one queue.
	 */
	private Map<String, LinkedList<IComm>> linkList = new ConcurrentHashMap<String, LinkedList<IComm>>();
	public static ConnManager connManager = null;

	private ConnManager() {
	}

	/**
	 * Synchronized so concurrent first calls through this method create only one instance.
	 */
	public static synchronized ConnManager getInstance() {
		if (connManager == null) {
			connManager = new ConnManager();
		}
		return connManager;
	}

	class LinkedList<E> {
		protected LinkedItem<E> head;
		protected LinkedItem<E> tail;
		protected int count;
		protected Object lock = new Object();

		/**
		 * Removes the head node under the lock; with the queue empty it waits out the remaining
		 * time and rechecks. A node holding null is still removed and the call waits the full
		 * timeout again, which with timeout 0 has no limit. Example: timeout 3000, nothing queued,
		 * a put at 1000 ms wakes the wait and its value is returned; with no put, null comes back
		 * after about 3000 ms.
		 */
		protected E getItem(int timeout) {
			synchronized (lock) {
				E e = null;
				long currTime = System.currentTimeMillis();
				do {
					if (head != null) {
						e = head.e;
						if (head == tail) {
							head = null;
							tail = null;
						} else {
							head = head.next;
							head.previous = null;
						}
						if (e == null) {
							try {
								lock.wait(timeout);
							} catch (InterruptedException e1) {
								e1.printStackTrace(BaseLog.getExpOut());
								return null;
							}
						}
					} else {
						// wait for putItem instead of spinning while holding the lock
						long remain = timeout - (System.currentTimeMillis() - currTime);
						// A zero or negative remainder skips the wait, and the loop test then ends
						// the call with null.
						if (remain > 0) {
							try {
								lock.wait(remain);
							} catch (InterruptedException e1) {
								e1.printStackTrace(BaseLog.getExpOut());
								return null;
							}
						}
					}
				} while (e == null
						&& System.currentTimeMillis() - currTime < timeout);
				if (e != null) {
					// count drops only when a non-null value is handed out.
					count--;
				}
				return e;
			}
		}

		/**
		 * Appends at the tail, with the first node serving as both head and tail; notifyAll wakes
		 * every waiting getItem and each one rechecks the head.
		 */
		protected void putItem(E e) {
			synchronized (lock) {
				if (head == null) {
					if (tail == null) {
						tail = new LinkedItem<E>(e);
					}
					head = tail;
				} else {
					LinkedItem<E> item = new LinkedItem<E>(e);
					item.previous = tail;
					tail.next = item;
					tail = item;
				}
				count++;
				lock.notifyAll();
			}
		}

		public int getCount() {
			return count;
		}
	}

	class LinkedItem<E> {
		protected String groupName;
		protected E e;
		protected LinkedItem<E> previous;
		protected LinkedItem<E> next;

		public LinkedItem(E e) {
			this.e = e;
		}
	}

	public void putItem(String dtaName, IComm comm) {
		LinkedList<IComm> linkedList = linkList.computeIfAbsent(dtaName, k -> new LinkedList<IComm>());
		linkedList.putItem(comm);
	}

	public IComm getItem(String dtaName, int timeOut) {
		LinkedList<IComm> linkedList = linkList.get(dtaName);
		// A name never put to has no queue, so the call returns null at once without waiting.
		if (linkedList == null) {
			return null;
		}
		return linkedList.getItem(timeOut);
	}

	public int getCount(String dtaName) {
		LinkedList<IComm> linkedList = linkList.get(dtaName);
		if (linkedList == null) {
			return 0;
		}
		return linkedList.getCount();
	}

	/**
	 * Demo on a String queue: prints 1, then 2 and 3 in put order, then null after about 3000 ms
	 * of waiting, then 1.
	 */
	public static void main(String[] args) {
		ConnManager manager = getInstance();
		ConnManager.LinkedList<String> linkedList = manager.new LinkedList<String>();
		linkedList.putItem("1");
		linkedList.putItem("2");
		String item = linkedList.getItem(3000);
		System.out.println(item);

		linkedList.putItem("3");
		item = linkedList.getItem(3000);
		System.out.println(item);
		item = linkedList.getItem(3000);
		System.out.println(item);

		item = linkedList.getItem(3000);
		System.out.println(item);

		linkedList.putItem("1");

		item = linkedList.getItem(3000);
		System.out.println(item);
	}

	/**
	 * Returns the live map itself, so changes through it reach every caller.
	 */
	public Map<String, LinkedList<IComm>> getLinkList() {
		return linkList;
	}
}
