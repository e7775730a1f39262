/*
 * Builds a MyBatis SqlSessionFactory for Spring from an XML config resource and a data source, and
 * wraps the data source in a transaction-aware proxy unless that is turned off. After the config
 * is parsed, it builds a mapper in memory under the namespace "Starring" with generic insert,
 * update, delete and select statements whose SQL is filled by ${...} text substitution. It loads
 * that mapper into the parser and stores the parser in a static map keyed by data source name. The
 * static loadMapperFile overloads later add mapper files to one or all stored parsers. Setters
 * must run before afterPropertiesSet, because getObject only returns the factory that method
 * builds.
 */
package com.seltaza.starring.data.ibatis;

import com.seltaza.starring.exception.BaseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.defaults.DefaultSqlSessionFactory;
import org.apache.ibatis.transaction.managed.ManagedTransactionFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.jdbc.datasource.TransactionAwareDataSourceProxy;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Ibatis3SessionFactory implements FactoryBean, InitializingBean{
	
	private String configLocation;
	private DataSource dataSource;
	private SqlSessionFactory sqlSessionFactory;
	/**
	 * Defaults to true, so the data source is wrapped in a proxy unless this is set to false.
	 */
	private boolean useTransactionAwareDataSource = true;
	private String environmentId = "development";
	private String characterSet;
	/**
	 * This is the key for the parser in parserMap. A HashMap accepts a null key, so factories left
	 * unnamed share the null entry and the last one built wins.
	 */
	private String dataSourceName;
	/**
	 * This map is static and shared by every instance. Entries are added when a factory is built
	 * and are never removed.
	 */
	private static HashMap<String,JavaXMLConfigBuilder> parserMap = new HashMap<String,JavaXMLConfigBuilder>();
	
	public String getDataSourceName() {
		return dataSourceName;
	}

	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}

	public String getCharacterSet() {
		return characterSet;
	}

	public void setCharacterSet(String characterSet) {
		this.characterSet = characterSet;
	}

	public void setEnvironmentId(String environmentId) {
		this.environmentId = environmentId;
	}
	
	public void setUseTransactionAwareDataSource(boolean useTransactionAwareDataSource) {
		this.useTransactionAwareDataSource = useTransactionAwareDataSource;
	}
	
	public Object getObject() throws Exception {
		return sqlSessionFactory;
	}
	
	/**
	 * Before afterPropertiesSet runs, this reports the interface type; after it runs, it reports
	 * the built factory's concrete class.
	 */
	public Class getObjectType() {
		return sqlSessionFactory != null ? sqlSessionFactory.getClass() : SqlSessionFactory.class;
	}
	
	public boolean isSingleton() {
		return true;
	}

	/**
	 * Spring calls this after the setters. If configLocation was never set, BaseException 10000 is
	 * thrown.
	 */
	public void afterPropertiesSet(){
		this.sqlSessionFactory = buildSqlSessionFactory(this.configLocation);
    }
	
	protected SqlSessionFactory buildSqlSessionFactory(String configLocation) {
		if(null==configLocation){
			throw new BaseException("10000", new Object[] { "无配置信息" });
		}
		Object dataSource = this.dataSource;
		// An existing proxy is used as it is rather than wrapped twice. With the flag off, the raw
		// data source goes into the environment.
		if (useTransactionAwareDataSource && !(this.dataSource instanceof TransactionAwareDataSourceProxy)){
			dataSource = new TransactionAwareDataSourceProxy(this.dataSource);
		}
		// ManagedTransactionFactory leaves commit and close of connections to the surrounding
		// container.
		Environment environment = new Environment(environmentId,new ManagedTransactionFactory() , (DataSource) dataSource);
		
		Reader reader = null ;
		try {
			// The location is resolved as a classpath resource by MyBatis Resources.
			reader = Resources.getResourceAsReader(configLocation);
		} catch (IOException e) {
			throw new BaseException("10000", e, new Object[] { "装载配置信息出错" });
		}
		
		// The parser is kept beyond this call, because loadMapperFile later adds mappers through
		// it to the same Configuration.
		JavaXMLConfigBuilder parser = new JavaXMLConfigBuilder(reader, null, null);
		Configuration  config = parser.parse();
		config.setEnvironment(environment);	
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = null;
		try {
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			throw new BaseException("10000", e, new Object[] { "装载配置信息出错" });
		}
		// Built-in generic statements registered under the "Starring" namespace
		Document document = builder.newDocument();
		// Statement ids below are qualified by this namespace, for example Starring.insert.
		Element mapper = document.createElement("mapper");
		mapper.setAttribute("namespace", "Starring");
		document.appendChild(mapper);
		Element insertElement = document.createElement("insert");
		insertElement.setAttribute("id", "insert");
		insertElement.setAttribute("parameterType", "java.lang.String");
		// ${} values are pasted into the SQL as raw text, not bound as JDBC parameters. For
		// example, tableName "users", colNames "id,name" and values "1,'a'" give INSERT INTO users
		// ( id,name ) VALUES ( 1,'a' ).
		insertElement.setTextContent("INSERT INTO ${tableName} ( ${colNames} ) VALUES ( ${values} )");
		mapper.appendChild(insertElement);
		
		Element updateElement = document.createElement("update");
		updateElement.setAttribute("id", "update");
		updateElement.setAttribute("parameterType", "java.util.Map");
		// The update and where entries must each be a complete SQL fragment, such as "name='b'"
		// and "id=1".
		updateElement.setTextContent("UPDATE ${tableName} SET ${update} WHERE ${where}");
		mapper.appendChild(updateElement);
		
		Element deleteElement = document.createElement("delete");
		deleteElement.setAttribute("id", "delete");
		deleteElement.setAttribute("parameterType", "java.util.Map");
		deleteElement.setTextContent("DELETE FROM ${tableName} WHERE ${where}");
		mapper.appendChild(deleteElement);
		
		Element selectListElement = document.createElement("select");
		selectListElement.setAttribute("id", "selectList");
		selectListElement.setAttribute("parameterType", "java.util.Map");
		selectListElement.setAttribute("resultType", "java.util.HashMap");
		selectListElement.setTextContent("SELECT ${colNames} FROM ${tableName} WHERE ${where}");
		mapper.appendChild(selectListElement);
		
		Element selectOneElement = document.createElement("select");
		// The SQL is the same as selectList; only the id differs, so callers choose the single-row
		// or list call.
		selectOneElement.setAttribute("id", "selectOne");
		selectOneElement.setAttribute("parameterType", "java.util.Map");
		selectOneElement.setAttribute("resultType", "java.util.HashMap");
		selectOneElement.setTextContent("SELECT ${colNames} FROM ${tableName} WHERE ${where}");
		mapper.appendChild(selectOneElement);
		
		Element selectSizeElement = document.createElement("select");
		selectSizeElement.setAttribute("id", "selectSize");
		selectSizeElement.setAttribute("parameterType", "java.util.Map");
		selectSizeElement.setAttribute("resultType", "java.util.HashMap");
		// The count comes back in a HashMap under the alias size.
		selectSizeElement.setTextContent("SELECT count(*) as size FROM ${tableName} WHERE ${where}");
		mapper.appendChild(selectSizeElement);
		
		Element sqlQueryElement = document.createElement("select");
		sqlQueryElement.setAttribute("id", "sqlQuery");
		sqlQueryElement.setAttribute("parameterType", "java.lang.String");
		sqlQueryElement.setAttribute("resultType", "java.util.HashMap");
		// The whole statement text is taken from the sql entry at run time.
		CDATASection cdataSqlQuery = document.createCDATASection("${sql}");
		sqlQueryElement.appendChild(cdataSqlQuery);
		mapper.appendChild(sqlQueryElement);
		
		Element sqlUpateElement = document.createElement("select");
		// This is declared as a select element like sqlQuery, and callers must use the id exactly
		// as spelled here.
		sqlUpateElement.setAttribute("id", "sqlUpate");
		sqlUpateElement.setAttribute("parameterType", "java.lang.String");
		sqlUpateElement.setAttribute("resultType", "java.util.HashMap");
		CDATASection cdataSqlUpate = document.createCDATASection("${sql}");
		sqlUpateElement.appendChild(cdataSqlUpate);
		mapper.appendChild(sqlUpateElement);
		
		// The generated mapper is serialized only to be printed to standard output. What gets
		// loaded is the in-memory Document, not these bytes.
		ByteArrayOutputStream baos = null ;    
		baos=new ByteArrayOutputStream();
		Transformer tf = null;
		try {
			tf = TransformerFactory.newInstance().newTransformer();
		} catch (TransformerConfigurationException e) {
			e.printStackTrace();
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		}
		DOMSource domSource = new DOMSource(document);
		StreamResult sr = new StreamResult(baos);
		
		try {
			tf.transform(domSource, sr);
		} catch (TransformerException e1) {
			e1.printStackTrace();
		}
		try {
			baos.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The bytes are decoded with the platform default charset.
		System.out.println(new String(baos.toByteArray()));
		try {
			baos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		try {
			// An IOException here is only printed, so the factory is still returned without the
			// generic statements.
			parser.loadMapperFile(document);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		config.setEnvironment(environment);
		// A later factory with the same dataSourceName replaces this parser in the shared map.
		parserMap.put(dataSourceName, parser);
		return new DefaultSqlSessionFactory(config);
    }

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public void setConfigLocation(String configLocation) {
		this.configLocation = configLocation;
	}
	
	/**
	 * The file is applied to every registered parser in map order. The first IOException stops the
	 * loop, so parsers reached before it keep the file and later ones never see it. With an empty
	 * map, nothing happens.
	 */
	public static void loadMapperFile(String url){
		try {
			for(JavaXMLConfigBuilder parser : parserMap.values()){
				parser.loadMapperFile(url);
			}
		} catch (IOException e) {
			throw new BaseException("15501", e, new Object[] { url });
		}
	}
	
	public static void loadMapperFile(String dataSrcName, String url){
		try {
			JavaXMLConfigBuilder parser = parserMap.get(dataSrcName);
			// An unknown data source name is reported as 15502, carrying both the url and the
			// name.
			if(null == parser){
				throw new BaseException("15502", new Object[] { url, dataSrcName });
			}
			parser.loadMapperFile(url);
		} catch (IOException e) {
			throw new BaseException("15501", e, new Object[] { url });
		}
	}

	public static void loadMapperFile(String dataSrcName, ArrayList<String> files){
		// url tracks the file in progress so that the 15501 error names the file that failed. It
		// stays empty if the failure comes before any file is loaded.
		String url = "";
		try {
			JavaXMLConfigBuilder parser = parserMap.get(dataSrcName);
			if(null == parser){
				throw new BaseException("15502", new Object[] { "ALL", dataSrcName });
			}
			
			// Files load in list order, and files loaded before a failure stay loaded. An empty
			// list does nothing beyond the lookup.
			for(String tmp : files){
				url = tmp;
				parser.loadMapperFile(tmp);
			}
		} catch (IOException e) {
			throw new BaseException("15501", e, new Object[] { url });
		}catch (Exception e) {
			throw new BaseException("15501", e, new Object[] { url });
		}
	}
}
