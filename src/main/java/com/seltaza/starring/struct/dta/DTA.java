/*
 * Models one transaction unit: its parameters, its services keyed by name, request and response
 * route lists, service codes, data-map code blocks, dependencies, RPC in and out services, and a
 * file map. Most members are accessors that hand out the live collections, so a caller that
 * changes a returned map or list changes this object. The name is read from the DtaParam, and the
 * data-map list defers to a parent ALA once one is set. objectClone rebuilds the service, route,
 * code and data-map containers and shares everything else with the source.
 */
package com.seltaza.starring.struct.dta;

import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.datamap.DataMapInfo;
import com.seltaza.starring.struct.route.Route;
import com.seltaza.starring.struct.service.InService;
import com.seltaza.starring.struct.service.OutService;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svcdepend.SvcDepend;
import com.seltaza.starring.tool.EbcdicGbkTool;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DTA implements Serializable, Cloneable, IResData {
	private static final long serialVersionUID = 1L;
	// ---- dta参数信息
	private DtaParam dtaParm = new DtaParam();
	// ---- 服务名称为key的service map,全体服务单元
	private ConcurrentHashMap<String, Service> srvHashMap = new ConcurrentHashMap<String, Service>();
	// ---- 请求/响应流程流向集合
	private ArrayList<Route> reqRouteList = new ArrayList<Route>();
	private ArrayList<Route> rspRouteList = new ArrayList<Route>();
	// ---- 服务名称为key的服务号
	private ConcurrentHashMap<String, String> srvCodeMap = new ConcurrentHashMap<String, String>();
	// ---- 获取自定义的代码段信息
	private ArrayList<DataMapInfo> dataMapList = new ArrayList<DataMapInfo>();
	// 父模块
	private ALA parentALA;

	// 服务依赖信息
	private ConcurrentHashMap<String, SvcDepend> svcDependMap = new ConcurrentHashMap<String, SvcDepend>();

	/**
	 * Unlike dataMapList, this table is not copied by objectClone, so a clone shares it with its
	 * source.
	 */
	private ConcurrentHashMap<String, DataMapInfo> dataMapTable = new ConcurrentHashMap<String, DataMapInfo>();

	// GBKEBCDIC转换工具，用于交易过程中的转换
	private EbcdicGbkTool ebcdicGbkTool = null;

	// RPC输入服务列表
	private ConcurrentHashMap<String, InService> inServiceMap = new ConcurrentHashMap<String, InService>();
	// RPC输出服务列表
	private ConcurrentHashMap<String, OutService> outServiceMap = new ConcurrentHashMap<String, OutService>();

	private String wsdlPath;

	private int consType;

	/**
	 * Kept apart from getName, which reads the name from dtaParm, so setting this does not change
	 * getName.
	 */
	private String dtaName = "";

	private String dtaDesc = "";

	/**
	 * Filled through addFile, which skips null or empty values.
	 */
	private ConcurrentHashMap<String, String> fileMap = new ConcurrentHashMap<String, String>();

	public ConcurrentHashMap<String, OutService> getOutServiceMap() {
		return outServiceMap;
	}

	public void setOutServiceMap(ConcurrentHashMap<String, OutService> outServiceMap) {
		this.outServiceMap = outServiceMap;
	}

	public String getWsdlPath() {
		return wsdlPath;
	}

	public void setWsdlPath(String wsdlPath) {
		this.wsdlPath = wsdlPath;
	}

	public EbcdicGbkTool getEbcdicGbkTool() {
		return ebcdicGbkTool;
	}

	public void setEbcdicGbkTool(EbcdicGbkTool ebcdicGbkTool) {
		this.ebcdicGbkTool = ebcdicGbkTool;
	}

	public ConcurrentHashMap<String, DataMapInfo> getDataMapTable() {
		return dataMapTable;
	}

	public void setDataMapTable(ConcurrentHashMap<String, DataMapInfo> dataMapTable) {
		this.dataMapTable = dataMapTable;
	}

	public DtaParam getDtaParm() {
		return dtaParm;
	}

	public void setDtaParm(DtaParam dtaParm) {
		this.dtaParm = dtaParm;
	}

	/**
	 * When a parent ALA is set, its list is returned and this object's own list is ignored.
	 * setDataMapList therefore has no visible effect through this getter until parentALA is null
	 * again.
	 */
	public ArrayList<DataMapInfo> getDataMapList() {
		if (null != this.parentALA) {
			return parentALA.getDataMapList();
		}
		return dataMapList;
	}

	public void setDataMapList(ArrayList<DataMapInfo> dataMapList) {
		this.dataMapList = dataMapList;
	}

	public Map<String, String> getSrvCodeMap() {
		return srvCodeMap;
	}

	public void setSrvCodeMap(ConcurrentHashMap<String, String> srvCodeMap) {
		this.srvCodeMap = srvCodeMap;
	}

	public Map<String, Service> getSrvHashMap() {
		return srvHashMap;
	}

	public void setSrvHashMap(ConcurrentHashMap<String, Service> srvHashMap) {
		this.srvHashMap = srvHashMap;
	}

	/**
	 * Delegates to dtaParm, so it needs a non-null DtaParam; replacing that object with setDtaParm
	 * changes the name.
	 */
	public String getName() {
		return this.dtaParm.getName();
	}

	/**
	 * Prints services, then request routes, response routes, service codes and the local data-map
	 * entries. The dependency, RPC, table and file maps are not printed, and a parent ALA's
	 * data-map list is not consulted.
	 */
	public void print() {
		System.out.println("----DTA:" + this.getName() + "----");
		for (String key : srvHashMap.keySet()) {
			Service srv = srvHashMap.get(key);
			System.out.println("Service.Key:" + key);
			srv.print();
		}
		for (Route rut : reqRouteList) {
			rut.print();
		}
		for (Route rut : rspRouteList) {
			rut.print();
		}
		for (String key : srvCodeMap.keySet()) {
			String value = srvCodeMap.get(key);
			System.out.println("srvCodeMap.key:" + key);
			System.out.println("srvCodeMap.value:" + value);
		}
		for (DataMapInfo dmi : dataMapList) {
			dmi.print();
		}
	}

	/**
	 * After Object.clone, every field of the copy points at the source's objects. The five
	 * containers below are therefore rebuilt and swapped in through the setters; without that step
	 * both objects would share and change the same services and routes.
	 */
	public Object objectClone() {
		DTA dtaClone = null;
		try {
			dtaClone = (DTA) super.clone();
			ConcurrentHashMap<String, Service> srvHashMapClone = new ConcurrentHashMap<String, Service>();
			ArrayList<Route> reqRouteListClone = new ArrayList<Route>();
			ArrayList<Route> rspRouteListClone = new ArrayList<Route>();
			ConcurrentHashMap<String, String> srvCodeMapClone = new ConcurrentHashMap<String, String>();
			ArrayList<DataMapInfo> dataMapListClone = new ArrayList<DataMapInfo>();

			Set<String> srvKeySet = srvHashMap.keySet();
			Service srvClone = null;
			String key;
			for (Iterator<String> it = srvKeySet.iterator(); it.hasNext();) {
				key = it.next();
				Service srv = srvHashMap.get(key);
				// Each service is copied through its own objectClone, so the clone's map holds
				// distinct Service objects under the same keys.
				srvClone = (Service) srv.objectClone();
				srvHashMapClone.put(key, srvClone);
			}

			for (Route rut : reqRouteList) {
				Route rutClone = (Route) rut.objectClone();
				reqRouteListClone.add(rutClone);
			}

			for (Route rut : rspRouteList) {
				Route rutClone = (Route) rut.objectClone();
				rspRouteListClone.add(rutClone);
			}
			Set<String> srvCodeKeySet = srvCodeMap.keySet();
			for (Iterator<String> it = srvCodeKeySet.iterator(); it.hasNext();) {
				key = it.next();
				String code = srvCodeMap.get(key);
				// Strings cannot change, so the same reference is stored; only the map itself is
				// new.
				String codeClone = code;
				srvCodeMapClone.put(key, codeClone);
			}

			// Reads the field directly, not getDataMapList, so a parent ALA's list is not copied.
			// The clone keeps the same parentALA, so its getDataMapList still returns the parent's
			// list.
			for (DataMapInfo dmi : dataMapList) {
				DataMapInfo dmiClone = (DataMapInfo) dmi.objectClone();
				dataMapListClone.add(dmiClone);
			}
			dtaClone.setSrvHashMap(srvHashMapClone);
			dtaClone.setReqRouteList(reqRouteListClone);
			dtaClone.setRspRouteList(rspRouteListClone);
			dtaClone.setSrvCodeMap(srvCodeMapClone);
			// The remaining fields, including dtaParm, svcDependMap, dataMapTable, inServiceMap,
			// outServiceMap, fileMap and ebcdicGbkTool, stay shared with the source. If cloning
			// fails, the stack trace is printed and null is returned.
			dtaClone.setDataMapList(dataMapListClone);
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return dtaClone;
	}

	public ArrayList<Route> getReqRouteList() {
		return reqRouteList;
	}

	public void setReqRouteList(ArrayList<Route> reqRouteList) {
		this.reqRouteList = reqRouteList;
	}

	public ArrayList<Route> getRspRouteList() {
		return rspRouteList;
	}

	public void setRspRouteList(ArrayList<Route> rspRouteList) {
		this.rspRouteList = rspRouteList;
	}

	public ALA getParentALA() {
		return parentALA;
	}

	public void setParentALA(ALA parentALA) {
		this.parentALA = parentALA;
	}

	public ConcurrentHashMap<String, SvcDepend> getSvcDependMap() {
		return svcDependMap;
	}

	public void setSvcDependMap(ConcurrentHashMap<String, SvcDepend> svcDependMap) {
		this.svcDependMap = svcDependMap;
	}

	public ConcurrentHashMap<String, InService> getInServiceMap() {
		return inServiceMap;
	}

	public void setInServiceMap(ConcurrentHashMap<String, InService> inServiceMap) {
		this.inServiceMap = inServiceMap;
	}

	public int getConsType() {
		return consType;
	}

	public void setConsType(int consType) {
		this.consType = consType;
	}

	public String getDtaName() {
		return dtaName;
	}

	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	public String getDtaDesc() {
		return dtaDesc;
	}

	public void setDtaDesc(String dtaDesc) {
		this.dtaDesc = dtaDesc;
	}

	public ConcurrentHashMap<String, String> getFileMap() {
		return fileMap;
	}

	public void setFileMap(ConcurrentHashMap<String, String> fileMap) {
		this.fileMap = fileMap;
	}

	/**
	 * Stores the entry only when value is neither null nor empty, so addFile("a", "") leaves the
	 * map unchanged and a later addFile("a", "x") adds it. A null name with a non-empty value
	 * makes ConcurrentHashMap throw NullPointerException.
	 */
	public void addFile(String name, String value) {
		if (value != null && !value.equals("")) {
			fileMap.put(name, value);
		}
	}
	
	public String toXML() {
		return null;

	}
}
