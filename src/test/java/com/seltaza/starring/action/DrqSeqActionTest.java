/*
 * Swaps in a parameter pool with two custom sequences and makes it current, then restores the
 * previous parameter version after each test. The test draws from one sequence before querying, to
 * show that the query reports current values and sorts sequences by numeric id.
 */
package com.seltaza.starring.action;

import static org.junit.Assert.assertEquals;

import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.DrqSeq;
import com.seltaza.starring.struct.admin.ESAdmin;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * 控制台流水号查询：当前参数池的客户化流水号按标识的数值排序，带上各自的当前值，经 BaseAction.result 放入 retMap。
 */
public class DrqSeqActionTest {

	private static final String VER = "DRQSEQ_ACTION_TEST";
	private String oldVersion;

	/**
	 * Builds a sequence running from min to 99 in steps of 1.
	 */
	private static DrqSeq seq(String id, int min) {
		DrqSeq seq = new DrqSeq();
		seq.setId(id);
		seq.setMinVal(min);
		seq.setMaxVal(99);
		seq.setStep(1);
		return seq;
	}

	@Before
	public void setUp() {
		// Reading the current parameter version throws when none is set; oldVersion then stays
		// null, and tearDown restores that null.
		try {
			oldVersion = PoolOperate.getCurrVerParmPool().getParmVersion();
		} catch (RuntimeException e) {
			// 还没有当前参数版本
		}
		ESAdmin admin = new ESAdmin();
		// "9101" is put in first; the query must still list 910 first, because 910 < 9101.
		admin.getDrqSeqMap().put("9101", seq("9101", 5));
		admin.getDrqSeqMap().put("910", seq("910", 1));
		ParmPool pool = new ParmPool();
		pool.setParmVersion(VER);
		pool.setEsadmin(admin);
		PoolManager.getInstance().getParmPoolMap().put(VER, pool);
		PoolManager.getInstance().setCurrParmVersion(VER);
	}

	@After
	public void tearDown() {
		PoolManager.getInstance().setCurrParmVersion(oldVersion);
		PoolManager.getInstance().getParmPoolMap().remove(VER);
	}

	@Test
	public void listsCustomSequencesInNumericOrderWithTheirCurrentValues() throws Exception {
		// One draw moves 910 from its minimum 1 to 2. 9101 is never drawn, so it still reports its
		// minimum 5.
		StarringSeq.getCustomSeq("910");
		DrqSeqAction action = new DrqSeqAction();
		assertEquals("success", action.execute());
		assertEquals("success", action.getRetMap().get(BaseAction.STATUS_2));
		@SuppressWarnings("unchecked")
		List<DrqSeq> list = (List<DrqSeq>) action.getRetMap().get(BaseAction.DATA);
		assertEquals(2, list.size());
		assertEquals("910", list.get(0).getId());
		assertEquals(2, list.get(0).getCustomSeqNo());
		assertEquals("9101", list.get(1).getId());
		assertEquals(5, list.get(1).getCustomSeqNo());
	}
}
