/*
 * Checks that objectClone leaves the original holding the very same element map instance, while
 * the clone comes back with no element map at all. A DrqMsgInfo is set before cloning.
 */
package com.seltaza.starring.struct.dta;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import com.seltaza.starring.struct.dataelem.SimpleDataElement;

public class DtaInfoTest {

	@Test
	public void cloneLeavesTheOriginalsElementList() {
		DtaInfo dtaInfo = new DtaInfo();
		dtaInfo.setDrqInfo(new DrqMsgInfo());
		Map<String, SimpleDataElement> elemList = new HashMap<String, SimpleDataElement>();
		dtaInfo.setElemList(elemList);

		DtaInfo clone = dtaInfo.objectClone();

		assertSame(elemList, dtaInfo.getElemList());
		assertNull(clone.getElemList());
	}
}
