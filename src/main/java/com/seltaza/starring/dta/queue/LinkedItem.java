package com.seltaza.starring.dta.queue;

/**
 * Node for one element, linked both in the whole queue and within its own group, carrying a state
 * flag and a send/receive type.
 */
public class LinkedItem<E> {

	protected String groupName;

	protected E e;
	/**前一条链路*/
	protected LinkedItem<E> previous;
	/**下一条链路*/
	protected LinkedItem<E> next;
	/**同一链路类型前一条链路*/
	protected LinkedItem<E> gPrevious;
	/**同一链路类型下一条链路*/
	protected LinkedItem<E> gNext;
	/**链路状态*/
	protected boolean state;
	
	/** 同id的链路类型，0为发送链路，1为接收链路*/
	protected int type;
	
	public LinkedItem(E e) {
		this.e = e;
	}

}
