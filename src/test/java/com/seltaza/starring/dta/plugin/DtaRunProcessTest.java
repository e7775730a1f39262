/*
 * Checks two-leg request statistics in DtaRunProcess against a DtaRunInfo placed in the runtime
 * pool under a test DTA name, which drop removes after each test.
 */
package com.seltaza.starring.dta.plugin;

import static org.junit.Assert.assertEquals;

import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DtaRunInfo;

import org.junit.After;
import org.junit.Test;

/**
 * 两段式请求的统计(beginRecStat2/endRecStat2)：第一段(type 2)所请求的服务尚无统计项时也计入服务统计。
 */
public class DtaRunProcessTest {

	private static final String DTA = "RecStat2Dta";

	@After
	public void drop() {
		RuntimePool.getInstance().getDtaInfoHashMap().remove(DTA);
	}

	@Test
	public void firstLegOfAServiceNotYetCountedIsCounted() throws Exception {
		DtaRunInfo run = new DtaRunInfo();
		RuntimePool.getInstance().getDtaInfoHashMap().put(DTA, run);
		// A type 2 request for S1, which has no statistics entry yet; begin creates it and counts
		// one transaction.
		DtaRunProcess.beginRecStat2(DTA, "S1", 1L, 1, "r1", 2);
		assertEquals(1, run.getSrvInfoHashMap().get("S1").getTranNum());
		// Ending with status 1 records one failure and leaves nothing unfinished, as the asserts
		// check.
		DtaRunProcess.endRecStat2(1, DTA, 1L, "S1", "r1", 2);
		assertEquals(1, run.getSrvInfoHashMap().get("S1").getFailedNum());
		assertEquals(0, run.getSrvInfoHashMap().get("S1").getUnfinishedNum());
	}
}
