package com.seltaza.starring.respool;

import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.comm.PlatAllNodeInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.res.PlatPubInfo;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide runtime state, kept as a lazily created singleton. It can be serialized and later
 * installed again through setRuntimePool.
 */
public class RuntimePool implements Serializable {

	private static final long serialVersionUID = 6323165401427156744L;

	private static volatile RuntimePool runtimePool = null;
	private PlatAllNodeInfo platAllInfo = new PlatAllNodeInfo();// 当前服务信息id ALL 主机+当前port

	private PlatPubInfo platPubInfo = new PlatPubInfo();// 平台公共信息 oh和数据库连接地址

	private Map<String, DtaRunInfo> dtaInfoHashMap = new ConcurrentHashMap<String, DtaRunInfo>();// 运行时信息
																								// key
																								// 公共状态信息+“|”+ID或者一个状态信息（全局）
	private Map<String, Integer> custHashMap = new ConcurrentHashMap<String, Integer>();// 计数器 用于流水号 key
																						// 注册用户id

	/**
	 * 是否启动成功标识.
	 */
	private boolean runFlag = false;

	/**
	 * 机器参数
	 */
	private MchParm mchParm = null;

	/** J2EE运行环境. */
	public static final int J2EE = 1;
	/** J2SE运行环境. */
	public static final int J2SE = 2;

	/**
	 * Defaults to J2EE (1). The only other value defined here is J2SE (2).
	 */
	private int runType = RuntimePool.J2EE;

	public int getRunType() {
		return runType;
	}

	public void setRunType(int runType) {
		this.runType = runType;
	}

	/**
	 * @return the mchParm
	 */
	public MchParm getMchParm() {
		return mchParm;
	}

	/**
	 * @param mchParm
	 *            the mchParm to set
	 */
	public void setMchParm(MchParm mchParm) {
		this.mchParm = mchParm;
	}

	/**
	 * @return the runFlag
	 */
	public boolean isRunFlag() {
		return runFlag;
	}

	/**
	 * @param runFlag
	 *            the runFlag to set
	 */
	public void setRunFlag(boolean runFlag) {
		this.runFlag = runFlag;
	}

	/**
	 * @return the custHashMap
	 */
	public Map<String, Integer> getCustHashMap() {
		return custHashMap;
	}

	/**
	 * @param custHashMap
	 *            the custHashMap to set
	 */
	public void setCustHashMap(Map<String, Integer> custHashMap) {
		this.custHashMap = custHashMap;
	}

	/**
	 * Private so that code goes through getInstance. Deserialization still creates instances
	 * without running this constructor.
	 */
	private RuntimePool() {

	}

	/**
	 * Creates the instance on the first call. Later calls return the same one until setRuntimePool
	 * replaces it.
	 */
	public static RuntimePool getInstance() {
		if (runtimePool == null) {
			synchronized (RuntimePool.class) {
				if (runtimePool == null) {
					runtimePool = new RuntimePool();
				}
			}
		}
		return runtimePool;
	}

	/**
	 * The run type of the live instance is copied into rp before the swap. A restored pool
	 * therefore takes the current process's J2EE or J2SE setting, not the saved one. The live
	 * instance must already exist, so getInstance has to have been called first.
	 */
	protected static void setRuntimePool(RuntimePool rp) {
		rp.setRunType(RuntimePool.runtimePool.getRunType());
		runtimePool = rp;
	}

	/**
	 * 卸载 将此池放入 RuntimeSave 保存对象
	 */
	public void unload() {
		// Wraps this pool in a RuntimeSave and leaves the pool's own fields unchanged.
		RuntimeSave runsave = new RuntimeSave();
		runsave.setSavePool(this);

	}

	/**
	 * @return the platAllInfo
	 */
	public PlatAllNodeInfo getPlatAllInfo() {
		return platAllInfo;
	}

	/**
	 * @param platAllInfo
	 *            the platAllInfo to set
	 */
	public void setPlatAllInfo(PlatAllNodeInfo platAllInfo) {
		this.platAllInfo = platAllInfo;
	}

	/**
	 * @return the platPubInfo
	 */
	public PlatPubInfo getPlatPubInfo() {
		return platPubInfo;
	}

	/**
	 * @param platPubInfo
	 *            the platPubInfo to set
	 */
	public void setPlatPubInfo(PlatPubInfo platPubInfo) {
		this.platPubInfo = platPubInfo;
	}

	/**
	 * @return the dtaInfoHashMap
	 */
	public Map<String, DtaRunInfo> getDtaInfoHashMap() {
		return dtaInfoHashMap;
	}

	/**
	 * @param dtaInfoHashMap
	 *            the dtaInfoHashMap to set
	 */
	public void setDtaInfoHashMap(Map<String, DtaRunInfo> dtaInfoHashMap) {
		this.dtaInfoHashMap = dtaInfoHashMap;
	}

}
