/*
 * Reads the work directory from the environment, maps numeric failure flags to error codes and
 * message templates, and pauses the calling thread for one second. Every method is static and
 * keeps no state.
 */
package com.seltaza.starring.file.util;

import com.seltaza.starring.global.EnvTool;

/**
 * 当前类的功能描述：系统工具类
 */
public class SysUtil
{
    /**
     * 取系统工作目录
     * 
     * @return 工作目录
     */
    public static String getWorkDir()
    {
        // 1、取系统环境变量。JAVAWORKDIR：工作目录，未设置时取HOME。
        String ebankworkdir = EnvTool.getenv("JAVAWORKDIR");

        if (ebankworkdir == null || ebankworkdir.equals(""))
        {
            ebankworkdir = EnvTool.getenv("HOME");
        }

        // 2、如果系统环境变量没有设置本变量。用"."表示当前目录。
        if (ebankworkdir == null || ebankworkdir.equals(""))
        {
            ebankworkdir = ".";
        }

        // 统一用"/"作为路径分隔符。
        ebankworkdir = ebankworkdir.replace("\\", "/");

        // Backslashes become '/', so "C:\work" is returned as "C:/work"; FileUtil appends
        // File.separator pieces to this value.
        return ebankworkdir;
    }
    
    /**
     * 根据错误标识取错误码。
     */
    public static String getErr(String flag) {
        String result = "";

        // flag must parse as an int or NumberFormatException is thrown; flags 4, 7 and any value
        // outside 1 to 9 all give 10311.
        switch (Integer.parseInt(flag)) {
        case 1:
            // 文件创建失败
            result = "10302";
            break;
        case 2:
            // 文件不存在
            result = "10301";
            break;
        case 3:
            // 文件访问失败
            result = "10305";
            break;
        case 4:
            // 文件数据处理异常
            result = "10311";
            break;
        case 5:
            // 循环读取数据失败
            result = "10303";
            break;
        case 6:
            // 循环写入数据失败
            result = "10304";
            break;
        case 7:
            // 其他异常
            result = "10311";
            break;
        case 8:
            // 校验文件CRC失败
            result = "10312";
            break;
        case 9:
            // 校验数据块CRC失败
            result = "10313";
            break;
        default:
            result = "10311";
            break;
        }

        return result;
    }

    /**
     * 根据错误标识取错误信息模板。
     */
    public static String getErrInf(String flag) {
        String result = "";

        // Uses the same flag numbering as getErr; the templates for 5, 7 and the default have no
        // {%s} slot, the others take one value for String.format.
        switch (Integer.parseInt(flag)) {
        case 1:
            // 文件创建失败
            result = "\u6587\u4ef6{%s}\u521b\u5efa\u5931\u8d25";
            break;
        case 2:
            // 文件不存在
            result = "\u6587\u4ef6{%s}\u4e0d\u5b58\u5728";
            break;
        case 3:
            // 文件访问失败
            result = "\u6587\u4ef6{%s}\u8bbf\u95ee\u5931\u8d25";
            break;
        case 4:
            // 文件数据处理异常
            result = "\u6587\u4ef6{%s}\u6570\u636e\u5904\u7406\u5931\u8d25";
            break;
        case 5:
            // 循环读取数据失败
            result = "\u5faa\u73af\u8bfb\u53d6\u6570\u636e\u65f6\u5931\u8d25";
            break;
        case 6:
            // 循环写入数据失败
            result = "\u5faa\u73af\u5199\u6570\u636e\u65f6\u5931\u8d25";
            break;
        case 7:
            // 其他异常
            result = "\u672a\u5b9a\u4e49\u7684\u5f02\u5e38,\u53ef\u80fd\u662f\u53d1\u9001\u7684\u6307\u4ee4\u9519\u8bef";
            break;
        case 8:
            // 校验文件CRC失败
            result = "\u6587\u4ef6{%s}CRC\u6821\u9a8c\u5931\u8d25";
            break;
        case 9:
            // 校验数据块CRC失败
            result = "\u6570\u636e\u5757{%s}CRC\u6821\u9a8c\u5931\u8d25";
            
            break;
        default:
            result = "\u672a\u5b9a\u4e49\u7684\u5f02\u5e38";
        }

        return result;
    }
    
    /**
     * 暂停一秒。
     */
    public static void pause()
    {
    	// Waits on a fresh local object that no other thread can notify, so the wait normally ends
    	// after one second. An interrupt ends it early and the thread's interrupt status is
    	// restored.
    	Object sleep = new Object();
    	
		// 强制等待一秒
		try
		{
			// wait needs the object's monitor, otherwise IllegalMonitorStateException is thrown.
			synchronized (sleep)
			{
				sleep.wait(1000);
			}
		}
		catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		catch (Exception e) {}
    	
    }
    
}
