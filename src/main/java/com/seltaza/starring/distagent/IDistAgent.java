/*
 * Declares the operations a distributed agent offers, in several groups. These cover lifecycle,
 * registering and cancelling service addresses, and looking them up by service, DTA, node or
 * version. They also cover marking request and response boundaries, and a key-value user-data
 * store. The string constants name result values and operation kinds for callers to share.
 * AgentImpl in this package implements the interface.
 */
package com.seltaza.starring.distagent;

import java.util.HashMap;
import java.util.List;

/**
 * Dflow、request端访问Iworker接口定义
 *
 */
public interface IDistAgent {
	
	//定义Dflow、request的处理结果
	public static final String SUCCESS = "SUCCESS";
	public static final String FAIL = "FAIL";
	
	//定义Dflow 、request的操作方法
	public static final String START = "Start";
	public static final String STOP = "Stop";
	public static final String REG =  "Register";
	public static final String CANCEL = "Cancel";
	public static final String GET = "Get";
	public static final String REQBEGIN = "ReqBegin";
	public static final String REQEND = "ReqEnd";
	public static final String RSPBEGIN = "RspBegin";
	public static final String RSPEND = "RspEnd";
	public static final String SETDATA = "SetData";
	public static final String GETDATA = "GetData";
	public static final String DELDATA = "DelData";
	public static final String DELALL = "DelAll";
	public static final String GETID = "GetId";
	/**
	 * TIMEOUT is upper case like SUCCESS and FAIL, unlike the mixed-case operation names above it.
	 */
	public static final String TIMEOUT = "TIMEOUT";
	
	/**
	 * Format pattern joining two values with a pipe: String.format(SVCNAMEFORMAT, "a", "b") gives
	 * "a|b".
	 */
	public static final String SVCNAMEFORMAT = "%s|%s";
	public static final String SVCADDR = "SVCADDR";
	
	public void init();
	
	public void initEnv();
	
	public void setSystem(String system);
	
	public void startAgent(String hostName, String port);
	
	public void stopAgent();
	
	public String getNodeId();

	public boolean regSvrAddr(HashMap<String, Object> svrInfo, String dtaName, String svcName);
	
	public boolean regMultiSvrAddr(HashMap<String, Object> svrInfo, String dtaName);

	public boolean cancelService(String dtaName, String svcName);
	
	public boolean cancelSvrAddr(String instId);

	public boolean cancelDta(String dtaName);

	/**
	 * Unlike the single-name overloads, this lookup returns an untyped map rather than a
	 * ServiceAddress. It also takes a version, a sequence number and a route map.
	 */
	public HashMap<String, Object> getSvrAddr(String svrName, String version, String seqNo, HashMap<String, String> route);

	public ServiceAddress getSvrAddr(String svrName);
	
	public ServiceAddress getDBAdder(String dbName);

	public ServiceAddress getFSvrAddr(String nodeId, String svrName);

	public ServiceAddress getSvrAddr(String dtaName, String svrName);

	public List<ServiceAddress> getSvrAddrs(String svrName);
	
	public List<ServiceAddress> getSvrAddrs(String svrName, String version);
		
	/**
	 * requestSvrEnd takes the same ServiceAddress as requestSvrBegin plus two string codes,
	 * whereas respondSvrEnd takes a single int code.
	 */
	public void requestSvrBegin(ServiceAddress svcAddress);

	public void requestSvrEnd(ServiceAddress svcAddress, String retConnCode, String retAPPCode);
	
	public void respondSvrBegin();
	
	public void respondSvrEnd(int retAPPCode);

	public void setUserData(String key, String value);

	public void setUserData(HashMap<String, String> data);

	public HashMap<String, Object> getUserData(List<String> dataNames);

	public String getUserData(String dataName);

	public void deleteUserData(List<String> dataNames);

	public void deleteUserData(String dataNames);

	public void deleteAllUserData();

	public String getUserSeq(String key);

	public String getImage();

	public String getSystem();

	public String getPartId();

	public List<String> getSvcNodeList(String svrName);
	
	public boolean regSvrAddr(String svrName, String ip, String port);

	public String getPartInstByPartId(String partId);

	public String getToken();

	public Object getSpringCloudBean(String name);
}
