/*
 * Formats SOAP traffic for one step of a handler stack. On an inbound connector it parses the
 * incoming request, or receives an uploaded file, into the data pool before passing control down
 * the stack, then builds the SOAP response. On an outbound connector it builds the request first
 * and parses the reply afterwards. handle drives this order and picks formats, namespace and
 * binding from DtaParam or, for outbound calls, from the Service; parseWebServiceFormat and
 * buildWebServiceFormat convert single messages and leave the field-level work to the base class.
 * State is shared through the DtaInfo request context and the data pool keyed by its tpId, and the
 * phases in handle clear the context's enable flag in their finally blocks.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.SDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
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
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dataelem.SimpleDataElemItem;
import com.seltaza.starring.struct.dataelem.SimpleDataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * Webservice交易报文格式化拦截器，完成交易报文的Soap报文头解析及组织
 * @see        IHandler
 */
public class WebServiceTranFormatHandler extends BaseFormatHandler implements
		IHandler {

	/**
	 * Runs three phases in order: format before the call (parse inbound, build outbound),
	 * pStack.invoke, then format after the call (build the response inbound, parse the reply
	 * outbound). If a deeper handler throws, an inbound connector builds an error response into
	 * pObject and returns null. An outbound connector rethrows, wrapping anything that is not a
	 * BaseException as 16004.
	 */
	public Object handle(Object pObject, StackInvocation pStack) {
		TransLog.getInstance().info("WebService交易对象处理栈开始");
		Object rtnObj = null;
		HttpFileServer httpFileServer = null;
		String cType = "";
		String url = "";
		//解析分发服务数据入池
		//将交易报文格式定义入池并保存到数据池中
		DtaInfo ctxt = DtaInfo.getInstance();
		// The connector definition is looked up by the current connector name, and its parameters
		// give the default namespace, prefix flag and SOAP binding.
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA,ctxt.getDtaName());
		DtaParam param = dta.getDtaParm();
		String nameSpace = param.getNameSpace();
		String nameSpaceNS = param.getNameSpaceNS();
		String soapBinding = param.getSoapBinding();
		boolean isHavePrefix = param.getIsHavePrefix();
		//动态交易需根据交易码动态获取命名空间
		if(param.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT){
			Service svc = (Service)PoolOperate.getResData(ctxt.getDtaName(),PoolOperate.SERVICE,ctxt.getSvcName());
			if(!StringTool.isNullOrEmpty(svc.getNameSpace()))nameSpace = svc.getNameSpace();
			if(!StringTool.isNullOrEmpty(svc.getNameSpaceNS()))nameSpaceNS = svc.getNameSpaceNS();
			if(svc.isWsdl()){
				soapBinding = svc.getSoapBinding();
				isHavePrefix = svc.isHavePrefix();
			}
		}
		//获取配置信息
		String tFmtId[] = super.getDsvcElemName(ctxt.getDrqInfo()
				.getDstType());
		// In this method, index 0 of tFmtId is the request parse format and index 1 the response
		// build format.
		if (param.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
			//交易入口处理
			try {
				// Content type and URL stay empty strings when the message or its head is null.
				Message msg = (Message)ctxt.getMessage();
				if(msg != null){
					Head head = msg.gethead();
					if(head != null){
						cType = head.getContentType();
						url = head.getUrl();
					}
				}
				
				boolean isFile = ctxt.reqIsFile();
				//文件处理
				if (isFile) {
					byte[] data = null;
					if(msg != null){
						data = (byte[])msg.getBody();
					}
					httpFileServer = new HttpFileServer(data,cType);
					// A single slot, filled only when the last URL segment differs from the
					// service name. Example: with service "Upload", url "/svc/Upload/report.txt/"
					// loses its trailing slash and yields "report.txt"; url "/svc/Upload" leaves
					// the slot null.
					String urlFileName[] = new String[1];
					//从URL中取文件名
					if(!StringTool.isNullOrEmpty(url)){
						if(url.endsWith("/")){
							url = url.substring(0,url.length()-1);
						}
						String[] urlTemp = url.split("\\/");
						String svrName = ctxt.getSvcName();
						if(urlTemp.length >= 1){
							String filename = urlTemp[urlTemp.length-1];
							if(!StringTool.isNullOrEmpty(svrName)){
								if(!svrName.equals(filename)){
									urlFileName[0] = filename;
								}
							}
						}
					}
					//从形参获取文件名
					ArrayList<CompSDO> root = EPOper.getCompArray(ctxt.getTpId(), "__GDTA_FORMAT");
					ArrayList<Object> fileList = root.get(0).get("__GDTA_FILENAME").get();
					if(fileList.size() > 0){
						urlFileName = new String[fileList.size()];
						int i = 0;
						for(Object o : fileList){
							String s = (String)o;
							if(!StringTool.isNullOrEmpty(s)){
								urlFileName[i] = s;
								i++;
							}
						}
					}
					httpFileServer.recvFile(urlFileName);
				} else {
					// Mode 0 of checkSvcDataTrans is applied to the inbound service map before the
					// request is parsed with format tFmtId[0]; afterwards the whole pool is dumped
					// as UTF-8 XML to a trace log named after this class.
					String sTransDta = tFmtId[0];
					super.checkSvcDataTrans(dta.getInServiceMap(),ctxt.getSvcName(), 0);
					parseWebServiceFormat((Message) pObject, sTransDta, nameSpace, nameSpaceNS, soapBinding, isHavePrefix);
					TrcLog.log(this.getClass().getSimpleName() + ".log",
							EPOper.epToXml(ctxt.getTpId(), "UTF-8"));
				}	
			} catch (BaseException e) {
				// The request info gets error number 2 before the exception propagates, and other
				// exceptions are wrapped as 16008 with phase "parse". The exception ends handle,
				// so the stack is never invoked.
				ctxt.getDrqInfo().setDrqErrNo(2);
				throw e;
			} catch (Exception e) {
				ctxt.getDrqInfo().setDrqErrNo(2);
			    throw new BaseException("16008",e,new Object[]{ctxt.getDtaName(),"parse"});
			} finally {
				// Whether parsing succeeded or failed, the request body is replaced by an empty
				// byte array and the enable flag is cleared.
				Message msg = (Message)pObject;
				//清空收发请求内容
				msg.setBody("".getBytes());
				ctxt.setEnable(false);
			}
		} else if (param.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			try {
				//动态交易处理
				Service svc = (Service) PoolOperate.getResData(ctxt
						.getDrqInfo().getdDtaName(), PoolOperate.SERVICE, ctxt
						.getSvcName());
				// The service's input element is the build format, and its begin event expression
				// is evaluated against the pool before building.
				String iFmt = svc.getiElem();
				String evt = svc.getEvtOfmtBegin();
				if (!StringTool.isNullOrEmpty(evt)) {
					Expr.calc(evt, ctxt.getTpId(), 0);
					TransLog.getInstance().info("组织交易报文前事件,表达式[" + evt + "]");
				}
				//文件处理
				boolean isFile =  ctxt.getDrqInfo().isFile();
				// File transfers skip SOAP building; only the events and the body copy below
				// apply.
				if(!isFile){
					//组织交易报文
					TransLog.getInstance().info("组织交易报文:" + iFmt);
					super.checkPointOutSvcDataTrans(dta.getOutServiceMap(), ctxt.getSvcName(), 3);
					buildWebServiceFormat((Message)pObject, iFmt, nameSpace, nameSpaceNS, soapBinding, isHavePrefix, null);
				}
				// With no outbound protocol format, the body must already be the serialized bytes,
				// which buildWebServiceFormat produces in exactly that case; bytes and length are
				// stored in __GDTA_FORMAT[0] for later handlers.
				if(StringTool.isNullOrEmpty(param.getoPrtcFmt())){
					byte[] body = (byte[])((Message)pObject).getBody();
					EPOper.put(ctxt.getTpId(),"__GDTA_FORMAT[0].__ITEMDATA",body);
					EPOper.put(ctxt.getTpId(),"__GDTA_FORMAT[0].__ITEMDATA_LENGTH",body.length);
				}
				evt = svc.getEvtOfmtEnd();
				if (!StringTool.isNullOrEmpty(evt)) {
					Expr.calc(evt, ctxt.getTpId(), 0);
					TransLog.getInstance().info("组织交易报文后事件,表达式[" + evt + "]");
				}
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("16008", e,
						new Object[] { ctxt.getDtaName(), "build" });
			} finally {
				ctxt.setEnable(false);
			}
		}
		// Any exception from the rest of the stack is logged to the exception output and error
		// log; non-BaseException messages also go to the transaction log.
		try {
			rtnObj = pStack.invoke(pObject);
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			//打印异常日志
			ErrLog errLog = new ErrLog();
			errLog.errlog("10000", new Object[] { e, e.getMessage() });
			if (!(e instanceof BaseException))
				TransLog.getInstance().error(e.getMessage());
			// The error response format is tFmtId[1] checked with mode 1, unless the connector
			// configures its own error format, whose enable flag and element table are then put
			// into the context.
			if (param.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
				String tmp = null;
				if (StringTool.isNullOrEmpty(param.getErrFmt())) {
					tmp = tFmtId[1];
					super.checkSvcDataTrans(dta.getInServiceMap(), ctxt.getSvcName(), 1);
				} else {
					tmp = param.getErrFmt();
					ctxt.setEnable(param.isErrEnable());
					ctxt.setElemList(param.getErrElemItemTab());
				}
				try {
					boolean isFile =  ctxt.getDrqInfo().isFile();
					//组织交易报文
					if(!isFile){
						TransLog.getInstance().info("组织交易报文:" + tmp);
						buildWebServiceFormat((Message) pObject, tmp, nameSpace, nameSpaceNS, soapBinding, isHavePrefix, null);
					}
					// rtnObj is still null because invoke threw; the caller gets the error
					// response through pObject's body.
					return rtnObj;
				} catch (BaseException e2) {
					throw e2;
				} catch (Exception e2) {
					throw new BaseException("16004", e2,
							new Object[] { ctxt.getDtaName(), "build" });
				} finally {
					ctxt.setEnable(false);
				}
			} else {
				// Outbound calls have no error response to build, so the failure is rethrown.
				if (e instanceof BaseException)
					throw (BaseException) e;
				else
					throw new BaseException("16004", e,
							new Object[] { ctxt.getDtaName(), "build" });
			}
		}
		
		//响应给客户端的处理(成功响应格式)
		if (param.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
			String tmp = null;
			// A nonzero error number left on the request info switches to the error format even
			// though invoke returned normally.
			if(ctxt.getDrqInfo().getDrqErrNo() != 0){
				//外层拦截器捕获的异常应生成为异常响应报文
				if (StringTool.isNullOrEmpty(param.getErrFmt())) {
					tmp = tFmtId[1];
					super.checkSvcDataTrans(dta.getInServiceMap(), ctxt
							.getSvcName(), 1);
				} else {
					tmp = param.getErrFmt();
					ctxt.setEnable(param.isErrEnable());
					ctxt.setElemList(param.getErrElemItemTab());
				}
			}else{
				tmp = tFmtId[1];
				super.checkSvcDataTrans(dta.getInServiceMap(), ctxt.getSvcName(), 1);
			}
			
			try {
				boolean isFile =  ctxt.getDrqInfo().isFile();
				//文件处理
				//组织交易报文
				if(!isFile){
					TransLog.getInstance().info("组织交易报文:" + tmp);
					buildWebServiceFormat((Message) pObject, tmp, nameSpace, nameSpaceNS, soapBinding, isHavePrefix, null);
				}
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("16004", e,
						new Object[] { ctxt.getDtaName(), "build" });
			} finally {
				ctxt.setEnable(false);
			}
		} //动态交易响应处理
		else if (param.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			// The reply is parsed with the service's output element, using mode 4 of the outbound
			// data check and the service's parse begin and end events.
			try {
				//动态交易处理
				Service svc = (Service) PoolOperate.getResData(ctxt
						.getDrqInfo().getdDtaName(), PoolOperate.SERVICE, ctxt
						.getSvcName());
				String oFmt = svc.getoElem();
				String evt = svc.getEvtIfmtBegin();
				if (!StringTool.isNullOrEmpty(evt)) {
					Expr.calc(evt, ctxt.getTpId(), 0);
					TransLog.getInstance().info("解析交易报文前事件,表达式[" + evt + "]");
				}
				//文件处理
				boolean isFile =  ctxt.getDrqInfo().isFile();
				//解析报文
				if(!isFile){
					super.checkPointOutSvcDataTrans(dta.getOutServiceMap(),ctxt.getSvcName(), 4);
					parseWebServiceFormat((Message)pObject, oFmt, nameSpace, nameSpaceNS, soapBinding, isHavePrefix);
				}
				evt = svc.getEvtIfmtEnd();
				if (!StringTool.isNullOrEmpty(evt)) {
					Expr.calc(evt, ctxt.getTpId(), 0);
					TransLog.getInstance().info("解析交易报文后事件,表达式[" + evt + "]");
				}
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("16008", e,
						new Object[] { ctxt.getDtaName(), "parse" });
			} finally {
				ctxt.setEnable(false);
			}
		}
		// On success, rtnObj is whatever the rest of the stack returned.
		TransLog.getInstance().info("WebService交易对象处理栈结束");
		return rtnObj;
	}

	/**
	 * 完成对Soap报文的入池操作,
	 * @param pMsgObj 即Soap报文内容
	 * @param pFmtId 数据播放格式名
	 * @param nameSpace 命名空间
	 * @param nameSpaceNS 命名空间名前缀
	 * @throws BaseException
	 */
	public void parseWebServiceFormat(Message pMsgObj, String pFmtId,
			String nameSpace, String nameSpaceNS,String soapBinding,boolean isHavePrefix) {
		// An empty format id means there is nothing to parse, and the pool is left untouched.
		if (StringTool.isNullOrEmpty(pFmtId))
			return;
		// 将交易内容定义入池
		DtaInfo ctxt = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA,ctxt.getDtaName());
		DtaParam param = dta.getDtaParm();
		String sProFmtId = null;
		// The protocol format follows the direction: outbound connectors parse a reply (oPrtcFmt),
		// inbound connectors parse a request (iPrtcFmt).
		if (param.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			sProFmtId = param.getoPrtcFmt();
		}
		if (param.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
			sProFmtId = param.getiPrtcFmt();
		}
		FieldSDO sdoHead = null;
		DataElement iDataElement = (DataElement) PoolOperate.getResData(
				PoolOperate.DATAELEM, pFmtId);
		//入池定义名交易元素SDO
		CompSDO DataSdo = EPOper.getCompSDO(ctxt.getTpId(), iDataElement
				.getName());
		// The composite SDO for the format element is stored back at index 0, so lookups of
		// "name[0]" resolve to the object filled below.
		EPOper.put(ctxt.getTpId(), iDataElement.getName()+"[0]", DataSdo);
		// When a protocol format exists, its abstract field is pointed at DataSdo. A non-null
		// sdoHead then means an outer protocol layer already supplied SOAP elements, so no byte
		// parsing happens.
		if (sProFmtId != null && !"".equals(sProFmtId)) {
			DataElement rootDataElement = (DataElement) PoolOperate
					.getResData(PoolOperate.DATAELEM, sProFmtId);
			sdoHead = findAbstractFieldSDO(rootDataElement);
			if (sdoHead != null) {
				//获取需要处理的目标元素SDO
				sdoHead.set(DataSdo);
			}
		}

		SOAPMessage fMsgSoap;
		SOAPElement fMsgSoapBody = null;
		SOAPElement fMsgSoapHead = null;
		// Body and head are used only when they are SOAPElement instances; otherwise they stay
		// null and that part is not mapped.
		if (sdoHead != null) {
			if (pMsgObj.getBody() != null && pMsgObj.getBody() instanceof SOAPElement)
				fMsgSoapBody = (SOAPElement) pMsgObj.getBody();
			if (pMsgObj.getHead() != null && pMsgObj.gethead() instanceof SOAPElement)
				fMsgSoapHead = (SOAPElement) pMsgObj.getHead();
		} else {
			// 根据soap规范读取soap message的内容，并转换为相应的soap形式的object即可，
			MessageFactory fMessageFactory = null;
			// The body must be raw bytes here; they are parsed as a SOAP message with empty MIME
			// headers.
			try {
				//将从服务器上接收到的内容，转化为SOAPMessage类型
				fMessageFactory = MessageFactory.newInstance();
				fMsgSoap = fMessageFactory.createMessage(new MimeHeaders(),
						new ByteArrayInputStream((byte[]) pMsgObj.getBody()));
				SOAPPart fSoapPart = fMsgSoap.getSOAPPart();
				//取SOAP头部
				SOAPEnvelope fSoapEnvelope = fSoapPart.getEnvelope();
				SOAPHeader fSoapHead = fSoapEnvelope.getHeader();
				//元素需要加扎命名空间
				if(soapBinding.equals("R"))
				{
					Iterator it = fSoapHead.getChildElements();
					while (it.hasNext()) {
						Object obj = it.next();
						if (obj instanceof SOAPElement) {
							SOAPElement ele = (SOAPElement) obj;
							fMsgSoapHead = ele;
							break;
						}
					}
				}
				else//document使用时
				{
					fMsgSoapHead=fSoapHead;
				}
				SOAPBody fSoapBody = fSoapEnvelope.getBody();
			    // With binding "R", the first body element is the parse root, and its local name
			    // is stored as __GDTA_SVCNAME[0]; buildWebServiceFormat reads that name back when
			    // it has no protocol format to name the root.
			    if(soapBinding.equals("R"))//元素需要加扎命名空间
				{
					Iterator it = fSoapBody.getChildElements();
					while (it.hasNext()) {
						Object obj = it.next();
						if (obj instanceof SOAPElement) {
							SOAPElement ele = (SOAPElement) obj;
							fMsgSoapBody = ele;
							EPOper.put(ctxt.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]",ele.getElementName().getLocalName());
							break;
						}
					}
				}
			    else{//document使用时
			    	fMsgSoapBody=fSoapBody;
			    }
			} catch (IOException e) {
				throw new BaseException("16008", e,
						new Object[] { ctxt.getDtaName(), ctxt.getSvcName() });
			} catch (SOAPException e) {
				throw new BaseException("16008", e,
						new Object[] { ctxt.getDtaName(), ctxt.getSvcName() });
			}
		}
		//向数据池中设定Soap报文头信息
		String headElemId = (String)EPOper.get(ctxt.getTpId(), "__GDTA_FORMAT[0].__SOAP_HEAD");
		if (fMsgSoapHead != null && !StringTool.isNullOrEmpty(headElemId)) {
			DataElement headElem = (DataElement) PoolOperate.getResData(
					PoolOperate.DATAELEM, headElemId);
			CompSDO sdoHeadElem = EPOper.getCompSDO(ctxt.getTpId(), headElem
					.getName());
			boolean isEnable = ctxt.isEnable();
			ctxt.setEnable(false);
			super.parseWebServiceFormat(pMsgObj, sdoHeadElem, headElem, fMsgSoapHead,nameSpace, nameSpaceNS);
			ctxt.setEnable(isEnable);
		}
		// A message with no usable body still keeps any header values already mapped.
		if(fMsgSoapBody == null) return;
		super.parseWebServiceFormat(pMsgObj, DataSdo, iDataElement,fMsgSoapBody, nameSpace, nameSpaceNS);
	}

	/**
	 * 进行soap报文的组织
	 * @param outMsg 
	 *        输出报文
	 * @param pFmtId
	 *        数据播放格式Id
	 * @param nameSpace
	 *        命名空间
	 * @param nameSpaceNS
	 *        命名空间前缀
	 * @throws BaseException
	 */
	public void buildWebServiceFormat(Message outMsg, String pFmtId, String nameSpace,
			String nameSpaceNS,String soapBinding,boolean isHavePrefix,ConcurrentHashMap<String, SimpleDataElement> pItemTab) {
		DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA,DtaInfo.getInstance().getDtaName());
		DtaParam param = dta.getDtaParm();
		// 打包成 SOAPMessage 对象的形式
		try {
			// The empty SOAP message becomes outMsg's body at once. It stays a SOAPMessage when a
			// protocol format is configured or when the method returns early below; otherwise the
			// final bytes replace it.
			MessageFactory createMessage = MessageFactory.newInstance();
			SOAPMessage message = createMessage.createMessage();
			outMsg.setBody(message);
			SOAPPart mSoapPart = message.getSOAPPart();
			SOAPEnvelope sEnvelope = mSoapPart.getEnvelope();
			SOAPHeader soapHeader = sEnvelope.getHeader(); 
			DtaInfo ctxt = DtaInfo.getInstance();
			String sdoId = ctxt.getTpId();
			//设置Soap报文的头信息
			String headElemId = (String)EPOper.get(sdoId, "__GDTA_FORMAT[0].__SOAP_HEAD");
			// With binding "R", header fields go under a child named after the header element id,
			// in nameSpace with prefix nameSpaceNS. Otherwise they go straight under the SOAP
			// Header, and docHeaderPrefix tells buildSoapHeader to prefix them.
			if (!StringTool.isNullOrEmpty(headElemId)) {
				DataElement headElem = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, headElemId);
				CompSDO sdoHeadElem = EPOper.getCompSDO(sdoId, headElem.getName());
				SOAPElement  soapHeaderElement=null;
				boolean docHeaderPrefix=false;
				if(soapBinding.equals("R"))//元素需要加扎命名空间
					soapHeaderElement=soapHeader.addChildElement(headElemId,nameSpaceNS,nameSpace);
				else{//document使用时
					docHeaderPrefix=true;//同一个文件的Header和body都要加前缀
					soapHeaderElement=soapHeader;
				}

				// The namespace is declared on the header container in both bindings, and the
				// enable flag is switched off while the header is built, as in parsing.
				soapHeaderElement.addNamespaceDeclaration(nameSpaceNS, nameSpace);
				boolean isEnable = ctxt.isEnable();
				ctxt.setEnable(false);
			    //组织bean
				this.buildSoapHeader(headElem, sdoHeadElem, soapHeaderElement, nameSpace, nameSpaceNS,docHeaderPrefix,isHavePrefix);
				ctxt.setEnable(isEnable);
			}
			
			
			//soap body
			SOAPBody soapBody = sEnvelope.getBody();
			SOAPElement  soapBodyElement=null;
			DataElement iData =null;
			// An empty format id or an unknown data element returns here, after the header,
			// without serializing.
			if(StringTool.isNullOrEmpty(pFmtId))return;
			DataElement iDataElement = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, pFmtId);
			if (iDataElement == null)
				return;
			// Each pool instance of the format element becomes its own root under Body, so two
			// instances give two roots. An absent or empty list gets one blank SDO, so the body
			// always has one root.
			DataPool dp = DataPoolManager.getEpById(DtaInfo.getInstance().getTpId());
			ConcurrentHashMap<String, ArrayList<CompSDO>> poolMap = dp.getElementTable();
			List<CompSDO> lsSDO = poolMap.get(iDataElement.getName());
			if (lsSDO == null)
				lsSDO = new ArrayList<CompSDO>();
           if(lsSDO.size() == 0)
        	   lsSDO.add(SDO.getCompSDO(iDataElement.getName()));
			if (null != lsSDO) {
				for (CompSDO iDataSDO : lsSDO) {
					soapBodyElement = null;
					//取soap报文的根标签名，若有配置，先取数据结构配置的根标签名，若无配置，再数据元素名
					if(param.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT){
					    if(param.getoPrtcFmt() != null && !"".equals(param.getoPrtcFmt())){
					    	iData=(DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, param.getoPrtcFmt());
					    	String rootName = findAbstractDataElement(iData);
							// 获取别名
							String aliaName = "";
							// The alias lookup scans each simple element's items for one named
							// like the root. The first non-empty tag name found becomes the
							// element name; without one the root name is used.
							if (param.isOutEnable()) {
								for (Iterator iterator = param.getOutElemItemTab().keySet().iterator(); iterator.hasNext();) {
									String sEleName = (String) iterator.next();
									SimpleDataElement simElem = param.getOutElemItemTab().get(sEleName);
									Map<String, SimpleDataElemItem> sitemList = simElem.getItemList();
									Iterator iter = sitemList.keySet().iterator();
									while (iter.hasNext()) {
										String simItemName = (String) iter.next();
										if (rootName.equals(simItemName)) {
											aliaName = sitemList.get(simItemName).getTagName();
											break;
										}
									}
									if (!StringTool.isNullOrEmpty(aliaName)) {
										break;
									}
								}
							}
							if (!StringTool.isNullOrEmpty(aliaName)) {
								soapBodyElement = soapBody.addBodyElement(sEnvelope.createName(aliaName));
							}else{
								soapBodyElement=soapBody.addBodyElement(sEnvelope.createName(rootName));
							}
					    }
					}else if(param.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT){
						if(param.getiPrtcFmt() != null && !"".equals(param.getiPrtcFmt())){
							iData=(DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, param.getiPrtcFmt());
							String rootName = findAbstractDataElement(iData);
							// 获取别名
							String aliaName = "";
							if (param.isOutEnable()) {
								for (Iterator iterator = param.getInElemItemTab().keySet().iterator(); iterator.hasNext();) {
									String sEleName = (String) iterator.next();
									SimpleDataElement simElem = param.getInElemItemTab().get(sEleName);
									Map<String, SimpleDataElemItem> sitemList = simElem.getItemList();
									Iterator iter = sitemList.keySet().iterator();
									while (iter.hasNext()) {
										String simItemName = (String) iter.next();
										if (rootName.equals(simItemName)) {
											aliaName = sitemList.get(simItemName).getTagName();
											break;
										}
									}
									if (!StringTool.isNullOrEmpty(aliaName)) {
										break;
									}
								}
							}
							if (!StringTool.isNullOrEmpty(aliaName)) {
								soapBodyElement = soapBody.addBodyElement(sEnvelope.createName(aliaName));
							}else{
								soapBodyElement=soapBody.addBodyElement(sEnvelope.createName(rootName));
							}
						}
					}
					// Without a protocol format the service name stored in the pool is required,
					// and error 11008 is thrown when it is empty, whatever the binding. Binding
					// "R" then names the root after the service, prefixed only when isHavePrefix
					// is set.
					if(soapBodyElement==null) {//未配置协议报文格式
						String servicId = (String)EPOper.get(DtaInfo.getInstance().getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]");
						if(StringTool.isNullOrEmpty(servicId)) {
							throw new BaseException("11008",new Object[]{"__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"});
						}
					    if(soapBinding.equals("R")){//元素需要加扎命名空间
						   if(isHavePrefix)
							soapBodyElement=soapBody.addChildElement(servicId,nameSpaceNS,nameSpace);
						    else
							soapBodyElement=soapBody.addChildElement(servicId);
					    }	
					} 	 
					// In document binding, fields are written directly into the SOAP Body.
					if(soapBodyElement==null){//表示服务采用Document模式
						soapBodyElement=soapBody;
					}
					// The xsi and configured namespaces are declared on each root before
					// bulidSubNode fills it from that root's SDO.
					soapBodyElement.addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
					soapBodyElement.addNamespaceDeclaration(nameSpaceNS, nameSpace);
					//实际的Soap Bean组织
					bulidSubNode(iDataElement, iDataSDO, soapBodyElement,outMsg,null, nameSpace, nameSpaceNS,
							     soapBinding,isHavePrefix,pItemTab);
				}
			}
			// The message is serialized to bytes only when no outbound protocol format is
			// configured; otherwise the SOAPMessage object is left for the protocol layer.
			if(StringTool.isNullOrEmpty(param.getoPrtcFmt())){
				//字节输出流
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				//将SOAP文档以字节形式写入输出流
				message.writeTo(baos);
				outMsg.setBody(baos.toByteArray());
			}
		} catch (Exception e) {
			// Every exception, a BaseException included, is rewrapped as 16008 with the connector
			// and service names.
			throw new BaseException("16008", e, new Object[] { DtaInfo.getInstance().getDtaName(),DtaInfo.getInstance().getSvcName() });
		}
	}
}
