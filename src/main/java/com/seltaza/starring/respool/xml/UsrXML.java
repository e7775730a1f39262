/*
 * Reads a user file with dom4j and fills a map of UserInfo objects, keyed by name, that the caller
 * supplies. Because the constructor keeps the caller's map reference, parsed users land directly
 * in that map, and the three resource-pool methods have nothing to copy.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.struct.res.UserInfo;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * usr.xml文件映射
 */
public class UsrXML extends LoadFileXML implements LoadXMLInterface, Serializable {
	
	/*** 序列化UID*/
	private static final long serialVersionUID = -6710798385430526307L;
	
	/*** 用户信息HashMap*/
	private ConcurrentHashMap<String, UserInfo> usrMap = new ConcurrentHashMap<String, UserInfo>();
	
	/*** usr.xml文件位置*/
	String usrPath = "";
	
	/**
	 * @param usrPath usr.xml文件位置
	 * @param usrMap 用户信息HashMap
	 */
	public UsrXML(String usrPath, ConcurrentHashMap<String, UserInfo> usrMap) {
		this.usrPath = usrPath;
		this.usrMap = usrMap;
	}

	/**
	 * 无内容
	 */
	@Override
	public void IsStratResPool() throws BaseException {}

	/**
	 * 使用dom4j打开xml文档
	 */
	@Override
	public void init() throws BaseException {
		// The constructor does not set pathfile, so it is copied from usrPath here before the
		// parent loader reads it.
		pathfile = usrPath;
		super.LoadXmlFile(super.getPathfile());
		loadData();
	}
	
	/**
	 * 用户信息主键名称,主键Name为唯一（root用户除外）
	 */
	@Override
	public void loadData() {
		Element UserTab = doc.getRootElement();
		for (Iterator<?> iter = UserTab.elementIterator(); iter.hasNext();) {
			Element userItem = (Element) iter.next();
			UserInfo user = parseUserItem(userItem);
			String name = user.getName();
			// A name already in the map throws 13323, including one that was present before
			// loading. "root" is exempt, and each later root entry replaces the earlier one.
			if (!usrMap.containsKey(name) || name.equals("root")) {
				usrMap.put(name, user);
			} else {
				throw new BaseException("13323", new Object[]{pathfile, userItem.getName(), "UserName", name});
			}
		}
	}
	
	/**
	 * 将用户信息UserInfo对象属性赋值
	 * @param userItem UserItem节点
	 * @return UserInfo
	 */
	public UserInfo parseUserItem(Element userItem) {
		UserInfo user = new UserInfo();
		String userName = getAttributeValue(userItem, "UserName");
		String userDesc = getAttributeValue(userItem, "UserDesc");
		String userType = getAttributeValue(userItem, "UserType");
		String userPwd = getAttributeValue(userItem, "UserPwd");
		String project = getAttributeValue(userItem, "Project");
		user.setUserName(userName);
		user.setUserDesc(userDesc);
		// Integer.parseInt throws NumberFormatException for a non-numeric UserType, which aborts
		// the whole load.
		user.setUserType(Integer.parseInt(userType));
		user.setUserPwd(userPwd);
		user.setProject(project);
		return user;
	}
	
	/**
	 * 无内容，没有资源池
	 */
	@Override
	public void LoadDataToResPool() throws BaseException {}
	
	/**
	 * 无内容，没有资源池
	 */
	@Override
	public void RefDataToResPool() throws BaseException {}
	
	/**
	 * 无内容，没有资源池
	 */
	@Override
	public void bakDataToResPool() throws BaseException {}
}
