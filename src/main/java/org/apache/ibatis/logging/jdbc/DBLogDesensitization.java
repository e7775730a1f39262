/*
 * Masks sensitive values in the SQL input and output log text held by the DtaInfo instance, when
 * the desensitization switch is on. get loads the SQL resource by id and expands its include tags
 * with sqlSpell. It then lets desnsSqlInput and desnsSqlOutput rewrite the logged values by
 * position, and stores the masked strings back on the same DtaInfo. A value is masked only when
 * its data-element item has a data dictionary that is marked for desensitization.
 */
package org.apache.ibatis.logging.jdbc;

import com.seltaza.starring.log.datapool.DSTOper;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DtaInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DBLogDesensitization {
	public static void get(String id) {
		// 获取日志脱敏配置开关，esadmin属性desensitization
		boolean isDesensitization = PoolOperate.getCurrVerParmPool().getEsadmin().isDesensitization();
		// 关闭了DB操作日志脱敏标识
		if (!isDesensitization) {
			return;
		}
		// 资源类型 14：SQL
		Sql sql = (Sql) PoolOperate.getResData(PoolOperate.SQL, id);
		// The input and output strings are read from and written back to this same instance, so
		// they must be set before get is called.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// Includes are expanded first so that placeholders inside included fragments are counted
		// in the positional match done by desnsSqlInput.
		String sqlExpr = sqlSpell(sql.getSqlExpr());
		String sqlInput = dtaInfo.getSqlInput();
		String sqlOutput = dtaInfo.getSqlOutput();
		String sqlStr = dtaInfo.getSqlStr();
		// SQL输入脱敏
		if (sqlInput != null && !sqlInput.trim().equals("")) {
			// 获取in_parmId
			String inParm = sql.getInParm();
			// 获取因子（资源类型 2）
			DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, inParm);
			// Masking uses the expanded expression, so input values line up with the #{...}
			// placeholders in order.
			String desensResult = desnsSqlInput(sqlExpr, sqlInput, dataElement);
			dtaInfo.setSqlInput(desensResult);
		}
		// SQL查询输出信息脱敏操作
		if (sqlOutput != null && !sqlOutput.trim().equals("")) {
			// 获取out_parmId
			String outParm = sql.getOutParm();
			// 获取因子（资源类型 2）
			DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, outParm);
			// Output masking matches against the logged SQL text, not the template expression.
			String desensResult = desnsSqlOutput(sqlStr, sqlOutput, dataElement);
			dtaInfo.setSqlOutput(desensResult);
		}
	}

	/**
	 * 如果元素中有include节点，则拼成一个sql表达式字段，抽取到日志中
	 */
	private static String sqlSpell(String sqlStr) {
		StringBuffer buffer = new StringBuffer(sqlStr);
		int startIndex = buffer != null ? buffer.indexOf("<include") : -1;
		// Each pass searches again from the start, so an included fragment that holds its own
		// include tag is expanded too.
		while (startIndex != -1) {
			int tagStart = startIndex;
			startIndex = buffer.indexOf("\"", startIndex);
			int nextIndex = buffer.indexOf("\"", startIndex + 1);
			String sqlId = buffer.substring(startIndex + 1, nextIndex);
			Sql sqlStructure = (Sql) PoolOperate.getResData(PoolOperate.SQL, sqlId);
			// The tag is replaced from its start through the first '>', and the sql id is the
			// first quoted value after the tag start.
			buffer.replace(tagStart, buffer.indexOf(">", tagStart) + 1, sqlStructure.getSqlExpr());
			startIndex = buffer.indexOf("<include");
		}
		return buffer.toString();
	}

	/**
	 * SQL输入脱敏
	 * 
	 * @return 脱敏后的 SQL_INPUT
	 */
	private static String desnsSqlInput(String sql, String sqlInput, DataElement dataElement) {
		Iterator<String> itemNameIter = dataElement.getItemList().keySet().iterator();
		// Text before the first #{ is dropped and the rest is split on }, so segment i holds
		// placeholder i. For example, "a=#{x} and b=#{y,jdbcType=V}" gives "#{x" and " and
		// b=#{y,jdbcType=V".
		String sqlFirstDeal = sql.substring(sql.indexOf("#{"));
		String[] sqlNextDeal = sqlFirstDeal.split("}");
		// The -1 limit keeps trailing empty values, so the array indexes stay in line with the
		// placeholders.
		String[] sqlInputSplit = sqlInput.split(",", -1);
		while (itemNameIter.hasNext()) {
			DataElemItem item = dataElement.getItemList().get(itemNameIter.next());
			DataDict dataDict = item.getDataDict();
			// 判断因子项的数据字典是否脱敏
			if ((dataDict != null && dataDict.isDesensitization()) && sqlNextDeal != null && sqlNextDeal.length != 0) {
				// 匹配因子项名称
				for (int i = 0; i < sqlNextDeal.length; i++) {
					// Segment i is taken to belong to the i-th comma-separated input value. A segment
					// matches when its placeholder name equals the item name, and only the first
					// matching segment is masked.
					int mark = sqlNextDeal[i].indexOf("#{");
					// The placeholder name is the text after #{ up to the first comma, trimmed.
					// For example, "y,jdbcType=V" gives "y".
					if (mark != -1 && sqlNextDeal[i].substring(mark + 2).split(",")[0].trim().equals(item.getName())) {
						sqlInputSplit[i] = DSTOper.getDSTValue(dataDict, sqlInputSplit[i]);
						break;
					}
				}
			}
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < sqlInputSplit.length; i++) {
			buffer.append(sqlInputSplit[i]);
			if ((i + 1) != sqlInputSplit.length) {
				buffer.append(",");
			}
		}
		return buffer.toString();
	}

	/**
	 * SQL查询输出信息脱敏操作
	 * 
	 * @return 脱敏后的 SQL_OUTPUT
	 */
	private static String desnsSqlOutput(String sql, String sqlOutput, DataElement dataElement) {
		Iterator<String> itemNameIter = dataElement.getItemList().keySet().iterator();
		String sqlFirstDeal = sql.toLowerCase();
		// 只对查询SQL进行脱敏
		if (!sqlFirstDeal.startsWith("select")) {
			return sqlOutput;
		}

		// 匹配SQL查询的那几个字段
		String sqlNextDeal = sql.substring("select".length() + 1, sqlFirstDeal.indexOf("from"));
		String[] sqlEndDeal = sqlNextDeal.split(",");
		String[] sqlOutputResultList = sqlOutput.split(System.getProperty("line.separator"));
		Map<Integer, DataDict> messMap = new HashMap<>();
		// 匹配到 需要脱敏的 字段index
		while (itemNameIter.hasNext()) {
			DataElemItem item = dataElement.getItemList().get(itemNameIter.next());
			DataDict dataDict = item.getDataDict();
			if (dataDict != null && dataDict.isDesensitization()) {
				for (int i = 0; i < sqlEndDeal.length; i++) {
					if (sqlEndDeal[i].trim().equals(item.getName())) { // 存下脱敏字段index
						// This maps a selected column position to its dictionary. If several items
						// match one column, the last item iterated wins.
						messMap.put(i, dataDict);
						break;
					}
				}
			}
		}
		if (messMap.size() == 0) {
			return sqlOutput;
		}
		StringBuffer strBuffer = new StringBuffer();
		for (int i = 0; i < sqlOutputResultList.length; i++) {
			String sqlOutOne = sqlOutputResultList[i];
			// For a line such as "[1]abc,123", the prefix "[1]" is kept as it is and "abc,123" is
			// split into fields. If a line has no "]", the prefix is empty.
			String row = sqlOutOne.substring(0, sqlOutOne.indexOf("]") + 1);
			String rowMess = sqlOutOne.substring(sqlOutOne.indexOf("]") + 1);
			String[] sqlOutOneDeal = rowMess.split(",", -1);
			// 对当前字段脱敏处理
			for (Integer num : messMap.keySet()) {
				sqlOutOneDeal[num] = DSTOper.getDSTValue(messMap.get(num), sqlOutOneDeal[num]);
			}
			StringBuffer buffer = new StringBuffer(row);
			for (int j = 0; j < sqlOutOneDeal.length; j++) {
				buffer.append(sqlOutOneDeal[j]);
				if ((j + 1) != sqlOutOneDeal.length) {
					buffer.append(",");
				}
			}
			// Lines are split on the platform separator but always joined with "\r\n", including
			// after the last line.
			strBuffer.append(buffer + "\r\n");
		}
		return strBuffer.toString();
	}

}
