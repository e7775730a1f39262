/*
 * Runs the console and browser requests that stage, activate, back up, replace and roll back the
 * business resource pool and the parameter resource pool on the local machine. It also handles
 * full backups, platform restart and stop, and task-order refreshes. The pool methods form a chain
 * on one instance: refresh preloads a candidate pool and builds an add/modify/delete summary, and
 * oper makes that pool current and reloads its Spring beans. Then bak copies the outgoing files
 * into backup/history and rotates history.properties, and cover writes the new files into the work
 * directory. The fields returnVersion, previousVersion and dtaModInfo carry state between these
 * steps. Each step reports through result() or errResult() and returns the string "success" or
 * "error".
 */
package com.seltaza.starring.action;

import com.seltaza.starring.bpm.BPManager;
import com.seltaza.starring.bpm.IALA;
import com.seltaza.starring.classloader.ClassLoaderManager;
import com.seltaza.starring.comm.SyncInfoManager;
import com.seltaza.starring.data.redis.JedisShardInfoFile;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.dta.DtaManager;
import com.seltaza.starring.esb.route.ComputeMachName;
import com.seltaza.starring.esb.route.ComputeMachNameImp;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.EnvTool;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.init.StarringStartUp;
import com.seltaza.starring.job.JobManager;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.mon.InstMons;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.respool.spring.LoadSpringFile;
import com.seltaza.starring.respool.xml.LoadESAdminXML;
import com.seltaza.starring.respool.xml.LoadProjectXML;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.admin.DataBase;
import com.seltaza.starring.struct.admin.DtaMch;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.bean.PendingInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.res.DtaAddModRcyInfo;
import com.seltaza.starring.struct.res.UserInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.Encry;
import com.seltaza.starring.util.FileTool;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.compress.TarCompress;
import com.alibaba.fastjson.JSON;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

/**
 * Most action methods answer by replacing retMap with the value of result(...) or by calling
 * errResult(...). devRefreshPool and taskRefreshPool instead build an HTML page and write it
 * straight to the response.
 */
public class RefreshPoolAction extends BaseAction{
	
	private static final long serialVersionUID = -7976295365464429020L;
	
	/**
	 * ADD, MODIFY and DELETE are the keys of the summary map that the refresh methods pass to
	 * result() as data.
	 */
	public static final String ADD = "add";

	public static final String MODIFY = "modify";

	public static final String DELETE = "delete";

	/**
	 * BAK_POOL and the three private names below are matched case-insensitively against the
	 * "doing" parameter in devRefreshPool. RES_POOL and PARM_POOL also prefix backup folder names,
	 * so returnPool can tell a business backup from a parameter backup.
	 */
	public static final String BAK_POOL = "bakpool";
	
	/**
	 * Prefix for business backups, e.g. a cleaned version "1.0abc" is stored as
	 * backup/history/respool1.0abc.
	 */
	private static final String RES_POOL="respool";
	
	private static final String PARM_POOL="parmpool";
	
	private static final String ALL_POOL="allpool";
	
	/**
	 * Filled by getUrl with host, port, user name and URL-encoded password, in that order. The
	 * query part is cut off by hideQuery before any URL is logged.
	 */
	private static final String CONSOLEURL="http://%s:%s/JavaFrame-console/addPendingList.action?username=%s&password=%s";

	
	/**
	 * 向客户端回写的JSON对象数据结果
	 *
	 */
	protected  Map<String,Object> retMap = new HashMap<String, Object>();	
	
	DtaRunInfo dtaRunInfo;
		
	DtaManager dtaManager = new DtaManager();
	
	/**
	 * Message pattern for TransLog entries about console calls; its one argument is the query-free
	 * URL with a level digit in front.
	 */
	private static final String CONSOLE_LOG = "CONSOLE_LOG:%s";
	
	/**
	 * Result of the last comparedByVersion call: adapters added, modified and recycled between the
	 * running version and the preloaded one. The refresh, oper and Res methods overwrite it, and
	 * it is exposed through getDtaModInfo.
	 */
	private DtaAddModRcyInfo dtaModInfo;
	
	/**
	 * Version that was active just before operBusPool or operParmPool switched pools. bakBusPool
	 * and bakParmPool skip backing up unless the on-disk version still equals it, which ensures
	 * only a version that was actually replaced is archived.
	 */
	private String previousVersion = null;
	
	/**
	 * Size of the backup history ring. readHistory reads keys 1..bakNum, and the bak methods drop
	 * the oldest entry once the list reaches this count.
	 */
	private int bakNum = 5;
	
	/**
	 * Name of a backup/history subfolder to roll back to; it is set only by returnPool. When it is
	 * null or empty, the refresh, oper and cover steps read from the uploaded staging area
	 * file/RES_POOL; otherwise they read from backup/history/returnVersion.
	 */
	private String returnVersion = null;
	
	
	/**
	 * 刷新-生效业务资源池
	 * @return
	 */
	public String refreshOperBusPool(){
		
		// Runs the full business update in order: refresh, oper, bak, cover. It stops at the first
		// step that returns "error", and the failing step has already recorded its own error
		// message.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		
		// 刷新业务资源池
		String refStatus = refreshBusPool();

		// A failed preload leaves the running pool untouched, so nothing later in the chain may
		// run.
		if (refStatus.equals("error")) {

			return "error";

		}
		
		Map<String,String> results = new HashMap<String,String>();
		
		// Keeps the add/modify/delete summary built by refreshBusPool, because each later step
		// replaces retMap through result() with "" as data. The summary is put back under "data"
		// at the end.
		results = (Map<String, String>) retMap.get("data");
		
		// 生效业务资源池
		String operStatus = operBusPool();
		// Activation must precede backup because operBusPool records previousVersion, and without
		// it bakBusPool skips the backup.
		if (operStatus.equals("error")) {
			return "error";
		}
		
		// 备份业务资源池
		String bakStatus = bakBusPool();				
		// Backup runs before cover so that it copies the old files still in the work directory,
		// not the new ones.
		if (bakStatus.equals("error")) {
			return "error";
		}
				
		// 替换业务资源池
		String coverStatus = coverBusPool();
		
		// Cover is last: the running pool is already switched, and this step only brings the files
		// on disk in line with it.
		if (coverStatus.equals("error")) {
			return "error";
		}
			
		retMap = result("success", "机器[" + localMachName + "]刷新生效业务资源池成功!", "", retMap);
				
		// Restores the refresh summary so the caller sees which adapters changed, alongside the
		// final success message.
		retMap.put("data",results);

		return "success";
		
	}
	
	/**
	 * 刷新业务资源池
	 * @return
	 */
	public String refreshBusPool() {

		// Preloads a candidate business pool without activating it, then compares it with the
		// running version and returns a per-category adapter summary in retMap's data.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		String basePath = SysDef.WORK_DIR+File.separator;

		try {

			// Pool classes are loaded through the platform's own class loader, so it is set on the
			// request thread before any pool is built.
			Thread.currentThread().setContextClassLoader(
					ClassLoaderManager.getClassLoader());
			
			PoolManager pm = PoolManager.getInstance();

			
			// Normal refresh: unpack the uploaded etc.tar under file/RES_POOL and preload from
			// there. Rollback: preload from the chosen backup folder.
			if (StringTool.isNullOrEmpty(returnVersion)) {

				TarCompress comp = new TarCompress();
				
				String respoolPath  = basePath + "file" + File.separator + "RES_POOL";
				
				// The one-argument call gives no target folder; preLoadResPool below reads the
				// unpacked etc from respoolPath.
				comp.deCompressFile(respoolPath + File.separator + "etc"
						+ ".tar");
				
				// 预装载业务资源池
				pm.preLoadResPool(respoolPath);


			} else {
				
				
				// Rollback source, e.g. returnVersion "respool1.0abc" gives
				// WORK_DIR/backup/history/respool1.0abc.
				String prePath = basePath+ "backup" + File.separator + "history"+File.separator+returnVersion;
				
				String pjtPath = prePath + File.separator
						+ "etc" + File.separator + "Project.xml";
				
				String preVersion = null;
				
				// A backup without Project.xml cannot be loaded, so error 10301 is raised with the
				// missing path and the catch below turns it into an "error" result.
				if (!FileTool.isFileExist(pjtPath)) {
					throw new BaseException("10301", new Object[] { pjtPath });
				}
				
				LoadProjectXML loadProjectXml = new LoadProjectXML(pjtPath,
						new ResPool());
				 
				// Reads only the version from the backup's Project.xml; it is used as the key in
				// the pool manager's map of already loaded pools.
				preVersion= loadProjectXml.getVersion();
				
				Map<String, ResPool> resPoolMap = pm.getResPoolMap();
				
                // If a pool of that version is still held in memory it is reused as the preloaded
                // pool instead of being parsed again from disk.
                if(resPoolMap.containsKey(preVersion)){
                	
                	pm.setPreResPool(resPoolMap.get(preVersion));
                	
                }else{
                	pm.preLoadResPool(prePath);
                }

			}
			
			// 获取与当前版本的比较结果
			
            String curResVersion=RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurResNewVer();
            
            // The business comparison passes null as the machine name; the parameter comparison
            // passes the requested machine instead.
            dtaModInfo = PoolManager.getInstance().comparedByVersion(
            		curResVersion,"RES_POOL",null);
			
			String addInfo = "";
			String modifyInfo = "";
			String deleteInfo = "";
			// 遍历新增适配器列表
			for (String info : dtaModInfo.getAddDtaList()) {

				// Each name is followed by "|", so the list [A, B] becomes "A|B|" with a trailing
				// bar.
				addInfo += info + "|";
			}
			// 遍历修改适配器列表
			for (String info : dtaModInfo.getModDtaList()) {
				// 存入修改适配器
				modifyInfo += info + "|";
			}
			// 遍历回收适配器列表
			for (String info : dtaModInfo.getRcyDtaList()) {
				// 存入删除适配器
				deleteInfo += info + "|";
			}

			// Empty categories get the "none" wording instead of an empty string, so all three
			// entries in the summary always hold a full sentence.
			if (!addInfo.equals("")) {
				addInfo = "机器["+localMachName+"]业务资源池增加适配器：" + addInfo;
			} else {
				addInfo = "机器["+localMachName+"]业务资源池增加适配器：无";
			}
			if (!modifyInfo.equals("")) {
				modifyInfo = "机器["+localMachName+"]业务资源池修改适配器：" + modifyInfo;
			} else {
				modifyInfo = "机器["+localMachName+"]业务资源池修改适配器：无";
			}
			if (!deleteInfo.equals("")) {
				deleteInfo = "机器["+localMachName+"]业务资源池删除适配器：" + deleteInfo;
			} else {
				deleteInfo = "机器["+localMachName+"]业务资源池删除适配器：无";
			}

			
			// Handed to result() as the data element; refreshOperBusPool reads it back from retMap
			// under "data".
			Map<String,String> results = new HashMap<String,String>();
			results.put(ADD, addInfo);
			results.put(MODIFY, modifyInfo);
			results.put(DELETE, deleteInfo);

			retMap = result("success", "机器["+localMachName+"]预装载业务资源池成功!",results, retMap);
			



		} catch (Exception e) {
			// Any failure during preload is logged with its stack trace, reported through
			// errResult with the exception message, and turns into the "error" outcome.
			e.printStackTrace(BaseLog.getExpOut());
			
			errResult("error", "机器["+localMachName+"]预装载业务资源池失败!"+e.getMessage());
			return "error";

		} 

		return "success";

	}
	
	/**
	 * 生效业务资源池
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String operBusPool() {
		// Activates the preloaded business pool: it switches the current pool, refreshes jobs,
		// loads the project's Spring files, registers IALA beans, and rewrites stored file paths
		// so they point into the work directory.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		
		try {

			Thread.currentThread().setContextClassLoader(
					ClassLoaderManager.getClassLoader());

			PoolManager pm = PoolManager.getInstance();
			
			// 记录当前版本,用来判断是否可以执行备份操作
			previousVersion = PoolOperate.getCurrVerResPool().getResVersion();

			// previousVersion has just been read from the pool that is still current. For a
			// rollback the limit flag is cleared before operResPool; what the flag limits is
			// decided inside PoolManager.
			if (!StringTool.isNullOrEmpty(returnVersion)) {

				pm.setLimitFlag(false);

			}
			
			// From here on, PoolOperate.getCurrVerResPool returns the newly activated pool, so the
			// project read below is the new one.
			pm.operResPool();

			JobManager jobManager = JobManager.getInstance();
			
			//刷新任务(同启动: 无 AUTOTASK 参数则无自动任务)
			if (PoolOperate.getParmPool().getEsadmin().getDtaParm("AUTOTASK") != null) {
				jobManager.refreshJobs(true);
			}
			
			LoadSpringFile loadSpring = (LoadSpringFile) SpringUtil
					.getBean("loadSpring");
			
			Project project = PoolOperate.getCurrVerResPool().getProject();
						
			ArrayList<String> springFileList = new ArrayList<String>();
			
			// The iterator is taken before loading and is used afterwards to build the rewritten
			// path list; loading itself uses the original staged paths.
			Iterator<String> iterator = project.getSpringFileList().iterator();
			
			// Spring files are loaded from where they sit now (staging or backup), because cover
			// has not yet copied them into the work directory.
			loadSpring.loadSpringFile(project.getSpringFileList());
			
			// The prefix removed for a normal refresh, e.g. "file/RES_POOL/etc/a.xml" becomes
			// "etc/a.xml", relative to the work directory that cover fills.
			String oldStr1 = "file" + File.separator + "RES_POOL/";
			
			// The prefix removed for a rollback, e.g. "backup/history/respool1.0abc/etc/a.xml"
			// becomes "etc/a.xml".
			String oldStr2 = "backup" + File.separator + "history"+File.separator+returnVersion+"/";
			
			while(iterator.hasNext()){
				
				String path = iterator.next();
				
				// Only one prefix is removed per path, chosen by whether this is a rollback.
				if (StringTool.isNullOrEmpty(returnVersion)) {
					
					path=path.replace(oldStr1, "");
					
				}else{
					
					path=path.replace(oldStr2, "");
					
				}
				
				springFileList.add(path);
			}
			
			// The project now lists work-directory-relative paths, which match where the files
			// will be once coverBusPool has run.
			project.setSpringFileList(springFileList);
			
			// Each declared bean is created; a failure is logged and the loop goes on, so one
			// broken adapter bean does not block the others.
			for (String name : project.getBeanNameList()) {

				try {

					Object bean = SpringUtil.getBean(name);

					// 判断bean是否是IALA的子类
					if (bean instanceof IALA) {
						// Beans that implement IALA are registered by bean name in BPManager's
						// shared map, replacing any earlier entry with that name.
						BPManager.alaInstMap.put(name, (IALA) bean);
					}

				} catch (Exception e) {

					// Errors go to standard error, the stack trace goes to the default stream, and
					// an ErrLog entry with code 10000 names the bean.
					System.err.println(SysDef.LINE_SP
							+ "-------------------- 加载DTA[" + name
							+ "]SpringBean失败 --------------------");
					e.printStackTrace();

					new ErrLog().errlog("10000",
							new Object[] { "加载DTA[" + name + "]SpringBean失败" });

				}

			}
			
			ArrayList<String> list=project.getIbatisMappingList();
			
			ArrayList<String> ibatisList = new ArrayList<String>();
			
			// iBatis mapping paths get the same prefix removal as the Spring file paths above,
			// using StringTool.replace.
			if (StringTool.isNullOrEmpty(returnVersion)) {
				
				for(String value : list){
				
					value=StringTool.replace(value,oldStr1,"");
					
					ibatisList.add(value);
				
				}
				
			} else {
				
			  for(String value : list){
					 
					value=StringTool.replace(value,oldStr2,"");
					
					ibatisList.add(value);
				}
			}
			
			// As with the Spring list, the project keeps only the rewritten paths.
			project.setIbatisMappingList(ibatisList);

			retMap = result("success", "机器["+localMachName+"]生效业务资源池成功!","", retMap);

		} catch (Exception e) {

			e.printStackTrace(BaseLog.getExpOut());

			errResult("error", "机器["+localMachName+"]生效业务资源池失败!"+e.getMessage());
			return "error";

		} 

		return "success";

	}
	
	/**
	 * 备份业务资源池
	 * @return
	 */
	public String bakBusPool(){
		
		// Archives the business files that are about to be replaced into
		// backup/history/respool<version> and records the new folder in history.properties.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		
		String delVersion = null;
		
		try {
			
			String basePath = SysDef.WORK_DIR;
			String etcPath = basePath + File.separator + "etc";
			String pjtPath = etcPath + File.separator + "Project.xml";
			
			// The version comes from the work directory's own etc/Project.xml, i.e. the files
			// still on disk before cover overwrites them.
			LoadProjectXML loadProjectXml = new LoadProjectXML(pjtPath, new ResPool());
			String bakVersion = loadProjectXml.getVersion();
			
			// An empty previousVersion means no activation ran on this instance, so the backup is
			// skipped but still reported as "success" so the chain continues.
			if(StringTool.isNullOrEmpty(previousVersion)){
				
				System.out.println("备份操作跳过 --> 原因:业务备份前未进行刷新生效操作");
				
				return "success";
			}
			
			// 版本号判断，待备份的业务资源池版本号一定要与之前生效业务资源池版本号一致。防止跳过刷新生效的步骤！
			if(!previousVersion.equals(bakVersion)){
				
				System.out.println("备份操作跳过 --> 原因:待备业务版本("+bakVersion+")与生效前版本("+previousVersion+")不一致");
				
				return "success";
			}
			
			String srcPath = basePath + File.separator + "src";
			String libPath = basePath + File.separator + "lib";
			String cfgPath = basePath + File.separator + "config";
			String thbPath = basePath + File.separator + "thirdlib";
			
			// Builds a comma-joined list of the folders that exist among etc, src, config, lib and
			// thirdlib; missing ones are left out. thirdlib has no trailing comma.
			String filesStr = (FileTool.isFileExist(etcPath) ? (etcPath + ",") : "") + 
							  (FileTool.isFileExist(srcPath) ? (srcPath + ",") : "") + 
							  (FileTool.isFileExist(cfgPath) ? (cfgPath + ",") : "") + 
							  (FileTool.isFileExist(libPath) ? (libPath + ",") : "") + 
							  (FileTool.isFileExist(thbPath) ? thbPath : "");
			
			// String.split drops trailing empty strings, so a trailing comma left when thirdlib is
			// missing adds no empty entry.
			String[] fileNames = filesStr.split(",");
			
			String historyPath = basePath + File.separator
					+ "backup" + File.separator+"history";
			
			// Slashes, colons and spaces are removed so the version can serve as a folder name,
			// e.g. "1.0 a/b:c" gives "1.0abc" and then "respool1.0abc".
			bakVersion = bakVersion.replace("/", "")
					.replace(":", "").replace(" ", "");
			bakVersion = RES_POOL + bakVersion;
			
			String bakPath = historyPath + File.separator + bakVersion;
			
			// The backup folder is created before the copy.
			FileTool.createFile(bakPath, false);
			
			FileTool.copyFileToDir(bakPath, fileNames);
			
			// 备份之后，删除备份etc目录下的Adtec_Star_Stat文件
			String bakEtcPath = bakPath + File.separator + "etc" + File.separator;
			
			File bakEtcFile = new File(bakEtcPath);
			
			File[] listFiles = bakEtcFile.listFiles();
			
		    // Status files whose names start with the stat prefix are removed from the copied etc,
		    // so a rollback does not restore runtime status.
		    for(File file : listFiles){
		    	
		    	if(file.isFile() && file.getName().startsWith("Seltaza_Star_Stat")){
		    		
		    		file.delete();
		    	}
		    	
		    }
			
		    // 删除业务备份中的参数资源文件
			FileTool.DeleteFolder(bakEtcPath+"ESAdmin.xml");
		    // Parameter-pool files are removed from the business backup; they are archived
		    // separately by bakParmPool under a parmpool folder.
		    FileTool.DeleteFolder(bakEtcPath+"ESAdmin");
			FileTool.DeleteFolder(bakEtcPath+"DataSourceBean");
			FileTool.DeleteFolder(bakEtcPath+"AlaTask.xml");
			FileTool.DeleteFolder(bakEtcPath+"AsyExprPool.xml");
			
			// The history list is ordered oldest first, as readHistory returns keys 1..n in order.
			List<String> versionList = readHistory();
			
			// A ring of bakNum entries. With five entries v1..v5 and new v6, the list becomes
			// v1..v6, then v1 is removed from the list and its folder is deleted below.
			if (versionList.size() < bakNum) {
				
				versionList.add(bakVersion);
				
			} else {
				
				versionList.add(bakVersion);
				
				// 获取最旧版本号名称
				delVersion = versionList.get(0);
				
				// 移除最旧版本号
				versionList.remove(0);
			}
			
			// history.properties文件写入新版本号及旧版本删除
			writeHistory(versionList);
			
			// 根据最旧版本号，删除最旧版本备份数据
			if(!StringTool.isNullOrEmpty(delVersion)){
			
				// Runs only when the ring overflowed; the folder of the dropped version is removed
				// from backup/history.
				FileTool.deleteDir(historyPath+File.separator+delVersion);
			
			}
			
			retMap = result("success", "机器["+localMachName+"]业务备份成功!", "", retMap);

		} catch (Exception e) {

			e.printStackTrace(BaseLog.getExpOut());

			errResult("error", "机器["+localMachName+"]业务备份失败!"+e.getMessage());
			return "error";

		}

		return "success";
		
	}
	
	/**
	 * 替换业务资源池
	 * @return
	 */
	public String coverBusPool(){
		
		// Writes the new business files into the work directory, either by unpacking the staged
		// etc.tar or by copying the whole backup folder for a rollback.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		
		try {
			
			String basePath = SysDef.WORK_DIR+File.separator;
			
			// returnVersion decides the source, the same way as in refreshBusPool and operBusPool.
			if (StringTool.isNullOrEmpty(returnVersion)) {

				TarCompress comp = new TarCompress();

				String tarPath = basePath + 
				"file" + File.separator + "RES_POOL" +File.separator+ "etc"
						+ ".tar";

				// Unpacks into the work directory itself, so the archive's etc tree replaces
				// WORK_DIR/etc.
				comp.deCompressFile(tarPath, basePath);

			} else {

				String fromPath = basePath + "backup" + File.separator
						+ "history" + File.separator + returnVersion;

				// The first argument is the work directory and the second the backup folder, so
				// the backup's etc, src, lib and other folders are copied over the live ones.
				FileTool.copyFileFromDir(basePath, fromPath);

			}
			
			retMap = result("success", "机器["+localMachName+"]版本替换成功!", "",
					retMap);

		} catch (Exception e) {

			e.printStackTrace(BaseLog.getExpOut());

			errResult("error", "机器["+localMachName+"]版本替换失败!"+e.getMessage());
			return "error";

		}

		return "success";
		
	}
	
	
	/**
	 * 控制台版本回退
	 * @return
	 */
	public String returnPool(){
		
		// Rolls back to the newest entry in history.properties, choosing the business or parameter
		// chain by the folder prefix. It then removes that entry and its folder, so repeated calls
		// walk back one version at a time.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		
		try {
			
			List<String> versionList = readHistory();
			int size = versionList.size();
			
			// With no history there is nothing to restore; this counts as success with an
			// explanatory message.
			if(size==0){
				
				retMap = result("success", "机器["+localMachName+"]无可回退版本!", "",
						retMap);

				return "success";
				
			}
			
			// The last list element is the newest backup, because the bak methods append.
			String bakVersion = versionList.get(size-1);
			String bakPath=SysDef.WORK_DIR+File.separator+"backup"+File.separator+"history"+File.separator+bakVersion;
			
			// Folder names begin with RES_POOL or PARM_POOL; a name with neither prefix falls
			// through both branches and the method returns "success" without changing retMap.
			if(bakVersion.startsWith(RES_POOL)){
				
				// Setting returnVersion sends refresh, oper and cover to the backup folder. No
				// backup step runs during a rollback, so the version being left is not archived.
				returnVersion=bakVersion;
					
				// 刷新业务资源池
				String refStatus = refreshBusPool();

				if (refStatus.equals("error")) {

					return "error";

				}
				
				// 生效业务资源池
				String operStatus = operBusPool();
				if (operStatus.equals("error")) {
					return "error";
				}
				
				
				// 替换业务资源池
				String coverStatus = coverBusPool();
				
				if (coverStatus.equals("error")) {
					return "error";
				}
				
				// The history entry and folder are removed only after all three steps succeeded;
				// on an earlier "error" the backup stays available.
				versionList.remove(size-1);
				writeHistory(versionList);
				FileTool.deleteDir(bakPath);
			
				retMap = result("success", "机器["+localMachName+"]业务版本回退成功!", "",
						retMap);
				
				
		}else if(bakVersion.startsWith(PARM_POOL)){
				
				// Same rollback sequence for the parameter pool; here the three steps read
				// ESAdmin.xml and the etc subfolder of the backup.
				returnVersion=bakVersion;
				
				// 刷新参数资源池
				String refStatus = refreshParmPool();

				if (refStatus.equals("error")) {
					return "error";
				}
				
				// 生效参数资源池
				String operStatus = operParmPool();
				if (operStatus.equals("error")) {
					return "error";
				}

				
				// 替换参数资源池
				String coverStatus = coverParmPool();
				// The entry is dropped only when cover succeeds, mirroring the business branch.
				if (!coverStatus.equals("error")) {
					
					versionList.remove(size-1);
					writeHistory(versionList);
					FileTool.deleteDir(bakPath);
				
					retMap = result("success", "机器["+localMachName+"]参数版本回退成功!", "",
							retMap);
					
				}else{
					
					return "error";
				}
				
			}
	
			
		} catch (Exception e) {

			e.printStackTrace(BaseLog.getExpOut());

			errResult("error", "机器["+localMachName+"]版本回退失败!"+e.getMessage());
			return "error";

		}
		
		return "success";
		
	}
	
	
	/**
	 * 读history.properties文件
	 * @return
	 */
	public List<String> readHistory(){
		
		// Returns the version names stored under keys "1", "2", ... in
		// backup/history/history.properties, oldest first. A missing file gives an empty list.
		String versionPath = SysDef.WORK_DIR + File.separator + "backup"
				+ File.separator + "history" + File.separator
				+ "history.properties";
		
		File versionFile = new File(versionPath);
		
		Properties oldProps = new Properties();
		
		List<String> versionList = new ArrayList<String>();
		
		InputStream propIn = null;

		// Read failures are wrapped in BaseException: 10301 for a missing file, 10303 for any
		// other error. The stream is closed in finally either way.
		if (versionFile.exists()) {

			try {
				
				 propIn = new BufferedInputStream(new FileInputStream(versionPath));

                //读取属性文件中保存的键值对  
				oldProps.load(propIn);
				
				}catch(FileNotFoundException e){
			
					throw new BaseException("10301", e, new Object[] { versionPath });
					
				}catch (IOException e) {
	
					throw new BaseException("10303", e, new Object[] { versionPath });
	
				} catch (Throwable e) {
	
					throw new BaseException("10303", e, new Object[] { versionPath });
	
				} finally {
	
					try {
	
						if (propIn != null)
							propIn.close();
					} catch (IOException e) {
	
						e.printStackTrace(BaseLog.getExpOut());
					}
	
				}

			// Reads at most bakNum keys; further keys in the file are ignored.
			for (int i = 1; i <= bakNum; i++) {

				String version = oldProps.getProperty(String.valueOf(i));

				
				if (version == null) {

					// The first missing key ends the list, so keys 1, 2 and 4 yield only the first
					// two versions.
					return versionList;
					
				}
				
				versionList.add(version);

			}			
		}		
		
		return versionList;
	}
	
	/**
	 * 写入history.properties文件
	 * @param versionList
	 */
	public void writeHistory(List<String> versionList){
		
		// Rewrites history.properties from scratch: element i of the list is stored under key i+1,
		// so the oldest version always sits under "1".
		String versionPath = SysDef.WORK_DIR + File.separator + "backup"
				+ File.separator + "history" + File.separator
				+ "history.properties";

		File versionFile = new File(versionPath);
		
		// 创建新文件
		FileTool.createFile(versionFile, true);
		
		FileOutputStream propOutStream  = null;
		
		//将新的版本号，重新写入history.properties文件
		Properties newProps = new Properties();
		
		// An empty list produces a file with no version keys, which readHistory reads back as an
		// empty list.
		for (int i = 0; i < versionList.size(); i++) {

			newProps.setProperty(String.valueOf(i+1), versionList.get(i));
			
		}

		try {
		
			propOutStream = new FileOutputStream(versionFile);
			
			// The current date-time from DateTool is written as the properties header comment.
			// Write failures become BaseException 10301 or 10304.
			newProps.store(propOutStream, DateTool.getCurDateTime());
		
		} catch (FileNotFoundException e) {

			throw new BaseException("10301", e, new Object[] { versionPath });

		} catch (IOException e) {

			throw new BaseException("10304", e, new Object[] { versionPath });

		} catch (Throwable e) {

			throw new BaseException("10304", e, new Object[] { versionPath });

		} finally {

			try {

				if (propOutStream != null)
					propOutStream.close();
				
			} catch (IOException e) {

				e.printStackTrace(BaseLog.getExpOut());

			}

		}
	
	}
	
	/**
	 * 控制台一键刷新生效参数资源池
	 * @return
	 */
	public String refreshOperParmPool() {
				
		// The parameter counterpart of refreshOperBusPool: refresh, oper, bak, cover, stopping at
		// the first "error".
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();

		// 刷新参数资源池
		String refStatus = refreshParmPool();

		if (refStatus.equals("error")) {
			return "error";

		}
		
		Map<String,String> results = new HashMap<String,String>();
		// Saved for the same reason as in refreshOperBusPool: later steps replace retMap.
		results = (Map<String, String>) retMap.get("data");

		// 生效参数资源池
		String operStatus = operParmPool();
		if (operStatus.equals("error")) {
			return "error";
		}
		
		// 备份参数资源池
		String bakStatus = bakParmPool();
		// Backup must come after operParmPool, which sets previousVersion, and before
		// coverParmPool, which overwrites etc.
		if (bakStatus.equals("error")) {
			return "error";
		}
		
		// 替换参数资源池
		String coverStatus = coverParmPool();
		if (coverStatus.equals("error")) {
			return "error";
		}
				
		retMap = result("success", "机器["+localMachName+"]刷新生效参数资源池成功!", "", retMap);
		
		// Puts the parameter refresh summary back into the final response.
		retMap.put("data", results);
		
		return "success";

	}
	
	
	/**
	 * 刷新参数资源池
	 * @return
	 */
	public String refreshParmPool() {

		// Preloads a candidate parameter pool and reports which adapters it adds, modifies or
		// recycles for the machine named in the request.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		
		// The machine to compare for is taken from the "mchname" request parameter; operParmPool
		// reads "name" instead.
		String machineName  = (String) getParameter("mchname");
		String basePath = SysDef.WORK_DIR+File.separator;

		try {
			Thread.currentThread().setContextClassLoader(
					ClassLoaderManager.getClassLoader());
			PoolManager pm = PoolManager.getInstance();
						
			if (StringTool.isNullOrEmpty(returnVersion)) {

				TarCompress comp = new TarCompress();
				
				String respoolPath = basePath + "file" + File.separator
						+ "RES_POOL";
				
				String resEtcPath = respoolPath + File.separator + "etc";
				
				// Unlike refreshBusPool, the tar is unpacked into file/RES_POOL/etc explicitly
				// before the parameter pool is preloaded from file/RES_POOL.
				comp.deCompressFile(resEtcPath + ".tar", resEtcPath);
				
				pm.preLoadParmPool(respoolPath);
				

			} else {

				String prePath = basePath + "backup" + File.separator+ "history"+File.separator +returnVersion;
				
				// A parameter backup must contain etc/ESAdmin.xml; without it error 10301 is
				// raised.
				String esadminPath=prePath + File.separator + "etc" + File.separator + "ESAdmin.xml";
				String preVersion = null;
				if(!FileTool.isFileExist(esadminPath)){
					throw new BaseException("10301",new Object[]{esadminPath});
				}
				LoadESAdminXML loadESAdmiXml = new LoadESAdminXML(esadminPath, new ParmPool());
				preVersion = loadESAdmiXml.getVersion();
				
				Map<String, ParmPool> parmPoolMap = pm.getParmPoolMap();

				// A parameter pool of the backup's version still held in memory is reused instead
				// of being reloaded from disk.
				if(parmPoolMap.containsKey(preVersion)){
				    	
				    	pm.setPreParmPool(parmPoolMap.get(preVersion));
				    	
				}else{
				  	pm.preLoadParmPool(prePath);
				
				}
			}
			
			// 获取与当前版本的比较结果
			
			String curResVersion=RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurParNewVer();
		
			// Compares the running parameter version with the preloaded one for the given machine;
			// the outcome is stored in dtaModInfo.
			dtaModInfo = PoolManager.getInstance().comparedByVersion(
            		curResVersion,"PARM_POOL",machineName);
			
			String addInfo = "";
			String modifyInfo = "";
			String deleteInfo = "";
			// 遍历新增适配器列表
			for (String info : dtaModInfo.getAddDtaList()) {

				addInfo += info + "|";
			}
			// 遍历修改适配器列表
			for (String info : dtaModInfo.getModDtaList()) {
				// 存入修改适配器
				modifyInfo += info + "|";
			}
			// 遍历回收适配器列表
			for (String info : dtaModInfo.getRcyDtaList()) {
				// 存入删除适配器
				if(!info.equals("EXPR_SERV"))
				deleteInfo += info + "|";
			}

			// The recycled-adapter loop above skips the entry "EXPR_SERV", so it never appears in
			// the delete wording.
			if (!addInfo.equals("")) {
				addInfo = "机器["+localMachName+"]参数资源池增加适配器：" + addInfo;
			} else {
				addInfo = "机器["+localMachName+"]参数资源池增加适配器：无";
			}
			if (!modifyInfo.equals("")) {
				modifyInfo = "机器["+localMachName+"]参数资源池修改适配器：" + modifyInfo;
			} else {
				modifyInfo ="机器["+localMachName+"]参数资源池修改适配器：无";
			}
			if (!deleteInfo.equals("")) {
				deleteInfo = "机器["+localMachName+"]参数资源池删除适配器：" + deleteInfo;
			} else {
				deleteInfo = "机器["+localMachName+"]参数资源池删除适配器：无";
			}

			
			Map<String,String> results = new HashMap<String,String>();
			results.put(ADD, addInfo);
			results.put(MODIFY, modifyInfo);
			results.put(DELETE, deleteInfo);

			retMap = result("success", "机器["+localMachName+"]预装载参数资源池成功!",results, retMap);
			
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			
			errResult("error", "机器["+localMachName+"]预装载参数资源池失败!"+e.getMessage());
			return "error";

		} 

		return "success";

	}
	
	/**
	 * 生效参数资源池
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String operParmPool() {

		// Activates the preloaded parameter pool. It then reports pending adapters to the console,
		// rebuilds every data source from the new ESAdmin, recomputes the local machine name and
		// adapter routing, and restarts monitoring.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		
		// The machine whose pending adapters are reported comes from the "name" request parameter.
		String machineName  = (String) getParameter("name");
		
		// A list held by PoolManager; entries are appended to it here, not replaced.
		List<PendingInfo> pendingInfoList =PoolManager.getInstance().getPendingInfoList();
		try {

			Thread.currentThread().setContextClassLoader(
					ClassLoaderManager.getClassLoader());

			PoolManager pm = PoolManager.getInstance();
			
			// 获取与当前版本的比较结果
			
            String curResVersion=RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurParNewVer();
        
			// The comparison runs again here rather than reusing the result from refreshParmPool,
			// so the modify list below matches the pool about to be activated.
			dtaModInfo = PoolManager.getInstance().comparedByVersion(
            		curResVersion,"PARM_POOL",machineName);
			
			// 记录当前版本,用来判断是否可以执行备份操作
			previousVersion = PoolOperate.getCurrVerParmPool().getParmVersion();

			// previousVersion was just read from the parameter pool still current; for a rollback
			// the limit flag is cleared before the switch.
			if (!StringTool.isNullOrEmpty(returnVersion)) {
				pm.setLimitFlag(false);
			}
			// After this call PoolOperate.getCurrVerParmPool returns the new pool, which the
			// data-source loop below relies on.
			pm.operParmPool();
			
			
			// Modified adapters become pending entries, but only for the requested machine.
			List<String> modList=dtaModInfo.getModDtaList();
			//记录本机变动适配器的挂起信息
			if(modList!=null&&modList.size()>0){
				
				for(String dtaName:modList){
					
					// The adapter is looked up in the preloaded pool, whose machine map lists the
					// machines it is deployed on.
					DtaParm dtaParm = PoolManager.getInstance().getPreParmPool().getEsadmin().getDtaParm(dtaName);
					
					//遍历该适配器的机器信息,判断其机器名是否为当前请求的机器
					ConcurrentHashMap<String,DtaMch> dtaMchMap=dtaParm.getDtaMchMap();
					// Only the keys of the machine map are inspected; the DtaMch values are not
					// used.
					Enumeration<String> machList=dtaMchMap.keys();
					Date date=new Date();
					// All entries for one adapter share one timestamp, formatted as year-month-day
					// hour:minute:second.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
					String time = sdf.format(date);
					while(machList.hasMoreElements()){
						String machName=machList.nextElement();
						// A machine name of null never matches, so no entries are added when the
						// "name" parameter is absent.
						if(machName.equals(machineName)){
							PendingInfo pendingInfo=new PendingInfo();
							pendingInfo.setPendingName( dtaName);
							pendingInfo.setPendingTime( time);
							pendingInfo.setPendingMch( machineName);
							pendingInfoList.add(pendingInfo);
						}
					}
				}
				
				
			}
			
			//调用控制台接口提交挂起信息
			if(pendingInfoList!=null&&pendingInfoList.size()>0){
				// Posts the whole pending list, including entries already there before this call,
				// to every console URL found.
				HttpClient httpClient = new HttpClient();
				httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
				
				// fastjson turns the list into a JSON array, sent as the single form field "list".
				String jsonStr = JSON.toJSONString(pendingInfoList); 
				
				NameValuePair[] data = new NameValuePair[1];
				
				NameValuePair nameValuePair = new NameValuePair("list", jsonStr);
				
				data[0] = nameValuePair;
				
				Project project = PoolOperate.getCurrVerResPool().getProject();
				project.getName();
				// getUrl returns an empty list on any failure, in which case no request is sent.
				ArrayList<String> list = getUrl(project);
				
				
				if(list!=null&&list.size()>0){
					for(String url:list){
						// One POST per console address; the same form data is reused for each.
						PostMethod  postMethod = new PostMethod(url);
						postMethod.setRequestBody(data);
						//设置连接超时
				        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
				        InputStream resInputStream = null;
						try{
							// The response body is read line by line and then discarded; a failure
							// is only logged, and the loop goes on to the next URL.
							httpClient.executeMethod(postMethod);
							resInputStream = postMethod.getResponseBodyAsStream();
							BufferedReader reader = new BufferedReader(new InputStreamReader(resInputStream));
							String tempBf = null;
							StringBuffer html = new StringBuffer();
							while ((tempBf = reader.readLine()) != null) {
								html.append(tempBf);
							}
						}catch(HttpException e){
							e.printStackTrace(BaseLog.getExpOut());
						}catch(IOException e){
							e.printStackTrace(BaseLog.getExpOut());
						}finally{
							// The logged URL has its query removed so the user name and password
							// in it are not written to the logs; the connection is released after
							// every attempt.
							String logUrl = hideQuery(url);
							System.out.println(logUrl);
							postMethod.releaseConnection();
							// The same URL is logged at debug, info and error level, tagged with
							// the digits 1, 2 and 3.
							TransLog.getInstance().debug(CONSOLE_LOG, new Object[] { 1+logUrl });
							TransLog.getInstance().info(CONSOLE_LOG, new Object[] { 2+logUrl });
							TransLog.getInstance().error(CONSOLE_LOG, new Object[] { 3+logUrl });
						}
					}
				}
			}
			
			
			ParmPool parmPool = PoolOperate.getCurrVerParmPool();
						
			ESAdmin esAdmin = parmPool.getEsadmin();
			
			LoadSpringFile loadSpring = (LoadSpringFile) SpringUtil.getBean("loadSpring");
			
			String path = null;

				
			// Data-source bean files are read from file/RES_POOL/etc/DataSourceBean for a normal
			// refresh, or from the backup's etc/DataSourceBean for a rollback.
			if (StringTool.isNullOrEmpty(returnVersion)) {
				
				
			  path = SysDef.WORK_DIR + File.separator + "file" + File.separator
						+ "RES_POOL" + "/etc/DataSourceBean/";
			  
			} else {
				 path = SysDef.WORK_DIR + File.separator + "backup"
						  + File.separator + "history" + File.separator
						  + returnVersion + File.separator + "etc" +File.separator
						  + "DataSourceBean" + File.separator;
				  	
			}
			

			
			
			// The business project's iBatis paths also lose any file/RES_POOL prefix here, even
			// though operBusPool already rewrote them.
			Project project = PoolOperate.getCurrVerResPool().getProject();
			ArrayList<String> list=project.getIbatisMappingList();
			ArrayList<String> ibatisList = new ArrayList<String>();
			for(String value : list){
			   value=StringTool.replace(value,"file" + File.separator + "RES_POOL/","");
			   ibatisList.add(value);
			}
			
			project.setIbatisMappingList(ibatisList);
			
			DataBase db = null;
			// Each database declared in the new ESAdmin gets its Spring file loaded and its beans
			// created, so the definitions must exist under DataSourceBean as <dbName>.xml.
			for (String dbName : esAdmin.getDataBaseList().keySet()) {
				loadSpring.loadSpringFile(path + dbName + ".xml");
				
				db = esAdmin.getDataBaseList().get(dbName);
				
				// Redis entries create beans in a fixed order: pool config, then optionally a
				// service-discovered shard definition, then shard info, data source and the bean
				// named like the database.
				if ("Redis".equals(db.getDbType())) {
					
					SpringUtil.getBean(dbName+"JedisPoolConfig");
					
					// In microservice mode with the fetch flag set, the Redis host and port come
					// from the distributed agent and are loaded as a generated Spring definition
					// before the shard-info bean is requested.
					if (esAdmin.isMicroSvcFrame()) {
						
						if (db.isGetSvrFlag()) {
							
							IDistAgent distAgent = (IDistAgent) SpringUtil
									.getBean("distAgent");

							ServiceAddress address = distAgent
									.getDBAdder(dbName);

							JedisShardInfoFile jedisFile = new JedisShardInfoFile();

							// JedisShardInfoFile builds the bean XML text from the database name,
							// host and port; loadSpringFileString loads it from that text.
							String fileStr = jedisFile.getFileString(dbName,address.getHostName(),address.getPort());
							
							loadSpring.loadSpringFileString(fileStr);
						}
						
					}
					
					// Calling getBean in this order forces each bean to be built now, so a broken
					// definition fails during activation rather than on first use.
					SpringUtil.getBean(dbName+"JedisShardInfo");
					SpringUtil.getBean(dbName+"RedisDataSource");
					SpringUtil.getBean(dbName);
					
				} else {

					// Non-Redis databases are expected to be commons-dbcp BasicDataSource beans;
					// any other type makes the cast fail and activation returns "error".
					BasicDataSource dataSource = (BasicDataSource) SpringUtil.getBean(dbName);
					
					/*****set IP port userName password*****/
					
					if (esAdmin.isMicroSvcFrame() && db.isGetSvrFlag()) {

						IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");

						ServiceAddress address = distAgent.getDBAdder(dbName);
						
						// URL, user name and password from the distributed agent replace the
						// values in the bean file.
						dataSource.setUrl(address.getUrl());
						dataSource.setUsername(address.getUserName());
						dataSource.setPassword(address.getPasswd());

					}
					
				
				/***解密**/
				if( esAdmin.isPwdEnc()){
					
					// When ESAdmin marks passwords as encrypted, the password held by the data
					// source is decrypted in place. This includes a password just taken from the
					// distributed agent.
					String passwd = dataSource.getPassword();
					
					passwd = Encry.decryptString(passwd);
					
					dataSource.setPassword(passwd);
				}
					
				// The bean named <dbName>Dos is built last, after the data source is fully
				// configured.
				SpringUtil.getBean(dbName+"Dos");
				}
			}
			//重新计算本地机器名称
			RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchName(SyncInfoManager.getLocalMchName(PoolOperate.getCurrVerParmPool().getEsadmin()));
			
			// The local machine name was just recomputed from the new ESAdmin; balance information
			// and adapter matching are then rebuilt from the new pool.
			ComputeMachName computeMachName = new ComputeMachNameImp();
			computeMachName.initBalanDtaInfo();
			
			// The success result is set before InstMons.restartMons, so an exception from the
			// restart still ends in errResult and "error".
			DtaManager.matchAdapter();           
			retMap = result("success", "机器["+localMachName+"]生效参数资源池成功!", "",retMap);
			
			//重启统计
			InstMons.restartMons();	

		} catch (Exception e) {

			e.printStackTrace(BaseLog.getExpOut());

			errResult("error", "机器["+localMachName+"]生效参数资源池失败!"+e.getMessage());
			return "error";

		}

		return "success";

	}
	
	
	/**
	 * 备份参数资源池
	 * @return
	 */
	public String bakParmPool(){
		
		// Archives the five parameter entries of the live etc folder into
		// backup/history/parmpool<version>/etc and rotates history.properties the same way as
		// bakBusPool.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();

		String delVersion = null;
		
	    try {
			
			String basePath = SysDef.WORK_DIR;
			String etcPath = basePath + File.separator + "etc";
			String esadminPath = etcPath + File.separator + "ESAdmin.xml";
			
			LoadESAdminXML loadESAdminXML = new LoadESAdminXML(esadminPath, new ParmPool());
			// The version comes from the live etc/ESAdmin.xml and must equal previousVersion;
			// otherwise the backup is skipped with "success".
			String bakVersion = loadESAdminXML.getVersion();
			
			
			if(StringTool.isNullOrEmpty(previousVersion)){
				
				System.out.println("备份操作跳过 --> 原因:参数备份前未进行刷新生效操作");
				
				return "success";
				
			}
			
			// 版本号判断，待备份的参数资源池版本号一定要与之前生效参数资源池版本号一致。防止跳过刷新生效的步骤！
			if(!previousVersion.equals(bakVersion)){
				
				System.out.println("备份操作跳过 --> 原因:待备参数版本("+bakVersion+")与生效前版本("+previousVersion+")不一致");
				
				return "success";
			
			}
			
			String  esadminXml = etcPath + File.separator + "ESAdmin.xml";
			String  esadminDir = etcPath + File.separator + "ESAdmin";
			String  DataSource = etcPath + File.separator + "DataSourceBean";
			String  alaTask    = etcPath + File.separator + "AlaTask.xml";
			String  asyExprPool    = etcPath + File.separator + "AsyExprPool.xml";
			
			// Only these parameter files and folders are copied; business files are covered by
			// bakBusPool.
			String[] fileNames = {esadminXml,esadminDir,DataSource,alaTask,asyExprPool};

			String historyPath = basePath + File.separator
					+ "backup" + File.separator+"history";

			bakVersion = bakVersion.replace("/", "")
					.replace(":", "").replace(" ", "");
			bakVersion = PARM_POOL + bakVersion;
			
			// Files go into an etc subfolder, which is where refreshParmPool and coverParmPool
			// look during a rollback.
			String bakPath = historyPath + File.separator + bakVersion+File.separator+"etc";
			
			FileTool.createFile(bakPath, false);
			
			FileTool.copyFileToDir(bakPath, fileNames);
			
			List<String> versionList = readHistory();
			
			// Same ring rotation as in bakBusPool, sharing one history list, so business and
			// parameter backups together count towards bakNum.
			if (versionList.size() < bakNum) {
				
				versionList.add(bakVersion);
				
			} else {
				
				versionList.add(bakVersion);
				
				// 获取最旧版本号名称
				delVersion = versionList.get(0);
				
				// 移除最旧版本号
				versionList.remove(0);
				
			}
			
			// history.properties文件写入新版本号及旧版本删除
			writeHistory(versionList);
			
			// 根据最旧版本号，删除最旧版本备份数据
			if(!StringTool.isNullOrEmpty(delVersion)){
			
				FileTool.deleteDir(historyPath+File.separator+delVersion);
			
			}
	    
	   
			retMap = result("success", "机器["+localMachName+"]参数备份成功!", "", retMap);
			
	    } catch (Exception e) {

			e.printStackTrace(BaseLog.getExpOut());

			errResult("error", "机器["+localMachName+"]参数备份失败!"+e.getMessage());
			return "error";

		}
		
		return "success";
		
	}
	
	/**
	 * 替换参数资源池
	 * @return
	 */
	public String coverParmPool(){
		
		// Replaces the live etc folder with the new parameter files, unpacked from the staged
		// etc.tar or copied from the backup's etc subfolder.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		
		try {
			
			String basePath = SysDef.WORK_DIR+File.separator;
			String etcPath = basePath+"etc";
			
			if (StringTool.isNullOrEmpty(returnVersion)) {
	
				TarCompress comp = new TarCompress();
	
				String tarPath = basePath + 
				"file" + File.separator + "RES_POOL" +File.separator+ "etc"
						+ ".tar";
	
				// Here the target is WORK_DIR/etc, while coverBusPool unpacks the same tar into
				// the work directory itself.
				comp.deCompressFile(tarPath, etcPath);
	
			} else {
	
				String fromPath = basePath + "backup" + File.separator
						+ "history" + File.separator + returnVersion+File.separator+"etc";

				// Copies the backup's etc contents over the live etc folder.
				FileTool.copyFileFromDir(etcPath, fromPath);
	
			}
			
			retMap = result("success", "机器["+localMachName+"]参数版本替换成功!", "", retMap);
			
		} catch (Exception e) {

			e.printStackTrace(BaseLog.getExpOut());

			errResult("error", "机器["+localMachName+"]参数版本替换失败!"+e.getMessage());
			return "error";

		}
		
		return "success";
		
	}
	
	
	/**
	 * 备份全部资源并压缩
	 * @return
	 */
	public String bakAllPool() {
		// Copies etc, src, config, lib and thirdlib, where present, into a timestamped folder
		// under backup/version, removes status files, and compresses the result. It does not touch
		// history.properties.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		try {

			String basePath = SysDef.WORK_DIR;
			String etcPath = basePath + File.separator + "etc";
			String srcPath = basePath + File.separator + "src";
			String libPath = basePath + File.separator + "lib";
			String cfgPath = basePath + File.separator + "config";
			String thbPath = basePath + File.separator + "thirdlib";
			
			String filesStr = (FileTool.isFileExist(etcPath) ? (etcPath + ",") : "") + 
					  (FileTool.isFileExist(srcPath) ? (srcPath + ",") : "") + 
					  (FileTool.isFileExist(cfgPath) ? (cfgPath + ",") : "") + 
					  (FileTool.isFileExist(libPath) ? (libPath + ",") : "") + 
					  (FileTool.isFileExist(thbPath) ? thbPath : "");
	
	
	        String[] fileNames = filesStr.split(",");
			
			String versionPath = basePath + File.separator
					+ "backup" + File.separator+"version";			
			
			// The folder name is the current date-time without separators, so two backups in the
			// same instant would share a folder.
			String bakPath = versionPath + File.separator + DateTool.getCurDateTimeNoSeparator();
			
			FileTool.createFile(bakPath, false); 
			
			FileTool.copyFileToDir(bakPath, fileNames);
			
			// 备份之后，删除备份etc目录下的Adtec_Star_Stat文件
			String bakEtcPath = bakPath + File.separator + "etc" + File.separator;
			
			File bakEtcFile = new File(bakEtcPath);
			
			File[] listFiles = bakEtcFile.listFiles();
			
			// The same status-file cleanup as in bakBusPool.
			for(File file : listFiles){
		    	
		    	if(file.isFile() && file.getName().startsWith("Seltaza_Star_Stat")){
		    		
		    		file.delete();
		    	}
		    	
		    }
			
			//压缩backup/version里面的文件夹
			TarCompress tar = new TarCompress();
			// The second argument is passed to TarCompress, which decides what it does with the
			// source folder.
			tar.compressFile(bakPath, true);

			retMap = result("success", "机器["+localMachName+"]备份成功!", "", retMap);

		} catch (Exception e) {

			e.printStackTrace(BaseLog.getExpOut());

			errResult("error", "机器["+localMachName+"]备份失败!"+e.getMessage());
			return "error";

		}

		return "success";

	}
	
	/**
	 * 重启平台
	 * @return
	 */
	public String restartStarring() {
		// Shutdown and init run on a new thread, so this method can set the "triggered" result and
		// return while the restart goes on.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		try {

			final StarringStartUp up = (StarringStartUp) SpringUtil
					.getBean("starringStartUp");

			// The synchronized modifier locks only this Runnable instance, and each call creates a
			// new one.
			Runnable run = new Runnable() {

				@Override
				public synchronized void run() {

					up.shutdown();
					up.init();
				}

			};

			// Any failure during shutdown or init happens on this thread and is not reflected in
			// the result already returned.
			Thread thread = new Thread(run);

			thread.start();

			retMap = result("success","机器["+localMachName+"]已触发重启平台服务!", "", retMap);

		} catch (Exception e) {

			e.printStackTrace(BaseLog.getExpOut());

			errResult("error","机器["+localMachName+"]重启平台服务失败!"+e.getMessage());
			return "error";

		}

		return "success";

	}
	
	/**
	 * 停止平台
	 * @return
	 */
	public String stopStarring() {
		// Shuts the platform down on a separate thread and then ends the JVM, so the response may
		// or may not reach the caller.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		try {

			final StarringStartUp up = (StarringStartUp) SpringUtil
					.getBean("starringStartUp");

			Runnable run = new Runnable() {

				@Override
				public synchronized void run() {

					up.shutdown();
					// Exits with status 0 once shutdown returns.
					System.exit(0);
				}

			};

			Thread thread = new Thread(run);

			thread.start();
			retMap = result("success", "机器["+localMachName+"]已触发停止平台服务!", "",
					retMap);

		} catch (Exception e) {

			e.printStackTrace(BaseLog.getExpOut());

			errResult("error", "机器["+localMachName+"]停止平台服务失败!"+e.getMessage());
			return "error";

		}

		return "success";
		
	}
	
	/**
	 * 刷新生效业务资源,刷新业务资源池
	 * @return
	 */
	public String refreshBusRes() {
		// A simpler business preload with no rollback support: it always unpacks and preloads from
		// file/RES_POOL and builds the same summary as refreshBusPool.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		try {
			
			Thread.currentThread().setContextClassLoader(
					ClassLoaderManager.getClassLoader());

			TarCompress comp = new TarCompress();
			// The tar path is built inline here; the same one-argument unpack is used as in
			// refreshBusPool.
			comp.deCompressFile(SysDef.WORK_DIR + File.separator + "file"
					+ File.separator + "RES_POOL" + File.separator
					+ "etc" + ".tar");
			PoolManager pm = PoolManager.getInstance();

			pm.preLoadResPool(SysDef.WORK_DIR + File.separator + "file"
					+ File.separator + "RES_POOL");
			
			// 获取与当前版本的比较结果
			
            String curResVersion=RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurResNewVer();
            
            // The outcome is stored in dtaModInfo, as in refreshBusPool.
            dtaModInfo = PoolManager.getInstance().comparedByVersion(
            		curResVersion,"RES_POOL",null);
			String addInfo = "";
			String modifyInfo = "";
			String deleteInfo = "";
			// 遍历新增适配器列表
			for (String info : dtaModInfo.getAddDtaList()) {

				addInfo += info + "|";
			}
			// 遍历修改适配器列表
			for (String info : dtaModInfo.getModDtaList()) {
				// 存入修改适配器
				modifyInfo += info + "|";
			}
			// 遍历回收适配器列表
			for (String info : dtaModInfo.getRcyDtaList()) {
				// 存入删除适配器
				deleteInfo += info + "|";
			}

			if (!addInfo.equals("")) {
				addInfo = "机器["+localMachName+"]业务资源池增加适配器：" + addInfo;
			} else {
				addInfo = "机器["+localMachName+"]业务资源池增加适配器：无";
			}
			if (!modifyInfo.equals("")) {
				modifyInfo = "机器["+localMachName+"]业务资源池修改适配器：" + modifyInfo;
			} else {
				modifyInfo = "机器["+localMachName+"]业务资源池修改适配器：无";
			}
			if (!deleteInfo.equals("")) {
				deleteInfo = "机器["+localMachName+"]业务资源池删除适配器：" + deleteInfo;
			} else {
				deleteInfo = "机器["+localMachName+"]业务资源池删除适配器：无";
			}

			
			Map<String,String> results = new HashMap<String,String>();
			results.put(ADD, addInfo);
			results.put(MODIFY, modifyInfo);
			results.put(DELETE, deleteInfo);

			retMap = result("success", "机器["+localMachName+"]预装载业务资源池成功!",results, retMap);

		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			
			errResult("error", "机器["+localMachName+"]预装载业务资源池失败!"+e.getMessage());
			return "error";

		}
		
		return "success";

	}
	
	
	
	/**
	 * 刷新生效参数资源,刷新参数资源池
	 * @return
	 */
	public String refreshParmRes() {

		// A parameter preload with no rollback branch, using the "mchname" parameter. Unlike
		// refreshParmPool, it passes no target folder when unpacking the tar.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		String machineName  = (String) getParameter("mchname");
		try {
			Thread.currentThread().setContextClassLoader(
					ClassLoaderManager.getClassLoader());
			TarCompress comp = new TarCompress();
			comp.deCompressFile(SysDef.WORK_DIR + File.separator + "file"
					+ File.separator + "RES_POOL" + File.separator
					+ "etc" + ".tar");
		
			PoolManager pm = PoolManager.getInstance();

			pm.preLoadParmPool(SysDef.WORK_DIR + File.separator + "file"
					+ File.separator + "RES_POOL");
			
			
			// 获取与当前版本的比较结果
			
			String curResVersion=RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurParNewVer();
		
			dtaModInfo = PoolManager.getInstance().comparedByVersion(
            		curResVersion,"PARM_POOL",machineName);
		
			String addInfo = "";
			String modifyInfo = "";
			String deleteInfo = "";
			// 遍历新增适配器列表
			for (String info : dtaModInfo.getAddDtaList()) {

				addInfo += info + "|";
			}
			// 遍历修改适配器列表
			for (String info : dtaModInfo.getModDtaList()) {
				// 存入修改适配器
				modifyInfo += info + "|";
			}
			// 遍历回收适配器列表
			for (String info : dtaModInfo.getRcyDtaList()) {
				// 存入删除适配器
				if(!info.equals("EXPR_SERV"))
				deleteInfo += info + "|";
			}

			if (!addInfo.equals("")) {
				addInfo = "机器["+localMachName+"]参数资源池增加适配器：" + addInfo;
			} else {
				addInfo = "机器["+localMachName+"]参数资源池增加适配器：无";
			}
			if (!modifyInfo.equals("")) {
				modifyInfo = "机器["+localMachName+"]参数资源池修改适配器：" + modifyInfo;
			} else {
				modifyInfo ="机器["+localMachName+"]参数资源池修改适配器：无";
			}
			if (!deleteInfo.equals("")) {
				deleteInfo = "机器["+localMachName+"]参数资源池删除适配器：" + deleteInfo;
			} else {
				deleteInfo = "机器["+localMachName+"]参数资源池删除适配器：无";
			}

			
			Map<String,String> results = new HashMap<String,String>();
			results.put(ADD, addInfo);
			results.put(MODIFY, modifyInfo);
			results.put(DELETE, deleteInfo);

			retMap = result("success", "机器["+localMachName+"]预装载参数资源池成功!",results, retMap);
			
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			
			errResult("error", "机器["+localMachName+"]预装载参数资源池失败!"+e.getMessage());
			return "error";

		} 

		return "success";

	}
	
	/**
	 * 生效业务资源池
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String operBusRes() {
		// Activates the preloaded business pool from file/RES_POOL without setting
		// previousVersion. It then archives the live etc into VERSION and unpacks the new etc into
		// the work directory itself.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		try {

			Thread.currentThread().setContextClassLoader(
					ClassLoaderManager.getClassLoader());

			PoolManager pm = PoolManager.getInstance();
			pm.operResPool();

			JobManager jobManager = JobManager.getInstance();
			
			//刷新任务(同启动: 无 AUTOTASK 参数则无自动任务)
			if (PoolOperate.getParmPool().getEsadmin().getDtaParm("AUTOTASK") != null) {
				jobManager.refreshJobs(true);
			}
			
			LoadSpringFile loadSpring = (LoadSpringFile) SpringUtil
					.getBean("loadSpring");
			
			Project project = PoolOperate.getCurrVerResPool().getProject();
						
			ArrayList<String> springFileList = new ArrayList<String>();
			
			Iterator<String> iterator = project.getSpringFileList().iterator();
			
			loadSpring.loadSpringFile(project.getSpringFileList());
			while(iterator.hasNext()){
				
				String path = iterator.next();
					
				// Only the staging prefix is removed, since this method never activates a backup.
				path=path.replace("file" + File.separator + "RES_POOL/","");
				
				springFileList.add(path);
			}
			
			project.setSpringFileList(springFileList);
			
			for (String name : project.getBeanNameList()) {

				try {

					Object bean = SpringUtil.getBean(name);

					// 判断bean是否是IALA的子类
					if (bean instanceof IALA) {
						BPManager.alaInstMap.put(name, (IALA) bean);
					}

				} catch (Exception e) {

					System.err.println(SysDef.LINE_SP
							+ "-------------------- 加载DTA[" + name
							+ "]SpringBean失败 --------------------");
					e.printStackTrace();

					new ErrLog().errlog("10000",
							new Object[] { "加载DTA[" + name + "]SpringBean失败" });

				}

			}
			
			ArrayList<String> list=project.getIbatisMappingList();
			
			ArrayList<String> ibatisList = new ArrayList<String>();
	
			for(String value : list){
			   value=StringTool.replace(value,"file" + File.separator + "RES_POOL/","");
			   ibatisList.add(value);
			}
			
			project.setIbatisMappingList(ibatisList);

			retMap = result("success", "机器["+localMachName+"]生效业务资源池成功!","", retMap);

			// The success result is already set; the file steps below can still fail and turn the
			// outcome into "error".
			TarCompress comp = new TarCompress();
			String etcPath = SysDef.WORK_DIR + File.separator+ "etc" + File.separator;
			File etcFile = new File(etcPath);
			// mkdir creates only the last folder level, so the work directory itself must already
			// exist.
			if(!etcFile.exists()){
				etcFile.mkdir();
			}
			String versionPath = SysDef.WORK_DIR + File.separator + "VERSION" + File.separator;			
			File verFile = new File(SysDef.WORK_DIR + File.separator + "VERSION" + File.separator);
			if(!verFile.exists()){
				verFile.mkdir();
			}
			
			
			// The archive name is "etc" plus the current date-time from DateTool, e.g.
			// VERSION/etc<datetime>.tar.
			String compressFileName =  versionPath + "etc" + DateTool.getCurDateTime()+".tar";
			
			comp.compressFile(etcFile, compressFileName);
			//解压新的etc并删除临时etc目录
			String tempEtcPath =  SysDef.WORK_DIR + File.separator + "file"+ File.separator + "RES_POOL"
																+ File.separator;
			// The new etc is unpacked over the live one after the old one has been archived.
			comp.deCompressFile(tempEtcPath+"etc" + ".tar",
					SysDef.WORK_DIR + File.separator);
			// The unpacked staging copy under file/RES_POOL/etc is removed; the etc.tar itself
			// stays.
			FileTool.deleteDir(tempEtcPath+"etc");
			
		} catch (Exception e) {

			e.printStackTrace(BaseLog.getExpOut());

			errResult("error", "机器["+localMachName+"]生效业务资源池失败!"+e.getMessage());
			return "error";

		}

		return "success";

	}
	
	

	/**
	 * 生效参数资源池
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public String operParmRes() {
		// Activates the staged parameter pool without rollback support and without setting
		// previousVersion, so bakParmPool would skip afterwards. Pending entries here also carry
		// the project name.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		String machineName  = (String) getParameter("name");
		List<PendingInfo> pendingInfoList =PoolManager.getInstance().getPendingInfoList();
		try {

			Thread.currentThread().setContextClassLoader(
					ClassLoaderManager.getClassLoader());
			
			PoolManager pm = PoolManager.getInstance();
			
			// 获取与当前版本的比较结果
			
            String curResVersion=RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getCurParNewVer();
        
			// Comparison for the machine given by the "name" parameter, as in operParmPool.
			dtaModInfo = PoolManager.getInstance().comparedByVersion(
            		curResVersion,"PARM_POOL",machineName);
			
			pm.operParmPool();
			
			
			List<String> modList=dtaModInfo.getModDtaList();
			//记录本机变动适配器的挂起信息
			if(modList!=null&&modList.size()>0){
				
				for(String dtaName:modList){
					
					DtaParm dtaParm = PoolManager.getInstance().getPreParmPool().getEsadmin().getDtaParm(dtaName);
					
					//遍历该适配器的机器信息,判断其机器名是否为当前请求的机器
					ConcurrentHashMap<String,DtaMch> dtaMchMap=dtaParm.getDtaMchMap();
					Enumeration<String> machList=dtaMchMap.keys();
					Date date=new Date();
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
					String time = sdf.format(date);
					// The current business project's name is stored on each pending entry, which
					// operParmPool leaves unset.
					Project project = PoolOperate.getCurrVerResPool().getProject();
					String pendingProject = project.getName();
					while(machList.hasMoreElements()){
						String machName=machList.nextElement();
						if(machName.equals(machineName)){
							PendingInfo pendingInfo=new PendingInfo();
							pendingInfo.setPendingName( dtaName);
							pendingInfo.setPendingTime( time);
							pendingInfo.setPendingMch( machineName);
							pendingInfo.setPendingProject( pendingProject);
							pendingInfoList.add(pendingInfo);
						}
					}
					
				}
			}
			
			//调用控制台接口提交挂起信息
			if(pendingInfoList!=null&&pendingInfoList.size()>0){
				HttpClient httpClient = new HttpClient();
				httpClient.getParams().setParameter("http.protocol.content-charset", "UTF-8");
				
				String jsonStr = JSON.toJSONString(pendingInfoList); 
				
				NameValuePair[] data = new NameValuePair[1];
				
				NameValuePair nameValuePair = new NameValuePair("list", jsonStr);
				
				data[0] = nameValuePair;
				
				Project project = PoolOperate.getCurrVerResPool().getProject();
				project.getName();
				ArrayList<String> list = getUrl(project);
				
				
				if(list!=null&&list.size()>0){
					for(String url:list){
						PostMethod  postMethod = new PostMethod(url);
						postMethod.setRequestBody(data);
						//设置连接超时
				        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
				        InputStream resInputStream = null;
						try{
							httpClient.executeMethod(postMethod);
							resInputStream = postMethod.getResponseBodyAsStream();
							BufferedReader reader = new BufferedReader(new InputStreamReader(resInputStream));
							String tempBf = null;
							StringBuffer html = new StringBuffer();
							while ((tempBf = reader.readLine()) != null) {
								html.append(tempBf);
							}
						}catch(HttpException e){
							e.printStackTrace(BaseLog.getExpOut());
						}catch(IOException e){
							e.printStackTrace(BaseLog.getExpOut());
						}finally{
							String logUrl = hideQuery(url);
							System.out.println(logUrl);
							postMethod.releaseConnection();
							TransLog.getInstance().debug(CONSOLE_LOG, new Object[] { 1+logUrl });
							TransLog.getInstance().info(CONSOLE_LOG, new Object[] { 2+logUrl });
							TransLog.getInstance().error(CONSOLE_LOG, new Object[] { 3+logUrl });
						}
					}
				}
			}

			
			ParmPool parmPool = PoolOperate.getCurrVerParmPool();
						
			ESAdmin esAdmin = parmPool.getEsadmin();
			
			LoadSpringFile loadSpring = (LoadSpringFile) SpringUtil.getBean("loadSpring");
			
			String path = null;
			
			// Data-source bean files are always taken from the staging area here.
			path = SysDef.WORK_DIR + File.separator + "file" + File.separator
					+ "RES_POOL" + "/etc/DataSourceBean/";
				  	
				
			
			Project project = PoolOperate.getCurrVerResPool().getProject();
			ArrayList<String> list=project.getIbatisMappingList();
			ArrayList<String> ibatisList = new ArrayList<String>();
			for(String value : list){
			   value=StringTool.replace(value,"file" + File.separator + "RES_POOL/","");
			   ibatisList.add(value);
			}
			
			project.setIbatisMappingList(ibatisList);
			
			DataBase db = null;
			for (String dbName : esAdmin.getDataBaseList().keySet()) {
				
				loadSpring.loadSpringFile(path + dbName + ".xml");

				
				db = esAdmin.getDataBaseList().get(dbName);
				
				if ("Redis".equals(db.getDbType())) {
					
					SpringUtil.getBean(dbName+"JedisPoolConfig");
					
					if (esAdmin.isMicroSvcFrame()) {
						
						if (db.isGetSvrFlag()) {
							
							IDistAgent distAgent = (IDistAgent) SpringUtil
									.getBean("distAgent");

							ServiceAddress address = distAgent
									.getDBAdder(dbName);

							JedisShardInfoFile jedisFile = new JedisShardInfoFile();

							String fileStr = jedisFile.getFileString(dbName,address.getHostName(),address.getPort());
							
							loadSpring.loadSpringFileString(fileStr);
						}
						
					}
					
					SpringUtil.getBean(dbName+"JedisShardInfo");
					SpringUtil.getBean(dbName+"RedisDataSource");
					SpringUtil.getBean(dbName);
					
				} else {

					BasicDataSource dataSource = (BasicDataSource) SpringUtil.getBean(dbName);
					
					/*****set IP port userName password*****/
					
					if (esAdmin.isMicroSvcFrame() && db.isGetSvrFlag()) {

						IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");

						ServiceAddress address = distAgent.getDBAdder(dbName);
						
						dataSource.setUrl(address.getUrl());
						dataSource.setUsername(address.getUserName());
						dataSource.setPassword(address.getPasswd());

					}
					
				
				/***解密**/
				if( esAdmin.isPwdEnc()){
					
					String passwd = dataSource.getPassword();
					
					passwd = Encry.decryptString(passwd);
					
					dataSource.setPassword(passwd);
				}
					
				SpringUtil.getBean(dbName+"Dos");
				}
			}
			//重新计算本地机器名称
			RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().setLocMchName(SyncInfoManager.getLocalMchName(PoolOperate.getCurrVerParmPool().getEsadmin()));
			
			ComputeMachName computeMachName = new ComputeMachNameImp();
			computeMachName.initBalanDtaInfo();
			
			DtaManager.matchAdapter();           
			// After the pools are live, the old etc/ESAdmin.xml is copied into VERSION with the
			// date-time appended to its name. The staged ESAdmin.xml then replaces it, and the
			// staged file is deleted.
			retMap = result("success", "机器["+localMachName+"]生效参数资源池成功!", "",retMap);
			//备份当前ESAdmin.xml到VERSION目录，再用预装载的ESAdmin.xml替换
			FileTool.copyFileToDir(SysDef.WORK_DIR+File.separator+"VERSION", new File(SysDef.WORK_DIR+File.separator+"etc"+File.separator+"ESAdmin.xml"), "ESAdmin.xml"+DateTool.getCurDateTime());
			// The staged ESAdmin.xml inside file/RES_POOL/etc is the one preloaded by
			// refreshParmRes.
			File preFile = new File(SysDef.WORK_DIR+File.separator+"file"+File.separator+"RES_POOL"
						+File.separator+"etc"+File.separator+"ESAdmin.xml");
			// An empty name is passed, whereas the copy into VERSION above gives an explicit new
			// name.
			FileTool.copyFileToDir(SysDef.WORK_DIR+ File.separator+"etc", preFile,"");
			//删除
			preFile.delete();
			
			//重启统计
			InstMons.restartMons();

		} catch (Exception e) {

			e.printStackTrace(BaseLog.getExpOut());

			errResult("error", "机器["+localMachName+"]生效参数资源池失败!"+e.getMessage());
			return "error";

		}

		return "success";

	}
	
	/**
	 * 去掉地址中的查询参数，避免用户名和密码写入日志
	 * @param url
	 * @return
	 */
	private String hideQuery(String url) {
		// Cuts at the first "?", e.g. "host:80/path?username=u&password=p" becomes "host:80/path";
		// a URL without "?" is returned as is.
		int idx = url.indexOf('?');
		return idx < 0 ? url : url.substring(0, idx);
	}
	
	/**
	 * 获取控制台挂起信息接口地址列表
	 * @param project
	 * @return
	 */
	public ArrayList<String> getUrl(Project project){
		// Builds the console URLs for submitting pending entries. In microservice mode the
		// addresses come from the CONSOLEIPPORT environment variable or from service discovery;
		// otherwise they come from ESAdmin's console IP and port lists.
		String tpID=null;
		String userName = null;
		String userPwd = null;
		String ip = null;
		String port = null;
		ArrayList<String> list = new ArrayList<String>();

		String url = null;
		try {
			// Credentials come from the first user in a ConcurrentHashMap, whose order is not
			// fixed, so with several users any one of them may be used.
			ConcurrentHashMap<String, UserInfo> userMap = PoolOperate.getMangerInfo().getUserInfoHashMap();
			Iterator iterator = userMap.values().iterator();
			if(iterator.hasNext()){
				UserInfo userInfo = (UserInfo) iterator.next();
				userName = userInfo.getUserName();
				// The password is URL-encoded in UTF-8 because it goes into the query string. With
				// no users, both credentials stay null and the URL contains "null".
				userPwd = URLEncoder.encode(userInfo.getUserPwd(), "UTF-8");
			}
			ESAdmin esadmin = PoolOperate.getCurrVerParmPool().getEsadmin();
			if(esadmin.isMicroSvcFrame()){
				// A data-pool entry is borrowed so the format SDO can carry a global sequence
				// number, part id and service version for the agent calls below. It is handed back
				// in finally.
				tpID = DataPoolManager.requestEpId(2, "");
				DtaInfo dtaInfo = DtaInfo.getInstance();
				dtaInfo.setTpId(tpID);
				CompSDO formatSDO = EPOper.getCompSDO(tpID,"__GDTA_FORMAT");
				String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
				ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
				String nodeId = admin.getMachParm(machineName).getNodeId();
				// The sequence number is drawn for the node id that ESAdmin gives for the local
				// machine.
				String seqNo = StarringSeq.getTranSeq(nodeId);
				formatSDO.setValue("__GLOBAL_SEQ", seqNo);  // 全局流水
				formatSDO.setValue("__PART_ID", "console");			
				formatSDO.setValue("__SVC_VERSION", "V1.0");
				
				IDistAgent distAgent = (IDistAgent) SpringUtil.getBean("distAgent");
				// CONSOLEIPPORT, when set, overrides service discovery and holds entries
				// "host:port" separated by ";", e.g. "a:1;b:2" gives two URLs.
				ip = EnvTool.getenv("CONSOLEIPPORT");
				if(StringTool.isNullOrEmpty(ip)){
					// Service discovery looks up the service named after the project with
					// "_CONSOLE" appended; each address returned yields one URL.
					ArrayList<ServiceAddress> addressList = (ArrayList<ServiceAddress>) distAgent
							.getSvrAddrs(project.getName()+"_CONSOLE");
					
					if(addressList!=null&&addressList.size()!=0){
						
						for(ServiceAddress address:addressList){
							ip = address.getHostName();
							port = address.getPort();
							url=String.format(CONSOLEURL, ip,port,userName,userPwd);
							list.add(url);
						}
					}
					
				}else{
					
					String[] ipArr = ip.split(";");
					
					for (int i = 0; i < ipArr.length; i++) {
						String ipAndPort = ipArr[i];
						ip = ipAndPort.split(":")[0];
						// An entry without ":" throws ArrayIndexOutOfBoundsException, which is
						// caught below and returns the URLs collected so far.
						port = ipAndPort.split(":")[1];
						url=String.format(CONSOLEURL, ip,port,userName,userPwd);
						list.add(url);
					}
					
				}
				
			}else{
				// Without microservice mode, ESAdmin must give both lists, e.g. IPs "a;b" and
				// ports "1;2" produce two URLs pairing by position.
				String strIp = esadmin.getConsoleIP();
				String strPort = esadmin.getConsolePort();
				if(StringTool.isNullOrEmpty(strIp) || StringTool.isNullOrEmpty(strPort)){
					throw new BaseException("10000",new Object[] { "控制台地址或端口读取失败" });

				}
				
				String[] ipArr = strIp.split(";");
				String[] portArr = strPort.split(";");
				// Lists of different lengths are refused with error 10000 instead of being paired
				// partly.
				if(ipArr.length != portArr.length){
					throw new BaseException("10000",new Object[] { "控制台地址和端口匹配失败" });

				}
				
				for (int i = 0; i < ipArr.length; i++) {
					url=String.format(CONSOLEURL, ipArr[i],portArr[i],userName,userPwd);
					list.add(url);
				}
			}
		}catch(Exception e){
			// Any error is logged twice and the partial list is returned; callers only check for a
			// non-empty list.
			e.printStackTrace();
			e.printStackTrace(BaseLog.getExpOut());
			return list;

		}finally {

			// Runs on every path, so the borrowed data-pool entry is restored and the global
			// variable container cleared even after a failure.
			if (tpID != null) {
				DataPoolManager.restoreEpId(tpID);
			}
			GVarContainer.clearVar();
		}
		return list;

	}
	
	/**
	 * A browser page for reloading pools directly by name, after checking a user name and password
	 * given as request parameters. It always returns "success" and writes its outcome as HTML.
	 */
	public String devRefreshPool() {
		StringBuffer respContent = new StringBuffer();
		respContent.append("<html><head><title>刷新资源池</title></head><body>");
		try {
			Thread.currentThread().setContextClassLoader(
					ClassLoaderManager.getClassLoader());
			// "doing" selects the action: bakpool, respool, parmpool or allpool, matched without
			// regard to case.
			String action = (String)this.getParameter("doing");
			String username = (String)this.getParameter("username");
			String password = (String)this.getParameter("password");
			// A missing user name or password stops here with a prompt; no pool is touched.
			if(null==username || null==password){
				respContent.append("<p>请输入用户名和密码</P>");
			}else{
				// checkUser returns null on success, or an HTML message that is shown instead of
				// running the action.
				String checkResult = checkUser(username,password);
				if(checkResult!=null)
					respContent.append(checkResult);
				else if(!StringTool.isNullOrEmpty(action)) {
					if(action.equalsIgnoreCase(BAK_POOL)) {
					
						try{
							// Reloads from the backup copy kept under the work directory; the
							// message shown reuses the parameter-pool wording.
							PoolManager.getInstance().refResPoolBak(SysDef.WORK_DIR);
							respContent.append("<p>刷新参数资源池成功！</P>");
						}catch(Exception e){
							e.printStackTrace();
							respContent.append(e.getMessage());
						}
					}
					else if(action.equalsIgnoreCase(RES_POOL)){
									
						try{
							PoolManager.getInstance().refResPool(SysDef.WORK_DIR);
							respContent.append("<p>刷新业务资源池成功！</P>");
						}catch(Exception e){
							e.printStackTrace();
							respContent.append(e.getMessage());
							}
					}
					else if(action.equalsIgnoreCase(PARM_POOL)){
											
						// After a parameter reload, balance information is rebuilt so routing uses
						// the new machine data.
						try{
							PoolManager.getInstance().refParmPool(SysDef.WORK_DIR);
							ComputeMachName computeMachName = new ComputeMachNameImp();
							computeMachName.initBalanDtaInfo();
							respContent.append("<p>刷新参数资源池成功！</P>");
						}catch(Exception e){
							e.printStackTrace();
							respContent.append(e.getMessage());
							}
					}
					else if(action.equalsIgnoreCase(ALL_POOL)){
							
						try{
							PoolManager.getInstance().refResPool(SysDef.WORK_DIR);
							PoolManager.getInstance().refParmPool(SysDef.WORK_DIR);
							respContent.append("<p>刷新业务和参数资源池成功！</P>");
						}catch(Exception e){
							e.printStackTrace();
							respContent.append(e.getMessage());
							}
					}
						
					else
						respContent.append("<p>刷新动作不正确！</P>");
					
					// Adapter matching and monitor restart run after any action, including an
					// unknown one or one that failed in its own try block.
					DtaManager.matchAdapter();
					//重启统计
					InstMons.restartMons();
				}
				else
					respContent.append("<p>请选择刷新动作！</P>");
			}

		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		}
		
		respContent.append("</body></html>");
		// The content type declares UTF-8, while the bytes come from getBytes() without a charset.
		this.setContentType("text/html;charset=UTF-8");
		this.writerResponse(respContent.toString().getBytes());
		return "success";

	}
	
	/**
	 * Last comparison result, as set by the refresh and oper methods.
	 */
	public DtaAddModRcyInfo getDtaModInfo() {
		return dtaModInfo;
	}

	
	/**
	 * The map that result() last returned, or the initial empty map.
	 */
	public Map<String, Object> getRetMap() {
		return retMap;
	}

	public void setDtaModInfo(DtaAddModRcyInfo dtaModInfo) {
		this.dtaModInfo = dtaModInfo;
	}
	
	/**
	 * A task name is accepted only if it stays inside PoolManager.TASKPATH and its ".tar" also
	 * stays inside file/task under the work directory.
	 */
	private boolean isTaskNameInDirs(String taskName) throws IOException {
		String tarDir = SysDef.WORK_DIR + File.separator + "file"+File.separator+"task" + File.separator;
		return isInDir(PoolManager.TASKPATH, taskName) && isInDir(tarDir, taskName + ".tar");
	}
	
	/**
	 * Resolves both paths canonically and requires the target to lie strictly below the folder.
	 * With dir "/w/task/", "a" passes, while "../x" resolves to "/w/x" and fails, as does an empty
	 * name, which resolves to the folder itself.
	 */
	private static boolean isInDir(String dir, String name) throws IOException {
		String base = new File(dir).getCanonicalPath();
		String target = new File(dir + name).getCanonicalPath();
		// When dir was given with a trailing separator, the canonical base gets one back, so
		// "/w/task2/x" is not counted as inside "/w/task".
		if ((dir.endsWith("/") || dir.endsWith(File.separator)) && !base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		// Equality is excluded so the folder itself never counts as a file in it.
		return target.startsWith(base) && !target.equals(base);
	}
	
	/**
	 * Replaces the five HTML-special characters with entities, e.g. "a<b & 'c'" becomes "a&lt;b
	 * &amp; &#39;c&#39;"; null is returned as null.
	 */
	private static String escapeHtml(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns null when the user exists and the password matches, otherwise a short HTML message.
	 * With a non-empty manager key, the given password is first transformed and hex-encoded, and
	 * the stored password is expected in that form.
	 */
	private String checkUser(String username,String password){
		String result = null;
		// An empty or null key leaves the password as typed, so it is compared directly with the
		// stored value.
		String sKey = PoolOperate.getMangerInfo().getKey();
		if(null!=sKey && !"".equals(sKey)){
			password = StringTool.addSecret(sKey, password);
			password = StringTool.toHexString(password);
		}
		ConcurrentHashMap<String,UserInfo> userMap = PoolOperate.getMangerInfo().getUserInfoHashMap();
		// Lookup is by exact user name; a missing user and a wrong password give different
		// messages.
		UserInfo userInfo = userMap.get(username);
		if( userInfo == null ){
			result ="<p>用户不存在</P>";
		}else{
			// The stored password is never null-checked; the given one is the receiver of equals.
			if(!password.equals(userInfo.getUserPwd())){
				result="<p>密码错误</P>";
			}
		}
		return result;
	}
	
	/*
	 * 通过工单文件刷新资源
	 */
	public String taskRefreshPool(){
		// A browser page that applies a task order after checks: the name must be given,
		// credentials must be present, the name must stay inside the task folders, and the user
		// must pass checkUser.
		StringBuffer respContent = new StringBuffer();
		respContent.append("<html><head><title>刷新工单</title></head><body>");
		String taskName =null;
		try {
			Thread.currentThread().setContextClassLoader(ClassLoaderManager.getClassLoader());
			String username = (String)this.getParameter("username");
			String password = (String)this.getParameter("password");
			taskName = (String)this.getParameter("taskName");
			String tarFlag = (String)this.getParameter("tarFlag");
			String updateVer = (String)this.getParameter("updateVer");
			// The checks run in this order, and only the first failing one is reported.
			if(StringTool.isNullOrEmpty(taskName)){
				respContent.append("<p>请输入要更新的工单名称</p>");
			}else if (null==username || null==password){
				respContent.append("<p>请输入用户名和密码</p>");
			}else if(!isTaskNameInDirs(taskName)){
				respContent.append("<p>工单名称不正确</p>");
			}else{
					String checkResult = checkUser(username,password);
					if(checkResult!=null){
						respContent.append(checkResult);
					}else{
						boolean updateFlag = false;
						// "yes" in any letter case turns on the flag; any other value leaves it
						// off.
						if(!StringTool.isNullOrEmpty(updateVer) && "YES".equals(updateVer.toUpperCase())){
							updateFlag=true;
						}
						boolean tarFileFlag = false;
						if(!StringTool.isNullOrEmpty(tarFlag) && "YES".equals(tarFlag.toUpperCase())){
							tarFileFlag=true;
						}
						String taskPath = PoolManager.TASKPATH;
						// With tarFlag set, file/task/<name>.tar is unpacked into the task folder
						// before the file check below.
						if(tarFileFlag){
							TarCompress comp = new TarCompress();
							String tempEtcPath = SysDef.WORK_DIR + File.separator + "file"+File.separator+"task" + File.separator;
							// The archive is expected to contain an entry named like the task
							// itself, because the code looks for TASKPATH plus taskName next.
							comp.deCompressFile(tempEtcPath+taskName+ ".tar", taskPath);
						}
						File file = new File(taskPath+taskName);
						// The path shown in the message is escaped, as are the other user-supplied
						// values written into the page.
						if(!file.exists()){
							respContent.append("<p>要更新的工单文件["+escapeHtml(taskPath+taskName)+"]不存在</p>");
							
						}else{
							try{
								PoolManager poolManager = PoolManager.getInstance();
								// The current etc and src are backed up before the task is
								// applied, and updateFlag is passed on to refResTask.
								poolManager.bakEtcAndSrc();
								poolManager.refResTask(taskPath+taskName,updateFlag);
								respContent.append("<p>要更新工单["+escapeHtml(taskName)+"]，刷新成功！</p>");
							}catch(Exception e){
								e.printStackTrace(BaseLog.getExpOut());
								respContent.append("<p>要更新的工单文件["+escapeHtml(taskPath+taskName)+"]失败，请查看系统日志！</p>");
							}
						}
					}				
			}
		} catch(Exception e){
			e.printStackTrace(BaseLog.getExpOut());
			respContent.append("<p>要更新的工单["+escapeHtml(taskName)+"]失败，请查看系统日志！</p>");
		}
		

		respContent.append("</body></html>");
		this.setContentType("text/html;charset=UTF-8");
		this.writerResponse(respContent.toString().getBytes());
		return "success";
	}
	
	/**
	 * The console variant of taskRefreshPool: the same path checks and tar handling, but no
	 * credential check, and the outcome is reported through retMap instead of HTML.
	 */
	public String refreshTaskOrder(){

		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		String taskName =null;
		String respStr =null;
		try {
		Thread.currentThread().setContextClassLoader(ClassLoaderManager.getClassLoader());
		taskName = (String)this.getParameter("taskName");
		String tarFlag = (String)this.getParameter("tarFlag");
		String updateVer = (String)this.getParameter("updateVer");
		// respStr holds the first problem found; it stays null only when the task was applied
		// without error.
		if(StringTool.isNullOrEmpty(taskName)){
			respStr = "请输入要更新的工单名称";
		}else if(!isTaskNameInDirs(taskName)){
			respStr = "工单名称不正确";
		}else{
			boolean updateFlag = false;
			if(!StringTool.isNullOrEmpty(updateVer) && "YES".equals(updateVer.toUpperCase())){
				updateFlag=true;
			}
			boolean tarFileFlag = false;
			if(!StringTool.isNullOrEmpty(tarFlag) && "YES".equals(tarFlag.toUpperCase())){
				tarFileFlag=true;
			}
			String taskPath = PoolManager.TASKPATH;
			// When requested, the task tar is unpacked into TASKPATH the same way as in
			// taskRefreshPool.
			if(tarFileFlag){
				TarCompress comp = new TarCompress();
				String tempEtcPath = SysDef.WORK_DIR + File.separator + "file"+File.separator+"task" + File.separator;
				comp.deCompressFile(tempEtcPath+taskName+ ".tar", taskPath);
			}
			File file = new File(taskPath+taskName);
			if(!file.exists()){
				respStr = "要更新的工单文件["+taskPath+taskName+"]不存在";
				
			}else{
				try{
					PoolManager poolManager = PoolManager.getInstance();
					poolManager.bakEtcAndSrc();
					poolManager.refResTask(taskPath+taskName,updateFlag);
				}catch(Exception e){
					e.printStackTrace(BaseLog.getExpOut());
					respStr ="要更新的工单文件["+taskPath+taskName+"]失败，请查看系统日志！";
				}
			}
		}	
		// A null respStr means success; any message becomes an errResult that names the task and
		// the reason.
		if(StringTool.isNullOrEmpty(respStr)){
			retMap = result("success", "机器["+localMachName+"]生效工单版本["+taskName+"]成功!", "", retMap);
			return "success";
		}
		errResult("error", "机器["+localMachName+"]生效工单版本["+taskName+"]失败!原因为："+respStr);
		return "error";
	
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			errResult("error", "机器["+localMachName+"]生效工单版本["+taskName+"]失败!"+e.getMessage());
			return "error";
		} 
}
}
