package com.seltaza.starring.dta.protocol;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class StarringHttpRejectedExecutionHandler implements RejectedExecutionHandler{
	private Long rejectedNum = 0L;

	/**
	 * Every call increments the counter, so reading it also advances it.
	 */
	public synchronized Long getRejectedNum() {
		try {
			rejectedNum ++;
		} catch (Exception e) {
			rejectedNum = 0L;
		}
		return rejectedNum;
	}

	@Override
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor){
        // The rejected task still runs on its own thread, yet the submitter also receives the
        // exception.
        Thread t = new Thread(r);
        t.setName("rejected request - "+getRejectedNum());
        t.start();
        throw new RejectedExecutionException("Task " + r.toString() + " rejected from " + executor.toString());
    }
	

}
