/*
 * A stack handler that wraps the rest of the chain with message parsing and building, chosen by
 * the DTA's consType. For INPOINT it parses the request, or receives uploaded files when the
 * request was flagged as a file, then invokes the chain, then builds the reply from the service
 * logic's out element or the configured error format. For OUTPOINT it builds the request from the
 * service's input element, invokes the chain, and parses the reply, retrying with the error
 * format's element on failure. drqErrNo on DtaInfo carries a request-parse failure forward to
 * reply building.
 */
package com.seltaza.starring.handler;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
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
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;

public class GetTranFormatHandler extends BaseFormatHandler implements
		IHandler {
	@Override
	public Object handle(Object paramObject,
			StackInvocation paramStackInvocation) {
		Object result = null;
		HttpFileServer httpFileServer = null;
		String ConType = "";
		String reqUrl = "";
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA,
				dtaInfo.getDtaName())).getDtaParm();
		// INPOINT: the request must be parsed before the chain runs.
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {// 渠道发送请求报文，ercp作为服务端解析
			try {
				try {
					@SuppressWarnings("rawtypes")
					Message message = (Message) dtaInfo.getMessage();
					if (message != null) {
						Head head = message.gethead();
						if (head != null) {
							ConType = head.getContentType();
							reqUrl = head.getUrl();
						}
					}
					// reqIsFile is set by GetServiceCode for multipart or octet-stream requests.
					boolean isFile = dtaInfo.reqIsFile();
					if(isFile){
						byte[] bytes = null;
						if(message!=null){
							bytes = (byte[])message.getBody();
						}
						httpFileServer = new HttpFileServer(bytes, ConType);
						// This is the fallback file name: the last URL segment when it differs
						// from the service name, else null. Example: "/x/SVC01/report.pdf" with
						// svcName "SVC01" gives ["report.pdf"].
						String[] fileNames = new String[1];
						if (null != reqUrl && !StringTool.isNullOrEmpty(reqUrl)) {
							if (reqUrl.endsWith("/")) {
								reqUrl = reqUrl.substring(0, reqUrl.length() - 1);
							}
							String[] urlTemp = reqUrl.split("\\/");
							// 服务名字
							String svcName = dtaInfo.getSvcName();
							if (urlTemp.length >= 1) {
								String filename = urlTemp[urlTemp.length - 1];
								if (null != filename
										&& !StringTool.isNullOrEmpty(filename)
										&& !filename.equals(svcName)) {
									fileNames[0] = filename;
								}
							}
						}	
						@SuppressWarnings("unchecked")
						ArrayList<CompSDO> SDO = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");//sdo为空待处理
						ArrayList<Object>  list = SDO.get(0).get("__GDTA_FILENAME").get();
						// Names listed under __GDTA_FILENAME in the first __GDTA_FORMAT entry
						// replace the URL name. Null or empty entries are skipped, leaving
						// trailing null slots, so ["a.txt", "", "b.txt"] gives ["a.txt", "b.txt",
						// null].
						if (list.size() > 0) {
							fileNames = new String[list.size()];
							int i = 0;
							for(Object obj : list){
								String name = (String)obj;
								if (null != name) {
									if (!StringTool.isNullOrEmpty(name)) {
										fileNames[i] = name;
										i++;
									}
								}
							}
						} 
						httpFileServer.recvFile(fileNames);			
					}else{
						// For a non-file request, the body is parsed into the input element of the
						// service logic found under the drq DTA name and service name.
						SvcLogic svcLogic = (SvcLogic) (PoolOperate.getResData(
								dtaInfo.getDrqInfo().getdDtaName(),
								PoolOperate.LOGIC,
								dtaInfo.getSvcName()));
						String inElementName = svcLogic.getInElemName();									
						parsePostFormat((Message) paramObject, inElementName);						
					}					
				} catch (BaseException e) {
					// drqErrNo 2 marks an internal error; after the chain runs, a nonzero value
					// selects the error reply format.
					dtaInfo.getDrqInfo().setDrqErrNo(2);// ercp内部错误
					throw e;
				} catch (Exception e) {
					dtaInfo.getDrqInfo().setDrqErrNo(2);// ercp内部错误
					throw new BaseException("16008",
							e,
							new Object[] { dtaInfo.getDtaName(), "parse" });
				}
			} catch (Throwable e) {
				throw e;
			}
		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {// ercp发送请求报文，渠道作为服务端需解析
			// 在发送报文后，渠道端需要解析响应报文，以符合应答协议的要求。
			try {
				// OUTPOINT: the request is built from the service's input element before the chain
				// sends it.
				Service service = (Service) PoolOperate.getResData(
						dtaInfo.getDrqInfo().getdDtaName(),
						PoolOperate.SERVICE, dtaInfo.getSvcName());
				String outElementName = service.getiElem();
				buildPostFormat((Message) paramObject, outElementName);

			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				throw new BaseException("16008", e,
						new Object[] { dtaInfo.getDtaName(), "build" });
			}
		}
		try {
			// The rest of the chain runs here, and its result is returned once the reply has been
			// handled.
			result = paramStackInvocation.invoke(paramObject);
		} catch (Exception e) {
			// 若后续handle中出现异常，在此处处理。
			e.printStackTrace(BaseLog.getExpOut());
			ErrLog errlog = new ErrLog();
			errlog.errlog("10000", new Object[] { e, e.getMessage() });
			TransLog.getInstance().error(e.getMessage(), new Object[] {});
			// For consType 4 a failure in the chain is answered with an error reply rather than
			// rethrown. The method then returns null, since invoke did not complete. Other
			// consTypes log and rethrow.
			if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {// 渠道请求，ercp作为服务端
				String outElementName = null;
				// A configured errFmt names the reply element; when it is empty, the service
				// logic's out element is used.
				if (StringTool.isNullOrEmpty(dtaParam.getErrFmt()))
				{
					SvcLogic svcLogic = (SvcLogic) (PoolOperate.getResData(
							dtaInfo.getDrqInfo().getdDtaName(),
							PoolOperate.LOGIC,
							dtaInfo.getSvcName()));
					outElementName = svcLogic.getOutElemName();
				} else {
					outElementName = dtaParam.getErrFmt();
				}
				try {
					buildPostFormat((Message) paramObject, outElementName);
					return result;// 异常处理完成，直接返回。
				} catch (BaseException ex) {
					throw ex;
				} catch (Exception ex) {
					throw new BaseException("16004", ex,
							new Object[] { dtaInfo.getDtaName(), "build" });
				}
			}
			throw e;
		}
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {// 渠道请求，ercp作为服务端，此处处理正常返回的情况。
			String outElementName = null;
			// A nonzero drqErrNo uses errFmt when one is set, and otherwise the same out element
			// as a normal reply.
			if (dtaInfo.getDrqInfo().getDrqErrNo() != 0) {// 说明发生了异常，
				if (StringTool.isNullOrEmpty(dtaParam.getErrFmt()))
				{
					SvcLogic svcLogic = (SvcLogic) (PoolOperate.getResData(
							dtaInfo.getDrqInfo().getdDtaName(),
							PoolOperate.LOGIC,
							dtaInfo.getSvcName()));
					outElementName = svcLogic.getOutElemName();
				} else {
					outElementName = dtaParam.getErrFmt();
				}

			} else {// 未发生异常，直接解析对应的数据即可。
				SvcLogic svcLogic = (SvcLogic) (PoolOperate.getResData(
						dtaInfo.getDrqInfo().getdDtaName(),
						PoolOperate.LOGIC, dtaInfo.getSvcName()));
				outElementName = svcLogic.getOutElemName();
			}
			try {
				buildPostFormat((Message) paramObject, outElementName);
			} catch (BaseException e) {

				throw e;
			} catch (Exception e) {
				throw new BaseException("16004", e,
						new Object[] { dtaInfo.getDtaName(), "build" });
			}
		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {// ercp作为客户端读取渠道的应答报文
			try {
				// File replies are not parsed.
				boolean isFile = dtaInfo.getDrqInfo().isFile();
				if (!isFile) {
					Service service = (Service) PoolOperate.getResData(
							dtaInfo.getDrqInfo().getdDtaName(),
							PoolOperate.SERVICE,
							dtaInfo.getSvcName());
					String inElementName = service.getoElem();
					parsePostFormat((Message) paramObject, inElementName);
				}
			} catch (Exception e) {
				// Without errFmt a parse failure is 16008. With errFmt the reply is parsed again
				// using the error format's element, and if that also fails, that failure is
				// reported.
				if (StringTool.isNullOrEmpty(dtaParam.getErrFmt())) {
					throw new BaseException("16008", e,
							new Object[] { dtaInfo.getDtaName(), "parse" });
				} else {
					try {
						// The error format is looked up in the FORMAT pool by the errFmt name, and
						// its element drives the second parse.
						Format format = (Format) PoolOperate.getResData(
								PoolOperate.FORMAT,
								dtaParam.getErrFmt());
						String inElement = format.getElemName();
						parsePostFormat((Message) paramObject, inElement);
					} catch (BaseException ex) {
						throw ex;
					} catch (Exception ex) {
						throw new BaseException("16008", ex,
								new Object[] { dtaInfo.getDtaName(), "parse" });
					}
				}
			}

		}
		return result;
	}
}
