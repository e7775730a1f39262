/*
 * Keeps elements in one doubly linked main chain, optionally also threaded into per-name group
 * chains, and hands them out either by removal (the poll methods) or by round-robin checkout (the
 * getItem methods). A checkout marks an element busy until releaseItem clears it. Every structural
 * change happens while holding one shared monitor, and pushes and releases call notifyAll on it so
 * waiting poll and getItem calls scan again. A grouped element sits in both chains at once, so
 * each removal must unlink it from the main chain, its group chain and the id map, and move any
 * cursor that points at it.
 */
package com.seltaza.starring.dta.queue;

import com.seltaza.starring.util.StringTool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LinkedList<E> {
	/**
	 * Sole monitor for every chain, map, cursor and count change; all waits and notifications also
	 * go through it.
	 */
	private Object lock = new Object();

	/**
	 * Maps the id bytes, turned into a String with the platform default charset, to their element;
	 * only the id-taking push methods add entries, and a repeated id replaces the earlier mapping
	 * while the earlier element stays in the chains.
	 */
	private Map<String, LinkedItem<E>> itemList = new HashMap<String, LinkedItem<E>>();
	/**
	 * A group is created on the first push under its name and is never removed from this map, even
	 * once empty.
	 */
	private Map<String, Group<E>> groupList = new HashMap<String, Group<E>>();
	
	private LinkedItem<E> head;
	private LinkedItem<E> tail;
	/**
	 * Round-robin cursor over the main chain used by getItem(int) and getItemByType; removal
	 * methods check whether it points at the element they take and advance it.
	 */
	private LinkedItem<E> curr;
	/**
	 * Total elements in the main chain; getCount reads it without the lock.
	 */
	private int count;

	/**
	 * Appends an ungrouped element that can later be found, checked out, released or removed by
	 * id.
	 */
	public void push(byte[] id, E object) {
		synchronized (lock) {
			LinkedItem<E> item = null;
			// Empty chain: the new element becomes head, tail and cursor at once.
			if (tail == null) {
				tail = new LinkedItem<E>(object);
				
				itemList.put(new String(id), tail);
				
				head = tail;
				
				curr = head;
			} else {
				item = new LinkedItem<E>(object);

				itemList.put(new String(id), item);
				
				item.previous = tail;
				
				tail.next = item;
				
				tail = item;
			}

			count++;
			lock.notifyAll();
		}

	}
	
	/**
	 * Appends to the main chain and to the end of the named group's chain, registering the id.
	 * Example: pushing ids 1, 2 and 3 into group "123" gives group head 1, group tail 3 and group
	 * count 3, linked through gNext and gPrevious.
	 */
	public void push(byte[] id, String groupName, E object, int type) {
		Group<E> group = null;
		synchronized (lock) {
			if (groupList.containsKey(groupName) == true) {
				group = groupList.get(groupName);
			} else {
				group = new Group<E>();
				groupList.put(groupName, group);
			}
			// A group with no head, whether new or drained, restarts its chain on this element, so
			// its head, tail and cursor all point at it.
			if (group.head == null) {
				if (tail == null) {
					tail = new LinkedItem<E>(object);
					tail.type = type;
					tail.groupName = groupName;
					
					itemList.put(new String(id), tail);
					
					head = tail;
					group.head = head;
					group.tail = tail;
					curr = head;
				} else {
					LinkedItem<E> item = new LinkedItem<E>(object);
					item.type = type;
					item.groupName = groupName;
					
					itemList.put(new String(id), item);
					
					item.previous = tail;
					tail.next = item;
					tail = item;
					
					group.head = tail;
					group.tail = tail;
				}
				group.curr = group.head;
			} else {				
				// The group already has elements: link after the main tail and after the group
				// tail.
				LinkedItem<E> item = new LinkedItem<E>(object);
				item.type = type;
				item.groupName = groupName;
				
				itemList.put(new String(id), item);
				
				item.previous = tail;
				tail.next = item;
				tail = item;
				
				item.gPrevious = group.tail;
				group.tail.gNext = item;
				group.tail = item;
			}

			group.count++;
			count++;
			lock.notifyAll();
		}

	}

	/**
	 * Appends an ungrouped element with no id; it is not in the id map, so releaseItem and the
	 * id-based methods cannot reach it.
	 */
	public void push(E object) {
		synchronized (lock) {
			if (tail == null) {
				tail = new LinkedItem<E>(object);
				
				head = tail;
				
				curr = head;
			} else {
				LinkedItem<E> item = new LinkedItem<E>(object);

				item.previous = tail;
				
				tail.next = item;
				
				tail = item;
			}

			count++;
			lock.notifyAll();
		}

	}

	/**
	 * Same as the id-taking grouped push but with no id map entry, so releaseItem cannot clear its
	 * checkout; it also prints the group name to standard output.
	 */
	public void push(String groupName, E object, int type) {
		System.out.println("push "+groupName);
		Group<E> group = null;
		synchronized (lock) {
			if (groupList.containsKey(groupName) == true) {
				group = groupList.get(groupName);
			} else {
				group = new Group<E>();
				groupList.put(groupName, group);
			}
			if (group.head == null) {
				if (tail == null) {
					tail = new LinkedItem<E>(object);
					tail.type = type;
					tail.groupName = groupName;
					
					head = tail;
					
					curr = head;
				} else {
					LinkedItem<E> item = new LinkedItem<E>(object);
					item.type = type;
					
					item.previous = tail;
					
					item.groupName = groupName;
					tail.next = item;
					tail = item;
				}
				
				group.head = tail;
				group.tail = tail;
				group.curr = group.head;
				
			} else {
				LinkedItem<E> item = new LinkedItem<E>(object);
				item.type = type;
				item.groupName = groupName;
				
				item.previous = tail;
				tail.next = item;
				tail = item;
				
				item.gPrevious = group.tail;
				group.tail.gNext = item;
				group.tail = item;
			}

			count++;
			group.count++;
			lock.notifyAll();
		}

	}

	/**
	 * Removes and returns the main chain's head and takes it out of its group chain too. It waits
	 * on the monitor only while nothing was taken and count is positive, so with count 0 it
	 * returns null at once; it gives up once more than timeout ms have passed since the call.
	 * Checked-out elements are removed like any other.
	 */
	public E poll(int timeout) {
		long currTime = System.currentTimeMillis();
		LinkedItem<E> item = null;

		E object = null;
		do {
			synchronized (lock) {
				item = null;
				if (head == null) {
					object = null;
				} else if (head == tail) {
					item = head;
					head = null;
					tail = null;
					curr = null;
					object = item.e;
				} else {
					item = head;
					head = head.next;
					object = item.e;
				}
				
				//清理被删除的item组数据
				if(item != null && StringTool.isNullOrEmpty(item.groupName) == false){
					// A single-element group is emptied; otherwise the item is unlinked from its
					// gPrevious and gNext neighbours and the group cursor moves past it, wrapping
					// to the group head when it was the group tail.
					Group<E> group = groupList.get(item.groupName);
					if(group.head == group.tail){
						item = group.head;
						group.head = null;
						group.tail = null;
						group.curr = null;
						group.count--;
						object = item.e;
					}else{
						if(item == group.head){
							group.head = item.gNext;
							group.head.gPrevious = null;
						}else
							item.gPrevious.gNext = item.gNext;
						
						if(item == group.tail){
							group.tail = item.gPrevious;
							group.tail.gNext = null;
						}else{
							item.gNext.gPrevious = item.gPrevious;
						}
						
						if(item == group.curr){
							if(item == group.tail)
								group.curr = group.head;
							else
								group.curr = group.curr.gNext;
						}	
						
						group.count--;
						object = item.e;
					}
				}
				
				// lock.wait releases the monitor so pushes can proceed; with timeout 0 it waits
				// until notified.
				if (object == null && count > 0) {
					try {
						lock.wait(timeout);
						if (System.currentTimeMillis() - currTime > timeout) {
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

				// Moves the main cursor off the removed item so a later round-robin checkout does
				// not land on it.
				if (item != null && curr == item) {
					if (item == tail) {
						curr = head;
					} else {
						curr = curr.next;
					}
				}
				
				if (object != null) {
					// The map is keyed by id, so the entry is found by scanning its values;
					// elements pushed without an id have none.
					if(itemList.containsValue(item)){
						itemList.values().remove(item);
					}

				}
			}
		} while (object == null && count > 0);

		// The total count is lowered only after the loop, in a second hold of the monitor.
		synchronized (lock) {
			if (object != null) {
				count--;
			}
		}

		return object;
	}

	/**
	 * Removes and returns the head of the named group's chain, unlinking it from the main chain as
	 * well. An unknown group, or one whose count is 0, gives null with no wait; otherwise it waits
	 * up to timeout ms for a push into the group. The group is looked up before the monitor is
	 * taken.
	 */
	public E poll(String groupName, int timeout) {
		long currTime = System.currentTimeMillis();
		LinkedItem<E> item = null;

		E object = null;
		Group<E> group = groupList.get(groupName);
		do {
			synchronized (lock) {
				item = null;
				if (group != null) {

					if (group.head == null) {
						object = null;
					} else if (group.head == group.tail) {
						item = group.head;
						group.head = null;
						group.tail = null;
						group.curr = null;
						// 解除对组的引用
					} else {
						item = group.head;
						group.head = group.head.gNext;
						// 解除对组的引用
					}
					
					if(item == group.curr){
						if(item == group.tail)
							group.curr = group.head;
						else
							group.curr = group.curr.gNext;
					}
					
					// Unlinks the item from the main chain, patching head, tail or its two
					// neighbours.
					if(item == head && item == tail){
						head = null;
						tail = null;
						curr = null;
					}else{
						if(item == head){
							head = head.next;
							head.previous = null;
						} else if(item != null)
							item.previous.next = item.next;
						
						if(item == tail && item != null){
							tail = item.previous;
							item.previous.next = null;
						} else if(item != null)
							item.next.previous = item.previous;
					}
				}
				
				if (item != null && curr == item) {
					if (item == tail) {
						curr = head;
					} else {
						curr = curr.next;
					}
				}

				if(item != null){
					group.count--;
					object = item.e;
				}
				
				// The wait happens only while the group still reports elements, so a drained group
				// ends the loop.
				if (object == null && group != null && group.count > 0) {
					try {
						lock.wait(timeout);
						if (System.currentTimeMillis() - currTime > timeout) {
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				if (object != null) {
					if(itemList.containsValue(item)){
						itemList.values().remove(item);
					}

				}
			}
		} while (object == null && group != null && group.count > 0);


		synchronized (lock) {
			if (object != null)
				count--;
		}

		return object;
	}
	
	/**
	 * Checks out the group's next free element in round-robin order from the group cursor and
	 * marks it busy, so no other getItem returns it until releaseItem. The cursor advances on
	 * every step and wraps from the group tail to the group head. Returns null for an unknown or
	 * empty group, after a timeout, or on interrupt, which is flagged again on the thread.
	 */
	public E getItem(String groupName, int timeout) {
		long currTime = System.currentTimeMillis();

		E object = null;
		LinkedItem<E> item = null;
		Group<E> group = groupList.get(groupName);
		
		synchronized (lock) {
			if(group == null)
				return null;
			int currCount = 0;
			do {
				if (group != null) {
					
					if(group.curr == null) {
						object = null;
						break;
					}
					
					if (group.curr == group.tail) {
						item = group.curr;
						if (item.state == false) {
							object = item.e;
						} else {// 被引用对象无效
							item = null;
						}
						group.curr = group.head;
					} else {
						item = group.curr;
						if (item.state == false) {
							object = item.e;
						} else {// 被引用对象无效
							item = null;
						}
						group.curr = group.curr.gNext;
					}
				}
				// currCount is compared before it increments, so the wait starts on the count+1-th
				// step. Example: a group of 3 that is all checked out visits 3 busy elements, then
				// on the fourth step with currCount 3 waits; a release or push wakes it and the
				// step count restarts at 0.
				if (currCount++ == group.count) {
					
					if (object == null ) {
						try {
							lock.wait(timeout);
							// Timeout 0 means wait with no limit, since the elapsed-time check is
							// skipped.
							if (timeout != 0
									&& System.currentTimeMillis() - currTime >= timeout) {
								break;
							}
							currCount = 0;
						} catch (InterruptedException e) {
							e.printStackTrace();
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			} while (item == null || item.state);
			
			// Marks the chosen element busy; it stays in both chains.
			if (item != null && object != null)
				item.state = true;
			
			// A null cursor is only reported: the call stack is printed to standard output and the
			// method still returns normally.
			if(group.curr == null){
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				new Exception().printStackTrace(new PrintStream(os));
				System.out.println(new String(os.toByteArray()));
			}
			
			if(curr == null){
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				new Exception().printStackTrace(new PrintStream(os));
				System.out.println(new String(os.toByteArray()));
			}
		}

		return object;
	}
	
	/**
	 * Checks out the next free element of the given type, scanning the main chain round-robin from
	 * the main cursor and waiting when a full pass plus one step finds none. Elements of other
	 * types are skipped but still advance the cursor. Timeout 0 waits with no limit.
	 */
	public E getItemByType(int type, int timeout) {
		long currTime = System.currentTimeMillis();

		E object = null;
		LinkedItem<E> item = null;

		synchronized (lock) {
			int currCount = 0;
			do {
				// With an empty chain item stays null, so when count is 0 the first step already
				// reaches the wait.
				if (head == null) {
					object = null;
				} else if (curr == tail) {
					item = curr;
					if (item.state == false && item.type == type) {
						object = item.e;
					} else {// 被引用对象无效
						item = null;
					}
					curr = head;
				} else {
					item = curr;
					if (item.state == false && item.type == type) {
						object = item.e;
					} else {// 被引用对象无效
						item = null;
					}
					curr = curr.next;
				}
				if (currCount++ == count) {
					if (object == null ) {
						try {
							lock.wait(timeout);
							if (timeout != 0
									&& (System.currentTimeMillis() - currTime) >= timeout) {
								break;
							}
							currCount = 0;
						} catch (InterruptedException e) {
							e.printStackTrace();
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			} while (item == null || item.state);
			
			if(item != null && StringTool.isNullOrEmpty(item.groupName) == false){
				Group<E> group = groupList.get(item.groupName);
				if(group.curr == null){
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					new Exception().printStackTrace(new PrintStream(os));
					System.out.println(new String(os.toByteArray()));
				}
			}
			
			if(curr == null){
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				new Exception().printStackTrace(new PrintStream(os));
				System.out.println(new String(os.toByteArray()));
			}
			          
			if (item != null && object != null)
				item.state = true;
		}
		
		return object;
	}
	
	/**
	 * Like getItemByType without the type match: returns the main chain's next free element in
	 * round-robin order and marks it busy.
	 */
	public E getItem(int timeout) {
		long currTime = System.currentTimeMillis();

		E object = null;
		LinkedItem<E> item = null;

		synchronized (lock) {
			int currCount = 0;
			do {
				if (head == null) {
					object = null;
				} else if (curr == tail && curr != null) {
					item = curr;
					if (item.state == false) {
						object = item.e;
					} else {// 被引用对象无效
						item = null;
					}
					curr = head;
				}else if (curr != null) {
					item = curr;
					if (item.state == false) {
						object = item.e;
					} else {// 被引用对象无效
						item = null;
					}
					curr = curr.next;
				}
				if (currCount++ == count) {
					if (object == null ) {
						try {
							lock.wait(timeout);
							if (timeout != 0
									&& (System.currentTimeMillis() - currTime) >= timeout) {
								break;
							}
							currCount = 0;
						} catch (InterruptedException e) {
							e.printStackTrace();
							Thread.currentThread().interrupt();
							break;
						}
					}
				}
			} while (item == null || item.state);
			// Same stack-trace report as the other checkout methods when a cursor is null.
			if(item != null && StringTool.isNullOrEmpty(item.groupName) == false){
				Group<E> group = groupList.get(item.groupName);
				if(group.curr == null){
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					new Exception().printStackTrace(new PrintStream(os));
					System.out.println(new String(os.toByteArray()));
				}
			}
			if(curr == null){
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				new Exception().printStackTrace(new PrintStream(os));
				System.out.println(new String(os.toByteArray()));
			}
			          
			if (item != null && object != null)
				item.state = true;
		}
		
		return object;
	}
	
	/**
	 * Checks out the element registered under id, waiting with no time limit while another
	 * checkout holds it. Returns null when the id is not registered or the thread is interrupted;
	 * the map is read again after each wake, so an element removed meanwhile also yields null.
	 */
	public E getItem(byte[] id) {

		E object = null;
		LinkedItem<E> item = null;
		
		synchronized (lock) {
			do {				
				item = itemList.get(new String(id));
				if (item != null && item.state == true) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						Thread.currentThread().interrupt();
						return null;
					}
				}
			} while (item != null && item.state == true);
			
			if (item != null) {
				item.state = true;
				object = item.e;
			}
		}

		return object;
	}
	
	/**
	 * Removes the element registered under id from the main chain, its group chain and the id map,
	 * and returns it. If the id is not registered and count is positive, it waits on the monitor
	 * for up to timeout ms and retries; timeout 0 waits until notified.
	 */
	public E poll(byte[] id, int timeout) {
		long currTime = System.currentTimeMillis();

		E object = null;
		// The id is looked up and removed from the map before the loop, and again on each round
		// while it is not found. Removal ignores state, so an element that is checked out can
		// still be taken.
		LinkedItem<E> item = itemList.remove(new String(id));
		do {
			synchronized (lock) {
				if (item == null)
					item = itemList.remove(new String(id));
				if (item != null) {
					if (item == head && item == tail) {
						head = null;
						tail = null;
						curr = null;
					} else {
						if (item == head) {
							head = head.next;
							head.previous = null;
						} else
							item.previous.next = item.next;

						if (item == tail) {
							tail = item.previous;
							tail.next = null;
						} else
							item.next.previous = item.previous;
						
						if (curr == item) {
							if (item == tail) {
								curr = head;
							} else {
								curr = curr.next;
							}
						}
						
					}
					
					// Grouped elements are also unlinked from their group chain and the group
					// count is lowered.
					if(StringTool.isNullOrEmpty(item.groupName) == false){
						Group<E> group = groupList.get(item.groupName);
						if (item == group.head && item == group.tail) {
							group.head = null;
							group.tail = null;
							group.curr = null;
						} else {
							if (item == group.head) {
								group.head = item.gNext;
								group.head.gPrevious = null;
							} else
								item.gPrevious.gNext = item.gNext;
							
							if (item == group.tail) {
								group.tail = item.gPrevious;
								group.tail.gNext = null;
							} else
								item.gNext.gPrevious = item.gPrevious;
							
							
							if (group.curr == item) {
								if (group.curr == group.tail) {
									group.curr = group.head;
								} else {
									group.curr = group.curr.gNext;
								}
							}
						}
						group.count--;
					}
					
					object = item.e;
					
				}

				if (object == null && count > 0 ) {
					try {
						lock.wait(timeout);
						if (timeout != 0
								&& System.currentTimeMillis() - currTime > timeout) {
							break;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

				}

				if (object != null ) {
					if(itemList.containsValue(item)){
						itemList.values().remove(item);
					}

				}
			}
		} while (object == null && count > 0);

		// As in poll, the total count drops only after the loop.
		synchronized (lock) {
			if (object != null)
				count--;
		}

		return object;
	}

	/**
	 * Removes every element of the named group, head first, and returns their values in group
	 * order, never waiting. Each element is taken under its own hold of the monitor, so other
	 * threads can act between steps; an unknown or empty group gives an empty list.
	 */
	public List<E> pollAll(String groupName) {
		List<E> list = new ArrayList<E>();
		
		E object = null;
		LinkedItem<E> item = null;
		Group<E> group = groupList.get(groupName);
		do {
			synchronized (lock) {
				item = null;
				if (group != null) {

					if (group.head == null) {
						object = null;
					} else if (group.head == group.tail) {
						item = group.head;
						group.head = null;
						group.tail = null;
						group.curr = null;
						group.count--;
						// 解除对组的引用
						object = item.e;
					} else {
						item = group.head;
						group.head = group.head.gNext;
						group.count--;
						// 解除对组的引用
						object = item.e;
					}
					
					if(item != null){
						if(item == head && head == tail){
							head = null;
							tail = null;
							curr = null;
						}else{
							if(head == item)
								head = head.next;
							else
								item.previous.next = item.next;
							
							if(item == tail){
								item.previous.next = null;
								tail = item.previous;
							}else{
								item.next.previous = item.previous;
							}

							if (item != null && curr == item) {
								if (item == tail) {
									curr = head;
								} else {
									curr = curr.next;
								}
							}
						}
					}
				}
				
				
				if (object != null) {
					list.add(object);
					
					if(itemList.containsValue(item)){
						itemList.values().remove(item);
					}
					
					// Unlike the poll methods, the total count is lowered inside the same hold of
					// the monitor.
					count--;
				}
			}
		} while (object != null && group.count > 0);
		
		return list;
	}

	/**
	 * Clears the busy mark of the element mapped to id, which must equal the String the id bytes
	 * produced at push time, and wakes all waiters so pending checkouts scan again. An unknown id
	 * still notifies.
	 */
	public void releaseItem(String id) {
		
		synchronized (lock) {
			LinkedItem<E> item = itemList.get(id);
			if(item != null)
				item.state = false;
			lock.notifyAll();
		}
	}

	/**
	 * Returns 0 for a group that was never pushed into.
	 */
	public int getGroupLinkCount(String groupName) {
		synchronized (lock) {
			if(groupList.get(groupName) == null)
				return 0;
			return groupList.get(groupName).count;
		}
	}
	
	public int getCount(){
		return count;
	}

	/**
	 * Copies the group's values by walking gNext from the group head, checked-out ones included,
	 * without taking the monitor; an unknown group gives an empty list.
	 */
	public List<E> getLinkByGroupName(String groupName){
		List<E> list = new ArrayList<E>();
		Group<E> group = groupList.get(groupName);
		if(group != null){
			LinkedItem<E> link = group.head;
			while(link != null){
				list.add(link.e);
				link = link.gNext;
			}
		}
		return list;
	}
	
	/**
	 * Demo: one ungrouped map, then three maps in group "123" with ids 1 to 3 and types 0, 1, 0;
	 * the id poll removes the map with id 1, leaving two in the group.
	 */
	public static void main(String[] args) {
		LinkedList<Map<String, Object>> queue = new LinkedList<Map<String, Object>>();
		
		Map<String, Object> map1 = new HashMap<String, Object>();
		map1.put("1", 1);
		
		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("2", 2);
		
		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("3", 3);
		
		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("4", 4);
		
		queue.push(map4);
		
		queue.push("1".getBytes(), "123", map1, 0);
		queue.push("2".getBytes(), "123", map2, 1);
		queue.push("3".getBytes(), "123", map3, 0);
		

		queue.poll("1".getBytes(), 1);
		
		int i = 5;
		// Each of the five rounds checks out the next free main element with a 1 ms limit, removes
		// the group head and prints the group count, which reads 1 and then 0; later group polls
		// return null at once since the count is 0.
		while (i-->0) {
			Map<String, Object> map = queue.getItem(1);
			System.out.println(map);
			
			 map = queue.poll("123",0);
			System.out.println(map);
			
			System.out.println(queue.getGroupLinkCount("123"));
		}
	}
}
