package com.seltaza.starring.dta.queue;

/**
 * Holds one link group's limits, available count, and item chain.
 */
public class Group<E> {
	/**链路类型最大数量*/
	protected int maxCount;
	/**可用链路数量*/
	protected int count;
	protected LinkedItem<E> head;
	protected LinkedItem<E> tail;
	/**当前链路*/
	protected LinkedItem<E> curr;
}
