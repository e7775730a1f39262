/*
 * Receives, parses, builds and sends the messages of one adapter exchange, with the shared data
 * pool keyed by tpid as the channel between layers. On the inbound side, requestFormat runs the
 * protocol layer in parsePrtcFormat, which stores the received bytes under __GDTA_FORMAT[idx]. It
 * then maps the external service code to the internal one, checks service state, records
 * statistics and parses the transaction format(s) in parseTranFormat. On the way out,
 * responseFormat and sendFormat build the transaction bytes in buildTranFormat and let
 * buildPrtcFormat wrap and send them. Format groups repeat these steps per index, and heartbeat
 * detection switches the exchange to a heartbeat reply. The format register must be set, and
 * service resolved, before the parse or build methods run.
 */
package com.seltaza.starring.dta.format;

import com.seltaza.starring.buffer.IBuffer;
import com.seltaza.starring.buffer.IFML;
import com.seltaza.starring.buffer.support.DefaultPeekableInputStream;
import com.seltaza.starring.buffer.support.InputStreamBuffer;
import com.seltaza.starring.buffer.support.ReadonlyByteBuffer;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.format.IBufferFormat;
import com.seltaza.starring.format.IFormat;
import com.seltaza.starring.format.support.AbstractFormatRegister;
import com.seltaza.starring.format.support.FormatParam;
import com.seltaza.starring.format.support.SignFmlMessageFormat;
import com.seltaza.starring.format.support.StandardSerialization;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.ExtCmLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.HeartbeatFMT;
import com.seltaza.starring.struct.dta.ServiceCountInfo;
import com.seltaza.starring.struct.format.Format;
import com.seltaza.starring.struct.service.IFmtGrp;
import com.seltaza.starring.struct.service.OFmtGrp;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.StringTool;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds the state of one exchange: the resolved service, the heartbeat flags and the current
 * direction type. The parse and build methods read and update these fields across calls, so call
 * order matters.
 */
public class FormatGroup {

	/**
	 * Not set by the constructor. Every parse and build method calls getFormat on it, so
	 * setAbstractFormatRegister must run before any of them.
	 */
	private AbstractFormatRegister abstractFormatRegister;

	/**
	 * REQUEST_TYPE and RESPONSE_TYPE are both 0, and RECEIVE_TYPE and SEND_TYPE are both 1. The
	 * code also passes these constants as a group index, so parseTranFormat(fmt, REQUEST_TYPE)
	 * works on __GDTA_FORMAT[0].
	 */
	public static final int REQUEST_TYPE = 0; // 请求类型

	public static final int RECEIVE_TYPE = 1; // 接收请求类型

	public static final int RESPONSE_TYPE = 0; // 响应类别

	public static final int SEND_TYPE = 1; // 请求类别

	/**
	 * Set by the service lookups in requestFormat, requestFile, sendFormat and recvFormat, or by
	 * setService. parseTranFormat, buildTranFormat and the event lookups in parseFormat and
	 * buildFormat dereference it without a null check, so it must be resolved first.
	 */
	private Service service;

	private IComm comm;

	private DtaParam dtaParm;

	private String tpid;

	/**
	 * Becomes true when dealHeartExpr matches, when a failed protocol parse falls back to the
	 * receive-heartbeat format, or in sendHeartFmt. Nothing here sets it back to false except
	 * setHeartbeatFlag. Once it is true, the group loops stop and responseFormat sends the
	 * heartbeat reply instead of a business response.
	 */
	private Boolean heartbeatFlag = false;
	
	// 标志是否为心跳表达式
	private boolean heartExpFlag = false;

	/**
	 * True only when both the global log parameters and this adapter's own log settings enable
	 * heartbeat logging. When it is false, heartbeat handling snapshots LOG_LIST and puts the
	 * snapshot back afterwards, so log entries added during the heartbeat are dropped.
	 */
	private boolean heartLog = false;

	private DTA dta;

	/**
	 * sendFormat and recvFormat set SEND_TYPE. The value decides whether parsePrtcFormat may fall
	 * back to a heartbeat format (REQUEST_TYPE only), and whether parseTranFormat tries the error
	 * format and updates node statistics (SEND_TYPE only).
	 */
	private int type = -1; // -1未赋值，0为解析请求，1为接收请求

	/**
	 * Passed to every comm.receive call. The heartbeat re-read in parsePrtcFormat uses timeOut +
	 * 30.
	 */
	private int timeOut = 0;

	/**
	 * Key into the runtime pool's instance map and the statistics calls, so it must be set before
	 * requestFormat or requestFile run.
	 */
	private long instId;

	/**
	 * Mark name set on the InputStreamBuffer just before a protocol parse. getBuffer with this
	 * name is later used to take out the data read from that point, for logging and for the
	 * heartbeat re-read.
	 */
	private final static String FG_BEGIN = "__FormatGroup_Begin";

	/**
	 * Used only for the updateNode statistics, which run when type is SEND_TYPE.
	 */
	private String nodeName;

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public long getInstId() {
		return instId;
	}

	public boolean isHeartExpFlag() {
		return heartExpFlag;
	}

	public void setHeartExpFlag(boolean heartExpFlag) {
		this.heartExpFlag = heartExpFlag;
	}

	public void setInstId(long instId) {
		this.instId = instId;
	}

	public static final int PRIO_NUM1 = 1;

	/**
	 * Resolves the adapter definition from the resource pool by name, and the admin configuration
	 * from the parameter pool at DtaInfo's current parameter version. heartLog is computed once
	 * here from both the global and the per-adapter settings.
	 */
	public FormatGroup(DtaParam dtaParam, IComm iCom, String tpId, int tOut) {
		dtaParm = dtaParam;
		comm = iCom;
		tpid = tpId;
		timeOut = tOut;
		dtaInfo = DtaInfo.getInstance();
		dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaParam.getName());
		admin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion())
				.getEsadmin();
		heartLog = admin.getLogParam().isHeartLog() && admin.getDtaParmMap().get(dtaParam.getName()).getDtaLog().isHeartLog();
	}

	/**
	 * 请求报文组,设置报文类别为请求
	 * 
	 * @param recpch
	 */
	public void requestFormat(boolean recpch) {
		// A true heartbeat expression ends request handling before anything is parsed.
		// heartbeatFlag stays set, so a following responseFormat sends the heartbeat reply.
		if (this.dealHeartExpr()) {
			return;
		}
		// Set before parsePrtcFormat so that a protocol parse failure on this path may fall back
		// to the receive-heartbeat format.
		this.type = REQUEST_TYPE;
		String outerSvcName = "";
		// 解析通信协议报文前事件
		String beforeEvent = dtaParm.getEvtIprtcfmtBegin();
		if (!StringTool.isNullOrEmpty(beforeEvent)) {
			TransLog.getInstance().info("解析协议报文前事件，表达式["+beforeEvent+"]");
			Expr.calc(beforeEvent, tpid, REQUEST_TYPE);
		}
		// With recpch false nothing is received here. parseTranFormat then relies on
		// __GDTA_FORMAT[0].__ITEMDATA already being in the pool.
		if (recpch) {
			parsePrtcFormat(REQUEST_TYPE); // 若接收报文,则解析通信报文
		}

		// 解析通信协议报文后事件
		String endEvent = dtaParm.getEvtIprtcfmtEnd();
		if (!StringTool.isNullOrEmpty(endEvent)) {
			TransLog.getInstance().info("解析协议报文后事件，表达式["+endEvent+"]");
			Expr.calc(endEvent, tpid, REQUEST_TYPE);
		}
		// A heartbeat recognised during protocol parsing needs no service, so resolution and
		// statistics are skipped.
		if (recpch && heartbeatFlag) {
			return;
		}
		int state = -1;

		// 获取内部服务名称
		String svcName = "";
		try {
			// The pool holds the external service code at this point. It is replaced by the
			// internal code, and the finally block at the end writes the internal code again
			// whatever the outcome.
			svcName = (String) EPOper.get(tpid,
					"__GDTA_FORMAT[0].__GDTA_SVCNAME");
			outerSvcName = svcName;

			svcName = getInnerSvcName(svcName);
			EPOper.put(tpid, "__GDTA_FORMAT[0].__GDTA_SVCNAME",
					svcName);
		} catch (BaseException be) {
			throw be;
		} catch (Exception e) {
			throw new BaseException("10000", e, new Object[] { "处理请求报文组requestFormat失败" });
		}
		// getInnerSvcName returns "" for a code with no mapping, so an unmapped external code ends
		// here with 10001.
		if (StringTool.isNullOrEmpty(svcName)) {
			throw new BaseException("10001", new Object[] { "处理请求报文时,外部服务码["
					+ outerSvcName + "]对应的内部服务码" });
		}

		// A missing adapter or service entry in the runtime pool surfaces as an exception inside
		// this block and is wrapped as 10000.
		try {
			DtaRunInfo runInfo = RuntimePool.getInstance()
					.getDtaInfoHashMap().get(dtaParm.getName());
			ServiceCountInfo svcInfo = runInfo
					.getSrvInfoHashMap().get(svcName);
			state = svcInfo.getState();
		} catch (Exception e) {
			throw new BaseException("10000", e, new Object[] { "处理请求报文时获取服务["
					+ svcName + "]的状态失败:" + e.getMessage() });
		}
		TransLog.getInstance().info(
				"检查服务状态，状态[" + (state == 0 ? "停止" : "运行") + "]");
		// State 0 is logged as stopped and rejected with 11232. Any other value lets the request
		// proceed.
		if (state == 0) { // 停止
			throw new BaseException("11232", new Object[] { dtaParm.getName(),
					svcName });
		}

		// The adapter's sync flag selects 2 instead of 1 for the statistics record started below.
		int dupFlag = 1;
		if (admin.getDtaParmMap().get(dtaInfo.getDtaName()).isDupFlag()) { // 接口同步标志
			dupFlag = 2;
		}
		// 更新服务统计信息
		DtaRunProcess.beginSrcRecStat(dtaInfo.getDtaName(), svcName,
				instId, 1, dtaInfo.getSeqNo(), dupFlag);

		DtaRunInfo dtaRunInfo = RuntimePool.getInstance()
				.getDtaInfoHashMap().get(dtaInfo.getDtaName());
		DtaInstInfo dtaInstInfo = dtaRunInfo.getDtaInstHashMap()
				.get(instId);
		dtaInstInfo.setThreadId(Thread.currentThread().getId());
		
		try {

			dtaInfo.setSvcName(svcName);

			service = (Service) PoolOperate.getResData(dtaParm.getName(),
					PoolOperate.SERVICE, svcName);
			ArrayList<IFmtGrp> iGrounp = (ArrayList<IFmtGrp>) service
					.getiFmtGList();
			// A non-empty input group list replaces the single-format path entirely. Both paths
			// end the method, and the finally block still restores the service name.
			if (iGrounp.size() > 0) {
				parseFormatGroup(tpid, iGrounp);
				if (!heartbeatFlag) {
					return;
				}
			} else {
				// The input format name comes from the service, then from the adapter default; if
				// both are empty the call fails with 11004. The output format is only resolved to
				// record its element name on DtaInfo.
				String iprtFmt = service.getiFmt();
				if (StringTool.isNullOrEmpty(iprtFmt)) {
					iprtFmt = dtaParm.getiFmt();
					if (StringTool.isNullOrEmpty(iprtFmt)) {
						throw new BaseException("11004",
								new Object[] { iprtFmt });
					}
				}

				Format format = (Format) PoolOperate.getResData(
						PoolOperate.FORMAT, iprtFmt);
				dtaInfo.setInElemName(format.getElemName());

				String ofmt = service.getoFmt();
				if (StringTool.isNullOrEmpty(ofmt)) {
					ofmt = dtaParm.getoFmt();
					if (!StringTool.isNullOrEmpty(ofmt)) {
						format = (Format) PoolOperate.getResData(
								PoolOperate.FORMAT, ofmt);
						dtaInfo.setOutElemName(format.getElemName());
					}
				} else {
					format = (Format) PoolOperate.getResData(
							PoolOperate.FORMAT, ofmt);
					dtaInfo.setOutElemName(format.getElemName());
				}
				// REQUEST_TYPE here acts as group index 0.
				parseTranFormat(iprtFmt,REQUEST_TYPE);
			}

		} catch (BaseException be) {
			throw be;
		} catch (Exception e) {
			throw new BaseException("10000", e,
					new Object[] { "处理请求报文组requestFormat失败:" + e.getMessage() });
		} finally {
			EPOper.put(tpid, "__GDTA_FORMAT[0].__GDTA_SVCNAME",
					svcName);
		}
	}
	
	/**
	 * Does the same service resolution, state check, statistics start and thread recording as
	 * requestFormat, but receives and parses nothing. Only service and the pool's service name are
	 * set.
	 */
	public void requestFile(){
		int state = -1;

		// 获取内部服务名称
		String svcName = "";
		String outerSvcName = "";
		try {
			svcName = (String) EPOper.get(tpid,
					"__GDTA_FORMAT[0].__GDTA_SVCNAME");
			outerSvcName = svcName;

			svcName = getInnerSvcName(svcName);
			EPOper.put(tpid, "__GDTA_FORMAT[0].__GDTA_SVCNAME",
					svcName);
		} catch (BaseException be) {
			throw be;
		} catch (Exception e) {
			throw new BaseException("10000", e, new Object[] { "处理请求报文组requestFormat失败" });
		}
		if (StringTool.isNullOrEmpty(svcName)) {
			throw new BaseException("10001", new Object[] { "处理请求报文时,外部服务码["
					+ outerSvcName + "]对应的内部服务码" });
		}

		try {
			DtaRunInfo runInfo = RuntimePool.getInstance()
					.getDtaInfoHashMap().get(dtaParm.getName());
			ServiceCountInfo svcInfo = runInfo
					.getSrvInfoHashMap().get(svcName);
			state = svcInfo.getState();
		} catch (Exception e) {
			throw new BaseException("10000", e, new Object[] { "处理请求报文时获取服务["
					+ svcName + "]的状态失败:" + e.getMessage() });
		}
		TransLog.getInstance().info(
				"检查服务状态，状态[" + (state == 0 ? "停止" : "运行") + "]");
		if (state == 0) { // 停止
			throw new BaseException("11232", new Object[] { dtaParm.getName(),
					svcName });
		}

		int dupFlag = 1;
		if (admin.getDtaParmMap().get(dtaInfo.getDtaName()).isDupFlag()) { // 接口同步标志
			dupFlag = 2;
		}
		// 更新服务统计信息
		DtaRunProcess.beginSrcRecStat(dtaInfo.getDtaName(), svcName,
				instId, 1, dtaInfo.getSeqNo(), dupFlag);

		DtaRunInfo dtaRunInfo = RuntimePool.getInstance()
				.getDtaInfoHashMap().get(dtaInfo.getDtaName());
		DtaInstInfo dtaInstInfo = dtaRunInfo.getDtaInstHashMap()
				.get(instId);
		dtaInstInfo.setThreadId(Thread.currentThread().getId());
		
		try {

			dtaInfo.setSvcName(svcName);
			service = (Service) PoolOperate.getResData(dtaParm.getName(),
					PoolOperate.SERVICE, svcName);
		} catch (BaseException be) {
			throw be;
		} catch (Exception e) {
			throw new BaseException("10000", e, new Object[] { "处理请求服务获取失败:" + e.getMessage() });
		} finally {
			EPOper.put(tpid, "__GDTA_FORMAT[0].__GDTA_SVCNAME",
					svcName);
		}
	}

	/**
	 * 响应报文组,设置报文为响应
	 * 
	 * @param successFlag
	 */
	public void responseFormat(boolean successFlag) {
		String svcNameIn = "";

		byte[] data = null;
		LinkedBlockingQueue<String[]> copyLogList = null;
		// Heartbeat path: builds the configured send-heartbeat format from pool data at group 0,
		// optionally logs it, and sends it as-is. It returns without building any business
		// response.
		if (heartbeatFlag) {
			try {
				if (!heartLog) {
					copyLogList = new LinkedBlockingQueue<String[]>();
					LinkedBlockingQueue<String[]> logList = (LinkedBlockingQueue<String[]>) GVarContainer
							.getVar("LOG_LIST");
					copyLogList.addAll(logList);
				}
				String heartFmtStr = dtaParm.getHeartbeatFMT()
						.getSendHeartbeatFMT();
				FormatParam p = new FormatParam();
				p.setFormatRegister(abstractFormatRegister);
				p.setEpId(tpid);
				p.setFormat((Format) PoolOperate.getResData(
						PoolOperate.FORMAT, heartFmtStr));
				p.setGroupId(0);
				p.setFormatName(heartFmtStr);
				p.setSerialization(new StandardSerialization());
				byte[] bytes = abstractFormatRegister.getFormat(p)
			            .IOFBuildFmt(p);
				data = bytes;
				if (heartLog) {
					ExtCmLog log = new ExtCmLog();
					String svcName = null;
					String extCode = null;
					if (service != null) {
						svcName = service.getName();
						if (StringTool.isNullOrEmpty(service.getExtCode())
								&& StringTool.isNullOrEmpty(service
										.getExtCodeExpr())) {
							extCode = service.getName();
						} else if (!StringTool.isNullOrEmpty(service
								.getExtCode())) {
							extCode = service.getExtCode();
						} else {
							Object extCodeObj = Expr.calc(service
									.getExtCodeExpr(), dtaInfo.getTpId(),
									REQUEST_TYPE);
							extCode = extCodeObj.toString();
						}
					}
					log.writeTranLog(SEND_TYPE, dtaParm.getName(), svcName,
							extCode, dtaInfo.getThirdIp(), dtaInfo
									.getThirdPort(), data, dtaParm
									.getProtocolType());

				}
				// Sent with a null target, unlike buildPrtcFormat, which passes the pool's service
				// name.
				comm.send(null, bytes, bytes.length);
			} catch (BaseException be) {
				throw be;
			} catch (Exception e) {
				throw new BaseException("11231", e, new Object[] {
						dtaParm.getName(), "responseFormat" });
			} finally {
				// With heartLog off, the LOG_LIST snapshot replaces the live list. With it on, the
				// collected log is written to file.
				if (heartbeatFlag) {
					if (!heartLog) {
						GVarContainer.setVar("LOG_LIST", copyLogList);
					} else {
						new BaseLog().writeLogToFile();
					}
				}
			}
			return;
		}
		try {
			// Turns the internal name back into the external code before building, because
			// buildPrtcFormat reads the pool's service name as the send target.
			if (service != null) {
				String svcName = this.getOuterSvcName(service.getName());
				EPOper.put(tpid, "__GDTA_FORMAT[0].__GDTA_SVCNAME",
						svcName);
			}
			if (successFlag) { // 成功
				// If no service was resolved on the request side, the name currently in the pool
				// is used directly for the lookup.
				if (service == null) {
					String svcName = (String) EPOper.get(tpid,
							"__GDTA_FORMAT[0].__GDTA_SVCNAME");
					service = (Service) PoolOperate.getResData(
							dtaParm.getName(), PoolOperate.SERVICE,
							svcName);
				}
				ArrayList<OFmtGrp> iGrounp = (ArrayList<OFmtGrp>) service
						.getoFmtGList();
				if (iGrounp.size() > 0) {
					buildFormatGroup(tpid, iGrounp);
				} else {
					String ofmt = service.getoFmt();
					buildTranFormat(ofmt,RESPONSE_TYPE);
				}
			} else {
				// On failure the adapter's error format, if any, is built into __GDTA_FORMAT[0] in
				// place of the transaction format. Without it, the normal output formats are used:
				// service groups, then the service format, then the adapter default.
				String errFmt = dtaParm.getErrFmt();
				if (!StringTool.isNullOrEmpty(errFmt)) {
					FormatParam p = new FormatParam();
					p.setFormatRegister(abstractFormatRegister);
					p.setEpId(tpid);
					p.setFormat((Format) PoolOperate.getResData(
							PoolOperate.FORMAT, errFmt));
					p.setGroupId(0);
					p.setFormatName(errFmt);
					p.setSerialization(new StandardSerialization());
					byte[] bytes = abstractFormatRegister.getFormat(p)
					        .IOFBuildFmt(p);
					EPOper
							.put(tpid, "__GDTA_FORMAT[0].__GDTA_ITEMDATA", bytes);
					EPOper.put(tpid, "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", bytes.length);
				} else {
					if (service == null) {
						String ofmt = dtaParm.getoFmt();
						if (StringTool.isNullOrEmpty(ofmt)) {
							throw new BaseException("11004", new Object[] { "该服务"
									+ svcNameIn + "未定义交易报文!" });
						}
						buildTranFormat(ofmt,RESPONSE_TYPE);
					} else {
						ArrayList<OFmtGrp> iGrounp = (ArrayList<OFmtGrp>) service
								.getoFmtGList();
						if (iGrounp.size() > 0) {
							buildFormatGroup(tpid, iGrounp);
						} else {
							String ofmt = service.getoFmt();
							if (StringTool.isNullOrEmpty(ofmt)) {
								ofmt = dtaParm.getoFmt();
								if (StringTool.isNullOrEmpty(ofmt)) {
									throw new BaseException("11004",
											new Object[] { "该服务" + svcNameIn
													+ "未定义交易报文!" });
								}
							}
							buildTranFormat(ofmt,RESPONSE_TYPE);
						}
					}
				}
			}// end successflag
			// Every non-heartbeat path ends by wrapping and sending group 0 through the protocol
			// layer.
			this.type = RESPONSE_TYPE;
			buildPrtcFormat(RESPONSE_TYPE);
		} catch (BaseException be) {
			throw be;
		} catch (Exception e) {
			throw new BaseException("10000", e, new Object[] { "组织响应报文组responseFormat失败："
					+ e.getMessage() });
		}
	}

	/**
	 * 请求报文组,设置报文类别为发送
	 * 
	 * @param recpch
	 */
	public void sendFormat(boolean recpch) {
		// Looks up the service with the internal name before switching the pool to the external
		// code. In the group case each item is built and sent by buildFormat. Only the
		// single-format case calls buildPrtcFormat here.
		type = SEND_TYPE;

		try {
			String svcName = (String) EPOper.get(tpid,
					"__GDTA_FORMAT[0].__GDTA_SVCNAME");
			service = (Service) PoolOperate.getResData(dtaParm.getName(),
					PoolOperate.SERVICE, svcName);
			svcName = getOuterSvcName(svcName);
			EPOper.put(tpid, "__GDTA_FORMAT[0].__GDTA_SVCNAME",
					svcName);
			ArrayList<OFmtGrp> iGrounp = (ArrayList<OFmtGrp>) service
					.getoFmtGList();
			if (iGrounp.size() > 0) {
				buildFormatGroup(tpid, iGrounp);
			} else {
				String ofmt = service.getoFmt();
				if (StringTool.isNullOrEmpty(ofmt)) {
					ofmt = dtaParm.getoFmt();
					if (StringTool.isNullOrEmpty(ofmt)) {
						throw new BaseException("11004",
								new Object[] { "该服务" + svcName + "未定义交易报文!" });
					}
				}

				buildTranFormat(ofmt,REQUEST_TYPE);
				this.type = SEND_TYPE;
				buildPrtcFormat(REQUEST_TYPE);
			}
		} catch (BaseException be) {
			throw be;
		} catch (Exception e) {
			throw new BaseException("10000", e, new Object[] { "发送外部请求报文处理失败:"
					+ e.getMessage() });
		}
	}

	/**
	 * 接收请求处理
	 */
	public void recvFormat() {
		// The length is cleared so that, if the protocol layer records none, parseTranFormat uses
		// the received array's length rather than the length stored for the outgoing message.
		type = SEND_TYPE;
		// 清空接收电文长度
		EPOper.put(tpid, "__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH[0]", null);

		// 解析通信协议报文前事件
		String beforeEvent = dtaParm.getEvtIprtcfmtBegin();
		if (!StringTool.isNullOrEmpty(beforeEvent)) {
			TransLog.getInstance().info("解析协议报文前事件，表达式["+beforeEvent+"]");
			Expr.calc(beforeEvent, tpid, REQUEST_TYPE);
		}
		parsePrtcFormat(REQUEST_TYPE);

		// 解析通信协议报文后事件
		String endEvent = dtaParm.getEvtIprtcfmtEnd();
		if (!StringTool.isNullOrEmpty(endEvent)) {
			TransLog.getInstance().info("解析协议报文后事件，表达式["+endEvent+"]");
			Expr.calc(endEvent, tpid, REQUEST_TYPE);
		}

		// Normally already set by sendFormat. Otherwise it is resolved from the name in the pool.
		if (service == null) {
			String svcName = (String) EPOper.get(tpid,
					"__GDTA_FORMAT[0].__GDTA_SVCNAME");
			service = (Service) PoolOperate.getResData(dtaParm.getName(),
					PoolOperate.SERVICE, svcName);
		}
		// 解析请求数据链
		ArrayList<IFmtGrp> iGrounp = (ArrayList<IFmtGrp>) service
				.getiFmtGList();
		try {
			if (iGrounp.size() > 0) {
				parseFormatGroup(tpid, iGrounp);
			} else {
				String iprtFmt = service.getiFmt();
				if (StringTool.isNullOrEmpty(iprtFmt)) {
					iprtFmt = dtaParm.getiFmt();
					if (StringTool.isNullOrEmpty(iprtFmt)) {
						throw new BaseException("11004");
					}
				}
				parseTranFormat(iprtFmt,REQUEST_TYPE);
			}
		} catch (BaseException be) {
			throw be;
		} catch (Exception e) {
			// Non-BaseException failures are written to the error log and the transaction log
			// before being wrapped as 10000.
			new ErrLog().errlog("10000", new Object[] { "接收外部请求报文处理(recvFormat)失败:"
					+ e.getMessage() });
			TransLog.getInstance().error(
					"接收外部请求报文处理(recvFormat)失败:" + e.getMessage());
			throw new BaseException("10000", e, new Object[] { "接收外部请求报文处理(recvFormat)失败:"
					+ e.getMessage() });
		}
	}

	/**
	 * 循环请求报文处理
	 * 
	 * @param epID
	 * @param iGrounp
	 */
	private void parseFormatGroup(String epID, ArrayList<IFmtGrp> iGrounp) {
		// Each group entry is handled one of three ways. With a count expression, it parses items
		// 0..n-1 and stores n in the retCycle element; a count of 3 parses indexes 0, 1 and 2 and
		// stores 3. With a condition, it defers to cycleFmt. Otherwise it parses index 0 and
		// stores 1. The count expression must evaluate to an Integer.
		for (IFmtGrp fg : iGrounp) {
			String cycleNumStr = fg.getCycle();
			String cycleCondStr = fg.getCycleCond();
			String tempElement = fg.getRetCycle();
			if (!StringTool.isNullOrEmpty(cycleNumStr)) {
				int cycleNum = (Integer) Expr.calc(cycleNumStr, tpid,
						REQUEST_TYPE);
				int cycle = 0;
				try {
					for (; cycle < cycleNum; cycle++) {

						parseFormat(tpid, fg, cycle);
						// A heartbeat seen on a later item's protocol message abandons the whole
						// group list, not just this entry.
						if (heartbeatFlag) {
							return;
						}

					}
				} catch (BaseException be) {
					throw be;
				} catch (Exception e) {
					throw new BaseException("11000", new Object[] { "解析报文组异常",
							e });
				}
				// The count is only written after the loop finishes, since failures propagate out
				// of the loop.
				if (StringTool.isNullOrEmpty(tempElement)) {
					continue;
				}
				EPOper.put(tpid, tempElement, cycle);
				continue;
			}

			if (!StringTool.isNullOrEmpty(cycleCondStr)) {
				int cycle = 0;
				cycleFmt(fg, cycle);
				continue;
			}

			parseFormat(epID, fg, REQUEST_TYPE);

			if (StringTool.isNullOrEmpty(tempElement)) {
				continue;
			}
			EPOper.put(tpid, tempElement, 1);
		}
	}

	/**
	 * 用于循环条件中 报文的解析
	 * 
	 * @param fg
	 * @param cycle
	 */
	private void cycleFmt(IFmtGrp fg, int cycle) {
		// Each true evaluation parses one more item. The condition is re-evaluated before every
		// item. For example, a condition true three times parses items 0, 1 and 2 and stores 3.
		String cycleCondStr = fg.getCycleCond();
		// The condition must evaluate to a Boolean. If it is false at the start, nothing is parsed
		// and the retCycle element is left untouched.
		if (!StringTool.isNullOrEmpty(cycleCondStr)) {
			boolean flag = (Boolean) Expr
					.calc(cycleCondStr, tpid, REQUEST_TYPE);
			while (flag) {
				DtaInfo dtaInfo = DtaInfo.getInstance();
				// Before every item the pool's service name is rewritten from DtaInfo, and the
				// item index is recorded on DtaInfo.
				EPOper.put(dtaInfo.getTpId(), "__GDTA_FORMAT[0].__GDTA_SVCNAME", dtaInfo.getSvcName());
				dtaInfo.setIndex(cycle);
				parseFormat(tpid, fg, cycle);
				if (heartbeatFlag) {
					return;
				}
				cycle++;
				String tempElement = fg.getRetCycle();
				if (!StringTool.isNullOrEmpty(tempElement)) {
					EPOper.put(tpid, tempElement, cycle);
				}
				flag = (Boolean) Expr.calc(cycleCondStr, tpid, REQUEST_TYPE);
			}
		}
	}

	/**
	 * 请求报文内容,并判断组包
	 * 
	 * @param epID
	 * @param oGrounp
	 */
	private void buildFormatGroup(String epID, ArrayList<OFmtGrp> oGrounp) {
		// Mirrors parseFormatGroup for output groups, with one difference. In a counted loop, a
		// non-BaseException is logged as 11005 and ends the loop, and the number of finished items
		// is still stored. For example, a count of 5 that fails at item 2 builds items 0 and 1 and
		// stores 2.
		for (OFmtGrp fg : oGrounp) {
			String cycleNumStr = fg.getCycle();
			String cycleCondStr = fg.getCycleCond();
			String tempElement = fg.getRetCycle();
			if (!StringTool.isNullOrEmpty(cycleNumStr)) {
				int cycleNum = (Integer) Expr.calc(cycleNumStr, tpid, RESPONSE_TYPE);
				int cycle = 0;
				try {
					for (; cycle < cycleNum; cycle++) {
						buildFormat(tpid, fg, cycle);
					}
				} catch (BaseException be) {
					throw be;
				} catch (Exception e) {
					new ErrLog().errlog("11005", new Object[] { e, fg.getmFmt() });
				}
				// 将循环结果存入公共变量池
				if (!StringTool.isNullOrEmpty(tempElement)) {
					EPOper.put(tpid, tempElement, cycle);
				}
				continue;
			}

			if (!StringTool.isNullOrEmpty(cycleCondStr)) {
				int cycle = 0;
				cycleFmt(fg, cycle);
				continue;
			}

			// A group entry without a count or condition is built once at index 0, and the count
			// element is set to 1.
			buildFormat(epID, fg, 0);

			if (StringTool.isNullOrEmpty(tempElement)) {
				continue;
			}
			EPOper.put(tpid, tempElement, 1);
		}
	}

	/**
	 * 用于循环条件中 报文的组织
	 * 
	 * @param fg
	 * @param cycle
	 */
	private void cycleFmt(OFmtGrp fg, int cycle) {
		String cycleCondStr = fg.getCycleCond();
		if (!StringTool.isNullOrEmpty(cycleCondStr)) {
			boolean flag = (Boolean) Expr
					.calc(cycleCondStr, tpid, RESPONSE_TYPE);
			// Unlike the input variant, there is no heartbeat check and the service name is not
			// rewritten. The loop ends only when the condition turns false.
			while (flag) {
				DtaInfo dtaInfo = DtaInfo.getInstance();
				// The same loop as the input variant. The count element is written after every item.
				dtaInfo.setIndex(cycle);
				buildFormat(tpid, fg, cycle);
				cycle++;
				EPOper.put(tpid, fg.getRetCycle(), cycle);
				flag = (Boolean) Expr.calc(cycleCondStr, tpid, RESPONSE_TYPE);
			}
		}
	}

	
	private void parseFormat(String epID, IFmtGrp iFmtGrp, int idx) {
		String fmtStr = iFmtGrp.getmFmt();
		// Item 0 reuses the protocol message already received by the caller. Each later index
		// receives and parses a new protocol message into its own __GDTA_FORMAT[idx], with the
		// protocol before and after events around it.
		if (idx != 0) {
			// 解析通信协议报文前事件
			String beforeEvent = dtaParm.getEvtIprtcfmtBegin();
			if (!StringTool.isNullOrEmpty(beforeEvent)) {
				TransLog.getInstance().info("解析协议报文前事件，表达式["+beforeEvent+"]");
				Expr.calc(beforeEvent, tpid, REQUEST_TYPE);
			}
			parsePrtcFormat(idx);

			// 解析通信协议报文后事件
			String endEvent = dtaParm.getEvtIprtcfmtEnd();
			if (!StringTool.isNullOrEmpty(endEvent)) {
				TransLog.getInstance().info("解析协议报文后事件，表达式["+endEvent+"]");
				Expr.calc(endEvent, tpid, REQUEST_TYPE);
			}
			// A heartbeat received in place of a later item stops this item before any transaction
			// parsing.
			if (heartbeatFlag) {
				return;
			}
		}
		parseTranFormat(fmtStr, idx);
		
		boolean eFmtFlag = false;
		String efmtStr = iFmtGrp.geteFmt();
		String eFmtCond = iFmtGrp.geteFmtCond();
		// An extra format, optionally guarded by a condition, is built after the item is parsed
		// and sent back through the protocol layer at the same index. Service output events, with
		// adapter fallback, run around it.
		if (!StringTool.isNullOrEmpty(efmtStr)) {
			if (!StringTool.isNullOrEmpty(eFmtCond)) {
				boolean flag = (Boolean) Expr.calc(eFmtCond, tpid, REQUEST_TYPE);
				if (flag) {
					eFmtFlag = true;
				}
			} else {
				eFmtFlag = true;
			}
			if (eFmtFlag) {
				// 组织交易报文前事件
				String beginEvt = service.getEvtOfmtBegin();
				if (StringTool.isNullOrEmpty(beginEvt)) {
					beginEvt = dtaParm.getEvtOfmtBegin();
				}
				if (!StringTool.isNullOrEmpty(beginEvt)) {
					Expr.calc(beginEvt, tpid, REQUEST_TYPE);
					TransLog.getInstance().info("组织交易报文前事件，表达式["+beginEvt+"]");
				}
				FormatParam p = new FormatParam();
				p.setFormatRegister(abstractFormatRegister);
				p.setEpId(tpid);
				p.setFormat((Format) PoolOperate.getResData(
						PoolOperate.FORMAT, efmtStr));
				p.setGroupId(0);
				p.setFormatName(efmtStr);
				p.setSerialization(new StandardSerialization());
				byte[] bytes = abstractFormatRegister.getFormat(p)
			            .IOFBuildFmt(p);
				// Stored under this index so that buildPrtcFormat(idx) picks up exactly these
				// bytes.
				int len = bytes.length;
				EPOper.put(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA", bytes);
				EPOper.put(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA_LENGTH", len);
				// 组织协议转报文
				buildPrtcFormat(idx);
				// 组织交易报文后事件
				String endEvt = service.getEvtOfmtEnd();
				if (StringTool.isNullOrEmpty(endEvt)) {
					endEvt = dtaParm.getEvtOfmtEnd();
				}
				if (!StringTool.isNullOrEmpty(endEvt)) {
					Expr.calc(endEvt, tpid, REQUEST_TYPE);
					TransLog.getInstance().info("组织交易报文后事件,表达式["+endEvt+"]");
				}
			}
		}
	}

	/**
	 * 响应报文过程
	 * 
	 * @param epID
	 * @param oFmtGrp
	 * @param idx
	 */
	private void buildFormat(String epID, OFmtGrp oFmtGrp, int idx) {
		// Builds and sends item idx. If an extra format applies, it then receives a reply and
		// parses it into group idx, with the service or adapter input events around it. A
		// BaseException in that step is only logged as 11000, so the group carries on.
		String fmtStr = oFmtGrp.getmFmt();
		buildTranFormat(fmtStr, idx);
		this.buildPrtcFormat(idx);
		boolean eFmtFlag = false;
		String efmtStr = oFmtGrp.geteFmt();
		String eFmtCond = oFmtGrp.geteFmtCond();
		if (!StringTool.isNullOrEmpty(efmtStr)) {
			if (!StringTool.isNullOrEmpty(eFmtCond)) {
				boolean flag = (Boolean) Expr.calc(eFmtCond, tpid,
						RESPONSE_TYPE);
				if (flag) {
					eFmtFlag = true;
				}
			} else {
				eFmtFlag = true;
			}
			if (eFmtFlag) {
				byte[] bytes = null;
				try {

					// 解析辅报文前事件
					String beginEvent = service.getEvtIfmtBegin();
					if (StringTool.isNullOrEmpty(beginEvent)) {
						beginEvent = dtaParm.getEvtIfmtBegin();
					}
					if (!StringTool.isNullOrEmpty(beginEvent)) {
						Expr.calc(beginEvent, tpid, RESPONSE_TYPE);
						TransLog.getInstance().info("解析辅报文的交易报文前事件，表达式["+beginEvent+"]");
					}
					bytes = comm.receive(null, this.timeOut);
					int returnCount = 0;

					// A null result means the session works in stream mode, so the reply is parsed
					// straight from the session's input stream.
					if (bytes == null) {
						InputStream input = comm.getICommSession()
								.getInputStream();
						FormatParam param = new FormatParam();
						param.setFormatName(efmtStr);
						param.setEpId(tpid);
						param.setGroupId(idx);
						param.setFormatRegister(abstractFormatRegister);
						param.setSerialization(new StandardSerialization());
						abstractFormatRegister.getFormat(param).IOFParseFmt(
						        input, param);
					} else {
						FormatParam param = new FormatParam();
						param.setFormatName(efmtStr);
						param.setEpId(tpid);
						param.setGroupId(idx);
						returnCount = bytes.length;
						param.setFormatRegister(abstractFormatRegister);
						param.setSerialization(new StandardSerialization());
						abstractFormatRegister.getFormat(param).IOFParseFmt(
						        bytes, 0, returnCount, param);
					}
					// 解析辅报文后事件
					String endEvent = service.getEvtIfmtEnd();
					if (StringTool.isNullOrEmpty(endEvent)) {
						endEvent = dtaParm.getEvtIfmtEnd();
					}
					if (!StringTool.isNullOrEmpty(endEvent)) {
						TransLog.getInstance().info("解析辅报文的交易报文后事件，表达式["+endEvent+"]");
						Expr.calc(endEvent, tpid, RESPONSE_TYPE);
					}
				} catch (BaseException be) {
					new ErrLog().errlog("11000", new Object[] { be,
							"辅报文：" + efmtStr });

				}
			}
		}
	}

	/**
	 * 解析报文处理定义
	 * 
	 * @param idx
	 */
	private void parsePrtcFormat(int idx) {
		String iPrtFmt = dtaParm.getiPrtcFmt();
		String heartFmt = "";
		TransLog.getInstance().info("解析协议报文:" + iPrtFmt);
		// When platformStatus is 0 and the adapter is a source in request role or a destination in
		// response role, receiving is refused with 10008.
		if (dta.getDtaParm().getConsType() != 0) {
			if ((DtaRunInfo.platformStatus == 0)
					&& ((dta.getDtaParm().getConsType() == SystemParameter.DTAPARM_CONSTYPE_SOUR && dta
							.getDtaParm().getRoleType() == SystemParameter.DTAPARM_ROLETYPE_REQ) || (dta
							.getDtaParm().getConsType() == SystemParameter.DTAPARM_CONSTYPE_DES && dta
							.getDtaParm().getRoleType() == SystemParameter.DTAPARM_ROLETYPE_RSP))) {
				throw new BaseException("10008");
			}
		}
		byte[] bytes = null;
		byte[] data = null;

		InputStreamBuffer buffer = null;
		InputStream input = null;
		PushbackInputStream pushbackInput = null;
		try {
			// The optional start delimiter is converted with ISO-8859-1, which maps each character
			// to exactly one byte.
			String start = dtaParm.getfMTRecvBegin();
			byte[] dlmtByte = null;
			if (!StringTool.isNullOrEmpty(start)) {
				dlmtByte = start.getBytes("iso8859-1");
			}
			bytes = comm.receive(null, this.timeOut);
			if (!StringTool.isNullOrEmpty(iPrtFmt)) {
				// The length is cleared before parsing so that a value left from an earlier
				// message at this index does not survive.
				EPOper.put(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA_LENGTH", null);
				int returnCount = 0;
				if (bytes == null) {	// 获取到的数据为NULL表明为缓存模式
					input = comm.getICommSession().getInputStream();
					
					if (dlmtByte != null) {
						IBuffer inBuffer = new InputStreamBuffer(input);
						// A true result from skipTo raises 11230 with the format name and the
						// delimiter.
						if (inBuffer.skipTo(dlmtByte)) {
							throw new BaseException("11230", new Object[] {
									iPrtFmt, start });
						}
					}

					// Marked just before parsing so the data consumed by the format can be taken
					// out afterwards and logged in the finally block.
					buffer = new InputStreamBuffer(input);
					buffer.mark(FG_BEGIN);
					FormatParam param = new FormatParam();
					param.setFormatName(iPrtFmt);
					param.setEpId(tpid);
					param.setGroupId(idx);
					param.setFormatRegister(abstractFormatRegister);
					param.setSerialization(new StandardSerialization());
					// Formats that implement IBufferFormat read from the marked buffer. Other
					// formats read the raw input stream.
					if (abstractFormatRegister.getFormat(param) instanceof IBufferFormat) {
						((IBufferFormat) abstractFormatRegister.getFormat(param))
								.IOFParseFmt(buffer, null, null, null, param);
					} else {
						abstractFormatRegister.getFormat(param).IOFParseFmt(
								input, param);
					}
					IBuffer dataBuf = buffer.getBuffer(FG_BEGIN);// 截取通信报文数据区
					data = dataBuf.getAllData();
					
				} else {
					// Byte mode stores the raw message first, skips the delimiter when one is
					// configured, and parses with the full received length as count.
					data =bytes;
					returnCount = bytes.length;
					EPOper.put(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA", bytes);
					EPOper.put(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA_LENGTH", bytes.length);
					IBuffer inBuffer = new ReadonlyByteBuffer(bytes);
					if (dlmtByte != null) {
						if (inBuffer.skipTo(dlmtByte)) {
							throw new BaseException("11230", new Object[] {
									iPrtFmt, start });
						}
						inBuffer.skip(dlmtByte.length);
					}
					FormatParam formatParam = new FormatParam();
					formatParam.setFormatRegister(abstractFormatRegister);
					formatParam.setEpId(tpid);
					formatParam.setGroupId(idx);
					formatParam.setFormatName(iPrtFmt);
					formatParam.setSerialization(new StandardSerialization());
					abstractFormatRegister.getFormat(formatParam).IOFParseFmt(
							inBuffer.getBuffer().getAllData(), 0, returnCount,
							formatParam);
				}
			} else {	// 没有定义协议报文
				// Without a protocol format, received bytes become the item data as-is. If nothing
				// was received, the pool's existing item data is only picked up for logging.
				if (null != bytes) {
					data =bytes;
					EPOper.put(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA", data);
					EPOper.put(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA_LENGTH", data.length);
				} else {
					data = (byte[]) EPOper.get(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA");
				}
			}

		} catch (Exception e) {
			// Only on the request path may a parse failure be treated as a heartbeat, and only if
			// a receive-heartbeat format is configured. Otherwise the request path fails with
			// 10000, and other paths rethrow the BaseException or wrap the failure as 11241.
			e.printStackTrace(BaseLog.getExpOut());
			if (this.type == REQUEST_TYPE) {
				// 请求报文
				HeartbeatFMT heart =dtaParm.getHeartbeatFMT();
				if (heart != null&&this.type == REQUEST_TYPE) {
					heartFmt =heart.getRecvHeartbeatFmt();
				}
				if (!StringTool.isNullOrEmpty(heartFmt)) {
					heartbeatFlag = true;
					LinkedBlockingQueue<String[]> copyLogList = null;
					if (!heartLog) {
						 copyLogList = new LinkedBlockingQueue<String[]>();
						 LinkedBlockingQueue<String[]> logList = (LinkedBlockingQueue<String[]>) GVarContainer.getVar("LOG_LIST");
						 copyLogList.addAll(logList);
					}

					try {
						// In byte mode buffer is null, so nothing is reparsed; the method just
						// returns with heartbeatFlag set.
						if (null!=buffer) {
							bytes = comm.receive(null,timeOut+30);		//由于数据不够缓存，需重新封装缓存池中的数据, 同时扩展超时时间
							IBuffer dataBuf = buffer.getBuffer(FG_BEGIN);
							data = dataBuf.getAllData();
							// The bytes already consumed are pushed back so the heartbeat format
							// sees the message from its start. This requires the session stream to
							// be a PushbackInputStream; any other stream fails the cast and
							// becomes 11000.
							pushbackInput = (PushbackInputStream) input;
							if(data!=null){
								pushbackInput.unread(data,0,data.length);
							}

							buffer = new InputStreamBuffer(pushbackInput);
							buffer.mark(FG_BEGIN);
							FormatParam param = new FormatParam();
							param.setSerialization(new StandardSerialization());
							param.setFormatName(heartFmt);
							param.setEpId(tpid);
							param.setGroupId(idx);
							TransLog.getInstance().info("解析心跳报文:"+heartFmt);
							if (abstractFormatRegister.getFormat(param) instanceof IBufferFormat) {
								((IBufferFormat) abstractFormatRegister.getFormat(param))
										.IOFParseFmt(buffer, null, null, null, param);
								dataBuf = buffer.getBuffer(FG_BEGIN);
								data = dataBuf.getAllData();
							} else {
								abstractFormatRegister.getFormat(param).IOFParseFmt(pushbackInput, param);
								data = (byte[]) EPOper.get(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA");
							}
						} 
					} catch (BaseException be) {
						throw be;
					} catch (Exception e1) {

						throw new BaseException("11000", e1,
								new Object[] { "心跳报文：" + heartFmt });

					} finally {
						if (!heartLog) {
							GVarContainer.setVar(
									"LOG_LIST", copyLogList);
						}
					}

					// Returning here skips the copy to __ITEMDATA at the end, so no transaction
					// format sees heartbeat data.
					return;
				}
				throw new BaseException("10000", e,
						new Object[] { "协议报文解析失败后，获取心跳报文名称为空！" });
			}
			if (e instanceof BaseException) {
				throw (BaseException) e;
			} else {
				throw new BaseException("11241", e, new Object[] {
						dtaParm.getName(), service == null ? null : service.getName() });
			}
		} finally {
			// The received data is logged as direction 2 only when a protocol format is defined
			// and this is not a heartbeat, or when it is a heartbeat and heartLog is on. The
			// external code is the service's code, else its expression result, else its name.
			if (data != null) {
				ExtCmLog log = new ExtCmLog();
				String dtaName = null;
				String svcName = null;
				String extCode = null;
				int type = 0;
				if (dtaParm != null) {
					dtaName = dtaParm.getName();
					type = dtaParm.getProtocolType();
				}
				if (service != null) {
					svcName = service.getName();
					if (StringTool.isNullOrEmpty(service.getExtCode())
							&& StringTool.isNullOrEmpty(service
									.getExtCodeExpr())) {
						extCode = service.getName();
					} else if (!StringTool
							.isNullOrEmpty(service.getExtCode())) {
						extCode = service.getExtCode();
					} else {
						Object extCodeObj = Expr.calc(service
								.getExtCodeExpr(), dtaInfo.getTpId(),
								REQUEST_TYPE);
						extCode = extCodeObj.toString();
					}
				}
				if ((!StringTool.isNullOrEmpty(iPrtFmt) && !this.heartbeatFlag)
						|| (this.heartbeatFlag && heartLog)) {
					log.writeTranLog(2,
							dtaName, svcName, extCode, dtaInfo.getThirdIp(),
							dtaInfo.getThirdPort(), data, type);
				}

			}
		}
		// These copies hand the protocol layer's result to parseTranFormat, which reads the
		// __ITEMDATA fields.
		EPOper.copy(tpid, tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA",
				"__GDTA_FORMAT[" + idx + "].__ITEMDATA");
		EPOper.copy(tpid, tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA_LENGTH",
				"__GDTA_FORMAT[" + idx + "].__ITEMDATA_LENGTH");

	}
	

	/**
	 * Receives one message, from the byte result or else the session stream, parses it with the
	 * given format into group 0, and then sets heartbeatFlag. Unexpected errors are logged and
	 * raised as 11000.
	 */
	@SuppressWarnings("unused")
	private void sendHeartFmt(String heartFmtName) {
		try {
			byte[] bytes = comm.receive(null, this.timeOut);
			int returnCount = 0;
			if (bytes == null) {
				InputStream input = comm.getICommSession().getInputStream();
				FormatParam fp = new FormatParam();
				fp.setFormatRegister(abstractFormatRegister);
				fp.setEpId(tpid);
				fp.setGroupId(0);
				fp.setFormatName(heartFmtName);
				fp.setSerialization(new StandardSerialization());
				abstractFormatRegister.getFormat(fp).IOFParseFmt(input, fp);
			} else {
				FormatParam fp = new FormatParam();
				fp.setFormatRegister(abstractFormatRegister);
				fp.setEpId(tpid);
				fp.setGroupId(0);
				fp.setFormatName(heartFmtName);
				fp.setSerialization(new StandardSerialization());
				returnCount = bytes.length;
				abstractFormatRegister.getFormat(fp).IOFParseFmt(bytes, 0,
						returnCount, fp);
			}
		} catch (BaseException be) {
			throw be;
		} catch (Exception e) {
			new ErrLog().errlog("11000", new Object[] { "心跳报文:" + heartFmtName });
			throw new BaseException("11000", e, new Object[] { heartFmtName });
		}
		heartbeatFlag = true;
	}

	/**
	 * 组织协议报文定义
	 * 
	 * @param idx
	 */
	private void buildPrtcFormat(int idx) {
		// The pool's current service name is used as the send target. buildPrtcFormat is run after
		// callers have switched it to the external code.
		String ofmt = dtaParm.getoPrtcFmt();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		String svrName = (String) EPOper.get(tpid, "__GDTA_FORMAT[0].__GDTA_SVCNAME");
		ExtCmLog log = new ExtCmLog();
		String svcName = null;
		String extCode = null;
		if (service != null) {
			svcName = service.getName();
			if (StringTool.isNullOrEmpty(service.getExtCode())
					&& StringTool.isNullOrEmpty(service.getExtCodeExpr())) {
				extCode = service.getName();
			} else if (!StringTool.isNullOrEmpty(service.getExtCode())) {
				extCode = service.getExtCode();
			} else {
				Object extCodeObj = Expr.calc(service.getExtCodeExpr(),
						dtaInfo.getTpId(), REQUEST_TYPE);
				extCode = extCodeObj.toString();
			}
		}
		try {
			String beginEvt = dtaParm.getEvtOprtcfmtBegin();
			Expr.calc(beginEvt, tpid, REQUEST_TYPE);

			// Without a protocol format, the item data is sent with its stored length. That length
			// must be present in the pool as an Integer.
			if (StringTool.isNullOrEmpty(ofmt)) { // 不需要组织通信报文
				String endEvt = dtaParm.getEvtOprtcfmtEnd();
				Expr.calc(endEvt, tpid, REQUEST_TYPE);
				byte[] bytes = (byte[]) EPOper.get(tpid,
						"__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA");

				int len = (Integer) EPOper.get(tpid,
						"__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA_LENGTH");
				log.writeTranLog(1,
						dtaParm.getName(), svcName, extCode, dtaInfo
								.getThirdIp(), dtaInfo.getThirdPort(), bytes,
						dtaParm.getProtocolType());
				bos.write(bytes);
				comm.send(svrName, bytes, len);
				return;
			}

			String start = dtaParm.getfMTSendBegin();
			byte[] dlmtByte = null;
			if (!StringTool.isNullOrEmpty(start)) {
				dlmtByte = start.getBytes("iso8859-1");
			}
			TransLog.getInstance().info("组织协议报文:" + ofmt);
			FormatParam param = new FormatParam();
			param.setFormatRegister(abstractFormatRegister);
			param.setEpId(tpid);
			param.setGroupId(idx);
			param.setFormatName(ofmt);
			param.setSerialization(new StandardSerialization());
			// The built envelope is stored first so the end event can still change it; the bytes
			// sent are reread from the pool afterwards.
			byte[] bytes = abstractFormatRegister.getFormat(param).IOFBuildFmt(
					param);
			EPOper.put(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA[0]", bytes);
			String endEvt = dtaParm.getEvtOprtcfmtEnd();
			Expr.calc(endEvt, tpid, REQUEST_TYPE);
			bytes = (byte[]) EPOper.get(tpid, "__GDTA_FORMAT[" + idx
					+ "].__GDTA_ITEMDATA[0]");
			// The delimiter goes out in its own send before the body. The log receives both
			// together; for example, a 2-byte delimiter and a 10-byte body give two sends and one
			// 12-byte log entry.
			if (dlmtByte != null) {
				bos.write(dlmtByte);
				comm.send(svrName, dlmtByte, dlmtByte.length);
			}
			bos.write(bytes);
			log.writeTranLog(1, dtaParm
					.getName(), svcName, extCode, dtaInfo.getThirdIp(), dtaInfo
					.getThirdPort(), bos.toByteArray(), dtaParm
					.getProtocolType());
			comm.send(svrName, bytes, bytes.length);
		} catch (BaseException be) {
			throw be;
		} catch (Exception e) {
			// BaseExceptions pass through unchanged. Any other failure is wrapped as 11005 with
			// the format name, and the stream is closed in either case.
			throw new BaseException("11005", e, new Object[] { ofmt });
		} finally {
			try {
				bos.close();
			} catch (IOException e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
		}
	}

	/**
	 * 解析响应或请求的内容
	 * 
	 * @param iprtFmt
	 * @param idx
	 */
	private void parseTranFormat(String iprtFmt, int idx) {
		// With no protocol format, parsePrtcFormat skipped its logging, so the raw received data
		// is logged here as direction 2.
		if (StringTool.isNullOrEmpty(dtaParm.getiPrtcFmt())) {
			byte[] data = (byte[]) EPOper.get(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA");
			if (data != null) {
				ExtCmLog log = new ExtCmLog();
				String svcName = null;
				String extCode = null;
				if (service != null) {
					svcName = service.getName();
					if (StringTool.isNullOrEmpty(service.getExtCode()) && StringTool.isNullOrEmpty(service.getExtCodeExpr())) {
						extCode = service.getName();
					} else if (!StringTool.isNullOrEmpty(service.getExtCode())) {
						extCode = service.getExtCode();
					} else {
						Object extCodeObj = Expr.calc(service.getExtCodeExpr(), dtaInfo.getTpId(), REQUEST_TYPE);
						extCode = extCodeObj.toString();
					}
				}
				log.writeTranLog(2, dtaParm.getName()
								, svcName, extCode, dtaInfo.getThirdIp(), dtaInfo.getThirdPort()
								, data, dtaParm.getProtocolType());
			}
		}
		// 解析前事件
		String beginEvent = service.getEvtIfmtBegin();
		if (StringTool.isNullOrEmpty(beginEvent)) {
			beginEvent = dtaParm.getEvtIfmtBegin();
		}
		if (!StringTool.isNullOrEmpty(beginEvent)) {
			Expr.calc(beginEvent, tpid, REQUEST_TYPE);
			TransLog.getInstance().info("解析交易报文前事件，表达式["+beginEvent+"]");
		}
		// Reads the copies made by parsePrtcFormat. A recorded length wins over the array length;
		// for example, a 120-byte array with recorded length 100 parses only the first 100 bytes,
		// and no data gives length 0.
		byte[] bytes = (byte[]) EPOper.get(tpid, "__GDTA_FORMAT[" + idx + "].__ITEMDATA");
		Object ob = EPOper.get(tpid, "__GDTA_FORMAT[" + idx + "].__ITEMDATA_LENGTH");
		int len;	// 解析长度
		// 未占用容器时设置为返回数据长度
		if (null == ob) {
			if (null == bytes) {
				len = 0;
			} else {
				len = bytes.length;
			}
		} else {
			len = (Integer) ob;
		}

		// With no data or no format name nothing is parsed, but the before and after events still
		// run.
		if (null != bytes && !StringTool.isNullOrEmpty(iprtFmt)) {
			try {
				// Statistics failures are only logged as 11216 and never stop parsing.
				DtaRunProcess.updateRecStat(dtaParm.getName(),
						instId, SEND_TYPE, len);
				if (type == SEND_TYPE) {
					DtaRunProcess.updateNode(dtaParm.getName(),
							nodeName, RESPONSE_TYPE, len);
				}
			} catch (Exception e1) {
				new ErrLog().errlog("11216", new Object[] { dtaParm.getName() });
			}

			FormatParam param = new FormatParam();
			param.setFormatName(iprtFmt);
			param.setEpId(tpid);
			param.setGroupId(idx);
			param.setFormatRegister(abstractFormatRegister);
			param.setSerialization(new StandardSerialization());
			param.setRootFlag(true);
			IFormat fmt = abstractFormatRegister.getFormat(param);
			if (fmt instanceof SignFmlMessageFormat) {
				IFML fs = null;
				((SignFmlMessageFormat) fmt).IOFParseFmt(fs, param);
			} else {
				try {
					TransLog.getInstance().info("解析交易报文:" + iprtFmt);
					fmt.IOFParseFmt(bytes, 0, len, param);
				} catch (BaseException be) {
					// When parsing a reply on the send side, the error format is tried on the
					// whole array so its fields are filled. The call still fails with 11000. On
					// the request side the original exception is rethrown.
					if (type == SEND_TYPE) {
						String errFmt = dtaParm.getErrFmt();
						if (!StringTool.isNullOrEmpty(errFmt)) {
							param.setFormatName(errFmt);
							TransLog.getInstance().info("交易报文解析失败，解析错误报文:"+iprtFmt);
							abstractFormatRegister.getFormat(param)
									.IOFParseFmt(bytes, 0, bytes.length, param); // 解析错误响应报文
						}
						throw new BaseException("11000", be, new Object[] { "交易报文："
								+ iprtFmt });
					} else {
						throw be;
					}
				} catch (Exception e) {
					new ErrLog().errlog("11000", new Object[] { "交易报文："
							+ iprtFmt });
					if (type == SEND_TYPE) {
						String errFmt = dtaParm.getErrFmt();
						if (!StringTool.isNullOrEmpty(errFmt)) {
							param.setFormatName(errFmt);
							abstractFormatRegister.getFormat(param)
									.IOFParseFmt(bytes, 0, bytes.length, param); // 解析错误响应报文
						}
					}
					throw new BaseException("11000", e, new Object[] { "交易报文："
							+ iprtFmt });
				}
			}
		}
		// 解析后事件
		String endEvent = service.getEvtIfmtEnd();
		if (StringTool.isNullOrEmpty(endEvent)) {
			endEvent = dtaParm.getEvtIfmtEnd();
		}
		if (!StringTool.isNullOrEmpty(endEvent)) {
			TransLog.getInstance().info("解析交易报文后事件，表达式["+endEvent+"]");
			Expr.calc(endEvent, tpid, REQUEST_TYPE);
		}
	}

	/**
	 * 组织响应或请求报文的内容
	 * @param ofmt
	 * @param idx
	 */
	private void buildTranFormat(String ofmt, int idx) {
		// 组织报文前事件
		String beginEvt = service.getEvtOfmtBegin();
		if (StringTool.isNullOrEmpty(beginEvt)) {
			beginEvt = dtaParm.getEvtOfmtBegin();
		}
		if (!StringTool.isNullOrEmpty(beginEvt)) {
			Expr.calc(beginEvt, tpid, RESPONSE_TYPE);
			TransLog.getInstance().info("组织交易报文前事件，表达式["+beginEvt+"]");
		}
		TransLog.getInstance().info("组织交易报文:" + ofmt);
		byte[] bytes = null;
		// An empty format name yields an empty array, so the stored length becomes 0.
		if (!StringTool.isNullOrEmpty(ofmt)) {
			try {
				FormatParam param = new FormatParam();
				param.setFormatName(ofmt);
				param.setEpId(tpid);
				param.setGroupId(idx);
				param.setSerialization(new StandardSerialization());
				param.setFormatRegister(abstractFormatRegister);
				param.setRootFlag(true);
				IFormat fmt = abstractFormatRegister.getFormat(param);
				if (fmt instanceof SignFmlMessageFormat) {
					IFML fml = null;
				} else {
					bytes = fmt.IOFBuildFmt(param);
				}
			} catch (BaseException be) {
				throw be;
			} catch (Exception e) {
				new ErrLog().errlog("11005", new Object[] { ofmt });
				throw new BaseException("11005", e, new Object[] { ofmt });
			}
		} else {
			bytes = new byte[0];
		}
		// The result goes to __GDTA_FORMAT[idx], where buildPrtcFormat picks it up for sending.
		EPOper.put(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA", bytes);
		if (bytes == null) {
			EPOper.put(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA_LENGTH", 0);
		} else {
			EPOper.put(tpid, "__GDTA_FORMAT[" + idx + "].__GDTA_ITEMDATA_LENGTH", bytes.length);
		}

		// 组织报文后事件
		String endEvt = service.getEvtOfmtEnd();
		if (StringTool.isNullOrEmpty(endEvt)) {
			endEvt = dtaParm.getEvtOfmtEnd();
		}
		if (!StringTool.isNullOrEmpty(endEvt)) {
			Expr.calc(endEvt, tpid, RESPONSE_TYPE);
			TransLog.getInstance().info("组织交易报文后事件,表达式["+endEvt+"]");
		}
		try {

			// Statistics failures are only logged as 11216.
			DtaRunProcess.updateRecStat(dtaParm.getName(),
					instId, RESPONSE_TYPE, bytes.length);

			if (type == SEND_TYPE) {
				DtaRunProcess.updateNode(dtaParm.getName(),
						nodeName, SEND_TYPE, bytes.length);
			}
		} catch (Exception e) {
			new ErrLog().errlog("11216", new Object[] { dtaParm.getName() });
		}
	}

	/**
	 * 通过外部服务码获取相应的内部服务码
	 * @param svcName 
	 */
	private String getInnerSvcName(String svcName) {

		// Reverse lookup over the service code map: an entry matches when its value equals the
		// given code, and an empty value means the key maps to itself. With {A001:"", A002:"X9"},
		// "X9" gives "A002" and "A001" gives "A001". An unknown code gives "", because key is
		// reset after each miss. With duplicate values, the first entry in iteration order wins.
		Map<String, String> map = dta.getSrvCodeMap();
		String key = "";
		String value = "";
		Iterator<Map.Entry<String, String>> keys = map.entrySet().iterator();
		while (keys.hasNext()) {
			Map.Entry<String, String> e = keys.next();
			key = e.getKey();
			value = e.getValue();
			if(StringTool.isNullOrEmpty(value)){
				value = key;
			}
			if (value.equals(svcName)) {

				break;
			}
			key = "";
		}
		TransLog.getInstance().info("外部服务码转内部服务码,外部服务码["+svcName+"]，内部服务码["+key+"]");
		return key;
	}
	
	/**
	 * 通过内部服务码获取相应的外部服务码
	 */
	private String getOuterSvcName(String svcName) {
		// Forward lookup: the mapped external code, or the name itself when there is no mapping or
		// it is empty. With {A002:"X9"}, "A002" gives "X9" and "B1" gives "B1".
		String value = "";
		Map<String, String> map = dta.getSrvCodeMap();
		value = map.get(svcName);
		if (StringTool.isNullOrEmpty(value)){
			value = svcName;
		}
		return value;
	}

	/**
	 * Applies only when a heartbeat expression is configured, which requires getHeartbeatFMT() to
	 * be non-null. The first call wraps the session stream in a DefaultPeekableInputStream and
	 * stores comm as the global "icomm". Later calls wrap the current stream again and set it on
	 * both sessions. Failures while wrapping or evaluating are ignored, so an error counts as no
	 * heartbeat.
	 */
	private boolean dealHeartExpr() {
		String hFmtExpr =  dtaParm.getHeartbeatFMT().getHeartbeatExpr();
		if (!StringTool.isNullOrEmpty(hFmtExpr)) {
			try {
				ICommSession session = comm.getICommSession();
				if(GVarContainer.getVar("icomm")!=null){
					IComm icomm = (IComm) GVarContainer.getVar("icomm");
					if (session.getInputStream() != null) {
						DefaultPeekableInputStream stream = new DefaultPeekableInputStream(session.getInputStream());
						icomm.getICommSession().setInputStream(stream);
						session.setInputStream(stream);
					}
				}else{
					IComm icomm = comm;
					DefaultPeekableInputStream stream = new DefaultPeekableInputStream(session.getInputStream());
					icomm.getICommSession().setInputStream(stream);
					GVarContainer.setVar("icomm", icomm);
					session.setInputStream(stream);
				}
			} catch (Exception e) {}
			boolean hFlag = false;
			try {
				hFlag = (Boolean) Expr.calc(hFmtExpr, tpid, REQUEST_TYPE);
			} catch (Exception e) {}
			if (hFlag) {
				heartbeatFlag = true;
				heartExpFlag =  true;
				return true;
			}
		}
		return false;
	}

	
	/**
	 * 接口配置信息
	 */
	public DtaInfo dtaInfo;

	/**
	 * 加载数据
	 */
	public ESAdmin admin;
	
	/**
	 * @return the service
	 */
	public Service getService() {
		return service;
	}

	/**
	 * @param service
	 *            the service to set
	 */
	public void setService(Service service) {
		this.service = service;
	}

	/**
	 * @return the comm
	 */
	public IComm getComm() {
		return comm;
	}

	/**
	 * @param comm
	 *            the comm to set
	 */
	public void setComm(IComm comm) {
		this.comm = comm;
	}

	/**
	 * @return the dtaParm
	 */
	public DtaParam getDtaParm() {
		return dtaParm;
	}

	/**
	 * @param dtaParm
	 *            the dtaParm to set
	 */
	public void setDtaParm(DtaParam dtaParm) {
		this.dtaParm = dtaParm;
	}

	/**
	 * @return the tpid
	 */
	public String getTpid() {
		return tpid;
	}

	/**
	 * @param tpid
	 *            the tpid to set
	 */
	public void setTpid(String tpid) {
		this.tpid = tpid;
	}

	/**
	 * @return the heartbeatFlag
	 */
	public Boolean getHeartbeatFlag() {
		return heartbeatFlag;
	}

	/**
	 * @param heartbeatFlag
	 *            the heartbeatFlag to set
	 */
	public void setHeartbeatFlag(Boolean heartbeatFlag) {
		// The only way in this class to clear the heartbeat state once it has been set.
		this.heartbeatFlag = heartbeatFlag;
	}
	
	/**
	 * @return the timeOut
	 */
	public int getTimeOut() {
		return timeOut;
	}

	/**
	 * @param timeOut the timeOut to set
	 */
	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public AbstractFormatRegister getAbstractFormatRegister() {
		return abstractFormatRegister;
	}

	public void setAbstractFormatRegister(AbstractFormatRegister abstractFormatRegister) {
		this.abstractFormatRegister = abstractFormatRegister;
	}
}
