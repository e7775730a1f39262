/*
 * Converts message bodies in four wire formats (JSON, XML, form POST and SOAP) to and from the
 * per-transaction data pool, as one step in a handler chain. Each conversion walks a DataElement
 * definition from the resource pool: DATAELEM items become lists of nested CompSDO records,
 * DATADICT items become scalar FieldSDOs, and ABSTRACT items carry an opaque sub-document through
 * the message body. For an INPOINT DTA, handle parses the request with iPrtcFmt, passes control
 * down the chain, then builds the response with oPrtcFmt. For an OUTPOINT DTA it does the reverse:
 * it builds the request before invoking the chain and parses the reply afterwards. Optional
 * expressions run before and after these steps against the transaction id.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.util.XmlOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Holds no instance fields. All per-call state comes from DtaInfo.getInstance(), the resource pool
 * and the data pool keyed by the transaction id. DataElement.getItemList() is a ConcurrentHashMap,
 * so every walk below visits items in hash order, not in declaration order, and output fields
 * follow that order.
 */
public class ProtocolForamtHandler implements IHandler {
	/**
	 * Prefix and URI of the XML Schema instance namespace that buildWebServiceFormat declares on
	 * the SOAP body and on the operation wrapper.
	 */
	private static final String NAME_SPACE_XML = "xsi";
	private static final String NAME_SPACE_URI = "http://www.w3.org/2001/XMLSchema-instance";

	/**
	 * 解析协议报文
	 * 
	 * @param message		  消息对象
	 * @param invocation      路由调用对象
	 */
	@Override
	public Object handle(Object message, StackInvocation invocation) {
		// Stays null unless the rest of the chain returns normally. It is also null on the early
		// return taken after a chain failure.
		Object result = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// The DTA configuration is looked up by the current DTA name. Its DtaParam chooses the
		// direction, the protocol and the format names used throughout.
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm(); 
		// Inbound request: parse only when an input format name is configured. A protocol type
		// outside the four handled here leaves the body untouched.
		if((dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) 
				&& StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt()) == false
				) {
			// Set by either catch so that the finally block knows parsing failed and can still
			// build a response body before the exception leaves.
			boolean flag = false;
			try {
				if(StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin()) == false) {
					// The begin expression runs before parsing, so it can prepare pool data that
					// the parse will then overwrite or add to.
					Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
				}
				if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON) {
					parseJsonProtocolFormat((Message) message, dtaParam.getiPrtcFmt());
				} else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
					parseXmlProtocolFormat((Message) message, dtaParam.getiPrtcFmt());
				}else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST) {
					parsePostProtocolFormat((Message) message, dtaParam.getiPrtcFmt());
				}else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService) {
					parseWebServiceFormat((Message) message, dtaParam.getiPrtcFmt());
				} 

				if(StringTool.isNullOrEmpty(dtaParam.getEvtIfmtEnd()) == false) {
					Expr.calc(dtaParam.getEvtIfmtEnd(), dtaInfo.getTpId(), 0);
				}
			} 
			catch (BaseException e)
			{
				// BaseException passes through unchanged. Any other exception is wrapped as 16004
				// tagged "parse".
				flag = true;
				throw e;
			}
			catch (Exception e) {
				flag = true;
				throw new BaseException("16004", e, new Object[]{dtaInfo.getDtaName(), "parse"});
			}
			finally {
				// In Java an exception thrown from finally replaces the one in flight. If the
				// error build below fails, the caller sees the 16004 "build" error, not the parse
				// error.
				if (flag) {
					try {
						String errExpr = dtaParam.getErrOpn();
						boolean err = false;
						if (StringTool.isNullOrEmpty(errExpr) == false) {
							// The error expression must yield a Boolean. Any other result fails
							// the cast, and that failure is rethrown as 16004 "build".
							err = (Boolean) Expr.calc(errExpr, dtaInfo.getTpId(), 0);
						}
						// Builds the normal output format unless both conditions hold. Example:
						// errOpn evaluates to true and errFmt is set, so no body is built here and
						// the parse exception propagates with the body as it was. With no errOpn,
						// err stays false and the build always runs.
						if (!err || StringTool.isNullOrEmpty(dtaParam.getErrFmt())) {
							if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON) {
								buildJsonProtocolFormat((Message) message,
										dtaParam.getoPrtcFmt());
							} else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
								buildXmlProtocolFormat((Message) message, dtaParam.getoPrtcFmt());
							} else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST) {
								buildPostProtocolFormat((Message) message, dtaParam.getoPrtcFmt());
							}else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService) {
								buildWebServiceFormat((Message) message, dtaParam.getoPrtcFmt());
							} 
						}
					} catch (BaseException e){
						throw e;
					} catch (Exception e) {
						throw new BaseException("16004", e, new Object[]{dtaInfo.getDtaName(), "build"});
					}
				}
			}
		} else if((dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT)  
				&& StringTool.isNullOrEmpty(dtaParam.getiPrtcFmt()) == false
				) {
			// Outbound request: the iPrtcFmt definition is used to build the outgoing body before
			// the chain sends it.
			try {
				if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON) {
					buildJsonProtocolFormat((Message) message, dtaParam.getiPrtcFmt());
				} else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
					buildXmlProtocolFormat((Message) message, dtaParam.getiPrtcFmt());
				}else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST) {
					buildPostProtocolFormat((Message) message, dtaParam.getiPrtcFmt());
				}else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService) {
					buildWebServiceFormat((Message) message, dtaParam.getiPrtcFmt());
				} 
			} 
			catch (BaseException e){
				throw e;
			} catch (Exception e) {
				throw new BaseException("16004", e, new Object[]{dtaInfo.getDtaName(), "build"});
			}	
		}
		
		try {
			// An exception from the rest of the chain is logged. For consType 4 it is not rethrown,
			// so result stays null; other consTypes pass it on.
			result = invocation.invoke(message);
		} catch (Exception e) {
			// 异常日志
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[]{e, e.getMessage()});
			// 交易日志
			TransLog.getInstance().error(e.getMessage(), new Object[0]);
			
			// After a chain failure on an INPOINT DTA with an output format and no errFmt, the
			// response is built from the pool as it stands. The handler then returns null instead
			// of rethrowing.
			if((dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) 
					&& StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()) == false 
					&& StringTool.isNullOrEmpty(dtaParam.getErrFmt())
					) {
				try {
					if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON) {
						buildJsonProtocolFormat((Message) message, dtaParam.getoPrtcFmt());
					} else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
						buildXmlProtocolFormat((Message) message, dtaParam.getoPrtcFmt());
					} else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST) {
						buildPostProtocolFormat((Message) message, dtaParam.getoPrtcFmt());
					}else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService) {
						buildWebServiceFormat((Message) message, dtaParam.getoPrtcFmt());
					} 
					// The result is still null here because invoke threw.
					return result;
				} catch (BaseException be){
					throw be;
				} catch (Exception ex) {
					throw new BaseException("16004", ex, new Object[]{dtaInfo.getDtaName(), "build"});
				}
			}
			// INPOINT swallows the exception. When errFmt is set, control then falls through to
			// the normal response build below, which runs regardless of errFmt.
			if (dtaParam.getConsType() != SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
				throw e;
			}
		}
		
		// The normal response build for inbound traffic, reached after a successful chain call or
		// a swallowed failure.
		if ((dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) 
				&& StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()) == false
				) {
			try {
				if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON) {
					buildJsonProtocolFormat((Message) message, dtaParam.getoPrtcFmt());
				} else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
					buildXmlProtocolFormat((Message) message, dtaParam.getoPrtcFmt());
				} else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST) {
					buildPostProtocolFormat((Message) message, dtaParam.getoPrtcFmt());
				}else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService) {
					buildWebServiceFormat((Message) message, dtaParam.getoPrtcFmt());
				} 
			} 
			catch (BaseException e){
				throw e;
			} catch (Exception e) {
				throw new BaseException("16004", e, new Object[]{dtaInfo.getDtaName(), "build"});
			}
		} else if ((dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) 
				&& (StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt()) == false)
				) {
			// Outbound reply parsing looks up the service definition by the requested service name
			// so that service-level events can override DTA-level ones.
			Service service = (Service) PoolOperate.getResData(dtaInfo.getDtaName(),
					PoolOperate.SERVICE,
					DtaInfo.getInstance().getDrqInfo().getDsvcName());
			// Only one begin expression runs: the service's if set, otherwise the DTA's. These
			// calls sit outside the try, so their exceptions propagate without 16004 wrapping.
			String evtIfmtBegin = service.getEvtIfmtBegin();
			if (StringTool.isNullOrEmpty(evtIfmtBegin) == false) {
				Expr.calc(evtIfmtBegin, dtaInfo.getTpId(), 0);
			} else if (StringTool.isNullOrEmpty(dtaParam.getEvtIfmtBegin()) == false) {
				Expr.calc(dtaParam.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
			}
			try {
				if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON) {
					parseJsonProtocolFormat((Message) message, dtaParam.getoPrtcFmt());
				} else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
					parseXmlProtocolFormat((Message) message, dtaParam.getoPrtcFmt());
				} else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST) {
					parsePostProtocolFormat((Message) message, dtaParam.getoPrtcFmt());
				} 
				else if(dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService) {
					parseWebServiceFormat((Message) message, dtaParam.getoPrtcFmt());
				} 
			} 
			catch (BaseException e){
				throw e;
			} catch (Exception e) {
				throw new BaseException("16004", e, new Object[]{dtaInfo.getDtaName(), "parse"});

			}
			// Same precedence as the begin events: the service end expression wins over the DTA
			// one, and only one of them runs.
			String evtIfmtEnd = service.getEvtIfmtEnd();
			if (StringTool.isNullOrEmpty(evtIfmtEnd) == false) {
				Expr.calc(evtIfmtEnd, dtaInfo.getTpId(), 0);
			} else if (StringTool.isNullOrEmpty(dtaParam.getEvtIfmtEnd()) == false) {
				Expr.calc(dtaParam.getEvtIfmtEnd(), dtaInfo.getTpId(), 0);
			} 
		}
		
		return result;
	}

	/**
	 * For INPOINT the response form is built only when drqErrNo is 0; otherwise the body is left
	 * as it is. For OUTPOINT the pairs go into the message's form parameter list, which is created
	 * on first use. Pairs are appended, so any already in the list are kept.
	 */
	private void buildPostProtocolFormat(Message message, String rootElementName) {
		DataElement dataElement = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
			// A nonzero drqErrNo skips the build entirely without raising an error.
			if ((dtaInfo.getDrqInfo().getDrqErrNo() == 0))
			{
				dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
				buildRspPostProtocolFormat(message, dataElement);
			}
		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
			List<NameValuePair> formparams =  message.getFormparams();
			if(formparams == null) {
				formparams =  new ArrayList<>();
				message.setFormparams(formparams);
			}
			buildReqPostProtocolFormat(dataElement,formparams);
		}
	}

	/**
	 * Builds an urlencoded response body. The root record is fetched from the pool or, if absent,
	 * created and stored under "<name>[0]". Text of the current body is kept as a prefix: a byte[]
	 * is decoded with the platform charset, and any other object is appended via toString, so a
	 * null body contributes "null".
	 */
	private void buildRspPostProtocolFormat(Message message, DataElement dataElement) {
		CompSDO compSDO = (CompSDO) EPOper.get(DtaInfo.getInstance().getTpId(),dataElement.getName()); 
		if(compSDO == null) {
			compSDO = new CompSDO(dataElement.getName()); 
			EPOper.put(DtaInfo.getInstance().getTpId(), dataElement.getName() + "[0]",compSDO);
		}
		ConcurrentHashMap<String, FieldSDO> map = compSDO.getItemList();
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		StringBuffer sb = new StringBuffer();
		Object body = message.getBody();
		sb.append(body instanceof byte[] ? new String((byte[]) body) : body);
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			// Nested groups are flattened through bulidSubNode. A group with no FieldSDO in the
			// record emits nothing.
			if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,value.getTypeName());
				FieldSDO fieldSDO = map.get(key);
				if(fieldSDO == null) {
					continue;
				}
				// 数组节点
				List<Object> compSDOList =(List<Object>) fieldSDO.get();

				// One pass per record in the group, so repeated groups emit the same names
				// repeatedly. Example: two records with id 1 and 2 under group "g" give
				// "g.id=1&g.id=2&".
				for (Object obj : compSDOList ) {
					 CompSDO sdo = (CompSDO) obj;
					 bulidSubNode(subDataElement, sdo, sb, key);
				}
				
			}else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				// Each DATADICT item must have a FieldSDO in the record. Its first value is
				// URL-encoded as UTF-8, which turns a space into "+". Example: a="x y", b="1"
				// appends "a=x+y&b=1&".
				sb.append(key + "=" + URLEncoder.encode(map.get(key).get(0).toString(), StandardCharsets.UTF_8) + "&");
			}
		}
		String formatContent = sb.toString();
		// Drops everything from the last '&', which is the trailing separator when at least one
		// pair was appended. Example: "a=x+y&b=1&" becomes "a=x+y&b=1".
		if (formatContent.lastIndexOf("&") >= 0) {
			formatContent = formatContent.substring(0,formatContent.lastIndexOf("&"));
		}
		// getBytes() without an argument uses the platform charset, although the values were
		// encoded as UTF-8.
		message.setBody(formatContent.getBytes());
	}

	/**
	 * Recursive helper for the string builder. A field's name is its immediate parent key plus "."
	 * plus its own key; grandparents are not included. Example: group "list" holding group "item"
	 * holding field "id" produces "item.id=…", not "list.item.id=…".
	 */
	private void bulidSubNode(DataElement dataElement, CompSDO compSDO,
			StringBuffer message, String parentName) {
		ConcurrentHashMap<String, FieldSDO> map = compSDO.getItemList();
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,value.getTypeName());
				FieldSDO fieldSDO = map.get(key);
				if(fieldSDO == null) {
					continue;
				}
				List<Object> compSDOList =(List<Object>) fieldSDO.get();

				for (Object obj : compSDOList ) {
					 CompSDO sdo = (CompSDO) obj;
					 // Passes only this level's key as the parent name, which is what limits every
					 // emitted name to two segments.
					 bulidSubNode(subDataElement, sdo, message, key);
				}
			}else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				message.append(parentName+"."+key + "=" + URLEncoder.encode(map.get(key).get(0).toString(), StandardCharsets.UTF_8) + "&");
			}
		}
	}

	/**
	 * Builds outgoing form pairs from the root record, which is created and stored under
	 * "<name>[0]" if it is missing. Top-level DATADICT items use their bare key. Values are added
	 * as raw strings; unlike the response body builder, no URL encoding is applied here.
	 */
	private void buildReqPostProtocolFormat(DataElement dataElement,List<NameValuePair> formparams) {
		CompSDO compSDO = (CompSDO) EPOper.get(DtaInfo.getInstance().getTpId(),dataElement.getName()); 
		if(compSDO == null) {
			compSDO = new CompSDO(dataElement.getName()); 
			EPOper.put(DtaInfo.getInstance().getTpId(), dataElement.getName() + "[0]",compSDO);
		}
		ConcurrentHashMap<String, FieldSDO> map = compSDO.getItemList();
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,value.getTypeName());
				FieldSDO fieldSDO = map.get(key);
				if(fieldSDO == null) {
					continue;
				}
				// 数组节点
				List<Object> compSDOList =(List<Object>) fieldSDO.get();

				for (Object obj : compSDOList ) {
					 CompSDO sdo = (CompSDO) obj;
					 bulidSubNode(subDataElement, sdo, formparams, key);
				}
			}else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				// Each DATADICT item needs a FieldSDO in the record; only its first value is sent.
				formparams.add(new BasicNameValuePair(key, map.get(key).get(0).toString()));
			}
		}
	}
	/**
	 * Same two-segment naming rule as the string variant, producing "parentKey.key" pairs.
	 */
	private void bulidSubNode(DataElement dataElement, CompSDO compSDO,
			List<NameValuePair> formparams,String parentName) {
		ConcurrentHashMap<String, FieldSDO> map = compSDO.getItemList();
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,value.getTypeName());
				FieldSDO fieldSDO = map.get(key);
				if(fieldSDO == null) {
					continue;
				}
				List<Object> compSDOList =(List<Object>) fieldSDO.get();

				for (Object obj : compSDOList ) {
					 CompSDO sdo = (CompSDO) obj;
					 bulidSubNode(subDataElement, sdo, formparams, key);
				}
			}else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				formparams.add(new BasicNameValuePair(parentName+"."+key, map.get(key).get(0).toString()));
			}
		}
	}

	/**
	 * An empty or null root name means nothing to parse, and the method returns before any pool
	 * lookup.
	 */
	private void parsePostProtocolFormat(Message message, String rootElementName) {
		if((rootElementName == null) || ("".equals(rootElementName))) {
			return;
		}
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();

		DataElement dataElement = null;

		// Inbound parameters come from the servlet request, and only when drqErrNo is 0. Outbound
		// replies are parsed from the body bytes.
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
			if (dtaInfo.getDrqInfo().getDrqErrNo() == 0) {
				dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
				parseReqPostProtocolFormat(message, dataElement);
			}
		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
			parseRspPostProtocolFormat(message, dataElement);
		} 
	}

	/**
	 * Fills the root record from an urlencoded reply body. The body must be a byte[].
	 */
	private void parseRspPostProtocolFormat(Message message, DataElement dataElement) {

		Map<String, String[]> map = null;
		try {
			map = handPostRspString(new String((byte[]) message.getBody(), "utf-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is a standard charset every JVM supports, so this branch does not run in
			// practice.
			throw new BaseException("", e, new Object[]{""});
		}
		DtaInfo dtaInfo = DtaInfo.getInstance();
		CompSDO compSDO = EPOper.getCompSDO(dtaInfo.getTpId(), dataElement.getName());
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				// A group FieldSDO is always stored. parseSubPostFormat always adds at least one
				// record, even when no matching keys exist in the body.
				FieldSDO fieldSDO = new FieldSDO(dataElement.getItemList().get(key));
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,value.getTypeName());
				parseSubPostFormat(map,subDataElement,fieldSDO,key);
				compSDO.set(key, fieldSDO);
			}else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				// An absent key leaves the item unset. A repeated key keeps only its first value
				// at the top level.
				String[] v = map.get(key);
				if(v == null) {
					continue;
				}
				FieldSDO fieldSDO = new FieldSDO(dataElement.getItemList().get(key));
				fieldSDO.set(v[0]);
				compSDO.set(key, fieldSDO);
			}else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				// ABSTRACT items get an empty list as their value; no body content is read for
				// them.
				FieldSDO field = new FieldSDO(value);
				// 设置一个空值
				field.set(new ArrayList<>());
				compSDO.set(key, field);
			}
		}
	}
	


	/**
	 * Builds one record per index. size starts at 1 and grows to the longest value array found
	 * among this level's DATADICT keys, and the loop bound is re-read each pass. Example:
	 * "g.a"=["1","2"], "g.b"=["x"]. At i=0 both are set and size becomes 2; at i=1 a="2" and b is
	 * skipped because 1 >= 1.
	 */
	private void parseSubPostFormat(Map<String, String[]> map, DataElement dataElement, FieldSDO fieldSDO,String parentName) {
		int size = 1;
		for (int i = 0; i < size; i++) {
			CompSDO compSDO = new CompSDO(dataElement.getName());
			fieldSDO.get().add(compSDO);
			Iterator<Entry<String, DataElemItem>> iterator =dataElement.getItemList().entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, DataElemItem> e = iterator.next();
				String key = e.getKey();
				DataElemItem value = e.getValue();
				if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(key));
					DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,value.getTypeName());
					
					// The nested prefix is the full dotted path, for example "g.sub". It does not
					// include i, so every outer record receives the same nested values.
					parseSubPostFormat(map,subDataElement,field,parentName+"."+key);
					compSDO.set(key, field);
				}else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
					String[] v = map.get(parentName+"."+key);
					// Missing keys, or arrays shorter than the current index, leave that field
					// unset in this record rather than failing.
					if(v == null || i >= v.length) {
						continue;
					}
					if(size < v.length) {
						size=v.length;
					}
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(key));
					field.set(v[i]);
					compSDO.set(key, field);
				}else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
					FieldSDO field = new FieldSDO(value);
					// 设置一个空值
					field.set(new ArrayList<>());
					compSDO.set(key, field);
				}
			}
		}
	}
	/**
	 * This splits a form body into a multimap. Every pair must split into exactly two parts on
	 * "=", so "a=b=c" raises 16016 naming the key part, while "a=" gives an empty value. Values
	 * are URL-decoded as UTF-8. An empty body also fails, because
	 * it splits into one empty pair. Repeated keys keep their order: "x=1&x=2" maps x to
	 * ["1","2"].
	 */
	private Map<String, String[]> handPostRspString(String data) {
		Map<String, String[]> map = new HashMap<>();
		String[] keyValues = data.split("&");
		for(String str : keyValues) {
			// The limit -1 keeps trailing empty strings, which is how "a=" yields two parts.
			String[] keyValue = str.split("=", -1);
			if(keyValue.length != 2) {
				throw new BaseException("16016",
						new Object[]{DtaInfo.getInstance().getDtaName(),
						DtaInfo.getInstance().getSvcName(), keyValue[0]});
			}
			String key = keyValue[0];
			// Only the value is URL-decoded; the key is used exactly as it appears in the body.
			String value = URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
			if (!map.containsKey(key)) {
				map.put(key, new String[] { value });
			} else {
				// Each repeat copies the array into one that is a single slot longer, preserving
				// arrival order.
				String[] strs = map.get(key);
				String[] newArray = new String[strs.length + 1];
				System.arraycopy(strs, 0, newArray, 0, strs.length);
				newArray[strs.length] = value;
				map.put(key, newArray);
			}
		}
		return map;
	}
	/**
	 * Same item walk as the reply parser, but values come from the servlet request. getParameter
	 * returns the first value of a repeated name, and null when the parameter is absent, in which
	 * case the item is skipped.
	 */
	private void parseReqPostProtocolFormat(Message message, DataElement dataElement) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		HttpServletRequest request = message.getRequest();

		CompSDO compSDO = EPOper.getCompSDO(dtaInfo.getTpId(), dataElement.getName());
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				FieldSDO fieldSDO = new FieldSDO(dataElement.getItemList().get(key));
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,value.getTypeName());
				parseSubPostFormat(request,subDataElement,fieldSDO,key);
				compSDO.set(key, fieldSDO);
			}else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				String v = request.getParameter(key);
				if(v == null) {
					continue;
				}
				FieldSDO fieldSDO = new FieldSDO(dataElement.getItemList().get(key));
				fieldSDO.set(v);
				compSDO.set(key, fieldSDO);
			}else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				FieldSDO field = new FieldSDO(value);
				// 设置一个空值
				field.set(new ArrayList<>());
				compSDO.set(key, field);
			}
		}
	}
	
	/**
	 * Servlet-request counterpart of the map-based parseSubPostFormat, with the same size-growing
	 * loop. getParameterValues supplies the value array for each "parent.key" name.
	 */
	public void parseSubPostFormat(HttpServletRequest request,DataElement dataElement,FieldSDO fieldSDO,String parentName) {
		int size = 1;
		for (int i = 0; i < size; i++) {
			CompSDO compSDO = new CompSDO(dataElement.getName());
			fieldSDO.get().add(compSDO);
			Iterator<Entry<String, DataElemItem>> iterator =dataElement.getItemList().entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, DataElemItem> e = iterator.next();
				String key = e.getKey();
				DataElemItem value = e.getValue();
				if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(key));
					DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,value.getTypeName());
					
					parseSubPostFormat(request,subDataElement,field,parentName+"."+key);
					compSDO.set(key, field);
				}else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
					String[] v = request.getParameterValues(parentName+"."+key);
					if(v == null || i >= v.length) {
						continue;
					}
					if(size < v.length) {
						size=v.length;
					}
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(key));
					field.set(v[i]);
					compSDO.set(key, field);
				}else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
					FieldSDO field = new FieldSDO(value);
					// 设置一个空值
					field.set(new ArrayList<>());
					compSDO.set(key, field);
				}
			}
		}
	}

	/**
	 * 对放回到结果的JSON数据进行解析
	 * 
	 * @param message
	 */
	private void parseJsonProtocolFormat(Message message, String rootElementName) {
		// The body must be a byte[] and is decoded as UTF-8. This happens before the empty root
		// name check, so a non-byte body fails even when nothing would be parsed.
		String jsonStr;
		try {
			jsonStr = new String((byte[]) message.getBody(), "utf-8");
		} catch (UnsupportedEncodingException e2) {

			throw new BaseException("");
		}
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> jsonInMap;
		DtaInfo.getInstance();
		if ((rootElementName == null) || ("".equals(rootElementName))) {
			return;
		}

		// 获取根节点数据的typename
		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
		try {
			// The top level must be a JSON object. An empty body or a top-level array fails
			// mapping and is reported as 16021.
			jsonInMap = mapper.readValue(jsonStr, new TypeReference<Map<String, Object>>() {
			});
			
		} catch (JsonParseException e) {
			// JSON格式异常
			throw new BaseException("16021", e, new Object[]{rootElementName});
		} catch (JsonMappingException e) {
			// Json转Map错误
			throw new BaseException("16021", e, new Object[]{rootElementName});
		} catch (IOException e) {
			// Json转Map错误
			throw new BaseException("16021", e, new Object[]{rootElementName});
		}
		CompSDO compSDO = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), dataElement.getName());
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			DataElemItem value = e.getValue();
			String elementName = e.getKey();
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				FieldSDO fieldSDO = new FieldSDO(dataElement.getItemList().get(elementName));
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,
						value.getTypeName());
				// The value under a group key is handed to handleTree, which expects a JSON array
				// of objects. A missing key leaves the group empty.
				handleTree(jsonInMap.get(elementName), fieldSDO, subDataElement, message, mapper);

				compSDO.set(elementName, fieldSDO);
				continue;
			} 
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				FieldSDO fieldSDO = new FieldSDO(dataElement.getItemList().get(elementName));
				// Stores the value exactly as Jackson produced it: a string, number, boolean, map,
				// list or null. It is not converted to text.
				fieldSDO.set(jsonInMap.get(elementName));
				compSDO.set(elementName, fieldSDO);
				continue;
			} 
			
			if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				FieldSDO field = new FieldSDO(value);
				try {
					Map<String, Object> map = new HashMap<>();
					map.put(elementName, jsonInMap.get(elementName));
					// Replaces the whole body with a one-key object. Example: item "detail" with
					// value {"x":1} makes the body {"detail":{"x":1}}. If several ABSTRACT items
					// exist, the last one visited wins.
					message.setBody(mapper.writeValueAsString(map).getBytes());
				} catch (JsonProcessingException e1) {
					throw new RuntimeException(e1);
				}
				// 设置一个空值
				field.set(new ArrayList<>());
				compSDO.set(elementName, field);
			}
		}

	}

	/**
	 * 对放回到结果的JSON数据进行递归解析
	 * 
	 * @param object
	 * @param fieldSDO
	 * @param dataElement
	 */
	private void handleTree(Object object, FieldSDO fieldSDO, DataElement dataElement, Message message,
			ObjectMapper mapper) {
		// A null value returns early. A non-list value fails the cast, and each list entry must be
		// a Map.
		List list = (List) object;
		if(list == null) {
			return;
		}
		for (Iterator it = list.iterator(); it.hasNext();) {
			Object obj = it.next();
			CompSDO compSDO = new CompSDO(dataElement.getName());
			// A new record is appended to the group's list for every array entry before its fields
			// are filled.
			fieldSDO.get().add(compSDO);
			ConcurrentHashMap<String, DataElemItem> map = dataElement.getItemList();
			Iterator<Entry<String, DataElemItem>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, DataElemItem> e = iterator.next();
				DataElemItem value = e.getValue();
				String elementName = e.getKey();
				if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(elementName));
					DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,
							value.getTypeName());
					Object subList = ((Map) obj).get(elementName);
					handleTree(subList, field, subDataElement, message, mapper);
					compSDO.set(elementName, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
					Map subMap = (Map) obj;
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(elementName));
					Object fieldValue = subMap.get(elementName);
					field.set(fieldValue);
					compSDO.set(elementName, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(elementName));
					try {
						// Unlike the top level, a nested ABSTRACT item writes the entire current
						// array entry to the body and stores a FieldSDO with no value.
						message.setBody(mapper.writeValueAsString(obj).getBytes());
					} catch (JsonProcessingException e1) {
						e1.printStackTrace(BaseLog.getExpOut());
						throw new BaseException("");
					}
					compSDO.set(elementName, field);
				}
			}
		}
	}

	/**
	 * 构建JSON报文
	 * 
	 * @param message
	 * @param rootElementName
	 * 
	 */
	private void buildJsonProtocolFormat(Message message, String rootElementName) throws Exception {
		// Serialises the pool record named by rootElementName into a UTF-8 JSON object body. Build
		// event expressions run before and after serialisation.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		DataElement dataElement = null;
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {

			if (dtaInfo.getDrqInfo().getDrqErrNo() == 0) {
				dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
			}
		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
		}
		// For INPOINT, a nonzero drqErrNo leaves dataElement null, so this build fails with 16004
		// instead of silently skipping as the form builder does.
		if (dataElement == null) {
			throw new BaseException("16004", new Object[]{dtaInfo.getDtaName(), "dataElement==null"});
		}
		// 获取CompSDO
		CompSDO compSDO = (CompSDO) EPOper.get(DtaInfo.getInstance().getTpId(), dataElement.getName());
		if (compSDO == null) {
			compSDO = new CompSDO(dataElement.getName());
			EPOper.put(DtaInfo.getInstance().getTpId(), dataElement.getName() + "[0]",
					compSDO);
		}
		if (StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin()) == false
				) {
			Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
		}
		// A ConcurrentHashMap rejects null values, so every value put into it must be non-null.
		// The JSON key order follows its hash order.
		Map<String, Object> map = new ConcurrentHashMap<>();
		buildSubJson(dataElement, compSDO, map, message);
		ObjectMapper mapper = new ObjectMapper();
		String json = "";
		try {
			json = mapper.writeValueAsString(map);
		} catch (Exception e) {
			throw e;
		}
		// Written only after the whole tree is built, so buildSubJson still sees the previous body
		// when it handles ABSTRACT items.
		message.setBody(json.getBytes("UTF-8"));
		if (StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd()) == false) {
			Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
		}
	}

	/**
	 * 开始构建树形数据结构
	 * 
	 * @param dataElement
	 * @param compSDO
	 * @param map
	 * @throws IOException
	 */
	private void buildSubJson(DataElement dataElement, CompSDO compSDO, Map<String, Object> map, Message message)
			throws IOException {
		// Fills map from one record. Groups become arrays of objects, with a missing group giving
		// an empty array. Scalars become strings via getValue, with a missing scalar giving "".
		// ABSTRACT items take the "ROOT" value of the current body, which must be a UTF-8 JSON
		// object.
		ConcurrentHashMap<String, FieldSDO> subMap = compSDO.getItemList();
		if (subMap == null) {
			throw new BaseException("10001", new Object[]{"subMap"});
		}
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,
						value.getTypeName());
				FieldSDO fieldSDO = subMap.get(key);
				if (fieldSDO == null) {
					map.put(key, new ArrayList<Object>());
					continue;
				}
				// 数组节点
				List<Object> compSDOList = (List<Object>) fieldSDO.get();
				List<Object> subList = new ArrayList<>();
				for (Object obj : compSDOList) {
					CompSDO sdo = (CompSDO) obj;
					Map<String, Object> submap = new ConcurrentHashMap<>();
					buildSubJson(subDataElement, sdo, submap, message);
					subList.add(submap);
				}
				map.put(key, subList);
				continue;
			} 
			else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				// 获取FieldSDO
				FieldSDO fieldSDO = subMap.get(key);
				String fieldValue = "";
				if (fieldSDO != null) {
					// Only the first value of the FieldSDO is emitted. Example: data type 5 with
					// dataDec 2 and value 3.1 emits the JSON string "3.10", not a number.
					fieldValue = getValue(fieldSDO.get(0), value);
				}
				map.put(key, fieldValue);
				continue;
			} else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				String jsonStr = null;
				try {
					jsonStr = new String((byte[]) message.getBody(), "utf-8");
				} catch (UnsupportedEncodingException e4) {

					throw e4;
				}
				ObjectMapper mapper = new ObjectMapper();

				Map<String, Object> jsonInMap;
				Object objValue;
				try {
					jsonInMap = mapper.readValue(jsonStr, new TypeReference<Map<String, Object>>() {
					});
					// If the body has no "ROOT" key, objValue is null and the put into the
					// ConcurrentHashMap throws NullPointerException.
					objValue = jsonInMap.get("ROOT");
				} catch (JsonParseException e1) {
					throw e1;
				} catch (JsonMappingException e2) {
					throw e2;
				} catch (IOException e3) {
					throw e3;
				}
				map.put(key, objValue);
			}
		}
	}

	/**
	 * Parses the body bytes as a SOAP message with empty MIME headers and fills the root record
	 * from the SOAP body's children. Each item is looked up by child name through
	 * getChildSoapElement.
	 */
	private void parseWebServiceFormat(Message message, String rootElementName) throws SOAPException, IOException {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		DataElement dataElement = null;
		SOAPElement soapElement = null;
		try {
			TrcLog.log(this.getClass().getSimpleName() + ".log", 
 					"解析协议报文----" + new String((byte[]) message.getBody()), new Object[0]);
			SOAPMessage soapMessage = MessageFactory.newInstance().createMessage(new MimeHeaders(),
					new ByteArrayInputStream((byte[]) message.getBody()));
			SOAPPart soapPart = soapMessage.getSOAPPart();
			SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
			SOAPBody soapBody = soapEnvelope.getBody();
			dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);

			// Binding "R" treats the first child element of the body as an operation wrapper. Its
			// local name is saved as the service name, which buildWebServiceFormat later requires.
			// If the body has no element child, soapElement stays null and the first item lookup
			// fails as 16020.
			if (dtaParam.getSoapBinding().equals("R")) {
				Iterator it = soapBody.getChildElements();
				while (it.hasNext()) {
					Object object = it.next();
					if (object instanceof SOAPElement) {
						soapElement = (SOAPElement) object;
						TrcLog.log("svccode.log",soapElement.getElementName().getLocalName(), new Object[0]);
						EPOper.put(dtaInfo.getTpId(), 
								"__GDTA_FORMAT[0].__GDTA_SVCNAME[0]", 
								soapElement.getElementName().getLocalName());
						break;
					}
				}
			} else {
				// For any other binding, items are read directly from the SOAP body.
				soapElement = soapBody;
			}
			CompSDO compSDO = EPOper.getCompSDO(dtaInfo.getTpId(), dataElement.getName());
			Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, DataElemItem> e = iterator.next();
				String key = e.getKey();
				try {
					DataElemItem value = e.getValue();
					if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
						FieldSDO fieldSDO = new FieldSDO(value);
						Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, dtaParam);

						if ((subSoapIterator != null) && (subSoapIterator.hasNext())) {
							DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,
									value.getTypeName());

							handleSubElement(message, subSoapIterator, fieldSDO, subDataElement, dtaParam);
						}
						compSDO.set(key, fieldSDO);
					} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
						// 生成FieldSDO
						FieldSDO fieldSDO = new FieldSDO(value);
						Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, dtaParam);

						// Every matching child is stored at its own index. Example: three <code>
						// children fill indexes 0, 1 and 2.
						int i = 0;
						while ((subSoapIterator != null) && (subSoapIterator.hasNext())) {
							SOAPElement subSoapElement = subSoapIterator.next();
							fieldSDO.set(subSoapElement.getValue(), i++);
						}
						compSDO.set(key, fieldSDO);
					} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
						FieldSDO field = new FieldSDO(value);
						// 获取子节点
						Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, dtaParam);
						if ((subSoapIterator != null) && (subSoapIterator.hasNext())) {
							SOAPElement subSoapElement = subSoapIterator.next();
							// The body becomes the matched SOAPElement object itself, not bytes.
							message.setBody(subSoapElement);
						}
						compSDO.set(key, field);
					}
				} catch (Exception ex) {
					throw new BaseException("16020", ex, 
							new Object[]{dtaInfo.getDtaName(),
							dtaInfo.getSvcName(), key});
				}
			}
		} catch (IOException e) {
			throw e;
		} catch (SOAPException e) {
			throw e;
		}
	}

	/**
	 * Creates one record per matched element and passes each to fieldSDO.set. Nested DATADICT
	 * items read only the first matching child, unlike the top level, which reads all of them.
	 */
	private void handleSubElement(Message message, Iterator<SOAPElement> iterator, FieldSDO fieldSDO,
			DataElement dataElement, DtaParam dtaParam) {
		while (iterator.hasNext()) {
			SOAPElement soapElement = iterator.next();
			CompSDO compSDO = new CompSDO(dataElement.getName());
			fieldSDO.set(compSDO); 
			Iterator<Entry<String, DataElemItem>> it = dataElement.getItemList().entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, DataElemItem> e = it.next();
				String key = e.getKey();
				DataElemItem value = e.getValue();
				if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
					Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, dtaParam);
					FieldSDO field = new FieldSDO(value);
					DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,
							value.getTypeName());

					if ((subSoapIterator != null) && (subSoapIterator.hasNext())) {
						handleSubElement(message, subSoapIterator, field, subDataElement, dtaParam);
					}
					compSDO.set(key, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
					// 生成FieldSDO
					FieldSDO field = new FieldSDO (value);
					Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, dtaParam);

					if ((subSoapIterator != null) && (subSoapIterator.hasNext())) {
						SOAPElement subSoapElement = subSoapIterator.next();
						field.set(subSoapElement.getValue());
					}

					compSDO.set(key, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
					Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, dtaParam);
					// 生成FieldSDO
					FieldSDO field = new FieldSDO(value);
					if ((subSoapIterator != null) && (subSoapIterator.hasNext())) {
						SOAPElement subSoapElement = subSoapIterator.next();
						message.setBody(subSoapElement);
					}
					compSDO.set(key, field);
				}
			}
		}
	}

	/**
	 * Builds a SOAP response. If the body already holds a SOAPMessage it is reused, otherwise a
	 * new message is created. Existing body children are detached and kept in a list so that
	 * ABSTRACT items can reinsert them. The finished message is written to bytes.
	 */
	private void buildWebServiceFormat(Message message, String outElementName) throws SOAPException, IOException {
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, DtaInfo.getInstance().getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		DataElement dataElement = null;
		dataElement = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, outElementName);
		SOAPMessage soapMessage = null;
		if(message.getBody() instanceof SOAPMessage ) {
			soapMessage = (SOAPMessage) message.getBody();
		}
		if (soapMessage == null) {
			soapMessage = MessageFactory.newInstance().createMessage();
		}
		MimeHeaders hd = soapMessage.getMimeHeaders();
		// Content-Type is fixed to UTF-8 text/xml on the message's MIME headers.
		hd.setHeader("Content-Type", "text/xml;charset=UTF-8");
		SOAPPart soapPart = soapMessage.getSOAPPart();
		SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
		SOAPBody soapBody = soapEnvelope.getBody();
		Iterator<SOAPElement> iterator =  soapBody.getChildElements();
		List<SOAPElement> list =  new ArrayList<>();
		// Children are collected before being detached, so the new body starts empty while their
		// content stays available through the list.
		while(iterator.hasNext()) {
			SOAPElement element = iterator.next();
			list.add(element);
			soapBody.removeChild(element);
		}
		SOAPElement soapElement = null;
		String serviceId = (String) EPOper.get(DtaInfo.getInstance().getTpId(),
				"__GDTA_FORMAT[0].__GDTA_SVCNAME[0]");
		// The service name saved while parsing is mandatory. Its absence raises 11008 naming the
		// pool path.
		if(StringTool.isNullOrEmpty(serviceId)) {
			throw new BaseException("11008", new Object[]{"__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"});
		}
		// Binding "R" wraps items in an element named after the service. Both the body and the
		// wrapper declare the xsi namespace and the configured one. Other bindings put items
		// straight into the body.
		if(dtaParam.getSoapBinding().equals("R")) {
			soapBody.addNamespaceDeclaration(NAME_SPACE_XML, NAME_SPACE_URI);
			soapBody.addNamespaceDeclaration(dtaParam.getNameSpaceNS(), dtaParam.getNameSpace());
			soapElement = soapBody.addChildElement(serviceId);
			soapElement.addNamespaceDeclaration(NAME_SPACE_XML, NAME_SPACE_URI);
			soapElement.addNamespaceDeclaration(dtaParam.getNameSpaceNS(), dtaParam.getNameSpace());
		}else {
			soapElement = soapBody;
			soapElement.addNamespaceDeclaration(NAME_SPACE_XML, NAME_SPACE_URI);
			soapElement.addNamespaceDeclaration(dtaParam.getNameSpaceNS(), dtaParam.getNameSpace());
		}
		CompSDO compSDO = (CompSDO) EPOper.get(DtaInfo.getInstance().getTpId(), dataElement.getName());
		// Unlike the JSON and XML builders, a missing record is not stored back into the pool; an
		// empty one is used just for this build.
		if (compSDO == null) { 
			compSDO = new CompSDO(dataElement.getName());
		}
		bulidSubNode(dataElement, compSDO, soapElement, message, dtaParam,list);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		soapMessage.writeTo(os);
		message.setBody(os.toByteArray());
	} 

	/**
	 * Appends one child per item under soapElement. Groups get one child per record, or a single
	 * empty child when absent. Scalars get one child, or one per entry when the field is an array,
	 * with a null value leaving the child empty. ABSTRACT items reinsert the detached original
	 * children.
	 */
	private void bulidSubNode(DataElement dataElement, CompSDO compSDO, SOAPElement soapElement, 
			Message message, DtaParam dtaParam,List<SOAPElement> list) throws SOAPException, IOException {
		ConcurrentHashMap<String, FieldSDO> subMap = compSDO.getItemList();
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if ((value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM)) {
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,
						value.getTypeName());

				// The group's field is looked up by the item's name, while the child element is
				// named by the map key.
				FieldSDO fieldSDO = subMap.get(value.getName());
				if (fieldSDO != null) {
					// 数组节点
					List<Object> compSDOList = (List<Object>) fieldSDO.get();

					for (Object obj : compSDOList) {
						try {
							SOAPElement element = soapElement.addChildElement(key);
							CompSDO sdo = (CompSDO) obj;
							bulidSubNode(subDataElement, sdo, element, message, dtaParam,list);
						} catch (SOAPException ex) {
							// A failure to add a group child is reported as 16008 with the DTA and
							// service names.
							throw new BaseException("16008", ex, 
									new Object[]{DtaInfo.getInstance().getDtaName(),
									DtaInfo.getInstance().getSvcName()});

						}
					}
				} else {
					soapElement.addChildElement(key);
				}
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				// Each DATADICT item must have a FieldSDO in the record, because its isArray flag
				// is read unconditionally.
				FieldSDO fieldSDO = compSDO.get(key);
				if (!fieldSDO.isArray()) {
					SOAPElement element = soapElement.addChildElement(key);
					Object object = compSDO.getValue(key);
					if (object != null) {
						String nodeValue = getValue(object, value); 
						element.setValue(nodeValue);
					}
				}else if(fieldSDO.isArray()) {
					List<Object> listObject= (List<Object>) fieldSDO.get();
					int size = listObject.size();
					for(int i=0; i<size;i++) {
						SOAPElement element = soapElement.addChildElement(key);
						Object object = fieldSDO.get(i);
						if (object != null) {
							String nodeValue = getValue(object, value); 
							element.setValue(nodeValue);
						}
					}
				}
			}else if(value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				// Every detached child is appended at each ABSTRACT item reached, nested ones
				// included. With none detached, an empty element named by the key is added
				// instead.
				if(list == null || list.size()==0) {
					soapElement.addChildElement(key);
				}else {
					Iterator<SOAPElement> tranIterator = list.iterator(); 
					while(tranIterator.hasNext()) {
						SOAPElement element = tranIterator.next();
						soapElement.addChildElement(element);
					}
				}
			}
		}
	}

	/**
	 * Tries three QNames in turn: no namespace, the configured namespace URI, and the URI with the
	 * configured prefix. It returns the first iterator that has elements. When none match, the
	 * last, empty iterator is returned rather than null.
	 */
	protected Iterator<SOAPElement> getChildSoapElement(SOAPElement pareElement, String elemName, DtaParam dtaParam) {
		Iterator<SOAPElement> iter = pareElement.getChildElements(new QName(elemName));
		if (iter.hasNext()) {
			return iter;
		}
		iter = pareElement.getChildElements(new QName(dtaParam.getNameSpace(), elemName));
		if (iter.hasNext()) {
			return iter;
		}
		iter = pareElement.getChildElements(new QName(dtaParam.getNameSpace(), elemName, dtaParam.getNameSpaceNS()));
		if (iter.hasNext()) {
			return iter;
		}
		return iter;
	}

	/**
	 * Serialises the pool record into a UTF-8 XML document whose root element uses the
	 * definition's xmlNodeName, falling back to its name. A consType other than INPOINT or
	 * OUTPOINT leaves dataElement null and returns without touching the body. No drqErrNo check is
	 * made here.
	 */
	private void buildXmlProtocolFormat(Message message, String rootElementName) {
		DataElement dataElement = null;
		// 生成xml文档
		Document document = DocumentHelper.createDocument();
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		// 获取根节点数据的typename
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
			dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
		}
		if (dataElement == null) { 
			return;
		}
		CompSDO compSDO = (CompSDO) EPOper.get(DtaInfo.getInstance().getTpId(), dataElement.getName());
		if (compSDO == null) {
			compSDO = new CompSDO(dataElement.getName());
			EPOper.put(DtaInfo.getInstance().getTpId(), dataElement.getName() + "[0]",
					compSDO);
		}
		if (StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtBegin()) == false
				) {
			Expr.calc(dtaParam.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
		}
		Element compElement = document.addElement(StringTool.isNullOrEmpty(dataElement.getXmlNodeName()) ? dataElement.getName() : dataElement.getXmlNodeName()); 
		bulidSubNode(dataElement, compSDO, compElement, message);
		// The ABSTRACT handling in bulidSubNode reads the body before this assignment replaces it.
		String xmlStr = XmlOper.doc2String(document, "UTF-8");
		message.setBody(xmlStr.getBytes(StandardCharsets.UTF_8));
		if (StringTool.isNullOrEmpty(dtaParam.getEvtOprtcfmtEnd()) == false) {
			Expr.calc(dtaParam.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
		}
	}
	/**
	 * 递归构建节点
	 * @param dataElement
	 * @param compSDO
	 * @param element
	 */
	public void bulidSubNode(DataElement dataElement, CompSDO compSDO, Element element, Message message) {
		ConcurrentHashMap<String, FieldSDO> subMap = compSDO.getItemList();
		if (subMap == null) { 
			throw new BaseException("10001", new Object[]{"subMap"});
		}
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem item	= e.getValue();
			
			
			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subDataElement = (DataElement)PoolOperate.getResData(
						PoolOperate.DATAELEM, item.getTypeName());
				FieldSDO fieldSDO = subMap.get(key);
				
				if(fieldSDO == null)
					continue;
				
				// 数组节点
				List<Object> compSDOList = (List<Object>) fieldSDO.get();
				
				for (Object obj : compSDOList) {
					CompSDO sdo = (CompSDO) obj;
					Element subElement = element.addElement(item.getName());
					bulidSubNode(subDataElement, sdo, subElement, message);
				}
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				// A child is created even when the value is null, giving an empty element.
				Element subElement = element.addElement(item.getName());
				// 获取属性或是节点
				Object object = compSDO.getValue(key);
				if (item.getNodeType() == SystemParameter.ELEM_NODETYPE_NODE) {
					if (object != null) {
						String nodeValue = getValue(object, item);
						subElement.setText(nodeValue);
					}
				} else if (item.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) {
					if (object != null) {
						String nodeValue = getValue(object, item);
						subElement.addAttribute(item.getName(), nodeValue);
					}
				}
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT && item.getNodeType() == SystemParameter.ELEM_NODETYPE_NODE) {
				// The current body must be a well-formed XML document, whose root element is
				// grafted under this element.
				String nodeXml = new String((byte[]) message.getBody());
				Document document = XmlOper.stringToDocument(nodeXml);
				Element rootElement = document.getRootElement();
				element.add(rootElement);
			}
		}
	}

	/**
	 * Parses the body as XML with the platform charset and maps children of the document root onto
	 * the root record. The root's own tag name is not checked. Parsing happens before the empty
	 * root name check, so malformed XML fails even when nothing would be mapped.
	 */
	private void parseXmlProtocolFormat(Message message, String rootElementName) {
		// 获取文档的根节点
		String xmlStr = new String((byte[]) message.getBody());
		Document document = XmlOper.stringToDocument(xmlStr);
		Element element = document.getRootElement();
		DtaInfo dtaInfo = DtaInfo.getInstance();
		if ((rootElementName == null) || ("".equals(rootElementName))) {
			return;
		}

		// 获取根节点数据的typename
		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
		// 生成CompSDO
		CompSDO compSDO = EPOper.getCompSDO(dtaInfo.getTpId(), dataElement.getName());
		ConcurrentHashMap<String, DataElemItem> map = dataElement.getItemList();

		Iterator<Entry<String, DataElemItem>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			DataElemItem value = e.getValue();
			String elementName = value.getName();
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				// 生成数组
				FieldSDO fieldSDO = new FieldSDO(value);

				// Every matching child becomes one record in the group, in document order.
				List<Element> subElementList = element.elements(elementName);
				if (subElementList == null) { 
					continue;
				}
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,
						value.getTypeName());
				handleSubElement(message, subElementList, fieldSDO, subDataElement);
				compSDO.set(elementName, fieldSDO); 
				continue;
			}else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				if (value.getNodeType() == SystemParameter.ELEM_NODETYPE_NODE) {
					// Node-type scalars take the text of the first child with that name; when the
					// child is absent the FieldSDO is stored with no value.
					Element subElement = element.element(elementName);
					// 生成FieldSDO
					FieldSDO fieldSDO = new FieldSDO(value);
					if (subElement != null) {
						fieldSDO.set(subElement.getText());
					}
					compSDO.set(elementName, fieldSDO);
				} else if (value.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) {
					FieldSDO fieldSDO = new FieldSDO(value);
					// At the top level, attribute-type items are read from the root element
					// itself, not from a child element.
					Object obj = element.attributeValue(elementName);
					if (obj != null) {
						fieldSDO.set(obj);
					}
					compSDO.set(elementName, fieldSDO);
				}
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				// The child is found by map key but stored under the item name. Its XML replaces
				// the body, using platform-charset bytes.
				Element subElement = element.element(e.getKey());
				FieldSDO field = new FieldSDO(value);
				if (subElement != null) {
					message.setBody(subElement.asXML().getBytes());
				}
				// 设置一个空值
				field.set(new ArrayList<>());
				compSDO.set(elementName, field);
			}
		}
	}

	/**
	 * Creates one record per element in the list and recurses into nested groups. Here
	 * attribute-type items are read from a child element of the same name, matching how
	 * bulidSubNode writes them.
	 */
	private void handleSubElement(Message message, List<Element> elementList, FieldSDO fieldSDO,
			DataElement dataElement) {
		Iterator<Element> iteratorEle = elementList.iterator();
		while (iteratorEle.hasNext()) {
			Element element = iteratorEle.next();
			CompSDO compSDO = new CompSDO(dataElement.getName());
			fieldSDO.set(compSDO); 
			ConcurrentHashMap<String, DataElemItem> map = dataElement.getItemList();
			Iterator<Entry<String, DataElemItem>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, DataElemItem> e = iterator.next();
				DataElemItem value = e.getValue();
				String elementName = value.getName(); 
				if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
					FieldSDO field = new FieldSDO(value);
					List<Element> subElemenetList = element.elements(elementName);

					DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM,
							value.getTypeName());
					if (subElemenetList != null) {
						handleSubElement(message, subElemenetList, field, subDataElement);
					}
					compSDO.set(elementName, field);
					continue;
				}else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT && value.getNodeType() == SystemParameter.ELEM_NODETYPE_NODE) {
					Element subElemenet = element.element(elementName);
					// 生成FieldSDO
					FieldSDO field = new FieldSDO(value);
					if (subElemenet != null) {
						field.set(subElemenet.getText());
					}
					compSDO.set(elementName, field);
					continue;
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT && value.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) {
					Element subElemenet = element.element(elementName);
					// 生成FieldSDO
					FieldSDO field = new FieldSDO(value);
					if (subElemenet != null && subElemenet.attributeValue(elementName) != null) {
						field.set(subElemenet.attributeValue(elementName));
					}
					compSDO.set(elementName, field);
					continue;
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
					// Nested ABSTRACT items overwrite the body with the child's XML but store a
					// FieldSDO with no value, unlike the top level, which stores an empty list.
					Element subElement = element.element(e.getKey());
					FieldSDO field = new FieldSDO(value);
					if (subElement != null) {
						message.setBody(subElement.asXML().getBytes());
					}
					compSDO.set(elementName, field);
				}
			}
		}
	}

	/**
	 * 根据数据字典转换数据格式
	 * 
	 * @param data
	 * @param value
	 * @return
	 */
	private String getValue(Object data, DataElemItem value) {
		String str = "";
		int type = value.getDataDict().getDataType();
        // 数字
        if (type == 5 
        		|| type == 6) 
        {
			if (data == null) { 
				// A null value for data types 5 and 6 is rejected with 10001 instead of producing
				// an empty string.
				throw new BaseException("10001", new Object[]{"data"});
			}
			// Rejects definitions whose length cannot hold the decimals. Example: maxLen 3 and
			// dataDec 2 gives 2+2 = 4 > 3, so 10002 is raised. A maxLen or dataDec of 0 skips the
			// check.
			if (value.getDataDict().getMaxLen() > 0 && value.getDataDict().getDataDec() > 0
					&& (value.getDataDict().getDataDec() + 2 > value.getDataDict().getMaxLen())) {
				throw new BaseException("10002",
						new Object[]{(value.getDataDict().getDataDec() + "+2"), value.getDataDict().getMaxLen() + ""});

			}
			DecimalFormat format = new DecimalFormat();
			// The pattern has dataDec zeros after the point. Example: dataDec 2 gives "0.00", so
			// 3.1 formats as "3.10"; dataDec 0 gives "0", so 12.7 rounds half-even to "13".
			format.applyPattern(value.getDataDict().getDataDec() > 0
					? String.format("0.%0" + value.getDataDict().getDataDec() + "d", 0) : "0");
			// DecimalFormat accepts only Number objects, so a String value throws
			// IllegalArgumentException. The decimal separator follows the JVM's default locale.
			str = format.format(data);
		} else {
			if (data != null) {
				str = data.toString();
			}
		}
        
 
		return str;
	}
 
}
