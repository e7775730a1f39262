/*
 * Rewrites iBatis-style SQL text into a JDBC statement with ? markers. operBatchSql first inlines
 * include references from the SQL resource pool and then strips CDATA wrappers. It then replaces
 * each #{...} placeholder from left to right, recording a name, type and IN direction for each ?.
 * The paging markers __BEGIN_REC and __MAX_REC are filled with numbers from the transaction's
 * __PLAT_SQL object instead. operOnPageByDataBase wraps a query in a dialect's paging form that
 * uses those same markers and CDATA sections.
 */
package com.seltaza.starring.jdbc;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 数据库操作语句解析工具
 * 
 */

public class SQLTool {
	/**
	 * 处理Ibatis的SQL语句
	 * 
	 * @param ibatisSql
	 *            ibatis 的SQL语句
	 * @return <BR>
	 * <p>
	 * HashMap的key为data： ArrayList<String[]> 参数类型列表，其中String[0]: 数据项名称 String[1]: 值的类型
	 * String[2]: 传入还是传出类型：IN/OUT<BR>
	 * <p>
	 * HashMap的key为sql:String 转换后的SQL语句
	 * 
	 */
	public static HashMap<String, Object> operBatchSql(String ibatisSql){
		String sql = "";
		HashMap<String, Object> retMap = new HashMap<String, Object>();
		ArrayList<String[]> data = new ArrayList<String[]>();
		TrcLog.log("SQLTool.log", "原始sql:" + ibatisSql);
		sql = operRef(ibatisSql);
		TrcLog.log("SQLTool.log", "表达式处理后sql:" + sql);
		sql = operCDATA(sql);
		TrcLog.log("SQLTool.log", "CDATA处理后sql:" + sql);
		try {
			boolean again_flag = true;
			do {
				String[] colStr = new String[3];
				String item_name = "";
				String item_type = "";
				String replaceStr = "";
				// --- 读取要替换的内容
				int start = sql.indexOf("#{") + 2;
				int end = sql.indexOf("}", start);
				if (start >= 2 && end != -1) {
					String str = sql.substring(start, end);
					replaceStr = sql.substring(start - 2, end + 1);
					int split_num = str.indexOf(",");
					// Paging markers become literal numbers and add no parameter; continue jumps
					// to the loop test with again_flag still true, so scanning goes on.
					if ("__BEGIN_REC".equals(str)) {
						CompSDO sqlSdo = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), "__PLAT_SQL", 0);
						// The cast needs an Integer stored under this name in __PLAT_SQL.
						int begin_rec = (Integer)sqlSdo.getValue("__BEGIN_REC");
						String sqlExprBak = sql.substring(0, start - 2) + begin_rec + sql.substring(end + 1);
						sql = sqlExprBak;
						continue;
					}else if("__MAX_REC".equals(str)){
						CompSDO sqlSdo = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), "__PLAT_SQL", 0);
						int max_rec = (Integer)sqlSdo.getValue("__MAX_REC");
						String sqlExprBak = sql.substring(0, start - 2) + max_rec + sql.substring(end + 1);
						sql = sqlExprBak;
						continue;
					}else if (split_num != -1) {
						String subStr = str.substring(0, split_num);
						int split_num_point = subStr.indexOf(".");
						if (split_num_point != -1) {
							item_name = subStr.substring(split_num_point + 1);
						} else
							item_name = subStr;
						String typeStr = str.substring(split_num, str.length());
						if (typeStr.indexOf("=") != -1) {
							item_type = typeStr.substring(typeStr.indexOf("=") + 1);
						} else {
							item_type = "VARCHAR";
						}
					}
					else {
						// For example #{p.name} yields name name and type VARCHAR; only the part
						// after the first dot is kept.
						int split_num_point = str.indexOf(".");
						if (split_num_point != -1)
							item_name = str.substring(split_num_point + 1);
						else {
							item_name = str;
						}
						item_type = "VARCHAR";
					}
					colStr[0] = item_name;
					colStr[1] = item_type;
					colStr[2] = "IN";
					data.add(colStr);
				} else {
					again_flag = false;
				}
				if (!StringTool.isNullOrEmpty(replaceStr)) {
					// The whole #{...} span just parsed, braces included, is replaced by a single
					// ?.
					String sqlExprBak = sql.substring(0, start - 2) + "?" + sql.substring(end + 1);
					sql = sqlExprBak;
				}
			} while (again_flag);
			retMap.put("data", data);
			retMap.put("sql", sql);
			TrcLog.log("SQLTool.log", "语法解析处理后sql:" + sql);
			return retMap;
		} catch (Exception e) {
			// Any runtime error during parsing, such as a missing __PLAT_SQL value or a bad
			// include, surfaces as this one BaseException with code 10000.
			throw new BaseException("10000", new Object[]{"解析Ibatis SQL语句错误!"});
		}
	}
	
	/**
	 * dbType is matched ignoring case against the suffixes JDBCTool.next appends, and any other
	 * value throws BaseException 10000. The returned text still holds #{__BEGIN_REC}, #{__MAX_REC}
	 * and, for some dialects, CDATA sections, which operBatchSql resolves.
	 */
	public static String operOnPageByDataBase(String sqlStr, String dbType){
		String pageSqlStr = null;
		if("MySql".equalsIgnoreCase(dbType)){
			pageSqlStr = String.format("%s limit #{__BEGIN_REC},#{__MAX_REC}", sqlStr);
		}else if("Oracle".equalsIgnoreCase(dbType)){
			// The CDATA wrapper keeps the <= and >= comparisons intact in XML-held text; operCDATA
			// later removes the wrapper and keeps the comparisons.
			pageSqlStr = String.format("SELECT * FROM (SELECT A.*, ROWNUM RN FROM (%s) A <![CDATA[ WHERE ROWNUM <= #{__MAX_REC}) WHERE RN >= #{__BEGIN_REC} ]]>", sqlStr);
		}else if("Informix".equalsIgnoreCase(dbType)){
			String temp= sqlStr;
			// replaceFirst removes only the first case-sensitive SELECT, so the query's own select
			// list follows the skip and first clauses.
			temp = temp.replaceFirst("SELECT", " ");
			pageSqlStr = String.format("SELECT skip #{__BEGIN_REC} first #{__MAX_REC} %s", temp);
		}else if("DB2".equalsIgnoreCase(dbType)){
			// BETWEEN is inclusive at both ends, so rows numbered __BEGIN_REC through __MAX_REC
			// are kept.
			pageSqlStr = String.format("SELECT * FROM (SELECT B.*, ROWNUMBER() OVER() AS RN FROM (%s) AS B)AS A WHERE A.RN BETWEEN #{__BEGIN_REC} AND #{__MAX_REC}", sqlStr);
		}else if("SQLServer".equalsIgnoreCase(dbType)){
			pageSqlStr = String.format(" SELECT * FROM (SELECT B.*, ROWNUMBER() OVER() AS RN FROM (%s) AS B)AS A <![CDATA[ WHERE A.RN >= #{__BEGIN_REC} AND A.RN <= #{__MAX_REC} ]]>", sqlStr);
		}else{
			throw new BaseException("10000", new Object[]{"数据库操作，取数据源类型异常[" + dbType + "]"});						
		}
		return pageSqlStr;
	}
	
	/**
	 * Expands each <include refid="X"/> tag into the sqlExpr of SQL resource X. The loop restarts
	 * from the first remaining tag, so includes inside inlined text are expanded too. For example
	 * SELECT <include refid="cols"/> FROM t, with cols holding id,name, becomes SELECT id,name
	 * FROM t.
	 */
	private static String operRef(String sqlExpr){
		String refStartSign = "<include refid=\"";
		String refEndSign = "/>";
		String refIdStartSign = "refid=\"";
		String refIdEndSign = "\"";
		while(sqlExpr.indexOf(refStartSign) != -1){
			int startIndex = sqlExpr.indexOf(refStartSign);
			int endIndex = sqlExpr.indexOf(refEndSign,startIndex) + refEndSign.length();
			String refStr = sqlExpr.substring(startIndex,endIndex);
			int startIdIndex = refStr.indexOf(refIdStartSign) + refIdStartSign.length();
			int endIdIndex = refStr.indexOf(refIdEndSign,startIdIndex);
			String refIdStr = refStr.substring(startIdIndex,endIdIndex);
			Sql sql = (Sql)PoolOperate.getResData(PoolOperate.SQL, refIdStr);
			String sqlRealExpr = sql.getSqlExpr();
			sqlExpr = sqlExpr.substring(0, startIndex) + sqlRealExpr + sqlExpr.substring(endIndex);
		}
		return sqlExpr;
	}
	
	/**
	 * Removes each <![CDATA[ and ]]> pair, leftmost first, and keeps the text between them; for
	 * example a <![CDATA[<=]]> 5 becomes a <= 5.
	 */
	private static String operCDATA(String sqlExpr){
		String startSign = "<![CDATA[";
		String endSign = "]]>";
		while(sqlExpr.indexOf(startSign) != -1){
			int startIndex = sqlExpr.indexOf(startSign);
			int endIndex = sqlExpr.indexOf(endSign,startIndex) + endSign.length();
			String deforeStr = sqlExpr.substring(0,startIndex);
			String afterStr = sqlExpr.substring(endIndex);
			int startValueIndex = sqlExpr.indexOf(startSign) + startSign.length();
			int endValueIndex = sqlExpr.indexOf(endSign,startValueIndex);
			String value = sqlExpr.substring(startValueIndex,endValueIndex);
			sqlExpr = deforeStr + value + afterStr;
		}
		return sqlExpr;
	}

}
