/*
 * Base link of a filter chain. Each check passes the task on to the next filter and approves it
 * when no filter follows. Subclasses add their own rejection rule and then call the super method
 * so the rest of the chain still runs. setNext returns its argument, so a chain can be built in
 * one expression, such as a.setNext(b).setNext(c), where c follows b and b follows a.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.struct.task.Task;

public class StandardTaskFilter implements ITaskFilter {

	private ITaskFilter next = null;
	
	public StandardTaskFilter() {

	}

	/* (non-Javadoc)
	 * @see com.seltaza.starring.job.ITaskFilter#getNext()
	 */
	@Override
	public ITaskFilter getNext() {
		return next;
	}

	/* (non-Javadoc)
	 * @see com.seltaza.starring.job.ITaskFilter#setNext(com.seltaza.starring.job.ITaskFilter)
	 */
	@Override
	public ITaskFilter setNext(ITaskFilter next) {
		this.next = next;
		return next;
	}

	/* (non-Javadoc)
	 * @see com.seltaza.starring.job.ITaskFilter#check(com.seltaza.starring.struct.task.Task)
	 */
	@Override
	public boolean check(Task task) {
		ITaskFilter next = getNext();
		if(next != null){
			return next.check(task);
		}
		return true;
	}

	@Override
	public boolean checkDataCache(Task task) {
		ITaskFilter next = getNext();
		if(next != null){
			return next.checkDataCache(task);
		}
		return true;
	}

}
