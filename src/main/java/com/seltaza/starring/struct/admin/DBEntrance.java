/*
 * Holds one database entrance of a route: a description, a match expression and a data-source
 * name. getName returns the match expression, so the print header and any caller that looks these
 * objects up by name see that value. DBRoute keeps a list of these and clones each one when it
 * copies itself.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * xml->LocalNode: DBSvrPgk->SvcName(DB文件名称)
 * 				                     则name: SvcName   Desc: Desc  DataSource: DataSource
 */
public class DBEntrance implements Serializable,Cloneable,IResData {
	private static final long serialVersionUID = 1L;
	
	private String desc;
	private String matchExpr;
	private String dataSource;
	
	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public String getMatchExpr() {
		return matchExpr;
	}
	public void setMatchExpr(String matchExpr) {
		this.matchExpr = matchExpr;
	}
	public String getDataSource() {
		return dataSource;
	}
	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
	
	@Override
	public String getName() {
		return matchExpr;
	}
	@Override
	public void print() {
		System.out.println("----DBEntrance:" + getName() + "----");
		System.out.println("Desc:" + this.desc);
		System.out.println("matchExpr:" + this.matchExpr);
		System.out.println("dataSource:" + this.dataSource);
	}
	@Override
	public Object objectClone() {
		// All three fields are Strings, so the field-by-field clone gives an independent copy.
		DBEntrance object = null;
		try {
			object = (DBEntrance) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return object;
	}
	@Override
	public String toXML() {
		return null;
	}
}
