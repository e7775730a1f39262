package com.seltaza.starring.esb.queue;

/**
 * List of items for one queue level. push returns the node so the caller can later unlink it
 * directly.
 */
public interface ILinkedObject<E>{

	/**
	 * 获取LinkedObject中所有Item的数量
	 * @return
	 */
	int getSize();
	
	/**
	 * Link链表是否为空
	 * @return
	 */
	boolean isEmpty();
	
	/**
	 * 压入一个对象到链尾
	 * @param obj
	 * @return
	 */
	LinkedItem<E> push(E obj);
	
	/**
	 * 返回链首对象并从链中移除
	 * @return
	 */
	E poll();

	/**
	 * 返回链首对象
	 * @return
	 */
	E peek();
	
	/**
	 * 删除链首对象
	 */
	void remove();

	/**
	 * 删除指定对象
	 * @param linkedItem
	 */
	void remove(LinkedItem<E> linkedItem);

	/**
	 * 删除链中所有对象
	 */
	void clear();
}
