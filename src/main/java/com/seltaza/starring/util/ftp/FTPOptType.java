/*
 * Enumerates the kinds of FTP operation, each carrying a display label that getOptname returns.
 */
package com.seltaza.starring.util.ftp;

public enum FTPOptType {

	UP("上传"), DOWN("下载"), LIST("浏览"), DELFILE("删除文件"), DELFOD("删除文件夹"), RENAME(
			"重命名");

	private String optname;

	FTPOptType(String optname) {
		this.optname = optname;
	}

	public String getOptname() {
		return optname;
	}
}
