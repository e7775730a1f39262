/*
 * Returns one page of the instances of the adapter named by dtaName, read from that adapter's
 * instance map in the runtime pool. Paging values come from request headers first and request
 * parameters second. The page goes under "roots" and the full instance count under "count".
 */
package com.seltaza.starring.action;

import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.dta.DtaInstInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DtaInstInfoAction extends BaseAction {
	// 创建序列化属性
	private static final long serialVersionUID = 1L;

	private String dtaName;
	
	protected Map<String, Object> retMap = new HashMap<String, Object>();
	
	/**
	 * 查询适配器实例状态
	 */
	public String queryDtaInstStatus() throws BaseException {

		Map<String, Object> result = new HashMap<String, Object>();
		try {
			String start = this.getHeader("start");
			String limit = this.getHeader("limit");
			// The parameter is used only when the header is null or empty.
			if(StringTool.isNullOrEmpty(start)){
				start=(String)this.getParameter("start");
			} 
			if(StringTool.isNullOrEmpty(limit)){
				limit=(String)this.getParameter("limit");
			}
			// Missing or non-numeric values keep these defaults: start 0 and limit 100.
			int startNum=0;
			int limitNum=100;
			try{
				startNum=Integer.parseInt(start);
			}catch(Exception e){}
			try{
				limitNum=Integer.parseInt(limit);
			}catch(Exception e){}
			List<DtaInstInfo> list = new ArrayList<DtaInstInfo>();
			Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
			// 判断运行态适配器实例内存是否存在
			DtaRunInfo info = map.get(dtaName);
			if(info==null){
				// Thrown inside the try, so the catch below handles it as an error result.
				throw new BaseException("11250", new Object[]{dtaName});
			}
			Map<Long, DtaInstInfo> instInfoMap = info.getDtaInstHashMap();
			Iterator<Map.Entry<Long, DtaInstInfo>> iterator = instInfoMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Long, DtaInstInfo> e = iterator.next();
				DtaInstInfo inst = e.getValue();
				list.add(inst);
			}
			// Example: with 150 instances, start 100 and limit 100, the test 150 > 200 fails, so
			// the page is subList(100, 150). A start past the list size makes subList throw, which
			// ends in the error branch.
			if(list.size()>startNum+limitNum){
				result.put("roots", list.subList(startNum, startNum+limitNum));
			}else{//少于当前行数
				result.put("roots", list.subList(startNum, list.size()));
			}
			result.put("count", list.size());
			retMap = this.result("success", "查询机器[" + getLocalMachineName() + "]下适配器[" + dtaName
					+ "]实例状态成功!", result, retMap);
			return "success";
		} catch (Exception e) {
			e.printStackTrace(BaseLog.getExpOut());
			this.errResult("error", "查询机器[" + getLocalMachineName() + "]下适配器[" + dtaName + "]实例状态失败!错误信息:"
					+ e.getMessage() );

			// Unlike success, failure returns "error" and records its message through errResult.
			return "error";
		}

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
