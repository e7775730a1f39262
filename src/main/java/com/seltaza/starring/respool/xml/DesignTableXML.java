/*
 * Parses design-table XML into DesignTable objects kept in a map keyed by table name, then copies
 * that map into the shared resource pool. init reads the file named by pathfile and then runs
 * loadData, while initPlatDesignTable parses the classpath resource /DesignTable.xml and then runs
 * the same loadData. For each DataTable element, loadData builds its data element and items, node
 * class, columns, indexes with their columns, and SQL entries. Items of type DataDict are looked
 * up in the pool's dictionary map, so dictionaries must already be in the pool before loadData
 * runs. The three pool-transfer methods merge the local map into the pool only when it holds at
 * least one table.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.designtable.Column;
import com.seltaza.starring.struct.designtable.DesignTable;
import com.seltaza.starring.struct.designtable.Index;
import com.seltaza.starring.struct.designtable.IndexColumn;
import com.seltaza.starring.struct.designtable.SQLTab;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.TypeConversion;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 加载设计表的信息到内存中
 * 
 */
public class DesignTableXML extends LoadFileXML implements LoadXMLInterface,
		Serializable {

	private static final long serialVersionUID = 1L;
	// 本文件中设计表Map
	private  ConcurrentHashMap<String, DesignTable> designTableHashMap = new ConcurrentHashMap<String, DesignTable>();

	/**
	 * Returns the map itself, so changes a caller makes to it also change what the pool-transfer
	 * methods later copy.
	 */
	public ConcurrentHashMap<String, DesignTable> getDesignTableHashMap() {
		return designTableHashMap;
	}

	/**
	 * 
	 * @param fileName
	 *            加载的文件的名称
	 * @param subAppNameNew
	 *            子应用的名称
	 * @param resPool
	 *            存储信息的基础
	 */
	public DesignTableXML(String fileName, String subAppNameNew,
			ResPool resPool) {
		// Sets the inherited fields that init reads the file from and that error messages report;
		// the no-argument constructor leaves them unset.
		pathfile = fileName;
		subAppName = subAppNameNew;
		this.resPool = resPool;
	}

	/**
	 * 不接传入参数构造方法
	 */
	public DesignTableXML() {
	}

	@Override
	public void loadData() {
		// doc must already hold a parsed document, which init or initPlatDesignTable provides
		// before calling this.
		Element root = doc.getRootElement();
		Iterator<?> iter = root.elementIterator("DataTable");
		DesignTable designTable = null;
		while (iter.hasNext()) {
			Element dataTableNode = (Element) iter.next();
			// A new DesignTable is built for each DataTable element; if two elements share a Name,
			// the later one replaces the earlier in the map at the end of the loop.
			designTable = new DesignTable();
			// DataTable节点下的属性值
			String tableName = getAttributeValue(dataTableNode,
					"Name");
			String tableDesc = getAttributeValue(dataTableNode,
					"TableDesc");
			String foreignKey = getAttributeValue(dataTableNode,
					"ForeignKey");
			designTable.setTableDesc(tableDesc);
			designTable.setTableName(tableName);
			// Only "YES", in any letter case, sets the foreign-key flag; every other value gives
			// false.
			designTable.setForeignKey(foreignKey.equalsIgnoreCase("YES"));
			// DataTable节点下的DataElement节点
			DataElement dataElement = new DataElement();
			Element dataElementNode = getSubNodeElement(dataTableNode,
					"DataElement");
			String dataType = getAttributeValue(dataElementNode,
					"DataType");
			String elementName = getAttributeValue(dataElementNode,
					"ElemName");
			String elemDesc = getAttributeValue(dataElementNode,
					"ElemDesc");
			String nodeClassName = getAttributeValue(dataElementNode,
					"NodeClassName");
			String nodeClassDesc = getAttributeValue(dataElementNode,
					"NodeClassDesc");
			String xmlNodeName = getAttributeValue(dataElementNode,
					"XmlNodeName");
			// DataType is matched with exact case; any value other than "Struct" or "Field" leaves
			// the element's data type unset.
			if (dataType.equals("Struct")) {
				dataElement.setDataType(SystemParameter.ELEM_TYPE_STRUCT);
			} else if (dataType.equals("Field")) {
				dataElement.setDataType(SystemParameter.ELEM_TYPE_FIELD);
			}
			dataElement.setElementName(elementName);
			dataElement.setElementDesc(elemDesc);
			dataElement.setNodeClassName(nodeClassName);
			dataElement.setNodeClassDesc(nodeClassDesc);
			dataElement.setXmlNodeName(xmlNodeName);

			// ItemTab节点
			DataElemItem dataElemItem = null;
			// Each Item child of ItemTab becomes one DataElemItem keyed by its ItemName, so a
			// repeated ItemName keeps only the last item.
			Element itemTab = getSubNodeElement(dataElementNode,
					"ItemTab");
			Iterator<?> itItem = itemTab
					.elementIterator("Item");
			while (itItem.hasNext()) {
				Element itemNode = (Element) itItem.next();
				dataElemItem = new DataElemItem();
				String itemName = getAttributeValue(itemNode,
						"ItemName");
				String itemDesc = getAttributeValue(itemNode,
						"ItemDesc");
				String itemType = getAttributeValue(itemNode,
						"ItemType");
				String typeName = getAttributeValue(itemNode,
						"TypeName");
				String itemDeft = getAttributeValue(itemNode,
						"ItemDeft");
				String elemType = getAttributeValue(itemNode,
						"ElemType");
				String array = getAttributeValue(itemNode,
						"Array");
				String nodeType = getAttributeValue(itemNode,
						"NodeType");
				String security = getAttributeValue(itemNode,
						"Security");
				String enumName = getAttributeValue(itemNode,
						"EnumName");
				String enumKvp = getAttributeValue(itemNode,
						"EnumKvp");
				String relateItemName = getAttributeValue(itemNode,
						"RelateItemName");
				DataDict dataDict = null;
				// A DataDict item must name a dictionary already in the pool, looked up by the
				// trimmed TypeName; if none is found, error 13322 reports the file, element name
				// and type name. The dictionary is set here, before getValueDeft below reads it.
				if (itemType.trim().equals("DataDict")) {
					// 数据字典从资源池中查找
					dataDict = resPool.getDataDictHashMap().get(typeName.trim());
					if (dataDict == null) {
						throw new BaseException("13322", new Object[] {
								pathfile, elementName, typeName });
					}
					dataElemItem.setDataDict(dataDict);
				}

				dataElemItem.setItemName(itemName);
				dataElemItem.setItemDesc(itemDesc);
				// ItemType is matched with exact case; any value other than the four listed leaves
				// the item type unset, and getValueDeft then returns null for that item.
				if (itemType.equals("DataElem")) {
					dataElemItem.setItemType(SystemParameter.ELEM_ITEMTYPE_DATAELEM);
				} else if (itemType.equals("DataDict")) {
					dataElemItem.setItemType(SystemParameter.ELEM_ITEMTYPE_DATADICT);
				} else if (itemType.equals("Abstract")) {
					dataElemItem.setItemType(SystemParameter.ELEM_ITEMTYPE_ABSTRACT);
				} else if (itemType.equals("EnumElem")) {
					dataElemItem.setItemType(SystemParameter.ELEM_ITEMTYPE_ENUMELEM);
				}
				dataElemItem.setTypeName(typeName);
				// Must come after the item type and dictionary are set above, because getValueDeft
				// picks its conversion from both.
				dataElemItem.setValueDeft(getValueDeft(dataElemItem, itemDeft));
				// ElemType "YES" (any case) marks the item as an application constant; anything
				// else marks it as an application variable.
				dataElemItem
						.setElementType(elemType.equalsIgnoreCase("YES") ? SystemParameter.ELEM_XML_TYPE_APP_CONST
								: SystemParameter.ELEM_XML_TYPE_APP_VAR);
				dataElemItem.setArray(array.equalsIgnoreCase("YES"));
				// NodeType "Node" or "Att" selects node or attribute form, matched with exact
				// case; other values leave it unset.
				if (nodeType.equals("Node")) {
					dataElemItem.setNodeType(SystemParameter.ELEM_NODETYPE_NODE);
				} else if (nodeType.equals("Att")) {
					dataElemItem.setNodeType(SystemParameter.ELEM_NODETYPE_ATT);
				}
				dataElemItem.setSecurity(security.equalsIgnoreCase("YES"));
				dataElemItem.setEnumName(enumName);
				dataElemItem.setEnumKvp(enumKvp);
				dataElemItem.setRelateItemName(relateItemName);
				// Items are keyed by name inside the data element, so order in the file is not
				// kept by key lookup.
				dataElement.getItemList().put(dataElemItem.getItemName(),
						dataElemItem);
			}
			designTable.setDataElement(dataElement);
			// NodeClass结点
			Element nodeClassNode = getSubNodeElement(dataTableNode,
					"NodeClass");
			String nodeclassname = getAttributeValue(nodeClassNode,
					"Name");
			String nodeclassdesc = getAttributeValue(nodeClassNode,
					"Desc");
			designTable.setNodeClassName(nodeclassname);
			designTable.setNodeClassDesc(nodeclassdesc);
			// ColumnTab节点
			Column column = null;
			Element columnTab = getSubNodeElement(dataTableNode,
					"ColumnTab");
			Iterator<?> itColumn = columnTab
					.elementIterator("Column");
			// Each Column element becomes a Column keyed by ColumnName; SeqNo and Length are
			// stored as the raw strings, and NullFlag and PrimaryKey become true only for "YES".
			while (itColumn.hasNext()) {
				Element columnNode = (Element) itColumn.next();
				column = new Column();
				String seqNo = getAttributeValue(columnNode,
						"SeqNo");
				String chineseName = getAttributeValue(columnNode,
						"ChineseName");
				String columnName = getAttributeValue(columnNode,
						"ColumnName");
				String typeFlag = getAttributeValue(columnNode,
						"TypeFlag");
				String length = getAttributeValue(columnNode,
						"Length");
				String nullFlag = getAttributeValue(columnNode,
						"NullFlag");
				String defStr = getAttributeValue(columnNode,
						"DefStr");
				String primaryKey = getAttributeValue(columnNode,
						"PrimaryKey");
				column.setForeignKeyTableName(getAttributeValue(columnNode,
						"ForeignKeyTableName"));
				column.setForeignKeyColumnName(getAttributeValue(columnNode,
						"ForeignKeyColumnName"));
				column.setColumnDesc(getAttributeValue(columnNode,
						"ColumnDesc"));
				column.setSeqNo(seqNo);
				column.setChineseName(chineseName);
				column.setColumnName(columnName);
				column.setTypeFlag(typeFlag);
				column.setLength(length);
				column.setNullFlag(nullFlag.equalsIgnoreCase("YES"));
				column.setDefStr(defStr);
				column.setPrimaryKey(primaryKey.equalsIgnoreCase("YES"));
				Element columnRange = getSubNodeElement(columnNode,
						"ColumnRange");
				// getStringValue takes the full text content of ColumnRange, including text in any
				// nested elements.
				String columnrange = columnRange.getStringValue();
				column.setColumnRange(columnrange);
				designTable.getColumnList().put(column.getColumnName(), column);
			}
			// IndexTab节点
			Index index = null;
			IndexColumn indexColumn = null;
			Element indexTab = getSubNodeElement(dataTableNode,
					"IndexTab");
			Iterator<?> itIndex = indexTab
					.elementIterator("Index");
			// Each Index is keyed by IndexName. Its IndexColumn entries are keyed by ColumnName,
			// so an index that lists the same column twice keeps only the last SeqNo.
			while (itIndex.hasNext()) {
				Element indexNode = (Element) itIndex.next();
				index = new Index();
				String indexName = getAttributeValue(indexNode,
						"IndexName");
				String indexDesc = getAttributeValue(indexNode,
						"IndexDesc");
				String uniqueFlag = getAttributeValue(indexNode,
						"UniqueFlag");
				String clusteredFlag = getAttributeValue(indexNode,
						"ClusteredFlag");
				index.setIndexName(indexName);
				index.setIndexDesc(indexDesc);
				index.setUniqueFlag(uniqueFlag.equalsIgnoreCase("YES"));
				index.setClusteredFlag(clusteredFlag.equalsIgnoreCase("YES"));
				Element indexColumnTab = getSubNodeElement(indexNode,
						"IndexColumnTab");
				Iterator<?> itIndexColumn = indexColumnTab
						.elementIterator("IndexColumn");
				while (itIndexColumn.hasNext()) {
					Element indexColumnNode = (Element) itIndexColumn.next();
					indexColumn = new IndexColumn();
					String seqno = getAttributeValue(indexColumnNode,
							"SeqNo");
					String columnname = getAttributeValue(indexColumnNode,
							"ColumnName");
					indexColumn.setSeqNo(seqno);
					indexColumn.setColumnName(columnname);
					index.getIndexColumnList().put(indexColumn.getColumnName(),
							indexColumn);
				}
				designTable.getIndexList().put(index.getIndexName(), index);
			}
			// SQLTab节点
			SQLTab sql = null;
			Element sqlTab = getSubNodeElement(dataTableNode,
					"SQLTab");
			Iterator<?> itSql = sqlTab.elementIterator("SQL");
			// Each SQL element becomes a SQLTab keyed by MapperName; the statement text is the
			// text content of its SQLStr child.
			while (itSql.hasNext()) {
				Element sqlNode = (Element) itSql.next();
				sql = new SQLTab();
				String subListType = getAttributeValue(sqlNode,
						"SubListType");
				String typeFlag = getAttributeValue(sqlNode,
						"TypeFlag");
				String mapperName = getAttributeValue(sqlNode,
						"MapperName");
				String inElemName = getAttributeValue(sqlNode,
						"InElemName");
				String outElemName = getAttributeValue(sqlNode,
						"OutElemName");
				String pageFlag = getAttributeValue(sqlNode,
						"PageFlag");
				sql.setSubListType(subListType);
				sql.setTypeFlag(typeFlag);
				sql.setMapperName(mapperName);
				sql.setInElemName(inElemName);
				sql.setOutElemName(outElemName);
				sql.setPageFlag(pageFlag.equalsIgnoreCase("YES"));
				Element sqlStr = getSubNodeElement(sqlNode,
						"SQLStr");
				String sqlstr = sqlStr.getStringValue();
				sql.setSqlStr(sqlstr);
				designTable.getSqlList().put(sql.getMapperName(), sql);
			}
			// The table is stored only after all its parts are built, so an exception part-way
			// leaves it out of the map. Tables stored before that point stay in the map.
			designTableHashMap.put(designTable.getTableName(), designTable);
		}
	}

	@Override
	public void IsStratResPool() throws BaseException {
	}

	@Override
	public void init() throws BaseException {
		// Parsing must finish before loadData, since loadData reads the doc that LoadXmlFile
		// fills.
		LoadXmlFile(getPathfile());
		loadData();
	}

	/**
	 * 多子应用存放启动时加载的平台设计表信息
	 * 
	 * @throws BaseException
	 */
	public void initPlatDesignTable() throws BaseException {
		// try-with-resources closes the stream after parsing. Any exception from opening or
		// reading the resource is wrapped as error 13318, which names the resource path.
		try (InputStream is = getClass().getResourceAsStream(
					"/DesignTable.xml")) {
			SAXReader reader = new SAXReader();
			doc = reader.read(is);
			// 读取配置文件的编码
			xmlEncoding = doc.getXMLEncoding();
		} catch (Exception e) {
			throw new BaseException("13318", e,
					new Object[] { "/DesignTable.xml" });
		}
		// Runs outside the try block, so a BaseException from loadData, such as a missing
		// dictionary, reaches the caller as it is and is not rewrapped as 13318.
		loadData();

	}
	
	@Override
	public void LoadDataToResPool() throws BaseException {
		// putAll replaces any pool entry with the same table name; an empty local map leaves the
		// pool untouched.
		if (designTableHashMap.size() > 0) {
			resPool.getDesignTableHashMap().putAll(designTableHashMap);
		}
	}

	@Override
	public void RefDataToResPool() throws BaseException {
		// Refresh merges exactly as the initial load does, overwriting pool tables of the same
		// name.
		if (designTableHashMap.size() > 0) {
			resPool.getDesignTableHashMap().putAll(designTableHashMap);
		}
	}

	/**
	 * dataElemItem 是否为datadict 数据类型，根据不同的数据类型转换
	 * 
	 * @param dataElemItem 数据元素项
	 * @param valueDeft 默认值字符串
	 */
	public Object getValueDeft(DataElemItem dataElemItem, String valueDeft) {
		// A null or empty default gives null. Only DataDict items are converted, using their
		// dictionary's data type; every other item type also returns null, even when a default is
		// given. For example, a dictionary of type DINT with default "42" returns what
		// TypeConversion.StringToint gives for "42". DBINARY uses String.getBytes with the
		// platform default charset. A conversion failure becomes error 13337, naming the file, the
		// item and the raw text.
		if (StringTool.isNullOrEmpty(valueDeft)) {
			return null;
		}

		try {
			// 2: 数据字典类型
			if (dataElemItem.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				DataDict dataDict = dataElemItem.getDataDict();
				switch (dataDict.getDataType()) {
				case SystemParameter.DSTRING:
					return valueDeft;
				case SystemParameter.DSHORT:
					return TypeConversion.StringToshort(valueDeft);
				case SystemParameter.DINT:
					return TypeConversion.StringToint(valueDeft);
				case SystemParameter.DLONG:
					return TypeConversion.StringTolong(valueDeft);
				case SystemParameter.DFLOAT:
					return TypeConversion.StringTofloat(valueDeft);
				case SystemParameter.DDOUBLE:
					return TypeConversion.StringTodouble(valueDeft);
				case SystemParameter.DBINARY:
					return valueDeft.getBytes();
				case SystemParameter.DBOOLEAN:
					return TypeConversion.StringToboolean(valueDeft);
				default:
					return valueDeft;
				}
			}
		} catch (Exception e) {
			throw new BaseException("13337", e, new Object[] { pathfile,
					dataElemItem.getName(), valueDeft });
		}
		return null;
	}

	@Override
	public void bakDataToResPool() throws BaseException {
		// The backup path merges the same way as load and refresh.
		if (designTableHashMap.size() > 0) {
			resPool.getDesignTableHashMap().putAll(designTableHashMap);
		}
	}

}
