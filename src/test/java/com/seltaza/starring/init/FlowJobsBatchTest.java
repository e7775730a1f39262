/*
 * Runs the batch database part on a platform of its own, started once for the class from a fresh
 * temporary work folder through FlowJobsPlatform and shut down after the test. The single test
 * posts one Batch request and then checks both the count in the reply and the rows actually stored
 * in the H2 table.
 */
package com.seltaza.starring.init;

import static com.seltaza.starring.init.FlowJobsPlatform.count;
import static com.seltaza.starring.init.FlowJobsPlatform.post;
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 批量数据库部件(流程作业平台见 FlowJobsPlatform)。自成一个平台: 批量部件把所在线程的 DBExecuter 留在手动提交，
 * 同一 ALA 线程上后来的冲正流水写入不再提交，故不与 FlowJobsTest 的自动冲正同在一个平台。
 */
public class FlowJobsBatchTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		FlowJobsPlatform.start(tmp.newFolder("work").toPath());
	}

	@AfterClass
	public static void stop() throws Exception {
		FlowJobsPlatform.stop();
	}

	@Test
	public void batchInsertReportsItsRowCount() throws Exception {
		// 服务逻辑 Batch 以 IsBatch="yes" 的数据库部件写三行，应答取 __PLAT_SQL.__RECORD_REC
		assertEquals(3, post("Batch", "{\"base\":100}").getIntValue("count"));
		// Base 100 plus three rows gives ids 100, 101 and 102, so this count must agree with the
		// count the reply reported.
		assertEquals(3, count("SELECT COUNT(*) FROM t_row WHERE id BETWEEN 100 AND 102"));
	}
}
