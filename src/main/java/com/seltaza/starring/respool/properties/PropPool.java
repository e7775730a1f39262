/*
 * Loads a UTF-8 properties file from the etc folder under SysDef.WORK_DIR into an in-memory map
 * and answers key lookups from it. setFileName must be called before init, and getValue sees
 * entries only after init has run.
 */
package com.seltaza.starring.respool.properties;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PropPool {

	private String fileName;

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	private static final String CODE = "utf8";
	
	private Map<String, String> map = new ConcurrentHashMap<String, String>();
	
	/**
	 * The path is WORK_DIR + "/etc/" + fileName. A missing file returns quietly and leaves the map
	 * as it was. A read failure is rethrown as BaseException code 10006 carrying the path. Entries
	 * are added to those already held, so a repeated init overwrites matching keys.
	 */
	public void init() {
		String path = SysDef.WORK_DIR + "/etc/" + fileName;
		try {
			Properties prop = new Properties();
			Reader reader = null;
			File file = new File(path);
			if (!file.exists()) {
				return;
			}

			reader = new InputStreamReader(new FileInputStream(path), CODE);
			try {
				prop.load(reader);
			} finally {
				reader.close();
			}
			Set keyValue = prop.keySet();
			Iterator it = keyValue.iterator();

			while (it.hasNext()) {
				String key = (String) it.next();
				String value = (String) prop.get(key);
				map.put(key, value);
			}

		} catch (IOException e) {
			throw new BaseException("10006", e, new Object[] { path });
		}
	}

	public String getValue(String key) {
		return map.get(key);
	}

}
