/*
 * A worker loop that takes DBSERV requests from the DRQ queue and runs them against a database.
 * run first fills DtaInfo with this worker's name, versions, machine and instance id, then polls
 * until flag is cleared. For each accepted message it locates the request's pool data, either
 * directly by cpid or rebuilt from the buffer. Then __PLAT_SQL selects one of three paths: custom
 * SQL through DBExecuter, a named Sql checked against the service's SQL map, or a table operation
 * chosen by __SQL_TYPE. The finally block records statistics, releases the concurrency count and
 * frees the pool ids; setFlag(false) ends the loop and isStop reports that run has finished.
 */
package com.seltaza.starring.bpm.dbserv;

import com.seltaza.starring.data.ibatis.IBaseDos;
import com.seltaza.starring.data.route.DataSourceRouteImpl;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.esb.drq.DRQ;
import com.seltaza.starring.esb.drq.ParalMsgReg;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.jdbc.DBExecuter;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.admin.DataBase;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.bean.DBServSqlInfo;
import com.seltaza.starring.struct.data.Sql;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.QueueStateInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.StringTool;

import java.sql.ResultSet;
import java.util.Date;
import java.util.Map;

public class DBServExecutor implements Runnable {

	/**
	 * Used as the thread name suffix, the DtaInfo instance id and the queue thread number.
	 */
	private int threadId;
	/**
	 * Cleared through setFlag from another thread; it is read only at the top of each iteration,
	 * so a request already taken finishes its finally block.
	 */
	private volatile boolean flag = true;
	/**
	 * Becomes true only after the loop has exited.
	 */
	private volatile boolean stop = false;
	// 会话执行状态 0 成功 1 失败
	private int status = 0;
	/**
	 * Used for the node id, the default db domain and the database type lookup for paged SQL.
	 */
	private ESAdmin admin;

	public DBServExecutor(int threadId) {
		this.threadId = threadId;
	}

	public void run() {
		Thread.currentThread().setName("DBServerExecutor-" + threadId);

		// 拼装DtaInfo START
		DtaInfo dtaInfo = DtaInfo.getInstance();
		dtaInfo.setDtaName("DBSERV");
		dtaInfo.setDtaType(2);
		dtaInfo.setSvcName("DBSERV_NAME");
		LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo()
				.getLocalInfo();

		String currResVersion = localInfo.getCurResNewVer();
		// 获取当前参数版本号
		String currParmVersion = localInfo.getCurParNewVer();

		dtaInfo.setDepVersion(currResVersion);
		dtaInfo.setParVersion(currParmVersion);

		admin = PoolOperate.getCurrVerParmPool().getEsadmin();
		String machineName = localInfo.getLocMchName();
		dtaInfo.setMachineName(machineName);
		String nodeName = admin.getMachParm(machineName).getNodeId();

		// Computed once per thread, so every message handled here reports the same seqNo to
		// beginRecStat and endRecStat.
		String seqNo = StarringSeq.getTranSeq(nodeName);
		dtaInfo.setSeqNo(seqNo);
		dtaInfo.setInstId(threadId);
		// END

		DtaRunInfo dtaRunInfo = RuntimePool.getInstance()
				.getDtaInfoHashMap().get("DBSERV");

		while (flag) {
			DrqMsgInfo drqMsgInfo = DRQ.getMsg("DBSERV",
					(short) 0, 0L);
			// Empty or foreign messages are skipped before the try, so no statistics, logging or
			// pool release run for them.
			if (drqMsgInfo == null) {
				continue;
			}

			if (!"DBSERV".equals(drqMsgInfo
					.getdDtaName())) {
				continue;
			}
			dtaInfo.setTpId(drqMsgInfo.getCpId());
			// 用了多久
			Long beginTime = System.currentTimeMillis();
			DBServSqlInfo sqlInfo = new DBServSqlInfo(new Date(beginTime));
			int recordRec = 0;
			// Reset per message so an earlier failure does not carry into this message's
			// statistics.
			status = 0;
			try {
				QueueStateInfo reqInfo = dtaRunInfo.getReqInfo();
				reqInfo.setThreadNum(threadId);
				// svcPrio is used as a one-based index: priority 1, as set by AsyDBServImpl, maps
				// to slot 0.
				dtaRunInfo.executeTranLevel(0, drqMsgInfo.getSvcPrio() - 1);

				// 执行票数处理
				(dtaRunInfo.getDtaInstHashMap().get(
						dtaInfo.getInstId())).getExecuteNum()[drqMsgInfo
						.getSvcPrio() - 1]++;

				DtaRunProcess.beginRecStat(dtaInfo.getDtaName(),
						dtaInfo.getSvcName(), dtaInfo.getInstId(), 0,
						dtaInfo.getSeqNo(), 1);
				TransLog.getInstance().info("DBSERV接收服务请求", new Object[0]);
				dtaInfo.setDrqInfo(drqMsgInfo);

				String svcName = drqMsgInfo.getSvcName();
				String tpid = "";
				byte[] bytes = drqMsgInfo.getSdoBuffer();
				// A buffer means the sender sat on another machine and serialized its pool. It is
				// restored into a newly requested pool id and then cleared; without a buffer the
				// sender's cpid is shared directly.
				if (bytes != null) {
					// 不是同一节点，这里需要从缓冲区收到roid, 需要重新申请一个ROid, 放入到roid pool中
					tpid = DataPoolManager.requestEpId(1,
							"DBSERV");
					EPOper.bufToEP(tpid, bytes);
					drqMsgInfo.setSdoBuffer(null);
				} else {
					tpid = drqMsgInfo.getCpId();
				}

				// Updated so the finally block frees the pool actually used, not only the sender's
				// cpid.
				dtaInfo.setTpId(tpid);

				// 根据服务名称获得iBatis全局上下文信息
				DataSourceRouteImpl impl = new DataSourceRouteImpl();
				CompSDO sqlSdo = EPOper.getCompSDO(tpid,
						"__PLAT_SQL");
				// 如果用户指定dbdomain 则只用他指定的，否则用默认dbdomain
				
				String dbDomain = (String) sqlSdo.getValue("__DBDOMAIN");
				if (StringTool.isNullOrEmpty(dbDomain)) {
					dbDomain = admin.getDbDomain();
				}
				
				IBaseDos baseDos = impl.getBaseDos(svcName,dbDomain);

				String customSql = (String) sqlSdo
								.getValue("__CUSTOM_SQL");

				// Autocommit and single commit are turned off before execution. An Integer result
				// is taken as the count; for a ResultSet, last() followed by getRow() gives the
				// row count, for example 12 rows yields row 12. Any other result leaves recordRec
				// at 0.
				if (!StringTool.isNullOrEmpty(customSql)) {
					Object[] values = ((Object[]) sqlSdo.getValue("__CSQL_VALUE"));
					DBExecuter db = DBExecuter.getInstance();
					db.setAutoCommit(false);
					db.setSingleCommit(false);
					Object obj = db.execute(customSql, values);
					if (null != obj) {
						if (obj instanceof Integer) {
							recordRec = (Integer) obj;
						} else if (obj instanceof ResultSet) {
							ResultSet rs = (ResultSet) obj;
							rs.last();
							recordRec = rs.getRow();
						}
					}
				} else {
					String tableName = (String) sqlSdo
							.getValue("__TABLE_NAME");

					// Named-SQL path: the service of the source DTA must list sqlName in its SQL
					// map. Otherwise a BaseException is raised, and the catch below turns it into
					// status 1.
					if (StringTool.isNullOrEmpty(tableName)) {
						String sqlName = (String) sqlSdo
								.getValue("__SQL_ID");

						ResPool resPool = PoolOperate
								.getResPoolByVersion(dtaInfo.getDepVersion());
						ALA ala = resPool.getAlaHashMap().get(
								drqMsgInfo.getSdtaName());
						SvcLogic svcLogic = ala.getSvcLogicHashMap()
								.get(drqMsgInfo.getSvcName());
						Map<String, String> sqlMap = svcLogic.getSqlMap();

						if (!sqlMap.containsKey(sqlName)) {
							throw new BaseException(
									"[DBSERV]异步数据库服务部件处理组件["
											+ drqMsgInfo.getSdtaName()
											+ "]下的服务["
											+ svcLogic.getName()
											+ "部件无权使用["
											+ sqlName
											+ "]SQL");
						}

						// 获得用户传递SDO的名字
						String inSdoName = (String) sqlSdo
								.getValue("__ELEM_FIR");
						String outSdoName = (String) sqlSdo
								.getValue("__ELEM_SEC");

						// 获得用户传递的SDO
						CompSDO inSdo = null;
						if (!StringTool.isNullOrEmpty(inSdoName)) {
							inSdo = EPOper.getCompSDO(tpid, inSdoName);
						}

						Sql sql = (Sql) PoolOperate.getResData(
								PoolOperate.SQL, sqlName);

						int type = sql.getType();
						int recordNum = 0;
						int startIndex;
						String key = "";
						// For paged SQL the database type of the data source is appended to the
						// name used by selectList. key stays empty when no DataBase matches.
						// __BEGIN_REC and __MAX_REC are unboxed, so both must be present; unpaged
						// SQL passes -1 for each.
						if (sql.isPage()) {
							DataBase db = (admin.getDataBaseList())
									.get(baseDos.getDataSourceName());
							if (db != null) {
								key = db.getDbType();
							}

							// 分页的起始位置
							startIndex = (Integer) sqlSdo
									.getValue("__BEGIN_REC");
							// 分页的处理条数
							recordNum = (Integer) sqlSdo
									.getValue("__MAX_REC");
						} else {
							startIndex = -1;
							recordNum = -1;
						}

						// Type 5 runs selectList with the suffixed name and counts the returned
						// SDOs; every other type goes to execute with the plain sqlName.
						if (5 == type) {
							CompSDO[] result = baseDos.selectList(
									sqlName + key, inSdo, outSdoName,
									startIndex, recordNum);
							if (null != result)
								recordRec = result.length;
						} else {
							CompSDO outSdo = null;
							if (!StringTool.isNullOrEmpty(outSdoName)) {
								outSdo = EPOper.getCompSDO(tpid, outSdoName);
							}
							recordRec = baseDos.execute(type, sqlName, inSdo,
									outSdo);
						}
					} else {
						// __SQL_TYPE is unboxed and must be set whenever __TABLE_NAME is; values
						// other than 1–5 and 7 leave recordRec at 0.
						int sqlType = (Integer) sqlSdo
								.getValue("__SQL_TYPE");
						String sdoName = (String) sqlSdo
								.getValue("__ELEM_FIR");
						String whereSdoName = (String) sqlSdo
								.getValue("__ELEM_SEC");
						String whereStr = (String) sqlSdo
								.getValue("__WHERE_STR");
						switch (sqlType) {
						case 1:
							recordRec = baseDos.selectOne(tableName, sdoName,
									whereSdoName, whereStr);
							break;
						case 2:
							recordRec = baseDos.update(tableName, sdoName,
									whereSdoName, whereStr);
							break;
						case 3:
							recordRec = baseDos.insert(tableName, sdoName);
							break;
						case 4:
							recordRec = baseDos.delete(tableName, whereSdoName,
									whereStr);
							break;
						case 5:
							recordRec = baseDos.selectList(tableName, sdoName,
									whereSdoName, whereStr);
							break;
						case 7:
							recordRec = baseDos.selectSize(tableName,
									whereSdoName, whereStr);
						default:
							break;
						}
					}
				}
			} catch (Exception e) {
				// Any failure is logged and marked as status 1; the loop goes on to the next
				// message.
				status = 1;
				e.printStackTrace(BaseLog.getExpOut());
			} finally {
				// Runs for every accepted message. endRecStat and reduceParal are each wrapped in
				// their own try, so a failure in one still lets the remaining cleanup and pool
				// release run.
				DBExecuter.getInstance().endHandle();
				try {
					DtaRunProcess.endRecStat(status, dtaInfo.getDtaName(),
							dtaInfo.getInstId(), dtaInfo.getSvcName(),
							dtaInfo.getSeqNo(), 1);
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}
				// 释放发送时登记的并发数
				try {
					ParalMsgReg.reduceParal("DBSERV", dtaInfo.getMachineName(), drqMsgInfo.getParVersion(),
							drqMsgInfo.getSvcPrio(), drqMsgInfo.getDstType());
				} catch (Exception e) {
					e.printStackTrace(BaseLog.getExpOut());
				}

				// The timing and outcome of this request go to DBServManger as one DBServSqlInfo
				// entry.
				new BaseLog().writeLogToFile();
				sqlInfo.setSqlStr(dtaInfo.getSqlStr());
				sqlInfo.setProcessState(status + "");
				sqlInfo.setRecordRec(recordRec);
				sqlInfo.setProcessTime(System.currentTimeMillis() - beginTime);
				DBServManger.getInstance().addProcessInfo(sqlInfo);

				DataPoolManager.resetEpId(dtaInfo.getTpId()); // 释放业务数据池空间
				DataPoolManager.restoreEpId(dtaInfo.getTpId()); // 释放共享数据池空间
			}
		}

		// Signals isStop callers that the loop has ended.
		this.stop = true;
	}

	public boolean isFlag() {
		return flag;
	}

	public void setFlag(boolean flag) {
		this.flag = flag;
	}

	public boolean isStop() {
		return stop;
	}
}
