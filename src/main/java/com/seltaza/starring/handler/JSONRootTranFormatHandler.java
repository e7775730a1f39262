/*
 * Converts JSON messages around the next pipeline stage for both kinds of data exchange. Before
 * the stage runs, an in-point request is parsed into the data pool or received as a file, while an
 * out-point request is built from the pool and serialized. After the stage returns, the roles
 * swap: the in-point builds its response, using the error format when one applies, and the
 * out-point parses the reply, retrying with the error format on failure. Per-transaction state
 * comes from `DtaInfo.getInstance()`, and every phase clears its enable flag in a finally block so
 * element settings from one phase do not carry into the next.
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
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.StringTool;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Map;

/**
 * JSONRootTranFormatHandler是JSON格式处理的根handler，负责组报与解报，分为调用下一流水线节点前后两段：
 * 请求时先解报后组报，应答时先组报后解报。
 * 
 * 对于后续业务返回的错误，且有ErrFmt，则按错误报文处理。
 */
public class JSONRootTranFormatHandler extends BaseFormatHandler implements
		IHandler {
	/**
	 * Runs in three steps: a pre-invoke phase chosen by the DTA's constraint type, the call to
	 * `invocation.invoke`, and a post-invoke phase. A type that is neither in-point nor out-point
	 * skips both phases and only invokes.
	 */
	@Override
	public Object handle(Object request, StackInvocation invocation) {
		// 获取下一流水线节点返回结果
		Object ret = null;
		HttpFileServer fileServer = null;
		// These stay empty unless the in-point request has a message head; they feed the file
		// server and the URL filename logic.
		String ConType = "";
		String reqUrl = "";
		
		DtaInfo dtaInfo = DtaInfo.getInstance();
		DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaInfo.getDtaName());
		
		// 取得当前服务的报文配置结构
		DtaParam dtaParam = ((DTA) PoolOperate.getResData(PoolOperate.DTA,
				dtaInfo.getDtaName())).getDtaParm();

		// 如果当前数据交换为请求
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
			// Covers both the file receive and the JSON parse, so a failure in either one marks
			// the request with error number 2.
			try {
				Message message = (Message)dtaInfo.getMessage();
				if(null != message){
					Head head = message.gethead();
					if(null != head){
						ConType = head.getContentType();
						reqUrl = head.getUrl();
					}
				}
				// Requests flagged as files go to the HTTP file server, and the JSON parse is
				// skipped for them.
				boolean isFile = dtaInfo.reqIsFile();
				if (isFile) {
					// 为文件类型
					byte[] body = null;
					if(null != message){
						body = (byte[]) message.getBody();
					}
					String[] fileNames = new String[1];
					fileServer = new HttpFileServer(body,ConType);
					/*处理url链接上的文件名*/
					if(!StringTool.isNullOrEmpty(reqUrl)){
						// Strips one trailing slash so the last path segment is the name. For
						// example, "/svc/report.txt/" becomes "/svc/report.txt" and splits into
						// "", "svc" and "report.txt".
						if(reqUrl.endsWith("/")){
							reqUrl = reqUrl.substring(0,reqUrl.length()-1);
						}
						String[] urlTemp = reqUrl.split("\\/");
						String svcName = dtaInfo.getSvcName();
						if(urlTemp.length >= 1){
							String filename = urlTemp[urlTemp.length-1];
							// The last segment counts as a filename only when a service name is
							// set and differs from it. For URL "/api/payQuery" with service
							// "payQuery", `fileNames[0]` stays null.
							if(!StringTool.isNullOrEmpty(svcName) && !svcName.equals(filename)){
								fileNames[0] = filename;
							}
						}
					}
					CompSDO sDO;
					// A non-empty `__GDTA_FILENAME` list in `__GDTA_FORMAT[0]` replaces the name
					// taken from the URL. Null or empty entries are skipped and `i` advances only
					// for kept names, so ["a.txt","","b.txt"] yields ["a.txt","b.txt",null].
					ArrayList<CompSDO> SDO = EPOper.getCompArray(dtaInfo.getTpId(), "__GDTA_FORMAT");
					sDO = SDO.get(0);
					ArrayList<Object> list = sDO.get("__GDTA_FILENAME").get();
					if(list.size()>0){
						fileNames = new String[list.size()];
						int i=0;
						for(Object obj: list){
							String name = (String) obj;
							if(!StringTool.isNullOrEmpty(name)){
								fileNames[i] = name;
								i++;
							}
						}		
					}
					fileServer.recvFile(fileNames);
				} else {
					// 取得当前服务的服务逻辑结构
					SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(
							dtaInfo.getDrqInfo().getdDtaName(),
							PoolOperate.LOGIC, dtaInfo.getSvcName());
					
					// 取出当前服务的输入报文配置名称
					String inElementName = svcLogic.getInElemName();

					// 报文处理前数据交换
					super.checkSvcDataTrans(dta.getInServiceMap(),
							dtaInfo.getSvcName(), 0);

					// 解析报体
					this.parseJsonFormat((Message) request, inElementName);

				}

			} catch (BaseException e) {
				// A `BaseException` is rethrown as is, while any other exception is wrapped as
				// 16008 with the "parse" phase.
				dtaInfo.getDrqInfo().setDrqErrNo(2);
				throw e;
			} catch (Exception e) {
				dtaInfo.getDrqInfo().setDrqErrNo(2);
				throw new BaseException("16008", e, dtaInfo.getDtaName(),"parse");
			} finally {
				//每次交易报文解析完成，释放内存
				Message message = (Message)request;
				message.setBody("".getBytes());
				dtaInfo.setEnable(false);
			}

		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			// 如果当前数据交换为应答
			try {
				// 取得当前服务的服务配置结构
				Service service = (Service) PoolOperate.getResData(
						dtaInfo.getDrqInfo().getdDtaName(), PoolOperate.SERVICE,
						dtaInfo.getSvcName());
				// 取出当前服务的报文配置名称
				String outElementName = service.getiElem();

				// 取出事件 组织交易前事件配置信息
				String Evt = service.getEvtOfmtBegin();
				// The begin-of-build event expression is evaluated against this transaction's pool
				// (`tpId`) before anything is built. File exchanges still run both events even
				// though they skip the JSON build.
				if (!StringTool.isNullOrEmpty(Evt)) {
					Expr.calc(Evt, dtaInfo.getTpId(), 0);
					TransLog.getInstance()
							.info("组织交易报文前事件,表达式[" + Evt + "]");
				}
				// Out-point file exchanges skip the data-exchange check, the build and the
				// serialization.
				boolean isFile = dtaInfo.getDrqInfo().isFile();
				if (!isFile) {
					
					// 非文件类型
					TransLog.getInstance().info("组织交易报文:" + outElementName);
					
					// 组织报文前检查是否需要数据交换
					super.checkPointOutSvcDataTrans(dta.getOutServiceMap(),
							dtaInfo.getSvcName(), 3);

					// 根据协议类型构造报体
					this.buildJsonFormat((Message) request, outElementName, null);
					
					// 根据协议类型和交易报文协议不一致，将对象转为交易报文协议类型，目前只支持map转字符串
					if (StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())) {
						// When no protocol format is configured, `buildJsonFormat` leaves a map as
						// the body. Jackson turns that map into UTF-8 JSON bytes, which replace
						// the body.
						Map<String, Object> mapRet = (Map<String, Object>) ((Message) request)
								.getBody();
						((Message) request)
								.setBody(new ObjectMapper().writeValueAsString(
										mapRet)
										.getBytes("utf-8"));
						// 接出点按__ITEMDATA发送
						byte[] tranBytes = (byte[]) ((Message) request).getBody();
						// The serialized bytes and their length go into `__GDTA_FORMAT[0]` as
						// `__ITEMDATA` and `__ITEMDATA_LENGTH`, which the out-point sends from.
						EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA", tranBytes);
						EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__ITEMDATA_LENGTH", Integer.valueOf(tranBytes.length));
					}
				}

				
				//后事件处理
				Evt = service.getEvtOfmtEnd();
				if(!StringTool.isNullOrEmpty(Evt)) {
					Expr.calc(Evt, dtaInfo.getTpId(), 0);
					TransLog.getInstance().info("组织交易报文后事件,表达式["+Evt+"]");
				}
				
				
			}catch (BaseException e) {
				throw e;
			}catch (Exception e) {
				// Build failures before the invoke use code 16008 with the "build" phase.
				throw new BaseException("16008", e, dtaInfo.getDtaName(),"build");
			}finally {
				dtaInfo.setEnable(false);
			}
		}

		// 调用下一流水线节点
		try {
			// The result of the rest of the pipeline is what this handler returns on the normal
			// path.
			ret = invocation.invoke(request);
		} catch (Exception e) {
			// Every exception from the downstream stages is written to the exception log, the
			// error log (code 10000) and the transaction log before the branch on constraint type.
			e.printStackTrace(BaseLog.getExpOut());
			// 自定义错误
			new ErrLog().errlog("10000", e, e.getMessage());
			// 流水线中处理过程出现异常，分为请求与应答，应答为错误应答报文处理
			TransLog.getInstance().error(e.getMessage());
			
			// 如果当前数据交换为请求
			if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
				// An in-point does not propagate a downstream failure. It builds a response into
				// the request message instead and returns `ret`, which is still null because
				// `invoke` threw.
				String outElementName = null;
				// Without an `ErrFmt`, the service's normal output element is used after the
				// stage-1 data-exchange check. With one, the error format, its enable flag and its
				// element table are used instead.
				if (StringTool.isNullOrEmpty(dtaParam.getErrFmt())) {
					// 取得当前服务的服务逻辑结构
					SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(
							dtaInfo.getDrqInfo().getdDtaName(),
							PoolOperate.LOGIC, dtaInfo.getSvcName());
					// 取出当前服务的报文配置名称
					outElementName = svcLogic.getOutElemName();
					
					// 组织报体前数据交换检查
					super.checkSvcDataTrans(dta.getInServiceMap(),
							dtaInfo.getSvcName(), 1);
				} else {
					// 如果配置了错误响应的报文类型
					outElementName = dtaParam.getErrFmt();
					
					// 每次都设置
					dtaInfo.setEnable(dtaParam.isErrEnable());
					dtaInfo.setElemList(dtaParam.getErrElemItemTab());
				}
				try {
					boolean isFile = dtaInfo.getDrqInfo().isFile();
					if (!isFile) {
						// 非文件类型
						TransLog.getInstance().info(
								"组织交易报文:" + outElementName);
						// 根据协议类型构造报体
						this.buildJsonFormat((Message) request, outElementName, null);
						
						// 根据协议类型和协议报文协议不一致，需要将对象转为协议类型，目前只支持map转字符串
						if (StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())) {
							Map<String, Object> mapRet = (Map<String, Object>) ((Message) request)
									.getBody();
							((Message) request)
									.setBody(new ObjectMapper()
											.writeValueAsString(mapRet)
											.getBytes("utf-8"));
						}
					}
				}catch (BaseException e1) {
					throw e1;
				} catch (Exception e1) {
					throw new BaseException("16008", e1,
							dtaInfo.getDtaName());
				} finally {
					dtaInfo.setEnable(false);
				}

				return ret;
			} else {
				// An out-point rethrows: a `BaseException` unchanged, anything else wrapped as
				// 16008.
				if (e instanceof BaseException) {
					throw (BaseException) e;
				} else {
					throw new BaseException("16008", e,
							dtaInfo.getDtaName());
				}
			}
		}

		// 根据本次交易的服务的协议类型构造交易报文协议报文
		// 如果当前数据交换为请求
		if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_INPOINT) {
			String outElementName = null;
			// A non-zero error number left by downstream stages selects the error response, built
			// the same way as the failure path above.
			if (dtaInfo.getDrqInfo().getDrqErrNo() != 0) {
				// 处理为错误返回，如果没有配置错误报文
				if (StringTool.isNullOrEmpty(dtaParam.getErrFmt())) {
					// 取得当前服务的服务逻辑结构
					SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(
							dtaInfo.getDrqInfo().getdDtaName(),
							PoolOperate.LOGIC, dtaInfo.getSvcName());

					// 出现错误使用本服务的输出报文
					outElementName = svcLogic.getOutElemName();
					
					// 组织报体前数据交换检查
					super.checkSvcDataTrans(dta.getInServiceMap(),
							dtaInfo.getSvcName(), 1);
				} else {
					// 如果配置了，使用配置的错误报文响应
					outElementName = dtaParam.getErrFmt();

					// 每次都设置
					dtaInfo.setEnable(dtaParam.isErrEnable());
					dtaInfo.setElemList(dtaParam.getErrElemItemTab());
				}

			} else {
				// A normal reply uses the service logic's output element after the stage-1
				// data-exchange check.
				SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(dtaInfo
						.getDrqInfo().getdDtaName(), PoolOperate.LOGIC,
						dtaInfo.getSvcName());

				// 使用本服务的输出报文
				outElementName = svcLogic.getOutElemName();
				
				// 组织报体前数据交换检查
				super.checkSvcDataTrans(dta.getInServiceMap(),
						dtaInfo.getSvcName(), 1);
			}

			try {
				boolean isFile = dtaInfo.getDrqInfo().isFile();
				if (!isFile) {
					// 非文件类型
					TransLog.getInstance().info("组织交易报文:" + outElementName);
					
					// 根据协议类型构造报体
					this.buildJsonFormat((Message) request, outElementName, null);
					// 根据报文协议类型和交易协议类型不符合的话，需要进行转换
					if (StringTool.isNullOrEmpty(dtaParam.getoPrtcFmt())) {
						Map<String, Object> mapRet = (Map<String, Object>) ((Message) request)
								.getBody();
						((Message) request)
								.setBody(new ObjectMapper().writeValueAsString(
										mapRet)
										.getBytes("utf-8"));
					}
				}
			} catch (BaseException e) {
				throw e;
			} catch (Exception e) {
				// Build failures after the invoke are reported as 16004, while the same failure
				// before the invoke is 16008.
				throw new BaseException("16004", e,
						dtaInfo.getDtaName(), "build");
			} finally {
				dtaInfo.setEnable(false);
			}
		} else if (dtaParam.getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
			// The out-point parses the reply into the service's output element, with begin and end
			// events around the parse and the stage-4 data-exchange check first.
			try {
				
				// 取出报文服务的配置
				Service service = (Service) PoolOperate.getResData(
						dtaInfo.getDrqInfo().getdDtaName(),
						PoolOperate.SERVICE, dtaInfo.getSvcName());
				
				// 取出交易报文中服务应答字段名称
				String inElementName = service.getoElem();
							
				//获取事件，解析应答报文前事件处理
				String  Evt = service.getEvtIfmtBegin();
				if(!StringTool.isNullOrEmpty(Evt)) {
					Expr.calc(Evt, dtaInfo.getTpId(), 0);
                    TransLog.getInstance().info("解析交易报文前事件,表达式["+Evt+"]");
                }
				boolean isFile = dtaInfo.getDrqInfo().isFile();
				if (!isFile) {
					// 解析报体前检查
					super.checkPointOutSvcDataTrans(dta.getOutServiceMap(),
							dtaInfo.getSvcName(), 4);
					
					// 交易报文需要解析
					this.parseJsonFormat((Message) request, inElementName);
				}
				
				//解析报文后事件处理
				Evt = service.getEvtIfmtEnd();
				if(!StringTool.isNullOrEmpty(Evt)) {
					Expr.calc(Evt, dtaInfo.getTpId(), 0);
                    TransLog.getInstance().info("解析交易报文后事件,表达式["+Evt+"]");
                }

			} catch (Exception e) {
				// 应答错误则需要按错误报文解析
				if (StringTool.isNullOrEmpty(dtaParam.getErrFmt())) {
					// Without an `ErrFmt`, any failure while parsing the reply, the events
					// included, becomes a 16004 "parse" error.
					throw new BaseException("16004", e,
							dtaInfo.getDtaName(), "parse");
				}
				// The retry re-reads the service and runs the begin event again. It then parses
				// the same body with the error format's enable flag and element table.
				try {
					Service service = (Service) PoolOperate.getResData(
							dtaInfo.getDrqInfo().getdDtaName(),
							PoolOperate.SERVICE, dtaInfo.getSvcName());
					String Evt = service.getEvtIfmtBegin();
					if(!StringTool.isNullOrEmpty(Evt)) {
						Expr.calc(Evt, dtaInfo.getTpId(), 0);
						TransLog.getInstance().info("解析交易报文前事件,表达式["+Evt+"]");
					}
					// 每次都设置
					dtaInfo.setEnable(dtaParam.isErrEnable());
					dtaInfo.setElemList(dtaParam.getErrElemItemTab());

					this.parseJsonFormat((Message) request, dtaParam.getErrFmt());

					//解析报文后事件处理
					Evt = service.getEvtIfmtEnd();
					if(!StringTool.isNullOrEmpty(Evt)) {
						Expr.calc(Evt, dtaInfo.getTpId(), 0);
						TransLog.getInstance().info("解析交易报文后事件,表达式["+Evt+"]");
					}

				} catch (Exception e1) {
					// The error-format parse failure is attached as a suppressed exception of the
					// first parse failure, so the thrown 16004 carries both.
					e.addSuppressed(e1);
					throw new BaseException("16004", e,
							dtaInfo.getDtaName(), "parse");
				}
			} finally {
				// The flag is cleared whether the normal parse, the error-format parse or neither
				// succeeded.
				dtaInfo.setEnable(false);
			}

		}

		// 返回
		return ret;
	}
}
