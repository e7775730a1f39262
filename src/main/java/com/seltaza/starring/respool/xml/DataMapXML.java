/*
 * Parses a data-mapping XML document into DataMapInfo records and publishes them to the DTA or ALA
 * that the resource pool holds under subAppName. init loads the file through the inherited
 * LoadXmlFile and then calls loadData. loadData fills two instance collections: a list in document
 * order and a table keyed by a six-part source/target key. LoadDataToResPool, and RefDataToResPool
 * through it, hand both collections over as replacements, while bakDataToResPool merges the table
 * into the target's existing one. The publishing methods therefore only have data after init has
 * run on the same instance.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.datamap.DataMapInfo;
import com.seltaza.starring.struct.datamap.DataMapItem;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.util.StringTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 
 * 数据映射文件加载类
 *
 */
public class DataMapXML extends LoadFileXML implements LoadXMLInterface, Serializable {

	/**
	 * 序列化
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Every parsed DataMapInfo in document order, including records whose key repeats; handed to
	 * the DTA or ALA as its data map list.
	 */
	private ArrayList<DataMapInfo> dataMapHashtable = new ArrayList<DataMapInfo>();

	/**
	 * The same records keyed by srcDta|srcType|srcSvc|dstDta|dstType|dstSvc. A later DataMap with
	 * an equal key replaces the earlier one here, while both stay in the list.
	 */
	private ConcurrentHashMap<String, DataMapInfo> dataMapTable = new ConcurrentHashMap<String, DataMapInfo>();

	// 数据映射
	public DataMapXML() {
		super();
	}

	// 创建数据Map
	public DataMapXML(String pathFile, String subAppNameNew, ResPool resPool) {
		super();
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
	}

	/**
	 * Also records the source file name, which loadData stamps on every DataMapInfo it builds.
	 */
	public DataMapXML(String pathFile, String subAppNameNew, ResPool resPool, String sourceFile) {
		super();
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
		this.sourceFile = sourceFile;
	}

	/**
	 * 加载数据Xml文件
	 */
	@Override
	public void loadData() {

		// Needs doc to be set already, which init does by calling LoadXmlFile first.
		Element list = doc.getRootElement();

		@SuppressWarnings("unchecked")
		Iterator<Element> dataMapIter = list.elementIterator("DataMap");

		ArrayList<DataMapItem> dataMapItemList = null;
		ArrayList<DataMapItem> iDataMapItemList = null;
		ArrayList<DataMapItem> oDataMapItemList = null;

		ArrayList<String> iElemList = null;
		ArrayList<String> oElemList = null;

		Element node = null;
		String srcDta=null, srcType=null, dstDta=null, dstType=null, srcSvc=null, dstSvc=null;
		
		// 具体到一个DataMap节点
		while (dataMapIter.hasNext()) {

			// New lists for each DataMap keep items from leaking between mapping records. Every
			// item goes into the combined list and also into exactly one of the input or output
			// lists.
			dataMapItemList = new ArrayList<DataMapItem>();
			dataMapItemList.clear();

			iDataMapItemList = new ArrayList<DataMapItem>();
			dataMapItemList.clear();

			oDataMapItemList = new ArrayList<DataMapItem>();
			dataMapItemList.clear();

			DataMapInfo dataMapInfo = new DataMapInfo();
			dataMapInfo.setSourceFile(sourceFile);

			// DataMap的属性
			node = dataMapIter.next();
			srcDta = getAttributeValue(node, "SrcDta");
			srcType = getAttributeValue(node, "SrcType");
			dstDta = getAttributeValue(node, "DstDta");
			dstType = getAttributeValue(node, "DstType");
			// 源交易服务名
			srcSvc = getAttributeValue(node, "SrcSvc");
			// 目标交易服务名
			dstSvc = getAttributeValue(node, "DstSvc");
			// 节点类
			Element nodeClass = getSubNodeElement(node, "NodeClass");
			// Name and Desc of the NodeClass child are copied unchanged onto the DataMapInfo.
			String nodeClassName = getAttributeValue(nodeClass, "Name");
			String nodeClassDesc = getAttributeValue(nodeClass, "Desc");

			// 此标志用于判断是否有第二个Sdo了,第二个源表明如果没有点"."表示源没有子结构了
			String iSrcSdoName = null;
			String oSrcSdoName = null;

			// 此标志用于判断是否有第二个Sdo了,第二个目标表明如果没有点"."表示目标没有子结构了
			String iDstSdoName = null;
			String oDstSdoName = null;

			Element itemTab = getSubNodeElement(node, "ItemTab");

			// Items are handled in document order, and that order matters: the first item of each
			// direction with a non-empty SDO fixes that direction's root SDO names.
			@SuppressWarnings("unchecked")
			Iterator<Element> itemIter = itemTab.elementIterator("Item");

			// datamap节点下的item节点
			while (itemIter.hasNext()) {

				Element item = itemIter.next();

				// ITEM的属性
				String ioType = getAttributeValue(item, "IOType");
				String mapType = getAttributeValue(item, "MapType");
				String srcSdo = getAttributeValue(item, "SrcSdo");
				String dstSdo = getAttributeValue(item, "DstSdo");

				// ITEM的字节点
				String mapExprValue = "";
				// The MapExpr child is read only for MapType X; every other map type keeps an
				// empty expression.
				if (mapType.equals("X")) {
					mapExprValue = getStringValue(getSubNodeElement(item, "MapExpr"));
				}

				DataMapItem dataMapItem = new DataMapItem();
				// IO类型
				int iOType = this.retValueFromSP("IOType", ioType, SystemParameter.DATAMAP_IOTYPE, "DATAMAP_IOTYPE");
				// The IOType text is converted to an int code through retValueFromSP against the
				// DATAMAP_IOTYPE parameter. That code decides below whether the item is an input
				// or an output item.
				dataMapItem.setIoType(iOType);
				// 映射类型
				dataMapItem.setMapType(this.retValueFromSP("MapType", mapType, SystemParameter.DATAMAP_MAPTYPE,
						"DATAMAP_MAPTYPE"));
				dataMapItem.setSrcSdo(srcSdo);
				dataMapItem.setDestSdo(dstSdo);
				dataMapItem.setExprt(mapExprValue);

				dataMapItemList.add(dataMapItem);

				// 1 为输入项, 其余为输出项
				if (iOType == SystemParameter.DATAMAP_IOTYPE_I) {

					// Root name from the text before the first dot: "Req.Body.Amt" gives "Req",
					// and "Req" gives "Req". With a leading dot (index 0), the whole string
					// becomes the root name.
					if (StringTool.isNullOrEmpty(iSrcSdoName) && !StringTool.isNullOrEmpty(srcSdo)) {
						int index = srcSdo.indexOf(".");
						if (index > 0) {
							// 拆解SDO 有"." 取第一个
							iSrcSdoName = srcSdo.substring(0, index);
						} else {
							iSrcSdoName = srcSdo;
						}
					}
					// An item equal to the root name is flagged as root. Otherwise its first
					// segment is stripped whatever it is: "Req.Body.Amt" becomes "Body.Amt", and
					// "Other.X" becomes "X". A name with no dot is left unchanged and not flagged.
					if (srcSdo.equals(iSrcSdoName)) {
						dataMapItem.setSrcRootFlag(true);
					} else {
						int index = srcSdo.indexOf(".");
						if (index > 0) {
							// 取第二个
							dataMapItem.setSrcSdo(srcSdo.substring(index + 1));
						}
					}
					// The target side follows the same rule, with its own root name fixed by the
					// first input item that has a DstSdo.
					if (StringTool.isNullOrEmpty(iDstSdoName) && !StringTool.isNullOrEmpty(dstSdo)) {
						int index = dstSdo.indexOf(".");
						if (index > 0) {
							iDstSdoName = dstSdo.substring(0, index);
						} else {
							iDstSdoName = dstSdo;
						}
					}
					if (!StringTool.isNullOrEmpty(dstSdo)) { // 加入非空判断，有可能没有目标项
						if (dstSdo.equals(iDstSdoName)) {
							dataMapItem.setDstRootFlag(true);
						} else {
							int index = dstSdo.indexOf(".");
							if (index > 0) {
								// 取第二个
								dataMapItem.setDestSdo(dstSdo.substring(index + 1));
							}
						}
					}
					// The combined list and the input list hold the same instance, so the
					// rewritten SDO names and root flags show in both.
					iDataMapItemList.add(dataMapItem);
				} else {

					// 输出SDO解析
					if (StringTool.isNullOrEmpty(oSrcSdoName) && !StringTool.isNullOrEmpty(srcSdo)) {
						// Output items are those with any IOType code other than DATAMAP_IOTYPE_I.
						// They track their own root names, so input and output may use different
						// root SDOs.
						int index = srcSdo.indexOf(".");
						if (index > 0) {
							oSrcSdoName = srcSdo.substring(0, index);
						} else {
							oSrcSdoName = srcSdo;
						}
					}
					if (srcSdo.equals(oSrcSdoName)) {
						dataMapItem.setSrcRootFlag(true);
					} else {
						int index = srcSdo.indexOf(".");
						if (index > 0) {
							dataMapItem.setSrcSdo(srcSdo.substring(index + 1));
						}
					}
					if (StringTool.isNullOrEmpty(oDstSdoName) && !StringTool.isNullOrEmpty(dstSdo)) {
						int index = dstSdo.indexOf(".");
						if (index > 0) {
							oDstSdoName = dstSdo.substring(0, index);
						} else {
							oDstSdoName = dstSdo;
						}
					}
					if (!StringTool.isNullOrEmpty(dstSdo)) { // 加入非空判断，有可能没有目标项
						if (dstSdo.equals(oDstSdoName)) {
							dataMapItem.setDstRootFlag(true);
						} else {
							int index = dstSdo.indexOf(".");
							if (index > 0) {
								dataMapItem.setDestSdo(dstSdo.substring(index + 1));
							}
						}
					}
					oDataMapItemList.add(dataMapItem);
				}

			}

			// 从InElemTab节点下的Item节点
			iElemList = new ArrayList<String>();
			// InElemTab is optional; when it is absent, iElemList stays an empty list rather than
			// null.
			Element inElemTab = getSubNodeElement(node, "InElemTab");
			if (inElemTab != null) {
				@SuppressWarnings("unchecked")
				Iterator<Element> inElemIter = inElemTab.elementIterator("Item");
				Element item = null;
				String textTrim = null;
				while (inElemIter.hasNext()) {

					item = inElemIter.next();
					// The trimmed text of each Item is kept, so an empty Item adds an empty
					// string.
					textTrim = item.getTextTrim();
					
					iElemList.add(textTrim);
					
				}
			}

			// 从OutElemTab节点下的Item节点
			oElemList = new ArrayList<String>();
			// Same handling as InElemTab, feeding oElemList.
			Element onElemTab = getSubNodeElement(node, "OutElemTab");
			if (null != onElemTab) {

				@SuppressWarnings("unchecked")
				Iterator<Element> onElemIter = onElemTab.elementIterator("Item");

				Element item = null;
				String textTrim = null;
				while (onElemIter.hasNext()) {
					item = onElemIter.next();
					textTrim = item.getTextTrim();
					
					oElemList.add(textTrim);
					

				}
			}

			// datamapInfo值
			dataMapInfo.setSrcDta(srcDta);
			// 源数据类型
			int sType = this.retValueFromSP("SrcType", srcType, SystemParameter.DATAMAP_SRCTYPE, "DATAMAP_SRCTYPE");
			// The converted int codes, not the raw attribute text, go into both the record and the
			// key.
			dataMapInfo.setSrcType(sType);
			dataMapInfo.setDstDta(dstDta);
			// 目标数据类型
			int dType = this.retValueFromSP("DstType", dstType, SystemParameter.DATAMAP_DSTTYPE, "DATAMAP_DSTTYPE");
			dataMapInfo.setDstType(dType);
			// 源交易服务名
			dataMapInfo.setSrcSvcName(srcSvc);
			// 目标交易服务名
			dataMapInfo.setDstSvcName(dstSvc);
			// 节点类
			dataMapInfo.setNodeClassName(nodeClassName);
			dataMapInfo.setNodeClassDesc(nodeClassDesc);
			// 全局
			dataMapInfo.setItemList(dataMapItemList);
			// 输入的Item
			dataMapInfo.setiItemList(iDataMapItemList);
			// 输出的Item
			dataMapInfo.setOItemList(oDataMapItemList);
			// 输入标志
			dataMapInfo.setiSrcSdoName(iSrcSdoName);
			// 输入标志
			dataMapInfo.setiDstSdoName(iDstSdoName);
			// 输出标志
			dataMapInfo.setoSrcSdoName(oSrcSdoName);
			// 输出标志
			dataMapInfo.setoDstSdoName(oDstSdoName);

			// InElemTab下的iElemList
			dataMapInfo.setiElemList(iElemList);
			// onElemTab下的oElemList
			dataMapInfo.setoElemList(oElemList);

			// key 源DTA+源数据类型+源服务+目标DTA+目标数据类型+目标服务
			String key = String.format("%s|%s|%s|%s|%s|%s", srcDta, sType, srcSvc, dstDta, dType, dstSvc);
			// Example: SrcDta A, SrcType converting to 1, SrcSvc S1, DstDta B, DstType converting
			// to 2, DstSvc S2 gives "A|1|S1|B|2|S2". A null attribute value would be written as
			// the text null.
			dataMapTable.put(key, dataMapInfo);
			dataMapHashtable.add(dataMapInfo);
		}
	}

	/**
	 * 停止资源池判断
	 */
	@Override
	public void IsStratResPool() throws BaseException {
		// 不启动资源池不需要
	}

	/**
	 * 数据映射初始化
	 */
	@Override
	public void init() throws BaseException {
		// The file must be parsed before loadData reads doc.
		LoadXmlFile(this.getPathfile());
		loadData();
	}

	/**
	 * 加载xml到资源池---交易
	 */
	@Override
	public void LoadDataToResPool() throws BaseException {

		// An empty parse leaves the pool untouched, so a file with no DataMap elements does not
		// clear existing mappings.
		if (dataMapHashtable.size() > 0) {

			// A DTA under subAppName wins over an ALA with the same name. If neither exists, the
			// parsed data is not published anywhere.
			if (null != this.resPool.getDtaHashMap().get(subAppName)) {
				// The target receives this instance's list and table themselves, so it shares them
				// with this loader.
				this.resPool.getDtaHashMap().get(subAppName).setDataMapList(dataMapHashtable);
				this.resPool.getDtaHashMap().get(subAppName).setDataMapTable(dataMapTable);
			} else if (null != this.resPool.getAlaHashMap().get(subAppName)) {
				this.resPool.getAlaHashMap().get(subAppName).setDataMapList(dataMapHashtable);
				this.resPool.getAlaHashMap().get(subAppName).setDataMapTable(dataMapTable);
			}

		}

	}

	/**
	 * 刷新数据到资源池
	 */
	@Override
	public void RefDataToResPool() throws BaseException {
		// Refresh replaces both the list and the table of the DTA or ALA, as loading does.
		LoadDataToResPool();
	}

	/**
	 * 合并数据映射到资源池已有数据
	 */
	@Override
	public void bakDataToResPool() throws BaseException {

		// Unlike LoadDataToResPool, this merges the new mappings into those the DTA or ALA already
		// has instead of replacing them.
		if (this.dataMapHashtable.size() > 0) {

			ArrayList<DataMapInfo> lists = null;

			DTA dta = this.resPool.getDtaHashMap().get(subAppName);
			ALA ala = this.resPool.getAlaHashMap().get(subAppName);

			if (null != dta) {

				ConcurrentHashMap<String, DataMapInfo> maps = dta.getDataMapTable();
				// On a key that exists in both, the entry from this file wins. Existing keys that
				// this file lacks are kept.
				maps.putAll(this.dataMapTable);

				// The list is rebuilt from the merged table, so it has one entry per key. Its
				// order follows ConcurrentHashMap iteration, not file order.
				lists = new ArrayList<DataMapInfo>();

				Iterator<DataMapInfo> iterator = maps.values().iterator();

				while (iterator.hasNext()) {

					DataMapInfo dataMapInfo = iterator.next();
					lists.add(dataMapInfo);

				}

				dta.setDataMapList(lists);

			} else if (null != ala) {

				// The same merge and list rebuild as the DTA branch, applied to the ALA.
				ConcurrentHashMap<String, DataMapInfo> maps = ala.getDataMapTable();
				maps.putAll(this.dataMapTable);

				lists = new ArrayList<DataMapInfo>();

				Iterator<DataMapInfo> iterator = maps.values().iterator();

				while (iterator.hasNext()) {

					DataMapInfo dataMapInfo = iterator.next();
					lists.add(dataMapInfo);

				}

				ala.setDataMapList(lists);
			}
		}
	}
}
