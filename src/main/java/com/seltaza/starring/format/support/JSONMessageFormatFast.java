/*
 * Converts JSON message bytes into the platform's SDO data pool and builds JSON back from it,
 * following a Format whose items map JSON keys to data-element fields. Parsing decodes the bytes
 * with the format encoding into a map through fastjson. parseElement then walks the format items,
 * storing simple values through parseSimpleItem and parseOperItem and recursing through
 * parseSubItem for nested objects and arrays. Building runs the other way: buildElement and
 * buildSimpleItem fill a HashMap from the SDOs, buildSubItem recurses, and the map is written with
 * null values kept. Every recursion swaps the current format on the shared FormatParam and
 * restores it afterwards, and expressions exchange bytes with this code through
 * __GDTA_FORMAT[group].__ITEMDATA and __ITEMDATA_LENGTH.
 */
package com.seltaza.starring.format.support;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.support.ReadonlyByteBuffer;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.SDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IBufferFormat;
import com.seltaza.starring.format.IFormat;
import com.seltaza.starring.log.FmtLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.util.ByteTool;
import com.seltaza.starring.util.StringTool;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds no fields of its own: each call takes its format, epId, group id and logger from the
 * FormatParam it is given. Nested formats are handled by casting the registered sub-format to this
 * class and calling its public parse and build methods directly.
 */
public class JSONMessageFormatFast extends AbstractBufferFormat{

	@Override
	public int IOFParseFmt(byte[] buffer, int offset, int length,
			FormatParam formatParam) throws BaseException {
		// A null logger makes the main overload create a parse log of its own and write it when it
		// finishes.
		return IOFParseFmt(buffer, offset, length, null,
				formatParam);
	}

	@Override
	public int IOFParseFmt(byte[] buffer, int offset,
			int length, FmtLog logger,
			FormatParam formatParam) throws BaseException {
		Format format = formatParam.getFormat();
	    String epId = formatParam.getEpId();
	    int groupId = formatParam.getGroupId();
	    String encoding = format.getEncoding();
		boolean isLog = false;
		// With no caller logger, a FmtLog with first argument 2 is made, named by the service name
		// at __GDTA_FORMAT[0].__GDTA_SVCNAME[0] and the format name. isLog records that this call
		// owns that log and must flush it.
		if (logger == null) {
			formatParam
					.setLogger(new FmtLog(
							2,
							(String) EPOper
									.get(epId,
											"__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"),
							format.getFmtName()));
			isLog = true;
		} else {
			formatParam.setLogger(logger);
		}
		try {
			// With a parse expression, the raw message is first published to the data pool and the
			// expression rewrites it. The JSON that is parsed is whatever the expression leaves in
			// __ITEMDATA, not the incoming bytes.
			if(!StringTool.isNullOrEmpty(format.getParseExpr())){
			// When offset is not 0 or the message is shorter than the array, the slice is copied, so
			// that __ITEMDATA holds exactly the message bytes.
			if (offset != 0 || length != buffer.length) {
				byte[] temp = new byte[length];
				System.arraycopy(buffer, offset, temp, 0, length);
				buffer = temp;
			}
			// The expression reads the message from these two slots, so they must be filled before
			// parseBeforeDispose runs.
			EPOper.put(epId, "__GDTA_FORMAT[" + groupId
							+ "].__ITEMDATA" + "[0]", buffer);
			EPOper.put(epId,
							"__GDTA_FORMAT["
									+ groupId
									+ "].__ITEMDATA_LENGTH" + "[0]",
							buffer.length);
			// A null return cannot reach the decode below: the expression here is non-empty, and
			// parseBeforeDispose throws when __ITEMDATA is null after it runs.
			byte[] temp = parseBeforeDispose(format.getParseExpr(),formatParam);
			Map<String, Object> map = JSONObject.parseObject(
					new String(temp,encoding), Map.class);
			// A null parent makes parseElement write into the pool SDO of the format's element for
			// this group rather than into a child field.
			parseElement(map, null, encoding, formatParam);
			return 0;
			}
			else{
			// Without a parse expression the buffer array is decoded directly with the format
			// encoding.
			Map<String, Object> map = JSONObject.parseObject(
					new String(buffer,encoding), Map.class);

			parseElement(map, null, encoding, formatParam);
			return 0;
			}
		} catch (UnsupportedEncodingException e) {
			// An unknown charset name in the format surfaces as error 11007 with "root" as its
			// context.
			throw new BaseException("11007",e, "root"); 
		} finally {
			// Only a log this call created is flushed here. A logger passed in by the caller is
			// left for the caller to write.
			if (isLog) {
				formatParam.getLogger().writeFmtLog();
			}
		}
		
	}
	
	@Override
	public int IOFParseFmt(InputStream input,
			FormatParam formatParam) throws BaseException {
		// Delegates with a null logger.
		return IOFParseFmt(input, null, formatParam);
	}

	/**
	 * 解析报文体中的元素
	 * @param map
	 * @param parent
	 * @param encoding
	 * @param formatParam
	 */
	@SuppressWarnings("unchecked")
	public void parseElement(Map<String, Object> map, FieldSDO parent,
			String encoding, FormatParam formatParam) {
		// The format, ids and logger are read from formatParam on each call, because recursive
		// callers swap the format before calling in.
		Format format = formatParam.getFormat();
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		// The data element named by the format supplies the DataElemItem for each simple item,
		// looked up by the item's element name.
		DataElement dataElem = (DataElement) PoolOperate.getResData(
				PoolOperate.DATAELEM, format.getElemName());
		CompSDO rootSdo = null;
		// With a parent field, as in one entry of a JSON array, a fresh CompSDO is appended to
		// that field's value list, so each call adds exactly one row. Without one, values go into
		// the existing pool SDO.
		if (parent != null) {
			rootSdo = new CompSDO(format.getElemName());
			parent.get().add(rootSdo);
		} else {
			rootSdo = EPOper.getCompSDO(epId,
					format.getElemName(), groupId);
		}
		// Items are handled in format order, and ignored items are skipped entirely.
		for (FormatItem item : format.getItemList()) {
			if (item.isItemIgnr()) {
				continue;
			}
			try {
				//说明是简单类型
				if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
					// A null buffer comes back when the key is absent, its value is JSON null, the
					// item is a constant, or an array held no non-null entries.
					IBuffer buffer = parseSimpleItem(item, dataElem, map,
							encoding, rootSdo, formatParam);
					// A false isNotNull marks the value as required. A null buffer then raises
					// 11001, labelled with the sub-node name, or the element name when that is
					// empty.
					if (buffer == null && !item.isNotNull()) {
						throw new BaseException("11001", getElemName(item));
					} else if (buffer != null
							&& (StringTool.isNullOrEmpty(item
									.getSubName()) == false || (StringTool
									.isNullOrEmpty(item.getSubExpr()) == false))) {
						// When the item names a sub-format by SubName or SubExpr, the bytes just
						// stored are parsed again as that sub-format.
						int len = buffer.getLength();
						byte[] data = buffer.read(len);
						String subName = item.getSubName();
						// SubExpr is evaluated with the DtaInfo index, not with the group id used
						// elsewhere in this method.
						if (StringTool.isNullOrEmpty(subName) == true) {
							DtaInfo dtaInfo = DtaInfo.getInstance();
							subName = subItemNameDispose(
									item.getSubExpr(),
									formatParam.getEpId(), dtaInfo.getIndex());

						}	
						// The raw value bytes go to the four-argument parseSubItem overload, which
						// takes a sub-format name instead of a JSON map.
						parseSubItem(subName, item, data, formatParam);
					}
				} else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
					// A FMT item switches formatParam to the sub-format named by SubName for the
					// recursive call. The parent format and its name are put back once that call
					// returns.
					Format fmt = formatParam.getFormat();
					Format subFmt = (Format) PoolOperate.getResData(
							PoolOperate.FORMAT, item.getSubName());
					formatParam.setFormat(subFmt);
					formatParam.setFormatName(subFmt.getName());
					// A parent-level item reads the sub-format's keys from this same JSON object
					// rather than from a nested one. The resulting CompSDO goes into the sub-node
					// field, which is stored back on the root only when it gained a value.
					if (item.isParentLevel()) {
						FieldSDO fieldSDO = (FieldSDO) rootSdo.getFieldSDO(item.getSubNodeName());
						parseElement(map, fieldSDO, encoding,
								formatParam);
						if(null != fieldSDO && !fieldSDO.get().isEmpty())
							rootSdo.set(fieldSDO.getElementName(), fieldSDO);
					} else {
				        // Otherwise the sub-format's values come from the nested object or array
				        // under the sub-node or tag key.
				        parseSubItem(item, dataElem, map, encoding, rootSdo, formatParam);
					}
					// Later items in this loop read formatParam.getFormat(), so the parent format
					// must be restored before the next iteration.
					formatParam.setFormat(fmt);
					formatParam.setFormatName(fmt.getName());
				} else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
					// An EXPR item picks its sub-format at run time by evaluating SubExpr against
					// the data pool of this epId and group.
					Format fmt = formatParam.getFormat();
					Format subFmt = (Format) PoolOperate.getResData(
							PoolOperate.FORMAT,
							(String) Expr.calc(item.getSubExpr(),
									epId, groupId));
					formatParam.setFormat(subFmt);
					formatParam.setFormatName(subFmt.getName());
					parseSubItem(item, dataElem, map, encoding,
							rootSdo, formatParam);
					formatParam.setFormat(fmt);
					formatParam.setFormatName(fmt.getName());
				} else {
					// Any other item type is rejected with 10004.
					throw new BaseException(
							"10004", "ItemType",
							item.getItemType());
				}
			} catch (BaseException e) {
				// BaseException passes through unchanged so nested errors keep their own code. Any
				// other Throwable becomes 11007 labelled "elemName/subNodeName".
				throw e;
			} catch (Throwable e) {
				throw new BaseException("11007", e, item
						.getElemName()
						+ "/"
						+ item.getSubNodeName()); //解析{0}出错
			}
		}
	}
	
	

	/**
	 * Gives the label used in error messages: the sub-node name when set, else the element name.
	 */
	public String getElemName(FormatItem item) {
		if (StringTool.isNullOrEmpty(item.getSubNodeName())) {
			return item.getElemName();
		} else {
			return item.getSubNodeName();
		}
	}

	/**
	 * 解析简单域的报文
	 * 
	 * @param item
	 * @param dataElem
	 * @param map
	 * @param encoding
	 * @param parent
	 * @param formatParam 
	 * @return
	 * @throws IOException 
	 */
	@SuppressWarnings("unchecked")
	public IBuffer parseSimpleItem(FormatItem item,
			DataElement dataElem, Map<String, Object> map, String encoding,
			CompSDO parent, FormatParam formatParam) throws IOException {
		// The JSON key is TagName when set, else the element name. Both branches below use the
		// same rule.
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		// A format item whose element name is missing from the data element fails with 10004
		// before any JSON is read.
		DataElemItem dataElemItem = dataElem.getItemList().get(item.getElemName());
		if (dataElemItem == null) {
			throw new BaseException("10004", "DataElemItem", item.getElemName());
		}
		// A constant item only evaluates its ConstData expression for its effects on the data
		// pool. It returns null, which parseElement treats like a missing value.
		if(!StringTool.isNullOrEmpty(item.getConstData())){
			 Expr.calc(item.getConstData(), epId, groupId);
			return null;
		}
		IBuffer iBuffer = null;
		Object data = null;
		if (dataElemItem.isArray() == false) {
			if (StringTool.isNullOrEmpty(item.getTagName())) {
				data = map.get(item.getElemName());
			} else {
				data = map.get(item.getTagName());
			}
			// Absent keys and JSON null are handled alike: nothing is stored and null is returned.
			if (data != null) {
				iBuffer = parseOperItem(data, item, dataElem, parent, formatParam);
			}
		} else {
			Object obj = null;
			if (StringTool.isNullOrEmpty(item.getTagName())) {
				obj = map.get(item.getElemName());
			} else {
				obj = map.get(item.getTagName());
			}
			// An array field expects a JSON array. A scalar or object under that key raises 10113.
			if (obj != null
					&& (obj instanceof List == false)) {
				throw new BaseException("10113", item.getElemName());
			}
			List<Object> list = (List<Object>)obj;
			if (list != null) {
				int size = list.size();
				// Each non-null element is stored through parseOperItem, and its bytes are joined
				// with commas via ISO-8859-1, which maps every byte to one char and back
				// unchanged. For example, [7, 8] gives the bytes of "7,8".
				StringBuffer buffer = new StringBuffer();
				for (int i = 0; i < size; i++) {
					   Object o=list.get(i);
					   if(null!=o){
						   byte[] bytes = parseOperItem(o, item, dataElem, parent, formatParam).getAllData();
							if(i!=size-1){
								buffer.append(new String(bytes, "iso8859-1"))
								.append(",");
							}else{
								buffer.append(new String(bytes, "iso8859-1"));
							}
					   }
					
				}
				// An empty array, or one holding only nulls, leaves iBuffer null, so the caller
				// sees no value.
				if (buffer.length() > 0) {
					   iBuffer = new ReadonlyByteBuffer(
							    buffer.toString().getBytes("iso8859-1"));
				}
		   }
		}
		return iBuffer;
	}
	
	/**
	 * 将数据域添加或追加到SDO数据
	 * @param data
	 * @param item
	 * @param dataElem
	 * @param parent
	 * @param formatParam
	 */
	public IBuffer parseOperItem(Object data, FormatItem item, DataElement dataElem, CompSDO parent,
			FormatParam formatParam) {
		// Stores one JSON value into the parent's field for this item and returns its bytes. The
		// bytes come from an ItemParseExpr when one is set.
		byte[] byteData = null;
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		IBuffer buffer = null;
		// The DataElemItem is used only when a new FieldSDO has to be created for the parent.
		DataElemItem dataElemItem = dataElem.getItemList().get(item.getElemName());
		if(null != data){
			// Nested objects and arrays under a simple item are stored as their JSON text, not as
			// maps.
			if(data instanceof JSONObject)
				data = ((JSONObject)data).toJSONString();
			if(data instanceof JSONArray)
				data = ((JSONArray)data).toJSONString();
			// The bytes use the format encoding, or the platform default charset when the
			// format has none.
			String itemEncoding = formatParam.getFormat().getEncoding();
			try {
				byteData = StringTool.isNullOrEmpty(itemEncoding) ? String.valueOf(data).getBytes()
						: String.valueOf(data).getBytes(itemEncoding);
			} catch (UnsupportedEncodingException e) {
				throw new BaseException("11007", e, item.getElemName());
			}
			// The value's bytes are published here so that an ItemParseExpr can read them from
			// __ITEMDATA.
			EPOper.put(epId, "__GDTA_FORMAT["
							+ groupId + "].__ITEMDATA" + "[0]", byteData);
			EPOper.put(epId, "__GDTA_FORMAT["
							+ groupId + "].__ITEMDATA_LENGTH" + "[0]",
							byteData.length);
		}
		FieldSDO field = null;
	     
		// With an ItemParseExpr, the returned buffer is the expression's byte[] result, while the
		// field still stores the original JSON value.
		if (StringTool.isNullOrEmpty(item.getItemParseExpr()) == false) {
			buffer = parseItemDispose(
					item.getItemParseExpr(), formatParam);
			
			//处理dataElemItem映射
			if (parent.getItemList().containsKey(item.getElemName())) {
				field = parent.getItemList().get(
						item.getElemName());
			} else {
				field = new FieldSDO(dataElemItem);
				parent.set(item.getElemName(),field);
			}
			field.set(data);					
		} else {
			if (parent.getItemList().containsKey(item.getElemName())) {
				field = parent.getItemList().get(
						item.getElemName());
			} else {
				field = new FieldSDO(dataElemItem);
				parent.set(item.getElemName(), field);
			}
			// Without an expression, a buffer is returned only when bytes were produced, that is
			// only for non-null data.
			if (null != byteData) {
				field.set(data);	
				buffer = new ReadonlyByteBuffer(byteData);
			}
		}
		// The log takes the field's last entry as the value just stored, with its byte count. With
		// no bytes it logs the field size and null.
		if (null == byteData) {
			formatParam
					.getLogger()
					.itemFmtLog(
							field.getElementName(),
							item.getItemDesc(),
							field.size(),
							field.getDataElemItem().getDataDict()
									.getDataType(),
							null,
							0,
							String.valueOf(data),
							field.getDataElemItem().getDataDict());
		} else {
			formatParam
					.getLogger()
					.itemFmtLog(
							field.getElementName(),
							item.getItemDesc(),
							field.size() - 1,
							field.getDataElemItem().getDataDict()
									.getDataType(),
							field.get().get(field.size() - 1),
							byteData.length,
							String.valueOf(data),
							field.getDataElemItem().getDataDict());
		}
		return buffer;
		
	}
	
	/**
	 * Turns text into the Java type named by the field's data dictionary. An unlisted type gives
	 * null, and a parse failure such as "abc" for DINT becomes 11018 with the element name and the
	 * text.
	 */
	public Object deserialize(FieldSDO sdo, FormatItem item, String encoding,
			String strValue) {
		try {
			Object value = null;
			DataElemItem dataElemItem = sdo.getDataElemItem();
			DataDict dataDict = dataElemItem.getDataDict();
			int dataType = dataDict.getDataType();
			switch (dataType) {
			case SystemParameter.DBOOLEAN:
				// parseBoolean yields false for any text other than "true", ignoring case, so bad
				// input is never rejected here.
				value = Boolean.parseBoolean(strValue);
				break;
			case SystemParameter.DSTRING:
				value = strValue;
				break;
			case SystemParameter.DBINARY:
				// Binary text is turned back into bytes with the caller's encoding.
				value = strValue.getBytes(encoding);
				break;
			case SystemParameter.DSHORT:
				value = Short.valueOf(strValue);
				break;
			case SystemParameter.DINT:
				value = Integer.valueOf(strValue);
				break;
			case SystemParameter.DLONG:
				value = Long.valueOf(strValue);
				break;
			case SystemParameter.DFLOAT:
				// Only the float and double cases treat null or empty text as zero. The integer
				// types throw on empty text.
				if(null == strValue || "".equals(strValue))
					value = Float.valueOf("0");
				else
					value = Float.valueOf(strValue);
					
				break;
			case SystemParameter.DDOUBLE:
				if(null == strValue || "".equals(strValue))
					value =Double.valueOf("0");
				else
					value =Double.valueOf(strValue);
				break;
			}
			return value;
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new BaseException("11018", e, item
					.getElemName(), strValue); // 反序列化{0}的值为{1}出错
		}
	}
	
	/**
	 * Renders one stored value as text by the field's data type. A non-array field accepts only
	 * index 0, and an array field needs an index below its value count, otherwise 10003.
	 */
	public String serialize(FieldSDO sdo, int idx, FormatItem item,
			String encoding) {
		String value = "";
		DataElemItem elemItem = sdo.getDataElemItem();
		if (elemItem.isArray() == false) {
			if (idx != 0) {
				throw new BaseException("10003",
						"FieldSDO" + "[" + elemItem.getItemName() + "]"
								+ ".Index" + "[" + idx + "]", "" + idx);
			}
		} else {
			if (idx >= sdo.get().size()) {
				throw new BaseException("10003",
						"FieldSDO" + "[" + elemItem.getItemName() + "]"
								+ ".Index" + "[" + idx + "]", "" + idx);
			}
		}
		// The value is read only after the index check, so an out-of-range request fails with
		// 10003 before any cast.
		Object data = sdo.get(idx);
		try {
			switch (elemItem.getDataDict().getDataType()) {
			case SystemParameter.DBINARY:
				// Binary values are decoded to text with the caller's encoding.
				byte[] httpVer = (byte[]) data;
				value = new String(httpVer, encoding);
				break;
			case SystemParameter.DBOOLEAN:
				value = data.toString();
				break;
			case SystemParameter.DSTRING:
				value = (String) data;
				break;
			case SystemParameter.DINT:
				value = data.toString();
				break;
			case SystemParameter.DLONG:
				value = data.toString();
				break;
			case SystemParameter.DFLOAT:
				value = data.toString();
				break;
			case SystemParameter.DSHORT:
				value = data.toString();
				break;
			case SystemParameter.DDOUBLE:
				DecimalFormat df;
				// Example: with dec = 2 the pattern is "#.00", so 3.14159 becomes "3.14". With dec
				// = 0 the pattern is "#", and the default half-even rounding turns 2.5 into "2".
				int dec = sdo.getDataElemItem().getDataDict().getDataDec();
				// %1(d) 的 d 代表要输出整数。 %1$0(d) 的 d 代表要输出几位，不足几位补上 0
				String format0to0 = dec == 0 ? "#" : String.format("#.%1$0" + dec + "d", 0);
				df = new DecimalFormat(format0to0);
				value = df.format(((Double) data).doubleValue());
				// The BigDecimal round trip normalizes DecimalFormat's output. For example, ".50"
				// from 0.5 under "#.00" becomes "0.50".
				value = String.valueOf((new BigDecimal(value)));
				break;
			}
			return value;
		} catch (BaseException e) {
			throw e;
		} catch (UnsupportedEncodingException e) {
			throw new BaseException("11019", e, item
					.getElemName()); //序列化{0}出错
		} catch (Throwable e) {
			throw new BaseException("11019", e, item
					.getElemName()); //序列化{0}出错
		}
	}
	
	
	/**
	 * 解析引用子集
	 * 
	 * @param item
	 * @param dataElem
	 * @param map
	 * @param encoding
	 * @param parent
	 * @param formatParam 
	 */
	@SuppressWarnings("unchecked")
	public void parseSubItem(FormatItem item, DataElement dataElem,
			Map<String, Object> map, String encoding, CompSDO parent,
			FormatParam formatParam) {
		// Parses a nested JSON object or array for one FMT or EXPR item into a field of the parent
		// SDO.
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		DataElemItem dataElemItem = null;
		String subFormatName = item.getSubName();
		// 当SubName为空时
		if (StringTool.isNullOrEmpty(subFormatName)) {
			subFormatName = subItemNameDispose(item.getSubExpr(),
					epId, groupId);
			// For an EXPR item, the parent's structure is replaced by an objectClone of the data
			// element. Its sub-node entry is a new DataElemItem typed as the computed sub-format's
			// element, keeping the original entry's array flag, and the clone is installed with
			// setElemStruct.
			if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
				dataElem = (DataElement) dataElem.objectClone();
				Format subFormat = (Format) PoolOperate.getResData(
						PoolOperate.FORMAT, subFormatName);
				String eleName = subFormat.getElemName();
				DataElement dataElement = (DataElement) PoolOperate.getResData(
						PoolOperate.DATAELEM, eleName);
				dataElemItem = new DataElemItem();
				dataElemItem.setItemDesc(dataElement.getElementDesc());
				dataElemItem.setItemType(SystemParameter.ELEM_ITEMTYPE_DATAELEM);
				dataElemItem.setTypeName(dataElement.getName());
				dataElemItem.setArray(dataElem.getItemList().get(
						item.getSubNodeName()).isArray());
				dataElemItem
						.setNodeType(1);
				dataElemItem.setSecurity(false);
				dataElemItem.setItemName(item.getSubNodeName());
				dataElem.getItemList().put(
						item.getSubNodeName(), dataElemItem);
				parent.setElemStruct(dataElem);
			}
		}
		if (StringTool.isNullOrEmpty(subFormatName)) {
			throw new BaseException(
					"10004", "SubName", "null");
		}
		FieldSDO field = null;
		// With SubName set, the sub-node's DataElemItem comes from the data element. If it stays
		// null, no field is made, and the nested parseElement writes into the pool SDO of the
		// sub-format's element instead.
		if (StringTool.isNullOrEmpty(item.getSubName()) == false) {
			dataElemItem = dataElem.getItemList().get(
					item.getSubNodeName());
		}
		// The parent item is recorded on formatParam before the registry lookup, which receives
		// formatParam.
		formatParam.setPareFormatItem(item);
		IFormat subFormat = formatParam.getFormatRegister().getFormat(
				formatParam);		
		// Only this class can be recursed into, because its parseElement takes a JSON map. Any
		// other registered format raises 11014.
		if (subFormat instanceof JSONMessageFormatFast == false) {
			throw new BaseException("11014", subFormat.getClass().getName(),
					"JSONMessageFast"); 
		}
		if (null != dataElemItem) {
			field = new FieldSDO(dataElemItem);
			field.setElementName(dataElemItem.getItemName());
			field.setArray(dataElemItem.isArray());
		}
		List<Map<String, Object>> subNodeList = null;
		// For an array, each JSON object in the list is parsed into a new CompSDO appended to the
		// field, logged under the sub-format name and its index.
		if (dataElemItem!=null && dataElemItem.isArray()) {
			if (StringTool.isNullOrEmpty(item.getTagName())) {
				// List entries are cast to maps as they are read. A non-object entry fails with
				// ClassCastException, which the calling parseElement wraps as 11007.
				subNodeList = (List<Map<String, Object>>) map.get(item.getSubNodeName());
			} else {
				subNodeList = (List<Map<String, Object>>) map.get(item.getTagName());
			}
			int subIndex = 0;
			if (subNodeList != null) {
				Map<String, Object> subMap;
				for (Iterator<Map<String, Object>> subNodeIterator = subNodeList.iterator(); subNodeIterator
						.hasNext(); subIndex++) {
					subMap = subNodeIterator.next();
					formatParam.getLogger().inSub(subFormatName, subIndex);
					((JSONMessageFormatFast)subFormat).parseElement(subMap, field, encoding,
							formatParam);
					formatParam.getLogger().outSub();
				}
			}
			// A missing or empty list counts as absent: with isNotNull false it raises 11001.
			if (subIndex == 0 && !item.isNotNull()) {
				throw new BaseException("11001", getElemName(item));
			}
		} else {
			Map<String, Object> subMap = null;
			if (StringTool.isNullOrEmpty(item.getTagName())) {
				subMap = (Map<String, Object>) map.get(item.getSubNodeName());
			} else {
				subMap = (Map<String, Object>) map.get(item.getTagName());
			}
			// For a single object, the sub-log is entered and left even when the key is absent and
			// nothing is parsed.
			formatParam.getLogger().inSub(subFormatName, 0);
			if (subMap != null) {
				((JSONMessageFormatFast)subFormat).parseElement(subMap, field, encoding,
						formatParam);
			}
			formatParam.getLogger().outSub();
		}
		// The field is attached to the parent only when parsing added at least one value, so
		// absent sub-objects leave no empty field behind.
		if(null != field && !field.get().isEmpty())
			parent.set(field.getElementName(), field);
	}

	@Override
	public byte[] IOFBuildFmt(FormatParam formatParam) throws BaseException {
		// Delegates with a null logger, so the build overload creates and flushes its own log.
		return IOFBuildFmt(null, formatParam);
	}

	@Override
	public byte[] IOFBuildFmt(FmtLog logger,
			FormatParam formatParam) throws BaseException {
		TrcLog.log("jsonbuild.log",
				"com.seltaza.starring.format.support.JSONMessageFormatFast",
				new Object[0]);
		byte[] buffer = null;
		boolean isLog = false;
		Format format = formatParam.getFormat();
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		// A FmtLog with first argument 1 is made when the caller gives none, and isLog marks it
		// for flushing in finally.
		if (logger == null) {
			formatParam
					.setLogger(new FmtLog(
							1,
							(String) EPOper
									.get(epId,
											"__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"),
							format.getFmtName()));
			isLog = true;
		} else {
			formatParam.setLogger(logger);
		}
		String encoding = format.getEncoding();
		// Building needs an explicit encoding, unlike parsing: an empty one raises 10004 before
		// any SDO is read.
		if (StringTool.isNullOrEmpty(encoding) == true) {
			throw new BaseException(
					"10004", "encoding",
					format.getEncoding());
		}
		try {
			// platToFmt runs for this format before the SDO is read into the map.
			platToFmt(epId, groupId, format);
			Map<String, Object> root = new HashMap<String, Object>();
			CompSDO rootSdo = EPOper.getCompSDO(epId,
					format.getElemName(), groupId);
			// buildElement fills the empty root map in place from the pool SDO of the format's
			// element for this group.
			buildElement(root, rootSdo, encoding, formatParam);
			// WriteMapNullValue keeps keys whose value is null, so items with isBuildNullTag
			// appear as "key":null in the output.
			buffer = JSONObject.toJSONString(root,
					SerializerFeature.WriteMapNullValue).getBytes(encoding);
			// The JSON bytes are published so that a build expression can read and replace them.
			EPOper.put(epId, "__GDTA_FORMAT["
									+ groupId + "].__ITEMDATA" + "[0]", buffer);
			EPOper.put(epId, "__GDTA_FORMAT["
									+ groupId + "].__ITEMDATA_LENGTH" + "[0]",
									buffer.length);
			// buildAfterDispose returns null when the format has no build expression, and the JSON
			// bytes then stand.
			byte[] tempBuf = buildAfterDispose(format.getBuildExpr(), formatParam);
			if(null != tempBuf)
				buffer = tempBuf;
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			// Failures other than BaseException are wrapped as 11005 with the format name.
			throw new BaseException("11005", e, format
					.getFmtName()); //组织{0}出错
		} finally {
			if (isLog) {
				formatParam.getLogger().writeFmtLog();
			}
		}
		return buffer;
	}

	/**
	 * 组织元素
	 * @param map
	 * @param parent
	 * @param formatParam
	 * @param encoding
	 */
	@SuppressWarnings("unchecked")
	public void buildElement(Map<String, Object> map, CompSDO parent,
			String encoding, FormatParam formatParam) {
		// Writes one JSON entry per format item into map, reading the values from parent.
		Format format = formatParam.getFormat();
		DataElement dataElem = (DataElement) PoolOperate.getResData(
				PoolOperate.DATAELEM, format.getElemName());
		for (FormatItem item : format.getItemList()) {
			// Constant items are skipped when building, as well as ignored ones. Their ConstData
			// runs only during parsing.
			if (item.isItemIgnr() || StringTool.isNullOrEmpty(item.getConstData()) == false) {
				continue;
			}
			try {
				if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_ITEM) {
					DataElemItem dataElemItem = dataElem.getItemList().get(
							item.getElemName());
					if(item.isItemIgnr()){
					}else{
						// An item that names a sub-format has its bytes built first and stored
						// into its field at the DtaInfo index. buildSimpleItem then emits that
						// stored value.
						if (StringTool.isNullOrEmpty(item.getSubName()) == false
								|| StringTool.isNullOrEmpty(item.getSubExpr()) == false) {
							String subName = item.getSubName();
							DtaInfo dtaInfo = DtaInfo.getInstance();
							if (StringTool.isNullOrEmpty(subName) == true) {
								subName = subItemNameDispose(item.getSubExpr(),
										formatParam.getEpId(), dtaInfo.getIndex());
							}
							byte[] bytes = buildSubItem(subName, item, formatParam);
							// The field for the element name is expected to exist on the parent,
							// otherwise the set call fails and is wrapped as 11009.
							FieldSDO field = parent.get(item.getElemName());
							field.set(bytes, dtaInfo.getIndex());
						}
					}
					buildSimpleItem(item, dataElemItem, map, encoding, parent, formatParam);
				} else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_FMT) {
					// A parent-level item builds the sub-format from the CompSDO under the
					// sub-node into this same map, so its keys sit beside the parent's keys.
					if (item.isParentLevel()) {
						Format fmt=formatParam.getFormat();
						Format subFmt=(Format)PoolOperate.getResData(PoolOperate.FORMAT, item
								.getSubName());
						formatParam.setFormat(subFmt);
						formatParam.setFormatName(subFmt.getName());
						CompSDO subParent = (CompSDO)parent.getValue(item.getSubNodeName());
						buildElement(map, subParent, encoding, formatParam);
						formatParam.setFormat(fmt);
						formatParam.setFormatName(fmt.getName());
					} else {
						// Otherwise the sub-format becomes a nested object or array under the
						// sub-node or tag key.
						buildSubItem(item, map, encoding, parent, formatParam);
					}
				} else if (item.getItemType() == SystemParameter.FORMAT_ITEMTYPE_EXPR) {
					// An EXPR item evaluates SubExpr to pick the sub-format. The item is replaced
					// by its objectClone, and setSubName then gives buildSubItem the computed
					// name.
					Format subFormat = (Format) PoolOperate.getResData(
							PoolOperate.FORMAT, (String) Expr.calc(item
									.getSubExpr(), formatParam.getEpId(),
									formatParam.getGroupId()));
					Format fmt = formatParam.getFormat();
					formatParam.setFormat(subFormat);
					DataElement dataElement = (DataElement) PoolOperate
							.getResData(PoolOperate.DATAELEM,
									subFormat.getElemName());
					item=(FormatItem)item.objectClone();
			        item.setSubName(subFormat.getName());
					// The parent's structure is replaced by an objectClone. In the clone, the
					// sub-node entry is retyped to the sub-format's element, and a new field
					// holding every pool CompSDO of that type replaces the parent's sub-node
					// entry.
					parent.setElemStruct((DataElement)parent.getDataElement().objectClone());					
					DataElemItem dataElemItem=parent.getDataElement().getDataElemItem(item.getSubNodeName());
					dataElemItem.setTypeName(dataElement.getElementName());
					FieldSDO temp=new FieldSDO(dataElemItem);
					List<CompSDO> absractCompSDO=EPOper.getCompArray(formatParam.getEpId(), dataElemItem.getTypeName());
					temp.get().addAll(absractCompSDO);
					parent.getItemList().put(item.getSubNodeName(), temp);
			 		buildSubItem(item, map, encoding, parent, formatParam);
			 		// Only the format is restored here, not the format name.
			 		formatParam.setFormat(fmt);	
				} else {
					throw new BaseException(
							"10004",
							"ItemType",
							item
									.getItemType());
				}
			} catch (BaseException e) {
				// BaseException passes through; anything else becomes 11009 labelled
				// "elemName/subNodeName".
				throw e;
			} catch (Throwable e) {
				throw new BaseException("11009", e, item
						.getElemName()
						+ "/"
						+ item.getSubNodeName()); //组织{0}出错
			}
		}
	}

	/**
	 * 组织简单类型元素
	 * @param item
	 * @param dataElemItem
	 * @param map
	 * @param encoding
	 * @param parent
	 * @param formatParam
	 */
	@SuppressWarnings("unchecked")
	public void buildSimpleItem(FormatItem item,
			DataElemItem dataElemItem,
			Map<String, Object> map, String encoding, CompSDO parent,
			FormatParam formatParam) {
		// Without a parent or its item list, nothing is written for the item.
		if (null == parent || null == parent.getItemList())
			return;
		FieldSDO field = parent.getItemList().get(
				item.getElemName());
		Object data = null;
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();		
		// With no field or no first value, the JSON value comes only from ItemBuildExpr.
		if (field==null||null == field.get(0)) {	
			if (!StringTool.isNullOrEmpty(item.getItemBuildExpr())) {
				data = buildItemDispose(
						item.getItemBuildExpr(), formatParam);
			}
			// A null value with isNotNull false raises 11008. With isBuildNullTag, an array item
			// gets [] and any other item gets null. Otherwise the key is left out.
			if (data == null && !item.isNotNull()) {
				throw new BaseException("11008",item
						.getElemName()); //组织{0}出错，缺省值为空
			} else if (data == null && item.isBuildNullTag()
					&& dataElemItem.isArray()) {
				List<Object> list = new ArrayList<Object>();
				map.put(StringTool.isNullOrEmpty(item.getTagName()) ? item.getElemName() : item.getTagName(), list);
			} else if (data == null && item.isBuildNullTag()) {
				map.put(StringTool.isNullOrEmpty(item.getTagName()) ? item.getElemName() : item.getTagName(), null);
			} else if (data != null) {
				if (StringTool.isNullOrEmpty(item.getTagName())) {
					map.put(item.getElemName(), data);
				} else {
					map.put(item.getTagName(), data);
				}
			}
			if (field != null) {
				if (data != null) {
					if (StringTool.isNullOrEmpty(item
							.getTagName())) {
						map.put(item.getElemName(), data);
					} else {
						map.put(item.getTagName(), data);
					}
				}
			}
			// With a field present, the log records index 0 and either the built text or an empty
			// value.
			if (null != field && null == data) {
				formatParam
						.getLogger()
						.itemFmtLog(
								item.getElemName(),
								item.getItemDesc(),
								0,
								field.getDataElemItem().getDataDict()
										.getDataType(),
								null,
								0,
								"",
								field.getDataElemItem().getDataDict());
			} else if (null != field && null != data) {
				formatParam
						.getLogger()
						.itemFmtLog(
								item.getElemName(),
								item.getItemDesc(),
								0,
								field.getDataElemItem().getDataDict()
										.getDataType(),
								field.get(0),
								data.toString().length(),
								data.toString(),
								field.getDataElemItem().getDataDict());
			}
		} else {
			// A single value's bytes are published through objectToBytes before ItemBuildExpr
			// runs, so the expression can read them. Its String result replaces the stored value.
			if (field.isArray() == false) {
				data = field.get(0);
				//将域值的字节形式放入__ITEMDATA，供组织表达式使用
				try {
					byte[] tempData = objectToBytes(field, 0, encoding);
					EPOper.put(
							epId,
							"__GDTA_FORMAT["
									+ groupId + "].__ITEMDATA" + "[0]",
							tempData);
					EPOper.put(
							epId,
							"__GDTA_FORMAT["
									+ groupId + "].__ITEMDATA_LENGTH"
									+ "[0]", tempData.length);
				} catch (Exception e) {
					throw new BaseException(
							"11019", e, item
									.getElemName()); //序列化{0}出错
				}				
				if (StringTool.isNullOrEmpty(item.getItemBuildExpr()) == false) {
					data = buildItemDispose(
							item.getItemBuildExpr(), formatParam);
				}
				// A null value with isNotNull false raises 11008. With isNotNull true, the null is
				// written and appears as "key":null.
				if (data == null || field == null) {
					if (!item.isNotNull())
						throw new BaseException("11008",item
								.getElemName()); //组织{0}出错，缺省值为空
				}
					// Example: with dec = 2, 3.14159 is written as the BigDecimal 3.14, so the
					// JSON gets a plain number rounded to the dictionary's decimals.
					if(data instanceof Double){
				    int dec = field.getDataElemItem().getDataDict().getDataDec();
				    DecimalFormat df;    
				    //%1(d) 的 d 代表要输出整数。   %1$0(d) 的 d 代表要输出几位，不足几位补上 0    
				    String format0to0 = dec == 0 ? "#" : String.format ("#.%1$0" + dec + "d", 0 ) ;    
				    df = new DecimalFormat (format0to0) ;
				    String v=df.format(((Double) data).doubleValue());
				    if (StringTool.isNullOrEmpty(item.getTagName())) {
					     map.put(item.getElemName(),new BigDecimal(v));
					} else {
							map.put(item.getTagName(), new BigDecimal(v));
					}	
				    }
					else{
				    if (StringTool.isNullOrEmpty(item.getTagName())) {
					     // Byte arrays go through JSONObject.toJSON before they are stored, and
					     // other values are stored as they are.
					     map.put(item.getElemName(),(data instanceof byte[])?JSONObject.toJSON(data):data);
					} else {
							map.put(item.getTagName(),(data instanceof byte[])?JSONObject.toJSON(data):data);
					}	
						      }					
				if (null != field && null == data) {
					formatParam
							.getLogger()
							.itemFmtLog(
									item.getElemName(),
									item.getItemDesc(),
									0,
									field.getDataElemItem()
											.getDataDict()
											.getDataType(),
									null,
									0,
									"",
									field.getDataElemItem()
											.getDataDict());
				} else if (null != field && null != data) {
					// For the log only, byte[] and Double values are rendered through serialize
					// with the field's data type.
					if(data instanceof byte[] || data instanceof Double)
						data = serialize(field, 0, item, encoding);
					formatParam
							.getLogger()
							.itemFmtLog(
									item.getElemName(),
									item.getItemDesc(),
									0,
									field.getDataElemItem()
											.getDataDict()
											.getDataType(),
									field.get(0),
									data.toString()
											.length(),
									data.toString(),
									field.getDataElemItem()
											.getDataDict());
				}
			} else {
				// For an array field, a field with no values and isNotNull false raises 11008.
				// Otherwise the key always gets a list, which may be empty.
				int index = 0;
				// 如果域数据为空且不允许为空，抛出异常
				if (field.get().size() == 0 && !item.isNotNull()) {
					throw new BaseException("11008",item
							.getElemName()); //组织{0}出错，缺省值为空
				}
				List<Object> list = new ArrayList<Object>();
				if (StringTool.isNullOrEmpty(item
						.getTagName())) {
					map.put(item.getElemName(), list);
				} else {
					map.put(item.getTagName(), list);
				}
				// Null entries are skipped, but index still advances, so objectToBytes and the log
				// stay aligned with field positions. For example, values [a, null, b] log indexes
				// 0 and 2.
				for (Object obj : field.get()) {
					if(null != obj){
						try {
							byte[] tempData = objectToBytes(field, index, encoding);
							EPOper.put(
									epId,
									"__GDTA_FORMAT["
											+ groupId + "].__ITEMDATA" + "[0]",
									tempData);
							EPOper.put(
									epId,
									"__GDTA_FORMAT["
											+ groupId + "].__ITEMDATA_LENGTH"
											+ "[0]",
									tempData.length);
						} catch (Exception e) {
							throw new BaseException(
									"11019", e, item
											.getElemName()); //序列化{0}出错
						}
						
						if (StringTool.isNullOrEmpty(item.getItemBuildExpr()) == false) {
							// ItemBuildExpr runs per element, reading that element's bytes from
							// __ITEMDATA.
							obj = buildItemDispose(item.getItemBuildExpr(),
									formatParam);
						}
						if (obj instanceof byte[]) {
							list.add(JSONObject.toJSON(obj));
						} else {
							list.add(obj);
						}
						if (null != field && null == obj) {
							formatParam
									.getLogger()
									.itemFmtLog(
											item.getElemName(),
											item.getItemDesc(),
											0,
											field.getDataElemItem()
													.getDataDict()
													.getDataType(),
											null,
											0,
											"",
											field.getDataElemItem()
													.getDataDict());
						} else if (null != field && null != obj) {
							if (obj instanceof byte[]){
								obj = serialize(field, index, item, encoding);
							}
							formatParam
									.getLogger()
									.itemFmtLog(
											item.getElemName(),
											item.getItemDesc(),
											index,
											field.getDataElemItem()
													.getDataDict()
													.getDataType(),
											field.get(index), obj
													.toString().length(),
											obj
													.toString(),
											field.getDataElemItem()
													.getDataDict());
						}
					}
					
					// index counts every entry, including the skipped nulls.
					index++;
				}
			}
		}
	}
	
	/**
	 * 组织子集
	 * @param item
	 * @param map
	 * @param parent
	 * @param formatParam
	 * @param encoding
	 */
	public void buildSubItem(FormatItem item,
			Map<String, Object> map, String encoding, CompSDO parent,
			FormatParam formatParam) {
        // Writes the rows of one sub-format under the item's sub-node or tag key, as one object or
        // as an array.
        String subFormatName = item.getSubName();
        String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		// With no SubName, the sub-format name comes from SubExpr, evaluated with the group id.
		if (StringTool.isNullOrEmpty(subFormatName) == true) {
			subFormatName = subItemNameDispose(item.getSubExpr(), epId, groupId);
		}
		if (StringTool.isNullOrEmpty(subFormatName)) {
			throw new BaseException(
					"10004", "SubName", "null");
		}
		formatParam.setPareFormatItem(item);
		IFormat subFormat = formatParam.getFormatRegister().getFormat(
				formatParam);
		FieldSDO field = null;
		ArrayList<CompSDO> subCompSDOArray = null;
		// Without a sub-node name, the rows are every pool CompSDO of the sub-format's element.
		// Otherwise they are the values of the parent's sub-node field.
		if (StringTool.isNullOrEmpty(item.getSubNodeName())) {
			Format subFormatS = (Format) PoolOperate.getResData(
					PoolOperate.FORMAT, subFormatName);
			subCompSDOArray = EPOper.getCompArray(epId, subFormatS.getElemName());
		} else {
			field = parent.get(item.getSubNodeName());
		}
		int subIndex = 0;
		int expectSize = -1;
		// RecNum names a non-array DSHORT or DINT field of the parent whose first value sets the
		// row count. A missing field, wrong type, empty field or negative count raises 10004.
		// Example: a count of 3 with 5 pool rows builds the first 3.
		if (StringTool.isNullOrEmpty(item.getRecNum()) == false) {
			FieldSDO rowNumField = parent.getItemList()
					.get(item.getRecNum());
			if (rowNumField == null
					|| rowNumField.isArray() == true
					|| rowNumField.getDataElemItem().getItemType() != SystemParameter.ELEM_ITEMTYPE_DATADICT
					|| (rowNumField.getDataElemItem().getDataDict()
							.getDataType() != SystemParameter.DSHORT && rowNumField
							.getDataElemItem().getDataDict().getDataType() != SystemParameter.DINT)) {
				throw new BaseException(
						"10004", "RecNum", item
								.getRecNum());
			} else {
				if (rowNumField.get().isEmpty()) {
					throw new BaseException(
							"10004", "RecNum",
							item.getRecNum());
				} else {
					if (rowNumField.getDataElemItem().getDataDict().getDataType() == SystemParameter.DSHORT) {
						expectSize = ((Short) rowNumField.get().get(0))
								.shortValue();
					} else {
						expectSize = ((Integer) rowNumField.get().get(0)).intValue();
					}
					if (expectSize < 0) {
						throw new BaseException(
								"10004", "RecNum", expectSize);
					}
				}
			}
		} else {
			// Without RecNum, all pool rows or all field values are used. A field whose value list
			// is null ends the call with nothing written.
			if (null != subCompSDOArray) {
				expectSize = subCompSDOArray.size();
			} else {
				if (field!=null&&field.get() == null) {
					return;
				} else {
					if(field!=null) expectSize = field.get().size();
				}
			}
		}
		if (subCompSDOArray != null) {
			// Asking for more rows than the pool holds raises 10004.
			if (expectSize > subCompSDOArray.size()) {
				throw new BaseException(
						"10004", "RecNum", expectSize);
			} else {
				// There is no field here, so the row count decides: one row is written as an
				// object, and any other count as an array of that many objects.
				if (expectSize != 1) {
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					// The format is swapped and restored around each row, because the nested
					// buildElement reads the current format from formatParam.
					for (; subIndex < expectSize; subIndex++) {
						formatParam.getLogger().inSub(subFormatName,
								subIndex);
						Map<String, Object> subNode = new HashMap<String, Object>();
						Format fmt = formatParam.getFormat();
						Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
						formatParam.setFormat(subFmt);
						formatParam.setFormatName(subFmt.getName());
						((JSONMessageFormatFast)subFormat).buildElement(subNode, subCompSDOArray
								.get(subIndex), encoding, formatParam);
						formatParam.setFormat(fmt);
						formatParam.setFormatName(fmt.getName());
						list.add(subNode);
						formatParam.getLogger().outSub();
					}
					if (StringTool.isNullOrEmpty(item.getTagName())) {
						map.put(item.getSubNodeName(), list);
					} else {
						map.put(item.getTagName(), list);
					}
				} else {
					Map<String, Object> subNode = new HashMap<String, Object>();
					Format fmt = formatParam.getFormat();
					Format subFmt = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subFormatName);
					formatParam.setFormat(subFmt);
					formatParam.setFormatName(subFmt.getName());
					((JSONMessageFormatFast)subFormat).buildElement(subNode, subCompSDOArray
							.get(0), encoding, formatParam);
					formatParam.setFormat(fmt);
					formatParam.setFormatName(fmt.getName());
					if (StringTool.isNullOrEmpty(item.getTagName())) {
						map.put(item.getSubNodeName(), subNode);
					} else {
						map.put(item.getTagName(), subNode);
					}
				}
			}
		} else {
			// A non-array field cannot supply more than one row, and an array field cannot supply
			// more rows than it holds. Both cases raise 10004.
			if ((field!=null&&field.isArray() == false) && expectSize > 1) {
				throw new BaseException(
						"10004", "RecNum", expectSize);
			} else {
				if (((field!=null&&field.isArray() == true) && expectSize > field.size())) {
					throw new BaseException(
							"10004", "RecNum", expectSize);
				}
				// Each CompSDO in the array field becomes one HashMap in the list, built with the
				// sub-format named by SubName.
				if (field != null && field.isArray() == true) {
					List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
					for (; subIndex < expectSize; subIndex++) {
						formatParam.getLogger().inSub(subFormatName,
								subIndex);
						Map<String, Object> subNode = new HashMap<String, Object>();
						Format fmt =formatParam.getFormat();
						Format subFmt=(Format)PoolOperate.getResData(PoolOperate.FORMAT, item
								.getSubName());
						formatParam.setFormat(subFmt);
						formatParam.setFormatName(subFmt.getName());
						// With isNotNull false, an empty field raises 11008 as soon as a row is
						// attempted.
						if(!item.isNotNull()
								&& (field==null || (field.get().size() == 0))){
							throw new BaseException("11008",item
									.getSubNodeName());
						}
							if((field==null||(field.get().size()==0))) {
								continue;}
							((JSONMessageFormatFast)subFormat).buildElement(subNode, (CompSDO)field.get().get(subIndex), encoding,
									formatParam);
						    list.add(subNode);
						    formatParam.setFormat(fmt);
						    formatParam.setFormatName(fmt.getName());
						    formatParam.getLogger().outSub();
					}
					if (StringTool.isNullOrEmpty(item.getTagName())) {
						map.put(item.getSubNodeName(), list);
					} else {
						map.put(item.getTagName(), list);
					}
				} else {					
				    // A non-array field, or a missing one, is written as a single object.
				    formatParam.getLogger().inSub(subFormatName,
				    		subIndex);
					Map<String, Object> subNode = new HashMap<String, Object>();
					Format fmt = formatParam.getFormat();
					Format subFmt=(Format)PoolOperate.getResData(PoolOperate.FORMAT, item
							.getSubName());
					formatParam.setFormat(subFmt);
					formatParam.setFormatName(subFmt.getName());
					// With isNotNull false, a missing or empty field raises 11008.
					if(!item.isNotNull() 
							&& (field==null ||(field.get().size()==0))){
						throw new BaseException("11008",item
								.getSubNodeName());
					}
					// The object is built when isBuildNullTag is set or a first value exists. An
					// empty field first receives a new CompSDO of the sub-format's element, so the
					// output is an object built from an empty element.
					if (item.isBuildNullTag()
							|| (field!=null && field.get().size() != 0
									&& field.get().get(subIndex) != null)) {
						if(field!=null&&(field.get().size()==0||field.get().get(subIndex)==null)){
							field.set(SDO.getCompSDO(subFmt.getElemName()));
						}
						((JSONMessageFormatFast)subFormat).buildElement(subNode,
								(CompSDO)(field != null ? field.get().get(0) : SDO.getCompSDO(subFmt.getElemName())), encoding, formatParam);
						  formatParam.setFormat(fmt);
						  formatParam.setFormatName(fmt.getName());
					    formatParam.getLogger().outSub();
						if (StringTool.isNullOrEmpty(item.getTagName())) {
							     map.put(item.getSubNodeName(), subNode);
						} else {
							     map.put(item.getTagName(), subNode);
					     }
				      } else {
						// 不组织空子集时，恢复父格式并结束子集日志
						formatParam.setFormat(fmt);
						formatParam.setFormatName(fmt.getName());
						formatParam.getLogger().outSub();
				      }
				}
			}
		}
	}

	/**
	 * Accepts only formats whose type is FORMAT_FMTTYPE_JSON.
	 */
	@Override
	public boolean checkFormat(FormatParam formatParam) {
		if (formatParam.getFormat().getFmtType() != SystemParameter.FORMAT_FMTTYPE_JSON) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 处理报文体解析前的处理表达式
	 * @param expr
	 * @param formatParam
	 * @return
	 * @throws BaseException
	 */
	public byte[] parseBeforeDispose(String expr, FormatParam formatParam)
			throws BaseException {
		// Runs the parse expression for its effect on the data pool. The result is what it leaves
		// in __ITEMDATA, not its return value.
		byte[] buffer = null;
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		try {
			// An empty expression returns null without touching the data pool.
			if (StringTool.isNullOrEmpty(expr) == false) {
				Expr.calc(expr, epId, groupId);
				byte[] bytes = (byte[]) EPOper.get(epId,
						"__GDTA_FORMAT[" + groupId + "].__ITEMDATA");
				// A null __ITEMDATA after the expression raises a plain Exception, which the catch
				// below wraps as 11017.
				if (null == bytes) {
					throw new Exception("解析处理表达式执行后，"+"__GDTA_FORMAT"+"."+"__ITEMDATA为空");
				} else {
					buffer = bytes;
				}
			}
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new BaseException("11017", e, expr); //表达式{0}执行出错
		}
		return buffer;
	}
	
	/**
	 * 组织报文体后的处理表达式
	 * @param expr
	 * @param formatParam
	 * @return
	 * @throws BaseException
	 */
	public byte[] buildAfterDispose(String expr, FormatParam formatParam)
			throws BaseException {
		// Works like parseBeforeDispose for the build side. A null result tells IOFBuildFmt to
		// keep its own JSON bytes.
		byte[] buffer = null;
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		try {
			if (StringTool.isNullOrEmpty(expr) == false) {
				Expr.calc(expr, epId, groupId);
				byte[] bytes = (byte[]) EPOper.get(epId,
						"__GDTA_FORMAT[" + groupId + "].__ITEMDATA");
				// A null __ITEMDATA after the expression ends as 11017 with the expression text.
				if (null == bytes) {
					throw new Exception("组织处理表达式执行后，"+"__GDTA_FORMAT"+"."+"__ITEMDATA为空");
				} else {
					buffer = bytes;
				}
			}
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new BaseException("11017", e, expr); //组织后表达式{0}执行出错
		}
		return buffer;
	}
	
	/**
	 * Unlike the dispose methods above, this uses the expression's own return value, which must be
	 * a byte[] or null. Any other type fails the cast and becomes 11017.
	 */
	public IBuffer parseItemDispose(String expr, FormatParam formatParam) {
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		IBuffer buffer = null;		
		try {		
			byte[] bytes = (byte[])Expr.calc(expr, epId, groupId);
			if (null != bytes) {
				buffer = new ReadonlyByteBuffer(bytes);
			}
		} catch (BaseException e) {
			throw e;
		} catch (Throwable e) {
			throw new BaseException("11017", e, expr); //表达式{0}执行出错
		}
		return buffer;
	}
	
	/**
	 * The expression result is cast to String without wrapping. A non-String value fails there,
	 * and buildElement reports it as 11009.
	 */
	public String buildItemDispose(String expr, FormatParam formatParam) {
		String epId = formatParam.getEpId();
		int groupId = formatParam.getGroupId();
		return (String)Expr.calc(expr, epId, groupId);
	}

	/**
	 * The buffer-driven parse hooks have no work in this format. Each returns false or null or
	 * does nothing, since parsing here works on the whole JSON map.
	 */
	@Override
	public boolean beforeParse(IBuffer inBuffer, FormatParam formatParam)
			throws BaseException {
		return false;
	}

	@Override
	public void afterParse(IBuffer inBuffer, CompSDO root, FormatParam formatParam)
			throws BaseException {
	}

	@Override
	public ItemInfo beforeParseItem(IBuffer inBuffer, FormatParam formatParam)
			throws BaseException {
		return null;
	}

	/**
	 * Parses all bytes of the buffer through the main parse path. It then fetches the pool SDO for
	 * the format's element, by name only, and stores it into the parent field.
	 */
	@Override
	public int IOFParseFmt(IBuffer inBuffer, String encoding,
			FieldSDO parent, FmtLog logger, FormatParam param)
			throws BaseException {
		byte[] bb=inBuffer.getAllData();	    
		 Format format=param.getFormat();
		 String sdoName=format.getElemName();
		 int num= IOFParseFmt(bb, 0, bb.length, logger, param);
		 CompSDO compSDO =EPOper.getCompSDO (param.getEpId(), sdoName);
		 // parent must be non-null, since the parsed SDO is stored into it.
		 parent.set(compSDO);
		 return num;
		
	}

	@Override
	public boolean afterParseItem(IBuffer inBuffer, FormatParam formatParam)
			throws BaseException {
		return false;
	}

	/**
	 * The sub-format and sub-item parse hooks also return null or false, because nested JSON is
	 * handled by parseSubItem.
	 */
	@Override
	public IBuffer beforeParseSubFmt(FormatItem item,
			IBufferFormat subFormat, DataElemItem elemItem, IBuffer inBuffer,
			int expectSize) throws BaseException {
		return null;
	}

	@Override
	public void afterParseSubFmt(FormatItem item, DataElemItem elemItem,
			IBuffer inBuffer) throws BaseException {
	}

	@Override
	public SubInfo beforeParseSubItem(FormatItem item,
			IBufferFormat subFormat, DataElemItem elemItem,
			IBuffer inBuffer, FormatParam formatParam)
			throws BaseException {
		return null;
	}

	@Override
	public boolean afterParseSubItem(FormatItem item,
			IBufferFormat subFormat, DataElemItem elemItem,
			IBuffer inBuffer, FormatParam formatParam)
			throws BaseException {
		return false;
	}

	@Override
	public IBuffer unpack(FormatItem item, IBuffer inBuffer,
			FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	public IBuffer decoding(FormatItem item, IBuffer inBuffer)
			throws BaseException {
		return null;
	}

	/**
	 * The buffer-driven build hooks likewise do nothing or return null or false.
	 */
	@Override
	public void beforeBuild(CompSDO root, IBuffer outBuffer,
			FormatParam formatParam) throws BaseException {
	}

	@Override
	public IBuffer afterBuild(CompSDO root, IBuffer outBuffer,
			FormatParam formatParam) throws BaseException {
		return null;
	}

	@Override
	public ItemInfo beforeBuildItem(CompSDO root, FormatParam formatParam)
			throws BaseException {
		return null;
	}

	@Override
	public boolean afterBuildItem(CompSDO root, ItemInfo info,
			FormatParam formatParam) throws BaseException {
		return false;
	}

	@Override
	public boolean beforeBuildSubFmt(FormatItem item,
			IBufferFormat subFormat, FieldSDO field, IBuffer outBuffer)
			throws BaseException {
		return false;
	}

	@Override
	public void afterBuildSubFmt(FormatItem item, FieldSDO field,
			IBuffer outBuffer) throws BaseException {
		
	}

	/**
	 * This buffer-based overload is empty. Nested JSON is built by the five-argument buildSubItem
	 * that takes a map.
	 */
	@Override
	public void buildSubItem(FormatItem item,
			IBufferFormat subFormat, DataElemItem elemItem, CompSDO sdo,
			boolean isLast, IBuffer outBuffer, String encoding,
			FormatParam formatParam) throws BaseException {
		
	}

	@Override
	public IBuffer encoding(FormatItem item, IBuffer outBuffer,
			FormatParam formatParam) throws BaseException {
		return null;
	}

	/**
	 * pack writes nothing and returns null.
	 */
	@Override
	public IBuffer pack(FormatItem item, IBuffer outBuffer,
			FormatParam formatParam) throws BaseException {
		return null;
	}

	/**
	 * Converts one field value to bytes: strings in the given encoding, short, int and long
	 * through ByteTool, float and double as their IEEE bit patterns, and booleans as 4 bytes with
	 * the first set to 1 or 0. Bytes are returned as they are, and other types give null.
	 */
	public byte[] objectToBytes(FieldSDO fieldSDO,int index,String encoding) throws UnsupportedEncodingException {
		// Both buildSimpleItem paths call this to fill __ITEMDATA before a build expression runs.
		byte[] bytes = null;
		DataElemItem dataElemItem = fieldSDO.getDataElemItem();
		DataDict dataDict = dataElemItem.getDataDict();
		int dataType = dataDict.getDataType();
		switch(dataType) {	
			case SystemParameter.DSTRING:
				String str = (String)fieldSDO.get(index);
				// A null string here throws, and buildSimpleItem wraps that as 11019.
				bytes = str.getBytes(encoding);
				break;
			case SystemParameter.DSHORT:
				
				// The unboxing casts need the stored value to match the dictionary type. A null or
				// a mismatched type throws, which the callers wrap as 11019.
				short s = (Short)fieldSDO.get(index);
				bytes = ByteTool.shortToBytes(s);
				break;
			case SystemParameter.DINT:
				
				int i = (Integer)fieldSDO.get(index);
				bytes = ByteTool.intToBytes(i);
				break;
			case SystemParameter.DLONG:
				
				long l = (Long)fieldSDO.get(index);
				bytes = ByteTool.longToBytes(l);
				break;
			case SystemParameter.DFLOAT:
				
				float f = (Float)fieldSDO.get(index);
				int i1 = Float.floatToIntBits(f);
				bytes = ByteTool.intToBytes(i1);
				break;
			case SystemParameter.DDOUBLE:
				double d = (Double)fieldSDO.get(index);
				// The double's raw IEEE bits go through the same ByteTool.longToBytes used for
				// DLONG, so both share one byte order.
				long d2l = Double.doubleToLongBits(d);
				bytes = ByteTool.longToBytes(d2l);
				break;
			case SystemParameter.DBOOLEAN:
				// A boolean gives four bytes whose last three stay zero. For example, true gives
				// 1, 0, 0, 0.
				bytes = new byte[4];
				Boolean b = (Boolean)fieldSDO.get(index);
				if(b){
					bytes[0]=(byte)1;						
				}else{
					bytes[0]=(byte)0;
				}
				
				break;
			case SystemParameter.DBINARY:
				// Binary values are returned as stored, without a copy made here.
				bytes = (byte[])fieldSDO.get(index);
				break;
		}
			  return bytes;
	}
}
