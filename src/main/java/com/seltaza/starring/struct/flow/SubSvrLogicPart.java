/*
 * Describes a call to a sub-service inside a flow: the service name, a separate call name, the
 * names of the element-mapping tables for input and output, and two flags. Everything is plain
 * fields with accessors. Both flags start false, so a part built by FlowParam.getInstance for code
 * 4 has neither set until a setter is called.
 */
package com.seltaza.starring.struct.flow;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/**
 * 业务服务测试平台系统
 * 交易流程参数->子业务逻辑
 *
 */
public class SubSvrLogicPart extends Part implements Serializable,Cloneable,IResData
{

	/**
	 * 串化版本
	 */
	private static final long serialVersionUID = 1L;

	//子交易的服务名名称
	private String 					 svcName;
	// 子交易的ALA调用名称
	private String 					 alaName;
	//服务输入用元素映射表名称
	private String 					 inElmapName;
	//服务输出用元素映射表名称
	private String 					 outElmapName;
	// 处理事件标志 true / false
	private boolean				 	 handlingEvent=false;
	// 扩展业务事务块标识	 true / false
	private boolean 				 extendsTran =false;

	public String getSvcName()
	{
		return svcName;
	}

	/**
	 * Kept separate from svcName; each has its own setter, and neither is derived from the other.
	 */
	public String getAlaName()
	{
		return alaName;
	}
	
	public void setAlaName(String alaName)
	{
		this.alaName=alaName;
	}
	
	public void setSvcName(String svcName)
	{
		this.svcName = svcName;
	}

	public String getInElmapName()
	{
		return inElmapName;
	}

	public void setInElmapName(String inElmapName)
	{
		this.inElmapName = inElmapName;
	}

	public String getOutElmapName()
	{
		return outElmapName;
	}

	public void setOutElmapName(String outElmapName)
	{
		this.outElmapName = outElmapName;
	}

	/**
	 * Named isHandlingEvent, the boolean getter form, so bean-style tools see a property called
	 * handlingEvent.
	 */
	public boolean isHandlingEvent()
	{
		return this.handlingEvent;
	}
	
	public void setHandlingEvent(boolean handlingEvent)
	{
		this.handlingEvent=handlingEvent;
	}
	
	public boolean isExtendsTran()
	{
		return this.extendsTran;
	}
	
	public void setExtendsTran(boolean extendsTran)
	{
		this.extendsTran=extendsTran;
	}




	@Override
	public void print ()
	{

	}

	@Override
	public Object objectClone ()
	{
		return null;
	}

	@Override
	public String toXML ()
	{
		return null;
	}

	
	
}
