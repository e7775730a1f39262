/*
 * Checks that DataMapInfo.toXML prefixes each item's source and destination with the SDO names for
 * its direction. An item with ioType 1 uses iSrcSdoName and iDstSdoName, so a to b is written as
 * REQ.a to IN.b. An item with ioType 2 uses the output pair, so c to d becomes OUT.c to RSP.d.
 */
package com.seltaza.starring.struct.datamap;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class DataMapInfoTest {

	/**
	 * Builds one map item with an empty expression.
	 */
	private static DataMapItem item(int ioType, String src, String dst) {
		DataMapItem item = new DataMapItem();
		item.setIoType(ioType);
		item.setSrcSdo(src);
		item.setDestSdo(dst);
		item.setExprt("");
		return item;
	}

	@Test
	public void toXmlPrefixesDestinationWithDestinationSdoName() throws Exception {
		DataMapInfo info = new DataMapInfo();
		info.setiSrcSdoName("REQ");
		info.setiDstSdoName("IN");
		info.setoSrcSdoName("OUT");
		info.setoDstSdoName("RSP");
		ArrayList<DataMapItem> items = new ArrayList<DataMapItem>();
		items.add(item(1, "a", "b"));
		items.add(item(2, "c", "d"));
		info.setItemList(items);

		List<Element> written = DocumentHelper.parseText(info.toXML()).getRootElement()
				.element("DataMap").element("ItemTab").elements("Item");
		assertEquals("REQ.a", written.get(0).attributeValue("SrcSdo"));
		assertEquals("IN.b", written.get(0).attributeValue("DstSdo"));
		assertEquals("OUT.c", written.get(1).attributeValue("SrcSdo"));
		assertEquals("RSP.d", written.get(1).attributeValue("DstSdo"));
	}
}
