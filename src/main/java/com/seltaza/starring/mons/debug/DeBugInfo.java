/*
 * Holds one debug record of a transaction: its identifiers, a creation timestamp and the raw in,
 * out and error-log bytes, which DeBugManager writes as one line.
 */
package com.seltaza.starring.mons.debug;

import com.seltaza.starring.util.DateTool;

/**
 * 交易调试信息对象
 * 
 */
public class DeBugInfo
{
	/**
	 * Captured when the object is constructed; setTime can override it.
	 */
	private String time = DateTool.getCurDateTime();// 时间

	private String dtaName;// 应用名（dtaName）

	private String svcName;// 服务名（svcName）

	private String seqNo;// 流水号

	private String reqNo;// 柜面流水号
	
	private byte [] inBytes;
	
	private byte [] outBytes;
	
	private byte [] errLogBytes;

	/**
	 * 将对象信息格式格式化输出
	 * 
	 * @param separator
	 * @return
	 */
	public String toString(String separator)
	{
		// Emits a leading separator, then time, dtaName, svcName, seqNo and reqNo, each followed
		// by the separator; with "#$@" this gives "#$@T#$@D#$@S#$@Q#$@R#$@". Null fields appear as
		// "null". The byte arrays are left out so the caller can append them after the trailing
		// separator.
		StringBuffer buf = new StringBuffer();
		buf.append("").append(separator);
		buf.append(time).append(separator);
		buf.append(dtaName).append(separator);
		buf.append(svcName).append(separator);
		buf.append(seqNo).append(separator);
		buf.append(reqNo).append(separator);
		return buf.toString();
	}

	public String getReqNo()
	{
		return reqNo;
	}

	public void setReqNo(String reqNo)
	{
		this.reqNo = reqNo;
	}

	public String getTime()
	{
		return time;
	}

	public void setTime(String time)
	{
		this.time = time;
	}

	public String getDtaName()
	{
		return dtaName;
	}

	public void setDtaName(String dtaName)
	{
		this.dtaName = dtaName;
	}

	public String getSvcName()
	{
		return svcName;
	}

	public void setSvcName(String svcName)
	{
		this.svcName = svcName;
	}

	public String getSeqNo()
	{
		return seqNo;
	}

	public void setSeqNo(String seqNo)
	{
		this.seqNo = seqNo;
	}

	public byte[] getInBytes()
	{
		return inBytes;
	}

	public void setInBytes(byte[] inBytes)
	{
		this.inBytes = inBytes;
	}

	public byte[] getOutBytes()
	{
		return outBytes;
	}

	public void setOutBytes(byte[] outBytes)
	{
		this.outBytes = outBytes;
	}

	public byte[] getErrLogBytes()
	{
		return errLogBytes;
	}

	public void setErrLogBytes(byte[] errLogBytes)
	{
		this.errLogBytes = errLogBytes;
	}
}
