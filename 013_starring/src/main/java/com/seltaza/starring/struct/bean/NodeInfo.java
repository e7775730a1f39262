package com.seltaza.starring.struct.bean;

import java.io.Serializable;

/**
 * 控制台展示的节点运行信息。
 */
public class NodeInfo implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 节点名
	 */
	private String nodeName;
	/**
	 * 当前服务
	 */
	private String currentService;
	/**
	 * 发送字节数
	 */
	private long sendBytes;
	/**
	 * 接收字节数
	 */
	private long receiveBytes;
	/**
	 * 完成笔数
	 */
	private int doneNum;
	/**
	 * 总耗时
	 */
	private long allTime;
	/**
	 * 最大耗时
	 */
	private long maxSecond;
	/**
	 * 最小耗时
	 */
	private long minSecond;
	/**
	 * 成功笔数
	 */
	private int successNum;

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getCurrentService() {
		return currentService;
	}

	public void setCurrentService(String currentService) {
		this.currentService = currentService;
	}

	public long getSendBytes() {
		return sendBytes;
	}

	public void setSendBytes(long sendBytes) {
		this.sendBytes = sendBytes;
	}

	public long getReceiveBytes() {
		return receiveBytes;
	}

	public void setReceiveBytes(long receiveBytes) {
		this.receiveBytes = receiveBytes;
	}

	public int getDoneNum() {
		return doneNum;
	}

	public void setDoneNum(int doneNum) {
		this.doneNum = doneNum;
	}

	public long getAllTime() {
		return allTime;
	}

	public void setAllTime(long allTime) {
		this.allTime = allTime;
	}

	public long getMaxSecond() {
		return maxSecond;
	}

	public void setMaxSecond(long maxSecond) {
		this.maxSecond = maxSecond;
	}

	public long getMinSecond() {
		return minSecond;
	}

	public void setMinSecond(long minSecond) {
		this.minSecond = minSecond;
	}

	public int getSuccessNum() {
		return successNum;
	}

	public void setSuccessNum(int successNum) {
		this.successNum = successNum;
	}

}
