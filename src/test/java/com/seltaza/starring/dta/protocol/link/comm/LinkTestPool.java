/*
 * Builds the smallest resource and parameter pools a link test needs and installs them in
 * PoolManager under VER as the current versions, with M1 as the local machine. begin must run
 * before a LinkServer or LinkClient is started, and end removes both pools. Every test reuses the
 * same VER, so each begin replaces whatever an earlier test left. await is the polling helper the
 * link tests use for conditions changed on other threads.
 */
package com.seltaza.starring.dta.protocol.link.comm;

import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.Link;
import com.seltaza.starring.struct.res.LocalInfo;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * 链路测试用池：一个 DTA 带一条双工链路 L1(type 0 服务端 / 1 客户端)，本机 M1 节点 N1；另给回环地址上的空闲端口和等待工具。
 */
public class LinkTestPool {

	public static final String VER = "LINK_TEST";

	/**
	 * The returned conf matches L1: same name, both modes set to 1, long-link flag on, address
	 * 127.0.0.1.
	 */
	public static LinkConf begin(String dtaName, int linkType) throws Exception {
		Link link = new Link();
		link.setName("L1");
		link.setType(linkType);
		link.setWorkMode(1);
		link.setSrMode(1);
		DtaParam dtaParam = new DtaParam();
		dtaParam.setName(dtaName);
		dtaParam.getLinkList().put("L1", link);
		DTA dta = new DTA();
		dta.setDtaParm(dtaParam);
		ResPool pool = new ResPool();
		pool.getDtaHashMap().put(dtaName, dta);
		PoolManager.getInstance().getResPoolMap().put(VER, pool);
		ESAdmin admin = new ESAdmin();
		admin.setLogParam(new LogParam());
		MchParm mchParm = new MchParm();
		mchParm.setNodeId("N1");
		admin.getMachParmMap().put("M1", mchParm);
		ParmPool parmPool = new ParmPool();
		parmPool.setEsadmin(admin);
		PoolManager.getInstance().getParmPoolMap().put(VER, parmPool);
		// The current versions and the local info all point at VER, so both routes of lookup find
		// these pools.
		PoolManager.getInstance().setCurrResVersion(VER);
		PoolManager.getInstance().setCurrParmVersion(VER);
		LocalInfo local = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
		local.setLocMchName("M1");
		local.setCurResNewVer(VER);
		local.setCurParNewVer(VER);

		LinkConf conf = new LinkConf();
		// Port 0 asks the system for a free port. The socket closes before returning, so the port
		// is only likely to stay free until the test binds or connects to it.
		try (ServerSocket s = new ServerSocket(0)) {
			conf.setPort(s.getLocalPort());
		}
		conf.setIp("127.0.0.1");
		conf.setLinkName("L1");
		conf.setLongFlag(true);
		conf.setWorkMode(1);
		conf.setSrMode(1);
		return conf;
	}

	/**
	 * Only the two pools are removed; the current versions and local info still name VER until the
	 * next begin.
	 */
	public static void end() {
		PoolManager.getInstance().getResPoolMap().remove(VER);
		PoolManager.getInstance().getParmPoolMap().remove(VER);
	}

	public static void await(BooleanSupplier cond) throws InterruptedException {
		// Checks up to 250 times with 20 ms sleeps, about 5 seconds, then asserts the condition
		// once more so a change at the last moment still passes.
		for (int i = 0; i < 250 && !cond.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(cond.getAsBoolean());
	}
}
