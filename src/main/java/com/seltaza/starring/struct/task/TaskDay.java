/*
 * Describes the days a repeating task runs on: a type choosing week or month rules, a week
 * sub-type, and the string plans for last-week-day, weekly and monthly selection. Task.toXML reads
 * these getters to build its TaskDay element, while this class returns null from both getName and
 * toXML.
 */
package com.seltaza.starring.struct.task;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/** 
 *@类功能描述：任务每期执行时间结构
 **/
public class TaskDay implements Serializable, Cloneable, IResData{
	private static final long serialVersionUID = 1L;
    private int type;//类型 1：周 2：月
    private int weekType;//周类型 1：X月的Y周， 2：每周
    private String lastWeekDay;//X月的Y周
    private String weekBitMap;//每周执行计划
    private String monthBitMap;//每月执行计划
    public String getName()
    {
      return null;
    }
    /**
     * Writes every field to standard output, one per line.
     */
    public void print()
    {
      System.out.println("  ----TaskDay----");
      System.out.println("  Type:"+type);
      System.out.println("  weekType:"+weekType);
      System.out.println("  lastWeekDay:"+lastWeekDay);
      System.out.println("  weekBitMap:"+weekBitMap);
      System.out.println("  monthBitMap:"+monthBitMap);
      
    }
    /**
     * A shallow clone is enough because every field is an int or an immutable String; null is
     * returned only if clone() throws.
     */
    public Object objectClone() {
      Object o = null;
      try {
        o = clone();
      }
      catch (CloneNotSupportedException e) {
        e.printStackTrace();
      }
      return o;
    }
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getWeekType() {
		return weekType;
	}
	public void setWeekType(int weekType) {
		this.weekType = weekType;
	}
	public String getLastWeekDay() {
		return lastWeekDay;
	}
	public void setLastWeekDay(String lastWeekDay) {
		this.lastWeekDay = lastWeekDay;
	}
	public String getWeekBitMap() {
		return weekBitMap;
	}
	public void setWeekBitMap(String weekBitMap) {
		this.weekBitMap = weekBitMap;
	}
	public String getMonthBitMap() {
		return monthBitMap;
	}
	public void setMonthBitMap(String monthBitMap) {
		this.monthBitMap = monthBitMap;
	}
	@Override
	public String toXML() {
		return null;
	}

}
