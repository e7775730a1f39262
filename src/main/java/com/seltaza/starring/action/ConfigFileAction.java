/*
 * Exposes the shared ResPool.configMap to clients and rebuilds it from a localized properties file
 * under the work directory. Both actions report their outcome in retMap through result(), while
 * reload failures go to errMap.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.ResPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * 配置文件相关操作类
 */
public class ConfigFileAction extends BaseAction {
	
	private static final long serialVersionUID = 7295838708309258383L;
	
	protected Map<String, Object> retMap = new HashMap<String, Object>();
	
	/**
	 * 查询配置文件相关信息
	 */
	public String queryConfigInfo(){
		retMap = this.result("success", "查询机器[" + getLocalMachineName() + "]下配置文件信息成功", ResPool.configMap, retMap);
		return "success";
	}
	
	/**
	 * 重新加载配置文件
	 */
	public String reloadConfig(){
		try {
			// Locale and encoding are fixed, so the file read is
			// WORK_DIR/etc/config.zh_cn.utf8.properties, and "utf8" is also the charset used to
			// decode it.
			this.initConfigInfo("zh_cn", "utf8");
			retMap = this.result("success", "操作机器[" + getLocalMachineName() + "]下重新加载配置文件成功", "", retMap);
			return "success";
		} catch (BaseException e) {
			this.errResult("error", e.getErrorDesc());
			return "error";
		}	
	}
	
	 /**
     * 读取配置文件并载入 ResPool.configMap，文件不存在时不做处理
     * @throws BaseException
     */
	private void initConfigInfo(String lang, String code) throws BaseException {
		String path = String.format( SysDef.WORK_DIR+ "/etc/config.%s.%s.properties", lang, code );
		try {
			Properties prop = null;
			Reader reader = null;
			File file = new File( path );
			// A missing file is not an error: the method returns, configMap keeps its previous
			// contents, and reloadConfig still reports success.
			if ( !file.exists() ) {
				return;
			}
			prop = new Properties();
			reader = new InputStreamReader( new FileInputStream( path ), code );
			try {
				prop.load( reader );
			} finally {
				reader.close();
			}
			Set keyValue = prop.keySet();
			// Cleared only after the file has loaded, so a read failure leaves the old entries
			// intact; keys absent from the new file are dropped.
			ResPool.configMap.clear();
			for ( Iterator it = keyValue.iterator(); it.hasNext(); ) {
				String key = (String) it.next();
				String value = (String) prop.get( key );
				ResPool.configMap.put(key, value);
			}
		} catch ( Exception e ) {
			// Every failure, including a bad charset name or an I/O error, is rethrown as
			// BaseException code 10006 with the path as its argument.
			throw new BaseException( "10006", e, new Object[] { path } );
		}
	}


	/**
	 * @return the retMap
	 */
	public Map<String, Object> getRetMap() {
		return retMap;
	}

	

}
