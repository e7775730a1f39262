/*
 * Stops cancelled tasks in check and lets every other task on to the rest of the chain.
 * checkDataCache is inherited unchanged.
 */
package com.seltaza.starring.job;

import com.seltaza.starring.struct.task.Task;

/**
 * 根据任务的定义状态进行过滤
 */
public class StatusTaskFilter extends StandardTaskFilter {

	public StatusTaskFilter() {

	}

	/**
	 * 如果任务是注销的任务，则不通过
	 */
	@Override
	public boolean check(Task task) {
		if(task.isCancel()){
			return false;
		}
		return super.check(task);
	}

	
}
