/*
 * Keeps a static list of exit tasks and adds one JVM shutdown hook, on the first registration
 * only. At shutdown the hook runs every registered task in the order the tasks were added.
 */
package com.seltaza.starring.exit;

import com.seltaza.starring.exception.BaseException;

import java.util.ArrayList;

public class StarringExit {
	private static ArrayList<AtExit> lst = new ArrayList<AtExit>();
	/**
	 * Set once the hook has been added, so that later registrations only append to the list.
	 */
	private static boolean isEnable = false;
	/**
	 * 注册退出任务
	 * @param task 系统退出时内部需要做的业务
	 */
	public static synchronized void atExit(AtExit task) throws BaseException {
		if (null == task) {
			throw new BaseException("10001", new Object[]{"task"});
		}
		/*
		 * 加入内部链表
		 */
		lst.add(task);
		/*
		 * 如果没有添加钩子，则添加
		 */
		if (!isEnable) {
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					runTask();		
				}
			});
			isEnable = true;
		}
	}
	/**
	 * Exceptions from each task are swallowed, so a failing task does not stop the tasks after it.
	 */
	private static void runTask() {
		for (int i = 0; null != lst && i < lst.size(); i++) {
			AtExit task = lst.get(i);
			try {
				task.process();
			} catch (Exception e) {
				
			}
		}
	}
	public static void main(String[] args) {
		try {
			atExit(new AtExit() {
				@Override
				public void process() {
					System.out.println("exit task");
				}
			});
			for (int i = 0; i < 5; i++) {
				System.out.print(".");
				try { Thread.sleep(500); } catch (Exception e) {}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
