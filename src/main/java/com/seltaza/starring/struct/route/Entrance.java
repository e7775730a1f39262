package com.seltaza.starring.struct.route;

import com.seltaza.starring.struct.IResData;

import java.io.Serializable;

/** 
 * 入口定义.
 */
public class Entrance implements Serializable,Cloneable,IResData
{	
	/**
	 * dstType holds one of the constants below (1 to 5). Route.getDstType() turns them into names
	 * and writes POINT_OUT as "OUT". The default 0 matches none of them and is written as an empty
	 * string.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * DTA.
	 */
	public static final int DTA 		 =  1;
	/**
	 * ALA.
	 */
	public static final int ALA 		 =  2;
	/**
	 * NODE.
	 */
	public static final int NODE 		 =  3;
	/**
	 * OUT.
	 */
	public static final int POINT_OUT 	 =  4;
	/**
	 * LINK.
	 */
	public static final int LINK 		 =  5;
	/** 
	 * 入口描述
	 */
	private String desc;
	/**
	 * 是否需要应答.
	 */
	private boolean respond=false;
	/**
	 * 入口目的地(LINK，NODE，DTA居多).
	 */
	private String destination;
	/**
	 * 入口类型.
	 */
	private int dstType;
	/**
	 * Service名.
	 */
	private String svcName;
	/**
	 * 节点名.
	 */
	private String nodeName;
	/**
	 * 路由条件表达式.
	 */
	private String expr;

	/**
	 * @return desc.
	 */
	@Override
	public String getName() 
	{
		// The entrance is named by its description, so the name is null until setDesc() is called.
		return desc;
	}
	
	@Override
	public void print() 
	{
		System.out.println("----Entrance----");
		System.out.println("Desc:"		+ desc);
		System.out.println("respond:"	+ respond);
		System.out.println("destination:"+ destination);
		System.out.println("dstType:"	+ dstType);
		System.out.println("svcName:"	+ svcName);
		System.out.println("nodeName:"	+ nodeName);
		System.out.println("expr:"		+ expr);
	}
	

	@Override
	public Object objectClone()
	{
		Entrance entrance = null;
		try
		{
			// Every field is a primitive or an immutable String, so the shallow copy from
			// super.clone() shares no mutable state with the original.
			entrance = (Entrance)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		return entrance;
	}
	
	/**
	 * 返回desc.
	 * @return desc.
	 */
	public String getDesc()
	{
		return desc;
	}
	
	/**
	 * @param desc 设置desc.
	 */
	public void setDesc(String desc)
	{
		this.desc = desc;
	}
	
	/**
	 * 返回是否需要应答.<br/>
	 * @return respond
	 * */
	public boolean isRespond()
	{
		return respond;
	}
	
	/**
	 * @param respond 是否需要应答
	 * */
	public void setRespond(boolean respond)
	{
		this.respond = respond;
	}
	
	/**
	 * 返回入口目标.<br/>
	 * @return destination
	 */
	public String getDestination()
	{
		return destination;
	}

	/**
	 * @param destination 入口目标
	 */
	public void setDestination(String destination)
	{
		this.destination = destination;
	}
	
	/**
	 * 获取目的地类型.<br/>
	 * @return dstType
	 * */
	public int getDstType()
	{
		return dstType;
	}

	/**
	 * 设置目的地类型.<br/>
	 * @param dstType 目的地类型
	 */
	public void setDstType(int dstType)
	{
		this.dstType = dstType;
	}

	/**
	 * 获取服务名称.<br/>
	 * @return svcName
	 */
	public String getSvcName()
	{
		return svcName;
	}

	/**
	 * @param svcName 服务名称
	 */
	public void setSvcName(String svcName)
	{
		this.svcName = svcName;
	}

	/**
	 * @return nodeName 节点名称
	 */
	public String getNodeName()
    {
        return nodeName;
    }

	/**
	 * @param nodeName 节点名称
	 */
	public void setNodeName(String nodeName)
	{
		this.nodeName = nodeName;
	}
	
	/**
	 * 获取表达式.<br/>
	 * @return expr
	 * */
	public String getExpr()
	{
		return expr;
	}

	/**
	 * @param expr 设置表达式
	 */
	public void setExpr(String expr)
	{
		this.expr = expr;
	}
	
	@Override
	public String toXML() 
	{
		// Always null; entrances are written to XML by Route.toXML() instead.
		return null;
	}
	
}
