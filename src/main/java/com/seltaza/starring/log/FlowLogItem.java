/*
 * Holds one flow log entry. Its fields are filled through setters, and toHeadString renders them
 * into a single header line. The body and the nested entries from getSubList are only stored here,
 * so a caller walks the tree itself. The name is kept but is not part of the header, and a null
 * subList means the entry has no children.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.global.SysDef;

import java.util.ArrayList;

/**
 * 服务流程日志的一项(一个流程组件的执行记录),子组件的记录放在subList中,由FlowLog逐级输出
 */
public class FlowLogItem
{
	/**
	 * The five placeholders are filled in the order id, type, desc, time, status, and every header
	 * ends with the platform line separator.
	 */
	private static final String ITEM_TEMPLATE =
		"["+"%d"+"] "+"Type["+"%s"+"] "+"Desc["+"%s"+"] "+"MTime["+"%s"+"] "+"STAT["+"%s"+"]"+SysDef.LINE_SP;

	// 序号(输出时按层重新编号)
	private int id;
	// 组件名称
	private String name = "";
	// 组件描述
	private String desc = "";
	// 组件类型
	private int type;
	// 执行状态 true成功 false失败
	private boolean status = true;
	// 执行耗时(毫秒)
	private Long time = Long.valueOf(0);
	// 日志内容
	private String body = "";
	// 子组件日志项
	private ArrayList<FlowLogItem> subList = null;

	/**
	 * 日志项头信息,如 "[1] Type[3] Desc[计算] MTime[5] STAT[true]"
	 * @return 头信息(带换行)
	 */
	public String toHeadString()
	{
		// A null desc or time prints as the word null, because %s accepts null.
		return String.format(ITEM_TEMPLATE, id, type, desc, time, status);
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setStatus(boolean status)
	{
		this.status = status;
	}

	public void setTime(Long time)
	{
		this.time = time;
	}

	public String getBody()
	{
		return body;
	}

	public void setBody(String body)
	{
		this.body = body;
	}

	public ArrayList<FlowLogItem> getSubList()
	{
		return subList;
	}

	public void setSubList(ArrayList<FlowLogItem> subList)
	{
		this.subList = subList;
	}
}
