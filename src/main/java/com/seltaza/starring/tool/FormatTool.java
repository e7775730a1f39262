/*
 * Loads format definitions from an XML file, takes one format by key and prints a skeleton XML
 * document that mirrors its layout. The Format overload walks the items in list order. Sub-format
 * items become a child element that is filled by recursing through formatMap, and all other items
 * become leaf elements. The DataElement overload recurses through nested data elements looked up
 * in dataElemMap. Each overload reads its static map, so that map must be filled before the call.
 */
package com.seltaza.starring.tool;

import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.respool.xml.FormatXML;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;

import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class FormatTool {
	/**
	 * Shared lookup from sub-format name to definition, used by every recursive call.
	 */
	private static ConcurrentHashMap<String, Format> formatMap = null;
	private static ConcurrentHashMap<String, DataElement> dataElemMap = null;
	
	public static void main(String[] args) {
		FormatXML fXML = new FormatXML("E:/Format.xml");
		fXML.LoadXmlFile("E:/Format.xml");
		fXML.loadData();
		formatMap = fXML.getFormatHashMap();
		
		Format format = formatMap.get("FMT_HTTP_XML_101008_IN");
		
		Document newdoc = DocumentHelper.createDocument(); 
		// The format's element name becomes the document root, and createElement attaches all
		// children beneath it.
		Element rootElement = newdoc.addElement(format.getElemName());
		createElement(rootElement, format);
		System.out.println(newdoc.asXML());
	}
	
	public static void createElement(Element node, DataElement dataElem) {
		Element itemElem = null;
		DataElement subDataElem = null;
		for(DataElemItem item : dataElem.getItemList().values()) {
			// only nested data elements produce child nodes
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				subDataElem = dataElemMap.get(item.getTypeName());
				// The child is named by the nested element's XML node name, not by the item.
				itemElem = node.addElement(subDataElem.getXmlNodeName());
				createElement(itemElem, subDataElem);
			}
		}		
	}
	
	public static void createElement(Element node, Format format) {
		Element itemElem = null;
		for(FormatItem item : format.getItemList()) {
			// type 2 refers to a sub-format, rendered recursively
			if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
				itemElem = node.addElement(item.getSubNodeName());
				createElement(itemElem, formatMap.get(item.getSubName()));
			} else {
				itemElem = node.addElement(item.getElemName());
				// Leaves get the text "0" as sample content. For example, items A (plain) and S
				// (sub-format, node name Body) yield <A>0</A><Body>…</Body>.
				itemElem.addText("0");
			}
		}
	}
}
