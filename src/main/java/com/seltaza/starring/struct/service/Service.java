/*
 * Holds the settings of one service as plain mutable fields, and turns them into XML, a console
 * dump or a deep copy. Callers fill the fields through the setters. toXML then renders a
 * ServiceTab document whose single Service element carries scalar settings as attributes,
 * expressions and event hooks as CDATA children, and the input and output format groups as counted
 * tables. print writes the settings to standard output and hands each nested entry to its own
 * print. objectClone copies scalars shallowly and rebuilds the four lists from per-entry
 * objectClone copies, so editing a clone's lists leaves the original's lists untouched.
 */
package com.seltaza.starring.struct.service;

import com.seltaza.starring.struct.IResData;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * 服务
 *
 */
public class Service implements Serializable, Cloneable, IResData
{
	/**
	 * Fixed at 1 for Java serialization, so serialized forms stay loadable across field changes
	 * unless this value is changed as well.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 服务名
	 */
	private String name;

	/**
	 * 服务描述
	 */
	private String svcDesc;

	/**
	 * 调用超时时间
	 */
	private long timeOut;

	/**
	 * 输入协议格式
	 */
	private String iFmt;

	/**
	 * 输出协议格式
	 */
	private String oFmt;

	/**
	 * Written by toXML as the IElem attribute of the Service element, but not listed by print.
	 */
	private String iElem;

	/**
	 * Written by toXML as the OElem attribute, but not listed by print.
	 */
	private String oElem;

	/**
	 * 前处理文件
	 */
	private String pFile;

	/**
	 * 后处理文件
	 */
	private String bFile;

	/**
	 * 是否需要冲正
	 */
	private boolean revsFlag = false;

	/**
	 * 冲正服务名
	 */
	private String revsSvcName;

	/**
	 * 事务控制：No(1):不设置事务（缺省值）； Local(2):设置局部事务； Yes(3):设置全局事务
	 */
	private int transaction = 1;

	/**
	 * 是否需要冲补
	 */
	private boolean compensateFlag = false;

	/**
	 * 外定义冲补操作服务名
	 */
	private String compsSvcName;

	/**
	 * 是否对补偿对象进行冲正
	 */
	private String cmptRevs;

	/**
	 * 调用扩展码
	 */
	private String extCode;

	/**
	 * 服务调用扩展码计算公式
	 */
	private String extCodeExpr;

	/**
	 * 服务调用优先级
	 */
	private int prio = 1;

	/**
	 * 是否同步最终处理结果
	 */
	private boolean destTimeOut = false;

	/**
	 * 服务冲正顺序定义
	 */
	private int revsSeq;

	/**
	 * 输入报文协议文件格式
	 */
	private String iForm;

	/**
	 * 输出报文协议文件格式
	 */
	private String oForm;

	/**
	 * 计算服务调用优先级
	 */

	private String prioExpr;

	/**
	 * 返回服务工作组
	 */
	private String svrIdExpr;

	/**
	 * 输入处理模块
	 */
	private String iFile;

	/**
	 * 输出处理模块
	 */
	private String oFile;

	/**
	 * 启动冲正员;格式：用户@域!
	 */
	private String revsInit;

	/**
	 * 冲正成功信息通知员;格式：用户@域!
	 */
	private String revsSucc;

	/**
	 * 冲正失败信息通知员 格式：用户@域!
	 */
	private String revsFail;

	/**
	 * 启动冲补任务定义
	 */
	private String compsInit;

	/**
	 * 后续事务处理列表
	 */
	private String compsAfter;

	/**
	 * 外定义冲补参数列表
	 */
	private List<CompsCust> compscList = new ArrayList<CompsCust>();

	/**
	 * 外定义冲正参数列表
	 */
	private List<RevsCust> revscList = new ArrayList<RevsCust>();

	/**
	 * 接受业务报文组
	 */
	private List<IFmtGrp> iFmtGList = new ArrayList<IFmtGrp>();

	/**
	 * 输出业务报文组
	 */
	private List<OFmtGrp> oFmtGList = new ArrayList<OFmtGrp>();

	/**
	 * 标志取值-是
	 */
	public static final String YES = "Yes";

	/**
	 * 标志取值-否
	 */
	public static final String NO = "No";

	/**
	 * 服务来源文件
	 */
	private String sourceFile = "";

	/**
	 * 服务类名称
	 */
	private String nodeClassName = "未分类";

	/**
	 * 服务类描述
	 */
	private String nodeClassDesc = "未分类";
	/**
	 * 报文解析前
	 */
	private String evtIfmtBegin;
	/**
	 * 报文解析后
	 */
	private String evtIfmtEnd;
	/**
	 * 报文打包前
	 */
	private String evtOfmtBegin;
	/**
	 * 报文打包后
	 */
	private String evtOfmtEnd;
	/**
	 * 调用被服务前
	 */
	private String evtAcallBegin;
	/**
	 * 调用被服务后
	 */
	private String evtAcallEnd;
	/**
	 * 服务返回报文前
	 */
	private String evtReturnBegin;
	/**
	 * 服务返回报文后
	 */
	private String evtReturnEnd;
	/**
	 * 服务调用前
	 */
	private String evtConvsvcBegin;
	/**
	 * 服务调用后
	 */
	private String evtConvsvcEnd;
	/**
	 * 前处理文件前
	 */
	private String evtPfileBegin;
	/**
	 * 前处理文件后
	 */
	private String evtPfileEnd;
	/**
	 * 后处理文件前
	 */
	private String evtBfileBegin;
	/**
	 * 后处理文件后
	 */
	private String evtBfileEnd;
	/**
	 * 收报文件前
	 */
	private String evtSfileBegin;
	/**
	 * 收报文件后
	 */
	private String evtSfileEnd;
	/**
	 * 发报文件前
	 */
	private String evtRfileBegin;
	/**
	 * 发报文件后
	 */
	private String evtRfileEnd;

	/**
	 * 是否WSDL请求
	 */
	private boolean isWsdl;

	/**
	 * This field and the three below reach the XML only as Service attributes (NameSpace,
	 * NameSpaceNS, SoapBinding, IsHavePrefix), and print does not list any of them.
	 */
	private String nameSpace;

	private String nameSpaceNS;

	private String soapBinding;

	/**
	 * toXML renders it through the YES and NO constants, unlike isWsdl, which it renders in lower
	 * case.
	 */
	private boolean isHavePrefix;

	/**
	 * The expression is written by toXML as the CDATA body of ExtCodeExpr. print lists extCode but
	 * not this expression.
	 */
	public String getExtCodeExpr()
	{
		return extCodeExpr;
	}

	public void setExtCodeExpr(String extCodeExpr)
	{
		this.extCodeExpr = extCodeExpr;
	}

	public String getiElem()
	{
		return iElem;
	}

	public void setiElem(String iElem)
	{
		this.iElem = iElem;
	}

	public String getoElem()
	{
		return oElem;
	}

	public void setoElem(String oElem)
	{
		this.oElem = oElem;
	}

	/**
	 * Accessor pair for the isWsdl field: the getter keeps the field name and the setter drops the
	 * is prefix.
	 */
	public boolean isWsdl()
	{
		return isWsdl;
	}

	public void setWsdl(boolean isWsdl)
	{
		this.isWsdl = isWsdl;
	}

	public String getNameSpace()
	{
		return nameSpace;
	}

	public void setNameSpace(String nameSpace)
	{
		this.nameSpace = nameSpace;
	}

	public String getNameSpaceNS()
	{
		return nameSpaceNS;
	}

	public void setNameSpaceNS(String nameSpaceNS)
	{
		this.nameSpaceNS = nameSpaceNS;
	}

	public String getSoapBinding()
	{
		return soapBinding;
	}

	public void setSoapBinding(String soapBinding)
	{
		this.soapBinding = soapBinding;
	}

	public boolean isHavePrefix()
	{
		return isHavePrefix;
	}

	public void setHavePrefix(boolean isHavePrefix)
	{
		this.isHavePrefix = isHavePrefix;
	}
	/**
	 * Prints a header line with the service name, then the scalar fields, then every entry of the
	 * compensation, reversal, input-group and output-group lists in that order, and last the event
	 * hooks. A null field prints as the text null through string concatenation.
	 */
	@Override
	public void print()
	{
		System.out.println("----Service:" + this.getName() + "----");
		System.out.println("name:" + this.name);
		System.out.println("svcDesc:" + this.svcDesc);
		System.out.println("timeOut:" + this.timeOut);
		System.out.println("iFmt:" + this.iFmt);
		System.out.println("oFmt:" + this.oFmt);
		System.out.println("pFile:" + this.pFile);
		System.out.println("bFile:" + this.bFile);
		System.out.println("revsFlag:" + this.revsFlag);
		System.out.println("revsSvcName:" + this.revsSvcName);
		System.out.println("transaction:" + this.transaction);
		System.out.println("compensateFlag:" + this.compensateFlag);
		System.out.println("compsSvcName:" + this.compsSvcName);
		System.out.println("cmptRevs:" + this.cmptRevs);
		System.out.println("extCode:" + this.extCode);
		System.out.println("prio:" + this.prio);
		System.out.println("destTimeOut:" + this.destTimeOut);
		System.out.println("revsSeq:" + this.revsSeq);
		System.out.println("iForm:" + this.iForm);
		System.out.println("oForm:" + this.oForm);
		System.out.println("prioExpr:" + this.prioExpr);
		System.out.println("svrIdExpr:" + this.svrIdExpr);
		System.out.println("iFile:" + this.iFile);
		System.out.println("oFile:" + this.oFile);
		System.out.println("revsInit:" + this.revsInit);
		System.out.println("revsSucc:" + this.revsSucc);
		System.out.println("revsFail:" + this.revsFail);
		System.out.println("compsInit:" + this.compsInit);
		System.out.println("compsAfter:" + this.compsAfter);
		// The four loops need non-null lists; the field initialisers provide empty ones, so a
		// freshly built Service prints with no nested lines.
		for(CompsCust compsCust:compscList)
		{
			compsCust.print();
		}
		
		for(RevsCust revsCust:this.revscList)
		{
			revsCust.print();
		}
		
		for(IFmtGrp iFmtGrp:this.iFmtGList)
		{
			iFmtGrp.print();
		}
		
		for(OFmtGrp oFmtGrp:this.oFmtGList)
		{
			oFmtGrp.print();
		}
		
		System.out.println("evtIfmtBegin:" + this.evtIfmtBegin);
		System.out.println("evtIfmtEnd:" + this.evtIfmtEnd);
		System.out.println("evtOfmtBegin:" + this.evtOfmtBegin);
		System.out.println("evtOfmtEnd:" + this.evtOfmtEnd);
		System.out.println("evtAcallBegin:" + this.evtAcallBegin);
		System.out.println("evtAcallEnd:" + this.evtAcallEnd);
		System.out.println("evtReturnBegin:" + this.evtReturnBegin);
		System.out.println("evtReturnEnd:" + this.evtReturnEnd);
		System.out.println("evtConvsvcBegin:" + this.evtConvsvcBegin);
		System.out.println("evtConvsvcEnd:" + this.evtConvsvcEnd);
		System.out.println("evtPfileBegin:" + this.evtPfileBegin);
		System.out.println("evtPfileEnd:" + this.evtPfileEnd);
		System.out.println("evtBfileBegin:" + this.evtBfileBegin);
		System.out.println("evtBfileEnd:" + this.evtBfileEnd);
		System.out.println("evtSfileBegin:" + this.evtSfileBegin);
		System.out.println("evtSfileEnd:" + this.evtSfileEnd);
		System.out.println("evtRfileBegin:" + this.evtRfileBegin);
		System.out.println("evtRfileEnd:" + this.evtRfileEnd);
	}

	/**
	 * Builds a copy whose nested lists hold fresh per-entry copies, so adding, removing or editing
	 * entries on the copy does not touch this object. String fields are shared, which is harmless
	 * because Java strings are immutable.
	 */
	@Override
	public Object objectClone()
	{
		Service cloneed = null;
		try
		{
			// Object.clone copies every field by reference, so at this point the copy still shares
			// all four lists with this object; the blocks below replace each one.
			cloneed = (Service) super.clone();

			// The cast requires the list to be an ArrayList; the field initialisers and the lists
			// built by this method satisfy that, and a different List type set through the setter
			// would raise ClassCastException here.
			ArrayList<CompsCust> compscList = (ArrayList<CompsCust>) getCompscList();
			ArrayList<CompsCust> compscListClone = new ArrayList<CompsCust>();
			// A null or empty source leaves the new list empty, so the copy never ends up with a
			// null list. With three compensation entries, three separately cloned entries are
			// added in the same order.
			if (null != compscList && compscList.size() > 0)
			{
				for (int i = 0; i < compscList.size(); i++)
				{
					compscListClone.add((CompsCust) compscList.get(i).objectClone());
				}
			}
			// Swaps the shared reference left by super.clone for the new list.
			cloneed.setCompscList(compscListClone);

			// Same copy pattern as above, applied to the reversal entries.
			ArrayList<RevsCust> revscList = (ArrayList<RevsCust>) getRevscList();
			ArrayList<RevsCust> revscListClone = new ArrayList<RevsCust>();
			if (null != revscList && revscList.size() > 0)
			{
				for (int i = 0; i < revscList.size(); i++)
				{
					revscListClone.add((RevsCust) revscList.get(i).objectClone());
				}
			}
			cloneed.setRevscList(revscListClone);

			// Same copy pattern, applied to the input format groups.
			ArrayList<IFmtGrp> iFmtGList = (ArrayList<IFmtGrp>) getiFmtGList();
			ArrayList<IFmtGrp> iFmtGListClone = new ArrayList<IFmtGrp>();
			if (null != iFmtGList && iFmtGList.size() > 0)
			{
				for (int i = 0; i < iFmtGList.size(); i++)
				{
					iFmtGListClone.add((IFmtGrp) iFmtGList.get(i).objectClone());
				}
			}
			cloneed.setiFmtGList(iFmtGListClone);

			// Same copy pattern, applied to the output format groups.
			ArrayList<OFmtGrp> oFmtGList = (ArrayList<OFmtGrp>) getoFmtGList();
			ArrayList<OFmtGrp> oFmtGListClone = new ArrayList<OFmtGrp>();
			if (null != oFmtGList && oFmtGList.size() > 0)
			{
				for (int i = 0; i < oFmtGList.size(); i++)
				{
					oFmtGListClone.add((OFmtGrp) oFmtGList.get(i).objectClone());
				}
			}
			cloneed.setoFmtGList(oFmtGListClone);
		}
		catch (CloneNotSupportedException e)
		{
			// Service extends Object and implements Cloneable, so Object.clone does not throw
			// here. If it did, the method would return null.
			e.printStackTrace();
		}
		return cloneed;
	}

	/**
	 * Implements the IResData accessor, and also supplies the header line printed by print.
	 */
	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getSvcDesc()
	{
		return svcDesc;
	}

	public void setSvcDesc(String svcDesc)
	{
		this.svcDesc = svcDesc;
	}

	public long getTimeOut()
	{
		return timeOut;
	}

	public void setTimeOut(long timeOut)
	{
		this.timeOut = timeOut;
	}

	public String getiFmt()
	{
		return iFmt;
	}

	public void setiFmt(String iFmt)
	{
		this.iFmt = iFmt;
	}

	public String getoFmt()
	{
		return oFmt;
	}

	public void setoFmt(String oFmt)
	{
		this.oFmt = oFmt;
	}

	public String getpFile()
	{
		return pFile;
	}

	public void setpFile(String pFile)
	{
		this.pFile = pFile;
	}

	public String getbFile()
	{
		return bFile;
	}

	public void setbFile(String bFile)
	{
		this.bFile = bFile;
	}

	public boolean isRevsFlag()
	{
		return revsFlag;
	}

	public void setRevsFlag(boolean revsFlag)
	{
		this.revsFlag = revsFlag;
	}

	public String getRevsSvcName()
	{
		return revsSvcName;
	}

	public void setRevsSvcName(String revsSvcName)
	{
		this.revsSvcName = revsSvcName;
	}

	public int getTransaction()
	{
		return transaction;
	}

	public void setTransaction(int transaction)
	{
		this.transaction = transaction;
	}

	public boolean isCompensateFlag()
	{
		return compensateFlag;
	}

	public void setCompensateFlag(boolean compensateFlag)
	{
		this.compensateFlag = compensateFlag;
	}

	public String getCompsSvcName()
	{
		return compsSvcName;
	}

	public void setCompsSvcName(String compsSvcName)
	{
		this.compsSvcName = compsSvcName;
	}

	public String getCmptRevs()
	{
		return cmptRevs;
	}

	public void setCmptRevs(String cmptRevs)
	{
		this.cmptRevs = cmptRevs;
	}

	public String getExtCode()
	{
		return extCode;
	}

	public void setExtCode(String extCode)
	{
		this.extCode = extCode;
	}

	public int getPrio()
	{
		return prio;
	}

	public void setPrio(int prio)
	{
		this.prio = prio;
	}

	public boolean isDestTimeOut()
	{
		return destTimeOut;
	}

	public void setDestTimeOut(boolean destTimeOut)
	{
		this.destTimeOut = destTimeOut;
	}

	public int getRevsSeq()
	{
		return revsSeq;
	}

	public void setRevsSeq(int revsSeq)
	{
		this.revsSeq = revsSeq;
	}

	public String getiForm()
	{
		return iForm;
	}

	public void setiForm(String iForm)
	{
		this.iForm = iForm;
	}

	public String getoForm()
	{
		return oForm;
	}

	public void setoForm(String oform)
	{
		this.oForm = oform;
	}

	public String getPrioExpr()
	{
		return prioExpr;
	}

	public void setPrioExpr(String prioExpr)
	{
		this.prioExpr = prioExpr;
	}

	public String getSvrIdExpr()
	{
		return svrIdExpr;
	}

	public void setSvrIdExpr(String svrIdExpr)
	{
		this.svrIdExpr = svrIdExpr;
	}

	public String getiFile()
	{
		return iFile;
	}

	public void setiFile(String iFile)
	{
		this.iFile = iFile;
	}

	public String getoFile()
	{
		return oFile;
	}

	public void setoFile(String oFile)
	{
		this.oFile = oFile;
	}

	public String getRevsInit()
	{
		return revsInit;
	}

	public void setRevsInit(String revsInit)
	{
		this.revsInit = revsInit;
	}

	public String getRevsSucc()
	{
		return revsSucc;
	}

	public void setRevsSucc(String revsSucc)
	{
		this.revsSucc = revsSucc;
	}

	public String getRevsFail()
	{
		return revsFail;
	}

	public void setRevsFail(String revsFail)
	{
		this.revsFail = revsFail;
	}

	public String getCompsInit()
	{
		return compsInit;
	}

	public void setCompsInit(String compsInit)
	{
		this.compsInit = compsInit;
	}

	public String getCompsAfter()
	{
		return compsAfter;
	}

	public void setCompsAfter(String compsAfter)
	{
		this.compsAfter = compsAfter;
	}

	public List<CompsCust> getCompscList()
	{
		return compscList;
	}

	public void setCompscList(List<CompsCust> compscList)
	{
		this.compscList = compscList;
	}

	public List<RevsCust> getRevscList()
	{
		return revscList;
	}

	public void setRevscList(List<RevsCust> revscList)
	{
		this.revscList = revscList;
	}

	public List<IFmtGrp> getiFmtGList()
	{
		return iFmtGList;
	}

	public void setiFmtGList(List<IFmtGrp> iFmtGList)
	{
		this.iFmtGList = iFmtGList;
	}

	public List<OFmtGrp> getoFmtGList()
	{
		return oFmtGList;
	}

	public void setoFmtGList(List<OFmtGrp> oFmtGList)
	{
		this.oFmtGList = oFmtGList;
	}

	public String getEvtIfmtBegin()
	{
		return evtIfmtBegin;
	}

	public void setEvtIfmtBegin(String evtIfmtBegin)
	{
		this.evtIfmtBegin = evtIfmtBegin;
	}

	public String getEvtIfmtEnd()
	{
		return evtIfmtEnd;
	}

	public void setEvtIfmtEnd(String evtIfmtEnd)
	{
		this.evtIfmtEnd = evtIfmtEnd;
	}

	public String getEvtOfmtBegin()
	{
		return evtOfmtBegin;
	}

	public void setEvtOfmtBegin(String evtOfmtBegin)
	{
		this.evtOfmtBegin = evtOfmtBegin;
	}

	public String getEvtOfmtEnd()
	{
		return evtOfmtEnd;
	}

	public void setEvtOfmtEnd(String evtOfmtEnd)
	{
		this.evtOfmtEnd = evtOfmtEnd;
	}

	public String getEvtAcallBegin()
	{
		return evtAcallBegin;
	}

	public void setEvtAcallBegin(String evtAcallBegin)
	{
		this.evtAcallBegin = evtAcallBegin;
	}

	public String getEvtAcallEnd()
	{
		return evtAcallEnd;
	}

	public void setEvtAcallEnd(String evtAcallEnd)
	{
		this.evtAcallEnd = evtAcallEnd;
	}

	public String getEvtReturnBegin()
	{
		return evtReturnBegin;
	}

	public void setEvtReturnBegin(String evtReturnBegin)
	{
		this.evtReturnBegin = evtReturnBegin;
	}

	public String getEvtReturnEnd()
	{
		return evtReturnEnd;
	}

	public void setEvtReturnEnd(String evtReturnEnd)
	{
		this.evtReturnEnd = evtReturnEnd;
	}

	public String getEvtConvsvcBegin()
	{
		return evtConvsvcBegin;
	}

	public void setEvtConvsvcBegin(String evtConvsvcBegin)
	{
		this.evtConvsvcBegin = evtConvsvcBegin;
	}

	public String getEvtConvsvcEnd()
	{
		return evtConvsvcEnd;
	}

	public void setEvtConvsvcEnd(String evtConvsvcEnd)
	{
		this.evtConvsvcEnd = evtConvsvcEnd;
	}

	public String getEvtPfileBegin()
	{
		return evtPfileBegin;
	}

	public void setEvtPfileBegin(String evtPfileBegin)
	{
		this.evtPfileBegin = evtPfileBegin;
	}

	public String getEvtPfileEnd()
	{
		return evtPfileEnd;
	}

	public void setEvtPfileEnd(String evtPfileEnd)
	{
		this.evtPfileEnd = evtPfileEnd;
	}

	public String getEvtBfileBegin()
	{
		return evtBfileBegin;
	}

	public void setEvtBfileBegin(String evtBfileBegin)
	{
		this.evtBfileBegin = evtBfileBegin;
	}

	public String getEvtBfileEnd()
	{
		return evtBfileEnd;
	}

	public void setEvtBfileEnd(String evtBfileEnd)
	{
		this.evtBfileEnd = evtBfileEnd;
	}

	public String getEvtSfileBegin()
	{
		return evtSfileBegin;
	}

	public void setEvtSfileBegin(String evtSfileBegin)
	{
		this.evtSfileBegin = evtSfileBegin;
	}

	public String getEvtSfileEnd()
	{
		return evtSfileEnd;
	}

	public void setEvtSfileEnd(String evtSfileEnd)
	{
		this.evtSfileEnd = evtSfileEnd;
	}

	public String getEvtRfileBegin()
	{
		return evtRfileBegin;
	}

	public void setEvtRfileBegin(String evtRfileBegin)
	{
		this.evtRfileBegin = evtRfileBegin;
	}

	public String getEvtRfileEnd()
	{
		return evtRfileEnd;
	}

	public void setEvtRfileEnd(String evtRfileEnd)
	{
		this.evtRfileEnd = evtRfileEnd;
	}

	/**
	 * Builds a dom4j document in memory and pretty-prints it to a string. The element order is
	 * fixed: attributes first, then NodeClass, the expression and hook CDATA blocks, the input and
	 * output group tables, and finally the event hooks. An IOException from writing yields an
	 * empty string instead of an exception.
	 */
	@Override
	public String toXML()
	{
		Document document = DocumentHelper.createDocument(); // 创建文档
		// ServiceTab wraps exactly one Service element, which holds everything below.
		Element dom = document.addElement("ServiceTab");
		Element root = dom.addElement("Service");
		root.addAttribute("Name", name);
		root.addAttribute("SvcDesc", svcDesc);
		// Numbers become text by concatenation, so a timeOut of 30000 gives TimeOut="30000".
		root.addAttribute("TimeOut", timeOut + "");
		root.addAttribute("IFmt", this.iFmt);
		root.addAttribute("OFmt", this.oFmt);
		root.addAttribute("PFile", pFile);
		root.addAttribute("BFile", bFile);
		root.addAttribute("IElem", iElem);
		root.addAttribute("OElem", oElem);
		// The stored code goes through getTransaction: the default 1 gives No, 2 gives Local and 3
		// gives Yes.
		root.addAttribute("Transaction", getTransaction(transaction));
		// Boolean flags are written through the YES and NO constants, so their values are exactly
		// Yes or No.
		root.addAttribute("RevsFlag", revsFlag ? Service.YES : Service.NO);
		root.addAttribute("RevsSvcName", revsSvcName);
		root.addAttribute("CompsFlag", compensateFlag ? Service.YES : Service.NO);
		root.addAttribute("ExtCode", extCode);
		root.addAttribute("Prio", prio + "");
		root.addAttribute("DestTimeOut", destTimeOut ? Service.YES : Service.NO);
		// With revsSeq left at its default of 0, getRevsSeq returns an empty string, so the
		// attribute value is empty.
		root.addAttribute("RevsSeq", getRevsSeq(revsSeq));
		// IsWsdl alone uses lower-case yes or no, so code reading this XML must match its case
		// apart from the other flags.
		root.addAttribute("IsWsdl", isWsdl ? "yes":"no");
		root.addAttribute("NameSpace", nameSpace);
		root.addAttribute("NameSpaceNS", nameSpaceNS);
		root.addAttribute("SoapBinding", soapBinding);
		root.addAttribute("IsHavePrefix", isHavePrefix ? Service.YES : Service.NO);
		// Name and Desc come from nodeClassName and nodeClassDesc, both of which start as 未分类
		// until set.
		Element nodeClass = root.addElement("NodeClass");
		nodeClass.addAttribute("Name", nodeClassName);
		nodeClass.addAttribute("Desc", nodeClassDesc);
		// Expressions and free text go into CDATA sections, so characters such as < and & inside
		// them stay literal and need no escaping.
		Element ExtCodeExpr = root.addElement("ExtCodeExpr");//调用扩展码计算公式
		ExtCodeExpr.addCDATA(extCodeExpr);
		Element PrioExpr = root.addElement("PrioExpr");//服务调用优先级计算公式
		PrioExpr.addCDATA(prioExpr);
		Element SvrIdExpr = root.addElement("SvrIdExpr");//返回服务工作组
		SvrIdExpr.addCDATA(svrIdExpr);
		Element IFile = root.addElement("IFile");//输入处理模块
		IFile.addCDATA(iFile);
		Element OFile = root.addElement("OFile");//输出处理模块
		OFile.addCDATA(oFile);
		Element RevsInit = root.addElement("RevsInit");//启动冲正任务定义
		RevsInit.addCDATA(revsInit);
		Element RevsSucc = root.addElement("RevsSucc");//冲正成功信息通知员
		RevsSucc.addCDATA(revsSucc);
		Element RevsFail = root.addElement("RevsFail");//冲正失败信息通知员
		RevsFail.addCDATA(revsFail);
		Element CompsInit = root.addElement("CompsInit");//启动冲补任务定义
		CompsInit.addCDATA(compsInit);
		Element IFmtGrpTab = root.addElement("IFmtGrpTab");
		// RecNum is written before the entries and equals the list size. With two input groups it
		// reads 2, and two IFmtGrp children follow in list order.
		int iFmtSize = iFmtGList.size();
		IFmtGrpTab.addAttribute("RecNum", iFmtSize + "");
		Iterator<IFmtGrp> it_iFmt = iFmtGList.iterator();
		while (it_iFmt.hasNext())
		{
			IFmtGrp iFmt = it_iFmt.next();
			Element IFmtGrp1 = IFmtGrpTab.addElement("IFmtGrp");
			// Each group's attributes and CDATA bodies come from that entry's getters; this method
			// applies no defaults.
			IFmtGrp1.addAttribute("ID", iFmt.getId());
			IFmtGrp1.addAttribute("MFmt", iFmt.getmFmt());
			IFmtGrp1.addAttribute("EFmt", iFmt.geteFmt());
			IFmtGrp1.addAttribute("RetCycle", iFmt.getRetCycle());
			Element Cycle = IFmtGrp1.addElement("Cycle");//循环域标识
			Cycle.addCDATA(iFmt.getCycle());
			Element CycleCond = IFmtGrp1.addElement("CycleCond");//循环计算条件
			CycleCond.addCDATA(iFmt.getCycleCond());
			Element EFmtCond = IFmtGrp1.addElement("EFmtCond");//报文转换条件
			EFmtCond.addCDATA(iFmt.geteFmtCond());
		}
		Element OFmtGrpTab = root.addElement("OFmtGrpTab");
		int oFmtSize = oFmtGList.size();
		// The output table mirrors the input table: a RecNum count, then one OFmtGrp per entry
		// with the same attributes and children.
		OFmtGrpTab.addAttribute("RecNum", oFmtSize + "");
		Iterator<OFmtGrp> it_oFmt = oFmtGList.iterator();
		while (it_oFmt.hasNext())
		{
			OFmtGrp oFmt = it_oFmt.next();
			Element OFmtGrp1 = OFmtGrpTab.addElement("OFmtGrp");
			OFmtGrp1.addAttribute("ID", oFmt.getId());
			OFmtGrp1.addAttribute("MFmt", oFmt.getmFmt());
			OFmtGrp1.addAttribute("EFmt", oFmt.geteFmt());
			OFmtGrp1.addAttribute("RetCycle", oFmt.getRetCycle());
			Element Cycle = OFmtGrp1.addElement("Cycle");//循环域
			Cycle.addCDATA(oFmt.getCycle());
			Element CycleCond = OFmtGrp1.addElement("CycleCond");//循环计算条件
			CycleCond.addCDATA(oFmt.getCycleCond());
			Element EFmtCond = OFmtGrp1.addElement("EFmtCond");//报文转换条件
			EFmtCond.addCDATA(oFmt.geteFmtCond());
		}
		// The event hooks close the Service element in a fixed order: parse, pack, called service,
		// return, service call, pre-processing file, post-processing file, receive file, send
		// file, each Begin before End.
		Element EvtIfmtBegin = root.addElement("EvtIfmtBegin");//报文解析前
		EvtIfmtBegin.addCDATA(evtIfmtBegin);
		Element EvtIfmtEnd = root.addElement("EvtIfmtEnd");//报文解析后
		EvtIfmtEnd.addCDATA(evtIfmtEnd);
		Element EvtOfmtBegin = root.addElement("EvtOfmtBegin");//报文打包前
		EvtOfmtBegin.addCDATA(evtOfmtBegin);
		Element EvtOfmtEnd = root.addElement("EvtOfmtEnd");//报文打包后
		EvtOfmtEnd.addCDATA(evtOfmtEnd);
		Element EvtAcallBegin = root.addElement("EvtAcallBegin");//调用被服务前
		EvtAcallBegin.addCDATA(evtAcallBegin);
		Element EvtAcallEnd = root.addElement("EvtAcallEnd");//调用被服务后
		EvtAcallEnd.addCDATA(evtAcallEnd);
		Element EvtReturnBegin = root.addElement("EvtReturnBegin");//服务返回报文前
		EvtReturnBegin.addCDATA(evtReturnBegin);
		Element EvtReturnEnd = root.addElement("EvtReturnEnd");//服务返回报文后
		EvtReturnEnd.addCDATA(evtReturnEnd);
		Element EvtConvsvcBegin = root.addElement("EvtConvsvcBegin");//服务调用前
		EvtConvsvcBegin.addCDATA(evtConvsvcBegin);
		Element EvtConvsvcEnd = root.addElement("EvtConvsvcEnd");//服务调用后
		EvtConvsvcEnd.addCDATA(evtConvsvcEnd);
		Element EvtPfileBegin = root.addElement("EvtPfileBegin");//前处理文件前
		EvtPfileBegin.addCDATA(evtPfileBegin);
		Element EvtPfileEnd = root.addElement("EvtPfileEnd");//前处理文件后
		EvtPfileEnd.addCDATA(evtPfileEnd);
		Element EvtBfileBegin = root.addElement("EvtBfileBegin");//后处理文件前
		EvtBfileBegin.addCDATA(evtBfileBegin);
		Element EvtBfileEnd = root.addElement("EvtBfileEnd");//后处理文件后
		EvtBfileEnd.addCDATA(evtBfileEnd);
		Element EvtSfileBegin = root.addElement("EvtSfileBegin");//收报文件前
		EvtSfileBegin.addCDATA(evtSfileBegin);
		Element EvtSfileEnd = root.addElement("EvtSfileEnd");//收报文件后
		EvtSfileEnd.addCDATA(evtSfileEnd);
		Element EvtRfileBegin = root.addElement("EvtRfileBegin");//发报文件前
		EvtRfileBegin.addCDATA(evtRfileBegin);
		Element EvtRfileEnd = root.addElement("EvtRfileEnd");//发报文件后
		EvtRfileEnd.addCDATA(evtRfileEnd);
	
		// Pretty-print mode adds line breaks and indentation, so the returned text is multi-line.
		OutputFormat format = OutputFormat.createPrettyPrint(); // 创建文档格式化器对象
		StringWriter writer = new StringWriter();
		XMLWriter xmlwriter = new XMLWriter(writer, format);
		try
		{
			xmlwriter.write(document);
			// The string is taken before the finally block closes the writers, so closing cannot
			// change the returned text.
			return writer.toString();
		}
		catch (IOException e)
		{
			// After a write failure the trace is printed, the finally block still closes both
			// writers, and control falls through to the empty-string return.
			e.printStackTrace();
		}
		finally
		{
			// Closing errors are caught separately, so a failure while closing never replaces the
			// result that was already computed.
			try
			{
				if (writer != null)
				{
					writer.close();
				}
				if (xmlwriter != null)
				{
					xmlwriter.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Reached only after write has thrown, so callers get an empty string rather than an
		// exception.
		return "";
	}
	/**
	 * 获取事务属性
	 */
	public String getTransaction(int transaction)
	{
		// Maps a transaction code to its XML text: 1 gives No, 2 gives Local and 3 gives Yes. Any
		// other value, such as 0 or 4, gives an empty string. It reads only its argument and not
		// the field, which is why toXML passes the field in.
		switch (transaction)
		{
			case 1:
				return Service.NO;
			case 2:
				return "Local";
			case 3:
				return Service.YES;
			default:
				return "";
		}
	}

	/**
	 * Maps a reversal-order code to its XML text: 1 gives Asc, 2 gives Desc and 3 gives Random.
	 * Any other value, including the field's default of 0, gives an empty string. Like
	 * getTransaction, it reads only its argument.
	 */
	public String getRevsSeq(int revsSeq)
	{
		switch (revsSeq)
		{
			case 1:
				return "Asc";
			case 2:
				return "Desc";
			case 3:
				return "Random";
			default:
				return "";
		}
	}
	/**
	 * sourceFile starts as an empty string. Neither print nor toXML outputs it; it is carried only
	 * by the object itself, its serialized form and its clones.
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
	 * This value is written by toXML as the Name attribute of NodeClass and keeps its 未分类 default
	 * until set.
	 */
	public String getNodeClassName()
	{
		return nodeClassName;
	}
	public void setNodeClassName(String nodeClassName)
	{
		this.nodeClassName = nodeClassName;
	}
	/**
	 * This value is written by toXML as the Desc attribute of NodeClass and also defaults to 未分类.
	 */
	public String getNodeClassDesc()
	{
		return nodeClassDesc;
	}
	public void setNodeClassDesc(String nodeClassDesc)
	{
		this.nodeClassDesc = nodeClassDesc;
	}
}
