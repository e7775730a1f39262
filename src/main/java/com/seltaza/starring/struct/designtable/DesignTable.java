/*
 * Holds the design of one physical table: its name, description, a Yes/No foreign-key flag, one
 * DataElement, a node class name and description, and three string-keyed ConcurrentHashMaps of
 * Column, Index and SQLTab entries. The print, objectClone and toXML methods each walk the same
 * parts in the same order: table, data element, node class, then columns, indexes and SQL entries.
 * print writes a labelled dump to standard output and lets each child print itself. objectClone
 * builds an independent copy, and toXML serialises everything into a pretty-printed dom4j
 * document. All three read dataElement without a null check, so it has to be set before any of
 * them is called.
 */
package com.seltaza.starring.struct.designtable;

import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * @Description: 物理表设计报文结构
 */
public class DesignTable implements Serializable, Cloneable, IResData {

    /**The fields for the serial version UID */
    private static final long serialVersionUID = 1L;

    /** 表名 */
    private String                             tableName;

    /** 表描述 */
    private String                             tableDesc;

    /** 是否从表 */
    private boolean                            isForeignKey;

    /** 数据元 */
    private DataElement                        dataElement;

    /** 表对应的Java类名 */
    private String                             nodeClassName;

    /** 表对应的Java类描述 */
    private String                             nodeClassDesc;

    /** 字段列表 */
    private ConcurrentHashMap<String, Column>     columnList;

    /** 索引列表 */
    private ConcurrentHashMap<String, Index>      indexList;

    /** SQL列表 */
    private ConcurrentHashMap<String, SQLTab>     sqlList;

    /**
     * 无参构造方法
     */
    public DesignTable(){
        // The maps start empty rather than null, so print, objectClone and toXML work on a new
        // table; with no entries added, each RecNum in the XML is "0".
        this.columnList = new ConcurrentHashMap<String,Column>();
        this.indexList = new ConcurrentHashMap<String,Index>();
        this.sqlList = new ConcurrentHashMap<String,SQLTab>();
    }

    /**
     * The getName method is modifier is public,returnType is String.
     *
     * @return String
     */
    @Override
    public  String getName() {
        // The table name doubles as the generic name, so the print header and the XML Name
        // attribute show the same value.
        return this.tableName;
    }
    /**
     * The print method is modifier is public,returnType is void.
     */
    @Override
    public void print() {
        // The header uses getName, which returns tableName, so a table with no name prints
        // "-----DesignTable:null-----".
        System.out.println("-----DesignTable:" + this.getName() + "-----");

        /**
         * 表
         */
        System.out.println("Name:" + this.tableName);
        System.out.println("TableDesc:" + this.tableDesc);
        // The boolean is shown as Yes or No, the same words toXML writes for the ForeignKey
        // attribute.
        if (isForeignKey) {
            System.out.println("ForeignKey:Yes");
        } else if(!isForeignKey){
            System.out.println("ForeignKey:No");
        }

        /**
         * 数据元
         */
        System.out.println("DataElement.Name:" + this.dataElement.getElementName());
        // The data element prints its own details after the name line above; both lines
        // dereference dataElement.
        this.dataElement.print();

        /**
         * 表对应Java类
         */
        System.out.println("NodeClassName:" + this.nodeClassName);
        System.out.println("NodeClassDesc" + this.nodeClassDesc);

        /**
         * 字段列表
         */
        for (String columnKey : this.columnList.keySet()) {
            // ConcurrentHashMap key sets have no fixed order, so columns may print in a different
            // order from the one they were added in; each key is printed before Column.print runs.
            System.out.println("Column.Key:" + columnKey);
            Column column = this.columnList.get(columnKey);
            column.print();
        }

        /**
         * 索引列表
         */
        for (String indexKey : this.indexList.keySet()) {
            // Indexes print in hash order as well, and Index.print also prints every IndexColumn
            // it holds.
            System.out.println("Index.Key:" + indexKey);
            Index index = this.indexList.get(indexKey);
            index.print();
        }

        /**
         * SQL列表
         */
        for (String sqlKey : this.sqlList.keySet()) {
            // SQL entries come last; SQLTab.print labels each block with its mapper name.
            System.out.println("SQL.Key:" + sqlKey);
            SQLTab sqlTab = this.sqlList.get(sqlKey);
            sqlTab.print();
        }

    }

    /**
     * The objectClone method is modifier is public,returnType is Object.
     *
     * @return Object
     */
    @Override
    public Object objectClone() {

        // The result starts as null, so if the clone call below throws, the method returns null.
        DesignTable designTableClone = null ;
        try{

            /**
             * 设计表信息
             */
            designTableClone = (DesignTable)super.clone();
            // super.clone copies field references only, so the copy would share dataElement and
            // all three maps with this table; each of them is replaced below.
            designTableClone.dataElement = (DataElement)this.dataElement.objectClone();

            /**
             * 数据元
             */
            ConcurrentHashMap<String,DataElemItem> itemListClone = new ConcurrentHashMap<String,DataElemItem>();

            // The item map is rebuilt from this table's data element and each item is cloned, so
            // the copy's data element gets a fresh map whatever DataElement.objectClone did with
            // its own list.
            Iterator<String> itItem = this.dataElement.getItemList().keySet().iterator();
            while(itItem.hasNext()){
                 String key = itItem.next();
                 DataElemItem dataElemItem = this.dataElement.getItemList().get(key);
                 DataElemItem dataElemItemClone = (DataElemItem)dataElemItem.objectClone();
                 itemListClone.put(key, dataElemItemClone);
            }
            // This replaces the item map on the cloned data element, not on the original.
            designTableClone.dataElement.setItemList(itemListClone);

            /**
             * 字段信息
             */
            ConcurrentHashMap<String,Column> columnListClone = new ConcurrentHashMap<String,Column>();

            // Column.objectClone is a field-by-field copy, but Column holds only Strings and
            // booleans, so each copied column can change without affecting the original.
            Iterator<String> itColumn = this.columnList.keySet().iterator();
            while(itColumn.hasNext()){
                String columnKey = itColumn.next();
                Column column = this.columnList.get(columnKey);
                Column columnClone = (Column)column.objectClone();
                columnListClone.put(columnKey, columnClone);
            }
            designTableClone.setColumnList(columnListClone);

            /**
             * 索引信息
             */
            ConcurrentHashMap<String,Index> indexListClone = new ConcurrentHashMap<String,Index>();

            // Index.objectClone also rebuilds its IndexColumn map, so index copies are independent
            // two levels deep.
            Iterator<String> itIndex = this.indexList.keySet().iterator();
            while(itIndex.hasNext()){
                String indexKey = itIndex.next();
                Index index = this.indexList.get(indexKey);
                Index indexClone = (Index)index.objectClone();
                indexListClone.put(indexKey, indexClone);
            }
            designTableClone.setIndexList(indexListClone);

            /**
             * SQL信息
             */
            ConcurrentHashMap<String,SQLTab> sqlListClone = new ConcurrentHashMap<String,SQLTab>();

            // Keys are reused as they are; only the SQLTab values are cloned.
            Iterator<String> itsql = this.sqlList.keySet().iterator();
            while(itsql.hasNext()){
                String sqlKey = itsql.next();
                SQLTab sql = this.sqlList.get(sqlKey);
                SQLTab sqlClone = (SQLTab)sql.objectClone();
                sqlListClone.put(sqlKey, sqlClone);
            }
            designTableClone.setSqlList(sqlListClone);

        }catch(CloneNotSupportedException e){
            // Object.clone throws this only for classes that are not Cloneable, and this class is
            // Cloneable; the catch exists because clone declares the checked exception.
            e.printStackTrace();
        }

       // On success this is a copy whose maps and data element items are fresh objects; later
       // changes to either table leave the other unchanged.
       return designTableClone;
    }

    /**
     * The toXML method is modifier is public,returnType is String.
     *
     * @return String
     */
    @Override
    public String toXML() {

        //新建一个document
        Document document = DocumentHelper.createDocument();

        //新建根节点
        Element dom = document.addElement("DataTableTab");

        /**
         * 物理表信息
         */
        Element root = dom.addElement("DataTable");
        // The table becomes a DataTable element under a DataTableTab root, so the document always
        // has two levels above the data element.
        root.addAttribute("Name", this.tableName);
        root.addAttribute("TableDesc", this.tableDesc);
        // Booleans are written as "Yes" or "No" strings here and in every flag attribute below.
        root.addAttribute("ForeignKey", this.isForeignKey ? "Yes" : "No");

        /**
         * 数据元
         */
        Element dataEle = root.addElement("DataElement");
        // The integer data type becomes a word: 1 gives "Struct", 2 gives "Field", and any other
        // value gives an empty attribute.
        if (this.dataElement.getDataType() == 1) {
            dataEle.addAttribute("DataType", "Struct");
        } else if (this.dataElement.getDataType() == 2) {
            dataEle.addAttribute("DataType", "Field");
        } else {
            dataEle.addAttribute("DataType", "");
        }
        dataEle.addAttribute("ElemName", this.dataElement.getElementName());
        dataEle.addAttribute("ElemDesc", this.dataElement.getElementDesc());
        dataEle.addAttribute("NodeClassName", this.dataElement.getNodeClassName());
        dataEle.addAttribute("NodeClassDesc", this.dataElement.getNodeClassDesc());
        dataEle.addAttribute("XmlNodeName", this.dataElement.getXmlNodeName());

        // RecNum is the item count; a data element with 3 items writes RecNum="3" followed by 3
        // Item elements.
        Element ItemTab = dataEle.addElement("ItemTab");
        // 属性
        ItemTab.addAttribute("RecNum", String.valueOf(this.dataElement.getItemList().size()));

        Iterator<Map.Entry<String, DataElemItem>> itItem = this.dataElement.getItemList().entrySet()
                .iterator();
        while (itItem.hasNext()) {
            Map.Entry<String, DataElemItem> entry = itItem.next();
            DataElemItem dataItem = entry.getValue();
            Element Item = ItemTab.addElement("Item");
            // 属性
            Item.addAttribute("ItemName", dataItem.getItemName());
            Item.addAttribute("ItemDesc", dataItem.getItemDesc());

            // Item types 1 to 4 map to DataElem, DataDict, Abstract and EnumElem, and any other
            // number gives an empty string.
            if (dataItem.getItemType() == 1) {
                Item.addAttribute("ItemType", "DataElem");
            } else if (dataItem.getItemType() == 2) {
                Item.addAttribute("ItemType", "DataDict");
            } else if (dataItem.getItemType() == 3) {
                Item.addAttribute("ItemType", "Abstract");
            } else if (dataItem.getItemType() == 4) {
                Item.addAttribute("ItemType", "EnumElem");
            } else {
                Item.addAttribute("ItemType", "");
            }
            Item.addAttribute("TypeName", dataItem.getTypeName());

            // Null and empty defaults both become ""; any other default value is written through
            // its toString.
            if ((dataItem.getValueDeft() == null)
                    || ("".equals(dataItem.getValueDeft()))) {
                Item.addAttribute("ItemDeft", "");
            } else {
                Item.addAttribute("ItemDeft", dataItem.getValueDeft()
                        .toString());
            }

            // Element type 3 is written as "Yes", 4 as "No", and any other value as empty.
            if (dataItem.getElementType() == 3) {
                Item.addAttribute("ElemType", "Yes");
            } else if (dataItem.getElementType() == 4) {
                Item.addAttribute("ElemType", "No");
            } else {
                Item.addAttribute("ElemType", "");
            }

            Item.addAttribute("Array", dataItem.isArray() ? "Yes" : "No");
            // Node type 1 becomes "Node" and 2 becomes "Att"; other values leave the attribute
            // empty.
            if (dataItem.getNodeType() == 1) {
                Item.addAttribute("NodeType", "Node");
            } else if (dataItem.getNodeType() == 2) {
                Item.addAttribute("NodeType", "Att");
            } else {
                Item.addAttribute("NodeType", "");
            }
            Item.addAttribute("Security", dataItem.isSecurity() ? "Yes" : "No");
            Item.addAttribute("EnumName", dataItem.getEnumName());
            Item.addAttribute("EnumKvp", dataItem.getEnumKvp());
            Item.addAttribute("RelateItemName", dataItem.getRelateItemName());
            // 子节点元素
            Element itemScopeExpr = Item.addElement("ScopeExpr");
            // Every ScopeExpr is written as an empty CDATA section; none of the item's own values
            // are used here.
            itemScopeExpr.setText("<![CDATA[" + "" + "]]>");

        }

        /**
         * 物理表对应的Java类
         */
        Element nodeClass = root.addElement("NodeClass");
        // These are the table's own node class fields, written in addition to the data element's
        // NodeClassName and NodeClassDesc above.
        nodeClass.addAttribute("Name", this.nodeClassName);
        nodeClass.addAttribute("Desc", this.nodeClassDesc);

        /**
         * 字段列表
         */
        Element ColumnTab = root.addElement("ColumnTab");
        // The count comes from the same map the loop walks, so it matches the number of Column
        // elements unless the map changes during serialisation.
        ColumnTab.addAttribute("RecNum", String.valueOf(this.columnList.size()));

        Iterator<Map.Entry<String, Column>> itColumn = this.columnList.entrySet()
                .iterator();
        while (itColumn.hasNext()) {
            Map.Entry<String, Column> entry = itColumn.next();
            Column column = entry.getValue();
            Element Column = ColumnTab.addElement("Column");
            // 属性
            Column.addAttribute("SeqNo", column.getSeqNo());
            Column.addAttribute("ChineseName", column.getChineseName());
            Column.addAttribute("ColumnName", column.getColumnName());
            Column.addAttribute("TypeFlag", column.getTypeFlag());
            Column.addAttribute("Length", column.getLength());
            // NullFlag and PrimaryKey become Yes/No strings; the other column attributes are
            // copied as stored, all as Strings.
            Column.addAttribute("NullFlag", column.isNullFlag() ? "Yes" : "No");
            Column.addAttribute("DefStr", column.getDefStr());
            Column.addAttribute("PrimaryKey", column.isPrimaryKey() ? "Yes" : "No");
            Column.addAttribute("ForeignKeyTableName", column.getForeignKeyTableName());
            Column.addAttribute("ForeignKeyColumnName", column.getForeignKeyColumnName());
            Column.addAttribute("ColumnDesc", column.getColumnDesc());

            Element ColumnRange = Column.addElement("ColumnRange");
            // A null range is written as an empty CDATA section.
            ColumnRange.setText("<![CDATA[" + (column.getColumnRange() == null ? "" : column.getColumnRange()) + "]]>");

        }

        /**
         * 索引列表
         */
        Element IndexTab = root.addElement("IndexTab");
        // Index elements appear in hash order, not in any order kept by the caller.
        IndexTab.addAttribute("RecNum", String.valueOf(this.indexList.size()));

        Iterator<Map.Entry<String, Index>> itIndex = this.indexList.entrySet().iterator();
        while (itIndex.hasNext()) {
            Map.Entry<String, Index> entry = itIndex.next();
            Index index = entry.getValue();
            Element Index = IndexTab.addElement("Index");
            // 属性
            Index.addAttribute("IndexName", index.getIndexName());
            Index.addAttribute("IndexDesc", index.getIndexDesc());
            Index.addAttribute("UniqueFlag", index.isUniqueFlag() ? "Yes" : "No");
            Index.addAttribute("ClusteredFlag", index.isClusteredFlag() ? "Yes" : "No");

            // Each index has its own nested RecNum that counts only its index columns; an index on
            // two columns writes RecNum="2".
            Element IndexColumnTab = Index.addElement("IndexColumnTab");
            IndexColumnTab
                    .addAttribute("RecNum", String.valueOf(index.getIndexColumnList().size()));

            Iterator<Map.Entry<String, IndexColumn>> itIndexColumn = index.getIndexColumnList()
                    .entrySet().iterator();
            while (itIndexColumn.hasNext()) {
                Map.Entry<String, IndexColumn> entryColumn = itIndexColumn.next();
                IndexColumn indexColumn = entryColumn.getValue();
                Element IndexColumn = IndexColumnTab.addElement("IndexColumn");
                // 属性
                IndexColumn.addAttribute("SeqNo", indexColumn.getSeqNo());
                IndexColumn.addAttribute("ColumnName", indexColumn.getColumnName());

            }

        }

        /**
         * SQL列表
         */
        Element SQLTab = root.addElement("SQLTab");
        SQLTab.addAttribute("RecNum", String.valueOf(this.sqlList.size()));

        Iterator<Map.Entry<String, SQLTab>> itsql = this.sqlList.entrySet().iterator();
        while (itsql.hasNext()) {
            Map.Entry<String, SQLTab> entry = itsql.next();
            SQLTab sqlTab = entry.getValue();

            // Each SQL entry becomes one SQL element with six attributes and one SQLStr child.
            Element SQL = SQLTab.addElement("SQL");
            // 属性
            SQL.addAttribute("SubListType", sqlTab.getSubListType());
            SQL.addAttribute("TypeFlag", sqlTab.getTypeFlag());
            SQL.addAttribute("MapperName", sqlTab.getMapperName());
            SQL.addAttribute("InElemName", sqlTab.getInElemName());
            SQL.addAttribute("OutElemName", sqlTab.getOutElemName());
            SQL.addAttribute("PageFlag", sqlTab.isPageFlag() ? "Yes" : "No");

            Element SQLStr = SQL.addElement("SQLStr");
            // The statement is wrapped in literal CDATA markers, which the writer below leaves
            // unescaped.
            SQLStr.setText("<![CDATA[" + sqlTab.getSqlStr() + "]]>");

        }

        // 格式化输出
        OutputFormat format = OutputFormat.createPrettyPrint();
        StringWriter writer = new StringWriter();
        // Escaping is switched off on this writer so the literal CDATA markers added by setText
        // come out as real CDATA sections instead of &lt;![CDATA[ text.
        XMLWriter xmlwriter = new XMLWriter(writer, format);
        // 不转义文本，保留CDATA标记
        xmlwriter.setEscapeText(false);
        try {
            // 生成XML字符串
            xmlwriter.write(document);
            // The string is built before the finally block closes the writers, so closing cannot
            // change the returned XML.
            return writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // When writing fails, callers get an empty string rather than null or an exception.
            return "";
        } finally {
            try {
                if (writer != null) {
                    // Closing a StringWriter has no effect on its buffer; the XMLWriter is then
                    // closed as well.
                    writer.close();
                }
                if (xmlwriter != null) {
                    xmlwriter.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The getTableName method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getTableName() {
        return tableName;
    }

    /**
     * The setTableName method is modifier is public,returnType is void.
     *
     * @param tableName
     *            表名
     */
    public void setTableName(String tableName) {
        // The same value is returned by getName and written as the Name attribute of DataTable.
        this.tableName = tableName;
    }

    /**
     * The getTableDesc method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getTableDesc() {
        return tableDesc;
    }

    /**
     * The setTableDesc method is modifier is public,returnType is void.
     *
     * @param tableDesc
     *            表描述
     */
    public void setTableDesc(String tableDesc) {
        this.tableDesc = tableDesc;
    }

    /**
     * The isForeignKey method is modifier is public,returnType is boolean.
     *
     * @return boolean
     */
    public boolean isForeignKey() {
        return isForeignKey;
    }

    /**
     * The setForeignKey method is modifier is public,returnType is void.
     *
     * @param isForeignKey
     *            是否从表
     */
    public void setForeignKey(boolean isForeignKey) {
        this.isForeignKey = isForeignKey;
    }

    /**
     * The getDataElement method is modifier is public,returnType is DataElement.
     *
     * @return DataElement
     */
    public DataElement getDataElement() {
        return dataElement;
    }

    /**
     * The setDataElement method is modifier is public,returnType is void.
     *
     * @param dataElement
     *            数据元
     */
    public void setDataElement(DataElement dataElement) {
        // The reference is stored as given; print, objectClone and toXML all read through it.
        this.dataElement = dataElement;
    }

    /**
     * The getNodeClassName method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getNodeClassName() {
        return nodeClassName;
    }

    /**
     * The setNodeClassName method is modifier is public,returnType is void.
     *
     * @param nodeClassName
     *            表对应的Java类名
     */
    public void setNodeClassName(String nodeClassName) {
        this.nodeClassName = nodeClassName;
    }

    /**
     * The getNodeClassDesc method is modifier is public,returnType is String.
     *
     * @return String
     */
    public String getNodeClassDesc() {
        return nodeClassDesc;
    }

    /**
     * The setNodeClassDesc method is modifier is public,returnType is void.
     *
     * @param nodeClassDesc
     *            表对应的Java类描述
     */
    public void setNodeClassDesc(String nodeClassDesc) {
        this.nodeClassDesc = nodeClassDesc;
    }

    /**
     * The getColumnList method is modifier is public,returnType is ConcurrentHashMap<String,Column>.
     *
     * @return ConcurrentHashMap<String,Column>
     */
    public ConcurrentHashMap<String, Column> getColumnList() {
        // Returns the live map, so entries a caller adds or removes show up in later print, toXML
        // and objectClone calls.
        return columnList;
    }

    /**
     * The setColumnList method is modifier is public,returnType is void.
     *
     * @param columnList
     *            字段列表
     */
    public void setColumnList(ConcurrentHashMap<String, Column> columnList) {
        // objectClone uses this setter to give a copy its own map; the new map replaces the old
        // one without merging.
        this.columnList = columnList;
    }

    /**
     * The getIndexList method is modifier is public,returnType is ConcurrentHashMap<String,Index>.
     *
     * @return ConcurrentHashMap<String,Index>
     */
    public ConcurrentHashMap<String, Index> getIndexList() {
        // Returns the live index map, not a copy.
        return indexList;
    }

    /**
     * The setIndexList method is modifier is public,returnType is void.
     *
     * @param indexList
     *            索引列表
     */
    public void setIndexList(ConcurrentHashMap<String, Index> indexList) {
        this.indexList = indexList;
    }

    /**
     * The getSqlList method is modifier is public,returnType is ConcurrentHashMap<String,SQLTab>.
     *
     * @return ConcurrentHashMap<String,SQLTab>
     */
    public ConcurrentHashMap<String, SQLTab> getSqlList() {
        // Returns the live SQL map; toXML writes whatever it holds when called.
        return sqlList;
    }

    /**
     * The setSqlList method is modifier is public,returnType is void.
     *
     * @param sqlList
     *            SQL列表
     */
    public void setSqlList(ConcurrentHashMap<String, SQLTab> sqlList) {
        // The passed map is used directly, so later changes made through the caller's reference
        // affect this table.
        this.sqlList = sqlList;
    }
}
