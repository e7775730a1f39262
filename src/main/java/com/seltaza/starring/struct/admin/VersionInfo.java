/*
 * Holds a single version string behind a getter and setter; of the IResData methods, print does
 * nothing, while getName, objectClone and toXML always return null.
 */
package com.seltaza.starring.struct.admin;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 版本信息类。
 */
public class VersionInfo implements Serializable, Cloneable, IResData {

	/**
	 * 序列化ID。
	 */
	private static final long serialVersionUID = 2755505293345882592L;

	private String versionInfo;

	public String getVersionInfo() {
		return versionInfo;
	}

	public void setVersionInfo(String versionInfo) {
		this.versionInfo = versionInfo;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public Object objectClone() {
		return null;
	}

	@Override
	public void print() {
	}

	@Override
	public String toXML() {
		return null;
	}

}
