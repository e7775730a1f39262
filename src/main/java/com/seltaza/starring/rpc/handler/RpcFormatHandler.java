/*
 * Moves RPC message bodies between the data pool and RpcRequest/RpcResponse objects inside a
 * handler stack. For a published (inpoint) service, handle first loads the received SDO into the
 * pool and invokes the next handler. It then builds the response SDO in the finally block, using
 * the error format when the next handler threw, and writes it into the message body as JSON. For a
 * client call it builds the request SDO from the pool before invoking, and for an outpoint call it
 * stores any returned response SDO in the pool afterwards. set with putValue handles inbound data
 * and get with getValue handles outbound data; each walks a data element's items to the first
 * abstract item, the slot where the transaction body sits inside the protocol wrapper.
 */
package com.seltaza.starring.rpc.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.SDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.handler.BaseFormatHandler;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.EpxLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.rpc.RpcRequest;
import com.seltaza.starring.rpc.RpcResponse;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RpcFormatHandler extends BaseFormatHandler implements IHandler {

	/**
	 * Recursively searches the protocol element inElem for its abstract item and puts the body
	 * held there into the pool under tranElem. A nested data-element item is descended only when
	 * map has an entry of that name and valueSdo holds a CompSDO there. The first nested success
	 * returns at once. Returns true once an abstract item is located, otherwise false.
	 */
	private boolean set(String tpID,Map<String,Object> map,CompSDO valueSdo,String inElem,String tranElem) {
		DataElement rootDataElement = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, inElem);
		Map<String, DataElemItem> list = rootDataElement.getItemList();
		String key = null;
		boolean flag = false;
		for (DataElemItem item : list.values()) {
			// The loop breaks at the first abstract item, so items listed after it, nested
			// elements included, are never visited.
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				key = item.getName();
				break;
			}
			else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM && null != map) {
				Map<String, Object> sMap = (Map<String, Object>) map.get(item.getName());
				if (sMap != null) {
					CompSDO ssdo = (CompSDO) valueSdo.getValue(item.getName());
					if (ssdo != null) {
						flag = set(tpID, sMap, ssdo, item.getTypeName(), tranElem);
					}
					// flag only becomes true through a nested call, so a false result keeps
					// scanning the sibling items.
					if (flag) {
						return flag;
					}
				}
			}
		}
		if (null != key) {
			ConcurrentHashMap<String, FieldSDO> sList = valueSdo.getItemList();
			if (sList.containsKey(key)) {
				CompSDO tranSDO = (CompSDO) valueSdo.getValue(key);
				if (tranSDO != null) {//字段值不为空的情况
					String sdoName = tranSDO.getElementName();//获取字段的SDO名称
					// With matching element names the SDO is stored whole. Otherwise only members
					// also defined in tranElem are cloned into the pool's tranElem SDO and the
					// rest are dropped: body members a, b, c against a target defining a and c
					// copy only a and c.
					if (tranElem.equals(sdoName)) {//字段的SDO和接收消息体的SDO名称相等
						EPOper.put(tpID, tranElem, 0, tranSDO);
					}
					else {//sdo的名字不相等，则需要复制相应的成员到指定的sdo下
						Map<String, FieldSDO> itemList = tranSDO.getItemList();//获取新的sdo下的成员sdo列表
						CompSDO sdo = EPOper.getCompSDO(tpID, tranElem, 0);
						Map<String, DataElemItem> cItemList = sdo.getDataElement().getItemList();
						for(String item : itemList.keySet()) {//对每一个子成员进行处理
							if (cItemList.containsKey(item)) {
								FieldSDO fsdo = itemList.get(item);
								FieldSDO csdo = fsdo.objectClone();
								sdo.set(item, csdo);
							}
						}
					}
				}
				else {//需要根据接收的消息体创建该SDO
					// The slot exists but is empty, so the body is rebuilt from the raw map entry
					// and also written back into valueSdo. When map is null nothing is created,
					// yet flag is still set true below.
					if (null != map) {
						tranSDO = EPOper.getCompSDO(tpID, tranElem, 0);
						Map<String, Object> tranMap = (Map<String, Object>) map.get(key);
						tranSDO.mapToValue(tranMap);
						valueSdo.setValue(key, tranSDO, 0);					
					}
				}
			}		
			else if (null != map) {//需要根据接收的消息体创建该SDO
				CompSDO tranSDO = EPOper.getCompSDO(tpID, tranElem, 0);
				Map<String, Object> tranMap = (Map<String, Object>) map.get(key);
				tranSDO.mapToValue(tranMap);
				valueSdo.setValue(key, tranSDO, 0);					
			}
			// True even when nothing was stored, because the abstract slot was found.
			flag = true;
		}
		return flag;
	}
	
	
	/**
	 * Stores an incoming SDO in the pool. With a protocol format inElem, the wrapper goes under
	 * inElem and set extracts the body from it. Without one, the SDO is treated as the body itself
	 * and goes under tranElem.
	 */
	private void putValue(String tpID, Map<String, Object> valueMap, CompSDO valueSdo, String inElem, String tranElem) {
		if (!StringTool.isNullOrEmpty(inElem)) {//需要进行交易报文的PBC和SDO转化
			// When the received SDO's element differs from inElem, it is put under its own name,
			// copied into inElem, and the temporary entry is deleted. The copy must run before the
			// delete, because it reads that entry.
			if (!valueSdo.getElementName().equals(inElem)) {
				EPOper.put(tpID, valueSdo.getElementName(), 0, valueSdo);//将json格式的sdo中的值转化成PBC的值
				EPOper.copySdoValue(tpID, tpID, valueSdo.getElementName(), inElem, 0, 0);
				EPOper.delete(tpID, valueSdo.getElementName());
				CompSDO inSdo = EPOper.getCompSDO(tpID, inElem, 0);
				set(tpID, valueMap, inSdo, inElem, tranElem);
			}
			else {//直接获取该SDO
				EPOper.put(tpID, inElem, 0, valueSdo);
				set(tpID, valueMap, valueSdo, inElem, tranElem);//把rpc消息体中的内容放入数据池
			}
		}
		else {
			EPOper.put(tpID, tranElem, 0, valueSdo);
		}
		
	}

	
	/**
	 * Reverse of set: recursively finds the first abstract item in inSDO and stores value there,
	 * returning true once it is placed. A null inSDO returns false, which also ends the recursion
	 * when a nested item has no value. value must not be null, since its toJSON is logged before
	 * any check.
	 */
	private boolean get(String tpID,CompSDO inSDO,CompSDO value) {
		if (null == inSDO) {
			return false;
		}
		TrcLog.log("SDO.log", "inSDO:" +inSDO.toJSON());
		TrcLog.log("SDO.log", "tranSDO:" +value.toJSON());
		DataElement dataElem = inSDO.getDataElement();
		Map<String,DataElemItem> list = dataElem.getItemList();
		String key = null;
		boolean flag = false;
		for (DataElemItem item : list.values()) {
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				key = item.getName();
				break;
			}
			else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				CompSDO sub = (CompSDO) inSDO.getValue(item.getName());
				flag = get(tpID, sub, value);
				if (flag) {
					break;
				}
			}
		}

		if (null != key) {
			inSDO.setValue(key, value, 0);
			flag = true;
		}

		return flag;
	}
	
	/**
	 * Builds the outbound SDO. With a protocol format, the pool's inElem wrapper is returned, with
	 * the tranElem body inserted when the pool has one. Otherwise the tranElem body itself is
	 * returned; if it is absent, an empty one is created and stored first, so this branch never
	 * returns null.
	 */
	private CompSDO getValue(String tpID, String inElem, String tranElem) {	
		CompSDO tranSDO = EPOper.getComp(tpID, tranElem, 0);
		if (!StringTool.isNullOrEmpty(inElem)) {//需要进行交易报文的PBC和SDO转化
			CompSDO inSDO = EPOper.getCompSDO(tpID, inElem, 0);
			if (null != tranSDO) {
				get(tpID, inSDO, tranSDO);
			}
			
			return inSDO;
		}
		else {//sdo和pbc类型一致
			if(null == tranSDO) {
				tranSDO = SDO.getCompSDO(tranElem);
				EPOper.put(tpID, tranElem, 0, tranSDO);
			}				
		}
		return tranSDO;
	}


	@Override
	public Object handle(Object paramObject, StackInvocation paramStackInvocation) {
		Object result = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		TransLog.getInstance().info("rpc对象处理栈开始");
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		Message message = (Message) paramObject;//paramObject是交易的message
		// elems[0] names the request body element and elems[1] the response body element for the
		// destination type.
		String[] elems = super.getDsvcElemName(dtaInfo.getDrqInfo().getDstType());
		// Stays true unless the next handler throws; the finally block reads it to choose between
		// the normal and error response formats.
		boolean flag = true;
		try {		
			RpcRequest request = (RpcRequest) message.getRequestObj();
			if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {//发布服务
				if (!StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin())) {//执行解析协议报文前事件
					Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("解析协议报文前事件，表达式["+dtaParam.getEvtIfmtBegin()+"]");
				}
				putValue(dtaInfo.getTpId(), request.getValueMap(), request.getSdoInValue(), dtaParam.getiPrtcFmt(), elems[0]);//放入数据池
			}else{//客户端需要调用其他应用提供的rpc服务
				Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
				String Evt = service.getEvtOfmtBegin();
				if (!StringTool.isNullOrEmpty(Evt)) {
					Expr.calc(Evt, dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织交易报文前事件,表达式["+ Evt +"]");
		        }
				
				TransLog.getInstance().info("组织交易报文:"+service.getiElem());		
				// The request is built from the pool of the current transaction (tpId). With a
				// protocol format, the service's input element is placed inside the wrapper.
				CompSDO valueSdo = getValue(dtaInfo.getTpId(), dtaParam.getiPrtcFmt(), service.getiElem());
	
				request.setSdoInValue(valueSdo);//可以直接使用sdo，不需要进行转化
				request.setSdoName(valueSdo.getElementName());
				
				//写epxlog日志
				EpxLog epxLog = new EpxLog();
				// The exchange log records the size and JSON of the source pool (tpId) and the
				// destination pool (cpId); the response branch below swaps the two.
				int srcEpSize = DataPoolManager.getEpById(dtaInfo.getTpId()).size();
				int dstEpSize = DataPoolManager.getEpById(dtaInfo.getCpId()).size();
				String srcEpStr = EPOper.epToJSON(dtaInfo.getTpId(),"UTF-8");
				String dstEpStr = EPOper.epToJSON(dtaInfo.getCpId(),"UTF-8");

				epxLog.writeEpxLog(dtaInfo.getTpId(), dtaInfo.getCpId(), dtaInfo.getDtaName(), 
						dtaInfo.getSvcName(), srcEpSize,dstEpSize,srcEpStr,dstEpStr,dtaInfo.getDtaName(),dtaInfo.getSvcName());
				
				// The body is the JSON of the whole outbound SDO, wrapper included when a protocol
				// format is configured.
				String body = valueSdo.toJSON();
				message.setBody(body.getBytes());
				Evt = service.getEvtOfmtEnd();
				if (!StringTool.isNullOrEmpty(Evt)) {
					Expr.calc(Evt, dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织交易报文后事件,表达式["+ Evt +"]");
		        }
			}			
		} catch (BaseException e) {
			// Both catch branches set the error number to 2 and copy the error code and
			// description into __GDTA_FORMAT[0] before rethrowing. Other exceptions are wrapped as
			// code 16004 with stage "parse".
			dtaInfo.getDrqInfo().setDrqErrNo(2);
			EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_RET",e.getErrorCode());
			EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_MSG",e.getErrorDesc());
			throw e;
		} catch (Exception e) {
			dtaInfo.getDrqInfo().setDrqErrNo(2);
			BaseException be = new BaseException("16004", e,dtaInfo.getDtaName(),"parse");
			EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_RET",be.getErrorCode());
			EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ERR_MSG",be.getErrorDesc());
			throw be;
		}
		
		try {
			// Runs the rest of the handler stack. Any failure is rethrown as a BaseException, or
			// wrapped as 16004 "build", but it still passes through finally, so a published
			// service always attempts a response.
			result = paramStackInvocation.invoke(paramObject);
		} catch ( Exception e) {
			flag = false;
			if (e instanceof BaseException) {
				throw (BaseException)e;
			}else{
				throw new BaseException("16004", e,dtaInfo.getDtaName(),"build");
			}
		} finally {
			if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {//发布服务，需要制作响应报文
				String tranName = null;
				// The error format is used only when the next handler failed and one is
				// configured. With flag false and an empty errFmt, tranName falls back to
				// elems[1].
				if (!flag) {//处理出错，制作错误信息响应报文
					tranName = dtaParam.getErrFmt();
				}
				if (StringTool.isNullOrEmpty(tranName)) {//没有错误报文
					tranName = elems[1];
				}
				CompSDO valueSdo = getValue(dtaInfo.getTpId(), dtaParam.getoPrtcFmt(), tranName);
				RpcResponse response = (RpcResponse) message.getResponseObj();
				response.setSdoOutValue(valueSdo);
				response.setSdoName(valueSdo.getElementName());
				String body = valueSdo.toJSON();
				message.setBody(body.getBytes());
			}
			else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT){//请求服务，需要解析响应报文
				RpcResponse response = (RpcResponse) message.getResponseObj();
				// The response is parsed only when one was received with its output SDO.
				if (response != null && response.getSdoOutValue() != null) {
					Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
					String Evt = service.getEvtIfmtBegin();
					if (!StringTool.isNullOrEmpty(Evt)) {
						Expr.calc(Evt, dtaInfo.getTpId(), 0);
						TransLog.getInstance().info("解析交易报文前事件,表达式["+ Evt +"]");
			        }
					
					// Mirrors the request build: the response passes through putValue with the
					// output protocol format and the service's output element.
					putValue(dtaInfo.getTpId(), response.getValueMap(), response.getSdoOutValue(), dtaParam.getoPrtcFmt(), service.getoElem());
					
					//写epxlog日志
					EpxLog epxLog = new EpxLog();
					int srcEpSize = DataPoolManager.getEpById(dtaInfo.getCpId()).size();
					int dstEpSize = DataPoolManager.getEpById(dtaInfo.getTpId()).size();
					String srcEpStr = EPOper.epToJSON(dtaInfo.getCpId(),"UTF-8");
					String dstEpStr = EPOper.epToJSON(dtaInfo.getTpId(),"UTF-8");

					epxLog.writeEpxLog(dtaInfo.getCpId(), dtaInfo.getTpId(), dtaInfo.getDtaName(), 
							dtaInfo.getSvcName(), srcEpSize,dstEpSize,srcEpStr,dstEpStr,dtaInfo.getDtaName(),dtaInfo.getSvcName());
					
					Evt = service.getEvtIfmtEnd();
					if (!StringTool.isNullOrEmpty(Evt)) {
						Expr.calc(Evt, dtaInfo.getTpId(), 0);
						TransLog.getInstance().info("解析交易报文后事件,表达式["+ Evt +"]");
			        }
				}
			}
			
			TransLog.getInstance().info("Rpc对象处理栈结束");
		}
		// Holds whatever the next handler returned; it is reached only when no exception escaped.
		return result;
	}

}
