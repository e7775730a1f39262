/*
 * Runs a transaction flow. It first seeds the __PLAT_FLOW data space and checks the input element.
 * It then runs each Part in list order through the module that moduleMap holds under the part's
 * type name, and finally checks the output element. Each part can run before, success and fail
 * expressions. These come from eventMap under "name|before", "name|success" and "name|fail", or
 * from the part itself. A part failure is absorbed only if __PLAT_FLOW.__ERR_CODE reads "SUCCESS"
 * after the fail expression and the module's handlerException have run. Otherwise the flow's catch
 * part runs and the error propagates. A BaseException coded EXIT_CODE ends the transaction early.
 * getDataSourceName resolves a data source through a chain of configured defaults.
 */
package com.seltaza.starring.bpm.flow;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.exception.ErrMsg;
import com.seltaza.starring.expr.Expr;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.FlowLog;
import com.seltaza.starring.log.FlowLogItem;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.ResPool;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.ala.ALA;
import com.seltaza.starring.struct.dta.DrqMsgInfo;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.flow.CatchPart;
import com.seltaza.starring.struct.flow.FlowParam;
import com.seltaza.starring.struct.flow.Part;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.struct.svclogic.SvcLogic;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 流程引擎，用于完成流程的解析和执行
 */
public class FlowEngineImpl implements IFlowEngine {

	/**
	 * Keyed by the names in FlowParam.PART_TYPE_NAME; a part whose type name has no entry stops
	 * the flow with error 15018.
	 */
	private Map<String, IModule> moduleMap;

	/**
	 * Trace log file name, "FlowEngineImpl.log", used for the async-expression timeout message.
	 */
	private static String trcLogName = FlowEngineImpl.class.getSimpleName() + ".log";

	public Map<String, IModule> getModuleMap() {
		return moduleMap;
	}

	public void setModuleMap(Map<String, IModule> moduleMap) {
		this.moduleMap = moduleMap;
	}

	/**
	 * 调用流程引擎，执行流程
	 * @param tpid 交易处理进程Id
	 * @param idx 交易处理线程ID
	 * @param flowParam 流程参数对象
	 */
	public void process(String tpid, int idx, FlowParam flowParam, ConcurrentHashMap<String, String> eventMap,
			SvcLogic svcLogic) {
		DtaInfo dtaInfo = DtaInfo.getInstance();
		FlowLog log = new FlowLog(dtaInfo.getSvcName());
		// 交易处理进程初始化平台流程数据空间__PLAT_FLOW
		CompSDO flowSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__PLAT_FLOW");
		// Every flow starts from error code "0" and an empty message, so later parts read a clean
		// error state.
		flowSDO.setValue("__ALA_NAME", dtaInfo.getDtaName());
		flowSDO.setValue("__SVC_NAME", dtaInfo.getSvcName());
		flowSDO.setValue("__FLOW_SEQ", dtaInfo.getSeqNo());
		flowSDO.setValue("__ERR_CODE", "0");
		flowSDO.setValue("__ERR_MSG", "");
		EPOper.put(tpid, "__PLAT_FLOW", 0, flowSDO);

		// The same list is passed to the part loop and to handleException, so catch-part steps are
		// logged alongside the normal steps in one FlowLog.
		ArrayList<FlowLogItem> logItemList = new ArrayList<FlowLogItem>();
		log.setItemList(logItemList);

		// Start of the overall time budget that the finally block spends waiting for async
		// expressions.
		Long begTime = System.currentTimeMillis();
		try {
			// 流程执行前准备处理
			start(tpid, idx, flowParam);
			// 按照逻辑顺序执行所有流模块
			ArrayList<Part> list = flowParam.getItemList();
			// 通用域格式化验证
			CompSDO inSdo = EPOper.getCompSDO(tpid, dtaInfo.getInElemName());
			// Checks run against the input element with mode "i" before any part executes; the
			// FlowLogItem passed here is never added to logItemList, so these checks do not appear
			// in the flow log.
			ChkItemModule.process(tpid, idx, svcLogic.getChkItemPartMap(), new FlowLogItem(), eventMap, inSdo, "i");

			process(tpid, idx, list, logItemList, eventMap);

			// 通用域格式化验证
			CompSDO outSdo = EPOper.getCompSDO(tpid, dtaInfo.getOutElemName());
			// Reached only when every part finished or recovered, so the output element is checked
			// with mode "o" only on a normal run.
			ChkItemModule.process(tpid, idx, svcLogic.getChkItemPartMap(), new FlowLogItem(), eventMap, outSdo, "o");
		}
		// 依据条件进行交易的提前退出
		catch (BaseException e) {
			// An early exit clears the registered error info and returns without running the catch
			// part; the finally block still waits and writes the log.
			if (e.getErrorCode().equals("EXIT_CODE")) {
				BaseException.clearErrRegInfo();
				return;
			}
			// 执行流程异常处理模块
			handleException(tpid, idx, flowParam, e, logItemList, eventMap);
			// 将捕获的异常再次抛出
			throw e;
		} catch (Exception e) {
			// 执行流程异常处理模块
			handleException(tpid, idx, flowParam, e, logItemList, eventMap);
			// 将其他类型的异常转换为业务异常
			throw new BaseException("10000", e, new Object[] { "流程调用错误" });
		} finally {
			// 等待异步表达式计算完成，超时后不再等待
			ArrayList<Object> aExprCount = EPOper.getCompSDO(tpid, "__PLAT_FLOW").get("__AEXPR_COUNT").get();
			// The timeout is chosen by precedence: the DRQ value is used as is if non-zero, else
			// the service logic value times 1000, else the ALA value times 1000. For example, DRQ
			// 0 and logic 30 gives 30000.
			long drqTime = dtaInfo.getDrqInfo().getTimeOut();
			long logicTime = svcLogic.getTimeOut();
			ALA ala = (ALA) PoolOperate.getResData(PoolOperate.ALA, dtaInfo.getDtaName());
			long alaTime = ala.getAlaParam().getTimeOut();
			long timeOut = (drqTime != 0 ? drqTime : (logicTime != 0) ? logicTime * 1000 : alaTime * 1000);
			long availableTime = 0L;
			// Keeps waiting while any entry of the __AEXPR_COUNT list equals the string "1".
			while (aExprCount.contains("1")) {
				// Remaining budget. With a timeout of 30000 and 12000 already elapsed, the next
				// wait lasts at most 18000.
				availableTime = (timeOut - (System.currentTimeMillis() - begTime));
				if (availableTime > 0) { // wait(0) would wait without limit
					synchronized (aExprCount) {
						try {
							// wait needs the monitor of aExprCount, hence the synchronized block.
							// An interrupt only ends this round of waiting.
							// Checked again under the monitor, so a notify sent after the loop test is not missed.
							if (aExprCount.contains("1")) aExprCount.wait(availableTime);
						} catch (InterruptedException ie) {
							ie.printStackTrace();
						}
						// After each wait the loop re-tests the list and recomputes the remaining
						// time.
						continue;
					}
				} else {
					// Once the budget is spent, the timeout is traced and the flow stops waiting;
					// unfinished async expressions are not awaited.
					TrcLog.log(trcLogName, "异步表达式计算超时");
					break;
				}
			}
			// Runs on every path, including early exit and rethrown errors, so each flow writes
			// its log.
			log.writeLog();
		}
	}

	/**
	 * 按照逻辑顺序执行流中包含的所有流模块
	 * @param tpid 交易处理进程Id
	 * @param idx 交易处理线程ID
	 * @param list 流模块列表
	 */
	public void process(String tpid, int idx, ArrayList<Part> list, ArrayList<FlowLogItem> logItemList,
			ConcurrentHashMap<String, String> eventMap) {
		// 判断流程参数对象是否为空，为空没有流模块，直接返回
		if (null == list) {
			// A null list, such as a catch part without steps, runs nothing.
			return;
		}
		CompSDO flowSDO = null;
		String eventStr = null;
		IModule module = null;

		boolean eventFlag = false;
		// Override lookups in eventMap are attempted only when the map is non-empty.
		if (null != eventMap && eventMap.size() > 0) {
			eventFlag = true;
			TransLog.getInstance().info("eventFlag:true");
		}

		for (Part partParam : list) {
			String typeStr = FlowParam.PART_TYPE_NAME.get(partParam.getType());
			module = moduleMap.get(typeStr);
			if (module == null) {
				throw new BaseException("15018", new Object[] { typeStr });
			}
			// 执行流模块初始化
			module.init(tpid, idx, partParam);

			FlowLogItem logItem = new FlowLogItem();
			// The item is added before the part runs, so failed parts are logged too.
			logItemList.add(logItem);
			logItem.setName(partParam.getName());
			logItem.setDesc(partParam.getDesc());
			logItem.setType(partParam.getType());

			Long begTime = System.currentTimeMillis();

			try {
				// 执行前置串表达式
				if (eventFlag) {
					eventStr = eventMap.get(partParam.getName() + "|" + "before");
					if (StringTool.isNullOrEmpty(eventStr)) {
						eventStr = partParam.getEvtBefore();
					}
				} else {
					eventStr = partParam.getEvtBefore();
				}

				if (!StringTool.isNullOrEmpty(eventStr)) {
					Expr.calc(eventStr, tpid, idx);
				}

				// 执行流模块
				module.process(tpid, idx, partParam, logItem, eventMap);
				// 执行后置串表达式
				if (eventFlag) {
					eventStr = eventMap.get(partParam.getName() + "|" + "success");
					if (StringTool.isNullOrEmpty(eventStr)) {
						eventStr = partParam.getEvtSuccessAfter();
					}
				} else {
					eventStr = partParam.getEvtSuccessAfter();
				}

				if (!StringTool.isNullOrEmpty(eventStr)) {
					Expr.calc(eventStr, tpid, idx);
				}
				// A part counts as successful only if both the module and its success expression
				// complete.
				logItem.setStatus(true);
			} catch (BaseException e) {
				String errCode = e.getErrorCode();
				// 判断条件退出当前交易
				if ("EXIT_CODE".equals(errCode)) {
					throw e;
				}
				// 设置错误的状态
				logItem.setStatus(false);

				// 设置流程执行异常信息
				CompSDO formatSDO = EPOper.getCompSDO(tpid, "__GDTA_FORMAT", 0);

				flowSDO = EPOper.getCompSDO(tpid, "__PLAT_FLOW", 0);
				// A non-empty __GDTA_FORMAT.__ERR_RET takes priority: that code and that element's
				// __ERR_MSG are copied into __PLAT_FLOW instead of the exception's own code and
				// description.
				String errRet = (String) formatSDO.getValue("__ERR_RET");
				if (StringTool.isNullOrEmpty(errRet)) {
					String errMsg = e.getErrorDesc();
					// Descriptions are capped at 1024 characters; for example, a 1500-character
					// description keeps its first 1024.
					if (errMsg.length() > 1024) {
						errMsg = errMsg.substring(0, 1024);
					}
					flowSDO.setValue("__ERR_CODE", errCode);
					flowSDO.setValue("__ERR_MSG", errMsg);
				} else {
					flowSDO.setValue("__ERR_CODE", errRet);

					String errMsg = (String) formatSDO.getValue("__ERR_MSG");
					flowSDO.setValue("__ERR_MSG", errMsg);
				}
				// 执行错误的后置串表达式
				if (eventFlag) {
					eventStr = eventMap.get(partParam.getName() + "|" + "fail");
					if (StringTool.isNullOrEmpty(eventStr)) {
						eventStr = partParam.getEvtFailedAfter();
					}
				} else {
					eventStr = partParam.getEvtFailedAfter();
				}
				if (!StringTool.isNullOrEmpty(eventStr)) {
					Expr.calc(eventStr, tpid, idx);
				}
				// Runs after the fail expression, so either one can set __ERR_CODE to "SUCCESS" to
				// absorb the failure.
				module.handlerException(tpid, idx, partParam, e);
				errCode = (String) EPOper.get(tpid, "__PLAT_FLOW[0].__ERR_CODE[0]", 0);
				TransLog.getInstance().info("__PLAT_FLOW[0].__ERR_CODE[0]=" + errCode);
				// Any other value, including null, rethrows the original exception and ends the
				// loop.
				if (!("SUCCESS".equals(errCode))) {
					throw e;
				}

				// On recovery the error code is cleared, the DRQ network error flag and error
				// number are reset, and the loop goes on to the next part.
				flowSDO.setValue("__ERR_CODE", null, 0);
				DrqMsgInfo drqInfo = DtaInfo.getInstance().getDrqInfo();
				drqInfo.setNetErrFlag(false);
				drqInfo.setDrqErrNo(0);
				e.printStackTrace(BaseLog.getExpOut());
				BaseException.clearErrRegInfo();

			} catch (NullPointerException e) {
				// A NullPointerException is recorded as 15017 with the part name and does not
				// consult __ERR_RET. If it is not absorbed, it is rethrown wrapped in a 15017
				// BaseException.
				e.printStackTrace(BaseLog.getExpOut());
				// 设置流程执行异常信息
				flowSDO = (CompSDO) EPOper.get(tpid, "__PLAT_FLOW", 0);
				String errCode = "15017";
				String errMsg = ErrMsg.get(errCode);

				errMsg = String.format(errMsg, new Object[] { partParam.getName() });

				if (errMsg.length() > 1024) {
					errMsg = errMsg.substring(0, 1024);
				}
				flowSDO.setValue("__ERR_CODE", errCode);
				flowSDO.setValue("__ERR_MSG", errMsg);
				// 设置错误的状态
				logItem.setStatus(false);

				// 执行错误的后置串表达式
				if (eventFlag) {
					eventStr = eventMap.get(partParam.getName() + "|" + "fail");
					if (StringTool.isNullOrEmpty(eventStr)) {
						eventStr = partParam.getEvtFailedAfter();
					}
				} else {
					eventStr = partParam.getEvtFailedAfter();
				}
				if (!StringTool.isNullOrEmpty(eventStr)) {
					Expr.calc(eventStr, tpid, idx);
				}
				module.handlerException(tpid, idx, partParam, e);
				errCode = (String) EPOper.get(tpid, "__PLAT_FLOW[0].__ERR_CODE[0]", 0);
				TransLog.getInstance().info("__PLAT_FLOW[0].__ERR_CODE[0]=" + errCode);
				if (!("SUCCESS".equals(errCode))) {
					throw new BaseException("15017", e, new Object[] { partParam.getName() });
				}

				// Unlike the BaseException branch, recovery here does not reset the DRQ error
				// state.
				flowSDO.setValue("__ERR_CODE", null, 0);
				e.printStackTrace(BaseLog.getExpOut());
				BaseException.clearErrRegInfo();
			} catch (Exception e) {
				// 设置流程执行异常信息
				flowSDO = (CompSDO) EPOper.get(tpid, "__PLAT_FLOW", 0);
				String errCode = "15017";
				String errMsg = ErrMsg.get(errCode);

				errMsg = String.format(errMsg, new Object[] { partParam.getName() });

				if (errMsg.length() > 1024) {
					errMsg = errMsg.substring(0, 1024);
				}
				flowSDO.setValue("__ERR_CODE", errCode);
				flowSDO.setValue("__ERR_MSG", errMsg);
				// 设置错误的状态
				logItem.setStatus(false);

				// 执行错误的后置串表达式
				if (eventFlag) {
					eventStr = eventMap.get(partParam.getName() + "|" + "fail");
					if (StringTool.isNullOrEmpty(eventStr)) {
						eventStr = partParam.getEvtFailedAfter();
					}
				} else {
					eventStr = partParam.getEvtFailedAfter();
				}
				if (!StringTool.isNullOrEmpty(eventStr)) {
					Expr.calc(eventStr, tpid, idx);
				}
				module.handlerException(tpid, idx, partParam, e);
				errCode = (String) EPOper.get(tpid, "__PLAT_FLOW[0].__ERR_CODE[0]", 0);
				TransLog.getInstance().info("__PLAT_FLOW[0].__ERR_CODE[0]=" + errCode);
				if (!("SUCCESS".equals(errCode))) {
					throw new BaseException("15017", e, new Object[] { partParam.getName() });
				}

				flowSDO.setValue("__ERR_CODE", null, 0);
				e.printStackTrace(BaseLog.getExpOut());
				BaseException.clearErrRegInfo();
			} finally {
				// Runs for every outcome, so the log item always gets the part's elapsed
				// milliseconds.
				Long pTime = System.currentTimeMillis();
				Long mTime = Long.valueOf(pTime.longValue() - begTime.longValue());
				logItem.setTime(mTime);
			}
			// 执行流模块结束处理
			module.stop(tpid, idx, partParam);
		}
	}

	/* (non-Javadoc)
	 * @see com.seltaza.starring.bpm.flow.IFlowEngine#getExprValue(java.lang.String, java.lang.String, int, boolean)
	 * @param strExprInfo 内容
	 * @param epID epID
	 * @param idx 序号
	 * @param dataDeft 默认值
	 * @return
	 */
	public boolean getExprValue(String strExprInfo, String epID, int idx, boolean dataDeft) {
		// The default is returned only for a null or empty expression. A non-empty expression
		// whose result is not a Boolean yields false.
		boolean value = dataDeft;
		if (strExprInfo != null && !strExprInfo.equals("")) {
			value = false;
			Object obj = Expr.calc(strExprInfo, epID, idx);
			if (obj instanceof Boolean) {
				value = ((Boolean) obj).booleanValue();
			}
		}
		return value;
	}

	/**
	 * 流程的准备工作，设置一些内置的系统变量
	 * @param tpid 交易处理进程Id
	 * @param idx 交易处理线程ID
	 * @param flowParam 流程参数对象
	 */
	public void init(String tpid, int idx, FlowParam flowParam) {
	}

	/**
	 * 流程异常处理方法，可以设置用户自定义的流程的步骤包
	 * @param tpid 交易处理进程Id
	 * @param idx 交易处理线程ID
	 * @param flowParam 流程参数对象
	 * @param e 异常信息
	 */
	public void handleException(String tpid, int idx, FlowParam flowParam, Exception e,
			ArrayList<FlowLogItem> logItemList, ConcurrentHashMap<String, String> eventMap) {
		// Only the flow's single catch part is run; if none is configured, the caller rethrows
		// with no recovery steps.
		CatchPart partParam = flowParam.getCatchPart();
		// 为空直接返回
		if (partParam == null)
			return;

		// 设置日志相关信息
		FlowLogItem logItem = new FlowLogItem();
		logItemList.add(logItem);
		logItem.setName(partParam.getName());
		logItem.setDesc(partParam.getDesc());
		logItem.setType(partParam.getType());

		boolean eventFlag = false;
		if (null != eventMap && eventMap.size() > 0) {
			eventFlag = true;
		}

		try {
			String eventStr = null;
			// 执行前置串表达式
			if (eventFlag) {
				eventStr = eventMap.get(partParam.getName() + "|" + "before");
				if (StringTool.isNullOrEmpty(eventStr)) {
					eventStr = partParam.getEvtBefore();
				}
			} else {
				eventStr = partParam.getEvtBefore();
			}
			if (!StringTool.isNullOrEmpty(eventStr)) {
				Expr.calc(eventStr, tpid, idx);
			}
			// 循环执行流程异常处理的流模块
			process(tpid, idx, partParam.getItemList(), logItemList, eventMap);
			// 执行后置串表达式
			if (eventFlag) {
				eventStr = eventMap.get(partParam.getName() + "|" + "success");
				if (StringTool.isNullOrEmpty(eventStr)) {
					eventStr = partParam.getEvtSuccessAfter();
				}
			} else {
				eventStr = partParam.getEvtSuccessAfter();
			}
			if (!StringTool.isNullOrEmpty(eventStr)) {
				Expr.calc(eventStr, tpid, idx);
			}
			logItem.setStatus(true);
		}
		// 业务异常直接抛出
		catch (BaseException se) {
			// An early exit inside the catch part propagates without its fail expression.
			if (se.getErrorCode().equals("EXIT_CODE"))
				throw se;
			else {
				// 设置流程失败状态
				logItem.setStatus(false);
				// Prints the flow's original exception, not the catch part's.
				e.printStackTrace();
				// 执行异常后置串表达式
				String eventStr = null;
				if (eventFlag) {
					eventStr = eventMap.get(partParam.getName() + "|" + "fail");
					if (StringTool.isNullOrEmpty(eventStr)) {
						eventStr = partParam.getEvtFailedAfter();
					}
				} else {
					eventStr = partParam.getEvtFailedAfter();
				}
				if (!StringTool.isNullOrEmpty(eventStr)) {
					Expr.calc(eventStr, tpid, idx);
				}
				// Throwing here means the caller never reaches its own rethrow, so the catch
				// part's error replaces the original one.
				throw se;
			}
		}
		// 非业务异常处理
		catch (Exception se) {
			logItem.setStatus(false);
			e.printStackTrace();
			// 执行异常后置串表达式
			String eventStr = null;
			if (eventFlag) {
				eventStr = eventMap.get(partParam.getName() + "|" + "fail");
				if (StringTool.isNullOrEmpty(eventStr)) {
					eventStr = partParam.getEvtFailedAfter();
				}
			} else {
				eventStr = partParam.getEvtFailedAfter();
			}
			if (!StringTool.isNullOrEmpty(eventStr)) {
				Expr.calc(eventStr, tpid, idx);
			}
			// Non-business failures in the catch part surface as error 10000.
			throw new BaseException("10000", se, new Object[] { "流程调用错误" });
		}

	}

	/**
	 * 流程的准备工作，设置一些内置的系统变量
	 * @param tpid 交易处理进程Id
	 * @param idx 交易处理线程ID
	 * @param flowParam 流程参数对象
	 */
	public void start(String tpid, int idx, FlowParam flowParam) {
	}

	/**
	 * 流程的结束工作，清除所有流程运行相关的变量等
	 * @param tpid 交易处理进程Id
	 * @param idx 交易处理线程ID
	 * @param flowParam 流程参数对象
	 */
	public void stop(String tpid, int idx, FlowParam flowParam) {
	}

	/**
	 * 获取访问数据库的数据源名称
	 * @param name 数据库别名
	 * @return 数据源名称
	 */
	public String getDataSourceName(String name) {
		// Resolution order: the given alias, else the service logic's alias mapped through
		// dbAliasMap. With no alias at all, it tries the DTA's operDB, then the local machine's
		// operDB, then the global operDB, and fails with 15000 if all are empty.
		DtaInfo dtaInfo = DtaInfo.getInstance();
		ESAdmin esAdmin = PoolOperate.getParmPoolByVersion(dtaInfo.getParVersion()).getEsadmin();
		// 数据库别名未设置，从业务逻辑设置中获取对应数据源别名
		if (StringTool.isNullOrEmpty(name)) {
			// Service logic comes from the resource pool of the deployment version, while esAdmin
			// comes from the parameter pool version.
			ResPool resPool = PoolOperate.getResPoolByVersion(dtaInfo.getDepVersion());
			ALA ala = resPool.getAlaHashMap().get(dtaInfo.getDtaName());
			SvcLogic svcLogic = ala.getSvcLogicHashMap().get(dtaInfo.getSvcName());
			name = svcLogic.getDsAlias();
		}

		String dataSourceName = null;
		// 数据库别名未配置，从应用别名中获取所配置的数据源
		if (StringTool.isNullOrEmpty(name)) {
			DtaParm dtaParm = esAdmin.getDtaParm(dtaInfo.getDtaName());
			dataSourceName = dtaParm.getOperDB();

			// 根据应用的数据源未配置，根据机器参数获取对应数据源
			if (StringTool.isNullOrEmpty(dataSourceName)) {
				LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo();
				String machName = localInfo.getLocMchName();
				MchParm machParm = esAdmin.getMachParm(machName);
				dataSourceName = machParm.getOperDB();

				// 获取公共机器参数数据源
				if (StringTool.isNullOrEmpty(dataSourceName)) {
					dataSourceName = esAdmin.getOperDB();
					if (StringTool.isNullOrEmpty(dataSourceName)) {
						throw new BaseException("15000");
					}
				}
			}
		} else {
			dataSourceName = esAdmin.getDbAliasMap().get(name);
		}
		return dataSourceName;
	}
}
