package com.seltaza.starring.dta.plugin;

import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.NodeCountInfo;
import com.seltaza.starring.struct.dta.QueueStateInfo;
import com.seltaza.starring.struct.dta.RuntimeCountInfo;
import com.seltaza.starring.struct.dta.ServiceCountInfo;

import java.util.ArrayList;

/**
 * 统计信息
 * **/
public interface IDtaRunProcess {
	/**
     * 日志初始
     * 
     * */
    public void createRecState(String serName,long traderate,int queueSize);
    /**
     * 流开始
     * 
     * */
    public void beginRecStat(String serName,String serverType,long traderate,int queueSize);
    /**
     * 节点开始
     * 
     * @param processType 节点类型
     * @param queueSize 队列数
     * 
     * */
    public void updateRecStat(String plugname, long processTime,int processType,int queueSize) throws Exception;

    /**
     * 结束
     * 
     * */
    public void endRecStat(final int status,String plugname, long starttime,String errno) throws Exception;

    
    /**
     * 功能描述：记录服务的信息
     * 参数说明：
     * 1、dtaName  服务名
     * **/
    public ArrayList<ServiceCountInfo>  getServiceCount(String dtaName);
    
    /**
     * 功能描述：记录服务的所有插件的信息
     * 参数说明：
     * 1、node  插件名
     * **/
    public ArrayList<DtaInstInfo>  getDtaInstInfo(String node);
    /**
     * 功能描述：记录服务的所有插件的信息
     * 适用范围：获取所有请求的信息
     * 参数说明：
     * 1、dtaName  服务名
     * **/
    public ArrayList<NodeCountInfo>  getNodeInfo(String dtaName);
    
    /**
     * 功能描述：记录服务的所有插件的信息
     * 适用范围：获取服务请求的线程信息
     * 参数说明：
     * 1、dtaName  服务名
     * **/
    public ArrayList<QueueStateInfo>  getQueueStateInfo(String dtaName);
    
    /**
     * 功能描述：获取服务的运行统计信息
     * 参数说明：
     * 1、dtaName  服务名
     * **/
    public RuntimeCountInfo  getDtaInfo(String dtaName);

}
