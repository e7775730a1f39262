package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;

/**
 * Contract for resource loaders. init reads and parses the file. The ResPool methods then copy the
 * parsed data into the pool, either as a full load, a ref load or a bak merge.
 */
public interface LoadXMLInterface {
	
	/**
     * 获取各种资源的BAK和REF文件名
     * @return String 
     */
	public String getFileName();
	
	/**
     * 確認BAK和REF文件是否存在
     * @throws BaseException
     */
	public void IsStratResPool() throws BaseException;
	
	/**
     * 初始化BAK和REF文件
     * @throws BaseException
     */
	public void init() throws BaseException;
	
	/**
     * 装载数据到XML结构类
     */
	public void loadData();
	
	/**
     * 装载XML数据到资源池
     * @throws BaseException
     */
	public void LoadDataToResPool() throws BaseException;
	
	
	/**
     * 装载BAK的XML数据到资源池
     * @throws BaseException
     */
	public void bakDataToResPool() throws BaseException;

	/**
     * 装载REF的XML数据到资源池
     * @throws BaseException
     */
	public void RefDataToResPool() throws BaseException;
	
	
	/**
     * 资源池程序对像的清空操作
     * @throws BaseException
     */
	public void clear() throws BaseException;

}
