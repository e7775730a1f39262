/*
 * Registers this platform with one or more consoles by HTTP form POST and deregisters it again.
 * run repeats login every minute while login_flag is true. logout clears the flag, wakes the
 * waiting thread, then posts a logout form to each console. getUrl computes the console addresses
 * and also refreshes the shared userName and userPwd, which login and logout send after calling
 * it. The obj lock orders login in run against logout.
 */
package com.seltaza.starring.init;

import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.DataPoolManager;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.distagent.IDistAgent;
import com.seltaza.starring.distagent.ServiceAddress;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.EnvTool;
import com.seltaza.starring.global.GVarContainer;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.respool.ParmPool;
import com.seltaza.starring.respool.PoolOperate;
import com.seltaza.starring.respool.RuntimePool;
import com.seltaza.starring.respool.StarringSeq;
import com.seltaza.starring.struct.Project;
import com.seltaza.starring.struct.admin.ESAdmin;
import com.seltaza.starring.struct.admin.MchParm;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.struct.dta.DtaRunInfo;
import com.seltaza.starring.struct.res.UserInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.params.HttpMethodParams;

/**
 * @Description: 平台向控制台登录注册与注销
 */
public class RegistrationMch implements Runnable {
	private String url = "http://203.0.113.82:8080/JavaFrame-console/regSvcAction.action?username=<USERNAME>&password=<PASSWORD>";
	/**
	 * Fills in base URL, user name and password; used only by the three-argument constructor.
	 */
	private final static String T = "%sregSvcAction.action?username=%s&password=%s";
	/**
	 * Fills in console host and port.
	 */
	private final static String CONSOLEURL = "http://%s:%s/JavaFrame-console/regSvcAction.action";
	private String project;
	// 控制台用户名密码，随登录注销的表单提交，不放在地址中
	private String userName;
	private String userPwd;
	/**
	 * Volatile so the run thread sees logout clearing it.
	 */
	private volatile boolean login_flag = true;
	/**
	 * Monitor for the one-minute wait in run and for guarding login against logout.
	 */
	private Object obj = new Object();
	private final static String CONSOLE_LOG = "CONSOLE_LOG:%s";

	public RegistrationMch() {

	}

	public RegistrationMch(ESAdmin esadmin) {


	}

   /**
    * 控制台地址信息集合
    * @param project 项目名
    */
	public ArrayList<String> getUrl(String project) {
		
		String tpID = null;
		String ip = null;
		String port = null;
		ArrayList<String> list = new ArrayList<String>(); 
		String url = null;
		// Addresses come from one of three sources, depending on the framework settings. With the
		// microservice console, the CONSOLEIPPORT variable is used, or service discovery if it is
		// empty. With the microservice framework but no console, only that variable is used.
		// Otherwise the console IP and port lists in ESAdmin are used.
		try {
			//获取控制台用户名密码
			ConcurrentHashMap<String,UserInfo> userMap =  PoolOperate.getMangerInfo().getUserInfoHashMap();
			Iterator iterator = userMap.values().iterator();
		    // Only the first user the map iterator returns is used. If the map is empty, the
		    // fields keep their earlier values, which are null on a new instance.
		    if(iterator.hasNext()){
		    	UserInfo userInfo = (UserInfo)iterator.next();
		    	userName = userInfo.getUserName();
		    	userPwd = userInfo.getUserPwd();
		    }
		    
			ESAdmin esadmin = PoolOperate.getCurrVerParmPool().getEsadmin();
			if (esadmin.isMicroSvcFrame()) {
				//是否使用微服务框架控制台
				if (esadmin.isMicroSvcFrameConsole()) {
					//微服务框架控制台获取地址
					tpID = DataPoolManager.requestEpId(2,"");
					DtaInfo dtaInfo = DtaInfo.getInstance();
					dtaInfo.setTpId(tpID);
					//设置__GLOBAL_SEQ等内容
					CompSDO formatSDO = EPOper.getCompSDO(tpID,  "__GDTA_FORMAT");
					String machineName = RuntimePool.getInstance().getPlatPubInfo().getLocalInfo().getLocMchName();
					
					ESAdmin admin = PoolOperate.getCurrVerParmPool().getEsadmin();
					String nodeId = admin.getMachParm(machineName).getNodeId();
					
					//生成__GLOBAL_SEQ
					String seqNo = StarringSeq.getTranSeq(nodeId);
					// The local machine's node id seeds the global sequence stored in the borrowed
					// id's format object.
					formatSDO.setValue("__GLOBAL_SEQ", seqNo);
					formatSDO.setValue("__PART_ID", "console");
					formatSDO.setValue("__SVC_VERSION", "V1.0");
					//获取路由agent
					IDistAgent distAgent = (IDistAgent)SpringUtil
							.getBean("distAgent");
					//从环境变量获取控制台地址来查找控制台地址
					ip = EnvTool.getenv("CONSOLEIPPORT");
					// If the environment variable is empty, addresses are looked up under the
					// service name project + "_CONSOLE".
					if(StringTool.isNullOrEmpty(ip)){
						//环境变量中为空，则通过路由agent来获取控制台地址
						ArrayList<ServiceAddress> addressList = (ArrayList<ServiceAddress>)distAgent.getSvrAddrs(project+"_CONSOLE");
						// A null or empty discovery result gives an empty list.
						if(addressList==null||addressList.size()==0){
				
						}else {
							for (ServiceAddress address : addressList) {
								ip = address.getHostName();
								port = address.getPort();
								url = String.format(CONSOLEURL,ip,port);
								list.add(url);
							}
						}
						
						return list;
					}else {
						String[] ipArr =  ip.split(";");
						for(int i=0;i<ipArr.length;i++){
							String ipAndPort = ipArr[i];
							ip = ipAndPort.split(":")[0];
							port = ipAndPort.split(":")[1];
							url = String.format(CONSOLEURL,ip,port);
							list.add(url);
						}
						return list;
					}					
				}else {
					//不使用微服务框架控制台获取地址
					//从环境变量获取控制台地址
					ip = EnvTool.getenv("CONSOLEIPPORT");
					// An empty variable on this path gives an empty list.
					if(StringTool.isNullOrEmpty(ip)){
						
					}else {
						String[] ipArr =  ip.split(";");
						for(int i=0;i<ipArr.length;i++){
							String ipAndPort = ipArr[i];
							ip = ipAndPort.split(":")[0];
							port = ipAndPort.split(":")[1];
							url = String.format(CONSOLEURL,ip,port);
							list.add(url);
						}
					}					
					
					return list;
				}
			}else {
			// IP and port are parallel ";"-separated lists, paired by position.
			String strIp = esadmin.getConsoleIP();
			String strPort = esadmin.getConsolePort();
			if(StringTool.isNullOrEmpty(strIp)){
				
			}
			else{
				//获取控制台地址并拼接url
				String[] ipArr = strIp.split(";");
				String[] portArr = strPort.split(";");
				// For example, IPs "a;b" with port "80" give counts 2 and 1. The exception is
				// caught below and an empty list is returned.
				if(ipArr.length!=portArr.length){
					throw new BaseException("10000", new Object[]{"控制台地址和端口匹配失败"});
				}
				for(int i=0;i<ipArr.length;i++){
					url = String.format(CONSOLEURL,ipArr[i],portArr[i]);
					list.add(url);
				}
				
				return list;
			}		
			}	
		} catch (Exception e) {
			// Failures are only printed; the caller gets whatever the list holds so far.
			e.printStackTrace();
			e.printStackTrace(BaseLog.getExpOut());
		}finally{
			// The id is released only if the microservice branch borrowed one.
			if(tpID!=null){
				DataPoolManager.restoreEpId(tpID);	
			}	
			// Runs on every path, including the non-microservice ones.
			GVarContainer.clearVar();
		}
		return list;

	}

	/**
	 * 以指定的控制台ip和端口拼接登录地址
	 * @param ip 控制台ip
	 * @param port 控制台端口
	 */
	public RegistrationMch(String ip, String port) {		
		// Credentials come from the first user in the manager's map, as in getUrl.
		ConcurrentHashMap<String,UserInfo> userMap = PoolOperate.getMangerInfo().getUserInfoHashMap();
		Iterator iterator = userMap.values().iterator();
	    if(iterator.hasNext()){
	    	UserInfo userInfo = (UserInfo)iterator.next();
	    	userName = userInfo.getUserName();
	    	userPwd = userInfo.getUserPwd();
	    }
	    url = String.format(CONSOLEURL,ip,port);
		
	}

	public RegistrationMch(String urlStr, String username, String password) {
		// Here the credentials go into the URL text only; userName and userPwd stay unset.
		url = String.format(T, urlStr, username, password);
	}

   /**
    * 平台登录
    * @param project 项目名
    * @param mchParm 平台参数
    */
	public void login(String project, MchParm mchParm) {

		// The client is created even when mchParm is null and nothing is sent.
		HttpClient httpClient = new HttpClient();
		httpClient.getParams().setParameter(
				HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");

		if (mchParm == null) {
			return;
		}
		//设置登录参数
		NameValuePair[] data = new NameValuePair[19];
		NameValuePair nameValuePair = new NameValuePair("mchName",
				mchParm.getMchName());
		data[0] = nameValuePair;
		nameValuePair = new NameValuePair("type", "login");
		data[1] = nameValuePair;
		nameValuePair = new NameValuePair("mchParm.mchName",
				mchParm.getMchName());
		data[2] = nameValuePair;
		nameValuePair = new NameValuePair("mchParm.mchIP", mchParm.getMchIP());
		data[3] = nameValuePair;
		nameValuePair = new NameValuePair("mchParm.mchPort",
				mchParm.getMchPort());
		data[4] = nameValuePair;
		nameValuePair = new NameValuePair("mchParm.useMchMonitor",
				mchParm.isUseMchMonitor()+"");
		data[5] = nameValuePair;
		nameValuePair = new NameValuePair("mchParm.operDB",
				mchParm.getOperDB());
		data[6] = nameValuePair;
		nameValuePair = new NameValuePair("mchParm.nodeId",
				mchParm.getNodeId());
		data[7] = nameValuePair;
		nameValuePair = new NameValuePair("mchParm.minInstNum",
				mchParm.getMinInstNum()+"");
		data[8] = nameValuePair;
		nameValuePair = new NameValuePair("mchParm.maxInstNum",
				mchParm.getMaxInstNum()+"");
		data[9] = nameValuePair;
		nameValuePair = new NameValuePair("mchParm.maxConn",
				mchParm.getMaxConn()+"");
		data[10] = nameValuePair;
		nameValuePair = new NameValuePair("mchParm.mchSvrPort",
				mchParm.getMchSvrPort());
		data[11] = nameValuePair;
		nameValuePair = new NameValuePair("mchParm.mchPower",
				mchParm.getMchPower()+"");
		data[12] = nameValuePair;
		nameValuePair = new NameValuePair("mchParm.mchFilePort",
				mchParm.getMchFilePort());
		data[13] = nameValuePair;
		// Status comes from the global DtaRunInfo.platformStatus, not from mchParm.
		nameValuePair = new NameValuePair("mchParm.status",DtaRunInfo.platformStatus+"");
		data[14] = nameValuePair;
		nameValuePair = new NameValuePair("mchParm.webProName",mchParm.getWebProName());
		data[15] = nameValuePair;
		nameValuePair = new NameValuePair("project",project);
		data[16] = nameValuePair;
		
		// Must run before the credentials are read, because getUrl is what sets userName and
		// userPwd.
		ArrayList<String> list = getUrl( project);
		data[17] = new NameValuePair("username", userName);
		data[18] = new NameValuePair("password", userPwd);
		// The same form is posted to every console. HttpException and IOException are caught per
		// URL, so one failing console does not stop the rest.
		for(String url : list){
			PostMethod postMethod = new PostMethod(url);
			postMethod.setRequestBody(data);
			
			// Sets a 5-second connect timeout on the client's shared connection manager.
			httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(5000);
			
			try {
				//执行登录
				httpClient.executeMethod(postMethod);
	
				InputStream resInputStream = postMethod.getResponseBodyAsStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						resInputStream));
				String tempBf = null;
				StringBuffer html = new StringBuffer();
				// The response is read to the end and then discarded.
				while ((tempBf=reader.readLine())!=null) {
					html.append(tempBf);
				}
			} catch (HttpException e) {
				e.printStackTrace(BaseLog.getExpOut());
				
			} catch (IOException e) {
				e.printStackTrace(BaseLog.getExpOut());
				
			}finally{
				//日志中隐藏密码
				String logUrl = url.replaceAll("password=[^&]*", "password=******");
				System.out.println(logUrl);
				postMethod.releaseConnection();
				// The digits 1, 2 and 3 prefix the same text at the debug, info and error levels.
				TransLog.getInstance().debug(CONSOLE_LOG, new Object[]{1+logUrl});
				TransLog.getInstance().info(CONSOLE_LOG, new Object[]{2+logUrl});
				TransLog.getInstance().error(CONSOLE_LOG, new Object[]{3+logUrl});
			}
		}
	}

	/**
	 * 平台注销
	 */
	public void logout(String project, String mchName) {
		// The flag is cleared before notifying so that run ends its loop once it wakes. Taking obj
		// waits for any login that run has in progress.
		login_flag=false;
		
		synchronized (obj) {
			obj.notifyAll();
		}
	
		HttpClient httpClient = new HttpClient();
		httpClient.getParams().setParameter(
				HttpMethodParams.HTTP_CONTENT_CHARSET, "UTF-8");	
		
		ArrayList<String> list = getUrl(project);
		for(String url : list){
			PostMethod postMethod = new PostMethod(url);
			//设置注销参数
			NameValuePair[] data = new NameValuePair[5];
			NameValuePair nameValuePair = new NameValuePair("mchName",
					mchName);
			data[0] = nameValuePair;
			nameValuePair = new NameValuePair("type", "logout");
			data[1] = nameValuePair;
			nameValuePair = new NameValuePair("project", project);
			data[2] = nameValuePair;
			data[3] = new NameValuePair("username", userName);
			data[4] = new NameValuePair("password", userPwd);
			
			postMethod.setRequestBody(data);
		
			try {
				//执行注销
				httpClient.executeMethod(postMethod);

				InputStream resInputStream = postMethod.getResponseBodyAsStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						resInputStream));
				String tempBf = null;
				StringBuffer html = new StringBuffer();

				while ((tempBf=reader.readLine())!=null) {
					html.append(tempBf);
				}
				// Unlike login, the response body is printed.
				System.out.println(html.toString());
				
			} catch (HttpException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				postMethod.releaseConnection();
			}
		}
	}

	/**
	 * Sends one login with sample machine parameters and an empty project name.
	 */
	public static void main(String[] args) {
		RegistrationMch regMch = new RegistrationMch();
		
		MchParm mchParmObj = new MchParm();
		mchParmObj.setMchName("ESB5");
		mchParmObj.setMchIP("10.10.21.83");
		mchParmObj.setMchPort("8080");
		mchParmObj.setUseMchMonitor(true);
		mchParmObj.setOperDB("");
		mchParmObj.setNodeId("04");
		mchParmObj.setMinInstNum(3);
		mchParmObj.setMaxInstNum(6);
		mchParmObj.setMaxConn(100);
		mchParmObj.setMchSvrPort("12001");
		mchParmObj.setMchPower(0);
		mchParmObj.setMchFilePort("1024");

		regMch.login("",mchParmObj);
	}

	public void run() {
		// Interval between logins, in milliseconds, which is one minute.
		final int timewaited = 60000;
		while (login_flag) {
			try {
				MchParm mchParm;
	
				String machineName = RuntimePool.getInstance().getPlatPubInfo()
						.getLocalInfo().getLocMchName();
				ParmPool parmPool = PoolOperate.getCurrVerParmPool();
				ESAdmin esAdmin = parmPool.getEsadmin();
				mchParm = esAdmin.getMachParm(machineName);
				Project project = PoolOperate.getCurrVerResPool().getProject();
				synchronized (obj) {
					// The flag is checked again under the lock, so no login starts after logout
					// has cleared it.
					if (login_flag) {
						login(project.getName(), mchParm);
					}
				}
				
			} catch (Exception e) {
				// Errors are printed and the loop carries on to the next interval.
				e.printStackTrace();
			}
			
			synchronized (obj) {
				try {
					// Waits up to one minute; notifyAll from logout ends the wait early.
					obj.wait(timewaited);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

	}
}
