/*
 * Maps data-pool composite objects (CompSDO) to database work through a MyBatis-style template in
 * three ways: named mapped statements via selectList and execute, raw SQL text via executeSql, and
 * table-level helpers that build INSERT, UPDATE, DELETE and SELECT text from an SDO's non-null
 * scalar values and then call executeSql. Each database path resets the SQL text, input, output
 * and update count held in DtaInfo, times the call, and writes a DBLog entry in a finally block,
 * so a log line is written whether the statement succeeds or throws. execute(String) reads paging
 * settings from the "__PLAT_SQL" element of the current pool and writes the row count back to its
 * "__RECORD_REC" field, as executeSql also does. init must run after setDataSourceName so the
 * mapper files are registered for that source.
 */
package com.seltaza.starring.data.ibatis;

import com.seltaza.starring.data.assign.IDataAssign;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.DBLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.StringTool;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ibatis.logging.jdbc.DBLogDesensitization;

/**
 * 
 * <pre>
 * 
 * 说明：封装数据元素与SQL 数据处理对象
 *
 * 结构：
 *
 * 类 BaseDosImpl接口 
 *
 * 功能：数据库及VComp框架处理
 *
 * /pre
 */
public class BaseDosImpl extends Ibatis3DaoSupport implements IBaseDos {
	
	/** 数据装配 */
	private IDataAssign dataAssign;
    /** 数据源名称 */
	private String dataSourceName;

	public static final String TABLENAME = "tableName";
	public static final String COLNAMES = "colNames";
	public static final String VALUES = "values";
	public static final String UPDATE = "update";
	public static final String WHERE = "where";
	
	/**
	 * 初始化，并与SqlMapConfig 映射文件建立联系
	 */
	public void init() {

		//装入文件初始化
		Project project = PoolOperate.getCurrVerResPool().getProject();
		// Registers the project's iBatis mapping list under dataSourceName, so the data source
		// name must already be set when init runs.
		Ibatis3SessionFactory.loadMapperFile(dataSourceName, project.getIbatisMappingList());
	}

	/**
	 * 获取数据源名称
	 * @see com.seltaza.starring.data.ibatis.IBaseDos#getDataSourceName()
	 */
	@Override
	public String getDataSourceName() {
		return dataSourceName;
	}

	/**
	 * 设置数据源名称
	 * @param dataSourceName 数据源名称
	 */
	public void setDataSourceName(String dataSourceName) {
		this.dataSourceName = dataSourceName;
	}
	
	/** 
	 * 获取数据集装配接口
	 */
	public IDataAssign getDataAssign() {
		return dataAssign;
	}

	/**
	 * 设置数据集装配接口
	 * @param dataAssign 数据集装配接口
	 */
	public void setDataAssign(IDataAssign dataAssign) {
		this.dataAssign = dataAssign;
	}
	
    /**
     * 根据条件查询数据集合
     * @param id 数据映射ID
     * @param inSdo 输入参数 SDO 
     * @param outSdoName 注册表中的SDO元素名称
     * @param startNum 起始位置
     * @param pageSize 每次查询数量
     */
	@Override
	public CompSDO[] selectList(
			String 	id, 
			CompSDO inSdo,
			String 	outSdoName,
			int 	startNum,
			int 	pageSize) {
		
		// The literal 5 is the operation type written to the log, the same code executeSql uses
		// for a multi-row select; a null input SDO is logged with an empty element name.
		DBLog dbLog = new DBLog(dataSourceName, id, 
				5, 
				inSdo == null ? "" : inSdo.getElementName(),
				outSdoName
			);
		// Clearing these fields first means the values read back in the finally block either come
		// from this call or stay empty, never left over from an earlier statement.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setSqlStr("");
        dtaInfo.setSqlInput("");
        dtaInfo.setSqlOutput("");
        dtaInfo.setSqlUpdateCount(0);
        // Start time in milliseconds; the finally block turns it into elapsed time, e.g. start
        // 1000 and end 1250 logs 250.
        Long time = System.currentTimeMillis();
        boolean status = false;
        int size = 0;
		CompSDO[] value;
		try {
			//数据转换 
			Map paramMap = dataAssign.sdoToMap(inSdo);

			// Paging bounds travel to the mapped statement as extra entries in the map from
			// sdoToMap, so that map must be mutable; execute(String) passes -1 for both when the
			// statement is not paged.
			paramMap.put("__BEGIN_REC", startNum);
			paramMap.put("__MAX_REC", pageSize);
			//执行查询输入
			ArrayList list = (ArrayList) getTemplate().selectList(id, paramMap);

			//数据转化
			value = dataAssign.listToSdo(list, outSdoName);
			// Size and the success flag are set only after conversion finishes; if any earlier
			// step throws, the log records status false and size 0 and the exception still
			// propagates, since there is no catch.
			size = list.size();
			status = true;		//设置 执行成功标志
		}finally{
			time = System.currentTimeMillis() - time;
	        DBLogDesensitization.get(id);
			dbLog.writeDBLog( dtaInfo.getSqlStr() , dtaInfo.getSqlInput(), dtaInfo.getSqlOutput(), status, size, time);
		}
		
		//返回
		return value;
	}
	
	/**
	 * 执行数据库记录操作 并返回数据操作影响行数
     * @param type 操作类型  1-selectOne; 2-update; 3-insert; 4-delete
     * @param id 数据映射ID
     * @param inSdo 输入参数 SDO 
     * @param outSdo 输出参数SDO
	 */
	@Override
	public int execute(
		int		type, 
		String 	id, 
		CompSDO inSdo, 
		CompSDO outSdo
		) {
		
		// Unlike selectList, input conversion happens before the log and timer are set up, so a
		// failure in sdoToMap leaves without writing a log entry.
		Map paramMap = dataAssign.sdoToMap(inSdo);
		
		int size = 0;
		DBLog dbLog = new DBLog(dataSourceName, id, type, 
				inSdo == null ? "" :inSdo.getElementName(),
				outSdo == null ? "" :outSdo.getElementName()
				);
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setSqlStr("");
		dtaInfo.setSqlInput("");
		dtaInfo.setSqlOutput("");
		dtaInfo.setSqlUpdateCount(0); 
		
		Long time = System.currentTimeMillis();
		boolean status = false;
		
		try {
			// Codes: 3 insert, 2 update, 4 delete, 1 single-row select. Any other value runs
			// nothing, so the call returns 0 and is logged as successful.
			switch (type) {
				case 3:		// 插入
					size = getTemplate().insert(id, paramMap);
					break;
	
				case 2:		// 更新
					size = getTemplate().update(id, paramMap);
					break;
	
				case 4:		// 删除
					size = getTemplate().delete(id, paramMap);
					break;
	
				case 1:		// 单条查询
					// The copy records which keys existed before the call, because for a stored
					// procedure the call can add output entries to paramMap; the loop below treats
					// the two groups differently.
					Map paramBakMap = new HashMap();	// 备份一下
					paramBakMap.putAll(paramMap);
	
					Map valueMap = (Map) getTemplate().selectOne(id, paramMap);
	
					// Stored-procedure outputs are copied only when the select produced no row or
					// an empty one.
					if (null == valueMap || valueMap.size() == 0) {	
						//没有数据 返回影响行为 0
						Sql sql = (Sql)PoolOperate.getResData(PoolOperate.SQL, id);	
						// For a mapped SQL resource whose table type is 3 (marked as a stored
						// procedure), every entry left in paramMap is examined: a ResultSet is
						// cached in DtaInfo's procedure result-set map under the statement id, so
						// a later ResultSet entry replaces an earlier one, and any other value is
						// written into outSdo under its key.
						if(sql.getTabType() == 3){ // 存储过程返回值
							for (Object key : paramMap.keySet()) {
								if (paramMap.get(key) instanceof ResultSet) {
									dtaInfo.getPocResultSetMap().put(id, paramMap.get(key));//存储过程返回结果集，将结果集放入缓存map中
								}else{ // 参数
									// Keys that were already inputs are written inside a try, so a
									// failure setting one is printed to the exception log and the
									// loop goes on; keys the call added are written unguarded, so
									// a failure there aborts the whole call.
									if (paramBakMap.containsKey(key)) {
										try {
											outSdo.setValue(key + "", paramMap.get(key));
										} catch (Exception e) {
											e.printStackTrace(BaseLog.getExpOut());
										}
									} else {
										outSdo.setValue(key + "", paramMap.get(key));
									}
								}
							}	
						}
						// The result stays 0 even when procedure outputs were copied into outSdo.
						size = 0;
					}else{
						//数据装配
						dataAssign.mapToSdo(outSdo , valueMap);
						// A non-empty row has been assembled into outSdo and counts as one row.
						size = 1;
					}															
					break;
				}
				status = true;
				// The return happens inside the try, so the finally block logs the same size that
				// is returned.
				return size;	
			}catch (Throwable e) {
				// Rethrown unchanged; the finally block still logs elapsed time with status false.
				throw e;	
			}finally{
				time = System.currentTimeMillis() - time;
				DBLogDesensitization.get(id);
				dbLog.writeDBLog( dtaInfo.getSqlStr() , dtaInfo.getSqlInput(), dtaInfo.getSqlOutput(), status, size, time);
			}
	}
	
	
	/**
	 * 执行数据库记录操作
	 * @param id 数据映射ID 
	 */
	@Override
	public void execute(String id) {

		// Runs a configured statement: the Sql resource for id supplies the type, the paging flag
		// and the names of the input and output SDOs, which are looked up in the pool of the
		// current tpid.
		CompSDO inSdo = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String tpid = dtaInfo.getTpId(); 
		CompSDO sqlSdo = EPOper.getCompSDO(tpid, "__PLAT_SQL", 0);
		
		Sql sql = (Sql)PoolOperate.getResData(PoolOperate.SQL, id);
		if (!StringTool.isNullOrEmpty(sql.getInParm())) {
			inSdo = EPOper.getCompSDO(tpid, sql.getInParm());
		}
		//执行sql处理 
		int type = sql.getType();
		// -1 means no paging and is what selectList receives when sql.isPage() is false.
		int startIndex = -1;
		int recordNum = -1;
		int size = 0;
		// key is assigned inline in each getValue call below, so it holds the name of the field
		// being read.
		String key  = "";
		
		if (sql.isPage()) {
			// The Integer casts unbox, so a missing or null paging field throws
			// NullPointerException.
			startIndex = (Integer) sqlSdo.getValue(key = "__BEGIN_REC");
			recordNum = (Integer) sqlSdo.getValue(key = "__MAX_REC");
		}
		// Read on every call, so "__ELEM_POS" must hold a non-null Integer even for statements
		// that are not paged.
		int index = (Integer) sqlSdo.getValue(key = "__ELEM_POS");

		//查询多数据
		if (5 == type) {
			// Type 5 fetches many rows; each SDO is stored under the output name at consecutive
			// positions, e.g. three rows go to indices 0, 1 and 2 and the count is 3.
			CompSDO[] list = selectList(id, inSdo, sql.getOutParm(),startIndex, recordNum);
					
			int i = 0;
			for(CompSDO compSdo : list){
				EPOper.put(tpid, sql.getOutParm(), i++, compSdo);
			}
			size = list.length;
		} else {
			//其它类型处理
			size = 0;
			// With no output parameter name, outSdo stays null and execute receives null.
			CompSDO outSdo = null; 
			if (!StringTool.isNullOrEmpty(sql.getOutParm())) {
				outSdo = EPOper.getCompSDO(tpid, sql.getOutParm());
			}
			//记录影响行数 
			size = execute(type, id, inSdo, outSdo);
		}
		// Publishes the row count for later steps, both for the multi-row and the single-operation
		// branch.
		sqlSdo.setValue("__RECORD_REC", size);
	}

	/**
	 * 执行SQL处理 并设置写日志元素
	 *  @param type  SQL语句 执行类型
	 *          type: 1-selectOne; 2-update; 3-insert; 4-delete; 5-selectList; 7-count; 8-execute
	 *  @param str SQL字符串
	 *  @param outSdoName 設置的對象名稱
	 *  
	 *  如果设置了SDO名称,则查询的数据自动放入外部SDO元素 
	 *  @return 返回值=影响行数
	 */
	@Override
	public int executeSql(int type, String str, String outSdoName) {
		
		// Raw SQL is not sent directly; the text becomes the single "sql" parameter of one of
		// three fixed mapped statements.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String tpid = dtaInfo.getTpId(); 	
		CompSDO sqlSdo = EPOper.getCompSDO(tpid, "__PLAT_SQL", 0);
		
		int size = 0;
		Map paramMap = new HashMap();
		paramMap.put("sql", str);
		
		//默认执行
		String id = "sqlUpate";
		
		// Types 1, 5 and 7 go to "sqlQuery", 8 goes to "execute", and every other type, including
		// 2, 3 and 4, keeps the default id "sqlUpate".
		if (5 == type ||
			1 == type||
			7 == type) {
			id = "sqlQuery";

		}else if(8 == type){
			id = "execute";
		}

		// No input SDO exists on this path, so null is logged as its name and the raw type code is
		// recorded.
		DBLog dbLog = new DBLog(dataSourceName, id, 
				type, null, outSdoName);
		dtaInfo.setSqlStr("");
        dtaInfo.setSqlInput("");
        dtaInfo.setSqlOutput("");
        dtaInfo.setSqlUpdateCount(0);
        Long time = System.currentTimeMillis();
        
        boolean status = false;
        // The count from type 7 is kept in num because size is set to 1 for the "__RECORD_REC"
        // write; only the return value is replaced by the count.
        Long num = 0L;

		try {
			if (5 == type) {
				//执行查询
				ArrayList list = (ArrayList) getTemplate().selectList(id, paramMap);

				//转化为SDO 数据
				CompSDO[] sdoList = dataAssign.listToSdo(list,outSdoName);

				int i = 0;
				for(CompSDO compSdo : sdoList){
					EPOper.put(tpid, outSdoName, i++, compSdo);
				}
				// The converted rows are written under outSdoName at indices 0 to n-1, and the
				// count comes from the raw list.
				size = list.size();
			} else {
				//其它类型处理
				switch (type) {
				case 3:		// 插入
					size = getTemplate().insert(id, paramMap);
					break;

				case 2:		// 更新
					size = getTemplate().update(id, paramMap);
					break;

				case 4:		// 删除
					size = getTemplate().delete(id, paramMap);
					break;

				case 1:		// 单条查询
					Map valueMap = (Map) getTemplate().selectOne(id, paramMap);

					// With no row, the output element is deleted from the pool, so values from an
					// earlier query do not remain in it.
					if (null == valueMap || valueMap.size() == 0) {
						//没有查询出 数据  
						EPOper.delete(tpid, outSdoName);
						size = 0;
					}else{
						//将查询出的数据放入 指定变量 
						if (!StringTool.isNullOrEmpty(outSdoName)) {
							//获取数据元素信息
							CompSDO outSdo = EPOper.getCompSDO(tpid, outSdoName);
							dataAssign.mapToSdo(outSdo , valueMap);
						}					
						// A found row counts as 1 even when outSdoName is empty and the row is not
						// copied anywhere.
						size = 1;
					}													
					break;
					
				case 7:		// 记录数
					// Expects a single row with a DATASIZE column, as selectSize aliases it. Long,
					// Integer and BigDecimal are converted; any other type leaves num at 0, and a
					// null result map throws NullPointerException.
					Map paramInfoMap = (Map) getTemplate().selectOne(id, paramMap);
					size = 1; 
					Object obj = paramInfoMap.get("DATASIZE");
					
					if (obj instanceof Long || obj instanceof Integer) {
						num = ((Number) obj).longValue();
					}
					if (obj instanceof BigDecimal) {
						num = ((BigDecimal) obj).longValue();
					}
					break;					
					
				case 8:		// 直接执行
					// Type 8 runs through update on the "execute" statement, so DDL and DML both
					// return the driver's update count.
					size = getTemplate().update(id, paramMap);
					break;	
				}
			}
			status = true;
		}catch (Throwable e) {
			throw e;
		}finally{
			time = System.currentTimeMillis() - time;
			dbLog.writeDBLog( dtaInfo.getSqlStr() , dtaInfo.getSqlInput(), dtaInfo.getSqlOutput(), status, size, time);
		}
		
	    // Written only after the statement succeeded; an exception leaves this field unchanged.
	    sqlSdo.setValue("__RECORD_REC", size);
		
	    if(7 == type){
            // For a count query the return value becomes the count, converted through its string
            // form, e.g. num 42 gives 42; a count above Integer.MAX_VALUE makes parseInt throw
            // NumberFormatException.
            size = Integer.parseInt(num.toString());
        }
         
		return size;
	}
	
	
	/**
	 * 数据插入
	 * @param tableName 表名
	 * @param inSdoName 输入 SDO 元素名称 
	 * @return 影响行数
	 */
	@Override
	public int insert(String tableName , String inSdoName){

		DtaInfo dtaInfo = DtaInfo.getInstance();
		// The column list and value list are built in one pass over the items, so each value stays
		// aligned with its column, in the map's iteration order.
		CompSDO inSdo = EPOper.getCompSDO(dtaInfo.getTpId() , inSdoName);
		
		ConcurrentHashMap<String, FieldSDO> items = inSdo.getItemList();
		int size = items.size();
		int num = 0;
		
		Object value = null;
		//INSERT INTO %s(%s) VALUES(%s) ;
		String colNames = "";
		String values = "";
		
		for (String key : items.keySet()) {
			value = inSdo.getValue(key);
			// Null values and nested CompSDO values are skipped, so those columns are left out of
			// the statement rather than set to NULL.
			if (value == null || value instanceof CompSDO) {
				continue;	//数组和对象类型不处理
			}else{
				if (colNames.length() > 0) {
					colNames += ",";
					values += ",";
				}
				//拼接列名称
				colNames += key;
				
				//拼接 值 如果是字符类型加入单引号
				if (value instanceof String) {
					// Strings are quoted and embedded quotes doubled, e.g. O'Neil becomes
					// 'O''Neil'; other values are appended through their string form, e.g. a
					// BigDecimal 12.50 gives 12.50.
					values += "'" + ((String) value).replace("'", "''") + "'";
				}else{
					values += value;
				}
			}
		}
		
		//字符串模式  
		String sql = "INSERT INTO %s ( %s ) VALUES ( %s )" ;
		//拼接字符串
		sql = String.format(sql, tableName , colNames , values);
		//执行插入操作
		size = executeSql(3, sql, null);
		return size;
	}
	
	/**
	 * 根据 SDO 数据生成修改语句
	 * @param tableName 表名
	 * @param updateSdoName 设置的SDO 名称，如果SDO 值不为null,则更新
	 * @return 影响行数
	 */
	@Override
	public int update(String tableName, String updateSdoName){
		// With no condition SDO and no extra condition, the generated UPDATE has no WHERE clause
		// and applies to every row.
		return update(tableName, updateSdoName, null,null);
	};
	
	/**
	 * 根据 SDO 数据生成修改语句
	 * @param tableName 表名
	 * @param updateSdoName 设置的SDO 名称，如果SDO 值不为null,则更新
	 * @param whereSdoName 更新哪里的SDO 
	 * @return 影响行数
	 */
	@Override
	public int update(String tableName, String updateSdoName, String whereSdoName){
		return update(tableName, updateSdoName, whereSdoName, null);
	};
	
	/**
	 * 根据 SDO 数据生成修改语句
	 * @param tableName 表名
	 * @param updateSdoName 设置的SDO 名称，如果SDO 值不为null,则更新
	 * @param whereSdoName 更新哪里的SDO 
	 * @param whereStr 附加条件
	 * @return 影响行数
	 */
	@Override
	public int update(String tableName, String updateSdoName, String whereSdoName, String whereStr){
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// The SET list uses the same skipping and quoting rules as insert: only non-null scalar
		// values become column=value pairs.
		CompSDO inSdo = EPOper.getCompSDO(dtaInfo.getTpId() , updateSdoName);
		
		ConcurrentHashMap<String, FieldSDO> items = inSdo.getItemList();
		int size = items.size();
		int num = 0;
		
		Object value = null;
		
		StringBuffer where = new StringBuffer();
		StringBuffer update = new StringBuffer();
		
		//设置更新的值
		for (String key : items.keySet()) {
			value = inSdo.getValue(key);
			if (value == null || value instanceof CompSDO) {
				continue;	//数组和对象类型不处理
			}else{
				if (update.length() > 0) {
					update.append(",");
				}
				//拼接列名称
				update.append(key).append("=");
				//拼接 值 如果是字符类型加入单引号
				if (value instanceof String) {
					update.append("'").append(((String) value).replace("'", "''")).append("'");
				}else{
					update.append(value);
				}
			}
		}
		
		//如果设置了 whereSdoName 则制定 更新的条件 
		if (!StringTool.isNullOrEmpty(whereSdoName)) {
			// Each non-null scalar condition value becomes key=value, joined with AND, e.g. ID=7
			// and NAME "a" give ID=7 AND NAME='a', in map iteration order.
			CompSDO whereSdo = EPOper.getCompSDO(dtaInfo.getTpId(), whereSdoName);
			items = whereSdo.getItemList();
			size = items.size();
			num = 0;
			for (String key : items.keySet()) {
				value = whereSdo.getValue(key);
				if (value == null || value instanceof CompSDO) {
					continue;	//数组和对象类型不处理
				}else{
					if (where.length() > 0) {
						where.append(" AND ");
					}
					
					//拼接列名称
					where.append(key).append("=");
					//拼接 值 如果是字符类型加入单引号
					if (value instanceof String) {
						where.append("'").append(((String) value).replace("'", "''")).append("'");
					}else{
						where.append(value);
					}
				}
			}
		}
		
		String sql = "";
		//字符串模式  
		
		if(!StringTool.isNullOrEmpty(whereStr)){
			// whereStr is appended verbatim after AND, or becomes the whole condition when the SDO
			// gave none.
			if(where.length()>0){
				where.append(" AND ").append(whereStr);
			} else {
				where.append(whereStr);
			}
		}

		// When there are no conditions from either source, the statement has no WHERE clause and
		// affects every row.
		if(where.length() > 0){
			sql = " UPDATE %s SET %s WHERE %s";
			sql = String.format(sql, tableName , update.toString() ,where.toString());
		} else {
			sql = " UPDATE %s SET %s ";
			sql = String.format(sql, tableName , update.toString());
		}
		//执行更新操作
		size = executeSql(IBaseDos.UPDATE, sql, null);
		return size;
	}
	
	/**
	 * 删除表中的所有数据
	 * @param tableName 表名
	 * @return 影响行数
	 */
	@Override
	public int delete(String tableName){
		// With no conditions the generated statement is DELETE FROM the table with no WHERE
		// clause, removing every row.
		return delete(tableName, null, null);
	}
	
	/**
	 * 根据 SDO 数据生成删除语句
	 * @param tableName 表名
	 * @param whereSdoName 条件SDO 
	 * @return 影响行数
	 */
	@Override
	public int delete(String tableName, String whereSdoName){
		return delete(tableName, whereSdoName, null);
	}
	
	/**
	 * 根据 SDO 数据生成删除语句
	 * @param tableName 表名
	 * @param whereSdoName 条件SDO 
	 * @param whereStr 附加条件
	 * @return 影响行数
	 */
	@Override
	public int delete(String tableName, String whereSdoName, String whereStr){
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		
		int num = 0;
		
		Object value = null;
		
		StringBuffer where = new StringBuffer();
		
		//如果设置了 whereSdoName 则制定 删除的条件 
		if (!StringTool.isNullOrEmpty(whereSdoName)) {
			// Conditions are built as in update: non-null scalar values joined with AND, quoted
			// when they are strings.
			CompSDO whereSdo = EPOper.getCompSDO(dtaInfo.getTpId(), whereSdoName);
			ConcurrentHashMap<String, FieldSDO> items = whereSdo.getItemList();
			int size = items.size();
			num = 0;
			for (String key : items.keySet()) {
				value = whereSdo.getValue(key);
				if (value == null || value instanceof CompSDO) {
					continue;	//数组和对象类型不处理
				}else{
					if (where.length() > 0) {
						where.append(" AND ");
					}
					
					//拼接列名称
					where.append(key).append("=");
					//拼接 值 如果是字符类型加入单引号
					if (value instanceof String) {
						where.append("'").append(((String) value).replace("'", "''")).append("'");
					}else{
						where.append( value);
					}
				}
			}
		}
		
		String sql = "";
		//字符串模式  
		
		if(!StringTool.isNullOrEmpty(whereStr)){
			if(where.length()>0){
				where.append(" AND ").append(whereStr);
			} else {
				where.append(whereStr);
			}
		}

		// Without any condition the DELETE has no WHERE clause.
		if(where.length() > 0){
			sql = " DELETE FROM %s WHERE %s";
			sql = String.format(sql, tableName , where.toString());
		} else {
			sql = " DELETE FROM %s  ";
			sql = String.format(sql, tableName);
		}
		//执行删除操作
		return executeSql(4, sql, null);
	}
	
	/**
	 * 根据 whereSdoName 数据生成查询语句
	 * @param tableName 表名
	 * @param outSdoName SDO 输出
	 * @return 影响行数
	 */
	@Override
	public int selectOne(String tableName,String outSdoName){
		return selectOne(tableName, outSdoName,null, null);
	}
	
	/**
	 * 根据 whereSdoName 数据生成查询语句
	 * @param tableName 表名
	 * @param outSdoName SDO 输出
	 * @param whereSdoName 条件SDO 
	 * @return 影响行数
	 */
	@Override
	public int selectOne(String tableName,String outSdoName,String whereSdoName){
		return selectOne(tableName, outSdoName,whereSdoName,null);
	}
	
	/**
	 * 根据 whereSdoName 数据生成查询语句 
	 * @param tableName 表名
	 * @param whereSdoName 条件SDO 
	 * @param outSdoName SDO 输出
	 * @param whereStr 附加条件 
	 * @return 影响行数
	 */
	@Override
	public int selectOne(String tableName,String outSdoName,String whereSdoName, String whereStr){
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		
		int num = 0;
		Object value = null;
		
		StringBuffer where = new StringBuffer();
		StringBuffer colNames = new StringBuffer();

		// The output SDO both names the columns and receives the row, so it must already exist in
		// the pool before the query.
		CompSDO inSdo = EPOper.getCompSDO(dtaInfo.getTpId(), outSdoName);

		// Columns come from the element's declared name list, every declared field, not only the
		// ones holding values.
		ArrayList<String> nameList = inSdo.getDataElement().getNameList();
		int size = nameList.size();
		//拼接列名称
		for (String key : nameList) {
			value = inSdo.getValue(key);
			if (colNames.length() > 0) {
				colNames.append(",");
			}
			colNames.append(key);
		}

		//如果设置了 whereSdoName 则制定 查询的条件 
		if (!StringTool.isNullOrEmpty(whereSdoName)) {
			CompSDO whereSdo = EPOper.getCompSDO(dtaInfo.getTpId(), whereSdoName);
			ConcurrentHashMap<String, FieldSDO> items = whereSdo.getItemList();
			size = items.size();
			num = 0;
			for (String key : items.keySet()) {
				value = whereSdo.getValue(key);
				if (value == null || value instanceof CompSDO) {
					continue;	//数组和对象类型不处理
				}else{
					if (where.length() > 0) {
						where.append(" AND ");
					}
					
					//拼接列名称
					where.append(key).append("=");
					//拼接 值 如果是字符类型加入单引号
					if (value instanceof String) {
						where.append("'").append(((String) value).replace("'", "''")).append("'");
					}else{
						where.append(value);
					}
				}
			}
		}
		
		String sql = "";
		//字符串模式  
		
		if(!StringTool.isNullOrEmpty(whereStr)){
			if(where.length()>0){
				where.append(" AND ").append(whereStr);
			} else {
				where.append(whereStr);
			}
		}

		if(where.length() > 0){
			sql = " SELECT %s FROM %s WHERE %s";
			sql = String.format(sql,colNames.toString(), tableName , where.toString());
		} else {
			sql = " SELECT %s FROM %s ";
			sql = String.format(sql,colNames.toString(), tableName);
		}
		//执行查询操作
		size = executeSql(1, sql, outSdoName);
		return size;
	}
	
	/**
	 * 查询表的记录数 
	 * @param tableName 表名
	 * @return 记录数
	 */
	@Override
	public int selectSize(String tableName){
		return selectSize(tableName, null, null);
	}
	
	/**
	 * 根据 whereSdoName 条件查询记录数 
	 * @param tableName 表名
	 * @param whereSdoName 条件SDO 
	 * @return 记录数
	 */
	@Override
	public int selectSize(String tableName, String whereSdoName){
		return selectSize(tableName, whereSdoName, null);
	}
	
	/**
	 * 根据 whereSdoName 条件查询记录数 
	 * @param tableName 表名
	 * @param whereSdoName 条件SDO 
	 * @param whereStr 附加条件 
	 * @return 记录数
	 */
	@Override
	public int selectSize(String tableName, String whereSdoName, String whereStr){
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		
		int num = 0;
		Object value = null;
		
		StringBuffer where = new StringBuffer();

		int size = 0;

		//如果设置了 whereSdoName 则制定 查询的条件 
		if (!StringTool.isNullOrEmpty(whereSdoName)) {
			CompSDO whereSdo = EPOper.getCompSDO(dtaInfo.getTpId(), whereSdoName);
			ConcurrentHashMap<String, FieldSDO> items = whereSdo.getItemList();
			size = items.size();
			for (String key : items.keySet()) {
				value = whereSdo.getValue(key);
				if (value == null || value instanceof CompSDO) {
					continue;	//数组和对象类型不处理
				}else{
					if (where.length() > 0) {
						where.append(" AND ");
					}
					
					//拼接列名称
					where.append(key).append("=");
					//拼接 值 如果是字符类型加入单引号
					if (value instanceof String) {
						where.append("'").append(((String) value).replace("'", "''")).append("'");
					}else{
						where.append(value );
					}
				}
			}
		}
		
		String sql = "";
		//字符串模式  
		
		if(!StringTool.isNullOrEmpty(whereStr)){
			if(where.length()>0){
				where.append(" AND ").append(whereStr);
			} else {
				where.append(whereStr);
			}
		}

		if(where.length() > 0){
			// The count is aliased DATASIZE because executeSql type 7 reads exactly that key from
			// the result row.
			sql = " SELECT count(*) as DATASIZE FROM %s WHERE %s";
			sql = String.format(sql,tableName , where.toString());
		} else {
			sql = " SELECT count(*) as DATASIZE FROM %s ";
			sql = String.format(sql, tableName);
		}
		//执行查询操作
		
		size = executeSql(7, sql, null);
		// The value returned is the record count from executeSql, while "__RECORD_REC" receives 1.
		return size;
	}
	
	/**
	 * 根据 whereSdoName 数据生成查询语句 
	 * @param tableName 表名
	 * @param outSdoName SDO 输出
	 * @return 影响行数
	 */
	@Override
	public int selectList(String tableName,String outSdoName){
		return selectList(tableName, outSdoName, null, null);
	}
	
	/**
	 * 根据 whereSdoName 数据生成查询语句 
	 * @param tableName 表名
	 * @param outSdoName SDO 输出
	 * @param whereSdoName 条件SDO 
	 * @return 影响行数
	 */
	@Override
	public int selectList(String tableName,String outSdoName, String whereSdoName){
		return selectList(tableName, outSdoName, whereSdoName, null);
	}
	
	/**
	 * 根据 whereSdoName 数据生成查询语句 
	 * @param tableName 表名
	 * @param outSdoName SDO 输出
	 * @param whereSdoName 条件SDO 
	 * @param whereStr 附加条件 
	 * @return 影响行数
	 */
	@Override
	public int selectList(String tableName,String outSdoName, String whereSdoName, String whereStr){
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		
		int num = 0;
		Object value = null;
		
		StringBuffer where = new StringBuffer();
		StringBuffer colNames = new StringBuffer();

		CompSDO inSdo = EPOper.getCompSDO(dtaInfo.getTpId() , outSdoName);

		// Columns come from the output element's declared names; executeSql type 5 then writes
		// each row under outSdoName at indices 0 to n-1.
		ArrayList<String> nameList = inSdo.getDataElement().getNameList();
		int size = nameList.size();
		//拼接列名称
		for (String key : nameList) {
			if (colNames.length() > 0) {
				colNames.append(",");
			}
			colNames.append(key);
		}

		//如果设置了 whereSdoName 则制定 查询的条件 
		if (!StringTool.isNullOrEmpty(whereSdoName)) {
			CompSDO whereSdo = EPOper.getCompSDO(dtaInfo.getTpId() , whereSdoName);
			ConcurrentHashMap<String, FieldSDO> items = whereSdo.getItemList();
			size = items.size();
			num = 0;
			for (String key : items.keySet()) {
				value = whereSdo.getValue(key);
				if (value == null || value instanceof CompSDO) {
					continue;	//数组和对象类型不处理
				}else{
					if (where.length() > 0) {
						where.append(" AND ");
					}
					
					//拼接列名称
					where.append(key).append("=");
					//拼接 值 如果是字符类型加入单引号
					if (value instanceof String) {
						where.append("'").append(((String) value).replace("'", "''")).append("'");
					}else{
						where.append(value);
					}
				}
			}
		}
		
		String sql = "";
		//字符串模式  
		
		if(!StringTool.isNullOrEmpty(whereStr)){
			if(where.length()>0){
				where.append(" AND ").append(whereStr);
			} else {
				where.append(whereStr);
			}
		}

		if(where.length() > 0){
			sql = " SELECT %s FROM %s WHERE %s";
			sql = String.format(sql,colNames.toString(), tableName , where.toString());
		} else {
			sql = " SELECT %s FROM %s ";
			sql = String.format(sql,colNames.toString(), tableName);
		}
		//执行查询操作
		size = executeSql(5, sql, outSdoName);
		// Returns the number of rows read, the same value stored in "__RECORD_REC".
		return size;
	}
	

	/**
	 * 直接执行数据库语句 可以执行ddl ,DML操作
	 * @param sql 字符串 
	 * @return 影响行数
	 */
	@Override
	public int create(String sql){
		
		// Type 8 routes the text through the "execute" mapped statement as an update, so any
		// statement the database accepts runs and its update count is returned.
		return executeSql(8, sql, null);
	}
}
