/*
 * Runs ResourceRecycl on its own thread against three parameter pools placed directly in
 * PoolManager's pool map and the local status map. Each pool reads as long idle because its last
 * transaction time is set to its own version string. With at most one kept version and short
 * recycle and scan times, the test waits up to about five seconds for the middle version to
 * vanish, then stops the thread. It checks that the middle version was removed, that the oldest
 * stays with attachment flag 2 because another node still lists it, and that the current version
 * stays. tearDown removes everything the test added.
 */
package com.seltaza.starring.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.comm.NodeSyncInfo;
import com.seltaza.starring.struct.comm.ShmStatInfo;
import com.seltaza.starring.struct.res.LocalInfo;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

/**
 * 资源回收线程：参数池版本数超过 MaxShmVer 时，回收空闲超过 RcyShmTime 的旧版本(最旧的先)，
 * 当前版本与其他节点仍在使用的版本不回收，后者只标记为 2。
 */
public class ResourceRecyclTest {

	private static final String V1 = "2026/12/01 10:00:00";
	private static final String V2 = "2026/12/02 10:00:00";
	private static final String V3 = "2026/12/03 10:00:00";

	/**
	 * Live views of singleton maps, read and changed by the recycling thread while the test polls
	 * them.
	 */
	private final Map<String, ParmPool> pools = PoolManager.getInstance().getParmPoolMap();
	private final LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();

	private static ShmStatInfo stat(String version) {
		ShmStatInfo info = new ShmStatInfo();
		info.setShareMemVer(version);
		info.setIsAttachment(1);
		// The version string doubles as the last transaction time, so each version reads as long
		// idle beyond RcyShmTime.
		info.setLastTranTime(version); // 早已空闲
		return info;
	}

	@After
	public void tearDown() {
		for (String v : new String[] { V1, V2, V3 }) {
			pools.remove(v);
			local.getParmPStatHashMap().remove(v);
		}
		RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap().remove("NodeB");
		PoolManager.getInstance().setCurrParmVersion(null);
	}

	@Test
	public void recyclesOldestIdleVersionNotUsedByOtherNodes() throws Exception {
		ESAdmin admin = new ESAdmin();
		admin.setLogParam(new LogParam());
		// Keep at most one version, recycle after one unit idle, scan every unit; the same ESAdmin
		// serves all three pools.
		admin.setMaxShmVer(1);
		admin.setRcyShmTime(1);
		admin.setScanTime(1);
		for (String v : new String[] { V1, V2, V3 }) {
			ParmPool pool = new ParmPool();
			pool.setParmVersion(v);
			pool.setEsadmin(admin);
			pools.put(v, pool);
			local.getParmPStatHashMap().put(v, stat(v));
		}
		// V3 is current both in PoolManager and in the local info, so it is never a candidate.
		PoolManager.getInstance().setCurrParmVersion(V3);
		local.setCurParNewVer(V3);
		NodeSyncInfo nodeB = new NodeSyncInfo();
		nodeB.setMchName("NodeB");
		// NodeB lists V1, so V1 is kept and only flagged; V2 is the oldest version nobody else
		// uses.
		nodeB.getParmPStatHashMap().put(V1, stat(V1));
		RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap().put("NodeB", nodeB);

		ResourceRecycl recycl = new ResourceRecycl();
		Thread thread = new Thread(recycl);
		thread.start();
		try {
			// Polls every 100 ms, at most 50 times, and leaves as soon as V2 is gone.
			for (int i = 0; i < 50 && pools.containsKey(V2); i++) {
				Thread.sleep(100);
			}
		} finally {
			// stop comes before join so the loop can end; join is bounded to five seconds.
			recycl.stop();
			thread.join(5000);
		}
		assertFalse(pools.containsKey(V2));
		assertFalse(local.getParmPStatHashMap().containsKey(V2));
		assertTrue(pools.containsKey(V1));
		assertEquals(2, local.getParmPStatHashMap().get(V1).getIsAttachment());
		assertTrue(pools.containsKey(V3));
	}
}
