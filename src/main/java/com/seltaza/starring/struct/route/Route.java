/*
 * Describes one routing rule: an id, a request or response type, a service expression, an overall
 * route expression and an ordered list of Entrance objects, plus the source file and the owning
 * node class. Setters fill it, and objectClone copies it with fresh Entrance objects. toXML turns
 * the rule and its entrances into a pretty-printed XML string, using getRuleType and getDstType to
 * turn the numeric codes into names.
 */
package com.seltaza.starring.struct.route;

import com.seltaza.starring.struct.IResData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 路由规则定义.<br/>
 */
public class Route implements Serializable,Cloneable,IResData
{
	private static final long serialVersionUID = 1L;
	/**
	 * 路由规则ID.
	 * */
	private String ruleID;
	/**
	 * 路由类型:
	 * 1 Request,2 Response.
	 * */
	private int	ruleType	 = 1;
	/**
	 * 服务匹配表达式or缺省.
	 * */
	private String  svcExpr;
	/**
	 * 路由总体表达式.
	 * */
	private String routeExpr;
	/**
	 * 入口表.
	 * */
	private ArrayList<Entrance> entranceTab = new ArrayList<Entrance>();
	/**
	 * 规则文件路径.<br/>
	 */
	private String sourceFile = "";
	/**
	 * 所属节点Name属性值.
	 * */
	private String nodeClassName = "未分类";
	/**
	 * 所属节点Desc属性值.
	 * */
	private String nodeClassDesc = "未分类";

	@Override
	public String getName() 
	{
		return ruleID;
	}
	
	@Override
	public void print()
	{
		System.out.println("ruleID:"     + this.ruleID);
		System.out.println("ruleType:"   + this.ruleType);
		System.out.println("svcExpr:"    + this.svcExpr);
		System.out.println("routeExpr:"  + this.routeExpr);
		
		for(Entrance entrc : entranceTab)
			entrc.print();
	}
	
	@Override
	public Object objectClone()
	{
		Route route = null;
		try 
		{
			route = (Route)super.clone();
		} 
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
		}
		// The entrance list is rebuilt so the copy does not share Entrance objects with the
		// original: each one is copied through its own objectClone. A null or empty list gives the
		// copy a new empty list, never null. For example, two entrances yield a new list holding
		// two new Entrance objects in the same order.
		ArrayList<Entrance>entranceTab=this.getEntranceTab();
		ArrayList<Entrance>entranceTabNew=new ArrayList<Entrance>();
		int size=null==entranceTab?0:entranceTab.size();
		if(null!=entranceTab&&size>0)
		{
			for(Entrance entrancel:entranceTab){
				Entrance entranceln=(Entrance)entrancel.objectClone();
				entranceTabNew.add(entranceln);
			}
		}
		
		// The route is null only if super.clone failed, and then null is returned.
		if(route!=null)
			route.setEntranceTab(entranceTabNew);
		return route;
	}
	
	/**
	 * @return ruleID.
	 */
	public String getRuleID()
	{
		return ruleID;
	}

	/**
	 * @param ruleID 规则ID.
	 */
	public void setRuleID(String ruleID)
	{
		this.ruleID = ruleID;
	}

	/**
	 * @return ruleType 规则类型.
	 */
    public int getRuleType()
	{
		return ruleType;
	}

	/**
	 * @param ruleType 规则类型.
	 */
	public void setRuleType(int ruleType)
	{
		this.ruleType = ruleType;
	}

	/**
	 * @return svcExpr 服务表达式.
	 */
    public String getSvcExpr()
	{
		return svcExpr;
	}

	/**
	 * @param svcExpr 服务表达式.
	 */
	public void setSvcExpr(String svcExpr)
	{
		this.svcExpr = svcExpr;
	}

	/**
	 * @return routeExpr 路由表达式.
	 */
	public String getRouteExpr() 
	{
		return routeExpr;
	}

	/**
	 * @param routeExpr 路由表达式.
	 */
	public void setRouteExpr(String routeExpr) 
	{
		this.routeExpr = routeExpr;
	}

	/**
	 * @return entranceTab 入口表.
	 */
	public ArrayList<Entrance> getEntranceTab() 
	{
		return entranceTab;
	}

	/**
	 * @param entranceTab 入口表.
	 */
	public void setEntranceTab(ArrayList<Entrance> entranceTab)
	{
		this.entranceTab = entranceTab;
	}

	@Override
	public String toXML()
	{ 
		Document	document	= DocumentHelper.createDocument();
		Element		dom			= document.addElement("RouteTab");
		Element		root		= dom.addElement("RuleTab");
		// The tree is RouteTab, then RuleTab, then a single Rule per call. A ruleType of 1 is
		// written as Request, 2 as Response, and any other value as an empty attribute.
		Element		elem		= root.addElement("Rule");
		
		elem.addAttribute("RuleID", ruleID); 
		elem.addAttribute("RuleType", this.getRuleType(ruleType));
		//规则所属节点
		Element nodeClass = elem.addElement("NodeClass");
		nodeClass.addAttribute("Name", nodeClassName);
		nodeClass.addAttribute("Desc", nodeClassDesc);
		
		Element SvcExpr = elem.addElement("SvcExpr");
		SvcExpr.addCDATA(svcExpr);
		
		Element RouteExpr = elem.addElement("RouteExpr");
		RouteExpr.addCDATA(routeExpr);

		Element EntranceTab = elem.addElement("EntranceTab");
		// RecNum is the entrance count, so it matches the number of Entrance children written
		// below. entranceTab must not be null here, since its size is taken directly.
		EntranceTab.addAttribute("RecNum",entranceTab.size()+"");
		
		Iterator<Entrance> it_route = entranceTab.iterator();
		
		while(it_route.hasNext())
		{
			Entrance entrc = it_route.next();
			Element Entrance1 = EntranceTab.addElement("Entrance");
			
			Entrance1.addAttribute("Desc", entrc.getDesc());
			
			// Respond is written as yes or no, and DstType as the name from getDstType; for
			// example, dstType 4 becomes OUT.
			Entrance1.addAttribute("Respond",entrc.isRespond()?"yes":"no"); 
			
			Entrance1.addAttribute("DstType", this.getDstType(entrc.getDstType()));
			
			Entrance1.addAttribute("Destination", entrc.getDestination());
			
			Entrance1.addAttribute("SvcName", entrc.getSvcName());
			//节点名称
			Entrance1.addAttribute("NodeName", entrc.getNodeName());
			
			Element Expr = Entrance1.addElement("Expr");
			Expr.addCDATA(entrc.getExpr());
		}
		//提供对XML数据的格式化输出，格式化工作由OutputFormat来进行
		OutputFormat     format = OutputFormat.createPrettyPrint();
		StringWriter     writer = new StringWriter();
		XMLWriter    xmlwriter  = new XMLWriter(writer,format);
		
		try 
		{
			xmlwriter.write(document);
			// The string is taken before the finally block closes the writers, so closing does not
			// change the result. On an IOException the method falls through and returns an empty
			// string.
			return writer.toString();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			try 
			{
				if(writer!=null)
					writer.close();
				if(xmlwriter!=null)
					xmlwriter.close();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
		}
		return "";
	}
	
	public String getRuleType(int ruleType)
	{
		switch (ruleType) 
		{
		case 1:
			return "Request";
		case 2:
			return "Response";
		default:
			break;
		}
		return "";
	}
	
	/**
	 * Maps the Entrance type constants 1 to 5 to DTA, ALA, NODE, OUT and LINK. Any other value,
	 * including 0 for an Entrance whose type was never set, gives an empty string.
	 */
	public String getDstType(int DstType)
	{
		switch (DstType) 
		{
		case Entrance.DTA:
			return "DTA";
		case Entrance.ALA:
			return "ALA";
		case Entrance.NODE:
			return "NODE";
		case Entrance.POINT_OUT:
			return "OUT";
		case Entrance.LINK:
			return "LINK";
		default:
			break;
		}
		return "";
	}
	
    /**
     * The source file path is kept for callers only; toXML does not write it.
     */
    public String getSourceFile() 
    {
        return sourceFile;
    }
    public void setSourceFile(String sourceFile) 
    {
        this.sourceFile = sourceFile;
    }
    /**
     * The node class name and description both default to the same placeholder text, and toXML
     * writes them as the attributes of NodeClass.
     */
    public String getNodeClassName() 
    {
        return nodeClassName;
    }
    public void setNodeClassName(String nodeClassName) 
    {
        this.nodeClassName = nodeClassName;
    }
    public String getNodeClassDesc()
    {
        return nodeClassDesc;
    }
    public void setNodeClassDesc(String nodeClassDesc) 
    {
        this.nodeClassDesc = nodeClassDesc;
    }
	
	
}
