package com.seltaza.starring.struct.app;

import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DTA;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 该类代表Starring中应用数据
 *
 */
public class App implements Serializable, Cloneable, IResData {

	/**
	 * 版本ID：1 
	 */
	private static final long serialVersionUID = 1L; // 版本ID

	private String name; // 应用标识

	private String desc; // 应用描述
	
	private String svcPreProc; //服务程序前处理.
	
	private String svcSuccProc; //服务程序成功后处理.
	
	private String svcLostProc; //服务程序失败后处理.
	
	private String svcTermEnd;  //服务程序终止处理
	
	/**
	 * Holds any object type; entries are only ever appended through setSvrPartList, never removed
	 * here.
	 */
	private ArrayList<Object> svrPartList;	//微服务信息
	
	private ConcurrentHashMap<String,String> fileMap; //File标签列表

	private ConcurrentHashMap<String,DTA> dtaMap; // DTA功能节点名,DTA节点对象

	private ConcurrentHashMap<String,ALA> alaMap; // ALA活动名,ALA活动对象
	

	
	/**
	 * 构造函数:
	 */
	public App() {
		super();
		// All four collections are created up front, so the add methods and setSvrPartList work on
		// a new App without null checks.
		svrPartList = new ArrayList<Object>();
		fileMap = new ConcurrentHashMap<String,String>();
		dtaMap = new ConcurrentHashMap<String,DTA>();
		alaMap = new ConcurrentHashMap<String,ALA>();
	}

	/**
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * @param desc
	 *            the desc to set
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}


	/**
	 * @return the svrPartList
	 */
	public ArrayList<Object> getSvrPartList() {
		return svrPartList;
	}

	/**
	 * @param svrPart the svrPart to add
	 */
	public void setSvrPartList(Object svrPart) {
		// Despite the setter name, this appends one element rather than replacing the list;
		// calling it twice with the same object stores it twice.
		this.svrPartList.add(svrPart);
	}

	/**
	 * @return the svcPreProc
	 */
	public String getSvcPreProc() {
		return svcPreProc;
	}

	/**
	 * @param svcPreProc
	 *            the svcPreProc to set
	 */
	public void setSvcPreProc(String svcPreProc) {
		this.svcPreProc = svcPreProc;
	}

	/**
	 * @return the svcSuccProc
	 */
	public String getSvcSuccProc() {
		return svcSuccProc;
	}

	/**
	 * @param svcSuccProc
	 *            the svcSuccProc to set
	 */
	public void setSvcSuccProc(String svcSuccProc) {
		this.svcSuccProc = svcSuccProc;
	}

	/**
	 * @return the svcLostProc
	 */
	public String getSvcLostProc() {
		return svcLostProc;
	}

	/**
	 * @param svcLostProc
	 *            the svcLostProc to set
	 */
	public void setSvcLostProc(String svcLostProc) {
		this.svcLostProc = svcLostProc;
	}


	/**
	 * @return the svcTermEnd
	 */
	public String getSvcTermEnd() {
		return svcTermEnd;
	}

	/**
	 * @param svcTermEnd
	 *            the svcTermEnd to set
	 */
	public void setSvcTermEnd(String svcTermEnd) {
		this.svcTermEnd = svcTermEnd;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void print() {
	}

	@Override
	public String toXML() {
		return null;
	}

	@Override
	public Object objectClone() {
		return null;
	}

	/**
	 * @return ConcurrentHashMap<String seqNo,String context> fileMap
	 */
	public ConcurrentHashMap<String, String> getFileMap() {
		// Returns the live map rather than a copy, so changes made by the caller show up in this
		// App.
		return fileMap;
	}

	/**
	 * @param fileMap the fileMap to set
	 */
	public void setFileMap(ConcurrentHashMap<String, String> fileMap) {
		// Replaces the map reference outright; passing null makes later addFile calls throw
		// NullPointerException.
		this.fileMap = fileMap;
	}

	/**
	 * 添加文件，空值不添加
	 * 
	 * @param name
	 *            the name to add
	 * @param value
	 *            the value to add
	 */
	public void addFile(String name, String value) {
		// Null and empty values are dropped silently, but a whitespace-only value is still stored.
		// A null name with a non-empty value throws, because ConcurrentHashMap rejects null keys.
		if (value != null && !value.equals("")) {
			this.fileMap.put(name, value);
		}
	}

	/**
	 * @return the dtaMap
	 */
	public ConcurrentHashMap<String,DTA> getDtaMap() {
		return dtaMap;
	}

	/**
	 * @param dtaMap the dtaMap to set
	 */
	public void setDtaMap(ConcurrentHashMap<String,DTA> dtaMap) {
		this.dtaMap = dtaMap;
	}

	/**
	 * @param name DTA name to add
	 * @param dta DTA object to add
	 */
	public void addDta(String name, DTA dta) {
		// A repeated name replaces the earlier DTA. A null name or null dta throws
		// NullPointerException, because ConcurrentHashMap rejects nulls.
		this.dtaMap.put(name, dta);
	}

	/**
	 * @return the alaMap
	 */
	public ConcurrentHashMap<String,ALA> getAlaMap() {
		return alaMap;
	}

	/**
	 * @param alaMap the alaMap to set
	 */
	public void setAlaMap(ConcurrentHashMap<String,ALA> alaMap) {
		this.alaMap = alaMap;
	}

	/**
	 * @param name ALA activity name
	 * @param ala ALA object to add
	 */
	public void addAla(String name, ALA ala) {
		// A repeated activity name replaces the earlier ALA. A null name or null ala throws
		// NullPointerException.
		this.alaMap.put(name, ala);
	}

}
