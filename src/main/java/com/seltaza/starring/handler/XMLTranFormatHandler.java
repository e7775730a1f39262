/*
 * Wraps the next handler in the stack with XML message handling, with behaviour chosen by the
 * DTA's connection type. At an in-point it parses the incoming request, or receives a file, before
 * calling the next handler, then builds a normal or error response after it. At an out-point it
 * builds the outgoing request before the call and parses the reply after it, running the service's
 * begin and end event expressions around each step. The steps share state through the DtaInfo
 * instance: its enable flag, its element list and the request error number, which decides whether
 * the error format is used.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.file.httpserver.HttpFileServer;
import com.seltaza.starring.handlerstack.IHandler;
import com.seltaza.starring.handlerstack.StackInvocation;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.pubmethod.Head;
import com.seltaza.starring.pubmethod.Message;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.Iterator;

public class XMLTranFormatHandler extends BaseFormatHandler implements IHandler {

	/**
	 * Works in three phases: pre-processing by connection type, invoking the next handler, then
	 * post-processing by connection type. It returns the next handler's result, which is null if
	 * that call threw.
	 */
	public Object handle(Object object, StackInvocation stackInvocation) {
		TransLog.getInstance().info("xml交易对象处理栈结束", new Object[0]);
		Object obj = null;

		HttpFileServer fHtPF = null;
		String contentType = "";
		String reqUrl = "";
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA)PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		DtaParam dParm = dta.getDtaParm();
		// Index 0 names the request element that incoming data is parsed with, and index 1 names
		// the response element that replies are built with.
		String[] dsvcElemName = super.getDsvcElemName(dtaInfo.getDrqInfo().getDstType());
	
		// A parse failure here is rethrown after setting the error number, so no response is built
		// in this handler.
		if (dParm.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {	
			try{
				Message message = (Message) dtaInfo.getMessage();
				if (message != null) {
					Head head = message.gethead();
					if (head != null) {
						contentType = head.getContentType();
						reqUrl = head.getUrl();
					}
				}

				boolean isFile = dtaInfo.reqIsFile();

				if (isFile) {

					byte[] messageBody = null;
					if (message != null) {
						messageBody = (byte[]) message.getBody();
					}

					fHtPF = new HttpFileServer(messageBody, contentType);

					// 获取所请求的文件名称
					String[] filenameArray = new String[1];
					// The file name is the last URL path segment. For example, "/svc/report.xml/"
					// loses its trailing slash, splits into ["", "svc", "report.xml"] and yields
					// "report.xml". A segment equal to the service name leaves the slot null.
					if (!StringTool.isNullOrEmpty(reqUrl)) {
						if (reqUrl.endsWith("/")) {
							reqUrl = reqUrl.substring(0, reqUrl.length() - 1);
						}
						String[] urlTemp = reqUrl.split("\\/");
						String svcName = dtaInfo.getSvcName();
						if (urlTemp.length >= 1) {
							String filename = urlTemp[urlTemp.length - 1];
							if (!StringTool.isNullOrEmpty(svcName)
									&& !svcName.equals(filename)) {

								filenameArray[0] = filename;
							}
						}
					}

					ArrayList<CompSDO> compList = EPOper.getCompArray(dtaInfo
							.getTpId(), "__GDTA_FORMAT");

					ArrayList<Object> objs = compList.get(0).get(
							"__GDTA_FILENAME").get();

					// Names stored under __GDTA_FILENAME replace the name taken from the URL.
					// Empty names are skipped without advancing i, so ["a", "", "b"] gives ["a",
					// "b", null].
					if (objs.size() > 0) {

						filenameArray = new String[objs.size()];
						int i = 0;
						for (Iterator<Object> it = objs.iterator(); it.hasNext();) {
							String name = (String) it.next();
							if (!StringTool.isNullOrEmpty(name)) {

								filenameArray[i++] = name;
							}
						}
					}

					fHtPF.recvFile(filenameArray);

				} else {
					// 针对不同服务,获取交易我方的输入数据缓冲项
					String inElementName = dsvcElemName[0];
					//交易对象二次开发预操作处理
					super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo
							.getSvcName(), 0);
					parseXmlFormat((Message) object, inElementName);
				}
			}
			catch(BaseException e)
			{
				// Error number 2 marks a failed parse. Any nonzero value later selects the error
				// format in the response phase.
				dtaInfo.getDrqInfo().setDrqErrNo(2); 
				throw e;
			}
			catch(Exception e)
			{
				dtaInfo.getDrqInfo().setDrqErrNo(2); 
				throw new BaseException("16008", e,
						new Object[] { dtaInfo.getDtaName(), "parse" });
			}
			finally
			{
				// Runs even on failure, so the message reaches later handlers with an empty body.
				Message message = (Message) object;
				message.setBody("".getBytes());
				dtaInfo.setEnable(false);
			}
		}
		else if (dParm.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			try {
				// 获取点对点交易报文结构元素
				Service service = (Service) PoolOperate.getResData(dtaInfo
					.getDrqInfo().getdDtaName(), PoolOperate.SERVICE, dtaInfo
					.getSvcName());
				String outElementName = service.getiElem();

				String evtExpr = service.getEvtOfmtBegin();
				if (!StringTool.isNullOrEmpty(evtExpr)) {
					Expr.calc(evtExpr, dtaInfo.getTpId(), 0);
					TransLog.getInstance().info(
							"组织交易报文前事件,表达式[" + evtExpr + "]");
				}

				// 非文件传输
				boolean isFile = dtaInfo.getDrqInfo().isFile();
				if (!isFile) {
					//交易对象二次开发预操作处理
					TransLog.getInstance().info("组织交易报文:" + outElementName);
					super.checkPointOutSvcDataTrans(dta.getOutServiceMap(), dtaInfo
							.getSvcName(), 3);
					buildXmlFormat((Message) object, outElementName, null);
					// With no outgoing protocol format configured, the built bytes and their
					// length are stored in the __GDTA_FORMAT buffer.
					if (StringTool.isNullOrEmpty(dParm.getoPrtcFmt())) { 					
						byte[] tranBytes = (byte[]) ((Message) object).getBody();
						//将信息写入交易报文缓冲区
						EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ITEMDATA", tranBytes);
						EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ITEMDATA_LENGTH", tranBytes.length);
					}
				}  

				evtExpr = service.getEvtOfmtEnd();
				if (!StringTool.isNullOrEmpty(evtExpr)) {
					Expr.calc(evtExpr, dtaInfo.getTpId(), 0);
					TransLog.getInstance().info(
							"组织交易报文后事件,表达式[" + evtExpr + "]");
				}
			}
			catch(BaseException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				throw new BaseException("16008", e,
				new Object[] { dtaInfo.getDtaName(), "build" });
			}
			finally
			{
				dtaInfo.setEnable(false);
			}
		}
	
		//执行下一栈操作
		try {
			// Exceptions from the rest of the stack are logged here before deciding whether to
			// answer or rethrow.
			obj = stackInvocation.invoke(object);
		}
		catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			new ErrLog().errlog("10000", new Object[] {
					e, e.getMessage() });
			TransLog.getInstance().error(e.getMessage());
			// Only in-point failures are turned into an error response. Other connection types
			// rethrow a BaseException as is and wrap anything else in 16008.
			if (dParm.getConsType() != SystemParameter.DTAPARM_CONSTYPE_INPOINT)
				if(e instanceof BaseException)
					throw (BaseException)e;
				else throw new BaseException("16008", e,
					new Object[] { dtaInfo.getDtaName() });


			// 获取错误组织报文
			String outElementName = null;
			// Without a configured error format, the service's response element is used with
			// pre-processing mode 1. Otherwise the configured format brings its own enable flag
			// and element list.
			if (StringTool.isNullOrEmpty(dParm.getErrFmt())) {
				//获取对应服务的错误xml报文元素结构错误元素
				outElementName = dsvcElemName[1];
				super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo
						.getSvcName(), 1);
			}else {
				outElementName = dParm.getErrFmt();
				dtaInfo.setEnable(dParm.isErrEnable());	
				dtaInfo.setElemList(dParm.getErrElemItemTab());
			}
			try{
				// The response is built here and returned only while the error number is still 0.
				// If a parse error was already recorded, nothing is built and control falls
				// through to the in-point response phase below, which picks the error format
				// again.
				if(dtaInfo.getDrqInfo().getDrqErrNo()==0) {
					buildXmlFormat((Message) object, outElementName, null);
					return obj;
				}
			}
			catch(BaseException be)
			{
				throw be;	
			}
			catch(Exception ee)
			{
				throw new BaseException("16008",ee,new Object[]{dtaInfo
				.getDtaName()});
			}
			finally
			{
				dtaInfo.setEnable(false);	
			}
		}
		
		if (dParm.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) 
		{
			String outElementName = null;
			// A nonzero error number, whether set by a parse failure or elsewhere, selects the
			// error format. Otherwise the normal response element is used.
			if(dtaInfo.getDrqInfo().getDrqErrNo()!=0)
			{
				if (StringTool.isNullOrEmpty(dParm.getErrFmt())) {
					//获取对应服务的错误xml报文元素结构错误元素
					outElementName = dsvcElemName[1];
					super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo
							.getSvcName(), 1);
				}else {
					outElementName = dParm.getErrFmt();
					dtaInfo.setElemList(dParm.getErrElemItemTab());
					dtaInfo.setEnable(dParm.isErrEnable());
				}
			}
			else{
				// 获取正确组织报文
				outElementName = dsvcElemName[1];
				//交易对象二次开发预操作处理
				super.checkSvcDataTrans(dta.getInServiceMap(), dtaInfo
						.getSvcName(), 1);
			}

			try{
				// File requests skip building, so the message body stays as the next handler left
				// it.
				boolean isFile = dtaInfo.getDrqInfo().isFile();
				if (!isFile) {
					buildXmlFormat((Message) object, outElementName, null);
					if (StringTool.isNullOrEmpty(dParm.getoPrtcFmt())) { 					
						byte[] tranBytes = (byte[]) ((Message) object).getBody();
						//将信息写入交易报文缓冲区
						EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ITEMDATA", tranBytes);
						EPOper.put(dtaInfo.getTpId(),"__GDTA_FORMAT[0].__ITEMDATA_LENGTH", tranBytes.length);
					}
				}  
			}
			catch(BaseException e)
			{
				throw e;
			}
			catch(Exception e)
			{
				throw new BaseException("16004", e,
				new Object[] { dtaInfo.getDtaName(), "build" });
			}
			finally {
				dtaInfo.setEnable(false);
			}
		}
		else if (dParm.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			
			// The service is looked up again because the pre-processing phase keeps it only within
			// its own try block.
			Service service = (Service) PoolOperate.getResData(dtaInfo.getDrqInfo()
					.getdDtaName(), PoolOperate.SERVICE, dtaInfo.getSvcName());
			String inElementName = service.getoElem();
				
			try{
				String evtExpr = service.getEvtIfmtBegin();
				if (!StringTool.isNullOrEmpty(evtExpr)) {
					Expr.calc(evtExpr, dtaInfo.getTpId(), 0);
					TransLog.getInstance().info(
							"解析交易报文前事件,表达式[" + evtExpr + "]");
				}
				
				boolean isFile = dtaInfo.getDrqInfo().isFile();
				if (!isFile) {
					// Mode 4 is the reply-side counterpart of mode 3 used when building the
					// request.
					super.checkPointOutSvcDataTrans(dta.getOutServiceMap(), dtaInfo
							.getSvcName(), 4);
					parseXmlFormat((Message) object, inElementName);
				}
			
				evtExpr = service.getEvtIfmtEnd();
				if (!StringTool.isNullOrEmpty(evtExpr)) {
					Expr.calc(evtExpr, dtaInfo.getTpId(), 0);
					TransLog.getInstance().info(
							"解析交易报文后事件,表达式[" + evtExpr + "]");
				}
			}
			catch (Exception e) {
				// 解析异常处理逻辑
				if (StringTool.isNullOrEmpty(dParm.getErrFmt())) 
					throw new BaseException("16004", e,
							new Object[] { dtaInfo.getDtaName(), "parse" });

				// When an error format is configured, a failed parse is retried on the same
				// message using that format. The begin and end events run again around the retry.
				// Without an error format, the first failure is thrown directly as 16004.
				try{
					String evtExpr = service.getEvtIfmtBegin();
					if (!StringTool.isNullOrEmpty(evtExpr)) {
						Expr.calc(evtExpr, dtaInfo.getTpId(), 0);
						TransLog.getInstance().info(
								"解析交易报文前事件,表达式[" + evtExpr + "]");
					}
						
					dtaInfo.setEnable(dParm.isErrEnable());
					dtaInfo.setElemList(dParm.getErrElemItemTab());
					parseXmlFormat((Message) object, dParm.getErrFmt());
					
					evtExpr = service.getEvtIfmtEnd();
					if (!StringTool.isNullOrEmpty(evtExpr)) {
						Expr.calc(evtExpr, dtaInfo.getTpId(), 0);
						TransLog.getInstance().info(
								"解析交易报文后事件,表达式[" + evtExpr + "]");
					}
				}
				catch (Exception ee) {
					// The retry's failure is attached to the first exception as suppressed, so both
					// appear in the thrown error.
					e.addSuppressed(ee);
					throw new BaseException("16004", e,
							new Object[] { dtaInfo.getDtaName(), "parse" });
				}
			}finally {

				// Clearing the flag after every phase keeps one phase's enable setting from
				// carrying over into the next.
				dtaInfo.setEnable(false);
			}
		}
		TransLog.getInstance().info("xml交易对象处理栈结束", new Object[0]);
		// Reached after normal post-processing. It returns whatever the next handler returned.
		return obj;
	}
}
