/*
 * Starts, tracks and stops file transfer servers in two modes. start() launches every server
 * defined in the current parameter pool for the local machine, then one platform server.
 * startConsole(), reached from main, launches one server from the fs.* keys in ResPool.configMap,
 * plus an optional info server. Every server launch goes through startAlone, which records the
 * server in map under its service name and in addrMap under ip+port; the stop methods use these
 * maps to find servers. The static infoMap is shared by every server, the info server and the
 * publishing thread.
 */
package com.seltaza.starring.file.server;

import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.redis.PublishInfoThread;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.LoadResources;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.FSrvParm;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.TypeConversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 文件服务器启动与监控
 * 
 */
public class FileServerManager {
	// 储存所有运行中的文件服务器，键为服务名
	private Map<String, Object> map = new HashMap<String, Object>();

	// 地址与端口到服务名的对应关系
	private Map<String, String> addrMap = new HashMap<String, String>();

	/**
	 * Holds the publishing settings fs.isInfoPub, fs.publish.time and fs.publish.address, written
	 * by start or startConsole only when publishing is enabled.
	 */
	public static Map<String, String> configMap = new HashMap<String, String>();

	/**
	 * One concurrent map is handed to every FSServer, FSInfoServer and PublishInfoThread, so all
	 * of them work on the same transfer records.
	 */
	public static ConcurrentHashMap<String, FileInfoBean> infoMap = new ConcurrentHashMap<String, FileInfoBean>();

	/* 错误日志打印类 */
	private ErrLog errLog = new ErrLog();

	private static FileServerManager fSvrManager = null;

	/**
	 * Creates the instance on the first call and returns that same instance on later calls.
	 */
	public static FileServerManager getInstance() {
		if (fSvrManager == null)
			fSvrManager = new FileServerManager();

		return fSvrManager;
	}

	// 实时信息
	private static PublishInfoThread infoThread = new PublishInfoThread();

	/**
	 * @param fSvcName
	 *            服务名，作为插入map的键
	 * @param ipAddress
	 *            发布所在机器的ip地址
	 * @param port
	 *            监听端口
	 * @param maxNum
	 *            最大线程数
	 * @param minNum
	 *            最小线程数
	 * @param recvDir
	 *            接收文件存放的目录
	 * @param sendDir
	 *            发送文件存放的目录
	 */
	public void startAlone(String fSvcName, String ipAddress, int port,
			int maxNum, int minNum, String recvDir, String sendDir) {
		// The minNum argument becomes the minimum thread count and maxNum the maximum; both
		// directories are passed through unchanged.
		FSServer fSServer = new FSServer();
		fSServer.setStartIpAddress(ipAddress);
		fSServer.setStartPort(port);
		fSServer.setMaxThreadNum(maxNum);
		fSServer.setMinThreadNum(minNum);
		fSServer.setRecvPath(recvDir);
		fSServer.setSendPath(sendDir);
		// 上传信息
		fSServer.setInfoMap(infoMap);

		// Any startup failure ends the whole process, so a caller's loop never continues past a
		// server that failed to start.
		try {
			fSServer.startServer();
			// Both maps are updated only after startServer returns without throwing. The addrMap
			// key is plain concatenation, so "host" and 9000 give "host9000"; stop(ipAddress,
			// port) must build the key the same way.
			map.put(fSvcName, fSServer);
			addrMap.put(ipAddress + port, fSvcName);
		} catch (BaseException e) {
			e.printStackTrace(BaseLog.getExpOut());
			errLog.errlog("10000", new Object[] { e });
			System.exit(-1);// 防止没有启动成功的程序在运行
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			errLog.errlog("10000", new Object[] { e });
			System.exit(-1);// 防止没有启动成功的程序在运行
		} catch (Throwable e) {
			e.printStackTrace(BaseLog.getExpOut());
			errLog.errlog("10000", new Object[] { e });
			System.exit(-1);// 防止没有启动成功的程序在运行
		}
	}

	/**
	 * 启动所有MinaServer
	 */
	public void start() {
		try {
			// Exceptions from these parameter lookups reach the catch blocks below, while
			// startAlone handles its own startup failures by exiting.
			ParmPool parmPool = PoolOperate.getCurrVerParmPool();

			// 拿到易开通参数
			ESAdmin esAdmin = parmPool.getEsadmin();
			// 拿到所有 要启动的 文件服务器参数列表
			ConcurrentHashMap<String, FSrvParm> list = esAdmin
					.getfSrvParmMap();

			// 拿到本机名称
			String machineName = RuntimePool.getInstance().getPlatPubInfo()
					.getLocalInfo().getLocMchName();

			// 遍历所有 MinaServer参数
			for (FSrvParm fsrvParm : list.values()) {
				// 校验是否是本机
				if (!machineName.equals(fsrvParm.getMchName()))
					continue;

				// 拿到对象内容
				int port = TypeConversion.StringToint(fsrvParm.getfSrvPort());
				// The parameter's fSPNum is used as the minimum thread count and getMaxCNum as the
				// maximum.
				startAlone(fsrvParm.getfSrvName(), fsrvParm.getfSrvIP(), port,
						fsrvParm.getMaxCNum(), fsrvParm.getfSPNum(),
						fsrvParm.getRcvFileDir(), fsrvParm.getSndFileDir());

				// 注册服务
				if (esAdmin.isMicroSvcFrame()) {
					// 必须在微服务框架模式下，才可以注册服务
					if (fsrvParm.isRegSvrFlag())
						// 是否注册文件服务器上线
						registSvc(fsrvParm.getfSrvName(), fsrvParm.getfSrvIP(),
								fsrvParm.getfSrvPort());
				}

				// 是否生实时信息，如是否生成
				if (fsrvParm.isInfoPub()) {
					// Because put overwrites, configMap ends up with the values of the last
					// publishing server processed in this loop.
					configMap.put("fs.isInfoPub", "yes");
					configMap.put("fs.publish.time",
							fsrvParm.getPublishTime() + "");
					configMap.put("fs.publish.address",
							fsrvParm.getPublishAddr());
					infoThread.setInfoMap(infoMap);
					new Thread(infoThread).start();
				}
			}

			// 启动平台文件服务器
			MchParm mchParm = esAdmin.getMachParm(machineName);
			// The platform server starts after the configured servers, under the fixed name
			// MCHFSRV, with the relative directory "file" for both receiving and sending.
			int filePort = TypeConversion.StringToint(mchParm.getMchFilePort());
			String thisMachIp = mchParm.getMchIP();
			startAlone("MCHFSRV", thisMachIp, filePort,
					mchParm.getMaxInstNum(), mchParm.getMinInstNum(), "file",
					"file");
		} catch (BaseException e) {
			// For a BaseException, the error log gets a fixed message instead of the exception,
			// and the failure is also written to TransLog.
			System.out
					.println(SysDef.LINE_SP
							+ "-------------------- 文件服务器启动失败 --------------------");
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[] { "文件服务器启动失败" });
			TransLog.getInstance().error("文件服务器启动失败", new Object[] {});
		} catch (Exception e) {
			System.out
					.println(SysDef.LINE_SP
							+ "-------------------- 文件服务器启动失败 --------------------");
			e.printStackTrace(BaseLog.getExpOut());
			errLog.errlog("10000", new Object[] { e });
		} catch (Throwable e) {
			System.out
					.println(SysDef.LINE_SP
							+ "-------------------- 文件服务器启动失败 --------------------");
			e.printStackTrace(BaseLog.getExpOut());
			errLog.errlog("10000", new Object[] { e });
		}
	}

	/**
	 * 独立模式启动
	 */
	public void startConsole() {
		// Five keys are required: fs.server.name, fs.ip, fs.port, fs.rcv.file and fs.send.file. A
		// missing key throws BaseException 16501 naming that key, and this happens before
		// startAlone runs, so nothing is started.
		try {
			// 服务名
			String fsServerName = ResPool.configMap.get("fs.server.name");
			if (StringTool.isNullOrEmpty(fsServerName))
				throw new BaseException("16501", new Object[] { "服务名[fs.server.name]" });

			// 最大客户端连接数
			String fsMaxCNumStr = ResPool.configMap.get("fs.max.connect");
			// Used when fs.max.connect is absent or empty.
			int fsMaxCNum = 500;// 默认值
			if (!StringTool.isNullOrEmpty(fsMaxCNumStr))
				fsMaxCNum = TypeConversion.StringToint(fsMaxCNumStr);

			// 最小服务进程数
			String fsPNumStr = ResPool.configMap.get("fs.p.num");
			// Used when fs.p.num is absent or empty.
			int fsPNum = 5;// 默认值
			if (!StringTool.isNullOrEmpty(fsPNumStr))
				fsPNum = TypeConversion.StringToint(fsPNumStr);

			// ip地址
			String fsIP = ResPool.configMap.get("fs.ip");
			if (StringTool.isNullOrEmpty(fsIP))
				throw new BaseException("16501", new Object[] { "地址[fs.ip]" });

			// 端口号
			String fsPortStr = ResPool.configMap.get("fs.port");
			int fsPort = 0;
			if (StringTool.isNullOrEmpty(fsPortStr))
				throw new BaseException("16501", new Object[] { "端口号[fs.port]" });
			else
				fsPort = TypeConversion.StringToint(fsPortStr);

			// 接收路径
			String fsRcvFile = ResPool.configMap.get("fs.rcv.file");
			if (StringTool.isNullOrEmpty(fsRcvFile))
				throw new BaseException("16501", new Object[] { "接收文件地址[fs.rcv.file]" });

			// 发送路径
			String fsSendFile = ResPool.configMap.get("fs.send.file");
			if (StringTool.isNullOrEmpty(fsSendFile))
				throw new BaseException("16501", new Object[] { "发送文件地址[fs.send.file]" });
			startAlone(fsServerName, fsIP, fsPort, fsMaxCNum, fsPNum,
					fsRcvFile, fsSendFile);

			// 文件传输信息服务端口，配置时启动
			String fsInfoPortStr = ResPool.configMap.get("fs.info.port");
			// The info server is started only after the main server, on the same IP address.
			if (!StringTool.isNullOrEmpty(fsInfoPortStr))
				startInfo(fsIP, TypeConversion.StringToint(fsInfoPortStr), fsMaxCNum, fsPNum);
			
			//拿到是否需要将文件上传信息写到redis
			boolean isneedredis = "yes".equalsIgnoreCase(ResPool.configMap.get("fs.isInfoPub"));
			if (isneedredis) {
				configMap.put("fs.isInfoPub", "yes");
				// The raw config values are copied as they are; a missing key stores null, which
				// HashMap accepts.
				configMap.put("fs.publish.time",
						ResPool.configMap.get("fs.publish.time"));
				configMap.put("fs.publish.address",
						ResPool.configMap.get("fs.publish.address"));
				infoThread.setInfoMap(infoMap);
				new Thread(infoThread).start();
			}
		} catch (BaseException e) {
			System.out
					.println(SysDef.LINE_SP
							+ "-------------------- 文件服务器启动失败 --------------------");
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[] { "文件服务器启动失败" });
			TransLog.getInstance().error("文件服务器启动失败", new Object[] {});
		} catch (Exception e) {
			System.out
					.println(SysDef.LINE_SP
							+ "-------------------- 文件服务器启动失败 --------------------");
			e.printStackTrace(BaseLog.getExpOut());
			errLog.errlog("10000", new Object[] { e });
		} catch (Throwable e) {
			System.out
					.println(SysDef.LINE_SP
							+ "-------------------- 文件服务器启动失败 --------------------");
			e.printStackTrace(BaseLog.getExpOut());
			errLog.errlog("10000", new Object[] { e });
		}
	}

	/**
	 * Starts a server that shares infoMap. It is not stored in map, so neither stop method reaches
	 * it, and a startup failure exits the process.
	 */
	public void startInfo(String fsIP, int fsInfoPort, int fsMaxCNum, int fsPNum) {
		FSInfoServer fInfoServer = new FSInfoServer();
		fInfoServer.setStartIpAddress(fsIP);
		fInfoServer.setStartPort(fsInfoPort);
		fInfoServer.setInfoMap(infoMap);

		try {
			fInfoServer.startServer();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(-1);// 防止没有启动成功的程序在运行
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(-1);// 防止没有启动成功的程序在运行
		}
	}

	/**
	 * 独立模式的启动入口: 按工作目录(JAVAWORKDIR)下 etc/config.zh_cn.utf8.properties 的 fs.* 配置启动文件服务器，
	 * 日志参数取自 etc/ESAdmin.xml
	 */
	public static void main(String[] args) {
		// Resources and the parameter pool are loaded first, because startConsole reads its
		// settings from ResPool.configMap.
		LoadResources.init("zh_cn", "utf8");
		PoolManager.getInstance().preLoadParmPool(SysDef.WORK_DIR);
		PoolManager.getInstance().operParmPool();
		getInstance().startConsole();
	}

	/**
	 * 停止所有服务并注销
	 */
	public void stop() {
		// 拿到所有的key
		Iterator<String> iterator = map.keySet().iterator();

		// 存储key值用
		List<String> list = new ArrayList<String>();
		// Stopped keys are collected in list and removed only after the loop, since removing from
		// a HashMap during key-set iteration throws ConcurrentModificationException.
		while (iterator.hasNext()) {
			String key = iterator.next();
			FSServer fSServer = (FSServer) map.get(key);
			try {
				// do stop
				if (null != fSServer && fSServer.isRunningFlag()) {
					fSServer.stopServer();
					list.add(key);
				}
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
				new ErrLog()
						.errlog("10000", new Object[] { key, "文件服务器停止失败" });
			}

			// 注销服务
			cancelService(key);
		}

		// 移除已停止的服务
		for (String key : list)
			map.remove(key);

		// 停止所有的实时信息
		infoThread.stop();
	}

	/**
	 * 停止监听端口的数据
	 * 
	 * @param ipAddress
	 *            发布服务端ip地址
	 * @param port
	 *            监听端口
	 */
	public void stop(String ipAddress, int port) {
		// An unknown address gives a null key; HashMap.get(null) then returns null, so nothing is
		// stopped. This path does not deregister the service.
		String key = addrMap.get(ipAddress + port);
		FSServer fSServer = (FSServer) map.get(key);
		if (null != fSServer && fSServer.isRunningFlag()) {
			fSServer.stopServer();
			map.remove(key);
			addrMap.remove(ipAddress + port);
		}
	}

	/**
	 * 注册服务
	 * 
	 * @param fSrvName
	 * @param fSrvIP
	 * @param fSrvPort
	 */
	public void registSvc(String fSrvName, String fSrvIP, String fSrvPort) {
		// 根据参数拿到是否微服务框架模式参数
		ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
		// Micro-service mode is checked again here, even though start() already checks it before
		// calling this method.
		if (!admin.isMicroSvcFrame()) {
			// 不注册服务
			return;
		}

		// 是微服务框架
		IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");

		// 准备服务信息
		HashMap<String, Object> reqMap = new HashMap<String, Object>();
		// - ======根基本信息======
		reqMap.put("SvrName", distAgent.getNodeId() + "_" + fSrvName);
		// The node id is used as a prefix, so node "n1" and service "fs01" give "n1_fs01";
		// cancelService builds the same name to deregister it.
		reqMap.put("Name", distAgent.getNodeId() + "_" + fSrvName);
		reqMap.put("Version", "1.0");
		reqMap.put("TimeOut", "60000");
		reqMap.put("ProtocolType", "COM_TCP");
		// - ======end 根基本信息end======

		// - -------TCP协议-------
		HashMap<String, Object> comTcp = new HashMap<String, Object>();
		// 请求响应后不保持连接
		comTcp.put("IfKeepAlive", "N");

		comTcp.put("URL", "");
		comTcp.put("HostName", fSrvIP);

		// The port is registered as the string from the parameters, without converting it.
		comTcp.put("Port", fSrvPort);
		reqMap.put("COM_TCP", comTcp);
		// - -------end TCP协议end-------

		distAgent.regSvrAddr(reqMap, "FSVR", fSrvName);
	}

	/**
	 * 注销服务
	 * 
	 * @param fSrvName
	 */
	public void cancelService(String fSrvName) {
		// 根据参数拿到是否微服务框架模式参数
		ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
		if (!admin.isMicroSvcFrame()) {
			// 不注销服务
			return;
		}

		// 是微服务框架
		IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
		// The "FSVR" group and the node-prefixed name match what registSvc registered.
		distAgent.cancelService("FSVR", distAgent.getNodeId() + "_" + fSrvName);
	}
}
