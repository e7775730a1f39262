package com.seltaza.starring.respool;

import com.seltaza.starring.struct.admin.ESAdmin;

import java.io.Serializable;

/**
 * 分行参数池顶层结构
 *
 */
public class ParmPool implements Serializable{

	/**
	 * Keep this value fixed. Changing it makes previously serialized ParmPool data fail to
	 * deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 8831941842890473008L;
	/**
	 * 参数版本号
	 */
	private String parmVersion;
	/**
	 * 参数对象的根元素
	 */
	private ESAdmin esadmin=null;
	
	/**
	 * @return the parmVersion
	 */
	public String getParmVersion() {
		return parmVersion;
	}
	/**
	 * @param parmVersion the parmVersion to set
	 */
	public void setParmVersion(String parmVersion) {
		this.parmVersion = parmVersion;
	}
	/**
	 * @return the esadmin
	 */
	public ESAdmin getEsadmin() {
		return esadmin;
	}
	/**
	 * @param esadmin the esadmin to set
	 */
	public void setEsadmin(ESAdmin esadmin) {
		this.esadmin = esadmin;
	}
}
