/*
 * Converts message bodies to and from pool CompSDO trees for four protocols: JSON, XML, form POST
 * and SOAP. handle is the handler-stack entry. With consType INPOINT it parses the request, or
 * receives files, before invoking the next handler, and builds the response afterwards; with
 * OUTPOINT it builds the request first and parses the reply afterwards. The parse and build
 * methods walk a DataElement's item map recursively, treating DATAELEM items as lists of nested
 * CompSDOs, DATADICT items as leaf values and ABSTRACT items as a slot for a whole sub-message.
 * State passes through DtaInfo.getInstance(), the pool keyed by its tp id, and the Message whose
 * body each step replaces.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.util.XmlOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.file.httpserver.HttpFileServer;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.pubmethod.Head;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElemItem;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.StringTool;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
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
 * 服务前后端交易名和服务名赋值处理<br>
 * 标准报文的报文体的解析和赋值<br>
 * 
 */
public class TranFormatHandler extends BaseFormatHandler implements IHandler {

	/**
	 * Runs the forward conversion, then invocation.invoke for the lower handlers, then the reverse
	 * conversion as control comes back up the stack. The protocol branch comes from
	 * dtaParam.getProtocolType(); a type that matches none of the four branches leaves the body
	 * untouched in every phase. The returned object is whatever the lower handlers returned, or
	 * null when they threw on the INPOINT path and the error was absorbed below.
	 */
	@Override
	public Object handle(Object input, StackInvocation invocation) {
		Object result = null;
		HttpFileServer httpFileServer = null;

		String contentType = "";
		String reqUrl = "";

		DtaInfo dtaInfo = DtaInfo.getInstance();
		// Configuration is fetched from the resource pool on each call, using the DTA name held in
		// DtaInfo. Most helpers below repeat this lookup rather than receive dtaParam as an
		// argument, so they see the same consType and protocol settings as this method.
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());

		DtaParam dtaParam = dta.getDtaParm();

		//后端调用标准运行结构,解析出请求报文***
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
			try {

				// The head is read from the message held by DtaInfo, not from input. Its content
				// type and URL are used only by the file branch below, and both stay empty strings
				// when there is no message or no head.
				Message message = (Message) dtaInfo.getMessage();
				Head head = null;
				if (message != null) {
					head = message.gethead();
					if (head != null) {
						contentType = head.getContentType();
						reqUrl = head.getUrl();
					}
				}
					
				// File requests skip protocol parsing entirely: the raw body bytes and the content
				// type go to HttpFileServer, which receives the files under the names worked out
				// next.
				boolean isFile = dtaInfo.reqIsFile();
				if (isFile) {
					//访问http服务器
					byte[] bytes = null;
					if(message!=null){
						bytes = (byte[]) message.getBody();
					}
					httpFileServer = new HttpFileServer(bytes, contentType);
					//设置默认文件名
					String[] fileNames = new String[1];
					// The default name is the last URL path segment after one trailing slash is
					// removed, e.g. "/api/upload/report.pdf/" gives "report.pdf". It is kept only
					// when the service name is non-empty and differs from that segment, so a URL
					// that ends in the service name leaves the single slot null.
					if (!StringTool.isNullOrEmpty(reqUrl)) {
						if (reqUrl.endsWith("/")) {
							reqUrl = reqUrl.substring(0, reqUrl.length() - 1);
						}
						String[] urlTemp = reqUrl.split("\\/");
						String svcName = dtaInfo.getSvcName();
						if (urlTemp.length >= 1) {
							String filename = urlTemp[urlTemp.length - 1];
							if (!StringTool.isNullOrEmpty(svcName) && !svcName.equals(filename)) {
								fileNames[0] = filename;
							}
						}
					}
					// Names configured in __GDTA_FORMAT[0].__GDTA_FILENAME replace the URL default
					// whenever that list is non-empty. Empty names are skipped without shrinking
					// the array, so ["a.txt", "", "b.txt"] yields {"a.txt", "b.txt", null}.
					ArrayList<CompSDO> compSdoList = (EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT"));
					ArrayList<Object> list = compSdoList.get(0).get("__GDTA_FILENAME").get();
					if (list.size() > 0) {

						fileNames = new String[list.size()];
						int i = 0;
						for (Iterator iterator = list.iterator(); iterator.hasNext();) {
							String name = (String) iterator.next();
							if (!StringTool.isNullOrEmpty(name)) {
								fileNames[i] = name;
								i++;
							}
						}
					}
					//接收文件(多文件)
					httpFileServer.recvFile(fileNames);
				} else {
					//取得该后端交易接收的服务名
					SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.LOGIC, dtaInfo.getSvcName());
					// The SvcLogic is looked up under the requester's dDtaName and the service
					// name. Its in-element name selects the DataElement that the request body is
					// mapped onto.
					String inElementName = svcLogic.getInElemName();

					if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON) {// JSON
						this.parseJsonTranFormat((Message)input, inElementName);
					}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {// XML
						this.parseXmlTranFormat((Message)input, inElementName);
					}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST) {// POST
						this.parsePostTranFormat((Message)input, inElementName);
					}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService) {// WebService
						this.parseWebserviceTranFormat((Message)input, inElementName);
					}
				}
			} catch (BaseException e) {
				// A BaseException passes through unchanged so its own code reaches the caller; any
				// other failure becomes code 16008, tagged with the DTA name and "parse".
				throw e;
			} catch (Exception e) {
				throw new BaseException("16008", e, new Object[] { dtaInfo.getDtaName(), "parse" });
			}finally{
				//释放内存
				Message message = (Message)input;
            	// Runs after the parse whether it succeeded or not. The request bytes are dropped
            	// by replacing input's body with an empty array, so nothing after this point can
            	// read the original request body from input.
            	message.setBody("".getBytes());
			}
		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			//前端消息发起*
			try {
				// For outgoing calls, the Service definition's iElem names the DataElement whose
				// pool data is serialised into the request body. Failures here are tagged "build"
				// rather than "parse".
				Service service = (Service) PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
				String outElementName = service.getiElem();
                //生成传输报文
				if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON) {
					this.buildJsonTranFormat((Message)input, outElementName);
				}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
					this.buildXmlTranFormat((Message)input, outElementName);
				}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST) {
					this.buildPostTranFormat((Message)input, outElementName);
				}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService){
					this.buildWebServiceTranFormat((Message)input, outElementName);
				}

			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("16008", e, new Object[] { dtaInfo.getDtaName(), "build" });
			}
		}
		//自低向上
		try {
			// Exceptions from lower handlers are logged here. For consType 4 they are not rethrown:
			// result stays null, and the reverse pass below still runs. Other consTypes pass them on.
			result = invocation.invoke(input);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut()); // 错误堆栈写入错误流
			new ErrLog().errlog("10000", new Object[] { e, e.getMessage() }); // 错误库写入错误日志
			// 交易日志记录异常
			TransLog.getInstance().error(e.getMessage());
			//需要调用错误响应码组包
			if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT && 
					!StringTool.isNullOrEmpty(dtaParam.getErrFmt())) {
				// An error response is attempted only on the INPOINT path with an error format
				// configured, and the body is built from the SvcLogic's out element only when
				// getDrqErrNo() is 0. If this build itself fails, its exception (code 16004 for
				// failures that are not BaseException) propagates in place of the lower handler's
				// exception.
				try {
					//构造错误报文
					SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.LOGIC, dtaInfo.getSvcName());
					String outElementName = svcLogic.getOutElemName();
					if(dtaInfo.getDrqInfo().getDrqErrNo()==0){
						
						//生成传输报文
						if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON) {
							this.buildJsonTranFormat((Message)input, outElementName);
						}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
							this.buildXmlTranFormat((Message)input, outElementName);
						}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST) {
							this.buildPostTranFormat((Message)input, outElementName);
						}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService) {
							this.buildWebServiceTranFormat((Message)input, outElementName);
						}
					}
				} catch (BaseException e1) {
					throw e1;
				} catch (Exception e1) {
					throw new BaseException("16004", e1, new Object[] { dtaInfo.getDtaName(), "build" });
				}
			}
			if (dtaParam.getConsType() != SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
				throw e;
			}
		}
		//自上而下逆操作
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
			try {
				// The reverse pass asks DrqInfo.isFile() rather than reqIsFile(); when it reports
				// a file, no response body is built here.
				boolean isFile = dtaInfo.getDrqInfo().isFile();
				if(!isFile){
					//取得该后端交易接收的服务名
					SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.LOGIC, dtaInfo.getSvcName());
					String outElementName = svcLogic.getOutElemName();
					// With no error format, the response is built whatever getDrqErrNo() returns;
					// with one, it is built only for error number 0. On the exception path with an
					// error format and error number 0, the body built in the catch block is
					// therefore built again here, and this second result is the one left in the
					// message.
					if(StringTool.isNullOrEmpty(dtaParam.getErrFmt()) || dtaInfo.getDrqInfo().getDrqErrNo()==0){
						//生成传输报文
						if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON) {
							this.buildJsonTranFormat((Message)input, outElementName);
						}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
							this.buildXmlTranFormat((Message)input, outElementName);
						}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST) {
							this.buildPostTranFormat((Message)input, outElementName);
						}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService) {
							this.buildWebServiceTranFormat((Message)input, outElementName);
						}
					}
				}
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("16004", e, new Object[] { dtaInfo.getDtaName(), "build" });
			}
		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			try {
				boolean isFile = dtaInfo.getDrqInfo().isFile();
				if(!isFile){
					//解析返回的响应报文
					Service service = (Service) PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
					// The reply is mapped onto the Service's oElem, in the same way that iElem was
					// used when the request was built.
					String inElementName = service.getoElem();
					//解析传输报文
					if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON) {
						this.parseJsonTranFormat((Message)input, inElementName);
					}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
						this.parseXmlTranFormat((Message)input, inElementName);
					}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST) {
						this.parsePostTranFormat((Message)input, inElementName);
					}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService) {
						this.parseWebserviceTranFormat((Message)input, inElementName);
					}
				}

			} catch (Exception e) {
				// Without an error format, any parse failure is fatal. With one, the same body is
				// parsed again against the element of the Format named by getErrFmt(), so a reply
				// that does not fit the normal layout can still be read as an error layout. A
				// failure in that second parse that is not a BaseException is reported as 16008.
				if (StringTool.isNullOrEmpty(dtaParam.getErrFmt())){
					throw new BaseException("16008", e, new Object[] { dtaInfo.getDtaName(), "parse" });
				}
				try {
					Format format = (Format) PoolOperate.getResData(PoolOperate.FORMAT, dtaParam.getErrFmt());
					String inElement = format.getElemName();

					if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_JSON) {
						this.parseJsonTranFormat((Message)input, inElement);
					}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_XML) {
						this.parseXmlTranFormat((Message)input, inElement);
					}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_POST) {
						this.parsePostTranFormat((Message)input, inElement);
					}else if (dtaParam.getProtocolType() == SystemParameter.DTAPARAM_PROTOCOLTYPE_WebService) {
						this.parseWebserviceTranFormat((Message)input, inElement);
					}
				} catch (BaseException e1) {
					throw e1;
				} catch (Exception e1) {
					throw new BaseException("16008", e1, new Object[] { dtaInfo.getDtaName(), "parse" });
				}
			}
		}
		// This is null when an INPOINT lower-handler exception was absorbed; otherwise it is the
		// lower handlers' return value, with the message body already rewritten by the reverse
		// pass.
		return result;
	}

	/**
	 * Builds a SOAP message from the pool entries of outElementName and stores the SOAPMessage
	 * object itself, not bytes, as the message body. One body element is added for each CompSDO
	 * found in the pool, and each is filled by the SOAP variant of bulidSubNode. Failures caught
	 * here are rethrown as 16008 with the DTA and service names.
	 */
	@SuppressWarnings("unchecked")
	private void buildWebServiceTranFormat(Message message, String outElementName) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		try {
            SOAPMessage soapMessage = MessageFactory.newInstance().createMessage();
            // The body is replaced before the checks below, so an empty outElementName or an
            // unknown DataElement still leaves an empty SOAP envelope in the body.
            message.setBody(soapMessage);
			SOAPPart soapPart = soapMessage.getSOAPPart();

			SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
			SOAPBody soapBody = soapEnvelope.getBody();
			SOAPElement bodyElement = null;		
            DataElement dataElement = null;
            DataElement element = null;
			
			//无响应出参格式，直接返回
			if (StringTool.isNullOrEmpty(outElementName)) {
				return;
			}
			dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, outElementName);
			if(dataElement==null){
				return;
			}
			
            // Entries are read straight from the pool's element table by the DataElement's name. A
            // missing or empty list is replaced by one fresh CompSDO, so the envelope still
            // carries the full element structure with empty values.
            DataPool dp = DataPoolManager.getEpById(DtaInfo.getInstance().getTpId());
			ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp.getElementTable();
			List<CompSDO> compSDOList = (List<CompSDO>)poolMap.get(dataElement.getName());//取出数据池数据
            TrcLog.log(this.getClass().getSimpleName() + ".log", "tran format ----" + outElementName + "\r\n");
			if(compSDOList==null){
				compSDOList = new ArrayList<CompSDO>();
			}
			if(compSDOList.size()==0){
				compSDOList.add(new CompSDO(dataElement.getName()));//全部字段补空
			}
			TrcLog.log(this.getClass().getSimpleName() + ".log", "compSDOList size ----" + compSDOList.size() + "\r\n");
			if(compSDOList!=null){
				for (CompSDO sdo : compSDOList) {
					bodyElement = null;
					// The wrapper name comes from findAbstractDataElement on the protocol format.
					// That format is oPrtcFmt when consType is INPOINT, where a response is built,
					// and iPrtcFmt when it is OUTPOINT, where a request is built. A new wrapper is
					// added to the body for every CompSDO.
					if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
						if (dtaParam.getoPrtcFmt() != null && !"".equals(dtaParam.getoPrtcFmt())) {
							element = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, dtaParam.getoPrtcFmt());
							String rootName = this.findAbstractDataElement(element);
							bodyElement = (SOAPElement)soapBody.addBodyElement(soapEnvelope.createName(rootName));
						}
					} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
						if (dtaParam.getiPrtcFmt() != null && !"".equals(dtaParam.getiPrtcFmt())) {
							element = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, dtaParam.getiPrtcFmt());
							String rootName = this.findAbstractDataElement(element);
							bodyElement = (SOAPElement)soapBody.addBodyElement(soapEnvelope.createName(rootName));
						}
					}
					// 未配置协议格式时，取服务名作为根节点名
					if (bodyElement == null) {
						// This fallback applies when no protocol format is set. Binding "R" wraps
						// the fields in a child named after __GDTA_SVCNAME; any other binding
						// writes them directly into the SOAP Body. A missing service name stops
						// the build with 11008 even when the binding would not use it.
						String serviceId = (String) EPOper.get(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]");
						if (StringTool.isNullOrEmpty(serviceId)) {
							throw new BaseException("11008", new Object[] { "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]" });
						}
						if (dtaParam.getSoapBinding().equals("R")) {
							bodyElement = soapBody.addChildElement(serviceId);
						} else {
							bodyElement = soapBody;
						}
					}
					// Both declarations go on the wrapper element, or on the SOAP Body itself when
					// there is no wrapper.
					bodyElement.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
					bodyElement.addNamespaceDeclaration(dtaParam.getNameSpaceNS(), dtaParam.getNameSpace());
					// 组包
					
					bulidSubNode(dataElement, sdo, bodyElement, message,dtaParam);
				}
			}

		} catch (Exception e) {
			throw new BaseException("16008", e, new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
		}
	}
	
	/**
	 * Writes one CompSDO under bodyElement, iterating the DataElement's item map. A DATAELEM item
	 * adds one child, named by the item key, for each nested CompSDO and recurses into the
	 * non-null ones; when the field is absent it adds a single empty child. The field is looked up
	 * by the item's name, while the tag uses the key. A DATADICT item adds one element for a
	 * scalar field, or one element per entry for an array field.
	 */
	@SuppressWarnings("unchecked")
	private void bulidSubNode(DataElement dataElement, CompSDO compSDO, SOAPElement bodyElement, Message message, DtaParam dtaParam) throws SOAPException {
		if (null == compSDO) {
			return;
		}
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			// 对于不是单一对象复合对象处理
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
				// 是否SDO,压栈
				FieldSDO fieldSDO = compSDO.get(value.getName());
				if (fieldSDO != null) {
					List<Object> compSDOList = fieldSDO.get();
					for (Iterator compSdoIterator = compSDOList.iterator(); compSdoIterator.hasNext();) {
						// The child is added before the null check, so a null entry in the list
						// still produces an empty element: [sdoA, null] gives two children, and
						// the second is empty.
						SOAPElement element = bodyElement.addChildElement(key);
						CompSDO sdo = (CompSDO) compSdoIterator.next();
						if (sdo != null) {
							bulidSubNode(subDataElement, sdo, element, message, dtaParam);
						}
					}
				}else{
					//空数据补空
					bodyElement.addChildElement(key);
				}
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				FieldSDO fieldSDO = compSDO.get(key);
				if (!fieldSDO.isArray()) {
					//xml节点
					SOAPElement element = bodyElement.addChildElement(key);
					Object object = compSDO.getValue(key);
					if (object != null) {
						// getValue turns the stored object into text and applies the fixed-decimal
						// pattern for data types 5 and 6.
						String nodeValue = getValue(object, value);
						element.setValue(nodeValue);
					}
				} else if (fieldSDO.isArray()) {
                    List<Object> list = fieldSDO.get();
                    // 最大的不为空case
                    int size = list.size();
                    // Every stored index gets its own sibling element, even when its value is
                    // null.
                    for (int i = 0; i < size; i++) {
						//xml节点
						SOAPElement element = bodyElement.addChildElement(key);
                    	Object object = fieldSDO.get(i);
                    	if (object != null) {
                            String nodeValue = getValue(object, value);
							element.setValue(nodeValue);
                        }
                    }
				}
			}

		}
	}

	/**
	 * Reads a SOAP body into the pool CompSDO for inElementName; an empty name makes this a no-op.
	 * With a protocol format, the body must already hold a SOAPElement, and the CompSDO is
	 * attached under that format's abstract field. Without one, the raw bytes are parsed as a SOAP
	 * message here. For each item, DATAELEM children go through handleSubElement, and DATADICT
	 * items take only the first matching child. Every item receives a fresh FieldSDO, so tags
	 * absent from the body leave empty fields.
	 */
	@SuppressWarnings({
			"rawtypes", "unchecked"
			})
	private void parseWebserviceTranFormat(Message message, String inElementName) {
		if (StringTool.isNullOrEmpty(inElementName)) {
			return;
		}
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		String protocolElement = null;
		// The parse direction is the inverse of the build direction: replies arriving at OUTPOINT
		// use oPrtcFmt, and requests arriving at INPOINT use iPrtcFmt.
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {// 对于前端
			protocolElement = dtaParam.getoPrtcFmt();
		}
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {// 对于后端
			protocolElement = dtaParam.getiPrtcFmt();
		}
		FieldSDO abstractFieldSDO = null;
		// 服务定义到数据池对象结构
		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, inElementName);
		CompSDO compSDO = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), dataElement.getName());
		if (protocolElement != null && !"".equals(protocolElement)) {
			DataElement rootDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, protocolElement);
			abstractFieldSDO = findAbstractFieldSDO(rootDataElement);
			abstractFieldSDO.set(compSDO);
		}
		// 解析实体对象，并赋值到数据池对象
		SOAPElement soapElement = null;
		if (abstractFieldSDO != null) {
			// In this mode a byte body is not parsed. Parsing stops here, and the CompSDO keeps
			// its existing contents, although it is already attached to the abstract field.
			if (message.getBody() != null && message.getBody() instanceof SOAPElement) {
				soapElement = (SOAPElement) message.getBody();
			} else {
				return;
			}
		}else{
			try {
				SOAPMessage soapMessage = MessageFactory.newInstance().createMessage(new MimeHeaders(),new ByteArrayInputStream((byte[])message.getBody()));
				SOAPPart soapPart = soapMessage.getSOAPPart();
				SOAPEnvelope soapEnvelope = soapPart.getEnvelope();
				SOAPBody soapBody = soapEnvelope.getBody();
				
				// With binding "R", the first SOAPElement child of the Body is the payload
				// (non-element nodes are skipped), and its name is recorded under __GDTA_SVCNAME.
				// Otherwise the Body itself is the payload. An "R" body with no element child
				// leaves soapElement null, and parsing ends below.
				if (dtaParam.getSoapBinding().equals("R")) {// 取第一个子元素作为请求元素
					Iterator<SOAPElement> it = soapBody.getChildElements();
					while (it.hasNext()) {
						Object object = it.next();
						if(object instanceof SOAPElement){
							soapElement = (SOAPElement)object;
							EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]", soapElement.getElementName());
							break;
						}
					}
				}else{
					soapElement = soapBody;
				}

			} catch (IOException e) {
				throw new BaseException("16008", e, new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
			} catch (SOAPException e) {
				throw new BaseException("16008", e, new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
			}
		}
		//判断soapElement是否为空
		if (soapElement==null) {
			return;
		}
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			// 对于不是单一对象复合对象处理
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, dtaParam);
				FieldSDO fieldSDO = new FieldSDO(value);
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
				if (subSoapIterator!=null && subSoapIterator.hasNext()) {
					handleSubElement(subSoapIterator, fieldSDO, subDataElement,dtaParam);
				}
				compSDO.set(key, fieldSDO);
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				FieldSDO fieldSDO = new FieldSDO(value);
				// 主节点标签按数据字典定义
				Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, dtaParam);
				int i = 0;
				// Only the first matching child is read and stored at index 0. Repeated tags at
				// this level are ignored, unlike nested levels, where handleSubElement collects
				// all of them.
				if (subSoapIterator!=null && subSoapIterator.hasNext()) {
					SOAPElement subSoapElement = subSoapIterator.next();
					fieldSDO.set(subSoapElement.getValue(), i++);
				}
				compSDO.set(key, fieldSDO);
			}

		}
	}

	/**
	 * Turns each matched SOAPElement into a new CompSDO and appends it to fieldSDO, so three
	 * matching elements give a list of three. Nested DATAELEM items recurse even when nothing
	 * matched, which leaves an empty FieldSDO. DATADICT items collect the text of every matching
	 * child at indices 0, 1 and so on, e.g. two tel children give values at 0 and 1.
	 */
	@SuppressWarnings({
			"rawtypes", "unchecked"
			})
	private void handleSubElement(Iterator<SOAPElement> iterator, FieldSDO fieldSDO, DataElement dataElement,DtaParam dtaParam) {
		while (iterator.hasNext()) {
			SOAPElement soapElement = iterator.next();
			CompSDO compSDO = new CompSDO(dataElement.getName());
			fieldSDO.set(compSDO);

			Iterator<Entry<String, DataElemItem>> it = dataElement.getItemList().entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, DataElemItem> e = it.next();
				String key = e.getKey();
				DataElemItem value = e.getValue();
				// 取该节点
				if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {// 复合对象,递归
					Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, dtaParam);
					FieldSDO field = new FieldSDO(value);
					DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
					if (subSoapIterator!=null) {
						handleSubElement(subSoapIterator, field, subDataElement,dtaParam);
					}
					compSDO.set(key, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
					FieldSDO field = new FieldSDO(value);

					Iterator<SOAPElement> subSoapIterator = getChildSoapElement(soapElement, key, dtaParam);
					int i = 0;
					while (subSoapIterator!=null && subSoapIterator.hasNext()) {
						SOAPElement subSoapElement = subSoapIterator.next();
						field.set(subSoapElement.getValue(), i++);
					}

					compSDO.set(key, field);
				}
			}
		}

	}
	/**
	 * Looks for children named elemName first with no namespace, then in the configured namespace
	 * URI, then with the URI plus the configured prefix, and returns the first iterator that has
	 * elements. When none matches, the last, empty iterator is returned, so callers must check
	 * hasNext().
	 */
	@SuppressWarnings({
			"unchecked"
			})
	protected Iterator<SOAPElement> getChildSoapElement(SOAPElement pareElement,String elemName,DtaParam dtaParam){
		Iterator<SOAPElement> iter = pareElement.getChildElements(new QName(elemName)); 
		if(iter.hasNext()){
			return iter;
		}
		iter = pareElement.getChildElements(new QName(dtaParam.getNameSpace(),elemName)); 
		if(iter.hasNext()){
			return iter;
		}
		iter = pareElement.getChildElements(new QName(dtaParam.getNameSpace(),elemName,dtaParam.getNameSpaceNS())); 
		if(iter.hasNext()){
			return iter;
		}
		return iter;
	}

	/**
	 * post组包
	 * 
	 * @param message
	 * @param rootElementName
	 */
	private void buildPostTranFormat(Message message, String rootElementName) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		
		String rootName = null;
		if (dtaParam.getiPrtcFmt() != null && !"".equals(dtaParam.getiPrtcFmt())) {
			DataElement element = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, dtaParam.getiPrtcFmt());
			rootName = this.findAbstractDataElement(element);
		}
		
		DataElement dataElement = null;
		
		// 根据消息的方向来构造根节点或头节点
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {// 对于前端
			dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
			List<NameValuePair> formparams = message.getFormparams();
			if(formparams==null){
				formparams = new ArrayList<NameValuePair>();
			}
			// The list is stored back first, so a newly created list is the one the message holds.
			// Pairs already in an existing list stay ahead of the ones appended here.
			message.setFormparams(formparams);
            this.buildReqPostTranFormat(dataElement,formparams,rootName!=null?rootName:"");
		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {// 后端
			
            int rspErrNo = dtaInfo.getDrqInfo().getDrqErrNo();
            if(rspErrNo==0){
				dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
            	this.buildRspPostTranFormat(message,dataElement,rootName!=null?rootName:"");
            }
		}

	}
	/**
	 * POST响应组包
	 * 
	 * @param message
	 * @param dataElement
	 */
	@SuppressWarnings({
			"unchecked"
			})
	private void buildRspPostTranFormat(Message message,DataElement dataElement,String parentName) {
		CompSDO compSDO = (CompSDO) EPOper.get(DtaInfo.getInstance().getTpId(), dataElement.getName());
		if (compSDO == null) {
			compSDO = new CompSDO(dataElement.getName());
			EPOper.put(DtaInfo.getInstance().getTpId(), dataElement.getName() + "[0]", compSDO);
		}
		ConcurrentHashMap<String, FieldSDO> map = compSDO.getItemList();
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		StringBuffer sb = new StringBuffer();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
				FieldSDO fieldSDO = map.get(key);
				if(fieldSDO!=null){
					List<Object> compSDOList = fieldSDO.get();
					for (Iterator compSdoIterator = compSDOList.iterator(); compSdoIterator.hasNext();) {
						CompSDO sdo = (CompSDO) compSdoIterator.next();
						bulidSubNode(subDataElement, sdo, sb,parentName+"."+key);
					}
				}
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
					sb.append(parentName+"."+key+"="+URLEncoder.encode(map.get(key).get(0).toString(), StandardCharsets.UTF_8)+"&");
			}
		}
		String tranContent = sb.toString();
		if (tranContent.endsWith("&")) {
			// Drops the final separator; an element with no leaves produces an empty body.
			// getBytes() uses the platform charset, which affects only non-ASCII characters in
			// keys, because the values are already percent-encoded.
			tranContent = tranContent.substring(0, tranContent.lastIndexOf("&"));
		}
		message.setBody(tranContent.getBytes());
	}
	
	/**
	 * Appends one nested CompSDO's leaves to sb and extends the key path by ".key" at each level.
	 * Repeated nested records repeat the same keys in list order, e.g.
	 * rsp.list.id=1&rsp.list.id=2. Each pair ends with "&", which the top-level caller trims.
	 */
	@SuppressWarnings("unchecked")
	private void bulidSubNode(DataElement dataElement, CompSDO compSDO,StringBuffer sb,String parentName) {
		ConcurrentHashMap<String, FieldSDO> map = compSDO.getItemList();
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {// 对于不是单一对象复合对象处理
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
				FieldSDO fieldSDO = map.get(key);
				if(fieldSDO!=null){
					List<Object> compSDOList = fieldSDO.get();
					for (Iterator compSdoIterator = compSDOList.iterator(); compSdoIterator.hasNext();) {
						CompSDO sdo = (CompSDO) compSdoIterator.next();
						bulidSubNode(subDataElement, sdo, sb, parentName+"."+key);
					}
				}
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
					sb.append(parentName+"."+key+"="+URLEncoder.encode(map.get(key).get(0).toString(), StandardCharsets.UTF_8)+"&");
			}
		}
	}
	/**
	 * POST请求组包
	 * 
	 * @param dataElement
	 * @param formparams
	 * @param parentName
	 */
	private void buildReqPostTranFormat(DataElement dataElement,List<NameValuePair> formparams,String parentName) {
		CompSDO compSDO = (CompSDO) EPOper.get(DtaInfo.getInstance().getTpId(), dataElement.getName());
		if (compSDO == null) {
			compSDO = new CompSDO(dataElement.getName());
			EPOper.put(DtaInfo.getInstance().getTpId(), dataElement.getName() + "[0]", compSDO);
		}
		ConcurrentHashMap<String, FieldSDO> map = compSDO.getItemList();
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {// 对于不是单一对象复合对象处理
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
				FieldSDO fieldSDO = map.get(key);
				if(fieldSDO!=null){
					List<Object> compSDOList = fieldSDO.get();
					for (Iterator compSdoIterator = compSDOList.iterator(); compSdoIterator.hasNext();) {
						CompSDO sdo = (CompSDO) compSdoIterator.next();
						bulidSubNode(subDataElement, sdo, formparams,parentName+"."+key);
					}
				}
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				formparams.add(new BasicNameValuePair(parentName+"."+key, map.get(key).get(0).toString()));
			}

		}
	}
	/**
	 * This is the recursive step for nested records into formparams. Repeated records add pairs
	 * with identical keys, one group per record.
	 */
	@SuppressWarnings("unchecked")
	private void bulidSubNode(DataElement dataElement, CompSDO compSDO,List<NameValuePair> formparams,String parentName) {
		ConcurrentHashMap<String, FieldSDO> map = compSDO.getItemList();
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {// 对于不是单一对象复合对象处理
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
				FieldSDO fieldSDO = map.get(key);
				if(fieldSDO!=null){
					List<Object> compSDOList = fieldSDO.get();
					for (Iterator compSdoIterator = compSDOList.iterator(); compSdoIterator.hasNext();) {
						CompSDO sdo = (CompSDO) compSdoIterator.next();
						bulidSubNode(subDataElement, sdo, formparams,parentName+"."+key);
					}
				}
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				formparams.add(new BasicNameValuePair(parentName+"."+key, map.get(key).get(0).toString()));
			}
		}
	}

	

	/**
	 * post解析
	 * 
	 * @param message
	 * @param rootElementName
	 */
	private void parsePostTranFormat(Message message, String rootElementName) {
		if (rootElementName == null || "".equals(rootElementName)) {
			return;
		}
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();
		// 根据消息的方向来构造根节点或头节点
		DataElement dataElement = null;
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {// 对于前端
			dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
			this.parseRspPostTranFormat(message,dataElement);
		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {// 后端
			int rspErrNo = dtaInfo.getDrqInfo().getDrqErrNo();
			//判断是否交易异常
			if(rspErrNo==0){
				dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
				this.parseReqPostTranFormat(message,dataElement);	
			}
		}

	}
	/**
	 * Post应答解析
	 * 
	 * @param message
	 * @param dataElement
	 */
	@SuppressWarnings("unchecked")
	private void parseRspPostTranFormat(Message message, DataElement dataElement) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();

		String protocolElement = null;
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {// 对于前端
			protocolElement = dtaParam.getoPrtcFmt();
		}
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {// 对于后端
			protocolElement = dtaParam.getiPrtcFmt();
		}
		FieldSDO abstractFieldSDO = null;
		if (protocolElement != null && !"".equals(protocolElement)) {
			DataElement rootDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, protocolElement);
			abstractFieldSDO = findAbstractFieldSDO(rootDataElement);
		}
		CompSDO compSDO = new CompSDO(dataElement.getName());
		EPOper.put(dtaInfo.getTpId(), dataElement.getName() + "[0]", compSDO);
		if (abstractFieldSDO != null && protocolElement != null && !"".equals(protocolElement)) {
			abstractFieldSDO.set(compSDO);
		}
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		String firstKey = abstractFieldSDO!=null?abstractFieldSDO.getElementName()+".":"";
		Map<String, String[]> map = null;
		try {
			map = this.handPostRspString(new String((byte[])message.getBody(),"utf-8"));
		} catch (UnsupportedEncodingException e) {
			throw new BaseException("16008", e, new Object[] { dtaInfo.getDtaName(), dtaInfo.getSvcName() });
		}
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {// 对于不是单一对象复合对象处理
				FieldSDO fieldSDO = new FieldSDO(dataElement.getItemList().get(key));
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
				parseSubPostFormat1(map, subDataElement, fieldSDO,firstKey+key);
				compSDO.set(key, fieldSDO);
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				String[] v = map.get(firstKey + key);
				if (v == null) {
					continue;
				}
				FieldSDO fieldSDO = new FieldSDO(dataElement.getItemList().get(key));
				// At this top level a repeated key keeps only its first value; nested records read
				// all the values through parseSubPostFormat1.
				fieldSDO.set(v[0]);
				compSDO.set(key, fieldSDO);
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				FieldSDO field = new FieldSDO(value);
				field.set(new ArrayList<Object>());
				compSDO.set(key, field);
			}
		}
	}

	/**
	 * Builds as many nested records as the longest value array seen. size starts at 1 and is
	 * raised while the first pass reads leaves, so later passes run for the extra indices, and
	 * pass i takes v[i] from each leaf. For example, rsp.list.id=[1,2] and rsp.list.name=[a,b]
	 * give two CompSDOs, {1, a} and {2, b}. The first record is appended even when no key matches.
	 */
	@SuppressWarnings({
		"rawtypes", "unchecked"
	})
	private void parseSubPostFormat1(Map<String, String[]> map, DataElement dataElement, FieldSDO fieldSDO,String parentName) {
		
		int size = 1;
		for (int i = 0; i < size; i++) {// 最大的不为空case
			CompSDO compSDO = new CompSDO(dataElement.getName());
			fieldSDO.get().add(compSDO);// 压栈
			Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, DataElemItem> e = iterator.next();
				String key = e.getKey();
				DataElemItem value = e.getValue();
				if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {// 对于不是单一对象复合对象处理
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(key));
					DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
					parseSubPostFormat1(map, subDataElement, field,parentName+"."+key);
					compSDO.set(key, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
					String[] v = map.get(parentName+"."+key);
					if (v == null) {
						continue;
					}
					if (size < v.length) {
						size = v.length;
					}
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(key));
					field.set(v[i]);
					compSDO.set(key, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
					FieldSDO field = new FieldSDO(value);
					field.set(new ArrayList<Object>());
					compSDO.set(key, field);
				}
			}
		}
	}
	
	
	/**
	 * Splits on "&" and then on the first "=" only, URL-decodes both sides as UTF-8, and gathers
	 * repeated keys into arrays in arrival order. A part without "=" gets the value "". For
	 * example, "a=1&a=2&b" gives a → [1, 2] and b → [""], and an empty string yields one key ""
	 * with the value "".
	 */
	private Map<String, String[]> handPostRspString(String data){
		Map<String, String[]> map = new HashMap<String,String[]>();
		String[] keyValues = data.split("&");
		for (String str : keyValues) {
			String[] keyValue = str.split("=", 2);
			String key = URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8);
			String value = keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "";
			if(!map.containsKey(key)){
				map.put(key, new String[]{value});
			}else{
				String[] strs = map.get(key);
				String[] newArray = new String[strs.length+1];
				System.arraycopy(strs, 0, newArray, 0, strs.length);
				newArray[strs.length] = value;
				map.put(key, newArray);
			}
		}
		return map;
	}
	/**
	 * Post请求解析
	 * 
	 * @param message
	 * @param dataElement
	 */
	@SuppressWarnings("unchecked")
	private void parseReqPostTranFormat(Message message, DataElement dataElement) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();

		String protocolElement = null;
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {// 对于前端
			protocolElement = dtaParam.getoPrtcFmt();
		}
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {// 对于后端
			protocolElement = dtaParam.getiPrtcFmt();
		}
		FieldSDO abstractFieldSDO = null;
		if (protocolElement != null && !"".equals(protocolElement)) {
			DataElement rootDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, protocolElement);
			abstractFieldSDO = findAbstractFieldSDO(rootDataElement);
		}
		CompSDO compSDO = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), dataElement.getName());
		if (abstractFieldSDO != null && protocolElement != null && !"".equals(protocolElement)) {
			abstractFieldSDO.set(compSDO);
		}
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		String firstKey = abstractFieldSDO!=null?abstractFieldSDO.getElementName()+".":"";
		HttpServletRequest request = message.getRequest();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {// 对于不是单一对象复合对象处理
				FieldSDO fieldSDO = new FieldSDO(dataElement.getItemList().get(key));
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
				parseSubPostFormat(request, subDataElement, fieldSDO,firstKey+key);
				compSDO.set(key, fieldSDO);
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				FieldSDO fieldSDO = new FieldSDO(dataElement.getItemList().get(key));
				String v = request.getParameter(firstKey+key);
				if (v == null) {
					continue;
				}
				fieldSDO.set(v);
				compSDO.set(key, fieldSDO);
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				FieldSDO fieldSDO = new FieldSDO(value);
				fieldSDO.set(new ArrayList<Object>());
				compSDO.set(key, fieldSDO);
			}
		}
	}

	/**
	 * Uses the same growing-size scheme as parseSubPostFormat1, reading getParameterValues for
	 * elementFullName plus ".key". A request containing order.item.qty=1&order.item.qty=3 yields
	 * two nested records, with qty 1 and qty 3.
	 */
	@Override
	@SuppressWarnings({
			"rawtypes", "unchecked"
			})
	public void parseSubPostFormat(HttpServletRequest request, DataElement dataElement, FieldSDO fieldSDO,String elementFullName) {
		
		int size = 1;
		for (int i = 0; i < size; i++) {// 最大的不为空case
			CompSDO compSDO = new CompSDO(dataElement.getName());
			fieldSDO.get().add(compSDO);// 压栈
			Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, DataElemItem> e = iterator.next();
				String key = e.getKey();
				DataElemItem value = e.getValue();
				if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {// 对于不是单一对象复合对象处理
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(key));
					DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
					parseSubPostFormat(request, subDataElement, field,elementFullName+"."+key);
					compSDO.set(key, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
					String[] values = request.getParameterValues(elementFullName + "."+key);
					if (values == null) {
						continue;
					}
					if (size < values.length) {
						size = values.length;
					}
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(key));
					field.set(values[i]);
					compSDO.set(key, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
					FieldSDO field = new FieldSDO(value);
					field.set(new ArrayList<Object>());
					compSDO.set(key, field);
				}
			}
		}
	}

	/**
	 * The body bytes are decoded with the platform default charset and parsed with dom4j. The
	 * document's root element is the container whose children are matched by each item's name.
	 * DATAELEM items collect all same-named children through handleSubElement. DATADICT NODE items
	 * take the first matching child's text, and ATT items read an attribute of the root itself.
	 * Every DATADICT item gets a FieldSDO even when the value is absent.
	 */
	private void parseXmlTranFormat(Message message, String rootElementName) {

		String xmlStr = new String((byte[])message.getBody());
		// 解析消息体
		Document document = XmlOper.stringToDocument(xmlStr);
		Element rootElement = document.getRootElement();
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();

		String protocolElement = null;
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {// 对于前端
			protocolElement = dtaParam.getoPrtcFmt();
		}
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {// 对于后端
			protocolElement = dtaParam.getiPrtcFmt();
		}
		
		FieldSDO abstractFieldSDO = null;
		if (protocolElement != null && !"".equals(protocolElement)) {
			DataElement rootDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, protocolElement);
			abstractFieldSDO = findAbstractFieldSDO(rootDataElement);
		}

		// 服务定义到数据池对象结构
		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);
		CompSDO compSDO = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), dataElement.getName());
		if (abstractFieldSDO != null && protocolElement != null && !"".equals(protocolElement)) {
			abstractFieldSDO.set(compSDO);
		}
		ConcurrentHashMap<String, DataElemItem> itemList = dataElement.getItemList();
		Iterator<Entry<String, DataElemItem>> ite = itemList.entrySet().iterator();
		// 循环赋值
		while (ite.hasNext()) {
			Entry<String, DataElemItem> e = ite.next();
			DataElemItem item = e.getValue();
			String elementName = item.getName();

			if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {// 复合对象,递归
				List<Element> subElementList = rootElement.elements(item.getName());
				if (subElementList == null) {
					continue;
				}
				FieldSDO fieldSDO = new FieldSDO(item);
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, item.getTypeName());
				handleSubElement(message, subElementList, fieldSDO, subDataElement);
				compSDO.set(item.getName(), fieldSDO);
				continue;
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				// 按属性、还是节点类型区分
				if (item.getNodeType() == SystemParameter.ELEM_NODETYPE_NODE) {
					// Only the first child with the item's name is read; a missing child leaves
					// the FieldSDO empty but still set on the CompSDO.
					Element subElement = rootElement.element(item.getName());
					FieldSDO fieldSDO = new FieldSDO(item);
					if (subElement != null) {
						fieldSDO.set(subElement.getText());
					}
					compSDO.set(elementName, fieldSDO);
				} else if (item.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) {
					FieldSDO fieldSDO = new FieldSDO(item);
					if (rootElement.attributeValue(item.getName()) != null) {
						fieldSDO.set(rootElement.attributeValue(item.getName()));
					}
					compSDO.set(elementName, fieldSDO);
				}
				continue;
			} else if (item.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
			}
		}
	}

	/**
	 * Creates one CompSDO per element and appends it to fieldSDO. Each one is also written to the
	 * pool under the element name, both without an index and as name[i]. Inside a record, ATT
	 * items read an attribute named after the item from the child of the same name, e.g. code="0"
	 * on a code element, which is the shape the XML builder writes.
	 */
	@SuppressWarnings("unchecked")
	private void handleSubElement(Message message, List<Element> elementList, FieldSDO fieldSDO, DataElement dataElement) {
		for (int i = 0, size = elementList.size(); i < size; i++) {
			Element element = elementList.get(i);
			CompSDO compSDO = new CompSDO(dataElement.getName());

			EPOper.put(DtaInfo.getInstance().getTpId(), dataElement.getName(), compSDO);
			EPOper.put(DtaInfo.getInstance().getTpId(), dataElement.getName() + "[" + i + "]", compSDO);
			fieldSDO.set(compSDO);
			ConcurrentHashMap<String, DataElemItem> map = dataElement.getItemList();
			Iterator<Entry<String, DataElemItem>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, DataElemItem> e = iterator.next();
				DataElemItem value = e.getValue();
				String elementName = value.getName();
				if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {// 复合对象,递归
					List<Element> subElemenetList = element.elements(elementName);
					FieldSDO field = new FieldSDO(value);
					DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
					if (subElemenetList != null) {
						handleSubElement(message, subElemenetList, field, subDataElement);
					}

					compSDO.set(elementName, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
					if (value.getNodeType() == SystemParameter.ELEM_NODETYPE_NODE) {
						Element subElemenet = element.element(elementName);
						FieldSDO field = new FieldSDO(value);
						if (subElemenet != null) {
							field.set(subElemenet.getText());
						}
						compSDO.set(elementName, field);
					} else if (value.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT) {
						Element subElemenet = element.element(elementName);
						FieldSDO field = new FieldSDO(value);
						if (subElemenet != null && subElemenet.attributeValue(elementName) != null) {
							field.set(subElemenet.attributeValue(elementName));
						}
						compSDO.set(elementName, field);
					}
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
					Element subElement = element.element(elementName);
					FieldSDO field = new FieldSDO(value);
					// An ABSTRACT item replaces the message body with this child's serialised XML;
					// with several records, the last one processed determines the body.
					message.setBody(subElement.asXML().getBytes());
					compSDO.set(elementName, field);
				}
			}
		}
	}

	/**
	 * Parses the body, decoded with the platform default charset, into a Map with Jackson and
	 * reads the value stored under the name of the protocol format's abstract item. Without a
	 * protocol format, nothing is stored. A JSON array fills the pool CompSDOs at index 0, 1 and
	 * so on and appends each one to the abstract field; a JSON object fills a new CompSDO put at
	 * index 0.
	 */
	@SuppressWarnings({
			"rawtypes", "unchecked"
			})
	private void parseJsonTranFormat(Message message, String rootElementName) {
		String jsonStr = new String((byte[])message.getBody());
		ObjectMapper mapper = new ObjectMapper();
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();

		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, rootElementName);

		// Convert JSON string to Map
		Map<String, Object> jsonInMap = null;
		try {
			jsonInMap = mapper.readValue(jsonStr, new TypeReference<Map<String, Object>>() {
			});
		} catch (JsonParseException e) {
			// Syntax and mapping errors are written to the exception stream rather than rethrown
			// as a BaseException.
			e.printStackTrace(BaseLog.getExpOut());
		} catch (JsonMappingException e) {
			e.printStackTrace(BaseLog.getExpOut());
		} catch (IOException e) {
			e.printStackTrace(BaseLog.getExpOut());
		}

		String protocolElement = null;
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {// 对于前端
			protocolElement = dtaParam.getoPrtcFmt();
		}
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {// 对于后端
			protocolElement = dtaParam.getiPrtcFmt();
		}
		FieldSDO abstractFieldSDO = null;
		if (protocolElement != null && !"".equals(protocolElement)) {
			DataElement rootDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, protocolElement);
			abstractFieldSDO = findAbstractFieldSDO(rootDataElement);
		}

		if (abstractFieldSDO == null) {
			return;
		}

		// The key is the name from the abstract item's getDataElemItem(). For example, if that
		// item is named ROOT, the {"ROOT":[{...},{...}]} written by buildJsonTranFormat parses
		// back into two records. A value that is neither a list nor an object stores nothing.
		Object object = jsonInMap.get(abstractFieldSDO.getDataElemItem().getName());
		if (object instanceof List) {
			List list = (List) object;
			for (int i = 0, size = list.size(); i < size; i++) {
				Object obj = list.get(i);

				CompSDO compSDO = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), dataElement.getName(), i);

				new CompSDO(dataElement.getName());

				if (abstractFieldSDO != null) {
					abstractFieldSDO.get().add(compSDO);
				}

				ConcurrentHashMap<String, DataElemItem> map = dataElement.getItemList();
				Iterator<Entry<String, DataElemItem>> iterator = map.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<String, DataElemItem> e = iterator.next();
					DataElemItem value = e.getValue();
					String elementName = e.getKey();
					if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
						FieldSDO field = new FieldSDO(dataElement.getItemList().get(elementName));
						DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
						// Nested records must be JSON arrays of objects, because handleTree casts
						// each entry to a Map.
						List subList = (List) ((Map) obj).get(elementName);
						handleTree(subList, field, subDataElement, message, mapper);
						compSDO.set(elementName, field);
					} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
						Map subMap = (Map) obj;
						FieldSDO field = new FieldSDO(dataElement.getItemList().get(elementName));
						Object fieldValue = subMap.get(elementName);
						field.set(fieldValue);
						compSDO.set(elementName, field);
					}
				}
			}
		} else if (object instanceof Map) {
			Map submap = (Map) object;

			CompSDO compSDO = new CompSDO(dataElement.getName());
			// Unlike the array branch, this branch puts a new CompSDO at index 0 instead of
			// reusing the pool entry that getCompSDO returns.
			EPOper.put(DtaInfo.getInstance().getTpId(), dataElement.getName() + "[" + 0 + "]", compSDO);
			if (abstractFieldSDO != null) {
				abstractFieldSDO.get().add(compSDO);
			}

			ConcurrentHashMap<String, DataElemItem> map = dataElement.getItemList();
			Iterator<Entry<String, DataElemItem>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, DataElemItem> e = iterator.next();
				DataElemItem value = e.getValue();
				String elementName = e.getKey();
				if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(elementName));
					DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
					List subList = (List) submap.get(elementName);
					handleTree(subList, field, subDataElement, message, mapper);
					compSDO.set(elementName, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(elementName));
					Object fieldValue = submap.get(elementName);
					field.set(fieldValue);
					compSDO.set(elementName, field);
				}
			}
		}

	}

	/**
	 * For each array entry, fills the pool CompSDO at index i of the nested element, appends it to
	 * fieldSDO, and recurses for deeper arrays. An ABSTRACT item writes the whole current entry
	 * object back out as JSON into the message body, so the body afterwards holds the last such
	 * entry processed.
	 */
	@SuppressWarnings("rawtypes")
	private void handleTree(Object object, FieldSDO fieldSDO, DataElement dataElement, Message message, ObjectMapper mapper) {
		List list = (List) object;
		for (int i = 0, num = list.size(); i < num; i++) {
			Object obj = list.get(i);
			CompSDO compSDO = EPOper.getCompSDO(DtaInfo.getInstance().getTpId(), dataElement.getName(), i);
			fieldSDO.get().add(compSDO);
			ConcurrentHashMap<String, DataElemItem> map = dataElement.getItemList();
			Iterator<Entry<String, DataElemItem>> iterator = map.entrySet().iterator();
			while (iterator.hasNext()) {
				Entry<String, DataElemItem> e = iterator.next();
				DataElemItem value = e.getValue();
				String elementName = e.getKey();
				if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(elementName));
					DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
					List subList = (List) ((Map) obj).get(elementName);
					handleTree(subList, field, subDataElement, message, mapper);
					compSDO.set(elementName, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
					Map subMap = (Map) obj;
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(elementName));
					Object fieldValue = subMap.get(elementName);
					field.set(fieldValue);
					compSDO.set(elementName, field);
				} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
					// 整个节点作为消息体
					FieldSDO field = new FieldSDO(dataElement.getItemList().get(elementName));
					try {
						message.setBody(mapper.writeValueAsString(obj).getBytes());
					} catch (JsonProcessingException e1) {
						throw new BaseException("16008", e1, new Object[] { DtaInfo.getInstance().getDtaName(), DtaInfo.getInstance().getSvcName() });
					}
					compSDO.set(elementName, field);
				}
			}
		}
	}

	/**
	 * Builds an XML document from the pool CompSDO of outElement. The root tag is the name
	 * findAbstractDataElement gives for iPrtcFmt, or outElement itself when none is configured.
	 */
	private void buildXmlTranFormat(Message message, String outElement) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dtaParam = dta.getDtaParm();

		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, outElement);

		Document document = DocumentHelper.createDocument();
		// 构造根节点
		Element rootElement = null;
		if (dtaParam.getiPrtcFmt() != null && !"".equals(dtaParam.getiPrtcFmt())) {
			DataElement element = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, dtaParam.getiPrtcFmt());
			String rootName = this.findAbstractDataElement(element);
			rootElement = document.addElement(rootName);
		}
		if (rootElement == null) {
			rootElement = document.addElement(outElement);
		}
		// EPOper.get is called with the bare element name. A null result is replaced by an empty
		// CompSDO that is not put into the pool, giving a document of empty leaf elements.
		CompSDO compSDO = (CompSDO) EPOper.get(DtaInfo.getInstance().getTpId(), dataElement.getName());
		if (compSDO == null) {
			compSDO = new CompSDO(dataElement.getName());
		}
		bulidSubNode(dataElement, compSDO, rootElement, message);

		// The document is serialised as UTF-8, and getBytes() below encodes the string as UTF-8
		// too.
		String xmlStr = XmlOper.doc2String(document, "UTF-8");
		message.setBody(xmlStr.getBytes(Charset.forName("UTF-8")));
	}
	
	/**
	 * Appends dataElement's items under element. Unlike the SOAP builder, an absent DATAELEM field
	 * adds nothing. Every DATADICT item adds a child named after the item: NODE items carry the
	 * formatted value as text, and ATT items carry it as an attribute of the same name on that
	 * child. A null value leaves the child empty. An ABSTRACT NODE item parses the current message
	 * body as XML and grafts its root under element.
	 */
	@Override
	@SuppressWarnings({"unchecked"})
	public void bulidSubNode(DataElement dataElement, CompSDO compSDO, Element element, Message message) {
		ConcurrentHashMap<String, FieldSDO> subMap = compSDO.getItemList();

		// A CompSDO with no item map stops the build with 10001, naming subMap.
		if (subMap == null) {
			throw new BaseException("10001", new Object[] { "subMap" });
		}
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {// 对于不是单一对象复合对象处理
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
				FieldSDO fieldSDO = subMap.get(value.getName());
				if (fieldSDO != null) {
					List<Object> compSDOList = fieldSDO.get();
					for (Iterator compSdoIterator = compSDOList.iterator(); compSdoIterator.hasNext();) {
						Element subElement = element.addElement(value.getName());// 标签用变量名
						CompSDO sdo = (CompSDO) compSdoIterator.next();
						bulidSubNode(subDataElement, sdo, subElement, message);
					}
				}
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				Element subElement = element.addElement(value.getName());
				Object object = compSDO.getValue(key);
				if (value.getNodeType() == SystemParameter.ELEM_NODETYPE_NODE) {
					if (object != null) {
						String nodeValue = getValue(object, value);
						subElement.setText(nodeValue);
					}
				} else if (value.getNodeType() == SystemParameter.ELEM_NODETYPE_ATT && subMap.get(key) != null && subMap.get(key).get(0) != null) {
					String nodeValue = getValue(subMap.get(key).get(0), value);
					subElement.addAttribute(value.getName(), nodeValue);
				}

			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				if (value.getNodeType() == SystemParameter.ELEM_NODETYPE_NODE) {
					// 消息体作为子节点
					String nodeXml = new String((byte[])message.getBody());
					Document document = XmlOper.stringToDocument(nodeXml);
					Element ele = document.getRootElement();
					element.add(ele);
				}
			}
		}
	}

	/**
	 * Serialises every pool CompSDO under the element's name as {"ROOT":[{...},...]}, one object
	 * per record, and stores the result as UTF-8 bytes; with no pool entries the body is
	 * {"ROOT":[]}. The maps are ConcurrentHashMaps, so object members come out in hash order, not
	 * in the DataElement's item order.
	 */
	@SuppressWarnings({
			"unchecked", "rawtypes"
			})
	private void buildJsonTranFormat(Message message, String outElement) {

		DataElement dataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, outElement);
		// The element is looked up a second time by its own name, and that name is the key for the
		// pool list.
		DataElement rootDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, dataElement.getName());

		Map<String, Object> map = new ConcurrentHashMap<String, Object>();
		List<Object> list = new ArrayList<Object>();
		DataPool dp = DataPoolManager.getEpById(DtaInfo.getInstance().getTpId());
		ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp.getElementTable();
		ArrayList<CompSDO> compSDOList = poolMap.get(rootDataElement.getName());
		if (compSDOList == null) {
			compSDOList = new ArrayList<CompSDO>();
		}
		for (Iterator iterator = compSDOList.iterator(); iterator.hasNext();) {
			CompSDO compSDO = (CompSDO) iterator.next();
			Map<String, Object> submap = new ConcurrentHashMap<String, Object>();
			buildSubTranJson(dataElement, compSDO, submap, message);
			list.add(submap);
		}
		map.put("ROOT", list);
		ObjectMapper mapper = new ObjectMapper();
		String json = "";
		try {
			json = mapper.writeValueAsString(map);
		} catch (Exception e) {
			throw new BaseException("16008", e, new Object[] { DtaInfo.getInstance().getDtaName(), DtaInfo.getInstance().getSvcName() });
		}
		message.setBody(json.getBytes(Charset.forName("UTF-8")));

	}

	/**
	 * Nested DATAELEM items become JSON arrays of objects, and DATADICT items become strings from
	 * getValue on the first stored value. An ABSTRACT item embeds the message body parsed as a
	 * JSON object, and fails with 16008 if the body does not parse as one.
	 */
	@SuppressWarnings({
			"unchecked", "rawtypes"
			})
	private void buildSubTranJson(DataElement dataElement, CompSDO compSDO, Map<String, Object> map, Message message) {

		ConcurrentHashMap<String, FieldSDO> subMap = compSDO.getItemList();
		Iterator<Entry<String, DataElemItem>> iterator = dataElement.getItemList().entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, DataElemItem> e = iterator.next();
			String key = e.getKey();
			DataElemItem value = e.getValue();
			if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATAELEM) {// 对于不是单一对象复合对象处理
				DataElement subDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, value.getTypeName());
				FieldSDO fieldSDO = subMap.get(key);

				List<Object> compSDOList = fieldSDO.get();
				List<Object> subList = new ArrayList<Object>();
				for (Iterator compSdoIterator = compSDOList.iterator(); compSdoIterator.hasNext();) {
					CompSDO sdo = (CompSDO) compSdoIterator.next();
					Map<String, Object> submap = new ConcurrentHashMap<String, Object>();
					buildSubTranJson(subDataElement, sdo, submap, message);
					subList.add(submap);
				}
				map.put(key, subList);
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_DATADICT) {
				FieldSDO fieldSDO = subMap.get(key);
				// Only index 0 is emitted, so a multi-valued leaf keeps just its first value in
				// the JSON.
				String fieldValue = getValue(fieldSDO.get(0), value);
				map.put(key, fieldValue);
			} else if (value.getItemType() == SystemParameter.ELEM_ITEMTYPE_ABSTRACT) {
				// 消息体作为子节点
				String jsonStr = new String((byte[])message.getBody());
				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> jsonInMap = null;
				try {
					jsonInMap = mapper.readValue(jsonStr, new TypeReference<Map<String, Object>>() {
					});
				} catch (JsonParseException e1) {
					throw new BaseException("16008", e1, new Object[] { DtaInfo.getInstance().getDtaName(), DtaInfo.getInstance().getSvcName() });
				} catch (JsonMappingException e1) {
					throw new BaseException("16008", e1, new Object[] { DtaInfo.getInstance().getDtaName(), DtaInfo.getInstance().getSvcName() });
				} catch (IOException e1) {
					throw new BaseException("16008", e1, new Object[] { DtaInfo.getInstance().getDtaName(), DtaInfo.getInstance().getSvcName() });
				}

				map.put(key, jsonInMap);
			}

		}
	}

	/**
	 * Data types 5 and 6 are formatted with the number of decimals given by getDataDec(). These
	 * types reject null data with 10001. They also reject, with 10002, a decimal count where
	 * getDataDec() + 2 exceeds a positive getMaxLen(), e.g. maxLen 3 with 2 decimals gives 4 > 3.
	 * Other types use toString(), and null becomes "".
	 */
	private String getValue(Object data, DataElemItem value) {
		String str = "";

		int type = value.getDataDict().getDataType();
		// 金额类字段按小数位格式化
		if (type == 5 || type == 6) {
			if (data == null) {
				throw new BaseException("10001", new Object[] { "data" });
			}
			if (value.getDataDict().getMaxLen() > 0 && value.getDataDict().getDataDec() > 0 && value.getDataDict().getDataDec() + 2 > value.getDataDict().getMaxLen()) {
				throw new BaseException("10002", new Object[] { value.getDataDict().getDataDec() + "+2", value.getDataDict().getMaxLen() + "" });
			}
			DecimalFormat format = new DecimalFormat();
			// Two decimals give String.format("0.%02d", 0), which is "0.00", so 12.5 becomes
			// "12.50". Zero decimals give the pattern "0", and DecimalFormat's default half-even
			// rounding turns 12.5 into "12".
			format.applyPattern(value.getDataDict().getDataDec() > 0 ? String.format("0.%0" + value.getDataDict().getDataDec() + "d", 0) : "0");
			// DecimalFormat.format(Object) accepts only Number values; a String stored in the
			// field raises IllegalArgumentException.
			str = format.format(data);
		} else if (data != null) {
			str = data.toString();
		}

		return str;
	}

}
