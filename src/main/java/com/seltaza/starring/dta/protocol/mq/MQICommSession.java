/*
 * Holds the IBM MQ objects of one communication session: a queue manager with its send and receive
 * queues. It also keeps the connection properties, the queue manager name, the request and
 * response queue names and the pool key, which are the details needed to connect again.
 * isAvailable tells whether the objects it holds can still be used. All other members are plain
 * accessors, with no locking or validation.
 */
package com.seltaza.starring.dta.protocol.mq;

import java.util.Hashtable;

import com.ibm.mq.MQQueue;
import com.ibm.mq.MQQueueManager;
import com.seltaza.starring.dta.protocol.ICommSession;

/**
 * MQ会话：队列管理器、发送及接收队列，以及重连所需的连接属性、队列管理器名、请求和应答队列名
 */
public class MQICommSession extends ICommSession {
	private MQQueueManager qMgr;

	private MQQueue sendQueue;

	private MQQueue recvQueue;

	/** 连接属性(hostname、port、channel、CCSID、transport) */
	@SuppressWarnings("rawtypes")
	private Hashtable prop;

	private String gmgrName;

	private String dtaName;

	/** 连接池中的键(IP+端口) */
	private String key;

	private String reqName;

	private String rspName;

	/**
	 * 队列管理器已连接且打开，并且收发队列都已打开时可用
	 */
	public boolean isAvailable() {
		// Each null check comes before the matching isConnected or isOpen call, so a session that
		// is only partly set up returns false instead of throwing NullPointerException.
		return qMgr != null && qMgr.isConnected() && qMgr.isOpen() && sendQueue != null
				&& sendQueue.isOpen() && recvQueue != null && recvQueue.isOpen();
	}

	public MQQueueManager getqMgr() {
		return qMgr;
	}

	public void setqMgr(MQQueueManager qMgr) {
		this.qMgr = qMgr;
	}

	public MQQueue getSendQueue() {
		return sendQueue;
	}

	public void setSendQueue(MQQueue sendQueue) {
		this.sendQueue = sendQueue;
	}

	public MQQueue getRecvQueue() {
		return recvQueue;
	}

	public void setRecvQueue(MQQueue recvQueue) {
		this.recvQueue = recvQueue;
	}

	@SuppressWarnings("rawtypes")
	public Hashtable getProp() {
		return prop;
	}

	@SuppressWarnings("rawtypes")
	public void setProp(Hashtable prop) {
		this.prop = prop;
	}

	public String getGmgrName() {
		return gmgrName;
	}

	public void setGmgrName(String gmgrName) {
		this.gmgrName = gmgrName;
	}

	public String getDtaName() {
		return dtaName;
	}

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getReqName() {
		return reqName;
	}

	public void setReqName(String reqName) {
		this.reqName = reqName;
	}

	public String getRspName() {
		return rspName;
	}

	public void setRspName(String rspName) {
		this.rspName = rspName;
	}
}
