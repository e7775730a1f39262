/*
 * Starts every monitor thread at node start-up and stops them together. start first fixes the
 * shared node name, then pulls each monitor from the Spring context and hands the DTA map to those
 * that need it. Each monitor runs on its own new thread and is recorded in a static list, which
 * stopAll walks in start order.
 */
package com.seltaza.starring.mons;

import com.seltaza.starring.mons.debug.DeBugManager;
import com.seltaza.starring.mons.desc.DtaCountManager;
import com.seltaza.starring.mons.desc.DtaInfoManager;
import com.seltaza.starring.mons.desc.SvcCountManager;
import com.seltaza.starring.mons.desc.SvcInfoManager;
import com.seltaza.starring.mons.desc.SystemManager;
import com.seltaza.starring.mons.sys.SysInfoManager;
import com.seltaza.starring.mons.tran.TranInfoManager;
import com.seltaza.starring.mons.warn.WarnInfoManager;
import com.seltaza.starring.mons.warn.WarnInfoPool;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.SpringUtil;

import java.util.ArrayList;
import java.util.Map;

/**
 * 监控管理总类
 * 
 */
public class MonsManager
{

	/**
	 * Never cleared, so a second start appends further entries.
	 */
	private static ArrayList<IMonsManager> list = new ArrayList<IMonsManager>();

	/**
	 * 启动所有监控
	 * 
	 * @param dtaMap
	 * @param nodeName
	 */
	public static void start(Map<String, DtaRunInfo> dtaMap,String nodeName)
	{
		/*
		 * 监控初始化设置nodeName
		 */
		BaseMons.setNodeName(nodeName);

		// getBean results are cast directly, so a bean of another type fails with
		// ClassCastException.
		SystemManager systemManager = (SystemManager) SpringUtil.getBean("systemManager");
		String initTime = DateTool.getCurDateTimeMil();
		systemManager.setInitTime(initTime);
		systemManager.setDtaMap(dtaMap);

		DtaCountManager dtaCountManager = (DtaCountManager) SpringUtil.getBean("dtaCountManager");
		SvcCountManager svcCountManager = (SvcCountManager) SpringUtil.getBean("svcCountManager");
		dtaCountManager.setDtaMap(dtaMap);
		svcCountManager.setDtaMap(dtaMap);
		DtaInfoManager dtaInfoManager = (DtaInfoManager) SpringUtil.getBean("dtaInfoManager");
		SvcInfoManager svcInfoManager = (SvcInfoManager) SpringUtil.getBean("svcInfoManager");


		// Each monitor gets its own new thread; BaseMons.begin renames that thread when the
		// monitor calls it.
		new Thread(systemManager).start();
		new Thread(dtaCountManager).start();
		new Thread(svcCountManager).start();
		new Thread(dtaInfoManager).start();
		new Thread(svcInfoManager).start();
		list.add(systemManager);
		list.add(dtaCountManager);
		list.add(svcCountManager);
		list.add(dtaInfoManager);
		list.add(svcInfoManager);

		/*
		 * 系统参数监控线程
		 */
		SysInfoManager sysInfoManager = (SysInfoManager) SpringUtil.getBean("sysInfoManager");
		new Thread(sysInfoManager).start();
		list.add(sysInfoManager);
		DeBugManager deBugManager = (DeBugManager) SpringUtil.getBean("deBugManager");
		new Thread(deBugManager).start();
		list.add(deBugManager);
		TranInfoManager tranInfoManager = (TranInfoManager) SpringUtil.getBean("tranInfoManager");
		// init runs on the calling thread, before the monitor thread starts.
		tranInfoManager.init();
		new Thread(tranInfoManager).start();
		list.add(tranInfoManager);

		 WarnInfoManager warnInfoManager = (WarnInfoManager)
		 SpringUtil.getBean("warnInfoManager");
		 // The warn monitor consumes the queue of the WarnInfoPool singleton, and the warn flag is
		 // raised before its thread starts.
		 warnInfoManager.setWarnQueue(WarnInfoPool.getInstance().getWarnQueue());
		 WarnInfoPool.getInstance();
		 WarnInfoPool.setWarnFlag(true);
		 new Thread(warnInfoManager).start();
		 list.add(warnInfoManager);

	}

	/**
	 * 结束所有监控进程
	 * 
	 */
	public static void stopAll()
	{
		// Calls stop on each recorded monitor in the order they were started.
		for (IMonsManager mons : list)
		{
			mons.stop();
		}
	}
}
