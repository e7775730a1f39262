/*
 * Sorts platform collections for display. DtaCompositor copies the map's entries into a new list
 * and orders them by data-object name, ignoring case. BusiCompositor sorts the caller's list in
 * place by id, ignoring case.
 */
package com.seltaza.starring.console.compositor;

import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.bean.ParentMenu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 排序器
 */
public class AdaptCompositor {

	/**
	 * 数据对象排序器
	 */
	public List<Map.Entry<String, DtaParm>> DtaCompositor(
			ConcurrentHashMap<String, DtaParm> dtamap) {
		// 转化为List
		List<Map.Entry<String, DtaParm>> infos = new ArrayList<Map.Entry<String, DtaParm>>(
				dtamap.entrySet());
		// 按名称正序排序（忽略大小写）
		Collections.sort(infos, new Comparator<Map.Entry<String, DtaParm>>() {
			@Override
			public int compare(Map.Entry<String, DtaParm> r1,
					Map.Entry<String, DtaParm> r2) {
				// Both names are lowercased before comparison, so "Beta" and "alpha" sort as
				// "alpha", "Beta". Each name must be non-null because toString is called on it.
				return (r1.getValue().getDtaName()).toString().toLowerCase()
						.compareTo(r2.getValue().getDtaName().toString().toLowerCase());
			}
		});
		return infos;
	}
	
	
	/**
	 * 服务排序器
	 * @param adaptlist 服务集合
	 * @return 排序后的服务集合
	 */
	public List<ParentMenu> BusiCompositor(List<ParentMenu> adaptlist) {
		// 按id正序排序
		Collections.sort(adaptlist, new Comparator<ParentMenu>() {
			@Override
			public int compare(ParentMenu o1,
					ParentMenu o2) {
				// Ids are compared as text, not numbers, so "10" sorts before "9".
				return (o1.getId()).toString().toLowerCase()
						.compareTo(o2.getId().toString().toLowerCase());
			}
		});
		// This is the same list that was passed in, already reordered.
		return adaptlist;
	}
	
}
