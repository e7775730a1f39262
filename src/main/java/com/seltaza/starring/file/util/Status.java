/*
 * String constants for service and task states, from run and stop to expired or unauthorised, plus
 * upper-case outcome values for a transfer result.
 */
package com.seltaza.starring.file.util;

/**
 * 当前类的功能描述：状态常量类
 * 
 */
public class Status
{
    // 启动状态
    public static final String RUN = "run";
    
    // 停止
    public static final String STOP = "stop";
    
    // 脏
    public static final String DIRTY = "dirty";
  
    // 正在同步
    public static final String SYNCHING = "synching";
    
    // 取消
    public static final String CANCELLED = "cancelled";
    
    // 超期
    public static final String EXPIRED = "expired";
    
    // 不存在
    public static final String NONEXIST = "nonexist";
    
    //未授权
    public static final String NONEAUTH = "noneauth";
    
    /**
     * Outcome values are upper-case while the states above are lower-case, and comparisons on them
     * are case-sensitive.
     */
    public final static String SUCCESS = "SUCCESS";
    
    public final static String FAIL = "FAIL";
    
    public final static String TIMEOUT = "TIMEOUT";
    
}
