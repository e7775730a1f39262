/*
 * Keeps the cluster-wide node map in RuntimePool current. synctask first rebuilds this machine's
 * NodeSyncInfo from local runtime state and stores it. When more than one machine is configured,
 * it then fetches each other node's snapshot over HTTP from that node's SyncProcServlet and stores
 * it under the node's key. A node that can't be read, or that answers with a non-200 status, is
 * recorded with state 0. The static localName set by init is sent by getSysMachInfo as the
 * caller's name, so init runs first.
 */
package com.seltaza.starring.comm;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.comm.DtaSyncInfo;
import com.seltaza.starring.struct.comm.NodeSyncInfo;
import com.seltaza.starring.struct.comm.SvcSyncInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.util.StringTool;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SyncInfoManager {
	/**
	 * Null until init first runs.
	 */
	private static String localName = null;

	private void init(ESAdmin esAdmin) {
		try {
			// 获取最新的参数池本机信息
			LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
			
			// 机器名称
			localName = localInfo.getLocMchName();

			NodeSyncInfo nodeSyncInfo = RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap().get(localName);
			Map<String, DtaRunInfo> dtaInfoMap = RuntimePool.getInstance().getDtaInfoHashMap();

			// A fresh entry is created the first time this machine is seen; otherwise the existing
			// entry is updated and put back.
			if (null == nodeSyncInfo) {
				nodeSyncInfo = new NodeSyncInfo();
			}

			// 节点名
			nodeSyncInfo.setMchName(localName);
			// 节点状态
			nodeSyncInfo.setMchStat(localInfo.getLocMchStat());
			nodeSyncInfo.setCurParNewVer(localInfo.getCurParNewVer());
			nodeSyncInfo.setCurResNewVer(localInfo.getCurResNewVer());

			// Copies DTA and service states into new concurrent maps, so the snapshot holds only
			// names, types and states rather than the DtaRunInfo objects themselves.
			ConcurrentHashMap<String, DtaSyncInfo> conDtaInfoMap = new ConcurrentHashMap<String, DtaSyncInfo>();
			for (String key : dtaInfoMap.keySet()) {
				DtaRunInfo dtaRunInfo = dtaInfoMap.get(key);

				DtaSyncInfo dtaSyncInfo = new DtaSyncInfo();
				dtaSyncInfo.setDtaName(key);
				dtaSyncInfo.setDtaType(dtaRunInfo.getDta_type());
				dtaSyncInfo.setDtaStat(dtaRunInfo.getDta_stat());

				ConcurrentHashMap<String, SvcSyncInfo> serviceStatMap = new ConcurrentHashMap<String, SvcSyncInfo>();
				for (String svckey : dtaRunInfo.getSrvInfoHashMap().keySet()) {
					SvcSyncInfo svcSyncInfo = new SvcSyncInfo();
					svcSyncInfo.setServiceName(dtaRunInfo.getSrvInfoHashMap().get(svckey).getServiceName());
					svcSyncInfo.setServiceStat(dtaRunInfo.getSrvInfoHashMap().get(svckey).getState());

					serviceStatMap.put(svckey, svcSyncInfo);
				}
				dtaSyncInfo.setServiceStatMap(serviceStatMap);
				conDtaInfoMap.put(key, dtaSyncInfo);
			}
			nodeSyncInfo.setDtaInfoMap(conDtaInfoMap);
			// 参数池集合列表
			nodeSyncInfo.setParmPStatHashMap(localInfo.getParmPStatHashMap());
			// 业务池集合列表
			nodeSyncInfo.setResPStatHashMap(localInfo.getResPStatHashMap());

			update(localName, nodeSyncInfo);
		} catch (Throwable e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
	}

	private void update(String key, NodeSyncInfo nodeSyncInfo) {
		if (key != null && nodeSyncInfo != null) {
			RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap().put(key,nodeSyncInfo);
		}
	}

	/**
	 * Synchronized so overlapping calls on the same manager don't interleave the local rebuild and
	 * the remote pulls.
	 */
	public synchronized void synctask(ESAdmin esAdmin) {
		init(esAdmin);
		// 获取机器参数信息
		ConcurrentHashMap<String, MchParm> machParmMap = esAdmin.getMachParmMap();

		// 存在多个节点时同步其他节点的信息
		if (machParmMap != null && machParmMap.size() > 1) {
			for (String key : machParmMap.keySet()) {
				if (!key.equals(localName)) {
					MchParm mchParm = machParmMap.get(key);
					NodeSyncInfo nodeSyncInfo = getSysMachInfo(mchParm);

					// A null here means the peer sent a serialized null, e.g. when it had no node
					// map; that case leaves the stored entry unchanged.
					if (null != nodeSyncInfo) {
						update(key, nodeSyncInfo);
					}
				}
			}
		}
	}

	/**  
	 * 功能描述：访问servlet来获取指定机器的同步信息
	 * @param mchParm
	 * @return NodeSyncInfo
	 */
	public static NodeSyncInfo getSysMachInfo(MchParm mchParm) {
		URL url = null;
		ObjectInputStream objInStream = null;
		NodeSyncInfo nodeSyncInfo = null;
		HttpURLConnection conn = null;
		InputStream is = null;

		StringBuffer urlAdd = new StringBuffer();
		urlAdd.append("http://");
		urlAdd.append(mchParm.getMchIP());
		urlAdd.append(":");
		urlAdd.append(mchParm.getMchPort());
		urlAdd.append("/");
		// 若配置了工程名则拼接到路径中
		if (!StringTool.isNullOrEmpty(mchParm.getWebProName())) {
			urlAdd.append(mchParm.getWebProName());
			urlAdd.append("/");
		}
		urlAdd.append("SyncProcServlet?localName=" + localName);

		try {
			url = new URL(urlAdd.toString().trim());
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// A connect timeout of 1 s and a read timeout of 30 s bound how long one unreachable
			// node can delay the whole sync pass.
			conn.setConnectTimeout(1000);
			conn.setReadTimeout(30000);
			conn.connect();

			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
				is = conn.getInputStream();
				// Deserializes the peer's reply but rejects any class that isSyncDataClass refuses
				// before that class is resolved.
				objInStream = new ObjectInputStream(is) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!isSyncDataClass(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "class not permitted in sync data");
						}
						return super.resolveClass(desc);
					}
				};
				// The reply must be a NodeSyncInfo; a failed cast, a rejected class or any other
				// failure falls to the catch blocks, which mark the node down.
				nodeSyncInfo = (NodeSyncInfo) objInStream.readObject();
			} else {
				// A non-200 reply is treated like an unreachable node.
				nodeSyncInfo = setErrorNodeSyncInfo(mchParm);
			}
		} catch (Exception e) {
			// 若遇到节点无法访问时,将该节点状态直接置为无效状态
			nodeSyncInfo = setErrorNodeSyncInfo(mchParm);
		} catch (Throwable e) {
			// 若遇到节点无法访问时,将该节点状态直接置为无效状态
			nodeSyncInfo = setErrorNodeSyncInfo(mchParm);
		} finally {
			if (null != conn) {
				conn.disconnect();
			}
			if (null != objInStream) {
				try {
					objInStream.close();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
		}

		return nodeSyncInfo;
	}

	private static boolean isSyncDataClass(String name) {
		String n = name;
		boolean isArray = false;
		// Strips every array dimension, e.g. "[[I" becomes "I" and "[Ljava.lang.String;" becomes
		// "Ljava.lang.String;".
		while (n.startsWith("[")) {
			n = n.substring(1);
			isArray = true;
		}
		if (isArray) {
			// A single remaining character is a primitive component type, so primitive arrays are
			// always allowed.
			if (n.length() == 1) {
				return true;
			}
			if (n.startsWith("L") && n.endsWith(";")) {
				n = n.substring(1, n.length() - 1);
			}
		}
		// Plain class names and object-array element names pass only under these package prefixes.
		return n.startsWith("java.lang.") || n.startsWith("java.util.") || n.startsWith("java.math.")
				|| n.startsWith("java.sql.") || n.startsWith("com.seltaza.starring.");
	}

	public static NodeSyncInfo setErrorNodeSyncInfo(MchParm mchParm) {
		NodeSyncInfo nodeSyncInfo = null;
		Map<String, NodeSyncInfo> machMap = RuntimePool.getInstance().getPlatAllInfo().getNodeInfoMap();

		// Reuses the stored entry when one exists, so its last known DTA and pool data are kept
		// and only the state changes.
		nodeSyncInfo = machMap.get(mchParm.getMchName());
		if (null == nodeSyncInfo) {
			nodeSyncInfo = new NodeSyncInfo();
			nodeSyncInfo.setMchName(mchParm.getMchName());
		}
		// State 0 marks the node as unreachable; SyncProcServlet sets it back to 1 when that node
		// next calls in.
		nodeSyncInfo.setMchStat(0);

		return nodeSyncInfo;
	}

	public static String getLocalMchName(ESAdmin esAdmin) {
		// Returned unchanged when no configured machine matches it by name or IP and no key is
		// "localhost".
		String machName = SysDef.LOCAL_MCH;
		ConcurrentHashMap<String, MchParm> machHashMap = null;
		try {
			machHashMap = esAdmin.getMachParmMap();
		} catch (Exception e) {
			throw new BaseException("13309",e,new Object[]{"ESAdmin中机器集合列表"});
		}
		if (machHashMap == null || machHashMap.size() == 0) {
			throw new BaseException("12107");
		}
		// Returns the map key of the first match; ConcurrentHashMap iteration order is
		// unspecified, so which of several matches wins is not fixed.
		for (String key : machHashMap.keySet()) {
			if (machName.equals(machHashMap.get(key).getMchName())|| machName.equals(machHashMap.get(key).getMchIP())
					|| "localhost".equals(key)) {
				machName = key;
				break;
			}
		}
		return machName;
	}
	
	/**** 测试代码 ****/
	public static void main(String[] args){
		MchParm mchParm = new MchParm();
		mchParm.setMchIP("127.0.0.1");
		mchParm.setMchPort("8091");
		mchParm.setMchName("QZJQ");
		getSysMachInfo(mchParm);
	}
}
