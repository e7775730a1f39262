/*
 * Serves the auto-reversal task pages for the local machine. execute reads t_auto_rev rows for one
 * project, with an optional filter, and turns each row into a RevsInfo with a labelled status and
 * a formatted last time. runRevs starts a manual reversal for one sequence number. getRevsStatus,
 * startRevs and stopRevs query and control the AutoRevsManger singleton. Replies go out through
 * the inherited result and errResult helpers, with retMap passed to result.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.jdbc.DBExecuter;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.SystemParameter;
import com.seltaza.starring.rev.AutoRevsManger;
import com.seltaza.starring.rev.CorrectionExecutor;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.task.RevsInfo;
import com.seltaza.starring.util.StringTool;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * ClassName: RevsInfoAction
 * </p>
 * <p>
 * Desc: 自动冲正任务信息查询
 * </p>
 */

public class RevsInfoAction extends BaseAction {

	private static final long serialVersionUID = 5585231685668365731L;
	/**
	 * Reply map returned to the caller through getRetMap; execute, runRevs and getRevsStatus
	 * replace it with what result returns.
	 */
	protected Map<String, Object> retMap = new HashMap<String, Object>();
	/**
	 * Set through setCustId and read only by the error messages in runRevs.
	 */
	private String custId;

	/**
	 * Lists the local machine's auto-reversal tasks for one project, ordered by reversal count and
	 * then by last time, both ascending. Any exception is logged and an error reply is returned
	 * instead.
	 */
	public String execute() throws Exception {
		List<RevsInfo> list = new ArrayList<RevsInfo>();
		String type = (String) getParameter("type");
		String value = (String) getParameter("value");
		String project_name = (String) getParameter("project_name");
		DBExecuter db = DBExecuter.getInstance();
		db.setAutoCommit(false);
		db.setSingleCommit(true);
		// 拼接sql语句where条件
		String whereStr = "";
		// A filter is added only when both type and value are non-empty, and only for type 1, 2 or
		// 3. For example, type "2" and value "X" adds " and svc_name=?", bound to X. Any other
		// type leaves whereStr empty, so value is not bound either.
		if (value != null && !value.equals("") && type != null
				&& !type.equals("")) {
			if (type.equals("1")) {
				whereStr = whereStr + " and src_dta=?";
			} else if (type.equals("2")) {
				whereStr = whereStr + " and svc_name=?";
			} else if (type.equals("3")) {
				whereStr = whereStr + " and rev_stat=?";
			}
		}
		try {
			// 拼接完整sql语句
			String sql = "SELECT project_name,src_dta,src_mch,svc_name,dst_dta,thd_svc,rev_code,rev_stat,last_time,max_time,rev_times,thd_seq_no"
					+ " FROM t_auto_rev WHERE src_mch = ? and project_name = ? "
					+ whereStr + " ORDER by rev_times ASC, last_time ASC";
			// Restricts the query to tasks whose src_mch equals this machine's name, which is the
			// first bind value.
			String locMchName = RuntimePool.getInstance().getPlatPubInfo()
					.getLocalInfo().getLocMchName();
			// 有查询条件时将条件值作为第三个绑定参数
			String[] params = whereStr.equals("") ? new String[] {
					locMchName, project_name } : new String[] { locMchName,
					project_name, value };
			// The bind array matches the placeholders: two values without a filter, three with
			// one, so the filter value binds last.
			ResultSet rs = (ResultSet) db.execute(sql, params);
			while (rs.next()) {
				RevsInfo info = new RevsInfo();
				info.setProName(rs.getString("project_name"));
				info.setSrcDta(rs.getString("src_dta"));
				info.setSrcMch(rs.getString("src_mch"));
				info.setSvcName(rs.getString("svc_name"));
				info.setDstDta(rs.getString("dst_dta"));
				info.setThdSvc(rs.getString("thd_svc"));
				info.setRevCode(rs.getString("rev_code"));
				info.setThdSeqNo(rs.getString("thd_seq_no"));
				String revStat = rs.getString("rev_stat");
				// A null or empty status becomes "". Codes 0 to 6 and 9 become "code:label", and
				// any other code is passed on unchanged.
				if (revStat != null && !revStat.equals("")) {
					if (revStat.equals("9")) {
						revStat = "9:预计可疑";
					} else if (revStat.equals("0")) {
						revStat = "0:待冲正";
					} else if (revStat.equals("1")) {
						revStat = "1:冲正处理中";
					} else if (revStat.equals("2")) {
						revStat = "2:冲正成功";
					} else if (revStat.equals("3")) {
						revStat = "3:冲正失败，到达最大冲正次数";
					} else if (revStat.equals("4")) {
						revStat = "4:符合冲正结束条件";
					} else if (revStat.equals("5")) {
						revStat = "5:顺序冲账失败错误";
					} else if (revStat.equals("6")) {
						revStat = "6:冲正失败";
					}
				} else {
					revStat = "";
				}
				info.setRevStat(revStat);
				// last_time is read as epoch milliseconds; JDBC getLong yields 0 for SQL NULL,
				// which formats as the 1970 epoch in the default time zone.
				Long time = rs.getLong("last_time");
				SimpleDateFormat sdf = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String date = sdf.format(new Date(time));
				info.setLastTime(date);
				info.setMaxTime(rs.getInt("max_time"));
				info.setRevTimes(rs.getInt("rev_times"));
				list.add(info);
			}
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			this.errResult("error", "查询机器["
					+ getLocalMachineName() + "]冲正任务信息失败,异常信息:"
					+ e.getMessage());
			return "error";
		} finally {
			// Runs on both the success and the error path, including after the error return.
			GVarContainer.clearVar();
		}
		// This reply is sent only after the query and row reading completed.
		retMap = result("success", "查询机器["
				+ getLocalMachineName() + "]冲正任务信息成功", list, retMap);

		return "success";
	}

	/**
	 * 根据流水号手动执行某一笔交易的自动冲正
	 */
	public String runRevs() {

		String thd_seq_no = (String) getParameter("thd_seq_no");// 流水号
		String project_name = (String) getParameter("project_name");
		// Both parameters are required; a null or empty one rejects the request before any
		// reversal is started.
		if (StringTool.isNullOrEmpty(thd_seq_no)
				|| StringTool.isNullOrEmpty(project_name)) {
			this.errResult("error", "触发机器["
					+ getLocalMachineName() + "]下自动冲正[" + custId
					+ "]失败!" + " 参数不合法!");
			return "error";
		}
		// Sequence number first, project name second: this is the array handed to startRev.
		String[] whereStr = { thd_seq_no, project_name };
		try {
			CorrectionExecutor correctionExecutor = new CorrectionExecutor();
			correctionExecutor.startRev(whereStr);
			retMap = result("success", "触发机器["
					+ getLocalMachineName() + "]下自动冲正成功", "", retMap);
			return "success";
		} catch (BaseException e) {
			e.printStackTrace(BaseLog.getExpOut());
			this.errResult("error", "触发机器["
					+ getLocalMachineName() + "]下自动冲正[" + custId
					+ "]失败!" + e.getMessage());
			return "error";
		}
	}

	/**
	 * 查询自动冲正状态
	 */
	public String getRevsStatus() {
		AutoRevsManger autoRevsManger = AutoRevsManger.getInstance();
		// The boolean is sent as data after conversion through StringTool.value.
		boolean flag = autoRevsManger.getRevsStatus();

		retMap = result("success", "查询机器["
				+ getLocalMachineName() + "]业务版本信息成功",
				StringTool.value(flag), retMap);

		return "success";

	}

	/**
	 * 启动自动冲正
	 */
	public String startRevs() {

		try {
			ParmPool parmPool = PoolOperate.getCurrVerParmPool();
			ESAdmin esAdmin = parmPool.getEsadmin();
			DtaParm dtaParm = esAdmin.getDtaParm("AUTOREVS");

			// The manager is started only when the AUTOREVS DTA's start type equals
			// DTA_STARTTYPE_PLAT; with any other start type nothing is started, but the success
			// reply is still sent.
			if (dtaParm.getStartTyp() == SystemParameter.DTA_STARTTYPE_PLAT) {
                AutoRevsManger autoRevsManger = AutoRevsManger.getInstance();
                autoRevsManger.start();
            }
		} catch (BaseException e) {
			e.printStackTrace(BaseLog.getExpOut());
			this.errResult("error", "启动机器["
					+ getLocalMachineName() + "]下自动冲正失败,异常信息:"
					+ e.getMessage());
			return "error";
		}
		result("success", "启动机器[" + getLocalMachineName()
				+ "]下自动冲正成功", "", retMap);
		return "success";
	}

	/**
	 * 停止自动冲正
	 */
	public String stopRevs() {
		try {
			// Any exception from the stop call is caught and reported with its message.
			AutoRevsManger autoRevsManger = AutoRevsManger.getInstance();
			autoRevsManger.stop();
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			this.errResult("error", "停止机器["
					+ getLocalMachineName() + "]下自动冲正失败,异常信息:"
					+ e.getMessage());
			return "error";
		}
		result("success", "停止机器[" + getLocalMachineName()
				+ "]下自动冲正成功", "", retMap);
		return "success";
	}

	// getter setter方法
	public Map<String, Object> getRetMap() {
		return retMap;
	}

	public void setCustId(String custId) {
		this.custId = custId;
	}
}
