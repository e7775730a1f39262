/*
 * STAND-IN: com.seltaza.agent.service.AddressingService belongs to the micro-service agent
 * (a registry server of the maker) that is not served. This class keeps the members that
 * 016 DistAgentImpl calls; registered service addresses are kept in memory so that register,
 * look-up and cancel really happen.
 */
package com.seltaza.agent.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 寻址服务（替身）：服务地址的注册、查询与注销。
 * 每个注册的服务是一条记录（InstId 标识），含 SvrName、Version、Tenant、System、Component、
 * NodeId、DTA、ProtocolType 及以 ProtocolType 为键的协议地址表、DyncParam。
 */
public class AddressingService {

    /** 随注册一并保存、随查询一并返回的键 */
    private static final String[] KEYS = {"SvrName", "Name", "Version", "Tenant", "System",
        "Component", "NodeId", "DTA", "SvrGroup", "ProtocolType", "DyncParam", "TimeOut"};

    /** InstId -> 服务记录，按注册顺序 */
    private final Map<String, HashMap<String, Object>> registry = new java.util.LinkedHashMap<String, HashMap<String, Object>>();

    private final AtomicLong instSeq = new AtomicLong();

    private static HashMap<String, Object> ret(boolean ok, String msg) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("RetCode", ok ? "SUCCESS" : "FAIL");
        if (!ok) {
            map.put("Msg", msg);
        }
        return map;
    }

    /** 由请求的公共部分与单个服务的键组成一条记录并登记，返回 InstId */
    private synchronized String register(Map<String, Object> svrInfo, Map<?, ?> service) {
        HashMap<String, Object> entry = new HashMap<String, Object>();
        for (String key : KEYS) {
            if (svrInfo.get(key) != null) {
                entry.put(key, svrInfo.get(key));
            }
        }
        Object protocolType = svrInfo.get("ProtocolType");
        if (protocolType != null && svrInfo.get(protocolType) != null) {
            // 协议地址表复制保存，调用方之后改动其 map 不影响已注册的地址
            entry.put((String) protocolType, new HashMap<Object, Object>((Map<?, ?>) svrInfo.get(protocolType)));
        }
        if (service != null) {
            for (Map.Entry<?, ?> e : service.entrySet()) {
                entry.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        String instId = String.valueOf(instSeq.incrementAndGet());
        entry.put("InstId", instId);
        registry.put(instId, entry);
        return instId;
    }

    private static String checkReg(Map<String, Object> svrInfo) {
        if (svrInfo.get("Token") == null) {
            return "token missing";
        }
        Object protocolType = svrInfo.get("ProtocolType");
        if (protocolType == null || !(svrInfo.get(protocolType) instanceof Map)) {
            return "protocol address missing";
        }
        return null;
    }

    /**
     * 注册一个服务地址，应答 InstId。
     */
    public HashMap<String, Object> regSvrAddr(HashMap<String, Object> svrInfo) {
        String err = checkReg(svrInfo);
        if (err == null && svrInfo.get("SvrName") == null) {
            err = "SvrName missing";
        }
        if (err != null) {
            return ret(false, err);
        }
        HashMap<String, Object> map = ret(true, null);
        map.put("InstId", register(svrInfo, null));
        return map;
    }

    /**
     * 一次注册多个服务（Services 列表，每项含 SvrName、Version），应答 InstIds，与 Services 逐项对应。
     */
    public HashMap<String, Object> regMultiSvrAddrV6(HashMap<String, Object> svrInfo) {
        String err = checkReg(svrInfo);
        if (err == null && !(svrInfo.get("Services") instanceof List)) {
            err = "Services missing";
        }
        if (err != null) {
            return ret(false, err);
        }
        ArrayList<String> instIds = new ArrayList<String>();
        for (Object service : (List<?>) svrInfo.get("Services")) {
            instIds.add(register(svrInfo, (Map<?, ?>) service));
        }
        HashMap<String, Object> map = ret(true, null);
        map.put("InstIds", instIds);
        return map;
    }

    public synchronized HashMap<String, Object> cancelSvrAddr(String token, String instId) {
        if (token == null) {
            return ret(false, "token missing");
        }
        if (instId == null || registry.remove(instId) == null) {
            return ret(false, "instance " + instId + " not registered");
        }
        return ret(true, null);
    }

    /**
     * 批量注销：有一个未注册的 InstId 则全部不注销。
     */
    public synchronized HashMap<String, Object> cancelSvrAddr(String token, List<String> instIds) {
        if (token == null) {
            return ret(false, "token missing");
        }
        for (String instId : instIds) {
            if (instId == null || !registry.containsKey(instId)) {
                return ret(false, "instance " + instId + " not registered");
            }
        }
        for (String instId : instIds) {
            registry.remove(instId);
        }
        return ret(true, null);
    }

    /** 名称相同且（未指定版本或版本相同）的记录，按注册顺序 */
    private synchronized List<HashMap<String, Object>> find(String svrName, String version) {
        List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> entry : registry.values()) {
            if (svrName != null && svrName.equals(entry.get("SvrName"))
                    && (version == null || version.length() == 0 || version.equals(entry.get("Version")))) {
                list.add(entry);
            }
        }
        return list;
    }

    /**
     * 查询一个服务地址：在名称、版本相符的记录中，取 DyncParam 与路由条件相符项最多的一条（同数取先注册的）。
     */
    public HashMap<String, Object> getSvrAddr(String token, String svrName, String version, String seqNo,
            HashMap<String, String> route) {
        if (token == null) {
            return ret(false, "token missing");
        }
        HashMap<String, Object> best = null;
        int bestScore = -1;
        for (HashMap<String, Object> entry : find(svrName, version)) {
            int score = 0;
            Object dync = entry.get("DyncParam");
            if (route != null && dync instanceof Map) {
                for (Map.Entry<String, String> cond : route.entrySet()) {
                    if (cond.getValue() != null && cond.getValue().equals(((Map<?, ?>) dync).get(cond.getKey()))) {
                        score++;
                    }
                }
            }
            if (score > bestScore) {
                best = entry;
                bestScore = score;
            }
        }
        if (best == null) {
            return ret(false, "service " + svrName + ":" + version + " not found");
        }
        HashMap<String, Object> map = new HashMap<String, Object>(best);
        map.putAll(ret(true, null));
        return map;
    }

    /**
     * 查询一个服务的全部地址，应答 Services 列表。
     */
    public HashMap<String, Object> getSvrAddrList(String seqNo, String token, String svrName, String version) {
        if (token == null) {
            return ret(false, "token missing");
        }
        List<HashMap<String, Object>> services = new ArrayList<HashMap<String, Object>>();
        for (HashMap<String, Object> entry : find(svrName, version)) {
            services.add(new HashMap<String, Object>(entry));
        }
        HashMap<String, Object> map = ret(true, null);
        map.put("Services", services);
        return map;
    }
}
