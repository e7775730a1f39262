/*
 * Runs a DAO built on the iBatis template against an in-memory H2 database. setUp builds one
 * session factory under the data source name staffDb, loads the staff mapper into it, and gives
 * the resulting factory to a shared TestDao. Each SQL test first calls assumeH2, which skips the
 * test when the H2 driver is absent and otherwise recreates the STAFF table, so every test starts
 * from an empty table.
 */
package com.seltaza.starring.data.ibatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seltaza.starring.exception.BaseException;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.datasource.unpooled.UnpooledDataSource;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * dao（Ibatis3DaoSupport 子类 TestDao）经 IBatis3DaoTemplate 执行映射语句；
 * 会话工厂由 Ibatis3SessionFactory 按 classpath 下 Configuration.xml（014 的 main resources）建立，映射文件运行时装入。
 * 执行 SQL 的测试用内存数据库 H2（不在 classpath 上时跳过）。
 */
public class IBatis3DaoTemplateTest {

	/**
	 * Key the factory registers under; the same key is passed to loadMapperFile so the staff
	 * mapper is added to this factory's configuration.
	 */
	private static final String DB = "staffDb";

	/**
	 * Kept static so assumeH2 can take connections from it to rebuild the table.
	 */
	private static UnpooledDataSource dataSource;

	private static TestDao dao;

	@BeforeClass
	public static void setUp() throws Exception {
		// 驱动在取连接时才装入，不执行 SQL 的测试不需要 H2
		dataSource = new UnpooledDataSource("org.h2.Driver", "jdbc:h2:mem:staff;DB_CLOSE_DELAY=-1", "sa", "");
		Ibatis3SessionFactory factory = new Ibatis3SessionFactory();
		factory.setDataSource(dataSource);
		factory.setConfigLocation("Configuration.xml");
		factory.setDataSourceName(DB);
		// afterPropertiesSet builds the factory from the setters above, so it must come after them
		// and before the mapper file is loaded.
		factory.afterPropertiesSet();
		Ibatis3SessionFactory.loadMapperFile(DB, "com/seltaza/starring/data/ibatis/StaffMapper.xml");

		dao = new TestDao();
		// getObject returns Object, hence the cast; the dao's own afterPropertiesSet runs only
		// once its factory is set.
		dao.setSqlSessionFactory((SqlSessionFactory) factory.getObject());
		dao.afterPropertiesSet();
	}

	private static void assumeH2() throws Exception {
		try {
			Class.forName("org.h2.Driver");
		} catch (ClassNotFoundException e) {
			// assumeTrue(false) throws an assumption failure, so JUnit marks the test skipped
			// rather than failed, and the table is never touched.
			Assume.assumeTrue("H2 not on the classpath", false);
		}
		try (Connection conn = dataSource.getConnection(); Statement st = conn.createStatement()) {
			// DB_CLOSE_DELAY=-1 keeps the in-memory database for the life of the JVM and all tests
			// share it, so dropping first gives each test an empty table.
			st.execute("DROP TABLE IF EXISTS STAFF");
			st.execute("CREATE TABLE STAFF (ID INT PRIMARY KEY, NAME VARCHAR(20), DEPT VARCHAR(10))");
		}
	}

	/**
	 * Builds the insertStaff parameter map; the keys id, name and dept must match the property
	 * names the mapper statement reads.
	 */
	private static Map<String, Object> staff(int id, String name, String dept) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("name", name);
		map.put("dept", dept);
		return map;
	}

	/** 插入后分页查询：跳过 skip 行，取至多 max 行 */
	@Test
	public void insertThenSelectPage() throws Exception {
		assumeH2();
		String[] names = { "Ann", "Bob", "Cid", "Dan" };
		for (int i = 0; i < names.length; i++) {
			// insert returns the affected row count, one for each row.
			assertEquals(1, dao.insert("insertStaff", staff(i + 1, names[i], "A")));
		}
		Map<String, Object> dept = new HashMap<String, Object>();
		dept.put("dept", "A");
		// From Ann, Bob, Cid, Dan, skipping 1 row and taking 2 gives Bob and Cid, which relies on
		// rows coming back in insertion order.
		assertEquals(Arrays.asList("Bob", "Cid"), dao.selectList(dept, 1, 2));
		// Without paging, all four rows of dept A come back.
		assertEquals(4, dao.selectList(dept).size());
	}

	/** 单行查询得到多行时报查询错误 15506 */
	@Test
	public void selectOneOverManyRowsFails() throws Exception {
		assumeH2();
		// Two rows in dept B, so the single-row lookup by dept matches both.
		dao.insert("insertStaff", staff(1, "Ann", "B"));
		dao.insert("insertStaff", staff(2, "Bob", "B"));
		try {
			dao.selectById("B");
			fail("two rows for selectOne");
		} catch (BaseException e) {
			assertEquals("15506", e.getErrorCode());
		}
	}

	/** 语句标识为空报 15507；未装入的语句报插入错误 15503（均不访问数据库） */
	@Test
	public void missingOrUnknownStatement() {
		try {
			// A null statement id is rejected with 15507 before anything else.
			dao.insert(null, staff(1, "Ann", "A"));
			fail("null statement accepted");
		} catch (BaseException e) {
			assertEquals("15507", e.getErrorCode());
		}
		try {
			// The id is non-null but was never loaded from a mapper, which gives 15503.
			dao.insert("noSuchStatement", staff(1, "Ann", "A"));
			fail("unknown statement accepted");
		} catch (BaseException e) {
			assertEquals("15503", e.getErrorCode());
		}
	}
}
