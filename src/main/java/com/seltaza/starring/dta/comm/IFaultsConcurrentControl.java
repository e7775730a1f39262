/*
 * Contract for request guards: init sets up state, check runs before a call and update runs after
 * it.
 */
package com.seltaza.starring.dta.comm;

import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DrqMsgInfo;

public interface IFaultsConcurrentControl {
	
	void init();
	
	void check(ESAdmin esAdmin, DrqMsgInfo drqInfo);
	
	void update(DrqMsgInfo drqInfo);

}
