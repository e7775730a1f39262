/*
 * Keeps HTTP header name/value pairs in the "__HTTP_HEADER" element of a data domain as two
 * parallel lists, __KEY and __VALUE, indexed together under instance [0]. Most methods use the
 * domain from DtaInfo.getInstance().getTpId(), while the delete variants with a parameter use the
 * id given. Instance methods gather headers into a map, merging through the case-insensitive
 * httpHeaderMap field in addHttpHeader, then rewrite the whole element through setToCompSDO. The
 * static insert and delete methods edit the lists in place and compare names upper-cased. Every
 * removal takes the same index from both lists, so each name stays paired with its value.
 */
package com.seltaza.starring.datapool;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.StringTool;
import com.sun.net.httpserver.Headers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.CaseInsensitiveMap;

/**
 * HTTP头信息操作类
 * 
 * 相关的DS元素:
 * 
 * __HTTP_HEADER
 * __HTTP_HEADER.__KEY
 * __HTTP_HEADER.__VALUE
 * 
 */


public class HttpHeaderOper {
	//存放http头部信息
	private CaseInsensitiveMap httpHeaderMap = new CaseInsensitiveMap();

	/**
	 * 刷新Map到DS
	 * 
	 * @param map
	 */
	public void setToCompSDO(Map<String, String> map) {

		// The write index counts only the pairs actually stored, so skipped entries leave no gap:
		// {A=1, B="", C=3} yields __KEY[0]=A and __KEY[1]=C, with values 1 and 3.
		Iterator<Map.Entry<String, String>> it = map.entrySet().iterator();
		String epid = DtaInfo.getInstance().getTpId();
		Map.Entry<String, String> entry = null;
		int index = 0;

		// Deleting first keeps pairs from an earlier, longer list from surviving past the new
		// count.
		EPOper.delete(epid, "__HTTP_HEADER");

		while (it.hasNext()) {
			entry = it.next();
			String key = entry.getKey();
			String value = entry.getValue();
			if (StringTool.isNullOrEmpty(key) || StringTool.isNullOrEmpty(value))
				continue;
			EPOper.put(epid, "__HTTP_HEADER[0].__KEY[" + index + "]", key);
			EPOper.put(epid, "__HTTP_HEADER[0].__VALUE[" + index + "]", value);
			index++;
		}
	}

	/**
	 * 打印SDO部分Http头信息
	 * 
	 */
	public static void printHttpHeaderInfo() {
		String headerStr = SysDef.LINE_SP;
		String epid = DtaInfo.getInstance().getTpId();
		CompSDO compSDO = EPOper.getCompSDO(epid, "__HTTP_HEADER");

		// The loop length comes from __KEY and each __VALUE is read at the same index, so both
		// lists must be equally long.
		ArrayList<String> list = (ArrayList<String>) compSDO.getSdoValue("__KEY");

		for (int i = 0; i < list.size(); i++) {
			String key = (String) compSDO.getValue("__KEY", i);
			String value = (String) compSDO.getValue("__VALUE", i);

			headerStr += "HTTP头信息key:" + key + " vlue:" + value + SysDef.LINE_SP;
		}

		TrcLog.log("Http_Header.log", headerStr);
	}

	/**
	 * 添加HTTP头信息到项目中
	 * 
	 * @param map 接口头信息的Map
	 * @return
	 */
	public Map<String, String> addHttpHeader(Map<String, String> map) {

		// Caller entries go in first and stored ones are put over them, so when a name is in both,
		// compared without case, the stored value wins: {content-type=a} with a stored
		// Content-Type=b gives b. Entries left in httpHeaderMap by earlier calls on this instance
		// are merged too.
		httpHeaderMap.putAll(map);
		String epid = DtaInfo.getInstance().getTpId();
		CompSDO compSDO = EPOper.getCompSDO(epid, "__HTTP_HEADER");

		ArrayList<String> list = (ArrayList<String>) compSDO.getSdoValue("__KEY");

		for (int i = 0; i < list.size(); i++) {
			String key = (String) compSDO.getValue("__KEY", i);
			String value = (String) compSDO.getValue("__VALUE", i);
			if (StringTool.isNullOrEmpty(key) || StringTool.isNullOrEmpty(value))
				continue;
			httpHeaderMap.put(key, value);
		}

		// The argument map is emptied and refilled, so the caller's own map ends up holding the
		// merged result that is both returned and stored.
		map.clear();
		map.putAll(httpHeaderMap);

		setToCompSDO(map);

		return map;
	}

	/**
	 * 合并SDO中的HTTP头信息并返回
	 */
	public Map<String, String> addHttpHeader() {

		Map<String, String> map = new HashMap<String, String>();
		String epid = DtaInfo.getInstance().getTpId();
		CompSDO compSDO = EPOper.getCompSDO(epid, "__HTTP_HEADER");

		ArrayList<String> list = (ArrayList<String>) compSDO.getSdoValue("__KEY");

		for (int i = 0; i < list.size(); i++) {
			String key = (String) compSDO.getValue("__KEY", i);
			String value = (String) compSDO.getValue("__VALUE", i);
			if (StringTool.isNullOrEmpty(key) || StringTool.isNullOrEmpty(value))
				continue;
			httpHeaderMap.put(key, value);
		}
		map.clear();
		map.putAll(httpHeaderMap);

		setToCompSDO(map);

		return map;
	}

	/**
	 * 把输入的Http头信息保存到SDO中
	 * 
	 * @param headers
	 * 
	 */
	public void httpHeaderToSDO(Headers headers) {

		// Each value of a header is put under the same name, so only the last one survives: Accept
		// [a, b] stores b.
		Map<String, String> map = new HashMap<String, String>();
		Set set = headers.entrySet();
		Iterator it = set.iterator();
		Map.Entry<String, List<String>> entry;
		while (it.hasNext()) {

			entry = (Map.Entry<String, List<String>>) it.next();
			String key = entry.getKey();
			List<String> values = entry.getValue();

			Iterator its = values.iterator();
			while (its.hasNext()) {
				String value = (String) its.next();
				map.put(key, value);
			}

		}

		setToCompSDO(map);

	}

	/**
	 * 向HttpHeader中增加元素
	 * 
	 * @param key
	 *            要添加的key
	 * @param value
	 *            要添加的value
	 */
	public static void insert(String key, String value) {
		String epid = DtaInfo.getInstance().getTpId();
		CompSDO compSDO = EPOper.getCompSDO(epid, "__HTTP_HEADER");

		ArrayList<String> list = (ArrayList<String>) compSDO.getSdoValue("__KEY");

		// Every entry whose key matches ignoring case takes the new spelling and value. The pair
		// is appended at index size, taken before any write, only when nothing matched. A null or
		// empty key or value changes nothing. Example: with [Host, Accept], insert("accept", "x")
		// rewrites index 1.
		int size = list.size();
		boolean flag = true;
		for (int i = 0; i < size; i++) {
			String currentKey = (String) compSDO.getValue("__KEY", i);
			if (!StringTool.isNullOrEmpty(currentKey))
				currentKey = currentKey.toUpperCase();
			if (!StringTool.isNullOrEmpty(key) && !StringTool.isNullOrEmpty(value) && key.toUpperCase().equals(currentKey)) {
				EPOper.put(epid, "__HTTP_HEADER[0].__KEY[" + i + "]", key);
				EPOper.put(epid, "__HTTP_HEADER[0].__VALUE[" + i + "]", value);
				flag = false;
			}
		}
		if (flag && !StringTool.isNullOrEmpty(key) && !StringTool.isNullOrEmpty(value)) {
			EPOper.put(epid, "__HTTP_HEADER[0].__KEY[" + size + "]", key);
			EPOper.put(epid, "__HTTP_HEADER[0].__VALUE[" + size + "]", value);
		}

		ArrayList<String> lists = (ArrayList<String>) compSDO.getSdoValue("__KEY");
		System.out.println(lists.size());
	}

	/**
	 * 向HttpHeader中批量增加元素
	 * 
	 * @param map
	 *            要添加的项目的map
	 */
	public static void insertMap(Map<String, String> map) {
		// New names are appended in the map's iteration order, one insert call per pair.
		Iterator<String> it = map.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			String value = map.get(key);
			insert(key, value);
		}
	}

	/**
	 * 在当前标注域中删除标准的HTTP头
	 * 
	 */
	public static void delete() {
		String epid = DtaInfo.getInstance().getTpId();
		delete(epid);
	}

	/**
	 * 在指定标注域中删除标准的HTTP头
	 * 
	 * @param epid
	 *            标注域
	 */
	public static void delete(String epid) {

		CompSDO compSDO = EPOper.getCompSDO(epid, "__HTTP_HEADER");

		ArrayList<String> list = (ArrayList<String>) compSDO.getSdoValue("__KEY");

		int size = list.size();
		// Drops Content-Type, Content-Length, Connection and Transfer-Encoding, ignoring case. A
		// removal shifts later entries down by one, so size and i are decremented to recheck the
		// same slot: with [Content-Type, Host], Host moves to index 0 and is checked next.
		for (int i = 0; i < size; i++) {
			String currentKey = (String) compSDO.getValue("__KEY", i);
			if (!StringTool.isNullOrEmpty(currentKey))
				currentKey = currentKey.toUpperCase();
			// 删除标准的HTTP头
			if ("CONTENT-TYPE".equals(currentKey)
					|| "CONTENT-LENGTH".equals(currentKey)
					|| "CONNECTION".equals(currentKey)
					|| "TRANSFER-ENCODING".equals(currentKey)) {
				(compSDO.getItemList().get("__KEY")).get().remove(i);
				(compSDO.getItemList().get("__VALUE")).get().remove(i);
				size--;
				i--;
			}
		}

	}

	/**
	 * 从HttpHeader中删除指定元素
	 * 
	 * @param epid
	 * @param key
	 *            要删除的key
	 */
	public static void delete(String epid, String key) {

		CompSDO compSDO = EPOper.getCompSDO(epid, "__HTTP_HEADER");

		ArrayList<String> list = (ArrayList<String>) compSDO.getSdoValue("__KEY");

		int size = list.size();
		// Removes only the first entry matching ignoring case, then stops, so later duplicates
		// remain; a null or empty key removes nothing.
		for (int i = 0; i < size; i++) {
			String currentKey = (String) compSDO.getValue("__KEY", i);
			if (!StringTool.isNullOrEmpty(currentKey))
				currentKey = currentKey.toUpperCase();
			if (!StringTool.isNullOrEmpty(key) && (key.toUpperCase().equals(currentKey))) {
				(compSDO.getItemList().get("__KEY")).get().remove(i);
				(compSDO.getItemList().get("__VALUE")).get().remove(i);
				break;
			}
		}
	}

	/**
	 * 删除除指定key以外的所有HTTP头
	 * 
	 * @param epid
	 * @param keys 要保留的HTTP头key
	 */
	public static void deleteWhile(String epid, String[] keys) {

		CompSDO compSDO = EPOper.getCompSDO(epid, "__HTTP_HEADER");

		ArrayList<String> list = (ArrayList<String>) compSDO.getSdoValue("__KEY");

		int size = list.size();
		// Keeps only the names listed in keys, ignoring case. An empty array removes every entry,
		// and entries with a null or empty name are removed too because they cannot match. After a
		// removal, the slot the next entry shifted into is rechecked, as in delete(String).
		for (int i = 0; i < size; i++) {
			boolean flag = true;
			String currentKey = (String) compSDO.getValue("__KEY", i);
			if (!StringTool.isNullOrEmpty(currentKey))
				currentKey = currentKey.toUpperCase();
			for (int j = 0; j < keys.length; j++) {
				String key = keys[j];
				if (!StringTool.isNullOrEmpty(key) && (key.toUpperCase().equals(currentKey)))
					flag = false;
			}
			// 删除此条信息
			if (flag) {
				(compSDO.getItemList().get("__KEY")).get().remove(i);
				(compSDO.getItemList().get("__VALUE")).get().remove(i);
				size--;
				i--;
			}
		}
	}

	/**
	 * 清空HttpHeader所有项目
	 * 
	 */
	public static void deleteAll() {
		// Removes the whole element, not just the standard headers that delete() drops.
		String epid = DtaInfo.getInstance().getTpId();
		EPOper.delete(epid, "__HTTP_HEADER");
	}
}
