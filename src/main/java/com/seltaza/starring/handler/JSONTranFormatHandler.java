/*
 * Formats JSON transaction messages around the rest of the handler stack, branching on whether the
 * DTA is the accepting (inbound) point or the calling (outbound) point. On the accepting side it
 * first parses the request, either as a file upload received through HttpFileServer or as JSON
 * mapped into the service's input element, then invokes the next handler and builds the JSON
 * response from the output or error element. On the calling side it builds the outgoing JSON
 * before invoking and parses the reply afterwards. Error codes and serialized bytes are shared
 * with other steps through the __GDTA_FORMAT data pool entry, and DtaInfo's enable flag is reset
 * to false after each phase.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.datapool.FieldSDO;
import com.seltaza.starring.datapool.SDO;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.file.httpserver.HttpFileServer;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.pubmethod.Head;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dataelem.DataElement;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class JSONTranFormatHandler extends BaseFormatHandler implements IHandler 
{
	public Object handle(Object paramObject,StackInvocation paramStackInvocation)
	{
		TransLog.getInstance().info("json交易对象处理栈开始");
		
		Object result = null;
		
		HttpFileServer hFileServer = null;
		
		String contentType = "";
		String reqUrl = "";
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		
		
		DtaParam dtaParam = dta.getDtaParm();
		// elems[0] is used below as the inbound request element name and elems[1] as the response
		// element name.
		String[] elems = super.getDsvcElemName(dtaInfo.getDrqInfo().getDstType());
		
		//受理端
		if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT){
			try{
				//解析json格式,即仅当做纯文本+文件处理
				//1、获取请求头信息
				Message message = (Message)dtaInfo.getMessage();
				if(message!=null){
					Head head = message.gethead();
					if( head!=null ){
						contentType = head.getContentType();
						reqUrl = head.getUrl();
					}
				}
				// A file request skips JSON parsing entirely; the body and content type go to
				// HttpFileServer, which receives the file under the chosen names.
				boolean isfile = dtaInfo.reqIsFile();
				if(isfile){
					byte []body = null;
					if(message!=null){
						body = (byte[])message.getBody();
					}
					hFileServer = new HttpFileServer(body,contentType);	
					// The single slot stays null unless the URL supplies a name, so with no usable
					// URL and no __GDTA_FILENAME values recvFile gets an array holding one null.
					String []filenames = new String[1];
                    
                    //URL最后一段与服务名不同时作为文件名
                    if(!StringTool.isNullOrEmpty(reqUrl)){
                        // One trailing slash is dropped first, so "/svc/report.txt/" still yields
                        // "report.txt" as its last segment; that name is used only when it differs
                        // from a non-empty service name.
                        if(reqUrl.endsWith("/")){
                            reqUrl = reqUrl.substring(0,reqUrl.length()-1);
                        }
                        String[] urlTemp = reqUrl.split("\\/");
                        String svcName = dtaInfo.getSvcName();
                        
                        // The length check matters for URLs made only of separators: "//" trims to
                        // "/", which splits into an empty array.
                        if(urlTemp.length>=1){
                            String filename = urlTemp[urlTemp.length-1];
                            if(!StringTool.isNullOrEmpty(svcName) && !svcName.equals(filename)){
                                filenames[0] = filename;
                            }
                        }
                    }
                    
                    // Any values configured in __GDTA_FORMAT[0].__GDTA_FILENAME replace the name
                    // taken from the URL.
                    ArrayList<CompSDO> comps = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
                    
                    ArrayList<Object> obj = comps.get(0).get("__GDTA_FILENAME").get();
                    
                    if(obj.size()>0){
                        // The array is sized to all values, but empty names are skipped without
                        // advancing i, so values "a", "", "b" give the names "a", "b" and a
                        // trailing null.
                        filenames = new String[obj.size()];
                    
                        int i=0;
                        //获取元素__GDTA_FILENAME的值
                        Iterator<Object> itrator = obj.iterator();
                        
                        while(itrator.hasNext()){
	                            String name = (String)itrator.next();
	                           if(!StringTool.isNullOrEmpty(name)){
	                              filenames[i] = name;
	                              i++;
	                           }
                        }
                    }
					//设置类型和接收文件名
					hFileServer.recvFile(filenames);
				}
				else{
					//纯文本的请求处理，和xml或fml一样
					String inElementName = elems[0];
					
					// Stage 0 runs the service's data-transfer handling before parsing; stage 1 is
					// used for the same map after the next handler returns.
					super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo.getSvcName(),0);
					// Fills the request element in the data pool from the message; the body itself
					// is cleared in the finally block below.
					parseJsonFormat((Message)paramObject,inElementName);
					
					//协议
					//增加判断，空或者没有值，则不往里面写
					String protocolElement = dtaParam.getiPrtcFmt();
					// frt stays null when no inbound protocol element is configured, and then no
					// protocol value is written.
					FieldSDO frt = null;		
					if(protocolElement!=null && !"".equals(protocolElement)){		
						//获取数据元
						DataElement element = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, protocolElement);		
						//协议元素不能同交易格式元素相同
						if(protocolElement.equals(inElementName))
						{
							// A protocol element with the same name as the format element is
							// rejected with 16026, which the catch below records in
							// __GDTA_FORMAT[0].
							throw new BaseException("16026");
						}		
						frt = findAbstractFieldSDO(element);		
						//给协议赋值
						if(frt!=null)
						{
							// The parsed request compound is stored inside the protocol field, so
							// the protocol element wraps the format element.
							CompSDO comp = (CompSDO)EPOper.get(DtaInfo.getInstance().getTpId(), inElementName);
							frt.set(comp);			
						}
					}
				}			
			}catch(BaseException e)
			{
				// Parse failures set DrqErrNo to 2 and record the code and message in
				// __GDTA_FORMAT[0] before rethrowing. The later DrqErrNo check then treats the call
				// as failed.
				dtaInfo.getDrqInfo().setDrqErrNo(2);
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", e.getErrorCode());
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", e.getErrorDesc());
				throw e;
			}
			catch(Exception e)
			{
				dtaInfo.getDrqInfo().setDrqErrNo(2);
				// Non-framework errors are wrapped as 16008 with the DTA name and "parse", then
				// recorded the same way as BaseException.
				BaseException be = new BaseException("16008",e,new Object[]{dtaInfo.getDtaName(),"parse"});
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_RET", be.getErrorCode());
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ERR_MSG", be.getErrorDesc());
				throw be;
			}
			finally
			{									
				// Runs on success and failure alike: the raw request bytes are replaced by an
				// empty array so they are not passed down the stack.
				Message mp = (Message)paramObject;
				mp.setBody("".getBytes());			
				dtaInfo.setEnable(false);
			}
		}
		//组织交易报文内容
		else if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_OUTPOINT){
			try
			{			
				// The service definition is looked up under the request's destination DTA name,
				// not the current DTA.
				Service service = (Service)PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());	
				String outElementName = service.getiElem();	
				// The optional begin event is evaluated before any formatting, including for file
				// requests.
				String evtExpr=service.getEvtOfmtBegin();
				if(StringTool.isNullOrEmpty(evtExpr)==false)
				{			
					Expr.calc(evtExpr, dtaInfo.getTpId(), 0);		
					TransLog.getInstance().info("组织交易报文前事件,表达式["+evtExpr+"]");	
				}		
				boolean isFile = dtaInfo.getDrqInfo().isFile();
				if(!isFile){		
					TransLog.getInstance().info("组织交易报文:"+outElementName);
					String protocolElement = dtaParam.getiPrtcFmt();
					// With an outbound protocol element configured, the output element must hold a
					// compound before building; one is taken from the protocol field's first value
					// if its element name matches, otherwise an empty compound is created, and
					// either is stored at index 0.
					if(!StringTool.isNullOrEmpty(protocolElement)){;
						DataElement element = (DataElement)PoolOperate.getResData(PoolOperate.DATAELEM, protocolElement);
						FieldSDO frt = findAbstractFieldSDO(element);
						
						CompSDO comp = (CompSDO)EPOper.get(DtaInfo.getInstance().getTpId(), outElementName);
						//如果交易格式没有初始值，获取协议元素
						if(comp==null){
							CompSDO temp = (CompSDO)frt.get(0);
							if(temp!=null && outElementName.equals(temp.getElementName())){
								comp = temp;
							}
							//如果没有初始值则需要塞个值
							if(comp==null){
								comp = SDO.getCompSDO(outElementName);
							}
							
							EPOper.put(DtaInfo.getInstance().getTpId(), outElementName+"[0]", comp);	
						}
					}
					//添加交易前的参数获取
					super.checkPointOutSvcDataTrans(dta.getOutServiceMap(), dtaInfo.getSvcName(),3);
					
					//组织交易报文
					buildJsonFormat((Message)paramObject,outElementName,null); 
					
					//设置值
					if(StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())){
						// Only when no outbound protocol format is set, the Map left in the body
						// by buildJsonFormat is serialized with Jackson to UTF-8 bytes, which
						// replace the body and are also copied with their length into
						// __GDTA_FORMAT[0].
						Map jsonMap = (Map)((Message)paramObject).getBody();
						//使用Jackson
						ObjectMapper mapper = new ObjectMapper();
						String jsonObjectStr = mapper.writeValueAsString(jsonMap);
						byte[] tranBytes = jsonObjectStr.getBytes("utf-8");
						
						((Message)paramObject).setBody(tranBytes);
						
						EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", tranBytes);
						EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", Integer.valueOf(tranBytes.length));
					}
				}			
					
				
				// The end event runs whether or not the request is a file.
				evtExpr = service.getEvtOfmtEnd();
				if(!StringTool.isNullOrEmpty(evtExpr))
				{		
					Expr.calc(evtExpr, dtaInfo.getTpId(), 0);		
					TransLog.getInstance().info("组织交易报文后事件,表达式["+evtExpr+"]");	
				}
			}
			catch(BaseException e){
				throw e;
			}catch(Exception e){
				// Build failures on the calling side use code 16008 with "build"; the response
				// build on the accepting side uses 16004.
				throw new BaseException("16008",e,new Object[]{dtaInfo.getDtaName(),"build"});
			}finally{
				dtaInfo.setEnable(false);
			}
		}
		try{
			// Any non-BaseException from the rest of the stack is wrapped as 16008 carrying only
			// the DTA name.
			result = paramStackInvocation.invoke(paramObject);
		}catch(Exception e){
			if(e instanceof BaseException){
				throw (BaseException)e;
			}else{
				throw new BaseException("16008",e,new Object[]{dtaInfo.getDtaName()});
			}			
		}
		//服务调用结束后组织交易对象
		//受理调用
		if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_INPOINT){
			String outElementName=null;
			//成功
			if(dtaInfo.getDrqInfo().getDrqErrNo()==0){
				outElementName = elems[1];
				super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo.getSvcName(),1);
			}
			else{
				//设置错误要素
				if(StringTool.isNullOrEmpty(dtaParam.getErrFmt())){
					outElementName = elems[1];
					//组织报文前的特殊处理
					super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo.getSvcName(),1);
				}
				else{
                    // The error format's enable flag and element list are set on DtaInfo before
                    // buildJsonFormat runs and are reset by the finally block afterwards.
                    outElementName = dtaParam.getErrFmt();
					dtaInfo.setEnable(dtaParam.isErrEnable());
					dtaInfo.setElemList(dtaParam.getErrElemItemTab());
				}
			}
			try{
				boolean isFile = dtaInfo.getDrqInfo().isFile();
				if(!isFile){
					//组织交易
					TransLog.getInstance().info("组织交易报文:"+outElementName);
					buildJsonFormat((Message)paramObject,outElementName,null);
					// Same serialization as on the calling side: only without an outbound protocol
					// format.
					if(StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())){
						Map jsonMap = (Map)((Message)paramObject).getBody();
						//使用Jackson
						ObjectMapper mapper = new ObjectMapper();
						String jsonObjectStr = mapper.writeValueAsString(jsonMap);
						byte[] tranBytes = jsonObjectStr.getBytes("utf-8");
						
						((Message)paramObject).setBody(tranBytes);
						
						EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", tranBytes);
						EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", Integer.valueOf(tranBytes.length));
					}
				}
			}
			catch(BaseException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				throw new BaseException("16004",e,new Object[]{dtaInfo.getDtaName(),"build"});
			}
			finally
			{
				dtaInfo.setEnable(false);
			}
		}
		//调用数据交换外部服务
		else if(dtaParam.getConsType()==SystemParameter.DTAPARM_CONSTYPE_OUTPOINT)
		{
			try{
				//获取响应内容类型
				contentType =  dtaInfo.getRespContentType();
				
				//解析json格式	
				boolean isfile = dtaInfo.getDrqInfo().isFile();
				if(!isfile){
                    //获取服务要素
                    Service service = (Service)PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
					// The reply is parsed into the service's output element, with the begin event,
					// stage-4 data transfer and end event around it.
					String inElementName = service.getoElem();
                    String evtExpr=service.getEvtIfmtBegin();
					if(StringTool.isNullOrEmpty(evtExpr)==false)
					{			
						Expr.calc(evtExpr, dtaInfo.getTpId(), 0);		
						TransLog.getInstance().info("解析交易报文前事件,表达式["+evtExpr+"]");	
					}			
					//外部服务调用后的特殊处理
					super.checkPointOutSvcDataTrans(dta.getOutServiceMap(), dtaInfo.getSvcName(),4);
					parseJsonFormat((Message)paramObject, inElementName);
					evtExpr=service.getEvtIfmtEnd();
					if(StringTool.isNullOrEmpty(evtExpr)==false)
					{			
						Expr.calc(evtExpr, dtaInfo.getTpId(), 0);		
						TransLog.getInstance().info("解析交易报文后事件,表达式["+evtExpr+"]");	
					}
				}
			}catch(Exception e){
				// Any failure while parsing the reply is retried once against the error format
				// when one is configured; the begin event is evaluated again in that retry.
				if(StringTool.isNullOrEmpty(dtaParam.getErrFmt())){
					throw new BaseException("16004",e,new Object[]{dtaInfo.getDtaName(),"parse"});
				}
                else{
					try
					{				
						// 解析交易报文前
						Service service = (Service)PoolOperate.getResData(dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
						String evtExpr=service.getEvtIfmtBegin();
						if(StringTool.isNullOrEmpty(evtExpr)==false)
						{			
							Expr.calc(evtExpr, dtaInfo.getTpId(), 0);		
							TransLog.getInstance().info("解析交易报文前事件,表达式["+evtExpr+"]");	
						}			
						dtaInfo.setEnable(dtaParam.isErrEnable());
						dtaInfo.setElemList(dtaParam.getErrElemItemTab());
						parseJsonFormat((Message)paramObject, dtaParam.getErrFmt());
						evtExpr=service.getEvtIfmtEnd();
						if(StringTool.isNullOrEmpty(evtExpr)==false)
						{			
							Expr.calc(evtExpr, dtaInfo.getTpId(), 0);		
							TransLog.getInstance().info("解析交易报文后事件,表达式["+evtExpr+"]");	
						}
					}catch(Exception e1){
						// If the error-format parse also fails, its exception is attached to the
						// original one as suppressed.
						e.addSuppressed(e1);
						throw new BaseException("16004",e,new Object[]{dtaInfo.getDtaName(),"parse"});
					}
				}
			}
			finally{
				dtaInfo.setEnable(false);
			}
		}
		TransLog.getInstance().info("json交易对象处理栈结束");
		// The result is whatever the next handler returned; this handler changes only the message
		// and the data pool.
		return result;
	}
}
