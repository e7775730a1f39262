/*
 * Starts and stops one platform instance for the flow-job tests and gives them access to it. start
 * copies the work folder, points JAVAWORKDIR at it, creates the in-memory H2 tables and then
 * initializes the platform. post sends requests to the JobIn inbound point, while count and
 * waitFor query the same H2 database through the static connection db. start must therefore run
 * before any of them, and stop closes db after the platform has shut down.
 */
package com.seltaza.starring.init;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.seltaza.starring.global.SysDef;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * 流程作业测试的平台: 以示例工作目录(work/)的副本加上 test resources 的 flowjobs/(工程 Jobs: 接入 JobIn 在 20150、
 * 外发 JobOut、服务逻辑 JobAla、自动任务、自动冲正、异步数据库服务 DBSERV、数据库 JobDb 为 H2 内存库)启动平台
 * (同 InitServlet)；经 JobIn 发 JSON 请求，查 H2 库中的表。
 */
final class FlowJobsPlatform {

	private static final String URL_PREFIX = "http://127.0.0.1:20150/HttpServer/JobIn/";

	/**
	 * Opened by start and closed by stop. With DB_CLOSE_DELAY=-1 the named in-memory database
	 * outlives any single connection, and the tests read through this connection the rows the
	 * platform writes.
	 */
	private static Connection db;

	private FlowJobsPlatform() {
	}

	static void start(Path dst) throws Exception {
		// 工作目录在 SysDef 类加载时取定，须在其前设置
		SampleWorkDir.copy(dst, new File(FlowJobsPlatform.class.getResource("/flowjobs").toURI()).toPath());
		System.setProperty("JAVAWORKDIR", dst.toString());
		assertEquals(dst.toString().replace('\\', '/') + "/", SysDef.WORK_DIR);
		// 数据源 JobDb 的 H2 内存库: 冲正流水表(随主代码的 t_auto_rev.sql)与作业表
		db = DriverManager.getConnection("jdbc:h2:mem:flowjobs;DB_CLOSE_DELAY=-1;MODE=MySQL", "sa", "");
		try (Statement st = db.createStatement();
				InputStream sql = FlowJobsPlatform.class.getResourceAsStream("/com/seltaza/starring/rev/t_auto_rev.sql")) {
			// Full-line "--" comments are stripped first and the script is then split on
			// semicolons; blank pieces, such as the text after the last semicolon, are skipped.
			for (String ddl : new String(sql.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "").split(";")) {
				if (!ddl.isBlank()) {
					st.execute(ddl);
				}
			}
			st.execute("CREATE TABLE t_row (id INT PRIMARY KEY, name VARCHAR(64))");
			st.execute("CREATE TABLE t_rev_seen (acct VARCHAR(64), amt INT)");
		}
		// Init comes last, so the platform starts with every table already in place.
		new InitServlet().init();
	}

	static void stop() throws SQLException {
		StarringStartUp.shutdown();
		db.close();
	}

	static JSONObject post(String svcCode, String json) throws IOException {
		return SampleWorkDir.post(URL_PREFIX + svcCode, json);
	}

	static void waitFor(String sql, int expected) throws Exception {
		// Polls up to 150 times at 100 ms, about 15 seconds, stopping as soon as the count
		// matches. The final assert uses the SQL text as its message when the count still differs.
		for (int i = 0; i < 150 && count(sql) != expected; i++) {
			Thread.sleep(100);
		}
		assertEquals(sql, expected, count(sql));
	}

	static int count(String sql) throws SQLException {
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			// Meant for single-row queries such as SELECT COUNT(*); the first column of the first
			// row is returned.
			rs.next();
			return rs.getInt(1);
		}
	}
}
