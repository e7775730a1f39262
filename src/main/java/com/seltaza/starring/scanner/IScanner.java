/*
 * Contract for a scanner that is configured once through init, and that then exposes its worker
 * thread and an unlock hook to callers.
 */
package com.seltaza.starring.scanner;

import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;

import org.springframework.core.task.TaskExecutor;

public interface IScanner {
	
	public void init(TaskExecutor taskExecutor, AlaParam alaParam,
			String resVer,String parVersion, DtaRunInfo drqScannerStruct, String machName,boolean instbingFlag);
	
	public void unlock() ;
	
	public Thread getThread();
}
