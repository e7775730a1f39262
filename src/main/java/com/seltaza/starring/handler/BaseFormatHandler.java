/*
 * Converts between message bodies and data-pool CompSDO trees for JSON, POJO, XML, form (POST) and
 * SOAP messages. Each parser walks a data element's items and fills pool fields, and each builder
 * walks the same items in the same order to emit a body. In every walker, compound items recurse
 * with one CompSDO per instance and dictionary items become values or text. The abstract item
 * marks where a nested transaction message sits: parsing hands it on by replacing the message
 * body, and building fills it from the current body. Shared state lives in DtaInfo.getInstance(),
 * which holds the alias table that the check*SvcDataTrans methods select and tagName reads, and in
 * the data pool keyed by its tpId.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.classloader.ClassLoaderManager;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.SDO;
import com.seltaza.starring.datapool.util.XmlOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dataelem.SimpleDataElemItem;
import com.seltaza.starring.struct.dataelem.SimpleDataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.service.InService;
import com.seltaza.starring.struct.service.OutService;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.StringTool;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 格式处理栈的公共基类：报文体与数据池元素之间的解析(parse)与组织(build)。<br>
 * 解析把消息体按数据元素定义放入数据池，组织按数据元素定义从数据池生成消息体。
 * 数据元素项类型：1 复合(子数据元素)，2 数据字典(简单字段)，3 抽象(交易报文在协议报文中的位置)。
 * 解析协议报文时抽象项对应的子报文成为新的消息体，供交易层再解析；组织协议报文时当前消息体
 * (交易层组织的结果)放入抽象项的位置。
 * 启用别名(DtaInfo.isEnable)时，报文中的标签名取DtaInfo.getElemList中登记的TagName。
 */
public class BaseFormatHandler {

	/**
	 * A single shared Jackson mapper is only used to read and write values here; Jackson supports
	 * that from several threads once the mapper is configured.
	 */
	private static final ObjectMapper MAPPER = new ObjectMapper();
	/** Pojo报文的类所在包，与EPOper.epToObject一致 */
	private static final String POJO_PACKAGE = "com.java.clazz.";

	/**
	 * 取当前服务目标的输入、输出数据元素名。
	 * 
	 * @param dstType 目标类型：2 为ALA业务逻辑，其它为DTA服务
	 * @return [0]为解析请求的元素名，[1]为组织响应的元素名
	 */
	public String[] getDsvcElemName(int dstType) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DrqMsgInfo drq = dtaInfo.getDrqInfo();
		if (dstType == 2) {
			// A missing logic entry yields [null, null], so callers get no element names instead
			// of an exception.
			SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(drq.getdDtaName(), PoolOperate.LOGIC, dtaInfo.getSvcName());
			if (svcLogic == null) {
				return new String[2];
			}
			return new String[] { svcLogic.getInElemName(), svcLogic.getOutElemName() };
		}
		Service service = (Service) PoolOperate.getResData(drq.getdDtaName(), PoolOperate.SERVICE, drq.getDsvcName());
		return new String[] { service.getiElem(), service.getoElem() };
	}

	/**
	 * 接入服务的数据转换(别名)设置。
	 * 
	 * @param inServiceMap DTA的接入服务表
	 * @param svcName 服务名
	 * @param type 0 解析请求前(输入表)，1 组织响应前(输出表)
	 */
	public void checkSvcDataTrans(Map<String, InService> inServiceMap, String svcName, int type) {
		// A null map, a null name or an unknown service all switch aliases off and clear the
		// table, so tag names fall back to item names.
		InService inService = (inServiceMap == null || svcName == null) ? null : inServiceMap.get(svcName);
		DtaInfo dtaInfo = DtaInfo.getInstance();
		if (inService == null) {
			dtaInfo.setEnable(false);
			dtaInfo.setElemList(null);
		} else if (type == 0) {
			dtaInfo.setEnable(inService.isInEnable());
			dtaInfo.setElemList(inService.getInElemList());
		} else {
			dtaInfo.setEnable(inService.isOutEnable());
			dtaInfo.setElemList(inService.getOutElemList());
		}
	}

	/**
	 * 接出服务的数据转换(别名)设置。
	 * 
	 * @param outServiceMap DTA的接出服务表
	 * @param svcName 服务名
	 * @param type 3 组织请求前(输入表)，4 解析响应前(输出表)
	 */
	public void checkPointOutSvcDataTrans(Map<String, OutService> outServiceMap, String svcName, int type) {
		OutService outService = (outServiceMap == null || svcName == null) ? null : outServiceMap.get(svcName);
		DtaInfo dtaInfo = DtaInfo.getInstance();
		if (outService == null) {
			dtaInfo.setEnable(false);
			dtaInfo.setElemList(null);
		} else if (type == 3) {
			dtaInfo.setEnable(outService.isInEnable());
			dtaInfo.setElemList(outService.getInElemItemTabMap());
		} else {
			dtaInfo.setEnable(outService.isOutEnable());
			dtaInfo.setElemList(outService.getOutElemItemTabMap());
		}
	}

	/**
	 * 协议数据元素中抽象项的名称(交易报文的根名)，没有抽象项时为null。
	 */
	public String findAbstractDataElement(DataElement dataElement) {
		List<DataElemItem> path = abstractPath(dataElement);
		// The last path entry is the abstract item itself; the earlier entries are the compound
		// items leading down to it.
		return path == null ? null : path.get(path.size() - 1).getName();
	}

	/**
	 * 数据池中协议数据元素抽象项的FieldSDO，路径上缺少的复合对象随之创建；没有抽象项时为null。
	 */
	public FieldSDO findAbstractFieldSDO(DataElement dataElement) {
		List<DataElemItem> path = abstractPath(dataElement);
		if (path == null) {
			return null;
		}
		CompSDO compSDO = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), dataElement.getName());
		// Walks the compound items on the path in the pool instance, creating an empty sub-CompSDO
		// of the item's type wherever a field holds no instance. Example: for the path [Body,
		// Tran], Body's CompSDO is created if absent and its Tran field is returned.
		for (int i = 0; i < path.size() - 1; i++) {
			FieldSDO field = compSDO.get(path.get(i).getName());
			// Only the first instance of each compound field is followed.
			if (field.get().isEmpty() || field.get(0) == null) {
				field.set(SDO.getCompSDO(path.get(i).getTypeName()));
			}
			compSDO = (CompSDO) field.get(0);
		}
		return compSDO.get(path.get(path.size() - 1).getName());
	}

	/** 深度优先查找抽象项，返回从根到抽象项的元素项路径 */
	private List<DataElemItem> abstractPath(DataElement dataElement) {
		if (dataElement == null) {
			return null;
		}
		// Abstract items at this level are checked before any recursion, so a direct one wins over
		// a nested one; among sub-elements, the first in item order that contains one wins.
		for (DataElemItem item : dataElement.getItemList().values()) {
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				List<DataElemItem> path = new ArrayList<DataElemItem>();
				path.add(item);
				return path;
			}
		}
		for (DataElemItem item : dataElement.getItemList().values()) {
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				List<DataElemItem> path = abstractPath((DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, item.getTypeName()));
				if (path != null) {
					// Prepending on the way back up builds the path root-first.
					path.add(0, item);
					return path;
				}
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ JSON

	/**
	 * 解析JSON报文(消息体为字节、字符串或Map)到数据池元素elementName；数组对应元素的多个实例。
	 */
	public void parseJsonFormat(Message message, String elementName) {
		// A null or empty element name makes parsing a no-op.
		if (StringTool.isNullOrEmpty(elementName)) {
			return;
		}
		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, elementName);
		Object root = readJson(message.getBody(), elementName);
		String tpId = DtaInfo.getInstance().getTpId();
		// A top-level JSON array fills pool instances 0, 1, 2 and so on, one per entry; an object
		// fills instance 0, and an empty body fills none. Example: [{...},{...}] fills instances 0
		// and 1.
		List<Object> list = asList(root);
		for (int i = 0; i < list.size(); i++) {
			CompSDO compSDO = EPOper.getCompSDO(tpId, dataElement.getName(), i);
			nodeToSdo(dataElement, compSDO, list.get(i), message, true);
		}
	}

	/**
	 * 由数据池元素elementName组织JSON报文，消息体为Map(元素有多个实例时为List)。
	 * 
	 * @param itemTab 别名表，为null时取DtaInfo当前启用的别名表
	 */
	public void buildJsonFormat(Message message, String elementName, ConcurrentHashMap<String, SimpleDataElement> itemTab) {
		if (StringTool.isNullOrEmpty(elementName)) {
			return;
		}
		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, elementName);
		String tpId = DtaInfo.getInstance().getTpId();
		Object body = message.getBody();
		ArrayList<CompSDO> compList = EPOper.getCompArray(tpId, dataElement.getName());
		// Zero or one pool instance yields a single Map body; two or more yield a List of Maps
		// with null instances skipped.
		if (compList == null || compList.size() <= 1) {
			CompSDO compSDO = (compList == null || compList.isEmpty() || compList.get(0) == null)
					? EPOper.getCompSDO(tpId, dataElement.getName()) : compList.get(0);
			message.setBody(sdoToMap(dataElement, compSDO, body, itemTab));
		} else {
			List<Object> list = new ArrayList<Object>();
			for (CompSDO compSDO : compList) {
				if (compSDO != null) {
					list.add(sdoToMap(dataElement, compSDO, body, itemTab));
				}
			}
			message.setBody(list);
		}
	}

	private Object readJson(Object body, String elementName) {
		// Bodies already parsed into a Map or List, and null, pass through unchanged; empty bytes
		// or empty text give null; any other body is parsed as JSON from its bytes or its
		// toString() text.
		if (body == null || body instanceof Map || body instanceof List) {
			return body;
		}
		try {
			if (body instanceof byte[]) {
				return ((byte[]) body).length == 0 ? null : MAPPER.readValue((byte[]) body, Object.class);
			}
			return StringTool.isNullOrEmpty(body.toString()) ? null : MAPPER.readValue(body.toString(), Object.class);
		} catch (Exception e) {
			// JSON格式错误
			throw new BaseException("16021", e, elementName);
		}
	}

	/** 数据池元素转为Map，抽象项取当前消息体 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> sdoToMap(DataElement dataElement, CompSDO compSDO, Object body,
			Map<String, SimpleDataElement> itemTab) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (DataElemItem item : dataElement.getItemList().values()) {
			String tag = tagName(dataElement, item, itemTab);
			FieldSDO field = compSDO == null ? null : compSDO.getItemList().get(item.getName());
			List<Object> values = field == null ? Collections.emptyList() : field.get();
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, item.getTypeName());
				List<Object> subList = new ArrayList<Object>();
				for (Object value : values) {
					if (value instanceof CompSDO) {
						subList.add(sdoToMap(subElement, (CompSDO) value, body, itemTab));
					}
				}
				// An array compound item becomes a JSON list. A non-array item becomes its first
				// instance, or an empty object when there is none, so the key is present either
				// way.
				map.put(tag, item.isArray() ? subList : (subList.isEmpty() ? new LinkedHashMap<String, Object>() : subList.get(0)));
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				if (item.isArray()) {
					List<Object> subList = new ArrayList<Object>();
					for (Object value : values) {
						subList.add(formatValue(value, item));
					}
					map.put(tag, subList);
				} else {
					// A missing field is written as "" by formatValue, so absent scalars appear as
					// empty strings rather than null.
					map.put(tag, formatValue(field == null ? null : field.get(0), item));
				}
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				// The current message body is parsed and nested in the abstract slot, and only
				// Map, List, byte[] or String bodies are used. Only if that gives nothing is a
				// CompSDO stored in the pool field converted instead, using its own element
				// definition and no body.
				Object sub = readJson(body instanceof Map || body instanceof List || body instanceof byte[]
						|| body instanceof String ? body : null, dataElement.getName());
				if (sub == null && !values.isEmpty() && values.get(0) instanceof CompSDO) {
					CompSDO tran = (CompSDO) values.get(0);
					sub = sdoToMap(tran.getDataElement(), tran, null, itemTab);
				}
				// An empty object is put in the slot when neither source has content.
				map.put(tag, sub == null ? new LinkedHashMap<String, Object>() : sub);
			}
		}
		return map;
	}

	// ------------------------------------------------------------------ Pojo

	/**
	 * 解析Pojo报文(消息体为对象、CompSDO、Map或JSON)到数据池元素elementName，属性按元素项名取get方法。
	 */
	public void parsePojoFormat(Message message, String elementName) {
		if (StringTool.isNullOrEmpty(elementName)) {
			return;
		}
		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, elementName);
		Object body = message.getBody();
		// A CompSDO body is read through its map view, and text or byte bodies are parsed as JSON,
		// so property() gets a Map where possible.
		if (body instanceof CompSDO) {
			body = ((CompSDO) body).getMap();
		} else if (body instanceof byte[] || body instanceof String) {
			body = readJson(body, elementName);
		}
		CompSDO compSDO = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), dataElement.getName());
		// Unlike JSON parsing, a top-level list is not spread over instances. Passing json=false
		// hands the abstract sub-object on as the body itself rather than as serialized bytes.
		nodeToSdo(dataElement, compSDO, body, message, false);
	}

	/**
	 * 解析协议层的Pojo请求报文，抽象项对应的对象成为新的消息体。
	 */
	public void parsePojoPFormat(Message message, String elementName) {
		parsePojoFormat(message, elementName);
	}

	/**
	 * 解析交易层的Pojo请求报文，并挂到协议报文格式的抽象项下。
	 */
	public void parsePojoTFormat(Message message, String elementName) {
		parsePojoFormat(message, elementName);
		// Linking runs after parsing, so the freshly filled transaction CompSDO is the one
		// attached to the protocol element.
		linkTranSDO(elementName, true);
	}

	/**
	 * 由数据池元素elementName组织Pojo报文，消息体为对应类(com.java.clazz.元素名)的对象。
	 */
	public void buildPojoFormat(Message message, String elementName) {
		if (StringTool.isNullOrEmpty(elementName)) {
			return;
		}
		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, elementName);
		CompSDO compSDO = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), dataElement.getName());
		Object object;
		try {
			// The class name is the fixed package plus the element name, loaded through the
			// managed class loader. A missing class, or one without an accessible no-argument
			// constructor, becomes BaseException 16008.
			Class<?> clazz = Class.forName(POJO_PACKAGE + dataElement.getName(), true, ClassLoaderManager.getClassLoader());
			object = clazz.newInstance();
		} catch (Exception e) {
			throw new BaseException("16008", e, DtaInfo.getInstance().getDtaName(), dataElement.getName());
		}
		EPOper.addObjectValue(object, compSDO, ClassLoaderManager.getClassLoader(), POJO_PACKAGE);
		message.setBody(object);
	}

	/**
	 * 组织交易层的Pojo报文，交易数据同时挂到协议报文格式的抽象项下供协议层组织。
	 */
	public void buildPojoTFormat(Message message, String elementName) {
		// Linking runs first here; the pool instance it attaches is the same one buildPojoFormat
		// then reads to fill the object.
		linkTranSDO(elementName, false);
		buildPojoFormat(message, elementName);
	}

	/** 把交易元素的数据挂到协议格式(parse: 请求方向的协议格式，build: 发出方向的协议格式)的抽象项下 */
	private void linkTranSDO(String elementName, boolean parse) {
		if (StringTool.isNullOrEmpty(elementName)) {
			return;
		}
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
		// An in-point DTA parses with its input protocol format and builds with its output one,
		// and any other DTA does the reverse. Example: in-point and parse gives true == true, so
		// iPrtcFmt is used; in-point and build gives oPrtcFmt.
		boolean inSide = (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) == parse;
		String protocolElement = inSide ? dtaParam.getiPrtcFmt() : dtaParam.getoPrtcFmt();
		// Nothing is linked when no protocol format is set, or when the transaction element is the
		// protocol element itself, which would otherwise be placed inside its own abstract slot.
		if (StringTool.isNullOrEmpty(protocolElement) || protocolElement.equals(elementName)) {
			return;
		}
		FieldSDO abstractField = findAbstractFieldSDO((DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, protocolElement));
		if (abstractField != null) {
			DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, elementName);
			abstractField.set(EPOper.getCompSDO(dtaInfo.getTpId(), dataElement.getName()));
		}
	}

	// ------------------------------------------------------------------ 对象树(JSON/Pojo)到数据池

	/**
	 * 按数据元素定义把对象树节点(Map或带get方法的对象)的值放入compSDO。
	 * 抽象项对应的子节点成为消息体：json为true时为JSON字节，否则为对象本身。
	 */
	private void nodeToSdo(DataElement dataElement, CompSDO compSDO, Object node, Message message, boolean json) {
		if (node == null) {
			return;
		}
		for (DataElemItem item : dataElement.getItemList().values()) {
			// Parsing passes no alias table, so tags are renamed only through DtaInfo's table, and
			// only while it is enabled.
			Object value = property(node, tagName(dataElement, item, null));
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, item.getTypeName());
				// A field is created and set even when the node has no value, so the item ends up
				// with zero instances.
				FieldSDO field = new FieldSDO(item);
				for (Object sub : asList(value)) {
					CompSDO subSDO = SDO.getCompSDO(subElement.getName());
					nodeToSdo(subElement, subSDO, sub, message, json);
					field.set(subSDO);
				}
				compSDO.set(item.getName(), field);
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				// Dictionary items missing from the node get no set call, so whatever the CompSDO
				// already holds for them is left in place.
				if (value == null) {
					continue;
				}
				FieldSDO field = new FieldSDO(item);
				List<Object> values = asList(value);
				// Non-array items keep only the first value and array items keep all of them.
				// Example: ["a","b"] stores just "a" at index 0 unless the item is an array.
				for (int i = 0; i < values.size() && (i == 0 || item.isArray()); i++) {
					field.set(values.get(i), i);
				}
				compSDO.set(item.getName(), field);
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				if (value != null) {
					try {
						// The abstract sub-tree becomes the next body: JSON bytes for the
						// transaction layer to parse again, or the object itself for POJO. A null
						// value leaves the current body as it is.
						message.setBody(json ? MAPPER.writeValueAsBytes(value) : value);
					} catch (Exception e) {
						throw new BaseException("16008", e, DtaInfo.getInstance().getDtaName(), item.getName());
					}
				}
				// The abstract field is stored empty; its content travels only through the message
				// body.
				compSDO.set(item.getName(), new FieldSDO(item));
			}
		}
	}

	/** Map取键值，其它对象调用get或is方法(方法名为get加元素项名，与生成的Pojo类一致) */
	@SuppressWarnings("rawtypes")
	private Object property(Object node, String name) {
		if (node instanceof Map) {
			return ((Map) node).get(name);
		}
		// Tries getname, getName, isname and isName in that order, and the first public
		// no-argument method found wins. Example: for item amt it tries getamt, then getAmt. A
		// getter that throws is wrapped as 16008.
		String cap = name.substring(0, 1).toUpperCase() + name.substring(1);
		for (String methodName : new String[] { "get" + name, "get" + cap, "is" + name, "is" + cap }) {
			try {
				Method method = node.getClass().getMethod(methodName);
				return method.invoke(node);
			} catch (NoSuchMethodException e) {
				continue;
			} catch (Exception e) {
				throw new BaseException("16008", e, DtaInfo.getInstance().getDtaName(), name);
			}
		}
		// When no getter matches, the property is treated as absent.
		return null;
	}

	/**
	 * Normalises a value to a list: null gives an empty list, a List is returned itself without
	 * copying, an object array is copied into a new list, and anything else gives a one-element
	 * list.
	 */
	@SuppressWarnings("unchecked")
	private List<Object> asList(Object value) {
		if (value == null) {
			return Collections.emptyList();
		}
		if (value instanceof List) {
			return (List<Object>) value;
		}
		if (value instanceof Object[]) {
			List<Object> list = new ArrayList<Object>();
			Collections.addAll(list, (Object[]) value);
			return list;
		}
		return Collections.singletonList(value);
	}

	// ------------------------------------------------------------------ XML

	/**
	 * 解析XML报文到数据池元素elementName：根节点的子节点(或属性)对应元素项。
	 */
	public void parseXmlFormat(Message message, String elementName) {
		if (StringTool.isNullOrEmpty(elementName)) {
			return;
		}
		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, elementName);
		Object body = message.getBody();
		// Byte bodies are decoded with the message charset, which is UTF-8 by default; any other
		// body is turned into text through String.valueOf.
		String xml = body instanceof byte[] ? new String((byte[]) body, charset(message)) : String.valueOf(body);
		Document document = XmlOper.stringToDocument(xml);
		CompSDO compSDO = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), dataElement.getName());
		xmlToSdo(dataElement, compSDO, document.getRootElement(), message);
	}

	/**
	 * Fills one level of the pool from an XML element, recursing once for each matching compound
	 * child.
	 */
	@SuppressWarnings("unchecked")
	private void xmlToSdo(DataElement dataElement, CompSDO compSDO, Element element, Message message) {
		for (DataElemItem item : dataElement.getItemList().values()) {
			String tag = tagName(dataElement, item, null);
			// elements(tag) returns only direct children with that name, so items are matched one
			// level at a time.
			List<Element> children = element.elements(tag);
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, item.getTypeName());
				FieldSDO field = new FieldSDO(item);
				for (Element child : children) {
					CompSDO subSDO = SDO.getCompSDO(subElement.getName());
					xmlToSdo(subElement, subSDO, child, message);
					field.set(subSDO);
				}
				compSDO.set(item.getName(), field);
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				FieldSDO field = new FieldSDO(item);
				// Attribute items read the attribute of the current element, and a missing
				// attribute leaves the field empty.
				if (item.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) {
					if (element.attributeValue(tag) != null) {
						field.set(element.attributeValue(tag));
					}
				} else {
					// Non-array items keep only the first matching child's text.
					for (int i = 0; i < children.size() && (i == 0 || item.isArray()); i++) {
						field.set(children.get(i).getText(), i);
					}
				}
				compSDO.set(item.getName(), field);
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				if (!children.isEmpty()) {
					// The first matching child, serialized as XML and encoded in the message
					// charset, becomes the next body; later matches are ignored.
					message.setBody(children.get(0).asXML().getBytes(charset(message)));
				}
				compSDO.set(item.getName(), new FieldSDO(item));
			}
		}
	}

	/**
	 * 由数据池元素elementName组织XML报文，消息体为字节。根节点名取数据元素的XML节点名，未配置时取元素名。
	 * 
	 * @param itemTab 别名表，为null时取DtaInfo当前启用的别名表
	 */
	public void buildXmlFormat(Message message, String elementName, ConcurrentHashMap<String, SimpleDataElement> itemTab) {
		if (StringTool.isNullOrEmpty(elementName)) {
			return;
		}
		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, elementName);
		Document document = DocumentHelper.createDocument();
		String rootName = StringTool.isNullOrEmpty(dataElement.getXmlNodeName()) ? dataElement.getName() : dataElement.getXmlNodeName();
		Element root = document.addElement(rootName);
		CompSDO compSDO = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), dataElement.getName());
		// The current alias state is saved and then restored in finally, so an explicit itemTab
		// applies only to this build, even when it throws.
		Map<String, SimpleDataElement> oldTab = DtaInfo.getInstance().getElemList();
		boolean oldEnable = DtaInfo.getInstance().isEnable();
		if (itemTab != null) {
			DtaInfo.getInstance().setElemList(itemTab);
			DtaInfo.getInstance().setEnable(true);
		}
		try {
			bulidSubNode(dataElement, compSDO, root, message);
		} finally {
			DtaInfo.getInstance().setElemList(oldTab);
			DtaInfo.getInstance().setEnable(oldEnable);
		}
		message.setBody(XmlOper.doc2String(document, charset(message).name()).getBytes(charset(message)));
	}

	/**
	 * 组织XML的一层：复合项每个实例一个子节点，简单项为子节点(或属性)，抽象项的内容取当前消息体的XML。
	 */
	@SuppressWarnings("unchecked")
	public void bulidSubNode(DataElement dataElement, CompSDO compSDO, Element element, Message message) {
		for (DataElemItem item : dataElement.getItemList().values()) {
			String tag = tagName(dataElement, item, null);
			FieldSDO field = compSDO == null ? null : compSDO.getItemList().get(item.getName());
			List<Object> values = field == null ? Collections.emptyList() : field.get();
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, item.getTypeName());
				for (Object value : values) {
					if (value instanceof CompSDO) {
						// Each instance gets its own child element, and a compound item with no
						// instances emits nothing.
						bulidSubNode(subElement, (CompSDO) value, element.addElement(tag), message);
					}
				}
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				if (item.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) {
					// The attribute is added even when the field is absent, with "" as its value.
					element.addAttribute(tag, formatValue(field == null ? null : field.get(0), item));
				} else if (item.isArray()) {
					for (Object value : values) {
						element.addElement(tag).setText(formatValue(value, item));
					}
				} else {
					// A non-array item always gets a child, which is empty when no field exists.
					element.addElement(tag).setText(formatValue(field == null ? null : field.get(0), item));
				}
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				Element slot = element.addElement(tag);
				Object body = message == null ? null : message.getBody();
				// Only byte or String bodies are used. The transaction root's attributes and
				// children are copied into the slot but the root element itself is not, so the
				// slot tag takes the root's place.
				String xml = body instanceof byte[] ? new String((byte[]) body, charset(message)) : (body instanceof String ? (String) body : null);
				if (!StringTool.isNullOrEmpty(xml)) {
					Element tran = XmlOper.stringToDocument(xml).getRootElement();
					for (Object attr : tran.attributes()) {
						// Attributes and children are copied because a dom4j node can belong to
						// only one parent.
						slot.add((org.dom4j.Attribute) ((org.dom4j.Attribute) attr).clone());
					}
					for (Element child : tran.elements()) {
						slot.add(child.createCopy());
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------ POST

	/**
	 * 解析表单(POST)报文到数据池元素elementName：消息体为"名=值&amp;..."，为空时取Servlet请求参数；
	 * 复合项的字段名为"项名.字段名"，同名多个值对应多个实例。
	 */
	public void parsePostFormat(Message message, String elementName) {
		if (StringTool.isNullOrEmpty(elementName)) {
			return;
		}
		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, elementName);
		Map<String, String[]> params = null;
		Object body = message.getBody();
		// Source priority is a non-empty byte body, then a non-empty String body, then the servlet
		// request parameters; with none of these, nothing is parsed.
		if (body instanceof byte[] && ((byte[]) body).length > 0) {
			Charset cs = charset(message);
			params = splitForm(new String((byte[]) body, cs), cs);
		} else if (body instanceof String && ((String) body).length() > 0) {
			params = splitForm((String) body, charset(message));
		} else if (message.getRequest() != null) {
			params = message.getRequest().getParameterMap();
		}
		if (params == null) {
			return;
		}
		CompSDO compSDO = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), dataElement.getName());
		formToSdo(params, dataElement, compSDO, "", 0);
	}

	/**
	 * 按请求参数解析复合项：字段名为parentName.字段名，实例数取各字段值的最大个数。
	 */
	public void parseSubPostFormat(HttpServletRequest request, DataElement dataElement, FieldSDO fieldSDO, String parentName) {
		formRows(request.getParameterMap(), dataElement, fieldSDO, parentName);
	}

	/**
	 * The instance count is the largest number of values among this element's dictionary fields,
	 * and at least 1. Example: a.x=1&a.x=2&a.y=3 gives two instances; the second has x=2 and no y.
	 */
	private void formRows(Map<String, String[]> params, DataElement dataElement, FieldSDO fieldSDO, String parentName) {
		int size = 1;
		for (DataElemItem item : dataElement.getItemList().values()) {
			String[] values = params.get(parentName + "." + tagName(dataElement, item, null));
			// Only dictionary items count toward the size; nested compound items are not counted.
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT && values != null && values.length > size) {
				size = values.length;
			}
		}
		for (int i = 0; i < size; i++) {
			CompSDO compSDO = SDO.getCompSDO(dataElement.getName());
			formToSdo(params, dataElement, compSDO, parentName + ".", i);
			fieldSDO.get().add(compSDO);
		}
	}

	/**
	 * Fills one instance; each dictionary item takes the value at position row of its parameter.
	 */
	private void formToSdo(Map<String, String[]> params, DataElement dataElement, CompSDO compSDO, String prefix, int row) {
		for (DataElemItem item : dataElement.getItemList().values()) {
			String name = prefix + tagName(dataElement, item, null);
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				FieldSDO field = new FieldSDO(item);
				// Compound items recurse with the dotted name as their parent, so nesting shows up
				// as names such as a.b.c.
				formRows(params, (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, item.getTypeName()), field, name);
				compSDO.set(item.getName(), field);
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				String[] values = params.get(name);
				// A field whose values run out before this row is left unset.
				if (values == null || values.length <= row) {
					continue;
				}
				FieldSDO field = new FieldSDO(item);
				field.set(values[row]);
				compSDO.set(item.getName(), field);
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				compSDO.set(item.getName(), new FieldSDO(item));
			}
		}
	}

	/** 表单串拆为名到值数组，同名值按出现顺序保存 */
	private Map<String, String[]> splitForm(String data, Charset cs) {
		Map<String, String[]> map = new HashMap<String, String[]>();
		for (String pair : data.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int pos = pair.indexOf('=');
			// A pair without '=' becomes a key with an empty value. Keys and values are
			// URL-decoded, so '+' becomes a space.
			String key = URLDecoder.decode(pos < 0 ? pair : pair.substring(0, pos), cs);
			String value = pos < 0 ? "" : URLDecoder.decode(pair.substring(pos + 1), cs);
			String[] old = map.get(key);
			// Each repeated key grows its array by one and keeps the order: k=1&k=2 gives k -> [1,
			// 2].
			String[] values = new String[old == null ? 1 : old.length + 1];
			if (old != null) {
				System.arraycopy(old, 0, values, 0, old.length);
			}
			values[values.length - 1] = value;
			map.put(key, values);
		}
		return map;
	}

	/**
	 * 由数据池元素elementName组织表单(POST)报文。发起方(consType 5)把参数加入消息的表单参数表，
	 * 否则消息体为"名=值&amp;..."字节，抽象项处放入当前消息体中的参数。
	 */
	public void buildPostFormat(Message message, String elementName) {
		if (StringTool.isNullOrEmpty(elementName)) {
			return;
		}
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, elementName);
		CompSDO compSDO = EPOper.getCompSDO(dtaInfo.getTpId(), dataElement.getName());
		DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
		// Only an out-point DTA puts its pairs into the form params. It passes a null body, so its
		// abstract item adds nothing.
		boolean request = dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT;
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		sdoToForm(dataElement, compSDO, "", pairs, request ? null : message.getBody(), message);
		if (request) {
			// Pairs are appended to any form params already on the message instead of replacing
			// them.
			if (message.getFormparams() == null) {
				message.setFormparams(new ArrayList<NameValuePair>());
			}
			message.getFormparams().addAll(pairs);
			return;
		}
		Charset cs = charset(message);
		StringBuilder sb = new StringBuilder();
		for (NameValuePair pair : pairs) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// Names and values are URL-encoded in the same charset that encodes the final bytes.
			sb.append(URLEncoder.encode(pair.getName(), cs)).append('=')
					.append(URLEncoder.encode(pair.getValue(), cs));
		}
		message.setBody(sb.toString().getBytes(cs));
	}

	private void sdoToForm(DataElement dataElement, CompSDO compSDO, String prefix, List<NameValuePair> pairs, Object body, Message message) {
		for (DataElemItem item : dataElement.getItemList().values()) {
			String name = prefix + tagName(dataElement, item, null);
			FieldSDO field = compSDO == null ? null : compSDO.getItemList().get(item.getName());
			List<Object> values = field == null ? Collections.emptyList() : field.get();
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, item.getTypeName());
				for (Object value : values) {
					if (value instanceof CompSDO) {
						// Nested instances reuse the same dotted name, so repeated compound
						// instances produce repeated keys; the abstract body is not passed down.
						sdoToForm(subElement, (CompSDO) value, name + ".", pairs, null, message);
					}
				}
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				if (item.isArray()) {
					for (Object value : values) {
						pairs.add(new BasicNameValuePair(name, formatValue(value, item)));
					}
				} else {
					pairs.add(new BasicNameValuePair(name, formatValue(field == null ? null : field.get(0), item)));
				}
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT && body instanceof byte[] && ((byte[]) body).length > 0) {
				Charset cs = charset(message);
				for (Map.Entry<String, String[]> e : splitForm(new String((byte[]) body, cs), cs).entrySet()) {
					for (String value : e.getValue()) {
						pairs.add(new BasicNameValuePair(e.getKey(), value));
					}
				}
			}
		}
	}

	// ------------------------------------------------------------------ WebService

	/**
	 * 解析SOAP节点soapElement到compSDO：子节点按名称、名称空间、名称空间加前缀依次查找，
	 * 抽象项对应的SOAP节点成为新的消息体。
	 */
	public void parseWebServiceFormat(Message message, CompSDO compSDO, DataElement dataElement, SOAPElement soapElement,
			String nameSpace, String nameSpaceNS) {
		for (DataElemItem item : dataElement.getItemList().values()) {
			List<SOAPElement> children = soapChildren(soapElement, tagName(dataElement, item, null), nameSpace, nameSpaceNS);
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, item.getTypeName());
				FieldSDO field = new FieldSDO(item);
				for (SOAPElement child : children) {
					CompSDO subSDO = SDO.getCompSDO(subElement.getName());
					parseWebServiceFormat(message, subSDO, subElement, child, nameSpace, nameSpaceNS);
					field.set(subSDO);
				}
				compSDO.set(item.getName(), field);
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				FieldSDO field = new FieldSDO(item);
				for (int i = 0; i < children.size() && (i == 0 || item.isArray()); i++) {
					field.set(children.get(i).getValue(), i);
				}
				compSDO.set(item.getName(), field);
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				// When message is null, the abstract SOAP element is not handed on.
				if (!children.isEmpty() && message != null) {
					// The SOAPElement itself, not bytes, becomes the next body.
					message.setBody(children.get(0));
				}
				compSDO.set(item.getName(), new FieldSDO(item));
			}
		}
	}

	private List<SOAPElement> soapChildren(SOAPElement parent, String name, String nameSpace, String nameSpaceNS) {
		List<SOAPElement> list = new ArrayList<SOAPElement>();
		// Without a namespace, only the unqualified name is tried.
		QName[] names = StringTool.isNullOrEmpty(nameSpace) ? new QName[] { new QName(name) }
				: new QName[] { new QName(name), new QName(nameSpace, name),
						new QName(nameSpace, name, nameSpaceNS == null ? "" : nameSpaceNS) };
		for (QName qname : names) {
			java.util.Iterator<?> it = parent.getChildElements(qname);
			while (it.hasNext()) {
				Object node = it.next();
				if (node instanceof SOAPElement) {
					list.add((SOAPElement) node);
				}
			}
			// Stops at the first name form that matches anything, so matches from different forms
			// are never merged.
			if (!list.isEmpty()) {
				break;
			}
		}
		return list;
	}

	/**
	 * 组织SOAP的一层：复合项每个实例一个子节点，无数据时为空节点；简单项数组每个值一个节点；
	 * 抽象项放入els中的节点(交易层已组织的内容)，els为空时取消息体中的SOAP报文体内容。
	 * 
	 * @param isHavePrefix 子节点是否带名称空间前缀nameSpaceNS
	 * @param itemTab 别名表，为null时取DtaInfo当前启用的别名表
	 */
	public void bulidSubNode(DataElement dataElement, CompSDO compSDO, SOAPElement soapElement, Message message,
			List<SOAPElement> els, String nameSpace, String nameSpaceNS, String soapBinding, boolean isHavePrefix,
			ConcurrentHashMap<String, SimpleDataElement> itemTab) throws SOAPException {
		for (DataElemItem item : dataElement.getItemList().values()) {
			String tag = tagName(dataElement, item, itemTab);
			FieldSDO field = compSDO == null ? null : compSDO.getItemList().get(item.getName());
			List<Object> values = field == null ? Collections.emptyList() : field.get();
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, item.getTypeName());
				// A compound item with no instances still emits one empty element, whereas the XML
				// builder emits none.
				if (values.isEmpty()) {
					addSoapChild(soapElement, tag, nameSpaceNS, isHavePrefix);
				}
				for (Object value : values) {
					SOAPElement child = addSoapChild(soapElement, tag, nameSpaceNS, isHavePrefix);
					if (value instanceof CompSDO) {
						// Only the top level receives els; nested levels pass null, so an abstract
						// item below it falls back to the message body.
						bulidSubNode(subElement, (CompSDO) value, child, message, null, nameSpace, nameSpaceNS, soapBinding,
								isHavePrefix, itemTab);
					}
				}
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				if (item.isArray()) {
					for (Object value : values) {
						addSoapChild(soapElement, tag, nameSpaceNS, isHavePrefix).addTextNode(formatValue(value, item));
					}
				} else {
					addSoapChild(soapElement, tag, nameSpaceNS, isHavePrefix)
							.addTextNode(formatValue(field == null ? null : field.get(0), item));
				}
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				List<SOAPElement> trans = els;
				// When no prepared elements are given, the direct child elements of the current
				// SOAPMessage body are used instead.
				if ((trans == null || trans.isEmpty()) && message != null && message.getBody() instanceof SOAPMessage) {
					trans = new ArrayList<SOAPElement>();
					java.util.Iterator<?> it = ((SOAPMessage) message.getBody()).getSOAPBody().getChildElements();
					while (it.hasNext()) {
						Object node = it.next();
						if (node instanceof SOAPElement) {
							trans.add((SOAPElement) node);
						}
					}
				}
				// With no transaction content, an empty element keeps the abstract tag in the
				// output.
				if (trans == null || trans.isEmpty()) {
					addSoapChild(soapElement, tag, nameSpaceNS, isHavePrefix);
				} else {
					for (SOAPElement tran : trans) {
						soapElement.addChildElement(tran);
					}
				}
			}
		}
	}

	/**
	 * 组织SOAP报文头：按头数据元素把数据池中的头信息写入soapHeaderElement。
	 */
	public void buildSoapHeader(DataElement headElem, CompSDO sdoHeadElem, SOAPElement soapHeaderElement, String nameSpace,
			String nameSpaceNS, boolean docHeaderPrefix, boolean isHavePrefix) throws SOAPException {
		// Headers have no message, abstract content or alias table, and either prefix flag makes
		// header tags prefixed.
		bulidSubNode(headElem, sdoHeadElem, soapHeaderElement, null, null, nameSpace, nameSpaceNS, null,
				docHeaderPrefix || isHavePrefix, null);
	}

	private SOAPElement addSoapChild(SOAPElement parent, String name, String nameSpaceNS, boolean isHavePrefix)
			throws SOAPException {
		// A prefix is used only when it is requested and non-empty; otherwise the child is
		// unqualified.
		if (isHavePrefix && !StringTool.isNullOrEmpty(nameSpaceNS)) {
			return parent.addChildElement(name, nameSpaceNS);
		}
		return parent.addChildElement(name);
	}

	// ------------------------------------------------------------------ 公共

	/**
	 * 报文中的标签名：启用别名时取别名表中该元素项登记的TagName，否则为元素项名。
	 */
	private String tagName(DataElement dataElement, DataElemItem item, Map<String, SimpleDataElement> itemTab) {
		Map<String, SimpleDataElement> tab = itemTab;
		// An explicit table is used even when aliases are disabled; without one, DtaInfo's table
		// applies only while it is enabled.
		if (tab == null && DtaInfo.getInstance().isEnable()) {
			tab = DtaInfo.getInstance().getElemList();
		}
		if (tab != null && dataElement.getName() != null) {
			SimpleDataElement simple = tab.get(dataElement.getName());
			SimpleDataElemItem simpleItem = simple == null ? null : simple.getItemList().get(item.getName());
			// A missing entry or a blank TagName falls back to the item name, so partial alias
			// tables work.
			if (simpleItem != null && !StringTool.isNullOrEmpty(simpleItem.getTagName())) {
				return simpleItem.getTagName();
			}
		}
		return item.getName();
	}

	/**
	 * 数据池的值转为报文文本：数据类型5、6按小数位数格式化，空值为""。
	 */
	private String formatValue(Object data, DataElemItem item) {
		if (data == null) {
			return "";
		}
		if (item.getDataDict() != null) {
			int type = item.getDataDict().getDataType();
			int dec = item.getDataDict().getDataDec();
			if ((type == 5 || type == 6) && dec > 0) {
				DecimalFormat format = new DecimalFormat();
				// Builds a pattern with dec zeros after the point: dec=2 gives "0.00", so 3.5
				// becomes "3.50". DecimalFormat rounds half-even, so 2.345 becomes "2.34".
				format.applyPattern(String.format("0.%0" + dec + "d", 0));
				try {
					return format.format(data instanceof Number ? data : new java.math.BigDecimal(data.toString().trim()));
				} catch (NumberFormatException e) {
					// Text that BigDecimal cannot parse is written unchanged.
					return data.toString();
				}
			}
		}
		return data.toString();
	}

	private Charset charset(Message message) {
		// A null message or a blank charset name means UTF-8; an unknown name makes
		// Charset.forName throw.
		return message == null || StringTool.isNullOrEmpty(message.getCharset()) ? StandardCharsets.UTF_8
				: Charset.forName(message.getCharset());
	}
}
