/*
 * Bundles three named queues of DrqMsgInfo, for requests, sessions and responses, each a
 * five-level LinkedMessageQueue with its own capacity. Requests and responses use the caller's qos
 * as level, while sessions always use level 1. Gets by id pass -1 for requests and sessions, so
 * they return null at once when nothing is registered. Responses by id can wait instead.
 */
package com.seltaza.starring.esb.queue;

import com.seltaza.starring.esb.queue.support.LinkedMessageQueue;
import com.seltaza.starring.struct.dta.DrqMsgInfo;

public class MessageGroup {
	public static final int MESSAGE_LEVELS = 5;

	private String name = null;

	private IMessageQueue<DrqMsgInfo> requestQueue = null;

	private IMessageQueue<DrqMsgInfo> sessionQueue = null;

	private IMessageQueue<DrqMsgInfo> responseQueue = null;

	public MessageGroup(String name, int maxRequest, int maxSession, int maxResponse) {
		// An empty name is refused as well as a null one.
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("name is null");
		}
		this.name = name;
		// In LinkedMessageQueue a max of 0 means puts never wait for space, and a negative max is
		// raised to 0.
		this.requestQueue = new LinkedMessageQueue<DrqMsgInfo>(5, maxRequest);
		this.sessionQueue = new LinkedMessageQueue<DrqMsgInfo>(5, maxSession);
		this.responseQueue = new LinkedMessageQueue<DrqMsgInfo>(5, maxResponse);
	}

	public boolean putRequest(String msgId, short qos, long timeout, DrqMsgInfo request) {
		return this.requestQueue.putItem(msgId, qos, timeout, request);
	}

	/**
	 * qos 0 or 1 takes the oldest item of any level, since every item is also linked into level 1.
	 * A negative qos scans from level 5 down to its absolute value, for example -3 checks 5, 4 and
	 * 3. Any other value reads that single level.
	 */
	public DrqMsgInfo getRequest(short qos, long timeout) {
		return this.requestQueue.getItem(qos, timeout);
	}

	public DrqMsgInfo getRequest(String msgId) {
		return this.requestQueue.getItem(msgId, -1L);
	}

	public boolean putSession(String msgId, long timeout, DrqMsgInfo dataSession) {
		return this.sessionQueue.putItem(msgId, 1, timeout, dataSession);
	}

	public DrqMsgInfo getSession(String msgId) {
		return this.sessionQueue.getItem(msgId, -1L);
	}

	public boolean putResponse(String msgId, short qos, long timeout, DrqMsgInfo response) {
		return this.responseQueue.putItem(msgId, qos, timeout, response);
	}

	public DrqMsgInfo getResponse(String msgId, long timeout) {
		return this.responseQueue.getItem(msgId, timeout);
	}

	public DrqMsgInfo getResponse(int qos, long timeOut) {
		return this.responseQueue.getItem(qos, timeOut);
	}
	
	public DrqMsgInfo getResponse(long timeOut){
		return this.responseQueue.getItem(timeOut);
	}

	public int getRequestCount() {
		return this.requestQueue.getSize();
	}

	public int getRequestCount(short qos) {
		return this.requestQueue.getSize(qos);
	}

	public int getSessionCount() {
		return this.sessionQueue.getSize();
	}

	public int getResponseCount() {
		return this.responseQueue.getSize();
	}

	public void popRequest(Thread target) {
		this.requestQueue.popReader(target);
	}

	public void popResponse(Thread target) {
		this.responseQueue.popReader(target);
	}

	public void popSession(Thread target) {
		this.sessionQueue.popReader(target);
	}

	public void clear() {
		this.requestQueue.clear();
		this.sessionQueue.clear();
		this.responseQueue.clear();
	}
}
