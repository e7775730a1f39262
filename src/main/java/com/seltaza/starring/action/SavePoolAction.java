/*
 * Writes the parameter and resource pools to files under the work directory, then archives them.
 * The archive holds the src, config, lib and thirdlib directories that exist, one file per pool
 * version and the two properties files. All names are gathered into a comma-joined string, split
 * into paths, and passed to TarCompress, which writes a tar file into the VERSION directory.
 * Success or failure is reported with the local machine name.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.compress.TarCompress;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * <p>
 * ClassName: SavePoolAction
 * </p>
 * <p>
 * Desc: 持久化资源池
 * </p>
 */
public class SavePoolAction extends BaseAction {

	private static final long serialVersionUID = -2574123070474188659L;

	protected Map<String, Object> retMap = new HashMap<String, Object>();

	public String saveRes() {
		// Read before the try so both messages can name the machine; an exception here is not
		// caught by this method.
		String localMachName = RuntimePool.getInstance().getPlatPubInfo()
				.getLocalInfo().getLocMchName();
		try {
			// 将资源池中的数据持久化成文件
			PoolManager pool = PoolManager.getInstance();
			// 持久化资源池
			String parentPath = SysDef.WORK_DIR;
			// Both pools are written out before the archive list is built and compressed.
			pool.parmPoolToFile(parentPath);
			pool.resPoolToFile(parentPath);

			String basePath = SysDef.WORK_DIR + File.separator;// 基础目录
			String srcPath = basePath + "src" + File.separator;
			String cfgPath = basePath + "config" + File.separator;
			String libPath = basePath + "lib" + File.separator;
			String thbPath = basePath + "thirdlib" + File.separator;
			// 将需要压缩的文件保存到该字符串
			String filesStr = (new File(srcPath).exists() ? srcPath + "," : "");
			filesStr += (new File(cfgPath).exists() ? cfgPath + "," : "");
			filesStr += (new File(libPath).exists() ? libPath + "," : "");
			filesStr += (new File(thbPath).exists() ? thbPath + "," : "");
			String versionPath = parentPath + File.separator + "VERSION"
					+ File.separator;
			Map<String, ResPool> resPoolMap = pool.getResPoolMap();
			Map<String, ParmPool> parmPoolMap = pool.getParmPoolMap();
			String version = null;
			String propFile = null;
			String fileName = null;
			String versionFile = null;
			// 将所有资源池加入到字符串中
			Iterator<String> resVersions = resPoolMap.keySet().iterator();
			while (resVersions.hasNext()) {
				version = resVersions.next();
				// 将version转换成文件名称
				fileName = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss",
						version);
				versionFile = versionPath + fileName + ".robj";
				filesStr += versionFile + ",";
			}
			// 加入资源池版本的配置文件
			propFile = versionPath + "res.properties";
			filesStr += propFile + ",";
			// 将参数池加入到字符串中
			Iterator<String> parmVersions = parmPoolMap.keySet().iterator();
			while (parmVersions.hasNext()) {
				version = parmVersions.next();
				fileName = DateTool.dateStringFormat("yyyy/MM/dd HH:mm:ss",
						version);
				versionFile = versionPath + fileName + ".pobj";
				filesStr += versionFile + ",";
			}
			// 加入参数池版本的配置文件
			propFile = versionPath + "param.properties";
			// The last entry carries no trailing comma. With only config present and both maps
			// empty, the list splits into config/, VERSION/res.properties and
			// VERSION/param.properties.
			filesStr += propFile;
			String[] fileNames = filesStr.split(",");
			// 将文件打成tar包
			TarCompress comp = new TarCompress();
			// The archive is named after the current date-time and placed inside the VERSION
			// directory.
			String compressFileName = versionPath + DateTool.getCurDateTime()
					+ ".tar";
			comp.compressFiles(fileNames, compressFileName);

			result("success", "机器[" + localMachName
					+ "]持久化资源池成功!", "", retMap);
			return "success";
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			// Any failure in persisting or archiving ends here; the reply omits the exception
			// message.
			this.errResult("error", "机器[" + localMachName
					+ "]持久化资源池失败!");
			return "error";
		}
	}

	// getter setter方法
	public Map<String, Object> getRetMap() {
		return retMap;
	}
}
