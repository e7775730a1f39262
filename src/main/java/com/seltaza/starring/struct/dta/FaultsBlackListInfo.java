/*
 * Tracks failure state for one service identity ID: the in-flight count, consecutive failures and
 * recent results. It holds no logic, and every change comes through the setters or through the
 * queue returned by getLastThreeTranState.
 */
package com.seltaza.starring.struct.dta;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 服务身份 ID 的故障黑名单信息。
 * count 为在途请求数，num 为连续失败次数，lastThreeTranState 保存最近三次结果（1 失败，0 成功）。
 */
public class FaultsBlackListInfo implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 服务身份 ID
	 */
	private String id;
	/**
	 * 源 DTA 名称
	 */
	private String srcDtaName;
	/**
	 * 在途请求数
	 */
	private int count;
	/**
	 * 连续失败次数
	 */
	private int num;
	/**
	 * 最近三次交易结果
	 */
	private Queue<Integer> lastThreeTranState = new LinkedList<Integer>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSrcDtaName() {
		return srcDtaName;
	}

	public void setSrcDtaName(String srcDtaName) {
		this.srcDtaName = srcDtaName;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	/**
	 * Returns the live queue, not a copy, so offers and polls by a caller change this object. The
	 * queue itself has no size limit.
	 */
	public Queue<Integer> getLastThreeTranState() {
		return lastThreeTranState;
	}

	public void setLastThreeTranState(Queue<Integer> lastThreeTranState) {
		this.lastThreeTranState = lastThreeTranState;
	}

}
