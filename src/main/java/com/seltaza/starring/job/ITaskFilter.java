/*
 * Linked chain of filters; each checks tasks, including data cache tasks.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.struct.task.Task;

public interface ITaskFilter {
	
	public ITaskFilter getNext();
	public ITaskFilter setNext(ITaskFilter next);
	public boolean check(Task task);
	public boolean checkDataCache(Task task);

}
