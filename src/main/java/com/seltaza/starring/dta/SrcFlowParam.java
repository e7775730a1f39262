/*
 * Holds the state of one source-side DTA transaction as it passes between the request side and the
 * asynchronous response worker. SrcDtaAsyncRspInst reads it from slot 1 of the pending transaction
 * entry. It then sets instId, takes drq's service begin time for its timeout test, passes tpId to
 * data mapping and publishes dtaInfo as a global. The setters store values without checks, and
 * nothing here is synchronized.
 */
package com.seltaza.starring.dta;

import com.seltaza.starring.dta.format.FormatGroup;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.socket.NSockClt;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.service.Service;

public class SrcFlowParam{
	/**
	 * Closed by the response worker if finallyDone throws.
	 */
	private IComm iComm;// 取得Dta与服务器连接对象
	private String dtaName;// DTA服务器名(结点名)
	private DtaParam dtaParam;// 取得DTA服务器参数
	private Service service;// 服务信息
	/**
	 * The response worker passes tpId to processDataMap together with the response's data area id.
	 */
	private String tpId;// 请求数据区
	private String cpId;// 应答数据区
	private boolean flag = false; // false 内存方式; true 为文件方式
	/**
	 * The response worker stores this as the global "Dta_Run_Info" while the flow runs.
	 */
	private DtaInfo dtaInfo;// 取得运行时DTA服务器信息
	/**
	 * The response worker takes getSsvcBegtime of this request message as the start time for its
	 * timeout test, not the time the response arrived.
	 */
	private DrqMsgInfo drq;// 同步异步请求的DRQ消息记录
	private boolean flagPrtcFormat = true;// 取得通讯协议的配置文件
	/**
	 * Overwritten by the response worker with its own instance id before the send step runs.
	 */
	private long instId;// 取得处理此DTA请求对应的实例
	/**
	 * SrcDtaAsyncRspInst sets this to 1 when dtaSendService throws, before finallyDone and
	 * dtaSvrDown receive the object.
	 */
	private int tranState=0;// 0：表示交易还正常，其它值表示交易由于某种原因后续的请求不再需要发往服务器
	public static final int PRIO_NUM1 = 1; // 第一优先级
	/**
	 * Each instance starts with its own ErrLog; setErrLog replaces it.
	 */
	private ErrLog errLog = new ErrLog();
	private DTA dta=null;
	private FormatGroup fg;
	private ESAdmin admin;
	private ICommSession session;
	private boolean isLongLink;
	private NSockClt clt;
	private String dDtaName;
	private String dSvcName;
	public DtaParam getDtaParam() {
		return dtaParam;
	}
	public void setDtaParam(DtaParam dtaParam) {
		this.dtaParam = dtaParam;
	}
	public Service getService() {
		return service;
	}
	public void setService(Service service) {
		this.service = service;
	}
	public String getTpId() {
		return tpId;
	}
	public void setTpId(String tpId) {
		this.tpId = tpId;
	}
	public String getCpId() {
		return cpId;
	}
	public void setCpId(String cpId) {
		this.cpId = cpId;
	}
	public boolean isFlag() {
		return flag;
	}
	public void setFlag(boolean flag) {
		this.flag = flag;
	}
	public DtaInfo getDtaInfo() {
		return dtaInfo;
	}
	public void setDtaInfo(DtaInfo dtaInfo) {
		this.dtaInfo = dtaInfo;
	}
	public DrqMsgInfo getDrq() {
		return drq;
	}
	public void setDrq(DrqMsgInfo drq) {
		this.drq = drq;
	}
	public boolean isFlagPrtcFormat() {
		return flagPrtcFormat;
	}
	public void setFlagPrtcFormat(boolean flagPrtcFormat) {
		this.flagPrtcFormat = flagPrtcFormat;
	}
	public int getTranState() {
		return tranState;
	}
	public void setTranState(int tranState) {
		this.tranState = tranState;
	}
	public ErrLog getErrLog() {
		return errLog;
	}
	public void setErrLog(ErrLog errLog) {
		this.errLog = errLog;
	}
	public DTA getDta() {
		return dta;
	}
	public void setDta(DTA dta) {
		this.dta = dta;
	}
	public FormatGroup getFg() {
		return fg;
	}
	public void setFg(FormatGroup fg) {
		this.fg = fg;
	}
	public ESAdmin getESAdmin() {
		return admin;
	}
	public void setESAdmin(ESAdmin admin) {
		this.admin = admin;
	}
	public String getDtaName() {
		return dtaName;
	}
	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}
	public long getInstId() {
		return instId;
	}
	public void setInstId(long instId) {
		this.instId = instId;
	}
	public IComm getiComm() {
		return iComm;
	}
	public void setiComm(IComm iComm) {
		this.iComm = iComm;
	}
	public ICommSession getSession() {
		return session;
	}
	public void setSession(ICommSession session) {
		this.session = session;
	}
	public boolean isLongLink() {
		return isLongLink;
	}
	public void setLongLink(boolean isLongLink) {
		this.isLongLink = isLongLink;
	}
	public NSockClt getClt() {
		return clt;
	}
	public void setClt(NSockClt clt) {
		this.clt = clt;
	}
	public String getdDtaName() {
		return dDtaName;
	}
	public void setdDtaName(String dDtaName) {
		this.dDtaName = dDtaName;
	}
	public String getdSvcName() {
		return dSvcName;
	}
	public void setdSvcName(String dSvcName) {
		this.dSvcName = dSvcName;
	}
}
