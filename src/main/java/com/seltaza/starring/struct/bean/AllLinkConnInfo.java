/*
 * Describes one connection of a link as a mutable bean: its tag, id, last transfer time, peer
 * type, address and port, whether it is long-lived, its connection limit, the link name and its on
 * or off state. Nothing is checked or derived; each setter stores its argument as given.
 */
package com.seltaza.starring.struct.bean;

/**
 * 全部链接的连接信息
 *
 */
public class AllLinkConnInfo {
	/**
	 * 连接标签
	 */
    private String dtaName;
    /**
     * 连接Id
     */
    private String id;
    /**
     * 最后一次传输时间
     */
    private String lastTranTime;
    /**
     * 连接机器的类型（1、C类 2、S类 3、Sg类 4、L类);
     */
    private Integer type;
    /**
     *  连接机器的ip地址
     */
    private String ip;
    /**
     * 连接机器的端口
     */
    private String port;
    /**
     * 是否为长连接(true,false)
     */
    private boolean longFlag;
    /**
     * 最大连接数量
     */
    private Integer maxConnNum;
    /**
     * 链接名
     */
    private String linkName;
    /**
     * 链接状态（true代表开通，false代表停用）
     */
    private boolean state;

    public String getDtaName() {
        return dtaName;
    }

    public void setDtaName(String dtaName) {
        this.dtaName = dtaName;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLastTranTime() {
        return lastTranTime;
    }

    public void setLastTranTime(String lastTranTime) {
        this.lastTranTime = lastTranTime;
    }

    /**
     * The type is an Integer, so it reads null rather than 0 until set, and unboxing it to int
     * before then throws NullPointerException.
     */
    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    /**
     * The port is kept as text, so no numeric range is checked here.
     */
    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public boolean isLongFlag() {
        return longFlag;
    }

    public void setLongFlag(boolean longFlag) {
        this.longFlag = longFlag;
    }

    public Integer getMaxConnNum() {
        return maxConnNum;
    }

    public void setMaxConnNum(Integer maxConnNum) {
        this.maxConnNum = maxConnNum;
    }

	public String getLinkName() {
		return linkName;
	}

	public void setLinkName(String linkName) {
		this.linkName = linkName;
	}

	/**
	 * A new object reports false, which the field comment reads as stopped, until setState(true)
	 * is called.
	 */
	public boolean isState() {
		return state;
	}

	public void setState(boolean state) {
		this.state = state;
	}
    
	
}
