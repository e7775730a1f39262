/*
 * Runs a background loop that, once per configured scan interval, logs overdue transaction
 * messages and reclaims old versions of the shared resource and parameter pools. run waits on this
 * object's monitor between passes, and each pass runs recycleMessage and then recycleRespool,
 * which calls recyclePool once per pool type. checkOthNodeSHMstat stops a version from being
 * reclaimed while another node reports it attached. stop clears the loop flag and wakes the
 * waiting thread.
 */
package com.seltaza.starring.res;

import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.esb.drq.TranMsgReg;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.comm.NodeSyncInfo;
import com.seltaza.starring.struct.comm.ShmStatInfo;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.TranMsgInfo;
import com.seltaza.starring.struct.res.Resource;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

public class ResourceRecycl implements Runnable {
	/**
	 * Loop switch: run sets it on entry and stop clears it. Both methods are synchronized, so stop
	 * can only get in while run is inside wait or not running.
	 */
	private boolean flag = true;

	public synchronized void run() {
		this.flag = true;
		System.out
				.println("-------------------- \u5E73\u53F0\u8D44\u6E90\u56DE\u6536\u7EBF\u7A0B\u542F\u52A8\u6210\u529F  --------------------");
		Thread.currentThread().setName("ResourceRecycl id is : " + Thread.currentThread().getId());
		while (this.flag) {
			int scanTimeInt;
			ParmPool parmp = PoolOperate.getCurrVerParmPool();
			ESAdmin esadmin = parmp.getEsadmin();
			// Read again on every pass, so a new parameter pool version changes the interval.
			int scanTime = esadmin.getScanTime();

			// A value of 0 or less means 3000 ms; a setting of 5 gives 5000 ms.
			if (scanTime <= 0) {
				scanTimeInt = 3000;
			} else {
				scanTimeInt = scanTime * 1000;
			}

			try {
				// wait releases the monitor so stop can run; if it is interrupted, this pass is
				// skipped and the flag is checked again.
				wait(scanTimeInt);
			} catch (Exception ex) {
				continue;
			}

			try {
				recycleProcess();
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
				new ErrLog().errlog("10000", new Object[] {"资源回收进程处理失败！"});
				TransLog.getInstance().error("资源回收进程处理失败！", new Object[0]);
			} finally {
				try {
					new BaseLog().writeLogToFile();
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
		}
	}

	private void recycleProcess() throws BaseException {
		recycleMessage();

		recycleRespool();

	}

	private void recycleMessage() throws BaseException {
		TranMsgInfo[] msgTab = TranMsgReg.getAllTranMsg();
		int num = msgTab.length;
		for (int i = 0; i < num; ++i) {
			String dtaName = msgTab[i].getDtaName();
			String svcName = msgTab[i].getServiceName();
			long timeOut = msgTab[i].getTimeOut();
			if (timeOut <= 0L)
				continue;
			// A message is overdue only when its age exceeds timeOut by more than 1 ms: with
			// timeOut 5000, an age of 5002 ms qualifies and 5001 does not. A timeOut of 0 or less
			// exempts it.
			long timeWait = System.currentTimeMillis() - msgTab[i].getRegTime();

			if (timeWait <= timeOut + 1L)
				continue;
			short type = (short) msgTab[i].getType();
			// Nothing is logged for a message that getMsg does not return.
			DrqMsgInfo drq = DRQ.getMsg(dtaName, msgTab[i].getReqId(), type, -1L);
			if (drq == null) {
				continue;
			}
			System.out.println("\u4eceDTA[" + dtaName + "]" + "的[" + type + "]队列中回收服务[" + svcName + "]的超时消息["
					+ msgTab[i].getReqId() + "].timeOut:" + timeOut);

			TrcLog.error("rcycl.log", "从DTA[" + dtaName + "]" + "的[" + type + "]队列中回收服务[" + svcName + "]的超时消息["
					+ msgTab[i].getReqId() + "].timeOut:" + timeOut, new Object[0]);

			if (StringTool.isNullOrEmpty(drq.getCpId())) {
				continue;
			}

		}

	}

	private void recycleRespool() throws BaseException {

		ParmPool parmp = PoolOperate.getCurrVerParmPool();
		ESAdmin esAdmin = parmp.getEsadmin();
		int rcyShmTime = esAdmin.getRcyShmTime();// 资源回收共享内存时间
		// Pool versions idle longer than rcyShmTime seconds may be reclaimed; with no setting the
		// default is 15 × 60 × 1000 = 900000 ms.
		long timeOut = 15L;
		if (rcyShmTime > 0) {
			timeOut = rcyShmTime * 1000;
		} else {
			// 默认时间
			timeOut *= 60 * 1000;
		}

		RuntimePool runp = RuntimePool.getInstance();
		recyclePool(runp.getPlatPubInfo().getLocalInfo().getResPStatHashMap(), timeOut,
				runp.getPlatPubInfo().getLocalInfo().getCurResNewVer(), "RES_POOL");

		recyclePool(runp.getPlatPubInfo().getLocalInfo().getParmPStatHashMap(), timeOut,
				runp.getPlatPubInfo().getLocalInfo().getCurParNewVer(), "PARM_POOL");
	}

	private void recyclePool(Map<String, ShmStatInfo> map, long timeOut, String curVer, String poolType) {
		ShmStatInfo shmstat = null;
		ParmPool parmp = PoolOperate.getCurrVerParmPool();
		ESAdmin esadmin = parmp.getEsadmin();
		int maxShmVer = esadmin.getMaxShmVer();
		String[] verArray = new String[map.size()];
		map.keySet().toArray(verArray);
		// Version keys are ordered by the date they parse to, so older versions are handled first.
		Arrays.sort(verArray, new Comparator<String>() {
			public int compare(String version1, String version2) {
				Date date1 = DateTool.parseStringToDate(version1);
				Date date2 = DateTool.parseStringToDate(version2);
				return date1.compareTo(date2);
			}
		});
		for (String version : verArray) {
			if (version.equalsIgnoreCase(curVer)) {
				continue;
			}
			shmstat = map.get(version);

			String lastTranTime = shmstat.getLastTranTime();
			long lastTimeMillis;
			// A missing last transaction time counts as use just now, which leaves the attachment
			// flag to decide.
			if (StringTool.isNullOrEmpty(lastTranTime)) {
				lastTimeMillis = System.currentTimeMillis();
			} else {
				lastTimeMillis = DateTool.parseStringToDate(lastTranTime).getTime();
			}

			long timeWait = System.currentTimeMillis() - lastTimeMillis;
			// A version is kept only when it was used within timeOut and is still attached (1).
			// With timeOut 900000, an attached version last used 600000 ms ago is kept, while one
			// idle for 1200000 ms is marked.
			if (timeWait <= timeOut + 1L) {
				if (shmstat.getIsAttachment() == 1)
					continue;
			}

			// The version is marked 2 even when it is not reclaimed now, so later passes no longer
			// spare it as attached, however recent its use.
			shmstat.setIsAttachment(2);
			if (poolType.equalsIgnoreCase("PARM_POOL")) {
				// A parameter pool version is reclaimed only while more pools exist than maxShmVer
				// and no other node reports it attached.
				if (maxShmVer < PoolManager.getInstance().getParmPoolCount() && checkOthNodeSHMstat(version, poolType)) {
					PoolManager.getInstance().rcyParmPool(version);
				}

			} else {

				// Resource pools get the same test; any other pool type is skipped.
				if (!poolType.equalsIgnoreCase("RES_POOL") || maxShmVer >= PoolManager.getInstance().getResPoolCount()
						|| !checkOthNodeSHMstat(version, poolType))
					continue;
				PoolManager.getInstance().rcyResPool(version);
			}
		}
	}

	private boolean checkOthNodeSHMstat(String version, String poolType) {
		RuntimePool runp = RuntimePool.getInstance();
		ShmStatInfo othshmstat;
		for (Iterator itb = runp.getPlatAllInfo().getNodeInfoMap().entrySet().iterator(); itb.hasNext();) {
			Map.Entry entryb = (Map.Entry) itb.next();
			NodeSyncInfo nodeinfo = (NodeSyncInfo) entryb.getValue();
			othshmstat = null;
			if (poolType.equalsIgnoreCase("PARM_POOL")) {
				othshmstat = nodeinfo.getParmPStatHashMap().get(version);
			} else {
				if (!poolType.equalsIgnoreCase("RES_POOL"))
					continue;
				othshmstat = nodeinfo.getResPStatHashMap().get(version);
			}

			// Returns false at the first node whose map for this pool type holds the version with
			// attachment 1. Nodes lacking the version are ignored, and an empty node map yields
			// true.
			if ((othshmstat == null) || (othshmstat.getIsAttachment() != 1))
				continue;
			return false;
		}

		return true;
	}

	private void recycleResource() {
		Resource res = null;

		RuntimePool runp = RuntimePool.getInstance();
		Iterator it = runp.getPlatPubInfo().getResHashMap().entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry entry = (Map.Entry) it.next();
			res = (Resource) entry.getValue();

			long recycletime = res.getRcForceTime();
			if (System.currentTimeMillis() >= recycletime)
				ResourceManage.forceRecycl(res);
		}
	}

	public synchronized void stop() {
		this.flag = false;
		// notifyAll ends the pending wait. run then completes one more recycle pass before it sees
		// the cleared flag and leaves the loop.
		notifyAll();
	}
}
