/*
 * Reads an SQL definition file with dom4j and turns each child of the root element into an Sql
 * object keyed by its ID attribute. init loads the document through the parent class and then runs
 * loadData, which validates each entry while parsing it. The resulting sqlMap is later copied into
 * the resource pool's SQL map by any of the three pool methods, so init has to fill it first.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.struct.data.Sql;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * sql.xml文件映射
 */
public class SqlXML extends LoadFileXML implements LoadXMLInterface, Serializable {
	/*** 序列化UID*/
	private static final long serialVersionUID = 1L;
	
	/*** sql信息HashMap*/
	private ConcurrentHashMap<String, Sql> sqlMap = new ConcurrentHashMap<String, Sql>();

	/**
	 * @param pathFile 配置文件所在位置
	 * @param resPool 资源池
	 */
	public SqlXML(String pathFile, ResPool resPool) {
		super.pathfile = pathFile;
		super.resPool = resPool;
	}
	
	/**
	 * @param pathFile 配置文件所在位置
	 * @param resPool 资源池
	 * @param sourceFile 来源文件
	 */
	public SqlXML(String pathFile, ResPool resPool, String sourceFile) {
		super.pathfile = pathFile;
		super.resPool = resPool;
		super.sourceFile = sourceFile;
	}
	
	/**
	 * 无内容
	 */
	@Override
	public void IsStratResPool() throws BaseException{}

	/**
	 * 使用dom4j解析xml文档
	 */
	@Override
	public void init() throws BaseException {
		 super.LoadXmlFile(super.getPathfile());
		 loadData();
	}
	
	/**
	 * sql信息主键id为唯一
	 */
	@Override
	public void loadData() {
		Element sqlTab = doc.getRootElement();											//获取根节点
		for (Iterator<?> iter = sqlTab.elementIterator(); iter.hasNext();) {
			Element sqlElement = (Element) iter.next();									//遍历根节点下的子节点
			Sql sql = parseSqlItem(sqlElement);											//向sql类中set属性
			String id = sql.getId();
			// IDs must be unique within one file; a repeat throws error 13323 and stops the loop,
			// and entries added before it stay in sqlMap.
			if (sqlMap.containsKey(id)) {
				throw new BaseException("13323", new Object[]{pathfile, sqlTab.getName(), "Name", id});
			}
			sql.setSourceFile(sourceFile);
			sqlMap.put(id, sql);
		}
	}
	
	/**
	 * 向sql类中set属性
	 * @param node sql节点
	 * @return sql对象
	 */
	private Sql parseSqlItem(Element node) {
		Sql sql = new Sql();
		sql.setId(getAttributeValue(node, "ID"));										//获取ID属性值并set
		String str = getAttributeValue(node, "Type");									//type需要检查类型是否合法且转为INT
		// An unrecognised Type string throws 13339, so a missing mapping is never stored.
		if (!Sql.TYPE_MAP.containsKey(str)) {
			throw new BaseException("13339", new Object[]{pathfile, "Type", str});
		}
		sql.setType(Sql.TYPE_MAP.get(str));
		sql.setInParm(getAttributeValue(node, "InParm"));
		sql.setOutParm(getAttributeValue(node, "OutParm"));
		
		str = getAttributeValue(node, "Page");
		// The comparison ignores case: "yes" or "Yes" give true, and any other value gives false.
		sql.setPage(str.toUpperCase().equals("YES"));
		str = getAttributeValue(node, "TabType");
		// 1:表 2:视图 3:存储过程，未知类型按表处理
		if (str.toUpperCase().equals("TAB")) {
			sql.setTabType(1);
		} else if (str.toUpperCase().equals("VIEW")) {
			sql.setTabType(2);
		} else if (str.toUpperCase().equals("POC")) {
			sql.setTabType(3);
		} else {
			sql.setTabType(1);
		}
		sql.setTabName(getAttributeValue(node, "TabName"));
		sql.setSqlExpr(getSubNodeValue(node, "SQLExpr"));
		return sql;
	}
	
	/**
	 * 加入资源池
	 */
	@Override
	public void LoadDataToResPool() throws BaseException {
		// putAll overwrites pool entries that share an ID with this file, and an empty map leaves
		// the pool untouched. The refresh and backup variants below behave the same way.
		if (sqlMap.size() > 0) {
			resPool.getSqlHashMap().putAll(sqlMap);
		}
	}
	
	/**
	 * 加入资源池
	 */
	@Override
	public void RefDataToResPool() throws BaseException {
		if (sqlMap.size() > 0) {
			resPool.getSqlHashMap().putAll(sqlMap);
		}
	}

	/**
	 * 加入资源池
	 */
	@Override
	public void bakDataToResPool() throws BaseException {
		if (sqlMap.size() > 0) {
			resPool.getSqlHashMap().putAll(sqlMap);
		}
	}
}
