/*
 * Scans the SysErr.java source for error-code constants and writes them as a UTF-8 properties file
 * under src/main/resources/error, one code=message line per constant. Both paths are derived from
 * the classpath root by cutting /target/classes/, so it expects to run from a build directory
 * beside the source tree.
 */
package com.seltaza.starring.exception;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * 从SysErr.java文件中生成ErrorMessage.zh_cn.utf8.properties文件
 *
 */
public class CreateErrorMessageFile {
	
	public static void init() {
		String path = "/" + CreateErrorMessageFile.class.getClassLoader().getResource(".").getPath();
		// The project root is whatever precedes /target/classes/ in the classpath location.
		String basePath = Regexp.replace(path, "/target/classes/", "");
		path = basePath  + "/src/main/java/com/seltaza/starring/exception/";
		// Drops the "/" prefixed above. The output path built from basePath keeps it.
		path = path.substring(1);
		String readFileName = path + "SysErr.java";
		String writerFileName = basePath + "/src/main/resources/error/ErrorMessage.zh_cn.utf8.properties";
		
		File readFile = new File(readFileName);
		FileReader fr = null;
		BufferedReader br = null;
		BufferedWriter writer = null;
		try {
			File writerFile = new File(writerFileName);
			if(writerFile.exists()) {
				writerFile.delete();
			}
			fr = new FileReader(readFile);
			br = new BufferedReader(fr);
			String line = "";
			OutputStreamWriter write = new OutputStreamWriter(new FileOutputStream(writerFile),"UTF-8");
			writer = new BufferedWriter(write);
			while((line=br.readLine())!=null) {
				// Only constants indented by exactly four spaces and named with an E_ prefix
				// become entries; every other line, including tab-indented ones, is skipped.
				if(!line.startsWith("    public static final String E_"))
					continue;
				// 追加结束标记，便于截取行尾注释作为错误信息
				line += "//";
				String errCode = Regexp.getBetweenSeparatorString(line, "\"", "\"");
				String value = Regexp.getBetweenSeparatorString(line, "//", "//");
				// Each entry is written as code=message plus a newline, in the order the constants
				// appear in the source.
				value = errCode + "=" + value +"\n";
				writer.write(value);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if(br!=null) br.close();
				if(writer!=null) writer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void main(String[] args) {
		init();
	}
}
