/*
 * Caches the state of ZooKeeper service nodes under /FS_Services in a Guava loading cache, keyed
 * by paths of the form "/partId/svrName". Entries are filled by getInstData, either lazily through
 * the cache loader or eagerly through updateDirtyData, getData, putPartDirty and init. Each
 * successful read registers a data watcher whose callback, putDirty, marks the cached node
 * "dirty". Callers can then collect keys with getDirtyData or getRunData and refetch them, which
 * sets the status back to "run" and registers a new watcher.
 */
package com.seltaza.starring.file.cache;

import com.seltaza.starring.file.entity.ServicesNode;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.springframework.beans.factory.annotation.Autowired;

public class ClientCache{

	private Log					log			= LogFactory.getLog(this.getClass());
	/**
	 * Values are typed as Object, but every reader here casts them to ServicesNode, so only
	 * ServicesNode values may be stored.
	 */
	private LoadingCache<String, Object>	cache;	// 缓存
	private Set<String>		partWatcherSet	= Sets.newHashSet();				// 参与者客户端监视器集合
	
	/**
	 * Field injection sets this after the constructor runs; the cache loader only reads it when a
	 * load happens, and every method that reaches ZooKeeper needs it set.
	 */
	@Autowired
	private CuratorFramework curatorClient;
	/**
	 *
	 * 构造函数，缓存配置
	 *
	 * @param threads
	 *            并发线程数
	 * @param expireTime
	 *            过期时长，单位：秒
	 * @param initSize
	 *            缓存初始值
	 * @param maxsize
	 *            最大缓存项数
	 */
	public ClientCache(Integer threads, Integer expireTime, Integer initSize, Integer maxsize) {
		System.out.println("threads[" + threads + "], expireTime[" + expireTime + "], initSize[" + initSize
				+ "],maxsize[" + maxsize + "]");
		// Entries expire expireTime seconds after their last read or write, and the cache holds at
		// most maxsize entries; the listener below logs each removal and its cause.
		this.cache = CacheBuilder.newBuilder().concurrencyLevel(threads)
				.expireAfterAccess(expireTime, TimeUnit.SECONDS).initialCapacity(initSize).maximumSize(maxsize)
				.recordStats().removalListener(new RemovalListener<String, Object>() {

					@Override
					public void onRemoval(RemovalNotification<String, Object> notification) {
						log.debug(notification.getKey() + " was removed, cause is " + notification.getCause());
					}

				}).build(new CacheLoader<String, Object>() {

					@Override
					public ServicesNode load(String key) throws Exception {
						System.out.println("load..." + key);
						return getInstData(key);
					}
				});
	}

	/**
	 *
	 * 取得所有发生改变的数据
	 *
	 * @return
	 */
	public List<String> getDirtyData() {
		List<String> keyList = Lists.newArrayList();
		Set<Entry<String, Object>> set = this.cache.asMap().entrySet();
		// Iterates the live asMap view, so entries added or removed during the loop may or may not
		// be seen.
		for (Entry<String, Object> entry : set) {
			ServicesNode inst = (ServicesNode) entry.getValue();
			if (inst.getStatus().equals("dirty")) {
				keyList.add(entry.getKey());
			}
		}
		return keyList;
	}

	/**
	 *
	 * 取得所有运行状态数据
	 *
	 * @return
	 */
	public List<String> getRunData() {
		List<String> keyList = Lists.newArrayList();
		Set<Entry<String, Object>> set = this.cache.asMap().entrySet();
		for (Entry<String, Object> entry : set) {
			ServicesNode inst = (ServicesNode) entry.getValue();
			if (inst.getStatus().equals("run")) {
				keyList.add(entry.getKey());
			}
		}
		return keyList;
	}

	public Map<String, ServicesNode> getAllData() {
		Map<String, ServicesNode> map = Maps.newHashMap();
		Set<Entry<String, Object>> set = this.cache.asMap().entrySet();
		for (Entry<String, Object> entry : set) {
			ServicesNode inst = (ServicesNode) entry.getValue();
			map.put(entry.getKey(), inst);
		}
		return map;
	}

	/**
	 *
	 * 更新缓存并记录状态
	 * @param key
	 */
	public void updateDirtyData(final String key) {
		// Null or empty keys are ignored; otherwise the node is reread from ZooKeeper and its
		// cached entry is replaced.
		if (key != null && !key.isEmpty()) {
			log.debug("下载数据：/FS_Services"+ key);
			ServicesNode inst = getInstData(key);
			// 缓存并记录状态
			putData(key, inst);
		}
	}

	/**
	 *
	 * 从zookeeper获取数据，并监视节点变化
	 *
	 * @param key
	 * @return
	 */
	public ServicesNode getInstData(final String key) {

		ServicesNode inst = new ServicesNode();
		try {

			// A key such as "/p1/cli" splits into ["", "p1", "cli"], so index 1 is the partition
			// id and index 2 is the service name.
			String[] ks = key.split("/");
			String partId = ks[1];

			if (this.curatorClient.checkExists().forPath("/FS_Services" + key) != null) {
				// ZooKeeper watchers fire once, so after one change the node is only watched again
				// when getInstData runs for the same key.
				byte[] b = this.curatorClient.getData().usingWatcher(new Watcher(){

					@Override
					public void process(WatchedEvent event) {
						putDirty(key);
					}}).forPath("/FS_Services" + key);
				// If the node holds no data, nodeData is stored as an empty string rather than
				// null.
				String json = "";
				if (null != b) {
					json = new String(b);
				}
				log.debug("/FS_Services" + key + " , 客户端信息节点json:" + json);

				inst.setPartId(partId);
				inst.setSvrName(ks[2]);
				inst.setNodeData(json);
				inst.setStatus("run");
			} else {
				// A missing node is cached with status "nonexist" and no watcher, so later getData
				// calls will retry it.
				inst.setStatus("nonexist");
			}
		} catch (Exception e) {
			log.error("获取节点数据[/FS_Services" + key + "]失败");
			e.printStackTrace();
		}
		return inst;
	}

	/**
	 *
	 * 记录已监视的节点产生变化
	 *
	 * @param key
	 */
	private void putDirty(String key) {
		ServicesNode inst = null;
		try {
			// If the key has expired or was never cached, this get loads it through the loader
			// before it is marked dirty.
			inst = (ServicesNode)this.cache.get(key);
		} catch (ExecutionException e) {
			log.error("更新缓存[" + key + "]失败");
			e.printStackTrace();
		}
		if(inst != null){
			inst.setStatus("dirty");
		}
		this.cache.put(key, inst);
	}

	/**
	 *
	 * 更新缓存数据
	 *
	 * @param key
	 * @param inst
	 */
	public void putData(String key, ServicesNode inst) {
		this.cache.put(key, inst);
	}

	/**
	 *
	 * 获取缓存数据
	 *
	 * @param key
	 */
	public ServicesNode getData(String key)throws ExecutionException {
		// Any status other than "run", such as "dirty" or "nonexist", triggers a fresh read that
		// replaces the entry; for example, a node flagged dirty by its watcher comes back with
		// status "run".
		ServicesNode inst = (ServicesNode)this.cache.get(key);
		if(inst == null || (null != inst && !inst.getStatus().equals("run"))){
			inst = getInstData(key);
			putData(key, inst);
		}
		return inst;
	}

	/**
	 *
	 * 更新参与者客户端信息，并缓存数据
	 *
	 * @param key
	 *            分区节点路径
	 */
	public void putPartDirty(final String key) {

		String path = key;
		// Exceptions from listing or refreshing are printed and not rethrown, and the finally
		// block always removes path from partWatcherSet.
		try {
			log.info("重刷客户端信息列表开始...");
			List<String> svrNameList = this.curatorClient.getChildren().forPath("/FS_Services" + path);
			for (String svrName : svrNameList) {
				// For path "/p1" with children "svr" and "cli", this refreshes the keys "/p1/svr"
				// and "/p1/cli".
				String serviceId = path + "/" + svrName;
				updateDirtyData(serviceId);
			}
			log.info("重刷客户端信息列表结束...");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 将监视器客户端版本列表变化移除
			this.partWatcherSet.remove(path);
			log.info("移除监听器参与者版本列表变化：" + path);
		}
	}

	/**
	 *
	 * 初始化指定服务节点的缓存
	 *
	 * @param partId
	 * @param inst
	 */
	public void init(String partId,String inst) {
		log.info("##------初始化缓存客户端信息开始------##");

		try {
			/** 若服务根路径存在则可以继续 */
			System.out.println("1="+this.curatorClient.checkExists().forPath("/FS_Services"));
			System.out.println("cache.size()="+this.cache.size());

			// Checks the root, then the partition, then the service node; a missing partition or
			// service node prints a message and caches nothing.
			if (null != this.curatorClient.checkExists().forPath("/FS_Services")) {

				/** 若对应ID节点存在 */
				if (null != this.curatorClient.checkExists().forPath("/FS_Services/" + partId)) {
					// For partId "p1" and inst "cli", the key is "/p1/cli"; the cache.get below
					// loads it through the loader if it is absent.
					String servicesId = ("/" + partId + "/" + inst);
					/** 若对应服务节点存在，则可以缓存 */
					if (null != this.curatorClient.checkExists().forPath("/FS_Services" + servicesId)) {
						/** 第一次缓存该节点，对缓存做初始化 */
						if (null == this.cache.get(servicesId) ) {
							// 缓存并记录状态
							updateDirtyData(servicesId);
							log.info(servicesId);
						}
					} else {
						System.out.println("/FS_Services" + servicesId + ": is null");
					}

				} else {
					System.out.println("/FS_Services/" + partId + ": is null");
				}

			}
		} catch (ExecutionException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}

		log.info("##------初始化缓存客户端信息结束------##");
	}
}
