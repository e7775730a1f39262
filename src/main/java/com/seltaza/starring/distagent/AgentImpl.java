/*
 * Implements IDistAgent. init delegates to initEnv, which fills tenant, image, system and dc from
 * SysDef constants and from the JAVALOCALDC environment variable read through EnvTool. Each value
 * that StringTool reports as null or empty gets a fallback. Of the interface methods, only init
 * and initEnv carry logic here. The rest return null, false or nothing without touching any field,
 * so getImage and getSystem do not expose the values initEnv stores.
 */
package com.seltaza.starring.distagent;

import com.seltaza.starring.global.EnvTool;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.util.StringTool;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AgentImpl implements IDistAgent {
		
		private String partId;
		private String token;
		private String nodeId;
		private String agentId;
		private String agentSeq;
		
	    /**
	     * These starting values hold only until initEnv runs. It overwrites all four, so dc, for
	     * example, goes from "dc" to "" when JAVALOCALDC is unset.
	     */
	    private String dc = "dc";
	    private String tenant = "Tenant";
	    private String image = "";
	    private String system = "system";
	    
	    private ConcurrentHashMap<String, ConcurrentHashMap<String, String>> dtaSvcInstMap = new ConcurrentHashMap<String, ConcurrentHashMap<String, String>>();

		@Override
		public void init() {
			// Call init before relying on the environment fields; nothing else in this class calls
			// initEnv.
			initEnv();
		}

		@Override
		public void initEnv() {
			tenant = SysDef.TENANT;
			// A blank SysDef.TENANT yields lowercase "tenant", not the field's starting "Tenant",
			// so tenant is never left blank after initEnv.
			if (StringTool.isNullOrEmpty(tenant)){
				tenant = "tenant";
			}
			image = SysDef.IMAGE;
			// Image, system and dc fall back to the empty string rather than to a word, unlike
			// tenant.
			if (StringTool.isNullOrEmpty(image)){
				image = "";
			}
			system = SysDef.SYSTEM;
			if (StringTool.isNullOrEmpty(system)){
				system = "";
			}
			// dc comes from the process environment through the JAVALOCALDC variable, not from
			// SysDef like the other three.
			dc = EnvTool.getenv("JAVALOCALDC");
			if (StringTool.isNullOrEmpty(dc)){
				dc = "";
			}
		}

		@Override
		public void setSystem(String system) {
			
		}

		@Override
		public void startAgent(String hostName, String port) {

		}

		@Override
		public void stopAgent() {

		}

		@Override
		public String getNodeId() {
			
			return null;
		}

		@Override
		public boolean regSvrAddr(HashMap<String, Object> svrInfo, String dtaName, String svcName) {
			return false;
		}

		@Override
		public boolean regMultiSvrAddr(HashMap<String, Object> svrInfo, String dtaName) {

			return false;
		}

		@Override
		public boolean cancelService(String dtaName, String svcName) {

			return false;
		}

		@Override
		public boolean cancelSvrAddr(String instId) {

			return false;
		}

		@Override
		public boolean cancelDta(String dtaName) {

			return false;
		}

		@Override
		public HashMap<String, Object> getSvrAddr(String svrName, String version, String seqNo,
				HashMap<String, String> route) {

			return null;
		}

		@Override
		public ServiceAddress getSvrAddr(String svrName) {

			return null;
		}

		@Override
		public ServiceAddress getDBAdder(String dbName) {

			return null;
		}

		@Override
		public ServiceAddress getFSvrAddr(String nodeId, String svrName) {

			return null;
		}

		@Override
		public ServiceAddress getSvrAddr(String dtaName, String svrName) {

			return null;
		}

		@Override
		public List<ServiceAddress> getSvrAddrs(String svrName) {

			return null;
		}

		@Override
		public List<ServiceAddress> getSvrAddrs(String svrName, String version) {

			return null;
		}

		@Override
		public void requestSvrBegin(ServiceAddress svcAddress) {

			
		}

		@Override
		public void requestSvrEnd(ServiceAddress svcAddress, String retConnCode, String retAPPCode) {

			
		}

		@Override
		public void respondSvrBegin() {

			
		}

		@Override
		public void respondSvrEnd(int retAPPCode) {

			
		}

		@Override
		public void setUserData(String key, String value) {

			
		}

		@Override
		public void setUserData(HashMap<String, String> data) {

			
		}

		@Override
		public HashMap<String, Object> getUserData(List<String> dataNames) {

			return null;
		}

		@Override
		public String getUserData(String dataName) {

			return null;
		}

		@Override
		public void deleteUserData(List<String> dataNames) {

			
		}

		@Override
		public void deleteUserData(String dataNames) {

			
		}

		@Override
		public void deleteAllUserData() {

			
		}

		@Override
		public String getUserSeq(String key) {

			return null;
		}

		@Override
		public String getImage() {

			return null;
		}

		@Override
		public String getSystem() {
			
			return null;
		}

		@Override
		public String getPartId() {
			
			return null;
		}

		@Override
		public List<String> getSvcNodeList(String svrName) {

			return null;
		}

		@Override
		public boolean regSvrAddr(String svrName, String ip, String port) {
			
			return false;
		}

		@Override
		public String getPartInstByPartId(String partId) {
			
			return null;
		}

		@Override
		public String getToken() {
			
			return null;
		}
		@Override
		public Object getSpringCloudBean(String name) {
			/****springcloud客户端需继承此处的方法，启动iagent时会请启动的客户端注册的spingbean进行回调***/
			return null;
		}

}
