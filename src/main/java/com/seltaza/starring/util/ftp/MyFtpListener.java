/*
 * ftp4j transfer listener that adds up the bytes reported to transferred(). It prints the total
 * with the operation name when the transfer completes, aborts or fails. The counter belongs to one
 * instance, so instance() builds a new listener for each transfer.
 */
package com.seltaza.starring.util.ftp;

import it.sauronsoftware.ftp4j.FTPDataTransferListener;

/**
 * FTP 传输监听，记录一次上传或下载传送的字节数与结果
 */
public class MyFtpListener implements FTPDataTransferListener {

	private final FTPOptType optType;
	private long transferred = 0;

	private MyFtpListener(FTPOptType optType) {
		this.optType = optType;
	}

	/**
	 * 每次传输新建一个监听
	 */
	public static MyFtpListener instance(FTPOptType optType) {
		return new MyFtpListener(optType);
	}

	@Override
	public void started() {
		// Resets the count so a listener that is started again does not carry the old total.
		transferred = 0;
	}

	@Override
	public void transferred(int length) {
		transferred += length;
	}

	@Override
	public void completed() {
		System.out.println("FTP" + optType.getOptname() + "完成，共" + transferred + "字节");
	}

	@Override
	public void aborted() {
		System.out.println("FTP" + optType.getOptname() + "中止，已传" + transferred + "字节");
	}

	@Override
	public void failed() {
		System.out.println("FTP" + optType.getOptname() + "失败，已传" + transferred + "字节");
	}

}
