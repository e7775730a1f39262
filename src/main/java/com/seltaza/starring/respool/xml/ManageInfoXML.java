/*
 * Reads a login-management XML file into a key string, a map of user records keyed by UserName,
 * and a map of address records keyed by AddrName. It then merges these into the ManageInfo given
 * to the constructor. init reads the file named by pathfile and calls loadData, which fills this
 * instance's own maps. LoadDataToResPool or bakDataToResPool then copies the key into the
 * ManageInfo and adds the map entries to its maps. A UserName or AddrName that appears twice stops
 * the load with BaseException 13323.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.res.AddrInfo;
import com.seltaza.starring.struct.res.ManageInfo;
import com.seltaza.starring.struct.res.UserInfo;

import java.io.Serializable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

/**
 * 登陆管理文件装载
 *
 */
public class ManageInfoXML extends LoadFileXML implements LoadXMLInterface,
		Serializable {
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Text of the root's Key element; it stays null until loadData runs.
	 */
	private String key;
	private ConcurrentHashMap<String, UserInfo> userInfoHashMap = new ConcurrentHashMap<String, UserInfo>();
	private ConcurrentHashMap<String, AddrInfo> addrInfoHashMap = new ConcurrentHashMap<String, AddrInfo>();
	private ManageInfo manageInfo;

	/**
	 * filename becomes the pathfile read by init, and mi is the target that the ...ToResPool
	 * methods fill.
	 */
	public ManageInfoXML(String filename, ManageInfo mi) {
		this.pathfile = filename;
		this.manageInfo = mi;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the userInfoHashMap
	 */
	public ConcurrentHashMap<String, UserInfo> getUserInfoHashMap() {
		return userInfoHashMap;
	}

	/**
	 * @param userInfoHashMap
	 *            the userInfoHashMap to set
	 */
	public void setUserInfoHashMap(
			ConcurrentHashMap<String, UserInfo> userInfoHashMap) {
		this.userInfoHashMap = userInfoHashMap;
	}

	/**
	 * @return the addrInfoHashMap
	 */
	public ConcurrentHashMap<String, AddrInfo> getAddrInfoHashMap() {
		return addrInfoHashMap;
	}

	/**
	 * @param addrInfoHashMap
	 *            the addrInfoHashMap to set
	 */
	public void setAddrInfoHashMap(
			ConcurrentHashMap<String, AddrInfo> addrInfoHashMap) {
		this.addrInfoHashMap = addrInfoHashMap;
	}

	/**
	 * @see com.seltaza.starring.respool.xml.LoadFileXML#loadData()
	 */
	@Override
	public void loadData() {
		Element root = doc.getRootElement();

		// Key is taken from a child of the root; the UserInfoTab and AddrInfoTab elements are then
		// passed to their own parsers.
		Element keyNode = this.getSubNodeElement(root, "Key");
		this.key = this.getStringValue(keyNode);

		this.getUserInfoTabData(root.element("UserInfoTab"));
		this.getAddrInfoTabDate(root.element("AddrInfoTab"));
	}

	/**
	 * 获得管理用户信息数据
	 * 
	 * @param list
	 */
	private void getUserInfoTabData(Element list) {
		// Only children named UserInfo are read. The map is not cleared first, so a second
		// loadData on the same instance meets every earlier name again and throws.
		Iterator<?> iter = list.elementIterator("UserInfo");
		while (iter.hasNext()) {
			Element node = (Element) iter.next();
			if (node == null)
				break;
			UserInfo userInfo = new UserInfo();
			String name = this.getAttributeValue(node, "UserName");
			System.out.println("UserName********" + name);
			userInfo = getUserInfoData(node);
			// The error carries the file, the element name, the attribute and the repeated value;
			// for example, two UserInfo elements with UserName admin fail on the second one.
			if (userInfoHashMap.containsKey(name))
				throw new BaseException("13323", new Object[] { pathfile,
						node.getName(), "UserName", name });
			userInfoHashMap.put(name, userInfo);
		}
	}

	/**
	 * 
	 * 加载UserInfo的属性为数据结构
	 * 
	 * @param list
	 * @return
	 */
	private UserInfo getUserInfoData(Element list) {
		UserInfo userInfo = new UserInfo();
		String userName = this.getAttributeValue(list, "UserName");
		String userDesc = this.getAttributeValue(list, "UserDesc");
		String userType = this.getAttributeValue(list, "UserType");
		// UserType and UserStat are text in the file but stored as ints, resolved by
		// retValueFromSP with SystemParameter.USER_TYPE and SystemParameter.USER_STATE.
		int userTypeInt = this.retValueFromSP("UserType", userType,
				SystemParameter.USER_TYPE, "USER_TYPE");
		String userPwd = this.getAttributeValue(list, "UserPwd");
		String userStat = this.getAttributeValue(list, "UserStat");
		int userStatInt = this.retValueFromSP("UserStat", userStat,
				SystemParameter.USER_STATE, "USER_STATE");
		String crtDate = this.getAttributeValue(list, "CrtDate");
		String lstLogin = this.getAttributeValue(list, "LstLogin");
		String grpName = this.getAttributeValue(list, "GrpName");

		userInfo.setUserName(userName);
		userInfo.setUserDesc(userDesc);
		userInfo.setUserType(userTypeInt);
		userInfo.setUserPwd(userPwd);
		userInfo.setUserState(userStatInt);
		userInfo.setCrtDate(crtDate);
		userInfo.setLstLogin(lstLogin);
		userInfo.setGrpName(grpName);

		return userInfo;
	}

	/**
	 * 获得登陆地址信息数据
	 * 
	 * @param list
	 */
	private void getAddrInfoTabDate(Element list) {
		int i = 0;
		Iterator<?> iter = list.elementIterator("AddrInfo");
		while (iter.hasNext()) {
			Element node = (Element) iter.next();
			if (node == null)
				break;
			AddrInfo addrInfo = new AddrInfo();
			String name = this.getAttributeValue(node, "AddrName");
			addrInfo = getAddrInfoData(node);
			// Same duplicate rule as for users, keyed by AddrName.
			if (addrInfoHashMap.containsKey(name))
				throw new BaseException("13323", new Object[] { pathfile,
						node.getName(), "AddrName", name });
			addrInfoHashMap.put(name, addrInfo);
		}
	}

	/**
	 * 
	 * 加载AddrInfo的属性为数据结构
	 * 
	 * @param list
	 * @return
	 */
	public AddrInfo getAddrInfoData(Element list) {
		AddrInfo addrInfo = new AddrInfo();
		String userName = this.getAttributeValue(list, "UserName");
		String addrName = this.getAttributeValue(list, "AddrName");
		String ipAddr = this.getAttributeValue(list, "IpAddr");
		String passwd = this.getAttributeValue(list, "Passwd");
		String defAddr = this.getAttributeValue(list, "DefAddr");
		// Only DefAddr is resolved to an int, through SystemParameter.ADDRESS; the other
		// attributes, EscmdPort included, stay as text.
		int defAddrInt = this.retValueFromSP("DefAddr", defAddr,
				SystemParameter.ADDRESS, "ADDRESS");
		String escmdPort = this.getAttributeValue(list, "EscmdPort");
		String envName = this.getAttributeValue(list, "EnvName");

		addrInfo.setUserName(userName);
		addrInfo.setAddrName(addrName);
		addrInfo.setIpAddr(ipAddr);
		addrInfo.setPasswd(passwd);
		addrInfo.setDefAddr(defAddrInt);
		addrInfo.setEscmdPort(escmdPort);
		addrInfo.setEnvName(envName);

		return addrInfo;
	}

	/**
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#IsStratResPool()
	 */
	@Override
	public void IsStratResPool() throws BaseException {

	}

	/**
	 * 初始化
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#init()
	 */
	@Override
	public void init() throws BaseException {
		// loadData reads doc, so LoadXmlFile has to run first.
		this.LoadXmlFile(this.getPathfile());
		this.loadData();
	}

	/**
	 * 装载XML数据到资源池
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#LoadDataToResPool()
	 */
	@Override
	public void LoadDataToResPool() throws BaseException {
		// putAll merges rather than replaces. Entries already in the ManageInfo maps stay, and a
		// name loaded here overwrites the one already there. For example, if the pool has users a
		// and b and the file has b and c, the pool ends with a, the new b, and c.
		manageInfo.setKey(this.key);
		manageInfo.getUserInfoHashMap().putAll(this.userInfoHashMap);
		manageInfo.getAddrInfoHashMap().putAll(this.addrInfoHashMap);
	}

	/**
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#RefDataToResPool()
	 */
	@Override
	public void RefDataToResPool() throws BaseException {
		
	}

	/**
	 * 
	 * @see com.seltaza.starring.respool.xml.LoadXMLInterface#bakDataToResPool()
	 */
	@Override
	public void bakDataToResPool() throws BaseException {
		// Performs the same key copy and merge as LoadDataToResPool.
		manageInfo.setKey(this.key);
		manageInfo.getUserInfoHashMap().putAll(this.userInfoHashMap);
		manageInfo.getAddrInfoHashMap().putAll(this.addrInfoHashMap);
	}

}
