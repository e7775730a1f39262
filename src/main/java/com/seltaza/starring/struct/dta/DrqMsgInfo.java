/*
 * Carries one request message between nodes: source and target services, names and machines,
 * request id and queue type, transaction identifiers, timing, priority, acknowledgement flags and
 * the message bytes. It also keeps a bounded stack of up to STACK_SIZE StackInfo frames. pushStack
 * and popStack drive that stack through the shared index stidx, where -1 means empty. objectClone
 * copies the object and its live frames, so a clone can push and pop without touching the source's
 * stack.
 */
package com.seltaza.starring.struct.dta;

import java.io.Serializable;

public class DrqMsgInfo implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;
	public static final int NORMAL_TRAN_FLAG = 0;
	public static final int REVS_TRAN_FLAG = 1;

	/**
	 * Queue type codes of type short, matching qType, whose default of 1 equals REQ_QUEUE.
	 */
	public static final short REQ_QUEUE = 1;
	public static final short RSP_QUEUE = 2;
	public static final short MATCH_QUEUE = 3;

	/**
	 * Status codes 0 to 2. reqStat starts at 0, the value of REQNO_STAT, though it is a short
	 * while these are ints.
	 */
	public static final int REQNO_STAT = 0;
	public static final int REQ_SEND_OK = 1;
	public static final int REQ_RECV_OK = 2;

	public static final int REC_REQ_QUEUE = 100;
	public static final int REC_SRV_QUEUE = 200;

	/**
	 * Short codes 0 to 2. ackFlag is also a short and starts at 0, the value of NORMAL_RESP.
	 */
	public static final short NORMAL_RESP = 0;
	public static final short NO_RESP = 1;
	public static final short ASY_RESP = 2;

	public static final int SYN_FLAG = 0;
	public static final int ASY_FLAG = 1;

	/**
	 * Fixed capacity of the frame stack. The array is allocated at this size and objectClone
	 * allocates the same size, so changing it changes both.
	 */
	public static final int STACK_SIZE = 10;

	// 发起方类型
	private int srcType;
	// 目标方类型
	private int dstType;
	// 发送程序的服务名称
	private String svcName;
	// 被调用服务的服务名称
	private String dsvcName;
	// 服务类型标志
	private short dsvcFlag = 0;
	// srcType为文件时发送文件列表
	private String fileLst;

	// opd传输进行标识
	private boolean isFile;
	// 发送程序所在ala的名称
	private String sdtaName;
	// 发送程序所在该机器的名称
	private String smachnName;
	// 发送程序所在节点的唯一标识idn
	private long sinstId = 0;
	// 交易单元协议处理中的opd
	private String cpId;
	// 目标程序所在ala的名称
	private String dDtaName;
	// 目标程序所在该机器的名称
	private String dMachnName;
	// 请求ID 来源-发送应用，去向-被调用或响应应用
	private String reqId;
	// reqId 所在消息队列类型
	private short qType = 1;
	private int drqErrNo = 0;
	// requester reqId状态
	private short reqStat = 0;
	// 会话信息
	private String session;
	// 交易所在ala名称
	private String ssDtaName;
	// 交易发起端机器名称
	private String ssMachnName;
	// 交易在server端的流水号
	private String sDtaSeq;
	// 交易所在ala生效日期
	private String sDtaDate;
	// 服务开始时间
	private Long ssvcBegtime = 0L;
	private int tranRegid = 0;
	// 服务优先级
	private short svcPrio = 1;

	private String custPalIdx;
	// 服务发布时生成的唯一id号
	private String svcId;
	// 超时时间
	private Long timeOut = 0L;

	private String depVersion;

	private String parVersion;

	// 应答标志
	private short ackFlag = 0;
	// 队列中传递的消息，即交易单元报文
	private byte[] sdoBuffer;
	// 节点间通信方式
	private int transportFlag = 0;
	// 是否同机器 T-同,F-不同
	private boolean sameMachineFlag = true;

	private String externalNodeName;
	
	/**
	 * Index of the top frame in stack: -1 when empty and at most STACK_SIZE - 1 when full.
	 * pushStack and popStack keep it in that range. setStidx does not check it, so a value outside
	 * -1 to stack.length - 1 makes the next push or pop index past the array.
	 */
	private short stidx = -1;
	
	/**
	 * Slots above stidx may still hold frames left by popStack, which does not clear the slot it
	 * pops.
	 */
	private StackInfo[] stack = new StackInfo[STACK_SIZE];

	private boolean netErrFlag = false;
	
	private boolean revsEndFlag = false;
	
	private String busSeqNo;
	
	private Long putQueueBeginTime = 0L;
	
	private boolean revFlag =false;		//吃-false,吐-true

	private String logStep;
	
	public boolean isRevFlag() {
		return revFlag;
	}

	public void setRevFlag(boolean revFlag) {
		this.revFlag = revFlag;
	}

	/**
	 * The index is advanced before the store, so the first push lands in slot 0. A push onto a
	 * full stack of STACK_SIZE frames is dropped and leaves the index at STACK_SIZE - 1.
	 */
	public void pushStack(StackInfo info) {			//入栈
		
		if (this.stidx < STACK_SIZE - 1) {
			this.stidx++;
			this.stack[this.stidx] = info;
		}

	}

	/**
	 * Returns null when empty. Otherwise it returns the frame at stidx and lowers the index, so
	 * frames come back in reverse push order: after pushing A then B, pops return B, then A, then
	 * null.
	 */
	public StackInfo popStack() {					//出栈
		
		if (this.stidx == -1) {
			return null;
		}
		
		StackInfo info = new StackInfo();
		info = this.stack[this.stidx];
		this.stidx--;
		return info;
	}

	public int getSrcType() {
		return this.srcType;
	}

	public void setSrcType(int srcType) {
		this.srcType = srcType;
	}

	public int getDstType() {
		return dstType;
	}

	public void setDstType(int dstType) {
		this.dstType = dstType;
	}

	public String getSvcName() {
		return svcName;
	}

	public void setSvcName(String svcName) {
		this.svcName = svcName;
	}

	public String getDsvcName() {
		return dsvcName;
	}

	public void setDsvcName(String dsvcName) {
		this.dsvcName = dsvcName;
	}

	public short getDsvcFlag() {
		return dsvcFlag;
	}

	public void setDsvcFlag(short dsvcFlag) {
		this.dsvcFlag = dsvcFlag;
	}

	public String getFileLst() {
		return fileLst;
	}

	public void setFileLst(String fileLst) {
		this.fileLst = fileLst;
	}

	public String getSdtaName() {
		return sdtaName;
	}

	public void setSdtaName(String sdtaName) {
		this.sdtaName = sdtaName;
	}

	public String getSmachnName() {
		return smachnName;
	}

	public void setSmachnName(String smachnName) {
		this.smachnName = smachnName;
	}

	public long getSinstId() {
		return sinstId;
	}

	public void setSinstId(long sinstId) {
		this.sinstId = sinstId;
	}

	public String getCpId() {
		return cpId;
	}

	public void setCpId(String cpId) {
		this.cpId = cpId;
	}

	public String getdDtaName() {
		return dDtaName;
	}

	public void setdDtaName(String dDtaName) {
		this.dDtaName = dDtaName;
	}

	public String getdMachnName() {
		return dMachnName;
	}

	public void setdMachnName(String dMachnName) {
		this.dMachnName = dMachnName;
	}

	public String getReqId() {
		return reqId;
	}

	public void setReqId(String reqId) {
		this.reqId = reqId;
	}

	public short getqType() {
		return qType;
	}

	public void setqType(short qType) {
		this.qType = qType;
	}

	public int getDrqErrNo() {
		return drqErrNo;
	}

	public void setDrqErrNo(int drqErrNo) {
		this.drqErrNo = drqErrNo;
	}

	public short getReqStat() {
		return reqStat;
	}

	public void setReqStat(short reqStat) {
		this.reqStat = reqStat;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public String getSsDtaName() {
		return ssDtaName;
	}

	public void setSsDtaName(String ssDtaName) {
		this.ssDtaName = ssDtaName;
	}

	public String getSsMachnName() {
		return ssMachnName;
	}

	public void setSsMachnName(String ssMachnName) {
		this.ssMachnName = ssMachnName;
	}

	public String getsDtaSeq() {
		return sDtaSeq;
	}

	public void setsDtaSeq(String sDtaSeq) {
		this.sDtaSeq = sDtaSeq;
	}

	public String getsDtaDate() {
		return sDtaDate;
	}

	public void setsDtaDate(String sDtaDate) {
		this.sDtaDate = sDtaDate;
	}

	public Long getSsvcBegtime() {
		return ssvcBegtime;
	}

	public void setSsvcBegtime(Long ssvcBegtime) {
		this.ssvcBegtime = ssvcBegtime;
	}

	public int getTranRegid() {
		return tranRegid;
	}

	public void setTranRegid(int tranRegid) {
		this.tranRegid = tranRegid;
	}

	public short getSvcPrio() {
		return svcPrio;
	}

	public void setSvcPrio(short svcPrio) {
		this.svcPrio = svcPrio;
	}

	public String getCustPalIdx() {
		return custPalIdx;
	}

	public void setCustPalIdx(String custPalIdx) {
		this.custPalIdx = custPalIdx;
	}

	public String getSvcId() {
		return svcId;
	}

	public void setSvcId(String svcId) {
		this.svcId = svcId;
	}

	public Long getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(Long timeOut) {
		this.timeOut = timeOut;
	}

	public String getDepVersion() {
		return depVersion;
	}

	public void setDepVersion(String depVersion) {
		this.depVersion = depVersion;
	}

	public String getParVersion() {
		return parVersion;
	}

	public void setParVersion(String parVersion) {
		this.parVersion = parVersion;
	}

	public short getAckFlag() {
		return ackFlag;
	}

	public void setAckFlag(short ackFlag) {
		this.ackFlag = ackFlag;
	}

	public byte[] getSdoBuffer() {
		return sdoBuffer;
	}

	public void setSdoBuffer(byte[] sdoBuffer) {
		this.sdoBuffer = sdoBuffer;
	}

	public int getTransportFlag() {
		return transportFlag;
	}

	public void setTransportFlag(int transportFlag) {
		this.transportFlag = transportFlag;
	}

	public boolean isSameMachineFlag() {
		return sameMachineFlag;
	}

	public void setSameMachineFlag(boolean sameMachineFlag) {
		this.sameMachineFlag = sameMachineFlag;
	}

	public String getExternalNodeName() {
		return externalNodeName;
	}

	public void setExternalNodeName(String externalNodeName) {
		this.externalNodeName = externalNodeName;
	}

	public short getStidx() {
		return stidx;
	}

	public void setStidx(short stidx) {
		this.stidx = stidx;
	}

	public StackInfo[] getStack() {
		return stack;
	}

	/**
	 * Replaces the array without checking its length against stidx or STACK_SIZE; pushStack still
	 * caps the index at STACK_SIZE - 1 whatever the array length.
	 */
	public void setStack(StackInfo[] stack) {
		this.stack = stack;
	}

	public boolean isNetErrFlag() {
		return netErrFlag;
	}

	public void setNetErrFlag(boolean netErrFlag) {
		this.netErrFlag = netErrFlag;
	}

	public Long getPutQueueBeginTime() {
		return putQueueBeginTime;
	}

	public void setPutQueueBeginTime(Long putQueueBeginTime) {
		this.putQueueBeginTime = putQueueBeginTime;
	}

	/**
	 * Object.clone alone would leave both objects sharing one frame array. This method therefore
	 * builds a fresh array of STACK_SIZE and copies each frame from 0 to stidx through
	 * StackInfo.objectClone. With stidx 2, frames 0, 1 and 2 are cloned and slots 3 to 9 stay
	 * null; with stidx -1 the loop does not run and the clone gets an empty array. If cloning
	 * fails, the stack trace is printed and null is returned.
	 */
	public DrqMsgInfo objectClone()
	{
		DrqMsgInfo drqMsgInfoClone = null;	
		try{		
			drqMsgInfoClone =(DrqMsgInfo) super.clone();
			StackInfo[] stackClone = new StackInfo[STACK_SIZE];
			StackInfo stackInfoClone = null;
			for(int i = 0; i<=stidx ; i++)
			{
				// Each slot up to stidx must hold a frame, since objectClone is called on it.
				stackInfoClone = stack[i].objectClone();
				stackClone[i] = stackInfoClone;
			}
			drqMsgInfoClone.setStack(stackClone);
		}catch(CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		return drqMsgInfoClone;	
	}

	public String getLogStep() {
		return logStep;
	}

	public void setLogStep(String logStep) {
		this.logStep = logStep;
	}

	public String getBusSeqNo() {
		return busSeqNo;
	}

	public void setBusSeqNo(String busSeqNo) {
		this.busSeqNo = busSeqNo;
	}

	public boolean isRevsEndFlag() {
		return revsEndFlag;
	}

	public void setRevsEndFlag(boolean revsEndFlag) {
		this.revsEndFlag = revsEndFlag;
	}

	public boolean isFile() {
		return isFile;
	}

	public void setisFile(boolean isFile) {
		this.isFile = isFile;
	}

}
