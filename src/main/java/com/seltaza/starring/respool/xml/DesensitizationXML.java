/*
 * Reads Desensitization elements from an XML document into a name-keyed map of Desensitization
 * objects and merges them into the resource pool's shared desensitization map. The document comes
 * either from pathfile through init or from the classpath resource /Desensitization.xml through
 * initPlatDataElement, and both paths end in loadData. LoadDataToResPool, RefDataToResPool and
 * bakDataToResPool each do the same putAll. Pool entries with a matching name are therefore
 * overwritten, and all others are kept.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.desensitization.Desensitization;

import java.io.InputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * 
 * 脱敏配置加载类
 *
 */
public class DesensitizationXML extends LoadFileXML implements LoadXMLInterface, Serializable {

	/**
	 * 序列化
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Keyed by the Name attribute; a repeated name within one load is rejected by loadData.
	 */
	private ConcurrentHashMap<String, Desensitization> desensitizationHashMap = new ConcurrentHashMap<String, Desensitization>();

	public DesensitizationXML(String fileName, String subAppNameNew, ResPool resPool) {
		super();
		this.pathfile = fileName;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
	}

	public DesensitizationXML(String fileName, String subAppNameNew, ResPool resPool, String sourceFile) {
		super();
		this.pathfile = fileName;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
		this.sourceFile = sourceFile;
	}

	/**
	 * 加载数据Xml文件
	 */
	@Override
	public void loadData() {

		Element list = doc.getRootElement();

		@SuppressWarnings("unchecked")
		Iterator<Element> iter = list.elementIterator("Desensitization");

		while (iter.hasNext()) {

			Element node = iter.next();

			if (null == node) {
				break;
			}

			String desensitizationName = this.getAttributeValue(node, "Name");
			String key = desensitizationName;

			// The object is built before the duplicate check, so a bad StartPos or EndPos is
			// reported ahead of a duplicate name.
			Desensitization desensitization = getDesensitization(node);

			// A repeated Name stops loading with error 13323, which carries the file, element
			// name, attribute and value. Entries put before it stay in the map.
			if (this.desensitizationHashMap.containsKey(key)) {
				throw new BaseException("13323", new Object[] { this.pathfile, node.getName(), "Name",
						desensitizationName });
			}
			
			desensitization.setSourceFile(sourceFile);
			this.desensitizationHashMap.put(key, desensitization);

		}
	}

	private Desensitization getDesensitization(Element list) {

		String name = null, desc = null, type = null, startPos = null, endPos = null, replaceChar = null, nodeClassName = null, nodeClassDesc = null;
		String rePlaceExpr = null;
		// 实例化一个Desensitization对象
		Desensitization desensitization = new Desensitization();

		name = this.getAttributeValue(list, "Name");
		desc = this.getAttributeValue(list, "Desc");
		type = this.getAttributeValue(list, "Type");
		startPos=this.getAttributeValue(list, "StartPos");
		endPos=this.getAttributeValue(list, "EndPos");
		replaceChar=this.getAttributeValue(list, "ReplaceChar");
		
		nodeClassName=this.getAttributeValue(list, "NodeClassName");
		nodeClassDesc=this.getAttributeValue(list, "NodeClassDesc");

		// RePlaceExpr is the trimmed text of a child element, not an attribute; dom4j returns null
		// when that child is absent.
		rePlaceExpr = list.elementTextTrim("RePlaceExpr");

		// 向Desensitization实例化对象装值
		desensitization.setName(name);
		desensitization.setDesc(desc);
		desensitization.setType(type);
		// Integer.parseInt turns "3" into 3 but throws NumberFormatException for a missing or
		// non-numeric value, which ends loadData.
		desensitization.setStartPos(Integer.parseInt(startPos));
		desensitization.setEndPos(Integer.parseInt(endPos));
		desensitization.setReplaceChar(replaceChar);
		desensitization.setNodeClassName(nodeClassName);
		desensitization.setNodeClassDesc(nodeClassDesc);

		desensitization.setReplaceExpr(rePlaceExpr);

		return desensitization;
	}

	/**
	 * 停止资源池判断
	 */
	@Override
	public void IsStratResPool() throws BaseException {
		// 不启动资源池不需要
	}

	/**
	 * 脱敏配置初始化
	 */
	@Override
	public void init() throws BaseException {
		LoadXmlFile(this.getPathfile());
		loadData();
	}

	/**
	 * 从类路径加载平台脱敏配置文件
	 * 
	 * @throws BaseException
	 */
	public void initPlatDataElement() throws BaseException {

		// The stream is closed by try-with-resources. Any failure, including a parse error, is
		// wrapped as error 13318 with pathfile as its argument.
		try (InputStream is = getClass().getResourceAsStream("/Desensitization.xml")) {

			SAXReader reader = new SAXReader();
			// 禁止解析外部实体
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			// doc and xmlEncoding are set here directly instead of through LoadXmlFile, so the
			// loadData call below reads this classpath resource.
			doc = reader.read(is);
			xmlEncoding = doc.getXMLEncoding();

		} catch (Exception e) {

			throw new BaseException("13318", e, new Object[] { this.pathfile });

		}

		loadData();// 读取脱敏配置文件内容

	}

	/**
	 * 加载xml到资源池
	 */
	@Override
	public void LoadDataToResPool() throws BaseException {
		// An empty map leaves the pool unchanged.
		if (this.desensitizationHashMap.size() > 0) {

			this.resPool.getDesensitizationHashMap().putAll(this.desensitizationHashMap);
		}
	}

	/**
	 * 刷新数据到资源池
	 */
	@Override
	public void RefDataToResPool() throws BaseException {
		if (this.desensitizationHashMap.size() > 0) {

			this.resPool.getDesensitizationHashMap().putAll(this.desensitizationHashMap);
		}
	}

	/**
	 * Performs the same merge as LoadDataToResPool and RefDataToResPool.
	 */
	@Override
	public void bakDataToResPool() throws BaseException {
		if (this.desensitizationHashMap.size() > 0) {

			this.resPool.getDesensitizationHashMap().putAll(this.desensitizationHashMap);
		}
		
	}

}
