package com.seltaza.starring.bpm.dbserv;

/**
 * 异步数据库服务接口。
 * 每种process都把SQL描述和所需的SDO放入新申请的共享数据池，经DRQ发给DBSERV，由DBServExecutor执行，调用方不等待结果。
 */
public interface IAsyDBServ {

	/**
	 * 按SQL定义执行，输入输出SDO取自SQL定义
	 * 
	 * @param tpid 交易数据池ID
	 * @param sqlId SQL编号
	 * @param dbDomain 数据库域，为空时用默认数据库域
	 */
	public void process(String tpid, String sqlId, String dbDomain);

	/**
	 * 按SQL编号执行，输入输出SDO由调用方指定
	 * 
	 * @param tpid 交易数据池ID
	 * @param sqlId SQL编号
	 * @param inSdoName 输入SDO名称
	 * @param outSdoName 输出SDO名称
	 * @param dbDomain 数据库域，为空时用默认数据库域
	 */
	public void process(String tpid, String sqlId, String inSdoName, String outSdoName, String dbDomain);

	/**
	 * 执行自定义SQL
	 * 
	 * @param tpid 交易数据池ID
	 * @param sqlStr SQL语句
	 * @param value SQL参数值
	 */
	public void process(String tpid, String sqlStr, Object[] value);

	/**
	 * 按表操作
	 * 
	 * @param type 操作类型 1查询单条 2更新 3插入 4删除 5查询列表 7查询记录数
	 * @param tpid 交易数据池ID
	 * @param tableName 表名
	 * @param sdoName 数据SDO名称
	 * @param whereSdoName 条件SDO名称
	 * @param whereStr 条件语句
	 * @param dbDomain 数据库域，为空时用默认数据库域
	 */
	public void process(int type, String tpid, String tableName, String sdoName, String whereSdoName, String whereStr,
			String dbDomain);
}
