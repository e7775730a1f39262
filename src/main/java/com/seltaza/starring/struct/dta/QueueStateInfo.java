/*
 * Snapshot of one DTA queue: its name, kind, message and thread counts, a state code and the
 * message count at each of five priority levels. All values are plain ints set by whoever builds
 * the snapshot, and nothing here keeps them consistent with each other.
 */
package com.seltaza.starring.struct.dta;

import java.io.Serializable;

/**
 * DTA 队列状态信息：请求、返回或接出队列的名称、类型、消息数、线程数及各优先级消息数。
 */
public class QueueStateInfo implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 队列名称
	 */
	private String queueName;
	/**
	 * 队列类型 1:请求 2:返回 3:接出
	 */
	private int queueType;
	/**
	 * 消息数
	 */
	private int messageNum;
	/**
	 * 线程数
	 */
	private int threadNum;
	/**
	 * 状态
	 */
	private int state;
	/**
	 * 优先级 1 消息数
	 */
	private int prio1;
	/**
	 * 优先级 2 消息数
	 */
	private int prio2;
	/**
	 * 优先级 3 消息数
	 */
	private int prio3;
	/**
	 * 优先级 4 消息数
	 */
	private int prio4;
	/**
	 * 优先级 5 消息数
	 */
	private int prio5;

	public String getQueueName() {
		return queueName;
	}

	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}

	/**
	 * A queueType outside 1 to 3 is stored as given, since nothing checks the range.
	 */
	public int getQueueType() {
		return queueType;
	}

	public void setQueueType(int queueType) {
		this.queueType = queueType;
	}

	/**
	 * messageNum is not tied to the sum of prio1 to prio5. Each value is set on its own.
	 */
	public int getMessageNum() {
		return messageNum;
	}

	public void setMessageNum(int messageNum) {
		this.messageNum = messageNum;
	}

	public int getThreadNum() {
		return threadNum;
	}

	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}

	/**
	 * No state codes are defined in this class, and the int is stored as given.
	 */
	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getPrio1() {
		return prio1;
	}

	public void setPrio1(int prio1) {
		this.prio1 = prio1;
	}

	public int getPrio2() {
		return prio2;
	}

	public void setPrio2(int prio2) {
		this.prio2 = prio2;
	}

	public int getPrio3() {
		return prio3;
	}

	public void setPrio3(int prio3) {
		this.prio3 = prio3;
	}

	public int getPrio4() {
		return prio4;
	}

	public void setPrio4(int prio4) {
		this.prio4 = prio4;
	}

	public int getPrio5() {
		return prio5;
	}

	public void setPrio5(int prio5) {
		this.prio5 = prio5;
	}

}
