/*
 * Runs as an AtExit step. It switches the current thread to ClassLoaderManager's class loader,
 * then has PoolManager write the runtime pool under SysDef.WORK_DIR.
 */
package com.seltaza.starring.respool;

import com.seltaza.starring.classloader.ClassLoaderManager;
import com.seltaza.starring.exit.AtExit;
import com.seltaza.starring.global.SysDef;

/**
 * 资源池清理处理类
 *
 */
public class PoolExit implements AtExit {

	/* (non-Javadoc)
	 * @see com.seltaza.starring.exit.AtExit#process()
	 */
	public void process() {
		Thread.currentThread().setContextClassLoader(ClassLoaderManager.getClassLoader());
		PoolManager.getInstance().runtimePoolToFile(SysDef.WORK_DIR);
	}
}
