/*
 * Reads and changes logging parameters for the whole system and for a single adapter in the
 * current parameter version. The update actions take the request body as a Java-serialized
 * LogParam, decoded by readLogParam with a class filter. They then copy its flags field by field
 * onto the live LogParam held by ESAdmin or by the adapter's DtaParm, so the change lands on the
 * shared objects without replacing them. The query actions return those live objects as the data
 * value of retMap.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.LogParam;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.HashMap;
import java.util.Map;

/**
 * 日志配置操作类
 */
public class ConfigLogActin extends BaseAction {
	
	private static final long serialVersionUID = -1321988454275200293L;
	
	private String dtaName;
	
	protected Map<String, Object> retMap = new HashMap<String, Object>();
	
	/**
	 * 适配器日志配置
	 * @return
	 */
	public String ConfigLog(){
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		// The adapter name comes from the adapterName request parameter and is kept in dtaName for
		// the getter.
		dtaName = (String) getParameter(ADAPTERNAME);
		try {
			InputStream is = getInputStream();
			LogParam logParam = readLogParam(is);

			ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
			DtaParm dtaP = admin.getDtaParmMap().get(dtaName);
			
			// An unknown adapter still returns the "success" result code; the failure shows only
			// as status "error" inside retMap.
			if (null == dtaP) {
				retMap = this.result("error", "机器[" + localMachName + "]不存在DTA[" + dtaName + "]", "", retMap);
				return "success";
			}
			
			LogParam logP = dtaP.getDtaLog();

			// The adapter copy includes logPrio but leaves the RvsLog, CfLog and FlwLog flags
			// untouched, unlike ConfigSysLog.
			logP.setLogPrio(logParam.getLogPrio());
			logP.setDbgTyp(logParam.getDbgTyp());
			logP.setDelLog(logParam.isDelLog());
			logP.setExtCmLog(logParam.isExtCmLog());
			logP.setExtCmLogType(logParam.getExtCmLogType());
			logP.setFmtLog(logParam.isFmtLog());
			logP.setRutLog(logParam.isRutLog());
			logP.setDbLog(logParam.isDbLog());
			logP.setExprLog(logParam.isExprLog());
			logP.setEpxLog(logParam.isEpxLog());
			logP.setFileLog(logParam.isFileLog());
			
			logP.print();

			retMap = this.result("success", "设置机器[" + localMachName + "]下适配器[" + dtaName + "]日志参数成功!", "", retMap);
			return "success";
			
		} catch (IOException e) {
			// IOException, ClassNotFoundException and other exceptions are all handled the same
			// way: stack trace to the exception log, message appended to errMap, and an "error"
			// result.
			e.printStackTrace(BaseLog.getExpOut());
			this.errResult("error", "设置机器[" + localMachName + "]下适配器[" + dtaName + "]日志参数失败!" + e.getMessage());
			return "error";
		} catch (ClassNotFoundException e) {
			e.printStackTrace(BaseLog.getExpOut());
			this.errResult("error", "设置机器[" + localMachName + "]下适配器[" + dtaName + "]日志参数失败!" + e.getMessage());
			return "error";
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			this.errResult("error", "设置机器[" + localMachName + "]下适配器[" + dtaName + "]日志参数失败!" + e.getMessage());
			return "error";
		}

	}
	
	/**
	 * 系统日志配置
	 * @return
	 */
	public String ConfigSysLog(){
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		try {
			InputStream is = getInputStream();
			LogParam logParam = readLogParam(is);

			ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();

			// Copies thirteen fields but not logPrio, so the system priority is not changed
			// through this action.
			admin.getLogParam().setDbgTyp(logParam.getDbgTyp());
			admin.getLogParam().setDelLog(logParam.isDelLog());
			admin.getLogParam().setExtCmLog(logParam.isExtCmLog());
			admin.getLogParam().setExtCmLogType(logParam.getExtCmLogType());
			admin.getLogParam().setFmtLog(logParam.isFmtLog());
			admin.getLogParam().setRvsLog(logParam.isRvsLog());
			admin.getLogParam().setCfLog(logParam.isCfLog());
			admin.getLogParam().setRutLog(logParam.isRutLog());
			admin.getLogParam().setDbLog(logParam.isDbLog());
			admin.getLogParam().setExprLog(logParam.isExprLog());
			admin.getLogParam().setEpxLog(logParam.isEpxLog());
			admin.getLogParam().setFlwLog(logParam.isFlwLog());
			admin.getLogParam().setFileLog(logParam.isFileLog());

			admin.getLogParam().print();

			retMap = this.result("success", "设置机器[" + localMachName + "]系统日志参数成功!", "", retMap);
			return "success";
		} catch (IOException e) {
			e.printStackTrace(BaseLog.getExpOut());
			this.errResult("error", "设置机器[" + localMachName + "]系统日志参数失败!" + e.getMessage());
			return "error";
		} catch (ClassNotFoundException e) {
			e.printStackTrace(BaseLog.getExpOut());
			this.errResult("error", "设置机器[" + localMachName + "]系统日志参数失败!" + e.getMessage());
			return "error";
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			this.errResult("error", "设置机器[" + localMachName + "]系统日志参数失败!" + e.getMessage());
			return "error";
		}

	}
	
	/**
	 * 查询系统日志配置
	 * @return
	 */
	public String selLog(){
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		try {
			ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
			LogParam logParam = admin.getLogParam();
			// The live LogParam object itself goes into retMap as data.
			retMap = this.result("success", "查询机器[" + localMachName + "]的系统日志参数成功！", logParam, retMap);
			return "success";
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			this.errResult("error", "查询机器[" + localMachName + "]的系统日志参数失败！错误信息:" + e.getMessage());
			return "error";
		}

	}

	/**
	 * 查询适配器日志配置
	 * @return
	 */
	public String selAdapterLog() {
		String localMachName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
		dtaName = (String) getParameter(ADAPTERNAME);

		// There is no try block here, so exceptions propagate to the caller; an unknown adapter
		// returns the "error" result code, unlike ConfigLog.
		ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
		DtaParm dtaP = admin.getDtaParmMap().get(dtaName);
		if (null == dtaP) {
			this.errResult("error", "机器[" + localMachName + "]不存在适配器[" + dtaName + "],查询适配器日志参数失败");
			return "error";
		}
		LogParam logParam = dtaP.getDtaLog();

		retMap = this.result("success", "查询机器[" + localMachName + "]下适配器[" + dtaName + "]日志参数成功", logParam, retMap);
		return "success";

	}
	

	/**
	 * 从输入流读取日志参数对象，仅接受日志参数所需的类型
	 */
	private LogParam readLogParam(InputStream is) throws IOException, ClassNotFoundException {
		// Package prefix including the trailing dot, for example
		// com.seltaza.starring.struct.admin. for LogParam, used to admit classes in that package
		// and any package below it.
		final String paramPkg = LogParam.class.getName().substring(0, LogParam.class.getName().lastIndexOf('.') + 1);
		ObjectInputStream objInStream = new ObjectInputStream(is) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				Class<?> cls = super.resolveClass(desc);
				Class<?> type = cls;
				// Array descriptors are checked by their element type, so String[][] is judged as
				// String.
				while (type.isArray()) {
					type = type.getComponentType();
				}
				String name = type.getName();
				// Accepted types are primitives, LogParam and its supertypes such as Object
				// (isAssignableFrom takes LogParam as the argument), classes directly in
				// java.lang, and anything under paramPkg. For java.lang, java.lang.String passes
				// but java.lang.reflect.Method fails, because another dot follows the prefix.
				if (type.isPrimitive() || type.isAssignableFrom(LogParam.class)
						|| (name.startsWith("java.lang.") && name.indexOf('.', "java.lang.".length()) < 0)
						|| name.startsWith(paramPkg)) {
					return cls;
				}
				// Any other class aborts reading with InvalidClassException, an IOException that
				// the callers catch.
				throw new InvalidClassException(desc.getName(), "不支持的日志参数类型");
			}
		};
		// If the top-level object is another accepted type such as a String, the cast throws
		// ClassCastException, which the callers' generic handler catches.
		return (LogParam) objInStream.readObject();
	}

	/**
	 * @return the dtaName
	 */
	public String getDtaName() {
		return dtaName;
	}

	/**
	 * @param dtaName the dtaName to set
	 */
	public void setDtaName(String dtaName) {
		this.dtaName = dtaName;
	}

	/**
	 * @return the retMap
	 */
	public Map<String, Object> getRetMap() {
		return retMap;
	}

	

}
