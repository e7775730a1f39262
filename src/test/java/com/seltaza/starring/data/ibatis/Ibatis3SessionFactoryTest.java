/*
 * Checks the MyBatis session factory in two ways. After afterPropertiesSet the configuration
 * already holds the built-in Starring statements, and loadMapperFile adds a mapper file from disk
 * to the live configuration of the factory registered under a data source name. The second test
 * runs the generic Starring.update and Starring.selectOne statements against an in-memory H2
 * table, passing the table, columns, SET clause and WHERE clause as map entries.
 */
package com.seltaza.starring.data.ibatis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.ibatis.mapping.SqlCommandType;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * MyBatis 会话工厂: classpath Configuration.xml + 内置 Starring 语句，运行时追加映射文件。
 */
public class Ibatis3SessionFactoryTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void buildsStarringStatementsAndAddsMapperFilesAtRunTime() throws Exception {
		Ibatis3SessionFactory factory = new Ibatis3SessionFactory();
		// No URL is set; this test only inspects the configuration and runs no SQL.
		factory.setDataSource(new DriverManagerDataSource());
		factory.setDataSourceName("demoDb");
		factory.setConfigLocation("Configuration.xml");
		factory.afterPropertiesSet();
		// The same Configuration object is kept, so the later hasStatement check sees statements
		// added after the factory was built.
		Configuration config = ((SqlSessionFactory) factory.getObject()).getConfiguration();
		assertEquals(SqlCommandType.INSERT, config.getMappedStatement("Starring.insert").getSqlCommandType());
		assertTrue(config.hasStatement("Starring.sqlQuery"));

		File mapper = tmp.newFile("user.xml");
		// Minimal mapper with namespace user, so its select is registered as user.byId.
		Files.write(mapper.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE mapper PUBLIC \"-//mybatis.org//DTD Mapper 3.0//EN\" \"http://mybatis.org/dtd/mybatis-3-mapper.dtd\">\n"
				+ "<mapper namespace=\"user\">\n"
				+ "  <select id=\"byId\" parameterType=\"java.lang.String\" resultType=\"java.util.HashMap\">"
				+ "SELECT * FROM T_USER WHERE ID = #{id}</select>\n"
				+ "</mapper>\n").getBytes(StandardCharsets.UTF_8));
		ArrayList<String> files = new ArrayList<String>();
		files.add(mapper.getPath());
		// Loaded by the name given to setDataSourceName above, which selects this factory.
		Ibatis3SessionFactory.loadMapperFile("demoDb", files);
		assertTrue(config.hasStatement("user.byId"));
	}

	@Test
	public void genericStatementsRunWithTheirTableAndCondition() throws Exception {
		DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:starring;DB_CLOSE_DELAY=-1", "sa", "");
		// The table is created and seeded before the factory is built, and DB_CLOSE_DELAY=-1 keeps
		// the in-memory database alive after this connection.
		ds.getConnection().createStatement().execute("CREATE TABLE T_CUST (ID INT, NAME VARCHAR(10)); INSERT INTO T_CUST VALUES (1, 'a')");
		Ibatis3SessionFactory factory = new Ibatis3SessionFactory();
		factory.setDataSource(ds);
		factory.setDataSourceName("starringDb");
		factory.setConfigLocation("Configuration.xml");
		factory.afterPropertiesSet();
		// tableName, colNames, update and where are the pieces the generic statements put into
		// their SQL.
		HashMap<String, Object> parm = new HashMap<String, Object>();
		parm.put("tableName", "T_CUST");
		parm.put("colNames", "NAME");
		parm.put("update", "NAME = 'b'");
		parm.put("where", "ID = 1");
		// Auto-commit session, closed by try-with-resources.
		try (SqlSession session = ((SqlSessionFactory) factory.getObject()).openSession(true)) {
			// Only ID = 1 matches, so the count is 1 and NAME becomes b, which selectOne then
			// reads back.
			assertEquals(1, session.update("Starring.update", parm));
			assertEquals("b", ((Map<?, ?>) session.selectOne("Starring.selectOne", parm)).get("NAME"));
		}
	}
}
