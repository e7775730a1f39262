package com.seltaza.starring.data.redis;

import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 生成 redis 分片信息 bean（&lt;db&gt;JedisShardInfo）的 Spring 配置文本。
 * 
 * 微服务框架模式下 redis 地址由服务取得，生成的文本经 LoadSpringFile.loadSpringFileString
 * 加载，替换数据源文件中同名 bean 的定义。
 */
public class JedisShardInfoFile {

	/**
	 * 生成 bean &lt;dbName&gt;JedisShardInfo 的 Spring 配置文本。
	 * 
	 * @param dbName
	 *            数据库名称
	 * @param host
	 *            redis 主机
	 * @param port
	 *            redis 端口
	 * @return Spring 配置文本
	 */
	public String getFileString(String dbName, String host, String port) {
		Document document = DocumentHelper.createDocument();
		Element beans = document.addElement("beans", "http://www.springframework.org/schema/beans");
		beans.addNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");
		beans.addAttribute("xsi:schemaLocation",
				"http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd");

		Element bean = beans.addElement("bean");
		bean.addAttribute("id", dbName + "JedisShardInfo");
		bean.addAttribute("class", "redis.clients.jedis.JedisShardInfo");
		Element hostArg = bean.addElement("constructor-arg");
		hostArg.addAttribute("index", "0");
		hostArg.addAttribute("type", "java.lang.String");
		hostArg.addAttribute("value", host);
		Element portArg = bean.addElement("constructor-arg");
		portArg.addAttribute("index", "1");
		portArg.addAttribute("type", "int");
		portArg.addAttribute("value", port);

		try {
			StringWriter writer = new StringWriter();
			XMLWriter xmlwriter = new XMLWriter(writer, OutputFormat.createPrettyPrint());
			xmlwriter.write(document);
			xmlwriter.close();
			return writer.toString();
		} catch (java.io.IOException e) {
			// StringWriter 不会产生 IO 错误
			throw new IllegalStateException(e);
		}
	}
}
