/*
 * Holds the heartbeat settings used in message exchange: format descriptions for sending,
 * receiving, request and response heartbeats, a send interval and a check expression. Every
 * instance reports the same fixed name, and clones are plain field copies.
 */
package com.seltaza.starring.struct.dta;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class HeartbeatFMT implements Serializable,Cloneable,IResData
{
	private static final long serialVersionUID = 1L;
	/**
	 * 发送心跳数据描述。
	 */
	private String sendHeartbeatFMT;
	/**
	* 接收心跳数据描述。
	*/
	private String recvHeartbeatFmt;
	/**
	* 心跳请求数据描述。
	*/
	private String requestHeartbeatFmt;
	/**
	* 心跳响应数据描述。
	*/
	private String responseHeartbeatFmt;
	/**
	* 发送心跳的间隔时间。
	*/
	private int heartbeatFmtTime;
	/**
	* 心跳数据校验表达式。
	*/
	private String heartbeatExpr;			
	
	public String getSendHeartbeatFMT() {
		return sendHeartbeatFMT;
	}
	public void setSendHeartbeatFMT(String sendHeartbeatFMT) {
		this.sendHeartbeatFMT = sendHeartbeatFMT;
	}
	
	public String getRecvHeartbeatFmt() {
		return recvHeartbeatFmt;
	}
	public void setRecvHeartbeatFmt(String recvHeartbeatFmt) {
		this.recvHeartbeatFmt = recvHeartbeatFmt;
	}
	
	public String getRequestHeartbeatFmt() {
		return requestHeartbeatFmt;
	}
	public void setRequestHeartbeatFmt(String requestHeartbeatFmt) {
		this.requestHeartbeatFmt = requestHeartbeatFmt;
	}
	
	public String getResponseHeartbeatFmt() {
		return responseHeartbeatFmt;
	}
	public void setResponseHeartbeatFmt(String responseHeartbeatFmt) {
		this.responseHeartbeatFmt = responseHeartbeatFmt;
	}
	
	public String getHeartbeatExpr() {
		return heartbeatExpr;
	}
	public void setHeartbeatExpr(String heartbeatExpr) {
		this.heartbeatExpr = heartbeatExpr;
	}
	
	@Override
	public String getName() {
		// A constant, so every HeartbeatFMT has the same name whatever its contents.
		return "HeartbeatFMT";
	}
	
	@Override
	public void print(){
		System.out.println("----HeatbeatFMT:"+this.getName()+"----");
		System.out.println("SendHeartbeatFMT:"+this.sendHeartbeatFMT);
		System.out.println("RecvHeartbeatFmt:"+this.recvHeartbeatFmt);		
		System.out.println("RequestHeartbeatFmt:"+this.requestHeartbeatFmt);
		System.out.println("ResponseHeartbeatFmt:"+this.responseHeartbeatFmt);
		System.out.println("HeartbeatFmtTime"+this.heartbeatFmtTime);
		System.out.println("HeartbeatExpr"+this.heartbeatExpr);
	}
	
	@Override
	public Object objectClone(){
		HeartbeatFMT hbfClone = null;
		try {
			// Shallow copy, enough here because the fields are strings and an int.
			hbfClone = (HeartbeatFMT)super.clone();
		}catch (CloneNotSupportedException e) {
	    e.printStackTrace();
		}
		return hbfClone;
	}
	/**
	 * The interval is returned as stored; no unit conversion or range check is applied.
	 */
	public int getHeartbeatFmtTime() {
		return heartbeatFmtTime;
	}
	public void setHeartbeatFmtTime(int heartbeatFmtTime) {
		this.heartbeatFmtTime = heartbeatFmtTime;
	}
	
	@Override
	public String toXML()
	{
		// No XML form is produced; callers get null.
		return null;
	}
}
