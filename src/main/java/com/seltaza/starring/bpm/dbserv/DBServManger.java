/*
 * Runs the DBSERV asynchronous database service on this machine and keeps its daily execution
 * records. startDBServ looks up the DBSERV pipe's settings for the local machine name and
 * registers instances 1..instNum and the DBSERV_NAME service in the runtime pool. It then
 * initialises the DRQ queue and starts one DBServExecutor thread per instance. stopDBServ clears
 * the run flags, wakes blocked threads through the queue, waits a bounded time for each thread,
 * marks everything stopped and saves the records. Records added through addProcessInfo build up in
 * memory under the processInfo lock. On a change of day, or on stop, the day's file is rewritten
 * as a JSON array.
 */
package com.seltaza.starring.bpm.dbserv;

import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.bean.DBServSqlInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * 异步数据库服务管理类
 * 按本机DBSERV配置的实例数启动DBServExecutor线程，并记录当天的执行信息。
 * 当天记录保存在内存中，换日或停止服务时写入WORK_DIR/DBSERV/yyyyMMdd（JSON数组），供管理台查询历史。
 */
public class DBServManger {

	/**
	 * Lazily created singleton; because getInstance is synchronized, concurrent first calls still
	 * create only one manager.
	 */
	private static DBServManger dbServManger = null;

	/**
	 * 异步数据库服务管道名
	 */
	private String dtaName = "DBSERV";

	/**
	 * 执行线程及其任务，下标一一对应
	 */
	private List<DBServExecutor> executorList = new ArrayList<DBServExecutor>();
	/**
	 * startDBServ fills executorList and threadList together, so index i in one list pairs with
	 * index i in the other; stopDBServ depends on that pairing and clears both lists.
	 */
	private List<Thread> threadList = new ArrayList<Thread>();

	/**
	 * 停止时等待每个执行线程结束的最长时间（毫秒）
	 */
	private static final long STOP_WAIT = 5000L;

	/**
	 * 记录所属日期 yyyyMMdd
	 */
	private String dayTime;

	/**
	 * 本次运行中当天的执行记录
	 */
	private List<DBServSqlInfo> processInfo = new ArrayList<DBServSqlInfo>();

	/**
	 * 本次运行前已写入当天记录文件的记录
	 */
	private List<Object> savedInfo = new ArrayList<Object>();

	/**
	 * This one shared Jackson mapper writes the records as a JSON array and reads them back as
	 * untyped values; it is only used while the processInfo lock is held.
	 */
	private static ObjectMapper mapper = new ObjectMapper();

	/**
	 * 获取异步数据库服务管理实例
	 * 
	 * @return
	 */
	public static synchronized DBServManger getInstance() {
		if (dbServManger == null) {
			dbServManger = new DBServManger();
		}
		return dbServManger;
	}

	/**
	 * 启动异步数据库服务
	 */
	public synchronized void startDBServ() {
		ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
		String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();

		DtaParm dtaParm = admin.getDtaParm(dtaName);
		// 配置中没有本机时不启动
		if (dtaParm == null) {
			return;
		}
		// The local machine name is the key into the pipe's per-machine map, so a machine missing
		// from DBSERV's configuration starts nothing, and a non-empty threadList stops a second
		// start from doubling the threads.
		DtaMch dtaMch = dtaParm.getDtaMchMap().get(machineName);
		if (dtaMch == null) {
			return;
		}
		// 已启动
		if (!threadList.isEmpty()) {
			return;
		}

		// 运行态信息，执行线程按实例号(1..instNum)统计
		Map<String, DtaRunInfo> dtaRunInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();
		DtaRunInfo dtaRunInfo = dtaRunInfoMap.get(dtaName);
		if (dtaRunInfo == null) {
			dtaRunInfo = new DtaRunInfo();
			dtaRunInfo.setDta_type(DtaRunInfo.ALA);
			dtaRunInfoMap.put(dtaName, dtaRunInfo);
		}
		// Instance ids are longs from 1 to instNum. Existing entries are reused and reset to FREE,
		// so a restart after a stop turns STOP instances back to FREE. With instNum 0, no instance
		// or thread is created, yet the queue is still initialised and the pipe is still marked
		// running.
		int instNum = dtaMch.getInstNum();
		Map<Long, DtaInstInfo> instMap = dtaRunInfo.getDtaInstHashMap();
		for (long i = 1; i <= instNum; i++) {
			DtaInstInfo instInfo = instMap.get(i);
			if (instInfo == null) {
				instInfo = new DtaInstInfo();
				instMap.put(i, instInfo);
			}
			instInfo.setInstId(i);
			instInfo.setDtaName(dtaName);
			instInfo.setDtaInstState(DtaInstInfo.FREE);
			instInfo.setType(1);
			instInfo.setPrio(1);
		}
		// 登记服务DBSERV_NAME，路由检查按服务状态选机器
		ServiceCountInfo svcInfo = dtaRunInfo.getSrvInfoHashMap().get(SysDef.DBSERV_NAME);
		if (svcInfo == null) {
			svcInfo = new ServiceCountInfo();
			svcInfo.setDtaName(dtaName);
			svcInfo.setServiceName(SysDef.DBSERV_NAME);
			dtaRunInfo.getSrvInfoHashMap().put(SysDef.DBSERV_NAME, svcInfo);
		}
		svcInfo.setState(1);

		// 初始化消息队列
		DRQ.initMsg(dtaName);
		// The queue is initialised and the pipe is marked DTA_RUN before any executor thread is
		// started below.
		dtaRunInfo.setDta_stat(DtaRunInfo.DTA_RUN);

		// Executor numbers run from 1 to instNum, the same values as the instance ids registered
		// above.
		for (int i = 1; i <= instNum; i++) {
			DBServExecutor executor = new DBServExecutor(i);
			Thread thread = new Thread(executor);
			executorList.add(executor);
			threadList.add(thread);
			thread.start();
		}
		System.out.println("异步数据库服务[" + dtaName + "]启动" + instNum + "个执行线程");
	}

	/**
	 * 停止异步数据库服务，并保存当天执行记录
	 */
	public synchronized void stopDBServ() {
		// 先清除所有线程的运行标志，再唤醒阻塞在队列上的线程
		for (DBServExecutor executor : executorList) {
			// All flags are cleared before any wake-up, so a thread released by popRequest already
			// finds its flag false.
			executor.setFlag(false);
		}
		for (Thread thread : threadList) {
			try {
				// popRequest is called once for each executor thread; a failure for one thread is
				// logged and the remaining threads are still woken.
				DRQ.getMsgGroup(dtaName).popRequest(thread);
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
		for (int i = 0; i < threadList.size(); i++) {
			try {
				// An executor that already reports isStop is not joined. Any other is waited on
				// for at most STOP_WAIT, so with 3 running threads the stop can block for about 15
				// seconds.
				if (!executorList.get(i).isStop()) {
					threadList.get(i).join(STOP_WAIT);
				}
			} catch (InterruptedException e) {
				// Restoring the interrupt flag keeps the interruption visible to the caller; later
				// join calls in this loop then throw at once instead of waiting.
				Thread.currentThread().interrupt();
			}
		}

		// Only a stop that follows a real start clears the queue and marks the instances and the
		// pipe stopped; a second stop call still reaches the record save below.
		if (!threadList.isEmpty()) {
			// 清理队列，释放仍在等待的线程
			DRQ.clearMsg(dtaName);
			DtaRunInfo dtaRunInfo = RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName);
			if (dtaRunInfo != null) {
				for (DtaInstInfo instInfo : dtaRunInfo.getDtaInstHashMap().values()) {
					instInfo.setDtaInstState(DtaInstInfo.STOP);
				}
				dtaRunInfo.setDta_stat(DtaRunInfo.DTA_STOP);
			}
		}
		executorList.clear();
		threadList.clear();

		// saveProcessInfo needs the processInfo lock, which addProcessInfo and getProcessInfo also
		// take, so a save never overlaps with adding a record.
		synchronized (processInfo) {
			saveProcessInfo();
		}
	}

	/**
	 * 添加一条执行记录。记录日期与当前不同时，先把前一天的记录写入文件
	 * 
	 * @param sqlInfo 执行记录
	 */
	public void addProcessInfo(DBServSqlInfo sqlInfo) {
		synchronized (processInfo) {
			// Removing the dashes turns a yyyy-MM-dd day into the yyyyMMdd key used for file
			// names; a record from a new day first saves the previous day's records.
			switchDay(sqlInfo.getDayTime().replace("-", ""));
			processInfo.add(sqlInfo);
		}
	}

	/**
	 * 获取当天的执行记录
	 * 
	 * @return 执行记录列表（副本）
	 */
	public List<DBServSqlInfo> getProcessInfo() {
		synchronized (processInfo) {
			// Querying also rolls the day over by the current clock. The returned copy holds only
			// the records added in this run, not those loaded into savedInfo from the file.
			switchDay(new SimpleDateFormat("yyyyMMdd").format(new Date()));
			return new ArrayList<DBServSqlInfo>(processInfo);
		}
	}

	/**
	 * 切换记录日期。调用方须持有processInfo锁
	 * 
	 * @param day yyyyMMdd
	 */
	private void switchDay(String day) {
		// The same day is a no-op. On the first call dayTime is null, so nothing is saved. The new
		// day's file is loaded so that a later save keeps the records written by an earlier run.
		if (day.equals(dayTime)) {
			return;
		}
		if (dayTime != null) {
			saveProcessInfo();
		}
		processInfo.clear();
		dayTime = day;
		savedInfo = loadRecords(day);
	}

	/**
	 * 将当天记录（含本次运行前已保存的）写入记录文件。调用方须持有processInfo锁
	 */
	private void saveProcessInfo() {
		// If this run recorded nothing, the file is left untouched, so an empty run never rewrites
		// an existing day file.
		if (dayTime == null || processInfo.isEmpty()) {
			return;
		}
		// The file is rewritten whole, with earlier saved records first and then this run's in
		// insertion order; for example, 2 loaded records plus 3 added ones give a 5-element array.
		List<Object> records = new ArrayList<Object>(savedInfo);
		records.addAll(processInfo);
		File file = getRecordFile(dayTime);
		try {
			// Missing parent directories are created first; a write failure is only logged and not
			// rethrown.
			file.getParentFile().mkdirs();
			mapper.writeValue(file, records);
		} catch (IOException e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
	}

	/**
	 * 读取某天已保存的记录
	 * 
	 * @param day yyyyMMdd
	 * @return 记录列表，文件不存在或无法解析时为空
	 */
	private List<Object> loadRecords(String day) {
		File file = getRecordFile(day);
		if (file.exists()) {
			try {
				// Records are read back as generic JSON values, not as DBServSqlInfo. A file that
				// cannot be parsed is logged and treated as empty, so the next save replaces its
				// contents.
				return mapper.readValue(file, new TypeReference<List<Object>>() {
				});
			} catch (IOException e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
		return new ArrayList<Object>();
	}

	private File getRecordFile(String day) {
		// Record files are named by the day alone, with no extension, under WORK_DIR in a folder
		// named after the pipe, for example WORK_DIR/DBSERV/yyyyMMdd.
		return new File(SysDef.WORK_DIR + File.separator + dtaName + File.separator + day);
	}
}
