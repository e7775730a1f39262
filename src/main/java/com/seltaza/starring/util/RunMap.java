/*
 * A ConcurrentHashMap that also records, in a side map, when each key was last put, so that
 * removeOutTimeRecord can drop keys written more than DELAY hours ago. put and remove update the
 * side map under its own lock before they change the main map. The side map holds time strings
 * despite its V type.
 */
package com.seltaza.starring.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 内存数据库，记录每条数据的写入时间
 * @param <K> 键类型
 * @param <V> 值类型
 */
public class RunMap<K, V> extends ConcurrentHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	// 保存每个键的写入时间
	private HashMap<K, V> recordTimeMap = new HashMap<K, V>();
	// DELAY表示内存数据库过期时间,单位:小时
	private final int DELAY = 1;
	// 时间格式
	private final DateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");

	public Map<K, V> getRecTimeMap() {
		return this.recordTimeMap;
	}

	@Override
	public V put(K key, V value) {
		synchronized (recordTimeMap) {
			// This string must parse with fmt (yyyyMMddHHmmss) for the key to expire.
			recordTimeMap.put(key, (V) DateTool.getNowDateAndTime());
		}
		return super.put(key, value);
	}

	@Override
	public V remove(Object key) {
		synchronized (recordTimeMap) {
			recordTimeMap.remove(key);
		}
		return super.remove(key);
	}

	/**
	 * 删除过期的记录
	 * @return 删除的记录条数
	 */
	public int removeOutTimeRecord() {
		int result = 0;
		Date nowDate = null;
		Date logDate = null;
		// The ConcurrentHashMap key-set iterator tolerates the remove calls made inside this loop.
		for (K id : this.keySet()) {
			String time;
			synchronized (recordTimeMap) {
				time = (String) recordTimeMap.get(id);
			}
			logDate = null;
			try {
				nowDate = getDelayDate();
				// If a key has no recorded time or its time fails to parse, the exception is
				// swallowed, logDate stays null and the key is kept.
				logDate = getLogDate(time);
			} catch (Exception e) {
			}
			// 时间有效且早于过期时间，删除id
			if (logDate != null && nowDate != null
					&& logDate.before(nowDate)) {
				remove(id);
				result++;
			}
		}
		return result;
	}

	/**
	 * 解析记录时间
	 * @param dateTime 记录时间字符串
	 * @return 记录时间
	 * @throws Exception 解析异常
	 */
	private Date getLogDate(String dateTime) throws Exception {
		Date date = null;
		// SimpleDateFormat is not thread-safe, so parsing is serialized on fmt.
		synchronized (fmt) {
			date = fmt.parse(dateTime);
		}
		return date;
	}

	/**
	 * 获取过期时间
	 * @return 过期时间
	 * @throws Exception
	 */
	private Date getDelayDate() throws Exception {
		Date date = null;
		Calendar cal = Calendar.getInstance();
		// 获取过期时间，比当前少1个小时
		cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) - DELAY);
		date = cal.getTime();
		return date;
	}
}
