/*
 * Holds one platform user: name, description, type and state codes, password, creation and
 * last-login dates, group and project. getName returns userName, print writes every field to
 * standard output, and objectClone makes an independent field copy.
 */
package com.seltaza.starring.struct.res;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 平台用户信息。
 */
public class UserInfo implements Serializable,Cloneable,IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 用户名
	 */
	private String userName;
	/**
	 * 用户描述
	 */
	private String userDesc;
	/**
	 * 用户类型
	 */
	private int userType;
	/**
	 * 密码
	 */
	private String userPwd;
	/**
	 * 用户状态
	 */
	private int userState;
	/**
	 * 创建日期
	 */
	private String crtDate;
	/**
	 * 最近登录
	 */
	private String lstLogin;
	/**
	 * 组名
	 */
	private String grpName;
	/**
	 * 所属工程
	 */
	private String project;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserDesc() {
		return userDesc;
	}

	public void setUserDesc(String userDesc) {
		this.userDesc = userDesc;
	}

	/**
	 * userType and userState are raw ints, and no codes are defined or checked in this class.
	 */
	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getUserPwd() {
		return userPwd;
	}

	public void setUserPwd(String userPwd) {
		this.userPwd = userPwd;
	}

	public int getUserState() {
		return userState;
	}

	public void setUserState(int userState) {
		this.userState = userState;
	}

	/**
	 * Dates are held as text in whatever form the caller sets, and nothing here parses them.
	 */
	public String getCrtDate() {
		return crtDate;
	}

	public void setCrtDate(String crtDate) {
		this.crtDate = crtDate;
	}

	public String getLstLogin() {
		return lstLogin;
	}

	public void setLstLogin(String lstLogin) {
		this.lstLogin = lstLogin;
	}

	public String getGrpName() {
		return grpName;
	}

	public void setGrpName(String grpName) {
		this.grpName = grpName;
	}

	public String getProject() {
		return project;
	}

	public void setProject(String project) {
		this.project = project;
	}

	/**
	 * The user name is the resource name, so it is what identifies the user through IResData.
	 */
	@Override
	public String getName() {
		return userName;
	}

	@Override
	public void print() {
		System.out.println("----UserInfo:" + getName() + "----");
		System.out.println("UserName:" + userName);
		System.out.println("UserDesc:" + userDesc);
		System.out.println("UserType:" + userType);
		System.out.println("UserPwd:" + userPwd);
		System.out.println("UserState:" + userState);
		System.out.println("CrtDate:" + crtDate);
		System.out.println("LstLogin:" + lstLogin);
		System.out.println("GrpName:" + grpName);
		System.out.println("Project:" + project);
	}

	@Override
	public Object objectClone() {
		// Object.clone copies all fields. They are strings and ints, so nothing mutable is shared.
		UserInfo clone = null;
		try {
			clone = (UserInfo) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return clone;
	}

	/**
	 * No XML form is built, and null is returned.
	 */
	@Override
	public String toXML() {
		return null;
	}

}
