/*
 * Reports one connection queue's name, type, status, thread count, and pending message count
 * against its limit. The fields are public, so they can be written directly without the setters.
 * The type and status codes follow the field comments but are not checked, and queueStatus is not
 * derived from messageNum and maxMessageNum here.
 */
package com.seltaza.starring.struct.bean;

/**
 * 连接队列信息
 *
 */
public class QueueInfo {
	/**
	 * 连接队列名
	 */
	public String queueName;
	/**
	 * 队列类型：
	 *    1：连接接收队列
	 *    2：数据接收队列
	 */
	public int queueType;
	/**
	 * 队列状态：
	 *    1：正常
	 *    2.满
	 */
	public int queueStatus;
	/**
	 * 线程数量
	 */
	public int threadNum;
	/**
	 * 队列中待上送数据条数
	 */
	public int messageNum;
	/**
	 * 队列中待上送数据条数满上限情况值
	 */
	public int maxMessageNum;
	public String getQueueName() {
		return queueName;
	}
	public void setQueueName(String queueName) {
		this.queueName = queueName;
	}
	public int getQueueType() {
		return queueType;
	}
	public void setQueueType(int queueType) {
		this.queueType = queueType;
	}
	public int getQueueStatus() {
		return queueStatus;
	}
	public void setQueueStatus(int queueStatus) {
		this.queueStatus = queueStatus;
	}
	public int getThreadNum() {
		return threadNum;
	}
	public void setThreadNum(int threadNum) {
		this.threadNum = threadNum;
	}
	public int getMessageNum() {
		return messageNum;
	}
	public void setMessageNum(int messageNum) {
		this.messageNum = messageNum;
	}
	public int getMaxMessageNum() {
		return maxMessageNum;
	}
	public void setMaxMessageNum(int maxMessageNum) {
		this.maxMessageNum = maxMessageNum;
	}
}
