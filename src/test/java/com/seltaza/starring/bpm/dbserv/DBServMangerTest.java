/*
 * Feeds DBServManger records dated 1999-01-01 and 1999-01-02, then reads the JSON files it writes
 * under WORK_DIR/DBSERV. One test walks through a day change, a stop, a restart that merges with a
 * saved day, and a query that moves on to today. The @After method deletes both day files and
 * removes the folder only if it is then empty.
 */
package com.seltaza.starring.bpm.dbserv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.struct.bean.DBServSqlInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 异步数据库服务执行记录: 按日期保存在 WORK_DIR/DBSERV/yyyyMMdd，换日时写出前一天的记录，
 * 重新启动后同一天的记录与文件中已有的合并，停止服务时写出当天记录。
 * 使用很早的日期，不碰当天的真实记录。
 */
public class DBServMangerTest {

	private static final String DAY1 = "19990101";
	private static final String DAY2 = "19990102";

	private static File dir() {
		return new File(SysDef.WORK_DIR + File.separator + "DBSERV");
	}

	private static DBServSqlInfo record(String day, String sql) throws Exception {
		// The record's day comes from this parsed date, not from the clock, which is how it is
		// filed under DAY1 or DAY2.
		DBServSqlInfo info = new DBServSqlInfo(new SimpleDateFormat("yyyyMMdd").parse(day));
		info.setSqlStr(sql);
		info.setProcessState("0");
		info.setRecordRec(1);
		info.setProcessTime(5L);
		return info;
	}

	/**
	 * Parses a day file as a JSON array of objects keyed by field name.
	 */
	private static List<Map<String, Object>> read(String day) throws Exception {
		return new ObjectMapper().readValue(new File(dir(), day), new TypeReference<List<Map<String, Object>>>() {
		});
	}

	@After
	public void removeFiles() {
		new File(dir(), DAY1).delete();
		new File(dir(), DAY2).delete();
		// 只在目录为测试所建(已空)时删除
		dir().delete();
	}

	@Test
	public void recordsAreKeptPerDay() throws Exception {
		DBServManger manger = new DBServManger();
		manger.addProcessInfo(record(DAY1, "select 1"));
		// A record for the current day stays in memory with no file written.
		assertFalse(new File(dir(), DAY1).exists());
		// 换日: 前一天的记录写入文件
		manger.addProcessInfo(record(DAY2, "select 2"));
		List<Map<String, Object>> day1 = read(DAY1);
		assertEquals(1, day1.size());
		assertEquals("select 1", day1.get(0).get("sqlStr"));
		// The day is written as yyyy-MM-dd, though the file name uses yyyyMMdd.
		assertEquals("1999-01-01", day1.get(0).get("dayTime"));

		// 停止服务(未启动执行线程)时写出当天记录
		manger.stopDBServ();
		assertEquals(1, read(DAY2).size());

		// 重新启动后同一天的记录与已保存的合并
		DBServManger restarted = new DBServManger();
		// The restarted manager starts at DAY1 again and merges with the saved DAY1 file once DAY2
		// arrives.
		restarted.addProcessInfo(record(DAY1, "select 3"));
		restarted.addProcessInfo(record(DAY2, "select 4"));
		day1 = read(DAY1);
		assertEquals(2, day1.size());
		// The new record is appended after the one already saved.
		assertEquals("select 3", day1.get(1).get("sqlStr"));
		// 查询当天记录时换到今天，前一天的记录写入文件
		assertTrue(restarted.getProcessInfo().isEmpty());
		assertEquals(2, read(DAY2).size());
	}
}
