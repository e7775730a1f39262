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
}
