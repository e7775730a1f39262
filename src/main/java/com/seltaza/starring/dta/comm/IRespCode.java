/*
 * Contract for handling response codes, either on success or for a numeric error code.
 */
package com.seltaza.starring.dta.comm;

import com.seltaza.starring.struct.dta.DtaParam;

public interface IRespCode {
	void processSuccess(String succExp,String epId);
	
	void processErr(DtaParam dtaParam, int errCode,String epId);
}
