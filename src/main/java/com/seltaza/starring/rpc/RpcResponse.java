/*
 * Carries an RPC result back to the caller: the same routing names as the request, an error code
 * and message, and output data. The output data is held as a CompSDO in memory and as a map when
 * serialized.
 */
package com.seltaza.starring.rpc;

import com.seltaza.starring.datapool.CompSDO;

import java.util.Map;

public class RpcResponse {

	private String requestId;//请求ID
	private String dtaName;
	private String svcName;
	private String sdoName;
	private String errCode;
	private String errMsg;
	private Map<String, Object> valueMap;//Rpc的返回参数值的存储map
	private boolean commFlag = false;//Rpc是否通讯
	/**
	 * Output SDO; RpcEncoder flattens it into valueMap and nulls it, and RpcDecoder rebuilds it,
	 * naming it from the decoder's sdoName when one was given.
	 */
	private CompSDO sdoOutValue;
	/**
	 * Unlike sdoOutValue, the encoder and decoder do not convert this field to or from the map.
	 */
	private CompSDO sdoErrValue;
	
	public boolean isCommFlag() {
		return commFlag;
	}
	public void setCommFlag(boolean commFlag) {
		this.commFlag = commFlag;
	}
	public CompSDO getSdoOutValue() {
		return sdoOutValue;
	}
	public void setSdoOutValue(CompSDO sdoOutValue) {
		this.sdoOutValue = sdoOutValue;
	}
	public CompSDO getSdoErrValue() {
		return sdoErrValue;
	}
	public void setSdoErrValue(CompSDO sdoErrValue) {
		this.sdoErrValue = sdoErrValue;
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
	public String getErrCode() {
		return errCode;
	}
	public void setErrCode(String errCode) {
		this.errCode = errCode;
	}
	public String getErrMsg() {
		return errMsg;
	}
	public void setErrMsg(String errMsg) {
		this.errMsg = errMsg;
	}
	public Map<String, Object> getValueMap() {
		return valueMap;
	}
	public void setValueMap(Map<String, Object> valueMap) {
		this.valueMap = valueMap;
	}
}
