/*
 * Traces the evaluation of one expression. The constructor resets currentBuffer, writes the header
 * and the expression text, and starts a timer. writeExprLog later adds the result type, value and
 * elapsed time. In production mode that short form goes to the DtaInfo log buffer. Otherwise every
 * element operation recorded by DEOper is listed, with values masked through DSTOper when
 * desensitization is on, and the buffer is written to expr.log. The constructor must run first,
 * since writeExprLog relies on the start time and the prepared buffer.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.datapool.DEOper;
import com.seltaza.starring.log.datapool.DSTOper;
import com.seltaza.starring.log.datapool.OperRec;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;

public class ExprLog extends TrcLog {

	/**
	 * 元素值结果格式化模板
	 */
	private static final String RESULT_ITEMPLATE = "RESULT TYPE[%s], VALUE[%s] "
			+ SysDef.LINE_SP;
	
	/**
	 * 带耗时的结果模板
	 */
	private static final String RESULT_ITEMPLATE_PTIME = "RESULT TYPE[%s], VALUE[%s] PTIME[%s]"
			+ SysDef.LINE_SP;

	/**
	 * 元素操作记录详目格式化模板
	 */
	private static final String DEOPER_ITEM = "EPID=\"%s\", NAME=\"%s\", IDX=\"%d\", OPERTYPE=\"%s\", TYPE=\"%s\", VALUE=\"";

	/**
	 * 是否打印日志
	 */
	private boolean isPrintLog = isLog(TrcLog.EXPR);

	/**
	 * 脚本
	 */
	private String expr;
	
	/**
	 * 解析表达式时间
	 */
	private Long time;
	
	/**
	 * 执行脚本记录日志
	 * 
	 * @param expr
	 *            表达式，脚本
	 */
	public ExprLog(String expr) {
		this.expr = expr;
		// The buffer is cleared first so this record starts with only the header.
		currentBuffer.delete(0, currentBuffer.length());
		currentBuffer.append(headBuffer);
		currentBuffer.append("EXPR[" + expr + "]").append(SysDef.LINE_SP);
		// Start time in milliseconds; writeExprLog subtracts it to report PTIME.
		time = System.currentTimeMillis();
	}
	
	/**
	 * 将执行脚本的结果记录在日志中
	 * 
	 * @param result
	 *            结果
	 */
	public void writeExprLog(Object result) throws BaseException {
		// isPrintLog was evaluated when the object was created, so a change to EXPR logging after
		// that is not seen here.
		if (!isPrintLog) return;
		// The type is the result's simple class name, or NULL for a null result.
		String typeName = (null == result) ? "NULL" : result.getClass().getSimpleName();
		
		// In production, TEMPLATE is filled with the time and tag EXPR, and @@STEP@@ becomes
		// parent plus current step number. The record is appended to the DtaInfo log buffer with
		// the flag set. The method then returns without listing operations or writing a file.
		if(production){
			String temp = String.format(TEMPLATE, DateTool.getTimeMil(),"EXPR");
			DtaInfo dtaInfo = DtaInfo.getInstance();
			String step = dtaInfo.getParentLogStepNo() + dtaInfo.getLogStepNo();
			temp= StringTool.replace(temp, "@@STEP@@", step);
			dtaInfo.setProductionLogFlag(true);
			StringBuffer buffer = dtaInfo.getLogBuffer();
			buffer.append(temp);
			buffer.append("EXPR[" + expr + "]").append(SysDef.LINE_SP);
			buffer.append(String.format(RESULT_ITEMPLATE, typeName, result));
			// RESULT_ITEMPLATE ends with a line separator, so PTIME starts the next line, e.g. '
			// PTIME[12ms]'.
			buffer.append(" PTIME[").append(System.currentTimeMillis() - time).append("ms]");
			buffer.append(SysDef.LINE_SP);
			return;
		}
		
		//元素操作个数
		int operNum = DEOper.getOperNum();
		//解析此表达式所用的时间。
		String timeStr=System.currentTimeMillis() - time + "";
		currentBuffer.append(String.format(RESULT_ITEMPLATE_PTIME, typeName, result, timeStr));
		currentBuffer.append("---- OPERATED ELEMENTS[" + operNum + "] ----" + SysDef.LINE_SP);
		String elName = null;
		String operType = null;
		String[] elValue = null;
		String elType = null;
		OperRec oper=null;
		// The desensitization switch is read once per call, not once per element.
		boolean isDesensitization = PoolOperate.getCurrVerParmPool().getEsadmin().isDesensitization();
		for (int i = 0; i < operNum; i++) {
			oper = DEOper.getOperRec(i);
			elName = oper.getElName();
			int idx = oper.getIdx();
			operType = "";
			// An unknown operation type leaves OPERTYPE empty.
			switch (oper.getOperType()) {
			case DEOper.GET:
				operType = "GET";
				break;
			case DEOper.PUT:
				operType = "PUT";
				break;
			case DEOper.DEL:
				operType = "DEL";
				break;
			}
			elValue = oper.getElValue();
			String epid = oper.getEpId();
			switch (oper.getDataType()) {
            case SystemParameter.DSTRING:
                elType = "STRING";
                break;
            case SystemParameter.DINT:
                elType = "INT";
                break;
            case SystemParameter.DLONG:
                elType = "LONG";
                break;
            case SystemParameter.DSHORT:
                elType = "SHORT";
                break;
            case SystemParameter.DFLOAT:
                elType = "FLOAT";
                break;
            case SystemParameter.DDOUBLE:
                elType = "DOUBLE";
                break;
            case SystemParameter.DCHAR:
                elType = "CHAR";
                break;
            case SystemParameter.DBINARY:
                elType = "BINARY";
                break;
            case SystemParameter.DBOOLEAN:
                elType = "BOOLEAN";
                break;
			// Any data type outside the list is shown as NULL, so elType is set on every pass.
			default:
                elType = "NULL";
                break;
			}

			// DEOPER_ITEM ends with an opening quote after VALUE=, and the closing quote is added
			// at the end of the loop. For example, a PUT of STRING element acct at index 0 with
			// values a and b yields ...OPERTYPE="PUT", TYPE="STRING", VALUE="[a] [b] ".
			currentBuffer.append(String.format(DEOPER_ITEM, epid, elName, idx,
					operType, elType));
			DataDict dataDict = null;
			// The dictionary is looked up only when desensitization is on; otherwise dataDict
			// stays null and values print unchanged.
			if(isDesensitization)
				dataDict = DSTOper.getDataDictByElName(elName);	
			// 二进制元素只记录第一个值
			if (oper.getDataType() == SystemParameter.DBINARY && null != elValue) {
				if (dataDict!=null&&dataDict.isDesensitization()) {
					currentBuffer.append("[" + DSTOper.getDSTValue(dataDict,elValue[0]) + "]");
				} else {
					currentBuffer.append("[" + elValue[0] + "]");
				}
			} else {
				// A null value array prints as [Null] rather than failing.
				if (null == elValue) {
					currentBuffer.append("[Null] ");
				} else {
					for (int j = 0; j < elValue.length; j++) {
						if (dataDict!=null&&dataDict.isDesensitization()) {
							currentBuffer.append("[" + DSTOper.getDSTValue(dataDict,elValue[j]) + "]");
						} else {
							currentBuffer.append("[" + elValue[j] + "] ");
						}
					}
				}
			}
			currentBuffer.append("\"" + SysDef.LINE_SP);
		}
		try {
			// EXPR logging is checked again right before the write to the path from
			// getFileAbsolutePath().
			if (isLog(TrcLog.EXPR)) {
				writeLog(getFileAbsolutePath(), currentBuffer.toString());
			}
		} catch (BaseException be) {
			throw be;
		}
	}

	/**
	 * 获取脚本日志存放路径
	 */
	public String getFileAbsolutePath() throws BaseException {
		// The name expr.log is turned into a path by the inherited getLogFileName.
		return getLogFileName("expr.log");
	}
}
