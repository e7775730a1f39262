/*
 * Background loop that, every scan interval, checks whether the calendar date has changed and then
 * writes buffered output through BaseLog. The first pass only records the date; on a change stdout
 * and stderr are each reset and redirected again, custom logs are restored, and a greeting line is
 * printed. stop clears flag and wakes the wait under the shared lock.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;

/**
 * <p>Title: LogManager</p>
 * <p>Description: 开启线程监听日志日期和修改System.out,重新定向</p>
 */
public class LogManager implements Runnable {

	private boolean flag = true;
	private String lastDate = "";
	private final Object object = new Object();

	@Override
	public void run() {
		flag = true;
		System.out.println(SysDef.LINE_SP + "-------------------- 日志重定向监听线程启动成功 --------------------" + SysDef.LINE_SP);
		// 此处修改线程名称
		Thread.currentThread().setName("StarringLog is : " + Thread.currentThread().getId());
		
		// 监控时间从参数池读取
		ParmPool parmPool = PoolOperate.getCurrVerParmPool();
		ESAdmin esAdmin = parmPool.getEsadmin();
		long sleepTime = esAdmin.getScanTime() * 1000;
		while (flag) {
			synchronized (object) {
				try {
					object.wait(sleepTime);
					if (!flag) {
						System.out.println("-------------------- 停止日志日期监控线程 --------------------");
						break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			//判断日志是否跨天(日志，错误，输出，自定义)
			if (StringTool.isNullOrEmpty(lastDate)) {
				lastDate = DateTool.formatCurrentDate("yyyy-MM-dd");
			} else {
				String nowDate = DateTool.formatCurrentDate("yyyy-MM-dd");
				if (!lastDate.equals(nowDate)) {
					lastDate = nowDate;
					// Each stream is reset before it is duplicated again, stdout first.
					BaseLog.resetStd(StdStream.STDOUT);
					BaseLog.dupStdout();
					BaseLog.resetStd(StdStream.STDERR);
					BaseLog.dupStderr();
					// 恢复自定义日志
					BaseLog.restoreExplogTab();
					System.out.println("------hello new day（" + nowDate + "）!-------");
				}
			}
			//设置输出定时写入文件
			try {
				// Runs on every pass, date change or not; a failure is printed to BaseLog's error
				// stream and the loop continues.
				new BaseLog().writeLogToFile();
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
	}

	public void stop() {
		synchronized (object) {
			flag = false;
			object.notify();
		}
	}
}
