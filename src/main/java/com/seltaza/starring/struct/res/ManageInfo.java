package com.seltaza.starring.struct.res;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * manage resource define
 */
public class ManageInfo implements Serializable{

	/**
	 * Serializable ID
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * key
	 */
	private String key;
	
	/**
	 * userinfo hashmap
	 */
	private ConcurrentHashMap<String,UserInfo> userInfoHashMap = new ConcurrentHashMap<String,UserInfo>();
	
	/**
	 * addrinfo hashmap
	 */
	private ConcurrentHashMap<String,AddrInfo> addrInfoHashMap = new ConcurrentHashMap<String,AddrInfo>();

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the userInfoHashMap
	 */
	public ConcurrentHashMap<String, UserInfo> getUserInfoHashMap() {
		// Returns the live map. ConcurrentHashMap rejects null keys and values, so a put with
		// either throws NullPointerException.
		return userInfoHashMap;
	}

	/**
	 * @param userInfoHashMap the userInfoHashMap to set
	 */
	public void setUserInfoHashMap(
			ConcurrentHashMap<String, UserInfo> userInfoHashMap) {
		// Replaces the map reference. Passing null makes the getter return null.
		this.userInfoHashMap = userInfoHashMap;
	}

	/**
	 * @return the addrInfoHashMap
	 */
	public ConcurrentHashMap<String, AddrInfo> getAddrInfoHashMap() {
		return addrInfoHashMap;
	}

	/**
	 * @param addrInfoHashMap the addrInfoHashMap to set
	 */
	public void setAddrInfoHashMap(
			ConcurrentHashMap<String, AddrInfo> addrInfoHashMap) {
		this.addrInfoHashMap = addrInfoHashMap;
	}

	
}
