/*
 * Formats one database-log entry per SQL execution. The five-argument constructor resets the
 * inherited currentBuffer and writes the header and a DataSrc/SQLID/Type/InElemName/OutElemName
 * block ending in an open SQLstr:[. writeDBLog then completes that entry with the SQL text, input,
 * output, status, row count and delay. Outside production the entry goes to database.log; in
 * production a shorter entry without the output is appended to the buffer held by
 * DtaInfo.getInstance() instead.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;

import java.util.List;

/**
 * 列出写数据库日志方法的具体实现。
 */
public class DBLog extends TrcLog {

	/**
	 * Captured once when the object is created; headDbLog checks it, while writeDBLog checks the
	 * log level again itself.
	 */
	private boolean isPrintLog = isLog(TrcLog.DB);
    public boolean isPrintLog() {
		return isPrintLog;
	}

	public void setPrintLog(boolean isPrintLog) {
		this.isPrintLog = isPrintLog;
	}

	private String sqlID;
    /**
     * Leaves currentBuffer as it is, unlike the five-argument constructor.
     */
    public DBLog(){
    }

    public DBLog(String dataSrc,String sqlID,int type,String inElemName,String outElemName) {
        currentBuffer.delete(0,currentBuffer.length());
        currentBuffer.append(headBuffer);
        // For example dataSrc ds1, SQL ID rev and type 6 give DataSrc[ds1] SQLID[rev] Type[6] on
        // the first line.
        String temp = String.format(ITEMPLATE, new Object[]{dataSrc,sqlID,type,inElemName,outElemName});
        currentBuffer.append(temp);
        this.sqlID=sqlID;
    }

    public StringBuffer getStringBuffer() {
		return currentBuffer;
	}

	private static final String ITEMPLATE =
        "DataSrc[%s] SQLID[%s] Type[%s]"+SysDef.LINE_SP+
        "InElemName[%s] OutElemName[%s]"+SysDef.LINE_SP+"SQLstr:[";

    public void headDbLog(String dataSource)throws BaseException{
        if (!isPrintLog) {
			return;
		}
        currentBuffer.append(dataSource);
    }

    public void writeContent(List elementList,List tableNameList,List dataList)throws BaseException{

    }

    

	public void writeDBLog(String sqlStr,String input,String output, boolean status,int rec,long time)throws BaseException{
		try{
			if(!isLog(TrcLog.DB)) return;
			if(!production){
				currentBuffer.append(sqlStr).append("]").append(SysDef.LINE_SP);
				currentBuffer.append("Input:").append(input).append(SysDef.LINE_SP);
				// Non-empty output gets no line separator, so Result:[ follows it directly; empty
				// or null output is followed by one.
				if(null!=output&&output.length()>0){
					currentBuffer.append("Output:").append(output);
				}else{
					currentBuffer.append("Output:").append(output).append(SysDef.LINE_SP);
				}
		
				currentBuffer.append("Result:[");
				if(status){
					currentBuffer.append("Succ]");
				}else{
					currentBuffer.append("Fail]");
				}
				currentBuffer.append(" Rec[").append(rec).append("] Delay[");
				currentBuffer.append(time).append("ms]");
				currentBuffer.append(SysDef.LINE_SP);
				writeLog(getFileAbsolutePath(),currentBuffer.toString());	
			}else{
				String temp = String.format(TEMPLATE, DateTool.getTimeMil(),"DB");
				DtaInfo dtaInfo = DtaInfo.getInstance();
				// The step joins the parent and current step numbers from DtaInfo and replaces the
				// @@STEP@@ marker in the inherited TEMPLATE.
				String step = dtaInfo.getParentLogStepNo()+dtaInfo.getLogStepNo();
				temp = StringTool.replace(temp, "@@STEP@@", step);
				// Marks on DtaInfo that production log text is waiting in its buffer, since this
				// branch writes no file itself.
				dtaInfo.setProductionLogFlag(true);
				StringBuffer buffer = dtaInfo.getLogBuffer();
				buffer.append(temp);
				buffer.append("SQL:[").append(sqlStr).append("]").append(SysDef.LINE_SP);
				buffer.append("Input:").append(input).append(SysDef.LINE_SP);
				buffer.append("Result:[");
				if(status){
					buffer.append("Succ]");
				}else{
					buffer.append("Fail]");
				}
				buffer.append(" Rec[").append(rec).append("] Delay[");
				buffer.append(time).append("ms]");
				buffer.append(SysDef.LINE_SP).append(SysDef.LINE_SP);
			}
			
		} catch(BaseException be){
			throw be;
		}
	}

    public String getFileAbsolutePath()throws BaseException {
      return getLogFileName("database.log");
    }

}
