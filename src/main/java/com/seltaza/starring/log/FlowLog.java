/*
 * Collects FlowLogItem entries for one service's flow and writes them as a nested Begin/End
 * listing to flow.log. The constructor puts the header and service name into currentBuffer, and
 * addItem collects entries. writeLog renders the list recursively after that header and writes the
 * buffer.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;

import java.util.ArrayList;

public class FlowLog extends TrcLog
{
	
	private static final String ITEM_TEMPLATE =
		"["+"%d"+"] "+"Type["+"%s"+"] "+"Desc["+"%s"+"] "+"MTime["+"%s"+"] "+"STAT["+"%s"+"]"+SysDef.LINE_SP;
		

	// 流程信息记录
	private ArrayList<FlowLogItem> itemList = new ArrayList<FlowLogItem>();

	// 是否打印日志
	private boolean isPrintLog = isLog(TrcLog.FLOW);
	
	public FlowLog(String svcName)
	{
        // When FLOW logging is off, or production mode is on, the buffer is left untouched.
        if (!isPrintLog)
        {
			return;
        }

		if(production)
			return ;
        currentBuffer.delete(0, currentBuffer.length());
        currentBuffer.append(headBuffer);
		currentBuffer.append("SVCNAME["+svcName+"]").append(SysDef.LINE_SP);
	}

	public ArrayList<FlowLogItem> getItemList()
	{
		return itemList;
	}

	public void setItemList(ArrayList<FlowLogItem> itemList)
	{
		this.itemList = itemList;
	}
	
	/**
	 * 增加日志信息项
	 * @param item 日志信息项
	 */
	public void addItem(FlowLogItem item)
	{
		itemList.add(item);
	}

	/**
	 * 输出日志
	 * @throws BaseException
	 */
	public void writeLog() throws BaseException
	{
        if (!isPrintLog)
        {
			return;
        }
		
        // Items are rendered after the header the constructor put in the buffer.
        writeItemList(currentBuffer,itemList);
        writeLog(getFileAbsolutePath(),currentBuffer.toString());
        
	}

	public void writeItemList(StringBuffer currentBuffer,ArrayList<FlowLogItem> itemList)
	{
		// Numbering restarts at 1 in each list, so nested items are numbered within their parent.
		// For example, two top items where the first has two children are numbered 1, 1, 2, 2.
		int i = 1;
		for(FlowLogItem item : itemList)
		{
			// setId changes the item itself, so ids follow list order each time the log is
			// written.
			item.setId(i);
			currentBuffer.append(item.toHeadString());
			currentBuffer.append("Begin").append(SysDef.LINE_SP);
			currentBuffer.append("\t").append(item.getBody());

			// Only items with a non-empty sub-list get an End line after their children; items
			// without children stop after their body.
			if((null != item.getSubList()) && (item.getSubList().size() > 0))
			{
				writeItemList(currentBuffer,item.getSubList());
				
				// 子项列表输出完成，输出结束项
				currentBuffer.append(item.toHeadString());
				currentBuffer.append("End").append(SysDef.LINE_SP);
			}
			i++;
		}
	}
	public String getFileAbsolutePath() throws BaseException
	{
		return getLogFileName("flow.log");
	}
}
