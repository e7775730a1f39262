/*
 * Reads, writes, copies, deletes, compares and converts the data held in a DataPool, whose element
 * table maps each root name to an ArrayList of CompSDO, one slot per subscript. Path names such as
 * a[0].b[1].c are parsed here: the first segment picks the list and slot, middle segments descend
 * through FieldSDO entries holding nested CompSDOs, and the last names a field value. Plain names
 * go through setDataElementValue and getDataElementValue, dotted ones through setItemValue and
 * getItemValue, and most accesses are logged by DEOper.putOperRec. Element definitions from
 * PoolOperate's DATAELEM resources decide which field names XML and JSON imports accept.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.classloader.ClassLoaderManager;
import com.seltaza.starring.classloader.StarringClassLoader;
import com.seltaza.starring.datapool.util.DynamicCreateClass;
import com.seltaza.starring.datapool.util.ObjectToString;
import com.seltaza.starring.datapool.util.XmlOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.datapool.DEOper;
import com.seltaza.starring.log.datapool.DSTOper;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.TypeConversion;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 公共数据区数据操作功能定义，包括读取、设置、删除和拷贝等操作<br>
 */
public class EPOper {
	/**
	 * Matches a run of zero or more digits, so it also matches the empty string.
	 */
	private static Pattern pattern_num = Pattern.compile("\\d*");
	/**
	 * One shared Jackson ObjectMapper serves epToJSON, jsonToEP, jsonToSDO and objectToEp; Jackson
	 * allows concurrent use of an ObjectMapper once configured, and it is never reconfigured here.
	 */
	private static ObjectMapper mapper = new ObjectMapper();
	/**
	 * 检查数据类型是否允许放置：类型为-1或为3、1时抛出异常，否则返回true
	 */
	private static boolean checkPutOper(String elementName, int elementType) {
		// Never returns false: a type of -1 raises 10123 with the name and type, an application or
		// system constant type raises 10124 so constant types are refused, and every other type
		// yields true.
		if (elementType == -1)
			throw new BaseException("10123", new Object[] { elementName,
					elementType });
		else {
			if (elementType == SystemParameter.ELEM_XML_TYPE_APP_CONST
					|| elementType == SystemParameter.ELEM_XML_TYPE_SYS_CONST)
				throw new BaseException("10124", new Object[] { elementName });
			else
				return true;
		}
	}
	
	/**
	 * 将业务数据放置到公共数据区指定位置<br>
	 * @param elementName 数据放置位置名称
	 * @param suffixNo 数组型数据放置下标值，若数据放置位置名称中带有下标，则以名称中的下标为准
	 * @param obj 放置数据
	 * @exception BaseException 公共数据区读写通用异常类
	 * 1.数据放置下标为负数时抛出异常<br>
	 * 2.数据放置位置名称为空时抛出异常<br>
	 * 3.数据字典中找不到对应数据对象时抛出异常<br>
	 */
	public static boolean put(String epID, String elementName, int suffixNo,
			Object obj) {
		// Arguments are checked before any pool lookup, so a negative index, an empty name or an
		// empty pool ID fails without touching the pool.
		if (suffixNo < 0)
			throw new BaseException("10003", new Object[] { suffixNo });
		if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });

		// Only the first dot-separated segment decides which root list is used; for "a[0].b[0].c"
		// topName is "a[0]" and firstName is "a".
		String[] nameList = StringTool.splitStr(elementName, ".");
		String topName = nameList[0];
		String firstName = getFirstName(topName);
		//获取第一个字段名称。如：a[0].b[0].c 获取a，b[3].c 获取b
		if (!StringTool.isNullOrEmpty(firstName)) {
			// The dictionary lookup throws 10100 for an undefined root name, so nothing is created
			// in the pool for unknown elements.
			DataElement dataElement = getDataElement(firstName);
			int elemType = SystemParameter.ELEM_XML_TYPE_APP_VAR;
				if (!checkPutOper(firstName, elemType))
					return false;
			//判断数据放置下标与名称中的下标是否一致，若不是则以名称中的下标为准
			int index = getPosition(topName);
			if(index!=-1 && index != suffixNo){
				suffixNo = index;
			}
			//若放置数据名字符串不含".",如a[0]，则将数据和下标设置到公共数据区中
			if (nameList.length == 1) {
				setDataElementValue(epID, firstName, suffixNo, obj, dataElement);
				return true;
			} else {
				//多级名称，逐级设置到对应的SDO中
				DataPool dp = DataPoolManager.getEpById(epID);
				ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp
						.getElementTable();
				if (poolMap == null)
					throw new BaseException("10001",
							new Object[] { "poolMap" });

				ArrayList<CompSDO> compSDOList = poolMap.get(firstName);
				CompSDO topSDO = null;
				if (compSDOList == null) {
					compSDOList = new ArrayList<CompSDO>();
					poolMap.put(firstName, compSDOList);
				}
				// The list is padded with nulls up to and including suffixNo: size 1 and suffixNo
				// 3 add nulls at 1, 2 and 3, giving size 4, and topSDO stays null so the next step
				// fills slot 3 with a new SDO.
				int valueSize = compSDOList.size();
				if (suffixNo >= valueSize) {
					for (int i = valueSize; i < suffixNo + 1; i++) {
						compSDOList.add(null);
					}
				} else {
					topSDO = compSDOList.get(suffixNo);
				}
				//该位置无数据时，新建SDO置入列表的对应位置
				if (topSDO == null) {
					topSDO = SDO.getCompSDO(firstName);
					compSDOList.set(suffixNo, topSDO);
				}
				//设置对象结构数据
				setItemValue(elementName, nameList, obj, topSDO, 1);
				// The log entry uses the full path and the root element's data type, not the leaf
				// field's type.
				DEOper.putOperRec(epID, elementName, suffixNo, dataElement
						.getDataType(), DEOper.PUT, obj);
				return true;
			}
		} else {
			throw new BaseException("10100", new Object[] { elementName });
		}
	}

	/**
	 * 获取DataElem的elementName名称，若第一级名称不含下标则填充下标,
	 * 如elementName:FIRM，suffix下标:5,返回FIRM[5]
	 * @exception BaseException 公共数据区读写通用异常类<br>
	 * 1.数据下标为负数时抛出异常<br>
	 * 2.名称中的下标不合法时，抛出异常<br>
	 */
	private static String getSuffixElement(String elementName, int suffix) {
		// Adds the subscript only when the first segment has none: ("FIRM.NAME", 5) gives
		// "FIRM[5].NAME", while ("FIRM[2].NAME", 5) is returned unchanged because the written
		// subscript wins; that subscript is still checked by getPosition, which throws on an
		// unpaired bracket or a non-digit index.
		if (suffix < 0)
			throw new BaseException("10003", new Object[] { suffix });
		String[] arrayElementName = StringTool.splitStr(elementName, ".");
		int tiStart = arrayElementName[0].indexOf("[");
		int tiEnd = arrayElementName[0].indexOf("]");

		if (tiStart == -1 && tiEnd == -1) {
			arrayElementName[0] = arrayElementName[0] + "[" + suffix + "]";
			elementName = "";
			// Re-joins all segments with dots once the first one has its subscript.
			for (int i = 0; i < arrayElementName.length; i++) {
				if (i == arrayElementName.length - 1)
					elementName += arrayElementName[i];
				else
					elementName += arrayElementName[i] + ".";
			}
		}else{
			// 校验名称中的下标
			getPosition(arrayElementName[0]);
		}
		return elementName;
	}

	/**
	 * 获取公共数据区DataElement的列表长度
	 * @exception BaseException 公共数据区读写通用异常类<br>
	 * 1.数据放置位置名称为空时抛出异常<br>
	 * 2.数据放置位置名称中含有“.”或“[”时，抛出异常<br>
	 * 3.获取公共数据区数据列表失败时，抛出异常<br>
	 */
	public static int getSuffixNo(String epID, String elementName) {
		// The count is the list size, which includes null slots left by padding or by delete with
		// a subscript, so it is the next append position used by put rather than the number of
		// live entries; a name never stored yields 0.
		int suffixNo = 0;
		if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });
		// Only bare root names are allowed; anything with a dot or a bracket raises 10131.
		if (elementName.indexOf(".") == -1 && elementName.indexOf("[") == -1) {
			DataPool dp = DataPoolManager.getEpById(epID);
			ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp
					.getElementTable();
			if (poolMap == null)
				throw new BaseException("10001", new Object[] { "poolMap" });
			ArrayList<CompSDO> poolArrayList = poolMap.get(elementName);
			if (poolArrayList == null)
				suffixNo = 0;
			else
				suffixNo = poolArrayList.size();
		} else
			throw new BaseException("10131", new Object[] { elementName });
		return suffixNo;
	}

	/**
	 * 判断指定数据是否存在（取值不为null）
	 * @exception BaseException 公共数据区读写通用异常类<br>
	 * 1.数据放置位置名称为空时抛出异常<br>
	 * 2.公共数据区数据列表为空时,则抛出异常<br>
	 */
	public static boolean isExistSDO(String epID, String elementName) {
		// Existence means get returns a non-null value, so a stored null and an absent element
		// both give false; get may still throw, for example 10100 when a root name is not in the
		// dictionary.
		int suffixNo = 0;
		if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });

		DataPool dp = DataPoolManager.getEpById(epID);
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp
				.getElementTable();
		if (poolMap == null)
			throw new BaseException("10001", new Object[] { "poolMap" });

		String firstName = getFirstName(elementName);
		if (StringTool.isNullOrEmpty(firstName)) {}

		Object value = get(epID, elementName);
		if (value == null)
			return false;
		else
			return true;
	}

	/**
	 * 取得数据名称的第一个字段名称<br>
	 * 获取combFour[0].combThree[3].combTwo[3].array[0],返回名称为combFour<br>
	 * @exception BaseException 公共数据区读写通用异常类<br>
	 * 1.数据放置位置名称为空时抛出异常<br>
	 * 2.名称中“[”与“]”不成对时抛出异常<br>
	 */
	private static String getFirstName(String elementName) {
		if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });

		// Keeps only the text before the first dot, then strips its subscript:
		// "combFour[0].combThree[3]" gives "combFour", "b" gives "b", and "b[3" raises 10134;
		// later segments are not checked.
		if (elementName.indexOf(".") != -1) {
			elementName = elementName.substring(0, elementName.indexOf("."));
		}
		int iStart = elementName.indexOf("[");
		int iEnd = elementName.indexOf("]");

		String firstElemName = "";
		if (iStart == -1 && iEnd == -1)
			firstElemName = elementName;
		else if (iStart == -1 || iEnd == -1)
			throw new BaseException("10134", new Object[] { elementName });
		else
			firstElemName = elementName.substring(0, iStart);
		return firstElemName;
	}

	/**
	 * 将String类型业务数据放置到公共数据区
	 * @param elementName 数据放置位置名称
	 * @param value 放置数据
	 * @return true则说明设置成功，反之则设置失败
	 */
	public static boolean put(String epID, String elementName, String value) {
		// The cast selects the Object overload; without it this call would resolve to this same
		// method and recurse.
		return put(epID, elementName, (Object) value);
	}

	/**
	 * 将业务数据放置到公共数据区，名称中无下标时追加到列表末尾
	 * @param elementName 数据放置位置名称
	 * @param obj 放置数据
	 * @return true则说明设置成功，反之则设置失败
	 */
	public static boolean put(String epID, String elementName, Object obj) {
		if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });

		// Picks the slot: "a[2].b" gives 2, and a name with no subscript at all appends, e.g. with
		// three entries already under "a", getSuffixNo returns 3 and the value lands in a new slot
		// 3.
		int position = getPosition(elementName);
		if (position == -1) {
			position = getSuffixNo(epID, getFirstName(elementName));
		}
		return put(epID, elementName, position, obj);
	}

	/**
	 * 获得数据对象实例，未能获取则抛出一个异常
	 * @exception BaseException 公共数据区读写通用异常类，数据字典数据对象为空时抛出异常
	 */
	private static DataElement getDataElement(String elementName) {
		//获取此elementName在内存数据字典中对应的字典数据对象
		DataElement dataElemet = (DataElement) PoolOperate.getResData(
				PoolOperate.DATAELEM, elementName);
		//当字典数据对象为空时抛出异常
		if (dataElemet == null)
			throw new BaseException("10100", new Object[] { elementName });
		return dataElemet;
	}

	/**
	 * 通过elementName获取指定dataDict实例对象
	 * @exception BaseException 公共数据区读写通用异常类，数据字典数据对象为空时抛出异常
	 */
	public static DataDict getDatadict(String elementName) {
		// Same lookup pattern as getDataElement but against DATADICT resources; a missing entry
		// raises 10001 naming "dataDict" rather than the name asked for.
		DataDict dataDict = (DataDict) PoolOperate.getResData(
				PoolOperate.DATADICT, elementName);
		if (dataDict == null)
			throw new BaseException("10001", new Object[] { "dataDict" });
		return dataDict;
	}

	/**
	 * 取得数据名称中的数组下标值，由“[、]”包围<br>
	 * 如elementName:FIRM[5]返回5<br>
	 * 当不包含下标时，返回-1
	 * @exception BaseException 公共数据区读写通用异常类<br>
	 * 1.“[”与“]”不成对时抛出异常<br>
	 * 2.下标不是数字时抛出异常<br>
	 */
	private static int getPosition(String elementName) {
		// Only the first "[" and first "]" of the whole string are used, so callers pass a single
		// segment when they want that segment's subscript: "FIRM[5]" gives 5, "FIRM" gives -1,
		// "FIRM[5" raises 10100 and "FIRM[x]" raises 10119.
		int tiStart = elementName.indexOf("[");
		int tiEnd = elementName.indexOf("]");
		int tPosition = 0;
		if (tiStart == -1 && tiEnd == -1)
			tPosition = -1;
		else if (tiStart == -1 || tiEnd == -1)
			throw new BaseException("10100", new Object[] { elementName });
		else {
			String topNameTemp = elementName.substring(tiStart + 1, tiEnd);
			// isNumeric accepts only the characters 0 to 9, so text such as "-1" or " 1" raises
			// 10119 here.
			if (!isNumeric(topNameTemp))
				throw new BaseException("10119");
			tPosition = Integer.parseInt(topNameTemp);
			if (tPosition < 0)
				throw new BaseException("10003", new Object[] { tPosition });
		}
		return tPosition;
	}

	/**
	 * 去掉名称中的下标，如elemen[3]转化为elemen
	 */
	private static String getDealedString(String elementName) {
		// Returns the name with its subscript removed after validating it: "elemen[3]" gives
		// "elemen", a name without brackets comes back unchanged, and a non-digit subscript raises
		// 10003.
		int tiStart = elementName.indexOf("[");
		int tiEnd = elementName.indexOf("]");
		if (tiStart == -1 && tiEnd == -1)
			;
		else {
			String topNameTemp = elementName.substring(tiStart + 1, tiEnd);
			if (!isNumeric(topNameTemp))
				throw new BaseException("10003", new Object[] { topNameTemp });
			int position = Integer.parseInt(topNameTemp);
			if (position < 0)
				throw new BaseException("10003", new Object[] { position });
			elementName = elementName.substring(0, tiStart);
		}
		return elementName;
	}

	/**
	 * 取得公共数据区上多级名称element对应的值<br>
	 * 若DataPool上没有该数据，则返回null
	 * @param epID DataPool自定义编号
	 * @param element 数据名称，例：a[0].b.c
	 */
	private static Object getItemValue(String epID, String element) {
		// The regex escape matters here, since splitting on a bare "." would treat every character
		// as a separator.
		String arrElement[] = element.split("\\.");
		DataPool dp = DataPoolManager.getEpById(epID);
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp
				.getElementTable();
		int index = 0;
		// The root slot defaults to 0 when the first segment has no subscript, so "a.b" reads from
		// a[0].
		if (arrElement[0].indexOf("[") != -1
				&& arrElement[0].indexOf("]") != -1) {
			int beginIndex = arrElement[0].indexOf("[");
			int endIndex = arrElement[0].indexOf("]");
			index = Integer.parseInt(arrElement[0].substring(beginIndex + 1,
					endIndex));
			arrElement[0] = arrElement[0].substring(0, beginIndex);
		}
		List<CompSDO> compsdoList = poolMap.get(arrElement[0]);
		CompSDO root = null;
		// A missing list, an index past its end or a null slot all end in the else branch, which
		// returns null; nothing is created on read.
		if (compsdoList!=null  && index < compsdoList.size() && (root = compsdoList.get(index))!= null) {

			CompSDO currSdo = root;
			// Each middle segment is resolved with getValue on the current SDO and cast to
			// CompSDO, so every middle field must hold structured entries.
			for (int i = 1; i < arrElement.length - 1; i++) {
				if (arrElement[i].indexOf("[") != -1
						&& arrElement[i].indexOf("]") != -1) {
					int beginIndex = arrElement[i].indexOf("[");
					int endIndex = arrElement[i].indexOf("]");
					index = Integer.parseInt(arrElement[i].substring(
							beginIndex + 1, endIndex));
					arrElement[i] = arrElement[i].substring(0, beginIndex);
				}
				currSdo = (CompSDO) currSdo.getValue(arrElement[i], index);
			}
			Object value = null;
			// A subscripted last segment returns that single entry, e.g. "a[0].b.c[2]" gives entry
			// 2 of field c.
			if (arrElement[arrElement.length - 1].indexOf("[") != -1
					&& arrElement[arrElement.length - 1].indexOf("]") != -1) {
				int beginIndex = arrElement[arrElement.length - 1].indexOf("[");
				int endIndex = arrElement[arrElement.length - 1].indexOf("]");
				index = Integer.parseInt(arrElement[arrElement.length - 1]
						.substring(beginIndex + 1, endIndex));
				arrElement[arrElement.length - 1] = arrElement[arrElement.length - 1]
						.substring(0, beginIndex);
				value = currSdo.getValue(arrElement[arrElement.length - 1],
						index);
			} else {
				// Without a subscript the field's definition decides: an array field returns its
				// whole value list via getSdoValue, a scalar returns entry 0, and a name not
				// defined on the element returns null without a log record.
				DataElemItem item = currSdo.getDataElement()
						.getItemList().get(arrElement[arrElement.length - 1]);
				if (item == null)
					return null;
				if (item.isArray()) {
					value = currSdo
							.getSdoValue(arrElement[arrElement.length - 1]);
				} else
					value = currSdo.getValue(
							arrElement[arrElement.length - 1], 0);
			}
			// The logged index is the last subscript parsed along the path, and the data type is
			// that of the SDO holding the leaf.
			DEOper.putOperRec(epID, element, index, currSdo.elemStruct
					.getDataType(), DEOper.GET, value);
			return value;
		} else {
			// This lookup throws 10100 for an undefined root, so reading an unknown name fails
			// instead of returning null.
			DataElement dataElement = getDataElement(arrElement[0]);
			DEOper.putOperRec(epID, arrElement[0], index, dataElement
					.getDataType(), DEOper.GET, null);
			return null;
		}
	}

	/**
	 * 为多级名称中没有下标的节点补充下标，第一级默认下标为0
	 */
	public static String formatString(String element) {
		// Same as formatString(element, 0): "A.B" becomes "A[0].B[0]".
		return formatString(element, 0);
	}

	/**
	 * 为多级名称中没有下标的节点补充下标，第一级使用suffixNo
	 */
	public static String formatString(String element, int suffixNo) {
		// Expands a path into fully subscripted form and inserts each structured middle field's
		// type name as an extra segment: with B's item typed T, "A.B.C" and suffixNo 2 give
		// "A[2].B[0].T[0].C[0]", and "A.B" with 3 gives "A[3].B[0]". The name needs at least two
		// segments, since the last field is read from the final slot of fieldElement.
		String[] arrElement = StringTool.splitStr(element, ".");
		String[] compElement = new String[arrElement.length - 1];
		String[] fieldElement = new String[arrElement.length - 1];
		if (arrElement[0].indexOf("[") == -1
				&& arrElement[0].indexOf("]") == -1)
			arrElement[0] += ("[" + suffixNo + "]");
		String completeString = arrElement[0];

		// compElement holds the element name used to look up each level's definition; level 0 is
		// the root name without its subscript, and later levels are filled from item type names.
		compElement[0] = getDealedString(arrElement[0]);
		for (int i = 0; i < fieldElement.length; i++) {
			fieldElement[i] = arrElement[i + 1];
		}

		for (int i = 0; i < arrElement.length - 2; i++) {
			DataElement dataElement = getDataElement(compElement[i]);
			if (dataElement == null)
				throw new BaseException("10100", new Object[] { compElement[i] });
			// An element named __DYNAMIC_DATA has no fixed item list, so its level is skipped
			// without checking or extending the path.
			if (dataElement.getElementName().equals("__DYNAMIC_DATA"))
				continue;
			if (fieldElement[i].indexOf("[") == -1
					&& fieldElement[i].indexOf("]") == -1) {
				fieldElement[i] += "[0]";
			}
			ConcurrentHashMap<String, DataElemItem> items = dataElement
					.getItemList();
			if (items == null)
				throw new BaseException("10133");
			// The field must be declared on the current element, otherwise 10132 names the element
			// and the field; an element without an item list raises 10133.
			DataElemItem dataElemItem = items.get(getDealedString(fieldElement[i]));
			if (dataElemItem == null)
				throw new BaseException("10132", new Object[] {
						compElement[i], fieldElement[i] });

			// When the item has no type name, the field segment is repeated, with [0] added if it
			// has no "[0]" yet; otherwise the type name becomes the next level's element and is
			// appended with [0].
			if (StringTool.isNullOrEmpty(dataElemItem.getTypeName())) {
				completeString += "."
						+ fieldElement[i]
						+ "."
						+ (arrElement[i + 1].contains("[0]") ? arrElement[i + 1]
								: (arrElement[i + 1] + "[0]"));
			} else {
				compElement[i + 1] = dataElemItem.getTypeName();
				completeString += "."
						+ fieldElement[i]
						+ "."
						+ compElement[i + 1] + "[0]";
			}
		}
		// The last segment is a plain field, so it only gets [0] when it has no subscript and is
		// never checked against the dictionary.
		int fieldLength = fieldElement.length - 1;
		if (fieldElement[fieldLength].indexOf("[") == -1
				&& fieldElement[fieldLength].indexOf("]") == -1) {
			fieldElement[fieldLength] += "[0]";
		}
		completeString += "." + fieldElement[fieldLength];
		return completeString;
	}

	/**
	 * 递归地将数据设置到多级名称对应的字段中，中间节点不存在时新建<br>
	 * @exception BaseException 公共数据区读写通用异常类<br>
	 * 1.名称层级超出时抛出异常<br>
	 */
	private static void setItemValue(String elementName, String[] elemNameList,
			Object obj, CompSDO topSDO, int index) {
		// index selects the segment handled in this call; it starts at 1 and grows by one per
		// recursion until the last segment, where the value is stored with fieldSDO.set(obj,
		// suffixNo). A segment without a subscript uses slot 0.
		String elemName = elemNameList[index];
		String firstName = getFirstName(elemName);
		//名称中无下标时默认为0
		int suffixNo = getPosition(elemName);
		if (suffixNo == -1) {
			suffixNo = 0;
		}
		FieldSDO fieldSDO = topSDO.get(firstName);

		// Writing null here clears the leaf slot, which is how delete clears dotted paths.
		if (index == elemNameList.length - 1) {
			fieldSDO.set(obj, suffixNo);
		} else {
			if (index < elemNameList.length - 1) {
				String typeName = fieldSDO.getDataElemItem().getTypeName();
				CompSDO subSDO = null;
				int valueSize = fieldSDO.size();
				// Missing slots below suffixNo are filled with fresh CompSDOs of the field's type
				// rather than nulls, so later descents find an SDO: with 0 entries and suffixNo 2,
				// slots 0 and 1 get new SDOs and slot 2 gets the one created below.
				if (suffixNo >= valueSize) {
					for (int i = valueSize; i < suffixNo; i++) {
						fieldSDO.set(SDO.getCompSDO(typeName), i);
					}
				} else
					subSDO = (CompSDO) fieldSDO.get(suffixNo);
				// An existing slot holding null is replaced by a new SDO, so the recursion always
				// has a non-null parent.
				if (subSDO == null) {
					subSDO = SDO.getCompSDO(typeName);
					fieldSDO.set(subSDO, suffixNo);
				}
				index += 1;
				setItemValue(elementName, elemNameList, obj, subSDO, index);
			} else {
				throw new BaseException("10100", new Object[] { elementName });
			}
		}
	}

	/**
	 * 将源SDO的字段合并到目的SDO中<br>
	 */
	private static void setItemValue(CompSDO sSDO, CompSDO dSDO) {
		// Merges field by field: a field missing from dSDO is put there as the same FieldSDO
		// instance, not a copy; a shared field is merged entry by entry, recursing when both
		// entries are CompSDO, overwriting otherwise and appending past dSDO's end. Source [x, y,
		// z] over destination [p] gives [x, y, z]; source [x] over [p, q] gives [x, q], so
		// destination entries past the source length are kept.
		if (null == sSDO || dSDO == null)
			throw new BaseException("10001", new Object[] { "sSDO或dSDO" });

		Iterator<String> sdoIter = sSDO.itemList.keySet().iterator();
		while (sdoIter.hasNext()) {
			String fieldName = sdoIter.next();
			FieldSDO sField = sSDO.itemList.get(fieldName);
			FieldSDO dField = dSDO.itemList.get(fieldName);
			if (null == dField) {
				dSDO.itemList.put(fieldName, sField);
			} else {
				ArrayList<Object> arrayList = sField.get();
				int i = 0;
				for (Object obj : arrayList) {
					if (dField.size() < i + 1)
						dField.set(obj);
					else if (obj instanceof CompSDO
							&& dField.get(i) instanceof CompSDO)
						setItemValue((CompSDO) obj, (CompSDO) dField.get(i));
					else
						dField.set(obj, i);
					i++;
				}
			}
		}
	}

	/**
	 * 从公共数据区中取得指定下标的CompSDO，不存在时返回null
	 * @param epID DataPool自定义编号
	 * @param elementName 数据名称，例：节点名
	 */
	public static CompSDO getComp(String epID, String elementName, int suffixNo) {
		// Reads without creating anything: a missing list, an empty one or an index at or past its
		// size gives null, and a null slot also comes back as null.
		ArrayList<CompSDO> poolArrayList = getCompArray(epID, elementName);
		if (poolArrayList == null)
			return null;
		if (poolArrayList.size() == 0)
			return null;
		if (suffixNo >= poolArrayList.size())
			return null;
		return poolArrayList.get(suffixNo);
	}

	/**
	 * 从公共数据区中取得指定名称的CompSDO列表
	 * @param epID DataPool自定义编号
	 * @param elementName 数据名称，例：节点名，不能含“.”或“[”
	 */
	public static ArrayList<CompSDO> getCompArray(String epID,
			String elementName) {
		if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });
		// The list returned is the one held in the pool map, so adding to or removing from it
		// changes the pool.
		if (elementName.indexOf(".") == -1 && elementName.indexOf("[") == -1) {
			DataPool dp = DataPoolManager.getEpById(epID);
			ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp
					.getElementTable();
			return poolMap.get(elementName);
		} else
			throw new BaseException("10131", new Object[] { elementName });
	}

	/**
	 * 按下标从公共数据区取得对应数据<br>
	 * @exception BaseException 公共数据区读写通用异常类<br>
	 * 1.数据下标为负数时抛出异常<br>
	 * 2.数据放置位置名称为空时抛出异常<br>
	 */
	public static Object get(String epID, String elementName, int suffixNo) {
		if (suffixNo < 0)
			throw new BaseException("10003", new Object[] { suffixNo });
		if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });
		// Turns the index into a subscript on the first segment, e.g. ("A.B", 2) becomes "A[2].B",
		// unless the name already carries one.
		elementName = getSuffixElement(elementName, suffixNo);
		return get(epID, elementName);
	}
	
	/**
	 * 取得数据名称第一级对应的CompSDO列表，不存在时返回null<br>
	 * @exception BaseException 公共数据区读写通用异常类<br>
	 * 1.数据放置位置名称为空时抛出异常<br>
	 */
	public static Object getList(String epID, String elementName) {
		if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });
		// Only the root name is used and any subscript is ignored: "A[3].B" and "A" both return
		// the whole list stored under "A", the same instance held in the pool.
		String name = "";
		int index = elementName.indexOf(".");
		if (index == -1) {
			int iStart = elementName.indexOf("[");
			int iEnd = elementName.indexOf("]");
			if (iStart == -1 && iEnd == -1)
				name = elementName;
			else
				name = elementName.substring(0, iStart);
		}else{
			name = elementName.substring(0,index);
		}
		
		DataPool dp = DataPoolManager.getEpById(epID);
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp.getElementTable();
		ArrayList<CompSDO> poolArrayList = poolMap.get(name);
		if (poolArrayList == null)
			return null;
			return poolArrayList;
	}

	/**
	 * 从公共数据区取得对应数据<br>
	 * @exception BaseException 公共数据区读写通用异常类<br>
	 * 1.数据放置位置名称为空时抛出异常<br>
	 * 2.下标不合法时抛出异常<br>
	 */
	public static Object get(String epID, String elementName) {
		if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });
		
		// A single segment without subscript passes position -1, which getDataElementValue reads
		// as the first entry, unwrapped; with a subscript such as "FIRM[2]" that slot is read.
		// Dotted names go to getItemValue.
		if (elementName.indexOf(".") == -1) {
			int position = 0;
			int iStart = elementName.indexOf("[");
			int iEnd = elementName.indexOf("]");
			if (iStart == -1 && iEnd == -1) {
				position = -1;
				DataElement dataElement = getDataElement(elementName);
				Object retValue = getDataElementValue(epID, elementName,
						position, dataElement);
				DEOper.putOperRec(epID, elementName, position, dataElement
						.getDataType(), DEOper.GET, retValue);
				return retValue;
			} else {
				String tempELNAME = elementName.substring(0, iStart);
				String temp = elementName.substring(iStart + 1, iEnd);
				// Unlike getPosition, a non-digit subscript here raises 10003 rather than 10119.
				if (!isNumeric(temp))
					throw new BaseException("10003", new Object[] { temp });
				position = Integer.parseInt(temp);
				if (position < 0)
					throw new BaseException("10003",
							new Object[] { position });
				DataElement dataElement = getDataElement(tempELNAME);
				Object retValue = getDataElementValue(epID, tempELNAME, position, dataElement);
				DEOper.putOperRec(epID, elementName, position, dataElement
						.getDataType(), DEOper.GET, retValue);
				return retValue;
			}
		} else
			return getItemValue(epID, elementName);
	}

	/**
	 * Resolves a path like get, but walks dotted names with getPathObject, which treats an
	 * unsubscripted middle segment as slot 0 and writes no DEOper record; a plain name is handed
	 * to get.
	 */
	public static Object getObject(String epID, String elementName) {
		if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });
		if (elementName.indexOf(".") == -1) {
			return get(epID, elementName);
		} else {
			return getPathObject(epID, elementName, 0);
		}
	}

	/**
	 * Names must have at least two segments or 10131 is raised with the segments. The root slot is
	 * suffixNo unless the first segment has its own subscript, e.g. ("A[1].B", 0) reads from A[1].
	 */
	public static Object getPathObject(String epID, String element,
			int suffixNo) {
		String[] arrElement = StringTool.splitStr(element, ".");
		if (arrElement.length < 2)
			throw new BaseException("10131", arrElement);
		String rootSdoName = arrElement[0];
		int suffix = suffixNo;
		int begin = arrElement[0].indexOf("[");
		int end = arrElement[0].indexOf("]");
		if (begin != -1 || end != -1) {
			rootSdoName = arrElement[0].substring(0, begin);
			suffix = getPosition(arrElement[0]);
		}
		CompSDO rootSdo = getComp(epID, rootSdoName, suffix);
		CompSDO sdo = rootSdo;
		if (arrElement.length > 2) {
			try {
				// Each middle segment's slot is its own subscript or 0; any failure while
				// descending, such as casting a non-SDO entry, is printed to the exception log and
				// turned into 10108.
				for (int i = 1; i < arrElement.length - 1; i++) {
					String name =  arrElement[i];
					begin = name.indexOf("[");
					end = name.indexOf("]");
					String compSdoName;
					if (begin != -1 || end != -1) {
						compSdoName = name.substring(0, begin);
						suffix = getPosition(name);
					} else {
						suffix = 0;
						compSdoName = name;
					}
					sdo = (CompSDO) sdo.getValue(compSdoName, suffix);
				}
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
				throw new BaseException("10108");
			}
		}
		// The last segment is read as in getItemValue: a subscript returns one entry, otherwise an
		// array field returns all its values and a scalar field returns entry 0.
		String name = arrElement[arrElement.length - 1];
		begin = name.indexOf("[");
		end = name.indexOf("]");
		if (begin != -1 || end != -1) {
			String tempEleName = name.substring(0, begin);
			suffix = getPosition(name);
			return sdo.getValue(tempEleName, suffix);
		}else{
			DataElemItem item = sdo.getDataElement()
					.getItemList().get(name);
			if(item.isArray()){
				return sdo.getSdoValue(name);
			}else{
				return sdo.getValue(name,0);
			}
		}
	}

	public static ArrayList<String> getString(String epID, String elementName) {
		return null;
	}

	/**
	 * Writes a whole root slot. The list is created on first use, and position -1 means append,
	 * where a null value removes the name entirely. A CompSDO is stored as is, an ArrayList
	 * contributes each item as a CompSDO, and any other value is wrapped by createCompSDO.
	 */
	private static boolean setDataElementValue(String epID, String elementName,
			int position, Object obj, DataElement dataElement) {
		DataPool dp = DataPoolManager.getEpById(epID);
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp
				.getElementTable();
		ArrayList<CompSDO> arrayListPool = poolMap.get(elementName);
		if (arrayListPool == null) {
			arrayListPool = new ArrayList<CompSDO>();
			poolMap.put(elementName, arrayListPool);
		}
		if (position == -1) {
			if (obj == null) {
				poolMap.remove(elementName);
			} else {
				if (obj instanceof CompSDO)
					arrayListPool.add((CompSDO) obj);
				else if (obj instanceof ArrayList) {
					for (int i = 0; i < ((ArrayList) obj).size(); i++) {
						arrayListPool.add((CompSDO) (((ArrayList) obj).get(i)));
					}
				} else {
					CompSDO compSDO = createCompSDO(elementName, obj, dataElement);
					arrayListPool.add(compSDO);
				}
			}
			DEOper.putOperRec(epID, elementName, position, dataElement
					.getDataType(), DEOper.PUT, obj);
			return true;
		} else {
			// With a position the slot is replaced: a list that is too short gets nulls up to
			// position so the insert lands at the end, e.g. size 1 and position 3 add nulls at 1
			// and 2 and then insert at 3; otherwise the old entry is removed and the new one
			// inserted at the same index.
			if (arrayListPool.size() - 1 < position) {
				for (int i = arrayListPool.size(); i < position; i++)
					arrayListPool.add(null);
			} else if (arrayListPool.size() != 0)
				arrayListPool.remove(position);
			if (obj == null)
				arrayListPool.add(position, null);
			else {
				if (obj instanceof CompSDO)
					arrayListPool.add(position, (CompSDO) obj);
				else if (obj instanceof ArrayList) {
					for (int i = 0; i < ((ArrayList) obj).size(); i++) {
						arrayListPool.add(position + i, (CompSDO) (((ArrayList) obj).get(i)));
					}
				} else {
					CompSDO compSDO = createCompSDO(elementName, obj, dataElement);
					arrayListPool.add(position, compSDO);
				}
			}
			DEOper
					.putOperRec(epID, elementName, position, dataElement
							.getDataType(), DEOper.PUT, obj);
			return true;
		}
	}

	/**
	 * Wraps a plain value in a CompSDO holding one field named like the element itself, taken from
	 * the element's own item list, e.g. element AMT stores AMT.AMT = value; getDataElementValue
	 * unwraps this shape on read.
	 */
	private static CompSDO createCompSDO(String elementName, Object obj,
			DataElement dataElement) {
		CompSDO compSDO = SDO.getCompSDO(elementName);
		ConcurrentHashMap<String, DataElemItem> items = dataElement
				.getItemList();
		DataElemItem dataElemItem = items.get(elementName);
		FieldSDO fieldSDO = new FieldSDO(dataElemItem);
		fieldSDO.set(obj);
		ConcurrentHashMap<String, FieldSDO> compField = new ConcurrentHashMap<String, FieldSDO>();
		compField.put(elementName, fieldSDO);
		compSDO.setItemList(compField);
		return compSDO;
	}

	/**
	 * Reverses setDataElementValue. Position -1 reads entry 0: a struct element returns the SDO
	 * itself, anything else returns the same-named field, as a whole list for arrays or entry 0
	 * otherwise. An explicit position past the end gives null; a field element returns the field's
	 * entry 0, and any other type returns the SDO in that slot, possibly null.
	 */
	private static Object getDataElementValue(String epID, String elementName,
			int position, DataElement dataElement) {
		DataPool dp = DataPoolManager.getEpById(epID);
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp
				.getElementTable();
		ArrayList<CompSDO> poolArrayList = poolMap.get(elementName);
		if (poolArrayList == null)
			return null;

		if (position == -1) {
			if (poolArrayList.size() == 0)
				return null;
			else {
				CompSDO compSDO = poolArrayList.get(0);
				if (dataElement.getDataType() == SystemParameter.ELEM_TYPE_STRUCT)
					return compSDO;
				else {
					ConcurrentHashMap<String, FieldSDO> compMap = compSDO
							.getItemList();
					if (compMap == null)
						return null;
					FieldSDO field = compMap.get(elementName);
					if (field == null)
						return null;
					if (field.isArray())
						return field.get();
					else
						return field.get(0);
				}
			}
		} else {
			if (poolArrayList.size() <= position) {
				return null;
			} else {
				CompSDO compSDO = poolArrayList.get(position);
				if (dataElement.getDataType() == SystemParameter.ELEM_TYPE_FIELD) {
					if (compSDO == null)
						return null;
					ConcurrentHashMap<String, FieldSDO> conMap = compSDO
							.getItemList();
					FieldSDO field = conMap.get(elementName);
					if (field == null)
						return null;
					return field.get(0);
				} else {
					return compSDO;
				}
			}
		}
	}

	/**
	 * Checks each char against 48 to 57, the ASCII codes of '0' to '9'; an empty string passes
	 * because the loop never runs.
	 */
	private static boolean isNumeric(String str) {
		int i = str.length();
		while (--i >= 0) {
			int chr = str.charAt(i);
			if (chr < 48 || chr > 57)
				return false;
		}
		return true;
	}

	/**
	 * 将DataPool序列化为字节数组
	 */
	public static byte[] epToBuf(String epID) {
		// Uses Java serialization of the whole DataPool object, so it and everything it holds must
		// be Serializable; any failure is printed to the exception log and null is returned.
		byte[] bytes = null;

		DataPool DPobj = DataPoolManager.getEpById(epID);
		ByteArrayOutputStream bo = null;
		ObjectOutputStream oo = null;
		try {
			bo = new ByteArrayOutputStream();
			oo = new ObjectOutputStream(bo);
			oo.writeObject(DPobj);
			bytes = bo.toByteArray();
			bo.close();
			oo.close();
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		} finally {
			// Streams are closed again here in case the try block failed midway; closing an
			// already closed stream does nothing, and errors on close are ignored.
			try {
				if (bo != null)
					bo.close();
				if (oo != null)
					oo.close();
			} catch (Exception e1) {
			}
		}
		return bytes;
	}

	/**
	 * 将byte[]转化为DataPool对象,再将其中元素置入公共数据区中(替换同名元素,同同机的复制)
	 */
	public static Object bufToEP(String epID, byte[] value) {
		// Reads a serialized DataPool and copies each of its element lists into the target pool,
		// replacing entries of the same name. Anything other than a DataPool raises 10127, which
		// is caught and printed like every other failure, so callers get no exception and keys
		// processed before a failure stay applied.
		Object obj = new Object();
		ByteArrayInputStream bi = null;
		ObjectInputStream oi = null;
		try {
			bi = new ByteArrayInputStream(value);
			oi = new ObjectInputStream(bi);
			obj = oi.readObject();
			if (obj instanceof DataPool) {
				DataPool pool = (DataPool) obj;
				ConcurrentHashMap map = pool
						.getElementTable();
				Iterator<String> list = map.keySet().iterator();
				while (list.hasNext()) {
					String key = list.next();
					Object sdo = map.get(key);
					// The old list is removed first so the append position computed by put is 0:
					// put then reaches setDataElementValue with the list as value, and each
					// CompSDO is inserted at 0, 1, 2 in order, rebuilding the list with the same
					// SDO objects.
					DataPoolManager.getEpById(epID).getElementTable().remove(key);
					put(epID, key, sdo);
				}
			} else {
				throw new BaseException("10127");
			}
			bi.close();
			oi.close();
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		} finally {
			try {
				if (bi != null)
					bi.close();
				if (oi != null)
					oi.close();
			} catch (Exception e1) {
			}
		}
		return obj;
	}

	/**
	 * 公共数据区对象拷贝操作
	 */
	public static boolean copyPath(String copyedepID, String copytoepID,
			String copyedElementName, String copyToElementName) {
		// Reads the source through getObject, so dotted paths treat unsubscripted segments as slot
		// 0, clones it with cloneValue and writes it with put, which appends when the target name
		// has no subscript.
		if (StringTool.isNullOrEmpty(copyedElementName))
			throw new BaseException("10001",
					new Object[] { "copyedElementName" });
		if (StringTool.isNullOrEmpty(copyToElementName))
			throw new BaseException("10001",
					new Object[] { "copyToElementName" });
		if (StringTool.isNullOrEmpty(copyedepID))
			throw new BaseException("10001", new Object[] { "copyedepID" });
		if (StringTool.isNullOrEmpty(copytoepID))
			throw new BaseException("10001", new Object[] { "copytoepID" });

		Object o = getObject(copyedepID, copyedElementName);
		Object newObj = new Object();
		newObj = cloneValue(o);
		put(copytoepID, copyToElementName, newObj);
		return true;
	}

	/**
	 * 公共数据区对象浅拷贝操作
	 */
	public static boolean linkPath(String epID, String copyedElementName,
			String copyToElementName) {
		// Same as copyPath within one pool but without cloneValue, so the object read is passed to
		// put as it is.
		if (StringTool.isNullOrEmpty(copyedElementName))
			throw new BaseException("10001",
					new Object[] { "copyedElementName" });
		if (StringTool.isNullOrEmpty(copyToElementName))
			throw new BaseException("10001",
					new Object[] { "copyToElementName" });
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });

		Object o = getObject(epID, copyedElementName);
		put(epID, copyToElementName, o);
		return true;
	}

	/**
	 * 公共数据区对象拷贝操作
	 */
	public static boolean copy(String copyedepID, String copytoepID,
			String elementName) {
		if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });
		if (StringTool.isNullOrEmpty(copyedepID))
			throw new BaseException("10001", new Object[] { "copyedepID" });
		if (StringTool.isNullOrEmpty(copytoepID))
			throw new BaseException("10001", new Object[] { "copytoepID" });

		// Copies a whole root list. A missing source list makes cloneValue return null, and the
		// method returns true having done nothing.
		DataPool spool = DataPoolManager.getEpById(copyedepID);

		@SuppressWarnings("unchecked")
		ArrayList<CompSDO> spoolList = spool
				.getElementTable().get(elementName);

		Object newObj = cloneValue(spoolList);
		if (null == newObj) {
			return true;
		} else {
			DataPool dpool = DataPoolManager.getEpById(copytoepID);
			ConcurrentHashMap<String, ArrayList<CompSDO>> dpoolMap = dpool
					.getElementTable();
			// A target without this name receives the cloned list; otherwise entries are matched
			// by index: extra source entries are appended and overlapping ones are merged into the
			// target's SDO with the field-merging setItemValue. A null at an overlapping index on
			// either side raises 10001 from that merge.
			ArrayList<CompSDO> dpoolList = dpoolMap.get(elementName);
			if (dpoolList == null) {
				dpoolMap.put(elementName, ((ArrayList<CompSDO>) newObj));
			} else {
				int i = 0;
				for (CompSDO sdo : ((ArrayList<CompSDO>) newObj)) {
					if (dpoolList.size() < i + 1) {
						dpoolList.add(sdo);
					} else {
						setItemValue(sdo, dpoolList.get(i));
					}
					i++;
				}
			}
		}
		return true;
	}

	/**
	 * 公共数据区对象拷贝操作
	 */
	public static boolean copy(String copyedepID, String copytoepID,
			String copyedElementName, String copyToElementName) {
		if (StringTool.isNullOrEmpty(copyedElementName))
			throw new BaseException("10001",
					new Object[] { "copyedElementName" });
		if (StringTool.isNullOrEmpty(copyToElementName))
			throw new BaseException("10001",
					new Object[] { "copyToElementName" });
		if (StringTool.isNullOrEmpty(copyedepID))
			throw new BaseException("10001", new Object[] { "copyedepID" });
		if (StringTool.isNullOrEmpty(copytoepID))
			throw new BaseException("10001", new Object[] { "copytoepID" });

		// Uses get rather than getObject, so a dotted source is read through getItemValue and
		// logged; the clone is appended unless the target name has a subscript.
		Object o = get(copyedepID, copyedElementName);
		Object newObj = new Object();
		newObj = cloneValue(o);
		put(copytoepID, copyToElementName, newObj);
		return true;
	}

	public static boolean copySDO(String copyedepID, String copytoepID,
			String copyedElementName, String copyToElementName) {
		if (StringTool.isNullOrEmpty(copyedElementName))
			throw new BaseException("10001",
					new Object[] { "copyedElementName" });
		if (StringTool.isNullOrEmpty(copyToElementName))
			throw new BaseException("10001",
					new Object[] { "copyToElementName" });
		if (StringTool.isNullOrEmpty(copyedepID))
			throw new BaseException("10001", new Object[] { "copyedepID" });
		if (StringTool.isNullOrEmpty(copytoepID))
			throw new BaseException("10001", new Object[] { "copytoepID" });
		// The source must be a bare root name, since getCompArray raises 10131 otherwise; a
		// missing list copies nothing. For a bare target name put appends the cloned entries: with
		// 2 target entries and 3 source entries the new ones go to slots 2, 3 and 4.
		Object o = getCompArray(copyedepID, copyedElementName);
		if (o == null)
			return true;
		Object newObj = cloneValue(o);
		put(copytoepID, copyToElementName, newObj);
		return true;
	}

	/**
	 * 公共数据区根节点对象拷贝操作，名称不能含“.”或“[”
	 */
	public static boolean copyRoot(String copyedepID, String copytoepID,
			String copyedElementName, String copyToElementName) {
		if (StringTool.isNullOrEmpty(copyedElementName))
			throw new BaseException("10001",
					new Object[] { "copyedElementName" });
		if (StringTool.isNullOrEmpty(copyToElementName))
			throw new BaseException("10001",
					new Object[] { "copyToElementName" });
		if (StringTool.isNullOrEmpty(copyedepID))
			throw new BaseException("10001", new Object[] { "copyedepID" });
		if (StringTool.isNullOrEmpty(copytoepID))
			throw new BaseException("10001", new Object[] { "copytoepID" });
		if (copyedElementName.indexOf(".") != -1
				|| copyedElementName.indexOf("[") != -1) {
			throw new BaseException("10136", new Object[] { copyedElementName });
		}
		if (copyToElementName.indexOf(".") != -1
				|| copyToElementName.indexOf("[") != -1)
			throw new BaseException("10136", new Object[] { copyToElementName });
		// Both names are bare roots. Writing at slot 0 with a list replaces the first target entry
		// and inserts the rest after it: target [t0, t1] and source [s0, s1] give [s0, s1, t1]. A
		// missing source makes the value null, which leaves slot 0 of an existing target null.
		Object o = getList(copyedepID, copyedElementName);
		Object newObj = new Object();
		newObj = cloneValue(o);
		put(copytoepID, copyToElementName, 0, newObj);
		return true;
	}

	/**
	 * Clones structured values with CompSDO.clone, returning null if cloning is not supported. An
	 * ArrayList is copied into a new list whose CompSDO items are cloned and whose other items,
	 * nulls included, are kept as they are; one failed clone makes the whole result null. Any
	 * other value, such as a String, is returned as is.
	 */
	private static Object cloneValue(Object o) {
		Object newObj = new Object();
		if (o == null) {
			return null;
		} else if ((o instanceof CompSDO) || (o instanceof DynamicCompSDO)
				|| (o instanceof EnumCompSDO)) {
			try {
				newObj = ((CompSDO) o).clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		} else if (o instanceof ArrayList) {
			@SuppressWarnings("unchecked")
			ArrayList<Object> oldList = (ArrayList<Object>) o;
			ArrayList<Object> newList = new ArrayList<Object>();
			for (int i = 0; i < oldList.size(); i++) {
				Object item = oldList.get(i);
				if (item instanceof CompSDO) {
					try {
						item = ((CompSDO) item).clone();
					} catch (CloneNotSupportedException e) {
						return null;
					}
				}
				newList.add(item);
			}
			newObj = newList;
		} else {
			newObj = o;
		}
		return newObj;
	}

	/**
	 * 复制源数据中指定下标的数据，依次追加到目的字段下<br>
	 * @param copyedepID 源公共数据区编号
	 * @param copytoepID 目的公共数据区编号
	 * @param copyedElementName 源字段名
	 * @param copyToElementName 目的字段名
	 * @param suffixNo 源下标串
	 */
	public static boolean copy(String copyedepID, String copytoepID,
			String copyedElementName, String copyToElementName, int[] suffixNo) {
		// Arrays.sort reorders the caller's array in place. An empty array returns false;
		// otherwise each source slot is read and cloned, then appended to the target in ascending
		// index order, so {3, 1} copies slot 1 and then slot 3.
		Arrays.sort(suffixNo);
		if (suffixNo.length == 0) {
			return false;
		} else {
			Object[] oGroup = new Object[suffixNo.length];
			for (int i = suffixNo.length - 1; i >= 0; i--) {
				Object o = get(copyedepID, copyedElementName, suffixNo[i]);
				oGroup[i] = cloneValue(o);
			}
			for (int i = 0; i < oGroup.length; i++) {
				put(copytoepID, copyToElementName, oGroup[i]);
			}
			return true;
		}
	}

	public static boolean copy(String copyedepID, String copytoepID,
			String copyedElementName, String copyToElementName,
			int copyedSuffixNo, int copytoSuffixNo) {
		// No checks of its own; get and put do the validation, and a subscript in
		// copyToElementName still wins over copytoSuffixNo inside put.
		Object o = get(copyedepID, copyedElementName, copyedSuffixNo);
		Object newObj = new Object();
		newObj = cloneValue(o);
		put(copytoepID, copyToElementName, copytoSuffixNo, newObj);
		return true;
	}

	/**
	 * 将源SDO下所有不为null且目的SDO中定义了的字段拷贝到目的SDO下
	 * @return true
	 */
	public static boolean copySdoValue(String copyedepID, String copytoepID,
			String copyedElementName, String copyToElementName,
			int copyedSuffixNo, int copytoSuffixNo) {
		// Both SDOs come from getCompObj, which creates missing root slots. Each source field
		// whose name is declared on the target's element is cloned with objectClone and replaces
		// the target field; fields not declared on the target are skipped, and target fields
		// absent in the source are left alone.
		CompSDO copyedSDO = getCompObj(copyedepID, copyedElementName,
				copyedSuffixNo);
		CompSDO copyToSDO = getCompObj(copytoepID, copyToElementName,
				copytoSuffixNo);

		ConcurrentHashMap<String, FieldSDO> list = copyedSDO.getItemList();
		FieldSDO fSdo = null;
		FieldSDO fSdoClone = null;
		DataElement elem = copyToSDO.getDataElement();

		ConcurrentHashMap<String, DataElemItem> itemList = elem.getItemList();
		for (String key : list.keySet()) {
			fSdo = list.get(key);
			if (fSdo != null && itemList.containsKey(key)) {
				fSdoClone = fSdo.objectClone();
				copyToSDO.set(key, fSdoClone);
			}
		}
		return true;
	}

	/**
	 * 把源数据对象的一个子对象的字段值赋值到目的数据对象的字段中
	 * @param srcName 源的数据对象名
	 * @param dstName 目的的数据对象名
	 * @param srcItemNameList 源的公共数据区下数据对象的字段名集
	 * @param dstItemNameList 目的的公共数据区下数据对象的字段名集
	 * **/
	public static FieldSDO copyValueAsList(String epId, String srcName,
			String dstName, ArrayList<String> srcItemNameList,
			ArrayList<String> dstItemNameList) {
		// Both mapping lists must be non-empty and of equal length; entry t of srcItemNameList is
		// copied into the field named by entry t of dstItemNameList.
		if (srcItemNameList == null|| srcItemNameList.size()==0 ) {
			throw new BaseException("10000",new Object[]{"源数据对象字典项映射列表为NULL或长度为0"});
		}
		if (dstItemNameList==null|| dstItemNameList.size()==0) {
			throw new BaseException("10000",new Object[]{"目的数据对象字典项映射列表为NULL或长度为0"});
		}
		if (srcItemNameList.size() !=dstItemNameList.size()) {
			throw new BaseException("10000",new Object[]{"源方与目的放数据对象字典项映射列表没有一一映射"});
		}
		
		// Both names need at least one dot, since the part before the last dot is the parent and
		// the part after it is the field, e.g. "A[0].LIST" gives parent "A[0]" and field "LIST".
		String srcNameParent = srcName.substring(0, srcName.lastIndexOf("."));
		String srclastName = srcName.substring(srcName.lastIndexOf(".")+1);
		String dstNameParent = dstName.substring(0, dstName.lastIndexOf("."));
		String dstlastName = dstName.substring(dstName.lastIndexOf(".")+1);
		String[] dstStr = dstNameParent.split("\\.");
		DataElement rootElem = null;
		// Finds the destination field's definition through the dictionary, not the pool: for
		// dstName "A.B.C" it loads element A, then the element named by the type of A's item B,
		// and C is looked up on that element. A null element along the way makes the method return
		// null.
		for (int i=0 ; i<dstStr.length ;i++) {
			if (i==0) {
				rootElem = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, dstStr[i].indexOf("[") != -1 ? dstStr[i].substring(0, dstStr[i].indexOf("["))
						: dstStr[i]);
			} else {
				if (rootElem != null) {
					rootElem = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM,rootElem.getItemList().get(dstStr[i].indexOf("[") != -1 ? dstStr[i].substring(0, dstStr[i].indexOf("["))
							: dstStr[i]).getTypeName());
				}
			}
		}
		if (rootElem == null) {
			return null;
		}
		FieldSDO field = new FieldSDO(rootElem.getDataElemItem(dstlastName));
		// The source parent is read with get and must be a CompSDO; each entry of its field is
		// cast to CompSDO and turned into one new SDO of the destination field's type.
		CompSDO sdo = (CompSDO) get(epId,srcNameParent);
		ConcurrentHashMap<String, FieldSDO> map = sdo.getItemList();
		FieldSDO fieldSdo = map.get(srclastName);
		ArrayList<Object> itemList = fieldSdo.get();
		for (Object sdo1 : itemList) {
			CompSDO dstSDO = new CompSDO(rootElem.getItemList().get(dstlastName).getTypeName());
			for (int t=0; t<srcItemNameList.size(); t++) {
				dstSDO.setItemValue(dstItemNameList.get(t),((CompSDO)sdo1).getValue(srcItemNameList.get(t)));
			}
			field.get().add(dstSDO);
		}

		// The filled FieldSDO is returned, not stored; the caller places it into an SDO.
		return field;
	}


	/**
	 * 按多级名称（如a.b.c）逐级取得CompSDO
	 */
	public static CompSDO getCompObj(String epID, String elemName, int suffixNo) {
		// Walks a dotted name through getValue. The root comes from getCompSDO and is created when
		// absent; later segments use getValue(name, idx) when a subscript follows a non-empty name
		// and getValue(name) otherwise, e.g. ("A.B[2].C", 1) visits A[1], entry 2 of B, then C.
		// Once a step yields null, the rest of the path is skipped and null is returned.
		String[] nameList = StringTool.splitStr(elemName, ".");
		CompSDO sdo = null;
		if (nameList.length > 0) {
			sdo = getCompSDO(epID, nameList[0], suffixNo);
		}
		String name = null;
		String temp = null;
		int idx = 0;
		int index = 0;
		for (int i = 1; i < nameList.length; i++) {
			name = nameList[i];
			idx = 0;
			index = name.indexOf("[");
			if (index > 0) {
				// The subscript text is everything after "[" minus the last character, so the
				// segment must end with "]".
				temp = name.substring(index + 1);
				name = name.substring(0, index);
				temp = temp.substring(0, temp.length() - 1);
				idx = TypeConversion.StringToint(temp);
			}
			if (sdo != null)
				sdo = (CompSDO) (index > 0 ? sdo.getValue(name, idx) : sdo.getValue(name));
		}
		return sdo;
	}
	
	/**
	 * 根据传入参数elementName删除公共数据区数据：<br>
	 * 无下标时删除整个列表，带下标时将该位置置为null，多级名称时将该字段置为null<br>
	 * @exception BaseException 公共数据区读写通用异常类<br>
	 * 1. 数据放置位置名称为空时抛出异常<br>
	 */
	public static boolean delete(String epID, String elementName) {
		if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });
		
		// Three cases: a bare name removes its whole list, a subscripted name nulls that slot and
		// keeps the list length, and a dotted name is cleared by writing null through put.
		if (elementName.indexOf(".") == -1) {//没有“.”
			int position = 0;
			int iStart = elementName.indexOf("[");
			int iEnd = elementName.indexOf("]");
			DataPool dp = DataPoolManager.getEpById(epID);
			ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp.getElementTable();
			
			if (iStart == -1 && iEnd == -1) {
				ArrayList<CompSDO> arrayListPool = poolMap.get(elementName);
				// Deleting an absent name succeeds without logging and without consulting the
				// dictionary.
				if(arrayListPool == null){
					return true;
				}
				poolMap.remove(elementName);
				DataElement dataElement = getDataElement(elementName);
				DEOper.putOperRec(epID, elementName, 0, dataElement.getDataType(), DEOper.DEL, null);
				return true;
			} else {
				ArrayList<CompSDO> arrayListPool = poolMap.get(elementName.substring(0, iStart));
				if(arrayListPool == null){
					return true;
				}
				position = getPosition(elementName);
				// The slot is set to null rather than removed, so later indices keep their
				// positions and getSuffixNo still counts it; an index past the end changes nothing
				// but is still logged.
				if (position < arrayListPool.size())
					arrayListPool.set(position, null);
				DataElement dataElement = getDataElement(elementName.substring(0, iStart));
				DEOper.putOperRec(epID, elementName, position, dataElement.getDataType(), DEOper.DEL, null);
				return true;
			}
		} else {
			// put with a null value walks the path, creating any missing intermediate SDOs, and
			// stores null at the leaf.
			put(epID, elementName, null);
			return true;
		}
	}

	/**
	 * 按下标删除公共数据区数据<br>
	 * @exception BaseException 公共数据区读写通用异常类<br>
	 * 1.数据放置位置名称为空时抛出异常<br>
	 * 2.数据删除索引为负数时，抛出异常<br>
	 */
	public static boolean delete(String epID, String elementName, int suffixNo) {
		if (suffixNo < 0)
			throw new BaseException("10003", new Object[] { suffixNo });
		if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });
		// ("A.B", 1) becomes "A[1].B", and ("A", 1) becomes "A[1]", which nulls slot 1.
		elementName = getSuffixElement(elementName, suffixNo);
		return delete(epID, elementName);
	}

	/**
	 * 将DataPool中所有有效数据转化为JSON格式返回
	 */
	public static String epToJSON(String epID,String enCoding){
		// Builds a map from each root name to a list of field maps, one per CompSDO, and
		// pretty-prints it with Jackson; null root slots add nothing, so list positions in the
		// JSON can differ from pool slots, and ConcurrentHashMap keeps no key order.
		DataPool dp = DataPoolManager.getEpById(epID);
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp.getElementTable();
		if (poolMap == null)
			throw new BaseException("10001", new Object[] { "poolMap" });
		String  json = "";
		Map<String, Object> map = new ConcurrentHashMap<String, Object>();
		Iterator<String> compIterator = poolMap.keySet().iterator();

		while (compIterator.hasNext()) {
			String compSDOName = compIterator.next();
			ArrayList<Object> list = new ArrayList<Object>();
			map.put(compSDOName, list);

			ArrayList<CompSDO> sdoList = poolMap.get(compSDOName);
			for(int i=0; i<sdoList.size(); i++){
				getMap(list, sdoList.get(i),0);
			}
		}

		try {
			json = mapper.writerWithDefaultPrettyPrinter().writeValueAsString(map);
			// Round-trips the text through enCoding, so characters that charset cannot encode come
			// out as its replacement character; an unsupported charset name throws, is printed,
			// and leaves the pretty-printed text as the result.
			json = new String(json.getBytes(enCoding),enCoding);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
		return json;
	}

	/**
	 * Appends one map per non-null SDO to list, keyed by field name. Dictionary-typed fields
	 * become values, with doubles formatted through doubleToNSC using the field's decimals;
	 * structured fields become nested lists built by recursion.
	 */
	public static void getMap(ArrayList<Object> list,CompSDO sdo, int type){
		if(null==sdo){
			return ;
		}
		ConcurrentHashMap<String, FieldSDO> sdoMap = sdo.getItemList();
		if(sdoMap != null){
			Map<String, Object> map = new ConcurrentHashMap<String, Object>();
			list.add(map);

			// Masking applies only when both the switch read from PoolOperate.getCurrVerParmPool()
			// and the field's own dictionary flag are on.
			boolean isDesensitization = PoolOperate.getCurrVerParmPool().getEsadmin().isDesensitization();
			Iterator<String> compIterator = sdoMap.keySet().iterator();
			while(compIterator.hasNext()){
				String fieldName = compIterator.next();
				FieldSDO fieldSDO = sdoMap.get(fieldName);
				if(fieldSDO!=null){
					if(fieldSDO.getDataElemItem().getItemType()==SystemParameter.ELEM_ITEMTYPE_DATADICT){
						int size = fieldSDO.get().size();
						DataDict dataDict = fieldSDO.getDataElemItem().getDataDict();
						if(fieldSDO.isArray()){
							List<Object> sublist = new ArrayList<Object>();
							map.put(fieldName, sublist);
							for(int i=0; i<size; i++){
								Object value = fieldSDO.get(i);
								// Array entries keep their positions: non-null values are added
								// after conversion and null values are added as null.
								if(size>0&&null!=value){
									if(dataDict.getDataType()==SystemParameter.DDOUBLE){//将浮点转化成国际格式
										value = doubleToNSC(value,dataDict.getDataDec());
									}
									//如果启用数据脱敏则将value值替换为脱敏值
									if(dataDict!=null&&isDesensitization&&dataDict.isDesensitization()){
										if(value instanceof byte[]){
											// byte[] values are turned into a String with the
											// platform default charset before masking.
											value=new String((byte[])value);
										}
										value = DSTOper.getDSTValue(dataDict, value);
									}
									sublist.add(value);
								}
								if(null==value){
									sublist.add(null);
								}
							}
						}else{
							Object value = fieldSDO.get(0);
							// A null or missing scalar is left out of the map, since
							// ConcurrentHashMap does not accept null values.
							if(size>0&&null!=value){
								if(dataDict.getDataType()==SystemParameter.DDOUBLE){//将浮点转化成国际格式
									value = doubleToNSC(value,dataDict.getDataDec());
								}
								//如果启用数据脱敏则将value值替换为脱敏值
								if(dataDict!=null&&isDesensitization&&dataDict.isDesensitization()){
									if(value instanceof byte[]){
										value=new String((byte[])value);
									}
									value = DSTOper.getDSTValue(dataDict, value);
								}
								map.put(fieldName, value);
							}
						}
					}else{//表格型
						ArrayList<Object> sublist = new ArrayList<Object>();
						map.put(fieldName, sublist);
						ArrayList<Object> sdoLsit = fieldSDO.get();
						for(int i=0; i<sdoLsit.size(); i++){
							// Null rows are kept at their index so row positions match the field;
							// only trailing nulls are trimmed afterwards, e.g. [s0, null, s1,
							// null] gives [map0, null, map1].
							if(sdoLsit.get(i)==null){
								sublist.add(i, null);
							}else{
								getMap(sublist,(CompSDO)sdoLsit.get(i),0);
							}	
						}
						for(int i=sublist.size(); i>0; i--){//去掉末尾的null单元
							if(null == sublist.get(i-1)){
								sublist.remove(i-1);
							}else
								break;
						}
					}
				}	
			}
		}
	}

	/**
	 * 将DataPool中所有有效数据转化为XML格式返回
	 */
	public static String epToXml(String epID, String enCoding) {
		// The root element is named "epid" followed by the pool ID; each non-null CompSDO becomes
		// a child named by its element name, filled through getSubNodeValue, and the document is
		// passed with enCoding to XmlOper.doc2String.
		DataPool dp = DataPoolManager.getEpById(epID);
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp.getElementTable();

		if (poolMap == null)
			throw new BaseException("10001", new Object[] { "poolMap" });

		Iterator<String> compIterator = poolMap.keySet().iterator();
		Document document = DocumentHelper.createDocument();
		Element epIDElement = document.addElement("epid" + epID);
		while (compIterator.hasNext()) {
			String compSDOName = compIterator.next();
			getNodeValue(poolMap.get(compSDOName), epIDElement, compSDOName);
		}
		return XmlOper.doc2String(document,enCoding);
	}

	private static void getNodeValue(ArrayList<CompSDO> compSDOarrayList,
			Element element, String compSDOName) {
		CompSDO[] compSDO = new CompSDO[compSDOarrayList.size()];
		for (int i = 0; i < compSDOarrayList.size(); i++) {
			compSDO[i] = compSDOarrayList.get(i);
			if (compSDO[i] != null) {
				Element compElement = element.addElement(compSDO[i]
						.getElementName());
				getSubNodeValue((compSDO[i]), compElement);
			}
		}
	}

	/**
	 * Each field of the SDO is written into element by getLeafValue; an SDO without an item list
	 * raises 10001.
	 */
	public static void getSubNodeValue(CompSDO compSDO, Element element) {
		ConcurrentHashMap<String, FieldSDO> subMap = compSDO.getItemList();
		if (subMap == null)
			throw new BaseException("10001", new Object[] { "subMap" });
		Iterator<String> fieldIterator = subMap.keySet().iterator();
		while (fieldIterator.hasNext()) {
			String fieldSDOName = fieldIterator.next();
			FieldSDO fieldSDO = subMap.get(fieldSDOName);
			getLeafValue(fieldSDO, element);
		}
	}

	private static void getLeafValue(FieldSDO fieldSDO, Element element) {
		Node field = null;
		DataElemItem elemItem = fieldSDO.getDataElemItem();
		// Dictionary fields become text: array entries give one child element each, an empty child
		// for null, and fields marked as attribute nodes are written with addAttribute. A CompSDO
		// found in a dictionary field raises 10119, and doubles are formatted through doubleToNSC
		// first.
		if (elemItem.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) { //ITEM类型
			if (fieldSDO.isArray()) {//数组

				for (int index = 0; index < fieldSDO.size(); index++) {
					Object o = fieldSDO.get(index);
					if (null == o) {
						element.addElement(elemItem.getItemName());
					} else if (o instanceof CompSDO || o instanceof DynamicCompSDO || o instanceof EnumCompSDO) {
						throw new BaseException("10119");
					} else {
						if (elemItem.getDataDict().getDataType() == SystemParameter.DDOUBLE) {//将浮点转化成国际格式
							o = doubleToNSC(o, elemItem.getDataDict().getDataDec());
						}
						String leafValue = ObjectToString.objToString(o);
						if (elemItem.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) { //属性
							element.addAttribute(elemItem.getItemName(),leafValue);
						} else { //普通节点
							(element.addElement(elemItem.getItemName())).addText(leafValue);
						}
					}

				}
			} else { //不是数组
				Object o = fieldSDO.get(0);
				if (o == null) {
					// A null scalar writes nothing, so the field is absent from the XML.
					return;
				} else if (o instanceof CompSDO || o instanceof DynamicCompSDO || o instanceof EnumCompSDO) {
					throw new BaseException("10119");
				} else {
					if (elemItem.getDataDict().getDataType() == SystemParameter.DDOUBLE) {//将浮点转化成国际格式
						o = doubleToNSC(o, elemItem.getDataDict().getDataDec());
					}
					String leafValue = ObjectToString.objToString(o);
					if (elemItem.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) { //属性
						element.addAttribute(elemItem.getItemName(), leafValue);
					} else { //普通节点
						(element.addElement(elemItem.getItemName())).addText(leafValue);
					}

				}
			}
		} else { //表格型
			ArrayList<Object> value = fieldSDO.get();
			// Trailing nulls are trimmed on a cloned list so the pool's own list is not shortened;
			// inner null rows still produce an empty element, keeping row positions.
			ArrayList<Object> cloneVal = (ArrayList) cloneValue(value);
			for (int i = cloneVal.size(); i > 0; i--) {
				if (null == cloneVal.get(i - 1)) {
					cloneVal.remove(i - 1);
				} else {
					break;
				}
			}
			for (int i = 0; i < cloneVal.size(); i++) {
				//每个CompSDO
				Object o = cloneVal.get(i);
				if (o == null) {
					element.addElement(elemItem.getItemName());
				} else if ((o instanceof CompSDO) || (o instanceof DynamicCompSDO) || (o instanceof EnumCompSDO)) {
					Element element1 = element.addElement(elemItem.getItemName());
					getSubNodeValue((CompSDO) o, element1);
				} else {
					// A structured field holding a non-SDO value raises 10119.
					throw new BaseException("10119");
				}
			}
		}
	}

	/**
	 * 将XML保存到DataPool中
	 */
	public static void xmlToEP(String epID,String xml) {
		// Parses the XML and appends one CompSDO per child element of the root under the child's
		// name; the root element's own name is not checked and existing entries are kept.
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });
		if (StringTool.isNullOrEmpty(xml))
			throw new BaseException("10001", new Object[] { "xml" });
		Document document = XmlOper.stringToDocument(xml);
		createDataPoolElement(epID,document.getRootElement());
	}
	
	/**
	 * Builds one CompSDO named sdoName from the document root and appends it to that name's list,
	 * creating the list if needed.
	 */
	public static void xmlToSDO(String epID,String xml,String sdoName) {
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });
		if (StringTool.isNullOrEmpty(xml))
			throw new BaseException("10001", new Object[] { "xml" });
		Document document = XmlOper.stringToDocument(xml);
		DataPool datapool = DataPoolManager.getEpById(epID);
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = datapool
				.getElementTable();
		ArrayList compSDOList =poolMap.get(sdoName);
		if (compSDOList == null) {
			compSDOList = new ArrayList<CompSDO>();
			poolMap.put(sdoName, compSDOList);
		}
		treeStruct(sdoName,document.getRootElement(), compSDOList);

	}

	private static void createDataPoolElement(String epID,Element root) {
		DataPool datapool = DataPoolManager.getEpById(epID);
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = datapool
				.getElementTable();
		int size = root.nodeCount();
		//根据属性结构和报文结构赋值
		for (int i = 0; i < size; i++) {
			// Only element nodes are imported; text, comments and other node kinds between them
			// are skipped.
			Node node = root.node(i);
			if (node != null && node instanceof Element) {
				String compSDOName = node.getName();
				ArrayList<CompSDO> compSDOList = poolMap.get(compSDOName);
				if (compSDOList == null) {
					compSDOList = new ArrayList<CompSDO>();
					poolMap.put(compSDOName, compSDOList);
				}
				treeStruct(compSDOName, (Element) node, compSDOList);

			}
		}
	}

	/**
	 * 表格型递归函数，将所有有用字段值给FieldSDO
	 */
	@SuppressWarnings("unchecked")
	private static void handleTree(Element element, FieldSDO fieldSDO,
			DataElement dataElement) {
		// Appends one new SDO of dataElement to fieldSDO, then fills it from child elements and
		// attributes: a child declared as an attribute raises 10138, an attribute declared as a
		// node raises 10137, a child with attributes or children recurses with the element named
		// by its item's type, and any other child is stored as text.
		CompSDO sdo = SDO.getCompSDO(dataElement.getName());
		fieldSDO.get().add(sdo);
		List<Element> list = element.elements();

		for (Element e : list) {
			if (dataElement.getItemList().get(e.getName())
					.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) {
				throw new BaseException("10138", new Object[] {
						dataElement.getName(), e.getName() });
			} else if (e.attributes().size() > 0 || e.elements().size() > 0) {
				FieldSDO field = new FieldSDO(dataElement
						.getItemList().get(e.getName()));
				DataElement subDataElement = (DataElement) PoolOperate
						.getResData(
								PoolOperate.DATAELEM,
								(dataElement.getItemList()
										.get(e.getName())).getTypeName());
				handleTree(e, field, subDataElement);
				sdo.set(e.getName(), field);

			} else {
				FieldSDO field = new FieldSDO(dataElement
						.getItemList().get(e.getName()));
				field.set(e.getText());
				sdo.set(e.getName(), field);
			}
		}
		// 处理属性值
		List<Attribute> attributeList = element.attributes();
		for (Attribute attr : attributeList) {
			if (dataElement.getItemList().get(attr.getName())
					.getNodeType() == SystemParameter.ELEM_NODETYPE_NODE) {
				throw new BaseException("10137", new Object[] {
						dataElement.getName(), attr.getName() });
			}
			FieldSDO field = new FieldSDO(dataElement
					.getItemList().get(attr.getName()));
			field.set(attr.getText());
			sdo.set(attr.getName(), field);
		}
	}

	/**
	 * 一级结构递归函数
	 */
	@SuppressWarnings("unchecked")
	private static void treeStruct(String elemName, Element element,
			ArrayList arraylist) {
		// The new SDO is appended before it is filled, so an exception part-way leaves a partly
		// filled entry in the list.
		CompSDO compSDO = SDO.getCompSDO(elemName);
		arraylist.add(compSDO);
		DataElement dataElem = compSDO.getDataElement();
		// 处理属性值
		int size = element.attributeCount();
		for (int i = 0; i < size; i++) {
			Node node = element.attribute(i);
			String fieldSDOName = node.getName();
			// Attributes not declared on the element are ignored, while undeclared child elements
			// below raise 10132.
			if (dataElem.getItemList().containsKey(fieldSDOName)) {
				DataElemItem elemItem = dataElem.getItemList()
						.get(fieldSDOName);
				FieldSDO fieldSDO = new FieldSDO(elemItem);
				compSDO.set(fieldSDOName, fieldSDO);
				String value = node.getText();
				fieldSDO.set(value);
			}
		}
		int size1 = element.nodeCount();
		for (int i = 0; i < size1; i++) {
			Node node = element.node(i);
			if (node != null && node instanceof Element) {
				String fieldSDOName = node.getName();
				if (!dataElem.getItemList().containsKey(fieldSDOName)) {
					throw new BaseException("10132", new Object[] { elemName,
							fieldSDOName });
				}
				DataElemItem elemItem = dataElem.getItemList()
						.get(fieldSDOName);
				FieldSDO fieldSDO = new FieldSDO(elemItem);
				compSDO.set(fieldSDOName, fieldSDO);
				// 如果字段是一般类型直接赋值
				if (((Element) node).isTextOnly()) {
					String value = node.getText();
					fieldSDO.set(value);
				} else {
					String subElemName = elemItem.getTypeName();// 子元素名称

					ArrayList subList = fieldSDO.get();

					treeStruct(subElemName, (Element) node, subList);

				}

			}
		}
	}

	/**
	 * 将JSON保存到DataPool中
	 */
	public static void jsonToEP(String epID, String json) {
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });
		if (StringTool.isNullOrEmpty(json))
			throw new BaseException("10001", new Object[] { "json" });
		try {
			// Only top-level keys whose value is a JSON array are imported, each array item
			// becoming one appended CompSDO; Jackson maps arrays to ArrayList and objects to
			// LinkedHashMap by default. Parse failures are printed and leave the pool unchanged.
			Map<String,Object> jsonInMap = mapper.readValue(json, new TypeReference<Map<String,Object>>(){});
			createDataPoolElement(epID, jsonInMap);
		} catch (JsonParseException e) {
			e.printStackTrace(BaseLog.getExpOut());
		} catch (JsonMappingException e) {
			e.printStackTrace(BaseLog.getExpOut());
		} catch (IOException e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
	}
	
	public static CompSDO jsonToSDO(String json) {
		if (StringTool.isNullOrEmpty(json))
			throw new BaseException("10001", new Object[] { "json" });
		try {
			// Returns the first SDO built from the parsed map, or null when the JSON cannot be
			// parsed.
			Map<String,Object> jsonInMap = mapper.readValue(json, new TypeReference<Map<String,Object>>(){});
			return createDataPoolElement(jsonInMap);
		} catch (JsonParseException e) {
			e.printStackTrace(BaseLog.getExpOut());
		} catch (JsonMappingException e) {
			e.printStackTrace(BaseLog.getExpOut());
		} catch (IOException e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static CompSDO createDataPoolElement(Map<String, Object> jsonInMap) {
		Iterator<String> keyIte = jsonInMap.keySet().iterator();
		ArrayList<CompSDO> compSDOList = new ArrayList<CompSDO>();
		while (keyIte.hasNext()) {
			String key = keyIte.next();
			Object node = jsonInMap.get(key);
			if(node!=null && node instanceof ArrayList){
				String compSDOName = key;
				treeStruct(compSDOName, (ArrayList<?>)node,compSDOList);
			}
			if(node!=null && node instanceof Map){
				ArrayList<Object> list = new ArrayList<Object>();
				list.add((Map<String, Object>)node);
				String compSDOName = key;
				treeStruct(compSDOName, (ArrayList<?>)list,compSDOList);
			}
		}
		return compSDOList.get(0);
	}
	
	/**
	 * Unlike the map-only variant, top-level objects and scalars are ignored here; built SDOs are
	 * appended to the pool list of the same name.
	 */
	private static void createDataPoolElement(String epID,Map<String, Object> jsonInMap) {
		DataPool datapool = DataPoolManager.getEpById(epID);
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = datapool
				.getElementTable();
		Iterator<String> keyIte = jsonInMap.keySet().iterator();
		while (keyIte.hasNext()) {
			String key = keyIte.next();
			Object node = jsonInMap.get(key);
			if(node!=null && node instanceof ArrayList){
				String compSDOName = key;
				ArrayList<CompSDO> compSDOList = poolMap.get(compSDOName);
				if (compSDOList == null) {
					compSDOList = new ArrayList<CompSDO>();
					poolMap.put(compSDOName, compSDOList);
				}
				treeStruct(compSDOName, (ArrayList<?>)node,compSDOList);
			}
		}
	}

	/**
	 * 将JSON解析结果的字段值设置到CompSDO中
	 */
	@SuppressWarnings("unchecked")
	private static void parseJson(DataElement dataElement, Object obj, CompSDO compSDO) {
		// Copies each JSON key into a FieldSDO of the same name; an undeclared key raises a
		// BaseException with an empty code, lists are expanded through the JSON handleTree with
		// the element named by the item's type, and any other value is stored unchanged.
		if(obj instanceof Map){
			Map<String, Object> jsonInMap = (Map<String, Object>)obj;
			Iterator<Map.Entry<String, Object>> iterator = jsonInMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<String, Object> e = iterator.next();
				String key = e.getKey();
				if(!dataElement.getItemList().containsKey(key)){
					throw new BaseException("");
				}
				Object value = e.getValue();
				if(value!=null && value instanceof ArrayList){
					FieldSDO fieldSDO = new FieldSDO(dataElement.getItemList().get(key));
					DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,
							dataElement.getItemList().get(key).getTypeName());
					handleTree((List<Object>)value, fieldSDO, subDataElement);
					compSDO.set(key, fieldSDO);
				}else { //基本数据类型
					FieldSDO fieldSDO = new FieldSDO(dataElement.getItemList().get(key));
					fieldSDO.set(value);
					compSDO.set(key, fieldSDO);
				}
			}
		}
	}
	
	/**
	 * json表格处理
	 */
	@SuppressWarnings("unchecked")
	private static void handleTree(List<Object> list, FieldSDO fieldSDO,
			DataElement dataElement) {
		// Appends one SDO per list item, including items that are not objects, which stay empty;
		// nested lists recurse with the element named by the field's type, and other values are
		// stored as they came from Jackson, without toString.
		Iterator iterator = list.iterator();
		while (iterator.hasNext()) {
			Object subObj = iterator.next();
			CompSDO sdo = SDO.getCompSDO(dataElement.getName());
			fieldSDO.get().add(sdo);
			if(subObj instanceof Map){//表数据类型
				Map<String, Object> subJsonInMap = (Map<String, Object>)subObj;
				Iterator<Map.Entry<String, Object>> it = subJsonInMap.entrySet().iterator();
				while(it.hasNext()){
					Map.Entry<String, Object> entry = it.next();
					String key =entry.getKey();
					Object value =entry.getValue();
					if(value instanceof List){//表数据类型
						List<Object> subList = (List<Object>) value;
						FieldSDO field = new FieldSDO(dataElement
								.getItemList().get(key));
						DataElement subDataElement = (DataElement) PoolOperate
								.getResData(
										PoolOperate.DATAELEM,
										dataElement.getItemList()
												.get(key).getTypeName());
						handleTree(subList, field, subDataElement);
						sdo.set(key, field);
					}else { //基本数据类型
						FieldSDO field = new FieldSDO(dataElement
								.getItemList().get(key));
						field.set(value);
						sdo.set(key, field);
					}
				}
			}
		}
	}

	/**
	 * json一级结构递归函数
	 */
	@SuppressWarnings("unchecked")
	private static void treeStruct(String elemName, ArrayList<?> node,ArrayList<CompSDO> arraylist) {// 获取第一级的值
		// Each item of node becomes one SDO of elemName, appended before its fields are set; items
		// that are not JSON objects leave an empty SDO. Every key must be declared on the element
		// or 10132 is raised.
		int size = node.size();
		for(int i=0; i<size; i++){//获取数组列表
			CompSDO compSDO = SDO.getCompSDO(elemName);
			arraylist.add(compSDO);
			DataElement dataElem = compSDO.getDataElement();
			Object value = node.get(i);
			if(value!=null && value instanceof Map){
				Iterator<?> keyIte = ((Map<?, ?>) value).keySet().iterator();
				while (keyIte.hasNext()) {//每个字典项
					String key = (String)keyIte.next();
					Object subValue =  ((Map<?, ?>) value).get(key);
					String fieldSDOName = key;
					if (!dataElem.getItemList().containsKey(fieldSDOName)) {
						throw new BaseException("10132", new Object[] { elemName,
								fieldSDOName });
					}
					DataElemItem elemItem = dataElem.getItemList()
							.get(fieldSDOName);
					FieldSDO fieldSDO = new FieldSDO(elemItem);
					compSDO.set(fieldSDOName, fieldSDO);
					// 如果字段是一般类型直接赋值
					if(subValue!=null && subValue instanceof ArrayList){//表格型和数组型
						String subElemName = null;
						// For an abstract item the FieldSDO stays set but empty, and its JSON
						// content is skipped.
						if (elemItem.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
							continue;
						}else {
							// A dictionary-typed array keeps the field name as elemName, so the
							// four-argument treeStruct writes its plain values back into this same
							// field of compSDO; a structured array uses the item's type name and
							// builds nested SDOs.
							subElemName = elemItem.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT ? fieldSDOName : elemItem.getTypeName();// 子元素名称，数据字典型数组为字段名
							ArrayList subList = fieldSDO.get();
							treeStruct(subElemName,(ArrayList<?>)subValue, subList,compSDO);
						}
					}else if(subValue!=null && subValue instanceof Map){
						// A nested object is wrapped as a one-item list so it is handled like an
						// array of length 1.
						ArrayList<Object> list = new ArrayList<Object>();
						list.add((Map<String, Object>)subValue);
						String subElemName = null;
						if (elemItem.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
							continue;
						}else {
							subElemName = elemItem.getTypeName();
							ArrayList subList = fieldSDO.get();
							treeStruct(subElemName, list, subList);
						}
					}else{//基本数据类型
						// Plain values are stored as strings, e.g. the JSON number 78.92 becomes
						// "78.92"; null stays null.
						fieldSDO.set(subValue == null ? null : subValue.toString());
					}
				}
			}
		}
	}
	

	@SuppressWarnings("unchecked")
	private static void treeStruct(String elemName, ArrayList<?> node,ArrayList<CompSDO> arraylist,CompSDO compSDO) {// 获取第一级的值
		// Handles an array below a field: object items become new SDOs of elemName appended to
		// arraylist and filled as in the three-argument version, while any other non-null item is
		// a plain array value written into field elemName of the parent compSDO at the item's
		// index.
		int size = node.size();
		for(int i=0; i<size; i++){//获取数组列表
			Object value = node.get(i);
			if(value!=null && value instanceof Map){
				CompSDO compSDO1 = SDO.getCompSDO(elemName);
				arraylist.add(compSDO1);
				DataElement dataElem = compSDO1.getDataElement();
				Iterator<?> keyIte = ((Map<?, ?>) value).keySet().iterator();
				while (keyIte.hasNext()) {//每个字典项
					String key = (String)keyIte.next();
					Object subValue =  ((Map<?, ?>) value).get(key);
					String fieldSDOName = key;
					if (!dataElem.getItemList().containsKey(fieldSDOName)) {
						throw new BaseException("10132", new Object[] { elemName,
								fieldSDOName });
					}
					DataElemItem elemItem = dataElem.getItemList()
							.get(fieldSDOName);
					FieldSDO fieldSDO = new FieldSDO(elemItem);
					compSDO1.set(fieldSDOName, fieldSDO);
					// 如果字段是一般类型直接赋值
					if(subValue!=null && subValue instanceof ArrayList){//表格型和数组型
						String subElemName = null;
						if (elemItem.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
							continue;
						}else {
							subElemName = elemItem.getTypeName();// 子元素名称
							ArrayList subList = fieldSDO.get();
							treeStruct(subElemName,(ArrayList<?>)subValue, subList);
						}
					}else if(subValue!=null && subValue instanceof Map){
						ArrayList<Object> list = new ArrayList<Object>();
						list.add((Map<String, Object>)subValue);
						String subElemName = null;
						if (elemItem.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
							continue;
						}else {
							subElemName = elemItem.getTypeName();
							ArrayList subList = fieldSDO.get();
							treeStruct(subElemName, list, subList);
						}
					}else{//基本数据类型
						fieldSDO.set(subValue == null ? null : subValue.toString());
					}
				}
			}
			else if(value!=null && value instanceof Object){
				// 数组型基本数据，设置到父SDO的同名字段中
				Object val = value;
				DataElement dataElem = compSDO.getDataElement();
				DataElemItem elemItem = dataElem.getItemList().get(elemName);
				FieldSDO fieldSDO = new FieldSDO(elemItem);
				// The parent's FieldSDO set by the caller is reused so earlier items are kept; if
				// fetching it throws, the fresh FieldSDO above is used instead. For ["a", "b"] the
				// field gets "a" at 0 and "b" at 1.
				try {
					fieldSDO = compSDO.get(elemName);
				} catch (Exception e) {}
					fieldSDO.set(val, i);
					compSDO.set(elemName, fieldSDO);
			}
		}
	}

	
	public static void getJsonValue(JsonNode node){
		if(node.isArray()){
			for (int i = 0; i < node.size(); i++) {
				JsonNode child = node.get(i);
				getJsonValue(child);
			}
		}else{
			node.get(0);
		}
	}
	

	/**
	 * Returns the item definition for fieldName; an element without an item list raises 10133 and
	 * an undeclared field raises 10132.
	 */
	public static DataElemItem getDataElemItem(DataElement dataElement,
			String fieldName) {
		ConcurrentHashMap<String, DataElemItem> items = dataElement
				.getItemList();
		if (items == null)
			throw new BaseException("10133");
		DataElemItem dataElemItem = items.get(fieldName);
		if (dataElemItem == null)
			throw new BaseException("10132", new Object[] { fieldName });
		return dataElemItem;
	}

	/**
	 * Removes every whitespace character, including tabs and line breaks: "a b\n" gives "ab", and
	 * null gives "". The pattern is compiled on each call.
	 */
	public static String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	public static void main(String[] args) {
		getFirstName("a[0].b[9].c");
		
		String reqFormat = "{\"NAME\":\"TESTER\",\"AMOUNT\":\"78.92\",\"JSON_ACCT_LIST\":[{\"ACCOUNT\":\"ABC62269901123123\",\"ACCT_NAME\":\"aa\"},{\"ACCOUNT\":\"ABC62269901123124\",\"ACCT_NAME\":\"bb\"}]}";
		String tpId = DataPoolManager.requestEpId(1, "123");
		EPOper.jsonToEP(tpId, reqFormat);
	}
	
    /**
     * Same as getCompSDO with slot 0.
     */
    public static CompSDO getCompSDO(String epID,String elementName){
        return getCompSDO(epID, elementName,0);
    }
    
    /**
     * Get-or-create: the list is created if absent, padded with nulls up to idx, and a new SDO of
     * the element is put into slot idx when it is empty. The access is logged as GET even when the
     * SDO was just created.
     */
    public static CompSDO getCompSDO(String epID,String elementName,int idx){
    	if (StringTool.isNullOrEmpty(elementName))
			throw new BaseException("10001", new Object[] { "elementName" });
		if (StringTool.isNullOrEmpty(epID))
			throw new BaseException("10001", new Object[] { "epID" });
		DataPool dp = DataPoolManager.getEpById(epID);
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp.getElementTable();
		ArrayList<CompSDO> compSDOList = poolMap.get(elementName);
		CompSDO sdo = null;
		
		if (null == compSDOList) {
			compSDOList = new ArrayList<CompSDO>();
			poolMap.put(elementName, compSDOList);
		}
		
		int size = compSDOList.size();
		if (size > idx) {
			sdo = (compSDOList.get(idx));
		}
		// Padding stops one short of idx, so slot idx is added below: with size 1 and idx 3, nulls
		// go to 1 and 2, then a null is added at 3 and replaced by the new SDO, giving size 4.
		for(; size < idx; size++) {
			compSDOList.add(null);
		}
		
		if (null == sdo) {
			sdo = SDO.getCompSDO(elementName);
			if (idx < compSDOList.size()) {
				compSDOList.set(idx, sdo);
			} else {
				compSDOList.add(null);
				compSDOList.set(idx, sdo);
			}
		}
		
		DataElement dataElement = getDataElement(elementName);
		DEOper.putOperRec(epID, elementName, idx, dataElement
				.getDataType(), DEOper.GET, sdo);

		return sdo;
    }
    
	/**
	 * Prints the JSON dump of the pool whose ID DtaInfo's getTpId returns, in
	 * SysDef.FILE_ENCODING, to standard output.
	 */
	public static void print(){
		String json = EPOper.epToJSON(DtaInfo.getInstance().getTpId(), SysDef.FILE_ENCODING);
		System.out.println("=========== Data Pool Prints Message ===========");
		System.out.println(json.toString());
	}
	
	/**
	 * Formats a double with the field's own decimals by temporarily putting dataDec into __DEC of
	 * the __PLAT_FORMAT SDO in the current DtaInfo pool, converting, and then restoring the
	 * previous __DEC. The order matters: the new value is in place only during the conversion. The
	 * format SDO is created through getCompSDO if absent.
	 */
	private static Object doubleToNSC(Object obj, int dataDec) {
		DtaInfo dtaInfo=DtaInfo.getInstance();
		CompSDO sdo = getCompSDO(dtaInfo.getTpId(), "__PLAT_FORMAT", 0);
		int platDec = (Integer) sdo.getValue("__DEC");
		sdo.setValue("__DEC", dataDec);
		Object result = ObjectToString.ObjectToObject(obj,
				1, 0);
		sdo.setValue("__DEC", platDec);
		return result;
	}
	/**
	 * 将第一级结构中类型为1的字段下的SDO，按其类型名放入公共数据区
	 * **/
	public static void handleFirstSDO(String rootName){
		// Works on the current DtaInfo pool. Each field of slot 0 of rootName whose item type is
		// DATAELEM has its entries appended to the pool list named by the item's type name, as the
		// same SDO objects rather than copies: field ACCTS of type ACCT holding two SDOs adds
		// those two to "ACCT". A missing root raises 10100.
		String tpid = DtaInfo.getInstance().getTpId();
		CompSDO sdo = EPOper.getComp(tpid,rootName,0);
		if(null == sdo){
			throw new BaseException("10100",new Object[]{rootName});
		}
		DataPool dp = DataPoolManager.getEpById(tpid);
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp.getElementTable();
		
		ConcurrentHashMap<String, FieldSDO> items = sdo.getItemList();
		for(String key : items.keySet()){
			FieldSDO value = items.get(key);
			if(SystemParameter.ELEM_ITEMTYPE_DATAELEM != value.getDataElemItem().getItemType())
				continue;
			String elemName = value.getDataElemItem().getTypeName();
			ArrayList<CompSDO> compSDOList = poolMap.get(elemName);
			if (null == compSDOList) {
				compSDOList = new ArrayList<CompSDO>();
				poolMap.put(elemName, compSDOList);
			}
			for(Object obj : value.get()){
				compSDOList.add((CompSDO)obj);
			}
		}
	}

	/**
	 * 将SDO中的数据设置到对应类的对象中
	 */
	public static void addObjectValue(Object object,CompSDO sdo,StarringClassLoader classLoader,String packagePath) {
		// Copies SDO fields into object by calling setters named "set" plus the item name through
		// DynamicCreateClass. Dictionary fields pass values, with doubles formatted through
		// doubleToNSC and arrays passed as lists with nulls kept; a null scalar calls no setter.
		// Unlike getMap, no masking is applied.
		if (null == sdo) {
			return;
		}
		ConcurrentHashMap<String, FieldSDO> sdoMap = sdo.getItemList();
		if (sdoMap != null) {
			Iterator<String> compIterator = sdoMap.keySet().iterator();
			while (compIterator.hasNext()) {//每一个数据字典项
				String fieldName = compIterator.next();
				FieldSDO fieldSDO = sdoMap.get(fieldName);
				if (fieldSDO != null) {
					if (fieldSDO.getDataElemItem().getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
						int size = fieldSDO.get().size();
						DataDict dataDict = fieldSDO.getDataElemItem()
								.getDataDict();
						if (fieldSDO.isArray()) {
							List<Object> sublist = new ArrayList<Object>();
							for (int i = 0; i < size; i++) {//每一个列表项
								Object value = fieldSDO.get(i);
								if (size > 0 && null != value) {
									if (dataDict.getDataType() == SystemParameter.DDOUBLE) {// 将浮点转化成国际格式
										value = doubleToNSC(value, dataDict
												.getDataDec());
									}
									sublist.add(value);
								}
								if (null == value) {
									sublist.add(null);
								}
							}
							DynamicCreateClass.setTypeValue(object, "set"+fieldSDO.getDataElemItem().getItemName(), sublist,fieldSDO.getDataElemItem()
									.getDataDict().getDataType(),fieldSDO.isArray());
						} else {
							Object value = fieldSDO.get(0);
							if (size > 0 && null != value) {
								if (dataDict.getDataType() == SystemParameter.DDOUBLE) {// 将浮点转化成国际格式
									value = doubleToNSC(value, dataDict.getDataDec());
								}
								DynamicCreateClass.setTypeValue(object, "set"+fieldSDO.getDataElemItem().getItemName(), value,fieldSDO.getDataElemItem()
										.getDataDict().getDataType(),fieldSDO.isArray());
							}
						}
					} else {// 表格型
						// Structured fields become objects of the class named packagePath plus the
						// entry's element name, loaded through classLoader, created with a
						// no-argument constructor and filled recursively; a class that cannot be
						// loaded or created is printed and then raises 10001.
						if (fieldSDO.isArray()) {
							List<Object> sublist = new ArrayList<Object>();
							ArrayList<Object> sdoLsit = fieldSDO.get();
							for (int i = 0; i < sdoLsit.size(); i++) {//每一个列表项
								CompSDO compsdo = (CompSDO) sdoLsit.get(i);
								DataElement dataElement = compsdo.getDataElement();
								Object obj = null;
	    						try {
	    							Class clazz = Class.forName(packagePath+dataElement.getName(), true, classLoader);
	    							obj = clazz.newInstance();
	    						} catch (Exception e) {
	    							e.printStackTrace();
	    						}
	    						if(obj==null){
	    							throw new BaseException("10001", new Object[] {"object" });
	    						}
								if(obj!=null){
									addObjectValue(obj,compsdo, classLoader,packagePath);
								}
								sublist.add(obj);
							}
							DynamicCreateClass.setValue(object, "set"+fieldSDO.getDataElemItem().getItemName(), sublist,
									List.class);
						} else {
							
							// Only slot 0 of a single structured field is converted; an abstract
							// item's setter is looked up with an Object parameter, any other with
							// the concrete class just loaded.
							if(fieldSDO.getDataElemItem().getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT){
								ArrayList<Object> sdoLsit = fieldSDO.get();
								CompSDO compsdo = (CompSDO) sdoLsit.get(0);
								DataElement dataElement = compsdo.getDataElement();
								Object obj = null;
	    						try {
	    							Class clazz = Class.forName(packagePath+dataElement.getName(), true, classLoader);
	    							obj = clazz.newInstance();
	    						} catch (Exception e) {
	    							e.printStackTrace();
	    						}
	    						if(obj==null){
	    							throw new BaseException("10001", new Object[] {"object" });
	    						}
								if(obj!=null){
									addObjectValue(obj,compsdo, classLoader,packagePath);
								}
								DynamicCreateClass.setValue(object, "set"+fieldSDO.getDataElemItem().getItemName(), obj,Object.class);
							}else {
								ArrayList<Object> sdoLsit = fieldSDO.get();
								CompSDO compsdo = (CompSDO) sdoLsit.get(0);
								DataElement dataElement = compsdo.getDataElement();
								Object obj = null;
	    						Class<?> clazz = null;
	    						try {
	    							clazz = Class.forName(packagePath+dataElement.getName(), true, classLoader);
	    							obj = clazz.newInstance();
	    						} catch (Exception e) {
	    							e.printStackTrace();
	    						}
	    						if(obj==null){
	    							throw new BaseException("10001", new Object[] {"object" });
	    						}
								if(obj!=null){
									addObjectValue(obj,compsdo, classLoader,packagePath);
								}
								DynamicCreateClass.setValue(object, "set"+fieldSDO.getDataElemItem().getItemName(), obj,clazz);
							}
						}
					}
				}
			}
		}

	}
	
	/**
	 * 公共数据区中指定类型的数据转为类库中对应类的对象
	 */
	public static List<Object> epToObject(String epId,String dataEleName){
		// Picks every root list whose first non-null entry's element name equals dataEleName, so
		// several pool names built on the same element all contribute; each non-null entry becomes
		// one object of class "com.java.clazz." plus the element name, filled by addObjectValue.
		// Empty or all-null lists are skipped.
		DataPool dp = DataPoolManager.getEpById(epId);
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp
				.getElementTable();
		if (poolMap == null)
			throw new BaseException("10001",
					new Object[] { "poolMap" });
		
		StarringClassLoader classLoader = ClassLoaderManager.getClassLoader();
		String packagePath = "com.java.clazz.";
		List<Object> list = new ArrayList<Object>();
		Iterator<String> compIterator = poolMap.keySet().iterator();
		while (compIterator.hasNext()) {
			String compSDOName = compIterator.next();
			ArrayList<CompSDO> sdoList = poolMap.get(compSDOName);
			CompSDO firstSDO = null;
			for (CompSDO s : sdoList) {
				if (s != null) {
					firstSDO = s;
					break;
				}
			}
			if (firstSDO == null)
				continue;
			String dataName = firstSDO.getDataElement().getName();
			if(dataName.equals(dataEleName)){
				for( int i=0; i<sdoList.size(); i++ ){
					if (sdoList.get(i) == null)
						continue;
					DataElement dataElement = sdoList.get(i).getDataElement();
					Object object = null;
					try {
						Class clazz = Class.forName(packagePath+dataElement.getName(), true, classLoader);
						object = clazz.newInstance();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if(object==null){
						throw new BaseException("10001", new Object[] {"object" });
					}
					if(object!=null){
						addObjectValue(object,sdoList.get(i), classLoader,packagePath);
					}
					list.add(object);
				}
			}
		}
		return list;
	}
	
	/**
	 * 类类型对象中的数据赋予到公共数据区中
	 */
	public static void objectToEp(String epId,Object object) {
		// Serializes object with Jackson and imports the text with jsonToEP, so only top-level
		// properties holding arrays reach the pool; a serialization failure is printed and nothing
		// is imported.
		String json = "";
		try {
			json = mapper.writeValueAsString(object);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
		if(!json.isEmpty()){
			jsonToEP(epId, json);
		}
	}
	
	/**
	 * Map类型的数据生成SDO类型的数据对象
	 */
	public static CompSDO mapToSDO(Map<String,Object> map){
		// Builds a standalone SDO from the map; createDataPoolElement(Map) decides which keys are
		// used and returns the first SDO built.
		return createDataPoolElement(map);
	}
	
	/**
	 * 将SDO类型转成Map类型
	 */
	public static Map<String,Object> SDOToMap(CompSDO sdo){
		return sdo.toMap();
	}

	/**
	 * 获得输入数据对象，未配置时返回null
	 */
	public static CompSDO getInSDO(){
		// Returns slot 0 of the input element named in DtaInfo, created if absent, or null when no
		// name is configured.
		DtaInfo dtainfo = DtaInfo.getInstance();
		String inElemName = dtainfo.getInElemName();
		if(StringTool.isNullOrEmpty(inElemName))
			return null;
		return EPOper.getCompSDO(dtainfo.getTpId(), inElemName);
	}
	/**
	 * Same as getInSDO for the output element name.
	 */
	public static CompSDO getOutSDO(){
		DtaInfo dtainfo = DtaInfo.getInstance();
		String outElemName = dtainfo.getOutElemName();
		if(StringTool.isNullOrEmpty(outElemName))
			return null;
		return EPOper.getCompSDO(dtainfo.getTpId(), outElemName);
	}
	
	/**
	 * 判断SDO 比较，字段数据是否相等
	 * @return true 相等    false 不相等
	 * */
	public static boolean equals(String elementName1, String elementName2){
		// Compares two paths in the current DtaInfo pool; an empty name on either side gives
		// false.
		boolean flag = false;
		String epID = DtaInfo.getInstance().getTpId();
		if(StringTool.isNullOrEmpty(elementName1) || StringTool.isNullOrEmpty(elementName2)){
			return flag;
		}else if(StringTool.isNullOrEmpty(elementName1) && StringTool.isNullOrEmpty(elementName2)){
			return true;
			
		}else{
			// The root subscript defaults to 0, and each middle segment must name an existing
			// field, else 10132; middle entries are cast to CompSDO.
			String[] array1 = StringTool.splitStr(elementName1, ".");
			String pName = array1[0];
			int start = pName.indexOf("[");
			int end = pName.indexOf("]");
			int index = 0;
			if (start != -1 && end != -1) {
				String indexStr = StringTool.substr(pName, start+1, end);
				pName = StringTool.substr(pName, 0, start);
				index = indexStr=="" ? 0: Integer.parseInt(indexStr);
			}
			
			// getCompSDO creates the root slot if it is missing, so comparing can add entries to
			// the pool.
			Object sdo1 = getCompSDO(epID, pName, index);
			for(int i = 1; i <array1.length-1; i++) {
				String str = array1[i];
				 start = str.indexOf("[");
				 end = str.indexOf("]");
				int strDex = 0;
				if (start != -1 && end != -1) {
					String strIndex = StringTool.substr(str, start+1, end);
					str = StringTool.substr(str, 0, start);
					strDex = StringTool.isNullOrEmpty(strIndex) ? 0: Integer.parseInt(strIndex);
				}
				
				ConcurrentHashMap<String,FieldSDO> list = ((CompSDO)sdo1).getItemList();
				FieldSDO fieldSDO = list.get(str);
				if(fieldSDO == null) {
					throw new BaseException("10132",new Object[]{ pName, str});	
				}

				sdo1 = (CompSDO) fieldSDO.get(strDex);
				
			}
			
			// A last segment without a subscript keeps child1Dex at -1, so obj1 stays null and the
			// whole FieldSDO is compared; with a subscript the entry is read, and a CompSDO entry
			// replaces sdo1.
			String child1 = array1[array1.length-1];
			start = child1.indexOf("[");
			end = child1.indexOf("]");
			int child1Dex = -1;
			if (start != -1 && end != -1) {
				String strIndex = StringTool.substr(child1, start + 1, end);
				child1 = StringTool.substr(child1, 0, start);
				child1Dex = StringTool.isNullOrEmpty(strIndex) ? 0: Integer.parseInt(strIndex);
			}
			sdo1 = ((CompSDO) sdo1).getFieldSDO(child1);
			
			Object obj1 = null;
			if(child1Dex >= 0) {
				obj1 = ((FieldSDO)sdo1).get(child1Dex);
			}
			
			if(obj1 == null) {
				sdo1 = (FieldSDO) sdo1;
			}else {
				if(obj1 instanceof CompSDO) {
					sdo1 = (CompSDO) obj1;
				}
			}
			String[] array2 = StringTool.splitStr(elementName2, ".");
			String pName2 = array2[0];
			int start2 = pName2.indexOf("[");
			int end2 = pName2.indexOf("]");
			int index2 = 0;
			if (start2 != -1 && end2 != -1) {
				String indexStr = StringTool.substr(pName2, start2+1, end2);
				pName2 = StringTool.substr(pName2, 0, start2);
				index2 = StringTool.isNullOrEmpty(indexStr) ? 0: Integer.parseInt(indexStr);
			}
			
			Object sdo2 = getCompSDO(epID, pName2, index2);
			for(int i = 1; i <array2.length-1; i++) {
				String str = array2[i];
				start2 = str.indexOf("[");
				end2 = str.indexOf("]");
				int strDex = 0;
				if (start2 != -1 && end2 != -1) {
					String strIndex = StringTool.substr(str, start2+1, end2);
					str = StringTool.substr(str, 0, start2);
					strDex = StringTool.isNullOrEmpty(strIndex) ? 0: Integer.parseInt(strIndex);
				}
				
				ConcurrentHashMap<String,FieldSDO> list = ((CompSDO)sdo2).getItemList();
				FieldSDO fieldSDO = list.get(str);
				if(fieldSDO == null) {
					throw new BaseException("10132",new Object[]{ pName2, str});	
				}

				sdo2 = (CompSDO) fieldSDO.get(strDex);
				
			}
			
			String child2 = array2[array2.length-1];
			start = child2.indexOf("[");
			end = child2.indexOf("]");
			int child2Dex = -1;
			if (start != -1 && end != -1) {
				String strIndex = StringTool.substr(child2, start+1, end);
				child2 = StringTool.substr(child2, 0, start);
				child2Dex = StringTool.isNullOrEmpty(strIndex) ? 0: Integer.parseInt(strIndex);
			}
			sdo2 = ((CompSDO) sdo2).getFieldSDO(child2);
			
			Object obj2 = null;
			if(child2Dex >= 0) {
				obj2 = ((FieldSDO) sdo2).get(child2Dex);
			}
			
			if(obj2 == null) {
				sdo2 = (FieldSDO) sdo2;
			}else {
				if(obj2 instanceof CompSDO) {
					sdo2 = (CompSDO) obj2;
				}
			}

			
			// Neither side with an entry: the FieldSDOs are compared. Only one with an entry:
			// false. Both with entries: plain values use equals, two SDOs are compared deeply, and
			// an SDO against a plain value gives false. "A.B[0]" and "C.B[0]" holding "1" and "1"
			// give true.
			if(obj1 == null && obj2 == null) {
				flag = equals((FieldSDO)sdo1, (FieldSDO)sdo2);
				
			}else if(obj1 == null || obj2 == null){
				return false;
				
			}else {
				if(!(sdo1 instanceof CompSDO)) {
					if((sdo2 instanceof CompSDO)) {
						return false;
					}
					if(obj1.equals(obj2)) {
						return true;
						
					}else {
						return false;
					}
				}else {
					if(!(sdo2 instanceof CompSDO)) {
						return false;
					}
					flag = equals((CompSDO)sdo1, (CompSDO)sdo2);
					
				}
			
				
			}
			return flag;
		}
		
	}

	/**
	 * 判断CompSDO 比较，字段数据是否相等
	 * @return true 相等    false 不相等
	 * */
	public static boolean equals(CompSDO sdo1, CompSDO sdo2) {
		// Both null gives true, one null false. The field counts must match, and every field name
		// on each side must exist on the other with equal FieldSDOs, checked in both directions.
		// Two SDOs with no fields give false, since flag starts false and neither loop runs.
		boolean flag = false;
		if((sdo1 == null && sdo2 != null) || (sdo1 != null && sdo2 == null)) {
			return false;
			
		}else if(sdo1 == null && sdo2 == null){
			return true;
		}
		
		ConcurrentHashMap<String,FieldSDO> list1 = sdo1.getItemList();
		ConcurrentHashMap<String,FieldSDO> list2 = sdo2.getItemList();
		if(list1.size() != list2.size())  return false;
				
		Iterator<Map.Entry<String, FieldSDO>> iterator1 = list1.entrySet().iterator();
		while(iterator1.hasNext()){
			Map.Entry<String, FieldSDO> entry = iterator1.next();
			String key = entry.getKey();
			FieldSDO value = entry.getValue();
			
			FieldSDO fieldSDO = list2.get(key);
			if(fieldSDO == null) {
				return false;
			}
			flag = equals(value, fieldSDO);
			if(!flag) {
				return flag;
			}
		}
		
		Iterator<Map.Entry<String, FieldSDO>> iterator2 = list2.entrySet().iterator();
		while(iterator2.hasNext()){
			Map.Entry<String, FieldSDO> entry = iterator2.next();
			String key = entry.getKey();
			FieldSDO value = entry.getValue();
			
			FieldSDO fieldSDO = list1.get(key);
			if(fieldSDO == null) {
				return false;
			}
			flag = equals(value, fieldSDO);
			if(!flag) {
				return flag;
			}
		}
		return flag;
	}
	
	/**
	 * 判断  FieldSDO 之间 字段值是否一致
	 * */
	public static boolean  equals(FieldSDO sdo1, FieldSDO sdo2) {
		// Entries match as sets rather than sequences: each entry on one side must match some
		// entry on the other, SDOs by deep equals and other values by toString, so order and
		// repeat counts are ignored and [a, a, b] equals [a, b, b]. The lists must have equal size
		// and the item definitions equal toString text.
		boolean flag = true;
		if((sdo1 == null && sdo2 != null) || (sdo2 == null && sdo1 != null)) {
			return false;
		}else  if(sdo1 == null && sdo2 == null){
			return true;
		}
		
		List<Object> list1 = sdo1.get();
		List<Object> list2 = sdo2.get();
		
		if(list1.size() != list2.size()) return false;
		
		DataElemItem dataElemItem1 = sdo1.getDataElemItem();
		DataElemItem dataElemItem2 = sdo2.getDataElemItem();

		String string1 = dataElemItem1.toString();
		String string2 = dataElemItem2.toString();
		if(!string1.equals(string2)) {
			return false;
		}
		
		Iterator<Object> iterator1 = list1.iterator();
		while(iterator1.hasNext()) {
			Object value = iterator1.next();
			if(value instanceof CompSDO) {
				boolean flags = false;
				CompSDO itemSDO1 = (CompSDO) value;
				Iterator<Object> its = list2.iterator();
				while(its.hasNext()) {
					Object object = its.next();
					if(!(object instanceof CompSDO))  continue;
						
					CompSDO itemSDO2 = (CompSDO) object;
					flags = equals(itemSDO1, itemSDO2);
					if(flags) break;
				}
				
				if(!flags) {
					return flags;
				}
				
			}else {
				boolean flags = false;
				String str1 = value.toString();
				Iterator<Object> its = list2.iterator();
				while(its.hasNext()) {
					Object object = its.next();
					if(object instanceof CompSDO)  continue;
					String str2 = object.toString();
					if ( str1.equals(str2)) {
						flags = true;
						break;
					}
					
				}
				
				if(!flags) {
					return  flags;
				}
			}
			
		}
		
		Iterator<Object> iterator2 = list2.iterator();
		while(iterator2.hasNext()) {
			Object value = iterator2.next();
			if(value instanceof CompSDO) {
				boolean flags = false;
				CompSDO itemSDO1 = (CompSDO) value;
				Iterator<Object> its = list1.iterator();
				while(its.hasNext()) {
					Object object = its.next();
					if(!(object instanceof CompSDO))  continue;
						
					CompSDO itemSDO2 = (CompSDO) object;
					flags = equals(itemSDO1, itemSDO2);
					if(flags) break;
				}
				
				if(!flags) {
					return flags;
				}
				
			}else {
				boolean flags = false;
				String str1 = value.toString();
				Iterator<Object> its = list1.iterator();
				while(its.hasNext()) {
					Object object = its.next();
					if(object instanceof CompSDO)  continue;
					String str2 = object.toString();
					if ( str1.equals(str2)) {
						flags = true;
						break;
					}
					
				}
				
				if(!flags) {
					return  flags;
				}
			}
			
		}
		
		return flag;
	}

	/**
	 * 根据输入索引 删除原数据
	 * @param elementName 字段1    relateEleName 字段2
	 * @param index  数据索引
	 * */
	public static boolean deleteRelateDict(String elementName ,
			String relateEleName, int index) {
		// Appends the same subscript to both names, e.g. "A.B" and "C.D" with 2 become "A.B[2]"
		// and "C.D[2]".
		boolean flag = false;
		if(StringTool.isNullOrEmpty(elementName) || StringTool.isNullOrEmpty(relateEleName)) {
			return flag;
		}
		elementName += "[" + index + "]";
		relateEleName += "[" + index + "]";

		 flag = deleteRelateDict(elementName, relateEleName);
		 
		 return flag;
	}
	/**
	 * 联动删除两个带下标的数据对象元素
	 * */
	public static boolean deleteRelateDict(String elementName, String relateEleName) {
		// Both names must end with "]". Both are read with get first, so a name that get rejects
		// throws before either is deleted; then each is deleted with delete in the current DtaInfo
		// pool.
		boolean flag = true;
		String epID = DtaInfo.getInstance().getTpId();
		if(StringTool.isNullOrEmpty(elementName) || StringTool.isNullOrEmpty(relateEleName)) {
			return false;
		}
	    if(!elementName.endsWith("]") || !relateEleName.endsWith("]")) {
	    	return false;
	    }
	    
		get(epID, elementName);
		get(epID, relateEleName);
		
		flag = EPOper.delete(epID, elementName);
	    if(!flag) {
	    	return false;
	    }
	    
	    flag = EPOper.delete(epID, relateEleName);
	    if(!flag) {
	    	return false;
	    }
	    
		return true;
	}

}
