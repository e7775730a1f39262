/*
 * Declares the contract for a distribution agent as an interface with no method bodies: string
 * constants for result codes and operation names, lifecycle calls, registration, cancellation and
 * lookup of service addresses, begin and end hooks around requests and responses, and key-value
 * user data. Implementations supply the behaviour, so callers can rely only on the signatures and
 * constant values here.
 */
package com.seltaza.starring.distagent;

import java.util.HashMap;
import java.util.List;

public interface IDistAgent {
	public static final String SUCCESS="SUCCESS";
	public static final String FAIL="FAIL";
	public static final String START="Start";
	public static final String STOP="Stop";
	public static final String REG="Register";
	public static final String CANCEL="Cancel";
	public static final String GET="Get";
	public static final String REQBEGIN="ReqBegin";
	public static final String REQEND="ReqEnd";
	public static final String RSPBEGIN="RspBeain";
	public static final String RSPEND="RspEnd";
	public static final String SETDATA="SetData";
	public static final String GETDATA="GetData";
	public static final String DELDATA="DelData";
	public static final String DELALL="DelAll";
	public static final String GETID="GetId";
	public static final String TIMEOUT="TIMEOUT";
	/**
	 * Joins two strings with a vertical bar, so String.format(SVCNAMEFORMAT, "a", "b") yields
	 * "a|b".
	 */
	public static final String SVCNAMEFORMAT="%s|%s";
	public static final String SVCADDR="SVCADDR";
	void init();
	void initEnv();
	void setSystem(String system);
	void startAgent();
	void stopAgent();
	String getNodeId();
	boolean regSvrAddr(HashMap<String,Object> svrInfo,String srv,String version);
	boolean regMultiSvrAddr(HashMap<String,Object> svrInfo,String group);
	
	boolean cancelService(String key,String value);
	boolean cancelSvrAddr(String srv);
	boolean cancelDta(String key);
	
	/**
	 * Unlike the overloads below, this lookup takes a map of string conditions and returns a
	 * generic map rather than a ServiceAddress.
	 */
	HashMap<String,Object> getSvrAddr(String srv,String system,String version,HashMap<String,String> cdts);
	ServiceAddress getSvrAddr(final String srv);
	ServiceAddress getDBAdder(final String srv);
	ServiceAddress getFSvrAddr(final String srv,String system);
	ServiceAddress getSvrAddr(String srv,String key);
	List<ServiceAddress> getSvrAddrs(String srv);
	List<ServiceAddress> getSvrAddrs(String srv,String key);

	
	void requestSvrBegin() ;
	void requestSvrEnd(String svrCode,String recode);
	void respondSvrBegin();
	/**
	 * Takes an int return code, whereas requestSvrEnd takes its codes as strings.
	 */
	void respondSvrEnd(int recode);
	void setUserData(String key,String value);
	void setUserData(HashMap<String,String> data);
	HashMap<String,Object> getUserData(List<String> data);
	String getUserData(String userData);
	void deleteUserData(List<String> data);
	void deleteUserData(String key);
	void deleteAllUserData();
	String getUserSeq(String para);
	String getImage();
	String getSystem();
	public String getPartId();
	List<String> getSvcNodeList(String svc);
	/**
	 * Overloads regSvrAddr with the address given as a string instead of a map; the abstract
	 * modifier is implicit for interface methods.
	 */
	public abstract boolean regSvrAddr(String srv, String svrAdd,
			String version);
}
