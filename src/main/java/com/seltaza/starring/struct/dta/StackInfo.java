/*
 * Records one step in a request's resource trace: the resource type with its DTA and machine, the
 * service, the request ID and whether the step is a request or a first or second response. Unlike
 * the resource classes here it is not an IResData, and its clone method returns StackInfo
 * directly.
 */
package com.seltaza.starring.struct.dta;

import java.io.Serializable;

public class StackInfo  implements Serializable,Cloneable {

	private static final long serialVersionUID = 1L;
	/** 源申请资源类型  1 节点 2   仓储 3 链路 **/
	private int resType;
	/**节点资源所在的dta*/
	private String resDta;
	/**节点资源显示服务的机器或链路所在的dta*/
	private String resMch;
	/** 服务名  **/
	private String svcName;
	
	/** 请求ID **/
	private String reqId;
	
	/** 返回 ，如果值为0，表示是请求，1表示返回为第一次返回，2表示返回为第二次返回 **/
	private short rsp;
	
	
	public String getResDta() {
		return resDta;
	}

	public int getResType() {
		return resType;
	}

	public void setResType(int resType) {
		this.resType = resType;
	}

	public void setResDta(String resDta) {
		this.resDta = resDta;
	}

	public String getResMch() {
		return resMch;
	}
	
	public void setResMch(String resMch) {
		this.resMch = resMch;
	}

	public String getSvcName() {
		return svcName;
	}

	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}

	public String getReqId() {
		return reqId;
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	public short getRsp() {
		return rsp;
	}

	/**
	 * Any short is accepted; values outside 0 to 2 are not checked.
	 */
	public void setRsp(short rsp) {
		this.rsp = rsp;
	}

	public StackInfo objectClone(){
		StackInfo stackInfoClone = null;
		try {
			// Shallow copy; the fields are an int, a short and strings, so nothing is shared that
			// can change.
			stackInfoClone = (StackInfo)super.clone();
		}catch (CloneNotSupportedException e) {
	    e.printStackTrace();
		}
		return stackInfoClone;
	}
	
}
