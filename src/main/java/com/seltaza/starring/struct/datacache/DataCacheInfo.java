/*
 * Carries the running state of one data cache as shown on the console. It is a plain bean with no
 * logic, and its counters and times are kept as strings, ready for display as they are.
 */
package com.seltaza.starring.struct.datacache;

import java.io.Serializable;

/**
 * 控制台展示的数据缓存运行信息。
 */
public class DataCacheInfo implements Serializable {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 缓存名称
	 */
	private String name;
	/**
	 * 数据源别名
	 */
	private String dsAlias;
	/**
	 * SQL 名称
	 */
	private String sqlName;
	/**
	 * 表名
	 */
	private String tabName;
	/**
	 * 更新间隔
	 */
	private String time;
	/**
	 * 最近执行时间
	 */
	private String lastTime;
	/**
	 * 完成次数
	 */
	private String finishCount;
	/**
	 * 是否取消
	 */
	private Boolean cencle;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDsAlias() {
		return dsAlias;
	}

	public void setDsAlias(String dsAlias) {
		this.dsAlias = dsAlias;
	}

	public String getSqlName() {
		return sqlName;
	}

	public void setSqlName(String sqlName) {
		this.sqlName = sqlName;
	}

	public String getTabName() {
		return tabName;
	}

	public void setTabName(String tabName) {
		this.tabName = tabName;
	}

	/**
	 * The update interval is held as text, and no unit is fixed in this class.
	 */
	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getLastTime() {
		return lastTime;
	}

	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}

	/**
	 * finishCount is text, so a caller that needs a number must parse it.
	 */
	public String getFinishCount() {
		return finishCount;
	}

	public void setFinishCount(String finishCount) {
		this.finishCount = finishCount;
	}

	/**
	 * cencle is a Boolean, so it stays null until set, where a boolean would start as false.
	 */
	public Boolean getCencle() {
		return cencle;
	}

	public void setCencle(Boolean cencle) {
		this.cencle = cencle;
	}

}
