/*
 * Serves read-only queries against the in-memory resource pools reached through PoolOperate, and
 * stores each outcome in retMap through the BaseAction result helpers. queryResInfo reads request
 * parameters and hands them to getResData, which picks a pool and a lookup path from the numeric
 * type and owner. It then returns the found resource as XML from toXML. querySvcFmt maps an outer
 * service code to the inner name with getInnerSvcName, then builds a JSON tree of the input and
 * output message layouts, recursing through getSubFmt for format items and getSubObj for data
 * element items. queryOneAdapter returns one DTA or ALA chosen by the belong and adaptName
 * properties, which must be set before it runs.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.IResData;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.datadict.DataDict;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dataelem.SimpleDataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.SvcAlias;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.format.FormatItem;
import com.seltaza.starring.struct.route.Route;
import com.seltaza.starring.struct.service.InService;
import com.seltaza.starring.struct.service.OutService;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.StringTool;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 查询某个机器下某类资源的xml信息、DTA服务报文信息及单个适配器等
 *
 */
public class ResShowAction extends BaseAction {
	private static final long serialVersionUID = -1612695587814535808L;
	// 用户查询的资源类型：DTA中的数据图
	public static final int DATAMAP           = 22;
	// 用户查询的资源类型：DTA中的服务依赖关系
	public static final int SVCDEPEND         = 23;
	// 用户查询的资源类型：DTA资源的输入服务
	public static final int INSERVICE         = 24;
	// 用户查询的资源类型：查询esadmin资源
	public static final int ESADMIN           = 25;
    // 资源归属：DTA或ALA
    private String belong;
    // DTA或ALA名称
    private String adaptName;
    // 功能执行返回信息MAP
	protected Map<String, Object> retMap = new HashMap<String, Object>();

	/**
	 * 查询指定资源的xml信息
	 */

	@SuppressWarnings("unchecked")
	public String queryResInfo(){
		Object resData = null;
		IResData data = null;
		String xmlStr = "";
		// 接收请求参数
		int type = Integer.parseInt((String) super.getParameter("type"));
		// Both type and beLong go through Integer.parseInt, so a missing or non-numeric value
		// throws NumberFormatException. That is not a BaseException, so the catch below does not
		// handle it.
		int beLong = Integer.parseInt((String) super.getParameter("beLong"));
		String beName = (String) super.getParameter("beName");
		String resName = (String) super.getParameter("resName");
		if(!StringTool.isNullOrEmpty(resName)) {
			// Hyphens in the requested name become the pipe character before lookup, so a request
			// for a-b looks up the key a|b.
			resName = resName.replaceAll("-", "|");
		}
		try {
			// getResData returns null when nothing matches and throws BaseException when the
			// combination of inputs fits none of its branches; only the null case reaches the
			// no-resource message.
			resData = getResData(type, beLong, beName, resName);
			if(resData != null) {
				// The cast expects every object returned by getResData to implement IResData; the
				// catch below handles only BaseException.
				data = (IResData) resData;
				xmlStr = data.toXML();
			}else {
				xmlStr = "无此名称相关资源！";
			}
			retMap = super.result("success", 
						           "查询机器["+ super.getLocalMachineName() +"]下资源信息成功", xmlStr, retMap);
		}catch(BaseException e) {
			// On failure the stack trace goes to the log stream, the error description becomes the
			// error result, and the action outcome string is error instead of success.
			e.printStackTrace(BaseLog.getExpOut());
			super.errResult("error", e.getErrorDesc());
			return "error";
		}
		return "success";
	}

	/**
	 * 根据资源类型、名称返回某资源的具体内容信息
	 * @param type    资源类型
	 * @param beLong  资源所属
	 * @param beName  所属资源名称
	 * @param resName 资源名称
	 * @return Object 查询结果资源内容
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object getResData(int type, int beLong, String beName, String resName) {
		// Branches are tried in order and the first match wins. Plain types are read from the
		// global pool by name, ESADMIN from the current parameter pool, and types 4 and 10 within
		// a named owner. Types 5 and 7 return an adapter's parameters, and beLong 5 or 7 reaches
		// items inside a named DTA or ALA. Any other combination throws BaseException 10000 with
		// all four inputs in its message.
		DTA dta = null;
		ALA ala = null;
		// 根据资源类型、资源名查询指定的资源
		if((type == 1 ||
			type == 14 ||
			type == 13 ||
			type == 19 ||
			type == 9 ||
			type == 3 ||
			type == 11 ||
			type == 2 ||
			type == 20 ||
			type == 21
		    ) && !StringTool.isNullOrEmpty(resName)) {
			// Example: type 3 with resName x is fetched directly with no owner. The same type with
			// an empty resName skips this branch and ends in the exception below, because every
			// later branch that could match it also needs a non-empty resName.
			return PoolOperate.getResData(type, resName);
		}else if(type == ESADMIN) {
			ParmPool parmPool = PoolOperate.getCurrVerParmPool();
			// ESADMIN ignores beLong, beName and resName.
			return parmPool.getEsadmin();
		}else if((type == 4 ||
			type == 10) && !StringTool.isNullOrEmpty(resName) && !StringTool.isNullOrEmpty(beName)) {
			return PoolOperate.getResData(beName, type, resName);
		}else if((type == 5) && beLong != 0 && !StringTool.isNullOrEmpty(beName)) {
			// beLong selects the pool, which is read as a map keyed by adapter name. Its value is
			// cast to DTA, so for type 5 beLong must select a pool holding DTA objects.
			dta = (DTA)((ConcurrentHashMap) PoolOperate.getResPool(beLong)).get(beName);
			if(dta != null) {
				    return dta.getDtaParm();
			} else {
				return null;
			}
		}else if(type == 7 && beLong != 0 && !StringTool.isNullOrEmpty(beName)){
			// Same lookup as for type 5, but the value is cast to ALA and its parameters are
			// returned.
			ala = (ALA)((ConcurrentHashMap) PoolOperate.getResPool(beLong)).get(beName);
			if(ala != null) {
				return ala.getAlaParam();
			}else {
				return null;
			}
		}else if((beLong == 5) && beLong != 0 && !StringTool.isNullOrEmpty(resName) && !StringTool.isNullOrEmpty(beName)) {  
			dta = (DTA)((ConcurrentHashMap) PoolOperate.getResPool(beLong)).get(beName);
			if(dta != null) {
				switch (type) {
				case 6:
					// Request routes are searched before response routes, and the first route
					// whose name equals resName is returned. If a request and a response route
					// share a name, the request route wins; if neither matches, the break leads to
					// the null return.
					List<Route> reqList= dta.getReqRouteList();
					for (Iterator<Route> it = reqList.iterator(); it.hasNext();) {
						Route route = it.next();
						if(route.getName().equals(resName)) {
							return route;
						}
					}
					List<Route> rspList= dta.getRspRouteList();
					for (Iterator<Route> it = rspList.iterator(); it.hasNext();) {
						Route route = it.next();
						if(route.getName().equals(resName)) {
							return route;
						}
					}
					break;
                case DATAMAP:
                	// Map lookups return null when resName is not a key, and that null becomes the
                	// method result.
                	return dta.getDataMapTable().get(resName);
                case SVCDEPEND:
                	return dta.getSvcDependMap().get(resName);
                case INSERVICE:
                	return dta.getInServiceMap().get(resName);
                default:
                	break;
				}
			}
		}else if((beLong == 7) && beLong != 0 && !StringTool.isNullOrEmpty(resName) && !StringTool.isNullOrEmpty(beName)) {
			// An ALA supports only the data map and service dependency lookups; every other type
			// falls through to the null return.
			ala = (ALA)((ConcurrentHashMap) PoolOperate.getResPool(beLong)).get(beName);
			if(ala != null) {
				switch (type) {
				case DATAMAP:
					return ala.getDataMapTable().get(resName);
				case SVCDEPEND:
					return ala.getSvcDependMap().get(resName);
				default:
					break;
				}
			}
		}else {
			throw new BaseException("10000", new Object[] {
				 "信息有误！资源类型["       + type      + 
				 "]资源所属["      + beLong        + 
				 "]所属名称["      + beName        +
				 "]资源名称["      + resName       + "]"});
		}
		// Reached when an owner-scoped branch finds no adapter, no matching item, or a type its
		// switch does not handle.
		return null;
	}

	/**
	 * 查询DTA下服务的报文信息
	 *
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String querySvcFmt() {
		// Both names are required, and the DTA must exist in the DTA pool. The layout depends on
		// the DTA's consType. Source and destination types describe the service's input and output
		// Format objects with FMT_TP 1. Input-point and output-point types describe data elements,
		// optionally wrapped in a protocol element, with FMT_TP 2. Any other consType leaves the
		// JSON object empty but still reports success.
		String dtaName = (String) super.getParameter("dtaName");
		String svcName = (String) super.getParameter("svcName");
		DTA dta = null;
		Service service = null;
		String getiFmt = "";
		String getoFmt = "";
		try {
			if (StringTool.isNullOrEmpty(dtaName)) {
				throw new BaseException("10000", new Object[] {"DTA名称为null或空串"});
			}
			if (StringTool.isNullOrEmpty(svcName)) {
				throw new BaseException("10000", new Object[] {"服务名称为null或空串"});
			}
			dta = (DTA) ((ConcurrentHashMap) PoolOperate.getResPool(PoolOperate.DTA)).get(dtaName);
			if (dta == null) {
				throw new BaseException("10000", new Object[] {"DTA[" + dtaName + "]不存在"});
			}
			// The request may carry an outer service code, so it is mapped to the inner name
			// before any lookup.
			svcName = getInnerSvcName(dta, svcName);
			// num numbers each top-level entry in ACTION_TP, starting at 1. In the input-point and
			// output-point path it also selects the side: each pass adds exactly one entry, so the
			// first pass sees 1 and uses the input settings, and the second sees 2 and uses the
			// output settings.
			int num = 1;
			JSONObject jsonObject = new JSONObject();
			JSONObject protoJson = null;
			JSONObject elemJson = null;
			JSONObject itemJson = null;
			// formatList gathers the top-level entries of the input-point and output-point path;
			// the source and destination path builds elemMsgList instead.
			List formatList = new ArrayList();
			List elemMsgList = null;
			List itemList = null;
			if (dta != null) {
				int consType = dta.getDtaParm().getConsType();
				if (consType == SystemParameter.DTAPARM_CONSTYPE_SOUR || consType == SystemParameter.DTAPARM_CONSTYPE_DES) {
					// The service is looked up within this DTA, and its iFmt and oFmt name Format
					// objects in the global pool.
					service = (Service) PoolOperate.getResData(dtaName, PoolOperate.SERVICE, svcName);
					getiFmt = service.getiFmt();
					getoFmt = service.getoFmt();
					Format inFormat = (Format) PoolOperate.getResData(PoolOperate.FORMAT, getiFmt);
					Format outFormat = (Format) PoolOperate.getResData(PoolOperate.FORMAT, getoFmt);
					List<Format> formats = new ArrayList<Format>();
					// The input format is added first, so it receives ACTION_TP 1 and the output
					// format receives 2.
					formats.add(inFormat);
					formats.add(outFormat);
					Iterator<Format> fmtiter = formats.iterator();
					elemMsgList = new ArrayList();
					DataElement fmtElement = null;
					while (fmtiter.hasNext()) {
						Format fmt = fmtiter.next();
						elemJson = new JSONObject();
						// The data element bound to each format supplies FMT_NAME through its XML
						// node name, while the description, type number and encoding come from the
						// format itself.
						fmtElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,
								fmt.getElemName());
						elemJson.put("FMT_NAME", fmtElement.getXmlNodeName());
						elemJson.put("FMT_DESC", fmt.getFmtDesc());
						elemJson.put("ACTION_TP", num++);
						elemJson.put("FMT_TP", "1");
						elemJson.put("FMT_NO", fmt.getFmtType());
						elemJson.put("FMT_CODE", fmt.getEncoding());
						Iterator<FormatItem> iterator = fmt.getItemList()
								.iterator();
						itemList = new ArrayList();
						while (iterator.hasNext()) {
							FormatItem formatItem = iterator.next();
							itemJson = new JSONObject();
							// getSubFmt fills itemJson and recurses into nested formats.
							getSubFmt(formatItem, itemJson, fmt);
							itemList.add(itemJson);
						}
						elemJson.put("FMT_MSG", itemList);
						elemMsgList.add(elemJson);
					}
					jsonObject.put("FORMAT", elemMsgList);
				} else if (consType == SystemParameter.DTAPARM_CONSTYPE_INPOINT
						|| consType == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
					// A non-empty protocol format name on a side means that side's message is
					// wrapped in that protocol element, with the business element placed in its
					// abstract item.
					String iPrtcFmt = dta.getDtaParm().getiPrtcFmt();
					String oPrtcFmt = dta.getDtaParm().getoPrtcFmt();
					String PrtcFmt = null;
					String inElemName = "";
					String outElemName = "";
					boolean currProEnable = false;
					// The two Pro flags and tables filter items of the protocol elements. The
					// plain in and out flags and maps, set per service below, filter items of the
					// business elements.
					boolean inProEnable = dta.getDtaParm().isInEnable();
					boolean outProEnable = dta.getDtaParm().isOutEnable();
					boolean currEnable = false;
					boolean inEnable = false;
					boolean outEnable = false;
					ConcurrentHashMap<String, SimpleDataElement> currProElemMap = null;
					ConcurrentHashMap<String, SimpleDataElement> inProElemMap = dta
							.getDtaParm().getInElemItemTab();
					ConcurrentHashMap<String, SimpleDataElement> outProElemMap = dta
							.getDtaParm().getOutElemItemTab();
					ConcurrentHashMap<String, SimpleDataElement> currElemMap = null;
					ConcurrentHashMap<String, SimpleDataElement> inElemMap = null;
					ConcurrentHashMap<String, SimpleDataElement> outElemMap = null;
					// For an input point, the service logic is found by scanning the linked ALAs
					// in list order, and the first ALA containing svcName wins. If none contains
					// it, BaseException 11266 is thrown with the DTA and service names.
					if (consType == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
						SvcLogic logic = null;
						List<String> alaNexusList = dta.getDtaParm()
								.getAlaNexusList();
						for (String alaName : alaNexusList) {
							ALA ala = (ALA) PoolOperate.getResData(
									PoolOperate.ALA, alaName);
							ConcurrentHashMap<String, SvcLogic> svcInfoMap = ala
									.getSvcLogicHashMap();
							if (svcInfoMap.containsKey(svcName)) {
								logic = svcInfoMap.get(svcName);
								break;
							}
						}
						if (logic == null) {
							throw new BaseException("11266", new Object[] {
									dtaName, svcName });
						}
						inElemName = logic.getInElemName();
						outElemName = logic.getOutElemName();
						InService iService = dta.getInServiceMap()
								.get(svcName);
						// With no input service both filters stay off and the maps stay null. The
						// filter checks below test the flag first, so they never read those maps.
						if (iService == null) {
							inEnable = false;
							outEnable = false;
						} else {
							inEnable = iService.isInEnable();
							outEnable = iService.isOutEnable();
							inElemMap = iService.getInElemList();
							outElemMap = iService.getOutElemList();
						}
					} else {
						// For an output point, the element names come from the service defined in
						// this DTA rather than from ALA service logic.
						service = (Service) PoolOperate.getResData(dtaName,
								PoolOperate.SERVICE, svcName);
						inElemName = service.getiElem();
						outElemName = service.getoElem();
						OutService oService = dta
								.getOutServiceMap().get(svcName);
						// Without an output service, both filters stay off, as for an input
						// service above.
						if (oService != null) {
							inEnable = oService.isInEnable();
							outEnable = oService.isOutEnable();
							inElemMap = oService.getInElemItemTabMap();
							outElemMap = oService.getOutElemItemTabMap();
						}
					}

					// The input element is listed before the output element, matching the num
					// values 1 and 2 tested below.
					List<DataElement> elemlist = new ArrayList<DataElement>();
					DataElement ielement = (DataElement) PoolOperate
							.getResData(PoolOperate.DATAELEM, inElemName);
					DataElement oelement = (DataElement) PoolOperate
							.getResData(PoolOperate.DATAELEM, outElemName);
					elemlist.add(ielement);
					elemlist.add(oelement);
					Iterator<DataElement> iterator = elemlist.iterator();
					while (iterator.hasNext()) {
						elemMsgList = new ArrayList();
						DataElement element = iterator.next();
						if (num == 1) {
							PrtcFmt = iPrtcFmt;
							currProEnable = inProEnable;
							currProElemMap = inProElemMap;
							currEnable = inEnable;
							currElemMap = inElemMap;
						} else if (num == 2) {
							PrtcFmt = oPrtcFmt;
							currProEnable = outProEnable;
							currProElemMap = outProElemMap;
							currEnable = outEnable;
							currElemMap = outElemMap;
						}
						// 若存在协议格式
						if (!StringTool.isNullOrEmpty(PrtcFmt)) {
							DataElement proElement = (DataElement) PoolOperate
									.getResData(PoolOperate.DATAELEM, PrtcFmt);
							protoJson = new JSONObject();
							protoJson.put("FMT_NAME", proElement.getXmlNodeName());
							protoJson.put("FMT_DESC",
									proElement.getElementDesc());
							protoJson.put("ACTION_TP", num++);
							protoJson.put("FMT_TP", "2");
							Iterator<DataElemItem> proElemItem = proElement
									.getItemList().values().iterator();
							itemList = new ArrayList();
							while (proElemItem.hasNext()) {
								DataElemItem proElem = proElemItem
										.next();
								// An item is skipped only when the filter is on and one of three
								// cases holds. The table is empty; or the item is a nested data
								// element whose type name is not a table key; or it is a
								// dictionary, abstract or enum item that the table entry for the
								// enclosing element does not list by item name. So an enabled
								// filter with an empty table hides every item, and a disabled
								// filter shows all of them.
								if (currProEnable
										&& (currProElemMap.size() == 0
												|| (proElem.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM && !currProElemMap
														.containsKey(proElem
																.getTypeName())) || ((proElem
												.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT
												|| proElem.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT || proElem
												.getItemType() == SystemParameter.ELEM_ITEMTYPE_ENUMELEM) && currProElemMap
												.get(proElement
														.getElementName())
												.getDataElemItem(proElem
														.getItemName()) == null))) {
									continue;
								}
								elemJson = new JSONObject();
								// An abstract protocol item is where the business element goes.
								// Its entry takes the abstract item's name but the business
								// element's description, and its children are the business
								// element's items filtered by the service-side rule.
								if (proElem.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
									elemJson.put("FMT_NAME", proElem.getItemName());
									elemJson.put("FMT_DESC",
											element.getElementDesc());
									elemJson.put("FMT_TP", "2");
									Iterator<DataElemItem> elemItem = element
											.getItemList().values().iterator();
									itemList = new ArrayList();
									while (elemItem.hasNext()) {
										DataElemItem elem = elemItem
												.next();
										if (currEnable
												&& (currElemMap.size() == 0
														|| (elem.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM && !currElemMap
																.containsKey(elem
																		.getTypeName())) || ((elem
														.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT
														|| elem.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT || elem
														.getItemType() == SystemParameter.ELEM_ITEMTYPE_ENUMELEM) && currElemMap
														.get(element
																.getElementName())
														.getDataElemItem(elem
																.getItemName()) == null))) {
											continue;
										}
										itemJson = new JSONObject();
										getSubObj(elem, itemJson, currEnable,
												currElemMap);
										itemList.add(itemJson);
									}
									elemJson.put("FMT_MSG", itemList);
									elemMsgList.add(elemJson);
									continue;
								}
								// Other protocol items are described directly, recursing with the
								// protocol-side filter.
								getSubObj(proElem, elemJson, currProEnable,
										currProElemMap);
								elemMsgList.add(elemJson);
							}
							protoJson.put("FMT_MSG", elemMsgList);
							formatList.add(protoJson);
							// FORMAT is set to the same list on each pass, so after the second
							// pass it holds both sides' entries in order.
							jsonObject.put("FORMAT", formatList);
						} else {

							// Without a protocol format, the business element forms the top-level
							// entry itself, named by getName rather than by its XML node name.
							elemJson = new JSONObject();
							elemJson.put("FMT_NAME", element.getName());
							elemJson.put("FMT_DESC", element.getElementDesc());
							elemJson.put("ACTION_TP", num++);
							elemJson.put("FMT_TP", "2");
							Iterator<DataElemItem> elemItem = element
									.getItemList().values().iterator();
							itemList = new ArrayList();
							while (elemItem.hasNext()) {
								DataElemItem elem = elemItem
										.next();
								// Same skip rule as for protocol items, but using the service-side
								// flag and map and the business element's name.
								if (currEnable
										&& (currElemMap.size() == 0
												|| (elem.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM && !currElemMap
														.containsKey(elem
																.getTypeName())) || ((elem
												.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT
												|| elem.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT || elem
												.getItemType() == SystemParameter.ELEM_ITEMTYPE_ENUMELEM) && currElemMap
												.get(element.getElementName())
												.getDataElemItem(elem
														.getItemName()) == null))) {
									continue;
								}
								itemJson = new JSONObject();
								getSubObj(elem, itemJson, currEnable,
										currElemMap);
								itemList.add(itemJson);
							}
							elemJson.put("FMT_MSG", itemList);
							formatList.add(elemJson);
							jsonObject.put("FORMAT", formatList);
						}
					}
				}
			}
			retMap = super.result("success", 
					           "查询DTA["+ dtaName +"]服务["+ svcName +"]下报文信息成功", jsonObject, retMap);
		}catch(BaseException e) {
			e.printStackTrace(BaseLog.getExpOut());
			super.errResult("error", e.getErrorDesc());
			return "error";
		}
		return "success";

	}
	
	/**
	 * 查询单个适配器
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public String queryOneAdapter() {
		// Reads the current version's resource pool. Only the exact values DTA and ALA for belong
		// produce a result. Any other value, including null, returns success without setting one.
		// A found adapter is wrapped in a one-element list.
		ResPool respool = PoolOperate.getCurrVerResPool();
		DTA dta = null;
		ALA ala = null;
		if("DTA".equals(this.belong)) {
			ArrayList<DTA> list = new ArrayList<DTA>();
			dta = respool.getDtaHashMap().get(this.adaptName);
			if (dta == null) {
				super.errResult("error", "DTA[" + this.adaptName + "]不存在");
				return "error";
			}
			list.add(dta);
			retMap = super.result("success", "查询DTA["+ dta.getDtaName() +"]成功", list, retMap);
		}
		if("ALA".equals(this.belong)) {
			ArrayList<ALA> list = new ArrayList<ALA>();
			ala = respool.getAlaHashMap().get(this.adaptName);
			if (ala == null) {
				super.errResult("error", "ALA[" + this.adaptName + "]不存在");
				return "error";
			}
			list.add(ala);
			retMap = super.result("success", "查询ALA["+ ala.getAlaName() +"]成功", list, retMap);
		}
		return "success";
	}

	/**
	 * 递归组装数据元素项的报文信息
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void getSubObj(DataElemItem elem, JSONObject itemJson,
			boolean enable,
			ConcurrentHashMap<String, SimpleDataElement> currElemMap) {
		// Every item gets its name, description and item type. Dictionary items add data type,
		// scope and default value. Nested data element items recurse into their own items under
		// FMT_MSG with the same filter. Items of any other type, such as abstract or enum items,
		// keep only the three common fields.
		DataElement ielement;
		DataDict dict = null;
		JSONObject subJson = null;
		List<JSONObject> subList = new ArrayList();
		itemJson.put("FMT_NAME", elem.getItemName());
		itemJson.put("FMT_DESC", elem.getItemDesc());
		itemJson.put("ITEM_TP", elem.getItemType());
		int itemType = elem.getItemType();
		if (itemType == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
			dict = (DataDict) PoolOperate.getResData(
					PoolOperate.DATADICT, elem.getTypeName());
			itemJson.put("MSG_TP", dict.getDataType());
			// Example: a float or double with max length 12 and 2 decimals gives SCP "12,2"; every
			// other data type gives the max length alone as a number.
			if (dict.getDataType() == SystemParameter.DFLOAT
					|| dict.getDataType() == SystemParameter.DDOUBLE) {
				itemJson.put("SCP", dict.getMaxLen() + "," + dict.getDataDec());
			} else {
				itemJson.put("SCP", dict.getMaxLen());
			}
			itemJson.put("DEF_VAL", elem.getValueDeft());
		} else if (itemType == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
			ielement = (DataElement) PoolOperate.getResData(
					PoolOperate.DATAELEM, elem.getTypeName());
			Iterator<DataElemItem> elemItem = ielement.getItemList().values()
					.iterator();
			while (elemItem.hasNext()) {
				DataElemItem elem2 = elemItem.next();
				// The filter looks up the nested element's own name in the table, so each nesting
				// level is checked against its own entry.
				if (enable
						&& (currElemMap.size() == 0
								|| (elem2.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM && !currElemMap
										.containsKey(elem2.getTypeName())) || ((elem2
								.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT || elem2.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT || elem2
								.getItemType() == SystemParameter.ELEM_ITEMTYPE_ENUMELEM) && currElemMap
								.get(ielement.getElementName()).getDataElemItem(
										elem2.getItemName()) == null))) {
					continue;
				}
				subJson = new JSONObject();
				getSubObj(elem2, subJson, enable, currElemMap);
				subList.add(subJson);
			}
			itemJson.put("FMT_MSG", subList);
		}
	}

	/**
	 * 递归组装格式项的报文信息
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void getSubFmt(FormatItem formatItem, JSONObject itemJson,
			Format subFormat) {
		DataElement dataEle;
		DataElemItem dataElemItem;
		DataDict dict = null;
		
		// A non-empty subName marks a nested format. Its items are recursed into with that format
		// passed as their parent. Otherwise the item is a leaf whose type is found through a
		// chain: the parent format's elemName leads to a DataElement, the item's elemName to an
		// item in it, and that item's type name to a DataDict.
		String subName = formatItem.getSubName();

		// 嵌套格式
		if (!StringTool.isNullOrEmpty(subName)) {
			subFormat = (Format) PoolOperate.getResData(PoolOperate.FORMAT, subName);
			itemJson.put("FMT_NAME", formatItem.getSubNodeName());
			itemJson.put("FMT_DESC", formatItem.getItemDesc());
			itemJson.put("INPUT_FLG", formatItem.isNotNull() ? "Y" : "N");
			
			Iterator<FormatItem> subIterator = subFormat.getItemList().iterator();
			JSONObject subJson =  null;
			List<JSONObject> subList = new ArrayList();
			while (subIterator.hasNext()) {
				FormatItem formatItem2 = subIterator.next();
				subJson = new JSONObject();
				getSubFmt(formatItem2, subJson, subFormat);
				subList.add(subJson);
				// FMT_MSG is set only once a sub item exists, so a nested format with no items
				// gets no FMT_MSG key.
				itemJson.put("FMT_MSG", subList);
			}
		} else {
			itemJson.put("FMT_NAME", formatItem.getElemName());
			itemJson.put("FMT_DESC", formatItem.getItemDesc());
			dataEle = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,
					subFormat.getElemName());
			dataElemItem = dataEle.getDataElemItem(formatItem.getElemName());
			dict = (DataDict) PoolOperate.getResData(PoolOperate.DATADICT,
					dataElemItem.getTypeName());
			itemJson.put("MSG_TP", dict.getDataType());
			if (dict.getDataType() == SystemParameter.DFLOAT
					|| dict.getDataType() == SystemParameter.DDOUBLE) {
				itemJson.put("SCP", dict.getMaxLen() + "," + dict.getDataDec());
			} else {
				itemJson.put("SCP", dict.getMaxLen());
			}
			itemJson.put("LEN_BYTES", formatItem.getLenDataBytes());
			itemJson.put("INPUT_FLG", formatItem.isNotNull() ? "Y" : "N");
			itemJson.put("DLT_SYM", formatItem.getItemDlmt());
			itemJson.put("DIM_FLG", formatItem.getItemFill());
			itemJson.put("ALIGN_METH", formatItem.getItemAdj());
			itemJson.put("DEF_VAL", formatItem.getConstData());
			// CONST_FLG is Y exactly when the item carries non-empty constant data, which is also
			// written as DEF_VAL.
			itemJson.put("CONST_FLG", StringTool.isNullOrEmpty(formatItem
					.getConstData()) ? "N" : "Y");
		}
	}
	/**
	 * 查询内层服务名
	 */
	private String getInnerSvcName(DTA dta, String svcName) {
		// The mapping depends on the DTA's consType. Every other type, and every case without a
		// match, returns svcName unchanged.
		int consType = dta.getDtaParm().getConsType();
		if (consType == SystemParameter.DTAPARM_CONSTYPE_SOUR
				|| consType == SystemParameter.DTAPARM_CONSTYPE_DES) {
			Map<String, String> map = dta.getSrvCodeMap();

			String key = svcName;
			String value = "";
			// Each entry's outer code is its value, or its own key when the value is null or
			// empty. The loop stops at the first entry whose code equals svcName and returns its
			// key. Otherwise key is reset to svcName, so no match returns svcName unchanged. For
			// example, with {A="X", B=""}, "X" gives "A", "B" gives "B" and "Z" gives "Z". An
			// empty map returns svcName too.
			for (Iterator<Map.Entry<String, String>> keys = map.entrySet().iterator(); keys.hasNext();) {
				 Map.Entry<String, String> e = keys.next();
				 key = e.getKey();
				 value = e.getValue();
				 if (StringTool.isNullOrEmpty(value)) {
					value = key;
				 }
				 if (value.equals(svcName)) {
					break;
				 }
				 key = svcName;
			}
			return key;
		} else if (consType == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
			Map<String, SvcAlias> svcAilasMap = dta.getDtaParm()
					.getSvcAilasMap();
			// For an input point the alias map is keyed by the requested name, and its entry
			// supplies the service logic name used for the ALA lookup in querySvcFmt.
			SvcAlias svcAlias = svcAilasMap.get(svcName);
			if (svcAlias != null) {
				return svcAlias.getSvcLogic();
			} else {
				return svcName;
			}
		}else if (consType == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			// 只比对第一个服务的外部服务码
			Iterator<String> it = dta.getSrvHashMap().keySet().iterator();
			// The first service follows the map's iteration order. An empty map, or a first
			// service whose extCode differs, returns svcName.
			if (it.hasNext()) {
				String svc = it.next();
				Service service = dta.getSrvHashMap().get(svc);
				String extCode = service.getExtCode();
				if(extCode.equals(svcName)) {
					return svc;
				}
			}
		}
		return svcName;
	}
	public Map<String, Object> getRetMap() {
		return retMap;
	}
	/**
	 * @return the belong
	 */
	public String getBelong() {
		return belong;
	}
	/**
	 * @param belong the belong to set
	 */
	public void setBelong(String belong) {
		// Set from the request before queryOneAdapter runs; only DTA or ALA selects a pool there.
		this.belong = belong;
	}
	/**
	 * @return the adaptName
	 */
	public String getAdaptName() {
		return adaptName;
	}
	/**
	 * @param adaptName the adaptName to set
	 */
	public void setAdaptName(String adaptName) {
		this.adaptName = adaptName;
	}

}
