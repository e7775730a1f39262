/*
 * Runs SyncInfoManager.synctask in a loop at the scan interval taken from the current parameter
 * pool, then flushes the log to file, until stop is called or the thread is interrupted.
 */
package com.seltaza.starring.comm;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.ESAdmin;

public class SyncThread implements Runnable {

	// 同步信息维护实体
	private static SyncInfoManager syncInfoManager = new SyncInfoManager();
	private boolean flag = true;

	@Override
	public synchronized void run() {
		flag = true;
		Thread.currentThread().setName("SyncThread id is : " + Thread.currentThread().getId());
		System.out.println(SysDef.LINE_SP + "-------------------- 同步信息的自动任务启动成功 --------------------");

		// 调度时间
		int timewaited = 3000;
		while (flag) {
			try {
				ESAdmin esAdmin = PoolOperate.getCurrVerParmPool().getEsadmin();
				// Scan time is in seconds; zero or negative falls back to 3000 ms, and e.g. 5
				// becomes 5000 ms.
				timewaited = esAdmin.getScanTime();
				if (timewaited <= 0)
					timewaited = 3000;
				else
					timewaited = esAdmin.getScanTime() * 1000;

				// 同步各节点信息
				syncInfoManager.synctask(esAdmin);

				// 等待下一次扫描，可被stop()唤醒
				wait(timewaited);
				// wait releases this object's monitor, letting stop set flag and notify to end the
				// wait early; continue then leaves the loop without writing the log.
				if (!flag) {
					continue;
				}
			} catch (InterruptedException e) {
				break;
			} catch (Exception e) {
				// A failed sync still waits the last computed interval before retrying.
				try {
					wait(timewaited);
					if (!flag) {
						continue;
					}
				} catch (InterruptedException e1) {
					break;
				}
			} catch (Throwable e2) {
				try {
					wait(timewaited);
					if (!flag) {
						continue;
					}
				} catch (InterruptedException e3) {
					break;
				}
			}

			try {
				new BaseLog().writeLogToFile();
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
		System.out.println(SysDef.LINE_SP + "-------------------- 同步信息的自动任务已停止 --------------------");
	}

	public synchronized void stop() {
		flag = false;
		notify();
	}
}
