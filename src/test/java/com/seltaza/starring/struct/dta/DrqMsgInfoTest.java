/*
 * Pushes one entry more than STACK_SIZE and expects the extra push to be dropped. The index stays
 * at STACK_SIZE - 1, pops return R(STACK_SIZE-1) down to R0, and a pop on the empty stack gives
 * null.
 */
package com.seltaza.starring.struct.dta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class DrqMsgInfoTest {

	@Test
	public void pushOntoFullStackKeepsItUsable() {
		DrqMsgInfo drq = new DrqMsgInfo();
		for (int i = 0; i <= DrqMsgInfo.STACK_SIZE; i++) {
			StackInfo info = new StackInfo();
			info.setReqId("R" + i);
			drq.pushStack(info);
		}
		assertEquals(DrqMsgInfo.STACK_SIZE - 1, drq.getStidx());
		for (int i = DrqMsgInfo.STACK_SIZE - 1; i >= 0; i--) {
			assertEquals("R" + i, drq.popStack().getReqId());
		}
		assertNull(drq.popStack());
	}
}
