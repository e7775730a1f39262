/*
 * Carries an RPC call: routing names for the DTA and service, identifiers, and input data. The
 * input data is held as a CompSDO in memory and as a plain map when serialized.
 */
package com.seltaza.starring.rpc;

import com.seltaza.starring.datapool.CompSDO;

import java.util.Map;

public class RpcRequest {

	private String requestId;//请求ID
	private String dtaName;
	private String svcName;
	private String sdoName;
	private String rspSdoName;//返回包SDO名字
	private String reqSeqNo;
	private boolean commFlag = false;//Rpc是否通讯
	/**
	 * Set only between decoding and encoding. RpcEncoder moves it into valueMap and nulls it, and
	 * RpcDecoder rebuilds it from valueMap.
	 */
	private CompSDO sdoInValue;
	/**
	 * Serialized form of the input data; when it is null, the decoder skips mapToValue and sets a
	 * CompSDO built only from sdoName.
	 */
	private Map<String, Object> valueMap;//Rpc的请求参数值的存储map
	
	public boolean isCommFlag() {
		return commFlag;
	}
	public void setCommFlag(boolean commFlag) {
		this.commFlag = commFlag;
	}
	public CompSDO getSdoInValue() {
		return sdoInValue;
	}
	public void setSdoInValue(CompSDO sdoInValue) {
		this.sdoInValue = sdoInValue;
	}
	public String getReqSeqNo() {
		return reqSeqNo;
	}
	public void setReqSeqNo(String reqSeqNo) {
		this.reqSeqNo = reqSeqNo;
	}
	public String getRequestId() {
		return requestId;
	}
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	public String getDtaName() {
		return dtaName;
	}
	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}
	public String getSvcName() {
		return svcName;
	}
	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}
	public String getSdoName() {
		return sdoName;
	}
	public void setSdoName(String sdoName) {
		this.sdoName = sdoName;
	}
	public Map<String, Object> getValueMap() {
		return valueMap;
	}
	public void setValueMap(Map<String, Object> valueMap) {
		this.valueMap = valueMap;
	}
	public String getRspSdoName() {
		return rspSdoName;
	}
	public void setRspSdoName(String rspSdoName) {
		this.rspSdoName = rspSdoName;
	}
	
}
