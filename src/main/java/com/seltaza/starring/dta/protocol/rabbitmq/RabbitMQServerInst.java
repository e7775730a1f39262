/*
 * Runs a server instance thread that repeatedly receives RabbitMQ messages and hands each one to a
 * source service flow for processing. On each pass, run() rebuilds a fresh SrcFlowParam from the
 * pooled DTA and admin settings, then waits on the shared comm object for a message. It
 * initialises the flow, stores the message id and, when no protocol format is set, the raw body,
 * then calls dtaRevService. Closing calls depend on whether the DTA is in duplicate (主备) mode.
 * Another thread stops the loop through setFlag(false).
 */
package com.seltaza.starring.dta.protocol.rabbitmq;

import java.lang.reflect.Method;

import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.ISrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcDtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.dta.protocol.IComm;
import com.seltaza.starring.dta.protocol.ICommSession;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.util.StringTool;

/**
 * 
 *         RabbitMQ服务端通讯实例：循环接收消息并调用交易流程处理
 * 
 */

public class RabbitMQServerInst implements Runnable {

	private String dtaName;
	private DtaInstInfo instInfo;
	private int instId;
	/**
	 * Volatile so that setFlag(false) from another thread is seen at the next loop check; the
	 * current receive or transaction still finishes first.
	 */
	private volatile boolean flag = true; // 运行标志 true 正常继续 false 退出
	private boolean state;       // 通迅状态 true：正在使用 false：空闲
	/**
	 * Fetched lazily on the first pass and reused afterwards, so getComm() returns null until
	 * run() has started.
	 */
	private IComm comm;
	private ISrcDtaServiceFlow srcDtaServiceFlow;
	private ICommSession session;
	private static String trcLogName = RabbitMQServerInst.class.getSimpleName()
			+ ".log";

	public RabbitMQServerInst(int instId, String dtaName,
			ICommSession session, DtaInstInfo dtaInstInfo,ISrcDtaServiceFlow dtaServiceFlow) {
		
		this.instId = instId;
		this.dtaName = dtaName;
		this.session = session;
		this.instInfo = dtaInstInfo;
		this.srcDtaServiceFlow = dtaServiceFlow;
	}

	@Override
	public void run() {

		Thread t = Thread.currentThread();
		t.setName(dtaName + " thread id is: " + t.getId());
		instInfo.setThreadId(Thread.currentThread().getId());
		SrcFlowParam srcFlowParam = null;
		boolean success = false;
		// Opens the run-state record for this instance before any message is handled.
		DtaRunProcess.createRecState(dtaName, instId, 0, 3);

		LP: while (flag) {

			setState(true);
			success = false;
			
			// Clears the per-thread global variables so values from the previous message are not
			// carried over.
			GVarContainer.clearVar();

			byte[] msg = null;
			try {
				// 初始化大交易流程参数
				srcFlowParam = new SrcFlowParam();
				srcFlowParam.setDtaName(dtaName);
				DTA dta = (DTA) PoolOperate.getResData(PoolOperate.DTA,
						dtaName);
				ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
				srcFlowParam.setDta(dta);
				srcFlowParam.setESAdmin(admin);

				// The cast requires the injected flow to be a SrcDtaServiceFlow.
				if (comm == null) {
					comm = ((SrcDtaServiceFlow) srcDtaServiceFlow)
							.getCommInst();
				}
				comm.setICommSession(session);
				int scantime = admin.getScanTime();
				DtaInfo.getInstance().setDtaName(dtaName);
				// Waits up to scantime seconds, converted to milliseconds; for example, scantime 5
				// gives a 5000 ms timeout.
				msg = comm.receive(null, scantime * 1000);
				// A timeout with no message marks the instance idle and skips all processing and
				// closing steps.
				if (msg == null) {
					setState(false);
					continue LP;
				}
			} catch (Exception ex) {
				ex.printStackTrace(BaseLog.getExpOut());
				continue LP;
			}

			// 业务处理流程
			try {
				srcFlowParam.setiComm(comm);
				srcFlowParam.setSession(session);
				srcFlowParam.setInstId(instInfo.getInstId());
				srcFlowParam.setTpId(instInfo.getTpId());
				srcFlowParam.setCpId(instInfo.getCpId());
				srcFlowParam.setDtaName(dtaName);

				srcDtaServiceFlow.dtaSvrInit(srcFlowParam);

				// 取消息ID
				Method m = comm.getClass().getMethod("getMessageId");
				byte[] mesgid = (byte[]) m.invoke(comm);
				EPOper.put(DtaInfo.getInstance().getTpId(),
						"__GDTA_FORMAT[0].__MQ_MESSAGEID", mesgid);

				instInfo.setBeginTime(System.currentTimeMillis());
				instInfo.setDtaInstState(DtaInstInfo.BUSY);
				instInfo.setThreadId(Thread.currentThread().getId());

				DtaParam tt = ((DTA) PoolOperate.getResData(PoolOperate.DTA,
						dtaName)).getDtaParm();
				// With no input protocol format, the raw bytes and their length are placed
				// directly into the data pool and copied to the __ITEMDATA fields, bypassing
				// format unpacking.
				if (StringTool.isNullOrEmpty(tt.getiPrtcFmt())) {
					srcFlowParam.setFlagPrtcFormat(false);
					EPOper.put(srcFlowParam.getTpId(),
							"__GDTA_FORMAT[0].__GDTA_ITEMDATA", msg);
					EPOper.put(srcFlowParam.getTpId(),
							"__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH", msg.length);
					EPOper.copy(srcFlowParam.getTpId(), srcFlowParam.getTpId(),
							"__GDTA_FORMAT[0].__GDTA_ITEMDATA",
							"__GDTA_FORMAT[0].__ITEMDATA");
					EPOper.copy(srcFlowParam.getTpId(), srcFlowParam.getTpId(),
							"__GDTA_FORMAT[0].__GDTA_ITEMDATA_LENGTH",
							"__GDTA_FORMAT[0].__ITEMDATA_LENGTH");
				}
				// 业务处理
				success = srcDtaServiceFlow.dtaRevService(srcFlowParam);

				if (!success) {
					srcFlowParam.setTranState(1);
				}

			} catch (Exception ex) {
				
				// The received bytes are logged as text next to the sequence number to help trace
				// the failed message.
				TrcLog.log(trcLogName, DtaInfo.getInstance().getSeqNo()+"rcv------" + new String(msg));
				ex.printStackTrace(BaseLog.getExpOut());
				// 以下是将进一步调用结束动作。
			} finally {
				ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
				try {
					// 针对心跳交易，部分动作不可设置
					if (srcFlowParam.getFg().isHeartExpFlag()) {
						// A continue here still runs the inner finally below, so logs are written,
						// dtaSvrDown may run and the state is reset even for heartbeat exceptions.
						continue LP;
					}
					// In duplicate mode, non-heartbeat messages close their statistics here:
					// status 0 with the request sequence on success, and status 1 with the global
					// sequence plus XML dumps of both data pools on failure.
					if (!srcFlowParam.getFg().getHeartbeatFlag()
							&& admin.getDtaParmMap().get(dtaName)
									.isDupFlag()) {
						if (success == true) {
							DtaRunProcess.endRecStat(0, dtaName,
									srcFlowParam.getInstId(), srcFlowParam
											.getService().getName(),
									srcFlowParam.getDrq().getsDtaSeq(),
									2);

						} else {
							DtaRunProcess.endRecStat(1, dtaName,
									srcFlowParam.getInstId(), srcFlowParam
											.getFg().getService().getName(),
									DtaInfo.getInstance().getSeqNo(),
									2);
							DtaInfo info = DtaInfo.getInstance();
							EPOper.epToXml(info.getTpId(), "UTF-8");
							EPOper.epToXml(info.getCpId(),"UTF-8");
						}

					} else {
						// Heartbeats and non-duplicate DTAs are closed through the flow's own
						// finallyDone instead.
						srcDtaServiceFlow.finallyDone(srcFlowParam);
					}
				} catch (Exception ex) {
					srcFlowParam.setTranState(1);
					new ErrLog().errlog("10000", ex, ex.getMessage());
					TransLog.getInstance().error(ex.getMessage());
					ex.printStackTrace(BaseLog.getExpOut());
				} finally {
					try {
						new BaseLog().writeLogToFile();
					} catch (Exception e) {
						e.printStackTrace(BaseLog.getExpOut());
					}

					try {
						// 非主备方式，需要调用下线
						if (!admin.getDtaParmMap().get(dtaName)
								.isDupFlag()) {
							srcDtaServiceFlow.dtaSvrDown(srcFlowParam);
						}
					} catch (Exception ex) {
						ex.printStackTrace(BaseLog.getExpOut());
					}
					// Resetting the state last marks the instance idle only after all closing work
					// is done.
					setState(false);
				}
			}
		}
	}

	public IComm getComm() {
		return comm;
	}

	public void setFlag(boolean flag) {

		this.flag = flag;
	}

	public void setState(boolean state) {

		this.state = state;
	}
}
