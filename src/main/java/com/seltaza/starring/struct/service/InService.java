/*
 * Describes one service's input and output conversion elements: two maps from element name to
 * SimpleDataElement, each with its own enable flag. The getters and setters expose the maps
 * directly, so callers fill them in place. toXML writes both maps in the same shape, InElemItemTab
 * and OutElemItemTab, where each DataElement lists its items by name, type and tag, and returns
 * pretty-printed XML. objectClone gives a shallow copy.
 */
package com.seltaza.starring.struct.service;

import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.dataelem.SimpleDataElemItem;
import com.seltaza.starring.struct.dataelem.SimpleDataElement;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * InService.<br/>
 */
public class InService implements Serializable,Cloneable,IResData
{
	private static final long serialVersionUID = 1L;
	/**
	 * SVC名称.<br/>
	 * */
	private String svcName;
	/**
	 * 是否启用.
	 */
	private boolean inEnable = false;
	/**
	 * 开始调用的Phyfmt的，转换属性输入元素.
	 */
	private ConcurrentHashMap<String,SimpleDataElement> inElemList = new ConcurrentHashMap<String,SimpleDataElement>();
	
	/**
	 * 是否启用.
	 */
	private boolean outEnable = false;
	/**
	 * 开始调用的Phyfmt的，转换属性输出元素.
	 */
	private ConcurrentHashMap<String,SimpleDataElement> outElemList = new ConcurrentHashMap<String,SimpleDataElement>();
    
	/**
	 * InService规则文件路径.
	 */
	private String sourceFile = "";

	@Override
	public String getName()
	{
		return svcName;
	}
	
	/**
	 * 返回输入数据元素列表.
	 * */
	public ConcurrentHashMap<String,SimpleDataElement> getInElemList() 
	{
		// Returns the live map rather than a copy, so entries a caller adds appear in later toXML
		// output.
		return inElemList;
	}

	public void setInElemList(ConcurrentHashMap<String,SimpleDataElement> inElemList) 
	{
		this.inElemList = inElemList;
	}

	public ConcurrentHashMap<String,SimpleDataElement> getOutElemList()
	{
		return outElemList;
	}

	public void setOutElemList(ConcurrentHashMap<String,SimpleDataElement> outElemList) 
	{
		this.outElemList = outElemList;
	}

	public String getSvcName() 
	{
		return svcName;
	}

	public void setSvcName(String svcName) 
	{
		this.svcName = svcName;
	}

	@Override
	public void print() 
	{
		System.out.println("----Service:" + getName() + "----");
		System.out.println("aName:" + svcName);
		System.out.println("iElemItemList" + inElemList);
		System.out.println("oElemItemList" + outElemList);
	}
	
    @Override
    public Object objectClone() 
    {
        InService cloneed = null;
        try 
        {
            // Object.clone copies field references, so the copy and the original share both
            // element maps, and any put or remove through one shows in the other.
            cloneed = (InService) super.clone();
        } 
        catch (CloneNotSupportedException e) 
        {
            e.printStackTrace();
        }
        return cloneed;
    }
	/**
	 *  返回是否启用.
	 * */
	public boolean isInEnable() 
	{
		return inEnable;
	}

	/**
	 *  设置是否启用.
	 * */
	public void setInEnable(boolean inEnable) 
	{
		this.inEnable = inEnable;
	}

	/**
	 *  返回是否启用.
	 * */
	public boolean isOutEnable() 
	{
		return outEnable;
	}

	/**
	 *  设置是否启用.
	 * */
	public void setOutEnable(boolean outEnable) 
	{
		this.outEnable = outEnable;
	}
	@Override
	public String toXML() 
	{
		Document	document		= DocumentHelper.createDocument();
		Element		dom				= document.addElement("InServiceTab");
		Element 	root			= dom.addElement("InService");
		
		root.addAttribute("SvcName", svcName); 

		Element InElemItemTab = root.addElement("InElemItemTab");
		// RecNum is the map size, and Enable is the flag written as yes or no. The flag does not
		// decide whether entries are written, so a disabled table still lists all its elements.
		InElemItemTab.addAttribute("RecNum", inElemList.size()+"");
		InElemItemTab.addAttribute("Enable", inEnable?"yes":"no");
		// ConcurrentHashMap has no defined iteration order, so the order of DataElement entries in
		// the XML may differ from insertion order.
		Iterator<Map.Entry<String,SimpleDataElement>> it_in = inElemList.entrySet().iterator();
		
		while(it_in.hasNext())
		{
			Map.Entry<String,SimpleDataElement> entry = it_in.next();
			Element DataElement 	= InElemItemTab.addElement("DataElement");
			SimpleDataElement dataElem = entry.getValue();
			DataElement.addAttribute("ElemName", entry.getKey());
			Element  ItemTab = DataElement.addElement("ItemTab");
			// Each element's own item map gives the nested ItemTab. That map must not be null,
			// since its size is taken directly.
			ConcurrentHashMap<String,SimpleDataElemItem> itemList = dataElem.getItemList();
			ItemTab.addAttribute("RecNum", itemList.size()+"");
			Iterator<Map.Entry<String,SimpleDataElemItem>> it_ilist = itemList.entrySet().iterator();
			while(it_ilist.hasNext())
			{
				Map.Entry<String,SimpleDataElemItem> entr = it_ilist.next();
				SimpleDataElemItem dataItem = entr.getValue();
				Element Item = ItemTab.addElement("Item");
				Item.addAttribute("ItemName",dataItem.getItemName());
				Item.addAttribute("TypeName",dataItem.getTypeName()); 
				Item.addAttribute("TagName",dataItem.getTagName());
			}
		}
		
		// The output table is written with exactly the same layout as the input table, so keeping
		// the two blocks in step keeps the XML symmetric.
		Element OutElemItemTab = root.addElement("OutElemItemTab");
		OutElemItemTab.addAttribute("RecNum", outElemList.size()+"");
		OutElemItemTab.addAttribute("Enable", outEnable?"yes":"no");
		Iterator<Map.Entry<String,SimpleDataElement>> it_out = outElemList.entrySet().iterator();
		while(it_out.hasNext())
		{
			Map.Entry<String,SimpleDataElement> entry = it_out.next();
			Element DataElement 	= OutElemItemTab.addElement("DataElement");
			SimpleDataElement dataElem = entry.getValue();
			DataElement.addAttribute("ElemName", entry.getKey());
			Element  ItemTab = DataElement.addElement("ItemTab");
			ConcurrentHashMap<String,SimpleDataElemItem> itemList = dataElem.getItemList();
			ItemTab.addAttribute("RecNum", itemList.size()+"");
			Iterator<Map.Entry<String,SimpleDataElemItem>> it_olist = itemList.entrySet().iterator();
			while(it_olist.hasNext())
			{
				Map.Entry<String,SimpleDataElemItem> entr = it_olist.next();
				SimpleDataElemItem dataItem = entr.getValue();
				Element Item = ItemTab.addElement("Item");
				Item.addAttribute("ItemName",dataItem.getItemName());
				Item.addAttribute("TypeName",dataItem.getTypeName()); 
				Item.addAttribute("TagName",dataItem.getTagName());
			}
		}
		// 使用 OutputFormat 的 createPrettyPrint() 创建输出格式，可用来输出优美的xml文档 
		OutputFormat     format = OutputFormat.createPrettyPrint();
		StringWriter     writer = new StringWriter();
		XMLWriter    xmlwriter  = new XMLWriter(writer,format);
		
		try 
		{
			xmlwriter.write(document);
			// The result is read before the finally block closes the writers. On an IOException
			// the method returns an empty string instead.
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
    
    /**
     * sourceFile defaults to an empty string, and toXML does not write it.
     */
    public String getSourceFile() 
    {
        return sourceFile;
    }

    public void setSourceFile(String sourceFile) 
    {
        this.sourceFile = sourceFile;
    }

}
