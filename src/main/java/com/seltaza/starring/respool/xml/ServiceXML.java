/*
 * Turns an XML file of service definitions into Service objects and hands them to the
 * sub-application's DTA in the resource pool. init reads the file at the inherited path and then
 * runs loadData, which walks each Service element. For each one, getService fills the scalar
 * settings and getIFmtGrp and getOFmtGrp build its input and output format groups. Results collect
 * in two maps, services by name and external code by name. One of the three ...ToResPool methods
 * then either installs those maps on the DTA or merges them into it, so it must run after init.
 */
package com.seltaza.starring.respool.xml;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.service.CompsCust;
import com.seltaza.starring.struct.service.IFmtGrp;
import com.seltaza.starring.struct.service.OFmtGrp;
import com.seltaza.starring.struct.service.RevsCust;
import com.seltaza.starring.struct.service.Service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Element;

public class ServiceXML extends LoadFileXML implements LoadXMLInterface, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Service name to fully built Service; filled by loadData and read by the three methods that
	 * push data to the resource pool.
	 */
	private ConcurrentHashMap<String, Service> srvHashMap = new ConcurrentHashMap<String, Service>();
	/**
	 * Service name to that service's ExtCode attribute, kept beside srvHashMap so a service's code
	 * can be found by name.
	 */
	private ConcurrentHashMap<String, String> srvCodeMap = new ConcurrentHashMap<String, String>();
	public ServiceXML() {
	}
	public ServiceXML(String pathFile, String subAppNameNew, ResPool resPool) {
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
	}
	/**
	 * Same as the three-argument form but also records sourceFile, which loadData stamps on every
	 * Service it builds.
	 */
	public ServiceXML(String pathFile, String subAppNameNew, ResPool resPool, String sourceFile) {
		this.pathfile = pathFile;
		this.subAppName = subAppNameNew;
		this.resPool = resPool;
		this.sourceFile = sourceFile;
	}

	@Override
	public void loadData() {
		Element list = doc.getRootElement();
		Element svrNode;
		Service service = null;
		Element iFmtGrpTab;
		Element iFmtGrpNode;
		Element oFmtGrpTab;
		Element oFmtGrpNode;
		ArrayList<CompsCust> compscList = null;
		ArrayList<RevsCust> revscList = null;
		ArrayList<IFmtGrp> iFmtGList = null;
		ArrayList<OFmtGrp> oFmtGList = null;
		// Names seen so far in this document, used only to reject duplicates; it does not check
		// names already in srvHashMap from an earlier call.
		List<String> svrNameList = new ArrayList<String>();
		for (Iterator<?> svrIter = list.elementIterator("Service"); svrIter.hasNext();) {
			// Fresh lists each pass so no Service shares its group lists with another.
			compscList = new ArrayList<CompsCust>();
			revscList = new ArrayList<RevsCust>();
			iFmtGList = new ArrayList<IFmtGrp>();
			oFmtGList = new ArrayList<OFmtGrp>();
			svrNode = (Element) svrIter.next();
			String svrName = this.getAttributeValue(svrNode, "Name");
			// Both branches add the name; the size check only skips contains on the first element.
			// With two Service elements named A, the second throws BaseException 13323 with the
			// file path, element name, attribute and value.
			if (svrNameList.size() > 0) {
				if (svrNameList.contains(svrName)) {
					throw new BaseException("13323", new Object[] { this.pathfile,
							svrNode.getName(), "Name", svrName });
				} else {
					svrNameList.add(svrName);
				}
			} else {
				svrNameList.add(svrName);
			}
			service = this.getService(svrNode);
			service.setSourceFile(this.sourceFile);
			service.setName(svrName);
			// ConcurrentHashMap rejects null keys and values, so a null name or ExtCode would
			// throw here. This entry is written before the format groups are parsed, so a failure
			// below leaves a code with no matching service.
			srvCodeMap.put(svrName, service.getExtCode());
			// Each Service must have an IFmtGrpTab child. Its IFmtGrp children are read in
			// document order, which the list keeps.
			iFmtGrpTab = this.getSubNodeElement(svrNode, "IFmtGrpTab");
			for (Iterator<?> iFmtGrpIter = iFmtGrpTab.elementIterator("IFmtGrp"); iFmtGrpIter
					.hasNext();) {
				iFmtGrpNode = (Element) iFmtGrpIter.next();
				iFmtGList.add(this.getIFmtGrp(iFmtGrpNode));
			}
			oFmtGrpTab = this.getSubNodeElement(svrNode, "OFmtGrpTab");
			for (Iterator<?> oFmtGrpIter = oFmtGrpTab.elementIterator("OFmtGrp"); oFmtGrpIter
					.hasNext();) {
				oFmtGrpNode = (Element) oFmtGrpIter.next();
				oFmtGList.add(this.getOFmtGrp(oFmtGrpNode));
			}
			// compscList and revscList are passed as created at the top of this pass, with no
			// entries added.
			service.setCompscList(compscList);
			service.setRevscList(revscList);
			service.setiFmtGList(iFmtGList);
			service.setoFmtGList(oFmtGList);
			// The service is registered only after all its parts are attached, so readers of
			// srvHashMap never see a half-built entry.
			srvHashMap.put(svrName, service);
		}
	}
	/**
	 * Maps attributes and child elements of one Service node onto a new Service; Name and
	 * sourceFile are set by the caller.
	 */
	private Service getService(Element svrNode) {
		Service service = new Service();
		String svcDesc = this.getAttributeValue(svrNode, "SvcDesc");
		String timeOut = this.getAttributeValue(svrNode, "TimeOut");
		String iFmt = this.getAttributeValue(svrNode, "IFmt");
		String oFmt = this.getAttributeValue(svrNode, "OFmt");
		String pFile = this.getAttributeValue(svrNode, "PFile");
		String bFile = this.getAttributeValue(svrNode, "BFile");
		// Flags count as true only when the trimmed text equals yes in any case: " YES " gives
		// true, while "no", "Y" or "" gives false. The same rule holds for CompensateFlag,
		// DestTimeOut, IsWsdl and IsHavePrefix.
		boolean revsFlag = this.getAttributeValue(svrNode, "RevsFlag").trim()
				.equalsIgnoreCase("yes");
		String revsSvcName = this.getAttributeValue(svrNode, "RevsSvcName");
		String transaction = this.getAttributeValue(svrNode, "Transaction");
		boolean compensateFlag = this.getAttributeValue(svrNode,
				"CompensateFlag").trim().equalsIgnoreCase("Yes");
		String compsSvcName = this.getAttributeValue(svrNode, "CompsSvcName");
		String cmptRevs = this.getAttributeValue(svrNode, "CmptRevs");
		String extCode = this.getAttributeValue(svrNode, "ExtCode");
		String prio = this.getAttributeValue(svrNode, "Prio");
		boolean destTimeOut = this.getAttributeValue(svrNode, "DestTimeOut")
				.trim().equalsIgnoreCase("Yes");
		String revsSeq = this.getAttributeValue(svrNode, "RevsSeq");
		String iElem = this.getAttributeValue(svrNode, "IElem");
		String oElem = this.getAttributeValue(svrNode, "OElem");
		boolean isWsdl = this.getAttributeValue(svrNode, "IsWsdl").trim()
				.equalsIgnoreCase("Yes");
		String nameSpace = this.getAttributeValue(svrNode, "NameSpace");
		String nameSpaceNS = this.getAttributeValue(svrNode, "NameSpaceNS");
		String soapBinding = this.getAttributeValue(svrNode, "SoapBinding");
		boolean isHavePrefix = this.getAttributeValue(svrNode, "IsHavePrefix")
				.trim().equalsIgnoreCase("Yes");
		// NodeClass is a child element whose Name and Desc attributes are read, unlike the other
		// settings, which are single attributes or element text.
		Element nodeClass = this.getSubNodeElement(svrNode, "NodeClass");
		String nodeClassName = this.getAttributeValue(nodeClass, "Name");
		String nodeClassDesc = this.getAttributeValue(nodeClass, "Desc");
		// ExtCodeExpr is read with getSubNodeValue, while the other expressions and event hooks
		// below go through getStringValue on the child element.
		String extCodeExpr = this.getSubNodeValue(svrNode, "ExtCodeExpr");
		String prioExpr = this.getStringValue(this.getSubNodeElement(svrNode,
				"PrioExpr"));
		String svrIdExpr = this.getStringValue(this.getSubNodeElement(svrNode,
				"SvrIdExpr"));
		String iFile = this.getStringValue(this.getSubNodeElement(svrNode,
				"IFile"));
		String oFile = this.getStringValue(this.getSubNodeElement(svrNode,
				"OFile"));
		String revsInit = this.getStringValue(this.getSubNodeElement(svrNode,
				"RevsInit"));
		String revsSucc = this.getStringValue(this.getSubNodeElement(svrNode,
				"RevsSucc"));
		String revsFail = this.getStringValue(this.getSubNodeElement(svrNode,
				"RevsFail"));
		String compsInit = this.getStringValue(this.getSubNodeElement(svrNode,
				"CompsInit"));
		String evtIfmtBegin = this.getStringValue(this.getSubNodeElement(
				svrNode, "EvtIfmtBegin"));
		String evtIfmtEnd = this.getStringValue(this.getSubNodeElement(svrNode,
				"EvtIfmtEnd"));
		String evtOfmtBegin = this.getStringValue(this.getSubNodeElement(
				svrNode, "EvtOfmtBegin"));
		String evtOfmtEnd = this.getStringValue(this.getSubNodeElement(svrNode,
				"EvtOfmtEnd"));
		String evtAcallBegin = this.getStringValue(this.getSubNodeElement(
				svrNode, "EvtAcallBegin"));
		String evtAcallEnd = this.getStringValue(this.getSubNodeElement(svrNode,
				"EvtAcallEnd"));
		String evtReturnBegin = this.getStringValue(this.getSubNodeElement(
				svrNode, "EvtReturnBegin"));
		String evtReturnEnd = this.getStringValue(this.getSubNodeElement(
				svrNode, "EvtReturnEnd"));
		String evtConvsvcBegin = this.getStringValue(this.getSubNodeElement(
				svrNode, "EvtConvsvcBegin"));
		String evtConvsvcEnd = this.getStringValue(this.getSubNodeElement(
				svrNode, "EvtConvsvcEnd"));
		String evtPfileBegin = this.getStringValue(this.getSubNodeElement(
				svrNode, "EvtPfileBegin"));
		String evtPfileEnd = this.getStringValue(this.getSubNodeElement(svrNode,
				"EvtPfileEnd"));
		String evtBfileBegin = this.getStringValue(this.getSubNodeElement(
				svrNode, "EvtBfileBegin"));
		String evtBfileEnd = this.getStringValue(this.getSubNodeElement(svrNode,
				"EvtBfileEnd"));
		String evtSfileBegin = this.getStringValue(this.getSubNodeElement(
				svrNode, "EvtSfileBegin"));
		String evtSfileEnd = this.getStringValue(this.getSubNodeElement(svrNode,
				"EvtSfileEnd"));
		String evtRfileBegin = this.getStringValue(this.getSubNodeElement(
				svrNode, "EvtRfileBegin"));
		String evtRfileEnd = this.getStringValue(this.getSubNodeElement(svrNode,
				"EvtRfileEnd"));
		service.setSvcDesc(svcDesc);
		// TimeOut must be a whole number that fits in a long: "3000" gives 3000, while "3s" throws
		// NumberFormatException and aborts the whole loadData run.
		service.setTimeOut(Long.parseLong(timeOut));
		service.setiFmt(iFmt);
		service.setoFmt(oFmt);
		service.setpFile(pFile);
		service.setbFile(bFile);
		service.setRevsFlag(revsFlag);
		service.setRevsSvcName(revsSvcName);
		// Transaction and RevsSeq are the only values passed through retValueFromSP together with
		// their SystemParameter constant and its name; every other value is stored as read.
		service.setTransaction(this.retValueFromSP("Transaction", transaction,
				SystemParameter.SRV_TRANS, "SRV_TRANS"));
		service.setCompensateFlag(compensateFlag);
		service.setCompsSvcName(compsSvcName);
		service.setCmptRevs(cmptRevs);
		service.setExtCode(extCode);
		service.setExtCodeExpr(extCodeExpr);
		// Prio must parse as an int: "5" gives 5, while "5.0" or an empty value throws
		// NumberFormatException.
		service.setPrio(Integer.parseInt(prio));
		service.setDestTimeOut(destTimeOut);
		service.setRevsSeq(this.retValueFromSP("RevsSeq", revsSeq,
				SystemParameter.SRV_REVSSEQ, "SRV_REVSSEQ"));
		service.setiElem(iElem);
		service.setoElem(oElem);
		service.setWsdl(isWsdl);
		service.setNameSpace(nameSpace);
		service.setNameSpaceNS(nameSpaceNS);
		service.setSoapBinding(soapBinding);
		service.setHavePrefix(isHavePrefix);
		service.setNodeClassName(nodeClassName);
		service.setNodeClassDesc(nodeClassDesc);
		service.setPrioExpr(prioExpr);
		service.setSvrIdExpr(svrIdExpr);
		service.setiFile(iFile);
		service.setoFile(oFile);
		service.setRevsInit(revsInit);
		service.setRevsSucc(revsSucc);
		service.setRevsFail(revsFail);
		service.setCompsInit(compsInit);
		service.setEvtIfmtBegin(evtIfmtBegin);
		service.setEvtIfmtEnd(evtIfmtEnd);
		service.setEvtOfmtBegin(evtOfmtBegin);
		service.setEvtOfmtEnd(evtOfmtEnd);
		service.setEvtAcallBegin(evtAcallBegin);
		service.setEvtAcallEnd(evtAcallEnd);
		service.setEvtReturnBegin(evtReturnBegin);
		service.setEvtReturnEnd(evtReturnEnd);
		service.setEvtConvsvcBegin(evtConvsvcBegin);
		service.setEvtConvsvcEnd(evtConvsvcEnd);
		service.setEvtPfileBegin(evtPfileBegin);
		service.setEvtPfileEnd(evtPfileEnd);
		service.setEvtBfileBegin(evtBfileBegin);
		service.setEvtBfileEnd(evtBfileEnd);
		service.setEvtSfileBegin(evtSfileBegin);
		service.setEvtSfileEnd(evtSfileEnd);
		service.setEvtRfileBegin(evtRfileBegin);
		service.setEvtRfileEnd(evtRfileEnd);
		return service;
	}
	/**
	 * Reads one OFmtGrp element: ID, MFmt, EFmt and RetCycle from attributes, and Cycle, CycleCond
	 * and EFmtCond from child element text. All values stay strings.
	 */
	private com.seltaza.starring.struct.service.OFmtGrp getOFmtGrp(
			Element oFmtGrpNode) {
		com.seltaza.starring.struct.service.OFmtGrp oFmtGrp = new com.seltaza.starring.struct.service.OFmtGrp();
		String id = this.getAttributeValue(oFmtGrpNode, "ID");
		String mFmt = this.getAttributeValue(oFmtGrpNode, "MFmt");
		String eFmt = this.getAttributeValue(oFmtGrpNode, "EFmt");
		String retCycle = this.getAttributeValue(oFmtGrpNode, "RetCycle");
		String cycle = this.getStringValue(this.getSubNodeElement(oFmtGrpNode,
				"Cycle"));
		String cycleCond = this.getStringValue(this.getSubNodeElement(
				oFmtGrpNode, "CycleCond"));
		String eFmtCond = this.getStringValue(this.getSubNodeElement(
				oFmtGrpNode, "EFmtCond"));
		oFmtGrp.setId(id);
		oFmtGrp.setmFmt(mFmt);
		oFmtGrp.seteFmt(eFmt);
		oFmtGrp.setRetCycle(retCycle);
		oFmtGrp.setCycle(cycle);
		oFmtGrp.setCycleCond(cycleCond);
		oFmtGrp.seteFmtCond(eFmtCond);
		return oFmtGrp;
	}
	/**
	 * Same layout as getOFmtGrp, applied to an IFmtGrp element and producing an IFmtGrp.
	 */
	private com.seltaza.starring.struct.service.IFmtGrp getIFmtGrp(
			Element iFmtGrpNode) {
		com.seltaza.starring.struct.service.IFmtGrp iFmtGrp = new com.seltaza.starring.struct.service.IFmtGrp();
		String id = this.getAttributeValue(iFmtGrpNode, "ID");
		String mFmt = this.getAttributeValue(iFmtGrpNode, "MFmt");
		String eFmt = this.getAttributeValue(iFmtGrpNode, "EFmt");
		String retCycle = this.getAttributeValue(iFmtGrpNode, "RetCycle");
		String cycle = this.getStringValue(this.getSubNodeElement(iFmtGrpNode,
				"Cycle"));
		String cycleCond = this.getStringValue(this.getSubNodeElement(
				iFmtGrpNode, "CycleCond"));
		String eFmtCond = this.getStringValue(this.getSubNodeElement(
				iFmtGrpNode, "EFmtCond"));
		iFmtGrp.setId(id);
		iFmtGrp.setmFmt(mFmt);
		iFmtGrp.seteFmt(eFmt);
		iFmtGrp.setRetCycle(retCycle);
		iFmtGrp.setCycle(cycle);
		iFmtGrp.setCycleCond(cycleCond);
		iFmtGrp.seteFmtCond(eFmtCond);
		return iFmtGrp;
	}
	/**
	 * Builds a RevsCust holding only the Elem attribute of the given node.
	 */
	private com.seltaza.starring.struct.service.RevsCust getRevsCust(
			Element revsCustNode) {
		com.seltaza.starring.struct.service.RevsCust revsCust = new com.seltaza.starring.struct.service.RevsCust();
		String elem = this.getAttributeValue(revsCustNode, "Elem");
		revsCust.setElem(elem);
		return revsCust;
	}
	/**
	 * Builds a CompsCust holding only the Elem attribute of the given node.
	 */
	private com.seltaza.starring.struct.service.CompsCust getCompsCust(
			Element compsCustNode) {
		com.seltaza.starring.struct.service.CompsCust compsCust = new com.seltaza.starring.struct.service.CompsCust();
		String elem = this.getAttributeValue(compsCustNode, "Elem");
		compsCust.setElem(elem);
		return compsCust;
	}

	@Override
	public void IsStratResPool() throws BaseException {

	}

	@Override
	public void init() throws BaseException {
		LoadXmlFile(getPathfile());
		loadData();

	}

	@Override
	public void LoadDataToResPool() throws BaseException {
		if (srvHashMap.size() > 0) {
			resPool.getDtaHashMap().get(subAppName).setSrvHashMap(srvHashMap);
		}
		if (srvCodeMap.size() > 0) {
			resPool.getDtaHashMap().get(subAppName).setSrvCodeMap(srvCodeMap);
		}
		
	}

	@Override
	public void RefDataToResPool() throws BaseException {
		if (srvHashMap.size() > 0) {
			resPool.getDtaHashMap().get(subAppName).setSrvHashMap(srvHashMap);
		}
		if (srvCodeMap.size() > 0) {
			resPool.getDtaHashMap().get(subAppName).setSrvCodeMap(srvCodeMap);
		}
		
	}
	
	@Override
	public void bakDataToResPool() throws BaseException {
		DTA dta = resPool.getDtaHashMap().get(subAppName);
		if (srvHashMap.size() > 0) {
			dta.getSrvHashMap().putAll(srvHashMap);
		}
		if (srvCodeMap.size() > 0) {
			dta.getSrvCodeMap().putAll(srvCodeMap);
		}
		
	}
}
