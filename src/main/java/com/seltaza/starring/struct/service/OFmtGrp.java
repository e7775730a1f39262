/*
 * Holds one output format group with the same seven string fields as IFmtGrp: an id, static and
 * application formats, a repeat limit, the element holding the current repeat count, a repeat
 * condition and a trigger condition for the application format. Values are stored and returned as
 * given, without parsing. getName returns the id, print writes every field, objectClone returns a
 * field-by-field copy and toXML returns null.
 */
package com.seltaza.starring.struct.service;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

public class OFmtGrp implements Serializable,Cloneable,IResData
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * 固定格式滚动标识.<br/>
	 * */
	private String id;
	/**
	 * 静态报文格式.<br/>
	 * */
	private String mFmt;
	/**
	 * 应用格式.<br/>
	 * */
	private String eFmt;
	/**
	 * 重复上限.<br/>
	 * */
	private String retCycle;
	/**
	 * 当前重复次数所在数据元素.<br/>
	 * */
	private String cycle;
	/**
	 * 重复的条件.<br/>
	 * */
	private String cycleCond;
	/**
	 * 应用格式触发条件.<br/>
	 * */
	private String eFmtCond;
	/**
	 * @return id 固定格式滚动标识.<br/>
	 * */
	public String getId()
	{
		return id;
	}
	/**
	 * @param id 固定格式滚动标识.
	 * */
	public void setId(String id) 
	{
		this.id = id;
	}
	/**
	 * @return mFmt 静态报文格式.<br/>
	 * */
	public String getmFmt() 
	{
		return mFmt;
	}
	/**
	 * @param mf 静态报文格式.<br/>
	 * */
	public void setmFmt(String mf) 
	{
		this.mFmt = mf;
	}
	/**
	 * @return eFmt 应用格式.<br/>
	 * */
	public String geteFmt() 
	{
		return eFmt;
	}
	/**
	 * @param efmt 应用格式.
	 * */
	public void seteFmt(String efmt)
	{
		this.eFmt = efmt;
	}
	/**
	 * @return retCycle 重复上限.<br/>
	 * */
	public String getRetCycle() 
	{
		return retCycle;
	}
	/**
	 * @param retCycle 重复上限.
	 * */
	public void setRetCycle(String retCycle)
	{
		this.retCycle = retCycle;
	}
	/**
	 * @return cycle 当前重复次数所在数据元素.<br/>
	 * */
	public String getCycle() 
	{
		return cycle;
	}
	/**
	 * @param cycle 当前重复次数所在数据元素.
	 * */
	public void setCycle(String cycle) 
	{
		this.cycle = cycle;
	}
	/**
	 * @return cycleCond 重复的条件.<br/>
	 * */
	public String getCycleCond() 
	{
		return cycleCond;
	}
	/**
	 * @param cycleCond 重复的条件.
	 * */
	public void setCycleCond(String cycleCond) 
	{
		this.cycleCond = cycleCond;
	}
	/**
	 * @return eFmtCond 应用格式触发条件.<br/>
	 * */
	public String geteFmtCond()
	{
		return eFmtCond;
	}
	/**
	 * @param efmtCond 应用格式触发条件.
	 * */
	public void seteFmtCond(String efmtCond) 
	{
		this.eFmtCond = efmtCond;
	}
	
	@Override
	public String getName() 
	{
		// Returns the id, which is null until setId is called.
		return id;
	}
	
	@Override
	public void print() 
	{
		System.out.println("----OFmtGrp:" + getName() + "----");
		System.out.println("Id:" + id);
		System.out.println("MFmt:" + mFmt);
		System.out.println("EFmt:" + eFmt);
		System.out.println("RetCycle:" + retCycle);
		System.out.println("Cycle:" + cycle);
		System.out.println("CycleCond:" + cycleCond);
		System.out.println("EFmtCond:" + eFmtCond);
	}
	@Override
	public Object objectClone()
	{
		OFmtGrp cloneed = null;
		try 
		{
			// All fields are Strings, so the shallow copy holds only immutable values and can be
			// changed independently of the original. Null is returned only if cloning were
			// refused, which implementing Cloneable prevents.
			cloneed = (OFmtGrp)super.clone();
		} 
		catch (CloneNotSupportedException e) 
		{
			e.printStackTrace();
		}
		return cloneed;
	}
	
	@Override
	public String toXML() 
	{
		return null;
	}
}
