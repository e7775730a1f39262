/*
 * Reads an ALA parameter XML file into one AlaParam and installs it on the ALA entry that the
 * resource pool holds for subAppName. init loads the document through the inherited LoadXmlFile
 * and then calls loadData, which fills alaParam from attributes and child-element text of the root
 * element. The three pool methods all perform the same replacement, and each does nothing until
 * loadData has built alaParam.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.util.TypeConversion;

import java.io.Serializable;

import org.dom4j.Element;

public class AlaParmXML extends LoadFileXML implements LoadXMLInterface,
		Serializable {

	private static final long serialVersionUID = 7298307014442122668L;
	private AlaParam alaParam = null;
	
	/**
	 * Without a sourceFile argument, the AlaParam built later gets the inherited sourceFile
	 * field's current value.
	 */
	public AlaParmXML(String pathFile,String subAppNameNew,ResPool resPool){
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
	}
	
	public AlaParmXML(String pathFile,String subAppNameNew,ResPool resPool,String sourceFile){
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
		this.sourceFile = sourceFile;
	}

	@Override
	public void IsStratResPool() throws BaseException {
		
	}

	@Override
	public void init() throws BaseException {
		LoadXmlFile(getPathfile());
		loadData();

	}

	@SuppressWarnings("unchecked")
	@Override
	public void loadData() {

		// A new AlaParam is built on every call, so a reload replaces the previous object rather
		// than updating it.
		alaParam = new AlaParam();
		
		alaParam.setSourceFile(sourceFile);

		// 获取根节点
		Element alaNode = doc.getRootElement();
		// 接入模块名称
		String appDef_Standard_Name_ = "";
		// 接入模块描述
		String appDef_Standard_Desc_ = "";
		// 是否打开数据库
		String appDef_Standard_DbOpen_ = "";
		// 事务类型
		String appDef_Standard_Transaction_ = "";
		// 是否需要应答
		String appDef_Standard_RespFlag_ = "";
		// 超时时间
		String appDef_Standard_TimeOut_ = "";

		// The header values come from attributes of the root element. DBOpen and RespFlag become
		// true only when their text equals yes in any letter case, so any other value gives false.
		appDef_Standard_Name_ = getAttributeValue(alaNode, "Name");
		appDef_Standard_Desc_ = getAttributeValue(alaNode, "Desc");
		// 是否打开数据库
		boolean dbOpen = getAttributeValue(alaNode, "DBOpen").equalsIgnoreCase("yes") ? true
				: false;
		appDef_Standard_Transaction_ = getAttributeValue(alaNode, "Transaction");
		// 是否需要应答
		boolean respFlag = getAttributeValue(alaNode, "RespFlag")
				.equalsIgnoreCase("yes") ? true : false;
		appDef_Standard_TimeOut_ = getAttributeValue(alaNode, "TimeOut");
		
		// Each hook value is the text of a named child element of the root, fetched through
		// getSubNodeElement and getStringValue.
		String alaInit       = getStringValue(getSubNodeElement(alaNode, "AlaInitEnd"));
		String alaTermBegin = getStringValue(getSubNodeElement(alaNode, "AlaTermBegin"));
		String alaTermEnd     = getStringValue(getSubNodeElement(alaNode, "AlaTermEnd"));
		String svcPreProc    = getStringValue(getSubNodeElement(alaNode, "SvcPreProc"));
		String svcSuccProc = getStringValue(getSubNodeElement(alaNode, "SvcSuccProc"));
		String svcLostProc    = getStringValue(getSubNodeElement(alaNode, "SvcLostProc"));
		String svcTermEnd    = getStringValue(getSubNodeElement(alaNode, "SvcTermEnd"));
		String revsInit         = getStringValue(getSubNodeElement(alaNode, "RevsInit"));
		String revsSucc      = getStringValue(getSubNodeElement(alaNode, "RevsSucc"));
		String revsFail         = getStringValue(getSubNodeElement(alaNode, "RevsFail"));
		String revsCond	    = getStringValue(getSubNodeElement(alaNode, "RevsCond"));
		
		String inElemName = getAttributeValue(alaNode, "InElemName");
		String outElemName = getAttributeValue(alaNode, "OutElemName");
		
		// Prio, MaxRevsTms and TimeOut are converted from attribute text to int through
		// TypeConversion.StringToint.
		int prio = TypeConversion.StringToint(getAttributeValue(alaNode, "Prio"));  //优先级
		int maxRevsTms = TypeConversion.StringToint(getAttributeValue(alaNode, "MaxRevsTms"));  //最大冲正次数
		
		alaParam.setPrio(prio);
		alaParam.setMaxRevsTms(maxRevsTms);
		
		alaParam.setName(appDef_Standard_Name_);
		alaParam.setAlaDesc(appDef_Standard_Desc_);
		alaParam.setdBOpen(dbOpen);
		// Transaction is not stored as read. It is passed to retValueFromSP together with
		// SystemParameter.TRANSACTION and that parameter's name, and the returned value is stored.
		alaParam.setTransaction(retValueFromSP("Transaction", appDef_Standard_Transaction_, 
				SystemParameter.TRANSACTION, "TRANSACTION"));
		alaParam.setRespFlag(respFlag);
		alaParam.setTimeOut(TypeConversion.StringToint(appDef_Standard_TimeOut_));
		alaParam.setAlaInit(alaInit);
		alaParam.setAlaTermBegin(alaTermBegin);
		alaParam.setAlaTermEnd(alaTermEnd);
		alaParam.setSvcPreProc(svcPreProc);
		alaParam.setSvcSuccProc(svcSuccProc);
		alaParam.setSvcLostProc(svcLostProc);
		alaParam.setSvcTermEnd(svcTermEnd);
		alaParam.setRevsInit(revsInit);
		alaParam.setRevsSucc(revsSucc);
		alaParam.setRevsFail(revsFail);
		alaParam.setRevsCond(revsCond);
		
		alaParam.setInElemName(inElemName);
		alaParam.setOutElemName(outElemName);
		
	}

	@Override
	public void LoadDataToResPool() throws BaseException {
		// Expects resPool.getAlaHashMap() to already hold an entry for subAppName; only that
		// entry's AlaParam is replaced.
		if(null != alaParam)
		{
			resPool.getAlaHashMap().get(subAppName).setAlaParam(alaParam);
		}
	}

	@Override
	public void RefDataToResPool() throws BaseException {
		// Performs the same replacement as LoadDataToResPool.
		if(null != alaParam)
		{
			resPool.getAlaHashMap().get(subAppName).setAlaParam(alaParam);
		}
	}

	@Override
	public void bakDataToResPool() throws BaseException {
		// Performs the same replacement as LoadDataToResPool.
		if(null != alaParam)
		{
			resPool.getAlaHashMap().get(subAppName).setAlaParam(alaParam);
		}
	}

}
