/*
 * Records one SQL statement run by a database service for its log. The time and day are fixed from
 * a Date when the object is built, while the SQL text, result, affected row count and elapsed time
 * are set afterwards.
 */
package com.seltaza.starring.struct.bean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 数据库服务日志信息
 *
 */
public class DBServSqlInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	private String time;//流水时间
	private String dayTime;//日志日期
	private String sqlStr;
	private String processState;//处理结果
	private Integer recordRec;//影响记录数
	private Long processTime;//处理耗时
	
	/**
	 * Splits one Date into a time of day with milliseconds and a separate day string, both in the
	 * JVM's default time zone; neither has a setter, so they stay as built.
	 */
	public DBServSqlInfo(Date date){
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
        this.time = sdf.format(date);
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        this.dayTime = sdf.format(date);
	}
	public String getSqlStr() {
		return sqlStr;
	}
	public void setSqlStr(String sqlStr) {
		this.sqlStr = sqlStr;
	}
	public String getProcessState() {
		return processState;
	}
	public void setProcessState(String processState) {
		this.processState = processState;
	}
	public Integer getRecordRec() {
		return recordRec;
	}
	public void setRecordRec(Integer recordRec) {
		this.recordRec = recordRec;
	}
	public Long getProcessTime() {
		return processTime;
	}
	public void setProcessTime(Long processTime) {
		this.processTime = processTime;
	}
	public String getTime() {
		return time;
	}
	
	public String getDayTime() {
		return dayTime;
	}
	
	
	
	
}
