/*
 * Names the keys of a transfer-settings map: names, status, address and port, cache paths, on-off
 * options, block and rate-limit lengths, time unit and implementation class names. Each constant
 * holds only its key text, for example IS_CONT is "IsCont".
 */
package com.seltaza.starring.file.util;

/**
 * 当前类的功能描述：Map的Key值
 *
 */
public class MapKey
{
    /**
     * Keys are compared as case-sensitive strings, so "Name" and "name" would be separate entries.
     */
    public static final String NAME = "Name";
    
    public static final String EN_NAME = "EnName";
    
    public static final String STATUS = "Status";
    
    public static final String IP = "IP";
    
    public static final String PORT = "Port";
    
    //接收缓存路径
    public static final String RECV_PATH = "RecvPath";
    
    //发送缓存路径
    public static final String SEND_PATH = "SendPath";
    
    //是否断点
    public static final String IS_CONT = "IsCont";
    
    //是否加密
    public static final String IS_PWD = "IsPwd";
    
    //是否签名
    public static final String IS_SIGN = "IsSign";
    
    //是否压缩
    public static final String IS_COMPRESS = "IsCompress";
    
    //是否限速
    public static final String IS_SPEEDLIMIT = "IsSpeedlimit";
    
    //每次发送长度
    public static final String SEND_LEN = "SendLen";
    
    //每次接收长度
    public static final String RECV_LEN = "RecvLen";
    
    //发送限速长度
    public static final String SEND_LIMITLEN = "SendLimitLen";
    
    //接收限速长度
    public static final String RECV_LIMITLEN = "RecvLimitLen";
    
    //时间单位
    public static final String TIME_UNIT = "TimeUnit";
    
    //密码实现类
    public static final String PWD_CLASS = "PwdClass";
    
    //签名实现类
    public static final String SIGN_CLASS = "SignClass";
    
    //压缩实现类
    public static final String COMPRESS_CLASS = "CompressClass";
    
}
