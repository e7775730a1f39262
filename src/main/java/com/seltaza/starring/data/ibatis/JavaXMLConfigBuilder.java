/*
 * Extends MyBatis's XMLConfigBuilder so mapper XML can be parsed into the builder's configuration
 * after construction, from either a DOM document or a location string. Both routes end in
 * loadMapper. loadMapper parses the stream with XMLMapperBuilder against the shared configuration
 * and its SQL fragments, and always closes the stream.
 */
package com.seltaza.starring.data.ibatis;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.ibatis.builder.xml.XMLConfigBuilder;
import org.apache.ibatis.builder.xml.XMLMapperBuilder;
import org.apache.ibatis.io.Resources;
import org.w3c.dom.Document;

/**
 * 
 * <pre>
 * 
 * 说明：MyBatis 配置解析器，在 parse() 得到 Configuration 之后，
 *       仍可在运行时向同一个 Configuration 追加映射文件(mapper XML)
 *
 * 结构：loadMapperFile(Document) 追加内存中构造的映射文档；
 *       loadMapperFile(String) 追加文件(路径、URL 或 classpath 资源)。
 *       同一资源只装载一次(由 Configuration.isResourceLoaded 判断)。
 * </pre>
 */
public class JavaXMLConfigBuilder extends XMLConfigBuilder {

	/**
	 * These are the mapper DTD identifiers written into the DOCTYPE of a serialised document.
	 */
	private static final String MAPPER_DOCTYPE_PUBLIC = "-//mybatis.org//DTD Mapper 3.0//EN";
	private static final String MAPPER_DOCTYPE_SYSTEM = "http://mybatis.org/dtd/mybatis-3-mapper.dtd";

	public JavaXMLConfigBuilder(Reader reader, String environment, Properties props) {
		super(reader, environment, props);
	}

	/**
	 * 追加内存中的映射文档，资源名取根元素的 namespace
	 * @param document 根元素为 mapper 的文档
	 * @throws IOException
	 */
	public void loadMapperFile(Document document) throws IOException {
		// The namespace becomes part of the resource name; for example, namespace a.b gives
		// "document:a.b".
		String namespace = document.getDocumentElement().getAttribute("namespace");
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			// 映射文件需带 DOCTYPE，MyBatis 按 DTD 校验
			tf.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, MAPPER_DOCTYPE_PUBLIC);
			tf.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, MAPPER_DOCTYPE_SYSTEM);
			tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			tf.transform(new DOMSource(document), new StreamResult(baos));
		} catch (TransformerException e) {
			// Serialisation errors are rethrown as IOException that names the namespace, so
			// callers deal with a single exception type.
			throw new IOException("mapper document " + namespace + ": " + e.getMessage(), e);
		}
		loadMapper(new ByteArrayInputStream(baos.toByteArray()), "document:" + namespace);
	}

	/**
	 * 追加映射文件
	 * @param url 文件路径、URL(file:/、http:// 等) 或 classpath 资源名
	 * @throws IOException
	 */
	public void loadMapperFile(String url) throws IOException {
		// The loaded-resource check compares the exact string, so two different spellings of one
		// file count as two resources.
		if (configuration.isResourceLoaded(url)) {
			return;
		}
		InputStream in;
		File file = new File(url);
		// An existing regular file is used first. Otherwise a ":/" after the first character marks
		// a URL, and anything else is looked up on the classpath; for example, "mapper/User.xml"
		// is read as a classpath resource.
		if (file.isFile()) {
			in = new FileInputStream(file);
		} else if (url.indexOf(":/") > 0) {
			in = Resources.getUrlAsStream(url);
		} else {
			in = Resources.getResourceAsStream(url);
		}
		loadMapper(in, url);
	}

	private void loadMapper(InputStream in, String resource) throws IOException {
		try {
			// The builder's own configuration and its SQL fragment map are passed in, so the
			// parsed statements and fragments land in the same Configuration object.
			XMLMapperBuilder mapperParser = new XMLMapperBuilder(in, configuration, resource,
					configuration.getSqlFragments());
			mapperParser.parse();
		} finally {
			in.close();
		}
	}
}
