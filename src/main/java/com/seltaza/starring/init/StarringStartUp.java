/*
 * Starts and stops one platform node. init runs a fixed startup sequence: it restores the runtime,
 * parameter and resource pools from the work directory and reloads them from etc when needed, then
 * resolves the local machine name and node id. It goes on to restore sequence numbers, build every
 * configured data source through Spring files and load the project's beans. Last it starts
 * adapters, background threads, scheduled and cache tasks, monitoring and console registration,
 * and sets platformStatus to 1. shutdown stops those parts in a set order, writes the pools back
 * to files and closes the root Spring context. The static fields hold the instances init starts so
 * that shutdown can stop the same ones, and stopFlag keeps a second shutdown from running again.
 * Some startup failures call System.exit(-1), while others are only logged and startup continues.
 */
package com.seltaza.starring.init;

import com.seltaza.starring.bpm.BPManager;
import com.seltaza.starring.bpm.IALA;
import com.seltaza.starring.bpm.dbserv.DBServManger;
import com.seltaza.starring.bpm.exprserv.ExprServManger;
import com.seltaza.starring.classloader.ClassLoaderManager;
import com.seltaza.starring.comm.SyncInfoManager;
import com.seltaza.starring.comm.SyncThread;
import com.seltaza.starring.console.errlog.ErrLogBuildManager;
import com.seltaza.starring.data.data.DataCacheGetCom;
import com.seltaza.starring.data.redis.JedisShardInfoFile;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.util.DynamicCreateClass;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.dta.DtaManager;
import com.seltaza.starring.dta.DtaServiceFlow;
import com.seltaza.starring.esb.drq.DRQServer;
import com.seltaza.starring.esb.drq.IDRQServer;
import com.seltaza.starring.esb.route.ComputeMachName;
import com.seltaza.starring.esb.route.ComputeMachNameImp;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exit.StarringExit;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.file.client.FSClient;
import com.seltaza.starring.file.server.FileServerManager;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.job.DataCacheEngine;
import com.seltaza.starring.job.DataCacheJoFactory;
import com.seltaza.starring.job.DataCacheJobEngine;
import com.seltaza.starring.job.IJobExecutorFactory;
import com.seltaza.starring.job.ITaskFilter;
import com.seltaza.starring.job.JobEngine;
import com.seltaza.starring.job.JobManager;
import com.seltaza.starring.job.LocalTaskFilter;
import com.seltaza.starring.job.MasterTaskFilter;
import com.seltaza.starring.job.OnceTimeFilter;
import com.seltaza.starring.job.StandardJobExecutorFactory;
import com.seltaza.starring.job.StatusTaskFilter;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.FileLog;
import com.seltaza.starring.log.LogCacheManager;
import com.seltaza.starring.log.LogManager;
import com.seltaza.starring.log.StdStream;
import com.seltaza.starring.mon.DtaMonManager;
import com.seltaza.starring.mon.ErrLogUploadManager;
import com.seltaza.starring.mon.InstMons;
import com.seltaza.starring.mons.BaseMons;
import com.seltaza.starring.mons.MonsManager;
import com.seltaza.starring.mons.sys.SysInfoManager;
import com.seltaza.starring.res.ResourceRecycl;
import com.seltaza.starring.respool.LoadResources;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolExit;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.respool.spring.LoadSpringFile;
import com.seltaza.starring.rev.AutoRevsManger;
import com.seltaza.starring.rpc.in.RpcServer;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.admin.DataBase;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.util.Encry;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.verinfo.Ver;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * 
 * 1.类的功能: 平台初始化程序入口
 * 
 */
public class StarringStartUp {

	/**
	 * Created once when the class is initialized. init runs it on a new thread, and shutdown calls
	 * stop on the same instance first, before any other service is stopped.
	 */
	private static SyncThread syncThread = new SyncThread();
	
	/**
	 * Stays null until init constructs the DRQ server; shutdown stops it only when it is non-null,
	 * so a failed construction is skipped there.
	 */
	private static IDRQServer drqServer = null;

    /**
     * Restored from saved state in init and then run on its own thread; shutdown stops it. The
     * exit hook registers a separate StarringSeq, not this one.
     */
    private static StarringSeq seq = new StarringSeq();

    /**
     * Runnable started on its own thread in init and stopped by shutdown.
     */
    private static ResourceRecycl resourceRecycl = new ResourceRecycl();

    /**
     * Id returned by DataPoolManager.requestEpId(2, ""); it is the id passed to every Expr.calc
     * call here except those on data-source expressions, which use dtaInfo.getTpId() holding the
     * same value.
     */
    private static String tpID;
    
    /**
     * Started on its own thread near the end of init and stopped near the end of shutdown.
     */
    private static DtaMonManager dtaMonManager = new DtaMonManager();
    
    /**
     * Started on its own thread as one of the last steps of init and stopped just before the
     * Spring context is closed.
     */
    private static LogCacheManager logCacheManager = new LogCacheManager();
    
    /**
     * Set only when a console address is configured or the microservice frame is on; shutdown logs
     * out of the console only when it is non-null.
     */
    private static RegistrationMch regMch;
    
    /**
     * Local machine name as stored in the runtime pool. It selects this node's MchParm and is
     * passed to the error-log managers and to the console logout.
     */
    private static String machineName = null;
    
    /**
     * Assigned in both branches of init, so shutdown can stop it whether or not the microservice
     * frame is used.
     */
    private static IDistAgent distAgent = null;
    
    /**
     * Taken from this machine's MchParm and possibly replaced by the agent's node id; it stays as
     * it was when neither source supplies one. It feeds the log home node, monitoring node name
     * and error-log managers.
     */
    private static String nodeId = null;
    
    /**
     * Started on a thread only when logging by date is on, but shutdown calls stop on it in every
     * case.
     */
    private static LogManager logManager = new LogManager();
    
    /**
     * Set only when the machine's RPC port is positive; shutdown stops it only when it is
     * non-null.
     */
    private static RpcServer rpcServer = null;
    
    /**
     * Cleared at the start of init and set as the very last step of shutdown, so shutdown returns
     * at once until init has run again.
     */
    private static boolean stopFlag = false;

    /**
     * 运行平台
     */
    @SuppressWarnings("unchecked")
	public static void init() {	
    	// Reset first so that a shutdown after this init is not skipped by the guard.
    	stopFlag = false;
    	// The result is discarded; the only effect is that fastjson's classes are loaded and
    	// initialized at this point in startup.
    	JSONObject.toJSON("");
        // Marks the platform as not ready; it becomes 1 only after every startup step up to the
        // Dubbox service has returned.
        DtaRunInfo.platformStatus = 0;
        // Changes the default time zone of the whole JVM, so every later date formatting in the
        // process uses it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        System.out.println(Charset.defaultCharset());
        // Captured before any Spring file is loaded; the same loader is used later to load
        // spring-mons.xml and to generate the Dubbox services.
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Ver.printVersion();
        ClassLoaderManager.startThread();

        // The test reduces to "does not exist", since a missing path is never a directory. mkdir
        // creates only the last level and just returns false if the work directory is missing.
        File file = new File(SysDef.WORK_DIR + "/mons");
        if (!file.exists() && !file.isDirectory()) {
            file.mkdir();
        }
        // This loader bean is used for every later Spring file load, including the per-database
        // files and the generated Redis definitions.
        LoadSpringFile loadSpring = (LoadSpringFile) SpringUtil.getBean("loadSpring");
        LoadResources.init("zh_cn", "utf8");

        PoolManager poolManager = PoolManager.getInstance();

        // The three restore steps each have their own catch, so a missing or bad saved file is
        // logged and startup continues with the pool to be filled by the load steps below.
        try {
            poolManager.fileToRuntimePool(SysDef.WORK_DIR);
        } catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- 恢复运行资源池失败 --------------------");
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("10000", new Object[] { "恢复运行资源池失败" });
        }

        try {
            poolManager.fileToParmPool(SysDef.WORK_DIR);
        } catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- 恢复参数资源池失败 --------------------");
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("10000", new Object[] { "恢复参数资源池失败" });
        }

        try {
            poolManager.fileToResPool(SysDef.WORK_DIR);
        } catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- 恢复业务资源池失败 --------------------");
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("10000", new Object[] { "恢复业务资源池失败" });
        }
        try {
            // The parameter pool is rebuilt from the work directory when nothing was restored or
            // when compareToEtc reports a difference. preLoad must run before operParmPool, and
            // any failure ends the process.
            if ((poolManager.getParmPoolCount() == 0) || (poolManager.compareToEtc("PARM_POOL"))) {
            	poolManager.preLoadParmPool(SysDef.WORK_DIR);
            	poolManager.operParmPool();
            }
        } catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- 加载参数资源池失败 --------------------");
            e.printStackTrace();
            new ErrLog().errlog("10000", new Object[] { "加载参数资源池失败" });
            System.exit(-1);
        }

        try {
            // Same rule as the parameter pool above: reload when empty or different from etc, and
            // exit on failure.
            if ((poolManager.getResPoolCount() == 0) || (poolManager.compareToEtc("RES_POOL"))) {
            	poolManager.preLoadResPool(SysDef.WORK_DIR);
            	poolManager.operResPool();
            }
        } catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- 加载业务资源池失败 --------------------");
            e.printStackTrace();
            new ErrLog().errlog("10000", new Object[] { "加载业务资源池失败" });
            System.exit(-1);
        }

        // Runs only after both pools are in their final state for this start.
        poolManager.initTask();
        
        String isCreateClass = ResPool.configMap.get("isCreateClass");
		// Only the exact text "true" turns on dynamic class creation; a missing value, an empty
		// value or "TRUE" leave it off.
		if(!StringTool.isNullOrEmpty(isCreateClass) && isCreateClass.equals("true")){
			DynamicCreateClass.startCreateClass();
		}

        try {
            // A failure loading management info is fatal, unlike the earlier pool restores.
            poolManager.loadManageInfo(SysDef.WORK_DIR);
        } catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- 加载系统管理失败 --------------------");
            e.printStackTrace();
            new ErrLog().errlog("10000", new Object[] { "加载系统管理失败" });
            System.exit(-1);
        }
        

        // The local machine name is computed from the current parameter pool's ESAdmin and stored
        // in the runtime pool; it is read back just below and again when deciding whether the
        // database service runs here.
        RuntimePool
                .getInstance()
                .getPlatPubInfo()
                .getLocalInfo()
                .setLocMchName(
                        SyncInfoManager.getLocalMchName(PoolOperate.getCurrVerParmPool().getEsadmin()));
        
        Project project = PoolOperate.getCurrVerResPool().getProject();
        
        DtaServiceFlow dtaFlow = (DtaServiceFlow)SpringUtil.getBean("dtaFlow");
        // The fault concurrency control of the dtaFlow bean is initialized before any DTA or
        // service is started.
        dtaFlow.getFaultsConcurrentControl().init();
        
        ParmPool parmPool = PoolOperate.getCurrVerParmPool();

        ESAdmin esAdmin = parmPool.getEsadmin();
        machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo()
                .getLocMchName();

        
        // A null MchParm means this machine name has no entry; nodeId then keeps whatever value it
        // already had.
        MchParm machParm = esAdmin.getMachParm(machineName);
        if(null != machParm){
        	nodeId = machParm.getNodeId();
        }
        
        // The id is stored in DtaInfo right away, so data-source expressions evaluated later
        // through dtaInfo.getTpId() see it.
        tpID = DataPoolManager.requestEpId(2,"");

        DtaInfo dtaInfo = DtaInfo.getInstance();
        dtaInfo.setTpId(tpID);

        LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
        // The current resource and parameter versions from the runtime pool are copied into
        // DtaInfo.
        String resVersion = localInfo.getCurResNewVer();
        String parVersion = localInfo.getCurParNewVer();
        dtaInfo.setParVersion(parVersion);
        dtaInfo.setDepVersion(resVersion);
        
        // With the microservice frame, the agent is initialized, started and registered here.
        // Without it, the same bean only gets initEnv, so it is still available for shutdown.
        if(esAdmin.isMicroSvcFrame()){
	        try {
	        	//启动代理
				distAgent = (IDistAgent)SpringUtil.getBean("distAgent");
				distAgent.init();
				distAgent.setSystem(project.getName());
				
	            //启动agent并注册服务提供者信息
	            String ipAddr = machParm != null ? machParm.getMchIP() : "";
	            String port = machParm != null ? machParm.getMchPort() : "";
	            distAgent.startAgent(ipAddr, port);
	            
	            // The MchParm is looked up again after the agent has started, and the next steps
	            // use this fresh entry.
	            machParm = esAdmin.getMachParm(machineName);
	            String agentNodeId = distAgent.getNodeId();
	            // The agent's node id replaces the configured one only when it is non-empty and
	            // the node id is to come from the frame. It is then cut or padded to getNodeIDLen
	            // digits. With a length of 4, "123456" becomes "3456", "12" becomes "0012" and
	            // "0042" stays "0042". A shorter id that is not a number throws, and the catch
	            // below logs the failure.
	            if(!StringTool.isNullOrEmpty(agentNodeId) && esAdmin.isNodeIDByMsf()){
	            	int nodeLen = esAdmin.getNodeIDLen();
	            	if(agentNodeId.length() > nodeLen){
	            		agentNodeId = agentNodeId.substring(agentNodeId.length() - nodeLen);
	            	}else{
	            		agentNodeId = String.format("%0" + nodeLen + "d", Integer.parseInt(agentNodeId));
	            	}
	            	machParm.setNodeId(agentNodeId);
	            	nodeId = agentNodeId;
	            }
	            
				// The service address registered under the agent's part id comes from the re-read
				// MchParm.
				distAgent.regSvrAddr(distAgent.getPartId(), machParm.getMchIP(), machParm.getMchPort());

				System.out.println(SysDef.LINE_SP + "-------------------- 启动微服务框架代理器成功 --------------------");

			} catch (Exception e) {
				System.err.println(SysDef.LINE_SP + "-------------------- 启动微服务框架代理器失败 --------------------");
				e.printStackTrace(BaseLog.getExpOut());
				new ErrLog().errlog("10000", new Object[] { "启动微服务框架代理器失败" });
			} 
        }else{
        	distAgent = (IDistAgent)SpringUtil.getBean("distAgent");
        	distAgent.initEnv();
        }

        System.out.println(SysDef.LINE_SP + "-------------------- 平台节点号为：" + nodeId + " --------------------");
        // The node id must be set as the log home before the buffered log is written to file.
        BaseLog.setLogHomeNode(nodeId);
        try {
            new BaseLog().writeLogToFile();
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
        }

        try {
            // Saved sequence numbers and the custom DRQ sequence map are restored before the
            // sequence thread starts; any failure here ends the process.
            seq.restoreSeq();
            seq.restoreCustSeq(esAdmin.getDrqSeqMap());
            new Thread(seq).start();
        } catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- 恢复平台流水号失败 --------------------");
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("10000", new Object[] { "恢复平台流水号失败" });
            System.exit(-1);
        }
        System.out.println(SysDef.LINE_SP + "恢复平台流水号成功...");
        
        try {
            new BaseLog().writeLogToFile();
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
        }
        
		try {
			// A DRQ server failure is logged only; drqServer may then hold an instance that did
			// not start.
			drqServer = new DRQServer();
			drqServer.startServer();
		} catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- DRQServer启动失败 --------------------");
            e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[] { "DRQServer启动失败" });
		}

        // Each database in ESAdmin gets its own Spring file etc/DataSourceBean/<dbName>.xml. For a
        // database named "core" this is core.xml, and the beans read back are core, coreDos or the
        // core Redis beans. Exceptions in this loop are not caught, so they leave init.
        String path = SysDef.WORK_DIR + "/etc/DataSourceBean/";
        String dbName;
        String getSvrExpr;
        DataBase db = null;
        BasicDataSource dataSource;
        Set<String> set = esAdmin.getDataBaseList().keySet();
        for (Iterator<String> iterator = set.iterator(); iterator.hasNext();) {
            dbName = iterator.next();

            // The file must be loaded before any bean of that database is requested.
            loadSpring.loadSpringFile(path + dbName + ".xml");

            db = esAdmin.getDataBaseList().get(dbName);
            // The Redis beans are requested in a fixed order: pool config, then shard info, then
            // the data source, then the bean named after the database. The results are discarded;
            // the lookups only make Spring create them now.
            if("Redis".equals(db.getDbType())){
            	SpringUtil.getBean(dbName + "JedisPoolConfig");
            	// In microservice mode the optional expression runs first. Then the address is
            	// fetched from the agent, a Spring definition string is built from its host and
            	// port, and that string is loaded before the shard-info bean is requested.
            	if(esAdmin.isMicroSvcFrame() && db.isGetSvrFlag()){
            		getSvrExpr = db.getGetSvrExpr();
            		if(!StringTool.isNullOrEmpty(getSvrExpr)){
            			Expr.calc(getSvrExpr, dtaInfo.getTpId(), 0);
            		}
            		
            		ServiceAddress addr = distAgent.getDBAdder(dbName);
                    JedisShardInfoFile jedisFile = new JedisShardInfoFile();
                    String fileStr = jedisFile.getFileString(dbName, addr.getHostName(), addr.getPort());

                    loadSpring.loadSpringFileString(fileStr);
            	}
            	
            	SpringUtil.getBean(dbName + "JedisShardInfo");
            	SpringUtil.getBean(dbName + "RedisDataSource");
            	SpringUtil.getBean(dbName);
            	
            }else{
                // Non-Redis databases must be a commons-dbcp BasicDataSource, or the cast throws.
                dataSource = (BasicDataSource) SpringUtil.getBean(dbName);
                
                //如果为微服务框架模式,且数据库需从服务获取地址 则替换url,用户名密码
                if(esAdmin.isMicroSvcFrame() && db.isGetSvrFlag()){
                	getSvrExpr = db.getGetSvrExpr();
                	if(!StringTool.isNullOrEmpty(getSvrExpr)){
                		Expr.calc(getSvrExpr, dtaInfo.getTpId(), 0);
                	}
                	
                	ServiceAddress serAdd = distAgent.getDBAdder(dbName);
                    dataSource.setUrl(serAdd.getUrl());
                    dataSource.setUsername(serAdd.getUserName());
                    dataSource.setPassword(serAdd.getPasswd());
                }
                
                //是否加密
        		if(esAdmin.isPwdEnc()){
        			String password = dataSource.getPassword();
        			password = Encry.decryptString(password);
        			dataSource.setPassword(password);
        		}
                // As with Redis, the lookups are made only so the Dos bean and the named bean are
                // created here, after the data source is complete.
                SpringUtil.getBean(dbName + "Dos");
                
                SpringUtil.getBean(dbName);
            }
        }
        path = SysDef.WORK_DIR + "/etc/";
        path += "AlaTask.xml";
        // AlaTask.xml is loaded only after every data source exists.
        loadSpring.loadSpringFile(path);

        // The project's own Spring files come next, then each listed bean is created.
        loadSpring.loadSpringFile(project.getSpringFileList());

        List<String> list = project.getBeanNameList();
        // Spring自启动DTA
        for (String beanName : list) {
            try {
                // Every listed bean that implements IALA is stored in BPManager.alaInstMap under
                // its bean name; if a later name repeats, its instance replaces the earlier one.
                // Any failure to create a bean ends the process.
                Object obj = SpringUtil.getBean(beanName);
                if (obj instanceof IALA) {
                    BPManager.alaInstMap.put(beanName, (IALA) obj);
                }
            } catch (Exception e) {
                System.err.println(SysDef.LINE_SP + "-------------------- 加载DTA[" + beanName
                        + "]SpringBean失败 --------------------");
                e.printStackTrace();
                new ErrLog().errlog("10000", new Object[] { "加载DTA[" + beanName + "]SpringBean失败" });
                System.exit(-1);
            }
        }
        
        try {
			// The RPC server starts only for a positive configured port, and a failure here is
			// printed but startup goes on.
			if(machParm.getRpcSvrPort() > 0){
				rpcServer = RpcServer.getInstance();
				rpcServer.start();
			}
		} catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- RpcServer启动失败 --------------------");
            e.printStackTrace();
		}
        
        // 启动DTA
        try {
            // The DTA state is set before the DTAs start; a failure of either call ends the
            // process.
            DtaManager.setDtaState();
            DtaManager.start();
        } catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- DTA启动失败 --------------------");
            e.printStackTrace();
            new ErrLog().errlog("10000", new Object[] { "DTA失败" });
            System.exit(-1);
        }
        /************************************* SpringCloud ******************************************/
        if("yes".equals(ResPool.configMap.get("isSpringCloud"))){
			try {
				IDistAgent diatagent = (IDistAgent) SpringUtil.getBean("springCloudConsumer");
				diatagent.startAgent("", "");
			} catch (Exception e) {
				System.err.println(SysDef.LINE_SP + "-------------------- 启动springcloud消费方失败 --------------------");
				e.printStackTrace();
			}
		}
		/************************************* SpringCloud ******************************************/

        // 改变本机状态信息为启动完成 可切换
        RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchStat(1);

		// 同步机器信息
        new SyncInfoManager().synctask(esAdmin);

        // *****远程文件服务器启动
        FileServerManager.getInstance().start();

        // 检查DTA是否都已启动
        System.out.println(SysDef.LINE_SP + "-------------------- 开始检查dta启动状态  --------------------");
        // The machine state is already set to 1 and synced before this check. When all DTAs report
        // started, both are done again; when some have not, the earlier state stays as it is.
        boolean isStartAll = DtaManager.checkDTAStartStat();
        if (isStartAll) {
        	RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchStat(1);
			// 同步机器信息
	        new SyncInfoManager().synctask(esAdmin);
        }
        System.out.println(SysDef.LINE_SP + "-------------------- 检查dta启动状态完毕  --------------------");

        try {
			// Load-balancing data for the DTAs is built after they have started; a failure is
			// logged and startup continues.
			ComputeMachName computeMachName = new ComputeMachNameImp();
			computeMachName.initBalanDtaInfo();
		} catch (Exception e) {
			System.err.println(SysDef.LINE_SP + "-------------------- DTA负载信息装载失败  --------------------");
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[] { "DTA负载信息装载失败" });
		}

        // 启动线程,同步其他机器信息
        try {
        	// The sync thread starts only after the machine info has been synced once above.
        	new Thread(syncThread).start();
        } catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- 同步其他机器信息的失败 --------------------");
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("10000", new Object[] { "同步其他机器信息的失败" });
            System.exit(-1);
        }

        // 启动垃圾回收
        try {
            // Garbage collection runs on its own thread for the life of the platform until
            // shutdown stops it.
            new Thread(resourceRecycl).start();
        } catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- 启动垃圾回收线程失败 --------------------");
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("10000", new Object[] { "启动垃圾回收线程失败" });
            System.exit(-1);
        }

        // 设置虚拟机结束事件
        try {

            // Two handlers are registered with StarringExit: a new StarringSeq, which is not the
            // seq field, and PoolExit.
            StarringExit.atExit(new StarringSeq());
            StarringExit.atExit(new PoolExit());
        } catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- 登记虚拟机结束事件失败 --------------------");
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("10000", new Object[] { "登记虚拟机结束事件失败" });
            System.exit(-1);
        }
        
        // 启动自动任务 
        try {
        	// The AUTOTASK settings are read through PoolOperate.getParmPool() instead of the
        	// current-version accessor used elsewhere. Nothing here runs when they are missing.
        	DtaParm dtaParm = PoolOperate.getParmPool().getEsadmin().getDtaParm("AUTOTASK");
        	if(dtaParm != null){
        		String beforeStartExpr = dtaParm.getBeforeStartExpr();
        		if(!StringTool.isNullOrEmpty(beforeStartExpr)){
        			Expr.calc(beforeStartExpr, tpID, 0);
        		}
        		
        		// The job engine gets the standard executor factory, and the manager's filter
        		// chain is Local, then Master, then OnceTime. The configuration is always loaded,
        		// but firstStart and firstExecute run only for the platform start type. Any
        		// failure ends the process.
        		IJobExecutorFactory factory = new StandardJobExecutorFactory();  
        		JobManager jobManager = JobManager.getInstance();
    			JobEngine engine = JobEngine.getInstance();
    			engine.setFactory(factory);
    			
    				LocalTaskFilter filter = new LocalTaskFilter();
    				MasterTaskFilter masterFilter = new MasterTaskFilter();
    				filter.setNext(masterFilter);
    				OnceTimeFilter onceFilter = new OnceTimeFilter();
    				masterFilter.setNext(onceFilter);
    				jobManager.setFilter(filter);
				jobManager.loadConfig();
				if(dtaParm.getStartTyp() == SystemParameter.DTA_STARTTYPE_PLAT){
					//如果自动启动任务则执行以下代码
					jobManager.firstStart();
					jobManager.firstExecute();
				}
        		System.out.println("-------------------- 自动任务启动成功 --------------------");
        	}
		} catch (Exception e) {
			System.out.println("-------------------- 自动任务启动失败 --------------------");
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[] { "自动任务启动失败" });
            System.exit(-1);
		}
        
        //数据缓存任务执行
		DtaParm dtaParm =  esAdmin.getDtaParm("DATATASK");
		if(dtaParm != null){
			if(dtaParm.getDtaMch(esAdmin.getMaster()) != null){
				try {
					DataCacheGetCom sql = (DataCacheGetCom)SpringUtil.getBean("dataCacheGetCom");
					sql.putMap();
					sql.getDataCacheMap();
					System.out.println("---------------------数据缓存执行成功----------------------");
					System.out.println("-------------------- 提示：如果查询为条件查询，请添加前处理表达式，否则将无法正常查询-----------");
					System.out.println("-------------------- 提示：如果主键值重复则会发生覆盖现象，请注意！！！ --------------------");
				} catch (Exception e) {
					System.err.println(SysDef.LINE_SP + "-------------------- 数据缓存执行失败 --------------------");
					e.printStackTrace();
					new ErrLog().errlog("10000", new Object[] { "DTA失败" });
					System.exit(-1);
				}
				 
				try {
					IJobExecutorFactory factory = new DataCacheJoFactory();
					DataCacheJobEngine jobManager = DataCacheJobEngine.getInstance();
	    			DataCacheEngine engine = DataCacheEngine.getInstance();
	    			engine.setFactory(factory);
	    			// The cache chain starts with a status filter before the Local, Master and
	    			// OnceTime filters that the auto-task chain also uses.
	    			ITaskFilter filter = new StatusTaskFilter();
	    			LocalTaskFilter localFilter = new LocalTaskFilter();
	    			filter.setNext(localFilter);
	    			MasterTaskFilter masterFilter = new MasterTaskFilter();
	    			localFilter.setNext(masterFilter);
	    			OnceTimeFilter onceFilter = new OnceTimeFilter();
	    			masterFilter.setNext(onceFilter);
	    			jobManager.setFilter(filter);
	    			jobManager.loadConfig();
					jobManager.start();
					System.out.println("-------------------- 数据缓存自动任务启动成功 --------------------");
				} catch (Exception e) {
					System.out.println("--------------------数据缓存自动任务启动失败");
					e.printStackTrace(BaseLog.getExpOut());
					new ErrLog().errlog("10000", new Object[] { "数据缓存自动任务失败" });
		            System.exit(-1);
				}
			}
		}

        // 自动冲正
		try {
			// Automatic reversal starts only for the platform start type, and a failure ends the
			// process.
			DtaParm dtaAutoRevs =  esAdmin.getDtaParm("AUTOREVS");
			if(dtaAutoRevs != null && dtaAutoRevs.getStartTyp() == SystemParameter.DTA_STARTTYPE_PLAT){
				AutoRevsManger autoRevsManger = AutoRevsManger.getInstance();
				autoRevsManger.start();
				System.out.println("-------------------- 自动冲正启动成功 --------------------");
			}
		} catch (Exception e) {
			System.out.println("-------------------- 自动冲正启动失败 --------------------");
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[] { "自动冲正启动失败 " });
            System.exit(-1);
		} 
        
		//异步数据库服务
		try {
			DtaParm dtaDbserv =  esAdmin.getDtaParm("DBSERV");
			String localName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
			// The asynchronous database service starts only when this machine is listed for DBSERV
			// and the start type is the platform one. A failure is logged but is not fatal.
			if((dtaDbserv != null) && dtaDbserv.getDtaMchMap().containsKey(localName)){
				if(dtaDbserv.getStartTyp() == SystemParameter.DTA_STARTTYPE_PLAT){
					DBServManger dbServerManger = DBServManger.getInstance();
					dbServerManger.startDBServ(); 
					System.out.println("-------------------- 异步数据库服务启动成功 --------------------");
				}
			}
		} catch (Exception e) {
			System.out.println("-------------------- 异步数据库服务启动失败 --------------------");
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[] { "异步数据库服务启动失败 " });
		}
		
		//异步表达式服务
		try {
			// AsyExprPool.xml must be loaded before the expression service is initialized; a
			// failure is logged and startup continues.
			path = SysDef.WORK_DIR + "/etc/AsyExprPool.xml";
			loadSpring.loadSpringFile(path);
			ExprServManger exprServManger = ExprServManger.getInstance();
			exprServManger.initExprServ();
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[] { "异步表达式服务初始化失败 " });
		}

        // Monitoring runs only when ESAdmin enables it. The start record key is the project name,
        // a dot and nodeId, which reads "name.null" when no node id was found.
        if (esAdmin.isMonsOpen()) {
        	
        	//加入启动日志
        	SysInfoManager.addInfo(project.getName()+"."+nodeId+"", "启动", "Starring", "Y");
        	
            try {
                //设置日志分析时节点名称
                BaseMons.setNodeName(nodeId);
                // 加载平台监控相关类
                String fileName = SysDef.WORK_DIR + SysDef.FILE_SP + "etc" + SysDef.FILE_SP
                        + "spring-mons.xml";

                // A missing spring-mons.xml raises BaseException 10301, which the catch below
                // turns into a process exit.
                File file2 = new File(fileName);
                if (!file2.exists()) {
                    System.out.println("-------------------- 未找到加载的配置文件：" + fileName);
                    throw new BaseException("10301", new Object[] { fileName });
                }
                loadSpring.loadSpringFile(classLoader, fileName);

                Map<String, DtaRunInfo> dtaMap = RuntimePool.getInstance().getDtaInfoHashMap();

                // Monitoring starts with the runtime DTA map. Then the DTA and service info and
                // the resource and parameter pool versions are recorded for it.
                MonsManager.start(dtaMap,nodeId);

                poolManager.setMonsDtaAndSvcInfo();
                poolManager.setMonsVersion("RES_POOL");
                poolManager.setMonsVersion("PARM_POOL");

                System.out.println("-------------------- 平台监控启动成功 --------------------");

            } catch (Exception e) {
                System.out.println("-------------------- 平台监控启动失败 --------------------");
                e.printStackTrace(BaseLog.getExpOut());
                new ErrLog().errlog("10000", new Object[] { e, "平台监控启动失败 " });
                System.exit(-1);
            }
        }

        try {
            // Instance timeout monitoring is started; a failure is only printed.
            InstMons.startMons();
        } catch (Exception e) {
            System.out.println("-------------------- 运行实例超时监控启动失败 --------------------");
            e.printStackTrace(BaseLog.getExpOut());
        }

        String needRun = ResPool.configMap.get("log.need.run");

        System.out.println("-------------------- log.need.run --------------------："
                + (needRun == null ? "N" : needRun));

        // The error-log builder and uploader start when log.need.run equals "Y" in any case; the
        // printout above shows "N" when the key is absent.
        if (needRun != null && needRun.equalsIgnoreCase("Y")) {
            try {
            	ErrLogBuildManager.start(nodeId,project.getName(),machineName);
            	
            	ErrLogUploadManager.start(nodeId,project.getName(),machineName);
            } catch (Exception e) {
                System.err.println(SysDef.LINE_SP + "-------------------- 异常日志监听线程启动失败 --------------------");
                e.printStackTrace();
                new ErrLog().errlog("10000", new Object[] { "异常日志监听线程启动失败" });
                System.exit(-1);
            }
        }
        
        // The date-based log thread starts only when logging by date is on.
        if(esAdmin.getLogParam().isLogByDate()){
	        try {
	        	Thread th = new Thread(logManager);
        		th.start();
			} catch (Exception e) {
				System.err.println(SysDef.LINE_SP + "-------------------- 日志监听线程启动失败 --------------------");
				e.printStackTrace();
				new ErrLog().errlog("10000", new Object[] { "日志监听线程启动失败" });
				System.exit(-1);
			}
        }

        // The init-end event expression runs after all services have started, but before Dubbox
        // and before the platform is marked ready.
        String event = project.getEvtInitEnd();
        if (!StringTool.isNullOrEmpty(event)) {
            Expr.calc(event, tpID, 0);
        }

        try {
        	DubboxTool dubboxTool = new DubboxTool();
        	// The Dubbox services are generated with the class loader captured at the start, and a
        	// failure ends the process.
        	dubboxTool.dynamicGenerateService(classLoader);
        } catch (Exception e) {
            System.err.println(SysDef.LINE_SP + "-------------------- Dubbox启动失败 --------------------");
            e.printStackTrace();
            new ErrLog().errlog("10000", new Object[] { "Dubbox启动失败" });
            System.exit(-1);
        }
        
        // Every step above has either returned, logged its failure or ended the process by this
        // point.
        DtaRunInfo.platformStatus = 1;

		String ip = esAdmin.getConsoleIP();
		String port = esAdmin.getConsolePort();
        //向控制台注册实例信息
		//添加微服务框架分支，由微服务返回控制台地址
		if((!StringTool.isNullOrEmpty(ip)
			&& !StringTool.isNullOrEmpty(port)) 
			|| esAdmin.isMicroSvcFrame()){
			regMch = new RegistrationMch(ip,port);
			new Thread(regMch).start();
		}

        // Standard output and error are duplicated into the platform log from here on; shutdown
        // resets them first.
        BaseLog.dupStdout();
        BaseLog.dupStderr();
        try {
            new BaseLog().writeLogToFile();
        } catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
        }

        try {
        	// The DTA instance watcher, the log cache manager and the file log for FSClient come
        	// last, and each failure ends the process.
        	Thread dtaMon = new Thread(dtaMonManager);
        	dtaMon.start();
		} catch (Exception e) {
			System.err.println(SysDef.LINE_SP + "-------------------- 监听DTA下实例状态线程启动失败 --------------------");
			e.printStackTrace();
			new ErrLog().errlog("10000", new Object[] { "监听DTA下实例状态线程启动失败" });
			System.exit(-1);
		}
        
        try{
        	Thread logcach = new Thread(logCacheManager);
        	logcach.start();
        } catch (Exception e) {
			System.err.println(SysDef.LINE_SP + "-------------------- 日志缓存管理线程启动失败 --------------------");
			e.printStackTrace();
			new ErrLog().errlog("10000", new Object[] { "日志缓存管理线程启动失败" });
			System.exit(-1);
		}
        
        try {
        	FSClient.setFileLog(new FileLog());
        } catch (Exception e) {
			System.err.println(SysDef.LINE_SP + "-------------------- 平台文件传输fileLog设置失败 --------------------");
			e.printStackTrace();
			new ErrLog().errlog("10000", new Object[] { "平台文件传输fileLog设置失败 " });
            System.exit(-1);
		}
    }

    /**
     * 停止平台
     */
	@SuppressWarnings("unchecked")
	public static void shutdown() {
	    // The guard returns when the last shutdown completed and init has not run since.
	    if(stopFlag){
	    	return;
	    }
        
		// The status goes back to 0, and the standard streams are reset so the stop messages are
		// printed directly.
		DtaRunInfo.platformStatus = 0;
        BaseLog.resetStd(StdStream.STDOUT);
        BaseLog.resetStd(StdStream.STDERR);
		
        System.out.println("***************System Stopping***************");
        // The termination-begin event runs with the same tpID before any service is stopped.
        Project project = PoolOperate.getCurrVerResPool().getProject();
        String event = project.getEvtTermBegin();
        if (!StringTool.isNullOrEmpty(event))
            Expr.calc(event, tpID, 0);
        
        // Syncing with other machines stops first.
        syncThread.stop();
        System.out.println("-------------------- 停止同步信息任务 --------------------");
        
		// Each stop step has its own catch, so one failure does not skip the steps after it.
		try {
			JobManager.getInstance().stop();
			System.out.println("-------------------- 停止自动任务服务 --------------------");
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		
		try {
			AutoRevsManger autoRevsManger = AutoRevsManger.getInstance();
			autoRevsManger.stop();
			System.out.println("-------------------- 停止冲正 --------------------");
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		
		System.out.println("-------------------- 停止服务前等待1000ms --------------------");
		// Nothing notifies this private object, so the wait is a plain pause of up to one second,
		// cut short only by an interrupt.
		Object obj = new Object();
		synchronized (obj) {
			try {
				obj.wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
        try {			
			if(rpcServer != null){
				rpcServer.stop();
				System.out.println("-------------------- 停止RpcServer --------------------");
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
        
        try {
            System.out.println("-------------------- 停止通讯源适配器服务开始 --------------------");
			// Adapter types 1 and 4 stop before the components, and types 2 and 5 only after them.
			// The components thus stop after adapters 1 and 4 and before adapters 2 and 5.
			DtaManager.stopDtaByType(1);
            DtaManager.stopDtaByType(4);
            System.out.println("-------------------- 停止通讯源适配器服务结束 --------------------");
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
        
        try {
            BPManager bpManager = (BPManager) SpringUtil.getBean("bpManager");
            
            System.out.println("-------------------- ***停止组件开始*** --------------------");
            // All components are stopped through the bpManager bean between the two groups of
            // adapters.
            bpManager.stopAll();
            System.out.println("-------------------- ***停止组件结束*** --------------------");
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        
        try {
            System.out.println("-------------------- 停止通讯目的适配器服务开始 --------------------");
            DtaManager.stopDtaByType(2);
            DtaManager.stopDtaByType(5);
            System.out.println("-------------------- 停止通讯目的适配器服务结束 --------------------");
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
        
        // 停止数据缓存任务
        try {
            // The data cache engine is stopped even when the data cache never started.
            DataCacheJobEngine.getInstance().stop();
            System.out.println("------------------- 停止数据缓存自动任务--------------------------");
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
        
        // 停止异步数据库服务
        try {
        	DBServManger dbServerManger = DBServManger.getInstance();
        	// The database service is stopped whether or not init started it.
        	dbServerManger.stopDBServ();
			System.out.println("-------------------- 停上异步数据库服务 --------------------");
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
        
        // 结束异步表达式服务
        try {
        	ExprServManger exprServManger = ExprServManger.getInstance();
        	exprServManger.endExprServ();
			System.out.println("-------------------- 结束异步表达式服务 --------------------");
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		
		try {
			System.out.println("-------------------- 停止文件服务器 --------------------");
			FileServerManager.getInstance().stop();
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
		
		// 停止运行实例超时监控
		try {

			InstMons.stopMons();

			System.out.println("-------------------- 停止运行实例超时监控 --------------------");
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
		
		// The log manager is stopped even if logging by date left its thread unstarted.
		logManager.stop();

        resourceRecycl.stop();
        System.out.println("-------------------- 停止垃圾回收任务 --------------------");
        // Only a DRQ server that was constructed is stopped.
        if(drqServer != null){
        	drqServer.stopServer();
        	System.out.println("-------------------- 停止DRQ服务 --------------------");
        }
        
		ESAdmin esAdmin = PoolOperate.getCurrVerParmPool().getEsadmin();
		//加入停止日志
        if (esAdmin.isMonsOpen()) {
        	SysInfoManager.addInfo(project.getName()+"."+nodeId+"", "停止", "Starring", "Y");
        }
		
        try {
			MonsManager.stopAll();
			System.out.println("-------------------- 停止监控数据生成 --------------------");
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
        // Ends the class loader thread started at the beginning of init.
        ClassLoaderManager.stopThread();

        seq.stop();
        // Console logout runs only if registration was started, and its failure is only printed.
        if(null != regMch){
	        try {
				regMch.logout(project.getName(),machineName);
				System.out.println("-------------------- 登出控制台 --------------------");
				
			} catch (Exception e) {
				e.printStackTrace(System.err);
			}
        }

        // The pools are written to the work-directory files that init restores from. These two
        // calls have no catch, so an exception here ends shutdown before the agent, the watchers,
        // the Spring context and stopFlag are handled.
        PoolManager.getInstance().resPoolToFile(SysDef.WORK_DIR);
        PoolManager.getInstance().parmPoolToFile(SysDef.WORK_DIR);
        // The agent is stopped in both modes, since init assigns it in each.
        if(null != distAgent){
        	distAgent.stopAgent();
        }
        dtaMonManager.stop();
        logCacheManager.stop();
        // The root Spring context is closed last, so its thread pools (ALA tasks, asynchronous
        // expressions) end with the platform; the next init creates it anew through SpringUtil.
        ConfigurableApplicationContext context = (ConfigurableApplicationContext) LoadSpringFile.getApplicationContext();
        // The context reference is taken before SpringUtil's context is cleared, and close runs
        // only when there was one.
        SpringUtil.setContext(null);
        if (context != null) {
        	context.close();
        }
        // Reached only when every step above has returned, so a shutdown that threw can be called
        // again.
        stopFlag = true;
        
    }


    /**
     * Only starts the platform; stopping is left to shutdown and the exit handlers registered
     * during init.
     */
    public static void main(String[] args) {
        init();
    }
    
}
