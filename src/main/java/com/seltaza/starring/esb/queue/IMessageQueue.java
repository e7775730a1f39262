/*
 * Contract for a message queue whose items carry an id and a level, with timed puts and gets plus
 * size and thread counters.
 */
package com.seltaza.starring.esb.queue;

public interface IMessageQueue<E> {
	boolean putItem(String msgId, int level, long timeout, E obj);

	E getItem(String msgId, long timeout);

	E getItem(long timeout);

	E getItem(int level, long timeout);

	int getSize();

	int getSize(int level);

	int getMax();

	int getMaxLevel();

	boolean clear();

	boolean init();

	boolean isAvailable();
	
	int getPorcStatus();
	
	int getReaders();

	int getWriters();

	void popReader(Thread target);
}
