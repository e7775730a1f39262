/*
 * Runs SQL over JDBC. Parameters are bound from the current transaction's data objects (CompSDO)
 * or from a plain map, and query results are written back into data objects, cached, or returned
 * as a list. getInstance picks the connection: the one bound to the active Spring transaction, an
 * instance already cached in DtaInfo under the data-source name, or a new one from the named
 * DataSource bean. The public entry points rewrite the SQL per database where needed and split it
 * with SQLTool.operBatchSql into JDBC text and parameter descriptors. They then call one of the
 * execute variants, which bind by type name and run the statement as a query or an update. Queries
 * that are not written back leave their ResultSet and statement in DtaInfo's result-set map under
 * the current sqlName, and close(String) must be called later to release them.
 */
package com.seltaza.starring.jdbc;

import com.seltaza.starring.data.route.IDataSourceRoute;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.DBLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.ConnectionHolder;
import org.springframework.transaction.support.DefaultTransactionStatus;

/**
 * JDBC 操作
 */
public class JDBCExecuter{
	/**
	 * Every statement is prepared on this connection. It may be the connection of a running Spring
	 * transaction, and close() closes it whatever its source.
	 */
	private Connection conn;
	private DataSource ds;
	/**
	 * Key under which execute caches an unconsumed query result in DtaInfo's result-set map. Only
	 * jdbcExecute and the jdbcExecuteBySQL overloads assign it; other entry points reuse whatever
	 * value an earlier call on this instance left.
	 */
	private String sqlName;
	/**
	 * Latest output of SQLTool.operBatchSql, read under "sql" (JDBC text with placeholders) and
	 * "data" (list of [name, type, direction] arrays). Each entry point overwrites it before
	 * executing.
	 */
	private Map<String,Object> structMap;//sql 结构返回对象
	private String dataSourceName;//当前使用的数据源名称
	/**
	 * 连接池构造
	 * @param conn
	 */
	public JDBCExecuter(Connection conn){
		// dataSourceName stays null unless getInstance assigns it, and in that case DBLog is
		// created with a null name.
		this.conn = conn;
	}
	
	/**
	 * 根据DataSource名称获取数据源
	 * <"库名称","JDBCExecuter">
	 */
	public static JDBCExecuter getInstance(String dataSourceName){
		// The instance is looked up and cached per DtaInfo, so calls made inside one DtaInfo
		// context with the same name share one connection.
		DtaInfo dtaInfo	= DtaInfo.getInstance();
		JDBCExecuter jdbcInst	= null;
		try	{
			//1.如果是处于事务中，直接取事务中数据源
			if(null!=dtaInfo.getSpringStatus()){
				// The connection holder is fetched from the transaction object by reflection,
				// through its getConnectionHolder method, so statements run on the connection of
				// the running transaction and commit or roll back with it. This wrapper is not put
				// into the instance map, so each call inside a transaction builds a new wrapper
				// around the same connection.
				DefaultTransactionStatus status = (DefaultTransactionStatus) DtaInfo.getInstance().getSpringStatus();
				Object txObject = status.getTransaction(); 
				ConnectionHolder conHolder	= (ConnectionHolder)txObject.getClass().getMethod("getConnectionHolder").invoke(txObject);
				Connection connection	= conHolder.getConnection();
				jdbcInst	= new JDBCExecuter(connection);
				jdbcInst.dataSourceName	= dataSourceName;
				TrcLog.log("JDBCExecuter.log","取Spring数据源["+dataSourceName+"]",new Object[0]);
				return jdbcInst;
			}

			//2.先从JDBC列表中查找
			if(null!=dtaInfo.getJdbcInstMap()){
				// A hit returns the earlier wrapper with its existing connection and its leftover
				// sqlName and structMap.
				jdbcInst	= (JDBCExecuter)dtaInfo.getJdbcInstMap().get(dataSourceName);
			}
			if(null!=jdbcInst){
				TrcLog.log("JDBCExecuter.log","复用JDBC数据源["+dataSourceName+"]",new Object[0]);
				return jdbcInst;
			}
			//3.新建JDBC数据源
			DataSource ds	= (DataSource)SpringUtil.getBean(dataSourceName);
			Connection connection	= ds.getConnection();
			jdbcInst	= new JDBCExecuter(connection);
			jdbcInst.dataSourceName	= dataSourceName;
			TrcLog.log("JDBCExecuter.log","新建JDBC数据源["+dataSourceName+"]",new Object[0]);
			// Registering the new wrapper lets the next call with the same name return it from the
			// lookup step instead of opening another connection.
			dtaInfo.getJdbcInstMap().put(dataSourceName,jdbcInst);
			return jdbcInst;
		}catch(Exception e){
			// Any failure here, such as a missing bean, a failed reflective call or getConnection
			// throwing, surfaces as BaseException 15510 carrying the original message.
			throw new BaseException("15510", new Object[]{"取JDBC连接异常："+e.getMessage()});
		}
	}
	public static JDBCExecuter getInstance(){
		// The name comes from the "dsRoute" bean through calcDataSourceName, which lets routing
		// pick a database per request.
		return getInstance(calcDataSourceName());
	}

	/**
	 * Closing does not remove this wrapper from DtaInfo's instance map, so a later getInstance
	 * with the same name returns it with its closed connection.
	 */
	public void close(){
		try{
			if(null!=conn){
				conn.close();
			}
		}catch(Exception e){
			throw new BaseException("15510", new Object[]{"关闭JDBC连接异常："+e.getMessage()});
		}
	}
	/**
	 * sql ID 执行
	 * @param sqlName
	 * @return
	 */
	public int jdbcExecute(String sqlName) {
		//取 sql 定义
		Sql sql = (Sql)PoolOperate.getResData(PoolOperate.SQL, sqlName);
		//针对分页类型的SQL语句, 需要根据数据库的不同要进行处理
		if((5 == sql.getType() || 1 == sql.getType()) && sql.isPage()){
			try {
				String driverName = this.conn.getMetaData().getDriverName().toUpperCase();
				if(driverName.contains("ORACLE")){
					sqlName = sqlName + "Oracle";
				}else if(driverName.contains("DB2") || driverName.contains("IBM DATA SERVER DRIVER FOR JDBC AND SQLJ")){
					sqlName = sqlName + "DB2";
				}else if(driverName.contains("MYSQL")){
					sqlName = sqlName + "MySql";
				}else if(driverName.contains("INFORMIX")){
					sqlName = sqlName + "Informix";
				}else if(driverName.contains("SQLSERVERE") || driverName.contains("SQL SERVER")){
					sqlName = sqlName + "SQLServer";
				}else{
					// An unrecognised driver name stops the call before any statement is prepared.
					throw new BaseException("10000", new Object[]{"数据库操作，取数据源类型异常,驱动类型不存在!["+driverName+"]"});
				}
				//更新SQL对象
				sql = (Sql)PoolOperate.getResData(PoolOperate.SQL, sqlName);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new BaseException("10000", new Object[]{"数据库操作，取数据源类型异常"});
			}
		}
		String inSdoName = sql.getInParm();
		String outSdoName = sql.getOutParm();
		// The name is stored after any driver suffix is added, so a cached result set is keyed by,
		// for example, "qryAcctMySql", and that same suffixed name must be passed to
		// close(String).
		this.sqlName = sqlName;
		int sqlType 	= sql.getType();
		structMap = SQLTool.operBatchSql(sql.getSqlExpr());
		String jdbcSql 	= structMap.get("sql")+"";// JDBC操作SQL
		ArrayList<String[]> itemList = (ArrayList)structMap.get("data");// IBatis映射数据[colname,jdbctype];
		String tpid = DtaInfo.getInstance().getTpId();
		// A missing or empty input object list is rejected here, before a statement is prepared.
		// execute fetches the same list again by name.
		List<CompSDO> inSdoList = EPOper.getCompArray(tpid, inSdoName);
		if(inSdoList == null || inSdoList.size() == 0){
			throw new BaseException("10000", new Object[]{"数据库操作，输入数据对象["+inSdoName+"]为空"});
		}
		// toSDO is false, so query results are not copied into the output object. The ResultSet
		// stays open in the cache under sqlName for later reading.
		return execute(jdbcSql,  itemList,sqlType, false, inSdoName,outSdoName);
	}
	
	/**
	 * 按名称及SQL语句执行，SQL中为关联类型及IBATIS的替换变量
	 * @param sqlName 名称
	 * @param sqlStr 语句
	 * @param type 语句类型
	 * @param inElementName 输入对象名
	 * @param outElementName 输出对象名
	 * @param toSDO 是否回填输出对象
	 * @return返回条数
	 */
	public int jdbcExecuteBySQL(String sqlName, String sqlStr,int type,String inElementName, String outElementName, boolean toSDO){
		// Type 9 is the paged query. The upper-cased driver name picks a dbType label, and
		// SQLTool.operOnPageByDataBase rewrites the statement for that database before it is
		// parsed.
		if(9 == type) {
			//根据不同的数据库操作的SQL语句有所不同
			String dbType = "";
			try {
				String driverName = this.conn.getMetaData().getDriverName().toUpperCase();
				if(driverName.contains("ORACLE")){
					dbType = "Oracle";
				}else if(driverName.contains("DB2") || driverName.contains("IBM DATA SERVER DRIVER FOR JDBC AND SQLJ")){
					dbType = "DB2";
				}else if(driverName.contains("MYSQL")){
					dbType = "MySql";
				}else if(driverName.contains("INFORMIX")){
					dbType = "Informix";
				}else if(driverName.contains("SQLSERVERE") || driverName.contains("SQL SERVER")){
					dbType = "SQLServer";
				}else{
					throw new BaseException("10000", new Object[]{"数据库操作，取数据源类型异常,驱动类型不存在!["+driverName+"]"});
				}
			} catch (SQLException e) {
				e.printStackTrace();
				throw new BaseException("10000", new Object[]{"数据库操作，取数据源类型异常"});
			}
			sqlStr = SQLTool.operOnPageByDataBase(sqlStr, dbType);
		}
		// Setting sqlName here decides the cache key if this query is run with toSDO false.
		this.sqlName = sqlName;
		structMap = SQLTool.operBatchSql(sqlStr);
		String jdbcSql 	= structMap.get("sql")+"";// JDBC操作SQL
		ArrayList<String[]> itemList = (ArrayList)structMap.get("data");// IBatis映射数据[colname,jdbctype];
		// Parameters bind from the first element of the list named inElementName. WHERE-marked
		// items bind from outElementName instead.
		return execute(jdbcSql,  itemList,type,toSDO,inElementName,outElementName);
	}
	
	/**
	 * 按名称及SQL语句执行，SQL中为关联类型及IBATIS的替换变量
	 * @param sqlName 名称
	 * @param sqlStr 语句
	 * @param type 语句类型
	 * @param whereMap 参数
	 * @param outElementName 输出对象名
	 * @param toSDO 是否回填输出对象
	 * @return返回条数
	 */
	public int jdbcExecuteBySQL(String sqlName, String sqlStr,int type,Map<String,Object> whereMap, String outElementName, boolean toSDO){
		// Same paging rewrite and flow as the data-object overload, but parameters come from
		// whereMap through the map-based execute.
		if(9 == type) {
			//根据不同的数据库操作的SQL语句有所不同
			String dbType = "";
			try {
				String driverName = this.conn.getMetaData().getDriverName().toUpperCase();
				if(driverName.contains("ORACLE")){
					dbType = "Oracle";
				}else if(driverName.contains("DB2") || driverName.contains("IBM DATA SERVER DRIVER FOR JDBC AND SQLJ")){
					dbType = "DB2";
				}else if(driverName.contains("MYSQL")){
					dbType = "MySql";
				}else if(driverName.contains("INFORMIX")){
					dbType = "Informix";
				}else if(driverName.contains("SQLSERVERE") || driverName.contains("SQL SERVER")){
					dbType = "SQLServer";
				}else{
					throw new BaseException("10000", new Object[]{"数据库操作，取数据源类型异常,驱动类型不存在!["+driverName+"]"});
				}
			} catch (SQLException e) {
				e.printStackTrace();
				throw new BaseException("10000", new Object[]{"数据库操作，取数据源类型异常"});
			}
			sqlStr = SQLTool.operOnPageByDataBase(sqlStr, dbType);
		}
		this.sqlName = sqlName;
		structMap = SQLTool.operBatchSql(sqlStr);
		String jdbcSql 	= structMap.get("sql")+"";// JDBC操作SQL
		ArrayList<String[]> itemList = (ArrayList)structMap.get("data");// IBatis映射数据[colname,jdbctype];
		return execute(jdbcSql,  itemList,type,toSDO,whereMap,outElementName);
	}
	
	/**
	 * 根据sql执行，返回对象
	 * @param sqlStr 语句
	 * @param type 语句类型
	 * @param whereMap 参数
	 * @return结果
	 */
	public List<Object> jdbcExecuteByMap(String sqlStr, int type, Map<String, Object> whereMap){
		// This entry point does not touch sqlName, and nothing is cached. The map-based
		// executeByMap copies all rows into the returned list and closes the statement.
		if(9 == type) {
			//根据不同的数据库操作的SQL语句有所不同
			String dbType = "";
			try {
				String driverName = this.conn.getMetaData().getDriverName().toUpperCase();
				if(driverName.contains("ORACLE")){
					dbType = "Oracle";
				}else if(driverName.contains("DB2") || driverName.contains("IBM DATA SERVER DRIVER FOR JDBC AND SQLJ")){
					dbType = "DB2";
				}else if(driverName.contains("MYSQL")){
					dbType = "MySql";
				}else if(driverName.contains("INFORMIX")){
					dbType = "Informix";
				}else if(driverName.contains("SQLSERVERE") || driverName.contains("SQL SERVER")){
					dbType = "SQLServer";
				}else{
					throw new BaseException("10000", new Object[]{"数据库操作，取数据源类型异常,驱动类型不存在!["+driverName+"]"});
				}
			} catch (SQLException e) {
				e.printStackTrace();
				throw new BaseException("10000", new Object[]{"数据库操作，取数据源类型异常"});
			}
			sqlStr = SQLTool.operOnPageByDataBase(sqlStr, dbType);
		}
		structMap = SQLTool.operBatchSql(sqlStr);
		String jdbcSql 	= structMap.get("sql")+"";// JDBC操作SQL
		ArrayList<String[]> itemList = (ArrayList)structMap.get("data");// IBatis映射数据[colname,jdbctype];
		return executeByMap(jdbcSql,  itemList,type,whereMap);
	}
	
	/**
	 * sql 分页查询，仅适合于查询输出 SDO 定义为列表测试
	 * @param sqlStr 语句
	 * @param inElementName 输入对象名
	 * @param outElementName 输出对象名
	 * @param startIndex 起始位置
	 * @param endIndex 结束位置
	 * @return 返回条数
	 */
	public int selectListOnPage(String sqlStr, String inElementName,  String outElementName,  int startIndex, int endIndex){
		//根据不同的数据库操作的SQL语句有所不同
		String dbType = "";
		// Unlike the other entry points, the driver type is resolved even when no paging is
		// requested, so an unknown driver fails here even for -1 bounds.
		try {
			String driverName = this.conn.getMetaData().getDriverName().toUpperCase();
			if(driverName.contains("ORACLE")){
				dbType = "Oracle";
			}else if(driverName.contains("DB2") || driverName.contains("IBM DATA SERVER DRIVER FOR JDBC AND SQLJ")){
				dbType = "DB2";
			}else if(driverName.contains("MYSQL")){
				dbType = "MySql";
			}else if(driverName.contains("INFORMIX")){
				dbType = "Informix";
			}else if(driverName.contains("SQLSERVERE") || driverName.contains("SQL SERVER")){
				dbType = "SQLServer";
			}else{
				throw new BaseException("10000", new Object[]{"数据库操作，取数据源类型异常,驱动类型不存在!["+driverName+"]"});
			}
		} catch (SQLException e) {
			e.printStackTrace();
			throw new BaseException("10000", new Object[]{"数据库操作，取数据源类型异常"});
		}
		String inSdoName = inElementName;
		String outSdoName = outElementName;
		// The paging rewrite is applied only when both bounds differ from -1.
		if(startIndex != -1 && endIndex != -1) {
			//按数据库类型转换为分页语句
			sqlStr = SQLTool.operOnPageByDataBase(sqlStr, dbType);
		}
		//设置分页起止位置
		CompSDO sqlSdo = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), "__PLAT_SQL", 0);
		// The bounds are written into the platform SQL object at index 0 before the SQL is parsed,
		// and they are written even when they are -1.
		sqlSdo.setValue("__BEGIN_REC", startIndex);
		sqlSdo.setValue("__MAX_REC", endIndex);
		structMap 		= SQLTool.operBatchSql(sqlStr);
		String jdbcSql 	= structMap.get("sql")+"";// JDBC操作SQL
		ArrayList<String[]> itemList = (ArrayList)structMap.get("data");// IBatis映射数据[colname,jdbctype];
		// The statement runs as type 9 with toSDO true, so rows are written into the output object
		// list and the statement is closed afterwards.
		return execute(jdbcSql,  itemList,9,  true,inSdoName,outSdoName);
	}
	
	/**
	 * Shorthand used by insert, update and delete. It fixes toSDO to false.
	 */
	private int execute(String jdbcSql, ArrayList<String[]> itemList,int sqlType,String inSdoName,String outSdoName) {
		return execute(jdbcSql,itemList,  sqlType, false, inSdoName,outSdoName);
	}
	
	/**
	 * 数据库操作通用执行
	 * @param sql
	 * @param itemList
	 * @param outSdoName
	 * @return
	 */
	private int execute(String sql,ArrayList<String[]> itemList,int sqlType,boolean toSDO,String inSdoName,String outSdoName){
		//获取所需其他参数
		DtaInfo dtaInfo	= DtaInfo.getInstance();
		String tpid		= dtaInfo.getTpId();
		// Only the first element of the named list is used as the binding source. An absent or
		// empty list leaves sdo null, which fails at the first parameter but is harmless for SQL
		// without placeholders.
		List<CompSDO> inSdoList = EPOper.getCompArray(tpid, inSdoName);
		// Null object names become empty strings for the log record.
		DBLog dbLog 	= new DBLog(dataSourceName,"CUSTOM",sqlType,(inSdoName==null?"":inSdoName),(outSdoName==null?"":outSdoName));
		CompSDO sdo		= null;
		if(null != inSdoList && inSdoList.size() != 0){
			sdo  = inSdoList.get(0);
		}
		long starttime = System.currentTimeMillis(); // 开始时间
		PreparedStatement prest = null;// SQL执行对象
		int count	= 0;//动作记录
		String inPut ="";//输入值
		String outPut = "";//输出值
		boolean status = true; // 执行状态，默认为成功
		ResultSet rs	= null;
		try {
			//执行SQL
			prest = this.conn.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			// JDBC parameter positions start at 1 and advance only after a successful bind.
			int i = 1;
			//参数赋值
			for(String[] str : itemList){
				//处理where的部分数据对象
				if(str[2].equalsIgnoreCase("WHERE")){
					List<CompSDO> whereSdoList = EPOper.getCompArray(tpid, outSdoName);
					CompSDO wheresdo  = whereSdoList.get(0);
					if(null == wheresdo){
						throw new BaseException("10000", new Object[]{"数据对象["+wheresdo+"]下标:"+0+"为空!"});
					}
					sdo  = wheresdo;
				}
				
				try{
					if(null == sdo){
						throw new BaseException("10000", new Object[]{"数据库操作时，数据对象不能为空"});
					}
					//设定值
					if(str[1].equalsIgnoreCase("VARCHAR") || str[1].equalsIgnoreCase("LONGVARCHAR") || str[1].equalsIgnoreCase("STRING")){
						if(sdo.getValue(str[0])==null){
							prest.setString(i, null);
						}else{
							prest.setString(i, (String)sdo.getValue(str[0]));
						}
					}else if(str[1].equalsIgnoreCase("CHAR")){
						//对CHAR类型，按数据字典最大长度用空格补齐
						if(sdo.getValue(str[0])==null){//处理为空的情况
							prest.setString(i, null);
						}else{
							//获取数据字典类型
							String dictName	= sdo.getDataElement().getDataElemItem(str[0]).getTypeName();
							DataDict dd = (DataDict)PoolOperate.getResData(PoolOperate.DATADICT, dictName);
							int maxLen	= dd.getMaxLen();
							String value = (String)sdo.getValue(str[0]);
							int valueLength		= value.getBytes().length;
							for(int j=0;j<maxLen-valueLength;j++){
								value += " ";
							}
							prest.setString(i, value);
						}
					}else if(str[1].equalsIgnoreCase("INTEGER") || str[1].equalsIgnoreCase("INT")){
						// Numeric types use unboxing casts. A null value or a value of another
						// class throws here, and the catch below reports it as a conversion error
						// showing the value.
						prest.setInt(i, (Integer)sdo.getValue(str[0]));
					}else if(str[1].equalsIgnoreCase("DOUBLE")){
						prest.setDouble(i,(Double)sdo.getValue(str[0]));
					}else if(str[1].equalsIgnoreCase("FLOAT")){
						prest.setFloat(i,(Float)sdo.getValue(str[0]));
					}else if(str[1].equalsIgnoreCase("LONG")){
						prest.setLong(i,(Long)sdo.getValue(str[0]));
					}else if(str[1].equalsIgnoreCase("DECIMAL") || str[1].equalsIgnoreCase("NUMERIC")){
						// DECIMAL and NUMERIC go through the value's string form. A null value
						// becomes the text "null", which BigDecimal rejects.
						prest.setBigDecimal(i, new BigDecimal(sdo.getValue(str[0])+""));
					}else if(str[1].equalsIgnoreCase("DATE")){
						// The value's string form must be something the java.util.Date(String)
						// constructor can parse. Its millisecond time is then wrapped as a
						// java.sql.Date.
						prest.setDate(i,new Date((new java.util.Date(sdo.getValue(str[0])+"")).getTime()));
					}else if(str[1].equalsIgnoreCase("BINARY")){
						prest.setBytes(i, (byte[])sdo.getValue(str[0]));
					}else if(str[1].equalsIgnoreCase("SHORT")){
						prest.setShort(i, (Short)sdo.getValue(str[0]));
					}else {
						throw new BaseException("10000", new Object[]{"Ibatis数据类型["+str[1]+"映射关系未定义"});
					}
					//打印日志
					if(dbLog.isPrintLog()){
						if(null==sdo.getValue(str[0])){
							inPut += "null("+str[1]+"), ";
						}else{
							inPut += sdo.getValue(str[0])+"("+str[1]+"), ";
						}
					}
					i++;//增加下标
				}catch(Exception e){
					// Every binding failure becomes a BaseException 10000 naming the column, the
					// type, the input object name and the value. Only the null-column and
					// null-object cases keep the original message.
					String value = "null";
					//数据对象项
					if(null == str[0]){
						throw new BaseException("10000", new Object[]{"Ibatis数据项解析列名为空"+e.getMessage()});
					}
					//数据对象
					if(null == sdo){
						throw new BaseException("10000", new Object[]{"数据对象["+inSdoName+"]为空！"+e.getMessage()});
					}else if(null != sdo.getValue(str[0])){
						value = ""+sdo.getValue(str[0]);
					}
					throw new BaseException("10000", new Object[]{"Ibatis数据项["+str[0]+"]转换错误类型["+str[1]+"],数据对象["+inSdoName+"],值为:"+value});
				}
			}
			
			//增删改及call处理
			if(1 == sqlType
					|| 5 == sqlType
					|| 9 == sqlType){
				//查询处理
				rs	=	prest.executeQuery();//执行 SQL 语句
				// Types 1, 5 and 9 are queries. The row count is the number of the last row: 3
				// rows give last() then getRow() = 3, and an empty result gives 0. The cursor is
				// then reset before the first row.
				rs.last();
				count	= rs.getRow();
				rs.beforeFirst();//把游标移动到行首
				//判断是否需要回填SDO
				if(toSDO){
					// After beforeFirst() getRow() returns 0, so the output object list is deleted
					// before every fill. Rows from an earlier call cannot remain.
					if(0 == rs.getRow()){
						EPOper.delete(tpid, outSdoName);
					}
					//逐行回填SDO
					while(rs.next()){
						// A fresh output object is built from its definition for each row.
						CompSDO outSdo = CompSDO.getCompSDO(outSdoName);
						ResultSetMetaData rsmd =  rs.getMetaData();
						String columnName = "";
						for(int index = 1 ; index <= rsmd.getColumnCount();index++){
							try{
								columnName	= rsmd.getColumnName(index);
								// Columns are matched to items by metadata column name. A failing
								// column is printed and skipped, and error 10132 on column "RN" is
								// not printed.
								outSdo.setItemValue(columnName,rs.getObject(index));
							}catch(Exception e){
								//对RN数据项报的10132错误不进行打印
								if(e instanceof BaseException) {
									if(!((BaseException)e).getErrorCode().equals("10132") ||
											!columnName.equals("RN")) {
										e.printStackTrace(BaseLog.getExpOut());
									}
								}else {
									e.printStackTrace(BaseLog.getExpOut());
								}
							}
							//打印日志
							if(dbLog.isPrintLog()){
								// The logged output includes every column, including those that
								// could not be set.
								outPut += rs.getObject(index)+", ";
							}
						}
						//打印日志
						if(dbLog.isPrintLog() && outPut.length() >= 2){
							// The trailing ", " of the row is dropped and a CRLF is added, giving
							// one log line per row.
							outPut = outPut.substring(0,(outPut.length()-2));
							outPut += "\r\n";
						}
						// The 1-based row number maps to a 0-based list index, so row 1 is stored
						// at index 0.
						EPOper.put(tpid, outSdoName, rs.getRow()-1, outSdo);
					}
				}else{
					// 非SDO填充，输出由后续方法完成,这里需要将数据缓存起来
					Object[] obj = new Object[3];
					obj[0] = rs;//用来第二次输出结构显示
					obj[1] = prest;//后续关闭负责使用
					obj[2] = outSdoName;
					if(!StringTool.isNullOrEmpty(this.sqlName)){
						dtaInfo.getJdbcResultSetMap().put(this.sqlName, obj);
					}
				}
			}else if(3 == sqlType
					|| 2 == sqlType
					|| 4 == sqlType
					|| 6 == sqlType){
				// Types 2, 3, 4 and 6 run as updates, and the count is the driver's affected-row
				// count.
				count	= prest.executeUpdate();
			}else{
				// Thrown inside the try, so the caller receives it rewrapped as 15510.
				throw new BaseException("15510",new Object[]{"暂不支持SQL类型["+sqlType+"]"});
			}
			//更新记录数据项，该项由自动生成
			CompSDO sqlSdo = EPOper.getCompSDO(tpid, "__PLAT_SQL", 0);
			sqlSdo.setValue("__RECORD_REC", count);
			
            String sqlTypeName = Sql.TYPE_NAME_MAP.get(sqlType);
            TransLog.getInstance().info("JDBC执行"+sqlTypeName+" ["+sql+"] 数据条数["+count+"]，总计用时:"+(System.currentTimeMillis()-starttime)+"ms", new Object[0]);
			return count ;
		} catch (Exception e) {
            // status false makes the log in the finally block record a failure. Every exception,
            // including BaseExceptions from binding, reaches the caller as 15510 carrying only its
            // message.
            status = false;
            if (prest != null) {
	            try {
	                prest.close();
	            } catch (SQLException e1) {
	                e1.printStackTrace(BaseLog.getExpOut());
	            }
            }
            if (rs != null) {
	            try {
	                rs.close();
	            } catch (SQLException e1) {
	                e1.printStackTrace(BaseLog.getExpOut());
	            }
            }
            throw new BaseException("15510",new Object[]{e.getMessage()});
        } finally {
			//增删改及call需要关闭资源
            if(3 == sqlType
            		|| 2 == sqlType
            		|| 4 == sqlType
            		|| 6 == sqlType){
            	//关闭语句
                if (prest != null) {
                    // Update types close their statement in every outcome. After a failure it was
                    // already closed in the catch block, and a second close is a no-op under JDBC.
                    try {
                        prest.close();
                    } catch (SQLException e) {
                        e.printStackTrace(BaseLog.getExpOut());
                    }
                }
	        }else{
	        	//如果是回填数据对象，那么需要关闭语句资源，否则缓存
	        	if(toSDO){
	        		// A query written back into data objects closes its statement here, which also
	        		// closes its ResultSet. A query that is not written back keeps both open for
	        		// the cache.
	        		if (prest != null) {
	                    try {
	                        prest.close();
	                    } catch (SQLException e) {
	                        e.printStackTrace();
	                    }
	                }
	        	}
	        }
	        // Timing and the DB log run on both success and failure, because they sit in the
	        // finally block.
	        long useTime	= System.currentTimeMillis()-starttime;
	        //计算并记录日志
	        if(dbLog.isPrintLog() && inPut.length() >= 2){
	        	inPut	= inPut.substring(0, inPut.length()-2);
	        }
	        dbLog.writeDBLog(sql, inPut, outPut, status, count, useTime);
		}
	}
	
	/**
	 * 自定义SQL执行
	 * @param sql
	 * @param itemList
	 * @param sqlType
	 * @param whereMap
	 * @return
	 */
	private List<Object> executeByMap(String sql,List<String[]> itemList,int sqlType, Map<String, Object> whereMap){
		//列表型直接对象表
		List<Object>	rsList	= new ArrayList<Object>();
		int count	= 0;
		long starttime = System.currentTimeMillis(); // 开始时间
		String inPut ="";//输入值
		String outPut = "";//输出值
		boolean status = true; // 执行状态，默认为成功
		// The log record gets empty object names because there are no data objects on this path.
		DBLog dbLog 	= new DBLog(dataSourceName,"CUSTOM",sqlType,"","");
		PreparedStatement prest = null;
		try {
			prest = this.conn.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			int i = 1;
			for(String[] str : itemList){
				try{
					//设定值
					if(str[1].equalsIgnoreCase("VARCHAR") || str[1].equalsIgnoreCase("CHAR") || str[1].equalsIgnoreCase("LONGVARCHAR") || str[1].equalsIgnoreCase("STRING")){
						if(whereMap.get(str[0])==null){
							prest.setString(i, null);
						}else{
							prest.setString(i, (String)whereMap.get(str[0]));
						}
					}else if(str[1].equalsIgnoreCase("INTEGER") || str[1].equalsIgnoreCase("INT")){
						prest.setInt(i, (Integer)whereMap.get(str[0]));
					}else if(str[1].equalsIgnoreCase("DOUBLE")){
						prest.setDouble(i,(Double)whereMap.get(str[0]));
					}else if(str[1].equalsIgnoreCase("FLOAT")){
						prest.setFloat(i,(Float)whereMap.get(str[0]));
					}else if(str[1].equalsIgnoreCase("LONG")){
						prest.setLong(i,(Long)whereMap.get(str[0]));
					}else if(str[1].equalsIgnoreCase("DECIMAL") || str[1].equalsIgnoreCase("NUMERIC")){
						prest.setBigDecimal(i, new BigDecimal(whereMap.get(str[0])+""));
					}else if(str[1].equalsIgnoreCase("DATE")){
						prest.setDate(i,new Date((new java.util.Date(whereMap.get(str[0])+"")).getTime()));
					}else if(str[1].equalsIgnoreCase("BINARY")){
						prest.setBytes(i, (byte[])whereMap.get(str[0]));
					}else if(str[1].equalsIgnoreCase("SHORT")){
						prest.setShort(i, (Short)whereMap.get(str[0]));
					}else {
						throw new BaseException("10000", new Object[]{"Ibatis数据类型["+str[1]+"映射关系未定义"});
					}
					//打印日志
					if(dbLog.isPrintLog()){
						if(null==whereMap.get(str[0])){
							inPut += "null("+str[1]+"), ";
						}else{
							inPut += whereMap.get(str[0])+"("+str[1]+"), ";
						}
					}
					i++;//增加下标
				}catch(Exception e){
					String value = "null";
					//数据对象项
					if(null == str[0]){
						throw new BaseException("10000", new Object[]{"Ibatis数据项解析列名为空"});
					}
					//数据对象
					if(null == whereMap){
						throw e;
					}else if(null != whereMap.get(str[0])){
						value = ""+whereMap.get(str[0]);
					}
					throw new BaseException("10000", new Object[]{"Ibatis数据项["+str[0]+"]转换错误类型["+str[1]+"],Map值为:"+value});
				}
			}
			
			//增删改及call处理
			if(1 == sqlType
					|| 5 == sqlType
					|| 9 == sqlType){
				//查询处理
				ResultSet	rs	= prest.executeQuery();//执行 SQL 语句
				rs.last();
				count	= rs.getRow();
				rs.beforeFirst();//把游标移动到行首
				// Inserting the count at index 0 first makes each later row land at its own row
				// number.
				rsList.add(0, count);//计数
				//逐行取出结果
				while(rs.next()){
					Map<String,Object> rsLine	= new HashMap<String,Object>();
					ResultSetMetaData rsmd =  rs.getMetaData();
					for(int index = 1 ; index <= rsmd.getColumnCount();index++){
						try{
							// Row maps are keyed by metadata column name and are HashMaps, so
							// column order is not kept. A column that fails is printed and left
							// out.
							rsLine.put(rsmd.getColumnName(index),rs.getObject(index));
						}catch(Exception e){
							e.printStackTrace();
						}
						//打印日志
						if(dbLog.isPrintLog()){
							outPut += rs.getObject(index)+", ";
						}
					}
					// rs.getRow() equals the list's current size here, because the count already
					// fills index 0 and rows arrive in order.
					rsList.add(rs.getRow(), rsLine);//指定行内容
					//打印日志
					if(dbLog.isPrintLog() && outPut.length() >= 2){
						outPut = outPut.substring(0,(outPut.length()-2));
						outPut += "\r\n";
					}
				}
			}else if(3 == sqlType
					|| 2 == sqlType
					|| 4 == sqlType
					|| 6 == sqlType){
				// For updates the list ends up holding only the affected-row count.
				count	= prest.executeUpdate();
				//数据条数成功结果回填
				rsList.add(0, count);
			}else{
				throw new BaseException("15510",new Object[]{"暂不支持SQL类型["+sqlType+"]"});
			}
			String sqlTypeName = Sql.TYPE_NAME_MAP.get(sqlType);
            TransLog.getInstance().info("JDBC执行"+sqlTypeName+" ["+sql+"] 数据条数["+count+"]，总计用时:"+(System.currentTimeMillis()-starttime)+"ms", new Object[0]);
			return rsList ;
		} catch (Exception e) {
            status = false;
            // Any failure, including binding errors already raised as 10000, reaches the caller as
            // 15510 with the message.
            throw new BaseException("15510",new Object[]{e.getMessage()});
        } finally {
            try {
	            //关闭语句
	            if (prest != null) {
	                // The statement is closed on every path. Results were already copied into
	                // maps, and this method neither caches anything nor updates the platform SQL
	                // object.
	                prest.close();
	            }
            } catch (SQLException e) {
	            e.printStackTrace();
            }
	        long useTime	= System.currentTimeMillis()-starttime;
	        //计算并记录日志
	        if(dbLog.isPrintLog() && inPut.length() >= 2){
	        	inPut	= inPut.substring(0, inPut.length()-2);
	        }
	        dbLog.writeDBLog(sql, inPut, outPut, status, count, useTime);
		}
	}
	
	/**
	 * 计算当前数据源名称
	 * @return
	 */
	private static String calcDataSourceName(){
		// The parameter pool comes from the registered environment version when the request info
		// carries one, otherwise from the current version's pool.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		ESAdmin esAdmin	= null;
		//根据原子登记的环境注册表或ESAdmin取
		if(null == dtaInfo.getDrqInfo() || StringTool.isNullOrEmpty(dtaInfo.getDrqInfo().getParVersion())){
			esAdmin = PoolOperate.getCurrVerParmPool().getEsadmin();
		}else{
			esAdmin = PoolOperate.getParmPoolByVersion(dtaInfo.getDrqInfo().getParVersion()).getEsadmin();
		}
		//1.取数据源，实现分库分表
		IDataSourceRoute dsRoute	=(IDataSourceRoute)SpringUtil.getBean("dsRoute");
		// The "dsRoute" Spring bean decides the data-source name from the admin settings, the
		// DtaInfo and the DTA name, which allows routing by database or table.
		return dsRoute.getDataSourceName(esAdmin, dtaInfo, dtaInfo.getDtaName());
	}

    public DataSource getDs() {
    	return ds;
    }

    public void setDs(DataSource ds) {
    	this.ds = ds;
    }

  	public Map<String, Object> getStructMap() {
  		return structMap;
  	}

  	public void setStructMap(Map<String, Object> structMap) {
  		this.structMap = structMap;
  	}

	/**
	 * Replaces the connection without closing the previous one.
	 */
	public void setConn(Connection conn) {
		this.conn = conn;
	}

	public Connection getConn() {
		return conn;
	}
  	
	/**
	 * These transaction methods act on the wrapped connection directly. For a connection taken
	 * from a Spring transaction, they act on that transaction's connection.
	 */
	public void setAutoCommit(boolean flag) throws SQLException{
		this.conn.setAutoCommit(flag);
	}
	
	public boolean getAutoCommit() throws SQLException{
		return this.conn.getAutoCommit();
	}
	
	public void commit() throws SQLException{
		this.conn.commit();
	}
	
	public void rollback() throws SQLException{
		this.conn.rollback();
	}
	
	/**
	 * 关闭资源的方法
	 * 1：关闭ResultSet及PreparedStatement
	 * 2：移除Map中关于ResultSet的引用
	 */
	public void close(String sqlName) {
		// Releases what execute cached for a query that was not written back: the ResultSet is
		// closed, then its statement, then the key is removed. An unknown key or an absent map
		// does nothing.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		Map<String,Object[]> objMap = DtaInfo.getInstance().getJdbcResultSetMap();
		if(null != objMap && objMap.get(sqlName) != null) {
			Object[] obj = objMap.get(sqlName);
			//清除ResultSet
			if(null != (ResultSet)obj[0]) {
				try {
					((ResultSet)obj[0]).close();
				} catch (SQLException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
			//清除PreparedStatement
			if(null != (PreparedStatement)obj[1]) {
				try {
					((PreparedStatement)obj[1]).close();
				} catch (SQLException e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
			//清除Map中引用
			dtaInfo.getJdbcResultSetMap().remove(sqlName);
		}
	}
	
	/**
	 * JDBC  动态SQL 插入数据库表
	 * @param tableName		表名
	 * @param inSdoName	数据对象
	 * @return
	 */
	public int insert(String tableName,String inSdoName){
		//获取所需其他参数
		DtaInfo dtaInfo	= DtaInfo.getInstance();
		//取SDO
		CompSDO inSdo = EPOper.getCompSDO(dtaInfo.getTpId(), inSdoName);
		// Columns come from the item names of the input object. Each item's data dictionary type
		// is translated to the type name that execute dispatches on.
		ConcurrentHashMap<String, FieldSDO> items	= inSdo.getItemList();
		if(null == items || items.size() == 0){
			throw new BaseException("10000", new Object[]{"动态sql数据库JDBC操作，输入数据对象["+inSdoName+"]为空"});
		}
		ArrayList<String[]> itemList = new ArrayList<String[]>();
		String colNames	= "";
		String values	= "";
		// The column list, the placeholders and the parameter list are all built in this one loop,
		// so the nth "?" always matches the nth descriptor, whatever the map's iteration order.
		for(String key : items.keySet()){
			FieldSDO sdo	= items.get(key);
			String[] colStr	= new String[3];
			if(colNames.length() > 0){
				colNames += ",";
				values += ",";
			}
			colNames	+= key;
			values		+= "?";
			//key值数据
			colStr[0]	= key;
			//JDBC类型
			int jdbcType	= sdo.getDataElemItem().getDataDict().getDataType();
			colStr[1]	= SystemParameter.DATADICT_UN_DATA_TYPE.get(jdbcType);
			//输入值
			colStr[2]	= "IN";
			itemList.add(colStr);
		}
		String jdbcSql	= "INSERT INTO %s ( %s ) VALUES ( %s )";
		// For example, table T with items A and B gives "INSERT INTO T ( A,B ) VALUES ( ?,? )".
		jdbcSql	= String.format(jdbcSql, tableName,colNames,values);
		// Type 3 is an update type, so the statement is closed after running. Values bind from the
		// first element of the list named inSdoName.
		return execute(jdbcSql,  itemList , 3, inSdoName, "");
	}
	
	/**
	 * JDBC 动态SQL 更新数据库表
	 * @param tableName		表名
	 * @param updateSdoName		更新SDO
	 * @return
	 */
	public int update(String tableName,String updateSdoName){
		// Without a condition object or condition text this builds an UPDATE with no WHERE, which
		// changes every row of the table.
		return update(tableName, updateSdoName, null, null);
	}
	
	/**
	 * JDBC 动态SQL 更新数据库表
	 * @param tableName		表名
	 * @param updateSdoName		更新SDO
	 * @param whereSdoName	条件SDO
	 * @return
	 */
	public int update(String tableName,String updateSdoName,String whereSdoName){
		return update(tableName, updateSdoName, whereSdoName, null);
	}
	
	/**
	 * JDBC 动态SQL 更新数据库表
	 * @param tableName		表名
	 * @param updateSdoName		更新SDO
	 * @param whereSdoName	条件SDO
	 * @param whereStr	条件字符串
	 * @return
	 */
	public int update(String tableName,String updateSdoName,String whereSdoName,String whereStr){
		//获取所需其他参数
		DtaInfo dtaInfo	= DtaInfo.getInstance();
		//取SDO
		CompSDO inSdo = EPOper.getCompSDO(dtaInfo.getTpId(), updateSdoName);
		// Every item of the update object becomes a SET column, in the same order as its parameter
		// descriptor.
		ConcurrentHashMap<String, FieldSDO> items	= inSdo.getItemList();
		if(null == items || items.size() == 0){
			throw new BaseException("10000", new Object[]{"动态sql数据库jdbc操作，输入数据对象["+updateSdoName+"]为空"});
		}
		ArrayList<String[]> itemList = new ArrayList<String[]>();
		StringBuffer where	= new StringBuffer();
		StringBuffer update	= new StringBuffer();
		for(String key : items.keySet()){
			FieldSDO sdo	= items.get(key);
			String[] colStr	= new String[3];
			if(update.length() > 0){
				update.append(",");
			}
			update.append(key).append("=").append("?");
			//key值数据
			colStr[0]	= key;
			//JDBC类型
			int jdbcType	= sdo.getDataElemItem().getDataDict().getDataType();
			colStr[1]	= SystemParameter.DATADICT_UN_DATA_TYPE.get(jdbcType);
			//输入值
			colStr[2]	= "IN";
			itemList.add(colStr);
		}
		//条件SDO
		if(!StringTool.isNullOrEmpty(whereSdoName)){
			// Condition items are appended after all SET items and marked "WHERE", so execute
			// switches to the condition object only after every SET value has been bound.
			CompSDO whereSdo = EPOper.getCompSDO(dtaInfo.getTpId(), whereSdoName);
			ConcurrentHashMap<String, FieldSDO> itemWhere	= whereSdo.getItemList();
			if(null == itemWhere || itemWhere.size() == 0){
				throw new BaseException("10000", new Object[]{"动态sql数据库jdbc操作，输入数据对象["+whereSdoName+"]为空"});
			}
			for(String key : itemWhere.keySet()){
				String[] colStr	= new String[3];
				FieldSDO sdo	= itemWhere.get(key);
				if(where.length() > 0){
					where.append(" AND ");
				}
				where.append(key).append("=").append("?");
				//key值数据
				colStr[0]	= key;
				//JDBC类型
				int jdbcType	= sdo.getDataElemItem().getDataDict().getDataType();
				colStr[1]	= SystemParameter.DATADICT_UN_DATA_TYPE.get(jdbcType);
				//条件值
				colStr[2]	= "WHERE";
				itemList.add(colStr);
			}
		}
		// whereStr is copied verbatim into the SQL text, not bound as a parameter, and is joined
		// to any condition items with AND.
		if(!StringTool.isNullOrEmpty(whereStr)){
			if(where.length() > 0){
				where.append(" AND ").append(whereStr);
			}else{
				where.append(whereStr);
			}
		}
		String jdbcSql	= "";
		// For example, item A, condition item K and whereStr "STAT='1'" give " UPDATE T SET A=?
		// WHERE K=? AND STAT='1'".
		if(where.length() > 0){
			jdbcSql	= " UPDATE %s SET %s WHERE %s";
			jdbcSql	= String.format(jdbcSql, tableName,update.toString(),where.toString());
		}else{
			jdbcSql	= " UPDATE %s SET %s ";
			jdbcSql	= String.format(jdbcSql, tableName,update.toString());
		}
		// whereSdoName goes in the output-object slot because that is where execute reads
		// WHERE-marked values from.
		return execute(jdbcSql,  itemList , 2,updateSdoName,whereSdoName );
	}
	
	/**
	 * JDBC 动态SQL 删除数据库表数据
	 * @param tableName		表名
	 * @return
	 */
	public int delete(String tableName){
		// Deletes every row of the table. It runs directly rather than through execute, with no
		// parameters and no result caching.
		List<String[]>	 itemList = new ArrayList<String[]>();
		String jdbcSql	= " DELETE FROM %s";
		jdbcSql	= String.format(jdbcSql, tableName);
		DtaInfo dtaInfo = DtaInfo.getInstance();
		String tpid		= dtaInfo.getTpId();
		DBLog dbLog 	= new DBLog(dataSourceName,"CUSTOM",4,"","");
		long starttime = System.currentTimeMillis(); // 开始时间
		boolean status = true; // 执行状态，默认为成功
		PreparedStatement prest = null;// SQL执行对象
		int count	= 0;
		try {
			//执行SQL
			prest = this.conn.prepareStatement(jdbcSql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			count	= prest.executeUpdate();
			//更新记录数据项，该项由自动生成
			CompSDO sqlSdo = EPOper.getCompSDO(tpid, "__PLAT_SQL", 0);
			// The deleted-row count is published in the platform SQL object at index 0, as in
			// execute.
			sqlSdo.setValue("__RECORD_REC", count);
			
            String sqlTypeName = Sql.TYPE_NAME_MAP.get(4);
            TransLog.getInstance().info("JDBC执行"+sqlTypeName+" ["+jdbcSql+"] 数据条数["+count+"]，总计用时:"+(System.currentTimeMillis()-starttime)+"ms", new Object[0]);
		}catch(Exception e){
            status = false;
            // The statement is closed here on failure and again in the finally block. A second
            // close is a no-op under JDBC.
            if (null != prest) {
	            try {
	                prest.close();
	            } catch (SQLException e1) {
	                e.printStackTrace(BaseLog.getExpOut());
	            }
            }
            throw new BaseException("15510",new Object[]{e.getMessage()});
		}finally {
			try {
				//关闭语句
				if (null != prest) {
					try {
						prest.close();
					} catch (SQLException e) {
						e.printStackTrace(BaseLog.getExpOut());
					}
				}
			} catch (Exception e) {
				status = false;
				e.printStackTrace(BaseLog.getExpOut());	
			}
	        long useTime	= System.currentTimeMillis()-starttime;
	        //计算并记录日志
	        dbLog.writeDBLog(jdbcSql, "", "", status, count, useTime);
		}
		// Reached only on success, because the catch block rethrows.
		return count;
	}
	
	/**
	 * JDBC 动态SQL 删除数据库表数据
	 * @param tableName		表名
	 * @param whereSdoName	条件SDO
	 * @return
	 */
	public int delete(String tableName,String whereSdoName){
		return delete(tableName, whereSdoName,null);
	}
	
	/**
	 * JDBC 动态SQL 删除数据库表数据
	 * @param tableName		表名
	 * @param whereSdoName	条件SDO
	 * @param whereStr	条件拼接
	 * @return
	 */
	public int delete(String tableName,String whereSdoName,String whereStr){
		//获取所需其他参数
		DtaInfo dtaInfo	= DtaInfo.getInstance();
		// With neither a condition object nor condition text, the result is an unconditional
		// DELETE of the whole table.
		StringBuffer where	= new StringBuffer();
		ArrayList<String[]>	 itemList = new ArrayList<String[]>();
		//条件SDO
		if(!StringTool.isNullOrEmpty(whereSdoName)){
			CompSDO whereSdo = EPOper.getCompSDO(dtaInfo.getTpId(), whereSdoName);
			ConcurrentHashMap<String, FieldSDO> items	= whereSdo.getItemList();
			if(null == items || items.size() == 0){
				throw new BaseException("10000", new Object[]{"动态sql数据库jdbc操作，输入数据对象["+whereSdoName+"]为空"});
			}
			// Condition items are marked "IN", not "WHERE". Their values bind from the condition
			// object because its name is passed as the input object at the end.
			for(String key : items.keySet()){
				FieldSDO sdo	= items.get(key);
				String[] colStr	= new String[3];
				if(where.length() > 0){
					where.append(" AND ");
				}
				where.append(key).append("=").append("?");
				//key值数据
				colStr[0]	= key;
				//JDBC类型
				int jdbcType	= sdo.getDataElemItem().getDataDict().getDataType();
				colStr[1]	= SystemParameter.DATADICT_UN_DATA_TYPE.get(jdbcType);
				//输入值
				colStr[2]	= "IN";
				itemList.add(colStr);
			}
		}
		// whereStr is copied verbatim into the SQL and joined with AND. For example, K plus
		// "STAT='1'" gives " DELETE FROM T WHERE K=? AND STAT='1'".
		if(!StringTool.isNullOrEmpty(whereStr)){
			if(where.length() > 0){
				where.append(" AND ").append(whereStr);
			}else{
				where.append(whereStr);
			}
		}
		String jdbcSql	= "";
		if(where.length() > 0){
			jdbcSql	= " DELETE FROM %s WHERE %s";
			jdbcSql	= String.format(jdbcSql, tableName,where.toString());
		}else{
			jdbcSql	= " DELETE FROM %s  ";
			jdbcSql	= String.format(jdbcSql, tableName);
		}
		// Type 4 is an update type, so the statement is closed once the delete has run.
		return execute(jdbcSql,  itemList , 4,  whereSdoName ,"");
	}

	/**
	 * 数据库操作通用执行
	 * @param sql
	 * @param itemList
	 * @param whereMap
	 * @param outSdoName
	 * @return
	 */
	private int execute(String sql, ArrayList<String[]> itemList,int sqlType, boolean toSDO, Map<String, Object> whereMap, String outSdoName){
		//获取所需其他参数
		DtaInfo dtaInfo	= DtaInfo.getInstance();
		String tpid		= dtaInfo.getTpId();
		DBLog dbLog 	= new DBLog(dataSourceName,"CUSTOM",sqlType,"","");
		long starttime = System.currentTimeMillis(); // 开始时间
		PreparedStatement prest = null;// SQL执行对象
		int count	= 0;//动作记录
		String inPut ="";//输入值
		String outPut = "";//输出值
		boolean status = true; // 执行状态，默认为成功
		ResultSet rs	= null;
		try {
			//执行SQL
			prest = this.conn.prepareStatement(sql,ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_READ_ONLY);
			int i = 1;
			//参数赋值
			for(String[] str : itemList){
				try{
					// A null map fails only when the SQL has at least one placeholder. The catch
					// below reports it naming the first column.
					if(null == whereMap){
						throw new BaseException("10000", new Object[]{"数据库操作时，MAP对象不能为空"});
					}
					//设定值
					if(str[1].equalsIgnoreCase("VARCHAR") || str[1].equalsIgnoreCase("LONGVARCHAR") || str[1].equalsIgnoreCase("STRING")){
						if(whereMap.get(str[0])==null){
							prest.setString(i, null);
						}else{
							prest.setString(i, (String)whereMap.get(str[0]));
						}
					}else if(str[1].equalsIgnoreCase("CHAR")){
						if(whereMap.get(str[0])==null){
							prest.setString(i, null);
						}else{
							// CHAR is bound unpadded here, unlike the data-object path, which pads
							// to the dictionary length.
							prest.setString(i, (String)whereMap.get(str[0]));//根据字符长度赋值不用转换
						}
					}else if(str[1].equalsIgnoreCase("INTEGER") || str[1].equalsIgnoreCase("INT")){
						prest.setInt(i, (Integer)whereMap.get(str[0]));
					}else if(str[1].equalsIgnoreCase("DOUBLE")){
						prest.setDouble(i,(Double)whereMap.get(str[0]));
					}else if(str[1].equalsIgnoreCase("FLOAT")){
						prest.setFloat(i,(Float)whereMap.get(str[0]));
					}else if(str[1].equalsIgnoreCase("LONG")){
						prest.setLong(i,(Long)whereMap.get(str[0]));
					}else if(str[1].equalsIgnoreCase("DECIMAL") || str[1].equalsIgnoreCase("NUMERIC")){
						prest.setBigDecimal(i, new BigDecimal(whereMap.get(str[0])+""));
					}else if(str[1].equalsIgnoreCase("DATE")){
						prest.setDate(i,new Date((new java.util.Date(whereMap.get(str[0])+"")).getTime()));
					}else if(str[1].equalsIgnoreCase("BINARY")){
						prest.setBytes(i, (byte[])whereMap.get(str[0]));
					}else if(str[1].equalsIgnoreCase("SHORT")){
						prest.setShort(i, (Short)whereMap.get(str[0]));
					}else {
						throw new BaseException("10000", new Object[]{"Ibatis数据类型["+str[1]+"映射关系未定义"});
					}
					//打印日志
					if(dbLog.isPrintLog()){
						if(null==whereMap.get(str[0])){
							inPut += "null("+str[1]+"), ";
						}else{
							inPut += whereMap.get(str[0])+"("+str[1]+"), ";
						}
					}
					i++;//增加下标
				}catch(Exception e){
					String value = "null";
					//数据对象项
					if(null == str[0]){
						throw new BaseException("10000", new Object[]{"Ibatis数据项解析列名为空"+e.getMessage()});
					}
					//数据对象
					if(null == whereMap){
						throw new BaseException("10000", new Object[]{"MAP的属性["+str[0]+"]为空！"+e.getMessage()});
					}else if(null != whereMap.get(str[0])){
						value = ""+whereMap.get(str[0]);
					}
					throw new BaseException("10000", new Object[]{"Ibatis数据项["+str[0]+"]转换错误类型["+str[1]+"],MAP值为:"+value});
				}
			}
			//增删改及call处理
			if(1 == sqlType
					|| 5 == sqlType
					|| 9 == sqlType){
				//查询处理
				rs	= prest.executeQuery();//执行 SQL 语句
				// Same row count as the other paths: jump to the last row, read its number, then
				// rewind.
				rs.last();
				count	= rs.getRow();
				rs.beforeFirst();//把游标移动到行首
				//判断是否需要回填SDO
				if(toSDO){
					// getRow() is 0 after beforeFirst(), so the output object list is cleared
					// before each fill.
					if(0 == rs.getRow()){
						EPOper.delete(tpid, outSdoName);
					}
					//逐行回填SDO
					while(rs.next()){
						CompSDO outSdo = CompSDO.getCompSDO(outSdoName);
						ResultSetMetaData rsmd =  rs.getMetaData();
						String columnName = "";
						for(int index = 1 ; index <= rsmd.getColumnCount();index++){
							try{
								columnName	= rsmd.getColumnName(index);
								outSdo.setItemValue(columnName,rs.getObject(index));
							}catch(Exception e){
								//对RN数据项报的10132错误不进行打印
								if(e instanceof BaseException) {
									if(!((BaseException)e).getErrorCode().equals("10132") ||
											!columnName.equals("RN")) {
										e.printStackTrace(BaseLog.getExpOut());
									}
								}else {
									e.printStackTrace(BaseLog.getExpOut());
								}
							}
							//打印日志
							if(dbLog.isPrintLog()){
								outPut += rs.getObject(index)+", ";
							}
						}
						//打印日志
						if(dbLog.isPrintLog() && outPut.length() >= 2){
							outPut = outPut.substring(0,(outPut.length()-2));
							outPut += "\r\n";
						}
						// Row n is stored at index n-1 of the output object list.
						EPOper.put(tpid, outSdoName, rs.getRow()-1, outSdo);
					}
				}else{
					// 非SDO填充，输出由后续方法完成,这里需要将数据缓存起来
					Object[] obj = new Object[3];
					// The cache entry shares its layout with the data-object path, so
					// close(String) releases either one.
					obj[0] = rs;//用来第二次输出结构显示
					obj[1] = prest;//后续关闭负责使用
					obj[2] = outSdoName;
					if(!StringTool.isNullOrEmpty(this.sqlName)){
						dtaInfo.getJdbcResultSetMap().put(this.sqlName, obj);
					}
				}
			}else if(3 == sqlType
					|| 2 == sqlType
					|| 4 == sqlType
					|| 6 == sqlType){
				count	= prest.executeUpdate();	
			}else{
				throw new BaseException("15510",new Object[]{"暂不支持SQL类型["+sqlType+"]"});
			}
			//更新记录数据项，该项由自动生成
			CompSDO sqlSdo = EPOper.getCompSDO(tpid, "__PLAT_SQL", 0);
			sqlSdo.setValue("__RECORD_REC", count);
			
            String sqlTypeName = Sql.TYPE_NAME_MAP.get(sqlType);
            TransLog.getInstance().info("JDBC执行"+sqlTypeName+" ["+sql+"] 数据条数["+count+"]，总计用时:"+(System.currentTimeMillis()-starttime)+"ms", new Object[0]);
			return count ;
		} catch (Exception e) {
            // The statement and any ResultSet are closed before rethrowing, so a failed query
            // leaves nothing in the cache.
            status = false;
        	if (null != prest) {
	            try {
	                prest.close();
	            } catch (SQLException e1) {
	                e1.printStackTrace(BaseLog.getExpOut());
	            }
            }
            if (null != rs) {
	            try {
	                rs.close();
	            } catch (SQLException e1) {
	                e1.printStackTrace(BaseLog.getExpOut());
	            }
            }
            throw new BaseException("15510",new Object[]{e.getMessage()});
        } finally {
			//增删改及call需要关闭资源
            if(3 == sqlType
            		|| 2 == sqlType
            		|| 4 == sqlType
            		|| 6 == sqlType){
                // Update types close their statement whether they succeeded or failed.
                if (null != prest) {
                    try {
                        prest.close();
                    } catch (SQLException e) {
                        e.printStackTrace(BaseLog.getExpOut());
                    }
                }
	        }else{
	        	//如果是回填数据对象，那么需要关闭语句资源，否则缓存
	        	if(toSDO){
	        		// Only a query written back into data objects closes here. Otherwise the
	        		// statement stays open for close(sqlName).
	        		if (null != prest) {
	                    try {
	                        prest.close();
	                    } catch (SQLException e) {
	                        e.printStackTrace();
	                    }
	                }
	        	}
	        }
	        long useTime	= System.currentTimeMillis()-starttime;
	        //计算并记录日志
	        if(dbLog.isPrintLog() && inPut.length() >= 2){
	        	inPut	= inPut.substring(0, inPut.length()-2);
	        }
	        // The log is written on both success and failure, with the trimmed input list and the
	        // per-row output lines.
	        dbLog.writeDBLog(sql, inPut, outPut, status, count, useTime);
		}
	}
}
