/*
 * Runs one worker thread of a link DTA: it takes internal response messages from the DRQ queue and
 * sends each one back out over a pooled socket link. run loops while the shared flag is set and
 * reads the queue at a priority chosen from this instance's level. It stores the message in the
 * DtaInfo from DtaInfo.getInstance(), calls execute, and then releases cached data units and
 * per-message state. execute rebuilds the outgoing data in the session's tp cache, sets the
 * response code, formats and sends the data, returns the link to the pool and runs the post-send
 * event. down clears the flag so the loop stops after its current pass.
 */
package com.seltaza.starring.dta.protocol.link.linkInst;

import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.comm.IDataMap;
import com.seltaza.starring.dta.comm.IRespCode;
import com.seltaza.starring.dta.comm.RespCode;
import com.seltaza.starring.dta.protocol.link.comm.SocketClient;
import com.seltaza.starring.dta.protocol.link.manager.LinkManager;
import com.seltaza.starring.dta.protocol.link.manager.LinkSession;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.PrioMch;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.ErrTab;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;

public class LinkDtaRspInst extends AbstractLinkDtaInst {

	/**
	 * level is the queue priority, expected in 1..5, and instId is the key used to find this
	 * instance's runtime state on every pass.
	 */
	public LinkDtaRspInst(String dtaName, int level, long instId) {
		this.dtaName = dtaName;
		this.level = level;
		this.instId = instId;
	}

	@Override
	public void run() {

		Thread.currentThread().setName(
				dtaName + " thread id is: " + Thread.currentThread().getId());
		dta = (DTA) PoolOperate.getResData(PoolOperate.DTA, dtaName);

		// The loop also ends when the runtime pool marks this instance STOP, checked before each
		// queue read.
		while (flag) {
			DrqMsgInfo drqInfo = null;
			try {
				DtaInstInfo dtaInstInfo = (RuntimePool
						.getInstance().getDtaInfoHashMap().get(dtaName))
						.getDtaInstHashMap().get(instId);
				if (dtaInstInfo.getDtaInstState() == DtaInstInfo.STOP) {
					break;
				}
				DtaInfo dtaInfo = DtaInfo.getInstance();
				ESAdmin esAdmin = PoolOperate.getCurrVerParmPool().getEsadmin();
				String machineName = RuntimePool.getInstance()
						.getPlatPubInfo().getLocalInfo().getLocMchName();
				dtaInfo.setMachineName(machineName);
				DtaParm currentDtaParm = esAdmin.getDtaParmMap().get(
						dtaName);
				PrioMch prioMch = currentDtaParm.getPrioMchMap().get(
						machineName);
				// 取优先级别
				boolean instBingFlag = false;
				// If this machine has no PrioMch entry, or level is outside 1..5, instBingFlag
				// stays false.
				if (prioMch != null) {
					switch (level) {
					case 1:
						instBingFlag = prioMch.isInstBingFlag1();
						break;
					case 2:
						instBingFlag = prioMch.isInstBingFlag2();
						break;
					case 3:
						instBingFlag = prioMch.isInstBingFlag3();
						break;
					case 4:
						instBingFlag = prioMch.isInstBingFlag4();
						break;
					case 5:
						instBingFlag = prioMch.isInstBingFlag5();
						break;
					}
				}

				// 获取Link DTA响应报文（应答）
				if (instBingFlag) {
					// The priority sign carries the binding flag: level 3 reads with priority 3
					// when bound and -3 when not.
					drqInfo = DRQ.getMsg(dtaName,
							2, 0L, (short) level);
				} else {
					drqInfo = DRQ.getMsg(dtaName,
							2, 0L, (short) -level);
				}

				// No message ends the pass early, but the finally block below still runs.
				if (drqInfo == null) {
					continue;
				}
				TransLog.getInstance().info("链路DTA接收内部响应", new Object[0]);
				dtaInfo.setDtaName(dtaName);
				dtaInfo.setDrqInfo(drqInfo);
				//DTA类型
				dtaInfo.setDtaType(3);
				//交易流水号
				dtaInfo.setSeqNo(dtaInfo.getSeqNo());
				execute();

			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			} finally {
				// Cleanup runs after every pass, including empty or failed ones; exceptions here
				// are only printed, so one bad pass cannot end the thread.
				try {

					BaseLog log = new BaseLog();
					log.writeLogToFile();
					// 释放本次动作的数据单元
					DtaInfo dtaInfo = DtaInfo.getInstance();
					// 释放tp缓存
					if (!StringTool.isNullOrEmpty(dtaInfo.getTpId())) {
						DataPoolManager.restoreEpId(dtaInfo.getTpId());
					}
					// 释放DTA公共缓存
					if (!StringTool.isNullOrEmpty(dtaInfo.getDrqInfo()
							.getCpId())) {
						DataPoolManager.restoreEpId(dtaInfo.getDrqInfo()
								.getCpId());
					}

					// Clearing global variables and registered errors keeps the next message from
					// seeing this one's state.
					GVarContainer.clearVar();
					BaseException.clearErrRegInfo();
					TransLog.getInstance().info("Link DTA目的DTA处理结束", new Object[0]);
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
		}
	}

	@Override
	public void execute() {
		// Depends on run having stored the DRQ message in DtaInfo; the session is found by the
		// message's session id, and a missing session raises 11272.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		LinkSession linkSession = LinkManager.getInstance().getSession(
				dtaInfo.getDrqInfo().getSession());
		if (linkSession == null) {
			throw new BaseException("11272");
		}
		dtaInfo.setSvcName(linkSession.getSvcName());
		String dpEpId = linkSession.getTpId();
		dtaInfo.setTpId(dpEpId);
		DrqMsgInfo drqInfo = dtaInfo.getDrqInfo();
		dtaInfo.setSeqNo(drqInfo.getsDtaSeq());
		byte[] sdoBuffer = drqInfo.getSdoBuffer();
		// A raw SDO buffer is loaded straight into the tp cache; otherwise fields are mapped from
		// the common pool (cpId) into the tp cache, and a failed mapping raises 11221.
		if (sdoBuffer != null) {
			EPOper.bufToEP(dpEpId, sdoBuffer);
		} else {
			// 取DTA对应关系
			IDataMap dataMap = (IDataMap) SpringUtil.getBean("dataMap");
			boolean mapFlag = dataMap.processDataMap(drqInfo.getCpId(),
					dpEpId, drqInfo.getDstType(), drqInfo.getSrcType(),
					drqInfo.getdDtaName(), drqInfo.getSdtaName(),
					drqInfo.getDsvcName(), drqInfo.getSvcName(),
					2, drqInfo.getDepVersion());
			if (!mapFlag) {
				// 映射失败
				throw new BaseException("11221", new Object[] {
						drqInfo.getSdtaName(), drqInfo.getSvcName(),
						drqInfo.getdDtaName(), drqInfo.getDsvcName() });
			}
		}
		int errCode = 0;
		DtaParam dtaParam = dta.getDtaParm();
		Service svc = (Service) PoolOperate.getResData(dtaInfo.getDtaName(),
				PoolOperate.SERVICE, drqInfo.getDsvcName());
		errCode = drqInfo.getDrqErrNo();
		// 决定响应格式
		if (drqInfo.getTransportFlag() == 1) {
			// 输出格式未定义，不发送响应
			if (StringTool.isNullOrEmpty(svc.getoFmt())) {
				return;
			}
		}
		IRespCode respCode = new RespCode();
		// 取对应的响应码
		if (errCode == 0) {
			// On success only the first ErrTab entry with code 0 supplies the expression; with no
			// such entry no success code is written.
			String errExpr = "";
			ArrayList<ErrTab> arr = (ArrayList<ErrTab>) dtaParam.getErrTab();
			for (ErrTab errTab : arr) {
				if (errTab.getErrCode() == 0) {
					errExpr = errTab.getErrExpr();
					break;
				}
			}
			if (!StringTool.isNullOrEmpty(errExpr)) {
				respCode.processSuccess(errExpr, dpEpId);
			}
		} else {
			respCode.processErr(dtaParam, errCode, dpEpId);
		}

		try // 在发送响应格式化并发送 错误
		{
			boolean tempFlag = false;
			// tempFlag is true only for error code 0 while the instance is still running;
			// otherwise an error log entry follows the send.
			if (errCode == 0 && flag) {
				tempFlag = true;
			}
			try {
				TransLog.getInstance().info("发送外部响应", new Object[0]);
				SocketClient sc = null;
				// Without a link name in the session, any idle send link of this DTA is used;
				// otherwise only the named link, and each call is given a limit of 30000.
				if (StringTool.isNullOrEmpty(linkSession.getLinkName())) {
					sc = LinkManager.getInstance().getSendIdleLink(dtaName,
							30000);
				} else {
					sc = LinkManager.getInstance().getIdleLink(dtaName,
							linkSession.getLinkName(), 30000);
				}
				if (sc == null) {
					throw new RuntimeException("[" + dtaName
							+ "]下没有可用链路！");
				}
				try {
					try {
						InetSocketAddress sockAddr = (InetSocketAddress) sc
								.getChannel().getRemoteAddress();
						dtaInfo.setThirdIp(sockAddr.getHostName());
						dtaInfo.setThirdPort(sockAddr.getPort());
					} catch (IOException e) {
						throw new BaseException("10000", e, new Object[0]);
					}

					// The bytes sent are whatever sits in __GDTA_FORMAT[0].__ITEMDATA of the tp
					// cache after buildFmt runs.
					buildFmt();
					byte[] sendData = (byte[]) EPOper.get(dtaInfo.getTpId(),
							"__GDTA_FORMAT[0].__ITEMDATA");
					sc.nioSend(sendData, sendData.length, 0L);
				} finally {
					// The link goes back to the pool even if the address lookup, formatting or
					// sending fails.
					if (sc != null) {
						LinkManager.getInstance().releaseItem(dtaName,
								sc.getId());
					}
				}

				dtaInfo.setDtaEndTime(System.currentTimeMillis());
			} catch (BaseException ex) {
				throw ex;
			} catch (Exception ex) {
				// 发送响应失败
				throw new BaseException("11231", ex, new Object[] {
						dtaParam.getName(), "responseFormat" });
			} finally {
				// 在发送响应格式化后执行交易发送后事件，
				String evtSqlStr = null;
				// The post-send event runs whether or not sending succeeded; the service's
				// expression takes precedence over the DTA-level one.
				if (svc != null) {
					evtSqlStr = svc.getEvtConvsvcBegin();
				}
				if (!StringTool.isNullOrEmpty(evtSqlStr)) {
					Expr.calc(evtSqlStr, dpEpId, 0);
					TransLog.getInstance().info("交易发送后事件,表达式[" + evtSqlStr + "]", new Object[0]);
				} else if (!StringTool.isNullOrEmpty(dta.getDtaParm()
						.getEvtConvsvcBegin())) {
					Expr.calc(dta.getDtaParm().getEvtConvsvcBegin(), dpEpId,
							0);
					TransLog.getInstance().info(
							"交易发送后事件,表达式[" + dta.getDtaParm().getEvtConvsvcBegin()
									+ "]", new Object[0]);
				}
			}
			if (!tempFlag) {
				String errStr = "";
				// Codes 1 to 4 map to fixed texts, 2 and 4 sharing one; any other code, or code 0
				// when stopping, logs an empty text.
				if (errCode == 1) {
					errStr = "应用错误";
				} else if (errCode == 2) {
					errStr = "内部请求失败";
				} else if (errCode == 3) {
					errStr = "内部响应失败";
				} else if (errCode == 4) {
					errStr = "内部请求失败";
				}
				
				ErrLog el = new ErrLog();
				el.errlog("10000", new Object[] { errStr });
			}
		} catch (Exception e) {
			throw new BaseException("11231", e, new Object[] {
					dtaParam.getName(), "responseFormat" });
		}

	}

	@Override
	public void down() {
		// Only the flag changes; a pass already waiting on the queue or sending finishes before
		// the loop exits.
		flag = false;
	}

}
