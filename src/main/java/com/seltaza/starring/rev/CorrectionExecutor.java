/*
 * Replays stored reversal requests: each pass claims one waiting row of t_auto_rev through
 * getOneTask, waits out the row's retry interval, rebuilds the saved request from the base64
 * chunks in t_auto_data, sends it with sendTranReq and writes the outcome back as a status. As set
 * here, status 0 is waiting, 1 claimed, 2 succeeded, 3 failed after max_time attempts, 4 ended by
 * the end condition and 5 held after a failed step. Per-pass state lives in DtaInfo, in data pools
 * whose tp and cp ids must be restored, and in registers cleared after each pass. run loops until
 * setFlag(false); startRev does one pass for a given sequence.
 */
package com.seltaza.starring.rev;

import com.seltaza.starring.datapool.DataPool;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.DtaServiceFlow;
import com.seltaza.starring.dta.SrcFlowParam;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.jdbc.DBExecuter;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.point.IPickOutPoint;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.ala.AlaParam;
import com.seltaza.starring.struct.dta.DTA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaParam;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.service.Service;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;
import com.seltaza.starring.util.encode.Base64Tool;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * @ClassName: CorrectionExecutor
 * @Description: 自动冲正执行类，自动冲正时此类是流程入口
 */
public class CorrectionExecutor implements Runnable {
	/**
	 * Dispatcher for the request and response path in sendTranReq; it is fetched from the Spring
	 * context when the executor is constructed, so the "dtaFlow" bean must exist by then.
	 */
	private DtaServiceFlow flow = (DtaServiceFlow) SpringUtil
			.getBean("dtaFlow");
	/**
	 * Monitor used only for the timed wait in arev_wait_interval.
	 */
	private Object object = new Object();
	/**
	 * Loop condition of run; being volatile, a setFlag(false) from another thread is seen at the
	 * next loop check, after the current pass has finished.
	 */
	private volatile boolean flag = true;
	/**
	 * Milliseconds to wait before the next pass. It is set to scanTime * 1000 after a pass that
	 * found nothing and back to 0 after a claim, so an idle executor polls once per scan period
	 * and a busy one polls again at once. run and startRev share it.
	 */
	private long sleepTime = 0;
	private Object sleepObject = new Object();
	/**
	 * Becomes true only after run has left its loop; isStop exposes it.
	 */
	private boolean stop;

	@Override
	public void run() {
		Thread.currentThread().setName("CorrectionExecutor");
		// Local machine name, used below to find rows this machine left in status 1.
		String mch = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo()
				.getLocMchName();
		// Pass counter, so the pending-row census below runs on every sixth pass only.
		int count = 0;
		while (flag) {
			String tpId = null;
			try {
				// Example: after an idle pass with scanTime 5, sleepTime is 5000 and this pass
				// starts after a 5000 ms wait.
				if (sleepTime > 0) {
					synchronized (sleepObject) {
						sleepObject.wait(sleepTime);
					}
				}
				ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
				 // The project name scopes the census, the task selection and the stale-row scan
				 // to the current resource pool's project.
				 String project_name =
				 PoolOperate.getCurrVerResPool().getProject().getName();
				 
				// When platformStatus is 0 the pass does nothing and the else branch continues to
				// the next pass.
				if (DtaRunInfo.platformStatus != 0) {
					/* 冲正前初始化 */
					DtaInfo dtaInfo = DtaInfo.getInstance();
					dtaInfo.setDtaName("AUTOREVS");
					// Data pool id held for this pass; the finally block returns it with
					// restoreEpId on every exit path.
					tpId = DataPoolManager.requestEpId(1, "autoRevs");
					dtaInfo.setTpId(tpId);
					// Scan time in seconds, also used as the minimum gap between two attempts on
					// the same row.
					int interval = admin.getScanTime();
					// 每第6次循环检查一次是否有待冲正任务
					if (++count > 5) {
						DBExecuter dbExecuter = DBExecuter.getInstance();
						count = 0;
						// Counts rows in status 0, 1 or 9 per par_version; only whether any group
						// exists is used.
						String sql = "SELECT par_version, count(*) as revsize FROM t_auto_rev WHERE (rev_stat = ? or rev_stat= ? or rev_stat=?) and project_name=? GROUP BY par_version";
						ResultSet rs = (ResultSet) dbExecuter.execute(sql,
								new String[] { "0",
										"1",
										"9", project_name });
						// Moving to the last row makes getRow() equal the row count, so 0 means
						// there is no pending row at all.
						rs.last();
						if (rs.getRow() == 0) {
							/*
							 * 没有待处理的冲正任务，恢复冲正执行类的初始状态，
							 * 后续新的任务再进行设置
							 */
							BaseException.clearErrRegInfo();
							GVarContainer.clearVar();
							new BaseLog().writeLogToFile();
							BaseException.clearErrRegInfo();
							GVarContainer.clearVar();
							if (tpId != null) {
								DataPoolManager.restoreEpId(tpId);
							}
							// This continue still runs the finally block below, which writes the
							// log, clears state and restores tpId; the endHandle call after that
							// block is skipped.
							continue;
						}
						rs.beforeFirst();
					}

					// getOneTask both selects and claims the row (status 1, rev_times plus one);
					// null or an empty map both mean nothing is ready now.
					Map<String, Object> result = getOneTask(interval, null);
					if (result == null || result.size() == 0) {
						sleepTime = admin.getScanTime() * 1000;
						/* 修改冲正等待时超时的冲正记录 */
						DBExecuter db = DBExecuter.getInstance();
						// Rows still in status 1 with rev_mch equal to this machine were claimed
						// here and never given a final status.
						String findByStateAndMch = "select last_time, rev_pid, thd_seq_no from t_auto_rev where rev_stat = ? and rev_mch = ? and project_name = ?";
						ResultSet rs = (ResultSet) db.execute(
								findByStateAndMch,
								new String[] { "1", mch , project_name});
						while (rs.next()) {
							try {
								// last_time超过600毫秒未刷新的记录重置为等待
								if (new Date().getTime() - rs.getLong("last_time") < 600) {
									continue;
								}
								String updateAR_WAIT = "update t_auto_rev set rev_stat = ? where thd_seq_no = ?";
								db.execute(updateAR_WAIT, new String[] {
										"0",
										rs.getString("thd_seq_no") });
							} catch (Exception e) {
								throw e;
							}
						}
						db.close();
						new BaseLog().writeLogToFile();
						BaseException.clearErrRegInfo();
						if (tpId != null) {
							DataPoolManager.restoreEpId(tpId);
						}
						GVarContainer.clearVar();
						continue;
					}
					// A row was claimed, so the next pass polls without waiting.
					sleepTime = 0;
					/* 休眠n秒 */
					int rev_times = Integer.parseInt(String.valueOf(result
							.get("rev_times")));
					long last_time = Long.parseLong(String.valueOf(result
							.get("last_time")));
					// The map holds last_time as read before the claim, so the wait is measured
					// from the row's previous attempt, not from the claim just made.
					arev_wait_interval(last_time, interval,
							(interval + rev_times * 2) < 30 ? rev_times * 2
									: 30);
					/* 获取冲正内容 */
					String json = "";
					DBExecuter findBuffBySeqDBExecuter = DBExecuter
							.getInstance();
					// The payload is stored as base64 chunks; they are joined in data_seq order
					// before decoding, so chunk A (data_seq 1) followed by chunk B (data_seq 2)
					// gives the string AB.
					String findBuffBySeq = "select * from t_auto_data where thd_seq_no = ? order by data_seq asc";
					ResultSet rs = (ResultSet) findBuffBySeqDBExecuter
							.execute(findBuffBySeq, new String[] { (String) result
									.get("thd_seq_no") });
				  String dataBase64 = "";
				 while (rs.next()) {
				 dataBase64 = dataBase64 + rs.getString("rev_buf");
				 }
				 // new String(byte[]) decodes with the platform default charset; sendTranReq then
				 // loads this JSON into the tp pool.
				 json = new String(Base64Tool.decode(dataBase64.getBytes()));
					/* 发送冲正请求，获取结果 */
					boolean tranFlag = sendTranReq(result, json);
					// sendTranReq overwrote the DTA name with src_dta, so it is set back for the
					// rest of this pass.
					dtaInfo.setDtaName("AUTOREVS");
					DBExecuter sqlDBExecuter = DBExecuter.getInstance();
					// The end condition takes priority over both the success and failure outcomes.
					if (DtaInfo.getInstance().getDrqInfo() != null
							&& DtaInfo.getInstance().getDrqInfo()
									.isRevsEndFlag()) {
						/* 满足冲正结束条件，修改冲正表中冲正状态为4-冲正结束 */
						String sql = "update t_auto_rev set rev_times = ?, rev_stat = ? where seq_no = ? and thd_seq_no = ?";
						// result holds rev_times as read before the claim, and getOneTask already
						// stored that value plus one, so this writes the same count again.
						// Example: read 2, claim stored 3, this writes 3.
						sqlDBExecuter.execute(
								sql,
								new Object[] {
										((Integer) result.get("rev_times"))
												.intValue() + 1,
										"4",
										(String) result.get("seq_no"),
										(String) result.get("thd_seq_no") });
						TransLog.getInstance().info(
								"满足冲正结束条件,冲正结束");
					} else if (!tranFlag) {
						/*
						 * 冲正失败,修改冲正表中冲正状态为0-等待冲正, 对冲正次数执行加一操作
						 */
						try {
							// Status 0 returns the row to getOneTask's queue, which orders by
							// rev_times then last_time, so rows with fewer attempts are retried
							// first.
							String update = "update t_auto_rev set rev_stat = ?,rev_times = ? where seq_no = ? and thd_seq_no = ?";
							sqlDBExecuter
									.execute(
											update,
											new Object[] {
													"0",
													Integer.parseInt(String
															.valueOf(result
																	.get("rev_times"))) + 1,
													(String) result.get("seq_no"),
													(String) result
															.get("thd_seq_no") });
							TransLog
									.getInstance()
									.info(
											"冲正失败 增加冲正失败次数记录："
													+ Integer
															.parseInt(String
																	.valueOf(result
																			.get("rev_times"))));
						} catch (Exception e) {
							throw e;
						}
					} else {
						try {
							/* 冲正成功,修改冲正表中冲正状态为2-冲正成功 */
							String sql = "update t_auto_rev set rev_stat = ? where seq_no = ? and thd_seq_no = ?";
							sqlDBExecuter.execute(sql, new String[] {
									"2",
									(String) result.get("seq_no"),
									(String) result.get("thd_seq_no") });
						} catch (Exception e) {
							throw e;
						}
					}
				} else {
					continue;
				}
			} catch (Exception e) {
				// A failure in one pass is logged and the loop carries on with the next pass.
				e.printStackTrace(BaseLog.getExpOut());
			} finally {
				// Running here covers normal completion, continue and exceptions alike.
				new BaseLog().writeLogToFile();
				BaseException.clearErrRegInfo();
				GVarContainer.clearVar();
				/* 清除TP池、CP池、结果记录、日志记录 */
				if (tpId != null) {
					DataPoolManager.restoreEpId(tpId);
				}
			}
			// Releases the DBExecuter handle for this pass; reached only by passes that did not
			// continue.
			DBExecuter.getInstance().endHandle();
		}

		this.stop = true;
	}

	private void arev_wait_interval(long last_time, int interval, int i) {
		// The wait happens only while wait_time in ms has not reached interval in seconds, and it
		// lasts the remaining ms. Example: interval 5 and last_time 2000 ms ago waits 3000 ms.
		long wait_time = new Date().getTime() - last_time;

		if (wait_time >= interval * 1000L)
			return;
		try {
			// An interrupt is printed and ends the wait early; the caller then goes on as if the
			// interval had passed.
			synchronized (object) {
				object.wait(interval * 1000L - wait_time);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a request record for the reversal service rev_code on dst_dta, loads the stored data
	 * into fresh pools and dispatches it. The finally block runs the success or failure hook and
	 * the end condition. Returns true only when no exception escaped and the error number read
	 * through DtaInfo is 0.
	 */
	private boolean sendTranReq(Map<String, Object> result, String json) {
		DrqMsgInfo drqInfo = new DrqMsgInfo();
		DTA ddta = null;
		ALA ala = null;
		/* 成功后处理、失败后处理、结束条件 */
		String revsSucc = "", revsFail = "", revsEnd = "";
		// Tells the finally block whether the cp id passed the timeout check; until then the cp
		// pool is always restored there.
		boolean cpHandled = false;
		/* 发送冲正请求 */
		try {
			// Fresh pool ids with types 1 and 3: tp receives the rebuilt request data and cp
			// receives a copy of it just before dispatch.
			String tpId = DataPoolManager.requestEpId(1, "autoRevs");
			String cpId = DataPoolManager.requestEpId(3, "autoRevs");
			// The destination is looked up by the same name dst_dta, first as a DTA and then as an
			// ALA, in the resource pool of the dep_version recorded with the row.
			ddta = PoolOperate.getResPoolByVersion(
					(String) result.get("dep_version")).getDtaHashMap().get(
					(String) result.get("dst_dta"));
			ala = PoolOperate.getResPoolByVersion(
					(String) result.get("dep_version")).getAlaHashMap().get(
					(String) result.get("dst_dta"));
			long dtaOrAlaTimeOut = 0;
			DtaInfo dtaInfo = DtaInfo.getInstance();
			dtaInfo.setDrqInfo(drqInfo);
			/* 设置dtaInfo中的tp,cp,logpath的值 */
			dtaInfo.setTpId(tpId);
			dtaInfo.setCpId(cpId);
			dtaInfo.setLogpath(null);
			// When neither lookup finds the name, ala is null here; the resulting exception is
			// caught below and the method returns false.
			if (ddta != null) {
				DtaParam dtaParam = ddta.getDtaParm();
				dtaOrAlaTimeOut = dtaParam.getTimeOut();
			} else {
				AlaParam alaParam = ala.getAlaParam();
				dtaOrAlaTimeOut = alaParam.getTimeOut();
			}
			ESAdmin admin = PoolOperate.getParmPoolByVersion(
					(String) result.get("par_version")).getEsadmin();
			/* 生成业务流水 */
			String machineName = RuntimePool.getInstance().getPlatPubInfo()
					.getLocalInfo().getLocMchName();
			String nodeId = admin.getMachParm(machineName).getNodeId();
			// A new transaction sequence from this machine's node id in the par_version
			// parameters; it becomes seqNo, reqSeq and the bus sequence.
			String seqNo = StarringSeq.getTranSeq(nodeId);

			/* dtaInfo */
			dtaInfo.setSeqNo(seqNo);
			dtaInfo.setReqSeq(seqNo);
			dtaInfo.setMachineName(machineName);
			dtaInfo.setDtaName((String) result.get("src_dta"));
			dtaInfo.setDtaType(3);
			dtaInfo.setTpId(tpId);
			dtaInfo.setCpId(cpId);
			String svcName = (String) result.get("svc_name");
			dtaInfo.setSvcName(svcName);
			/* drqInfo */
			drqInfo.setCpId(cpId);
			drqInfo.setBusSeqNo(seqNo);
			// Loads the stored JSON into the tp pool, which revsInit and the dispatched request
			// read from.
			EPOper.jsonToEP(tpId, json);
			dtaInfo.setDepVersion((String) result.get("dep_version"));
			dtaInfo.setParVersion((String) result.get("par_version"));
			drqInfo.setDepVersion((String) result.get("dep_version"));
			drqInfo.setParVersion((String) result.get("par_version"));
			drqInfo.setSsvcBegtime(System.currentTimeMillis());
			drqInfo.setSvcPrio((short) 1);
			drqInfo.setqType((short) 1);
			drqInfo.setSameMachineFlag(true);
			drqInfo.setAckFlag((short) 0);
			/* 事务标志 */
			drqInfo.setTransportFlag(0);
			/* 源机器名称 */
			String localMachn = RuntimePool.getInstance().getPlatPubInfo()
					.getLocalInfo().getLocMchName();
			drqInfo.setSsMachnName(localMachn);
			drqInfo.setSsDtaName((String) result.get("src_dta"));
			drqInfo.setSmachnName(localMachn);
			drqInfo.setSdtaName((String) result.get("src_dta"));
			/* 根据DTA名称查找原DTA类型 */
			DTA dta;
			dta = PoolOperate.getResPoolByVersion(
					(String) result.get("dep_version")).getDtaHashMap().get(
					(String) result.get("src_dta"));
			// srcType is 1 when src_dta names a DTA and 2 otherwise; dstType below follows the
			// same rule for the destination.
			if (dta != null) {
				drqInfo.setSrcType(1);
			} else {
				drqInfo.setSrcType(2);
			}
			drqInfo.setsDtaDate(new SimpleDateFormat("yyyyMMdd").format(new Date()));
			/* 目的机器名称 */
			drqInfo.setdMachnName(localMachn);
			if (ddta != null) {
				drqInfo.setDstType(1);
			} else {
				drqInfo.setDstType(2);
			}
			drqInfo.setDsvcFlag((short) 1);
			drqInfo.setdDtaName((String) result.get("dst_dta"));
			// The destination service is rev_code, while svc_name stays the original service name.
			drqInfo.setDsvcName((String) result.get("rev_code"));
			drqInfo.setSvcName(svcName);

			// 设置原业务流水
			drqInfo.setsDtaSeq(dtaInfo.getSeqNo());
			// 超时时间
			long timeOut = 0;
			// 按源DTA的类型从服务或服务逻辑中取超时时间
			if (dta != null && dta.getDtaParm().getConsType() == SystemParameter.DTAPARM_CONSTYPE_SOUR) {
				Service service = (Service) PoolOperate.getResData((String) result.get("src_dta"),
						PoolOperate.SERVICE, svcName);
				timeOut = service.getTimeOut();
			} else {
				SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData((String) result.get("src_dta"),
						PoolOperate.LOGIC, svcName);
				timeOut = svcLogic.getTimeOut();
			}

			String revsInit = null;
			// Hooks from the destination Service or SvcLogic take priority, and empty ones fall
			// back to the DTA or ALA parameters; the end condition revsEnd comes only from the DTA
			// or ALA parameters.
			if (drqInfo.getDstType() == 1) {
				Service service = (Service) PoolOperate.getResData(
						(String) result.get("dst_dta"),
						PoolOperate.SERVICE,
						(String) result.get("rev_code"));
				revsInit = service.getRevsInit();
				revsSucc = service.getRevsSucc();
				revsFail = service.getRevsFail();
				revsEnd = ddta.getDtaParm().getRevsCond();
				if (StringTool.isNullOrEmpty(revsInit)) {
					revsInit = ddta.getDtaParm().getRevsInit();
				}
				if (StringTool.isNullOrEmpty(revsSucc)) {
					revsSucc = ddta.getDtaParm().getRevsSucc();
				}
				if (StringTool.isNullOrEmpty(revsFail)) {
					revsFail = ddta.getDtaParm().getRevsFail();
				}
			} else if (drqInfo.getDstType() == 2) {
				SvcLogic svcLogic = (SvcLogic) PoolOperate.getResData(
						(String) result.get("dst_dta"),
						PoolOperate.LOGIC, (String) result
								.get("rev_code"));
				revsInit = svcLogic.getRevsInit();
				revsSucc = svcLogic.getRevsSucc();
				revsFail = svcLogic.getRevsFail();
				revsEnd = ala.getAlaParam().getRevsCond();
				if (StringTool.isNullOrEmpty(revsInit)) {
					revsInit = ala.getAlaParam().getRevsInit();
				}
				if (StringTool.isNullOrEmpty(revsSucc)) {
					revsSucc = ala.getAlaParam().getRevsSucc();
				}
				if (StringTool.isNullOrEmpty(revsFail)) {
					revsFail = ala.getAlaParam().getRevsFail();
				}
			}
			/* 冲正前处理 */
			if (!StringTool.isNullOrEmpty(revsInit)) {
				// The init expression is evaluated against the tp pool before anything is sent.
				Expr.calc(revsInit, dtaInfo.getTpId(), 0);
				TransLog.getInstance().info(
						"冲正前处理，表达式[" + revsInit + "]");
			}
			// Example: a service timeout of 0 and a DTA timeout of 30 give 30, stored as 30000.
			timeOut = timeOut <= 0 ? dtaOrAlaTimeOut : timeOut;
			drqInfo.setTimeOut(timeOut * 1000);
			cpHandled = true;
			try {
				// A timeout of zero or less aborts the attempt; the cp pool is restored here and
				// the exception reaches the outer catch.
				if (drqInfo.getTimeOut() <= 0) {
					throw new BaseException("14105",
							new Object[] { "TimeOut",
									String.valueOf(drqInfo.getTimeOut()) });
				}
			} catch (BaseException e) {
				DataPoolManager.restoreEpId(drqInfo.getCpId());
				throw new BaseException("14105",
						new Object[] { "TimeOut",
								String.valueOf(drqInfo.getTimeOut()) });
			}
			// 请求交易
			DrqMsgInfo drq = dtaInfo.getDrqInfo();
			if (drq.getDsvcFlag() == 1) {
				TransLog.getInstance().writeLogHead();
				TransLog.getInstance().info("冲正交易开始");
			}
			// 处理同步交易
			SrcFlowParam flowParam = new SrcFlowParam();
			flowParam.setDrq(drqInfo);
			flowParam.setTpId(dtaInfo.getTpId());

			ResPool resPool = PoolOperate.getResPoolByVersion(
					(String) result.get("dep_version"));
			resPool.getDtaHashMap();
			// Copies the request data from tp into cp before dispatch, so the flow works on the
			// copy.
			DataPool.copyPool(dtaInfo.getTpId(), drq.getCpId());
			TrcLog.log("demorev.log","开始冲正---"+(drqInfo.getDrqErrNo())+"---源服务--"+(String) result.get("thd_svc")+"--revsSucc--"+revsSucc+"--revsFail--"+revsFail+"--revsEnd--"+revsEnd);
			// Destinations with the OUTPOINT constructor type are handled by the Spring bean named
			// like dst_dta, with no response step; all others go through the request and response
			// flow.
			if (null != ddta
					&& ddta.getDtaParm().getConsType() == SystemParameter.DTAPARM_CONSTYPE_OUTPOINT) {
				IPickOutPoint outPoint = (IPickOutPoint) SpringUtil
						.getBean((String) result.get("dst_dta"));
				outPoint.process((String) result.get("dst_dta"),
						(String) result.get("rev_code"));
				
			} else {
				// A failed request restores cp and raises error 14103, which the outer catch turns
				// into false.
				if (!flow.handleSrcDtaReq(flowParam)) {
					DataPoolManager.restoreEpId(dtaInfo.getCpId());
					throw new BaseException(
							"14103");
				}
				// ackFlag was set to 0 above, so the response step runs.
				if (drqInfo.getAckFlag() == 0) {
					if (!flow.handleSrcDtaRsp(flowParam)) {
						throw new BaseException(
								"14103");
					}
					// A nonzero error number returns false; the finally block still runs the
					// failure hook and the end condition.
					if (DtaInfo.getInstance().getDrqInfo().getDrqErrNo() != 0) {
						return false;
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			return false;
		}finally{
			try {
				TrcLog.log("demorev.log","冲正状态---"+(drqInfo.getDrqErrNo())+"---源服务--"+(String) result.get("thd_svc")+"--revsSucc--"+revsSucc+"--revsFail--"+revsFail+"--revsEnd--"+revsEnd);
				// Hooks are chosen by the request error number: 0 runs revsSucc and nonzero runs
				// revsFail, each against DtaInfo's current tp.
				if (drqInfo.getDrqErrNo() == 0
						&& !StringTool.isNullOrEmpty(revsSucc)) {
					TrcLog.log("demorev.log","冲正状态---"+(drqInfo.getDrqErrNo())+"---源服务--"+(String) result.get("thd_svc")+"--revsSucc--"+revsSucc+"--revsFail--"+revsFail+"--revsEnd--"+revsEnd);
					Expr.calc(revsSucc, DtaInfo.getInstance().getTpId(), 0);
					TransLog.getInstance().info(
							"目的DTA冲正成功处理，表达式[" + revsSucc + "]");
				}
				if (drqInfo.getDrqErrNo() != 0
						&& !StringTool.isNullOrEmpty(revsFail)) {
					Expr.calc(revsFail, DtaInfo.getInstance().getTpId(), 0);
					TransLog.getInstance().info(
							"目的DTA冲正失败处理，表达式[" + revsFail + "]");
				}
				// revsEnd must evaluate to a Boolean; it is stored on drqInfo, and the caller
				// reads it back to decide on status 4. Any other result type throws, and the
				// exception is printed here.
				if (!StringTool.isNullOrEmpty(revsEnd)) {
					Boolean revsEndFlag = (Boolean) Expr.calc(revsEnd, DtaInfo
							.getInstance().getTpId(), 0);
					TransLog.getInstance().info(
							"目的DTA冲正结束条件，表达式[" + revsEnd + "] 结果:"
									+ revsEndFlag);
					drqInfo.setRevsEndFlag(revsEndFlag);
				}
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
			try {
				// Restores the tp pool by the id DtaInfo currently holds.
				if (!StringTool.isNullOrEmpty(DtaInfo.getInstance().getTpId())) {
					DataPoolManager
							.restoreEpId(DtaInfo.getInstance().getTpId());
				}
			} catch (Exception e) {
				e.printStackTrace(BaseLog.getExpOut());
			}
			// The cp pool is restored here when it never passed the timeout check or when DtaInfo
			// now holds a different cp id than the request.
			if (drqInfo != null
					&& !StringTool.isNullOrEmpty(drqInfo.getCpId())
					&& (!cpHandled || !DtaInfo.getInstance().getCpId().equals(
							drqInfo.getCpId()))) {
				try {
					DataPoolManager.restoreEpId(drqInfo.getCpId());
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
			}
		}
		// Reached only without an earlier return; the outcome is read through DtaInfo's request
		// info.
		if (DtaInfo.getInstance().getDrqInfo().getDrqErrNo() != 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 查询待冲正任务。按冲正次数、上次冲正时间顺序查询。
	 * 如果是分步冲正，会先检查同一笔交易的其他步骤的冲正状态，
	 * 并且需要距<code>last_time</code>满足时间间隔<code>interval</code>。
	 * 
	 * @param interval
	 * @param whereStr
	 * @return
	 * @throws SQLException
	 */
	@SuppressWarnings("resource")
	public  Map<String, Object> getOneTask(int interval, String[] whereStr) throws SQLException {
		ResultSet resultSet = null;
		Map<String, Object> rev = new HashMap<String, Object>();
		DBExecuter db = DBExecuter.getInstance();
		// 产生新的事务
		db.setAutoCommit(false);
		db.setSingleCommit(false);
		try {
			String project_name = PoolOperate.getCurrVerResPool().getProject().getName();
			if (whereStr == null) {
				String sql = "SELECT * FROM t_auto_rev WHERE rev_stat = ? and project_name = ? ORDER by rev_times ASC, last_time ASC";
  				resultSet = (ResultSet) db.execute(sql, new String[] { "0",project_name });
			} else {// 根据流水找相关的自动冲正记录
				String sql = "SELECT * FROM t_auto_rev WHERE thd_seq_no = ? and project_name = ? ORDER by rev_times ASC, last_time ASC";
				resultSet = (ResultSet) db.execute(sql, whereStr);
			}
			// The last row's number is the row count; 0 returns before any commit.
			resultSet.last();
			if (resultSet.getRow() == 0)
				return rev;
			resultSet.beforeFirst();
			boolean haveRev = false;
			// 查找出冲正次数最少，并时间间隔符合条件的记录
			try {
				while (resultSet.next()) {
					haveRev = false;
					ResultSetMetaData resultSetMetaData = resultSet
							.getMetaData();
					int count = resultSetMetaData.getColumnCount();
					// rev is overwritten on every row, so after a break it holds the chosen row.
					for (int i = 1; i <= count; i++) {
						String columnName = resultSetMetaData.getColumnName(i);
						rev.put(columnName.toLowerCase(), resultSet.getObject(i));
					}

					/* 增加判断，冲正失败任务要优先处理 */
					String selectAR_FAIL = "SELECT * FROM t_auto_rev WHERE src_mch = ? AND src_dta = ? AND seq_no = ? AND rev_stat = ? and project_name = ?";
					ResultSet ret = (ResultSet) db.execute(selectAR_FAIL,
							new String[] {
									RuntimePool.getInstance()
											.getPlatPubInfo().getLocalInfo()
											.getLocMchName(),
									resultSet.getString("src_dta"),
									resultSet.getString("seq_no"),
									"3", project_name });
					// last() moves to the last matching row, and step_no is read from that row.
					ret.last();
					if (ret.getRow() > 0) {
						// 第一步冲正失败时，同一笔交易中等待冲正的记录状态置为5
						if (ret.getInt("step_no") == 1) {
							String updateAR_FAIL_ORDER = "UPDATE t_auto_rev SET rev_stat = ? WHERE src_mch = ? AND src_dta = ? AND seq_no = ? AND rev_stat = ?";
							db.execute(
									updateAR_FAIL_ORDER,
									new String[] {"5",
											RuntimePool
													.getInstance()
													.getPlatPubInfo()
													.getLocalInfo()
													.getLocMchName(),
											ret.getString("src_dta"),
											ret.getString("seq_no"),
											"0" });
						}
					}

					/* 当冲正次数达到最大冲正次数修改状态为3-冲正失败 */
					if (resultSet.getInt("rev_times") >= resultSet
							.getInt("max_time")) {
						String updateAR_FAIL = "UPDATE t_auto_rev SET rev_stat = ? WHERE src_mch = ? AND src_dta = ? AND seq_no = ?  AND rev_stat = ?";
						db.execute(
								updateAR_FAIL,
								new String[] {"3",
										RuntimePool
												.getInstance()
												.getPlatPubInfo()
												.getLocalInfo()
												.getLocMchName(),
										resultSet.getString("src_dta"),
										resultSet.getString("seq_no"),
										"0" });
						String updateOther = "UPDATE t_auto_rev SET rev_stat = ? WHERE src_mch = ? AND src_dta = ? AND seq_no = ?  AND rev_stat = ?";
						db.execute(
								updateOther,
								new String[] {"3",
										RuntimePool
												.getInstance()
												.getPlatPubInfo()
												.getLocalInfo()
												.getLocMchName(),
										resultSet.getString("src_dta"),
										resultSet.getString("seq_no"),
										"0" });
						continue;
					}
					// Step 3 rows only need their interval to have passed.
					if (3 == resultSet.getInt("step_no")) { // 步骤3不检查其他步骤
						if (!arev_chk_interval(interval, resultSet
								.getLong("last_time"))) {
							// 间隔时间已经达到
							haveRev = true;
							break;
						}
					} else {
						/* 分步冲正时，检查同一笔交易的其他步骤 */
						try {
							ResultSet ret2;
							String selectOrder = null;
							// 第一步按流水从小到大排序，第二步从大到小排序
							if (1 == resultSet
									.getInt("step_no")) {
								// Rows in status 3, 2, 4 or 9 are left out; for update locks the
								// group until the commit.
								selectOrder = "SELECT * FROM t_auto_rev  WHERE src_mch = ? AND src_dta = ? AND seq_no = ?  AND "
										+ " rev_stat <> ? AND rev_stat <> ? AND rev_stat <> ? AND rev_stat <> ? AND project_name = ? "
										+ "ORDER BY seri_no ASC for update";
							}
							if (2 == resultSet
									.getInt("step_no")) {
								selectOrder = "SELECT * FROM t_auto_rev  WHERE src_mch = ? AND src_dta = ? AND seq_no = ? AND "
										+ " rev_stat <> ? AND rev_stat <> ? AND rev_stat <> ? AND rev_stat <> ? AND project_name = ? "
										+ "ORDER BY seri_no DESC for update";
							}
							ret2 = (ResultSet) db
									.execute(
											selectOrder,
											new String[] {
													RuntimePool
															.getInstance()
															.getPlatPubInfo()
															.getLocalInfo()
															.getLocMchName(),
													resultSet
															.getString("src_dta"),
													resultSet
															.getString("seq_no"),
													"3",
													"2",
													"4",
													"9",
													project_name});
							ret2.next();
							/* 同一笔交易的冲正失败，则后续等待冲正的流水状态置为5 */
							if ("3".equals(ret2
									.getString("rev_stat"))) {
								String updateAR_FAIL_ORDER = "UPDATE t_auto_rev SET rev_stat = ? WHERE src_mch = ? AND "
										+ "src_dta = ? AND seq_no = ?  AND rev_stat = ?";
								db.execute(
										updateAR_FAIL_ORDER,
										new String[] {
												"5",
												RuntimePool
														.getInstance()
														.getPlatPubInfo()
														.getLocalInfo()
														.getLocMchName(),
												ret2.getString("src_dta"),
												ret2.getString("seq_no"),
												"0" });
							} else if ("6".equals(ret2
									.getString("rev_stat"))) {// 状态为6时按版本更新冲正记录状态
								String updateAR_FAILS = "UPDATE t_auto_rev SET rev_stat=? WHERE dep_version=? and par_version=?";
								db.execute(updateAR_FAILS, new String[] {
										"6",
										ret2.getString("dep_version"),
										ret2.getString("par_version") });
							} else if (!"0".equals(ret2
									.getString("rev_stat"))
									|| !ret2.getString("seri_no").equals(
											resultSet.getString("seri_no"))) {
								continue;
							} else {
								// The head row is chosen once its interval has passed.
								if (!arev_chk_interval(interval, resultSet
										.getLong("last_time"))) {
									// 间隔时间已经达到
									haveRev = true;
									break;
								}
							}
						} catch (Exception e) {
							throw e;
						} catch (Throwable e) {
							e.printStackTrace(BaseLog.getExpOut());
						}
					}
				}
			} finally {
				// 所有的数据优先处理完后，提交事务
				db.commit();
			}
			// 是否找到可以冲正的
			if (haveRev == false)
				return null;
			
			// 只将选中的等待冲正记录置为1-冲正中
			String sqlUpdateAR_DOING = "UPDATE t_auto_rev SET rev_stat=?,last_time = ?,rev_pid = ?,rev_mch = ? ,rev_times = ? WHERE thd_seq_no = ? AND src_mch = ? AND src_dta = ? AND seq_no = ? AND rev_stat = ? AND rev_times = ?";
			Object[] obj = new Object[11];
			obj[0] = "1";
			// This timestamp is what the interval checks and run's stale-row scan compare against.
			obj[1] = new Date().getTime();
			obj[2] = Integer.parseInt(String.valueOf(rev.get("rev_pid")));
			obj[3] = (String) rev.get("rev_mch");
			obj[4] = Integer.parseInt(String.valueOf(rev.get("rev_times"))) + 1;
			obj[5] = (String) rev.get("thd_seq_no");
			obj[6] = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo()
					.getLocMchName();
			obj[7] = (String) rev.get("src_dta");
			obj[8] = (String) rev.get("seq_no");
			obj[9] = "0";
			obj[10] = Integer.parseInt(String.valueOf(rev.get("rev_times")));
			int count = (Integer) db.execute(sqlUpdateAR_DOING, obj);
			if (count != 0)
				return rev;
			else
				return null;
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		} 
		return null;
	}

	private boolean arev_chk_interval(int _interval, long last_time) {
		long wait_time = new Date().getTime() - last_time;
		// wait_time is the number of milliseconds since last_time. The method returns false once
		// wait_time reaches _interval seconds, and callers read false as ready. Example: last_time
		// 6000 ms ago with interval 5 gives false.
		if (wait_time >= _interval * 1000L)
			return false;
		return true;
	}

	public boolean isFlag() {
		return flag;
	}

	/**
	 * false ends run after its current pass; isStop then reports when the loop has been left.
	 */
	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public boolean isStop() {
		return stop;
	}

	
	
	/*
	 * 联机冲正
	 * 
	 * @param whereStr
	 */
	public void startRev(String[] whereStr) {
		Thread.currentThread().setName("CorrectionExecutor");
		String mch = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo()
				.getLocMchName();
		int count = 0;
		try {
			// sleepTime is shared with run and with earlier calls, so this waits when the previous
			// pass on this instance found nothing.
			if (sleepTime > 0) {
				synchronized (sleepObject) {
					sleepObject.wait(sleepTime);
				}
			}
			ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
			if (DtaRunInfo.platformStatus != 0) {
				/* 冲正前初始化 */
				DtaInfo dtaInfo = DtaInfo.getInstance();
				dtaInfo.setDtaName("AUTOREVS");
				int interval = admin.getScanTime();
				if (++count > 5) {
					DBExecuter dbExecuter = DBExecuter.getInstance();
					count = 0;
					String sql = "SELECT par_version, count(*) as revsize FROM t_auto_rev WHERE rev_stat = ? or rev_stat= ? or rev_stat=? GROUP BY par_version";
					ResultSet rs = (ResultSet) dbExecuter.execute(sql,
							new String[] { "0",
									"1", "9"});
					rs.last();
					if (rs.getRow() == 0) {
						/*
						 * 没有待处理的冲正任务，恢复冲正执行类的初始状态，后续新的任务再进行设置
						 */
						BaseException.clearErrRegInfo();
						GVarContainer.clearVar();
						new BaseLog().writeLogToFile();
						BaseException.clearErrRegInfo();
						GVarContainer.clearVar();
						return;
					}
					rs.beforeFirst();
				}
				Map<String, Object> result = getOneTask(interval, whereStr);
				// Nothing ready: stale rows claimed on this machine are reset to 0 and the call
				// returns.
				if (result == null || result.size() == 0) {
					sleepTime = admin.getScanTime() * 1000;
					/* 修改冲正等待时超时的冲正记录 */
					DBExecuter db = DBExecuter.getInstance();
					String findByStateAndMch = "select last_time, rev_pid, thd_seq_no from t_auto_rev where rev_stat = ? and rev_mch = ?";
					ResultSet rs = (ResultSet) db.execute(findByStateAndMch,
							new String[] { "1", mch});
					while (rs.next()) {
						try {
							// last_time超过600毫秒未刷新的记录重置为等待
							if (new Date().getTime() - rs.getLong("last_time") < 600) {
								continue;
							}
							String updateAR_WAIT = "update t_auto_rev set rev_stat = ? where thd_seq_no = ?";
							db.execute(updateAR_WAIT, new String[] {
									"0",
									rs.getString("thd_seq_no") });
						} catch (Exception e) {
							throw e;
						}
					}
					db.close();
					new BaseLog().writeLogToFile();
					BaseException.clearErrRegInfo();
					GVarContainer.clearVar();
					return;
				}
				sleepTime = 0;
				/* 休眠n秒 */
				int rev_times = Integer.parseInt(String.valueOf(result
						.get("rev_times")));
				long last_time = Long.parseLong(String.valueOf(result
						.get("last_time")));
				// The wait is measured from the row's previous attempt, read before the claim.
				arev_wait_interval(last_time, interval,
						(interval + rev_times * 2) < 30 ? rev_times * 2 : 30);
				/* 获取冲正内容 */
				String json = "";
				DBExecuter findBuffBySeqDBExecuter = DBExecuter.getInstance();
				String findBuffBySeq = "select * from t_auto_data where thd_seq_no = ? order by data_seq asc";
				ResultSet rs = (ResultSet) findBuffBySeqDBExecuter.execute(
						findBuffBySeq, new String[] { (String) result
								.get("thd_seq_no") });
				String dataBase64 = "";
				while (rs.next()) {
					dataBase64 = dataBase64 + rs.getString("rev_buf");
				}
				json = new String(Base64Tool.decode(dataBase64.getBytes()));
				/* 发送冲正请求，获取结果 */
				boolean tranFlag = sendTranReq(result, json);
				DBExecuter sqlDBExecuter = DBExecuter.getInstance();
				if (DtaInfo.getInstance().getDrqInfo() != null
						&& DtaInfo.getInstance().getDrqInfo()
								.isRevsEndFlag()) {
					/* 满足冲正结束条件，修改冲正表中冲正状态为4-冲正结束 */
					String sql = "update t_auto_rev set rev_times = ?, rev_stat = ? where seq_no = ? and thd_seq_no = ?";
					sqlDBExecuter.execute(
							sql,
							new Object[] {
									((Integer) result.get("rev_times"))
											.intValue() + 1,
									"4",
									(String) result.get("seq_no"),
									(String) result.get("thd_seq_no") });
					TransLog.getInstance().info(
							"满足冲正结束条件,冲正结束");
				} else if (!tranFlag) {
					/*
					 * 冲正失败,修改冲正表中冲正状态为0-等待冲正, 对冲正次数执行加一操作
					 */
					try {
						String update = "update t_auto_rev set rev_stat = ?,rev_times = ? where seq_no = ? and thd_seq_no = ?";
						sqlDBExecuter.execute(
								update,
								new Object[] {
										"0",
										Integer.parseInt(String
												.valueOf(result
														.get("rev_times"))) + 1,
										(String) result.get("seq_no"),
										(String) result.get("thd_seq_no") });
						TransLog.getInstance().info(
								"冲正失败 增加冲正失败次数记录："
										+ Integer.parseInt(String.valueOf(result
												.get("rev_times"))));
					} catch (Exception e) {
						throw e;
					}
				} else {
					try {
						/* 冲正成功,修改冲正表中冲正状态为2-冲正成功 */
						String sql = "update t_auto_rev set rev_stat = ? where seq_no = ? and thd_seq_no = ?";
						sqlDBExecuter.execute(
								sql,
								new String[] {
										"2",
										(String) result.get("seq_no"),
										(String) result.get("thd_seq_no") });
					} catch (Exception e) {
						throw e;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
		} finally {
			// Runs on every exit, so the log is written and the registers are cleared even after
			// an early return.
			new BaseLog().writeLogToFile();
			BaseException.clearErrRegInfo();
			GVarContainer.clearVar();
		}
	}

}
