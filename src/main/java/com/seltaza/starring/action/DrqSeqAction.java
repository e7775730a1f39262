/*
 * Serves admin queries and updates for sequence numbers. It lists the custom sequences configured
 * in the current parameter pool, each with its live value from StarringSeq, and it reports or
 * overwrites the platform sequence or overwrites one custom sequence. Each handler returns
 * "success" and carries the real status, message and data in retMap.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.DrqSeq;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.util.TypeConversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DrqSeqAction extends BaseAction {
	// 创建序列化属性
	private static final long serialVersionUID = 1L;
	/**
	 * Rebuilt by each handler through result(). Callers must read its status entry, because the
	 * returned string does not show failure.
	 */
	protected Map<String, Object> retMap = new HashMap<String, Object>();

	/**
	 * 获取机器[]下所有的流水号信息
	 */
	public String execute() throws Exception {
		List<DrqSeq> list = new ArrayList<DrqSeq>();
		try {

			// 获取所有流水号标识信息
			ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
			ConcurrentHashMap<String, DrqSeq> drqSeqMap = admin.getDrqSeqMap();
			// These are the DrqSeq objects held in the shared map, so setting customSeqNo changes
			// the cached instances themselves.
			for (DrqSeq seq : drqSeqMap.values()) {
				// 从缓存查询流水号当前值
				seq.setCustomSeqNo(StarringSeq.getCusCurrentseq(seq.getId()));
				list.add(seq);
			}
			// 排序
			list = sortDrqSeq(list);
		} catch (Exception e) {
			// On an exception the list may already hold the entries read before the failure, and
			// those are returned with the error.
			retMap = this.result("error", "查询流水号信息失败", list, retMap);
			return "success";
		}
		retMap = this.result("success", "查询流水号信息成功", list, retMap);
		return "success";
	}

	/**
	 * 获取当前平台实时序号
	 */
	public String CurrentDrqSeq() {
		List<DrqSeq> list = new ArrayList<DrqSeq>();
		try {
			int pltSeq = StarringSeq.getCurrentPltSeq();
			DrqSeq drqSeq = new DrqSeq();
			drqSeq.setSeqNo(pltSeq);
			list.add(drqSeq);
		} catch (Exception e) {
			retMap = this.result("error", "查询平台当前流水号失败", list, retMap);
			return "success";
		}
		retMap = this.result("success", "查询平台当前流水号成功", list, retMap);
		return "success";
	}

	/**
	 * 修改客户化流水号实时值
	 */
	public String updateCustomSeqNo() {
		int minVal = 0;
		int maxVal = 0;
		int seq = 0;
		int oldSeqNo = 0;

		String seqid = (String) getParameter("seqid");
		String seqNo = (String) getParameter("seqNo");
		String name = (String) getParameter("name");

		try {
			// 获取流水号当前最小值,最大值
			DrqSeq drqSeq = PoolOperate.getCurrVerParmPool().getEsadmin().getDrqSeqMap().get(seqid);
			minVal = drqSeq.getMinVal();
			maxVal = drqSeq.getMaxVal();
			// Read before the store so the messages can show the old value. If a failure comes
			// earlier, the message shows 0.
			oldSeqNo = StarringSeq.getCusCurrentseq(seqid);

			seq = TypeConversion.StringToint(seqNo);
			StarringSeq.setCurrentCustomSeq(seqid, seq);
		} catch (Exception e) {
			retMap = this.result("error",
					"用户[" + name + "]将流水号标识为[" + seqid + "]的客户化当前流水号[" + oldSeqNo + "]修改为[" + seqNo + "]失败", "",
					retMap);
			return "success";
		}

		// These checks run after setCurrentCustomSeq and only choose which success message is
		// returned. The value passed to the store is the parsed input.
		if (seq < minVal) {
			retMap = this.result("success", "用户[" + name + "]将流水号标识为[" + seqid + "]的客户化当前流水号[" + oldSeqNo + "]修改为["
					+ seq + "]小于最小值，默认修改为最小值[" + minVal + "]成功", "", retMap);
		} else if (seq > maxVal) {
			retMap = this.result("success", "用户[" + name + "]将流水号标识为[" + seqid + "]的客户化当前流水号[" + oldSeqNo + "]修改为["
					+ seq + "]大于最大值，默认修改为最小值[" + minVal + "]成功", "", retMap);
		} else {
			retMap = this.result("success",
					"用户[" + name + "]将流水号标识为[" + seqid + "]的客户化当前流水号[" + oldSeqNo + "]修改为[" + seqNo + "]成功", "",
					retMap);
		}
		return "success";
	}

	/**
	 * 修改平台流水号实时值
	 */
	public String updatePltSeqNo() {
		String seqNo = null;
		int seqid = 0;
		String name = null;
		int pltseqNo = 0;

		try {
			// 获取请求参数及平台当前流水号
			seqNo = (String) getParameter("pltseqNo");
			name = (String) getParameter("name");
			// seqid keeps the platform value from before the update, so both messages can report
			// the old and new numbers.
			seqid = StarringSeq.getCurrentPltSeq();

			pltseqNo = TypeConversion.StringToint(seqNo);

			StarringSeq.updatePltSeqNo(pltseqNo);
		} catch (Exception e) {
			retMap = this.result("error", "用户[" + name + "]将平台当前流水号[" + seqid + "]修改为[" + pltseqNo + "]失败", "", retMap);
			return "success";
		}

		retMap = this.result("success", "用户[" + name + "]将平台当前流水号[" + seqid + "]修改为[" + pltseqNo + "]成功", "", retMap);
		return "success";
	}

	/**
	 * 对DrqSeq进行排序
	 * 
	 * @param list
	 */
	public static List<DrqSeq> sortDrqSeq(List<DrqSeq> list) {
		Collections.sort(list, new Comparator<DrqSeq>() {

			public int compare(DrqSeq seq1, DrqSeq seq2) {
				// Ids are compared as integers, so ids "2" and "10" sort as 2 then 10 rather than
				// in string order. The list is sorted in place and the same instance is returned.
				return TypeConversion.StringToint(seq1.getId()) - TypeConversion.StringToint(seq2.getId());
			}
		});
		return list;
	}

	public Map<String, Object> getRetMap() {
		return retMap;
	}
}
