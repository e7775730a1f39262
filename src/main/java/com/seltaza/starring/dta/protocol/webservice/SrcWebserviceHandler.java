/*
 * Serves SOAP-style web service requests for one named DTA over the JDK HTTP server. The handler
 * parses the request URI and then takes one of two paths. A request for a service's WSDL gets the
 * stored WSDL file back. Any other request has its body read, gets a transaction code from the URI
 * or the SOAPAction header, borrows a DTA instance and passes the body to the injected service
 * flow through the data pool. The fields dtaName, webInfo and type are rewritten during requests,
 * so calls on the same handler share them, and setSrcDtaServiceFlow must run before any non-WSDL
 * request.
 */
package com.seltaza.starring.dta.protocol.webservice;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.IDTA;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.StringTool;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SrcWebserviceHandler implements HttpHandler {
	// 成员变量
	// 以下是成员变量
	private ISrcDtaServiceFlow srcDtaServiceFlow;
	/**
	 * Set by the constructor and replaced by the third URI segment on any request whose path has
	 * at least three segments. It picks the WSDL file, the DTA resource and its parameters.
	 */
	private String dtaName = "";

	private final static String SORPACTION = "SOAPAction";
	/**
	 * Replaced at the start of every handle call by WORK_DIR/etc/COMM/<dtaName>/WSDL with forward
	 * slashes, and read by loadWsdl.
	 */
	private String webInfo = SysDef.WORK_DIR + "\\etc\\COMM\\";

	private IDTA dtaBean;
	/**
	 * Instance kind passed to both getDtaInstInfo and releaseDtaInstInfo. It starts at 1 and is
	 * set to 2 when the DTA's parameters carry the dup flag; no statement sets it back to 1.
	 */
	private int type = 1;

	public SrcWebserviceHandler(String dtaName, IDTA dtaBean) {
		super();
		this.dtaName = dtaName;
		this.dtaBean = dtaBean;
	}

	@Override
	public void handle(HttpExchange req) throws IOException {
		// Declared outside the try so the finally can release the instance on every exit after it
		// has been borrowed.
		DtaInstInfo instInfo = null;
		try {
			byte[] bytes = null;
			webInfo = SysDef.WORK_DIR + "/etc/COMM/" + dtaName + "/WSDL";
			OutputStream out = req.getResponseBody();
			String str = "";
			String urlParts[] = null;
			String reqSeq = null;
			String txCode = null;
			// 发送请求的URI里面包含了服务名码
			String url = null;
			String svcName = null;
			try {
     			// 1.初始化
				// 解析URL，获得DTA名称
				url = req.getRequestURI().toString();
				// Example: "/WebService/MYDTA/TX01?REQ_SEQ=5" splits into "", "WebService",
				// "MYDTA" and "TX01?REQ_SEQ=5". The leading slash yields an empty first element,
				// which is why the protocol type is read from index 1.
				urlParts = url.split("\\/"); // 有可能是服务码 

				String type = urlParts[1]; 
				if (urlParts.length >= 3)
					dtaName = urlParts[2].split("[?]")[0]; // 无服务码时查询串跟在DTA名后
				if (urlParts.length >= 4)
					svcName = urlParts[3]; // 有可能是REQ_SEQ
				
				// A wrong protocol segment is answered with status 200 and a text body, not with
				// an HTTP error status.
				if(!"WebService".equals(type)){
					str = "发送请求的类型不符合webservcie协议!";
					bytes = str.getBytes();
					req.sendResponseHeaders(200,bytes.length);
					out = req.getResponseBody();
					out.write(bytes);
					out.flush();
					out.close();
					new com.seltaza.starring.log.ErrLog().errlog("10000", new Object[] { str });
					TransLog.getInstance().error(str);
					return;
				}
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
				new com.seltaza.starring.log.ErrLog().errlog("10000", new Object[] { e,
						"webservice接收外部请求失败：" + e.getMessage() });
				TransLog.getInstance().error("webservice接收外部请求失败：" + e.getMessage());
			}
			boolean flag = false;
			// Example: "/WebService/MYDTA/TX01?wsdl" gives svcName "TX01" and the WSDL path.
			if (url.indexOf("?wsdl") != -1 && svcName != null) { // url中有服务码和？wsdl，表示是wsdl请求
				svcName = svcName.replace("?wsdl", ""); // 多余字符去除
				flag = true;
			} else if (svcName != null && svcName.indexOf('?') != -1) { // url中有？,不是wsdl请求
				// 看是否存在REQ_SEQ
				String tmps[] = svcName.split("[?]", -1); // 注意这里不能使用'?'
				svcName = tmps[0]; // txCode
				String query = tmps[1]; // REQ_SEQ
				if (query.indexOf('&') == -1)
					query = query + "&";
				tmps = query.split("&");
				for (String key : tmps) {
					// Pairs without a value are skipped and the first REQ_SEQ wins. "REQ_SEQ=a=b"
					// splits into three parts and yields "a".
					String kv[] = key.split("=");
					if (kv.length > 1 && "REQ_SEQ".equals(kv[0])) {
						reqSeq = kv[1];
						break;
					}
				}
			}
			// 请求是以文件形式，也就是加载wsdl文件
			if (flag) {
				try {
					bytes = loadWsdl(svcName);
				} catch (java.lang.Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
					str = "读取WSDL文件失败：" + e.getMessage();
					bytes = str.getBytes();
					req.sendResponseHeaders(200, bytes.length);
					out.write(bytes);
					out.flush();
					out.close();
					new com.seltaza.starring.log.ErrLog().errlog("10000", new Object[] { str });
					TransLog.getInstance().error(str);
					return;
				}
				// WSDL replies are sent before any instance is borrowed, so the finally has
				// nothing to release.
				req.sendResponseHeaders(200, bytes.length);
				out.write(bytes);
				out.flush();
				out.close();
				System.err.println("wsdl");
				return;
			}

			DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);
			ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
			SrcFlowParam flowParam = new SrcFlowParam();
			flowParam.setdDtaName(dtaName);
			flowParam.setDta(dta);
			flowParam.setESAdmin(admin);

			// A DTA flagged as dup borrows instances of kind 2.
			if (admin.getDtaParm(dtaName).isDupFlag())
				type = 2;

			instInfo = dtaBean.getDtaInstInfo(type);
			// A null instance means none is free, and the client gets the busy text with status
			// 200.
			if (null == instInfo) {// 实例全忙
				str = "系统繁忙";
				bytes = str.getBytes();
				req.sendResponseHeaders(200, bytes.length);
				out.write(bytes);
				out.flush();
				out.close();
				new com.seltaza.starring.log.ErrLog().errlog("10000", new Object[] { str });
				TransLog.getInstance().error(str);
				return;
			}
			// Marks the instance busy and stamps its start time; the outer finally hands it back.
			instInfo.setBeginTime(System.currentTimeMillis());// 设置开始时间
			instInfo.setDtaInstState(DtaInstInfo.BUSY);
			flowParam.setInstId(instInfo.getInstId());
			flowParam.setTpId(instInfo.getTpId());// 获得实例traderpool号
			flowParam.setCpId(instInfo.getCpId());

			// A service code from the URI takes precedence over the SOAPAction header.
			txCode = svcName;
			if (null == txCode) {
				// 获取交易码（服务吗）
				try {
					String action = req.getRequestHeaders().getFirst(SORPACTION);
					// With no header the exception is only printed. action stays null, so the next
					// line throws, the catch logs it, and txCode stays null.
					if (action == null) {
						try {
							throw new BaseException("10000", new Object[] { "Wrong request!" });
						} catch (Exception e) {
							e.printStackTrace(BaseLog.getExpOut());
						}
					}
					action = action.replaceAll("\"", "");
					int codeIndex = action.indexOf(":");
					if (codeIndex != -1)
						txCode = action.substring(codeIndex + 3); // 截取服务码
					else
						txCode = action;
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
					new com.seltaza.starring.log.ErrLog().errlog("10000",
							new Object[] { e, "尝试从请求头信息中取得交易号失败：" + e.getMessage() });
					TransLog.getInstance().error("尝试从请求头信息中取得交易号失败：" + e.getMessage());
				}
			}
			if (null == txCode){
				str = "请求的URL和SOAPAction中都没有服务码!";
				bytes = str.getBytes();
				req.sendResponseHeaders(200, bytes.length);
				out.write(bytes);
				out.flush();
				out.close();
				new com.seltaza.starring.log.ErrLog().errlog("10001", new Object[] { "服务码：txCode" });
				TransLog.getInstance().error(str);
				return;
			}

			try {
				// With a length header, the whole stream is read and the byte count must equal it.
				// A non-numeric header throws NumberFormatException, which the catch below turns
				// into the internal error reply.
				String sLen = req.getRequestHeaders().getFirst("Content-Length");
				InputStream in = req.getRequestBody();
				ByteArrayOutputStream os = null;

				if (null != sLen) {
					int len = Integer.parseInt(sLen);
					bytes = new byte[8192];
					int readLen = 0;
					int count = 0;
					os = new ByteArrayOutputStream();
					while ((count = in.read(bytes)) != -1) {
						os.write(bytes, 0, count);
						readLen += count;
					}
					if (readLen != len) {
						str = "webservice接收到的数据长度和实际长度不符合!";
						bytes = str.getBytes();
						req.sendResponseHeaders(200, bytes.length);
						out = null;
						out = req.getResponseBody();
						out.write(bytes);
						out.flush();
						out.close();
						new com.seltaza.starring.log.ErrLog().errlog("10000", new Object[] { str });
						TransLog.getInstance().error(str);
						return;
					}
				} else {
					// Without a length header, chunks are read until read returns 0 or -1, and
					// each chunk is echoed to standard output.
					int rlen = 0;
					byte[] buf = new byte[8192];
					try {
						os = new ByteArrayOutputStream();
						while ((rlen = in.read(buf)) > 0) {
							byte[] rcv = new byte[rlen];
							System.arraycopy(buf, 0, rcv, 0, rlen);
							System.out.println("Recv:[" + new String(rcv) + "]");
							if (rlen != -1)
								os.write(buf, 0, rlen);
						}
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
						throw new BaseException("10000", e, new Object[] { e.getMessage() });
					}

				}

				// Decoding and re-encoding use the platform default charset.
				str = new String(os.toByteArray());
				// Maps the SOAP 1.2 envelope namespace to the SOAP 1.1 one, so the flow sees a
				// single namespace.
				str = str.replaceAll("http://www.w3.org/2003/05/soap-envelope",
						"http://schemas.xmlsoap.org/soap/envelope/");
				bytes = str.getBytes();
				// 处理
				processTask(bytes, txCode, req, flowParam, reqSeq);
			} catch (Exception e) {
				// Any failure while reading the body or inside processTask ends here with a fixed
				// text and status 200.
				str = "服务器内部错误!";
				byte[] errbytes = str.getBytes();
				req.sendResponseHeaders(200, errbytes.length);
				out = req.getResponseBody();
				out.write(errbytes);
				out.flush();
				out.close();
				e.printStackTrace(BaseLog.getExpOut());
				new com.seltaza.starring.log.ErrLog().errlog("10000", new Object[] { e, "从请求流中获取报文失败：" + e.getMessage() });
				TransLog.getInstance().error("从请求流中获取报文失败：" + e.getMessage());
			}
		} finally {
			// Released with the same kind value that was used to borrow it.
			if (instInfo != null)
				dtaBean.releaseDtaInstInfo(type, instInfo); // 使用后释放实例
		}
	}

	// 加载模板 txCode为服务吗
	private byte[] loadWsdl(String txCode) throws Exception {
		// Example: dtaName "MYDTA" and code "TX01" look for MYDTA_TX01.wsdl in webInfo.
		txCode = dtaName + "_" + txCode;
		File wsdlPath = new File(webInfo);
		// A missing directory throws a plain Exception; handle turns its message into the reply
		// text.
		if (!wsdlPath.isDirectory()) { // webservice 目录下.wsdl文件路径错误
			throw new Exception("Wrong wsdl path!");
		}
		File[] wsdls = wsdlPath.listFiles();
		for (File wsdl : wsdls) {
			// Only an exact name match that is a regular file is read, one byte at a time.
			if (wsdl.getName().equals(txCode + ".wsdl") && wsdl.isFile()) {
				InputStream in = null;
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try {
					int b = 0;
					in = new FileInputStream(wsdl);
					while ((b = in.read()) != -1) {
						out.write(b);
					}
					return out.toByteArray();
				} catch (Exception e) {
					throw new BaseException("10315", e, new Object[] { txCode + ".wsdl" });
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception e) {
							throw new BaseException("10000", e, new Object[] { "关闭输入流出错！" });
						}
					}
				}
			}
		}
		// Reached when no file in the directory matches.
		throw new BaseException("10301", new Object[] { txCode + ".wsdl" });
	}	

	/**
	 * Runs one transaction through the service flow: init, request metadata, data pool entries,
	 * then dtaRevService. The finally blocks record the result, write the log and shut the service
	 * down. Any failure sets tranState to 1.
	 */
	private void processTask(byte[] bytes, String svcName, HttpExchange req, SrcFlowParam flowParam, String reqSeq) throws Exception{
		ICommSession iCommSession = new ICommSession();
		iCommSession.setHttpExchange(req);
		boolean result = false;
		
		DtaRunInfo dtaRunInfo = null;
		Long dtaInstInfoId = null;
		
		
		try {
			flowParam.setDtaName(dtaName);
			flowParam.setSession(iCommSession);
			
			dtaRunInfo = (RuntimePool.getInstance().getDtaInfoHashMap().get(dtaName));
			
			// 服务初始化
			srcDtaServiceFlow.dtaSvrInit(flowParam);
			// 处理报文
			DtaInfo dtaInfo = DtaInfo.getInstance();
			// Only a non-empty REQ_SEQ from the query string is passed on.
			if(!StringTool.isNullOrEmpty(reqSeq))
				dtaInfo.setReqSeq(reqSeq);
			dtaInfo.setRequestURL(req.getRequestURI());
			dtaInfo.setReqHeaders(req.getRequestHeaders());
			dtaInfo.setRspHeaders(req.getResponseHeaders());

			// The flow reads the service name, body and length from the data pool under the
			// instance's tpId. The body and length are then copied to the __ITEMDATA names as
			// well.
			EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", svcName);
			EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", bytes);
			EPOper.put(flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", bytes.length);
			EPOper.copy(flowParam.getTpId(), flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA", "__GDTA_FORMAT[0].__ITEMDATA");
			EPOper.copy(flowParam.getTpId(), flowParam.getTpId(), "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", "__GDTA_FORMAT[0].__ITEMDATA_LENGTH");
			
			flowParam.setFlagPrtcFormat(false);
			result = srcDtaServiceFlow.dtaRevService(flowParam);
			if (!result) {
				flowParam.setTranState(1);
			}
		} catch (Exception e) {
			flowParam.setTranState(1);
			e.printStackTrace(BaseLog.getExpOut());
			new com.seltaza.starring.log.ErrLog().errlog("10000",
					new Object[] { "webservice dta service src threadwork exception:"+e.getMessage() });
		} finally {
			ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
			try {
				// DTAs without the dup flag end through finallyDone. Flagged DTAs record
				// statistics with status 0 on success and 1 on failure.
				if(!admin.getDtaParmMap().get(dtaName).isDupFlag()){// 非复杂设备
					//未完成服务结束记录统计
					srcDtaServiceFlow.finallyDone(flowParam);
				} else {//complex equipment
					if (result) {// 正常情况下结束此步骤记录统计
						DtaRunProcess.endRecStat(0, dtaName, flowParam.getInstId(), flowParam.getService().getName(),
								flowParam.getDrq().getsDtaSeq(), 2);
					} else {
						DtaRunProcess.endRecStat(1, dtaName, flowParam.getInstId(), flowParam.getFg()
								.getService().getName(), DtaInfo.getInstance().getSeqNo(),
								2);
					}
				
				} 
			} catch (Exception e) {
				// A response code of -1 means no headers have been sent yet. Only then is a 500
				// sent, with length 0, which makes the body chunked.
				if (req.getResponseCode() == -1) {
					OutputStream out = req.getResponseBody();
					req.sendResponseHeaders(500, 0);
					out.write("服务器内部错误!".getBytes());
					out.flush();
					out.close();
				}
				flowParam.setTranState(1);
				e.printStackTrace(BaseLog.getExpOut());
			} finally {
				// Kept in its own try so a log failure cannot skip dtaSvrDown.
				try {
					// 将此次服务运行情况写入日志
					new BaseLog().writeLogToFile();
				} catch (Exception ee) {
					ee.printStackTrace(BaseLog.getExpOut());
				}
				try {
					// Shutdown runs only for DTAs without the dup flag.
					if(!admin.getDtaParmMap().get(dtaName).isDupFlag())
						srcDtaServiceFlow.dtaSvrDown(flowParam);
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				} finally{
					if (dtaInstInfoId != null)
						dtaRunInfo.addIdleDtaInstID(dtaInstInfoId);
				}
			}
		}		

	}
	public ISrcDtaServiceFlow getSrcDtaServiceFlow() {
		return srcDtaServiceFlow;
	}

	/**
	 * Must be set before a non-WSDL request is handled, since processTask calls the flow without a
	 * null check.
	 */
	public void setSrcDtaServiceFlow(ISrcDtaServiceFlow srcDtaServiceFlow) {
		this.srcDtaServiceFlow = srcDtaServiceFlow;
	}
}
