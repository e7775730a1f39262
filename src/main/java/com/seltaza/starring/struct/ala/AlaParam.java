/*
 * Holds the settings of one application logic adapter: name and description, switches for database
 * use, transaction and response, numeric priority, timeout and maximum reversal count, text blocks
 * for adapter, service and reversal stages, and the input and response block names. Values arrive
 * through the setters and leave in three ways: print writes a subset to standard output,
 * objectClone makes a field-by-field copy, and toXML renders an ApplicationLogicAdapter element
 * with dom4j. When writing XML, getTransaction turns the transaction code into "yes", "no" or an
 * empty string, and the response flag becomes "yes" or "no". sourceFile is stored but written by
 * neither print nor toXML.
 */
package com.seltaza.starring.struct.ala;

import com.seltaza.starring.struct.IResData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/******************************************************************************
 * 应用逻辑适配器参数表 
 *****************************************************************************/
public class AlaParam implements Serializable, Cloneable, IResData
{
	
    private static final long serialVersionUID = -6518508502177394341L;
    /**
     * Returned by ALA.getName as the adapter's name, and written as the Name attribute.
     */
    private String  name;  		/** ala名称 **/
    private String  alaDesc;	/** 描述 **/
    /**
     * Defaults to false; it is printed but never written by toXML.
     */
    private boolean dBOpen = false;	/** 是否打开数据库 **/
    /**
     * Kept as a code rather than a boolean: getTransaction writes 0 as "no", 4 as "yes" and any
     * other value as an empty string.
     */
    private int transaction;	/** 事务：0 对应 no，4 对应 yes **/
    private boolean respFlag;	/** 是否响应 布尔型：是、否 **/
    /**
     * Written to XML with prio, maxRevsTms and timeOut as plain decimal strings, e.g. 30 becomes
     * "30".
     */
    private int prio; 			/** 优先级 **/
	private int maxRevsTms;		/** 最大冲正次数 **/
	private int timeOut;		/** 超时处理 **/	
	private String alaInit;		/** 应用逻辑适配器初始化 **/
	private String alaTermBegin;		/** 应用逻辑适配器结束开始时 **/
	private String alaTermEnd;		/** 应用逻辑适配器结束时 **/
	private String svcPreProc;		/** 服务处理请求前 **/
	private String svcSuccProc;		/** 服务处理成功后 **/
	private String svcLostProc;		/** 服务处理失败后 **/
	private String svcTermEnd;		/** 服务处理完毕 **/
	
	private String revsInit;        /** 冲正初始化块 **/
	private String revsSucc; 		/** 冲正成功处理 **/ 
	private String revsFail;		/** 冲正失败处理 **/
	private String revsCond;		/** 冲正条件 **/
	private String inElemName;		/** 输入块名 **/
	private String outElemName;		/** 应答块名 **/
	
    private String sourceFile;
	
	public int getPrio() {
		return prio;
	}
	/**
     * @return the revsInit
     */
    public String getRevsInit() {
        return revsInit;
    }
    /**
     * @param revsInit the revsInit to set
     */
    public void setRevsInit(String revsInit) {
        this.revsInit = revsInit;
    }
    /**
     * @return the revsSucc
     */
    public String getRevsSucc() {
        return revsSucc;
    }
    /**
     * @param revsSucc the revsSucc to set
     */
    public void setRevsSucc(String revsSucc) {
        this.revsSucc = revsSucc;
    }
    /**
     * @return the revsFail
     */
    public String getRevsFail() {
        return revsFail;
    }
    /**
     * @param revsFail the revsFail to set
     */
    public void setRevsFail(String revsFail) {
        this.revsFail = revsFail;
    }
    /**
     * @return the revsCond
     */
    public String getRevsCond() {
        return revsCond;
    }
    /**
     * @param revsCond the revsCond to set
     */
    public void setRevsCond(String revsCond) {
        this.revsCond = revsCond;
    }
    public void setPrio(int prio) {
		this.prio = prio;
	}
	public int getMaxRevsTms() {
		return maxRevsTms;
	}
	public void setMaxRevsTms(int maxRevsTms) {
		this.maxRevsTms = maxRevsTms;
	}
	public String getAlaTermBegin() {
		return alaTermBegin;
	}
	public void setAlaTermBegin(String alaTermBegin) {
		this.alaTermBegin = alaTermBegin;
	}
	public String getAlaTermEnd() {
		return alaTermEnd;
	}
	public void setAlaTermEnd(String alaTermEnd) {
		this.alaTermEnd = alaTermEnd;
	}
	public String getSvcPreProc() {
		return svcPreProc;
	}
	public void setSvcPreProc(String svcPreProc) {
		this.svcPreProc = svcPreProc;
	}
	public String getSvcSuccProc() {
		return svcSuccProc;
	}
	public void setSvcSuccProc(String svcSuccProc) {
		this.svcSuccProc = svcSuccProc;
	}
	public String getSvcLostProc() {
		return svcLostProc;
	}
	public void setSvcLostProc(String svcLostProc) {
		this.svcLostProc = svcLostProc;
	}
	public String getSvcTermEnd() {
		return svcTermEnd;
	}
	public void setSvcTermEnd(String svcTermEnd) {
		this.svcTermEnd = svcTermEnd;
	}
	@Override
	public String getName()
    {
        return name;
    }
	public String getAlaDesc()
    {
        return alaDesc;
    }
    public void setAlaDesc(String alaDesc)
    {
        this.alaDesc = alaDesc;
    }
    public boolean isdBOpen()
    {
        return dBOpen;
    }
    public void setdBOpen(boolean dBOpen)
    {
        this.dBOpen = dBOpen;
    }
    public int getTransaction()
    {
        return transaction;
    }
    public void setTransaction(int transaction)
    {
        this.transaction = transaction;
    }
    public int getTimeOut()
    {
        return timeOut;
    }
    public void setTimeOut(int timeOut)
    {
        this.timeOut = timeOut;
    }
    public String getAlaInit()
    {
        return alaInit;
    }
    public void setAlaInit(String alaInit)
    {
        this.alaInit = alaInit;
    }
    public void setName(String name)
    {
        this.name = name;
    }

	@Override
	public void print() {
		// Prints name, description, database, transaction, response, timeout and the adapter and
		// service blocks; priority, maximum reversals, the reversal blocks, the element names and
		// sourceFile are not printed.
		System.out.println("----AlaParam----");
		System.out.println("name:" 			+ this.name);
		System.out.println("alaDesc:" 			+ this.alaDesc);
		System.out.println("dBOpen:" 			+ this.dBOpen);
		System.out.println("transaction:" 			+ this.transaction);
		System.out.println("respFlag:" 			+ this.respFlag);
		System.out.println("timeOut:" 			+ this.timeOut);
		System.out.println("alaInit:" 			+ this.alaInit);
		System.out.println("alaTermBegin:" 			+ this.alaTermBegin);
		System.out.println("alaTermEnd:" 			+ this.alaTermEnd);
		System.out.println("svcPreProc:" 			+ this.svcPreProc);
		System.out.println("svcSuccProc:" 			+ this.svcSuccProc);
		System.out.println("svcLostProc:" 			+ this.svcLostProc);
		System.out.println("svcTermEnd:" 			+ this.svcTermEnd);
    }
	
    @Override
    public Object objectClone()
    {
        Object clone = null;
        try
        {
            // A shallow copy suffices because every field is a primitive or an immutable String,
            // so setting values on the copy never changes the original; on
            // CloneNotSupportedException the trace is printed and null is returned.
            clone = super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return clone;
    }
	/**
	 * @return the respFlag
	 */
	public boolean isRespFlag() {
		return respFlag;
	}
	/**
	 * @param respFlag the respFlag to set
	 */
	public void setRespFlag(boolean respFlag) {
		this.respFlag = respFlag;
	}
	/**
	 * @return the inElemName
	 */
	public String getInElemName() {
		return inElemName;
	}
	/**
	 * @param inElemName the inElemName to set
	 */
	public void setInElemName(String inElemName) {
		this.inElemName = inElemName;
	}
	/**
	 * @return the outElemName
	 */
	public String getOutElemName() {
		return outElemName;
	}
	/**
	 * @param outElemName the outElemName to set
	 */
	public void setOutElemName(String outElemName) {
		this.outElemName = outElemName;
	}
    @Override
    public String toXML() {
        
        Document document =  DocumentHelper.createDocument();
        
        // Scalar settings go on the root as attributes; for example name "p1", transaction 4,
        // respFlag true and prio 3 give Name="p1", Transaction="yes", RespFlag="yes" and Prio="3".
        Element root=document.addElement("ApplicationLogicAdapter");
        root.addAttribute("Name", name);
        root.addAttribute("Desc", alaDesc);
		// Passes the field to the converter, so 0 gives "no" and a code such as 2 gives an empty
		// attribute value.
		root.addAttribute("Transaction", getTransaction(transaction));
		root.addAttribute("RespFlag", respFlag?"yes":"no");
        root.addAttribute("Prio", prio+"");
        root.addAttribute("TimeOut", timeOut+"");
        root.addAttribute("MaxRevsTms", maxRevsTms+"");
        root.addAttribute("InElemName", inElemName);
        root.addAttribute("OutElemName", outElemName);
        
        // Each text block becomes one child element holding CDATA, so markup characters in a block
        // are not entity-escaped; alaInit goes under AlaInitEnd, and the children keep the fixed
        // order written here.
        Element AlaInitEnd = root.addElement("AlaInitEnd");
        AlaInitEnd.addCDATA(alaInit);
        Element AlaTermBegin = root.addElement("AlaTermBegin");
        AlaTermBegin.addCDATA(alaTermBegin);
        Element AlaTermEnd = root.addElement("AlaTermEnd");
        AlaTermEnd.addCDATA(alaTermEnd);
        Element SvcSuccProc = root.addElement("SvcSuccProc");
        SvcSuccProc.addCDATA(svcSuccProc);
        Element SvcLostProc = root.addElement("SvcLostProc");
        SvcLostProc.addCDATA(svcLostProc);
        Element SvcPreProc = root.addElement("SvcPreProc");
        SvcPreProc.addCDATA(svcPreProc);
        Element SvcTermEnd = root.addElement("SvcTermEnd");
        SvcTermEnd.addCDATA(svcTermEnd);
        Element RevsInit = root.addElement("RevsInit");
        RevsInit.addCDATA(revsInit);
        Element RevsSucc = root.addElement("RevsSucc");
        RevsSucc.addCDATA(revsSucc);
        Element RevsFail = root.addElement("RevsFail");
        RevsFail.addCDATA(revsFail);
        Element RevsCond = root.addElement("RevsCond");
        RevsCond.addCDATA(revsCond);
        
        // Pretty printing indents the output and puts each element on its own line, written into
        // an in-memory StringWriter.
        OutputFormat format=OutputFormat.createPrettyPrint();
        StringWriter writer=new StringWriter();
        XMLWriter xmlwriter=new XMLWriter(writer,format);
        try {
            xmlwriter.write(document);
            // The text is taken before the finally block runs, so closing the writers afterwards
            // cannot change what is returned.
            return writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            // Closing a StringWriter has no effect; failures while closing either writer are
            // printed and never replace the result.
            if(writer!=null){try {
                writer.close();
            } catch (IOException e) {
               e.printStackTrace();
            }}
            if(xmlwriter!=null){try {
                xmlwriter.close();
            } catch (IOException e) {
               e.printStackTrace();
            }}
            
        }
        // Reached only when writing threw IOException, so callers get an empty string instead of
        // partial XML.
        return "";
    }
	
	/**
	 * Converts the code passed in rather than the field, so any value can be mapped; only 0 and 4
	 * have a text form.
	 */
	public String getTransaction(int transaction) {
		switch (transaction) {
		case 0:
			return "no";
		case 4:
			return "yes";
		default:	
			return "";
		}
	}
    /**
     * @return the sourceFile
     */
    public String getSourceFile() {
        return sourceFile;
    }
    /**
     * @param sourceFile the sourceFile to set
     */
    public void setSourceFile(String sourceFile) {
        this.sourceFile = sourceFile;
    }
	
	
}
