/*
 * Extends Part with the Strings dsAlias, dbDomain, inElement, outElement, startIndex,
 * startRecordNum, selectMaxNum, SqlName and recordElement, and the booleans page, isTransSelf,
 * isBatch and isJDBC, each behind a getter and setter. Nothing is parsed or checked, so
 * startIndex, startRecordNum and selectMaxNum stay Strings and any number in them must be
 * converted by whoever reads them.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class DataBasePart extends Part implements Serializable,Cloneable,IResData{

	private static final long serialVersionUID = 1L;
	private String dsAlias;
	private String dbDomain;
	private String inElement;
	private String outElement;
	private String startIndex;
	private String startRecordNum;
	private String selectMaxNum;
	private String SqlName;
	private String recordElement;
	private boolean page;
	/**
	 * Boolean bean accessors drop the is prefix from the property, so this field is read by
	 * isTransSelf and written by setTransSelf; isBatch and isJDBC follow the same pattern.
	 */
	private boolean isTransSelf;
	public boolean isTransSelf() {
		return isTransSelf;
	}
	public void setTransSelf(boolean isTransSelf) {
		this.isTransSelf = isTransSelf;
	}
	public boolean isPage() {
		return page;
	}
	public void setPage(boolean page) {
		this.page = page;
	}
	public String getDsAlias() {
		return dsAlias;
	}
	public void setDsAlias(String dsAlias) {
		this.dsAlias = dsAlias;
	}
	public String getInElement() {
		return inElement;
	}
	public void setInElement(String inElement) {
		this.inElement = inElement;
	}
	public String getOutElement() {
		return outElement;
	}
	public void setOutElement(String outElement) {
		this.outElement = outElement;
	}
	public String getStartIndex() {
		return startIndex;
	}
	public void setStartIndex(String startIndex) {
		this.startIndex = startIndex;
	}
	public String getStartRecordNum() {
		return startRecordNum;
	}
	public void setStartRecordNum(String startRecordNum) {
		this.startRecordNum = startRecordNum;
	}
	public String getSelectMaxNum() {
		return selectMaxNum;
	}
	public void setSelectMaxNum(String selectMaxNum) {
		this.selectMaxNum = selectMaxNum;
	}
	public String getSqlName() {
		return SqlName;
	}
	public void setSqlName(String sqlName) {
		// No this is needed because the field is SqlName with a capital S while the parameter is
		// sqlName, so the names do not clash.
		SqlName = sqlName;
	}
	public String getRecordElement() {
		return recordElement;
	}
	public void setRecordElement(String recordElement) {
		this.recordElement = recordElement;
	}
	public void print() {

	}
	public Object objectClone() {
		return null;
	}
	
	/**
	 * @return the dbDomain
	 */
	public String getDbDomain() {
		return dbDomain;
	}
	/**
	 * @param dbDomain the dbDomain to set
	 */
	public void setDbDomain(String dbDomain) {
		this.dbDomain = dbDomain;
	}
	public boolean isBatch() {
		return isBatch;
	}
	public void setBatch(boolean isBatch) {
		this.isBatch = isBatch;
	}
	public boolean isJDBC() {
		return isJDBC;
	}
	public void setJDBC(boolean isJDBC) {
		this.isJDBC = isJDBC;
	}
	/**
	 * Declared after the methods that use them; field order does not matter in Java, and both
	 * start false until set.
	 */
	private boolean isBatch;
	private boolean isJDBC;
	public String toXML() {
		return null;
	}

}
