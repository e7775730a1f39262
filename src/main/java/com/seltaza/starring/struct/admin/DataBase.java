/*
 * Describes one database in a pool: name, type, a connection-mode flag, pool description and pool
 * type, a URL, active-connection limits, a current active count and an SQL expression for getting
 * a service name. There is no no-argument constructor, so callers supply name, type and flag, and
 * optionally the pool description and type. Every field is a String, int or boolean, so the
 * field-by-field objectClone gives an independent copy.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * xml: Pool-》Database信息，结构体里增加了部分信息，包括: 获取单件 datasource 属于哪个数据库池 ,数据库池描述信息
 */
public class DataBase implements Serializable,Cloneable,IResData {
	private String name;	//数据库名称
	private String dbType;	//数据库类型
	private boolean getSvrFlag;//数据库连接模式
	private String DataSrcDesc;//数据库池描述信息
	private String DataSrcType;//数据库连接池类型 dbcp、c3p0、fdbcp
	
	private String url; 	//数据库连接池url
	private int MaxActive; 	//数据库连接池最大活动连接数
	private int minActive;   	//数据库连接池最小连接数
	/**
	 * Stored as given; nothing in this class updates it when connections open or close.
	 */
	private int currentNumActive;//当前活动的连接数
	private String getSvrExpr;//获取服务名称的sql语句
		
	
	
	public String getGetSvrExpr() {
		return getSvrExpr;
	}
	public void setGetSvrExpr(String getSvrExpr) {
		this.getSvrExpr = getSvrExpr;
	}
	public int getCurrentNumActive() {
		return currentNumActive;
	}
	public void setCurrentNumActive(int currentNumActive) {
		this.currentNumActive = currentNumActive;
	}
	public DataBase(String name, String dbType, boolean getSvrFlag, String Desc, String DataSrcType)
	{
		this.name = name;
		this.dbType = dbType;
		this.getSvrFlag = getSvrFlag;
		this.DataSrcDesc = Desc;
		this.DataSrcType = DataSrcType;
	}
	/**
	 * Leaves DataSrcDesc, DataSrcType, url and getSvrExpr null and the three counts at 0 until
	 * setters fill them.
	 */
	public DataBase(String name, String dbType, boolean getSvrFlag)
	{
		this.name = name;
		this.dbType = dbType;
		this.getSvrFlag = getSvrFlag;
	}
	
	@Override
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDbType() {
		return dbType;
	}
	public void setDbType(String dbType) {
		this.dbType = dbType;
	}
	public boolean isGetSvrFlag() {
		return getSvrFlag;
	}
	public void setGetSvrFlag(boolean getSvrFlag) {
		this.getSvrFlag = getSvrFlag;
	}
	public String getDataSrcDesc() {
		return DataSrcDesc;
	}
	public void setDataSrcDesc(String dataSrcDesc) {
		DataSrcDesc = dataSrcDesc;
	}
	public String getDataSrcType() {
		return DataSrcType;
	}
	public void setDataSrcType(String dataSrcType) {
		DataSrcType = dataSrcType;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getMaxActive() {
		return MaxActive;
	}
	public void setMaxActive(int maxActive) {
		MaxActive = maxActive;
	}
	public int getMinActive() {
		return minActive;
	}
	public void setMinActive(int minActive) {
		this.minActive = minActive;
	}
	
	/**
	 * Only the three fields that every constructor requires are printed; the pool, URL and count
	 * values do not appear.
	 */
	@Override
	public void print() {
		System.out.println("----DataBase----");
		System.out.println("name:" + this.name);
		System.out.println("dbType:" + this.dbType);
		System.out.println("getSvrFlag:" + this.getSvrFlag);
	}
	@Override
	public Object objectClone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		// Returned only after CloneNotSupportedException, which Object.clone raises just for
		// classes that do not implement Cloneable.
		return null;
	}
	@Override
	public String toXML() {
		return null;
	}
}
