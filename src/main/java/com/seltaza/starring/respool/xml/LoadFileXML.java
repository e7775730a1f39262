/*
 * Base class for the XML loaders: it parses a file with a dom4j SAXReader that has external
 * entities and external DTD loading turned off, records the encoding declared in the XML header,
 * and offers readers for attributes, child text and child nodes. Those readers return trimmed text
 * passed through transCode. Subclasses fill pathfile, subAppName, resPool and sourceFile, then
 * call getPathfile, LoadXmlFile and their own parsing over doc. Because transCode reads
 * xmlEncoding, the value readers behave as intended only after a load. It also provides a map
 * lookup by upper-cased key, a duplicate-key check, an even-length decode and the reading of
 * Mapper.txt lists into the project's mapping files.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.encode.EncodeFactory;
import com.seltaza.starring.util.encode.IEncodeUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * XML加载类
 */
public class LoadFileXML implements Serializable{
	private static final long serialVersionUID = 1L;
	private SAXReader builder;
	/**
	 * Starts as "" so getPathfile rejects a loader whose path was never set.
	 */
	public String pathfile = "";  //XML路径文件
	public String encoding;
	private IEncodeUtil charSetObj;
	/**
	 * Encoding named in the XML declaration, or null when the header names none; transCode skips
	 * conversion when it is null.
	 */
	protected String xmlEncoding;
	/**
	 * Null until LoadXmlFile succeeds, and null again after clear().
	 */
	public Document doc = null;
	public String subAppName;
	protected ResPool 	resPool;
	protected ParmPool 	parmPool;
	public String sourceFile; 

	/**
	 * 获取Xml配置文件路径信息
	 * @return 去除首尾空白后的Xml配置文件路径
	 */
	public String getPathfile() {
		// A path of only spaces passes this check, trims to "" and then fails the exists test,
		// raising the same error as a missing file.
		if(pathfile == null || pathfile.equals("")) {
			throw new BaseException("10301",new Object[]{this.pathfile});
		}
		//利用字符串类的trim函数去除路径头部和尾部的空白字符，并将结果赋值给原来的变量。
		this.pathfile = this.pathfile.trim();
		File file = new File(this.pathfile);
		if(!file.exists()){
			throw new BaseException("10301",new Object[]{this.pathfile});
		}
		return pathfile;
	}
	
	/**
	 * 加载Xml配置文件，并赋值给doc
	 * @param pathfile  Xml配置文件路径信息
	 */
	public void LoadXmlFile(String pathfile) {
		// Any failure here, such as an unsupported parser feature or an unreadable or malformed
		// file, is wrapped in a BaseException carrying the path.
		try {
			builder = new SAXReader();//SAXReader允许用户通过SAX进行从上到下读取XML文档内容
			//禁止解析外部实体和外部DTD
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			File file = new File(pathfile);
			//读取xml，并将结果赋值给doc
			doc = builder.read(file);
			//获取doc的编码格式
			xmlEncoding = doc.getXMLEncoding();
			//Document类有Xml的头部描述,<?xml version="1.0" encoding="GB18030"?>
			//getXMLEncoding() 返回Xml文档中声明的编码格式，具体方法是返回<?xmlversion="1.0"encoding="*"?>
			//中的"*"字符串
			if(xmlEncoding!=null){
				// The declared name maps to a code: ISO-8859-1 to "I", UTF-8 to "U", GB2312 to
				// "B", GBK to "G", GB18030 to "GB", EBCDIC to "E", and any other name to ""; with
				// no declaration encoding keeps its previous value.
				if(xmlEncoding.equalsIgnoreCase("ISO-8859-1")) {
					 encoding="I";
				}
				else if(xmlEncoding.equalsIgnoreCase("UTF-8")) {
					 encoding="U";
				}
				else if(xmlEncoding.equalsIgnoreCase("GB2312")) {
					 encoding="B"; 
				}
				else if(xmlEncoding.equalsIgnoreCase("GBK")) {
					 encoding="G";
				}
				else if(xmlEncoding.equalsIgnoreCase("GB18030")) {
					 encoding="GB"; 
				}
				else if(xmlEncoding.equalsIgnoreCase("EBCDIC")) {
					 encoding="E";
				}
				else {
					encoding="";
				}
			}
			// Runs even when no encoding is declared, passing whatever encoding holds at that
			// point.
			charSetObj = EncodeFactory.getInstance(encoding);
		} catch (Exception e) {
			throw new BaseException("13318", e, new Object[]{pathfile});
		}
	}
	
	/**
	 * 转换编码，从xml文件得到文件节点
	 * @param list	Element
	 * @param name	文件节点名称
	 * @return value 文件节点的值
	 */
	public String getValue(Element list,String name) {
		String value = new String();
		// The named child must exist, since a missing one makes element() return null and
		// getText() throw NullPointerException.
		value = list.element(name).getText();
		value = (value == null || value.equals("")) ? "":value.trim();
		value = transCode(value,name);
		return value;
	}
	
	/**
	 * 得到xml文档的值
	 * @param list	Element
	 * @return value xml文档的值
	 */
	public String getStringValue(Element list){
		String value = new String();
		// dom4j's getStringValue joins the text of every descendant, not only this node's own
		// text.
		value = list.getStringValue();
		value = (value == null || value.equals("")) ? "":value.trim();
		value = transCode(value,list.getName());
		return value;
	}
	
	/**
	 * 转换编码，从xml的子节点得到文档的值
	 * @param list	Element
	 * @param name	xml的节点名称
	 * @return value 上一级Element子节点的值
	 */
	public String getSubNodeValue(Element list,String name) {
		String value = "";
		Element node = null;
		// The loop keeps the last matching child; with no match the result is "".
		Iterator iter = list.elementIterator(name);
		for(int j = 0;iter.hasNext();j++) {
			node = (Element)iter.next();
		}
		if(node != null)
			value = getStringValue(node);
		return value;
	}
	/**得到属性值
	 * @param list	Element
	 * @param name	属性名称
	 * @return value 属性值
	 */	
	public String getAttributeValue(Element list,String name) {
		String value = new String();
		value = list.attributeValue(name);
		// Absent and blank attributes both come back as "", so callers cannot tell them apart.
		value = (value == null || value.equals("")) ? "":value.trim();
		value = transCode(value,name);
		return value;
	}
	
	/**
	 * 从上一级Element得到名称为name的最后一个下一级Element
	 * @param list	Element
	 * @param name	子节点名称
	 * @return node 子节点，不存在时为null
	 */	
	public Element getSubNodeElement(Element list,String name) {
		Element node = null;
		// Returns the last child with the given name, or null when there is none.
		Iterator iter = list.elementIterator(name);
		for(int j = 0;iter.hasNext();j++) {
			node = (Element)iter.next();
		}
		return node;
	}
	
	/**
	 * 设置编码集 
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	/**
	 * 获取文件名
	 * @return pathfile Xml配置文件路径信息
	 */
	public String getFileName(){
		return pathfile;
	}
	
	/**
	 * 清除doc和builder数据
	 */
	public void clear() {
		doc = null;
		builder = null;
	}
	
	
	/**从map中取指定名称(转为大写)对应的值
	 * @param key 指定的名称
	 * @param map 名称与值的映射<key,value>
	 * @return 对应的值，不存在时抛出异常
	 */
	public int retValueFromSP(String attrName, String key, Map<String,Integer> map, String type){
		Integer val;
		int value = 0;
		// Map keys must be upper case: a key of "char" finds an entry stored as "CHAR", and a miss
		// throws with the path, attribute, type and key.
		key = key.toUpperCase();
		val = map.get(key);
		if(null != val){
			value = val.intValue();
		}else{
			value = -1;
			throw new BaseException("13327",new Object[] { pathfile, attrName, type, key });
		}
		return value;
	}

	/**
	 * 将参数中的字符串转成字节数组后，判断字符串的长度和字节数组的长度是否一致。
	 * 如果一致，原字符串直接返回，如果不一致，按xml声明的编码取字节后再按该编码转为字符串返回
	 * @param value 一级元素数据信息
	 * @param name	文件节点名称
	 * @return
	 */
	private String transCode(String value,String name) {
		// Whitespace-only input also becomes "".
		if(null == value || value.trim().equals("")) return "";
		//获取环境定义中的文件编码集，与xml声明的编码相同时不做转换
		String charSetName = SysDef.FILE_ENCODING;
		// No conversion is done when no encoding is declared or the platform file encoding equals
		// the declared one. The comparison ignores case.
		if(xmlEncoding == null || charSetName.equalsIgnoreCase(xmlEncoding)) return value;
		// The byte count uses the platform default charset, so "ABC" gives 3 chars and 3 bytes and
		// is returned unchanged.
		int charLength = value.toCharArray().length; //当前字符串的长度
		int byteLength = value.getBytes().length; //当前字符串转换为字节数组的长度
		//判断当前字符串长度和其转换为字节数组的长度是否相同
		if( charLength == byteLength) return value;
		try{
			// The text is re-encoded and decoded with the declared charset.
			value = new String(value.getBytes(xmlEncoding),xmlEncoding);  //将字节数组按声明的编码转码到Sring
		}catch(UnsupportedEncodingException e){
			throw new BaseException("13333",e,new Object[] { pathfile, name});
		}
		return value;
	}
	
	/**
	 * 将编码后的字符串按ISO-8859-1解码
	 * @param value  编码后的字符串，长度须为偶数
	 * @param field  名称
	 * @return  
	 */
	public String toASCII(String value,String field){
		if( StringTool.isNullOrEmpty(value) ) return "";
		String deValue = "";
		try{
			// An odd length is rejected before decoding, and gets the same error code as an
			// unsupported charset.
			if(value.length()%2 != 0){ throw new BaseException("13335",new Object[] { pathfile, field, value }); }
			deValue = StringTool.decode(value, "ISO-8859-1");
			return deValue;
		}catch(UnsupportedEncodingException e){
			throw new BaseException("13335",e,new Object[] { pathfile, field, value });
		}
	}
	
	/**
	 * 名称不能重复
	 * @param mapS
	 * @param mapD
	 */
	public void isSameName(Map mapS, Map mapD){
		String name;
		// Throws on the first key of mapD that already exists in mapS; mapS itself is not checked
		// for repeats.
		Iterator iter = mapD.keySet().iterator();
		while(iter.hasNext()) {
			name = (String)iter.next();
			if(mapS.containsKey(name)){
				throw new BaseException("13334", new Object[] { pathfile, name });
			}
		}
	}
	
	
	/**
	 * Returns quietly for an empty path. Otherwise "file:/" in the path is replaced by
	 * etcParePath, Mapper.txt is read as UTF-8, and each trimmed non-blank line adds path/line.xml
	 * to the project, so the lines "User" and "" add only path/User.xml.
	 */
	public void parseMappingList(String path,String etcParePath,Project projectStruct){
		if(StringTool.isNullOrEmpty(path))	return;
		path = StringTool.replace(path,"file:/", etcParePath);
		String filePath = path+"/Mapper.txt";
		File file = null;
		InputStreamReader read = null;
		BufferedReader  bufferedReader = null;
		try{
			String encoding="UTF-8";
			file = new File(filePath);
			if(!file.isFile() || !file.exists() ){
				throw new BaseException("10301",new Object[] { filePath });
			}
			read = new InputStreamReader(new FileInputStream(file),encoding);			
			bufferedReader = new BufferedReader(read);
			String lineTxt = null;
			while((lineTxt = bufferedReader.readLine()) != null){
				lineTxt = StringTool.trim(lineTxt);
				if( lineTxt.length() > 0 ){
					filePath = path+"/"+lineTxt+".xml";
					projectStruct.addIbatisMappingFile(filePath);
				}
			}
		}catch(BaseException e){
			throw e;
		}catch(Exception e){
			throw new BaseException("13338", e, new Object[]{ path });
		} finally {
			// Errors while closing are printed and never thrown, so they cannot hide an earlier
			// exception.
			try{
				if(read != null)
					read.close();  
			}catch(IOException e){
				e.printStackTrace();
			}
			try{
				if(bufferedReader != null)
					bufferedReader.close();
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}
	}
}
