/*
 * Stands in for a real connection so a DTA can run with no server: connecting, sending and file
 * transfer only log, and receive answers with the contents of a file on disk. The reply file is
 * chosen by the service name stored by the last send, so send must come before receive.
 */
package com.seltaza.starring.dta.comm;

import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.util.SysUtil;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.io.File;
import java.io.FileInputStream;

public class AdapterShortComm implements IComm {
	private String svcName;
	/**
	 * Reads workDir/sim/<dtaName>/<svcName>.txt whole; a missing file gives an empty array, and a
	 * read failure becomes BaseException 10303 carrying the relative path.
	 */
	private byte[] getFormatMess() {
		String formatPath = "sim/"+DtaInfo.getInstance().getDtaName()+"/" + svcName+".txt";
		String path=SysUtil.getWorkDir()+"/"+formatPath;
		File file=new File(path);
		if(file.exists()){
			try {
				FileInputStream in = new FileInputStream(file);
				// available() is taken as the file length, and one read fills the buffer.
				int size=in.available();
				byte[] buffer=new byte[size];
				in.read(buffer);
				in.close();
				return buffer;
			} catch (Exception e) {
				throw new BaseException("10303",new Object[]{formatPath});
			}
		}else{
			return new byte[0];
		}
	}
	@Override
	public void init(boolean isLongLink) {
		
	}
	@Override
	public void term() {
		
	}
	@Override
	public void connect(String ipAddress, int port, String url, int timeOut) {
		TransLog.getInstance().info("DTA短路,不建立连接["+ipAddress+":"+port+";"+url+"]", new Object[0]);
	}
	@Override
	public void close() {
		
	}
	@Override
	public boolean check(String ipAddress, int port) {
		// Reports false for every address and port.
		return false;
	}
	@Override
	public void send(String svcName, byte[] sendByte, int len) {
		this.svcName = svcName;
		TransLog.getInstance().info("DTA短路,不发送请求,服务["+svcName+"]", new Object[0]);
	}
	@Override
	public byte[] receive(String svcName, int timeout) {
		TransLog.getInstance().info("DTA短路,不接收响应,服务["+svcName+"]", new Object[0]);
		// The svcName argument is only logged; the file is picked by the name stored by send.
		return getFormatMess();
	}
	@Override
	public void sendFile(String fileName) {
		TransLog.getInstance().info("DTA短路,不发送文件,文件["+fileName+"]", new Object[0]);
	}
	@Override
	public void sendFile(String[] tempFileName) {
		
	}
	@Override
	public void recvFile(String fileName) {
		TransLog.getInstance().info("DTA短路,不接收文件,文件["+fileName+"]", new Object[0]);
	}
	@Override
	public void recvFile(String[] tempFileName) {
		
	}
	@Override
	public ICommSession getICommSession() {
		// No session exists here, so callers always get null.
		return null;
	}
	@Override
	public void setICommSession(ICommSession session) {
		
	}
	@Override
	public String getrespHeader(String key) {
		return null;
	}
	
}
