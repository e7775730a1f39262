/*
 * Carries one node's report during a pool refresh: its project, machine and node id, the business
 * and parameter versions it runs, the versions it is to load, and a state code. It only stores
 * these values, and no current version is compared with a target here.
 */
package com.seltaza.starring.struct.bean;

/**
 * 刷新池更新时客户端上送的连接队列信息
 *
 */
public class RefreshPoolInfo {
    /**
     * 项目名
     */
    private String project;
    /**
     * 需要加载的业务版本
     */
    private String loadBusVersion;
    /**
     * 需要加载的参数版本
     */
    private String loadParmVersion;
    /**
     * 机器名
     */
    private String mchName;
    /**
     * 节点id
     */
    private String nodeId;
    /**
     * 业务版本
     */
    private String busVersion;
    /**
     * 参数版本
     */
    private String parmVersion;
    /**
     * 刷新池状态，标记哪些节点没刷新 1：刷新业务池  2：刷新参数池
     */
    private int state;
    
    public String getProject() {
        return project;
    }
    public void setProject(String project) {
        this.project = project;
    }
    public String getMchName() {
        return mchName;
    }
    public void setMchName(String mchName) {
        this.mchName = mchName;
    }
    public String getNodeId() {
        return nodeId;
    }
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
    public String getBusVersion() {
        return busVersion;
    }
    public void setBusVersion(String busVersion) {
        this.busVersion = busVersion;
    }
    public String getParmVersion() {
        return parmVersion;
    }
    public void setParmVersion(String parmVersion) {
        this.parmVersion = parmVersion;
    }
    /**
     * An unset state reads 0, which is outside the two codes named on the field, and nothing here
     * rejects other numbers.
     */
    public int getState() {
        return state;
    }
    public void setState(int state) {
        this.state = state;
    }
    /**
     * The load versions are kept apart from busVersion and parmVersion, so setting one pair does
     * not change the other.
     */
    public String getLoadBusVersion() {
        return loadBusVersion;
    }
    public void setLoadBusVersion(String loadBusVersion) {
        this.loadBusVersion = loadBusVersion;
    }
    public String getLoadParmVersion() {
        return loadParmVersion;
    }
    public void setLoadParmVersion(String loadParmVersion) {
        this.loadParmVersion = loadParmVersion;
    }
    
}
