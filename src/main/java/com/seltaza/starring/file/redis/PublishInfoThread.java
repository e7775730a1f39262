/*
 * Drains file-transfer entries from a shared map into a Redis cluster on a fixed period, storing
 * each entry as JSON under its map key. run() connects to the cluster once, then loops: it waits
 * on the lock for the configured period, moves every map entry into a local batch and writes the
 * batch out. stop() clears the flag and wakes the wait so the loop ends and the cluster connection
 * is closed. setInfoMap() must be called before run(), since the loop reads the map with no null
 * check.
 */
package com.seltaza.starring.file.redis;

import com.seltaza.starring.file.server.FileInfoBean;
import com.seltaza.starring.file.server.FileServerManager;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.TypeConversion;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisCluster;

public class PublishInfoThread implements Runnable {
	public ConcurrentHashMap<String, FileInfoBean> infoMap;
	private final Object object = new Object();// 用于wait/notify控制发布周期和停止
	private boolean flag = true;
	private JedisCluster jedis;

	@Override
	public void run() {
		try {
			// If the cluster address is missing or malformed, the thread returns here and
			// publishes nothing.
			initRedis();
		} catch (Exception e1) {
			e1.printStackTrace();
			return;
		}

		System.out.println("-------------------- 文件传输信息发布线程启动成功 --------------------");
		Thread.currentThread().setName("FileInfoPublish is : " + Thread.currentThread().getId());
		long timeWait = 1000L;
		while (flag) {
			synchronized (object) {
				try {

					// fs.publish.time is read again on every cycle as a millisecond wait, so a
					// changed value applies on the next round; a missing or empty value falls back
					// to 1000.
					timeWait = StringTool.isNullOrEmpty(FileServerManager.configMap.get("fs.publish.time")) ? 1000L
							: TypeConversion.StringTolong(FileServerManager.configMap.get("fs.publish.time"));
					object.wait(timeWait);
					if (!flag) {
						System.out.println("-------------------- 停止文件传输信息发布线程 --------------------");
						break;// 跳出循环，stop生效
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (!infoMap.isEmpty()) {
				try {

					HashMap<String, FileInfoBean> map = new HashMap<>();
					// Copying and then removing each key hands the batch off, so entries added
					// after this point wait for the next cycle instead of being sent twice.
					synchronized (infoMap) {
						for (String key : infoMap.keySet()) {
							map.put(key, infoMap.get(key));
							infoMap.remove(key);
						}
					}

					for (String key : map.keySet()) {
						map.put(key, map.get(key));
						jedis.set(key, JSONObject.toJSON(map.get(key)).toString());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		try {
			jedis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initRedis() throws Exception {

		String address = FileServerManager.configMap.get("fs.publish.address");
		// 地址格式: host:port,host:port,...
		Set<HostAndPort> nodes = new LinkedHashSet<>();
		if (StringTool.isNullOrEmpty(address)) {
			throw new Exception("未定义redis集群地址！");
		}
		String[] addressMess = address.split(",");
		// Each node is split at its first colon, e.g. "nodeA:7000" gives host nodeA and port 7000;
		// an entry without a colon or with a non-numeric port throws, and run() stops before the
		// loop.
		for (String ipAport : addressMess) {
			nodes.add(new HostAndPort(ipAport.substring(0, ipAport.indexOf(":")),
					Integer.parseInt(ipAport.substring(ipAport.indexOf(":") + 1))));
		}

		jedis = new JedisCluster(nodes);

	}

	/**
	 * 停止发布服务
	 */
	public void stop() {
		synchronized (object) {
			// The flag is changed under the same lock used by wait(), so the notify cannot slip in
			// between the wait returning and the flag check.
			flag = false;
			object.notify();// 唤醒正在运行的线程 这里就是wait()的线程，使其跳过while循环
		}

	}

	public ConcurrentHashMap<String, FileInfoBean> getInfoMap() {
		return infoMap;
	}

	public void setInfoMap(ConcurrentHashMap<String, FileInfoBean> infoMap) {
		this.infoMap = infoMap;
	}

}
