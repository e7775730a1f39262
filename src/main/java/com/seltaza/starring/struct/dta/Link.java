/*
 * Describes one link on top of LinkParam's settings. It holds the link name, description, type,
 * return type and return link, work mode, sr mode, login service, matched link and a connection
 * count. It serves as a named resource whose name is the link name. Clones copy every field,
 * inherited ones included.
 */
package com.seltaza.starring.struct.dta;

import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.admin.LinkParam;

import java.io.Serializable;

public class Link extends LinkParam  implements Serializable,Cloneable,IResData{
	private static final long serialVersionUID = 1L;
	/**
	* 连接名称。
	*/
	private String name;

	/**
	* 描述：备注信息。
	*/
	private String desc;
	/**
	* 链接的类型。
	*/
	private Integer type;
	/**
	* 返回类型。
	*/
	private Integer returnType;
	/**
	* 链接的工作模式。
	*/
	private Integer workMode;
	/**
	* 返回连接名。
	*/
	private String returnLink;

	/**
	 * Boxed like type, returnType and workMode, so it stays null until set; unboxing it while null
	 * throws NullPointerException.
	 */
	private Integer srMode;

	/**
	* 链路登录服务名
	*/
	private String loginSvc;
	
	/** 匹配通道 */
	private String matchLink;
	
	/**记录当前连接数**/
	private int currConnNum;
	
	/**
	 * 获取连接名称
	 *
	 */
	@Override
	public String getName(){
		// Reads this class's own name field, the one setName writes.
		return name;
	}
	
	@Override
	public void print(){
		System.out.println("----ErrTab:"+this.getName()+"----");
	}
	
	/**
	 * 对象克隆
	 * 
	 */
	@Override
	public Object objectClone(){
		Link errTabClone = null;
		try {
			// Object.clone copies every field, the LinkParam ones too, one by one; nothing is
			// deep-copied.
			errTabClone = (Link)super.clone();
		}catch (CloneNotSupportedException e) {
		    e.printStackTrace();
		}
		return errTabClone;
	}
	
	@Override
   public String	getDesc() {
		return desc;
	}
	@Override
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public Integer getWorkMode() {
		return workMode;
	}
	public void setWorkMode(Integer workMode) {
		this.workMode = workMode;
	}
	public String getReturnLink() {
		return returnLink;
	}
	public void setReturnLink(String returnLink) {
		this.returnLink = returnLink;
	}
	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	/**
	 * Overrides the inherited setter, so the name lands in this class's own field that getName
	 * reads.
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}
	public String getLoginSvc() {
		return loginSvc;
	}
	public void setLoginSvc(String loginSvc) {
		this.loginSvc = loginSvc;
	}
	public Integer getSrMode() {
		return srMode;
	}
	public void setSrMode(Integer srMode) {
		this.srMode = srMode;
	}
	public Integer getType() {
		return type;
	}
	public void setType(Integer type) {
		this.type = type;
	}
	public Integer getReturnType() {
		return returnType;
	}
	public void setReturnType(Integer returnType) {
		this.returnType = returnType;
	}
	public String getMatchLink() {
		return matchLink;
	}
	public void setMatchLink(String matchLink) {
		this.matchLink = matchLink;
	}
	public int getCurrConnNum() {
		return currConnNum;
	}
	public void setCurrConnNum(int currConnNum) {
		// A plain int with no locking; this class never changes it itself.
		this.currConnNum = currConnNum;
	}
}
