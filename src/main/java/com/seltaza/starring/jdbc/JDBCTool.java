/*
 * Walks a query result row by row for the current transaction. next resolves the SQL resource, and
 * for paged queries of type 1 or 5 it switches to a resource named with a driver-specific suffix.
 * It then advances the ResultSet cached in DtaInfo's JDBC result-set map under that name and
 * copies the row's columns into the output data object under the transaction id. getRow reads the
 * position of the same cached ResultSet. The other cursor methods take no action and return fixed
 * values.
 */
package com.seltaza.starring.jdbc;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 使用数据库连接池操作结果集
 */
public class JDBCTool {
	/**
	 * 下移一条记录，并将当前行写入输出数据对象
	 * 
	 * @param sqlName SQL资源名称
	 * @return 是否取到记录
	 */
	public static boolean next(String sqlName) {		
		try{
			DtaInfo dtaInfo = DtaInfo.getInstance();
			Sql sql = null;
			Object[] obj = null;
			try {
				// A BaseException from this lookup, or from the unknown-driver branch below, is
				// caught further down and answered from the cached result-set entry instead; it is
				// rethrown only when no entry exists for sqlName.
				sql = (Sql)PoolOperate.getResData(PoolOperate.SQL, sqlName);	    		
				if((5 == sql.getType() || 1 == sql.getType())
						&& sql.isPage()){

					// 分页语句按数据库驱动类型取对应的SQL资源
					try {
						// The driver name is upper-cased so the checks ignore case; for example a
						// driver name containing mysql turns sqlName orders into ordersMySql,
						// matching the suffixes SQLTool.operOnPageByDataBase accepts.
						String driverName = JDBCExecuter.getInstance().getConn().getMetaData().getDriverName().toUpperCase();
						if(driverName.contains("ORACLE")){
							sqlName += "Oracle";
						}else if(driverName.contains("DB2")
								|| driverName.contains("IBM DATA SERVER DRIVER FOR JDBC AND SQLJ")){
							sqlName += "DB2";
						}else if(driverName.contains("MYSQL")){
							sqlName += "MySql";
						}else if(driverName.contains("INFORMIX")){
							sqlName += "Informix";
						}else if(driverName.contains("SQLSERVERE")
								|| driverName.contains("SQL SERVER")){
							sqlName += "SQLServer";
						}else{
							throw new BaseException("10000", new Object[]{"数据库操作，取数据源类型异常,驱动类型不存在![" + driverName + "]"});						
						}
						// sqlName stays suffixed from here on, so the cache lookups below use the
						// dialect-specific name as well.
						sql = (Sql)PoolOperate.getResData(PoolOperate.SQL, sqlName);
					} catch (SQLException e) {
						e.printStackTrace();
						throw new BaseException("10000", new Object[]{"数据库操作，取数据源类型异常"});						
					}
				}
			} catch (BaseException e) {
				obj = dtaInfo.getJdbcResultSetMap().get(sqlName);
				if (obj==null) {
					throw e;
				}
			}
				
			// Rows come only from the cached entry, looked up under sqlName.
			// obj[0] is the ResultSet and obj[2] is the output object name.
			if (obj == null) {
				obj = dtaInfo.getJdbcResultSetMap().get(sqlName);
			}
			if(obj!=null && obj.length>0){
				ResultSet rs = (ResultSet)obj[0];
				if (null == rs) {    		
		    		throw new BaseException("15510",new Object[]{"结果集为空"});	
		    	}
				
				String tpid = dtaInfo.getTpId();
				String outSdoName = null;
				if(null != sql){
					 outSdoName = sql.getOutParm();
				}else{
					 outSdoName = (String)obj[2];
				}
				
		    	// Row 0 means the cursor is still before the first row, so the output object left
		    	// from an earlier query is removed only before the first fetch.
		    	if(0 == rs.getRow()){
		    		EPOper.delete(tpid,outSdoName);
				}

		    	// When no row remains, false is returned and the output object keeps the last row
		    	// copied into it.
		    	if(rs.next() == false){
		    		return false;
		    	}

				CompSDO sdo = CompSDO.getCompSDO(outSdoName);				
				// Each column is stored under its metadata column name; a column whose value
				// cannot be set is printed and skipped, so the rest of the row still copies.
				for(int i = 1;i <= rs.getMetaData().getColumnCount(); i++){
					try{
						sdo.setItemValue(rs.getMetaData().getColumnName(i), rs.getObject(i));
				    }catch(Exception e){
					    e.printStackTrace();
				    }
				}
				EPOper.put(tpid, outSdoName, sdo);
				return true;
			}
			return false;
		}catch(SQLException ex){
			// Cursor and metadata errors are rethrown as BaseException code 15510 carrying the
			// driver message.
			throw new BaseException("15510",new Object[]{ex.getMessage()});		
		}
	}
	
	/**
	 * 上移一条记录（未实现，始终返回false）
	 * @return false
	 */
	public boolean previous(){
			return false;
	}
	
	/**
	 * 移动到游标头（未实现）
	 */
	public void beforeFirst(){
	}
	
	/**
	 * 移动到游标末尾（未实现）
	 */
	public void afterLast(){
	}
	
	/**
	 * 移动到游标第一行（未实现）
	 */
	public void first(){
	}
	
	/**
	 * 移动到游标最后一行（未实现）
	 */
	public void last(){
	}
	
	/**
	 * 判断游标是否在末尾之后（未实现，始终返回false）
	 * @return false
	 */
	public boolean isAfterLast(){
		return false;
	}
	
	/**
	 * 判断游标是否在开始之前（未实现，始终返回false）
	 * @return false
	 */
	public boolean isBeforeFirst(){
		return false;
	}
	
	/**
	 * 判断是否在第一行（未实现，始终返回false）
	 * @return false
	 */
	public boolean ifFirst(){
		return false;
	}
	
	/**
	 * 判断是否在最后一行（未实现，始终返回false）
	 * @return false
	 */
	public boolean isLast(){
		return false;
	}
	
	/**
	 * 获取当前行
	 * @param sqlName SQL资源名称
	 * @return 当前行号，无结果集时为0
	 */
	public int getRow(String sqlName){
		DtaInfo dtaInfo = DtaInfo.getInstance();
		Object[] obj = dtaInfo.getJdbcResultSetMap().get(sqlName);	
		if (obj == null || obj.length == 0) {
			return 0;
		}
		ResultSet rs = (ResultSet)obj[0];
		if (rs == null) {
			return 0;
		}
		try{
			// JDBC returns 0 here when there is no current row, the same value returned above for
			// a missing entry or ResultSet.
			return rs.getRow();
		}catch(SQLException ex){
			ex.printStackTrace();
			throw new BaseException("15510",new Object[]{ex.getMessage()});		
		}
		
	}
	
	/**
	 * 移动到指定行（未实现，始终返回false）
	 * @param row 行号
	 * @return false
	 */
	public boolean absolute(int row){
		return false;
	}

}
