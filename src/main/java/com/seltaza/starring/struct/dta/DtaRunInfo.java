/*
 * Holds the live runtime state of one DTA. This includes instance records keyed by ID, several
 * pools of idle instances and instance IDs, per-request timing and trace maps, service, customer
 * and node counters, and a 5x5 level matrix. Instances go into dtaInstHashMap first;
 * initIdleDtaInstMap then copies them into a bounded idle queue, which getIdleDtaInst and
 * addIdleDtaInst borrow from and return to. The ID pools are a single 5000-slot queue and a list
 * of per-priority queues built by initIdleDtaInstList, and their get and add methods lock on this
 * object. Most other members are plain fields behind getters and setters.
 */
package com.seltaza.starring.struct.dta;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 本结构用于存放dta运行中的一些请求情况，如交易数，交易时间，dtaInst占用情况等
 */
public class DtaRunInfo extends RuntimeCountInfo implements Serializable{
	private static final long serialVersionUID = 1L;
	///DTA 实例执行HashMap
	private Map<Long, DtaInstInfo> dtaInstHashMap= new ConcurrentHashMap<Long, DtaInstInfo>();
	// 延缓动态加载区域---------------start
	private ArrayList<Long> noHurryArray = new ArrayList<Long>();

	// 延缓动态加载区域---------------end
	///DTA 实例空闲队列
	/**
	 * BlockingQueue本身是线程安全的结构，不需要再加锁
	 */
	private BlockingQueue<DtaInstInfo> idleDtaInstMap = null;
	
	/**
	 * Keyed by reqId and svcName joined with no separator, so ("ab","c") and ("a","bc") both land
	 * on the key "abc"; being a ConcurrentHashMap, it rejects a null time with
	 * NullPointerException.
	 */
	private Map<String, Long> dtaInstInfoReqTimeMap = new ConcurrentHashMap<String, Long>();

	/**
	 * Fixed at 5000 IDs; adding a 5001st throws IllegalStateException from ArrayBlockingQueue.add.
	 */
	private BlockingQueue<Long> idleDtaInstList = new ArrayBlockingQueue<Long>(5000);	
	/**
	 * 按优先级划分的空闲实例ID队列，下标对应优先级
	 */
	private ArrayList<BlockingQueue<Long>> idleDtaInstLists = new ArrayList<BlockingQueue<Long>>();

	///服务信息对照表
	private Map<String, ServiceCountInfo> srvInfoHashMap = new ConcurrentHashMap<String, ServiceCountInfo>();
	
	///服务请求信息，ArrayList<DtaInstInfo>为交易的节点轨迹
	private Map<String, ArrayList<DtaInstInfo>> reqIdMap= new ConcurrentHashMap<String, ArrayList<DtaInstInfo>>();
	
	///服务请求信息，ArrayList<ServiceInfo>为交易的服务节点轨迹
	private Map<String, ArrayList<ServiceCountInfo>> reqSvcMap = new ConcurrentHashMap<String, ArrayList<ServiceCountInfo>>();
	///DTA状态（0 暂停服务 1 开始服务）
	private int dta_stat;
	// DTA类型
	private int dta_type;

	public static final int DTA_STOP = 0;
	public static final int DTA_RUN = 1;	
	///统计最小，最大处理时间
	private long minTradeTime=0;
	private long maxTradeTime=0;
	///总交易数
	private int  allTradeNum=0;
	///总交易并行数
	private int allParalNum=0;


	///请求队列信息
	private QueueStateInfo reqInfo = new QueueStateInfo();
	///返回队列信息
	private QueueStateInfo rspInfo = new QueueStateInfo();
	///接出队列信息
	private QueueStateInfo machInfo=new QueueStateInfo();
	
	///金融客户的交易统计列表	
	private Map<String,Integer> custHashMap = new ConcurrentHashMap<String, Integer>();

	private Map<String,Integer> svcHashMap = new ConcurrentHashMap<String, Integer>();
	
	///交易并行度数据
	private ParalMsgInfo paraMsgInfo = new ParalMsgInfo();	
	
	///服务调用分组统计
	private Map<String,NodeCountInfo> nodeHashMap = new ConcurrentHashMap<String,NodeCountInfo>();
	
//-------------------------综合层分级统计相关 start	
	/** 源dta类型 **/
	public static final int SRC_DTA = 1;
	
	/** 目标dta类型**/
	public static final int TARGET_DTA = 2;
	
	/** ALA **/
	public static final int ALA = 3;
	
	/** 综合前置机 **/
	public static final int IN_POINT = 4;
	
	/** 综合前置机 **/
	public static final int OUT_POINT = 5;
	

	///分层信息
	private int[][] tranLevel = new int[5][5];
	
	///分层关系表
	private  Map<String, Object[]> tranInfoMap = new ConcurrentHashMap<String, Object[]>();
	
//-------------------------综合层分级统计相关 end	
	
	public boolean isTimeOut(Object[] obj)
	{
		// The lock is the per-instance object field, not this, so isTimeOut does not wait on the
		// synchronized ID-pool methods; other code can share the same lock through getObject.
		synchronized(object)
		{
			// obj[0] is the timeout and obj[3] the write time, both Long and compared in the
			// milliseconds of currentTimeMillis; a missing or non-Long entry throws.
			long timeOut = ((Long)obj[0]).longValue();
			long writeTime = ((Long)obj[3]).longValue();
			// Strictly greater: with timeOut 3000 and a write 3000 ms ago the entry is still live,
			// while 3001 ms ago it has timed out.
			if ((System.currentTimeMillis() - writeTime) > timeOut)
			{
				// obj[4] is overwritten with the inverse of the result, so after each call it
				// reads true while live and false once expired.
				obj[4] = false;
				return true;
			}
			else
			{
				obj[4] = true;
				return false;
			}
		}
	}
	/**
	 * isTimeOut使用的同步锁对象
	 */
	private Integer object = new Integer(0);

	/**
	 * Static and mutable: one value shared by every DtaRunInfo in the JVM, starting at 1.
	 */
	public static int platformStatus = 1;
	
	/**
	 * Exposes the isTimeOut lock so callers can hold the same monitor.
	 */
	public Integer getObject()
	{
		return this.object;
	}
	
	public void initIdleDtaInstMap(int num)
	{
		// Replaces any earlier queue, so instances held only in the old one are dropped; num below
		// 1 throws IllegalArgumentException.
		this.idleDtaInstMap = new ArrayBlockingQueue<DtaInstInfo>(num);
		Iterator<DtaInstInfo> i = this.dtaInstHashMap.values().iterator();
		while(i.hasNext())
		{
			// add, not offer: if dtaInstHashMap holds more than num instances, the call throws
			// IllegalStateException and leaves the queue partly filled.
			this.idleDtaInstMap.add(i.next());
		}
	}
	
	public void addReqTime(String reqId,String svcName,Long value)
	{
		this.dtaInstInfoReqTimeMap.put(reqId+svcName, value);
	}
	
	public Long getReqTime(String reqId,String svcName)
	{
		return this.dtaInstInfoReqTimeMap.get(reqId+svcName);
	}
	
	public void removeReqTime(String reqId,String svcName)
	{
		this.dtaInstInfoReqTimeMap.remove(reqId+svcName);
	}
	
	public DtaInstInfo getIdleDtaInst()
	{
		// Non-blocking: returns null at once when no instance is idle.
		return this.idleDtaInstMap.poll();
	}
	
	/**
	 * The instance goes back idle (state 0), so the instance monitor no longer takes it for busy.
	 * Throws IllegalStateException when the queue already holds the capacity given to
	 * initIdleDtaInstMap.
	 */
	public void addIdleDtaInst(DtaInstInfo info)
	{
		info.setDtaInstState(DtaInstInfo.FREE);
		// Must follow initIdleDtaInstMap, which creates the queue.
		this.idleDtaInstMap.add(info);
	}
	
	public void clearIdleDtaInstMap()
	{
		this.idleDtaInstMap.clear();
	}

	public Map<String, ArrayList<ServiceCountInfo>> getReqSvcMap() {
		return reqSvcMap;
	}
	
	public synchronized Long getIdleDtaInstID()
	{
		// Returns null when the pool is empty; it reads only the single pool, not the per-priority
		// ones.
		return this.idleDtaInstList.poll();
	}
	
	public synchronized void addIdleDtaInstID(Long id)
	{
		this.idleDtaInstList.add(id);
	}
	
	public synchronized Long getIdleDtaInstID(int prio)
	{
		// prio must be below the list size set by initIdleDtaInstList (0 to 5); a larger value, or
		// any value after clearIdleDtaInstID, throws IndexOutOfBoundsException.
		BlockingQueue<Long> list = this.idleDtaInstLists.get(prio);
		if(null!=list)
		{
			return list.poll();
		}
		else
			return null;
	}
	
	public synchronized void addIdleDtaInstID(int prio,Long id)
	{
		// Out-of-range priorities are ignored without notice, so after clearIdleDtaInstID every
		// add here is dropped until initIdleDtaInstList runs again.
		if(prio<idleDtaInstLists.size())
		{
			BlockingQueue<Long> list = this.idleDtaInstLists.get(prio);
			if(null!=list)
			{
				// Duplicate IDs are refused with a console message; a new ID added to a queue that
				// already holds instNum IDs throws IllegalStateException.
				if(!list.contains(id))
					list.add(id);
				else
				{
					System.out.println("存在相同实例ID");
				}
			}
			else
			{
				list = new ArrayBlockingQueue<Long>(50);
				this.idleDtaInstLists.add(prio-1, list);
				list.add(id);
			}
		}
		
	}
	
	/**
	 * 清空并重新创建各优先级的空闲实例ID队列
	 * @param instNum
	 */
	public void initIdleDtaInstList(int instNum)
	{
		// Clearing first drops any IDs still waiting in the old queues.
		this.idleDtaInstLists.clear();
		BlockingQueue<Long> list = null;
		//第0层不用(实际从第1层开始)，为了跟优先级对应
		for(int i=0;i<=5;i++)
		{
			// Six queues, indices 0 to 5, each bounded by instNum; instNum below 1 throws
			// IllegalArgumentException.
			list = new ArrayBlockingQueue<Long>(instNum);
			this.idleDtaInstLists.add(list);
		}
	}
	/**
	 * 清空所有空闲实例ID
	 */
	public void clearIdleDtaInstID()
	{
		// Empties the list itself, not just its queues, leaving no priority slots at all.
		this.idleDtaInstLists.clear();
		this.idleDtaInstList.clear();
	}
	
	public int sizeIdleDtaInstID()
	{
		// Counts only the single 5000-slot pool.
		return this.idleDtaInstList.size();
	}
	
	public void setReqSvcMap(Map<String, ArrayList<ServiceCountInfo>> reqSvcMap) {
		this.reqSvcMap = reqSvcMap;
	}

	public Map<String, ArrayList<DtaInstInfo>> getReqIdMap() {
		return reqIdMap;
	}

	public void setReqIdMap(
			Map<String, ArrayList<DtaInstInfo>> reqIdMap) {
		this.reqIdMap = reqIdMap;
	}
	
	public synchronized void  executeTranLevel(int x,int y)
	{
		// x and y must be 0 to 4, or ArrayIndexOutOfBoundsException is thrown; the lock keeps
		// concurrent increments from losing counts.
		this.tranLevel[x][y]++;
	}

	public int getDta_stat() {
		return dta_stat;
	}
	public void setDta_stat(int dta_stat) {
		this.dta_stat = dta_stat;
	}

	public Map<Long, DtaInstInfo> getDtaInstHashMap() {
		return dtaInstHashMap;
	}
	public void setDtaInstHashMap(Map<Long, DtaInstInfo> dtaInstHashMap) {
		this.dtaInstHashMap = dtaInstHashMap;
	}
	public Map<String, ServiceCountInfo> getSrvInfoHashMap() {
		return srvInfoHashMap;
	}
	public void setSrvInfoHashMap(Map<String, ServiceCountInfo> srvInfoHashMap) {
		this.srvInfoHashMap = srvInfoHashMap;
	}
	public long getMinTradeTime() {
		return minTradeTime;
	}
	public void setMinTradeTime(long minTradeTime) {
		this.minTradeTime = minTradeTime;
	}
	public long getMaxTradeTime() {
		return maxTradeTime;
	}
	public void setMaxTradeTime(long maxTradeTime) {
		this.maxTradeTime = maxTradeTime;
	}
	
	public int getAllTradeNum() {
		return allTradeNum;
	}
	public void setAllTradeNum(int allTradeNum) {
		this.allTradeNum = allTradeNum;
	}
	public int getAllParalNum() {
		return allParalNum;
	}
	public void setAllParalNum(int allParalNum) {
		this.allParalNum = allParalNum;
	}
	
	public QueueStateInfo getReqInfo() {
		return reqInfo;
	}
	public void setReqInfo(QueueStateInfo reqInfo) {
		this.reqInfo = reqInfo;
	}
	public QueueStateInfo getRspInfo() {
		return rspInfo;
	}
	public void setRspInfo(QueueStateInfo rspInfo) {
		this.rspInfo = rspInfo;
	}
	public Map<String, Integer> getCustHashMap() {
		return custHashMap;
	}
	public void setCustHashMap(Map<String, Integer> custHashMap) {
		this.custHashMap = custHashMap;
	}
	public ParalMsgInfo getParaMsgInfo() {
		return paraMsgInfo;
	}
	public void setParaMsgInfo(ParalMsgInfo paraMsgInfo) {
		this.paraMsgInfo = paraMsgInfo;
	}
	public QueueStateInfo getMachInfo() {
		return machInfo;
	}
	public void setMachInfo(QueueStateInfo machInfo) {
		this.machInfo = machInfo;
	}
	public int getDta_type() {
		return dta_type;
	}
	public void setDta_type(int dta_type) {
		this.dta_type = dta_type;
	}
	public Map<String, NodeCountInfo> getNodeHashMap() {
		return nodeHashMap;
	}
	public void setNodeHashMap(Map<String, NodeCountInfo> nodeHashMap) {
		this.nodeHashMap = nodeHashMap;
	}
	public int[][] getTranLevel() {
		// Returns the live matrix, so callers see increments directly, but their reads do not take
		// the lock that executeTranLevel holds.
		return tranLevel;
	}
	public Map<String, Object[]> getTranInfoMap() {
		return tranInfoMap;
	}
	// 延缓动态加载区域---------------start
	// 放入等待实例数
	public synchronized void putNoHurryInstNum(Long num) {		
		// Appended at the tail and taken from the head by getNoHurryInstNum, giving first-in
		// first-out order.
		noHurryArray.add(num);

	}
	// 获得等待实例数
	public synchronized Long getNoHurryInstNum() {
		if (noHurryArray.size() > 0) {
			Long num = noHurryArray.get(0);
			noHurryArray.remove(0);	
			return num;
		} else {
			// -1 signals an empty list, so a stored -1 cannot be told apart from no entry.
			return -1L;
		}

	}
	// 延缓动态加载区域---------------end
	public Map<String, Integer> getSvcHashMap() {
		return svcHashMap;
	}
	public void setSvcHashMap(Map<String, Integer> svcHashMap) {
		this.svcHashMap = svcHashMap;
	}
	
	public BlockingQueue<DtaInstInfo> getIdleReqInstMap() {
		// This queue and the two below start null and are set only through their setters; no
		// method here fills or polls them.
		return idleReqInstMap;
	}
	public void setIdleReqInstMap(BlockingQueue<DtaInstInfo> idleReqInstMap) {
		this.idleReqInstMap = idleReqInstMap;
	}
	public BlockingQueue<DtaInstInfo> getIdleRspInstMap() {
		return idleRspInstMap;
	}
	public void setIdleRspInstMap(BlockingQueue<DtaInstInfo> idleRspInstMap) {
		this.idleRspInstMap = idleRspInstMap;
	}
	public BlockingQueue<DtaInstInfo> getIdleReqAndRspInstMap() {
		return idleReqAndRspInstMap;
	}
	public void setIdleReqAndRspInstMap(
			BlockingQueue<DtaInstInfo> idleReqAndRspInstMap) {
		this.idleReqAndRspInstMap = idleReqAndRspInstMap;
	}
	private BlockingQueue<DtaInstInfo> idleReqInstMap = null;
	private BlockingQueue<DtaInstInfo> idleRspInstMap = null;
	private BlockingQueue<DtaInstInfo> idleReqAndRspInstMap = null;
}
