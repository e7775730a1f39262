/*
 * Keeps a concurrent registry of named MessageGroup objects. The constructor loads the maximum
 * message count from the parameter pool, and each group created later uses that count for all
 * three of its size arguments. removeGroup drops a group only when its request, session and
 * response counts are all zero, or when ignore is set.
 */
package com.seltaza.starring.esb.queue.support;

import com.seltaza.starring.esb.queue.IMessageManager;
import com.seltaza.starring.esb.queue.MessageGroup;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.PoolOperate;

import java.util.concurrent.ConcurrentHashMap;

public class MessageManager implements IMessageManager{

	/**
	 * Static, so each new MessageManager overwrites the value used by every instance.
	 */
	public static int QUEUE_MAXSIZE = 0;
	
	private ConcurrentHashMap<String, MessageGroup> msgMap = null;

	public MessageManager() {

		QUEUE_MAXSIZE = PoolOperate.getParmPool().getEsadmin().getMaxMessage();
		msgMap = new ConcurrentHashMap<String, MessageGroup>();
	}

	@Override
	public void addGroup(String name) 
	{
		if (null == name || name.isEmpty()) 
		{
			throw new BaseException("10001", new Object[]{ "name" });
		}

		MessageGroup msgGroup = new MessageGroup(name, QUEUE_MAXSIZE, QUEUE_MAXSIZE, QUEUE_MAXSIZE);
		// putIfAbsent makes the duplicate check and the insert one atomic step, so two concurrent
		// adds of a name cannot both succeed.
		if (null != msgMap.putIfAbsent(name, msgGroup)) 
		{
			throw new BaseException("10000",new Object[]{"The name is already exist!"});
		}
	}

	@Override
	public MessageGroup getMsgGroup(String name) {
		return msgMap.get(name);
	}

	@Override
	public void removeGroup(String name, boolean ignore) throws Exception {

		MessageGroup msgGroup = msgMap.get(name);
		if (null == msgGroup) {
			return;
		}
		if (ignore
				|| (0 == msgGroup.getRequestCount() && 0 == msgGroup.getSessionCount() && 0 == msgGroup.getResponseCount())) {
			msgGroup.clear();
			msgMap.remove(name);
		} else {
			throw new Exception("The queue is not empty!");
		}
	}
}
