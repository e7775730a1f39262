/*
 * Activates, recycles and exports one version of the business resource pool or the parameter pool,
 * selected by versionNo. Activation checks that the version exists and makes it current in
 * PoolManager. It then records it in LocalInfo with a new ShmStatInfo entry marked attachment 1,
 * and marks the previous version's entry 2 when the versions differ. Each method reports its
 * outcome through result into retMap and returns "success" even on failure, so callers read the
 * real status from retMap.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.LoadResources;
import com.seltaza.starring.respool.PoolManager;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.comm.ShmStatInfo;
import com.seltaza.starring.struct.res.LocalInfo;
import com.seltaza.starring.tool.ProjectTool;
import com.seltaza.starring.util.DateTool;
import com.seltaza.starring.util.StringTool;

import java.util.HashMap;
import java.util.Map;

public class ResPoolInfoManageAction extends BaseAction{
	private static final long serialVersionUID = 1L;
	private String versionNo;	
    protected Map<String, Object> retMap = new HashMap<String, Object>();

	public String operationBusResInfo() throws Exception { 
    	try {
    		LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo()
    				.getLocalInfo();		
    		// The old version is read before it is overwritten, so its status entry can still be
    		// found and marked afterwards.
    		String oldVersion = localInfo.getCurResNewVer();
			PoolManager poolManager = PoolManager.getInstance();
			// 先检查版本存在(不存在抛出 13320)，再设为当前版本
			PoolOperate.getResPoolByVersion(versionNo);
    		poolManager.setCurrResVersion(versionNo);
    		
    		localInfo.setCurResNewVer(versionNo);
			ShmStatInfo verInfo = new ShmStatInfo();		
			verInfo.setIsAttachment(1);
			verInfo.setShareMemVer(versionNo);
			verInfo.setLastTranTime(DateTool.getCurDateTimeMil());
			// put replaces any entry already kept for this version and resets its timestamp to
			// now.
			localInfo.getResPStatHashMap().put(versionNo, verInfo);	
	
			// The error messages come from the newly current pool's project, so this must run
			// after setCurrResVersion.
			Project project = PoolOperate.getCurrVerResPool().getProject();
			// 错误码加载
			LoadResources.initErrMsg(project.getErrorMsg());
	
			ShmStatInfo oldShmStatInfo = localInfo.getResPStatHashMap().get(
					oldVersion);
			// Activating the version that is already current leaves its fresh entry at attachment
			// 1 instead of marking it 2.
			if (!versionNo.equals(oldVersion)) {
				oldShmStatInfo.setIsAttachment(2);
			}
    		
	        retMap = result("success", "版本号为["+ versionNo +"]的业务资源池生效成功",
	        		"", retMap);
	    } catch (Exception e) {
	    	// Any exception, including a failed version lookup, gives this fixed message. Steps
	    	// completed before the exception stay in effect.
	    	retMap = result("error", "版本号为["+ versionNo +"]的业务资源池生效失败",
	        		"", retMap);
	    }
    	return "success";
    }
	
	public String recoveryBusResInfo() throws Exception{
		try {
			PoolManager.getInstance().rcyResPool(versionNo);
			retMap = result("success", "版本号为["+versionNo+"]的业务资源池回收成功", "", retMap);
		} catch (BaseException e) {
			retMap = result("error", e.getErrorDesc(), "", retMap);
		}
        return "success";
	}
	
	
	/**
	 * Uses the same sequence as business-pool activation, but on the parameter pool's version
	 * fields and status map, and it does not reload error messages.
	 */
	public String operationParmResInfo() throws Exception {
		try {
			LocalInfo localInfo = RuntimePool.getInstance().getPlatPubInfo()
					.getLocalInfo();
			
			String oldVersion = localInfo.getCurParNewVer();
			PoolManager poolManager = PoolManager.getInstance();
			// The return value is ignored. The call only makes sure the version exists before
			// anything changes.
			PoolOperate.getParmPoolByVersion(versionNo);
			poolManager.setCurrParmVersion(versionNo);	
			
			localInfo.setCurParNewVer(versionNo);
			ShmStatInfo verInfo = new ShmStatInfo();		
			verInfo.setIsAttachment(1);
			verInfo.setShareMemVer(versionNo);
			verInfo.setLastTranTime(DateTool.getCurDateTimeMil());
			localInfo.getParmPStatHashMap().put(versionNo, verInfo);
						
			ShmStatInfo oldShmStatInfo = localInfo.getParmPStatHashMap().get(
					oldVersion);
			if (!versionNo.equals(oldVersion)) {
				oldShmStatInfo.setIsAttachment(2);
			}
			retMap = result("success", "版本号为["+ versionNo +"]的参数资源池生效成功",
	        		"", retMap);
		} catch (Exception e) {
			retMap = result("error", "版本号为["+ versionNo +"]的参数资源池生效失败",
	        		"", retMap);
		}

		return "success";
	}
	
	public String  recoveryParmResInfo() throws Exception{
		try {
			PoolManager.getInstance().rcyParmPool(versionNo);
			retMap = result("success", "版本号为["+versionNo+"]的参数资源池回收成功", "", retMap);
		} catch (BaseException e) {
			retMap = result("error", e.getErrorDesc(), "", retMap);
		}
        return "success";
	}
	
	public String resPoolExportXML() throws Exception{
		String path = SysDef.WORK_DIR + "VERSION" + SysDef.FILE_SP + "etc";
		try {
			ProjectTool projectTool = new ProjectTool();
			projectTool.toFile(path, versionNo);
			// The reported path adds "etc_" plus only the digits of versionNo. For example, "v
			// 1.2" becomes WORK_DIR + "VERSION" + FILE_SP + "etc" + FILE_SP + "etc_12".
			path=path+SysDef.FILE_SP+"etc"+"_"+versionNo.replaceAll("\\D", "");
			retMap = result("success", "版本号为["+versionNo+"]的业务资源池导出到["+path+"]成功", "", retMap);
		} catch (Exception e) {
			// Catches any Exception and reports its getMessage text. Parameter export below
			// catches only BaseException and reports its description.
			retMap = result("error", e.getMessage(), "", retMap);
		} 
        return "success";
	}
	
	public String parmPoolExportXML() throws Exception{
		String path = SysDef.WORK_DIR + "VERSION" + SysDef.FILE_SP + "etc";
		try {
			ProjectTool.ParmPoolToXMLFile(path, versionNo);
			path=path+SysDef.FILE_SP+"etc"+"_"+versionNo.replaceAll("\\D", "");
			retMap = result("success", "版本号为["+versionNo+"]的参数资源池导出到["+path+"]成功", "", retMap);
		} catch (BaseException e) {
			retMap = result("error", e.getErrorDesc(), "", retMap);
		} 
        return "success";
	}
	public String getVersionNo() {
		return versionNo;
	}
	public void setVersionNo(String versionNo) {
		// The incoming value goes through StringTool.replaceAll with "-" and " " before it is
		// stored, so every action method and the getter see the converted form.
		versionNo = StringTool.replaceAll(versionNo, "-", " ");
		this.versionNo = versionNo;
	}
	
	public Map<String, Object> getRetMap() {
		return retMap;
	}	

}
