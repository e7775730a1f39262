/*
 * Acts as this process's client to a distributed agent platform. It starts and stops the agent,
 * registers and cancels service addresses, resolves other services' addresses, reports request and
 * response quality events, and reads and writes per-agent user data. init must run first to fetch
 * the four service beans and the environment identity. startAgent must run next to obtain the
 * token, ids and nodeId that the later calls send. Each remote reply is a map that isReturnState
 * accepts only when RetCode is SUCCESS. Registrations record instance ids per DTA and service in
 * dtaSvcInstMap so that cancelService and cancelDta can find them later.
 */
package com.seltaza.starring.distagent;

import com.seltaza.agent.service.AddressingService;
import com.seltaza.agent.service.AgentMngService;
import com.seltaza.agent.service.QualityService;
import com.seltaza.agent.service.UserDataService;
import com.seltaza.starring.datapool.CompSDO;
import com.seltaza.starring.datapool.EPOper;
import com.seltaza.starring.exception.BaseException;
import com.seltaza.starring.global.EnvTool;
import com.seltaza.starring.global.SysDef;
import com.seltaza.starring.log.BaseLog;
import com.seltaza.starring.log.ErrLog;
import com.seltaza.starring.log.TransLog;
import com.seltaza.starring.log.TrcLog;
import com.seltaza.starring.struct.dta.DtaInfo;
import com.seltaza.starring.util.SpringUtil;
import com.seltaza.starring.util.StringTool;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 业务代理实现类</br>
 *
 */
public class DistAgentImpl implements IDistAgent {

    /**
     * partId, token, agentId and agentSeq are filled from the startAgent reply, and nodeId is
     * derived right after it. token stays null until startAgent succeeds, yet the management,
     * addressing, quality and user-data calls all pass it.
     */
    private String                                          partId;
    private String                                          token;
    private String                                          nodeId;
    private String                                          agentId;
    private String                                          agentSeq;
    private String                                          dc          = "dc";
    private String                                          tenant      = "Tenant";
    private String                                          image       = "";
    private String                                          system      = "system";
    private AddressingService                               addressingService;
    private AgentMngService                                 agentMngService;
    private QualityService                                  qualityService;
    private UserDataService                                 userDataService;
    /**
     * Maps a DTA name to an inner map of service name to the instance id returned at registration.
     * Both levels are concurrent maps, so registrations and cancellations may run on different
     * threads.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String,String>> dtaSvcInstMap = new ConcurrentHashMap<String, ConcurrentHashMap<String,String>>();

    /**
     * Looks up the four service beans by name from the Spring context and then loads the identity
     * settings. It must run before startAgent, which calls agentMngService. The setters below can
     * replace any bean afterwards.
     */
    public void init() {
        addressingService = (AddressingService) SpringUtil
                .getBean("addressingService");
        agentMngService = (AgentMngService) SpringUtil
                .getBean("agentMngService");
        qualityService = (QualityService) SpringUtil.getBean("qualityService");
        userDataService = (UserDataService) SpringUtil
                .getBean("userDataService");
        // Replaces the field initialisers of tenant, image, system and dc with the configured
        // values.
        initEnv();
    }

    /**
     * 初始化 系统运行环境
     */
    public void initEnv() {
        // Null or empty settings are normalised here. tenant falls back to "tenant", and image and
        // system fall back to an empty string, so the name built in startAgent and the identity
        // entries put into request maps hold no null from these fields.
        tenant = SysDef.TENANT;
        if (StringTool.isNullOrEmpty(tenant)) {
            tenant = "tenant";
        }
        image = SysDef.IMAGE;
        if (StringTool.isNullOrEmpty(image)) {
            image = "";
        }
        system = SysDef.SYSTEM;
        if (StringTool.isNullOrEmpty(system)) {
            system = "";
        }
        /* dc 取环境变量 JAVALOCALDC */
        dc = EnvTool.getenv("JAVALOCALDC");
        // An unset environment variable gives an empty dc instead of null.
        if (StringTool.isNullOrEmpty(dc)) {
            dc = "";
        }
    }
    
    /**
     * Overrides the value set by initEnv. Call it after init, because a later initEnv call would
     * overwrite it again.
     */
    public void setSystem(String system){
    	this.system = system;
    }
    
    public String getNodeId() {
        return this.nodeId;
    }

    public String getPartId() {
        return this.partId;
    }

    public void setPartId(String partId) {
        this.partId = partId;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public AddressingService getAddressingService() {
        return addressingService;
    }

    public void setAddressingService(AddressingService addressingService) {
        this.addressingService = addressingService;
    }

    public AgentMngService getAgentMngService() {
        return agentMngService;
    }

    public void setAgentMngService(AgentMngService agentMngService) {
        this.agentMngService = agentMngService;
    }

    public QualityService getQualityService() {
        return qualityService;
    }

    public void setQualityService(QualityService qualityService) {
        this.qualityService = qualityService;
    }

    public UserDataService getUserDataService() {
        return userDataService;
    }

    public void setUserDataService(UserDataService userDataService) {
        this.userDataService = userDataService;
    }

    /**
     * 检查返回状态
     * 
     * @param map
     *            返回结果
     * @param type
     *            调用类型
     */
    private void isReturnState(HashMap<String, Object> map, String type) {
        // A missing reply map and a reply without RetCode are both reported as error 17001 with
        // only the call type filled in, since there is no code or message to pass on.
        if (null == map) {
            throw new BaseException("17001",
                new Object[] {type, "", ""});
        }
        // The cast assumes the service returns RetCode as a String.
        String retCode = (String) map.get("RetCode");
        if (StringTool.isNullOrEmpty(retCode)) {
            throw new BaseException("17001",
                new Object[] {type, "", ""});
        }
        // Every reply entry is written to the distagent.log trace, whether the call succeeded or
        // not, so a failing reply can be inspected afterwards.
        for (String key : map.keySet()) {
            Object value = map.get(key);
            if ("Token".equals(key)) {
                // 不记录 Token 明文
                TrcLog.log("distagent.log", "key:" + key + ",value:***",
                    new Object[0]);
            }
            else if (value == null) {
                TrcLog.log("distagent.log", "key:" + key + ",value:" + value,
                    new Object[0]);
            }
            else {
                TrcLog.log("distagent.log",
                    "key:" + key + ",value:" + value.toString(), new Object[0]);
            }
        }
        // Only the exact text SUCCESS passes. Any other code is thrown as 17001 together with the
        // call type, the code and the reply's Msg.
        if ("SUCCESS".equals(retCode)) {
            return;
        }
        else {
            // Msg may be absent, in which case the exception carries null as its message argument.
            String message = (String) map.get("Msg");
            throw new BaseException("17001",
                new Object[] {type, retCode, message});
        }
    }

    /**
     * Registers this process with the management service and stores the returned token, agent id,
     * part id and sequence, which every later call depends on. It then derives nodeId once, from a
     * user-data sequence.
     */
    public void startAgent() {
        try {
            // A null agentMngService, meaning init was not called, fails here. The failure is
            // caught below and reported as a Start error.
            HashMap<String, Object> map = agentMngService.startAgent();
            isReturnState(map, "Start");
            // These fields are assigned only after isReturnState has accepted the reply, so a
            // rejected start leaves the previous values in place.
            token = (String) map.get("Token");
            agentId = (String) map.get("AgentId");
            partId = (String) map.get("PartId");
            agentSeq = (String) map.get("AgentSeq");
            System.out.println("partId:" + partId
                    + ",agentId:" + agentId + ",agentSeq:" + agentSeq);
        }
        catch (NoSuchMethodError e) {
            // NoSuchMethodError is an Error, not an Exception, so it needs its own catch to be
            // wrapped the same way as the ordinary exceptions below. The BaseException that
            // isReturnState throws is also caught and rewrapped as 17001 with type Start.
            e.printStackTrace(BaseLog.getExpOut());
            throw new BaseException("17001", e,
                new Object[] {"Start", "", e.getMessage()});
        }
        catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            throw new BaseException("17001", e,
                new Object[] {"Start", "", e.getMessage()});
        }
        // This runs after the try block because getUserSeq needs the token that was just received.
        // An existing nodeId is kept, so a second start does not change it.
        if (StringTool.isNullOrEmpty(nodeId)) {
            // For example, tenant "T1", system "S1" and an empty image give the key "T1|S1|".
            String name = String.format("%s|%s|%s", tenant, system, image);
            nodeId = getUserSeq(name);
            TrcLog.log("distagent.log", "StarAgent.nodeId:" + nodeId,
                new Object[0]);
            // Keeps the last ten characters. A sequence "123456789012" becomes "3456789012", while
            // a value of ten characters or fewer is left as it is.
            if (nodeId.length() > 10) {
                nodeId = nodeId.substring(nodeId.length() - 10);
            }
            TrcLog.log("distagent.log", "StarAgent.nodeId:" + nodeId,
                new Object[0]);
            // From here on the log output is placed under this node id.
            BaseLog.setLogHomeNode(nodeId);
        }
    }

    /**
     * 启动代理（主机名、端口为本平台地址，只记入跟踪日志；服务地址由 regSvrAddr 另行注册）。
     */
    public void startAgent(String hostName, String port) {
        TrcLog.log("distagent.log", "startAgent--hostName:" + hostName + ",port:" + port,
            new Object[0]);
        startAgent();
    }

    public void stopAgent() {
        // Does nothing when no management bean is set. A rejected stop throws 17001 with type
        // Stop.
        if (null != agentMngService) {
            HashMap<String, Object> map = agentMngService.stopAgent(token);
            isReturnState(map, "Stop");
        }
    }

    /**
     * Builds a plain TCP registration with version 1.0, no keep-alive and an empty URL, nests the
     * host and port under the COM_TCP key, and registers it under a fixed DTA name.
     */
    public boolean regSvrAddr(String svrName, String ip, String port) {
        HashMap<String, Object> reqMap = new HashMap<String, Object>();
        reqMap.put("SvrName", svrName);
        reqMap.put("Version", "1.0");
        reqMap.put("ProtocolType", "COM_TCP");
        HashMap<String, Object> com = new HashMap<String, Object>();
        com.put("IfKeepAlive", "N");
        com.put("URL", "");
        com.put("HostName", ip);
        com.put("Port", port);
        reqMap.put("COM_TCP", com);
        return regSvrAddr(reqMap, "Starring", svrName);
    }

    public boolean regSvrAddr(HashMap<String, Object> svrInfo, String dtaName,
            String svcName) {
        // Writes the agent identity directly into the caller's map, so the map given in holds
        // these entries after the call.
        svrInfo.put("Token", token);
        svrInfo.put("Tenant", tenant);
        svrInfo.put("System", system);
        svrInfo.put("Component", image);
        svrInfo.put("NodeId", nodeId);
        svrInfo.put("DTA", dtaName);
        try {
            TransLog
                .getInstance()
                .info("distTransLog.getInstance().info(",
                    "regMultiSvrAddr--dtaName:%s,svcName:%s,version:%s",
                    dtaName, svcName, svrInfo.get("Version"));
            HashMap<String, String> dyncParam;
            DtaInfo dtaInfo = DtaInfo.getInstance();
            // Reads the transaction's __GDTA_FORMAT object, whose __AGENT_DYNC list holds extra
            // key and value pairs for the registration.
            CompSDO formatSDO =
                EPOper.getCompSDO(dtaInfo.getTpId(), "__GDTA_FORMAT");
            dyncParam = new HashMap<String, String>();
            ArrayList<?> dyncList =
                (ArrayList<?>) formatSDO.getSdoValue("__AGENT_DYNC");
            CompSDO dyncSDO = null;
            String key = null;
            String value = null;
            // The four identity entries go in first, so a __AGENT_DYNC entry with the same key,
            // for example NodeId, replaces the identity value.
            dyncParam.put("Tenant", tenant);
            dyncParam.put("System", system);
            dyncParam.put("Component", image);
            dyncParam.put("NodeId", nodeId);
            // The map is attached before the loop fills it. Because it is the same object, entries
            // added by the loop are still sent.
            svrInfo.put("DyncParam", dyncParam);
            if (null != dyncList && dyncList.size() > 0) {
                for (Object obj : dyncList) {
                    dyncSDO = (CompSDO) obj;
                    key = (String) dyncSDO.getValue("__KEY");
                    value = (String) dyncSDO.getValue("__VALUE");
                    dyncParam.put(key, value);
                    TransLog.getInstance().info(
                        "distTransLog.dyncList.info(", "key:%s,value:%s)", key,
                        value);
                }
            }
            // A reply other than SUCCESS makes isReturnState throw, and the catch below rewraps
            // that as a Register failure with the original as cause.
            HashMap<String, Object> map =
                addressingService.regSvrAddr(svrInfo);
            isReturnState(map, "Register");
            // The instance id is the handle that cancelService later passes to cancelSvrAddr.
            String instId = (String) map.get("InstId");
            
            // putIfAbsent makes two threads registering under the same new DTA share one inner
            // map. The loser of the race adopts the winner's map, so neither thread loses its
            // entry.
            ConcurrentHashMap<String,String> instIdMap = dtaSvcInstMap.get(dtaName);
            if(instIdMap == null){
                ConcurrentHashMap<String,String> newMap = new ConcurrentHashMap<String,String>();
                instIdMap = dtaSvcInstMap.putIfAbsent(dtaName, newMap);
                if(instIdMap == null){
                    instIdMap = newMap;
                }
            }
            // Registering the same service name again under one DTA replaces the stored instance
            // id.
            instIdMap.put(svcName, instId);
            TransLog.getInstance().info(
                "regMultiSvrAddr--dtaName:%s,svcName:%s,instId:%s",
                dtaName, svcName, instId);
            return true;
        }
        catch (Exception e) {
            // Every exception, including a BaseException thrown inside the try, is logged through
            // ErrLog and rethrown as 17001 with type Register.
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("17001", new Object[] {
                e, "Register", "", e.getMessage()});
            throw new BaseException("17001", e,
                new Object[] {"Register", "", e.getMessage()});
        }
    }

    /**
     * Registers several services of one DTA in a single call. svrInfo must carry a Services list
     * of maps with at least SvrName, or the logging loop fails and the call is reported as a
     * Register error.
     */
    public boolean regMultiSvrAddr(HashMap<String, Object> svrInfo,
            String dtaName) {
        svrInfo.put("Token", token);
        svrInfo.put("System", system);
        svrInfo.put("Tenant", tenant);
        svrInfo.put("System", system);
        svrInfo.put("Component", image);
        svrInfo.put("NodeId", nodeId);
        svrInfo.put("DTA", dtaName);
        try {
            TransLog.getInstance().info(
                "regMultiSvrAddr--dtaName:%s", dtaName);
            List<Map> svcList = (List<Map>) svrInfo.get("Services");
            for (Map map : svcList) {
                TransLog.getInstance().info(
                    "regMultiSvrAddr--svcName:%s,version:%s",
                    map.get("SvrName"), map.get("Version"));
            }

            HashMap<String, String> dyncParam;
            DtaInfo dtaInfo = DtaInfo.getInstance();
            CompSDO formatSDO =
                EPOper.getCompSDO(dtaInfo.getTpId(), "__GDTA_FORMAT");
            dyncParam = new HashMap<String, String>();
            ArrayList<?> dyncList =
                (ArrayList<?>) formatSDO.getSdoValue("__AGENT_DYNC");
            CompSDO dyncSDO = null;
            String key = null;
            String value = null;
            dyncParam.put("Tenant", tenant);
            dyncParam.put("System", system);
            dyncParam.put("Component", image);
            dyncParam.put("NodeId", nodeId);
            if (null != dyncList && dyncList.size() > 0) {
                for (Object obj : dyncList) {
                    dyncSDO = (CompSDO) obj;
                    key = (String) dyncSDO.getValue("__KEY");
                    value = (String) dyncSDO.getValue("__VALUE");
                    dyncParam.put(key, value);
                    TransLog.getInstance().info(
                        "distTransLog.dyncList.info(",
                        "key:%s,value:%s)", key, value);
                }
            }
            svrInfo.put("DyncParam", dyncParam);
            ArrayList<Map> serviceList =
                (ArrayList<Map>) svrInfo.get("Services");
            // Uses the batch registration call, whose reply carries one instance id per submitted
            // service in InstIds.
            HashMap<String, Object> map =
                addressingService.regMultiSvrAddrV6(svrInfo);
            isReturnState(map, "Register");
            // The instance ids are matched to services by position, so the reply must list them in
            // the same order as the request.
            ArrayList<String> instIdList =
                (ArrayList<String>) map.get("InstIds");
            // A count mismatch throws 17002. Because it is thrown inside the try, the catch below
            // reports it to the caller as 17001 with the 17002 exception as cause.
            if (serviceList.size() != instIdList.size()) {
                throw new BaseException(
                    "17002",
                    serviceList.size(), instIdList.size());
            }
            // Uses the same race-safe creation of the inner map as the single registration.
            ConcurrentHashMap<String,String> instIdMap = dtaSvcInstMap.get(dtaName);
            if(instIdMap == null){
                ConcurrentHashMap<String,String> newMap = new ConcurrentHashMap<String,String>();
                instIdMap = dtaSvcInstMap.putIfAbsent(dtaName, newMap);
                if(instIdMap == null){
                    instIdMap = newMap;
                }
            }
            String svcName = null;
            String instId = null;
            int size = serviceList.size();
            Map<String,String> service = null;
            // For Services [A, B] and InstIds [i1, i2], this stores A to i1 and B to i2 under
            // dtaName.
            for (int i = 0; i < size; i++) {
                service = (Map<String,String>) serviceList.get(i);
                svcName = service.get("SvrName");
                instId = instIdList.get(i);
                instIdMap.put(svcName, instId);
                TransLog.getInstance().info(
                    "regMultiSvrAddr--dtaName:%s,svcName:%s,instId:%s",
                    dtaName, svcName, instId);
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("17001", new Object[] {
                e, "Register", "", e.getMessage()});
            throw new BaseException("17001", e,
                new Object[] {"Register", "", e.getMessage()});
        }
    }

    /**
     * Cancels one registration by instance id. It does not touch dtaSvcInstMap, so callers that
     * use it directly must keep that map in step themselves.
     */
    public boolean cancelSvrAddr(String instId) {
        try {
            TransLog.getInstance().info("cancelSvrAddr--instId:%s", instId);
            HashMap<String, Object> map =
                addressingService.cancelSvrAddr(token, instId);
            isReturnState(map, "Cancel");
            return true;
        }
        catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("17001", new Object[] {
                e, "Cancel", "", e.getMessage()});
            throw new BaseException("17001", e,
                new Object[] {"Cancel", "", e.getMessage()});
        }
    }

    /**
     * Cancels one service registered under a DTA, and fails with 17004 if nothing was ever
     * registered under that DTA.
     */
    public boolean cancelService(String dtaName, String svcName) {
        ConcurrentHashMap<String,String> instIdMap = dtaSvcInstMap.get(dtaName);
        if (instIdMap == null) {
            throw new BaseException("17004",
                svcName);
        }
        String key = null;
        // The plain service name is tried first. Otherwise the combined form is used, for example
        // DTA "D1" and service "S1" give "D1|S1".
        if (instIdMap.containsKey(svcName)) {
            key = svcName;
        }
        else {
            key = String.format("%s|%s", dtaName, svcName);
        }
        TransLog.getInstance().info(
            "cancelService--dtaName:%s,svcName:%s",
            dtaName, svcName);
        String instId = instIdMap.get(key);
        // The local entry is removed only after the remote cancellation has succeeded, so a failed
        // cancel keeps the instance id available for a retry.
        if (cancelSvrAddr(instId)) {
            instIdMap.remove(key);
            return true;
        } else {
            return false;
        }
        
    }

    /**
     * Cancels every instance registered under a DTA in one batch call, and fails with 17005 for an
     * unknown DTA.
     */
    public boolean cancelDta(String dtaName) {
        ConcurrentHashMap<String,String> instIdMap = dtaSvcInstMap.get(dtaName);
        if (instIdMap == null) {
            throw new BaseException("17005",
                dtaName);
        }
        // Copies the values into a list, giving the batch call a fixed snapshot even while other
        // threads change the inner map.
        Collection<String> valueCollection = instIdMap.values();
        ArrayList<String> list = new ArrayList<String>(valueCollection);
        // The whole DTA entry is dropped only after the batch succeeds, so its services can still
        // be found after a failure.
        if(cancelSvrAddr(list)){
            dtaSvcInstMap.remove(dtaName);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Batch form of the cancellation. Any failure is logged and thrown as 17001 with type Cancel.
     */
    private boolean cancelSvrAddr(List<String> instIds) {
        try {
            HashMap<String, Object> map =
                addressingService.cancelSvrAddr(token, instIds);
            isReturnState(map, "Cancel");
            return true;
        }
        catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("17001", new Object[] {
                e, "Cancel", "", e.getMessage()});
            throw new BaseException("17001", e,
                new Object[] {"Cancel", "", e.getMessage()});
        }
    }

    /**
     * Tags the reply check with the service and version, for example "Get.S1:1.0", so a failure
     * names what was looked up. The raw reply map is returned.
     */
    public HashMap<String, Object> getSvrAddr(String svrName, String version,
            String seqNo, HashMap<String, String> route) {
        HashMap<String, Object> map =
            addressingService.getSvrAddr(token, svrName, version, seqNo, route);
        isReturnState(map, "Get." + svrName + ":" + version);
        return map;
    }

    /**
     * Fetches every registered address of a service. The returned list is the Services value of
     * the reply.
     */
    private List<HashMap<String, Object>> getSvrAddrList(String svrName,
            String version, String seqNo) {
        List<HashMap<String, Object>> list = null;
        HashMap<String, Object> map = null;
        try {
            map =
                addressingService.getSvrAddrList(seqNo, token, svrName, version);
            isReturnState(map, "Register");
            list = (List<HashMap<String, Object>>) map.get("Services");
            return list;
        }
        catch (BaseException e) {
            // A BaseException from isReturnState passes through unchanged instead of being wrapped
            // again as a generic 17001.
            throw e;
        }
        catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("17001", new Object[] {
                e, "Register", "", e.getMessage()});
            throw new BaseException("17001", e,
                new Object[] {"Register", "", e.getMessage()});
        }
    }

    /**
     * Resolves one address using the current transaction's sequence and service version, and this
     * agent's identity as the routing hints.
     */
    public ServiceAddress getSvrAddr(String svrName) {
        CompSDO formatSDO;
        DtaInfo dtaInfo = DtaInfo.getInstance();
        formatSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__GDTA_FORMAT");
        String seq = (String) formatSDO.getValue("__GLOBAL_SEQ");
        String version = (String) formatSDO.getValue("__SVC_VERSION");
        TransLog.getInstance().info(
            "getSvrAddrbegin--SvrName:%s,Vession:%s", svrName, version);
        // The route starts as this agent's identity. Entries from __AGENT_ROUTE are added after it
        // and replace any identity key they repeat.
        HashMap<String, String> route = new HashMap<String, String>();
        route.put("Tenant", tenant);
        route.put("System", system);
        route.put("Component", image);
        route.put("NodeId", nodeId);
        ArrayList<?> routeList =
            (ArrayList<?>) formatSDO.getSdoValue("__AGENT_ROUTE");
        CompSDO routeSDO = null;
        String key = null;
        String value = null;
        if (null != routeList && routeList.size() > 0) {
            for (Object obj : routeList) {
                routeSDO = (CompSDO) obj;
                key = (String) routeSDO.getValue("__KEY");
                value = (String) routeSDO.getValue("__VALUE");
                route.put(key, value);
                TransLog.getInstance().info(
                    "getSvrAddrbegin--routeList--key:%s,value:%s", key, value);
            }
        }
        HashMap<String, Object> map = getSvrAddr(svrName, version, seq, route);
        ServiceAddress svcAddress = new ServiceAddress();
        svcAddress.setSvcName((String) map.get("SvrName"));
        svcAddress.setVersion((String) map.get("Version"));
        svcAddress.setTenant((String) map.get("Tenant"));
        svcAddress.setSystem((String) map.get("System"));
        svcAddress.setImage((String) map.get("Component"));
        svcAddress.setNodeId((String) map.get("NodeId"));
        svcAddress.setDtaName((String) map.get("DTA"));
        // ProtocolType names the reply key that holds the connection details. For example,
        // ProtocolType COM_TCP means HostName, Port and URL are read from the map stored under
        // COM_TCP.
        String protocolType = (String) map.get("ProtocolType");
        Map<String, Object> pTMap = (Map<String, Object>) map.get(protocolType);
        // A reply without that nested map cannot yield a host and port, so the lookup fails with
        // 17006 naming the service and protocol.
        if (null == pTMap) {
            throw new BaseException("17006",
                svrName, protocolType);
        }
        svcAddress.setHostName((String) pTMap.get("HostName"));
        svcAddress.setPort((String) pTMap.get("Port"));
        svcAddress.setUrl((String) pTMap.get("URL"));
        TransLog.getInstance().info(
            "getSvrAddrend--SvrName:%s,Vession:%s,HostName:%s,Port:%s,Url:%s",
            svcAddress.getSvcName(), svcAddress.getVersion(),
            svcAddress.getHostName(), svcAddress.getPort(), svcAddress.getUrl());
        return svcAddress;
    }
    
    /**
     * Works like the single-name lookup, but routes with the given nodeId instead of this agent's
     * own one.
     */
    public ServiceAddress getFSvrAddr(String nodeId, String svrName) {
        CompSDO formatSDO;
        DtaInfo dtaInfo = DtaInfo.getInstance();
        formatSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__GDTA_FORMAT");
        String seq = (String) formatSDO.getValue("__GLOBAL_SEQ");
        String version = (String) formatSDO.getValue("__SVC_VERSION");
        TransLog.getInstance().info(
            "getSvrAddrbegin--SvrName:%s,Vession:%s", svrName, version);
        HashMap<String, String> route = new HashMap<String, String>();
        route.put("Tenant", tenant);
        route.put("System", system);
        route.put("Component", image);
        // The nodeId parameter hides the field here, so the route carries the requested node and
        // not this agent's node.
        route.put("NodeId", nodeId);
        ArrayList<?> routeList =
            (ArrayList<?>) formatSDO.getSdoValue("__AGENT_ROUTE");
        CompSDO routeSDO = null;
        String key = null;
        String value = null;
        if (null != routeList && routeList.size() > 0) {
            for (Object obj : routeList) {
                routeSDO = (CompSDO) obj;
                key = (String) routeSDO.getValue("__KEY");
                value = (String) routeSDO.getValue("__VALUE");
                route.put(key, value);
                TransLog.getInstance().info(
                    "getSvrAddrbegin--routeList--key:%s,value:%s", key, value);
            }
        }
        // The looked-up name joins the node and the service with an underscore, for example "N1"
        // and "S1" give "N1_S1". The 17006 error below still names only svrName.
        HashMap<String, Object> map = getSvrAddr(nodeId+"_"+svrName, version, seq, route);
        ServiceAddress svcAddress = new ServiceAddress();
        svcAddress.setSvcName((String) map.get("SvrName"));
        svcAddress.setVersion((String) map.get("Version"));
        svcAddress.setTenant((String) map.get("Tenant"));
        svcAddress.setSystem((String) map.get("System"));
        svcAddress.setImage((String) map.get("Component"));
        svcAddress.setNodeId((String) map.get("NodeId"));
        svcAddress.setDtaName((String) map.get("DTA"));
        String protocolType = (String) map.get("ProtocolType");
        Map<String, Object> pTMap = (Map<String, Object>) map.get(protocolType);
        if (null == pTMap) {
            throw new BaseException("17006",
                svrName, protocolType);
        }
        svcAddress.setHostName((String) pTMap.get("HostName"));
        svcAddress.setPort((String) pTMap.get("Port"));
        svcAddress.setUrl((String) pTMap.get("URL"));
        TransLog.getInstance().info(
            "getSvrAddrend--SvrName:%s,Vession:%s,HostName:%s,Port:%s,Url:%s",
            svcAddress.getSvcName(), svcAddress.getVersion(),
            svcAddress.getHostName(), svcAddress.getPort(), svcAddress.getUrl());
        return svcAddress;
    }

    /* 根据dta-name getSvrAddress */
    public ServiceAddress getSvrAddr(String dtaName, String svrName) {
        // For example, DTA "D1" and service "S1" give "D1|S1", which is then resolved like any
        // other service name.
        String svcName = String.format("%s|%s", dtaName, svrName);
        return getSvrAddr(svcName);
    }

    /**
     * Resolves a database the same way as a service address, then also copies the connection and
     * credential fields from the protocol map.
     */
    public ServiceAddress getDBAdder(String dbName) {
        CompSDO formatSDO;
        DtaInfo dtaInfo = DtaInfo.getInstance();
        formatSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__GDTA_FORMAT");
        String seq = (String) formatSDO.getValue("__GLOBAL_SEQ");
        String version = (String) formatSDO.getValue("__SVC_VERSION");
        TransLog.getInstance().info(
            "getSvrAddrbegin--SvrName:%s,Vession:%s", dbName, version);
        HashMap<String, String> route = new HashMap<String, String>();
        route.put("Tenant", tenant);
        route.put("System", system);
        route.put("Component", image);
        route.put("NodeId", nodeId);
        ArrayList<?> routeList =
            (ArrayList<?>) formatSDO.getSdoValue("__AGENT_ROUTE");
        CompSDO routeSDO = null;
        String key = null;
        String value = null;
        if (null != routeList && routeList.size() > 0) {
            for (Object obj : routeList) {
                routeSDO = (CompSDO) obj;
                key = (String) routeSDO.getValue("__KEY");
                value = (String) routeSDO.getValue("__VALUE");
                route.put(key, value);
                TransLog.getInstance().info(
                    "getSvrAddrbegin--routeList--key:%s,value:%s", key, value);
            }
        }
        HashMap<String, Object> map = getSvrAddr(dbName, version, seq, route);
        ServiceAddress svcAddress = new ServiceAddress();
        svcAddress.setSvcName((String) map.get("SvrName"));
        svcAddress.setVersion((String) map.get("Version"));
        svcAddress.setTenant((String) map.get("Tenant"));
        svcAddress.setSystem((String) map.get("System"));
        svcAddress.setImage((String) map.get("Component"));
        svcAddress.setNodeId((String) map.get("NodeId"));
        svcAddress.setDtaName((String) map.get("DTA"));
        String protocolType = (String) map.get("ProtocolType");
        Map<String, Object> pTMap = (Map<String, Object>) map.get(protocolType);
        if (null == pTMap) {
            throw new BaseException("17006",
                dbName, protocolType);
        }
        svcAddress.setHostName((String) pTMap.get("HostName"));
        svcAddress.setPort((String) pTMap.get("Port"));
        svcAddress.setUrl((String) pTMap.get("URL"));
        // These extra fields come from the same nested protocol map as the host and port. Any that
        // the reply lacks stay null on the result.
        svcAddress.setDbName((String) pTMap.get("DbName"));
        svcAddress.setDbType((String) pTMap.get("DbType"));
        svcAddress.setUserName((String) pTMap.get("UserName"));
        svcAddress.setPasswd((String) pTMap.get("Password"));
        svcAddress.setDriverClassName((String) pTMap
            .get("DriverClassName"));
        TransLog.getInstance().info(
            "getSvrAddrend--SvrName:%s,Vession:%s,HostName:%s,Port:%s,Url:%s",
            svcAddress.getSvcName(), svcAddress.getVersion(),
            svcAddress.getHostName(), svcAddress.getPort(), svcAddress.getUrl());
        return svcAddress;
    }

    /**
     * Passing null as the version makes the lookup use the transaction's service version.
     */
    public List<ServiceAddress> getSvrAddrs(String svrName) {
        return getSvrAddrs(svrName, null);
    }
    
    /**
     * Returns the node id of each registered instance, in the order the addressing service
     * returned them.
     */
    public List<String> getSvcNodeList(String svrName) {
    	List<String> list = new ArrayList<String>();
		List<ServiceAddress> addrlist = getSvrAddrs(svrName, null);
		for(ServiceAddress addr : addrlist){
			list.add(addr.getNodeId());
		}
		return list;
    }

    /**
     * Converts every registered instance of a service into a ServiceAddress. If any entry lacks
     * its protocol map, the whole call fails with 17006 instead of skipping that entry.
     */
    public List<ServiceAddress> getSvrAddrs(String svrName, String version) {
        CompSDO formatSDO;
        DtaInfo dtaInfo = DtaInfo.getInstance();
        formatSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__GDTA_FORMAT");
        String seq = (String) formatSDO.getValue("__GLOBAL_SEQ");
        TransLog.getInstance().info(
            "getSvrAddrListbegin--SvrName:%s,Vession:%s", svrName, version);
        // Only a null version falls back to __SVC_VERSION. An empty string is passed on as given.
        if (version == null) {
            version = (String) formatSDO.getValue("__SVC_VERSION");
        }
        List<HashMap<String, Object>> list =
            getSvrAddrList(svrName, version, seq);
        
        ServiceAddress svcAddress = null;
        List<ServiceAddress> svcList = new ArrayList<ServiceAddress>();
        for (HashMap<String, Object> map : list) {
            svcAddress = new ServiceAddress();
            svcAddress.setSvcName((String) map.get("SvrName"));
            svcAddress.setVersion((String) map.get("Version"));
            svcAddress.setTenant((String) map.get("Tenant"));
            svcAddress.setSystem((String) map.get("System"));
            svcAddress.setImage((String) map.get("Component"));
            svcAddress.setNodeId((String) map.get("NodeId"));
            svcAddress.setDtaName((String) map.get("DTA"));
            String protocolType = (String) map.get("ProtocolType");
            Map<String, Object> pTMap =
                (Map<String, Object>) map.get(protocolType);
            if (null == pTMap) {
                throw new BaseException(
                    "17006", svrName,
                    protocolType);
            }
            svcAddress.setHostName((String) pTMap.get("HostName"));
            svcAddress.setPort((String) pTMap.get("Port"));
            svcAddress.setUrl((String) pTMap.get("URL"));
            svcList.add(svcAddress);
        }
        TransLog.getInstance().info(
            "getSvrAddListrend--size:" + svcList.size(), new Object[0]);
        return svcList;
    }

    /**
     * 请求开始
     */
    public void requestSvrBegin() {
        // Reports the start of an outgoing request for the transaction's own service name and
        // version. Exceptions, including a rejected reply, are logged through ErrLog and not
        // rethrown, so reporting does not interrupt the caller.
        try {
            CompSDO formatSDO;
            DtaInfo dtaInfo = DtaInfo.getInstance();
            formatSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__GDTA_FORMAT");
            String svcName = (String) formatSDO.getValue("__GDTA_SVCNAME");
            String seq = (String) formatSDO.getValue("__GLOBAL_SEQ");
            String version = (String) formatSDO.getValue("__SVC_VERSION");
            HashMap<String, Object> map =
                qualityService.requestSvrBegin(token, seq, svcName, version);
            isReturnState(map, "ReqBegin");
        }
        catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("17001", new Object[] {
                e, "ReqBegin", "", e.getMessage()});
        }
    }

    /**
     * 请求开始：服务名与版本取自所调服务的地址
     */
    public void requestSvrBegin(ServiceAddress svcAddress) {
        // Same report as above, but the service name and version come from the address being
        // called. Failures are likewise only logged.
        try {
            DtaInfo dtaInfo = DtaInfo.getInstance();
            CompSDO formatSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__GDTA_FORMAT");
            String seq = (String) formatSDO.getValue("__GLOBAL_SEQ");
            HashMap<String, Object> map = qualityService.requestSvrBegin(token, seq,
                svcAddress.getSvcName(), svcAddress.getVersion());
            isReturnState(map, "ReqBegin");
        }
        catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("17001", new Object[] {
                e, "ReqBegin", "", e.getMessage()});
        }
    }

    /**
     * 请求结束（所调服务的地址）
     */
    public void requestSvrEnd(ServiceAddress svcAddress, String retConnCode, String retAPPCode) {
        // Only the two result codes are passed on. The end report is keyed by the transaction
        // sequence, so the address is not sent.
        requestSvrEnd(retConnCode, retAPPCode);
    }

    /**
     * 请求结束
     * 
     * @param retConnCode
     * @param retAPPCode
     */
    public void requestSvrEnd(String retConnCode, String retAPPCode) {
        // Reports the end of an outgoing request for the transaction sequence. Failures are
        // logged, not thrown.
        try {
            CompSDO formatSDO;
            DtaInfo dtaInfo = DtaInfo.getInstance();
            formatSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__GDTA_FORMAT");
            String seq = (String) formatSDO.getValue("__GLOBAL_SEQ");
            HashMap<String, Object> map =
                qualityService.requestSvrEnd(token, seq, retConnCode, retAPPCode);
            isReturnState(map, "ReqEnd");
        }
        catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("17001", new Object[] {
                e, "ReqEnd", "", e.getMessage()});
        }
    }

    /**
     * 应答开始
     */
    public void respondSvrBegin() {
        // Reports the start of the response. The part id and ip are read from the transaction
        // data, and the local partId hides the field set by startAgent. Failures are only logged.
        try {
            CompSDO formatSDO;
            DtaInfo dtaInfo = DtaInfo.getInstance();
            formatSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__GDTA_FORMAT");
            String seq = (String) formatSDO.getValue("__GLOBAL_SEQ");
            String svcName = (String) formatSDO.getValue("__GDTA_SVCNAME");
            String partId = (String) formatSDO.getValue("__PART_ID");
            String ip = (String) formatSDO.getValue("__PART_IP");
            HashMap<String, Object> map =
                qualityService.respondSvrBegin(token, seq, svcName, partId, ip);
            isReturnState(map, "RspBeain");
        }
        catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("17001", new Object[] {
                e, "RspBeain", "", e.getMessage()});
        }
    }

    /**
     * 应答结束
     * 
     * @param retAPPCode 0 为成功, 其他为失败
     */
    public void respondSvrEnd(int retAPPCode) {
        try {
            CompSDO formatSDO;
            DtaInfo dtaInfo = DtaInfo.getInstance();
            formatSDO = EPOper.getCompSDO(dtaInfo.getTpId(), "__GDTA_FORMAT");
            String seq = (String) formatSDO.getValue("__GLOBAL_SEQ");
            // A code of 0 reports SUCCESS, and any other value, for example -1 or 5, reports FAIL.
            String ret = "SUCCESS";
            if (retAPPCode != 0) {
                ret = "FAIL";
            }
            HashMap<String, Object> map =
                qualityService.respondSvrEnd(token, seq, ret);
            isReturnState(map, "RspEnd");
        }
        catch (Exception e) {
            e.printStackTrace(BaseLog.getExpOut());
            new ErrLog().errlog("17001", new Object[] {
                e, "RspEnd", "", e.getMessage()});
        }
    }

    public static void main(String[] args) {

    }

    /**
     * Wraps a single pair into a map and stores it through the map form.
     */
    public void setUserData(String key, String value) {
        HashMap<String, String> data = new HashMap<String, String>();
        data.put(key, value);
        setUserData(data);
    }

    public void setUserData(HashMap<String, String> data) {
        // Adds the token to the caller's map, so the map given in holds a Token entry after the
        // call.
        data.put("Token", token);
        HashMap<String, Object> map = userDataService.setUserData(data);
        isReturnState(map, "SetData");
    }

    /**
     * The reply map holds the requested values next to RetCode and the other status entries, and
     * it is returned whole.
     */
    public HashMap<String, Object> getUserData(List<String> dataNames) {
        HashMap<String, Object> map =
            userDataService.getUserData(token, dataNames);
        isReturnState(map, "SetData");
        return map;
    }

    public String getUserData(String dataName) {
        List<String> dataNames = new ArrayList<String>();
        dataNames.add(dataName);
        HashMap<String, Object> map = getUserData(dataNames);
        // The value is looked up by its data name in that reply map, and the result is null when
        // the name is absent.
        return (String) map.get(dataName);
    }

    /**
     * Wraps one name into a list for the batch delete.
     */
    public void deleteUserData(String dataName) {
        List<String> dataNames = new ArrayList<String>();
        dataNames.add(dataName);
        deleteUserData(dataNames);
    }

    /**
     * A rejected delete throws 17001 with type DelData.
     */
    public void deleteUserData(List<String> dataNames) {
        HashMap<String, Object> map =
            userDataService.deleteUserData(token, dataNames);
        isReturnState(map, "DelData");
    }

    /**
     * Removes every user-data entry stored under this agent's token.
     */
    public void deleteAllUserData() {
        HashMap<String, Object> map =
            userDataService.deleteAllUserData(token);
        isReturnState(map, "DelAll");
    }

    /**
     * Asks the user-data service for the next sequence value under key. startAgent uses this to
     * derive nodeId, so the token must already be set.
     */
    public String getUserSeq(String key) {
        HashMap<String, Object> map = userDataService.getUserSeq(token, key);
        isReturnState(map, "GetId");
        String id = (String) map.get("SeqNo");
        // A reply that passes the status check but carries no SeqNo still fails, with 17003 naming
        // the key.
        if (StringTool.isNullOrEmpty(id)) {
            throw new BaseException("17003", key);
        }
        return id;
    }

    /**
     * 部件实例：本代理所属部件的实例为启动代理时得到的 AgentId，其他部件返回 null
     */
    public String getPartInstByPartId(String partId) {
        // A null partId, or any id other than the one stored by startAgent or setPartId, returns
        // null.
        if (partId != null && partId.equals(this.partId)) {
            return agentId;
        }
        return null;
    }

    /**
     * Returns whatever bean the Spring context holds under that name, without casting it.
     */
    public Object getSpringCloudBean(String name) {
        return SpringUtil.getBean(name);
    }

    public String getImage() {
        return image;
    }

	public String getSystem() {
		return system;
	}
}
