/*
 * Two thread helpers that turn `InterruptedException` back into the interrupt flag, so callers can
 * still detect the interruption.
 */
package com.seltaza.starring.util;

/**
 * 线程等待
 */
public class SystemWait {

	/**
	 * 当前线程等待 millis 毫秒；被中断时提前返回并保留中断标志
	 */
	public void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 依次中断各线程并等待其结束，跳过null；被中断时保留中断标志并继续处理后面的线程
	 */
	public static void interruptAndJoin(Thread... threads) {
		for (Thread t : threads) {
			if (t != null) {
				t.interrupt();
				try {
					// `join` has no timeout, so the call waits as long as each thread takes to
					// end.
					t.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
		}
	}
}
