/*
 * Records a call from one service to another as a route log entry. The constructor seeds
 * currentBuffer with the header and calling service when RUT logging is on; writeRutLog then
 * either appends the target to the per-transaction buffer from DtaInfo in production mode, or
 * appends it to currentBuffer and writes everything to rut.log.
 */
package com.seltaza.starring.log;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;

/**
 * rout日志管理
 */
public class RutLog extends TrcLog {
	private boolean isPrintLog = false;

	/**
	 * rout日志管理构造函数
	 * @param servicen	服务编号
	 */
	public RutLog(String servicen) {
		isPrintLog = isLog(TrcLog.RUT);
		if (!isPrintLog)
			return;
		currentBuffer.append(headBuffer);
		currentBuffer.append("SEND, servicen[" + servicen + "]");
	}

	/**
	 * 系统内调其他服务时调用该方法
	 * @param machn		目标远程机器名
	 * @param dta		目标dta
	 * @param servicen	目标服务
	 * @throws BaseException
	 */
	public void writeRutLog(String machn, String dta, String servicen) throws BaseException {
		if (!isPrintLog)
			return;
		if (production) {
			String temp = String.format(TEMPLATE, DateTool.getTimeMil(), "RUT");
			DtaInfo dtaInfo = DtaInfo.getInstance();
			// The step tag is built from the parent step number and the current step number and
			// replaces @@STEP@@ in the template.
			String step = dtaInfo.getParentLogStepNo() + dtaInfo.getLogStepNo();
			temp = StringTool.replace(temp, "@@STEP@@", step);
			dtaInfo.setProductionLogFlag(true);
			StringBuffer buffer = dtaInfo.getLogBuffer();
			buffer.append(temp);
			buffer.append("SEND, machn[" + machn + "], dta[" + dta + "], servicen[" + servicen + "]").append(SysDef.LINE_SP).append(SysDef.LINE_SP);
			return;
		}
		currentBuffer.append("SEND, machn[" + machn + "], dta[" + dta + "], servicen[" + servicen + "]").append(SysDef.LINE_SP);
		try {
			if (isLog(TrcLog.RUT))
				writeLog(getFileAbsolutePath(), currentBuffer.toString());
			else
				return;
		} catch (BaseException be) {
			throw be;
		}
	}

	public String getFileAbsolutePath() throws BaseException {
		return getLogFileName("rut.log");
	}

}
