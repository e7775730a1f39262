package com.seltaza.starring.data.ibatis;

import com.seltaza.starring.datapool.CompSDO;

/**
 * 
 * <pre>
 * 
 * 说明：基础数据处理
 *
 * 结构：
 *
 * 类 IBaseDos接口 
 *
 * 功能：数据库及VComp框架处理
 *
 * /pre
 */
public interface IBaseDos {
	
	/** 插入类型操作 */
	public static final int INSERT = 1;
	/** 更新类型操作 */
	public static final int UPDATE = 2;
	/** 删除类型操作 */
	public static final int DELETE = 3;
	/** 查询类型操作 */
	public static final int SELECT = 4;
	
	/**
	 * 获取数据源ID
	 * @return 数据源名称
	 */
	public String getDataSourceName();
	
	/**
	 * 根据条件查询数据集合
	 * @param id 数据映射ID
     * @param inSdo 输入参数 SDO 
     * @param outSdoName 注册表中的SDO元素名称
	 * @param startNum 起始位置
	 * @param pageSize 每次查询数量 
	 * @return SDO 数组 
	 */
	public CompSDO[] selectList(String id, CompSDO inSdo,String outSdoName,int startNum, int pageSize);
	
	/**
	 * 执行数据库记录操作 并返回数据操作影响行数
	 * @param type 操作类型
     * @param id 数据映射ID
     * @param inSdo 输入参数 SDO 
     * @param outSdo 输出参数SDO
	 * @return 影响行数  
	 */
	public int execute(int type, String id, CompSDO inSdo, CompSDO outSdo);
	
	/**
	 * 执行数据库记录操作
	 * @param id 数据映射ID
	 */
	public void execute(String id);
	
	/**
	 * 执行SQL处理 并设置写日志元素 
	 * @param type  SQL语句 执行类型
	 * @param sqlString SQL字符串
	 * @param outSdoName 設置的對象名稱
	 * @return 返回值=影响行数 
	 */
	public int executeSql(int type, String sqlString, String outSdoName);
	
	/**
	 * 数据插入
	 * @param tableName 表名
	 * @param sdoName 输入 SDO 元素名称 
	 * @return 影响行数
	 */
	public int insert(String tableName , String sdoName);
	
	/**
	 * 根据 sdoName 数据生成修改语句
	 * @param tableName 表名
	 * @param sdoName 设置的SDO 名称，如果SDO 值不为null,则更新
	 * @return 影响行数
	 */
	public int update(String tableName, String sdoName);
	
	/**
	 * 根据 sdoName 数据生成修改语句
	 * @param tableName 表名
	 * @param sdoName 设置的SDO 名称，如果SDO 值不为null,则更新
	 * @param whereSdoName 更新哪里的SDO 
	 * @return 影响行数
	 */
	public int update(String tableName, String sdoName, String whereSdoName);
	
	/**
	 * 根据 sdoName 数据生成修改语句
	 * @param tableName 表名
	 * @param sdoName 设置的SDO 名称，如果SDO 值不为null,则更新
	 * @param whereSdoName 更新哪里的SDO 
	 * @param whereStr 附加条件
	 * @return 影响行数
	 */
	public int update(String tableName, String sdoName, String whereSdoName, String whereStr);
	
	/**
	 * 删除表中的所有数据
	 * @param tableName 表名
	 * @return 影响行数
	 */
	public int delete(String tableName);
	
	/**
	 * 根据 SDO 数据生成删除语句
	 * @param tableName 表名
	 * @param whereSdoName 条件SDO 
	 * @return 影响行数
	 */
	public int delete(String tableName, String whereSdoName);
	
	/**
	 * 根据 SDO 数据生成删除语句
	 * @param tableName 表名
	 * @param whereSdoName 条件SDO 
	 * @param whereStr 附加条件
	 * @return 影响行数
	 */
	public int delete(String tableName, String whereSdoName, String whereStr);
	
	/**
	 * 根据 whereSdoName 数据生成查询语句
	 * @param tableName 表名
	 * @param outSdoName SDO 输出
	 * @return 影响行数
	 */
	public int selectOne(String tableName,String outSdoName);
	
	/**
	 * 根据 whereSdoName 数据生成查询语句
	 * @param tableName 表名
	 * @param outSdoName SDO 输出
	 * @param whereSdoName 条件SDO 
	 * @return 影响行数
	 */
	public int selectOne(String tableName,String outSdoName,String whereSdoName);
	
	/**
	 * 根据 whereSdoName 数据生成查询语句 
	 * @param tableName 表名
	 * @param whereSdoName 条件SDO 
	 * @param outSdoName SDO 输出
	 * @param whereStr 附加条件 
	 * @return 影响行数
	 */
	public int selectOne(String tableName,String outSdoName,String whereSdoName, String whereStr);
	
	/**
	 * 查询表的记录数 
	 * @param tableName 表名
	 * @return 记录数
	 */
	public int selectSize(String tableName);
	
	/**
	 * 根据 whereSdoName 条件查询记录数
	 * @param tableName 表名
	 * @param whereSdoName 条件SDO 
	 * @return 记录数
	 */
	public int selectSize(String tableName, String whereSdoName);
	
	/**
	 * 根据 whereSdoName 条件查询记录数 
	 * @param tableName 表名
	 * @param whereSdoName 条件SDO 
	 * @param whereStr 附加条件 
	 * @return 记录数
	 */
	public int selectSize(String tableName, String whereSdoName, String whereStr);
	
	/**
	 * 根据 whereSdoName 数据生成查询语句 
	 * @param tableName 表名
	 * @param outSdoName SDO 输出
	 * @return 影响行数
	 */
	public int selectList(String tableName,String outSdoName);
	
	/**
	 * 根据 whereSdoName 数据生成查询语句
	 * @param tableName 表名
	 * @param outSdoName SDO 输出
	 * @param whereSdoName 条件SDO 
	 * @return 影响行数
	 */
	public int selectList(String tableName,String outSdoName, String whereSdoName);
	
	/**
	 * 根据 whereSdoName 数据生成查询语句 
	 * @param tableName 表名
	 * @param outSdoName SDO 输出
	 * @param whereSdoName 条件SDO 
	 * @param whereStr 附加条件 
	 * @return 影响行数
	 */
	public int selectList(String tableName,String outSdoName, String whereSdoName, String whereStr);
	
	/**
	 * 直接执行数据库语句 可以执行ddl ,DML操作
	 * @param sql SQL字符串 
	 * @return 影响行数
	 */
	public int create(String sql);
}
