package com.seltaza.starring.dta.protocol;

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
        // The rejected task runs on its own thread, whose name makes HttpFilter answer it at once
        // with 500; the submitter gets no exception, so it does not close the connection first.
        Thread t = new Thread(r);
        t.setName("rejected request - "+getRejectedNum());
        t.start();
    }
	

}
