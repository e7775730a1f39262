/*
 * Converts a transaction between SOAP messages and the entity pool, choosing the direction from
 * the DTA's connection type. For an in-point it parses the incoming request with iPrtcFmt, passes
 * control down the handler stack, then builds the reply with oPrtcFmt. For an out-point it builds
 * the outgoing request with iPrtcFmt, invokes the stack, then parses the reply with oPrtcFmt. Each
 * parse or build is wrapped by the configured begin/end event expressions and sets the enable flag
 * and element list on the shared DtaInfo first; finally blocks later reset that flag. Parsing
 * turns the body bytes into a SAAJ message and passes its root element to the superclass. Building
 * rebuilds the SOAP body through bulidSubNode and stores the serialized bytes back as the message
 * body.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.HttpHeaderOper;
import com.seltaza.starring.datapool.SDO;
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
import com.seltaza.starring.struct.dataelem.DataElement;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletResponse;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

/**
 * 资源处理栈,webservice协议解析/组织栈
 *
 */
public class WebServiceProtocolFormatHandler extends BaseFormatHandler implements IHandler  {

	/**
	 * Returns whatever the next stack element returns, or null when an in-point swallows a
	 * downstream failure after building its error reply.
	 */
	@Override
	public Object handle(Object obj, StackInvocation stackInvocation) {
		TransLog.getInstance().info("WebService协议对象处理栈开始");
		Object retObj = null;
		DtaInfo dtaInfo = DtaInfo.getInstance();
		// Reads the DTA resource named by the current DtaInfo; namespace, binding style and prefix
		// defaults all come from its parameters.
		DtaParam dtaParm = ((DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName())).getDtaParm();
		String nameSpace = dtaParm.getNameSpace();
		String nameSpaceNS = dtaParm.getNameSpaceNS();
		String soapBinding = dtaParm.getSoapBinding();
		boolean isHavePrefix = dtaParm.getIsHavePrefix();
		
		// Out-point only: a non-empty service namespace or prefix name replaces the DTA value.
		// Binding style and prefix flag are replaced only when the service publishes WSDL, and
		// then even if the service's values are empty.
		if(dtaParm.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT){
			Service svc = (Service) PoolOperate.getResData(dtaInfo.getDtaName(),PoolOperate.SERVICE,dtaInfo.getSvcName());
			if (!StringTool.isNullOrEmpty(svc.getNameSpace())) {
				nameSpace = svc.getNameSpace();
			}
			if (!StringTool.isNullOrEmpty(svc.getNameSpaceNS())) {
				nameSpaceNS = svc.getNameSpaceNS();
			}
			//在发布WSDL情况下可以进行重载
			if(svc.isWsdl()){
				soapBinding = svc.getSoapBinding();
				isHavePrefix = svc.isHavePrefix();
			}
		}
		if(dtaParm.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT){
			// Marks a parse failure so the finally block can build an error reply before the
			// exception leaves the method.
			boolean flag = false;
			try{
				if(!StringTool.isNullOrEmpty(dtaParm.getEvtIfmtBegin())){
					Expr.calc(dtaParm.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("解析协议报文前事件，表达式["+dtaParm.getEvtIfmtBegin()+"]");
				}
				
				// The enable flag and input element table go on the shared DtaInfo before parsing;
				// the finally block clears the flag whichever way the parse ends.
				if(!StringTool.isNullOrEmpty(dtaParm.getiPrtcFmt())){
					dtaInfo.setEnable(dtaParm.isInEnable());
					dtaInfo.setElemList(dtaParm.getInElemItemTab());
					parseWebServiceFormat((Message) obj, dtaParm.getiPrtcFmt(),nameSpace,nameSpaceNS,soapBinding,isHavePrefix);
				}
				
				if(!StringTool.isNullOrEmpty(dtaParm.getEvtIfmtEnd())){
					Expr.calc(dtaParm.getEvtIfmtEnd(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("解析协议报文后事件，表达式["+dtaParm.getEvtIfmtEnd()+"]");
				}
				
			}catch(BaseException be){
				// Error number 2 is recorded on the request info before the exception is rethrown.
				dtaInfo.getDrqInfo().setDrqErrNo(2);
				flag = true;
				throw be;
			}catch(Exception e){
				dtaInfo.getDrqInfo().setDrqErrNo(2);
				flag = true;
				// Any non-BaseException is wrapped as code 16004 with the DTA name and the stage
				// "parse".
				throw new BaseException("16004",e, new Object[]{dtaInfo.getDtaName(),"parse"});
			}finally{
				//解析出错时组织返回报文
				if(flag){
					// If building the error reply throws, Java's finally semantics make that
					// exception replace the original parse exception.
					try {
						if(!StringTool.isNullOrEmpty(dtaParm.getEvtOprtcfmtBegin())){
							Expr.calc(dtaParm.getEvtOprtcfmtBegin(),dtaInfo.getTpId(), 0);
							TransLog.getInstance().info("组织协议报文前事件，表达式["+dtaParm.getEvtOprtcfmtBegin()+"]");
						}
						if(!StringTool.isNullOrEmpty(dtaParm.getoPrtcFmt())){
							TransLog.getInstance().info("组织协议报文:" + dtaParm.getoPrtcFmt());
							dtaInfo.setEnable(dtaParm.isOutEnable());
							dtaInfo.setElemList(dtaParm.getOutElemItemTab());
							buildWebServiceFormat((Message) obj, dtaParm.getoPrtcFmt(),nameSpace,nameSpaceNS,soapBinding,
									isHavePrefix,null);
						}
						if(!StringTool.isNullOrEmpty(dtaParm.getEvtOprtcfmtEnd())){
							Expr.calc(dtaParm.getEvtOprtcfmtEnd(),dtaInfo.getTpId(), 0);
							TransLog.getInstance().info("组织协议报文后事件，表达式["+dtaParm.getEvtOprtcfmtEnd()+"]");
						}
					} catch(BaseException be2){
						throw be2;
					}catch (Exception e) {
						throw new BaseException("16004",e, new Object[]{dtaInfo.getDtaName(),"build"});
					}finally{
						dtaInfo.setEnable(false);
					}
				}else{
					dtaInfo.setEnable(false);
				}
			}
		}else if(dtaParm.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT){
			// Out-point request build: the internal structure is serialized into the request SOAP
			// message before the next stack element sends it.
			try{
				if(!StringTool.isNullOrEmpty(dtaParm.getEvtOprtcfmtBegin())){
					Expr.calc(dtaParm.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文前事件，表达式["+dtaParm.getEvtOprtcfmtBegin()+"]");
				}
				if(!StringTool.isNullOrEmpty(dtaParm.getiPrtcFmt())){
					TransLog.getInstance().info("组织协议报文:" + dtaParm.getiPrtcFmt());
					dtaInfo.setEnable(dtaParm.isInEnable());
					dtaInfo.setElemList(dtaParm.getInElemItemTab());
					buildWebServiceFormat((Message) obj, dtaParm.getiPrtcFmt(),nameSpace,nameSpaceNS,soapBinding,isHavePrefix,null);
					//自动加上一个内部的GSEND节点，供下个栈中sock协议解析/组织对象处理栈等协议对象栈使用
					byte[] b = (byte[])((Message) obj).getBody();
					// The bytes and their length go into the pool under __GDTA_FORMAT[0], where
					// later protocol handlers in the stack read the formatted data.
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", b);
					//与组织后__ITEMDATA_LENGTH一起加入entitypool
					EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", b.length);
				}
				if(!StringTool.isNullOrEmpty(dtaParm.getEvtOprtcfmtEnd())){
					Expr.calc(dtaParm.getEvtOprtcfmtEnd(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文前事件，表达式["+dtaParm.getEvtOprtcfmtEnd()+"]");
				}
			} catch(BaseException be1){
				throw be1;
			}catch (Exception e3) {
				throw new BaseException("16004",e3, new Object[]{dtaInfo.getDtaName(),"build"});
			}finally{
				// Clears the enable flag even when the build fails, so later stages do not see the
				// output element state.
				dtaInfo.setEnable(false);
			}
		}
		
		try{
			// Hands the message to the rest of the stack; the reply, if any, is left in the same
			// Message object.
			retObj = stackInvocation.invoke(obj);
		}catch(Exception e){
			// Every downstream failure is written to the exception output and the error log; only
			// non-BaseException failures also reach the transaction log.
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000",e,e.getMessage());
			if(!(e instanceof BaseException)){
				TransLog.getInstance().error(e.getMessage());
			}
			// In-point: the failure is turned into a SOAP reply instead of being propagated. The
			// reply is built only when oPrtcFmt is set and no service-level error format is
			// configured; either way the method then returns null.
			if(dtaParm.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT){
				try{
					if(!StringTool.isNullOrEmpty(dtaParm.getEvtOprtcfmtBegin())){
						Expr.calc(dtaParm.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
						TransLog.getInstance().info("组织协议报文前事件，表达式["+dtaParm.getEvtOprtcfmtBegin()+"]");
					}
					//组织错误协议报文,如果配置了服务级错误报文，以服务级错误报文为准，也就是在资源处理栈出错时不在此处组织协议错误报文
					if(!StringTool.isNullOrEmpty(dtaParm.getoPrtcFmt()) && StringTool.isNullOrEmpty(dtaParm.getErrFmt())){
						TransLog.getInstance().info("组织协议报文:" + dtaParm.getoPrtcFmt());
						dtaInfo.setEnable(dtaParm.isOutEnable());
						dtaInfo.setElemList(dtaParm.getOutElemItemTab());
						buildWebServiceFormat((Message) obj, dtaParm.getoPrtcFmt(),nameSpace,nameSpaceNS,soapBinding,
								isHavePrefix,null);
					}
					if(!StringTool.isNullOrEmpty(dtaParm.getEvtOprtcfmtEnd())){
						Expr.calc(dtaParm.getEvtOprtcfmtEnd(),dtaInfo.getTpId(), 0);
						TransLog.getInstance().info("组织协议报文前事件，表达式["+dtaParm.getEvtOprtcfmtEnd()+"]");
					}
				}catch(BaseException be2){
					throw be2;
				}catch (Exception e2) {
					throw new BaseException("16004",e2, new Object[]{dtaInfo.getDtaName(),"build"});
				}finally{
					dtaInfo.setEnable(false);
				}
				return retObj;
			}else{
				// Out-point: the failure propagates, wrapped as 16004 with stage "build" unless it
				// is already a BaseException.
				if(e instanceof BaseException){
					throw (BaseException)e;
				}else{
					throw new BaseException("16004",e, new Object[]{dtaInfo.getDtaName(),"build"});
				}
			}
		}
		
		// Normal in-point path: builds the reply from the output structure once the stack has
		// returned.
		if(dtaParm.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT){
			try{
				if(!StringTool.isNullOrEmpty(dtaParm.getEvtOprtcfmtBegin())){
					Expr.calc(dtaParm.getEvtOprtcfmtBegin(), dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文前事件，表达式["+dtaParm.getEvtOprtcfmtBegin()+"]");
				}
				
				if(!StringTool.isNullOrEmpty(dtaParm.getoPrtcFmt())){
					TransLog.getInstance().info("组织协议报文:" + dtaParm.getoPrtcFmt());
					dtaInfo.setEnable(dtaParm.isOutEnable());
					dtaInfo.setElemList(dtaParm.getOutElemItemTab());
					buildWebServiceFormat((Message) obj, dtaParm.getoPrtcFmt(),nameSpace,nameSpaceNS,soapBinding,
							isHavePrefix,null);
				}		
				if(!StringTool.isNullOrEmpty(dtaParm.getEvtOprtcfmtEnd())){
					Expr.calc(dtaParm.getEvtOprtcfmtEnd(),dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织协议报文前事件，表达式["+dtaParm.getEvtOprtcfmtEnd()+"]");
				}
			}catch(BaseException be2){
				throw be2;
			}catch (Exception e2) {
				throw new BaseException("16004",e2, new Object[]{dtaInfo.getDtaName(),"build"});
			}finally{
				dtaInfo.setEnable(false);
			}
		}else if(dtaParm.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT){
			// The begin and end events for the out-point reply parse run outside the try block, so
			// their exceptions propagate without 16004 wrapping.
			if(!StringTool.isNullOrEmpty(dtaParm.getEvtIfmtBegin())){
				Expr.calc(dtaParm.getEvtIfmtBegin(), dtaInfo.getTpId(), 0);
				TransLog.getInstance().info("解析协议报文前事件,表达式["+dtaParm.getEvtIfmtBegin()+"]");
			}
			if(!StringTool.isNullOrEmpty(dtaParm.getoPrtcFmt())){
				try{
					dtaInfo.setEnable(dtaParm.isOutEnable());
					dtaInfo.setElemList(dtaParm.getOutElemItemTab());
					// Parses the reply that the lower handlers left in the message body, using the
					// output element table.
					parseWebServiceFormat((Message) obj, dtaParm.getoPrtcFmt(),nameSpace,nameSpaceNS,soapBinding,isHavePrefix);
				}catch(BaseException be){
					throw be;
				}catch(Exception e){
					throw new BaseException("16004",e, new Object[]{dtaInfo.getDtaName(),"parse"});
				}finally{
					dtaInfo.setEnable(false);
				}
			}
			if(!StringTool.isNullOrEmpty(dtaParm.getEvtIfmtEnd())){
				Expr.calc(dtaParm.getEvtIfmtEnd(), dtaInfo.getTpId(), 0);
				TransLog.getInstance().info("解析协议报文后事件,表达式["+dtaParm.getEvtIfmtEnd()+"]");
			}
		}
		TransLog.getInstance().info("WebService协议对象处理栈结束");
		return retObj;
	}
	/**
	 * 解析webservice报文 该方法只用于产品/WSDL发布端,对外提供服务时端口对应的协议报文格式只能有一个
	 *  ,如果是多个怎么处理？
	 * @param message
	 * @param rootElementName 解析结构
	 * @throws SOAPException
	 * @throws IOException
	 */
	private void parseWebServiceFormat(Message message,String rootElementName,String nameSpace,
			String nameSpaceNS,String soapBinding,boolean isHavePrefix) throws SOAPException, IOException {
		// An empty structure name makes parsing a no-op.
		if (StringTool.isNullOrEmpty(rootElementName)) {
			return;
		}  
		DtaInfo dtaInfo = DtaInfo.getInstance();
		SOAPElement rootElement=null;
		try {
			// The trace decodes the body bytes with the platform default charset; the SOAP parse
			// below works on the raw bytes.
			TrcLog.log(getClass().getSimpleName() + ".log", "解析协议报文----" + new String((byte[])(message).getBody()));
			MessageFactory messagefactory = MessageFactory.newInstance();
			// Builds the SOAP message with empty MIME headers straight from the body, which must
			// be a byte array at this point.
			SOAPMessage soapMessage = messagefactory.createMessage(new MimeHeaders(),
					new ByteArrayInputStream((byte[])(message).getBody()));
			SOAPPart soappart = soapMessage.getSOAPPart();
			SOAPEnvelope soapenvelope = soappart.getEnvelope();
			SOAPBody soapbody = soapenvelope.getBody(); 
			DataElement rootDataElement=(DataElement)PoolOperate.getResData(
					PoolOperate.DATAELEM, rootElementName);
			//如果服务是RPC风格需取ROOT作为结构节点,进行解析
			if(soapBinding.equals("R")){
				Iterator<Object> il = soapbody.getChildElements();
				Object o = null;
				while(il.hasNext()){
					o = il.next();
					if(o instanceof SOAPElement){
						rootElement=(SOAPElement)o;
						TrcLog.log("svccode.log",rootElement.getElementName().getLocalName());
						EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME[0]", rootElement.getElementName().getLocalName());
						break;
					}
				}				
			}else{
				// Document binding: the body itself is the root of the structure.
				rootElement=soapbody;
			}
			
			// A fresh composite object for the root structure is placed at index 0 in the pool
			// before the superclass fills it from the SOAP tree.
			CompSDO compsdo = SDO.getCompSDO(rootDataElement.getName());
			EPOper.put(dtaInfo.getTpId(), rootDataElement.getName()+"["+0+"]",compsdo);
			super.parseWebServiceFormat(message, compsdo, rootDataElement, rootElement,nameSpace,nameSpaceNS);
			
		} catch (IOException e) {
			throw e;
		} catch (SOAPException e1) {
			throw e1;
		}
	}
	
	/**
	 * 1．RPC风格接口 主要涉及两个对象：DTA与DataElement
	 * (1)在DataElement中保存webservice报文结构：节点构成，节点命名空间，节点名（SVCNAME,RESPONSE)
	 * 取出OutDataElements保存在EntityPool中
	 * (2)在DTA中保存webservice的节点属性：节点命名空间，节点名，所属的内部结构。
	 * 取出OutItems保存在InItems中供字段处理栈组织时参与判断
	 * 2．DOC风格接口 主要涉及三个对象：DataElement,RESOURCE_DATA,SEBSERVICE
	 */
	protected void buildWebServiceFormat(Message message,String structName,String nameSpace,
			String nameSpaceNS,String soapBinding,boolean isHavePrefix,ConcurrentHashMap<String,SimpleDataElement> outItems) 
			throws SOAPException,IOException {
		
		// An empty structure name makes building a no-op and leaves the body untouched.
		if (StringTool.isNullOrEmpty(structName)) {
			return;
		}
		DTA dtaobj = (DTA)PoolOperate .getResData(PoolOperate.DTA,DtaInfo.getInstance().getDtaName());
		DtaParam dtapm = dtaobj.getDtaParm();
      
		DataElement output = (DataElement) PoolOperate.getResData(PoolOperate.DATAELEM, structName);	
        SOAPMessage soapMessage = null;
        // Reuses a SOAPMessage already held in the body; otherwise a new empty message is created.
        if( message.getBody() instanceof  SOAPMessage){
           soapMessage = (SOAPMessage) (message).getBody();
        }
        if(soapMessage == null){
           soapMessage = MessageFactory.newInstance().createMessage();
        }
       
        //add new http header
        HttpHeaderOper headerop=new HttpHeaderOper();
        HashMap<String,String> headers = new HashMap<String,String>();
        HttpServletResponse resp = (message).getResponse();
        if( null != resp ){
            // The servlet response, when present, gets the same text/xml content type and charset
            // that is set on the SOAP MIME headers.
            resp.setContentType("text/xml;charset=" + message.getCharset());
        }
        MimeHeaders hd = soapMessage.getMimeHeaders();
        headers.put("Content-Type", "text/xml;charset=" + message.getCharset());        
        // Every header returned by HttpHeaderOper, which starts from the Content-Type entry, is
        // copied into the SOAP message's MIME headers.
        Map<String,String> hdatas = headerop.addHttpHeader(headers);
        Set<String> set = hdatas.keySet();
        for (String key : set) {
        	String value = hdatas.get(key);
			hd.setHeader(key, value);
		}
        
        SOAPPart soappart = soapMessage.getSOAPPart();
		SOAPEnvelope soapenvelope = soappart.getEnvelope();
		SOAPBody soapbody = soapenvelope.getBody();

		// 清除soapbody原有的子节点
		Iterator<SOAPElement> il = soapbody.getChildElements();
		List<SOAPElement> els = new ArrayList<SOAPElement>();
		while (il.hasNext()) {
			SOAPElement el = il.next();
			els.add(el);
			soapbody.removeChild(el);
		}
		SOAPElement setelement = null;
		//不管WSDL发布与否，svcname都不能为空
		String svcName = (String) EPOper.get(DtaInfo.getInstance().getTpId(), 
				"__GDTA_FORMAT[0].__GDTA_SVCNAME[0]");
		// The service name must already be in the pool; for an in-point with RPC binding the parse
		// step stores it, otherwise error 11008 is thrown.
		if(StringTool.isNullOrEmpty(svcName)){
			throw new BaseException("11008",new Object[]{"__GDTA_FORMAT[0].__GDTA_SVCNAME[0]"});
		}
		if(soapBinding.equals("R")){
			//加入soapbody的命名空间
			soapbody.addNamespaceDeclaration("xsi","http://www.w3.org/2001/XMLSchema-instance");
			soapbody.addNamespaceDeclaration(nameSpaceNS,nameSpace);//TODO prefix 使用serviceName
			
			// The in-point reply root is svcName plus "Response", and the out-point request root
			// is svcName itself. With isHavePrefix the root is qualified by nameSpaceNS; for
			// example svcName "getBalance" with prefix "ns" becomes ns:getBalanceResponse.
			if(dtapm.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT){//创建以 service+response 为名称的root节点			
				if(isHavePrefix){
					setelement = soapbody.addChildElement(svcName+"Response", nameSpaceNS);
				}else{
					setelement = soapbody.addChildElement(svcName+"Response");
				}
			}else{//创建以 service 为名称的节点
				if(isHavePrefix){
					setelement = soapbody.addChildElement(svcName, nameSpaceNS);
				}else{
					setelement = soapbody.addChildElement(svcName);
				}
			}
			//加到创建的根结构
			setelement.addNamespaceDeclaration("xsi","http://www.w3.org/2001/XMLSchema-instance");
			setelement.addNamespaceDeclaration(nameSpaceNS,nameSpace);//TODO set prefix，使用serviceName 
		}else{//Document风格接口可以没有根结构名称，直接加到body体里;	
			// Document binding has no wrapper element, so fields are added directly under the body
			// with the same namespace declarations.
			setelement = soapbody;
			setelement.addNamespaceDeclaration("xsi","http://www.w3.org/2001/XMLSchema-instance");
			setelement.addNamespaceDeclaration(nameSpaceNS,nameSpace);//TODO set prefix，使用serviceName 
		}
		
		// Uses the composite object already in the pool under the structure name; if none exists,
		// an empty one is created so the build still runs.
		CompSDO compsdo = (CompSDO) EPOper.get(
				DtaInfo.getInstance().getTpId(), output.getName());
		if (compsdo == null) {
			compsdo = SDO.getCompSDO(output.getName());
        }
		// bulidSubNode fills the root from the structure definition and the pool data, passing
		// along the removed elements, namespaces, binding and prefix flag.
		bulidSubNode(output,compsdo,setelement,message,els,nameSpace,nameSpaceNS,soapBinding,isHavePrefix,outItems);
        // body内容写回报文
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The whole message, MIME headers excluded, is serialized, and the bytes replace the body.
        // This is why callers can read the body as byte[] afterwards.
        soapMessage.writeTo(os);
        message.setBody(os.toByteArray());
		return;

	}


	
	

}
