/*
 * Holds one monitored transaction and renders it as a single delimited text line. Callers fill the
 * fields through the setters, the manager sets the separator, and toString joins the cleaned
 * values in a fixed column order. The line starts with an empty first column, and platReq is never
 * written.
 */
package com.seltaza.starring.mons.tran;

/**
 * 交易监控对象
 */
public class TranInfo {
	/**
	 * toString writes the fields in its own fixed order, not in declaration order, so column
	 * positions come from that method.
	 */
	private String beginTime;// 交易开始时间
	private String endTime;// 交易结束时间
	private String tranTime;// 交易用时
	private String reqNo;// 请求编号
	private String platReq;// 请求平台号
	private String pluginName;// 插件名称
	private String nextNode;// 下一跳节点
	private String node;// 当前节点
	/**
	 * Written with Double.toString, so 12.5 prints as 12.5 and 10000000 prints as 1.0E7.
	 */
	private double amt;// 交易金额
	private String svcCode;// 服务代码
	private String svcName;// 服务名称
	private String returnCode;// 返回代码
	private String returnDesc;// 返回描述
	/**
	 * Written as a plain number; the int flags below print 0 when they are never set.
	 */
	private int pluginType;// 插件类型
	private int errflag;// 错误标志
	private int timeoutFlag;// 是否超时
	private String custNo;// 客户号
	private String brchNo;// 交易机构
	private String tellNo;// 交易柜员
	private String prodNo;//产品代码
	private String userNo;//用户类型
	private String protNo;//协议编号
	private String loctnNo;//客户分层
	private String orderNo;//排序号
	private String areaNo;//区域代码
	private String devNo;//设备编号
	private String point;//具体点位
	private String chnlNo;//渠道
	private String chnlFun;//渠道功能
	private String svcType;//服务类型
	private String thirdIP;//跨域ip
	private String thirdPort;//跨域端口
	private String remarks;//备注
	private String tenantry;//租户版本
	private String image;//镜像名称
	private String domain;//跨域系统
	private String reqSeq;//中台请求流水
	private String localSeq;//微服务流水
	private String busiNo;//业务编号
	private String entrNo;//交易通道
	private String legaNo;//法人号
	private String userName;//用户名称
	/**
	 * The capital initial is kept because toString and both accessors use this exact name.
	 */
	private String UserAcct;//用户账号（归属人）
	private String fileName;//存储磁盘地址
	private String tranDate;//交易日期
	private String eswtSeq;//核心流水号
	private String thirdDate;//第三方交易日期
	private String thirdSeq;//第三方交易流水
	private String coreDate;//核心交易日期
	private String coreSeq;//核心交易流水
	private String system;//来源系统
	private String logicType;//逻辑类型
	private String snd_req_seq;//发送请求流水号
	/**
	 * Only joins the columns and is never printed as a value; TranInfoManager.addTranInfo
	 * overwrites it with the manager's separator.
	 */
	private String separator;// 字段分隔符

	public String getLogicType() {
		return logicType;
	}

	public void setLogicType(String logicType) {
		this.logicType = logicType;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	/**
	 * The string accessors below only store and return values; all trimming and newline handling
	 * happens in toString through getString.
	 */
	public String getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(String beginTime) {
		this.beginTime = beginTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getTranTime() {
		return tranTime;
	}

	public void setTranTime(String tranTime) {
		this.tranTime = tranTime;
	}

	public String getReqNo() {
		return reqNo;
	}

	public void setReqNo(String reqNo) {
		this.reqNo = reqNo;
	}

	public String getPlatReq() {
		return platReq;
	}

	public void setPlatReq(String platReq) {
		this.platReq = platReq;
	}

	public String getPluginName() {
		return pluginName;
	}

	public void setPluginName(String pluginName) {
		this.pluginName = pluginName;
	}

	public String getNextNode() {
		return nextNode;
	}

	public void setNextNode(String nextNode) {
		this.nextNode = nextNode;
	}

	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}

	public double getAmt() {
		return amt;
	}

	public void setAmt(double amt) {
		this.amt = amt;
	}

	public String getSvcCode() {
		return svcCode;
	}

	public void setSvcCode(String svcCode) {
		this.svcCode = svcCode;
	}

	public String getSvcName() {
		return svcName;
	}

	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}

	public String getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public String getReturnDesc() {
		return returnDesc;
	}

	public void setReturnDesc(String returnDesc) {
		this.returnDesc = returnDesc;
	}

	public int getPluginType() {
		return pluginType;
	}

	public void setPluginType(int pluginType) {
		this.pluginType = pluginType;
	}

	public int getErrflag() {
		return errflag;
	}

	public void setErrflag(int errflag) {
		this.errflag = errflag;
	}

	public int getTimeoutFlag() {
		return timeoutFlag;
	}

	public void setTimeoutFlag(int timeoutFlag) {
		this.timeoutFlag = timeoutFlag;
	}

	public String getCustNo() {
		return custNo;
	}

	public void setCustNo(String custNo) {
		this.custNo = custNo;
	}

	public String getBrchNo() {
		return brchNo;
	}

	public void setBrchNo(String brchNo) {
		this.brchNo = brchNo;
	}

	public String getTellNo() {
		return tellNo;
	}

	public void setTellNo(String tellNo) {
		this.tellNo = tellNo;
	}

	public String getProdNo() {
		return prodNo;
	}

	public void setProdNo(String prodNo) {
		this.prodNo = prodNo;
	}

	public String getUserNo() {
		return userNo;
	}

	public void setUserNo(String userNo) {
		this.userNo = userNo;
	}

	public String getProtNo() {
		return protNo;
	}

	public void setProtNo(String protNo) {
		this.protNo = protNo;
	}

	public String getLoctnNo() {
		return loctnNo;
	}

	public void setLoctnNo(String loctnNo) {
		this.loctnNo = loctnNo;
	}

	public String getOrderNo() {
		return orderNo;
	}

	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}

	public String getAreaNo() {
		return areaNo;
	}

	public void setAreaNo(String areaNo) {
		this.areaNo = areaNo;
	}

	public String getDevNo() {
		return devNo;
	}

	public void setDevNo(String devNo) {
		this.devNo = devNo;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	public String getChnlNo() {
		return chnlNo;
	}

	public void setChnlNo(String chnlNo) {
		this.chnlNo = chnlNo;
	}

	public String getChnlFun() {
		return chnlFun;
	}

	public void setChnlFun(String chnlFun) {
		this.chnlFun = chnlFun;
	}

	public String getSvcType() {
		return svcType;
	}

	public void setSvcType(String svcType) {
		this.svcType = svcType;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getTenantry() {
		return tenantry;
	}

	public void setTenantry(String tenantry) {
		this.tenantry = tenantry;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getReqSeq() {
		return reqSeq;
	}

	public void setReqSeq(String reqSeq) {
		this.reqSeq = reqSeq;
	}

	public String getLocalSeq() {
		return localSeq;
	}

	public void setLocalSeq(String localSeq) {
		this.localSeq = localSeq;
	}

	public String getBusiNo() {
		return busiNo;
	}

	public void setBusiNo(String busiNo) {
		this.busiNo = busiNo;
	}

	public String getEntrNo() {
		return entrNo;
	}

	public void setEntrNo(String entrNo) {
		this.entrNo = entrNo;
	}

	public String getLegaNo() {
		return legaNo;
	}

	public void setLegaNo(String legaNo) {
		this.legaNo = legaNo;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getUserAcct() {
		return UserAcct;
	}

	/**
	 * Assigns without this because the parameter name differs in case from the field.
	 */
	public void setUserAcct(String userAcct) {
		UserAcct = userAcct;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getTranDate() {
		return tranDate;
	}

	public void setTranDate(String tranDate) {
		this.tranDate = tranDate;
	}

	public String getEswtSeq() {
		return eswtSeq;
	}

	public void setEswtSeq(String eswtSeq) {
		this.eswtSeq = eswtSeq;
	}

	public String getThirdDate() {
		return thirdDate;
	}

	public void setThirdDate(String thirdDate) {
		this.thirdDate = thirdDate;
	}

	public String getThirdSeq() {
		return thirdSeq;
	}

	public void setThirdSeq(String thirdSeq) {
		this.thirdSeq = thirdSeq;
	}

	public String getCoreDate() {
		return coreDate;
	}

	public void setCoreDate(String coreDate) {
		this.coreDate = coreDate;
	}

	public String getCoreSeq() {
		return coreSeq;
	}

	public void setCoreSeq(String coreSeq) {
		this.coreSeq = coreSeq;
	}

	public String getThirdIP() {
		return thirdIP;
	}

	public void setThirdIP(String thirdIP) {
		this.thirdIP = thirdIP;
	}

	public String getThirdPort() {
		return thirdPort;
	}

	public void setThirdPort(String thirdPort) {
		this.thirdPort = thirdPort;
	}

	/**
	 * Produces 53 columns joined by 52 separators: an empty leading column, then the fields
	 * numbered 1 to 52, with no separator after the last one. StringBuffer writes a null separator
	 * as the text null, so the separator must be set before this is called.
	 */
	@Override
	public String toString(){
		StringBuffer buf = new StringBuffer();
		// This gives the line its empty first column, so with a tab separator the line starts with
		// a tab.
		buf.append("").append(this.separator);
		buf.append(this.getString(this.beginTime)).append(this.separator);//1
		buf.append(this.getString(this.endTime)).append(this.separator);//2
		buf.append(this.getString(this.tranTime)).append(this.separator);//3
		buf.append(this.getString(this.reqNo)).append(this.separator);//4
		buf.append(this.getString(this.pluginName)).append(this.separator);//5
		buf.append(this.getString(this.nextNode)).append(this.separator);//6
		buf.append(this.getString(this.node)).append(this.separator);//7
		// amt, pluginType, errflag and timeoutFlag are primitives and skip getString, so they are
		// never blank.
		buf.append(this.amt).append(this.separator);//8
		buf.append(this.getString(this.svcCode)).append(this.separator);//9
		buf.append(this.getString(this.svcName)).append(this.separator);//10
		buf.append(this.getString(this.returnCode)).append(this.separator);//11
		buf.append(this.getString(this.returnDesc)).append(this.separator);//12
		buf.append(this.pluginType).append(this.separator);//13
		buf.append(this.errflag).append(this.separator);//14
		buf.append(this.timeoutFlag).append(this.separator);//15
		buf.append(this.getString(this.custNo)).append(this.separator);//16
		buf.append(this.getString(this.brchNo)).append(this.separator);//17
		buf.append(this.getString(this.tellNo)).append(this.separator);//18
		buf.append(this.getString(this.prodNo)).append(this.separator);//19
		buf.append(this.getString(this.userNo)).append(this.separator);//20
		buf.append(this.getString(this.protNo)).append(this.separator);//21
		buf.append(this.getString(this.loctnNo)).append(this.separator);//22
		buf.append(this.getString(this.orderNo)).append(this.separator);//23
		buf.append(this.getString(this.areaNo)).append(this.separator);//24
		buf.append(this.getString(this.devNo)).append(this.separator);//25
		buf.append(this.getString(this.point)).append(this.separator);//26
		buf.append(this.getString(this.chnlNo)).append(this.separator);//27
		buf.append(this.getString(this.chnlFun)).append(this.separator);//28
		buf.append(this.getString(this.svcType)).append(this.separator);//29
		buf.append(this.getString(this.thirdIP)).append(this.separator);//30
		buf.append(this.getString(this.thirdPort)).append(this.separator);//31
		buf.append(this.getString(this.remarks)).append(this.separator);//32
		buf.append(this.getString(this.tenantry)).append(this.separator);//33
		buf.append(this.getString(this.image)).append(this.separator);//34
		buf.append(this.getString(this.domain)).append(this.separator);//35
		buf.append(this.getString(this.reqSeq)).append(this.separator);//36
		buf.append(this.getString(this.localSeq)).append(this.separator);//37
		buf.append(this.getString(this.busiNo)).append(this.separator);//38
		buf.append(this.getString(this.entrNo)).append(this.separator);//39
		buf.append(this.getString(this.legaNo)).append(this.separator);//40
		buf.append(this.getString(this.userName)).append(this.separator);//41
		buf.append(this.getString(this.UserAcct)).append(this.separator);//42
		buf.append(this.getString(this.fileName)).append(this.separator);//43
		buf.append(this.getString(this.tranDate)).append(this.separator);//44
		buf.append(this.getString(this.eswtSeq)).append(this.separator);//45
		buf.append(this.getString(this.thirdDate)).append(this.separator);//46
		buf.append(this.getString(this.thirdSeq)).append(this.separator);//47
		buf.append(this.getString(this.coreDate)).append(this.separator);//48
		buf.append(this.getString(this.coreSeq)).append(this.separator);//49
		buf.append(this.getString(this.system)).append(this.separator);//50
		buf.append(this.getString(this.logicType)).append(this.separator);//51
		// The final column has no trailing separator; the writer adds the line break.
		buf.append(this.getString(this.snd_req_seq));//52
		return buf.toString();
	}
	// 去掉换行及首尾空白，null 返回空串
	private String getString(String value){
		if(value == null) return "";
		// CRLF pairs are replaced first, so a Windows line break becomes one space rather than a
		// carriage return left behind.
		value = value.replaceAll("\r\n", " ");
		value = value.replaceAll("\n", " ");
		value = value.trim();
		return value;
	}

	public String getSnd_req_seq() {
		return snd_req_seq;
	}

	public void setSnd_req_seq(String snd_req_seq) {
		this.snd_req_seq = snd_req_seq;
	}
}
