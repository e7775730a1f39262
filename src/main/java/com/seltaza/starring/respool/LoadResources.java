package com.seltaza.starring.respool;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.ErrMsg;
import com.seltaza.starring.global.SysDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.EncodedResource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;

/**
 * 加载服务启动配置信息及错误代码和错误信息
 */
public class LoadResources {
	/**
	 * 加载错误代码和错误信息
	 * @param lang 错误信息的语言类型。
	 * <p>如错误信息文件 ErrorMessage.zh_cn.utf8.properties<p>
	 * lang 为 zh_cn
	 * @param code 错误信息的编码类型。
	 * <p>如错误信息文件 ErrorMessage.zh_cn.utf8.properties<p>
	 * code 为 utf8
	 */
	public static void init(String lang, String code) {
		initErrMsg(lang, code);
		initConfigInfo(lang, code);
		initInfoByName("consoleErrLogServer", lang, code);
		initInfoByName("config.httpftp", lang, code);
	}
	
	private static void initConfigInfo(String lang, String code) {
		initInfoByName("config", lang, code);
	}
	
	public static void initInfoByName(String fileName,String lang, String code) {
		
		 
		// For fileName "config", lang "zh_cn" and code "utf8" this builds WORK_DIR +
		// "/etc/config.zh_cn.utf8.properties".
		String path=String.format(SysDef.WORK_DIR+"/etc/%s.%s.%s.properties",fileName,lang,code);
		
		try {
			 Properties prop = new Properties();
			 Reader reader = null;	
			 File file=new File(path);
			 // An absent file is skipped without error, so any of the files named in init may be
			 // missing.
			 if(file.exists()==false){
				 return ;
			 }
			 FileInputStream in = new FileInputStream(path);
			 try {
				 // code is used as the charset name. A name Java does not recognise raises an
				 // IOException, which becomes BaseException 10006.
				 reader = new InputStreamReader(in,code);
				 prop.load(reader);
			 } finally {
				 in.close();
			 }
			 Set keyValue = prop.keySet(); 
			 Iterator it = keyValue.iterator(); 
			 while(it.hasNext()){
                  String key = (String) it.next();
                  String value = (String) prop.get(key);                  		
             	  ResPool.configMap.put(key, value);
			   }

		} catch (IOException e) {
			throw new BaseException("10006", e, new Object[]{path});
		} 
	}

	/**
	 * 加载classpath下面的错误信息文件
	 * @param lang 错误信息的语言类型。
	 * <p>如错误信息文件 ErrorMessage.zh_cn.utf8.properties<p>
	 * lang 为 zh_cn
	 * @param code 错误信息的编码类型。
	 * <p>如错误信息文件 ErrorMessage.zh_cn.utf8.properties<p>
	 * code 为 utf8
	 */
	public static void initErrMsg(String lang, String code) {
		PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		// One Properties object is shared across all resources, so each pass copies every key read
		// so far. A key present in two files ends with the later file's value.
		Properties prop = new Properties();
		String path = String.format("classpath*:error/*.%s.%s.properties", lang, code);
		try {
			Resource[] resources = resolver.getResources(path);
			for (Resource resource : resources) {
				EncodedResource enc = new EncodedResource(resource, code);
				Reader reader = enc.getReader();
				try {
					prop.load(reader);
				} finally {
					reader.close();
				}
				Set keyValue = prop.keySet(); 
				Iterator it = keyValue.iterator(); 
				while(it.hasNext()){
                     String key = (String) it.next();
                     String value = (String) prop.get(key);
                     ErrMsg.ERR_MSG.put(key, value);
				   }
			}
		} catch (IOException e) {
			throw new BaseException("10006", e, new Object[]{path});
		} 
	}

	/**
	 * 加载指定目录下的自定义错误信息文件
	 * @param url 错误信息文件所在目录
	 */
	@SuppressWarnings({ "resource", "unchecked" })
	public static void initErrMsg(String url) {
		Reader reader = null;
		try {
			File file = new File(url);
			// A missing directory is created. File.mkdir makes only the last level, so if a parent
			// is missing it fails, listFiles returns null and error 10009 is raised.
			if(file.exists() == false && file.isDirectory() == false){
				file.mkdir();
			}
			File[] files = file.listFiles();
			if(files == null){
				throw new BaseException("10009", new Object[]{url});
			}
			for(File subfile : files){
				if(subfile.isDirectory()==false){					
					// No charset is given, so these files are read with the platform default
					// encoding, unlike in the two-argument initErrMsg.
					reader = new InputStreamReader(new FileInputStream(subfile));
					Properties prop = new Properties();
					prop.load(reader);
					reader.close();
					String version=PoolManager.getInstance().getCurrResVersion();
					Map<String ,String> customMsg=new HashMap<String ,String>();
					Set keyValue = prop.keySet(); 
					Iterator it = keyValue.iterator(); 
					while(it.hasNext()){
	                      String key = (String) it.next();
	                      String value = (String) prop.get(key);
	                      ErrMsg.ERR_MSG.put(key, value);
	                      // The "--" key still reaches ERR_MSG but is left out of the per-file
	                      // custom map.
	                      if(!"--".equals(key)){
	                    	  customMsg.put(key, value);
	                      }
					   }
					// The key joins file name and current resource version, so "a.properties" and
					// "v1" give "a.properties|v1". Loading under another version therefore adds a
					// separate entry.
					ErrMsg.ERR_MSG_CUSTOM.put(subfile.getName()+"|"+version, customMsg);
				}				
			}
		} catch (IOException e) {
			throw new BaseException("10006", e, new Object[]{url});
		} finally {
			// Only the most recently opened reader is tracked. This close matters when load throws
			// before the in-loop close runs.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					throw new BaseException("10006", new Object[]{url});
				}
			}
		}
	}
	
	 public static void main(String[] args){
		 initConfigInfo("zh_cn", "utf8");
	 }
}
