/*
 * Contract for adding, removing and looking up message groups by name.
 */
package com.seltaza.starring.esb.queue;

public interface IMessageManager {
	void addGroup(String groupName) throws Exception;

	void removeGroup(String groupName, boolean clearMsgGroup) throws Exception;

	MessageGroup getMsgGroup(String groupName);
}
