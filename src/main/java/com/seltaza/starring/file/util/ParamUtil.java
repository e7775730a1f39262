/*
 * Turns cached service settings for one project and transaction into flat string maps for a file
 * client or server. Each method fetches its cache bean from the Spring context, initialises it,
 * then reads the node at path "/partId/inst". The client map gets address, port, rate limits,
 * option flags, pause time, paths and class names; the server map gets only address and port.
 */
package com.seltaza.starring.file.util;

import com.seltaza.starring.file.cache.ClientCache;
import com.seltaza.starring.file.cache.ServerCache;
import com.seltaza.starring.file.entity.ServicesData;
import com.seltaza.starring.file.init.SpringManager;

import java.util.HashMap;

/**
 * 当前类的功能描述：缓存中文件传输参数转换为Map
 *  
 */
public class ParamUtil
{
    /**
     * 客户端参数Map。
     * 
     * @param partId 项目标识
     * @param inst 交易标识
     * @return 参数Map
     * @throws Exception 异常
     */
    public static HashMap<String, String> getCliParam(String partId, String inst) throws Exception
    {
        
        ClientCache clientCache = (ClientCache) SpringManager
            .getAppContextInstance().getBean("clientCache");
        
        // The cache is initialised with the same ids on every call, before its node is read.
        clientCache.init(partId, inst);
        
        // For partId "P1" and inst "T2" the node path is "/P1/T2".
        ServicesData data = clientCache.getData("/" + partId + "/" + inst).getNodeDataForObj();
        
        HashMap<String, String> configMap = new HashMap<String,String>();
        
        configMap.put("fs.ip", data.getIp());
        
        configMap.put("fs.port", data.getPort());
        
        configMap.put("fc.send.limitsize", data.getSendLimitLen());
        
        configMap.put("fc.recv.limitsize", data.getRecvLimitLen());

        configMap.put("fc.is.pwd", data.getIsPwd());
        
        configMap.put("fc.is.sign", data.getIsSign());
        
        configMap.put("fc.is.compress", data.getIsCompress());
        
        configMap.put("fc.is.speedlimit", data.getIsSpeedlimit());
        
        // TimeUnit is multiplied by 1000, so "3" becomes "3000"; a null or non-numeric value
        // throws NumberFormatException out of this method.
        configMap.put("fc.sleep.time", String.valueOf(Integer
            .parseInt(data.getTimeUnit()) * 1000));
        
        configMap.put("fc.send.file", data.getSendPath());
        
        configMap.put("fc.recv.file", data.getRecvPath());
        
        configMap.put("fc.is.continue", data.getIsCont());
        
        configMap.put("fc.pwd.class", data.getPwdClass());
        
        configMap.put("fc.sign.class", data.getSignClass());
        
        configMap.put("fc.compress.class", data.getCompressClass());
        
        return configMap;
    }

    /**
     * 服务端参数Map。
     * 
     * @param partId 项目标识
     * @param inst 交易标识
     * @return 参数Map
     * @throws Exception 异常
     */
    public static HashMap<String, String> getSvrParam(String partId, String inst) throws Exception
    {
        
        ServerCache serverCache = (ServerCache) SpringManager
            .getAppContextInstance().getBean("serverCache");
        // Unlike the client cache, this init takes no ids.
        serverCache.init();

        ServicesData data = serverCache.getData("/" + partId + "/" + inst).getNodeDataForObj();
        
        HashMap<String, String> configMap = new HashMap<String,String>();
        
        configMap.put("fs.ip", data.getIp());
        
        configMap.put("fs.port", data.getPort());
        
        return configMap;
    }
    
}
