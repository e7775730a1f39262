/*
 * Serves the monitoring pages for the asynchronous database component registered under the adapter
 * name "DBSERV". queryDBServ reports its runtime counters and db-log switch. queryProcessInfo
 * returns execution records either live from DBServManger or from a history JSON file under
 * WORK_DIR/DBSERV, while queryDBServList and delHistoryRecord list, and delete from, those history
 * files. The list queries page their results by the "start" and "limit" headers, putting the page
 * under "roots" and the full size under "count", and result merges that into retMap.
 */
package com.seltaza.starring.action;

import com.seltaza.starring.bpm.dbserv.DBServManger;
import com.seltaza.starring.dta.plugin.DtaRunProcess;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.struct.admin.DtaParm;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.bean.DBServSqlInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.dta.RuntimeCountInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * <p>Title: 星环系统适配器异步数据库部件管理类</p>
 * <p>Description: 星环系统适配器异步数据库部件管理类</p>
 *
 */

public class DBServAction extends BaseAction {
    
	private static final long serialVersionUID = 4687852610473623675L;

	/**
	 * Fixed key used to find the runtime entry and the parameters, and shown in every message.
	 */
	private String dtaName = "DBSERV";
	
	/**
	 * Compared in queryProcessInfo against today's date as yyyyMMdd and against the literal text
	 * "null".
	 */
	private String queryTime;
	
	/**
	 * json格式数据返回
	 */
	private Map<String, Object> retMap = new HashMap<String, Object>();
	
	/**
	 * One mapper shared by all instances of this action.
	 */
	private static ObjectMapper mapper = new ObjectMapper();
    
	/**
	 * 查询进程状态信息
	 * @return String
	 */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public String queryProcessInfo() {
    	String start = getHeader("start");
		String limit = getHeader("limit");
		Map<String, Object> result = new HashMap<String, Object>();
		List<DBServSqlInfo> list = new ArrayList<DBServSqlInfo>();
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    	String nowDate = sdf.format(new Date());
    	
        // A queryTime equal to the text "null" or to today's date falls to the else branch and
        // reads live records; any other value is taken as the name of a history file.
        if(!"null".equals(queryTime) && !nowDate.equals(queryTime)){
        	//如果是历史数据
        	String filePath = SysDef.WORK_DIR + File.separator +"DBSERV"+ File.separator+new File(String.valueOf(queryTime)).getName();
        	File file = new File(filePath);
        	
        	if (file.exists()) { 
        		StringBuilder strBuff = new StringBuilder();
        		
        		BufferedReader reader = null;
        		try {                   
                    // Lines are joined without separators, which still parses because the file
                    // holds a single JSON array; the elements are whatever Jackson builds for
                    // untyped values, hence the raw cast.
                    reader = new BufferedReader(new FileReader(file));
                    String s = null;
                    while ((s = reader.readLine()) != null) {
                    	strBuff.append(s);
                    }
                    
                    // JSON数组转列表
                    list = (List) mapper.readValue(strBuff.toString(),  
                            new TypeReference<List<Object>>() {});
                    
                } catch (Exception e) {
                	// A read or parse failure is only printed, and list keeps its initial empty
                	// value, so the page is simply empty.
                	e.printStackTrace();
                }finally{
                	if(null !=reader){
                		try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
                	}
                }
        	}
        }else{
        	//如果是当前日期数据
        	list = DBServManger.getInstance().getProcessInfo();
        }
        
		// Example: with 50 records, start 20 and limit 10, 50 > 30 gives subList(20,30); with 25
		// records the else branch gives subList(20,25), five rows; exactly start+limit records
		// also reach the else branch and get the same range.
		if(list.size()>Integer.parseInt(start)+Integer.parseInt(limit)){
			result.put("roots", list.subList(Integer.parseInt(start), Integer.parseInt(start)+Integer.parseInt(limit)));
		}else{
			result.put("roots", list.subList(Integer.parseInt(start), list.size()));
		}
		// count is the full size, not the page size, so the client can compute the number of
		// pages.
		result.put("count", list.size());
		
		this.retMap = result("success", "查询机器[" + getLocalMachineName() + "]下异步数据库部件[" + dtaName + "]执行结果信息成功",result, retMap);
		
		return "success";
    }
    
    /**
     * Lists history file names from WORK_DIR/DBSERV, walking the listFiles array from its last
     * element to its first, and pages them like queryProcessInfo; a missing directory gives an
     * empty list and count 0.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public String queryDBServList(){
    	String start = getHeader("start");
		String limit = getHeader("limit");
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String,String>> info = new ArrayList<Map<String,String>>();
		String filePath = SysDef.WORK_DIR + File.separator +"DBSERV";
    	
    	File file = new File(filePath);
    	if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = files.length; i > 0; i--) {
				Map<String,String> messInfo = new HashMap<String,String>();
				messInfo.put("list", files[i - 1].getName());
				info.add(messInfo);
			}
		}
    	if(info.size()>Integer.parseInt(start)+Integer.parseInt(limit)){
			result.put("roots", info.subList(Integer.parseInt(start), Integer.parseInt(start)+Integer.parseInt(limit)));
		}else{
			result.put("roots", info.subList(Integer.parseInt(start), info.size()));
		}
		result.put("count", info.size());
		
		this.retMap = result("success", "查询机器[" + getLocalMachineName() + "]下异步数据库部件[" + dtaName + "]执行历史信息成功",result, retMap);
		
		return "success";
	}
    
    /**
	 * 查询异步数据库部件信息
	 * @return String
	 */
    @SuppressWarnings("unchecked")
	public String queryDBServ(){

	    List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
	    
	    Map<String, DtaRunInfo> map = RuntimePool.getInstance().getDtaInfoHashMap();
	    
	    Map<String, Object> mess = new HashMap<String, Object>();
	    mess.put("adapterName", dtaName);
		
		DtaRunInfo info = map.get(dtaName);
		
		// Without a runtime entry nothing is added, so the response carries an empty list.
		if(null!=info){
			mess.put("adapterStatus", info.getDta_stat());
			
			// Counters come from the plugin's runtime record, and the number of executions is
			// failures plus successes.
			RuntimeCountInfo rci = DtaRunProcess.getDtaInfo(dtaName);
			
			//执行次数：
			mess.put("doneNum",rci.getFailedNum()+rci.getSucessdNum());

			//总时长
			mess.put("allTime",rci.getProcessTime());

			//最大执行时间
			mess.put("maxSecond",rci.getMaxProcessTime());

			//最小执行时间
			mess.put("minSecond",rci.getMinProcessTime());

			//成功数：
			mess.put("successNum",rci.getSucessdNum());
			
			ESAdmin admin = PoolOperate.getParmPool().getEsadmin();
			// The dblog flag is read from this adapter's DtaLog settings in the parameter pool.
			DtaParm dtaParm = admin.getDtaParmMap().get(dtaName);
			
			mess.put("dblog", dtaParm.getDtaLog().isDbLog());
			
			list.add(mess);
		}
		
		this.retMap = result("success", "查询机器[" + getLocalMachineName() + "]下异步数据库部件[" + dtaName + "]信息成功",list, retMap);
		
		return "success";
	}
    
    /**
     * 删除历史记录
     * @return String
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public String delHistoryRecord(){
    	// Deletes the chosen history file, then rebuilds the same listing as queryDBServList so
    	// the client can refresh its page in one call.
    	String fileName = (String) getParameter("fileName");
    	String start = getHeader("start");
		String limit = getHeader("limit");
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String,String>> info = new ArrayList<Map<String,String>>();
		String filePath = SysDef.WORK_DIR + File.separator +"DBSERV";
		
		// 删除选中文件
		File delFile = new File(filePath + File.separator + new File(String.valueOf(fileName)).getName());
		// The delete result is not checked, so the success message is sent whether or not a file
		// was removed.
		if (delFile.exists()) {
			delFile.delete();
		}
    	
    	File file = new File(filePath);
    	if (file.exists() && file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = files.length; i > 0; i--) {
				Map<String,String> messInfo = new HashMap<String,String>();
				messInfo.put("list", files[i - 1].getName());
				info.add(messInfo);
			}
		}
    	
    	if(info.size()>Integer.parseInt(start)+Integer.parseInt(limit)){
			result.put("roots", info.subList(Integer.parseInt(start), Integer.parseInt(start)+Integer.parseInt(limit)));
		}else if(info.size()<=Integer.parseInt(start)){
			result.put("roots", info.subList(Math.max(0, Integer.parseInt(start)-Integer.parseInt(limit)), info.size()));
		}else{
			result.put("roots", info.subList(Integer.parseInt(start), info.size()));
		}
		
		result.put("count", info.size());
		
		this.retMap = result("success", "删除机器[" + getLocalMachineName() + "]下异步数据库部件[" + dtaName + "]执行历史信息["+fileName+"]成功",result, retMap);
    	return "success";
    }
    
    public Map<String, Object> getRetMap() {
        return retMap;
    }

	public String getQueryTime() {
		return queryTime;
	}



	/**
	 * Set from the request before queryProcessInfo runs.
	 */
	public void setQueryTime(String queryTime) {
		this.queryTime = queryTime;
	}

}
