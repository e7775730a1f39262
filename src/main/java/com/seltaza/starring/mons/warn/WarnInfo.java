/*
 * Holds one alarm record as plain mutable fields and flattens it into a single delimited line via
 * toString(separator). Unset fields default to the SYS category, MAIN level, tenant "Tenant" and
 * an empty image. The class constants list the category and level codes, though the setters accept
 * any int.
 */
package com.seltaza.starring.mons.warn;

/**
 * 告警信息对象<br>
 * 
 * 		   属性名				|	 类型		 |			备注
 * ------------------------------------------------------------------------------------------------------------------------------
 *		   time           |  String  |告警时间
 *		   nodeID         |  String  |接点树节点值
 *		   warnType       |  int     |告警分类 0：平台级  1：应用级  2：系统级 (PLAT/APP/SYS)
 *		   warnCode       |  String  |告警编号
 *         warnLevel      |  int     |告警级别
 *		   warnDesc       |  String  |告警描述
 *		   tenant         |  String  |租户名称 （默认即是“Tenant”）
 *		   image          |  String  |镜像名称
 *		   reqNo          |  String  |
 *		   localSeq       |  String  |
 *		   warnRoot       |  String  |根因分析
 *
 */
public class WarnInfo {
	private String time;
	private String nodeID;
	private int warnType = WarnInfo.SYS;
	private String warnCode;
	private int warnLevel = WarnInfo.MAIN;
	private String warnDesc;
	private String tenant = "Tenant";
	private String image = "";
	private String reqNo;
	private String localSeq;
	private String warnRoot;
	
	/**
	 * 输入恰当的分隔符，将告警信息拼接为一行字符串<br>
	 * @param separator 分隔符
	 * @return 拼接后的字符串
	 */
	public String toString(String separator) {
		// Output always has twelve fields: an empty leading one, then time, tenant, image, nodeID,
		// warnType, reqNo, localSeq, warnCode, warnLevel, warnDesc and warnRoot, which is not
		// declaration order. Null strings become empty, and separators inside values are not
		// escaped. With separator "|" and only defaults set, the result is ||Tenant|||2||||2||.
		StringBuffer buf = new StringBuffer();
		buf.append("").append(separator);//首项留空
		buf.append(time == null ? "" : time).append(separator);
		buf.append(tenant == null ? "" : tenant).append(separator);
		buf.append(image == null ? "" : image).append(separator);
		buf.append(nodeID == null ? "" : nodeID).append(separator);
		// The two int fields are appended as numbers and are never blank, so an unset record still
		// shows 2 for type and level.
		buf.append(warnType).append(separator);
		buf.append(reqNo == null ? "" : reqNo).append(separator);
		buf.append(localSeq == null ? "" : localSeq).append(separator);
		buf.append(warnCode == null ? "" : warnCode).append(separator);
		buf.append(warnLevel).append(separator);
		buf.append(warnDesc == null ? "" : warnDesc).append(separator);
		// The last field gets no trailing separator, so splitting the line on the separator yields
		// twelve parts.
		buf.append(warnRoot == null ? "" : warnRoot);
		return buf.toString();
	}
	
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public String getNodeID() {
		return nodeID;
	}
	public void setNodeID(String nodeID) {
		this.nodeID = nodeID;
	}
	public int getWarnType() {
		return warnType;
	}
	public void setWarnType(int warnType) {
		this.warnType = warnType;
	}
	public String getWarnCode() {
		return warnCode;
	}
	public void setWarnCode(String warnCode) {
		this.warnCode = warnCode;
	}
	public int getWarnLevel() {
		return warnLevel;
	}
	public void setWarnLevel(int warnLevel) {
		this.warnLevel = warnLevel;
	}
	public String getWarnDesc() {
		return warnDesc;
	}
	public void setWarnDesc(String warnDesc) {
		this.warnDesc = warnDesc;
	}
	public String getTenant() {
		return tenant;
	}
	public void setTenant(String tenant) {
		this.tenant = tenant;
	}
	public String getImage() {
		return image;
	}
	public void setImage(String image) {
		this.image = image;
	}
	public String getReqNo() {
		return reqNo;
	}
	public void setReqNo(String reqNo) {
		this.reqNo = reqNo;
	}
	public String getLocalSeq() {
		return localSeq;
	}
	public void setLocalSeq(String localSeq) {
		this.localSeq = localSeq;
	}
	public String getWarnRoot() {
		return warnRoot;
	}
	public void setWarnRoot(String warnRoot) {
		this.warnRoot = warnRoot;
	}
	
	/**
	 * 告警分类
	 */
	public static final int PLAT = 0;
	public static final int APP = 1;
	public static final int SYS = 2;
	
	/**
	 * 告警级别
	 */
	public static final int SEC = 1;
	/**
	 * Level codes: SEC is 1 and MAIN, the default, is 2; no other value is checked anywhere here.
	 */
	public static final int MAIN = 2;
}
