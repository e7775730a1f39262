package com.seltaza.starring.mons.desc;

/**
 * A plain holder with no accessors. Its fields match the columns that SystemManager.count writes.
 */
public class SystemInfo {
	/**
	 * 当前时间
	 */
	private String time;  
	/**
	 * 初始化时间
	 */
	private String initTime;  
	/**
	 * 资源池个数
	 */
	private int resPoolNum;  
	/**
	 * 接收交易程序总数
	 */
	private Long receiveTranNum; 
	/**
	 * 处理交易程序总数
	 */
	private Long handleTranNum; 
	/**
	 * 注册插件总数
	 */
	private int pluginNum;  
	/**
	 * 初始化实例个数
	 */
	private int initNum;
	/**
	 * 系统未处理交易数量
	 */
	private Long queueNum;
	/**
	 * 缓冲交易数量
	 */
	private Long cacheNum;
	/**
	 * 资源文件版本
	 */
	private String resVersion;  
	/**
	 * 参数文件版本
	 */
	private String parmVersion;  
	/**
	 * 主节点（启动）
	 */
	private String masterNode;  
	 
	 
}
