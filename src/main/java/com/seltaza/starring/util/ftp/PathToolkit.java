/*
 * Normalises path strings: backslashes become forward slashes, repeated separators collapse into
 * one, and null passes through.
 */
package com.seltaza.starring.util.ftp;

import java.io.File;

/**
 * FTP 路径与本地路径的规范化
 */
public class PathToolkit {

	/**
	 * 规范为 FTP 路径：分隔符统一为 "/"，连续分隔符合并为一个，去掉末尾的 "/"(根路径 "/" 除外)。
	 * 例："\\a\\\\b/" 得到 "/a/b"
	 */
	public static String formatPath4FTP(String path) {
		if (path == null) {
			return null;
		}
		String p = path.replace('\\', '/').replaceAll("/{2,}", "/");
		// The length check keeps "/" itself as the root path.
		if (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	/**
	 * 规范为本地路径：分隔符统一为 File.separator，连续分隔符合并为一个
	 */
	public static String formatPath4File(String path) {
		if (path == null) {
			return null;
		}
		// Unlike formatPath4FTP, this keeps a trailing separator: "a//b/" becomes "a/b/" before /
		// is swapped for File.separatorChar.
		String p = path.replace('\\', '/').replaceAll("/{2,}", "/");
		return p.replace('/', File.separatorChar);
	}
}
