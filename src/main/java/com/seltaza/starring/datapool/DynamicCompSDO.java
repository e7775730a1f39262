/*
 * Holds a composite record whose item structure grows while data is loaded. Setting the "__BUF"
 * item parses its text as JSON or XML, chosen by the "__TYPE" item, and each key, attribute or
 * child element met is added as an item before its value is stored. mapToValue walks Jackson's Map
 * and ArrayList tree and elementToValue walks a dom4j element tree; both recurse into the nested
 * CompSDO returned by getValue. addItem builds each new item from the data dictionary for leaf
 * values or the element pool for nested records. The setValue and set overrides store values and
 * run the parse whenever "__BUF" is written, so "__TYPE" must be set first.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.datapool.util.XmlOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.util.StringTool;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 动态组合类型SDO
 * 业务元素为动态类型数据实体类,适用于消息数据化对象
 *
 */
public class DynamicCompSDO extends CompSDO implements Serializable,Cloneable{
    
    private static final long serialVersionUID = 1L;

    /**
     * One Jackson mapper is shared by all instances; ObjectMapper is thread-safe for reading once
     * configured.
     */
    private static ObjectMapper mapper = new ObjectMapper();
    
    /**
     * 动态类型compSDO的初始化
     * 1构造特殊的data_element数据结构
     * 2设置标志__TYPE值为0(JSON)
     * @param elementdata
     */
    public DynamicCompSDO(String elementdata){
        super(elementdata);
        // The superclass constructor loads the structure named by elementdata; it is replaced by a
        // clone, giving this instance its own DataElement object to grow as items are added.
        elemStruct = (DataElement)elemStruct.objectClone();//动态类型是clone的
        // JSON is the default parse format; a caller wanting XML must overwrite __TYPE before
        // writing __BUF.
        setValue("__TYPE", SystemParameter.DYNAMIC_DATA_TYPE_JSON);
    }
    
    /**
     * xml转换成动态类型数据对象.转换过程中动态构造数据结构
     * @param xml
     */
    private void xmlToDynamicSDO(String xml){
        Document document;
        try {
            // Any failure, parse or mapping, is logged with the raw text and rethrown as 10140.
            document = XmlOper.stringToDocument(xml);
            elementToValue(document.getRootElement());
        } catch (Exception e) {
            TransLog.getInstance().error("xmlToDynamicSDO.XML:"+xml);
            throw new BaseException("10140",e);
        } 
    }
    
    
    /**
     * CompSDO 只搜索数据字典.增加的顺序为树平行遍历的方式         
     * @param importDataDict
     * @return tempAttr
     */
    public DataElemItem addItemByDataDict(String importDataDict){
    	// Defaults: not a list, and stored as a node rather than an attribute.
    	return addItemByDataDict(importDataDict,false,true);
    }
    
    /**
     * CompSDO 只搜索数据字典.增加的顺序为树平行遍历的方式
     * 公共接口,有基本元素和字典表搜策略
     * @param importDataDict
     * @return tempAttr
     */
    public DataElemItem addItemByDataDict(String importDataDict,boolean listFalg,boolean endItem){
    	// typeKey 2 selects the data-dictionary branch of addItem.
    	return addItem(2,importDataDict,listFalg,endItem);
    }    
    
    /**
     * CompSDO 只搜索组合元素
     * @param importDataElem
     * @return
     */
    public DataElemItem addItemByDataElem(String importDataElem){
    	return addItemByDataElem(importDataElem,false);	
    }
    
    /**
     * CompSDO 只搜索组合元素
     * @param importDataElem
     * @param listFlag 是否为列表
     * @return
     */
    public DataElemItem addItemByDataElem(String importDataElem,boolean listFlag){
    	// typeKey 1 selects the element-pool branch; endItem is always true here, so the item is a
    	// node.
    	return addItem(1, importDataElem,listFlag,true);
    }
    	
    
    /**
     * CompSDO 有基本元素和字典表搜策略
     * 按类型在数据字典和元素字典中搜寻字段属性(基本)
     * @param newItemName
     * @param typeKey 1－组合元素 2－基本元素
     * @return
     */
    public  DataElemItem addItem(int typeKey,String newItemName, boolean listFlag,boolean endItem){
        DataElemItem item = new DataElemItem();
        item.setItemName(newItemName);
        // listFlag marks the item as an array so its values are held by index. endItem chooses
        // between node and attribute node type; elementToValue passes true for child elements and
        // false for XML attributes.
        if(listFlag){
            item.setArray(true);
        }else{
            item.setArray(false);
        }
        
        if(endItem){
            item.setNodeType(SystemParameter.ELEM_NODETYPE_NODE);
        }else{
            item.setNodeType(SystemParameter.ELEM_NODETYPE_ATT);
        }
        item.setElementType(SystemParameter.ELEM_XML_TYPE_APP_VAR);
        
        // For typeKey 2 the dictionary entry is dereferenced at once, so one named newItemName is
        // expected to exist; the item's type name is the key itself.
        if(typeKey==2){
            DataDict attrDataDict = (DataDict)PoolOperate.getResData(PoolOperate.DATADICT,newItemName);

            item.setDataDict(attrDataDict);
            item.setTypeName(newItemName);
            item.setItemDesc(attrDataDict.getDesc());
            item.setItemType(SystemParameter.ELEM_ITEMTYPE_DATADICT); //基本元素 
        }else{
            ConcurrentHashMap resPool = (ConcurrentHashMap)PoolOperate.getResPool(PoolOperate.DATAELEM);
            // Any other typeKey looks for a pooled DataElement of that name. When none exists, the
            // item takes this record's own element name and description, so for {"x":{"y":1}} with
            // no pooled element "x", item x gets this record's element type name.
            if(resPool.containsKey(newItemName)){
                DataElement data = (DataElement)resPool.get(newItemName);
                item.setItemDesc(data.getElementDesc());
                item.setItemType(SystemParameter.ELEM_ITEMTYPE_DATAELEM);//组合元素
                item.setTypeName(data.getElementName());
            }else{
                item.setItemDesc(this.getDataElement().getElementDesc());
                item.setItemType(SystemParameter.ELEM_ITEMTYPE_DATAELEM);//组合元素
                item.setTypeName(this.getDataElement().getElementName());
            }           
        } 
        // The item is registered on this record's structure, not on a nested one.
        this.getDataElement().addDataElemItem(newItemName,item);
        
        return item;
    }
    
    
    /**
     * 递归处理
     * 处理过程：
         * 1从根节点结构开始加载，根据elementName的对应标签判断是否是CompSDO还是FieldSDO，
         * 2如果是FieldSDO,调用set以节点值进行填充
         * 3如果是CompSDO,则继续递归处理
     * @param element
     * @param nodeSdo
     */
    private void treeStruct(Element element,CompSDO nodeSdo){
        // Fills nodeSdo from element in two passes, attributes first, then child elements.
        DataElement dataElement = nodeSdo.getDataElement();
        //获取属性值
        int size = element.attributeCount();
        for (int i = 0; i < size; i++) { 
            Node node = element.attribute(i);
            String fieldSDOName = node.getName();
            // Attributes become dictionary items with attribute node type, and each attribute's
            // text is stored as a single value.
            if (!dataElement.getItemList().containsKey(fieldSDOName)){
                addItem(2,fieldSDOName,false,false);                            
                TransLog.getInstance().debug("xmltoSDO element.subAttr["+i+"].name=["+fieldSDOName+"] containsKey");
            }else{
                TransLog.getInstance().debug("xmltoSDO element.subAttr["+i+"].name=["+fieldSDOName+"] not containsKey");
            }           
            
            String value = node.getText();
            nodeSdo.setValue(fieldSDOName, value);
            TransLog.getInstance().debug("xmltoSDO element.subAttr["+i+"].name=["+fieldSDOName+"], value=["+value+"]");
        }
        
        
        // temp records the names already seen among the children; a second child with the same
        // name marks that item as an array, so two <b> children turn b into an array item.
        Map<String,String> temp = new HashMap<String,String>();
        int size1 = element.nodeCount();
        for (int i = 0; i < size1; i++) {           
            Node node = element.node(i);    
            if(node != null && node instanceof Element){
                String fieldSDOName = node.getName();// 获取属性名
                // Text-only children hold a value; others are nested records filled by recursing
                // into the CompSDO under that name.
                if(((Element)node).isTextOnly()){
                    if (!dataElement.getItemList().containsKey(fieldSDOName)){
                        TransLog.getInstance().debug("xmltoSDO element.subElement["+i+"].name=["+fieldSDOName+"]not containsKey");
                        addItem(1,fieldSDOName,false,true);
                    }                           
                    String value = node.getText();
                    setValue(fieldSDOName,value);
                    
                    TransLog.getInstance().debug("xmltoSDO element.subElement["+i+"].name=["+fieldSDOName+"],value=["+value+"]");
                    
                }else{
                    if(!getDataElement().getItemList().containsKey(fieldSDOName)){
                        TransLog.getInstance().debug("xmltoSDO element.subElement["+i+"].name=["+fieldSDOName+"]not containsKey");
                        addItem(1,fieldSDOName,false,true);
                    }
                    CompSDO value = (CompSDO)nodeSdo.getValue(fieldSDOName);
                    TransLog.getInstance().debug("xmltoSDO element.subElement["+i+"].name=["+fieldSDOName+"] is CompSDO----");
                    treeStruct((Element)node, value);   //进行递归
                }
                
                if(temp.containsKey(fieldSDOName)){
                    DataElemItem item = getDataElement().getDataElemItem(fieldSDOName);
                    item.setArray(true);
                }else {
                    temp.put(fieldSDOName,fieldSDOName);
                }       
            }
        } 
    }
    
    @Override
    public void elementToValue(Element element) {
        DataElement dataElement = getDataElement();
        //获取属性值
        int size = element.attributeCount();
        // Attributes are added as dictionary items with attribute node type, then their text is
        // stored as the item's value.
        for (int i = 0; i < size; i++) { 
            Node node = element.attribute(i);
            String fieldSDOName = node.getName();
            if (!dataElement.getItemList().containsKey(fieldSDOName)){
                addItem(2, fieldSDOName,false,false);                          
                TransLog.getInstance().debug("xmltoSDO element.subAttr["+i+"].name=["+fieldSDOName+"] containsKey");
            }else{
                TransLog.getInstance().debug("xmltoSDO element.subAttr["+i+"].name=["+fieldSDOName+"] not containsKey");
            }              
            
            String value = node.getText();
            setValue(fieldSDOName, value);
            TransLog.getInstance().debug("xmltoSDO element.subAttr["+i+"].name=["+fieldSDOName+"], value=["+value+"]");
        }   
        
        
        // temp holds the names whose children are already handled, so each distinct child name is
        // processed once, at its first occurrence.
        Map<String,String> temp = new HashMap<String,String>();
        int size1 = element.nodeCount();
        for (int i = 0; i < size1; i++) {          
            Node node = element.node(i);    
            if(node != null && node instanceof Element){
                if(!temp.containsKey(node.getName())){
                    // elements(name) returns every child with that name in document order,
                    // including ones after other siblings, and position j becomes the value index.
                    // For <r><b>1</b><c/><b>2</b></r>, both b children are handled at the first b,
                    // storing 1 at index 0 and 2 at index 1, and the later b node is skipped.
                    List<Element> list = element.elements(node.getName());  
                    for(int j=0; j<list.size(); j++){
                        Element elem = list.get(j);
                        String name = elem.getName();
                        boolean arrayFlag = false;
                        
                        // More than one same-named child makes a new item an array; the flag
                        // matters only when the item is created, since an item already in the
                        // structure keeps its settings.
                        if(list.size()>1){
                            arrayFlag = true;
                        }
                        
                        // Text-only children are leaf values from the data dictionary; children
                        // with their own content become nested records from the element pool.
                        if(elem.isTextOnly()){
                            if (!dataElement.getItemList().containsKey(name)){
                                addItem( 2,name,arrayFlag,true);
                            }                              
                            String value = elem.getText();
                            setValue(name,value, j);
                        }else{
                            if(!dataElement.getItemList().containsKey(name)){
                                 addItem(1,name,arrayFlag,true);
                             }
                            // The cast expects getValue(name, j) to return the nested CompSDO at
                            // index j, which the recursion then fills.
                            CompSDO sdo = (CompSDO)getValue(name, j);
                            
                            //设置类型
                            if(sdo.getElementName().equals("__DYNAMIC_DATA")){
                            	sdo.setValue("__TYPE", SystemParameter.DYNAMIC_DATA_TYPE_XML);
                            }
                            
                            TransLog.getInstance().debug("xmltoSDO element.subElement["+i+"].name=["+name+"] is CompSDO----");
                            // Dispatches to the nested object's own elementToValue override.
                            sdo.elementToValue(elem);//树形递归
                        }
                        temp.put(name,name);
                    }
                }   
            }
        }
    }   
    
    /**
     * json 转动态类型数据对象. 采用jackson的map转换方式
     * 但是仅仅支持HashMap，数组需要采用ArrayList
     * 常用类型如下：
     *     1 "age":21,
     *     2 "properties":{"color":"blue","model":"5063t"},
     *     3"grade":["A","B","C"], 
     * @param json
     */
    private void jsonToDynamicSDO(String json){
        // Null or empty JSON raises 10001 rather than being treated as an empty object.
        if(StringTool.isNullOrEmpty(json)){
            throw new BaseException("10001", new Object[] { "json" });
        }       
        Map<String,Object> jsonInMap;
        try {
            // 读取jsonInput字符串的内容，用map对象封装起来，key为String、value为Object
            jsonInMap = mapper.readValue(json, new TypeReference<Map<String,Object>>(){});
            mapToValue(jsonInMap);
        }catch (JsonParseException e) {
            TransLog.getInstance().error("jsonToDynamicSDO.JSON:"+json);
            throw new BaseException("10140",e);
        }catch (JsonMappingException  e) { 
            TransLog.getInstance().error("jsonToDynamicSDO.JSON:"+json);
            throw new BaseException("10140",e);
        }catch (IOException e) {
            TransLog.getInstance().error("jsonToDynamicSDO.JSON:"+json);
            throw new BaseException("10140",e);
        }
    }
    
    
	/**
	 * jsonMap : json转换成的map
     * 递归处理
     * 1从根节点结构开始,nodeSdo是对应jsonMap的对象
     * 2如果值是列表或者Map类型，采用递归操作
     * 3根据每个数据的类型按不同的策略进行属性结构的扩充，过程增加数据元素字典和数据字典
     * @param jsonMap
     * @param nodeSdo
     */
    @SuppressWarnings("unchecked")
	private void treeStruct(Map<String,Object> jsonMap, CompSDO nodeSdo){
        //从根节点开始处理
        DataElemItem subElemItem = null;  
        DataElement dataElement = nodeSdo.getDataElement(); 
          //子节点再次分类处理
        Iterator<String> it = jsonMap.keySet().iterator();
        while(it.hasNext()) {
            String key = it.next();
            
            //获取json的当前key对应的value（每次循环都会新生成的),最后更改的是nodeSdo本身
            Object node = jsonMap.get(key); 
            if(node != null){
            	if(node instanceof ArrayList){
	                TransLog.getInstance().debug("jsontoSDO element["+key+"].subKey=["+key+"] is List-----");
	                ArrayList  list = (ArrayList)node;
	                int size = list.size();
	                // An empty list still creates a dictionary list item, so the key exists with
	                // no values.
	                if(size == 0){
	                    subElemItem = addItem(2,key,true,true);    
	                }
	                for(int i = 0;i<size;i++){
	                    //取出每个数组中的对象,判断是列表、Map 或者简单数据类型
	                    Object obj = list.get(i);
	                    if(obj instanceof Map){
	                        subElemItem = addItem(1,key,true,true);

	                        @SuppressWarnings("rawtypes")
							CompSDO sdo = (CompSDO)nodeSdo.getValue(key,i);
	                        treeStruct((Map)obj,sdo); //递归，以处理的对象为入参，相当于obj本身就是对应每个循环中的jsonMap 
	                    }else if(obj instanceof ArrayList){
	                        //TODO 多维数组
	                    }else{
	                        //增加结构,数值只能是索引值 
	                    	subElemItem = addItem(2,key,true,true);

	                    	nodeSdo.setValue(key, obj, i);
	                    }
	                }
	                
	            }else if(node instanceof Map){
	                subElemItem = addItem(1,key,false,true);//建立结构
	                @SuppressWarnings("rawtypes")
					CompSDO sdo = (CompSDO)nodeSdo.getValue(key);	                
	                treeStruct((Map)node, sdo); 
	            }else{
	                //基础数据 
	                subElemItem = addItem(2,key,true,true);

                    nodeSdo.setValue(key, node);
	            }
            }else{
                //节点值为null的情况下的处理机制
	            //客户数据字典对应关系
	            DataDict attrDataDict = (DataDict)PoolOperate.getResData(PoolOperate.DATADICT,key);
	            if(subElemItem != null){
	                subElemItem.setDataDict(attrDataDict);
	                subElemItem.setItemDesc(key);
	            }
	            nodeSdo.setValue(key, null);
            }
        }
    }
     
    @SuppressWarnings("unchecked")
    @Override
    public void mapToValue(Map<String,Object> jsonMap) {
        //从根节点开始处理
        DataElemItem subElemItem = null;
        DataElement dataElement = getDataElement();              
          //子节点再次分类处理
        Iterator<String> it = jsonMap.keySet().iterator();
        // Keys are visited in the map's iteration order; Jackson's default LinkedHashMap keeps
        // JSON order.
        while(it.hasNext()) {
            String key = it.next();                         
            //获取json的当前key对应的value（每次循环都会新生成的）
            Object node = jsonMap.get(key);
            if(node != null){
                //只处理非空数据
	            if(node instanceof ArrayList){//JSONArray
	                TransLog.getInstance().debug("jsontoSDO element["+key+"].subKey=["+key+"] is List-----");
	                ArrayList  list = (ArrayList)node;
	                int size = list.size();
	                
	                // An empty array adds a dictionary list item only when the key is not yet
	                // defined, so a predefined item keeps its type, and no value is stored;
	                // {"tags":[]} on a record without tags adds tags as an empty list item.
	                if((size == 0)&&(!dataElement.getItemList().containsKey(key))){//数组为0也可能先存在于数据元素中，不能直接增加
	                    subElemItem = addItem(2,key,true,true);  
	                }
	                // Each element's index i becomes its value index, so ["A","B","C"] stores A, B
	                // and C at 0, 1 and 2 under one list item.
	                for(int i = 0;i<size;i++){
	                    //取出每个数组中的对象,判断是列表、Map 或者简单数据类型
	                	Object obj = list.get(i);
	                    // Object elements make the key a list of nested records; each one is
	                    // fetched at index i and filled by recursion.
	                    if(obj instanceof Map){
	                        if(!dataElement.getItemList().containsKey(key)){
	                            subElemItem = addItem(1,key,true,true);//建立结构
	                        }
	                        
	                        //从根节点开始处理
	                        @SuppressWarnings("rawtypes")
							CompSDO sdo = (CompSDO)getValue(key,i);
	                        sdo.mapToValue((Map<String,Object>)obj); //递归，以处理的对象为入参，相当于obj本身就是对应每个循环中的jsonMap   
	                    }else if(obj instanceof ArrayList){
	                        //TODO 多维数组
	                    }else{
	                        //增加结构,数值只能是索引值
	                    	if(!dataElement.getItemList().containsKey(key)){
	                    		subElemItem = addItem(2,key,true,true);
	                    	}
	                    	setValue(key,obj, i);
	                    }
	                }
	                
	            }else if(node instanceof Map){
	            	// A JSON object maps to a single, non-list nested record; for
	            	// "properties":{"color":"blue"} the item properties is added here and the
	            	// nested record's mapToValue then handles color.
	            	if(!dataElement.getItemList().containsKey(key)){
		                subElemItem = addItem(1,key,false,true);//建立结构
	            	}	               
	                @SuppressWarnings("rawtypes")
					CompSDO sdo = (CompSDO)getValue(key);	                
	                sdo.mapToValue((Map<String,Object>)node); 
	            }else{
	                //基础数据
	            	if(!dataElement.getItemList().containsKey(key)){
		                subElemItem = addItem(2,key,false,true);//建立结构
	            	}
	                // Scalars replace any earlier value through setValue, so "age":21 stores the
	                // Integer 21; a "__BUF" key here triggers a further parse through the setValue
	                // override.
	                setValue(key,node);
	            }
            }else{
            	// A JSON null still defines the item, as a non-list dictionary item, and stores
            	// null as its value.
            	if(!dataElement.getItemList().containsKey(key)){
		            subElemItem = addItem(2,key,false,true);//建立结构
            	}
                setValue(key,null);
            }
        }        
    }
    
	private void setDynamicSDO(Object buf,Object type){
        String buff = (String)buf;  
        // A null or empty buffer leaves the record unchanged, so clearing __BUF does not trigger a
        // parse.
        if((buff == null)||(buff.length() == 0)){
            return;
        }
        
        // buf must be a String and type an Integer; any other class fails the cast.
        Integer typeId = (Integer)type;
        TransLog.getInstance().debug("DynamicComp.set type-["+type+"],buf=[/n"+buf+"/n]");
        // Only the two dynamic type codes are accepted; any other __TYPE raises 11014 with the
        // value found and the accepted codes.
        if(typeId.intValue() == SystemParameter.DYNAMIC_DATA_TYPE_JSON){
            //json  
            jsonToDynamicSDO(buff);
        }else if(typeId.intValue() == SystemParameter.DYNAMIC_DATA_TYPE_XML){
            //xml
            xmlToDynamicSDO(buff);
        }else{
            //数据异常
            throw new BaseException("11014", new Object[]{ typeId, "0：JSON,1：XML"}); //类型ID不正确，应该为：%s。 
        } 
    }
    
    @Override
    public void set(String elementdata, FieldSDO value) {
    	// itemList is created lazily on first write.
    	if (itemList == null) {
			itemList = new ConcurrentHashMap<String, FieldSDO>();
		}
    	String elemName = elemStruct.getElementName();
		String itemName = value.getDataElemItem().getItemName();
		// The check uses the item name carried by value, while the value is stored under
		// elementdata; the two are expected to match.
		if (!elemStruct.getItemList().containsKey(itemName))
			throw new BaseException("10132", new Object[] { elemName,itemName });
		
		itemList.put(elementdata, value);    	
        
        // Writing __BUF parses the new buffer, read back through getValue, using the current
        // __TYPE.
        if("__BUF".equals(elementdata)){
            //特殊类型，有__TYPE为0,1 ＋__BUF,有__TYPE为2 ＋SDO特殊处理
            setDynamicSDO(getValue("__BUF"),getValue("__TYPE"));    
        }
    }

    @Override
    public void setValue(String itemName, Object value) {
    	if (itemList == null) {
			itemList = new ConcurrentHashMap<String, FieldSDO>();
		}
    	
    	String elemName = elemStruct.getElementName();
		// Only items already in the structure can be written; an unknown name raises 10132, which
		// is why the parsers call addItem first.
		DataElemItem dataElemItem = elemStruct.getItemList().get(itemName);
		if (null == dataElemItem) {
			throw new BaseException("10132", new Object[] { elemName,itemName });
		}
		// A fresh FieldSDO replaces any earlier one, so every value previously stored under
		// itemName, at every index, is discarded.
		FieldSDO fSdo = new FieldSDO(dataElemItem);
		fSdo.set(value);
		itemList.put(itemName, fSdo);
        
    	//__BUF 数据需要特殊处理实现数据转换
        if("__BUF".equals(itemName)){
            //特殊类型，有__TYPE为0,1 ＋__BUF,有__TYPE为2 ＋SDO特殊处理
        	setDynamicSDO(value,getValue("__TYPE"));
        }
    }

    @Override
	public void setItemValue(String itemName, Object value) {
		// 格式：a.b这种形式
		String[] names = StringTool.splitStr(itemName, ".");

		// Walks a dotted path: for "head.body.x" the loop fetches head, then body from it, and x
		// is set on body.
		CompSDO sdo = this;
		for (int i = 0; i < names.length - 1; i++) {
			sdo = (CompSDO) sdo.getValue(names[i]);
		}

		// Without a dot the whole itemName is the item name and sdo stays this record.
		String name = itemName;
		if (names.length > 1) {
			name = names[names.length - 1];
		}

		// A FieldSDO argument is copied value by value into indexes 0, 1 and so on of the target
		// item; any other value goes through setValue and replaces the item.
		if (value instanceof FieldSDO) {
			FieldSDO fsdo = (FieldSDO) value;
			int i = 0;
			ArrayList<Object> list = fsdo.get();
			for (Object o : list) {
				sdo.setValue(name, o, i++);
			}
		} else {
			sdo.setValue(name, value);
		}

        //__BUF 数据需要特殊处理实现数据转换
        if("__BUF".equals(name)){
            //特殊类型，有__TYPE为0,1 ＋__BUF,有__TYPE为2 ＋SDO特殊处理
            setDynamicSDO(value instanceof FieldSDO ? sdo.getValue(name) : value,getValue("__TYPE"));
        }
	}

    @Override
    public void setValue(String itemName, Object value,int suffixNo) {
    	if (itemList == null) {
			itemList = new ConcurrentHashMap<String, FieldSDO>();
		}
    	
    	String elemName = elemStruct.getElementName();
		DataElemItem dataElemItem = elemStruct.getItemList().get(itemName);
		if (null == dataElemItem) {
			throw new BaseException("10132", new Object[] { elemName,itemName });
		}
		// Unlike the two-argument setValue, an existing FieldSDO is reused so other indexes keep
		// their values; setValue("grade","A",0) followed by setValue("grade","B",1) leaves both.
		FieldSDO fSdo = itemList.get(itemName);
		if (null == fSdo) {
			fSdo = new FieldSDO(dataElemItem);
			itemList.put(itemName, fSdo);
		}
		fSdo.set(value,suffixNo);
        
    	//__BUF 数据需要特殊处理实现数据转换
        if("__BUF".equals(itemName)){
            //特殊类型，有__TYPE为0,1 ＋__BUF,有__TYPE为2 ＋SDO特殊处理
            setDynamicSDO(value,getValue("__TYPE"));
        }    	
    }

   /**
    * A new map is filled with each FieldSDO's objectClone, so the clone never shares this
    * instance's itemList map. The clone is given its own clone of this instance's elemStruct.
    */
   @Override
    public DynamicCompSDO objectClone(){
        DynamicCompSDO cSdoClone = null;
        try {
            cSdoClone = (DynamicCompSDO)super.clone();
            ConcurrentHashMap<String,FieldSDO> listClone = new ConcurrentHashMap<String,FieldSDO>();
            FieldSDO fsdo = null;
            FieldSDO fSdoClone = null;
            for ( String key : itemList.keySet() ){
                fsdo = itemList.get( key );
                if ( null == fsdo ){
                    listClone.put( key, null );
                    continue;
                }
                fSdoClone = fsdo.objectClone();
                listClone.put( key, fSdoClone );
            }
            cSdoClone.setItemList(listClone);
            cSdoClone.setElemStruct((DataElement)elemStruct.objectClone());
            
        } catch (CloneNotSupportedException e) {
            // A failed clone is reported as 10139 with the element name.
            throw new BaseException("10139", e,
                    new Object[] { elemStruct.getElementName() });
        }
        return cSdoClone;
    }  
}
