/*
 * Pulls messages for one ALA name from a queue and hands each one to a newly built instance that
 * runs on a task executor. init stores the configuration, and then run loops while the run info
 * reports DTA_RUN. On each pass it reserves an idle instance id for its priority, fetches a
 * message, builds an instance through the subclass's createALAInst, and submits it. The reserved
 * id goes back to the idle pool whenever no message arrives or dispatch fails.
 */
package com.seltaza.starring.scanner;

import com.seltaza.starring.bpm.IALAInst;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.SystemWait;

import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.springframework.core.task.TaskExecutor;

public abstract class MsgScannerImpl implements IScanner, Runnable {

	private short priority;
	private String alaName;
	private AlaParam alaParam;
	private String resVersion;
	private String parVersion;
	private String machName;
	private TaskExecutor taskExecutor;
	/**
	 * Set only when run starts, so getThread returns null until then.
	 */
	private Thread thread;
	private boolean instBingFlag;

	private DtaRunInfo dtaRunInfo;

	public String getMachName() {
		return machName;
	}

	public void setMachName(String machName) {
		this.machName = machName;
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}

	public short getPriority() {
		return priority;
	}

	public void setPriority(short priority) {
		this.priority = priority;
	}

	public TaskExecutor getTaskExecutor() {
		return taskExecutor;
	}

	public void setTaskExecutor(TaskExecutor taskExecutor) {
		this.taskExecutor = taskExecutor;
	}

	private ReentrantLock locker = new ReentrantLock();

	/**
	 * Must be called before run, because run reads alaName, dtaRunInfo and taskExecutor. alaParam
	 * must be non-null because its name is read here. The stored versions are not used by run,
	 * which takes versions from each message.
	 */
	public void init(TaskExecutor taskExecutor, AlaParam alaParam, String resVersion,String parVersion,
			DtaRunInfo dtaRunInfo, String machName,boolean instbingFlag) {
		this.taskExecutor = taskExecutor;
		this.alaParam = alaParam;
		this.resVersion = resVersion;
		this.parVersion = parVersion;
		this.dtaRunInfo = dtaRunInfo;
		this.alaName = alaParam.getName();
		this.machName = machName;
		this.instBingFlag = instbingFlag;
	}

	public void lock() {
	}

	public void unlock() {
	}

	@Override
	public void run() {
		this.thread = Thread.currentThread();
		this.thread.setName(this.alaName + " thread id is(ALA) : "
				+ this.thread.getId());
		DrqMsgInfo drqInfo = null;
		Long instno = 0L;
		SystemWait swait = new SystemWait();
		// The status is checked only between passes, so a stop takes effect after the current
		// message has been handed off.
		while (dtaRunInfo.getDta_stat() == DtaRunInfo.DTA_RUN) {
			instno = dtaRunInfo.getIdleDtaInstID(this.priority);
			// A null id means no idle instance exists for this priority, so the loop waits 50,
			// flushes the log and retries.
			if (null == instno) {
				TrcLog.log("MsgScannerImpl.log", this.alaName + "无空闲实例！", new Object[] {  });
				swait.sleep(50);
				try{
				BaseLog log = new BaseLog();
				log.writeLogToFile();
				}catch(Exception e){
					e.printStackTrace(com.seltaza.starring.log.BaseLog.getExpOut());
				}
				continue;
			}
			try {
				// The priority is negated when instBingFlag is false, so priority 3 queries with
				// -3. With the default priority 0, both branches pass 0.
				if(!instBingFlag)
					drqInfo = DRQ.getMsg(this.alaName, (short) -this.priority, 0L);
				else
					drqInfo = DRQ.getMsg(this.alaName, this.priority, 0L);
				if (null == drqInfo) {
					// 未取得消息
					dtaRunInfo.addIdleDtaInstID(this.priority, instno);
					continue;
				}
				// These locals shadow the fields, so each message's own versions select the
				// resource pool.
				String resVersion = drqInfo.getDepVersion();
				String parVersion = drqInfo.getParVersion();
				IALAInst inst = this.createALAInst();
				Map<String, ALA> alaParamMap = PoolOperate.getResPoolByVersion(
						resVersion).getAlaHashMap();
				// A pool without this ALA name causes a NullPointerException here, and the catch
				// below then returns the id.
				AlaParam alaParam = alaParamMap.get(alaName).getAlaParam();
				inst.init(resVersion, parVersion, this.priority, alaParam,
						drqInfo, this, dtaRunInfo, instno, this.machName);
				// After a successful submit, the id stays with the instance, and this loop does
				// not return it.
				this.taskExecutor.execute((Runnable) inst);
			} catch (Exception ex) {
				dtaRunInfo.addIdleDtaInstID(this.priority, instno);
				// 取得或者启动出错
				ex.printStackTrace();
			}
		}
	}

	public boolean isIdleInst() {
		// Asks the run info for its idle count without passing this scanner's priority.
		return dtaRunInfo.sizeIdleDtaInstID() > 0;
	}

	/**
	 * Called once per message. The result is cast to Runnable on submit, so it must implement
	 * Runnable.
	 */
	protected abstract IALAInst createALAInst();

}
