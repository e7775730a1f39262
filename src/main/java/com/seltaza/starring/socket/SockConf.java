/*
 * Holds the settings SSLSockServ reads: pool thread bounds, the long-connection flag, the listen
 * addresses with their backlogs, and the IService that handles connections. The full constructor
 * sets every field, while the no-argument constructor leaves the arrays and the service null until
 * the setters fill them.
 */
package com.seltaza.starring.socket;

public class SockConf{

	/** 线程池最小线程数 */
	private int minThd;
	
	/** 线程池最大线程数 */
	private int maxThd;
	
	/** 长连接标志 */
	private boolean longFlag;
	
	/** 各监听地址的连接队列长度 */
	private int[] backlog;
	
	private Address[] lsnAddress;
    
    private IService service;
    
    public int[] getBacklog() {
		return backlog;
	}

	public void setBacklog(int[] backlog) {
		this.backlog = backlog;
	}
	
	public SockConf(int minThd,int maxThd,boolean lflag,int[] backlog,Address[] lsn,IService svc){
		this.minThd=minThd;
		this.maxThd=maxThd;
		this.longFlag=lflag;
		this.lsnAddress=lsn;
		this.service=svc;
		this.backlog = backlog;
	}
	
	public SockConf(){
		
	}

	public int getMinThd() {
		return minThd;
	}

	public void setMinThd(int minThd) {
		this.minThd = minThd;
	}

	public IService getService() {
		return service;
	}

	public void setService(IService service) {
		this.service = service;
	}

	public int getMaxThd() {
		return maxThd;
	}

	public void setMaxThd(int maxThd) {
		this.maxThd = maxThd;
	}

	public boolean isLongFlag() {
		return longFlag;
	}

	public void setLongFlag(boolean longFlag) {
		this.longFlag = longFlag;
	}

	public Address[] getLsnAddress() {
		return lsnAddress;
	}

	public void setLsnAddress(Address[] lsnAddress) {
		this.lsnAddress = lsnAddress;
	}
	
	
	
	


	
}
